package uk.co.ixvotro.spi;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.SimpleMoney;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Defines the interfaces that allow the building of Purchase Item Object.
 * Additionally, provides expected and unexpected errors.
 * 
 *
 */
public interface IPurchaseItemBuilder {

	/**
	 * A purchase item needs both its purchase and its product before it can be saved.
	 */
	public IPurchaseItemBuilder purchase( IPurchase purchase );
	
	public IPurchaseItemBuilder product( IProduct product );
	
	public IPurchaseItemBuilder quantity( BigDecimal quantity );

	public IPurchaseItemBuilder unit( String unit );

	/**
	 * itemCost and currency together make up the value that itemPrice() sets in one call.
	 */
	public IPurchaseItemBuilder itemCost( BigDecimal itemCost );

	public IPurchaseItemBuilder currency( String currency );

	/**
	 * Sets the item cost and currency from a single SimpleMoney value.
	 */
	public IPurchaseItemBuilder itemPrice( SimpleMoney itemPrice );
	
	/**
	 * Each string becomes a separate new comment on the item.
	 */
	public IPurchaseItemBuilder addComment( String...comment );
	public IPurchaseItemBuilder addComment( List<String> comment );
	public IPurchaseItemBuilder deleteComment( IComment... comment );
	public IPurchaseItemBuilder deleteComment( List<IComment> comment );
	/**
	 * These overloads change the text, the date, or both of an existing comment.
	 */
	public IPurchaseItemBuilder changeComment( IComment comment, String newComment );
	public IPurchaseItemBuilder changeComment( IComment comment, LocalDate newDate );
	public IPurchaseItemBuilder changeComment( IComment comment, LocalDate newDate, String newComment );

	/**
	 * True when any value has been set or changed since the builder was created.
	 */
	public boolean needSave();
	
	/**
	 * True when the required values are present so that save() can proceed.
	 */
	public boolean canSave();
	
	/**
	 * Saves the current state of the data passed to this builder by creating a PurchaseItem object.
	 * Note: builders are designed to be single-use. After save() is called, the builder should be 
	 * discarded as the return of subsequent save() calls will be undefined.
	 * 
	 * @return
	 * @throws GNDBException 
	 */
	public IPurchaseItem save() throws GNDBException;
	
	/**
	 * Can the underlying object be deleted from persistent storage?
	 * 
	 * @return
	 * @throws GNDBException The object does not exist in the database, so cannot be queried.
	 */
	public boolean canDelete() throws GNDBException;
	
	/**
	 * Deletes the underlying object from the database, if possible.
	 * @throws GNDBException 
	 */
	public void delete() throws GNDBException;

	/**
	 * Reports whether this item has an ancestor entry in a story line.
	 */
	public boolean hasAncestor() throws GNDBException;
	
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException;

	/*
	 * A Purchase Item can have up to 3 descendants, being any or none of:
	 * * Groundwork
	 * * Affliction Event
	 * * Husbandry Event
	 */
	public boolean hasDescendant() throws GNDBException;
	
	public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException;
	
	/**
	 * Only these three kinds of entry may be added as descendants; returns whether the link was
	 * made.
	 */
	public boolean addDescendant( IGroundwork groundWork ) throws GNDBException;
	public boolean addDescendant( IAfflictionEvent afflictionEvent ) throws GNDBException;
	public boolean addDescendant( IHusbandry husbandry ) throws GNDBException;

}
