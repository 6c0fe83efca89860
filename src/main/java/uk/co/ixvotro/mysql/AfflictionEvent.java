/*
 * Holds one affliction event that cannot change after construction: the affliction id, optional
 * plant species, variety and location ids, a date, optional quantity and severity, timestamps and
 * comments. Objects are built from separate fields, as a copy with extra comments, or from a JSON
 * object in the form toJson() writes, where unset values appear as JSON null. Related entities are
 * not stored but looked up by id in MySQLCache on each call. Listener registration and the deleted
 * and replaced flags go through a FlagHandler.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import uk.co.ixvotro.spi.IAffliction;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.NotebookEntryType;

final class AfflictionEvent implements IAfflictionEvent {
	
	private final FlagHandler<IAfflictionEvent> flagHandler = new FlagHandler<>(this);
	
	private final int id;
	private final int afflictionId;
	private final Integer plantSpeciesId;
	private final Integer locationId;
	private final Integer plantVarietyId;
	private final LocalDate date;
	private final String quantity;
	private final String severity;
	private final LocalDateTime lastUpdated;
	private final LocalDateTime created;
	private final List<Comment> commentsList;

	/**
	 * The parameter order is species, variety, location, which differs from the field order, so
	 * callers must pass the ids in this order. With no comments, the list is an immutable empty
	 * list.
	 */
	AfflictionEvent(
			int id,
			int afflictionId,
			Integer plantSpeciesId,
			Integer plantVarietyId,
			Integer locationId,
			LocalDate date,
			String quantity,
			String severity,
			LocalDateTime lastUpdated,
			LocalDateTime created,
			Comment... comments) {
		this.id = id;
		this.afflictionId = afflictionId;
		this.plantSpeciesId = plantSpeciesId;
		this.plantVarietyId = plantVarietyId;
		this.locationId = locationId;
		this.date = date;
		this.quantity = quantity;
		this.severity = severity;
		this.lastUpdated = lastUpdated;
		this.created = created;
		
		if(comments != null && comments.length > 0) {
			commentsList = new ArrayList<>(Arrays.asList(comments));
		}
		else {
			commentsList = Collections.emptyList();
		}
	}
	
	/**
	 * The varargs are wrapped as a list and handled by the list constructor, which appends them.
	 */
	AfflictionEvent(AfflictionEvent afflictionEvent, Comment... comments) {
		this(afflictionEvent, Arrays.asList(comments));
	}
	
	AfflictionEvent(AfflictionEvent afflictionEvent, List<Comment> comments) {
		id = afflictionEvent.id;
		afflictionId = afflictionEvent.afflictionId;
		plantSpeciesId = afflictionEvent.plantSpeciesId;
		plantVarietyId = afflictionEvent.plantVarietyId;
		locationId = afflictionEvent.locationId;
		date = afflictionEvent.date;
		quantity = afflictionEvent.quantity;
		severity = afflictionEvent.severity;
		lastUpdated = afflictionEvent.lastUpdated;
		created = afflictionEvent.created;
		
		// New comments go after the existing ones in a new list, so the source event's list is not
		// changed. With no new comments the source list is shared, and this class changes no list
		// after its constructor ends.
		if(comments != null && comments.size() > 0) {
			if(afflictionEvent.commentsList.size() > 0) {
				commentsList = new ArrayList<>(afflictionEvent.commentsList);
				commentsList.addAll(comments);
			}
			else {
				commentsList = new ArrayList<>(comments);
			}
		}
		else {
			commentsList = afflictionEvent.commentsList;
		}
	}
	
	/**
	 * Reads the form written by toJson(). A missing id becomes -1, and optional keys that are
	 * missing or JSON null become null. afflictionId, date, lastUpdated and created have no
	 * default, so the call throws if any is absent. Dates are parsed from ISO text, and a missing
	 * or empty comments array gives an empty list.
	 */
	AfflictionEvent(JsonObject jo) {
		this.id = jo.getInt("id", -1);
		
		this.afflictionId = jo.getInt("afflictionId");
		
		if(jo.containsKey("plantSpeciesId") && ! jo.isNull("plantSpeciesId")) {
			this.plantSpeciesId = jo.getInt("plantSpeciesId");
		}
		else {
			this.plantSpeciesId = null;
		}
		
		if(jo.containsKey("plantVarietyId") && ! jo.isNull("plantVarietyId")) {
			this.plantVarietyId = jo.getInt("plantVarietyId");
		}
		else {
			this.plantVarietyId = null;
		}
		
		if(jo.containsKey("locationId") && ! jo.isNull("locationId")) {
			this.locationId = jo.getInt("locationId");
		}
		else {
			this.locationId = null;
		}
		
		this.date = LocalDate.parse(jo.getString("date"));
		
		if(jo.containsKey("quantity") && ! jo.isNull("quantity")) {
			this.quantity = jo.getString("quantity");
		}
		else {
			this.quantity = null;
		}
		
		if(jo.containsKey("severity") && ! jo.isNull("severity")) {
			this.severity = jo.getString("severity");
		}
		else {
			this.severity = null;
		}

		this.lastUpdated = LocalDateTime.parse(jo.getString("lastUpdated"));
		this.created = LocalDateTime.parse(jo.getString("created"));

		JsonArray ja = jo.getJsonArray("comments");
		
		if(ja != null && ! ja.isEmpty()) {
			commentsList = new ArrayList<>(ja.size());
			for(JsonObject commentObj: ja.getValuesAs(JsonObject.class)) {
				commentsList.add(new Comment(commentObj));
			}
		}
		else {
			commentsList = Collections.emptyList();
		}
	}
	
	int getId() {
		return this.id;
	}

	@Override
	public Integer getKey() {
		return this.id;
	}

	@Override
	public NotebookEntryType getType() {
		return NotebookEntryType.AFFLICTIONEVENT;
	}

	int getAfflictionId() {
		return this.afflictionId;
	}
	
	/**
	 * Looks up the affliction in the shared cache on every call, so the result is null when it is
	 * not cached.
	 */
	@Override
	public IAffliction getAffliction() {
		return MySQLCache.cacheAffliction.get(this.afflictionId);
	}
	
	Integer getPlantSpeciesId() {
		return this.plantSpeciesId;
	}
	
	/**
	 * Empty when the cache holds no species under this id. Variety and location use the same
	 * lookup pattern.
	 */
	@Override
	public Optional<IPlantSpecies> getPlantSpecies() {
		return Optional.ofNullable(MySQLCache.cachePlantSpecies.get(plantSpeciesId));
	}

	Integer getPlantVarietyId() {
		return this.plantVarietyId;
	}
	
	@Override
	public Optional<IPlantVariety> getPlantVariety() {
		return Optional.ofNullable(MySQLCache.cachePlantVariety.get(plantVarietyId));
	}

	Integer getLocationId() {
		return this.locationId;
	}
	
	@Override
	public Optional<ILocation> getLocation() {
		return Optional.ofNullable(MySQLCache.cacheLocation.get(locationId));
	}
	
	@Override
	public LocalDate getDate() {
		return this.date;
	}
	
	@Override
	public Optional<String> getQuantity() {
		return Optional.ofNullable(this.quantity);
	}
	
	@Override
	public Optional<String> getSeverity() {
		return Optional.ofNullable(this.severity);
	}

	@Override
	public LocalDateTime getLastUpdated() {
		return this.lastUpdated;
	}

	@Override
	public LocalDateTime getCreated() {
		return this.created;
	}

	/**
	 * Two entries are the same only when both type and key match, so an entry of another type with
	 * an equal id is not the same.
	 */
	@Override
	public boolean sameAs(INotebookEntry iNbE) {
		if(iNbE == null) {
			return false;
		}
		
		if(iNbE.getType() == this.getType()) {
			return iNbE.getKey().equals(this.getKey());
		}
		
		return false;
	}
	
	/**
	 * Returns a new list, so a caller that changes it does not change this event's comments.
	 */
	@Override
	public List<IComment> getComments() {
		return new ArrayList<IComment>(commentsList);
	}

	/**
	 * Optional fields are always written, as JSON null when unset, so the JSON constructor finds
	 * every key. Comments are left out when there are none, which that constructor reads back as
	 * an empty list. Dates are written as ISO text for LocalDate.parse to read back.
	 */
	JsonObjectBuilder toJson(JsonBuilderFactory jbf) {
		JsonObjectBuilder job = jbf.createObjectBuilder();
		
		job.add("id", id);
		
		job.add("afflictionId", afflictionId);
		
		if(plantSpeciesId != null) {
			job.add("plantSpeciesId", plantSpeciesId);
		}
		else {
			job.addNull("plantSpeciesId");
		}
		
		if(plantVarietyId != null) {
			job.add("plantVarietyId", plantVarietyId);
		}
		else {
			job.addNull("plantVarietyId");
		}
		
		if(locationId != null) {
			job.add("locationId", locationId);
		}
		else {
			job.addNull("locationId");
		}
		
		job.add("date", date.toString());
		
		if(quantity != null) {
			job.add("quantity", quantity);
		}
		else {
			job.addNull("quantity");
		}
		
		if(severity != null) {
			job.add("severity", severity);
		}
		else {
			job.addNull("severity");
		}
		
		job.add("lastUpdated", lastUpdated.toString());
		job.add("created", created.toString());
		
		if(commentsList != null && ! commentsList.isEmpty()) {
			JsonArrayBuilder jab = jbf.createArrayBuilder();
			
			for(Comment c: commentsList) {
				jab.add(c.toJson(jbf));
			}
			
			job.add("comments", jab);
		}
		
		/**
		 * JSON wrapping stuff
		 */
		job.add("JsonMode", "DUMP");
		job.add("JsonNBClass", "AfflictionEvent");
		
		return job;
	}

	@Override
	public void addPropertyChangeListener(String property, PropertyChangeListener pcl) {
		this.flagHandler.addPropertyChangeListener(property, pcl);
	}

	@Override
	public void removePropertyChangeListener(String property, PropertyChangeListener pcl) {
		this.flagHandler.removePropertyChangeListener(property, pcl);
	}

	@Override
	public void flagDeleted() {
		this.flagHandler.flagDeleted();
	}

	@Override
	public void flagReplaced(IAfflictionEvent replacement) {
		this.flagHandler.flagReplaced(replacement, replacement::addPropertyChangeListener);
	}
	
	/**
	 * Comments are not included in this text.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("AfflictionEvent: ");
		
		sb.append("id: ");
		sb.append(this.id);
		
		sb.append(", afflictionId: ");
		sb.append(this.afflictionId);
		
		sb.append(", plantSpeciesId: ");
		sb.append(this.plantSpeciesId);
		
		sb.append(", plantVarietyId: ");
		sb.append(this.plantVarietyId);
		
		sb.append(", locationId: ");
		sb.append(this.locationId);
		
		sb.append(", date: ");
		sb.append(this.date);
		
		sb.append(", quantity: ");
		sb.append(this.quantity);
		
		sb.append(", severity: ");
		sb.append(this.severity);
		
		sb.append(", lastUpdated: ");
		sb.append(this.lastUpdated);
		
		sb.append(", created: ");
		sb.append(this.created);
		
		return sb.toString();
	}

}
