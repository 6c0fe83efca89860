/*
 * Lists product brands, each with its comments of owner type 'BR', for whichever of MariaDB,
 * MySQL, hsqldb or SQL Server DBConnection.DB_IN_USE names. Callers set filters through the fluent
 * methods (brand keys, own brand retailers, names), and each filter that takes effect raises
 * useWhere. fetch then picks the dialect's buildSQL method, which writes and clears the filters,
 * binds any names, and passes the rows to the matching processResults method. That method folds
 * each brand's comment rows into one ProductBrand. New brands go into
 * MySQLCache.cacheProductBrand, and populateRetailer then loads the own brand retailers they refer
 * to. Filters are cleared once they have been written into a query, so the same lister can be set
 * up again for a new query.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IProductBrand;
import uk.co.ixvotro.spi.IProductBrandLister;
import uk.co.ixvotro.spi.IRetailer;

/**
 * Builds and runs a query for product brands together with their 'BR' comments, for the
 * database set in DBConnection.DB_IN_USE, and stores the results in MySQLCache.
 */
final class ProductBrandLister implements IProductBrandLister {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Collects brand keys for the productBrandId column; buildCommonSQL asks isUsed whether to add
	 * its clause, then clears it.
	 */
	private final DBKeyHandler<IProductBrand> useProductBrand = new DBKeyHandler<>("productBrandId");
	/**
	 * Collects keys for the ownBrandRetailerId column, filled from retailer objects by the
	 * retailer methods.
	 */
	private final DBKeyHandler<IRetailer> useRetailer = new DBKeyHandler<>("ownBrandRetailerId");
	/**
	 * Read by buildCommonSQL, to add the name condition, and by fetch, to bind the values; fetch
	 * clears it after binding.
	 */
	private boolean useName = false;
	/**
	 * Names wait here until fetch binds them; nameNext counts the filled slots, and any slots past
	 * it are ignored. name grows the array when it runs short.
	 */
	private String[] nameList = new String[10];
	private int nameNext = 0;
	/**
	 * Raised by any filter method that took effect; a buildSQL method only calls buildCommonSQL
	 * while this is set, and clears it there.
	 */
	private boolean useWhere = false;

	@Override
	public List<IProductBrand> fetch() throws GNDBException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("fetch()");

		List<IProductBrand> brandList = new ArrayList<>();
		// This must be read before a buildSQL method runs, because those methods reset useWhere.
		// Only an unfiltered fetch loads every retailer.
		final boolean fetchAll = !useWhere;
		String query = "";
		// Each dialect needs its own SQL text because the brand and comment columns are labelled
		// differently; MariaDB shares the MySQL form.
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
		// An unrecognised DB_IN_USE fails here, before any connection is opened.
		default:
			LOGGER.error("ProductBrandLister: fetch(): no known rdbms");
			throw new GNDBException(new IllegalStateException("ProductBrandLister: fetch(): no known RDBMS"));
		}
		LOGGER.debug("fetch(): query: {}", query);
		// try-with-resources closes the statement and connection on every path; the rows are read
		// inside the block, before that close.
		try (Connection conn = DBConnection.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(query)) {
			// Only a name filter uses bind parameters; the key filters are written into the SQL
			// text by DBKeyHandler.getSQLClause.
			if (useName) {
				// JDBC parameter indexes start at 1, and this loop binds nameList[0] to
				// nameList[nameNext-1] in the same order as the ? marks that buildCommonSQL wrote.
				int pstmtIx = 1;
				for (int i = 0; i < nameNext; i++) {
					LOGGER.debug("fetch(): pstmtIx: {} = {}", pstmtIx, nameList[i].toLowerCase());
					// Both sides are lower-cased, so name matching ignores case.
					pstmt.setString(pstmtIx++, nameList[i].toLowerCase());
				}
				// With nameNext at 0 the old nameList entries stay in the array but are no longer
				// used, so the next fetch starts without a name filter.
				useName = false;
				nameNext = 0;
			}
			ResultSet rs = pstmt.executeQuery();
			// The rows must be read with the labels that the same dialect's buildSQL method
			// produced, so the switch repeats the earlier choice.
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				brandList = processResults_MySQL(rs);
				break;
			case hsqldb:
				brandList = processResults_hsqldb(rs);
				break;
			case MSSQLServer:
				brandList = processResults_MSSQLServer(rs);
				break;
			default:
				LOGGER.error("ProductBrandLister: fetch(): no known rdbms");
				throw new GNDBException(new IllegalStateException("ProductBrandLister: fetch(): no known RDBMS"));
			}
		} catch (SQLException e) {
			// The SQLException is logged, then wrapped with its vendor error code and SQL state so
			// callers see only GNDBException.
			LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		// An empty result returns early, so no retailers are loaded.
		if (brandList.isEmpty()) {
			return Collections.emptyList();
		}
		for (IProductBrand brand : brandList) {
			// putIfAbsent keeps any brand already cached under that key, so the cache may hold an
			// older object while the returned list holds the one just read.
			MySQLCache.cacheProductBrand.putIfAbsent(brand.getKey(), brand);
		}
		// Own brand retailers are loaded after the brands have been cached.
		populateRetailer(brandList, fetchAll);
		LOGGER.traceExit(traceLogEntry);
		return brandList;
	}

	private String buildSQL_MySQL() {
		// d is the alias passed to DBKeyHandler.getSQLClause, and c is the alias of the comment
		// subquery. The left join keeps brands with no comment, which come back as one row with
		// null comment columns.
		final StringBuilder query = new StringBuilder("select d.*, c.* from productbrand as d ");
		// Filtering ownerType inside the subquery, not in an outer where, keeps brands that have
		// no 'BR' comment in the left join result.
		query.append("left join (select * from comment where ownerType = 'BR') as c ");
		query.append("on d.productBrandId = c.ownerId ");
		if (useWhere) {
			// The filter settings last for one query only.
			useWhere = false;
			buildCommonSQL(query);
		}
		// The grouping in the processResults methods depends on productBrandId being in this
		// sort. Ordering by c.date also puts each brand's comments in date order.
		query.append(" order by LOWER(d.name), d.productBrandId, c.date");
		return query.toString();
	}

	private String buildSQL_hsqldb() {
		final StringBuilder query = new StringBuilder("select d.*, c.* from productbrand as d ");
		// The comment columns are renamed with a c_ prefix so they don't clash with the same-named
		// columns of productbrand.
		query.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'BR') as c ");
		query.append("on d.productBrandId = c_ownerId ");
		if (useWhere) {
			useWhere = false;
			buildCommonSQL(query);
		}
		query.append(" order by LOWER(d.name), d.productBrandId, c_date");
		return query.toString();
	}

	private String buildSQL_MSSQLServer() {
		// Each brand column gets a d_ alias so that processResults_MSSQLServer can read every
		// value by a distinct label beside the c_ comment columns.
		final StringBuilder query = new StringBuilder("select d.productBrandId as d_productBrandId, d.ownBrandRetailerId as d_ownBrandRetailerId, d.name as d_name, d.description as d_description, d.lastUpdated as d_lastUpdated, d.created as d_created, c.* from productbrand as d ");
		query.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'BR') as c ");
		query.append("on d.productBrandId = c_ownerId ");
		if (useWhere) {
			useWhere = false;
			buildCommonSQL(query);
		}
		query.append(" order by LOWER(d.name), d.productBrandId, c_date");
		return query.toString();
	}

	/**
	 * Conditions are joined with "where" for the first and "and" for the rest, in this order:
	 * brand key, own brand retailer, name.
	 */
	private void buildCommonSQL(final StringBuilder query) {
		// first picks " where " for the first condition and " and" for each later one; the clause
		// text from getSQLClause is appended as it is.
		boolean first = true;
		if (useProductBrand.isUsed()) {
			if (first) {
				query.append(" where ");
			} else {
				query.append(" and");
			}
			query.append(useProductBrand.getSQLClause("d"));
			first = false;
			// Each key handler is cleared as soon as its clause is written, so its keys apply to
			// one query only.
			useProductBrand.clear();
		}
		if (useRetailer.isUsed()) {
			if (first) {
				query.append(" where ");
			} else {
				query.append(" and");
			}
			query.append(useRetailer.getSQLClause("d"));
			first = false;
			useRetailer.clear();
		}
		// The name condition comes last and holds the only placeholders, which is why fetch can
		// bind from index 1 without counting key clauses.
		if (useName) {
			if (first) {
				query.append(" where ");
			} else {
				query.append(" and");
			}
			// Each name gets one placeholder, bound in fetch in the same order as nameList.
			if (nameNext > 1) {
				query.append(" LOWER(d.name) in (");
				for (int i = 0; i < nameNext; i++) {
					query.append("?, ");
				}
				// With three names the loop appends " LOWER(d.name) in (?, ?, ?, " and this
				// replace turns the trailing ", " into ") ", giving " in (?, ?, ?) ".
				query.replace(query.length() - 2, query.length(), ") ");
			} else {
				// A single name uses equality, bound by fetch at index 1.
				query.append(" LOWER(d.name) = ?");
			}
		}
	}

	/**
	 * Folds the joined rows into brands. The rows arrive grouped by productBrandId, so the brand
	 * being built is stored when a row with a new id arrives, and the last one is stored after the
	 * loop.
	 */
	private List<IProductBrand> processResults_MySQL(ResultSet rs) throws SQLException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("processResults_MySQL()");
		List<IProductBrand> brandList = new ArrayList<>();
		ProductBrand brand = null;
		while (rs.next()) {
			int productBrandId = rs.getInt("d.productBrandId");
			int ownBrandRetailerIdInt = rs.getInt("d.ownBrandRetailerId");
			// getInt returns 0 for SQL NULL, so wasNull must be checked straight after it; a brand
			// with no own brand retailer thus gets a null Integer.
			Integer ownBrandRetailerId = rs.wasNull() ? null : ownBrandRetailerIdInt;
			String name = rs.getString("d.name");
			String description = rs.getString("d.description");
			LocalDateTime lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("d.created").toLocalDateTime();
			LOGGER.debug("productBrandId: {}, ownBrandRetailerId: {}, name: {}, description: {}, lastUpdated: {}, created: {}",
					productBrandId, ownBrandRetailerId, name, description, lastUpdated, created);
			// Rows for one brand are consecutive; a row whose id matches the brand being built
			// carries another comment for it.
			if (brand != null && productBrandId == brand.getId()) {	// Another comment
				LOGGER.debug("processResults_MySQL(): got additional comment for: {}", brand);
				// On a follow-on row the brand columns repeat, and only the comment columns are
				// new.
				Comment comment = new Comment(rs.getInt("c.commentId"), rs.getInt("c.ownerId"),
						"BR", rs.getDate("c.date").toLocalDate(), rs.getString("c.comment"),
						rs.getTimestamp("c.lastUpdated").toLocalDateTime(), rs.getTimestamp("c.created").toLocalDateTime());
				LOGGER.debug("processResults_MySQL(): extra comment is: {}", comment);
				// brand is replaced by a new ProductBrand built from the current one and this
				// comment.
				brand = new ProductBrand(brand, comment);
			} else {											// First or only comment
				// A new id means the previous brand has all of its comments, so it is stored
				// before the new one is started.
				if (brand != null)
					brandList.add(brand);
				// getInt gives 0 for a null commentId; only wasNull tells that the left join found
				// no comment for this brand.
				int comId = rs.getInt("c.commentId");
				// A brand with no comments comes back as one row whose comment columns are null.
				if (rs.wasNull())		// No comments
					brand = new ProductBrand(productBrandId, ownBrandRetailerId, name, description,
							lastUpdated, created);
				else {					// First comment
					Comment comment = new Comment(comId, productBrandId,
							"BR", rs.getDate("c.date").toLocalDate(), rs.getString("c.comment"),
							rs.getTimestamp("c.lastUpdated").toLocalDateTime(), rs.getTimestamp("c.created").toLocalDateTime());
					LOGGER.debug("processResults_MySQL(): first comment is: {}", comment);
					brand = new ProductBrand(productBrandId, ownBrandRetailerId, name, description,
							lastUpdated, created, comment);
				}
			}
		}
		// An empty result set leaves brand null, so an empty list is returned.
		if (brand != null)
			brandList.add(brand);

		LOGGER.traceExit(traceLogEntry);
		return brandList;
	}

	/**
	 * Uses the same grouping as processResults_MySQL; the brand columns are read by the
	 * productbrand-qualified labels and the comment columns by their c_ aliases.
	 */
	private List<IProductBrand> processResults_hsqldb(ResultSet rs) throws SQLException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("processResults_hsqldb()");
		List<IProductBrand> brandList = new ArrayList<>();
		ProductBrand brand = null;
		while (rs.next()) {
			int productBrandId = rs.getInt("productbrand.productBrandId");
			int ownBrandRetailerIdInt = rs.getInt("productbrand.ownBrandRetailerId");
			Integer ownBrandRetailerId = rs.wasNull() ? null : ownBrandRetailerIdInt;
			String name = rs.getString("productbrand.name");
			String description = rs.getString("productbrand.description");
			LocalDateTime lastUpdated = rs.getTimestamp("productbrand.lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("productbrand.created").toLocalDateTime();
			LOGGER.debug("productBrandId: {}, ownBrandRetailerId: {}, name: {}, description: {}, lastUpdated: {}, created: {}",
					productBrandId, ownBrandRetailerId, name, description, lastUpdated, created);
			if (brand != null && productBrandId == brand.getId()) {	// Another comment
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", brand);
				Comment comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"),
						"BR", rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);
				brand = new ProductBrand(brand, comment);
			} else {											// First or only comment
				if (brand != null)
					brandList.add(brand);
				int comId = rs.getInt("c_commentId");
				if (rs.wasNull())		// No comments
					brand = new ProductBrand(productBrandId, ownBrandRetailerId, name, description,
							lastUpdated, created);
				else {					// First comment
					Comment comment = new Comment(comId, productBrandId,
							"BR", rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
							rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);
					brand = new ProductBrand(productBrandId, ownBrandRetailerId, name, description,
							lastUpdated, created, comment);
				}
			}
		}
		if (brand != null)
			brandList.add(brand);

		LOGGER.traceExit(traceLogEntry);
		return brandList;
	}

	/**
	 * Uses the same grouping as processResults_MySQL, reading the d_ and c_ aliases written by
	 * buildSQL_MSSQLServer.
	 */
	private List<IProductBrand> processResults_MSSQLServer(ResultSet rs) throws SQLException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("processResults_MSSQLServer()");
		List<IProductBrand> brandList = new ArrayList<>();
		ProductBrand brand = null;
		while (rs.next()) {
			int productBrandId = rs.getInt("d_productBrandId");
			int ownBrandRetailerIdInt = rs.getInt("d_ownBrandRetailerId");
			Integer ownBrandRetailerId = rs.wasNull() ? null : ownBrandRetailerIdInt;
			String name = rs.getString("d_name");
			String description = rs.getString("d_description");
			LocalDateTime lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("d_created").toLocalDateTime();
			LOGGER.debug("productBrandId: {}, ownBrandRetailerId: {}, name: {}, description: {}, lastUpdated: {}, created: {}",
					productBrandId, ownBrandRetailerId, name, description, lastUpdated, created);
			if (brand != null && productBrandId == brand.getId()) {	// Another comment
				LOGGER.debug("processResults_MSSQLServer(): got additional comment for: {}", brand);
				Comment comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"),
						"BR", rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_MSSQLServer(): extra comment is: {}", comment);
				brand = new ProductBrand(brand, comment);
			} else {											// First or only comment
				if (brand != null)
					brandList.add(brand);
				int comId = rs.getInt("c_commentId");
				if (rs.wasNull())		// No comments
					brand = new ProductBrand(productBrandId, ownBrandRetailerId, name, description,
							lastUpdated, created);
				else {					// First comment
					Comment comment = new Comment(comId, productBrandId,
							"BR", rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
							rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_MSSQLServer(): first comment is: {}", comment);
					brand = new ProductBrand(productBrandId, ownBrandRetailerId, name, description,
							lastUpdated, created, comment);
				}
			}
		}
		if (brand != null)
			brandList.add(brand);

		LOGGER.traceExit(traceLogEntry);
		return brandList;
	}

	/**
	 * For an unfiltered fetch all retailers are loaded, otherwise only the own brand retailers the
	 * returned brands refer to that are not cached yet.
	 */
	private void populateRetailer(final List<IProductBrand> brandList, final boolean fetchAll) throws GNDBException {
		final EntryMessage traceLogEntry = LOGGER.traceEntry("populateRetailer()");
		// An unfiltered brand fetch may refer to any retailer, so RetailerLister runs with no
		// filter and loads them all.
		if (fetchAll) {
			new RetailerLister().fetch();
			return;
		}
		// For example, brands whose retailer ids are null, 0, 4, 4 and 9, with 9 already cached,
		// give ix = [4].
		final int[] ix = brandList.stream()
				.map(b -> ((ProductBrand) b).getOwnBrandRetailerId())
				.filter(Objects::nonNull)
				.mapToInt(Integer::intValue)
				.filter(id -> id > 0)
				.distinct()
				.filter(id -> !MySQLCache.cacheRetailer.containsKey(id))
				.toArray();
		if (ix.length > 0) {
			// Only the missing retailers are read, in one query keyed by id.
			new RetailerLister().id(ix).fetch();
		}
		LOGGER.traceExit(traceLogEntry);
	}

	/**
	 * Empties the brand cache, so the cached brands are read again from the database.
	 */
	void clear() {
		MySQLCache.cacheProductBrand.clear();
	}

	/**
	 * Package-level key filter on raw ids, used by ProductLister.populateProductBrand to load only
	 * the brands it lacks.
	 */
	ProductBrandLister id(int... ids) {
		useProductBrand.id(ids);
		// The OR keeps useWhere set once any filter has been given.
		useWhere = useWhere || useProductBrand.isUsed();
		return this;
	}

	@Override
	public IProductBrandLister productBrand(final IProductBrand... productBrand) {
		useProductBrand.item(productBrand);
		// isUsed decides, and the OR never clears useWhere, so a call that adds no key leaves the
		// earlier filter state as it was.
		useWhere = useWhere || useProductBrand.isUsed();
		return this;
	}

	@Override
	public IProductBrandLister productBrand(final List<IProductBrand> productBrandList) {
		useProductBrand.item(productBrandList);
		useWhere = useWhere || useProductBrand.isUsed();
		return this;
	}

	@Override
	public IProductBrandLister retailer(final IRetailer... retailer) {
		// Filters on ownBrandRetailerId; a brand key filter set as well is joined with it by
		// "and".
		useRetailer.item(retailer);
		useWhere = useWhere || useRetailer.isUsed();
		return this;
	}

	@Override
	public IProductBrandLister retailer(final List<IRetailer> retailerList) {
		useRetailer.item(retailerList);
		useWhere = useWhere || useRetailer.isUsed();
		return this;
	}

	@Override
	public IProductBrandLister name(final String... names) {
		// A null or empty array leaves the lister unchanged and adds no name filter.
		if (names == null) return this;
		if (names.length == 0) return this;
		useName = true;
		useWhere = true;
		// For example, with the default 10 slots, nameNext 8 and two names, 8 + 2 >= 10, so the
		// array is copied to 10 + 2 + 10 = 22 slots, keeping the first 8.
		if (nameNext + names.length >= nameList.length) {
			nameList = Arrays.copyOf(nameList, nameList.length + names.length + 10);
		}
		// Names build up over repeated calls until fetch sets nameNext back to 0.
		for (String s : names)
			nameList[nameNext++] = s;
		return this;
	}

	/**
	 * Writes every brand to ProductBrand.json in targetDir, overwriting any earlier file. An
	 * IOException is logged and thrown.
	 */
	void toJson(final JsonBuilderFactory jFactory, final JsonWriterFactory jWriterFactory, final File targetDir) throws GNDBException {
		// Clearing useWhere makes fetch run unfiltered, so the cache holds every brand.
		useWhere = false;
		// fetch caches every brand, and the JSON then lists the whole cache, including any brands
		// cached before this call.
		fetch();
		JsonArrayBuilder jabList = jFactory.createArrayBuilder();
		// The values are cast to ProductBrand to reach its package-level toJson.
		for (IProductBrand brand : MySQLCache.cacheProductBrand.values()) {
			jabList.add(((ProductBrand) brand).toJson(jFactory));
		}
		JsonObjectBuilder job = jFactory.createObjectBuilder();
		// JsonMode and JsonNBClass label the dump and its class; the brand objects go under
		// values.
		job.add("JsonMode", "DUMP");
		job.add("JsonNBClass", "ProductBrand");
		job.add("values", jabList);
		// FileWriter with append false truncates any existing file, and the writer is closed when
		// the block ends.
		try (JsonWriter jw = jWriterFactory.createWriter(new FileWriter(new File(targetDir, "ProductBrand.json"), false))) {
			jw.writeObject(job.build());
		} catch (IOException e) {
			LOGGER.error("toJson(): IOException", e);
			throw new GNDBException(e);
		}
	}
}
