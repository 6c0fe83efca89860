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
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IToDoList;
import uk.co.ixvotro.spi.NotebookEntryType;

final class ToDoList implements IToDoList {
	/**
	 * Created with this bean as its subject, so each bean has its own handler; every listener and
	 * flag method below delegates to it.
	 */
	private final FlagHandler<IToDoList> flagHandler
		= new FlagHandler<IToDoList>(this);

	private final int id;

	/**
	 * Each of these six link ids may be null, meaning no link of that kind; toJson writes a null
	 * id as JSON null and the JSON constructor reads it back as null.
	 */
	private final Integer plantSpeciesId;
	private final Integer plantVarietyId;
	private final Integer husbandryClassId;
	private final Integer groundWorkActivityId;
	private final Integer husbandryId;
	private final Integer purchaseItemId;
	private final String description;

	private final LocalDateTime lastUpdated;
	private final LocalDateTime created;

	/**
	 * Either the immutable Collections.emptyList() or an ArrayList built in a constructor; nothing
	 * changes it after construction, so getComments hands out copies rather than this list.
	 */
	private final List<Comment> commentsList;

	ToDoList(
		final int id,
		final Integer plantSpeciesId,
		final Integer plantVarietyId,
		final Integer husbandryClassId,
		final Integer groundWorkActivityId,
		final Integer husbandryId,
		final Integer purchaseItemId,
		final String description,
		final LocalDateTime lastUpdated,
		final LocalDateTime created,
		final Comment... comments)
	{
		this.id = id;
		this.plantSpeciesId = plantSpeciesId;
		this.plantVarietyId = plantVarietyId;
		this.husbandryClassId = husbandryClassId;
		this.groundWorkActivityId = groundWorkActivityId;
		this.husbandryId = husbandryId;
		this.purchaseItemId = purchaseItemId;
		this.description = description;
		this.lastUpdated = lastUpdated;
		this.created = created;

		// A null or empty varargs array gives the immutable empty list instead of allocating a new
		// one.
		if (comments != null && comments.length > 0) {
			// Copying into a new ArrayList detaches the list from the caller's array, which a bare
			// Arrays.asList view would write through to.
			this.commentsList = new ArrayList<>(Arrays.asList(comments));
		} else {
			this.commentsList = Collections.emptyList();
		}
	}

	/**
	 * Varargs form of the appending copy constructor; it wraps the array as a List and defers to
	 * the List version.
	 */
	ToDoList(final ToDoList list, final Comment... comments) {
		this(list, Arrays.asList(comments));
	}

	ToDoList(final ToDoList list, final List<Comment> comments) {
		// Create a new ToDoList bean with the given comments appended
		// to the old one's comments; all other data is copied unchanged.

		this.id = list.id;
		this.plantSpeciesId = list.plantSpeciesId;
		this.plantVarietyId = list.plantVarietyId;
		this.husbandryClassId = list.husbandryClassId;
		this.groundWorkActivityId = list.groundWorkActivityId;
		this.husbandryId = list.husbandryId;
		this.purchaseItemId = list.purchaseItemId;
		this.description = list.description;
		this.lastUpdated = list.lastUpdated;
		this.created = list.created;

		// Worked cases: old [c1, c2] plus [c3] gives a new list [c1, c2, c3]; old empty plus [c3]
		// gives a new list [c3]; a null or empty new list reuses the old bean's list object, which
		// neither bean modifies afterwards.
		if (comments != null && comments.size() > 0) {
			if (list.commentsList.size() > 0) {
				// Copying before appending leaves the old bean's list unchanged and never adds to
				// an immutable empty list.
				this.commentsList = new ArrayList<>(list.commentsList);
				this.commentsList.addAll(comments);
			} else {
				this.commentsList = new ArrayList<>(comments);
			}
		} else {
			this.commentsList = list.commentsList;
		}
	}

	/**
	 * Reads the shape toJson writes; the JsonMode and JsonNBClass entries are not read here.
	 */
	ToDoList(final JsonObject object) {
		// A missing id yields -1.
		this.id = object.getInt("id", -1);

		// Each optional field becomes null when its key is missing or holds JSON null; otherwise
		// getInt expects a JSON number.
		if (object.containsKey("plantSpeciesId") && !object.isNull("plantSpeciesId")) {
			this.plantSpeciesId = object.getInt("plantSpeciesId");
		} else {
			this.plantSpeciesId = null;
		}

		if (object.containsKey("plantVarietyId") && !object.isNull("plantVarietyId")) {
			this.plantVarietyId = object.getInt("plantVarietyId");
		} else {
			this.plantVarietyId = null;
		}

		if (object.containsKey("husbandryClassId") && !object.isNull("husbandryClassId")) {
			this.husbandryClassId = object.getInt("husbandryClassId");
		} else {
			this.husbandryClassId = null;
		}

		if (object.containsKey("groundWorkActivityId") && !object.isNull("groundWorkActivityId")) {
			this.groundWorkActivityId = object.getInt("groundWorkActivityId");
		} else {
			this.groundWorkActivityId = null;
		}

		if (object.containsKey("husbandryId") && !object.isNull("husbandryId")) {
			this.husbandryId = object.getInt("husbandryId");
		} else {
			this.husbandryId = null;
		}

		if (object.containsKey("purchaseItemId") && !object.isNull("purchaseItemId")) {
			this.purchaseItemId = object.getInt("purchaseItemId");
		} else {
			this.purchaseItemId = null;
		}

		if (object.containsKey("description") && !object.isNull("description")) {
			this.description = object.getString("description");
		} else {
			this.description = null;
		}

		// Both timestamps are required and must be LocalDateTime ISO text, which is what toJson
		// writes via toString; a missing key or unreadable text makes construction throw.
		this.lastUpdated = LocalDateTime.parse(object.getString("lastUpdated"));
		this.created = LocalDateTime.parse(object.getString("created"));

		// A missing comments array, which toJson produces for a bean with no comments, gives the
		// immutable empty list.
		JsonArray jsonArray = object.getJsonArray("comments");
		if (jsonArray == null || jsonArray.isEmpty()) {
			this.commentsList = Collections.emptyList();
		} else {
			this.commentsList = new ArrayList<>(jsonArray.size());
			// Every element must be a JSON object; each becomes a Comment, kept in array order.
			for (JsonObject commentObject : jsonArray.getValuesAs(JsonObject.class)) {
				this.commentsList.add(new Comment(commentObject));
			}
		}
	}

	/**
	 * Package-private int form of the id; getKey returns the same value boxed.
	 */
	int getId() {
		return this.id;
	}
	
	@Override
	public Integer getKey() {
		return this.id;
	}
	
	@Override
	public NotebookEntryType getType() {
		return NotebookEntryType.TODOLIST;
	}

	Integer getPlantSpeciesId() {
		return this.plantSpeciesId;
	}

	/**
	 * Looks the species id up in MySQLCache.cachePlantSpecies on every call instead of holding the
	 * object, and a null lookup result becomes an empty Optional; the other five link accessors
	 * below work the same way against their own caches.
	 */
	@Override
	public Optional<IPlantSpecies> getPlantSpecies() {
		return Optional.ofNullable(MySQLCache.cachePlantSpecies.get(this.plantSpeciesId));
	}

	Integer getPlantVarietyId() {
		return this.plantVarietyId;
	}

	@Override
	public Optional<IPlantVariety> getPlantVariety() {
		return Optional.ofNullable(MySQLCache.cachePlantVariety.get(this.plantVarietyId));
	}

	Integer getHusbandryClassId() {
		return this.husbandryClassId;
	}

	@Override
	public Optional<IHusbandryClass> getHusbandryClass() {
		return Optional.ofNullable(MySQLCache.cacheHusbandryClass.get(this.husbandryClassId));
	}

	Integer getGroundWorkActivityId() {
		return this.groundWorkActivityId;
	}

	@Override
	public Optional<IGroundworkActivity> getGroundworkActivity() {
		return Optional.ofNullable(MySQLCache.cacheGroundworkActivity.get(this.groundWorkActivityId));
	}

	Integer getHusbandryId() {
		return this.husbandryId;
	}

	@Override
	public Optional<IHusbandry> getHusbandry() {
		return Optional.ofNullable(MySQLCache.cacheHusbandry.get(this.husbandryId));
	}

	Integer getPurchaseItemId() {
		return this.purchaseItemId;
	}

	@Override
	public Optional<IPurchaseItem> getPurchaseItem() {
		return Optional.ofNullable(MySQLCache.cachePurchaseItem.get(this.purchaseItemId));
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
	public boolean sameAs(final INotebookEntry entry) {
		if (entry != null && entry.getType() == this.getType()) {
			return entry.getKey().equals(this.getKey());
		}
		return false;
	}

	/**
	 * Returns a new mutable ArrayList on each call, so callers can change it without touching this
	 * bean or hitting the immutable empty list.
	 */
	@Override
	public List<IComment> getComments() {
		return new ArrayList<>(this.commentsList);
	}

	/**
	 * Writes every scalar field, with JSON null for each absent optional value so the JSON
	 * constructor restores it as null; timestamps go out as LocalDateTime.toString text, which
	 * LocalDateTime.parse reads back.
	 */
	JsonObjectBuilder toJson(final JsonBuilderFactory factory) {
		final JsonObjectBuilder builder = factory.createObjectBuilder();
		
		builder.add("id", this.id);

		if (this.plantSpeciesId != null) builder.add("plantSpeciesId", this.plantSpeciesId);
		else builder.addNull("plantSpeciesId");

		if (this.plantVarietyId != null) builder.add("plantVarietyId", this.plantVarietyId);
		else builder.addNull("plantVarietyId");

		if (this.husbandryClassId != null) builder.add("husbandryClassId", this.husbandryClassId);
		else builder.addNull("husbandryClassId");

		if (this.groundWorkActivityId != null) builder.add("groundWorkActivityId", this.groundWorkActivityId);
		else builder.addNull("groundWorkActivityId");

		if (this.husbandryId != null) builder.add("husbandryId", this.husbandryId);
		else builder.addNull("husbandryId");

		if (this.purchaseItemId != null) builder.add("purchaseItemId", this.purchaseItemId);
		else builder.addNull("purchaseItemId");

		if (this.description != null) builder.add("description", this.description);
		else builder.addNull("description");

		builder.add("lastUpdated", this.lastUpdated.toString());
		builder.add("created", this.created.toString());

		// The comments key is left out when there are none; the JSON constructor treats its
		// absence as an empty list.
		if (this.commentsList != null && !this.commentsList.isEmpty()) {
			final JsonArrayBuilder commentsBuilder = factory.createArrayBuilder();
			for (final Comment comment : this.commentsList) {
				commentsBuilder.add(comment.toJson(factory));
			}
			builder.add("comments", commentsBuilder);
		}
		
		// Two fixed tag entries are appended after the data.
		builder.add("JsonMode", "DUMP");
		builder.add("JsonNBClass", "ToDoList");
		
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
	public void flagReplaced(final IToDoList replacement) {
		// Passes the replacement together with a method reference to its
		// addPropertyChangeListener, giving the handler a way to call that method on the new bean.
		this.flagHandler.flagReplaced(replacement, replacement::addPropertyChangeListener);
	}

	@Override
	public String toString() {
		// The comments are left out of this text.
		return "ToDoList: id: " + this.id
			+ ", plantSpeciesId: " + this.plantSpeciesId
			+ ", plantVarietyId: " + this.plantVarietyId
			+ ", husbandryClassId: " + this.husbandryClassId
			+ ", groundWorkActivityId: " + this.groundWorkActivityId
			+ ", husbandryId: " + this.husbandryId
			+ ", purchaseItemId: " + this.purchaseItemId
			+ ", description: " + this.description
			+ ", lastUpdated: " + this.lastUpdated
			+ ", created: " + this.created;
	}
}
