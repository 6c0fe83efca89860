/*
 * Represents one location as an immutable value whose fields are set once by a constructor: from
 * database columns, from an earlier Location plus extra comments, or from a JSON object. toJson
 * writes the same fields back in the form the JSON constructor reads, including explicit nulls and
 * the optional comments array. Related entries are reached through MySQLCache or through new
 * listers given this location. Listener registration and the deleted, replaced and child added or
 * deleted events are all forwarded to a FlagHandler.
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

import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IAfflictionEventLister;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.ICroppingPlan;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IGroundworkLister;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryLister;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IReview;
import uk.co.ixvotro.spi.IWildlife;
import uk.co.ixvotro.spi.NotebookEntryType;

final class Location implements ILocation {

    /**
     * Owns the property-change listeners for this object; every add, remove and flag call is
     * forwarded to it.
     */
    private final FlagHandler<ILocation> flagHandler = new FlagHandler<>(this);
    private final int id;
    /**
     * Null when the location has no parent; hasParent and toJson rely on that.
     */
    private final Integer parentLocationId;
    private final String name;
    private final String description;
    private final boolean underCover;
    private final String geometry;
    private final LocalDateTime lastUpdated;
    private final LocalDateTime created;
    /**
     * Either the shared immutable empty list or an ArrayList, possibly the very list of an earlier
     * Location, so no code here changes it after construction.
     */
    private final List<Comment> commentsList;

    /**
     * Create Location with ordinary fields
     *
     * @param id Value of auto-increment ID
     * @param parentLocationId parent locationId
     * @param name name
     * @param description description
     * @param underCover under cover?
     * @param geometry geometry
     * @param lastUpdated date/time of last update
     * @param created date/time created
     * @param frstComment first comment if any to be attached
     */
    Location(int id, Integer parentLocationId, String name, String description, boolean underCover, String geometry,
            LocalDateTime lastUpdated, LocalDateTime created, Comment... frstComment) {
        this.id = id;
        this.parentLocationId = parentLocationId;
        this.name = name;
        this.description = description;
        this.underCover = underCover;
        this.geometry = geometry;
        this.lastUpdated = lastUpdated;
        this.created = created;
        // Null or empty varargs give the immutable empty list; otherwise the comments are copied
        // into a new list, so later changes to the array do not reach it.
        if (frstComment == null || frstComment.length <= 0) {
            commentsList = Collections.emptyList();
        } else {
            commentsList = new ArrayList<>(Arrays.asList(frstComment));
        }
    }

    /**
     * Where the only difference to the previous version of an object is that it has an additional comment.
     *
     * @param prevObject the previous version of this Location
     * @param extraComment the comments to add
     */
    Location(Location prevObject, Comment... extraComment) {
        // Example: passing no extra comments gives an empty list, so the new object reuses the
        // previous comment list.
        this(prevObject, Arrays.asList(extraComment));
    }

    /**
     * Where the only difference to the previous version of an object is that it has additional comments.
     *
     * @param prevObject the previous version of this Location
     * @param extraComments the comments to add
     */
    Location(Location prevObject, List<Comment> extraComments) {
        this.id = prevObject.id;
        this.parentLocationId = prevObject.parentLocationId;
        this.name = prevObject.name;
        this.description = prevObject.description;
        this.underCover = prevObject.underCover;
        this.geometry = prevObject.geometry;
        this.lastUpdated = prevObject.lastUpdated;
        this.created = prevObject.created;
        // Example: prev holds [c1] and extra is [c2]; the third branch copies [c1] and appends c2,
        // so prev still holds only [c1]. Adding always goes into a new list, as the previous list
        // may be the immutable empty list.
        if (extraComments == null || extraComments.size() <= 0) {
            // No new comments - reuse the previous object list.
            this.commentsList = prevObject.commentsList;
        } else if (prevObject.commentsList.size() <= 0) {
            // Previous object had no comments - so we just need a list containing the new comments
            this.commentsList = new ArrayList<>(extraComments);
        } else {
            // Need a new list
            this.commentsList = new ArrayList<>(prevObject.commentsList);
            this.commentsList.addAll(extraComments);
        }
    }

    /**
     * Creation from JSON
     *
     * @param jLocation a JsonObject representing a Location.
     */
    Location(JsonObject jLocation) {
        // A missing id becomes -1. The optional keys accept either absence or an explicit JSON
        // null, matching the nulls toJson writes.
        this.id = jLocation.getInt("id", -1);
        if (jLocation.containsKey("parentLocationId") && !jLocation.isNull("parentLocationId")) {
            this.parentLocationId = jLocation.getInt("parentLocationId");
        } else {
            this.parentLocationId = null;
        }
        this.name = jLocation.getString("name");  // Needs to be handled if null or empty.
        if (jLocation.containsKey("description") && !jLocation.isNull("description")) {
            this.description = jLocation.getString("description");
        } else {
            this.description = null;
        }
        // underCover, lastUpdated and created have no default; the jakarta.json getters throw when
        // such a key is absent.
        this.underCover = jLocation.getBoolean("underCover");
        if (jLocation.containsKey("geometry") && !jLocation.isNull("geometry")) {
            this.geometry = jLocation.getString("geometry");
        } else {
            this.geometry = null;
        }
        // Timestamps are parsed from the ISO text of LocalDateTime.toString, which is what toJson
        // writes.
        this.lastUpdated = LocalDateTime.parse(jLocation.getString("lastUpdated"));
        this.created = LocalDateTime.parse(jLocation.getString("created"));
        JsonArray comArray = jLocation.getJsonArray("comments");
        // A missing comments key, which toJson produces for a location without comments, yields
        // the empty list.
        if (comArray == null || comArray.isEmpty()) {
            this.commentsList = Collections.emptyList();
        } else {
            this.commentsList = new ArrayList<>(comArray.size());
            for (final JsonObject jCom : comArray.getValuesAs(JsonObject.class)) {
                this.commentsList.add(new Comment(jCom));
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
        return NotebookEntryType.LOCATION;
    }

    Integer getParentLocationId() {
        return this.parentLocationId;
    }

    @Override
    public Optional<ILocation> getParentLocation() {
        // Resolves through the cache only, so a parent not yet loaded gives an empty Optional.
        return Optional.ofNullable(MySQLCache.cacheLocation.get(this.parentLocationId));
    }

    @Override
    public boolean hasParent() {
        return (parentLocationId != null);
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
    public boolean isUnderCover() {
        return this.underCover;
    }

    @Override
    public Optional<String> getGeometry() {
        return Optional.ofNullable(this.geometry);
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
    public boolean sameAs(INotebookEntry e) {
        if (e == null) {
            return false;
        }
        if (e.getType() != this.getType()) {
            return false;
        }
        // getKey boxes the id, so equals compares values; an entry of another type with the same
        // id is not the same entry.
        return e.getKey().equals(this.getKey());
    }

    @Override
    public IAfflictionEventLister getAfflictionEvent() {
        // Each call returns a new lister, so filters set on one do not carry over to the next.
        return new AfflictionEventLister().location(this);
    }

    @Override
    public IGroundworkLister getGroundwork() {
        return new GroundworkLister().location(this);
    }

    @Override
    public IHusbandryLister getHusbandry() {
        return new HusbandryLister().location(this);
    }

    @Override
    public List<IComment> getComments() {
        // Returns a copy, so callers cannot alter a list that may be shared with other Location
        // objects.
        return new ArrayList<>(this.commentsList);
    }

    /**
     * Build a JSON representation of this Location.
     *
     * @param builderFactory factory used to create the JSON builders
     * @return a builder holding this Location's values
     */
    JsonObjectBuilder toJson(JsonBuilderFactory builderFactory) {
        JsonObjectBuilder builder = builderFactory.createObjectBuilder();
        builder.add("id", this.id);
        // Absent optional values are written as explicit JSON null, which the JSON constructor
        // reads back as null.
        if (this.parentLocationId != null) {
            builder.add("parentLocationId", this.parentLocationId);
        } else {
            builder.addNull("parentLocationId");
        }
        builder.add("name", this.name);
        if (this.description != null) {
            builder.add("description", this.description);
        } else {
            builder.addNull("description");
        }
        builder.add("underCover", this.underCover);
        if (this.geometry != null) {
            builder.add("geometry", this.geometry);
        } else {
            builder.addNull("geometry");
        }
        builder.add("lastUpdated", this.lastUpdated.toString());
        builder.add("created", this.created.toString());
        // The comments key is left out when there are none; the JSON constructor reads that as an
        // empty list.
        if (this.commentsList != null && !this.commentsList.isEmpty()) {
            JsonArrayBuilder aBuilder = builderFactory.createArrayBuilder();
            for (final Comment com : this.commentsList) {
                aBuilder.add(com.toJson(builderFactory));
            }
            builder.add("comments", aBuilder);
        }
        // Each location object carries its own JsonMode and JsonNBClass tags besides its fields.
        builder.add("JsonMode", "DUMP");
        builder.add("JsonNBClass", "Location");
        return builder;
    }

    @Override
    public void addPropertyChangeListener(String propName, PropertyChangeListener pcl) {
        flagHandler.addPropertyChangeListener(propName, pcl);
    }

    @Override
    public void removePropertyChangeListener(String propName, PropertyChangeListener pcl) {
        flagHandler.removePropertyChangeListener(propName, pcl);
    }

    @Override
    public void flagDeleted() {
        flagHandler.flagDeleted();
    }

    @Override
    public void flagReplaced(ILocation replacedWith) {
        // Passes the replacement with its addPropertyChangeListener as a method reference, giving
        // the handler a way to register listeners on the replacement.
        flagHandler.flagReplaced(replacedWith, replacedWith::addPropertyChangeListener);
    }

    @Override
    public void flagChildDeleted(ILocation childItem) {
        // The text names the child kind; listeners must use the same property name for additions
        // and deletions of that kind.
        flagHandler.flagChildDeleted("Location", childItem);
    }

    @Override
    public void flagChildAdded(ILocation childItem) {
        flagHandler.flagChildAdded("Location", childItem);
    }

    @Override
    public void flagChildDeleted(IAfflictionEvent childItem) {
        flagHandler.flagChildDeleted("AfflictionEvent", childItem);
    }

    @Override
    public void flagChildAdded(IAfflictionEvent childItem) {
        flagHandler.flagChildAdded("AfflictionEvent", childItem);
    }

    @Override
    public void flagChildDeleted(IGroundwork childItem) {
        flagHandler.flagChildDeleted("Groundwork", childItem);
    }

    @Override
    public void flagChildAdded(IGroundwork childItem) {
        flagHandler.flagChildAdded("Groundwork", childItem);
    }

    @Override
    public void flagChildDeleted(IHusbandry childItem) {
        flagHandler.flagChildDeleted("Husbandry", childItem);
    }

    @Override
    public void flagChildAdded(IHusbandry childItem) {
        flagHandler.flagChildAdded("Husbandry", childItem);
    }

    @Override
    public void flagChildDeleted(IReview childItem) {
        flagHandler.flagChildDeleted("Review", childItem);
    }

    @Override
    public void flagChildAdded(IReview childItem) {
        flagHandler.flagChildAdded("Review", childItem);
    }

    @Override
    public void flagChildDeleted(ICroppingPlan childItem) {
        flagHandler.flagChildDeleted("CroppingPlan", childItem);
    }

    @Override
    public void flagChildAdded(ICroppingPlan childItem) {
        flagHandler.flagChildAdded("CroppingPlan", childItem);
    }

    @Override
    public void flagChildDeleted(IWildlife childItem) {
        flagHandler.flagChildDeleted("Wildlife", childItem);
    }

    @Override
    public void flagChildAdded(IWildlife childItem) {
        // This property name matches "Wildlife" in flagChildDeleted, so listeners registered
        // under that text receive additions.
        flagHandler.flagChildAdded("Wildlife", childItem);
    }

    @Override
    public String toString() {
        // Comments are not included in this text.
        return "Location: id: " + this.id + ", parentLocationId: " + this.parentLocationId + ", name: " + this.name + ", description: " + this.description + ", underCover: " + this.underCover
                + ", geometry: " + this.geometry + ", lastUpdated: " + this.lastUpdated + ", created: " + this.created;
    }

}
