/*
 * Lists wildlife species, each with its comments, from MySQL, MariaDB, HSQLDB or SQL Server, and
 * serves results from a cache shared through MySQLCache, querying only when that cache cannot
 * answer. Callers first add filters with id, name or wildlifeSpecies, which build up in this
 * object's arrays, then call fetch. fetch decides whether to query, builds dialect-specific SQL,
 * folds the joined rows into species objects and adds them to the cache. It then picks the
 * requested entries from the cache and resets the filters; with no filters it returns every cached
 * species. clear empties and invalidates the cache, and toJson writes the cached species to a JSON
 * file.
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
import java.sql.PreparedStatement;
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
import uk.co.ixvotro.spi.IWildlifeSpecies;
import uk.co.ixvotro.spi.IWildlifeSpeciesLister;

import static uk.co.ixvotro.mysql.MySQLCache.cacheWildlifeSpecies;
import static uk.co.ixvotro.mysql.MySQLCache.completeWildlifeSpecies;
import static uk.co.ixvotro.mysql.MySQLCache.invalidWildlifeSpecies;

/**
 * Filter state lives in instance fields between the builder calls and fetch; fetch clears it
 * before returning a result, so each set of filters applies to one fetch.
 */
final class WildlifeSpeciesLister implements IWildlifeSpeciesLister {

    private static final Logger LOGGER = LogManager.getLogger();

    private boolean useName = false;
    /**
     * Names added by name(); only the first nameNext slots are in use, and name() grows the array
     * before it would fill.
     */
    private String[] nameList = new String[10];
    private int nameNext = 0;

    private boolean useId = false;
    /**
     * Ids added by id() or wildlifeSpecies(); only the first idNext slots are in use.
     */
    private int[] idList = new int[10];
    private int idNext = 0;

    /**
     * Set by any filter call; it decides whether the SQL gets a where clause and whether a
     * finished query marks the cache as holding every species.
     */
    private boolean useWhere = false;

    WildlifeSpeciesLister() {
    }

    @Override
    public List<IWildlifeSpecies> fetch() throws GNDBException {
        EntryMessage entryMessage = LOGGER.traceEntry("fetch()");

        // The shared flag is read once, so the decision below uses one value even though fetch
        // resets the flag later.
        boolean invalidData = invalidWildlifeSpecies;
        // A query is needed when the cache is invalid, or when the cache does not yet hold every
        // species and the caller either asked for all species or filtered by name, since names are
        // resolved from the cache. Example: with a complete, valid cache, name("Fox") runs no
        // query and is answered from the cache.
        final boolean fetchAll = (useName && !completeWildlifeSpecies) || invalidData ||
                ((!(useWhere) && !completeWildlifeSpecies));

        boolean nonCachedData = fetchAll;

        // Any requested id missing from the cache forces a query, even when the cache is complete;
        // e.g. id(5, 9) with only 5 cached queries for both 5 and 9.
        if (useId) {
            for (int i = 0; i < idNext; i++) {
                if (!cacheWildlifeSpecies.containsKey(idList[i])) {
                    nonCachedData = true;
                    break;
                }
            }
        }

        if (nonCachedData) {
            String query = "";

            // Each dialect needs its own SQL because the parsers below read different column
            // labels.
            switch (DBConnection.DB_IN_USE) {
                case MariaDB:
                case MySQL:
                    query = buildSQL_MySQL();
                    break;
                case hsqldb:
                    query = buildSQL_hsqldb();
                    break;
                case MSSQLServer:
                    query = buildSQL_MSSQLServer();
                    break;
                default:
                    LOGGER.error("fetch(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("WildlifeSpeciesLister: fetch(): no known RDBMS"));
            }

            LOGGER.debug("fetch(): query: {}", query);

            List<WildlifeSpecies> listNewWildlifeSpecies = new ArrayList<>();

            // The plain Statement is what a filterless or id-only query runs on, since ids are
            // written into the SQL as literals.
            try (Connection connection = DBConnection.getConnection();
                 Statement stmt = connection.createStatement()) {

                ResultSet rs = null;

                // Names are bound as parameters, in the same order as the placeholders
                // buildCommonSQL writes, and lowercased to match its LOWER(d.name) comparison.
                if (useName) {
                    PreparedStatement pstmt = connection.prepareStatement(query);

                    int pstmtIx = 1;

                    if (useName) {
                        for (int i = 0; i < nameNext; i++) {
                            LOGGER.debug("fetch(): pstmtIx: {} = {}",
                                    pstmtIx, nameList[i].toLowerCase());
                            pstmt.setString(pstmtIx++, nameList[i].toLowerCase());
                        }
                    }

                    rs = pstmt.executeQuery();
                }
                else {
                    rs = stmt.executeQuery(query);
                }

                // The parser must match the builder chosen above, since each reads the column
                // labels its own query produces.
                switch (DBConnection.DB_IN_USE) {
                    case MariaDB:
                    case MySQL:
                        listNewWildlifeSpecies = processResults_MySQL(rs);
                        break;
                    case hsqldb:
                        listNewWildlifeSpecies = processResults_hsqldb(rs);
                        break;
                    case MSSQLServer:
                        listNewWildlifeSpecies = processResults_MSSQLServer(rs);
                        break;
                    default:
                        LOGGER.error("fetch(): no known rdbms");
                        throw new GNDBException(new IllegalStateException("WildlifeSpeciesLister: fetch(): no known RDBMS"));
                }

                stmt.close();

                // Only an unfiltered query returns every species, so only then is the cache marked
                // complete.
                if (!useWhere) {
                    completeWildlifeSpecies = true;
                }
            }
            catch (SQLException e) {
                // SQL errors are logged with their code and state and rethrown as GNDBException
                // carrying both.
                LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                        e.getErrorCode(), e.getSQLState(), e.getMessage());
                throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
            }

            // putIfAbsent means an id already in the cache keeps its existing object and the
            // freshly read one is discarded.
            for (WildlifeSpecies wildlifeSpecies : listNewWildlifeSpecies){
                cacheWildlifeSpecies.putIfAbsent(wildlifeSpecies.getId(), wildlifeSpecies);
            }
        }

        // With no id or name filter the whole cache is the answer, sorted by name ignoring case;
        // the filter counters are reset so the next call starts clean.
        if ((!useId) &&
             (!useName)) {
            useId = false;
            idNext = 0;

            useName = false;
            nameNext = 0;

            invalidWildlifeSpecies = false;
            return cacheWildlifeSpecies.values().stream()
                    .sorted((ws1, ws2) -> ws1.getName().compareToIgnoreCase(ws2.getName()))
                    .collect(Collectors.toList());
        }

        List<IWildlifeSpecies> listWildlifeSpecies = new ArrayList<>();

        // The id array is cut to its used length; id() grows it again on its next call, so the
        // shrink does not limit later filters.
        idList = Arrays.copyOf(idList, idNext);

        // Name filters are resolved against the whole cache, not only the rows just read, and
        // their ids are merged with the explicit ids, giving the union of both filters. Example:
        // id(3) and name("fox") with cached 3 "Badger" and 7 "Fox" give ids [7, 3], returning
        // Badger and Fox.
        if (useName) {
            nameList = Arrays.copyOf(nameList, nameNext);
            // names are matched case-insensitively, as in the query
            idList = IntStream.concat(Arrays.stream(cacheWildlifeSpecies.values().stream()
                    .filter(c -> Arrays.stream(nameList).anyMatch(codeItem -> codeItem.equalsIgnoreCase(c.getName())))
                    .mapToInt(INotebookEntry::getKey)
                    .toArray()),
                    Arrays.stream(idList)).toArray();
        }

        // Duplicates, from repeated ids or a species matched both by id and by name, are removed
        // so each species appears once.
        idList = Arrays.stream(idList).distinct().toArray();

        // Requested ids with no cached species, such as ids absent from the database, are skipped
        // without error.
        for (int id : idList) {
            if (cacheWildlifeSpecies.containsKey(id)) {
                listWildlifeSpecies.add(cacheWildlifeSpecies.get(id));
            }
        }

        // All filter state is reset so this object can take new filters, and the cache is marked
        // valid again.
        useWhere = false;

        useId = false;
        idNext = 0;

        useName = false;
        nameNext = 0;

        invalidWildlifeSpecies = false;

        LOGGER.traceExit(entryMessage);

        // Results are sorted by name ignoring case, whatever order the ids were given in.
        return listWildlifeSpecies.stream()
                .sorted((ws1, ws2) -> ws1.getName().compareToIgnoreCase(ws2.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Species columns are read back by processResults_MySQL as d.-qualified labels and comment
     * columns as c.-qualified labels.
     */
    private String buildSQL_MySQL() {
        // The left join keeps species with no comments; their comment columns come back null.
        // Sorting by name, then id, then comment date keeps all rows for one species together, which
        // the processResults methods depend on.
        StringBuilder query = new StringBuilder("select d.*, c.* from wildlifespecies as d ");

        // Comments are restricted to owner type 'WS' before the join, so comments of other owners
        // that share an ownerId are not attached.
        query.append("left join (select * from comment where ownerType = 'WS') as c ");
        query.append("on d.wildlifeSpeciesId = c.ownerId ");

        // The filter sits between the join and the order by; with no filters every species is
        // selected.
        if (useWhere) {
            buildCommonSQL(query);
        }

        query.append(" order by LOWER(d.name), d.wildlifeSpeciesId, c.date");

        return query.toString();
    }

    /**
     * Same query as buildSQL_MySQL, except the comment columns get c_ aliases, which
     * processResults_hsqldb reads.
     */
    private String buildSQL_hsqldb() {
        StringBuilder query = new StringBuilder("select d.*, c.* from wildlifespecies as d ");

        // comment columns are aliased with a c_ prefix
        query.append("left join (select commentId as c_commentId, ownerId as c_ownerId, " +
                "date as c_date, comment as c_comment, " +
                "lastUpdated as c_lastUpdated, created as c_created from comment " +
                "where ownerType = 'WS') as c ");
        // The join condition uses the aliased c_ownerId column of the subquery.
        query.append("on d.wildlifeSpeciesId = c_ownerId ");

        if (useWhere) {
            buildCommonSQL(query);
        }

        // Same ordering as the MySQL query, keeping each species' rows adjacent for
        // processResults_hsqldb, with its comments in date order.
        query.append(" order by LOWER(d.name), d.wildlifeSpeciesId, c_date");

        return query.toString();
    }

    // careful about what order columns appear, some may be null according to the query
    private String buildSQL_MSSQLServer() {
        // Every species column gets a d_ alias, matching the labels processResults_MSSQLServer
        // reads.
        StringBuilder query = new StringBuilder("select d.wildlifeSpeciesId as d_wildlifeSpeciesId, d.name as d_name, d.description as d_description, d.lastUpdated as d_lastUpdated, d.created as d_created, c.* from wildlifespecies as d ");

        // comment columns are aliased with a c_ prefix
        query.append("left join (select commentId as c_commentId, ownerId as c_ownerId, " +
                "date as c_date, comment as c_comment, " +
                "lastUpdated as c_lastUpdated, created as c_created from comment " +
                "where ownerType = 'WS') as c ");
        query.append("on d.wildlifeSpeciesId = c_ownerId ");

        if (useWhere) {
            buildCommonSQL(query);
        }

        // The ordering keeps each species' rows adjacent, which the grouping in
        // processResults_MSSQLServer needs.
        query.append(" order by LOWER(d.name), d.wildlifeSpeciesId, c_date");

        return query.toString();
    }

    /**
     * Appends the where clause for the pending filters: ids go in as literals, names as one ?
     * placeholder per name, which fetch binds in order. whereFound is true while the where keyword
     * has not yet been written.
     */
    private void buildCommonSQL(StringBuilder query) {
        boolean whereFound = true;

        // Example: id(3, 7) writes " where  d.wildlifeSpeciesId in (3, 7) ", the comma and space
        // after the last id being replaced by the closing parenthesis.
        if (useId) {
            if (whereFound)
                query.append(" where ");
            else
                query.append(" and");

            query.append(" d.wildlifeSpeciesId in (");
            for (int idIx = 0; idIx < idNext; idIx++) {
                query.append(idList[idIx]).append(", ");
            }
            whereFound = false;
            // remove trailing comma and space
            query.replace(query.length() - 2, query.length(), ") ");
        }

        // A name filter after an id filter is joined with or, so a species matching either is
        // selected; following the example above, name("Fox") adds " or LOWER(d.name) = ?".
        if (useName) {
            if (whereFound)
                query.append(" where ");
            else
                query.append(" or");

            // Several names use an in list, e.g. two names give " LOWER(d.name) in (?, ?) "; a
            // single name uses equality. Either way the placeholder count equals nameNext, which
            // fetch binds.
            if (nameNext > 1) {
                query.append(" LOWER(d.name) in (");
                for (int nameIx = 0; nameIx < nameNext; nameIx++) {
                    query.append("?, ");
                }
                query.replace(query.length() - 2, query.length(), ") ");
            } else {
                query.append(" LOWER(d.name) = ?");
            }
        }
    }

    /**
     * Folds the joined rows into species objects. Rows arrive grouped by species id, so a run of
     * rows with one id is one species with one comment per row, and a change of id closes the
     * current species and starts the next. It relies on the ordering from buildSQL_MySQL; rows of
     * one species split by another would produce two objects for it.
     */
    private List<WildlifeSpecies> processResults_MySQL(ResultSet rs) throws SQLException {
        EntryMessage entryMessage = LOGGER.traceEntry("processResults_MySQL()");

        List<WildlifeSpecies> listNewWildlifeSpecies = new ArrayList<>();

        int wlid;
        String name, desc;
        LocalDateTime lastUpdated, created;

        WildlifeSpecies currentWildlifeSpecies = null;

        while (rs.next()) {
            wlid = rs.getInt("d.wildlifeSpeciesId");
            name = rs.getString("d.name");
            desc = rs.getString("d.description");
            lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
            created = rs.getTimestamp("d.created").toLocalDateTime();

            LOGGER.debug("wildlifeSpeciesId: {}, name: {}, description: {}, lastUpdated: {}, created: {}",
                    wlid, name, desc, lastUpdated, created);

            // A repeated id means this row carries another comment for the same species; only
            // species with at least one comment produce more than one row, so the comment columns
            // are filled here.
            if ((currentWildlifeSpecies != null) &&
                    (wlid == currentWildlifeSpecies.getId())) {
                LOGGER.debug("processResults_MySQL(): got additional comment for: {}", currentWildlifeSpecies);

                Comment comment = new Comment(rs.getInt("c.commentId"),
                        rs.getInt("c.ownerId"),
                        "WS",
                        rs.getDate("c.date").toLocalDate(),
                        rs.getString("c.comment"),
                        rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c.created").toLocalDateTime());

                LOGGER.debug("procprocessResults_MySQLessResults(): extra comment is: {}", comment);

                // The current species is replaced by one built from it and this comment.
                currentWildlifeSpecies = new WildlifeSpecies(currentWildlifeSpecies, comment);
            }
            else {
                // A new id means the species built from the previous rows is finished, so it is
                // stored before the next one starts.
                if (currentWildlifeSpecies != null) {
                    listNewWildlifeSpecies.add(currentWildlifeSpecies);
                }

                // A null commentId, detected with wasNull because getInt returns 0 for SQL NULL,
                // means the left join found no comment, so the species is created without one.
                int commentId = rs.getInt("c.commentId");

                if (rs.wasNull()) {
                    currentWildlifeSpecies = new WildlifeSpecies(wlid, name, desc, lastUpdated, created);
                }
                else {
                    Comment comment = new Comment(commentId,
                            wlid,
                            "WS",
                            rs.getDate("c.date").toLocalDate(),
                            rs.getString("c.comment"),
                            rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
                            rs.getTimestamp("c.created").toLocalDateTime());

                    LOGGER.debug("processResults_MySQL(): first comment is: {}", comment);

                    currentWildlifeSpecies = new WildlifeSpecies(wlid, name, desc,
                            lastUpdated, created, comment);
                }
            }

        }

        // The last species is never followed by a different id, so it is added after the loop;
        // with no rows the list stays empty.
        if (currentWildlifeSpecies != null) {
            listNewWildlifeSpecies.add(currentWildlifeSpecies);
        }

        LOGGER.traceExit(entryMessage);

        return listNewWildlifeSpecies;
    }

    /**
     * Same grouping as processResults_MySQL, reading species columns qualified by the table name
     * and comment columns by the c_ aliases from buildSQL_hsqldb.
     */
    private List<WildlifeSpecies> processResults_hsqldb(ResultSet rs) throws SQLException {
        EntryMessage entryMessage = LOGGER.traceEntry("processResults_hsqldb()");

        List<WildlifeSpecies> listNewWildlifeSpecies = new ArrayList<>();

        int wlid;
        String name, desc;
        LocalDateTime lastUpdated, created;

        WildlifeSpecies currentWildlifeSpecies = null;

        while (rs.next()) {
            wlid = rs.getInt("wildlifespecies.wildlifeSpeciesId");
            name = rs.getString("wildlifespecies.name");
            desc = rs.getString("wildlifespecies.description");
            lastUpdated = rs.getTimestamp("wildlifespecies.lastUpdated").toLocalDateTime();
            created = rs.getTimestamp("wildlifespecies.created").toLocalDateTime();

            LOGGER.debug("wildlifeSpeciesId: {}, name: {}, description: {}, lastUpdated: {}, created: {}",
                    wlid, name, desc, lastUpdated, created);

            if ((currentWildlifeSpecies != null) &&
                    (wlid == currentWildlifeSpecies.getId())) {
                LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", currentWildlifeSpecies);

                Comment comment = new Comment(rs.getInt("c_commentId"),
                        rs.getInt("c_ownerId"),
                        "WS",
                        rs.getDate("c_date").toLocalDate(),
                        rs.getString("c_comment"),
                        rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c_created").toLocalDateTime());

                LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);

                currentWildlifeSpecies = new WildlifeSpecies(currentWildlifeSpecies, comment);
            }
            else {
                if (currentWildlifeSpecies != null) {
                    listNewWildlifeSpecies.add(currentWildlifeSpecies);
                }

                // wasNull tells a species without comments apart from a comment whose id is 0.
                int commentId = rs.getInt("c_commentId");

                if (rs.wasNull()) {
                    currentWildlifeSpecies = new WildlifeSpecies(wlid, name, desc, lastUpdated, created);
                }
                else {
                    Comment comment = new Comment(commentId,
                            wlid,
                            "WS",
                            rs.getDate("c_date").toLocalDate(),
                            rs.getString("c_comment"),
                            rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                            rs.getTimestamp("c_created").toLocalDateTime());

                    LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);

                    currentWildlifeSpecies = new WildlifeSpecies(wlid, name, desc,
                            lastUpdated, created, comment);
                }
            }

        }

        // The last species has no following id change, so it is added here.
        if (currentWildlifeSpecies != null) {
            listNewWildlifeSpecies.add(currentWildlifeSpecies);
        }

        LOGGER.traceExit(entryMessage);

        return listNewWildlifeSpecies;
    }

    // careful about what order columns appear, some may be null according to the query
    private List<WildlifeSpecies> processResults_MSSQLServer(ResultSet rs) throws SQLException {
        // Same grouping as the other parsers, reading the d_ and c_ aliases that
        // buildSQL_MSSQLServer writes.
        EntryMessage entryMessage = LOGGER.traceEntry("processResults_MSSQLServer()");

        List<WildlifeSpecies> listNewWildlifeSpecies = new ArrayList<>();

        int wlid;
        String name, desc;
        LocalDateTime lastUpdated, created;

        WildlifeSpecies currentWildlifeSpecies = null;

        while (rs.next()) {
            wlid = rs.getInt("d_wildlifeSpeciesId");
            name = rs.getString("d_name");
            desc = rs.getString("d_description");
            lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
            created = rs.getTimestamp("d_created").toLocalDateTime();

            LOGGER.debug("wildlifeSpeciesId: {}, name: {}, description: {}, lastUpdated: {}, created: {}",
                    wlid, name, desc, lastUpdated, created);

            if ((currentWildlifeSpecies != null) &&
                    (wlid == currentWildlifeSpecies.getId())) {
                LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", currentWildlifeSpecies);

                Comment comment = new Comment(rs.getInt("c_commentId"),
                        rs.getInt("c_ownerId"),
                        "WS",
                        rs.getDate("c_date").toLocalDate(),
                        rs.getString("c_comment"),
                        rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c_created").toLocalDateTime());

                LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);

                currentWildlifeSpecies = new WildlifeSpecies(currentWildlifeSpecies, comment);
            }
            else {
                if (currentWildlifeSpecies != null) {
                    listNewWildlifeSpecies.add(currentWildlifeSpecies);
                }

                // wasNull tells a species without comments apart from a comment whose id is 0.
                int commentId = rs.getInt("c_commentId");

                if (rs.wasNull()) {
                    currentWildlifeSpecies = new WildlifeSpecies(wlid, name, desc, lastUpdated, created);
                }
                else {
                    Comment comment = new Comment(commentId,
                            wlid,
                            "WS",
                            rs.getDate("c_date").toLocalDate(),
                            rs.getString("c_comment"),
                            rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                            rs.getTimestamp("c_created").toLocalDateTime());

                    LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);

                    currentWildlifeSpecies = new WildlifeSpecies(wlid, name, desc,
                            lastUpdated, created, comment);
                }
            }

        }

        // The last species has no following id change, so it is added here.
        if (currentWildlifeSpecies != null) {
            listNewWildlifeSpecies.add(currentWildlifeSpecies);
        }

        LOGGER.traceExit(entryMessage);

        return listNewWildlifeSpecies;
    }

    /**
     * Empties the shared cache and marks it invalid and incomplete, so the next fetch queries the
     * database whatever filters are set, and the next toJson reloads before writing.
     */
    void clear() {
        cacheWildlifeSpecies.clear();
        invalidWildlifeSpecies = true;
        completeWildlifeSpecies = false;
    }

    /**
     * Adds ids to the filter; repeated calls build up the list, and duplicates are allowed because
     * fetch removes them from the result. wildlifeSpecies passes species keys through here.
     */
    IWildlifeSpeciesLister id(final int... idArray) {
        useId = true;
        useWhere = true;

        // The array grows before it would fill, to its old length plus the new ids plus 10 spare
        // slots. Example: length 10 with 8 used and two ids added gives 10 >= 10, so it grows to
        // 22.
        if ((idNext + idArray.length) >= idList.length) {
            idList = Arrays.copyOf(idList, idList.length + idArray.length + 10);
        }

        for (int nextId : idArray) {
            idList[idNext++] = nextId;
        }

        return this;
    }

    /**
     * Adds names to match ignoring case; a null or empty array leaves the filter unchanged.
     */
    @Override
    public IWildlifeSpeciesLister name(final String... nameArray) {
        if (nameArray == null) {
            return this;
        }

        if (nameArray.length == 0) {
            return this;
        }

        useName = true;
        useWhere = true;

        // Same growth rule as id(): old length plus the new names plus 10.
        if ((nameNext + nameArray.length) >= nameList.length) {
            nameList = Arrays.copyOf(nameList, nameList.length + nameArray.length + 10);
        }

        for (String nextName : nameArray) {
            nameList[nameNext++] = nextName;
        }

        return this;
    }

    /**
     * Turns species into an id filter through their keys, skipping null entries and entries
     * without a key; if none remain, no filter is set.
     */
    @Override
    public IWildlifeSpeciesLister wildlifeSpecies(final IWildlifeSpecies... wildlifeArray) {
        if (wildlifeArray == null) {
            return this;
        }

        if (wildlifeArray.length == 0) {
            return this;
        }

        // tmpList is sized for every item, then cut to the tmpNext keys actually collected.
        final int[] tmpList = new int[wildlifeArray.length];
        int tmpNext = 0;

        for (IWildlifeSpecies wildlifeItem : wildlifeArray) {
            if (wildlifeItem == null) {
                continue;
            }

            Integer id = wildlifeItem.getKey();

            if (id == null) {
                continue;
            }

            if (!(id instanceof Integer)) {
                continue;
            }

            tmpList[tmpNext++] = id;
        }

        if (tmpNext == 0) {
            return this;
        }

        return id(Arrays.copyOf(tmpList, tmpNext));
    }

    /**
     * Same as the array form; a null or empty list is ignored.
     */
    @Override
    public IWildlifeSpeciesLister wildlifeSpecies(final List<IWildlifeSpecies> wildlifeList) {
        if (wildlifeList == null) {
            return this;
        }

        if (wildlifeList.isEmpty()) {
            return this;
        }

        return wildlifeSpecies(wildlifeList.toArray(new IWildlifeSpecies[0]));
    }

    /**
     * Writes every cached species as a JSON array under "values", alongside JsonMode DUMP and
     * JsonNBClass WildlifeSpecies, to WildlifeSpecies.json in path, replacing any existing file.
     */
    void toJson(final JsonBuilderFactory jsonBuilderFactory,
                final JsonWriterFactory jsonWriterFactory,
                final File path) throws GNDBException {
        // An invalid cache is reloaded first; clearing useWhere makes fetch run an unfiltered
        // query and mark the cache complete. A valid but incomplete cache is written as it stands.
        if (invalidWildlifeSpecies) {
            useWhere = false;
            fetch();
        }

        JsonArrayBuilder jsonArrayBuilderWildlifeSpecies = jsonBuilderFactory.createArrayBuilder();

        // Entries are written in the cache's iteration order, not sorted; the cast relies on fetch
        // having stored WildlifeSpecies objects.
        for (IWildlifeSpecies wildlifeSpecies : cacheWildlifeSpecies.values()) {
            jsonArrayBuilderWildlifeSpecies.add(((WildlifeSpecies) wildlifeSpecies).toJson(jsonBuilderFactory));
        }

        JsonObjectBuilder jsonObjectBuilderWildlifeSpecies = jsonBuilderFactory.createObjectBuilder();
        jsonObjectBuilderWildlifeSpecies.add("JsonMode", "DUMP");
        jsonObjectBuilderWildlifeSpecies.add("JsonNBClass", "WildlifeSpecies");
        jsonObjectBuilderWildlifeSpecies.add("values", jsonArrayBuilderWildlifeSpecies);

        // try-with-resources closes the writer; an IOException from opening or writing is logged
        // and rethrown as GNDBException.
        try (JsonWriter jsonWriter =
                     jsonWriterFactory.createWriter(new FileWriter(new File(path, "WildlifeSpecies.json"), false))) {
            jsonWriter.writeObject(jsonObjectBuilderWildlifeSpecies.build());
        }
        catch (IOException ioException) {
            LOGGER.error("toJson(): IOException", ioException);
            throw new GNDBException(ioException);
        }
    }

}
