/*
 * Lists purchases, each with its attached comments, from whichever supported database DBConnection
 * reports, by composing a SQL query from the filters set on this object. The filter setters record
 * ids, products and date bounds and raise useWhere; fetch() turns them into a WHERE clause, runs
 * the query and folds the joined rows into one Purchase per purchase id. Building the clause
 * resets each filter, so one set of filters serves a single fetch. Results go into MySQLCache,
 * which is marked complete only after an unfiltered fetch, and the retailers they refer to are
 * then loaded through RetailerLister.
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
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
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
import uk.co.ixvotro.spi.IPurchase;
import uk.co.ixvotro.spi.IPurchaseLister;
import uk.co.ixvotro.spi.IRetailer;

final class PurchaseLister implements IPurchaseLister {
	
	private final static Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Filters on purchase ids, rendered against the "d" alias and cleared once the clause is
	 * built.
	 */
	private final DBKeyHandler<IPurchase> usePurchase = new DBKeyHandler<>("purchaseId");
	/**
	 * Filters on the purchase's retailer, rendered against the "d" alias in the same way.
	 */
	private final DBKeyHandler<IRetailer> useRetailer = new DBKeyHandler<>("retailerId");
	private boolean useProductId = false;
	/**
	 * Product keys to match through purchaseitem; starts with room for 10 and is grown by
	 * product().
	 */
	private int[] productIdList = new int[10];
	/**
	 * Count of filled slots in productIdList, which is also the index the next key is written to;
	 * reset to 0 after each query is built.
	 */
	private int productIdNext = 0;
	private boolean useFromDate = false;
	private LocalDate fromDate;
	private boolean useToDate = false;
	private LocalDate toDate;
	private boolean useFromDeliveryDate = false;
	private LocalDate fromDeliveryDate;
	private boolean useToDeliveryDate = false;
	private LocalDate toDeliveryDate;

	/**
	 * Set by any setter that adds a filter and cleared by the SQL builders; when false, fetch()
	 * reads every purchase.
	 */
	private boolean useWhere = false;
	
	PurchaseLister() {
	}

	@Override
	public List<IPurchase> fetch() throws GNDBException {
		// Picks the SQL dialect and the matching row reader from the same DB_IN_USE value, so a
		// query's column labels always meet the reader written for them.
		final EntryMessage logEntry = LOGGER.traceEntry("fetch()");
		List<IPurchase> purchaseList = new ArrayList<>();
		String sql = "";
		// Captured before building the SQL, because the builders reset useWhere to false.
		final boolean fetchAll = !this.useWhere;
		switch (DBConnection.DB_IN_USE) {
		case MariaDB:
		case MySQL:
			sql = this.buildSQL_MySQL();
			break;
		case hsqldb:
			sql = this.buildSQL_hsqldb();
			break;
		case MSSQLServer:
			sql = this.buildSQL_MSSQLServer();
			break;
		default:
			LOGGER.error("fetch(): no known rdbms");
			throw new GNDBException(new IllegalStateException("PurchaseLister: fetch(): no known RDBMS"));
		}
		LOGGER.debug("fetch(): query: {}", sql);
		try (Connection cn = DBConnection.getConnection();
				Statement stm = cn.createStatement()) {
			ResultSet rs = stm.executeQuery(sql);
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				// Each reader looks columns up by the exact labels its builder produces: qualified
				// names for MySQL, purchase.* and c_* for hsqldb, d_* and c_* aliases for SQL
				// Server.
				purchaseList = this.processResults_MySQL(rs);
				break;
			case hsqldb:
				purchaseList = this.processResults_hsqldb(rs);
				break;
			case MSSQLServer:
				purchaseList = this.processResults_MSSQLServer(rs);
				break;
			default:
				LOGGER.error("fetch(): no known rdbms");
				throw new GNDBException(new IllegalStateException("PurchaseLister: fetch(): no known RDBMS"));
			}
			stm.close();
		} catch (SQLException e) {
			LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
					e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		// An empty result returns before the cache is touched, so even an unfiltered fetch of an
		// empty table leaves completePurchase unchanged.
		if (purchaseList.isEmpty()) {
			return Collections.emptyList();
		}
		// populate cache
		for (IPurchase p: purchaseList) {
			// putIfAbsent keeps any purchase already cached under the same key rather than
			// replacing it.
			MySQLCache.cachePurchase.putIfAbsent(p.getKey(), p);
		}
		// Only a fetch with no filters proves that the cache now holds every purchase.
		if (fetchAll) {
			MySQLCache.completePurchase = true;
		}
		this.populateRetailer(purchaseList, fetchAll);
		LOGGER.traceExit(logEntry);
		return purchaseList;
	}

	private String buildSQL_MySQL() {
		// The left join keeps purchases that have no comment, giving them a single row with null
		// comment columns; the subquery limits comments to owner type PU.
		StringBuilder queryBuilder = new StringBuilder("select d.*, c.* from purchase as d ");
		queryBuilder.append("left join (select * from comment where ownerType = \"PU\") as c ");
		queryBuilder.append("on d.purchaseId = c.ownerId ");
		if (this.useWhere) {
			this.useWhere = false;
			this.buildCommonSQL(queryBuilder);
		}
		// Ordering by the purchase's own columns before purchaseId keeps all rows of one purchase
		// next to each other, which the row readers rely on to group comments; c.date then orders
		// the comments within a purchase.
		queryBuilder.append(" order by d.date, d.deliveryDate, d.retailerId, d.purchaseId, c.date");
		return queryBuilder.toString();
	}

	private String buildSQL_hsqldb() {
		StringBuilder queryBuilder = new StringBuilder("select d.*, c.* from purchase as d ");
		// Renames every comment column with a c_ prefix so its labels cannot clash with the
		// purchase columns of the same name (date, lastUpdated, created).
		queryBuilder.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, ");
		queryBuilder.append("lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'PU') as c ");
		queryBuilder.append("on d.purchaseId = c_ownerId ");
		if (this.useWhere) {
			this.useWhere = false;
			this.buildCommonSQL(queryBuilder);
		}
		queryBuilder.append(" order by d.date, d.deliveryDate, d.retailerId, d.purchaseId, c_date");
		return queryBuilder.toString();
	}

	private String buildSQL_MSSQLServer() {
		// Aliases every purchase column with d_ and every comment column with c_, so each label in
		// the result is unique and can be read by name.
		StringBuilder queryBuilder = new StringBuilder("select d.purchaseId as d_purchaseId, ");
		queryBuilder.append("d.retailerId as d_retailerId, ");
		queryBuilder.append("d.date as d_date, ");
		queryBuilder.append("d.totalCost as d_totalCost, ");
		queryBuilder.append("d.currency as d_currency, ");
		queryBuilder.append("d.orderNo as d_orderNo, ");
		queryBuilder.append("d.invoiceNo as d_invoiceNo, ");
		queryBuilder.append("d.deliveryDate as d_deliveryDate, ");
		queryBuilder.append("d.lastUpdated as d_lastUpdated, ");
		queryBuilder.append("d.created as d_created, ");
		queryBuilder.append("c.* from purchase as d ");
		queryBuilder.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, ");
		queryBuilder.append("lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'PU') as c ");
		queryBuilder.append("on d.purchaseId = c_ownerId ");
		if (this.useWhere) {
			this.useWhere = false;
			this.buildCommonSQL(queryBuilder);
		}
		queryBuilder.append(" order by d.date, d.deliveryDate, d.retailerId, d.purchaseId, c_date");
		return queryBuilder.toString();
	}

	/**
	 * Appends one condition for each active filter, " where " before the first and " and" before
	 * each later one, clearing each filter as it is used. For example, a from date of 2020-01-01
	 * and a to date of 2020-12-31 give " where  d.date >= '2020-01-01' and d.date <=
	 * '2020-12-31'", the dates written in LocalDate's ISO form.
	 */
	private void buildCommonSQL(StringBuilder queryBuilder) {
		boolean needWhere = true;
		if (this.usePurchase.isUsed()) {
			if (needWhere) {
				queryBuilder.append(" where ");
				needWhere = false;
			} else {
				queryBuilder.append(" and");
			}
			queryBuilder.append(this.usePurchase.getSQLClause("d"));
			needWhere = false;
			this.usePurchase.clear();
		}
		if (this.useRetailer.isUsed()) {
			if (needWhere) {
				queryBuilder.append(" where ");
				needWhere = false;
			} else {
				queryBuilder.append(" and");
			}
			queryBuilder.append(this.useRetailer.getSQLClause("d"));
			needWhere = false;
			this.useRetailer.clear();
		}
		if (this.useProductId) {
			if (needWhere) {
				queryBuilder.append(" where ");
				needWhere = false;
			} else {
				queryBuilder.append(" and");
			}
			// Matches purchases that have at least one purchaseitem row for any of the collected
			// product ids.
			queryBuilder.append(" d.purchaseId in (select purchaseid from purchaseitem as pi where pi.productid in (");
			for (int i = 0; i < this.productIdNext; ++i) {
				queryBuilder.append(this.productIdList[i]).append(", ");
			}
			// Swaps the trailing ", " left by the loop for the two closing brackets; with ids 4
			// and 7 the text "in (4, 7, " becomes "in (4, 7))".
			queryBuilder.replace(queryBuilder.length() - 2, queryBuilder.length(), "))");
			needWhere = false;
			this.useProductId = false;
			this.productIdNext = 0;
		}
		if (this.useFromDate) {
			if (needWhere) {
				queryBuilder.append(" where ");
				needWhere = false;
			} else {
				queryBuilder.append(" and");
			}
			queryBuilder.append(" d.date >= '").append(this.fromDate).append("'");
			needWhere = false;
			this.useFromDate = false;
		}
		if (this.useToDate) {
			if (needWhere) {
				queryBuilder.append(" where ");
				needWhere = false;
			} else {
				queryBuilder.append(" and");
			}
			queryBuilder.append(" d.date <= '").append(this.toDate).append("'");
			needWhere = false;
			this.useToDate = false;
		}
		if (this.useFromDeliveryDate) {
			if (needWhere) {
				queryBuilder.append(" where ");
				needWhere = false;
			} else {
				queryBuilder.append(" and");
			}
			queryBuilder.append(" d.deliveryDate >= '").append(this.fromDeliveryDate).append("'");
			needWhere = false;
			this.useFromDeliveryDate = false;
		}
		if (this.useToDeliveryDate) {
			if (needWhere) {
				queryBuilder.append(" where ");
				needWhere = false;
			} else {
				queryBuilder.append(" and");
			}
			queryBuilder.append(" d.deliveryDate <= '").append(this.toDeliveryDate).append("'");
			this.useToDeliveryDate = false;
		}
	}

	/**
	 * Folds the joined rows into purchases: a row whose purchaseId equals the current purchase's
	 * id carries one more comment, while any other id first stores the current purchase and then
	 * starts a new one. With rows for ids 5, 5, 9 the result is purchase 5 with two comments
	 * followed by purchase 9.
	 */
	private List<IPurchase> processResults_MySQL(ResultSet rs) throws SQLException {
		final EntryMessage logEntry = LOGGER.traceEntry("processResults_MySQL()");
		List<IPurchase> retValue = new ArrayList<>();
		Purchase purchase = null;
		while (rs.next()) {
			int purchaseId = rs.getInt("d.purchaseId");
			int retailerId = rs.getInt("d.retailerId");
			LocalDate date = rs.getDate("d.date").toLocalDate();
			BigDecimal totalCost = rs.getBigDecimal("d.totalCost");
			String currency = rs.getString("d.currency");
			String orderNo = rs.getString("d.orderNo");
			String invoiceNo = rs.getString("d.invoiceNo");
			// deliveryDate may be SQL NULL, so it is checked before conversion; the other purchase
			// dates and timestamps are converted without a check.
			LocalDate deliveryDate = (rs.getDate("d.deliveryDate") == null ? null : rs.getDate("d.deliveryDate").toLocalDate());
			LocalDateTime lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("d.created").toLocalDateTime();
			Comment comment;

			LOGGER.debug(
					"purchaseId: {}, retailerId: {}, date: {}, totalCost: {}, currency: {}, orderNo: {}, invoiceNo: {}, deliveryDate: {}, lastUpdated: {}, created: {}",
					purchaseId, retailerId, date, totalCost, currency, orderNo, invoiceNo, deliveryDate, lastUpdated,
					created);
			if (purchase != null && purchaseId == purchase.getId()) {
				// next comment
				LOGGER.debug("processResults_MySQL(): got additional comment for: {}", purchase);
				comment = new Comment(rs.getInt("commentId"), rs.getInt("ownerId"), "PU", rs.getDate("c.date").toLocalDate(),
						rs.getString("c.comment"), rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c.created").toLocalDateTime());
				LOGGER.debug("processResults_MySQL(): extra comment is: {}", comment);
				// Replaces the current purchase with one constructed from it and this extra
				// comment; it is only added to the result when a different id or the end of the
				// rows is reached.
				purchase = new Purchase(purchase, comment);
			} else {
				// new Purchase
				if (purchase != null) {
					retValue.add(purchase);
				}
				// The comment id is read first so that wasNull() can tell whether the left join
				// found a comment for this purchase.
				int commentId = rs.getInt("c.commentId");
				if (rs.wasNull()) {
					// comment is null (database is left outer join)
					purchase = new Purchase(purchaseId, retailerId, date, totalCost, currency, orderNo, invoiceNo, deliveryDate,
							lastUpdated, created);
				} else {
					comment = new Comment(commentId, purchaseId, "PU", rs.getDate("c.date").toLocalDate(), rs.getString("c.comment"),
							rs.getTimestamp("c.lastUpdated").toLocalDateTime(), rs.getTimestamp("c.created").toLocalDateTime());
					LOGGER.debug("processResults_MySQL(): first comment is: {}", comment);
					purchase = new Purchase(purchaseId, retailerId, date, totalCost, currency, orderNo, invoiceNo, deliveryDate,
							lastUpdated, created, comment);
				}
			}
		}
		// The loop adds a purchase only when the next one begins, so the last purchase has to be
		// added here.
		if (purchase != null) {
			retValue.add(purchase);
		}
		LOGGER.traceExit(logEntry);
		return retValue;
	}

	/**
	 * Follows the same grouping as processResults_MySQL, but reads purchase columns qualified by
	 * the table name and comment columns by their c_ aliases.
	 */
	private List<IPurchase> processResults_hsqldb(ResultSet rs) throws SQLException {
		final EntryMessage logEntry = LOGGER.traceEntry("processResults_hsqldb()");
		List<IPurchase> retValue = new ArrayList<>();
		Purchase purchase = null;
		while (rs.next()) {
			int purchaseId = rs.getInt("purchase.purchaseId");
			int retailerId = rs.getInt("purchase.retailerId");
			LocalDate date = rs.getDate("purchase.date").toLocalDate();
			BigDecimal totalCost = rs.getBigDecimal("purchase.totalCost");
			String currency = rs.getString("purchase.currency");
			String orderNo = rs.getString("purchase.orderNo");
			String invoiceNo = rs.getString("purchase.invoiceNo");
			LocalDate deliveryDate = (rs.getDate("purchase.deliveryDate") == null ? null : rs.getDate("purchase.deliveryDate").toLocalDate());
			LocalDateTime lastUpdated = rs.getTimestamp("purchase.lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("purchase.created").toLocalDateTime();
			Comment comment;

			LOGGER.debug(
					"purchaseId: {}, retailerId: {}, date: {}, totalCost: {}, currency: {}, orderNo: {}, invoiceNo: {}, deliveryDate: {}, lastUpdated: {}, created: {}",
					purchaseId, retailerId, date, totalCost, currency, orderNo, invoiceNo, deliveryDate, lastUpdated,
					created);
			if (purchase != null && purchaseId == purchase.getId()) {
				// next comment
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", purchase);
				comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "PU", rs.getDate("c_date").toLocalDate(),
						rs.getString("c_comment"), rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);
				purchase = new Purchase(purchase, comment);
			} else {
				// new Purchase
				if (purchase != null) {
					retValue.add(purchase);
				}
				int commentId = rs.getInt("c_commentId");
				if (rs.wasNull()) {
					// comment is null (database is left outer join)
					purchase = new Purchase(purchaseId, retailerId, date, totalCost, currency, orderNo, invoiceNo, deliveryDate,
							lastUpdated, created);
				} else {
					comment = new Comment(commentId, purchaseId, "PU", rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
							rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);
					purchase = new Purchase(purchaseId, retailerId, date, totalCost, currency, orderNo, invoiceNo, deliveryDate,
							lastUpdated, created, comment);
				}
			}
		}
		if (purchase != null) {
			retValue.add(purchase);
		}
		LOGGER.traceExit(logEntry);
		return retValue;
	}

	/**
	 * Follows the same grouping as processResults_MySQL, reading every column by the d_ and c_
	 * aliases that buildSQL_MSSQLServer defines.
	 */
	private List<IPurchase> processResults_MSSQLServer(ResultSet rs) throws SQLException {
		final EntryMessage logEntry = LOGGER.traceEntry("processResults_MSSQLServer)");
		List<IPurchase> retValue = new ArrayList<>();
		Purchase purchase = null;
		while (rs.next()) {
			int purchaseId = rs.getInt("d_purchaseId");
			int retailerId = rs.getInt("d_retailerId");
			LocalDate date = rs.getDate("d_date").toLocalDate();
			BigDecimal totalCost = rs.getBigDecimal("d_totalCost");
			String currency = rs.getString("d_currency");
			String orderNo = rs.getString("d_orderNo");
			String invoiceNo = rs.getString("d_invoiceNo");
			LocalDate deliveryDate = (rs.getDate("d_deliveryDate") == null ? null : rs.getDate("d_deliveryDate").toLocalDate());
			LocalDateTime lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("d_created").toLocalDateTime();
			Comment comment;

			LOGGER.debug(
					"purchaseId: {}, retailerId: {}, date: {}, totalCost: {}, currency: {}, orderNo: {}, invoiceNo: {}, deliveryDate: {}, lastUpdated: {}, created: {}",
					purchaseId, retailerId, date, totalCost, currency, orderNo, invoiceNo, deliveryDate, lastUpdated,
					created);
			if (purchase != null && purchaseId == purchase.getId()) {
				// next comment
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", purchase);
				comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "PU", rs.getDate("c_date").toLocalDate(),
						rs.getString("c_comment"), rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);
				purchase = new Purchase(purchase, comment);
			} else {
				// new Purchase
				if (purchase != null) {
					retValue.add(purchase);
				}
				int commentId = rs.getInt("c_commentId");
				if (rs.wasNull()) {
					// comment is null (database is left outer join)
					purchase = new Purchase(purchaseId, retailerId, date, totalCost, currency, orderNo, invoiceNo, deliveryDate,
							lastUpdated, created);
				} else {
					comment = new Comment(commentId, purchaseId, "PU", rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
							rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);
					purchase = new Purchase(purchaseId, retailerId, date, totalCost, currency, orderNo, invoiceNo, deliveryDate,
							lastUpdated, created, comment);
				}
			}
		}
		if (purchase != null) {
			retValue.add(purchase);
		}
		LOGGER.traceExit(logEntry);
		return retValue;
	}

	/**
	 * After an unfiltered fetch, loads every retailer; otherwise loads just the retailers these
	 * purchases refer to that are not yet cached, skipping ids of 0 or less. For example, retailer
	 * ids 3, 3, 0 and 8 with 8 already cached lead to a fetch of retailer 3 alone.
	 */
	private void populateRetailer(List<IPurchase> purchaseList, boolean fetchAll) throws GNDBException {
		final EntryMessage logEntry = LOGGER.traceEntry("populateRetailer()");
		if (fetchAll) {
			RetailerLister rl = new RetailerLister();
			rl.fetch();
			return;
		} else {
			// The cast to Purchase is needed because getRetailerId is called on Purchase, not on
			// IPurchase.
			int[] retailerList = purchaseList.stream()
					.mapToInt(p -> ((Purchase) p).getRetailerId())
					.filter(i -> i > 0)
					.distinct()
					.filter(i -> !MySQLCache.cacheRetailer.containsKey(i))
					.toArray();
			if (retailerList.length > 0) {
				RetailerLister rl = new RetailerLister();
				rl.id(retailerList).fetch();
			}
		}
		LOGGER.traceExit(logEntry);
	}

	/**
	 * Empties the purchase cache and marks it incomplete, so a later unfiltered fetch has to fill
	 * it again.
	 */
	void clear() {
		MySQLCache.cachePurchase.clear();
		MySQLCache.completePurchase = false;
	}

	PurchaseLister id(int... idList) {
		this.usePurchase.id(idList);
		// The OR keeps useWhere set if another filter has already raised it.
		this.useWhere = this.useWhere || this.usePurchase.isUsed();
		return this;
	}

	@Override
	public IPurchaseLister purchase(IPurchase... purchaseList) {
		this.usePurchase.item(purchaseList);
		this.useWhere = this.useWhere || this.usePurchase.isUsed();
		return this;
	}

	@Override
	public IPurchaseLister purchase(List<IPurchase> purchaseList) {
		this.usePurchase.item(purchaseList);
		this.useWhere = this.useWhere || this.usePurchase.isUsed();
		return this;
	}

	@Override
	public IPurchaseLister retailer(IRetailer... retailerList) {
		LOGGER.debug("PurchaseLister: retailer(): {}", retailerList);
		this.useRetailer.item(retailerList);
		this.useWhere = this.useWhere || this.useRetailer.isUsed();
		return this;
	}

	@Override
	public IPurchaseLister retailer(List<IRetailer> retailerList) {
		this.useRetailer.item(retailerList);
		this.useWhere = this.useWhere || this.useRetailer.isUsed();
		return this;
	}

	@Override
	public IPurchaseLister product(IProduct... productList) {
		LOGGER.debug("PurchaseLister: product(): {}", productList);
		// A null or empty argument returns before useProductId is set, so it adds no product
		// condition.
		if (productList == null) {
			return this;
		}
		if (productList.length == 0) {
			return this;
		}
		this.useProductId = true;
		// Grows the array by the incoming count plus 10 spare slots; for example, with capacity
		// 10, 8 keys held and 3 products given, 11 >= 10, so the capacity becomes 23.
		if (this.productIdNext + productList.length >= this.productIdList.length) {
			this.productIdList = Arrays.copyOf(this.productIdList, this.productIdList.length + productList.length + 10);
		}
		// Products that are null or have a null key are skipped and take no slot.
		for (IProduct p : productList) {
			if (p == null) {
				continue;
			}
			Integer key = p.getKey();
			if (key == null) {
				continue;
			}
			this.productIdList[this.productIdNext++] = key;
		}
		this.useWhere = true;
		return this;
	}

	@Override
	public IPurchaseLister product(List<IProduct> productList) {
		if (productList == null) {
			return this;
		}
		if (productList.isEmpty()) {
			return this;
		}
		// Passes the list to the array form so both forms share its checks and storage.
		return this.product(productList.toArray(new IProduct[0]));
	}

	@Override
	public IPurchaseLister fromDate(LocalDate date) {
		// A null date sets no bound and leaves any bound already set in place; each call replaces
		// the earlier bound of its kind.
		if (date == null) {
			return this;
		}
		this.fromDate = date;
		this.useFromDate = true;
		this.useWhere = true;
		return this;
	}

	@Override
	public IPurchaseLister toDate(LocalDate date) {
		if (date == null) {
			return this;
		}
		this.toDate = date;
		this.useToDate = true;
		this.useWhere = true;
		return this;
	}

	@Override
	public IPurchaseLister fromDeliveryDate(LocalDate date) {
		if (date == null) {
			return this;
		}
		this.fromDeliveryDate = date;
		this.useFromDeliveryDate = true;
		this.useWhere = true;
		return this;
	}

	@Override
	public IPurchaseLister toDeliveryDate(LocalDate date) {
		if (date == null) {
			return this;
		}
		this.toDeliveryDate = date;
		this.useToDeliveryDate = true;
		this.useWhere = true;
		return this;
	}

	void toJson(JsonBuilderFactory factory, JsonWriterFactory wrtFactory, File outputDir) throws GNDBException {
		// Clears useWhere so that fetch() reads every purchase and the cache becomes complete
		// before it is written out.
		this.useWhere = false;
		this.fetch();
		JsonArrayBuilder purchaseArray = factory.createArrayBuilder();
		// Writes every purchase held in the cache, including any put there by earlier fetches.
		for (IPurchase p: MySQLCache.cachePurchase.values()) {
			purchaseArray.add(((Purchase)p).toJson(factory));
		}
		JsonObjectBuilder parent = factory.createObjectBuilder();
		// The file holds one object with JsonMode "DUMP", JsonNBClass "Purchase" and the purchase
		// array under "values".
		parent.add("JsonMode", "DUMP").add("JsonNBClass", "Purchase").add("values", purchaseArray);
		// Overwrites Purchase.json in outputDir. An IOException is logged and rethrown, so a
		// failed write reaches the caller.
		try (JsonWriter jsonWriter = wrtFactory.createWriter(new FileWriter(new File(outputDir, "Purchase.json"), false))) {
			jsonWriter.writeObject(parent.build());
		} catch (IOException e) {
			LOGGER.error("toJson(): IOException", e);
			throw new GNDBException(e);
		}
	}

}
