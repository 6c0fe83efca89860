package uk.co.ixvotro.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.IToDoList;
import uk.co.ixvotro.spi.IToDoListBuilder;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * DB implementation of a builder class for a gardening to-do
 * list.
 * <p>Note that the insert/update processes as implemented do not support any
 * optimisation work apart from the notion that if you don't change anything, the
 * save process will not actually do anything.</p>
 */
final class ToDoListBuilder implements IToDoListBuilder {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The stored record this builder started from, or null for a new record. save() replaces it
     * with the re-fetched saved instance, so later edits are compared against the saved version.
     * delete() sets it to null after running.
     */
    private IToDoList oldInstance;
    /**
     * Chooses between doInsert() and doUpdate() in save(). It also decides whether parents receive
     * only child-added notices or deleted-and-added pairs. It becomes false after the first
     * successful save, so further edits on the same builder become updates.
     */
    private boolean newInstance;

    //List info
    private boolean changedAncestor = false;

    /**
     * -1 while the record is new. doInsert() replaces it with the generated key. After that it is
     * the where-clause key, the cache key and the comment owner id.
     */
    private int id;
    /**
     * Each link id is nullable, and null means no link. Its paired changed flag decides whether
     * the column appears in the generated SQL at all. An unflagged column is left out of both the
     * column list and the parameters.
     */
    private Integer plantSpeciesId;
    private boolean changedPlantSpeciesId = false;
    private Integer plantVarietyId;
    private boolean changedPlantVarietyId = false;
    private Integer husbandryClassId;
    private boolean changedHusbandryClassId = false;
    private Integer groundWorkActivityId;
    private boolean changedGroundWorkActivityId = false;
    private Integer husbandryId;
    private boolean changedHusbandryId = false;
    private Integer purchaseItemId;
    private boolean changedPurchaseItemId = false;
    /**
     * Null means no description. It comes from the stored record's Optional via orElse(null) and
     * is bound as a VARCHAR NULL when flagged.
     */
    private String description;
    private boolean changedDescription = false;

    /**
     * These timestamps are copied from the stored record and only read here. The instance that
     * save() returns comes from the cache re-fetch, not from these fields.
     */
    private LocalDateTime lastUpdated;
    private LocalDateTime created;

    /**
     * Set by any setter that actually changes a row field. It is what makes save() run doUpdate()
     * for an existing record. Comment edits are tracked separately in changedComments because the
     * comment handler saves them, not the row update.
     */
    private boolean somethingChanged = false;
    private boolean changedComments = false;
    /**
     * Created in the constructor. It is built without an owner id for a new record and with the
     * stored id otherwise. save() sets its parent id again before saving, because a new record's
     * id is only known after the insert.
     */
    private DBCommentHandler commentHandler;

    //==========================================================================
    //Constructors
    //==========================================================================

    /**
     * Package-private constructor for a new to-do list record.
     */
    ToDoListBuilder() {
        // Passing null routes construction down the new-record path of the other constructor.
        this(null);
    }

    /**
     * Package-private constructor.
     *
     * @param oldInstance The stored <code>IToDoList</code> object to amend or
     *                    delete. If null or if there is no stored ID,
     *                    <code>ToDoListBuilder</code> builds a new list
     *                    record.
     */
    ToDoListBuilder(IToDoList oldInstance) {
        LOGGER.traceEntry("constructor(): oldVal={}", oldInstance);

        // A missing instance, a missing key or a non-Integer key all make the builder start a
        // fresh record instead of amending one.
        if (oldInstance == null || oldInstance.getKey() == null
                || !(oldInstance.getKey() instanceof Integer)) {
            //It is a new ToDoList item being built
            this.newInstance = true;
            this.oldInstance = null;
            // Placeholder id until doInsert() stores the generated key.
            id = -1;
            this.commentHandler = new DBCommentHandler(NotebookEntryType.TODOLIST);
            return;
        }

        //Amending or deleting an existing to-do list record
        this.newInstance = false;
        // Kept so that save() can flag it as replaced and delete() can read its old parent links.
        this.oldInstance = oldInstance; //May be a ToDoList or any other class

        if (oldInstance instanceof ToDoList list) {
            //Cheaper this way
            id = list.getId();
            plantSpeciesId = list.getPlantSpeciesId();
            plantVarietyId = list.getPlantVarietyId();
            husbandryClassId = list.getHusbandryClassId();
            groundWorkActivityId = list.getGroundWorkActivityId();
            husbandryId = list.getHusbandryId();
            purchaseItemId = list.getPurchaseItemId();
            // An empty Optional description becomes null, which matches the field's convention.
            description = list.getDescription().orElse(null);
            lastUpdated = list.getLastUpdated();
            created = list.getCreated();
        } else {
            //Need to fetch the necessary info by means of the supplied object;
            Integer key = oldInstance.getKey();

            if (key == null) {
                //This should never happen
                return;
            } else if (key instanceof Integer) {
                id = (int) key;
            }

            // The same mapping follows for each link: an empty Optional gives a null id, and a
            // present parent gives its getKey(). For example, a present species with key 12 sets
            // plantSpeciesId to 12.
            Optional<? extends IPlantSpecies> plantSpecies = oldInstance.getPlantSpecies();

            if (plantSpecies.orElse(null) == null) {
                plantSpeciesId = null;
            } else {
                plantSpeciesId = plantSpecies.get().getKey();
            }

            Optional<? extends IPlantVariety> plantVariety = oldInstance.getPlantVariety();

            if (plantVariety.orElse(null) == null) {
                plantVarietyId = null;
            } else {
                plantVarietyId = plantVariety.get().getKey();
            }

            Optional<? extends IHusbandryClass> hClass = oldInstance.getHusbandryClass();

            if (hClass.orElse(null) == null) {
                husbandryClassId = null;
            } else {
                husbandryClassId = hClass.get().getKey();
            }

            Optional<? extends IGroundworkActivity> gwActivity = oldInstance.getGroundworkActivity();

            if (gwActivity.orElse(null) == null) {
                groundWorkActivityId = null;
            } else {
                groundWorkActivityId = gwActivity.get().getKey();
            }

            Optional<? extends IHusbandry> husbandry = oldInstance.getHusbandry();

            if (husbandry.orElse(null) == null) {
                husbandryId = null;
            } else {
                husbandryId = husbandry.get().getKey();
            }

            Optional<? extends IPurchaseItem> purItem = oldInstance.getPurchaseItem();

            if (purItem.orElse(null) == null) {
                purchaseItemId = null;
            } else {
                purchaseItemId = purItem.get().getKey();
            }

            // The timestamps and description come from the interface, so both construction routes
            // leave the same fields filled.
            description = oldInstance.getDescription().orElse(null);
            lastUpdated = oldInstance.getLastUpdated();
            created = oldInstance.getCreated();
        }

        // Binds comment edits to the existing record's id, so added or changed comments are
        // attached to this row.
        this.commentHandler = new DBCommentHandler(NotebookEntryType.TODOLIST, id);
        LOGGER.traceExit();
    }

    //==========================================================================
    // Setters
    //==========================================================================

    /**
     * Sets the plant species. Note that the species ID is not checked against
     * the DB, so the save process may fail because there isn't a corresponding
     * record in the DB.
     *
     * <p>If you use this method to set the plant species, the plant variety ID
     * (if any) is not cleared, in case you are setting the plant species
     * simultaneously with the plant variety. In this case, setting a new plant
     * species to a different value may cause your database to end up with the
     * variety ID still containing a variety for the original species,
     * violating RI. If you are changing species, always set the variety ID
     * manually at the same time or use {@code plantSpecies(ISpecies species)}
     * instead, which clears the old variety ID by default.</p>
     *
     * @param speciesId The unique ID of the plant species record
     * @return This instance, for method chaining
     */
    IToDoListBuilder plantSpeciesId(int speciesId) {
        // The change check compares the unboxed id. With a current value of 7, setting 7 returns
        // without flagging anything. With a current value of null, any int is treated as a change.
        LOGGER.traceEntry("plantSpeciesId(): oldVal={}, newVal={}",
                plantSpeciesId, speciesId);

        if (plantSpeciesId != null && plantSpeciesId == speciesId) {
            //Nothing to do
            return this;
        }

        //Leave any variety id alone in case we're setting that too
        plantSpeciesId = speciesId;
        // The flag puts plantSpeciesId into the next INSERT or UPDATE column list, and save() uses
        // it to notify old and new species parents.
        changedPlantSpeciesId = true;
        somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }

    /**
     * Compares by key, so passing a different object with the same key does nothing. A null
     * species clears both the species and any variety. A different species also clears the
     * variety, because that variety belonged to the previous species. The variety flag is only set
     * when a variety was actually present, so an absent variety does not generate a variety
     * column. Example: species 3 with variety 8, then plantSpecies(species 5), leaves species 5
     * and variety null, and both flags are set.
     */
    @Override
    public IToDoListBuilder plantSpecies(IPlantSpecies species) {
        LOGGER.traceEntry("plantSpecies(): oldVal={}, newVal={}", plantSpeciesId, species);

        if (species == null && plantSpeciesId == null) {
            //Nothing to do
            return this;
        }

        // Integer.equals compares values, so two separate boxed keys with the same number count as
        // unchanged.
        if (species != null && plantSpeciesId != null
                && plantSpeciesId.equals(species.getKey())) {
            //Nothing to do
            return this;
        }

        if (species == null) {
            plantSpeciesId = null;

            // The variety is cleared only if one was set, which keeps the variety column out of
            // the SQL when nothing changes there.
            if (plantVarietyId != null) {
                plantVarietyId = null;
                changedPlantVarietyId = true;
            }
        } else {
            plantSpeciesId = species.getKey();

            if (plantVarietyId != null) {
                //The old variety belongs to the old species, so clear it
                plantVarietyId = null;
                changedPlantVarietyId = true;
            }
        }

        changedPlantSpeciesId = true;
        somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }

    /**
     * Sets the plant variety. Note that the variety ID is not checked against
     * the DB, so the save process may fail because there isn't a corresponding
     * record in the DB. This method does <i>not</i> affect the species ID. See
     * also {@link #plantVariety plantVariety(IPlantVariety variety)}.
     *
     * @param varietyId A variety id
     * @return This instance, for method chaining
     */
    IToDoListBuilder plantVarietyId(int varietyId) {
        // Only the variety is stored here, and the species id is left as it is. This differs from
        // plantVariety(), which moves the species to match the variety.
        LOGGER.traceEntry("plantVarietyId(): oldVal={}, newVal={}",
                plantVarietyId, varietyId);

        if (plantVarietyId != null && plantVarietyId == varietyId) {
            //Nothing to do
            return this;
        }

        this.plantVarietyId = varietyId;
        changedPlantVarietyId = true;
        somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }

    /**
     * Setting a variety also moves the species to that variety's species, so the pair stays
     * consistent. Clearing the variety leaves the species in place. Example: species 3, then
     * plantVariety(a variety of species 5), gives variety set, species 5, and both flags set. The
     * variety's getPlantSpecies() result is used directly, so a variety passed here must carry a
     * species.
     */
    @Override
    public IToDoListBuilder plantVariety(IPlantVariety variety) {
        LOGGER.traceEntry("plantVariety(): oldVal={}, newVal={}",
                plantVarietyId, variety);

        if (variety == null && plantVarietyId == null) {
            //Nothing to do
            return this;
        }

        if (variety != null && plantVarietyId != null
                && plantVarietyId.equals(variety.getKey())) {
            //Nothing to do
            return this;
        }

        if (variety == null) {
            plantVarietyId = null;
        } else {
            this.plantVarietyId = variety.getKey();

            //Check species ID
            Integer speciesId = variety.getPlantSpecies().getKey();

            // equals() on the variety's species key returns false when plantSpeciesId is null, so
            // a builder with no species picks up the variety's species.
            if (!speciesId.equals(plantSpeciesId)) {
                plantSpeciesId = speciesId;
                changedPlantSpeciesId = true;
            }
        }

        changedPlantVarietyId = true;
        somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }

    /**
     * Sets the husbandry class ID. Note that the class ID is not checked
     * against the DB, so the save process may fail because there isn't a
     * corresponding record in the DB. See also {@link #husbandryClass
     * husbandryClass(IHusbandryClass hClass)}.
     *
     * @param classId A species husbandry class id
     * @return This instance, for method chaining
     */
    IToDoListBuilder husbandryClassId(int classId) {
        // Same unboxed no-op check as the other int setters. A null current value counts as a
        // change.
        LOGGER.traceEntry("husbandryClassId(): oldVal={}, newVal={}",
                husbandryClassId, classId);

        if (husbandryClassId != null && husbandryClassId == classId) {
            //Nothing to do
            return this;
        }

        this.husbandryClassId = classId;
        changedHusbandryClassId = true;
        somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }

    /**
     * Null-safe setter: null clears the class link, and a class with the same key is a no-op. No
     * other link is affected.
     */
    @Override
    public IToDoListBuilder husbandryClass(IHusbandryClass ihc) {
        LOGGER.traceEntry("husbandryClass(): oldVal={}, newVal={}",
                husbandryClassId, ihc);

        if (ihc == null && husbandryClassId == null) {
            //Nothing to do
            return this;
        }

        if (ihc != null && husbandryClassId != null
                && husbandryClassId.equals(ihc.getKey())) {
            //Nothing to do
            return this;
        }

        if (ihc == null) {
            husbandryClassId = null;
        } else {
            this.husbandryClassId = ihc.getKey();
        }

        changedHusbandryClassId = true;
        somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }

    /**
     * Sets the groundwork activity ID. Note that the activity ID is not checked
     * against the DB, so the save process may fail because there isn't a
     * corresponding record in the DB. See also {@link #groundworkActivity
     * groundworkActivity(IGroundworkActivity activity)}.
     *
     * @param activityId A groundwork activity id
     * @return This instance, for method chaining
     */
    IToDoListBuilder groundWorkActivityId(int activityId) {
        // Stores the raw activity id without looking it up. It is flagged only when it differs
        // from a non-null current value.
        LOGGER.traceEntry("groundWorkActivityId(): oldVal={}, newVal={}",
                groundWorkActivityId, activityId);

        if (groundWorkActivityId != null && groundWorkActivityId == activityId) {
            //Nothing to do
            return this;
        }

        this.groundWorkActivityId = activityId;
        changedGroundWorkActivityId = true;
        somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }

    /**
     * Null-safe setter keyed on getKey(): null clears the activity link, and an equal key leaves
     * every flag untouched.
     */
    @Override
    public IToDoListBuilder groundworkActivity(IGroundworkActivity activity) {
        LOGGER.traceEntry("groundworkActivity(): oldVal={}, newVal={}",
                groundWorkActivityId, activity);

        if (activity == null && groundWorkActivityId == null) {
            //Nothing to do
            return this;
        }

        if (activity != null && groundWorkActivityId != null
                && groundWorkActivityId.equals(activity.getKey())) {
            //Nothing to do
            return this;
        }

        if (activity == null) {
            groundWorkActivityId = null;
        } else {
            this.groundWorkActivityId = activity.getKey();
        }

        changedGroundWorkActivityId = true;
        somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }

    /**
     * Sets the husbandry ID. Note that the husbandry ID is not checked against
     * the DB, so the save process may fail because there isn't a corresponding
     * record in the DB. See also {@link #husbandry husbandry(IHusbandry
     * husbandry)}.
     *
     * @param husbandryId A husbandry id
     * @return This instance, for method chaining
     */
    IToDoListBuilder husbandryId(int husbandryId) {
        // The int form changes only the husbandry id. Unlike husbandry(IHusbandry), it leaves any
        // purchase item id in place.
        LOGGER.traceEntry("husbandryId(): oldVal={}, newVal={}",
                this.husbandryId, husbandryId);

        if (this.husbandryId != null && this.husbandryId == husbandryId) {
            //Nothing to do
            return this;
        }

        this.husbandryId = husbandryId;
        changedHusbandryId = true;
        somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }

    /**
     * Linking a husbandry nulls the purchase item id in memory, so the two links act as
     * alternatives. Clearing the husbandry with null leaves the purchase item alone. The no-op
     * checks compare only the husbandry key.
     */
    @Override
    public IToDoListBuilder husbandry(IHusbandry husbandry) {
        LOGGER.traceEntry("husbandry(): oldVal={}, newVal={}",
                this.husbandryId, husbandry);

        if (husbandry == null && this.husbandryId == null) {
            //Nothing to do
            return this;
        }

        if (husbandry != null && this.husbandryId != null
                && this.husbandryId.equals(husbandry.getKey())) {
            //Nothing to do
            return this;
        }

        if (husbandry == null) {
            this.husbandryId = null;
        } else {
            this.husbandryId = husbandry.getKey();

            purchaseItemId = null; //Note that this branch doesn't check for changes
        }

        changedHusbandryId = true;
        somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }

    /**
     * Sets the purchase item ID. Note that the item ID is not checked against
     * the DB, so the save process may fail because there isn't a corresponding
     * record in the DB. See also {@link #purchaseItem purchaseItem(IPurchaseItem
     * item)}.
     *
     * @param itemId A purchase item id
     * @return This instance, for method chaining
     */
    IToDoListBuilder purchaseItemId(int itemId) {
        // The int form changes only the purchase item id. Unlike purchaseItem(IPurchaseItem), it
        // leaves any husbandry id in place.
        LOGGER.traceEntry("husbandryId(): oldVal={}, newVal={}",
                this.purchaseItemId, itemId);

        if (this.purchaseItemId != null && this.purchaseItemId == itemId) {
            //Nothing to do
            return this;
        }

        this.purchaseItemId = itemId;
        changedPurchaseItemId = true;
        somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }

    /**
     * Mirror of husbandry(): linking a purchase item nulls the husbandry id in memory, and null
     * clears only the purchase item link.
     */
    @Override
    public IToDoListBuilder purchaseItem(IPurchaseItem item) {
        LOGGER.traceEntry("purchaseItem(): oldVal={}, newVal={}",
                purchaseItemId, item);

        if (item == null && purchaseItemId == null) {
            //Nothing to do
            return this;
        }

        if (item != null && purchaseItemId != null
                && purchaseItemId.equals(item.getKey())) {
            //Nothing to do
            return this;
        }

        if (item == null) {
            purchaseItemId = null;
        } else {
            purchaseItemId = item.getKey();

            husbandryId = null; //Note that this branch doesn't check for changes
        }

        changedPurchaseItemId = true;
        somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }

    @Override
    public IToDoListBuilder description(String description) {
        // The equality check is null-safe. An empty string and null count as different values, so
        // switching between them is flagged and written.
        LOGGER.traceEntry("description(): oldVal={}, newVal={}", this.description, description);

        if (description == null && this.description == null) {
            //Nothing to do
            return this;
        }

        if (description != null && this.description != null
                && description.equals(this.description)) {
            //Nothing to do
            return this;
        }

        this.description = description;
        changedDescription = true;
        somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }

    //----------------------------------------------------------
    // Comment methods
    //----------------------------------------------------------
    @Override
    public IToDoListBuilder addComment(String... texts) {
        // Comment edits go straight to the handler. The builder copies the handler's changed state
        // so that save() knows to persist comments even when no row field changed.
        LOGGER.traceEntry("addComment[array]()");
        //Comments are written directly to the comment handler

        commentHandler.addComment(texts);
        changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit();
        return this;
    }

    @Override
    public IToDoListBuilder addComment(List<String> texts) {
        // List variant of addComment. It also refreshes changedComments from the handler after the
        // call.
        LOGGER.traceEntry("addComment<list>()");
        commentHandler.addComment(texts);
        changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit("addComment");
        return this;
    }

    /**
     * Package-private removal by comment id. Like the other comment methods, it takes the changed
     * state from the handler rather than setting it directly.
     */
    IToDoListBuilder deleteComment(int... commentIds) {
        EntryMessage entryMsg = LOGGER.traceEntry("deleteComment()");

        commentHandler.deleteComment(commentIds);
        changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit(entryMsg);
        return this;
    }

    @Override
    public IToDoListBuilder deleteComment(IComment... comments) {
        // Removes the given comment objects through the handler and re-reads its changed state.
        EntryMessage entryMsg = LOGGER.traceEntry("deleteComment()");

        commentHandler.deleteComment(comments);
        changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit(entryMsg);
        return this;
    }

    @Override
    public IToDoListBuilder deleteComment(List<IComment> comments) {
        // List form of comment deletion, with the same handler delegation and flag refresh.
        EntryMessage entryMsg = LOGGER.traceEntry("deleteComment()");

        commentHandler.deleteComment(comments);
        changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit(entryMsg);
        return this;
    }

    @Override
    public IToDoListBuilder changeComment(IComment comment, String text) {
        // Text-only change to an existing comment. Whether it counts as a change is decided by the
        // handler.
        EntryMessage entryMsg = LOGGER.traceEntry("changeComment()");

        commentHandler.changeComment(comment, text);
        changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit(entryMsg);
        return this;
    }

    @Override
    public IToDoListBuilder changeComment(IComment comment, LocalDate date) {
        // Date-only change to an existing comment. The flag again follows the handler's own view.
        EntryMessage entryMsg = LOGGER.traceEntry("changeComment()");

        commentHandler.changeComment(comment, date);
        changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit(entryMsg);
        return this;
    }

    @Override
    public IToDoListBuilder changeComment(IComment comment, LocalDate date, String text) {
        // Changes both date and text of a comment in one handler call.
        EntryMessage entryMsg = LOGGER.traceEntry("changeComment()");

        commentHandler.changeComment(comment, date, text);
        changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit(entryMsg);
        return this;
    }

    //==========================================================================
    //Flush methods
    //==========================================================================
    @Override
    public IToDoList save() throws GNDBException {
        // Order matters here. The row is written first so that a new record has its id, then the
        // comments, then the stale cache entry is dropped, then the row is re-fetched, and only
        // then are the old instance and parents notified with the fresh copy. The builder ends in
        // a clean state pointing at the saved instance.
        EntryMessage entryMsg = LOGGER.traceEntry("save(): somethingChanged: {}, "
                + "newInstance: {}, changedComments: {}, changedAncestor: {}",
                somethingChanged, newInstance, changedComments, changedAncestor
        );
        IToDoList savedInstance;

        // With nothing pending, no SQL runs and the cached copy for this id is returned. A new
        // builder never takes this path because newInstance is true.
        if (!somethingChanged && !newInstance && !changedComments && !changedAncestor) {
            //Return the entity in the cache!
            LOGGER.traceExit("nothing changed");
            return MySQLCache.cacheToDoList.get(id);
        }

        //Check for a new instance or a changed instance
        if (newInstance) {
            // doInsert() also sets id to the generated key, which the later comment save and cache
            // fetch depend on.
            doInsert();
        } else if (somethingChanged) {
            // An existing record with only comment edits skips this, so no empty UPDATE is built.
            doUpdate();
        }

        //Update comments
        //Currently no records in any other table reference this one, so no
        //ancestors or descendants
        if (changedComments) {
            // The parent id is set here because, for a new record, it was unknown when the handler
            // was created.
            commentHandler.setParentId(id);
            commentHandler.save();
        }

        //If it was an existing record, purge the existing version from the
        //cache, if it is there
        if (!newInstance && (somethingChanged || changedComments)) {
            //No such thing as an ancestor for a ToDoItem
            MySQLCache.cacheToDoList.remove(id);
        }

        //Re-fetch the saved record into the cache
        new ToDoListLister()
                .id(id)
                .fetch();
        // The saved copy is taken from cacheToDoList after the lister fetch above, so the returned
        // instance depends on that fetch having stored it there.
        savedInstance = MySQLCache.cacheToDoList.get(id);

        //Tell the old version that it has been replaced
        if (oldInstance != null) {
            // Holders of the pre-save object are told which instance replaced it.
            oldInstance.flagReplaced(savedInstance);
        }

        //Tell the parents about the new or changed child
        if (newInstance) {
            // For a new record, only links that were set and are non-null notify their parent.
            // Example: a new list with just species 4 makes species 4 receive flagChildAdded, and
            // no other parent is touched.
            if (changedPlantSpeciesId && plantSpeciesId != null) {
                MySQLCache.cachePlantSpecies.get(plantSpeciesId).flagChildAdded(savedInstance);
            }

            if (changedPlantVarietyId && plantVarietyId != null) {
                MySQLCache.cachePlantVariety.get(plantVarietyId).flagChildAdded(savedInstance);
            }

            if (changedHusbandryClassId && husbandryClassId != null) {
                MySQLCache.cacheHusbandryClass.get(husbandryClassId).flagChildAdded(savedInstance);
            }

            if (changedGroundWorkActivityId && groundWorkActivityId != null) {
                MySQLCache.cacheGroundworkActivity.get(groundWorkActivityId).flagChildAdded(savedInstance);
            }

            if (changedHusbandryId && husbandryId != null) {
                MySQLCache.cacheHusbandry.get(husbandryId).flagChildAdded(savedInstance);
            }

            if (changedPurchaseItemId && purchaseItemId != null) {
                MySQLCache.cachePurchaseItem.get(purchaseItemId).flagChildAdded(savedInstance);
            }
        } else {
            //First the ones with previous values...
            if (changedPlantSpeciesId) {
                // For an existing record, each changed link sends flagChildDeleted to the old
                // parent, read from oldInstance, and flagChildAdded to the new parent, read from
                // savedInstance. Example: species 2 changed to 9 notifies species 2 of the
                // deletion and species 9 of the addition. A cleared link sends only the deletion.
                if (oldInstance != null) {
                    oldInstance.getPlantSpecies().ifPresent(
                            value -> {
                                MySQLCache.cachePlantSpecies.get(value.getKey()).flagChildDeleted(oldInstance);
                            });
                }

                savedInstance.getPlantSpecies().ifPresent(
                        value -> {
                            MySQLCache.cachePlantSpecies.get(value.getKey()).flagChildAdded(savedInstance);
                        });
            }

            if (changedPlantVarietyId) {
                if (oldInstance != null) {
                    oldInstance.getPlantVariety().ifPresent(
                            value -> {
                                MySQLCache.cachePlantVariety.get(value.getKey()).flagChildDeleted(oldInstance);
                            });
                }

                savedInstance.getPlantVariety().ifPresent(
                        value -> {
                            MySQLCache.cachePlantVariety.get(value.getKey()).flagChildAdded(savedInstance);
                        });
            }

            if (changedHusbandryClassId) {
                if (oldInstance != null) {
                    oldInstance.getHusbandryClass().ifPresent(
                            value -> {
                                MySQLCache.cacheHusbandryClass.get(value.getKey()).flagChildDeleted(oldInstance);
                            });
                }

                savedInstance.getHusbandryClass().ifPresent(
                        value -> {
                            MySQLCache.cacheHusbandryClass.get(value.getKey()).flagChildAdded(savedInstance);
                        });
            }

            if (changedGroundWorkActivityId) {
                if (oldInstance != null) {
                    oldInstance.getGroundworkActivity().ifPresent(
                            value -> {
                                MySQLCache.cacheGroundworkActivity.get(value.getKey()).flagChildDeleted(oldInstance);
                            });
                }

                savedInstance.getGroundworkActivity().ifPresent(
                        value -> {
                            MySQLCache.cacheGroundworkActivity.get(value.getKey()).flagChildAdded(savedInstance);
                        });
            }

            if (changedHusbandryId) {
                if (oldInstance != null) {
                    oldInstance.getHusbandry().ifPresent(
                            value -> {
                                MySQLCache.cacheHusbandry.get(value.getKey()).flagChildDeleted(oldInstance);
                            });
                }

                savedInstance.getHusbandry().ifPresent(
                        value -> {
                            MySQLCache.cacheHusbandry.get(value.getKey()).flagChildAdded(savedInstance);
                        });
            }

            if (changedPurchaseItemId) {
                if (oldInstance != null) {
                    oldInstance.getPurchaseItem().ifPresent(
                            value -> {
                                MySQLCache.cachePurchaseItem.get(value.getKey()).flagChildDeleted(oldInstance);
                            });
                }

                savedInstance.getPurchaseItem().ifPresent(
                        value -> {
                            MySQLCache.cachePurchaseItem.get(value.getKey()).flagChildAdded(savedInstance);
                        });
            }
        }

        //Clear... the saved version becomes the old instance
        oldInstance = savedInstance;
        // Resetting every flag lets the builder be reused. A further save() with no new edits
        // returns the cached copy instead of writing again.
        newInstance = false;
        somethingChanged = false;
        changedComments = false;
        changedAncestor = false;
        changedPlantSpeciesId = false;
        changedPlantVarietyId = false;
        changedHusbandryClassId = false;
        changedGroundWorkActivityId = false;
        changedHusbandryId = false;
        changedPurchaseItemId = false;
        changedDescription = false;

        LOGGER.traceExit(entryMsg);
        return savedInstance;
    }

    @Override
    public boolean needSave() {
        // Comment-only edits count as needing a save even though no row column changed.
        return (somethingChanged || changedComments || changedAncestor);
    }

    @Override
    public boolean canSave() {
        // Returns true in both branches, since no field of a to-do list is required. doInsert()
        // still calls it as its pre-insert check.
        LOGGER.traceEntry("canSave(): newInstance={}", newInstance);

        if (!needSave()) {
            //Nothing to change
            return true;
        }

        //All fields are optional, so..
        return true;
    }

    @Override
    public boolean canDelete() throws GNDBException {
        // An unsaved record has no row, so false is returned only for a new instance.
        EntryMessage entryMsg = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);

        //Always fine for existing ToDoList records
        return LOGGER.traceExit(entryMsg, !newInstance);
    }

    @Override
    public void delete() throws GNDBException {
        EntryMessage entryMsg = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
        // Nothing to delete for a record that was never inserted.
        if (newInstance) {
            return;
        }

        if (!canDelete()) {
            return;
        }

        // The int id is embedded directly in the statement text. Comments are then matched by this
        // same id together with the owner type literal 'TD'.
        final String query = "delete from todolist where toDoListId = " + id;
        LOGGER.debug("delete(): query: {}", query);
        int rows;

        try (Connection conn = DBConnection.getConnection(); Statement statement = conn.createStatement()) {
            rows = statement.executeUpdate(query);
            LOGGER.debug("delete(): result: {}", rows);

            //Delete the list's comments as well
            if (rows > 0) {
                // Comments are removed only when the list row was actually deleted, using the same
                // statement and connection.
                final String delCommentQuery
                        = "delete from comment where ownerId = " + id + " and ownerType = 'TD'";
                int commentRows = statement.executeUpdate(delCommentQuery);
                LOGGER.debug("delete() comments: result: {}", commentRows);
            }

            statement.close();
        } catch (SQLException ex) {
            // The SQL error code and state are logged, then carried into the GNDBException so
            // callers can inspect them.
            LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, "
                            + "message: {}", ex.getErrorCode(),
                    ex.getSQLState(), ex.getMessage()
            );
            //Re-wrap and re-throw
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }

        //Update any cached lists if the delete worked
        if (rows > 0) {
            // Runs only when a row was removed. It marks the old object deleted, drops it from the
            // cache and tells each linked parent, found through oldInstance's Optionals, that the
            // child is gone. An existing-record builder has oldInstance set by the constructor or
            // by a previous save().
            oldInstance.flagDeleted();

            MySQLCache.cacheToDoList.remove(id);

            oldInstance.getPlantSpecies().ifPresent(
                    value -> {
                        MySQLCache.cachePlantSpecies.get(value.getKey()).flagChildDeleted(oldInstance);
                    });

            oldInstance.getPlantVariety().ifPresent(
                    value -> {
                        MySQLCache.cachePlantVariety.get(value.getKey()).flagChildDeleted(oldInstance);
                    });

            oldInstance.getHusbandryClass().ifPresent(
                    value -> {
                        MySQLCache.cacheHusbandryClass.get(value.getKey()).flagChildDeleted(oldInstance);
                    });

            oldInstance.getGroundworkActivity().ifPresent(
                    value -> {
                        MySQLCache.cacheGroundworkActivity.get(value.getKey()).flagChildDeleted(oldInstance);
                    });

            oldInstance.getHusbandry().ifPresent(
                    value -> {
                        MySQLCache.cacheHusbandry.get(value.getKey()).flagChildDeleted(oldInstance);
                    });

            oldInstance.getPurchaseItem().ifPresent(
                    value -> {
                        MySQLCache.cachePurchaseItem.get(value.getKey()).flagChildDeleted(oldInstance);
                    });
        }

        //Clear...
        oldInstance = null;

        LOGGER.traceExit(entryMsg);
    }

    /**
     * Method to carry out the update.
     *
     * @throws GNDBException if the database update fails
     */
    private void doUpdate() throws GNDBException {
        EntryMessage entryMsg = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}",
                newInstance, somethingChanged);
        if (newInstance) {
            return;
        }

        if (!somethingChanged) {
            return;
        }

        //We need to check which fields have changed
        StringBuilder query = new StringBuilder("update todolist set ");
        int param;

        if (changedPlantSpeciesId) {
            query.append("plantSpeciesId = ?, ");
        }

        if (changedPlantVarietyId) {
            query.append("plantVarietyId = ?, ");
        }

        if (changedHusbandryClassId) {
            query.append("husbandryClassId = ?, ");
        }

        if (changedGroundWorkActivityId) {
            query.append("groundWorkActivityId = ?, ");
        }

        if (changedHusbandryId) {
            query.append("husbandryId = ?, ");
        }

        if (changedPurchaseItemId) {
            query.append("purchaseItemId = ?, ");
        }

        if (changedDescription) {
            query.append("description = ?, ");
        }

        //Remove final comma
        query.delete(query.length() - 2, query.length());
        //Append where clause
        query.append(" where toDoListId = ").append(id);

        // The logged query shows the exact column subset chosen by the flags, which helps when a
        // parameter count does not match.
        LOGGER.debug("doUpdate(): query={} ", query.toString());

        try (Connection conn = DBConnection.getConnection();
                PreparedStatement statement = conn.prepareStatement(query.toString())) {
            // JDBC parameters are 1-based. param advances only for flagged columns, so it stays
            // aligned with the placeholders appended above.
            param = 1;

            //Fill in the parameters
            if (changedPlantSpeciesId) {
                // A flagged null is bound as SQL NULL of type INTEGER, which clears the link
                // column instead of skipping it.
                if (plantSpeciesId == null) {
                    LOGGER.debug("doUpdate(): param {} null", param);
                    statement.setNull(param++, Types.INTEGER);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", param, plantSpeciesId);
                    statement.setInt(param++, plantSpeciesId);
                }
            }

            if (changedPlantVarietyId) {
                if (plantVarietyId == null) {
                    LOGGER.debug("doUpdate(): param {} null", param);
                    statement.setNull(param++, Types.INTEGER);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", param, plantVarietyId);
                    statement.setInt(param++, plantVarietyId);
                }
            }

            if (changedHusbandryClassId) {
                if (husbandryClassId == null) {
                    LOGGER.debug("doUpdate(): param {} null", param);
                    statement.setNull(param++, Types.INTEGER);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", param, husbandryClassId);
                    statement.setInt(param++, husbandryClassId);
                }
            }

            if (changedGroundWorkActivityId) {
                if (groundWorkActivityId == null) {
                    LOGGER.debug("doUpdate(): param {} null", param);
                    statement.setNull(param++, Types.INTEGER);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", param, groundWorkActivityId);
                    statement.setInt(param++, groundWorkActivityId);
                }
            }

            if (changedHusbandryId) {
                if (husbandryId == null) {
                    LOGGER.debug("doUpdate(): param {} null", param);
                    statement.setNull(param++, Types.INTEGER);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", param, husbandryId);
                    statement.setInt(param++, husbandryId);
                }
            }

            if (changedPurchaseItemId) {
                if (purchaseItemId == null) {
                    LOGGER.debug("doUpdate(): param {} null", param);
                    statement.setNull(param++, Types.INTEGER);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", param, purchaseItemId);
                    statement.setInt(param++, purchaseItemId);
                }
            }

            if (changedDescription) {
                if (description == null) {
                    LOGGER.debug("doUpdate(): param {} null", param);
                    // A flagged null description is written as VARCHAR NULL.
                    statement.setNull(param++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", param, description);
                    statement.setString(param++, description);
                }
            }

            //Update the database with the new values
            statement.executeUpdate();
        } catch (SQLException ex) {
            LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, "
                            + "message: {}", ex.getErrorCode(),
                    ex.getSQLState(), ex.getMessage()
            );
            //Re-wrap and re-throw
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }

        LOGGER.traceExit(entryMsg);
    }

    /**
     * Method to carry out the insert.
     *
     * @throws GNDBException if the database insert fails
     */
    private void doInsert() throws GNDBException {
        EntryMessage entryMsg = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
        if (!newInstance) {
            return;
        }

        //First check vital fields
        if (!canSave()) {
            // Raised through the logger at ERROR level so that the failure is logged as it is
            // thrown.
            throw LOGGER.throwing(Level.ERROR, new IllegalStateException(
                    "doInsert(): save criteria not met"));
        }

        int param;

        //Base new query
        final StringBuilder query = new StringBuilder("insert into todolist (");

        if (changedPlantSpeciesId) {
            query.append("plantSpeciesId, ");
        }

        if (changedPlantVarietyId) {
            query.append("plantVarietyId, ");
        }

        if (changedHusbandryClassId) {
            query.append("husbandryClassId, ");
        }

        if (changedGroundWorkActivityId) {
            query.append("groundWorkActivityId, ");
        }

        if (changedHusbandryId) {
            query.append("husbandryId, ");
        }

        if (changedPurchaseItemId) {
            query.append("purchaseItemId, ");
        }

        if (changedDescription) {
            query.append("description, ");
        }

        //Remove final comma
        query.replace(query.length() - 2, query.length(), ") values (");

        //Add placeholders
        if (changedPlantSpeciesId) {
            query.append("?, ");
        }

        if (changedPlantVarietyId) {
            query.append("?, ");
        }

        if (changedHusbandryClassId) {
            query.append("?, ");
        }

        if (changedGroundWorkActivityId) {
            query.append("?, ");
        }

        if (changedHusbandryId) {
            query.append("?, ");
        }

        if (changedPurchaseItemId) {
            query.append("?, ");
        }

        if (changedDescription) {
            query.append("?, ");
        }

        //Remove final comma
        query.replace(query.length() - 2, query.length(), ")");
        // The column list and the placeholder list are built from the same flags in the same
        // order, so their counts match.
        LOGGER.debug("doInsert(): query={}", query.toString());

        try (Connection conn = DBConnection.getConnection();
                PreparedStatement statement = conn.prepareStatement(query.toString(),
                        Statement.RETURN_GENERATED_KEYS)) {
            // Binding follows the same flag order as the column list, starting at parameter 1.
            param = 1;

            //Fill in the parameters
            if (changedPlantSpeciesId) {
                if (plantSpeciesId == null) {
                    LOGGER.debug("doInsert(): param {} null", param);
                    statement.setNull(param++, Types.INTEGER);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", param, plantSpeciesId);
                    statement.setInt(param++, plantSpeciesId);
                }
            }

            if (changedPlantVarietyId) {
                if (plantVarietyId == null) {
                    LOGGER.debug("doInsert(): param {} null", param);
                    statement.setNull(param++, Types.INTEGER);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", param, plantVarietyId);
                    statement.setInt(param++, plantVarietyId);
                }
            }

            if (changedHusbandryClassId) {
                if (husbandryClassId == null) {
                    LOGGER.debug("doInsert(): param {} null", param);
                    statement.setNull(param++, Types.INTEGER);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", param, husbandryClassId);
                    statement.setInt(param++, husbandryClassId);
                }
            }

            if (changedGroundWorkActivityId) {
                if (groundWorkActivityId == null) {
                    LOGGER.debug("doInsert(): param {} null", param);
                    statement.setNull(param++, Types.INTEGER);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", param, groundWorkActivityId);
                    statement.setInt(param++, groundWorkActivityId);
                }
            }

            if (changedHusbandryId) {
                if (husbandryId == null) {
                    LOGGER.debug("doInsert(): param {} null", param);
                    statement.setNull(param++, Types.INTEGER);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", param, husbandryId);
                    statement.setInt(param++, husbandryId);
                }
            }

            if (changedPurchaseItemId) {
                if (purchaseItemId == null) {
                    LOGGER.debug("doInsert(): param {} null", param);
                    statement.setNull(param++, Types.INTEGER);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", param, purchaseItemId);
                    statement.setInt(param++, purchaseItemId);
                }
            }

            if (changedDescription) {
                if (description == null) {
                    LOGGER.debug("doInsert(): param {} null", param);
                    statement.setNull(param++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", param, description);
                    statement.setString(param++, description);
                }
            }

            //Update the database
            statement.executeUpdate();
            // The first generated-key column is read as the new id. It becomes this.id, which
            // save() then uses for comments, the cache fetch and notifications.
            ResultSet rsKeys = statement.getGeneratedKeys();
            rsKeys.next();
            int newId = rsKeys.getInt(1);
            LOGGER.debug("doInsert(): newId: {}", newId);

            //Set Id
            id = newId;
        } catch (SQLException ex) {
            LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, "
                    + "message: {}", ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            //Re-wrap and re-throw
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }

        LOGGER.traceExit(entryMsg);
    }

    void doJsonInsert(ToDoList list) throws GNDBException {
        EntryMessage entryMsg = LOGGER.traceEntry("doJsonInsert(): newVal={}",
                list);
        // currId starts as the list's own id and is replaced by the generated key only when that
        // id is not positive.
        int param, currId = list.getId();

        //Keep the original id if there is one
        final StringBuilder query = new StringBuilder("insert into todolist (");

        // Only positive ids are carried over. Zero or negative ids let the database assign one.
        if (list.getId() > 0) {
            query.append("toDoListId, ");
        }

        query.append("plantSpeciesId, ");
        query.append("plantVarietyId, ");
        query.append("husbandryClassId, ");
        query.append("groundWorkActivityId, ");
        query.append("husbandryId, ");
        query.append("purchaseItemId, ");
        query.append("description, ");
        query.append("lastUpdated, ");
        query.append("created, ");

        //Remove final comma
        query.replace(query.length() - 2, query.length(), ")");

        //Override identity field if we have an old ID to force original IDs...
        if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb
                && list.getId() > 0) {
            // HSQLDB only accepts an explicit value for an identity column with this clause, so it
            // is added only when an id is being supplied.
            query.append(" overriding system value ");
        }

        //Add placeholders
        query.append(" values (");

        // The id goes in as a literal instead of a placeholder, so parameter 1 is still
        // plantSpeciesId. Example: id 42 gives "values (42, ?, ?, ?, ?, ?, ?, ?, ?, ?)" with nine
        // bound values.
        if (list.getId() > 0) {
            query.append(list.getId()).append(", ");
        }

        query.append("?, ");    //plantSpeciesId
        query.append("?, ");    //plantVarietyId
        query.append("?, ");    //husbandryClassId
        query.append("?, ");    //groundWorkActivityId
        query.append("?, ");    //husbandryId
        query.append("?, ");    //purchaseItemId
        query.append("?, ");    //Description
        query.append("?, ");    //lastUpdated
        query.append("?, ");    //created

        //Remove final comma
        query.replace(query.length() - 2, query.length(), ")");
        LOGGER.debug("doJsonInsert(): query={}", query.toString());

        try (Connection conn = DBConnection.getConnection();
                PreparedStatement statement = conn.prepareStatement(query.toString(),
                        Statement.RETURN_GENERATED_KEYS)) {
            // Nine parameters are bound in column order. Unlike doInsert(), every column is
            // written, including nulls.
            param = 1;

            //Fill in the parameters

            if (list.getPlantSpeciesId() == null) {
                LOGGER.debug("doJsonInsert(): param {} null", param);
                statement.setNull(param++, Types.INTEGER);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", param,
                        list.getPlantSpeciesId()
                );
                statement.setInt(param++, list.getPlantSpeciesId());
            }

            if (list.getPlantVarietyId() == null) {
                LOGGER.debug("doJsonInsert(): param {} null", param);
                statement.setNull(param++, Types.INTEGER);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", param,
                        list.getPlantVarietyId()
                );
                statement.setInt(param++, list.getPlantVarietyId());
            }

            if (list.getHusbandryClassId() == null) {
                LOGGER.debug("doJsonInsert(): param {} null", param);
                statement.setNull(param++, Types.INTEGER);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", param,
                        list.getHusbandryClassId()
                );
                statement.setInt(param++, list.getHusbandryClassId());
            }

            if (list.getGroundWorkActivityId() == null) {
                LOGGER.debug("doJsonInsert(): param {} null", param);
                statement.setNull(param++, Types.INTEGER);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", param,
                        list.getGroundWorkActivityId()
                );
                statement.setInt(param++, list.getGroundWorkActivityId());
            }

            if (list.getHusbandryId() == null) {
                LOGGER.debug("doJsonInsert(): param {} null", param);
                statement.setNull(param++, Types.INTEGER);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", param,
                        list.getHusbandryId()
                );
                statement.setInt(param++, list.getHusbandryId());
            }

            if (list.getPurchaseItemId() == null) {
                LOGGER.debug("doJsonInsert(): param {} null", param);
                statement.setNull(param++, Types.INTEGER);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", param,
                        list.getPurchaseItemId()
                );
                statement.setInt(param++, list.getPurchaseItemId());
            }

            // An empty Optional description is stored as NULL.
            if (list.getDescription().isEmpty()) {
                LOGGER.debug("doJsonInsert(): param {} null", param);
                statement.setNull(param++, Types.VARCHAR);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", param,
                        list.getDescription().get()
                );
                statement.setString(param++, list.getDescription().get());
            }

            LOGGER.debug("doJsonInsert(): param {}={}", param,
                    list.getLastUpdated()
            );
            // Timestamp.valueOf throws on null, so both lastUpdated and created must be present on
            // the list being imported.
            statement.setTimestamp(param++, Timestamp.valueOf(list.getLastUpdated()));

            LOGGER.debug("doJsonInsert(): param {}={}", param, list.getCreated());
            statement.setTimestamp(param++, Timestamp.valueOf(list.getCreated()));
            int newId;

            //Update the database
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer && list.getId() > 0) {
                // SQL Server rejects explicit identity values unless IDENTITY_INSERT is on for the
                // table. It is set on the same connection that runs the insert.
                conn.createStatement().execute("SET IDENTITY_INSERT todolist ON");
            }

            // One insert covers the whole row. Comments follow only after the final id is known.
            statement.executeUpdate();

            //Get new id if we didn't save the list's original id
            if (currId <= 0) {
                // The generated key is needed only when no original id was supplied, since
                // otherwise currId already holds the kept id.
                ResultSet rsKeys = statement.getGeneratedKeys();
                rsKeys.next();
                newId = rsKeys.getInt(1);
                LOGGER.debug("doJsonInsert(): currId: {}", newId);
                currId = newId;
            }

            // Switched off on SQL Server after the insert, whether or not an id was supplied.
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                conn.createStatement().execute("SET IDENTITY_INSERT todolist OFF");
            }

            //Insert the comments
            if (!list.getComments().isEmpty()) {
                // The comment builder is keyed on currId, so comments follow the kept or newly
                // generated id, and they are written on the same connection.
                CommentBuilder cb = new CommentBuilder(NotebookEntryType.TODOLIST,
                        currId
                );
                cb.doJsonInsert(list.getComments(), conn);
            }
        } catch (SQLException ex) {
            LOGGER.error("doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, "
                    + "message: {}", ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            //Re-wrap and re-throw
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }

        LOGGER.traceExit(entryMsg);
    }

    //==========================================================================
    //Ancestor management methods
    //==========================================================================

    @Override
    public boolean hasAncestor() throws GNDBException {
        // A to-do list takes part in no storyline, so it reports no ancestor.
        return false;
    }

    @Override
    public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
        // An empty tree is returned instead of null, so callers can iterate the result without
        // checking.
        return StoryLineTree.emptyTree();
    }

    @Override
    public IToDoListBuilder ancestor(IPurchaseItem purItem) throws GNDBException {
        // Each ancestor setter ignores its argument and returns the builder unchanged, and
        // changedAncestor stays false.
        return this;
    }

    @Override
    public IToDoListBuilder ancestor(IGroundwork grndWk) throws GNDBException {
        // Groundwork ancestors are ignored in the same way and leave nothing to save.
        return this;
    }

    @Override
    public IToDoListBuilder ancestor(IAfflictionEvent affEvent) throws GNDBException {
        // Affliction events cannot become ancestors either, so the call changes nothing.
        return this;
    }

    @Override
    public IToDoListBuilder ancestor(IHusbandry husbandry) throws GNDBException {
        return this;
    }

    @Override
    public IToDoListBuilder ancestor(ISaleItem salList) throws GNDBException {
        return this;
    }

    //==========================================================================
    // Descendant management methods
    //==========================================================================

    @Override
    public boolean hasDescendant() throws GNDBException {
        // No descendants can exist, so this returns false without querying anything.
        return false;
    }

    @Override
    public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException {
        // An empty tree, matching getAncestors().
        return StoryLineTree.emptyTree();
    }

    @Override
    public boolean addDescendant(IPurchaseItem purItem) throws GNDBException {
        // Each addDescendant overload returns false to report that nothing was linked.
        return false;
    }

    @Override
    public boolean addDescendant(IGroundwork grndWk) throws GNDBException {
        // Groundwork descendants are refused and nothing is recorded.
        return false;
    }

    @Override
    public boolean addDescendant(IAfflictionEvent affEvent) throws GNDBException {
        // Affliction events are refused as descendants in the same way.
        return false;
    }

    @Override
    public boolean addDescendant(IHusbandry husbandry) throws GNDBException {
        // Husbandry records cannot be added as descendants. The separate husbandry() setter is
        // what links a husbandry to this list.
        return false;
    }

    @Override
    public boolean addDescendant(ISaleItem salList) throws GNDBException {
        // Sale items are refused as descendants, which completes the set of no-op storyline
        // methods.
        return false;
    }
}
