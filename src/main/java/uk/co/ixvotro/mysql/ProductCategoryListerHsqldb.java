/*
 * Loads every product category, along with any comments whose owner type is 'PC', from an HSQLDB
 * database into the shared MySQLCache.cacheProductCategory map. ProductCategoryLister.load() picks
 * this class when DBConnection.DB_IN_USE is hsqldb. load() checks the database type, runs the
 * single left-joined query from buildSQL(), and passes the result set to processResults(), which
 * folds each category's rows into one ProductCategory. Loading happens only while
 * MySQLCache.invalidProductCategory is true; load() never clears that flag, and
 * ProductCategoryLister.fetch() resets it afterwards.
 */
package uk.co.ixvotro.mysql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;

class ProductCategoryListerHsqldb {

    private static final Logger LOGGER = LogManager.getLogger();
	
    void load() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("load()");
        // A mismatch throws an unchecked IllegalStateException, not a GNDBException, so a caller
        // that catches only GNDBException will not handle it.
        if (DBConnection.DB_IN_USE != DBConnection.RDBMS_ENUM.hsqldb) {
        	LOGGER.debug("ProductCategoryListerHsqldb called for " 
        			+ DBConnection.DB_IN_USE.name());
        	throw new IllegalStateException(
        			"ProductCategoryListerHsqldb called for " 
        			+ DBConnection.DB_IN_USE.name());
        }
        // When the cache is already marked valid, no query runs and the cache is left untouched.
        if (MySQLCache.invalidProductCategory) {
	        List<ProductCategory> productCategories = new ArrayList<>();
	        String query = buildSQL();
	        LOGGER.debug("load(): query: {}", query);
	        // Try-with-resources closes the result set, statement and connection before the catch
	        // block runs, and a failing query leaves the cache unchanged because the cache is
	        // filled only after this block.
	        try (Connection connection = DBConnection.getConnection();
					 Statement statement = connection.createStatement();      		
					 ResultSet queryResults = statement.executeQuery(query)) {
				productCategories = processResults(queryResults);
	        } catch (SQLException sqle) {
	        	LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
	        			sqle.getErrorCode(), sqle.getSQLState(), sqle.getMessage());
				throw new GNDBException(sqle, sqle.getErrorCode(), sqle.getSQLState());
			}
	        for (ProductCategory productCategory: productCategories) {
	        	// putIfAbsent keeps any entry already cached under the same ID, so a category
	        	// cached before this load is not replaced by the freshly read one.
	        	MySQLCache.cacheProductCategory.putIfAbsent(productCategory.getId(), productCategory);    
	        }
        }
        LOGGER.traceExit(em);
    }

	/**
	 * Comment columns are aliased with a c_ prefix so they do not clash with the category's own
	 * lastUpdated and created columns. Sorting by name, then ID, then comment date keeps all rows
	 * for one category together.
	 */
	private String buildSQL() {
		/*
		 * Note use of left join:  This ensures returned data for all product
		 * categories, along with the data for associated Comments (possibly not
		 * present).
		 */
		return "select d.*, c.* "
				+ "from productcategory as d "
				+ "left join (select commentId as c_commentId, "
					+ "ownerId as c_ownerId, "
					+ "date as c_date, "
					+ "comment as c_comment, "
					+ "lastUpdated as c_lastUpdated, "
					+ "created as c_created "
					+ "from comment "
					+ "where ownerType = 'PC') "
				+ "as c on d.productCategoryId = c_ownerId  "
				+ "order by LOWER(d.name), d.productCategoryId, c_date";
	}

	/**
	 * Keeps the category being built in previous until a row with a different ID arrives, then
	 * adds it to the list. For rows (ID 3, comment 10), (ID 3, comment 11), (ID 5, no comment) it
	 * returns two objects: category 3 with both comments and category 5 with none. An empty result
	 * set gives an empty list.
	 */
	private List<ProductCategory> processResults(ResultSet queryResults) 
			throws SQLException {
		EntryMessage em = LOGGER.traceEntry("processResults_hsqldb()");

		List<ProductCategory> productCategories = new ArrayList<>();
		int productCategoryId;
		String name;
		String description;
		boolean plantLike;
		LocalDateTime lastUpdated;
		LocalDateTime created;
		Comment comment;
		ProductCategory previous = null;
		
		while (queryResults.next()) {
			productCategoryId = queryResults.getInt("productcategory.productCategoryId");
			name = queryResults.getString("productcategory.name");
			description = queryResults.getString("productcategory.description");
			plantLike = queryResults.getBoolean("productcategory.plantLike");
			lastUpdated = queryResults.getTimestamp("productcategory.lastUpdated").toLocalDateTime();
			created = queryResults.getTimestamp("productcategory.created").toLocalDateTime();
			LOGGER.debug("processResults_hsqldb(): "
					+ "productCategoryId: {}, name: {}, description: {}, plantLike: {}, lastUpdated: {}, created: {}",
					productCategoryId, name, description, plantLike, lastUpdated, created);
			// The left join gives a category one row per matching comment, so a repeated ID means
			// another comment for the same category.
			if (previous != null && productCategoryId == previous.getId()) {
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", previous);
				comment = new Comment(queryResults.getInt("c_commentId"), queryResults.getInt("c_ownerId"), "PC",
						queryResults.getDate("c_date").toLocalDate(), queryResults.getString("c_comment"), 
						queryResults.getTimestamp("c_lastUpdated").toLocalDateTime(), 
						queryResults.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);
				// The object built from previous plus this comment takes previous's place; nothing
				// is added to the list until the ID changes.
				previous = new ProductCategory(previous, comment);
			} else {
				if (previous != null) productCategories.add(previous);
				// getInt returns 0 for SQL NULL, so wasNull is what separates a category with no
				// joined comment from a comment whose ID is 0.
				int keep = queryResults.getInt("c_commentId");
				if (queryResults.wasNull()) {
					// no Comment for this ProductCategory
					previous = new ProductCategory(productCategoryId, name, description, plantLike, lastUpdated, created);
				} else {
					comment = new Comment(keep, productCategoryId, "PC",
							queryResults.getDate("c_date").toLocalDate(), 
							queryResults.getString("c_comment"), 
							queryResults.getTimestamp("c_lastUpdated").toLocalDateTime(), 
							queryResults.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_hsqldb(): first comment is: {}",comment);
					previous = new ProductCategory(productCategoryId, name, description, plantLike, lastUpdated, created, comment);
				}
			}
		}
		// The last category is still held in previous when the loop ends and would be dropped
		// without this add.
		if (previous != null) productCategories.add(previous);
		LOGGER.traceExit(em);
		return productCategories;
	}

}
