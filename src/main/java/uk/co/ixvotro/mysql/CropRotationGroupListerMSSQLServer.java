/*
 * Loads all crop rotation groups and their comments from a Microsoft SQL Server database into the
 * shared cache. load checks that DBConnection.DB_IN_USE is MSSQLServer and runs the query only
 * when the cache is flagged invalid. It adds the groups with putIfAbsent, so entries already
 * cached stay. buildSQL gives every selected column a distinct d_ or c_ alias, and processResults
 * reads only by those aliases while merging the consecutive rows of each group into one object.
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
import uk.co.ixvotro.spi.NotebookEntryType;

public class CropRotationGroupListerMSSQLServer {

	private static final Logger LOGGER = LogManager.getLogger();
	
	void load() throws GNDBException {
		final EntryMessage entryMsg = LOGGER.traceEntry("load()");

		// Any other database type raises the unchecked IllegalStateException, not a GNDBException.
		if (DBConnection.DB_IN_USE != DBConnection.RDBMS_ENUM.MSSQLServer) {
			LOGGER.debug("CropRotationGroupListerMSSQLServer called for " + DBConnection.DB_IN_USE.name());
			throw new IllegalStateException(
					"CropRotationGroupListerMSSQLServer called for " + DBConnection.DB_IN_USE.name());
		}
		
		if (MySQLCache.invalidCropRotationGroup) {
			List<CropRotationGroup> l = new ArrayList<>();
			String sql = buildSQL();
			LOGGER.debug("load(): query: {}", sql);
			// try-with-resources closes connection, statement and result set on every path; SQL
			// failures are logged and wrapped in a GNDBException with their error code and SQL
			// state, before anything is cached.
			try (Connection connection = DBConnection.getConnection(); Statement statement = connection.createStatement();
					ResultSet resultSet = statement.executeQuery(sql);) {
				l = processResults(resultSet);
			} catch (SQLException e) {
				LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
						e.getSQLState(), e.getMessage());
				throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
			}
			// A group already cached under the same id is kept, not overwritten.
			for (CropRotationGroup p : l)
				MySQLCache.cacheCropRotationGroup.putIfAbsent(p.getId(), p);
		}
		LOGGER.traceExit(entryMsg);
	}
	
	private String buildSQL() {
		// Group columns are listed one by one with d_ aliases because the comment subquery also
		// returns lastUpdated and created columns; the ORDER BY uses those aliases, and c_date
		// sorts each group's comments by date.
		return "select d.cropRotationGroupId as d_cropRotationGroupId, "
				+ "d.name as d_name, "
				+ "d.description as d_description, "
				+ "d.subsequentCropGroupId as d_subsequent, "
				+ "d.created as d_created, "
				+ "d.lastUpdated as d_lastUpdated"
				+ ", c.* from croprotationgroup as d left join" + " (select "
				+ "commentId as c_commentId, ownerId as c_ownerId"
				+ ", date as c_date, comment as c_comment, "
				+ "lastUpdated as c_lastUpdated, created as c_created from "
				+ "comment where ownerType = '" + NotebookEntryType.CROPROTATIONGROUP.type()
				+ "') as c on d.cropRotationGroupId = c_ownerId"
				+ " " + " order by d_subsequent, d_cropRotationGroupId, c_date";
	}
	
	/**
	 * Keeps the group being built in i: a row with the same id adds a comment to it, and a row
	 * with a new id stores it and starts another; e.g. rows (3, comment 8), (3, comment 9), (6, no
	 * comment) give group 3 with comments 8 and 9, then group 6 with none.
	 */
	private List<CropRotationGroup> processResults(ResultSet resultSet) throws SQLException {
		final EntryMessage entryMsg = LOGGER.traceEntry("processResults_MSSQLServer()");
		
		List<CropRotationGroup> l = new ArrayList<>();
		boolean next = resultSet.next();
		CropRotationGroup i = null;
		while (next) {
			int id = resultSet.getInt("d_cropRotationGroupId");
			String name = resultSet.getString("d_name");
			String description = resultSet.getString("d_description");
			Integer subsequent = resultSet.getInt("d_subsequent");
			// getInt returns 0 for SQL NULL, so wasNull keeps "no subsequent group" apart
			if (resultSet.wasNull()) subsequent = null;
			LocalDateTime updated = resultSet.getTimestamp("d_lastUpdated")
					.toLocalDateTime();
			LocalDateTime created = resultSet.getTimestamp("d_created").toLocalDateTime();
			LOGGER.debug(
					"processResults_MSSQLServer(): CropRotationGroupId: {}, name: {}, description: {}, lastUpdated: {}, created: {}",
					id, name, description, updated, created);
			// Rows for one group must be adjacent, which the ORDER BY on d_subsequent and then
			// the group id guarantees even when groups share the subsequent value.
			if ((i != null) && id == i.getId()) {
				/* got an extra comment */
				LOGGER.debug("processResults_MSSQLServer(): got additional comment for: {}", i);
				// The extra comment's owner is read from c_ownerId, which the join condition makes
				// equal to the group id.
				Comment tComment = new Comment(resultSet.getInt("c_commentId"),
						resultSet.getInt("c_ownerId"), NotebookEntryType.CROPROTATIONGROUP.type(),
						resultSet.getDate("c_date").toLocalDate(), resultSet.getString("c_comment"),
						resultSet.getTimestamp("c_lastUpdated").toLocalDateTime(),
						resultSet.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_MSSQLServer(): extra comment is: {}", tComment);
				// The copy constructor yields a new group with this comment added; i is replaced,
				// not changed in place.
				i = new CropRotationGroup(i, tComment);
			} else {
				/* new CropRotationGroup */
				if (i != null)
					l.add(i);
				// A NULL c_commentId means the left join found no comment for this group.
				int commentId = resultSet.getInt("c_commentId");
				if (resultSet.wasNull()) {
					/* no comment */
					i = new CropRotationGroup(id, name, description, subsequent, updated,
							created);
				} else {
					/* got a comment */
					Comment tComment = new Comment(commentId, id,
							NotebookEntryType.CROPROTATIONGROUP.type(), resultSet.getDate("c_date").toLocalDate(),
							resultSet.getString("c_comment"),
							resultSet.getTimestamp("c_lastUpdated").toLocalDateTime(),
							resultSet.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_MSSQLServer(): first comment is: {}", tComment);
					i = new CropRotationGroup(id, name, description, subsequent, updated,
							created, tComment);
				}
			}
			next = resultSet.next();
		}
		// Stores the group still in progress after the last row; an empty result set leaves i null
		// and returns an empty list.
		if (i != null)
			l.add(i);
		LOGGER.traceExit(entryMsg);
		return l;
	}
}
