/*
 * Builds, saves and deletes product brand rows in a relational database, supporting MariaDB,
 * MySQL, HSQLDB and SQL Server through per-engine SQL. A builder starts either empty, for a new
 * brand, or loaded from an existing brand; each setter records which fields changed. save() then
 * inserts or updates only those columns, stores pending comments through a DBCommentHandler,
 * reloads the row into MySQLCache, and tells the old instance and the affected retailers about the
 * change. delete() first checks that no product still refers to the brand. doJsonInsert() is a
 * separate path that writes a complete brand, keeping its id and timestamps when they are given.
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
import uk.co.ixvotro.spi.IProductBrand;
import uk.co.ixvotro.spi.IProductBrandBuilder;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IRetailer;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

final class ProductBrandBuilder implements IProductBrandBuilder {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Brand this builder was loaded from, or the result of the last save; it stays null for a new
	 * brand until the first save succeeds.
	 */
	private IProductBrand oldInstance = null;
	/**
	 * True until the first successful insert; it decides whether save() inserts or updates, and
	 * whether delete() does anything.
	 */
	private boolean newInstance;
	/**
	 * Included in every change test, but the shown code only ever assigns it false, because
	 * ancestor() ignores its argument.
	 */
	private boolean changedAncestor = false;
	/**
	 * Database key, -1 for a new brand until doInsert() stores the generated key; save(),
	 * canDelete() and delete() all address the row by it.
	 */
	private int id;
	private Integer ownBrandRetailerId;
	/**
	 * Each changedX flag marks a column that doInsert() or doUpdate() must write, so untouched
	 * columns keep their stored values.
	 */
	private boolean changedOwnBrandRetailerId = false;
	private String name;
	private boolean changedName = false;
	private String description;
	private boolean changedDescription = false;
	private LocalDateTime lastUpdated;
	private LocalDateTime created;
	private boolean changedComments = false;
	/**
	 * Holds comment additions, edits and deletions until save(), which gives it the parent id
	 * before saving them.
	 */
	private DBCommentHandler commentHandler;
	private boolean somethingChanged = false; // set by setter methods for top-level non-key fields.
												// must be explicitly set to false to avoid spuriously performing
												// save operations.

	ProductBrandBuilder() {
		this(null);
	}

	/**
	 * oldVal may be null, in which case this is a new instance
	 * 
	 * @param oldVal
	 */
	ProductBrandBuilder(final IProductBrand oldVal) {
		// A key of null means the brand has never been stored, so it is treated the same as no old
		// value.
		LOGGER.traceEntry("constructor(): oldVal={}", oldVal);

		if (oldVal == null || oldVal.getKey() == null) {
			this.newInstance = true;
			this.oldInstance = null;
			this.id = -1;
			// The handler gets no parent id yet, because a new brand has no key until doInsert()
			// runs.
			this.commentHandler = new DBCommentHandler(NotebookEntryType.PRODUCTBRAND);
		}
		else { // instance update
			this.newInstance = false;
			this.oldInstance = oldVal;

			// The concrete ProductBrand exposes the retailer id directly; any other implementation
			// must go through getRetailer() and take that retailer's key.
			if (oldVal instanceof ProductBrand) {
				this.id = ((ProductBrand) oldVal).getId();
				this.ownBrandRetailerId = ((ProductBrand) oldVal).getOwnBrandRetailerId();

				this.name = ((ProductBrand) oldVal).getName();
				// description is kept as null rather than Optional, so the null checks in
				// description() and the SQL NULL binding work on it directly.
				this.description = ((ProductBrand) oldVal).getDescription().orElse(null);
				this.lastUpdated = ((ProductBrand) oldVal).getLastUpdated();
				this.created = ((ProductBrand) oldVal).getCreated();
			}
			else {
				final Integer key = oldVal.getKey();

				if (key == null)
					return; // can't work with this object

				this.id = key;
				final IRetailer r = oldVal.getRetailer().orElse(null);

				if (r == null)
					this.ownBrandRetailerId = null;
				else {
					this.ownBrandRetailerId = r.getKey();
				}

				this.name = oldVal.getName();
				this.description = oldVal.getDescription().orElse(null);
				this.lastUpdated = oldVal.getLastUpdated();
				this.created = oldVal.getCreated();
			}

			this.commentHandler = new DBCommentHandler(NotebookEntryType.PRODUCTBRAND, id);
			LOGGER.traceExit();
		}
	}

	/**
	 * Package-private setter that takes a raw retailer id; it cannot clear the retailer, which
	 * only retailer(null) can do.
	 */
	IProductBrandBuilder ownBrandRetailerId(final int newVal) {
		LOGGER.traceEntry("ownBrandRetailerId(): oldVal={}, newVal={}", ownBrandRetailerId, newVal);
		if (ownBrandRetailerId != null && ownBrandRetailerId.intValue() == newVal)
			return this; // null op

		this.ownBrandRetailerId = newVal;
		this.changedOwnBrandRetailerId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IProductBrandBuilder retailer(final IRetailer newVal) {
		// The retailer is compared by key, so passing a different retailer object with the same
		// key changes nothing.
		LOGGER.traceEntry("retailer(): oldVal={}, newVal={}", ownBrandRetailerId, newVal);
		if (newVal == null && ownBrandRetailerId == null)
			return this; // null op

		if (newVal != null && ownBrandRetailerId != null) {
			if (ownBrandRetailerId.equals(newVal.getKey()))
				return this; // null op
		}

		// A null retailer clears the own-brand link, which doUpdate() or doInsert() then writes as
		// SQL NULL.
		if (newVal == null)
			this.ownBrandRetailerId = null;
		else
			this.ownBrandRetailerId = newVal.getKey();
		this.changedOwnBrandRetailerId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public boolean isNameDuplicate(final String newVal) throws GNDBException {
		// The result is false, with no query run, for a null or blank name. It is also false for
		// an existing brand whose name is unchanged or equal to the stored one, so a brand never
		// counts as a duplicate of itself.
		final EntryMessage em = LOGGER.traceEntry("isNameDuplicate({})", newVal);

		if (newVal == null || newVal.isBlank())
			return false;

		if (!this.newInstance && !this.changedName)
			return false;

		if (!this.newInstance && newVal.equals(oldInstance.getName()))
			return false;

		String query;

		// Each engine needs its own form: HSQLDB requires a FROM clause, supplied by a one-row
		// VALUES table, and SQL Server cannot select EXISTS as a value, so CASE turns it into 1 or
		// 0.
		switch (DBConnection.DB_IN_USE) {
		case MariaDB:
		case MySQL:
			query = "select exists (select 1 from productbrand where name = ? ) as numvals";
			break;

		case hsqldb:
			query = "select exists (select 1 from productbrand where name = ? ) as numvals from (values(99))";
			break;

		case MSSQLServer:
			query = "select CASE WHEN EXISTS (select 1 from productbrand where name = ? ) THEN 1 ELSE 0 END as numvals";
			break;

		default:
			LOGGER.error("isNameDuplicate(): no known rdbms");
			throw new GNDBException(new IllegalStateException("ProductBrandBuilder: isNameDuplicate(): no known RDBMS"));
		}

		LOGGER.debug("isNameDuplicate(): query: {}", query);
		try (Connection conn = DBConnection.getConnection();
				PreparedStatement stmt = conn.prepareStatement(query);) {

			stmt.setString(1, newVal);
			final ResultSet rs = stmt.executeQuery();
			// An EXISTS query always returns exactly one row, so the result of next() is not
			// checked.
			rs.next();
			// getBoolean reads the SQL Server 1 or 0 as true or false, so one read works for every
			// engine.
			final boolean readValue = rs.getBoolean("numvals");

			LOGGER.debug("isNameDuplicate(): result: {}", readValue);
			stmt.close();
			return LOGGER.traceExit(em, readValue);
		}
		catch (final SQLException e) {
			LOGGER.error("isNameDuplicate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
					e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
	}

	@Override
	public IProductBrandBuilder name(final String newVal) throws IllegalArgumentException, GNDBException {
		LOGGER.traceEntry("name(): oldVal={}, newVal={}", this.name, newVal);
		// A null name is ignored, so the name cannot be cleared through this setter.
		if (newVal == null)
			return this; // null op

		if (newVal.equals(this.name))
			return this; // null op

		this.name = newVal;
		this.changedName = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IProductBrandBuilder description(final String newVal) {
		// Unlike name(), a null description is accepted and clears the value, which is then
		// written as SQL NULL.
		LOGGER.traceEntry("description(): oldVal={}, newVal={}", description, newVal);
		if (newVal == null && description == null)
			return this; // null op

		if (newVal != null && description != null) {
			if (newVal.equals(description))
				return this; // null op
		}

		this.description = newVal;
		this.changedDescription = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IProductBrandBuilder addComment(final String... texts) {
		LOGGER.traceEntry("addComment[array]()");
		commentHandler.addComment(texts);

		// The flag copies the handler's state after every call rather than being set true, so it
		// reflects whether the handler still reports pending comment changes.
		this.changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	@Override
	public IProductBrandBuilder addComment(final List<String> texts) {
		LOGGER.traceEntry("addComment<list>()");
		commentHandler.addComment(texts);

		this.changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	/**
	 * Package-private variant that deletes comments by their ids.
	 */
	IProductBrandBuilder deleteComment(final int... commentIds) {
		final EntryMessage em = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(commentIds);
		this.changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IProductBrandBuilder deleteComment(final IComment... comments) {
		final EntryMessage em = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(comments);
		this.changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IProductBrandBuilder deleteComment(final List<IComment> comments) {
		final EntryMessage em = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(comments);
		this.changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IProductBrandBuilder changeComment(final IComment comment, final String text) {
		final EntryMessage em = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(comment, text);
		this.changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IProductBrandBuilder changeComment(final IComment comment, final LocalDate date) {
		final EntryMessage em = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(comment, date);
		this.changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IProductBrandBuilder changeComment(final IComment comment, final LocalDate date, final String text) {
		final EntryMessage em = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(comment, date, text);
		this.changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IProductBrand save() throws GNDBException {
		// Saving runs in this order: write the row, save the comments under the row's id, drop the
		// stale cache entry, reload the row, then notify listeners. Every change flag is then
		// cleared so the builder can be edited and saved again.
		final EntryMessage em = LOGGER.traceEntry(
				"save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}",
				somethingChanged, newInstance, changedComments, changedAncestor);

		// With nothing to write, the cached copy for the current id is returned.
		if (!somethingChanged && !newInstance && !changedComments && !changedAncestor) {
			LOGGER.traceExit("nothing changed");
			return MySQLCache.cacheProductBrand.get(id);
		}

		// Only one of insert and update runs; an existing brand with only comment changes skips
		// doUpdate().
		if (newInstance)
			doInsert();
		else if (somethingChanged)
			doUpdate();

		if (changedComments) {
			// The parent id must be set here because, for a new brand, id only became valid inside
			// doInsert() above.
			commentHandler.setParentId(id);
			commentHandler.save();
		}

		// Removing the cached entry makes the following fetch read the updated row rather than
		// return the stale copy.
		if (newInstance == false && (somethingChanged || changedComments))
			MySQLCache.cacheProductBrand.remove(id);

		// The lister is relied on to load the row into MySQLCache, which the next line then reads.
		new ProductBrandLister().id(id).fetch();
		final IProductBrand newVal = MySQLCache.cacheProductBrand.get(id);

		if (oldInstance != null)
			oldInstance.flagReplaced(newVal);

		// A new brand is announced only to its retailer, if it has one. A changed retailer link on
		// an existing brand is removed from the old retailer's children and added to the new
		// one's.
		if (newInstance) {
			if (changedOwnBrandRetailerId) {
				if (ownBrandRetailerId != null) {
					MySQLCache.cacheRetailer.get(ownBrandRetailerId).flagChildAdded(newVal);
				}
			}
		}
		else {
			if (changedOwnBrandRetailerId) {
				if (oldInstance != null) {
					oldInstance.getRetailer()
							.ifPresent(r -> MySQLCache.cacheRetailer.get(r.getKey()).flagChildDeleted(oldInstance));
				}
				newVal.getRetailer()
						.ifPresent(r -> MySQLCache.cacheRetailer.get(r.getKey()).flagChildAdded(newVal));
			}
		}

		// The saved brand becomes the base for any further edits made through this builder.
		this.oldInstance = newVal;
		this.newInstance = false;
		this.somethingChanged = false;
		this.changedComments = false;
		this.changedAncestor = false;
		this.changedOwnBrandRetailerId = false;
		this.changedName = false;
		this.changedDescription = false;

		LOGGER.traceExit(em);
		return newVal;
	}

	@Override
	public boolean needSave() {
		// A new brand with no setter calls does not need saving by this test, although save()
		// would still try to insert it.
		return (this.somethingChanged || this.changedComments || this.changedAncestor);
	}

	@Override
	public boolean canSave() {
		// Returns true when there is nothing to save. Otherwise it returns false if the name is
		// missing, empty or already used by another brand. A name of spaces passes the empty check
		// and is never reported as a duplicate.
		LOGGER.traceEntry("canSave(): newInstance={}", newInstance);
		if (!this.needSave())
			return true;

		if (name == null || name.isEmpty()) {
			LOGGER.debug("name not set");
			return false;
		}

		try {
			if (this.isNameDuplicate(name))
				LOGGER.debug("ProductBrandBuilder: canSave(): {} already exists", name);
			else {
				return true;
			}
		}
		catch (final GNDBException e) {
			// A database failure during the duplicate check becomes an unchecked
			// IllegalArgumentException, not a GNDBException.
			throw LOGGER.throwing(Level.DEBUG,
					new IllegalArgumentException("PlantSpeciesBuilder: commonName: " + name + " already exists"));
		}
		return false;
	}

	@Override
	public boolean canDelete() throws GNDBException {
		// A brand can be deleted only if it has been stored and no product row refers to its id; a
		// new brand always gives false.
		final EntryMessage em = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);

		if (this.newInstance)
			return LOGGER.traceExit(em, false);

		String query;
		boolean readValue;
		int rowCount = 0;

		try (Connection conn = DBConnection.getConnection();
				Statement stmt = conn.createStatement();) {

			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				// The id is an int field, so it is concatenated straight into the SQL rather than
				// bound as a parameter.
				query = "select exists (select 1 from product where productBrandId = " + this.id + ") as fred";
				break;

			case hsqldb:
				query = "select exists (select 1 from product where productBrandId = " + this.id
						+ ") as fred from (values(99))";
				break;

			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from product where productBrandId = " + this.id
						+ ") THEN 1 ELSE 0 END as fred";
				break;

			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("ProductBrandBuilder: canDelete(): no known RDBMS"));
			}

			LOGGER.debug("canDelete(): query: {}", query);
			final ResultSet rs = stmt.executeQuery(query);
			rs.next();
			// rowCount is still 0 at this point, so readValue is the EXISTS result: true means at
			// least one product uses the brand.
			readValue = (rowCount == 0) ? rs.getBoolean("fred") : true;
			rs.close();

			LOGGER.debug("canDelete(): readValue: {}", readValue);

			if (readValue)
				return LOGGER.traceExit(em, false);
			else {
				stmt.close();
			}
		}
		catch (final SQLException e) {
			LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
					e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}

		// Returns true when no product refers to the brand.
		return LOGGER.traceExit(em, !readValue);
	}

	@Override
	public void delete() throws GNDBException {
		// Does nothing for a new brand or one still used by products. Otherwise it deletes the row
		// and then the brand's comments, using one statement on one connection.
		final EntryMessage em = LOGGER.traceEntry("delete(): newInstance={}", newInstance);

		if (this.newInstance)
			return;

		if (!this.canDelete())
			return;

		int rowCount;
		String query;

		query = "delete from productbrand where productBrandId = " + this.id;

		LOGGER.debug("delete(): query: {}", query);
		try (Connection conn = DBConnection.getConnection();
				Statement stmt = conn.createStatement();) {

			final int numUpdated = stmt.executeUpdate(query);

			LOGGER.debug("delete(): result: {}", numUpdated);
			rowCount = numUpdated;

			// Comments are removed only when the brand row was actually deleted; 'BR' is the owner
			// type this SQL matches against for brand comments.
			if (numUpdated > 0) {
				query = "delete from comment where ownerId = " + this.id + " and ownerType = 'BR'";

				final int updated = stmt.executeUpdate(query);

				LOGGER.debug("delete() comments: result: {}", updated);
			}
			stmt.close();
		}
		catch (final SQLException e) {
			LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
					e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}

		// Cache and parent retailer are updated only when a row was removed. This relies on
		// oldInstance being set, which holds for any non-new builder until delete() clears it.
		if (rowCount > 0) {
			oldInstance.flagDeleted();
			MySQLCache.cacheProductBrand.remove(id);
			oldInstance.getRetailer().ifPresent(r -> MySQLCache.cacheRetailer.get(r.getKey()).flagChildDeleted(oldInstance));
		}

		// The builder no longer refers to any brand after a delete, even if no row was removed.
		this.oldInstance = null;

		LOGGER.traceExit(em);
	}

	private void doUpdate() throws GNDBException {
		// Builds an UPDATE whose SET list has one placeholder per changed column. The parameters
		// are then bound in the same order, so the append order and the binding order must stay
		// matched.
		final EntryMessage em = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance,
				somethingChanged);

		if (newInstance)
			return;

		if (!somethingChanged)
			return;

		final StringBuilder query = new StringBuilder("update productbrand set ");

		if (changedOwnBrandRetailerId) query.append("ownBrandRetailerId = ?, ");
		if (changedName) query.append("name = ?, ");
		if (changedDescription) query.append("description = ?, ");

		// Removes the trailing ", " of the last column. For example, changed name and description
		// with id 7 give "update productbrand set name = ?, description = ? where productBrandId =
		// 7". At least one column is present, because every setter that sets somethingChanged also
		// sets a column flag.
		query.delete(query.length() - 2, query.length());
		query.append(" where productBrandId = ").append(this.id);

		LOGGER.debug("doUpdate(): query={} ", query.toString());

		try (Connection conn = DBConnection.getConnection();
				PreparedStatement ps = conn.prepareStatement(query.toString())) {

			int stmtIndex = 1;

			if (changedOwnBrandRetailerId) {
				// A cleared retailer link is written as an INTEGER NULL.
				if (ownBrandRetailerId == null) {
					LOGGER.debug("doUpdate(): param {} null", stmtIndex);
					ps.setNull(stmtIndex++, java.sql.Types.INTEGER);
				}
				else {
					LOGGER.debug("doUpdate(): param {}={}", stmtIndex, ownBrandRetailerId);
					ps.setInt(stmtIndex++, ownBrandRetailerId);
				}
			}

			if (changedName) {
				LOGGER.debug("doUpdate(): param {}={}", stmtIndex, name);
				ps.setString(stmtIndex++, name);
			}

			if (changedDescription) {
				if (description == null) {
					LOGGER.debug("doUpdate(): param {} null", stmtIndex);
					ps.setNull(stmtIndex++, java.sql.Types.VARCHAR);
				}
				else {
					LOGGER.debug("doUpdate(): param {}={}", stmtIndex, description);
					ps.setString(stmtIndex++, description);
				}
			}
			ps.executeUpdate();
		}
		catch (final SQLException e) {
			LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
					e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		LOGGER.traceExit(em);
	}

	private void doInsert() throws GNDBException {
		// Inserts only name plus the columns that were set, then stores the generated key in id
		// for use by save().
		final EntryMessage em = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);

		if (!newInstance)
			return;

		// canSave() runs the duplicate-name query, so a name already in use stops the insert with
		// an IllegalStateException.
		if (!canSave())
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));

		// Checked separately because canSave() returns true when needSave() is false, as for a
		// builder with no setter calls.
		if (!changedName) // name is mandatory
			throw LOGGER.throwing(Level.ERROR,
					new IllegalStateException("ProductBrandBuilder: doInsert(): name unspecified"));

		final StringBuilder query = new StringBuilder("insert into productbrand (");

		query.append("name, ");

		if (changedOwnBrandRetailerId) query.append("ownBrandRetailerId, ");
		if (changedDescription) query.append("description, ");

		// The trailing ", " is replaced with ") values (". For example, with only the description
		// changed, the SQL becomes "insert into productbrand (name, description) values (?, ?)".
		query.replace(query.length() - 2, query.length(), ") values (");

		query.append("?, "); // for name

		if (changedOwnBrandRetailerId) query.append("?, ");
		if (changedDescription) query.append("?, ");

		query.replace(query.length() - 2, query.length(), ")");

		LOGGER.debug("doInsert(): query={}", query.toString());

		try (Connection conn = DBConnection.getConnection();
				PreparedStatement ps = conn.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS)) {

			int stmtIndex = 1;

			LOGGER.debug("doInsert(): param {}={}", stmtIndex, name);
			// name is always bound first because it is always the first column listed.
			ps.setString(stmtIndex++, name);

			if (changedOwnBrandRetailerId) {
				if (ownBrandRetailerId == null) {
					LOGGER.debug("doInsert(): param {} null", stmtIndex);
					ps.setNull(stmtIndex++, java.sql.Types.INTEGER);
				}
				else {
					LOGGER.debug("doInsert(): param {}={}", stmtIndex, ownBrandRetailerId);
					ps.setInt(stmtIndex++, ownBrandRetailerId);
				}
			}

			if (changedDescription) {
				if (description == null) {
					LOGGER.debug("doInsert(): param {} null", stmtIndex);
					ps.setNull(stmtIndex++, java.sql.Types.VARCHAR);
				}
				else {
					LOGGER.debug("doInsert(): param {}={}", stmtIndex, description);
					ps.setString(stmtIndex++, description);
				}
			}

			ps.executeUpdate();

			// Reads the key generated by the database; the statement was prepared with
			// RETURN_GENERATED_KEYS so that it can.
			final ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			final int newId = rs.getInt(1);

			LOGGER.debug("doInsert(): newId: {}", newId);

			this.id = newId;
		}
		catch (final SQLException e) {
			LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
					e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}

		LOGGER.traceExit(em);
	}

	void doJsonInsert(final ProductBrand newVal) throws GNDBException {
		// Writes every column from a complete ProductBrand, including its timestamps, and then its
		// comments on the same connection. getLastUpdated() and getCreated() must be non-null,
		// because Timestamp.valueOf rejects null.
		final EntryMessage em = LOGGER.traceEntry("doJsonInsert(): newVal={}", newVal);

		int currId = newVal.getId();

		final StringBuilder query = new StringBuilder("insert into productbrand (");

		// An id above zero is written explicitly so the brand keeps its key; zero or less lets the
		// database generate one.
		if (newVal.getId() > 0)
			query.append("productBrandId, ");

		query.append("ownBrandRetailerId, ");
		query.append("name, ");
		query.append("description, ");
		query.append("lastUpdated, ");
		query.append("created, ");

		query.replace(query.length() - 2, query.length(), ")");

		// HSQLDB needs "overriding system value" before it accepts an explicit value for a
		// generated id. For example, id 12 gives "insert into productbrand (productBrandId,
		// ownBrandRetailerId, name, description, lastUpdated, created) overriding system value
		// values (12, ?, ?, ?, ?, ?)".
		if ((newVal.getId() > 0) && (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb)) {
			query.append(" overriding system value ");
		}

		query.append(" values (");

		if (newVal.getId() > 0)
			query.append(newVal.getId()).append(", ");

		query.append("?, "); // for ownBrandRetailerId
		query.append("?, "); // for name
		query.append("?, "); // for description
		query.append("?, "); // for lastUpdated
		query.append("?, "); // for created

		query.replace(query.length() - 2, query.length(), ")");

		LOGGER.debug("doJsonInsert(): query={}", query.toString());

		try (Connection conn = DBConnection.getConnection();
				PreparedStatement ps = conn.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS)) {

			int stmtIndex = 1;

			if (newVal.getOwnBrandRetailerId() == null) {
				LOGGER.debug("doJsonInsert(): param {} null", stmtIndex);
				ps.setNull(stmtIndex++, java.sql.Types.INTEGER);
			}
			else {
				LOGGER.debug("doJsonInsert(): param {}={}", stmtIndex, newVal.getOwnBrandRetailerId());
				ps.setInt(stmtIndex++, newVal.getOwnBrandRetailerId());
			}

			LOGGER.debug("doJsonInsert(): param {}={}", stmtIndex, newVal.getName());
			ps.setString(stmtIndex++, newVal.getName());

			if (newVal.getDescription().isEmpty()) {
				LOGGER.debug("doJsonInsert(): param {} null", stmtIndex);
				ps.setNull(stmtIndex++, java.sql.Types.VARCHAR);
			}
			else {
				LOGGER.debug("doJsonInsert(): param {}={}", stmtIndex, newVal.getDescription().get());
				ps.setString(stmtIndex++, newVal.getDescription().get());
			}

			LOGGER.debug("doJsonInsert(): param {}={}", stmtIndex, newVal.getLastUpdated());
			ps.setTimestamp(stmtIndex++, Timestamp.valueOf(newVal.getLastUpdated()));
			LOGGER.debug("doJsonInsert(): param {}={}", stmtIndex, newVal.getCreated());
			ps.setTimestamp(stmtIndex++, Timestamp.valueOf(newVal.getCreated()));

			// SQL Server refuses explicit identity values unless IDENTITY_INSERT is on for the
			// table; it is turned on only when an id is supplied.
			if ((newVal.getId() > 0) && (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer))
				conn.createStatement().execute("SET IDENTITY_INSERT productbrand ON");

			ps.executeUpdate();

			// When no id was supplied, the generated key is read so the comments can be attached
			// to the new row.
			if (currId <= 0) {
				final ResultSet rs = ps.getGeneratedKeys();
				rs.next();
				currId = rs.getInt(1);
				LOGGER.debug("doJsonInsert(): currId: {}", currId);
			}

			// On SQL Server the setting is turned off after every insert, whether or not it was
			// turned on.
			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer)
				conn.createStatement().execute("SET IDENTITY_INSERT productbrand OFF");

			// Comments are written on the same connection, under the brand's final id.
			if (!newVal.getComments().isEmpty())
				new CommentBuilder(NotebookEntryType.PRODUCTBRAND, currId).doJsonInsert(newVal.getComments(), conn);
		}
		catch (final SQLException e) {
			LOGGER.error("doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
					e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		LOGGER.traceExit(em);
	}

	/********** story line **********/

	@Override
	public boolean hasAncestor() throws GNDBException {
		// Product brands take no part in story lines. The ancestor methods ignore their argument,
		// the trees are always empty, and addDescendant always reports false.
		return false;
	}

	@Override
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
		return StoryLineTree.emptyTree();
	}

	@Override
	public IProductBrandBuilder ancestor(IPurchaseItem ancestor) throws GNDBException {
		return this;
	}

	@Override
	public IProductBrandBuilder ancestor(IGroundwork ancestor) throws GNDBException {
		return this;
	}

	@Override
	public IProductBrandBuilder ancestor(IAfflictionEvent ancestor) throws GNDBException {
		return this;
	}

	@Override
	public IProductBrandBuilder ancestor(IHusbandry ancestor) throws GNDBException {
		return this;
	}

	@Override
	public IProductBrandBuilder ancestor(ISaleItem ancestor) throws GNDBException {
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
	public boolean addDescendant(IPurchaseItem descendant) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(IGroundwork descendant) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(IAfflictionEvent descendant) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(IHusbandry descendant) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(ISaleItem descendant) throws GNDBException {
		return false;
	}

}
