/*
 * Builds, checks and stores one wildlife species row and its comments over JDBC, picking the SQL
 * text for MariaDB/MySQL, HSQLDB or SQL Server. A builder starts either empty, as a new record
 * with id -1, or from an existing instance. Setters record which columns changed, and comment
 * edits are passed to a DBCommentHandler. save() inserts the row or updates only the changed
 * columns, saves the comments under the row's id, then refills the shared MySQLCache entry through
 * WildlifeSpeciesLister and returns that cached instance. delete() runs only after canDelete()
 * finds no wildlife row pointing at the species; doJsonInsert() is a separate path that writes a
 * whole instance without the change flags.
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
import org.apache.logging.log4j.util.Supplier;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.IWildlifeSpecies;
import uk.co.ixvotro.spi.IWildlifeSpeciesBuilder;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * MySQL implementation of IWildlifeSpeciesBuilder
 */
final class WildlifeSpeciesBuilder implements IWildlifeSpeciesBuilder
{
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Instance this builder edits: null for a new record. After each save it is replaced by the
     * freshly cached instance, which is then the one flagged as replaced or deleted by later
     * calls.
     */
    private IWildlifeSpecies oldInstance = null;
    /**
     * True until the first successful save. It sends save() to doInsert rather than doUpdate, and
     * makes canDelete() return false and delete() do nothing.
     */
    private boolean newInstance;
    private boolean changedAncestor = false;
    /**
     * Database key: -1 for a new record until doInsert stores the generated key. Comments, cache
     * lookups and the update and delete statements all use it.
     */
    private int id;
    private String name;
    /**
     * Each changedX flag adds its column to the SET list in doUpdate or to the column list in
     * doInsert. save() clears them.
     */
    private boolean changedName = false;
    private String description;
    private boolean changedDescription = false;
    private LocalDateTime lastUpdated;
    private LocalDateTime created;
    /**
     * Set only by name() and description(). It decides whether save() calls doUpdate for an
     * existing record.
     */
    private boolean somethingChanged = false;
    /**
     * Copied from commentHandler.isChangedComments() after every comment call, so save() and
     * needSave() see pending comment edits without asking the handler.
     */
    private boolean changedComments = false;
    /**
     * Holds comment edits until save(). For a new record it is made without an owner id, and
     * save() gives it the id before saving.
     */
    private DBCommentHandler commentHandler;

    WildlifeSpeciesBuilder()
    {
        // Passing null takes the new-instance branch of the other constructor.
        this(null);
    }

    /**
     * Initialise an instance of WildlifeSpecies using an existing instance in the database
     * @param oldVal WildlifeSpecies instance to access by ID
     */
    WildlifeSpeciesBuilder(IWildlifeSpecies oldVal)
    {
        LOGGER.traceEntry("constructor(): oldVal={}", oldVal);

        // An instance without a key has no row yet, so it is handled the same as no instance at
        // all.
        if ((oldVal == null) || (oldVal.getKey() == null))
        {
            newInstance = true;
            this.oldInstance = null;
            id = -1;

            // No owner id exists yet; save() calls setParentId once doInsert has produced the key.
            commentHandler = new DBCommentHandler(NotebookEntryType.WILDLIFESPECIES);
        }
        else
        {
            newInstance = false;
            this.oldInstance = oldVal;

            // The MySQL class is read through getId(); any other implementation is read through
            // the interface's getKey(). Both branches copy the same five values.
            if (oldVal instanceof WildlifeSpecies)
            {
                final WildlifeSpecies oldWildlifeSpecies = (WildlifeSpecies) oldVal;

                this.id = oldWildlifeSpecies.getId();
                this.name = oldWildlifeSpecies.getName();
                // An absent Optional becomes null, so the null checks in description() and
                // doUpdate apply to it.
                this.description = oldWildlifeSpecies.getDescription().orElse(null);
                this.lastUpdated = oldWildlifeSpecies.getLastUpdated();
                this.created = oldWildlifeSpecies.getCreated();
            }
            else
            {
                final Integer oldId = oldVal.getKey();
                if (oldId == null) return;

                this.id = oldId;
                this.name = oldVal.getName();
                this.description = oldVal.getDescription().orElse(null);
                this.lastUpdated = oldVal.getLastUpdated();
                this.created = oldVal.getCreated();
            }

            // Comments are tied to the existing key from the start, so comment edits on an
            // existing record need no setParentId before saving.
            commentHandler = new DBCommentHandler(NotebookEntryType.WILDLIFESPECIES, id);

            LOGGER.traceExit();
        }
    }

    /**
     * Returns true only when the name would clash with a stored row. Null or blank input and an
     * unchanged name on an existing record give false without a query. Renaming an existing
     * "Robin" back to "Robin" also gives false, because it matches the old instance. Renaming it
     * to "Wren" runs the query, and the result is true if any row is named "Wren". For a new
     * record the query always runs.
     */
    @Override
    public boolean isNameDuplicate(final String value) throws GNDBException 
    {
        final EntryMessage ENTERING = LOGGER.traceEntry("isNameDuplicate({})", value);

        if ((value == null) || (value.isBlank())) return false;

        // For an existing record whose name was not changed, the stored name is its own, so no
        // database check is needed.
        if (newInstance || changedName)
        {
            if (!newInstance && value.equals(oldInstance.getName()))
            {
                return false;
            }
        }
        else return false;

        int numVals = 0; 
        String query1;

        // Each dialect must return a single true or false in one row called numvals. HSQLDB gets a
        // one-row VALUES source to select from. SQL Server maps EXISTS to 1 or 0 through CASE.
        switch(DBConnection.DB_IN_USE)
        {
            case MariaDB:
            case MySQL:
            {
                query1 = "select exists (select 1 from wildlifespecies where name = ? ) as numvals";
                break;
            }
            case hsqldb:
            {
                query1 = "select exists (select 1 from wildlifespecies where name = ? ) as " + 
                    "numvals from (values(99))";
                break;
            }
            case MSSQLServer:
            {
                query1 = "select CASE WHEN EXISTS (select 1 from wildlifespecies where name = ? ) " +
                    "THEN 1 ELSE 0 END as numvals";
                break;
            }
            // Any other database kind fails with a GNDBException wrapping IllegalStateException
            // before a connection is opened.
            default:
            {
                LOGGER.error("isNameDuplicate(): no known rdbms");
                throw new GNDBException(new IllegalStateException(
                    "WildlifeSpeciesBuilder: isNameDuplicate(): no known RDBMS"));
            }
        }

        LOGGER.debug("isNameDuplicate(): query: {}", query1);

        try (
            final Connection conn = DBConnection.getConnection();
            final PreparedStatement stmt = conn.prepareStatement(query1);
        )
        {
            stmt.setString(1, value);
            final ResultSet myResult = stmt.executeQuery();
            // A select of EXISTS always yields exactly one row, so the result of next() is not
            // checked.
            myResult.next();

            // JDBC getBoolean reads both a boolean column and SQL Server's 1 or 0, so one line
            // covers all three dialects.
            numVals = myResult.getBoolean("numvals") ? 1 : 0;
            LOGGER.debug("isNameDuplicate(): result: {}", (numVals != 0));

            stmt.close();
        }
        catch (SQLException ex)
        {
            LOGGER.error("isNameDuplicate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
                ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            // The SQLException is wrapped with its vendor error code and SQL state so callers can
            // examine them.
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }

        LOGGER.traceExit(ENTERING, (numVals != 0));
        return (numVals != 0);
    }

    /**
     * Null is ignored, so a name can't be cleared through this setter. An equal value is also
     * ignored, leaving changedName false and keeping the column out of the update.
     */
    @Override
    public IWildlifeSpeciesBuilder name(final String newVal) throws IllegalArgumentException, GNDBException
    {
        LOGGER.traceEntry("name(): oldVal={}, newVal={}", name, newVal);

        if (newVal == null) return this;
        if (newVal.equals(this.name)) return this;

        name = newVal;
        changedName = true;
        somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }

    /**
     * Unlike name(), null is accepted and clears the description. A change from "x" to null, or
     * from null to "x", is flagged. Equal values, including null to null, are skipped.
     */
    @Override
    public IWildlifeSpeciesBuilder description(final String newVal) 
    {
        LOGGER.traceEntry("description(): oldVal={}, newVal={}", description, newVal);

        // if null for null then skip
        if ((newVal == null) && (description == null)) return this;
        if ((newVal != null) && (description != null)) // comparison if neither is null
        {
            if (newVal.equals(description)) return this;
        }

        description = newVal;
        changedDescription = true;
        somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }

    /**
     * All comment methods delegate to commentHandler and copy its changed state. That copy is what
     * makes save() persist comments even when no column changed.
     */
    @Override
    public IWildlifeSpeciesBuilder addComment(final String... values)
    {
        LOGGER.traceEntry("addComment[array]()", new Supplier[0]);

        commentHandler.addComment(values);
        changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit("addComment");
        return this;
    }

    @Override
    public IWildlifeSpeciesBuilder addComment(final List<String> values)
    {
        LOGGER.traceEntry("addComment<list>()", new Supplier[0]);

        commentHandler.addComment(values);
        changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit("addComment");
        return this;
    }

    /**
     * Package-private variant that removes comments by their numeric keys rather than by IComment
     * objects.
     */
    IWildlifeSpeciesBuilder deleteComment(final int... commentKey)
    {
        final EntryMessage ENTERING = LOGGER.traceEntry("deleteComment()", new Supplier[0]);

        commentHandler.deleteComment(commentKey);
        changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit(ENTERING);
        return this;
    }

    @Override
    public IWildlifeSpeciesBuilder deleteComment(IComment... values)
    {
        final EntryMessage ENTERING = LOGGER.traceEntry("deleteComment()", new Supplier[0]);

        commentHandler.deleteComment(values);
        changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit(ENTERING);
        return this;
    }

    @Override
    public IWildlifeSpeciesBuilder deleteComment(List<IComment> values)
    {
        final EntryMessage ENTERING = LOGGER.traceEntry("deleteComment()", new Supplier[0]);

        commentHandler.deleteComment(values);
        changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit(ENTERING);
        return this;
    }

    /**
     * @param key comment to change
     * @param newComment replacement comment
     */
    @Override
    public IWildlifeSpeciesBuilder changeComment(IComment key, String newComment)
    {
        final EntryMessage ENTERING = LOGGER.traceEntry("changeComment()", new Supplier[0]);

        // The handler applies the text change. The flag copy below lets a comment-only edit still
        // reach save().
        commentHandler.changeComment(key, newComment);
        changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit(ENTERING);
        return this;
    }

    /**
     * @param key comment to change
     * @param newDate replacement date
     */
    @Override
    public IWildlifeSpeciesBuilder changeComment(IComment key, LocalDate newDate)
    {
        final EntryMessage ENTERING = LOGGER.traceEntry("changeComment()", new Supplier[0]);

        // Same as the text variant but changes only the comment's date.
        commentHandler.changeComment(key, newDate);
        changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit(ENTERING);
        return this;
    }

    @Override
    public IWildlifeSpeciesBuilder changeComment(IComment key, LocalDate newDate, String newComment)
    {
        final EntryMessage ENTERING = LOGGER.traceEntry("changeComment()", new Supplier[0]);

        // Changes date and text together in one handler call.
        commentHandler.changeComment(key, newDate, newComment);
        changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit(ENTERING);
        return this;
    }

    @Override
    public IWildlifeSpecies save() throws GNDBException 
    {
        final EntryMessage ENTERING = LOGGER.traceEntry(
            "save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}", 
            somethingChanged, newInstance, changedComments, changedAncestor);

        // With nothing to write, the cached instance is returned as it stands. For a new instance
        // this branch is not taken before its first save.
        if( !somethingChanged && !newInstance && !changedComments && !changedAncestor ) 
        {
            LOGGER.traceExit("nothing changed");
            // Nothing is written, and the current cached instance for this id is returned.
            return MySQLCache.cacheWildlifeSpecies.get(id);
        }

        // A new record is inserted even when no setter was called. doInsert then fails through
        // canSave() or the missing-name check.
        if (newInstance)
        {
            // doInsert stores the generated key in id, which the comment save and the cache
            // refresh below depend on.
            doInsert();
        }
        else if (somethingChanged) // update
        {
            doUpdate();
        }

        // Comments are saved after the row so that a new record already has its key. setParentId
        // is also called for existing records, where it repeats the constructor's id.
        if (changedComments) 
        {
            commentHandler.setParentId(id);
            commentHandler.save();
        }

        // invalidate the list view
        MySQLCache.invalidWildlifeSpecies = true;
        // except when inserting, drop the stale cache instance
        if (!newInstance && (somethingChanged || changedComments))
        {
            // A freshly inserted id has no cache entry yet, so only edited records need their old
            // entry removed before the fetch.
            MySQLCache.cacheWildlifeSpecies.remove(id);
        }

        // fetch a new instance into the cache
        new WildlifeSpeciesLister().id(id).fetch(); 
        // The lister fetch above has just put the stored row into the cache under id, so this read
        // returns the saved state.
        final IWildlifeSpecies retVal = MySQLCache.cacheWildlifeSpecies.get(id);

        // The old instance is told what replaced it, and the saved instance then takes its place,
        // so a later save or delete flags the saved one.
        if (oldInstance != null) oldInstance.flagReplaced(retVal);
        // After this line the builder behaves as an editor of the saved record. A second save()
        // with no further changes returns it from the cache.
        oldInstance = retVal;
        newInstance = false;

        // Clearing these makes needSave() false until the next edit.
        somethingChanged = false;
        changedComments = false;
        changedAncestor = false;

        // save() resets the flags for changed attributes
        changedName = false;
        changedDescription = false;

        LOGGER.traceExit(ENTERING);
        return retVal;
    }

    @Override
    public boolean needSave()
    {
        // newInstance is not included, so a fresh builder with nothing set reports false here.
        return (somethingChanged || changedComments || changedAncestor);
    }

    @Override
    public boolean canSave()
    {
        // Decides whether save() would succeed without a database error.
        LOGGER.traceEntry("canSave(): newInstance={}", newInstance);

        // With no pending change, only an existing record counts as saveable. A new, untouched
        // builder returns false.
        if (! needSave())
        {
            // if not a new instance (nor needSave()) then can save
            return (!newInstance);
        }

        // do we have a name that isnt duplicate?
        if ((name != null) && (!name.isEmpty()))
        {
            try
            {
                if (!isNameDuplicate(name)) return true;
                LOGGER.debug("WildlifeSpeciesBuilder: canSave(): {} already exists", name );
                return false;
            }
            catch (GNDBException ex)
            {
                // A database failure during the duplicate check is rethrown unchecked as
                // IllegalArgumentException, logged at DEBUG level.
                throw LOGGER.throwing(Level.DEBUG, new IllegalArgumentException(
                    "WildlifeSpeciesBuilder: name: " + name + " already exists"));
            }
        }
        
        // Reached when name is null or empty, which for a new record means save() would be
        // refused.
        LOGGER.debug("name not set");
        return false;
    }

    @Override
    public boolean canDelete() throws GNDBException 
    {
        final EntryMessage ENTERING = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);

        // A record with no row can't be deleted.
        if (newInstance)
        {
            return LOGGER.traceExit(ENTERING, false);
        }

        int numVals = 0; 
        String query1;

        try( final Connection conn = DBConnection.getConnection();
             final Statement stmt = conn.createStatement()
        )
        {
            // A species can be deleted only when no wildlife row refers to it through
            // wildlifeSpeciesId. The int id is placed straight into the SQL text, and the result
            // column is named fred in every dialect.
            switch(DBConnection.DB_IN_USE)
            {
                case MariaDB:
                case MySQL:
                {
                    query1 = "select exists (select 1 from wildlife where wildlifeSpeciesId = " + id + 
                        ") as fred";
                    break;
                }
                case hsqldb:
                {
                    query1 = "select exists (select 1 from wildlife where wildlifeSpeciesId = " + id + 
                        ") as fred from (values(99))";
                    break;
                }
                case MSSQLServer:
                {
                    query1 = "select CASE WHEN EXISTS (select 1 from wildlife where wildlifeSpeciesId = " + id +
                        ") THEN 1 ELSE 0 END as fred";
                    break;
                }
                default:
                {
                    LOGGER.error("canDelete(): no known rdbms");
                    throw new GNDBException(new IllegalStateException(
                        "WildlifeSpeciesBuilder: canDelete(): no known RDBMS"));
                }
            }

            LOGGER.debug("canDelete(): query: {}", query1);

            final ResultSet myResult = stmt.executeQuery(query1);
            // The EXISTS select yields exactly one row.
            myResult.next();
            numVals += myResult.getBoolean("fred") ? 1 : 0;

            myResult.close();

            final boolean readValue = (numVals != 0);
            LOGGER.debug("canDelete(): readValue: {}", readValue);
            // Returns false as soon as a referencing wildlife row is found.
            if (readValue) return LOGGER.traceExit(ENTERING, false);

            stmt.close();
        }
        catch (SQLException ex)
        {
            LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
                ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }

        // Reached only when no reference was found, so numVals is 0 and the result is true.
        return LOGGER.traceExit(ENTERING, (numVals == 0));
    }

    @Override
    public void delete() throws GNDBException 
    {
        final EntryMessage ENTERING = LOGGER.traceEntry("delete(): newInstance={}", newInstance);

        // Both guards return silently, so the caller gets no sign that nothing was deleted.
        // Checking canDelete() first is how to tell.
        if(newInstance) return;
        if(!canDelete()) return;

        int numVals = 0; 

        final String DELETE_SQL = "delete from wildlifespecies where wildlifeSpeciesId = " + id;

        LOGGER.debug("delete(): query: {}", DELETE_SQL);

        try (
            final Connection conn = DBConnection.getConnection();
            final Statement stmt = conn.createStatement()
        )
        {
            // Number of rows removed: 0 if the row was already gone, 1 otherwise.
            numVals = stmt.executeUpdate(DELETE_SQL);

            LOGGER.debug("delete(): result: {}", numVals);

            // Comments are removed only when the species row was, matched by this id and owner
            // type 'WS'. Both statements share one connection, with no transaction shown here.
            if (numVals > 0)
            {
                final String DELETE_COMMENTS = 
                "delete from comment where ownerId = " + id + " and ownerType = 'WS'";

                final int commentDeleteVal = stmt.executeUpdate(DELETE_COMMENTS);
                LOGGER.debug("delete() comments: result: {}", commentDeleteVal);
            }
            
            stmt.close();
        }
        catch (SQLException ex)
        {
            LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
                ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }

        if (numVals > 0)
        {
            // oldInstance is never null here, because newInstance is false and the constructor or
            // save() stored a non-null instance in that case.
            oldInstance.flagDeleted();

            // The list flag is not set here; only this id's cached entry is dropped.
            MySQLCache.cacheWildlifeSpecies.remove(id);
        }

        // The builder no longer refers to any instance, including when no row was deleted.
        oldInstance = null;

        LOGGER.traceExit(ENTERING);
    }

    private void doUpdate() throws GNDBException
    {
        final EntryMessage ENTERING = LOGGER.traceEntry(
            "doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);
        // save() calls this only for an existing record with changes, and these guards repeat that
        // condition.
        if(newInstance) return;
        if (!somethingChanged) return;

        // build the update
        int index = 1;
        StringBuilder query1 = new StringBuilder("update wildlifespecies set ");

        // Each changed column adds "col = ?, ". The two-character delete below strips the last ",
        // ". Example: only the description changed on id 7 gives "update wildlifespecies set
        // description = ? where wildlifeSpeciesId = 7". At least one flag is set, because only
        // name() and description() set somethingChanged.
        if( changedName ) query1.append("name = ?, ");
        if( changedDescription ) query1.append("description = ?, ");

        // remove trailing comma and blank
        query1.delete(query1.length() - 2, query1.length());

        // add the where clause
        query1.append(" where wildlifeSpeciesId = ").append(id);
        LOGGER.debug("doUpdate(): query={} ", query1.toString());

        try (
            final Connection conn = DBConnection.getConnection();
            final PreparedStatement stmt = conn.prepareStatement(query1.toString());
        )
        {
            // Parameters are bound in the same order the columns were appended, so index stays in
            // step with the placeholders.
            if (changedName)
            {
                LOGGER.debug("doUpdate(): param {}={}", index, name);
                stmt.setString(index++, name);
            }

            if (changedDescription)
            {
                // can be null
                if (description == null)
                {
                    LOGGER.debug("doUpdate(): param {} null", index);
                    // A cleared description is written as SQL NULL, typed VARCHAR.
                    stmt.setNull(index++, Types.VARCHAR);
                }
                else
                {
                    LOGGER.debug("doUpdate(): param {}={}", index, description);
                    stmt.setString(index++, description);
                }
            }

            stmt.executeUpdate();
        }
        catch (SQLException ex)
        {
            LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
                ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }

        LOGGER.traceExit(ENTERING);
    }

    private void doInsert() throws GNDBException 
    {
        final EntryMessage ENTERING = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
        // Only a new record reaches here through save().
        if (!newInstance) return; // we shouldnt get called if existing instance

        // canSave() runs the duplicate-name query, so an insert with a name already in the table
        // fails here with IllegalStateException rather than from the database.
        if (!canSave())
        {
            throw LOGGER.throwing(Level.ERROR,
                new IllegalStateException("doInsert(): save criteria not met"));
        }

        // need name
        if (!changedName)
        {
            throw LOGGER.throwing(Level.ERROR,
                new IllegalStateException("WildlifeSpeciesBuilder: doInsert(): name unspecified"));
        }

        // build the insert
        int index = 1;
        // Example: name and description set gives "insert into wildlifespecies (name, description)
        // values (?, ?)". Each replace turns the trailing ", " into the next piece of SQL.
        StringBuilder query1 = new StringBuilder("insert into wildlifespecies (");

        // comma separated column list
        query1.append("name").append(", ");

        // Description is written only if description() flagged it. Otherwise the column is left
        // out of the statement.
        if (changedDescription) query1.append("description").append(", ");

        // remove trailing comma
        query1.replace(query1.length() - 2, query1.length(), ") values (");

        // comma separated values list
        query1.append("?, ");

        if (changedDescription ) query1.append("?, ");

        // remove trailing comma
        query1.replace(query1.length() - 2, query1.length(), ")");

        LOGGER.debug("doInsert(): query={}", query1.toString());

        try (
            final Connection conn = DBConnection.getConnection();
            PreparedStatement stmt = conn.prepareStatement(query1.toString(), 
                                                           Statement.RETURN_GENERATED_KEYS);
        )
        {
            LOGGER.debug("doInsert(): param {}={}", index, name);
            stmt.setString(index++, name);

            if (changedDescription)
            {
                // can be null
                if (description == null)
                {
                    LOGGER.debug("doInsert(): param {} null", index); 
                    stmt.setNull(index++, Types.VARCHAR);
                }
                else
                {
                    LOGGER.debug("doInsert(): param {}={}", index, description); 
                    stmt.setString(index++, description);
                }
            }

            stmt.executeUpdate();

            // The single generated key is read once. It becomes the id that save() uses for
            // comments and the cache fetch.
            final ResultSet genKeys = stmt.getGeneratedKeys();
            genKeys.next();
            final int newId = genKeys.getInt(1);
            LOGGER.debug("doInsert(): newId: {}", newId);

            id = newId;
        }
        catch (SQLException ex)
        {
            LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
                ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }

        LOGGER.traceExit(ENTERING);
    }

    /// @brief add a MySQL specific json-sourced wildlifespecies.
    ///        save() does not support main rdbms key specification, so this has its own insert method
    ///
    /// @throws GNDBException 

    void doJsonInsert(WildlifeSpecies newVal) throws GNDBException 
    {
        // Unlike doInsert, this writes all four columns, including the stored timestamps, and
        // writes no change flags or cache entries.
        final EntryMessage ENTERING = LOGGER.traceEntry("doJsonInsert(): newVal={}", newVal);

        // Starts as the supplied key. If none is supplied, it is replaced by the generated key and
        // later used as the comments' owner id.
        int currId = newVal.getId();

        // build the query
        int index = 1;
        StringBuilder query1 = new StringBuilder("insert into wildlifespecies (");

        // A positive id is kept as the row's key. It is written as a literal in the values list
        // rather than as a parameter.
        if (newVal.getId() > 0)
        {
           query1.append("wildlifeSpeciesId").append(", ");
        }

        // comma separated column list
        query1.append("name").append(", ");
        query1.append("description").append(", ");
        query1.append("lastUpdated").append(", ");
        query1.append("created").append(", ");

        // remove trailing comma
        query1.replace(query1.length() - 2, query1.length(), ")");

        // HSQLDB needs OVERRIDING SYSTEM VALUE to accept an explicit value for an identity column.
        if ((DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) &&
                (newVal.getId() > 0))
        {
            query1.append(" overriding system value ");
        }

        query1.append(" values (");

        // Example: id 12 on MySQL gives "insert into wildlifespecies (wildlifeSpeciesId, name,
        // description, lastUpdated, created) values (12, ?, ?, ?, ?)". With id 0, both the key
        // column and its value are left out.
        if (newVal.getId() > 0) query1.append(newVal.getId()).append(", ");

        // comma separated values list
        query1.append("?, ");
        query1.append("?, ");
        query1.append("?, ");
        query1.append("?, ");

        // remove trailing comma
        query1.replace(query1.length() - 2, query1.length(), ")");

        LOGGER.debug("doJsonInsert(): query={}", query1.toString());

        try (
            final Connection conn = DBConnection.getConnection();
            final PreparedStatement stmt = conn.prepareStatement(query1.toString(), 
                                            Statement.RETURN_GENERATED_KEYS);
        )
        {
            LOGGER.debug("doJsonInsert(): param {}={}", index, newVal.getName());
            stmt.setString(index++, newVal.getName());

            // can be null
            if (!newVal.getDescription().isPresent())
            {
                LOGGER.debug("doJsonInsert(): param {} null", index); 
                stmt.setNull(index++, Types.VARCHAR);
            }
            else
            {
                LOGGER.debug("doJsonInsert(): param {}={}", index, newVal.getDescription().get()); 
                stmt.setString(index++, newVal.getDescription().get());
            }

            LOGGER.debug("doJsonInsert(): param {}={}", index, newVal.getLastUpdated()); 
            // Timestamp.valueOf throws NullPointerException for a null LocalDateTime, so both
            // timestamps must be set on the input.
            stmt.setTimestamp(index++, Timestamp.valueOf(newVal.getLastUpdated()));
            LOGGER.debug("doJsonInsert(): param {}={}", index, newVal.getCreated()); 
            stmt.setTimestamp(index++, Timestamp.valueOf(newVal.getCreated()));

            // SQL Server turns IDENTITY_INSERT on for the whole session before an insert with an
            // explicit id. The setting is turned off again after the insert.
            if ((DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) &&
                    (newVal.getId() > 0))
            {
                // Alter the table to allow inserting into the identity column
                final Statement identityStmt = conn.createStatement();
                // Runs on the same connection as the insert, because IDENTITY_INSERT is a session
                // setting.
                identityStmt.execute("SET IDENTITY_INSERT wildlifespecies ON");
            }

            stmt.executeUpdate();

            // The generated key is read only when no explicit key was given. Otherwise currId
            // already holds the supplied key.
            if (currId <= 0)
            {
                final ResultSet genKeys = stmt.getGeneratedKeys();
                genKeys.next();
                currId = genKeys.getInt(1);
                LOGGER.debug("doJsonInsert(): currId: {}", currId);
            }

            // OFF is sent after every SQL Server insert, including those with no explicit key,
            // where it was never switched on.
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer)
            {
                // Alter the table back to the default of auto-increment
                final Statement identityStmt = conn.createStatement();
                identityStmt.execute("SET IDENTITY_INSERT wildlifespecies OFF");
            }

            // Comments are written on the same connection under currId, which for an inserted row
            // without a supplied key is the generated key.
            if (!newVal.getComments().isEmpty())
            {
                // add the comments to the database
                final CommentBuilder cb = 
                    new CommentBuilder(NotebookEntryType.WILDLIFESPECIES, currId);

                cb.doJsonInsert(newVal.getComments(), conn);
            }
        }
        catch (SQLException ex)
        {
            LOGGER.error("doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
                ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }

        LOGGER.traceExit(ENTERING);
    }

    /**
     * @return true when parent exists
     */
    @Override
    public boolean hasAncestor() throws GNDBException
    {
        // Species entries take no part in ancestry here. This is always false, and every
        // ancestor(...) setter returns the builder unchanged without touching changedAncestor.
        return false;
    }

    @Override
    public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException
    {
        // An empty tree, consistent with hasAncestor() returning false.
        return StoryLineTree.emptyTree();
    }

    @Override
    public IWildlifeSpeciesBuilder ancestor(IPurchaseItem parent) throws GNDBException
    {
        // Accepted for the interface but ignored.
        return this;
    }

    @Override
    public IWildlifeSpeciesBuilder ancestor(IGroundwork parent) throws GNDBException
    {
        return this;
    }

    @Override
    public IWildlifeSpeciesBuilder ancestor(IAfflictionEvent parent) throws GNDBException
    {
        return this;
    }

    @Override
    public IWildlifeSpeciesBuilder ancestor(IHusbandry parent) throws GNDBException
    {
        return this;
    }

    @Override
    public IWildlifeSpeciesBuilder ancestor(ISaleItem parent) throws GNDBException
    {
        return this;
    }

    /**
     * @return true when children exists
     */
    @Override
    public boolean hasDescendant() throws GNDBException
    {
        // Always false; each addDescendant(...) overload below also returns false and records
        // nothing.
        return false;
    }

    @Override
    public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException
    {
        // An empty tree, consistent with hasDescendant() returning false.
        return StoryLineTree.emptyTree();
    }

    @Override
    public boolean addDescendant(IPurchaseItem child) throws GNDBException
    {
        // False tells the caller the child was not linked.
        return false;
    }

    @Override
    public boolean addDescendant(IGroundwork child) throws GNDBException
    {
        return false;
    }

    @Override
    public boolean addDescendant(IAfflictionEvent child) throws GNDBException
    {
        return false;
    }

    @Override
    public boolean addDescendant(IHusbandry child) throws GNDBException
    {
        return false;
    }

    @Override
    public boolean addDescendant(ISaleItem child) throws GNDBException
    {
        return false;
    }
}
