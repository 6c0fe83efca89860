/*
 * Reads affliction event rows, each left-joined with its 'AE' comments, from whichever supported
 * database DBConnection.DB_IN_USE names, builds AfflictionEvent objects and stores them in the
 * shared MySQLCache. Callers chain filter methods (event ids, afflictions, plant species or
 * varieties, locations, a date range, or no plant at all) that record keys and set useWhere.
 * fetch() then picks a dialect-specific SQL builder, which consumes and clears those filters, and
 * the matching result reader. Afterwards it caches the events and loads the referenced plant
 * species, afflictions and plant varieties through their own listers, or loads all of them when no
 * filter was used. toJson runs an unfiltered fetch and writes every cached event to a JSON file.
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
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAffliction;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IAfflictionEventLister;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;

final class AfflictionEventLister implements IAfflictionEventLister {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Key filter on the event's own id; the string is the column name DBKeyHandler uses when it
     * builds the SQL clause under table alias d.
     */
    private final DBKeyHandler<IAfflictionEvent> useAfflictionEvent;
    private final DBKeyHandler<IAffliction> useAffliction;
    private final DBKeyHandler<IPlantSpecies> usePlantSpecies;
    private final DBKeyHandler<IPlantVariety> usePlantVariety;
    /**
     * When true, the where clause demands a null species and a null variety, and any species or
     * variety keys are ignored because buildCommonSQL tests this flag first.
     */
    private boolean forceNoPlant;
    private final DBKeyHandler<ILocation> useLocation;
    /**
     * The flag turns on an inclusive lower bound on d.date; buildCommonSQL resets the flag once
     * the clause is written, so the bound applies to a single fetch.
     */
    private boolean useFromDate;
    private LocalDate fromDate;
    /**
     * Inclusive upper bound on d.date, handled the same way as the lower bound.
     */
    private boolean useToDate;
    private LocalDate toDate;

    /**
     * Set by any filter call that actually records a key or date. fetch reads it to decide whether
     * the result is the whole table, and each SQL builder resets it.
     */
    private boolean useWhere;

    /**
     * A new lister has no filters, so its first fetch reads every event and marks the cache
     * complete.
     */
    AfflictionEventLister() {
        this.useAfflictionEvent = new DBKeyHandler<>("afflictionEventId");
        this.useAffliction = new DBKeyHandler<>("afflictionId");
        this.usePlantSpecies = new DBKeyHandler<>("plantSpeciesId");
        this.usePlantVariety = new DBKeyHandler<>("plantVarietyId");
        this.forceNoPlant = false;
        this.useLocation = new DBKeyHandler<>("locationId");
        this.useFromDate = false;
        this.useToDate = false;
        this.useWhere = false;
    }

    @Override
    public List<IAfflictionEvent> fetch() throws GNDBException {

        /*
         * Fetches everything requested from database and inserts each item into the cache
         */

        EntryMessage msg = LOGGER.traceEntry("fetch()");
        // Stays empty if no rows come back, which sends fetch down the early return below.
        List<IAfflictionEvent> list = new ArrayList<>();
        // Captured before the SQL is built because each builder resets useWhere; true means no
        // filter was applied, so the rows are the whole table.
        boolean populateAfflictionEvent = !useWhere;

        String sql = "";

        // The dialects name the joined columns differently, so the builder chosen here and the
        // reader chosen in the second switch must be the same case; both switch on DB_IN_USE.
        switch (DBConnection.DB_IN_USE) {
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
                LOGGER.debug("fetch(): no known rdbms");
                throw new GNDBException(new IllegalStateException("no known RDBMS"));
        }

        LOGGER.debug("fetch(): query: {}", sql);

        // The connection and statement are closed by try-with-resources even when reading the rows
        // throws.
        try (Connection connection = DBConnection.getConnection();
                Statement stmt = connection.createStatement()) {

            ResultSet rs = stmt.executeQuery(sql);

            // Each reader expects the column labels produced by its own builder above.
            switch (DBConnection.DB_IN_USE) {
                case MariaDB:
                case MySQL:
                    list = processResults_MySQL(rs);
                    break;
                case hsqldb:
                    list = processResults_hsqldb(rs);
                    break;
                case MSSQLServer:
                    list = processResults_MSSQLServer(rs);
                    break;
                default:
                    LOGGER.debug("fetch(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("no known RDBMS"));
            }

            stmt.close();
        } catch (SQLException e) {
            // Handle errors for JDBC
            LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
            // The SQLException is rewrapped with its vendor error code and SQL state so callers
            // see only GNDBException.
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }

        // With no rows, the method returns an immutable empty list before caching, before setting
        // the completeness flag and before loading related objects, even when no filter was set.
        if (list.isEmpty()) {
            return Collections.emptyList();
        }

        // Cache AfflictionEvents
        for (IAfflictionEvent afflictionEvent : list) {
            // putIfAbsent keeps any instance already cached under the same key, so the cache is
            // not overwritten; the returned list still holds the freshly built objects.
            MySQLCache.cacheAfflictionEvent.putIfAbsent(afflictionEvent.getKey(), afflictionEvent);
        }

        // The cache is marked complete only after an unfiltered read; a filtered read adds entries
        // but leaves the flag untouched.
        if (populateAfflictionEvent) {
            // fetched all afflictionEvents so the cache is complete
            MySQLCache.completeAfflictionEvent = true;
        }

        // Each populate call runs its own lister's fetch, which issues further queries; the flag
        // tells them whether to load everything or only the ids these events reference.
        populatePlantSpecies(list, populateAfflictionEvent);
        populateAffliction(list, populateAfflictionEvent);
        populatePlantVariety(list, populateAfflictionEvent);

        LOGGER.traceExit(msg);

        return list;
    }

    /**
     * For MySQL and MariaDB both tables are selected with *, and the reader asks for columns by
     * qualified names such as d.afflictionEventId. The subquery keeps only comments whose
     * ownerType is 'AE', and the left join keeps events with no comment as one row whose comment
     * columns are null.
     */
    private String buildSQL_MySQL() {

        StringBuilder sql = new StringBuilder("select d.*, c.* from afflictionevent as d ");
        sql.append("left join (select * from comment where ownerType = 'AE') as c ");
        sql.append("on d.afflictionEventId = c.ownerId ");

        // Filters go after the join so they land in a where clause over the event alias d;
        // useWhere is cleared first so the next fetch starts unfiltered unless new filters are
        // set.
        if (useWhere) {
            // append any where clauses
            useWhere = false;
            buildCommonSQL(sql);
        }

        // Rows of one event share its date and afflictionId, so sorting by those and then by event
        // id keeps all its rows adjacent, with its comments in date order; the readers rely on
        // this adjacency to group comments.
        sql.append(" order by d.date, d.afflictionId, d.afflictionEventId, c.date");

        return sql.toString();
    }

    /**
     * For hsqldb the comment columns are renamed with a c_ prefix so they do not clash with the
     * event columns of the same names (date, lastUpdated, created).
     */
    private String buildSQL_hsqldb() {

        StringBuilder sql = new StringBuilder("select d.*, c.* from afflictionevent as d ");
        sql.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, ");
        sql.append("lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'AE') as c ");
        sql.append("on d.afflictionEventId = c_ownerId ");

        if (useWhere) {
            // append any where clauses
            useWhere = false;
            buildCommonSQL(sql);
        }

        sql.append(" order by d.date, d.afflictionId, d.afflictionEventId, c_date");

        return sql.toString();
    }

    /**
     * For SQL Server every event column is aliased with d_ and every comment column with c_, so
     * the reader can use plain unqualified labels.
     */
    private String buildSQL_MSSQLServer() {

        StringBuilder sql = new StringBuilder("select ");
        sql.append("d.afflictionEventId as d_afflictionEventId, d.afflictionId as d_afflictionId, ");
        sql.append("d.plantSpeciesId as d_plantSpeciesId, d.plantVarietyId as d_plantVarietyId, d.locationId as d_locationId, ");
        sql.append("d.date as d_date, d.quantity as d_quantity, d.severity as d_severity, ");
        sql.append("d.lastUpdated as d_lastUpdated, d.created as d_created,  c.* from afflictionevent as d ");
        sql.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, ");
        sql.append("lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'AE') as c ");
        sql.append("on d.afflictionEventId = c_ownerId ");

        if (useWhere) {
            // append any where clauses
            useWhere = false;
            buildCommonSQL(sql);
        }

        sql.append(" order by d.date, d.afflictionId, d.afflictionEventId, c_date");

        return sql.toString();
    }

    /**
     * Appends each active filter, the first preceded by " where " and each later one by " and ".
     * Key handlers are cleared and date flags reset as they are consumed. For example, affliction
     * keys plus a from date give " where <affliction clause> and  d.date >= '<from date>'".
     */
    private void buildCommonSQL(StringBuilder sql) {

        // Tracks whether any clause has been written yet, which decides between " where " and "
        // and ".
        boolean prependWhere = true;

        if (useAfflictionEvent.isUsed()) {
            if (prependWhere) {
                sql.append(" where ");
                prependWhere = false;
            } else {
                sql.append(" and ");
            }
            sql.append(useAfflictionEvent.getSQLClause("d"));
            useAfflictionEvent.clear();
        }
        // The no-plant condition is tested first and excludes the species and variety branch, so
        // those keys are not written when this is set.
        if (forceNoPlant) {
            if (prependWhere) {
                sql.append(" where ");
                prependWhere = false;
            } else {
                sql.append(" and ");
            }
            sql.append(" d.plantSpeciesId is null and d.plantVarietyId is null ");
        } else if (usePlantSpecies.isUsed() || usePlantVariety.isUsed()) {
            if (prependWhere) {
                sql.append(" where ");
                prependWhere = false;
            } else {
                sql.append(" and ");
            }
            if (usePlantSpecies.isUsed() && usePlantVariety.isUsed()) {
                sql.append(" ( ");
            }
            if (usePlantSpecies.isUsed()) {
                sql.append(usePlantSpecies.getSQLClause("d"));
                prependWhere = false;
            }
            if (usePlantSpecies.isUsed() && usePlantVariety.isUsed()) {
                sql.append(" or ");
            }
            if (usePlantVariety.isUsed()) {
                sql.append(usePlantVariety.getSQLClause("d"));
                prependWhere = false;
            }
            if (usePlantSpecies.isUsed() && usePlantVariety.isUsed()) {
                sql.append(" ) ");
            }
            // Both handlers are cleared together, whichever of them was used.
            usePlantSpecies.clear();
            usePlantVariety.clear();
        }
        if (useAffliction.isUsed()) {
            if (prependWhere) {
                sql.append(" where ");
                prependWhere = false;
            } else {
                sql.append(" and ");
            }
            sql.append(useAffliction.getSQLClause("d"));
            useAffliction.clear();
        }
        if (useLocation.isUsed()) {
            if (prependWhere) {
                sql.append(" where ");
                prependWhere = false;
            } else {
                sql.append(" and ");
            }
            sql.append(useLocation.getSQLClause("d"));
            useLocation.clear();
        }
        if (useFromDate) {
            if (prependWhere) {
                sql.append(" where ");
                prependWhere = false;
            } else {
                sql.append(" and ");
            }
            // The date is written as a quoted string from LocalDate.toString, which gives the ISO
            // year-month-day form.
            sql.append(" d.date >= ").append("'").append(fromDate).append("'");
            useFromDate = false;
        }
        if (useToDate) {
            if (prependWhere) {
                sql.append(" where ");
            } else {
                sql.append(" and ");
            }
            // This is the last clause, so nothing further reads prependWhere after it.
            sql.append(" d.date <= ").append("'").append(toDate).append("'");
            useToDate = false;
        }
    }

    /**
     * Folds the ordered rows into events. A row with a new event id finishes the previous event
     * and starts another, holding that row's comment if there is one. A row that repeats the id
     * adds one more comment to the current event.
     */
    private List<IAfflictionEvent> processResults_MySQL(ResultSet rs) throws SQLException {

        EntryMessage msg = LOGGER.traceEntry("processResults_MySQL()");
        List<IAfflictionEvent> list = new ArrayList<>();

        int commentId;
        Comment dataComment;
        AfflictionEvent dataAfflictionEvent = null;

        while (rs.next()) {
            //Retrieve by column name
            int afflictionEventId = rs.getInt("d.afflictionEventId");
            int afflictionId = rs.getInt("d.afflictionId");
            int intVal = rs.getInt("d.plantSpeciesId");
            // getInt returns 0 for SQL NULL, so wasNull is checked right after each read to turn a
            // missing species, variety or location into null rather than 0.
            Integer plantSpeciesId = (rs.wasNull()) ? null : intVal;
            intVal = rs.getInt("d.plantVarietyId");
            Integer plantVarietyId = (rs.wasNull()) ? null : intVal;
            intVal = rs.getInt("d.locationId");
            Integer locationId = (rs.wasNull()) ? null : intVal;
            // toLocalDate and toLocalDateTime are called on the JDBC values directly, so a null
            // date or timestamp in these columns would throw NullPointerException.
            LocalDate date = rs.getDate("d.date").toLocalDate();
            String quantity = rs.getString("d.quantity");
            String severity = rs.getString("d.severity");
            LocalDateTime lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
            LocalDateTime created = rs.getTimestamp("d.created").toLocalDateTime();

            LOGGER.debug("afflictionEventId: {}, afflictionId: {}, plantSpeciesId: {}, plantVarietyId: {}, "
                    + "locationId: {}, date: {}, quantity: {}, severity: {}, lastUpdated: {}, created: {}",
                    afflictionEventId, afflictionId, plantSpeciesId, plantVarietyId, locationId,
                    date, quantity, severity, lastUpdated, created);

            // The first row, or a change of event id, starts a new event; the previous event is
            // complete at that point because its rows are adjacent.
            if ((dataAfflictionEvent == null) || (afflictionEventId != dataAfflictionEvent.getId())) {
                // has new afflictionEventId
                if (dataAfflictionEvent != null) {
                    list.add(dataAfflictionEvent);
                }

                // A null comment id means the left join found no comment for this event.
                commentId = rs.getInt("c.commentId");
                if (rs.wasNull()) {
                    // no comment
                    dataComment = null;
                } else {
                    dataComment = new Comment(
                            commentId,
                            afflictionEventId,
                            "AE",
                            rs.getDate("c.date").toLocalDate(),
                            rs.getString("c.comment"),
                            rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
                            rs.getTimestamp("c.created").toLocalDateTime());
                    LOGGER.debug("processResults_MySQL(): first comment is: {}", dataComment);
                }

                // Events with and without a first comment use different constructors.
                if (dataComment == null) {
                    // no comment
                    dataAfflictionEvent = new AfflictionEvent(
                            afflictionEventId,
                            afflictionId,
                            plantSpeciesId,
                            plantVarietyId,
                            locationId,
                            date,
                            quantity,
                            severity,
                            lastUpdated,
                            created);
                } else {
                    dataAfflictionEvent = new AfflictionEvent(
                            afflictionEventId,
                            afflictionId,
                            plantSpeciesId,
                            plantVarietyId,
                            locationId,
                            date,
                            quantity,
                            severity,
                            lastUpdated,
                            created,
                            dataComment);
                }

            } else {
                // has subsequent comments
                dataComment = new Comment(rs.getInt("commentId"),
                        rs.getInt("ownerId"),
                        "AE",
                        rs.getDate("c.date").toLocalDate(),
                        rs.getString("c.comment"),
                        rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c.created").toLocalDateTime());
                LOGGER.debug("processResults_MySQL(): extra comment is: {}", dataComment);
                // Builds a new event from the current one plus the extra comment. For event 7 with
                // comments 20 and 21, row (7,20) creates the event with comment 20 and row (7,21)
                // replaces it with one that also holds 21, so a single event enters the list.
                dataAfflictionEvent = new AfflictionEvent(dataAfflictionEvent, dataComment);
            }
        }

        // The loop adds an event only when the next id differs, so the last one is added here; an
        // empty result set leaves it null and returns an empty list.
        if (dataAfflictionEvent != null) {
            list.add(dataAfflictionEvent);
        }

        LOGGER.traceExit(msg);
        return list;
    }

    /**
     * Same folding as the MySQL reader, but it reads event columns by table-qualified names and
     * comment columns by their c_ aliases.
     */
    private List<IAfflictionEvent> processResults_hsqldb(ResultSet rs) throws SQLException {

        EntryMessage msg = LOGGER.traceEntry("processResults_hsqldb()");
        List<IAfflictionEvent> list = new ArrayList<>();

        int commentId;
        Comment dataComment;
        AfflictionEvent dataAfflictionEvent = null;

        while (rs.next()) {
            //Retrieve by column name
            int afflictionEventId = rs.getInt("afflictionevent.afflictionEventId");
            int afflictionId = rs.getInt("afflictionevent.afflictionId");
            int intVal = rs.getInt("afflictionevent.plantSpeciesId");
            Integer plantSpeciesId = (rs.wasNull()) ? null : intVal;
            intVal = rs.getInt("afflictionevent.plantVarietyId");
            Integer plantVarietyId = (rs.wasNull()) ? null : intVal;
            intVal = rs.getInt("afflictionevent.locationId");
            Integer locationId = (rs.wasNull()) ? null : intVal;
            LocalDate date = rs.getDate("afflictionevent.date").toLocalDate();
            String quantity = rs.getString("afflictionevent.quantity");
            String severity = rs.getString("afflictionevent.severity");
            LocalDateTime lastUpdated = rs.getTimestamp("afflictionevent.lastUpdated").toLocalDateTime();
            LocalDateTime created = rs.getTimestamp("afflictionevent.created").toLocalDateTime();

            LOGGER.debug("afflictionEventId: {}, afflictionId: {}, plantSpeciesId: {}, plantVarietyId: {}, "
                    + "locationId: {}, date: {}, quantity: {}, severity: {}, lastUpdated: {}, created: {}",
                    afflictionEventId, afflictionId, plantSpeciesId, plantVarietyId, locationId,
                    date, quantity, severity, lastUpdated, created);

            // A new event id starts a new event, exactly as in the MySQL reader.
            if ((dataAfflictionEvent == null) || (afflictionEventId != dataAfflictionEvent.getId())) {
                // has new afflictionEventId
                if (dataAfflictionEvent != null) {
                    list.add(dataAfflictionEvent);
                }

                // Null here means the event has no comment rows.
                commentId = rs.getInt("c_commentId");
                if (rs.wasNull()) {
                    // no comment
                    dataComment = null;
                } else {
                    dataComment = new Comment(
                            commentId,
                            afflictionEventId,
                            "AE",
                            rs.getDate("c_date").toLocalDate(),
                            rs.getString("c_comment"),
                            rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                            rs.getTimestamp("c_created").toLocalDateTime());
                    LOGGER.debug("processResults_hsqldb(): first comment is: {}", dataComment);
                }

                if (dataComment == null) {
                    // no comment
                    dataAfflictionEvent = new AfflictionEvent(
                            afflictionEventId,
                            afflictionId,
                            plantSpeciesId,
                            plantVarietyId,
                            locationId,
                            date,
                            quantity,
                            severity,
                            lastUpdated,
                            created);
                } else {
                    dataAfflictionEvent = new AfflictionEvent(
                            afflictionEventId,
                            afflictionId,
                            plantSpeciesId,
                            plantVarietyId,
                            locationId,
                            date,
                            quantity,
                            severity,
                            lastUpdated,
                            created,
                            dataComment);
                }

            } else {
                // has subsequent comments
                dataComment = new Comment(rs.getInt("c_commentId"),
                        rs.getInt("c_ownerId"),
                        "AE",
                        rs.getDate("c_date").toLocalDate(),
                        rs.getString("c_comment"),
                        rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c_created").toLocalDateTime());
                LOGGER.debug("processResults_hsqldb(): extra comment is: {}", dataComment);
                // Replaces the current event with a copy that also holds this comment.
                dataAfflictionEvent = new AfflictionEvent(dataAfflictionEvent, dataComment);
            }
        }

        // Adds the final event, which the loop never reaches.
        if (dataAfflictionEvent != null) {
            list.add(dataAfflictionEvent);
        }

        LOGGER.traceExit(msg);
        return list;
    }

    /**
     * Same folding again, reading every column by the d_ and c_ aliases that the SQL Server
     * builder gives them.
     */
    private List<IAfflictionEvent> processResults_MSSQLServer(ResultSet rs) throws SQLException {

        EntryMessage msg = LOGGER.traceEntry("processResults_MSSQLServer()");
        List<IAfflictionEvent> list = new ArrayList<>();

        int commentId;
        Comment dataComment;
        AfflictionEvent dataAfflictionEvent = null;

        while (rs.next()) {
            //Retrieve by column name
            int afflictionEventId = rs.getInt("d_afflictionEventId");
            int afflictionId = rs.getInt("d_afflictionId");
            int intVal = rs.getInt("d_plantSpeciesId");
            Integer plantSpeciesId = (rs.wasNull()) ? null : intVal;
            intVal = rs.getInt("d_plantVarietyId");
            Integer plantVarietyId = (rs.wasNull()) ? null : intVal;
            intVal = rs.getInt("d_locationId");
            Integer locationId = (rs.wasNull()) ? null : intVal;
            LocalDate date = rs.getDate("d_date").toLocalDate();
            String quantity = rs.getString("d_quantity");
            String severity = rs.getString("d_severity");
            LocalDateTime lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
            LocalDateTime created = rs.getTimestamp("d_created").toLocalDateTime();

            LOGGER.debug("afflictionEventId: {}, afflictionId: {}, plantSpeciesId: {}, plantVarietyId: {}, "
                    + "locationId: {}, date: {}, quantity: {}, severity: {}, lastUpdated: {}, created: {}",
                    afflictionEventId, afflictionId, plantSpeciesId, plantVarietyId, locationId,
                    date, quantity, severity, lastUpdated, created);

            // Grouping depends on the ordering by date, afflictionId and event id in the SQL
            // Server query.
            if ((dataAfflictionEvent == null) || (afflictionEventId != dataAfflictionEvent.getId())) {
                // has new afflictionEventId
                if (dataAfflictionEvent != null) {
                    list.add(dataAfflictionEvent);
                }

                // Null comment id means no comment was joined to this event.
                commentId = rs.getInt("c_commentId");
                if (rs.wasNull()) {
                    // no comment
                    dataComment = null;
                } else {
                    dataComment = new Comment(
                            commentId,
                            afflictionEventId,
                            "AE",
                            rs.getDate("c_date").toLocalDate(),
                            rs.getString("c_comment"),
                            rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                            rs.getTimestamp("c_created").toLocalDateTime());
                    LOGGER.debug("processResults_hsqldb(): first comment is: {}", dataComment);
                }

                if (dataComment == null) {
                    // no comment
                    dataAfflictionEvent = new AfflictionEvent(
                            afflictionEventId,
                            afflictionId,
                            plantSpeciesId,
                            plantVarietyId,
                            locationId,
                            date,
                            quantity,
                            severity,
                            lastUpdated,
                            created);
                } else {
                    dataAfflictionEvent = new AfflictionEvent(
                            afflictionEventId,
                            afflictionId,
                            plantSpeciesId,
                            plantVarietyId,
                            locationId,
                            date,
                            quantity,
                            severity,
                            lastUpdated,
                            created,
                            dataComment);
                }

            } else {
                // has subsequent comments
                dataComment = new Comment(rs.getInt("c_commentId"),
                        rs.getInt("c_ownerId"),
                        "AE",
                        rs.getDate("c_date").toLocalDate(),
                        rs.getString("c_comment"),
                        rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c_created").toLocalDateTime());
                LOGGER.debug("processResults_hsqldb(): extra comment is: {}", dataComment);
                // Each extra row for the same event adds one comment to a new copy of the event.
                dataAfflictionEvent = new AfflictionEvent(dataAfflictionEvent, dataComment);
            }
        }

        // Adds the last grouped event.
        if (dataAfflictionEvent != null) {
            list.add(dataAfflictionEvent);
        }

        LOGGER.traceExit(msg);
        return list;
    }

    /**
     * After an unfiltered read it fetches every plant species and returns. Otherwise it collects
     * the distinct positive, non-null species ids of these events and fetches only those, skipping
     * the query when there are none. For example, ids [4, null, 4, 0] become [4].
     */
    private void populatePlantSpecies(List<IAfflictionEvent> list, boolean populateAfflictionEvent) throws GNDBException {

        EntryMessage msg = LOGGER.traceEntry("populatePlantSpecies()");

        if (populateAfflictionEvent) {
            // fetched all afflictionEvents so fetch all species too
            new PlantSpeciesLister().fetch();
            return; // all species now cached
        }

        // The cast holds because every element was built by this class's readers.
        int[] list2 = list.stream()
                .map(use -> ((AfflictionEvent) use).getPlantSpeciesId())
                .filter(Objects::nonNull)
                .mapToInt(Integer::intValue)
                .filter(i -> i > 0)
                .distinct()
                .toArray();

        if (list2.length > 0) {
            new PlantSpeciesLister()
                    .id(list2)
                    .fetch();
        }

        LOGGER.traceExit(msg);
    }

    /**
     * Works like the species loader, but afflictionId is a plain int, so no null check is needed,
     * and ids already in MySQLCache.cacheAffliction are dropped. For example, ids [2, 2, 5] with 5
     * already cached fetch only [2].
     */
    private void populateAffliction(List<IAfflictionEvent> list, boolean populateAfflictionEvent) throws GNDBException {

        EntryMessage msg = LOGGER.traceEntry("populateAffliction()");

        if (populateAfflictionEvent) {
            // fetched all afflictionEvents so fetch all afflictions too
            new AfflictionLister().fetch();
            return; // all afflictions now cached
        }

        int[] list2 = list.stream()
                .mapToInt(use -> ((AfflictionEvent) use).getAfflictionId())
                .filter(i -> i > 0)
                .distinct()
                .filter(i -> !MySQLCache.cacheAffliction.containsKey(i))
                .toArray();

        if (list2.length > 0) {
            new AfflictionLister()
                    .id(list2)
                    .fetch();
        }

        LOGGER.traceExit(msg);
    }

    /**
     * Works like the species loader for variety ids: after an unfiltered read it loads all
     * varieties, otherwise only the distinct positive, non-null ids found, and no query is made
     * when there are none.
     */
    private void populatePlantVariety(List<IAfflictionEvent> list, boolean populateAfflictionEvent) throws GNDBException {

        EntryMessage msg = LOGGER.traceEntry("populatePlantVariety()");

        if (populateAfflictionEvent) {
            // fetched all afflictionEvents so fetch all varieties too
            new PlantVarietyLister().fetch();
            return; // all varieties now cached
        }

        int[] list2 = list.stream()
                .map(use -> ((AfflictionEvent) use).getPlantVarietyId())
                .filter(Objects::nonNull)
                .mapToInt(Integer::intValue)
                .filter(i -> i > 0)
                .distinct()
                .toArray();

        if (list2.length > 0) {
            new PlantVarietyLister()
                    .id(list2)
                    .fetch();
        }

        LOGGER.traceExit(msg);
    }

    /**
     * Empties the shared event cache and clears its completeness flag, so the next unfiltered
     * fetch rebuilds both; filters recorded on this lister are not touched.
     */
    void clear() {
        MySQLCache.cacheAfflictionEvent.clear();
        MySQLCache.completeAfflictionEvent = false;
    }

    /**
     * Filters by raw event ids. useWhere is OR-ed so an earlier filter is not lost, and it stays
     * unchanged if the handler recorded nothing.
     */
    AfflictionEventLister id(int... itemId) {
        this.useAfflictionEvent.id(itemId);
        this.useWhere = this.useWhere || this.useAfflictionEvent.isUsed();
        return this;
    }

    /**
     * Filters by event objects; the handler takes their keys, and the call has the same effect as
     * id with those keys.
     */
    @Override
    public IAfflictionEventLister afflictionEvent(IAfflictionEvent... afflictionEvents) {
        this.useAfflictionEvent.item(afflictionEvents);
        this.useWhere = this.useWhere || this.useAfflictionEvent.isUsed();
        return this;
    }

    /**
     * List form of the event filter, with the same useWhere handling.
     */
    @Override
    public IAfflictionEventLister afflictionEvent(List<IAfflictionEvent> afflictionEvents) {
        this.useAfflictionEvent.item(afflictionEvents);
        this.useWhere = this.useWhere || this.useAfflictionEvent.isUsed();
        return this;
    }

    /**
     * Restricts results to events of the given afflictions; it is combined by and with the other
     * filters.
     */
    @Override
    public IAfflictionEventLister affliction(IAffliction... afflictions) {
        this.useAffliction.item(afflictions);
        this.useWhere = this.useWhere || this.useAffliction.isUsed();
        return this;
    }

    /**
     * List form of the affliction filter.
     */
    @Override
    public IAfflictionEventLister affliction(List<IAffliction> afflictions) {
        this.useAffliction.item(afflictions);
        this.useWhere = this.useWhere || this.useAffliction.isUsed();
        return this;
    }

    /**
     * Species keys are combined by or with any variety keys, and both are ignored once
     * requireNoPlant has been called.
     */
    @Override
    public IAfflictionEventLister plantSpecies(IPlantSpecies... plantSpecies) {
        this.usePlantSpecies.item(plantSpecies);
        this.useWhere = this.useWhere || this.usePlantSpecies.isUsed();
        return this;
    }

    /**
     * List form of the species filter.
     */
    @Override
    public IAfflictionEventLister plantSpecies(List<IPlantSpecies> plantSpecies) {
        this.usePlantSpecies.item(plantSpecies);
        this.useWhere = this.useWhere || this.usePlantSpecies.isUsed();
        return this;
    }

    /**
     * Variety keys are or-ed with species keys in buildCommonSQL.
     */
    @Override
    public IAfflictionEventLister plantVariety(IPlantVariety... plantVarieties) {
        this.usePlantVariety.item(plantVarieties);
        this.useWhere = this.useWhere || this.usePlantVariety.isUsed();
        return this;
    }

    /**
     * List form of the variety filter.
     */
    @Override
    public IAfflictionEventLister plantVariety(List<IPlantVariety> plantVarieties) {
        this.usePlantVariety.item(plantVarieties);
        this.useWhere = this.useWhere || this.usePlantVariety.isUsed();
        return this;
    }

    /**
     * Always sets useWhere, so the next fetch is filtered even if no other filter is given.
     */
    @Override
    public IAfflictionEventLister requireNoPlant() {
        this.forceNoPlant = true;
        this.useWhere = true;
        return this;
    }

    /**
     * Restricts results to the given locations through the locationId column.
     */
    @Override
    public IAfflictionEventLister location(ILocation... locations) {
        this.useLocation.item(locations);
        this.useWhere = this.useWhere || this.useLocation.isUsed();
        return this;
    }

    /**
     * List form of the location filter.
     */
    @Override
    public IAfflictionEventLister location(List<ILocation> locations) {
        this.useLocation.item(locations);
        this.useWhere = this.useWhere || this.useLocation.isUsed();
        return this;
    }

    /**
     * A null date is ignored and leaves any earlier bound in place; calling again replaces the
     * bound.
     */
    @Override
    public IAfflictionEventLister fromDate(LocalDate date) {
        if (date == null) {
            return this;
        }
        this.fromDate = date;
        this.useFromDate = true;
        this.useWhere = true;
        return this;
    }

    /**
     * Same null handling as fromDate; the bound is inclusive.
     */
    @Override
    public IAfflictionEventLister toDate(LocalDate date) {
        if (date == null) {
            return this;
        }
        this.toDate = date;
        this.useToDate = true;
        this.useWhere = true;
        return this;
    }

    /**
     * Writes every cached event, not only the ones just fetched. Because the fetch here is
     * unfiltered, the cache then holds the whole table.
     */
    void toJson(JsonBuilderFactory factory, JsonWriterFactory writerFactory, File path) throws GNDBException {

        // fetch all items and populate all children
        useWhere = false;
        fetch();

        // add each AfflictionEvent to the array
        JsonArrayBuilder arrayBuilder = factory.createArrayBuilder();
        // The cast relies on the cache holding AfflictionEvent instances, which is what fetch puts
        // there.
        for (IAfflictionEvent obj : MySQLCache.cacheAfflictionEvent.values()) {
            arrayBuilder.add(((AfflictionEvent) obj).toJson(factory));
        }

        // add the array and its class details to an object
        JsonObjectBuilder objectBuilder = factory.createObjectBuilder();
        // The wrapper records the dump mode and the class name beside the array, under the key
        // "values".
        objectBuilder.add("JsonMode", "DUMP");
        objectBuilder.add("JsonNBClass", "AfflictionEvent");
        objectBuilder.add("values", arrayBuilder);

        // convert the json object to string and write to file
        try (JsonWriter jsonWriter = writerFactory.createWriter(new FileWriter(new File(path, "AfflictionEvent.json"), false))) {
            jsonWriter.writeObject(objectBuilder.build());
        } catch (IOException ex) {
            LOGGER.error("toJson(): IOException", ex);
            throw new GNDBException(ex);
        }

    }

}
