/*
 * Lists wildlife records from the database, each with its comments, filtered by wildlife, species,
 * location and an inclusive date range. Filter calls set fields and the `useWhere` flag. `fetch`
 * picks the SQL dialect in use, builds a query that left-joins comments, and folds consecutive
 * rows with the same wildlife id into one `Wildlife` carrying its comments. Building the query
 * consumes and resets every filter that was used, so each set of filters serves one fetch. Results
 * go into the shared `MySQLCache`, which is marked complete after an unfiltered fetch, and the
 * species they refer to are then loaded. `toJson` dumps the whole cache to a file.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonBuilderFactory;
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
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.IWildlife;
import uk.co.ixvotro.spi.IWildlifeLister;
import uk.co.ixvotro.spi.IWildlifeSpecies;

final class WildlifeLister implements IWildlifeLister {
    
    /** The class logger. */
    private static final Logger LOGGER = LogManager.getLogger();
    
    /**
     * Each handler collects the keys chosen for the column named in its constructor. `isUsed`
     * tells `buildCommonSQL` whether to add a clause for it.
     */
    private final DBKeyHandler<IWildlife> useWildlife = new DBKeyHandler<>("wildlifeId");
    private final DBKeyHandler<IWildlifeSpecies> useWildlifeSpecies = new DBKeyHandler<>("wildlifeSpeciesId");
    private final DBKeyHandler<ILocation> useLocation = new DBKeyHandler<>("locationId");
    /**
     * A date bound and its flag are set together, and only by a non-null argument.
     * `buildCommonSQL` clears the flag once the clause is written.
     */
    private boolean useFromDate = false;
    private LocalDate fromDate;
    private boolean useToDate = false;
    private LocalDate toDate;
    
    /**
     * True once any filter has been set. False means the whole table is read, which lets `fetch`
     * mark the cache as complete.
     */
    private boolean useWhere = false;
    
    @Override
    public List<IWildlife> fetch() throws GNDBException {
        final EntryMessage msg = LOGGER.traceEntry("fetch()");
        
        List<IWildlife> wildlife = new ArrayList<>();
        
        // Captured before the query is built, because each `buildSQL_*` method resets `useWhere`
        // to false.
        final boolean forAll = !useWhere;
        
        String sql = "";
        
        // An unknown database type throws here, before any connection is opened.
        switch (DBConnection.DB_IN_USE) {
            case hsqldb -> {
                sql = buildSQL_hsqldb();
            }
            case MariaDB, MySQL -> {
                sql = buildSQL_MySQL();
            }
            case MSSQLServer -> {
                sql = buildSQL_MSSQLServer();
            }
            default -> {
                LOGGER.error("fetch(): no known rdbms");
                throw new GNDBException(new IllegalStateException("WildlifeLister: fetch(): no known RDBMS"));
            }
        } // -- Determine RDBMS and build Query
        
        LOGGER.debug("fetch(): query: {}", sql);
        
        
        try (final Connection conn = DBConnection.getConnection()) {
            try (final Statement stmt = conn.createStatement()) {

                final ResultSet rs = stmt.executeQuery(sql);
                // Must choose the same dialect as the query builder, because each
                // `processResults_*` method reads the column labels that its matching query
                // produces.
                switch (DBConnection.DB_IN_USE) {
                    case hsqldb ->  {
                        wildlife = processResults_hsqldb(rs);
                    }
                    case MariaDB, MySQL -> {
                        wildlife = processResults_MySQL(rs);
                    }
                    case MSSQLServer -> {
                        wildlife = processResults_MSSQLServer(rs);
                    }
                    default -> {
                        LOGGER.error("fetch(): no known rdbms");
                        throw new GNDBException(new IllegalStateException("WildlifeLister: fetch(): no known RDBMS"));
                    }
                } // -- Determine RDBMS and process results 

                stmt.close();

            } catch (final SQLException ex) {
                // The `GNDBException` thrown here is not an `SQLException`, so the outer catch
                // does not log it again. The outer catch only sees failures from opening or
                // closing the connection.
                LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                                ex.getErrorCode(),
                                ex.getSQLState(),
                                ex.getMessage());
                throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
            }
        } catch (final SQLException ex) {
            LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                                 ex.getErrorCode(),
                                 ex.getSQLState(),
                                 ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }
        
        // An empty result returns at once. The cache is not touched, `completeWildlife` stays
        // unset even for an unfiltered fetch, and no species are loaded.
        if (wildlife.isEmpty()) return Collections.emptyList();
        
        // `putIfAbsent` keeps an instance that is already cached. So the cache may hold a
        // different object for a key than the list returned to the caller.
        for (final IWildlife dy : wildlife) MySQLCache.cacheWildlife.putIfAbsent(dy.getKey(), dy);
        // Only an unfiltered fetch proves the cache holds every wildlife row. A filtered fetch
        // leaves the flag as it was.
        if (forAll) MySQLCache.completeWildlife = true;
        
        populateWildlifeSpecies(wildlife, forAll);
        
        LOGGER.traceExit(msg);
        return wildlife;
    }
    
    
    /** Build the SQL for hsqldb.
     * 
     * @return the SQL string
     */
    private String buildSQL_hsqldb() {
        // The comment columns are renamed with a `c_` prefix so they don't clash with same-named
        // wildlife columns such as `date` and `created`. `processResults_hsqldb` reads them under
        // those names.
        final StringBuilder sql = new StringBuilder("select d.*, c.* from wildlife as d ");
        sql.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, ");
        sql.append("comment as c_comment, lastUpdated as c_lastUpdated, created as c_created ");
        sql.append("from comment where ownerType = 'WI') as c ");
        sql.append("on d.wildlifeId = c_ownerId ");
        
        if (useWhere) {
            useWhere = false;
            buildCommonSQL(sql);
        }
        
        // The row folding in `processResults_*` needs all rows for one `wildlifeId` to be
        // adjacent. Date and species belong to the wildlife row, so sorting by them and then by id
        // keeps each wildlife's rows together, with its comments ordered by comment date.
        sql.append(" order by d.date, d.wildlifeSpeciesId, d.wildlifeId, c_date");
        
        return sql.toString();
    }
    
    
    /** Build the SQL for MySQL.
     * 
     * @return the SQL string
     */
    private String buildSQL_MySQL() {
        final StringBuilder sql = new StringBuilder("select d.*, c.* from wildlife as d ");
        // Comment columns keep their own names here and are read by the MySQL processor as
        // `c.commentId`, `c.date` and so on.
        sql.append("left join (select * from comment where ownerType = 'WI') as c ");
        sql.append("on d.wildlifeId = c.ownerId ");
        
        if (useWhere) {
            useWhere = false;
            buildCommonSQL(sql);
        }
        
        sql.append(" order by d.date, d.wildlifeSpeciesId, d.wildlifeId, c.date");
        
        return sql.toString();
    }
    
    
    /** Build the SQL for Microsoft SQL Server.
     * 
     * @return the SQL string
     */
    private String buildSQL_MSSQLServer() {
        // Every wildlife column gets a `d_` label so each label in the result set is unique.
        // `processResults_MSSQLServer` reads the columns by these labels.
        final StringBuilder sql = new StringBuilder("select d.wildlifeId as d_wildlifeId, d.wildlifeSpeciesId as d_wildlifeSpeciesId, d.locationId as d_locationId, ");
        sql.append("d.date as d_date, d.variety as d_variety, d.created as d_created, d.lastUpdated as d_lastUpdated, c.* from wildlife as d ");
        sql.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, ");
        sql.append("comment as c_comment, lastUpdated as c_lastUpdated, created as c_created ");
        sql.append("from comment where ownerType = 'WI') as c ");
        sql.append("on d.wildlifeId = c_ownerId ");
        
        if (useWhere) {
            useWhere = false;
            buildCommonSQL(sql);
        }
        
        sql.append(" order by d.date, d.wildlifeSpeciesId, d.wildlifeId, c_date");
        
        return sql.toString();
    }
    
    
    /** Build the "where" clauses that are common across RDBMS.
     * 
     * @param sql the SQL to add to
     */
    private void buildCommonSQL(final StringBuilder sql) {
        
        // Stays true until the first clause is written, so the first clause gets " where " and
        // each later one " and".
        boolean aWhere = true;
        if (useWildlife.isUsed()) {
            if (aWhere) sql.append(" where ");
            else sql.append(" and");
            
            sql.append(useWildlife.getSQLClause("d"));
            
            aWhere = false;
            // Each filter is cleared as soon as its clause is written, so the next fetch on this
            // lister starts without it.
            useWildlife.clear();
        } // -- useWildlife.isUsed()
        
        if (useWildlifeSpecies.isUsed()) {
            if (aWhere) sql.append(" where ");
            else sql.append(" and");
            
            sql.append(useWildlifeSpecies.getSQLClause("d"));
            
            aWhere = false;
            useWildlifeSpecies.clear();
        } // -- useWildlifeSpecies.isUsed()
        
        if (useLocation.isUsed()) {
            if (aWhere) sql.append(" where ");
            else sql.append(" and");
            
            sql.append(useLocation.getSQLClause("d"));
            
            aWhere = false;
            useLocation.clear();
        } // -- useLocation.isUsed()
        
        if (useFromDate) {
            if (aWhere) sql.append(" where ");
            else sql.append(" and");
            
            // `LocalDate` prints in ISO year-month-day form, so the bound becomes a quoted date
            // literal. The comparison includes the bound day itself, as does the upper bound
            // below.
            sql.append(" d.date >= '").append(fromDate).append("'");
            
            aWhere = false;
            useFromDate = false;
        } // -- useFromDate
        
        if (useToDate) {
            if (aWhere) sql.append(" where ");
            else sql.append(" and");
            
            sql.append(" d.date <= '").append(toDate).append("'");
            
            aWhere = false;
            useToDate = false;
        } // -- useToDate
        
    }
    
    
    /** Process the result set for MySQL rdbms.
     * 
     * @param rs the result set
     * @return the list of {@link IWildlife}
     * @throws SQLException some sql exception
     */
    private List<IWildlife> processResults_MySQL(final ResultSet rs) throws SQLException {
        final EntryMessage msg = LOGGER.traceEntry("processResults_MySQL()");
        
        final List<IWildlife> wildlife = new ArrayList<>();
        
        // Holds the wildlife being assembled from the current run of rows. It is added to the list
        // only when a row with a different id arrives, or after the loop ends.
        Wildlife wk = null;
        
        while (rs.next()) {
            final int wId = rs.getInt("d.wildlifeId");
            final int sId = rs.getInt("d.wildlifeSpeciesId");
            final int l = rs.getInt("d.locationId");
            // `wasNull` refers to the `getInt` just before it, so a SQL NULL location becomes null
            // rather than 0.
            final Integer loc = (rs.wasNull())?null:l;
            final LocalDate date = rs.getDate("d.date").toLocalDate();
            final String variety = rs.getString("d.variety");
            final LocalDateTime lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
            final LocalDateTime created = rs.getTimestamp("d.created").toLocalDateTime();
            
            LOGGER.debug("wildlifeId: {}, wildlifeSpeciesId: {}, locationId: {}, date: {}, variety: {}, lastUpdated: {}, created: {}",
                    wId, sId, loc, date, variety, lastUpdated, created);
            
            // A repeat of the previous id means this row only adds another joined comment.
            // Example: rows (5, comment 11), (5, comment 12), (7, no comment). Row one builds
            // wildlife 5 with comment 11. Row two rebuilds it with 11 and 12. Row three adds
            // wildlife 5 to the list and starts 7 with no comments. After the loop 7 is added, so
            // the list has two entries.
            if ((wk != null) && (wId == wk.getId())) {
                LOGGER.debug("processResults_MySQL(): got additional comment for: {}", wk);
                
                final Comment cmm  = new Comment(rs.getInt("commentId"), rs.getInt("ownerId"), "WI", rs.getDate("c.date").toLocalDate(),
                            rs.getString("c.comment"), rs.getTimestamp("c.lastUpdated").toLocalDateTime(), rs.getTimestamp("c.created").toLocalDateTime());
                LOGGER.debug("processResults_MySQL(): extra comment is: {}", cmm);

                // A new instance is built from the previous one plus this comment, and it replaces
                // `wk`.
                wk = new Wildlife(wk, cmm);
            } else {
                if (wk != null) wildlife.add(wk);
                
                // The left join gives NULL comment columns when a wildlife has no comments.
                // `wasNull` on the comment id tells the two cases apart.
                final int cId = rs.getInt("c.commentId");
                if (rs.wasNull()) {
                    wk = new Wildlife(wId, sId, loc, date, variety, lastUpdated, created);
                } else {
                    final Comment cmm  = new Comment(cId, wId, "WI", rs.getDate("c.date").toLocalDate(),
                            rs.getString("c.comment"), rs.getTimestamp("c.lastUpdated").toLocalDateTime(), rs.getTimestamp("c.created").toLocalDateTime());
                    LOGGER.debug("processResults_MySQL(): first comment is: {}", cmm);

                    wk = new Wildlife(wId, sId, loc, date, variety, lastUpdated, created, cmm);
                }
            }
        } // -- iterate over result set
        
        // Flushes the last group, which no following row would otherwise add. With no rows, `wk`
        // is still null and the list stays empty.
        if (wk != null) wildlife.add(wk);
        
        LOGGER.traceExit(msg);
        return wildlife;
    }
    
    
    /** Process the result set for hsqldb.
     * 
     * @param rs the result set
     * @return the list of {@link IWildlife}
     * @throws SQLException some sql exception
     */
    private List<IWildlife> processResults_hsqldb(final ResultSet rs) throws SQLException {
        final EntryMessage msg = LOGGER.traceEntry("processResults_hsqldb()");
        
        final List<IWildlife> wildlife = new ArrayList<>();
        
        Wildlife wk = null;
        
        while (rs.next()) {
            // Same folding as the MySQL version. Only the column labels differ, with wildlife
            // columns read by table name and comment columns by their `c_` aliases.
            final int wId = rs.getInt("wildlife.wildlifeId");
            final int sId = rs.getInt("wildlife.wildlifeSpeciesId");
            final int l = rs.getInt("wildlife.locationId");
            final Integer loc = (rs.wasNull())?null:l;
            final LocalDate date = rs.getDate("wildlife.date").toLocalDate();
            final String variety = rs.getString("wildlife.variety");
            final LocalDateTime lastUpdated = rs.getTimestamp("wildlife.lastUpdated").toLocalDateTime();
            final LocalDateTime created = rs.getTimestamp("wildlife.created").toLocalDateTime();
            
            LOGGER.debug("wildlifeId: {}, wildlifeSpeciesId: {}, locationId: {}, date: {}, variety: {}, lastUpdated: {}, created: {}",
                    wId, sId, loc, date, variety, lastUpdated, created);
            
            if ((wk != null) && (wId == wk.getId())) {
                LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", wk);
                
                final Comment cmm  = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "WI", rs.getDate("c_date").toLocalDate(),
                            rs.getString("c_comment"), rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
                LOGGER.debug("processResults_hsqldb(): extra comment is: {}", cmm);

                wk = new Wildlife(wk, cmm);
            } else {
                if (wk != null) wildlife.add(wk);
                
                // A NULL `c_commentId` means the left join found no comment for this wildlife.
                final int cId = rs.getInt("c_commentId");
                if (rs.wasNull()) {
                    wk = new Wildlife(wId, sId, loc, date, variety, lastUpdated, created);
                } else {
                    final Comment cmm  = new Comment(cId, wId, "WI", rs.getDate("c_date").toLocalDate(),
                            rs.getString("c_comment"), rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
                    LOGGER.debug("processResults_hsqldb(): first comment is: {}", cmm);

                    wk = new Wildlife(wId, sId, loc, date, variety, lastUpdated, created, cmm);
                }
            }
        } // -- iterate over result set
        
        // Adds the group still held in `wk` when the rows run out.
        if (wk != null) wildlife.add(wk);
        
        LOGGER.traceExit(msg);
        return wildlife;
    }
    
    
    /** Process the result set for Microsoft SQL Server rdbms.
     * 
     * @param rs the result set
     * @return the list of {@link IWildlife}
     * @throws SQLException some sql exception
     */
    private List<IWildlife> processResults_MSSQLServer(final ResultSet rs) throws SQLException {
        final EntryMessage msg = LOGGER.traceEntry("processResults_MSSQLServer()");
        
        final List<IWildlife> wildlife = new ArrayList<>();
        
        Wildlife wk = null;
        
        while (rs.next()) {
            // Same folding as the other processors, reading the `d_` and `c_` labels from
            // `buildSQL_MSSQLServer`.
            final int wId = rs.getInt("d_wildlifeId");
            final int sId = rs.getInt("d_wildlifeSpeciesId");
            final int l = rs.getInt("d_locationId");
            final Integer loc = (rs.wasNull())?null:l;
            final LocalDate date = rs.getDate("d_date").toLocalDate();
            final String variety = rs.getString("d_variety");
            final LocalDateTime lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
            final LocalDateTime created = rs.getTimestamp("d_created").toLocalDateTime();
            
            LOGGER.debug("wildlifeId: {}, wildlifeSpeciesId: {}, locationId: {}, date: {}, variety: {}, lastUpdated: {}, created: {}",
                    wId, sId, loc, date, variety, lastUpdated, created);
            
            if ((wk != null) && (wId == wk.getId())) {
                LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", wk);
                
                final Comment cmm  = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "WI", rs.getDate("c_date").toLocalDate(),
                            rs.getString("c_comment"), rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
                LOGGER.debug("processResults_hsqldb(): extra comment is: {}", cmm);

                wk = new Wildlife(wk, cmm);
            } else {
                if (wk != null) wildlife.add(wk);
                
                // A NULL comment id marks a wildlife with no joined comment.
                final int cId = rs.getInt("c_commentId");
                if (rs.wasNull()) {
                    wk = new Wildlife(wId, sId, loc, date, variety, lastUpdated, created);
                } else {
                    final Comment cmm  = new Comment(cId, wId, "WI", rs.getDate("c_date").toLocalDate(),
                            rs.getString("c_comment"), rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
                    LOGGER.debug("processResults_hsqldb(): first comment is: {}", cmm);

                    wk = new Wildlife(wId, sId, loc, date, variety, lastUpdated, created, cmm);
                }
            }
        } // -- iterate over result set
        
        // Adds the final group, which no later row would flush.
        if (wk != null) wildlife.add(wk);
        
        
        LOGGER.traceExit(msg);
        return wildlife;
    }
    
    
    /** Populate the list of wildlife species for the retrieved list of wildlife.
     * 
     * @param wildlife the wildlife
     * @param forAll true if all wildlife selected
     * @throws GNDBException if the species cannot be fetched
     */
    private void populateWildlifeSpecies(final List<IWildlife> wildlife, final boolean forAll) 
                                throws GNDBException {
        final EntryMessage msg = LOGGER.traceEntry("populateWildlifeSpecies()");
        
        // After an unfiltered fetch every species is loaded. Otherwise only the species that the
        // fetched wildlife refer to are loaded.
        if (forAll) {
            new WildlifeSpeciesLister().fetch();
            return;
        } else {
            // Collects each distinct positive species id that is not yet in the species cache.
            // Example: ids 3, 3, 0 and 8, with 8 cached, give [3]. The cast needs every element to
            // be this package's `Wildlife`.
            final int[] wildlifeSpecies = wildlife
                .stream()
                .mapToInt( w -> ((Wildlife) w).getWildlifeSpeciesId())
                .filter(id -> id > 0)
                .distinct()
                .filter(id -> ! MySQLCache.cacheWildlifeSpecies.containsKey(id))
                .toArray();
            
            // Skips the species query entirely when nothing is missing from the cache.
            if (wildlifeSpecies.length > 0) new WildlifeSpeciesLister().id(wildlifeSpecies).fetch();
        }
        
        LOGGER.traceExit(msg);
    }
    
    
    WildlifeLister() {
       
    }

    /**
     * Empties the shared wildlife cache and marks it incomplete, so the next unfiltered `fetch`
     * rebuilds it.
     */
    void clear() {
        MySQLCache.cacheWildlife.clear();
        MySQLCache.completeWildlife = false;
    }

    /**
     * Selects by raw wildlife id. The OR keeps `useWhere` true if an earlier filter set it, even
     * when this call adds no keys. The filter setters below follow the same pattern.
     */
    IWildlifeLister id(int... id) {
        useWildlife.id(id);
        useWhere = useWhere || useWildlife.isUsed();
        return this;
    }

    @Override
    public IWildlifeLister wildlife(IWildlife... wildlife) {
        useWildlife.item(wildlife);
        useWhere = useWhere || useWildlife.isUsed();
        return this;
    }

    @Override
    public IWildlifeLister wildlife(List<IWildlife> wildlife) {
        useWildlife.item(wildlife);
        useWhere = useWhere || useWildlife.isUsed();
        return this;
    }

    @Override
    public IWildlifeLister wildlifeSpecies(IWildlifeSpecies... wildlifeSpecies) {
        useWildlifeSpecies.item(wildlifeSpecies);
        useWhere = useWhere || useWildlifeSpecies.isUsed();
        return this;
    }

    @Override
    public IWildlifeLister wildlifeSpecies(List<IWildlifeSpecies> wildlifeSpecies) {
        useWildlifeSpecies.item(wildlifeSpecies);
        useWhere = useWhere || useWildlifeSpecies.isUsed();
        return this;
    }

    @Override
    public IWildlifeLister location(ILocation... location) {
        useLocation.item(location);
        useWhere = useWhere || useLocation.isUsed();
        return this;
    }

    @Override
    public IWildlifeLister location(List<ILocation> location) {
        useLocation.item(location);
        useWhere = useWhere || useLocation.isUsed();
        return this;
    }

    @Override
    public IWildlifeLister fromDate(LocalDate fromDate) {
        // A null bound is ignored and leaves any earlier bound in place.
        if (fromDate == null) return this;
        this.fromDate = fromDate;
        useFromDate = true;
        useWhere = true;
        return this;
    }

    @Override
    public IWildlifeLister toDate(LocalDate toDate) {
        if (toDate == null) return this;
        this.toDate = toDate;
        useToDate = true;
        useWhere = true;
        return this;
    }

    void toJson(final JsonBuilderFactory jbldrFactory, 
                final JsonWriterFactory wtrFactory,
                final File jsonDir) throws GNDBException {
        
        // Forces an unfiltered fetch, so the query has no where clause and the cache is marked
        // complete before it is dumped.
        useWhere = false;
        fetch();
        
        final var wildlifeBldr = jbldrFactory.createArrayBuilder();
        
        // The array is built from the cache, not from the list `fetch` returns, so it holds every
        // cached wildlife instance.
        for (var w : MySQLCache.cacheWildlife.values()) {
            wildlifeBldr.add(((Wildlife)w).toJson(jbldrFactory));
        }
        
        var objBldr = jbldrFactory.createObjectBuilder();
        // The envelope marks the file as a dump of `Wildlife` objects, with the records under
        // `values`.
        objBldr.add("JsonMode", "DUMP");
        objBldr.add("JsonNBClass", "Wildlife");
        objBldr.add("values", wildlifeBldr);
        
        // Overwrites Wildlife.json in jsonDir. An IOException is logged and thrown, so the caller
        // is told the write failed.
        try (var wtr = wtrFactory.createWriter(new FileWriter(
                new File(jsonDir, "Wildlife.json"), false))) {
            wtr.writeObject(objBldr.build());
        } catch (IOException ex) {
            LOGGER.error("toJson(): IOException", ex);
            throw new GNDBException(ex);
        }
        
        
    }
}
