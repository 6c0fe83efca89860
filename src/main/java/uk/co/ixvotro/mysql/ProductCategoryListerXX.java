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
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IProductCategory;
import uk.co.ixvotro.spi.IProductCategoryLister;

/**
 * Lister for product categories. Selection criteria (names and IDs) accumulate across calls to
 * name(), id() and productCategory() until fetch() consumes them and resets the lister for a new
 * select. Results always come from MySQLCache, which is filled from the database on demand.
 */
final class ProductCategoryListerXX implements IProductCategoryLister {

	private static final Logger LOGGER = LogManager.getLogger();

	// fields to handle name selection
	private boolean useName = false;
	/**
	 * Grows on demand in name(). Only the first nameNext entries are meaningful; the rest may be
	 * null.
	 */
	private String[] nameList = new String[10];
	private int nameNext = 0;

	// fields to handle id selection
	private boolean useId = false;
	/**
	 * Grows on demand in id(). Only the first idNext entries are meaningful; fetch() trims it to
	 * idNext before use.
	 */
	private int[] idList = new int[10];
	private int idNext = 0;

	//
	// constructor
	//
	ProductCategoryListerXX() {
	}

	/**
	 * Returns the categories matching any supplied name or ID, sorted case-insensitively by name.
	 * With no criteria it returns every cached category. Either way the selection state is
	 * cleared, so the next call starts fresh.
	 */
	@Override
	public List<IProductCategory> fetch() throws GNDBException {

		EntryMessage em = LOGGER.traceEntry("fetch()");

		//
		// load the cache if needed
		//
		if (MySQLCache.invalidProductCategory) {load();};

		//
		// if no selection criteria, return a list of everything in the cache
		//

		if (!useId && !useName) {
			// These resets matter because this branch returns early and skips the reset at the end
			// of the method.
			useId = false;
			idNext = 0;
			useName = false;
			nameNext = 0;
			MySQLCache.invalidProductCategory = false;
			// Returns a new list, so callers can change it without altering the cache.
			return MySQLCache.cacheProductCategory.values().stream()
					.sorted((p1, p2) -> p1.getName().compareToIgnoreCase(p2.getName()))
					.collect(Collectors.toList());
		}

		//
		// selection criteria specified
		//
		List<IProductCategory> l = new ArrayList<>();

		// trim the ID list to the entries actually used
		idList = Arrays.copyOf(idList, idNext);

		// Name matches are exact and case-sensitive, even though the results are sorted ignoring
		// case. A name that matches no cached category adds nothing.
		if (useName) {
			// Trimming drops the unused null slots. Without it, n.equals would throw on a null
			// entry.
			nameList = Arrays.copyOf(nameList, nameNext);

			// A number of names specified.
			// Collect the IDs of the categories with a matching name,
			// then remove duplicates.
			idList = IntStream.concat(Arrays.stream(
					MySQLCache.cacheProductCategory.values().stream()
							.filter(p -> Arrays.stream(nameList)
									.anyMatch(
											n -> n.equals(p.getName())))
							.mapToInt(item -> item.getKey())
							.toArray()),
					Arrays.stream(idList)).toArray();
		}
		// remove duplicate IDs
		idList = Arrays.stream(idList).distinct().toArray();

		// turn IDs into product categories
		for (int i : idList) {
			// An ID with no cached category is skipped, so the sort below never sees a null.
			IProductCategory pc = MySQLCache.cacheProductCategory.get(i);
			if (pc != null) {
				l.add(pc);
			}
		}

		// reset to do a new select
		useId = false;
		// If fetch() is called again without new criteria, it takes the "everything" branch, since
		// both flags are now false.
		idNext = 0;
		useName = false;
		nameNext = 0;
		MySQLCache.invalidProductCategory = false;

		LOGGER.traceExit(em);
		return l.stream()
				.sorted((p1, p2) -> p1.getName().compareToIgnoreCase(p2.getName()))
				.collect(Collectors.toList());

	}

	/**
	 * Fills MySQLCache.cacheProductCategory from the database when the cache is flagged invalid.
	 * It does not clear the invalid flag itself; fetch() does that.
	 */
	void load() throws GNDBException {

		EntryMessage em = LOGGER.traceEntry("load()");

		// check if we still need to load the cache
		if (MySQLCache.invalidProductCategory) {

			List<ProductCategory> l = new ArrayList<>();
			String query = "";

			// The query text and the result column names differ by database, so the query builder
			// chosen here must match the result processor chosen below.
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
				LOGGER.debug("fetch(): no known rdbms");
				throw new GNDBException(new IllegalStateException("no known RDBMS"));
			}

			LOGGER.debug("load(): query: {}", query);

			try (Connection con = DBConnection.getConnection();
					Statement stmt = con.createStatement()) {

				// The rows come back ordered by category name and then comment date. This lets
				// each processResults method gather consecutive rows with the same ID into one
				// category.
				ResultSet res = stmt.executeQuery(query);

				// The results are a list of product categories each with a single comment
				// A product category can appear more than once as it can have more than one comment.
				switch (DBConnection.DB_IN_USE) {
				case MariaDB:
				case MySQL:
					l = processResults_MySQL(res);
					break;
				case hsqldb:
					l = processResults_hsqldb(res);
					break;
				case MSSQLServer:
					l = processResults_MSSQLServer(res);
					break;
				default:
					LOGGER.debug("fetch(): no known rdbms");
					throw new GNDBException(new IllegalStateException("no known RDBMS"));
				}

				stmt.close();
			} catch (SQLException e) {
				LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
						e.getSQLState(), e.getMessage());
				throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
			}

			// put all of the product categories into the cache
			for (ProductCategory p : l) {
				// putIfAbsent keeps any entry already cached, so a reload without clear() does not
				// replace existing objects.
				MySQLCache.cacheProductCategory.putIfAbsent(p.getId(), p);
			}

		}

		LOGGER.traceExit(em);
	}

	private String buildSQL_MySQL() {

		// The left join keeps categories that have no comments, giving them one row whose comment
		// columns are NULL. Only comments with ownerType "PC" belong to product categories.
		return "select d.*, c.* from productcategory as d " +
				"left join (select * from comment where ownerType = \"PC\") as c on d.productCategoryId = c.ownerId " +
				" order by LOWER(d.name), d.productCategoryId, c.date";

	}

	private String buildSQL_hsqldb() {

		// The comment columns are aliased with a c_ prefix. The hsqldb result processor reads the
		// product category columns by table name and the comment columns by these aliases.
		return "select d.*, c.* from productcategory as d " +
				"left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'PC') as c on d.productCategoryId = c_ownerId " +
				" order by LOWER(d.name), d.productCategoryId, c_date";

	}

	private String buildSQL_MSSQLServer() {

		// MS SQL Server doesn't like columns with the same name
		return "select d.productCategoryId as d_productCategoryId, d.name as d_name, d.description as d_description, d.plantLike as d_plantLike, d.created as d_created, d.lastUpdated as d_lastUpdated, "
				+ "c.* from productcategory as d "
				+ "left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'PC') as c on d.productCategoryId = c_ownerId "
				+ " order by LOWER(d.name), d.productCategoryId, c_date";

	}

	/**
	 * Folds the joined rows into one ProductCategory per ID. Each extra comment row builds a new
	 * ProductCategory with that comment appended. This only works when all rows for an ID are
	 * adjacent, which the query's ordering provides.
	 */
	private List<ProductCategory> processResults_MySQL(final ResultSet res) throws SQLException {

		EntryMessage em = LOGGER.traceEntry("processResults_MySQL()");

		List<ProductCategory> l = new ArrayList<>();

		ProductCategory h = null;
		Comment c = null;

		while (res.next()) {
			// The ResultSet is read using table-qualified labels such as "d.productCategoryId",
			// which must match the query from buildSQL_MySQL.
			int productCategoryIdNew = res.getInt("d.productCategoryId");
			String nameNew = res.getString("d.name");
			String descriptionNew = res.getString("d.description");
			boolean plantLikeNew = res.getBoolean("d.plantLike");
			LocalDateTime lastUpdatedNew = res.getTimestamp("d.lastUpdated").toLocalDateTime();
			LocalDateTime createdNew = res.getTimestamp("d.created").toLocalDateTime();

			LOGGER.debug(
					"processResults_MySQL(): productCategoryId: {}, name: {}, description: {}, plantLike: {}, lastUpdated: {}, created: {}",
					productCategoryIdNew, nameNew, descriptionNew, plantLikeNew, lastUpdatedNew, createdNew);

			// there may be more than one comment per product category
			if (h != null && productCategoryIdNew == h.getId()) {
				// same product category, this row carries another comment
				LOGGER.debug("processResults_MySQL(): got additional comment for: {}", h);
				c = new Comment(
						res.getInt("c.commentId"),
						res.getInt("c.ownerId"),
						"PC",
						res.getDate("c.date").toLocalDate(),
						res.getString("c.comment"),
						res.getTimestamp("c.lastUpdated").toLocalDateTime(),
						res.getTimestamp("c.created").toLocalDateTime());
				LOGGER.debug("processResults_MySQL(): extra comment is: {}", c);
	
				// The ProductCategory(base, comment) constructor is used here to build a new
				// category from the previous one with the extra comment added.
				h = new ProductCategory(h, c);

			} else {
				// came to a new product category

				// save the last product category to the list
				if (h != null) {
					l.add(h);
				}

				// getInt returns 0 for SQL NULL, so wasNull() is the only way to tell a row with
				// no comment from a real comment.
				Integer commentIdNew = res.getInt("c.commentId");
				if (res.wasNull()) {
					// no comments for this product category
					h = new ProductCategory(productCategoryIdNew, nameNew, descriptionNew, plantLikeNew, lastUpdatedNew,
							createdNew);

				} else {
					// have a comment
					c = new Comment(
							commentIdNew,
							productCategoryIdNew,
							"PC",
							res.getDate("c.date").toLocalDate(),
							res.getString("c.comment"),
							res.getTimestamp("c.lastUpdated").toLocalDateTime(),
							res.getTimestamp("c.created").toLocalDateTime());
					LOGGER.debug("processResults_MySQL(): first comment is: {}", c);
	
					h = new ProductCategory(productCategoryIdNew, nameNew, descriptionNew, plantLikeNew, lastUpdatedNew,
							createdNew, c);
				}

			}
		}

		// should now have last one
		if (h != null) {
			// The loop adds a category only when the next one starts, so the last category has to
			// be added here. With no rows, l stays empty.
			l.add(h);
		}


		LOGGER.traceExit(em);
		return l;
	}

	private List<ProductCategory> processResults_hsqldb(final ResultSet res) throws SQLException {

		EntryMessage em = LOGGER.traceEntry("processResults_hsqldb()");

		List<ProductCategory> l = new ArrayList<>();

		ProductCategory h = null;
		Comment c = null;

		while (res.next()) {
			// Columns are read by the "productcategory." table name rather than the "d" alias used
			// in the SQL.
			int productCategoryIdNew = res.getInt("productcategory.productCategoryId");
			String nameNew = res.getString("productcategory.name");
			String descriptionNew = res.getString("productcategory.description");
			Boolean plantLikeNew = res.getBoolean("productcategory.plantLike");
			LocalDateTime lastUpdatedNew = res.getTimestamp("productcategory.lastUpdated").toLocalDateTime();
			LocalDateTime createdNew = res.getTimestamp("productcategory.created").toLocalDateTime();

			LOGGER.debug(
					"processResults_hsqldb(): productCategoryId: {}, name: {}, description: {}, plantLike: {}, lastUpdated: {}, created: {}",
					productCategoryIdNew, nameNew, descriptionNew, plantLikeNew, lastUpdatedNew, createdNew);

			// there may be more than one comment per product category
			if (h != null && productCategoryIdNew == h.getId()) {
				// same product category, this row carries another comment
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", h);
				c = new Comment(
						res.getInt("c_commentId"),
						res.getInt("c_ownerId"),
						"PC",
						res.getDate("c_date").toLocalDate(),
						res.getString("c_comment"),
						res.getTimestamp("c_lastUpdated").toLocalDateTime(),
						res.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", c);
	
				h = new ProductCategory(h, c);

			} else {
				// came to a new product category

				// save the last product category to the list
				if (h != null) {
					l.add(h);
				}

				Integer commentIdNew = res.getInt("c_commentId");
				if (res.wasNull()) {
					// no comments for this product category
					h = new ProductCategory(productCategoryIdNew, nameNew, descriptionNew, plantLikeNew, lastUpdatedNew,
							createdNew);

				} else {
					// have a comment
					c = new Comment(
							commentIdNew,
							productCategoryIdNew,
							"PC",
							res.getDate("c_date").toLocalDate(),
							res.getString("c_comment"),
							res.getTimestamp("c_lastUpdated").toLocalDateTime(),
							res.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", c);
	
					h = new ProductCategory(productCategoryIdNew, nameNew, descriptionNew, plantLikeNew, lastUpdatedNew,
							createdNew, c);

				}

			}
		}

		// should now have last one
		if (h != null) {
			l.add(h);
		}


		LOGGER.traceExit(em);
		return l;
	}

	/**
	 * Same folding as processResults_MySQL, but it reads the d_ and c_ aliases from
	 * buildSQL_MSSQLServer. The log messages still use the hsqldb method name.
	 */
	private List<ProductCategory> processResults_MSSQLServer(final ResultSet res) throws SQLException {

		EntryMessage em = LOGGER.traceEntry("processResults_MSSQLServer()");

		List<ProductCategory> l = new ArrayList<>();

		ProductCategory h = null;
		Comment c = null;

		while (res.next()) {
			int productCategoryIdNew = res.getInt("d_productCategoryId");
			String nameNew = res.getString("d_name");
			String descriptionNew = res.getString("d_description");
			boolean plantLikeNew = res.getBoolean("d_plantLike");
			LocalDateTime lastUpdatedNew = res.getTimestamp("d_lastUpdated").toLocalDateTime();
			LocalDateTime createdNew = res.getTimestamp("d_created").toLocalDateTime();

			LOGGER.debug(
					"processResults_hsqldb(): productCategoryId: {}, name: {}, description: {}, plantLike: {}, lastUpdated: {}, created: {}",
					productCategoryIdNew, nameNew, descriptionNew, plantLikeNew, lastUpdatedNew, createdNew);

			// there may be more than one comment per product category
			if (h != null && productCategoryIdNew == h.getId()) {
				// same product category, this row carries another comment
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", h);
				c = new Comment(
						res.getInt("c_commentId"),
						res.getInt("c_ownerId"),
						"PC",
						res.getDate("c_date").toLocalDate(),
						res.getString("c_comment"),
						res.getTimestamp("c_lastUpdated").toLocalDateTime(),
						res.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", c);
	
				h = new ProductCategory(h, c);

			} else {
				// came to a new product category

				// save the last product category to the list
				if (h != null) {
					l.add(h);
				}

				Integer commentIdNew = res.getInt("c_commentId");
				if (res.wasNull()) {
					// no comments for this product category
					h = new ProductCategory(productCategoryIdNew, nameNew, descriptionNew, plantLikeNew, lastUpdatedNew,
							createdNew);

				} else {
					// have a comment
					c = new Comment(
							commentIdNew,
							productCategoryIdNew,
							"PC",
							res.getDate("c_date").toLocalDate(),
							res.getString("c_comment"),
							res.getTimestamp("c_lastUpdated").toLocalDateTime(),
							res.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", c);
	
					h = new ProductCategory(productCategoryIdNew, nameNew, descriptionNew, plantLikeNew, lastUpdatedNew,
							createdNew, c);

				}

			}
		}

		// should now have last one
		if (h != null) {
			l.add(h);
		}


		LOGGER.traceExit(em);
		return l;
	}

	/**
	 * Empties the shared cache and marks it invalid, so the next fetch() or toJson() reloads from
	 * the database.
	 */
	void clear() {
		MySQLCache.cacheProductCategory.clear();
		MySQLCache.invalidProductCategory = true;
		MySQLCache.completeProductCategory = false;
	}

	//
	// This is not part of the public API
	// It is used to restrict product categories to a provided set of candidates
	//

	ProductCategoryListerXX id(int... idSet) {

		// set flag
		useId = true;

		// need to resize the list?
		if (idNext + idSet.length >= idList.length) {
			// Adds 10 spare slots beyond what is needed, so repeated small calls do not copy the
			// array every time.
			idList = Arrays.copyOf(idList, idList.length + idSet.length + 10);
		}

		// dump the new values into the id list
		for (int i : idSet) {
			idList[idNext++] = i;
		}

		return this;
	}

	@Override
	public IProductCategoryLister name(String... nameSet) {
		// null is easy
		if (nameSet == null) {
			return this;
		}

		// empty list is easy
		if (nameSet.length == 0) {
			return this;
		}

		// set flag
		useName = true;

		// need to resize the list?
		if (nameNext + nameSet.length >= nameList.length) {
			// Same growth rule as id(). The >= test always leaves at least one free slot.
			nameList = Arrays.copyOf(nameList, nameList.length + nameSet.length + 10);
		}

		// dump the new values into the name list
		for (String n : nameSet) {
			nameList[nameNext++] = n;
		}

		return this;
	}

	@Override
	public IProductCategoryLister productCategory(IProductCategory... productCategorySet) {
		// null is easy
		if (productCategorySet == null) {
			return this;
		}

		// empty list is easy
		if (productCategorySet.length == 0) {
			return this;
		}

		// create a list of IDs
		int[] keys = new int[productCategorySet.length];
		int next = 0;
		Integer k;

		for (IProductCategory p : productCategorySet) {
			if (p == null) {
				// skip
			} else {
				// Categories with a null key are skipped; the code treats a null key as not usable
				// for lookup.
				k = p.getKey();
				if (k == null) {
					// skip
				} else {
					keys[next++] = k.intValue();
				}
			}
		}

		// no usable keys?
		if (next == 0) {
			return this;
		}

		// The copy is trimmed to the usable keys, so skipped entries do not add ID 0 to the
		// selection.
		return this.id(Arrays.copyOf(keys, next));
	}

	@Override
	public IProductCategoryLister productCategory(List<IProductCategory> productCategoryList) {
		// null is easy
		if (productCategoryList == null) {
			return this;
		}

		// empty list is easy
		if (productCategoryList.isEmpty()) {
			return this;
		}

		return productCategory(productCategoryList.toArray(new IProductCategory[0]));
	}

	/**
	 * Writes every cached category to ProductCategory.json in outputDir, overwriting any existing
	 * file. An IOException is logged and rethrown, so the caller is told the write failed.
	 */
	void toJson(final JsonBuilderFactory builderf, final JsonWriterFactory writerf, final File outputDir)
			throws GNDBException {

		LOGGER.traceEntry("toJson()");

		if (MySQLCache.invalidProductCategory) {
			load();
		}

		JsonArrayBuilder ja = builderf.createArrayBuilder();

		for (IProductCategory p : MySQLCache.cacheProductCategory.values()) {
			LOGGER.debug("PC: {}", p);
			// The cast assumes every cached value is a ProductCategory. This cache is filled only
			// by load() in the code here.
			ja.add(((ProductCategory) p).toJson(builderf));
		}

		JsonObjectBuilder jo = builderf.createObjectBuilder();
		jo.add("JsonMode", "DUMP");
		jo.add("JsonNBClass", "ProductCategory");
		jo.add("values", ja);

		try (JsonWriter writer = writerf.createWriter(new FileWriter(new File(outputDir, "ProductCategory.json"), false))) {
			writer.writeObject(jo.build());
		} catch (IOException e) {
			LOGGER.error("toJSON(): IOException: ", e);
			throw new GNDBException(e);
		}

	}

}
