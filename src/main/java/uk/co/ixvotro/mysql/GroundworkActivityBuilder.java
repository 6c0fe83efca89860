package uk.co.ixvotro.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IGroundworkActivityBuilder;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Builder class for creating a new groundwork activity, or updating an existing
 * one.
 */
final class GroundworkActivityBuilder implements IGroundworkActivityBuilder {
	private static final Logger LOGGER = LogManager.getLogger();
	private IGroundworkActivity oldInstance = null;
	private boolean newInstance;
	private boolean changedAncestor = false;

	private int id;

	private String name;
	private boolean changedName = false;

	private String description;
	private boolean changedDescription = false;

	private LocalDateTime lastUpdated;
	private LocalDateTime created;

	private boolean somethingChanged = false;

	private boolean changedComments = false;

	private DBCommentHandler commentHandler;

	GroundworkActivityBuilder() {
		this(null);
	}

	/**
	 * constructor
	 * 
	 * @param oldVal
	 *            groundwork activity to change, can be <code>null</code>
	 */
	GroundworkActivityBuilder(final IGroundworkActivity oldVal) {
		LOGGER.traceEntry("constructor(): oldVal={}", oldVal);

		// An existing item is only edited when it carries an Integer key. Any other value,
		// including null, makes the builder create a new record instead.
		if ((null != oldVal) && (null != oldVal.getKey()) && (oldVal.getKey() instanceof Integer)) {
			newInstance = false;
			oldInstance = oldVal;

			// A concrete GroundworkActivity is read through its own getters. Any other
			// implementation is read through the interface, where getKey supplies the id.
			if (oldVal instanceof GroundworkActivity savedVal) {
				id = savedVal.getId();
				name = savedVal.getName();
				description = savedVal.getDescription().orElse(null);
				lastUpdated = savedVal.getLastUpdated();
				created = savedVal.getCreated();
			} else {
				final Integer oID = oldVal.getKey();
				if (null == oID) {
					// Returning here leaves id at 0 and leaves commentHandler unset, while
					// newInstance is already false. The earlier key check means this path is not
					// reached with a null key.
					return; // cannot build.
				}
				id = oID;
				name = oldVal.getName();
				description = oldVal.getDescription().orElse(null);
				lastUpdated = oldVal.getLastUpdated();
				created = oldVal.getCreated();
			}
			commentHandler = new DBCommentHandler(NotebookEntryType.GROUNDWORKACTIVITY, id);

			LOGGER.traceExit();
		} else {
			newInstance = true;
			oldInstance = null;

			// -1 marks an id that has not yet been assigned. doInsert replaces it with the key the
			// database generates.
			id = -1;
			commentHandler = new DBCommentHandler(NotebookEntryType.GROUNDWORKACTIVITY);
		}
	}

	/**
	 * See if the offered name is already in use.
	 * 
	 * @return <code>true</code> if the offered name already exists in the database.
	 */
	@Override
	public boolean isNameDuplicate(final String candidate) throws GNDBException {
		// if empty then no
		if ((null == candidate) || (candidate.isBlank())) {
			return false;
		}
		// if not new and haven't changed then no
		if (!newInstance && (!changedName)) {
			return false;
		}
		// if not new and name hasn't changed then no
		if (!newInstance && candidate.equals(oldInstance.getName())) {
			return false;
		}
		// if new, or changed to an name then query db
		new GroundworkActivityLister().load(); // preloads the cache
		// scan for existing record
		final boolean result = MySQLCache.cacheGroundworkActivity.values().stream()
				.anyMatch(t -> candidate.equals(t.getName()));

		return result;
	}

	/**
	 * Set the name for the object to be built. We support '' characters in names
	 * e.g. Jo's Map.
	 * 
	 * @param newVal
	 *            name of object to be built; {@code null} is ignored
	 * @return self for further building
	 */
	@Override
	public IGroundworkActivityBuilder name(final String newVal)
			throws IllegalArgumentException, GNDBException {

		LOGGER.traceEntry("name(): oldVal={}, newVal={}", name, newVal);

		// A null name is ignored, so a name cannot be cleared through this method.
		if ((null == newVal)) {
			return this;
		}
		// Setting the same name again does not mark the builder changed, which keeps save from
		// writing a row that is the same as before.
		if (newVal.equals(name)) {
			return this; // nothing changed
		}

		name = newVal;
		changedName = true;
		somethingChanged = true;

		LOGGER.traceExit();

		return this; // fluent
	}

	/**
	 * Unlike name, a null description is accepted and clears the description. The update then
	 * writes SQL NULL. The call is a no-op only when the old and new values are both null or are
	 * equal.
	 */
	@Override
	public IGroundworkActivityBuilder description(final String newVal) {

		LOGGER.traceEntry("description(): oldVal={}, newVal={}", description, newVal);

		if ((null == newVal) && (null == description)) {
			return this;
		}
		if ((null != newVal) && (null != description) && (newVal.equals(description))) {
			return this;
		}

		description = newVal;
		changedDescription = true;
		somethingChanged = true;

		LOGGER.traceExit();

		return this; // fluent
	}

	/**
	 * Add a comment to the groundwork activity.
	 * 
	 * N.B. checking of comment is done at save.
	 * 
	 * @param newVal
	 *            array of comments to save
	 * @return self for further building
	 */
	@Override
	public IGroundworkActivityBuilder addComment(final String... newVal) {
		LOGGER.traceEntry("addComment[array]()");

		commentHandler.addComment(newVal);
		// The change flag is copied from the handler rather than set to true, so an empty or
		// rejected comment leaves the builder's saved state unchanged.
		changedComments = commentHandler.isChangedComments();

		LOGGER.traceExit("addComment");
		return this; // fluent
	}

	/**
	 * Add a list of comments to the given groundwork activity
	 * 
	 * N.B. checking of comment is done at save.
	 * 
	 * @param newVal
	 *            array of comments to save
	 * @return self for further building
	 */
	@Override
	public IGroundworkActivityBuilder addComment(final List<String> newVal) {
		LOGGER.traceEntry("addComment<list>()");

		commentHandler.addComment(newVal);
		changedComments = commentHandler.isChangedComments();

		LOGGER.traceExit("addComment");
		return this; // fluent
	}

	/**
	 * Delete a specified comment that is owned by a given groundwork activity
	 * 
	 * @param newVal
	 *            comment(s) to delete
	 * @return self for further building
	 */
	IGroundworkActivityBuilder deleteComment(final int... newVal) {
		final EntryMessage em = LOGGER.traceEntry("deleteComment()");

		commentHandler.deleteComment(newVal);
		changedComments = commentHandler.isChangedComments();

		LOGGER.traceExit(em);
		return this; // fluent
	}

	/**
	 * Delete one or more comments from groundwork activity.
	 * 
	 * @param newVal
	 *            comment(s) to delete
	 * @return self for further building
	 */
	@Override
	public IGroundworkActivityBuilder deleteComment(final IComment... newVal) {
		final EntryMessage em = LOGGER.traceEntry("deleteComment()");

		commentHandler.deleteComment(newVal);
		changedComments = commentHandler.isChangedComments();

		LOGGER.traceExit(em);
		return this; // fluent
	}

	/**
	 * Delete a list of comment from the parent groundwork item
	 * 
	 * @param newVal
	 *            comment to delete
	 * @return self for further building
	 */
	@Override
	public IGroundworkActivityBuilder deleteComment(final List<IComment> newVal) {
		final EntryMessage em = LOGGER.traceEntry("deleteComment()");

		commentHandler.deleteComment(newVal);
		changedComments = commentHandler.isChangedComments();

		LOGGER.traceExit(em);
		return this; // fluent
	}

	/**
	 * Change the text of a pre-existing comment owned by the parent item
	 * 
	 * @param original
	 *            original comment
	 * @param replacement
	 *            the replacement text
	 * @return self for further building
	 */
	@Override
	public IGroundworkActivityBuilder changeComment(final IComment original, final String replacement) {
		final EntryMessage em = LOGGER.traceEntry("changeComment()");

		commentHandler.changeComment(original, replacement);
		changedComments = commentHandler.isChangedComments();

		LOGGER.traceExit(em);
		return this; // fluent
	}

	/**
	 * Change the date a comment is associated with.
	 * 
	 * @param comment
	 *            original comment
	 * @param newDate
	 *            the replacement date
	 * @return self for further building
	 */
	@Override
	public IGroundworkActivityBuilder changeComment(final IComment comment, final LocalDate newDate) {
		final EntryMessage em = LOGGER.traceEntry("changeComment()");

		commentHandler.changeComment(comment, newDate);
		changedComments = commentHandler.isChangedComments();

		LOGGER.traceExit(em);
		return this;
	}

	/**
	 * Change the text and date of a pre-existing comment owned by the parent item
	 * 
	 * @param original
	 *            original comment
	 * @param date
	 *            the replacement date
	 * @param replacement
	 *            the replacement text
	 * @return self for further building
	 */
	@Override
	public IGroundworkActivityBuilder changeComment(final IComment original, final LocalDate date,
			final String replacement) {
		final EntryMessage em = LOGGER.traceEntry("changeComment()");

		commentHandler.changeComment(original, date, replacement);
		changedComments = commentHandler.isChangedComments();

		LOGGER.traceExit(em);
		return this; // fluent
	}

	/**
	 * Create a new groundworkActivity entry in the database from the settings in
	 * this builder.
	 * 
	 * @throws GNDBException
	 * @return built groundworkActivity
	 * @throws IllegalStateException
	 *             if min parameters not set
	 */
	@Override
	public IGroundworkActivity save() throws GNDBException {

		final EntryMessage em = LOGGER.traceEntry("save()");

		// No save is needed when nothing changed, nothing was added or the instance is not new, so
		// the cached copy is returned as it stands. For a builder over an existing item this is
		// the item already held in the cache under its id.
		if (!((somethingChanged) || (newInstance) || (changedComments) || (changedAncestor))) {
			LOGGER.traceExit("nothing changed");

			return MySQLCache.cacheGroundworkActivity.get(id); // short circuit
		}

		// save the main changes first
		if (newInstance) {
			doInsert();
		} else if (somethingChanged) {
			doUpdate();
		}

		// then the comments if any
		if (changedComments) {
			// The parent id is set again here because the comment handler of a new builder was
			// created without an id, and only now does the builder know the generated key.
			commentHandler.setParentId(id);
			commentHandler.save();
		}

		// update the cache and the old instance
		// mark the cache as invalid
		MySQLCache.invalidGroundworkActivity = true;
		// flag current groundwork activity instance obsolete and clear cache if updated
		if (!newInstance) {
			if (somethingChanged || changedComments) {
				MySQLCache.cacheGroundworkActivity.remove(id); // force cache miss
			}
		}

		// force a reload to update the cache
		new GroundworkActivityLister().id(id).fetch();

		final IGroundworkActivity result = MySQLCache.cacheGroundworkActivity.get(id);

		if (null != oldInstance) {
			// The old instance is told which object replaced it, so holders of the old reference
			// can move to the fresh one. The fresh one then takes its place, so a later save or
			// delete on this builder flags the saved instance.
			oldInstance.flagReplaced(result); // flag groundwork activity replaced in cache
		}

		// reset all the flags.
		oldInstance = result;
		newInstance = false;

		somethingChanged = false;
		changedComments = false;
		changedAncestor = false;

		changedName = false;
		changedDescription = false;

		LOGGER.traceExit(em);

		return result;
	}

	@Override
	public boolean needSave() {
		// newInstance is left out, so a new builder with nothing set reports that no save is
		// needed. save still inserts such a builder, because it tests newInstance on its own.
		return (somethingChanged || changedComments || changedAncestor);
	}

	/**
	 * Questions if have enough good data to perform a save?
	 * 
	 * @return {@code true} if can save
	 */
	@Override
	public boolean canSave() {
		LOGGER.traceEntry("canSave(): newInstance={}", newInstance);

		// With nothing to save on an existing item, true is returned even when the name is
		// missing. A new item is always inserted, so it is always checked.
		if (!needSave() && !newInstance) {
			return true; // nothing to do
		}

		// An empty name is refused here, but a name of only blanks gets through this test.
		// isNameDuplicate also treats such a blank name as never being a duplicate.
		if ((null == name) || (name.isEmpty())) {
			LOGGER.debug("name not set");
			return false;
		}
		try {
			if (isNameDuplicate(name)) {
				LOGGER.debug("GroundworkActivityBuilder: canSave(): {} already exists", name);
				return false;
			}
		} catch (GNDBException e) {
			throw LOGGER.throwing(Level.DEBUG, new IllegalArgumentException(
					"PlantSpeciesBuilder: commonName: " + name + " already exists"));
		}
		return true;
	}

	/**
	 * Question about the ability to delete the current item. Checks all knows
	 * loci and decides if the item can be deleted.
	 * 
	 * @return {@code true} if the item has no dependants and can be deleted
	 * @throws GNDBException
	 */
	@Override
	public boolean canDelete() throws GNDBException {
		final EntryMessage em = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);
		// A builder that has never been saved has no row to delete, so it reports false rather
		// than true.
		if (newInstance) { // nothing to delete
			return LOGGER.traceExit(em, false);
		}

		boolean result = false;

		try (Connection conn = DBConnection.getConnection()) {
			try (Statement statement = conn.createStatement()) {
				String query;
				// Each database engine needs its own form of an EXISTS test that returns one
				// boolean column named fred. hsqldb needs a FROM clause, which it takes from a
				// one-row values list. SQL Server has no boolean select, so it uses CASE to give 1
				// or 0.
				switch (DBConnection.DB_IN_USE) {
				case hsqldb:
					query = "select exists (select 1 from groundwork where activityId" + " = " + Integer.toString(id)
							+ ") as fred from (values(99))";
					break;
				case MSSQLServer:
					query = "select CASE WHEN EXISTS (select 1 from groundwork where activityId" + " = "
							+ Integer.toString(id) + ") THEN 1 ELSE 0 END as fred";
					break;
				case MariaDB:
				case MySQL:
					query = "select exists (select 1 from groundwork where activityId" + " = " + Integer.toString(id)
							+ ") as fred";
					break;
				default:
					LOGGER.error("canDelete(): no known rdbms");
					throw new GNDBException(
							new IllegalStateException("AfflictionBuilder: canDelete(): no known RDBMS"));
				}
				LOGGER.debug("canDelete(): query: {}", query);
				ResultSet resultSet = statement.executeQuery(query);
				resultSet.next();
				result = resultSet.getBoolean("fred");

				LOGGER.debug("canDelete(): readValue: {}", result);

				// used by any gardening diary ?
				if (result) {
					return LOGGER.traceExit(em, false);
				}

				// used by any reminders?
				switch (DBConnection.DB_IN_USE) {
				case hsqldb:
					query = "select exists (select 1 from reminder where groundWorkActivityId" + " = "
							+ Integer.toString(id) + ") as fred from (values(99))";
					break;
				case MSSQLServer:
					query = "select CASE WHEN EXISTS (select 1 from reminder where groundWorkActivityId" + " = "
							+ Integer.toString(id) + ") THEN 1 ELSE 0 END as fred";
					break;
				case MariaDB:
				case MySQL:
					query = "select exists (select 1 from reminder where groundWorkActivityId" + " = "
							+ Integer.toString(id) + ") as fred";
					break;
				default:
					LOGGER.error("canDelete(): no known rdbms");
					throw new GNDBException(
							new IllegalStateException("AfflictionBuilder: canDelete(): no known RDBMS"));
				}
				LOGGER.debug("canDelete(): query: {}", query);
				resultSet = statement.executeQuery(query);
				resultSet.next();
				result = result || resultSet.getBoolean("fred");

				LOGGER.debug("canDelete(): readValue: {}", result);

				// used by any to do lists?
				if (result) {
					return LOGGER.traceExit(em, false);
				}

				switch (DBConnection.DB_IN_USE) {
				case hsqldb:
					query = "select exists (select 1 from todolist where groundWorkActivityId" + " = "
							+ Integer.toString(id) + ") as fred from (values(99))";
					break;
				case MSSQLServer:
					query = "select CASE WHEN EXISTS (select 1 from todolist where groundWorkActivityId" + " = "
							+ Integer.toString(id) + ") THEN 1 ELSE 0 END as fred";
					break;
				case MariaDB:
				case MySQL:
					query = "select exists (select 1 from todolist where groundWorkActivityId" + " = "
							+ Integer.toString(id) + ") as fred";
					break;
				default:
					LOGGER.error("canDelete(): no known rdbms");
					throw new GNDBException(
							new IllegalStateException("AfflictionBuilder: canDelete(): no known RDBMS"));
				}
				LOGGER.debug("canDelete(): query: {}", query);
				resultSet = statement.executeQuery(query);
				resultSet.next();
				result = result || resultSet.getBoolean("fred");

				LOGGER.debug("canDelete(): readValue: {}", result);

				// used by any reviews?
				if (result) {
					return LOGGER.traceExit(em, false);
				}

				switch (DBConnection.DB_IN_USE) {
				case hsqldb:
					query = "select exists (select 1 from reviewreferences where groundWorkActivityId" + " = "
							+ Integer.toString(id) + ") as fred from (values(99))";
					break;
				case MSSQLServer:
					query = "select CASE WHEN EXISTS (select 1 from reviewreferences where groundWorkActivityId"
							+ " = " + Integer.toString(id) + ") THEN 1 ELSE 0 END as fred";
					break;
				case MariaDB:
				case MySQL:
					query = "select exists (select 1 from reviewreferences where groundWorkActivityId" + " = "
							+ Integer.toString(id) + ") as fred";
					break;
				default:
					LOGGER.error("canDelete(): no known rdbms");
					throw new GNDBException(
							new IllegalStateException("GroundWorkActivityBuilder: canDelete(): no known RDBMS"));
				}
				LOGGER.debug("canDelete(): query: {}", query);
				resultSet = statement.executeQuery(query);
				resultSet.next();
				result = result || resultSet.getBoolean("fred");
				resultSet.close();

				LOGGER.debug("canDelete(): readValue: {}", result);

			} // try Statement
		} catch (SQLException e) {
			LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
					e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}

		return LOGGER.traceExit(em, !result);
	}

	/**
	 * Delete the groundworkactivity being described. Passive operation if the
	 * groundwork activity doesn't exist in the database.
	 * 
	 * @throws GNDBException
	 */
	@Override
	public void delete() throws GNDBException {
		final EntryMessage em = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
		if (newInstance) { // nothing to delete
			return;
		}

		// The row is deleted only when canDelete finds no rows that depend on it. Otherwise the
		// call returns without deleting and gives no sign that nothing happened.
		if (!canDelete()) { // not safe to delete yet
			return;
		}

		int result = 0;
		final String query = "delete from groundworkactivity where groundWorkActivityId = " + id;
		LOGGER.debug("delete(): query: {}", query);

		try (Connection conn = DBConnection.getConnection()) {
			try (Statement statement = conn.createStatement()) {
				result = statement.executeUpdate(query);
				LOGGER.debug("delete(): result: {}", result);

				// delete the comment
				if (result > 0) {
					final String query2 = new StringBuilder().append("delete from comment where ownerId = ").append(id)
							.append(" and ownerType = 'GA'").toString();
					final int result2 = statement.executeUpdate(query2);
					LOGGER.debug("delete() comments: result: {}", result2);
				}
			} // try Statement
		} catch (SQLException e) {
			LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
					e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}

		// update the groundwork activity and the cache
		if (result > 0) {
			// oldInstance is not null here, because result is only above 0 for a builder that was
			// not new.
			oldInstance.flagDeleted(); // flag groundwork activity deleted in cache
			MySQLCache.cacheGroundworkActivity.remove(id);
		}

		// clear the old instance
		oldInstance = null;

		LOGGER.traceExit(em);
	}

	/**
	 * Perform the update of an existing row in the database.
	 * 
	 * @throws GNDBException
	 */
	private void doUpdate() throws GNDBException {

		final EntryMessage em = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance,
				somethingChanged);

		if (newInstance) {
			return; // can't update a new value
		}
		if (!somethingChanged) {
			return;
		}

		final StringBuilder queryPart = new StringBuilder();

		// build the update query
		queryPart.append("update groundworkactivity set ");
		if (changedName) {
			queryPart.append("name = ?, ");
		}
		if (changedDescription) {
			queryPart.append("description = ?, ");
		}
		// remove trailing ','
		queryPart.delete(queryPart.length() - 2, queryPart.length());
		queryPart.append(" where groundWorkActivityId = ").append(id);

		final String query = queryPart.toString();
		LOGGER.debug("doUpdate(): query={} ", query);

		try (Connection conn = DBConnection.getConnection()) {
			try (PreparedStatement cs = conn.prepareStatement(query);) {

				// The parameters are bound in the same order as the columns were appended above,
				// so this counter has to track the two if-blocks exactly.
				int count = 1;

				if (changedName) {
					LOGGER.debug("doUpdate(): param {}={}", count, name);
					cs.setString(count++, name);
				}
				if (changedDescription) {
					if (null == description) {
						LOGGER.debug("doUpdate(): param {} null", count);
						cs.setNull(count++, Types.VARCHAR);
					} else {
						LOGGER.debug("doUpdate(): param {}={}", count, description);
						cs.setString(count++, description);
					}
				}
				cs.executeUpdate();
			} // try PreparedStatement
				// cs closed by try with resources
		} catch (SQLException e) {
			LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
					e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}

		LOGGER.traceExit(em);
	}

	/**
	 * Insert a new row into the database
	 * 
	 * @throws IllegalStateException
	 */
	private void doInsert() throws GNDBException {

		final EntryMessage em = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
		if (!newInstance) {
			return; // can't create from existing value
		}
		// canSave also checks the name for duplicates, so an insert with a clashing name fails
		// here with IllegalStateException before any SQL runs.
		if (!canSave()) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
		}

		// sanity test
		if (!changedName) {
			throw LOGGER.throwing(Level.ERROR,
					new IllegalStateException("GroundworkActivityBuilder: doInsert(): name unspecified"));
		}

		// build the query
		StringBuilder queryPart = new StringBuilder();
		queryPart.append("insert into groundworkactivity (");

		queryPart.append("name, ");

		if (changedDescription) {
			queryPart.append("description, ");
		}
		// remove trailing ','
		queryPart.replace(queryPart.length() - 2, queryPart.length(), ") values (");
		queryPart.append("?, "); /* name */
		if (changedDescription) {
			queryPart.append("?, ");
		}
		// remove trailing ','
		queryPart.replace(queryPart.length() - 2, queryPart.length(), ")");

		final String query = queryPart.toString();
		LOGGER.debug("doInsert(): query={}", query);

		try (Connection conn = DBConnection.getConnection()) {
			try (PreparedStatement cs = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);) {

				int count = 1;
				LOGGER.debug("doInsert(): param {}={}", count, name);
				cs.setString(count++, name);
				if (changedDescription) {
					if (null == description) {
						LOGGER.debug("doInsert(): param {} null", count);
						cs.setNull(count++, Types.VARCHAR);
					} else {
						LOGGER.debug("doInsert(): param {}={}", count, description);
						cs.setString(count++, description);
					}
				}

				cs.executeUpdate();
				// The generated key becomes this builder's id, which save then uses for the
				// comments and for the cache reload.
				try (ResultSet rsKey = cs.getGeneratedKeys()) {
					rsKey.next();
					final int newKey = rsKey.getInt(1);
					LOGGER.debug("doInsert(): newId: {}", newKey);
					// reset the id
					id = newKey;
				}
			} // try PreparedStatement
				// rsKey, cs closed by try with resources
		} catch (SQLException e) {
			LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
					e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		LOGGER.traceExit(em);
	}

	/**
	 * Save an instance of groundwork activity from JSON to the database.
	 *
	 * @param newVal
	 *            groundworkactivity to insert
	 * @throws GNDBException
	 */
	void doJsonInsert(final GroundworkActivity newVal) throws GNDBException {

		EntryMessage em = LOGGER.traceEntry("doJsonInsert(): newVal={}", newVal);

		int currId = newVal.getId();

		// build the groundworkactivity query
		final StringBuilder queryPart = new StringBuilder();
		queryPart.append("insert into groundworkactivity (");
		// if we've got an id then pass it
		if (newVal.getId() > 0) {
			queryPart.append("groundWorkActivityId, ");
		}
		queryPart.append("name, ");
		queryPart.append("description, ");
		queryPart.append("lastUpdated, ");
		queryPart.append("created, ");

		// remove trailing ','
		queryPart.replace(queryPart.length() - 2, queryPart.length(), ")");
		// for hsqldb need the extra bit to pass an identity value
		if (newVal.getId() > 0) {
			// hsqldb refuses an explicit value for an identity column unless OVERRIDING SYSTEM
			// VALUE is given. This clause goes between the column list and VALUES.
			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
				queryPart.append(" overriding system value ");
			}
		}
		queryPart.append(" values (");
		if (newVal.getId() > 0) {
			queryPart.append(newVal.getId()).append(", ");
		}
		queryPart.append("?, "); /* name */
		queryPart.append("?, "); /* description */
		queryPart.append("?, "); /* last updated */
		queryPart.append("?, "); /* created */

		// remove trailing ','
		queryPart.replace(queryPart.length() - 2, queryPart.length(), ")");

		final String query = queryPart.toString();
		LOGGER.debug("doJsonInsert(): query={}", query);
		// run the groundworkactivity query
		try (Connection conn = DBConnection.getConnection()) {
			try (PreparedStatement cs = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);) {
				int count = 1;
				LOGGER.debug("doJsonInsert(): param {}={}", count, newVal.getName());
				cs.setString(count++, newVal.getName());
				if (!newVal.getDescription().isPresent()) {
					LOGGER.debug("doJsonInsert(): param {} null", count);
					cs.setNull(count++, Types.VARCHAR);
				} else {
					LOGGER.debug("doJsonInsert(): param {}={}", count, newVal.getDescription().get());
					cs.setString(count++, newVal.getDescription().get());
				}
				LOGGER.debug("doJsonInsert(): param {}={}", count, newVal.getLastUpdated());
				cs.setTimestamp(count++, java.sql.Timestamp.valueOf(newVal.getLastUpdated()));
				LOGGER.debug("doJsonInsert(): param {}={}", count, newVal.getCreated());
				cs.setTimestamp(count++, java.sql.Timestamp.valueOf(newVal.getCreated()));

				// MS SQL Server: allow explicit identity values
				if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer && newVal.getId() > 0) {
					conn.createStatement().execute("SET IDENTITY_INSERT groundworkactivity ON");
				}

				cs.executeUpdate();

				// need the generated id (groundwork activity id) to add comments
				if (currId <= 0) {
					try (ResultSet rsKey = cs.getGeneratedKeys()) {
						rsKey.next();
						currId = rsKey.getInt(1);
						LOGGER.debug("doJsonInsert(): currId: {}", currId);
					} // rsKey
				} // generated

				// identity reset
				if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
					conn.createStatement().execute("SET IDENTITY_INSERT groundworkactivity OFF");
				}
				// comments if any
				if (!newVal.getComments().isEmpty()) {
					// Comments are written on the same connection, after the parent row exists, so
					// they can refer to its id.
					final CommentBuilder cb = new CommentBuilder(NotebookEntryType.GROUNDWORKACTIVITY, currId);
					cb.doJsonInsert(newVal.getComments(), conn);
				}
			} // try PreparedStatement
				// (cs)
		} catch (SQLException e) {
			LOGGER.error("doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
					e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		LOGGER.traceExit(em);
	}

	/**
	 * Groundwork activities never have an ancestor.
	 * 
	 * @return always {@code false}
	 * @throws GNDBException
	 * @see uk.co.ixvotro.spi.IGraphBuilder#hasAncestor()
	 */
	@Override
	public boolean hasAncestor() throws GNDBException {
		return false;
	}

	/**
	 * Groundwork activities never have an ancestor.
	 * 
	 * @return an empty StoryLineTree
	 * @throws GNDBException
	 * @see IGraphBuilder#getAncestors()
	 */
	@Override
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
		return StoryLineTree.emptyTree();
	}

	/**
	 * Not allowed for GroundworkActivity.
	 * 
	 * @param newVal
	 *            ignored
	 * @return self for further building
	 * @throws GNDBException
	 * @see IGraphBuilder#ancestor(IPurchaseItem)
	 */
	@Override
	public IGroundworkActivityBuilder ancestor(final IPurchaseItem newVal) throws GNDBException {
		return this;
	}

	/**
	 * Not allowed for GroundworkActivity.
	 * 
	 * @param newVal
	 *            ignored
	 * @return self for further building
	 * @throws GNDBException
	 * @see IGraphBuilder#ancestor(IGroundwork)
	 */
	@Override
	public IGroundworkActivityBuilder ancestor(final IGroundwork newVal) throws GNDBException {
		return this;
	}

	/**
	 * Not allowed for GroundworkActivity.
	 * 
	 * @param newVal
	 *            ignored
	 * @return self for further building
	 * @throws GNDBException
	 * @see IGraphBuilder#ancestor(IAfflictionEvent)
	 */
	@Override
	public IGroundworkActivityBuilder ancestor(final IAfflictionEvent newVal) throws GNDBException {
		return this;
	}

	/**
	 * Not allowed for GroundworkActivity.
	 * 
	 * @param newVal
	 *            ignored
	 * @return self for further building
	 * @throws GNDBException
	 * @see IGraphBuilder#ancestor(IHusbandry)
	 */
	@Override
	public IGroundworkActivityBuilder ancestor(final IHusbandry newVal) throws GNDBException {
		return this;
	}

	/**
	 * Not allowed for GroundworkActivity.
	 * 
	 * @param newVal
	 *            ignored
	 * @return self for further building
	 * @throws GNDBException
	 * @see IGraphBuilder#ancestor(ISaleItem)
	 */
	@Override
	public IGroundworkActivityBuilder ancestor(final ISaleItem newVal) throws GNDBException {
		return this;
	}

	/**
	 * Groundwork activities never have a descendant.
	 * 
	 * @return always {@code false}
	 * @throws GNDBException
	 * @see uk.co.ixvotro.spi.IGraphBuilder#hasDescendant()
	 */
	@Override
	public boolean hasDescendant() throws GNDBException {
		return false;
	}

	/**
	 * Groundwork activities never have a descendant.
	 * 
	 * @return an empty StoryLineTree
	 * @throws GNDBException
	 * @see IGraphBuilder#getDescendants()
	 */
	@Override
	public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException {
		return StoryLineTree.emptyTree();
	}

	/**
	 * Not allowed for GroundworkActivity.
	 * 
	 * @param newVal
	 * @return always {@code false}
	 * @throws GNDBException
	 * @see uk.co.ixvotro.spi.IGraphBuilder#addDescendant(uk.co.ixvotro.spi.IPurchaseItem)
	 */
	@Override
	public boolean addDescendant(final IPurchaseItem newVal) throws GNDBException {
		return false;
	}

	/**
	 * Not allowed for GroundworkActivity.
	 * 
	 * @param newVal
	 * @return always {@code false}
	 * @throws GNDBException
	 * @see uk.co.ixvotro.spi.IGraphBuilder#addDescendant(uk.co.ixvotro.spi.IGroundwork)
	 */
	@Override
	public boolean addDescendant(final IGroundwork newVal) throws GNDBException {
		return false;
	}

	/**
	 * Not allowed for GroundworkActivity.
	 * 
	 * @param newVal
	 * @return always {@code false}
	 * @throws GNDBException
	 * @see uk.co.ixvotro.spi.IGraphBuilder#addDescendant(uk.co.ixvotro.spi.IAfflictionEvent)
	 */
	@Override
	public boolean addDescendant(final IAfflictionEvent newVal) throws GNDBException {
		return false;
	}

	/**
	 * Not allowed for GroundworkActivity.
	 * 
	 * @param newVal
	 * @return always {@code false}
	 * @throws GNDBException
	 * @see uk.co.ixvotro.spi.IGraphBuilder#addDescendant(uk.co.ixvotro.spi.IHusbandry)
	 */
	@Override
	public boolean addDescendant(final IHusbandry newVal) throws GNDBException {
		return false;
	}

	/**
	 * Not allowed for GroundworkActivity.
	 * 
	 * @param newVal
	 * @return always {@code false}
	 * @throws GNDBException
	 * @see uk.co.ixvotro.spi.IGraphBuilder#addDescendant(uk.co.ixvotro.spi.ISaleItem)
	 */
	@Override
	public boolean addDescendant(final ISaleItem newVal) throws GNDBException {
		return false;
	}
}
