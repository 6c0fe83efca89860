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
import uk.co.ixvotro.spi.IRetailer;
import uk.co.ixvotro.spi.IRetailerLister;

/**
 * Lists retailers through the shared cache. The whole table is read into the cache when it is
 * marked invalid (at start, after clear() and after a RetailerBuilder save) or when an id asked
 * for is not in it; the ID and name filters are then answered from the cache and reset by
 * fetch(), so the lister can be reused.
 */
final class RetailerLister implements IRetailerLister {

	/**
	 * Log4j picks the logger name from this class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Set by name() only when at least one name is given, and cleared by fetch().
	 */
	private boolean useName = false;
	/** List used to hold the names of the retailers of interest. */
	private String[] nameList = new String[10];
	/**
	 * Count of slots in nameList that hold names; entries at or past this index are unused.
	 */
	private int nameNext = 0;

	/**
	 * Set by every id() call, even one with no ids, but through retailer() only when a key was
	 * found. fetch() clears it.
	 */
	private boolean useId = false;
	/** List used to hold the IDs of the retailers of interest. */
	private int[] idList = new int[10];
	/**
	 * Count of slots in idList that hold IDs; entries at or past this index are unused.
	 */
	private int idNext = 0;

	/**
	 * Gets all retailers from the cache (subject to whatever filters have been set), reading the
	 * database first if needed. The returned List is sorted by retailer name.
	 * <P>
	 * Calling this method flushes any filters, so the object can be re-used for other subsequent
	 * searches.
	 *
	 * @return List of all retailers in the cache (subject to filtering)
	 */
	@Override
	public List<IRetailer> fetch() throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("fetch()");
		List<IRetailer> out;

		// A reload is needed when the cache is marked invalid, and the id check below can also
		// force one. A name filter alone never forces a reload, so names are matched only against
		// what is already cached.
		boolean needRead = MySQLCache.invalidRetailer;
		// An id filter needs the database only if at least one requested id is missing from the
		// cache.
		if (useId) {
			for (int i = 0; i < idNext; i++) {
				if (!MySQLCache.cacheRetailer.containsKey(idList[i])) {
					needRead = true;
					break;
				}
			}
		}
		if (needRead) {
			// load() only adds entries, so a reload forced by a missing id leaves the retailers
			// already cached in place. An id still missing after it has no row.
			load();
		}

		// Example: names {"acme"} and ids {3, 5, 3}, with a cached "Acme" of key 7, give IDs {7,
		// 3, 5, 3} and then {7, 3, 5} after distinct. With useId set but no ids and no names,
		// nothing matches and the list is empty.
		if (useId || useName) {
			List<IRetailer> p = new ArrayList<>();

			// Trims unused slots so the stream below sees only IDs that were actually set.
			idList = Arrays.copyOf(idList, idNext);
			if (useName) {
				nameList = Arrays.copyOf(nameList, nameNext);
				// Name matches are turned into keys and merged with the explicit IDs; names are
				// matched ignoring case.
				idList = IntStream.concat(
						Arrays.stream(
								MySQLCache.cacheRetailer
								.values()
								.stream()
								.filter(e -> Arrays
										.stream(nameList)
										.anyMatch(f -> f.equalsIgnoreCase(e.getName())))
								.mapToInt(e -> e.getKey())
								.toArray()),
						Arrays.stream(idList))
						.toArray();
			}
			// Removes duplicate IDs so each retailer is returned at most once.
			idList = Arrays.stream(idList).distinct().toArray();
			for (int id : idList) {
				// An ID with no row in the table has no cache entry and is left out.
				IRetailer r = MySQLCache.cacheRetailer.get(id);
				if (r != null) {
					p.add(r);
				}
			}
			out = p;
		} else {
			// With no filters every cached retailer is returned, copied into a new list so later
			// cache changes do not show in the result.
			out = new ArrayList<>(MySQLCache.cacheRetailer.values());
		}
		// Filters are reset after every fetch, so each set of filters applies to exactly one call.
		useId = false;
		idNext = 0;
		idList = new int[10];
		useName = false;
		nameNext = 0;
		nameList = new String[10];
		// The invalid flag is cleared here and in toJson, not in load(), so each caller of load()
		// clears it itself.
		MySQLCache.invalidRetailer = false;
		LOGGER.traceExit(em);
		// Sorting ignores case, matching the LOWER(name) ordering used in the loaders.
		return out
			.stream()
			.sorted((r1, r2) -> r1.getName().compareToIgnoreCase(r2.getName()))
			.collect(Collectors.toList());
	}

	/**
	 * Reads every retailer, with its 'SU' comments, for the configured database into the cache;
	 * MariaDB shares the MySQL SQL.
	 */
	private void load() throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("load()");
		String query = "";
		// DB_IN_USE picks both the SQL text here and the matching column-label reader below, so
		// the two switches must list the same databases.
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
			LOGGER.error("load(): no known rdbms");
			throw new GNDBException(new IllegalStateException("RetailerLister: load(): no known RDBMS"));
		}
		LOGGER.debug("load(): query: {}", query);

		List<Retailer> retailers = new ArrayList<>();
		// The connection, statement and result set are closed even when processing throws. An
		// SQLException is logged and rethrown as GNDBException with its error code and SQL state.
		try (Connection connection = DBConnection.getConnection();
				Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(query)) {
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				retailers = processResults_MySQL(rs);
				break;
			case hsqldb:
				retailers = processResults_hsqldb(rs);
				break;
			case MSSQLServer:
				retailers = processResults_MSSQLServer(rs);
				break;
			default:
				LOGGER.error("load(): no known rdbms");
				throw new GNDBException(new IllegalStateException("RetailerLister: load(): no known RDBMS"));
			}
		} catch (SQLException e) {
			LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		for (Retailer retailer : retailers) {
			// putIfAbsent keeps any entry already in the cache, so cached objects are not
			// replaced by this reload.
			MySQLCache.cacheRetailer.putIfAbsent(retailer.getId(), retailer);
		}
		LOGGER.traceExit(em);
	}

	/**
	 * Sorting by name and then comment date keeps all rows for one retailer together, which the
	 * processResults methods depend on.
	 */
	private String buildSQL_MySQL() {
		StringBuilder query = new StringBuilder("select d.*, c.* from retailer as d ");
		query.append("left join (select * from comment where ownerType = 'SU') as c ");
		query.append("on d.retailerId = c.ownerId ");
		// retailerId after LOWER(name) stops two retailers whose names differ only in case from
		// having their comment rows interleaved.
		query.append(" order by LOWER(d.name), d.retailerId, c.date");
		return query.toString();
	}

	/**
	 * The comment columns are renamed with a c_ prefix; the retailer columns are read by table
	 * name.
	 */
	private String buildSQL_hsqldb() {
		StringBuilder query = new StringBuilder("select d.*, c.* from retailer as d ");
		query.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, ");
		query.append("lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'SU') as c ");
		query.append("on d.retailerId = c_ownerId ");
		query.append(" order by LOWER(d.name), d.retailerId, c_date");
		return query.toString();
	}

	/**
	 * Every column is aliased with a d_ or c_ prefix, and processResults_MSSQLServer reads them
	 * only by those names.
	 */
	private String buildSQL_MSSQLServer() {
		// c.* here brings in only the c_ aliases defined in the subquery.
		StringBuilder query = new StringBuilder("select d.retailerId as d_retailerId, ");
		query.append("d.name as d_name, ");
		query.append("d.description as d_description, ");
		query.append("d.address as d_address, ");
		query.append("d.webSite as d_webSite, ");
		query.append("d.eMail as d_eMail, ");
		query.append("d.phone as d_phone, ");
		query.append("d.mobile as d_mobile, ");
		query.append("d.ownBrandOnly as d_ownBrandOnly, ");
		query.append("d.lastUpdated as d_lastUpdated, ");
		query.append("d.created as d_created, ");
		query.append("c.* from retailer as d ");
		query.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, ");
		query.append("lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'SU') as c ");
		query.append("on d.retailerId = c_ownerId ");
		query.append(" order by LOWER(d.name), d.retailerId, c_date");
		return query.toString();
	}

	/**
	 * The join gives one row per comment, so consecutive rows with the same ID are merged into one
	 * Retailer.
	 */
	private List<Retailer> processResults_MySQL(ResultSet rs) throws SQLException {
		EntryMessage em = LOGGER.traceEntry("processResults_MySQL()");
		List<Retailer> retailers = new ArrayList<>();
		Retailer retailer = null;
		while (rs.next()) {
			int retailerId = rs.getInt("d.retailerId");
			String name = rs.getString("d.name");
			String description = rs.getString("d.description");
			String address = rs.getString("d.address");
			String webSite = rs.getString("d.webSite");
			String eMail = rs.getString("d.eMail");
			String phone = rs.getString("d.phone");
			String mobile = rs.getString("d.mobile");
			boolean ownBrandOnly = rs.getBoolean("d.ownBrandOnly");
			// lastUpdated and created must not be null, because toLocalDateTime is called on them
			// directly.
			LocalDateTime lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("d.created").toLocalDateTime();
			LOGGER.debug("retailerId: {}, name: {}, description: {}, address: {}, webSite: {}, eMail: {}, phone: {}, mobile: {}, ownBrandOnly: {}, lastUpdated: {}, created: {}",
					retailerId, name, description, address, webSite, eMail, phone, mobile, ownBrandOnly, lastUpdated, created);
			// A repeated ID means this row only carries another comment for the retailer already
			// being built.
			if (retailer != null && retailerId == retailer.getId()) {
				LOGGER.debug("processResults_MySQL(): got additional comment for: {}", retailer);
				// The owner is read from the row here but taken from retailerId for the first
				// comment. The join condition makes the two equal.
				Comment comment = new Comment(rs.getInt("c.commentId"), rs.getInt("c.ownerId"), "SU",
						rs.getDate("c.date").toLocalDate(), rs.getString("c.comment"),
						rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c.created").toLocalDateTime());
				LOGGER.debug("processResults_MySQL(): extra comment is: {}", comment);
				// Each extra comment row rebuilds the retailer from the one being built plus this
				// comment.
				retailer = new Retailer(retailer, comment);
			} else {
				// A new ID closes the previous retailer, which is added only now that all its
				// comment rows have been read.
				if (retailer != null) retailers.add(retailer);
				int commentId = rs.getInt("c.commentId");
				// A null commentId means the left join found no comment.
				if (rs.wasNull()) {
					retailer = new Retailer(retailerId, name, description, address, webSite, eMail, phone, mobile,
							ownBrandOnly, lastUpdated, created);
				} else {
					Comment comment = new Comment(commentId, retailerId, "SU",
							rs.getDate("c.date").toLocalDate(), rs.getString("c.comment"),
							rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
							rs.getTimestamp("c.created").toLocalDateTime());
					LOGGER.debug("processResults_MySQL(): first comment is: {}", comment);
					retailer = new Retailer(retailerId, name, description, address, webSite, eMail, phone, mobile,
							ownBrandOnly, lastUpdated, created, comment);
				}
			}
		}
		// The last retailer is only added after the loop; with no rows the list stays empty.
		if (retailer != null) retailers.add(retailer);
		LOGGER.traceExit(em);
		return retailers;
	}

	/**
	 * Same merging as processResults_MySQL. Retailer columns are read by table-qualified labels
	 * and comment columns by the c_ aliases from buildSQL_hsqldb.
	 */
	private List<Retailer> processResults_hsqldb(ResultSet rs) throws SQLException {
		EntryMessage em = LOGGER.traceEntry("processResults_hsqldb()");
		List<Retailer> retailers = new ArrayList<>();
		Retailer retailer = null;
		while (rs.next()) {
			int retailerId = rs.getInt("retailer.retailerId");
			String name = rs.getString("retailer.name");
			String description = rs.getString("retailer.description");
			String address = rs.getString("retailer.address");
			String webSite = rs.getString("retailer.webSite");
			String eMail = rs.getString("retailer.eMail");
			String phone = rs.getString("retailer.phone");
			String mobile = rs.getString("retailer.mobile");
			boolean ownBrandOnly = rs.getBoolean("retailer.ownBrandOnly");
			LocalDateTime lastUpdated = rs.getTimestamp("retailer.lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("retailer.created").toLocalDateTime();
			LOGGER.debug("retailerId: {}, name: {}, description: {}, address: {}, webSite: {}, eMail: {}, phone: {}, mobile: {}, ownBrandOnly: {}, lastUpdated: {}, created: {}",
					retailerId, name, description, address, webSite, eMail, phone, mobile, ownBrandOnly, lastUpdated, created);
			if (retailer != null && retailerId == retailer.getId()) {
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", retailer);
				Comment comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "SU",
						rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);
				retailer = new Retailer(retailer, comment);
			} else {
				if (retailer != null) retailers.add(retailer);
				int commentId = rs.getInt("c_commentId");
				if (rs.wasNull()) {
					retailer = new Retailer(retailerId, name, description, address, webSite, eMail, phone, mobile,
							ownBrandOnly, lastUpdated, created);
				} else {
					Comment comment = new Comment(commentId, retailerId, "SU",
							rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
							rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
							rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);
					retailer = new Retailer(retailerId, name, description, address, webSite, eMail, phone, mobile,
							ownBrandOnly, lastUpdated, created, comment);
				}
			}
		}
		if (retailer != null) retailers.add(retailer);
		LOGGER.traceExit(em);
		return retailers;
	}

	/**
	 * Same merging as processResults_MySQL. Only the d_ and c_ aliases are read, so a column added
	 * to buildSQL_MSSQLServer needs an alias there too.
	 */
	private List<Retailer> processResults_MSSQLServer(ResultSet rs) throws SQLException {
		EntryMessage em = LOGGER.traceEntry("processResults_MSSQLServer()");
		List<Retailer> retailers = new ArrayList<>();
		Retailer retailer = null;
		while (rs.next()) {
			int retailerId = rs.getInt("d_retailerId");
			String name = rs.getString("d_name");
			String description = rs.getString("d_description");
			String address = rs.getString("d_address");
			String webSite = rs.getString("d_webSite");
			String eMail = rs.getString("d_eMail");
			String phone = rs.getString("d_phone");
			String mobile = rs.getString("d_mobile");
			boolean ownBrandOnly = rs.getBoolean("d_ownBrandOnly");
			LocalDateTime lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
			LocalDateTime created = rs.getTimestamp("d_created").toLocalDateTime();
			LOGGER.debug("retailerId: {}, name: {}, description: {}, address: {}, webSite: {}, eMail: {}, phone: {}, mobile: {}, ownBrandOnly: {}, lastUpdated: {}, created: {}",
					retailerId, name, description, address, webSite, eMail, phone, mobile, ownBrandOnly, lastUpdated, created);
			if (retailer != null && retailerId == retailer.getId()) {
				LOGGER.debug("processResults_MSSQLServer(): got additional comment for: {}", retailer);
				Comment comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "SU",
						rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_MSSQLServer(): extra comment is: {}", comment);
				retailer = new Retailer(retailer, comment);
			} else {
				if (retailer != null) retailers.add(retailer);
				int commentId = rs.getInt("c_commentId");
				if (rs.wasNull()) {
					retailer = new Retailer(retailerId, name, description, address, webSite, eMail, phone, mobile,
							ownBrandOnly, lastUpdated, created);
				} else {
					Comment comment = new Comment(commentId, retailerId, "SU",
							rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
							rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
							rs.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_MSSQLServer(): first comment is: {}", comment);
					retailer = new Retailer(retailerId, name, description, address, webSite, eMail, phone, mobile,
							ownBrandOnly, lastUpdated, created, comment);
				}
			}
		}
		if (retailer != null) retailers.add(retailer);
		LOGGER.traceExit(em);
		return retailers;
	}

	/**
	 * Empties the cache and marks it invalid, so the next fetch or toJson reloads from the
	 * database.
	 */
	void clear() {
		MySQLCache.cacheRetailer.clear();
		MySQLCache.invalidRetailer = true;
	}

	/**
	 * Appends ids to the filter. Duplicates are kept here and removed in fetch(). Called with no
	 * ids, ID filtering is still switched on, so fetch() returns nothing unless a name matches.
	 */
	RetailerLister id(int... ids) {
		useId = true;
		// Grows the array with 10 spare slots beyond the incoming IDs.
		if (idNext + ids.length >= idList.length) {
			idList = Arrays.copyOf(idList, idList.length + ids.length + 10);
		}
		for (int id : ids) {
			idList[idNext++] = id;
		}
		return this;
	}

	@Override
	public IRetailerLister name(String... names) {
		// Null or empty input leaves the filters untouched and does not switch name filtering on.
		if (names == null) return this;
		if (names.length == 0) return this;
		useName = true;
		// Grows the same way as idList in id(), leaving 10 spare slots.
		if (nameNext + names.length >= nameList.length) {
			nameList = Arrays.copyOf(nameList, nameList.length + names.length + 10);
		}
		for (String name : names) {
			nameList[nameNext++] = name;
		}
		return this;
	}

	@Override
	public IRetailerLister retailer(IRetailer... retailers) {
		if (retailers == null) return this;
		if (retailers.length == 0) return this;
		// Null retailers and retailers with no key are skipped.
		int[] ids = new int[retailers.length];
		int i = 0;
		for (IRetailer retailer : retailers) {
			if (retailer != null) {
				Integer id = retailer.getKey();
				if (id != null) {
					ids[i++] = id;
				}
			}
		}
		// If every entry was skipped, ID filtering stays off.
		if (i == 0) return this;
		return this.id(Arrays.copyOf(ids, i));
	}

	@Override
	public IRetailerLister retailer(List<IRetailer> retailers) {
		if (retailers == null) return this;
		if (retailers.isEmpty()) return this;
		// The list goes through the varargs form, so null entries and entries with no key are
		// skipped the same way.
		return this.retailer(retailers.toArray(new IRetailer[0]));
	}

	/**
	 * Writes every cached retailer to Retailer.json in dumpDir, overwriting any earlier file. An
	 * IOException is logged and thrown.
	 */
	void toJson(JsonBuilderFactory builderFactory,
			JsonWriterFactory writerFactory,
			File dumpDir) throws GNDBException {
		LOGGER.traceEntry("toJson()");
		// Only an invalid cache triggers a load. A valid cache is written as it stands, including
		// anything cached by earlier reads.
		if (MySQLCache.invalidRetailer) {
			this.load();
			MySQLCache.invalidRetailer = false;
		}

		JsonArrayBuilder entries = builderFactory.createArrayBuilder();
		for (IRetailer r : MySQLCache.cacheRetailer.values()) {
			// The cast requires every cached retailer to be a Retailer from this package.
			entries.add(((Retailer) r).toJson(builderFactory));
		}
		JsonObjectBuilder top = builderFactory.createObjectBuilder();
		top.add("JsonMode", "DUMP");
		top.add("JsonNBClass", "Retailer");
		top.add("values", entries);
		try (JsonWriter writer = writerFactory.createWriter(
				new FileWriter(new File(dumpDir, "Retailer.json"), false))) {
			writer.writeObject(top.build());
		} catch (IOException e) {
			LOGGER.error("toJson(): IOException: ", e);
			throw new GNDBException(e);
		}
	}
}
