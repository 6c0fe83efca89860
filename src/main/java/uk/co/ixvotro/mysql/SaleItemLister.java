/*
 * Builds one SQL query over sale items, left-joined to their comments of owner type 'SI', in the
 * form that DBConnection.DB_IN_USE selects. Result rows that share a sale item id are folded into
 * one SaleItem that carries all of its comments, and the items are stored in MySQLCache. The
 * lister then loads the related plant species, plant varieties and sales through their own
 * listers. Filters set through the fluent methods build up in DBKeyHandler fields and the useWhere
 * flag, and building the SQL consumes and clears them. toJson writes the whole sale-item cache to
 * SaleItem.json.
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
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.ISale;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.ISaleItemLister;

final class SaleItemLister implements ISaleItemLister {
	// field
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Each handler holds the keys of one filter and renders them as a clause on the saleitem alias
	 * "d" through getSQLClause; buildCommonSQL clears it once the clause is written.
	 */
	private final DBKeyHandler<ISaleItem> useSaleItem;
	private final DBKeyHandler<IPlantSpecies> usePlantSpecies;
	private final DBKeyHandler<IPlantVariety> usePlantVariety;
	private final DBKeyHandler<ISale> useSale;
	/**
	 * Set by any filter method whose handler then reports itself used; the SQL builders reset it
	 * to false when they consume it, and fetch reads it first to decide whether the fetch is
	 * complete.
	 */
	private boolean useWhere;
	
	// constructor
	SaleItemLister () {
		// Each handler is given the same name as the saleitem column it filters on.
		useSaleItem = new DBKeyHandler<> ("saleItemId");
		usePlantSpecies = new DBKeyHandler<> ("plantSpeciesId");
		usePlantVariety = new DBKeyHandler<> ("plantVarietyId");
		useSale = new DBKeyHandler<> ("saleId");
		useWhere = false;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<ISaleItem> fetch () throws GNDBException {
		EntryMessage entryMsg = LOGGER.traceEntry ("fetch()");
		List<ISaleItem> result = new ArrayList<> ();
		// Captured before the SQL is built, because each buildSQL method resets useWhere to false,
		// and the flag would read as false by the time the cache is updated.
		boolean completeFetch = !useWhere;
		String sqlQuery = "";

		// MariaDB and MySQL share one query form; an unknown RDBMS raises a GNDBException wrapping
		// an IllegalStateException before any connection is opened.
		switch (DBConnection.DB_IN_USE) {
		case MariaDB, MySQL:
			sqlQuery = buildSQL_MySQL ();
			break;
		case hsqldb:
			sqlQuery = buildSQL_hsqldb ();
			break;
		case MSSQLServer:
			sqlQuery = buildSQL_MSSQLServer ();
			break;
		default:
			LOGGER.error ("fetch(): no known rdbms");
			GNDBException nex = new GNDBException (new IllegalStateException ("SaleItemLister: fetch(): no known RDBMS"));
			throw nex;
		}
		
		LOGGER.debug ("fetch(): query: {}", sqlQuery);

		// The connection and statement are closed by try-with-resources, whether processing
		// succeeds or fails.
		try (Connection con = DBConnection.getConnection ();
				Statement stmt = con.createStatement ();) {
			ResultSet rs = stmt.executeQuery (sqlQuery);
			// The result reader must match the query form, because the three forms label their
			// columns differently (qualified "d."/"c.", "saleitem."/"c_", or "d_"/"c_").
			switch (DBConnection.DB_IN_USE) {
			case MariaDB, MySQL:
				result = processResults_MySQL (rs);
				break;
			case hsqldb:
				result = processResults_hsqldb (rs);
				break;
			case MSSQLServer:
				result = processResults_MSSQLServer (rs);
				break;
			default:
				LOGGER.error ("fetch(): no known rdbms");
				GNDBException nex = new GNDBException (new IllegalStateException ("SaleItemLister: fetch(): no known RDBMS"));
				throw nex;
			}
			stmt.close ();
		}
		catch (java.sql.SQLException sqlex) {
			// SQL failures are logged and rethrown as GNDBException with the vendor error code and
			// SQLState kept, so callers only need to handle GNDBException.
			LOGGER.error ("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", sqlex.getErrorCode(), sqlex.getSQLState(), sqlex.getMessage());
			GNDBException nex = new GNDBException (sqlex, sqlex.getErrorCode (), sqlex.getSQLState ());
			throw nex;
		}
		
		// retain the list of objects ...
		if (result.isEmpty ()) {
			// With no rows, the method returns before the cache, the completeness flag and the
			// related fetches are touched, so an unfiltered fetch that finds nothing does not mark
			// the cache complete.
			return Collections.emptyList ();
		}

		for (ISaleItem entry : result) {
			// putIfAbsent keeps an instance that is already cached, so for a key cached earlier
			// the returned list and the cache can hold different objects.
			MySQLCache.cacheSaleItem.putIfAbsent (entry.getKey (), entry);
		}

		if (completeFetch) {
			// Only an unfiltered fetch may claim the cache holds every sale item; a filtered fetch
			// leaves the flag as it was.
			MySQLCache.completeSaleItem = true;
		}
		
		// The related loads run after caching and receive completeFetch, so a complete fetch loads
		// every species, variety and sale, and a filtered one loads only those referenced.
		populatePlantSpecies (result, completeFetch);
		populatePlantVariety (result, completeFetch);
		populateSale (result, completeFetch);
		
		LOGGER.traceExit (entryMsg);
		return result;
	}
	
	private String buildSQL_MySQL () {
		// The join keeps one row per sale item with no comments and one row per comment otherwise;
		// c.* brings in the comment columns, which are read back by their "c." labels.
		StringBuilder sb = new StringBuilder ("select d.*, c.* from saleitem as d ");
		sb.append ("left join (select * from comment where ownerType = 'SI') as c ");
		sb.append ("on d.saleItemId = c.ownerId ");
		
		if (useWhere) {
			// Reset before buildCommonSQL, which also clears each handler it uses, so the next
			// fetch on this lister starts unfiltered unless new filters are set.
			useWhere = false;
			buildCommonSQL (sb);
		}
		
		// Sorting by saleId, then saleItemId, keeps all rows of one item adjacent, which the
		// result readers rely on because they compare each row only with the previous item;
		// comments then come in date order.
		sb.append (" order by d.saleId, d.saleItemId, c.date");

		return sb.toString ();
	}

	private String buildSQL_hsqldb () {
		StringBuilder sb = new StringBuilder ("select d.*, c.* from saleitem as d ");
		// The comment columns are renamed with a c_ prefix because both tables have lastUpdated
		// and created columns, and the hsqldb reader fetches comment values by these c_ labels.
		sb.append ("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'SI') as c ");
		sb.append ("on d.saleItemId = c_ownerId ");
		
		if (useWhere) {
			useWhere = false;
			buildCommonSQL (sb);
		}
		
		sb.append (" order by d.saleId, d.saleItemId, c_date");

		return sb.toString ();
	}

	private String buildSQL_MSSQLServer () {
		// every column is given an explicit alias
		StringBuilder sb = new StringBuilder ("select d.saleItemId as d_saleItemId, d.saleId as d_saleId, ");
		sb.append ("d.plantSpeciesId as d_plantSpeciesId, d.plantVarietyId as d_plantVarietyId, ");
		sb.append ("d.quantity as d_quantity, d.unit as d_unit, d.itemCost as d_itemCost, d.currency as d_currency, ");
		sb.append ("d.lastUpdated as d_lastUpdated, d.created as d_created, c.* from saleitem as d ");
		sb.append ("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, ");
		sb.append ("comment as c_comment, lastUpdated as c_lastUpdated, created as c_created ");
		sb.append ("from comment where ownerType = 'SI') as c ");
		sb.append ("on d.saleItemId = c_ownerId ");
		
		if (useWhere) {
			useWhere = false;
			buildCommonSQL (sb);
		}
		
		sb.append (" order by d.saleId, d.saleItemId, c_date");

		return sb.toString ();
	}
	
	/**
	 * Appends the filter clauses; firstWhere makes the first clause start with " where " and every
	 * later one with " and ". With all four handlers set, the text is " where <item> and  (
	 * <species> or <variety> )  and <sale>"; with only species and sale set, it is " where
	 * <species> and <sale>".
	 */
	private void buildCommonSQL (StringBuilder sb) {
		boolean firstWhere = true;

		if (useSaleItem.isUsed ()) {
			if (firstWhere) {
				sb.append (" where ");
			}
			else {
				sb.append (" and ");
			}
			sb.append (useSaleItem.getSQLClause ("d"));
			firstWhere = false;
			useSaleItem.clear ();
		}

		// Species and variety act as one combined condition, so an item that matches either a
		// chosen species or a chosen variety passes.
		if (usePlantSpecies.isUsed () || usePlantVariety.isUsed ()) {
			if (firstWhere) {
				sb.append (" where ");
			}
			else {
				sb.append (" and ");
			}
			if (usePlantSpecies.isUsed () && usePlantVariety.isUsed ()) {
				// The parentheses are needed only when both parts are present, so that the " or "
				// stays inside the and-chain and cannot widen the other filters.
				sb.append (" ( ");
			}
			
			if (usePlantSpecies.isUsed ()) {
				sb.append (usePlantSpecies.getSQLClause ("d"));
			}
			
			if (usePlantSpecies.isUsed () && usePlantVariety.isUsed ()) {
				sb.append (" or ");
			}
			
			if (usePlantVariety.isUsed ()) {
				sb.append (usePlantVariety.getSQLClause ("d"));
			}
			
			if (usePlantSpecies.isUsed () && usePlantVariety.isUsed ()) {
				sb.append (" ) ");
			}
			
			firstWhere = false;
			usePlantSpecies.clear ();
			usePlantVariety.clear ();
		}

		if (useSale.isUsed ()) {
			if (firstWhere) {
				sb.append (" where ");
			}
			else {
				sb.append (" and ");
			}
			sb.append (useSale.getSQLClause ("d"));
			firstWhere = false;
			useSale.clear ();
		}
	}
	
	/**
	 * Folds the sorted rows into items. A row whose saleItemId equals the current item's id adds
	 * one comment through the SaleItem(item, comment) constructor; any other row first adds the
	 * current item to the list and then starts a new one. Example: rows (5, comment 11), (5,
	 * comment 12), (7, no comment) give item 5 with two comments, added when the row for 7
	 * arrives, then item 7, added after the loop.
	 */
	private List<ISaleItem> processResults_MySQL (ResultSet rs) throws java.sql.SQLException {
		EntryMessage entryMsg = LOGGER.traceEntry ("processResults_MySQL()");
		List<ISaleItem> list = new ArrayList<> ();
		SaleItem item = null;

		while (rs.next ()) {
			// d.saleItemId, d.saleId, d.plantSpeciesId, d.plantVarietyId, d.quantity, d.unit, 
			// d.itemCost, d.currency, d.lastUpdated, d.created,
			// c.commentId, c.ownerId, c.ownerType, c.date, c.comment, c.lastUpdated, c.created
			int saleItemId = rs.getInt ("d.saleItemId");
			int saleId = rs.getInt ("d.saleId");
			int t = rs.getInt ("d.plantSpeciesId");
			// getInt returns 0 for SQL NULL, so wasNull is checked to keep an absent id as null
			// rather than 0.
			Integer plantSpeciesId = (rs.wasNull ()) ? null : Integer.valueOf (t);
			t = rs.getInt ("d.plantVarietyId");
			Integer plantVarietyId = (rs.wasNull ()) ? null : Integer.valueOf (t);
			BigDecimal quantity = rs.getBigDecimal ("d.quantity");
			String unit = rs.getString ("d.unit");
			BigDecimal itemCost = rs.getBigDecimal ("d.itemCost");
			String currency = rs.getString ("d.currency");
			LocalDateTime lastUpdated = rs.getTimestamp ("d.lastUpdated").toLocalDateTime ();
			LOGGER.debug ("lastUpdated: {}", lastUpdated);
			LocalDateTime created = rs.getTimestamp ("d.created").toLocalDateTime ();
			LOGGER.debug ("created: {}", created);
			LOGGER.debug ("saleItemId: {}, saleId: {}, plantSpeciesId: {}, plantVarietyId: {}, quantity: {}, unit: {}, itemCost: {}, currency: {}, lastUpdated: {}, created: {}",
						saleItemId, saleId, plantSpeciesId, plantVarietyId, quantity, unit, itemCost, currency, lastUpdated, created);

			// A matching id means this row is a further comment of the item already being built;
			// it works only because the query orders rows by item.
			if ((item != null) && (saleItemId == item.getId ())) {
				LOGGER.debug ("processResults_MySQL(): got additional comment for: {}", item);

				// instantiate a comment
				int commentId = rs.getInt ("commentId");
				int ownerId = rs.getInt ("ownerId");
				LocalDate date = rs.getDate ("c.date").toLocalDate ();
				String comment = rs.getString ("c.comment");
				lastUpdated = rs.getTimestamp ("c.lastUpdated").toLocalDateTime ();
				created = rs.getTimestamp ("c.created").toLocalDateTime ();
				Comment newComment = new Comment (commentId, ownerId, "SI", date, comment, lastUpdated, created);
				LOGGER.debug ("processResults_MySQL(): extra comment is: {}", newComment);
				// add comment to existing SaleItem
				item = new SaleItem (item, newComment);
			}
			else {
				// add existing item to list
				if (item != null) {
					// The previous item is complete once a row for a different item appears.
					list.add (item);
				}

				// first comment (may well be null)
				int commentId = rs.getInt ("c.commentId");
				// The left join gives a NULL commentId for an item without comments, in which case
				// the item is built with no comment.
				if (rs.wasNull ()) {
					item = new SaleItem (saleItemId, saleId, plantSpeciesId.intValue (), plantVarietyId, quantity, unit, itemCost, currency, lastUpdated, created);
				}
				else {
					Comment comment = new Comment (commentId, saleItemId, "SI", rs.getDate ("c.date").toLocalDate (), rs.getString ("c.comment"), 
							rs.getTimestamp ("c.lastUpdated").toLocalDateTime (), rs.getTimestamp ("c.created").toLocalDateTime ());
					LOGGER.debug ("processResults_MySQL(): first comment is: {}", comment);
					item = new SaleItem (saleItemId, saleId, plantSpeciesId.intValue (), plantVarietyId, quantity, unit, itemCost, currency, lastUpdated, created, comment);
				}
			}
		}	// end of while
		
		// The last item has no following row to add it, so it is added here; with zero rows item
		// stays null and the list is empty.
		if (item != null) {
			list.add (item);
		}

		LOGGER.traceExit (entryMsg);
		return list;
	}
	
	/**
	 * Same folding as processResults_MySQL, but it reads the comment values through the c_ labels
	 * that buildSQL_hsqldb assigns.
	 */
	private List<ISaleItem> processResults_hsqldb (ResultSet rs) throws java.sql.SQLException {
		EntryMessage entryMsg = LOGGER.traceEntry ("processResults_hsqldb()");
		List<ISaleItem> list = new ArrayList<> ();
		SaleItem item = null;
		
		while (rs.next ()) {
			// saleitem.saleItemId, saleitem.saleId, saleitem.plantSpeciesId, saleitem.plantVarietyId, saleitem.quantity, saleitem.unit, 
			// saleitem.itemCost, saleitem.currency, saleitem.lastUpdated, saleitem.created,
			// c_commentId, c_ownerId, c_date, c_comment, c_lastUpdated, c_created
			int saleItemId = rs.getInt ("saleitem.saleItemId");
			int saleId = rs.getInt ("saleitem.saleId");
			int t = rs.getInt ("saleitem.plantSpeciesId");
			Integer plantSpeciesId = (rs.wasNull ()) ? null : Integer.valueOf (t);
			t = rs.getInt ("saleitem.plantVarietyId");
			Integer plantVarietyId = (rs.wasNull ()) ? null : Integer.valueOf (t);
			BigDecimal quantity = rs.getBigDecimal ("saleitem.quantity");
			String unit = rs.getString ("saleitem.unit");
			BigDecimal itemCost = rs.getBigDecimal ("saleitem.itemCost");
			String currency = rs.getString ("saleitem.currency");
			LocalDateTime lastUpdated = rs.getTimestamp ("saleitem.lastUpdated").toLocalDateTime ();
			LocalDateTime created = rs.getTimestamp ("saleitem.created").toLocalDateTime ();
			LOGGER.debug ("saleItemId: {}, saleId: {}, plantSpeciesId: {}, plantVarietyId: {}, quantity: {}, unit: {}, itemCost: {}, currency: {}, lastUpdated: {}, created: {}",
					saleItemId, saleId, plantSpeciesId, plantVarietyId, quantity, unit, itemCost, currency, lastUpdated, created);
			
			// Rows for one item are adjacent because of the query's ordering, so an equal id marks
			// an extra comment row.
			if ((item != null) && (saleItemId == item.getId ())) {
				LOGGER.debug ("processResults_hsqldb(): got additional comment for: {}", item);

				// instantiate a comment
				int commentId = rs.getInt ("c_commentId");
				int ownerId = rs.getInt ("c_ownerId");
				LocalDate date = rs.getDate ("c_date").toLocalDate ();
				String comment = rs.getString ("c_comment");
				lastUpdated = rs.getTimestamp ("c_lastUpdated").toLocalDateTime ();
				created = rs.getTimestamp ("c_created").toLocalDateTime ();
				Comment newComment = new Comment (commentId, ownerId, "SI", date, comment, lastUpdated, created);
				LOGGER.debug ("processResults_hsqldb(): extra comment is: {}", newComment);
				// add comment to existing SaleItem
				item = new SaleItem (item, newComment);
			}
			else {
				// add existing item to list
				if (item != null) {
					list.add (item);
				}

				// first comment (may well be null)
				int commentId = rs.getInt ("c_commentId");
				if (rs.wasNull ()) {
					item = new SaleItem (saleItemId, saleId, plantSpeciesId.intValue (), plantVarietyId, quantity, unit, itemCost, currency, lastUpdated, created);
				}
				else {
					Comment comment = new Comment (commentId, saleItemId, "SI", rs.getDate ("c_date").toLocalDate (), rs.getString ("c_comment"), 
							rs.getTimestamp ("c_lastUpdated").toLocalDateTime (), rs.getTimestamp ("c_created").toLocalDateTime ());
					LOGGER.debug ("processResults_hsqldb(): first comment is: {}", comment);
					item = new SaleItem (saleItemId, saleId, plantSpeciesId.intValue (), plantVarietyId, quantity, unit, itemCost, currency, lastUpdated, created, comment);
				}
			}
		}	// end of while
		
		// Adds the final item, which no later row could trigger.
		if (item != null) {
			list.add (item);
		}
		
		LOGGER.traceExit (entryMsg);
		return list;
	}
	
	/**
	 * Same folding as the other readers, using the d_ and c_ labels that buildSQL_MSSQLServer
	 * assigns to every column.
	 */
	private List<ISaleItem> processResults_MSSQLServer (ResultSet rs) throws java.sql.SQLException {
		EntryMessage entryMsg = LOGGER.traceEntry ("processResults_MSSQLServer()");
		List<ISaleItem> list = new ArrayList<> ();
		SaleItem item = null;
		
		while (rs.next ()) {
			// d_saleItemId, d_saleId, d_plantSpeciesId, d_plantVarietyId, d_quantity, d_unit, 
			// d_itemCost, d_currency, d_lastUpdated, d_created,
			// c_commentId, c_ownerId, c_date, c_comment, c_lastUpdated, c_created
			int saleItemId = rs.getInt ("d_saleItemId");
			int saleId = rs.getInt ("d_saleId");
			int t = rs.getInt ("d_plantSpeciesId");
			Integer plantSpeciesId = (rs.wasNull ()) ? null : Integer.valueOf (t);
			t = rs.getInt ("d_plantVarietyId");
			Integer plantVarietyId = (rs.wasNull ()) ? null : Integer.valueOf (t);
			BigDecimal quantity = rs.getBigDecimal ("d_quantity");
			String unit = rs.getString ("d_unit");
			BigDecimal itemCost = rs.getBigDecimal ("d_itemCost");
			String currency = rs.getString ("d_currency");
			LocalDateTime lastUpdated = rs.getTimestamp ("d_lastUpdated").toLocalDateTime ();
			LocalDateTime created = rs.getTimestamp ("d_created").toLocalDateTime ();

			LOGGER.debug ("saleItemId: {}, saleId: {}, plantSpeciesId: {}, plantVarietyId: {}, quantity: {}, unit: {}, itemCost: {}, currency: {}, lastUpdated: {}, created: {}",
						saleItemId, saleId, plantSpeciesId, plantVarietyId, quantity, unit, itemCost, currency, lastUpdated, created);

			// An equal id means the row adds one more comment to the current item.
			if ((item != null) && (saleItemId == item.getId ())) {
				LOGGER.debug ("processResults_hsqldb(): got additional comment for: {}", item);

				// instantiate a comment
				int commentId = rs.getInt ("c_commentId");
				int ownerId = rs.getInt ("c_ownerId");
				LocalDate date = rs.getDate ("c_date").toLocalDate ();
				String comment = rs.getString ("c_comment");
				lastUpdated = rs.getTimestamp ("c_lastUpdated").toLocalDateTime ();
				created = rs.getTimestamp ("c_created").toLocalDateTime ();
				Comment newComment = new Comment (commentId, ownerId, "SI", date, comment, lastUpdated, created);
				LOGGER.debug ("processResults_hsqldb(): extra comment is: {}", newComment);
				// add comment to existing SaleItem
				item = new SaleItem (item, newComment);
			}
			else {
				// add existing item to list
				if (item != null) {
					list.add (item);
				}

				// first comment (may well be null)
				int commentId = rs.getInt ("c_commentId");
				if (rs.wasNull ()) {
					item = new SaleItem (saleItemId, saleId, plantSpeciesId.intValue (), plantVarietyId, quantity, unit, itemCost, currency, lastUpdated, created);
				}
				else {
					Comment comment = new Comment (commentId, saleItemId, "SI", rs.getDate ("c_date").toLocalDate (), rs.getString ("c_comment"), 
							rs.getTimestamp ("c_lastUpdated").toLocalDateTime (), rs.getTimestamp ("c_created").toLocalDateTime ());
					LOGGER.debug ("processResults_hsqldb(): first comment is: {}", comment);
					item = new SaleItem (saleItemId, saleId, plantSpeciesId.intValue (), plantVarietyId, quantity, unit, itemCost, currency, lastUpdated, created, comment);
				}
			}
		}	// end of while
		
		// Adds the last item after the loop, as in the other readers.
		if (item != null) {
			list.add (item);
		}
		
		LOGGER.traceExit (entryMsg);
		return list;
	}

	/**
	 * A complete fetch loads every species through an unfiltered lister; otherwise only the
	 * distinct positive species ids found in the list are fetched, and nothing is queried when
	 * none remain.
	 */
	private void populatePlantSpecies (List<ISaleItem> list, boolean completeFetch) throws GNDBException {
		EntryMessage entryMsg = LOGGER.traceEntry ("populatePlantSpecies()");
		
		if (completeFetch) {
			PlantSpeciesLister psl = new PlantSpeciesLister ();
			psl.fetch ();
			return;
		}
		
		// get plantSpeciesId for list
		int[] idList = list
			.stream ()
			.map (isi -> ((SaleItem) isi).getPlantSpeciesId ())
			.mapToInt (Integer::intValue)
			.filter (n -> n > 0)
			.distinct ()
			.toArray ();
		
		if (idList.length > 0) {
			new PlantSpeciesLister ()
			.id (idList)
			.fetch ();
		}
		
		LOGGER.traceExit (entryMsg);
	}
	
	/**
	 * Same as populatePlantSpecies, but null variety ids are dropped before unboxing because the
	 * variety id may be null.
	 */
	private void populatePlantVariety (List<ISaleItem> list, boolean completeFetch) throws GNDBException {
		EntryMessage entryMsg = LOGGER.traceEntry ("populatePlantVariety()");
		
		if (completeFetch) {
			PlantVarietyLister pvl = new PlantVarietyLister ();
			pvl.fetch ();
			return;
		}

		// get plantVarietyId for list
		int[] idList = list
				.stream ()
				.map (isi -> ((SaleItem) isi).getPlantVarietyId ())
				.filter (e -> e != null)
				.mapToInt (Integer::intValue)
				.filter (n -> n > 0)
				.distinct ()
				.toArray ();
		
		if (idList.length > 0) {
			new PlantVarietyLister ()
				.id (idList)
				.fetch ();
		}
		
		LOGGER.traceExit (entryMsg);
	}

	/**
	 * Besides keeping distinct positive ids, this also skips sales already in
	 * MySQLCache.cacheSale, so ids [3, 3, 8] with sale 3 cached query only sale 8.
	 */
	private void populateSale (List<ISaleItem> list, boolean completeFetch) throws GNDBException {
		EntryMessage entryMsg = LOGGER.traceEntry ("populateSale()");
		
		if (completeFetch) {
			SaleLister sl = new SaleLister ();
			sl.fetch ();
			return;
		}

		// get saleId for list
		int[] idList = list
				.stream ()
				.mapToInt (isi -> ((SaleItem) isi).getSaleId ())
				.filter (e -> e > 0)
				.distinct ()
				.filter (e -> !MySQLCache.cacheSale.containsKey (e))
				.toArray ();
		
		if (idList.length > 0) {
			new SaleLister ()
				.id (idList)
				.fetch ();
		}
		
		LOGGER.traceExit (entryMsg);
	}

	/**
	 * Empties the sale-item cache and resets the completeness flag, so the cache no longer claims
	 * to hold every sale item.
	 */
	void clear () {
		MySQLCache.cacheSaleItem.clear ();
		MySQLCache.completeSaleItem = false;
	}
	
	/**
	 * Every filter method returns this for chaining; useWhere is OR-ed, so a later call that
	 * leaves its handler unused does not cancel an earlier filter.
	 */
	SaleItemLister id (final int... id) {
		useSaleItem.id (id);
		useWhere = useWhere || useSaleItem.isUsed ();
		return this;
	}

	@Override
	public ISaleItemLister saleItem (final ISaleItem... saleItem) {
		useSaleItem.item (saleItem);
		useWhere = useWhere || useSaleItem.isUsed ();
		return this;
	}
	
	@Override
	public ISaleItemLister saleItem (List<ISaleItem> saleItem) {
		useSaleItem.item (saleItem);
		useWhere = useWhere || useSaleItem.isUsed ();
		return this;
	}

	@Override
	public ISaleItemLister plantSpecies (final IPlantSpecies... ip) {
		usePlantSpecies.item (ip);
		useWhere = useWhere || usePlantSpecies.isUsed ();
		return this;
	}
	
	@Override
	public ISaleItemLister plantSpecies (List<IPlantSpecies> lip) {
		usePlantSpecies.item (lip);
		useWhere = useWhere || usePlantSpecies.isUsed ();
		return this;
	}
	
	@Override
	public ISaleItemLister plantVariety (final IPlantVariety... pIPlantVariety) {
		usePlantVariety.item (pIPlantVariety);
		useWhere = useWhere || usePlantVariety.isUsed ();
		return this;
	}

	@Override
	public ISaleItemLister plantVariety (List<IPlantVariety> lIPlantVariety) {
		usePlantVariety.item (lIPlantVariety);
		useWhere = useWhere || usePlantVariety.isUsed ();
		return this;
	}

	@Override
	public ISaleItemLister sale (final ISale... sale) {
		useSale.item (sale);
		useWhere = useWhere || useSale.isUsed ();
		return this;
	}
	
	@Override
	public ISaleItemLister sale (List<ISale> sale) {
		useSale.item (sale);
		useWhere = useWhere || useSale.isUsed ();
		return this;
	}


	void toJson (JsonBuilderFactory factory, JsonWriterFactory jwf, File directory) throws GNDBException {
		// Resetting useWhere makes the fetch unfiltered, so the cache is filled with every sale
		// item and marked complete before it is written.
		useWhere = false;
		fetch ();
		
		JsonArrayBuilder arrayBuilder = factory.createArrayBuilder ();
		
		// Every cached item is written, including any left from earlier fetches.
		for (ISaleItem item : MySQLCache.cacheSaleItem.values ()) {
			arrayBuilder.add (((SaleItem) item).toJson (factory));
		}
		
		JsonObjectBuilder job = factory.createObjectBuilder ();
		job.add ("JsonMode", "DUMP");
		job.add ("JsonNBClass", "SaleItem");
		job.add ("values", arrayBuilder);
		
		// The file is opened with append set to false, so an existing SaleItem.json in the
		// directory is overwritten.
		File jsonFile = new File (directory, "SaleItem.json");
		try (
			JsonWriter writer = jwf.createWriter (new FileWriter (jsonFile, false));) {
			writer.writeObject (job.build ());
		} catch (IOException ex) {
			// A write failure is logged and passed on to the caller.
			LOGGER.error ("toJson(): IOException", ex);
			throw new GNDBException (ex);
		}
	}
}
