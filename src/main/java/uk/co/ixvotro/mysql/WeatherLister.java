/*
 * Builds and runs a query of weather rows left-joined to their 'WE' comments, then folds the
 * joined rows into one Weather per weatherId with its comments attached. The filter setters record
 * criteria and set useWhere. fetch reads useWhere first, then asks the builder for the database in
 * use for its SQL; that builder writes the criteria into the where clause and resets them. The
 * ResultSet then goes to the row processor matching the same database. Results are added to the
 * shared MySQLCache, which is marked complete only after an unfiltered fetch, and weather
 * conditions are then loaded. toJson dumps the whole cache to a file.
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
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IWeather;
import uk.co.ixvotro.spi.IWeatherCondition;
import uk.co.ixvotro.spi.IWeatherLister;

/**
 * Criteria stay on the instance from the setter calls until the next fetch writes them into its
 * SQL and resets them.
 */
final class WeatherLister implements IWeatherLister {
    
    private static final Logger LOGGER = LogManager.getLogger();

    
    /**
     * Key filters for the weather rows and for their condition; each handler is built with the
     * column name it filters on.
     */
    private final DBKeyHandler<IWeather> useWeather;
    private final DBKeyHandler<IWeatherCondition> useWeatherCondition;
    
    /**
     * Each flag is set by its setter and reset once written into the SQL; fromDate and toDate are
     * read only while their flag is true.
     */
    private boolean useFromDate;
    private boolean useToDate;
    /**
     * True once any setter records a criterion; it picks between a filtered and a full fetch and
     * is cleared by whichever SQL builder runs.
     */
    private boolean useWhere;
    
    private LocalDate fromDate;
    private LocalDate toDate;
    
    WeatherLister() {
        useWeather = new DBKeyHandler<>("weatherId");
        useWeatherCondition = new DBKeyHandler<>("weatherConditionId");

        useFromDate = false;
        useToDate = false;
        useWhere = false;
    }

    @Override
    public List<IWeather> fetch() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("fetch()");

        List<IWeather> result = new ArrayList<>();
        String sql = "";
        // fetchAll must be captured before building the SQL, because every builder clears
        // useWhere; read afterwards it would always look like a full fetch.
        boolean fetchAll = true;

        // Do we fetch everything, or just some?  Default is everything
        // Everything if useWhere is false (i.e. no filter conditions)
        if (useWhere) {
            fetchAll = false;
        }

        // Each database gets its own column aliases, so the processor chosen below must match the
        // builder chosen here.
        switch(DBConnection.DB_IN_USE) {
            case MariaDB:
            case MySQL:
                sql = buildSQL_MySQL();
                break;

            case hsqldb:
                sql = buildSQL_hsqldb();
                break;
            
            case MSSQLServer:
                sql = buildSQL_MSSQLServer();
                break;

            default:
                LOGGER.error("fetch(): no known rdbms");
                throw new GNDBException(new IllegalStateException("WeatherLister: fetch(): no known RDBMS"));
            
        }
        LOGGER.debug("fetch(): query: {}", sql);

        try (Connection conn = DBConnection.getConnection();
                Statement stmt = conn.createStatement()) {
            // Do the required fetch.
            ResultSet rs = stmt.executeQuery(sql);

            // Same database switch as above; each processor reads columns by the names its builder
            // produced, such as c.commentId for MySQL against c_commentId for hsqldb and SQL
            // Server.
            switch(DBConnection.DB_IN_USE) {
                case MariaDB:
                case MySQL:
                    result = processResults_MySQL(rs);
                    break;

                case hsqldb:
                    result = processResults_hsqldb(rs);
                    break;
            
                case MSSQLServer:
                    result = processResults_MSSQLServer(rs);
                    break;

                default:
                    LOGGER.error("fetch(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("WeatherLister: fetch(): no known RDBMS"));

            }

            // Close everything
            stmt.close();
        } catch (SQLException ex) {
            LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(), 
                    ex.getSQLState(), ex.getMessage());
            // SQL failures are rethrown as GNDBException carrying the vendor error code and
            // SQLState.
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }
        
        // With no rows nothing is cached, the cache is not marked complete and weather conditions
        // are not loaded.
        if (result.isEmpty()) {
            return Collections.emptyList();
        }

        // Now add the result to the cache
        for (IWeather weather : result) {
            // putIfAbsent keeps any entry already cached under the same key, so the cache can hold
            // a different object from the one returned in result.
            MySQLCache.cacheWeather.putIfAbsent(weather.getKey(), weather);
        }
        
        // Set the flag to mark the cache complete, if we did complete
        // It's complete if we had no where clause to request specific rows
        if (fetchAll) {
            // A filtered fetch loads only some rows, so only a fetch without a where clause may
            // mark the cache complete.
            MySQLCache.completeWeather = true;
        }

        // Finally if we have weather, populate the weather conditions
        populateWeatherCondition();
        
        LOGGER.traceExit(em);
        return result;
    }
    
    private String buildSQL_MySQL() {
        // Both tables are selected with * and read back by qualified names such as d.weatherId and
        // c.date; the left join keeps weather rows that have no comment, with their comment
        // columns null.
        StringBuilder sb = new StringBuilder("select d.*, c.* from weather as d ");
        sb.append("left join (select * from comment where ownerType = 'WE') as c ");
        sb.append("on d.weatherId = c.ownerId ");

        // Add any where
        // As the next table is "left join", no need for an and.
        if (useWhere) {
            // reset flag
            useWhere = false;
            buildCommonSQL(sb);
        }
        // All rows of one weather share its single date and condition, so this order keeps them
        // together, with their comments in date order; the row processors depend on that grouping.
        sb.append(" order by d.date, d.weatherConditionId, d.weatherId, c.date");
        return sb.toString();
    }

    private String buildSQL_hsqldb() {
        StringBuilder sb = new StringBuilder("select d.*, c.* from weather as d ");
        // Comment columns get a c_ prefix so they do not share names such as date, lastUpdated and
        // created with the weather columns.
        sb.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, ");
        sb.append("comment as c_comment, lastUpdated as c_lastUpdated, created as c_created ");
        sb.append("from comment where ownerType = 'WE') as c ");
        sb.append("on d.weatherId = c_ownerId ");

        // Add any where
        // As the next table is "left join", no need for an and.
        if (useWhere) {
            // reset flag
            useWhere = false;
            buildCommonSQL(sb);
        }
        sb.append(" order by d.date, d.weatherConditionId, d.weatherId, c_date");
        return sb.toString();
    }

    private String buildSQL_MSSQLServer() {
        // Weather columns are listed one by one with d_ aliases and comment columns get c_
        // aliases, so the SQL Server processor can read every column by a unique unqualified name.
        StringBuilder sb = new StringBuilder("select d.weatherId as d_weatherId, ");
        sb.append("d.weatherConditionId as d_weatherConditionId, d.date as d_date, ");
        sb.append("d.severity as d_severity, d.lastUpdated as d_lastUpdated, d.created as d_created, ");
        sb.append(" c.* from weather as d ");

        sb.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, ");
        sb.append("comment as c_comment, lastUpdated as c_lastUpdated, created as c_created ");
        sb.append("from comment where ownerType = 'WE') as c ");
        sb.append("on d.weatherId = c_ownerId ");

        // Add any where
        // As the next table is "left join", no need for an and.
        if (useWhere) {
            // reset flag
            useWhere = false;
            buildCommonSQL(sb);
        }
        sb.append(" order by d.date, d.weatherConditionId, d.weatherId, c_date");
        return sb.toString();
    }
    
    /**
     * Appends one condition per active criterion, " where " before the first and " and" before
     * each later one. For example, a condition filter plus fromDate gives " where " + the
     * condition clause + " and d.date >= '" + the date + "'".
     */
    private void buildCommonSQL(StringBuilder sb) {
        boolean firstWhere = true;
        if (useWeather.isUsed()) {
            if (firstWhere) {
                sb.append(" where ");
            } else {
                sb.append(" and");
            }
            sb.append(useWeather.getSQLClause("d"));
            firstWhere = false;
            // Each handler is cleared as it is used, like the date flags below, so a criterion
            // applies to one fetch only.
            useWeather.clear();
        }

        if (useWeatherCondition.isUsed()) {
            if (firstWhere) {
                sb.append(" where ");
            } else {
                sb.append(" and");
            }
            sb.append(useWeatherCondition.getSQLClause("d"));
            firstWhere = false;
            useWeatherCondition.clear();
        }

        if (useFromDate) {
            if (firstWhere) {
                sb.append(" where ");
            } else {
                sb.append(" and");
            }
            // LocalDate.toString gives ISO yyyy-MM-dd text, which is quoted into the SQL as a date
            // literal.
            sb.append(" d.date >= '").append(fromDate).append("'");
            firstWhere = false;
            useFromDate = false;
        }

        if (useToDate) {
            if (firstWhere) {
                sb.append(" where ");
            } else {
                sb.append(" and");
            }
            // firstWhere is not updated here because this is the last criterion.
            sb.append(" d.date <= '").append(toDate).append("'");
            useToDate = false;
        }

    }
    
    /**
     * Folds joined rows into Weather objects. A row with a new weatherId starts a new Weather,
     * with its first comment if the left join found one, and each further row with the same id
     * adds one comment. For example, rows (5,c1), (5,c2), (6,no comment) give Weather 5 with c1
     * and c2, then Weather 6 with none; this relies on the grouping set by the SQL order.
     */
    private List<IWeather> processResults_MySQL(ResultSet rs) throws SQLException {
        EntryMessage em = LOGGER.traceEntry("processResults_MySQL()");
        List<IWeather> result = new ArrayList<>();
        Weather weather = null;
        Comment comment;
        
        // Process the results
        while (rs.next()) {
            int rsWeatherId = rs.getInt("d.weatherId");
            int rsWeatherConditionId = rs.getInt("d.weatherConditionId");
            LocalDate rsDate = rs.getDate("d.date").toLocalDate();
            String rsSeverity = rs.getString("d.severity");
            LocalDateTime rsLastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
            LocalDateTime rsCreated = rs.getTimestamp("d.created").toLocalDateTime();
            
            LOGGER.debug("weatherId: {}, weatherConditionId: {}, date: {}, severity: {}, lastUpdated: {}, created: {}",
                rsWeatherId, rsWeatherConditionId, rsDate, rsSeverity, rsLastUpdated, rsCreated);

            // Check if we have a new weather
            if (weather == null || rsWeatherId != weather.getId()) {
                // Save any old weather
                if (weather != null) {
                    // The previous weather is complete once a different id appears, so it is
                    // stored before being replaced.
                    result.add(weather);
                }

                // Get first comment.  There may be none, in which case the comment will be null from
                // the left join
                int rsCommentId = rs.getInt("c.commentId");
                // getInt returns 0 for a SQL null, so wasNull is what shows that the left join
                // found no comment for this weather.
                if (rs.wasNull()) {
                    // No comment
                    weather = new Weather(rsWeatherId, rsWeatherConditionId, rsDate, rsSeverity, rsLastUpdated, rsCreated);
                } else {
                    comment = new Comment(rsCommentId, rsWeatherId, "WE",
                        rs.getDate("c.date").toLocalDate(),
                        rs.getString("c.comment"),
                        rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c.created").toLocalDateTime());
                    LOGGER.debug("processResults_MySQL(): first comment is: {}", comment);
                    weather = new Weather(rsWeatherId, rsWeatherConditionId, rsDate, rsSeverity, rsLastUpdated, rsCreated, comment);
                }
                
            } // End of new weather seen
            else {
                // Same weather but new comment
                LOGGER.debug("processResults_MySQL(): got additional comment for: {}", weather);
                comment = new Comment(rs.getInt("commentId"), rs.getInt("ownerId"), "WE",
                        rs.getDate("c.date").toLocalDate(),
                        rs.getString("c.comment"),
                        rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c.created").toLocalDateTime());
                
                LOGGER.debug("processResults_MySQL(): extra comment is: {}", comment);
                // Each extra comment yields a new Weather built from the previous one plus that
                // comment, rather than changing it in place.
                weather = new Weather(weather, comment);
            }
            
        } // End of result set loop.
        
        // We must remember to store the final weather
        if (weather != null) {
                // The last group has no following id change to save it, so it is added here; with
                // no rows, weather stays null and the list stays empty.
                result.add(weather);
        }
        
        LOGGER.traceExit(em);
        return result;
    }

    /**
     * Same grouping as processResults_MySQL, but the comment columns are read through their c_
     * aliases.
     */
    private List<IWeather> processResults_hsqldb(ResultSet rs) throws SQLException {
        EntryMessage em = LOGGER.traceEntry("processResults_hsqldb()");
        List<IWeather> result = new ArrayList<>();
        Weather weather = null;
        Comment comment;
        
        // Process the results
        while (rs.next()) {
            int rsWeatherId = rs.getInt("weather.weatherId");
            int rsWeatherConditionId = rs.getInt("weather.weatherConditionId");
            LocalDate rsDate = rs.getDate("weather.date").toLocalDate();
            String rsSeverity = rs.getString("weather.severity");
            LocalDateTime rsLastUpdated = rs.getTimestamp("weather.lastUpdated").toLocalDateTime();
            LocalDateTime rsCreated = rs.getTimestamp("weather.created").toLocalDateTime();
            
            LOGGER.debug("weatherId: {}, weatherConditionId: {}, date: {}, severity: {}, lastUpdated: {}, created: {}",
                rsWeatherId, rsWeatherConditionId, rsDate, rsSeverity, rsLastUpdated, rsCreated);

            // Check if we have a new weather
            if (weather == null || rsWeatherId != weather.getId()) {
                // Save any old weather
                if (weather != null) {
                    result.add(weather);
                }

                // Get first comment.  There may be none, in which case the comment will be null from
                // the left join
                int rsCommentId = rs.getInt("c_commentId");
                // getInt gives 0 for a null, so wasNull decides whether this weather starts with a
                // comment.
                if (rs.wasNull()) {
                    // No comment
                    weather = new Weather(rsWeatherId, rsWeatherConditionId, rsDate, rsSeverity, rsLastUpdated, rsCreated);
                } else {
                    comment = new Comment(rsCommentId, rsWeatherId, "WE", 
                        rs.getDate("c_date").toLocalDate(),
                        rs.getString("c_comment"),
                        rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c_created").toLocalDateTime());
                    LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);
                    weather = new Weather(rsWeatherId, rsWeatherConditionId, rsDate, rsSeverity, rsLastUpdated, rsCreated, comment);
                }
                
            } // End of new weather seen
            else {
                // Same weather but new comment
                LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", weather);
                comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "WE",
                        rs.getDate("c_date").toLocalDate(),
                        rs.getString("c_comment"),
                        rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c_created").toLocalDateTime());
                
                LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);
                weather = new Weather(weather, comment);
            }
            
        } // End of result set loop.
        
        // We must remember to store the final weather
        if (weather != null) {
                result.add(weather);
        }
        
        LOGGER.traceExit(em);
        return result;
    }

    /**
     * Same grouping as the other processors, reading the d_ and c_ aliases that
     * buildSQL_MSSQLServer produces.
     */
    private List<IWeather> processResults_MSSQLServer(ResultSet rs) throws SQLException {
        EntryMessage em = LOGGER.traceEntry("processResults_MSSQLServer()");
        List<IWeather> result = new ArrayList<>();
        Weather weather = null;
        Comment comment;
        
        // Process the results
        while (rs.next()) {
            int rsWeatherId = rs.getInt("d_weatherId");
            int rsWeatherConditionId = rs.getInt("d_weatherConditionId");
            LocalDate rsDate = rs.getDate("d_date").toLocalDate();
            String rsSeverity = rs.getString("d_severity");
            LocalDateTime rsLastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
            LocalDateTime rsCreated = rs.getTimestamp("d_created").toLocalDateTime();
            
            LOGGER.debug("weatherId: {}, weatherConditionId: {}, date: {}, severity: {}, lastUpdated: {}, created: {}",
                rsWeatherId, rsWeatherConditionId, rsDate, rsSeverity, rsLastUpdated, rsCreated);

            // Check if we have a new weather
            if (weather == null || rsWeatherId != weather.getId()) {
                // Save any old weather
                if (weather != null) {
                    result.add(weather);
                }

                // Get first comment.  There may be none, in which case the comment will be null from
                // the left join
                int rsCommentId = rs.getInt("c_commentId");
                if (rs.wasNull()) {
                    // No comment
                    weather = new Weather(rsWeatherId, rsWeatherConditionId, rsDate, rsSeverity, rsLastUpdated, rsCreated);
                } else {
                    comment = new Comment(rsCommentId, rsWeatherId, "WE", 
                        rs.getDate("c_date").toLocalDate(),
                        rs.getString("c_comment"),
                        rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c_created").toLocalDateTime());
                    LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);
                    weather = new Weather(rsWeatherId, rsWeatherConditionId, rsDate, rsSeverity, rsLastUpdated, rsCreated, comment);
                }
                
            } // End of new weather seen
            else {
                // Same weather but new comment
                LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", weather);
                comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "WE",
                        rs.getDate("c_date").toLocalDate(),
                        rs.getString("c_comment"),
                        rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c_created").toLocalDateTime());
                
                LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);
                weather = new Weather(weather, comment);
            }
            
        } // End of result set loop.
        
        // We must remember to store the final weather
        if (weather != null) {
                result.add(weather);
        }
        
        LOGGER.traceExit(em);
        return result;
    }

    /**
     * Delegates to load on a new WeatherConditionLister; fetch calls this only after a non-empty
     * result has been cached.
     */
    private void populateWeatherCondition() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("populateWeatherCondition()");

        WeatherConditionLister wcl = new WeatherConditionLister();
        wcl.load();
        
        LOGGER.traceExit(em);
    }

    /**
     * Empties the weather cache and resets its completion flag, so a later fetch fills the cache
     * again from the database.
     */
    void clear() {
        MySQLCache.cacheWeather.clear();
        MySQLCache.completeWeather = false;
    }

    /**
     * Filters by raw weather ids; useWhere is only ever turned on here, so a call that leaves the
     * handler unused does not drop earlier criteria.
     */
    IWeatherLister id(int... ids) {
        useWeather.id(ids);
        useWhere = useWhere || useWeather.isUsed();
        return this;
    }
    
    /**
     * Both overloads add weathers to the key filter; useWhere turns on only if the handler then
     * reports it is in use.
     */
    @Override
    public IWeatherLister weather(IWeather... weathers) {
        useWeather.item(weathers);
        useWhere = useWhere || useWeather.isUsed();
        return this;
    }

    @Override
    public IWeatherLister weather(List<IWeather> weathers) {
        useWeather.item(weathers);
        useWhere = useWhere || useWeather.isUsed();
        return this;
    }

    /**
     * Both overloads add conditions to the condition filter, with the same rule for turning on
     * useWhere.
     */
    @Override
    public IWeatherLister weatherCondition(IWeatherCondition... weatherConditions) {
        useWeatherCondition.item(weatherConditions);
        useWhere = useWhere || useWeatherCondition.isUsed();
        return this;
    }

    @Override
    public IWeatherLister weatherCondition(List<IWeatherCondition> weatherConditions) {
        useWeatherCondition.item(weatherConditions);
        useWhere = useWhere || useWeatherCondition.isUsed();
        return this;
    }

    /**
     * A null date is ignored and any earlier fromDate stays in place; otherwise the date becomes
     * an inclusive lower bound on d.date.
     */
    @Override
    public IWeatherLister fromDate(LocalDate fromDate) {
        // If date is null, ignore this setting
        if (fromDate == null) {
            return this;
        }
        this.fromDate = fromDate;
        useFromDate = true;
        useWhere = true;
        return this;
    }

    /**
     * A null date is ignored; otherwise the date becomes an inclusive upper bound on d.date.
     */
    @Override
    public IWeatherLister toDate(LocalDate toDate) {
        // If date is null, ignore this setting
        if (toDate == null) {
            return this;
        }
        this.toDate = toDate;
        useToDate = true;
        useWhere = true;
        return this;
    }

    /**
     * Writes the cached weather to Weather.json in dir, overwriting any existing file, as an
     * object with JsonMode "DUMP", JsonNBClass "Weather" and a values array holding each weather's
     * own JSON.
     */
    void toJson(final JsonBuilderFactory bf, final JsonWriterFactory wf, final File dir) throws GNDBException {
        // Ensure fetch all
        useWhere = false;
        // With useWhere cleared, fetch skips the where clause, so all rows are read and the cache
        // is marked complete.
        fetch();
        
        JsonArrayBuilder ab = bf.createArrayBuilder();
        // The array is built from the cache rather than from the fetch result, so it also holds
        // entries cached earlier; the cast expects every cached entry to be a Weather.
        for (IWeather weather : MySQLCache.cacheWeather.values()) {
            ab.add(((Weather)weather).toJson(bf));
        }
        
        JsonObjectBuilder ob = bf.createObjectBuilder();
        ob.add("JsonMode", "DUMP");
        ob.add("JsonNBClass", "Weather");
        ob.add("values", ab);
        
        // Now write the json to file
        try (JsonWriter jsonWriter = wf.createWriter(new FileWriter(new File(dir, "Weather.json"), false))) {
            jsonWriter.writeObject(ob.build());
        } catch (IOException ex) {
            // Failures while opening or writing the file are rethrown as GNDBException.
            LOGGER.error("toJson(): IOException", ex);
            throw new GNDBException(ex);
        }
    }
}
