/*
 * Lists shopping list entries, each joined with its 'SL' comments, from whichever of
 * MariaDB/MySQL, hsqldb or SQL Server DBConnection reports. Callers first narrow the query with
 * the id, shoppingList and product methods, which record keys in two DBKeyHandlers and raise
 * useWhere. fetch then builds SQL for the dialect in use, and the builders consume and reset that
 * filter state. It folds the ordered join rows into ShoppingList objects, stores them in the
 * shared MySQLCache and loads the products they reference through ProductLister. toJson runs an
 * unfiltered fetch and dumps the whole shopping list cache to a file.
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
import org.apache.logging.log4j.util.Supplier;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IShoppingList;
import uk.co.ixvotro.spi.IShoppingListLister;

/**
 * Non public implementation of {@code IShoppingListLister}.
 * @see IShoppingListLister
 *
 */
final class ShoppingListLister implements IShoppingListLister {

	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Collects shopping list keys for the filter; buildCommonSQL writes its clause against the "d"
	 * alias and then clears it.
	 */
	private final DBKeyHandler<IShoppingList> useShoppingList = 
		new DBKeyHandler<>("shoppingListId");
	
	/**
	 * Collects product keys for the filter, written into the same WHERE clause as the shopping
	 * list keys and cleared after use.
	 */
	private final DBKeyHandler<IProduct> useProduct = 
		new DBKeyHandler<>("productId");
	
	/*
	 * as soon as we are needed we know that we have to fetch. This is just set
	 *   to true if we also need a filtered query
	 */
	private boolean useWhere = false;
	
	/**
	 * Returns the entries matching the filters set since the last query, or all entries when none
	 * were set; an empty result gives an immutable empty list without touching the cache or
	 * products. SQL failures are logged and rethrown as GNDBException carrying the error code and
	 * SQL state.
	 */
	@Override
	public List<IShoppingList> fetch() throws GNDBException {
		EntryMessage traceExit = 
			LOGGER.traceEntry("fetch()", new Supplier<?>[0]);
		List<IShoppingList> listShoppingList = new ArrayList<>();
		
		// Captured before the SQL is built, because each builder resets useWhere to false; without
		// this copy a filtered query would be treated as a full load below.
		final boolean fetchAll = !useWhere;
		
		final String query;
		// The same RDBMS switch is made again when reading, since each dialect's query names its
		// result columns differently and only its own reader expects those names.
		switch (DBConnection.DB_IN_USE) {
		case MariaDB:
		case MySQL:
			query = buildSQL_MySQL();
			break;
		case hsqldb:
			query = buildSQL_hsqldb();
			break;
		case MSSQLServer:
			query = buildSQL_MSSQLServer();
			break;
		default:
			LOGGER.error("fetch(): no known rdbms");
			throw new GNDBException(new IllegalStateException(
					"ShoppingListLister: fetch(): no known RDBMS"));		
		}

		LOGGER.debug("fetch(): query: {}", query);

		// Connection and statement are closed by try-with-resources on leaving the block.
		try (Connection conn = DBConnection.getConnection();
				Statement stmt = conn.createStatement()) {
			ResultSet rs = stmt.executeQuery(query);
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				listShoppingList = processResults_MySQL(rs);
				break;
			case hsqldb:
				listShoppingList = processResults_hsqldb(rs);
				break;
			case MSSQLServer:
				listShoppingList = processResults_MSSQLServer(rs);
				break;
			default:
				LOGGER.error("fetch(): no known rdbms");
				throw new GNDBException(new IllegalStateException(
						"ShoppingListLister: fetch(): no known RDBMS"));		
			}
			
			stmt.close();
		} catch (SQLException ex) {
			LOGGER.error(
				"fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
				ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
			throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
		}

		// An empty result leaves completeShoppingList untouched and loads no products, so even an
		// unfiltered fetch of an empty table does not mark the cache complete.
		if (listShoppingList.isEmpty())				
			return Collections.emptyList();

		for (IShoppingList shoppingList : listShoppingList) {
			// putIfAbsent keeps any instance already cached for a key, so the cache can hold an
			// earlier object while the returned list holds the newly built one.
			MySQLCache.cacheShoppingList.putIfAbsent(
					shoppingList.getKey(), shoppingList);
		}
		
		// Only an unfiltered fetch marks the cache as holding every shopping list entry.
		if (fetchAll)
			MySQLCache.completeShoppingList = true;

		// Products go into their own cache through ProductLister; the list returned here is the
		// one built above.
		populateProduct(listShoppingList, fetchAll);
		
		LOGGER.traceExit(traceExit);
		return listShoppingList;
	}

	/**
	 * bespoke SQL for MariaDB/mySQL
	 * @return the full SQL
	 */
	private String buildSQL_MySQL() {
		StringBuilder sb = new StringBuilder(); 

		// Left-joins only comments whose ownerType is 'SL', so an entry without comments still
		// gives one row with null comment columns; ordering by entry id then comment date keeps
		// the rows of one entry together, which the reader relies on.
		sb.append("select d.*, ")
		.append("c.* ")
		.append("from shoppinglist as d ");
		sb.append("left join (select * from comment where ownerType = 'SL') as c ")
		.append("on d.shoppingListId = c.ownerId ");

		// Reading and clearing the flag here makes the filters apply to this one query only.
		if (useWhere) {
			useWhere = false;
			buildCommonSQL(sb);
		}

		sb.append(" order by d.shoppingListId, c.date");

		return sb.toString();
	}

	/**
	 * bespoke SQL for hsqldb
	 * @return the full SQL
	 */
	private String buildSQL_hsqldb() {
		StringBuilder sb = new StringBuilder(); 

		// first the basic
		sb.append("select d.*, ")
		.append("c.* ")
		.append("from shoppinglist as d ");
		// Each comment column gets a c_ alias so processResults_hsqldb can tell them apart from
		// the shopping list columns of the same names, such as created and lastUpdated.
		sb.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, " +
				"comment as c_comment, lastUpdated as c_lastUpdated, created as c_created " + 
				"from comment where ownerType = 'SL') as c ")
		.append("on d.shoppingListId = c_ownerId ");

		// then the details, should there be any
		if (useWhere) {
			useWhere = false;
			buildCommonSQL(sb);
		}
		
		// finally the order between the detailed parts
		sb.append(" order by d.shoppingListId, c_date");

		return sb.toString();
	}

	/**
	 * bespoke SQL for Microsoft SQL server
	 * @return the full SQL
	 */
	private String buildSQL_MSSQLServer() {
		// Both sides are aliased with d_ and c_ prefixes, which are the names
		// processResults_MSSQLServer reads.
		StringBuilder sb = new StringBuilder(); 

		// first the basic
		sb.append("select d.shoppingListId as d_shoppingListId,") 
		.append("d.productId as d_productId, ")
		.append("d.nonspecificItem as d_nonspecificItem, ")
		.append("d.created as d_created, ")
		.append("d.lastUpdated as d_lastUpdated,  ") 
		.append("c.* ")
		.append("from shoppinglist as d ");
		sb.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, " +
				"comment as c_comment, lastUpdated as c_lastUpdated, created as c_created " + 
				"from comment where ownerType = 'SL') as c ")
		.append("on d.shoppingListId = c_ownerId ");

		// then the details, should there be any
		if (useWhere) {
			useWhere = false;
			buildCommonSQL(sb);
		}
		
		// finally the order of the detailed parts
		sb.append(" order by d.shoppingListId, c_date");

		return sb.toString();
	}

	/**
	 * SQL common for all DBs
	 * @param sb -- this already has the basic query set
	 */
	private void buildCommonSQL(StringBuilder sb) {
		// Tracks whether WHERE has been written so a second clause is joined with AND; with both
		// filters set the tail reads " where " + shopping list clause + " and" + product clause.
		boolean doneWhere = false;
		
		if (useShoppingList.isUsed()) {
			if (!doneWhere) {
				doneWhere = true;
				sb.append(" where ");
			} else {
				sb.append(" and");
			}
			sb.append(useShoppingList.getSQLClause("d"));
			// Clearing after use means a later fetch on this lister does not reuse these keys
			// unless they are set again.
			useShoppingList.clear();
		}
		
		if (useProduct.isUsed()) {
			if (!doneWhere) {
				doneWhere = true;
				sb.append(" where ");
			} else {
				sb.append(" and");
			}
			sb.append(useProduct.getSQLClause("d"));
			doneWhere = false;
			useProduct.clear();
		}
	}

	/**
	 * build the {@link IShoppingList} instances, with their comments, from the ResultSet
	 * @param rs the ResultSet with the shopping list entries and their comments
	 * @return the List of ShoppingList instance(s), having all comments
	 * @throws SQLException 
	 */
	private List<IShoppingList> processResults_MySQL(ResultSet rs) throws SQLException {
		// Rows arrive ordered by shoppingListId then comment date, so all rows for one entry are
		// consecutive; one entry is held in curShoppingList and only added to the list when a row
		// with a different id appears, or after the loop.
		EntryMessage traceExit = 
				LOGGER.traceEntry("processResults_MySQL()", new Supplier<?>[0]);

		ShoppingList curShoppingList = null;
		List<IShoppingList> listShoppingList = new ArrayList<>();
		while (rs.next()) {
			int shoppingListId = rs.getInt("d.shoppingListId");

			// getInt returns 0 for SQL NULL, so wasNull turns a missing product into null rather
			// than product 0.
			Integer productId = rs.getInt("d.productId");
			if (rs.wasNull())
				productId = null;			
			String nonspecificItem = rs.getString("d.nonspecificItem");
			LocalDateTime lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("d.created").toLocalDateTime();
			LOGGER.debug(
				"shoppingListId: {}, productId: {}, nonspecificItem: {}, " +
							"lastUpdated: {}, " +
							"created: {}",
				shoppingListId, productId, nonspecificItem,
				lastUpdated,
				created);

			// A repeated id means another comment row for the same entry; for example entry 7 with
			// two comments gives two rows, the first builds the entry with comment one and this
			// branch builds a new ShoppingList from it plus comment two.
			if (curShoppingList != null && shoppingListId == curShoppingList.getId()) {
				LOGGER.debug("processResults_MySQL(): got additional " +
						"comment for: {}", curShoppingList);
				Comment comment = new Comment(
						rs.getInt("commentId"),
						rs.getInt("ownerId"),
						"SL",
						rs.getDate("c.date").toLocalDate(),
						rs.getString("c.comment"),
						rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c.created").toLocalDateTime());
				LOGGER.debug("processResults_MySQL(): extra comment is: {}", comment);
				// A new instance replaces the current one rather than changing it, and it is this
				// latest instance that is later added to the list.
				curShoppingList = new ShoppingList(curShoppingList, comment);
			} else {
				if (curShoppingList != null)
					listShoppingList.add(curShoppingList);

				// A null commentId means the left join found no comment for this entry, so it is
				// built without comments.
				int commentId = rs.getInt("c.commentId");
				if (rs.wasNull()) {
					curShoppingList =  new ShoppingList(
							shoppingListId, productId, nonspecificItem,
							lastUpdated,
							created);
				} else {
					Comment comment = new Comment(
						commentId,
						shoppingListId,
						"SL",
						rs.getDate("c.date").toLocalDate(),
						rs.getString("c.comment"),
						rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c.created").toLocalDateTime());
					LOGGER.debug("processResults_MySQL(): first comment is: {}", comment);
					curShoppingList =  new ShoppingList(
							shoppingListId, productId, nonspecificItem,
							lastUpdated, created, comment);
				}
			}
		}
		// The last entry never meets a following row with a different id, so it is added here.
		if (curShoppingList != null)
			listShoppingList.add(curShoppingList);

		LOGGER.traceExit(traceExit);
		return listShoppingList;
	}

	/**
	 * build the {@link IShoppingList} instances, with their comments, from the ResultSet
	 * @param rs the ResultSet with the shopping list entries and their comments
	 * @return the List of ShoppingList instance(s), having all comments
	 * @throws SQLException 
	 */
	private List<IShoppingList> processResults_hsqldb(ResultSet rs) throws SQLException {
		EntryMessage traceExit = 
			LOGGER.traceEntry("processResults_hsqldb()", new Supplier<?>[0]);

		ShoppingList curShoppingList = null;
		List<IShoppingList> listShoppingList = new ArrayList<>();
		while (rs.next()) {
			// Shopping list columns are read by table-qualified names, while comment columns use
			// the c_ aliases set in buildSQL_hsqldb.
			int shoppingListId = rs.getInt("shoppinglist.shoppingListId");

			Integer productId = rs.getInt("shoppinglist.productId");
			if (rs.wasNull())
				productId = null;			
			String nonspecificItem = rs.getString("shoppinglist.nonspecificItem");
			LocalDateTime lastUpdated = rs.getTimestamp("shoppinglist.lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("shoppinglist.created").toLocalDateTime();
			LOGGER.debug(
				"shoppingListId: {}, productId: {}, nonspecificItem: {}, " +
							"lastUpdated: {}, " +
							"created: {}",
				shoppingListId, productId, nonspecificItem,
				lastUpdated,
				created);

			// Same consecutive-row grouping as processResults_MySQL; only the column names differ.
			if (curShoppingList != null && shoppingListId == curShoppingList.getId()) {
				LOGGER.debug("processResults_hsqldb(): got additional " +
						"comment for: {}", curShoppingList);
				Comment comment = new Comment(
						rs.getInt("c_commentId"),
						rs.getInt("c_ownerId"),
						"SL",
						rs.getDate("c_date").toLocalDate(),
						rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);
				curShoppingList = new ShoppingList(curShoppingList, comment);
			} else {
				if (curShoppingList != null)
					listShoppingList.add(curShoppingList);

				int commentId = rs.getInt("c_commentId");
				if (rs.wasNull()) {
					curShoppingList =  new ShoppingList(
							shoppingListId, productId, nonspecificItem,
							lastUpdated,
							created);
				} else {
					Comment comment = new Comment(
						commentId,
						shoppingListId,
						"SL",
						rs.getDate("c_date").toLocalDate(),
						rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);
					curShoppingList =  new ShoppingList(
							shoppingListId, productId, nonspecificItem,
							lastUpdated, created, comment);
				}
			}
		}
		if (curShoppingList != null)
			listShoppingList.add(curShoppingList);

		LOGGER.traceExit(traceExit);
		return listShoppingList;
	}

	/**
	 * build the {@link IShoppingList} instances, with their comments, from the ResultSet
	 * @param rs the ResultSet with the shopping list entries and their comments
	 * @return the List of ShoppingList instance(s), having all comments
	 * @throws SQLException 
	 */
	private List<IShoppingList> processResults_MSSQLServer(ResultSet rs) throws SQLException {
		EntryMessage traceExit = 
			LOGGER.traceEntry("processResults_MSSQLServer()", new Supplier<?>[0]);

		ShoppingList curShoppingList = null;
		List<IShoppingList> listShoppingList = new ArrayList<>();
		while (rs.next()) {
			// These d_ names are the aliases given in buildSQL_MSSQLServer.
			int shoppingListId = rs.getInt("d_shoppingListId");

			Integer productId = rs.getInt("d_productId");
			if (rs.wasNull())
				productId = null;			
			String nonspecificItem = rs.getString("d_nonspecificItem");
			LocalDateTime lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("d_created").toLocalDateTime();
			LOGGER.debug(
				"shoppingListId: {}, productId: {}, nonspecificItem: {}, " +
							"lastUpdated: {}, " +
							"created: {}",
				shoppingListId, productId, nonspecificItem,
				lastUpdated,
				created);

			// Same consecutive-row grouping as the other readers, so the ORDER BY in the query
			// must stay.
			if (curShoppingList != null && shoppingListId == curShoppingList.getId()) {
				LOGGER.debug("processResults_hsqldb(): got additional " +
						"comment for: {}", curShoppingList);
				Comment comment = new Comment(
						rs.getInt("c_commentId"),
						rs.getInt("c_ownerId"),
						"SL",
						rs.getDate("c_date").toLocalDate(),
						rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);
				curShoppingList = new ShoppingList(curShoppingList, comment);
			} else {
				if (curShoppingList != null)
					listShoppingList.add(curShoppingList);

				int commentId = rs.getInt("c_commentId");
				if (rs.wasNull()) {
					curShoppingList =  new ShoppingList(
							shoppingListId, productId, nonspecificItem,
							lastUpdated,
							created);
				} else {
					Comment comment = new Comment(
						commentId,
						shoppingListId,
						"SL",
						rs.getDate("c_date").toLocalDate(),
						rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);
					curShoppingList =  new ShoppingList(
							shoppingListId, productId, nonspecificItem,
							lastUpdated, created, comment);
				}
			}
		}
		if (curShoppingList != null)
			listShoppingList.add(curShoppingList);

		LOGGER.traceExit(traceExit);
		return listShoppingList;
	}
	
	/**
	 * After a full fetch every product is loaded, since any of them may be referenced; otherwise
	 * only the products of the returned entries are requested.
	 */
	private void populateProduct(List<IShoppingList> listShoppingList,
			boolean fetchAll) throws GNDBException {
		EntryMessage traceExit = 
			LOGGER.traceEntry("populateProduct()", new Supplier<?>[0]);

		// when every shopping list entry was fetched, load all the products
		if (fetchAll) {
			new ProductLister()
				.fetch();
			
			return;
		}
		
		// Entries without a product id and ids of zero or less are dropped and duplicates removed;
		// product ids [3, null, 3, 0, 5] become [3, 5].
		int[] productIds =
			listShoppingList.stream()
				.map(plist -> ((ShoppingList)plist).getProductId())
				.filter(Objects::nonNull)
				.mapToInt(Integer::intValue)
				// no need adding products id with zero or less
				.filter(i -> i > 0)
				.distinct()
				.toArray();
		
		// When no returned entry names a product, no product query is run.
		if (productIds.length > 0) {
			new ProductLister()
				.id(productIds)
				.fetch();
		}
		
		LOGGER.traceExit(traceExit);
	}

	/******************
	 * Miscellaneous 
	 ******************/
	
	/**
	 * empties the shopping list cache
	 */
	void clear() {
		// The entries and the completeness flag are reset together, so the cache does not claim to
		// be complete once emptied.
		MySQLCache.cacheShoppingList.clear();
		MySQLCache.completeShoppingList = false;
	}

	/*************************************
	 * methods to add to our complex query
	 *************************************/
	ShoppingListLister id(int... id) {
		// Filter methods only add to the pending state; useWhere stays true once any handler is in
		// use until the next SQL build resets it, and returning this lets calls be chained before
		// fetch.
		useShoppingList.id(id);
		useWhere = useWhere || useShoppingList.isUsed();
		return this;
	}

	// everything else inherits the JavaDoc from the interface
	@Override
	public IShoppingListLister shoppingList(IShoppingList... shoppingList) {
		// useWhere is raised only if the handler reports being used after the call, and an earlier
		// true value is never lowered here.
		useShoppingList.item(shoppingList);
		useWhere = useWhere || useShoppingList.isUsed();
		return this;
	}

	@Override
	public IShoppingListLister shoppingList(List<IShoppingList> listShoppingList) {
		useShoppingList.item(listShoppingList);
		useWhere = useWhere || useShoppingList.isUsed();
		return this;
	}

	@Override
	public IShoppingListLister product(IProduct... product) {
		// Product filters go into their own handler but end up in the same WHERE clause as the
		// shopping list filter.
		useProduct.item(product);
		useWhere = useWhere || useProduct.isUsed();
		return this;
	}

	@Override
	public IShoppingListLister product(List<IProduct> listProduct) {
		useProduct.item(listProduct);
		useWhere = useWhere || useProduct.isUsed();
		return this;
	}

	/**********************************************
	 * Json handling
	 **********************************************/

	void toJson(JsonBuilderFactory factory, JsonWriterFactory writerFactory, File jsonDir) throws GNDBException {
		// Forcing useWhere off makes the fetch unfiltered, so it marks the cache complete whenever
		// any entry exists.
		useWhere = false;
		
		fetch();

		JsonArrayBuilder arrayBuilder = factory.createArrayBuilder();
		// The dump is taken from the whole shopping list cache rather than from fetch's return
		// value, so it also includes any entries cached earlier.
		MySQLCache.cacheShoppingList.values().stream()
			.forEach(e -> arrayBuilder.add(((ShoppingList)e).toJson(factory)));
		
		JsonObjectBuilder objectBuilder = factory.createObjectBuilder();
		// The top-level object marks this as a DUMP of class ShoppingList, with the entries under
		// "values".
		objectBuilder
			.add("JsonMode", "DUMP")
			.add("JsonNBClass", "ShoppingList")
			.add("values", arrayBuilder);

		// ShoppingList.json in jsonDir is overwritten rather than appended to, and closing the
		// JsonWriter at the end of the try block also closes the FileWriter.
		try (JsonWriter writer = writerFactory.createWriter(
			new FileWriter(new File(jsonDir, "ShoppingList.json"), false))) {
			writer.writeObject(objectBuilder.build());
		} catch (IOException e) {
			// A write failure is logged and reported to the caller.
			LOGGER.error("toJson(): IOException", e);
			throw new GNDBException(e);
		}
	}
}
