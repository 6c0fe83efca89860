/*
 * Reads reminders, each with its own comments, from whichever database DBConnection.DB_IN_USE
 * selects, and stores them in MySQLCache.cacheReminder. The filter setters record criteria in the
 * DBKeyHandler fields and the date flags, and they raise useWhere. fetch() then builds
 * dialect-specific SQL in which buildCommonSQL turns those criteria into a where clause and clears
 * each one it uses, so a filter applies to one fetch only. fetch() folds the joined
 * reminder-and-comment rows into Reminder objects, caches them, and loads the groundwork
 * activities, husbandry classes, husbandries, purchase items, species and varieties the reminders
 * refer to. toJson() runs an unfiltered fetch and writes the cache to Reminder.json, and
 * buildToDoList() calls a stored procedure.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonWriter;
import jakarta.json.JsonWriterFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IReminder;
import uk.co.ixvotro.spi.IReminderLister;

/**
 * Each instance holds filter state that later calls change, so one lister serves a chain of setter
 * calls followed by a fetch.
 */
final class ReminderLister implements IReminderLister {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Each handler keeps the keys chosen for one foreign-key column and renders them as SQL
	 * through getSQLClause; isUsed reports whether any keys are set, and clear empties them after
	 * the clause is built.
	 */
	private final DBKeyHandler<IReminder> useReminder = new DBKeyHandler<>("reminderId");
	private final DBKeyHandler<IGroundworkActivity> useGroundworkActivity = new DBKeyHandler<>("groundworkActivityId");
	private final DBKeyHandler<IHusbandryClass> useHusbandryClass = new DBKeyHandler<>("husbandryClassId");
	private final DBKeyHandler<IPlantSpecies> usePlantSpecies = new DBKeyHandler<>("plantSpeciesId");
	private final DBKeyHandler<IPlantVariety> usePlantVariety = new DBKeyHandler<>("plantVarietyId");
	private final DBKeyHandler<IHusbandry> useHusbandry = new DBKeyHandler<>("husbandryId");
	private final DBKeyHandler<IPurchaseItem> usePurchaseItem = new DBKeyHandler<>("purchaseItemId");
	/**
	 * Each date bound is a flag plus a value; only the flag decides whether buildCommonSQL emits
	 * the bound, and a null date passed to a setter leaves both untouched.
	 */
	private boolean useFromShowFrom = false;
	private LocalDate fromShowFrom;
	private boolean useToShowFrom = false;
	private LocalDate toShowFrom;
	private boolean useFromRepeatUntil = false;
	private LocalDate fromRepeatUntil;
	private boolean useToRepeatUntil = false;
	private LocalDate toRepeatUntil;
	/**
	 * True when at least one filter was set since the last query build; fetch reads it to decide
	 * whether the result is the whole table.
	 */
	private boolean useWhere = false;

	/**
	 * Runs a stored procedure and reads no results; the procedure name and call syntax depend on
	 * the database, and an unrecognised database raises GNDBException before any connection is
	 * opened.
	 */
	void buildToDoList () throws GNDBException {
		final EntryMessage methodEntry = LOGGER.traceEntry("buildToDoList()");
		String query = "";
		// MariaDB and MySQL share the lower-case call, HSQLDB uses the call syntax with mixed
		// case, and SQL Server gets the bare procedure name.
		switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				query = "call loadtodolist()";
				break;
			case hsqldb:
				query = "call LoadTodoList()";
				break;
			case MSSQLServer:
				query = "LoadTodoList";
				break;
			default:
				LOGGER.error("fetch(): no known rdbms");
				throw new GNDBException(new IllegalStateException("ReminderLister: buildToDoList(): no known RDBMS"));
		}
		LOGGER.debug("buildToDoList(): query: {}", query);
		// The connection and statement are closed by try-with-resources even when execute throws.
		try (Connection conn = DBConnection.getConnection();
		     CallableStatement stmt = conn.prepareCall(query)) {
			stmt.execute();
			stmt.close();
		} catch (final SQLException e) {
			LOGGER.error("buildToDoList(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
			// The SQL error code and state are copied into GNDBException so callers can tell
			// failures apart without the JDBC type.
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		LOGGER.traceExit(methodEntry);
	}

	/**
	 * Builds the SQL, runs it, and turns the rows into a list, all on the same database switch. An
	 * empty result returns an immutable empty list before any cache flag or related-entity load.
	 * Otherwise it returns the fresh Reminder objects.
	 */
	@Override
	public List<IReminder> fetch() throws GNDBException {
		final EntryMessage methodEntry = LOGGER.traceEntry("fetch()");
		List<IReminder> list = new ArrayList<>();
		// Must be read before buildSQL runs, because each buildSQL variant resets useWhere to
		// false once it has consumed the filters.
		final boolean completeReminder = !this.useWhere;
		String query = "";
		// The query text and the column labels read back differ per database, so this switch and
		// the one below must pick the same variant.
		switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				query = buildSQL_MySQL ();
				break;
			case hsqldb:
				query = buildSQL_hsqldb();
				break;
			case MSSQLServer:
				query = buildSQL_MSSQLServer();
				break;
			default:
				LOGGER.error("fetch(): no known rdbms");
				throw new GNDBException(new IllegalStateException("ReminderLister: fetch(): no known RDBMS"));
		}
		LOGGER.debug("fetch(): query: {}", query);
		// The ResultSet is not in the resource list and is released when its statement closes at
		// the end of this block.
		try (Connection conn = DBConnection.getConnection();
		     Statement stmt = conn.createStatement()) {
			final ResultSet rs = stmt.executeQuery(query);
			switch (DBConnection.DB_IN_USE) {
				case MariaDB:
				case MySQL:
					list = processResults_MySQL(rs);
					break;
				case hsqldb:
					list = processResults_hsqldb(rs);
					break;
				case MSSQLServer:
					list = processResults_MSSQLServer(rs);
					break;
				default:
					LOGGER.error("fetch(): no known rdbms");
					throw new GNDBException(new IllegalStateException("ReminderLister: fetch(): no known RDBMS"));
			}
			stmt.close();
		} catch (final SQLException e) {
			LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		// With no rows, neither the completeness flag nor the related lists are touched, so an
		// unfiltered fetch of an empty table leaves the cache marked incomplete.
		if (list.isEmpty()) {
			return Collections.emptyList();
		}
		for (final IReminder r : list) {
			// putIfAbsent keeps any Reminder already cached under the same key, so the cache may
			// hold an older object than the one in the returned list.
			MySQLCache.cacheReminder.putIfAbsent(r.getKey(), r);
		}
		// Only a query built with no where clause returns every reminder, so only then may the
		// cache claim to hold the whole table.
		if (completeReminder) {
			// we have used no filters so have got all the records - can mark the cache as complete
			MySQLCache.completeReminder = true;
		}

		// Groundwork activities and husbandry classes are loaded in full whatever the filter,
		// while the other related types are loaded by key or in full depending on the flag passed.
		populateGroundworkActivity();
		populateHusbandryClass();
		// Husbandries and purchase items always receive false, so they are fetched only by the
		// keys found in this result.
		populateHusbandry(list, false);
		populatePurchaseItem(list, false);
		// After an unfiltered fetch all species and varieties are loaded; after a filtered one,
		// only those the returned reminders name.
		populatePlantSpecies(list, completeReminder);
		populatePlantVariety(list, completeReminder);
		LOGGER.traceExit(methodEntry);
		return list;
	}

	/**
	 * MySQL and MariaDB query: every reminder column and every comment column, with comments
	 * limited to those whose owner type is RM; the result-set reader addresses them by
	 * table-qualified labels.
	 */
	private String buildSQL_MySQL () {
		final StringBuilder sb = new StringBuilder("select d.*, c.* from reminder as d ");
		// A left join keeps reminders that have no comment, giving one row with null comment
		// columns, and gives one row per comment otherwise.
		sb.append("left join (select * from comment where ownerType = 'RM') as c ");
		sb.append("on d.reminderId = c.ownerId ");
		// Resetting useWhere here means a second fetch on the same lister runs unfiltered unless
		// new filters are set.
		if (useWhere) {
			useWhere = false;
			buildCommonSQL (sb);
		}
		// Sorting ends on reminderId, and showFrom, repeatUntil and singleShot are fixed for each
		// reminder, so all rows of one reminder are adjacent with their comments in date order;
		// the processResults methods need that adjacency.
		sb.append(" order by d.showFrom, d.repeatUntil, d.singleShot, d.reminderId, c.date");
		return sb.toString();
	}

	/**
	 * HSQLDB variant: the comment columns are renamed with a c_ prefix so they cannot clash with
	 * reminder columns of the same name, such as lastUpdated and created.
	 */
	private String buildSQL_hsqldb () {
		final StringBuilder sb = new StringBuilder("select d.*, c.* from reminder as d ");
		sb.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'RM') as c ");
		sb.append("on d.reminderId = c_ownerId ");
		if (useWhere) {
			useWhere = false;
			buildCommonSQL (sb);
		}
		sb.append(" order by d.showFrom, d.repeatUntil, d.singleShot, d.reminderId, c_date");
		return sb.toString();
	}

	/**
	 * SQL Server variant: both the reminder and comment columns are given unique prefixed aliases,
	 * d_ and c_, and processResults_MSSQLServer reads them back under those aliases.
	 */
	private String buildSQL_MSSQLServer () {
		final StringBuilder sb = new StringBuilder("select d.reminderId as d_reminderId, d.plantSpeciesId as d_plantSpeciesId, d.plantVarietyId as d_plantVarietyId, ");
		sb.append("d.husbandryClassId as d_husbandryClassId, d.groundWorkActivityId as d_groundWorkActivityId, d.husbandryId as d_husbandryId, ");
		sb.append("d.purchaseItemId as d_purchaseItemId, d.showFrom as d_showFrom, d.singleShot as d_singleShot, d.repeatInterval as d_repeatInterval, d.repeatQuantifier as d_repeatQuantifier, ");
		sb.append("d.repeatUntil as d_repeatUntil, d.description as d_description, d.lastUpdated as d_lastUpdated, d.created as d_created, ");		sb.append("c.* from reminder as d ");
		sb.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'RM') as c ");
		sb.append("on d.reminderId = c_ownerId ");
		if (useWhere) {
			useWhere = false;
			buildCommonSQL (sb);
		}
		sb.append(" order by d.showFrom, d.repeatUntil, d.singleShot, d.reminderId, c_date");
		return sb.toString();
	}

	/**
	 * Appends one condition per active filter, opening with where and joining the rest with and,
	 * and clears each filter once it is written so that it does not leak into the next query.
	 */
	private void buildCommonSQL (final StringBuilder sb) {
		// True until the where keyword has been written; each later condition is prefixed with and
		// instead.
		boolean toDo = true;
		if (this.useReminder.isUsed()) {
			if (toDo) {
				sb.append(" where ");
				toDo = false;
			} else {
				sb.append(" and");
			}
			// Every key clause is qualified with the d alias used for reminder in all three
			// buildSQL variants.
			sb.append(this.useReminder.getSQLClause("d"));
			this.useReminder.clear(); // assume clause only used once
		}
		if (this.useGroundworkActivity.isUsed()) {
			if (toDo) {
				sb.append(" where ");
				toDo = false;
			} else {
				sb.append(" and");
			}
			sb.append(this.useGroundworkActivity.getSQLClause("d"));
			this.useGroundworkActivity.clear(); // assume clause only used once
		}
		if (this.useHusbandryClass.isUsed()) {
			if (toDo) {
				sb.append(" where ");
				toDo = false;
			} else {
				sb.append(" and");
			}
			sb.append(this.useHusbandryClass.getSQLClause("d"));
			this.useHusbandryClass.clear(); // assume clause only used once
		}
		// Species and variety filters form a single condition joined by or. For example, species 3
		// and variety 9 give where ( species clause or variety clause ), so a reminder naming
		// either one matches.
		if (this.usePlantSpecies.isUsed() || this.usePlantVariety.isUsed()) {
			if (toDo) {
				sb.append(" where ");
				toDo = false;
			} else {
				sb.append(" and");
			}
			/*
			 * need the following to find: Pear
			 * and the following to find: Conference Pear
			 * but not :				  Conference Pear, Cider Pear
			 */
			if (this.usePlantSpecies.isUsed() && this.usePlantVariety.isUsed()) {
				// The parentheses are written only when both parts are present, keeping the or
				// from binding with a neighbouring and.
				sb.append(" ( ");
			}
			if (this.usePlantSpecies.isUsed()) {
				sb.append(this.usePlantSpecies.getSQLClause("d"));
				toDo = false;
			}
			if (this.usePlantSpecies.isUsed() && this.usePlantVariety.isUsed()) {
				sb.append(" or ");
			}
			if (this.usePlantVariety.isUsed()) {
				sb.append(this.usePlantVariety.getSQLClause("d"));
				toDo = false;
			}
			if (this.usePlantSpecies.isUsed() && this.usePlantVariety.isUsed()) {
				sb.append(" ) ");
			}
			// Both handlers are cleared even if only one of them was set.
			this.usePlantSpecies.clear(); // assume clause only used once
			this.usePlantVariety.clear(); // assume clause only used once
		}
		if (this.useHusbandry.isUsed()) {
			if (toDo) {
				sb.append(" where ");
				toDo = false;
			} else {
				sb.append(" and");
			}
			sb.append(this.useHusbandry.getSQLClause("d"));
			this.useHusbandry.clear(); // assume clause only used once
		}
		if (this.usePurchaseItem.isUsed()) {
			if (toDo) {
				sb.append(" where ");
				toDo = false;
			} else {
				sb.append(" and");
			}
			sb.append(this.usePurchaseItem.getSQLClause("d"));
			this.usePurchaseItem.clear(); // assume clause only used once
		}
		// The date bounds are inclusive, and each one can be set on its own, so a range may be
		// open at either end.
		if (this.useFromShowFrom) {
			if (toDo) {
				sb.append(" where ");
				toDo = false;
			} else {
				sb.append(" and");
			}
			// The LocalDate is written in ISO year-month-day form inside single quotes, and the
			// database compares it as a date literal.
			sb.append(" d.showFrom >= '").append(this.fromShowFrom).append("'");
			this.useFromShowFrom = false;
		}
		if (this.useToShowFrom) {
			if (toDo) {
				sb.append(" where ");
				toDo = false;
			} else {
				sb.append(" and"); 
			}
			sb.append(" d.showFrom <= '").append(this.toShowFrom).append("'");
			this.useToShowFrom = false;
		}
		if (this.useFromRepeatUntil) {
			if (toDo) {
				sb.append(" where ");
				toDo = false;
			} else {
				sb.append(" and");
			}
			sb.append(" d.repeatUntil >= '").append(this.fromRepeatUntil).append("'");
			this.useFromRepeatUntil = false;
		}
		if (this.useToRepeatUntil) {
			if (toDo) {
				sb.append(" where ");
			} else {
				sb.append(" and");
			}
			sb.append(" d.repeatUntil <= '").append(this.toRepeatUntil).append("'");
			this.useToRepeatUntil = false;
		}
	}

	/**
	 * Folds the ordered join rows into one Reminder per reminderId, relying on adjacent rows for
	 * each reminder. For example, rows (5,c1), (5,c2), (7,no comment) give reminder 5 holding c1
	 * and c2, followed by reminder 7 with no comments.
	 */
	private List<IReminder> processResults_MySQL (final ResultSet rs) throws SQLException {
		final EntryMessage methodEntry = LOGGER.traceEntry("processResults_MySQL()");
		final List<IReminder> list = new ArrayList<>();
		// Holds the reminder being assembled; it is only added to the list when a row with a
		// different id arrives or the rows run out.
		Reminder reminder = null;
		while (rs.next()) {
			final int reminderId = rs.getInt("d.reminderId");
			final int plantSpeciesIdInt = rs.getInt("d.plantSpeciesId");
			// getInt returns 0 for SQL NULL, so wasNull straight after it is the only way to tell
			// a missing key from key 0; each nullable column is read this way.
			final Integer plantSpeciesId = rs.wasNull() ? null : plantSpeciesIdInt;
			final int plantVarietyIdInt = rs.getInt("d.plantVarietyId");
			final Integer plantVarietyId = rs.wasNull() ? null : plantVarietyIdInt;
			final int husbandryClassIdInt = rs.getInt("d.husbandryClassId");
			final Integer husbandryClassId = rs.wasNull() ? null : husbandryClassIdInt;
			final int groundworkActivityIdInt = rs.getInt("d.groundWorkActivityId");
			final Integer groundworkActivityId = rs.wasNull() ? null : groundworkActivityIdInt;
			final int husbandryIdInt = rs.getInt("d.husbandryId");
			final Integer husbandryId = rs.wasNull() ? null : husbandryIdInt;
			final int purchaseItemIdInt = rs.getInt("d.purchaseItemId");
			final Integer purchaseItemId = rs.wasNull() ? null : purchaseItemIdInt;
			// showFrom, lastUpdated and created are converted without a null check, so those
			// columns must hold values, whereas repeatUntil below is checked first.
			final LocalDate showFrom = rs.getDate("d.showFrom").toLocalDate();
			final boolean singleShot = rs.getBoolean("d.singleShot");
			final String repeatInterval = rs.getString("d.repeatInterval");
			final int repeatQuantifierInt = rs.getInt("d.repeatQuantifier");
			final Integer repeatQuantifier = rs.wasNull() ? null : repeatQuantifierInt;
			final LocalDate repeatUntil = (rs.getDate("d.repeatUntil") == null) ? null : rs.getDate("d.repeatUntil").toLocalDate();
			final String description = rs.getString("d.description");
			final LocalDateTime lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
			final LocalDateTime created = rs.getTimestamp("d.created").toLocalDateTime();
			LOGGER.debug("reminderId: {}, plantSpeciesId: {}, plantVarietyId: {}, husbandryClassId: {}, groundWorkActivityId: {}, purchaseItemId: {} , husbandryId: {}, showFrom: {}, singleShot: {}, repeatInterval: {}, repeatQuantifier: {}, repeatUntil: {}, description: {}, lastUpdated: {}, created: {}",
					reminderId, plantSpeciesId, plantVarietyId, husbandryClassId, groundworkActivityId, purchaseItemId, husbandryId, showFrom, singleShot, repeatInterval, repeatQuantifier, repeatUntil, description, lastUpdated, created);
			// A repeated id means this row only adds another comment; the new Reminder copies the
			// previous one with the extra comment attached and replaces it.
			if (reminder != null && reminderId == reminder.getId()) {
				// additional comment
				LOGGER.debug("processResults_MySQL(): got additional comment for: {}", reminder);
				final Comment comment = new Comment(rs.getInt("commentId"), rs.getInt("ownerId"), "RM", rs.getDate("c.date").toLocalDate(),
						rs.getString("c.comment"), rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c.created").toLocalDateTime());
				LOGGER.debug("processResults_MySQL(): extra comment is: {}", comment);
				reminder = new Reminder(reminder, comment);
				continue;
			}
			// The id has changed, so the previous reminder is complete and is added before the new
			// one is started.
			if (reminder != null) {
				list.add(reminder);
			}
			// A null commentId marks the left join's row for a reminder that has no comments.
			final int commentIdInt = rs.getInt("c.commentId");
			if (rs.wasNull()) {
				reminder = new Reminder(reminderId, plantSpeciesId, plantVarietyId, husbandryClassId, groundworkActivityId, husbandryId, purchaseItemId, showFrom, singleShot,
						repeatInterval, repeatQuantifier, repeatUntil, description, lastUpdated, created);
				continue;
			}
			// The first comment row builds the Reminder with its comment in one step, and later
			// rows for the same id go through the copy branch above.
			final Comment comment = new Comment(commentIdInt, reminderId, "RM", rs.getDate("c.date").toLocalDate(),
					rs.getString("c.comment"), rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
					rs.getTimestamp("c.created").toLocalDateTime());
			LOGGER.debug("processResults_MySQL(): first comment is: {}", comment);
			reminder = new Reminder(reminderId, plantSpeciesId, plantVarietyId, husbandryClassId, groundworkActivityId, husbandryId, purchaseItemId, showFrom, singleShot,
					repeatInterval, repeatQuantifier, repeatUntil, description, lastUpdated, created, comment);
		}
		// The last reminder has no following row to add it, so it is added here; when there are no
		// rows, nothing is added and the list stays empty.
		if (reminder != null) {
			list.add(reminder);
		}
		LOGGER.traceExit(methodEntry);
		return list;
	}

	/**
	 * Same folding as processResults_MySQL, reading reminder columns by table-qualified label and
	 * comment columns by the c_ aliases set in buildSQL_hsqldb.
	 */
	private List<IReminder> processResults_hsqldb (final ResultSet rs) throws SQLException {
		final EntryMessage methodEntry = LOGGER.traceEntry("processResults_hsqldb()");
		final List<IReminder> list = new ArrayList<>();
		Reminder reminder = null;
		while (rs.next()) {
			// The reminder columns are read with the reminder table name as qualifier, not the d
			// alias used in the query.
			final int reminderId = rs.getInt("reminder.reminderId");
			final int plantSpeciesIdInt = rs.getInt("reminder.plantSpeciesId");
			final Integer plantSpeciesId = rs.wasNull() ? null : plantSpeciesIdInt;
			final int plantVarietyIdInt = rs.getInt("reminder.plantVarietyId");
			final Integer plantVarietyId = rs.wasNull() ? null : plantVarietyIdInt;
			final int husbandryClassIdInt = rs.getInt("reminder.husbandryClassId");
			final Integer husbandryClassId = rs.wasNull() ? null : husbandryClassIdInt;
			final int groundworkActivityIdInt = rs.getInt("reminder.groundWorkActivityId");
			final Integer groundworkActivityId = rs.wasNull() ? null : groundworkActivityIdInt;
			final int husbandryIdInt = rs.getInt("reminder.husbandryId");
			final Integer husbandryId = rs.wasNull() ? null : husbandryIdInt;
			final int purchaseItemIdInt = rs.getInt("reminder.purchaseItemId");
			final Integer purchaseItemId = rs.wasNull() ? null : purchaseItemIdInt;
			final LocalDate showFrom = rs.getDate("reminder.showFrom").toLocalDate();
			final boolean singleShot = rs.getBoolean("reminder.singleShot");
			final String repeatInterval = rs.getString("reminder.repeatInterval");
			final int repeatQuantifierInt = rs.getInt("reminder.repeatQuantifier");
			final Integer repeatQuantifier = rs.wasNull() ? null : repeatQuantifierInt;
			final LocalDate repeatUntil = (rs.getDate("reminder.repeatUntil") == null) ? null : rs.getDate("reminder.repeatUntil").toLocalDate();
			final String description = rs.getString("reminder.description");
			final LocalDateTime lastUpdated = rs.getTimestamp("reminder.lastUpdated").toLocalDateTime();
			final LocalDateTime created = rs.getTimestamp("reminder.created").toLocalDateTime();
			LOGGER.debug("reminderId: {}, plantSpeciesId: {}, plantVarietyId: {}, husbandryClassId: {}, groundWorkActivityId: {}, purchaseItemId: {}, husbandryId: {}, showFrom: {}, singleShot: {}, repeatInterval: {}, repeatQuantifier: {}, repeatUntil: {}, description: {}, lastUpdated: {}, created: {}",
					reminderId, plantSpeciesId, plantVarietyId, husbandryClassId, groundworkActivityId, purchaseItemId, husbandryId, showFrom, singleShot, repeatInterval, repeatQuantifier, repeatUntil, description, lastUpdated, created);
			if (reminder != null && reminderId == reminder.getId()) {
				// additional comment
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", reminder);
				final Comment comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "RM", rs.getDate("c_date").toLocalDate(),
						rs.getString("c_comment"), rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);
				reminder = new Reminder(reminder, comment);
				continue;
			}
			if (reminder != null) {
				list.add(reminder);
			}
			final int commentIdInt = rs.getInt("c_commentId");
			if (rs.wasNull()) {
				reminder = new Reminder(reminderId, plantSpeciesId, plantVarietyId, husbandryClassId, groundworkActivityId, husbandryId, purchaseItemId, showFrom, singleShot,
						repeatInterval, repeatQuantifier, repeatUntil, description, lastUpdated, created);
				continue;
			}
			final Comment comment = new Comment(commentIdInt, reminderId, "RM", rs.getDate("c_date").toLocalDate(),
					rs.getString("c_comment"), rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
					rs.getTimestamp("c_created").toLocalDateTime());
			LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);
			reminder = new Reminder(reminderId, plantSpeciesId, plantVarietyId, husbandryClassId, groundworkActivityId, husbandryId, purchaseItemId, showFrom, singleShot,
					repeatInterval, repeatQuantifier, repeatUntil, description, lastUpdated, created, comment);
		}
		if (reminder != null) {
			list.add(reminder);
		}
		LOGGER.traceExit(methodEntry);
		return list;
	}

	/**
	 * Same folding again, reading every column by the d_ and c_ aliases that buildSQL_MSSQLServer
	 * assigns.
	 */
	private List<IReminder> processResults_MSSQLServer(final ResultSet rs) throws SQLException {
		final EntryMessage methodEntry = LOGGER.traceEntry("processResults_MSSQLServer()");
		final List<IReminder> list = new ArrayList<>();
		Reminder reminder = null;
		while (rs.next()) {
			// Nullable keys still use getInt followed by wasNull, as in the other two readers.
			final int reminderId = rs.getInt("d_reminderId");
			final int plantSpeciesIdInt = rs.getInt("d_plantSpeciesId");
			final Integer plantSpeciesId = rs.wasNull() ? null : plantSpeciesIdInt;
			final int plantVarietyIdInt = rs.getInt("d_plantVarietyId");
			final Integer plantVarietyId = rs.wasNull() ? null : plantVarietyIdInt;
			final int husbandryClassIdInt = rs.getInt("d_husbandryClassId");
			final Integer husbandryClassId = rs.wasNull() ? null : husbandryClassIdInt;
			final int groundworkActivityIdInt = rs.getInt("d_groundWorkActivityId");
			final Integer groundworkActivityId = rs.wasNull() ? null : groundworkActivityIdInt;
			final int husbandryIdInt = rs.getInt("d_husbandryId");
			final Integer husbandryId = rs.wasNull() ? null : husbandryIdInt;
			final int purchaseItemIdInt = rs.getInt("d_purchaseItemId");
			final Integer purchaseItemId = rs.wasNull() ? null : purchaseItemIdInt;
			final LocalDate showFrom = rs.getDate("d_showFrom").toLocalDate();
			final boolean singleShot = rs.getBoolean("d_singleShot");
			final String repeatInterval = rs.getString("d_repeatInterval");
			final int repeatQuantifierInt = rs.getInt("d_repeatQuantifier");
			final Integer repeatQuantifier = rs.wasNull() ? null : repeatQuantifierInt;
			final LocalDate repeatUntil = (rs.getDate("d_repeatUntil") == null) ? null : rs.getDate("d_repeatUntil").toLocalDate();
			final String description = rs.getString("d_description");
			final LocalDateTime lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
			final LocalDateTime created = rs.getTimestamp("d_created").toLocalDateTime();
			LOGGER.debug("reminderId: {}, plantSpeciesId: {}, plantVarietyId: {}, husbandryClassId: {}, groundWorkActivityId: {}, purchaseItemId: {}, husbandryId: {}, showFrom: {}, singleShot: {}, repeatInterval: {}, repeatQuantifier: {}, repeatUntil: {}, description: {}, lastUpdated: {}, created: {}",
					reminderId, plantSpeciesId, plantVarietyId, husbandryClassId, groundworkActivityId, purchaseItemId, husbandryId, showFrom, singleShot, repeatInterval, repeatQuantifier, repeatUntil, description, lastUpdated, created);
			if (reminder != null && reminderId == reminder.getId()) {
				// additional comment
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", reminder);
				final Comment comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "RM", rs.getDate("c_date").toLocalDate(),
						rs.getString("c_comment"), rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);
				reminder = new Reminder(reminder, comment);
				continue;
			}
			if (reminder != null) {
				list.add(reminder);
			}
			final int commentIdInt = rs.getInt("c_commentId");
			if (rs.wasNull()) {
				reminder = new Reminder(reminderId, plantSpeciesId, plantVarietyId, husbandryClassId, groundworkActivityId, husbandryId, purchaseItemId, showFrom, singleShot,
						repeatInterval, repeatQuantifier, repeatUntil, description, lastUpdated, created);
				continue;
			}
			final Comment comment = new Comment(commentIdInt, reminderId, "RM", rs.getDate("c_date").toLocalDate(),
					rs.getString("c_comment"), rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
					rs.getTimestamp("c_created").toLocalDateTime());
			LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);
			reminder = new Reminder(reminderId, plantSpeciesId, plantVarietyId, husbandryClassId, groundworkActivityId, husbandryId, purchaseItemId, showFrom, singleShot,
					repeatInterval, repeatQuantifier, repeatUntil, description, lastUpdated, created, comment);
		}
		if (reminder != null) {
			list.add(reminder);
		}
		LOGGER.traceExit(methodEntry);
		return list;
	}

	/**
	 * Loads all groundwork activities through their lister, presumably filling their cache, before
	 * the reminders are returned.
	 */
	private void populateGroundworkActivity () throws GNDBException {
		final EntryMessage methodEntry = LOGGER.traceEntry("populateGroundworkActivity()");
		new GroundworkActivityLister().load();
		LOGGER.traceExit(methodEntry);
	}

	private void populateHusbandryClass () throws GNDBException {
		final EntryMessage methodEntry = LOGGER.traceEntry("populateHusbandryClass()");
		new HusbandryClassLister().load();
		LOGGER.traceExit(methodEntry);
	}

	/**
	 * Takes the list of fresh reminders and the completeness flag, and either loads every species
	 * or only those whose keys the reminders hold.
	 */
	private void populatePlantSpecies (final List<IReminder> list, final boolean completeReminder) throws GNDBException {
		final EntryMessage methodEntry = LOGGER.traceEntry("populatePlantSpecies()");
		// After an unfiltered reminder fetch, a full species load is used instead of a key list.
		if (completeReminder) {
			new PlantSpeciesLister().fetch();
			return;
		}
		// Collects the species keys, dropping nulls, zero or negative values, and duplicates. For
		// example, [3, null, 3, 0, 8] gives [3, 8].
		final int[] ids = list.stream().
				map(r -> ((Reminder)r).getPlantSpeciesId()).
				filter(Objects::nonNull).
				mapToInt(Integer::intValue).
				filter(i -> i > 0).
				distinct().
				toArray();
		// With no usable keys the lister is never called, so an empty key filter is never issued.
		if (ids.length > 0) {
			new PlantSpeciesLister().id(ids).fetch();
		}
		LOGGER.traceExit(methodEntry);
	}

	private void populatePlantVariety (final List<IReminder> list, final boolean completeReminder) throws GNDBException {
		final EntryMessage methodEntry = LOGGER.traceEntry("populatePlantVariety()");
		if (completeReminder) {
			new PlantVarietyLister().fetch();
			return;
		}
		final int[] ids = list.stream().
				map(r -> ((Reminder)r).getPlantVarietyId()).
				filter(Objects::nonNull).
				mapToInt(Integer::intValue).
				filter(i -> i > 0).
				distinct().
				toArray();
		if (ids.length > 0) {
			new PlantVarietyLister().id(ids).fetch();
		}
		LOGGER.traceExit(methodEntry);
	}

	/**
	 * The husbandry loader is always called with false from fetch, so only its key-list path runs
	 * from there.
	 */
	private void populateHusbandry (final List<IReminder> list, final boolean completeReminder) throws GNDBException {
		final EntryMessage methodEntry = LOGGER.traceEntry("populateHusbandry()");
		if (completeReminder) {
			new HusbandryLister().fetch();
			return;
		}
		// Reminders with no husbandry give null and are filtered out before the keys are
		// de-duplicated.
		final int ids[] = list.stream().
				map(r -> ((Reminder)r).getHusbandryId()).
				filter(Objects::nonNull).
				mapToInt(Integer::intValue).
				filter(i -> i > 0).
				distinct().
				toArray();
		if (ids.length > 0) {
			new HusbandryLister().id(ids).fetch();
		}
		LOGGER.traceExit(methodEntry);
	}

	/**
	 * Collects the purchase item keys the same way and passes them to PurchaseItemLister.
	 */
	private void populatePurchaseItem (final List<IReminder> list, final boolean completeReminder) throws GNDBException {
		final EntryMessage methodEntry = LOGGER.traceEntry("populatePurchaseItem()");
		// fetch passes false here, so this full-load branch is not taken from fetch.
		if (completeReminder) {
			new PurchaseLister().fetch();
			return;
		}
		final int[] ids = list.stream().
				map(r -> ((Reminder)r).getPurchaseItemId()).
				filter(Objects::nonNull).
				mapToInt(Integer::intValue).
				filter(i -> i > 0).
				distinct().
				toArray();
		if (ids.length > 0) {
			new PurchaseItemLister().id(ids).fetch();
		}
		LOGGER.traceExit(methodEntry);
	}

	/*
	 * clear cache and mark it as incomplete
	 */
	void clear () {
		// Both steps are needed: emptying the map without resetting the flag would let a
		// cache-complete check treat an empty cache as the whole table.
		MySQLCache.cacheReminder.clear();
		MySQLCache.completeReminder = false;
	}

	/*
	 * id methods
	 */
	ReminderLister id(final int... ids) {
		// Selects reminders by their own keys; the DBKeyHandler records the ids and the same flag
		// update follows.
		this.useReminder.id(ids);
		// The or keeps useWhere raised by earlier filters, and a call that leaves the handler
		// unused does not raise it by itself.
		this.useWhere = this.useWhere || this.useReminder.isUsed();
		return this;
	}

	@Override
	public IReminderLister reminder(final IReminder... item) {
		// Each entity setter stores items in its handler, which yields their keys when the SQL is
		// built; the list overloads behave the same way.
		this.useReminder.item(item);
		this.useWhere = this.useWhere || this.useReminder.isUsed();
		return this;
	}

	@Override
	public IReminderLister reminder(final List<IReminder> list) {
		this.useReminder.item(list);
		this.useWhere = this.useWhere || this.useReminder.isUsed();
		return this;
	}

	@Override
	public IReminderLister groundworkActivity(final IGroundworkActivity... item) {
		// Repeated calls on the same handler before a fetch rely on DBKeyHandler to merge or
		// replace the keys; this class only re-evaluates useWhere.
		this.useGroundworkActivity.item(item);
		this.useWhere = this.useWhere || this.useGroundworkActivity.isUsed();
		return this;
	}

	@Override
	public IReminderLister groundworkActivity(final List<IGroundworkActivity> list) {
		this.useGroundworkActivity.item(list);
		this.useWhere = this.useWhere || this.useGroundworkActivity.isUsed();
		return this;
	}

	@Override
	public IReminderLister husbandryClass(final IHusbandryClass... item) {
		this.useHusbandryClass.item(item);
		this.useWhere = this.useWhere || this.useHusbandryClass.isUsed();
		return this;
	}

	@Override
	public IReminderLister husbandryClass(final List<IHusbandryClass> list) {
		this.useHusbandryClass.item(list);
		this.useWhere = this.useWhere || this.useHusbandryClass.isUsed();
		return this;
	}

	@Override
	public IReminderLister plantSpecies(final IPlantSpecies... item) {
		this.usePlantSpecies.item(item);
		this.useWhere = this.useWhere || this.usePlantSpecies.isUsed();
		return this;
	}

	@Override
	public IReminderLister plantSpecies(final List<IPlantSpecies> list) {
		this.usePlantSpecies.item(list);
		this.useWhere = this.useWhere || this.usePlantSpecies.isUsed();
		return this;
	}

	@Override
	public IReminderLister plantVariety(final IPlantVariety... item) {
		this.usePlantVariety.item(item);
		this.useWhere = this.useWhere || this.usePlantVariety.isUsed();
		return this;
	}

	@Override
	public IReminderLister plantVariety(final List<IPlantVariety> list) {
		this.usePlantVariety.item(list);
		this.useWhere = this.useWhere || this.usePlantVariety.isUsed();
		return this;
	}

	@Override
	public IReminderLister husbandry(final IHusbandry... item) {
		this.useHusbandry.item(item);
		this.useWhere = this.useWhere || this.useHusbandry.isUsed();
		return this;
	}

	@Override
	public IReminderLister husbandry(final List<IHusbandry> list) {
		this.useHusbandry.item(list);
		this.useWhere = this.useWhere || this.useHusbandry.isUsed();
		return this;
	}

	@Override
	public IReminderLister purchaseItem(final IPurchaseItem... item) {
		this.usePurchaseItem.item(item);
		this.useWhere = this.useWhere || this.usePurchaseItem.isUsed();
		return this;
	}

	@Override
	public IReminderLister purchaseItem(final List<IPurchaseItem> list) {
		this.usePurchaseItem.item(list);
		this.useWhere = this.useWhere || this.usePurchaseItem.isUsed();
		return this;
	}

	@Override
	public IReminderLister fromShowFrom(final LocalDate date) {
		// A null date is ignored and leaves any bound set earlier in place; the other three date
		// setters follow the same rule.
		if (date == null) {
			return this;
		}
		this.fromShowFrom = date;
		this.useFromShowFrom = true;
		this.useWhere = true;
		return this;
	}

	@Override
	public IReminderLister toShowFrom(final LocalDate date) {
		if (date == null) {
			return this;
		}
		this.toShowFrom = date;
		this.useToShowFrom = true;
		this.useWhere = true;
		return this;
	}

	@Override
	public IReminderLister fromRepeatUntil(final LocalDate date) {
		if (date == null) {
			return this;
		}
		this.fromRepeatUntil = date;
		this.useFromRepeatUntil = true;
		this.useWhere = true;
		return this;
	}

	@Override
	public IReminderLister toRepeatUntil(final LocalDate date) {
		if (date == null) {
			return this;
		}
		this.toRepeatUntil = date;
		this.useToRepeatUntil = true;
		this.useWhere = true;
		return this;
	}

	/**
	 * Dumps every cached reminder to Reminder.json in resourceDir as an object with JsonMode DUMP,
	 * JsonNBClass Reminder, and a values array.
	 */
	void toJson(final JsonBuilderFactory factory, final JsonWriterFactory writerFactory, final File resourceDir) throws GNDBException {
		// Clearing useWhere makes the fetch below skip buildCommonSQL, so the query reads the
		// whole table and the cache is marked complete if any rows come back.
		this.useWhere = false;
		fetch();
		final JsonArrayBuilder jab = factory.createArrayBuilder();
		// The cache is iterated rather than fetch's returned list, so reminders cached earlier are
		// written too, each serialised by Reminder.toJson.
		for (final IReminder reminder : MySQLCache.cacheReminder.values()) {
			jab.add(((Reminder) reminder).toJson(factory));
		}
		final JsonObjectBuilder job = factory.createObjectBuilder();
		job.add("JsonMode", "DUMP");
		job.add("JsonNBClass", "Reminder");
		job.add("values", jab);
		// A FileWriter with append set to false replaces any earlier Reminder.json, and closing
		// the JsonWriter also closes the FileWriter.
		try (final JsonWriter jw = writerFactory.createWriter(
		     new FileWriter (new File(resourceDir, "Reminder.json"), false))) {
			jw.writeObject(job.build());
		} catch (final IOException e) {
			LOGGER.error("toJson(): IOException", e);
			throw new GNDBException(e);
		}
	}

}
