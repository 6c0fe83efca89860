/*
 * Reads journal entries, each with its attached comments, from the database, caches them and can
 * dump the cache to a JSON file. Callers first set optional filters (ids, journal items, a date
 * range) through the chained setters. fetch then builds the SQL from those filters, runs it, folds
 * the joined rows into Journal objects in processResults and puts each one into
 * MySQLCache.cacheJournal. The per-filter flags are reset while the SQL is built, but useWhere is
 * changed only by the setters and by toJson. A fetch made with useWhere false marks the journal
 * cache as complete.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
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
import uk.co.ixvotro.spi.IJournal;
import uk.co.ixvotro.spi.IJournalLister;
import uk.co.ixvotro.spi.NotebookEntryType;

final class JournalLister implements IJournalLister {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Collects journal ids from id() and journal(); buildSQL turns them into a clause on the l
     * alias and then clears them.
     */
    private final DBKeyHandler<IJournal> useJournal = new DBKeyHandler<>("journalId");
    /**
     * Each use flag means its value goes into the next query; buildSQL resets the flag once the
     * clause is written.
     */
    private boolean useFromDate = false;
    private LocalDate fromDate;
    private boolean useToDate = false;
    private LocalDate toDate;
    /**
     * Stays true once any filter has been set; fetch reads it to decide whether the result covers
     * every journal.
     */
    private boolean useWhere = false;

    @Override
    public List<? extends IJournal> fetch() throws GNDBException {
        final EntryMessage methodEntry = LOGGER.traceEntry("fetch()");
        List<? extends IJournal> listOfAll = new ArrayList<>();
        // Captured before the query runs, so the complete-cache decision reflects the filters set
        // for this call.
        final boolean doingFullFetch = !useWhere;
        final String sqlToExecute = buildSQL();
        LOGGER.debug("fetch(): query: {}", sqlToExecute);
        // The try-with-resources closes the result set, statement and connection even when
        // processing throws.
        try ( Connection connection = DBConnection.getConnection();
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery(sqlToExecute); ) {
            listOfAll = processResults(rs);
        } catch (final SQLException ex) {
            LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            // SQL failures are logged, then rethrown wrapped with the vendor error code and SQL
            // state.
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }
        if (listOfAll.isEmpty()) {
            // An empty result returns here, before the cache flag below, so a full fetch of an
            // empty table leaves completeJournal unchanged.
            return Collections.emptyList();
        }
        // The cast holds because processResults builds a List<Journal>. putIfAbsent keeps any
        // instance already cached for that id, so the cached object may differ from the one
        // returned in the list.
        for (final Journal j : (List<Journal>) listOfAll) {
            MySQLCache.cacheJournal.putIfAbsent(j.getId(), j);
        }
        // If we got the whole journal, then record this, so that the
        // cache value is known to be definitive
        if (doingFullFetch) {
            MySQLCache.completeJournal=true;
        }
        LOGGER.traceExit(methodEntry);
        return listOfAll;
    }

    /**
     * Construct SQL based on where clauses actually used.
     *
     * List is joined left to comment to ensure a row is returned for each Journal record.
     */
    private String buildSQL() {
        String sqlToReturn = "select l.journalId as l_journalId, l.date as l_date, l.title as l_title, l.description as l_description,\n"
                + "l.lastUpdated as l_lastUpdated, l.created as l_created, c.* from journal as l\n"
                + "left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'JN') as c\n"
                + "on l.journalId = c_ownerId\n";
        // True while no WHERE keyword has been written yet; every clause after the first joins
        // with AND.
        boolean doneFirstWhere = true;
        if (useJournal.isUsed()) {
            if (doneFirstWhere) {
                sqlToReturn += " where ";
            } else {
                sqlToReturn += " and ";
            }
            sqlToReturn += useJournal.getSQLClause("l");
            doneFirstWhere = false;
            // Clearing here means the next fetch on this lister starts without the id filter.
            useJournal.clear();
        }
        if (useFromDate) {
            if (doneFirstWhere) {
                sqlToReturn += " where ";
            } else {
                sqlToReturn += " and ";
            }
            // The LocalDate goes in as its ISO text, yyyy-mm-dd, inside quotes.
            sqlToReturn += " l.date >= '" + fromDate + "'";
            doneFirstWhere = false;
            useFromDate = false;
        }
        if (useToDate) {
            if (doneFirstWhere) {
                sqlToReturn += " where ";
            } else {
                sqlToReturn += " and ";
            }
            // With both dates set and no ids the text reads " where  l.date >= '...' and  l.date
            // <= '...'". This is the last filter, so doneFirstWhere is not read again.
            sqlToReturn += " l.date <= '" + toDate + "'";
            useToDate = false;
        }
        // The two branches differ only in sorting by "title" rather than the alias "l_title".
        // Ordering by l_journalId before c_date keeps all rows of one journal adjacent, which
        // processResults depends on.
        if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
            sqlToReturn += " order by l_date, LOWER(title), l_journalId, c_date";
        } else {
            sqlToReturn += " order by l_date, LOWER(l_title), l_journalId, c_date";
        }
        return sqlToReturn;
    }

    /**
     * Folds the joined rows into Journal objects. The sort keeps all rows of one journal adjacent;
     * each later row with the same id carries one more comment, and a new id closes the previous
     * journal. Example: rows (5, comment 11), (5, comment 12), (7, no comment) give Journal 5
     * built with 11, then rebuilt with 12 appended; Journal 5 is added to the list when id 7
     * appears, and Journal 7 is added after the loop.
     */
    private List<Journal> processResults(ResultSet rs) throws SQLException {
        EntryMessage procMethodEntry = LOGGER.traceEntry("processResults");
        List<Journal> jList = new ArrayList<>();
        Journal journalItem = null;
        while (rs.next()) {
            int journalId = rs.getInt("l_journalId");
            // These conversions need non-null date and timestamp columns in every row.
            LocalDate date = rs.getDate("l_date").toLocalDate();
            String name = rs.getString("l_title");
            String description = rs.getString("l_description");
            LocalDateTime lastUpdated = rs.getTimestamp("l_lastUpdated").toLocalDateTime();
            LocalDateTime created = rs.getTimestamp("l_created").toLocalDateTime();
            LOGGER.debug("journalId: {}, date: {}, name: {}, description: {}, lastUpdated: {}, created: {}", journalId, date, name, description, lastUpdated, created);
            if (journalItem != null && journalId == journalItem.getId()) {
                // We have a Journal object and an equal id - so this is an additional comment
                LOGGER.debug("processResults(): got additional comment for: {}", journalItem);
                Comment extraComment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), NotebookEntryType.JOURNAL.type(),
                        rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
                        rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
                LOGGER.debug("processResults(): extra comment is: {}", extraComment);
                // Journals are rebuilt rather than changed: the copy constructor returns a new
                // Journal holding the extra comment.
                journalItem = new Journal(journalItem, extraComment);
            } else {
                // We are looking at a different Journal, so save current and start a new one.
                if (journalItem != null) {
                    jList.add(journalItem);
                }
                // Do we have any comments to add (rs.getInt("c_commentId") will return 0 if no comments found)
                int cId = rs.getInt("c_commentId");
                // wasNull, checked straight after getInt, is what separates a journal with no
                // comments from one whose first comment is present.
                if (rs.wasNull()) {
                    journalItem = new Journal(journalId, date, name, description, lastUpdated, created);
                } else {
                    Comment cItem = new Comment(cId, journalId, NotebookEntryType.JOURNAL.type(), rs.getDate("c_date").toLocalDate(),
                            rs.getString("c_comment"),rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
                    LOGGER.debug("processResults_hsqldb(): first comment is: {}", cItem);
                    journalItem = new Journal(journalId, date, name, description, lastUpdated, created, cItem);
                }
            }
        }
        // The last journal is never followed by a different id, so it is added here; with no rows
        // at all the list stays empty.
        if (journalItem != null) {
            jList.add(journalItem);
        }
        LOGGER.traceExit(procMethodEntry);
        return jList;
    }

    /**
     * Clear the contents of the journal cache, and flag it as no longer fully populated.
     */
    void clear() {
        MySQLCache.cacheJournal.clear();
        MySQLCache.completeJournal = false;
    }

    /**
     * Package-level filter by raw ids; useWhere becomes true only if the handler reports it is in
     * use, and never goes back to false here.
     */
    JournalLister id(int... ids) {
        this.useJournal.id(ids);
        this.useWhere = this.useWhere || this.useJournal.isUsed();
        return this;
    }

    @Override
    public IJournalLister journal(IJournal... journals) {
        this.useJournal.item(journals);
        this.useWhere = this.useWhere || this.useJournal.isUsed();
        return this;
    }

    @Override
    public IJournalLister journal(List<IJournal> journals) {
        this.useJournal.item(journals);
        this.useWhere = this.useWhere || this.useJournal.isUsed();
        return this;
    }

    @Override
    public IJournalLister fromDate(LocalDate fromDate) {
        // A null date is ignored, leaving any earlier value and flag as they were.
        if (fromDate == null) {
            return this;
        }
        this.fromDate = fromDate;
        this.useFromDate = true;
        this.useWhere = true;
        return this;
    }

    @Override
    public IJournalLister toDate(LocalDate toDate) {
        if (toDate == null) {
            return this;
        }
        this.toDate = toDate;
        this.useToDate = true;
        this.useWhere = true;
        return this;
    }

    void toJson(JsonBuilderFactory builderFactory, JsonWriterFactory writerFactory, File activityDir) throws GNDBException {
        // Forcing useWhere false makes fetch treat the read as full and mark the cache complete;
        // filters still set on this lister are applied to the query all the same.
        useWhere = false;
        fetch();
        JsonArrayBuilder aBuilder = builderFactory.createArrayBuilder();
        // The dump is built from every cached journal, not from fetch's return value, so entries
        // cached earlier are included too.
        for (final IJournal j : MySQLCache.cacheJournal.values()) {
            aBuilder.add(((Journal) j).toJson(builderFactory));
        }
        JsonObjectBuilder jsonToReturn = builderFactory.createObjectBuilder();
        jsonToReturn.add("JsonMode", "DUMP");
        jsonToReturn.add("JsonNBClass", "Journal");
        jsonToReturn.add("values", aBuilder);
        JsonObject jsonObject = jsonToReturn.build();
        // write to file
        try ( JsonWriter jsonWriter = writerFactory.createWriter(new FileWriter(new File(activityDir, "Journal.json"), false)) ) {
            // Journal.json in activityDir is overwritten, not appended to; closing the JsonWriter
            // also closes the FileWriter.
            jsonWriter.writeObject(jsonObject);
        } catch (IOException ex) {
            LOGGER.error("toJson(): IOException", ex);
            throw new GNDBException(ex);
        }
    }

}
