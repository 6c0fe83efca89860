/*
 * Holds one plant species row for the MySQL-backed notebook, with most fields fixed once a
 * constructor has run. An instance is built from explicit values, from an existing instance plus
 * extra comments, or from the JSON that toJson produces, and those two JSON routes must stay in
 * step key by key. The getters wrap nullable text fields in Optional and resolve the crop rotation
 * group through MySQLCache. The getter methods for related entries each return a new lister
 * narrowed to this species. Listener registration and the deleted, replaced and child-change
 * notices all pass through a per-instance FlagHandler.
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
import uk.co.ixvotro.spi.ICropRotationGroup;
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
import uk.co.ixvotro.spi.IPlantVarietyLister;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IProductLister;
import uk.co.ixvotro.spi.IReminder;
import uk.co.ixvotro.spi.IReminderLister;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.ISaleItemLister;
import uk.co.ixvotro.spi.IToDoList;
import uk.co.ixvotro.spi.IToDoListLister;
import uk.co.ixvotro.spi.NotebookEntryType;

final class PlantSpecies implements IPlantSpecies {
    /**
     * Every constructor builds its own handler around the new object instead of taking the
     * original's, so listeners added to one instance are not on a copy made from it.
     */
    private final FlagHandler<IPlantSpecies> flagHandler;
    private final int id;
    /**
     * The only field that is neither private nor final, so code elsewhere in the package can
     * change it after construction; null stands for no crop rotation group.
     */
    Integer cropRotationGroupId;
    private final String commonName;
    private final String latinName;
    private final String description;
    private final String utility;
    private final String hardiness;
    private final String lifeType;
    private final String plantType;
    private final LocalDateTime lastUpdated;
    private final LocalDateTime created;
    /**
     * Holds either the immutable Collections.emptyList() or a mutable ArrayList; nothing in this
     * class changes it after construction, which is what lets the copy constructor share it.
     */
    private final List<Comment> commentsList;

    PlantSpecies(
        int id,
        Integer cropRotationGroupId,
        String commonName,
        String latinName,
        String description,
        String utility,
        String hardiness,
        String lifeType,
        String plantType,
        LocalDateTime lastUpdated,
        LocalDateTime created,
        Comment... comments
    ) {
        this.flagHandler = new FlagHandler<>(this);
        this.id = id;
        this.cropRotationGroupId = cropRotationGroupId;
        this.commonName = commonName;
        this.latinName = latinName;
        this.description = description;
        this.utility = utility;
        this.hardiness = hardiness;
        this.lifeType = lifeType;
        this.plantType = plantType;
        this.lastUpdated = lastUpdated;
        this.created = created;
        // Null or empty varargs fall back to the immutable empty list; otherwise the array is
        // copied into a new ArrayList, so later writes to the caller's array do not reach this
        // entry.
        if (comments == null || comments.length <= 0) {
            this.commentsList = Collections.emptyList();
        } else {
            this.commentsList = new ArrayList<>(Arrays.asList(comments));
        }
    }

    /**
     * With no extra comments this passes an empty list, and the list constructor then keeps the
     * original's comments unchanged.
     */
    PlantSpecies(PlantSpecies original, Comment... additionalComments) {
        this(original, Arrays.asList(additionalComments));
    }

    /**
     * Copies every field of the original; only the comments can differ, and all timestamps,
     * including lastUpdated, are carried over as they were.
     */
    PlantSpecies(PlantSpecies original, List<Comment> additionalComments) {
        this.flagHandler = new FlagHandler<>(this);
        this.id = original.id;
        this.cropRotationGroupId = original.cropRotationGroupId;
        this.commonName = original.commonName;
        this.latinName = original.latinName;
        this.description = original.description;
        this.utility = original.utility;
        this.hardiness = original.hardiness;
        this.lifeType = original.lifeType;
        this.plantType = original.plantType;
        this.lastUpdated = original.lastUpdated;
        this.created = original.created;
        // No additions means the new entry shares the original's list reference. If the original
        // already has comments, they are copied and the additions appended after them, so [a, b]
        // plus [c] gives [a, b, c]. If the original has none, its list may be the immutable empty
        // list, which cannot take addAll, so a new list is built from the additions alone.
        if (additionalComments == null || additionalComments.size() <= 0) {
            this.commentsList = original.commentsList;
        } else if (original.commentsList.size() > 0) {
            this.commentsList = new ArrayList<>(original.commentsList);
            this.commentsList.addAll(additionalComments);
        } else {
            this.commentsList = new ArrayList<>(additionalComments);
        }
    }

    /**
     * Reads the shape written by toJson. A missing id becomes -1, while commonName, lastUpdated
     * and created are required, and jakarta's getString throws when a required key is absent.
     */
    PlantSpecies(JsonObject json) {
        this.flagHandler = new FlagHandler<>(this);
        this.id = json.getInt("id", -1);
        this.commonName = json.getString("commonName");
        // Each optional key is treated as absent when it is missing or holds JSON null, so both
        // forms give a null field; toJson always writes the null form.
        if (json.containsKey("cropRotationGroupId") && !json.isNull("cropRotationGroupId")) {
            this.cropRotationGroupId = json.getInt("cropRotationGroupId");
        } else {
            this.cropRotationGroupId = null;
        }
        if (json.containsKey("latinName") && !json.isNull("latinName")) {
            this.latinName = json.getString("latinName");
        } else {
            this.latinName = null;
        }
        if (json.containsKey("description") && !json.isNull("description")) {
            this.description = json.getString("description");
        } else {
            this.description = null;
        }
        if (json.containsKey("utility") && !json.isNull("utility")) {
            this.utility = json.getString("utility");
        } else {
            this.utility = null;
        }
        if (json.containsKey("hardiness") && !json.isNull("hardiness")) {
            this.hardiness = json.getString("hardiness");
        } else {
            this.hardiness = null;
        }
        if (json.containsKey("lifeType") && !json.isNull("lifeType")) {
            this.lifeType = json.getString("lifeType");
        } else {
            this.lifeType = null;
        }
        if (json.containsKey("plantType") && !json.isNull("plantType")) {
            this.plantType = json.getString("plantType");
        } else {
            this.plantType = null;
        }
        // Expects the ISO-8601 text written by LocalDateTime.toString in toJson; text in any other
        // format makes parse throw.
        this.lastUpdated = LocalDateTime.parse(json.getString("lastUpdated"));
        this.created = LocalDateTime.parse(json.getString("created"));
        // getJsonArray returns null when the key is missing, and toJson leaves the key out when
        // there are no comments, so both that case and an empty array give the empty list. Each
        // element must be a JSON object, because getValuesAs casts it.
        JsonArray jsonComments = json.getJsonArray("comments");
        if (jsonComments != null && !jsonComments.isEmpty()) {
            this.commentsList = new ArrayList<>(jsonComments.size());
            for (JsonObject comment : jsonComments.getValuesAs(JsonObject.class)) {
                this.commentsList.add(new Comment(comment));
            }
        } else {
            this.commentsList = Collections.emptyList();
        }
    }

    /**
     * Same value as getKey, but as a primitive int for callers inside the package.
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
        return NotebookEntryType.PLANTSPECIES;
    }

    Integer getCropRotationGroupId() {
        return this.cropRotationGroupId;
    }

    @Override
    public Optional<ICropRotationGroup> getCropRotationGroup() {
        // The cache is read on each call, so the result follows the cache's current contents and
        // is empty when it holds no group under this id.
        return Optional.ofNullable(MySQLCache.cacheCropRotationGroup.get(this.cropRotationGroupId));
    }

    @Override
    public String getCommonName() {
        return this.commonName;
    }

    @Override
    public Optional<String> getLatinName() {
        return Optional.ofNullable(this.latinName);
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.ofNullable(this.description);
    }

    @Override
    public Optional<String> getUtility() {
        return Optional.ofNullable(this.utility);
    }

    @Override
    public Optional<String> getHardiness() {
        return Optional.ofNullable(this.hardiness);
    }

    @Override
    public Optional<String> getLifeType() {
        return Optional.ofNullable(this.lifeType);
    }

    @Override
    public Optional<String> getPlantType() {
        return Optional.ofNullable(this.plantType);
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
     * Identity is the entry type plus the key only, so two instances of one species that differ in
     * comments or other fields still count as the same.
     */
    @Override
    public boolean sameAs(INotebookEntry other) {
        return other != null &&
            other.getType() == this.getType() &&
            other.getKey().equals(this.getKey());
    }

    /**
     * Each call builds a fresh lister with this species already set as its selector; callers may
     * add further filters to it without affecting any other lister.
     */
    @Override
    public IAfflictionEventLister getAfflictionEvent() {
        return new AfflictionEventLister().plantSpecies(this);
    }

    @Override
    public IGroundworkLister getGroundwork() {
        return new GroundworkLister().plantSpecies(this);
    }

    @Override
    public IHusbandryLister getHusbandry() {
        return new HusbandryLister().plantSpecies(this);
    }

    @Override
    public IPlantNoteLister getPlantNote() {
        return new PlantNoteLister().plantSpecies(this);
    }

    @Override
    public IPlantVarietyLister getPlantVariety() {
        return new PlantVarietyLister().plantSpecies(this);
    }

    @Override
    public IProductLister getProduct() {
        return new ProductLister().plantSpecies(this);
    }

    @Override
    public IReminderLister getReminder() {
        return new ReminderLister().plantSpecies(this);
    }

    @Override
    public ISaleItemLister getSaleItem() {
        return new SaleItemLister().plantSpecies(this);
    }

    @Override
    public IToDoListLister getToDoList() {
        return new ToDoListLister().plantSpecies(this);
    }

    @Override
    public ICroppingActualLister getCroppingActual() {
        return new CroppingActualLister().plantSpecies(this);
    }

    @Override
    public List<IComment> getComments() {
        // Returns a new list on each call, so callers may change it without altering this entry;
        // the comment objects themselves are not copied.
        return new ArrayList<>(this.commentsList);
    }

    /**
     * Writes every scalar field, with an explicit JSON null for each absent optional so the JSON
     * constructor restores it as null. The builder is returned unbuilt, so the caller can add more
     * keys or nest it before calling build.
     */
    JsonObjectBuilder toJson(JsonBuilderFactory jFactory) {
        JsonObjectBuilder builder = jFactory.createObjectBuilder();

        builder.add("id", id);
        if (this.cropRotationGroupId != null) {
            builder.add("cropRotationGroupId", this.cropRotationGroupId);
        } else {
            builder.addNull("cropRotationGroupId");
        }
        builder.add("commonName", commonName);
        if (this.latinName != null) {
            builder.add("latinName", this.latinName);
        } else {
            builder.addNull("latinName");
        }
        if (this.description != null) {
            builder.add("description", this.description);
        } else {
            builder.addNull("description");
        }
        if (this.utility != null) {
            builder.add("utility", this.utility);
        } else {
            builder.addNull("utility");
        }
        if (this.hardiness != null) {
            builder.add("hardiness", this.hardiness);
        } else {
            builder.addNull("hardiness");
        }
        if (this.lifeType != null) {
            builder.add("lifeType", this.lifeType);
        } else {
            builder.addNull("lifeType");
        }
        if (this.plantType != null) {
            builder.add("plantType", this.plantType);
        } else {
            builder.addNull("plantType");
        }
        // LocalDateTime.toString gives ISO-8601 text, which the JSON constructor reads back with
        // LocalDateTime.parse.
        builder.add("lastUpdated", this.lastUpdated.toString());
        builder.add("created", this.created.toString());

        // An empty comment list leaves the comments key out entirely, rather than writing an empty
        // array.
        if (this.commentsList != null && !this.commentsList.isEmpty()) {
            JsonArrayBuilder jar = jFactory.createArrayBuilder();
            for (Comment c : this.commentsList) {
                jar.add(c.toJson(jFactory));
            }
            builder.add("comments", jar);
        }

        // These two marker keys are not read by the JSON constructor; they label the object's mode
        // and class for whatever code consumes the output.
        builder.add("JsonMode", "DUMP");
        builder.add("JsonNBClass", "PlantSpecies");
        return builder;
    }

    /**
     * Listeners are kept by property name in the flag handler, so removing one needs the same
     * property name it was added under.
     */
    @Override
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        this.flagHandler.addPropertyChangeListener(property, listener);
    }

    @Override
    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        this.flagHandler.removePropertyChangeListener(property, listener);
    }

    @Override
    public void flagDeleted() {
        this.flagHandler.flagDeleted();
    }

    @Override
    public void flagReplaced(IPlantSpecies replacement) {
        // Hands the handler the replacement along with a reference to the replacement's own
        // addPropertyChangeListener method, so the handler is able to register listeners on the
        // replacement object.
        this.flagHandler.flagReplaced(replacement, replacement::addPropertyChangeListener);
    }

    @Override
    public void flagChildDeleted(IAfflictionEvent child) {
        // Every child type reports under a fixed property-name string, and a listener only
        // receives these notices if it registers with exactly that string.
        this.flagHandler.flagChildDeleted("AfflictionEvent", child);
    }

    @Override
    public void flagChildAdded(IAfflictionEvent child) {
        this.flagHandler.flagChildAdded("AfflictionEvent", child);
    }

    @Override
    public void flagChildDeleted(IGroundwork child) {
        this.flagHandler.flagChildDeleted("Groundwork", child);
    }

    @Override
    public void flagChildAdded(IGroundwork child) {
        this.flagHandler.flagChildAdded("Groundwork", child);
    }

    @Override
    public void flagChildDeleted(IHusbandry child) {
        this.flagHandler.flagChildDeleted("Husbandry", child);
    }

    @Override
    public void flagChildAdded(IHusbandry child) {
        this.flagHandler.flagChildAdded("Husbandry", child);
    }

    @Override
    public void flagChildDeleted(IPlantNote child) {
        this.flagHandler.flagChildDeleted("PlantNote", child);
    }

    @Override
    public void flagChildAdded(IPlantNote child) {
        this.flagHandler.flagChildAdded("PlantNote", child);
    }

    @Override
    public void flagChildDeleted(IPlantVariety child) {
        this.flagHandler.flagChildDeleted("PlantVariety", child);
    }

    @Override
    public void flagChildAdded(IPlantVariety child) {
        this.flagHandler.flagChildAdded("PlantVariety", child);
    }

    @Override
    public void flagChildDeleted(IProduct child) {
        this.flagHandler.flagChildDeleted("Product", child);
    }

    @Override
    public void flagChildAdded(IProduct child) {
        this.flagHandler.flagChildAdded("Product", child);
    }

    @Override
    public void flagChildDeleted(IReminder child) {
        this.flagHandler.flagChildDeleted("Reminder", child);
    }

    @Override
    public void flagChildAdded(IReminder child) {
        this.flagHandler.flagChildAdded("Reminder", child);
    }

    @Override
    public void flagChildDeleted(ISaleItem child) {
        this.flagHandler.flagChildDeleted("SaleItem", child);
    }

    @Override
    public void flagChildAdded(ISaleItem child) {
        this.flagHandler.flagChildAdded("SaleItem", child);
    }

    @Override
    public void flagChildDeleted(IToDoList child) {
        this.flagHandler.flagChildDeleted("ToDoList", child);
    }

    @Override
    public void flagChildAdded(IToDoList child) {
        this.flagHandler.flagChildAdded("ToDoList", child);
    }

    @Override
    public void flagChildDeleted(ICroppingActual child) {
        this.flagHandler.flagChildDeleted("CroppingActual", child);
    }

    @Override
    public void flagChildAdded(ICroppingActual child) {
        this.flagHandler.flagChildAdded("CroppingActual", child);
    }

    @Override
    public String toString() {
        // Lists every scalar field, but the comments are left out of the text.
        return "PlantSpecies: id: " + this.id +
            ", cropRotationGroupId: " + this.cropRotationGroupId +
            ", commonName: " + this.commonName +
            ", latinName: " + this.latinName +
            ", description: " + this.description +
            ", utility: " + this.utility +
            ", hardiness: " + this.hardiness +
            ", lifeType: " + this.lifeType +
            ", plantType: " + this.plantType +
            ", lastUpdated: " + this.lastUpdated +
            ", created: " + this.created;
    }
}
