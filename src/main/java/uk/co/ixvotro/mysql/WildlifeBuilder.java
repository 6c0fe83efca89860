package uk.co.ixvotro.mysql;

import jakarta.json.JsonObject;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.IWildlife;
import uk.co.ixvotro.spi.IWildlifeBuilder;
import uk.co.ixvotro.spi.IWildlifeSpecies;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Implements IWildlifeBuilder.
 */
final class WildlifeBuilder implements IWildlifeBuilder {
    private final static Logger LOGGER = LogManager.getLogger();
    
    private IWildlife oldInstance = null;    
    private boolean newInstance;
    private boolean changedAncestor = false;
    
    private int id;
    private int wildlifeSpeciesId;
    private boolean changedWildlifeSpeciesId = false;
    private Integer locationId;
    private boolean changedLocationId = false;
    private LocalDate date;
    private boolean changedDate = false;
    private String variety;
    private boolean changedVariety = false;
    private LocalDateTime lastUpdated;
    private LocalDateTime created;
    // Flag indicating something has changed
    private boolean somethingChanged = false;
    
    private boolean changedComments = false;
    private DBCommentHandler commentHandler;
    
    /**
     * Constructor for new instances.
     */
    WildlifeBuilder() {
        this(null);
    }
    
    /**
     * Constructor for an old instance.
     * @param oldVal Wildlife
     */
    WildlifeBuilder(IWildlife oldVal) {
        LOGGER.traceEntry("constructor(): oldVal={}", oldVal);
        // Only an object with an Integer key is treated as an existing row. Anything else,
        // including null, becomes a new instance.
        if (oldVal != null && oldVal.getKey() != null 
                && oldVal.getKey() instanceof Integer) {
            newInstance = false;
            this.oldInstance = oldVal;
            // For the concrete Wildlife class the raw ids are read directly. Other implementations
            // are converted through their species and location objects.
            if (oldVal instanceof Wildlife) {
                Wildlife old = (Wildlife)oldVal;
                this.id = old.getId();
                this.wildlifeSpeciesId = old.getWildlifeSpeciesId();
                this.locationId = old.getLocationId();
                this.date = old.getDate();
                this.variety = old.getVariety().orElse(null);
                this.lastUpdated = old.getLastUpdated();
                this.created = old.getCreated();
            } else {    // Shouldn't happen
                Integer temp;
                temp = oldVal.getKey();
                // A null key should not reach here, because the outer test already rejects it. The
                // early return would skip creating the comment handler.
                if (temp == null) return;
                if (temp instanceof Integer) this.id = temp;
                IWildlifeSpecies thisSpecies = oldVal.getWildlifeSpecies();
                if (thisSpecies == null) this.wildlifeSpeciesId = 0;
                else this.wildlifeSpeciesId = thisSpecies.getKey();
                ILocation tempLoc = oldVal.getLocation().orElse(null);
                if (tempLoc == null) this.locationId = null;
                else this.locationId = tempLoc.getKey();
                this.date = oldVal.getDate();
                this.variety = oldVal.getVariety().orElse(null);
                this.lastUpdated = oldVal.getLastUpdated();
                this.created = oldVal.getCreated();
            }
            // The handler is bound to the existing id so comment changes attach to this row.
            commentHandler = new DBCommentHandler(NotebookEntryType.WILDLIFE, id);
            LOGGER.traceExit();
            return;
        }
        // New instance only from here on
        newInstance = true;
        this.oldInstance = null;
        // A new instance uses -1 until doInsert replaces it with the generated key. The date
        // defaults to today.
        this.id = -1;
        this.date = LocalDate.now();
        commentHandler = new DBCommentHandler(NotebookEntryType.WILDLIFE);
    }
    
    /**
     * Specify the wildlife species of this instance.
     * This internal method is called when reading data from the DB.
     * @param newVal int
     * @return IWildlifeBuilder
     */
    IWildlifeBuilder wildlifeSpeciesId(int newVal) {
        LOGGER.traceEntry("wildlifeSpeciesId(): oldVal={}, newVal={}", this.wildlifeSpeciesId, newVal);
        if (this.wildlifeSpeciesId == newVal) return this;
        this.wildlifeSpeciesId = newVal;
        this.changedWildlifeSpeciesId = true;
        this.somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }
    
    /**
     * Specify the wildlife species of this instance.
     * CAn be omitted for existing instances.
     * @param newVal IWildlifeSpecies
     * @return IWildlifeBuilder
     */
    @Override
    public IWildlifeBuilder wildlifeSpecies(IWildlifeSpecies newVal) {
        LOGGER.traceEntry("wildlifeSpecies(): oldVal={}, newVal={}", this.wildlifeSpeciesId, newVal);
        // Null is ignored, so an existing species link cannot be removed through this method.
        if (newVal == null) return this;
        if (this.wildlifeSpeciesId == (int)newVal.getKey()) return this;
        this.wildlifeSpeciesId = newVal.getKey();
        this.changedWildlifeSpeciesId = true;
        this.somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }
    
    /**
     * Specify the location ID of this instance.
     * This internal method is called when reading data from the DB.
     * @param newVal int
     * @return IWildlifeBuilder
     */
    IWildlifeBuilder locationId(int newVal) {
        LOGGER.traceEntry("location(): oldVal={}, newVal={}", this.locationId, newVal);
        // A null current location always counts as a change, so the new id is recorded.
        if (this.locationId != null && this.locationId == newVal) return this;
        this.locationId = newVal;
        this.changedLocationId = true;
        this.somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }
    
    /**
     * Specify the location of this instance.
     * @param newVal ILocation; may be null for existing values.
     * @return IWildlifeBuilder
     */
    @Override
    public IWildlifeBuilder location(ILocation newVal) {
        LOGGER.traceEntry("location(): oldVal={}, newVal={}", this.locationId, newVal);
        // Null means "no location", which is cleared to SQL NULL on save. It is treated as a
        // change only if a location was set before.
        if (newVal == null && this.locationId == null) return this;
        if (newVal != null && this.locationId != null) {
            if (this.locationId.equals(newVal.getKey())) return this;
        }
        if (newVal == null) this.locationId = null;
        else this.locationId = newVal.getKey();
        this.changedLocationId = true;
        this.somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }
    
    /**
     * Specify the date of this instance.
     * @param newVal LocalDate
     * @return IWildlifeBuilder
     */
    @Override
    public IWildlifeBuilder date(LocalDate newVal) {
        LOGGER.traceEntry("date(): oldVal={}, newVal={}", this.date, newVal);
        // Null is ignored rather than clearing the date, because the date is mandatory.
        if (newVal == null) return this;
        if (newVal.equals(this.date)) return this;
        this.date = newVal;
        this.changedDate = true;
        this.somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }
    
    /**
     * Specify a description of the variety of wildlife sighted for this 
     * instance.
     * @param newVal String; may be null for existing values.
     * @return IWildlifeBuilder
     */
    @Override
    public IWildlifeBuilder variety(String newVal) {
        LOGGER.traceEntry("variety(): oldVal={}, newVal={}", this.variety, newVal);
        // Unlike date, null clears the variety, and that is written as SQL NULL on save.
        if (newVal == null && this.variety == null) return this;
        if (newVal != null && this.variety != null) {
            if (newVal.equals(this.variety)) return this;
        }
        this.variety = newVal;
        this.changedVariety = true;
        this.somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }
    
    /**
     * Add a comment to this instance.
     * @param newVal String
     * @return IWildlifeBuilder
     */
    @Override
    public IWildlifeBuilder addComment(String... newVal) {
        LOGGER.traceEntry("addComment[array]()");
        commentHandler.addComment(newVal);
        // The builder's flag mirrors the handler's state after each call, so an edit that the
        // handler treats as no change does not force a save.
        this.changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit("addComment");
        return this;
    }
    
    /**
     * Add a comment to this instance.
     * @param newVal List of String
     * @return IWildlifeBuilder
     */
    @Override
    public IWildlifeBuilder addComment(List<String> newVal) {
        LOGGER.traceEntry("addComment<list>()");
        commentHandler.addComment(newVal);
        this.changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit("addComment");
        return this;
    }
    
    /**
     * Delete a comment from this instance.
     * This method performs the actual deletion of a comment, for internal use.
     * @param ids int ids[]
     * @return IWildlifeBuilder
     */
    IWildlifeBuilder deleteComment(int... ids) {
        var entry = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(ids);
        this.changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(entry);
        return this;
    }
    
    /**
     * Delete a comment from this instance.
     * Uses the IComment interface.
     * @param newVal IComment
     * @return IWildlifeBuilder
     */
    @Override
    public IWildlifeBuilder deleteComment(IComment... newVal) {
        var entry = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(newVal);
        this.changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(entry);
        return this;
    }
    
    /**
     * Delete comments from this instance.
     * Uses the IComment interface.
     * @param newVal List of IComment
     * @return IWildlifeBuilder
     */
    @Override
    public IWildlifeBuilder deleteComment(List<IComment> newVal) {
        var entry = LOGGER.traceEntry("deleteComment()");
        // A null list is ignored, and the method returns early without the trace exit.
        if (newVal == null) return this;
        commentHandler.deleteComment(newVal);
        this.changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(entry);
        return this;
    }
    
    /**
     * Change a comment belonging to this instance.
     * @param deletion IComment
     * @param newVal String
     * @return IWildlifeBuilder
     */
    @Override
    public IWildlifeBuilder changeComment(IComment deletion, String newVal) {
        var entry = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(deletion, newVal);
        this.changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(entry);
        return this;
    }
    
    /**
     * Change a comment belonging to this instance.
     * @param deletion IComment
     * @param newVal LocalDate
     * @return IWildlifeBuilder
     */
    @Override
    public IWildlifeBuilder changeComment(IComment deletion,  LocalDate newVal) {
        var entry = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(deletion, newVal);
        this.changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(entry);
        return this;
    }
    
    /**
     * Change a comment belonging to this instance.
     * @param deletion IComment
     * @param newText String
     * @param newVal LocalDate
     * @return IWildlifeBuilder
     */
    @Override
    public IWildlifeBuilder changeComment(IComment deletion, LocalDate newVal, String newText) {
        var entry = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(deletion, newVal, newText);
        this.changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(entry);
        return this;
    }
    
    /**
     * Save this instance, performing inserts or updates as necessary.
     * @return the new instance of the saved object.
     * @throws GNDBException for errors from the DBMS
     */
    @Override
    public IWildlife save() throws GNDBException {
        var entry = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}", 
                somethingChanged, newInstance, changedComments, changedAncestor);
        // With nothing to write, the cached object is returned unchanged and no database access
        // happens.
        if ((!somethingChanged) && (!newInstance) && (!changedComments) 
                && (!changedAncestor)) {
            LOGGER.traceExit("nothing changed");
            return MySQLCache.cacheWildlife.get(id);
        }
        if (newInstance) {
            doInsert();
        } else if (somethingChanged) {
            doUpdate();
        }
        // Comments are saved after the insert so that a new entry's generated id is set on the
        // handler first. Until then the handler was built without an owner id.
        if (changedComments) {
            commentHandler.setParentId(id);
            commentHandler.save();
        }
        // The stale cache entry of an existing row is dropped so the lister below reloads it from
        // the database. A new row has no cache entry to remove.
        if (!newInstance && (somethingChanged || changedComments)) {
            MySQLCache.cacheWildlife.remove(id);
        }
        // Fetching by id repopulates MySQLCache.cacheWildlife, which is then read back as the
        // result.
        WildlifeLister lister = new WildlifeLister();
        lister.id(id).fetch();
        IWildlife result = MySQLCache.cacheWildlife.get(id);
        // Tells any holder of the previous object that it has been superseded by the freshly
        // loaded one.
        if (oldInstance != null) {
            oldInstance.flagReplaced(result);
        }
        if  (newInstance) {
            // Add to the parent WildlifeSpecies object
            IWildlifeSpecies wSpecies = MySQLCache.cacheWildlifeSpecies.get(wildlifeSpeciesId);
            wSpecies.flagChildAdded(result);
        } else {
            // Parent lists are only adjusted when the link actually changed. The old parent loses
            // the old object, and the new parent gains the reloaded one.
            if (changedWildlifeSpeciesId) {
                // Remove from the ex-WildlifeSpecies object
                if (oldInstance != null) {
                    IWildlifeSpecies oldSpecies = MySQLCache.cacheWildlifeSpecies.get(oldInstance.getWildlifeSpecies().getKey());
                    oldSpecies.flagChildDeleted(oldInstance);
                }
                // Add to new WildlifeSpecies object
                IWildlifeSpecies wSpecies = MySQLCache.cacheWildlifeSpecies.get(result.getWildlifeSpecies().getKey());
                wSpecies.flagChildAdded(result);
            }
            if (changedLocationId) {
                if (oldInstance != null) {
                    // Either location may be absent, since locationId is nullable, so each side is
                    // updated only if present.
                    oldInstance.getLocation().ifPresent((oldLoc) -> {
                        ILocation oldLocation = MySQLCache.cacheLocation.get(oldLoc.getKey());
                        oldLocation.flagChildDeleted(oldInstance);
                    });
                }
                result.getLocation().ifPresent((newLoc) -> {
                    ILocation newLocation = MySQLCache.cacheLocation.get(newLoc.getKey());
                    newLocation.flagChildAdded(result);
                });
            }
        }
        // All change flags are cleared so a second save() with no further edits returns the cached
        // object without touching the database. The saved object becomes the old instance.
        oldInstance = result;
        newInstance = false;
        somethingChanged = false;
        changedComments = false;
        changedAncestor = false;
        changedWildlifeSpeciesId = false;
        changedLocationId = false;
        changedDate = false;
        changedVariety = false;
        LOGGER.traceExit(entry);
        return result;
    }
    
    /**
     * Determine whether the object should be saved.
     * True only if something has changed.
     * @return boolean true if something has changed
     */
    @Override
    public boolean needSave() {
        return somethingChanged || changedComments || changedAncestor;
    }

    /** 
     * Determine whether the state of this object satisfies the minimum 
     * criteria to save it to the cache and database.
     * @return boolean true if the state of the class satisfies the minimum 
     * criteria for save.
     */
    @Override
    public boolean canSave() {
        LOGGER.traceEntry("canSave(): newInstance={}", newInstance);
        // An unchanged existing builder is always saveable; save() then just returns the cached
        // object. A new instance is always inserted, so it is always checked.
        if (!needSave() && !newInstance) return true;
        // Species ids from the database are positive. Zero means unset, which is the value used
        // when an old instance has no species.
        if (wildlifeSpeciesId <= 0) {
            LOGGER.debug("wildlifeSpeciesId not set");
            return false;
        }
        // The identity comparison only matches the exact LocalDate.MAX and MIN constants, not
        // equal dates built some other way.
        if (date == null || date == LocalDate.MAX || date == LocalDate.MIN) {
            LOGGER.debug("date not set");
            return false;
        }
        return true;
    }
    
    /**
     * Determine whether the object may be deleted.
     * Only instances already in the database may be deleted.
     * @return boolean true if deletion is allowed
     * @throws GNDBException 
     */
    @Override
    public boolean canDelete() throws GNDBException {
        var entry = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);
        return LOGGER.traceExit(entry, !newInstance);
    }
    
    /**
     * Delete the object from the DB.
     * Any comments belonging to the object are deleted with it.
     * @throws GNDBException 
     */
    @Override
    public void delete() throws GNDBException {
        var entry = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
        if (newInstance) return;
        if (!canDelete()) return;
        int delCount = 0;
        // The id is an int taken from the row, so it is concatenated directly into the statement.
        String query = "delete from wildlife where wildlifeId = " + id;
        LOGGER.debug("delete(): query: {}", query);
        try (Connection conn = DBConnection.getConnection();
                Statement stmt = conn.createStatement();) {
            delCount = stmt.executeUpdate(query);
            LOGGER.debug("delete(): result: {}", delCount);
            // Comments are removed only when the wildlife row itself was deleted. Comments are
            // linked by owner id plus the 'WI' owner type.
            if (delCount > 0) {
                // Delete any comments for this record
                int comDelCount = 0;
                query = "delete from comment where ownerId = " + id + " and ownerType = 'WI'";
                comDelCount = stmt.executeUpdate(query);
                LOGGER.debug("delete() comments: result: {}", comDelCount);
            }
            stmt.close();
        } catch (SQLException e) {
            LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
        // oldInstance is set for every non-new builder, so it is present here. It is cleared
        // afterwards, so a builder cannot delete the same row twice.
        if (delCount > 0) {
            // Mark the object as not valid
            oldInstance.flagDeleted();
            // Remove from cache
            MySQLCache.cacheWildlife.remove(id);
            // Flag the wildlifeSpecies as having a deleted child
            IWildlifeSpecies wSpecies = MySQLCache.cacheWildlifeSpecies.get(oldInstance.getWildlifeSpecies().getKey());
            wSpecies.flagChildDeleted(oldInstance);
        }
        oldInstance = null;
        LOGGER.traceExit(entry);
    }
    
    /**
     * Perform an update on the database for this object.
     * @throws GNDBException 
     */
    private void doUpdate() throws GNDBException {
        var entry = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);
        if (newInstance) return;
        if (!somethingChanged) return;
        int paramCount = 1;
        StringBuilder query = new StringBuilder("update wildlife set ");
        if (changedWildlifeSpeciesId) query.append("wildlifeSpeciesId = ?, ");
        if (changedLocationId) query.append("locationId = ?, ");
        if (changedDate) query.append("date = ?, ");
        if (changedVariety) query.append("variety = ?, ");
        // Every field clause was appended with a trailing ", ", so this strips the last two
        // characters. save() only calls this when somethingChanged is true, and every setter that
        // sets it also sets one changed* flag. So at least one clause is present here, and the
        // statement never ends as "update wildlife se".
        query.delete(query.length() - 2, query.length());
        query.append(" where wildlifeId = ").append(id);
        LOGGER.debug("doUpdate(): query={} ", query.toString());
        try (Connection conn = DBConnection.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(query.toString());) {
            // Parameters must be bound in the same order the clauses were appended above: species,
            // location, date, variety. paramCount keeps the placeholders and values aligned, so
            // reordering either block without the other silently writes values into the wrong
            // columns.
            if (changedWildlifeSpeciesId) {
                LOGGER.debug("doUpdate(): param {}={}", paramCount, wildlifeSpeciesId);
                pstmt.setInt(paramCount++, wildlifeSpeciesId);
            }
            if (changedLocationId) {
                if (this.locationId == null) {
                    LOGGER.debug("doUpdate(): param {} null", paramCount);
                    pstmt.setNull(paramCount++, java.sql.Types.INTEGER);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", paramCount, this.locationId);
                    pstmt.setInt(paramCount++, this.locationId);
                }
            }
            if (changedDate) {
                LOGGER.debug("doUpdate(): param {}={}", paramCount, Date.valueOf(date));
                pstmt.setDate(paramCount++, Date.valueOf(date), Calendar.getInstance());
            }
            if (changedVariety) {
                if (variety== null) {
                    LOGGER.debug("doUpdate(): param {} null", paramCount);
                    pstmt.setNull(paramCount++, java.sql.Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", paramCount, variety);
                    pstmt.setString(paramCount++, variety);
                }
            }
            @SuppressWarnings("unused") int updCount = pstmt.executeUpdate();
        } catch (SQLException e) {
            LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
        LOGGER.traceExit(entry);
        return;
    }
    
    /**
     * Perform an insert.
     * @throws GNDBException 
     */
    private void doInsert() throws GNDBException {
        var entry = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
        if (!newInstance) return;
        // A new instance always needs saving, so canSave() applies the full species and date
        // checks here.
        if (!canSave()) throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
        // canSave() only checks that the species id is positive. This extra test ensures the
        // species was set through a setter on this builder, because a new instance starts with no
        // species.
        if (!changedWildlifeSpeciesId) throw LOGGER.throwing(Level.ERROR, new IllegalStateException("WildlifeBuilder: doInsert(): wildlifeSpeciesId unspecified"));
        int paramCount = 1;
        StringBuilder query = new StringBuilder("insert into wildlife (");
        query.append("wildlifeSpeciesId, ");
        query.append("date, ");
        if (changedVariety) query.append("variety, ");
        if (changedLocationId) query.append("locationId, ");
        // Replaces the trailing ", " with the closing bracket of the column list.
        // wildlifeSpeciesId and date are always present, so there is always a trailing comma to
        // replace.
        query.replace(query.length() - 2, query.length(), ") values (");
        query.append("?, ");
        query.append("?, ");
        if (changedVariety) query.append("?, ");
        if (changedLocationId) query.append("?, ");
        // The value placeholders must match the column list in count and order. This is the same
        // conditional sequence as above, so variety comes before locationId here too.
        query.replace(query.length() - 2, query.length(), ")");
        LOGGER.debug("doInsert(): query={}", query.toString());
        try (Connection conn = DBConnection.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(
                        query.toString(), 
                        PreparedStatement.RETURN_GENERATED_KEYS);) {
            LOGGER.debug("doInsert(): param {}={}", paramCount, wildlifeSpeciesId);
            // Binding order is species, date, variety, location, mirroring the column list. It
            // differs from the order used in doUpdate, so the two methods must not be aligned by
            // copying.
            pstmt.setInt(paramCount++, wildlifeSpeciesId);
            LOGGER.debug("doInsert(): param {}={}", paramCount, Date.valueOf(date));
            pstmt.setDate(paramCount++, Date.valueOf(date), Calendar.getInstance());
            if (changedVariety) {
                if (variety== null) {
                    LOGGER.debug("doInsert(): param {} null", paramCount);
                    pstmt.setNull(paramCount++, java.sql.Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", paramCount, variety);
                    pstmt.setString(paramCount++, variety);
                }
            }
            if (changedLocationId) {
                if (this.locationId == null) {
                    LOGGER.debug("doInsert(): param {} null", paramCount);
                    pstmt.setNull(paramCount++, java.sql.Types.INTEGER);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", paramCount, this.locationId);
                    pstmt.setInt(paramCount++, this.locationId);
                }
            }
            @SuppressWarnings("unused") int updCount = pstmt.executeUpdate();
            // The generated key becomes this builder's id. save() relies on it to attach comments,
            // refetch the row and locate the cached result, so a failure to read the key leaves id
            // at -1.
            ResultSet rs = pstmt.getGeneratedKeys();
            rs.next();
            int newId = rs.getInt(1);
            LOGGER.debug("doInsert(): newId: {}", newId);
            id = newId;
        } catch (SQLException e) {
            LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
        LOGGER.traceExit(entry);
    }
    
    /**
     * Restore a list of JsonObjects to the database.
     * @param wObjs List of JsonObject
     * @throws GNDBException 
     */
    void restoreJsonDump(List<JsonObject> wObjs) throws GNDBException {
        LOGGER.traceEntry("restoreJsonDump(list JSON)");
        if (wObjs.isEmpty()) return; 
        int paramCount;
        StringBuilder query = new StringBuilder("insert into wildlife (");
        query.append("wildlifeId, ");
        query.append("wildlifeSpeciesId, ");
        query.append("locationId, ");
        query.append("date, ");
        query.append("variety, ");
        query.append("lastUpdated, ");
        query.append("created) ");
        // The original ids are restored. HSQLDB needs "overriding system value" to accept an
        // explicit value in an identity column.
        if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) query.append(" overriding system value ");
        query.append(" values (");
        query.append("?, ");
        query.append("?, ");
        query.append("?, ");
        query.append("?, ");
        query.append("?, ");
        query.append("?, ");
        query.append("?) ");
        LOGGER.debug("restoreJsonDump(): query={}", query.toString());
        try (Connection conn = DBConnection.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(query.toString());) {
            // Rows are committed in batches instead of one by one. An exception leaves any
            // uncommitted batch unapplied.
            conn.setAutoCommit(false);
            // SQL Server refuses explicit identity values unless IDENTITY_INSERT is on for the
            // table.
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) conn.createStatement().execute("SET IDENTITY_INSERT wildlife ON");
            int commitCounter = 0;
            for (JsonObject wObj : wObjs) {
                // Missing JsonMode or JsonNBClass keys default to the accepted values, so only a
                // wrong explicit value is rejected.
                if (!"DUMP".equals(wObj.getString("JsonMode", "DUMP"))) {
                    LOGGER.error("Wildlife DUMP object is not DUMP");
                    throw new IllegalArgumentException("Wildlife DUMP object is not DUMP");
                }
                if (!"Wildlife".equals(wObj.getString("JsonNBClass", "Wildlife"))) {
                    LOGGER.error("Wildlife DUMP object is not Wildlife");
                    throw new IllegalArgumentException("Wildlife DUMP object is not Wildlife");
                }
                Wildlife tempWL = new Wildlife(wObj);
                // An explicit positive id is required because the dump restores rows under their
                // original keys.
                if (tempWL.getId()<= 0) {
                    LOGGER.error("Wildlife DUMP object does not have an id");
                    throw new IllegalArgumentException("Wildlife DUMP object does not have an id");
                }
                paramCount = 1;
                LOGGER.debug("restoreJsonDump(): param {}={}", paramCount, tempWL.getId());
                pstmt.setInt(paramCount++, tempWL.getId());
                LOGGER.debug("restoreJsonDump(): param {}={}", paramCount, tempWL.getWildlifeSpeciesId());
                pstmt.setInt(paramCount++, tempWL.getWildlifeSpeciesId());
                if (tempWL.getLocationId() == null) {
                    LOGGER.debug("restoreJsonDump(): param {} null", paramCount);
                    pstmt.setNull(paramCount++, java.sql.Types.INTEGER);
                } else {
                    LOGGER.debug("restoreJsonDump(): param {}={}", paramCount, tempWL.getLocationId());
                    pstmt.setInt(paramCount++, tempWL.getLocationId());
                }
                LOGGER.debug("restoreJsonDump(): param {}={}", paramCount, tempWL.getDate());
                pstmt.setDate(paramCount++, Date.valueOf(tempWL.getDate()), Calendar.getInstance());
                if (!tempWL.getVariety().isPresent()) {
                    LOGGER.debug("restoreJsonDump(): param {} null", paramCount);
                    pstmt.setNull(paramCount++, java.sql.Types.VARCHAR);
                } else {
                    LOGGER.debug("restoreJsonDump(): param {}={}", paramCount, tempWL.getVariety().get());
                    pstmt.setString(paramCount++, tempWL.getVariety().get());
                }
                LOGGER.debug("restoreJsonDump(): param {}={}", paramCount, tempWL.getLastUpdated());
                pstmt.setTimestamp(paramCount++, Timestamp.valueOf(tempWL.getLastUpdated()));
                LOGGER.debug("restoreJsonDump(): param {}={}", paramCount, tempWL.getCreated());
                pstmt.setTimestamp(paramCount++, Timestamp.valueOf(tempWL.getCreated()));
                pstmt.executeUpdate();
                // If there are comments, write using the comment builder
                if (!tempWL.getComments().isEmpty()) {
                    // SQL Server allows IDENTITY_INSERT on only one table at a time, so it is
                    // switched off around the comment inserts and back on afterwards.
                    if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) conn.createStatement().execute("SET IDENTITY_INSERT wildlife OFF");
                    CommentBuilder cb = new CommentBuilder(NotebookEntryType.WILDLIFE, tempWL.getId());
                    cb.doJsonInsert(tempWL.getComments(), conn);
                    if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) conn.createStatement().execute("SET IDENTITY_INSERT wildlife ON");
                }
                commitCounter++;
                // The counter starts at 0 and triggers when it exceeds 50, so each intermediate
                // commit covers 51 rows. The commit after the loop writes the remainder.
                if (commitCounter > 50) {
                    conn.commit();
                    commitCounter = 0;
                }
            }
            conn.commit();
            // Identity insertion is turned off only after the final commit. It is not reset if an
            // exception is thrown first.
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) conn.createStatement().execute("SET IDENTITY_INSERT wildlife OFF");
        } catch (SQLException e) {
            LOGGER.error("doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
        return;
    }

    // ancestors
    // By definition, wildlifes have no ancestors and the following methods are null methods.
    
    /**
     * Returns false always.
     * @return boolean true if this wildlife has an ancestor, else false.
     * @throws GNDBException 
     */
    @Override
    public boolean hasAncestor() throws GNDBException {
        return false;
    }
    
    /**
     * Returns an empty tree always.
     * @return StoryLineTree
     * @throws GNDBException 
     */
    @Override
    public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
        return StoryLineTree.emptyTree();
    }
    
    // Wildlifes cannot be descendants of any other NB entry, so the following
    // methods are also null methods
    
    @Override
    public IWildlifeBuilder ancestor(IPurchaseItem newVal) throws GNDBException {
        return this;
    }
    
    @Override
    public IWildlifeBuilder ancestor(IGroundwork newVal) throws GNDBException {
        return this;
    }
    
    @Override
    public IWildlifeBuilder ancestor(IAfflictionEvent newVal) throws GNDBException {
        return this;
    }
    
    @Override
    public IWildlifeBuilder ancestor(IHusbandry newVal) throws GNDBException {
        return this;
    }
    
    @Override
    public IWildlifeBuilder ancestor(ISaleItem newVal) throws GNDBException {
        return this;
    }
    
    // Descendants
    // By definition, wildlifes have no descendants and the following methods are null methods.
    
    /**
     * Returns false always.
     * @return boolean true if this wildlife has descendants, else false.
     * @throws GNDBException 
     */
    @Override
    public boolean hasDescendant() throws GNDBException {
        return false;
    }
    
    /**
     * Returns an empty tree always.
     * @return StoryLineTree
     * @throws GNDBException 
     */
    @Override
    public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException {
        return StoryLineTree.emptyTree();
    }
    
    @Override
    public boolean addDescendant(IPurchaseItem descendant) throws GNDBException {
        return false;
    }
    
    @Override
    public boolean addDescendant(IGroundwork descendant) throws GNDBException {
        return false;
    }
    
    @Override
    public boolean addDescendant(IAfflictionEvent descendant) throws GNDBException {
        return false;
    }
    
    @Override
    public boolean addDescendant(IHusbandry descendant) throws GNDBException {
        return false;
    }

    @Override
    public boolean addDescendant(ISaleItem descendant) throws GNDBException {
        return false;
    }
}
