package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * Utility for constructing an INotebookEntry
 *
 */
public interface IPlantDetailsBuilder {

	/**
	 * Setters return this builder so they can be chained, and nothing is stored until save() is
	 * called.
	 */
	IPlantDetailsBuilder plantSpecies(IPlantSpecies plantSpecies);
	/**
	 * The variety is optional, and details may be recorded against the species alone.
	 */
	IPlantDetailsBuilder plantVariety(IPlantVariety plantVariety);
	/**
	 * These free-text fields correspond to the optional values on IPlantDetails.
	 */
	IPlantDetailsBuilder utility(String utility);
	IPlantDetailsBuilder hardiness(String hardiness);
	IPlantDetailsBuilder lifeType(String lifeType);
	IPlantDetailsBuilder plantType(String plantType);
	
	// Comment editing
	IPlantDetailsBuilder addComment(String... comment);
	/**
	 * Comment edits are held in the builder with the other changes and are stored on save().
	 */
	IPlantDetailsBuilder addComment(List<String> commentList);	
	/**
	 * Takes comments that already belong to this entry.
	 */
	IPlantDetailsBuilder deleteComment(IComment... comments);
	IPlantDetailsBuilder deleteComment(List<IComment> comments);
	/**
	 * These overloads change the text, the date, or both of an existing comment.
	 */
	IPlantDetailsBuilder changeComment(IComment comment, String text);
	IPlantDetailsBuilder changeComment(IComment comment, LocalDate date);
	/**
	 * Sets the date and the text of the comment in one call.
	 */
	IPlantDetailsBuilder changeComment(IComment comment, LocalDate date, String text);
	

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
	IPlantDetails save() throws GNDBException;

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
	IPlantDetailsBuilder ancestor(IPurchaseItem purchaseItem) throws GNDBException;
	
	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param groundwork to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IPlantDetailsBuilder ancestor(IGroundwork groundwork) throws GNDBException;
	
	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param afflictionEvent to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IPlantDetailsBuilder ancestor(IAfflictionEvent afflictionEvent) throws GNDBException;
	
	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param husbandry to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IPlantDetailsBuilder ancestor(IHusbandry husbandry) throws GNDBException;
	
	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param saleItem to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IPlantDetailsBuilder ancestor(ISaleItem saleItem) throws GNDBException;
	
	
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
