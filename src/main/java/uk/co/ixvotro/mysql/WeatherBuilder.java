/*
 * Creates, updates and deletes weather entries in the weather table through JDBC, and keeps a flag
 * for each field so that only changed fields are written. A builder starts either empty, as a new
 * entry dated today, or filled from an existing entry. The setters record changes, and comment
 * edits go to a DBCommentHandler. save() inserts or updates the row, writes the comments, reloads
 * the row through WeatherLister into MySQLCache.cacheWeather, and then sends flags to the old
 * entry and to the weather condition parents. restoreJsonDump bulk-inserts dumped rows with their
 * original ids, and every ancestor and descendant method returns an empty result or the builder
 * itself.
 */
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
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.IWeather;
import uk.co.ixvotro.spi.IWeatherBuilder;
import uk.co.ixvotro.spi.IWeatherCondition;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Package-private, so callers reach it through IWeatherBuilder. One instance holds the state of a
 * single entry across repeated save() calls.
 */
final class WeatherBuilder implements IWeatherBuilder {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Holds the entry the builder was filled from, or the entry from the last save. It is null for
	 * a new entry until the first save, and again after delete().
	 */
	private IWeather oldInstance = null;

	/**
	 * True until the first save(). It decides between insert and update, and it makes delete() do
	 * nothing.
	 */
	private boolean newInstance;

	/**
	 * Only read and reset in this class; no method here sets it true.
	 */
	private boolean changedAncestor = false;

	/**
	 * The database key. It is -1 for a new entry until doInsert() stores the generated key.
	 */
	private int id;

	/**
	 * Key of the parent weather condition. It stays 0 when nothing has set it, or when the source
	 * entry has no condition, and canSave() rejects that value.
	 */
	private int weatherConditionId;
	private boolean changedWeatherConditionId = false;

	private LocalDate date;
	private boolean changedDate = false;

	private String severity;
	private boolean changedSeverity = false;

	private LocalDateTime lastUpdated;

	private LocalDateTime created;

	/**
	 * Set by any field setter that makes a real change. doUpdate() and needSave() read it; comment
	 * changes are tracked separately in changedComments.
	 */
	private boolean somethingChanged = false;

	private boolean changedComments = false;
	/**
	 * Holds pending comment adds, deletes and edits until save(). For an existing entry it is
	 * created with the owner id. A new entry gets its id in save(), after the insert.
	 */
	private DBCommentHandler commentHandler;

	WeatherBuilder() {
		this(null);
	}

	/**
	 * A null entry, or one without an Integer key, starts a new entry dated today with no
	 * condition. Otherwise the fields are copied from the old entry, and no change flag is set.
	 */
	WeatherBuilder(final IWeather oldVal) {
		LOGGER.traceEntry("constructor(): oldVal={}", oldVal);
		if (oldVal == null || oldVal.getKey() == null || !(oldVal.getKey() instanceof Integer)) {
			newInstance = true;
			oldInstance = null;
			id = -1;
			date = LocalDate.now();
			commentHandler = new DBCommentHandler(NotebookEntryType.WEATHER);
		} else {
			newInstance = false;
			oldInstance = oldVal;
			// A Weather exposes its condition id directly. Any other IWeather is read through the
			// interface, which takes the key from its condition object.
			if (oldInstance instanceof Weather) {
				final Weather realOldVal = ((Weather) oldInstance);
				id = realOldVal.getId();
				weatherConditionId = realOldVal.getWeatherConditionId();
				date = realOldVal.getDate();
				// An absent Optional severity is held as null, and the setter and the SQL writers
				// treat null as "no severity".
				severity = realOldVal.getSeverity().orElse(null);
				lastUpdated = realOldVal.getLastUpdated();
				created = realOldVal.getCreated();
			} else {
				final Integer key = oldVal.getKey();
				if (key == null) {
					return;
				}
				if (key instanceof Integer) {
					id = key;
				}
				final IWeatherCondition weatherCondition = oldVal.getWeatherCondition();
				if (weatherCondition == null) {
					weatherConditionId = 0;
				} else {
					weatherConditionId = weatherCondition.getKey();
				}
				date = oldVal.getDate();
				severity = oldVal.getSeverity().orElse(null);
				lastUpdated = oldVal.getLastUpdated();
				created = oldVal.getCreated();
			}
			// An existing entry's comments are tied to its id from the start.
			commentHandler = new DBCommentHandler(NotebookEntryType.WEATHER, id);
			LOGGER.traceExit();
		}
	}

	/**
	 * Sets the parent by key without needing a condition object. An equal value is not a change,
	 * so the flags stay as they were.
	 */
	IWeatherBuilder weatherConditionId(final int newVal) {
		LOGGER.traceEntry("weatherConditionId(): oldVal={}, newVal={}", weatherConditionId, newVal);
		if (weatherConditionId == newVal) {
			return this;
		}
		weatherConditionId = newVal;
		changedWeatherConditionId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IWeatherBuilder weatherCondition(final IWeatherCondition newVal) {
		LOGGER.traceEntry("weatherCondition(): oldVal={}, newVal={}", weatherConditionId, newVal);
		// A null condition is ignored rather than clearing the parent.
		if (newVal == null) {
			return this;
		}
		if (weatherConditionId == newVal.getKey()) {
			return this;
		}
		weatherConditionId = newVal.getKey();
		changedWeatherConditionId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IWeatherBuilder date(final LocalDate newVal) {
		LOGGER.traceEntry("date(): oldVal={}, newVal={}", date, newVal);
		// Null is ignored, so this setter cannot clear the date.
		if (newVal == null) {
			return this;
		}
		if (newVal.equals(date)) {
			return this;
		}
		date = newVal;
		changedDate = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IWeatherBuilder severity(final String newVal) {
		LOGGER.traceEntry("severity(): oldVal={}, newVal={}", severity, newVal);
		// Unlike the other setters, this one accepts null as a real value. Setting null over a
		// non-null severity marks a change, and the next save writes SQL NULL.
		if(newVal == null && severity == null) {
			return this;
		}
		if(newVal != null && severity != null && newVal.equals(severity)) {
			return this;
		}
		severity = newVal;
		changedSeverity = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IWeatherBuilder addComment(final String... comments) {
		LOGGER.traceEntry("addComment[array]()");
		commentHandler.addComment(comments);
		// changedComments copies the handler's own flag after each call instead of being set true
		// directly.
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	@Override
	public IWeatherBuilder addComment(final List<String> comments) {
		LOGGER.traceEntry("addComment<list>()");
		commentHandler.addComment(comments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	/**
	 * Package-private variant that removes comments by their ids.
	 */
	IWeatherBuilder deleteComment(final int... ids) {
		final EntryMessage entry = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(ids);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entry);
		return this;
	}

	@Override
	public IWeatherBuilder deleteComment(final IComment... comments) {
		final EntryMessage entry = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(comments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entry);
		return this;
	}

	@Override
	public IWeatherBuilder deleteComment(final List<IComment> comments) {
		final EntryMessage entry = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(comments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entry);
		return this;
	}

	@Override
	public IWeatherBuilder changeComment(final IComment old, final String newVal) {
		final EntryMessage entry = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(old, newVal);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entry);
		return this;
	}

	@Override
	public IWeatherBuilder changeComment(final IComment comment, final LocalDate newVal) {
		final EntryMessage entry = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(comment, newVal);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entry);
		return this;
	}

	@Override
	public IWeatherBuilder changeComment(final IComment comment, final LocalDate newDate, final String newComment) {
		final EntryMessage entry = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(comment, newDate, newComment);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entry);
		return this;
	}

	@Override
	public IWeather save() throws GNDBException {
		final EntryMessage entry = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}", somethingChanged, newInstance, changedComments, changedAncestor);
		// Nothing is pending, so the cached entry is returned without touching the database.
		if (!somethingChanged && !newInstance && !changedComments && !changedAncestor) {
			LOGGER.traceExit("nothing changed");
			return MySQLCache.cacheWeather.get(id);
		}
		// For an existing entry with only comment changes, no update statement runs.
		if (newInstance) {
			doInsert();
		} else {
			if (somethingChanged) {
				doUpdate();
			}
		}
		if (changedComments) {
			// A new entry's id is known only after doInsert(), so the handler gets it here. For an
			// existing entry this sets the same id again.
			commentHandler.setParentId(id);
			commentHandler.save();
		}
		// Evicts the stale cached entry so that the fetch below reloads it. A new entry has
		// nothing to evict.
		if (!newInstance && (somethingChanged || changedComments)) {
			MySQLCache.cacheWeather.remove(id);
		}
		// The fetch fills MySQLCache.cacheWeather, so the returned entry reflects the row as
		// stored.
		new WeatherLister().id(id).fetch();
		// This local newInstance is the saved entry and shadows the boolean field, which is read
		// below as this.newInstance.
		final IWeather newInstance = MySQLCache.cacheWeather.get(id);
		if (oldInstance != null) {
			oldInstance.flagReplaced(newInstance);
		}
		if (this.newInstance) {
			// A new entry is added to its condition's children. A moved entry is removed from its
			// old condition and added to the new one.
			MySQLCache.cacheWeatherCondition.get(weatherConditionId).flagChildAdded(newInstance);
		} else if (changedWeatherConditionId) {
			if (oldInstance != null) {
				// oldInstance still refers to the entry as it was before this save, so its
				// condition is the previous parent.
				MySQLCache.cacheWeatherCondition.get(oldInstance.getWeatherCondition().getKey()).flagChildDeleted(oldInstance);
			}
			MySQLCache.cacheWeatherCondition.get(newInstance.getWeatherCondition().getKey()).flagChildAdded(newInstance);
		}
		// Resets the change flags so a second save() with no further edits takes the "nothing
		// changed" path. The saved entry becomes the old instance for a later save or delete.
		oldInstance = newInstance;
		this.newInstance = false;
		somethingChanged = false;
		changedComments = false;
		changedAncestor = false;
		changedWeatherConditionId = false;
		changedDate = false;
		changedSeverity = false;
		LOGGER.traceExit(entry);
		return newInstance;
	}

	@Override
	public boolean needSave() {
		// newInstance is not counted here, so an untouched new builder reports false even though
		// save() would still insert it.
		return somethingChanged || changedComments || changedAncestor;
	}

	@Override
	public boolean canSave() {
		LOGGER.traceEntry("canSave(): newInstance={}", newInstance);
		// A new entry is always inserted, so it is checked even with nothing changed.
		if (!needSave() && !newInstance) {
			return true;
		}
		// Condition keys must be positive, and 0 means no condition has been set.
		if (weatherConditionId <= 0) {
			LOGGER.debug("weatherConditionId not set");
			return false;
		}
		if (date == null || date == LocalDate.MAX || date == LocalDate.MIN) {
			LOGGER.debug("date not set");
			return false;
		}
		return true;
	}

	@Override
	public boolean canDelete() throws GNDBException {
		final EntryMessage entry = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);
		// Only entries already in the database can be deleted.
		return LOGGER.traceExit(entry, !newInstance);
	}

	@Override
	public void delete() throws GNDBException {
		final EntryMessage entry = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
		if (newInstance) {
			return;
		}
		if (!canDelete()) {
			return;
		}
		int result = 0;
		final String query = "delete from weather where weatherId = " + id;
		LOGGER.debug("delete(): query: {}", query);
		try (Connection conn = DBConnection.getConnection(); Statement stmt = conn.createStatement()) {
			result = stmt.executeUpdate(query);
			LOGGER.debug("delete(): result: {}", result);
			// This entry's comments (owner type 'WE') are removed only if the weather row was
			// actually deleted. Both statements share one connection.
			if (result > 0) {
				int result2 = stmt.executeUpdate("delete from comment where ownerId = "
						+ id + " and ownerType = 'WE'");
				LOGGER.debug("delete() comments: result: {}", result2);
			}
			stmt.close();
		} catch (final SQLException e) {
			LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		// A result of 0 means no row matched, so the caches and the old entry are left alone;
		// oldInstance is still cleared.
		if (result > 0) {
			oldInstance.flagDeleted();
			MySQLCache.cacheWeather.remove(id);
			MySQLCache.cacheWeatherCondition.get(oldInstance.getWeatherCondition().getKey()).flagChildDeleted(oldInstance);
		}
		oldInstance = null;
		LOGGER.traceExit(entry);
	 }

	private void doUpdate() throws GNDBException {
		final EntryMessage entry = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);
		if (newInstance) {
			return;
		}
		if (!somethingChanged) {
			return;
		}
		// Lists only the flagged columns, each followed by ", ". For example, with date and
		// severity changed the SQL becomes update weather set date = ?, severity = ? where
		// weatherId = 7.
		final StringBuilder queryBuilder = new StringBuilder("update weather set ");
		if (changedWeatherConditionId) {
			queryBuilder.append("weatherConditionId = ?, ");
		}
		if (changedDate) {
			queryBuilder.append("date = ?, ");
		}
		if (changedSeverity) {
			queryBuilder.append("severity = ?, ");
		}
		// Removes the trailing ", " left after the last column. Each setter that sets
		// somethingChanged also sets one column flag, so at least one column is present.
		queryBuilder.delete(queryBuilder.length() - 2, queryBuilder.length());
		queryBuilder.append(" where weatherId = ").append(id);
		LOGGER.debug("doUpdate(): query={} ", queryBuilder.toString());
		try (Connection conn = DBConnection.getConnection(); PreparedStatement prepStmt = conn.prepareStatement(queryBuilder.toString())) {
			// Parameters are bound in the order the columns were appended, so these if-blocks must
			// stay in step with the ones above.
			int paramIdx = 1;
			if (changedWeatherConditionId) {
				LOGGER.debug("doUpdate(): param {}={}", paramIdx, weatherConditionId);
				prepStmt.setInt(paramIdx++, weatherConditionId);
			}
			if (changedDate) {
				LOGGER.debug("doUpdate(): param {}={}", paramIdx, Date.valueOf(date));
				// Date.valueOf turns the LocalDate into a java.sql.Date, which is bound using a
				// Calendar in the default time zone.
				prepStmt.setDate(paramIdx++, Date.valueOf(date), Calendar.getInstance());
			}
			if (changedSeverity) {
				if (severity == null) {
					LOGGER.debug("doUpdate(): param {} null", paramIdx);
					prepStmt.setNull(paramIdx++, Types.VARCHAR);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", paramIdx, severity);
					prepStmt.setString(paramIdx++, severity);
				}
			}
			prepStmt.executeUpdate();
		} catch (final SQLException e) {
			LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		LOGGER.traceExit(entry);
	}

	private void doInsert() throws GNDBException {
		final EntryMessage entry = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
		if (!newInstance) {
			return;
		}
		// For a new entry canSave() always checks the fields, so a missing condition or date fails
		// here.
		if(!canSave()) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
		}
		// Also requires that a setter chose the condition, because a new builder starts without
		// one.
		if (!changedWeatherConditionId) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("WeatherBuilder: doInsert(): weatherConditionId unspecified"));
		}
		// The condition and date are always written. Severity is written only if its setter made a
		// change; otherwise the column is left out of the insert.
		final StringBuilder query = new StringBuilder("insert into weather (");
		query.append("weatherConditionId, ");
		query.append("date, ");
		if (changedSeverity) {
			query.append("severity, ");
		}
		// Replaces the trailing ", " with the end of the column list. Without severity the
		// statement becomes insert into weather (weatherConditionId, date) values (?, ?).
		query.replace(query.length() - 2, query.length(), ") values (");
		query.append("?, "); // weatherConditionId
		query.append("?, "); // date
		if (changedSeverity) {
			query.append("?, "); // severity
		}
		query.replace(query.length() - 2, query.length(), ")");
		LOGGER.debug("doInsert(): query={}", query.toString());
		try (Connection conn = DBConnection.getConnection(); PreparedStatement prepStmt = conn.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS)) {
			int paramCount = 1;
			LOGGER.debug("doInsert(): param {}={}", paramCount, weatherConditionId);
			prepStmt.setInt(paramCount++, weatherConditionId);
			LOGGER.debug("doInsert(): param {}={}", paramCount, Date.valueOf(date));
			prepStmt.setDate(paramCount++, Date.valueOf(date), Calendar.getInstance());
			if (changedSeverity) {
				if (severity == null) {
					LOGGER.debug("doInsert(): param {} null", paramCount);
					prepStmt.setNull(paramCount++, Types.VARCHAR);
				} else {
					LOGGER.debug("doInsert(): param {}={}", paramCount, severity);
					prepStmt.setString(paramCount++, severity);
				}
			}
			prepStmt.executeUpdate();
			// Reads the single generated key, the new weatherId, which becomes this builder's id
			// for the comments and the cache reload.
			final ResultSet genKeys = prepStmt.getGeneratedKeys();
			genKeys.next();
			int newId = genKeys.getInt(1);
			LOGGER.debug("doInsert(): newId: {}", newId);
			id = newId;
		} catch (final SQLException e) {
			LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		LOGGER.traceExit(entry);
	}

	/**
	 * Inserts dumped rows with their stored ids and timestamps, plus their comments, all on one
	 * connection, committing every few rows.
	 */
	void restoreJsonDump(final List<JsonObject> toRestore) throws GNDBException {
		LOGGER.traceEntry("restoreJsonDump(list JSON)");
		if (toRestore.isEmpty()) {
			return;
		}
		final StringBuilder query = new StringBuilder("insert into weather (");
		query.append("weatherId, ");
		query.append("weatherConditionId, ");
		query.append("date, ");
		query.append("severity, ");
		query.append("lastUpdated, ");
		query.append("created) ");
		// HSQLDB needs overriding system value to accept an explicit value for the identity
		// column.
		if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
			query.append(" overriding system value ");
		}
		query.append(" values (");
		query.append("?, "); // id
		query.append("?, "); // weatherConditionId
		query.append("?, "); // date
		query.append("?, "); // severity
		query.append("?, "); // lastUpdated
		query.append("?) "); // created
		LOGGER.debug("restoreJsonDump(): query={}", query.toString());

		try(Connection conn = DBConnection.getConnection(); PreparedStatement prepStmt = conn.prepareStatement(query.toString())) {
			// Autocommit is off so that rows can be committed in groups. This method never commits
			// the rows inserted after the last commit if an exception is thrown.
			conn.setAutoCommit(false);
			int insertCount = 0;
			// SQL Server needs IDENTITY_INSERT on before weatherId can be written explicitly.
			if(DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				conn.createStatement().execute("SET IDENTITY_INSERT weather ON");
			}
			for (final JsonObject entry: toRestore) {
				// A missing JsonMode or JsonNBClass key defaults to the expected value, so only a
				// present, different value is rejected.
				if (!"DUMP".equals(entry.getString("JsonMode", "DUMP"))) {
					LOGGER.error("Weather DUMP object is not DUMP");
					throw new IllegalArgumentException("Weather DUMP object is not DUMP");
				}
				if (!"Weather".equals(entry.getString("JsonNBClass", "Weather"))) {
					LOGGER.error("Weather DUMP object is not Weather");
					throw new IllegalArgumentException("Weather DUMP object is not Weather");
				}
				final Weather readItem = new Weather(entry);
				// A dump row must carry a positive id, because that id is written as the key.
				if (readItem.getId() <= 0) {
					LOGGER.error("Weather DUMP object does not have an id");
					throw new IllegalArgumentException("Weather DUMP object does not have an id");
				}

				int paramCount = 1;
				LOGGER.debug("restoreJsonDump(): param {}={}", paramCount, readItem.getId());
				prepStmt.setInt(paramCount++, readItem.getId());
				LOGGER.debug("restoreJsonDump(): param {}={}", paramCount, readItem.getWeatherConditionId());
				prepStmt.setInt(paramCount++, readItem.getWeatherConditionId());
				LOGGER.debug("restoreJsonDump(): param {}={}", paramCount, readItem.getDate());
				prepStmt.setDate(paramCount++, Date.valueOf(readItem.getDate()), Calendar.getInstance());
				if (!readItem.getSeverity().isPresent()) {
					LOGGER.debug("restoreJsonDump(): param {} null", paramCount);
					prepStmt.setNull(paramCount++, Types.VARCHAR);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", paramCount, readItem.getSeverity().get());
					prepStmt.setString(paramCount++, readItem.getSeverity().get());
				}
				LOGGER.debug("restoreJsonDump(): param {}={}", paramCount, readItem.getLastUpdated());
				prepStmt.setTimestamp(paramCount++, Timestamp.valueOf(readItem.getLastUpdated()));
				LOGGER.debug("restoreJsonDump(): param {}={}", paramCount, readItem.getCreated());
				prepStmt.setTimestamp(paramCount++, Timestamp.valueOf(readItem.getCreated()));
				prepStmt.executeUpdate();
				if (!readItem.getComments().isEmpty()) {
					// SQL Server allows IDENTITY_INSERT on for only one table per session. It is
					// switched off for weather while the comments are inserted, then switched back
					// on.
					if(DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
						conn.createStatement().execute("SET IDENTITY_INSERT weather OFF");
					}
					final CommentBuilder restoreBuilder = new CommentBuilder(NotebookEntryType.WEATHER, readItem.getId());
					restoreBuilder.doJsonInsert(readItem.getComments(), conn);
					if(DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
						conn.createStatement().execute("SET IDENTITY_INSERT weather ON");
					}
				}
				// The pre-increment makes the count pass 50 on the 51st row. So the method commits
				// after every 51 rows and then restarts the count at 0.
				if (++insertCount > 50) {
					conn.commit();
					insertCount = 0;
				}
			}
			// Commits the rows left over after the last group commit.
			conn.commit();
			if(DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				conn.createStatement().execute("SET IDENTITY_INSERT weather OFF");
			}
		} catch (final SQLException e) {
			LOGGER.error("restoreJsonDump(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
	}

	/**
	 * Weather entries join no story line. So the ancestor and descendant methods report none,
	 * ignore their arguments, and never change the builder.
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
	public IWeatherBuilder ancestor(final IPurchaseItem newVal) throws GNDBException {
		return this;
	}

	@Override
	public IWeatherBuilder ancestor(final IGroundwork newVal) throws GNDBException {
		return this;
	}

	@Override
	public IWeatherBuilder ancestor(final IAfflictionEvent newVal) throws GNDBException {
		return this;
	}

	@Override
	public IWeatherBuilder ancestor(final IHusbandry newVal) throws GNDBException {
		return this;
	}

	@Override
	public IWeatherBuilder ancestor(final ISaleItem newVal) throws GNDBException {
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
	 * Always returns false: no descendant is ever linked to a weather entry.
	 */
	@Override
	public boolean addDescendant(final IPurchaseItem toAdd) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(final IGroundwork toAdd) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(final IAfflictionEvent toAdd) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(final IHusbandry toAdd) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(final ISaleItem toAdd) throws GNDBException {
		return false;
	}
}
