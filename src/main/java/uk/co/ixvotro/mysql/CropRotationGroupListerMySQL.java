/*
 * Loads all crop rotation groups and their comments from a MySQL or MariaDB database into the
 * shared cache. load checks the configured database type and queries only when the cache is
 * flagged invalid. It hands the rows to processResults, which merges each group's adjacent rows
 * into one object with its comments. Unlike the other loaders, buildSQL selects every column of
 * both tables without aliases, and the code reads them by labels qualified with the d and c table
 * aliases.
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

public class CropRotationGroupListerMySQL {

	private static final Logger LOGGER = LogManager.getLogger();
	
	void load() throws GNDBException {
		final EntryMessage entryMsg = LOGGER.traceEntry("load()");

		// MariaDB is accepted as well as MySQL; any other type throws the unchecked
		// IllegalStateException.
		if (DBConnection.DB_IN_USE != DBConnection.RDBMS_ENUM.MySQL && DBConnection.DB_IN_USE != DBConnection.RDBMS_ENUM.MariaDB) {
			LOGGER.debug("CropRotationGroupListerMySQL called for " + DBConnection.DB_IN_USE.name());
			throw new IllegalStateException(
					"CropRotationGroupListerMySQL called for " + DBConnection.DB_IN_USE.name());
		}
		
		if (MySQLCache.invalidCropRotationGroup) {
			List<CropRotationGroup> l = new ArrayList<>();
			String sql = buildSQL();
			LOGGER.debug("load(): query: {}", sql);
			// Resources are closed by try-with-resources; an SQLException is logged and rethrown
			// as a GNDBException with its error code and SQL state, and nothing is cached then.
			try (Connection connection = DBConnection.getConnection(); Statement statement = connection.createStatement();
					ResultSet resultSet = statement.executeQuery(sql);) {
				l = processResults(resultSet);
			} catch (SQLException e) {
				LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
						e.getSQLState(), e.getMessage());
				throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
			}
			// putIfAbsent leaves any group already in the cache under that id in place.
			for (CropRotationGroup p : l)
				MySQLCache.cacheCropRotationGroup.putIfAbsent(p.getId(), p);
		}
		LOGGER.traceExit(entryMsg);
	}
	
	private String buildSQL() {
		// The left join yields one row per comment, or one row with NULL comment columns for a
		// group that has none; ordering by subsequent group and then group id keeps each group's
		// rows together, and c.date puts its comments in date order.
		return "select d.*, c.* from croprotationgroup as d left join"
				+ " (select * from comment where ownerType = '"
				+ NotebookEntryType.CROPROTATIONGROUP.type() + "') as c"
				+ " on d.cropRotationGroupId = c.ownerId "
				+ " order by d.subsequentCropGroupId, d.cropRotationGroupId, c.date";
	}
	
	/**
	 * Folds the ordered rows into groups: i holds the group being built, a row repeating its id
	 * adds a comment, and a new id stores i and starts over; e.g. rows (2, comment 4), (2, comment
	 * 7), (9, none) give group 2 with two comments and group 9 with none.
	 */
	private List<CropRotationGroup> processResults(ResultSet resultSet) throws SQLException {
		final EntryMessage entryMsg = LOGGER.traceEntry("processResults_MySQL()");
		
		List<CropRotationGroup> l = new ArrayList<>();
		boolean next = resultSet.next();
		CropRotationGroup i = null;
		while (next) {
			// Both tables have created and lastUpdated columns, so every read uses a label
			// qualified by d or c.
			int id = resultSet.getInt("d.cropRotationGroupId");
			String name = resultSet.getString("d.name");
			String description = resultSet.getString("d.description");
			Integer subsequent = resultSet.getInt("d.subsequentCropGroupId");
			// getInt returns 0 for SQL NULL, so wasNull keeps "no subsequent group" apart
			if (resultSet.wasNull()) subsequent = null;
			LocalDateTime updated = resultSet.getTimestamp("d.lastUpdated")
					.toLocalDateTime();
			LocalDateTime created = resultSet.getTimestamp("d.created").toLocalDateTime();
			LOGGER.debug(
					"processResults_MySQL(): CropRotationGroupId: {}, name: {}, description: {}, subsequentCropGroupId: {}, lastUpdated: {}, created: {}",
					id, name, description, subsequent, updated, created);
			if ((i != null) && id == i.getId()) {
				/* got an extra comment */
				LOGGER.debug("processResults_MySQL(): got additional comment for: {}", i);
				Comment tComment = new Comment(resultSet.getInt("c.commentId"),
						resultSet.getInt("c.ownerId"), NotebookEntryType.CROPROTATIONGROUP.type(),
						resultSet.getDate("c.date").toLocalDate(), resultSet.getString("c.comment"),
						resultSet.getTimestamp("c.lastUpdated").toLocalDateTime(),
						resultSet.getTimestamp("c.created").toLocalDateTime());
				LOGGER.debug("processResults_MySQL(): extra comment is: {}", tComment);
				i = new CropRotationGroup(i, tComment);
			} else {
				/* new CropRotationGroup */
				if (i != null)
					l.add(i);
				// wasNull on c.commentId detects the NULL comment columns of a group with no
				// comments.
				int commentId = resultSet.getInt("c.commentId");
				if (resultSet.wasNull()) {
					/* no comment */
					i = new CropRotationGroup(id, name, description, subsequent, updated, created);
				} else {
					/* got a comment */
					Comment tComment = new Comment(commentId, id,
							NotebookEntryType.CROPROTATIONGROUP.type(), resultSet.getDate("c.date").toLocalDate(),
							resultSet.getString("c.comment"), resultSet.getTimestamp("c.lastUpdated").toLocalDateTime(),
							resultSet.getTimestamp("c.created").toLocalDateTime());
					LOGGER.debug("processResults_MySQL(): first comment is: {}", tComment);
					i = new CropRotationGroup(id, name, description, subsequent, updated, created,
							tComment);
				}
			}
			next = resultSet.next();
		}
		// The last group is added after the loop, because inside it a group is stored only when a
		// different id follows.
		if (i != null)
			l.add(i);
		LOGGER.traceExit(entryMsg);
		return l;
	}

}
