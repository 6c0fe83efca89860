package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * Utility for constructing an IPlantNote
 *
 */
public interface IPlantNoteBuilder {

	/**
	 * The species is required. The variety is optional and further narrows the note.
	 */
	IPlantNoteBuilder plantSpecies(IPlantSpecies plantSpecies);
	/**
	 * The variety, which should belong to the species given above.
	 */
	IPlantNoteBuilder plantVariety(IPlantVariety plantVariety);

	/**
	 * The title is required on an IPlantNote, so a builder without one is presumably not in a
	 * state canSave() accepts.
	 */
	IPlantNoteBuilder title(String title);
	/**
	 * The body text of the note, which is optional.
	 */
	IPlantNoteBuilder note(String note);

	// Additional editing
	IPlantNoteBuilder addComment(String... comment);
	/**
	 * Comment changes are queued here and written on save().
	 */
	IPlantNoteBuilder addComment(List<String> commentList);
	/**
	 * Removes existing comments of this note.
	 */
	IPlantNoteBuilder deleteComment(IComment... comments);
	IPlantNoteBuilder deleteComment(List<IComment> comments);
	/**
	 * Edits an existing comment's text, its date, or both.
	 */
	IPlantNoteBuilder changeComment(IComment comment, String text);
	IPlantNoteBuilder changeComment(IComment comment, LocalDate date);
	IPlantNoteBuilder changeComment(IComment comment, LocalDate date, String text);
	

	/*
	 * Save methods
	 */

	boolean needSave();

	/**
	 * True if the builder holds enough data to be saved.
	 */
	boolean canSave();

	/**
	 * Writes the builder's state and returns the stored note.
	 */
	IPlantNote save() throws GNDBException;

    /*
     * Delete methods
     */

	public boolean canDelete() throws GNDBException;

	/**
	 * Removes the note from the store.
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
	IPlantNoteBuilder ancestor(IPurchaseItem purchaseItem) throws GNDBException;
	
	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param groundwork to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IPlantNoteBuilder ancestor(IGroundwork groundwork) throws GNDBException;
	
	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param afflictionEvent to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IPlantNoteBuilder ancestor(IAfflictionEvent afflictionEvent) throws GNDBException;
	
	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param husbandry to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IPlantNoteBuilder ancestor(IHusbandry husbandry) throws GNDBException;

	/**
	 * Set or replace an ancestor linked to this builder data object
	 * @param saleItem to set as the single ancestor for this object
	 * @return this builder with the ancestor set
	 * @throws GNDBException if there was an issue with updating the ancestor
	 */
	IPlantNoteBuilder ancestor(ISaleItem saleItem) throws GNDBException;
	
	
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
