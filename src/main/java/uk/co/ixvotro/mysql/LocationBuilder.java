/*
 * Creates, changes, deletes and bulk-restores location rows in a relational database, writing only
 * the columns whose values were changed. A builder starts either empty, as a new location with id
 * -1, or filled from an existing location. Fluent setters and the comment calls, which go to a
 * DBCommentHandler, record pending changes in per-field flags. save() then inserts or updates the
 * row, saves comments, and fetches a fresh copy through LocationLister into
 * MySQLCache.cacheLocation. It then notifies the previous copy and any affected parent locations
 * and clears every flag. canDelete() checks the tables that refer to a location before delete()
 * removes the row and its comments, and each SQL statement is adjusted to the engine named by
 * DBConnection.DB_IN_USE.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.ILocationBuilder;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * Holds one location's pending state between calls. Instances are not shared, so the sequence of
 * setter calls followed by save() or delete() on one builder defines what is written.
 */
final class LocationBuilder implements ILocationBuilder {

    /**
     * Every public method logs its entry and exit at trace level, and each query's text and bound
     * parameters at debug level.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Null for a new location until save() and again after delete(); save() replaces it with the
     * saved copy.
     */
    private ILocation oldInstance = null;

    /**
     * True until the first successful save(). It selects insert over update, makes canSave() check
     * even when nothing changed, and makes canDelete(), delete() and hasChild() return early.
     */
    private boolean newInstance;
    /**
     * Starts at -1 for a new location and is replaced by the generated key in doInsert(). It is
     * placed directly into SQL text and used as the cache key.
     */
    private int id;
    /**
     * Null means the location has no parent. Otherwise it is the parent's key and is looked up in
     * MySQLCache.cacheLocation when save() notifies parents.
     */
    private Integer parentLocationId;
    /**
     * Each changedX flag marks a column that doUpdate() writes to the SET list, or doInsert() adds
     * to the column list. save() resets them all after writing.
     */
    private boolean changedParentLocationId = false;
    private String name;
    private boolean changedName = false;
    private String description;
    private boolean changedDescription = false;
    private boolean underCover;
    private boolean changedUnderCover = false;
    private String geometry;
    private boolean changedGeometry = false;
    private LocalDateTime lastUpdated;
    private LocalDateTime created;

    /**
     * Every field setter sets this together with its own changedX flag, so when it is true at
     * least one column clause exists for doUpdate(). Comment changes are tracked apart from it, so
     * save() can skip the row update when only comments changed.
     */
    private boolean somethingChanged = false;
    /**
     * Copied from commentHandler.isChangedComments() after every comment call, rather than simply
     * set to true.
     */
    private boolean changedComments = false;
    /**
     * For a new location the handler has no owner id until save() passes it the generated key
     * through setParentId().
     */
    private DBCommentHandler commentHandler;

    /**
     * Starts a builder for a location that does not yet exist.
     */
    LocationBuilder() {
        this(null);
    }

    /**
     * A null argument, or a location whose key is null, gives a new-instance builder. Otherwise
     * the fields are copied so that unchanged values compare equal in the setters and later writes
     * only touch changed columns.
     */
    LocationBuilder(final ILocation oldVal) {
        LOGGER.traceEntry("constructor(): oldVal={}", oldVal);
        // A new location has no row yet, so the comment handler is created without an owner id.
        if (oldVal == null || oldVal.getKey() == null) {
            // new instance
            newInstance = true;
            oldInstance = null;
            id = -1;
            commentHandler = new DBCommentHandler(NotebookEntryType.LOCATION);
        } else {
            newInstance = false;
            oldInstance = oldVal;
            // A Location exposes its parent's id directly. Any other ILocation has to be asked for
            // its parent object, whose key is then read.
            if (oldVal instanceof Location location) {
                // populate our variables from oldInstance
                this.id = location.getId();
                this.parentLocationId = location.getParentLocationId();
                this.name = location.getName();
                this.description = location.getDescription().orElse(null);
                this.underCover = location.isUnderCover();
                this.geometry = location.getGeometry().orElse(null);
                this.lastUpdated = location.getLastUpdated();
                this.created = location.getCreated();
            } else {
                // populate our variables from oldInstance
                final Integer pKey = oldVal.getKey();
                if (pKey == null) {
                    return;
                } else {
                    this.id = pKey;
                    final ILocation plSp = oldVal.getParentLocation().orElse(null);
                    if (plSp == null) {
                        this.parentLocationId = null;
                    } else {
                        this.parentLocationId = plSp.getKey();
                    }
                    this.name = oldVal.getName();
                    this.description = oldVal.getDescription().orElse(null);
                    this.underCover = oldVal.isUnderCover();
                    this.geometry = oldVal.getGeometry().orElse(null);
                    this.lastUpdated = oldVal.getLastUpdated();
                    this.created = oldVal.getCreated();
                }
            }
            // Binds the comment handler to the existing row's id, so comment changes are stored
            // against this location.
            this.commentHandler = new DBCommentHandler(NotebookEntryType.LOCATION, this.id);
            LOGGER.traceExit();
        }
    }

    /**
     * Package-private variant that takes a raw parent key. A call is a no-op only when a parent is
     * already set with the same key. For example, a current parent of 7 with newVal 7 changes
     * nothing, while a current null parent with newVal 7 records a change.
     */
    ILocationBuilder parentLocation(final int newVal) {
        final EntryMessage em = LOGGER.traceEntry("plantSpeciesId(): oldVal={}, newVal={}",
                parentLocationId, newVal);
        // parentLocationId is unboxed for the == comparison, and the null check before it keeps
        // that unboxing from failing.
        if (parentLocationId != null && parentLocationId == newVal) {
            return this;
        } else {
            parentLocationId = newVal;
            changedParentLocationId = true;
            somethingChanged = true;
        }
        LOGGER.traceExit(em);
        return this;
    }

    @Override
    public ILocationBuilder parentLocation(final ILocation newVal) {
        LOGGER.traceEntry("parentLocation(): oldVal={}, newVal={}",
                parentLocationId, newVal);
        if (newVal == null && parentLocationId == null) {
            return this;
        }
        if (newVal != null && parentLocationId != null && parentLocationId.equals(newVal.getKey())) {
            return this;
        }
        if (newVal == null) {
            parentLocationId = null;
        } else {
            parentLocationId = newVal.getKey();
        }
        changedParentLocationId = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }

    @Override
    public boolean isNameDuplicate(final String val) throws GNDBException {
        if (val == null || val.isBlank()) {
            return false;
        }
        // An existing location whose name was not set in this builder has nothing new to check.
        if (!newInstance && !changedName) {
            return false;
        }
        // For example, renaming "Shed" to "Barn" and then back to "Shed" leaves changedName true,
        // but the stored name "Shed" is still accepted.
        if (!newInstance && val.equals(oldInstance.getName())) {
            return false;
        }
        // Reloads the full location list, which is then searched in MySQLCache.cacheLocation. This
        // costs a full read on each call that gets this far.
        new LocationLister().load();
        return MySQLCache.cacheLocation.values().stream().anyMatch(p -> val.equals(p.getName()));
    }

    @Override
    public ILocationBuilder name(final String newVal) throws IllegalArgumentException, GNDBException {
        LOGGER.traceEntry("name(): oldVal={}, newVal={}",
                name, newVal);
        if (newVal == null) {
            return this;
        } else if (newVal.equals(name)) {
            return this;
        } else {
            name = newVal;
            changedName = true;
            somethingChanged = true;
        }
        LOGGER.traceExit();
        return this;
    }

    @Override
    public ILocationBuilder description(final String newVal) {
        LOGGER.traceEntry("description(): oldVal={}, newVal={}",
                description, newVal);
        if (newVal == null && description == null) {
            return this;
        }
        if (newVal != null && newVal.equals(description)) {
            return this;
        }
        description = newVal;
        changedDescription = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }

    @Override
    public ILocationBuilder underCover(final boolean newVal) {
        LOGGER.traceEntry("singleShot(): oldVal={}, newVal={}",
                underCover, newVal);
        if (newVal == underCover) {
            return this;
        }
        underCover = newVal;
        changedUnderCover = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }

    @Override
    public ILocationBuilder geometry(final String newVal) {
        LOGGER.traceEntry("geometry(): oldVal={}, newVal={}",
                description, newVal);
        if (newVal == null && geometry == null) {
            return this;
        }
        if (newVal != null && newVal.equals(geometry)) {
            return this;
        }
        geometry = newVal;
        changedGeometry = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }

    @Override
    public ILocationBuilder addComment(final String... text) {
        LOGGER.traceEntry("addComment[array]()");
        commentHandler.addComment(text);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit();
        return this;
    }

    @Override
    public ILocationBuilder addComment(final List<String> text) {
        LOGGER.traceEntry("addComment<list>()");
        commentHandler.addComment(text);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit("addComment");
        return this;

    }

    /**
     * Package-private form that marks comments for deletion by their numeric ids rather than by
     * comment objects.
     */
    ILocationBuilder deleteComment(final int... ids) {
        final EntryMessage em = LOGGER.traceEntry("deleteComment(int...)");
        commentHandler.deleteComment(ids);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }

    @Override
    public ILocationBuilder deleteComment(final IComment... toDelete) {
        final EntryMessage em = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(toDelete);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }

    @Override
    public ILocationBuilder deleteComment(final List<IComment> toDelete) {
        final EntryMessage em = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(toDelete);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }

    @Override
    public ILocationBuilder changeComment(final IComment comment, final String newContent) {
        final EntryMessage em = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, newContent);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }

    @Override
    public ILocationBuilder changeComment(final IComment comment, final LocalDate newDate) {
        final EntryMessage em = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, newDate);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }

    @Override
    public ILocationBuilder changeComment(final IComment comment, final LocalDate newDate, final String newContent) {
        final EntryMessage em = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, newDate, newContent);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }

    @Override
    public ILocation save() throws GNDBException {
        final EntryMessage em = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}",
                somethingChanged, newInstance, changedComments);
        // With nothing pending on an existing location, the cached copy is returned without
        // touching the database.
        if (!somethingChanged && !newInstance && !changedComments) {
            LOGGER.traceExit("nothing changed");
            return MySQLCache.cacheLocation.get(id);
        }
        // doInsert() checks canSave() itself and throws IllegalStateException if the name is
        // missing or already used.
        if (newInstance) {
            doInsert();
        } else if (somethingChanged) {
            doUpdate();
        }
        if (changedComments) {
            // Needed for a new location, whose handler was created before any id existed. It is
            // harmless for an existing one.
            commentHandler.setParentId(id);
            commentHandler.save();
        }
        // mark cache as invalid for next fetch
        MySQLCache.invalidLocation = true;
        // Removing the stale entry forces the following fetch to read the row again, instead of
        // returning the old object.
        if (!newInstance && (somethingChanged || changedComments)) {
            // remove object from cache
            MySQLCache.cacheLocation.remove(id);
        }
        // fetch new copy of object in and obtain its pointer
        new LocationLister().id(id).fetch();
        // Takes the object that the fetch just placed in the cache. Later notifications pass this
        // new copy around.
        final ILocation p = MySQLCache.cacheLocation.get(id);
        // For a new builder oldInstance is null on the first save. After any save it is the
        // previous saved copy.
        if (oldInstance != null) {
            // flag to holder that they have a new copy they can fetch if required
            oldInstance.flagReplaced(p);
        }
        // A new location with a parent is reported to that parent as an added child. The parent is
        // expected to be present in the cache.
        if (newInstance) {
            // flag parents that they have a new child
            if (parentLocationId != null) {
                MySQLCache.cacheLocation.get(parentLocationId).flagChildAdded(p);
            }
        } else {
            // On an existing location a parent change tells the previous parent, taken from
            // oldInstance, that it lost a child, and tells the new parent that it gained one.
            // Setting the same parent again never sets changedParentLocationId, so no notices are
            // sent then.
            if (changedParentLocationId) {
                // changed parent, need to update old parent and new parent
                if (oldInstance != null && oldInstance.getParentLocation().isPresent()) {
                    // flag old parent that they've lost a child
                    MySQLCache.cacheLocation.get(oldInstance.getParentLocation().get().getKey()).flagChildDeleted(oldInstance);
                }
                if (parentLocationId != null) {
                    // flag new parent that they've gained a child
                    MySQLCache.cacheLocation.get(parentLocationId).flagChildAdded(p);
                }
            }
        }
        // make ready for next set of changes
        oldInstance = p;
        // After this the builder acts as one for an existing location. Later calls update the same
        // row and compare against the copy just saved.
        newInstance = false;
        somethingChanged = false;
        changedComments = false;
        changedParentLocationId = false;
        changedName = false;
        changedDescription = false;
        changedUnderCover = false;
        changedGeometry = false;
        LOGGER.traceExit(em);
        return p;
    }

    @Override
    public boolean needSave() {
        return somethingChanged || changedComments;
    }

    /**
     * Returns true when nothing needs saving on an existing location. Otherwise a non-empty name
     * that is not a duplicate is required; a database failure during the duplicate check is
     * rethrown unchecked.
     */
    @Override
    public boolean canSave() {
        LOGGER.traceEntry("canSave(): newInstance={}",
                newInstance);
        // A new location is always inserted, so it is checked even with nothing changed.
        if (!needSave() && !newInstance) {
            return true;
        }
        // Only null and the empty string fail here, before any database access.
        if (name == null || name.isEmpty()) {
            LOGGER.debug("name not set");
            return false;
        }
        try {
            if (isNameDuplicate(name)) {
                LOGGER.debug("LocationBuilder: canSave(): {} already exists", name);
                return false;
            }
        } catch (GNDBException ex) {
            throw LOGGER.throwing(Level.DEBUG,
                    new IllegalArgumentException("LocationBuilder: name: " + name + " already exists"));
        }
        return true;
    }

    @Override
    public boolean canDelete() throws GNDBException {
        boolean canDel = true;
        final EntryMessage em = LOGGER.traceEntry("canDelete(): newInstance={}",
                newInstance);
        // A new location has no row for anything to refer to, yet it still reports false.
        if (newInstance) {
            // can't delete an new instance!
            return LOGGER.traceExit(em, false);
        }
        ResultSet rs;
        String query;
        boolean readValue;
        try (Connection conn = DBConnection.getConnection(); Statement st = conn.createStatement()) {
            // check if we have any children
            switch (DBConnection.DB_IN_USE) {
                case MariaDB, MySQL -> {
                    query = "select exists (select 1 from location where parentLocationId = " + id + ") as fred";
                }
                case hsqldb -> {
                    query = "select exists (select 1 from location where parentLocationId = " + id + ") as fred from (values(99))";
                }
                case MSSQLServer -> {
                    query = "select CASE WHEN EXISTS (select 1 from location where parentLocationId = " + id + ") THEN 1 ELSE 0 END as fred";
                }
                default -> {
                    LOGGER.error("canDelete(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("LocationBuilder: canDelete(): no known RDBMS"));
                }
            }
            LOGGER.debug("canDelete(): query: {}", query);
            rs = st.executeQuery(query);
            // An EXISTS select always returns exactly one row, so reading the first row without
            // checking the result of next() finds the value.
            rs.next();
            readValue = rs.getBoolean("fred");
            rs.close();
            LOGGER.debug("canDelete(): readValue: {}", readValue);
            if (readValue) {
                // return false early
                return LOGGER.traceExit(em, false);
            }
            // check if we are used in any husbandry events
            switch (DBConnection.DB_IN_USE) {
                case MariaDB, MySQL -> {
                    query = "select exists (select 1 from husbandry where locationId = " + id + ") as fred";
                }
                case hsqldb -> {
                    query = "select exists (select 1 from husbandry where locationId = " + id + ") as fred from (values(99))";
                }
                case MSSQLServer -> {
                    query = "select CASE WHEN EXISTS (select 1 from husbandry where locationId = " + id + ") THEN 1 ELSE 0 END as fred";
                }
                default -> {
                    LOGGER.error("canDelete(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("LocationBuilder: canDelete(): no known RDBMS"));
                }
            }
            LOGGER.debug("canDelete(): query: {}", query);
            rs = st.executeQuery(query);
            rs.next();
            // readValue is false whenever this point is reached, so the OR gives just the result
            // of the new query.
            readValue = readValue || rs.getBoolean("fred");
            rs.close();
            LOGGER.debug("canDelete(): readValue: {}", readValue);
            if (readValue) {
                // return false early
                return LOGGER.traceExit(em, false);
            }
            // check if we are used in any groundwork events
            switch (DBConnection.DB_IN_USE) {
                case MariaDB, MySQL -> {
                    query = "select exists (select 1 from groundwork where locationId = " + id + ") as fred";
                }
                case hsqldb -> {
                    query = "select exists (select 1 from groundwork where locationId = " + id + ") as fred from (values(99))";
                }
                case MSSQLServer -> {
                    query = "select CASE WHEN EXISTS (select 1 from groundwork where locationId = " + id + ") THEN 1 ELSE 0 END as fred";
                }
                default -> {
                    LOGGER.error("canDelete(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("LocationBuilder: canDelete(): no known RDBMS"));
                }
            }
            LOGGER.debug("canDelete(): query: {}", query);
            rs = st.executeQuery(query);
            rs.next();
            readValue = readValue || rs.getBoolean("fred");
            rs.close();
            LOGGER.debug("canDelete(): readValue: {}", readValue);
            if (readValue) {
                // return false early
                return LOGGER.traceExit(em, false);
            }
            // check if we are used in any afflictionevent
            switch (DBConnection.DB_IN_USE) {
                case MariaDB, MySQL -> {
                    query = "select exists (select 1 from afflictionevent where locationId = " + id + ") as fred";
                }
                case hsqldb -> {
                    query = "select exists (select 1 from afflictionevent where locationId = " + id + ") as fred from (values(99))";
                }
                case MSSQLServer -> {
                    query = "select CASE WHEN EXISTS (select 1 from afflictionevent where locationId = " + id + ") THEN 1 ELSE 0 END as fred";
                }
                default -> {
                    LOGGER.error("canDelete(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("LocationBuilder: canDelete(): no known RDBMS"));
                }
            }
            LOGGER.debug("canDelete(): query: {}", query);
            rs = st.executeQuery(query);
            rs.next();
            readValue = readValue || rs.getBoolean("fred");
            rs.close();
            LOGGER.debug("canDelete(): readValue: {}", readValue);
            if (readValue) {
                // return false early
                return LOGGER.traceExit(em, false);
            }
            // check if we are used in any wildlife
            switch (DBConnection.DB_IN_USE) {
                case MariaDB, MySQL -> {
                    query = "select exists (select 1 from wildlife where locationId = " + id + ") as fred";
                }
                case hsqldb -> {
                    query = "select exists (select 1 from wildlife where locationId = " + id + ") as fred from (values(99))";
                }
                case MSSQLServer -> {
                    query = "select CASE WHEN EXISTS (select 1 from wildlife where locationId = " + id + ") THEN 1 ELSE 0 END as fred";
                }
                default -> {
                    LOGGER.error("canDelete(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("LocationBuilder: canDelete(): no known RDBMS"));
                }
            }
            LOGGER.debug("canDelete(): query: {}", query);
            rs = st.executeQuery(query);
            rs.next();
            readValue = readValue || rs.getBoolean("fred");
            rs.close();
            LOGGER.debug("canDelete(): readValue: {}", readValue);
            if (readValue) {
                // return false early
                return LOGGER.traceExit(em, false);
            }
            // check if we are used in any croppingplan
            switch (DBConnection.DB_IN_USE) {
                case MariaDB, MySQL -> {
                    query = "select exists (select 1 from croppingplan where locationId = " + id + ") as fred";
                }
                case hsqldb -> {
                    query = "select exists (select 1 from croppingplan where locationId = " + id + ") as fred from (values(99))";
                }
                case MSSQLServer -> {
                    query = "select CASE WHEN EXISTS (select 1 from croppingplan where locationId = " + id + ") THEN 1 ELSE 0 END as fred";
                }
                default -> {
                    LOGGER.error("canDelete(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("LocationBuilder: canDelete(): no known RDBMS"));
                }
            }
            LOGGER.debug("canDelete(): query: {}", query);
            rs = st.executeQuery(query);
            rs.next();
            readValue = readValue || rs.getBoolean("fred");
            rs.close();
            LOGGER.debug("canDelete(): readValue: {}", readValue);
            if (readValue) {
                // return false early
                return LOGGER.traceExit(em, false);
            }
            // check if we are used in any reviewreferences
            switch (DBConnection.DB_IN_USE) {
                case MariaDB, MySQL -> {
                    query = "select exists (select 1 from reviewreferences where locationId = " + id + ") as fred";
                }
                case hsqldb -> {
                    query = "select exists (select 1 from reviewreferences where locationId = " + id + ") as fred from (values(99))";
                }
                case MSSQLServer -> {
                    query = "select CASE WHEN EXISTS (select 1 from reviewreferences where locationId = " + id + ") THEN 1 ELSE 0 END as fred";
                }
                default -> {
                    LOGGER.error("canDelete(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("LocationBuilder: canDelete(): no known RDBMS"));
                }
            }
            LOGGER.debug("canDelete(): query: {}", query);
            rs = st.executeQuery(query);
            rs.next();
            readValue = readValue || rs.getBoolean("fred");
            rs.close();
            LOGGER.debug("canDelete(): readValue: {}", readValue);
            if (readValue) {
                // return false early
                return LOGGER.traceExit(em, false);
            }
            st.close();
            // Reached only when every check found no referring row.
            canDel = true;
        } catch (SQLException ex) {
            LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }
        return LOGGER.traceExit(em, canDel);
    }

    @Override
    public void delete() throws GNDBException {
        int result = 0;
        final EntryMessage em = LOGGER.traceEntry("delete(): newInstance={}",
                newInstance);
        if (newInstance) {
            // can't delete an new instance!
            return;
        }
        if (!canDelete()) {
            return;
        }
        String query;
        // The id is a number that this builder owns, so it is placed directly into the statement
        // text.
        query = "delete from location where locationId = " + id;
        LOGGER.debug("delete(): query: {}", query);
        try (Connection conn = DBConnection.getConnection(); Statement st = conn.createStatement()) {
            result = st.executeUpdate(query);
            LOGGER.debug("delete(): result: {}", result);
            // Comments are removed only when a location row was actually deleted. They are matched
            // by this id with the owner type 'LN'.
            if (result > 0) {
                // also need to delete any comments
                query = "delete from comment where ownerId = " + id + " and ownerType = 'LN'";
                int commentResult = st.executeUpdate(query);
                LOGGER.debug("delete() comments: result: {}", commentResult);
            }
            st.close();
        } catch (SQLException ex) {
            LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }
        // oldInstance is assumed non-null here, which holds unless delete() has already run on
        // this builder.
        if (result > 0) {
            // deleted: flag element so any holders of a pointer know
            oldInstance.flagDeleted();
            // remove object from cache
            MySQLCache.cacheLocation.remove(id);
        }
        // invalidate this builder
        oldInstance = null;
        // Once oldInstance is null, hasChild() and a second delete() on this builder can no longer
        // use the old copy.
        LOGGER.traceExit(em);
    }

    /**
     * Builds an UPDATE statement whose SET list holds only the changed columns, in a fixed order:
     * parent, name, description, underCover, geometry. Parameters are bound in that same order, so
     * the two sequences must stay in step. For example, with name and underCover changed on id 12,
     * the statement is "update location set name = ?, underCover = ? where locationId = 12", with
     * name bound at 1 and underCover at 2.
     */
    private void doUpdate() throws GNDBException {
        final EntryMessage em = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}",
                newInstance, somethingChanged);
        if (newInstance) {
            return;
        }
        // This guard also ensures that at least one clause was appended. Without one, removing the
        // last two characters would cut into "set ".
        if (!somethingChanged) {
            return;
        }
        final StringBuilder query = new StringBuilder("update location set ");
        if (changedParentLocationId) {
            query.append("parentLocationId = ?, ");
        }
        if (changedName) {
            query.append("name = ?, ");
        }
        if (changedDescription) {
            query.append("description = ?, ");
        }
        if (changedUnderCover) {
            query.append("underCover = ?, ");
        }
        if (changedGeometry) {
            // The geometry text goes through the same engine-specific WKT parsing as in
            // doInsert(), with SRID 0 on SQL Server.
            switch (DBConnection.DB_IN_USE) {
                case hsqldb -> {
                    query.append("geometry = ?, ");
                }
                case MariaDB, MySQL -> {
                    query.append("geometry = ST_GeomFromText(?), ");
                }
                case MSSQLServer -> {
                    query.append("geometry = geometry::STGeomFromText(?, 0), ");
                }
            }
        }
        // remove trailing comma and space
        query.delete(query.length() - 2, query.length());
        // The id is appended after the trailing ", " is removed, giving the required space before
        // "where".
        query.append(" where locationId = ").append(id);
        LOGGER.debug("doUpdate(): query={} ", query.toString());
        try (Connection conn = DBConnection.getConnection(); PreparedStatement ps = conn.prepareStatement(query.toString())) {
            // posn moves forward only for columns present in the SET list, so each value lands on
            // its own placeholder.
            int posn = 1;
            if (changedParentLocationId) {
                if (parentLocationId == null) {
                    LOGGER.debug("doUpdate(): param {} null", posn);
                    ps.setNull(posn++, java.sql.Types.INTEGER);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", posn, parentLocationId);
                    ps.setInt(posn++, parentLocationId);
                }
            }
            if (changedName) {
                LOGGER.debug("doUpdate(): param {}={}", posn, name);
                ps.setString(posn++, name);
            }
            if (changedDescription) {
                if (description == null) {
                    LOGGER.debug("doUpdate(): param {} null", posn);
                    ps.setNull(posn++, java.sql.Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", posn, description);
                    ps.setString(posn++, description);
                }
            }
            if (changedUnderCover) {
                LOGGER.debug("doUpdate(): param {}={}", posn, underCover);
                ps.setBoolean(posn++, underCover);
            }
            if (changedGeometry) {
                if (geometry == null) {
                    LOGGER.debug("doUpdate(): param {} null", posn);
                    ps.setNull(posn++, java.sql.Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", posn, geometry);
                    ps.setString(posn++, geometry);
                }
            }
            ps.executeUpdate();
        } catch (SQLException ex) {
            LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }
        LOGGER.traceExit(em);
    }

    /**
     * Inserts a new row and stores its generated key in id. name and underCover are always
     * written, and the other columns only when set. For example, with only a name and a
     * description set, the statement is "insert into location (name, underCover, description)
     * values (?, ?, ?)".
     */
    private void doInsert() throws GNDBException {
        final EntryMessage em = LOGGER.traceEntry("doInsert(): newInstance={}",
                newInstance);
        if (!newInstance) {
            return;
        }
        // canSave() is checked here as well as by callers, so save() on a new builder never
        // inserts a missing or duplicate name.
        if (!canSave()) {
            throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
        }
        // For a new builder, changedName is true exactly when name() was given a non-null value.
        if (!changedName) {
            throw LOGGER.throwing(Level.ERROR, new IllegalStateException("LocationBuilder: doInsert(): name unspecified"));
        }
        final StringBuilder query = new StringBuilder("insert into location (");
        query.append("name, underCover, ");
        if (changedParentLocationId) {
            query.append("parentLocationId, ");
        }
        if (changedDescription) {
            query.append("description, ");
        }
        if (changedGeometry) {
            query.append("geometry, ");
        }
        // remove trailing comma and space
        query.replace(query.length() - 2, query.length(), ") values (");
        query.append("?, ?, ");
        if (changedParentLocationId) {
            query.append("?, ");
        }
        if (changedDescription) {
            query.append("?, ");
        }
        if (changedGeometry) {
            switch (DBConnection.DB_IN_USE) {
                case hsqldb -> {
                    query.append("?, ");
                }
                case MariaDB, MySQL -> {
                    query.append("ST_GeomFromText(?), ");
                }
                case MSSQLServer -> {
                    query.append("geometry::STGeomFromText(?, 0), ");
                }
            }
        }
        // Replaces the final ", " with the closing parenthesis. name and underCover ensure the
        // values list is never empty.
        query.replace(query.length() - 2, query.length(), ")");
        LOGGER.debug("doInsert(): query={}", query.toString());
        try (Connection conn = DBConnection.getConnection();
                PreparedStatement ps = conn.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS)) {
            int posn = 1;
            LOGGER.debug("doInsert(): param {}={}", posn, name);
            ps.setString(posn++, name);
            ps.setBoolean(posn++, underCover);
            if (changedParentLocationId) {
                if (parentLocationId == null) {
                    LOGGER.debug("doInsert(): param {} null", posn);
                    ps.setNull(posn++, java.sql.Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", posn, parentLocationId);
                    ps.setInt(posn++, parentLocationId);
                }
            }
            if (changedDescription) {
                if (description == null) {
                    LOGGER.debug("doInsert(): param {} null", posn);
                    ps.setNull(posn++, java.sql.Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", posn, description);
                    ps.setString(posn++, description);
                }
            }
            if (changedGeometry) {
                if (geometry == null) {
                    LOGGER.debug("doInsert(): param {} null", posn);
                    ps.setNull(posn++, java.sql.Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", posn, geometry);
                    ps.setString(posn++, geometry);
                }
            }
            ps.executeUpdate();
            final ResultSet rs = ps.getGeneratedKeys();
            rs.next();
            // The generated key is in the first column of the single result row.
            final int newId = rs.getInt(1);
            LOGGER.debug("doInsert(): newId: {}", newId);
            id = newId;
        } catch (SQLException ex) {
            LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }
        LOGGER.traceExit(em);
    }

    /**
     * Inserts dumped locations with their original keys, parents, timestamps and comments.
     * Validation failures throw IllegalArgumentException directly, while database errors are
     * wrapped in GNDBException.
     */
    void restoreJsonDump(final List<JsonObject> objects) throws GNDBException {
        LOGGER.traceEntry("restoreJsonDump(list JSON)");
        // An empty list returns before any connection is opened.
        if (objects.isEmpty()) {
            return;
        }

        String query = "insert into location (locationId, parentLocationId, "
                + "name, "
                + "description, undercover, geometry, lastUpdated, created)";
        // HSQLDB needs OVERRIDING SYSTEM VALUE to accept an explicit value for an identity column.
        if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
            query += " overriding system value ";
        }
        query += " values (?, ?, ?, ?, ?, ";
        switch (DBConnection.DB_IN_USE) {
            case hsqldb -> {
                query += "?, ";
            }
            case MariaDB, MySQL -> {
                query += "ST_GeomFromText(?), ";
            }
            case MSSQLServer -> {
                query += "geometry::STGeomFromText(?, 0), ";
            }
        }
        query += "?, ?)";
        LOGGER.debug("restoreJsonDump(): query={}", query);
        try (Connection conn = DBConnection.getConnection(); PreparedStatement ps = conn.prepareStatement(query)) {
            // Auto-commit is turned off so that rows are committed in batches, and comments
            // inserted on this same connection join the same transaction.
            conn.setAutoCommit(false);
            int commitCount = 0;
            // SQL Server rejects explicit identity values unless IDENTITY_INSERT is on for the
            // table.
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                conn.createStatement().execute("SET IDENTITY_INSERT location ON");
            }
            for (final JsonObject obj : objects) {
                // A missing JsonMode or JsonNBClass defaults to the expected value, so only an
                // explicit different value is rejected.
                if (!"DUMP".equals(obj.getString("JsonMode", "DUMP"))) {
                    LOGGER.error("Location DUMP object is not DUMP");
                    throw new IllegalArgumentException("Location DUMP object is not DUMP");
                }
                if (!"Location".equals(obj.getString("JsonNBClass", "Location"))) {
                    LOGGER.error("Location DUMP object is not Location");
                    throw new IllegalArgumentException("Location DUMP object is not Location");
                }
                final Location loc = new Location(obj);
                // A restored row must keep its original key, because other rows such as child
                // locations refer to it by that key.
                if (loc.getId() <= 0) {
                    LOGGER.error("Location DUMP object does not have an id");
                    throw new IllegalArgumentException("Location DUMP object does not have an id");
                }
                int posn = 1;
                LOGGER.debug("restoreJsonDump(): param {}={}", posn, loc.getId());
                ps.setInt(posn++, loc.getId());
                if (loc.getParentLocationId() == null) {
                    LOGGER.debug("restoreJsonDump(): param {} null", posn);
                    ps.setNull(posn++, java.sql.Types.INTEGER);
                } else {
                    LOGGER.debug("restoreJsonDump(): param {}={}", posn, loc.getParentLocationId());
                    ps.setInt(posn++, loc.getParentLocationId());
                }
                LOGGER.debug("restoreJsonDump(): param {}={}", posn, loc.getName());
                ps.setString(posn++, loc.getName());
                if (loc.getDescription().isEmpty()) {
                    LOGGER.debug("restoreJsonDump(): param {} null", posn);
                    ps.setNull(posn++, java.sql.Types.VARCHAR);
                } else {
                    LOGGER.debug("restoreJsonDump(): param {}={}", posn, loc.getDescription().get());
                    ps.setString(posn++, loc.getDescription().get());
                }
                LOGGER.debug("restoreJsonDump(): param {}={}", posn, loc.isUnderCover());
                ps.setBoolean(posn++, loc.isUnderCover());
                if (loc.getGeometry().isEmpty()) {
                    LOGGER.debug("restoreJsonDump(): param {} null", posn);
                    ps.setNull(posn++, java.sql.Types.VARCHAR);
                } else {
                    LOGGER.debug("restoreJsonDump(): param {}={}", posn, loc.getGeometry().get());
                    ps.setString(posn++, loc.getGeometry().get());
                }
                LOGGER.debug("restoreJsonDump(): param {}={}", posn, loc.getLastUpdated());
                ps.setTimestamp(posn++, Timestamp.valueOf(loc.getLastUpdated()));
                LOGGER.debug("restoreJsonDump(): param {}={}", posn, loc.getCreated());
                ps.setTimestamp(posn++, Timestamp.valueOf(loc.getCreated()));
                ps.executeUpdate();

                if (!loc.getComments().isEmpty()) {
                    // restore comments
                    if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                        conn.createStatement().execute("SET IDENTITY_INSERT location OFF");
                    }
                    new CommentBuilder(NotebookEntryType.LOCATION, loc.getId())
                            .doJsonInsert(loc.getComments(), conn);
                    if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                        conn.createStatement().execute("SET IDENTITY_INSERT location ON");
                    }
                }
                // batch the commits
                if (++commitCount > 50) {
                    conn.commit();
                    commitCount = 0;
                }
            }
            // Commits whatever remains after the last full batch, including all objects when there
            // were 51 or fewer.
            conn.commit();
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                conn.createStatement().execute("SET IDENTITY_INSERT location OFF");
            }
        } catch (SQLException ex) {
            LOGGER.error("restoreJsonDump(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }
    }

    /**
     * Only the cached list is checked, and it is reloaded only if marked invalid. Uses
     * oldInstance's key, so it is valid only before delete() clears it.
     */
    @Override
    public boolean hasChild() throws GNDBException {
        // A new location has no stored key, so nothing can name it as a parent.
        if (newInstance) {
            return false;
        }
        if (MySQLCache.invalidLocation) {
            new LocationLister().load();
        }
        // A location counts as a child when its parent's key equals this location's key. Only
        // direct children are found, not deeper descendants.
        return MySQLCache.cacheLocation.values().stream().filter(k -> k.getParentLocation().isPresent()).anyMatch(k -> k.getParentLocation().get().getKey().equals(oldInstance.getKey()));
    }

}
