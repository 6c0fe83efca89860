package uk.co.ixvotro.mysql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * Specialised Utility class for the StoryLineIndex data.
 * 
 * The StoryLineIndex data is not value data like the other data classes but is used to track the story-lines
 * linking the notebook entries together.
 * 
 * These utilities check whether a given entry has any ancestors or descendants in the index.
 */
final class StoryLineIndexUtils {

	// logging methods
	private static final Logger 	 				LOGGER = LogManager.getLogger();
	
	/**
	 * Checks the index records to find any ancestors of the given entry.
	 */
	static synchronized boolean hasAncestor(NotebookEntryType child, int Id) throws GNDBException {
		
		LOGGER.traceEntry("StoryLineIndexUtils: hasAncestor(key: {}, id: {})", child.type(), Id);
		
		boolean gotOne = false;
		
		StringBuilder sb = new StringBuilder();
		
	    // Each supported database gets its own form of an EXISTS check that returns one row with a
	    // single boolean column, fred.
	    switch (DBConnection.DB_IN_USE) {

		case MariaDB:
		case MySQL:
			// Rows with depth > 0 are real links to this entry; the depth-0 self-link does not
			// count as an ancestor.
			sb.append("select exists (select storylineindexid ")
				.append("from storylineindex ")
				.append("where descendantId = ").append(Id)
					.append(" and ")
					.append("descendantType = '").append(child.type()).append("'")
					.append(" and depth > 0)")
					.append(" as fred");
			break;
	        
		case hsqldb:
			sb.append("select exists (select storylineindexid ")
				.append("from storylineindex ")
				.append("where descendantId = ").append(Id)
					.append(" and ")
					.append("descendantType = '").append(child.type()).append("'")
					.append(" and depth > 0)")
				.append(" as fred ")
			.append(" from (values(0))");
			break;
	        		
		case MSSQLServer:	
			// EXISTS cannot be selected as a value in this dialect, so CASE turns it into 1 or 0,
			// which getBoolean reads as true or false.
			sb.append("select CASE WHEN EXISTS (select storylineindexid ")
				.append("from storylineindex ")
				.append("where descendantId = ").append(Id)
					.append(" and ")
					.append("descendantType = '").append(child.type()).append("'")
					.append(" and depth > 0) THEN 1 ELSE 0 END as fred");
			break;
	        			
		default:
			// no known DBMS, so nothing can be queried
			LOGGER.error("hasAncestor(): no known rdbms");
			// An unrecognised database fails at once instead of running SQL that may be wrong for
			// it.
			throw new GNDBException(new IllegalStateException("StoryLineIndexLister: hasAncestor(): no known RDBMS"));
	    }

		LOGGER.debug("StoryLineIndexUtils: hasAncestor(): query: {}", sb);
		
	    try (Connection conn = DBConnection.getConnection();
	    		Statement stmt = conn.createStatement();
	    		ResultSet rs = stmt.executeQuery(sb.toString())) {
	
	    	while (rs.next()) {
	    		// Only one row is expected; the OR keeps the result true if any row reports true.
	    		gotOne = gotOne || rs.getBoolean("fred");
	    	}

			LOGGER.debug("StoryLineIndexUtils: hasAncestor(): gotOne: {}", gotOne);
	
		} catch (SQLException e) {
			// if nothing returned it is not an error.
			// Catch block should only get called if very
			// seriously screwed up.
			LOGGER.error("StoryLineIndexUtils: hasAncestor(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(),
					e.getSQLState(),
					e.getMessage());
	
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
	
		return LOGGER.traceExit("hasAncestor()", gotOne);
	}

	
	/**
	 * Checks the index records to find any descendants of the given entry.
	 */
	static synchronized boolean hasDescendant(NotebookEntryType parent, int Id) throws GNDBException {
		
		LOGGER.traceEntry("StoryLineIndexUtils: hasDescendant(key: {}, id: {})", parent.type(), Id);
		
		boolean gotOne = false;
		
		StringBuilder sb = new StringBuilder();
		
	    switch (DBConnection.DB_IN_USE) {

		case MariaDB:
		case MySQL:
			// Same as hasAncestor, but matching on the ancestor end: any row with depth > 0 means
			// the entry has at least one descendant.
			sb.append("select exists (select storylineindexid ")
				.append("from storylineindex ")
				.append("where ancestorId = ").append(Id)
					.append(" and ")
					.append("ancestorType = '").append(parent.type()).append("'")
					.append(" and depth > 0)")
					.append(" as fred");
			break;
	        
		case hsqldb:
			sb.append("select exists (select storylineindexid ")
				.append("from storylineindex ")
				.append("where ancestorId = ").append(Id)
					.append(" and ")
					.append("ancestorType = '").append(parent.type()).append("'")
					.append(" and depth > 0)")
					.append(" as fred").append(" from (values(0))");
			break;
	        		
		case MSSQLServer:	
			// CASE maps EXISTS to 1 or 0, which getBoolean reads as true or false.
			sb.append("select CASE WHEN EXISTS (select storylineindexid ")
				.append("from storylineindex ")
				.append("where ancestorId = ").append(Id)
					.append(" and ")
					.append("ancestorType = '").append(parent.type()).append("'")
					.append(" and depth > 0) THEN 1 ELSE 0 END as fred");
			break;
	        			
		default:
			// no known DBMS, so nothing can be queried
			LOGGER.error("hasDescendant(): no known rdbms");
			throw new GNDBException(new IllegalStateException("StoryLineIndexLister: hasDescendant(): no known RDBMS"));
	    }
		
		LOGGER.debug("StoryLineIndexUtils: hasDescendant(): query: {}", sb);
		
	    try (Connection conn = DBConnection.getConnection();
	    		Statement stmt = conn.createStatement();) {
	
	    	ResultSet rs = stmt.executeQuery(sb.toString());
	    		    	
	    	while (rs.next()) {
	    		gotOne = gotOne || rs.getBoolean("fred");
	    	}
	
			LOGGER.debug("StoryLineIndexUtils: hasDescendant(): gotOne: {}", gotOne);
	    	
	    	stmt.close();	// also closes the result set
	
		} catch (SQLException e) {
			// if nothing returned it is not an error.
			// Catch block should only get called if very
			// seriously screwed up.
			LOGGER.error("StoryLineIndexUtils: hasDescendant(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(),
					e.getSQLState(),
					e.getMessage());
	
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		return LOGGER.traceExit("hasDescendant()", gotOne);
	}
	
}
