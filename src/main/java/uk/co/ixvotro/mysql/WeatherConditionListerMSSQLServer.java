/*
 * Loads all weather conditions, each with its comments, from MS SQL Server into
 * MySQLCache.cacheWeatherCondition. load refuses to run for any other DBConnection.DB_IN_USE value
 * and queries only while MySQLCache.invalidWeatherCondition is set. processResults then merges the
 * rows of each condition into one WeatherCondition. Entries already cached under an id are kept,
 * and the invalid flag is not cleared here.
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
 * Implementation specific WeatherCondition load/fetch for MS SQL Server
 *
 */
class WeatherConditionListerMSSQLServer {
	private static final Logger LOGGER	= LogManager.getLogger();
	
	void load() throws GNDBException {
		EntryMessage methodParms	= LOGGER.traceEntry("load()");
		
		// A mismatched database type ends in an unchecked IllegalStateException rather than
		// GNDBException.
		if ( DBConnection.DB_IN_USE != DBConnection.RDBMS_ENUM.MSSQLServer ) {
			LOGGER.debug("WeatherConditionListerMSSQLServer called for " +  DBConnection.DB_IN_USE.name());
			throw new IllegalStateException("WeatherConditionListerMSSQLServer called for " +  DBConnection.DB_IN_USE.name());			
		}
		
		if ( MySQLCache.invalidWeatherCondition ) {
			List<WeatherCondition>	weatherConditions	= new ArrayList<>();

			String query	= buildSQL();
			
			LOGGER.debug("load(): query: {}", query);
			
			// All three JDBC resources close automatically. A SQLException becomes GNDBException
			// carrying its error code and SQL state, and no cache entries are added in that case.
			try ( Connection con	= DBConnection.getConnection();
				Statement statement	= con.createStatement();
				ResultSet	rset	= statement.executeQuery(query) ){
				weatherConditions	= processResults(rset);
			}
			catch ( SQLException e ) {
				LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
				
				throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
			}
			
			for ( WeatherCondition w : weatherConditions ) {
				// putIfAbsent does not overwrite, so an id already in the cache keeps its old
				// entry until clear empties the cache.
				MySQLCache.cacheWeatherCondition.putIfAbsent(w.getId(), w);
			}
		}
		
		LOGGER.traceExit(methodParms);
	}

	private String buildSQL() {
		// Condition columns get d_ aliases and comment columns c_ aliases, so lastUpdated and
		// created from both tables can be read by distinct labels. Ordering by name, id, then
		// comment date keeps each condition's rows adjacent, which processResults needs.
		String query	= "select d.weatherConditionId as d_weatherConditionId, d.name as d_name, d.description as d_description, d.lastUpdated as d_lastUpdated, d.created as d_created,  c.* from weathercondition as d left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'WC') as c on d.weatherConditionId = c_ownerId "
				+ " order by LOWER(d.name), d.weatherConditionId, c_date";
		return query;
	}

	/**
	 * Walks the sorted rows and keeps one condition in progress, finishing it when the id changes
	 * or the rows run out. For example, ids 2, 2, 9 give condition 2 with two comments followed by
	 * condition 9.
	 */
	private List<WeatherCondition> processResults(ResultSet rset) throws SQLException {
		EntryMessage methodParms	= LOGGER.traceEntry("processResults_MySQL()");
		
		List<WeatherCondition>	weatherConditions	= new ArrayList<>();
		
		WeatherCondition	currentWeatherCondition	= null;
		
		int weatherConditionId;
		String name;
		String description;
		LocalDateTime	lastUpdated;
		LocalDateTime	created;

		while ( rset.next() ) {
			weatherConditionId	= rset.getInt("d_weatherConditionId");
			name	= rset.getString("d_name");
			description	= rset.getString("d_description");
			lastUpdated	= rset.getTimestamp("d_lastUpdated").toLocalDateTime();
			created	= rset.getTimestamp("d_created").toLocalDateTime();
			LOGGER.debug("processResults_MSSQLServer(): weatherConditionId: {}, name: {}, description: {}, lastUpdated: {}, created: {}", weatherConditionId, name, description, lastUpdated, created);
			
			// The same id appears again only when the condition has more than one comment, so this
			// row always carries a comment.
			if ( currentWeatherCondition != null && weatherConditionId == currentWeatherCondition.getId() ) {
				LOGGER.debug("processResults_MSSQLServer(): got additional comment for: {}", currentWeatherCondition);
				Comment	c	= new Comment(rset.getInt("c_commentId")
						, rset.getInt("c_ownerId")
						, "WC"
						, rset.getDate("c_date").toLocalDate()
						, rset.getString("c_comment")
						, rset.getTimestamp("c_lastUpdated").toLocalDateTime()
						, rset.getTimestamp("c_created").toLocalDateTime()
					);
				LOGGER.debug("processResults_MSSQLServer(): extra comment is: {}", c);
				
				// The condition in progress is replaced by one built from it and the new comment.
				currentWeatherCondition	= new WeatherCondition(currentWeatherCondition, c);
			}
			else {
				if ( currentWeatherCondition != null ) {
					weatherConditions.add(currentWeatherCondition);
				}
				
				// A null comment id, seen through wasNull because getInt gives 0, marks a
				// condition with no comments at all.
				int c_commentId	= rset.getInt("c_commentId");
				if ( rset.wasNull() ) {
					currentWeatherCondition	= new WeatherCondition(weatherConditionId, name, description, lastUpdated, created);
				}
				else {
					Comment	c	= new Comment(c_commentId
							, weatherConditionId
							, "WC"
							, rset.getDate("c_date").toLocalDate()
							, rset.getString("c_comment")
							, rset.getTimestamp("c_lastUpdated").toLocalDateTime()
							, rset.getTimestamp("c_created").toLocalDateTime()
						);
					LOGGER.debug("processResults_MSSQLServer(): first comment is: {}", c);
					
					currentWeatherCondition	= new WeatherCondition(weatherConditionId, name, description, lastUpdated, created, c);
				}
			}
		}
		// The final condition is added after the loop, since no later id change adds it.
		if ( currentWeatherCondition != null ) {
			weatherConditions.add(currentWeatherCondition);
		}

		LOGGER.traceExit(methodParms);
		return weatherConditions;
	}
}
