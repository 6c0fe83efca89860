/*
 * Loads weather conditions with their comments from MySQL or MariaDB into
 * MySQLCache.cacheWeatherCondition. load checks that DBConnection.DB_IN_USE is one of those two,
 * and queries only while the cache is flagged invalid. processResults groups the left-join rows by
 * condition id, one WeatherCondition per id with one Comment per joined row. Existing cache
 * entries win over newly read ones, and the flag is not reset here.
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
 * Implementation specific WeatherCondition load/fetch for MySQL/MariaDB
 *
 */
class WeatherConditionListerMySQL {
	private static final Logger LOGGER	= LogManager.getLogger();
	
	void load() throws GNDBException {
		EntryMessage methodParms	= LOGGER.traceEntry("load()");
		
		// Either MySQL or MariaDB is accepted; any other type gets an unchecked
		// IllegalStateException.
		if ( DBConnection.DB_IN_USE != DBConnection.RDBMS_ENUM.MySQL  && DBConnection.DB_IN_USE != DBConnection.RDBMS_ENUM.MariaDB) {
			LOGGER.debug("WeatherConditionListerMySQL called for " +  DBConnection.DB_IN_USE.name());
			throw new IllegalStateException("WeatherConditionListerMySQL called for " +  DBConnection.DB_IN_USE.name());			
		}
		
		if ( MySQLCache.invalidWeatherCondition ) {
			List<WeatherCondition>	weatherConditions	= new ArrayList<>();

			String query	= buildSQL();
			
			LOGGER.debug("load(): query: {}", query);
			
			// try-with-resources closes the connection, statement and result set. A failing query
			// is logged and rethrown as GNDBException with its error code and SQL state, leaving
			// the cache unchanged.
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
				// An id that is already cached is not replaced; only absent ids are stored.
				MySQLCache.cacheWeatherCondition.putIfAbsent(w.getId(), w);
			}
		}
		
		LOGGER.traceExit(methodParms);
	}

	private String buildSQL() {
		// Ordering by name, id, then comment date keeps every row for one condition together, which the
		// grouping in processResults relies on.
		String query	= "select d.*, c.* from weathercondition as d left join (select * from comment where ownerType = 'WC') as c on d.weatherConditionId = c.ownerId "
				+ " order by LOWER(d.name), d.weatherConditionId, c.date";
		return query;
	}

	/**
	 * Merges adjacent rows for the same id into a single WeatherCondition, finishing each one when
	 * the next id differs and once more after the loop. For example, ids 3, 5, 5 give condition 3,
	 * then condition 5 with two comments.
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
			// Columns are read by alias-qualified names because the unaliased select returns
			// lastUpdated and created from both tables.
			weatherConditionId	= rset.getInt("d.weatherConditionId");
			name	= rset.getString("d.name");
			description	= rset.getString("d.description");
			lastUpdated	= rset.getTimestamp("d.lastUpdated").toLocalDateTime();
			created	= rset.getTimestamp("d.created").toLocalDateTime();
			LOGGER.debug("processResults_MySQL(): weatherConditionId: {}, name: {}, description: {}, lastUpdated: {}, created: {}", weatherConditionId, name, description, lastUpdated, created);
			
			// A repeated id means a further comment, since a condition without comments has only
			// one row, so the comment columns are filled here.
			if ( currentWeatherCondition != null && weatherConditionId == currentWeatherCondition.getId() ) {
				LOGGER.debug("processResults_MySQL(): got additional comment for: {}", currentWeatherCondition);
				Comment	c	= new Comment(rset.getInt("c.commentId")
						, rset.getInt("c.ownerId")
						, "WC"
						, rset.getDate("c.date").toLocalDate()
						, rset.getString("c.comment")
						, rset.getTimestamp("c.lastUpdated").toLocalDateTime()
						, rset.getTimestamp("c.created").toLocalDateTime()
					);
				LOGGER.debug("processResults_MySQL(): extra comment is: {}", c);
				
				currentWeatherCondition	= new WeatherCondition(currentWeatherCondition, c);
			}
			else {
				if ( currentWeatherCondition != null ) {
					weatherConditions.add(currentWeatherCondition);
				}
				
				// getInt yields 0 for null, so wasNull decides between a condition without
				// comments and one whose first comment is on this row.
				int c_commentId	= rset.getInt("c.commentId");
				if ( rset.wasNull() ) {
					currentWeatherCondition	= new WeatherCondition(weatherConditionId, name, description, lastUpdated, created);
				}
				else {
					Comment	c	= new Comment(c_commentId
							, weatherConditionId
							, "WC"
							, rset.getDate("c.date").toLocalDate()
							, rset.getString("c.comment")
							, rset.getTimestamp("c.lastUpdated").toLocalDateTime()
							, rset.getTimestamp("c.created").toLocalDateTime()
						);
					LOGGER.debug("processResults_MySQL(): first comment is: {}", c);
					
					currentWeatherCondition	= new WeatherCondition(weatherConditionId, name, description, lastUpdated, created, c);
				}
			}
		}
		// The loop adds a condition only when a new id follows, so the final one is added here.
		if ( currentWeatherCondition != null ) {
			weatherConditions.add(currentWeatherCondition);
		}

		LOGGER.traceExit(methodParms);
		return weatherConditions;
	}
}
