/*
 * Finds cropping-actual records, with their comments, through a single SQL query and keeps them in
 * MySQLCache. Callers narrow the search with the chained filter methods, which store keys in a
 * DBKeyHandler and set useWhere. They then call fetch, which builds the query, runs it, groups the
 * joined rows into one CroppingActual per record, caches the records and loads the plant species
 * and varieties they refer to. Building a filtered query consumes the filters: useWhere is reset
 * and each handler that was used is cleared. toJson runs an unfiltered fetch and writes the whole
 * cache to a file.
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
import uk.co.ixvotro.spi.ICroppingActual;
import uk.co.ixvotro.spi.ICroppingActualLister;
import uk.co.ixvotro.spi.ICroppingPlan;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.NotebookEntryType;

final class CroppingActualLister implements ICroppingActualLister {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * One handler per kind of filter; buildCommonSQL joins the clauses of the handlers in use.
	 */
	private final DBKeyHandler<ICroppingActual> useCroppingActual = new DBKeyHandler<>(
			"croppingActualId");
	private final DBKeyHandler<ICroppingPlan> useCroppingPlan = new DBKeyHandler<>(
			"croppingPlanId");
	private final DBKeyHandler<IPlantSpecies> usePlantSpecies = new DBKeyHandler<>(
			"plantSpeciesId");
	private final DBKeyHandler<IPlantVariety> usePlantVariety = new DBKeyHandler<>(
			"plantVarietyId");
	/**
	 * Becomes true once any filter is given and stays true until the query is built.
	 */
	private boolean useWhere = false;

	CroppingActualLister() {
		super();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see uk.co.ixvotro.spi.ICroppingActualLister#fetch()
	 */
	@Override
	public List<? extends ICroppingActual> fetch() throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("fetch()");

		List<CroppingActual> results = new ArrayList<>();

		// Captured before the query is built because buildSQL_MySQL resets useWhere; true means no
		// filter was given, so the result covers the whole table.
		final boolean fetchAll = !useWhere;

		String selectString = "";
		// Each listed database type builds the same query text; any other value stops with a
		// GNDBException before a connection is opened.
		switch (DBConnection.DB_IN_USE) {
			case MariaDB :
			case MySQL :
				selectString = buildSQL_MySQL();
				break;
			case hsqldb :
				selectString = buildSQL_MySQL();
				break;
			case MSSQLServer :
				selectString = buildSQL_MySQL();
				break;
			default :
				LOGGER.error("fetch(): no known rdbms");
				throw new GNDBException(new IllegalStateException(
						"CroppingActualLister: fetch(): no known RDBMS"));
		}
		LOGGER.debug("fetch(): query: {}", selectString);

		// Try-with-resources closes the connection, statement and result set even when reading
		// fails.
		try (final Connection connection = DBConnection.getConnection();
				final Statement statement = connection.createStatement();
				final ResultSet resultSet = statement
						.executeQuery(selectString);) {

			// Each listed database type uses the same row reader.
			switch (DBConnection.DB_IN_USE) {
				case MariaDB :
				case MySQL :
					results = processResults_MSSQLServer(resultSet);
					break;
				case hsqldb :
					results = processResults_MSSQLServer(resultSet);
					break;
				case MSSQLServer :
					results = processResults_MSSQLServer(resultSet);
					break;
				default :
					LOGGER.error("fetch(): no known rdbms");
					throw new GNDBException(new IllegalStateException(
							"CroppingActualLister: fetch(): no known RDBMS"));
			}

			statement.close();
		} catch (final SQLException se) {
			LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					se.getErrorCode(), se.getSQLState(), se.getMessage());
			throw new GNDBException(se, se.getErrorCode(), se.getSQLState());
		}

		// An empty result returns early, so the cache is left untouched, the complete flag is not
		// set and no species or variety lookups run.
		if (results.isEmpty()) {
			return Collections.emptyList();
		}

		// putIfAbsent keeps any instance already cached, so for an existing key the cache may hold
		// a different object than the one in the returned list.
		for (final CroppingActual entry : results) {
			MySQLCache.cacheCroppingActual.putIfAbsent(entry.getKey(), entry);
		}
		// Only an unfiltered fetch can mark the cache as holding every record.
		if (fetchAll) {
			MySQLCache.completeCroppingActual = true;
		}

		// Related species and varieties are loaded only after the records themselves are cached.
		populatePlantSpecies(results, fetchAll);		
		populatePlantVariety(results, fetchAll);
		LOGGER.traceExit(message);
		return results;
	}

	private String buildSQL_MySQL() {
		String selectString = "select "
				+ "d.croppingActualId as d_croppingActualId, "
				+ "d.croppingPlanId as d_croppingPlanId, "
				+ "d.plantSpeciesId as d_plantSpeciesId, "
				+ "d.plantVarietyId as d_plantVarietyId, "
				+ "d.lastUpdated as d_lastUpdated, "
				+ "d.created as d_created";

		// These columns come from the aliased subquery below and already carry the c_ prefix that
		// the row reader uses.
		selectString = selectString + ", c.*"; // comment columns

		selectString = selectString + " from croppingactual as d ";
		// A left join keeps records that have no comments, giving one row with null comment
		// columns; a record with n comments gives n rows.
		selectString = selectString + "left join ";
		selectString = selectString
				+ "(select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment "
				+ "where ownerType = '" + NotebookEntryType.CROPPINGACTUAL.type()
				+ "') as c ";
		// Only comment rows whose owner type is cropping actual take part in the join.
		selectString = selectString + "on d.croppingActualId = c_ownerId ";
		// where
		if (useWhere) {
			// Filters are single-use: the flag is reset here, and buildCommonSQL clears each
			// handler whose clause it writes.
			useWhere = false;
			selectString = selectString + buildCommonSQL();
		}

		// sort order
		selectString = selectString
				+ " order by d_croppingPlanId, d_plantSpeciesId, d_plantVarietyId, d_croppingActualId, c_date, c_commentId";

		return selectString;
	}

	private String buildSQL_hsqldb() {
		String selectString = "";
		return selectString;
	}

	private String buildSQL_MSSQLServer() {
		String selectString = "";
		return selectString;
	}

	private String buildCommonSQL() {
		String selectString = "";
		// The first clause added is preceded by " where " and each later one by " and ".
		boolean isFirst = true;
		if (useCroppingActual.isUsed()) {
			if (isFirst) {
				selectString = selectString + " where ";
			} else {
				selectString = selectString + " and ";
			}
			selectString = selectString
					+ useCroppingActual.getSQLClause("d");
			isFirst = false;
			// Cleared as soon as its clause is written, so a later fetch does not reuse these
			// keys.
			useCroppingActual.clear();
		}
		if (useCroppingPlan.isUsed()) {
			if (isFirst) {
				selectString = selectString + " where ";
			} else {
				selectString = selectString + " and ";
			}
			selectString = selectString
					+ useCroppingPlan.getSQLClause("d");
			isFirst = false;
			useCroppingPlan.clear();
		}
		// Species and variety filters are joined by OR inside brackets, so a record matches if
		// either holds; e.g. plan, species and variety filters together give roughly "where plan
		// and (species or variety)".
		if (usePlantSpecies.isUsed() || usePlantVariety.isUsed()) {
			if (isFirst) {
				selectString = selectString + " where ";
			} else {
				selectString = selectString + " and ";
			}
			if (usePlantSpecies.isUsed() && usePlantVariety.isUsed()) {
				selectString = selectString + " ( ";
			}
			if (usePlantSpecies.isUsed()) {
				selectString = selectString
						+ usePlantSpecies.getSQLClause("d");
				isFirst = false;
			}
			if (usePlantSpecies.isUsed() && usePlantVariety.isUsed()) {
				selectString = selectString + " or ";
			}
			if (usePlantVariety.isUsed()) {
				selectString = selectString
						+ usePlantVariety.getSQLClause("d");
				isFirst = false;
			}
			if (usePlantSpecies.isUsed() && usePlantVariety.isUsed()) {
				selectString = selectString + " ) ";
			}
			usePlantSpecies.clear();
			usePlantVariety.clear();
		}
		return selectString;
	}

	private List<ICroppingActual> processResults_MySQL(final ResultSet iResultSet)
			throws SQLException {
		LOGGER.traceEntry("processResults_MySQL()");
		return Collections.emptyList();
	}

	private List<CroppingActual> processResults_hsqldb(
			final ResultSet iResultSet) throws SQLException {
		LOGGER.traceEntry("processResults_hsqldb()");
		return Collections.emptyList();
	}

	// rows arrive ordered so that all comments of one entry are adjacent
	private List<CroppingActual> processResults_MSSQLServer(
			final ResultSet iResultSet) throws SQLException {
		// Each row holds one record's fields plus at most one comment; current holds the record
		// being built until a row with a different id arrives.
		final EntryMessage message = LOGGER.traceEntry("processResults_MSSQLServer()");
		final List<CroppingActual> outputList = new ArrayList<>();
		CroppingActual current = null;

		while (iResultSet.next()) {
			final int dCroppingActualId = iResultSet.getInt("d_croppingActualId");
			final int dCroppingPlanId = iResultSet.getInt("d_croppingPlanId");
			final int dPlantSpeciesId = iResultSet.getInt("d_plantSpeciesId");

			// getInt returns 0 for SQL NULL, so wasNull is what tells a missing variety from a
			// variety key of 0.
			final int dPlantVarietyIdValue = iResultSet.getInt("d_plantVarietyId");
			final Integer dPlantVarietyId;
			if (iResultSet.wasNull()) {
				dPlantVarietyId = null;
			} else {
				dPlantVarietyId = dPlantVarietyIdValue;
			}

			final LocalDateTime dLastUpdated = iResultSet.getTimestamp(
					"d_lastUpdated").toLocalDateTime();
			final LocalDateTime dCreated = iResultSet.getTimestamp(
					"d_created").toLocalDateTime();

			LOGGER.debug(
					"croppingActualId: {}, croppingPlanId: {}, plantSpeciesId: {}, plantVarietyId: {}, lastUpdated: {}, created: {}",
					dCroppingActualId, dCroppingPlanId, dPlantSpeciesId,
					dPlantVarietyId, dLastUpdated, dCreated);

			// A repeated id means a further comment for the current record; since CroppingActual
			// is immutable, a new instance is built with that comment appended.
			if ((current != null)
					&& (dCroppingActualId == current.getId())) {
				// another entry with a comment value
				LOGGER.debug("processResults(): got additional comment for: {}",
						current);
				final Comment dComment = new Comment(iResultSet
						.getInt("c_commentId"), iResultSet
								.getInt("c_ownerId"),
						NotebookEntryType.CROPPINGACTUAL.type(), iResultSet
								.getDate("c_date")
								.toLocalDate(),
						iResultSet.getString("c_comment"), iResultSet
										.getTimestamp("c_lastUpdated")
										.toLocalDateTime(), iResultSet
												.getTimestamp("c_created")
												.toLocalDateTime());
				LOGGER.debug("processResults(): extra comment is: {}", dComment);
				current = new CroppingActual(current, dComment);

				continue;
			}

			// new entry
			if (current != null) {
				outputList.add(current);
			}

			// A null comment id means the left join found no comment for this record.
			final int dCommentId = iResultSet.getInt("c_commentId");
			if (iResultSet.wasNull()) {
				current = new CroppingActual(dCroppingActualId, dCroppingPlanId,
						dPlantSpeciesId, dPlantVarietyId, dLastUpdated,
						dCreated);
			} else {
				final Comment dComment = new Comment(dCommentId,
						dCroppingActualId, NotebookEntryType.CROPPINGACTUAL.type(),
						iResultSet.getDate("c_date")
								.toLocalDate(), iResultSet.getString(
										"c_comment"),
						iResultSet.getTimestamp("c_lastUpdated").toLocalDateTime(),
						iResultSet.getTimestamp("c_created")
								.toLocalDateTime());
				LOGGER.debug("processResults(): first comment is: {}", dComment);
				current = new CroppingActual(dCroppingActualId, dCroppingPlanId,
						dPlantSpeciesId, dPlantVarietyId, dLastUpdated,
						dCreated, dComment);
			}
		}
		// The last record has no following row to flush it, so it is added after the loop.
		if (current != null) {
			outputList.add(current);
		}

		LOGGER.traceExit(message);
		return outputList;
	}

	private void populatePlantSpecies(final List<CroppingActual> iEntries, final boolean iFetchAll)
			throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("populatePlantSpecies()");
		// get any new plantSpecies
		if (iFetchAll) {
			new PlantSpeciesLister().fetch();
			return;
		} else {
			// Keys of 0 or below and keys already cached are dropped, and each key is kept once;
			// e.g. species keys 3, 3, 7 with 7 cached leave only 3.
			final int[] plantSpeciesIds = iEntries.stream()
					.mapToInt(CroppingActual::getPlantSpeciesId)
					.filter(i -> i > 0).distinct()
					.filter(i -> !MySQLCache.cachePlantSpecies.containsKey(i))
					.toArray();
			if (plantSpeciesIds.length > 0) {
				new PlantSpeciesLister().id(plantSpeciesIds).fetch();
			}
		}
		LOGGER.traceExit(message);
	}

	private void populatePlantVariety(final List<CroppingActual> iEntries, final boolean iFetchAll)
			throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("populatePlantVariety()");
		// get any new plantVariety
		if (iFetchAll) {
			new PlantVarietyLister().fetch();
			return;
		} else {
			// Collects distinct positive variety keys, skipping records that have no variety.
			final int[] plantVarietyIds = iEntries.stream()
					.map(CroppingActual::getPlantVarietyId)
					.filter(Objects::nonNull).mapToInt(Integer::intValue)
					.filter(i -> i > 0).distinct().toArray();
			if (plantVarietyIds.length > 0) {
				new PlantVarietyLister().id(plantVarietyIds).fetch();
			}
		}
		LOGGER.traceExit(message);
	}

	/**
	 * Empties the cache and marks it both incomplete and invalid.
	 */
	void clear() {
		MySQLCache.cacheCroppingActual.clear();
		MySQLCache.completeCroppingActual = false;
		MySQLCache.invalidCroppingActual = true;
	}

	/**
	 * Filters by raw record keys rather than by entry objects.
	 */
	CroppingActualLister id(final int... iIds) {
		useCroppingActual.id(iIds);
		useWhere = useWhere || useCroppingActual.isUsed();
		return this;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * uk.co.ixvotro.spi.ICroppingActualLister#croppingActual(uk.co.
	 * ixvotro.spi.ICroppingActual[])
	 */
	@Override
	public ICroppingActualLister croppingActual(
			final ICroppingActual... iCroppingActual) {
		// Filters of one kind add to the same handler, and useWhere, once true, stays true until
		// the query is built.
		useCroppingActual.item(iCroppingActual);
		useWhere = useWhere || useCroppingActual.isUsed();
		return this;
	}

	/* (non-Javadoc)
	 * @see uk.co.ixvotro.spi.ICroppingActualLister#croppingActual(java.util.List)
	 */
	@Override
	public ICroppingActualLister croppingActual(
			List<ICroppingActual> iCropping) {
		useCroppingActual.item(iCropping);
		useWhere = useWhere || useCroppingActual.isUsed();
		return this;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see uk.co.ixvotro.spi.ICroppingActualLister#croppingPlan(uk.
	 * co.ixvotro. spi.ICroppingPlan[])
	 */
	@Override
	public ICroppingActualLister croppingPlan(
			final ICroppingPlan... iCroppingPlan) {
		useCroppingPlan.item(iCroppingPlan);
		useWhere = useWhere || useCroppingPlan.isUsed();
		return this;
	}

	/* (non-Javadoc)
	 * @see uk.co.ixvotro.spi.ICroppingActualLister#croppingPlan(java.util.List)
	 */
	@Override
	public ICroppingActualLister croppingPlan(
			List<ICroppingPlan> iCropping) {
		useCroppingPlan.item(iCropping);
		useWhere = useWhere || useCroppingPlan.isUsed();
		return this;
	}

	@Override
	public ICroppingActualLister plantSpecies(
			final IPlantSpecies... plantSpecies) {
		usePlantSpecies.item(plantSpecies);
		useWhere = useWhere || usePlantSpecies.isUsed();
		return this;
	}

	@Override
	public ICroppingActualLister plantSpecies(
			List<IPlantSpecies> iPlantSpecies) {
		usePlantSpecies.item(iPlantSpecies);
		useWhere = useWhere || usePlantSpecies.isUsed();
		return this;
	}

	@Override
	public ICroppingActualLister plantVariety(
			final IPlantVariety... plantVariety) {
		usePlantVariety.item(plantVariety);
		useWhere = useWhere || usePlantVariety.isUsed();
		return this;
	}

	@Override
	public ICroppingActualLister plantVariety(
			List<IPlantVariety> iPlantVariety) {
		usePlantVariety.item(iPlantVariety);
		useWhere = useWhere || usePlantVariety.isUsed();
		return this;
	}

	void toJson(JsonBuilderFactory iJbf, JsonWriterFactory iJwf,
			final File iOutDir) throws GNDBException {
		// Forces an unfiltered query so that the cache holds every record before it is written.
		useWhere = false;
		fetch();

		final JsonArrayBuilder actualBuilder = iJbf.createArrayBuilder();
		// Writes from the cache rather than from fetch's result, so the instances kept by
		// putIfAbsent are the ones dumped.
		for (final ICroppingActual cloAct : MySQLCache.cacheCroppingActual
				.values()) {
			actualBuilder.add(((CroppingActual) cloAct).toJson(iJbf));
		}

		final JsonObjectBuilder objectBuilder = iJbf.createObjectBuilder();
		objectBuilder.add("JsonMode", "DUMP");
		objectBuilder.add("JsonNBClass", "CroppingActual");
		objectBuilder.add("values", actualBuilder);

		// Creates or overwrites CroppingActual.json in iOutDir; try-with-resources closes the
		// writer.
		try (JsonWriter jw = iJwf.createWriter(new FileWriter(
				new File(iOutDir, "CroppingActual.json"), false))) {
			jw.writeObject(objectBuilder.build());
		} catch (final IOException e) {
			LOGGER.error("toJson(): IOException", e);
			throw new GNDBException(e);
		}
	}
}
