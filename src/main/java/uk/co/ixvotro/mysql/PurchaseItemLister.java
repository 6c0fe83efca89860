/*
 * Loads purchase items, each with its comments, from whichever database DBConnection.DB_IN_USE
 * names, and stores them in the shared MySQLCache. Callers first narrow the query with the fluent
 * purchaseItem, product, purchase or id methods, which fill per-column key handlers and set
 * useWhere, then call fetch. fetch picks a dialect-specific SQL builder, runs the query, folds the
 * joined rows into PurchaseItem objects with a matching reader, and caches them. It then loads the
 * linked products and purchases through their own listers. Building the SQL uses up the filters,
 * so each filter applies to one fetch only.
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IPurchase;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IPurchaseItemLister;

/**
 * Package-private implementation of IPurchaseItemLister; an instance holds filter state between
 * the builder calls and the next fetch, so one instance is meant for one query at a time.
 */
final class PurchaseItemLister implements IPurchaseItemLister {
    
	private static final Logger LOGGER = LogManager.getLogger();
        /**
         * One key handler per filterable column of purchaseitem; each reports isUsed once keys are
         * added, renders its clause against the alias d, and is cleared when that clause is
         * written.
         */
        private final DBKeyHandler<IPurchaseItem> usePurchaseItem = new DBKeyHandler<>("purchaseItemId");
	private final DBKeyHandler<IProduct> useProduct = new DBKeyHandler<>("productId");
	private final DBKeyHandler<IPurchase> usePurchase = new DBKeyHandler<>("purchaseId");
        /**
         * True once any filter handler is used; the SQL builders reset it, so a second fetch
         * without new filters reads every row.
         */
        private boolean useWhere = false;

        @Override
	public List<IPurchaseItem> fetch() throws GNDBException {
		final EntryMessage entryMessage = LOGGER.traceEntry("fetch()");
		
		final List<IPurchaseItem> list = new ArrayList<>();
				
		// Must be read before a builder runs, because each builder sets useWhere back to false
		// while appending the filter clause.
		final boolean fetchAll = !useWhere;
				
		String sql = "";
		
		// The same DB_IN_USE value picks the reader at the second switch, so the column labels the
		// query produces match the labels the reader asks for; an unknown value throws before any
		// connection is opened.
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
                        throw new GNDBException(new IllegalStateException("PurchaseItemLister: fetch(): no known RDBMS"));
		}
		LOGGER.debug("fetch(): query: {}", sql);
		
		try (
			Connection con = DBConnection.getConnection();
			Statement stmt = con.createStatement();
		) {						
			// Rows come back ordered by purchaseId, productId, purchaseItemId and comment date,
			// which the readers rely on to find all rows of one item next to each other.
			final ResultSet rs = stmt.executeQuery(sql);
			
			switch (DBConnection.DB_IN_USE) {
                            case MySQL:
                            case MariaDB:
                                list.addAll(processResults_MySQL(rs));
                                break;
                            case hsqldb:
                                list.addAll(processResults_hsqldb(rs));
                                break;
                            case MSSQLServer:
                                list.addAll(processResults_MSSQLServer(rs));
                                break;
                            default:
                                LOGGER.error("fetch(): no known rdbms");
                                throw new GNDBException(new IllegalStateException("PurchaseItemLister: fetch(): no known RDBMS"));
			}
			
			stmt.close();						
		} catch (SQLException ex) {
			LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(), ex.getSQLState(),  ex.getMessage());
			throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
		}
		
		// An empty result returns an immutable empty list and leaves the cache and
		// completePurchaseItem untouched, even when every row was asked for.
		if (list.isEmpty()) {
			return Collections.emptyList();
		}
		
		// putIfAbsent keeps an instance already in the cache, so the cache may hold a different
		// object for a key than the returned list does.
		for (IPurchaseItem i : list) {
			MySQLCache.cachePurchaseItem.putIfAbsent(i.getKey(), i);
		}
		
		// Only an unfiltered fetch marks the purchase-item cache as complete.
		if (fetchAll) {
			MySQLCache.completePurchaseItem = true;
		}
		
		// Products and purchases are loaded after the items are cached, using the productId and
		// purchaseId each item carries.
		populateProduct(list, fetchAll);
		populatePurchase(list, fetchAll);
		
		LOGGER.traceExit(entryMessage);
		return list;
	}
        
        private String buildSQL_MySQL(){
            // The left join keeps items that have no comments, yielding one row per comment, or
            // one row with null comment columns when an item has none.
            final StringBuilder qBuilder = new StringBuilder("select d.*, c.* from purchaseitem as d ");
            // Only comments whose ownerType is PI belong to purchase items; the MySQL and MariaDB
            // form quotes the literal with double quotes.
            qBuilder.append("left join (select * from comment where ownerType = \"PI\") as c ");
            qBuilder.append("on d.purchaseItemId = c.ownerId ");
            if (useWhere){
                useWhere = false;
                buildCommonSQL(qBuilder);
            }
            // Comment date is the last sort key, so an item's comments arrive in date order.
            qBuilder.append(" order by d.purchaseId, d.productId, d.purchaseItemId, c.date");
            return qBuilder.toString();
        }

        private String buildSQL_hsqldb(){
            final StringBuilder qBuilder = new StringBuilder("select d.*, c.* from purchaseitem as d ");
            // The comment columns are renamed with a c_ prefix so they stay apart from
            // purchaseitem's own lastUpdated and created columns when read by label.
            qBuilder.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, ");
            qBuilder.append("comment as c_comment, lastUpdated as c_lastUpdated, created as c_created ");
            qBuilder.append("from comment where ownerType = 'PI') as c ");
            qBuilder.append("on d.purchaseItemId = c_ownerId ");
            if (useWhere){
                useWhere = false;
                buildCommonSQL(qBuilder);
            }
            qBuilder.append(" order by d.purchaseId, d.productId, d.purchaseItemId, c_date");
            return qBuilder.toString();
        }
        
        private String buildSQL_MSSQLServer(){
            // Every purchaseitem column is aliased with a d_ prefix, matching the labels
            // processResults_MSSQLServer reads.
            final StringBuilder qBuilder = new StringBuilder("select "
                    + "d.purchaseItemId as d_purchaseItemId, "
                    + "d.purchaseId as d_purchaseId, "
                    + "d.productId as d_productId, "
                    + "d.quantity as d_quantity, "
                    + "d.unit as d_unit, "
                    + "d.itemCost as d_itemCost, "
                    + "d.currency as d_currency, "
                    + "d.lastUpdated as d_lastUpdated, "
                    + "d.created as d_created, "
                    + "c.* from purchaseitem as d ");
            qBuilder.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, ");
            qBuilder.append("comment as c_comment, lastUpdated as c_lastUpdated, created as c_created ");
            qBuilder.append("from comment where ownerType = 'PI') as c ");
            qBuilder.append("on d.purchaseItemId = c_ownerId ");
            if (useWhere){
                useWhere = false;
                buildCommonSQL(qBuilder);
            }
            qBuilder.append(" order by d.purchaseId, d.productId, d.purchaseItemId, c_date");
            return qBuilder.toString();
        }
        
        /**
         * Writes " where " before the first used handler's clause and " and" before each later
         * one, then clears that handler. For example, with only the product and purchase handlers
         * used, the output is " where " plus the product clause, then " and" plus the purchase
         * clause.
         */
        private void buildCommonSQL(final StringBuilder qBuilder){
            // True means no where keyword has been written yet.
            boolean whereDone = true;
            if (usePurchaseItem.isUsed()){
                if (whereDone) {
                    qBuilder.append(" where ");
                } else {
                    qBuilder.append(" and");
                }
                qBuilder.append(usePurchaseItem.getSQLClause("d"));
                whereDone = false;
                usePurchaseItem.clear();
            }
            if (useProduct.isUsed()){
                if (whereDone) {
                    qBuilder.append(" where ");
                } else {
                    qBuilder.append(" and");
                }
                    qBuilder.append(useProduct.getSQLClause("d"));
                    whereDone = false;
                    useProduct.clear();
            }
            if (usePurchase.isUsed()){
                if (whereDone) {
                    qBuilder.append(" where ");
                } else {
                    qBuilder.append(" and");
                }
                    qBuilder.append(usePurchase.getSQLClause("d"));
                    whereDone = false;
                    usePurchase.clear();
            }
        }
        
        /**
         * Folds the joined rows into one PurchaseItem per purchaseItemId, using MySQL's
         * table-qualified labels such as d.quantity. The item being built is held in
         * lastPurchaseItem and added to the list only when a row with a different id arrives, or
         * after the loop. For example, item 7 with comments A and B, then item 8 with none, gives
         * three rows: row one builds 7 with A, row two adds B, and row three adds 7 to the list
         * and starts 8, which is added after the loop.
         */
        private List<IPurchaseItem> processResults_MySQL(final ResultSet rs) throws SQLException {
            final EntryMessage entryMessage = LOGGER.traceEntry("processResults_MySQL()");
            final List<IPurchaseItem> list = new ArrayList<>();
            PurchaseItem lastPurchaseItem = null;
            while (rs.next()) {
                final int purchaseItemId = rs.getInt("d.purchaseItemId");
                final int purchaseId = rs.getInt("d.purchaseId");
                final int productId = rs.getInt("d.productId");
                final BigDecimal quantity = rs.getBigDecimal("d.quantity");
                final String unit = rs.getString("d.unit");
                final BigDecimal itemCost = rs.getBigDecimal("d.itemCost");
                final String currency = rs.getString("d.currency");
                // These timestamp columns are converted without a null check, so every
                // purchaseitem row must have lastUpdated and created set.
                final LocalDateTime lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
                final LocalDateTime created = rs.getTimestamp("d.created").toLocalDateTime();
                LOGGER.debug("purchaseItemId: {}, purchaseId: {}, productId: {}, quantity: {}, unit: {}, itemCost: {}, currency: {}, lastUpdated: {}, created: {}",
                        purchaseItemId, purchaseId, productId, quantity, unit, itemCost, currency, lastUpdated, created);
                // A row repeating the previous id can only come from a further comment, since the
                // join yields one row per comment.
                if (lastPurchaseItem != null && purchaseItemId == lastPurchaseItem.getId()){
                    LOGGER.debug("processResults_MySQL(): got additional comment for: {}", lastPurchaseItem);
                    Comment c = new Comment(
                            rs.getInt("commentId"),
                            rs.getInt("ownerId"),
                            "PI",
                            rs.getDate("c.date").toLocalDate(),
                            rs.getString("c.comment"),
                            rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
                            rs.getTimestamp("c.created").toLocalDateTime());
                    LOGGER.debug("processResults_MySQL(): extra comment is: {}",c);
                    // Builds a new PurchaseItem from the previous one plus comment c, which
                    // replaces the item being accumulated.
                    lastPurchaseItem = new PurchaseItem(lastPurchaseItem, c);
                } else {
                    if (lastPurchaseItem != null){
                        list.add(lastPurchaseItem);
                    }
                    // With no matching comment the left join leaves commentId null; getInt then
                    // returns 0 and wasNull is true, so the item is built without a comment.
                    final int cmtId = rs.getInt("c.commentId");
                    if (rs.wasNull()){
                        lastPurchaseItem = new PurchaseItem(purchaseItemId, purchaseId, productId, 
                                    quantity, unit, itemCost, currency, lastUpdated, created);
                    } else {
                        Comment c = new Comment(
                                cmtId,
                                purchaseItemId,
                                "PI",
                                rs.getDate("c.date").toLocalDate(),
                                rs.getString("c.comment"),
                                rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
                                rs.getTimestamp("c.created").toLocalDateTime());
                        LOGGER.debug("processResults_MySQL(): first comment is: {}",c);
                        lastPurchaseItem = new PurchaseItem(
                                    purchaseItemId, purchaseId, productId, 
                                    quantity, unit, itemCost, currency, lastUpdated, created, c);
                    }
                }
            }
            // Adds the last item, which the loop never reaches because no later row has a
            // different id.
            if (lastPurchaseItem != null){
                list.add(lastPurchaseItem);
            }
            
            LOGGER.traceExit(entryMessage);
            return list;
	}
        
        /**
         * Same folding as processResults_MySQL, but HSQLDB labels the purchaseitem columns by
         * table name, such as purchaseitem.quantity, and the comment columns by their c_ aliases.
         */
        private List<IPurchaseItem> processResults_hsqldb(final ResultSet rs) throws SQLException {
            final EntryMessage entryMessage = LOGGER.traceEntry("processResults_hsqldb()");
            final List<IPurchaseItem> list = new ArrayList<>();
            PurchaseItem lastPurchaseItem = null;
            while (rs.next()) {
                final int purchaseItemId = rs.getInt("purchaseitem.purchaseItemId");
                final int purchaseId = rs.getInt("purchaseitem.purchaseId");
                final int productId = rs.getInt("purchaseitem.productId");
                final BigDecimal quantity = rs.getBigDecimal("purchaseitem.quantity");
                final String unit = rs.getString("purchaseitem.unit");
                final BigDecimal itemCost = rs.getBigDecimal("purchaseitem.itemCost");
                final String currency = rs.getString("purchaseitem.currency");
                final LocalDateTime lastUpdated = rs.getTimestamp("purchaseitem.lastUpdated").toLocalDateTime();
                final LocalDateTime created = rs.getTimestamp("purchaseitem.created").toLocalDateTime();
                LOGGER.debug("purchaseItemId: {}, purchaseId: {}, productId: {}, quantity: {}, unit: {}, itemCost: {}, currency: {}, lastUpdated: {}, created: {}",
                        purchaseItemId, purchaseId, productId, quantity, unit, itemCost, currency, lastUpdated, created);
                if (lastPurchaseItem != null && purchaseItemId == lastPurchaseItem.getId()){
                    LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", lastPurchaseItem);
                    Comment c = new Comment(
                            rs.getInt("c_commentId"),
                            rs.getInt("c_ownerId"),
                            "PI",
                            rs.getDate("c_date").toLocalDate(),
                            rs.getString("c_comment"),
                            rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                            rs.getTimestamp("c_created").toLocalDateTime());
                    LOGGER.debug("processResults_hsqldb(): extra comment is: {}",c);
                    lastPurchaseItem = new PurchaseItem(lastPurchaseItem, c);
                } else {
                    if (lastPurchaseItem != null){
                        list.add(lastPurchaseItem);
                    }
                    final int cmtId = rs.getInt("c_commentId");
                    // A null c_commentId means the left join found no comment for this item.
                    if (rs.wasNull()){
                        lastPurchaseItem = new PurchaseItem(purchaseItemId, purchaseId, productId, 
                                    quantity, unit, itemCost, currency, lastUpdated, created);
                    } else {
                        Comment c = new Comment(
                                cmtId,
                                purchaseItemId,
                                "PI",
                                rs.getDate("c_date").toLocalDate(),
                                rs.getString("c_comment"),
                                rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                                rs.getTimestamp("c_created").toLocalDateTime());
                        LOGGER.debug("processResults_hsqldb(): first comment is: {}",c);
                        lastPurchaseItem = new PurchaseItem(
                                    purchaseItemId, purchaseId, productId, 
                                    quantity, unit, itemCost, currency, lastUpdated, created, c);
                    }
                }
            }
            // Adds the final item, which no later row could push into the list.
            if (lastPurchaseItem != null){
                list.add(lastPurchaseItem);
            }
            
            LOGGER.traceExit(entryMessage);
            return list;
	}
        
        /**
         * Same folding again, reading the d_ and c_ aliases that buildSQL_MSSQLServer sets.
         */
        private List<IPurchaseItem> processResults_MSSQLServer(final ResultSet rs) throws SQLException {
            final EntryMessage entryMessage = LOGGER.traceEntry("processResults_MSSQLServer()");
            final List<IPurchaseItem> list = new ArrayList<>();
            PurchaseItem lastPurchaseItem = null;
            while (rs.next()) {
                final int purchaseItemId = rs.getInt("d_purchaseItemId");
                final int purchaseId = rs.getInt("d_purchaseId");
                final int productId = rs.getInt("d_productId");
                final BigDecimal quantity = rs.getBigDecimal("d_quantity");
                final String unit = rs.getString("d_unit");
                final BigDecimal itemCost = rs.getBigDecimal("d_itemCost");
                final String currency = rs.getString("d_currency");
                final LocalDateTime lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
                final LocalDateTime created = rs.getTimestamp("d_created").toLocalDateTime();
                LOGGER.debug("purchaseItemId: {}, purchaseId: {}, productId: {}, quantity: {}, unit: {}, itemCost: {}, currency: {}, lastUpdated: {}, created: {}",
                        purchaseItemId, purchaseId, productId, quantity, unit, itemCost, currency, lastUpdated, created);
                if (lastPurchaseItem != null && purchaseItemId == lastPurchaseItem.getId()){
                    LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", lastPurchaseItem);
                    Comment c = new Comment(
                            rs.getInt("c_commentId"),
                            rs.getInt("c_ownerId"),
                            "PI",
                            rs.getDate("c_date").toLocalDate(),
                            rs.getString("c_comment"),
                            rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                            rs.getTimestamp("c_created").toLocalDateTime());
                    LOGGER.debug("processResults_hsqldb(): extra comment is: {}",c);
                    lastPurchaseItem = new PurchaseItem(lastPurchaseItem, c);
                } else {
                    if (lastPurchaseItem != null){
                        list.add(lastPurchaseItem);
                    }
                    final int cmtId = rs.getInt("c_commentId");
                    // A null c_commentId means the item has no comments.
                    if (rs.wasNull()){
                        lastPurchaseItem = new PurchaseItem(purchaseItemId, purchaseId, productId, 
                                    quantity, unit, itemCost, currency, lastUpdated, created);
                    } else {
                        Comment c = new Comment(
                                cmtId,
                                purchaseItemId,
                                "PI",
                                rs.getDate("c_date").toLocalDate(),
                                rs.getString("c_comment"),
                                rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                                rs.getTimestamp("c_created").toLocalDateTime());
                        LOGGER.debug("processResults_hsqldb(): first comment is: {}",c);
                        lastPurchaseItem = new PurchaseItem(
                                    purchaseItemId, purchaseId, productId, 
                                    quantity, unit, itemCost, currency, lastUpdated, created, c);
                    }
                }
            }
            // Adds the final item, which no later row could push into the list.
            if (lastPurchaseItem != null){
                list.add(lastPurchaseItem);
            }
            
            LOGGER.traceExit(entryMessage);
            return list;
	}
	
	/**
	 * After an unfiltered fetch, runs an unfiltered ProductLister fetch. Otherwise it fetches only
	 * the products the items refer to that are not yet in MySQLCache.cacheProduct.
	 */
	private void populateProduct(final List<IPurchaseItem> items, final boolean fetchAll) throws GNDBException {
		final EntryMessage entryMessage = LOGGER.traceEntry("populateProduct()");
			
		if (fetchAll) {
			new ProductLister().fetch();	
			return;
		}
		
		// Ids of 0 or less are skipped, which covers a null productId that getInt reads as 0, and
		// duplicates are removed. For example, product ids 3, 3, 0 and 5 with 5 already cached
		// leave only 3 to fetch.
		final int[] products = items.stream()
			.mapToInt(i -> ((PurchaseItem)i).getProductId())
			.filter(p -> p > 0)
			.distinct()
			.filter(p -> ! MySQLCache.cacheProduct.containsKey(p))
			.toArray();
		// Skips the query when every referenced product is already cached.
		if (products.length > 0) {
			new ProductLister().id(products).fetch();
		}
			
		LOGGER.traceExit(entryMessage);
	}
	
	/**
	 * Follows the same plan as populateProduct, for the purchases the items belong to, checked
	 * against MySQLCache.cachePurchase.
	 */
	private void populatePurchase(final List<IPurchaseItem> items, final boolean fetchAll) throws GNDBException {
		final EntryMessage entryMessage = LOGGER.traceEntry("populatePurchase()");
			
		if (fetchAll) {
			new PurchaseLister().fetch();
			return;
		}
		
		// Drops ids of 0 or less and duplicates, then any purchase already in the cache.
		final int[] purchases = items.stream()
			.mapToInt(i -> ((PurchaseItem)i).getPurchaseId())
			.filter(p -> p > 0)
			.distinct()
			.filter(p -> ! MySQLCache.cachePurchase.containsKey(p))
			.toArray();
		if (purchases.length > 0) {
			new PurchaseLister().id(purchases).fetch();
		}
			
		LOGGER.traceExit(entryMessage);
	}
        
        /**
         * Empties the shared purchase-item cache and clears its complete flag, so a later
         * unfiltered fetch can mark it complete again.
         */
        void clear(){
            MySQLCache.cachePurchaseItem.clear();
            MySQLCache.completePurchaseItem = false;
        }
        
        /**
         * Adds raw purchaseItemId keys. Once useWhere is true it stays true until a builder
         * consumes the filters, so filters set by earlier calls are kept.
         */
        PurchaseItemLister id(final int... ids){
            usePurchaseItem.id(ids);
            useWhere = useWhere || usePurchaseItem.isUsed();
            return this;
        }
        
        @Override
        public IPurchaseItemLister purchaseItem(final IPurchaseItem... items){
            usePurchaseItem.item(items);
            useWhere = useWhere || usePurchaseItem.isUsed();
            return this;
        }
        
        @Override
        public IPurchaseItemLister purchaseItem(final List<IPurchaseItem> items){
            usePurchaseItem.item(items);
            useWhere = useWhere || usePurchaseItem.isUsed();
            return this;
        }
	
	@Override
	public IPurchaseItemLister product(final IProduct... products) {
            useProduct.item(products);
            useWhere = useWhere || useProduct.isUsed();
            return this;
	}
	
	@Override
	public IPurchaseItemLister product(final List<IProduct> products) {
            useProduct.item(products);
            useWhere = useWhere || useProduct.isUsed();
            return this;
	}
		
	@Override
	public IPurchaseItemLister purchase(final IPurchase... purchases) {
            LOGGER.debug("purchase(): items: {}", purchases);
            usePurchase.item(purchases);
            useWhere = useWhere || usePurchase.isUsed();
            return this;
	}
	
	@Override
	public IPurchaseItemLister purchase(final List<IPurchase> purchases) {
            LOGGER.debug("purchase(): items: {}", purchases);
            usePurchase.item(purchases);
            useWhere = useWhere || usePurchase.isUsed();
            return this;
	}
	
	/**
	 * Dumps the purchase-item cache to PurchaseItem.json under path, wrapped in an object that
	 * names the JSON mode and class.
	 */
	void toJson(final JsonBuilderFactory jbf, final JsonWriterFactory jwf, final File path) throws GNDBException {
		// Clears useWhere so that fetch reads every row and marks the cache complete.
		useWhere = false;
                fetch();

		final JsonArrayBuilder arrayBuilder = jbf.createArrayBuilder();
		
		// Reads the whole cache rather than the list fetch returns, so items cached before this
		// call are written too; each entry must be a PurchaseItem for the cast to succeed.
		for (IPurchaseItem x: MySQLCache.cachePurchaseItem.values()) {
			arrayBuilder.add(((PurchaseItem)x).toJson(jbf));
		}
		
		final JsonObjectBuilder objectBuilder = jbf.createObjectBuilder();
		// The JsonMode and JsonNBClass keys label the dump; values holds one object per cached
		// purchase item.
		objectBuilder.add("JsonMode", "DUMP");
		objectBuilder.add("JsonNBClass", "PurchaseItem");
		objectBuilder.add("values", arrayBuilder);

		// The writer opens with append set to false, so any existing PurchaseItem.json in path is
		// overwritten. An IOException is logged and thrown, so the caller is told that the write
		// failed.
		try (final JsonWriter jsonWriter = jwf.createWriter(new FileWriter(new File(path, "PurchaseItem.json"), false))) {
			jsonWriter.writeObject(objectBuilder.build());
		} catch (IOException ex) {
			LOGGER.error("toJson(): IOException", ex);
			throw new GNDBException(ex);
		}
	}

}
