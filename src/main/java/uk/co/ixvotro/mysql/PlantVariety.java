/*
 * Holds one plant variety as an unchangeable in-memory record. It can be built from separate field
 * values, copied from another instance with extra comments added on the end, or read from a JSON
 * object; toJson writes the same keys back, plus two marker keys. Optional text fields are stored
 * as null and returned as Optional. The species and every related list of child entries are looked
 * up on demand from the variety's ids rather than held here. Change events are passed to a
 * FlagHandler owned by this instance; the child added and deleted methods tag each event with a
 * fixed string naming the kind of child.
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
import uk.co.ixvotro.spi.ICroppingActual;
import uk.co.ixvotro.spi.ICroppingActualLister;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IGroundworkLister;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryLister;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantNote;
import uk.co.ixvotro.spi.IPlantNoteLister;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IProductLister;
import uk.co.ixvotro.spi.IReminder;
import uk.co.ixvotro.spi.IReminderLister;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.ISaleItemLister;
import uk.co.ixvotro.spi.IToDoList;
import uk.co.ixvotro.spi.IToDoListLister;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * No field changes after construction, so adding comments means building a new instance through
 * one of the copy constructors.
 */
final class PlantVariety implements IPlantVariety {
    
    /**
     * Each instance makes its own handler bound to itself, so listeners added to one instance are
     * not carried over to copies made by the copy constructors.
     */
    private final FlagHandler<IPlantVariety> flagHandler = new FlagHandler<>(this);
    
    private final int id;
    private final int plantSpeciesId;
    private final String commonName;
    private final String latinName;
    private final String synonymSet;
    private final String description;
    private final String utility;
    private final String hardiness;
    private final String lifeType;
    private final String plantType;
    private final LocalDateTime lastUpdated;
    private final LocalDateTime created;
    /**
     * Holds either the immutable shared empty list or an ArrayList owned by this instance. A copy
     * made with no new comments may share this list with its source, and nothing in this class
     * changes it after construction.
     */
    private final List<Comment> commentsList;
    
    PlantVariety(final int id, final int plantSpeciesId, final String commonName, 
            final String latinName, final String synonymSet, 
            final String description, final String utility, final String hardiness, final String lifeType, 
            final String plantType, final LocalDateTime lastUpdated, 
            final LocalDateTime created, final Comment... comments) {
        this.id = id;
        this.plantSpeciesId = plantSpeciesId;
        this.commonName = commonName;
        this.latinName = latinName;
        this.synonymSet = synonymSet;
        this.description = description;
        this.utility = utility;
        this.hardiness = hardiness;
        this.lifeType = lifeType;
        this.plantType = plantType;
        this.lastUpdated = lastUpdated;
        this.created = created;
        // A null or empty varargs array gives the immutable empty list. Otherwise the array
        // elements are copied into a new ArrayList, so later writes to the caller's array do not
        // show up here.
        if (comments != null && comments.length > 0) {
            this.commentsList = new ArrayList<>(Arrays.asList(comments));
        } else {
            this.commentsList = Collections.emptyList();
        }
    }
    
    /**
     * Wraps the varargs array as a list and hands it to the list overload, which does the merging.
     * Passing no extra comments gives an empty list, so the source's comments are kept as they
     * are.
     */
    PlantVariety(final PlantVariety other, final Comment... comments) {
        this(other, Arrays.asList(comments));
    }
    
    /**
     * Copies every field of other and puts the new comments after the existing ones. For example,
     * a source with comments [a, b] plus the list [c] gives [a, b, c]; the source itself is left
     * unchanged.
     */
    PlantVariety(final PlantVariety other, final List<Comment> comments) {
        this.id = other.id;
        this.plantSpeciesId = other.plantSpeciesId;
        this.commonName = other.commonName;
        this.latinName = other.latinName;
        this.synonymSet = other.synonymSet;
        this.description = other.description;
        this.utility = other.utility;
        this.hardiness = other.hardiness;
        this.lifeType = other.lifeType;
        this.plantType = other.plantType;
        this.lastUpdated = other.lastUpdated;
        this.created = other.created;
        // When there are no new comments, the source's list object is reused as it is rather than
        // copied.
        if (comments != null && comments.size() > 0) {
            // Appends into a fresh ArrayList, because the source's list must not change and may be
            // the immutable empty list.
            if (other.commentsList.size() > 0) {
                this.commentsList = new ArrayList<>(other.commentsList);
                this.commentsList.addAll(comments);
            } else {
                this.commentsList = new ArrayList<>(comments);
            }
        } else {
            this.commentsList = other.commentsList;
        }
    }
    
    /**
     * Reads the layout that toJson writes. A missing id becomes -1. plantSpeciesId, commonName,
     * lastUpdated and created are read with getInt or getString, which throw when the key is
     * absent.
     */
    PlantVariety(final JsonObject json) {
        this.id = json.getInt("id", -1);
        this.plantSpeciesId = json.getInt("plantSpeciesId");
        this.commonName = json.getString("commonName");
        // For each optional string, both a missing key and an explicit JSON null become a Java
        // null. toJson writes explicit nulls, so its output and shorter hand-written objects are
        // both accepted.
        if (json.containsKey("latinName") && ! json.isNull("latinName")) {
            this.latinName = json.getString("latinName");
        } else {
            this.latinName = null;
        }
        if (json.containsKey("synonymSet") && ! json.isNull("synonymSet")) {
            this.synonymSet = json.getString("synonymSet");
        } else {
            this.synonymSet = null;
        }
        if (json.containsKey("description") && ! json.isNull("description")) {
            this.description = json.getString("description");
        } else {
            this.description = null;
        }
        if (json.containsKey("utility") && ! json.isNull("utility")) {
            this.utility = json.getString("utility");
        } else {
            this.utility = null;
        }
        if (json.containsKey("hardiness") && ! json.isNull("hardiness")) {
            this.hardiness = json.getString("hardiness");
        } else {
            this.hardiness = null;
        }
        if (json.containsKey("lifeType") && ! json.isNull("lifeType")) {
            this.lifeType = json.getString("lifeType");
        } else {
            this.lifeType = null;
        }
        if (json.containsKey("plantType") && ! json.isNull("plantType")) {
            this.plantType = json.getString("plantType");
        } else {
            this.plantType = null;
        }
        // Timestamps are parsed from the text that LocalDateTime.toString produces in toJson, so
        // the two methods must keep the same format.
        this.lastUpdated = LocalDateTime.parse(json.getString("lastUpdated"));
        this.created = LocalDateTime.parse(json.getString("created"));
        // getJsonArray returns null for a missing key. toJson leaves out "comments" when there are
        // none, so missing, null and empty arrays all end up as the immutable empty list.
        final JsonArray jsonArray = json.getJsonArray("comments");
        if (jsonArray != null && ! jsonArray.isEmpty()) {
            this.commentsList = new ArrayList<>(jsonArray.size());
            // Every array element must be a JSON object; each one is parsed by the Comment
            // constructor that takes a JsonObject.
            for (final JsonObject o : jsonArray.getValuesAs(JsonObject.class)) {
                this.commentsList.add(new Comment(o));
            }
        } else {
            this.commentsList = Collections.emptyList();
        }
    }
    
    /**
     * Gives other code in this package the raw int id; getKey returns the same value boxed.
     */
    int getId() {
        return id;
    }

    @Override
    public Integer getKey() {
        return id;
    }

    @Override
    public NotebookEntryType getType() {
        return NotebookEntryType.PLANTVARIETY;
    }
    
    int getPlantSpeciesId() {
        return plantSpeciesId;
    }

    /**
     * Looks the species up in the cache by id on every call instead of keeping a reference, so the
     * result is whatever the cache holds at that moment.
     */
    @Override
    public IPlantSpecies getPlantSpecies() {
        return MySQLCache.cachePlantSpecies.get(this.plantSpeciesId);
    }

    @Override
    public String getCommonName() {
        return commonName;
    }

    /**
     * Each Optional getter maps a null field to Optional.empty().
     */
    @Override
    public Optional<String> getLatinName() {
        return Optional.ofNullable(latinName);
    }

    @Override
    public Optional<String> getSynonymSet() {
        return Optional.ofNullable(synonymSet);
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    @Override
    public Optional<String> getUtility() {
        return Optional.ofNullable(utility);
    }

    @Override
    public Optional<String> getHardiness() {
        return Optional.ofNullable(hardiness);
    }

    @Override
    public Optional<String> getLifeType() {
        return Optional.ofNullable(lifeType);
    }

    @Override
    public Optional<String> getPlantType() {
        return Optional.ofNullable(plantType);
    }

    @Override
    public LocalDateTime getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public LocalDateTime getCreated() {
        return created;
    }
    
    /**
     * Two entries match when other is not null, both report the same entry type, and the keys are
     * equal. Keys are compared with Integer.equals, so two separately boxed ids of 200 still
     * match.
     */
    @Override
    public boolean sameAs(final INotebookEntry other) {
        if (other != null && other.getType() == this.getType()) {
            return other.getKey().equals(this.getKey());
        } else {
            return false;
        }
    }

    /**
     * Each lister getter returns a new lister with plantVariety(this) already applied. Nothing is
     * cached, so every call starts from a fresh lister.
     */
    @Override
    public IAfflictionEventLister getAfflictionEvent() {
        return new AfflictionEventLister().plantVariety(this);
    }

    @Override
    public IGroundworkLister getGroundwork() {
        return new GroundworkLister().plantVariety(this);
    }

    @Override
    public IHusbandryLister getHusbandry() {
        return new HusbandryLister().plantVariety(this);
    }

    @Override
    public IPlantNoteLister getPlantNote() {
        return new PlantNoteLister().plantVariety(this);
    }

    @Override
        public IProductLister getProduct() {
        return new ProductLister().plantVariety(this);
    }

    @Override
    public IReminderLister getReminder() {
        return new ReminderLister().plantVariety(this);
    }

    @Override
    public ISaleItemLister getSaleItem() {
        return new SaleItemLister().plantVariety(this);
    }

    @Override
    public IToDoListLister getToDoList() {
        return new ToDoListLister().plantVariety(this);
    }

    @Override
    public ICroppingActualLister getCroppingActual() {
        return new CroppingActualLister().plantVariety(this);
    }

    /**
     * Returns a new list each time, so callers cannot change this entry's comments by editing the
     * result.
     */
    @Override
    public List<IComment> getComments() {
        return new ArrayList<>(commentsList);
    }
    
    /**
     * Writes every field. Optional strings are written as explicit JSON nulls rather than left
     * out, and timestamps as toString text that the JSON constructor parses back.
     */
    JsonObjectBuilder toJson(final JsonBuilderFactory factory) {
        final JsonObjectBuilder builder = factory.createObjectBuilder();
        builder.add("id", id);
        builder.add("plantSpeciesId", plantSpeciesId);
        builder.add("commonName", commonName);
        if (latinName != null) {
            builder.add("latinName", latinName);
        } else {
            builder.addNull("latinName");
        }
        if (synonymSet != null) {
            builder.add("synonymSet", synonymSet);
        } else {
            builder.addNull("synonymSet");
        }
        if (description != null) {
            builder.add("description", description);
        } else {
            builder.addNull("description");
        }
        if (utility != null) {
            builder.add("utility", utility);
        } else {
            builder.addNull("utility");
        }
        if (hardiness != null) {
            builder.add("hardiness", hardiness);
        } else {
            builder.addNull("hardiness");
        }
        if (lifeType != null) {
            builder.add("lifeType", lifeType);
        } else {
            builder.addNull("lifeType");
        }
        if (plantType != null) {
            builder.add("plantType", plantType);
        } else {
            builder.addNull("plantType");
        }
        builder.add("lastUpdated", lastUpdated.toString());
        builder.add("created", created.toString());
        // The "comments" key is written only when there is at least one comment; the JSON
        // constructor treats its absence as an empty list.
        if (commentsList != null && ! commentsList.isEmpty()) {
            final JsonArrayBuilder commentsBuilder = factory.createArrayBuilder();
            for (final Comment c : commentsList) {
                commentsBuilder.add(c.toJson(factory));
            }
            builder.add("comments", commentsBuilder);
        }
        // Adds two marker keys that the JSON constructor here does not read; JsonNBClass takes the
        // runtime simple class name, which is "PlantVariety" for this final class.
        builder.add("JsonMode", "DUMP");
        builder.add("JsonNBClass", this.getClass().getSimpleName());
        return builder;
    }
    
    /**
     * Listener registration and removal are both passed to the handler under the given id.
     */
    @Override
    public void addPropertyChangeListener(final String id, final PropertyChangeListener listener) {
        flagHandler.addPropertyChangeListener(id, listener);
    }
    
    @Override
    public void removePropertyChangeListener(final String id, final PropertyChangeListener listener) {
        flagHandler.removePropertyChangeListener(id, listener);
    }
    
    /**
     * Deletion is passed on to the handler.
     */
    @Override
    public void flagDeleted() {
        flagHandler.flagDeleted();
    }
    
    /**
     * Passes the replacement's addPropertyChangeListener as a method reference, giving the handler
     * a way to register listeners on the replacement; what it registers is decided inside
     * FlagHandler.
     */
    @Override
    public void flagReplaced(final IPlantVariety other) {
        flagHandler.flagReplaced(other, other::addPropertyChangeListener);
    }
    
    /**
     * Each overload for a kind of child forwards to the same handler with a literal tag naming
     * that kind, here "AfflictionEvent", so one handler serves every kind.
     */
    @Override
    public void flagChildDeleted(final IAfflictionEvent event) {
        flagHandler.flagChildDeleted("AfflictionEvent", event);
    }

    @Override
    public void flagChildAdded(final IAfflictionEvent event) {
        flagHandler.flagChildAdded("AfflictionEvent", event);
    }

    @Override
    public void flagChildDeleted(final IGroundwork element) {
        flagHandler.flagChildDeleted("Groundwork", element);
    }

    @Override
    public void flagChildAdded(final IGroundwork element) {
        flagHandler.flagChildAdded("Groundwork", element);
    }

    @Override
    public void flagChildDeleted(final IHusbandry element) {
        flagHandler.flagChildDeleted("Husbandry", element);
    }

    @Override
    public void flagChildAdded(final IHusbandry element) {
        flagHandler.flagChildAdded("Husbandry", element);
    }

    @Override
    public void flagChildDeleted(final IPlantNote element) {
        flagHandler.flagChildDeleted("PlantNote", element);
    }

    @Override
    public void flagChildAdded(final IPlantNote element) {
        flagHandler.flagChildAdded("PlantNote", element);
    }

    /**
     * Same forwarding, tagged "Product".
     */
    @Override
    public void flagChildDeleted(final IProduct element) {
        flagHandler.flagChildDeleted("Product", element);

        
    }
    @Override
    public void flagChildAdded(final IProduct product) {
        flagHandler.flagChildAdded("Product", product);
    }

    @Override
    public void flagChildDeleted(final IReminder reminder) {
        flagHandler.flagChildDeleted("Reminder", reminder);
    }

    @Override
    public void flagChildAdded(final IReminder reminder) {
        flagHandler.flagChildAdded("Reminder", reminder);
    }

    @Override
    public void flagChildDeleted(final ISaleItem element) {
        flagHandler.flagChildDeleted("SaleItem", element);
    }

    @Override
    public void flagChildAdded(final ISaleItem element) {
        flagHandler.flagChildAdded("SaleItem", element);
    }

    @Override
    public void flagChildDeleted(final IToDoList element) {
        flagHandler.flagChildDeleted("ToDoList", element);
    }

    @Override
    public void flagChildAdded(final IToDoList element) {
        flagHandler.flagChildAdded("ToDoList", element);
    }

    /**
     * Same forwarding for the last kind of child, tagged "CroppingActual".
     */
    @Override
    public void flagChildDeleted(final ICroppingActual element) {
        flagHandler.flagChildDeleted("CroppingActual", element);
    }

    @Override
    public void flagChildAdded(final ICroppingActual element) {
        flagHandler.flagChildAdded("CroppingActual", element);
    }
    
    
    /**
     * Lists the scalar fields in declaration order; null optional fields print as "null", and
     * comments are not included.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("PlantVariety");
        builder.append(": id: ").append(id);
        builder.append(", plantSpeciesId: ").append(plantSpeciesId);
        builder.append(", commonName: ").append(commonName);
        builder.append(", latinName: ").append(latinName);
        builder.append(", synonymSet: ").append(synonymSet);
        builder.append(", description: ").append(description);
        builder.append(", utility: ").append(utility);
        builder.append(", hardiness: ").append(hardiness);
        builder.append(", lifeType: ").append(lifeType);
        builder.append(", plantType: ").append(plantType);
        builder.append(", lastUpdated: ").append(lastUpdated);
        builder.append(", created: ").append(created);
        return builder.toString();
    }
    
}
