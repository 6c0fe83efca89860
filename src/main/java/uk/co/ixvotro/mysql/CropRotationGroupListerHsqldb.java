/*
 * Reads every crop rotation group and its comments from an HSQLDB database in one query, and adds
 * them to the shared cache. load refuses to run unless DBConnection.DB_IN_USE is hsqldb, and does
 * nothing unless the cache is flagged invalid. buildSQL left-joins each group to the comments
 * whose owner type is crop rotation group. processResults then folds the resulting rows, one per
 * comment or one per group without comments, into single CropRotationGroup objects.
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

class CropRotationGroupListerHsqldb {

	private static final Logger LOGGER = LogManager.getLogger();

	void load() throws GNDBException {
		final EntryMessage entryMsg = LOGGER.traceEntry("load()");
		
		// A mismatch throws the unchecked IllegalStateException rather than GNDBException.
		if (DBConnection.DB_IN_USE != DBConnection.RDBMS_ENUM.hsqldb) {
			LOGGER.debug("CropRotationGroupListerHsqldb called for " + DBConnection.DB_IN_USE.name());
			throw new IllegalStateException(
					"CropRotationGroupListerHsqldb called for " + DBConnection.DB_IN_USE.name());
		}

		if (MySQLCache.invalidCropRotationGroup) {
			List<CropRotationGroup> l = new ArrayList<>();
			String sql = buildSQL();
			LOGGER.debug("load(): query: {}", sql);
			// Connection, statement and result set are closed by try-with-resources even when
			// reading fails; an SQLException is logged and rethrown as a GNDBException carrying
			// its error code and SQL state, and nothing is cached then.
			try (Connection connection = DBConnection.getConnection(); Statement statement = connection.createStatement();
					ResultSet resultSet = statement.executeQuery(sql);) {
				l = processResults(resultSet);
			} catch (SQLException e) {
				LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
						e.getSQLState(), e.getMessage());
				throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
			}
			// putIfAbsent keeps any group already cached under the same id instead of replacing
			// it.
			for (CropRotationGroup p : l)
				MySQLCache.cacheCropRotationGroup.putIfAbsent(p.getId(), p);
		}
		LOGGER.traceExit(entryMsg);
	}

	private String buildSQL() {
		// Comment columns get a c_ prefix inside the subquery so they can be read apart from the
		// group's own lastUpdated and created columns; ordering by group id keeps all rows of one
		// group together, and c_date puts its comments in date order.
		return "select d.*, c.* from croprotationgroup"
				+ " as d left join" + " (select commentId as c_commentId, ownerId as c_ownerId,"
				+ " date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created"
				+ " from comment where ownerType = '"
				+ NotebookEntryType.CROPROTATIONGROUP.type() + "') as c" + " on d."
				+ "cropRotationGroupId = c_ownerId " + " order by d.subsequentCropGroupId, d.cropRotationGroupId"
				+ ", c_date";
	}
	
	/**
	 * Walks the rows, keeping the group under construction in i: a row with the same id adds one
	 * comment, and any other id stores i and starts a new group; e.g. rows (5, comment 11), (5,
	 * comment 12), (7, no comment) give group 5 with two comments, then group 7 with none.
	 */
	private List<CropRotationGroup> processResults(ResultSet resultSet) throws SQLException {
		final EntryMessage entryMsg = LOGGER.traceEntry("processResults_hsqldb()");
		
		List<CropRotationGroup> l = new ArrayList<>();
		boolean next = resultSet.next();
		CropRotationGroup i = null;
		while (next) {
			// Group columns are read by labels qualified with the table name, while comment
			// columns are read by their c_ aliases.
			int id = resultSet.getInt("croprotationgroup.cropRotationGroupId");
			String name = resultSet.getString("croprotationgroup.name");
			String description = resultSet.getString("croprotationgroup.description");
			Integer subsequent = resultSet.getInt("croprotationgroup.subsequentCropGroupId");
			// getInt returns 0 for SQL NULL, so wasNull keeps "no subsequent group" apart
			if (resultSet.wasNull()) subsequent = null;
			LocalDateTime updated = resultSet.getTimestamp("croprotationgroup.lastUpdated")
					.toLocalDateTime();
			LocalDateTime created = resultSet.getTimestamp("croprotationgroup.created").toLocalDateTime();
			LOGGER.debug(
					"processResults_hsqldb(): cropRotationGroupId: {}, name: {}, description: {}, subsequentCropGroupId: {}, lastUpdated: {}, created: {}",
					id, name, description, subsequent, updated, created);
			// Depends on the ORDER BY keeping one group's rows adjacent, because only the previous
			// row's id is compared.
			if ((i != null) && id == i.getId()) {
				/* got an extra comment */
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", i);
				Comment tComment = new Comment(resultSet.getInt("c_commentId"),
						resultSet.getInt("c_ownerId"), NotebookEntryType.CROPROTATIONGROUP.type(),
						resultSet.getDate("c_date").toLocalDate(), resultSet.getString("c_comment"),
						resultSet.getTimestamp("c_lastUpdated").toLocalDateTime(),
						resultSet.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", tComment);
				// Builds a new group from the previous one plus this comment rather than changing
				// i in place.
				i = new CropRotationGroup(i, tComment);
			} else {
				/* new CropRotationGroup */
				if (i != null)
					l.add(i);
				// On a left-join row without a comment, the comment columns are NULL, so wasNull
				// on c_commentId tells the two cases apart.
				int commentId = resultSet.getInt("c_commentId");
				if (resultSet.wasNull()) {
					/* no comment */
					i = new CropRotationGroup(id, name, description, subsequent, updated, created);
				} else {
					/* got a comment */
					Comment tComment = new Comment(commentId, id,
							NotebookEntryType.CROPROTATIONGROUP.type(), resultSet.getDate("c_date").toLocalDate(),
							resultSet.getString("c_comment"),
							resultSet.getTimestamp("c_lastUpdated").toLocalDateTime(),
							resultSet.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", tComment);
					i = new CropRotationGroup(id, name, description, subsequent, updated, created, tComment);
				}
			}
			next = resultSet.next();
		}
		// The last group is stored only here, because inside the loop a group is added only when a
		// different id begins; an empty result returns an empty list.
		if (i != null)
			l.add(i);
		LOGGER.traceExit(entryMsg);
		return l;
	}
}
