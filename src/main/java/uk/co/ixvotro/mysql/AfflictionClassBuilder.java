/*
 * Stages edits to one affliction class (name, description and attached comments) and writes them
 * to the afflictionclass table over JDBC, keeping the shared MySQLCache entry in step. A builder
 * starts either from an existing keyed entry, copying its fields and binding a comment handler to
 * its id, or empty with id -1. The setters only record values and raise per-field change flags.
 * save() reads those flags to choose between an insert and a partial update, saves comments under
 * the possibly new id, re-fetches the row into the cache and tells the old instance it was
 * replaced. delete() first runs canDelete(), which looks for affliction rows that reference this
 * id; the story-line methods are fixed no-ops.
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
import uk.co.ixvotro.spi.IAfflictionClass;
import uk.co.ixvotro.spi.IAfflictionClassBuilder;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * After save() the same builder stays usable: the flags are reset and oldInstance points at the
 * freshly fetched value, so later edits become updates of the saved row.
 */
final class AfflictionClassBuilder implements IAfflictionClassBuilder {

    // globals

    private static final Logger LOGGER = LogManager.getLogger();

    //  triggers & tracks
    private IAfflictionClass oldInstance = null;
    /**
     * Chooses insert over update in save(), and makes canDelete() return false and delete() do
     * nothing.
     */
    private boolean newInstance;
    private boolean changedAncestor = false;

    // AfflictionClass fields
    private int id;

    /**
     * changedName decides whether doUpdate() writes the name column and whether isNameDuplicate()
     * needs to scan the cache at all.
     */
    private String name;
    private boolean changedName = false;

    /**
     * May be null; a null description is written as SQL NULL by doUpdate() and doInsert().
     */
    private String description;
    private boolean changedDescription = false;

    /**
     * Both timestamps are only copied from the old entry; doInsert() and doUpdate() never write
     * them.
     */
    private LocalDateTime lastUpdated;
    private LocalDateTime created;

    // more trackers + misc other field
    private boolean somethingChanged = false;
    /**
     * Copied from the comment handler after every comment call rather than set to true here, so it
     * mirrors whatever the handler reports.
     */
    private boolean changedComments = false;

    // comments
    private DBCommentHandler commentHandler;

    // constructor

    AfflictionClassBuilder() {
        // Passing null sends the constructor down the empty-builder branch.
        this(null);
    }

    AfflictionClassBuilder(final IAfflictionClass oldVal) {
        LOGGER.traceEntry("constructor(): oldVal={}", oldVal);

        // An entry whose key is null is treated the same as no entry, so a fresh row will be
        // inserted.
        if (oldVal != null && oldVal.getKey() != null) {
            newInstance = false;
            this.oldInstance = oldVal;
            // The concrete class is read through getId(); any other implementation is read through
            // the interface, using getKey() as the id.
            if (oldVal instanceof AfflictionClass) {
                // copy local data
                final AfflictionClass oldValue = (AfflictionClass)oldVal;

                this.id = oldValue.getId();
                this.name = oldValue.getName();
                // The Optional is unwrapped to null so that the null comparisons in description()
                // work on a plain field.
                this.description = oldValue.getDescription().orElse(null);
                this.lastUpdated = oldValue.getLastUpdated();
                this.created = oldValue.getCreated();

            } else {
                final Integer localKey = oldVal.getKey();
                if (localKey == null) {
                    return;
                }
                // copy values through the interface
                this.id = localKey;
                this.name = oldVal.getName();
                this.description = oldVal.getDescription().orElse(null);
                this.lastUpdated = oldVal.getLastUpdated();
                this.created = oldVal.getCreated();
            }

            // comments
            this.commentHandler = new DBCommentHandler(NotebookEntryType.AFFLICTIONCLASS, this.id);

            // The trace exit is logged only on this branch; the new-instance path returns without
            // one.
            LOGGER.traceExit();
            return;
        }

        // id -1 is a placeholder until doInsert() stores the generated key.
        newInstance = true;
        this.oldInstance = null;
        this.id = -1;

        // No parent id is known yet; save() supplies it through setParentId() once the insert has
        // produced one.
        this.commentHandler = new DBCommentHandler(NotebookEntryType.AFFLICTIONCLASS);
    }

    // builder methods

    @Override
    public boolean isNameDuplicate(String testName) throws GNDBException {

        // A null or blank name is reported as not a duplicate; canSave() rejects null or empty
        // names on its own.
        if (testName == null || testName.isBlank()) {
            return false; // not a duplicate because no name
        }
        // An existing entry whose name was never changed cannot collide with itself.
        if (!newInstance && !changedName) {
            // from DB and (never changed or was then changed back)
            return false;
        }
        // Example: an entry named "Blight" renamed to "Rust" and back to "Blight" still has
        // changedName set, but this check returns false because the name equals the original.
        if (!newInstance && testName.equals(this.oldInstance.getName())) {
            // check it's not back to its original
            return false;
        }
        // force re-read cache
        new AfflictionClassLister().load();

        // The match is exact and case-sensitive. The scan includes this entry's own cached row,
        // which is why the two checks above must rule out the unchanged-name cases first.
        return MySQLCache.cacheAfflictionClass.values().stream()
                .anyMatch(ilc -> testName.equals(ilc.getName()));

    }

    /**
     * A null argument is ignored, so this method cannot clear the name. Passing the current value
     * leaves every flag untouched.
     */
    @Override
    public IAfflictionClassBuilder name(final String newVal) throws IllegalArgumentException, GNDBException {
        LOGGER.traceEntry("name(): oldVal={}, newVal={}", this.name, newVal);
        if (newVal == null) {
            return this;
        }
        if (newVal.equals(this.name)) {
            return this;
        }

        // The specific flag selects the column to write; the general flag makes save() and
        // needSave() act.
        this.name = newVal;
        this.changedName = true;
        this.somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }

    /**
     * Unlike name(), null is accepted and clears the description. The call is a no-op only when
     * both values are null or equal. Example: "x" to null sets changedDescription, and doUpdate()
     * then binds SQL NULL.
     */
    @Override
    public IAfflictionClassBuilder description(final String newVal) {
        LOGGER.traceEntry("description(): oldVal={}, newVal={}", this.description, newVal);
        if (newVal == null && this.description == null) {
            return this;
        }
        if (newVal != null && this.description != null && newVal.equals(this.description)) {
            return this;
        }
        this.description = newVal;
        this.changedDescription = true;
        this.somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }

    // comment methods

    @Override
    public IAfflictionClassBuilder addComment(final String...comments) {
        LOGGER.traceEntry("addComment[array]()");
        // The varargs and list forms both hand the work to the handler, then refresh
        // changedComments from it.
        commentHandler.addComment(comments);
        this.changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit("addComment");
        return this;
    }

    @Override
    public IAfflictionClassBuilder addComment(final List<String> comments) {
        LOGGER.traceEntry("addComment<list>()");
        commentHandler.addComment(comments);
        this.changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit("addComment");
        return this;
    }

    /**
     * Package-private; removes comments by numeric id rather than by IComment.
     */
    IAfflictionClassBuilder deleteComment(final int... ids) {
        EntryMessage entryMsg = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(ids);
        this.changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit(entryMsg);
        return this;
    }

    @Override
    public IAfflictionClassBuilder deleteComment(final IComment... comments) {
        EntryMessage entryMsg = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(comments);
        this.changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit(entryMsg);
        return this;
    }

    @Override
    public IAfflictionClassBuilder deleteComment(final List<IComment> comments) {
        EntryMessage entryMsg = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(comments);
        this.changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit(entryMsg);
        return this;
    }

    @Override
    public IAfflictionClassBuilder changeComment(final IComment comment, final String content) {
        EntryMessage entryMsg = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, content);
        this.changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit(entryMsg);
        return this;
    }

    @Override
    public IAfflictionClassBuilder changeComment(final IComment comment, final LocalDate entryDate) {
        EntryMessage entryMsg = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, entryDate);
        this.changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit(entryMsg);
        return this;
    }

    @Override
    public IAfflictionClassBuilder changeComment(final IComment comment, final LocalDate entryDate,
                                                final String content) {
        EntryMessage entryMsg = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, entryDate, content);
        this.changedComments = commentHandler.isChangedComments();

        LOGGER.traceExit(entryMsg);
        return this;
    }

    // save & delete methods

    @Override
    public IAfflictionClass save() throws GNDBException {
        // Order matters: the row must be written before the comments, since a new entry only gets
        // its id from doInsert().
        EntryMessage entryMsg = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}",
                somethingChanged, newInstance, changedComments, changedAncestor);

        // With nothing pending, no database call is made and the cached value for the current id
        // is returned.
        if (!somethingChanged && !newInstance && !changedComments
                && !changedAncestor) {
            // just return original object!
            LOGGER.traceExit("nothing changed");
            return MySQLCache.cacheAfflictionClass.get(this.id);
        }

        // do updates
        if (newInstance) {
            // doInsert() runs canSave() and replaces the -1 placeholder with the generated key.
            doInsert();
        } else {
            // An existing entry with only comment changes skips doUpdate(), so no empty UPDATE is
            // issued.
            if (somethingChanged) {
                doUpdate();
            }
        }

        if (changedComments) {
            // Set here rather than in the constructor so that comments on a just-inserted entry
            // get the generated id.
            commentHandler.setParentId(this.id);
            commentHandler.save();
        }

        MySQLCache.invalidAfflictionClass = true;

        // remove old stuff from cache
        if (!newInstance && (somethingChanged || changedComments)) {
            // The stale cache entry is dropped before the fetch; a new insert has nothing to drop.
            MySQLCache.cacheAfflictionClass.remove(this.id);
        }

        // replace with update values
        new AfflictionClassLister()
                .id(this.id)
                .fetch();

        // The returned object is whatever the id-specific fetch just put into the cache.
        IAfflictionClass newVal = MySQLCache.cacheAfflictionClass.get(this.id);

        // tell old instance it's been replaced
        if (oldInstance != null) {
            // oldInstance is null on the first save of a newly built entry, so there is nothing to
            // notify.
            oldInstance.flagReplaced(newVal);
        }

        // reset all
        this.oldInstance = newVal;
        // Clearing every flag makes the builder behave as if it had been constructed from newVal.
        this.newInstance = false;
        this.somethingChanged = false;
        this.changedComments = false;
        this.changedAncestor = false;

        this.changedName = false;
        this.changedDescription = false;

        LOGGER.traceExit(entryMsg);
        return newVal;
    }

    @Override
    public boolean needSave() {
        // newInstance is deliberately not counted, so a fresh builder with nothing set reports no
        // pending work.
        return this.somethingChanged || this.changedComments || this.changedAncestor;
    }

    @Override
    public boolean canSave() {
        LOGGER.traceEntry("canSave(): newInstance={}", newInstance);
        // With no pending changes an existing entry can be saved as a no-op, but a new one cannot,
        // because there is nothing to insert.
        if (!this.needSave()) {
            // no updates saved
            return !this.newInstance;
        }
        // now check save criteria
        if (name == null || name.isEmpty()) {
            LOGGER.debug("name not set");
            return false;
        }
        try {
            // Uses the same cache lookup as callers use, so a name taken by another entry blocks
            // both insert and rename.
            if (isNameDuplicate(name)) {
                LOGGER.debug("AfflictionClassBuilder: canSave(): {} already exists", name);
                return false;
            }
        } catch (GNDBException ex) {
            // A GNDBException from the lookup is rethrown as an unchecked
            // IllegalArgumentException, logged at DEBUG, so canSave() declares no checked
            // exception.
            throw LOGGER.throwing(Level.DEBUG, new IllegalArgumentException("AfflictionClassBuilder: name: " + name + " already exists"));
        }
        // everything OK
        return true;
    }

    @Override
    public boolean canDelete() throws GNDBException {
        EntryMessage entryMsg = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);
        // A row that was never inserted has nothing to delete.
        if (newInstance) {
            return LOGGER.traceExit(entryMsg, false);
        }

        final boolean readValue;

        // check db for use
        String query;
        try (Connection con = DBConnection.getConnection();
                Statement stmt = con.createStatement()) {
            // Each dialect returns one row with a single column named fred that is true when some
            // affliction row refers to this class. hsqldb needs a FROM clause, supplied by the
            // one-row values(99) table. SQL Server gives 1 or 0 through CASE, which getBoolean()
            // reads as true or false.
            switch (DBConnection.DB_IN_USE) {
            case MySQL:
            case MariaDB:
                query = "select exists (select 1 from affliction where afflictionClassId = " + id + ") as fred";
                break;
            case hsqldb:
                query = "select exists (select 1 from affliction where afflictionClassId = " + id + ") as fred from (values(99))";
                break;
            case MSSQLServer:
                query = "select CASE WHEN EXISTS (select 1 from affliction where afflictionClassId = " + id + ") THEN 1 ELSE 0 END as fred";
                break;
            default:
                LOGGER.error("canDelete(): no known rdbms");
                // Any RDBMS not listed fails outright rather than running an untested query.
                throw new GNDBException(new IllegalStateException("AfflictionClassBuilder: canDelete(): no known RDBMS"));
            }
            LOGGER.debug("canDelete(): query: {}", query);

            ResultSet rs = stmt.executeQuery(query);
            // An EXISTS select yields exactly one row, so the result of next() is not checked.
            rs.next();
            readValue = rs.getBoolean("fred");
            rs.close();

            LOGGER.debug("canDelete(): readValue: {}", readValue);

            // In use by at least one affliction, so deletion is refused.
            if (readValue) {
                return LOGGER.traceExit(entryMsg, false);
            }

            stmt.close();

        } catch (SQLException ex) {
            LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }

        // readValue is false by this point, so this returns true.
        return LOGGER.traceExit(entryMsg, !readValue);
    }

    @Override
    public void delete() throws GNDBException {
        EntryMessage entryMsg = LOGGER.traceEntry("delete(): newInstance={}", newInstance);

        // Both refusals return silently; callers that need a reason should call canDelete()
        // themselves.
        if (newInstance) {
            return;
        }
        if (!canDelete()) { //NOSONAR
            // can't be deleted
            return; //NOSONAR
        }

        final int result;

        // delete from db
        String query = "delete from afflictionclass where afflictionClassId = " + this.id;
        LOGGER.debug("delete(): query: {}", query);

        try (Connection con = DBConnection.getConnection();
                Statement stmt = con.createStatement()) {
            result = stmt.executeUpdate(query);
            LOGGER.debug("delete(): result: {}", result);

            // Comments for this id with owner type 'AC' are removed only when the row delete
            // actually removed something.
            if (result > 0) {
                // we can't have comments that reference this row
                // delete orphan comments
                int derivedResult = stmt.executeUpdate("delete from comment where ownerId = " + this.id
                        + " and ownerType = 'AC'");
                LOGGER.debug("delete() comments: result: {}", derivedResult);
            }

            stmt.close();

        } catch (SQLException ex) {
            LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }

        // The old instance is flagged and the cache entry removed only when the row was really
        // deleted.
        if (result > 0) {
            // only flag & bounce if delete worked
            if (oldInstance != null) {
                oldInstance.flagDeleted();
            }

            MySQLCache.cacheAfflictionClass.remove(this.id);

        }
        // Cleared whether or not the delete succeeded.
        this.oldInstance = null;

        LOGGER.traceExit(entryMsg);
        return;
    }

    // support methods

    private void doUpdate() throws GNDBException {
        EntryMessage entryMsg = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);

        // These guards repeat the ones in save(), so a direct call with nothing to do is a
        // harmless no-op.
        if (newInstance) {
            return;
        }
        if (!somethingChanged) {
            return;
        }

        // build prepared statement sql
        StringBuilder clause = new StringBuilder("update afflictionclass set ");
        // name
        if (changedName) {
            // Only changed columns are written. Example: description alone changed on id 7 gives
            // "update afflictionclass set description = ? where afflictionClassId = 7".
            clause.append("name").append(" = ?, ");
        }
        if (changedDescription) {
            clause.append("description").append(" = ?, ");
        }
        // tidy up
        clause.delete(clause.length() - 2, clause.length()); // last ', '
        clause.append(" where afflictionClassId = ").append(this.id);

        LOGGER.debug("doUpdate(): query={} ", clause.toString());

        try (Connection con = DBConnection.getConnection();
                PreparedStatement pstmt = con.prepareStatement(clause.toString());) {
            // The parameter index advances in the same order in which columns were appended above,
            // and the two must stay aligned.
            int i = 1;
            // name
            if (changedName) {
                LOGGER.debug("doUpdate(): param {}={}", i, name);
                pstmt.setString(i++, name);
            }

            if (changedDescription) {
                if (description == null) {
                    LOGGER.debug("doUpdate(): param {} null", i);
                    // A cleared description is bound as a typed SQL NULL.
                    pstmt.setNull(i++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", i, description);
                    pstmt.setString(i++, description);
                }
            }
            pstmt.executeUpdate();

        } catch (SQLException ex) {
            LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }

        LOGGER.traceExit(entryMsg);
    }

    private void doInsert() throws GNDBException {
        EntryMessage entryMsg = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);

        if (!newInstance) {
            return;
        }
        // canSave() enforces a non-empty name that no cached entry already uses.
        if (!canSave()) {
            throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
        }
        // Name is always the first column, so an insert without it is refused.
        if (!changedName) {
            throw LOGGER.throwing(Level.ERROR, new IllegalStateException("AfflictionClassBuilder: doInsert(): name unspecified"));
        }
        // build prepared statement sql
        StringBuilder clause = new StringBuilder("insert into afflictionclass (");
        // name
        clause.append("name").append(", ");
        // Example: with a description the SQL becomes "insert into afflictionclass (name,
        // description) values (?, ?)", without it "(name) values (?)". Each replace() swaps the
        // trailing ", " for the closing text.
        if (changedDescription) {
            clause.append("description").append(", ");
        }
        // fields
        clause.replace(clause.length() - 2, clause.length(), ") values (");
        // name
        clause.append("?, ");
        if (changedDescription) {
            clause.append("?, ");
        }
        // values
        clause.replace(clause.length() - 2, clause.length(), ")");

        LOGGER.debug("doInsert(): query={}", clause.toString());

        try (Connection con = DBConnection.getConnection();
                PreparedStatement pstmt = con.prepareStatement(clause.toString(), Statement.RETURN_GENERATED_KEYS);) {

            int i = 1;
            // name
            LOGGER.debug("doInsert(): param {}={}", i, name);
            pstmt.setString(i++, name);

            if (changedDescription) {
                if (description == null) {
                    LOGGER.debug("doInsert(): param {} null", i);
                    pstmt.setNull(i++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", i, description);
                    pstmt.setString(i++, description);
                }
            }

            pstmt.executeUpdate();

            // get new id
            ResultSet rs = pstmt.getGeneratedKeys();
            rs.next();
            int newId = rs.getInt(1);
            LOGGER.debug("doInsert(): newId: {}", newId);

            this.id = newId;

        } catch (SQLException ex) {
            LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }

        LOGGER.traceExit(entryMsg);
    }

    /*
     * this is a method for json use ONLY
     */
    void doJsonInsert(final AfflictionClass newVal) throws GNDBException {
        // Writes every column straight from an AfflictionClass, bypassing the change flags,
        // canSave() and the cache.
        EntryMessage entryMsg = LOGGER.traceEntry("doJsonInsert(): newVal={}", newVal);

        int currId = newVal.getId();

        // build prepared statement sql
        StringBuilder clause = new StringBuilder("insert into afflictionclass (");
        // A positive id is written as a literal key; otherwise the database generates one.
        // Example: id 12 gives "insert into afflictionclass (afflictionClassId, name, description,
        // lastUpdated, created) values (12, ?, ?, ?, ?)".
        if (newVal.getId() > 0) {
            clause.append("afflictionClassId").append(", ");
        }
        clause.append("name").append(", ");
        clause.append("description").append(", ");
        clause.append("lastUpdated").append(", ");
        clause.append("created").append(", ");
        // fields
        clause.replace(clause.length() - 2, clause.length(), ")");
        // hsqldb only
        if (newVal.getId() > 0 && DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
            // hsqldb requires this clause before it accepts an explicit value for an identity
            // column.
            clause.append(" overriding system value ");
        }
        // values
        clause.append(" values (");
        if (newVal.getId() > 0) {
            clause.append(newVal.getId()).append(", ");
        }
        clause.append("?, "); //  name
        clause.append("?, "); //  description
        clause.append("?, "); //  lastUpdated
        clause.append("?, "); //  created

        clause.replace(clause.length() - 2, clause.length(), ")");

        LOGGER.debug("doJsonInsert(): query={}", clause.toString());

        try (Connection con = DBConnection.getConnection();
                PreparedStatement pstmt = con.prepareStatement(clause.toString(), Statement.RETURN_GENERATED_KEYS);) {

            int i = 1;

            LOGGER.debug("doJsonInsert(): param {}={}", i, newVal.getName());
            pstmt.setString(i++, newVal.getName());
            // An absent Optional description is stored as SQL NULL.
            if (!newVal.getDescription().isPresent()) {
                LOGGER.debug("doJsonInsert(): param {} null", i);
                pstmt.setNull(i++, Types.VARCHAR);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", i, newVal.getDescription().get());
                pstmt.setString(i++, newVal.getDescription().get());
            }
            LOGGER.debug("doJsonInsert(): param {}={}", i, newVal.getLastUpdated());
            // Timestamp.valueOf throws a NullPointerException on a null LocalDateTime, so both
            // timestamps must be set on newVal.
            pstmt.setTimestamp(i++, Timestamp.valueOf(newVal.getLastUpdated()));  // last_updated
            LOGGER.debug("doJsonInsert(): param {}={}", i, newVal.getCreated());
            pstmt.setTimestamp(i++, Timestamp.valueOf(newVal.getCreated()));  // created

            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer && newVal.getId() > 0) {
                // SQL Server refuses explicit identity values unless IDENTITY_INSERT is on for
                // this connection, so it is switched on before executeUpdate.
                con.createStatement().execute("SET IDENTITY_INSERT afflictionclass ON");
            }

            pstmt.executeUpdate();

            // The generated key is read only when the database chose the id; a supplied positive
            // id is kept as is.
            if (currId <= 0) {
                // get new id
                ResultSet rs = pstmt.getGeneratedKeys();
                rs.next();
                currId = rs.getInt(1);
                LOGGER.debug("doJsonInsert(): currId: {}", currId);
            }

            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                // Switched off whenever SQL Server is in use, whether or not it was switched on
                // above.
                con.createStatement().execute("SET IDENTITY_INSERT afflictionclass OFF");
            }

            if (!newVal.getComments().isEmpty()) {
                // Comments are inserted on the same connection under currId, so they attach to the
                // row just written.
                CommentBuilder commentBuilder = new CommentBuilder(NotebookEntryType.AFFLICTIONCLASS, currId);
                commentBuilder.doJsonInsert(newVal.getComments(), con);
            }

        } catch (SQLException ex) {
            LOGGER.error("doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }

        LOGGER.traceExit(entryMsg);
    }

    // IStoryLine methods (i.e. ancestor/descendant methods)
    // no ancestors or descendants (but implements IStoryLine)

    @Override
    public boolean hasAncestor() throws GNDBException {
        // no ancestors

        return false;
    }

    /**
     * Returns a shared empty tree rather than null, so callers can walk it without a check.
     */
    @Override
    public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
        // no ancestors

        return StoryLineTree.emptyTree();
    }

    /**
     * Each ancestor(...) overload ignores its argument and leaves changedAncestor untouched.
     */
    @Override
    public IAfflictionClassBuilder ancestor(IPurchaseItem newVal) throws GNDBException {
        // null op; no ancestors

        return this;
    }

    @Override
    public IAfflictionClassBuilder ancestor(IGroundwork newVal) throws GNDBException {
        // null op; no ancestors

        return this;
    }

    @Override
    public IAfflictionClassBuilder ancestor(IAfflictionEvent newVal) throws GNDBException {
        // null op; no ancestors

        return this;
    }

    @Override
    public IAfflictionClassBuilder ancestor(IHusbandry newVal) throws GNDBException {
        // null op; no ancestors

        return this;
    }

    @Override
    public IAfflictionClassBuilder ancestor(ISaleItem newVal) throws GNDBException {
        // null op; no ancestors

        return this;
    }

    @Override
    public boolean hasDescendant() throws GNDBException {
        // no descendants

        return false;
    }

    @Override
    public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException {
        // no descendants

        return StoryLineTree.emptyTree();
    }

    /**
     * Every addDescendant(...) overload returns false, meaning nothing was added.
     */
    @Override
    public boolean addDescendant(IPurchaseItem newVal) throws GNDBException {
        // always returns false (because no sub types)

        return false;
    }

    @Override
    public boolean addDescendant(IGroundwork newVal) throws GNDBException {
        // always returns false (because no sub types)

        return false;
    }

    @Override
    public boolean addDescendant(IAfflictionEvent newVal) throws GNDBException {
        // always returns false (because no sub types)

        return false;
    }

    @Override
    public boolean addDescendant(IHusbandry newVal) throws GNDBException {
        // always returns false (because no sub types)

        return false;
    }

    @Override
    public boolean addDescendant(ISaleItem newVal) throws GNDBException {
        // always returns false (because no sub types)

        return false;
    }

}
