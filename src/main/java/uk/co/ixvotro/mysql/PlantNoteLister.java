/*
 * Loads plant notes together with their comments from the database, optionally limited by note,
 * species or variety keys, and keeps the results in MySQLCache. The filter methods store keys in
 * three handlers and raise useWhere. fetch then builds a query for the RDBMS in use, and building
 * it consumes the filters, so they apply to one fetch only. The joined rows come back as one row
 * per note-comment pair and are folded into one PlantNote per note before caching. Related species
 * and varieties are then loaded, and toJson runs an unfiltered fetch before writing the cached
 * notes to a file.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IPlantNote;
import uk.co.ixvotro.spi.IPlantNoteLister;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;

/**
 * Filter settings live in instance fields from the filter calls until the next fetch consumes
 * them, so one instance describes one pending query at a time.
 */
final class PlantNoteLister implements IPlantNoteLister {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Each handler is labelled with a plantnote column name; buildCommonSQL asks each one in use
	 * for its clause against alias d and clears it afterwards.
	 */
	private final DBKeyHandler<IPlantNote> usePlantNote = new DBKeyHandler<>("plantNoteId");
	private final DBKeyHandler<IPlantSpecies> usePlantSpecies = new DBKeyHandler<>("plantSpeciesId");
	private final DBKeyHandler<IPlantVariety> usePlantVariety = new DBKeyHandler<>("plantVarietyId");
	/**
	 * Raised by any filter call that leaves its handler in use and lowered by whichever SQL
	 * builder runs, so a second fetch without new filters reads every note.
	 */
	private boolean useWhere = false;

	@Override
	public List<IPlantNote> fetch() throws GNDBException {
		final EntryMessage entryMsg = LOGGER.traceEntry("fetch()");
		List<IPlantNote> resultList;

		resultList = new ArrayList<>();
		// Captured before the SQL is built because the builders reset useWhere; it decides whether
		// the cache is marked complete and whether species and varieties are loaded in full.
		final boolean noFilter = !useWhere;

		String sqlquery = "";
		switch (DBConnection.DB_IN_USE) {
		// MariaDB and MySQL share one query text and one set of column labels.
		case MariaDB:
		case MySQL:
			sqlquery = buildSQL_MySQL();
			break;
		case hsqldb:
			sqlquery = buildSQL_hsqldb();
			break;
		case MSSQLServer:
			sqlquery = buildSQL_MSSQLServer();
			break;
		default:
			LOGGER.debug("fetch(): no known rdbms");
			throw new GNDBException(new IllegalStateException("no known RDBMS"));
		}

		LOGGER.debug("fetch(): query: {}", sqlquery);
		// Try-with-resources closes the statement and connection on every exit, and closing the
		// statement also closes its ResultSet.
		try (final Connection dbConn = DBConnection.getConnection();
				final Statement statement = dbConn.createStatement()) {
			final ResultSet rs = statement.executeQuery(sqlquery);

			// The processor must match the builder chosen above, since each reads columns by
			// dialect-specific labels: d.x for MySQL, plantnote.x for hsqldb, and d_x or c_x for
			// SQL Server.
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				resultList = processResults_MySQL(rs);
				break;
			case hsqldb:
				resultList = processResults_hsqldb(rs);
				break;
			case MSSQLServer:
				resultList = processResults_MSSQLServer(rs);
				break;
			default:
				LOGGER.debug("fetch(): no known rdbms");
				throw new GNDBException(new IllegalStateException("no known RDBMS"));
			}
			statement.close();
		} catch (final SQLException ex) {
			LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(),
					ex.getSQLState(), ex.getMessage());
			// The SQL error code and state are carried into the GNDBException for the caller.
			throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
		}
		// An empty result skips caching entirely, so even an unfiltered fetch of an empty table
		// leaves completePlantNote unchanged.
		if (resultList.isEmpty()) {
			return Collections.emptyList();
		}

		// putIfAbsent keeps any note object already cached, so the returned list may hold newer
		// objects than the cache for the same key.
		for (final IPlantNote note : resultList) {
			MySQLCache.cachePlantNote.putIfAbsent(note.getKey(), note);
		}
		// Only an unfiltered read shows that every note is now cached.
		if (noFilter) {
			MySQLCache.completePlantNote = true;
		}

		// With noFilter both lookups read every species and variety; otherwise only the ids these
		// notes reference are requested.
		populatePlantSpecies(resultList, noFilter);
		populatePlantVariety(resultList, noFilter);

		LOGGER.traceExit(entryMsg);
		return resultList;
	}

	private String buildSQL_MySQL() {
		// The left join keeps notes without comments, giving one row with null comment columns for
		// such a note and one row per comment otherwise.
		final StringBuilder sbQuery = new StringBuilder("select d.*, c.* from plantnote as d ");

		// Only comments whose owner type is 'PN' are joined, the same owner type the processors
		// give each Comment they build.
		sbQuery.append("left join (select * from comment where ownerType = 'PN') as c ");
		sbQuery.append("on d.plantNoteId = c.ownerId ");

		if (useWhere) {
			useWhere = false;
			buildCommonSQL(sbQuery);
		}

		// Rows of one note share species, title and id, so they stay adjacent, which the
		// processors rely on when folding comments; c.date then orders each note's comments.
		sbQuery.append(" order by d.plantSpeciesId, LOWER(d.title), d.plantNoteId, c.date");
		return sbQuery.toString();
	}

	private String buildSQL_hsqldb() {
		final StringBuilder sbQuery = new StringBuilder("select d.*, c.* from plantnote as d ");

		// Comment columns get a c_ prefix so they do not clash with the note's own lastUpdated and
		// created; the note columns are read back as plantnote.x.
		sbQuery.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'PN') as c ");
		sbQuery.append("on d.plantNoteId = c_ownerId ");

		if (useWhere) {
			useWhere = false;
			buildCommonSQL(sbQuery);
		}

		sbQuery.append(" order by d.plantSpeciesId, LOWER(d.title), d.plantNoteId, c_date");
		return sbQuery.toString();
	}

	private String buildSQL_MSSQLServer() {
		// Both sides are aliased, d_ for the note and c_ for the comment, and
		// processResults_MSSQLServer reads them by those labels.
		final StringBuilder sbQuery = new StringBuilder("select d.plantNoteId as d_plantNoteId, d.plantSpeciesId as d_plantSpeciesId, d.plantVarietyId as d_plantVarietyId, d.title as d_title, d.note as d_note, d.lastUpdated as d_lastUpdated, d.created as d_created, c.* from plantnote as d ");

		sbQuery.append(
				"left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'PN') as c ");
		sbQuery.append("on d.plantNoteId = c_ownerId ");

		if (useWhere) {
			useWhere = false;
			buildCommonSQL(sbQuery);
		}

		sbQuery.append(" order by d.plantSpeciesId, LOWER(d.title), d.plantNoteId, c_date");
		return sbQuery.toString();
	}

	/**
	 * Appends a where clause built from the handlers in use, then clears them. With note ids N and
	 * species S the result is roughly " where <N clause> and  ( <S clause> and d.plantVarietyId is
	 * null )".
	 */
	private void buildCommonSQL(final StringBuilder sbQuery) {
		boolean first = true;
		if (usePlantNote.isUsed()) {
			if (first) {
				sbQuery.append(" where ");
			} else {
				sbQuery.append(" and");
			}
			// Alias d names the plantnote table in every dialect's query.
			sbQuery.append(usePlantNote.getSQLClause("d"));
			first = false;
			usePlantNote.clear();
		}
		// Species and variety filters are ORed together: a species match counts only for notes
		// with no variety, while a variety match stands alone.
		if (usePlantSpecies.isUsed() || usePlantVariety.isUsed()) {
			if (first) {
				sbQuery.append(" where ");
			} else {
				sbQuery.append(" and ");
			}
			// The outer parentheses, added only when both filters are set, keep the OR from
			// binding with a preceding note-id condition.
			if (usePlantSpecies.isUsed() && usePlantVariety.isUsed()) {
				sbQuery.append(" ( ");
			}
			if (usePlantSpecies.isUsed()) {
				sbQuery.append(" ( ");
				sbQuery.append(usePlantSpecies.getSQLClause("d"));
				sbQuery.append(" and d.plantVarietyId is null )");
				first = false;
			}
			if (usePlantSpecies.isUsed() && usePlantVariety.isUsed()) {
				sbQuery.append(" or ");
			}
			if (usePlantVariety.isUsed()) {
				sbQuery.append(usePlantVariety.getSQLClause("d"));
				first = false;
			}
			if (usePlantSpecies.isUsed() && usePlantVariety.isUsed()) {
				sbQuery.append(" ) ");
			}
			// Both handlers are cleared together whenever either was used, so neither filter
			// carries into a later fetch.
			usePlantSpecies.clear();
			usePlantVariety.clear();

		}
	}

	/**
	 * Folds consecutive rows with the same plantNoteId into one PlantNote. Each further row's
	 * comment is added through PlantNote(PlantNote, Comment), which yields a new object. Example:
	 * rows (7, comment 1), (7, comment 2), (9, no comment) give note 7 with two comments, then
	 * note 9 with none.
	 */
	private List<IPlantNote> processResults_MySQL(final ResultSet rs) throws SQLException {
		final EntryMessage entryMsg = LOGGER.traceEntry("processResults_MySQL()");

		final List<IPlantNote> results = new ArrayList<>();
		PlantNote plantNote = null;
		while (rs.next()) {
			final int plantNoteId = rs.getInt("d.plantNoteId");
			final int plantSpeciesId = rs.getInt("d.plantSpeciesId");
			final Integer plantVarietyId;
			// getInt returns 0 for SQL NULL, so wasNull is checked to keep a missing variety as
			// null rather than 0.
			final int plantVarietyId_tmp = rs.getInt("d.plantVarietyId");
			if (rs.wasNull()) {
				plantVarietyId = null;
			} else {
				plantVarietyId = Integer.valueOf(plantVarietyId_tmp);
			}
			final String title = rs.getString("d.title");
			final String note = rs.getString("d.note");
			final LocalDateTime lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
			final LocalDateTime created = rs.getTimestamp("d.created").toLocalDateTime();
			LOGGER.debug(
					"plantNoteId: {}, plantSpeciesId: {}, plantVarietyId: {}, title: {}, lastUpdated: {}, created: {}",
					plantNoteId, plantSpeciesId, plantVarietyId, title, lastUpdated, created);
			LOGGER.debug("note: {}", note);
			// A repeated id can only come from a second matching comment, so the comment columns
			// hold values on this branch.
			if (plantNote != null && plantNoteId == plantNote.getId()) {
				LOGGER.debug("processResults(): got additional comment for: {}", plantNote);
				final Comment newComment = new Comment(
						rs.getInt("c.commentId"),
						rs.getInt("c.ownerId"),
						"PN",
						rs.getDate("c.date").toLocalDate(),
						rs.getString("c.comment"),
						rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c.created").toLocalDateTime());
				LOGGER.debug("processResults(): extra comment is: {}", newComment);
				plantNote = new PlantNote(plantNote, newComment);;
			} else {
				// A change of id means the previous note has all its comments and can be added to
				// the results.
				if (plantNote != null) {
					results.add(plantNote);
				}
				final int commentId = rs.getInt("c.commentId");
				// A null commentId is the left join's marker for a note with no comments.
				if (rs.wasNull()) {
					plantNote = new PlantNote(plantNoteId, plantSpeciesId, plantVarietyId, title, note, lastUpdated, created);
				} else {
					final Comment firstComment = new Comment(
							commentId,
							plantNoteId,
							"PN",
							rs.getDate("c.date").toLocalDate(),
							rs.getString("c.comment"),
							rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
							rs.getTimestamp("c.created").toLocalDateTime());
					LOGGER.debug("processResults(): first comment is: {}", firstComment);
					plantNote = new PlantNote(plantNoteId, plantSpeciesId, plantVarietyId, title, note, lastUpdated, created, firstComment);
				}
			}
		}
		// The last note is never followed by a different id, so it is added after the loop.
		if (plantNote != null) {
			results.add(plantNote);
		}

		LOGGER.traceExit(entryMsg);
		return results;
	}

	/**
	 * Same folding as the MySQL variant, reading note columns as plantnote.x and comment columns
	 * by their c_ aliases.
	 */
	private List<IPlantNote> processResults_hsqldb(final ResultSet rs) throws SQLException {
		final EntryMessage entryMsg = LOGGER.traceEntry("processResults_hsqldb()");

		final List<IPlantNote> results = new ArrayList<>();
		PlantNote plantNote = null;
		while (rs.next()) {
			final int plantNoteId = rs.getInt("plantnote.plantNoteId");
			final int plantSpeciesId = rs.getInt("plantnote.plantSpeciesId");
			final Integer plantVarietyId;
			final int plantVarietyId_tmp = rs.getInt("plantnote.plantVarietyId");
			if (rs.wasNull()) {
				plantVarietyId = null;
			} else {
				plantVarietyId = Integer.valueOf(plantVarietyId_tmp);
			}
			final String title = rs.getString("plantnote.title");
			final String note = rs.getString("plantnote.note");
			final LocalDateTime lastUpdated = rs.getTimestamp("plantnote.lastUpdated").toLocalDateTime();
			final LocalDateTime created = rs.getTimestamp("plantnote.created").toLocalDateTime();
			LOGGER.debug(
					"plantNoteId: {}, plantSpeciesId: {}, plantVarietyId: {}, title: {}, lastUpdated: {}, created: {}",
					plantNoteId, plantSpeciesId, plantVarietyId, title, lastUpdated, created);
			LOGGER.debug("note: {}", note);
			if (plantNote != null && plantNoteId == plantNote.getId()) {
				LOGGER.debug("processResults(): got additional comment for: {}", plantNote);
				final Comment newComment = new Comment(
						rs.getInt("c_commentId"),
						rs.getInt("c_ownerId"),
						"PN",
						rs.getDate("c_date").toLocalDate(),
						rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults(): extra comment is: {}", newComment);
				plantNote = new PlantNote(plantNote, newComment);;
			} else {
				if (plantNote != null) {
					results.add(plantNote);
				}
				final int commentId = rs.getInt("c_commentId");
				if (rs.wasNull()) {
					plantNote = new PlantNote(plantNoteId, plantSpeciesId, plantVarietyId, title, note, lastUpdated, created);
				} else {
					final Comment firstComment = new Comment(
							commentId,
							plantNoteId,
							"PN",
							rs.getDate("c_date").toLocalDate(),
							rs.getString("c_comment"),
							rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
							rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults(): first comment is: {}", firstComment);
					plantNote = new PlantNote(plantNoteId, plantSpeciesId, plantVarietyId, title, note, lastUpdated, created, firstComment);
				}
			}
		}
		if (plantNote != null) {
			results.add(plantNote);
		}

		LOGGER.traceExit(entryMsg);
		return results;
	}

	/**
	 * Same folding as the MySQL variant, reading every column by the d_ and c_ aliases from
	 * buildSQL_MSSQLServer.
	 */
	private List<IPlantNote> processResults_MSSQLServer(final ResultSet rs) throws SQLException {
		final EntryMessage entryMsg = LOGGER.traceEntry("processResults_MSSQLServer()");

		final List<IPlantNote> results = new ArrayList<>();
		PlantNote plantNote = null;
		while (rs.next()) {
			final int plantNoteId = rs.getInt("d_plantNoteId");
			final int plantSpeciesId = rs.getInt("d_plantSpeciesId");
			final Integer plantVarietyId;
			final int plantVarietyId_tmp = rs.getInt("d_plantVarietyId");
			if (rs.wasNull()) {
				plantVarietyId = null;
			} else {
				plantVarietyId = Integer.valueOf(plantVarietyId_tmp);
			}
			final String title = rs.getString("d_title");
			final String note = rs.getString("d_note");
			final LocalDateTime lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
			final LocalDateTime created = rs.getTimestamp("d_created").toLocalDateTime();
			LOGGER.debug(
					"plantNoteId: {}, plantSpeciesId: {}, plantVarietyId: {}, title: {}, lastUpdated: {}, created: {}",
					plantNoteId, plantSpeciesId, plantVarietyId, title, lastUpdated, created);
			LOGGER.debug("note: {}", note);
			if (plantNote != null && plantNoteId == plantNote.getId()) {
				LOGGER.debug("processResults(): got additional comment for: {}", plantNote);
				final Comment newComment = new Comment(
						rs.getInt("c_commentId"),
						rs.getInt("c_ownerId"),
						"PN",
						rs.getDate("c_date").toLocalDate(),
						rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults(): extra comment is: {}", newComment);
				plantNote = new PlantNote(plantNote, newComment);;
			} else {
				if (plantNote != null) {
					results.add(plantNote);
				}
				final int commentId = rs.getInt("c_commentId");
				if (rs.wasNull()) {
					plantNote = new PlantNote(plantNoteId, plantSpeciesId, plantVarietyId, title, note, lastUpdated, created);
				} else {
					final Comment firstComment = new Comment(
							commentId,
							plantNoteId,
							"PN",
							rs.getDate("c_date").toLocalDate(),
							rs.getString("c_comment"),
							rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
							rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults(): first comment is: {}", firstComment);
					plantNote = new PlantNote(plantNoteId, plantSpeciesId, plantVarietyId, title, note, lastUpdated, created, firstComment);
				}
			}
		}
		if (plantNote != null) {
			results.add(plantNote);
		}

		LOGGER.traceExit(entryMsg);
		return results;
	}

	/**
	 * The returned species list is discarded, so the call matters only for what
	 * PlantSpeciesLister.fetch does with its results.
	 */
	private void populatePlantSpecies(final List<IPlantNote> resultList, final boolean queryAll) throws GNDBException {
		final EntryMessage entryMsg = LOGGER.traceEntry("populatePlantSpecies()");
		if (queryAll) {
			new PlantSpeciesLister().fetch();
			return;
		} else {
			// Example: notes with species ids 3, 3, 5 and 0, with 5 already in cachePlantSpecies,
			// give [3]. Zero is dropped by the positive filter and the repeat by distinct.
			final int[] plantSpecies = resultList.stream()
					.mapToInt(note -> ((PlantNote) note).getPlantSpeciesId())
					.filter(i -> i > 0)
					.distinct()
					.filter(speciesId -> !MySQLCache.cachePlantSpecies.containsKey(speciesId))
					.toArray();
			// With no ids left, no query is issued at all.
			if (plantSpecies.length > 0) {
				new PlantSpeciesLister()
				.id(plantSpecies)
				.fetch();
			}
		}
		LOGGER.traceExit(entryMsg);
	}

	private void populatePlantVariety(final List<IPlantNote> resultList, final boolean queryAll) throws GNDBException {
		final EntryMessage entryMsg = LOGGER.traceEntry("populatePlantVariety()");
		if (queryAll) {
			new PlantVarietyLister().fetch();
			return;
		} else {
			// Notes without a variety give null and are dropped before unboxing. Every distinct
			// positive id is requested whether or not it is cached already.
			final int[] plantVarietys = resultList.stream()
					.map(note -> ((PlantNote) note).getPlantVarietyId())
					.filter(Objects::nonNull)
					.mapToInt(Integer::intValue)
					.filter(i -> i > 0)
					.distinct()
					.toArray();
			if (plantVarietys.length > 0) {
				new PlantVarietyLister()
				.id(plantVarietys)
				.fetch();
			}
		}
		LOGGER.traceExit(entryMsg);
	}

	/**
	 * Empties the note cache and marks it incomplete; pending filters are left as they are.
	 */
	void clear() {
		MySQLCache.cachePlantNote.clear();
		MySQLCache.completePlantNote = false;
	}

	/**
	 * Filters by raw note ids. useWhere is ORed, so filters set by several calls combine until the
	 * next fetch.
	 */
	PlantNoteLister id(final int... listInt) {
		usePlantNote.id(listInt);
		useWhere = useWhere || usePlantNote.isUsed();
		return this;
	}

	@Override
	public IPlantNoteLister plantNote(final IPlantNote... listPlantNote) {
		// Calls on the same handler go through usePlantNote.item; useWhere rises only if the
		// handler reports itself in use afterwards.
		usePlantNote.item(listPlantNote);
		useWhere = useWhere || usePlantNote.isUsed();
		return this;
	}

	@Override
	public IPlantNoteLister plantNote(final List<IPlantNote> listPlantNote) {
		usePlantNote.item(listPlantNote);
		useWhere = useWhere || usePlantNote.isUsed();
		return this;
	}

	@Override
	public IPlantNoteLister plantSpecies(final IPlantSpecies... listPlantSpecies) {
		// A species filter matches only notes whose variety is null, unless a variety filter is
		// also set and ORed in.
		usePlantSpecies.item(listPlantSpecies);
		useWhere = useWhere || usePlantSpecies.isUsed();
		return this;
	}

	@Override
	public IPlantNoteLister plantSpecies(final List<IPlantSpecies> listPlantSpecies) {
		usePlantSpecies.item(listPlantSpecies);
		useWhere = useWhere || usePlantSpecies.isUsed();
		return this;
	}

	@Override
	public IPlantNoteLister plantVariety(final IPlantVariety... listPlantVariety) {
		// A variety filter matches notes with that variety regardless of species.
		usePlantVariety.item(listPlantVariety);
		useWhere = useWhere || usePlantVariety.isUsed();
		return this;
	}

	@Override
	public IPlantNoteLister plantVariety(final List<IPlantVariety> listPlantVariety) {
		usePlantVariety.item(listPlantVariety);
		useWhere = useWhere || usePlantVariety.isUsed();
		return this;
	}

	/**
	 * Writes every note in the cache, not just this fetch's result, as an object holding JsonMode
	 * DUMP, JsonNBClass PlantNote and the values array.
	 */
	void toJson(final JsonBuilderFactory jFactoryObject, //
			final JsonWriterFactory jFactoryWriter, //
			final File jFileLoc) throws GNDBException {

		// Lowering useWhere makes the following fetch skip the where clause, so it reads every
		// note and marks the cache complete.
		useWhere = false;
		this.fetch();

		final JsonArrayBuilder jarr = jFactoryObject.createArrayBuilder();
		// Each entry is cast to PlantNote to reach its own toJson; iteration follows the cache's
		// map order.
		for (final IPlantNote loopPlantNote : MySQLCache.cachePlantNote.values()) {
			jarr.add(((PlantNote) loopPlantNote).toJson(jFactoryObject));
		}

		final JsonObjectBuilder jbo = jFactoryObject.createObjectBuilder();

		jbo.add("JsonMode", "DUMP");
		jbo.add("JsonNBClass", "PlantNote");
		jbo.add("values", jarr);
		// Overwrites PlantNote.json in jFileLoc. A write failure is logged and thrown.
		try (JsonWriter jwtr = jFactoryWriter.createWriter(new FileWriter(new File(jFileLoc, "PlantNote.json"), false))) {
			jwtr.writeObject(jbo.build());
		} catch (final IOException ex) {
			LOGGER.error("toJson(): IOException", ex);
			throw new GNDBException(ex);
		}
	}
}
