package uk.co.ixvotro.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAffliction;
import uk.co.ixvotro.spi.IAfflictionBuilder;
import uk.co.ixvotro.spi.IAfflictionClass;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * A class implementing {@link IAfflictionBuilder}
 * @see IAfflictionBuilder
 */
final class AfflictionBuilder implements IAfflictionBuilder {

	private static final Logger LOGGER = LogManager.getLogger();
	private IAffliction oldInstance;
	private boolean newInstance;
	/**
	 * Always false here, so save() and needSave() depend only on field and comment changes.
	 */
	private boolean changedAncestor = false; // Afflictions don't have ancestors, so this will remain false
	private int id;
	private Integer afflictionClassId;
	private boolean changedAfflictionClassId;
	private String name;
	private boolean changedName;
	private String description;
	private boolean changedDescription;
	private LocalDateTime lastUpdated;
	private LocalDateTime created;
	private boolean somethingChanged;
	private boolean changedComments;
	private DBCommentHandler commentHandler;

	/**package*/ AfflictionBuilder() {
		// Starts a builder for a new affliction.
		this(null);		
	}

	/**package*/ AfflictionBuilder(IAffliction currVal) {
		LOGGER.traceEntry("constructor(): oldVal={}", currVal);
		// initialise all the flags to default values
		somethingChanged = false;
		changedComments = false;
		afflictionClassId = null;
		changedAfflictionClassId = false;
		name = null;
		changedName = false;
		description = null;
		changedDescription = false;
		changedAncestor = false;
		lastUpdated = null;
		created = null;
		// A non-null Integer key marks a row already in the database, and the builder will update
		// it; anything else is treated as a new affliction with id -1 until doInsert assigns one.
		if (currVal != null && currVal.getKey() != null) {
			if (currVal.getKey() instanceof Integer)	{
				// key of the object in the cache !
				newInstance = false;
				oldInstance = currVal;
				// The concrete Affliction exposes the class id directly; other implementations are
				// read through the interface, taking the class key from the related class object.
				if (currVal instanceof Affliction) {
					// get all the values from the oldVal
					Affliction a = (Affliction)currVal;
					this.id = a.getId();
					this.afflictionClassId = a.getAfflictionClassId();
					this.name = a.getName();
					this.description = a.getDescription().orElse(null);
					this.lastUpdated = a.getLastUpdated();
					this.created = a.getCreated();
				} else {
					// some other implementation, so get the values through the interface
					// it can be Null at this point, so check anyway !
					Integer key = currVal.getKey();
					if (key == null) return;
					
					if (key instanceof Integer) {
						this.id = key;
					}
					// now we grab the values
					Object objValue;
					objValue = currVal.getAfflictionClass().orElse(null);
					if (objValue == null) {
						this.afflictionClassId = null;
					} else {
						this.afflictionClassId = ((IAfflictionClass)objValue).getKey();
					}

					objValue = currVal.getName();
					this.name = objValue == null ? null : objValue.toString();

					objValue = currVal.getDescription().orElse(null);
					this.description = objValue == null ? null : objValue.toString();

					objValue = currVal.getLastUpdated();
					this.lastUpdated = (LocalDateTime)objValue;

					objValue = currVal.getCreated();
					this.created = (LocalDateTime)objValue;						
				}

				// Now pick up the comments
				commentHandler = new DBCommentHandler(NotebookEntryType.AFFLICTION, id);

			} else {
				// key is not an Integer, so treat this as a new instance
				this.id = -1;
				commentHandler = new DBCommentHandler(NotebookEntryType.AFFLICTION);
				newInstance = true;
				oldInstance = null;
			}
		} else {
			// oldVal is null or the key is null - either way this is a new instance
			this.id = -1;
			commentHandler = new DBCommentHandler(NotebookEntryType.AFFLICTION);
			newInstance = true;
			oldInstance = null;
		}
		LOGGER.traceExit();			
	}	


	IAfflictionBuilder afflictionClassId(int afid) {
		LOGGER.traceEntry("afflictionClassId(): oldVal={}, newVal={}", this.afflictionClassId, afid);
		// Setting the same class id again is a no-op so that no change flag is raised and save()
		// writes nothing.
		if (this.afflictionClassId != null && this.afflictionClassId.intValue() == afid) {
			return this;
		} else {
			this.afflictionClassId = afid;
			changedAfflictionClassId = true;
			somethingChanged = true;
		}
		LOGGER.traceExit();
		return this;
	}


	@Override
	public IAfflictionBuilder afflictionClass(IAfflictionClass a) {
		LOGGER.traceEntry("afflictionClass(): oldVal={}, newVal={}", afflictionClassId, a);
		if (a == null && afflictionClassId == null) {
			return this;
		}
		// Comparison is by key, so passing a different object for the same class does not mark a
		// change.
		if (a != null && afflictionClassId != null && afflictionClassId.equals(a.getKey())) {
			return this;
		}

		if (a == null) {
			afflictionClassId = null;
		} else {
			afflictionClassId = a.getKey();
		}
		changedAfflictionClassId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;			
	}


	@Override
	public boolean isNameDuplicate(String name) throws GNDBException {
		final EntryMessage msg = LOGGER.traceEntry("isNameDuplicate({})", name);

		if (name == null || name.isBlank()) {
			return false;
		}
		
		// when we are altering it is valid to change other characteristics without changing the name, or to change it to the same
		// thing, so it cannot be checked for duplication
		if (newInstance == false && changedName == false) {
			return false;
		}

		// this the name may be changed but to the same as we already hold, so cannot check for duplication
		if (newInstance == false && name.equals(oldInstance.getName())) {
			return false;
		}

		String qry = null;
		int dups = 0;
		try {
			// Each dialect returns a single row with a truthy numvals; hsqldb needs a FROM clause,
			// supplied by a one-row VALUES table, and SQL Server has no boolean EXISTS in a select
			// list, hence the CASE.
			switch (DBConnection.DB_IN_USE) {
			case MariaDB: case MySQL:
				qry = "select exists (select 1 from affliction where name = ? ) as numvals";
				break;
			case hsqldb:
				qry = "select exists (select 1 from affliction where name = ? ) as numvals from (values(99))";
				break;
			case MSSQLServer:
				qry = "select CASE WHEN EXISTS (select 1 from affliction where name = ? ) THEN 1 ELSE 0 END as numvals";
				break;
			default:
				LOGGER.error("isNameDuplicate(): no known rdbms");
				throw new GNDBException(new IllegalStateException("AfflictionBuilder: isNameDuplicate(): no known RDBMS"));
			}
			LOGGER.debug("isNameDuplicate(): query: {}", qry);

			try (Connection conn = DBConnection.getConnection();
					PreparedStatement stmt = conn.prepareStatement(qry)) {

				LOGGER.debug("isNameDuplicate(): setParam 1: {}", name);
				stmt.setString(1, name);

				ResultSet rs = stmt.executeQuery();
				rs.next();
				// getBoolean reads both the MySQL/hsqldb boolean and the SQL Server 0/1 integer.
				dups = rs.getBoolean("numvals") ? 1 : 0;
				LOGGER.debug("isNameDuplicate(): result: {}", dups == 1);

				stmt.close();
			}				
		} catch (SQLException e) {
			// wrap and throw 
			LOGGER.error("isNameDuplicate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		} 

		return LOGGER.traceExit(msg, dups == 1);
	}


	@Override
	public IAfflictionBuilder name(String name) throws IllegalArgumentException, GNDBException {
		LOGGER.traceEntry("name(): oldVal={}, newVal={}", this.name, name);
		
		// minimum test required not trying to make it null
		if (name == null) {
			return this;
		}

		// no point making a change if we already hold the name
		if (name.equals(this.name)) {
			return this;
		} 
		
		this.name = name;
		changedName = true;
		somethingChanged = true;

		LOGGER.traceExit();
		return this;			
	}

	@Override
	public IAfflictionBuilder description(String description) {
		LOGGER.traceEntry("description(): oldVal={}, newVal={}", this.description, description);
		
		// no null or blank test
		if (description == null && this.description == null) {
			return this;
		}

		// no point if it is the same as previously
		if (description != null && this.description != null && description.equals(this.description)) {
			return this;
		}

		this.description = description;
		changedDescription = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;			
	}

	@Override
	public IAfflictionBuilder addComment(String... comments) {
		LOGGER.traceEntry("addComment[array]()");
		// The change flag is copied from the handler after every comment operation, so it reflects
		// the handler's net state.
		commentHandler.addComment(comments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	@Override
	public IAfflictionBuilder addComment(List<String> comments) {
		LOGGER.traceEntry("addComment<list>()");
		commentHandler.addComment(comments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	IAfflictionBuilder deleteComment(int... comments) {
		LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(comments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	@Override
	public IAfflictionBuilder deleteComment(IComment... comments) {
		final EntryMessage msg = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(comments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(msg);
		return this;
	}

	@Override
	public IAfflictionBuilder deleteComment(List<IComment> comments) {
		final EntryMessage msg = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(comments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(msg);
		return this;
	}

	@Override
	public IAfflictionBuilder changeComment(IComment comment, String text) {
		final EntryMessage msg = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(comment, text);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(msg);
		return this;
	}

	@Override
	public IAfflictionBuilder changeComment(IComment comment, LocalDate date) {
		final EntryMessage msg = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(comment, date);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(msg);
		return this;
	}

	@Override
	public IAfflictionBuilder changeComment(IComment comment, LocalDate date, String text) {
		final EntryMessage msg = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(comment, date, text);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(msg);
		return this;
	}


	@Override
	public IAffliction save() throws GNDBException {
		EntryMessage msg = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}",
				somethingChanged, newInstance, changedComments, changedAncestor);
		// With no pending change and an existing instance, nothing is written and the cached
		// object is returned as it stands.
		if (somethingChanged == false && this.newInstance == false && changedComments == false && changedAncestor == false) {
			LOGGER.traceExit("nothing changed");
			return MySQLCache.cacheAffliction.get(id);
		}
		if (this.newInstance) {
			doInsert();
		} else {
			if (somethingChanged) {
				doUpdate();
			}
		}

		// Now deal with comments, 
		if (changedComments) {
			commentHandler.setParentId(id);
			commentHandler.save();
		}

		// we have done something so purge the oldVal from the cache !!
		if (this.newInstance == false && (somethingChanged || changedComments)) {
			MySQLCache.cacheAffliction.remove(id);
		}

		// The fetch repopulates the cache for this id, so the following get returns the freshly
		// read object rather than the old one.
		new AfflictionLister().id(id).fetch();		
		IAffliction newInstance = MySQLCache.cacheAffliction.get(id);
		// Tells holders of the previous object that it has been superseded by the reloaded one.
		if (oldInstance != null) {
			oldInstance.flagReplaced(newInstance);
		}

		// if we have changed the affliction class Id then deal with that
		if (this.newInstance) {
			if (changedAfflictionClassId && afflictionClassId != null) {
				MySQLCache.cacheAfflictionClass.get(afflictionClassId).flagChildAdded(newInstance);
			}
		} else {
			if (changedAfflictionClassId) {
				if (oldInstance != null) {
					oldInstance.getAfflictionClass().ifPresent(obj -> {
						MySQLCache.cacheAfflictionClass.get(obj.getKey()).flagChildDeleted(oldInstance);
					});
				}
				newInstance.getAfflictionClass().ifPresent(obj -> {
					MySQLCache.cacheAfflictionClass.get(obj.getKey()).flagChildAdded(newInstance);
				});
			}
		}


		// reset all the flags
		this.oldInstance = newInstance;
		this.newInstance = false;
		this.somethingChanged = false;
		this.changedComments = false;
		this.changedAncestor = false;
		this.changedAfflictionClassId = false;
		this.changedName = false;
		this.changedDescription = false;
		
		LOGGER.traceExit(msg);
		return newInstance;			
	}

	@Override
	public boolean needSave() {
		return  somethingChanged || changedComments || changedAncestor;
	}


	@Override
	public boolean canSave() {
		LOGGER.traceEntry("canSave(): newInstance={}", this.newInstance);
		
		// stupid question if nothing has changed
		if (needSave() == false && this.newInstance == false) {
			// With nothing to save on an existing instance, saving is trivially possible and no
			// database check is made. A new instance is always inserted, so it is always checked.
			return true;
		}		

		// Name must be set
		if (name == null || name.isEmpty()) {
			LOGGER.debug("name not set");
			return false;				
		}

		// try and check for duplication - internal catches the new instance/ no change/ name not altered
		// if we get an error (SQLException caught and wrapped) it is rethrown as an IllegalArgumentException
		try {
			// isNameDuplicate returns false for an unchanged or unaltered name, so an existing row
			// is not rejected for matching itself.
			if (isNameDuplicate(name)) {
				LOGGER.debug("AfflictionBuilder: canSave(): {} already exists", name);
				return false;				
			}
		} catch (GNDBException e) {
			// A database failure during the duplicate check is reported as an
			// IllegalArgumentException, not as GNDBException.
			throw LOGGER.throwing(Level.DEBUG, new IllegalArgumentException("AfflictionBuilder: name: " + name + " already exists"));
		}

		return true;
	}

	@Override
	public boolean canDelete() throws GNDBException {
		final EntryMessage msg = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);

		// A builder that has never been saved has no row to delete.
		if (newInstance) {
			return LOGGER.traceExit(msg, false);
		}

		// otherwise, check that nothing refers to this affliction
		int errorCode = 0;
		boolean readValue;
		try (Connection conn = DBConnection.getConnection();
				Statement stmt = conn.createStatement();) {
			String query;

			// The three checks run in turn and stop at the first reference found: affliction
			// events, husbandry records using it as terminal affliction, and review references.
			// Any one of them blocks deletion.
			switch (DBConnection.DB_IN_USE) {
			case MariaDB: case MySQL:
				// MySQL syntax
				query = "select exists (select 1 from afflictionevent where afflictionId = " + id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from afflictionevent where afflictionId = " + id + ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from afflictionevent where afflictionId = " + id + ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("AfflictionBuilder: canDelete(): no known RDBMS"));
			}
			LOGGER.debug("canDelete(): query: {}", query);

			ResultSet rs = stmt.executeQuery(query);
			rs.next();
			// should have exactly one row returned with a flag in field fred (see query)
			readValue = (errorCode != 0) || rs.getBoolean("fred");
			rs.close();
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			if (readValue) {
				// is a parent of events
				return LOGGER.traceExit(msg, false);
			}

			// --------------------------------------------------------

			switch (DBConnection.DB_IN_USE) {
			case MariaDB: case MySQL:
				// MySQL syntax
				query = "select exists (select 1 from husbandry where terminalAfflictionId = " + id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from husbandry where terminalAfflictionId = " + id + ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from husbandry where terminalAfflictionId = " + id + ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("AfflictionBuilder: canDelete(): no known RDBMS"));
			}
			LOGGER.debug("canDelete(): query: {}", query);

			rs = stmt.executeQuery(query);
			rs.next();
			// should have exactly one row returned with a flag in field fred (see query)
			readValue = (errorCode != 0) || readValue || rs.getBoolean("fred");
			rs.close();
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			if (readValue) {
				// is a terminal affliction of some husbandry log
				return LOGGER.traceExit(msg, false);
			}

			// --------------------------------------------------------

			switch (DBConnection.DB_IN_USE) {
			case MariaDB: case MySQL:
				// MySQL syntax
				query = "select exists (select 1 from reviewreferences where afflictionId = " + id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from reviewreferences where afflictionId = " + id + ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from reviewreferences where afflictionId = " + id + ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("AfflictionBuilder: canDelete(): no known RDBMS"));
			}
			LOGGER.debug("canDelete(): query: {}", query);

			rs = stmt.executeQuery(query);
			rs.next();
			// should have exactly one row returned with a flag in field fred (see query)
			readValue = (errorCode != 0) || readValue || rs.getBoolean("fred");
			rs.close();
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			if (readValue) {
				// is a reviewed affliction
				return LOGGER.traceExit(msg, false);
			}

			stmt.close();

		} catch (SQLException e) {
			LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}

		// if we get here then we could delete it
		return LOGGER.traceExit(msg, !readValue);
	}

	@Override
	public void delete() throws GNDBException {
		EntryMessage msg = LOGGER.traceEntry("delete(): newInstance={}", newInstance);

		if (newInstance) {
			return;
		}

		if (!canDelete()) {
			return;
		}

		int errorCode = 0;
		String query = "delete from affliction where afflictionId = " + id;
		LOGGER.debug("delete(): query: {}", query);
		int rows = 0;
		try (Connection conn = DBConnection.getConnection();
				Statement stmt = conn.createStatement();) {

			rows = stmt.executeUpdate(query);
			LOGGER.debug("delete(): result: {}", rows);

			// Comments are removed only if the affliction row was actually deleted; they are
			// matched by owner id and the owner type 'AF'.
			if (rows > 0) {
				// now remove the comments belonging to this affliction
				query = "delete from comment where ownerId = " + id + " and ownerType = 'AF'";
				int j = stmt.executeUpdate(query);
				LOGGER.debug("delete() comments: result: {}", j);
			}

			stmt.close();
		} catch (SQLException e) {
			// wrap and throw 
			LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		} 

		// rows is 0 when the row was already gone, in which case the cache and parent class are
		// left untouched.
		if (rows > 0) {
			// We didn't exception out, so we can assume the delete worked.
			// We have to get rid of the object in the parents list of children.
			oldInstance.flagDeleted();
			MySQLCache.cacheAffliction.remove(id);
			oldInstance.getAfflictionClass().ifPresent(obj -> {
				MySQLCache.cacheAfflictionClass.get(obj.getKey()).flagChildDeleted(oldInstance);
			});
		}

		oldInstance = null;
		
		LOGGER.traceExit(msg);
		return;			
	}

	private void doUpdate() throws GNDBException {
		EntryMessage msg = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);

		if (newInstance) {
			return;
		}

		if (!somethingChanged) {
			return;
		}

		StringBuilder qry = new StringBuilder();
		qry.append("update affliction set ");

		// add the fields that have been changed
		if (changedAfflictionClassId) {
			qry.append("afflictionClassId = ?, ");
		}
		if (changedName) {
			qry.append("name = ?, ");
		}
		if (changedDescription) {
			qry.append("description = ?, ");
		}

		// Every path into doUpdate has somethingChanged set, and any setter that sets it also sets
		// one of the three column flags, so at least one "x = ?, " was appended and trimming two
		// characters leaves a valid SET list. A change flag with no column here would produce
		// "update affliction se where ...".
		qry.delete(qry.length() - 2, qry.length()); // lose the last ', '
		qry.append(" where afflictionId = ").append(id);

		LOGGER.debug("doUpdate(): query={} ", qry.toString());

		try (Connection conn = DBConnection.getConnection();
				PreparedStatement stmt = conn.prepareStatement(qry.toString())) {
			// JDBC uses 1-based indexing for parameters

			int i = 1;

			if (changedAfflictionClassId) {
				if (afflictionClassId == null) {
					LOGGER.debug("doUpdate(): param {} null", i);
					stmt.setNull(i++, java.sql.Types.INTEGER);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", i, afflictionClassId);
					stmt.setInt(i++, afflictionClassId);
				}
			}
			if (changedName) {
				LOGGER.debug("doUpdate(): param {}={}", i, name);
				stmt.setString(i++, name);
			}
			if (changedDescription) {
				if (description == null) {
					LOGGER.debug("doUpdate(): param {} null", i);
					stmt.setNull(i++, java.sql.Types.VARCHAR);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", i, description);
					stmt.setString(i++, description);
				}
			}

			stmt.executeUpdate();
		} catch (SQLException e) {
			// wrap and throw 
			LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());			
		}

		LOGGER.traceExit(msg);
	}

	private void doInsert() throws GNDBException {
		EntryMessage msg = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);

		if (newInstance == false)
			return;

		// canSave also runs the duplicate-name check, so an insert with a name already in the
		// table fails here with IllegalStateException.
		if (this.canSave() == false) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));

		}	

		// create a complete parametrised insert statement according to what is set
		// name is mandatory
		if (changedName == false) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("AfflictionBuilder: doInsert(): name unspecified"));

		}
		StringBuilder qry = new StringBuilder("insert into affliction (");

		// name is mandatory so that goes in any case ...

		qry.append("name, ");

		if (changedAfflictionClassId) {
			qry.append("afflictionClassId, ");
		}

		if (changedDescription) {
			qry.append("description, ");
		}

		// Replaces the trailing ", " of the column list with ") values (". name is always first,
		// so with no other flags set this gives "insert into affliction (name) values (?)".
		qry.replace(qry.length() - 2, qry.length(), ") values (");
		qry.append("?, ");
		// Placeholders must be appended in the same order as the columns above (name,
		// afflictionClassId, description), and the setXxx calls below must follow that order too;
		// reordering one without the others binds values to the wrong columns.
		if (changedAfflictionClassId) {
			qry.append("?, ");
		}

		if (changedDescription)	{
			qry.append("?, ");
		}

		qry.replace(qry.length() - 2, qry.length(), ")");

		LOGGER.debug("doInsert(): query={}", qry.toString());

		int newId;
		try (Connection conn = DBConnection.getConnection();
				PreparedStatement stmt = conn.prepareStatement(qry.toString(), Statement.RETURN_GENERATED_KEYS)) {
			// JDBC uses one-based indexing for the parameters
			
			// no Id as it is autonumbering
			int i = 1;

			LOGGER.debug("doInsert(): param {}={}", i, name);
			stmt.setString(i++, name);

			if (changedAfflictionClassId) {
				if (afflictionClassId == null) {
					LOGGER.debug("doInsert(): param {} null", i);
					stmt.setNull(i++, java.sql.Types.INTEGER);
				} else {
					LOGGER.debug("doInsert(): param {}={}", i, afflictionClassId);
					stmt.setInt(i++, afflictionClassId);
				}
			}
			if (changedDescription) {
				if (description == null) {
					LOGGER.debug("doInsert(): param {} null", i);
					stmt.setNull(i++, java.sql.Types.VARCHAR);
				} else {
					LOGGER.debug("doInsert(): param {}={}", i, description);
					stmt.setString(i++, description);
				}
			}

			stmt.executeUpdate();

			// pick up the generated key
			ResultSet rs = stmt.getGeneratedKeys();
			// Exactly one row is inserted, so the single generated key is the new afflictionId.
			rs.next();

			newId = rs.getInt(1);
			LOGGER.debug("doInsert(): newId: {}", newId);
		} catch (SQLException e) {
			// wrap and throw 
			LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}

		// The new id is needed by save() to attach comments and to refetch the row into the cache.
		this.id = newId;

		LOGGER.traceExit(msg);
		return;
	}

	/**
	 * This must be used only for JSON processing.
	 */
	/**package*/ void doJsonInsert(Affliction newVal) throws GNDBException {
		EntryMessage msg = LOGGER.traceEntry("doJsonInsert(): newVal={}", newVal);

		int newId = newVal.getId();
		// create a complete parameterised insert statement 
		StringBuilder qry = new StringBuilder("insert into affliction ("); 
		// An id > 0 from the JSON value is written as a literal into the column and values lists,
		// so the row keeps that id; an id <= 0 lets the database assign one.
		if (newVal.getId() > 0) {
			qry.append("afflictionId, ");
		}
		qry.append("afflictionClassId, ");
		qry.append("name, ");
		qry.append("description, ");
		qry.append("lastUpdated, ");
		qry.append("created, ");
		qry.replace(qry.length() - 2, qry.length(), ")");

		// When an explicit afflictionId is supplied, hsqldb needs "overriding system value" to
		// accept a value for the identity column; the other databases take it directly or via
		// IDENTITY_INSERT below.
		if (newVal.getId() > 0 && DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
			qry.append(" overriding system value ");
		}

		qry.append(" values (");
		if (newVal.getId() > 0)	{
			qry.append(newVal.getId()).append(", ");
		}
		qry.append("?, ");
		qry.append("?, ");
		qry.append("?, ");
		qry.append("?, ");
		qry.append("?, ");
		qry.replace(qry.length() - 2, qry.length(), ")");

		LOGGER.debug("doJsonInsert(): query={}", qry.toString());

		try (Connection conn = DBConnection.getConnection();
				PreparedStatement stmt = conn.prepareStatement(qry.toString(), Statement.RETURN_GENERATED_KEYS)) {

			int i = 1;

			if (newVal.getAfflictionClassId() == null) {
				LOGGER.debug("doJsonInsert(): param {} null", i);
				stmt.setNull(i++, java.sql.Types.INTEGER);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", i, newVal.getAfflictionClassId());
				stmt.setInt(i++, newVal.getAfflictionClassId());
			}

			LOGGER.debug("doJsonInsert(): param {}={}", i, newVal.getName());
			stmt.setString(i++, newVal.getName());

			if (newVal.getDescription().isPresent() == false) {
				LOGGER.debug("doJsonInsert(): param {} null", i);
				stmt.setNull(i++, java.sql.Types.VARCHAR);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", i, newVal.getDescription().get());
				stmt.setString(i++, newVal.getDescription().get());
			}

			LOGGER.debug("doJsonInsert(): param {}={}", i, newVal.getLastUpdated());
			stmt.setTimestamp(i++, Timestamp.valueOf(newVal.getLastUpdated()));

			LOGGER.debug("doJsonInsert(): param {}={}", i, newVal.getCreated());
			stmt.setTimestamp(i++, Timestamp.valueOf(newVal.getCreated()));

			// SQL Server rejects explicit values for an identity column unless IDENTITY_INSERT is
			// on for the table; it is switched on here on the same connection, before
			// executeUpdate, and off again afterwards.
			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer && newVal.getId() > 0) {
				conn.createStatement().execute("SET IDENTITY_INSERT affliction ON");				
			}

			stmt.executeUpdate();

			// we will have auto-generated an identity/id if this one is new ...
			// need to do this so we pick up the generated id
			if (newId <= 0)	{
				ResultSet rs = stmt.getGeneratedKeys();
				rs.next();
				newId = rs.getInt(1);
				LOGGER.debug("doJsonInsert(): currId: {}", newId);
			}

			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				conn.createStatement().execute("SET IDENTITY_INSERT affliction OFF");				
			}

			// now handle any added comments - we need to create a comment builder to do this
			if (newVal.getComments().isEmpty() == false) {
				CommentBuilder cbd = new CommentBuilder(NotebookEntryType.AFFLICTION, newId);
				cbd.doJsonInsert(newVal.getComments(), conn);
			}
		} catch (SQLException e) {
			// wrap and throw 
			LOGGER.error("doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}

		LOGGER.traceExit(msg);
	}

	/**
	 * No ancestors for an affliction
	 * @see uk.co.ixvotro.spi.IAfflictionBuilder#hasAncestor()
	 */
	@Override
	public boolean hasAncestor() throws GNDBException {		
		return false;
	}

	@Override
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
		return StoryLineTree.emptyTree();
	}

	/**
	 * no ancestors so cannot be added
	 * @see uk.co.ixvotro.spi.IAfflictionBuilder#ancestor(uk.co.ixvotro.spi.IPurchaseItem)
	 */
	@Override
	public IAfflictionBuilder ancestor(IPurchaseItem purid) throws GNDBException {
		return this;
	}


	@Override
	public IAfflictionBuilder ancestor(IGroundwork ground) throws GNDBException {
		return this;
	}


	@Override
	public IAfflictionBuilder ancestor(IAfflictionEvent ae) throws GNDBException {
		return this;
	}


	@Override
	public IAfflictionBuilder ancestor(IHusbandry husbandid) throws GNDBException {
		return this;
	}


	@Override
	public IAfflictionBuilder ancestor(ISaleItem sale) throws GNDBException {
		return this;
	}

	@Override
	public boolean hasDescendant() throws GNDBException {
		return false;
	}

	@Override
	public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException {		
		return StoryLineTree.emptyTree();
	};

	@Override
	public boolean addDescendant(IPurchaseItem item) throws GNDBException {
		return false;
	}


	@Override
	public boolean addDescendant(IGroundwork ground) throws GNDBException {
		return false;
	}


	@Override
	public boolean addDescendant(IAfflictionEvent event) throws GNDBException {
		return false;
	}


	@Override
	public boolean addDescendant(IHusbandry husbandry) throws GNDBException {
		return false;
	}


	@Override
	public boolean addDescendant(ISaleItem item) throws GNDBException {
		return false;
	}
}
