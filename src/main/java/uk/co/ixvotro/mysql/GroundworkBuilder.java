package uk.co.ixvotro.mysql;

import jakarta.json.JsonObject;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IGroundworkBuilder;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Builder class for groundwork objects.
 * <P> Public interface is specified by the interface definition class {@code uk.co.ixvotro.spi.IGroundworkBuilder}.
 */
final class GroundworkBuilder implements IGroundworkBuilder
{
    private static final Logger LOGGER = LogManager.getLogger();

    private IGroundwork oldInstance = null; // note that if this is an instance of java record Groundwork then the entire object is held in activityId and speciesId etc
    private boolean newInstance;
    // for ancestor
    private INotebookEntry newAncestor = null;
    private boolean changedAncestor = false;
    // id numbers
    private int id;
    private int activityId;
    private boolean changedActivityId = false;
    private Integer plantSpeciesId;
    private boolean changedPlantSpeciesId = false;
    private Integer plantVarietyId;
    private boolean changedPlantVarietyId = false;
    private Integer locationId;
    private boolean changedLocationId = false;
    // value-type
    private String quantity;
    private boolean changedQuantity = false;
    private LocalDate date;
    private boolean changedDate = false;
    // for toString and audit/logging
    private LocalDateTime lastUpdated;
    private LocalDateTime created;
    // change-flag
    private boolean somethingChanged = false;

    // comments
    private boolean changedComments = false;
    private DBCommentHandler commentHandler;

    /**
     * Constructor, to construct entirely new object.
     */
    GroundworkBuilder()
    {
        this(null);
    }

    /**
     * Constructor, to modify existing object
     */
    GroundworkBuilder(IGroundwork oldVal)
    {
        LOGGER.traceEntry("constructor(): oldVal={}", oldVal);
        // Only an existing object with an Integer key is edited in place. A null object, or one
        // without a key or with a key of another type, gives a new-record builder with id -1 and
        // today's date.
        if ((oldVal == null) || (oldVal.getKey() == null) || !(oldVal.getKey() instanceof Integer))
        {
            newInstance = true;
            oldInstance = null;
            id = -1;
            date = LocalDate.now();
            commentHandler = new DBCommentHandler(NotebookEntryType.GROUNDWORK);
        }
        else
        {
            newInstance = false;
            oldInstance = oldVal;
            // The concrete Groundwork record exposes raw ids directly. Other IGroundwork
            // implementations need their related objects resolved to keys, which is done below.
            if (oldInstance instanceof Groundwork gwb)
            {
                id = gwb.getId();
                activityId = gwb.getActivityId();
                plantSpeciesId = gwb.getPlantSpeciesId();
                plantVarietyId = gwb.getPlantVarietyId();
                locationId = gwb.getLocationId();
                date = gwb.getDate();
                quantity = gwb.getQuantity().orElse(null);
                lastUpdated = gwb.getLastUpdated();
                created = gwb.getCreated();
            }
            else
            {
                Object k = oldInstance.getKey();
                if (k == null)
                {
                    // This return leaves commentHandler null, so any later comment call on this
                    // builder would fail.
                    return; // can't be answered without a key
                }
                id = (int)k;
                IGroundworkActivity activity = oldInstance.getGroundworkActivity();
                if (activity == null)
                {
                    // An activity id of 0 marks it as unset, and canSave rejects any activityId of
                    // 0 or less.
                    activityId = 0;
                }
                else
                {
                    activityId = activity.getKey();
                }
                Object stuff = oldInstance.getPlantSpecies().orElse(null);
                if (stuff == null)
                {
                    plantSpeciesId = null;
                }
                else
                {
                    plantSpeciesId = ((IPlantSpecies) stuff).getKey();
                }
                stuff = oldInstance.getPlantVariety().orElse(null);
                if (stuff == null)
                {
                    plantVarietyId = null;
                }
                else
                {
                    plantVarietyId = ((IPlantVariety) stuff).getKey();
                }
                stuff = oldInstance.getLocation().orElse(null);
                if (stuff == null)
                {
                    locationId = null;
                }
                else
                {
                    locationId = ((ILocation) stuff).getKey();
                }
                date = oldInstance.getDate();
                quantity = oldInstance.getQuantity().orElse(null);
                lastUpdated = oldInstance.getLastUpdated();
                created = oldInstance.getCreated();
            }
            // For an existing record the comment handler is bound to its id at construction. A new
            // record gets its parent id only in save, once the insert has produced one.
            commentHandler = new DBCommentHandler(NotebookEntryType.GROUNDWORK, id);
            LOGGER.traceExit();
        }
    } // end constructor

    /**
     * Package-private method to set groundworkActivity type.
     *
     * @param typeId id of the new groundworkActivity.
     *
     * @return Groundwork builder instance to allow command-chaining
     *
     * @see #groundworkActivity(IGroundworkActivity)
     */
    IGroundworkBuilder activityId(int typeId)
    {
        LOGGER.traceEntry("activityId(): oldVal={}, newVal={}", activityId, typeId);
        if (activityId == typeId)
        {
            return this;
        }
        activityId = typeId;
        changedActivityId = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    } // end activityId(int)

    @Override
    public IGroundworkBuilder groundworkActivity(IGroundworkActivity activity)
    {
        LOGGER.traceEntry("groundworkActivity(): oldVal={}, newVal={}", activityId, activity);
        if (activity == null)
        {
            return this;
        }
        if (activityId == activity.getKey())
        {
            return this;
        }
        activityId = activity.getKey();
        changedActivityId = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    } // end groundworkActivity()

    /**
     * Package-private method to set plantSpecies type.
     *
     * @param plantSpeciesId id of the new plantSpecies.
     *
     * @return Groundwork builder instance to allow command-chaining
     *
     * @see #plantSpecies(IPlantSpecies)
     */
    IGroundworkBuilder plantSpeciesId(int plantSpeciesId)
    {
        LOGGER.traceEntry("plantSpeciesId(): oldVal={}, newVal={}", this.plantSpeciesId, plantSpeciesId);
        // Both plantSpeciesId and the parameter are unboxed here, so the comparison is by value,
        // not by reference.
        if ((this.plantSpeciesId != null) && (this.plantSpeciesId == plantSpeciesId))
        {
            return this;
        }
        this.plantSpeciesId = plantSpeciesId;
        changedPlantSpeciesId = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    } // end plantSpeciesId(int)

    @Override
    public IGroundworkBuilder plantSpecies(IPlantSpecies plantSpecies)
    {
        LOGGER.traceEntry("plantSpecies(): oldVal={}, newVal={}", plantSpeciesId, plantSpecies);
        if ((plantSpecies == null) && (plantSpeciesId == null))
        {
            return this;
        }
        if ((plantSpecies != null) && (plantSpeciesId != null) && (plantSpeciesId.equals(plantSpecies.getKey())))
        {
            return this;
        }
        // Removing the species also removes the variety, because a variety cannot stand without
        // its species.
        if (plantSpecies == null)
        {
            // removing species
            plantSpeciesId = null;
            // so also remove variety
            if (plantVarietyId != null)
            {
                // variety removal
                plantVarietyId = null;
                changedPlantVarietyId = true;
            }
        }
        else
        {
            // add new species
            plantSpeciesId = plantSpecies.getKey();
            // A new species always clears the variety, since the current variety may belong to
            // another species.
            if (plantVarietyId != null)
            {
                // remove variety, just in case it's not in sync
                plantVarietyId = null;
                changedPlantVarietyId = true;
            }
        }
        changedPlantSpeciesId = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    } // end plantSpecies()

    /**
     * Package-private method to set plantVariety type.
     *
     * @param plantVarietyId id of the new plantVariety.
     *
     * @return Groundwork builder instance to allow command-chaining
     *
     * @see #plantVariety(IPlantVariety) 
     */
    IGroundworkBuilder plantVarietyId(int plantVarietyId)
    {
        LOGGER.traceEntry("plantVarietyId(): oldVal={}, newVal={}", this.plantVarietyId, plantVarietyId);
        if ((this.plantVarietyId != null) && (this.plantVarietyId == plantVarietyId))
        {
            return this;
        }
        this.plantVarietyId = plantVarietyId;
        changedPlantVarietyId = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    } // end plantVarietyId(int)

    @Override
    public IGroundworkBuilder plantVariety(IPlantVariety plantVariety)
    {
        LOGGER.traceEntry("plantVariety(): oldVal={}, newVal={}", plantVarietyId, plantVariety);
        if ((plantVariety == null) && (plantVarietyId == null))
        {
            return this;
        }
        if ((plantVariety != null) && (plantVarietyId != null) && (plantVarietyId.equals(plantVariety.getKey())))
        {
            return this;
        }
        if (plantVariety == null)
        {
            plantVarietyId = null;
        }
        else
        {
            // Choosing a variety also sets its species, so the stored species always matches the
            // variety. The species is marked changed only when it actually differs.
            plantVarietyId = plantVariety.getKey();
            // add species, just in case not in sync
            Integer speciesId = plantVariety.getPlantSpecies().getKey();
            // This expects getPlantSpecies() of a variety to return a value, because getKey() is
            // called on it without a null check.
            if (! speciesId.equals(plantSpeciesId))
            {
                plantSpeciesId = speciesId;
                changedPlantSpeciesId = true;
            }
        }
        changedPlantVarietyId = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    } // end plantVariety()

    /**
     * Package-private method to set location type.
     *
     * @param locationId id of the new location.
     *
     * @return Groundwork builder instance to allow command-chaining
     *
     * @see #location(ILocation)
     */
    IGroundworkBuilder locationId(int locationId)
    {
        LOGGER.traceEntry("location(): oldVal={}, newVal={}", this.locationId, locationId);
        if ((this.locationId != null) && (this.locationId == locationId))
        {
            return this;
        }
        this.locationId = locationId;
        changedLocationId = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    } // end locationId(int)

    @Override
    public IGroundworkBuilder location(ILocation location)
    {
        LOGGER.traceEntry("location(): oldVal={}, newVal={}", locationId, location);
        if ((location == null) && (locationId == null))
        {
            return this;
        }
        if ((location != null) && (locationId != null) && (locationId.equals(location.getKey())))
        {
            return this;
        }
        if (location == null)
        {
            locationId = null;
        }
        else
        {
            locationId = location.getKey();
        }
        changedLocationId = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    } // end location()

    @Override
    public IGroundworkBuilder date(LocalDate val)
    {
        LOGGER.traceEntry("date(): oldVal={}, newVal={}", date, val);
        // A null date is ignored, so the date can never be cleared. Today's date is the default
        // for a new record.
        if (val == null)
        {
            return this;
        }
        if (val.equals(date))
        {
            return this;
        }
        date = val;
        changedDate = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    } // end date

    @Override
    public IGroundworkBuilder quantity(String val)
    {
        LOGGER.traceEntry("quantity(): oldVal={}, newVal={}", quantity, val);
        if ((val == null) && (quantity == null))
        {
            return this;
        }
        if ((val != null) && (val.equals(quantity)))
        {
            return this;
        }
        // Unlike date, quantity can be cleared by passing null, and that is written to the
        // database as SQL NULL.
        quantity = val; // null allowed
        changedQuantity = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    } // end quantity

    @Override
    public IGroundworkBuilder addComment(String... comments)
    {
        LOGGER.traceEntry("addComment[array]()");
        commentHandler.addComment(comments);
        // The flag is copied from the handler each time, so a later call can also reset it to
        // false if the handler reports no pending change.
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit("addComment");
        return this;
    }

    @Override
    public IGroundworkBuilder addComment(List<String> comments)
    {
        LOGGER.traceEntry("addComment<list>()");
        commentHandler.addComment(comments);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit("addComment");
        return this;
    }

    IGroundworkBuilder deleteComment(int... commentIds)
    {
        EntryMessage em = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(commentIds);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    } // end delete comment

    @Override
    public IGroundworkBuilder deleteComment(IComment... comments)
    {
        EntryMessage em = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(comments);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }

    @Override
    public IGroundworkBuilder deleteComment(List<IComment> comments)
    {
        EntryMessage em = LOGGER.traceEntry("deleteComment()");
        // A null list returns before the trace exit is logged, and the comment flag is left as it
        // was.
        if (comments == null)
        {
            // nothing to change so stop now
            return this;
        }
        commentHandler.deleteComment(comments);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    } // end deleteComment(List<IComment>)

    @Override
    public IGroundworkBuilder changeComment(IComment comment, String comtext)
    {
        EntryMessage em = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, comtext);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }

    @Override
    public IGroundworkBuilder changeComment(IComment comment, LocalDate commentDate)
    {
        EntryMessage em = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, commentDate);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }

    @Override
    public IGroundworkBuilder changeComment(IComment comment, LocalDate commentDate, String comtext)
    {
        EntryMessage em = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, commentDate, comtext);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }

    @Override
    public IGroundwork save() throws GNDBException
    {
        EntryMessage em = LOGGER.traceEntry("save()");
        // A builder for an existing record with no pending field, comment or ancestor change skips
        // the database and returns the cached instance for id.
        if ((! somethingChanged) && (! newInstance) && (! changedComments) && (! changedAncestor))
        {
            // optimisation, nothing to do
            LOGGER.traceExit("nothing changed");
            return MySQLCache.cacheGroundwork.get(id);
        }
        // start with groundwork, main object
        if (newInstance)
        {
            doInsert();
        }
        else
        {
            if (somethingChanged)
            {
                doUpdate();
            }
        }
        if (changedComments)
        {
            // A new record only has its id after doInsert, so the comment handler's parent id must
            // be set before the comments are saved.
            commentHandler.setParentId(id);
            commentHandler.save();
        }
        if (changedAncestor)
        {
            // setAncestor runs after the insert so that the story-line link uses the generated id.
            // It silently does nothing if this entry is already in a story line.
            setAncestor(newAncestor);
        }
        // finished - as this is a record, cache and old instance must be flagged replaced
        if (! newInstance)
        {
            // only if it actually changed
            if ((somethingChanged) || (changedComments))
            {
                // dropping this item from the cache means that any further requests will be fresh from the db
                MySQLCache.cacheGroundwork.remove(id);
            }
        }
        // in order to refresh everything properly, we are going to cheat somewhat
        // otherwise we risk not catching lastUpdated changes
        // ...do a fetch on the database, and use that as the new instance record
        new GroundworkLister().id(id).fetch();
        IGroundwork newVal = MySQLCache.cacheGroundwork.get(id);
        if (oldInstance != null)
        {
            // The old instance is immutable, so its holders are told it has been replaced by the
            // re-fetched copy. This must happen after the fetch, because newVal has to exist
            // first.
            oldInstance.flagReplaced(newVal);
        }

        /********************************************************************************************
         * Now all changes have been notified in the object tree, notify caches.                    *
         ********************************************************************************************/
        if (newInstance)
        {
            // A new instance only reaches here after doInsert, which requires changedActivityId,
            // so the activity id is set. Parents are told about the child only after the row and
            // the cache entry exist.
            MySQLCache.cacheGroundworkActivity.get(activityId).flagChildAdded(newVal);
            if (changedPlantSpeciesId)
            {
                if (plantSpeciesId != null)
                {
                    MySQLCache.cachePlantSpecies.get(plantSpeciesId).flagChildAdded(newVal);
                }
            }
            if (changedPlantVarietyId)
            {
                if (plantVarietyId != null)
                {
                    MySQLCache.cachePlantVariety.get(plantVarietyId).flagChildAdded(newVal);
                }
            }
        }
        else
        {
            if (changedActivityId)
            {
                if (oldInstance != null)
                {
                    MySQLCache.cacheGroundworkActivity.get(oldInstance.getGroundworkActivity().getKey()).flagChildDeleted(oldInstance);
                }
                // The new activity is read from the re-fetched newVal instead of from activityId,
                // so both sides of the move come from stored records.
                MySQLCache.cacheGroundworkActivity.get(newVal.getGroundworkActivity().getKey()).flagChildAdded(newVal);
            }
            if (changedPlantSpeciesId)
            {
                if (oldInstance != null)
                {
                    // The old parent is told to drop the old instance before the new parent adds
                    // newVal, so a species that is unchanged in value but flagged changed gets a
                    // delete followed by an add.
                    oldInstance.getPlantSpecies().ifPresent(
                    p -> {
                        MySQLCache.cachePlantSpecies.get(p.getKey()).flagChildDeleted(oldInstance);
                    }
                    );
                }
                newVal.getPlantSpecies().ifPresent(
                p -> {
                    MySQLCache.cachePlantSpecies.get(p.getKey()).flagChildAdded(newVal);
                }
                );
            }
            if (changedPlantVarietyId)
            {
                if (oldInstance != null)
                {
                    oldInstance.getPlantVariety().ifPresent(
                    p -> {
                        MySQLCache.cachePlantVariety.get(p.getKey()).flagChildDeleted(oldInstance);
                    }
                    );
                }
                newVal.getPlantVariety().ifPresent(
                p -> {
                    MySQLCache.cachePlantVariety.get(p.getKey()).flagChildAdded(newVal);
                }
                );
            }
        }
        // all done
        oldInstance = newVal; // later saves, deletes and story-line calls act on the saved record
        newInstance = false;
        somethingChanged = false;
        changedComments = false;
        changedAncestor = false;
        changedActivityId = false;
        changedPlantSpeciesId = false;
        changedPlantVarietyId = false;
        // The comment handler is pointed at the id and saved here even when no comment changed.
        commentHandler.setParentId(id);
        commentHandler.save();
        changedDate = false;
        changedQuantity = false;
        LOGGER.traceExit(em);
        return newVal;
    } // end save()

    @Override
    public boolean needSave()
    {
        // Only reports whether there is work to do. canSave decides whether that work is valid.
        return (somethingChanged || changedComments || changedAncestor);
    } // end ready to save

    @Override
    public boolean canSave()
    {
        LOGGER.traceEntry("canSave(): newInstance={}", newInstance);
        if ((! needSave()) && (! newInstance))
        {
            return true; // no work, nothing to break
        }
        // The activity is required. 0 is the unset value, and negative ids are rejected too.
        if (activityId <= 0)
        {
            LOGGER.debug("activityId not set");
            return false;
        }
        // These are reference comparisons against the LocalDate constants, so only those exact
        // instances are caught as placeholder dates.
        if ((date == null) || (date == LocalDate.MAX) || (date == LocalDate.MIN))
        {
            LOGGER.debug("date not set");
            return false;
        }
        return true; // all check passed
    } // end canSave

    @Override
    public boolean canDelete() throws GNDBException
    {
        EntryMessage em = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);
        if (newInstance)
        {
            // can't delete new objects as they don't exist yet
            return LOGGER.traceExit(em, false);
        }
        String query;
        boolean readValue = false;
        try (   Connection con = DBConnection.getConnection();
                Statement statement = con.createStatement(); )
        {
            // The same existence test is written for each database engine. HSQLDB needs a FROM
            // clause, supplied here by a one-row VALUES table, and SQL Server needs CASE because
            // EXISTS cannot be selected as a value there.
            switch (DBConnection.DB_IN_USE)
            {
                case MariaDB:
                case MySQL: // fall-through
                    query = "select exists (select 1 from storylineindex where "
                        + "(ancestorId = " + id
                        + " and ancestorType = 'GW') "
                        + "or "
                        + "(descendantId = " + id
                        + " and descendantType = 'GW')) as fred";
                    break;
                case hsqldb:
                    query = "select exists (select 1 from storylineindex where "
                        + "(ancestorId = " + id
                        + " and ancestorType = 'GW') "
                        + "or "
                        + "(descendantId = " + id
                        + " and descendantType = 'GW')) as fred from (values(99))";
                    break;
                case MSSQLServer:
                    query = "select CASE WHEN EXISTS (select 1 from storylineindex where "
                        + "(ancestorId = " + id
                        + " and ancestorType = 'GW') "
                        + "OR "
                        + "(descendantId = " + id
                        + " and descendantType = 'GW')) THEN 1 ELSE 0 END as fred";
                    break;
                default:
                    LOGGER.error("canDelete(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("AfflictionBuilder: canDelete(): no known RDBMS"));
            }
            LOGGER.debug("canDelete(): query: {}", query);
            ResultSet rs = statement.executeQuery(query);
            rs.next();
            readValue = rs.getBoolean("fred");
            LOGGER.debug("canDelete(): readValue: {}", readValue);
            // Any story-line link, whether as ancestor or as descendant, blocks deletion, because
            // removing the row would leave a dangling index entry.
            if (readValue)
            {
                // there is data in storylineindex, so can't be deleted
                return LOGGER.traceExit(em, false);
            }
            statement.close();
        }
        catch (SQLException se)
        {
            LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", se.getErrorCode(), se.getSQLState(), se.getMessage());
            throw new GNDBException(se, se.getErrorCode(), se.getSQLState());
        }
        // all checks passed, ready to delete.
        return LOGGER.traceExit(em, !readValue);
    } // end canDelete

    @Override
    public void delete() throws GNDBException
    {
        EntryMessage em = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
        if (newInstance)
        {
            // nothing to do
            return;
        }
        if (! canDelete())
        {
            // nothing to do
            return;
        }
        int literalId = id;
        String query = "";
        int readValue = 0;
        // delete the main record first
        query = "delete from groundwork where groundWorkId = " + literalId;
        LOGGER.debug("delete(): query: {}", query);
        try (   Connection con = DBConnection.getConnection();
                Statement statement = con.createStatement(); )
        {
            readValue = statement.executeUpdate(query);
            LOGGER.debug("delete(): result: {}", readValue);
            // Comments are removed only when the groundwork row was actually deleted, so an id
            // that matches no row leaves comments untouched.
            if (readValue > 0)
            {
                query = "delete from comment where ownerId = " + literalId + " and ownerType = 'GW'";
                int result;
                result = statement.executeUpdate(query);
                LOGGER.debug("delete() comments: result: {}", result);
            }
            statement.close();
        }
        catch (SQLException se)
        {
            LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", se.getErrorCode(), se.getSQLState(), se.getMessage());
            throw new GNDBException(se, se.getErrorCode(), se.getSQLState());
        }

        // finished - notify anything relying on this to exist
        if (readValue > 0)
        {
            // only if it actually got deleted
            oldInstance.flagDeleted();
            MySQLCache.cacheGroundwork.remove(id);
            MySQLCache.cacheGroundworkActivity.get(oldInstance.getGroundworkActivity().getKey()).flagChildDeleted(oldInstance);
            oldInstance.getPlantSpecies().ifPresent(
            p -> {
                MySQLCache.cachePlantSpecies.get(p.getKey()).flagChildDeleted(oldInstance);
            }
            );
            oldInstance.getPlantVariety().ifPresent(
            p -> {
                MySQLCache.cachePlantVariety.get(p.getKey()).flagChildDeleted(oldInstance);
            }
            );
        }

        // all done
        oldInstance = null;
        LOGGER.traceExit(em);
    } // end DELETE()

    /**
     * Method to update groundwork on the DB, with a minimal update query. Should only be used where
     * something has actually changed.
     */
    private void doUpdate() throws GNDBException
    {
        EntryMessage em = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);
        if (newInstance)
        {
            // a new instance has nothing to update
            return;
        }
        if (! somethingChanged)
        {
            return; // nothing to do
        }
        StringBuilder query = new StringBuilder("update groundwork set ");
        // JDBC parameter indexes start at 1. They are set in the same order the columns were
        // appended above, so the two sequences must be kept in step.
        int paramIndex = 1; // because all query parameters start from 1, not 0

        if (changedActivityId)
        {
            query.append("activityId = ?, ");
        }
        if (changedPlantSpeciesId)
        {
            query.append("plantSpeciesId = ?, ");
        }
        if (changedPlantVarietyId)
        {
            query.append("plantVarietyId = ?, ");
        }
        if (changedLocationId)
        {
            query.append("locationId = ?, ");
        }
        if (changedDate)
        {
            query.append("date = ?, ");
        }
        if (changedQuantity)
        {
            query.append("quantity = ?, ");
        }
        // At least one column flag is set whenever somethingChanged is true, so trimming the final
        // ", " leaves a valid SET list.
        query.delete(query.length() - 2, query.length()); // remove final ", "
        // The id is written straight into the text, because it comes from the builder and not from
        // caller input.
        query.append(" where groundWorkId = ").append(id);
        LOGGER.debug("doUpdate(): query={} ", query.toString());
        try (   Connection con = DBConnection.getConnection();
                PreparedStatement ps = con.prepareStatement(query.toString()); )
        {
            paramIndex = 1; // first parameter
            if (changedActivityId)
            {
                LOGGER.debug("doUpdate(): param {}={}", paramIndex, activityId);
                ps.setInt(paramIndex++, activityId);
            }
            if (changedPlantSpeciesId)
            {
                if (plantSpeciesId == null)
                {
                    LOGGER.debug("doUpdate(): param {} null", paramIndex);
                    ps.setNull(paramIndex++, Types.INTEGER);
                }
                else
                {
                    LOGGER.debug("doUpdate(): param {}={}", paramIndex, plantSpeciesId);
                    ps.setInt(paramIndex++, plantSpeciesId);
                }
            }
            if (changedPlantVarietyId)
            {
                if (plantVarietyId == null)
                {
                    LOGGER.debug("doUpdate(): param {} null", paramIndex);
                    ps.setNull(paramIndex++, Types.INTEGER);
                }
                else
                {
                    LOGGER.debug("doUpdate(): param {}={}", paramIndex, plantVarietyId);
                    ps.setInt(paramIndex++, plantVarietyId);
                }
            }
            if (changedLocationId)
            {
                if (locationId == null)
                {
                    LOGGER.debug("doUpdate(): param {} null", paramIndex);
                    ps.setNull(paramIndex++, Types.INTEGER);
                }
                else
                {
                    LOGGER.debug("doUpdate(): param {}={}", paramIndex, locationId);
                    ps.setInt(paramIndex++, locationId);
                }
            }
            if (changedDate)
            {
                LOGGER.debug("doUpdate(): param {}={}", paramIndex, Date.valueOf(date));
                // The date is converted with the JVM default calendar, so the stored day is the
                // local calendar date.
                ps.setDate(paramIndex++, Date.valueOf(date), Calendar.getInstance());
            }
            if (changedQuantity)
            {
                if (quantity == null)
                {
                    LOGGER.debug("doUpdate(): param {} null", paramIndex);
                    ps.setNull(paramIndex++, Types.VARCHAR);
                }
                else
                {
                    LOGGER.debug("doUpdate(): param {}={}", paramIndex, quantity);
                    ps.setString(paramIndex++, quantity);
                }
            }
            ps.executeUpdate();
            // skip the stuff about getting lastUpdated because we always do a full re-fetch
        }
        catch (SQLException se)
        {
            LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", se.getErrorCode(), se.getSQLState(), se.getMessage());
            throw new GNDBException(se, se.getErrorCode(), se.getSQLState());
        }
        LOGGER.traceExit(em);
    } // end doUpdate()

    /**
     * Method to insert a new record on the DB, from a new builder. Will throw an error if
     * the record cannot be saved, or if not in a state to need to be saved.
     */
    private void doInsert() throws GNDBException
    {
        EntryMessage em = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
        if (! newInstance)
        {
            // nothing to do
            return;
        }
        if (! canSave())
        {
            // things not set as required
            throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
        }
        // changedActivityId is needed on top of canSave's activityId check, because only flagged
        // columns would otherwise be written. activityId and date are always written on insert.
        if (! changedActivityId)
        {
            // missing required data
            throw LOGGER.throwing(Level.ERROR, new IllegalStateException("GroundworkBuilder: doInsert(): activityId unspecified"));
        }
        StringBuilder query = new StringBuilder("insert into groundwork (");
        int paramIndex = 1;
        int newId = 0;

        query.append("activityId, ");
        query.append("date, ");
        if (changedPlantSpeciesId)
        {
            query.append("plantSpeciesId, ");
        }
        if (changedPlantVarietyId)
        {
            query.append("plantVarietyId, ");
        }
        if (changedLocationId)
        {
            query.append("locationId, ");
        }
        if (changedQuantity)
        {
            query.append("quantity, ");
        }
        // Replaces the trailing ", " after the column list. The list is never empty, because
        // activityId and date are always included.
        query.replace(query.length() - 2, query.length(), ") values (");
        query.append("?, "); // activityId
        query.append("?, ");
        if (changedPlantSpeciesId)
        {
            query.append("?, ");
        }
        if (changedPlantVarietyId)
        {
            query.append("?, ");
        }
        if (changedLocationId)
        {
            query.append("?, ");
        }
        if (changedQuantity)
        {
            query.append("?, "); // quantity
        }
        query.replace(query.length() - 2, query.length(), ")");

        LOGGER.debug("doInsert(): query={}", query.toString());
        try (   Connection con = DBConnection.getConnection();
                PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);) // NOSONAR
        {
            paramIndex = 1;
            LOGGER.debug("doInsert(): param {}={}", paramIndex, activityId);
            ps.setInt(paramIndex++, activityId);
            LOGGER.debug("doInsert(): param {}={}", paramIndex, Date.valueOf(date));
            ps.setDate(paramIndex++, Date.valueOf(date), Calendar.getInstance());
            if (changedPlantSpeciesId)
            {
                if (plantSpeciesId == null)
                {
                    LOGGER.debug("doInsert(): param {} null", paramIndex);
                    ps.setNull(paramIndex++, Types.INTEGER);
                }
                else
                {
                    LOGGER.debug("doInsert(): param {}={}", paramIndex, plantSpeciesId);
                    ps.setInt(paramIndex++, plantSpeciesId);
                }
            }
            if (changedPlantVarietyId)
            {
                if (plantVarietyId == null)
                {
                    LOGGER.debug("doInsert(): param {} null", paramIndex);
                    ps.setNull(paramIndex++, Types.INTEGER);
                }
                else
                {
                    LOGGER.debug("doInsert(): param {}={}", paramIndex, plantVarietyId);
                    ps.setInt(paramIndex++, plantVarietyId);
                }
            }
            if (changedLocationId)
            {
                if (locationId == null)
                {
                    LOGGER.debug("doInsert(): param {} null", paramIndex);
                    ps.setNull(paramIndex++, Types.INTEGER);
                }
                else
                {
                    LOGGER.debug("doInsert(): param {}={}", paramIndex, locationId);
                    ps.setInt(paramIndex++, locationId);
                }
            }
            if (changedQuantity)
            {
                if (quantity == null)
                {
                    LOGGER.debug("doInsert(): param {} null", paramIndex);
                    ps.setNull(paramIndex++, Types.VARCHAR);
                }
                else
                {
                    LOGGER.debug("doInsert(): param {}={}", paramIndex, quantity);
                    ps.setString(paramIndex++, quantity);
                }
            }
            ps.executeUpdate(); // now execute, having set all parameters
            // An insert of a single row returns one generated key, which becomes this builder's
            // id. Later steps in save rely on it.
            ResultSet rs = ps.getGeneratedKeys(); // just created by the execution, so should only contain one entry
            rs.next();
            newId = rs.getInt(1);
            LOGGER.debug("doInsert(): newId: {}", newId);
            id = newId;
            // skip the stuff about getting lastUpdated because we always do a full re-fetch
        }
        catch (SQLException se) // catches from Connection and PreparedStatement
        {
            LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", se.getErrorCode(), se.getSQLState(), se.getMessage());
            throw new GNDBException(se, se.getErrorCode(), se.getSQLState());
        }
        LOGGER.traceExit(em);
    } // end doInsert()

    /**
     * Bulk-loads Groundwork rows and their comments from a JSON dump, keeping the original ids and
     * timestamps. An empty list does nothing. A non-DUMP object, a wrong class or a missing id
     * throws IllegalArgumentException, and that is not wrapped in GNDBException.
     */
    void restoreJsonDump(List<JsonObject> jObList) throws GNDBException
    {
        LOGGER.traceEntry("restoreJsonDump(list JSON)");
        if (jObList.isEmpty())
        {
            // optimisation, nothing to do
            return;
        }
        Groundwork generator = null;
        int paramIndex = 1;

        StringBuilder query = new StringBuilder("insert into groundwork (");
        query.append("groundWorkId, ");
        query.append("activityId, ");
        query.append("plantSpeciesId, ");
        query.append("plantVarietyId, ");
        query.append("locationId, ");
        query.append("date, ");
        query.append("quantity, ");
        query.append("lastUpdated, ");
        query.append("created) ");
        if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb)
        {
            // HSQLDB needs this clause to accept an explicit value for the generated identity
            // column; without it the dumped groundWorkId cannot be restored.
            query.append(" overriding system value ");
        }
        query.append(" values (");
        query.append("?, "); // id
        query.append("?, ");
        query.append("?, ");
        query.append("?, ");
        query.append("?, ");
        query.append("?, ");
        query.append("?, ");
        query.append("?, ");
        query.append("?) ");

        LOGGER.debug("restoreJsonDump(): query={}", query.toString());
        try (   Connection con = DBConnection.getConnection();
                PreparedStatement ps = con.prepareStatement(query.toString())) // NOSONAR
        {
            // this try-block is over ALL the batch
            con.setAutoCommit(false);
            int counter = 0;
            boolean changesMade = false;
            
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer)
            {
                // MS SQL Server refuses explicit values for an identity column unless
                // IDENTITY_INSERT is ON for that table, so the dumped groundWorkId can only be
                // written after this. It stays ON for the connection until switched off again.
                con.createStatement().execute("SET IDENTITY_INSERT groundwork ON");
            }
            for (JsonObject job : jObList)
            {
                // A missing JsonMode or JsonNBClass defaults to the expected value, so only an
                // explicit wrong value is rejected.
                if (! "DUMP".equals(job.getString("JsonMode", "DUMP")))
                {
                    LOGGER.error("Groundwork DUMP object is not DUMP");
                    throw new IllegalArgumentException("Groundwork DUMP object is not DUMP");
                }
                if (! "Groundwork".equals(job.getString("JsonNBClass", "Groundwork")))
                {
                    LOGGER.error("Groundwork DUMP object is not Groundwork");
                    throw new IllegalArgumentException("Groundwork DUMP object is not Groundwork");
                }
                
                generator = new Groundwork(job);
                // A dump row must carry its own id, because the id is written explicitly and other
                // rows, such as comments and story lines, refer to it.
                if (generator.getId() <= 0)
                {
                    LOGGER.error("Groundwork DUMP object does not have an id");
                    throw new IllegalArgumentException("Groundwork DUMP object does not have an id");
                }

                paramIndex = 1;
                LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, generator.getId());
                ps.setInt(paramIndex++, generator.getId());

                LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, generator.getActivityId());
                ps.setInt(paramIndex++, generator.getActivityId());
                if (generator.getPlantSpeciesId() == null)
                {
                    LOGGER.debug("restoreJsonDump(): param {} null", paramIndex);
                    ps.setNull(paramIndex++, Types.INTEGER);
                }
                else
                {
                    LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, generator.getPlantSpeciesId());
                    ps.setInt(paramIndex++, generator.getPlantSpeciesId());
                }
                if (generator.getPlantVarietyId() == null)
                {
                    LOGGER.debug("restoreJsonDump(): param {} null", paramIndex);
                    ps.setNull(paramIndex++, Types.INTEGER);
                }
                else
                {
                    LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, generator.getPlantVarietyId());
                    ps.setInt(paramIndex++, generator.getPlantVarietyId());
                }
                if (generator.getLocationId() == null)
                {
                    LOGGER.debug("restoreJsonDump(): param {} null", paramIndex);
                    ps.setNull(paramIndex++, Types.INTEGER);
                }
                else
                {
                    LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, generator.getLocationId());
                    ps.setInt(paramIndex++, generator.getLocationId());
                }
                LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, generator.getDate());
                ps.setDate(paramIndex++, Date.valueOf(generator.getDate()), Calendar.getInstance());
                // An empty quantity is stored as SQL NULL, not as an empty string.
                if (generator.getQuantity().isEmpty())
                {
                    LOGGER.debug("doJsonInsert(): param {} null", paramIndex);
                    ps.setNull(paramIndex++, Types.VARCHAR);
                }
                else
                {
                    LOGGER.debug("doJsonInsert(): param {}={}", paramIndex, generator.getQuantity().get());
                    ps.setString(paramIndex++, generator.getQuantity().get());
                }
                LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, generator.getLastUpdated());
                // Timestamp.valueOf throws a NullPointerException on null, so every dumped row
                // must carry both lastUpdated and created.
                ps.setTimestamp(paramIndex++, Timestamp.valueOf(generator.getLastUpdated()));
                LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, generator.getCreated());
                ps.setTimestamp(paramIndex++, Timestamp.valueOf(generator.getCreated()));

                ps.executeUpdate();

                // now process the attendant comments for this Groundwork
                // IDENTITY_INSERT is switched OFF while the comments are inserted
                if (! generator.getComments().isEmpty())
                {
                    if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer)
                    {
                        // MS SQL Server allows IDENTITY_INSERT on only one table per session, so
                        // it must be switched off here before comments are inserted on the same
                        // connection. It is switched back on before the next Groundwork row.
                        con.createStatement().execute("SET IDENTITY_INSERT groundwork OFF");
                    }

                    // The comments go through the same connection, so they belong to the same
                    // uncommitted transaction as the Groundwork rows and are committed with the
                    // next batch.
                    new CommentBuilder(NotebookEntryType.GROUNDWORK, generator.getId()).doJsonInsert(generator.getComments(), con);

                    if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer)
                    {
                        con.createStatement().execute("SET IDENTITY_INSERT groundwork ON");
                    }
                }

                changesMade = true;
                counter++;
                // Commits every 51 rows, since the counter must pass 50 before a commit. Rows
                // after the last commit are left to the commit after the loop, which changesMade
                // guards.
                if (counter > 50)
                {
                    con.commit();
                    counter = 0;
                    changesMade = false;
                }
            } // loop for batch values

            // if there were extra rows since the last batch, then execute them
            if (changesMade)
            {
                con.commit();
            }

            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer)
            {
                con.createStatement().execute("SET IDENTITY_INSERT groundwork OFF");
            }
        }
        catch (SQLException se) // SQLException including from Connection and PreparedStatement or ResultSet
        {
            LOGGER.error("restoreJsonDump(): SQLException: errorCode: {}, SQLstate: {}, message: {}", se.getErrorCode(), se.getSQLState(), se.getMessage());
            throw new GNDBException(se, se.getErrorCode(), se.getSQLState());
        }
    } // end restoreJsonDump

    /*
     * methods relating to stories
     */
    @Override
    public boolean hasAncestor() throws GNDBException
    {
        if (newInstance)
        {
            return false;
        }
        // Asks the story-line index about the stored record. A new instance is never in a story
        // line.
        return new StoryLineIndexLister().hasAncestor(oldInstance);
    } // end hasAncestor()

    @Override
    public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException
    {
        if (newInstance)
        {
            return StoryLineTree.emptyTree();
        }
        return new StoryLineIndexLister().getAncestors(oldInstance);
    } // end getAncestors()

    @Override
    public IGroundworkBuilder ancestor(IPurchaseItem ancestor) throws GNDBException
    {
        // An entry can join a story line only once. If it already has an ancestor or a descendant,
        // the request is ignored and the chain continues.
        if (hasAncestor() || hasDescendant())
        {
            // no-op, is normally called as part of a chain so returning null is
            // inappropriate behaviour
            return this;
        }
        // The ancestor is only recorded here. The link is written in save, after any insert has
        // produced an id.
        newAncestor = ancestor; // the act of calling this method implies intent
        changedAncestor = true;
        return this;
    } // end ancestor(IPurchaseItem)

    @Override
    public IGroundworkBuilder ancestor(IGroundwork ancestor) throws GNDBException
    {
        if (hasAncestor() || hasDescendant())
        {
            // no-op, is normally called as part of a chain so returning null is
            // inappropriate behaviour
            return this;
        }
        newAncestor = ancestor; // the act of calling this method implies intent
        changedAncestor = true;
        return this;
    } // end ancestor(IGroundwork)

    @Override
    public IGroundworkBuilder ancestor(IAfflictionEvent ancestor) throws GNDBException
    {
        if (hasAncestor() || hasDescendant())
        {
            // no-op, is normally called as part of a chain so returning null is
            // inappropriate behaviour
            return this;
        }
        newAncestor = ancestor; // the act of calling this method implies intent
        changedAncestor = true;
        return this;
    } // end ancestor(IAfflictionEvent)

    @Override
    public IGroundworkBuilder ancestor(IHusbandry ancestor) throws GNDBException
    {
        if (hasAncestor() || hasDescendant())
        {
            // no-op, is normally called as part of a chain so returning null is
            // inappropriate behaviour
            return this;
        }
        newAncestor = ancestor; // the act of calling this method implies intent
        changedAncestor = true;
        return this;
    } // end ancestor(IHusbandry)

    /**
     * Private method, called from save() to record the ancestor set by the ancestor setters.
     *
     * @param ancestorRecord the actual ancestor object.
     *
     * @return false if this entry is already in a story line, otherwise the result of adding it as a descendant of the ancestor
     *
     * @throws GNDBException if unable to add as ancestor
     */
    private boolean setAncestor(INotebookEntry ancestorRecord) throws GNDBException
    {
        if (hasAncestor() || hasDescendant())
        {
            // already part of a story line
            return false;
        }
        // This entry is added as a descendant of the ancestor, typed as GROUNDWORK under its
        // current id.
        return new StoryLineIndexBuilder().addDescendant(ancestorRecord.getType(), ancestorRecord.getKey(), NotebookEntryType.GROUNDWORK, id);
    } // end setAncestor()

    @Override
    public void dropLeaf() throws GNDBException
    {
        LOGGER.traceEntry("dropLeaf(): newInstance={}", newInstance);
        if (newInstance)
        {
            // nothing to do
            return;
        }
        // Only a leaf can be dropped, meaning an entry that has an ancestor and no descendants.
        if (hasDescendant())
        {
            // can't do this operation
            return;
        }
        if (! hasAncestor())
        {
            // nothing to do
            return;
        }
        new StoryLineIndexBuilder().dropLeaf(NotebookEntryType.GROUNDWORK, id);
    } // end dropLeaf()

    @Override
    public boolean hasDescendant() throws GNDBException
    {
        if (newInstance)
        {
            // a new object cannot have descendants;
            // ...and besides, how did someone obtain an instance to ask with?
            return false;
        }
        return new StoryLineIndexLister().hasDescendant(oldInstance);
    } // end hasDescendant()

    @Override
    public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException
    {
        if (newInstance)
        {
            // a new object cannot have descendants;
            // ...and besides, how did someone obtain an instance to ask with?
            return StoryLineTree.emptyTree();
        }
        return new StoryLineIndexLister().getDescendants(oldInstance);
    } // end getDescendants()

    /**
     * Create a new StoryLineIndex table record, between this GROUNDWORK and
     * the specified descendant.
     *
     * @param descendant existing record GROUNDWORK to create as descendant
     *
     * @return result of createDescendant as false if a record couldn't be created, true if it
     * was created and saved correctly
     *
     * @throws GNDBException if something goes wrong at the database-end.
     */
    @Override
    public boolean addDescendant(IGroundwork descendant) throws GNDBException
    {
        LOGGER.debug("addDescendant(): descendant: {}", descendant);
        if (newInstance)
        {
            // no-op because if still a new instance then it has no id
            return false;
        }
        // An id of 0 or less has no stored row to link from, so no index record is made.
        if (id <= 0)
        {
            // no-op...
            return false;
        }

        // because we are not initialised with the other side of the descendant/ancestor
        // relationship, we need to make a new borrowed instance
        // finally, check whether descendant already has an ancestor
        GroundworkBuilder darb = new GroundworkBuilder(descendant);
        if (darb.hasAncestor() || darb.hasDescendant())
        {
            return false;
        }
        return new StoryLineIndexBuilder().addDescendant(NotebookEntryType.GROUNDWORK, id, descendant.getType(), descendant.getKey());
    } // end addDescendant(GW)

    /**
     * Create a new StoryLineIndex table record, between this GROUNDWORK and
     * the specified descendant.
     *
     * @param descendant existing record AFFLICTION EVENT to create as descendant
     *
     * @return result of createDescendant as false if a record couldn't be created, true if it
     * was created and saved correctly
     *
     * @throws GNDBException if something goes wrong at the database-end.
     */
    @Override
    public boolean addDescendant(IAfflictionEvent descendant) throws GNDBException
    {
        LOGGER.debug("addDescendant(): descendant: {}", descendant);
        if (newInstance)
        {
            // no-op because if still a new instance then it has no id
            return false;
        }
        if (id <= 0)
        {
            // no-op...
            return false;
        }

        // because we are not initialised with the other side of the descendant/ancestor
        // relationship, we need to make a new borrowed instance
        // finally, check whether descendant already has an ancestor
        AfflictionEventBuilder darb = new AfflictionEventBuilder(descendant);
        if (darb.hasAncestor() || darb.hasDescendant())
        {
            return false;
        }
        return new StoryLineIndexBuilder().addDescendant(NotebookEntryType.GROUNDWORK, id, descendant.getType(), descendant.getKey());
    } // end addDescendant(AE)

    @Override
    public boolean addDescendant(IHusbandry descendant) throws GNDBException
    {
        LOGGER.debug("addDescendant(): descendant: {}", descendant);
        if (newInstance)
        {
            // no-op because if still a new instance then it has no id
            return false;
        }
        if (id <= 0)
        {
            // no-op...
            return false;
        }

        // because we are not initialised with the other side of the descendant/ancestor
        // relationship, we need to make a new borrowed instance
        // finally, check whether descendant already has an ancestor
        HusbandryBuilder darb = new HusbandryBuilder(descendant);
        if (darb.hasAncestor() || darb.hasDescendant())
        {
            return false;
        }
        return new StoryLineIndexBuilder().addDescendant(NotebookEntryType.GROUNDWORK, id, descendant.getType(), descendant.getKey());
    } // end addDescendant(husbandry)

    @Override
    public boolean addDescendant(ISaleItem descendant) throws GNDBException
    {
        LOGGER.debug("addDescendant(): descendant: {}", descendant);
        if (newInstance)
        {
            // no-op because if still a new instance then it has no id
            return false;
        }
        if (id <= 0)
        {
            // no-op...
            return false;
        }

        // because we are not initialised with the other side of the descendant/ancestor
        // relationship, we need to make a new borrowed instance
        // finally, check whether descendant already has an ancestor
        SaleItemBuilder darb = new SaleItemBuilder(descendant);
        if (darb.hasAncestor() || darb.hasDescendant())
        {
            return false;
        }
        return new StoryLineIndexBuilder().addDescendant(NotebookEntryType.GROUNDWORK, id, descendant.getType(), descendant.getKey());
    } // end addDescendant(saleItem)

} // end class GroundworkBuilder
