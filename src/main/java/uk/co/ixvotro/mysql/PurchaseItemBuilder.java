package uk.co.ixvotro.mysql;

import jakarta.json.JsonObject;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IPurchase;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IPurchaseItemBuilder;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.SimpleMoney;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * SQL Purchase Item builder
 * 
 */
final class PurchaseItemBuilder implements IPurchaseItemBuilder 
{

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The item this builder was seeded from, or the saved result after save(); null for a new item
	 * and after delete(). Replacement flags and parent child-list updates go through it.
	 */
	private IPurchaseItem oldInstance = null;
	/**
	 * True until the first successful save(); it chooses between insert and update, and it makes
	 * delete and the descendant methods do nothing.
	 */
	private boolean newInstance;

	/**
	 * Always null, so setAncestor() can only be passed null. changedAncestor is only ever assigned
	 * false in this class, so the ancestor branch in save() depends on it alone.
	 */
	private final INotebookEntry newAncestor = null; // never set; purchase items have no ancestors
	private boolean changedAncestor = false;

	/**
	 * Primary key; -1 while the item is new, then replaced by the generated key in doInsert().
	 */
	private int id;
	/**
	 * Foreign keys are held as plain ints; 0 or less means not set, which canSave() rejects.
	 */
	private int purchaseId;
	private boolean changedPurchaseId = false;
	private int productId;
	private boolean changedProductId = false;
	/**
	 * Optional values hold null when absent. Each has a changed flag so that doUpdate() and
	 * doInsert() write only the columns that were actually set.
	 */
	private BigDecimal quantity;
	private boolean changedQuantity = false;
	private String unit;
	private boolean changedUnit = false;
	private BigDecimal itemCost;
	private boolean changedItemCost = false;
	private String currency;
	private boolean changedCurrency = false;
	/**
	 * Copied from the old item but never written by insert or update; only restoreJsonDump()
	 * writes timestamps, and it takes them from the dump.
	 */
	private LocalDateTime lastUpdated;
	private LocalDateTime created;
	/**
	 * Set by any setter that actually changes a value. Together with newInstance and
	 * changedComments, it decides whether save() touches the database at all.
	 */
	private boolean somethingChanged = false;

	private boolean changedComments = false;
	/**
	 * Comment edits are staged here and saved only after the row exists, because a new item's
	 * comments need its generated id.
	 */
	private DBCommentHandler commentHandler;

	/**
	 * Starts a builder for a brand-new purchase item.
	 */
	PurchaseItemBuilder()
	{
		this(null);
	}

	/**
	 * Constructs a PurchaseItemBuilder object.
	 * 
	 * @param oldVal existing object 
	 */
	PurchaseItemBuilder(IPurchaseItem oldVal)
	{
		LOGGER.traceEntry("constructor(): oldVal={}", oldVal);
		
		// A missing or non-Integer key means there is no row to update, so the builder treats the
		// item as new and the first save() inserts it.
		if (oldVal == null || oldVal.getKey() == null || !(oldVal.getKey() instanceof Integer))
		{
			// create new instance
			this.newInstance = true;
			this.oldInstance = null;
			this.id = -1;
			// The handler is created without an owner id; save() supplies it through setParentId
			// once the insert has produced one.
			this.commentHandler = new DBCommentHandler(NotebookEntryType.PURCHASEITEM);
		}
		else
		{
			// save old instance
			this.newInstance = false;
			this.oldInstance = oldVal;
			
			// The SQL PurchaseItem exposes the raw foreign key ids, so the parent objects need not
			// be resolved here.
			if (oldVal instanceof PurchaseItem opi)
			{
				// optimised for SQL classes
				this.id = opi.getId();
				this.purchaseId = opi.getPurchaseId();
				this.productId = opi.getProductId();
				this.quantity = opi.getQuantity().orElse(null);
				this.unit = opi.getUnit().orElse(null);
				this.itemCost = opi.getItemCost().orElse(null);
				this.currency = opi.getCurrency().orElse(null);
				this.lastUpdated = opi.getLastUpdated();
				this.created = opi.getCreated();
			}
			else
			{
				// use abstract interface
				
				final Integer myKey = oldVal.getKey();
				if (myKey == null)
				{
					return;
				}
				this.id = (myKey).intValue();
				final IPurchase op = oldVal.getPurchase();
				// A missing purchase or product is stored as 0, which canSave() later treats as
				// unset.
				if (op == null)
				{
					this.purchaseId = 0;
				}
				else
				{
					this.purchaseId = op.getKey();
				}
				final IProduct opr = oldVal.getProduct();
				if (opr == null)
				{
					this.productId = 0;
				}
				else 
				{
					this.productId = opr.getKey();
				}
				this.quantity = oldVal.getQuantity().orElse(null);
				this.unit = oldVal.getUnit().orElse(null);
				this.itemCost = oldVal.getItemCost().orElse(null);
				this.currency = oldVal.getCurrency().orElse(null);
				this.lastUpdated = oldVal.getLastUpdated();
				this.created = oldVal.getCreated();
			}
			// For an existing item, the handler is bound to this id so staged comment changes
			// attach to the right owner.
			this.commentHandler = new DBCommentHandler(NotebookEntryType.PURCHASEITEM, this.id);
			LOGGER.traceExit();
		}
	}

	/*
	 * package-private setters by id
	 */
	
	IPurchaseItemBuilder purchaseId(int id)
	{
		// Package-private setter by raw id, for callers that hold only the key. An equal value
		// returns early, so no update is queued.
		LOGGER.traceEntry("purchaseId(): oldVal={}, newVal={}", this.purchaseId, id);
		
		if (this.purchaseId == id)
		{
			return this;
		}
		this.purchaseId = id;
		this.changedPurchaseId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	/** 
	 * @see uk.co.ixvotro.spi.IPurchaseItemBuilder#purchase(uk.co.ixvotro.spi.IPurchase)
	 */
	@Override
	public IPurchaseItemBuilder purchase(IPurchase purchase)
	{
		LOGGER.traceEntry("purchase(): oldVal={}, newVal={}", this.purchaseId, purchase);
		
		// A null purchase is ignored rather than clearing the link, so this method cannot unset
		// the foreign key.
		if (purchase == null)
		{
			return this;
		}
		
		// Compares by key only, so passing the same purchase, or any object with the same key,
		// changes nothing.
		if (this.purchaseId == purchase.getKey())
		{
			return this;
		}
		this.purchaseId = purchase.getKey();
		this.changedPurchaseId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	/**
	 * Raw-id counterpart of product(), with the same early return on an equal value.
	 */
	IPurchaseItemBuilder productId(int id)
	{
		LOGGER.traceEntry("productId(): oldVal={}, newVal={}", this.productId, id);
		
		if (this.productId == id)
		{
			return this;
		}
		this.productId = id;
		this.changedProductId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	/** 
	 * @see uk.co.ixvotro.spi.IPurchaseItemBuilder#product(uk.co.ixvotro.spi.IProduct)
	 */
	@Override
	public IPurchaseItemBuilder product(IProduct product)
	{
		LOGGER.traceEntry("product(): oldVal={}, newVal={}", this.productId, product);
		
		// Null is ignored here, as it is in purchase().
		if (product == null)
		{
			return this;
		}
		
		if (this.productId == product.getKey())
		{
			return this;
		}
		this.productId = product.getKey();
		this.changedProductId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	/** 
	 * @see uk.co.ixvotro.spi.IPurchaseItemBuilder#quantity(java.math.BigDecimal)
	 */
	@Override
	public IPurchaseItemBuilder quantity(BigDecimal newVal)
	{
		LOGGER.traceEntry("quantity(): oldVal={}, newVal={}", this.quantity, newVal);
		
		// Null-safe equality: null to null, or equal values, return early without setting flags.
		// Any real difference, including clearing to null, marks the column for writing.
		// BigDecimal.equals also compares scale, so changing 2.0 to 2.00 counts as a change.
		if (newVal == null && this.quantity == null)
		{
			return this;
		}
		if (newVal != null && this.quantity != null && newVal.equals(this.quantity))
		{
			return this;
		}
		this.quantity = newVal;
		this.changedQuantity = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	/** 
	 * @see uk.co.ixvotro.spi.IPurchaseItemBuilder#unit(java.lang.String)
	 */
	@Override
	public IPurchaseItemBuilder unit(String newVal)
	{
		LOGGER.traceEntry("unit(): oldVal={}, newVal={}", this.unit, newVal);
		
		// Same null-safe comparison as quantity(); the string comparison is case-sensitive, so
		// "kg" to "KG" is written.
		if (newVal == null && this.unit == null)
		{
			return this;
		}
		if (newVal != null && this.unit != null && newVal.equals(this.unit))
		{
			return this;
		}
		this.unit = newVal;
		this.changedUnit = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	/** 
	 * @see uk.co.ixvotro.spi.IPurchaseItemBuilder#itemCost(java.math.BigDecimal)
	 */
	@Override
	public IPurchaseItemBuilder itemCost(BigDecimal newVal)
	{
		LOGGER.traceEntry("itemCost(): oldVal={}, newVal={}", this.itemCost, newVal);
		
		// Scale-sensitive like quantity(): moving from 1.5 to 1.50 is treated as a change and
		// written.
		if (newVal == null && this.itemCost == null)
		{
			return this;
		}
		if (newVal != null && this.itemCost != null && newVal.equals(this.itemCost))
		{
			return this;
		}
		this.itemCost = newVal;
		this.changedItemCost = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	/** 
	 * @see uk.co.ixvotro.spi.IPurchaseItemBuilder#currency(java.lang.String)
	 */
	@Override
	public IPurchaseItemBuilder currency(String newVal)
	{
		LOGGER.traceEntry("currency(): oldVal={}, newVal={}", this.currency, newVal);
		
		// Same null-safe comparison; only the code string is stored, with no check against a list
		// of currencies.
		if (newVal == null && this.currency == null)
		{
			return this;
		}
		if (newVal != null && this.currency != null && newVal.equals(this.currency))
		{
			return this;
		}
		this.currency = newVal;
		this.changedCurrency = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	/** 
	 * @see uk.co.ixvotro.spi.IPurchaseItemBuilder#itemPrice
	 */
	@Override
	public IPurchaseItemBuilder itemPrice(SimpleMoney itemPrice)
	{
		LOGGER.traceEntry("itemPrice({})", itemPrice);
		
		// A null price clears both currency and cost. Each setter still skips its write if the
		// value is already null.
		if (itemPrice == null)
		{
			currency(null);
			itemCost(null);
		}
		else
		{
			// Splits the money value into the two stored columns: the code from getCurrencyCode()
			// and the amount as itemCost. Each goes through its own setter, so only a part that
			// differs is flagged.
			currency(itemPrice.currency().getCurrencyCode());
			itemCost(itemPrice.amount());
		}
		
		LOGGER.traceExit();
		return this;
	}

	/** 
	 * @see uk.co.ixvotro.spi.IPurchaseItemBuilder#addComment(java.lang.String...)
	 */
	@Override
	public IPurchaseItemBuilder addComment(String... comments)
	{
		LOGGER.traceEntry("addComment[array]()");

		// changedComments copies the handler's own flag instead of being set true, so it stays
		// false if the handler reports nothing pending.
		this.commentHandler.addComment(comments);
		this.changedComments = this.commentHandler.isChangedComments();
		
		LOGGER.traceExit("addComment");
		return this;
	}

	/** 
	 * @see uk.co.ixvotro.spi.IPurchaseItemBuilder#addComment(java.util.List)
	 */
	@Override
	public IPurchaseItemBuilder addComment(List<String> comments)
	{
		LOGGER.traceEntry("addComment<list>()");

		this.commentHandler.addComment(comments);
		this.changedComments = this.commentHandler.isChangedComments();
		
		LOGGER.traceExit("addComment");
		return this;
	}

	/**
	 * Package-private removal by comment id, for callers that hold only ids.
	 */
	IPurchaseItemBuilder deleteComment(int... id)
	{
		EntryMessage message = LOGGER.traceEntry("deleteComment()");

		this.commentHandler.deleteComment(id);
		this.changedComments = this.commentHandler.isChangedComments();
		
		LOGGER.traceExit(message);
		return this;
	}
	
	/** 
	 * @see uk.co.ixvotro.spi.IBuilder#deleteComment(uk.co.ixvotro.spi.IComment...)
	 */
	@Override
	public IPurchaseItemBuilder deleteComment(IComment... comment)
	{
		EntryMessage message = LOGGER.traceEntry("deleteComment()");

		this.commentHandler.deleteComment(comment);
		this.changedComments = this.commentHandler.isChangedComments();
		
		LOGGER.traceExit(message);
		return this;
	}
	
	/** 
	 * @see uk.co.ixvotro.spi.IBuilder#deleteComment(java.util.List)
	 */
	@Override
	public IPurchaseItemBuilder deleteComment(List<IComment> comments)
	{
		EntryMessage message = LOGGER.traceEntry("deleteComment()");

		this.commentHandler.deleteComment(comments);
		this.changedComments = this.commentHandler.isChangedComments();
		
		LOGGER.traceExit(message);
		return this;
	}
	
	/** 
	 * @see uk.co.ixvotro.spi.IBuilder#changeComment(uk.co.ixvotro.spi.IComment, java.lang.String)
	 */
	@Override
	public IPurchaseItemBuilder changeComment(IComment comment, String newText)
	{
		EntryMessage message = LOGGER.traceEntry("changeComment()");

		this.commentHandler.changeComment(comment, newText);
		this.changedComments = this.commentHandler.isChangedComments();
		
		LOGGER.traceExit(message);
		return this;
	}
	
	/** 
	 * @see uk.co.ixvotro.spi.IBuilder#changeComment(uk.co.ixvotro.spi.IComment, java.time.LocalDate)
	 */
	@Override
	public IPurchaseItemBuilder changeComment(IComment comment, LocalDate newDate)
	{
		EntryMessage message = LOGGER.traceEntry("changeComment()");

		this.commentHandler.changeComment(comment, newDate);
		this.changedComments = this.commentHandler.isChangedComments();
		
		LOGGER.traceExit(message);
		return this;
	}
	
	/** 
	 * @see uk.co.ixvotro.spi.IBuilder#changeComment(uk.co.ixvotro.spi.IComment, java.time.LocalDate, java.lang.String)
	 */
	@Override
	public IPurchaseItemBuilder changeComment(IComment comment, LocalDate newDate, String newText)
	{
		EntryMessage message = LOGGER.traceEntry("changeComment()");

		this.commentHandler.changeComment(comment, newDate, newText);
		this.changedComments = this.commentHandler.isChangedComments();
		
		LOGGER.traceExit(message);
		return this;
	}
	
	/*
	 *  methods used by PurchaseItemBuilder to create or update itself 
	 */
	
	/** 
	 * @see uk.co.ixvotro.spi.IBuilder#save()
	 */
	@Override
	public IPurchaseItem save() throws GNDBException 
	{
		EntryMessage message = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}",
				this.somethingChanged, this.newInstance, this.changedComments, this.changedAncestor);

		// With nothing staged, the cached item for this id is returned and no database work is
		// done. A new builder never takes this path because newInstance is true.
		if (this.somethingChanged == false && this.newInstance == false  // nothing to save
				&& this.changedComments == false && this.changedAncestor == false)
		{
			LOGGER.traceExit("nothing changed");
			return MySQLCache.cachePurchaseItem.get(this.id);
		}
		
		// do any necessary database inserts or updates
		
		if (this.newInstance)
		{
			// The insert must come first so that this.id holds the generated key before comments,
			// the refetch and the parent lookups use it.
			doInsert();				// inserts a new row, this.id will be valid
		}
		else if (this.somethingChanged)
		{
			// Only an existing row with field changes is updated; edits that touch only comments
			// skip this step.
			doUpdate();				// will be an update 
		}
		
		if (this.changedComments == true)
		{
			// The parent id is set here because a new item had no id when the handler was created.
			this.commentHandler.setParentId(this.id);
			this.commentHandler.save();
		}
		
		if (this.changedAncestor)
		{
			setAncestor(this.newAncestor);
		}
		
		// refresh the instance and notify caches

		if (this.newInstance == false && (this.somethingChanged == true || this.changedComments == true))
		{
			// The stale cached copy is dropped so the refetch below puts a fresh one in its place.
			// A new item has no cached copy to drop.
			MySQLCache.cachePurchaseItem.remove(this.id);
		}
		
		// re-fetch into the lister, which also updates the cache
		final PurchaseItemLister pl = new PurchaseItemLister().id(this.id);
		// The next line reads the item straight from the cache, so this fetch is relied on to load
		// it there.
		pl.fetch();				// updates lister and cache
		
		// get the current cached object which must exist
		
		final IPurchaseItem newVal = MySQLCache.cachePurchaseItem.get(this.id);
		
		if (this.oldInstance != null)
		{
			// The superseded object is given the refetched value, so anything holding it can be
			// pointed at the current state.
			this.oldInstance.flagReplaced(newVal);
		}
		
		// A new item is added as a child of both its purchase and its product, whose cache entries
		// are looked up by the ids set before the insert.
		if (this.newInstance == true)
		{
			// add purchase item to parent(s)
			
			MySQLCache.cachePurchase.get(this.purchaseId).flagChildAdded(newVal);

			MySQLCache.cacheProduct.get(this.productId).flagChildAdded(newVal);
		}
		else
		{
			// update purchase items (unchanged instance variables are ignored)
			
			if (this.changedPurchaseId)
			{
				// When a parent changed, the old parent drops the old instance and the new parent
				// gains the refetched value. The old parent is read from oldInstance, which still
				// holds the values from before the save.
				if (this.oldInstance != null)
				{
					MySQLCache.cachePurchase.get(this.oldInstance.getPurchase().getKey()).flagChildDeleted(this.oldInstance);
				}
				MySQLCache.cachePurchase.get(newVal.getPurchase().getKey()).flagChildAdded(newVal);
			}
			if (this.changedProductId)
			{
				if (this.oldInstance != null)
				{
					MySQLCache.cacheProduct.get(this.oldInstance.getProduct().getKey()).flagChildDeleted(this.oldInstance);
				}
				MySQLCache.cacheProduct.get(newVal.getProduct().getKey()).flagChildAdded(newVal);
			}
		}
		
		// reset state after the save
		
		this.oldInstance = newVal;
		// Every flag is cleared so the builder can be reused for a further edit of the saved item,
		// which now goes down the update path.
		this.newInstance = false;
		this.somethingChanged = false;
		this.changedComments = false;
		this.changedAncestor = false;

		this.changedPurchaseId = false;
		this.changedProductId = false;
		this.changedQuantity = false;
		this.changedUnit = false;
		this.changedItemCost = false;
		this.changedCurrency = false;

		LOGGER.traceExit(message);
		return newVal;
	}
	
	/** 
	 * @see uk.co.ixvotro.spi.IBuilder#needSave()
	 */
	@Override
	public boolean needSave()
	{
		// newInstance is not part of this test, so a fresh builder with nothing set reports false
		// even though save() would still try to insert.
		return this.somethingChanged || this.changedComments || this.changedAncestor;
	}
	
	/** 
	 * @see uk.co.ixvotro.spi.IBuilder#canSave()
	 */
	@Override
	public boolean canSave() 
	{
		LOGGER.traceEntry("canSave(): newInstance={}", this.newInstance);
		
		// With nothing pending there is nothing to reject, so true is returned even when the
		// foreign keys are unset.
		if (!needSave()) {
			return true;
		}
		
		// check mandatory fields
		// we must have a value for
		
		/* values we need to be set to save/insert on change
		 * check these before querying the database ...
		 */
		
		// purchaseId foreign key
		
		if (this.purchaseId <= 0)
		{
			// Only the two foreign keys are mandatory. Every other column may be null, and a value
			// of 0 or below counts as missing.
			LOGGER.debug("purchaseId not set");
			return false;
		}
		
		// productId foreign key
		
		if (this.productId <= 0)
		{
			LOGGER.debug("productId not set");
			return false;
		}
		
		return true;
	}
	
	/** 
	 * @see uk.co.ixvotro.spi.IBuilder#canDelete()
	 */
	@Override
	public boolean canDelete() throws GNDBException
	{
		EntryMessage message = LOGGER.traceEntry("canDelete(): newInstance={}", this.newInstance);

		// An unsaved item has no row, so it reports false.
		if (this.newInstance)
		{
			return LOGGER.traceExit(message, false);
		}
		
		String qry = null;
		ResultSet rs = null;
        boolean readValue;

        // One statement runs three existence checks in turn; any hit returns false at once without
        // running the rest.
        try (Connection dbConnection = DBConnection.getConnection();
        		Statement stmt = dbConnection.createStatement())
		{
            // check todolist table
            
            switch (DBConnection.DB_IN_USE)
            {
            // Each RDBMS gets its own form of the EXISTS test, and each returns one row with a
            // single column named fred. The MSSQLServer form yields 1 or 0, which getBoolean reads
            // as true or false.
            case MariaDB :
            case MySQL :
				qry = "select exists (select 1 from todolist where purchaseItemId = " + this.id + ") as fred";
				break;
				
            // The hsqldb form adds a one-row values source for the select to read from.
            case hsqldb :
				qry = "select exists (select 1 from todolist where purchaseItemId = " + this.id 
						+ ") as fred from (values(99))";
				break;
				
            case MSSQLServer :
				qry = "select CASE WHEN EXISTS (select 1 from todolist where purchaseItemId = " + this.id
					+ ") THEN 1 ELSE 0 END as fred";
				break;
				
			// An unrecognised database stops the check with GNDBException rather than allowing the
			// delete.
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("PurchaseItemBuilder: canDelete(): no known RDBMS"));
			}
            
			LOGGER.debug("canDelete(): query: {}", qry);
			
			rs = stmt.executeQuery(qry);
            // An EXISTS select always yields exactly one row, so the result of next() is not
            // needed.
            rs.next();
			readValue = rs.getBoolean("fred");

			LOGGER.debug("canDelete(): readValue: {}", readValue);
			
            if (readValue)
            {
            	// cannot delete - todolist entries exist
            	
            	return LOGGER.traceExit(message, false);
            }
           
            // check reminder table
            
            switch (DBConnection.DB_IN_USE)
            {
            case MariaDB :
            case MySQL :
				qry = "select exists (select 1 from reminder where purchaseItemId = " + this.id + ") as fred";
				break;
				
            case hsqldb :
				qry = "select exists (select 1 from reminder where purchaseItemId = " + this.id 
						+ ") as fred from (values(99))";
				break;
				
            case MSSQLServer :
				qry = "select CASE WHEN EXISTS (select 1 from reminder where purchaseItemId = " + this.id
					+ ") THEN 1 ELSE 0 END as fred";
				break;
				
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("PurchaseItemBuilder: canDelete(): no known RDBMS"));
			}
            
			LOGGER.debug("canDelete(): query: {}", qry);
			
			rs = stmt.executeQuery(qry);
            rs.next();
			// readValue is false whenever this line is reached, so the OR only passes the reminder
			// result through.
			readValue = readValue || rs.getBoolean("fred");

			LOGGER.debug("canDelete(): readValue: {}", readValue);
			
            if (readValue)
            {
            	// cannot delete - reminder entries exist
            	
            	return LOGGER.traceExit(message, false);
            }
           
            // check storylineindex
            
            switch (DBConnection.DB_IN_USE)
            {
            case MariaDB :
            case MySQL :
				// storylineindex is searched from both ends, for this id as an ancestor and as a
				// descendant, in rows whose type is 'PI'.
				qry = "select exists (select 1 from storylineindex where (ancestorId = " 
						+ this.id + " and ancestorType = 'PI') or" 
						+ " (descendantId = " + this.id + " and descendantType = 'PI')) as fred";
				break;
				
            case hsqldb :
				qry = "select exists (select 1 from storylineindex where (ancestorId = " 
						+ this.id + " and ancestorType = 'PI') or" 
						+ " (descendantId = " + this.id + " and descendantType = 'PI')) as fred"
						+ " from (values(99))";
				break;
				
            case MSSQLServer :
				qry = "select CASE WHEN EXISTS (select 1 from storylineindex where (ancestorId = " 
						+ this.id + " and ancestorType = 'PI') OR" 
						+ " (descendantId = " + this.id + " and descendantType = 'PI')) THEN 1 ELSE 0 END as fred";
				break;

			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("PurchaseItemBuilder: canDelete(): no known RDBMS"));
			}
            
			LOGGER.debug("canDelete(): query: {}", qry);
			
			rs = stmt.executeQuery(qry);
            rs.next();
           	readValue = readValue || rs.getBoolean("fred");
			rs.close();
			
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			
            if (readValue)
            {
            	// cannot delete - row exists in storylineindex
            	
            	return LOGGER.traceExit(message, false);
            }
            
            stmt.close();
		}
		catch (SQLException e)
        {
			LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(),
					e.getMessage());
			// Driver errors surface as GNDBException carrying the SQL error code and state.
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());

        }
		
		// This line is reached only when all three checks found nothing, so it returns true.
		return LOGGER.traceExit(message, !readValue);
	}

	/** 
	 * @see uk.co.ixvotro.spi.IBuilder#delete()
	 */
	@Override
	public void delete() throws GNDBException
	{
		EntryMessage message = LOGGER.traceEntry("delete(): newInstance={}", this.newInstance);

		// Unsaved items and items still referenced elsewhere are left alone without any error;
		// callers that need to know should call canDelete() first.
		if (this.newInstance)
		{
			return;
		}
		
		if (!canDelete())
		{
			return;
		}
		
		int rows = 0;
		String qry = "delete from purchaseitem where purchaseItemId = " + this.id;
		
		LOGGER.debug("delete(): query: {}", qry);
		
		try (Connection dbConnection = DBConnection.getConnection();
				Statement stmt = dbConnection.createStatement())
		{
			rows = stmt.executeUpdate(qry);
	
			LOGGER.debug("delete(): result: {}", rows);
			
			// The item's comments, stored under ownerType 'PI', are removed on the same statement
			// only when the row delete matched something.
			if (rows > 0)
			{
				qry = "delete from comment where ownerId = " + this.id + " and ownerType = 'PI'" ;
				int commentRows = stmt.executeUpdate(qry);
				LOGGER.debug("delete() comments: result: {}", commentRows);
			}
			stmt.close();
		}
		catch (SQLException e)
        {
			LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(),
					e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
		
		// The caches change only after the SQL succeeded. The old instance is flagged first, then
		// removed from the item cache, then dropped from its purchase's and its product's child
		// lists.
		if (rows > 0)
		{
			// flag the deleted instance
			
			this.oldInstance.flagDeleted();
			
			// remove old record from cache and update parents
			
			MySQLCache.cachePurchaseItem.remove(this.id);
			MySQLCache.cachePurchase.get(this.oldInstance.getPurchase().getKey()).flagChildDeleted(this.oldInstance);
			MySQLCache.cacheProduct.get(this.oldInstance.getProduct().getKey()).flagChildDeleted(this.oldInstance);
		}
		
		// After delete the builder no longer refers to any item, whatever the row count was.
		this.oldInstance = null;
		LOGGER.traceExit(message);
	}
	
	/** 
	 * @see uk.co.ixvotro.spi.IBuilder#hasAncestor()
	 */
    @Override
	public boolean hasAncestor() throws GNDBException
    {
    	// A purchase item is never given an ancestor in a storyline, so this is fixed at false.
    	return false;
    }

    /** 
     * @see uk.co.ixvotro.spi.IPurchaseItemBuilder#getAncestors()
     */
    @Override
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException
    {
    	// Matches hasAncestor(): there is never anything above a purchase item.
    	return StoryLineTree.emptyTree();
    }
	
    /** 
     * @see uk.co.ixvotro.spi.IBuilder#hasDescendant()
     */
    @Override
	public boolean hasDescendant() throws GNDBException
    {
	    // A new item has no key yet, so it cannot appear in storylineindex.
	    if (this.newInstance)
	    {
	    	return false;
	    }
	    
    	final StoryLineIndexLister sli = new StoryLineIndexLister();
    	// The lookup uses oldInstance, which after a save() is the refetched item.
    	return sli.hasDescendant(this.oldInstance);
    }
    
    /** 
     * @see uk.co.ixvotro.spi.IBuilder#getDescendants()
     */
    @Override
	public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException
    {
    	if (this.newInstance)
	    {
	    	return StoryLineTree.emptyTree();
	    }
    	
    	final StoryLineIndexLister sli = new StoryLineIndexLister();
    	return sli.getDescendants(this.oldInstance);
    }
    
    /** 
     * @see uk.co.ixvotro.spi.IPurchaseItemBuilder#addDescendant(uk.co.ixvotro.spi.IGroundwork)
     */
    @Override
	public boolean addDescendant(IGroundwork descendant) throws GNDBException
    {
		LOGGER.debug("addDescendant(): descendant: {}", descendant);
		// A link needs a stored key for this item, so unsaved builders and non-positive ids are
		// rejected.
		if (this.newInstance)
		{
			return false;
		}
    	if (this.id <= 0)
		{
			return false;
		}
		
		// Wrapping the descendant in its own builder gives access to its storyline queries.
		final GroundworkBuilder wb = new GroundworkBuilder(descendant);
		
		/* validate
		 * the new descendant must not already be part of a storyline:
		 *    check it has no ancestor
		 *	  check it has no descendant
		 */
		
		if (wb.hasAncestor() == true)
		{
			// descendant cannot have an ancestor
			
			return false;
		}
		
		if (wb.hasDescendant() == true)
		{
			// descendant cannot have a descendant either
			
			return false;
		}

    	// Only a groundwork entry with no ancestor and no descendant of its own can be linked. The
    	// index row records both the types and the keys, and the index builder's result is
    	// returned unchanged.
    	return new StoryLineIndexBuilder().addDescendant(NotebookEntryType.PURCHASEITEM, this.id, 
					descendant.getType(), descendant.getKey());
    }

    /** 
     * @see uk.co.ixvotro.spi.IPurchaseItemBuilder#addDescendant(uk.co.ixvotro.spi.IAfflictionEvent)
     */
    @Override
	public boolean addDescendant(IAfflictionEvent descendant) throws GNDBException
    {
		LOGGER.debug("addDescendant(): descendant: {}", descendant);
		if (this.newInstance)
		{
			return false;
		}
    	if (this.id <= 0)
		{
			return false;
		}
		
		// Same rules as the groundwork version, applied to an affliction event.
		final AfflictionEventBuilder wb = new AfflictionEventBuilder(descendant);

		/* validate
		 * the new descendant must not already be part of a storyline:
		 *    check it has no ancestor
		 *	  check it has no descendant
		 */
		
		if (wb.hasAncestor() == true)
		{
			// descendant cannot have an ancestor
			
			return false;
		}
		
		if (wb.hasDescendant() == true)
		{
			// descendant cannot have a descendant either
			
			return false;
		}

    	return new StoryLineIndexBuilder().addDescendant(NotebookEntryType.PURCHASEITEM, this.id, 
				descendant.getType(), descendant.getKey());
    }

    /** 
     * @see uk.co.ixvotro.spi.IPurchaseItemBuilder#addDescendant(uk.co.ixvotro.spi.IHusbandry)
     */
    @Override
	public boolean addDescendant(IHusbandry descendant) throws GNDBException
    {
		LOGGER.debug("addDescendant(): descendant: {}", descendant);
		if (this.newInstance)
		{
			return false;
		}
    	if (this.id <= 0)
		{
			return false;
		}
		
		// Same rules again, applied to a husbandry entry.
		final HusbandryBuilder wb = new HusbandryBuilder(descendant);

		/* validate
		 * the new descendant must not already be part of a storyline:
		 *    check it has no ancestor
		 *	  check it has no descendant
		 */
		
		if (wb.hasAncestor() == true)
		{
			// descendant cannot have an ancestor
			
			return false;
		}
		
		if (wb.hasDescendant() == true)
		{
			// descendant cannot have a descendant either
			
			return false;
		}

    	return new StoryLineIndexBuilder().addDescendant(NotebookEntryType.PURCHASEITEM, this.id, 
				descendant.getType(), descendant.getKey());
    }

    /*
     * implementation (private) methods
     * 
     * Only changed values are written, so that a save() with no changes does nothing.
     */
	private void doUpdate() throws GNDBException
	{
		EntryMessage message = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", this.newInstance,
				this.somethingChanged);
		// These guards repeat save()'s conditions, so the method does nothing if it is called out
		// of turn.
		if (this.newInstance)
		{
			return;
		}
		
		if (!this.somethingChanged)
		{
			return;
		}
		
		// compile query
		
		final StringBuilder qry = new StringBuilder("update purchaseitem set ");
		// Column order here must match the binding order below, because parameters are bound by
		// position.
		if (this.changedPurchaseId)
		{
			qry.append("purchaseId = ?, ");
		}
		if (this.changedProductId)
		{
			qry.append("productId = ?, ");
		}
		if (this.changedQuantity)
		{
			qry.append("quantity = ?, ");
		}
		if (this.changedUnit)
		{
			qry.append("unit = ?, ");
		}
		if (this.changedItemCost)
		{
			qry.append("itemCost = ?, ");
		}
		if (this.changedCurrency)
		{
			qry.append("currency = ?, ");
		}
		// Strips the trailing ", " left after the last column. For example, with quantity and
		// currency changed, this gives "update purchaseitem set quantity = ?, currency = ?"
		// followed by the where clause. somethingChanged is only ever set together with one of
		// these flags, so at least one column is present.
		qry.delete(qry.length() - 2, qry.length());
		qry.append(" where purchaseItemId = ").append(this.id);
		
		LOGGER.debug("doUpdate(): query={} ", qry.toString());
		
		// open connection and prepare statement and set parameters

		try (Connection dbConnection = DBConnection.getConnection();
				PreparedStatement stmt = dbConnection.prepareStatement(qry.toString()))
		{
			// lastpm advances once per bound value, in the same order the columns were appended;
			// in the example above, quantity is parameter 1 and currency is parameter 2.
			int lastpm = 1;

			if (this.changedPurchaseId)
			{
				LOGGER.debug("doUpdate(): param {}={}", lastpm, this.purchaseId);
				stmt.setInt(lastpm++, this.purchaseId);
			}

			if (this.changedProductId)
			{
				LOGGER.debug("doUpdate(): param {}={}", lastpm, this.productId);
				stmt.setInt(lastpm++, this.productId);
			}
			
			if (this.changedQuantity)
			{
				// A cleared value is written as SQL NULL with the column's JDBC type.
				if (this.quantity == null)
				{
					LOGGER.debug("doUpdate(): param {} null", lastpm);
					stmt.setNull(lastpm++, java.sql.Types.NUMERIC);
				}
				else
				{
					LOGGER.debug("doUpdate(): param {}={}", lastpm, this.quantity);
					stmt.setBigDecimal(lastpm++, this.quantity);
				}
			}

			if (this.changedUnit)
			{
				if (this.unit == null)
				{
					LOGGER.debug("doUpdate(): param {} null", lastpm);
					stmt.setNull(lastpm++, java.sql.Types.VARCHAR);
				}
				else
				{
					LOGGER.debug("doUpdate(): param {}={}", lastpm, this.unit);
					stmt.setString(lastpm++, this.unit);
				}
			}

			if (this.changedItemCost)
			{
				if (this.itemCost == null)
				{
					LOGGER.debug("doUpdate(): param {} null", lastpm);
					stmt.setNull(lastpm++, java.sql.Types.NUMERIC);
				}
				else
				{
					LOGGER.debug("doUpdate(): param {}={}", lastpm, this.itemCost);
					stmt.setBigDecimal(lastpm++, this.itemCost);
				}
			}

			if (this.changedCurrency)
			{
				if (this.currency == null)
				{
					LOGGER.debug("doUpdate(): param {} null", lastpm);
					stmt.setNull(lastpm++, java.sql.Types.VARCHAR);
				}
				else
				{
					LOGGER.debug("doUpdate(): param {}={}", lastpm, this.currency);
					stmt.setString(lastpm++, this.currency);
				}
			}

			// execute the update

			stmt.executeUpdate();

		}
		catch (SQLException e)
		{
			LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
					e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}

		LOGGER.traceExit(message);
		return;

	}
	
	private void doInsert() throws GNDBException
	{
		EntryMessage message = LOGGER.traceEntry("doInsert(): newInstance={}", this.newInstance);
		if (!this.newInstance)
		{
			return;
		}

		// canSave() returns true when nothing is pending, so the two checks that follow catch a
		// new builder whose parents were never set.
		if (!canSave())
		{
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
		}
		
		// Both foreign keys must have been set through this builder; a value left at its default
		// does not count.
		if (!this.changedPurchaseId)
		{
			throw LOGGER.throwing(Level.ERROR,
					new IllegalStateException("PurchaseItemBuilder: doInsert(): purchaseId unspecified"));

		}
		
		if (!this.changedProductId)
		{
			throw LOGGER.throwing(Level.ERROR,
					new IllegalStateException("PurchaseItemBuilder: doInsert(): productId unspecified"));

		}
		
		// compile query
		
		final StringBuilder qry = new StringBuilder("insert into purchaseitem (");
		// purchaseId and productId are always in the column list. The optional columns are added
		// only when their flag is set, so unset ones are left out of the insert.
		qry.append("purchaseId, ");
		qry.append("productId, ");
		if (this.changedQuantity)
		{
			qry.append("quantity, ");
		}
		if (this.changedUnit)
		{
			qry.append("unit, ");
		}
		if (this.changedItemCost)
		{
			qry.append("itemCost, ");
		}
		if (this.changedCurrency)
		{
			qry.append("currency, ");
		}
		
		// Replaces the trailing ", " with ") values (". For example, with only unit set, the
		// second replace below produces "insert into purchaseitem (purchaseId, productId, unit)
		// values (?, ?, ?)".
		qry.replace(qry.length() - 2, qry.length(), ") values (");
		qry.append("?, ");		// purchaseId
		qry.append("?, ");		// productId
		if (this.changedQuantity)
		{
			qry.append("?, ");
		}
		if (this.changedUnit)
		{
			qry.append("?, ");
		}
		if (this.changedItemCost)
		{
			qry.append("?, ");
		}
		if (this.changedCurrency)
		{
			qry.append("?, ");
		}
		

		qry.replace(qry.length() - 2, qry.length(), ")");
		
		LOGGER.debug("doInsert(): query={}", qry.toString());
		
		// open connection and prepare statement and set parameters

		try (Connection dbConnection = DBConnection.getConnection();
				PreparedStatement stmt = dbConnection.prepareStatement(qry.toString(),
				        				Statement.RETURN_GENERATED_KEYS))
		{
			// Binding follows the column list: the two keys at positions 1 and 2, then the
			// optional values in the same order as the flags above.
			int lastpm = 1;
			
			LOGGER.debug("doInsert(): param {}={}", lastpm, this.purchaseId);
			stmt.setInt(lastpm++, this.purchaseId);
			
			LOGGER.debug("doInsert(): param {}={}", lastpm, this.productId);
			stmt.setInt(lastpm++, this.productId);

			if (this.changedQuantity)
			{
				if (this.quantity == null)
				{
					LOGGER.debug("doInsert(): param {} null", lastpm);
					stmt.setNull(lastpm++, java.sql.Types.NUMERIC);
				}
				else
				{
					LOGGER.debug("doInsert(): param {}={}", lastpm, this.quantity);
					stmt.setBigDecimal(lastpm++, this.quantity);
				}
			}

			if (this.changedUnit)
			{
				if (this.unit == null)
				{
					LOGGER.debug("doInsert(): param {} null", lastpm);
					stmt.setNull(lastpm++, java.sql.Types.VARCHAR);
				}
				else
				{
					LOGGER.debug("doInsert(): param {}={}", lastpm, this.unit);
					stmt.setString(lastpm++, this.unit);
				}
			}

			if (this.changedItemCost)
			{
				if (this.itemCost == null)
				{
					LOGGER.debug("doInsert(): param {} null", lastpm);
					stmt.setNull(lastpm++, java.sql.Types.NUMERIC);
				}
				else
				{
					LOGGER.debug("doInsert(): param {}={}", lastpm, this.itemCost);
					stmt.setBigDecimal(lastpm++, this.itemCost);
				}
			}

			if (this.changedCurrency)
			{
				if (this.currency == null)
				{
					LOGGER.debug("doInsert(): param {} null", lastpm);
					stmt.setNull(lastpm++, java.sql.Types.VARCHAR);
				}
				else
				{
					LOGGER.debug("doInsert(): param {}={}", lastpm, this.currency);
					stmt.setString(lastpm++, this.currency);
				}
			}

			// execute the update

			stmt.executeUpdate();

			// RETURN_GENERATED_KEYS above makes the new key readable here. Its first column
			// becomes the id that save() uses for comments, the refetch and the parent lookups.
			final ResultSet rs = stmt.getGeneratedKeys();
			rs.next();
			final int newId = rs.getInt(1); // this.id won't be valid until we've saved it
			LOGGER.debug("doInsert(): newId: {}", newId);
			
			this.id = newId;
		}
		catch (SQLException e)
		{
			LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
					e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());

		}

		LOGGER.traceExit(message);
	}
	
	/**
	 * Restores a list of PurchaseItem DUMP objects into the database.
	 * <p>
	 * This method takes a list of PurchaseItem objects, inserts each into the database,
	 * and then inserts any associated comments. Database identity insert issues are handled for 
	 * MySQL / MariaDB, hsqldb and MSSQLServer.
	 * 
	 * @param pList a list of PurchaseItem DUMP objects to be restored
	 * @throws GNDBException if there is an error accessing the database
	 */
	void restoreJsonDump(List<JsonObject> pList) throws GNDBException
	{
		LOGGER.traceEntry("restoreJsonDump(list JSON)");
		
		// An empty list returns before any connection is opened.
		if (pList.isEmpty())
		{
			return;
		}
		
		// compile query
		
		final StringBuilder qry = new StringBuilder("insert into purchaseitem (");
		// Unlike doInsert(), the id and both timestamps are written from the dump, so restored
		// rows keep their keys and dates.
		qry.append("purchaseItemId, ");
		qry.append("purchaseId, ");		// purchaseId
		qry.append("productId, ");		// productId
		qry.append("quantity, ");
		qry.append("unit, ");
		qry.append("itemCost, ");
		qry.append("currency, ");
		qry.append("lastUpdated, ");
		qry.append("created) ");
		
		if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb)
		{
			// hsqldb needs OVERRIDING SYSTEM VALUE to accept an explicit value for a generated
			// identity column.
			qry.append(" overriding system value ");
		}
		

		qry.append(" values (");
		qry.append("?, ");			// purchaseItemId
		qry.append("?, ");			// purchaseId
		qry.append("?, ");			// productId
		qry.append("?, ");			// quantity
		qry.append("?, ");			// unit
		qry.append("?, ");			// itemCost
		qry.append("?, ");			// currency
		qry.append("?, ");			// lastUpdated
		qry.append("?) ");			// created
		
		LOGGER.debug("restoreJsonDump(): query={}", qry.toString());
		
		// open connection and prepare statement and set parameters

		try (Connection dbConnection = DBConnection.getConnection();
				PreparedStatement stmt = dbConnection.prepareStatement(qry.toString()))
		{
			int lastpm;

			// With auto-commit off, rows accumulate in a transaction that is committed in batches
			// below.
			dbConnection.setAutoCommit(false);
			int iter = 0;

			// MSSQLServer requires an insert identity statement for explicit IDENTITY_INSERT

			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer)
			{
				// SQL Server rejects explicit identity values unless IDENTITY_INSERT is on for the
				// table.
				dbConnection.createStatement().execute("SET IDENTITY_INSERT purchaseitem ON");
			}

			// Each object is checked before its insert. A bad object ends the restore with
			// IllegalArgumentException, which this method does not wrap, and rows since the last
			// commit are not committed here.
			for (JsonObject pvJson : pList)
			{
				// check this is a dump object
				
				if (!"DUMP".equals(pvJson.getString("JsonMode", "DUMP")))
				{
					// A missing JsonMode or JsonNBClass defaults to the expected value, so only an
					// explicitly wrong value is rejected.
					LOGGER.error("PurchaseItem DUMP object is not DUMP");
					throw new IllegalArgumentException("PurchaseItem DUMP object is not DUMP");
				}

				// check this is a PurchaseItem object

				if (!"PurchaseItem".equals(pvJson.getString("JsonNBClass", "PurchaseItem")))
				{
					LOGGER.error("PurchaseItem DUMP object is not PurchaseItem");
					throw new IllegalArgumentException("PurchaseItem DUMP object is not PurchaseItem");
				}
				
				// building it will catch any that are missing attributes
				
				PurchaseItem pv = new PurchaseItem(pvJson);
				
				// The dump's id is required because it becomes the row's key.
				if (pv.getId() <= 0) {
					
					// must have a purchaseItem id for a restore
					
					LOGGER.error("PurchaseItem DUMP object does not have an id");
					throw new IllegalArgumentException("PurchaseItem DUMP object does not have an id");
				}
				
				// Parameter positions restart for every row, since the same prepared statement is
				// reused.
				lastpm = 1;

				LOGGER.debug("restoreJsonDump(): param {}={}", lastpm, pv.getId());
				stmt.setInt(lastpm++, pv.getId());
				
				LOGGER.debug("restoreJsonDump(): param {}={}", lastpm, pv.getPurchaseId());
				stmt.setInt(lastpm++, pv.getPurchaseId());
				
				LOGGER.debug("restoreJsonDump(): param {}={}", lastpm, pv.getProductId());
				stmt.setInt(lastpm++, pv.getProductId());
				
				if (pv.getQuantity().isEmpty()) {
					LOGGER.debug("restoreJsonDump(): param {} null", lastpm);
					stmt.setNull(lastpm++, java.sql.Types.NUMERIC);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", lastpm, pv.getQuantity().get());		
					stmt.setBigDecimal(lastpm++, pv.getQuantity().get());
				}
				
				if (pv.getUnit().isEmpty()) {
					LOGGER.debug("restoreJsonDump(): param {} null", lastpm);
					stmt.setNull(lastpm++, java.sql.Types.VARCHAR);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", lastpm, pv.getUnit().get());
					stmt.setString(lastpm++, pv.getUnit().get());
				}
				
				if (pv.getItemCost().isEmpty()) {
					LOGGER.debug("restoreJsonDump(): param {} null", lastpm);
					stmt.setNull(lastpm++, java.sql.Types.NUMERIC);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", lastpm, pv.getItemCost().get());
					stmt.setBigDecimal(lastpm++, pv.getItemCost().get());
				}
				
				if (pv.getCurrency().isEmpty()) {
					LOGGER.debug("v(): param {} null", lastpm);
					stmt.setNull(lastpm++, java.sql.Types.VARCHAR);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", lastpm, pv.getCurrency().get());
					stmt.setString(lastpm++, pv.getCurrency().get());
				}
				
				LOGGER.debug("restoreJsonDump(): param {}={}", lastpm, pv.getLastUpdated());
				// Timestamp.valueOf throws on null, so every dumped item must carry both
				// timestamps.
				stmt.setTimestamp(lastpm++, java.sql.Timestamp.valueOf(pv.getLastUpdated()));
				LOGGER.debug("restoreJsonDump(): param {}={}", lastpm, pv.getCreated());
				stmt.setTimestamp(lastpm++, java.sql.Timestamp.valueOf(pv.getCreated()));
				
				// execute the insert

				stmt.executeUpdate();

				// insert the comments if there are any
				
				if (! pv.getComments().isEmpty())
				{
					/*
					 *  switch off identity insert if MSSQLServer, this is not required for other
					 *  RDBMSes.
					 */
					
					if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer)
					{
						// SQL Server allows IDENTITY_INSERT on only one table per session. It is
						// switched off for purchaseitem while the comments go in, then switched
						// back on.
						dbConnection.createStatement().execute("SET IDENTITY_INSERT purchaseitem OFF");
					}

					// Comments are inserted on the same connection, so they share the current
					// transaction with their item.
					new CommentBuilder(NotebookEntryType.PURCHASEITEM, pv.getId()).doJsonInsert(pv.getComments(), dbConnection);
					
					/* switch identity insert on if MSSQLServer, this is not required for other
					 *  RDBMSes.
					 */
					
					if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer)
					{
						dbConnection.createStatement().execute("SET IDENTITY_INSERT purchaseitem ON");
					}
				}
				
				// do a commit every 50 rows or so
				
				if (++iter > 50)
				{
					// iter is incremented before the test, so a commit happens after every 51
					// rows: rows 1 to 51, then 52 to 102, and so on.
					dbConnection.commit();
					iter = 0;
				}
			}
			
			// final update
			
			dbConnection.commit();

			// MSSQLServer requires an insert identity statement to switch IDENTITY_INSERT off

			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer)
			{
				// This runs after the final commit that covers the last partial batch, and it
				// leaves the table with IDENTITY_INSERT off again.
				dbConnection.createStatement().execute("SET IDENTITY_INSERT purchaseitem OFF");
			}

		}
		catch (SQLException e)
		{
			LOGGER.error("restoreJsonDump(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(),
					e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());

		}

		return;
	}

	/**
	 * Always returns false without touching the database; save() calls it only when
	 * changedAncestor is set.
	 */
	private boolean setAncestor(INotebookEntry ancestor) throws GNDBException
	{
		// purchase items don't have ancestors
		
		return false;
	}
}
