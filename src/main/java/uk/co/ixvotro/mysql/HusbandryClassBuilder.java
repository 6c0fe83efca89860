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
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.IHusbandryClassBuilder;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * <h3> Builder for IHusbandryClass </h3>
 */

final class HusbandryClassBuilder implements IHusbandryClassBuilder {
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * The instance being edited, or null for a new record. After save() it holds the reloaded
	 * instance, and delete() sets it back to null.
	 */
	private IHusbandryClass oldInstance = null;
	/**
	 * True until the first successful save(). It selects insert over update, makes delete() do
	 * nothing and makes queryDBImpl report every ban.
	 */
	private boolean newInstance;
	/**
	 * Read by save() and needSave() together with the other change flags; this class only ever
	 * assigns it false.
	 */
	private boolean changedAncestor = false;
	/**
	 * Stays -1 for a new record until doInsert stores the generated key. It is the cache key and
	 * appears in every SQL where clause.
	 */
	private int id;
	private String name;
	/**
	 * The per-field changed flags decide which columns doUpdate writes and whether doInsert
	 * includes the description column.
	 */
	private boolean changedName = false;
	private String description;
	private boolean changedDescription = false;
	private boolean terminal = false;
	private boolean changedTerminal = false;
	private LocalDateTime lastUpdated;
	private LocalDateTime created;
	/**
	 * Set by any field setter that alters a value. It is kept apart from changedComments so that a
	 * comment-only edit skips doUpdate.
	 */
	private boolean somethingChanged = false;
	// comments handler
	private boolean changedComments = false;
	/**
	 * Collects comment additions, changes and deletions. For a new record it has no parent id
	 * until save() supplies the generated one.
	 */
	private DBCommentHandler commentHandler;
	// delete
	private IHusbandryClassBuilder.FailReasons failReasons = null;
	
	// construct new husbandry class
	HusbandryClassBuilder() {
        // Passing null sends construction down the new-instance branch of the copy constructor.
        this(null);
	}
    
	// copy existing husbandry class for updating
	HusbandryClassBuilder(IHusbandryClass oldVal) {
		LOGGER.traceEntry("constructor(): oldVal={}", oldVal);
		// A null instance, or one without a key, is treated as new: no fields are copied and the
		// id stays -1.
		if (oldVal == null || oldVal.getKey() == null) {
			newInstance = true;
			oldInstance = null;
			id = -1;
			commentHandler = new DBCommentHandler(NotebookEntryType.HUSBANDRYCLASS);  // new entry
			return;
		}
		else {
			newInstance = false;
			oldInstance = oldVal;
		}
        // The concrete HusbandryClass gives its id directly, while other implementations give it
        // through getKey(). An absent description becomes null so the null comparisons in
        // description() work.
        if (oldVal instanceof HusbandryClass h) {
            id = h.getId();
            name = h.getName();
            description = h.getDescription().orElse(null);
            terminal = h.isTerminal();
            lastUpdated = h.getLastUpdated();
            created = h.getCreated();
        }
        else {
			Integer key = oldVal.getKey();
			if (key == null) {
				return;
			}
			id = key;
            name = oldVal.getName();
			description = oldVal.getDescription().orElse(null);
			terminal = oldVal.isTerminal();
			lastUpdated = oldVal.getLastUpdated();
			created = oldVal.getCreated();            
        }
		// Binds the comment handler to the existing id so its edits attach to this record.
		commentHandler = new DBCommentHandler(NotebookEntryType.HUSBANDRYCLASS,id);
		LOGGER.traceExit();
	}
    
    /**
     * tests for duplicate name in this class
     * @param name of husbandry class to test
     * @return true if name already used
     */
    @Override
    public boolean isNameDuplicate(String name) throws GNDBException {
        // A null or blank name is never reported as a duplicate; canSave rejects a missing name by
        // its own check.
        if (name == null || name.isBlank()) {
            return false;
        }
        // An existing record whose name is unchanged cannot clash with itself.
        if (!newInstance && !changedName) {
            return false;
        }
        // Setting a name back to the stored one is not a clash. For example, "Prune" changed to
        // "Trim" and then back to "Prune" returns false here.
        if (!newInstance && name.equals(oldInstance.getName())) {
            return false;
        }
        // load the cache, then check the names in it
        var cacheBuilder = new HusbandryClassLister();
        // load() fills MySQLCache.cacheHusbandryClass, and the stream then checks the name against
        // every cached record with String.equals, so the match is case-sensitive.
        cacheBuilder.load();
        return MySQLCache.cacheHusbandryClass.values().stream()
                .anyMatch(h -> name.equals(h.getName()));
    }
	
	/**
	 * <p> name of (husbandry) class (unique) </p>
	 *
	 * @param val the name
	 * @return the IHusbandryClassBuilder
	 */
	@Override
	public IHusbandryClassBuilder name(String val) throws IllegalArgumentException, GNDBException {
        LOGGER.traceEntry("name(): oldVal={}, newVal={}", name, val);
		// A null value is ignored, so the name cannot be cleared. An equal value leaves the flags
		// untouched, so needSave stays false.
		if (val == null) {
			return this;
		}
		if (val.equals(name)) {
			return this;
		}
		name = val;
		changedName = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	/**
	 * <p> description of the class </p>
	 *
	 * @param val the description
	 * @return the IHusbandryClassBuilder
	 */
	@Override
	public IHusbandryClassBuilder description(String val) {
        LOGGER.traceEntry("description(): oldVal={}, newVal={}", description, val);
		// Unlike name(), null is accepted here and clears the description. Only two nulls, or two
		// equal strings, count as no change. For example, going from "x" to null sets
		// changedDescription, and doUpdate then writes SQL NULL.
		if (val == null && description == null) {
			return this;
		}
		if (val != null && description != null) {
			if (val.equals(description)) {
				return this;
			}
		}
		description = val;
		changedDescription = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	/**
	 * <p> whether this class is terminal </p>
	 *
	 * @param val the terminal flag
	 * @return the IHusbandryClassBuilder
	 */
	@Override
	public IHusbandryClassBuilder terminal(boolean val) {
        LOGGER.traceEntry("terminal(): oldVal={}, newVal={}", terminal, val);
		// XOR is true only when the two values differ, so terminal(false) on a class that is not
		// terminal changes no flags.
		if (!(terminal ^ val)) {
			return this;
		}
		terminal = val;
		changedTerminal = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	/**
	 * <p> add comment to the object </p>
	 *
	 * @param newComments the comments
	 * @return the IHusbandryClassBuilder
	 */
	@Override
	public IHusbandryClassBuilder addComment(String... newComments) {
        LOGGER.traceEntry("addComment[array]()");
		// changedComments copies the handler's own flag rather than being set true, so the handler
		// decides whether the call altered anything.
		commentHandler.addComment(newComments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}
    
	/**
	 * <p> add comment to the object </p>
	 *
	 * @param newComments the comments
	 * @return the IHusbandryClassBuilder
	 */
	@Override
	public IHusbandryClassBuilder addComment(List<String> newComments) {
        LOGGER.traceEntry("addComment<list>()");
		commentHandler.addComment(newComments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}
    
    /**
     * delete comment
     * @param commentIds any number of comment ids
     * @return this builder
     */
    IHusbandryClassBuilder deleteComment(int... commentIds) {
        // Deletes by numeric comment id; this overload is package-private and is not part of the
        // interface.
        EntryMessage em = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(commentIds);
  		changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }
    
    /**
     * delete comment
     * @param comments any number of comments as required
     * @return this builder
     */
    @Override
    public IHusbandryClassBuilder deleteComment(IComment... comments) {
        EntryMessage em = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(comments);
  		changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }
	
    /**
     * delete comment(s)
     * @param comments list of comments to delete
     * @return this builder
     */
    @Override
    public IHusbandryClassBuilder deleteComment(List<IComment> comments) {
        EntryMessage em = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(comments);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }
    
    /**
     * changes existing comment text
     * @param comment comment which needs altering
     * @param text replacement text
     * @return this builder
     */
    @Override
    public IHusbandryClassBuilder changeComment(IComment comment, String text) {
        EntryMessage em = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, text);
  		changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }
    
    /**
     * changes existing comment date
     * @param comment comment which needs altering
     * @param date replacement value
     * @return this builder
     */
    @Override
    public IHusbandryClassBuilder changeComment(IComment comment, LocalDate date) {
        EntryMessage em = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, date);
  		changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }
    
    /**
     * changes existing comment date and text
     * @param comment comment which needs altering
     * @param date replacement value
     * @param text replacement value
     * @return this builder
     */
    @Override
    public IHusbandryClassBuilder changeComment(IComment comment, LocalDate date, String text) {
        EntryMessage em = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, date, text);
  		changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }
	
	@Override
	public IHusbandryClass save() throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}",
				somethingChanged, newInstance, changedComments, changedAncestor);
		// Returns early only for an existing record with no field, comment or ancestor change. The
		// result comes straight from the cache by id, without touching the database.
		if (!somethingChanged) {
			if (!newInstance) {
				if (!changedComments) {
					if (!changedAncestor) {
						LOGGER.traceExit("nothing changed");
						return MySQLCache.cacheHusbandryClass.get(id);
					}
				}
			}
		}
		// A new record is inserted whether or not any field was set. doInsert throws
		// IllegalStateException when the name is missing or already in use.
		if(newInstance) {
			doInsert();
		}
		else if(somethingChanged) {
			doUpdate();
		}
		// Comments are saved after the insert so that setParentId receives the generated id rather
		// than -1.
		if(changedComments) {
			commentHandler.setParentId(id);
			commentHandler.save();
		}
		// mark the cache invalid so it is rebuilt
		MySQLCache.invalidHusbandryClass = true;
        // The stale cache entry is removed only for an existing record whose row or comments
        // changed; a new record has no entry yet.
        if (!newInstance) {
            if (somethingChanged || changedComments) {
                MySQLCache.cacheHusbandryClass.remove(id);
            }
        }
        // get the new or updated data
        new HusbandryClassLister().id(id).fetch();
        // The fetch by id reloads this record into the cache, so hc shows what was actually
        // written.
        IHusbandryClass hc = MySQLCache.cacheHusbandryClass.get(id);
        // Holders of the old instance are pointed at the reloaded one. Keeping the reloaded
        // instance as oldInstance and clearing the change flags afterwards means a second save()
        // with no edits returns the cached value.
        if (oldInstance != null) {
            oldInstance.flagReplaced(hc);
		}
		oldInstance = hc;
		newInstance = false;
		somethingChanged = false;
		changedComments = false;
        changedAncestor = false;
        changedName = false;
        changedDescription = false;
        changedTerminal = false;
		LOGGER.traceExit(em);
		return hc;
	}	
	
	@Override
	public boolean needSave() {
		// A new builder with no edits returns false here, yet save() still tries to insert it.
		return somethingChanged || changedComments || changedAncestor;
	}
	
	@Override
	public boolean canSave() {
		LOGGER.traceEntry("canSave(): newInstance={}", newInstance);
		// With nothing pending the builder counts as saveable, so save() can take its early-return
		// path.
		if (!needSave()) {
            return true; 
        }
		// name set?
		if (name == null || name.isEmpty()) {
			LOGGER.debug("name not set");
			return false;
		}
		// name duplicate ?
        try {
			// The duplicate check may load the whole husbandry class cache from the database.
			if (isNameDuplicate(name)) {
                LOGGER.debug("HusbandryClassBuilder: canSave(): {} already exists", name);
				return false;
			}			
		}
		catch(GNDBException unexpected) {
			// canSave declares no checked exception, so a database failure in the duplicate check
			// is rethrown as an unchecked IllegalArgumentException.
			throw LOGGER.throwing(Level.DEBUG, new IllegalArgumentException("PlantSpeciesBuilder: commonName: " + name + " already exists"));
		}
        return true;
	}
    
    @Override
    public boolean canDelete() throws GNDBException {
        // Passing true stops at the first table that refers to this id, which is all canDelete
        // needs.
        IHusbandryClassBuilder.FailReasons flags = queryDBImpl(true);
        return flags.canDelete();
    }
    
    @Override
    public IHusbandryClassBuilder.FailReasons queryDeleteBan() throws GNDBException {
        // Passing false checks all four tables, so every ban is reported.
        return queryDBImpl(false);
    }
    
	/**
	 * query DB for delete restriction(s)
	 * @param firstOnly true for calls to canDelete, if true will stop as soon some restrictions are found
	 * @return the flags, true where delete is barred
	 * @throws GNDBException 
	 */
	private IHusbandryClassBuilder.FailReasons queryDBImpl(boolean firstOnly) throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("queryDBImpl(): newInstance={}", newInstance);
		// A new record has no row, so all four bans are reported and canDelete returns false.
		if (newInstance) {
            return LOGGER.traceExit(em, new IHusbandryClassBuilder.FailReasons(true, true, true, true));
        }
		String query;
		boolean readValue;
        int errorCode = 0;
		IHusbandryClassBuilder.FailReasons foundFlags = new IHusbandryClassBuilder.FailReasons(false, false, false, false);  // with no attached data can delete, thus assume OK
		// Statement & Connection resources
		try ( // get resources
			Connection conn = DBConnection.getConnection();
			Statement stmt = conn.createStatement();
			) {
            // check husbandry
			switch(DBConnection.DB_IN_USE) {
			// MariaDB and MySQL allow a SELECT without FROM. hsqldb needs the one-row source
			// values(99). SQL Server cannot return EXISTS as a column, so CASE maps it to 1 or 0,
			// which getBoolean also reads.
			case MariaDB: case MySQL:
				query = "select exists (select 1 from husbandry where husbandryClassId = " 
						+ id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from husbandry where husbandryClassId = " 
						+ id + ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS "
						+ "(select 1 from husbandry where husbandryClassId = "
							+ id + ") " 
						+ "THEN 1 ELSE 0 END as fred";
				break;
			// An unknown DB_IN_USE throws before any query runs.
			default: 
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("HusbandryClassBuilder: canDelete(): no known RDBMS"));
			}
			LOGGER.debug("canDelete(): query: {}", query);
            // execute query
			ResultSet rs = stmt.executeQuery(query);
            // read query result
			rs.next();
			// interpret
			readValue = rs.getBoolean("fred");
			// An exists query always returns exactly one row, so the single next() call positions
			// on it.
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			// is it still referenced?
			if (readValue) { 
                // With firstOnly, the result flags only this table, and the remaining tables are
                // not queried.
                if (firstOnly) {  // stop as soon as it can't be deleted
                    return LOGGER.traceExit(em, new IHusbandryClassBuilder.FailReasons(true, false, false, false)); 
                }
                foundFlags = new IHusbandryClassBuilder.FailReasons(true, foundFlags.reminder(), foundFlags.todo(), foundFlags.reviewReference());
            }
            // check reminder
			switch(DBConnection.DB_IN_USE) {
			// Same three dialects as above, now asking about the reminder table.
			case MariaDB: case MySQL:
				query = "select exists (select 1 from reminder where husbandryClassId = " 
						+ id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from reminder where husbandryClassId = " 
						+ id + ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS "
						+ "(select 1 from reminder where husbandryClassId = "
							+ id + ") " 
						+ "THEN 1 ELSE 0 END as fred";
				break;
			default: 
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("HusbandryClassBuilder: canDelete(): no known RDBMS"));
			}
			LOGGER.debug("canDelete(): query: {}", query);
            // execute query
			rs = stmt.executeQuery(query);
            // read query result
			rs.next();
			// interpret
			readValue = rs.getBoolean("fred");
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			// is it still referenced?
			if (readValue) { 
                if (firstOnly) {  // stop as soon as it can't be deleted
                    return LOGGER.traceExit(em, new IHusbandryClassBuilder.FailReasons(false, true, false, false)); 
                }
                foundFlags = new IHusbandryClassBuilder.FailReasons(foundFlags.husbandry(), true, foundFlags.todo(), foundFlags.reviewReference());
            }
            // check todo
			switch(DBConnection.DB_IN_USE) {
			case MariaDB: case MySQL:
				query = "select exists (select 1 from todolist where husbandryClassId = " 
						+ id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from todolist where husbandryClassId = " 
						+ id + ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS "
						+ "(select 1 from todolist where husbandryClassId = "
							+ id + ") " 
						+ "THEN 1 ELSE 0 END as fred";
				break;
			default: 
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("HusbandryClassBuilder: canDelete(): no known RDBMS"));
			}
			LOGGER.debug("canDelete(): query: {}", query);
            // execute query
			rs = stmt.executeQuery(query);
            // read query result
			rs.next();
			// interpret
			readValue = rs.getBoolean("fred");
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			// is it still referenced?
			if (readValue) {
                if (firstOnly) {  // stop as soon as it can't be deleted
                    return LOGGER.traceExit(em, new IHusbandryClassBuilder.FailReasons(false, false, true, false)); 
                }
                foundFlags = new IHusbandryClassBuilder.FailReasons(foundFlags.husbandry(), foundFlags.reminder(), true, foundFlags.reviewReference());
			}
			// check ReviewReferences
			switch(DBConnection.DB_IN_USE) {
			// Same pattern for the reviewreferences table, the last check.
			case MariaDB: case MySQL:
				query = "select exists (select 1 from reviewreferences where husbandryClassId = " 
						+ id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from reviewreferences where husbandryClassId = " 
						+ id + ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS "
						+ "(select 1 from reviewreferences where husbandryClassId = "
							+ id + ") " 
						+ "THEN 1 ELSE 0 END as fred";
				break;
			default: 
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("HusbandryClassBuilder: canDelete(): no known RDBMS"));
			}
			LOGGER.debug("canDelete(): query: {}", query);
            // execute query
			rs = stmt.executeQuery(query);
            // read query result
			rs.next();
			// interpret
			readValue = rs.getBoolean("fred");
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			// is it still referenced?
			if (readValue) {
                if (firstOnly) {  // stop as soon as it can't be deleted
                    return LOGGER.traceExit(em, new IHusbandryClassBuilder.FailReasons(false, false, false, true)); 
                }
                foundFlags = new IHusbandryClassBuilder.FailReasons(foundFlags.husbandry(), foundFlags.reminder(), foundFlags.todo(), true);
			}
			stmt.close();
		}	
		catch (SQLException e) {
			// Any SQL error is wrapped in GNDBException, carrying the vendor error code and the
			// SQL state.
			LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		// When no table refers to the id, all four flags stay false and canDelete returns true.
		return LOGGER.traceExit(em, foundFlags);
    }
    
	@Override
	public void delete() throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
		// A new record has no row, so nothing happens.
		if (newInstance) {
            return; 
        }
		// When the record is still referenced, delete() returns silently without deleting;
		// queryDeleteBan tells the caller why.
		if (!canDelete()) {
            return;
		}
		String query;
		int errorCode = 0;
		int readValue = 0;
		query = "delete from husbandryclass where husbandryClassId = " + id;
		LOGGER.debug("delete(): query: {}", query);
		try (// get resources
			Connection conn = DBConnection.getConnection();
			Statement stmt = conn.createStatement();
		) 
		{
			//execute query
			readValue =  stmt.executeUpdate(query);
			LOGGER.debug("delete(): result: {}", readValue);
			if (readValue > 0) {  // record was found
				// Comments owned by this id with owner type 'HC' are removed only when the class
				// row was actually deleted, so a missing record leaves the comment table
				// untouched.
				int comments = stmt.executeUpdate("delete from comment where ownerId = " + id 
						+ " and ownerType = 'HC'");
				LOGGER.debug("delete() comments: result: {}", comments);
			}
			stmt.close();
		}	
		catch (SQLException e) {
			LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
        // The old instance is flagged and evicted from the cache only when a row went, but the
        // builder drops its reference in every case.
        if (readValue > 0) {
			oldInstance.flagDeleted();
            // remove existing entry from cache
            MySQLCache.cacheHusbandryClass.remove(id);
		}	 
			
		oldInstance = null;
		LOGGER.traceExit(em);
		return;
	}
	
	/**
	 * runs UPDATE on record id
	 */
	private void doUpdate() throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);
		// Repeats the checks save() made, so an UPDATE never runs for a new or unchanged record.
		if (newInstance) {
            return; 
        }
		if (!somethingChanged) {
            return; 
        }
		// set up query
		int pos = 0;
		// The SET clause lists only the changed columns, each followed by ", ".
		StringBuilder query = new StringBuilder("update husbandryclass set ");
        if (changedName) {
            query.append("name = ?, ");
        }
        if (changedDescription) {
            query.append("description = ?, ");
        }
        if (changedTerminal) {
            query.append("terminal = ?, ");
        }
        // Trims the final ", ". For example, with name and terminal changed on id 7 the query
        // becomes "update husbandryclass set name = ?, terminal = ? where husbandryClassId = 7".
        query.delete(query.length() - 2, query.length());
        query.append(" where husbandryClassId = ").append(id);
		LOGGER.debug("doUpdate(): query={} ", query.toString());
		// get resources
		try (
			Connection conn = DBConnection.getConnection();
			PreparedStatement pstmt = conn.prepareStatement(query.toString());
		)
		{ // set parameters & run query
            // Parameters are bound in the same order the clauses were appended, so pos matches the
            // placeholders; an update of the description alone binds it at 1.
            pos = 1;
            if (changedName) {
                LOGGER.debug("doUpdate(): param {}={}", pos, name);
                pstmt.setString(pos++, name);
            }
            if (changedDescription) {
                // A cleared description is written as SQL NULL of type VARCHAR.
                if (description == null) {
                    LOGGER.debug("doUpdate(): param {} null", pos);
                    pstmt.setNull(pos++, Types.VARCHAR);
                }
                else {
                    LOGGER.debug("doUpdate(): param {}={}", pos, description);
                    pstmt.setString(pos++, description);
                }
            }
            if (changedTerminal) {
                LOGGER.debug("doUpdate(): param {}={}", pos, terminal);
                pstmt.setBoolean(pos++, terminal);
            }
			pstmt.executeUpdate();
		}
		catch(SQLException e) {
			LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		LOGGER.traceExit(em);
		return;
	}
	/**
	 * runs INSERT to create record, sets id
	 */
	private void doInsert() throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
		if (!newInstance) {
            return;
		}
		// canSave enforces a non-empty, unique name. For a builder with no edits needSave is false
		// and canSave returns true, so the changedName check below is what rejects an empty new
		// builder.
		if (!canSave()) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
		}
		if (!changedName) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("HusbandryClassBuilder: doInsert(): name unspecified"));
		}
		// build query
		int pos = 0;
		// Name and terminal are always inserted, with terminal defaulting to false. The
		// description is included only when it was set.
		StringBuilder query = new StringBuilder("insert into husbandryclass (");
		query.append("name, ");
		query.append("terminal, ");
        if (changedDescription) {
			query.append("description, ");
		}
		// Swaps the trailing ", " for ") values (". With a description the result is "insert into
		// husbandryclass (name, terminal, description) values (?, ?, ?)".
		query.replace(query.length() - 2, query.length(), ") values (");
		query.append("?, ");
		query.append("?, ");
		if (changedDescription) {
			query.append("?, ");
		}
		query.replace(query.length() - 2, query.length(), ")");
		LOGGER.debug("doInsert(): query={}", query.toString());
		// get resources
		try (
			Connection conn = DBConnection.getConnection();
			PreparedStatement pstmt = conn.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
		) {
			// set params and run query
            pos = 1;
			LOGGER.debug("doInsert(): param {}={}", pos, name);
			pstmt.setString(pos++, name);
            LOGGER.debug("doInsert(): param {}={}", pos, terminal);
            pstmt.setBoolean(pos++, terminal);
            if (changedDescription) {
                if (description == null) {
                    LOGGER.debug("doInsert(): param {} null", pos);
                    pstmt.setNull(pos++, Types.VARCHAR);
                }
                else {
                    LOGGER.debug("doInsert(): param {}={}", pos, description);
                    pstmt.setString(pos++, description);
                }
            }
			pstmt.executeUpdate();
			//now retrieve auto generated key fom database 
            int nextId;
            // The first column of the generated-keys result becomes id, which save() then uses for
            // the comments and the reload.
            ResultSet keys = pstmt.getGeneratedKeys();
            keys.next();
            nextId = keys.getInt(1);
			LOGGER.debug("doInsert(): newId: {}", nextId);
			id = nextId;
		}
		catch(SQLException e) {
			LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		LOGGER.traceExit(em);
	}
    
    /**
     * <p> forced values insert of this object and its components </p>use only for save
     * from JSON file where the id value is already present and must 
     * be used on insert
     * @param h copy of object to insert
     * @throws GNDBException if the insert fails
     */
    void doJsonInsert(HusbandryClass h) throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("doJsonInsert(): newVal={}", h);
        int paramIndex;
        // Starts as the supplied id and is kept when positive; otherwise the generated key
        // replaces it after the insert.
        int currId = h.getId();
                
        // build query
        StringBuilder query = new StringBuilder("insert into husbandryclass (");
        // A positive id is written as a literal column value so the record keeps its id; zero or
        // less lets the database assign one.
        if(h.getId() > 0) {
            query.append("husbandryClassId, ");
        }
        query.append("name, ");
		query.append("description, ");
		query.append("terminal, ");
        query.append("lastUpdated, ");
        query.append("created, ");
		query.replace(query.length() - 2, query.length(), ")");
        // hsqldb accepts an explicit value for an identity column only with "overriding system
        // value".
        if(h.getId() > 0 && DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
			query.append(" overriding system value ");
		}
		query.append(" values (");
		if(h.getId() > 0) {
			query.append(h.getId()).append(", ");
		}
		// The five placeholders follow the column order name, description, terminal, lastUpdated,
		// created, which differs from the order in doInsert.
		query.append("?, ");
		query.append("?, ");
        query.append("?, ");
        query.append("?, ");
        query.append("?, ");
        query.replace(query.length() - 2, query.length(), ")");

		LOGGER.debug("doJsonInsert(): query={}", query.toString());
		// get resources
		try (
			Connection conn = DBConnection.getConnection();
			PreparedStatement pstmt = conn.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
		) {
			// set params and run query
            paramIndex = 1;
			LOGGER.debug("doJsonInsert(): param {}={}", paramIndex, h.getName());
			pstmt.setString(paramIndex++, h.getName());
			// description (optional)
			if(!h.getDescription().isPresent()) {
                LOGGER.debug("doJsonInsert(): param {} null", paramIndex);
                pstmt.setNull(paramIndex++, Types.VARCHAR);
            }
			else {
				LOGGER.debug("doJsonInsert(): param {}={}", paramIndex, h.getDescription().get());
				pstmt.setString(paramIndex++, h.getDescription().get());
			}
            LOGGER.debug("doJsonInsert(): param {}={}", paramIndex, h.isTerminal());
            pstmt.setBoolean(paramIndex++, h.isTerminal());
            LOGGER.debug("doJsonInsert(): param {}={}", paramIndex, h.getLastUpdated());
            // Timestamp.valueOf throws NullPointerException on null, so both timestamps must be
            // present on the supplied object.
            pstmt.setTimestamp(paramIndex++, Timestamp.valueOf(h.getLastUpdated()));
            LOGGER.debug("doJsonInsert(): param {}={}", paramIndex, h.getCreated());
            pstmt.setTimestamp(paramIndex++, Timestamp.valueOf(h.getCreated()));
			// SQL Server accepts an explicit identity value only while IDENTITY_INSERT is on for
			// the table in the same session, so it is switched on over this connection.
			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer && h.getId() > 0) {  // does not support overriding system value in table spec
				conn.createStatement().execute("SET IDENTITY_INSERT husbandryclass ON");
			}
			pstmt.executeUpdate();
			if (currId <= 0) {  // only need for new record
				//now retrieve auto generated key fom database 
				ResultSet keys = pstmt.getGeneratedKeys();
				keys.next();
				currId = keys.getInt(1);
				LOGGER.debug("doJsonInsert(): currId: {}", currId);
			}
			// Switches IDENTITY_INSERT back off on the same connection after the insert.
			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {  // does not support overriding system value in table spec
				conn.createStatement().execute("SET IDENTITY_INSERT husbandryclass OFF");
			}
			// Comments are inserted over the same connection under currId, so they attach to the
			// supplied or generated id.
			if (!h.getComments().isEmpty()) {
				CommentBuilder cb = new CommentBuilder(NotebookEntryType.HUSBANDRYCLASS, currId);
				cb.doJsonInsert(h.getComments(), conn);
			}
		}
		catch(SQLException e) {
			LOGGER.error("doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		LOGGER.traceExit(em);
	}
    
    /**
     * Husbandry classes take no part in story lines: ancestor queries return false or an empty
     * tree, and the ancestor setters return the builder without setting changedAncestor.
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
    public IHusbandryClassBuilder ancestor(IPurchaseItem a) throws GNDBException {
        return this;
    }

    @Override
    public IHusbandryClassBuilder ancestor(IGroundwork a) throws GNDBException {
        return this;
    }

    @Override
    public IHusbandryClassBuilder ancestor(IAfflictionEvent a) throws GNDBException {
        return this;
    }

    @Override
    public IHusbandryClassBuilder ancestor(IHusbandry a) throws GNDBException {
        return this;
    }

    @Override
    public IHusbandryClassBuilder ancestor(ISaleItem a) throws GNDBException {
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
    
    /**
     * Each addDescendant overload refuses the link by returning false and records nothing.
     */
    @Override
    public boolean addDescendant(IPurchaseItem d) throws GNDBException {
        return false;
    }
    
    @Override
    public boolean addDescendant(IGroundwork d) throws GNDBException {
        return false;
    }
    
    @Override
    public boolean addDescendant(IAfflictionEvent d) throws GNDBException {
        return false;
    }
    
    @Override
    public boolean addDescendant(IHusbandry d) throws GNDBException {
        return false;
    }
    
    @Override
    public boolean addDescendant(ISaleItem d) throws GNDBException {
        return false;
    }    
}
