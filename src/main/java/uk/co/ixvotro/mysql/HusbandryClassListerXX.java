/*
 * Lists husbandry classes from the shared MySQLCache map, reading them from the database when the
 * cache is flagged invalid. id(), name() and husbandryClass() collect keys and names in growable
 * arrays on this lister. fetch() turns names into keys against the cache, merges and de-duplicates
 * them, and returns the matching cached objects sorted by name, or the whole cache if no filter
 * was set. Every fetch() resets the filters and marks the cache valid. load() picks SQL and a row
 * reader for the database in use, and each reader folds left-joined comment rows into one
 * HusbandryClass per id. toJson() dumps the cache to a file.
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
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.IHusbandryClassLister;
import uk.co.ixvotro.spi.INotebookEntry;

final class HusbandryClassListerXX implements IHusbandryClassLister {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Set by name(). nameNext counts the slots of nameList in use; the remaining slots are spare
     * capacity.
     */
    private boolean useName = false;
    private String[] nameList = new String[10];
    private int nameNext = 0;

    /**
     * Set by id(), either directly or through husbandryClass(). idNext counts the used slots of
     * idList.
     */
    private boolean useId = false;
    private int[] idList = new int[10];
    private int idNext = 0;

    /**
     * Returns either the filtered selection or all cached classes. Either way the filter state is
     * reset afterwards, so filters set before one call do not carry into the next.
     */
    @Override
    public List<IHusbandryClass> fetch() throws GNDBException {
        EntryMessage msg = LOGGER.traceEntry("fetch()");
        List<IHusbandryClass> replyList;

        //   if the cache is not valid, load items from DB
        if (MySQLCache.invalidHusbandryClass) {
            // Reloads only when the cache is flagged invalid. A valid cache is used as it is, so
            // rows changed in the database are not seen until the flag is set again, as clear()
            // does.
            load();
        }

        //   handle 'all' case as special case
        if (useId || useName) {
            List<IHusbandryClass> selection = new ArrayList<>();
            // Trims the array to the ids actually added, so unused zero slots are not looked up as
            // key 0. With only names set, this leaves the array empty.
            idList = Arrays.copyOf(idList, idNext);
            if (useName) {
                nameList = Arrays.copyOf(nameList, nameNext);
                // Names are matched exactly and case-sensitively against cached names, and their
                // keys are put before the explicit ids. For example, name("Sow") matching key 4
                // plus id(4, 7) gives [4, 4, 7].
                idList = IntStream.concat(Arrays.stream(MySQLCache.cacheHusbandryClass.values().stream()
                        .filter((e) -> Arrays.stream(nameList).anyMatch((n) -> n.equals(e.getName())))
                        .mapToInt(INotebookEntry::getKey).toArray()), Arrays.stream(idList)).toArray();
            }
            // Removes repeats while keeping the first occurrence, so the example above becomes [4,
            // 7] and no class is returned twice.
            idList = Arrays.stream(idList).distinct().toArray();
            // Keys with no cached entry are skipped silently, so an unknown id or name just yields
            // fewer results.
            for (int pk : idList) {
                IHusbandryClass item = MySQLCache.cacheHusbandryClass.get(pk);
                if (item != null) {
                    selection.add(item);
                }
            }
            // Resets the filters so the next fetch starts unfiltered; id() and name() regrow the
            // trimmed arrays as needed.
            useId = false;
            idNext = 0;
            useName = false;
            nameNext = 0;
            // The cache is marked valid here rather than in load(), which never changes this flag.
            MySQLCache.invalidHusbandryClass = false;
            LOGGER.traceExit(msg);
            // Sorted by name ignoring case, so the order in which ids or names were given is not
            // kept.
            replyList = selection.stream()
                    .sorted((e, ee) -> e.getName().compareToIgnoreCase(ee.getName()))
                    .collect(Collectors.toList());
        } else {
            useId = false;
            idNext = 0;
            useName = false;
            nameNext = 0;
            MySQLCache.invalidHusbandryClass = false;
            // With no filter, returns every cached class in the same case-insensitive name order.
            replyList = MySQLCache.cacheHusbandryClass.values().stream()
                    .sorted((e, ee) -> e.getName().compareToIgnoreCase(ee.getName()))
                    .collect(Collectors.toList());
        }
        return replyList;
    }

    /**
     * Load items into the cache.
     *
     * @throws GNDBException for database and other errors
     */
    void load() throws GNDBException {
        EntryMessage msg = LOGGER.traceEntry("load()");
        // When the cache is valid this does nothing and leaves the cache untouched.
        if (MySQLCache.invalidHusbandryClass) {
            List<IHusbandryClass> selectedEntries = new ArrayList<>();
            List<HusbandryClass> dbReply;
            String sql = "";
            // The SQL text and the row reader must be chosen for the same database, because each
            // reader expects the column labels its own query produces. MariaDB and MySQL share one
            // pair.
            switch(DBConnection.DB_IN_USE) {
                case MariaDB, MySQL ->  sql = buildSQL_MySQL();
                case hsqldb         ->  sql = buildSQL_hsqldb();
                case MSSQLServer    ->  sql = buildSQL_MSSQLServer();
                default             ->  {
                    LOGGER.debug("load(): no known rdbms");
                    // Any other database kind fails here, before a connection is opened.
                    throw new GNDBException(new IllegalStateException("no known RDBMS"));
                }
            }
            LOGGER.debug("load(): query: {}", sql);
            // Connection and statement are closed by try-with-resources, and closing the statement
            // also closes its ResultSet.
            try (Connection con = DBConnection.getConnection();
                 Statement stmt = con.createStatement()) {
                ResultSet rs = stmt.executeQuery(sql);
                switch(DBConnection.DB_IN_USE) {
                    case MariaDB, MySQL ->  dbReply = processResults_MySQL(rs);
                    case hsqldb         ->  dbReply = processResults_hsqldb(rs);
                    case MSSQLServer    ->  dbReply = processResults_MSSQLServer(rs);
                    default             ->  {
                        LOGGER.debug("fetch(): no known rdbms");
                        throw new GNDBException(new IllegalStateException("no known RDBMS"));
                    }
                }
                stmt.close();
            } catch (SQLException e) {
                LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    e.getErrorCode(), e.getSQLState(), e.getMessage());
                // SQL failures are rethrown as GNDBException carrying the vendor error code and
                // SQL state. Nothing is added to the cache in that case.
                throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
            }

            // add to cache
            for (HusbandryClass hc : dbReply) {
                // putIfAbsent keeps any object already cached under the same id. A reload without
                // clear() therefore adds new classes but does not replace existing ones.
                MySQLCache.cacheHusbandryClass.putIfAbsent(hc.getId(), hc);
            }
        }
        LOGGER.traceExit(msg);
    }

    private String buildSQL_MySQL() {
        // The left join keeps classes that have no comments, giving them null comment columns.
        // Ordering by id after name keeps all rows of one class adjacent, which the readers rely
        // on, and c.date orders each class's comments.
        String sql = "select d.*, c.* from " +
                "husbandryclass as d " +
                "left join (select * from comment where ownerType = 'HC') as c " +
                "on d.husbandryClassId = c.ownerId " +
                " order by LOWER(d.name), d.husbandryClassId, c.date";
        return sql;
    }

    private String buildSQL_hsqldb() {
        // Comment columns are renamed with a c_ prefix to match the labels processResults_hsqldb()
        // reads. Class columns are read under the husbandryclass table name.
        String sql = "select d.*, c.* from " +
                "husbandryclass as d " +
                "left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'HC') as c " +
                "on d.husbandryClassId = c_ownerId " +
                " order by LOWER(d.name), d.husbandryClassId, c_date";
        return sql;
    }

    private String buildSQL_MSSQLServer() {
        // Every column gets a d_ or c_ alias matching the labels processResults_MSSQLServer()
        // reads.
        String sql = "select d.husbandryClassId as d_husbandryClassId, d.name as d_name, d.description as d_description, " +
                "d.terminal as d_terminal, d.lastUpdated as d_lastUpdated, d.created as d_created,  " +
                "c.* from " +
                "husbandryclass as d " +
                "left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'HC') as c " +
                "on d.husbandryClassId = c_ownerId " +
                " order by LOWER(d.name), d.husbandryClassId, c_date";
        return sql;
    }

    /**
     * Rows arrive grouped by class id: one row per comment, or a single row with null comment
     * columns for a class with none. husbandryClass holds the class being built. A row with the
     * same id adds its comment through the copying constructor, while a new id stores the finished
     * class and starts the next. For example, rows (3, comment 10), (3, comment 11), (5, no
     * comment) give class 3 with two comments and class 5 with none.
     */
    private List<HusbandryClass> processResults_MySQL(ResultSet rs) throws SQLException {
        EntryMessage msg = LOGGER.traceEntry("processResults_MySQL()");
        List<HusbandryClass> husbandryClasses = new ArrayList<>();
        HusbandryClass husbandryClass = null;
        while(rs.next()) {
            int husbandryClassId = rs.getInt("d.husbandryClassId");
            String name = rs.getString("d.name");
            String description = rs.getString("d.description");
            boolean terminal = rs.getBoolean("d.terminal");
            LocalDateTime lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
            LocalDateTime created = rs.getTimestamp("d.created").toLocalDateTime();
            LOGGER.debug("processResults(): husbandryClassId: {},  name: {}, description: {}, terminal: {}, lastUpdated: {}, created: {}",
                    husbandryClassId, name, description, terminal,lastUpdated, created);
            // This row has the same id as the previous one, so it can only be a further comment
            // match, and its comment columns are not null.
            if ((husbandryClass != null) && (husbandryClassId == husbandryClass.getId())) {
                //   comment
                LOGGER.debug("processResults(): got additional comment for: {}", husbandryClass);
                Comment comment = new Comment(rs.getInt("c.commentId"), rs.getInt("c.ownerId"),
                        "HC", rs.getDate("c.date").toLocalDate(), rs.getString("c.comment"),
                        rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c.created").toLocalDateTime());
                LOGGER.debug("processResults(): extra comment is: {}", comment);
                husbandryClass = new HusbandryClass(husbandryClass, comment);
            } else {
                if (husbandryClass != null) {
                    husbandryClasses.add(husbandryClass);
                }
                // wasNull() on the comment id tells whether the left join found a comment for this
                // first row of a class.
                int commentId = rs.getInt("c.commentId");
                if (rs.wasNull()) {
                    husbandryClass = new HusbandryClass(husbandryClassId, name, description, terminal, lastUpdated, created);
                } else {
                    Comment comment = new Comment(commentId, husbandryClassId,
                            "HC", rs.getDate("c.date").toLocalDate(), rs.getString("c.comment"),
                            rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
                            rs.getTimestamp("c.created").toLocalDateTime());
                    LOGGER.debug("processResults(): first comment is: {}", comment);
                    husbandryClass = new HusbandryClass(husbandryClassId, name, description, terminal, lastUpdated, created, comment);
                }
            }
        }
        // The last class is stored only here, because no following row with a new id flushes it.
        if(husbandryClass != null) {
            husbandryClasses.add(husbandryClass);
        }

        LOGGER.traceExit(msg);
        return husbandryClasses;
    }

    /**
     * Groups rows exactly as processResults_MySQL() does; only the column labels differ, matching
     * buildSQL_hsqldb().
     */
    private List<HusbandryClass> processResults_hsqldb(ResultSet rs) throws SQLException {
        EntryMessage msg = LOGGER.traceEntry("processResults_hsqldb()");
        List<HusbandryClass> husbandryClasses = new ArrayList<>();
        HusbandryClass husbandryClass = null;
        while(rs.next()) {
            int husbandryClassId = rs.getInt("husbandryclass.husbandryClassId");
            String name = rs.getString("husbandryclass.name");
            String description = rs.getString("husbandryclass.description");
            boolean terminal = rs.getBoolean("husbandryclass.terminal");
            LocalDateTime lastUpdated = rs.getTimestamp("husbandryclass.lastUpdated").toLocalDateTime();
            LocalDateTime created = rs.getTimestamp("husbandryclass.created").toLocalDateTime();
            LOGGER.debug("processResults(): husbandryClassId: {},  name: {}, description: {}, terminal: {}, lastUpdated: {}, created: {}",
                    husbandryClassId, name, description, terminal,lastUpdated, created);
            if ((husbandryClass != null) && (husbandryClassId == husbandryClass.getId())) {
                //   comment
                LOGGER.debug("processResults(): got additional comment for: {}", husbandryClass);
                Comment comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"),
                        "HC", rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
                        rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c_created").toLocalDateTime());
                LOGGER.debug("processResults(): extra comment is: {}", comment);
                husbandryClass = new HusbandryClass(husbandryClass, comment);
            } else {
                if (husbandryClass != null) {
                    husbandryClasses.add(husbandryClass);
                }
                int commentId = rs.getInt("c_commentId");
                if (rs.wasNull()) {
                    husbandryClass = new HusbandryClass(husbandryClassId, name, description, terminal, lastUpdated, created);
                } else {
                    Comment comment = new Comment(commentId, husbandryClassId,
                            "HC", rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
                            rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                            rs.getTimestamp("c_created").toLocalDateTime());
                    LOGGER.debug("processResults(): first comment is: {}", comment);
                    husbandryClass = new HusbandryClass(husbandryClassId, name, description, terminal, lastUpdated, created, comment);
                }
            }
        }
        if(husbandryClass != null) {
            husbandryClasses.add(husbandryClass);
        }

        LOGGER.traceExit(msg);
        return husbandryClasses;    }

    /**
     * Uses the same grouping again, with the aliases from buildSQL_MSSQLServer().
     */
    private List<HusbandryClass> processResults_MSSQLServer(ResultSet rs) throws SQLException {
        EntryMessage msg = LOGGER.traceEntry("processResults_MSSQLServer()");
        List<HusbandryClass> husbandryClasses = new ArrayList<>();
        HusbandryClass husbandryClass = null;
        while(rs.next()) {
            int husbandryClassId = rs.getInt("d_husbandryClassId");
            String name = rs.getString("d_name");
            String description = rs.getString("d_description");
            boolean terminal = rs.getBoolean("d_terminal");
            LocalDateTime lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
            LocalDateTime created = rs.getTimestamp("d_created").toLocalDateTime();
            LOGGER.debug("processResults(): husbandryClassId: {},  name: {}, description: {}, terminal: {}, lastUpdated: {}, created: {}",
                    husbandryClassId, name, description, terminal,lastUpdated, created);
            if ((husbandryClass != null) && (husbandryClassId == husbandryClass.getId())) {
                //   comment
                LOGGER.debug("processResults(): got additional comment for: {}", husbandryClass);
                Comment comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"),
                        "HC", rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
                        rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c_created").toLocalDateTime());
                LOGGER.debug("processResults(): extra comment is: {}", comment);
                husbandryClass = new HusbandryClass(husbandryClass, comment);
            } else {
                if (husbandryClass != null) {
                    husbandryClasses.add(husbandryClass);
                }
                int commentId = rs.getInt("c_commentId");
                if (rs.wasNull()) {
                    husbandryClass = new HusbandryClass(husbandryClassId, name, description, terminal, lastUpdated, created);
                } else {
                    Comment comment = new Comment(commentId, husbandryClassId,
                            "HC", rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
                            rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                            rs.getTimestamp("c_created").toLocalDateTime());
                    LOGGER.debug("processResults(): first comment is: {}", comment);
                    husbandryClass = new HusbandryClass(husbandryClassId, name, description, terminal, lastUpdated, created, comment);
                }
            }
        }
        if(husbandryClass != null) {
            husbandryClasses.add(husbandryClass);
        }

        LOGGER.traceExit(msg);
        return husbandryClasses;
    }

    /**
     * Empties the cache and flags it invalid, so the next fetch(), load() or toJson() reads
     * everything from the database again. Also clears the completeHusbandryClass flag.
     */
    void clear() {
        MySQLCache.cacheHusbandryClass.clear();
        MySQLCache.invalidHusbandryClass = true;
        MySQLCache.completeHusbandryClass = false;
    }

    /**
     * Appends keys for fetch() to select. The array grows by the added count plus 10 whenever it
     * might fill: 8 used of 10 plus 3 ids gives length 23. Called with no ids, it still switches
     * fetch() to selection mode, which then returns an empty list unless names are also given.
     */
    HusbandryClassListerXX id(int... ids) {
        useId = true;
        if ((idNext +  ids.length) >= idList.length) {
            idList = Arrays.copyOf(idList, idList.length + ids.length + 10);
        }
        for (int id : ids) {
            idList[idNext++] = id;
        }
        return this;
    }

    /**
     * Appends exact names for fetch() to select, growing the array by the same rule as id(). A
     * null or empty argument leaves the lister unchanged, so fetch() still returns everything.
     */
    @Override
    public IHusbandryClassLister name(String... names) {
        if(names == null) { return this; }
        if(names.length == 0) { return this; }
        useName = true;
        if ((nameNext +  names.length) >= nameList.length) {
            nameList = Arrays.copyOf(nameList, nameList.length + names.length + 10);
        }
        for (String n : names) {
            nameList[nameNext++] = n;
        }
        return this;
    }

    /**
     * Selects by the keys of the given classes, dropping null entries and entries with a null key.
     * If none remain it returns without setting a filter, so, unlike id() with no ids, fetch()
     * then returns all classes.
     */
    @Override
    public IHusbandryClassLister husbandryClass(IHusbandryClass... husbandryClasses) {
        if(husbandryClasses == null) { return this; }
        if(husbandryClasses.length == 0) { return this; }
        int[] temp = new int[husbandryClasses.length];
        int count = 0;
        for (IHusbandryClass h : husbandryClasses) {
            if (h != null) {
                Integer key = h.getKey();
                if (key != null) {
                    temp[count++] = key;
                }
            }
        }
        if (count == 0) {
            return this;
        }
        return id(Arrays.copyOf(temp, count));
    }

    /**
     * Delegates to the array form, which handles null, empty and keyless items the same way.
     */
    @Override
    public IHusbandryClassLister husbandryClass(List<IHusbandryClass> husbandryClasses) {
        if(husbandryClasses == null) { return this; }
        if(husbandryClasses.isEmpty()) { return this; }
        return husbandryClass(husbandryClasses.toArray(new IHusbandryClass[husbandryClasses.size()]));
    }

    /**
     * Writes every cached husbandry class to HusbandryClass.json in dir, overwriting any existing
     * file. An IOException is logged and rethrown.
     */
    void toJson(JsonBuilderFactory jsonFactory, JsonWriterFactory jsonWriterFactory, File dir)
        throws GNDBException {

        // Loads the cache when it is flagged invalid; unlike fetch(), this leaves the flag as it
        // is.
        if(MySQLCache.invalidHusbandryClass) {
            load();
        }

        // convert all items to JSON
        JsonArrayBuilder jsonHusbandryClasses = jsonFactory.createArrayBuilder();
        for(IHusbandryClass c : MySQLCache.cacheHusbandryClass.values()) {
            // Each cached value is cast to HusbandryClass for its toJson(). Values are written in
            // the map's iteration order, not sorted by name.
            jsonHusbandryClasses.add(((HusbandryClass)c).toJson(jsonFactory));
        }

        // wrap in 'DUMP' object
        JsonObjectBuilder jsonDump = jsonFactory.createObjectBuilder();
        // The wrapper marks the output as a DUMP of HusbandryClass objects, with the array under
        // the values key.
        jsonDump.add("JsonMode", "DUMP");
        jsonDump.add("JsonNBClass", "HusbandryClass");
        jsonDump.add("values", jsonHusbandryClasses);

        // and write it to the output file
        try (JsonWriter w = jsonWriterFactory.createWriter(new FileWriter(new File(dir, "HusbandryClass.json"), false))) {
            // Closing the JsonWriter at the end of the try also closes the underlying FileWriter.
            w.writeObject(jsonDump.build());
        } catch (IOException e) {
            LOGGER.error("toJSON(): IOException: ", e);
            throw new GNDBException(e);
        }
    }

}
