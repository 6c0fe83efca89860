/*
 * Creates, edits, saves and deletes crop rotation groups in the croprotationgroup table. It holds
 * a pending name and description plus change flags, and those flags decide which SQL is issued.
 * Callers record changes through name, description and the comment methods, then call save, which
 * inserts or updates the row, has a DBCommentHandler write comment changes under the row id, and
 * reloads the group into MySQLCache through CropRotationGroupLister. canDelete looks for
 * references in plantspecies and croppingplan before delete removes the row and its comments.
 * restoreJsonDump bulk-loads dumped groups with their own ids while referential checks are
 * relaxed.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonObject;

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
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.ICropRotationGroup;
import uk.co.ixvotro.spi.ICropRotationGroupBuilder;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/** MySQL ICropRotationGroupBuilder implementation
 * 
 *
 */
final class CropRotationGroupBuilder implements ICropRotationGroupBuilder {
    
    private final static Logger LOGGER = LogManager.getLogger();
    
    /**
     * The group this builder was made from or last saved: save calls flagReplaced on it and delete
     * calls flagDeleted on it; null for a builder that has not been saved yet.
     */
    private ICropRotationGroup oldInstance = null;
    /**
     * True until the first successful save; it chooses insert over update in save and makes delete
     * and canDelete do nothing.
     */
    private boolean newInstance;
    private boolean changedAncestor = false;
    
    /**
     * Database key of the row; -1 until doInsert stores the generated key, which save then uses
     * for comments and the fetch back.
     */
    private int id;
    private String name;
    /**
     * changedName and changedDescription choose which columns doUpdate and doInsert write, so
     * unchanged columns keep their stored values.
     */
    private boolean changedName = false;
    private String description;
    private boolean changedDescription = false;
    private LocalDateTime lastUpdated;
    private LocalDateTime created;
    
    /**
     * Set only by name and description, each of which also sets its own column flag, so doUpdate
     * always has at least one column to write when this is true.
     */
    private boolean somethingChanged = false;
    /**
     * Copied from commentHandler.isChangedComments after every comment call, so it reflects the
     * handler's state rather than only the last call.
     */
    private boolean changedComments = false;
    /**
     * Collects comment edits in memory until save; it is built with the id for a loaded group, or
     * without one for a new group, in which case save supplies the id after the insert.
     */
    private DBCommentHandler commentHandler;
    
    /** Constructor
     * 
     */
    CropRotationGroupBuilder() {
        this(null);
    }

    /** Constructor
     * 
     */
    CropRotationGroupBuilder(ICropRotationGroup oldVal) {
        LOGGER.traceEntry("constructor(): oldVal={}",oldVal);
        // Only a group with an Integer key is treated as already stored; a null group or one
        // without a key starts a new, unsaved instance.
        if (oldVal != null && oldVal.getKey() != null && oldVal.getKey()instanceof Integer) {
            // as if instance had been loaded
            newInstance = false;
            oldInstance = oldVal;
            // A CropRotationGroup is read through its own getters including getId; any other
            // implementation is read through the interface, taking the id from getKey.
            if (oldVal instanceof CropRotationGroup crg) {
                id = crg.getId();
                name = crg.getName();
                description = crg.getDescription().orElse(null);
                lastUpdated = crg.getLastUpdated();
                created = crg.getCreated();
            } else {
                Integer c = oldVal.getKey();
                if ( c == null)
                    return;
                id = c;
                name = oldVal.getName();
                description = oldVal.getDescription().orElse(null);
                lastUpdated = oldVal.getLastUpdated();
                created = oldVal.getCreated();
            }
            // Binding the handler to the existing id makes comment edits attach to this row.
            commentHandler = new DBCommentHandler(NotebookEntryType.CROPROTATIONGROUP, id);
            LOGGER.traceExit();
            return;
        }
        newInstance = true;
        oldInstance = null;
        // The -1 marks that no row exists yet; doInsert replaces it with the generated key.
        id = -1;    // no key yet
        commentHandler = new DBCommentHandler(NotebookEntryType.CROPROTATIONGROUP);
    }
    

    /**
     * Returns false for a null or blank name, and for a stored group whose name is unchanged or
     * has been changed back to its stored value, so a group never clashes with itself. Otherwise
     * it loads the groups and looks for an exact, case-sensitive match in
     * MySQLCache.cacheCropRotationGroup. Example: a stored group renamed from "Roots" to "Legumes"
     * while another group is called "Legumes" gives true.
     */
    @Override
    public boolean isNameDuplicate(String newVal) throws GNDBException {
        if (newVal == null || newVal.isBlank())
            return false;
        if (!newInstance && !changedName)
            return false;
        if (!newInstance && newVal.equals(oldInstance.getName()))
            return false;
        
        new CropRotationGroupLister().load();
        return MySQLCache.cacheCropRotationGroup.values().stream().anyMatch(p -> newVal.equals(p.getName()));
    }

    /**
     * A null argument is ignored, so the name can't be cleared here; setting the current name
     * again records no change. No duplicate check happens here; canSave makes it before an insert.
     */
    @Override
    public ICropRotationGroupBuilder name(String newVal) throws IllegalArgumentException, GNDBException {
        LOGGER.traceEntry("name(): oldVal={}, newVal={}", name, newVal);
        if (newVal == null)
            return this;
        if (newVal.equals(name))
            return this;
        
        name = newVal;
        changedName = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }

    /**
     * Unlike name, null is accepted and clears the description. Only a real change sets the flags:
     * null to null does nothing, while "Brassica family" to null sets changedDescription and makes
     * doUpdate write SQL NULL.
     */
    @Override
    public ICropRotationGroupBuilder description(String newVal) {
        LOGGER.traceEntry("description(): oldVal={}, newVal={}", this.description, newVal);
        if (newVal == null && this.description == null)
            return this;
        if (newVal != null && this.description != null && newVal.equals(this.description))
            return this;

        // update in any case, even if loaded, then save to DB
        this.description = newVal;
        changedDescription = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }

    /**
     * The comment methods delegate to the handler and only record edits; nothing reaches the
     * database until save.
     */
    @Override
    public ICropRotationGroupBuilder addComment(String... commentText) {
        LOGGER.traceEntry("addComment[array]()");
        commentHandler.addComment(commentText);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit("addComment");
        return this;
    }

    @Override
    public ICropRotationGroupBuilder addComment(List<String> commentText) {
        LOGGER.traceEntry("addComment<list>()");
        commentHandler.addComment(commentText);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit("addComment");
        return this;
    }
    
    /**
     * Package-private variant that removes comments by number rather than by IComment.
     */
    ICropRotationGroupBuilder deleteComment(int... num) {
        EntryMessage traceExit = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(num);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(traceExit);
        return this;
    }

    @Override
    public ICropRotationGroupBuilder deleteComment(IComment... comment) {
        EntryMessage traceExit = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(comment);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(traceExit);
        return this;
    }

    @Override
    public ICropRotationGroupBuilder deleteComment(List<IComment> comment) {
        EntryMessage traceExit = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(comment);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(traceExit);
        return this;
    }

    /**
     * The three changeComment overloads change the text, the date, or both of an existing comment
     * through the handler.
     */
    @Override
    public ICropRotationGroupBuilder changeComment(IComment comment, String newText) {
        EntryMessage traceExit = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, newText);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(traceExit);
        return this;
    }

    @Override
    public ICropRotationGroupBuilder changeComment(IComment comment, LocalDate newDate) {
        EntryMessage traceExit = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, newDate);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(traceExit);
        return this;
    }
    
    @Override
    public ICropRotationGroupBuilder changeComment(IComment comment, LocalDate newDate, String newText) {
        EntryMessage traceExit = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, newDate, newText);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(traceExit);
        return this;
    }
    
    /** Save to database if necessary
     * 
     * @return
     * @throws GNDBException
     */
    @Override
    public ICropRotationGroup save() throws GNDBException {
        // Order matters: the insert runs first so id holds the generated key before setParentId,
        // and the cache entry is dropped before the fetch so the lister puts in a fresh copy with
        // full comment details.
        EntryMessage traceExit = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}", somethingChanged, newInstance, changedComments, changedAncestor);
        // Nothing changed - ignore (builder shouldn't offer us a save button but...)
        if (!somethingChanged && !newInstance && !changedComments && !changedAncestor ) {
            LOGGER.traceExit("nothing changed");
            // With nothing to write, this returns whatever the cache holds for id without touching
            // the database.
            return MySQLCache.cacheCropRotationGroup.get(id);
        }
        // doInsert throws IllegalStateException when canSave fails or no name was set, so a new
        // group with no name never reaches the database.
        if (newInstance) {
                doInsert();
        } else if (somethingChanged) {
            doUpdate();
        }
        // Comments are written after the row exists so they carry a valid parent id, which for a
        // new group is the key just generated.
        if (changedComments) {
            commentHandler.setParentId(id);
            commentHandler.save();
        }
        
        MySQLCache.invalidCropRotationGroup = true;     // force reload
        // A new group has no earlier cache entry, so only an updated group, or one with only
        // comment changes, has its entry removed.
        if (newInstance) {
        } else if (somethingChanged || changedComments)
            MySQLCache.cacheCropRotationGroup.remove(Integer.valueOf(id));  // delete the old instance from cache

        new CropRotationGroupLister().id(id).fetch();   // fetch back to get full comment info
        ICropRotationGroup retVal = MySQLCache.cacheCropRotationGroup.get(id);
        // flagReplaced tells holders of the earlier object that it has been superseded by the
        // reloaded one.
        if (oldInstance != null)
            oldInstance.flagReplaced(retVal);
        // Clearing the flags lets the builder go on editing the saved group; a second save with no
        // further changes takes the nothing-changed path.
        oldInstance = retVal;     // later saves or deletes act on the saved group
        newInstance = false;
        somethingChanged = false;
        changedComments = false;
        changedAncestor = false;
        changedName = false;
        changedDescription = false;
        LOGGER.traceExit(traceExit);
        return retVal;
    }

    /**
     * newInstance is not counted here, so a fresh builder reports no need to save even though save
     * would insert it.
     */
    @Override
    public boolean needSave() {
        return (somethingChanged || changedComments || changedAncestor);
    }

    /**
     * Returns false when the name is null or empty or clashes with another group. A GNDBException
     * raised while looking for duplicates is rethrown as IllegalArgumentException.
     */
    @Override
    public boolean canSave() {
        LOGGER.traceEntry("canSave(): newInstance={}", newInstance);
        // Nothing to save on an existing group counts as saveable, so no name check is made in
        // that case. A new group is always inserted, so it is always checked.
        if ( !needSave() && !newInstance)
            return true;
        
        if (name == null || name.isEmpty()) {
            LOGGER.debug("name not set");
            return false;
        }
        try {
            if (!isNameDuplicate(name))  {
                return true;
            }
            LOGGER.debug("CropRotationGroupBuilder: canSave(): {} already exists", name);
            return false;
        } catch (GNDBException e) {
            throw LOGGER.throwing(Level.DEBUG, new IllegalArgumentException("CropRotationGroupBuilder: name: "+name+" already exists"));
        }
    }

    @Override
    public boolean canDelete() throws GNDBException {
        // An unsaved group can't be deleted. Otherwise two existence queries run in turn,
        // plantspecies then croppingplan, and any reference returns false without running the
        // rest.
        EntryMessage traceExit = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);
        if (newInstance)
            return LOGGER.traceExit(traceExit, false);
        
        boolean readValue = true;
        String query;
        
        try (Connection conn = DBConnection.getConnection();
                Statement stmt = conn.createStatement();) {
            // The query differs per RDBMS: HSQLDB needs a FROM clause, so it selects from a
            // one-row values table, and SQL Server uses CASE to produce 1 or 0. An unknown RDBMS
            // throws GNDBException.
            switch (DBConnection.DB_IN_USE) {
                case MariaDB:
                case MySQL:
                    query = "select exists (select 1 from plantspecies where cropRotationGroupId = "+this.id+") as fred";
                    break;
                case hsqldb:
                    query = "select exists (select 1 from plantspecies where cropRotationGroupId = "+this.id+") as fred from (values(99))";
                    break;
                case MSSQLServer:
                    query = "select CASE WHEN EXISTS (select 1 from plantspecies where cropRotationGroupId = "+this.id+") THEN 1 ELSE 0 END as fred";
                    break;
                default:
                    LOGGER.error("canDelete(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("CropRotationGroupBuilder: canDelete(): no known RDBMS"));
            }
            LOGGER.debug("canDelete(): query: {}", query);
            ResultSet result = stmt.executeQuery(query);
            // Get first row
            result.next();
            // getBoolean reads the column fred as true for a referenced group, including SQL
            // Server's 1.
            readValue = result.getBoolean("fred");
            result.close();
            LOGGER.debug("canDelete(): readValue: {}",readValue);
            
            if (readValue)
                return LOGGER.traceExit(traceExit, false);

            switch (DBConnection.DB_IN_USE) {
                case MariaDB:
                case MySQL:
                    query = "select exists (select 1 from croppingplan where cropRotationGroupId = "+this.id+") as fred";
                    break;
                case hsqldb:
                    query = "select exists (select 1 from croppingPlan where cropRotationGroupId = "+this.id+") as fred from (values(99))";
                    break;
                case MSSQLServer:
                    query = "select CASE WHEN EXISTS (select 1 from croppingPlan where cropRotationGroupId = "+this.id+") THEN 1 ELSE 0 END as fred";
                    break;
                default:
                    LOGGER.error("canDelete(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("CropRotationGroupBuilder: canDelete(): no known RDBMS"));
            }
            LOGGER.debug("canDelete(): query: {}", query);
            result = stmt.executeQuery(query);
            // Get first row
            result.next();
            readValue = result.getBoolean("fred");
            result.close();
            LOGGER.debug("canDelete(): readValue: {}",readValue);
            
            if (readValue)
                return LOGGER.traceExit(traceExit, false);

            stmt.close();
        } catch ( SQLException e) {
            LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
        // Reaching here means neither query found a reference, so readValue is false and the
        // result is true.
        return LOGGER.traceExit(traceExit, !readValue);
    }

    @Override
    public void delete() throws GNDBException {
        // Does nothing, silently, for a new or referenced group; callers that need to know the
        // outcome check canDelete first. The row is deleted first, then its comments.
        EntryMessage traceExit = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
        if (newInstance)
            return;
        if ( !canDelete())
            return;
        
        int result = 0;
        String query = "delete from croprotationgroup where cropRotationGroupId = "+id;
        int resultComment = 0;
        LOGGER.debug("delete(): query: {}", query);
        
        try (Connection conn = DBConnection.getConnection();
                Statement stmt = conn.createStatement();) {
            result = stmt.executeUpdate(query);
            LOGGER.debug("delete(): result: {}", result);
            // Comments are removed only when the group row was actually deleted, so a missing row
            // leaves comment rows untouched.
            if (result > 0) {
                resultComment = stmt.executeUpdate("delete from comment where ownerId = "+id+" and ownerType = 'RG'");
                LOGGER.debug("delete() comments: result: {}", resultComment);
            }
            stmt.close();
        } catch ( SQLException e) {
            LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
        
        // The cache entry is removed and the old instance flagged only if a row went; oldInstance
        // is cleared in every case.
        if ( result > 0) {  // row deleted
            oldInstance.flagDeleted();
            MySQLCache.cacheCropRotationGroup.remove(Integer.valueOf(id));  // delete the old instance from cache
        }
        oldInstance = null;
        LOGGER.traceExit(traceExit);
    }
    
    /**
     * Builds a SET clause holding only the changed columns and binds parameters in the same order.
     * Example: with only the description changed for id 7 the text becomes "update
     * croprotationgroup set description = ? where cropRotationGroupId = 7" after the trailing ", "
     * is stripped.
     */
    private void doUpdate() throws GNDBException {
        EntryMessage traceExit = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);
        if (newInstance)
            return;
        if ( !somethingChanged)
            return;

        StringBuilder query = new StringBuilder();
        query.append("update croprotationgroup set ");

        if (changedName)
            query.append("name = ?, ");
        if (changedDescription)
            query.append("description = ?, ");
        
        // Strip last ", "  and add where
        query.delete(query.length()-2, query.length());
        query.append(" where cropRotationGroupId = ").append(id);
        
        LOGGER.debug("doUpdate(): query={} ", query.toString());
        
        try (Connection conn = DBConnection.getConnection();
                PreparedStatement prep = conn.prepareStatement(query.toString());) {
            
            // nParam must follow the order in which the clauses were appended; reordering one
            // without the other binds values to the wrong columns.
            int nParam = 1;
            if (changedName) {
                LOGGER.debug("doUpdate(): param {}={}",nParam, name);
                prep.setString(nParam++, name);
            }
            if (changedDescription) {
                // A cleared description is written as SQL NULL rather than as an empty string.
                if (description == null) {
                    LOGGER.debug("doUpdate(): param {} null",nParam);
                    prep.setNull(nParam++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}",nParam, description);
                    prep.setString(nParam++, description);
                }
            }
            
            prep.executeUpdate();
        } catch ( SQLException e) {
            LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}",e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
        LOGGER.traceExit(traceExit);
    }
    
    /**
     * Requires canSave and a name set through name(). The name column is always inserted;
     * description is inserted only if it was changed. Example: name "Roots" with no description
     * goes from "insert into croprotationgroup (name, " to "... (name) values (" and finally
     * "insert into croprotationgroup (name) values (?)".
     */
    private void doInsert() throws GNDBException {
        EntryMessage traceExit = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
        if (!newInstance)
            return;
        if ( !canSave())
            throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
        
        // changedName is checked as well as canSave, because only name() sets it and a new builder
        // starts with no name.
        if ( !changedName)
            throw LOGGER.throwing(Level.ERROR, new IllegalStateException("CropRotationGroupBuilder: doInsert(): name unspecified"));

        StringBuilder query = new StringBuilder();
        query.append("insert into croprotationgroup (");

        query.append("name, ");
        if (changedDescription)
            query.append("description, ");

        query.replace(query.length()-2, query.length(), ") values (");
        query.append("?, ");
        if (changedDescription)
            query.append("?, ");

        query.replace(query.length()-2, query.length(), ")");

        LOGGER.debug("doInsert(): query={}",query.toString());
        
        int newKey = -1;
        try (Connection conn = DBConnection.getConnection();
                PreparedStatement prep = conn.prepareStatement(query.toString(),Statement.RETURN_GENERATED_KEYS);) {

            int nParam = 1;
            LOGGER.debug("doInsert(): param {}={}",nParam, name);
            prep.setString(nParam++,name);

            if (changedDescription) {
                if (description == null) {
                    LOGGER.debug("doInsert(): param {} null",nParam);
                    prep.setNull(nParam++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}",nParam, description);
                    prep.setString(nParam++, description);
                }
            }

            prep.executeUpdate();
            // The generated key is read from the first column of the generated-keys result and
            // stored in id for save's comment and fetch steps.
            ResultSet result = prep.getGeneratedKeys();
            result.next();
            newKey  = result.getInt(1);
            LOGGER.debug("doInsert(): newId: {}", newKey);
            id = newKey;
        } catch ( SQLException e) {
            LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
        
        LOGGER.traceExit(traceExit);
    }

    /**
     * Inserts each dumped group with its own id, subsequentCropGroupId and timestamps, so links
     * between restored rows keep their values. An empty list returns at once. Autocommit is off
     * and a commit is made after every 51 rows, since batch must pass 50, plus a final one.
     */
    void restoreJsonDump(List<JsonObject> newVal) throws GNDBException {
        EntryMessage traceExit = LOGGER.traceEntry("restoreJsonDump");
        
        if (newVal.isEmpty()) {
            LOGGER.debug("newVal is empty - nothing to restore");
            return;
        }
        
        StringBuilder query = new StringBuilder();
        query.append("insert into croprotationgroup (").append("cropRotationGroupId, ");
        query.append("subsequentCropGroupId, ");
        query.append("name, ");
        query.append("description, ");
        query.append("lastUpdated, ");
        query.append("created) ");
        
        // HSQLDB needs overriding system value to accept an explicit value in an identity column.
        if (DBConnection.DB_IN_USE==DBConnection.RDBMS_ENUM.hsqldb) {
            // HSQLDB overriding system value necessary
            query.append(" overriding system value ");
        }
        query.append(" values (");

        query.append("?, ").append("?, ").append("?, ").append("?, ").append("?, ").append("? )");

        LOGGER.debug("doJsonInsert(): query={}",query.toString());

        int batch = 0;
        try (Connection conn = DBConnection.getConnection();
                PreparedStatement prep = conn.prepareStatement(query.toString());) {
            
            conn.setAutoCommit(false);      // to use batch
            // Referential checks are turned off per RDBMS so a row may name a subsequent group
            // that is inserted later in the list; on SQL Server the self-referencing constraint is
            // disabled and IDENTITY_INSERT lets the dumped ids be written.
            switch (DBConnection.DB_IN_USE) {
                case MariaDB:
                case MySQL:
                    //for mysql we can turn off foreign key constraint check
                    conn.createStatement().execute("SET FOREIGN_KEY_CHECKS=0;");
                    break;  
                case hsqldb:
                    conn.createStatement().execute("SET DATABASE REFERENTIAL INTEGRITY FALSE");
                    break;
                case MSSQLServer:
                    // set identity insert on so we can insert identity inserting null value and use our own ids
                    conn.createStatement().execute("SET IDENTITY_INSERT croprotationgroup ON");
                    conn.createStatement().execute("ALTER TABLE croprotationgroup NOCHECK CONSTRAINT fk_CropRotationGroup_CropRotationGroup1");
                    break;
                default:
                    LOGGER.debug("fetch(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("no known RDBMS"));
            }
                
            for (JsonObject object : newVal) {
                // A missing JsonMode or JsonNBClass defaults to the expected value, so objects
                // without those fields are accepted.
                if ( !"DUMP".equals(object.getString("JsonMode", "DUMP"))) {
                    LOGGER.error("CropRotationGroup DUMP object is not DUMP");
                    throw new IllegalArgumentException("CropRotationGroup DUMP object is not DUMP");
                }
                
                if ( !"CropRotationGroup".equals(object.getString("JsonNBClass", "CropRotationGroup"))) {
                    LOGGER.error("CropRotationGroup DUMP object is not CropRotationGroup");
                    throw new IllegalArgumentException("CropRotationGroup DUMP object is not CropRotationGroup");
                }
                
                CropRotationGroup crg = new CropRotationGroup(object);
                // Test essential elements
                if( crg.getId() <= 0) {
                    LOGGER.error("CropRotationGroup DUMP object does not have an id");
                    throw new IllegalArgumentException("CropRotationGroup DUMP object does not have an id");
                }
                int nParam = 1;
                LOGGER.debug("restoreJsonDump(): param {}={}",nParam, crg.getId());
                prep.setInt(nParam++, crg.getId());
                LOGGER.debug("restoreJsonDump(): param {}={}",nParam, crg.getSubsequentCropGroupId());
                // setObject with Types.INTEGER writes NULL when there is no subsequent group.
                prep.setObject(nParam++, crg.getSubsequentCropGroupId(), Types.INTEGER);
                LOGGER.debug("doJsonInsert(): param {}={}",nParam, crg.getName());
                prep.setString(nParam++,crg.getName());
                if (crg.getDescription().isEmpty()) {
                    LOGGER.debug("doJsonInsert(): param {} null",nParam);
                    prep.setNull(nParam++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doJsonInsert(): param {}={}",nParam, crg.getDescription().get());
                    prep.setString(nParam++, crg.getDescription().get());
                }
                LOGGER.debug("doJsonInsert(): param {}={}",nParam, crg.getLastUpdated());
                // Timestamp.valueOf throws NullPointerException on null, so lastUpdated and
                // created must be present in every dumped object.
                prep.setTimestamp(nParam++, Timestamp.valueOf(crg.getLastUpdated()));
                LOGGER.debug("doJsonInsert(): param {}={}",nParam, crg.getCreated());
                prep.setTimestamp(nParam++, Timestamp.valueOf(crg.getCreated()));
                
                prep.executeUpdate();
                
                // Create Comments
                if ( !crg.getComments().isEmpty()) {
                    // This won't be in the batch - hopefully not a problem.
                    
                    if (DBConnection.DB_IN_USE==DBConnection.RDBMS_ENUM.MSSQLServer)
                        conn.createStatement().execute("SET IDENTITY_INSERT croprotationgroup OFF");
                    
                    // SQL Server lets only one table per session have IDENTITY_INSERT on, so it is
                    // turned off for croprotationgroup around the comment insert and restored
                    // afterwards.
                    CommentBuilder cb = new CommentBuilder(NotebookEntryType.CROPROTATIONGROUP, crg.getId());
                    // Comments are written on the same connection, so they fall under the same
                    // commits as the group rows.
                    cb.doJsonInsert(crg.getComments(), conn);
                    
                    if (DBConnection.DB_IN_USE==DBConnection.RDBMS_ENUM.MSSQLServer)
                        conn.createStatement().execute("SET IDENTITY_INSERT croprotationgroup ON");
                }
                
                batch++;
                if (batch > 50) {
                    conn.commit();
                    batch = 0;
                }
            }
            
            // The last commit covers rows since the previous batch; the checks are then turned
            // back on, and on SQL Server WITH NOCHECK CHECK re-enables the constraint without
            // validating rows already present.
            conn.commit();
            switch (DBConnection.DB_IN_USE) {
                case MariaDB:
                case MySQL:
                    conn.createStatement().execute("SET FOREIGN_KEY_CHECKS=1;");
                    break;
                case hsqldb:
                    conn.createStatement().execute("SET DATABASE REFERENTIAL INTEGRITY TRUE;");
                    break;
                case MSSQLServer:
                    // turn off identity insert
                    conn.createStatement().execute("SET IDENTITY_INSERT croprotationgroup OFF");
                    conn.createStatement().execute("ALTER TABLE croprotationgroup WITH NOCHECK CHECK CONSTRAINT fk_CropRotationGroup_CropRotationGroup1");
                    break;
                default:
                    LOGGER.debug("fetch(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("no known RDBMS"));
            }
        } catch ( SQLException e) {
            // Rows committed in earlier batches remain in the database when a later row fails.
            LOGGER.error("doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
        
        LOGGER.traceExit(traceExit);
    }

    /**
     * Crop rotation groups take no part in ancestry: both has methods return false and both get
     * methods return an empty tree.
     */
    @Override
    public boolean hasAncestor() throws GNDBException {
        return false;
    }

    @Override
    public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
        return StoryLineTree.emptyTree();
    }

    @Override
    public boolean hasDescendant() throws GNDBException {
        return false;
    }

    @Override
    public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException {
        return StoryLineTree.emptyTree();
    }
}
