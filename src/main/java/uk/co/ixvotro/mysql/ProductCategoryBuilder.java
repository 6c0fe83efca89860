/*
 * Stages changes to one product category and writes them to the productcategory table through
 * JDBC, then refreshes the shared MySQLCache. A builder made from nothing marks an insert, while
 * one made from an existing category copies its fields and marks an update. Each setter records
 * its change in a per-field flag and in the overall somethingChanged flag. save() picks insert or
 * update from those flags, passes pending comment edits to a DBCommentHandler, reloads the row
 * through ProductCategoryLister and tells the old instance it was replaced. Deletion first asks
 * the database whether any product row still uses the category, and doJsonInsert writes a fully
 * populated category, keeping its id when positive.
 */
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
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IProductCategory;
import uk.co.ixvotro.spi.IProductCategoryBuilder;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Setters change this builder's own state and return it so calls can be chained; after save() the
 * flags are cleared and the saved copy becomes the base for further edits and deletes.
 */
final class ProductCategoryBuilder implements IProductCategoryBuilder {
	private static final Logger LOGGER = LogManager.getLogger();

	// a cache item was passed in, so we are updating that
	private IProductCategory oldInstance = null;

	// do insert or do update
	private boolean newInstance;
	
	private boolean changedAncestor = false;
	
	/**
	 * Holds -1 for a new instance until doInsert stores the generated key; otherwise it is the key
	 * of the copied category.
	 */
	private int id;

	private String name;
	private boolean changedName = false;

	private String description;
	private boolean changedDescription = false;

	private boolean plantLike = false;
	private boolean changedPlantLike = false;
	
	private LocalDateTime lastUpdated;
	private LocalDateTime created;
	
	/**
	 * Covers only the name, description and plantLike fields; comment edits are tracked apart in
	 * changedComments, so an update statement is issued only for field edits.
	 */
	private boolean somethingChanged = false;
	private boolean changedComments = false;
	
	// keeps track of comment lifecycle
	private DBCommentHandler commentHandler;

	
	/* Constructors allow:
	 * <ol>
	 * <li>a new instance</li>
	 * <li>a copy-edit of the old instance</li></ol>
	 */
	
	ProductCategoryBuilder() {
		this(null);
	} // ctor()
	
	ProductCategoryBuilder(IProductCategory oldVal) {
		LOGGER.traceEntry("constructor(): oldVal={}", oldVal);
		// A null source, a null key or a key that is not an Integer all give a new-instance
		// builder with no old instance to notify on save.
		if (oldVal == null 
			|| oldVal.getKey() == null
			|| !(oldVal.getKey() instanceof Integer) ) {
			newInstance = true;
			oldInstance = null;
			id = -1;
			commentHandler = new DBCommentHandler(NotebookEntryType.PRODUCTCATEGORY);
		} else {
			newInstance = false;
			oldInstance = oldVal;
			// The concrete ProductCategory gives its id through getId(), any other implementation
			// through its Integer key; both branches copy the same fields, turning an empty
			// description into null.
			if (oldVal instanceof ProductCategory) {
				ProductCategory oldInstanceImpl  = (ProductCategory) oldVal;
				id = oldInstanceImpl .getId();
				name = oldInstanceImpl.getName();
				description = oldInstanceImpl.getDescription().orElse(null);
				plantLike = oldInstanceImpl.isPlantLike();
				lastUpdated = oldInstanceImpl.getLastUpdated();
				created = oldInstanceImpl.getCreated();
			} else {
				Integer key = oldVal.getKey();
				if (key == null) return;
				id = key.intValue();
				name = oldVal.getName();
				description = oldVal.getDescription().orElse(null);
				plantLike = oldVal.isPlantLike();
				lastUpdated = oldVal.getLastUpdated();
				created = oldVal.getCreated();
			}
			// The handler gets the id so comments attach to this owner; the new-instance handler
			// has no id yet and receives one in save() through setParentId.
			commentHandler = new DBCommentHandler(NotebookEntryType.PRODUCTCATEGORY, id);
			LOGGER.traceExit();
		}
	} // ctor


	@Override
	public boolean isNameDuplicate(String testName) throws GNDBException {
		// Null or blank names are never reported as duplicates; canSave rejects an empty name
		// itself before calling this.
		if (testName == null || testName.isBlank()) return false;
		
		// An existing category whose name is unchanged, or was set back to the stored name, cannot
		// collide with itself, so the database is not consulted.
		if (!newInstance && !changedName) return false;
		if (!newInstance && testName.equals(oldInstance.getName())) return false;

		// is it in the cache?
		new ProductCategoryLister().load();
		// Loads every category into the cache first, then compares names with String.equals, so
		// the test is case-sensitive: with "Seeds" stored, testName "seeds" gives false.
		return MySQLCache.cacheProductCategory.values().stream()
				.anyMatch(x -> testName.equals(x.getName()));
		
	} // isNameDuplicate

	
	@Override
	public IProductCategoryBuilder name(String newVal) throws IllegalArgumentException, GNDBException {
		LOGGER.traceEntry("name(): oldVal={}, newVal={}", name, newVal);
		// Null means leave the name alone, so a name cannot be cleared here; an equal value sets
		// no flags.
		if (newVal == null) return this;
		if (newVal.equals(name)) return this;
		
		// don't do a uniqueness test here because order of assembly
		// cannot be guaranteed - do it in canSave()
		name = newVal;
		changedName = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	} // name()


	@Override
	public IProductCategoryBuilder description(String newVal) {
		LOGGER.traceEntry("description(): oldVal={}, newVal={}", description, newVal);
		// Unlike name, null is a real value here: setting null over a non-null description clears
		// it and marks it changed, and doUpdate then writes SQL NULL.
		if (newVal == null && description == null) return this;
		if (newVal != null && description != null) {
			if (newVal.equals(description)) return this;
		}
		
		description = newVal;
		changedDescription = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	} // description()
	
	
	@Override
	public IProductCategoryBuilder plantLike(boolean newValue) {
		LOGGER.traceEntry("plantLike(): oldVal={}, newVal={}", plantLike, newValue);
		// XOR is true only when the values differ; true ^ true is false, so the negation returns
		// early with no flag set.
		if (!(newValue ^ this.plantLike)) return this;
		plantLike = newValue;
		changedPlantLike = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	
	@Override
	public IProductCategoryBuilder addComment(String...comments) {
		LOGGER.traceEntry("addComment[array]()");
		commentHandler.addComment(comments);
		// The flag copies the handler's own report after the call instead of being forced true;
		// every comment method below follows the same pattern.
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}


	@Override
	public IProductCategoryBuilder addComment(List<String> comments) {
		LOGGER.traceEntry("addComment<list>()");
		commentHandler.addComment(comments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	
	IProductCategoryBuilder deleteComment(int... commentIds) {
		EntryMessage e = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(commentIds);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(e);
		return this;
	} // deleteComment()


	@Override
	public IProductCategoryBuilder deleteComment(IComment...toDelete) {
		EntryMessage e = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(toDelete);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(e);
		return this;
	} // deleteComment()


	@Override
	public IProductCategoryBuilder deleteComment(List<IComment> toDelete) {
		EntryMessage e = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(toDelete);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(e);
		return this;
	} // deleteComment()


	@Override
	public IProductCategoryBuilder changeComment(IComment original, String newText) {
		EntryMessage e = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(original, newText);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(e);
		return this;
	} // changeComment()

	
	@Override
	public IProductCategoryBuilder changeComment(IComment original, LocalDate newDate) {
		EntryMessage e = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(original, newDate);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(e);
		return this;
	}


	@Override
	public IProductCategoryBuilder changeComment(IComment original, LocalDate newDate, String newComment) {
		EntryMessage e = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(original, newDate, newComment);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(e);
		return this;
	}


	@Override
	public IProductCategory save() throws GNDBException {
		EntryMessage e = LOGGER.traceEntry(
				"save(): somethingChanged: {}, newInstance: {}, "
				+ "changedComments: {}, changedAncestor: {}", 
				somethingChanged, newInstance,
				changedComments, changedAncestor);

		// With no pending edits on an existing category the database is not touched and the cached
		// copy for this id is returned, or null if the map holds none.
		if (!somethingChanged && !newInstance && !changedComments && !changedAncestor) {
			LOGGER.traceExit("nothing changed");
			return MySQLCache.cacheProductCategory.get(id);
		}
		
		// Do the insert or the update, whichever is indicated
		if (newInstance) doInsert();
		else if (somethingChanged) doUpdate();
		
		// doInsert has run by now, so for a new category id already holds the generated key when
		// its comments are saved under it.
		if (changedComments) {
			commentHandler.setParentId(id);
			commentHandler.save();
		}

		// this will force refresh of the product category cache
		MySQLCache.invalidProductCategory = true;
		// A new category has no cached entry to drop; for an existing one the stale copy is
		// removed so the fetch below stores the row as now held in the database.
		if (!newInstance && (somethingChanged || changedComments)) {
			// drop the stale cached copy
			MySQLCache.cacheProductCategory.remove(Integer.valueOf(this.id));
		}
		new ProductCategoryLister().id(id).fetch();
		// newCopy is whatever the fetch left in the cache under this id.
		IProductCategory newCopy = MySQLCache.cacheProductCategory.get(Integer.valueOf(id));

		// hand off to holder of the old instance
		if (oldInstance != null) oldInstance.flagReplaced(newCopy);
		
		// the saved copy is the old instance for any later save or delete
		oldInstance = newCopy;
		// Clearing every flag lets the same builder be saved again; a second save with no edits
		// just returns the cached copy.
		newInstance = false;
		somethingChanged = false;
		changedComments = false;
		changedAncestor = false;
		changedName = changedDescription = changedPlantLike = false;
		LOGGER.traceExit(e);
		return newCopy;
	} // save()


	@Override
	public boolean needSave() {
		return (somethingChanged || changedComments || changedAncestor);
	} // needSave

	
	@Override
	public boolean canSave() {
		LOGGER.traceEntry("canSave(): newInstance={}", newInstance);
		// Nothing pending counts as saveable, since save() would only return the cached copy.
		if (!needSave()) return true;
		if (name == null || name.isEmpty()) {
			LOGGER.debug("name not set");
			return false;
		}
			
		// A database error during the duplicate check becomes an unchecked
		// IllegalArgumentException, because canSave declares no checked exception.
		try {
			if (!isNameDuplicate(name)) return true;
			LOGGER.debug("ProductCategoryBuilder: canSave(): {} already exists", name);
			return false;
		} catch (GNDBException x) {
			throw LOGGER.throwing(Level.DEBUG, new IllegalArgumentException("PlantSpeciesBuilder: commonName: " + name + " already exists"));
		}
	}  // canSave()


	@Override
	public boolean canDelete() throws GNDBException {
		EntryMessage entryMsg = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);
		
		// A category never inserted has no row, so it is reported as not deletable.
		if (newInstance) return LOGGER.traceExit(entryMsg, Boolean.valueOf(false));
		
		// ask database
		String query = null;
		boolean readValue = false;
		try (  Connection cxn = DBConnection.getConnection();
			   Statement stmt = cxn.createStatement();
			   ) {
			// cannot delete a category still used by a product
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				query = "select exists (select * from product where productCategoryId = "
					+ this.id
					+ ") as fred";
				break;
			
			case hsqldb:
				query = "select exists (select * from product where productCategoryId = "
					+ this.id
					+ ") as fred from (values(99))";
				break;
				
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select * from product where productCategoryId = "
					+ this.id
					+ ") THEN 1 ELSE 0 END as fred";
				break;
			
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("ProductCategoryBuilder: canDelete(): no known RDBMS"));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			ResultSet res = stmt.executeQuery(query);
			res.next();
			// JDBC getBoolean reads 1 as true and 0 as false, so the numeric SQL Server result
			// works here too.
			readValue = res.getBoolean("fred");
			res.close();
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			// depending on the rdbms, the result will be either 0/1, yes/no, true/false -- so assume the rdbms adapter handles that
			if (readValue) return LOGGER.traceExit(entryMsg, Boolean.valueOf(false));
			
			stmt.close();
			
		} catch (SQLException e) {
			LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(),  e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}

		// Reaching this line means readValue was false, so it returns true.
		return LOGGER.traceExit(entryMsg, Boolean.valueOf(!readValue));
	} // canDelete()


	@Override
	public void delete() throws GNDBException {
		EntryMessage entryMsg = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
		
		// Returns silently for an unsaved instance or a category still used by products; being
		// void, delete gives the caller no sign of which happened.
		if (newInstance) return;
		
		if (!canDelete()) return;
				
		// a category could keep comments
		int rowsDeleted = 0;
		String deleteDb = "delete from productcategory where productCategoryId = " + this.id;
		LOGGER.debug("delete(): query: {}", deleteDb);
		
		try (  Connection cxn = DBConnection.getConnection();
			   Statement stmt = cxn.createStatement();
			   ) {
			rowsDeleted = stmt.executeUpdate(deleteDb);
			LOGGER.debug("delete(): result: {}", rowsDeleted );
			
			// if we deleted anything, get rid of comments
			if (rowsDeleted > 0) {
				// Comments of a category sit in the comment table under ownerType 'PC' and are
				// removed only when the category row was really deleted.
				int rows = stmt.executeUpdate(
						"delete from comment where ownerId = " +
							this.id + 
							" and ownerType = 'PC'");
				LOGGER.debug("delete() comments: result: {}", rows);
			} 
				
			stmt.close();
		} catch (SQLException e) {
			
			LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(),  e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}

		// Only a deletion that removed a row flags the old instance and drops the cache entry;
		// oldInstance is non-null here because new instances returned earlier.
		if (rowsDeleted > 0) {
			oldInstance.flagDeleted();
			MySQLCache.cacheProductCategory.remove(Integer.valueOf(this.id));
		}
		oldInstance = null;
		LOGGER.traceExit(entryMsg);
	} // delete()


	/******************
	 * Database support
	 ******************/
	
	private void doUpdate() throws GNDBException {
		EntryMessage e = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", 
				newInstance, somethingChanged);
		
		if (newInstance) return;
		if (!somethingChanged) return;
		
		// Lists only the changed columns; with name and plantLike changed for id 7 this builds
		// "update productcategory set name = ?, plantLike = ? where productCategoryId = 7".
		StringBuilder query = new StringBuilder(
				"update productcategory set ");
		
		if (changedName) query.append("name = ?, ");
		if (changedDescription) query.append("description = ?, ");
		if (changedPlantLike) query.append("plantLike = ?, ");
		
		// Strips the trailing ", "; save calls this only when somethingChanged, and each setter
		// that raises it also raises one column flag.
		query.delete(query.length() - 2, query.length());
		query.append(" where productCategoryId = ").append(this.id);
		LOGGER.debug("doUpdate(): query={} ", query.toString());
		
		try (  Connection cxn = DBConnection.getConnection();
			   PreparedStatement stmt = cxn.prepareStatement(query.toString());
			   ) {
			
			// Parameters are bound in the same order and under the same flags as the columns were
			// appended, so the placeholders line up.
			int param = 1;
			if (changedName) {
				LOGGER.debug("doUpdate(): param {}={}", param, name);
				stmt.setString(param++, name);
			}
			if (changedDescription) {
				if (description == null) {
					LOGGER.debug("doUpdate(): param {} null", param);
					stmt.setNull(param++, java.sql.Types.VARCHAR);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", param, description);
					stmt.setString(param++, description);
				}
			}
			if (changedPlantLike) {
				LOGGER.debug("doUpdate(): param {}={}", param, plantLike);
				stmt.setBoolean(param++, plantLike);
			}

			stmt.executeUpdate();
			
		} catch (SQLException x) {
			LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					x.getErrorCode(), x.getSQLState(),  x.getMessage());
			throw new GNDBException(x, x.getErrorCode(), x.getSQLState());
		}
		LOGGER.traceExit(e);
	} // doUpdate()
	
	
	private void doInsert() throws GNDBException {
		EntryMessage entryMsg = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
		if (!newInstance) return;
		// canSave ensures the name is set and unused; because a new builder starts with a null
		// name, changedName is true only if name() was given a value.
		if (!canSave()) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
		}
		if (!changedName) {
			throw LOGGER.throwing(Level.ERROR, 
					new IllegalStateException("ProductCategoryBuilder: doInsert(): name unspecified"));
		}
	
		StringBuilder query = new StringBuilder("insert into productcategory (");
	
		// columns in table first
		query.append("name, ");
		query.append("plantLike, ");
		// The description column is left out unless set, so the table's default applies to it.
		if (changedDescription) query.append("description, ");

		// With a description this produces "insert into productcategory (name, plantLike,
		// description) values (?, ?, ?)".
		query.replace(query.length() - 2, query.length(), ") values (");
		
		// and now values
		query.append("?, "); // name
		query.append("?, "); // plantLike
		if (changedDescription) query.append("?, ");

		query.replace(query.length() - 2, query.length(), ")");
		LOGGER.debug("doInsert(): query={}", query.toString());
		int newId = 0;
		try (  Connection cxn = DBConnection.getConnection();
			   PreparedStatement stmt = cxn.prepareStatement(query.toString(), 
					   PreparedStatement.RETURN_GENERATED_KEYS);
			   ) {
			
			// fill in columns
			int param = 1;
			LOGGER.debug("doInsert(): param {}={}", param, name);
			stmt.setString(param++, name);
			
			LOGGER.debug("doInsert(): param {}={}", param, this.plantLike);
			stmt.setBoolean(param++, this.plantLike);
			
			if (changedDescription) {
				if (description == null) {
					LOGGER.debug("doInsert(): param {} null", param);
					stmt.setNull(param++, java.sql.Types.VARCHAR);
				} else {
					LOGGER.debug("doInsert(): param {}={}", param, description);
					stmt.setString(param++, description);
				}
			}

			stmt.executeUpdate();
			
			// Check for the column id of the added row. It will be a generated id.
			ResultSet ids = stmt.getGeneratedKeys();
			// The single generated key becomes this builder's id, which save() then uses for
			// comments and the cache lookup.
			ids.next();
			newId = ids.getInt(1);
			LOGGER.debug("doInsert(): newId: {}", newId);
			this.id = newId;
		} catch (SQLException x) {
			LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					x.getErrorCode(), x.getSQLState(),  x.getMessage());
			throw new GNDBException(x, x.getErrorCode(), x.getSQLState());
		}
		LOGGER.traceExit(entryMsg);
	} // doInsert()


	/**
	 * Inserts a complete category, timestamps included; a positive id is written as given,
	 * otherwise the database generates one, and comments follow on the same connection.
	 */
	void doJsonInsert(ProductCategory pc) throws GNDBException {
		EntryMessage entryMsg = LOGGER.traceEntry("doJsonInsert(): newVal={}", pc);
		
		int currId = pc.getId();
		
		StringBuilder query = new StringBuilder("insert into productcategory (");	
		// When an id is supplied it is placed as a literal in the values list rather than bound as
		// a parameter.
		if (pc.getId() > 0) query.append("productCategoryId, ");
		query.append("name, ");
		query.append("description, ");
		query.append("plantLike, ");
		query.append("lastUpdated, ");
		query.append("created, ");
		query.replace(query.length() - 2, query.length(), ")");
		
		// hsqldb requires explicit override
		if (pc.getId() > 0 && DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) query.append(" overriding system value ");
		
		// With id 12 the list becomes "values (12, ?, ?, ?, ?, ?)", matching the column order
		// above.
		query.append(" values (");
		if (pc.getId() > 0) query.append(pc.getId()).append(", ");
		query.append("?, "); // name
		query.append("?, "); // description
		query.append("?, "); // plantLike
		query.append("?, "); // last updated
		query.append("?, "); // created
		query.replace(query.length() - 2, query.length(), ")");
		
		LOGGER.debug("doJsonInsert(): query={}", query.toString());
		
		try (  Connection cxn = DBConnection.getConnection();
				PreparedStatement stmt = cxn.prepareStatement(query.toString(), 
						   PreparedStatement.RETURN_GENERATED_KEYS);
			   ) {
			
			int param = 1;
			LOGGER.debug("doJsonInsert(): param {}={}", param, pc.getName());
			stmt.setString(param++, pc.getName());

			if (!pc.getDescription().isPresent()) {
				LOGGER.debug("doJsonInsert(): param {} null", param);
				stmt.setNull(param++, java.sql.Types.VARCHAR);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", param, pc.getDescription().get());
				stmt.setString(param++, pc.getDescription().get());
			}

			LOGGER.debug("doJsonInsert(): param {}={}", param, pc.isPlantLike());
			stmt.setBoolean(param++, pc.isPlantLike());
			
			LOGGER.debug("doJsonInsert(): param {}={}", param, pc.getLastUpdated());
			stmt.setTimestamp(param++, Timestamp.valueOf(pc.getLastUpdated()));
			
			LOGGER.debug("doJsonInsert(): param {}={}", param, pc.getCreated());
			stmt.setTimestamp(param++, Timestamp.valueOf( pc.getCreated()));

			
			// SQL Server refuses explicit identity values unless IDENTITY_INSERT is on for the
			// table, so it is switched on over this same connection before the insert.
			if (pc.getId() > 0 && DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				Statement stmt2 = cxn.createStatement();
				stmt2.execute("SET IDENTITY_INSERT productcategory ON");
			}
						
			stmt.executeUpdate();
			
			// The generated key is read only when no id was supplied; otherwise the given id is
			// kept.
			if (currId <= 0) {
				// Check for the column id of the added row. It will be a generated id.
				ResultSet ids = stmt.getGeneratedKeys();
				ids.next();
				currId = ids.getInt(1);
				LOGGER.debug("doJsonInsert(): currId: {}", currId);
			}

			// Switched off after every SQL Server insert, whether or not it was switched on.
			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				Statement stmt2 = cxn.createStatement();
				stmt2.execute("SET IDENTITY_INSERT productcategory OFF");
			}

			
			// now comments
			if ( !pc.getComments().isEmpty() ) {
				// Comments are written under the final id, supplied or generated, using the open
				// connection.
				CommentBuilder commB = new CommentBuilder(NotebookEntryType.PRODUCTCATEGORY, currId);
				commB.doJsonInsert(pc.getComments(), cxn);
			}
		} catch (SQLException x) {
			LOGGER.error("doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					x.getErrorCode(), x.getSQLState(),  x.getMessage());
			throw new GNDBException(x, x.getErrorCode(), x.getSQLState());
		}

		LOGGER.traceExit(entryMsg);
	} // doJsonInsert()

	
	// product categories take no part in storylines, so they have no
	// ancestors or descendants
	@Override
	public boolean hasAncestor() throws GNDBException {
		return false;
	}


	@Override
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
		// Returns an empty tree rather than null, so callers can walk it without a check.
		return StoryLineTree.emptyTree();
	}


	@Override
	public IProductCategoryBuilder ancestor(IPurchaseItem newVal) throws GNDBException {
		// Every ancestor setter ignores its argument and leaves changedAncestor untouched, so
		// save() is unaffected.
		return this;
	}


	@Override
	public IProductCategoryBuilder ancestor(IGroundwork newVal) throws GNDBException {
		return this;
	}


	@Override
	public IProductCategoryBuilder ancestor(IAfflictionEvent newVal) throws GNDBException {
		return this;
	}


	@Override
	public IProductCategoryBuilder ancestor(IHusbandry newVal) throws GNDBException {
		return this;
	}


	@Override
	public IProductCategoryBuilder ancestor(ISaleItem newVal) throws GNDBException {
		return this;
	}


	@Override
	public boolean hasDescendant() throws GNDBException {
		return false;
	}


	@Override
	public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException {
		return StoryLineTree.emptyTree();
	}


	@Override
	public boolean addDescendant(IPurchaseItem newVal) throws GNDBException {
		// Every addDescendant returns false to report that nothing was added.
		return false;
	}


	@Override
	public boolean addDescendant(IGroundwork newVal) throws GNDBException {
		return false;
	}


	@Override
	public boolean addDescendant(IAfflictionEvent newVal) throws GNDBException {
		return false;
	}


	@Override
	public boolean addDescendant(IHusbandry newVal) throws GNDBException {
		return false;
	}


	@Override
	public boolean addDescendant(ISaleItem newVal) throws GNDBException {
		return false;
	}

	
}
