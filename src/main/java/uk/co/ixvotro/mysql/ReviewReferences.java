/*
 * Holds one review's links to an optional plant species, variety, husbandry class, groundwork
 * activity, affliction, location and product, stored as integer keys with their timestamps and
 * attached comments. Instances come from raw values, from an existing instance plus extra
 * comments, or from a JSON object of the shape toJson writes, so a dump can be read back field for
 * field. The public getters do not hold the linked objects but look each key up in the static
 * MySQLCache maps on every call, wrapping a miss in an empty Optional. Listener registration and
 * the deleted and replaced flags are handed to a FlagHandler bound to this instance.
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
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IReview;
import uk.co.ixvotro.spi.IReviewReferences;
import uk.co.ixvotro.spi.NotebookEntryType;

final class ReviewReferences implements IReviewReferences{
    /**
     * Built with this instance so the flags and listener calls below all refer to this record.
     */
    private final FlagHandler<IReviewReferences> flagHandler = new FlagHandler<>(this);
    private final int id;
    /**
     * Every constructor fills this from an int or from getInt with a default, so the unboxing in
     * getReviewId cannot meet null.
     */
    private final Integer reviewId;
    private final Integer plantSpeciesId;
    private final Integer plantVarietyId;
    private final Integer husbandryClassId;
    private final Integer groundworkActivityId;
    private final Integer afflictionId;
    private final Integer locationId;
    private final Integer productId;
    private final LocalDateTime lastUpdated;
    private final LocalDateTime created;
    /**
     * Either a new ArrayList or the unmodifiable Collections.emptyList, and after the copy
     * constructor possibly the very list object of the source, so code here must not add to it in
     * place.
     */
    private final List<Comment> commentsList;

    ReviewReferences(int inKey, int inReviewId, Integer inPlantSpeciesId, Integer inPlantVarietyId,
                     Integer inHusbandryClassId, Integer  inGroundworkActivityId, Integer inAfflictionId,
                     Integer  inLocationId, Integer inProductId,
                     LocalDateTime inLastUpdated, LocalDateTime inCreated,
                     Comment... inComments) {
        this.id = inKey;
        this.reviewId = inReviewId;
        this.plantSpeciesId = inPlantSpeciesId;
        this.plantVarietyId = inPlantVarietyId;
        this.husbandryClassId = inHusbandryClassId;
        this.groundworkActivityId = inGroundworkActivityId;
        this.afflictionId = inAfflictionId;
        this.locationId = inLocationId;
        this.productId = inProductId;
        this.lastUpdated = inLastUpdated;
        this.created = inCreated;
        // Null or zero-length varargs both give the shared empty list rather than an empty
        // ArrayList.
        if (inComments != null && inComments.length > 0) {
            this.commentsList = new ArrayList<>(Arrays.asList(inComments));
        } else {
            this.commentsList = Collections.emptyList();
        }
    }

    /**
     * Builds a record with the source's fields and the source's comments followed by inComments;
     * for example 2 existing comments plus a list of 1 gives a new list of 3 in that order.
     */
    ReviewReferences(ReviewReferences inCopySource, List<Comment> inComments) {
        this.id = inCopySource.id;
        this.reviewId = inCopySource.reviewId;
        this.plantSpeciesId = inCopySource.plantSpeciesId;
        this.plantVarietyId = inCopySource.plantVarietyId;
        this.husbandryClassId = inCopySource.husbandryClassId;
        this.groundworkActivityId = inCopySource.groundworkActivityId;
        this.afflictionId = inCopySource.afflictionId;
        this.locationId = inCopySource.locationId;
        this.productId = inCopySource.productId;
        this.lastUpdated = inCopySource.lastUpdated;
        this.created = inCopySource.created;
        // With no new comments the source's list object is reused, not copied, so both records
        // hold the same list.
        if (inComments != null && inComments.size() > 0) {
            if (inCopySource.commentsList.size() > 0) {
                this.commentsList = new ArrayList<>(inCopySource.commentsList);
                this.commentsList.addAll(inComments);
            } else {
                this.commentsList = new ArrayList<>(inComments);
            }
        } else {
            this.commentsList = inCopySource.commentsList;
        }
    }

    /**
     * Reads the layout toJson writes: a missing id or reviewId becomes -1, and a missing or
     * JSON-null optional key becomes null.
     */
    ReviewReferences(JsonObject inJson) {
        this.id = inJson.getInt("id", -1);
        this.reviewId = inJson.getInt("reviewId",-1);
        // The containsKey test comes first because JsonObject.isNull throws when the key is
        // absent, so a dump missing a field would fail without it.
        if (inJson.containsKey("plantSpeciesId") && !inJson.isNull("plantSpeciesId")) {
            this.plantSpeciesId = inJson.getInt("plantSpeciesId");
        } else {
            this.plantSpeciesId = null;
        }
        if (inJson.containsKey("plantVarietyId") && !inJson.isNull("plantVarietyId")) {
            this.plantVarietyId = inJson.getInt("plantVarietyId");
        } else {
            this.plantVarietyId = null;
        }
        if (inJson.containsKey("husbandryClassId") && !inJson.isNull("husbandryClassId")) {
            this.husbandryClassId = inJson.getInt("husbandryClassId");
        } else {
            this.husbandryClassId = null;
        }
        if (inJson.containsKey("groundworkActivityId") && !inJson.isNull("groundworkActivityId")) {
            this.groundworkActivityId = inJson.getInt("groundworkActivityId");
        } else {
            this.groundworkActivityId = null;
        }
        if (inJson.containsKey("afflictionId") && !inJson.isNull("afflictionId")) {
            this.afflictionId = inJson.getInt("afflictionId");
        } else {
            this.afflictionId = null;
        }
        if (inJson.containsKey("locationId") && !inJson.isNull("locationId")) {
            this.locationId = inJson.getInt("locationId");
        } else {
            this.locationId = null;
        }
        if (inJson.containsKey("productId") && !inJson.isNull("productId")) {
            this.productId = inJson.getInt("productId");
        } else {
            this.productId = null;
        }
        // Both timestamps are required; getString throws if the key is absent, and parse expects
        // the ISO local date-time text that LocalDateTime.toString produces.
        this.lastUpdated = LocalDateTime.parse(inJson.getString("lastUpdated"));
        this.created = LocalDateTime.parse(inJson.getString("created"));
        // getJsonArray gives null when the key is absent, which is how toJson writes a record with
        // no comments.
        JsonArray jsonComments = inJson.getJsonArray("comments");
        if (jsonComments != null && !jsonComments.isEmpty()) {
            this.commentsList = new ArrayList<>(jsonComments.size());
            // getValuesAs casts each element, so an array holding anything but objects fails here.
            for (JsonObject c : jsonComments.getValuesAs(JsonObject.class)) {
                this.commentsList.add(new Comment(c));
            }
        } else {
            this.commentsList = Collections.emptyList();
        }
    }

    int getId(){
        return this.id;
    }

    /**
     * The boxed id is what sameAs compares, so two records with the same id match whatever their
     * other fields hold.
     */
    @Override
    public Integer getKey() {
        return this.id;
    }

    @Override
    public NotebookEntryType getType() {
        return NotebookEntryType.REVIEWREFERENCES;
    }

    int getReviewId() {
        return this.reviewId;
    }

    /**
     * Looked up on each call, so the result follows whatever the cache holds at that moment rather
     * than a value fixed at construction.
     */
    public Optional<IReview> getReview() {
        return Optional.ofNullable(MySQLCache.cacheReview.get(this.reviewId));
    }

    Integer getPlantSpeciesId() {
        return this.plantSpeciesId;
    }

    public Optional<IPlantSpecies> getPlantSpecies() {
        return Optional.ofNullable(MySQLCache.cachePlantSpecies.get(this.plantSpeciesId));
    }

    Integer getPlantVarietyId() {
        return this.plantVarietyId;
    }

    public Optional<IPlantVariety> getPlantVariety() {
        return Optional.ofNullable(MySQLCache.cachePlantVariety.get(this.plantVarietyId));
    }

    Integer getHusbandryClassId() {
        return this.husbandryClassId;
    }

    public Optional<IHusbandryClass> getHusbandryClass() { return Optional.ofNullable(MySQLCache.cacheHusbandryClass.get(this.husbandryClassId));}

    Integer getGroundworkActivityId() {
        return groundworkActivityId;
    }

    public Optional<IGroundworkActivity> getGroundworkActivity() {
        return Optional.ofNullable(MySQLCache.cacheGroundworkActivity.get(this.groundworkActivityId));
    }

    Integer getAfflictionId() {
        return this.afflictionId;
    }

    public Optional<IAffliction> getAffliction() {
        return Optional.ofNullable(MySQLCache.cacheAffliction.get(this.afflictionId));
    }

    Integer getLocationId() { return this.locationId; }

    public Optional<ILocation> getLocation() {
        return Optional.ofNullable(MySQLCache.cacheLocation.get(this.locationId));
    }

    Integer getProductId() {
        return this.productId;
    }

    public Optional<IProduct> getProduct() {
        return Optional.ofNullable(MySQLCache.cacheProduct.get(this.productId));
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
     * Compares kind first, then keys with Integer.equals, which compares values, so two instances
     * with key 7 are the same entry even if they are distinct objects.
     */
    @Override
    public boolean sameAs(INotebookEntry other) {
        if (other != null && other.getType() == this.getType()) {
            return other.getKey().equals(this.getKey());
        } else {
            return false;
        }
    }

    @Override
    public List<IComment> getComments() {
        // Returns a fresh copy, so callers may change the returned list without touching this
        // record, including when it holds the unmodifiable empty list.
        return new ArrayList<>(this.commentsList);
    }

    @SuppressWarnings("SameParameterValue")
    JsonObjectBuilder toJson(JsonBuilderFactory inFactory) {
        JsonObjectBuilder result = inFactory.createObjectBuilder();
        result.add("id", this.id);
        result.add("reviewId", this.reviewId);
        // Unset optional keys are written as explicit JSON null, which the JSON constructor maps
        // back to null.
        if (this.plantSpeciesId != null) {
            result.add("plantSpeciesId", this.plantSpeciesId);
        } else {
            result.addNull("plantSpeciesId");
        }
        if (this.plantVarietyId != null) {
            result.add("plantVarietyId", this.plantVarietyId);
        } else {
            result.addNull("plantVarietyId");
        }
        if (this.husbandryClassId != null) {
            result.add("husbandryClassId", this.husbandryClassId);
        } else {
            result.addNull("husbandryClassId");
        }
        if (this.groundworkActivityId != null) {
            result.add("groundworkActivityId", this.groundworkActivityId);
        } else {
            result.addNull("groundworkActivityId");
        }
        if (this.afflictionId != null) {
            result.add("afflictionId", this.afflictionId);
        } else {
            result.addNull("afflictionId");
        }
        if (this.locationId != null) {
            result.add("locationId", this.locationId);
        } else {
            result.addNull("locationId");
        }
        if (this.productId != null) {
            result.add("productId", this.productId);
        } else {
            result.addNull("productId");
        }
        // toString gives ISO text that LocalDateTime.parse in the JSON constructor reads back
        // unchanged.
        result.add("lastUpdated", this.lastUpdated.toString());
        result.add("created", this.created.toString());
        // With no comments the "comments" key is left out entirely, and the JSON constructor
        // treats the missing array as an empty list.
        if (this.commentsList != null && !this.commentsList.isEmpty()) {
            JsonArrayBuilder comments = inFactory.createArrayBuilder();
            for (Comment c : this.commentsList) {
                comments.add(c.toJson(inFactory));
            }
            result.add("comments", comments);
        }
        // These two tags are not read by the JSON constructor; they only label the written object.
        result.add("JsonMode", "DUMP");
        result.add("JsonNBClass","ReviewReferences");
        return result;
    }

    @Override
    public void addPropertyChangeListener(String inPropertyName, PropertyChangeListener inListener) {
        // Registration is kept in the FlagHandler, so listeners added here hear the flags it
        // raises for this record.
        this.flagHandler.addPropertyChangeListener(inPropertyName, inListener);
    }

    @Override
    public void removePropertyChangeListener(String inPropertyName, PropertyChangeListener inListener) {
        this.flagHandler.removePropertyChangeListener(inPropertyName, inListener);
    }

    @Override
    public void flagDeleted() {
        // The FlagHandler raises the deleted flag to this record's listeners.
        this.flagHandler.flagDeleted();
    }

    @Override
    public void flagReplaced(IReviewReferences inReplacement) {
        // Hands the handler the replacement's addPropertyChangeListener as a callback along with
        // the replacement itself.
        this.flagHandler.flagReplaced(inReplacement, inReplacement::addPropertyChangeListener);
    }

    @Override
    public String toString() {
        // Lists the keys and timestamps only; comments are left out of this text.
        return "ReviewReferences: id: " + this.id + ", reviewId" + this.reviewId
                + ", plantSpeciesId" + this.plantSpeciesId + ", plantVarietyId" + this.plantVarietyId
                + ", husbandryClassId: " + this.husbandryClassId
                + ", groundworkActivityId: " + this.groundworkActivityId
                + ", afflictionId: " + this.afflictionId
                + ", locationId: " + this.locationId
                + ", productId: " + this.productId
                + ", lastUpdated: " + this.lastUpdated
                + ", created: " + this.created;
    }

}
