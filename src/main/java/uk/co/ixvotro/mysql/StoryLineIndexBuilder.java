package uk.co.ixvotro.mysql;

import jakarta.json.JsonObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * Class StoryLineIndexBuilder includes the methods for adding and removing records in the
 * StoryLineIndex table.
 */
final class StoryLineIndexBuilder {

    /**
     * a Logger.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    
    /**
     * Insert a new record into the index.
     * @param motherType type of 'mother' NotebookEntry for new record
     * @param motherId id of 'mother' NotebookEntry for new record
     * @param daughterType type of 'daughter' NotebookEntry for new record
     * @param daughterId id of 'daughter' NotebookEntry for new record
     * @return true if record was inserted successfully
     * @throws GNDBException for various database problems
     */
    boolean addDescendant(final NotebookEntryType motherType, final int motherId,
            final NotebookEntryType daughterType, final int daughterId) throws GNDBException {
        final EntryMessage entryXXX = LOGGER.traceEntry(
                "addDescendant(): mother: {}, {}, daughter: {}, {}",
                motherType, motherId, daughterType, daughterId);
        
        // Only threadable types can be linked
        if (!checkThreadable(motherType)) return false;
        if (!checkThreadable(daughterType)) return false;
        // Buys can't have parents
        if (daughterType == NotebookEntryType.PURCHASEITEM) return false;
        // Sales can't have children
        if (motherType == NotebookEntryType.SALEITEM) return false;
        // Sales can't have Buys as parents
        if ((motherType == NotebookEntryType.PURCHASEITEM) 
                && (daughterType == NotebookEntryType.SALEITEM)) return false;
        
        // check whether the mother already has an index entry
        final String motherTypeName = motherType.type();
        final String daughterTypeName = daughterType.type();
        String queryStr = "";
        String readName = "";
        boolean motherExists = false;
        // Each database needs its own form of an existence test that returns a single true/false
        // column, read back under the alias fred.
        switch (DBConnection.DB_IN_USE) {
        case MariaDB:
        case MySQL:
            queryStr = "select exists " + 
                "(select 1 from storylineindex " + 
                "where ancestorId = " + motherId + " " + 
                "and ancestorType = '" + motherTypeName + "') as fred";
            
            readName = "fred";
            break;
        // hsqldb will not run a select without a from clause, so a one-row values table is
        // supplied.
        case hsqldb:
            // kluge to join to dummy values
            queryStr = "select exists " + 
                "(select 1 from storylineindex " + 
                "where ancestorId = " + motherId + " " + 
                "and ancestorType = '" + motherTypeName + "') as fred " + 
                "from (values(99))";

            readName = "fred";
            break;
        // SQL Server cannot select a bare EXISTS as a value, so it is mapped to 1 or 0 with CASE.
        case MSSQLServer:
            queryStr = "select CASE WHEN EXISTS " + 
                "(select 1 from storylineindex " + 
                "where ancestorId = " + motherId + " " + 
                "and ancestorType = '" + motherTypeName + "') THEN 1 ELSE 0 END as fred";

            readName = "fred";
            break;
        default:
            LOGGER.error("addDescendant(): no known rdbms");
            throw new GNDBException(new IllegalStateException(
                    "StoryLineIndexBuilder: addDescendant(): no known RDBMS"));
        }
        LOGGER.debug("addDescendant(): check mother: query: {}", queryStr);
        try (
            Connection conn = DBConnection.getConnection();
            Statement stmt = conn.createStatement();
            ResultSet resultset = stmt.executeQuery(queryStr);
        ) {
            // An exists query always returns exactly one row, so the result of next() is not
            // checked.
            resultset.next();
            motherExists = resultset.getBoolean(readName);
            resultset.close();
            LOGGER.debug("addDescendant(): readValue({}): {}", readName, motherExists);
            stmt.close();
        } catch (SQLException e) {
            LOGGER.error(
                    "addDescendant(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
                    e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }


        // The mother's self row must exist before the main insert, because that insert copies rows
        // whose descendant is the mother; without it the daughter would get no link to the mother
        // at all.
        String qStr;
        // base case - descendant == ancestor, depth = 0
        if (!motherExists) {
            qStr = "insert into storylineindex " +
                    "(ancestorId, ancestorType, descendantId, descendantType, depth) " +
                    "values (" + motherId + ", '" + motherTypeName + "', " +
                    motherId + ", '" + motherTypeName + "', 0)";
            LOGGER.debug("addDescendant(): add mother: query: {}", qStr);

            try (
                Connection conn = DBConnection.getConnection();
                Statement stmt = conn.createStatement();
            ) {
                int rowCount = stmt.executeUpdate(qStr);
                LOGGER.debug("addDescendant(): after insert mother: rowCount: {}", rowCount);
                stmt.close();
            } catch (SQLException e) {
                LOGGER.error(
                        "addDescendant(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
                        e.getErrorCode(), e.getSQLState(), e.getMessage());
                throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
            }

        }
        
        // The closure-table step: every row whose descendant is the mother is copied with the
        // daughter as descendant and depth one greater, so the daughter inherits all of the
        // mother's ancestors. The union adds the daughter's own depth-0 self row. Example: with
        // rows (A,A,0) and (A,M,1), linking D under M adds (A,D,2), (M,D,1) and (D,D,0).
        qStr = "insert into storylineindex " +
                "(ancestorId, ancestorType, descendantId, descendantType, depth) " +
                "select ancestorId, ancestorType, " +
                daughterId + ", '" + daughterTypeName + "', depth+1 " +
                "from storylineindex " +
                "where descendantId = " + motherId + " " +
                "and descendantType = '" + motherTypeName + "' " +
                "union all " +
                "select " + daughterId + ", '" + daughterTypeName + "', " +
                daughterId + ", '" + daughterTypeName + "', 0";
        // kluge to join to dummy values
        if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
            final StringBuilder sb = new StringBuilder(qStr);
            sb.append(" from (values(99))");
            qStr = sb.toString();
        }
        LOGGER.debug("addDescendant(): query: {}", qStr);

        boolean retVal = false;
        int rowCount = -1;

        try (
            Connection conn = DBConnection.getConnection();
            Statement stmt = conn.createStatement();
        ) {
            rowCount = stmt.executeUpdate(qStr);
            LOGGER.debug("addDescendant(): after insert: rowCount: {}", rowCount);
            stmt.close();
        } catch (SQLException e) {
            LOGGER.error(
                    "addDescendant(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
                    e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
        
        // The union always yields at least the daughter's self row, so any successful insert
        // returns true; false only comes from the type checks above.
        retVal = rowCount > 0;
        
        return LOGGER.traceExit(entryXXX, retVal);
    }


    /**
     * Remove the index records for an item with no descendants.
     * @param type type of the NotebookEntry
     * @param id id of the NotebookEntry
     * @throws GNDBException for various database problems
     */
    void dropLeaf(final NotebookEntryType type, final int id) throws GNDBException {
        LOGGER.traceEntry("dropLeaf(): daughter: {}, {}", type, id);
        // non-threadable types are not in the index
        if (!checkThreadable(type)) return;
        
        // check we are actually a leaf -> don't delete otherwise
        if (StoryLineIndexUtils.hasDescendant(type, id)) {
            LOGGER.error(
                    "StoryLineIndexBuilder: dropLeaf(): IllegalArgument: daughter: {}, {} is not a leaf", type, id);
            throw new IllegalArgumentException(
                    "StoryLineIndexBuilder: Cannot drop a non-leaf item");
        }

        // This removes every row where the item is the descendant, including its depth-0 self row;
        // rows where it is only an ancestor cannot exist for a leaf.
        final String qStr = "delete from storylineindex "
                + "where descendantType = '" + type.type() + "' "
                        + "and descendantId = " + id;
        LOGGER.trace("StoryLineIndexBuilder: dropLeaf(): query: {}", qStr);

        try (
            Connection conn = DBConnection.getConnection();
            Statement stmt = conn.createStatement();
        ) {
            final int rowCount =  stmt.executeUpdate(qStr);
            LOGGER.debug("StoryLineIndexBuilder: dropLeaf(): after delete daughter: "
                    + "rowCount: {}", rowCount);
            stmt.close();
        } catch (SQLException e) {
            LOGGER.error(
                    "StoryLineIndexBuilder: dropLeaf(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
                    e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        } 
    }


    /**
     * Check whether the values that were input can be added to the storyLine index.
     * I.e. whether they are of a "threadable" type
     * @param type the NotebookEntryType
     * @return whether the type is "threadable"
     */
    private boolean checkThreadable(final NotebookEntryType type) {
        // The five types accepted here are the only ones addDescendant will link and dropLeaf will
        // remove.
        boolean retVal = false;
        switch (type) {
            case AFFLICTIONEVENT:
                retVal = true;
                break;
            case GROUNDWORK:
                retVal = true;
                break;
            case HUSBANDRY:
                retVal = true;
                break;
            case PURCHASEITEM:
                retVal = true;
                break;
            case SALEITEM:
                retVal = true;
                break;
            default:
                retVal = false;
        }
        return retVal;
    }
    
    
    /**
     * Do the actual inserts into the storylineindex table.
     * @param list a List of JsonObjects to be inserted
     * @throws GNDBException for various database problems
     */
    void restoreJsonDump(final List<JsonObject> list) throws GNDBException {
        final EntryMessage entryXXX = LOGGER.traceEntry(
                "doJsonInsert(list JSON)");
        
        int counter = 0;
        // An empty list returns before any connection is opened.
        if (list.isEmpty()) return;

        // The above test ensures we have something to add,
        // but does not confirm which record type we originally got
        // we can test for this inside the loop

        try (
            Connection conn = DBConnection.getConnection();
            Statement stmt = conn.createStatement();
        ) {

            // Auto-commit is turned off so the rows are written in batches by the explicit commits
            // below.
            conn.setAutoCommit(false);
            // for MsSQLServer -> must preserve the id field
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                conn.createStatement().execute(
                    "SET IDENTITY_INSERT storylineindex ON");
            }

            for (final JsonObject jObj : list) {
                // A missing JsonMode or JsonNBClass is taken as correct; only a different value is
                // rejected.
                final String jsonMode = jObj.getString("JsonMode", "DUMP");
                if (!"DUMP".equals(jsonMode)) {
                    LOGGER.error("StoryLineIndex DUMP object is not DUMP");
                    throw new IllegalArgumentException("StoryLineIndex DUMP object is not DUMP");
                }

                final String objectClass = jObj.getString("JsonNBClass", "StoryLineIndex");
                if (!"StoryLineIndex".equals(objectClass)) {
                    LOGGER.error("StoryLineIndex DUMP object is not StoryLineIndex");
                    throw new IllegalArgumentException("StoryLineIndex DUMP object is not StoryLineIndex");
                }
                
                final StoryLineIndex slx = new StoryLineIndex(jObj);
                // the original id must be present so it can be preserved
                final int id = slx.id();
                // A dump row must carry its original id, because other rows are restored with
                // their ids kept and the id is written explicitly.
                if (id <= 0) {
                    LOGGER.error("StoryLineIndex DUMP object does not have an id");
                    throw new IllegalArgumentException(
                            "StoryLineIndex DUMP object does not have an id");
                }

                String qStr = "insert into storylineindex "
                        + "(storylineindexid, ancestorId, ancestorType, descendantId, descendantType, depth)";
                
                // hsqldb needs OVERRIDING SYSTEM VALUE to accept an explicit value for a generated
                // identity column.
                if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
                    qStr += " overriding system value ";
                }

                qStr += " values ("
                        + id + ", "
                        + "" + slx.ancestorId() + ", "
                        + "'" + slx.getAncestorType().type() + "', "
                        + "" + slx.descendantId() + ", "
                        + "'" + slx.getDescendantType().type() + "', "
                        + slx.depth() + ")";
                LOGGER.debug("restoreJsonDump(): query: {}", qStr);

                final int rowCount = stmt.executeUpdate(qStr);
                LOGGER.debug("restoreJsonDump(): after insert: rowCount: {}", rowCount);

                // The counter is pre-incremented, so a commit happens on the 101st row and then
                // every further 101 rows; the final commit after the loop covers the rest.
                if (++counter > 100) {
                    // commit in batches
                    conn.commit();
                    counter = 0;
                }
            }
            conn.commit();
            // for MsSQLServer -> must remove ID field preservation
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                // IDENTITY_INSERT is switched off again only on success; if an insert throws, this
                // step is skipped.
                conn.createStatement().execute(
                    "SET IDENTITY_INSERT storylineindex OFF");
            }
        } catch (SQLException e) {
            LOGGER.error(
                    "restoreJsonDump(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
                    e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }

        LOGGER.traceExit(entryXXX);
    }
    

}
