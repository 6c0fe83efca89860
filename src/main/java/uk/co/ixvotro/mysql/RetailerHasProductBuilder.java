/*
 * Builds, saves and deletes a row of the retailerhasproduct table, which links one retailer to one
 * product with an optional SKU, together with the comments attached to that row. The setters
 * record new values plus a change flag per column, and queue comment additions, edits and
 * deletions in memory. save() inserts or updates only the changed columns, applies the comment
 * queue through CommentBuilder, reloads the entry into MySQLCache, tells the old entry and the
 * parent retailer and product what happened, then clears the flags so the same builder can keep
 * editing the saved entry. restoreJsonDump bulk-loads dumped rows with their original ids, and the
 * ancestor and descendant methods do nothing for this type.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IRetailer;
import uk.co.ixvotro.spi.IRetailerHasProduct;
import uk.co.ixvotro.spi.IRetailerHasProductBuilder;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * A builder is either new (id -1, no old instance) or wraps a saved entry; which one it is decides
 * whether save() inserts or updates and whether comment edits are accepted.
 */
final class RetailerHasProductBuilder implements IRetailerHasProductBuilder {

	// Logger
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The entry being edited; null for a new builder, replaced by the freshly saved entry after
	 * save() and cleared after delete().
	 */
	private IRetailerHasProduct oldInstance = null;
	/**
	 * True until the first successful save(); it selects insert over update and makes every
	 * comment edit or delete a no-op.
	 */
	private boolean newInstance;
	private boolean changedAncestor = false;
	/**
	 * Stays -1 for a new builder until doInsert() stores the key generated by the database;
	 * comments, cache lookups and deletes all use this value.
	 */
	private int id;
	private int retailerId;
	/**
	 * Each changedX flag controls whether that column appears in the UPDATE or INSERT text, so
	 * unchanged columns are never written.
	 */
	private boolean changedRetailerId = false;
	private int productId;
	private boolean changedProductId = false;
	private String SKU;
	private boolean changedSKU = false;
	private LocalDateTime lastUpdated;
	private LocalDateTime created;
	/**
	 * Set by any column setter that really changes a value; save() calls doUpdate() only when it
	 * is true.
	 */
	private boolean somethingChanged = false;

	/**
	 * Created on first use; holds only non-null, non-empty texts waiting to be added on save().
	 */
	private List<String> newComments;
	/**
	 * Grows as needed; only the first delComNext slots are meaningful and save() trims the array
	 * to that length.
	 */
	private int[] deletedComments;
	private int delComNext = 0;
	/**
	 * Keyed by comment id so that separate date and text changes to one comment merge into a
	 * single change record.
	 */
	private final Map<Integer, CommentChangeList> editComments = new HashMap<>();
	private boolean changedComments = false;

	RetailerHasProductBuilder() {
		this(null);
	}

	/**
	 * An old value is accepted only when its key is a non-null Integer; anything else, including
	 * null, makes a new builder. A RetailerHasProduct has its fields copied directly, while other
	 * implementations are read through the interface, where a missing retailer or product leaves
	 * that id at 0, which canSave() later rejects.
	 */
	RetailerHasProductBuilder(final IRetailerHasProduct oldVal) {

		LOGGER.traceEntry("constructor(): oldVal={}", oldVal);

		final Integer key;

		if (oldVal != null && oldVal.getKey() != null && oldVal.getKey() instanceof Integer) {
			newInstance = false;
			oldInstance = oldVal;

			if (oldVal instanceof RetailerHasProduct rhp) {
				id = rhp.getId();
				retailerId = rhp.getRetailerId();
				productId = rhp.getProductId();
				SKU = rhp.getSKU().orElse(null);
				lastUpdated = rhp.getLastUpdated();
				created = rhp.getCreated();
			}
			else {
				key = oldVal.getKey();
				if (key == null) { return; }

				if (key instanceof Integer) {
					id = key;
				}

				final IRetailer retailer = oldVal.getRetailer();
				if (retailer == null) {
					retailerId = 0;
				}
				else {
					retailerId = retailer.getKey();
				}

				final IProduct product = oldVal.getProduct();
				if (product == null) {
					productId = 0;
				}
				else {
					productId = product.getKey();
				}

				SKU = oldVal.getSKU().orElse(null);
				lastUpdated = oldVal.getLastUpdated();
				created = oldVal.getCreated();
			}

			LOGGER.traceExit();
		}
		else {
			newInstance = true;
			oldInstance = null;
			id = -1;
		}
	}

	/**
	 * Sets the raw id without looking the retailer up; giving the current value again leaves every
	 * flag untouched, so save() can still skip the update.
	 */
	IRetailerHasProductBuilder retailerId(final int x) {
		LOGGER.traceEntry(
				"retailerId(): oldVal={}, newVal={}",
				retailerId,
				x);

		// Optimisation. If we provide it again, we obviously don't want to bother
		if (retailerId == x) { return this; }

		retailerId = x;
		changedRetailerId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IRetailerHasProductBuilder retailer(final IRetailer x) {
		LOGGER.traceEntry(
				"retailer(): oldVal={}, newVal={}",
				retailerId,
				x);
		// A null retailer is ignored rather than clearing the link.
		if (x == null) { return this; }

		// Optimisation. If we provide it again, we obviously don't want to bother
		if (retailerId == x.getKey()) { return this; }

		// The retailer's key becomes the stored id; the object itself is not kept.
		retailerId = x.getKey();
		changedRetailerId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	IRetailerHasProductBuilder productId(final int x) {
		LOGGER.traceEntry(
				"productId(): oldVal={}, newVal={}",
				productId,
				x);

		// Optimisation. If we provide it again, we obviously don't want to bother
		if (productId == x) { return this; }

		productId = x;
		changedProductId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IRetailerHasProductBuilder product(final IProduct x) {
		LOGGER.traceEntry(
				"product(): oldVal={}, newVal={}",
				productId,
				x);
		if (x == null) { return this; }

		// Optimisation. If we provide it again, we obviously don't want to bother
		if (productId == x.getKey()) { return this; }

		productId = x.getKey();
		changedProductId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IRetailerHasProductBuilder SKU(final String x) {
		LOGGER.traceEntry(
				"SKU(): oldVal={}, newVal={}",
				SKU,
				x);

		// Both checks together give null-aware equality; changing a value to null still counts as
		// a change and is later written as SQL NULL.
		if (x == null && SKU == null) { return this; }
		if (x != null && SKU != null && x.equals(SKU)) { return this; }

		SKU = x;
		changedSKU = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IRetailerHasProductBuilder addComment(final String... comments) {
		LOGGER.traceEntry("addComment[array]()");
		if (comments == null) { return this; }
		// The varargs form wraps the array and defers to the list form, which does the filtering.
		addComment(Arrays.asList(comments));
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IRetailerHasProductBuilder addComment(final List<String> comments) {

		LOGGER.traceEntry("addComment<list>()");

		if (comments == null) { return this; }
		if (comments.isEmpty()) { return this; }

		if (newComments == null) {
			newComments = new ArrayList<>();
		}
		// Working on a copy leaves the caller's list unchanged and lets removeIf work even when
		// the input is a fixed-size list such as the one Arrays.asList returns.
		final List<String> workList = new ArrayList<>(comments);
		// We will also filter out any which are null or empty
		workList.removeIf(s -> s == null || s.isEmpty());
		newComments.addAll(workList);

		// The flag is set even if filtering removed every entry; save() then runs the comment step
		// with nothing to add.
		changedComments = true;

		LOGGER.traceExit("addComment");
		return this;
	}

	IRetailerHasProductBuilder deleteComment(final int... ids) {

		final EntryMessage em = LOGGER.traceEntry("deleteComment()");

		// Example: with 8 slots used in the initial 10 and 3 new ids, 8 + 3 >= 10, so the array
		// grows to 10 + 3 + 10 = 23 slots before copying.
		if (deletedComments == null) {
			deletedComments = new int[10];
		}
		if (delComNext + ids.length >= deletedComments.length) {
			deletedComments = Arrays.copyOf(deletedComments, deletedComments.length + ids.length + 10);
		}
		for (final int id : ids) {
			// Ids of zero or below are skipped, so fewer slots than ids.length may be used.
			if (id > 0) {
				deletedComments[delComNext++] = id;
			}
		}

		changedComments = true;

		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IRetailerHasProductBuilder deleteComment(final IComment... comments) {

		final EntryMessage em = LOGGER.traceEntry("deleteComment()");

		if (comments == null) { return this; }

		// If it's a new instance, then nothing's been saved yet.
		// So comments can't belong to us
		if (newInstance) {
			return this;
		}

		// Sized for every argument, then trimmed to the nextId entries that pass the checks.
		final int[] ids = new int[comments.length];
		int nextId = 0;

		for (final IComment comment : comments) {
			if (comment == null) { continue; }

			// Only comments owned by a RETAILERHASPRODUCT entry with this builder's saved key may
			// be deleted; others are silently skipped.
			if (comment.getOwnerType() != NotebookEntryType.RETAILERHASPRODUCT) {
				continue;
			}
			if (!comment.getOwnerKey().equals(oldInstance.getKey())) {
				continue;
			}

			final Integer c = comment.getKey();
			if (c == null) { continue; }
			if (!(c instanceof Integer)) { continue; }
			if (c <= 0) {
				continue;
			}

			ids[nextId++] = c;
		}

		if (nextId == 0) {
			// Nothing valid to delete
			return this;
		}

		int[] workIds;
		workIds = Arrays.copyOf(ids, nextId);

		LOGGER.traceExit(em);
		// Valid ids go to the int form, which queues them for save().
		return deleteComment(workIds);

	}

	@Override
	public IRetailerHasProductBuilder deleteComment(final List<IComment> comments) {

		final EntryMessage em = LOGGER.traceEntry("deleteComment()");

		if (comments == null) { return this; }

		LOGGER.traceExit(em);
		// The list is turned into an array and handled by the array form, with the same ownership
		// filtering.
		return deleteComment(comments.toArray(new IComment[0]));

	}

	@Override
	public IRetailerHasProductBuilder changeComment(final IComment comment, final String commentValue) {
		final EntryMessage em = LOGGER.traceEntry("changeComment()");

		if (comment == null) { return this; }

		// If it's a new instance, then nothing's been saved yet.
		// So comments can't belong to us
		if (newInstance) {
			return this;
		}

		if (comment.getOwnerType() != NotebookEntryType.RETAILERHASPRODUCT) {
			return this;
		}
		if (!comment.getOwnerKey().equals(oldInstance.getKey())) {
			return this;
		}
		// An empty or null text cannot replace a comment, and unchanged text is not queued.
		if (commentValue == null || commentValue.isEmpty()) {
			return this;
		}
		if (commentValue.equals(comment.getComment())) {
			// Nothing is changing
			return this;
		}

		LOGGER.traceExit(em);
		// Passing a null date means only the text is recorded for this comment.
		return changeComment(comment, null, commentValue);
	}

	@Override
	public IRetailerHasProductBuilder changeComment(final IComment comment, final LocalDate newDate) {
		final EntryMessage em = LOGGER.traceEntry("changeComment()");

		if (comment == null) { return this; }

		// If it's a new instance, then nothing's been saved yet.
		// So comments can't belong to us
		if (newInstance) {
			return this;
		}

		if (comment.getOwnerType() != NotebookEntryType.RETAILERHASPRODUCT) {
			return this;
		}
		if (!comment.getOwnerKey().equals(oldInstance.getKey())) {
			return this;
		}
		// Future dates are refused; today's date is allowed.
		if (newDate == null || newDate.isAfter(LocalDate.now())) {
			return this;
		}
		if (newDate.equals(comment.getDate())) {
			// No change to record
			return this;
		}

		LOGGER.traceExit(em);
		// Passing a null text means only the date is recorded for this comment.
		return changeComment(comment, newDate, null);
	}

	@Override
	public IRetailerHasProductBuilder changeComment(final IComment comment, final LocalDate newDate,
			final String commentValue) {
		final EntryMessage em = LOGGER.traceEntry("changeComment()");

		if (comment == null) { return this; }

		// If it's a new instance, then nothing's been saved yet.
		// So comments can't belong to us
		if (newInstance) {
			return this;
		}

		if (comment.getOwnerType() != NotebookEntryType.RETAILERHASPRODUCT) {
			return this;
		}
		if (!comment.getOwnerKey().equals(oldInstance.getKey())) {
			return this;
		}
		// At least a date or non-empty text must be given, and a given date may not be in the
		// future.
		if (newDate == null && (commentValue == null || commentValue.isEmpty())) {
			return this;
		}
		if (newDate != null && newDate.isAfter(LocalDate.now())) {
			return this;
		}
		final Integer c = comment.getKey();
		if (c == null) {
			return this;
		}
		// A positive comment key is used as is; a zero or negative key is recorded as 0.
		int cc = 0;
		if (c instanceof Integer) {
			if (c <= 0) {
				cc = 0;
			}
			else {
				cc = c;
			}
		}
		if (cc < 0) { return this; } // Not allowing -ve comment IDs

		// If we get here, then if can't have the same value as the currently saved
		// value.
		if (commentValue != null
				&& commentValue.equals(comment.getComment())
				&& newDate != null
				&& newDate.equals(comment.getDate())) {
			// No changes
			return this;
		}

		// Example: a date change followed by a text change for comment 7 both land in the one
		// record under key 7; an empty text never overwrites a text queued earlier.
		editComments.putIfAbsent(cc, new CommentChangeList(cc, null, null));
		if (newDate != null) {
			editComments.get(cc).date = newDate;
		}
		if (commentValue != null && !commentValue.isEmpty()) {
			editComments.get(cc).comment = commentValue;
		}

		changedComments = true;

		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IRetailerHasProduct save() throws GNDBException {

		IRetailerHasProduct rhp;

		final EntryMessage em = LOGGER.traceEntry(
				"save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}",
				somethingChanged,
				newInstance,
				changedComments,
				changedAncestor);

		// With nothing pending, the cached entry is returned and no database work is done.
		if (!somethingChanged && !newInstance && !changedComments && !changedAncestor) {
			LOGGER.traceExit("nothing changed");
			return MySQLCache.cacheRetailerHasProduct.get(id);
		}

		// doInsert() must run before the comment step because it sets id to the new key; for an
		// existing entry the row is only updated when a column changed.
		if (newInstance) {
			doInsert();
		}
		else if (somethingChanged) {
			doUpdate();
		}

		if (changedComments) {
			// Comments are written against the current id, which for a new entry is the key
			// doInsert() just generated.
			final CommentBuilder cb = new CommentBuilder(NotebookEntryType.RETAILERHASPRODUCT, id);
			if (newComments != null && !newComments.isEmpty()) {
				cb.addComment(null, newComments.toArray(new String[0]));
			}
			if (!editComments.isEmpty()) {
				cb.changeComment(editComments.values());
			}
			if (deletedComments != null && delComNext != 0) {
				// Only the used slots are passed on, so unused trailing zeros are never sent for
				// removal.
				deletedComments = Arrays.copyOf(deletedComments, delComNext);
				cb.removeComment(deletedComments);
			}
		}

		if (!newInstance && (somethingChanged || changedComments)) {
			// Evicting the stale cache entry makes the following fetch load the saved row; a new
			// entry had no cache entry to evict.
			MySQLCache.cacheRetailerHasProduct.remove(id);
		}

		// Now we've got stuff saved, re-fetch everything from the DB
		new RetailerHasProductLister().id(id).fetch();
		// The fetch by id fills the cache, and the entry is read back from there.
		rhp = MySQLCache.cacheRetailerHasProduct.get(id);

		if (oldInstance != null) {
			// The previous object is told which entry replaces it, so holders of the old object
			// can follow the change.
			oldInstance.flagReplaced(rhp);
		}

		if (newInstance) {
			// Inform the parents
			MySQLCache.cacheRetailer.get(retailerId).flagChildAdded(rhp);
			MySQLCache.cacheProduct.get(productId).flagChildAdded(rhp);
		}
		else {
			// Inform the parents
			if (changedRetailerId) {
				if (oldInstance != null) {
					// On a change of retailer the old parent drops the old entry and the new
					// parent gains the saved one; products are handled the same way below.
					MySQLCache.cacheRetailer.get(oldInstance.getRetailer().getKey()).flagChildDeleted(oldInstance);
				}
				MySQLCache.cacheRetailer.get(rhp.getRetailer().getKey()).flagChildAdded(rhp);
			}
			if (changedProductId) {
				if (oldInstance != null) {
					MySQLCache.cacheProduct.get(oldInstance.getProduct().getKey()).flagChildDeleted(oldInstance);
				}
				MySQLCache.cacheProduct.get(rhp.getProduct().getKey()).flagChildAdded(rhp);
			}
		}

		// And reset all the class variables; the saved entry becomes the old instance
		oldInstance = rhp;
		// Clearing every flag makes the builder reusable: a further save() with no new changes
		// returns the cached entry.
		newInstance = false;
		somethingChanged = false;
		changedComments = false;
		changedAncestor = false;
		changedRetailerId = false;
		changedProductId = false;
		changedSKU = false;

		LOGGER.traceExit(em);

		return rhp;

	}

	@Override
	public boolean needSave() {
		// newInstance is not part of this test, so a fresh builder with no setters called reports
		// that no save is needed.
		return somethingChanged || changedComments || changedAncestor;
	}

	@Override
	public boolean canSave() {
		LOGGER.traceEntry("canSave(): newInstance={}", newInstance);

		// A new entry is always inserted, so it is checked even with nothing changed.
		if (!needSave() && !newInstance) {
			// An existing entry with nothing pending passes; a new one is always checked because
			// save() always inserts it.
			return true;
		}

		// An id of zero or below means the link was never set or could not be resolved, and the
		// row cannot be written.
		if (retailerId <= 0) {
			LOGGER.debug("retailerId not set");
			return false;
		}
		if (productId <= 0) {
			LOGGER.debug("productId not set");
			return false;
		}

		return true;
	}

	@Override
	public boolean canDelete() throws GNDBException {
		final EntryMessage em = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);

		// Only an entry that has already been saved can be deleted.
		return LOGGER.traceExit(em, !newInstance);
	}

	@Override
	public void delete() throws GNDBException {
		final EntryMessage em = LOGGER.traceEntry("delete(): newInstance={}", newInstance);

		if (newInstance) { return; }

		if (!canDelete()) { return; }

		String query = null;
		int rows = 0;

		// id is an int, so the concatenated query holds only digits after the equals sign.
		query = "delete from retailerhasproduct where retailerHasProductId = " + id;
		LOGGER.debug("delete(): query: {}", query);
		try (Connection con = DBConnection.getConnection();
				Statement stmt = con.createStatement();) {

			rows = stmt.executeUpdate(query);
			LOGGER.debug("delete(): result: {}", rows);
			// Comments owned by this entry are removed only when the row itself was deleted.
			if (rows > 0) {
				// Do comments as well
				final int commentRows = stmt.executeUpdate("delete from comment where ownerId = " + id + " and ownerType = 'RP'");
				LOGGER.debug("delete() comments: result: {}", commentRows);
			}

			stmt.close();

		}
		catch (final SQLException sqle) {
			LOGGER.error(
					"delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					sqle.getErrorCode(),
					sqle.getSQLState(),
					sqle.getMessage());
			throw new GNDBException(sqle, sqle.getErrorCode(), sqle.getSQLState());
		}

		// Fix the cached entry
		if (rows > 0) {
			// Cache and parent updates happen only when a row was actually removed; otherwise the
			// objects are left as they were.
			oldInstance.flagDeleted();
			MySQLCache.cacheRetailerHasProduct.remove(id);
			// Inform the parents
			MySQLCache.cacheRetailer.get(oldInstance.getRetailer().getKey()).flagChildDeleted(oldInstance);
			MySQLCache.cacheProduct.get(oldInstance.getProduct().getKey()).flagChildDeleted(oldInstance);
		}

		// And re-initialise all the variables
		oldInstance = null;

		LOGGER.traceExit(em);
		return;

	}

	private void doUpdate() throws GNDBException {

		final EntryMessage em = LOGGER.traceEntry(
				"doUpdate(): newInstance={}, somethingChanged={}",
				newInstance,
				somethingChanged);

		// Both guards keep the UPDATE from running for an unsaved entry or with no column to set.
		if (newInstance) { return; }
		if (!somethingChanged) { return; }

		StringBuilder qry = new StringBuilder("update retailerhasproduct set ");

		if (changedRetailerId) {
			qry.append("retailerId = ?, ");
		}
		if (changedProductId) {
			qry.append("productId = ?, ");
		}
		if (changedSKU) {
			qry.append("SKU = ?, ");
		}

		// Example: "update retailerhasproduct set SKU = ?, " becomes "update retailerhasproduct
		// set SKU = ?"; somethingChanged guarantees at least one column was appended.
		qry.delete(qry.length() - 2, qry.length()); // Remove last comma

		qry.append(" where retailerHasProductId = ").append(id);
		LOGGER.debug("doUpdate(): query={} ", qry.toString());

		try (Connection con = DBConnection.getConnection();
				PreparedStatement pStmt1 = con.prepareStatement(qry.toString());) {

			// Parameters are bound in the same order and under the same flags as the columns were
			// appended, so the placeholders line up.
			int index = 1; // next parameter index is 1 more than last

			if (changedRetailerId) {
				LOGGER.debug("doUpdate(): param {}={}", index, retailerId);
				pStmt1.setInt(index++, retailerId);
			}
			if (changedProductId) {
				LOGGER.debug("doUpdate(): param {}={}", index, productId);
				pStmt1.setInt(index++, productId);
			}
			if (changedSKU) {
				// A SKU cleared to null is written as SQL NULL of type VARCHAR.
				if (SKU == null) {
					LOGGER.debug("doUpdate(): param {} null", index);
					pStmt1.setNull(index++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("doUpdate(): param {}={}", index, SKU);
					pStmt1.setString(index++, SKU);
				}
			}

			pStmt1.executeUpdate();

		}
		catch (final SQLException sqle) {
			LOGGER.error(
					"doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					sqle.getErrorCode(),
					sqle.getSQLState(),
					sqle.getMessage());
			throw new GNDBException(sqle, sqle.getErrorCode(), sqle.getSQLState());
		}

		LOGGER.traceExit(em);

	}

	private void doInsert() throws GNDBException {

		final EntryMessage em = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);

		if (!newInstance) { return; }

		// Checks that both parent ids are positive before any SQL is built.
		if (!canSave()) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
		}

		// All the mandatory fields (and some others) in a row

		if (!changedRetailerId) {
			// Each parent id must have been set through a setter, not just hold a positive value,
			// before an insert is allowed.
			throw LOGGER.throwing(Level.ERROR,
					new IllegalStateException("RetailerHasProductBuilder: doInsert(): retailerId unspecified"));
		}
		if (!changedProductId) {
			throw LOGGER.throwing(Level.ERROR,
					new IllegalStateException("RetailerHasProductBuilder: doInsert(): productId unspecified"));
		}

		int nextParam = 1;

		StringBuilder qry = new StringBuilder("insert into retailerhasproduct (");

		qry.append("retailerId, ");
		qry.append("productId, ");
		if (changedSKU) {
			qry.append("SKU, ");
		}

		// Example: with no SKU the text ends up as "insert into retailerhasproduct (retailerId,
		// productId) values (?, ?)".
		qry.replace(qry.length() - 2, qry.length(), ") values (");

		qry.append("?, "); // retailerId
		qry.append("?, "); // productId
		if (changedSKU) {
			qry.append("?, ");
		}

		qry.replace(qry.length() - 2, qry.length(), ")");
		LOGGER.debug("doInsert(): query={}", qry.toString());

		int newId;

		try (Connection con = DBConnection.getConnection();
				PreparedStatement pStmt1 = con.prepareStatement(qry.toString(), Statement.RETURN_GENERATED_KEYS);) {

			// First parameter is always retailerId
			LOGGER.debug("doInsert(): param {}={}", nextParam, retailerId);
			pStmt1.setInt(nextParam++, retailerId);
			// Second parameter is always productId
			LOGGER.debug("doInsert(): param {}={}", nextParam, productId);
			pStmt1.setInt(nextParam++, productId);
			// Next (optional) is SKU
			if (changedSKU) {
				if (SKU == null) {
					LOGGER.debug("doInsert(): param {} null", nextParam);
					pStmt1.setNull(nextParam++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("doInsert(): param {}={}", nextParam, SKU);
					pStmt1.setString(nextParam++, SKU);
				}
			}

			pStmt1.executeUpdate();

			// The generated key is read back and stored as id, which the comment step and cache
			// fetch in save() depend on.
			final ResultSet rs = pStmt1.getGeneratedKeys();
			rs.next();
			newId = rs.getInt(1);

			LOGGER.debug("doInsert(): newId: {}", newId);
			id = newId;
		}
		catch (final SQLException sqle) {
			LOGGER.error(
					"doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					sqle.getErrorCode(),
					sqle.getSQLState(),
					sqle.getMessage());
			throw new GNDBException(sqle, sqle.getErrorCode(), sqle.getSQLState());
		}

		LOGGER.traceExit(em);

	}

	/**
	 * Restores dumped rows with their original ids on one connection with auto-commit off; rows
	 * must not be null, and any invalid row stops the load with an exception.
	 */
	void restoreJsonDump(final List<JsonObject> rows) throws GNDBException {
		LOGGER.traceEntry("restoreJsonDump(list JSON)");

		// If there's nothing to do, there's nothing to do...
		if (rows.isEmpty()) { return; }

		StringBuilder qry = new StringBuilder("insert into retailerhasproduct (");

		qry.append("retailerHasProductId, ");
		qry.append("retailerId, ");
		qry.append("productId, ");
		qry.append("SKU, ");
		qry.append("lastUpdated, ");
		qry.append("created) ");

		// HSQLDB needs this clause to accept an explicit value for its identity column.
		if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
			qry.append(" overriding system value ");
		}

		qry.append(" values (");

		qry.append("?, "); // retailerHasProductId
		qry.append("?, "); // retailerId
		qry.append("?, "); // productId
		qry.append("?, "); // SKU
		qry.append("?, "); // lastUpdated
		qry.append("?) "); // created

		LOGGER.debug("restoreJsonDump(): query={}", qry.toString());

		try (Connection con = DBConnection.getConnection();
				PreparedStatement pStmt1 = con.prepareStatement(qry.toString());) {

			// Auto-commit is switched off so that rows can be committed in batches.
			con.setAutoCommit(false);

			int nextParam;
			int batchRows = 0;

			switch (DBConnection.DB_IN_USE) {
			case MSSQLServer:
				// SQL Server refuses explicit identity values unless IDENTITY_INSERT is on for the
				// table.
				con.createStatement().execute("SET IDENTITY_INSERT retailerhasproduct ON");
				break;
			case hsqldb:
			default:
				break;
			}

			for (final JsonObject jo : rows) {
				// Is it even a DUMP format?
				if (!"DUMP".equals(jo.getString("JsonMode", "DUMP"))) {
					// It's not a DUMP format
					LOGGER.error("RetailerHasProduct DUMP object is not DUMP");
					throw new IllegalArgumentException("RetailerHasProduct DUMP object is not DUMP");
				}
				// And is it a RetailerHasProduct DUMP format?
				if (!"RetailerHasProduct".equals(jo.getString("JsonNBClass", "RetailerHasProduct"))) {
					// It's not a RetailerHasProduct DUMP
					LOGGER.error("RetailerHasProduct DUMP object is not RetailerHasProduct");
					throw new IllegalArgumentException("RetailerHasProduct DUMP object is not RetailerHasProduct");
				}

				// Each JSON object is parsed into an entry whose fields supply the parameters
				// below.
				final RetailerHasProduct rhp = new RetailerHasProduct(jo);

				// Garbage in; garbage out
				if (rhp.getId() <= 0) {
					// It has no usable id
					LOGGER.error("RetailerHasProduct DUMP object does not have an id");
					throw new IllegalArgumentException("RetailerHasProduct DUMP object does not have an id");
				}

				nextParam = 1;

				LOGGER.debug("restoreJsonDump(): param {}={}", nextParam, rhp.getId());
				pStmt1.setInt(nextParam++, rhp.getId());

				LOGGER.debug("restoreJsonDump(): param {}={}", nextParam, rhp.getRetailerId());
				pStmt1.setInt(nextParam++, rhp.getRetailerId());

				LOGGER.debug("restoreJsonDump(): param {}={}", nextParam, rhp.getProductId());
				pStmt1.setInt(nextParam++, rhp.getProductId());

				if (rhp.getSKU().isEmpty()) {
					LOGGER.debug("restoreJsonDump(): param {} null", nextParam);
					pStmt1.setNull(nextParam++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("restoreJsonDump(): param {}={}", nextParam, rhp.getSKU().get());
					pStmt1.setString(nextParam++, rhp.getSKU().get());
				}

				LOGGER.debug("restoreJsonDump(): param {}={}", nextParam, rhp.getLastUpdated());
				// Timestamp.valueOf needs a non-null LocalDateTime, so every dumped row must carry
				// both timestamps.
				pStmt1.setTimestamp(nextParam++, Timestamp.valueOf(rhp.getLastUpdated()));
				LOGGER.debug("restoreJsonDump(): param {}={}", nextParam, rhp.getCreated());
				pStmt1.setTimestamp(nextParam++, Timestamp.valueOf(rhp.getCreated()));

				pStmt1.executeUpdate();

				// Now for the comments, if there are any
				if (!rhp.getComments().isEmpty()) {

					switch (DBConnection.DB_IN_USE) {
					case MSSQLServer:
						// Comments can only be inserted with identity insert off for this table
						con.createStatement().execute("SET IDENTITY_INSERT retailerhasproduct OFF");
						break;
					case hsqldb:
					default:
						break;
					}

					// Comments use the same connection, so they belong to the same uncommitted
					// batch as their row.
					new CommentBuilder(NotebookEntryType.RETAILERHASPRODUCT, rhp.getId())
							.doJsonInsert(rhp.getComments(), con);

					switch (DBConnection.DB_IN_USE) {
					case MSSQLServer:
						// And back on again
						con.createStatement().execute("SET IDENTITY_INSERT retailerhasproduct ON");
						break;
					case hsqldb:
					default:
						break;
					}

				}

				// Finally, is it time to commit the changes we've made
				// so far...
				batchRows++;
				// The counter passes 50 on the 51st row, so a commit happens every 51 rows and the
				// rest are committed after the loop.
				if (batchRows > 50) {
					con.commit();
					batchRows = 0;
				}

			}

			// And commit any trailing changes
			con.commit();

			// And lastly, turn off IDENTITY_INSERT for MS SQL Server
			switch (DBConnection.DB_IN_USE) {
			case MSSQLServer:
				// Switched off again after the final commit so later work on this session sees the
				// default setting.
				con.createStatement().execute("SET IDENTITY_INSERT retailerhasproduct OFF");
				break;
			case hsqldb:
			default:
				break;
			}

		}
		catch (final SQLException sqle) {
			LOGGER.error(
					"doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					sqle.getErrorCode(),
					sqle.getSQLState(),
					sqle.getMessage());
			throw new GNDBException(sqle, sqle.getErrorCode(), sqle.getSQLState());
		}

	}

	// There's never any ancestor, because it sits at the top of the tree
	@Override
	public boolean hasAncestor() throws GNDBException {
		// Always false, and getAncestors() always returns an empty tree.
		return false;
	}

	@Override
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
		return StoryLineTree.emptyTree();
	}

	@Override
	public IRetailerHasProductBuilder ancestor(final IPurchaseItem x) throws GNDBException {
		// Every ancestor setter ignores its argument and changes no state.
		return this;
	}

	@Override
	public IRetailerHasProductBuilder ancestor(final IGroundwork x) throws GNDBException {
		return this;
	}

	@Override
	public IRetailerHasProductBuilder ancestor(final IAfflictionEvent x) throws GNDBException {
		return this;
	}

	@Override
	public IRetailerHasProductBuilder ancestor(final IHusbandry x) throws GNDBException {
		return this;
	}

	@Override
	public IRetailerHasProductBuilder ancestor(final ISaleItem x) throws GNDBException {
		return this;
	}

	// There is no part of the INotebookEntry tree structure which
	// is a child of RetailerHasProduct. There is therefore no
	// descendant by definition at present
	@Override
	public boolean hasDescendant() throws GNDBException {
		return false;
	}

	@Override
	public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException {
		return StoryLineTree.emptyTree();
	}

	@Override
	public boolean addDescendant(final IPurchaseItem x) throws GNDBException {
		// Every addDescendant overload returns false and records nothing.
		return false;
	}

	@Override
	public boolean addDescendant(final IGroundwork x) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(final IAfflictionEvent x) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(final IHusbandry x) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(final ISaleItem x) throws GNDBException {
		return false;
	}

}
