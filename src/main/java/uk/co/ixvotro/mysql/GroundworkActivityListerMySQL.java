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
 * class for loading GroundworkActivities into cache from MySQL or MariaDB.
 * Called from GroundworkActivityLister.
 */
class GroundworkActivityListerMySQL {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 *  load(), see GroundworkActivityLister for javadoc
	 * 
	 */
	void load() throws GNDBException {
		EntryMessage entryMsg = LOGGER.traceEntry("load()");

		// MySQL and MariaDB share this query and these column labels, and every other database is
		// rejected.
		if(DB_IN_USE != RDBMS_ENUM.MySQL && DB_IN_USE != RDBMS_ENUM.MariaDB) {
			LOGGER.debug("GroundworkActivityListerMySQL called for " + DB_IN_USE.name());
			throw new IllegalStateException("GroundworkActivityListerMySQL called for " + DB_IN_USE.name());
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
				groundworkActivityFromMySQLList = processResults_MySQL(rs);
			} catch (SQLException ex) {
				LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
				// The database error is wrapped in GNDBException, keeping its code and SQLState,
				// and the cache is not changed.
				throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());

			}

			//put data in cache so we dont reload it all too often
			//could do this in processResults if only one table
			for (GroundworkActivity groundworkActivityFromMySQL : groundworkActivityFromMySQLList) {	

				// putIfAbsent never overwrites an id already present in the cache.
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
		// The comment columns keep their plain names here and are read as "c.name" labels, which
		// relies on the MySQL and MariaDB drivers accepting table-alias qualified column labels.
		// The ORDER BY keeps each activity's rows together, and its comments by date.
		String query = "select d.*, c.* from groundworkactivity as d left join (select * from comment where ownerType = 'GA') as c on d.groundWorkActivityId = c.ownerId  order by LOWER(d.name), d.groundWorkActivityId, c.date";
		return query;
	}

	/**
	 * process result set
	 * 
	 * @param rs from execution of query, as built in buildSQL()
	 * @return List&lt;GroundworkActivity&gt; contains all the rows / sub rows from the table in the db
	 * @throws SQLException for database errors
	 */
	private List<GroundworkActivity> processResults_MySQL(ResultSet rs) throws SQLException {
		EntryMessage entryMsg = LOGGER.traceEntry("processResults_MySQL()");
		List<GroundworkActivity> groundworkActivityFromMySQLList = new ArrayList<>();
		GroundworkActivity groundworkActivity_prev = null;			// for building a comments record
		//build list of results from the SQL ResultSet rs
		while (rs.next()) {
			int groundworkActivityId = rs.getInt("d.groundWorkActivityId");
			String name = rs.getString("d.name");
			String description = rs.getString("d.description");
			LocalDateTime lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("d.created").toLocalDateTime();
			
			LOGGER.debug("processResults_MySQL(): name: {}, description: {}, lastUpdated: {}, created: {}", name, description, lastUpdated, created);

			// Consecutive rows with the same id are the same activity with one more comment. This
			// holds because the ORDER BY groups rows by activity, sorting by id after the name.
			if (groundworkActivity_prev != null && (groundworkActivityId == groundworkActivity_prev.getId())) {
				//another row for the same groundworkActivity holds a further comment
				//so add comment to the one we were creating...
				LOGGER.debug("processResults_MySQL(): got additional comment for: {}", groundworkActivity_prev);
				Comment comment = new Comment(rs.getInt("c.commentId"), rs.getInt("c.ownerId"), "GA",
					rs.getDate("c.date").toLocalDate(), rs.getString("c.comment"),
					rs.getTimestamp("c.lastUpdated").toLocalDateTime(), rs.getTimestamp("c.created").toLocalDateTime());
				LOGGER.debug("processResults_MySQL(): extra comment is: {}", comment);
				groundworkActivity_prev = new GroundworkActivity(groundworkActivity_prev, comment);
			} else {
				// this is the start of next groundworkActivity so add groundworkActivity_prev to list...
				if (groundworkActivity_prev != null) groundworkActivityFromMySQLList.add(groundworkActivity_prev);

				// ...and create the new one for now
				int commentId = rs.getInt("c.commentId");
				// The left join gives null comment columns for an activity with no comments.
				// wasNull() checks the commentId just read, where getInt has returned 0.
				if (rs.wasNull()) {
					//no comment for this groundworkActivity yet
					groundworkActivity_prev = new GroundworkActivity(groundworkActivityId, name, description, lastUpdated, created);
				} else {
					Comment comment = new Comment(commentId, groundworkActivityId, "GA",
						rs.getDate("c.date").toLocalDate(), rs.getString("c.comment"),
						rs.getTimestamp("c.lastUpdated").toLocalDateTime(), rs.getTimestamp("c.created").toLocalDateTime());
					LOGGER.debug("processResults_MySQL(): first comment is: {}", comment);
					groundworkActivity_prev = new GroundworkActivity(groundworkActivityId, name, description, lastUpdated, created, comment);
				}
			}

		}
		// The last activity built is added here, since in the loop an activity is only added when
		// the next one starts. No rows means an empty list.
		if (groundworkActivity_prev != null) groundworkActivityFromMySQLList.add(groundworkActivity_prev);

		LOGGER.traceExit(entryMsg);
		return groundworkActivityFromMySQLList;
	}

}
