package uk.co.ixvotro.mysql;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonWriter;
import jakarta.json.JsonWriterFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IWeatherCondition;
import uk.co.ixvotro.spi.IWeatherConditionLister;

final class WeatherConditionListerXX implements IWeatherConditionLister {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Filter on name...
	 */
	private boolean useName = false;
	private String[] nameList = new String[10];
	private int nameNext = 0;
	
	/**
	 * Filter on id...
	 */
	private boolean useId = false;
	private int[] idList = new int[10];
	private int idNext = 0;
	
	@Override
	public List<IWeatherCondition> fetch() throws GNDBException {
		final EntryMessage m = LOGGER.traceEntry("fetch()");
		
		/*
		 * Refresh full WeatherCondition cache if necessary...
		 */
		if(MySQLCache.invalidWeatherCondition) load();
		
		// With no filter set, every cached condition is returned, sorted by name with case
		// ignored.
		if(!this.useId && !this.useName) {
			/*
			 * Unfiltered fetch. Should be doable from local cache...
			 * Note this is just a clean-up really, all the real work is
			 * done behind the scenes...
			 */
			this.useId = false;
			this.idNext = 0;
			this.useName = false;
			this.nameNext = 0;
			MySQLCache.invalidWeatherCondition = false;
			/*
			 * ...and return, note that we sort the actual return values
			 * here...
			 */
			return MySQLCache.cacheWeatherCondition.values().stream()
				.sorted((a,b)->a.getName().compareToIgnoreCase(b.getName()))
				.collect(Collectors.toList());
		} else {
			/*
			 * Filtered fetch...
			 */
			final List<IWeatherCondition> list = new ArrayList<>();
			
			/*
			 * Optimise idList...
			 */
			this.idList = Arrays.copyOf(this.idList, this.idNext);

			if(this.useName) {
				/*
				 * Add ids which match our name list to our id list...
				 */
				this.nameList = Arrays.copyOf(this.nameList, this.nameNext);
				// Ids matched by name go first, ahead of any ids given directly. Name matching is
				// exact and case sensitive, unlike the sort order. Only names already held in the
				// cache can match, so a name with no row adds nothing.
				this.idList = IntStream.concat(
					MySQLCache.cacheWeatherCondition.values().stream()
						.filter(a -> Arrays.stream(this.nameList).anyMatch(n -> n.equals(a.getName())))
						.mapToInt(INotebookEntry::getKey),
					Arrays.stream(this.idList))
					.toArray();
			}				

			/*
			 * Note -- if we have multiple names that evaluate to the same
			 * underlying id, we will de-duplicate here, but that must be a rare
			 * case so don't bother special casing...
			 */			
			this.idList = Arrays.stream(this.idList)
				.distinct()
				.toArray();
			
			// An id with no cached entry is skipped, so the name sort below never sees a null.
			for (int i: this.idList) {
				final IWeatherCondition wc = MySQLCache.cacheWeatherCondition.get(i);
				if(wc != null) list.add(wc);
			}
			
			// All filters are reset after each fetch, so every fetch uses only the filters set
			// since the previous one.
			this.useId = false;
			this.idNext = 0;
			this.useName = false;
			this.nameNext = 0;
			MySQLCache.invalidWeatherCondition = false;
			
			LOGGER.traceExit(m);
			return list.stream()
				.sorted((a,b)->a.getName().compareToIgnoreCase(b.getName()))
				.collect(Collectors.toList());
		}
	}
	
	/**
	 * Fills the shared cache from a single joined query, but only while the cache is marked
	 * invalid. When it is valid, this does nothing.
	 */
	void load() throws GNDBException {
		final EntryMessage m = LOGGER.traceEntry("load()");
		
		if(MySQLCache.invalidWeatherCondition) {
			/*
			 * Run one query and process the results. Use left join to
			 * account for weather conditions without any comments...
			 */			
			final List<WeatherCondition> list = new ArrayList<>();
			final String qry;
			
			// The query text depends on the database in use. Any database type not listed ends the
			// load with a GNDBException before a connection is opened.
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				qry = this.buildSQL_MySQL();
				break;
			case hsqldb:
				qry = this.buildSQL_hsqldb();
				break;
			case MSSQLServer:
				qry = this.buildSQL_MSSQLServer();
				break;
			default:
				LOGGER.error("fetch(): no known rdbms");
				throw new GNDBException(new IllegalStateException("WeatherConditionLister: fetch(): no known RDBMS"));
			}
					
			LOGGER.debug("load(): query: {}", qry);
			
			try(
				Connection 		conn = DBConnection.getConnection();
				Statement		stmt = conn.createStatement()
			) {
				final ResultSet rs = stmt.executeQuery(qry);
				
				// The result reader must match the query chosen above, since each dialect labels
				// its columns differently.
				switch (DBConnection.DB_IN_USE) {
				case MariaDB:
				case MySQL:
					list.addAll(this.processResults_MySQL(rs));
					break;
				case hsqldb:
					list.addAll(this.processResults_hsqldb(rs));
					break;
				case MSSQLServer:
					list.addAll(this.processResults_MSSQLServer(rs));
					break;
				default:
					LOGGER.error("fetch(): no known rdbms");
					throw new GNDBException(new IllegalStateException("WeatherConditionLister: fetch(): no known RDBMS"));
				}

				stmt.close();
			} catch (SQLException e) {
				LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
				throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
			}

			list.forEach(d -> {
				// putIfAbsent keeps any entry already cached under the same id, so rows reloaded
				// here never replace existing objects. clear() is the only shown way to empty the
				// cache.
				MySQLCache.cacheWeatherCondition.putIfAbsent(d.getId(), d);
			});	
		}
		
		LOGGER.traceExit(m);		
	}
		
	/**
	 * Build SQL query for MySQL based RDBMSs.
	 */
	private String buildSQL_MySQL() {
		// MySQL and MariaDB return the columns under their table-qualified labels, such as d.name
		// and c.commentId, which processResults_MySQL relies on.
		return "select d.*, c.* from weathercondition as d left join (select * from comment where ownerType = 'WC') as c on d.weatherConditionId = c.ownerId "
				+ " order by LOWER(d.name), d.weatherConditionId, c.date"
		;		
	}

	/**
	 * Build SQL query for hsqldb based RDBMSs.
	 */
	private String buildSQL_hsqldb() {
		// hsqldb gets the comment columns under c_ prefixes, and processResults_hsqldb reads the
		// condition columns by their weathercondition.* labels. The column names here and in that
		// method must stay in step.
		return "select d.*, c.* from weathercondition as d left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'WC') as c on d.weatherConditionId = c_ownerId "
				+ " order by LOWER(d.name), d.weatherConditionId, c_date"
		;		
	}

	private String buildSQL_MSSQLServer() {
		// SQL Server gets every column under a d_ or c_ alias, and processResults_MSSQLServer
		// reads columns by exactly these names.
		return "select d.weatherConditionId as d_weatherConditionId, d.name as d_name, d.description as d_description, d.lastUpdated as d_lastUpdated, d.created as d_created,  c.* from weathercondition as d left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'WC') as c on d.weatherConditionId = c_ownerId "
				+ " order by LOWER(d.name), d.weatherConditionId, c_date"
		;		
	}

	private List<WeatherCondition> processResults_MySQL(final ResultSet rs) throws SQLException {
		final EntryMessage m = LOGGER.traceEntry("processResults_MySQL()");
		
		final List<WeatherCondition> list = new ArrayList<>();
		WeatherCondition weatherCondition = null;
		
		while(rs.next()) {
			final int weatherConditionId = rs.getInt("d.weatherConditionId");
			final String name = rs.getString("d.name");
			final String description = rs.getString("d.description");
			final LocalDateTime lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
			final LocalDateTime created = rs.getTimestamp("d.created").toLocalDateTime();
			
			LOGGER.debug("processResults_MySQL(): weatherConditionId: {}, name: {}, description: {}, lastUpdated: {}, created: {}", weatherConditionId, name, description, lastUpdated, created);
			
			// Rows arrive grouped by weather condition, because the query orders by name, then id,
			// then comment date. A change in id marks the start of a new entity, so grouping relies
			// on that ORDER BY. Two conditions whose names differ only in case are kept apart by
			// the id.
			if(weatherCondition != null && weatherConditionId == weatherCondition.getId()) {
				/*
				 * We already have a weatherCondition Object for this weatherCondition
				 * so we just need to add a comment...
				 */
				LOGGER.debug("processResults_MySQL(): got additional comment for: {}", weatherCondition);
				final Comment c = new Comment(
					rs.getInt("c.commentId"),
					rs.getInt("c.ownerId"),
					"WC",
					rs.getDate("c.date").toLocalDate(),
					rs.getString("c.comment"),
					rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
					rs.getTimestamp("c.created").toLocalDateTime()
				);
				LOGGER.debug("processResults_MySQL(): extra comment is: {}", c);

				// A fresh WeatherCondition is built from the previous one plus the extra comment.
				// The old instance is dropped rather than changed in place.
				weatherCondition = new WeatherCondition(weatherCondition, c);

			} else {
				/*
				 * New weatherCondition, new local WeatherCondition entity...
				 * When we add another WeatherCondition call, flush old data
				 */
				if(weatherCondition!=null) {
					list.add(weatherCondition);
				}
				
				/*
				 * Do we have comments?
				 */
				final int commentId = rs.getInt("c.commentId");
				// wasNull must be checked straight after getInt on the comment id. With the left
				// join, a condition with no comments gives one row whose comment columns are all
				// null, and getInt returns 0 for it.
				if(rs.wasNull()) {
					/*
					 * No comments!
					 */
					weatherCondition = new WeatherCondition(weatherConditionId, name, description, lastUpdated, created);
					
				} else {
					/*
					 * Account for at least one comment...
					 */
					final Comment c = new Comment(
						commentId,
						weatherConditionId,
						"WC",
						rs.getDate("c.date").toLocalDate(),
						rs.getString("c.comment"),
						rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c.created").toLocalDateTime()
					);
					LOGGER.debug("processResults_MySQL(): first comment is: {}", c);
					
					weatherCondition = new WeatherCondition(weatherConditionId, name, description, lastUpdated, created, c);
				}
			}
		}
		
		// The last group is never followed by a change of id, so it has to be added here. An empty
		// result gives an empty list.
		if(weatherCondition != null) {
			/*
			 * Flush final WeatherCondition...
			 */
			list.add(weatherCondition);
		}

		LOGGER.traceExit(m);
		return list;
	}
	
	private List<WeatherCondition> processResults_hsqldb(final ResultSet rs) throws SQLException {
		final EntryMessage m = LOGGER.traceEntry("processResults_hsqldb()");
		
		final List<WeatherCondition> list = new ArrayList<>();
		WeatherCondition weatherCondition = null;
		
		while(rs.next()) {
			final int weatherConditionId = rs.getInt("weathercondition.weatherConditionId");
			final String name = rs.getString("weathercondition.name");
			final String description = rs.getString("weathercondition.description");
			final LocalDateTime lastUpdated = rs.getTimestamp("weathercondition.lastUpdated").toLocalDateTime();
			final LocalDateTime created = rs.getTimestamp("weathercondition.created").toLocalDateTime();
			
			LOGGER.debug("processResults_hsqldb(): weatherConditionId: {}, name: {}, description: {}, lastUpdated: {}, created: {}", weatherConditionId, name, description, lastUpdated, created);
			
			if(weatherCondition != null && weatherConditionId == weatherCondition.getId()) {
				/*
				 * We already have a weatherCondition Object for this weatherCondition
				 * so we just need to add a comment...
				 */
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", weatherCondition);
				final Comment c = new Comment(
					rs.getInt("c_commentId"),
					rs.getInt("c_ownerId"),
					"WC",
					rs.getDate("c_date").toLocalDate(),
					rs.getString("c_comment"),
					rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
					rs.getTimestamp("c_created").toLocalDateTime()
				);
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", c);

				weatherCondition = new WeatherCondition(weatherCondition, c);

			} else {
				/*
				 * New weatherCondition, new local WeatherCondition entity...
				 * When we add another WeatherCondition call, flush old data
				 */
				if(weatherCondition!=null) {
					list.add(weatherCondition);
				}
				
				/*
				 * Do we have comments?
				 */
				final int commentId = rs.getInt("c_commentId");
				if(rs.wasNull()) {
					/*
					 * No comments!
					 */
					weatherCondition = new WeatherCondition(weatherConditionId, name, description, lastUpdated, created);
					
				} else {
					/*
					 * Account for at least one comment...
					 */
					final Comment c = new Comment(
						commentId,
						weatherConditionId,
						"WC",
						rs.getDate("c_date").toLocalDate(),
						rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime()
					);
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", c);
					
					weatherCondition = new WeatherCondition(weatherConditionId, name, description, lastUpdated, created, c);
				}
			}
		}
		
		if(weatherCondition != null) {
			/*
			 * Flush final WeatherCondition...
			 */
			list.add(weatherCondition);
		}

		LOGGER.traceExit(m);
		return list;
	}
	
	private List<WeatherCondition> processResults_MSSQLServer(final ResultSet rs) throws SQLException {
		final EntryMessage m = LOGGER.traceEntry("processResults_MSSQLServer()");
		
		final List<WeatherCondition> list = new ArrayList<>();
		WeatherCondition weatherCondition = null;
		
		while(rs.next()) {
			final int weatherConditionId = rs.getInt("d_weatherConditionId");
			final String name = rs.getString("d_name");
			final String description = rs.getString("d_description");
			final LocalDateTime lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
			final LocalDateTime created = rs.getTimestamp("d_created").toLocalDateTime();
			
			LOGGER.debug("processResults_hsqldb(): weatherConditionId: {}, name: {}, description: {}, lastUpdated: {}, created: {}", weatherConditionId, name, description, lastUpdated, created);
			
			if(weatherCondition != null && weatherConditionId == weatherCondition.getId()) {
				/*
				 * We already have a weatherCondition Object for this weatherCondition
				 * so we just need to add a comment...
				 */
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", weatherCondition);
				final Comment c = new Comment(
					rs.getInt("c_commentId"),
					rs.getInt("c_ownerId"),
					"WC",
					rs.getDate("c_date").toLocalDate(),
					rs.getString("c_comment"),
					rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
					rs.getTimestamp("c_created").toLocalDateTime()
				);
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", c);

				weatherCondition = new WeatherCondition(weatherCondition, c);

			} else {
				/*
				 * New weatherCondition, new local WeatherCondition entity...
				 * When we add another WeatherCondition call, flush old data
				 */
				if(weatherCondition!=null) {
					list.add(weatherCondition);
				}
				
				/*
				 * Do we have comments?
				 */
				final int commentId = rs.getInt("c_commentId");
				if(rs.wasNull()) {
					/*
					 * No comments!
					 */
					weatherCondition = new WeatherCondition(weatherConditionId, name, description, lastUpdated, created);
					
				} else {
					/*
					 * Account for at least one comment...
					 */
					final Comment c = new Comment(
						commentId,
						weatherConditionId,
						"WC",
						rs.getDate("c_date").toLocalDate(),
						rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime()
					);
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", c);
					
					weatherCondition = new WeatherCondition(weatherConditionId, name, description, lastUpdated, created, c);
				}
			}
		}
		
		if(weatherCondition != null) {
			/*
			 * Flush final WeatherCondition...
			 */
			list.add(weatherCondition);
		}

		LOGGER.traceExit(m);
		return list;
	}

	/**
	 * Empties the cache and marks it invalid, so the next fetch or toJson reloads it from the
	 * database.
	 */
	void clear() {
		MySQLCache.cacheWeatherCondition.clear();
		MySQLCache.invalidWeatherCondition = true;
		MySQLCache.completeWeatherCondition = false;
	}

	IWeatherConditionLister id(int... ids) {
		this.useId = true;
		// Grows the array with ten spare slots when the new ids would fill it. For example, with
		// length 10, idNext 8 and 3 ids, the test 11 >= 10 grows the array to 23. The >= also
		// grows it when the ids would fill it exactly.
		if(this.idNext + ids.length >= this.idList.length) {
			this.idList = Arrays.copyOf(this.idList, this.idList.length + ids.length + 10);
		}
		for (int i : ids) {
			this.idList[idNext++] = i;
		}
		return this;
	}
	
	@Override
	public IWeatherConditionLister name(String... names) {
		if(names == null) return this;
		if(names.length == 0) return this;
		this.useName = true;
		// Same growth rule as id(): with length 10, nameNext 9 and 1 name, the test 10 >= 10 grows
		// the array to 21.
		if(this.nameNext + names.length >= this.nameList.length) {
			this.nameList = Arrays.copyOf(this.nameList, this.nameList.length + names.length + 10);
		}
		for (String n : names) {
			this.nameList[this.nameNext++] = n;
		}
		return this;
	}

	@Override
	public IWeatherConditionLister weatherCondition(IWeatherCondition... weatherConditions) {
		if(weatherConditions==null) return this;
		if(weatherConditions.length == 0) return this;
		
		final int[] myIds = new int[weatherConditions.length];
		int z = 0;
		for (IWeatherCondition d : weatherConditions) {
			if(d==null) continue;
			// Entries that are null, or whose key is null or not an Integer, are skipped silently.
			// When none are left, the filter is not changed.
			final Object key = d.getKey();
			if(key==null) continue;
			if(!(key instanceof Integer)) continue;
			myIds[z++] = ((Integer) key).intValue();
		}
		
		if(z==0) return this;
		return this.id(Arrays.copyOf(myIds, z));
	}

	@Override
	public IWeatherConditionLister weatherCondition(List<IWeatherCondition> weatherCondition) {
		if(weatherCondition==null) return this;
		if(weatherCondition.isEmpty()) return this;
		// Passes the list on to the array form, which applies the same skipping rules.
		return this.weatherCondition(weatherCondition.toArray(new IWeatherCondition[0]));
	}

	/**
	 * Writes every cached condition, in map order, to WeatherCondition.json in dir, replacing any
	 * existing file. An IOException is logged and rethrown as GNDBException.
	 */
	void toJson(final JsonBuilderFactory factory, final JsonWriterFactory writerFactory, final File dir) throws GNDBException {
		/*
		 * Refresh full WeatherCondition cache if necessary...
		 */
		if(MySQLCache.invalidWeatherCondition) load();

		final JsonArrayBuilder jab = factory.createArrayBuilder();
		for (IWeatherCondition i : MySQLCache.cacheWeatherCondition.values()) {
			// The cast assumes the cache holds only WeatherCondition instances, which load() makes
			// sure of.
			jab.add(((WeatherCondition)i).toJson(factory));
		}

		final JsonObjectBuilder job = factory.createObjectBuilder();
		job.add("JsonMode", "DUMP");
		job.add("JsonNBClass", "WeatherCondition");
		job.add("values", jab);
		
        try(final JsonWriter writer = writerFactory.createWriter(new FileWriter(new File(dir, "WeatherCondition.json"), false))) {
            writer.writeObject(job.build());
        } catch (IOException e) {
            LOGGER.error("toJSON(): IOException: ", e);
            throw new GNDBException(e);
        }
        
	}

}
