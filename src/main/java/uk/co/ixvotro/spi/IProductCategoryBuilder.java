package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * Defines the interfaces that allow the building of Product Category Object.
 * Additionally, provides expected and unexpected errors.
 * 
 *
 */
public interface IProductCategoryBuilder {

	/**
	 * Lets callers check a name before passing it to name(), which throws on a name it refuses.
	 */
	public boolean isNameDuplicate( String name ) throws GNDBException;
	
	/**
	 * May throw IllegalArgumentException for an unacceptable name, such as a duplicate, and
	 * GNDBException if the database cannot be checked.
	 */
	public IProductCategoryBuilder name( String name ) throws IllegalArgumentException, GNDBException;

	public IProductCategoryBuilder description( String description );
	
	/**
	 * Marks whether products in this category are plant-like, for example seeds rather than
	 * pellets.
	 */
	public IProductCategoryBuilder plantLike( boolean isPlantLike );
	
	/**
	 * Each string becomes a separate new comment on the category.
	 */
	public IProductCategoryBuilder addComment( String... comment );
	public IProductCategoryBuilder addComment( List<String> comment );
	public IProductCategoryBuilder deleteComment( IComment... comment );
	public IProductCategoryBuilder deleteComment( List<IComment> comment );
	/**
	 * These overloads change the text, the date, or both of an existing comment.
	 */
	public IProductCategoryBuilder changeComment( IComment comment, String newComment );
	public IProductCategoryBuilder changeComment( IComment comment, LocalDate newDate );
	public IProductCategoryBuilder changeComment( IComment comment, LocalDate newDate, String newComment );
	
	/**
	 * True when any value has been set or changed since the builder was created.
	 */
	public boolean needSave();
	
	/**
	 * True when the required values, such as a name, are present so that save() can proceed.
	 */
	public boolean canSave();
	
	/**
	 * Saves the current state of the data passed to this builder by creating a ProductCategory object.
	 * Note: builders are designed to be single-use. After save() is called, the builder should be 
	 * discarded as the return of subsequent save() calls will be undefined.
	 * 
	 * @return
	 * @throws GNDBException 
	 */
	public IProductCategory save() throws GNDBException;
	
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
	 * Reports whether this category has an ancestor entry in a story line.
	 */
	public boolean hasAncestor() throws GNDBException;
	
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException;
	
	/**
	 * Each overload links the category below a different kind of entry; returns this builder for
	 * chaining.
	 */
	public IProductCategoryBuilder ancestor( IPurchaseItem purchaseItem ) throws GNDBException;
	public IProductCategoryBuilder ancestor( IGroundwork groundWork ) throws GNDBException;
	public IProductCategoryBuilder ancestor( IAfflictionEvent afflictionEvent ) throws GNDBException;
	public IProductCategoryBuilder ancestor( IHusbandry husbandry ) throws GNDBException;
	public IProductCategoryBuilder ancestor( ISaleItem saleItem ) throws GNDBException;

	/**
	 * Reports whether any entries already hang below this category.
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
