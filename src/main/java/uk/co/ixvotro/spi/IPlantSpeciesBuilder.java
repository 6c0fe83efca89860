package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * This allows for IPlantSpecies CRUD following the pattern implied in the interface.
 *
 */
public interface IPlantSpeciesBuilder {

	/**
	 * The rotation group is optional. Passing null presumably clears it.
	 */
	IPlantSpeciesBuilder cropRotationGroup(ICropRotationGroup cropRotationGroup);
	
	/**
	 * Lets a caller check for a clash before calling commonName(), which may reject a duplicate.
	 */
	public boolean isCommonNameDuplicate(String commonName) throws GNDBException;
	/**
	 * May throw IllegalArgumentException for a name it does not accept, and GNDBException if the
	 * duplicate check cannot reach the store.
	 */
	IPlantSpeciesBuilder commonName(String commonName) throws IllegalArgumentException, GNDBException;
	/**
	 * The Latin name and the description are optional text.
	 */
	IPlantSpeciesBuilder latinName(String latinName);
	IPlantSpeciesBuilder description(String description);
	
	/**
	 * Default attributes for the species.
	 */
	IPlantSpeciesBuilder utility(String utility);
	IPlantSpeciesBuilder hardiness(String hardiness);
	IPlantSpeciesBuilder lifeType(String lifeType);
	IPlantSpeciesBuilder plantType(String plantType);
	
	// Additional editing
	IPlantSpeciesBuilder addComment(String... comment);
	/**
	 * Comment changes are written together with the rest on save().
	 */
	IPlantSpeciesBuilder addComment(List<String> commentList);
	/**
	 * Removes comments that already exist.
	 */
	IPlantSpeciesBuilder deleteComment(IComment... comments);
	IPlantSpeciesBuilder deleteComment(List<IComment> comments);
	/**
	 * Edits the text, the date, or both of an existing comment.
	 */
	IPlantSpeciesBuilder changeComment(IComment comment, String text);
	IPlantSpeciesBuilder changeComment(IComment comment, LocalDate date);
	IPlantSpeciesBuilder changeComment(IComment comment, LocalDate date, String text);
	

	/*
	 * Save methods
	 */
	
	boolean needSave();

	/**
	 * Should be false until a non-duplicate common name has been set.
	 */
	boolean canSave();

	/**
	 * Save the object in the builder
	 * @return the saved item
	 * @throws GNDBException if there was a problem with saving
	 */
	IPlantSpecies save() throws GNDBException;

    /*
     * Delete methods
     */
	
	public boolean canDelete() throws GNDBException;

	/**
	 * Removes the species from the store.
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
	IPlantSpeciesBuilder ancestor(IPurchaseItem purchaseItem) throws GNDBException;
	
	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param groundwork to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IPlantSpeciesBuilder ancestor(IGroundwork groundwork) throws GNDBException;
	
	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param afflictionEvent to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IPlantSpeciesBuilder ancestor(IAfflictionEvent afflictionEvent) throws GNDBException;
	
	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param husbandry to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IPlantSpeciesBuilder ancestor(IHusbandry husbandry) throws GNDBException;

	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param saleItem to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IPlantSpeciesBuilder ancestor(ISaleItem saleItem) throws GNDBException;
	
	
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
