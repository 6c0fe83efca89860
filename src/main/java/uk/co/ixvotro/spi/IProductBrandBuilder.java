package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * Utility for constructing an INotebookEntry
 *
 */
public interface IProductBrandBuilder {

	/**
	 * The retailer is optional. The builder returns itself so calls can be chained.
	 */
	IProductBrandBuilder retailer(IRetailer retailer);

	/**
	 * Lets a caller check for a clash before calling name(), which may reject a duplicate.
	 */
	public boolean isNameDuplicate(String name) throws GNDBException;
	/**
	 * Throws IllegalArgumentException for a name it does not accept, and GNDBException if the
	 * store check fails.
	 */
	IProductBrandBuilder name(String name) throws IllegalArgumentException, GNDBException;

	/**
	 * The description is optional.
	 */
	IProductBrandBuilder description(String description);

	// Additional editing
	IProductBrandBuilder addComment(String... comment);
	/**
	 * Comment changes are stored on save().
	 */
	IProductBrandBuilder addComment(List<String> commentList);
	/**
	 * Removes comments that already exist.
	 */
	IProductBrandBuilder deleteComment(IComment... comments);
	IProductBrandBuilder deleteComment(List<IComment> comments);
	/**
	 * Edits the text, the date, or both of an existing comment.
	 */
	IProductBrandBuilder changeComment(IComment comment, String text);
	IProductBrandBuilder changeComment(IComment comment, LocalDate date);
	IProductBrandBuilder changeComment(IComment comment, LocalDate date, String text);

	/*
	 * Save methods
	 */
	
	/**
	 * Determine whether the object in the builder needs to be saved or not 
	 * @return true if this object differs from what is in the database
	 */
	boolean needSave();

	/**
	 * Determine whether the object in the builder is in a state to be saved 
	 * @return true if this object is in a state suitable for saving
	 */
	boolean canSave();
	
	/**
	 * Save the object in the builder to the Datastore
	 * @return the saved object
	 * @throws GNDBException if a problem occurs during saving
	 */
	IProductBrand save() throws GNDBException;

    /*
     * Delete methods
     */
	
	/**
	 * Ensure that this item can be safely deleted from the Datastore. 
	 * 
	 * @return true if this object can be safely deleted.
	 * @throws GNDBException if the datastore cannot be assessed for deletability
	 */
	public boolean canDelete() throws GNDBException;
	
	/**
	 * Delete the entry in the builder
	 * @throws GNDBException if there is an issue with deletion
	 */	
	public void delete() throws GNDBException;
	
	/*
	 * Story line utilities
	 * 
	 * Find and link the ancestors and descendants of this entry.
	 */
	
	/**
	 * Find if this item has any ancestors
	 * @return true if this item has ancestors, false otherwise
	 * @throws GNDBException if there was an issue determining whether there are ancestors
	 */
	boolean hasAncestor() throws GNDBException;
	
	/**
	 * Find the story line ancestors related to this object
	 * @return the tree of ancestors
	 * @throws GNDBException if there was an issue retrieving the ancestors
	 */
	StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException;
	
	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param purchaseItem to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IProductBrandBuilder ancestor(IPurchaseItem purchaseItem) throws GNDBException;
	
	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param groundwork to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IProductBrandBuilder ancestor(IGroundwork groundwork) throws GNDBException;
	
	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param afflictionEvent to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IProductBrandBuilder ancestor(IAfflictionEvent afflictionEvent) throws GNDBException;
	
	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param husbandry to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IProductBrandBuilder ancestor(IHusbandry husbandry) throws GNDBException;
	
	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param saleItem to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IProductBrandBuilder ancestor(ISaleItem saleItem) throws GNDBException;
	
	
	/**
	 * Find if this item has any descendants
	 * @return true if this item has descendants, false otherwise
	 * @throws GNDBException if there was an issue with accessing descendants
	 */
	boolean hasDescendant() throws GNDBException;
	
	/**
	 * Find the story line descendants related to this object
	 * @return the tree of descendants
	 * @throws GNDBException if there was an issue retrieving descendants
	 */
	StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException;
	
	/**
	 * Link an descendant to this builder data object
	 * @param purchaseItem to set as a descendant for this object
	 * @return true if there was a change to the status of which descendants exist
	 * @throws GNDBException if there is a datastore exception during the updates
	 */
	boolean addDescendant(IPurchaseItem purchaseItem) throws GNDBException;
	
	/**
	 * Link an descendant to this builder data object
	 * @param groundwork to set as a descendant for this object
	 * @return true if there was a change to the status of which descendants exist
	 * @throws GNDBException if there is a datastore exception during the updates
	 */
	boolean addDescendant(IGroundwork groundwork) throws GNDBException;
	
	/**
	 * Link an descendant to this builder data object
	 * @param afflictionEvent to set as a descendant for this object
	 * @return true if there was a change to the status of which descendants exist
	 * @throws GNDBException if there is a datastore exception during the updates
	 */
	boolean addDescendant(IAfflictionEvent afflictionEvent) throws GNDBException;
	
	/**
	 * Link an descendant to this builder data object
	 * @param husbandry to set as a descendant for this object
	 * @return true if there was a change to the status of which descendants exist
	 * @throws GNDBException if there is a datastore exception during the updates
	 */
	boolean addDescendant(IHusbandry husbandry) throws GNDBException;

	/**
	 * Link an descendant to this builder data object
	 * @param saleItem to set as a descendant for this object
	 * @return true if there was a change to the status of which descendants exist
	 * @throws GNDBException if there is a datastore exception during the updates
	 */
	boolean addDescendant(ISaleItem saleItem) throws GNDBException;
}
