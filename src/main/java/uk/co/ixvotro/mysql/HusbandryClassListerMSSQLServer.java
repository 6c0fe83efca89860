/*
 * Loads all husbandry classes, each with its comments of owner type 'HC', into the shared
 * MySQLCache map when that cache is flagged invalid, for a SQL Server connection. load() checks
 * the database kind and the flag, runs the left-join query from buildSQL, and passes the result
 * set to processResults. processResults folds consecutive rows with the same id into one
 * HusbandryClass that carries every comment found on those rows. The finished list is added to the
 * cache keyed by id.
 */
package uk.co.ixvotro.mysql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;

/**
 * Lister which reads the husbandry class table with its comments fetched via a left join (MS SQL Server).
 */
class HusbandryClassListerMSSQLServer {
	private static final Logger LOGGER = LogManager.getLogger();

	HusbandryClassListerMSSQLServer() {
	}

	/**
	 * Load husbandry classes into the cache if the cache is marked invalid.
	 * @throws GNDBException if the database query fails
	 */
	void load() throws GNDBException {
		EntryMessage entry = LOGGER.traceEntry("load()");
		// Only a MSSQLServer connection is accepted; any other kind throws IllegalStateException
		// before the database is touched.
		if (DBConnection.RDBMS_ENUM.MSSQLServer != DBConnection.DB_IN_USE) {
			LOGGER.debug("HusbandryClassListerMSSQLServer called for " + DBConnection.DB_IN_USE.name());
			throw new IllegalStateException("HusbandryClassListerMSSQLServer called for " + DBConnection.DB_IN_USE.name());
		}
		// A false flag means the cache is taken as current, so no query is run.
		if (!MySQLCache.invalidHusbandryClass) {
			LOGGER.traceExit(entry);
			return;
		}
		List<HusbandryClass> list = new ArrayList<>();
		String sql = buildSQL();
		LOGGER.debug("load(): query: {}", sql);
		// try-with-resources closes the result set, statement and connection in reverse order,
		// even when processResults throws.
		try (Connection dbHandle = DBConnection.getConnection();
				Statement stmt = dbHandle.createStatement();
				ResultSet rset = stmt.executeQuery(sql);) {
			list = processResults(rset);
		} catch (SQLException e) {
			LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(),
					e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}

		// putIfAbsent leaves any entry already cached under the same id in place rather than
		// replacing it.
		for (HusbandryClass hc : list) {
			MySQLCache.cacheHusbandryClass.putIfAbsent(hc.getId(), hc);
		}
		LOGGER.traceExit(entry);
	}

	private String buildSQL() {
		// Every column gets a d_ or c_ alias, so the two tables' lastUpdated and created columns
		// do not clash and processResults can read each one by its alias. Ordering by id after the
		// lower-cased name keeps each class's rows together even when two classes share a name,
		// and c_date orders the comments within a class.
		String sql = "select d.husbandryClassId as d_husbandryClassId, d.name as d_name, d.description as d_description, d.terminal as d_terminal, d.lastUpdated as d_lastUpdated, d.created as d_created,  c.* from husbandryclass as d "
				+ "left join " + "(select commentId as c_commentId, " + "ownerId as c_ownerId, " + "date as c_date, "
				+ "comment as c_comment, " + "lastUpdated as c_lastUpdated, " + "created as c_created "
				+ "from comment where ownerType = 'HC') as c " + "on d.husbandryClassId = c_ownerId "
				+ " order by LOWER(d.name), d.husbandryClassId, c_date"; // case insensitive
		return sql;
	}

	private List<HusbandryClass> processResults(ResultSet rset) throws SQLException {
		EntryMessage entry = LOGGER.traceEntry("processResults_MSSQLServer()");
		List<HusbandryClass> list = new ArrayList<>();
		HusbandryClass currHC = null;
		// Trace: rows (5, comment 1), (5, comment 2), (7, no comment) build class 5 with one
		// comment, then extend it with the second. Class 5 is added to the list when 7 arrives,
		// and class 7 is added after the loop.
		while (rset.next()) {
			int husbandryClassId = rset.getInt("d_husbandryClassId");
			String name = rset.getString("d_name");
			String description = rset.getString("d_description");
			boolean terminal = rset.getBoolean("d_terminal");
			LocalDateTime lastUpdated = rset.getTimestamp("d_lastUpdated").toLocalDateTime();
			LocalDateTime created = rset.getTimestamp("d_created").toLocalDateTime();

			LOGGER.debug(
					"processResults_MSSQLServer(): husbandryClassId: {},  name: {}, description: {}, terminal: {}, lastUpdated: {}, created: {}",
					husbandryClassId, name, description, terminal, lastUpdated, created);

			// A repeated husbandry class id means another comment for the current husbandry class
			if (currHC != null && husbandryClassId == currHC.getId()) {
				LOGGER.debug("processResults_MSSQLServer(): got additional comment for: {}", currHC);
				Comment comment = new Comment(rset.getInt("c_commentId"), rset.getInt("c_ownerId"), "HC",
						rset.getDate("c_date").toLocalDate(), rset.getString("c_comment"),
						rset.getTimestamp("c_lastUpdated").toLocalDateTime(), rset.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_MSSQLServer(): extra comment is: {}", comment);
				// The variable is reassigned to the new object, so any later row for the same id
				// extends the object that already holds this comment.
				currHC = new HusbandryClass(currHC, comment);
				continue;
			}

			// The previous class is complete here, because rows are grouped by id and a different
			// id has arrived.
			if (currHC != null) {
				list.add(currHC);
			}

			// The left join fills the comment columns with nulls when a class has none; getInt
			// returns 0 for null, so wasNull is what tells the two cases apart.
			int c_commentId = rset.getInt("c_commentId");
			if (rset.wasNull()) {
				// no comment associated with the husbandry class
				currHC = new HusbandryClass(husbandryClassId, name, description, terminal, lastUpdated, created);
			} else {
				// first comment
				Comment comment = new Comment(c_commentId, husbandryClassId, "HC", rset.getDate("c_date").toLocalDate(),
						rset.getString("c_comment"), rset.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rset.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_MSSQLServer(): first comment is: {}", comment);
				currHC = new HusbandryClass(husbandryClassId, name, description, terminal, lastUpdated, created, comment);
			}
		}
		// The last class has no following row to push it into the list, so it is added here. An
		// empty result leaves currHC null and returns an empty list.
		if (currHC != null) {
			list.add(currHC);
		}
		LOGGER.traceExit(entry);
		return list;
	}

}
