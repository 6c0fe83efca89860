package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * A builder to create wildlife sighting objects.
 */
public interface IWildlifeBuilder {

	/**
	 * Set the species of the wildlife sighted.
	 * @see IWildlifeSpecies
	 * @param wildlifeSpecies the species sighted.
	 * @return this builder.
	 */
	public IWildlifeBuilder wildlifeSpecies(IWildlifeSpecies wildlifeSpecies);

	/**
	 * Set the location for the wildlife sighted.
	 * @param location may be null.
	 * @return this builder.
	 */
	public IWildlifeBuilder location(ILocation location);

	/**
	 * Set the date for this wildlife event.
	 * @param date cannot be null.
	 * @return this builder.
	 */
	public IWildlifeBuilder date(LocalDate date);

	/**
	 * Set the variety of the wildlife sighted. This is an optional field.
	 * @param variety can be null or empty.
	 * @return this builder.
	 */
	public IWildlifeBuilder variety(String variety);

	/**
	 * Add this/these comment(s) to the list already provided
	 * @param comment a comment.
	 * @return this object.
	 */
	public IWildlifeBuilder addComment(String... comment);
	
	/**
	 * Add this/these comment(s) to the list already provided
	 * @param comment a list of comments.
	 * @return this object.
	 */
	public IWildlifeBuilder addComment(List<String> comment);

	/**
	 * Delete this/these comment(s) from the list already provided
	 * @param comment a comment.
	 * @return this object.
	 */
	public IWildlifeBuilder deleteComment(IComment... comment);
	
	/**
	 * Delete this/these comment(s) from the list already provided
	 * @param comment a list of comments.
	 * @return this object.
	 */
	public IWildlifeBuilder deleteComment(List<IComment> comment);

	/**
	 * Change this comment with these new details
	 * @param old the comment to change.
	 * @param newComment the new comment text.
	 * @return this object.
	 */
	public IWildlifeBuilder changeComment(IComment old, String newComment);

	/**
	 * Change this comment with these new details
	 * @param old the comment to change.
	 * @param newDate the new comment date.
	 * @return this object.
	 */
	public IWildlifeBuilder changeComment(IComment old, LocalDate newDate);

	/**
	 * Change this comment with these new details
	 * @param old the comment to change.
	 * @param newDate the new comment date.
	 * @param newComment the new comment text.
	 * @return this object.
	 */
	public IWildlifeBuilder changeComment(IComment old, LocalDate newDate, String newComment);

	/**
	 * @return true unless this object has already been saved.
	 */
	public boolean needSave();

	/**
	 * @return true if this object holds all the information needed to save this object (note it may throw a GNDBException during an attempt to save).
	 */
	public boolean canSave();

	/**
	 * Save this wildlife sighting or throw exception
	 * @return the saved wildlife sighting.
	 * @throws GNDBException if it cannot be saved.
	 */
	public IWildlife save() throws GNDBException;

	/**
	 * @return true if this wildlife can be deleted.
	 * @throws GNDBException if this object is being used and cannot be deleted.
	 */
	public boolean canDelete() throws GNDBException;

	/**
	 * Delete this wildlife provided it is not being used elsewhere. If the wildlife sighting is new and exists only in memory, this method does nothing.
	 * @throws GNDBException if this object is being used and cannot be deleted.
	 */
	public void delete() throws GNDBException;

	/* AUDIT */
	/** @return true if this wildlife sighting has evidence of earlier history */
	public boolean hasAncestor() throws GNDBException;
	
	/** @return the earlier history of this wildlife sighting */
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException;

	/** Set this as the ancestor so there is evidence of this wildlife sighting having an earlier history 
	 * @return this builder */
	public IWildlifeBuilder ancestor(IPurchaseItem nb) throws GNDBException;
	
	/** Set this as the ancestor so there is evidence of this wildlife sighting having an earlier history 
	 * @return this builder */
	public IWildlifeBuilder ancestor(IGroundwork nb) throws GNDBException;
	
	/** Set this as the ancestor so there is evidence of this wildlife sighting having an earlier history 
	 * @return this builder */
	public IWildlifeBuilder ancestor(IAfflictionEvent nb) throws GNDBException;
	
	/** Set this as the ancestor so there is evidence of this wildlife sighting having an earlier history 
	 * @return this builder */
	public IWildlifeBuilder ancestor(IHusbandry nb) throws GNDBException;
	
	/** Set this as the ancestor so there is evidence of this wildlife sighting having an earlier history 
	 * @return this builder */
	public IWildlifeBuilder ancestor(ISaleItem nb) throws GNDBException;


	/** @return true if this wildlife sighting has evidence of later history */
	public boolean hasDescendant() throws GNDBException;
	
	/** @return the later history of this wildlife sighting */
	public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException;

	/** Add this as a descendant so there is evidence of this wildlife sighting having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(IPurchaseItem nb) throws GNDBException;
	
	/** Add this as a descendant so there is evidence of this wildlife sighting having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(IGroundwork nb) throws GNDBException;
	
	/** Add this as a descendant so there is evidence of this wildlife sighting having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(IAfflictionEvent nb) throws GNDBException;
	
	/** Add this as a descendant so there is evidence of this wildlife sighting having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(IHusbandry nb) throws GNDBException;
	
	/** Add this as a descendant so there is evidence of this wildlife sighting having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(ISaleItem nb) throws GNDBException;

}
