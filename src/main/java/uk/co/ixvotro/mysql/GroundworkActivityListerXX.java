/*
 * Loads groundwork activities and their comments into the shared MySQLCache, then returns them
 * sorted by name, either all of them or only those picked by id, name or activity object. fetch()
 * calls load() when MySQLCache.invalidGroundworkActivity is set. load() picks a query and a
 * matching row processor for MySQL/MariaDB, HSQLDB or SQL Server, then folds each activity's
 * joined comment rows into one GroundworkActivity. The filter calls gather ids and names into
 * growable arrays, and fetch() resets them after each use, so one filter set serves one fetch.
 * clear() empties the cache and marks it invalid, and toJson() writes the cached activities to a
 * file.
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
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IGroundworkActivityLister;

/**
 * Builder-style lister: callers chain id(), name() or groundworkActivity() calls and then call
 * fetch(); the filter state lives in the instance, while the loaded activities live in the static
 * MySQLCache.
 */
final class GroundworkActivityListerXX implements IGroundworkActivityLister {

	private static final Logger LOGGER = LogManager.getLogger();

	private boolean useName = false;
	/**
	 * Names gathered by name(); only the first nameNext slots are filled, and the array grows when
	 * a call would reach its end.
	 */
	private String[] nameList = new String[10];
	private int nameNext = 0;
	private boolean useId = false;
	/**
	 * Ids gathered by id() and groundworkActivity(); only the first idNext slots are filled.
	 */
	private int[] idList = new int[10];
	private int idNext = 0;

	@Override
	public List<IGroundworkActivity> fetch() throws GNDBException {

		EntryMessage message = LOGGER.traceEntry("fetch()");

		// The cache is loaded first, so both branches below read a filled cache.
		if (MySQLCache.invalidGroundworkActivity) {
			load();
		}

		// With no filter set, every cached activity is returned.
		if (!(useId || useName)) {

			// no filters set so just return all activities
			useId = false;
			idNext = 0;
			useName = false;
			nameNext = 0;

			// load() leaves the invalid flag set, so the flag is cleared here once the cache has
			// been read.
			MySQLCache.invalidGroundworkActivity = false;
			// The cache values are copied into a new list sorted by name, ignoring case.
			return MySQLCache.cacheGroundworkActivity.values().stream()
					.sorted((d1, d2) -> d1.getName().compareToIgnoreCase(d2.getName())).collect(Collectors.toList());

		} else {

			List<IGroundworkActivity> returnList = new ArrayList<>();

			// Trimming to idNext drops the unused trailing slots, which would otherwise add ids of
			// 0 to the filter.
			idList = Arrays.copyOf(idList, idNext);

			if (useName) {

				// build a list of activity ids from the activity names in nameList[]

				nameList = Arrays.copyOf(nameList, nameNext);

				// Names must equal a cached activity name exactly, including case. Their keys are
				// placed ahead of the explicit ids; for example, name "Dig" matching key 4 plus
				// ids {7, 4} gives [4, 7, 4], which distinct() below turns into [4, 7].
				idList = IntStream
						.concat(Arrays.stream(MySQLCache.cacheGroundworkActivity.values().stream()
								.filter(o -> Arrays.stream(nameList).anyMatch(name -> name.equals(o.getName())))
								.mapToInt(o -> o.getKey()).toArray()), Arrays.stream(idList))
						.toArray();
			}

			// weed out duplicates
			idList = Arrays.stream(idList).distinct().toArray();

			// build the return list from the filtered activities in cache
			for (var i : idList) {
				// An id that is not in the cache is skipped, so the name sort below never sees
				// a null entry.
				var activity = MySQLCache.cacheGroundworkActivity.get(i);
				if (activity != null) {
					returnList.add(activity);
				}
			}

			// The filters are reset so that the next fetch() starts unfiltered unless new filter
			// calls are made.
			useId = false;
			idNext = 0;
			useName = false;
			nameNext = 0;

			MySQLCache.invalidGroundworkActivity = false;

			LOGGER.traceExit(message);
			// Filtered results are also sorted by name, ignoring case, so their order does not
			// depend on the order of the ids.
			return returnList.stream()
					.sorted((d1, d2) -> d1.getName().compareToIgnoreCase(d2.getName())).collect(Collectors.toList());
		}

	}

	/**
	 * Reads every activity with its comments in one joined query and adds them to the cache; when
	 * the cache is already valid it does nothing.
	 */
	void load() throws GNDBException {

		EntryMessage message = LOGGER.traceEntry("load()");

		if (MySQLCache.invalidGroundworkActivity) {

			List<GroundworkActivity> activities = new ArrayList<>();

			String sqlQuery = "";

			// The query and the row processor must be chosen for the same database, because each
			// processor reads the column labels its query produces.
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				sqlQuery = buildSQL_MySQL();
				break;

			case hsqldb:
				sqlQuery = buildSQL_hsqldb();
				break;

			case MSSQLServer:
				sqlQuery = buildSQL_MSSQLServer();
				break;

			default:
				LOGGER.debug("fetch(): no known rdbms");
				// Any other database type fails before a connection is opened.
				throw new GNDBException(new IllegalStateException("no known RDBMS"));
			}

			LOGGER.debug("load(): query: {}", sqlQuery);

			// Try-with-resources closes the statement and the connection even when processing
			// throws.
			try (Connection connection = DBConnection.getConnection(); Statement statement = connection.createStatement();) {

				ResultSet resultSet = statement.executeQuery(sqlQuery);

				// A SQLException thrown while reading rows leaves the cache untouched, because
				// entries are added only after this block.
				switch (DBConnection.DB_IN_USE) {
				case MariaDB:
				case MySQL:
					activities = processResults_MySQL(resultSet);
					break;
				case hsqldb:
					activities = processResults_hsqldb(resultSet);
					break;
				case MSSQLServer:
					activities = processResults_MSSQLServer(resultSet);
					break;
				default:
					LOGGER.debug("fetch(): no known rdbms");
					throw new GNDBException(new IllegalStateException("no known RDBMS"));
				}

				statement.close();

			} catch (SQLException sqlException) {

				LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
						sqlException.getErrorCode(), sqlException.getSQLState(), sqlException.getMessage());
				// The vendor error code and SQL state are carried into the GNDBException.
				throw new GNDBException(sqlException, sqlException.getErrorCode(), sqlException.getSQLState());

			}

			// if no exception, put the activities in the cache,
			for (GroundworkActivity activity : activities) {

				// putIfAbsent keeps any object already cached under the same id rather than
				// replacing it.
				MySQLCache.cacheGroundworkActivity.putIfAbsent(activity.getId(), activity);

			}
		}

		LOGGER.traceExit(message);

	}

	/**
	 * The left join keeps activities with no comments; their comment columns come back null.
	 * Ordering by name and then id puts all rows of one activity next to each other, which the row
	 * processors depend on.
	 */
	private String buildSQL_MySQL() {
		String sqlQuery;

		sqlQuery = //
				"select d.*, c.* from groundworkactivity as d" + //
						" left join (select * from comment where ownerType = 'GA') as c on d.groundWorkActivityId = c.ownerId" + //
						"  order by LOWER(d.name), d.groundWorkActivityId, c.date";

		return sqlQuery;
	}

	/**
	 * HSQLDB form: comment columns carry a c_ prefix, and activity columns are read by their
	 * table-qualified names.
	 */
	private String buildSQL_hsqldb() {
		String sqlQuery;

		sqlQuery = //

				"select d.*, c.* from groundworkactivity as d" + //
						" left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'GA') as c on d.groundWorkActivityId = c_ownerId" + //
						"  order by LOWER(d.name), d.groundWorkActivityId, c_date";

		return sqlQuery;
	}

	private String buildSQL_MSSQLServer() {
		String sqlQuery;

		sqlQuery = //

				// MSSQLServer does not allow the sort in a sub-query unless it also includes TOP or whatever. As the
				// ordering has to be applied to the final result, applying it where the other sorts are is ok

				"select d.groundWorkActivityId as d_groundWorkActivityId, d.name as d_name, d.description as d_description, d.lastUpdated as d_lastUpdated, d.created as d_created, " + //
						" c.* from groundworkactivity as d" + //
						" left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'GA') as c on d.groundWorkActivityId = c_ownerId" + //
						"  order by LOWER(d.name), d.groundWorkActivityId, c_date";

		return sqlQuery;
	}

	/**
	 * Walks the rows in order and builds one activity per run of rows sharing an id. For example,
	 * rows (1, comment 10), (1, comment 11), (2, no comment) give activity 1 with two comments and
	 * activity 2 with none.
	 */
	private List<GroundworkActivity> processResults_MySQL(ResultSet resultSet) throws SQLException {

		EntryMessage message = LOGGER.traceEntry("processResults_MySQL()");

		List<GroundworkActivity> activities = new ArrayList<>();

		GroundworkActivity activity = null;
		Comment comment = null;

		while (resultSet.next()) {

			int activityId = resultSet.getInt("d.groundWorkActivityId");
			String name = resultSet.getString("d.name");
			String description = resultSet.getString("d.description");
			LocalDateTime activitylastUpdated = resultSet.getTimestamp("d.lastUpdated").toLocalDateTime();
			LocalDateTime activityCreated = resultSet.getTimestamp("d.created").toLocalDateTime();

			LOGGER.debug("processResults(): name: {}, description: {}, lastUpdated: {}, created: {}", name, description,
					activitylastUpdated, activityCreated);

			// A row for the same id as the previous one can only come from a second comment, since
			// an activity without comments yields a single row.
			if ((activity != null) && (activityId == activity.getId())) {

				LOGGER.debug("processResults(): got additional comment for: {}", activity);

				comment = new Comment(resultSet.getInt("c.commentId"), resultSet.getInt("c.ownerId"), "GA",
						resultSet.getDate("c.date").toLocalDate(), resultSet.getString("c.comment"),
						resultSet.getTimestamp("c.lastUpdated").toLocalDateTime(),
						resultSet.getTimestamp("c.created").toLocalDateTime());

				LOGGER.debug("processResults(): extra comment is: {}", comment);

				// The working activity is replaced by one built from it and the extra comment; it
				// is added to the list only when a new id or the end of the rows is reached.
				activity = new GroundworkActivity(activity, comment);

			} else {

				// A new id means the previous activity is complete.
				if (activity != null) {
					activities.add(activity);
				}

				int commentId = resultSet.getInt("c.commentId");
				// wasNull() tells a missing comment (null from the left join) apart from a real
				// comment id of 0, which getInt() would also return.
				if (resultSet.wasNull()) {
					activity = new GroundworkActivity(activityId, name, description, activitylastUpdated,
							activityCreated);
				} else {
					comment = new Comment(commentId, activityId, "GA", resultSet.getDate("c.date").toLocalDate(),
							resultSet.getString("c.comment"),
							resultSet.getTimestamp("c.lastUpdated").toLocalDateTime(),
							resultSet.getTimestamp("c.created").toLocalDateTime());

					LOGGER.debug("processResults(): first comment is: {}", comment);

					activity = new GroundworkActivity(activityId, name, description, activitylastUpdated,
							activityCreated, comment);
				}
			}
		}
		// The last activity is added after the loop, because no later row triggers its addition.
		if (activity != null) {
			activities.add(activity);
		}

		LOGGER.traceExit(message);

		return activities;
	}

	/**
	 * Same folding as processResults_MySQL, reading the column labels of the HSQLDB query.
	 */
	private List<GroundworkActivity> processResults_hsqldb(ResultSet resultSet) throws SQLException {

		EntryMessage message = LOGGER.traceEntry("processResults_hsqldb()");

		List<GroundworkActivity> activities = new ArrayList<>();

		GroundworkActivity activity = null;
		Comment comment = null;

		while (resultSet.next()) {

			// need to qualify fields in activity in avoid confusion with those in comments
			// which have the same names
			int activityId = resultSet.getInt("groundworkactivity.groundWorkActivityId");
			String name = resultSet.getString("groundworkactivity.name");
			String description = resultSet.getString("groundworkactivity.description");
			LocalDateTime activitylastUpdated = resultSet.getTimestamp("groundworkactivity.lastUpdated")
					.toLocalDateTime();
			LocalDateTime activityCreated = resultSet.getTimestamp("groundworkactivity.created").toLocalDateTime();

			LOGGER.debug("processResults(): name: {}, description: {}, lastUpdated: {}, created: {}", name, description,
					activitylastUpdated, activityCreated);

			if ((activity != null) && (activityId == activity.getId())) {

				LOGGER.debug("processResults(): got additional comment for: {}", activity);

				comment = new Comment(resultSet.getInt("c_commentId"), resultSet.getInt("c_ownerId"), "GA",
						resultSet.getDate("c_date").toLocalDate(), resultSet.getString("c_comment"),
						resultSet.getTimestamp("c_lastUpdated").toLocalDateTime(),
						resultSet.getTimestamp("c_created").toLocalDateTime());

				LOGGER.debug("processResults(): extra comment is: {}", comment);

				activity = new GroundworkActivity(activity, comment);

			} else {

				if (activity != null) {
					activities.add(activity);
				}

				int commentId = resultSet.getInt("c_commentId");
				if (resultSet.wasNull()) {
					activity = new GroundworkActivity(activityId, name, description, activitylastUpdated,
							activityCreated);
				} else {
					comment = new Comment(commentId, activityId, "GA", resultSet.getDate("c_date").toLocalDate(),
							resultSet.getString("c_comment"), resultSet.getTimestamp("c_lastUpdated").toLocalDateTime(),
							resultSet.getTimestamp("c_created").toLocalDateTime());

					LOGGER.debug("processResults(): first comment is: {}", comment);

					activity = new GroundworkActivity(activityId, name, description, activitylastUpdated,
							activityCreated, comment);
				}
			}
		}
		if (activity != null) {
			activities.add(activity);
		}

		LOGGER.traceExit(message);

		return activities;
	}

	/**
	 * Same folding as processResults_MySQL, reading the d_ and c_ aliases of the SQL Server query.
	 */
	private List<GroundworkActivity> processResults_MSSQLServer(ResultSet resultSet) throws SQLException {

		EntryMessage message = LOGGER.traceEntry("processResults_MSSQLServer()");

		List<GroundworkActivity> activities = new ArrayList<>();

		GroundworkActivity activity = null;
		Comment comment = null;

		while (resultSet.next()) {

			// need to qualify fields in activity in avoid confusion with those in comments
			// which have the same names
			int activityId = resultSet.getInt("d_groundWorkActivityId");
			String name = resultSet.getString("d_name");
			String description = resultSet.getString("d_description");
			LocalDateTime activitylastUpdated = resultSet.getTimestamp("d_lastUpdated").toLocalDateTime();
			LocalDateTime activityCreated = resultSet.getTimestamp("d_created").toLocalDateTime();

			LOGGER.debug("processResults(): name: {}, description: {}, lastUpdated: {}, created: {}", name, description,
					activitylastUpdated, activityCreated);

			if ((activity != null) && (activityId == activity.getId())) {

				LOGGER.debug("processResults(): got additional comment for: {}", activity);

				comment = new Comment(resultSet.getInt("c_commentId"), resultSet.getInt("c_ownerId"), "GA",
						resultSet.getDate("c_date").toLocalDate(), resultSet.getString("c_comment"),
						resultSet.getTimestamp("c_lastUpdated").toLocalDateTime(),
						resultSet.getTimestamp("c_created").toLocalDateTime());

				LOGGER.debug("processResults(): extra comment is: {}", comment);

				activity = new GroundworkActivity(activity, comment);

			} else {

				if (activity != null) {
					activities.add(activity);
				}

				int commentId = resultSet.getInt("c_commentId");
				if (resultSet.wasNull()) {
					activity = new GroundworkActivity(activityId, name, description, activitylastUpdated,
							activityCreated);
				} else {
					comment = new Comment(commentId, activityId, "GA", resultSet.getDate("c_date").toLocalDate(),
							resultSet.getString("c_comment"), resultSet.getTimestamp("c_lastUpdated").toLocalDateTime(),
							resultSet.getTimestamp("c_created").toLocalDateTime());

					LOGGER.debug("processResults(): first comment is: {}", comment);

					activity = new GroundworkActivity(activityId, name, description, activitylastUpdated,
							activityCreated, comment);
				}
			}
		}
		if (activity != null) {
			activities.add(activity);
		}

		LOGGER.traceExit(message);

		return activities;
	}

	void clear() {

		// empty the cache and mark the cache as incomplete
		MySQLCache.cacheGroundworkActivity.clear();
		MySQLCache.invalidGroundworkActivity = true;
		// The complete flag is also cleared so that no part of the program treats the emptied
		// cache as a full set.
		MySQLCache.completeGroundworkActivity = false;
	}

	/**
	 * Appends ids to the filter and returns this for chaining. Even an empty call switches fetch()
	 * to filtered mode, where it then returns only activities matched by name, if any.
	 */
	GroundworkActivityListerXX id(int...ids) {

		useId = true;

		// expand idList[] if needed
		if ((idNext + ids.length) >= idList.length) {
			// Growth adds room for the new ids plus 10 spare slots; for example, a length of 10
			// with idNext 8 and 3 new ids gives 11 >= 10, so the array grows to 23.
			idList = Arrays.copyOf(idList, idList.length + ids.length + 10);
		}

		// copy ids to idList[]
		for (var id : ids) {
			idList[idNext++] = id;
		}

		return this;
	}

	@Override
	public IGroundworkActivityLister name(String... names) {

		// check for no names list supplied
	    if (names == null) return this;

	    // check for empty list supplied
	    if (names.length == 0) return this;
		
		// Set only after the guards above, so a null or empty call leaves fetch() unfiltered.
		useName = true;

		// expand nameList[] if needed
		if ((nameNext + names.length) >= nameList.length) {
			// Same growth rule as id(): current length plus the new names plus 10.
			nameList = Arrays.copyOf(nameList, nameList.length + names.length + 10);
		}

		// copy names to nameList[]
		for (String name : names) {
			nameList[nameNext++] = name;
		}

		return this;
	}

	@Override
	public IGroundworkActivityLister groundworkActivity(IGroundworkActivity... activitys) {
		
		// return if no activity supplied
		if (activitys == null) return this;
		if (activitys.length == 0) return this;
		
		// Sized for every argument; slots for skipped entries stay unused and are cut off below.
		int[] ids = new int[activitys.length];

		int i = 0;
		for (IGroundworkActivity x : activitys) {
			
			// skip empty activity and useless keys
			if (x == null) continue;
			Integer z = x.getKey();
			if (z == null) continue;
			
			// The Integer key is unboxed here, which is why null keys are skipped first.
			ids[i++] = z;
		}
		
		// return if no useful keys
		if (i==0) return this;
		
		// Only the i filled slots are passed on, so skipped entries do not add ids of 0.
		return id(Arrays.copyOf(ids, i));
		
	}

	@Override
	public IGroundworkActivityLister groundworkActivity(List<IGroundworkActivity> list) {
		
		// return if no activities supplied
		if (list == null) return this;
		if (list.isEmpty()) return this;
		
		// Converts the list to an array and applies the same null-activity and null-key skipping
		// as the array form.
		return groundworkActivity(list.toArray(new IGroundworkActivity[0]));
	}

	/*
	 * JSON 'dump' support
	 */
	
	void toJson(JsonBuilderFactory builderFactory, JsonWriterFactory writerFactory, File outDir) throws GNDBException {

		// The dump covers the whole cache and ignores any filters set on this lister.
		if (MySQLCache.invalidGroundworkActivity) {
			load();
		}

		JsonArrayBuilder arrayBuilder = builderFactory.createArrayBuilder();
		for (IGroundworkActivity o : MySQLCache.cacheGroundworkActivity.values()) {
			// The cast requires every cached value to be a GroundworkActivity, which load()
			// ensures for the entries it adds.
			arrayBuilder.add(((GroundworkActivity) o).toJson(builderFactory));
		}

		JsonObjectBuilder objectBuilder = builderFactory.createObjectBuilder();
		// The wrapper object records the dump mode and the class name next to the values array.
		objectBuilder.add("JsonMode", "DUMP");
		objectBuilder.add("JsonNBClass", "GroundworkActivity");
		objectBuilder.add("values", arrayBuilder);

		// The FileWriter opens without append, so any existing GroundworkActivity.json in outDir
		// is overwritten.
		try (JsonWriter jsonWriter = writerFactory
				.createWriter(new FileWriter(new File(outDir, "GroundworkActivity.json"), false));) {

			jsonWriter.writeObject(objectBuilder.build());

		} catch (IOException e) {
			LOGGER.error("toJSON(): IOException: ", e);
			// Write failures reach the caller as a GNDBException that wraps an
			// IllegalStateException.
			throw new GNDBException(new IllegalStateException(e));
		}

	}

}
