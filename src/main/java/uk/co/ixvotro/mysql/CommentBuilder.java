/*
 * Writes rows of the comment table through JDBC for one owner, fixed at construction as an entry
 * type and id. New comments are inserted with that owner, existing rows are updated or deleted by
 * commentId, and dump records are re-inserted with their stored ids and timestamps. Each method
 * builds its SQL text first, then binds values by 1-based parameter index in the same order the
 * placeholders were appended. Every SQLException is logged and rethrown as a GNDBException
 * carrying the vendor error code and SQLState.
 */
package uk.co.ixvotro.mysql;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.NotebookEntryType;

final class CommentBuilder {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The owner written into rows by addComment and by the single-comment doJsonInsert; the list
     * form of doJsonInsert uses each comment's own owner instead.
     */
    private final NotebookEntryType ownerType;
    private final int ownerId;

    CommentBuilder(NotebookEntryType ownerType, int ownerId) {
        this.ownerType = ownerType;
        this.ownerId = ownerId;
    }

    /**
     * Deletes every comment whose commentId is among the keys, in one statement; the keys are
     * ints, so they are written straight into the SQL text rather than bound.
     */
    void removeComment(int... keys) throws GNDBException {
        final StringBuilder query = new StringBuilder(
                "delete from comment where commentId in(");
        for (int key : keys) {
            query.append(key).append(", ");
        }
        // Swaps the trailing comma and space for the closing bracket, so keys 3 and 7 give delete
        // from comment where commentId in(3, 7).
        query.replace(query.length() - 2, query.length(), ")");

        LOGGER.debug("removeComment(): query: {}", query);

        try (Connection connection = DBConnection.getConnection();
                final Statement statement = connection.createStatement()) {
            // The result is the number of rows deleted and is only logged, so keys that match no
            // row are not reported to the caller.
            final int result = statement.executeUpdate(query.toString());
            LOGGER.debug("removeComment(): result: {}", result);

            statement.close();
        } catch (SQLException e) {
            LOGGER.error(
                    "removeComment(): SQLException: errorCode: {},"
                    + " SQLstate: {}, message: {}", e.getErrorCode(),
                    e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
    }

    /**
     * Applies each change in the collection's iteration order through the single-change overload,
     * which fetches a connection for each change; the first failure throws and the remaining
     * changes are not attempted.
     */
    void changeComment(Collection<CommentChangeList> comments)
                                                        throws GNDBException {
        LOGGER.debug("changeComment(): changes: {}", comments);

        for (final CommentChangeList commentChangeList : comments) {
            changeComment(commentChangeList.key, commentChangeList.date,
                                                commentChangeList.comment);
        }
    }

    /**
     * Updates only the columns whose new value is non-null, so a null date or a null comment
     * leaves that column as it is stored.
     */
    void changeComment(int key, LocalDate date, String comment)
                                            throws GNDBException {
        LOGGER.debug("changeComment(): key: {}, date: {}, comment: {}", key,
                date, comment);

        // Texts longer than 1024 characters are cut to their first 1024 before binding.
        if (comment != null && comment.length() > 1024) {
            LOGGER.debug("Comment truncated!");
            comment = comment.substring(0, 1024);
        }

        final StringBuilder query = new StringBuilder(
                "update comment set ");
        // The SET clauses here and the bindings below must test the same conditions in the same
        // order, because each placeholder's position depends on which clauses were added.
        if (date != null) {
            query.append("date = ?, ");
        }
        if (comment != null) {
            query.append("comment = ?, ");
        }

        // Finish!
        query.delete(query.length()-2, query.length());
        // The delete above strips the last comma and space, so for key 5 with only a date the
        // query becomes update comment set date = ? where commentId = 5.
        query.append(" where commentId = ").append(key);

        LOGGER.debug("changeComment(): query: {}", query);

        try (Connection connection = DBConnection.getConnection();
                PreparedStatement statement = connection
                .prepareStatement(query.toString());) {
            // paramIx advances only when a value is bound, so with a null date the comment text is
            // parameter 1.
            int paramIx = 1;
            if (date != null) {
                LOGGER.debug("changeComment(): paramIx: {} = {}", paramIx,
                        Date.valueOf(date));
                // Passing Calendar.getInstance() gives the driver the JVM's default time zone for
                // building the SQL date.
                statement.setDate(paramIx++, Date.valueOf(date),
                        Calendar.getInstance());
            }
            if (comment != null) {
                LOGGER.debug("changeComment(): paramIx: {} = {}", paramIx,
                                                                comment);
                statement.setString(paramIx++, comment);
            }

            statement.executeUpdate();

            statement.close();

        } catch (SQLException e) {
            LOGGER.error("changeComment(): SQLException: errorCode: {},"
                            + " SQLstate: {}, message: {}", e.getErrorCode(),
                            e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
    }

    /**
     * Inserts one row per text through a single multi-row insert, each row with this builder's
     * owner and the same date; a null date means today.
     */
    void addComment(LocalDate date, String... comments)
                                                throws GNDBException {
        LocalDate entryDate = LocalDate.now();
        // With no texts no statement is built or sent, so the insert never lacks a values list.
        if (comments.length == 0) {
            return;
        }

        if (date != null) {
            entryDate = date;
        }

        final StringBuilder query = new StringBuilder(
                "insert into comment (ownerId, ownerType, date,"
                        + " comment) values ");
        // Only the number of texts matters in this loop: each adds a group whose owner id and type
        // are written literally and whose date and text are placeholders, so two texts with owner
        // id 5 give two groups of the form (5, '…', ?, ?) joined by a comma.
        for (final String ignored : comments) {
            query.append("(").append(ownerId).append(", '");
            query.append(ownerType.type());
            query.append("', ?, ?), ");
        }
        // Finish!
        query.delete(query.length() - 2, query.length());

        LOGGER.debug("addComment(): query: {}", query);

        try (Connection connection = DBConnection.getConnection();
                PreparedStatement statement = connection
                        .prepareStatement(query.toString());) {
            int paramIx = 1;
            // Each text takes two consecutive parameters, date then text, so text i (counting from
            // 0) binds at 2i+1 and 2i+2, matching the order of the groups built above.
            for (String comment : comments) {
                LOGGER.debug("addComment(): paramIx: {} = {}", paramIx,
                        Date.valueOf(entryDate));
                statement.setDate(paramIx++, Date.valueOf(entryDate),
                        Calendar.getInstance());
                LOGGER.debug("addComment(): paramIx: {} = {}", paramIx,
                        comment);
                // The same 1024-character cut as changeComment, applied to each text separately.
                if (comment != null && comment.length() > 1024) {
                    LOGGER.debug("Comment truncated!");
                    comment = comment.substring(0, 1024);
                }
                statement.setString(paramIx++, comment);
            }

            statement.executeUpdate();

            statement.close();

        } catch (SQLException e) {
            LOGGER.error("addComment(): SQLException: errorCode: {},"
                    + " SQLstate: {}, message: {}", e.getErrorCode(),
                    e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
    }

    /**
     * Re-inserts one comment from a dump under this builder's owner, keeping its date, text,
     * created and lastUpdated values; its commentId is written only when positive, otherwise the
     * database assigns one.
     */
    void doJsonInsert(Comment newVal) throws GNDBException {
        LOGGER.traceEntry("doJsonInsert(): newVal={}", newVal);

        final StringBuilder query = new StringBuilder(
                "insert into comment (");
        if (newVal.getId() > 0) {
            query.append("commentId, ");
        }
        query.append("ownerId, ownerType, date, comment, created, lastUpdated)");
        // For HSQLDB need to allow value of commentId to be inserted rather
        // than calculated from the sequence.
        if (newVal.getId() > 0 &&
                DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
            query.append(" overriding system value ");
        }
        query.append(" values (");
        if (newVal.getId() > 0) {
            query.append(newVal.getId()).append(", ");
        }
        // The owner id and type come from this builder, not from newVal, and are written
        // literally; the four placeholders are date, comment, created and lastUpdated, in that
        // order.
        query.append(ownerId).append(", ").append("'").append(ownerType.type())
                .append("'").append(", ?, ?, ?, ?)");
        LOGGER.debug("doJsonInsert(): query: {}", query);

        try (Connection connection = DBConnection.getConnection();
                PreparedStatement statement = connection.prepareStatement(
                                                        query.toString());) {
            int paramIx = 1;
            LOGGER.debug("doJsonInsert(): paramIx: {} = {}", paramIx,
                                                newVal.getDate());
            statement.setDate(paramIx++, Date.valueOf(newVal.getDate()),
                                                Calendar.getInstance());
            LOGGER.debug("doJsonInsert(): paramIx: {} = {}", paramIx,
                                                newVal.getComment());
            statement.setString(paramIx++, newVal.getComment());
            LOGGER.debug("doJsonInsert(): paramIx: {} = {}", paramIx,
                                                newVal.getCreated());
            statement.setTimestamp(paramIx++,
                    Timestamp.valueOf(newVal.getCreated()));
            LOGGER.debug("doJsonInsert(): paramIx: {} = {}", paramIx,
                                                newVal.getLastUpdated());
            statement.setTimestamp(paramIx++,
                    Timestamp.valueOf(newVal.getLastUpdated()));

            // SQL Server rejects explicit values for an identity column unless IDENTITY_INSERT is
            // switched on for the table, so this runs before the insert whenever an id was
            // supplied.
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer && newVal.getId() > 0) {
                final Statement stmt = connection.createStatement();
                stmt.execute("SET IDENTITY_INSERT comment ON");
            }

            statement.executeUpdate();
            // Switched off after every SQL Server insert, including inserts that never switched it
            // on.
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                final Statement stmt = connection.createStatement();
                stmt.execute("SET IDENTITY_INSERT comment OFF");
            }
            statement.close();
        } catch (SQLException e) {
            // Errors are logged and rethrown, so callers restoring a dump learn the row was not
            // inserted.
            LOGGER.error("doJsonInsert(): SQLException", e);
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
    }

    /**
     * Re-inserts a batch of dump comments on the caller's connection, which this method leaves
     * open; every row keeps its own commentId, owner id and owner type string rather than this
     * builder's owner.
     */
    void doJsonInsert(List<IComment> newVal, Connection connection) throws GNDBException {
        LOGGER.traceEntry("doJsonInsert(): newVal={}", newVal);

        // An empty list returns before any SQL is built or sent.
        if (newVal.isEmpty()) {
            return;
        }

        final StringBuilder query = new StringBuilder(
                "insert into comment (");
        query.append("commentId, ownerId, ownerType, date, comment,"
                                                        + " created, lastUpdated)");
        // For HSQLDB need to allow value of commentId to be inserted rather
        // than calculated from the sequence.
        if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
            query.append(" overriding system value ");
        }
        query.append(" values (?, ?, ?, ?, ?, ?, ?)");
        LOGGER.debug("doJsonInsert(): query: {}", query);

        try (PreparedStatement statement = connection.prepareStatement(
                                                    query.toString());) {
            // IDENTITY_INSERT is switched on once for the whole batch and off after the loop,
            // since every row carries an explicit commentId.
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                final Statement stmt = connection.createStatement();
                stmt.execute("SET IDENTITY_INSERT comment ON");
            }
            // Iterate over the new values
            for (final IComment aVal : newVal) {
                // Each element must be a Comment, or this cast throws ClassCastException.
                final Comment newEntry = (Comment)aVal;

                int paramIx = 1;
                LOGGER.debug("doJsonInsert(): param {}={}",
                        paramIx, newEntry.getId());
                statement.setInt(paramIx++, newEntry.getId());
                LOGGER.debug("doJsonInsert(): param {}={}",
                        paramIx, newEntry.getOwnerId());
                statement.setInt(paramIx++, newEntry.getOwnerId());
                LOGGER.debug("doJsonInsert(): paramIx: {} = {}", paramIx,
                        newEntry.getOwnerString());
                statement.setString(paramIx++, newEntry.getOwnerString());
                LOGGER.debug("doJsonInsert(): paramIx: {} = {}", paramIx,
                                        newEntry.getDate());
                statement.setDate(paramIx++, Date.valueOf(newEntry.getDate()),
                                                Calendar.getInstance());
                LOGGER.debug("doJsonInsert(): paramIx: {} = {}", paramIx,
                                        newEntry.getComment());
                statement.setString(paramIx++, newEntry.getComment());
                LOGGER.debug("doJsonInsert(): paramIx: {} = {}", paramIx,
                        newEntry.getCreated());
                statement.setTimestamp(paramIx++, Timestamp
                        .valueOf(newEntry.getCreated()));
                LOGGER.debug("doJsonInsert(): paramIx: {} = {}", paramIx,
                        newEntry.getLastUpdated());
                statement.setTimestamp(paramIx++, Timestamp
                        .valueOf(newEntry.getLastUpdated()));
                // The one prepared statement is executed once per comment, so a failure stops the
                // batch after the rows already sent.
                statement.executeUpdate();
            }
            statement.close();
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                final Statement stmt = connection.createStatement();
                stmt.execute("SET IDENTITY_INSERT comment OFF");
            }
        } catch (final SQLException e) {
            LOGGER.error("doJsonInsert(): SQLException", e);
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
    }
}
