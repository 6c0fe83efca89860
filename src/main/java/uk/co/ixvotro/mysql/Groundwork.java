/*
 * Holds one groundwork notebook entry as an immutable value object, built from field values, from
 * another entry plus extra comments, or from a JSON dump object. Links to the activity, species,
 * variety and location are stored only as ids and resolved through the static MySQLCache maps each
 * time they are requested. toJson writes a layout that the JSON constructor reads back. Listener
 * registration and the deleted and replaced notices are all forwarded to one FlagHandler, so the
 * entry keeps no listener state of its own.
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
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.NotebookEntryType;

final class Groundwork implements IGroundwork {

    /**
     * Each listener and flag method below delegates to this handler, which is created with this
     * entry as its owner.
     */
    private final FlagHandler<IGroundwork> flagHandler = new FlagHandler(this);

    private final int id;
    private final int activityId;
    /**
     * Species, variety and location are optional links held as nullable Integers, unlike
     * activityId, which is a required primitive.
     */
    private final Integer plantSpeciesId;
    private final Integer plantVarietyId;
    private final Integer locationId;
    private final LocalDate date;
    private final String quantity;
    private final LocalDateTime lastUpdated;
    private final LocalDateTime created;
    /**
     * Never changed after construction: it is either the immutable empty list or a private
     * ArrayList. This lets the copy constructor share it and lets getComments hand out copies.
     */
    private final List<Comment> commentsList;

    Groundwork(int id, int activityId, Integer plantSpeciesId, Integer plantVarietyId, Integer locationId,
            LocalDate date, String quantity, LocalDateTime lastUpdated, LocalDateTime created, Comment... comments) {

        this.id = id;
        this.activityId = activityId;
        this.plantSpeciesId = plantSpeciesId;
        this.plantVarietyId = plantVarietyId;
        this.locationId = locationId;
        this.date = date;
        this.quantity = quantity;
        this.lastUpdated = lastUpdated;
        this.created = created;
        // A null or empty varargs gives the shared empty list, so an entry without comments
        // allocates no list of its own.
        if (comments != null && comments.length > 0) {
            this.commentsList = new ArrayList(Arrays.asList(comments));
        } else {
            this.commentsList = Collections.emptyList();
        }
    }

    /**
     * Calling this with no extra comments gives an empty list, which the List constructor treats
     * as nothing to add, so the existing comments are shared.
     */
    Groundwork(Groundwork existing, Comment... moreComments) {
        this(existing, Arrays.asList(moreComments));
    }

    /**
     * Keeps the same id and fields as existing and appends the extra comments; existing itself is
     * left unchanged. For example, 2 existing comments plus 1 new one give a fresh list of 3 in
     * that order.
     */
    Groundwork(Groundwork existing, List<Comment> moreComments) {
        int newId = existing.id;
        this.id = newId;
        this.activityId = existing.activityId;
        this.plantSpeciesId = existing.plantSpeciesId;
        this.plantVarietyId = existing.plantVarietyId;
        this.locationId = existing.locationId;
        this.date = existing.date;
        this.quantity = existing.quantity;
        this.lastUpdated = existing.lastUpdated;
        this.created = existing.created;
        if (moreComments != null && moreComments.size() > 0) { // have comments to add
            if (existing.commentsList.size() > 0) { // existing comments
                this.commentsList = new ArrayList(existing.commentsList);
                this.commentsList.addAll(moreComments);
            } else { // no existing comments
                this.commentsList = new ArrayList(moreComments);
            }
        } else { // no comments to add
            // Sharing is sound because neither entry ever modifies its comment list.
            this.commentsList = existing.commentsList;
        }
    }

    Groundwork(JsonObject json) {
        // A missing id falls back to -1. activityId, date, lastUpdated and created have no
        // default, and the JsonObject getters fail when those keys are absent.
        this.id = json.getInt("id", -1);
        this.activityId = json.getInt("activityId");
        // An optional id is null when its key is missing or holds JSON null, which matches the
        // addNull calls in toJson.
        if (json.containsKey("plantSpeciesId") && !json.isNull("plantSpeciesId")) {
            this.plantSpeciesId = json.getInt("plantSpeciesId");
        } else {
            this.plantSpeciesId = null;
        }
        if (json.containsKey("plantVarietyId") && !json.isNull("plantVarietyId")) {
            this.plantVarietyId = json.getInt("plantVarietyId");
        } else {
            this.plantVarietyId = null;
        }
        if (json.containsKey("locationId") && !json.isNull("locationId")) {
            this.locationId = json.getInt("locationId");
        } else {
            this.locationId = null;
        }
        // Expects ISO text, which is what toJson writes through LocalDate.toString, so a dumped
        // date reads back unchanged.
        this.date = LocalDate.parse(json.getString("date"));
        if (json.containsKey("quantity") && !json.isNull("quantity")) {
            this.quantity = json.getString("quantity");
        } else {
            this.quantity = null;
        }
        String ldt = json.getString("lastUpdated");
        this.lastUpdated = LocalDateTime.parse(ldt);
        String c = json.getString("created");
        this.created = LocalDateTime.parse(c);
        // getJsonArray returns null for a missing key, which is the case whenever toJson wrote an
        // entry that had no comments.
        JsonArray commentsJA = json.getJsonArray("comments");
        if (commentsJA == null || commentsJA.isEmpty()) {
            this.commentsList = Collections.emptyList();
        } else {
            this.commentsList = new ArrayList(commentsJA.size());
            for (JsonObject jo : commentsJA.getValuesAs(JsonObject.class)) {
                this.commentsList.add(new Comment(jo));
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
        return NotebookEntryType.GROUNDWORK;
    }

    int getActivityId() {
        return this.activityId;
    }

    @Override
    public IGroundworkActivity getGroundworkActivity() {
        // Looks the activity up in the shared cache by id on every call, so the result is whatever
        // the cache holds at that moment.
        return MySQLCache.cacheGroundworkActivity.get(activityId);
    }

    Integer getPlantSpeciesId() {
        return this.plantSpeciesId;
    }

    @Override
    public Optional<IPlantSpecies> getPlantSpecies() {
        // Optional covers a cache lookup that returns null.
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
    public LocalDateTime getLastUpdated() {
        return this.lastUpdated;
    }

    @Override
    public LocalDateTime getCreated() {
        return this.created;
    }

    @Override
    public boolean sameAs(INotebookEntry other) {
        if (other == null) {
            return false;
        }
        if (other.getType() != this.getType()) {
            return false;
        }
        // Entries match on type first and then on key. equals compares the boxed Integer values,
        // so two distinct Integer objects holding the same id still match.
        return other.getKey().equals(this.getKey());
    }

    @Override
    public List<IComment> getComments() {
        // Returns a fresh copy on each call, so callers cannot alter this entry's comments.
        return new ArrayList(this.commentsList);
    }

    /**
     * Null optional fields are written as explicit JSON nulls, while the comments key is left out
     * entirely when there are none.
     */
    JsonObjectBuilder toJson(JsonBuilderFactory bf) {
        JsonObjectBuilder job = bf.createObjectBuilder();
        job.add("id", this.id);
        job.add("activityId", this.activityId);
        if (this.plantSpeciesId != null) {
            job.add("plantSpeciesId", this.plantSpeciesId.intValue());
        } else {
            job.addNull("plantSpeciesId");
        }
        if (this.plantVarietyId != null) {
            job.add("plantVarietyId", this.plantVarietyId.intValue());
        } else {
            job.addNull("plantVarietyId");
        }
        if (this.locationId != null) {
            job.add("locationId", this.locationId.intValue());
        } else {
            job.addNull("locationId");
        }
        job.add("date", this.date.toString());
        if (this.quantity != null) {
            job.add("quantity", this.quantity);
        } else {
            job.addNull("quantity");
        }
        job.add("lastUpdated", this.lastUpdated.toString());
        job.add("created", this.created.toString());
        if (this.commentsList != null && !this.commentsList.isEmpty()) {
            JsonArrayBuilder commentsJA = bf.createArrayBuilder();
            for (Comment comment : commentsList) {
                commentsJA.add(comment.toJson(bf));
            }
            job.add("comments", commentsJA);
        }
        // These two tags label the object in a dump; the JSON constructor does not read them.
        job.add("JsonMode", "DUMP");
        job.add("JsonNBClass", "Groundwork");
        return job;
    }

    @Override
    public void addPropertyChangeListener(String id, PropertyChangeListener listener) {
        this.flagHandler.addPropertyChangeListener(id, listener);
    }

    @Override
    public void removePropertyChangeListener(String id, PropertyChangeListener listener) {
        this.flagHandler.removePropertyChangeListener(id, listener);
    }

    @Override
    public void flagDeleted() {
        this.flagHandler.flagDeleted();
    }

    @Override
    public void flagReplaced(IGroundwork replacement) {
        // Passes the replacement, together with its own listener-registration method, to the flag
        // handler.
        this.flagHandler.flagReplaced(replacement, replacement::addPropertyChangeListener);
    }

    @Override
    public String toString() {
        return "Groundwork: id: " + id + ", activityId: " + activityId + ", plantSpeciesId: " + plantSpeciesId
                + ", plantVarietyId: " + plantVarietyId + ", locationId: " + locationId
                + ", date: " + date + ", quantity: " + quantity
                + ", lastUpdated: " + lastUpdated + ", created: " + created;
    }
}
