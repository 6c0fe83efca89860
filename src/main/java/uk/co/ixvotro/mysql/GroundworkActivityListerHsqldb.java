package uk.co.ixvotro.mysql;

import static uk.co.ixvotro.mysql.DBConnection.DB_IN_USE;
import static uk.co.ixvotro.mysql.MySQLCache.cacheGroundworkActivity;
import static uk.co.ixvotro.mysql.MySQLCache.invalidGroundworkActivity;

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

import uk.co.ixvotro.mysql.DBConnection.RDBMS_ENUM;
import uk.co.ixvotro.spi.GNDBException;

/**
 * class for loading GroundworkActivities into cache from Hsqldb, i.e. single query
 * Called from GroundworkActivityLister.
 *
 */
class GroundworkActivityListerHsqldb {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 *  load(), see GroundworkActivityLister for javadoc
	 * 
	 */
	void load() throws GNDBException {
		EntryMessage entryMsg = LOGGER.traceEntry("load()");

		// Each lister serves only its own database, so a call for any other one fails at once
		// instead of sending SQL in the wrong dialect.
		if(DB_IN_USE != RDBMS_ENUM.hsqldb) {
			LOGGER.debug("GroundworkActivityListerHsqldb called for " + DB_IN_USE.name());
			throw new IllegalStateException("GroundworkActivityListerHsqldb called for " + DB_IN_USE.name());
		}
		
		List<GroundworkActivity> groundworkActivityFromMySQLList;
		//check if cache is invalid
		if(invalidGroundworkActivity) {
			//only connect and read table once
			groundworkActivityFromMySQLList = new ArrayList<>();
			String query = buildSQL();
			LOGGER.debug("load(): query: {}", query);
	
			try (Connection conn = DBConnection.getConnection();
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(query);
			){
				groundworkActivityFromMySQLList = processResults_hsqldb(rs);
			} catch (SQLException ex) {
				LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
				// SQLException is wrapped in GNDBException with its error code and SQLState, so
				// callers see only the package's own exception. The cache is left untouched on
				// failure.
				throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());

			}

			//put data in cache so we dont reload it all too often
			//could do this in processResults if only one table
			for (GroundworkActivity groundworkActivityFromMySQL : groundworkActivityFromMySQLList) {	

				// putIfAbsent keeps any entry already in the cache for an id, so a reload does not
				// replace objects that are already cached.
				cacheGroundworkActivity.putIfAbsent(groundworkActivityFromMySQL.getId(), groundworkActivityFromMySQL);
			}
		}
		LOGGER.traceExit(entryMsg);
	}	// end of load()
	
	/**
	 * use left join to get data from one table and sub-objects at same time. 
	 * Alternative is to get all groundworkActivity and then query for comments
	 * 
	 * @return SQL statement
	 */
	private String buildSQL() {
		// The comment columns are renamed with a c_ prefix in the subquery so they cannot clash
		// with the groundworkactivity columns of the same names, lastUpdated and created. The join
		// and the sort use these aliases.
		String query = "select d.*, c.* from groundworkactivity as d"
			+ " left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'GA') as c on d.groundWorkActivityId = c_ownerId "
			+ " order by LOWER(d.name), d.groundWorkActivityId, c_date";
		return query;
	}

	/**
	 * process result set
	 * 
	 * @param rs from execution of query, as built in buildSQL()
	 * @return List&lt;GroundworkActivity&gt; contains all the rows / sub rows from the table in the db
	 * @throws SQLException for database errors
	 */
	private List<GroundworkActivity> processResults_hsqldb(ResultSet rs) throws SQLException {
		EntryMessage entryMsg = LOGGER.traceEntry("processResults_hsqldb()");

		List<GroundworkActivity> groundworkActivityFromMySQLList = new ArrayList<>();
		GroundworkActivity groundworkActivity_prev = null;			// for building a comments record
		//build list of results from the SQL ResultSet rs
		while (rs.next()) {
			// Columns are read by table-qualified labels, not the d alias, because of how the join
			// labels the columns of d.*. Comment columns are read by the c_ aliases set in
			// buildSQL().
			int groundworkActivityId = rs.getInt("groundworkactivity.groundWorkActivityId");
			String name = rs.getString("groundworkactivity.name");
			String description = rs.getString("groundworkactivity.description");
			LocalDateTime lastUpdated = rs.getTimestamp("groundworkactivity.lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("groundworkactivity.created").toLocalDateTime();
			
			LOGGER.debug("processResults_hsqldb(): name: {}, description: {}, lastUpdated: {}, created: {}", name, description, lastUpdated, created);

			// Rows for one activity are adjacent because the query orders by LOWER(d.name) and
			// then by id, so grouping by a change of id relies on that order. Two activities whose
			// names differ only in case are kept apart by the id.
			if (groundworkActivity_prev != null && (groundworkActivityId == groundworkActivity_prev.getId())) {
				//another row for the same groundworkActivity holds a further comment
				//so add comment to the one we were creating...
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", groundworkActivity_prev);
				Comment comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "GA",
					rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
					rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);
				// Each further comment builds a new GroundworkActivity from the previous one plus
				// this comment, so the list holds only the last object built for each id.
				groundworkActivity_prev = new GroundworkActivity(groundworkActivity_prev, comment);
			} else {
				// this is the start of next groundworkActivity so add groundworkActivity_prev to list...
				if (groundworkActivity_prev != null) groundworkActivityFromMySQLList.add(groundworkActivity_prev);

				// ...and create the new one for now
				int commentId = rs.getInt("c_commentId");
				// wasNull() refers to the c_commentId just read, so it must come straight after
				// that getInt. With no comment the left join returns nulls for every c_ column and
				// getInt gives 0.
				if (rs.wasNull()) {
					//no comment for this groundworkActivity yet
					groundworkActivity_prev = new GroundworkActivity(groundworkActivityId, name, description, lastUpdated, created);
				} else {
					Comment comment = new Comment(commentId, groundworkActivityId, "GA",
						rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);
					groundworkActivity_prev = new GroundworkActivity(groundworkActivityId, name, description, lastUpdated, created, comment);
				}
			}

		}
		// The last activity is only added when a later row starts a new one, so it has to be added
		// here after the loop. An empty result set leaves prev null and returns an empty list.
		if (groundworkActivity_prev != null) groundworkActivityFromMySQLList.add(groundworkActivity_prev);

		LOGGER.traceExit(entryMsg);
		return groundworkActivityFromMySQLList;
	}

}
