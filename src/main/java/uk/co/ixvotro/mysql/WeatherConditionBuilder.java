/*
 * Creates, updates and deletes weather condition rows in a SQL database, writing only the fields
 * that were changed. A builder starts either empty, for a new row, or seeded from an existing
 * condition. Setters and comment edits raise change flags, and comment edits are held by a
 * DBCommentHandler. save() then picks an insert or an update, writes the comments, re-fetches the
 * row into MySQLCache and flags the old instance as replaced. delete() first queries the weather
 * table for references, and doJsonInsert writes a fully populated condition, with its id,
 * timestamps and comments, over one connection.
 */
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.IWeatherCondition;
import uk.co.ixvotro.spi.IWeatherConditionBuilder;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * One builder can be saved several times, because save() resets every change flag and makes the
 * re-fetched instance the new baseline for later edits.
 */
final class WeatherConditionBuilder implements IWeatherConditionBuilder {
    private static final Logger LOGGER = LogManager.getLogger();

    /*
     * If an old value is being changed or deleted we hold a link to it here
     */
    private IWeatherCondition oldInstance = null;
    /*
     * newInstance true if we are not changing an existing instance
     */
    private boolean newInstance;

    /*
     * Weather conditions have no ancestors, so this is never set
     */
    private boolean changedAncestor = false;

    /**
     * Stays -1 for a new builder until doInsert stores the generated key; it is used both as the
     * MySQLCache key and inside the SQL text.
     */
    private int id;
    private String name;
    private boolean changedName = false;
    private String description;
    private boolean changedDescription = false;
    /**
     * These timestamps are copied from the old instance but are never written by doUpdate or
     * doInsert; only doJsonInsert writes timestamps, and it takes them from its argument.
     */
    private LocalDateTime lastUpdated;
    private LocalDateTime created;
    /**
     * Only name() and description() set this flag, so it is true only when changedName or
     * changedDescription is also true; doUpdate depends on this to build a non-empty SET list.
     */
    private boolean somethingChanged = false;
    
    private boolean changedComments = false;
    /**
     * Holds pending comment edits; for a new row it is created with no parent id, and save()
     * passes the id once doInsert has produced it.
     */
    private DBCommentHandler commentHandler;

    WeatherConditionBuilder() {
        this(null);
    }

    /*
     * Create a new builder, populating it from oldVal if not null
     */
    WeatherConditionBuilder(IWeatherCondition oldVal) {
        LOGGER.traceEntry("constructor(): oldVal={}", oldVal);
        // A null argument, or one with no key, gives a new-row builder with id -1 and no old
        // instance to flag on save.
        if (oldVal == null || oldVal.getKey() == null || !(oldVal.getKey() instanceof Integer)) {
            this.newInstance = true;
            this.oldInstance = null;
            this.id        = -1;
            this.commentHandler = new DBCommentHandler(NotebookEntryType.WEATHERCONDITION);
            return;
        }

        // initialise this Object with oldVal
        this.newInstance = false;
        this.oldInstance = oldVal;
        // The concrete WeatherCondition is read through getId, other implementations through
        // getKey; in both cases an absent description Optional becomes null.
        if (oldVal instanceof WeatherCondition) {
            WeatherCondition oVal = (WeatherCondition)oldVal;
            this.id              = oVal.getId();
            this.name            = oVal.getName();
            this.description     = oVal.getDescription().orElse(null);
            this.lastUpdated     = oVal.getLastUpdated();
            this.created         = oVal.getCreated();
        } else {
            Integer key = oldVal.getKey();
            if (key == null) {
                return;
            }
            if (key instanceof Integer) {
                this.id        = key;
            }
            this.name            = oldVal.getName();
            this.description     = oldVal.getDescription().orElse(null);
            this.lastUpdated     = oldVal.getLastUpdated();
            this.created         = oldVal.getCreated();
        }
        // The comment handler is bound to the existing id so that its edits attach to this row.
        this.commentHandler = new DBCommentHandler(NotebookEntryType.WEATHERCONDITION, this.id);
        LOGGER.traceExit();
    }

    /* 
     * Check whether the name is already used by another weather condition
     */
    @Override
    public boolean isNameDuplicate(String n) throws GNDBException {
        // A null or blank name is never reported as a duplicate.
        if (n == null || n.isBlank()) {
            return false;
        }
        // An existing row keeps its own name without a lookup, whether the name was left unchanged
        // or set back to the stored value; for example, a builder from "Frost" given name("Frost")
        // leaves changedName false.
        if (!newInstance && !changedName) {
            return false;
        }
        if (!newInstance && n.equals(this.oldInstance.getName())) {
            return false;
        }
        // load() is run before the cached map is scanned, and the scan uses String.equals, so the
        // check is case-sensitive: "frost" does not clash with "Frost".
        WeatherConditionLister wcl = new WeatherConditionLister();
        wcl.load();
        return MySQLCache.cacheWeatherCondition.values().stream()
               .anyMatch(wc -> n.equals(wc.getName()));
    }

    @Override
    public IWeatherConditionBuilder name(String n) throws IllegalArgumentException, GNDBException {
        LOGGER.traceEntry("name(): oldVal={}, newVal={}", this.name, n);
        // A null name, or one equal to the current name, leaves every flag untouched, so such a
        // call never makes save() write anything.
        if (n == null) {
            // a null name is ignored
            return this;
        }
        if (n.equals(this.name)) {
            return this;
        }
        this.name             = n;
        this.changedName      = true;
        this.somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }

    @Override
    public IWeatherConditionBuilder description(String s) {
        LOGGER.traceEntry("description(): oldVal={}, newVal={}", this.description, s);
        // Two nulls or two equal strings count as no change; going from a value to null is a
        // change, and it is later written as SQL NULL.
        if (s == null && this.description == null) {
            return this;
        }
        if (s != null && this.description != null && s.equals(this.description)) {
            return this;
        }
        this.description      = s;
        this.changedDescription = true;
        this.somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }

    @Override
    public IWeatherConditionBuilder addComment(String... s) {
        LOGGER.traceEntry("addComment[array]()");
        // changedComments is copied from the handler after every call rather than simply set to
        // true, so it follows whatever the handler reports.
        this.commentHandler.addComment(s);
        this.changedComments = this.commentHandler.isChangedComments();
        LOGGER.traceExit("addComment");
        return this;
    }

    @Override
    public IWeatherConditionBuilder addComment(List<String> s) {
        LOGGER.traceEntry("addComment<list>()");
        this.commentHandler.addComment(s);
        this.changedComments = this.commentHandler.isChangedComments();
        LOGGER.traceExit("addComment");
        return this;
    }

    /**
     * Not part of the interface; the int values are passed to the handler unchanged.
     */
    IWeatherConditionBuilder deleteComment(int... i) {
        EntryMessage entryMessage = LOGGER.traceEntry("deleteComment()");
        this.commentHandler.deleteComment(i);
        this.changedComments = this.commentHandler.isChangedComments();
        LOGGER.traceExit(entryMessage);
        return this;
    }

    
    @Override
    public IWeatherConditionBuilder deleteComment(IComment... i) {
        EntryMessage entryMessage = LOGGER.traceEntry("deleteComment()");
        this.commentHandler.deleteComment(i);
        this.changedComments = this.commentHandler.isChangedComments();
        LOGGER.traceExit(entryMessage);
        return this;
    }

    @Override
    public IWeatherConditionBuilder deleteComment(List<IComment> i) {
        EntryMessage entryMessage = LOGGER.traceEntry("deleteComment()");
        this.commentHandler.deleteComment(i);
        this.changedComments = this.commentHandler.isChangedComments();
        LOGGER.traceExit(entryMessage);
        return this;
    }

    @Override
    public IWeatherConditionBuilder changeComment(IComment comment, String newText) {
        EntryMessage entryMessage = LOGGER.traceEntry("changeComment()");
        this.commentHandler.changeComment(comment, newText);
        this.changedComments = this.commentHandler.isChangedComments();
        LOGGER.traceExit(entryMessage);
        return this;
    }

    @Override
    public IWeatherConditionBuilder changeComment(IComment comment, LocalDate newDate) {
        EntryMessage entryMessage = LOGGER.traceEntry("changeComment()");
        this.commentHandler.changeComment(comment, newDate);
        this.changedComments = this.commentHandler.isChangedComments();
        LOGGER.traceExit(entryMessage);
        return this;
    }

    @Override
    public IWeatherConditionBuilder changeComment(IComment comment, LocalDate newDate, String newText) {
        EntryMessage entryMessage = LOGGER.traceEntry("changeComment()");
        this.commentHandler.changeComment(comment, newDate, newText);
        this.changedComments = this.commentHandler.isChangedComments();
        LOGGER.traceExit(entryMessage);
        return this;
    }

    /*
     * Writes any changes to the database and returns the refreshed instance;
     * an existing old instance is flagged as replaced by it.
     */
    @Override
    public IWeatherCondition save() throws GNDBException {
        EntryMessage entryMessage = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}",
                                                      somethingChanged, newInstance, changedComments, changedAncestor);
        // Example: a builder made from an existing row with no edits returns the cached entry
        // without touching the database. A new builder always goes on to doInsert, even with no
        // edits.
        if (!this.somethingChanged && !this.newInstance && !this.changedComments && !this.changedAncestor) {
            // obviously nothing has changed
            LOGGER.traceExit("nothing changed");
            return MySQLCache.cacheWeatherCondition.get(this.id);
        }
        // A comment-only edit on an existing row skips doUpdate and reaches only the comment
        // handler.
        if (this.newInstance) {
            this.doInsert();
        } else if (this.somethingChanged) {
            this.doUpdate();
        }
        if (this.changedComments) {
            // The parent id must be set here because, for a new row, this.id only holds the real
            // key after doInsert.
            commentHandler.setParentId(this.id);
            commentHandler.save();
        }

        /*
         * Flag the cache as invalid and re-fetch this entry
         */
        MySQLCache.invalidWeatherCondition = true;
        // The stale cache entry is removed so the re-fetch below replaces it; a new row has no
        // entry to remove.
        if (!this.newInstance && (this.somethingChanged || this.changedComments)) {
            // drop the previous instance
            MySQLCache.cacheWeatherCondition.remove(this.id);
        }
        // re-fetch this entry into the cache
        WeatherConditionLister cl = new WeatherConditionLister();
        // The returned instance is whatever the lister stores in the cache under this.id.
        cl.id(this.id).fetch();
        final IWeatherCondition newInstance = MySQLCache.cacheWeatherCondition.get(this.id);
        // Holders of the old instance are told about its replacement. The builder then adopts the
        // new instance and clears all flags, so a second save() with no further edits takes the
        // early return.
        if (this.oldInstance != null) {
            this.oldInstance.flagReplaced(newInstance);
        }
        this.oldInstance       = newInstance;
        this.newInstance       = false;
        this.somethingChanged = false;
        this.changedComments  = false;
        this.changedAncestor   = false;
        this.changedName      = false;
        this.changedDescription = false;
        LOGGER.traceExit(entryMessage);
        return newInstance;
    }

    @Override
    public boolean needSave() {
        // newInstance is not counted here, so a new builder with no edits reports that no save is
        // needed.
        return this.somethingChanged || this.changedComments || this.changedAncestor;
    }

    @Override
    public boolean canSave() {
        LOGGER.traceEntry("canSave(): newInstance={}", newInstance);
        // With nothing pending, an existing row can be saved as a no-op but a new one cannot.
        // Example: a fresh builder with no calls returns false here, and doInsert then throws
        // IllegalStateException.
        if (this.needSave() == false) {
            return !this.newInstance;
        }

        if (this.name == null || this.name.isEmpty()) {
            LOGGER.debug("name not set");
            return false;
        }

        // canSave declares no checked exception, so a GNDBException from the duplicate lookup is
        // rethrown as an unchecked IllegalArgumentException.
        try {
            if (this.isNameDuplicate(this.name)) {
                LOGGER.debug("WeatherConditionBuilder: canSave(): {} already exists", this.name);
                return false;
            }
        } catch (GNDBException e) {
            throw LOGGER.throwing(Level.DEBUG, new IllegalArgumentException("WeatherConditionBuilder: name: " + this.name + " already exists"));
        }
        return true;
    }

    @Override
    public boolean canDelete() throws GNDBException {
        EntryMessage entryMessage = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);

        // A builder that was never saved has no row to delete, so it reports false.
        if (this.newInstance) {
            return LOGGER.traceExit(entryMessage, false);
        }

        boolean readValue   = false;
        String query       = null;

        /*
         * The database rather than the cache is checked; a condition still
         * used by any weather entry cannot be deleted
         */
        try (   Connection connection = DBConnection.getConnection();
                Statement statement = connection.createStatement();
        ) {
            // Each dialect wraps the same exists subquery. HSQLDB requires a FROM clause, hence
            // the one-row values table. SQL Server has no boolean result, hence CASE giving 1 or
            // 0, which getBoolean reads as true or false. The id is an int, so only digits are
            // concatenated into the query.
            switch (DBConnection.DB_IN_USE) {
                case MariaDB:
                case MySQL:
                    query = "select exists (" +
                            "select 1 from weather " +
                            "where weatherConditionId = " + this.id +
                            ") as fred";
                    break;
                case hsqldb:
                    query = "select exists (" +
                            "select 1 from weather " +
                            "where weatherConditionId = " + this.id +
                            ") as fred from (values(99))";
                    break;
                case MSSQLServer:
                    query = "select CASE WHEN EXISTS (" +
                            "select 1 from weather " +
                            "where weatherConditionId = " + this.id +
                            ") THEN 1 ELSE 0 END as fred";
                    break;
                
                default:
                    LOGGER.error("canDelete(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("WeatherConditionBuilder: canDelete(): no known RDBMS"));
            }

            LOGGER.debug("canDelete(): query: {}", query);

            ResultSet result = statement.executeQuery(query);
            // An exists query always returns exactly one row, so next() is called once and the
            // column is read by its alias.
            result.next();
            readValue = result.getBoolean("fred");
            result.close();

            LOGGER.debug("canDelete(): readValue: {}", readValue);

            // Any weather row that still refers to this condition blocks deletion.
            if (readValue) {
                return LOGGER.traceExit(entryMessage, false);
            }

            statement.close();
        } catch (SQLException e) {
            LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }

        // readValue is always false when this line is reached, so the result here is true.
        return LOGGER.traceExit(entryMessage, !readValue);
    }
    
    /*
     * Delete this weatherCondition, removing it from cache etc,
     * also deleting the comments
     */
    @Override
    public void delete() throws GNDBException {
        EntryMessage entryMessage = LOGGER.traceEntry("delete(): newInstance={}", newInstance);

        // A new builder and a still-referenced condition both return without an exception, so
        // callers that need to tell these cases apart must call canDelete themselves.
        if (this.newInstance) {
            return;
        }

        if (!this.canDelete()) {
            return;
        }

        int result    = 0;
        String query = null;

        query = "delete from weathercondition where weatherConditionId = " + this.id;

        LOGGER.debug("delete(): query: {}", query);

        try (   Connection connection = DBConnection.getConnection();
                Statement statement = connection.createStatement();
        ) {
            result = statement.executeUpdate(query);

            LOGGER.debug("delete(): result: {}", result);

            // Comments are deleted through the same statement, and only after the condition row
            // itself was removed.
            if (result > 0) {
                // comments on weather conditions have ownerType 'WC'
                int res2 = statement.executeUpdate("delete from comment where ownerId = " + this.id + " and ownerType = 'WC'");
                
                LOGGER.debug("delete() comments: result: {}", res2);
            }

            statement.close();
        } catch (SQLException e) {
            LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }

        // The old instance is flagged and the cache entry dropped only when a row was actually
        // deleted; oldInstance is cleared in either case.
        if (result > 0) {
            this.oldInstance.flagDeleted();
            MySQLCache.cacheWeatherCondition.remove(this.id);
        }
        this.oldInstance = null;

        LOGGER.traceExit(entryMessage);
        return;
    }
    // --------------- Section 2 : SQL Methods

    /*
     * Writes the changed fields to the database
     */
    private void doUpdate() throws GNDBException {
        EntryMessage entryMessage = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}",
                                                      newInstance, somethingChanged);
        // quit quietly as this is called in
        // a normal save operation
        if (newInstance) {
            return;
        }
        if (!this.somethingChanged) {
            return;
        }

        // Parameter index; it advances once per placeholder, so positions follow the order in
        // which the SET list is built below.
        int i         = 1;

        StringBuilder queryBuilder = new StringBuilder("update weathercondition set ");
        if (changedName) {
            queryBuilder.append("name = ?, ");
        }
        if (changedDescription) {
            queryBuilder.append("description = ?, ");
        }
        // Removes the trailing ", " after the last assignment. Example: with only the description
        // changed and id 7, this gives "update weathercondition set description = ? where
        // weatherConditionId = 7".
        queryBuilder.delete(queryBuilder.length() - 2, queryBuilder.length());
        queryBuilder.append(" where weatherConditionId = ").append(this.id);

        LOGGER.debug("doUpdate(): query={} ", queryBuilder.toString());

        try (   Connection connection = DBConnection.getConnection();
                PreparedStatement pStmt = connection.prepareStatement(queryBuilder.toString())
        ) {
            if (changedName) {
                LOGGER.debug("doUpdate(): param {}={}", i, this.name);
                pStmt.setString(i++,        name);
            }
            if (changedDescription) {
                // A null description is bound as a VARCHAR NULL, which clears the stored value.
                if (description == null) {
                    LOGGER.debug("doUpdate(): param {} null", i);
                    pStmt.setNull(i++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", i, this.description);
                    pStmt.setString(i++,        description);
                }
            }
            pStmt.executeUpdate();

        } catch (SQLException e) {
            LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }

        LOGGER.traceExit(entryMessage);
        return;
    }

    /**
     * Inserts a new row from the builder's name and, if it was set, its description, then stores
     * the generated key in this.id for save() to use.
     */
    private void doInsert() throws GNDBException {
        EntryMessage entryMessage = LOGGER.traceEntry("doInsert(): newInstance={}", this.newInstance);

        // quit quietly as this is called in
        // a normal save operation
        if (!this.newInstance) {
            return;
        }
        // canSave() rejects a new builder with no pending changes, an empty name and a duplicate
        // name before any SQL is built.
        if (!this.canSave()) {
            throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
        }
        // canSave() has already required a non-empty name, and on a new builder any non-null name
        // sets changedName, because this.name starts out null.
        if (!this.changedName) {
            // supposedly impossible
            throw LOGGER.throwing(Level.ERROR, new IllegalStateException("WeatherConditionBuilder: doInsert(): name unspecified"));
        }

        int i         = 1;

        StringBuilder queryBuilder = new StringBuilder("insert into weathercondition (");
        queryBuilder.append("name, ");
        if (changedDescription) {
            queryBuilder.append("description, ");
        }
        // Replaces the trailing ", " with the start of the VALUES list. Example: name only gives
        // "insert into weathercondition (name) values (?)"; with a description, "(name,
        // description) values (?, ?)".
        queryBuilder.replace(queryBuilder.length()-2, queryBuilder.length(), ") values (");

        queryBuilder.append("?, ");
        if (changedDescription) {
            queryBuilder.append("?, ");
        }
        queryBuilder.replace(queryBuilder.length()-2, queryBuilder.length(), ")");

        LOGGER.debug("doInsert(): query={}", queryBuilder.toString());

        try (   Connection connection = DBConnection.getConnection();
                PreparedStatement pStmt = connection.prepareStatement(queryBuilder.toString(), Statement.RETURN_GENERATED_KEYS)
        ) {
            LOGGER.debug("doInsert(): param {}={}", i, this.name);
            pStmt.setString(i++,        name);
            if (changedDescription) {
                if (description == null) {
                    LOGGER.debug("doInsert(): param {} null", i);
                    pStmt.setNull(i++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", i, this.description);
                    pStmt.setString(i++,        description);
                }
            }

            pStmt.executeUpdate();

            // The first column of the first generated-key row becomes this.id, which save() then
            // uses for the comments and for the re-fetch.
            ResultSet resultSet = pStmt.getGeneratedKeys();
            resultSet.next();
            int newId = resultSet.getInt(1);

            LOGGER.debug("doInsert(): newId: {}", newId);
            this.id = newId;
        } catch (SQLException e) {
            LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }

        LOGGER.traceExit(entryMessage);
        return;
    }

    /**
     * Writes a complete WeatherCondition straight to the table, ignoring the builder's flags and
     * skipping the duplicate-name check; its comments are written afterwards over the same
     * connection.
     */
    void doJsonInsert(WeatherCondition wc) throws GNDBException {
        EntryMessage entryMessage = LOGGER.traceEntry("doJsonInsert(): newVal={}", wc);
        int i         = 1;
        int currId    = wc.getId();

        StringBuilder queryBuilder = new StringBuilder("insert into weathercondition");
        queryBuilder.append(" (");
        // A positive id is written literally into the column and value lists; otherwise the
        // database generates the key.
        if (wc.getId() > 0) {
            queryBuilder.append("weatherConditionId, ");
        }
        queryBuilder.append("name, ");
        queryBuilder.append("description, ");
        queryBuilder.append("lastUpdated, ");
        queryBuilder.append("created, ");
        queryBuilder.replace(queryBuilder.length()-2, queryBuilder.length(), ")");
        // HSQLDB needs OVERRIDING SYSTEM VALUE to accept an explicit value for an identity column.
        if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb && wc.getId() > 0) {
            queryBuilder.append(" overriding system value ");
        }

        queryBuilder.append(" values (");
        if (wc.getId() > 0) {
            queryBuilder.append(wc.getId()).append(", ");
        }
        queryBuilder.append("?, ");
        queryBuilder.append("?, ");
        queryBuilder.append("?, ");
        queryBuilder.append("?, ");
        queryBuilder.replace(queryBuilder.length()-2, queryBuilder.length(), ")");

        LOGGER.debug("doJsonInsert(): query={}", queryBuilder.toString());

        try (   Connection connection = DBConnection.getConnection();
                PreparedStatement pStmt = connection.prepareStatement(queryBuilder.toString(), Statement.RETURN_GENERATED_KEYS)
        ) {
            LOGGER.debug("doJsonInsert(): param {}={}", i, wc.getName());
            pStmt.setString(i++,            wc.getName());
            if (wc.getDescription().isPresent() == false) {
                LOGGER.debug("doJsonInsert(): param {} null", i);
                pStmt.setNull(i++, Types.VARCHAR);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", i, wc.getDescription().get());
                pStmt.setString(i++,        wc.getDescription().get());
            }
            LOGGER.debug("doJsonInsert(): param {}={}", i, wc.getLastUpdated());
            // Timestamp.valueOf throws NullPointerException on a null LocalDateTime, so both
            // timestamps must be set on the argument.
            pStmt.setTimestamp(i++,           Timestamp.valueOf(wc.getLastUpdated()));
            LOGGER.debug("doJsonInsert(): param {}={}", i, wc.getCreated());
            pStmt.setTimestamp(i++,           Timestamp.valueOf(wc.getCreated()));

            // SQL Server rejects explicit identity values unless IDENTITY_INSERT is on for the
            // table, so it is enabled just before this insert.
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer && wc.getId() > 0) {
                Statement s2 = connection.createStatement();
                s2.execute("SET IDENTITY_INSERT weathercondition ON");
            }

            pStmt.executeUpdate();

            // A supplied positive id is kept; otherwise the generated key is read, so that the
            // comments attach to the right row.
            if (currId <= 0) {
                // no id was supplied, so read the generated key
                ResultSet resultSet = pStmt.getGeneratedKeys();
                resultSet.next();
                currId = resultSet.getInt(1);

                LOGGER.debug("doJsonInsert(): currId: {}", currId);
            }

            // OFF is issued for every SQL Server insert, including those where ON was never set.
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                Statement s2 = connection.createStatement();
                s2.execute("SET IDENTITY_INSERT weathercondition OFF");
            }

            // Comments are written by CommentBuilder with currId as the owner, over the connection
            // this method already holds.
            if (wc.getComments().isEmpty() == false) {
                CommentBuilder cBuilder = new CommentBuilder(NotebookEntryType.WEATHERCONDITION, currId);
                cBuilder.doJsonInsert(wc.getComments(), connection);
            }
        } catch (SQLException e) {
            LOGGER.error("doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }

        LOGGER.traceExit(entryMessage);
        return;
    }

    @Override
    public boolean hasAncestor() throws GNDBException {
        // Weather conditions take part in no storyline: the ancestor setters below ignore their
        // arguments and leave changedAncestor false, so they never make a save necessary.
        return false;
    }

    @Override
    public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
        return StoryLineTree.emptyTree();
    }

    @Override
    public IWeatherConditionBuilder ancestor(IPurchaseItem value) throws GNDBException {
        // Weather has no ancestors
        return this;
    }

    @Override
    public IWeatherConditionBuilder ancestor(IGroundwork value) throws GNDBException {
        // Weather has no ancestors
        return this;
    }

    @Override
    public IWeatherConditionBuilder ancestor(IAfflictionEvent value) throws GNDBException {
        // Weather has no ancestors
        return this;
    }

    @Override
    public IWeatherConditionBuilder ancestor(IHusbandry value) throws GNDBException {
        // Weather has no ancestors
        return this;
    }

    @Override
    public IWeatherConditionBuilder ancestor(ISaleItem value) throws GNDBException {
        // Weather has no ancestors
        return this;
    }

    @Override
    public boolean hasDescendant() throws GNDBException {
        return false;
    }

    @Override
    public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException {
        return StoryLineTree.emptyTree();
    }

    @Override
    public boolean addDescendant(IPurchaseItem value) throws GNDBException {
        // Weather has no descendants
        return false;
    }

    @Override
    public boolean addDescendant(IGroundwork value) throws GNDBException {
        // Weather has no descendants
        return false;
    }

    @Override
    public boolean addDescendant(IAfflictionEvent value) throws GNDBException {
        // Weather has no descendants
        return false;
    }

    @Override
    public boolean addDescendant(IHusbandry value) throws GNDBException {
        // Weather has no descendants
        return false;
    }

    @Override
    public boolean addDescendant(ISaleItem value) throws GNDBException {
        // Weather has no descendants
        return false;
    }
}
