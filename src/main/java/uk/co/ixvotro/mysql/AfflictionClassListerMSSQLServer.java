/*
 * Fills the shared cacheAfflictionClass from a SQL Server database with every affliction class and
 * its 'AC' comments, but only while invalidAfflictionClass is set. load() rejects any other active
 * RDBMS, runs the join from buildSQL and passes the rows to processResults. processResults merges
 * consecutive rows with the same class id into one AfflictionClass that holds its comments in date
 * order. Results are added with putIfAbsent, so classes already cached win over fresh rows, and
 * the invalid flag stays set for the caller to clear.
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

public class AfflictionClassListerMSSQLServer {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * A wrong RDBMS raises the unchecked IllegalStateException. Database failures are logged and
     * rethrown as GNDBException carrying the error code and SQL state, and in that case nothing is
     * added to the cache.
     */
    void load() throws GNDBException {
        final EntryMessage entryMessage = LOGGER.traceEntry("load()");

        if (DB_IN_USE != RDBMS_ENUM.MSSQLServer) {
            LOGGER.debug("AfflictionClassListerMSSQLServer called for " + DB_IN_USE.name());
            throw new IllegalStateException("AfflictionClassListerMSSQLServer called for " + DB_IN_USE.name());
        }

        if (invalidAfflictionClass) {

            List<AfflictionClass> loadedAfflictionClass = new ArrayList<>();

            String query = buildSQL();

            LOGGER.debug("load(): query: {}", query);

            // Try-with-resources closes the result set, statement and connection even when
            // processResults throws.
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
                // putIfAbsent means a class id already in the cache keeps its existing object; the
                // newly read one is dropped.
                cacheAfflictionClass.putIfAbsent(onelloadedAfflictionClass.getId(), onelloadedAfflictionClass);
            }

        }

        LOGGER.traceExit(entryMessage);

    } //ends load()


    private String buildSQL() {
        // Every class column is aliased with d_ and every comment column with c_, so the two
        // tables never share a label. The left join keeps classes without comments, and ordering
        // by name, then id, then date keeps each class's rows next to each other.
        return "select d.afflictionClassId as d_afflictionClassId, d.name as d_name, d.description as d_description, d.created as d_created, d.lastUpdated as d_lastUpdated,  c.* from afflictionclass as d left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'AC') as c on d.afflictionClassId = c_ownerId  order by LOWER(d.name), d.afflictionClassId, c_date";
    }


    /**
     * Walks the rows while keeping one AfflictionClass under construction. A row with the same id
     * as that entry appends its comment through the copy constructor; a row with a new id stores
     * the finished entry and starts another. Example: rows (4, c1), (4, c2), (9, none) give class
     * 4 with c1 and c2, and class 9 with no comments.
     */
    private List<AfflictionClass> processResults (ResultSet resultSet) throws SQLException {
        final EntryMessage entryMessage = LOGGER.traceEntry("processResults_MSSQLServer()");

        List<AfflictionClass> loadedAfflictionClass = new ArrayList<>();

        AfflictionClass loadedAfflictionClassEntry = null;
        while (resultSet.next()) {

            // Reads the d_ labels from buildSQL, which keep the class columns apart from the
            // comment columns of the same names.
            int    afflictionClassId = resultSet.getInt    ("d_afflictionClassId");
            String name              = resultSet.getString ("d_name");
            String description       = resultSet.getString ("d_description");
            LocalDateTime lastUpdated       = resultSet.getTimestamp("d_lastUpdated").toLocalDateTime();
            LocalDateTime created           = resultSet.getTimestamp("d_created").toLocalDateTime();

            LOGGER.debug("processResults_MSSQLServer(): afflictionClassId: {}, name: {}, description: {}, lastUpdated: {}, created: {}",
                    afflictionClassId, name, description, lastUpdated, created);

            // Same id as the entry under construction, so this row adds only a comment to it.
            // Correct grouping depends on the ORDER BY keeping all rows of one id together.
            if ((loadedAfflictionClassEntry != null) && (afflictionClassId == loadedAfflictionClassEntry.getId())) {
                // there are multiple comments
                LOGGER.debug("processResults_MSSQLServer(): got additional comment for: {}", loadedAfflictionClassEntry);
                // Takes the owner from c_ownerId; the first-comment branch uses the class id
                // instead.
                Comment comment          = new Comment(resultSet.getInt    ("c_commentId"),
                        resultSet.getInt    ("c_ownerId"),
                        "AC",
                        resultSet.getDate ("c_date"      ).toLocalDate(),
                        resultSet.getString("c_comment"),
                        resultSet.getTimestamp("c_lastUpdated").toLocalDateTime(),
                        resultSet.getTimestamp("c_created"    ).toLocalDateTime());
                LOGGER.debug("processResults_MSSQLServer(): extra comment is: {}", comment);
                loadedAfflictionClassEntry = new AfflictionClass(loadedAfflictionClassEntry, comment);
            } else {
                if (loadedAfflictionClassEntry != null) {
                    // finished with this AfflictionClass row and all its comments
                    loadedAfflictionClass.add(loadedAfflictionClassEntry);
                }

                // <-- note d_* - the AfflictionClass fields
                // <-- note c_* - the Comment fields
                int cmtId = resultSet.getInt("c_commentId");
                // getInt gives 0 for SQL NULL, so wasNull is what separates a class with no
                // matching comment from a real comment id of 0.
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
                    LOGGER.debug("processResults_MSSQLServer(): first comment is: {}", comment);
                    loadedAfflictionClassEntry = new AfflictionClass(afflictionClassId, name, description, lastUpdated, created, comment);
                }
            }
        } // ends while (resultset.next())

        // The loop only adds an entry once it sees a new id, so the final entry must be added here
        // or it is lost.
        if (loadedAfflictionClassEntry != null) {
            // finished when resultSet ran out
            loadedAfflictionClass.add(loadedAfflictionClassEntry);
        }

        LOGGER.traceExit(entryMessage);

        return loadedAfflictionClass;

    } //ends processResults_MSSQLServer()

}
