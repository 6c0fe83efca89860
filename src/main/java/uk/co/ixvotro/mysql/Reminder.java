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
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IReminder;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * Immutable snapshot of one reminder row; adding comments yields a new instance, and listeners
 * plus deleted/replaced flags are delegated to the FlagHandler.
 */
final class Reminder implements IReminder { 

    //Beans
    private final FlagHandler<IReminder> flagHandler = new FlagHandler<>(this);

    
    //Private final var's for getters
    private final int id;
    /**
     * The six link ids are nullable; null means no related entry, and each matching getter then
     * returns an empty Optional.
     */
    private final Integer plantSpeciesId;
    private final Integer plantVarietyId;
    private final Integer husbandryClassId;
    private final Integer groundWorkActivityId;
    private final Integer husbandryId;
    private final Integer purchaseItemId;
    private final LocalDate showFrom;
    private final boolean singleShot;
    private final String repeatInterval;
    /**
     * repeatInterval and repeatQuantifier are kept as given; nothing here checks that they are set
     * together or that singleShot is false when they are.
     */
    private final Integer repeatQuantifier;
    private final LocalDate repeatUntil;
    private final String description;
    private final LocalDateTime lastUpdated;
    private final LocalDateTime created;
    /**
     * Either the shared immutable empty list or a private ArrayList; it is never handed out
     * directly, since getComments returns a copy.
     */
    private final List<Comment> commentsList;

    
    //Constructor using individual field values
    Reminder (final int id, final Integer plantSpeciesId, final Integer plantVarietyId, final Integer husbandryClassId, final Integer groundWorkActivityId, final Integer husbandryId, final Integer purchaseItemId, final LocalDate showFrom, final boolean singleShot, final String repeatInterval, final Integer repeatQuantifier, final LocalDate repeatUntil, final String description, final LocalDateTime lastUpdated, final LocalDateTime created, Comment... comments) {
        this.id = id;
        this.plantSpeciesId = plantSpeciesId;
        this.plantVarietyId = plantVarietyId;
        this.husbandryClassId = husbandryClassId;
        this.groundWorkActivityId = groundWorkActivityId;
        this.husbandryId = husbandryId;
        this.purchaseItemId = purchaseItemId;
        this.showFrom = showFrom;
        this.singleShot = singleShot;
        this.repeatInterval = repeatInterval;
        this.repeatQuantifier = repeatQuantifier;
        this.repeatUntil = repeatUntil;
        this.description = description;
        this.lastUpdated = lastUpdated;
        this.created = created;
        // An empty varargs call gives a zero-length array, and a null array is treated the same
        // way, so both end with the immutable empty list.
        if (comments == null || comments.length <= 0) {
            commentsList = Collections.emptyList();
        } else {
            // Copied into a fresh ArrayList so that later changes to the caller's array cannot
            // alter this object's comments.
            commentsList = new ArrayList<>(Arrays.asList(comments));
        }
    }

    //Constructor to add comment(s) to existing object
    Reminder (final Reminder source, Comment... comments) {
        // A null varargs array would make Arrays.asList throw here before the null check in the
        // list constructor is reached.
        this(source, Arrays.asList(comments));
    }

    //Constructor to add comment(s) in a list to existing object
    Reminder (final Reminder source, final List<Comment> comments) {
        this.id = source.id;
        this.plantSpeciesId = source.plantSpeciesId;
        this.plantVarietyId = source.plantVarietyId;
        this.husbandryClassId = source.husbandryClassId;
        this.groundWorkActivityId = source.groundWorkActivityId;
        this.husbandryId = source.husbandryId;
        this.purchaseItemId = source.purchaseItemId;
        this.showFrom = source.showFrom;
        this.singleShot = source.singleShot;
        this.repeatInterval = source.repeatInterval;
        this.repeatQuantifier = source.repeatQuantifier;
        this.repeatUntil = source.repeatUntil;
        this.description = source.description;
        this.lastUpdated = source.lastUpdated;
        this.created = source.created;
        // Sharing the source list is acceptable because neither instance ever changes its list
        // after construction.
        if (comments == null || comments.size() <= 0) commentsList = source.commentsList;  //No comments so just point to the existing list
        else if (source.commentsList.size() <= 0) commentsList = new ArrayList<>(comments); //No existing comments list so build new one
        else {  //Build new list from existing and add comments
            // Copy first, then append, so the source keeps its original comments; existing
            // comments stay ahead of the new ones.
            commentsList = new ArrayList<>(source.commentsList);
            commentsList.addAll(comments);
        }

    }
    
    //Constructor to use a JsonObject to restore object
    Reminder (final JsonObject json) {
        // A missing id becomes -1, which is never a database key; a present but non-numeric id
        // still throws.
        this.id = json.getInt("id", -1); //-1 if missing
        // Optional links need both checks, because getInt throws on an explicit JSON null as well
        // as on an absent key.
        if (json.containsKey("plantSpeciesId") && !json.isNull("plantSpeciesId")) this.plantSpeciesId = Integer.valueOf(json.getInt("plantSpeciesId"));
        else this.plantSpeciesId = null;
        if (json.containsKey("plantVarietyId") && !json.isNull("plantVarietyId")) this.plantVarietyId = Integer.valueOf(json.getInt("plantVarietyId"));
        else this.plantVarietyId = null;
        if (json.containsKey("husbandryClassId") && !json.isNull("husbandryClassId")) this.husbandryClassId = Integer.valueOf(json.getInt("husbandryClassId"));
        else this.husbandryClassId = null;
        if (json.containsKey("groundWorkActivityId") && !json.isNull("groundWorkActivityId")) this.groundWorkActivityId = Integer.valueOf(json.getInt("groundWorkActivityId"));
        else this.groundWorkActivityId = null;
        if (json.containsKey("husbandryId") && !json.isNull("husbandryId")) this.husbandryId = Integer.valueOf(json.getInt("husbandryId"));
        else this.husbandryId = null;
        if (json.containsKey("purchaseItemId") && !json.isNull("purchaseItemId")) this.purchaseItemId = Integer.valueOf(json.getInt("purchaseItemId"));
        else this.purchaseItemId = null;
        // showFrom must be an ISO date string such as "2024-03-01"; a missing key or a JSON null
        // throws here.
        this.showFrom = LocalDate.parse(json.getString("showFrom")); //error if missing
        // A missing singleShot defaults to true, so restored reminders without the flag do not
        // repeat.
        this.singleShot = json.getBoolean("singleShot", true); //true if missing
        if (json.containsKey("repeatInterval") && !json.isNull("repeatInterval")) this.repeatInterval = json.getString("repeatInterval");
        else this.repeatInterval = null;
        if (json.containsKey("repeatQuantifier") && !json.isNull("repeatQuantifier")) this.repeatQuantifier = Integer.valueOf(json.getInt("repeatQuantifier"));
        else this.repeatQuantifier = null;
        if (json.containsKey("repeatUntil") && !json.isNull("repeatUntil")) this.repeatUntil = LocalDate.parse(json.getString("repeatUntil"));
        else this.repeatUntil = null;
        if (json.containsKey("description") && !json.isNull("description")) this.description = json.getString("description");
        else this.description = null;
        // Both timestamps use ISO-8601 local date-time text, the form toJson writes with toString,
        // e.g. "2024-03-01T10:15:30".
        this.lastUpdated = LocalDateTime.parse(json.getString("lastUpdated")); //error if missing
        this.created = LocalDateTime.parse(json.getString("created")); //error if missing
        //Handle comments
        final JsonArray cmArray = json.getJsonArray("comments");
        // toJson leaves out "comments" when there are none, so a missing array must be accepted;
        // getJsonArray returns null for an absent key.
        if (cmArray == null || cmArray.isEmpty()) this.commentsList = Collections.emptyList();
        else {
            this.commentsList = new ArrayList<Comment>(cmArray.size());
            // Every array element has to be a JSON object; any other value fails the conversion.
            for (JsonObject jo : cmArray.getValuesAs(JsonObject.class)) {
                this.commentsList.add(new Comment(jo));
            }
        }
    }

    /**
     * Get the Reminder ID
     * @return Unique ID for this reminder instance
     */
    int getId() {
        return this.id;
    }

    /***** Methods from interface definition ******/

    /**
     * Get the unique key for this Reminder instance
     * @return An Integer containing the ID of the Reminder instance
     */
    @Override
    public Integer getKey() {
        return Integer.valueOf(this.id);
    }

    /**
     * Get the type identifier for this entry type
     * @return Notebook entry type identifier for a Reminder instance
     */
    @Override
    public NotebookEntryType getType() {
        return NotebookEntryType.REMINDER;
    }
    
    /**
     * Get the ID of any associated PlantSpecies, if it exists
     * @return plantSpeciesId
     */
    Integer getPlantSpeciesId() {
        return this.plantSpeciesId;
    }

    /**
     * Get the related PlantSpecies, if it exists
     * @return Optional containing related PlantSpecies instance, or empty
     */
    @Override
    public Optional<IPlantSpecies> getPlantSpecies() {
        // Looks the entry up in the shared cache; if the id is null or the entry is not cached,
        // the Optional is empty rather than an exception.
        return Optional.ofNullable(MySQLCache.cachePlantSpecies.get(this.plantSpeciesId));
    }

        /**
     * Get the ID of any associated PlantVariety, if it exists
     * @return plantVarietyId
     */
    Integer getPlantVarietyId() {
        return this.plantVarietyId;
    }

    /**
     * Get the related PlantVariety, if it exists
     * @return Optional containing related PlantVariety instance, or empty
     */
    @Override
    public Optional<IPlantVariety> getPlantVariety() {
        return Optional.ofNullable(MySQLCache.cachePlantVariety.get(this.plantVarietyId));
    }

    /**
     * Get the ID of any associated HusbandryClass, if it exists
     * @return husbandryClassId
     */
    Integer getHusbandryClassId() {
        return this.husbandryClassId;
    }

     /**
     * Get the related HusbandryClass if it exists
     * @return Optional containing related HusbandryClass instance, or empty
     */
    @Override
    public Optional<IHusbandryClass> getHusbandryClass() {
        return Optional.ofNullable(MySQLCache.cacheHusbandryClass.get(this.husbandryClassId));
    }

    /**
     * Get the ID of any associated GroundworkActivity, if it exists
     * @return groundWorkActivityId
     */
    Integer getGroundWorkActivityId() {
        return this.groundWorkActivityId;
    }

     /**
     * Get the related GroundworkActivity if it exists
     * @return Optional containing related GroundworkActivity instance, or empty
     */
    @Override
    public Optional<IGroundworkActivity> getGroundworkActivity() {
        return Optional.ofNullable(MySQLCache.cacheGroundworkActivity.get(this.groundWorkActivityId));
    }

    /**
     * Get the ID of any associated Husbandry, if it exists
     * @return husbandryId
     */
    Integer getHusbandryId() {
        return this.husbandryId;
    }

     /**
     * Get the related Husbandry if it exists
     * @return Optional containing related Husbandry instance, or empty
     */
    @Override
    public Optional<IHusbandry> getHusbandry() {
        return Optional.ofNullable(MySQLCache.cacheHusbandry.get(this.husbandryId));
    }

    /**
     * Get the ID of any associated PurchaseItem, if it exists
     * @return purchaseItemId
     */
    Integer getPurchaseItemId() {
        return this.purchaseItemId;
    }

     /**
     * Get the related PurchaseItem if it exists
     * @return Optional containing related PurchaseItem instance, or empty
     */
    @Override
    public Optional<IPurchaseItem> getPurchaseItem() {
        return Optional.ofNullable(MySQLCache.cachePurchaseItem.get(this.purchaseItemId));
    }

    /**
     * Get the date from which the reminder should be shown
     * @return the showFrom date
     */
    @Override
    public LocalDate getShowFrom() {
        return this.showFrom;
    }

    /**
     * Determine if the reminder is a 'single shot' event
     * @return true/false if this is/is not a single shot reminder
     */
    @Override
    public boolean isSingleShot() {
        return this.singleShot;
    }

    /**
     * Get the repeating interval for the reminder if present
     * @return repeat interval, or empty if none
     */
    @Override
    public Optional<String> getRepeatInterval() {
        return Optional.ofNullable(this.repeatInterval);
    }

    /**
     * Get the repeating quantity for the reminder if present
     * @return quantity for repeated reminders based on interval or empty 
     */
    @Override
    public Optional<Integer> getRepeatQuantifier() {
        return Optional.ofNullable(this.repeatQuantifier);
    }

    /**
     * Get the last date from which repeat reminders should be shown
     * @return the last date for which repeat reminders should show
     */
    @Override
    public Optional<LocalDate> getRepeatUntil() {
        return Optional.ofNullable(this.repeatUntil);
    }

    /**
     * Get the description for this Reminder, if present
     * @return Optional containing description, or empty
     */
    @Override
    public Optional<String> getDescription() {
        return Optional.ofNullable(this.description);
    }


    /**
     * Get the last updated date/time for the Reminder
     * @return The last updated date/time
     */
    @Override
    public LocalDateTime getLastUpdated() {
        return this.lastUpdated;
    }

    /**
     * Get the creation date/time for the Reminder
     * @return The creation date/time
     */
    @Override
    public LocalDateTime getCreated() {
        return this.created;
    }

    /**
     * Determine if this Reminder is the same as another NotebookEntry
     * @param ne Other NotebookEntry instance
     * @return true if the same type and Key, false otherwise
     */
    @Override
    public boolean sameAs(final INotebookEntry ne) {
        // Equality is by entry type and key only, so two snapshots of the same reminder with
        // different contents still count as the same.
        return ne != null && ne.getType() == this.getType() && ne.getKey().equals(this.getKey());
    }

    /**
     * Get the comments associated with this Reminder
     * @return List of IComment instances associated with this Reminder, possibly empty
     */
    @Override
    public List<IComment> getComments() {
        // A defensive copy, so callers can change the returned list without touching this
        // instance.
        return new ArrayList<>(this.commentsList);
    }


    /***** Methods for object serialization/deserialization ******/

    /**
     * Create a JsonObjectBuilder with the content of this Reminder
     * @param factory An abstract factory to create the JBOB
     * @return JOB with the content
     */
    JsonObjectBuilder toJson(final JsonBuilderFactory factory) {
        final JsonObjectBuilder thisJob = factory.createObjectBuilder();
        // Every nullable field is written as an explicit JSON null rather than left out, which the
        // JSON constructor reads back as null.
        thisJob.add("id", this.id);
        if (this.plantSpeciesId != null) thisJob.add("plantSpeciesId", this.plantSpeciesId.intValue());
        else thisJob.addNull("plantSpeciesId");
        if (this.plantVarietyId != null) thisJob.add("plantVarietyId", this.plantVarietyId.intValue());
        else thisJob.addNull("plantVarietyId");
        if (this.husbandryClassId != null) thisJob.add("husbandryClassId", this.husbandryClassId.intValue());
        else thisJob.addNull("husbandryClassId");
        if (this.groundWorkActivityId != null) thisJob.add("groundWorkActivityId", this.groundWorkActivityId.intValue());
        else thisJob.addNull("groundWorkActivityId");
        if (this.husbandryId != null) thisJob.add("husbandryId", this.husbandryId.intValue());
        else thisJob.addNull("husbandryId");
        if (this.purchaseItemId != null) thisJob.add("purchaseItemId", this.purchaseItemId.intValue());
        else thisJob.addNull("purchaseItemId");
        // LocalDate.toString gives the ISO form that LocalDate.parse in the JSON constructor
        // expects.
        thisJob.add("showFrom", this.showFrom.toString());
        thisJob.add("singleShot", this.singleShot);
        if (this.repeatInterval != null) thisJob.add("repeatInterval", this.repeatInterval);
        else thisJob.addNull("repeatInterval");
        if (this.repeatQuantifier != null) thisJob.add("repeatQuantifier", this.repeatQuantifier.intValue());
        else thisJob.addNull("repeatQuantifier");
        if (this.repeatUntil != null) thisJob.add("repeatUntil", this.repeatUntil.toString());
        else thisJob.addNull("repeatUntil");
        if (this.description != null) thisJob.add("description", this.description);
        else thisJob.addNull("description");
        thisJob.add("lastUpdated", this.lastUpdated.toString()); //error if missing
        thisJob.add("created", this.created.toString()); //error if missing
        //Add comments (list should be non-null)
        if (this.commentsList != null && !this.commentsList.isEmpty()) {
            final JsonArrayBuilder cmJar = factory.createArrayBuilder();
            for (Comment c : this.commentsList) {
                cmJar.add(c.toJson(factory));
            }
            thisJob.add("comments", cmJar);
        }
        // These two marker keys let a reader recognise a full dump and choose the class to
        // rebuild; the JSON constructor itself ignores them.
        thisJob.add("JsonMode", "DUMP");
        thisJob.add("JsonNBClass", "Reminder");
        return thisJob;

    }

    /***** Methods from JavaBeans interfaces ******/

    /**
     * Add a property listener for this object
     * @param propName Name of the property to listen to
     * @param listener The listener routine
     */
    @Override
    public void addPropertyChangeListener(final String propName, final PropertyChangeListener listener) {
        this.flagHandler.addPropertyChangeListener(propName, listener);
    }

    /**
     * Remove a property listener for this object
     * @param propName Name of the property to listen to
     * @param listener The listener routine
     */
    @Override
    public void removePropertyChangeListener(final String propName, final PropertyChangeListener listener) {
        this.flagHandler.removePropertyChangeListener(propName, listener);
    }

    /**
     * Flag this entry as deleted
     */
    @Override
    public void flagDeleted() {
        this.flagHandler.flagDeleted();
    }

     /**
     * Replace the content of this Reminder with another
     * @param cm The IReminder to replace this one
     */
    @Override
    public void flagReplaced(final IReminder cm) {
        // Hands over the replacement together with a way to attach listeners to it, so the
        // FlagHandler can move existing listeners across.
        this.flagHandler.flagReplaced(cm, cm::addPropertyChangeListener);
    }

    /**
     * Display the reminder content as a string
     * @return String version of the reminder content
     */
    @Override
    public String toString() {
        return "Reminder: id: " + this.id + ", plantSpeciesId: " + this.plantSpeciesId + ", plantVarietyId: " + this.plantVarietyId + ", husbandryClassId: " + this.husbandryClassId + ", groundWorkActivityId: " + this.groundWorkActivityId + ", husbandryId: " + this.husbandryId + ", purchaseItemId: " + this.purchaseItemId + ", showFrom: " + this.showFrom + ", singleShot: " + this.singleShot + ", repeatInterval: " + this.repeatInterval + ", repeatQuantifier: " + this.repeatQuantifier + ", repeatUntil: " + this.repeatUntil + ", description: " + this.description + ", lastUpdated: " + this.lastUpdated + ", created: " + this.created;
    }

}
