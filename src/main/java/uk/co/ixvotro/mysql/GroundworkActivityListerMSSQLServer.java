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
 * class for loading GroundworkActivities into cache from MSSQLServer.
 * Called from GroundworkActivityLister.
 */
class GroundworkActivityListerMSSQLServer {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 *  load(), see GroundworkActivityLister for javadoc
	 * 
	 */
	void load() throws GNDBException {
		EntryMessage entryMsg = LOGGER.traceEntry("load()");

		// Only MSSQLServer is accepted, since the SQL and the column labels are written for that
		// database.
		if(DB_IN_USE != RDBMS_ENUM.MSSQLServer) {
			LOGGER.debug("GroundworkActivityListerMSSQLServer called for " + DB_IN_USE.name());
			throw new IllegalStateException("GroundworkActivityListerMSSQLServer called for " + DB_IN_USE.name());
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
				groundworkActivityFromMySQLList = processResults_MSSQLServer(rs);
			} catch (SQLException ex) {
				LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
				// The SQLException is rethrown as GNDBException with its code and state, and no
				// cache update is made.
				throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());

			}

			//put data in cache so we dont reload it all too often
			//could do this in processResults if only one table
			for (GroundworkActivity groundworkActivityFromMySQL : groundworkActivityFromMySQLList) {	

				// putIfAbsent leaves existing cache entries in place, so objects already cached
				// for an id are kept.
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
		// Every column of d is aliased with a d_ prefix and the comment columns with a c_ prefix,
		// so the result set has no duplicate labels such as lastUpdated or created. The processing
		// code reads these aliases by name.
		String query = "select d.groundWorkActivityId as d_groundWorkActivityId, d.name as d_name, d.description as d_description, d.lastUpdated as d_lastUpdated, d.created as d_created,"
			+ "  c.* from groundworkactivity as d"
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
	private List<GroundworkActivity> processResults_MSSQLServer(ResultSet rs) throws SQLException {
		EntryMessage entryMsg = LOGGER.traceEntry("processResults_MSSQLServer()");

		List<GroundworkActivity> groundworkActivityFromMySQLList = new ArrayList<>();
		GroundworkActivity groundworkActivity_prev = null;			// for building a comments record
		//build list of results from the SQL ResultSet rs
		while (rs.next()) {
			// Column labels here must match the d_ and c_ aliases in buildSQL() exactly.
			int groundworkActivityId = rs.getInt("d_groundWorkActivityId");
			String name = rs.getString("d_name");
			String description = rs.getString("d_description");
			LocalDateTime lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("d_created").toLocalDateTime();
			
			LOGGER.debug("processResults_MSSQLServer(): name: {}, description: {}, lastUpdated: {}, created: {}", name, description, lastUpdated, created);

			// Grouping by a change of id works only if each activity's rows arrive together, which
			// the ORDER BY in buildSQL() gives by sorting on id after the name, so names that differ
			// only in case cannot break that grouping.
			if (groundworkActivity_prev != null && (groundworkActivityId == groundworkActivity_prev.getId())) {
				//another row for the same groundworkActivity holds a further comment
				//so add comment to the one we were creating...
				LOGGER.debug("processResults_MSSQLServer(): got additional comment for: {}", groundworkActivity_prev);
				Comment comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "GA",
					rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
					rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_MSSQLServer(): extra comment is: {}", comment);
				// The previous object is replaced by a new one carrying the extra comment, so only
				// the final object for each id goes into the list.
				groundworkActivity_prev = new GroundworkActivity(groundworkActivity_prev, comment);
			} else {
				// this is the start of next groundworkActivity so add groundworkActivity_prev to list...
				if (groundworkActivity_prev != null) groundworkActivityFromMySQLList.add(groundworkActivity_prev);

				// ...and create the new one for now
				int commentId = rs.getInt("c_commentId");
				// wasNull() must follow the getInt of c_commentId directly. A null there means the
				// left join found no comment, and getInt has returned 0.
				if (rs.wasNull()) {
					//no comment for this groundworkActivity yet
					groundworkActivity_prev = new GroundworkActivity(groundworkActivityId, name, description, lastUpdated, created);
				} else {
					Comment comment = new Comment(commentId, groundworkActivityId, "GA",
						rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_MSSQLServer(): first comment is: {}", comment);
					groundworkActivity_prev = new GroundworkActivity(groundworkActivityId, name, description, lastUpdated, created, comment);
				}
			}

		}
		// The final activity is added here because only the start of a new id adds the previous
		// one. No rows at all gives an empty list.
		if (groundworkActivity_prev != null) groundworkActivityFromMySQLList.add(groundworkActivity_prev);

		LOGGER.traceExit(entryMsg);
		return groundworkActivityFromMySQLList;
	}

}
