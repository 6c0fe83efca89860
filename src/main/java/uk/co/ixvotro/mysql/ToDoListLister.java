/*
 * Reads to-do items, each with its 'TD' comments, from whichever database DBConnection reports,
 * and loads the objects they point to into the shared caches. Filter setters pass keys to one
 * DBKeyHandler per column and set useWhere. fetch then builds dialect SQL whose where clause comes
 * from buildCommonSQL, which empties every handler it uses; the builder also resets useWhere, so
 * filters apply to a single fetch. Rows arrive ordered by item id and are merged into one item per
 * id, cached with putIfAbsent, and followed by loads of the referenced groundwork activities,
 * husbandry classes, husbandry, purchase items, species and varieties. toJson reuses fetch without
 * filters or the reminder step and writes the cache to a file.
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
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IToDoList;
import uk.co.ixvotro.spi.IToDoListLister;

final class ToDoListLister implements IToDoListLister {
	private static final Logger LOGGER = LogManager.getLogger();
	private final DBKeyHandler<IToDoList> useToDoList = new DBKeyHandler<>("toDoListId");
	private final DBKeyHandler<IGroundworkActivity> useGroundworkActivity = new DBKeyHandler<>("groundWorkActivityId");
	private final DBKeyHandler<IHusbandryClass> useHusbandryClass = new DBKeyHandler<>("husbandryClassId");
	private final DBKeyHandler<IPlantSpecies> usePlantSpecies = new DBKeyHandler<>("plantSpeciesId");
	private final DBKeyHandler<IPlantVariety> usePlantVariety = new DBKeyHandler<>("plantVarietyId");
	private final DBKeyHandler<IHusbandry> useHusbandry = new DBKeyHandler<>("husbandryId");
	private final DBKeyHandler<IPurchaseItem> usePurchaseItem = new DBKeyHandler<>("purchaseItemId");
	/**
	 * Set by any filter setter whose handler then reports being used, read once by fetch to tell a
	 * complete list from a filtered one, and reset by the SQL builder.
	 */
	private boolean useWhere = false;
	/**
	 * True from construction; toJson sets it to false so its fetch reads the table without first
	 * running the reminder step, and no shown method sets it back to true.
	 */
	private boolean buildToDoList = true;

	@Override
	public List<IToDoList> fetch() throws GNDBException {
		final EntryMessage methodEntry = LOGGER.traceEntry("fetch()");
		List<IToDoList> list = new ArrayList<>();
		// Must be read before the SQL builder runs, because the builder resets useWhere to false
		// while appending the where clause.
		final boolean completeToDoList = !this.useWhere;
		// The full list is what the main window shows, so the reminders that have fallen due are
		// first moved into it by the stored procedure; the JSON dump reads the list as stored.
		if (completeToDoList && buildToDoList) {
			new ReminderLister().buildToDoList();
			// the procedure deletes or moves on the reminders it used, so the cached ones are stale
			MySQLCache.cacheReminder.clear();
			MySQLCache.completeReminder = false;
		}
		String query = "";
		// The database check comes before any connection is opened, so an unknown database fails
		// at once with a GNDBException wrapping IllegalStateException; MariaDB shares the MySQL
		// SQL.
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
				LOGGER.error("fetch(): no known rdbms");
				throw new GNDBException(new IllegalStateException("ToDoListLister: fetch(): no known RDBMS"));
		}
		LOGGER.debug("fetch(): query: {}", query);
		// The connection, statement and result set are closed in reverse order when the block
		// ends, whether or not the row reader throws.
		try (Connection conn = DBConnection.getConnection();
		     Statement stmt = conn.createStatement();
		     ResultSet rs = stmt.executeQuery(query)) {
			// The row reader must match the query builder picked above, because each one reads the
			// column labels that its query produces.
			switch (DBConnection.DB_IN_USE) {
				case MariaDB:
				case MySQL:
					list = processResults_MySQL(rs);
					break;
				case hsqldb:
					list = processResults_hsqldb(rs);
					break;
				case MSSQLServer:
					list = processResults_MSSQLServer(rs);
					break;
				default:
					LOGGER.error("fetch(): no known rdbms");
					throw new GNDBException(new IllegalStateException("ToDoListLister: fetch(): no known RDBMS"));
			}
		} catch (final SQLException e) {
			LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		// An empty result returns before caching and related loading.
		if (list.isEmpty()) {
			// Collections.emptyList is immutable, unlike the ArrayList returned for a non-empty
			// result, so callers must not add to an empty result.
			return Collections.emptyList();
		}
		// putIfAbsent keeps any to-do item already cached, so an earlier instance wins over the
		// freshly read one with the same key.
		for (final IToDoList t : list) {
			MySQLCache.cacheToDoList.putIfAbsent(t.getKey(), t);
		}

		// Related objects are loaded after the to-do items are cached, so each item can resolve
		// them from their caches.
		populateGroundworkActivity();
		// Groundwork activities and husbandry classes are loaded in full whatever the filters,
		// while the other four are loaded only by the ids the fetched items use unless the list is
		// complete.
		populateHusbandryClass();
		populateHusbandry(list);
		populatePurchaseItem(list);
		populatePlantSpecies(list, completeToDoList);
		populatePlantVariety(list, completeToDoList);
		LOGGER.traceExit(methodEntry);
		return list;
	}

	private String buildSQL_MySQL () {
		final StringBuilder sb = new StringBuilder("select d.*, c.* from todolist as d ");
		sb.append("left join (select * from comment where ownerType = 'TD') as c ");
		sb.append("on d.toDoListId = c.ownerId ");
		// Resetting here means a later fetch with no new filters reads every item, unless a setter
		// runs again first.
		if (useWhere) {
			useWhere = false;
			buildCommonSQL (sb);
		}
		sb.append(" order by d.created, d.toDoListId, c.date");
		return sb.toString();
	}

	/**
	 * The comment columns are aliased with a c_ prefix so they do not collide with to-do list
	 * columns of the same name in the result set.
	 */
	private String buildSQL_hsqldb () {
		final StringBuilder sb = new StringBuilder("select d.*, c.* from todolist as d ");
		sb.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'TD') as c ");
		sb.append("on d.toDoListId = c_ownerId ");
		if (useWhere) {
			useWhere = false;
			buildCommonSQL (sb);
		}
		sb.append(" order by d.created, d.toDoListId, c_date");
		return sb.toString();
	}

	/**
	 * Every to-do list column is aliased with d_ and every comment column with c_ so
	 * processResults_MSSQLServer can read them by unique labels.
	 */
	private String buildSQL_MSSQLServer () {
		final StringBuilder sb = new StringBuilder("select d.toDoListId as d_toDoListId, d.plantSpeciesId as d_plantSpeciesId, d.plantVarietyId as d_plantVarietyId, ");
		sb.append("d.husbandryClassId as d_husbandryClassId, d.groundWorkActivityId as d_groundWorkActivityId, d.husbandryId as d_husbandryId, ");
		sb.append("d.purchaseItemId as d_purchaseItemId, d.description as d_description, d.lastUpdated as d_lastUpdated, d.created as d_created, ");
		sb.append("c.* from todolist as d ");
		sb.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'TD') as c ");
		sb.append("on d.toDoListId = c_ownerId ");
		if (useWhere) {
			useWhere = false;
			buildCommonSQL (sb);
		}
		sb.append(" order by d.created, d.toDoListId, c_date");
		return sb.toString();
	}

	private void buildCommonSQL (final StringBuilder sb) {
		boolean toDo = true;
		if (this.useToDoList.isUsed()) {
			if (toDo) {
				sb.append(" where ");
				toDo = false;
			} else {
				sb.append(" and");
			}
			sb.append(this.useToDoList.getSQLClause("d"));
			this.useToDoList.clear(); // assume clause only used once
		}
		if (this.useGroundworkActivity.isUsed()) {
			if (toDo) {
				sb.append(" where ");
				toDo = false;
			} else {
				sb.append(" and");
			}
			sb.append(this.useGroundworkActivity.getSQLClause("d"));
			this.useGroundworkActivity.clear(); // assume clause only used once
		}
		if (this.useHusbandryClass.isUsed()) {
			if (toDo) {
				sb.append(" where ");
				toDo = false;
			} else {
				sb.append(" and");
			}
			sb.append(this.useHusbandryClass.getSQLClause("d"));
			this.useHusbandryClass.clear(); // assume clause only used once
		}
		// Species and variety filters are combined with or inside brackets, so an item matches
		// if it names either the species or the variety.
		if (this.usePlantSpecies.isUsed() || this.usePlantVariety.isUsed()) {
			if (toDo) {
				sb.append(" where ");
				toDo = false;
			} else {
				sb.append(" and");
			}
			// Brackets are needed only when both filters are present: SQL binds and more tightly
			// than or, so without them a variety match would bypass every clause written before
			// it.
			if (this.usePlantSpecies.isUsed() && this.usePlantVariety.isUsed()) {
				sb.append(" ( ");
			}
			if (this.usePlantSpecies.isUsed()) {
				sb.append(this.usePlantSpecies.getSQLClause("d"));
			}
			if (this.usePlantSpecies.isUsed() && this.usePlantVariety.isUsed()) {
				sb.append(" or ");
			}
			if (this.usePlantVariety.isUsed()) {
				sb.append(this.usePlantVariety.getSQLClause("d"));
			}
			if (this.usePlantSpecies.isUsed() && this.usePlantVariety.isUsed()) {
				sb.append(" ) ");
			}
			this.usePlantSpecies.clear(); // assume clause only used once
			this.usePlantVariety.clear(); // assume clause only used once
		}
		if (this.useHusbandry.isUsed()) {
			if (toDo) {
				sb.append(" where ");
				toDo = false;
			} else {
				sb.append(" and");
			}
			sb.append(this.useHusbandry.getSQLClause("d"));
			this.useHusbandry.clear(); // assume clause only used once
		}
		if (this.usePurchaseItem.isUsed()) {
			if (toDo) {
				sb.append(" where ");
			} else {
				sb.append(" and");
			}
			sb.append(this.usePurchaseItem.getSQLClause("d"));
			this.usePurchaseItem.clear(); // assume clause only used once
		}
	}

	/**
	 * Labels use the d and c aliases from buildSQL_MySQL. Rows for one item are merged, so rows
	 * (5, comment 11), (5, comment 12), (7, no comment) give two items: item 5 with comments 11
	 * and 12, then item 7 with none.
	 */
	private List<IToDoList> processResults_MySQL (final ResultSet rs) throws SQLException {
		final EntryMessage methodEntry = LOGGER.traceEntry("processResults_MySQL()");
		final List<IToDoList> list = new ArrayList<>();
		ToDoList toDoList = null;
		while (rs.next()) {
			final int toDoListId = rs.getInt("d.toDoListId");
			final int plantSpeciesIdInt = rs.getInt("d.plantSpeciesId");
			// getInt returns 0 for SQL NULL, so wasNull must be checked straight after each read
			// to turn an absent foreign key into null rather than id 0; the same pattern follows
			// for each nullable key.
			final Integer plantSpeciesId = rs.wasNull() ? null : plantSpeciesIdInt;
			final int plantVarietyIdInt = rs.getInt("d.plantVarietyId");
			final Integer plantVarietyId = rs.wasNull() ? null : plantVarietyIdInt;
			final int husbandryClassIdInt = rs.getInt("d.husbandryClassId");
			final Integer husbandryClassId = rs.wasNull() ? null : husbandryClassIdInt;
			final int groundworkActivityIdInt = rs.getInt("d.groundWorkActivityId");
			final Integer groundworkActivityId = rs.wasNull() ? null : groundworkActivityIdInt;
			final int husbandryIdInt = rs.getInt("d.husbandryId");
			final Integer husbandryId = rs.wasNull() ? null : husbandryIdInt;
			final int purchaseItemIdInt = rs.getInt("d.purchaseItemId");
			final Integer purchaseItemId = rs.wasNull() ? null : purchaseItemIdInt;
			final String description = rs.getString("d.description");
			final LocalDateTime lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
			final LocalDateTime created = rs.getTimestamp("d.created").toLocalDateTime();
			LOGGER.debug("toDoListId: {}, plantSpeciesId: {}, plantVarietyId: {}, husbandryClassId: {}, groundWorkActivityId: {}, husbandryId: {}, purchaseItemId: {}, description: {}, lastUpdated: {}, created: {}",
					toDoListId, plantSpeciesId, plantVarietyId, husbandryClassId, groundworkActivityId, husbandryId, purchaseItemId, description, lastUpdated, created);
			// Rows come ordered by toDoListId, so a repeated id means this row only adds another
			// comment to the item being built.
			if (toDoList != null && toDoListId == toDoList.getId()) {
				// additional comment
				LOGGER.debug("processResults_MySQL(): got additional comment for: {}", toDoList);
				// A left join yields extra rows for an item only when it has further comments, so
				// the comment columns are read here without a null check.
				final Comment comment = new Comment(rs.getInt("c.commentId"), rs.getInt("c.ownerId"), "TD", rs.getDate("c.date").toLocalDate(),
						rs.getString("c.comment"), rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c.created").toLocalDateTime());
				LOGGER.debug("processResults_MySQL(): extra comment is: {}", comment);
				// The item being built is replaced by one made from it and the new comment; it
				// reaches the list only when a row with another id or the end of the result set
				// arrives.
				toDoList = new ToDoList(toDoList, comment);
				continue;
			}
			// A new id means the previous item has all its comments, so it can be added now.
			if (toDoList != null) {
				list.add(toDoList);
			}
			// A null commentId marks the single row the left join gives for an item with no
			// comments.
			final int commentIdInt = rs.getInt("c.commentId");
			if (rs.wasNull()) {
				toDoList = new ToDoList(toDoListId, plantSpeciesId, plantVarietyId, husbandryClassId, groundworkActivityId, husbandryId, purchaseItemId,
						description, lastUpdated, created);
				continue;
			}
			final Comment comment = new Comment(commentIdInt, toDoListId, "TD", rs.getDate("c.date").toLocalDate(),
					rs.getString("c.comment"), rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
					rs.getTimestamp("c.created").toLocalDateTime());
			LOGGER.debug("processResults_MySQL(): first comment is: {}", comment);
			toDoList = new ToDoList(toDoListId, plantSpeciesId, plantVarietyId, husbandryClassId, groundworkActivityId, husbandryId, purchaseItemId,
					description, lastUpdated, created, comment);
		}
		// The last item is added only after the loop; an empty result set leaves the list empty.
		if (toDoList != null) {
			list.add(toDoList);
		}
		LOGGER.traceExit(methodEntry);
		return list;
	}

	private List<IToDoList> processResults_hsqldb (final ResultSet rs) throws SQLException {
		final EntryMessage methodEntry = LOGGER.traceEntry("processResults_hsqldb()");
		final List<IToDoList> list = new ArrayList<>();
		ToDoList toDoList = null;
		while (rs.next()) {
			final int toDoListId = rs.getInt("todolist.toDoListId");
			final int plantSpeciesIdInt = rs.getInt("todolist.plantSpeciesId");
			final Integer plantSpeciesId = rs.wasNull() ? null : plantSpeciesIdInt;
			final int plantVarietyIdInt = rs.getInt("todolist.plantVarietyId");
			final Integer plantVarietyId = rs.wasNull() ? null : plantVarietyIdInt;
			final int husbandryClassIdInt = rs.getInt("todolist.husbandryClassId");
			final Integer husbandryClassId = rs.wasNull() ? null : husbandryClassIdInt;
			final int groundworkActivityIdInt = rs.getInt("todolist.groundWorkActivityId");
			final Integer groundworkActivityId = rs.wasNull() ? null : groundworkActivityIdInt;
			final int husbandryIdInt = rs.getInt("todolist.husbandryId");
			final Integer husbandryId = rs.wasNull() ? null : husbandryIdInt;
			final int purchaseItemIdInt = rs.getInt("todolist.purchaseItemId");
			final Integer purchaseItemId = rs.wasNull() ? null : purchaseItemIdInt;
			final String description = rs.getString("todolist.description");
			final LocalDateTime lastUpdated = rs.getTimestamp("todolist.lastUpdated").toLocalDateTime();
			final LocalDateTime created = rs.getTimestamp("todolist.created").toLocalDateTime();
			LOGGER.debug("toDoListId: {}, plantSpeciesId: {}, plantVarietyId: {}, husbandryClassId: {}, groundWorkActivityId: {}, husbandryId: {}, purchaseItemId: {}, description: {}, lastUpdated: {}, created: {}",
					toDoListId, plantSpeciesId, plantVarietyId, husbandryClassId, groundworkActivityId, husbandryId, purchaseItemId, description, lastUpdated, created);
			if (toDoList != null && toDoListId == toDoList.getId()) {
				// additional comment
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", toDoList);
				final Comment comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "TD", rs.getDate("c_date").toLocalDate(),
						rs.getString("c_comment"), rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", comment);
				toDoList = new ToDoList(toDoList, comment);
				continue;
			}
			if (toDoList != null) {
				list.add(toDoList);
			}
			final int commentIdInt = rs.getInt("c_commentId");
			if (rs.wasNull()) {
				toDoList = new ToDoList(toDoListId, plantSpeciesId, plantVarietyId, husbandryClassId, groundworkActivityId, husbandryId, purchaseItemId,
						description, lastUpdated, created);
				continue;
			}
			final Comment comment = new Comment(commentIdInt, toDoListId, "TD", rs.getDate("c_date").toLocalDate(),
					rs.getString("c_comment"), rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
					rs.getTimestamp("c_created").toLocalDateTime());
			LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);
			toDoList = new ToDoList(toDoListId, plantSpeciesId, plantVarietyId, husbandryClassId, groundworkActivityId, husbandryId, purchaseItemId,
					description, lastUpdated, created, comment);
		}
		if (toDoList != null) {
			list.add(toDoList);
		}
		LOGGER.traceExit(methodEntry);
		return list;
	}

	/**
	 * Same merging as processResults_MySQL, reading the d_ and c_ labels that buildSQL_MSSQLServer
	 * gives every column.
	 */
	private List<IToDoList> processResults_MSSQLServer(final ResultSet rs) throws SQLException {
		final EntryMessage methodEntry = LOGGER.traceEntry("processResults_MSSQLServer()");
		final List<IToDoList> list = new ArrayList<>();
		ToDoList toDoList = null;
		while (rs.next()) {
			final int toDoListId = rs.getInt("d_toDoListId");
			final int plantSpeciesIdInt = rs.getInt("d_plantSpeciesId");
			final Integer plantSpeciesId = rs.wasNull() ? null : plantSpeciesIdInt;
			final int plantVarietyIdInt = rs.getInt("d_plantVarietyId");
			final Integer plantVarietyId = rs.wasNull() ? null : plantVarietyIdInt;
			final int husbandryClassIdInt = rs.getInt("d_husbandryClassId");
			final Integer husbandryClassId = rs.wasNull() ? null : husbandryClassIdInt;
			final int groundworkActivityIdInt = rs.getInt("d_groundWorkActivityId");
			final Integer groundworkActivityId = rs.wasNull() ? null : groundworkActivityIdInt;
			final int husbandryIdInt = rs.getInt("d_husbandryId");
			final Integer husbandryId = rs.wasNull() ? null : husbandryIdInt;
			final int purchaseItemIdInt = rs.getInt("d_purchaseItemId");
			final Integer purchaseItemId = rs.wasNull() ? null : purchaseItemIdInt;
			final String description = rs.getString("d_description");
			final LocalDateTime lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
			final LocalDateTime created = rs.getTimestamp("d_created").toLocalDateTime();
			LOGGER.debug("toDoListId: {}, plantSpeciesId: {}, plantVarietyId: {}, husbandryClassId: {}, groundWorkActivityId: {}, husbandryId: {}, purchaseItemId: {}, description: {}, lastUpdated: {}, created: {}",
					toDoListId, plantSpeciesId, plantVarietyId, husbandryClassId, groundworkActivityId, husbandryId, purchaseItemId, description, lastUpdated, created);
			if (toDoList != null && toDoListId == toDoList.getId()) {
				// additional comment
				LOGGER.debug("processResults_MSSQLServer(): got additional comment for: {}", toDoList);
				final Comment comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "TD", rs.getDate("c_date").toLocalDate(),
						rs.getString("c_comment"), rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults_MSSQLServer(): extra comment is: {}", comment);
				toDoList = new ToDoList(toDoList, comment);
				continue;
			}
			if (toDoList != null) {
				list.add(toDoList);
			}
			final int commentIdInt = rs.getInt("c_commentId");
			if (rs.wasNull()) {
				toDoList = new ToDoList(toDoListId, plantSpeciesId, plantVarietyId, husbandryClassId, groundworkActivityId, husbandryId, purchaseItemId,
						description, lastUpdated, created);
				continue;
			}
			final Comment comment = new Comment(commentIdInt, toDoListId, "TD", rs.getDate("c_date").toLocalDate(),
					rs.getString("c_comment"), rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
					rs.getTimestamp("c_created").toLocalDateTime());
			LOGGER.debug("processResults_MSSQLServer(): first comment is: {}", comment);
			toDoList = new ToDoList(toDoListId, plantSpeciesId, plantVarietyId, husbandryClassId, groundworkActivityId, husbandryId, purchaseItemId,
					description, lastUpdated, created, comment);
		}
		if (toDoList != null) {
			list.add(toDoList);
		}
		LOGGER.traceExit(methodEntry);
		return list;
	}

	private void populateGroundworkActivity () throws GNDBException {
		final EntryMessage methodEntry = LOGGER.traceEntry("populateGroundworkActivity()");
		// A fresh lister's load runs on every fetch, whatever filters were set.
		new GroundworkActivityLister().load();
		LOGGER.traceExit(methodEntry);
	}

	private void populateHusbandryClass () throws GNDBException {
		final EntryMessage methodEntry = LOGGER.traceEntry("populateHusbandryClass()");
		new HusbandryClassLister().load();
		LOGGER.traceExit(methodEntry);
	}

	/**
	 * With a complete to-do list every species is loaded; otherwise only the distinct positive
	 * ids referenced by the fetched items, and no query is run if there are none.
	 */
	private void populatePlantSpecies (final List<IToDoList> list, final boolean completeToDoList) throws GNDBException {
		final EntryMessage methodEntry = LOGGER.traceEntry("populatePlantSpecies()");
		if (completeToDoList) {
			new PlantSpeciesLister().fetch();
			return;
		}
		// Nulls and non-positive ids are dropped and repeats removed, so species ids [3, null, 3,
		// 0] give [3]; the result of the species fetch is not used here.
		final int[] ids = list.stream().
				map(t -> ((ToDoList)t).getPlantSpeciesId()).
				filter(Objects::nonNull).
				mapToInt(Integer::intValue).
				filter(i -> i > 0).
				distinct().
				toArray();
		if (ids.length > 0) {
			new PlantSpeciesLister().id(ids).fetch();
		}
		LOGGER.traceExit(methodEntry);
	}

	private void populatePlantVariety (final List<IToDoList> list, final boolean completeToDoList) throws GNDBException {
		final EntryMessage methodEntry = LOGGER.traceEntry("populatePlantVariety()");
		if (completeToDoList) {
			new PlantVarietyLister().fetch();
			return;
		}
		final int[] ids = list.stream().
				map(t -> ((ToDoList)t).getPlantVarietyId()).
				filter(Objects::nonNull).
				mapToInt(Integer::intValue).
				filter(i -> i > 0).
				distinct().
				toArray();
		if (ids.length > 0) {
			new PlantVarietyLister().id(ids).fetch();
		}
		LOGGER.traceExit(methodEntry);
	}

	/**
	 * Only the husbandry entries referenced by the fetched items are loaded.
	 */
	private void populateHusbandry (final List<IToDoList> list) throws GNDBException {
		final EntryMessage methodEntry = LOGGER.traceEntry("populateHusbandry()");
		// Unlike species and variety, husbandry is loaded only by referenced id even for a
		// complete list, so with no referenced ids no query runs.
		final int ids[] = list.stream().
				map(t -> ((ToDoList)t).getHusbandryId()).
				filter(Objects::nonNull).
				mapToInt(Integer::intValue).
				filter(i -> i > 0).
				distinct().
				toArray();
		if (ids.length > 0) {
			new HusbandryLister().id(ids).fetch();
		}
		LOGGER.traceExit(methodEntry);
	}

	/**
	 * Only the purchase items referenced by the fetched items are loaded.
	 */
	private void populatePurchaseItem (final List<IToDoList> list) throws GNDBException {
		final EntryMessage methodEntry = LOGGER.traceEntry("populatePurchaseItem()");
		// Same id extraction as populateHusbandry: nulls and values of zero or less are dropped
		// and duplicates removed before a single filtered fetch.
		final int[] ids = list.stream().
				map(t -> ((ToDoList)t).getPurchaseItemId()).
				filter(Objects::nonNull).
				mapToInt(Integer::intValue).
				filter(i -> i > 0).
				distinct().
				toArray();
		if (ids.length > 0) {
			new PurchaseItemLister().id(ids).fetch();
		}
		LOGGER.traceExit(methodEntry);
	}

	/*
	 * clear cache
	 */
	void clear () {
		// fetch always queries the database but caches with putIfAbsent, so clearing is what lets
		// a later fetch replace cached items with freshly read ones.
		MySQLCache.cacheToDoList.clear();
	}

	/*
	 * id methods
	 */
	ToDoListLister id(final int... ids) {
		// useWhere is combined with or, so a filter set by an earlier call stays on even if this
		// call leaves the handler unused.
		this.useToDoList.id(ids);
		this.useWhere = this.useWhere || this.useToDoList.isUsed();
		return this;
	}

	@Override
	public IToDoListLister toDoList(final IToDoList... item) {
		// useWhere turns on only if the handler reports being used after taking the items; each of
		// the setters below follows this same pattern for its own handler.
		this.useToDoList.item(item);
		this.useWhere = this.useWhere || this.useToDoList.isUsed();
		return this;
	}

	@Override
	public IToDoListLister toDoList(final List<IToDoList> list) {
		this.useToDoList.item(list);
		this.useWhere = this.useWhere || this.useToDoList.isUsed();
		return this;
	}

	@Override
	public IToDoListLister groundworkActivity(final IGroundworkActivity... item) {
		this.useGroundworkActivity.item(item);
		this.useWhere = this.useWhere || this.useGroundworkActivity.isUsed();
		return this;
	}

	@Override
	public IToDoListLister groundworkActivity(final List<IGroundworkActivity> list) {
		this.useGroundworkActivity.item(list);
		this.useWhere = this.useWhere || this.useGroundworkActivity.isUsed();
		return this;
	}

	@Override
	public IToDoListLister husbandryClass(final IHusbandryClass... item) {
		this.useHusbandryClass.item(item);
		this.useWhere = this.useWhere || this.useHusbandryClass.isUsed();
		return this;
	}

	@Override
	public IToDoListLister husbandryClass(final List<IHusbandryClass> list) {
		this.useHusbandryClass.item(list);
		this.useWhere = this.useWhere || this.useHusbandryClass.isUsed();
		return this;
	}

	@Override
	public IToDoListLister plantSpecies(final IPlantSpecies... item) {
		this.usePlantSpecies.item(item);
		this.useWhere = this.useWhere || this.usePlantSpecies.isUsed();
		return this;
	}

	@Override
	public IToDoListLister plantSpecies(final List<IPlantSpecies> list) {
		this.usePlantSpecies.item(list);
		this.useWhere = this.useWhere || this.usePlantSpecies.isUsed();
		return this;
	}

	@Override
	public IToDoListLister plantVariety(final IPlantVariety... item) {
		this.usePlantVariety.item(item);
		this.useWhere = this.useWhere || this.usePlantVariety.isUsed();
		return this;
	}

	@Override
	public IToDoListLister plantVariety(final List<IPlantVariety> list) {
		this.usePlantVariety.item(list);
		this.useWhere = this.useWhere || this.usePlantVariety.isUsed();
		return this;
	}

	@Override
	public IToDoListLister husbandry(final IHusbandry... item) {
		this.useHusbandry.item(item);
		this.useWhere = this.useWhere || this.useHusbandry.isUsed();
		return this;
	}

	@Override
	public IToDoListLister husbandry(final List<IHusbandry> list) {
		this.useHusbandry.item(list);
		this.useWhere = this.useWhere || this.useHusbandry.isUsed();
		return this;
	}

	@Override
	public IToDoListLister purchaseItem(final IPurchaseItem... item) {
		this.usePurchaseItem.item(item);
		this.useWhere = this.useWhere || this.usePurchaseItem.isUsed();
		return this;
	}

	@Override
	public IToDoListLister purchaseItem(final List<IPurchaseItem> list) {
		this.usePurchaseItem.item(list);
		this.useWhere = this.useWhere || this.usePurchaseItem.isUsed();
		return this;
	}

	/**
	 * Clears filters so fetch reads every to-do item, without building the list from the
	 * reminders, then writes the whole cache to ToDoList.json, overwriting the file.
	 */
	void toJson(final JsonBuilderFactory factory, final JsonWriterFactory writerFactory, final File resourceDir) throws GNDBException {
		this.useWhere = false;
		this.buildToDoList = false;
		// The dump does not use the returned list: it writes every value in cacheToDoList, which
		// also holds items cached before this call, and an empty table leaves the cache as it was.
		fetch();
		final JsonArrayBuilder jab = factory.createArrayBuilder();
		for (final IToDoList toDoList : MySQLCache.cacheToDoList.values()) {
			jab.add(((ToDoList) toDoList).toJson(factory));
		}
		final JsonObjectBuilder job = factory.createObjectBuilder();
		job.add("JsonMode", "DUMP");
		job.add("JsonNBClass", "ToDoList");
		job.add("values", jab);
		// Closing the JsonWriter at the end of the block also closes the FileWriter beneath it.
		try (final JsonWriter jw = writerFactory.createWriter(
		     new FileWriter (new File(resourceDir, "ToDoList.json"), false))) {
			jw.writeObject(job.build());
		} catch (final IOException e) {
			// The IOException is logged with its stack trace and rethrown wrapped in a
			// GNDBException, so a failed write reaches the caller.
			LOGGER.error("toJson(): IOException", e);
			throw new GNDBException(e);
		}
	}

}
