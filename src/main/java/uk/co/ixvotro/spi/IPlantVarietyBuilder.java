package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * This allows for an IPlantVariety CRUD following the pattern implied in the interface.
 *
 */
public interface IPlantVarietyBuilder {

	/**
	 * The owning species is required, and a variety cannot be saved without one.
	 */
	IPlantVarietyBuilder plantSpecies(IPlantSpecies plantSpecies);

	/**
	 * Unlike the species builder, this setter declares no duplicate check.
	 */
	IPlantVarietyBuilder commonName(String commonName);
	IPlantVarietyBuilder latinName(String latinName);
	/**
	 * Other names, held as one string.
	 */
	IPlantVarietyBuilder synonymSet(String synonymSet);
	IPlantVarietyBuilder description(String description);
	
	/**
	 * Overrides for the species' default attributes.
	 */
	IPlantVarietyBuilder utility(String utility);
	IPlantVarietyBuilder hardiness(String hardiness);
	IPlantVarietyBuilder lifeType(String lifeType);
	IPlantVarietyBuilder plantType(String plantType);
	
	// Additional editing
	IPlantVarietyBuilder addComment(String... comment);
	/**
	 * Comments are stored on save().
	 */
	IPlantVarietyBuilder addComment(List<String> commentList);
	/**
	 * Removes comments that already exist.
	 */
	IPlantVarietyBuilder deleteComment(IComment... comments);
	IPlantVarietyBuilder deleteComment(List<IComment> comments);
	/**
	 * Edits the text, the date, or both of an existing comment.
	 */
	IPlantVarietyBuilder changeComment(IComment comment, String text);
	IPlantVarietyBuilder changeComment(IComment comment, LocalDate date);
	IPlantVarietyBuilder changeComment(IComment comment, LocalDate date, String text);

	/*
	 * Save methods
	 */

	boolean needSave();

	/**
	 * True if the builder holds enough data to be saved, including its species.
	 */
	boolean canSave();

	/**
	 * Save the object in the builder
	 * @return the saved item
	 * @throws GNDBException if there was a problem with saving
	 */
	IPlantVariety save() throws GNDBException;

    /*
     * Delete methods
     */
	
	public boolean canDelete() throws GNDBException;

	/**
	 * Removes the variety from the store.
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
	IPlantVarietyBuilder ancestor(IPurchaseItem purchaseItem) throws GNDBException;
	
	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param groundwork to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IPlantVarietyBuilder ancestor(IGroundwork groundwork) throws GNDBException;
	
	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param afflictionEvent to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IPlantVarietyBuilder ancestor(IAfflictionEvent afflictionEvent) throws GNDBException;
	
	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param husbandry to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IPlantVarietyBuilder ancestor(IHusbandry husbandry) throws GNDBException;

	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param saleItem to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IPlantVarietyBuilder ancestor(ISaleItem saleItem) throws GNDBException;
	
	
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
