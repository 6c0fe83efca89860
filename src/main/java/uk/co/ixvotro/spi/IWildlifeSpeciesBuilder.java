package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * A builder to create wildlife species objects.
 */
public interface IWildlifeSpeciesBuilder {

	/**
	 * @param name the name of the wildlife species.
	 * @return true if the given name already exists in the database (checked at the moment of calling, not at the moment of saving).
	 * @throws GNDBException if the check fails.
	 */
	public boolean isNameDuplicate(String name) throws GNDBException;

	/**
	 * @param name a non-null and non-empty name of this wildlife species.
	 * @return this builder.
	 * @throws IllegalArgumentException if the name is not valid.
	 * @throws GNDBException if the name has already been used.
	 */
	public IWildlifeSpeciesBuilder name(String name) throws IllegalArgumentException, GNDBException;

	/**
	 * @param description optional information detailing the species.
	 * @return this builder.
	 */
	public IWildlifeSpeciesBuilder description(String description);

	/**
	 * Add this/these comment(s) to the list already provided
	 * @param comment a comment.
	 * @return this object.
	 */
	public IWildlifeSpeciesBuilder addComment(String... comment);
	
	/**
	 * Add this/these comment(s) to the list already provided
	 * @param comment a list of comments.
	 * @return this object.
	 */
	public IWildlifeSpeciesBuilder addComment(List<String> comment);

	/**
	 * Delete this/these comment(s) from the list already provided
	 * @param comment a comment.
	 * @return this object.
	 */
	public IWildlifeSpeciesBuilder deleteComment(IComment... comment);
	
	/**
	 * Delete this/these comment(s) from the list already provided
	 * @param comment a list of comments.
	 * @return this object.
	 */
	public IWildlifeSpeciesBuilder deleteComment(List<IComment> comment);

	/**
	 * Change this comment with these new details
	 * @param old the comment to change.
	 * @param newComment the new comment text.
	 * @return this object.
	 */
	public IWildlifeSpeciesBuilder changeComment(IComment old, String newComment);

	/**
	 * Change this comment with these new details
	 * @param old the comment to change.
	 * @param newDate the new comment date.
	 * @return this object.
	 */
	public IWildlifeSpeciesBuilder changeComment(IComment old, LocalDate newDate);

	/**
	 * Change this comment with these new details
	 * @param old the comment to change.
	 * @param newDate the new comment date.
	 * @param newComment the new comment text.
	 * @return this object.
	 */
	public IWildlifeSpeciesBuilder changeComment(IComment old, LocalDate newDate, String newComment);

	/**
	 * @return true unless this object has already been saved.
	 */
	public boolean needSave();

	/**
	 * @return true if this object holds all the information needed to save this object (note it may throw a GNDBException during an attempt to save).
	 */
	public boolean canSave();

	/**
	 * Save this wildlife species or throw exception
	 * @return the saved wildlife species.
	 * @throws GNDBException if it cannot be saved.
	 */
	public IWildlifeSpecies save() throws GNDBException;

	/**
	 * @return true if this wildlife species can be deleted.
	 * @throws GNDBException if this object is being used and cannot be deleted.
	 */
	public boolean canDelete() throws GNDBException;

	/**
	 * Delete this wildlife species provided it is not being used elsewhere. If the wildlife species is new and exists only in memory, this method does nothing.
	 * @throws GNDBException if this object is being used and cannot be deleted.
	 */
	public void delete() throws GNDBException;

	/* AUDIT */
	/** @return true if this wildlife species has evidence of earlier history */
	public boolean hasAncestor() throws GNDBException;
	
	/** @return the earlier history of this wildlife species */
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException;

	/** Set this as the ancestor so there is evidence of this wildlife species having an earlier history 
	 * @return this builder */
	public IWildlifeSpeciesBuilder ancestor(IPurchaseItem nb) throws GNDBException;
	
	/** Set this as the ancestor so there is evidence of this wildlife species having an earlier history 
	 * @return this builder */
	public IWildlifeSpeciesBuilder ancestor(IGroundwork nb) throws GNDBException;
	
	/** Set this as the ancestor so there is evidence of this wildlife species having an earlier history 
	 * @return this builder */
	public IWildlifeSpeciesBuilder ancestor(IAfflictionEvent nb) throws GNDBException;
	
	/** Set this as the ancestor so there is evidence of this wildlife species having an earlier history 
	 * @return this builder */
	public IWildlifeSpeciesBuilder ancestor(IHusbandry nb) throws GNDBException;
	
	/** Set this as the ancestor so there is evidence of this wildlife species having an earlier history 
	 * @return this builder */
	public IWildlifeSpeciesBuilder ancestor(ISaleItem nb) throws GNDBException;


	/** @return true if this wildlife species has evidence of later history */
	public boolean hasDescendant() throws GNDBException;
	
	/** @return the later history of this wildlife species */
	public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException;

	/** Add this as a descendant so there is evidence of this wildlife species having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(IPurchaseItem nb) throws GNDBException;
	
	/** Add this as a descendant so there is evidence of this wildlife species having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(IGroundwork nb) throws GNDBException;
	
	/** Add this as a descendant so there is evidence of this wildlife species having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(IAfflictionEvent nb) throws GNDBException;
	
	/** Add this as a descendant so there is evidence of this wildlife species having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(IHusbandry nb) throws GNDBException;
	
	/** Add this as a descendant so there is evidence of this wildlife species having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(ISaleItem nb) throws GNDBException;

}
