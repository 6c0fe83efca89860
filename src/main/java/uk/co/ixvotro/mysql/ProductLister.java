/*
 * Lists products, each with its comments of owner type 'PR', for whichever of MariaDB, MySQL,
 * hsqldb or SQL Server DBConnection.DB_IN_USE names. The fluent methods set filters on product,
 * category, brand, species and variety keys, on a missing brand, species or variety, and on a name
 * with optional detail parts. fetch builds the dialect's query, in which buildCommonSQL writes and
 * clears those filters; it then binds the name values and groups each product's comment rows into
 * one Product. New products go into MySQLCache.cacheProduct. The categories, brands, species and
 * varieties they refer to are then loaded through their own listers, in full for an unfiltered
 * fetch and by missing id otherwise.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IProductBrand;
import uk.co.ixvotro.spi.IProductCategory;
import uk.co.ixvotro.spi.IProductLister;

/**
 * Builds and runs a query for products together with their 'PR' comments, for the database set
 * in DBConnection.DB_IN_USE, and stores the results in MySQLCache.
 */
final class ProductLister implements IProductLister {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Each key handler collects keys for its column in product; buildCommonSQL adds its clause
	 * while isUsed holds and then clears it.
	 */
	private final DBKeyHandler<IProduct> useProduct = new DBKeyHandler<>("productId");
	/**
	 * Category keys select the products of given categories; ProductCategory.getProduct builds its
	 * child lister through this filter.
	 */
	private final DBKeyHandler<IProductCategory> useProductCategory = new DBKeyHandler<>("productCategoryId");
	private final DBKeyHandler<IProductBrand> useProductBrand = new DBKeyHandler<>("productBrandId");
	private final DBKeyHandler<IPlantSpecies> usePlantSpecies = new DBKeyHandler<>("plantSpeciesId");
	private final DBKeyHandler<IPlantVariety> usePlantVariety = new DBKeyHandler<>("plantVarietyId");
	/** Products with no brand, species or variety are selected (as well as any keys given). */
	private boolean productBrandNull = false;
	private boolean plantSpeciesNull = false;
	private boolean plantVarietyNull = false;
	/**
	 * Set by either name method; fetch binds the values and then clears it.
	 */
	private boolean useName = false;
	/** Set when the name filter is on the full three-part name, not the main name alone. */
	private boolean useNameDetail = false;
	/**
	 * The main name, lower-cased when bound; it stays set after fetch but is unused until name is
	 * called again.
	 */
	private String name;
	/**
	 * Detail parts of the three-part name; null here means the product must have no such detail,
	 * and the three-part name method turns an empty string into null.
	 */
	private String nameDetail_1;
	private String nameDetail_2;
	/**
	 * Raised when any filter takes effect; a buildSQL method calls buildCommonSQL only while this
	 * is set, and clears it there.
	 */
	private boolean useWhere = false;

	@Override
	public List<IProduct> fetch() throws GNDBException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("fetch()");

		List<IProduct> productList = new ArrayList<>();
		// This must be read before a buildSQL method runs, because those methods reset useWhere.
		// Only an unfiltered fetch loads every brand, species and variety.
		final boolean fetchAll = !useWhere;
		String query = "";
		// MariaDB shares the MySQL form; the dialects differ in how the product and comment
		// columns are labelled.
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
			LOGGER.error("ProductLister: fetch(): no known rdbms");
			throw new GNDBException(new IllegalStateException("ProductLister: fetch(): no known RDBMS"));
		}
		LOGGER.debug("fetch(): query: {}", query);
		// try-with-resources closes the statement and connection on every path; the rows are read
		// inside the block, before that close.
		try (Connection conn = DBConnection.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(query)) {
			// Only the name filter uses bind parameters, in the order buildCommonSQL wrote the
			// placeholders; the key filters are written into the SQL text by DBKeyHandler.
			if (useName) {
				// For example, name("Tomato", "Cherry", "") binds "tomato" at 1 and "cherry" at 2;
				// nameDetail_2 is null, so its condition has no placeholder and nothing is bound
				// for it.
				int pstmtIx = 1;
				LOGGER.debug("fetch(): pstmtIx: {} = {}", pstmtIx, name.toLowerCase());
				pstmt.setString(pstmtIx++, name.toLowerCase());
				if (useNameDetail) {
					if (nameDetail_1 != null) {
						LOGGER.debug("fetch(): pstmtIx: {} = {}", pstmtIx, nameDetail_1.toLowerCase());
						pstmt.setString(pstmtIx++, nameDetail_1.toLowerCase());
					}
					if (nameDetail_2 != null) {
						LOGGER.debug("fetch(): pstmtIx: {} = {}", pstmtIx, nameDetail_2.toLowerCase());
						pstmt.setString(pstmtIx++, nameDetail_2.toLowerCase());
					}
				}
				// Only the flags are cleared; the strings stay but are ignored until name is
				// called again.
				useName = false;
				useNameDetail = false;
			}
			ResultSet rs = pstmt.executeQuery();
			// The rows must be read with the labels that the same dialect's buildSQL method
			// produced, so the switch repeats the earlier choice.
			switch (DBConnection.DB_IN_USE) {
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
				LOGGER.error("ProductLister: fetch(): no known rdbms");
				throw new GNDBException(new IllegalStateException("ProductLister: fetch(): no known RDBMS"));
			}
		} catch (SQLException e) {
			// The SQLException is logged, then wrapped with its vendor error code and SQL state.
			LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		// An empty result returns early, so nothing related is loaded.
		if (productList.isEmpty()) {
			return Collections.emptyList();
		}
		for (IProduct product : productList) {
			// putIfAbsent keeps any product already cached under that key, so the cache may hold
			// an older object while the returned list holds the one just read.
			MySQLCache.cacheProduct.putIfAbsent(product.getKey(), product);
		}
		// The parents are loaded after the products have been cached, so that each product can
		// resolve them from their caches.
		populateProductCategory();
		// fetchAll was captured before the query reset useWhere, and it decides whether each
		// parent lister runs unfiltered or by the ids these products refer to.
		populateProductBrand(productList, fetchAll);
		populatePlantSpecies(productList, fetchAll);
		populatePlantVariety(productList, fetchAll);
		LOGGER.traceExit(traceLogEntry);
		return productList;
	}

	private String buildSQL_MySQL() {
		// d is the alias passed to DBKeyHandler.getSQLClause. The left join keeps products with no
		// comment, which come back as one row with null comment columns.
		final StringBuilder query = new StringBuilder("select d.*, c.* from product as d ");
		// Filtering ownerType inside the subquery, not in an outer where, keeps products that have
		// no 'PR' comment in the left join result.
		query.append("left join (select * from comment where ownerType = 'PR') as c ");
		query.append("on d.productId = c.ownerId ");
		if (useWhere) {
			// The filter settings last for one query only.
			useWhere = false;
			buildCommonSQL(query);
		}
		// The grouping in the processResults methods depends on productId being in this sort.
		// Ordering by c.date also puts each product's comments in date order.
		query.append(" order by LOWER(d.name), d.productId, c.date");
		return query.toString();
	}

	private String buildSQL_hsqldb() {
		final StringBuilder query = new StringBuilder("select d.*, c.* from product as d ");
		// The comment columns are renamed with a c_ prefix so they don't clash with the same-named
		// columns of product.
		query.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'PR') as c ");
		query.append("on d.productId = c_ownerId ");
		if (useWhere) {
			useWhere = false;
			buildCommonSQL(query);
		}
		query.append(" order by LOWER(d.name), d.productId, c_date");
		return query.toString();
	}

	private String buildSQL_MSSQLServer() {
		// Each product column gets a d_ alias so that processResults_MSSQLServer can read every
		// value by a distinct label beside the c_ comment columns.
		final StringBuilder query = new StringBuilder("select d.productId as d_productId, ");
		query.append("d.productCategoryId as d_productCategoryId, ");
		query.append("d.plantSpeciesId as d_plantSpeciesId, ");
		query.append("d.plantVarietyId as d_plantVarietyId, ");
		query.append("d.productBrandId as d_productBrandId, ");
		query.append("d.name as d_name, ");
		query.append("d.nameDetail_1 as d_nameDetail_1, ");
		query.append("d.nameDetail_2 as d_nameDetail_2, ");
		query.append("d.description as d_description, ");
		query.append("d.lastUpdated as d_lastUpdated, ");
		query.append("d.created as d_created, ");
		query.append("c.* from product as d ");
		query.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'PR') as c ");
		query.append("on d.productId = c_ownerId ");
		if (useWhere) {
			useWhere = false;
			buildCommonSQL(query);
		}
		query.append(" order by LOWER(d.name), d.productId, c_date");
		return query.toString();
	}

	/**
	 * Conditions are joined with "where" for the first and "and" for the rest, in this order:
	 * product key, category, brand, species, variety, name. A RequireNull switch on its own
	 * selects the products with no brand (species, variety); together with keys it selects those
	 * products as well as the ones with the keys given.
	 */
	private void buildCommonSQL(final StringBuilder query) {
		// first picks " where " for the first condition and " and" for each later one.
		boolean first = true;
		if (useProduct.isUsed()) {
			query.append(first ? " where " : " and");
			query.append(useProduct.getSQLClause("d"));
			first = false;
			// Each handler is cleared as soon as its clause is written, so its keys apply to one
			// query only.
			useProduct.clear();
		}
		if (useProductCategory.isUsed()) {
			query.append(first ? " where " : " and");
			query.append(useProductCategory.getSQLClause("d"));
			first = false;
			useProductCategory.clear();
		}
		// The RequireNull switch alone is enough to add the brand condition; it is reset together
		// with the keys, so it also lasts for one query.
		if (useProductBrand.isUsed() || productBrandNull) {
			query.append(first ? " where " : " and");
			buildKeyOrNullSQL(query, useProductBrand, productBrandNull, "productBrandId");
			first = false;
			useProductBrand.clear();
			productBrandNull = false;
		}
		if (usePlantSpecies.isUsed() || plantSpeciesNull) {
			query.append(first ? " where " : " and");
			buildKeyOrNullSQL(query, usePlantSpecies, plantSpeciesNull, "plantSpeciesId");
			first = false;
			usePlantSpecies.clear();
			plantSpeciesNull = false;
		}
		if (usePlantVariety.isUsed() || plantVarietyNull) {
			query.append(first ? " where " : " and");
			buildKeyOrNullSQL(query, usePlantVariety, plantVarietyNull, "plantVarietyId");
			first = false;
			usePlantVariety.clear();
			plantVarietyNull = false;
		}
		// The name condition comes last and holds the only placeholders, so fetch can bind them
		// from index 1 without counting key clauses.
		if (useName) {
			query.append(first ? " where " : " and");
			// The values are bound in fetch: the name, then each detail that is not null. A null
			// detail in the full three-part name matches only a product with no such detail (null
			// or empty).
			query.append(" LOWER(d.name) = ?");
			if (useNameDetail) {
				if (nameDetail_1 == null) {
					query.append(" and (d.nameDetail_1 is null or d.nameDetail_1 = '')");
				} else {
					query.append(" and LOWER(d.nameDetail_1) = ?");
				}
				if (nameDetail_2 == null) {
					query.append(" and (d.nameDetail_2 is null or d.nameDetail_2 = '')");
				} else {
					query.append(" and LOWER(d.nameDetail_2) = ?");
				}
			}
		}
	}

	/**
	 * For example, keys 3 and 7 with nulls allowed give " ( d.productBrandId in (3, 7) or
	 * d.productBrandId is null)"; nulls alone give " d.productBrandId is null".
	 */
	private void buildKeyOrNullSQL(final StringBuilder query, final DBKeyHandler<?> keys, final boolean nullAllowed, final String column) {
		// The parentheses keep the "or" from mixing with the " and" that joins this condition to
		// the others; without them a null brand would escape every other filter.
		if (keys.isUsed() && nullAllowed) {
			query.append(" (").append(keys.getSQLClause("d")).append(" or d.").append(column).append(" is null)");
		} else if (keys.isUsed()) {
			query.append(keys.getSQLClause("d"));
		} else {
			query.append(" d.").append(column).append(" is null");
		}
	}

	/**
	 * Folds the joined rows into products. The rows arrive grouped by productId, so the product
	 * being built is stored when a row with a new id arrives, and the last one is stored after the
	 * loop.
	 */
	private List<IProduct> processResults_MySQL(ResultSet rs) throws SQLException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("processResults_MySQL()");
		List<IProduct> productList = new ArrayList<>();
		Product product = null;
		while (rs.next()) {
			int productId = rs.getInt("d.productId");
			int productCategoryId = rs.getInt("d.productCategoryId");
			int plantSpeciesIdInt = rs.getInt("d.plantSpeciesId");
			// getInt returns 0 for SQL NULL, so wasNull must be checked straight after each
			// nullable getInt to turn a missing id into a null Integer.
			Integer plantSpeciesId = rs.wasNull() ? null : plantSpeciesIdInt;
			int plantVarietyIdInt = rs.getInt("d.plantVarietyId");
			Integer plantVarietyId = rs.wasNull() ? null : plantVarietyIdInt;
			int productBrandIdInt = rs.getInt("d.productBrandId");
			Integer productBrandId = rs.wasNull() ? null : productBrandIdInt;
			String name = rs.getString("d.name");
			String nameDetail_1 = rs.getString("d.nameDetail_1");
			String nameDetail_2 = rs.getString("d.nameDetail_2");
			String description = rs.getString("d.description");
			LocalDateTime lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("d.created").toLocalDateTime();
			LOGGER.debug("productId: {}, productCategoryId: {}, plantSpeciesId: {}, plantVarietyId: {}, productBrandId: {}, name: {}, nameDetail_1: {}, nameDetail_2: {}, description: {}, lastUpdated: {}, created: {}",
					productId, productCategoryId, plantSpeciesId, plantVarietyId, productBrandId, name, nameDetail_1, nameDetail_2, description, lastUpdated, created);
			// Rows for one product are consecutive; a row whose id matches the product being built
			// carries another comment for it.
			if (product != null && productId == product.getId()) {	// Another comment
				LOGGER.debug("processResults_MySQL(): got additional comment for: {}", product);
				// On a follow-on row the product columns repeat, and only the comment columns are
				// new.
				Comment comment = new Comment(rs.getInt("c.commentId"), rs.getInt("c.ownerId"),
						"PR", rs.getDate("c.date").toLocalDate(), rs.getString("c.comment"),
						rs.getTimestamp("c.lastUpdated").toLocalDateTime(), rs.getTimestamp("c.created").toLocalDateTime());
				LOGGER.debug("processResults_MySQL(): extra comment is: {}", comment);
				// product is replaced by a new Product built from the current one and this
				// comment.
				product = new Product(product, comment);
			} else {											// First or only comment
				// A new id means the previous product has all of its comments, so it is stored
				// before the new one is started.
				if (product != null)
					productList.add(product);
				// getInt gives 0 for a null commentId; only wasNull tells that the left join found
				// no comment for this product.
				int comId = rs.getInt("c.commentId");
				// A product with no comments comes back as one row whose comment columns are null.
				if (rs.wasNull())		// No comments
					product = new Product(productId, productCategoryId, plantSpeciesId, plantVarietyId, productBrandId,
							name, nameDetail_1, nameDetail_2, description, lastUpdated, created);
				else {					// First comment
					Comment comment = new Comment(comId, productId,
							"PR", rs.getDate("c.date").toLocalDate(), rs.getString("c.comment"),
							rs.getTimestamp("c.lastUpdated").toLocalDateTime(), rs.getTimestamp("c.created").toLocalDateTime());
					LOGGER.debug("processResults_MySQL(): first comment is: {}", comment);
					product = new Product(productId, productCategoryId, plantSpeciesId, plantVarietyId, productBrandId,
							name, nameDetail_1, nameDetail_2, description, lastUpdated, created, comment);
				}
			}
		}
		// An empty result set leaves product null, so an empty list is returned.
		if (product != null)
			productList.add(product);

		LOGGER.traceExit(traceLogEntry);
		return productList;
	}

	/**
	 * Uses the same grouping as processResults_MySQL; the product columns are read by the
	 * product-qualified labels and the comment columns by their c_ aliases.
	 */
	private List<IProduct> processResults_hsqldb(ResultSet rs) throws SQLException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("processResults_hsqldb()");
		List<IProduct> productList = new ArrayList<>();
		Product product = null;
		while (rs.next()) {
			int productId = rs.getInt("product.productId");
			int productCategoryId = rs.getInt("product.productCategoryId");
			int plantSpeciesIdInt = rs.getInt("product.plantSpeciesId");
			Integer plantSpeciesId = rs.wasNull() ? null : plantSpeciesIdInt;
			int plantVarietyIdInt = rs.getInt("product.plantVarietyId");
			Integer plantVarietyId = rs.wasNull() ? null : plantVarietyIdInt;
			int productBrandIdInt = rs.getInt("product.productBrandId");
			Integer productBrandId = rs.wasNull() ? null : productBrandIdInt;
			String name = rs.getString("product.name");
			String nameDetail_1 = rs.getString("product.nameDetail_1");
			String nameDetail_2 = rs.getString("product.nameDetail_2");
			String description = rs.getString("product.description");
			LocalDateTime lastUpdated = rs.getTimestamp("product.lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("product.created").toLocalDateTime();
			LOGGER.debug("productId: {}, productCategoryId: {}, plantSpeciesId: {}, plantVarietyId: {}, productBrandId: {}, name: {}, nameDetail_1: {}, nameDetail_2: {}, description: {}, lastUpdated: {}, created: {}",
					productId, productCategoryId, plantSpeciesId, plantVarietyId, productBrandId, name, nameDetail_1, nameDetail_2, description, lastUpdated, created);
			if (product != null && productId == product.getId()) {	// Another comment
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", product);
				Comment comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"),
						"PR", rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);
				product = new Product(product, comment);
			} else {											// First or only comment
				if (product != null)
					productList.add(product);
				int comId = rs.getInt("c_commentId");
				if (rs.wasNull())		// No comments
					product = new Product(productId, productCategoryId, plantSpeciesId, plantVarietyId, productBrandId,
							name, nameDetail_1, nameDetail_2, description, lastUpdated, created);
				else {					// First comment
					Comment comment = new Comment(comId, productId,
							"PR", rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
							rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);
					product = new Product(productId, productCategoryId, plantSpeciesId, plantVarietyId, productBrandId,
							name, nameDetail_1, nameDetail_2, description, lastUpdated, created, comment);
				}
			}
		}
		if (product != null)
			productList.add(product);

		LOGGER.traceExit(traceLogEntry);
		return productList;
	}

	/**
	 * Uses the same grouping as processResults_MySQL, reading the d_ and c_ aliases written by
	 * buildSQL_MSSQLServer.
	 */
	private List<IProduct> processResults_MSSQLServer(ResultSet rs) throws SQLException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("processResults_MSSQLServer()");
		List<IProduct> productList = new ArrayList<>();
		Product product = null;
		while (rs.next()) {
			int productId = rs.getInt("d_productId");
			int productCategoryId = rs.getInt("d_productCategoryId");
			int plantSpeciesIdInt = rs.getInt("d_plantSpeciesId");
			Integer plantSpeciesId = rs.wasNull() ? null : plantSpeciesIdInt;
			int plantVarietyIdInt = rs.getInt("d_plantVarietyId");
			Integer plantVarietyId = rs.wasNull() ? null : plantVarietyIdInt;
			int productBrandIdInt = rs.getInt("d_productBrandId");
			Integer productBrandId = rs.wasNull() ? null : productBrandIdInt;
			String name = rs.getString("d_name");
			String nameDetail_1 = rs.getString("d_nameDetail_1");
			String nameDetail_2 = rs.getString("d_nameDetail_2");
			String description = rs.getString("d_description");
			LocalDateTime lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("d_created").toLocalDateTime();
			LOGGER.debug("productId: {}, productCategoryId: {}, plantSpeciesId: {}, plantVarietyId: {}, productBrandId: {}, name: {}, nameDetail_1: {}, nameDetail_2: {}, description: {}, lastUpdated: {}, created: {}",
					productId, productCategoryId, plantSpeciesId, plantVarietyId, productBrandId, name, nameDetail_1, nameDetail_2, description, lastUpdated, created);
			if (product != null && productId == product.getId()) {	// Another comment
				LOGGER.debug("processResults_MSSQLServer(): got additional comment for: {}", product);
				Comment comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"),
						"PR", rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_MSSQLServer(): extra comment is: {}", comment);
				product = new Product(product, comment);
			} else {											// First or only comment
				if (product != null)
					productList.add(product);
				int comId = rs.getInt("c_commentId");
				if (rs.wasNull())		// No comments
					product = new Product(productId, productCategoryId, plantSpeciesId, plantVarietyId, productBrandId,
							name, nameDetail_1, nameDetail_2, description, lastUpdated, created);
				else {					// First comment
					Comment comment = new Comment(comId, productId,
							"PR", rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
							rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_MSSQLServer(): first comment is: {}", comment);
					product = new Product(productId, productCategoryId, plantSpeciesId, plantVarietyId, productBrandId,
							name, nameDetail_1, nameDetail_2, description, lastUpdated, created, comment);
				}
			}
		}
		if (product != null)
			productList.add(product);

		LOGGER.traceExit(traceLogEntry);
		return productList;
	}

	/**
	 * Product categories are few, so they are always loaded in full (a no-op while the cache is
	 * valid).
	 */
	private void populateProductCategory() throws GNDBException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("populateProductCategory()");
		new ProductCategoryLister().load();
		LOGGER.traceExit(traceLogEntry);
	}

	/**
	 * With a complete product list every brand is loaded; otherwise only the distinct positive ids
	 * referenced by the fetched products that are not cached yet, and no query is run if there
	 * are none.
	 */
	private void populateProductBrand(final List<IProduct> productList, final boolean fetchAll) throws GNDBException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("populateProductBrand()");
		// An unfiltered product fetch may refer to any brand, so ProductBrandLister runs with no
		// filter.
		if (fetchAll) {
			new ProductBrandLister().fetch();
			return;
		}
		// For example, products whose brand ids are null, 0, 2, 2 and 5, with 5 already cached,
		// give ids = [2].
		final int[] ids = productList.stream()
				.map(p -> ((Product) p).getProductBrandId())
				.filter(Objects::nonNull)
				.mapToInt(Integer::intValue)
				.filter(i -> i > 0)
				.distinct()
				.filter(i -> !MySQLCache.cacheProductBrand.containsKey(i))
				.toArray();
		if (ids.length > 0) {
			// The id filter makes this brand fetch a filtered one, so it in turn loads only the
			// own brand retailers it lacks.
			new ProductBrandLister().id(ids).fetch();
		}
		LOGGER.traceExit(traceLogEntry);
	}

	/**
	 * Works like populateProductBrand, for plant species through PlantSpeciesLister and
	 * MySQLCache.cachePlantSpecies.
	 */
	private void populatePlantSpecies(final List<IProduct> productList, final boolean fetchAll) throws GNDBException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("populatePlantSpecies()");
		if (fetchAll) {
			new PlantSpeciesLister().fetch();
			return;
		}
		final int[] ids = productList.stream()
				.map(p -> ((Product) p).getPlantSpeciesId())
				.filter(Objects::nonNull)
				.mapToInt(Integer::intValue)
				.filter(i -> i > 0)
				.distinct()
				.filter(i -> !MySQLCache.cachePlantSpecies.containsKey(i))
				.toArray();
		if (ids.length > 0) {
			new PlantSpeciesLister().id(ids).fetch();
		}
		LOGGER.traceExit(traceLogEntry);
	}

	/**
	 * Works like populateProductBrand, for plant varieties through PlantVarietyLister and
	 * MySQLCache.cachePlantVariety.
	 */
	private void populatePlantVariety(final List<IProduct> productList, final boolean fetchAll) throws GNDBException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("populatePlantVariety()");
		if (fetchAll) {
			new PlantVarietyLister().fetch();
			return;
		}
		final int[] ids = productList.stream()
				.map(p -> ((Product) p).getPlantVarietyId())
				.filter(Objects::nonNull)
				.mapToInt(Integer::intValue)
				.filter(i -> i > 0)
				.distinct()
				.filter(i -> !MySQLCache.cachePlantVariety.containsKey(i))
				.toArray();
		if (ids.length > 0) {
			new PlantVarietyLister().id(ids).fetch();
		}
		LOGGER.traceExit(traceLogEntry);
	}

	/**
	 * Empties the product cache, so the cached products are read again from the database.
	 */
	void clear() {
		MySQLCache.cacheProduct.clear();
	}

	/**
	 * Package-level key filter on raw ids, for callers that hold ids rather than product objects.
	 */
	ProductLister id(int... ids) {
		useProduct.id(ids);
		// The OR keeps useWhere set once any filter has been given.
		useWhere = useWhere || useProduct.isUsed();
		return this;
	}

	@Override
	public IProductLister product(final IProduct... product) {
		useProduct.item(product);
		// isUsed decides, and the OR never clears useWhere, so a call that adds no key leaves the
		// earlier filter state as it was.
		useWhere = useWhere || useProduct.isUsed();
		return this;
	}

	@Override
	public IProductLister product(final List<IProduct> product) {
		useProduct.item(product);
		useWhere = useWhere || useProduct.isUsed();
		return this;
	}

	@Override
	public IProductLister plantSpecies(final IPlantSpecies... plantSpecies) {
		usePlantSpecies.item(plantSpecies);
		useWhere = useWhere || usePlantSpecies.isUsed();
		return this;
	}

	@Override
	public IProductLister plantSpecies(final List<IPlantSpecies> plantSpecies) {
		usePlantSpecies.item(plantSpecies);
		useWhere = useWhere || usePlantSpecies.isUsed();
		return this;
	}

	@Override
	public IProductLister productBrand(final IProductBrand... productBrand) {
		useProductBrand.item(productBrand);
		useWhere = useWhere || useProductBrand.isUsed();
		return this;
	}

	@Override
	public IProductLister productBrand(final List<IProductBrand> productBrand) {
		useProductBrand.item(productBrand);
		useWhere = useWhere || useProductBrand.isUsed();
		return this;
	}

	@Override
	public IProductLister plantVariety(final IPlantVariety... plantVariety) {
		usePlantVariety.item(plantVariety);
		useWhere = useWhere || usePlantVariety.isUsed();
		return this;
	}

	@Override
	public IProductLister plantVariety(final List<IPlantVariety> plantVariety) {
		usePlantVariety.item(plantVariety);
		useWhere = useWhere || usePlantVariety.isUsed();
		return this;
	}

	@Override
	public IProductLister productCategory(final IProductCategory... productCategory) {
		// Used by ProductCategory.getProduct to list the products of one category.
		useProductCategory.item(productCategory);
		useWhere = useWhere || useProductCategory.isUsed();
		return this;
	}

	@Override
	public IProductLister productCategory(final List<IProductCategory> productCategory) {
		useProductCategory.item(productCategory);
		useWhere = useWhere || useProductCategory.isUsed();
		return this;
	}

	@Override
	public IProductLister name(final String name, final String nameDetail_1, final String nameDetail_2) {
		// A null name adds no filter and leaves the lister unchanged.
		if (name == null) return this;
		// A later call replaces the earlier name rather than adding to it, so only one name can be
		// matched per query.
		this.name = name;
		// the beans hold an empty detail for none
		this.nameDetail_1 = (nameDetail_1 == null || nameDetail_1.isEmpty()) ? null : nameDetail_1;
		this.nameDetail_2 = (nameDetail_2 == null || nameDetail_2.isEmpty()) ? null : nameDetail_2;
		useName = true;
		// The three-part form always compares both details, so a null detail requires that the
		// product has none.
		useNameDetail = true;
		useWhere = true;
		return this;
	}

	@Override
	public IProductLister name(final String name) {
		if (name == null) return this;
		this.name = name;
		useName = true;
		// Only the main name is compared, and any details left over from an earlier three-part
		// call are ignored.
		useNameDetail = false;
		useWhere = true;
		return this;
	}

	@Override
	public IProductLister productBrandRequireNull(final boolean nullAllowed) {
		// false clears the switch but leaves useWhere as other filters set it; true selects
		// products with no brand, alone or beside brand keys.
		productBrandNull = nullAllowed;
		useWhere = useWhere || nullAllowed;
		return this;
	}

	@Override
	public IProductLister plantSpeciesRequireNull(final boolean nullAllowed) {
		// Same switch for the plantSpeciesId column.
		plantSpeciesNull = nullAllowed;
		useWhere = useWhere || nullAllowed;
		return this;
	}

	@Override
	public IProductLister plantVarietyRequireNull(final boolean nullAllowed) {
		// Same switch for the plantVarietyId column.
		plantVarietyNull = nullAllowed;
		useWhere = useWhere || nullAllowed;
		return this;
	}

	/**
	 * Writes every product to Product.json in targetDir, overwriting any earlier file. An
	 * IOException is logged and thrown.
	 */
	void toJson(final JsonBuilderFactory jFactory, final JsonWriterFactory jWriterFactory, final File targetDir) throws GNDBException {
		// Clearing useWhere makes fetch run unfiltered, so the cache holds every product.
		useWhere = false;
		// As an unfiltered fetch, this also loads every category, brand, species and variety; the
		// JSON then lists the whole product cache, including products cached before this call.
		fetch();
		JsonArrayBuilder jabList = jFactory.createArrayBuilder();
		for (IProduct product : MySQLCache.cacheProduct.values()) {
			// The values are cast to Product to reach its package-level toJson.
			jabList.add(((Product) product).toJson(jFactory));
		}
		JsonObjectBuilder job = jFactory.createObjectBuilder();
		// JsonMode and JsonNBClass label the dump and its class; the product objects go under
		// values.
		job.add("JsonMode", "DUMP");
		job.add("JsonNBClass", "Product");
		job.add("values", jabList);
		// FileWriter with append false truncates any existing file, and the writer is closed when
		// the block ends.
		try (JsonWriter jw = jWriterFactory.createWriter(new FileWriter(new File(targetDir, "Product.json"), false))) {
			jw.writeObject(job.build());
		} catch (IOException e) {
			LOGGER.error("toJson(): IOException", e);
			throw new GNDBException(e);
		}
	}
}
