/*
 * Represents one affliction class record as an immutable value, built from field values, from
 * JSON, or from an existing instance with comments appended. It has no parent class id. toJson
 * emits the keys the JSON constructor reads back, writes a null description explicitly and omits
 * an empty comment list. The afflictions in a class are listed on demand through a new
 * AfflictionLister. Listener registration and the deletion, replacement and child notifications
 * all go through the instance's FlagHandler.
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
import uk.co.ixvotro.spi.IAfflictionLister;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.NotebookEntryType;

final class AfflictionClass implements IAfflictionClass {
	
	private final FlagHandler<IAfflictionClass> flagHandler = new FlagHandler<>(this);
	private final int id;
	private final String name;
	private final String description;
	private final LocalDateTime lastUpdated;
	private final LocalDateTime created;
	/**
	 * This is either the immutable empty list or an ArrayList. After a copy with no new comments
	 * it is the same list as the source instance's, which does no harm because nothing adds to it
	 * after construction.
	 */
	private final List<Comment> commentsList;

	AfflictionClass(final int id, final String name, final String description, final LocalDateTime lastUpdated,
			final LocalDateTime created, final Comment... comments) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.lastUpdated = lastUpdated;
		this.created = created;

		if (comments != null && comments.length > 0)
			this.commentsList = new ArrayList<>(Arrays.asList(comments));
		else
			this.commentsList = Collections.emptyList();
	}

	AfflictionClass(final AfflictionClass existing, final Comment... comments) {
		this(existing, Arrays.asList(comments));
	}

	/**
	 * Keeps existing comments first and appends new ones, so 1 existing plus 2 new gives 3 in that
	 * order. A null or empty list leaves the existing list in place.
	 */
	AfflictionClass(final AfflictionClass existing, final List<Comment> comments) {
		this.id = existing.id;
		this.name = existing.name;
		this.description = existing.description;
		this.lastUpdated = existing.lastUpdated;
		this.created = existing.created;

		if (comments != null && comments.size() > 0)
		{
			if (existing.commentsList.size() > 0)
			{
				// Copying keeps the source instance's comments unchanged.
				this.commentsList = new ArrayList<>(existing.commentsList);
				this.commentsList.addAll(comments);
			}
			else
				this.commentsList = new ArrayList<>(comments);
		}
		else
			this.commentsList = existing.commentsList;
	}

	AfflictionClass(final JsonObject jsonObject)
	{
		// A missing id defaults to -1, while a missing name or timestamp makes the getters throw.
		this.id = jsonObject.getInt("id", -1);
		this.name = jsonObject.getString("name");

		// A missing key and a JSON null both leave description null, mirroring what toJson writes.
		if (jsonObject.containsKey("description") && ! jsonObject.isNull("description"))
			this.description = jsonObject.getString("description");
		else
			this.description = null;

		this.lastUpdated = LocalDateTime.parse(jsonObject.getString("lastUpdated"));
		this.created = LocalDateTime.parse(jsonObject.getString("created"));

		// An absent array, which is how toJson writes an entry with no comments, yields the empty
		// list.
		final JsonArray comArray = jsonObject.getJsonArray("comments");
		if (comArray != null && ! comArray.isEmpty())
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
		return NotebookEntryType.AFFLICTIONCLASS;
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
		// Matches on type and key only, so a newer state with the same id counts as the same
		// entry.
		if (other == null || other.getType() != this.getType())
			return false;
		
		return other.getKey().equals(this.getKey());
	}

	@Override
	public IAfflictionLister getAffliction()
	{
		// Each call returns a fresh lister restricted to the afflictions of this class.
		return new AfflictionLister().afflictionClass(this);
	}

	@Override
	public List<IComment> getComments()
	{
		// Returns a copy so callers cannot change this instance's comments.
		return new ArrayList<>(this.commentsList);
	}

	JsonObjectBuilder toJson(final JsonBuilderFactory factory)
	{
		final JsonObjectBuilder builder = factory.createObjectBuilder();

		builder.add("id", id);
		builder.add("name", name);

		if (description != null)
			builder.add("description", description);
		else
			builder.addNull("description");

		builder.add("lastUpdated", lastUpdated.toString());
		builder.add("created", created.toString());

		if (commentsList != null && ! commentsList.isEmpty())
		{
			final JsonArrayBuilder arrayBuilder = factory.createArrayBuilder();
			for (final Comment comment : commentsList)
				arrayBuilder.add(comment.toJson(factory));
			builder.add("comments", arrayBuilder);
		}

		// Marker fields naming the dump mode and the class, which the JSON constructor here does
		// not read.
		builder.add("JsonMode", "DUMP");
    	builder.add("JsonNBClass", "AfflictionClass");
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
	public void flagReplaced(final IAfflictionClass newState)
	{
		// Hands the handler the replacement together with its listener registration method.
		flagHandler.flagReplaced(newState, newState::addPropertyChangeListener);
	}
	
	@Override
	public void flagChildDeleted(final IAffliction a)
	{
		// Child notifications are reported under the property name "Affliction".
		flagHandler.flagChildDeleted("Affliction", a);
	}

	@Override
	public void flagChildAdded(final IAffliction a)
	{
		flagHandler.flagChildAdded("Affliction", a);
	}
	
	@Override
	public String toString() {
		return "AfflictionClass: id: " + id + ", name: " + name + ", description: " + description + ", lastUpdated: " + lastUpdated + ", created: " + created;
	}
}
