/*
 * Builds a SQL query for affliction rows left-joined to their comments of owner type 'AF', runs
 * it, folds the joined rows into Affliction objects and adds them to the shared MySQLCache.
 * Callers first chain filter calls (id, affliction, afflictionClass, name), which fill growable
 * arrays and set useWhere. fetch() then has BuildSQL write the SQL for the database named by
 * DBConnection.DB_IN_USE, binds any names as parameters and hands the rows to the matching
 * ProcessResults variant. Id and class-id filters are reset while the SQL is built, and names are
 * reset after binding. toJson dumps the whole cache to a file.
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
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAffliction;
import uk.co.ixvotro.spi.IAfflictionClass;
import uk.co.ixvotro.spi.IAfflictionLister;

/**
 * Used to query the {@link Affliction} class.
 *
 */
final class AfflictionLister implements IAfflictionLister {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Names from name(), kept as given and lowercased only when bound; nameNext counts the used
     * slots, and the array grows on demand.
     */
    private boolean useName;
    private String[] nameList;
    private int nameNext;

    /**
     * Ids from id() or affliction(), written straight into the SQL text as numbers; idNext counts
     * the used slots.
     */
    private boolean useId;
    private int[] idList;
    private int idNext;

    /**
     * Class ids from afflictionClass(), also written into the SQL text; afflictionClassIdNext
     * counts the used slots.
     */
    private boolean useAfflictionClassId;
    private int[] afflictionClassIdList;
    private int afflictionClassIdNext;

    /**
     * Set by every filter call that records something; it decides whether BuildSQL adds a where
     * clause and whether fetch marks the cache complete. fetch does not clear it, but toJson does
     * before its own fetch.
     */
    private boolean useWhere;

    /**
     * Starts unfiltered, with ten slots in each filter array.
     */
    AfflictionLister() {
        useName = false;
        nameList = new String[10];
        nameNext = 0;

        useId = false;
        idList = new int[10];
        idNext = 0;

        useAfflictionClassId = false;
        afflictionClassIdList = new int[10];
        afflictionClassIdNext = 0;

        useWhere = false;
    }

    @Override
    public List<IAffliction> fetch() throws GNDBException {
        final EntryMessage EM = LOGGER.traceEntry("fetch()");

        List<IAffliction> results = new ArrayList<>();

        // Taken before the query is built, so the cache is marked complete only when no filter was
        // in force for this query.
        final boolean fetchAll = !useWhere;

        String whereClause = "";

        // Building the SQL consumes and resets the id and class-id filters, but for names it
        // writes only ? placeholders, so the names must still be present for the binding below.
        String completeQuery = new BuildSQL().build();

        LOGGER.debug("fetch(): query: {}", completeQuery);

        try (Connection connection = DBConnection.getConnection(); Statement statement = connection.createStatement();) {
            ResultSet rsResult = null;
            // A prepared statement is needed only for names, because they are the only values
            // passed as parameters; ids are numbers already inside the SQL text.
            if (useName) {
                PreparedStatement pStatement = connection.prepareStatement(completeQuery);
                int pstmtIx = 1;

                // Add all the names to the query if we have any.
                if (useName) {
                    for (int ix = 0; ix < nameNext; ix++) {
                        LOGGER.debug("fetch(): pstmtIx: {} = {}", pstmtIx, nameList[ix].toLowerCase());
                        // Lowercased to match LOWER(d.name) in the SQL, and bound in the same
                        // order as the placeholders, e.g. names "Rust","Mildew" give parameter 1 =
                        // "rust" and parameter 2 = "mildew".
                        pStatement.setString(pstmtIx++, nameList[ix].toLowerCase());
                    }
                    // Cleared only after binding, since BuildSQL leaves the name state untouched.
                    useName = false;
                    nameNext = 0;
                }

                rsResult = pStatement.executeQuery();
            } else {
                rsResult = statement.executeQuery(completeQuery);
            }

            results = new ProcessResults().process(rsResult);

            statement.close();
        } catch (SQLException ex) {
            // Logs the vendor code and SQL state and rethrows them inside a GNDBException, so
            // callers see only GNDBException.
            LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(),
                    ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }

        // No rows means an immutable empty list: nothing is cached, the complete flag is not set
        // even for an unfiltered query, and affliction classes are not loaded.
        if (results.isEmpty()) {
            return Collections.emptyList();
        }

        // We have some result so cache it. Do not replace any entry already in the
        // cache.
        // Do not wipe out the cache as we might already have child records.
        for (IAffliction i : results) {
            // putIfAbsent keeps any instance already cached, which may already be linked to child
            // records; the returned list still holds the freshly built objects.
            MySQLCache.cacheAffliction.putIfAbsent(i.getKey(), i);
        }

        // If we grabbed everything then mark the cache as complete.
        if (fetchAll) {
            MySQLCache.completeAffliction = true;
        }

        // Runs after every non-empty fetch, once the afflictions are cached.
        populateAfflictionClass();

        LOGGER.traceExit(EM);
        return results;
    }

    private void populateAfflictionClass() throws GNDBException {
        final EntryMessage EM = LOGGER.traceEntry("populateAfflictionClass()");

        new AfflictionClassLister().load();

        LOGGER.traceExit(EM);
    }

    /**
     * Clears the cache.
     * <p>
     * Use only if you know what you are doing.
     */
    void clear() {
        // Empties the shared affliction cache and clears its complete flag, so the next unfiltered
        // fetch has to fill it again.
        MySQLCache.cacheAffliction.clear();
        MySQLCache.completeAffliction = false;
    }

    /**
     * Grows the array when the new ids would reach its length, e.g. idNext 8, length 10, three
     * ids: 11 >= 10, so the new length is 10 + 3 + 10 = 23.
     */
    AfflictionLister id(int... ids) {
        useId = true;
        if ((idNext + ids.length) >= idList.length) {
            idList = Arrays.copyOf(idList, idList.length + ids.length + 10);
        }

        for (int id : ids) {
            idList[idNext++] = id;
        }

        useWhere = true;
        return this;
    }

    @Override
    public IAfflictionLister affliction(IAffliction... afflictions) {
        if (afflictions == null) {
            return this;
        }

        if (afflictions.length == 0) {
            return this;
        }

        int[] ids = new int[afflictions.length];
        int count = 0;

        for (IAffliction i : afflictions) {
            if (i != null) {
                Integer worker = i.getKey();
                if (worker != null) {
                    if (worker instanceof Integer) {
                        ids[count++] = worker;
                    }
                }
            }
        }

        if (count == 0) {
            return this;
        }

        // copyOf trims the unused tail, so id() receives only the collected keys.
        return id(Arrays.copyOf(ids, count));
    }

    @Override
    public IAfflictionLister affliction(List<IAffliction> afflictions) {
        if (afflictions == null) {
            return this;
        }

        if (afflictions.isEmpty()) {
            return this;
        }

        // Delegates to the array form, which applies the same null and empty checks.
        return affliction(afflictions.toArray(new IAffliction[0]));
    }

    @Override
    public IAfflictionLister afflictionClass(IAfflictionClass... afflictionClasses) {
        if (afflictionClasses == null) {
            return this;
        }

        if (afflictionClasses.length == 0) {
            return this;
        }

        // The flag is set before entries are checked, and the growth is sized by the argument
        // length, counting entries that are later skipped.
        useAfflictionClassId = true;
        if ((afflictionClassIdNext + afflictionClasses.length) >= afflictionClassIdList.length) {
            afflictionClassIdList =
                    Arrays.copyOf(afflictionClassIdList, afflictionClassIdList.length + afflictionClasses.length + 10);
        }

        for (IAfflictionClass i : afflictionClasses) {
            if (i != null) {
                Integer worker = i.getKey();
                if (worker != null) {
                    if (worker instanceof Integer) {
                        afflictionClassIdList[afflictionClassIdNext++] = worker;
                    }
                }
            }
        }

        useWhere = true;
        return this;
    }

    @Override
    public IAfflictionLister afflictionClass(List<IAfflictionClass> afflictionClasses) {
        if (afflictionClasses == null) {
            return this;
        }

        if (afflictionClasses.isEmpty()) {
            return this;
        }

        return afflictionClass(afflictionClasses.toArray(new IAfflictionClass[0]));
    }

    @Override
    public IAfflictionLister name(String... names) {
        if (names == null) {
            return this;
        }

        if (names.length == 0) {
            return this;
        }

        // Null names are skipped; the others are stored unchanged and lowercased only at bind time
        // in fetch.
        useName = true;
        if ((nameNext + names.length) >= nameList.length) {
            nameList = Arrays.copyOf(nameList, nameList.length + names.length + 10);
        }

        for (String name : names) {
            if (name != null) {
                nameList[nameNext++] = name;
            }
        }

        useWhere = true;
        return this;
    }

    /**
     * Writes every cached affliction to Affliction.json in baseDir, overwriting any existing file.
     * The filter flag is cleared first so the fetch reads all rows and fills the cache. Write
     * failures are logged and rethrown.
     */
    void toJson(JsonBuilderFactory jFactory, JsonWriterFactory wFactory, File baseDir) throws GNDBException {
        useWhere = false;

        fetch();

        JsonArrayBuilder aBuilder = jFactory.createArrayBuilder();
        // Walks the whole cache rather than this fetch's result, so entries left by earlier
        // filtered fetches are written too; each must be this package's Affliction for the cast.
        for (IAffliction i : MySQLCache.cacheAffliction.values()) {
            aBuilder.add(((Affliction) i).toJson(jFactory));
        }

        JsonObjectBuilder oBuilder = jFactory.createObjectBuilder();
        // Wraps the array in an object tagged DUMP with its class name, the same tags
        // Comment.toJson puts on each comment.
        oBuilder.add("JsonMode", "DUMP");
        oBuilder.add("JsonNBClass", "Affliction");
        oBuilder.add("values", aBuilder);

        try (JsonWriter jsonWriter =
                wFactory.createWriter(new FileWriter(new File(baseDir, "Affliction.json"), false));) {
            jsonWriter.writeObject(oBuilder.build());
        } catch (IOException ex) {
            LOGGER.error("toJson(): IOException", ex);
            throw new GNDBException(ex);
        }
    }

    /*
     * CLASS: BuildSQL
     */

    private class BuildSQL {
        /**
         * Assembles three parts in order: the base select for the database in use, an optional
         * where clause, and an order by.
         */
        String build() {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder = switch (DBConnection.DB_IN_USE) {
                case MySQL, MariaDB -> new BuildSQLMySQL().build(sBuilder);
                case hsqldb -> new BuildSQLHsqldb().build(sBuilder);
                case MSSQLServer -> new BuildSQLMSSQLServer().build(sBuilder);
            };

            // Filter clauses are added only when some filter call has set useWhere.
            if (useWhere) {
                sBuilder = buildCommon(sBuilder);
            }

            switch (DBConnection.DB_IN_USE) {
                case MySQL:
                case MariaDB:
                    // Sorting by lowercased name, then id, then comment date keeps all rows of one
                    // affliction together and orders its comments by date, which the row folding
                    // in ProcessResults depends on. MySQL refers to c.date, while the other two
                    // use the c_date alias.
                    sBuilder.append(" order by LOWER(d.name), d.afflictionId, c.date");
                    break;
                case hsqldb:
                    sBuilder.append(" order by LOWER(d.name), d.afflictionId, c_date");
                    break;
                case MSSQLServer:
                    sBuilder.append(" order by LOWER(d.name), d.afflictionId, c_date");
                    break;
            }

            return sBuilder.toString();
        }

        /**
         * keepGoing stays true until the first clause, which gets " where "; later ones get "
         * and". Ids {3,7} plus one name give " where  d.afflictionId in (3, 7) and LOWER(d.name) =
         * ?".
         */
        private StringBuilder buildCommon(StringBuilder sBuilder) {
            boolean keepGoing = true;

            if (useId) {
                if (keepGoing) {
                    sBuilder.append(" where ");
                    keepGoing = false;
                } else {
                    sBuilder.append(" and");
                }

                // A single id uses "=" instead of an in list.
                if (idNext > 1) {
                    sBuilder.append(" d.afflictionId in (");
                    for (int ix = 0; ix < idNext; ix++) {
                        sBuilder.append(idList[ix]).append(", ");
                    }
                    // Remove the trailing comma and close the open bracket.
                    sBuilder.replace(sBuilder.length() - 2, sBuilder.length(), ")");
                } else {
                    sBuilder.append(" d.afflictionId = ").append(idList[0]);
                }

                keepGoing = false;
                // Resetting here means the id filter applies to this query alone.
                useId = false;
                idNext = 0;
            }

            if (useAfflictionClassId) {
                if (keepGoing) {
                    sBuilder.append(" where ");
                    keepGoing = false;
                } else {
                    sBuilder.append(" and");
                }

                if (afflictionClassIdNext > 1) {
                    sBuilder.append(" d.afflictionClassId in (");
                    for (int ix = 0; ix < afflictionClassIdNext; ix++) {
                        sBuilder.append(afflictionClassIdList[ix]).append(", ");
                    }
                    // Remove the trailing comma and close the open bracket.
                    sBuilder.replace(sBuilder.length() - 2, sBuilder.length(), ")");
                } else {
                    sBuilder.append(" d.afflictionClassId = ").append(afflictionClassIdList[0]);
                }

                keepGoing = false;
                useAfflictionClassId = false;
                afflictionClassIdNext = 0;
            }

            // Writes placeholders only, e.g. three names give "?, ?, ?, ", trimmed to "?, ?, ?)";
            // fetch binds the values and resets the name state.
            if (useName) {
                if (keepGoing) {
                    sBuilder.append(" where ");
                } else {
                    sBuilder.append(" and");
                }

                if (nameNext > 1) {
                    sBuilder.append(" LOWER(d.name) in (");
                    sBuilder.append("?, ".repeat(nameNext));

                    // Remove the trailing comma and close the open bracket.
                    sBuilder.replace(sBuilder.length() - 2, sBuilder.length(), ")");

                } else {
                    sBuilder.append(" LOWER(d.name) = ?");
                }
            }
            return sBuilder;
        }
    }

    private class BuildSQLHsqldb {
        StringBuilder build(StringBuilder sBuilder) {
            // The comment columns are renamed with a c_ prefix, and the join and order by use
            // those aliases.
            sBuilder.append("select d.*, c.* from affliction as d ");
            sBuilder.append(
                    "left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'AF') as c ");
            sBuilder.append("on d.afflictionId = c_ownerId ");
            return sBuilder;
        }
    }

    private class BuildSQLMySQL {
        StringBuilder build(StringBuilder sBuilder) {
            sBuilder.append("select d.*, c.* from affliction as d ");
            // Comment columns keep their own names, so results are read through labels such as
            // "c.commentId".
            sBuilder.append("left join (select * from comment where ownerType = 'AF') as c ");
            sBuilder.append("on d.afflictionId = c.ownerId ");
            return sBuilder;
        }
    }

    private class BuildSQLMSSQLServer {
        StringBuilder build(StringBuilder sBuilder) {
            // Every affliction column is given a d_ alias, and comment columns a c_ alias, which
            // is how ProcessResultsMSSQLServer reads them.
            sBuilder.append(
                    "select d.afflictionId as d_afflictionId, d.afflictionClassId as d_afflictionClassId, d.name as d_name, d.description as d_description, d.lastUpdated as d_lastUpdated, d.created as d_created,  c.* from affliction as d ");
            sBuilder.append(
                    "left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'AF') as c ");
            sBuilder.append("on d.afflictionId = c_ownerId ");
            return sBuilder;
        }
    }

    /*
     * CLASS: ProcessResults
     */

    private class ProcessResults {
        List<IAffliction> process(ResultSet resultSet) throws SQLException {
            // Picks the reader that matches the column labels produced by the BuildSQL variant for
            // the same database.
            List<IAffliction> results = switch (DBConnection.DB_IN_USE) {
                case MySQL, MariaDB -> new ProcessResultsMySQL().process(resultSet);
                case hsqldb -> new ProcessResultsHsqldb().process(resultSet);
                case MSSQLServer -> new ProcessResultsMSSQLServer().process(resultSet);
            };

            return results;
        }
    }

    private class ProcessResultsMySQL {
        /**
         * Folds joined rows into afflictions: rows (1,c10),(1,c11),(2,no comment) give affliction
         * 1 with two comments and affliction 2 with none. The current affliction is held and added
         * to the results when a different id appears.
         */
        List<IAffliction> process(ResultSet resultSet) throws SQLException {
            final EntryMessage EM = LOGGER.traceEntry("processResults_MySQL()");

            List<IAffliction> results = new ArrayList<>();
            Affliction affliction = null;

            while (resultSet.next()) {
                final int afflictionId = resultSet.getInt("d.afflictionId");
                final Integer afflictionClassId;
                {
                    final int afflictionClassIdPrimitive = resultSet.getInt("d.afflictionClassId");
                    // getInt returns 0 for SQL NULL, so wasNull is what tells a missing class id
                    // from a real 0.
                    if (resultSet.wasNull()) {
                        afflictionClassId = null;
                    } else {
                        afflictionClassId = afflictionClassIdPrimitive;
                    }
                }
                final String name = resultSet.getString("d.name");
                final String description = resultSet.getString("d.description");
                final LocalDateTime lastUpdated = resultSet.getTimestamp("d.lastUpdated").toLocalDateTime();
                final LocalDateTime created = resultSet.getTimestamp("d.created").toLocalDateTime();

                LOGGER.debug("""
                        afflictionId: {}, afflictionClassId: {}, name: {}, description: {}, lastUpdated: {}, \
                        created: {}""", afflictionId, afflictionClassId, name, description, lastUpdated, created);

                // Only adjacent rows merge; this relies on the order by keeping all rows for one
                // affliction together.
                if ((affliction != null) && (afflictionId == affliction.getId())) {
                    LOGGER.debug("processResults_MySQL(): got additional comment for: {}", affliction);

                    // A second row for the same affliction only comes from a second matching
                    // comment, so its comment columns are read without a null check.
                    Comment comment = new Comment(resultSet.getInt("commentId"), resultSet.getInt("ownerId"), "AF",
                            resultSet.getDate("c.date").toLocalDate(), resultSet.getString("c.comment"),
                            resultSet.getTimestamp("c.lastUpdated").toLocalDateTime(),
                            resultSet.getTimestamp("c.created").toLocalDateTime());

                    LOGGER.debug("processResults_MySQL(): extra comment is: {}", comment);

                    // Create a new affliction from the existing one with the extra comment.
                    affliction = new Affliction(affliction, comment);
                } else {
                    if (affliction != null) {
                        results.add(affliction);
                    }

                    // After the left join, a NULL commentId means the affliction has no comments.
                    int paramCommentId = resultSet.getInt("c.commentId");
                    if (resultSet.wasNull()) {
                        // No comment
                        affliction = new Affliction(afflictionId, afflictionClassId, name, description, lastUpdated,
                                created);
                    } else {
                        Comment comment = new Comment(paramCommentId, afflictionId, "AF",
                                resultSet.getDate("c.date").toLocalDate(), resultSet.getString("c.comment"),
                                resultSet.getTimestamp("c.lastUpdated").toLocalDateTime(),
                                resultSet.getTimestamp("c.created").toLocalDateTime());

                        LOGGER.debug("processResults_MySQL(): first comment is: {}", comment);

                        affliction = new Affliction(afflictionId, afflictionClassId, name, description, lastUpdated,
                                created, comment);
                    }
                }
            }
            // The last affliction is never followed by a different id, so it is added after the
            // loop.
            if (affliction != null) {
                results.add(affliction);
            }

            LOGGER.traceExit(EM);
            return results;
        }
    }

    private class ProcessResultsHsqldb {
        List<IAffliction> process(ResultSet resultSet) throws SQLException {
            final EntryMessage EM = LOGGER.traceEntry("processResults_hsqldb()");

            List<IAffliction> results = new ArrayList<>();
            Affliction affliction = null;

            while (resultSet.next()) {
                // Reads affliction columns with the "affliction." prefix, unlike the d alias used
                // in the select.
                final int afflictionId = resultSet.getInt("affliction.afflictionId");
                final Integer afflictionClassId;
                {
                    final int afflictionClassIdPrimitive = resultSet.getInt("affliction.afflictionClassId");
                    if (resultSet.wasNull()) {
                        afflictionClassId = null;
                    } else {
                        afflictionClassId = afflictionClassIdPrimitive;
                    }
                }
                final String name = resultSet.getString("affliction.name");
                final String description = resultSet.getString("affliction.description");
                final LocalDateTime lastUpdated = resultSet.getTimestamp("affliction.lastUpdated").toLocalDateTime();
                final LocalDateTime created = resultSet.getTimestamp("affliction.created").toLocalDateTime();

                LOGGER.debug("""
                        afflictionId: {}, afflictionClassId: {}, name: {}, description: {}, lastUpdated: {}, \
                        created: {}""", afflictionId, afflictionClassId, name, description, lastUpdated, created);

                if ((affliction != null) && (afflictionId == affliction.getId())) {
                    LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", affliction);

                    // The extra comment is read from the c_ aliases set up in BuildSQLHsqldb.
                    Comment comment = new Comment(resultSet.getInt("c_commentId"), resultSet.getInt("c_ownerId"), "AF",
                            resultSet.getDate("c_date").toLocalDate(), resultSet.getString("c_comment"),
                            resultSet.getTimestamp("c_lastUpdated").toLocalDateTime(),
                            resultSet.getTimestamp("c_created").toLocalDateTime());

                    LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);

                    // Create a new affliction from the existing one with the extra comment.
                    affliction = new Affliction(affliction, comment);
                } else {
                    if (affliction != null) {
                        results.add(affliction);
                    }

                    // A NULL c_commentId means the left join found no comment for this affliction.
                    int paramCommentId = resultSet.getInt("c_commentId");
                    if (resultSet.wasNull()) {
                        // No comment
                        affliction = new Affliction(afflictionId, afflictionClassId, name, description, lastUpdated,
                                created);
                    } else {
                        Comment comment = new Comment(paramCommentId, afflictionId, "AF",
                                resultSet.getDate("c_date").toLocalDate(), resultSet.getString("c_comment"),
                                resultSet.getTimestamp("c_lastUpdated").toLocalDateTime(),
                                resultSet.getTimestamp("c_created").toLocalDateTime());

                        LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);

                        affliction = new Affliction(afflictionId, afflictionClassId, name, description, lastUpdated,
                                created, comment);
                    }
                }
            }
            // Adds the last affliction, which no later id change would add.
            if (affliction != null) {
                results.add(affliction);
            }

            LOGGER.traceExit(EM);
            return results;
        }
    }

    private class ProcessResultsMSSQLServer {
        List<IAffliction> process(ResultSet resultSet) throws SQLException {
            final EntryMessage EM = LOGGER.traceEntry("processResults_MSSQLServer()");

            List<IAffliction> results = new ArrayList<>();
            Affliction affliction = null;

            while (resultSet.next()) {
                // Reads the d_ aliases that BuildSQLMSSQLServer puts on every affliction column.
                final int afflictionId = resultSet.getInt("d_afflictionId");
                final Integer afflictionClassId;
                {
                    final int afflictionClassIdPrimitive = resultSet.getInt("d_afflictionClassId");
                    if (resultSet.wasNull()) {
                        afflictionClassId = null;
                    } else {
                        afflictionClassId = afflictionClassIdPrimitive;
                    }
                }
                final String name = resultSet.getString("d_name");
                final String description = resultSet.getString("d_description");
                final LocalDateTime lastUpdated = resultSet.getTimestamp("d_lastUpdated").toLocalDateTime();
                final LocalDateTime created = resultSet.getTimestamp("d_created").toLocalDateTime();

                LOGGER.debug("""
                        afflictionId: {}, afflictionClassId: {}, name: {}, description: {}, lastUpdated: {}, \
                        created: {}""", afflictionId, afflictionClassId, name, description, lastUpdated, created);

                // Same adjacent-row merge as the MySQL reader, depending on the same order by.
                if ((affliction != null) && (afflictionId == affliction.getId())) {
                    LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", affliction);

                    Comment comment = new Comment(resultSet.getInt("c_commentId"), resultSet.getInt("c_ownerId"), "AF",
                            resultSet.getDate("c_date").toLocalDate(), resultSet.getString("c_comment"),
                            resultSet.getTimestamp("c_lastUpdated").toLocalDateTime(),
                            resultSet.getTimestamp("c_created").toLocalDateTime());

                    LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);

                    // Create a new affliction from the existing one with the extra comment.
                    affliction = new Affliction(affliction, comment);
                } else {
                    if (affliction != null) {
                        results.add(affliction);
                    }

                    // A NULL c_commentId marks an affliction with no comments.
                    int paramCommentId = resultSet.getInt("c_commentId");
                    if (resultSet.wasNull()) {
                        // No comment
                        affliction = new Affliction(afflictionId, afflictionClassId, name, description, lastUpdated,
                                created);
                    } else {
                        Comment comment = new Comment(paramCommentId, afflictionId, "AF",
                                resultSet.getDate("c_date").toLocalDate(), resultSet.getString("c_comment"),
                                resultSet.getTimestamp("c_lastUpdated").toLocalDateTime(),
                                resultSet.getTimestamp("c_created").toLocalDateTime());

                        LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);

                        affliction = new Affliction(afflictionId, afflictionClassId, name, description, lastUpdated,
                                created, comment);
                    }
                }
            }
            // Adds the last affliction held after the final row.
            if (affliction != null) {
                results.add(affliction);
            }

            LOGGER.traceExit(EM);
            return results;
        }
    }
}
