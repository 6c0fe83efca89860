package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * A builder to create weather conditions objects.
 */
public interface IWeatherConditionBuilder {

	/**
	 * @param name the name of the weather condition.
	 * @return true if the given name already exists in the database (checked at the moment of calling, not at the moment of saving).
	 * @throws GNDBException if the check fails.
	 */
	public boolean isNameDuplicate(String name) throws GNDBException;

	/**
	 * @param name a non-null and non-empty name of this weather condition.
	 * @return this builder.
	 * @throws IllegalArgumentException if the name is not valid.
	 * @throws GNDBException if the name has already been used.
	 */
	public IWeatherConditionBuilder name(String name) throws IllegalArgumentException, GNDBException;

	/**
	 * @param description optional information detailing the condition.
	 * @return this builder.
	 */
	public IWeatherConditionBuilder description(String description);

	/**
	 * Add this/these comment(s) to the list already provided
	 * @param comment a comment.
	 * @return this object.
	 */
	public IWeatherConditionBuilder addComment(String... comment);
	
	/**
	 * Add this/these comment(s) to the list already provided
	 * @param comment a list of comments.
	 * @return this object.
	 */
	public IWeatherConditionBuilder addComment(List<String> comment);

	/**
	 * Delete this/these comment(s) from the list already provided
	 * @param comment a comment.
	 * @return this object.
	 */
	public IWeatherConditionBuilder deleteComment(IComment... comment);
	
	/**
	 * Delete this/these comment(s) from the list already provided
	 * @param comment a list of comments.
	 * @return this object.
	 */
	public IWeatherConditionBuilder deleteComment(List<IComment> comment);

	/**
	 * Change this comment with these new details
	 * @param old the comment to change.
	 * @param newComment the new comment text.
	 * @return this object.
	 */
	public IWeatherConditionBuilder changeComment(IComment old, String newComment);

	/**
	 * Change this comment with these new details
	 * @param old the comment to change.
	 * @param newDate the new comment date.
	 * @return this object.
	 */
	public IWeatherConditionBuilder changeComment(IComment old, LocalDate newDate);

	/**
	 * Change this comment with these new details
	 * @param old the comment to change.
	 * @param newDate the new comment date.
	 * @param newComment the new comment text.
	 * @return this object.
	 */
	public IWeatherConditionBuilder changeComment(IComment old, LocalDate newDate, String newComment);

	/**
	 * @return true unless this object has already been saved.
	 */
	public boolean needSave();

	/**
	 * @return true if this object holds all the information needed to save this object (note it may throw a GNDBException during an attempt to save).
	 */
	public boolean canSave();

	/**
	 * Save this weather condition or throw exception
	 * @return the saved weather condition.
	 * @throws GNDBException if it cannot be saved.
	 */
	public IWeatherCondition save() throws GNDBException;

	/**
	 * @return true if this weather condition can be deleted.
	 * @throws GNDBException if this object is being used and cannot be deleted.
	 */
	public boolean canDelete() throws GNDBException;

	/**
	 * Delete this weather condition provided it is not being used elsewhere. If the weather condition is new and exists only in memory, this method does nothing.
	 * @throws GNDBException if this object is being used and cannot be deleted.
	 */
	public void delete() throws GNDBException;

	/* AUDIT */
	/** @return true if this weather condition has evidence of earlier history */
	public boolean hasAncestor() throws GNDBException;
	
	/** @return the earlier history of this weather condition */
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException;

	/** Set this as the ancestor so there is evidence of this weather condition having an earlier history 
	 * @return this builder */
	public IWeatherConditionBuilder ancestor(IPurchaseItem nb) throws GNDBException;
	
	/** Set this as the ancestor so there is evidence of this weather condition having an earlier history 
	 * @return this builder */
	public IWeatherConditionBuilder ancestor(IGroundwork nb) throws GNDBException;
	
	/** Set this as the ancestor so there is evidence of this weather condition having an earlier history 
	 * @return this builder */
	public IWeatherConditionBuilder ancestor(IAfflictionEvent nb) throws GNDBException;
	
	/** Set this as the ancestor so there is evidence of this weather condition having an earlier history 
	 * @return this builder */
	public IWeatherConditionBuilder ancestor(IHusbandry nb) throws GNDBException;
	
	/** Set this as the ancestor so there is evidence of this weather condition having an earlier history 
	 * @return this builder */
	public IWeatherConditionBuilder ancestor(ISaleItem nb) throws GNDBException;


	/** @return true if this weather condition has evidence of later history */
	public boolean hasDescendant() throws GNDBException;
	
	/** @return the later history of this weather condition */
	public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException;

	/** Add this as a descendant so there is evidence of this weather condition having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(IPurchaseItem nb) throws GNDBException;
	
	/** Add this as a descendant so there is evidence of this weather condition having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(IGroundwork nb) throws GNDBException;
	
	/** Add this as a descendant so there is evidence of this weather condition having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(IAfflictionEvent nb) throws GNDBException;
	
	/** Add this as a descendant so there is evidence of this weather condition having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(IHusbandry nb) throws GNDBException;
	
	/** Add this as a descendant so there is evidence of this weather condition having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(ISaleItem nb) throws GNDBException;

}
