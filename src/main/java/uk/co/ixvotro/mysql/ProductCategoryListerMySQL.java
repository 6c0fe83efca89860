/*
 * Loads every product category, with any comments whose owner type is 'PC', from a MySQL or
 * MariaDB database into MySQLCache.cacheProductCategory, for ProductCategoryLister to filter and
 * return. load() checks the database type, runs the left-joined query from buildSQL() and passes
 * the rows to processResults(), which merges each category's consecutive rows into one
 * ProductCategory holding its comments. The query runs only while
 * MySQLCache.invalidProductCategory is true; clearing that flag is left to
 * ProductCategoryLister.fetch().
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

/**
 * This class only loads the data into the cache.  It is up to the calling
 * class (the main ProductCategoryLister) to ensure that the *correct*
 * piece of data is returned.
 */
class ProductCategoryListerMySQL {

    private static final Logger LOGGER = LogManager.getLogger();
	
    void load() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("load()");
        // Both MySQL and MariaDB are accepted, matching the shared case in
        // ProductCategoryLister.load(); any other type throws an unchecked IllegalStateException.
        if (DBConnection.DB_IN_USE != DBConnection.RDBMS_ENUM.MySQL
        		&& DBConnection.DB_IN_USE != DBConnection.RDBMS_ENUM.MariaDB) {
        	LOGGER.debug("ProductCategoryListerMySQL called for " 
        			+ DBConnection.DB_IN_USE.name());
        	throw new IllegalStateException(
        			"ProductCategoryListerMySQL called for " 
        			+ DBConnection.DB_IN_USE.name());
        }
        // A valid cache means no query is run and the cache keeps its current contents.
        if (MySQLCache.invalidProductCategory) {
	        List<ProductCategory> productCategories = new ArrayList<>();
	        String query = buildSQL();
	        LOGGER.debug("load(): query: {}", query);
	        // Try-with-resources closes the result set, statement and connection even when the
	        // query fails; the SQLException is logged and rethrown as a GNDBException with its
	        // error code and SQL state.
	        try (Connection connection = DBConnection.getConnection();
					 Statement statement = connection.createStatement();      		
					 ResultSet queryResults = statement.executeQuery(query)) {
				productCategories = processResults(queryResults);
	        } catch (SQLException sqle) {
	        	LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
	        			sqle.getErrorCode(), sqle.getSQLState(), sqle.getMessage());
				throw new GNDBException(sqle, sqle.getErrorCode(), sqle.getSQLState());
			}
	        // Entries are stored only after all rows are read, and putIfAbsent keeps a category
	        // already cached under the same ID instead of replacing it.
	        for (ProductCategory productCategory: productCategories) {
	        	MySQLCache.cacheProductCategory.putIfAbsent(productCategory.getId(), productCategory);    
	        }
        }
        LOGGER.traceExit(em);
    }

	/**
	 * Comment columns keep their own names under alias c, so they are read below with the c. and
	 * d. prefixes. Sorting by name, then ID, then comment date keeps all rows for one category
	 * together.
	 */
	private String buildSQL() {
		/*
		 * Note use of left join:  This ensures returned data for all product
		 * categories, along with their Comments (possibly not present).
		 */
		return "select d.*, c.* "
				+ "from productcategory as d "
				+ "left join (select * "
							+ "from comment "
							+ "where ownerType = \"PC\") "
				+ "as c on d.productCategoryId = c.ownerId  "
				+ "order by LOWER(d.name), d.productCategoryId, c.date";
	}

	/**
	 * Holds the category being built in previous and adds it to the list once a row with another
	 * ID appears. For rows (ID 3, comment 10), (ID 3, comment 11), (ID 5, no comment) the list
	 * ends as category 3 with two comments, then category 5 with none; no rows gives an empty
	 * list.
	 */
	private List<ProductCategory> processResults(ResultSet queryResults) 
			throws SQLException {
		EntryMessage em = LOGGER.traceEntry("processResults_MySQL()");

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
			productCategoryId = queryResults.getInt("d.productCategoryId");
			name = queryResults.getString("d.name");
			description = queryResults.getString("d.description");
			plantLike = queryResults.getBoolean("d.plantLike");
			lastUpdated = queryResults.getTimestamp("d.lastUpdated").toLocalDateTime();
			created = queryResults.getTimestamp("d.created").toLocalDateTime();
			LOGGER.debug("processResults_MySQL(): "
					+ "productCategoryId: {}, name: {}, description: {}, plantLike: {}, lastUpdated: {}, created: {}",
					productCategoryId, name, description, plantLike, lastUpdated, created);
			// Because the left join yields one row per comment, a repeated ID means one more
			// comment for the category in previous.
			if (previous != null && productCategoryId == previous.getId()) {
				LOGGER.debug("processResults_MySQL(): got additional comment for: {}", previous);
				comment = new Comment(queryResults.getInt("c.commentId"), queryResults.getInt("c.ownerId"), "PC",
						queryResults.getDate("c.date").toLocalDate(), queryResults.getString("c.comment"), 
						queryResults.getTimestamp("c.lastUpdated").toLocalDateTime(), 
						queryResults.getTimestamp("c.created").toLocalDateTime());
				LOGGER.debug("processResults_MySQL(): extra comment is: {}", comment);
				// The object built from previous and the new comment takes previous's place, so
				// comments gather in date order until the ID changes.
				previous = new ProductCategory(previous, comment);
			} else {
				if (previous != null) productCategories.add(previous);
				// getInt returns 0 for SQL NULL, so wasNull is needed to tell a category without
				// comments from a comment with ID 0.
				int keep = queryResults.getInt("c.commentId");
				if (queryResults.wasNull()) {
					// no Comment for this ProductCategory
					previous = new ProductCategory(productCategoryId, name, description, plantLike, lastUpdated, created);
				} else {
					comment = new Comment(keep, productCategoryId, "PC",
							queryResults.getDate("c.date").toLocalDate(), 
							queryResults.getString("c.comment"), 
							queryResults.getTimestamp("c.lastUpdated").toLocalDateTime(), 
							queryResults.getTimestamp("c.created").toLocalDateTime());
					LOGGER.debug("processResults_MySQL(): first comment is: {}",comment);
					previous = new ProductCategory(productCategoryId, name, description, plantLike, lastUpdated, created, comment);
				}
			}
		}
		// The loop leaves the last category in previous, so it is added here; without this the
		// final category would be missing from the result.
		if (previous != null) productCategories.add(previous);
		LOGGER.traceExit(em);
		return productCategories;
	}

}
