/*
 * Fills the shared cacheAfflictionClass from a MySQL or MariaDB database with every affliction
 * class and its 'AC' comments while invalidAfflictionClass is set. load() accepts either RDBMS,
 * runs the join from buildSQL and passes the rows to processResults. processResults groups
 * consecutive rows with the same class id into one AfflictionClass holding its comments. Loaded
 * entries are added with putIfAbsent, leaving any class already cached in place, and
 * invalidAfflictionClass is not reset here.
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

public class AfflictionClassListerMySQL {

    private static final Logger LOGGER = LogManager.getLogger();
    
    /**
     * Calling it for any RDBMS other than MySQL or MariaDB throws IllegalStateException, which is
     * unchecked. An SQLException is logged with its code and SQL state and rethrown as
     * GNDBException before any entry reaches the cache.
     */
    void load() throws GNDBException {
        final EntryMessage entryMessage = LOGGER.traceEntry("load()");

        if (DB_IN_USE != RDBMS_ENUM.MySQL
        &&  DB_IN_USE != RDBMS_ENUM.MariaDB) {
            LOGGER.debug("AfflictionClassListerMySQL called for " + DB_IN_USE.name());
            throw new IllegalStateException("AfflictionClassListerMySQL called for " + DB_IN_USE.name());
        }
        
        if (invalidAfflictionClass) {

            List<AfflictionClass> loadedAfflictionClass = new ArrayList<>();

            String query = buildSQL();

            LOGGER.debug("load(): query: {}", query);

            // Connection, statement and result set are closed in reverse order whether
            // processResults returns or throws.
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
                // An id already present in the cache keeps its old object, and the newly read
                // class with that id is discarded.
                cacheAfflictionClass.putIfAbsent(onelloadedAfflictionClass.getId(), onelloadedAfflictionClass);
            }

        }

        LOGGER.traceExit(entryMessage);

    } //ends load()


    /**
     * The left join keeps classes with no comments. Ordering by class name, then id, then comment date
     * keeps each class's rows together, which the grouping loop in processResults relies on.
     */
    private String buildSQL() {
        // this schema works for MariaDB as well as MySQL
        return "select d.*, c.* from afflictionclass as d left join (select * from comment where ownerType = 'AC') as c on d.afflictionClassId = c.ownerId  order by LOWER(d.name), d.afflictionClassId, c.date";
    }


    /**
     * Keeps one entry under construction and relies on the ORDER BY to bring all rows of a class
     * together. The same id extends the entry with another comment through the copy constructor; a
     * new id stores the entry and starts the next one. Example: rows (2, c1), (2, c2), (6, none)
     * give class 2 with two comments and class 6 with none.
     */
    private List<AfflictionClass> processResults (ResultSet resultSet) throws SQLException {
        final EntryMessage entryMessage = LOGGER.traceEntry("processResults_MySQL()");

        List<AfflictionClass> loadedAfflictionClass = new ArrayList<>();

        AfflictionClass loadedAfflictionClassEntry = null;
        while (resultSet.next()) {

            // Columns are read with the d. and c. prefixes because both tables supply columns such
            // as lastUpdated and created.
            int    afflictionClassId = resultSet.getInt    ("d.afflictionClassId");
            String name              = resultSet.getString ("d.name");
            String description       = resultSet.getString ("d.description");
            LocalDateTime lastUpdated       = resultSet.getTimestamp("d.lastUpdated").toLocalDateTime();
            LocalDateTime created           = resultSet.getTimestamp("d.created").toLocalDateTime();

            LOGGER.debug("processResults_MySQL(): afflictionClassId: {}, name: {}, description: {}, lastUpdated: {}, created: {}",
                    afflictionClassId, name, description, lastUpdated, created);

            // Matching the id of the entry under construction means the row only adds a further
            // comment; the class values just read are not used.
            if ((loadedAfflictionClassEntry != null) && (afflictionClassId == loadedAfflictionClassEntry.getId())) {
                // there are multiple comments
                LOGGER.debug("processResults_MySQL(): got additional comment for: {}", loadedAfflictionClassEntry);
                // The owner id is read from c.ownerId here, but the first-comment branch below
                // uses the class id.
                Comment comment          = new Comment(resultSet.getInt    ("c.commentId"),
                        resultSet.getInt    ("c.ownerId"),
                        "AC",
                        resultSet.getDate ("c.date"      ).toLocalDate(),
                        resultSet.getString("c.comment"),
                        resultSet.getTimestamp("c.lastUpdated").toLocalDateTime(),
                        resultSet.getTimestamp("c.created"    ).toLocalDateTime());
                LOGGER.debug("processResults_MySQL(): extra comment is: {}", comment);
                loadedAfflictionClassEntry = new AfflictionClass(loadedAfflictionClassEntry, comment);
            } else {
                if (loadedAfflictionClassEntry != null) {
                    // finished with this AfflictionClass row and all its comments
                    loadedAfflictionClass.add(loadedAfflictionClassEntry);
                }

                // <-- note d. - the AfflictionClass fields
                // <-- note c. - the Comment fields
                int cmtId = resultSet.getInt("c.commentId");
                // getInt returns 0 for a NULL commentId, so wasNull is what separates a class with
                // no comments from a comment whose id is 0.
                if (resultSet.wasNull()) {
                    loadedAfflictionClassEntry = new AfflictionClass(afflictionClassId, name, description, lastUpdated, created);
                } else {
                    // there is a comment
                    Comment comment = new Comment(cmtId,
                            afflictionClassId,
                            "AC",
                            resultSet.getDate("c.date"      ).toLocalDate(),
                            resultSet.getString("c.comment"),
                            resultSet.getTimestamp("c.lastUpdated").toLocalDateTime(),
                            resultSet.getTimestamp("c.created"    ).toLocalDateTime());
                    LOGGER.debug("processResults_MySQL(): first comment is: {}", comment);
                    loadedAfflictionClassEntry = new AfflictionClass(afflictionClassId, name, description, lastUpdated, created, comment);
                }
            }
        } // ends while (resultset.next())

        // Entries are stored only when a new id begins, so the last class must be added here after
        // the rows run out.
        if (loadedAfflictionClassEntry != null) {
            // finished when resultSet ran out
            loadedAfflictionClass.add(loadedAfflictionClassEntry);
        }

        LOGGER.traceExit(entryMessage);

        return loadedAfflictionClass;

    } //ends processResults_MySQL()

}
