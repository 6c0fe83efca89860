/*
 * Represents one affliction record as an immutable value. It can be built from field values, from
 * JSON, or from an existing instance plus extra comments, and no field changes after construction.
 * toJson writes the same keys the JSON constructor reads. Explicit nulls and an omitted empty
 * comments array are both read back as absent. Related data is fetched on demand: the affliction
 * class from MySQLCache, and events and husbandry through new listers filtered on this instance.
 * Listener registration and the deletion, replacement and child notifications all go through the
 * instance's FlagHandler.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import uk.co.ixvotro.spi.IAffliction;
import uk.co.ixvotro.spi.IAfflictionClass;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IAfflictionEventLister;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryLister;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.NotebookEntryType;

final class Affliction implements IAffliction {

	/**
	 * Receives every listener registration and flag call made on this instance.
	 */
	private final FlagHandler<IAffliction> flagHandler = new FlagHandler<>(this);
	private final int id;
	private final Integer afflictionClassId;
	private final String name;
	private final String description;
	private final LocalDateTime lastUpdated;
	private final LocalDateTime created;
	/**
	 * This is either the immutable empty list or an ArrayList, and callers only ever get copies of
	 * it. After a copy that adds no comments, it is the same list as the source instance's, which
	 * does no harm because nothing adds to it after construction.
	 */
	private final List<Comment> commentsList;

	Affliction(final int id, final Integer afflictionClassId, final String name, final String description, final LocalDateTime lastUpdated,
			final LocalDateTime created, final Comment... comments)
	{
		this.id = id;
		this.afflictionClassId = afflictionClassId;
		this.name = name;
		this.description = description;
		this.lastUpdated = lastUpdated;
		this.created = created;

		// A null or empty varargs array gives the empty list rather than allocating an ArrayList.
		if (comments != null && comments.length > 0)
			this.commentsList = new ArrayList<>(Arrays.asList(comments));
		else
			this.commentsList = Collections.emptyList();
	}

	Affliction(final Affliction existing, final Comment... comments)
	{
		this(existing, Arrays.asList(comments));
	}

	/**
	 * Builds the state after comments are added, with existing comments first and new ones after
	 * in their given order. For example, 2 existing plus 1 new gives a 3-element list. A null or
	 * empty list reuses the existing list unchanged.
	 */
	Affliction(final Affliction existing, final List<Comment> comments)
	{
		this.id = existing.id;
		this.afflictionClassId = existing.afflictionClassId;
		this.name = existing.name;
		this.description = existing.description;
		this.lastUpdated = existing.lastUpdated;
		this.created = existing.created;

		if (comments != null && comments.size() > 0)
		{
			if (existing.commentsList.size() > 0)
			{
				// Copies before appending so the earlier instance keeps its own comments
				// unchanged.
				this.commentsList = new ArrayList<>(existing.commentsList);
				this.commentsList.addAll(comments);
			}
			else
				this.commentsList = new ArrayList<>(comments);
		}
		else
			this.commentsList = existing.commentsList;
	}

	Affliction(final JsonObject jsonObject)
	{ 
		// A missing id becomes -1, but name, lastUpdated and created have no default, so the
		// getters throw when those keys are absent.
		this.id = jsonObject.getInt("id", -1);

		// A missing key and an explicit JSON null both give a null class id, matching what toJson
		// writes.
		if (jsonObject.containsKey("afflictionClassId") && ! jsonObject.isNull("afflictionClassId"))
			this.afflictionClassId = jsonObject.getInt("afflictionClassId");
		else
			this.afflictionClassId = null;

		this.name = jsonObject.getString("name");

		if (jsonObject.containsKey("description") && ! jsonObject.isNull("description"))
			this.description = jsonObject.getString("description");
		else
			this.description = null;

		// The timestamps are parsed from the ISO-8601 text that LocalDateTime.toString produces in
		// toJson.
		this.lastUpdated = LocalDateTime.parse(jsonObject.getString("lastUpdated"));
		this.created = LocalDateTime.parse(jsonObject.getString("created"));

		// getJsonArray returns null when the key is absent, which is how toJson writes an entry
		// with no comments.
		final JsonArray comArray = jsonObject.getJsonArray("comments");
		if (comArray != null && !comArray.isEmpty())
		{
			this.commentsList = new ArrayList<>(comArray.size());
			for (final JsonObject cj : comArray.getValuesAs(JsonObject.class))
				this.commentsList.add(new Comment(cj));
		}
		else
			this.commentsList = Collections.emptyList();
	}

	int getId() {
		return id;
	}
	
	@Override
	public Integer getKey()
	{
		return Integer.valueOf(id);
	}
	
	@Override
	public NotebookEntryType getType()
	{
		return NotebookEntryType.AFFLICTION;
	}

	Integer getAfflictionClassId() {
		return afflictionClassId;
	}
	
	@Override
	public Optional<IAfflictionClass> getAfflictionClass()
	{
		// Looks the class up by id in the cache on every call, so the Optional is empty whenever
		// the cache holds no entry for that id.
		return Optional.ofNullable(MySQLCache.cacheAfflictionClass.get(this.afflictionClassId));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Optional<String> getDescription() {
		return Optional.ofNullable(description);
	}

	@Override
	public LocalDateTime getLastUpdated() {
		return lastUpdated;
	}

	@Override
	public LocalDateTime getCreated() {
		return created;
	}

	@Override
	public boolean sameAs(final INotebookEntry other)
	{
		// Identity is the entry type plus key only, so two instances with the same id but
		// different fields or comments count as the same entry.
		if (other == null || other.getType() != this.getType())
			return false;
		
		return other.getKey().equals(this.getKey());
	}

	@Override
	public IAfflictionEventLister getAfflictionEvent()
	{
		// Each call returns a new lister already restricted to this affliction.
		return new AfflictionEventLister().affliction(this);
	}
	
	@Override
	public IHusbandryLister getHusbandry()
	{
		return new HusbandryLister().affliction(this);
	}

	@Override
	public List<IComment> getComments()
	{
		// Returns a copy so callers can neither modify this instance's comments nor hit the
		// immutable empty list.
		return new ArrayList<>(this.commentsList);
	}

	JsonObjectBuilder toJson(final JsonBuilderFactory factory)
	{
		final JsonObjectBuilder builder = factory.createObjectBuilder();

		builder.add("id", id);

		// Absent optional fields are written as explicit JSON nulls rather than omitted, which is
		// the form the JSON constructor maps back to null.
		if (afflictionClassId != null)
			builder.add("afflictionClassId", afflictionClassId.intValue());
		else
			builder.addNull("afflictionClassId");

		builder.add("name", name);

		if (description != null)
			builder.add("description", description);
		else
			builder.addNull("description");

		builder.add("lastUpdated", lastUpdated.toString());
		builder.add("created", created.toString());

		// The comments key is left out entirely when there are none.
		if (commentsList != null && ! commentsList.isEmpty())
		{
			final JsonArrayBuilder arrayBuilder = factory.createArrayBuilder();
			for (final Comment comment : commentsList)
				arrayBuilder.add(comment.toJson(factory));
			builder.add("comments", arrayBuilder);
		}

		// Adds marker fields naming the dump mode and the concrete class, which the JSON
		// constructor here does not read.
		builder.add("JsonMode", "DUMP");
    	builder.add("JsonNBClass", "Affliction");
		return builder;
	}
	
	@Override
	public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener)
	{
		flagHandler.addPropertyChangeListener(propertyName, listener);
	}
	
	@Override
	public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener)
	{
		flagHandler.removePropertyChangeListener(propertyName, listener);
	}
	
	@Override
	public void flagDeleted()
	{
		flagHandler.flagDeleted();
	}
	
	@Override
	public void flagReplaced(final IAffliction newState)
	{
		// Hands the handler the replacement together with its listener registration method.
		flagHandler.flagReplaced(newState, newState::addPropertyChangeListener);
	}
	
	@Override
	public void flagChildDeleted(final IAfflictionEvent ae)
	{
		// The property name tells affliction event children apart from husbandry children, since
		// both use the same overloaded method names.
		flagHandler.flagChildDeleted("AfflictionEvent", ae);
	}

	@Override
	public void flagChildAdded(final IAfflictionEvent ae)
	{
		flagHandler.flagChildAdded("AfflictionEvent", ae);
	}
	
	@Override
	public void flagChildDeleted(final IHusbandry h)
	{
		flagHandler.flagChildDeleted("Husbandry", h);
	}

	@Override
	public void flagChildAdded(final IHusbandry h)
	{
		flagHandler.flagChildAdded("Husbandry", h);
	}

	@Override
	public String toString() {
		return "Affliction: id: " + id + ", afflictionClassId: " + afflictionClassId + ", name: " + name + ", description: " + description + ", lastUpdated: " + lastUpdated + ", created: " + created;
	}
}
