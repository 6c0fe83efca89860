/*
 * Lists affliction classes from the static cache in MySQLCache, loading the cache from the
 * database whenever it is flagged invalid. Callers narrow the list with id(), name() or
 * afflictionClass(). These filters build up in instance arrays until fetch() applies them, returns
 * a sorted list and resets them, so one lister can be reused. load() either hands off to
 * AfflictionClassListerMySQL or, for MariaDB, hsqldb and MSSQLServer, runs a database-specific
 * left join of classes and their comments and folds the rows into AfflictionClass objects. clear()
 * empties the cache, and toJson() writes the cache to a file.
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
import uk.co.ixvotro.spi.IAfflictionClass;
import uk.co.ixvotro.spi.IAfflictionClassLister;
import uk.co.ixvotro.spi.INotebookEntry;

/**
 * This implementation of the lister builds on the caching that's been put in place
 * for the other Lister classes.
 * 
 * We can't do any filtering without loading the cache first, so load is always going to be complete.
 * 
 */
final class AfflictionClassListerXX implements IAfflictionClassLister {
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Filter state: each array is filled from index 0 up to its Next counter, and the use flags
	 * tell fetch() whether any filter was set. Both paths through fetch() reset all six fields.
	 */
	private boolean useName = false;
	private String[] nameList = new String[10];
	private int nameNext = 0;
	private boolean useId = false;
	private int[] idList = new int[10];
	private int idNext = 0;
	
	@Override
	public List<IAfflictionClass> fetch() throws GNDBException {
		EntryMessage eMsg = LOGGER.traceEntry("fetch()");
		
		// Loading first gives both paths a populated cache to read. Name filters in particular can
		// only be turned into ids by searching the cached objects.
		if(MySQLCache.invalidAfflictionClass) {
			load();
		}

		List<IAfflictionClass> toReturn = null;
		// With no filter set, every cached class is returned, sorted by name without regard to
		// case. The invalid flag is cleared here because load() in this class never clears it.
		if(!this.useId && !this.useName) {
			this.useId = false;
			this.idNext = 0;
			this.useName = false;
			this.nameNext = 0;
			MySQLCache.invalidAfflictionClass = false;
			return MySQLCache.cacheAfflictionClass.values().stream().
					sorted((x, y) -> x.getName().compareToIgnoreCase(y.getName())).
					collect(Collectors.toList());
		}
		else {
			List<IAfflictionClass> toProcess = new ArrayList<>();
			
			/**
			 * If we got the id()/afflictionClass() methods used then we have array entries
			 */
			this.idList = Arrays.copyOf(this.idList, this.idNext);
			
			/**
			 * Look up the ids for the names in nameList from the cache,
			 * then add the idList, and finally distinct.
			 */
			if(this.useName) {
				// Trimming to nameNext drops the unfilled slots, so only the names the caller
				// added are matched below.
				this.nameList = Arrays.copyOf(this.nameList, this.nameNext);
				
				// Names match by exact, case-sensitive equals, unlike the case-insensitive sort,
				// and a name not in the cache adds no id. Example: nameList ["Fungal"], idList [4]
				// and cached class 7 named Fungal give [7, 4].
				this.idList =
						IntStream.concat(
								Arrays.stream(
										MySQLCache.cacheAfflictionClass.values().stream().
											filter(e -> Arrays.stream(this.nameList).anyMatch(s -> s.equals(e.getName()))).
											mapToInt(INotebookEntry::getKey).
											toArray()),
								Arrays.stream(this.idList)
								).
						toArray();
			}

			// distinct() removes an id given twice, or reached both by id and by name, so each
			// class is added to the result only once.
			this.idList = Arrays.stream(this.idList).distinct().toArray();
			
			// An id that is not in the cache makes get() return null. That null is skipped, so
			// the id adds nothing to the list.
			for(int i: this.idList) {
				IAfflictionClass found = MySQLCache.cacheAfflictionClass.get(i);
				if(found != null) {
					toProcess.add(found);
				}
			}
			
			// Resetting here means the filters apply to one fetch only. On their next use, id()
			// and name() regrow the trimmed arrays.
			this.useId = false;
			this.idNext = 0;
			this.useName = false;
			this.nameNext = 0;
			MySQLCache.invalidAfflictionClass = false;
			
			// This uses the same sort as the unfiltered path, so callers get one order either way.
			toReturn = toProcess.stream().sorted((x, y) -> x.getName().compareToIgnoreCase(y.getName())).collect(Collectors.toList());
		}
		
		LOGGER.traceExit(eMsg);
		return toReturn;
	}
	
	/**
	 * Does nothing unless the cache is flagged invalid. Entries already cached are kept because
	 * putIfAbsent never replaces them, so to pick up changed rows, call clear() first.
	 */
	void load() throws GNDBException {
		EntryMessage eMsg = LOGGER.traceEntry("load()");
		
		if(MySQLCache.invalidAfflictionClass) {
			// Plain MySQL is handled by AfflictionClassListerMySQL and returns early. MariaDB,
			// hsqldb and MSSQLServer continue below.
			if(DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MySQL) {
				
				AfflictionClassListerMySQL aclm = new AfflictionClassListerMySQL();
				aclm.load();
				
				/**
				 * Not using #processResults_xxx()
				 */
				return;
			}
				
			List<AfflictionClass> toReturn = new ArrayList<>();
			
			/**
			 * Specific RDBMS handling
			 */
			String query = "";
			
			// The query and the parser must be chosen for the same database, because each parser
			// reads the column names or aliases that its own query produces.
			switch(DBConnection.DB_IN_USE) {
			case MySQL:
			case MariaDB:
				query = this.buildSQL_MySQL();
				break;
			case hsqldb:
				query = this.buildSQL_hsqldb();
				break;
			case MSSQLServer:
				query = this.buildSQL_MSSQLServer();
				break;
			default:
				LOGGER.debug("fetch(): no known rdbms");
				throw new GNDBException(new IllegalStateException("no known RDBMS"));
			}
			
			LOGGER.debug("load(): query: {}", query);
			
			// try-with-resources closes the result set, the statement and the connection, in that
			// order, even when parsing throws.
			try (Connection conn = DBConnection.getConnection();
					Statement stmt = conn.createStatement();
					ResultSet rs = stmt.executeQuery(query)) {

				
				switch(DBConnection.DB_IN_USE) {
				case MySQL:
				case MariaDB:
					toReturn = this.processResults_MySQL(rs);
					break;
				case hsqldb:
					toReturn = this.processResults_hsqldb(rs);
					break;
				case MSSQLServer:
					toReturn = this.processResults_MSSQLServer(rs);
					break;
				default:
					LOGGER.debug("fetch(): no known rdbms");
					throw new GNDBException(new IllegalStateException("no known RDBMS"));
				}

			}
			catch(SQLException sqle) {
				/**
				 * Yep, wrap it in a GNDBException
				 */
				LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}", sqle.getErrorCode(), sqle.getSQLState(), sqle.getMessage());
				// The SQL error code and SQL state are carried into the GNDBException so that
				// callers can inspect them.
				throw new GNDBException(sqle, sqle.getErrorCode(), sqle.getSQLState());
			}
			
			
			// putIfAbsent keeps any class already cached under the same id, so a reload does not
			// swap out objects that callers may already hold.
			for(AfflictionClass ac: toReturn) {
				MySQLCache.cacheAfflictionClass.putIfAbsent(ac.getId(), ac);
			}
		}
		
		LOGGER.traceExit(eMsg);
	}
	
	private String buildSQL_MySQL() {
		String toReturn = "";
		// There is one row per comment, or a single row with null comment columns when a class has
		// none. Ordering by name, then id, keeps all rows for one class next to each other, and the
		// processResults_ methods depend on that grouping.
		toReturn = "select d.*, c.* from afflictionclass as d left join (select * from comment where ownerType = 'AC') as c on d.afflictionClassId = c.ownerId  order by LOWER(d.name), d.afflictionClassId, c.date";
		return toReturn;
	}

	/**
	 * hsqldb: only the comment columns get c_ aliases. processResults_hsqldb reads the class
	 * columns qualified by the table name afflictionclass.
	 */
	private String buildSQL_hsqldb() {
		String toReturn = "";
		toReturn = "select d.*, c.* from afflictionclass as d left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'AC') as c on d.afflictionClassId = c_ownerId  order by LOWER(d.name), d.afflictionClassId, c_date";
		return toReturn;
	}

	/**
	 * MSSQLServer: both sides are aliased, d_ for class columns and c_ for comment columns, and
	 * processResults_MSSQLServer reads those aliases.
	 */
	private String buildSQL_MSSQLServer() {
		String toReturn = "";
		toReturn = "select d.afflictionClassId as d_afflictionClassId, d.name as d_name, d.description as d_description, d.created as d_created, d.lastUpdated as d_lastUpdated,  c.* from afflictionclass as d left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'AC') as c on d.afflictionClassId = c_ownerId  order by LOWER(d.name), d.afflictionClassId, c_date";
		return toReturn;
	}

	/**
	 * Folds the ordered rows into one AfflictionClass per id. A row with the current object's id
	 * adds a comment, while a new id stores the current object and starts another. Example: rows
	 * (3, comment 7), (3, comment 9), (5, no comment) give class 3 with two comments and class 5
	 * with none. An empty result set gives an empty list.
	 */
	private List<AfflictionClass> processResults_MySQL(ResultSet rs) throws SQLException {
		EntryMessage eMsg = LOGGER.traceEntry("processResults_MySQL()");
		
		List<AfflictionClass> toReturn = new ArrayList<>();
		
		int afflictionClassId = -1;
		String name = null;
		String description = null;
		LocalDateTime lastUpdated = null;
		LocalDateTime created = null;
		
		AfflictionClass ac = null;
		
		while(rs.next()) {
			afflictionClassId = rs.getInt("d.afflictionClassId");
			name = rs.getString("d.name");
			description = rs.getString("d.description");
			lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
			created = rs.getTimestamp("d.created").toLocalDateTime();
			
			LOGGER.debug("processResults_MySQL(): afflictionClassId: {}, name: {}, description: {}, lastUpdated: {}, created: {}", afflictionClassId, name, description, lastUpdated, created);
			
			// A second row for one id appears only when the left join matched at least two
			// comments, so the comment columns read in this branch hold values.
			if(ac != null && afflictionClassId == ac.getId()) {
				/**
				 * Another row for the same entry: an additional comment
				 */
				LOGGER.debug("processResults_MySQL(): got additional comment for: {}", ac);
				Comment tmpComment = new Comment(
						rs.getInt("c.commentId"),
						rs.getInt("c.ownerId"),
						"AC", // owner type 
						rs.getDate("c.date").toLocalDate(),
						rs.getString("c.comment"),
						rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c.created").toLocalDateTime()
						);
				LOGGER.debug("processResults_MySQL(): extra comment is: {}", tmpComment);
				/*
				 * We use the constructor that adds a comment to an existing object
				 */
				ac = new AfflictionClass(ac, tmpComment);
			}
			else {
				// The id changed, so the previous object is complete and is stored before a new
				// one is started.
				if(ac != null) {
					toReturn.add(ac);
				}

				// getInt returns 0 for SQL NULL, so wasNull() is what tells a class with no
				// comments apart from a real comment id.
				int tmpCommentId = rs.getInt("c.commentId");
				/**
				 * Got no comment?
				 */
				if(rs.wasNull()) {
					ac = new AfflictionClass(
							afflictionClassId,
							name,
							description,
							lastUpdated,
							created
							);
				}
				else {
					/**
					 * We got a comment
					 */
					Comment tmpComment = new Comment(
							tmpCommentId,
							afflictionClassId,
							"AC", // owner type 
							rs.getDate("c.date").toLocalDate(),
							rs.getString("c.comment"),
							rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
							rs.getTimestamp("c.created").toLocalDateTime()
							);
					LOGGER.debug("processResults_MySQL(): first comment is: {}", tmpComment);
					ac = new AfflictionClass(
							afflictionClassId,
							name,
							description,
							lastUpdated,
							created,
							tmpComment
							);
				}
			}

		}
		
		// The last object is never stored inside the loop, because no later row changes the id, so
		// it is added here.
		if(ac != null) {
			toReturn.add(ac);
		}
		
		LOGGER.traceExit(eMsg);
		return toReturn;
	}
	
	/**
	 * Groups rows the same way as processResults_MySQL, reading class columns by table-qualified
	 * name and comment columns by their c_ alias.
	 */
	private List<AfflictionClass> processResults_hsqldb(ResultSet rs) throws SQLException {
		EntryMessage eMsg = LOGGER.traceEntry("processResults_hsqldb()");
		
		List<AfflictionClass> toReturn = new ArrayList<>();
		
		int afflictionClassId = -1;
		String name = null;
		String description = null;
		LocalDateTime lastUpdated = null;
		LocalDateTime created = null;
		
		AfflictionClass ac = null;
		
		while(rs.next()) {
			afflictionClassId = rs.getInt("afflictionclass.afflictionClassId");
			name = rs.getString("afflictionclass.name");
			description = rs.getString("afflictionclass.description");
			lastUpdated = rs.getTimestamp("afflictionclass.lastUpdated").toLocalDateTime();
			created = rs.getTimestamp("afflictionclass.created").toLocalDateTime();
			
			LOGGER.debug("processResults_hsqldb(): afflictionClassId: {}, name: {}, description: {}, lastUpdated: {}, created: {}", afflictionClassId, name, description, lastUpdated, created);
			
			if(ac != null && afflictionClassId == ac.getId()) {
				/**
				 * Another row for the same entry: an additional comment
				 */
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", ac);
				Comment tmpComment = new Comment(
						rs.getInt("c_commentId"),
						rs.getInt("c_ownerId"),
						"AC", // owner type 
						rs.getDate("c_date").toLocalDate(),
						rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime()
						);
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", tmpComment);
				/*
				 * We use the constructor that adds a comment to an existing object
				 */
				ac = new AfflictionClass(ac, tmpComment);
			}
			else {
				if(ac != null) {
					toReturn.add(ac);
				}

				int tmpCommentId = rs.getInt("c_commentId");
				/**
				 * Got no comment?
				 */
				if(rs.wasNull()) {
					ac = new AfflictionClass(
							afflictionClassId,
							name,
							description,
							lastUpdated,
							created
							);
				}
				else {
					/**
					 * We got a comment
					 */
					Comment tmpComment = new Comment(
							tmpCommentId,
							afflictionClassId,
							"AC", // owner type 
							rs.getDate("c_date").toLocalDate(),
							rs.getString("c_comment"),
							rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
							rs.getTimestamp("c_created").toLocalDateTime()
							);
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", tmpComment);
					ac = new AfflictionClass(
							afflictionClassId,
							name,
							description,
							lastUpdated,
							created,
							tmpComment
							);
				}
			}

		}
		
		if(ac != null) {
			toReturn.add(ac);
		}
		
		LOGGER.traceExit(eMsg);
		return toReturn;
	}
	
	/**
	 * Groups rows the same way as processResults_MySQL, reading the d_ and c_ aliases that
	 * buildSQL_MSSQLServer produces.
	 */
	private List<AfflictionClass> processResults_MSSQLServer(ResultSet rs) throws SQLException {
		EntryMessage eMsg = LOGGER.traceEntry("processResults_MSSQLServer()");
		
		List<AfflictionClass> toReturn = new ArrayList<>();
		
		int afflictionClassId = -1;
		String name = null;
		String description = null;
		LocalDateTime lastUpdated = null;
		LocalDateTime created = null;
		
		AfflictionClass ac = null;
		
		while(rs.next()) {
			afflictionClassId = rs.getInt("d_afflictionClassId");
			name = rs.getString("d_name");
			description = rs.getString("d_description");
			lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
			created = rs.getTimestamp("d_created").toLocalDateTime();
			
			LOGGER.debug("processResults_hsqldb(): afflictionClassId: {}, name: {}, description: {}, lastUpdated: {}, created: {}", afflictionClassId, name, description, lastUpdated, created);
			
			if(ac != null && afflictionClassId == ac.getId()) {
				/**
				 * Another row for the same entry: an additional comment
				 */
				LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", ac);
				Comment tmpComment = new Comment(
						rs.getInt("c_commentId"),
						rs.getInt("c_ownerId"),
						"AC", // owner type 
						rs.getDate("c_date").toLocalDate(),
						rs.getString("c_comment"),
						rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
						rs.getTimestamp("c_created").toLocalDateTime()
						);
				LOGGER.debug("processResults_hsqldb(): extra comment is: {}", tmpComment);
				/*
				 * We use the constructor that adds a comment to an existing object
				 */
				ac = new AfflictionClass(ac, tmpComment);
			}
			else {
				if(ac != null) {
					toReturn.add(ac);
				}

				int tmpCommentId = rs.getInt("c_commentId");
				/**
				 * Got no comment?
				 */
				if(rs.wasNull()) {
					ac = new AfflictionClass(
							afflictionClassId,
							name,
							description,
							lastUpdated,
							created
							);
				}
				else {
					/**
					 * We got a comment
					 */
					Comment tmpComment = new Comment(
							tmpCommentId,
							afflictionClassId,
							"AC", // owner type 
							rs.getDate("c_date").toLocalDate(),
							rs.getString("c_comment"),
							rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
							rs.getTimestamp("c_created").toLocalDateTime()
							);
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", tmpComment);
					ac = new AfflictionClass(
							afflictionClassId,
							name,
							description,
							lastUpdated,
							created,
							tmpComment
							);
				}
			}

		}
		
		if(ac != null) {
			toReturn.add(ac);
		}
		
		LOGGER.traceExit(eMsg);
		return toReturn;
	}
	
	/**
	 * Empties the shared cache and marks it invalid and incomplete, so the next fetch() or
	 * toJson() reloads from the database, for every lister.
	 */
	void clear() {
		MySQLCache.cacheAfflictionClass.clear();
		MySQLCache.invalidAfflictionClass = true;
		MySQLCache.completeAfflictionClass = false;
	}
	
	/**
	 * Appends ids after any already added. The array grows when idNext plus the new count reaches
	 * its length, by that count plus 10: length 10, idNext 8 and 3 new ids give length 23. useId
	 * is set even when no ids are passed, and fetch() then returns an empty list.
	 */
	AfflictionClassListerXX id(int... afflictionClassId) {
		this.useId = true;
		
		if((this.idNext + afflictionClassId.length) >= this.idList.length) {
			this.idList = Arrays.copyOf(this.idList, this.idList.length + afflictionClassId.length + 10);
		}
		
		for(int i: afflictionClassId) {
			this.idList[this.idNext++] = i;
		}
		
		return this;
	}

	@Override
	public IAfflictionClassLister name(String... nameStrings) {
		if(nameStrings == null) {
			return this;
		}
		
		if(nameStrings.length == 0) {
			return this;
		}
		
		this.useName = true;
		
		if((this.nameNext + nameStrings.length) >= this.nameList.length) {
			this.nameList = Arrays.copyOf(this.nameList, this.nameList.length + nameStrings.length + 10);
		}
		
		for(String name: nameStrings) {
			this.nameList[this.nameNext++] = name;
		}
		
		return this;
	}

	@Override
	public IAfflictionClassLister afflictionClass(IAfflictionClass... afflictionClasses) {
		if(afflictionClasses == null) {
			return this;
		}
		
		if(afflictionClasses.length == 0) {
			return this;
		}
		
		int[] idArray = new int[afflictionClasses.length];
		int count = 0;
		

		for(int i = 0; i < afflictionClasses.length; i++) {
			if(afflictionClasses[i] != null) {
				Integer key = afflictionClasses[i].getKey();
				
				if(key != null) {
					idArray[count++] = key;
				}
			}
		}

		if(count == 0) {
			return this;
		}
		
		int[] id = Arrays.copyOf(idArray, count);
		
		return this.id(id);
	}

	@Override
	public IAfflictionClassLister afflictionClass(List<IAfflictionClass> afflictionClasses) {
		if(afflictionClasses == null) {
			return this;
		}
		
		if(afflictionClasses.isEmpty()) {
			return this;
		}

		return this.afflictionClass(afflictionClasses.toArray(new IAfflictionClass[] {}));
	}
	/**
	 * Writes every cached affliction class to AfflictionClass.json in loc, overwriting any
	 * existing file, with a JsonMode/JsonNBClass wrapper around the array. An IOException is
	 * logged and passed on, so the caller is told that the write failed.
	 */
	void toJson(JsonBuilderFactory jbf, JsonWriterFactory jwf, File loc) throws GNDBException {
		
		/**
		 * If we've not loaded &c
		 */
		
		if(MySQLCache.invalidAfflictionClass) {
			// load() does not clear the invalid flag, so a later fetch() still sees it set and
			// calls load() again.
			this.load();
		}
		
		/**
		 * Build the array
		 */
		
		JsonArrayBuilder objArray = jbf.createArrayBuilder();
		
		/*
		 * Don't need to worry about sorting, just write out the cache.
		 */
		for(IAfflictionClass iac: MySQLCache.cacheAfflictionClass.values()) {
			// The cast relies on every cached value being an AfflictionClass. Any other
			// IAfflictionClass type in the cache would throw ClassCastException here.
			objArray.add(((AfflictionClass) iac).toJson(jbf));
		}
		
		JsonObjectBuilder wrapperBuilder = jbf.createObjectBuilder();
		wrapperBuilder.add("JsonMode", "DUMP");
		wrapperBuilder.add("JsonNBClass", "AfflictionClass");
		wrapperBuilder.add("values", objArray);
		
		// The false argument opens the file to overwrite rather than append, and
		// try-with-resources closes the writer once the object is written.
		try(JsonWriter tablesWriter = jwf.createWriter(new FileWriter(new File(loc, "AfflictionClass.json"), false))) {
			tablesWriter.writeObject(wrapperBuilder.build());
		} catch (IOException ioe) {
			LOGGER.error("toJSON(): IOException: ", ioe);
			throw new GNDBException(ioe);
		}

		return;
	}

}
