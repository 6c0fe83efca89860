/*
 * Holds one purchase item record: the ids of its purchase and product, an optional quantity, unit,
 * cost and currency, two timestamps and a list of comments. An instance is built in one of three
 * ways: from plain values, by copying an older instance and appending comments, or from a JSON
 * object. toJson writes the same fields back in a shape the JSON constructor reads. To-do lists
 * and reminders are fetched through new lister objects. Change listeners and deleted, replaced and
 * child events are all passed to a per-instance FlagHandler.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IPurchase;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IReminder;
import uk.co.ixvotro.spi.IReminderLister;
import uk.co.ixvotro.spi.IToDoList;
import uk.co.ixvotro.spi.IToDoListLister;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.SimpleMoney;

/**
 * Immutable snapshot of one purchase item row, linked to its purchase and product by id;
 * the linked objects are looked up in MySQLCache on each call.
 */
final class PurchaseItem implements IPurchaseItem {

	/**
	 * Each construction, including the copy constructors, creates a new handler, so listeners
	 * registered on an old instance are not carried into a copy.
	 */
	private final FlagHandler<IPurchaseItem> flagHandler = new FlagHandler<>( this );

	final private int id; // required, non-null
	final private int purchaseId; // required, non-null
	final private int productId; // required, non-null
	final private BigDecimal quantity; // optional
	final private String unit; // optional
	final private BigDecimal itemCost; // optional
	final private String currency; // optional
	final private LocalDateTime lastUpdated; // required, non-null
	final private LocalDateTime created; // required, non-null
	/**
	 * Never null: it is either a new ArrayList or the shared immutable empty list. It is not
	 * changed after construction.
	 */
	final private List<Comment> commentsList; // optional

	PurchaseItem( int id, int purchaseId, int productId, BigDecimal quantity, String unit,
			BigDecimal itemCost, String currency, LocalDateTime lastUpdated, LocalDateTime created,
			Comment... comments ) {

		this.id = id;
		this.purchaseId = purchaseId;
		this.productId = productId;
		this.quantity = quantity;
		this.unit = unit;
		this.itemCost = itemCost;
		this.currency = currency;
		this.lastUpdated = lastUpdated;
		this.created = created;

		// Copying into a new ArrayList means that later writes to the caller's array do not reach
		// this object.
		if ( comments != null && comments.length > 0 ) {
			this.commentsList = new ArrayList<>( Arrays.asList( comments ) );
		} else {
			this.commentsList = Collections.emptyList();
		}
	}

	PurchaseItem( PurchaseItem old, Comment... comments ) {
		// With no extra comments the list is empty, and the copy keeps the old instance's list.
		this( old, Arrays.asList( comments ) );
	}

	PurchaseItem( PurchaseItem old, List<Comment> comments ) {

		this.id = old.id;
		this.purchaseId = old.purchaseId;
		this.productId = old.productId;
		this.quantity = old.quantity;
		this.unit = old.unit;
		this.itemCost = old.itemCost;
		this.currency = old.currency;
		this.lastUpdated = old.lastUpdated;
		this.created = old.created;

		// Example: if old has 2 comments and 1 is passed, the new list holds 3, with old's
		// comments first. If none are passed, the old list instance is shared rather than copied.
		if ( comments != null && comments.size() > 0 ) {
			if ( old.commentsList.size() > 0 ) {
				this.commentsList = new ArrayList<>( old.commentsList );
				this.commentsList.addAll( comments );
			} else {
				this.commentsList = new ArrayList<>( comments );
			}
		} else {
			this.commentsList = old.commentsList;
		}
	}

	PurchaseItem( JsonObject jPurchaseItem ) {

		// Only id falls back, to -1; purchaseId, productId and the timestamps are required.
		this.id = jPurchaseItem.getInt( "id", -1 );
		// getInt with no default fails when the key is missing or not a number, so a dump without
		// these ids cannot be loaded.
		this.purchaseId = jPurchaseItem.getInt( "purchaseId" );
		this.productId = jPurchaseItem.getInt( "productId" );

		// A missing key and an explicit JSON null both give null. toJson writes explicit nulls, so
		// a dump round-trips. bigDecimalValue keeps the exact decimal text, so a scale such as
		// 1.50 survives.
		if ( jPurchaseItem.containsKey( "quantity" ) && !jPurchaseItem.isNull( "quantity" ) ) {
			this.quantity = jPurchaseItem.getJsonNumber( "quantity" ).bigDecimalValue();
		} else {
			this.quantity = null;
		}

		if ( jPurchaseItem.containsKey( "unit" ) && !jPurchaseItem.isNull( "unit" ) ) {
			this.unit = jPurchaseItem.getString( "unit" );
		} else {
			this.unit = null;
		}

		if ( jPurchaseItem.containsKey( "itemCost" ) && !jPurchaseItem.isNull( "itemCost" ) ) {
			this.itemCost = jPurchaseItem.getJsonNumber( "itemCost" ).bigDecimalValue();
		} else {
			this.itemCost = null;
		}

		if ( jPurchaseItem.containsKey( "currency" ) && !jPurchaseItem.isNull( "currency" ) ) {
			this.currency = jPurchaseItem.getString( "currency" );
		} else {
			this.currency = null;
		}

		// Expects the ISO local date-time text that toJson writes using toString.
		this.lastUpdated = LocalDateTime.parse( jPurchaseItem.getString( "lastUpdated" ) );
		this.created = LocalDateTime.parse( jPurchaseItem.getString( "created" ) );

		// Optional JSON array
		final JsonArray jComments = jPurchaseItem.getJsonArray( "comments" );
		if ( jComments != null && !jComments.isEmpty() ) {
			commentsList = new ArrayList<>( jComments.size() );
			// Each array element must be a JSON object, or getValuesAs fails on the cast.
			for ( JsonObject jComment : jComments.getValuesAs( JsonObject.class ) ) {
				commentsList.add( new Comment( jComment ) );
			}
		} else {
			commentsList = Collections.emptyList();
		}
	}

	@Override
	public Integer getKey() {

		// Autoboxed. sameAs compares keys with equals, so boxed identity does not matter.
		return id;
	}

	int getId() {

		return id;
	}

	int getPurchaseId() {

		return purchaseId;
	}

	int getProductId() {

		return productId;
	}

	@Override
	public NotebookEntryType getType() {

		return NotebookEntryType.PURCHASEITEM;
	}

	@Override
	public IPurchase getPurchase() {

		// The lookup runs on every call, so the result follows the cache's current content rather
		// than the state at construction.
		return MySQLCache.cachePurchase.get( purchaseId );
	}

	@Override
	public IProduct getProduct() {

		return MySQLCache.cacheProduct.get( productId );
	}

	@Override
	public Optional<BigDecimal> getQuantity() {

		return Optional.ofNullable( quantity );
	}

	@Override
	public Optional<String> getUnit() {

		return Optional.ofNullable( unit );
	}

	@Override
	public Optional<BigDecimal> getItemCost() {

		return Optional.ofNullable( itemCost );
	}

	@Override
	public Optional<String> getCurrency() {

		return Optional.ofNullable( currency );
	}

	@Override
	public LocalDateTime getLastUpdated() {

		return lastUpdated;
	}

	@Override
	public LocalDateTime getCreated() {

		return created;
	}

	@Override
	public SimpleMoney getItemPrice() {

		// Unlike the Optional getters, this passes the nullable currency and cost fields through
		// unchanged.
		return new SimpleMoney( currency, itemCost );
	}

	@Override
	public IToDoListLister getToDoList() {

		// A new lister is built and tied to this item on each call. The same holds for getReminder
		// below.
		return new ToDoListLister().purchaseItem( this );
	}

	@Override
	public IReminderLister getReminder() {

		return new ReminderLister().purchaseItem( this );
	}

	@Override
	public List<IComment> getComments() {
		// Returns a fresh copy typed as IComment, so callers cannot add to or remove from the
		// internal list.
		final List<IComment> clonedComments = new ArrayList<>();
		clonedComments.addAll( commentsList );
		return clonedComments;
	}

	@Override
	public boolean sameAs( INotebookEntry other ) {

		// Types are checked first so that equal numeric keys from different entry types do not
		// match. For example, a purchase item with key 5 is not the same as a purchase with key 5.
		if ( other != null && other.getType() == this.getType() ) {
			return other.getKey().equals( this.getKey() );
		} else {
			return false;
		}
	}

	JsonObjectBuilder toJson( JsonBuilderFactory factory ) {

		final JsonObjectBuilder jPurchaseItem = factory.createObjectBuilder();

		// id is written as is, including the -1 that the JSON constructor uses when the key is
		// missing.
		jPurchaseItem.add( "id", id );
		jPurchaseItem.add( "purchaseId", purchaseId );
		jPurchaseItem.add( "productId", productId );

		// Absent optional values are written as explicit JSON nulls rather than left out.
		if ( quantity != null ) {
			jPurchaseItem.add( "quantity", quantity );
		} else {
			jPurchaseItem.addNull( "quantity" );
		}

		if ( unit != null ) {
			jPurchaseItem.add( "unit", unit );
		} else {
			jPurchaseItem.addNull( "unit" );
		}

		if ( itemCost != null ) {
			jPurchaseItem.add( "itemCost", itemCost );
		} else {
			jPurchaseItem.addNull( "itemCost" );
		}

		if ( currency != null ) {
			jPurchaseItem.add( "currency", currency );
		} else {
			jPurchaseItem.addNull( "currency" );
		}

		jPurchaseItem.add( "lastUpdated", lastUpdated.toString() );
		jPurchaseItem.add( "created", created.toString() );

		// Optional JSON array
		if ( commentsList != null && !commentsList.isEmpty() ) {
			// Each comment is written by its own toJson using the same factory.
			final JsonArrayBuilder jComments = factory.createArrayBuilder();
			for ( Comment comment : commentsList ) {
				jComments.add( comment.toJson( factory ) );
			}
			jPurchaseItem.add( "comments", jComments );
		}

		// Mark the output as a dump of this class
		jPurchaseItem.add( "JsonMode", "DUMP" );
		jPurchaseItem.add( "JsonNBClass", "PurchaseItem" );

		return jPurchaseItem;
	}

	@Override
	public void addPropertyChangeListener( String flagName, PropertyChangeListener listener ) {
		flagHandler.addPropertyChangeListener( flagName, listener );
	}

	@Override
	public void removePropertyChangeListener( String flagName, PropertyChangeListener listener ) {
		flagHandler.removePropertyChangeListener( flagName, listener );
	}

	@Override
	public void flagDeleted() {
		flagHandler.flagDeleted();
	}

	@Override
	public void flagReplaced( IPurchaseItem newObject ) {
		// The handler is given the replacement and a method reference that registers listeners on
		// it.
		flagHandler.flagReplaced( newObject, newObject::addPropertyChangeListener );
	}

	@Override
	public void flagChildDeleted( IToDoList toDoList ) {
		flagHandler.flagChildDeleted( "ToDoList", toDoList );
	}

	@Override
	public void flagChildAdded( IToDoList toDoList ) {
		flagHandler.flagChildAdded( "ToDoList", toDoList );
	}

	@Override
	public void flagChildDeleted( IReminder reminder ) {
		flagHandler.flagChildDeleted( "Reminder", reminder );
	}

	@Override
	public void flagChildAdded( IReminder reminder ) {
		flagHandler.flagChildAdded( "Reminder", reminder );
	}

	@Override
	public String toString() {

		// Comments are not included in this text.
		return "PurchaseItem: id: " + id + ", purchaseId: " + purchaseId + ", productId: " + productId
				+ ", quantity: " + quantity + ", unit: " + unit + ", itemCost: "
				+ itemCost + ", currency: " + currency + ", lastUpdated: " + lastUpdated + ", created: " + created;
	}
}
