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
 * Lister which reads the husbandry class table with its comments fetched via a left join (hsqldb).
 */
class HusbandryClassListerHsqldb {
	private static final Logger LOGGER = LogManager.getLogger();

	HusbandryClassListerHsqldb() {
	}

	/**
	 * Load husbandry classes into the cache if the cache is marked invalid.
	 * @throws GNDBException if the database query fails
	 */
	void load() throws GNDBException {
		EntryMessage entry = LOGGER.traceEntry("load()");
		// Each lister builds SQL and reads columns by names that only its own database accepts, so
		// a mismatch fails fast here instead of producing an SQL error later.
		if (DBConnection.RDBMS_ENUM.hsqldb != DBConnection.DB_IN_USE) {
			LOGGER.debug("HusbandryClassListerHsqldb called for " + DBConnection.DB_IN_USE.name());
			throw new IllegalStateException("HusbandryClassListerHsqldb called for " + DBConnection.DB_IN_USE.name());
		}
		// Nothing is read while the cache is still valid, so calling load repeatedly costs one
		// flag test after the first successful load.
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
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}    

		for (HusbandryClass hc : list) {
			// putIfAbsent keeps any entry already cached under the same id, so a reload never
			// replaces an existing object. This method never clears the invalid flag.
			MySQLCache.cacheHusbandryClass.putIfAbsent(hc.getId(), hc);
		}
		LOGGER.traceExit(entry);
	}

	private String buildSQL() {
		/*
		 * The left join gets all the columns in the comment table prefixed with c_ so there are no clashes
		 */
		String sql = "select d.*, c.* from husbandryclass as d "
				   + "left join "
				   + "(select commentId as c_commentId, "
				   			+ "ownerId as c_ownerId, "
				   			+ "date as c_date, "
				   			+ "comment as c_comment, "
				   			+ "lastUpdated as c_lastUpdated, "
				   			+ "created as c_created "
				   			+ "from comment where ownerType = 'HC') as c "
				   + "on d.husbandryClassId = c_ownerId "
				   + " order by LOWER(d.name), d.husbandryClassId, c_date"; // case insensitive
		return sql;
	}
	
	private List<HusbandryClass> processResults(ResultSet rset) throws SQLException {
		EntryMessage entry = LOGGER.traceEntry("processResults_hsqldb()");
		List<HusbandryClass> list = new ArrayList<HusbandryClass>();
		HusbandryClass currHC = null;
		/*
		 * Each row holds a husbandry class followed by one of its comments.
		 * A husbandry class with several comments appears on several consecutive rows.
		 * A husbandry class without comments has nulls in all the comment columns.
		 */
		while (rset.next()) {
			// Columns are read under the table name rather than the alias d; the other listers use
			// d_ aliases or d-qualified names instead.
			int husbandryClassId = rset.getInt("husbandryclass.husbandryClassId");
			String name = rset.getString("husbandryclass.name");
			String description = rset.getString("husbandryclass.description");
			boolean terminal = rset.getBoolean("husbandryclass.terminal");
			// lastUpdated and created must be non-null in the husbandry class table, otherwise
			// toLocalDateTime throws NullPointerException.
			LocalDateTime lastUpdated = rset.getTimestamp("husbandryclass.lastUpdated").toLocalDateTime();
			LocalDateTime created = rset.getTimestamp("husbandryclass.created").toLocalDateTime();
			
			LOGGER.debug("processResults_hsqldb(): husbandryClassId: {},  name: {}, description: {}, terminal: {}, lastUpdated: {}, created: {}",
					husbandryClassId, name, description, terminal, lastUpdated, created);
			
			// A repeated id means this row only adds a comment, so the class columns read above
			// are ignored for it.
			if (currHC != null && husbandryClassId == currHC.getId()) {
				// Add another comment to the current husbandry class.
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", currHC);
				// The comment date and timestamps are converted without null checks, so on this
				// branch a comment row with a null date or timestamp throws NullPointerException.
				Comment comment =  new Comment(rset.getInt("c_commentId"), rset.getInt("c_ownerId"), "HC", 
										rset.getDate("c_date").toLocalDate(),
										rset.getString("c_comment"), rset.getTimestamp("c_lastUpdated").toLocalDateTime(),  
										rset.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);
				// A new HusbandryClass is built from the previous one plus the comment rather than
				// changing the existing object.
				currHC = new HusbandryClass(currHC, comment);
				continue;
			}
			
			// We are processing a new husbandry class not the same as the last one, so store the previous one
			if (currHC != null) {
				list.add(currHC);
			}
			
			// If there is no comment, there will be nulls for all the values in the sub select.
			int c_commentId = rset.getInt("c_commentId");
			// wasNull refers to the getInt just before it; getInt returns 0 for SQL NULL, so an id
			// of 0 alone cannot tell a missing comment from a real one.
			if (rset.wasNull()) {
				// This husbandry class has no comment, hence all comment values are null
				currHC = new HusbandryClass(husbandryClassId, name, description, terminal, lastUpdated, created);
			} else {
				//we have the first comment for this husbandry class
				Comment comment =  new Comment(c_commentId, husbandryClassId, "HC",
										rset.getDate("c_date").toLocalDate(),
										rset.getString("c_comment"), rset.getTimestamp("c_lastUpdated").toLocalDateTime(),  
										rset.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);
				currHC = new HusbandryClass(husbandryClassId, name, description, terminal, lastUpdated, created, comment);
			}
		}
		// The last class is only stored after the loop ends, because a class is added to the list
		// only when a different id follows it. An empty result returns an empty list.
		if (currHC != null) {
			list.add(currHC);
		}
		LOGGER.traceExit(entry);
		return list;
	}

}
