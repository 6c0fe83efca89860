package uk.co.ixvotro.spi;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.SimpleMoney;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Defines the interfaces that allow the building of Purchase Objects.
 * Additionally, provides expected and unexpected errors.
 * 
 *
 */
public interface IPurchaseBuilder {

	/**
	 * Setters return this builder so calls can be chained; nothing is written until save() is
	 * called.
	 */
	public IPurchaseBuilder retailer( IRetailer retailer );
	
	public IPurchaseBuilder date( LocalDate date );

	/**
	 * totalCost and currency together make up the value that totalPrice() sets in one call.
	 */
	public IPurchaseBuilder totalCost( BigDecimal totalCost );

	public IPurchaseBuilder currency( String currency );

	public IPurchaseBuilder orderNo( String orderNo );

	public IPurchaseBuilder invoiceNo( String invoiceNo );

	public IPurchaseBuilder deliveryDate( LocalDate deliveryDate );

	/**
	 * Sets the total cost and currency from a single SimpleMoney value.
	 */
	public IPurchaseBuilder totalPrice( SimpleMoney totalPrice );
	
	/**
	 * Each string becomes a separate new comment on the purchase.
	 */
	public IPurchaseBuilder addComment( String... comment );
	public IPurchaseBuilder addComment( List<String> comment );
	public IPurchaseBuilder deleteComment( IComment... comment );
	public IPurchaseBuilder deleteComment( List<IComment> comment );
	/**
	 * These overloads change the text, the date, or both of an existing comment.
	 */
	public IPurchaseBuilder changeComment( IComment comment, String newComment );
	public IPurchaseBuilder changeComment( IComment comment, LocalDate newDate );
	public IPurchaseBuilder changeComment( IComment comment, LocalDate newDate, String newComment );
	
	/**
	 * True when any value has been set or changed since the builder was created.
	 */
	public boolean needSave();
	
	/**
	 * True when the required values, such as retailer and date, are present so that save() can
	 * proceed.
	 */
	public boolean canSave();
	
	/**
	 * Saves the current state of the data passed to this builder by creating a Purchase object.
	 * Note: builders are designed to be single-use. After save() is called, the builder should be 
	 * discarded as the return of subsequent save() calls will be undefined.
	 * 
	 * @return
	 * @throws GNDBException 
	 */
	public IPurchase save() throws GNDBException;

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
	 * Reports whether this purchase has an ancestor entry in a story line.
	 */
	public boolean hasAncestor() throws GNDBException;
	
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException;
	
	/**
	 * Each overload links the purchase below a different kind of entry; returns this builder for
	 * chaining.
	 */
	public IPurchaseBuilder ancestor( IPurchaseItem purchaseItem ) throws GNDBException;
	public IPurchaseBuilder ancestor( IGroundwork groundWork ) throws GNDBException;
	public IPurchaseBuilder ancestor( IAfflictionEvent afflictionEvent ) throws GNDBException;
	public IPurchaseBuilder ancestor( IHusbandry husbandry ) throws GNDBException;
	public IPurchaseBuilder ancestor( ISaleItem saleItem ) throws GNDBException;

	/**
	 * Reports whether any entries already hang below this purchase.
	 */
	public boolean hasDescendant() throws GNDBException;
	
	public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException;
	
	/**
	 * Returns whether the link was made.
	 */
	public boolean addDescendant( IPurchaseItem purchaseItem ) throws GNDBException;
	public boolean addDescendant( IGroundwork groundWork ) throws GNDBException;
	public boolean addDescendant( IAfflictionEvent afflictionEvent ) throws GNDBException;
	public boolean addDescendant( IHusbandry husbandry ) throws GNDBException;
	public boolean addDescendant( ISaleItem saleItem ) throws GNDBException;

}
