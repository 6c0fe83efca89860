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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPlantVarietyLister;

/**
 * <p>this is the lister for PlantVariety info</p>
 * <p>Varieties are held in cachePlantVariety and, per species, in cacheVarietyBySpecies. The
 * database is read when the cache cannot answer: an unfiltered or species fetch before the
 * cache is complete, or an id fetch for an id that is not cached.</p>
 */
final class PlantVarietyLister implements IPlantVarietyLister {
	private static final Logger LOGGER = LogManager.getLogger();

	private final DBKeyHandler<IPlantVariety> usePlantVariety = new DBKeyHandler<>("plantVarietyId");
	private final DBKeyHandler<IPlantSpecies> usePlantSpecies = new DBKeyHandler<>("plantSpeciesId");
	/**
	 * True when any filter is set; false makes fetch treat the call as a read of the whole table.
	 */
	private boolean useWhere = false;

	@Override
	public List<IPlantVariety> fetch() throws GNDBException {
		final EntryMessage msgentry = LOGGER.traceEntry("fetch(): usePlantVariety: {}, usePlantSpecies: {}",
				usePlantVariety.isUsed(), usePlantSpecies.isUsed());

		// Captured before the SQL is built, because building the SQL clears the filters.
		final boolean fetchAll = !useWhere;
		// Both arrays are read for their length below, so getIds must return an empty array, not
		// null, when its filter is unused.
		final int[] varietyIds = usePlantVariety.getIds();
		final int[] speciesIds = usePlantSpecies.getIds();

		// An unfiltered or species fetch must read unless the cache holds every variety.
		boolean needRead = !MySQLCache.completePlantVariety && (fetchAll || speciesIds.length > 0);
		// An id fetch must read if one or more of the ids is missing from the cache.
		for (int id : varietyIds) {
			// An id-only fetch whose ids are all cached reads nothing, even when the cache is
			// incomplete. Example: with 3 and 7 cached, id(3, 7) reads nothing, while id(3, 9)
			// with 9 uncached reads both rows.
			if (!MySQLCache.cachePlantVariety.containsKey(id)) {
				needRead = true;
				break;
			}
		}
		LOGGER.debug("needRead: {}", needRead);

		// Stays null when the cache answered, which selects the cache branches below.
		List<PlantVariety> listRead = null;
		if (needRead) {
			String sql = "";
			// The dialect chosen here must match the processResults method chosen below, since
			// each reads the column labels its own SQL produces.
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				sql = buildSQL_MySQL();
				break;
			case hsqldb:
				sql = buildSQL_hsqldb();
				break;
			case MSSQLServer:
				sql = buildSQL_MSSQLServer();
				break;
			default:
				LOGGER.debug("fetch(): no known rdbms");
				throw new GNDBException(new IllegalStateException("PlantVarietyLister: fetch(): no known RDBMS"));
			}
			LOGGER.debug("fetch(): query: {}", sql);

			// Resources are closed in reverse order: result set, statement, connection.
			try (Connection connection = DBConnection.getConnection();
					Statement stmt = connection.createStatement();
					ResultSet rs = stmt.executeQuery(sql)) {
				switch (DBConnection.DB_IN_USE) {
				case MariaDB:
				case MySQL:
					listRead = processResults_MySQL(rs);
					break;
				case hsqldb:
					listRead = processResults_hsqldb(rs);
					break;
				case MSSQLServer:
					listRead = processResults_MSSQLServer(rs);
					break;
				default:
					LOGGER.debug("fetch(): no known rdbms");
					throw new GNDBException(new IllegalStateException("PlantVarietyLister: fetch(): no known RDBMS"));
				}
			} catch (SQLException ex) {
				LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
				// The filters are cleared only at the end of fetch, so after this exception they
				// remain set for the next call on this lister.
				throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
			}

			for (PlantVariety item : listRead) {
				// putIfAbsent keeps any instance already in the cache, so an object that callers
				// may already hold is not replaced.
				MySQLCache.cachePlantVariety.putIfAbsent(item.getId(), item);
			}
			if (fetchAll) {
				// The whole table has been read, so the per species map is rebuilt from the cache.
				// This also drops entries left under a species a variety has been moved from.
				MySQLCache.completePlantVariety = true;
				MySQLCache.cacheVarietyBySpecies.clear();
				for (IPlantVariety item : MySQLCache.cachePlantVariety.values()) {
					// The cast assumes every cached variety is a PlantVariety.
					MySQLCache.cacheVarietyBySpecies
						.computeIfAbsent(((PlantVariety) item).getPlantSpeciesId(), k -> new HashMap<>())
						.put(item.getKey(), item);
				}
			} else {
				// A partial read only adds to the species maps; an entry left under a species a
				// variety has moved from stays until the next unfiltered read.
				for (PlantVariety item : listRead) {
					MySQLCache.cacheVarietyBySpecies
						.computeIfAbsent(item.getPlantSpeciesId(), k -> new HashMap<>())
						.put(item.getId(), MySQLCache.cachePlantVariety.get(item.getId()));
				}
			}
			// The species are loaded so that each variety can resolve its species from the cache.
			populatePlantSpecies(listRead, fetchAll);
		}

		List<IPlantVariety> listi = new ArrayList<>();
		if (fetchAll) {
			listi.addAll(MySQLCache.cachePlantVariety.values());
		} else if (listRead != null) {
			// The rows read are exactly the ones asked for; the cached instances are returned.
			for (PlantVariety item : listRead) {
				// The SQL joined both filters with "and", so every row read is a match.
				listi.add(MySQLCache.cachePlantVariety.get(item.getId()));
			}
		} else if (speciesIds.length > 0) {
			// Answered from the complete cache; ids, if also given, narrow the species' varieties.
			for (int speciesId : speciesIds) {
				// A species with no cached varieties adds nothing.
				Map<Integer, IPlantVariety> varieties = MySQLCache.cacheVarietyBySpecies.get(speciesId);
				if (varieties == null) continue;
				for (IPlantVariety item : varieties.values()) {
					// Example: species 2 with ids 5 and 8 returns 5 and 8 only if they belong to
					// species 2.
					if (varietyIds.length == 0 || Arrays.stream(varietyIds).anyMatch(i -> i == item.getKey())) {
						listi.add(item);
					}
				}
			}
		} else {
			// Reached only when every requested id was cached; a repeated id is returned once.
			for (int id : Arrays.stream(varietyIds).distinct().toArray()) {
				listi.add(MySQLCache.cachePlantVariety.get(id));
			}
		}

		// All filter state is cleared after use, so one lister can be reused for a fresh query.
		useWhere = false;
		usePlantVariety.clear();
		usePlantSpecies.clear();

		LOGGER.traceExit(msgentry);
		// The case-insensitive sort matches the LOWER(d.commonName) order used in the SQL.
		return listi
			.stream()
			.distinct()
			// sort by commonName
			.sorted((e1, e2) -> e1.getCommonName().compareToIgnoreCase(e2.getCommonName()))
			.collect(Collectors.toList());
	}

	private String buildSQL_MySQL() {
		// The left join yields one row per comment, plus one row with null comment columns for
		// each variety that has no comments.
		StringBuilder sbdr = new StringBuilder("select d.*, c.* from plantvariety as d ");
		// Only comments with ownerType 'PV' are joined.
		sbdr.append("left join (select * from comment where ownerType = 'PV') as c ");
		sbdr.append("on d.plantVarietyId = c.ownerId ");
		buildCommonSQL(sbdr);
		// Ordering keeps each variety's rows adjacent, which the control break in the
		// processResults methods depends on. c.date orders the comments within each variety.
		sbdr.append(" order by LOWER(d.commonName), d.plantVarietyId, c.date");
		return sbdr.toString();
	}

	private String buildSQL_hsqldb() {
		// hsqldb labels the variety columns by table name, and processResults_hsqldb reads them as
		// "plantvariety.x"; the comment columns are renamed with a c_ prefix.
		StringBuilder sbdr = new StringBuilder("select d.*, c.* from plantvariety as d ");
		sbdr.append("left join ");
		sbdr.append("(select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created ");
		sbdr.append("from comment where ownerType = 'PV') as c ");
		// The comment columns are renamed inside the subquery, so the join uses the plain alias
		// c_ownerId.
		sbdr.append("on d.plantVarietyId = c_ownerId ");
		buildCommonSQL(sbdr);
		sbdr.append(" order by LOWER(d.commonName), d.plantVarietyId, c_date");
		return sbdr.toString();
	}

	private String buildSQL_MSSQLServer() {
		// Every column on both sides is aliased with a d_ or c_ prefix, because
		// processResults_MSSQLServer looks them up by those plain labels.
		StringBuilder sbdr = new StringBuilder(
				"select d.plantVarietyId as d_plantVarietyId," +
					"d.plantSpeciesId as d_plantSpeciesId," +
					"d.commonName as d_commonName," +
					"d.latinName as d_latinName," +
					"d.synonymSet as d_synonymSet," +
					"d.description as d_description," +
					"d.utility as d_utility," +
					"d.hardiness as d_hardiness," +
					"d.lifeType as d_lifeType," +
					"d.plantType as d_plantType," +
					"d.lastUpdated as d_lastUpdated," +
					"d.created as d_created, " +
					"c.* from plantvariety as d ");
		sbdr.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'PV') as c ");
		sbdr.append("on d.plantVarietyId = c_ownerId ");
		buildCommonSQL(sbdr);
		sbdr.append(" order by LOWER(d.commonName), d.plantVarietyId, c_date");
		return sbdr.toString();
	}

	/**
	 * Appends the where clause shared by all backends. The variety and species filters are joined
	 * with "and", and with no filters nothing is appended.
	 */
	private void buildCommonSQL(final StringBuilder sbdr) {
		if (!useWhere) return;
		// Example: with both filters this writes " where ", the variety clause, " and", then the
		// species clause.
		boolean nwhere = true;
		if (usePlantVariety.isUsed()) {
			sbdr.append(" where ");
			nwhere = false;
			// "d" must match the table alias used by all three SQL builders.
			sbdr.append(usePlantVariety.getSQLClause("d"));
		}
		if (usePlantSpecies.isUsed()) {
			if (nwhere) {
				sbdr.append(" where ");
			} else {
				// " and" has no trailing space, so this relies on the clause text starting with
				// one.
				sbdr.append(" and");
			}
			sbdr.append(usePlantSpecies.getSQLClause("d"));
		}
	}

	/**
	 * Rebuilds PlantVariety objects from joined rows. It relies on all rows of one variety
	 * arriving consecutively, which the SQL order clause provides.
	 */
	private List<PlantVariety> processResults_MySQL(final ResultSet rs) throws SQLException {
		final EntryMessage msgentryR = LOGGER.traceEntry("processResults_MySQL()");
		List<PlantVariety> listiB = new ArrayList<>();
		PlantVariety prevItem = null;
		while (rs.next()) {
			int d_plantVarietyId = rs.getInt("d.plantVarietyId");
			int d_plantSpeciesId = rs.getInt("d.plantSpeciesId");
			String d_commonName = rs.getString("d.commonName");
			String d_latinName = rs.getString("d.latinName");
			String d_synonymSet = rs.getString("d.synonymSet");
			String d_description = rs.getString("d.description");
			String d_utility = rs.getString("d.utility");
			String d_hardiness = rs.getString("d.hardiness");
			String d_lifeType = rs.getString("d.lifeType");
			String d_plantType = rs.getString("d.plantType");
			// lastUpdated and created must be non-null on every variety row, because a null
			// timestamp makes toLocalDateTime throw.
			LocalDateTime d_lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
			LocalDateTime d_created = rs.getTimestamp("d.created").toLocalDateTime();

			// was previous item blank or the variety has changed ?
			// then we need to create a new instance
			if (prevItem == null || d_plantVarietyId != prevItem.getId()) {
				if (prevItem != null) {
					listiB.add(prevItem);
				}
				// getInt returns 0 for SQL NULL, so wasNull() is what tells a variety with no
				// comments apart from one whose first comment has id 0.
				int c_commentId = rs.getInt("c.commentId");
				if (rs.wasNull()) {
					// no comment to read
					prevItem = new PlantVariety(d_plantVarietyId, d_plantSpeciesId, d_commonName, d_latinName, d_synonymSet,
							d_description, d_utility, d_hardiness, d_lifeType, d_plantType, d_lastUpdated, d_created);
				} else {
					// The owner id is taken from the variety here and from c.ownerId for later
					// comments; the join condition makes them equal.
					Comment firstComment = new Comment(c_commentId, d_plantVarietyId, "PV", rs.getDate("c.date").toLocalDate(),
							rs.getString("c.comment"), rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
							rs.getTimestamp("c.created").toLocalDateTime());
					LOGGER.debug("processResults_MySQL(): first comment is: {}", firstComment);
					prevItem = new PlantVariety(d_plantVarietyId, d_plantSpeciesId, d_commonName, d_latinName, d_synonymSet,
							d_description, d_utility, d_hardiness, d_lifeType, d_plantType, d_lastUpdated, d_created, firstComment);
				}
			} else {
				// variety has not changed, so must be a comment to save
				LOGGER.debug("processResults_MySQL(): got additional comment for: {}", prevItem);
				Comment extraComment = new Comment(rs.getInt("c.commentId"), rs.getInt("c.ownerId"), "PV",
						rs.getDate("c.date").toLocalDate(), rs.getString("c.comment"),
						rs.getTimestamp("c.lastUpdated").toLocalDateTime(), rs.getTimestamp("c.created").toLocalDateTime());
				LOGGER.debug("processResults_MySQL(): extra comment is: {}", extraComment);
				// Each extra comment builds a new PlantVariety from the previous one, so a variety
				// with three comments is constructed three times and only the last instance is
				// kept.
				prevItem = new PlantVariety(prevItem, extraComment);
			}
		}
		// if there was one left-over in the prevItem, then save that too
		if (prevItem != null) {
			listiB.add(prevItem);
		}
		LOGGER.traceExit(msgentryR);
		return listiB;
	}

	/**
	 * Same control-break logic, but variety columns are read with the "plantvariety." prefix and
	 * comments with the c_ aliases.
	 */
	private List<PlantVariety> processResults_hsqldb(final ResultSet rs) throws SQLException {
		final EntryMessage msgentryR = LOGGER.traceEntry("processResults_hsqldb()");
		List<PlantVariety> listiB = new ArrayList<>();
		PlantVariety prevItem = null;
		while (rs.next()) {
			int d_plantVarietyId = rs.getInt("plantvariety.plantVarietyId");
			int d_plantSpeciesId = rs.getInt("plantvariety.plantSpeciesId");
			String d_commonName = rs.getString("plantvariety.commonName");
			String d_latinName = rs.getString("plantvariety.latinName");
			String d_synonymSet = rs.getString("plantvariety.synonymSet");
			String d_description = rs.getString("plantvariety.description");
			String d_utility = rs.getString("plantvariety.utility");
			String d_hardiness = rs.getString("plantvariety.hardiness");
			String d_lifeType = rs.getString("plantvariety.lifeType");
			String d_plantType = rs.getString("plantvariety.plantType");
			LocalDateTime d_lastUpdated = rs.getTimestamp("plantvariety.lastUpdated").toLocalDateTime();
			LocalDateTime d_created = rs.getTimestamp("plantvariety.created").toLocalDateTime();

			if (prevItem == null || d_plantVarietyId != prevItem.getId()) {
				if (prevItem != null) {
					listiB.add(prevItem);
				}
				int c_commentId = rs.getInt("c_commentId");
				if (rs.wasNull()) {
					prevItem = new PlantVariety(d_plantVarietyId, d_plantSpeciesId, d_commonName, d_latinName, d_synonymSet,
							d_description, d_utility, d_hardiness, d_lifeType, d_plantType, d_lastUpdated, d_created);
				} else {
					Comment firstComment = new Comment(c_commentId, d_plantVarietyId, "PV", rs.getDate("c_date").toLocalDate(),
							rs.getString("c_comment"), rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
							rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", firstComment);
					prevItem = new PlantVariety(d_plantVarietyId, d_plantSpeciesId, d_commonName, d_latinName, d_synonymSet,
							d_description, d_utility, d_hardiness, d_lifeType, d_plantType, d_lastUpdated, d_created, firstComment);
				}
			} else {
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", prevItem);
				Comment extraComment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "PV",
						rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", extraComment);
				prevItem = new PlantVariety(prevItem, extraComment);
			}
		}
		if (prevItem != null) {
			listiB.add(prevItem);
		}
		LOGGER.traceExit(msgentryR);
		return listiB;
	}

	/**
	 * Same control-break logic, using the d_ and c_ aliases built by buildSQL_MSSQLServer.
	 */
	private List<PlantVariety> processResults_MSSQLServer(final ResultSet rs) throws SQLException {
		final EntryMessage msgentryR = LOGGER.traceEntry("processResults_MSSQLServer()");
		List<PlantVariety> listiB = new ArrayList<>();
		PlantVariety prevItem = null;
		while (rs.next()) {
			int d_plantVarietyId = rs.getInt("d_plantVarietyId");
			int d_plantSpeciesId = rs.getInt("d_plantSpeciesId");
			String d_commonName = rs.getString("d_commonName");
			String d_latinName = rs.getString("d_latinName");
			String d_synonymSet = rs.getString("d_synonymSet");
			String d_description = rs.getString("d_description");
			String d_utility = rs.getString("d_utility");
			String d_hardiness = rs.getString("d_hardiness");
			String d_lifeType = rs.getString("d_lifeType");
			String d_plantType = rs.getString("d_plantType");
			LocalDateTime d_lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
			LocalDateTime d_created = rs.getTimestamp("d_created").toLocalDateTime();

			if (prevItem == null || d_plantVarietyId != prevItem.getId()) {
				if (prevItem != null) {
					listiB.add(prevItem);
				}
				int c_commentId = rs.getInt("c_commentId");
				if (rs.wasNull()) {
					prevItem = new PlantVariety(d_plantVarietyId, d_plantSpeciesId, d_commonName, d_latinName, d_synonymSet,
							d_description, d_utility, d_hardiness, d_lifeType, d_plantType, d_lastUpdated, d_created);
				} else {
					Comment firstComment = new Comment(c_commentId, d_plantVarietyId, "PV", rs.getDate("c_date").toLocalDate(),
							rs.getString("c_comment"), rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
							rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_MSSQLServer(): first comment is: {}", firstComment);
					prevItem = new PlantVariety(d_plantVarietyId, d_plantSpeciesId, d_commonName, d_latinName, d_synonymSet,
							d_description, d_utility, d_hardiness, d_lifeType, d_plantType, d_lastUpdated, d_created, firstComment);
				}
			} else {
				LOGGER.debug("processResults_MSSQLServer(): got additional comment for: {}", prevItem);
				Comment extraComment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "PV",
						rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_MSSQLServer(): extra comment is: {}", extraComment);
				prevItem = new PlantVariety(prevItem, extraComment);
			}
		}
		if (prevItem != null) {
			listiB.add(prevItem);
		}
		LOGGER.traceExit(msgentryR);
		return listiB;
	}

	/**
	 * With a complete variety list every species is loaded; otherwise only the distinct species
	 * of the varieties read that are not cached yet, and no query is run if there are none.
	 */
	private void populatePlantSpecies(final List<PlantVariety> list, final boolean fetchAll) throws GNDBException {
		final EntryMessage entryMsg = LOGGER.traceEntry("populatePlantSpecies()");
		if (fetchAll) {
			// The returned list is discarded; with fetchAll every species is requested.
			new PlantSpeciesLister().fetch();
			return;
		}
		final int[] ids = list.stream()
				.mapToInt(PlantVariety::getPlantSpeciesId)
				.filter(i -> i > 0)
				.distinct()
				.filter(i -> !MySQLCache.cachePlantSpecies.containsKey(i))
				.toArray();
		if (ids.length > 0) {
			// Only species missing from the cache are fetched.
			new PlantSpeciesLister().id(ids).fetch();
		}
		LOGGER.traceExit(entryMsg);
	}

	/**
	 * <p>this is used internally, to clear the cache.</p>
	 * <p>Marking the cache incomplete forces the next fetch() to read from the database.</p>
	 */
	void clear() {
		// The plant species cache is left as it is.
		MySQLCache.cachePlantVariety.clear();
		MySQLCache.cacheVarietyBySpecies.clear();
		MySQLCache.completePlantVariety = false;
	}

	/**
	 * <p>this allows the client to extract one or more specific PlantVariety items by their IDs</p>
	 * @param ids is an int[] containing the IDs
	 * @return this lister
	 */
	PlantVarietyLister id(int... ids) {
		usePlantVariety.id(ids);
		// Once set, useWhere stays true until fetch clears it; a call that leaves the filter
		// unused does not set it.
		useWhere = useWhere || usePlantVariety.isUsed();
		return this;
	}

	/**
	 * <p>this allows the client to extract the varieties of one or more species by their IDs</p>
	 * @param ids is an int[] containing the species IDs
	 * @return this lister
	 */
	PlantVarietyLister plantSpecies(int... ids) {
		usePlantSpecies.id(ids);
		useWhere = useWhere || usePlantSpecies.isUsed();
		return this;
	}

	@Override
	public IPlantVarietyLister plantVariety(IPlantVariety... items) {
		usePlantVariety.item(items);
		useWhere = useWhere || usePlantVariety.isUsed();
		return this;
	}

	@Override
	public IPlantVarietyLister plantVariety(List<IPlantVariety> items) {
		usePlantVariety.item(items);
		useWhere = useWhere || usePlantVariety.isUsed();
		return this;
	}

	@Override
	public IPlantVarietyLister plantSpecies(IPlantSpecies... items) {
		usePlantSpecies.item(items);
		useWhere = useWhere || usePlantSpecies.isUsed();
		return this;
	}

	@Override
	public IPlantVarietyLister plantSpecies(List<IPlantSpecies> items) {
		usePlantSpecies.item(items);
		useWhere = useWhere || usePlantSpecies.isUsed();
		return this;
	}

	/**
	 * Writes every cached variety to PlantVariety.json in dir, overwriting any existing file. An
	 * IOException is logged and thrown.
	 */
	void toJson(JsonBuilderFactory bfactory, JsonWriterFactory wfactory, File dir) throws GNDBException {
		// an unfiltered fetch makes the cache complete
		useWhere = false;
		usePlantVariety.clear();
		usePlantSpecies.clear();
		// The filters were just cleared, so this fetch is unfiltered and leaves
		// completePlantVariety true.
		fetch();

		JsonArrayBuilder adr = bfactory.createArrayBuilder();
		// Values come in HashMap order, not name order.
		for (IPlantVariety item : MySQLCache.cachePlantVariety.values()) {
			adr.add(((PlantVariety) item).toJson(bfactory));
		}
		JsonObjectBuilder bdr = bfactory.createObjectBuilder();
		bdr.add("JsonMode", "DUMP");
		bdr.add("JsonNBClass", "PlantVariety");
		bdr.add("values", adr);
		try (JsonWriter jw = wfactory
				.createWriter(new FileWriter(new File(dir, "PlantVariety.json"), false))) {
			jw.writeObject(bdr.build());
		} catch (IOException ex) {
			LOGGER.error("toJson(): IOException", ex);
			throw new GNDBException(ex);
		}
	}
}
