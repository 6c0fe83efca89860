package uk.co.ixvotro.mysql;

import jakarta.json.JsonObject;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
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
import uk.co.ixvotro.spi.IPurchase;
import uk.co.ixvotro.spi.IPurchaseBuilder;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IRetailer;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.SimpleMoney;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Builder for {@link IPurchase} class.
 */
final class PurchaseBuilder implements IPurchaseBuilder {
	
	/**
	 * Log4j logger; every public method traces entry and exit so a save can be followed parameter
	 * by parameter.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Instance this builder edits; null for a new purchase. Replaced by the saved instance after
	 * save() and cleared after delete(), so each instance is flagged only once.
	 */
	private IPurchase oldInstance = null;
	/**
	 * True when no usable Integer key was supplied; save() then inserts rather than updates. Cleared
	 * by the first save().
	 */
	private boolean newInstance;
	private boolean changedAncestor = false;
	private int id;
	private int retailerId;
	/**
	 * Each changedX flag marks a field to write, so an update or insert only names the columns
	 * that were actually set.
	 */
	private boolean changedRetailerId = false;
	private LocalDate date;
	private boolean changedDate = false;
	private BigDecimal totalCost;
	private boolean changedTotalCost = false;
	private String currency;
	private boolean changedCurrency = false;
	private String orderNo;
	private boolean changedOrderNo = false;
	private String invoiceNo;
	private boolean changedInvoiceNo = false;
	private LocalDate deliveryDate;
	private boolean changedDeliveryDate = false;
	private LocalDateTime lastUpdated;
	private LocalDateTime created;

	/**
	 * Set by any field setter that really changes a value; setting an equal value leaves it false.
	 */
	private boolean somethingChanged = false;

	// Comment handler handles all changes to comments
	private boolean changedComments = false;
	/**
	 * Holds pending comment additions, changes and deletions; written separately from the purchase
	 * row in save().
	 */
	private DBCommentHandler commentHandler;

	PurchaseBuilder() {
		this(null);
	}

	/**
	 * @param oldVal
	 *            existing IPurchase instance to provide, or null
	 */
	PurchaseBuilder(IPurchase oldVal) {
		LOGGER.traceEntry("constructor(): oldVal={}", oldVal);

		// A missing or non-Integer key is treated as a new purchase: id -1, today's date, and a
		// comment handler with no parent id yet.
		if (oldVal == null || oldVal.getKey() == null || !(oldVal.getKey() instanceof Integer)) {
			this.newInstance = true;
			this.oldInstance = null;
			this.id = -1;
			this.date = LocalDate.now();
			this.commentHandler = new DBCommentHandler(NotebookEntryType.PURCHASE);
			return;
		}

		this.newInstance = false;
		this.oldInstance = oldVal;
		/*
		 * Initial values are from the cache object if that's the type supplied
		 * if the cache object wasn't supplied we get values from the supplied interface
		 * 
		 * We do that as the cache object may not have been 'hydrated' meaning some or
		 * all of its properties are absent. we could force hydration, but that could
		 * involve a lot of db accesses.
		 */
		if(oldVal instanceof Purchase cache) {
			this.id = cache.getId();
			this.retailerId = cache.getRetailerId();
			this.date = cache.getDate();
			this.totalCost = cache.getTotalCost().orElse(null);
			this.currency = cache.getCurrency().orElse(null);
			this.orderNo = cache.getOrderNo().orElse(null);
			this.invoiceNo = cache.getInvoiceNo().orElse(null);
			this.deliveryDate = cache.getDeliveryDate().orElse(null);
			this.lastUpdated = cache.getLastUpdated();
			this.created = cache.getCreated();
		}
		else {
			// Any other IPurchase implementation is read through the interface getters.
			Integer key = oldVal.getKey();
			if (key == null) {
				return;
			}
			if (key instanceof Integer) {
				this.id = key;
			}
			IRetailer r = oldVal.getRetailer();
			// No retailer leaves retailerId at 0, which canSave() rejects until a retailer is set.
			if(r == null) {
				this.retailerId = 0;
			}
			else {
				this.retailerId = r.getKey();
			}
			this.date = oldVal.getDate();
			this.totalCost = oldVal.getTotalCost().orElse(null);
			this.currency = oldVal.getCurrency().orElse(null);
			this.orderNo = oldVal.getOrderNo().orElse(null);
			this.invoiceNo = oldVal.getInvoiceNo().orElse(null);
			this.deliveryDate = oldVal.getDeliveryDate().orElse(null);
			this.lastUpdated = oldVal.getLastUpdated();
			this.created = oldVal.getCreated();
		}

		// The comment handler is bound to the existing id so its changes are attached to this
		// purchase.
		this.commentHandler = new DBCommentHandler(NotebookEntryType.PURCHASE, this.id);
		LOGGER.traceExit();
	}

	/**
	 * Set the retailer id.
	 * <p>
	 * It is not checked for validity.
	 * 
	 * @param newVal
	 *            the new retailer id
	 * @return this
	 */
	IPurchaseBuilder retailerId(int newVal) {
		LOGGER.traceEntry("retailerId(): oldVal={}, newVal={}", retailerId, newVal);
		// Setting the current value is a no-op, so needSave() stays false.
		if (retailerId == newVal) {
			return this;
		}

		retailerId = newVal;
		changedRetailerId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	/**
	 *
	 * @param newVal
	 *            IRetailer instance to use
	 * @return this
	 * @see uk.co.ixvotro.spi.IPurchaseBuilder#retailer(uk.co.ixvotro.spi.IRetailer)
	 */
	@Override
	public IPurchaseBuilder retailer(IRetailer newVal) {
		LOGGER.traceEntry("retailer(): oldVal={}, newVal={}", retailerId, newVal);
		// A null retailer is ignored rather than clearing the link, because a purchase must always
		// have a retailer.
		if (newVal == null) {
			return this;
		}
		if (retailerId == newVal.getKey()) {
			return this;
		}

		retailerId = newVal.getKey();
		changedRetailerId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	/**
	 *
	 * @param newVal
	 *            date for purchase
	 * @return this
	 * @see IPurchaseBuilder#date(LocalDate)
	 */
	@Override
	public IPurchaseBuilder date(LocalDate newVal) {
		LOGGER.traceEntry("date(): oldVal={}, newVal={}", date, newVal);
		// Null is ignored: date is required and canSave() rejects a missing date.
		if (newVal == null) {
			return this;
		}
		if (newVal.equals(date)) {
			return this;
		}

		date = newVal;
		changedDate = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	/**
	 *
	 * @param newVal
	 *            total cost of purchase, or null to unset
	 * @return this
	 * @see IPurchaseBuilder#totalCost(BigDecimal)
	 */
	@Override
	public IPurchaseBuilder totalCost(BigDecimal newVal) {
		LOGGER.traceEntry("totalCost(): oldVal={}, newVal={}", totalCost, newVal);
		// Unlike date, null here unsets the value. It counts as a change only if a value was
		// previously present; null to null is a no-op.
		if (newVal == null && totalCost == null) {
			return this;
		}
		if (newVal != null && totalCost != null) {
			if (newVal.equals(totalCost)) {
				return this;
			}
		}

		totalCost = newVal;
		changedTotalCost = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	/**
	 *
	 * @param newVal
	 *            currency for purchase, or null to unset
	 * @return this
	 * @see IPurchaseBuilder#currency(String)
	 */
	@Override
	public IPurchaseBuilder currency(String newVal) {
		LOGGER.traceEntry("currency(): oldVal={}, newVal={}", currency, newVal);
		if (newVal == null && currency == null) {
			return this;
		}
		if (newVal != null && currency != null) {
			if (newVal.equals(currency)) {
				return this;
			}
		}

		currency = newVal;
		changedCurrency = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	/**
	 *
	 * @param newVal
	 *            order number for purchase, or null to unset
	 * @return this
	 * @see IPurchaseBuilder#orderNo(String)
	 */
	@Override
	public IPurchaseBuilder orderNo(String newVal) {
		LOGGER.traceEntry("orderNo(): oldVal={}, newVal={}", orderNo, newVal);
		if (newVal == null && orderNo == null) {
			return this;
		}
		if (newVal != null && orderNo != null) {
			if (newVal.equals(orderNo)) {
				return this;
			}
		}

		orderNo = newVal;
		changedOrderNo = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	/**
	 *
	 * @param newVal
	 *            invoice number for purchase, or null to unset
	 * @return this
	 * @see IPurchaseBuilder#invoiceNo(String)
	 */
	@Override
	public IPurchaseBuilder invoiceNo(String newVal) {
		LOGGER.traceEntry("invoiceNo(): oldVal={}, newVal={}", invoiceNo, newVal);
		if (newVal == null && invoiceNo == null) {
			return this;
		}
		if (newVal != null && invoiceNo != null) {
			if (newVal.equals(invoiceNo)) {
				return this;
			}
		}

		invoiceNo = newVal;
		changedInvoiceNo = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	/**
	 *
	 * @param newVal
	 *            delivery date for purchase, or null to unset
	 * @return this
	 * @see IPurchaseBuilder#deliveryDate(LocalDate)
	 */
	@Override
	public IPurchaseBuilder deliveryDate(LocalDate newVal) {
		LOGGER.traceEntry("deliveryDate(): oldVal={}, newVal={}", deliveryDate, newVal);
		if (newVal == null && deliveryDate == null) {
			return this;
		}
		if (newVal != null && deliveryDate != null) {
			if (newVal.equals(deliveryDate)) {
				return this;
			}
		}

		deliveryDate = newVal;
		changedDeliveryDate = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	/**
	 * Atomic method to set both totalCost and currency vars.
	 * <p>
	 * var must be set together, with implicit unsetting if either is unset
	 *
	 * @param newVal
	 *            total price, or null
	 * @return this
	 * @see IPurchaseBuilder#totalPrice(uk.co.ixvotro.util.SimpleMoney)
	 */
	@Override
	public IPurchaseBuilder totalPrice(SimpleMoney newVal) {
		LOGGER.traceEntry("totalPrice({})", newVal);

		// Currency and cost are set or cleared together so one is never stored without the other.
		// A null money value clears both.
		if (newVal == null) {
			currency(null);
			totalCost(null);
		} else {
			// Only the ISO currency code is stored, for example "GBP" for pounds sterling.
			currency(newVal.currency().getCurrencyCode());
			totalCost(newVal.amount());
		}

		LOGGER.traceExit();
		return this;
	}

	/**
	 *
	 * @param newVals
	 *            array of new comments, or null
	 * @return this
	 * @see uk.co.ixvotro.spi.context.Commentable#addComment(java.lang.String[])
	 */
	@Override
	public IPurchaseBuilder addComment(String... newVals) {
		LOGGER.traceEntry("addComment[array]()");
		commentHandler.addComment(newVals);
		// The flag is read back from the handler, which decides whether the request changed
		// anything.
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	/**
	 *
	 * @param newVal
	 *            list of new comments, or null
	 * @return this
	 * @see Commentable#addComment(List)
	 */
	@Override
	public IPurchaseBuilder addComment(List<String> newVal) {
		LOGGER.traceEntry("addComment<list>()");
		commentHandler.addComment(newVal);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	/**
	 * @param nums
	 *            array of comment ids to delete
	 * @see uk.co.ixvotro.spi.context.Commentable#deleteComment(int[])
	 */
    IPurchaseBuilder deleteComment(int... nums) {
		// Deletes by comment id; package-private, not part of IPurchaseBuilder.
		EntryMessage tr = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(nums);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(tr);
		return this;
	}

	/**
	 * @param comments
	 *            array of comments to delete
	 * @see uk.co.ixvotro.spi.context.Commentable#deleteComment(uk.co.ixvotro.spi.IComment[])
	 */
	@Override
	public IPurchaseBuilder deleteComment(IComment... comments) {
		EntryMessage tr = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(comments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(tr);
		return this;
	}

	/**
	 * @param commentList
	 *            List of comments to delete
	 * @see uk.co.ixvotro.spi.context.Commentable#deleteComment(java.util.List)
	 */
	@Override
	public IPurchaseBuilder deleteComment(List<IComment> commentList) {
		EntryMessage tr = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(commentList);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(tr);
		return this;
	}

	/**
	 * @param temp
	 *            comment to change
	 * @param newVal
	 *            new text for comment
	 * @see uk.co.ixvotro.spi.context.Commentable#changeComment(uk.co.ixvotro.spi.IComment, java.lang.String)
	 */
	@Override
	public IPurchaseBuilder changeComment(IComment temp, String newVal) {
		EntryMessage tr = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(temp, newVal);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(tr);
		return this;
	}

	/**
	 * @param temp
	 *            comment to change
	 * @param newVal
	 *            new date for comment
	 * @see uk.co.ixvotro.spi.context.Commentable#changeComment(uk.co.ixvotro.spi.IComment, java.time.LocalDate)
	 */
	@Override
	public IPurchaseBuilder changeComment(IComment temp, LocalDate newVal) {
		EntryMessage tr = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(temp, newVal);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(tr);
		return this;
	}

	/**
	 * @param t
	 *            comment to change
	 * @param d
	 *            new date for comment
	 * @param l
	 *            new comment string
	 * @see uk.co.ixvotro.spi.context.Commentable#changeComment(uk.co.ixvotro.spi.IComment, java.time.LocalDate, java.lang.String)
	 */
	@Override
	public IPurchaseBuilder changeComment(IComment t, LocalDate d, String l) {
		EntryMessage tr = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(t, d, l);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(tr);
		return this;
	}

	/**
	 *
	 * @return IPurchase instance representing new state
	 * @throws GNDBException
	 * @see uk.co.ixvotro.spi.Builder#save()
	 */
	@Override
	public IPurchase save() throws GNDBException {
		// Order matters: the row is written first so a new id exists before comments are saved,
		// then the cache is refreshed, then old instances and the retailer parent are notified.
		EntryMessage tr = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}",
				somethingChanged, newInstance, changedComments, changedAncestor);

		// We really should check whether we actually have to do anything
		if (!somethingChanged && !newInstance && !changedComments && !changedAncestor) {
			LOGGER.traceExit("nothing changed");
			return MySQLCache.cachePurchase.get(id);
		}

		// update or insert the main entity if we have to
		if (newInstance) {
			doInsert();
		} else if (somethingChanged) {
			doUpdate();
		}

		// Update comments as necessary
		if (changedComments) {
			// For a new purchase the id is only known after doInsert(), so the parent id is set
			// here rather than in the constructor.
			commentHandler.setParentId(id);
			commentHandler.save();
		}

		// If there's an existing cache object, remove it so that the lister
		// populates the cache with a newly-fetched instance.
		if (!newInstance) {
			// The stale cache entry is dropped so the fetch below loads fresh values. Without this
			// the lister could keep the old object.
			if (somethingChanged || changedComments) {
				MySQLCache.cachePurchase.remove(id);
			}
		}

		// get the final cache object with all its values
		new PurchaseLister().id(id).fetch();

		// flagReplaced any old instance
		IPurchase p = MySQLCache.cachePurchase.get(id);
		if (oldInstance != null) {
			// Tells holders of the old instance that it has been superseded by p.
			oldInstance.flagReplaced(p);
		}

		// We now need to ensure the collections in the parent
		// cache object get updated
		if (newInstance) {
			// new instance, just flagChildAdded it to its parent instance in the cache
			MySQLCache.cacheRetailer.get(retailerId).flagChildAdded(p);
		} else if (changedRetailerId) {
			// Moved from one retailer to another, so delete from old parent's cache and add to
			// new parent's cache
			if(oldInstance != null) {
				// A move between retailers removes the purchase from the old parent, using
				// oldInstance's retailer, and adds it to the new parent taken from p.
				MySQLCache.cacheRetailer.get(oldInstance.getRetailer().getKey()).flagChildDeleted(oldInstance);
			}
			MySQLCache.cacheRetailer.get(p.getRetailer().getKey()).flagChildAdded(p);
		}

		// Reset things so we can reuse the PB if we want to
		oldInstance = p;
		newInstance = false;
		somethingChanged = false;
		changedComments = false;
		changedAncestor = false;
		changedRetailerId = false;
		changedDate = false;
		changedTotalCost = false;
		changedCurrency = false;
		changedOrderNo = false;
		changedInvoiceNo = false;
		changedDeliveryDate = false;

		LOGGER.traceExit(tr);
		return p;
	}

	/**
	 *
	 * @return true if we have anything to save
	 * @see IPurchaseBuilder#needSave()
	 */
	@Override
	public boolean needSave() {
		// Field, comment or ancestor changes all require a save.
		return (somethingChanged || changedComments || changedAncestor);
	}

	/**
	 * Can we successfully call save() at present?
	 *
	 * @return false if we don't have the bare minimum needed to save, true if we do or if no need to save
	 * @see IPurchaseBuilder#canSave()
	 */
	@Override
	public boolean canSave() {
		LOGGER.traceEntry("canSave(): newInstance={}", newInstance);
		// Nothing to save is treated as savable for an existing purchase. A new purchase is always
		// inserted, so it is always checked.
		if (!needSave() && !newInstance) {
			return true;
		}

		// retailerId 0 (no retailer) or any negative id blocks saving.
		if (retailerId <= 0) {
			LOGGER.debug("retailerId not set");
			return false;
		}
		// LocalDate.MAX and LocalDate.MIN are treated as sentinels for an unset date.
		if (date == null || date == LocalDate.MAX || date == LocalDate.MIN) {
			LOGGER.debug("date not set");
			return false;
		}

		return true;
	}

	/**
	 *
	 * @return true if we can successfully delete this object (ie no stoplines)
	 * @throws GNDBException
	 * @see uk.co.ixvotro.spi.Builder#canDelete()
	 */
	@Override
	public boolean canDelete() throws GNDBException {
		EntryMessage tr = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);
		// A purchase never inserted has no row to delete.
		if (newInstance) {
			return LOGGER.traceExit(tr, false);
		}

		int count = 0;
		boolean readValue;
		String s;

		// We do not check comments here as all comments get auto-deleted.

		try (Connection conn = DBConnection.getConnection();
				Statement stm = conn.createStatement();) {

			// Each dialect gets its own form of the EXISTS test, always returned in a column named
			// fred. SQL Server has no boolean result, so CASE maps it to 1 or 0.
			switch (DBConnection.DB_IN_USE) {
			case MySQL:
			case MariaDB:
				s = "select exists " + "(select 1 from purchaseitem " + "where purchaseId = " + this.id + ") as fred";
				break;
			case MSSQLServer:
				s = "select CASE WHEN EXISTS " + "(select 1 from purchaseitem " + "where purchaseId = " + this.id
						+ ") THEN 1 ELSE 0 END as fred";
				break;
			case hsqldb:
				// HSQLDB needs a FROM clause on a SELECT, so a one-row VALUES table is supplied.
				s = "select exists " + "(select 1 from purchaseitem " + "where purchaseId = " + this.id
						+ ") as fred from (values(99))";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("PurchaseBuilder: canDelete(): no known RDBMS"));
			}

			LOGGER.debug("canDelete(): query: {}", s);

			ResultSet rs = stm.executeQuery(s);
			rs.next();
			// getBoolean reads both the boolean and the 1/0 forms as true/false.
			readValue = rs.getBoolean("fred");
			rs.close();
			LOGGER.debug("canDelete(): readValue: {}", readValue);

			if (readValue) {
				// Something exists that stops deletion
				return LOGGER.traceExit(tr, false);
			}

			stm.close();
		} catch (SQLException ex) {
			LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(),
					ex.getSQLState(), ex.getMessage());
			throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
		}

		return LOGGER.traceExit(tr, !readValue);
	}

	/**
	 *
	 * @throws GNDBException
	 * @see uk.co.ixvotro.spi.Builder#delete()
	 */
	@Override
	public void delete() throws GNDBException {
		EntryMessage tr = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
		if (newInstance) {
			return;
		}
		// Purchases with items are left untouched; the call returns silently.
		if (!canDelete()) {
			return;
		}

		int count = 0;
		int result = 0;
		String s;

		s = "delete from purchase where purchaseId = " + id;
		LOGGER.debug("delete(): query: {}", s);

		// We auto-delete any attached comments using the same statement

		try (Connection conn = DBConnection.getConnection();
				Statement stm = conn.createStatement();) {
			result = stm.executeUpdate(s);
			LOGGER.debug("delete(): result: {}", result);
			// Comments are removed only when the purchase row was actually deleted. 'PU' is the
			// owner type code for purchase comments.
			if (result > 0) {
				s = "delete from comment where ownerId = " + id + " and ownerType = 'PU'";
				int i = stm.executeUpdate(s);
				LOGGER.debug("delete() comments: result: {}", i);
			}
			stm.close();
		} catch (SQLException ex) {
			LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(),
					ex.getSQLState(), ex.getMessage());
			throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
		}

		// Delete was successful so flagDeleted the old instance
		if (result > 0) {
			oldInstance.flagDeleted();
			MySQLCache.cachePurchase.remove(id);

			// Report deletion to the parent retailer instance in the cache
			MySQLCache.cacheRetailer.get(oldInstance.getRetailer().getKey()).flagChildDeleted(oldInstance);
		}

		oldInstance = null;
		LOGGER.traceExit(tr);
	}

	/**
	 * Update the main row in the database.
	 * <p>
	 * This method only does anything if something has changed
	 *
	 * @throws GNDBException
	 */
	private void doUpdate() throws GNDBException {
		EntryMessage tr = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance,
				somethingChanged);

		// Guards make this a no-op for new instances or when no field changed.
		if (newInstance) {
			return;
		}
		if (!somethingChanged) {
			return;
		}

		// Clause order here must match the parameter order below, since placeholders are bound by
		// position.
		StringBuilder q = new StringBuilder();
		q.append("update purchase set ");
		int index = 1;
		if (changedRetailerId) {
			q.append("retailerId = ?, ");
		}
		if (changedDate) {
			q.append("date = ?, ");
		}
		if (changedTotalCost) {
			q.append("totalCost = ?, ");
		}
		if (changedCurrency) {
			q.append("currency = ?, ");
		}
		if (changedOrderNo) {
			q.append("orderNo = ?, ");
		}
		if (changedInvoiceNo) {
			q.append("invoiceNo = ?, ");
		}
		if (changedDeliveryDate) {
			q.append("deliveryDate = ?, ");
		}

		// remove the trailing comma and space
		q.delete(q.length() - 2, q.length());
		// id is an int, so appending it directly to the SQL cannot inject text.
		q.append(" where purchaseId = ").append(id);

		LOGGER.debug("doUpdate(): query={} ", q.toString());

		try (Connection conn = DBConnection.getConnection();
				PreparedStatement pstm = conn.prepareStatement(q.toString());) {

			// Bound in the same order as the clauses were appended above.
			index = 1;
			if (changedRetailerId) {
				LOGGER.debug("doUpdate(): param {}={}", index, retailerId);
				pstm.setInt(index++, retailerId);
			}
			if (changedDate) {
				LOGGER.debug("doUpdate(): param {}={}", index, Date.valueOf(date));
				// The Calendar gives the default time zone for converting the date.
				pstm.setDate(index++, Date.valueOf(date), Calendar.getInstance());
			}
			if (changedTotalCost) {
				// A changed field set back to null is written as SQL NULL of the column's type.
				if (totalCost == null) {
					LOGGER.debug("doUpdate(): param {} null", index);
					pstm.setNull(index++, Types.NUMERIC);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", index, totalCost);
					pstm.setBigDecimal(index++, totalCost);
				}
			}
			if (changedCurrency) {
				if (currency == null) {
					LOGGER.debug("doUpdate(): param {} null", index);
					pstm.setNull(index++, Types.VARCHAR);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", index, currency);
					pstm.setString(index++, currency);
				}
			}
			if (changedOrderNo) {
				if (orderNo == null) {
					LOGGER.debug("doUpdate(): param {} null", index);
					pstm.setNull(index++, Types.VARCHAR);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", index, orderNo);
					pstm.setString(index++, orderNo);
				}
			}
			if (changedInvoiceNo) {
				if (invoiceNo == null) {
					LOGGER.debug("doUpdate(): param {} null", index);
					pstm.setNull(index++, Types.VARCHAR);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", index, invoiceNo);
					pstm.setString(index++, invoiceNo);
				}
			}
			if (changedDeliveryDate) {
				if (deliveryDate == null) {
					LOGGER.debug("doUpdate(): param {} null", index);
					pstm.setNull(index++, Types.DATE);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", index, Date.valueOf(deliveryDate));
					pstm.setDate(index++, Date.valueOf(deliveryDate), Calendar.getInstance());
				}
			}

			pstm.executeUpdate();

		} catch (SQLException ex) {
			LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(),
					ex.getSQLState(), ex.getMessage());
			throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
		}
		LOGGER.traceExit(tr);
	}

	/**
	 * Insert a row into the database.
	 * <p>
	 * This method only does anything if newInstance is true
	 * <p>
	 * This uses a PreparedStatement for security and performance
	 *
	 * @throws GNDBException
	 *             thrown by MySQL or by speculative requires
	 */
	private void doInsert() throws GNDBException {
		EntryMessage tr = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);

		if (!newInstance) {
			return;
		}

		// Fails fast before any SQL if retailer or date is missing.
		if (!canSave()) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
		}
		// retailerId must be set explicitly on a new purchase.
		if (!changedRetailerId) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("PurchaseBuilder: doInsert(): retailerId unspecified"));
		}

		StringBuilder q = new StringBuilder("insert into purchase (");

		// retailerId and date are always inserted; other columns only when set, so unset ones take
		// the database defaults.
		q.append("retailerId, ");
		q.append("date, ");
		if(changedTotalCost) {
			q.append("totalCost, ");
		}
		if(changedCurrency) {
			q.append("currency, ");
		}
		if(changedOrderNo) {
			q.append("orderNo, ");
		}
		if(changedInvoiceNo) {
			q.append("invoiceNo, ");
		}
		if(changedDeliveryDate) {
			q.append("deliveryDate, ");
		}
		// Replaces the trailing ", " of the column list. For example "(retailerId, date, " becomes
		// "(retailerId, date) values (".
		q.replace(q.length() - 2, q.length(), ") values (");
		q.append("?, ");
		q.append("?, ");
		if(changedTotalCost) {
			q.append("?, ");
		}
		if(changedCurrency) {
			q.append("?, ");
		}
		if(changedOrderNo) {
			q.append("?, ");
		}
		if(changedInvoiceNo) {
			q.append("?, ");
		}
		if(changedDeliveryDate) {
			q.append("?, ");
		}
		// Closes the placeholder list the same way; placeholder count equals column count.
		q.replace(q.length() - 2, q.length(), ")");

		LOGGER.debug("doInsert(): query={}", q.toString());

		try (Connection conn = DBConnection.getConnection();
				PreparedStatement pstm = conn.prepareStatement(q.toString(), Statement.RETURN_GENERATED_KEYS);) {

			int index = 1;
			LOGGER.debug("doInsert(): param {}={}", index, retailerId);
			// Parameters follow the column order built above.
			pstm.setInt(index++, retailerId);
			LOGGER.debug("doInsert(): param {}={}", index, Date.valueOf(date));
			pstm.setDate(index++, Date.valueOf(date), Calendar.getInstance());

			if(changedTotalCost) {
				if(totalCost == null) {
					LOGGER.debug("doInsert(): param {} null", index);
					pstm.setNull(index++, Types.NUMERIC);
				}
				else {
					LOGGER.debug("doInsert(): param {}={}", index, totalCost);
					pstm.setBigDecimal(index++, totalCost);
				}
			}
			if(changedCurrency) {
				if(currency == null) {
					LOGGER.debug("doInsert(): param {} null", index);
					pstm.setNull(index++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("doInsert(): param {}={}", index, currency);
					pstm.setString(index++, currency);
				}
			}
			if(changedOrderNo) {
				if(orderNo == null) {
					LOGGER.debug("doInsert(): param {} null", index);
					pstm.setNull(index++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("doInsert(): param {}={}", index, orderNo);
					pstm.setString(index++, orderNo);
				}
			}
			if(changedInvoiceNo) {
				if(invoiceNo == null) {
					LOGGER.debug("doInsert(): param {} null", index);
					pstm.setNull(index++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("doInsert(): param {}={}", index, invoiceNo);
					pstm.setString(index++, invoiceNo);
				}
			}
			if(changedDeliveryDate) {
				if(deliveryDate == null) {
					LOGGER.debug("doInsert(): param {} null", index);
					pstm.setNull(index++, Types.DATE);
				}
				else {
					LOGGER.debug("doInsert(): param {}={}", index, Date.valueOf(deliveryDate));
					pstm.setDate(index++, Date.valueOf(deliveryDate), Calendar.getInstance());
				}
			}

			pstm.executeUpdate();
			ResultSet rkeys = pstm.getGeneratedKeys();
			//TODO assert rkeys has a row
			rkeys.next();
			int x = rkeys.getInt(1);
			LOGGER.debug("doInsert(): newId: {}", x);

			// Stores the new key in this builder so save() can attach comments and fetch the cache
			// entry.
			id = x;

		} catch (SQLException ex) {
			LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(),
					ex.getSQLState(), ex.getMessage());
			throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
		}
		LOGGER.traceExit(tr);
	}

	/**
	 * Logic to restore data from a JSON dump of a notebook database
	 *
	 * @param jl
	 *            list of JsonObjects representing the Purchase objects
	 * @throws GNDBException
	 */
	void restoreJsonDump(List<JsonObject> jl) throws GNDBException {
		// Inserts dumped rows with their original ids and timestamps, in one transaction committed
		// in batches.
		LOGGER.traceEntry("restoreJsonDump(list JSON)");

		// An empty list does nothing and opens no connection.
		if (jl.isEmpty()) {
			return;
		}

		StringBuilder q = new StringBuilder("insert into purchase (");
		q.append("purchaseId, ");
		q.append("retailerId, ");
		q.append("date, ");
    	q.append("totalCost, ");
    	q.append("currency, ");
    	q.append("orderNo, ");
    	q.append("invoiceNo, ");
    	q.append("deliveryDate, ");
    	q.append("lastUpdated, ");
    	q.append("created) ");
    	// HSQLDB needs OVERRIDING SYSTEM VALUE to accept an explicit value for the identity column
    	// purchaseId.
    	if(DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
    		q.append(" overriding system value ");
    	}
		q.append(" values (");
		q.append("?, ");
		q.append("?, ");
		q.append("?, ");
		q.append("?, ");
		q.append("?, ");
		q.append("?, ");
		q.append("?, ");
		q.append("?, ");
		q.append("?, ");
		q.append("?) ");

		LOGGER.debug("restoreJsonDump(): query={}", q.toString());

		try (Connection conn = DBConnection.getConnection();
				PreparedStatement pstm = conn.prepareStatement(q.toString());) {

			// Set up for bulk commit processing

			conn.setAutoCommit(false);
			int batchCounter = 0;

			// Enable insert overrides for generated key columns if MSSQL.
			// Without this we can't insert a new index value into an IDENTITY column.
			if(DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				// SQL Server rejects explicit values in an IDENTITY column unless IDENTITY_INSERT
				// is on for that table.
				conn.createStatement().execute("SET IDENTITY_INSERT purchase ON");
			}

			// Iterate through the provided JSON objects, which represent the Purchase
			for (JsonObject jo : jl) {

				// A missing JsonMode or JsonNBClass is accepted as the default; any other value
				// aborts the whole restore.
				if (!"DUMP".equals(jo.getString("JsonMode", "DUMP"))) {
					LOGGER.error("Purchase DUMP object is not DUMP");
					throw new IllegalArgumentException("Purchase DUMP object is not DUMP");
				}

				if (!"Purchase".equals(jo.getString("JsonNBClass", "Purchase"))) {
					LOGGER.error("Purchase DUMP object is not Purchase");
					throw new IllegalArgumentException("Purchase DUMP object is not Purchase");
				}

				Purchase p = new Purchase(jo);
				// The original id is required because child rows in the dump refer to it.
				if (p.getId() <= 0) {
					LOGGER.error("Purchase DUMP object does not have an id");
					throw new IllegalArgumentException("Purchase DUMP object does not have an id");
				}

				int index = 1;

	            LOGGER.debug("restoreJsonDump(): param {}={}", index, p.getId());
	            pstm.setInt(index++, p.getId());

	            LOGGER.debug("restoreJsonDump(): param {}={}", index, p.getRetailerId());
	            pstm.setInt(index++, p.getRetailerId());

	            LOGGER.debug("restoreJsonDump(): param {}={}", index, p.getDate());
	            pstm.setDate(index++, Date.valueOf(p.getDate()), Calendar.getInstance());

	            if(!p.getTotalCost().isPresent()) {
	            	LOGGER.debug("restoreJsonDump(): param {} null", index);
	            	pstm.setNull(index++, Types.NUMERIC);
	            }
	            else {
	            	LOGGER.debug("restoreJsonDump(): param {}={}", index, p.getTotalCost().get());
	            	pstm.setBigDecimal(index++, p.getTotalCost().get());
	            }

	            if(!p.getCurrency().isPresent()) {
	            	LOGGER.debug("restoreJsonDump(): param {} null", index);
	            	pstm.setNull(index++, Types.VARCHAR);
	            }
	            else {
	            	LOGGER.debug("restoreJsonDump(): param {}={}", index, p.getCurrency().get());
	            	pstm.setString(index++, p.getCurrency().get());
	            }

	            if(!p.getOrderNo().isPresent()) {
	            	LOGGER.debug("restoreJsonDump(): param {} null", index);
	            	pstm.setNull(index++, Types.VARCHAR);
	            }
	            else {
	            	LOGGER.debug("restoreJsonDump(): param {}={}", index, p.getOrderNo().get());
	            	pstm.setString(index++, p.getOrderNo().get());
	            }

	            if(!p.getInvoiceNo().isPresent()) {
	            	LOGGER.debug("restoreJsonDump(): param {} null", index);
	            	pstm.setNull(index++, Types.VARCHAR);
	            }
	            else {
	            	LOGGER.debug("restoreJsonDump(): param {}={}", index, p.getInvoiceNo().get());
	            	pstm.setString(index++, p.getInvoiceNo().get());
	            }

	            if(!p.getDeliveryDate().isPresent()) {
	            	LOGGER.debug("restoreJsonDump(): param {} null", index);
	            	pstm.setNull(index++, Types.DATE);
	            }
	            else {
	            	LOGGER.debug("restoreJsonDump(): param {}={}", index, p.getDeliveryDate().get());
	            	pstm.setDate(index++, Date.valueOf(p.getDeliveryDate().get()), Calendar.getInstance());
	            }

	            //lastupdated and created will never be null
            	LOGGER.debug("restoreJsonDump(): param {}={}", index, p.getLastUpdated());
	            // Original lastUpdated and created timestamps are kept rather than regenerated.
	            pstm.setTimestamp(index++, Timestamp.valueOf(p.getLastUpdated()));

            	LOGGER.debug("restoreJsonDump(): param {}={}", index, p.getCreated());
	            pstm.setTimestamp(index++, Timestamp.valueOf(p.getCreated()));

	            // Execute the statement
				pstm.executeUpdate();

				// If there are any comments we can just use the CommentBuilder class instance
	            // as we have a connection, have to turn off IDENTITY_INSERT on MSSQL to process comments though!
				 if(!p.getComments().isEmpty()) {
					 //reset the id setting to off if MSSQL
					 if(DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
							conn.createStatement().execute("SET IDENTITY_INSERT purchase OFF");
						}

					 CommentBuilder cb = new CommentBuilder(NotebookEntryType.PURCHASE, p.getId());
					 cb.doJsonInsert(p.getComments(), conn);

					 //turn the id setting back on if MSSQL
					 if(DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
							conn.createStatement().execute("SET IDENTITY_INSERT purchase ON");
						}
				 }

				// Commit every 50 statements.
				if (++batchCounter > 50) {
					conn.commit();
					batchCounter = 0;
				}
			}

			// Commits the remaining rows of the last, partial batch.
			conn.commit();

			// Reset the id override for generated key columns if we're on MSSQL
			if(DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				// Restores the normal identity behaviour on SQL Server once the restore is done.
				conn.createStatement().execute("SET IDENTITY_INSERT purchase OFF");
			}

		} catch (SQLException ex) {
			LOGGER.error("restoreJsonDump(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(),
					ex.getSQLState(), ex.getMessage());
			throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
		}
	}

	/**
	 * Purchases take no part in storylines: ancestor calls are no-ops, the trees are empty, and
	 * addDescendant always returns false.
	 */
	@Override
	public boolean hasAncestor() throws GNDBException {
		return false;
	}

	@Override
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
		return StoryLineTree.emptyTree();
	}

	@Override
	public IPurchaseBuilder ancestor(IPurchaseItem anc) throws GNDBException {
		return this;
	}

	@Override
	public IPurchaseBuilder ancestor(IGroundwork anc) throws GNDBException {
		return this;
	}

	@Override
	public IPurchaseBuilder ancestor(IAfflictionEvent anc) throws GNDBException {
		return this;
	}

	@Override
	public IPurchaseBuilder ancestor(IHusbandry anc) throws GNDBException {
		return this;
	}

	@Override
	public IPurchaseBuilder ancestor(ISaleItem anc) throws GNDBException {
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
	public boolean addDescendant(IPurchaseItem desc) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(IGroundwork desc) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(IAfflictionEvent desc) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(IHusbandry desc) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(ISaleItem desc) throws GNDBException {
		return false;
	}

}
