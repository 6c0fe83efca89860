/*
 * Creates, changes and deletes husbandry class rows in the database, one record per builder. A
 * builder starts either empty (a new record) or seeded from an existing record. Each setter
 * records its change with its own flag, and save() turns those flags into an insert or a partial
 * update, then writes any queued comment edits through the comment handler. After writing, save()
 * fetches the row again into MySQLCache, tells the old object it was replaced and clears every
 * flag, so the same builder can be saved again. canDelete checks four referencing tables before
 * delete removes the row and its comments, while doJsonInsert writes a complete record, with an
 * optional explicit id, outside the flag mechanism.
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
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.IHusbandryClassBuilderXX;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

final class HusbandryClassBuilderXX implements IHusbandryClassBuilderXX {
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * The object this builder was seeded from, or the object produced by the last save. It
	 * receives flagReplaced on save and flagDeleted on delete.
	 */
	private IHusbandryClass oldInstance = null;
	private boolean newInstance;		//true= new, false= change
	private boolean changedAncestor = false;		//always false
	
	/**
	 * -1 for a new builder until doInsert stores the generated key. After that it feeds every
	 * where clause, the comment parent id and each cache lookup.
	 */
	private int id;
	private String name;
	/**
	 * Each changedX flag marks one column for doUpdate (and, for description, doInsert) to write.
	 * save() clears them all.
	 */
	private boolean changedName = false;
	private String description;
	private boolean changedDescription = false;
	private boolean terminal = false;
	private boolean changedTerminal = false;

	private LocalDateTime lastUpdated;
	private LocalDateTime created;
	
	/**
	 * Set by any field setter but not by comment edits, so a comment-only change skips doUpdate.
	 */
	private boolean somethingChanged = false;
	
	private boolean changedComments = false;
	
	/**
	 * Queues comment additions, changes and deletions until save(). It is built with the owner id
	 * for an existing record and without one for a new record.
	 */
	private DBCommentHandler commentHandler;

	/*
	 * constructor for new instance
	 */
	HusbandryClassBuilderXX() {
		// Passing null takes the new-instance branch of the other constructor.
		this(null);
	}
	
	/*
	 * constructor for adjustment to existing
	 */
	HusbandryClassBuilderXX(IHusbandryClass oldVal) {
		//for creation of a new instance, oldVal has null id
		LOGGER.traceEntry("constructor(): oldVal={}", oldVal);
		// An object whose key is null counts as new, just like null. The id stays -1 and no fields
		// are copied from it.
		if (oldVal == null || oldVal.getKey() == null) {
			newInstance = true;
			oldInstance = null;
			this.id = -1;
			commentHandler = new DBCommentHandler(NotebookEntryType.HUSBANDRYCLASS);
			return;
		}
		newInstance = false;
		oldInstance = oldVal;
		Integer iVal;
		// The concrete class supplies a primitive id through getId, and other implementations go
		// through the boxed getKey.
		if (oldVal instanceof HusbandryClass) {
			HusbandryClass hc = (HusbandryClass) oldVal;
			this.id = hc.getId();
			this.name = hc.getName();
			// An empty Optional becomes null, which description() then treats as "no description".
			this.description = hc.getDescription().orElse(null);
			this.terminal = hc.isTerminal();
			this.lastUpdated = hc.getLastUpdated();
			this.created = hc.getCreated();
		} else {
			iVal = oldVal.getKey();
			if (iVal == null) return;		//nothing we can do, really
			this.id = iVal;
			this.name = oldVal.getName();
			this.description = oldVal.getDescription().orElse(null);
			this.terminal = oldVal.isTerminal();
			this.lastUpdated = oldVal.getLastUpdated();
			this.created = oldVal.getCreated();
		}
		//comments
		commentHandler = new DBCommentHandler(NotebookEntryType.HUSBANDRYCLASS, this.id);
		LOGGER.traceExit();
	}

	@Override
	public IHusbandryClassBuilderXX name(String newName) throws IllegalArgumentException, GNDBException {
		LOGGER.traceEntry("name(): oldVal={}, newVal={}", name, newName);
		// Null is ignored rather than clearing the name. An unchanged name leaves the flags alone,
		// so a repeated call does not force an update.
		if (newName == null) {
			return this;
		}
		if (newName.equals(name)) {
			return this;
		}
		name = newName;
		changedName = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IHusbandryClassBuilderXX description(String newVal) {
		LOGGER.traceEntry("description(): oldVal={}, newVal={}", description, newVal);
		// Null is a real value here, so a description can be cleared. For example, "old text" to
		// null sets changedDescription, and doUpdate then binds SQL NULL.
		if (newVal == null && description == null) {
			return this;
		}
		if (newVal != null && description != null && newVal.equals(description)) {
			return this;
		}
		description = newVal;
		changedDescription = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IHusbandryClassBuilderXX terminal(boolean newVal) {
		LOGGER.traceEntry("terminal(): oldVal={}, newVal={}", terminal, newVal);
		//using xor
		if (!(newVal ^ terminal)) {
			//same
			return this;
		}
		terminal = newVal;
		changedTerminal = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IHusbandryClassBuilderXX addComment(String... newComments) {
		LOGGER.traceEntry("addComment[array]()");
		// The flag is copied from the handler rather than set to true, so it follows whatever the
		// handler reports after each edit.
		commentHandler.addComment(newComments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	@Override
	public IHusbandryClassBuilderXX addComment(List<String> newComments) {
		LOGGER.traceEntry("addComment<list>()");
		commentHandler.addComment(newComments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	/**
	 * Package-level variant that removes comments by their ids instead of by comment objects.
	 */
	IHusbandryClassBuilderXX deleteComment(int... commentIds) {
		EntryMessage entry = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(commentIds);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entry);
		return this;
	}

	@Override
	public IHusbandryClassBuilderXX deleteComment(IComment... oldValues) {
		EntryMessage entry = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(oldValues);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entry);
		return this;
	}

	@Override
	public IHusbandryClassBuilderXX deleteComment(List<IComment> oldValues) {
		EntryMessage entry = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(oldValues);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entry);
		return this;
	}

	@Override
	public IHusbandryClassBuilderXX changeComment(IComment oldVal, String newComment) {
		EntryMessage entry = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(oldVal, newComment);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entry);
		return this;
	}

	@Override
	public IHusbandryClassBuilderXX changeComment(IComment oldVal, LocalDate newDate) {
		EntryMessage entry = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(oldVal, newDate);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entry);
		return this;
	}

	@Override
	public IHusbandryClassBuilderXX changeComment(IComment oldVal, LocalDate newDate,
			String newComment) {
		EntryMessage entry = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(oldVal, newDate, newComment);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entry);
		return this;
	}

	@Override
	public IHusbandryClass save() throws GNDBException {
		EntryMessage entry = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}",
				somethingChanged, newInstance, changedComments, changedAncestor);
		// A new builder always passes this test because newInstance is true, so it always reaches
		// doInsert even if no field was set.
		if (!(somethingChanged || newInstance || changedComments || changedAncestor)) {
			//nothing changed, return existing
			LOGGER.traceExit("nothing changed");
			return MySQLCache.cacheHusbandryClass.get(id);
		}
		if (newInstance) {
			// doInsert runs canSave and replaces id with the generated key, which the comment save
			// and the cache fetch below depend on.
			doInsert();
		} else {
			// An existing record whose only changes are comments skips the row update.
			if (somethingChanged) {
				//update
				doUpdate();
			}
		}
		if (changedComments) {
			// The parent id must be set after doInsert, because a new builder's handler was
			// created without an owner id.
			commentHandler.setParentId(id);
			commentHandler.save();
		}
		// The cache's invalid flag for husbandry classes is set on every path that writes.
		MySQLCache.invalidHusbandryClass = true;
		if (!newInstance && (somethingChanged || changedComments)) {
			// The stale cached object is removed so the fetch below stores a fresh one. A new
			// record has no entry to remove.
			MySQLCache.cacheHusbandryClass.remove(id);
		}
		//return the new object, as it's easier than instantiating a new one
		new HusbandryClassLister().id(id).fetch();
		IHusbandryClass ihc = MySQLCache.cacheHusbandryClass.get(id);
		if (oldInstance != null) {
			// The previous object is told which object replaces it.
			oldInstance.flagReplaced(ihc);
		}
		// The builder now tracks the saved object, so a later delete() has an instance to flag,
		// and a save with no further changes returns the cached entry.
		oldInstance = ihc;
		newInstance = false;
		somethingChanged = false;
		changedComments = false;
		changedAncestor = false;
		changedName = false;
		changedDescription = false;
		changedTerminal = false;
		LOGGER.traceExit(entry);
		return ihc;
	}

	@Override
	public boolean needSave() {
		// newInstance is not counted here, so a new builder with nothing set reports that no save
		// is needed.
		return somethingChanged || changedComments || changedAncestor;
	}
	
	@Override
	public boolean canSave() {
		LOGGER.traceEntry("canSave(): newInstance={}", newInstance);
		// With nothing pending, saving is allowed even without a name.
		if (!needSave()) {
			//is always allowed
			return true;
		}
		if (name == null || name.isEmpty()) {
			LOGGER.debug("name not set");
			return false;
		}
		//need the name to be unique
		try {
			// The duplicate check may load every husbandry class from the database. A database
			// failure is rethrown as an unchecked IllegalArgumentException.
			if (isNameDuplicate(name)) {
				LOGGER.debug("HusbandryClassBuilder: canSave(): {} already exists", name);
				return false;
			}
		} catch (GNDBException e) {
			throw LOGGER.throwing(Level.DEBUG,
					new IllegalArgumentException("PlantSpeciesBuilder: commonName: " + name + " already exists"));
		}
		//all ok
		return true;
	}
	
	@Override
	public boolean canDelete() throws GNDBException {
		EntryMessage entry = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);
		// A record that has never been inserted cannot be deleted.
		if (newInstance) {
			return LOGGER.traceExit(entry, false);
		}
		String query;
		boolean readValue;
		try (Connection conn = DBConnection.getConnection();
			 Statement stmt = conn.createStatement()) {
			// Each database gets its own syntax for a one-row boolean probe. MySQL and MariaDB
			// accept select without from, hsqldb needs the single-row from (values(99)), and SQL
			// Server yields 1 or 0 through CASE. getBoolean reads the column fred in every case.
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				// Rows in husbandry that use this class block deletion.
				query = "select exists (select 1 from husbandry where husbandryClassId = " + id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from husbandry where husbandryClassId = " + id + ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from husbandry where husbandryClassId = " + id + ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("HusbandryClassBuilder: canDelete(): no known RDBMS"));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			ResultSet rs = stmt.executeQuery(query);
			rs.next();
			readValue = rs.getBoolean("fred");
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			// The first table found holding a reference ends the check with false. Later probes
			// are then never run.
			if (readValue) {
				return LOGGER.traceExit(entry, false);
			}
			//
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				// Reminders that refer to this class also block deletion.
				query = "select exists (select 1 from reminder where husbandryClassId = " + id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from reminder where husbandryClassId = " + id + ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from reminder where husbandryClassId = " + id + ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("HusbandryClassBuilder: canDelete(): no known RDBMS"));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			rs = stmt.executeQuery(query);
			rs.next();
			readValue = rs.getBoolean("fred");
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			if (readValue) {
				return LOGGER.traceExit(entry, false);
			}
			//
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				// To-do list entries that refer to this class also block deletion.
				query = "select exists (select 1 from todolist where husbandryClassId = " + id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from todolist where husbandryClassId = " + id + ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from todolist where husbandryClassId = " + id + ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("HusbandryClassBuilder: canDelete(): no known RDBMS"));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			rs = stmt.executeQuery(query);
			rs.next();
			readValue = rs.getBoolean("fred");
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			if (readValue) {
				return LOGGER.traceExit(entry, false);
			}
			//
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				// Review references to this class are the last blocker checked.
				query = "select exists (select 1 from reviewreferences where husbandryClassId = " + id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from reviewreferences where husbandryClassId = " + id + ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from reviewreferences where husbandryClassId = " + id + ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("HusbandryClassBuilder: canDelete(): no known RDBMS"));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			rs = stmt.executeQuery(query);
			rs.next();
			readValue = rs.getBoolean("fred");
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			if (readValue) {
				return LOGGER.traceExit(entry, false);
			}
			stmt.close();
		} catch (SQLException e) {
			LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		// This point is reached only when all four probes returned false, so the method returns
		// true.
		return LOGGER.traceExit(entry, !readValue);
	}

	@Override
	public void delete() throws GNDBException {
		EntryMessage entry = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
		if (newInstance) {
			return;
		}
		// canDelete runs its queries again here, and a refused delete returns silently without any
		// signal to the caller.
		if (!canDelete()) {
			return;
		}
		int num = 0;
		final String query = "delete from husbandryclass where husbandryClassId = " + id;
		LOGGER.debug("delete(): query: {}", query);
		try (Connection conn = DBConnection.getConnection();
			 Statement stmt = conn.createStatement()) {
			num = stmt.executeUpdate(query);
			LOGGER.debug("delete(): result: {}", num);
			// Comments are removed only when the husbandry class row was actually deleted. They
			// are selected by this owner id and the owner type code in the query.
			if (num > 0) {
				//delete associated comments
				int cNum = stmt.executeUpdate("delete from comment where ownerId = " + id + " and ownerType = 'HC'");
				LOGGER.debug("delete() comments: result: {}", cNum);
			}
			stmt.close();
		} catch (SQLException e) {
			LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		if (num > 0) {
			// The old object is flagged deleted and dropped from the cache, and the builder then
			// keeps no old instance.
			oldInstance.flagDeleted();
			MySQLCache.cacheHusbandryClass.remove(id);
		}
		oldInstance = null;
		LOGGER.traceExit(entry);
	}

	@Override
	public boolean isNameDuplicate(String newValue) throws GNDBException {
		if (newValue == null || newValue.isBlank()) {
			return false;
		}
		// An existing record whose name was not changed is never reported as a duplicate.
		if (!newInstance && !changedName) {
			return false;
		}
		// A name changed back to the stored value counts as no clash with itself.
		if (!newInstance && newValue.equals(oldInstance.getName())) {
			return false;
		}
		//must be a different name, and we're either creating a new instance or changing the name
		new HusbandryClassLister().load();
		return MySQLCache.cacheHusbandryClass.values().stream()
				.anyMatch(ihc -> newValue.equals(ihc.getName()));
	}

	/*
	 * update
	 */
	private void doUpdate() throws GNDBException {
		EntryMessage entry = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);
		if (newInstance) {
			return;
		}
		if (!somethingChanged) {
			return;
		}
		final StringBuilder query = new StringBuilder("update husbandryclass set ");
		
		// The SET clause lists only the changed columns. Because somethingChanged is set only by
		// the three setters, at least one column is present. For example, a description and
		// terminal change on id 7 gives "update husbandryclass set description = ?, terminal = ?
		// where husbandryClassId = 7".
		if (changedName) {
			query.append("name = ?, ");
		}
		if (changedDescription) {
			query.append("description = ?, ");
		}
		if (changedTerminal) {
			query.append("terminal = ?, ");
		}
		//strip trailing ", "
		query.delete(query.length() - 2, query.length());
		query.append(" where husbandryClassId = ").append(id);
		
		LOGGER.debug("doUpdate(): query={} ", query.toString());
		try (Connection conn = DBConnection.getConnection();
			 PreparedStatement ps = conn.prepareStatement(query.toString())) {
			// Parameters are bound in the same order the columns were appended, so the two
			// if-chains must stay in step.
			int paramNo = 1;
			if (changedName) {
				LOGGER.debug("doUpdate(): param {}={}", paramNo,  name);
				ps.setString(paramNo++, name);
			}
			if (changedDescription) {
				if (description == null) {
					LOGGER.debug("doUpdate(): param {} null", paramNo);
					ps.setNull(paramNo++, Types.VARCHAR);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", paramNo,  description);
					ps.setString(paramNo++, description);
				}
			}
			if (changedTerminal) {
				LOGGER.debug("doUpdate(): param {}={}", paramNo,  terminal);
				ps.setBoolean(paramNo++, terminal);
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		LOGGER.traceExit(entry);
	}

	private void doInsert() throws GNDBException {
		EntryMessage entry = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
		if (!newInstance) {
			return;
		}
		// canSave also rejects an empty name and a duplicate name before any SQL runs.
		if (!canSave()) {
			throw LOGGER.throwing(Level.ERROR,
					new IllegalStateException("doInsert(): save criteria not met"));
		}
		if (!changedName) {
			throw LOGGER.throwing(Level.ERROR,
					new IllegalStateException("HusbandryClassBuilder: doInsert(): name unspecified"));
		}
		// Name and terminal are always written, and description only when it was set. For example,
		// this gives "insert into husbandryclass (name, terminal) values (?, ?)", or with a
		// description "(name, terminal, description) values (?, ?, ?)".
		final StringBuilder query = new StringBuilder("insert into husbandryclass (");
		query.append("name, ");
		query.append("terminal, ");
		if (changedDescription) {
			query.append("description, ");
		}
		// The trailing ", " is replaced so the column list closes and the values list opens.
		query.replace(query.length() - 2, query.length(), ") values (");
		query.append("?, ");	//for name
		query.append("?, ");	//for terminal
		if (changedDescription) {
			query.append("?, ");	//for description
		}
		query.replace(query.length() - 2, query.length(), ")");
		LOGGER.debug("doInsert(): query={}", query.toString());
		try (Connection conn = DBConnection.getConnection();
			 PreparedStatement ps = conn.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS)) {
			int paramCount = 1;
			LOGGER.debug("doInsert(): param {}={}", paramCount, name);
			ps.setString(paramCount++, name);
			LOGGER.debug("doInsert(): param {}={}", paramCount, terminal);
			ps.setBoolean(paramCount++, terminal);
			if (changedDescription) {
				if (description == null) {
					LOGGER.debug("doInsert(): param {} null", paramCount);
					ps.setNull(paramCount++, Types.VARCHAR);
				} else {
					LOGGER.debug("doInsert(): param {}={}", paramCount, description);
					ps.setString(paramCount++, description);
				}
			}
			ps.executeUpdate();
			//get the autogenerated key (id)
			ResultSet keys = ps.getGeneratedKeys();
			keys.next();
			final int newId = keys.getInt(1);
			LOGGER.debug("doInsert(): newId: {}", newId);
			id = newId;
		} catch (SQLException e) {
			LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		LOGGER.traceExit(entry);
	}

	void doJsonInsert(HusbandryClass newVal) throws GNDBException {
		EntryMessage entry = LOGGER.traceEntry("doJsonInsert(): newVal={}", newVal);
		int newId = newVal.getId();
		final StringBuilder query = new StringBuilder("insert into husbandryclass (");
		// A positive id is written as a literal. Otherwise the database generates one. For id 12
		// the columns start with husbandryClassId and the values start with "12, ".
		if (newVal.getId() > 0) {
			query.append("husbandryClassId, ");	//for id
		}
		query.append("name, ");			//for name
		query.append("description, ");	//for description
		query.append("terminal, ");		//for terminal
		query.append("lastUpdated, ");	//for lastUpdated
		query.append("created, ");		//for created
		query.replace(query.length() - 2, query.length(), ")");
		// hsqldb needs "overriding system value" before it accepts an explicit value into its
		// identity column.
		if (newVal.getId() > 0 && DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
			query.append(" overriding system value ");
		}
		query.append(" values (");
		if (newVal.getId() > 0) {
			query.append(newVal.getId()).append(", ");			//for id
		}
		query.append("?, ");	//for name
		query.append("?, ");	//for description
		query.append("?, ");	//for terminal
		query.append("?, ");	//for lastUpdated
		query.append("?, ");	//for created
		query.replace(query.length() - 2, query.length(), ")");
		LOGGER.debug("doJsonInsert(): query={}", query.toString());
		try (Connection conn = DBConnection.getConnection();
			 PreparedStatement ps = conn.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS)) {
			int paramCount = 1;
			LOGGER.debug("doJsonInsert(): param {}={}", paramCount, newVal.getName());
			ps.setString(paramCount++, newVal.getName());
			// Unlike the builder path, every column is always listed, so an empty description is
			// bound as SQL NULL.
			if (!newVal.getDescription().isPresent()) {
				LOGGER.debug("doJsonInsert(): param {} null", paramCount);
				ps.setNull(paramCount++, Types.VARCHAR);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", paramCount, newVal.getDescription().get());
				ps.setString(paramCount++, newVal.getDescription().get());
			}
			LOGGER.debug("doJsonInsert(): param {}={}", paramCount, newVal.isTerminal());
			ps.setBoolean(paramCount++, newVal.isTerminal());
			LOGGER.debug("doJsonInsert(): param {}={}", paramCount, newVal.getLastUpdated());
			// Timestamp.valueOf needs non-null times, so both lastUpdated and created must be
			// present on the record passed in.
			ps.setTimestamp(paramCount++, Timestamp.valueOf(newVal.getLastUpdated()));
			LOGGER.debug("doJsonInsert(): param {}={}", paramCount, newVal.getCreated());
			ps.setTimestamp(paramCount++, Timestamp.valueOf(newVal.getCreated()));
			//MS SQL Server needs identity insert switched on to accept explicit ids
			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				// The identity setting applies to the session, so it is issued on the same
				// connection that runs the insert.
				conn.createStatement().execute("SET IDENTITY_INSERT husbandryclass ON");
			}
			ps.executeUpdate();
			// The generated key is read only when no explicit id was supplied. With an explicit
			// id, newId already holds it.
			if (newId <= 0) {
				//get the autogenerated key (id)
				ResultSet keys = ps.getGeneratedKeys();
				keys.next();
				final int generatedId = keys.getInt(1);
				LOGGER.debug("doJsonInsert(): currId: {}", generatedId);
				newId = generatedId;
			}
			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				conn.createStatement().execute("SET IDENTITY_INSERT husbandryclass OFF");
			}
			//handle comments, they have to be saved separately as we don't know the entity id till after insert
			if(!newVal.getComments().isEmpty()) {
				// The comments are inserted on the same connection, owned by the final id.
				CommentBuilder cBuilder = new CommentBuilder(NotebookEntryType.HUSBANDRYCLASS, newId);
				cBuilder.doJsonInsert(newVal.getComments(), conn);
			}
		} catch (SQLException e) {
			LOGGER.error("doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		LOGGER.traceExit(entry);
	}

	/**
	 * Husbandry classes take no part in story lines. Every ancestor method ignores its argument
	 * and returns the builder unchanged, and both trees are empty.
	 */
	@Override
	public boolean hasAncestor() throws GNDBException {
		return false;
	}

	@Override
	public StoryLineTree<? extends INotebookEntry> getAncestors()
			throws GNDBException {
		//no ancestors
		return StoryLineTree.emptyTree();
	}

	@Override
	public IHusbandryClassBuilderXX ancestor(IPurchaseItem newAncestor)
			throws GNDBException {
		return this;
	}

	@Override
	public IHusbandryClassBuilderXX ancestor(IGroundwork newAncestor)
			throws GNDBException {
		//not allowed
		return this;
	}

	@Override
	public IHusbandryClassBuilderXX ancestor(IAfflictionEvent newAncestor)
			throws GNDBException {
		//not allowed
		return this;
	}

	@Override
	public IHusbandryClassBuilderXX ancestor(IHusbandry newAncestor)
			throws GNDBException {
		//not allowed
		return this;
	}

	@Override
	public IHusbandryClassBuilderXX ancestor(ISaleItem newAncestor)
			throws GNDBException {
		//not allowed
		return this;
	}

	@Override
	public boolean hasDescendant() throws GNDBException {
		return false;
	}

	@Override
	public StoryLineTree<? extends INotebookEntry> getDescendants()
			throws GNDBException {
		//no descendant
		return StoryLineTree.emptyTree();
	}

	/**
	 * Every addDescendant overload returns false without touching any state.
	 */
	@Override
	public boolean addDescendant(IPurchaseItem newDescendant)
			throws GNDBException {
		//not allowed
		return false;
	}

	@Override
	public boolean addDescendant(IGroundwork newDescendant)
			throws GNDBException {
		//not handled
		return false;
	}

	@Override
	public boolean addDescendant(IAfflictionEvent newDescendant)
			throws GNDBException {
		//not allowed
		return false;
	}

	@Override
	public boolean addDescendant(IHusbandry newDescendant) throws GNDBException {
		//not allowed
		return false;
	}

	@Override
	public boolean addDescendant(ISaleItem newDescendant) throws GNDBException {
		//not allowed
		return false;
	}

}
