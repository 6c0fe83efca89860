/*
 * Holds one immutable weather entry: an id, a required weather condition id, a date, an optional
 * severity text, two timestamps and a list of comments. The condition object is not stored but
 * looked up in MySQLCache by id on each call. Comments are added by building a new Weather through
 * the copy constructors, never by changing an existing one. The JsonObject constructor reads back
 * what toJson writes, and listener and delete/replace notifications go through a FlagHandler bound
 * to this instance.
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

import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IWeather;
import uk.co.ixvotro.spi.IWeatherCondition;
import uk.co.ixvotro.spi.NotebookEntryType;

final class Weather implements IWeather {
	private final FlagHandler<IWeather> flagHandler
		= new FlagHandler<IWeather>(this);
	
	private final int id;

	/**
	 * A primitive int, so every Weather carries a condition id and it is never null.
	 */
	private final int weatherConditionId;
	private final LocalDate date;
	/**
	 * The only optional value field; null means no severity was given and is written to JSON as
	 * null.
	 */
	private final String severity;

	private final LocalDateTime lastUpdated;
	private final LocalDateTime created;

	/**
	 * Either the immutable Collections.emptyList() or an ArrayList built in a constructor; it is
	 * not changed afterwards, which lets the appending constructor share it.
	 */
	private final List<Comment> commentsList;

	Weather(
		final int id,
		final int weatherConditionId,
		final LocalDate date,
		final String severity,
		final LocalDateTime lastUpdated,
		final LocalDateTime created,
		final Comment... comments)
	{
		this.id = id;
		this.weatherConditionId = weatherConditionId;
		this.date = date;
		this.severity = severity;
		this.lastUpdated = lastUpdated;
		this.created = created;

		if (comments != null && comments.length > 0) {
			// Copying detaches the list from the caller's varargs array.
			this.commentsList = new ArrayList<>(Arrays.asList(comments));
		} else {
			this.commentsList = Collections.emptyList();
		}
	}

	Weather(final Weather weather, final Comment... comments) {
		this(weather, Arrays.asList(comments));
	}

	Weather(final Weather weather, final List<Comment> comments) {
		// Create a new Weather bean with the given comments appended
		// to the old one's comments; all other data is copied unchanged.

		this.id = weather.id;
		this.weatherConditionId = weather.weatherConditionId;
		this.date = weather.date;
		this.severity = weather.severity;
		this.lastUpdated = weather.lastUpdated;
		this.created = weather.created;

		// Worked cases: old [c1] plus [c2, c3] gives a new list [c1, c2, c3]; old empty plus [c2]
		// gives a new list [c2]; a null or empty new list reuses the old bean's list object.
		if (comments != null && comments.size() > 0) {
			if (weather.commentsList.size() > 0) {
				// Copying before appending leaves the old bean's list unchanged and never adds to
				// an immutable empty list.
				this.commentsList = new ArrayList<>(weather.commentsList);
				this.commentsList.addAll(comments);
			} else {
				this.commentsList = new ArrayList<>(comments);
			}
		} else {
			this.commentsList = weather.commentsList;
		}
	}

	Weather(final JsonObject object) {
		// A missing id yields -1, but weatherConditionId and date have no default; a missing key
		// or text LocalDate.parse cannot read makes construction throw.
		this.id = object.getInt("id", -1);
		this.weatherConditionId = object.getInt("weatherConditionId");
		this.date = LocalDate.parse(object.getString("date"));

		if (object.containsKey("severity") && !object.isNull("severity")) {
			this.severity = object.getString("severity");
		} else {
			this.severity = null;
		}

		this.lastUpdated = LocalDateTime.parse(object.getString("lastUpdated"));
		this.created = LocalDateTime.parse(object.getString("created"));

		// A missing or empty comments array gives the immutable empty list, matching toJson, which
		// omits the key when there are no comments.
		JsonArray jsonArray = object.getJsonArray("comments");
		if (jsonArray == null || jsonArray.isEmpty()) {
			this.commentsList = Collections.emptyList();
		} else {
			this.commentsList = new ArrayList<>(jsonArray.size());
			for (JsonObject commentObject : jsonArray.getValuesAs(JsonObject.class)) {
				this.commentsList.add(new Comment(commentObject));
			}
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
		return NotebookEntryType.WEATHER;
	}

	int getWeatherConditionId() {
		return this.weatherConditionId;
	}

	@Override
	public IWeatherCondition getWeatherCondition() {
		// Looks the condition up on every call and returns the result directly, without an
		// Optional wrapper.
		return MySQLCache.cacheWeatherCondition.get(this.weatherConditionId);
	}

	@Override
	public LocalDate getDate() {
		return this.date;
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

	@Override
	public boolean sameAs(final INotebookEntry entry) {
		// Entries match only when both type and key are equal; a null argument gives false.
		if (entry != null && entry.getType() == this.getType()) {
			return entry.getKey().equals(this.getKey());
		}
		return false;
	}

	@Override
	public List<IComment> getComments() {
		// Returns a new mutable copy on each call, so callers cannot alter this bean's comments.
		return new ArrayList<>(this.commentsList);
	}

	/**
	 * Writes the date and timestamps as toString text that the JSON constructor parses back, and
	 * severity as JSON null when absent.
	 */
	JsonObjectBuilder toJson(final JsonBuilderFactory factory) {
		final JsonObjectBuilder builder = factory.createObjectBuilder();

		builder.add("id", this.id);
		builder.add("weatherConditionId", this.weatherConditionId);
		builder.add("date", this.date.toString());

		if (this.severity != null) builder.add("severity", this.severity);
		else builder.addNull("severity");

		builder.add("lastUpdated", this.lastUpdated.toString());
		builder.add("created", this.created.toString());

		if (this.commentsList != null && !this.commentsList.isEmpty()) {
			final JsonArrayBuilder commentsBuilder = factory.createArrayBuilder();
			for (final Comment comment : this.commentsList) {
				commentsBuilder.add(comment.toJson(factory));
			}
			builder.add("comments", commentsBuilder);
		}

		// Two fixed tag entries appended after the data; the JSON constructor does not read them.
		builder.add("JsonMode", "DUMP");
		builder.add("JsonNBClass", "Weather");

		return builder;
	}

	@Override
	public void addPropertyChangeListener(
		final String name,
		final PropertyChangeListener listener)
	{
		this.flagHandler.addPropertyChangeListener(name, listener);
	}

	@Override
	public void removePropertyChangeListener(
		final String name,
		final PropertyChangeListener listener)
	{
		this.flagHandler.removePropertyChangeListener(name, listener);
	}

	@Override
	public void flagDeleted() {
		this.flagHandler.flagDeleted();
	}

	@Override
	public void flagReplaced(final IWeather replacement) {
		// Passes the replacement with a method reference to its addPropertyChangeListener, giving
		// the handler a way to call it on the new bean.
		this.flagHandler.flagReplaced(replacement, replacement::addPropertyChangeListener);
	}

	@Override
	public String toString() {
		// The comments are left out of this text.
		return "Weather: id: " + this.id
			+ ", weatherConditionId: " + this.weatherConditionId
			+ ", date: " + this.date
			+ ", severity: " + this.severity
			+ ", lastUpdated: " + this.lastUpdated
			+ ", created: " + this.created;
	}
}
