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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;
import org.apache.logging.log4j.util.Supplier;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAffliction;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.IHusbandryLister;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;

/**
 * Lists {@link IHusbandry Husbandry} object(s).
 *
 */
final class HusbandryLister implements IHusbandryLister {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();
	/** The {@link DBKeyHandler} used for managing IDs of {@link IHusbandry Husbandry}s to retrieve. */
	private final DBKeyHandler<IHusbandry> useHusbandry = new DBKeyHandler<>("husbandryId");
	/** The {@link DBKeyHandler} used for managing IDs of {@link IAffliction Affliction}s to retrieve. */
	private final DBKeyHandler<IAffliction> useTerminalAffliction = new DBKeyHandler<>("terminalAfflictionId");
	/** The {@link DBKeyHandler} used for managing IDs of {@link ILocation Location}s to retrieve. */
	private final DBKeyHandler<ILocation> useLocation = new DBKeyHandler<>("locationId");
	/** The {@link DBKeyHandler} used for managing IDs of {@link IHusbandryClass HusbandryClass}es to retrieve. */
	private final DBKeyHandler<IHusbandryClass> useHusbandryClass = new DBKeyHandler<>("husbandryClassId");
	/** The {@link DBKeyHandler} used for managing IDs of {@link IPlantSpecies PlantSpecies}s to retrieve. */
	private final DBKeyHandler<IPlantSpecies> usePlantSpecies = new DBKeyHandler<>("plantSpeciesId");
	/** The {@link DBKeyHandler} used for managing IDs of {@link IPlantVariety PlantVariety}s to retrieve. */
	private final DBKeyHandler<IPlantVariety> usePlantVariety = new DBKeyHandler<>("plantVarietyId");
	/** Flag to manage whether or not to use from date range in search. */
	private boolean useFromDate = false;
	/** From date. */
	private LocalDate fromDate;
	/** Flag to manage whether or not to use to date range in search. */
	private boolean useToDate = false;
	/** To date. */
	private LocalDate toDate;
	/** Flags if a where clause is needed for the query. */
	private boolean useWhere = false;

	/**
	 * Fetches the list of {@link IHusbandry Husbandry}s based on the search parameters.
	 * 
	 * @return a (possibly empty) <code>List</code> of {@link IHusbandry Husbandry} objects.
	 * @throws GNDBException 
	 */
	@Override
	public List<IHusbandry> fetch() throws GNDBException {
		EntryMessage exitTrace = LOGGER.traceEntry("fetch()", new Supplier<?>[0]);
		// load the list of Husbandrys directly from the database
		// if cache is empty then need to find how many rows in database and resize cache accordingly
		// comments are loaded with the husbandry from the database using a join
		if (MySQLCache.cacheHusbandry == null || MySQLCache.cacheHusbandry.isEmpty()) {
			// Sizing happens only when the cache is missing or empty, so the husbandry table is
			// counted at most once until the cache is cleared.
			initialiseCache();
		}
		List<IHusbandry> husbandrys = new ArrayList<>();
		// Captured before the SQL is built, because the build methods reset useWhere to false;
		// without this copy every fetch would look like a full read.
		boolean defaultLister = !useWhere; // no where clause, so all records are read
		String sql = "";
		switch (DBConnection.DB_IN_USE) {
		case MySQL:
		case MariaDB:
			sql = buildSQL_MySQL();
			break;
		case hsqldb:
			sql = buildSQL_hsqldb();
			break;
		case MSSQLServer:
			sql = buildSQL_MSSQLServer();
			break;
		default:
			LOGGER.error("fetch(): no known rdbms");
			throw new GNDBException(new IllegalStateException("HusbandryLister: fetch(): no known RDBMS"));
		}
		LOGGER.debug("fetch(): query: {}", sql);
		try (Connection conn = DBConnection.getConnection();
				Statement myQuery = conn.createStatement();
				ResultSet rs = myQuery.executeQuery(sql);) {
			switch (DBConnection.DB_IN_USE) {
			case MySQL:
			case MariaDB:
				husbandrys = processResults_MySQL(rs);
				break;
			case hsqldb:
				husbandrys = processResults_hsqldb(rs);
				break;
			case MSSQLServer:
				husbandrys = processResults_MSSQLServer(rs);
				break;
			default:
				LOGGER.error("fetch(): no known rdbms");
				throw new GNDBException(new IllegalStateException("HusbandryLister: fetch(): no known RDBMS"));
			}
			// The try-with-resources block also closes the statement, so this explicit close is
			// followed by a second close at the end of the block.
			myQuery.close();
		} catch (SQLException e) {
			LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
					e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		// An empty result leaves the cache and the complete flag unchanged and skips loading
		// related objects.
		if (husbandrys.isEmpty()) {
			return Collections.emptyList();
		}
		// populate cache
		for (IHusbandry husbandry : husbandrys) {
			// putIfAbsent keeps any instance already cached under this key, so the cache entry may
			// not be the object placed in the returned list.
			MySQLCache.cacheHusbandry.putIfAbsent(husbandry.getKey(), husbandry);
		}
		// The cache is marked complete only for an unfiltered query; a filtered fetch never sets
		// the flag, even if it happens to return every row.
		if (defaultLister) {
			// all records have been retrieved
			MySQLCache.completeHusbandry = true;
		}
		// Related objects are loaded after the cache is filled; for a full read every affliction,
		// species and variety is fetched, otherwise only those the returned husbandrys refer to.
		populateAffliction(husbandrys, defaultLister);
		populatePlantSpecies(husbandrys, defaultLister);
		// Husbandry classes are always loaded in full, whatever filters were used.
		populateHusbandryClass();
		populatePlantVariety(husbandrys, defaultLister);
		LOGGER.traceExit(exitTrace);
		return husbandrys;
	}

	/**
	 * Builds the sql query for the <code>Husbandry</code> table to retrieve all <code>Husbandry</code>s/<code>Comment</code>s based on search parameters.<br>
	 * Uses:
	 * <dl>
	 * <dt>Table husbandry</dt>
	 * <dd>Fetch: husbandryId, husbandryClassId, plantSpeciesId, plantVarietyId, terminalAfflictionId, locationId, date, quantity, lastUpdated, created</dd>
	 * <dt>Table comment</dt>
	 * <dd>Fetch: commentId, ownerId, ownerType, date, comment, lastUpdated, created</dd>
	 * </dl>
	 * Note here may be many <code>Comment</code>s for one <code>Husbandry</code>.<br>
	 * The results are ordered by:
	 * <dl>
	 * <dd>husbandry: date, husbandryClassId, plantSpeciesId, husbandryId</dd>
	 * <dd>comment: date</dd>
	 * </dl>
	 * 
	 * <strong>NOTE:</strong>Designed to be used where there are possible comments.
	 * 
	 * @return the sql query 
	 */
	private String buildSQL_MySQL() {
		StringBuilder sql = new StringBuilder("select d.*, c.* from husbandry as d ");
		// The ownerType filter sits inside the subquery, so it limits only the comments; a
		// husbandry with no matching comment still comes back through the left join.
		sql.append("left join (select * from comment where ownerType = 'HU') as c ");
		sql.append("on d.husbandryId = c.ownerId ");
		
		// Clearing useWhere here, together with the clear calls in buildCommonSQL, resets the
		// filters once a query is built, so the next fetch on this lister reads all rows unless
		// new filters are set.
		if (useWhere) { // Need a list limited by a where clause
			useWhere = false;
			buildCommonSQL(sql);
		}
		// The husbandryId term in the sort keeps the comment rows of one husbandry together, which
		// the grouping in processResults_MySQL depends on.
		sql.append(" order by d.date, d.husbandryClassId, d.plantSpeciesId, d.husbandryId, c.date");
		return sql.toString();
	}

	/**
	 * Builds the sql query for the <code>Husbandry</code> table to retrieve all <code>Husbandry</code>s/<code>Comment</code>s based on search parameters.<br>
	 * Uses:
	 * <dl>
	 * <dt>Table husbandry</dt>
	 * <dd>Fetch: husbandryId, husbandryClassId, plantSpeciesId, plantVarietyId, terminalAfflictionId, locationId, date, quantity, lastUpdated, created</dd>
	 * <dt>Table comment</dt>
	 * <dd>Fetch: <strong>c_</strong>commentId, <strong>c_</strong>ownerId, <strong>c_</strong>date, <strong>c_</strong>comment, <strong>c_</strong>lastUpdated, <strong>c_</strong>created</dd>
	 * </dl>
	 * Note here may be many <code>Comment</code>s for one <code>Husbandry</code>.<br>
	 * The results are ordered by:
	 * <dl>
	 * <dd>husbandry: date, husbandryClassId, plantSpeciesId, husbandryId</dd>
	 * <dd>comment: date</dd>
	 * </dl>
	 * 
	 * <strong>NOTE:</strong>Designed to be used where there are possible comments.
	 * 
	 * @return the sql query 
	 */
	private String buildSQL_hsqldb() {
		StringBuilder sql = new StringBuilder("select d.*, c.* from husbandry as d ");
		sql.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment ");
		sql.append("where ownerType = 'HU') as c ");
		sql.append("on d.husbandryId = c_ownerId ");
		if (useWhere) {// Need a list limited by a where clause
			useWhere = false;
			buildCommonSQL(sql);
		}
		sql.append(" order by d.date, d.husbandryClassId, d.plantSpeciesId, d.husbandryId, c_date");
		return sql.toString();
	}

	/**
	 * Builds the sql query for the <code>Husbandry</code> table to retrieve all <code>Husbandry</code>s/<code>Comment</code>s based on search parameters.<br>
	 * Uses:
	 * <dl>
	 * <dt>Table husbandry</dt>
	 * <dd>Fetch: husbandryId, husbandryClassId, plantSpeciesId, plantVarietyId, terminalAfflictionId, locationId, date, quantity, lastUpdated, created</dd>
	 * <dt>Table comment</dt>
	 * <dd>Fetch: <strong>c_</strong>commentId, <strong>c_</strong>ownerId, <strong>c_</strong>date, <strong>c_</strong>comment, <strong>c_</strong>lastUpdated, <strong>c_</strong>created</dd>
	 * </dl>
	 * Note here may be many <code>Comment</code>s for one <code>Husbandry</code>.<br>
	 * The results are ordered by:
	 * <dl>
	 * <dd>husbandry: date, husbandryClassId, plantSpeciesId, husbandryId</dd>
	 * <dd>comment: date</dd>
	 * </dl>
	 * 
	 * <strong>NOTE:</strong>Designed to be used where there are possible comments.
	 * 
	 * @return the sql query 
	 */
	private String buildSQL_MSSQLServer() {
		StringBuilder sql = new StringBuilder("select d.husbandryId as d_husbandryId, d.husbandryClassId as d_husbandryClassId, ");
		sql.append("d.plantSpeciesId as d_plantSpeciesId, d.plantVarietyId as d_plantVarietyId, ");
		sql.append("d.terminalAfflictionId as d_terminalAfflictionId, d.locationId as d_locationId, ");
		sql.append("d.date as d_date, d.quantity as d_quantity, ");
		sql.append("d.lastUpdated as d_lastUpdated, d.created as d_created, c.* from husbandry as d ");
		sql.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, ");
		sql.append("lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'HU') as c ");
		sql.append("on d.husbandryId = c_ownerId ");

		if (useWhere) { // Need a list limited by a where clause
			useWhere = false;
			buildCommonSQL(sql);
		}
		sql.append(" order by d.date, d.husbandryClassId, d.plantSpeciesId, d.husbandryId, c_date");
		return sql.toString();
	}

	/**
	 * Adds SQL clauses based on the chosen search parameters.
	 * 
	 * @param sql the SQL <code>StringBuilder</code> object to amend
	 */
	private void buildCommonSQL(StringBuilder sql) {
		// first decides whether each condition opens with where or is joined with and; every block
		// that adds a condition must set it to false.
		boolean first = true;
		if (useHusbandry.isUsed()) {
			if (first) {
				sql.append(" where ");
			} else {
				sql.append(" and ");
			}
			first = false;
			sql.append(useHusbandry.getSQLClause("d"));
			useHusbandry.clear();
		}
		if (useTerminalAffliction.isUsed()) {
			if (first) {
				sql.append(" where ");
			} else {
				sql.append(" and ");
			}
			first = false;
			sql.append(useTerminalAffliction.getSQLClause("d"));
			useTerminalAffliction.clear();
		}
		if (useLocation.isUsed()) {
			if (first) {
				sql.append(" where ");
			} else {
				sql.append(" and ");
			}
			first = false;
			sql.append(useLocation.getSQLClause("d"));
			useLocation.clear();
		}
		// Species and variety filters are joined with or, not and, so a husbandry matching either
		// one is returned; when both are set they are wrapped in brackets so the or does not bind
		// to the other and-ed conditions.
		if (usePlantSpecies.isUsed() || usePlantVariety.isUsed()) {
			// Using plantspeciesid, plantvarietyid or a list of ids so add these to the sql
			if (first) {
				sql.append(" where ");
			} else {
				sql.append(" and ");
			}
			first = false;
			if (usePlantSpecies.isUsed() && usePlantVariety.isUsed()) {
				sql.append(" ( ");
			}
			if (usePlantSpecies.isUsed()) {
				sql.append(usePlantSpecies.getSQLClause("d"));
			}
			if (usePlantSpecies.isUsed() && usePlantVariety.isUsed()) {
				sql.append(" or ");
			}
			if (usePlantVariety.isUsed()) {
				sql.append(usePlantVariety.getSQLClause("d"));
			}
			if (usePlantSpecies.isUsed() && usePlantVariety.isUsed()) {
				sql.append(" ) ");
			}
			usePlantSpecies.clear();
			usePlantVariety.clear();
		}
		if (useHusbandryClass.isUsed()) {
			if (first) {
				sql.append(" where ");
			} else {
				sql.append(" and ");
			}
			first = false;
			sql.append(useHusbandryClass.getSQLClause("d"));
			useHusbandryClass.clear();
		}
		if (useFromDate) {
			if (first) {
				sql.append(" where ");
			} else {
				sql.append(" and ");
			}
			first = false;
			// The date is written into the SQL text in LocalDate's ISO form, for example
			// 2020-03-01 gives d.date >= '2020-03-01'.
			sql.append(" d.date >= '").append(fromDate).append("'");
			useFromDate = false;
		}
		if (useToDate) {
			if (first) {
				sql.append(" where ");
			} else {
				sql.append(" and ");
			}
			// As the last condition it has no later block to inform, so first is not reset here.
			sql.append(" d.date <= '").append(toDate).append("'");
			useToDate = false;
		}
	}

	/**
	 * Processes {@link IHusbandry Husbandry}s returned by the database when database is MySQL or mariaDB.<br>
	 * The <code>Husbandry</code> and <code>Comment</code> information is retrieved here. <br>
	 * The list will be sorted correctly because of the order by clause on the sql, all <code>Comment</code>s are retrieved do not use the date from date restriction.
	 * 
	 * @param rs the <code>ResultSet</code> to process
	 * @return a <code>List</code> of {@link Husbandry}(s) (possibly empty).
	 * @throws SQLException
	 */
	private List<IHusbandry> processResults_MySQL(ResultSet rs) throws SQLException {
		EntryMessage exitTrace = LOGGER.traceEntry("processResults_MySQL()", new Supplier<?>[0]);
		List<IHusbandry> husbandrys = new ArrayList<>();
		// results are ordered by: husbandry.date, husbandry.husbandryClass, husbandry.plantSpecies, husbandry.husbandryId,
		// comment.date
		Husbandry husbandry = null;
		while (rs.next()) {
			// process husbandry row then comment row then more comment rows until reach a new result, at which point we store the previous husbandry and create the next one.
			int husbandryId = rs.getInt("d.husbandryId");
			int husbandryClassId = rs.getInt("d.husbandryClassId");
			int plantSpeciesId = rs.getInt("d.plantSpeciesId");
			int plantVarietyId = rs.getInt("d.plantVarietyId");
			// getInt returns 0 for SQL NULL, so wasNull must be checked straight after each
			// nullable read to tell a missing plant variety from id 0; the same holds for terminal
			// affliction and location below.
			Integer plantVarietyIdOrNull = rs.wasNull() ? null : plantVarietyId;
			int terminalAfflictionId = rs.getInt("d.terminalAfflictionId");
			Integer terminalAfflictionIdOrNull = rs.wasNull() ? null : terminalAfflictionId;
			int locationId = rs.getInt("d.locationId");
			Integer locationIdOrNull = rs.wasNull() ? null : locationId;
			LocalDate date = rs.getDate("date").toLocalDate();
			String quantity = rs.getString("d.quantity");
			LocalDateTime lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("d.created").toLocalDateTime();
			LOGGER.debug("husbandryId: {}, husbandryClassId: {}, plantSpeciesId: {}, plantVarietyId: {}, terminalAfflictionId: {}, locationId: {}, date: {}, quantity: {}, lastUpdated: {}, created: {}", 
					husbandryId, husbandryClassId, plantSpeciesId, plantVarietyIdOrNull, terminalAfflictionIdOrNull, locationIdOrNull, date, quantity, lastUpdated, created);
			// Grouping relies on the order by clause putting all joined rows of one husbandry next
			// to each other; if the sort no longer ends with husbandryId before the comment date,
			// one husbandry would be split into several list entries.
			if ((husbandry != null) && (husbandryId == husbandry.getId())) {
				// duplicate husbandry, so another comment in husbandry
				LOGGER.debug("processResults(): got additional comment for: {}", husbandry);
				// we have another comment
				Comment comment = new Comment(rs.getInt("commentId"), rs.getInt("ownerId"), "HU", 
						rs.getDate("c.date").toLocalDate(), rs.getString("c.comment"),
						rs.getTimestamp("c.lastUpdated").toLocalDateTime(), rs.getTimestamp("c.created").toLocalDateTime());
				LOGGER.debug("processResults(): extra comment is: {}", comment);
				// Each extra comment builds a new Husbandry from the previous one plus the
				// comment, so the object saved at the change of id carries every comment read so
				// far.
				husbandry = new Husbandry(husbandry, comment);
			} else {
				// have a new Husbandry, so either save current Husbandry (and comment) or just create the new Husbandry
				if (husbandry != null) {
					// save Husbandry
					husbandrys.add(husbandry);
				}
				// The left join yields one row with null comment columns when a husbandry has no
				// comments, so a null commentId marks a husbandry without comments rather than a
				// comment with id 0.
				int commentId = rs.getInt("c.commentId");
				if (rs.wasNull()) {
					// no comment for husbandry
					husbandry = new Husbandry(husbandryId, husbandryClassId, plantSpeciesId, plantVarietyIdOrNull, terminalAfflictionIdOrNull, locationIdOrNull,
							date, quantity, lastUpdated, created);
				} else {
					Comment comment = new Comment(commentId, husbandryId, "HU", 
							rs.getDate("c.date").toLocalDate(), rs.getString("c.comment"),
							rs.getTimestamp("c.lastUpdated").toLocalDateTime(), rs.getTimestamp("c.created").toLocalDateTime());
					LOGGER.debug("processResults(): first comment is: {}", comment);
					// some information on this comment
					husbandry = new Husbandry(husbandryId, husbandryClassId, plantSpeciesId, plantVarietyIdOrNull, terminalAfflictionIdOrNull, locationIdOrNull,
							date, quantity, lastUpdated, created, comment);
				}
			}
		}
		// The last husbandry is only saved here, because the loop saves a husbandry only when the
		// next id differs; for an empty result set husbandry stays null and nothing is added.
		if (husbandry != null) {
			// save last one
			husbandrys.add(husbandry);
		}
		LOGGER.traceExit(exitTrace);
		return husbandrys;
	}

	/**
	 * Processes {@link IHusbandry Husbandry}s returned by the database when database is <code>hsqldb</code>.<br>
	 * The <code>Husbandry</code> and <code>Comment</code> information is retrieved here. <br>
	 * The list will be sorted correctly because of the order by clause on the sql, all <code>Comment</code>s are retrieved do not use the date from date restriction.
	 * 
	 * @param rs the <code>ResultSet</code> to process
	 * @return a <code>List</code> of {@link Husbandry}(s) (possibly empty).
	 * @throws SQLException
	 */
	private List<IHusbandry> processResults_hsqldb(ResultSet rs) throws SQLException {
		EntryMessage exitTrace = LOGGER.traceEntry("processResults_hsqldb()", new Supplier<?>[0]);
		List<IHusbandry> husbandrys = new ArrayList<>();
		// results are ordered by: husbandry.date, husbandry.husbandryClass, husbandry.plantSpecies, husbandry.husbandryId,
		// comment.date
		Husbandry husbandry = null;
		while (rs.next()) {
			// process husbandry row then comment row then more comment rows until reach a new result, at which point we store the previous husbandry and create the next one.
			int husbandryId = rs.getInt("husbandry.husbandryId");
			int husbandryClassId = rs.getInt("husbandry.husbandryClassId");
			int plantSpeciesId = rs.getInt("husbandry.plantSpeciesId");
			int plantVarietyId = rs.getInt("husbandry.plantVarietyId");
			Integer plantVarietyIdOrNull = rs.wasNull() ? null : plantVarietyId;
			int terminalAfflictionId = rs.getInt("husbandry.terminalAfflictionId");
			Integer terminalAfflictionIdOrNull = rs.wasNull() ? null : terminalAfflictionId;
			int locationId = rs.getInt("husbandry.locationId");
			Integer locationIdOrNull = rs.wasNull() ? null : locationId;
			LocalDate date = rs.getDate("husbandry.date").toLocalDate();
			String quantity = rs.getString("husbandry.quantity");
			LocalDateTime lastUpdated = rs.getTimestamp("husbandry.lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("husbandry.created").toLocalDateTime();
			LOGGER.debug("husbandryId: {}, husbandryClassId: {}, plantSpeciesId: {}, plantVarietyId: {}, terminalAfflictionId: {}, locationId: {}, date: {}, quantity: {}, lastUpdated: {}, created: {}", 
					husbandryId, husbandryClassId, plantSpeciesId, plantVarietyIdOrNull, terminalAfflictionIdOrNull, locationIdOrNull, date, quantity, lastUpdated, created);
			// Same grouping as the MySQL reader: consecutive rows with the same husbandryId are
			// one husbandry with several comments, which depends on the order by clause of
			// buildSQL_hsqldb.
			if ((husbandry != null) && (husbandryId == husbandry.getId())) {
				// duplicate husbandry, so another comment in husbandry
				LOGGER.debug("processResults(): got additional comment for: {}", husbandry);
				// we have another comment
				Comment comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "HU", 
						rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults(): extra comment is: {}", comment);
				husbandry = new Husbandry(husbandry, comment);
			} else {
				// have a new Husbandry, so either save current Husbandry (and comment) or just create the new Husbandry
				if (husbandry != null) {
					// save Husbandry
					husbandrys.add(husbandry);
				}
				// The hsqldb query renames the comment columns with a c_ prefix, so they are read
				// by alias here and the null test finds husbandrys with no comment.
				int commentId = rs.getInt("c_commentId");
				if (rs.wasNull()) {
					// no comment for husbandry
					husbandry = new Husbandry(husbandryId, husbandryClassId, plantSpeciesId, plantVarietyIdOrNull, terminalAfflictionIdOrNull, locationIdOrNull,
							date, quantity, lastUpdated, created);
				} else {
					Comment comment = new Comment(commentId, husbandryId, "HU", 
							rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
							rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults(): first comment is: {}", comment);
					// some information on this comment
					husbandry = new Husbandry(husbandryId, husbandryClassId, plantSpeciesId, plantVarietyIdOrNull, terminalAfflictionIdOrNull, locationIdOrNull,
							date, quantity, lastUpdated, created, comment);
				}
			}
		}
		if (husbandry != null) {
			// save last one
			husbandrys.add(husbandry);
		}
		LOGGER.traceExit(exitTrace);
		return husbandrys;
	}

	/**
	 * Processes {@link IHusbandry Husbandry}s returned by the database when database is MSSQLServer.<br>
	 * The <code>Husbandry</code> and <code>Comment</code> information is retrieved here. <br>
	 * The list will be sorted correctly because of the order by clause on the sql, all <code>Comment</code>s are retrieved do not use the date from date restriction.
	 * 
	 * @param rs the <code>ResultSet</code> to process
	 * @return a <code>List</code> of {@link Husbandry}(s) (possibly empty).
	 * @throws SQLException
	 */
	private List<IHusbandry> processResults_MSSQLServer(ResultSet rs) throws SQLException {
		EntryMessage exitTrace = LOGGER.traceEntry("processResults_MSSQLServer()", new Supplier<?>[0]);
		List<IHusbandry> husbandrys = new ArrayList<>();
		// results are ordered by: husbandry.date, husbandry.husbandryClass, husbandry.plantSpecies, husbandry.husbandryId,
		// comment.date
		Husbandry husbandry = null;
		while (rs.next()) {
			// process husbandry row then comment row then more comment rows until reach a new result, at which point we store the previous husbandry and create the next one.
			int husbandryId = rs.getInt("d_husbandryId");
			int husbandryClassId = rs.getInt("d_husbandryClassId");
			int plantSpeciesId = rs.getInt("d_plantSpeciesId");
			int plantVarietyId = rs.getInt("d_plantVarietyId");
			Integer plantVarietyIdOrNull = rs.wasNull() ? null : plantVarietyId;
			int terminalAfflictionId = rs.getInt("d_terminalAfflictionId");
			Integer terminalAfflictionIdOrNull = rs.wasNull() ? null : terminalAfflictionId;
			int locationId = rs.getInt("d_locationId");
			Integer locationIdOrNull = rs.wasNull() ? null : locationId;
			LocalDate date = rs.getDate("d_date").toLocalDate();
			String quantity = rs.getString("d_quantity");
			LocalDateTime lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("d_created").toLocalDateTime();
			LOGGER.debug("husbandryId: {}, husbandryClassId: {}, plantSpeciesId: {}, plantVarietyId: {}, terminalAfflictionId: {}, locationId: {}, date: {}, quantity: {}, lastUpdated: {}, created: {}", 
					husbandryId, husbandryClassId, plantSpeciesId, plantVarietyIdOrNull, terminalAfflictionIdOrNull, locationIdOrNull, date, quantity, lastUpdated, created);
			// Same grouping as the MySQL reader, using the d_ and c_ aliases set in
			// buildSQL_MSSQLServer; every husbandry column is aliased so none clashes with a
			// comment column.
			if ((husbandry != null) && (husbandryId == husbandry.getId())) {
				// duplicate husbandry, so another comment in husbandry
				LOGGER.debug("processResults(): got additional comment for: {}", husbandry);
				// we have another comment
				Comment comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "HU", 
						rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults(): extra comment is: {}", comment);
				husbandry = new Husbandry(husbandry, comment);
			} else {
				// have a new Husbandry, so either save current Husbandry (and comment) or just create the new Husbandry
				if (husbandry != null) {
					// save Husbandry
					husbandrys.add(husbandry);
				}
				int commentId = rs.getInt("c_commentId");
				if (rs.wasNull()) {
					// no comment for husbandry
					husbandry = new Husbandry(husbandryId, husbandryClassId, plantSpeciesId, plantVarietyIdOrNull, terminalAfflictionIdOrNull, locationIdOrNull,
							date, quantity, lastUpdated, created);

				} else {
					Comment comment = new Comment(commentId, husbandryId, "HU", 
							rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
							rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults(): first comment is: {}", comment);
					// some information on this comment
					husbandry = new Husbandry(husbandryId, husbandryClassId, plantSpeciesId, plantVarietyIdOrNull, terminalAfflictionIdOrNull, locationIdOrNull,
							date, quantity, lastUpdated, created, comment);
				}
			}
		}
		if (husbandry != null) {
			// save last one
			husbandrys.add(husbandry);
		}
		LOGGER.traceExit(exitTrace);
		return husbandrys;
	}

	/**
	 * Creates {@link IAffliction Affliction}s for all the husbandrys lists terminal afflictions. <br>
	 * The cache will contain these <code>Affliction</code>s.<br>
	 * 
	 * @param husbandrys the husbandrys that could have <code>Affliction</code>s to be retrieved
	 * @param defaultLister flags whether or not the list was retrieved using by a default lister
	 * @throws GNDBException 
	 */
	private void populateAffliction(List<IHusbandry> husbandrys, boolean defaultLister) throws GNDBException {
		EntryMessage exitTrace = LOGGER.traceEntry("populateAffliction()", new Supplier<?>[0]);
		// A full husbandry read leads to a full affliction read; return skips the traceExit call
		// below.
		if (defaultLister) {
			// fetch all Afflictions and add to the cache
			new AfflictionLister().fetch();
			return;
		} else {
			// fetch the Afflictions we need
			// get the ids the list needs (there can be many)
			int[] ids = husbandrys.stream().map(husbandry -> ((Husbandry) husbandry).getTerminalAfflictionId()).filter(id -> id != null)
					.mapToInt(id -> id.intValue()).filter(id -> id > 0).distinct().toArray();
			if (ids.length > 0) {
				new AfflictionLister().id(ids).fetch();
			}
		}
		LOGGER.traceExit(exitTrace);
	}

	/**
	 * Creates {@link IPlantSpecies PlantSpecies} for all the husbandrys plantSpecies. <br>
	 * The cache will contain these <code>PlantSpecies</code>.<br>
	 * 
	 * @param husbandrys the husbandrys that could have <code>PlantSpecies</code> to be retrieved
	 * @param defaultLister flags whether or not the list was retrieved using by a default lister
	 * @throws GNDBException 
	 */
	private void populatePlantSpecies(List<IHusbandry> husbandrys, boolean defaultLister) throws GNDBException {
		EntryMessage exitTrace = LOGGER.traceEntry("populatePlantSpecies()", new Supplier<?>[0]);
		if (defaultLister) {
			// fetch all PlantSpecies and add to the cache
			new PlantSpeciesLister().fetch();
			return;
		} else {
			// fetch the PlantSpecies we need which are not already cached
			// get the ids the list needs (there can be many)
			int[] ids = husbandrys.stream().mapToInt(husbandry -> ((Husbandry) husbandry).getPlantSpeciesId()).filter(id -> id > 0).distinct()
					.filter(id -> !MySQLCache.cachePlantSpecies.containsKey(id)).toArray();
			if (ids.length > 0) {
				new PlantSpeciesLister().id(ids).fetch();
			}
		}
		LOGGER.traceExit(exitTrace);
	}

	/**
	 * Populates the {@link IHusbandryClass HusbandryClass} cache with all the <code>HusbandryClass</code>es.
	 * 
	 * @throws GNDBException 
	 */
	private void populateHusbandryClass() throws GNDBException {
		EntryMessage exitTrace = LOGGER.traceEntry("populateHusbandryClass()", new Supplier<?>[0]);
		// load husbandry classes
		new HusbandryClassLister().load();
		LOGGER.traceExit(exitTrace);
	}

	/**
	 * Creates {@link IPlantVariety PlantVariety} for all the husbandrys plantVariety. <br>
	 * The cache will contain these <code>PlantVariety</code>.<br>
	 * 
	 * @param husbandrys the husbandrys that could have <code>PlantVariety</code>(s) to be retrieved
	 * @param defaultLister flags whether or not the list was retrieved using by a default lister
	 * @throws GNDBException 
	 */
	private void populatePlantVariety(List<IHusbandry> husbandrys, boolean defaultLister) throws GNDBException {
		EntryMessage exitTrace = LOGGER.traceEntry("populatePlantVariety()", new Supplier<?>[0]);
		if (defaultLister) {
			// fetch all PlantVarietys and add to the cache
			new PlantVarietyLister().fetch();
			return;
		} else {
			// fetch the Varietys we need
			// get the ids the list needs (there can be many)
			int[] ids = husbandrys.stream().map(husbandry -> ((Husbandry) husbandry).getPlantVarietyId()).filter(id -> id != null).mapToInt(id -> id.intValue())
					.filter(id -> id > 0).distinct().toArray();
			if (ids.length > 0) {
				new PlantVarietyLister().id(ids).fetch();
			}
		}
		LOGGER.traceExit(exitTrace);
	}

	/**
	 * Resetting the complete flag together with the map keeps callers from treating an empty cache
	 * as a full one.
	 */
	void clear() {
		MySQLCache.cacheHusbandry.clear();
		MySQLCache.completeHusbandry = false;
	}

	HusbandryLister id(int... ids) {
		useHusbandry.id(ids);
		// The or keeps useWhere set once any filter is set, and an empty id list leaves it
		// unchanged.
		useWhere = useWhere || useHusbandry.isUsed();
		return this;
	}

	@Override
	public IHusbandryLister husbandry(IHusbandry... husbandry) {
		useHusbandry.item(husbandry);
		useWhere = useWhere || useHusbandry.isUsed();
		return this;
	}

	@Override
	public IHusbandryLister husbandry(List<IHusbandry> husbandrys) {
		useHusbandry.item(husbandrys);
		useWhere = useWhere || useHusbandry.isUsed();
		return this;
	}

	@Override
	public IHusbandryLister affliction(IAffliction... affliction) {
		useTerminalAffliction.item(affliction);
		useWhere = useWhere || useTerminalAffliction.isUsed();
		return this;
	}

	@Override
	public IHusbandryLister affliction(List<IAffliction> afflictions) {
		useTerminalAffliction.item(afflictions);
		useWhere = useWhere || useTerminalAffliction.isUsed();
		return this;
	}

	@Override
	public IHusbandryLister location(ILocation... location) {
		useLocation.item(location);
		useWhere = useWhere || useLocation.isUsed();
		return this;
	}

	@Override
	public IHusbandryLister location(List<ILocation> locations) {
		useLocation.item(locations);
		useWhere = useWhere || useLocation.isUsed();
		return this;
	}

	@Override
	public IHusbandryLister husbandryClass(IHusbandryClass... ihcs) {
		useHusbandryClass.item(ihcs);
		useWhere = useWhere || useHusbandryClass.isUsed();
		return this;
	}

	@Override
	public IHusbandryLister husbandryClass(List<IHusbandryClass> ihcs) {
		useHusbandryClass.item(ihcs);
		useWhere = useWhere || useHusbandryClass.isUsed();
		return this;
	}

	@Override
	public IHusbandryLister plantSpecies(IPlantSpecies... species) {
		usePlantSpecies.item(species);
		useWhere = useWhere || usePlantSpecies.isUsed();
		return this;
	}

	@Override
	public IHusbandryLister plantSpecies(List<IPlantSpecies> speciess) {
		usePlantSpecies.item(speciess);
		useWhere = useWhere || usePlantSpecies.isUsed();
		return this;
	}

	@Override
	public IHusbandryLister plantVariety(IPlantVariety... varieties) {
		usePlantVariety.item(varieties);
		useWhere = useWhere || usePlantVariety.isUsed();
		return this;
	}

	@Override
	public IHusbandryLister plantVariety(List<IPlantVariety> varietys) {
		usePlantVariety.item(varietys);
		useWhere = useWhere || usePlantVariety.isUsed();
		return this;
	}

	@Override
	public IHusbandryLister fromDate(LocalDate fromDate) {
		// A null date is ignored and keeps any earlier from date that was set.
		if (fromDate == null) {
			return this;
		}
		this.fromDate = fromDate;
		useFromDate = true;
		useWhere = true;
		return this;
	}

	@Override
	public IHusbandryLister toDate(LocalDate toDate) {
		// A null date is ignored and keeps any earlier to date that was set.
		if (toDate == null) {
			return this;
		}
		this.toDate = toDate;
		useToDate = true;
		useWhere = true;
		return this;
	}

	/**
	 * Saves all {@link IHusbandry Husbandry} entries to a Json file. <br>
	 * All records are fetched first; the file contains every entry in the cache, including its comments.
	 * 
	 * @param jsonBuilderFactory a {@link JsonBuilderFactory}
	 * @param jsonWriterFactory a {@link JsonWriterFactory}
	 * @param directory the directory to write the Json file
	 * @throws GNDBException
	 */
	void toJson(JsonBuilderFactory jsonBuilderFactory, JsonWriterFactory jsonWriterFactory, File directory) throws GNDBException {
		// Clearing useWhere forces the fetch below to read every row, so the dump holds the whole
		// table; other filter flags still set could still add a where clause.
		useWhere = false;
		fetch(); // ensure all records are read
		JsonArrayBuilder jsonValues = jsonBuilderFactory.createArrayBuilder();
		// The output is taken from the cache rather than from the fetch result, so it also holds
		// entries cached earlier; order follows the HashMap, not the date.
		for (IHusbandry husbandry : MySQLCache.cacheHusbandry.values()) {
			jsonValues.add(((Husbandry) husbandry).toJson(jsonBuilderFactory));
		}
		JsonObjectBuilder jsonRoot = jsonBuilderFactory.createObjectBuilder();
		jsonRoot.add("JsonMode", "DUMP");
		jsonRoot.add("JsonNBClass", "Husbandry");
		jsonRoot.add("values", jsonValues);
		// The false argument overwrites any existing Husbandry.json; a write failure is
		// logged and thrown to the caller.
		try (JsonWriter writer = jsonWriterFactory.createWriter(new FileWriter(new File(directory, "Husbandry.json"), false));) {
			writer.writeObject(jsonRoot.build());
		} catch (IOException e) {
			LOGGER.error("toJson(): IOException", e);
			throw new GNDBException(e);
		}
	}
	
	/**
	 * Pre allocates the {@link IHusbandry Husbandry} cache based on the size of the database table.<br>
	 * Includes a load factor of 0.75 (4/3).
	 * 
	 * @throws GNDBException 
	 */
	private void initialiseCache() throws GNDBException {
		EntryMessage exitTrace = LOGGER.traceEntry("initialiseCache()", new Supplier<?>[0]);
		if (MySQLCache.cacheHusbandry == null || MySQLCache.cacheHusbandry.isEmpty()) {
			long iTableSize = 0;
			try (Connection conn = DBConnection.getConnection(); Statement myQuery = conn.createStatement();
					ResultSet rs = myQuery.executeQuery("select count(*) from husbandry");) {
				// A count query returns a single row, so the loop keeps only that value; if no row
				// came back the size would stay 0.
				while (rs.next()) {
					iTableSize = rs.getLong(1);
				}
			} catch (SQLException e) {
				LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
						e.getSQLState(), e.getMessage());
				throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
			}
			LOGGER.debug("Husbandry table size: {}", iTableSize);
			// The capacity is the row count times 4/3 so that the default 0.75 load factor is not
			// passed; for 300 rows the map starts at 400. The long result is cast to int.
			MySQLCache.cacheHusbandry = new HashMap<>((int) (iTableSize * 4 / 3));
		}
		LOGGER.traceExit(exitTrace);
	}
}
