package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * Defines the interfaces that allow the building of Retailer Objects.
 * Additionally, provides expected and unexpected errors.
 * 
 *
 */
public interface IRetailerBuilder {
	
	/**
	 * Lets callers check a name before passing it to name(), which throws on a name it refuses.
	 */
	public boolean isNameDuplicate( String name ) throws GNDBException;
	
	/**
	 * May throw IllegalArgumentException for an unacceptable name, such as a duplicate, and
	 * GNDBException if the database cannot be checked.
	 */
	public IRetailerBuilder name( String name ) throws IllegalArgumentException, GNDBException;
	
	public IRetailerBuilder description( String description );
	
	/**
	 * The contact fields are stored as free text.
	 */
	public IRetailerBuilder address( String address );
	
	public IRetailerBuilder webSite( String WebSite );
	
	public IRetailerBuilder eMail( String eMail );
	
	public IRetailerBuilder phone( String phone );
	
	public IRetailerBuilder mobile( String mobile );
	
	/**
	 * Marks whether the retailer deals only in its own-brand products.
	 */
	public IRetailerBuilder ownBrandOnly( boolean ownBrandOnly );

	/**
	 * Each string becomes a separate new comment on the retailer.
	 */
	public IRetailerBuilder addComment( String... comment );
	public IRetailerBuilder addComment( List<String> comment );
	public IRetailerBuilder deleteComment( IComment... comment );
	public IRetailerBuilder deleteComment( List<IComment> comment );
	/**
	 * These overloads change the text, the date, or both of an existing comment.
	 */
	public IRetailerBuilder changeComment( IComment comment, String newComment );
	public IRetailerBuilder changeComment( IComment comment, LocalDate newDate );
	public IRetailerBuilder changeComment( IComment comment, LocalDate newDate, String newComment );

	/**
	 * True when any value has been set or changed since the builder was created.
	 */
	public boolean needSave();
	
	/**
	 * True when the required values, such as a name, are present so that save() can proceed.
	 */
	public boolean canSave();
	
	/**
	 * Saves the current state of the data passed to this builder by creating a Retailer object.
	 * Note: builders are designed to be single-use. After save() is called, the builder should be 
	 * discarded as the return of subsequent save() calls will be undefined.
	 * 
	 * @return
	 * @throws GNDBException 
	 */
	public IRetailer save() throws GNDBException;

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

	/*	Delete support	*/
	/**
	 * Return class to encapsulate boolean reasons why something cannot be deleted.
	 * 
	 * Deletion is blocked by the presence of descendants:
	 *    * Product Brands
	 *    * Purchases
	 *    * Product relationships
	 * 
	 * A FailReasons object can be queried for reason(s) the object cannot be deleted, if applies.
	 */
	public record FailReasons(
			boolean brand,
			boolean purchase,
			boolean product
	) {
		/**
		 * Returns false if at least one of the reasons is true.
		 */
		public boolean canDelete() {
			// Deletion is allowed only when all three flags are false; any single true flag blocks
			// it.
			boolean possible = true;
			
			if (brand == true) possible = false;
			if (purchase == true) possible = false;
			if (product == true) possible = false;
			
			return possible;
		}
	}

	/**
	 * Returns each blocking reason separately, so a caller can show why a delete is refused
	 * instead of only whether it is.
	 */
	public FailReasons queryDeleteBan() throws GNDBException;


	/**
	 * Reports whether this retailer has an ancestor entry in a story line.
	 */
	public boolean hasAncestor() throws GNDBException;
	
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException;
	
	/**
	 * Each overload links the retailer below a different kind of entry; returns this builder for
	 * chaining.
	 */
	public IRetailerBuilder ancestor( IPurchaseItem purchaseItem ) throws GNDBException;
	public IRetailerBuilder ancestor( IGroundwork groundWork ) throws GNDBException;
	public IRetailerBuilder ancestor( IAfflictionEvent afflictionEvent ) throws GNDBException;
	public IRetailerBuilder ancestor( IHusbandry husbandry ) throws GNDBException;
	public IRetailerBuilder ancestor( ISaleItem saleItem ) throws GNDBException;

	/**
	 * Reports whether any entries already hang below this retailer.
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
