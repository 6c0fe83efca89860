/*
 * Builds lifecycle analyses. For the chosen locations, plant species or varieties, and an optional
 * date range, it gathers the matching husbandry, groundwork and affliction event entries, follows
 * storylineindex to the storylines they belong to, and returns the entries paired with the root of
 * any storyline that holds them. fetch opens a connection and hands its statement to a per-RDBMS
 * method, which fills session temporary tables in a fixed order (locns, husb, story, child,
 * story2) and reads a final join. fetch then looks up the referenced entries through their own
 * listers. The filter setters store their state in the key handlers and date fields, which the
 * query builders read; the date flags are cleared after each query is built, while the other
 * filters stay set.
 */
package uk.co.ixvotro.mysql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;
import org.apache.logging.log4j.util.Supplier;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.ILifecycleAnalysis;
import uk.co.ixvotro.spi.ILifecycleAnalysisLister;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * Concrete class to query an RDBMS and build a list of {@link ILifecycleAnalysis} instances
 * based on the plant species, plant variety, location and date parameters, each of which is
 * "included" in the query only if user calls the corresponding
 * method.
 */
final class LifecycleAnalysisLister implements ILifecycleAnalysisLister {

	private final static Logger LOGGER = LogManager.getLogger();

	/**
	 * Id filters for the three keyed parameters, each built with the name of the column its clause
	 * tests; isUsed() tells the query builders whether a filter was chosen. Nothing here resets
	 * them, so a reused lister keeps these filters from one fetch to the next.
	 */
	private final DBKeyHandler<IPlantSpecies> usePlantSpecies = new DBKeyHandler<>( "plantSpeciesId" );
	private final DBKeyHandler<IPlantVariety> usePlantVariety = new DBKeyHandler<>( "plantVarietyId" );
	private final DBKeyHandler<ILocation> useLocation = new DBKeyHandler<>( "locationId" );
	/**
	 * Date flags: each is set only by a non-null fromDate or toDate call, and each query method
	 * clears both after building the husb query, so a date limits only the next fetch.
	 */
	private boolean useFromDate = false;
	private boolean useToDate = false;
	/**
	 * Turns true once any filter is chosen and is never set back to false.
	 */
	private boolean useWhere = false;

	/**
	 * Read only while the matching flag is true; written into the SQL as LocalDate.toString() text
	 * (yyyy-MM-dd) between single quotes.
	 */
	private LocalDate fromDate;
	private LocalDate toDate;

	/**
	 * Runs the whole analysis on one fresh connection and returns the rows. It returns an empty
	 * list when the join found nothing or when no location, species or variety filter was set, so
	 * dates alone never start a query. An SQLException is logged and rethrown as a GNDBException
	 * that carries its error code and SQL state.
	 */
	@Override
	public List<ILifecycleAnalysis> fetch() throws GNDBException {

		EntryMessage em = LOGGER.traceEntry( "fetch(): usePlantSpecies: {}, usePlantVariety: {}, useLocation: {}", usePlantSpecies.isUsed(), usePlantVariety.isUsed(), useLocation.isUsed() );

		// fetch() is only useful if one of those is true; if not, return empty list
		if ( !useLocation.isUsed() && !usePlantSpecies.isUsed() && !usePlantVariety.isUsed() ) {
			return Collections.emptyList();
		}

		final List<ILifecycleAnalysis> lifecycleAnalyses = new ArrayList<>();

		// Every temporary table is made through this one statement, so all of them belong to this
		// connection's session; try-with-resources closes both when the block ends.
		try ( final Connection connection = DBConnection.getConnection(); Statement stmt = connection.createStatement() ) {

			// With auto-commit off, the long chain of create, insert and delete statements forms
			// one transaction, which the commit below ends.
			connection.setAutoCommit( false );

			// because of differences between RDBMSes, temporary relations have to be treated differently/uniquely
			switch ( DBConnection.DB_IN_USE ) {
				// MariaDB and MySQL share one method, which checks DB_IN_USE itself where their
				// syntax differs.
				case MariaDB:
				case MySQL:
					lifecycleAnalyses.addAll( runQuery_MySQL( stmt ) );
					break;

				case hsqldb:
					lifecycleAnalyses.addAll( runQuery_hsqldb( stmt ) );
					break;

				case MSSQLServer:
					lifecycleAnalyses.addAll( runQuery_MSSQLServer( stmt ) );
					break;

				// Any other RDBMS fails here, before any SQL has run.
				default:
					LOGGER.error( "fetch(): no known rdbms" );
					throw new GNDBException( new IllegalStateException( "HusbandryLister: fetch(): no known RDBMS" ) );
			}

			// Reached only after the query method has read its result set.
			connection.commit();

		} catch ( SQLException ex ) {

			LOGGER.error( "fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(), ex.getSQLState(), ex.getMessage() );
			throw new GNDBException( ex, ex.getErrorCode(), ex.getSQLState() );
		}

		// No rows means there is nothing for the three follow-up lookups to fetch.
		if ( lifecycleAnalyses.isEmpty() ) {

			return Collections.emptyList();
		}

		// These lookups run after the connection above has been closed, each on its own lister.
		populateAfflictionEvent( lifecycleAnalyses );
		populateHusbandry( lifecycleAnalyses );
		populateGroundwork( lifecycleAnalyses );

		LOGGER.traceExit( em );

		return lifecycleAnalyses;
	}

	/**
	 * HSQLDB version of the analysis. Tables are declared as local temporary tables with 'on
	 * commit preserve rows', so their rows outlive a commit within the session. locns holds the
	 * chosen locations and all their sub-locations, and husb holds the matching entries. story
	 * holds their storyline links, child holds the entries that have a parent, and story2 holds
	 * every link under each storyline root. The last select joins husb to story2.
	 */
	private List<ILifecycleAnalysis> runQuery_hsqldb( Statement stmt ) throws SQLException {

		final EntryMessage em = LOGGER.traceEntry( "runQuery_hsqldb()", new Supplier<?>[0] );

		final List<ILifecycleAnalysis> lifecycleAnalyses = new ArrayList<>();
		StringBuilder sb1;
		final StringBuilder sb2;

		// collect the selected locations and all their sub-locations
		if ( useLocation.isUsed() ) {

			// locns exists only when a location filter is set, and every later reference to it
			// sits behind the same test.
			final String ltt = "declare local temporary table locns(locationId INTEGER) on commit preserve rows;";
			LOGGER.debug( "query_loc_1: {}", ltt );
			stmt.execute( ltt );

			// With location ids 3 and 7 the loop builds 'values( row(3),  row(7), '. Cutting the
			// last two characters and adding ' )' then gives 'values( row(3),  row(7) )'.
			sb1 = new StringBuilder( "values(" );

			for ( int locationId : useLocation.getIds() ) {
				sb1.append( " row(" ).append( locationId ).append( "), " );
			}
			String substring = sb1.toString().substring( 0, sb1.length() - 2 ) + " )";
			// The recursive query seeds locrec with the chosen ids and keeps adding each location
			// whose parentLocationId is already in locrec, so locns receives every chosen location
			// and its whole subtree. UNION, not UNION ALL, discards repeated rows.
			sb2 = new StringBuilder( "insert into locns(locationId) with recursive locrec (locationId) as (" + substring
					+ " union select locationId from location, locrec where locrec.locationId = location.parentLocationId) select locationId from locrec;"
			);
			LOGGER.debug( "query_loc: {}", sb2.toString() );
			stmt.execute( sb2.toString() );
			LOGGER.debug( "after query_loc" );
		}

		// id plus type ('HU', 'GW' or 'AE') identifies an entry across the three source tables.
		// targetLocation stays FALSE unless the location branch below refills the table.
		final String sql3 = "declare local temporary table husb (id INTEGER, type varchar(3), plantSpeciesId INTEGER, plantVarietyId INTEGER, locationId INTEGER, targetLocation BOOLEAN DEFAULT FALSE, date DATE) on commit preserve rows;";
		LOGGER.debug( "query_1: {}", sql3 );
		ResultSet rs = stmt.executeQuery( sql3 );

		// Tells whether the current select still lacks its WHERE: the first condition appended
		// gets ' where ', later ones get ' and ', and each append sets it to false.
		boolean needs_where = true;
		sb1 = new StringBuilder( "insert into husb " );
		// One insert holds three selects, one per entry table, joined by UNION; the bracket opened
		// here is closed after the last date test.
		sb1.append( " (select husbandryId, 'HU', plantSpeciesId, plantVarietyId, locationId, FALSE, date from husbandry as d " );

		if ( useLocation.isUsed() ) {

			if ( needs_where ) {
				sb1.append( " where " );
			}
			else {
				sb1.append( " and " );
			}
			// Restricts entries to the chosen locations and their sub-locations gathered in locns.
			sb1.append( "d.locationId in (select locationId from locns) " );
			needs_where = false;
		}

		// Adds the species or variety condition for alias d and takes back the updated
		// needs_where.
		needs_where = plantSubquery( sb1, needs_where, "d" );

		if ( useFromDate ) {
			if ( needs_where ) {
				sb1.append( " where " );
			}
			else {
				sb1.append( " and " );
			}
			// With both dates set the select keeps entries whose dates lie in the closed range;
			// either bound alone leaves the other side open.
			sb1.append( " d.date >= '" ).append( fromDate ).append( "'" );
			needs_where = false;
		}

		if ( useToDate ) {
			if ( needs_where ) {
				sb1.append( " where " );
			}
			else {
				sb1.append( " and " );
			}
			sb1.append( " d.date <= '" ).append( toDate ).append( "'" );
			needs_where = false;
		}

		// Reset because the groundwork select is a separate UNION arm and needs its own WHERE; its
		// alias d1 keeps its columns apart from the first arm.
		needs_where = true;
		sb1.append( " union select groundworkId, 'GW', plantSpeciesId, plantVarietyId, locationId, FALSE, date from groundwork as d1 " );

		if ( useLocation.isUsed() ) {

			if ( needs_where ) {
				sb1.append( " where " );
			}
			else {
				sb1.append( " and " );
			}
			sb1.append( "d1.locationId in (select locationId from locns) " );
			needs_where = false;
		}

		needs_where = this.plantSubquery( sb1, needs_where, "d1" );

		if ( useFromDate ) {
			if ( needs_where ) {
				sb1.append( " where " );
			}
			else {
				sb1.append( " and " );
			}
			sb1.append( " d1.date >= '" ).append( fromDate ).append( "'" );
			needs_where = false;
		}

		if ( useToDate ) {
			if ( needs_where ) {
				sb1.append( " where " );
			}
			else {
				sb1.append( " and " );
			}
			sb1.append( " d1.date <= '" ).append( toDate ).append( "'" );
			needs_where = false;
		}

		// Same reset for the affliction event arm, which uses alias d2.
		needs_where = true;
		sb1.append( " union select afflictionEventId, 'AE', plantSpeciesId, plantVarietyId, locationId, FALSE, date from afflictionevent as d2 " );

		if ( useLocation.isUsed() ) {

			if ( needs_where ) {
				sb1.append( " where " );
			}
			else {
				sb1.append( " and " );
			}
			sb1.append( "d2.locationId in (select locationId from locns) " );
			needs_where = false;
		}

		needs_where = this.plantSubquery( sb1, needs_where, "d2" );

		if ( useFromDate ) {
			if ( needs_where ) {
				sb1.append( " where " );
			}
			else {
				sb1.append( " and " );
			}
			sb1.append( " d2.date >= '" ).append( fromDate ).append( "'" );
			needs_where = false;
		}

		if ( useToDate ) {
			if ( needs_where ) {
				sb1.append( " where " );
			}
			else {
				sb1.append( " and " );
			}
			sb1.append( " d2.date <= '" ).append( toDate ).append( "'" );
			needs_where = false;
		}

		// Closes the bracket opened after 'insert into husb'. The date flags are cleared only now,
		// after all three arms have used them.
		sb1.append( ");" );
		useToDate = false;
		useFromDate = false;
		LOGGER.debug( "query_2: {}", sb1.toString() );
		rs = stmt.executeQuery( sb1.toString() );

		// story collects the storylineindex rows that concern the husb entries.
		final String sql4 = "declare local temporary table story (ancestorId integer, ancestorType varchar(3), descendantId integer, descendantType varchar(3), depth integer) on commit preserve rows;";
		LOGGER.debug( "query_3: {}", sql4 );
		rs = stmt.executeQuery( sql4 );

		String sql = "";
		if ( !useLocation.isUsed() ) {

			// Without a location filter, story gets each storylineindex row whose descendant is a
			// husb entry, except rows whose ancestor type is 'PI'.
			sql = "insert into story "
					+ "(select ancestorId, ancestorType, descendantId, descendantType, depth from storylineindex where (descendantId, descendantType) in (select id, type from husb) and ancestorType != 'PI' );";
			LOGGER.debug( "query_3a: {}", sql );
			rs = stmt.executeQuery( sql );
		}
		else {
			// With a location filter, rows whose ancestor is a husb entry are taken as well, so
			// the storylines are followed both up and down from the entries at the chosen
			// locations.
			sql = "insert into story "
					+ "(select ancestorId, ancestorType, descendantId, descendantType, depth from storylineindex where  ( (descendantId, descendantType) in (select id, type from husb)  OR (ancestorId,ancestorType) in (select id, type from husb) )  AND ancestorType != 'PI' );";
			LOGGER.debug( "query_3a: {}", sql );
			rs = stmt.executeQuery( sql );

			LOGGER.debug( "about to delete (husb)" );
			// husb is emptied and refilled with every entry named in story as ancestor or
			// descendant, taken from the three entry tables with no location, plant or date test.
			// targetLocation now records whether each entry's location is in locns, which marks
			// the entries inside the chosen area.
			stmt.execute( "delete from husb;" );

			sql = "insert into husb "
					+ " (select distinct husbandryId, 'HU', plantSpeciesId, plantVarietyId, locationId, (locationId in (select * from locns)), date from husbandry as d "
					+ " where (d.husbandryId in (select descendantId from story where descendantType = 'HU')) OR (d.husbandryId in (select ancestorId from story where ancestorType = 'HU')) )";
			LOGGER.debug( "query_3b: {}", sql );
			rs = stmt.executeQuery( sql );

			sql = "insert into husb "
					+ " (select distinct groundworkId, 'GW', plantSpeciesId, plantVarietyId, locationId, (locationId in (select * from locns)), date from groundwork as d "
					+ " where (d.groundworkId in (select descendantId from story where descendantType = 'GW')) OR (d.groundworkId in (select ancestorId from story where ancestorType = 'GW')) )";
			LOGGER.debug( "query_3b2: {}", sql );
			rs = stmt.executeQuery( sql );

			sql = "insert into husb "
					+ " (select distinct afflictionEventId, 'AE', plantSpeciesId, plantVarietyId, locationId, (locationId in (select * from locns)), date from afflictionevent as d "
					+ " where (d.afflictionEventId in (select descendantId from story where descendantType = 'AE')) OR (d.afflictionEventId in (select ancestorId from story where ancestorType = 'AE')) )";
			LOGGER.debug( "query_3b3: {}", sql );
			rs = stmt.executeQuery( sql );

			LOGGER.debug( "about to delete (story)" );
			stmt.execute( "delete from story;" );

			// story is rebuilt from descendant matches only, now over the widened husb.
			sql = "insert into story "
					+ "(select ancestorId, ancestorType, descendantId, descendantType, depth from storylineindex where (descendantId, descendantType) in (select id, type from husb) and ancestorType != 'PI' );";
			LOGGER.debug( "query_3c: {}", sql );
			rs = stmt.executeQuery( sql );
		}

		final String sql5 = "declare local temporary table child (descendantId integer, descendantType varchar(3));";
		LOGGER.debug( "query_4: {}", sql5 );
		rs = stmt.executeQuery( sql5 );

		// child lists every entry that is a descendant at depth above zero, that is, every entry
		// with some ancestor in the index.
		final String sql6 = "insert into child (select distinct descendantId, descendantType from  story where depth>0);";
		LOGGER.debug( "query_4a: {}", sql6 );
		rs = stmt.executeQuery( sql6 );

		// This deletes every story row with depth above zero and leaves rows only for entries that
		// have no ancestor, so ancestorId and ancestorType in story now name the storyline roots.
		// For example, rows (A,A,0), (A,B,1) and (B,B,0) leave only (A,A,0), because B is in
		// child.
		final String sql7 = "delete from story where (descendantId, descendantType) in (select descendantId, descendantType from child);";
		LOGGER.debug( "query_5: {}", sql7 );
		rs = stmt.executeQuery( sql7 );

		final String sql8 = "declare local temporary table story2 (ancestorId integer, ancestorType varchar(3), descendantId integer, descendantType varchar(3), depth integer);";
		LOGGER.debug( "query_6: {}", sql8 );
		rs = stmt.executeQuery( sql8 );

		// story2 receives every storylineindex row under those roots, at any depth.
		final String sql9 = "insert into story2 (select ancestorId, ancestorType, descendantId, descendantType, depth from storylineindex where (ancestorId, ancestorType) in (select ancestorId, ancestorType from story));";
		LOGGER.debug( "query_6a: {}", sql9 );
		rs = stmt.executeQuery( sql9 );

		// The left join keeps husb entries that have no story2 row, and their story2 columns come
		// back NULL. An entry that lies under several roots appears once per root. Rows are
		// grouped by root, then ordered by depth and date.
		String sql10 = "select husb.*, story2.* from husb left join story2 on (husb.type=story2.descendantType AND husb.id=story2.descendantId) order by story2.ancestorId, story2.ancestorType, story2.depth, husb.date;";
		LOGGER.debug( "query_7: {}", sql10 );
		rs = stmt.executeQuery( sql10 );

		lifecycleAnalyses.addAll( processResults_hsqldb( rs ) );
		// Commit sent as SQL text on the same session; fetch later commits again through the
		// connection.
		rs = stmt.executeQuery( "commit;" );

		LOGGER.traceExit( em );

		return lifecycleAnalyses;
	}

	/**
	 * Appends the species and/or variety condition for the given table alias and returns the new
	 * needs_where: false once a condition was appended, or the value passed in when neither filter
	 * is set. With both set, the two clauses are ORed inside brackets. For example, with
	 * needs_where true and alias d it appends ' where  ( ', the species clause, ' or ', the
	 * variety clause and ' ) ', so an entry may match either filter while AND still binds it to
	 * the location and date tests.
	 */
	private boolean plantSubquery( StringBuilder sb, boolean needs_where, String alias ) {

		if ( usePlantSpecies.isUsed() || usePlantVariety.isUsed() ) {

			if ( needs_where ) {
				sb.append( " where " );
			}
			else {
				sb.append( " and " );
			}

			if ( usePlantSpecies.isUsed() && usePlantVariety.isUsed() ) {
				sb.append( " ( " );
			}

			if ( usePlantSpecies.isUsed() ) {
				sb.append( usePlantSpecies.getSQLClause( alias ) );
				needs_where = false;
			}
			if ( usePlantSpecies.isUsed() && usePlantVariety.isUsed() ) {
				sb.append( " or " );
			}
			if ( usePlantVariety.isUsed() ) {
				sb.append( usePlantVariety.getSQLClause( alias ) );
				needs_where = false;
			}
			if ( usePlantSpecies.isUsed() && usePlantVariety.isUsed() ) {
				sb.append( " ) " );
			}
		}
		return needs_where;
	}

	/**
	 * Turns each row of the final join into a LifecycleAnalysis, reading columns by
	 * table-qualified name (husb.x, story2.x); the MySQL path calls it too. The entry id goes into
	 * the field that matches its type, and the other two ids stay 0. A row of any other type makes
	 * the method return an empty list, dropping the rows already read.
	 */
	private List<ILifecycleAnalysis> processResults_hsqldb( ResultSet rs ) throws SQLException {

		final EntryMessage em = LOGGER.traceEntry( "processResults_hsqldb()", new Supplier<?>[0] );

		final List<ILifecycleAnalysis> lifecycleAnalyses = new ArrayList<>();

		while ( rs.next() ) {

			LOGGER.debug( "in loop" );

			// getInt gives 0 for SQL NULL, so an entry with no story2 row gets ancestor id 0.
			final int ancestorId = rs.getInt( "story2.ancestorId" );
			final NotebookEntryType childType = NotebookEntryType.fromString( rs.getString( "husb.type" ) );
			final NotebookEntryType ancestorType = NotebookEntryType.fromString( rs.getString( "story2.ancestorType" ) );
			final int plantSpeciesId = rs.getInt( "husb.plantSpeciesId" );
			// wasNull reports on the column read last, so it must come right after this getInt. A
			// NULL variety becomes 0.
			final int tmpPlantVarietyId = rs.getInt( "husb.plantVarietyId" );
			final int plantVarietyId;
			if ( rs.wasNull() ) {
				plantVarietyId = 0;
			}
			else {
				plantVarietyId = tmpPlantVarietyId;
			}
			int husbandryId = 0;
			int afflictionEventId = 0;
			int groundworkId = 0;

			// Only HUSBANDRY, AFFLICTIONEVENT and GROUNDWORK are expected, since husb holds only
			// 'HU', 'AE' and 'GW' rows.
			switch ( childType ) {
				case HUSBANDRY:
					husbandryId = rs.getInt( "husb.id" );
					break;

				case AFFLICTIONEVENT:
					afflictionEventId = rs.getInt( "husb.id" );
					break;

				case GROUNDWORK:
					groundworkId = rs.getInt( "husb.id" );
					break;

				default:
					LOGGER.debug( "unknown descendant type: {}", childType );
					return Collections.emptyList();
			}
			final int locationId = rs.getInt( "husb.locationId" );
			final boolean targetLocation = rs.getBoolean( "husb.targetLocation" );
			// Converted directly, so every husb row needs a non-null date.
			final LocalDate date = rs.getDate( "husb.date" ).toLocalDate();

			LOGGER.debug( "childType: {}, ancestorId: {}, ancestorType: {}, husbandryId: {}, plantSpeciesId: {}, plantVarietyId: {}, afflictionEventId: {}, groundworkId: {}, locationId: {}, targetLocation: {}, date: {}", childType,
					ancestorId, ancestorType, husbandryId, plantSpeciesId, plantVarietyId, afflictionEventId, groundworkId, locationId, targetLocation, date );

			lifecycleAnalyses.add( new LifecycleAnalysis( date, ancestorId, ancestorType, plantSpeciesId, plantVarietyId, childType, husbandryId, afflictionEventId, groundworkId, locationId, targetLocation ) );
		}

		LOGGER.traceExit( em );
		return lifecycleAnalyses;
	}

	/**
	 * MySQL and MariaDB version of the same steps. Tables are made with CREATE TEMPORARY TABLE ...
	 * AS, husb is filled by three separate statements rather than one UNION, and the
	 * location-branch storyline lookups use joins. String literals written in double quotes, such
	 * as "PI", rely on the server treating double quotes as string delimiters.
	 */
	private List<ILifecycleAnalysis> runQuery_MySQL( Statement stmt ) throws SQLException {

		final EntryMessage em = LOGGER.traceEntry( "runQuery_MySQL()", new Supplier<?>[0] );

		final List<ILifecycleAnalysis> lifecycleAnalyses = new ArrayList<>();
		StringBuilder sb1;
		final StringBuilder sb2;

		// A pooled MariaDB connection keeps the temporary tables of an earlier analysis.
		stmt.execute( "drop temporary table if exists locns, husb, story, child, story2;" );

		if ( useLocation.isUsed() ) {

			sb1 = new StringBuilder( "values " );

			// MariaDB takes neither the ROW keyword here nor the with clause in brackets below.
			final boolean mariaDB = DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MariaDB;
			// With ids 3 and 7 this builds 'values  row(3),  row(7), ' on MySQL or 'values  (3),
			// (7), ' on MariaDB; the next line cuts off the trailing ', '.
			for ( int locationId : useLocation.getIds() ) {
				sb1.append( mariaDB ? " (" : " row(" ).append( locationId ).append( "), " );
			}

			String substring = sb1.toString().substring( 0, sb1.length() - 2 );

			// Creates locns from a recursive query over the chosen ids and their child locations.
			// UNION ALL keeps any repeated row, and the later IN tests give the same result either
			// way. On MySQL the WITH clause sits inside brackets.
			sb2 = new StringBuilder( "create temporary table locns(locationId INTEGER) as " + ( mariaDB ? "" : "(" ) + "with recursive locrec (locationId) as ( " + substring + " union all select location.locationId from location, locrec where locrec.locationId = location.parentlocationid) select locationId from locrec" + ( mariaDB ? "" : ")" ) + ";" );
			LOGGER.debug( "query_loc: {}", sb2.toString() );
			stmt.execute( sb2.toString() );
		}

		boolean needs_where = true;

		// husb takes its rows from the husbandry select, so that select must return columns in the
		// declared order: id, type, species, variety, location, targetLocation, date.
		sb1 = new StringBuilder( "create temporary table husb(id INTEGER, type VARCHAR(3), plantSpeciesId INTEGER, plantVarietyId INTEGER, locationId INTEGER, targetLocation BOOLEAN, date DATE) as " );
		sb1.append( " (select husbandryId as id, 'HU' as type, plantSpeciesId, plantVarietyId, locationId, FALSE as targetLocation, date from husbandry as d " );

		if ( useLocation.isUsed() ) {

			if ( needs_where ) {
				sb1.append( " where " );
			}
			else {
				sb1.append( " and " );
			}
			sb1.append( "d.locationId in (select locationId from locns) " );
			needs_where = false;
		}

		needs_where = plantSubquery( sb1, needs_where, "d" );

		if ( useFromDate ) {

			if ( needs_where ) {
				sb1.append( " where " );
			}
			else {
				sb1.append( " and " );
			}
			sb1.append( " d.date >= '" ).append( fromDate ).append( "'" );
			needs_where = false;
		}

		if ( useToDate ) {
			if ( needs_where ) {
				sb1.append( " where " );
			}
			else {
				sb1.append( " and " );
			}
			sb1.append( " d.date <= '" ).append( toDate ).append( "'" );
			needs_where = false;
		}

		sb1.append( ");" );
		LOGGER.debug( "query_2: {}", sb1.toString() );
		stmt.execute( sb1.toString() );

		// Each insert is its own statement, so needs_where starts again at true and alias d can be
		// reused.
		needs_where = true;
		sb1 = new StringBuilder( "insert into husb (select groundworkId as id, 'GW' as type, plantSpeciesId, plantVarietyId, locationId, FALSE, date from groundwork as d " );

		if ( useLocation.isUsed() ) {

			if ( needs_where ) {
				sb1.append( " where " );
			}
			else {
				sb1.append( " and " );
			}
			sb1.append( "d.locationId in (select locationId from locns) " );
			needs_where = false;
		}

		needs_where = this.plantSubquery( sb1, needs_where, "d" );

		if ( useFromDate ) {
			if ( needs_where ) {
				sb1.append( " where " );
			}
			else {
				sb1.append( " and " );
			}
			sb1.append( " d.date >= '" ).append( fromDate ).append( "'" );
			needs_where = false;
		}

		if ( useToDate ) {
			if ( needs_where ) {
				sb1.append( " where " );
			}
			else {
				sb1.append( " and " );
			}
			sb1.append( " d.date <= '" ).append( toDate ).append( "'" );
			needs_where = false;
		}

		sb1.append( ");" );
		LOGGER.debug( "query_2 (bis): {}", sb1.toString() );
		stmt.execute( sb1.toString() );

		needs_where = true;
		sb1 = new StringBuilder( "insert into husb (select afflictionEventId as id, 'AE' as type, plantSpeciesId, plantVarietyId, locationId, FALSE, date from afflictionevent as d " );

		if ( useLocation.isUsed() ) {
			if ( needs_where ) {
				sb1.append( " where " );
			}
			else {
				sb1.append( " and " );
			}
			sb1.append( "d.locationId in (select locationId from locns) " );
			needs_where = false;
		}

		needs_where = this.plantSubquery( sb1, needs_where, "d" );

		if ( useFromDate ) {

			if ( needs_where ) {
				sb1.append( " where " );
			}
			else {
				sb1.append( " and " );
			}
			sb1.append( " d.date >= '" ).append( fromDate ).append( "'" );
			needs_where = false;
		}

		if ( useToDate ) {

			if ( needs_where ) {
				sb1.append( " where " );
			}
			else {
				sb1.append( " and " );
			}
			sb1.append( " d.date <= '" ).append( toDate ).append( "'" );
			needs_where = false;
		}

		sb1.append( ");" );
		// Cleared after the last of the three statements has used the dates.
		useToDate = false;
		useFromDate = false;
		LOGGER.debug( "query_2 (tri): {}", sb1.toString() );
		stmt.execute( sb1.toString() );

		String sql = "";

		if ( !useLocation.isUsed() ) {

			// Without a location filter, story keeps the storylineindex rows whose descendant is
			// in husb, except rows whose ancestor type is PI.
			sql = "create temporary table story as "
					+ "(select ancestorId, ancestorType, descendantId, descendantType, depth from storylineindex where (descendantId, descendantType) in (select id, type from husb) and ancestorType != \"PI\" );";
			LOGGER.debug( "query_3a: {}", sql );
			stmt.execute( sql );
		}
		else {
			// DISTINCT is needed because one storylineindex row can match two husb rows, one
			// through its descendant and one through its ancestor.
			sql = "create temporary table story as "
					+ "(select distinct sli.ancestorId, sli.ancestorType, sli.descendantId, sli.descendantType, depth from storylineindex as sli join husb ON  ((sli.descendantId = husb.id AND sli.descendantType = husb.type) OR  (sli.ancestorId = husb.id AND sli.ancestorType = husb.type)) AND sli.ancestorType != \"PI\" );";
			LOGGER.debug( "query_3a: {}", sql );
			stmt.execute( sql );

			LOGGER.debug( "about to delete (husb)" );
			// As in the HSQLDB version, husb is refilled with every entry named in story.
			// targetLocation is taken from an IN test against locns.
			stmt.execute( "delete from husb;" );
			sql = "insert into husb "
					+ " (select distinct husbandryId, \"HU\", plantSpeciesId, plantVarietyId, locationId, (locationId in (select * from locns)), date from husbandry as d join story as sli ON ( (d.husbandryId = sli.descendantId AND sli.descendantType = \"HU\") OR (d.husbandryId = sli.ancestorId AND sli.ancestorType = \"HU\")) )";
			LOGGER.debug( "query_3b: {}", sql );
			stmt.execute( sql );

			sql = "insert into husb "
					+ " (select distinct groundworkId, \"GW\", plantSpeciesId, plantVarietyId, locationId, (locationId in (select * from locns)), date from groundwork as d join story as sli ON ( (d.groundworkId = sli. descendantId AND sli.descendantType = \"GW\") OR (d.groundworkId = sli.ancestorId AND sli.ancestorType = \"GW\")) )";
			LOGGER.debug( "query_3b2: {}", sql );
			stmt.execute( sql );

			sql = "insert into husb "
					+ " (select distinct afflictionEventId, \"AE\", plantSpeciesId, plantVarietyId, locationId, (locationId in (select * from locns)), date from afflictionevent as d join story as sli ON ( (d.afflictionEventId = sli.descendantId AND sli.descendantType = \"AE\") OR (d.afflictionEventId = sli.ancestorId AND sli.ancestorType = \"AE\")) )";
			LOGGER.debug( "query_3b3: {}", sql );
			stmt.execute( sql );

			LOGGER.debug( "about to delete (story)" );
			stmt.execute( "delete from story;" );

			sql = "insert into story "
					+ "(select ancestorId, ancestorType, descendantId, descendantType, depth from storylineindex where (descendantId, descendantType) in (select id, type from husb) and ancestorType != \"PI\" );";
			LOGGER.debug( "query_3c: {}", sql );
			stmt.execute( sql );
		}

		// child and the delete below reduce story to storyline roots, as in the HSQLDB version.
		sql = "create temporary table child as (select distinct descendantId, descendantType from  story where depth>0);";
		LOGGER.debug( "query_4a: {}", sql );
		stmt.execute( sql );
		sql = "delete from story where (descendantId, descendantType) in (select descendantId, descendantType from child);";
		LOGGER.debug( "query_5: {}", sql );
		stmt.execute( sql );
		sql = "create temporary table story2 as "
				+ "(select ancestorId, ancestorType, descendantId, descendantType, depth from storylineindex where (ancestorId, ancestorType) in (select ancestorId, ancestorType from story));";

		LOGGER.debug( "query_6a: {}", sql );
		stmt.execute( sql );
		// Selects the same table-qualified columns that processResults_hsqldb reads.
		sql = "select husb.*, story2.* from husb left join story2 on (husb.type=story2.descendantType AND husb.id=story2.descendantId) order by story2.ancestorId, story2.ancestorType, story2.depth, husb.date;";
		LOGGER.debug( "query_7: {}", sql );

		final ResultSet rs = stmt.executeQuery( sql );

		lifecycleAnalyses.addAll( processResults_hsqldb( rs ) );
		LOGGER.debug( "before commit" );
		stmt.execute( "commit;" );

		LOGGER.traceExit( em );

		return lifecycleAnalyses;
	}

	/**
	 * MS SQL Server needs its own form of the Lifecycle Analysis queries.
	 */
	private List<ILifecycleAnalysis> runQuery_MSSQLServer( Statement stmt ) throws SQLException {

		// SQL Server version. Its # tables last for the session and are made either by CREATE
		// TABLE or by SELECT INTO. Any SQLException is logged and rethrown unchanged, so fetch
		// wraps it.
		final EntryMessage em = LOGGER.traceEntry( "runQuery_MSSQLServer()", new Supplier<?>[0] );

		final List<ILifecycleAnalysis> lifecycleAnalyses = new ArrayList<>();
		try {
			if ( useLocation.isUsed() ) {

				// With ids 3 and 7 the loop builds ' (values  (3),  (7), '. Cutting the trailing
				// ', ' and adding ' )' gives ' (values  (3),  (7) )'.
				String sb1 = " (values ";

				for ( int locationId : useLocation.getIds() ) {
					sb1 = sb1 + " (" + locationId + "), ";
				}

				sb1 = sb1.substring( 0, sb1.length() - 2 ) + " )";

				// the table value constructor is used as a derived table
				final String sb2 = "with locrec (locationId) as (select * from " + sb1 + " as d(id) union all select location.locationId from location, locrec where locrec.locationId = location.parentlocationid) select locationId into #locns from locrec;";
				LOGGER.debug( "query_loc: {}", sb2 );
				// SELECT INTO creates #locns from the recursive CTE; SQL Server takes a recursive
				// WITH without the RECURSIVE keyword.
				stmt.execute( sb2 );
				LOGGER.debug( "after query_loc" );
			}

			// targetLocation is a BIT here: every insert writes 0, and a later update sets it to
			// 1.
			final String sql3 = "create table #husb(id INTEGER, type VARCHAR(3), plantSpeciesId INTEGER, plantVarietyId INTEGER, locationId INTEGER, targetLocation BIT, date DATE);";
			LOGGER.debug( "query_1: {}", sql3 );
			stmt.execute( sql3 );

			boolean needs_where = true;
			// One insert holds three UNIONed selects with aliases d, d1 and d2, as in the HSQLDB
			// version.
			StringBuilder sb1 = new StringBuilder( " insert into #husb select husbandryId as id, 'HU' as type, plantSpeciesId, plantVarietyId, locationId, 0, date from husbandry as d " );

			if ( useLocation.isUsed() ) {
				if ( needs_where ) {
					sb1.append( " where " );
				}
				else {
					sb1.append( " and " );
				}
				sb1.append( "d.locationId in (select locationId from #locns) " );
				needs_where = false;
			}

			needs_where = plantSubquery( sb1, needs_where, "d" );

			if ( useFromDate ) {
				if ( needs_where ) {
					sb1.append( " where " );
				}
				else {
					sb1.append( " and " );
				}
				sb1.append( " d.date >= '" ).append( fromDate ).append( "'" );
				needs_where = false;
			}

			if ( useToDate ) {
				if ( needs_where ) {
					sb1.append( " where " );
				}
				else {
					sb1.append( " and " );
				}
				sb1.append( " d.date <= '" ).append( toDate ).append( "'" );
				needs_where = false;
			}

			needs_where = true;
			sb1.append( " union select groundworkId as id, 'GW' as type, plantSpeciesId, plantVarietyId, locationId, 0, date from groundwork as d1 " );

			if ( useLocation.isUsed() ) {
				if ( needs_where ) {
					sb1.append( " where " );
				}
				else {
					sb1.append( " and " );
				}
				sb1.append( "d1.locationId in (select locationId from #locns) " );
				needs_where = false;
			}

			needs_where = this.plantSubquery( sb1, needs_where, "d1" );

			if ( useFromDate ) {
				if ( needs_where ) {
					sb1.append( " where " );
				}
				else {
					sb1.append( " and " );
				}
				sb1.append( " d1.date >= '" ).append( fromDate ).append( "'" );
				needs_where = false;
			}

			if ( useToDate ) {
				if ( needs_where ) {
					sb1.append( " where " );
				}
				else {
					sb1.append( " and " );
				}
				sb1.append( " d1.date <= '" ).append( toDate ).append( "'" );
				needs_where = false;
			}

			needs_where = true;
			sb1.append( " union select afflictionEventId as id, 'AE' as type, plantSpeciesId, plantVarietyId, locationId, 0, date from afflictionevent as d2 " );

			if ( useLocation.isUsed() ) {
				if ( needs_where ) {
					sb1.append( " where " );
				}
				else {
					sb1.append( " and " );
				}
				sb1.append( "d2.locationId in (select locationId from #locns) " );
				needs_where = false;
			}

			needs_where = this.plantSubquery( sb1, needs_where, "d2" );

			if ( useFromDate ) {
				if ( needs_where ) {
					sb1.append( " where " );
				}
				else {
					sb1.append( " and " );
				}
				sb1.append( " d2.date >= '" ).append( fromDate ).append( "'" );
				needs_where = false;
			}

			if ( useToDate ) {
				if ( needs_where ) {
					sb1.append( " where " );
				}
				else {
					sb1.append( " and " );
				}
				sb1.append( " d2.date <= '" ).append( toDate ).append( "'" );
				needs_where = false;
			}

			sb1.append( ";" );
			// Cleared after all three arms have used the dates.
			useToDate = false;
			useFromDate = false;
			LOGGER.debug( "query_2: {}", sb1.toString() );
			stmt.execute( sb1.toString() );

			final String sql4 = "create table #story (ancestorId integer, ancestorType varchar(3), descendantId integer, descendantType varchar(3), depth integer);";
			LOGGER.debug( "query_3: {}", sql4 );
			stmt.execute( sql4 );

			String sql = "";
			if ( !useLocation.isUsed() ) {

				// SQL Server has no row-value IN, so matches on the (id, type) pair are written as
				// joins throughout this method.
				sql = "insert into #story "
						+ "select ancestorId, ancestorType, descendantId, descendantType, depth from storylineindex as sli join #husb as h on sli.descendantId = h.id and sli.descendantType = h.type and ancestorType != 'PI';";
				LOGGER.debug( "query_3a: {}", sql );
				stmt.execute( sql );
			}
			else {
				sql = "insert into #story "
						+ "select distinct sli.ancestorId, sli.ancestorType, sli.descendantId, sli.descendantType, depth from storylineindex as sli join #husb ON  ((sli.descendantId = #husb.id AND sli.descendantType = #husb.type) OR  (sli.ancestorId = #husb.id AND sli.ancestorType = #husb.type)) AND sli.ancestorType != 'PI' ;";
				LOGGER.debug( "query_3a: {}", sql );
				stmt.execute( sql );

				LOGGER.debug( "about to delete (#husb)" );
				stmt.execute( "delete from #husb;" );

				// #husb is refilled with every entry named in #story as ancestor or descendant,
				// with no location, plant or date test.
				sql = "insert into #husb  select distinct husbandryId, 'HU', plantSpeciesId, plantVarietyId, locationId,  0, date from husbandry as d join #story as sli ON ( (d.husbandryId = sli.descendantId AND sli.descendantType = 'HU') OR (d.husbandryId = sli.ancestorId AND sli.ancestorType = 'HU')) ";
				LOGGER.debug( "query_3b: {}", sql );
				stmt.execute( sql );

				sql = "insert into #husb  select distinct groundworkId, 'GW', plantSpeciesId, plantVarietyId, locationId, 0, date from groundwork as d join #story as sli ON ( (d.groundworkId = sli. descendantId AND sli.descendantType = 'GW') OR (d.groundworkId = sli.ancestorId AND sli.ancestorType = 'GW')) ";
				LOGGER.debug( "query_3b2: {}", sql );
				stmt.execute( sql );

				sql = "insert into #husb  select distinct afflictionEventId, 'AE', plantSpeciesId, plantVarietyId, locationId, 0, date from afflictionevent as d join #story as sli ON ( (d.afflictionEventId = sli.descendantId AND sli.descendantType = 'AE') OR (d.afflictionEventId = sli.ancestorId AND sli.ancestorType = 'AE')) ";
				LOGGER.debug( "query_3b3: {}", sql );
				stmt.execute( sql );

				// Marks the refilled entries whose location lies inside #locns; the inserts above
				// wrote 0 for all of them.
				sql = "update #husb set targetLocation = 1 where locationId in (select * from #locns)";
				LOGGER.debug( "query_3b4: {}", sql );
				stmt.execute( sql );

				LOGGER.debug( "about to delete (#story)" );
				stmt.execute( "delete from #story;" );

				// #story is rebuilt from descendant matches only, over the widened #husb.
				sql = "insert into #story "
						+ "select ancestorId, ancestorType, descendantId, descendantType, depth from storylineindex join #husb on  (descendantId = #husb.id and descendantType = #husb.type) and ancestorType != 'PI' ;";
				LOGGER.debug( "query_3c: {}", sql );
				stmt.execute( sql );
			}

			final String sql5 = "create table #child (descendantId integer, descendantType varchar(3));";
			LOGGER.debug( "query_4: {}", sql5 );
			stmt.execute( sql5 );

			final String sql6 = "insert into #child select distinct descendantId, descendantType from  #story where depth>0";
			LOGGER.debug( "query_4a: {}", sql6 );
			stmt.execute( sql6 );

			// Deletes through a join on the (id, type) pair, leaving only the rows for storyline
			// roots.
			final String sql7 = "delete s from #story as s inner join #child as c on s.descendantId = c.descendantId and s.descendantType = c.descendantType;";
			LOGGER.debug( "query_5: {}", sql7 );
			stmt.execute( sql7 );

			final String sql8 = "create table #story2 (ancestorId integer, ancestorType varchar(3), descendantId integer, descendantType varchar(3), depth integer);";
			LOGGER.debug( "query_6: {}", sql8 );
			stmt.execute( sql8 );

			// #story2 receives every storylineindex row under those roots.
			final String sql9 = "insert into #story2 select sli.ancestorId, sli.ancestorType, sli.descendantId, sli.descendantType, sli.depth from storylineindex as sli join #story as sty on sli.ancestorId = sty.ancestorId and sli.ancestorType = sty.ancestorType;";
			LOGGER.debug( "query_6a: {}", sql9 );
			stmt.execute( sql9 );

			// Every column gets a d_ alias, and processResults_MSSQLServer reads them by exactly
			// these names, so the two must change together.
			final String sql10 = "select #husb.id as d_id, #husb.type as d_type, #husb.plantSpeciesId as d_plantSpeciesId, #husb.plantVarietyId as d_plantVarietyId, #husb.locationId as d_locationId, #husb.targetLocation as d_targetLocation, #husb.date as d_date,  #story2.ancestorId as d_ancestorId, #story2.ancestorType as d_ancestorType  from #husb left join #story2 on (#husb.type=#story2.descendantType AND #husb.id=#story2.descendantId) order by #story2.ancestorId, #story2.ancestorType, #story2.depth, #husb.date;";
			LOGGER.debug( "query_7: {}", sql10 );

			lifecycleAnalyses.addAll( processResults_MSSQLServer( stmt.executeQuery( sql10 ) ) );
		}
		catch ( SQLException ex ) {
			LOGGER.debug( "-----------------------------------\nSQLException thrown\n______________________" );
			throw ex;
		}

		LOGGER.debug( "before commit" );
		// Commit sent as SQL text, which is reached only when no SQLException was thrown; fetch
		// commits again through the connection.
		stmt.execute( "commit;" );

		LOGGER.traceExit( em );

		return lifecycleAnalyses;
	}

	/**
	 * Same mapping as processResults_hsqldb, reading the d_ aliases. NULL variety and ancestor
	 * values become 0, and an unknown type returns an empty list.
	 */
	private List<ILifecycleAnalysis> processResults_MSSQLServer( ResultSet rs ) throws SQLException {

		final EntryMessage em = LOGGER.traceEntry( "processResults_MSSQLServer()", new Supplier<?>[0] );

		final List<ILifecycleAnalysis> lifecycleAnalyses = new ArrayList<>();

		while ( rs.next() ) {

			LOGGER.debug( "in loop" );

			final int ancestorId = rs.getInt( "d_ancestorId" );
			final NotebookEntryType childType = NotebookEntryType.fromString( rs.getString( "d_type" ) );
			final NotebookEntryType ancestorType = NotebookEntryType.fromString( rs.getString( "d_ancestorType" ) );
			final int plantSpeciesId = rs.getInt( "d_plantSpeciesId" );
			final int tmpPlantVarietyId = rs.getInt( "d_plantVarietyId" );
			final int plantVarietyId;

			if ( rs.wasNull() ) {
				plantVarietyId = 0;
			}
			else {
				plantVarietyId = tmpPlantVarietyId;
			}
			int husbandryId = 0;
			int afflictionEventId = 0;
			int groundworkId = 0;

			switch ( childType ) {
				case HUSBANDRY:
					husbandryId = rs.getInt( "d_id" );
					break;

				case AFFLICTIONEVENT:
					afflictionEventId = rs.getInt( "d_id" );
					break;

				case GROUNDWORK:
					groundworkId = rs.getInt( "d_id" );
					break;

				default:
					LOGGER.debug( "unknown descendant type: {}", childType );
					return Collections.emptyList();
			}
			final int locationId = rs.getInt( "d_locationId" );
			final boolean targetLocation = rs.getBoolean( "d_targetLocation" );
			final LocalDate date = rs.getDate( "d_date" ).toLocalDate();

			LOGGER.debug( "childType: {}, ancestorId: {}, ancestorType: {}, husbandryId: {}, plantSpeciesId: {}, plantVarietyId: {}, afflictionEventId: {}, groundworkId: {}, locationId: {}, targetLocation: {}, date: {}", childType,
					ancestorId, ancestorType, husbandryId, plantSpeciesId, plantVarietyId, afflictionEventId, groundworkId, locationId, targetLocation, date );

			lifecycleAnalyses.add( new LifecycleAnalysis( date, ancestorId, ancestorType, plantSpeciesId, plantVarietyId, childType, husbandryId, afflictionEventId, groundworkId, locationId, targetLocation ) );
		}

		LOGGER.traceExit( em );
		return lifecycleAnalyses;
	}

	/**
	 * Gathers the husbandry ids of the HUSBANDRY rows and runs HusbandryLister.fetch restricted to
	 * them. An entry listed under several roots adds its id once per row.
	 */
	private void populateHusbandry( List<ILifecycleAnalysis> lifecycleAnalyses ) throws GNDBException {

		final int[] husbandryIds = lifecycleAnalyses.stream().filter( a -> a.childType() == NotebookEntryType.HUSBANDRY ).mapToInt( h -> h.husbandryId() ).toArray();

		new HusbandryLister().id( husbandryIds ).fetch();
	}

	/**
	 * Same for AFFLICTIONEVENT rows, through AfflictionEventLister.
	 */
	private void populateAfflictionEvent( List<ILifecycleAnalysis> lifecycleAnalyses ) throws GNDBException {

		final int[] afflictionEventIds = lifecycleAnalyses.stream().filter( a -> a.childType() == NotebookEntryType.AFFLICTIONEVENT ).mapToInt( a -> a.afflictionEventId() ).toArray();

		new AfflictionEventLister().id( afflictionEventIds ).fetch();
	}

	/**
	 * Same for GROUNDWORK rows, through GroundworkLister.
	 */
	private void populateGroundwork( List<ILifecycleAnalysis> lifecycleAnalyses ) throws GNDBException {

		final int[] groundworkIds = lifecycleAnalyses.stream().filter( gw -> gw.childType() == NotebookEntryType.GROUNDWORK ).mapToInt( gw -> gw.groundworkId() ).toArray();

		new GroundworkLister().id( groundworkIds ).fetch();
	}

	/**
	 * Passes the species to their key handler and returns this for chaining.
	 */
	@Override
	public ILifecycleAnalysisLister plantSpecies( IPlantSpecies... ps ) {
		usePlantSpecies.item( ps );
		useWhere = useWhere || usePlantSpecies.isUsed();

		return this;
	}

	/**
	 * List form of the species filter, with the same effect.
	 */
	@Override
	public ILifecycleAnalysisLister plantSpecies( List<IPlantSpecies> ps ) {
		usePlantSpecies.item( ps );
		useWhere = useWhere || usePlantSpecies.isUsed();

		return this;
	}

	/**
	 * Passes the varieties to their key handler; the query ORs them with any species filter.
	 */
	@Override
	public ILifecycleAnalysisLister plantVariety( IPlantVariety... pv ) {
		usePlantVariety.item( pv );
		useWhere = useWhere || usePlantVariety.isUsed();

		return this;
	}

	/**
	 * List form of the variety filter.
	 */
	@Override
	public ILifecycleAnalysisLister plantVariety( List<IPlantVariety> pv ) {
		usePlantVariety.item( pv );
		useWhere = useWhere || usePlantVariety.isUsed();

		return this;
	}

	/**
	 * Passes the locations to their key handler. A location filter also makes the query widen to
	 * related entries and fill targetLocation.
	 */
	@Override
	public ILifecycleAnalysisLister location( ILocation... loc ) {
		useLocation.item( loc );
		useWhere = useWhere || useLocation.isUsed();

		return this;
	}

	/**
	 * List form of the location filter.
	 */
	@Override
	public ILifecycleAnalysisLister location( List<ILocation> loc ) {
		useLocation.item( loc );
		useWhere = useWhere || useLocation.isUsed();

		return this;
	}

	/**
	 * A null date is ignored and leaves any earlier date and flag in place. A date that is set
	 * limits only the next fetch, because the query method clears the flag.
	 */
	@Override
	public ILifecycleAnalysisLister fromDate( LocalDate d ) {
		if ( d == null ) {
			return this;
		}
		this.fromDate = d;
		this.useFromDate = true;
		useWhere = true;
		return this;
	}

	/**
	 * Upper bound, inclusive, handled the same way: null is ignored, and the flag lasts for one
	 * fetch.
	 */
	@Override
	public ILifecycleAnalysisLister toDate( LocalDate d ) {
		if ( d == null ) {
			return this;
		}
		this.toDate = d;
		this.useToDate = true;
		useWhere = true;
		return this;
	}
}
