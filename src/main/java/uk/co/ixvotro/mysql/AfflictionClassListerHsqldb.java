/*
 * Fills the shared cacheAfflictionClass from an HSQLDB database with every affliction class and
 * its 'AC' comments, while invalidAfflictionClass is set. load() checks that HSQLDB is the active
 * RDBMS, runs the join from buildSQL and passes the rows to processResults. processResults folds
 * each run of rows with the same class id into one AfflictionClass that carries its comments.
 * Entries go in with putIfAbsent, so classes already cached are kept, and the invalid flag is left
 * for the caller to clear.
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
import uk.co.ixvotro.mysql.DBConnection.RDBMS_ENUM;

import static uk.co.ixvotro.mysql.DBConnection.DB_IN_USE;
import static uk.co.ixvotro.mysql.MySQLCache.cacheAfflictionClass;
import static uk.co.ixvotro.mysql.MySQLCache.invalidAfflictionClass;

class AfflictionClassListerHsqldb {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Throws the unchecked IllegalStateException, not GNDBException, when called for another
     * RDBMS. An SQLException from connecting, querying or reading is logged and rethrown as
     * GNDBException with its error code and SQL state. In that case the cache is not changed,
     * because it is only filled after processResults succeeds.
     */
    void load() throws GNDBException {
        EntryMessage entryMessage = LOGGER.traceEntry("load()");

        if (DB_IN_USE != RDBMS_ENUM.hsqldb) {
            LOGGER.debug("AfflictionClassListerHsqldb called for " + DB_IN_USE.name());
            throw new IllegalStateException("AfflictionClassListerHsqldb called for " + DB_IN_USE.name());
        }

        if (invalidAfflictionClass) {

            List<AfflictionClass> loadedAfflictionClass = new ArrayList<>();

            String query = buildSQL();

            LOGGER.debug("load(): query: {}", query);

            // The result set, statement and connection are closed in reverse order when the block
            // ends, whether it succeeds or fails.
            try (Connection THECONNECTION = DBConnection.getConnection();
                 Statement statement = THECONNECTION.createStatement();
                 ResultSet resultSet = statement.executeQuery(query)) {

                loadedAfflictionClass = processResults(resultSet);

            } catch (SQLException sqx) {
                LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                        sqx.getErrorCode(), sqx.getSQLState(), sqx.getMessage());
                throw new GNDBException(sqx, sqx.getErrorCode(), sqx.getSQLState());
            }

            for (AfflictionClass onelloadedAfflictionClass : loadedAfflictionClass) {
                // If id 5 is already cached, the class 5 just read is discarded and the cached
                // object stays.
                cacheAfflictionClass.putIfAbsent(onelloadedAfflictionClass.getId(), onelloadedAfflictionClass);
            }

        }

        LOGGER.traceExit(entryMessage);

    } //ends load()

    private String buildSQL() {
        // The left join keeps classes that have no comments, with null comment columns. Ordering
        // by class name, then id, then comment date puts all rows of one class next to each other, which
        // processResults relies on. The comment columns are aliased c_ so they do not clash with
        // the class columns of the same names.
        return "select d.*, c.* from afflictionclass as d left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'AC') as c on d.afflictionClassId = c_ownerId  order by LOWER(d.name), d.afflictionClassId, c_date";
    }


    /**
     * Relies on rows arriving grouped by class id, and builds one entry at a time. A row with the
     * same id adds its comment by building a new AfflictionClass from the previous one plus that
     * comment; a new id finishes the previous entry. Example: rows (3, c1), (3, c2), (8, no
     * comment) give class 3 with two comments and class 8 with none.
     */
    private List<AfflictionClass> processResults (ResultSet resultSet) throws SQLException {
        final EntryMessage entryMessage = LOGGER.traceEntry("processResults_hsqldb()");

        List<AfflictionClass> loadedAfflictionClass = new ArrayList<>();

        AfflictionClass loadedAfflictionClassEntry = null;
        while (resultSet.next()) {

            // Class columns are read by the afflictionclass-qualified labels, while comment
            // columns use their c_ aliases.
            int    afflictionClassId = resultSet.getInt    ("afflictionclass.afflictionClassId");
            String name              = resultSet.getString ("afflictionclass.name");
            String description       = resultSet.getString ("afflictionclass.description");
            LocalDateTime lastUpdated       = resultSet.getTimestamp("afflictionclass.lastUpdated").toLocalDateTime();
            LocalDateTime created           = resultSet.getTimestamp("afflictionclass.created").toLocalDateTime();

            LOGGER.debug("processResults_hsqldb(): afflictionClassId: {}, name: {}, description: {}, lastUpdated: {}, created: {}",
                    afflictionClassId, name, description, lastUpdated, created);

            // A matching id means this row only carries another comment. The class columns read
            // above are not used for this row.
            if ((loadedAfflictionClassEntry != null) && (afflictionClassId == loadedAfflictionClassEntry.getId())) {
                // there are multiple comments
                LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", loadedAfflictionClassEntry);
                // The owner id comes from c_ownerId here, whereas the first-comment branch below
                // uses the class id.
                Comment comment          = new Comment(resultSet.getInt    ("c_commentId"),
                        resultSet.getInt    ("c_ownerId"),
                        "AC",
                        resultSet.getDate ("c_date"      ).toLocalDate(),
                        resultSet.getString("c_comment"),
                        resultSet.getTimestamp("c_lastUpdated").toLocalDateTime(),
                        resultSet.getTimestamp("c_created"    ).toLocalDateTime());
                LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);
                loadedAfflictionClassEntry = new AfflictionClass(loadedAfflictionClassEntry, comment);
            } else {
                if (loadedAfflictionClassEntry != null) {
                    // finished with this AfflictionClass row and all its comments
                    loadedAfflictionClass.add(loadedAfflictionClassEntry);
                }

                // <-- note d.* - the AfflictionClass fields
                // <-- note c.* - the Comment fields
                int cmtId = resultSet.getInt("c_commentId");
                // getInt returns 0 for SQL NULL, so wasNull is what tells a class with no comment
                // apart from a comment whose id is 0.
                if (resultSet.wasNull()) {
                    loadedAfflictionClassEntry = new AfflictionClass(afflictionClassId, name, description, lastUpdated, created);
                } else {
                    // there is a comment
                    Comment comment = new Comment(cmtId,
                            afflictionClassId,
                            "AC",
                            resultSet.getDate("c_date"      ).toLocalDate(),
                            resultSet.getString("c_comment"),
                            resultSet.getTimestamp("c_lastUpdated").toLocalDateTime(),
                            resultSet.getTimestamp("c_created"    ).toLocalDateTime());
                    LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);
                    loadedAfflictionClassEntry = new AfflictionClass(afflictionClassId, name, description, lastUpdated, created, comment);
                }
            }
        } // ends while (resultset.next())

        // Entries are only added when a new id appears, so without this step the last class would
        // be lost, including the only class when there is just one.
        if (loadedAfflictionClassEntry != null) {
            // finished when resultSet ran out
            loadedAfflictionClass.add(loadedAfflictionClassEntry);
        }

        LOGGER.traceExit(entryMessage);

        return loadedAfflictionClass;

    } //ends processResults_hsqldb()

}
