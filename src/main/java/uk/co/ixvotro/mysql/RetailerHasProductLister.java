/*
 * Lists retailer-product links (retailerhasproduct rows) with their 'RP' comments attached,
 * applying any filters set beforehand through chained calls, and records the results in the shared
 * MySQLCache. The filter calls store key criteria in three DBKeyHandler fields and SKUs in a
 * growable array, and set useWhere. fetch then chooses a SQL builder and a matching result parser
 * from DBConnection.DB_IN_USE, binds any SKU parameters and runs the query. After that it makes
 * sure the products and retailers the rows refer to are cached too. Building the query clears the
 * criteria it uses, so each fetch starts with no filters, and an unfiltered fetch marks the cache
 * as complete.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonWriter;
import jakarta.json.JsonWriterFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IRetailer;
import uk.co.ixvotro.spi.IRetailerHasProduct;
import uk.co.ixvotro.spi.IRetailerHasProductLister;

final class RetailerHasProductLister implements IRetailerHasProductLister {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Criteria on the row's own key, its product and its retailer; buildCommonSQL turns each used
	 * one into a clause on table alias "d" and then clears it.
	 */
	private final DBKeyHandler<IRetailerHasProduct> useRetailerHasProduct = new DBKeyHandler<>("retailerHasProductId");
	private final DBKeyHandler<IProduct> useProduct = new DBKeyHandler<>("productId");
	private final DBKeyHandler<IRetailer> useRetailer = new DBKeyHandler<>("retailerId");
	/**
	 * Set by sku(); while true, fetch runs a PreparedStatement and binds the SKUs from nameList
	 * instead of running plain statement text.
	 */
	private boolean useName = false;
	/**
	 * SKU filters in the order they were given; only the first nameNext slots are in use, and
	 * sku() grows the array when it runs short.
	 */
	private String[] nameList = new String[10];
	private int nameNext = 0;
	/**
	 * True once any filter has been set; each buildSQL method checks it and resets it before
	 * adding the where clause.
	 */
	private boolean useWhere = false;

	@Override
	public List<IRetailerHasProduct> fetch() throws GNDBException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("fetch()");

		List<IRetailerHasProduct> productList = new ArrayList<>();
		// Read before the query is built, because the buildSQL methods reset useWhere; a fetch
		// with no filters fetches every link, so it can mark the cache complete.
		boolean complete = !useWhere;
		int pstmtIx;
		String query = "";
		switch(DBConnection.DB_IN_USE) {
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
			LOGGER.error("RetailerHasProductLister: fetch(): no known rdbms");
			throw new GNDBException(new IllegalStateException("RetailerHasProductLister: fetch(): no known RDBMS"));
		}
		LOGGER.debug("fetch(): query: {}", query);
		try(Connection conn = DBConnection.getConnection();
				Statement stmt = conn.createStatement();) {
			ResultSet rs = null;
			// Only the SKU filter uses bind parameters; the key criteria are written into the
			// query text by buildCommonSQL.
			if(useName) {
				PreparedStatement pstmt = conn.prepareStatement(query);
				pstmtIx = 1;
				if(useName) {
					for(int i = 0; i < nameNext; i++) {
						LOGGER.debug("fetch(): pstmtIx: {} = {}", pstmtIx, nameList[i].toLowerCase());
						// Lower-cased to match LOWER(d.SKU) in the query, so the match ignores
						// case; parameters are bound in list order, starting at 1.
						pstmt.setString(pstmtIx++, nameList[i].toLowerCase());
					}
				}
				// Reset here because buildCommonSQL leaves useName set; without this the next
				// fetch would bind the same SKUs again.
				useName = false;
				nameNext = 0;
				rs = pstmt.executeQuery();
				
			} else {
				rs = stmt.executeQuery(query);
			}
			switch(DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				productList = processResults_MySQL(rs);
				break;
			case hsqldb:
				productList = processResults_hsqldb(rs);
				break;
			case MSSQLServer:
				productList = processResults_MSSQLServer(rs);
				break;
			default:
				LOGGER.error("RetailerHasProductLister: fetch(): no known rdbms");
				throw new GNDBException(new IllegalStateException("RetailerHasProductLister: fetch(): no known RDBMS"));
			}
			
			stmt.close();
		} catch (SQLException e) {
			LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		// When no rows come back the method returns early, so an unfiltered fetch of an empty
		// table neither marks the cache complete nor loads products or retailers.
		if(productList.isEmpty()) {
			return Collections.emptyList();
		}
		for(IRetailerHasProduct product:productList) {
			// An object already in the cache stays there; the returned list still holds the newly
			// built objects.
			MySQLCache.cacheRetailerHasProduct.putIfAbsent(product.getKey(), product);
		}
		if(complete)
			MySQLCache.completeRetailerHasProduct = true;
		populateProduct(productList, complete);
		populateRetailer(productList, complete);
		LOGGER.traceExit(traceLogEntry);
		return productList;
	}
	
	
	private String buildSQL_MySQL() {
		// MySQL and MariaDB keep the plain column names; processResults_MySQL reads them with
		// their table prefix, such as "d.SKU" and "c.date".
		final StringBuilder query = new StringBuilder("select d.*, c.* from retailerhasproduct as d ");
		query.append("left join (select * from comment where ownerType = 'RP') as c ");
		query.append("on d.retailerHasProductId = c.ownerId ");
		if(useWhere) {
			useWhere = false;
			buildCommonSQL(query);
		}
		// The order by keeps every comment row of one link next to the others, with comments
		// sorted by date; the result parsers rely on this to group rows.
		query.append(" order by d.retailerId, d.productId, d.retailerHasProductId, c.date");
		return query.toString();
	}
	
	
	private String buildSQL_hsqldb() {
		final StringBuilder query = new StringBuilder("select d.*, c.* from retailerhasproduct as d ");
		// HSQLDB: the comment columns get a c_ prefix so they don't clash with the
		// retailerhasproduct columns of the same name.
		query.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'RP') as c ");
		query.append("on d.retailerHasProductId = c_ownerId ");
		if(useWhere) {
			useWhere = false;
			buildCommonSQL(query);
		}
		query.append(" order by d.retailerId, d.productId, d.retailerHasProductId, c_date");
		return query.toString();
	}
	
	
	private String buildSQL_MSSQLServer() {
		// SQL Server: every column gets an alias with a d_ or c_ prefix, and
		// processResults_MSSQLServer reads values by those aliases.
		final StringBuilder query = new StringBuilder("select d.retailerHasProductId as d_retailerHasProductId, d.retailerId as d_retailerId, d.productId as d_productId, d.SKU as d_SKU, d.lastUpdated as d_lastUpdated, d.created as d_created, c.* from retailerhasproduct as d ");
		query.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'RP') as c ");
		query.append("on d.retailerHasProductId = c_ownerId ");
		if(useWhere) {
			useWhere = false;
			buildCommonSQL(query);
		}
		query.append(" order by d.retailerId, d.productId, d.retailerHasProductId, c_date");
		return query.toString();
	}
	
	
	/**
	 * Adds a where clause with one condition for each filter that is set, in a fixed order: link
	 * key, product, retailer, then SKU. The first condition starts with " where " and each later
	 * one with " and".
	 */
	private void buildCommonSQL(final StringBuilder query) {
		boolean first = true;
		if(useRetailerHasProduct.isUsed()) {
			if(first) {
				query.append(" where ");
			} else {
				query.append(" and");
			}
			query.append(useRetailerHasProduct.getSQLClause("d"));
			first = false;
			useRetailerHasProduct.clear();
		}
		if(useProduct.isUsed()) {
			if(first) {
				query.append(" where ");
			} else {
				query.append(" and");
			}
			query.append(useProduct.getSQLClause("d"));
			first = false;
			useProduct.clear();
		}
		if(useRetailer.isUsed()) {
			if(first) {
				query.append(" where ");
			} else {
				query.append(" and");
			}
			query.append(useRetailer.getSQLClause("d"));
			first = false;
			useRetailer.clear();
		}
		if(useName) {
			if(first) {
				query.append(" where ");
			} else {
				query.append(" and");
			}
			// For three SKUs the loop appends " LOWER(d.SKU) in (?, ?, ?, ", and replace swaps the
			// final ", " for ") ", which gives "(?, ?, ?) ". The number of markers is nameNext,
			// the same count fetch binds.
			if(nameNext > 1) {
				query.append(" LOWER(d.SKU) in (");
				for(int i = 0; i < nameNext; i++) {
					query.append("?, ");
				}
				query.replace(query.length() - 2, query.length(), ") ");
				
			} else {
				query.append(" LOWER(d.SKU) = ?");
			}
		}
	}
	
	
	/**
	 * Walks the ordered join one row at a time, holding the link being built in product. A new
	 * retailerHasProductId means the held link is finished and goes into the list, and the last
	 * link is added after the loop. For example, rows (5, comment 1), (5, comment 2), (6, no
	 * comment) give link 5 with two comments and link 6 with none.
	 */
	private List<IRetailerHasProduct> processResults_MySQL(ResultSet rs) throws SQLException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("processResults_MySQL()");
		List<IRetailerHasProduct> productList = new ArrayList<>();
		RetailerHasProduct product = null;
		int retailerHasProductId;
		int retailerId;
		int productId;
		String sku;
		LocalDateTime lastUpdated;
		LocalDateTime created;
		while(rs.next()) {
			retailerHasProductId = rs.getInt("d.retailerHasProductId");
			retailerId = rs.getInt("d.retailerId");
			productId = rs.getInt("d.productId");
			sku = rs.getString("d.SKU");
			lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
			created = rs.getTimestamp("d.created").toLocalDateTime();
			LOGGER.debug("retailerHasProductId: {}, retailerId: {}, productId: {}, SKU: {}, " +
					"lastUpdated: {}, created: {}",
					retailerHasProductId, retailerId, productId, sku, lastUpdated, created);
			// The same link id as the row before means another comment row for the same link; a
			// new object is built from the held one plus this comment.
			if(product != null && retailerHasProductId == product.getId()) {	// Another comment
				LOGGER.debug("processResults_MySQL(): got additional comment for: {}", product);
				Comment comment = new Comment(rs.getInt("commentId"), rs.getInt("ownerId"),
				"RP", rs.getDate("c.date").toLocalDate(), rs.getString("c.comment"),
				rs.getTimestamp("c.lastUpdated").toLocalDateTime(), rs.getTimestamp("c.created").toLocalDateTime());
				LOGGER.debug("processResults_MySQL(): extra comment is: {}", comment);
				product = new RetailerHasProduct(product, comment);
			} else {											// First or only comment
				if(product != null)
					productList.add(product);
				// The left join fills the comment columns with NULL when a link has no comments,
				// so wasNull after reading commentId tells a bare link from one that has a first
				// comment.
				int comId = rs.getInt("c.commentId");
				if(rs.wasNull())		// No comments
					product = new RetailerHasProduct(retailerHasProductId, retailerId, productId, sku,
						lastUpdated, created);
				else {					// First comment
					Comment comment = new Comment(comId, retailerHasProductId,
					"RP", rs.getDate("c.date").toLocalDate(), rs.getString("c.comment"),
					rs.getTimestamp("c.lastUpdated").toLocalDateTime(), rs.getTimestamp("c.created").toLocalDateTime());
					LOGGER.debug("processResults_MySQL(): first comment is: {}", comment);
					product = new RetailerHasProduct(retailerHasProductId, retailerId, productId, sku, lastUpdated,
						created, comment);
				}
			}
		}
		if(product != null)
			productList.add(product);
		
		LOGGER.traceExit(traceLogEntry);
		return productList;
	}
	
	
	/**
	 * Works like processResults_MySQL, but reads the link columns qualified by the table name and
	 * the comment columns by their c_ aliases.
	 */
	private List<IRetailerHasProduct> processResults_hsqldb(ResultSet rs) throws SQLException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("processResults_hsqldb()");
		List<IRetailerHasProduct> productList = new ArrayList<>();
		RetailerHasProduct product = null;
		int retailerHasProductId;
		int retailerId;
		int productId;
		String sku;
		LocalDateTime lastUpdated;
		LocalDateTime created;
		while(rs.next()) {
			retailerHasProductId = rs.getInt("retailerhasproduct.retailerHasProductId");
			retailerId = rs.getInt("retailerhasproduct.retailerId");
			productId = rs.getInt("retailerhasproduct.productId");
			sku = rs.getString("retailerhasproduct.SKU");
			lastUpdated = rs.getTimestamp("retailerhasproduct.lastUpdated").toLocalDateTime();
			created = rs.getTimestamp("retailerhasproduct.created").toLocalDateTime();
			LOGGER.debug("retailerHasProductId: {}, retailerId: {}, productId: {}, SKU: {}, " +
					"lastUpdated: {}, created: {}",
					retailerHasProductId, retailerId, productId, sku, lastUpdated, created);
			if(product != null && retailerHasProductId == product.getId()) {	// Another comment
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", product);
				Comment comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"),
				"RP", rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
				rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);
				product = new RetailerHasProduct(product, comment);
			} else {											// First or only comment
				if(product != null)
					productList.add(product);
				int comId = rs.getInt("c_commentId");
				if(rs.wasNull())		// No comments
					product = new RetailerHasProduct(retailerHasProductId, retailerId, productId, sku,
						lastUpdated, created);
				else {					// First comment
					Comment comment = new Comment(comId, retailerHasProductId,
					"RP", rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
					rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);
					product = new RetailerHasProduct(retailerHasProductId, retailerId, productId, sku, lastUpdated,
						created, comment);
				}
			}
		}
		if(product != null)
			productList.add(product);
		
		LOGGER.traceExit(traceLogEntry);
		return productList;
	}
	
	
	/**
	 * Works like processResults_MySQL, but reads every column by the d_ or c_ alias set in
	 * buildSQL_MSSQLServer.
	 */
	private List<IRetailerHasProduct> processResults_MSSQLServer(ResultSet rs) throws SQLException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("processResults_MSSQLServer()");
		List<IRetailerHasProduct> productList = new ArrayList<>();
		RetailerHasProduct product = null;
		int retailerHasProductId;
		int retailerId;
		int productId;
		String sku;
		LocalDateTime lastUpdated;
		LocalDateTime created;
		while(rs.next()) {
			retailerHasProductId = rs.getInt("d_retailerHasProductId");
			retailerId = rs.getInt("d_retailerId");
			productId = rs.getInt("d_productId");
			sku = rs.getString("d_SKU");
			lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
			created = rs.getTimestamp("d_created").toLocalDateTime();
			LOGGER.debug("retailerHasProductId: {}, retailerId: {}, productId: {}, SKU: {}, " +
					"lastUpdated: {}, created: {}",
					retailerHasProductId, retailerId, productId, sku, lastUpdated, created);
			if(product != null && retailerHasProductId == product.getId()) {	// Another comment
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", product);
				Comment comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"),
				"RP", rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
				rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);
				product = new RetailerHasProduct(product, comment);
			} else {											// First or only comment
				if(product != null)
					productList.add(product);
				int comId = rs.getInt("c_commentId");
				if(rs.wasNull())		// No comments
					product = new RetailerHasProduct(retailerHasProductId, retailerId, productId, sku,
						lastUpdated, created);
				else {					// First comment
					Comment comment = new Comment(comId, retailerHasProductId,
					"RP", rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
					rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);
					product = new RetailerHasProduct(retailerHasProductId, retailerId, productId, sku, lastUpdated,
						created, comment);
				}
			}
		}
		if(product != null)
			productList.add(product);
		
		LOGGER.traceExit(traceLogEntry);
		return productList;
	}


	/**
	 * After a complete fetch, loads every product. Otherwise it loads only the product ids the
	 * links refer to that are positive and not yet cached. For example, ids [3, 3, 0, 7] with 7
	 * already cached lead to a fetch of [3].
	 */
	private void populateProduct(final List<IRetailerHasProduct> productList, final boolean complete) throws GNDBException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("populateProduct()");
		if(complete) {
			ProductLister lister = new ProductLister();
			lister.fetch();
			return;
		} else {
			final int[] ix = productList.stream().
					mapToInt(p -> ((RetailerHasProduct)p).getProductId()).
					filter(id -> id > 0).distinct().
					filter(id -> !MySQLCache.cacheProduct.containsKey(id)).toArray();
			if(ix.length > 0) {
				ProductLister lister = new ProductLister();
				lister.id(ix).fetch();
			}
		}
		LOGGER.traceExit(traceLogEntry);
	}
	
	
	/**
	 * Same approach as populateProduct, but for the retailers the links refer to, through
	 * RetailerLister.
	 */
	private void populateRetailer(final List<IRetailerHasProduct> productList, final boolean complete) throws GNDBException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("populateRetailer()");
		if(complete) {
			RetailerLister lister = new RetailerLister();
			lister.fetch();
			return;
		} else {
			final int[] ix = productList.stream().
					mapToInt(p -> ((RetailerHasProduct)p).getRetailerId()).
					filter(id -> id > 0).distinct().
					filter(id -> !MySQLCache.cacheRetailer.containsKey(id)).toArray();
			if(ix.length > 0) {
				RetailerLister lister = new RetailerLister();
				lister.id(ix).fetch();
			}

		}
		
		LOGGER.traceExit(traceLogEntry);
	}


	/**
	 * Empties the shared link cache and resets its completeness flag, so the next unfiltered fetch
	 * fills it again.
	 */
	void clear() {
		MySQLCache.cacheRetailerHasProduct.clear();
		MySQLCache.completeRetailerHasProduct = false;
	}


	/**
	 * Package-level filter on link keys; useWhere is ORed so filters set earlier stay active.
	 */
	RetailerHasProductLister id(int... ids) {
		useRetailerHasProduct.id(ids);
		useWhere = useWhere || useRetailerHasProduct.isUsed();
		return this;
	}
	
	
	@Override
	public IRetailerHasProductLister sku(String... skus) {
		// A null or empty argument leaves the lister unchanged and adds no SKU condition.
		if(skus == null) return this;
		if(skus.length == 0) return this;
		useName = true;
		useWhere = true;
		// Grows the array before copying in. For example, with 8 SKUs held, capacity 10 and 3 more
		// SKUs, 11 >= 10, so capacity becomes 10 + 3 + 10 = 23.
		if(nameNext + skus.length >= nameList.length) {
			nameList = Arrays.copyOf(nameList, nameList.length + skus.length + 10);
		}
		for(String s:skus)
			nameList[nameNext++] = s;
		return this;
	}


	@Override
	public IRetailerHasProductLister retailerHasProduct(final IRetailerHasProduct... retailerHasProduct) {
		// Each of these overloads hands its items to the matching DBKeyHandler and turns on
		// useWhere only if the handler then reports that it is used.
		useRetailerHasProduct.item(retailerHasProduct);
		useWhere = useWhere || useRetailerHasProduct.isUsed();
		return this;
	}


	@Override
	public IRetailerHasProductLister retailerHasProduct(final List<IRetailerHasProduct> retailerHasProductList) {
		useRetailerHasProduct.item(retailerHasProductList);
		useWhere = useWhere || useRetailerHasProduct.isUsed();
		return this;
	}


	/**
	 * The product filter becomes a condition on d.productId through useProduct when the query is
	 * built.
	 */
	@Override
	public IRetailerHasProductLister product(final IProduct... product) {
		useProduct.item(product);
		useWhere = useWhere || useProduct.isUsed();
		return this;
	}


	@Override
	public IRetailerHasProductLister product(final List<IProduct> productList) {
		useProduct.item(productList);
		useWhere = useWhere || useProduct.isUsed();
		return this;
	}


	/**
	 * The retailer filter becomes a condition on d.retailerId through useRetailer when the query
	 * is built.
	 */
	@Override
	public IRetailerHasProductLister retailer(final IRetailer... retailer) {
		useRetailer.item(retailer);
		useWhere = useWhere || useRetailer.isUsed();
		return this;
	}


	@Override
	public IRetailerHasProductLister retailer(final List<IRetailer> retailerList) {
		useRetailer.item(retailerList);
		useWhere = useWhere || useRetailer.isUsed();
		return this;
	}
	
	
	/**
	 * Turns off the name and where filters so the fetch reads every link and fills the cache. It
	 * then writes every cached link into a single JSON object tagged with JsonMode "DUMP" and
	 * class "RetailerHasProduct".
	 */
	void toJson(final JsonBuilderFactory jFactory, final JsonWriterFactory jWriterFactory, final File targetDir) throws GNDBException {
		useWhere = false;
		useName = false;
		nameNext = 0;
		// With useWhere false, buildCommonSQL is skipped, so any key criteria left in the
		// DBKeyHandlers do not narrow this fetch.
		fetch();
		JsonArrayBuilder jabList = jFactory.createArrayBuilder();
		// Dumps the cache rather than the list fetch returns, so earlier cached links are written
		// as well.
		for(IRetailerHasProduct product:MySQLCache.cacheRetailerHasProduct.values()) {
			jabList.add(((RetailerHasProduct)product).toJson(jFactory));
		}
		JsonObjectBuilder job = jFactory.createObjectBuilder();
		job.add("JsonMode", "DUMP");
		job.add("JsonNBClass", "RetailerHasProduct");
		job.add("values", jabList);
		// The file is overwritten, not appended to. A write failure is logged and passed on to the
		// caller.
		try(JsonWriter jw = jWriterFactory.createWriter(new FileWriter(new File(targetDir, "RetailerHasProduct.json"), false));) {
			JsonObject rdp = job.build();
			jw.writeObject(rdp);
			
		} catch (IOException e) {
			LOGGER.error("toJson(): IOException", e);
			throw new GNDBException(e);
		}
	}
}
