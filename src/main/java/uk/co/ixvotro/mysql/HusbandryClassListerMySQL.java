/*
 * Loads all husbandry classes, each with its 'HC' comments, into the shared MySQLCache map when
 * the cache is flagged invalid, for MySQL or MariaDB. load() validates the database kind and the
 * flag, runs the left-join query, and hands the rows to processResults. processResults merges
 * consecutive rows with the same id into one HusbandryClass holding all of its comments. Columns
 * are selected unaliased and read by labels qualified with the table aliases d and c.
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
 * Lister which reads the husbandry class table with its comments fetched via a left join (MySQL and MariaDB).
 */
class HusbandryClassListerMySQL {
	private static final Logger LOGGER = LogManager.getLogger();

	HusbandryClassListerMySQL() {
	}

	/**
	 * Load husbandry classes into the cache if the cache is marked invalid.
	 * @throws GNDBException if the database query fails
	 */
	void load() throws GNDBException {
		EntryMessage entry = LOGGER.traceEntry("load()");
		// Both MySQL and MariaDB are accepted; any other kind throws IllegalStateException.
		if ( DBConnection.RDBMS_ENUM.MySQL !=  DBConnection.DB_IN_USE && DBConnection.RDBMS_ENUM.MariaDB != DBConnection.DB_IN_USE) {
			LOGGER.debug("HusbandryClassListerMySQL called for " + DBConnection.DB_IN_USE.name());
			throw new IllegalStateException("HusbandryClassListerMySQL called for " + DBConnection.DB_IN_USE.name());
		}
		if (!MySQLCache.invalidHusbandryClass) {
			LOGGER.traceExit(entry);
			return;
		}
		List<HusbandryClass> list = new ArrayList<>();
		String sql = buildSQL();
		LOGGER.debug("load(): query: {}", sql);
		try (	Connection dbHandle = DBConnection.getConnection();
				Statement stmt = dbHandle.createStatement();
				ResultSet rset = stmt.executeQuery(sql); ) {
			list = processResults(rset);
		} catch (SQLException e) {
			LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
										e.getErrorCode(), e.getSQLState(), e.getMessage());
			// The wrapped GNDBException keeps the vendor error code and SQL state from the
			// SQLException.
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}    

		// Ids already in the cache keep their existing object, because putIfAbsent does not
		// overwrite.
		for (HusbandryClass hc : list) {
			MySQLCache.cacheHusbandryClass.putIfAbsent(hc.getId(), hc);
		}
		LOGGER.traceExit(entry);
	}

	private String buildSQL() {
		// The subquery keeps every comment column under alias c. Sorting by id after the
		// lower-cased name keeps one class's rows consecutive, which processResults relies on, and
		// c.date orders the comments within a class.
		String sql = "select d.*, c.* from husbandryclass as d "
				   + "left join "
				   + "(select * from comment where ownerType = 'HC') as c "
				   + "on d.husbandryClassId = c.ownerId "
				   + " order by LOWER(d.name), d.husbandryClassId, c.date"; // case insensitive
		return sql;
	}

	private List<HusbandryClass> processResults(ResultSet rset) throws SQLException {
		EntryMessage entry = LOGGER.traceEntry("processResults_MySQL()");
		List<HusbandryClass> list = new ArrayList<HusbandryClass>();
		HusbandryClass currHC = null;
		while (rset.next()) {
			// Labels are qualified with d. or c. because both sides have columns with the same
			// names, such as lastUpdated and created.
			int husbandryClassId = rset.getInt("d.husbandryClassId");
			String name = rset.getString("d.name");
			String description = rset.getString("d.description");
			boolean terminal = rset.getBoolean("d.terminal");
			LocalDateTime lastUpdated = rset.getTimestamp("d.lastUpdated").toLocalDateTime();
			LocalDateTime created = rset.getTimestamp("d.created").toLocalDateTime();
			
			LOGGER.debug("processResults_MySQL(): husbandryClassId: {},  name: {}, description: {}, terminal: {}, lastUpdated: {}, created: {}",
										husbandryClassId, name, description, terminal, lastUpdated, created);
			
			// A repeat of the current id means this row only adds another comment. For example,
			// two comments on class 3 give two rows with id 3.
			if (currHC != null && husbandryClassId == currHC.getId()) {
				// Add another comment to the current HusbandryClass.
				LOGGER.debug("processResults_MySQL(): got additional comment for: {}", currHC);
				Comment comment =  new Comment(rset.getInt("c.commentId"), rset.getInt("c.ownerId"), "HC", 
										rset.getDate("c.date").toLocalDate(),
										rset.getString("c.comment"), rset.getTimestamp("c.lastUpdated").toLocalDateTime(),  
										rset.getTimestamp("c.created").toLocalDateTime());
				LOGGER.debug("processResults_MySQL(): extra comment is: {}", comment);
				currHC = new HusbandryClass(currHC, comment);
				continue;
			}
			
			// We are processing a new HusbandryClass not the same as the last one, so store the previous one
			if (currHC != null) {
				list.add(currHC);
			}
			
			// When a class has no comments, the left join yields null here; getInt gives 0, and
			// wasNull detects the null.
			int c_commentId = rset.getInt("c.commentId");
			if (rset.wasNull()) {
				// This HusbandryClass has no comment, hence all comment values are null
				currHC = new HusbandryClass(husbandryClassId, name, description, terminal, lastUpdated, created);
			} else {
				Comment comment =  new Comment(c_commentId, husbandryClassId, "HC", 
										rset.getDate("c.date").toLocalDate(),
										rset.getString("c.comment"), rset.getTimestamp("c.lastUpdated").toLocalDateTime(),  
										rset.getTimestamp("c.created").toLocalDateTime());
				LOGGER.debug("processResults_MySQL(): first comment is: {}", comment);
				currHC = new HusbandryClass(husbandryClassId, name, description, terminal, lastUpdated, created, comment);
			}
		}
		// The final class is flushed here, since no later row triggers its addition. No rows at
		// all gives an empty list.
		if (currHC != null) {
			list.add(currHC);
		}
		LOGGER.traceExit(entry);
		return list;
	}

}
