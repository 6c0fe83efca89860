package uk.co.ixvotro.mysql;

import jakarta.json.JsonObject;

import java.time.LocalDateTime;

import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * used for returning story lines (left or right)
 * @param id ID of this StoryLine
 * @param ancestorId ID of the ancestor of this story line
 * @param ancestorTypeString What kind of object is the ancestor
 * @param descendantId ID of the descendant (i.e "us")
 * @param descendantTypeString What kind of object is the descendant ("us")
 * @param depth how far from "us"
 * @param created When this object entered the domain model
 */
record StoryLineIndex(
	int id,
	int ancestorId,
	String ancestorTypeString,
	int descendantId,
	String descendantTypeString,
	int depth,
	LocalDateTime created) {

	// used when reading from JSON file
	StoryLineIndex(JsonObject jsonObject) {
		// A missing "id" becomes -1. Every other field is required: getInt or getString throws if
		// it is absent. "created" must be an ISO local date-time, or parse throws.
		this (
			jsonObject.getInt("id", -1),
			jsonObject.getInt("ancestorId"),
			jsonObject.getString("ancestorType"),
			jsonObject.getInt("descendantId"),
			jsonObject.getString("descendantType"),
			jsonObject.getInt("depth"),
			LocalDateTime.parse(jsonObject.getString("created")));

	}
	
	NotebookEntryType getAncestorType() {
		return NotebookEntryType.fromString(ancestorTypeString);
	}
	
	NotebookEntryType getDescendantType() {
		return NotebookEntryType.fromString(descendantTypeString);
	}
}
