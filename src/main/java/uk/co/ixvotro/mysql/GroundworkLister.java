/*
 * Reads groundwork records, each with its attached comments, from a MySQL/MariaDB, hsqldb or SQL
 * Server database (whichever DBConnection reports) and puts them into the shared MySQLCache.
 * Callers arm optional filters through the chained setters, which fill key handlers, set date
 * bounds and raise the useWhere flag. fetch then builds a database-specific query and appends the
 * common where clause, resetting each filter as it is written so that it applies to one fetch
 * only. Result rows are folded into Groundwork objects by grouping consecutive rows that share an
 * id. Related plant species, activities and varieties are then loaded into the cache, and toJson
 * runs an unfiltered fetch and writes the cached groundwork to a JSON file.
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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IGroundworkLister;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;

/**
 * Database specific implementation of the Groundwork lister
 */
final class GroundworkLister implements IGroundworkLister {
	
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * One key handler per filterable key. buildCommonSQL asks each handler whether it is used,
	 * appends its clause qualified with the alias d, and then clears it.
	 */
	private final DBKeyHandler<IGroundwork> useGroundwork = new DBKeyHandler<>("groundworkId");
	private final DBKeyHandler<IGroundworkActivity> useActivity = new DBKeyHandler<>("activityId");
	private final DBKeyHandler<IPlantSpecies> usePlantSpecies = new DBKeyHandler<>("plantSpeciesId");
	private final DBKeyHandler<IPlantVariety> usePlantVariety = new DBKeyHandler<>("plantVarietyId");
	/**
	 * Set by requireNoPlant. When true, buildCommonSQL writes an is-null test on both plant
	 * columns instead of any species or variety clause.
	 */
	private boolean forceNoPlant = false;
	private final DBKeyHandler<ILocation> useLocation = new DBKeyHandler<>("locationId");
	
	/**
	 * Each flag says whether its date is written as an inclusive limit on d.date. The flags are
	 * reset once written; the dates stay in the fields but are ignored until a flag is set again.
	 */
	private boolean useFromDate = false;
	private LocalDate fromDate;
	private boolean useToDate = false;
	private LocalDate toDate;

	/**
	 * True when a filter has been armed since the last query build. fetch reads it to decide
	 * whether the result is the whole table, and each buildSQL method resets it before writing the
	 * where clause.
	 */
	private boolean useWhere = false;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IGroundwork> fetch() throws GNDBException {
		final EntryMessage msg = LOGGER.traceEntry("fetch()");
		final List<IGroundwork> retList = new ArrayList<>();
		
		// Captured before the SQL is built, because each buildSQL method sets useWhere back to
		// false. Reading it afterwards would always report an unfiltered query and mark a filtered
		// result as the complete table.
		final boolean runAll = !this.useWhere;
		String sql = "";
		// The same database families are handled here and in the result switch below. A new
		// database must be added to both, or fetch fails with a GNDBException wrapping an
		// IllegalStateException.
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
			throw new GNDBException(new IllegalStateException("no known RDBMS"));
		}

		LOGGER.debug("fetch(): query: {}", sql);
		List<IGroundwork> retGroundwork;
		// Connection and statement are closed by try-with-resources. Any SQLException is logged
		// and rethrown as a GNDBException carrying the error code and SQL state.
		try (final Connection conn = DBConnection.getConnection(); final Statement stmt = conn.createStatement()) {
			final ResultSet rs = stmt.executeQuery(sql);
			// Each processor reads columns under the names its own query produced
			// (table-qualified, or d_ and c_ aliases), so a query and its processor must be
			// changed together.
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				retGroundwork = processResults_MySQL(rs);
				break;
			case hsqldb:
				retGroundwork = processResults_hsqldb(rs);
				break;
			case MSSQLServer:
				retGroundwork = processResults_MSSQLServer(rs);
				break;
			default:
				LOGGER.debug("fetch(): no known rdbms");
				throw new GNDBException(new IllegalStateException("no known RDBMS"));
			}
			stmt.close();
		} catch (SQLException ex) {
			LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
			throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
		}
		
		// With no rows the method returns at once. The completeness flag is not set even for an
		// unfiltered query, and no related species, activities or varieties are loaded.
		if (retGroundwork.isEmpty()) {
			return Collections.emptyList();
		}
		// putIfAbsent keeps any object already cached under the same key, so the cache may hold an
		// earlier instance rather than the one in the returned list.
		for (IGroundwork gw: retGroundwork) {
			MySQLCache.cacheGroundwork.putIfAbsent(gw.getKey(), gw);
		}
		// Only an unfiltered query shows that the cache now holds every groundwork row.
		if (runAll) {
			MySQLCache.completeGroundwork = true;
		}
		
		// Related entities are loaded after caching. A full fetch loads all species and varieties;
		// a filtered one loads only those the returned rows reference. Activities are always
		// loaded in full.
		populatePlantSpecies(retGroundwork, runAll);
		populateGroundworkActivity();
		populatePlantVariety(retGroundwork, runAll);

		LOGGER.traceExit(msg);
		return retGroundwork;
	}

	/**
	 * Build SQL statement MySQL
	 * 
	 * @return SQL statement
	 */
	private String buildSQL_MySQL() {
		// The left join with comments of owner type GW gives one row per comment, or a single row
		// with null comment columns when the groundwork has none. Sorting by groundWorkId after
		// date and activity keeps a groundwork's rows adjacent, which the result processors rely
		// on, and c.date then orders its comments.
		final StringBuilder sb = new StringBuilder("select d.*, c.* from groundwork as d ");
		sb.append("left join (select * from comment where ownerType = 'GW') as c ");
		sb.append("on d.groundWorkId = c.ownerId ");
		if (this.useWhere) {
			// Reset before the clause is built, so the next fetch on this lister runs unfiltered
			// unless new filters are set.
			this.useWhere = false;
			buildCommonSQL(sb);
		}
		sb.append(" order by d.date, d.activityId, d.groundWorkId, c.date");
		return sb.toString();
	}

	/**
	 * Build SQL statement hsqldb
	 * 
	 * @return SQL statement
	 */
	private String buildSQL_hsqldb() {
		final StringBuilder sb = new StringBuilder("select d.*, c.* from groundwork as d ");
		// Comment columns get a c_ prefix so they no longer share names such as date, lastUpdated
		// and created with the groundwork columns. The join condition and the sort then use
		// c_ownerId and c_date.
		sb.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, ");
		sb.append("lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'GW') as c ");
		sb.append("on d.groundWorkId = c_ownerId ");
		if (this.useWhere) {
			this.useWhere = false;
			buildCommonSQL(sb);
		}
		sb.append(" order by d.date, d.activityId, d.groundWorkId, c_date");
		return sb.toString();
	}

	/**
	 * Build SQL statement MSSQLServer
	 * 
	 * @return SQL statement
	 */
	private String buildSQL_MSSQLServer() {
		// Every groundwork column is aliased with d_ and every comment column with c_, so
		// processResults_MSSQLServer can read each one by a unique unqualified label.
		final StringBuilder sb = new StringBuilder("select d.groundWorkId as d_groundWorkId, d.activityId as d_activityId, ");
		sb.append("d.plantSpeciesId as d_plantSpeciesId, d.plantVarietyId as d_plantVarietyId, d.locationId as d_locationId, ");
		sb.append("d.date as d_date, d.quantity as d_quantity, d.lastUpdated as d_lastUpdated, d.created as d_created, c.* from groundwork as d ");
		sb.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, ");
		sb.append("lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'GW') as c ");
		sb.append("on d.groundWorkId = c_ownerId ");
		if (this.useWhere) {
			this.useWhere = false;
			buildCommonSQL(sb);
		}
		sb.append(" order by d.date, d.activityId, d.groundWorkId, c_date");
		return sb.toString();
	}

	/**
	 * RDBMS agnostic SQL statement build
	 * @param sb the statement being built
	 */
	private void buildCommonSQL(final StringBuilder sb) {		
		// True until the first clause is written; it decides whether a clause starts with where or
		// with and. For example, a groundwork filter plus a to-date bound gives where <groundwork
		// clause> and d.date <= '<date>'.
		boolean mtWhere = true;
		if (this.useGroundwork.isUsed()) {
			if (mtWhere) {
				sb.append(" where ");
			} else {
				sb.append(" and ");
			}
			sb.append(this.useGroundwork.getSQLClause("d"));
			mtWhere = false;
			this.useGroundwork.clear();
		}
		// The no-plant condition overrides any species or variety filter; those filters are then
		// cleared without being written, and forceNoPlant is reset like the other filters.
		if (this.forceNoPlant) {
			if (mtWhere) {
				sb.append(" where ");
			} else {
				sb.append(" and ");
			}
			sb.append(" d.plantSpeciesId is null and d.plantVarietyId is null ");
			mtWhere = false;
			this.forceNoPlant = false;
			this.usePlantSpecies.clear();
			this.usePlantVariety.clear();
		} else if (this.usePlantSpecies.isUsed() || this.usePlantVariety.isUsed()) {
			if (mtWhere) {
				sb.append(" where ");
			} else {
				sb.append(" and ");
			}
			// With both species and variety filters, the two clauses are joined by or inside
			// parentheses, giving where ( <species clause> or <variety clause> ). A row matching
			// either one passes, and any later clause is still added with and.
			if (this.usePlantSpecies.isUsed() && this.usePlantVariety.isUsed()) {
				sb.append(" ( ");
			}
			if (this.usePlantSpecies.isUsed()) {
				sb.append(this.usePlantSpecies.getSQLClause("d"));
				mtWhere = false;
			}
			if (this.usePlantSpecies.isUsed() && this.usePlantVariety.isUsed()) {
				sb.append(" or ");
			}
			if (this.usePlantVariety.isUsed()) {
				sb.append(this.usePlantVariety.getSQLClause("d"));
				mtWhere = false;
			}
			if (this.usePlantSpecies.isUsed() && this.usePlantVariety.isUsed()) {
				sb.append(" ) ");
			}
			// Both handlers are cleared together here because they were written as one combined
			// condition.
			this.usePlantSpecies.clear();
			this.usePlantVariety.clear();
		}
		if (this.useActivity.isUsed()) {
			if (mtWhere) {
				sb.append(" where ");
			} else {
				sb.append(" and ");
			}
			sb.append(this.useActivity.getSQLClause("d"));
			mtWhere = false;
			this.useActivity.clear();
		}
		// The location clause, like the activity clause, narrows the result further with and.
		if (this.useLocation.isUsed()) {
			if (mtWhere) {
				sb.append(" where ");
			} else {
				sb.append(" and ");
			}
			sb.append(this.useLocation.getSQLClause("d"));
			mtWhere = false;
			this.useLocation.clear();
		}
		if (this.useFromDate) {
			if (mtWhere) {
				sb.append(" where ");
			} else {
				sb.append(" and ");
			}
			mtWhere = false;
			// The LocalDate is appended through its toString, the ISO yyyy-MM-dd form, inside
			// quotes. Both bounds are inclusive, so a fromDate and toDate on the same day select
			// just that day.
			sb.append(" d.date >= '").append(this.fromDate).append("'");
			this.useFromDate = false;
		}
		if (this.useToDate) {
			if (mtWhere) {
				sb.append(" where ");
			} else {
				sb.append(" and ");
			}
			mtWhere = false;
			sb.append(" d.date <= '").append(this.toDate).append("'");
			this.useToDate = false;
		}
	}
	
	/**
	 * Convert ResultSet into List(IGroundwork) MySQL version
	 * 
	 * @param rs ResultSet
	 * @return List&lt;IGroundwork&gt;
	 * @throws SQLException if DB connector has an exception
	 */
	private List<IGroundwork> processResults_MySQL(final ResultSet rs) throws SQLException {
		final EntryMessage msg = LOGGER.traceEntry("processResults_MySQL()");

		final List<IGroundwork> retList = new ArrayList<>();
		Groundwork gw = null;
		// Rows arrive sorted so that all rows for one groundwork are consecutive. gw holds the
		// groundwork being assembled and is added to retList only when a row with a different id
		// arrives, or after the loop. For example, rows for id 7 with comments 3 and 4, then id 9
		// with no comment: build 7 with comment 3, extend it with 4, then add 7 and start 9
		// without a comment.
		while (rs.next()) {
			final int groundWorkId = rs.getInt("d.groundWorkId");
			final int activityId = rs.getInt("d.activityId");
			// getInt returns 0 for SQL NULL, so wasNull must be checked straight after each read
			// to turn a missing plant or location into null.
			final int plantSpeciesIdI = rs.getInt("d.plantSpeciesId");
			final Integer plantSpeciesId = rs.wasNull() ? null : plantSpeciesIdI;
			final int plantVarietyIdI = rs.getInt("d.plantVarietyId");
			final Integer plantVarietyId = rs.wasNull() ? null : plantVarietyIdI;
			final int locationIdI = rs.getInt("d.locationId");
			final Integer locationId = rs.wasNull() ? null : locationIdI;
			final LocalDate date = rs.getDate("date").toLocalDate();
			final String quantity = rs.getString("d.quantity");
			final LocalDateTime lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
			final LocalDateTime created = rs.getTimestamp("d.created").toLocalDateTime();

			LOGGER.debug("groundWorkId: {}, activityId: {}, plantSpeciesId: {}, plantVarietyId: {}, locationId: {}, date: {}, quantity: {}, lastUpdated: {}, created: {}"
					, groundWorkId, activityId, plantSpeciesId, plantVarietyId, locationId, date, quantity, lastUpdated, created);
			
			// A repeat of the current id comes from an extra joined comment. The groundwork
			// columns are not reused; a new Groundwork is built from the previous one plus this
			// comment.
			if (gw != null && groundWorkId == gw.getId()) {
				LOGGER.debug("processResults_MySQL(): got additional comment for: {}", gw);
				final Comment tempComment = new Comment(
					rs.getInt("commentId"),
					rs.getInt("ownerId"),
					"GW",
					rs.getDate("c.date").toLocalDate(),
					rs.getString("c.comment"),
					rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
					rs.getTimestamp("c.created").toLocalDateTime()
				);
				LOGGER.debug("processResults_MySQL(): extra comment is: {}", tempComment);
				gw = new Groundwork(gw, tempComment);
			} else {
				if (gw != null) {
					retList.add(gw);
				}
				// wasNull on the comment id shows whether the left join found any comment for this
				// groundwork. With no match every comment column is null, so only the groundwork
				// fields are used.
				final int commentId = rs.getInt("c.commentId");
				if (rs.wasNull()) {
					gw = new Groundwork(
						groundWorkId,
						activityId,
						plantSpeciesId,
						plantVarietyId,
						locationId,
						date,
						quantity,
						lastUpdated,
						created
					);
				} else {
					final Comment tempComment = new Comment(commentId,
						groundWorkId,
						"GW",
						rs.getDate("c.date").toLocalDate(),
						rs.getString("c.comment"),
						rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c.created").toLocalDateTime()
					);
					LOGGER.debug("processResults_MySQL(): first comment is: {}", tempComment);
					gw = new Groundwork(
							groundWorkId,
							activityId,
							plantSpeciesId,
							plantVarietyId,
							locationId,
							date,
							quantity,
							lastUpdated,
							created,
							tempComment
					);
				}
			}
		}
		// add in the last one if not null
		if (gw != null) {
			retList.add(gw);
		}
		LOGGER.traceExit(msg);
		return retList;
	}

	/**
	 * Convert ResultSet into List(IGroundwork) hsqldb version
	 * 
	 * @param rs ResultSet
	 * @return List&lt;IGroundwork&gt;
	 * @throws SQLException if DB connector has an exception
	 */
	private List<IGroundwork> processResults_hsqldb(final ResultSet rs) throws SQLException {
		final EntryMessage msg = LOGGER.traceEntry("processResults_hsqldb()");

		final List<IGroundwork> retList = new ArrayList<>();
		Groundwork gw = null;
		// Same grouping as processResults_MySQL, reading the comment columns under the c_ aliases
		// set by buildSQL_hsqldb.
		while (rs.next()) {
			final int groundWorkId = rs.getInt("groundwork.groundWorkId");
			final int activityId = rs.getInt("groundwork.activityId");
			// As in the MySQL version, each wasNull check must follow its own getInt to map SQL
			// NULL to a null Integer rather than 0.
			final int plantSpeciesIdI = rs.getInt("groundwork.plantSpeciesId");
			final Integer plantSpeciesId = rs.wasNull() ? null : plantSpeciesIdI;
			final int plantVarietyIdI = rs.getInt("groundwork.plantVarietyId");
			final Integer plantVarietyId = rs.wasNull() ? null : plantVarietyIdI;
			final int locationIdI = rs.getInt("groundwork.locationId");
			final Integer locationId = rs.wasNull() ? null : locationIdI;
			final LocalDate date = rs.getDate("date").toLocalDate();
			final String quantity = rs.getString("groundwork.quantity");
			final LocalDateTime lastUpdated = rs.getTimestamp("groundwork.lastUpdated").toLocalDateTime();
			final LocalDateTime created = rs.getTimestamp("groundwork.created").toLocalDateTime();

			LOGGER.debug("groundWorkId: {}, activityId: {}, plantSpeciesId: {}, plantVarietyId: {}, locationId: {}, date: {}, quantity: {}, lastUpdated: {}, created: {}"
					, groundWorkId, activityId, plantSpeciesId, plantVarietyId, locationId, date, quantity, lastUpdated, created);
			
			// A further row for the same groundwork carries only another comment, which is folded
			// into a new Groundwork together with the previous one.
			if (gw != null && groundWorkId == gw.getId()) {
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", gw);
				final Comment tempComment = new Comment(
					rs.getInt("c_commentId"),
					rs.getInt("c_ownerId"),
					"GW",
					rs.getDate("c_date").toLocalDate(),
					rs.getString("c_comment"),
					rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
					rs.getTimestamp("c_created").toLocalDateTime()
				);
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", tempComment);
				gw = new Groundwork(gw, tempComment);
			} else {
				if (gw != null) {
					retList.add(gw);
				}
				// A null c_commentId means the left join matched no comment for this groundwork.
				final int commentId = rs.getInt("c_commentId");
				if (rs.wasNull()) {
					gw = new Groundwork(
						groundWorkId,
						activityId,
						plantSpeciesId,
						plantVarietyId,
						locationId,
						date,
						quantity,
						lastUpdated,
						created
					);
				} else {
					final Comment tempComment = new Comment(commentId,
						groundWorkId,
						"GW",
						rs.getDate("c_date").toLocalDate(),
						rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime()
					);
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", tempComment);
					gw = new Groundwork(
							groundWorkId,
							activityId,
							plantSpeciesId,
							plantVarietyId,
							locationId,
							date,
							quantity,
							lastUpdated,
							created,
							tempComment
					);
				}
			}
		}
		// add in the last one if not null
		if (gw != null) {
			retList.add(gw);
		}
		LOGGER.traceExit(msg);
		return retList;
	}

	/**
	 * Convert ResultSet into List(IGroundwork) MSSQLServer version
	 * 
	 * @param rs ResultSet
	 * @return List&lt;IGroundwork&gt;
	 * @throws SQLException if DB connector has an exception
	 */
	private List<IGroundwork> processResults_MSSQLServer(final ResultSet rs) throws SQLException {
		final EntryMessage msg = LOGGER.traceEntry("processResults_MSSQLServer()");

		final List<IGroundwork> retList = new ArrayList<>();
		Groundwork gw = null;
		// Same grouping as the other processors. Every column is read by the d_ or c_ label
		// assigned in buildSQL_MSSQLServer.
		while (rs.next()) {
			final int groundWorkId = rs.getInt("d_groundWorkId");
			final int activityId = rs.getInt("d_activityId");
			final int plantSpeciesIdI = rs.getInt("d_plantSpeciesId");
			final Integer plantSpeciesId = rs.wasNull() ? null : plantSpeciesIdI;
			final int plantVarietyIdI = rs.getInt("d_plantVarietyId");
			final Integer plantVarietyId = rs.wasNull() ? null : plantVarietyIdI;
			final int locationIdI = rs.getInt("d_locationId");
			final Integer locationId = rs.wasNull() ? null : locationIdI;
			final LocalDate date = rs.getDate("d_date").toLocalDate();
			final String quantity = rs.getString("d_quantity");
			final LocalDateTime lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
			final LocalDateTime created = rs.getTimestamp("d_created").toLocalDateTime();

			LOGGER.debug("groundWorkId: {}, activityId: {}, plantSpeciesId: {}, plantVarietyId: {}, date: {}, lastUpdated: {}, created: {}"
					, groundWorkId, activityId, plantSpeciesId, plantVarietyId, date, lastUpdated, created);
			
			// Consecutive rows with the same d_groundWorkId differ only in their comment columns,
			// so only those are read here.
			if (gw != null && groundWorkId == gw.getId()) {
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", gw);
				final Comment tempComment = new Comment(
					rs.getInt("c_commentId"),
					rs.getInt("c_ownerId"),
					"GW",
					rs.getDate("c_date").toLocalDate(),
					rs.getString("c_comment"),
					rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
					rs.getTimestamp("c_created").toLocalDateTime()
				);
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", tempComment);
				gw = new Groundwork(gw, tempComment);
			} else {
				if (gw != null) {
					retList.add(gw);
				}
				// A null c_commentId marks a groundwork without comments; otherwise the first
				// comment is attached as the object is created.
				final int commentId = rs.getInt("c_commentId");
				if (rs.wasNull()) {
					gw = new Groundwork(
						groundWorkId,
						activityId,
						plantSpeciesId,
						plantVarietyId,
						locationId,
						date,
						quantity,
						lastUpdated,
						created
					);
				} else {
					final Comment tempComment = new Comment(commentId,
						groundWorkId,
						"GW",
						rs.getDate("c_date").toLocalDate(),
						rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime()
					);
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", tempComment);
					gw = new Groundwork(
							groundWorkId,
							activityId,
							plantSpeciesId,
							plantVarietyId,
							locationId,
							date,
							quantity,
							lastUpdated,
							created,
							tempComment
					);
				}
			}
		}
		// add in the last one if not null
		if (gw != null) {
			retList.add(gw);
		}
		LOGGER.traceExit(msg);
		return retList;
	}

	/**
	 * Load all plantspecies required to resolve the groundworks in the cache into the cache
	 * 
	 * @throws GNDBException if there is a GNDBException 
	 */
	private void populatePlantSpecies(final List<IGroundwork> groundworks, final boolean all) throws GNDBException {
		final EntryMessage msg = LOGGER.traceEntry("populatePlantSpecies()");
		
		// For a full groundwork fetch every species is loaded at once instead of listing ids.
		if (all) {
			new PlantSpeciesLister().fetch();
			return;
		} else {
			// Collects the distinct species ids of the returned rows, dropping nulls and values of
			// zero or below; for example ids 5, null, 5, 8 give [5, 8]. No query runs when the
			// array is empty. The cast holds because the result processors build only Groundwork
			// objects.
			final int[] psIds = groundworks.stream().map(g -> ((Groundwork)g).getPlantSpeciesId()).filter(Objects::nonNull).mapToInt(Integer::intValue).filter(k -> k > 0).distinct().toArray();
			if (psIds.length > 0) {
				new PlantSpeciesLister().id(psIds).fetch();
			}
		}

		LOGGER.traceExit(msg);
	}

	/**
	 * Load all groundworkactivity into cache
	 * 
	 * @throws GNDBException if there is a GNDBException 
	 */
	private void populateGroundworkActivity() throws GNDBException {
		final EntryMessage msg = LOGGER.traceEntry("populateGroundworkActivity()");
		
		// Activities are loaded in full on every fetch, filtered or not, whatever rows were
		// returned.
		new GroundworkActivityLister().load();
		
		LOGGER.traceExit(msg);
	}
	
	/**
	 * Load all planvarietys required to resolve the groundworks in the cache into the cache
	 * 
	 * @throws GNDBException if there is a GNDBException 
	 */
	private void populatePlantVariety(final List<IGroundwork> groundworks, final boolean all) throws GNDBException {
		final EntryMessage msg = LOGGER.traceEntry("populatePlantVariety()");
		
		if (all) {
			new PlantVarietyLister().fetch();
			return;
		} else {
			// Same id collection as for species: distinct, non-null, positive variety ids, with
			// the lister skipped when none remain.
			final int[] pvIds = groundworks.stream().map(g -> ((Groundwork)g).getPlantVarietyId()).filter(Objects::nonNull).mapToInt(Integer::intValue).filter(k -> k > 0).distinct().toArray();
			if (pvIds.length > 0) {
				new PlantVarietyLister().id(pvIds).fetch();
			}
		}

		LOGGER.traceExit(msg);
	}
	
	/** 
	 * Clear the Groundwork cache
	 * 
	 */
	void clear() {
		// Emptying the cache also clears the completeness flag, so an unfiltered fetch must run
		// again before the cache counts as full.
		MySQLCache.cacheGroundwork.clear();
		MySQLCache.completeGroundwork = false;
	}
	
	/**
	 * Set IDs to fetch
	 * 
	 * @param ids IDs that are selected
	 * 
	 * @return this IGroundworkLister
	 */
	GroundworkLister id(final int... ids) {
		// The |= leaves useWhere unchanged if the handler reports it is unused after this call,
		// and never lowers a flag raised by another filter.
		this.useGroundwork.id(ids);
		this.useWhere |= this.useGroundwork.isUsed();
		return this;
	}

	/**
	 * Add IGroundwork to filter
	 * 
	 * @param groundworks IGroundwork arguments
	 * 
	 * @return this IGroundworkLister
	 */
	@Override
	public IGroundworkLister groundwork(final IGroundwork... groundworks) {
		// Same pattern as id: the handler takes the items, and useWhere is raised only if the
		// handler now reports it is used.
		this.useGroundwork.item(groundworks);
		this.useWhere |= this.useGroundwork.isUsed();
		return this;
	}

	/**
	 * Add IGroundwork to filter
	 * 
	 * @param groundworks List&lt;IGroundwork&gt;s
	 * 
	 * @return this IGroundworkLister
	 */
	@Override
	public IGroundworkLister groundwork(final List<IGroundwork> groundworks) {
		this.useGroundwork.item(groundworks);
		this.useWhere |= this.useGroundwork.isUsed();
		return this;
	}

	/**
	 * Add IPlantSpecies to filter
	 * 
	 * @param plantSpecies IPlantSpecies arguments
	 * 
	 * @return this IGroundworkLister
	 */
	@Override
	public IGroundworkLister plantSpecies(final IPlantSpecies... plantSpecies) {
		// Species and variety filters are combined with or in the query, not with and.
		this.usePlantSpecies.item(plantSpecies);
		this.useWhere |= this.usePlantSpecies.isUsed();
		return this;
	}

	/**
	 * Add IPlantSpecies to filter
	 * 
	 * @param plantSpecies List&lt;IPlantSpecies&gt;s
	 * 
	 * @return this IGroundworkLister
	 */
	@Override
	public IGroundworkLister plantSpecies(final List<IPlantSpecies> plantSpecies) {
		this.usePlantSpecies.item(plantSpecies);
		this.useWhere |= this.usePlantSpecies.isUsed();
		return this;
	}

	/**
	 * Add IGroundworkActivity to filter
	 * 
	 * @param groundworkActivity IGroundworkActivity arguments
	 * 
	 * @return this IGroundworkLister
	 */
	@Override
	public IGroundworkLister groundworkActivity(final IGroundworkActivity... groundworkActivity) {
		// The activity filter is joined with and to every other clause.
		this.useActivity.item(groundworkActivity);
		this.useWhere |= this.useActivity.isUsed();
		return this;
	}

	/**
	 * Add IGroundworkActivity to filter
	 * 
	 * @param groundworkActivity List&lt;IGroundworkActivity&gt;s
	 * 
	 * @return this IGroundworkLister
	 */
	@Override
	public IGroundworkLister groundworkActivity(final List<IGroundworkActivity> groundworkActivity) {
		this.useActivity.item(groundworkActivity);
		this.useWhere |= this.useActivity.isUsed();
		return this;
	}

	/**
	 * Add IPlantVariety to filter
	 * 
	 * @param plantVariety IPlantVariety argument
	 * 
	 * @return this IGroundworkLister
	 */
	@Override
	public IGroundworkLister plantVariety(final IPlantVariety... plantVariety) {
		// Ignored at build time if requireNoPlant has also been called; the variety handler is
		// then cleared without being written.
		this.usePlantVariety.item(plantVariety);
		this.useWhere |= this.usePlantVariety.isUsed();
		return this;
	}

	/**
	 * Add IPlantVariety to filter
	 * 
	 * @param plantVariety List&lt;IPlantVariety&gt;s
	 * 
	 * @return this IGroundworkLister
	 */
	@Override
	public IGroundworkLister plantVariety(final List<IPlantVariety> plantVariety) {
		this.usePlantVariety.item(plantVariety);
		this.useWhere |= this.usePlantVariety.isUsed();
		return this;
	}

	/**
	 * Only work without any Plant (not worked on plant species or a variety)
	 * 
	 * @return this IGroundworkLister
	 */
	@Override
	public IGroundworkLister requireNoPlant() {
		// useWhere is set directly because there is no handler to ask. At build time this flag
		// overrides any species or variety filter.
		this.forceNoPlant = true;
		this.useWhere = true;
		return this;
	}

	/**
	 * Add ILocation to filter
	 * 
	 * @param locations ILocation argument
	 * 
	 * @return this IGroundworkLister
	 */
	@Override
	public IGroundworkLister location(final ILocation... locations) {
		// Locations narrow the result with and, like the activity filter.
		this.useLocation.item(locations);
		this.useWhere |= this.useLocation.isUsed();
		return this;
	}

	/**
	 * Add ILocation to filter
	 * 
	 * @param locations List&lt;ILocation&gt;s
	 * 
	 * @return this IGroundworkLister
	 */
	@Override
	public IGroundworkLister location(final List<ILocation> locations) {
		this.useLocation.item(locations);
		this.useWhere |= this.useLocation.isUsed();
		return this;
	}

	/**
	 * Groundwork must be on or after this date
	 * 
	 * @param fromDate earliest LocalDate of the work
	 * 
	 * @return this IGroundworkLister
	 */
	@Override
	public IGroundworkLister fromDate(final LocalDate fromDate) {
		// A null date is ignored, leaving any earlier from-date and its flag as they were.
		if (fromDate == null) {
			return this;
		}
		this.fromDate = fromDate;
		this.useFromDate = true;
		this.useWhere = true;
		return this;
	}

	/**
	 * Groundwork must be on or before this date
	 * 
	 * @param toDate latest LocalDate of the work
	 * 
	 * @return this IGroundworkLister
	 */
	@Override
	public IGroundworkLister toDate(final LocalDate toDate) {
		// A null date is ignored, leaving any earlier to-date and its flag as they were.
		if (toDate == null) {
			return this;
		}
		this.toDate = toDate;
		this.useToDate = true;
		this.useWhere = true;
		return this;
	}
	
	/**
	 * Dump the Groundwork database to a file
	 * 
	 * @param builderFactory JsonBuilderFactory
	 * 
	 * @param writerFactory JsonWriterFactory
	 * 
	 * @param path File output directory
	 * 
	 * @throws GNDBException if there is a GNDBException 
	 */
	void toJson(final JsonBuilderFactory builderFactory, final JsonWriterFactory writerFactory, final File path) throws GNDBException {
		// Clearing useWhere makes fetch run unfiltered and mark the cache complete. Filters armed
		// beforehand are neither written nor cleared, so they stay set for a later fetch.
		this.useWhere = false;
		fetch();
		final JsonArrayBuilder values = builderFactory.createArrayBuilder();
		// Values come from the cache, not from fetch's return value. Because fetch uses
		// putIfAbsent, an object cached earlier under a key is the one written.
		for (final IGroundwork gw: MySQLCache.cacheGroundwork.values()) {
			values.add(((Groundwork)gw).toJson(builderFactory));
		}
		// The wrapper object labels the dump mode and the class name alongside the values array.
		final JsonObjectBuilder job = builderFactory.createObjectBuilder();
		job.add("JsonMode", "DUMP");
		job.add("JsonNBClass", "Groundwork");
		job.add("values", values);
		
		// The file is always named Groundwork.json in the given directory and is overwritten, not
		// appended to. An IOException is logged and rethrown as a GNDBException.
		try (final JsonWriter writer = writerFactory.createWriter(new FileWriter(new File(path, "Groundwork.json"), false))) {
			writer.writeObject(job.build());
		} catch (IOException ex) {
			LOGGER.error("toJson(): IOException", ex);
			throw new GNDBException(ex);
		}
	}

}
