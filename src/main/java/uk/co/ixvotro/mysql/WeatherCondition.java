/*
 * Holds one weather-condition notebook entry as an immutable value with id, name, optional
 * description, timestamps and comments. It can be built from explicit fields, copied from another
 * instance with extra comments appended, or read from a JSON object. The JSON form that toJson
 * writes is the form the JSON constructor reads back. Listener registration and deletion or
 * replacement flags are passed on to a FlagHandler bound to this instance.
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

import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IWeather;
import uk.co.ixvotro.spi.IWeatherCondition;
import uk.co.ixvotro.spi.IWeatherLister;
import uk.co.ixvotro.spi.NotebookEntryType;

final class WeatherCondition implements IWeatherCondition {

	/**
	 * Handles listener registration and the flag calls below for this entry.
	 */
	private final FlagHandler<IWeatherCondition> flagHandler = new FlagHandler<>(this);

	private final int id;
	private final String name;
	private final String description;
	private final LocalDateTime lastUpdated;
	private final LocalDateTime created;
	private final List<Comment> commentsList;

	WeatherCondition(final int id, final String name, final String description, final LocalDateTime lastUpdated,
			final LocalDateTime created, final Comment... comments) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.lastUpdated = lastUpdated;
		this.created = created;
		// A null or empty comments array gives a shared immutable empty list, so this list must
		// never be changed in place.
		if (comments != null && comments.length > 0)
			this.commentsList = new ArrayList<>(Arrays.asList(comments));
		else
			this.commentsList = Collections.emptyList();
	}

	WeatherCondition(final WeatherCondition weatherCondition, final Comment... moreComments) {
		this(weatherCondition, Arrays.asList(moreComments));
	}

	/**
	 * Builds a new list only when there are comments to add. For example, 2 existing comments plus
	 * 1 more gives a fresh 3-element list, and the source's list stays unchanged. With no
	 * additions, the source's list is shared.
	 */
	WeatherCondition(final WeatherCondition weatherCondition, final List<Comment> moreComments) {
		this.id = weatherCondition.id;
		this.name = weatherCondition.name;
		this.description = weatherCondition.description;
		this.lastUpdated = weatherCondition.lastUpdated;
		this.created = weatherCondition.created;
		if (moreComments != null && moreComments.size() > 0) {
			if (weatherCondition.commentsList.size() > 0) {
				this.commentsList = new ArrayList<>(weatherCondition.commentsList);
				this.commentsList.addAll(moreComments);
			} else
				this.commentsList = new ArrayList<>(moreComments);
		} else
			this.commentsList = weatherCondition.commentsList;
	}

	WeatherCondition(final JsonObject json) {
		// A missing id becomes -1.
		this.id = json.getInt("id", -1);
		this.name = json.getString("name");
		// An absent key and an explicit JSON null both leave description null.
		if (json.containsKey("description") && !json.isNull("description"))
			this.description = json.getString("description");
		else
			this.description = null;
		// Expects the ISO text written by LocalDateTime.toString in toJson.
		this.lastUpdated = LocalDateTime.parse(json.getString("lastUpdated"));
		this.created = LocalDateTime.parse(json.getString("created"));
		final JsonArray jsonComments = json.getJsonArray("comments");
		// An absent or empty comments array gives an empty list, matching toJson, which leaves out
		// the key when there are no comments.
		if (jsonComments != null && !jsonComments.isEmpty()) {
			final int size = jsonComments.size();
			this.commentsList = new ArrayList<>(size);
			for (final JsonObject jsonComment : jsonComments.getValuesAs(JsonObject.class))
				this.commentsList.add(new Comment(jsonComment));
		} else
			this.commentsList = Collections.emptyList();
	}

	@Override
	public Integer getKey() {
		return this.id;
	}

	@Override
	public NotebookEntryType getType() {
		return NotebookEntryType.WEATHERCONDITION;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Optional<String> getDescription() {
		return Optional.ofNullable(this.description);
	}

	@Override
	public LocalDateTime getLastUpdated() {
		return this.lastUpdated;
	}

	@Override
	public LocalDateTime getCreated() {
		return this.created;
	}

	@Override
	public boolean sameAs(final INotebookEntry toCompare) {
		// Entries of different types never match, even when their keys are equal. Keys are
		// compared with equals, so boxed values above the Integer cache range still match.
		if (toCompare == null || toCompare.getType() != this.getType())
			return false;
		return toCompare.getKey().equals(this.getKey());
	}

	@Override
	public IWeatherLister getWeather() {
		return new WeatherLister().weatherCondition(this);
	}

	@Override
	public List<IComment> getComments() {
		// Returns a copy, so callers cannot change this entry's comments or hit the immutable
		// empty list.
		return new ArrayList<>(this.commentsList);
	}

	JsonObjectBuilder toJson(final JsonBuilderFactory factory) {
		final JsonObjectBuilder builder = factory.createObjectBuilder();
		builder.add("id", this.id);
		builder.add("name", this.name);
		// Writes an explicit null rather than leaving out the key, which the JSON constructor also
		// reads as no description.
		if (this.description != null)
			builder.add("description", this.description);
		else
			builder.addNull("description");
		builder.add("lastUpdated", this.lastUpdated.toString());
		builder.add("created", this.created.toString());
		if (this.commentsList != null && !this.commentsList.isEmpty()) {
			final JsonArrayBuilder commentsBuilder = factory.createArrayBuilder();
			for (final Comment comment : this.commentsList)
				commentsBuilder.add(comment.toJson(factory));
			builder.add("comments", commentsBuilder);
		}
		// Marker fields that tag the JSON as a dump of a WeatherCondition.
		builder.add("JsonMode", "DUMP");
		builder.add("JsonNBClass", "WeatherCondition");
		return builder;
	}

	@Override
	public void addPropertyChangeListener(final String propertyName,
			final PropertyChangeListener listener) {
		flagHandler.addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public void removePropertyChangeListener(final String propertyName,
			final PropertyChangeListener listener) {
		flagHandler.removePropertyChangeListener(propertyName, listener);
	}

	@Override
	public void flagDeleted() {
		flagHandler.flagDeleted();
	}

	@Override
	public void flagReplaced(final IWeatherCondition newEntry) {
		// Passes the handler both the replacement entry and a reference to its
		// addPropertyChangeListener method.
		flagHandler.flagReplaced(newEntry, newEntry::addPropertyChangeListener);
	}

	@Override
	public void flagChildDeleted(final IWeather weather) {
		flagHandler.flagChildDeleted("Weather", weather);
	}

	@Override
	public void flagChildAdded(final IWeather weather) {
		flagHandler.flagChildAdded("Weather", weather);
	}

	@Override
	public String toString() {
		return "WeatherCondition: id: " + id + ", name: " + name + ", description: "
				+ description + ", lastUpdated: " + lastUpdated + ", created: " + created;
	}

	/**
	 * Returns the primitive id, unlike getKey, which boxes it.
	 */
	int getId() {
		return this.id;
	}

}
