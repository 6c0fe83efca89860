package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * A builder to create weather objects.
 */
public interface IWeatherBuilder {

	/**
	 * Set the object that states the type of weather event, e.g. drought, flooding, storm damage...
	 * @see IWeatherCondition
	 * @param weatherCondition the type of weather.
	 * @return this builder.
	 */
	public IWeatherBuilder weatherCondition(IWeatherCondition weatherCondition);

	/**
	 * Set the date for this weather event.
	 * @param date cannot be null.
	 * @return this builder.
	 */
	public IWeatherBuilder date(LocalDate date);

	/**
	 * Set the severity of the weather. For example the height of snow layer; or the force of a wind. This is an optional field.
	 * @param severity can be null or empty.
	 * @return this builder.
	 */
	public IWeatherBuilder severity(String severity);

	/**
	 * Add this/these comment(s) to the list already provided
	 * @param comment a comment.
	 * @return this object.
	 */
	public IWeatherBuilder addComment(String... comment);
	
	/**
	 * Add this/these comment(s) to the list already provided
	 * @param comment a list of comments.
	 * @return this object.
	 */
	public IWeatherBuilder addComment(List<String> comment);

	/**
	 * Delete this/these comment(s) from the list already provided
	 * @param comment a comment.
	 * @return this object.
	 */
	public IWeatherBuilder deleteComment(IComment... comment);
	
	/**
	 * Delete this/these comment(s) from the list already provided
	 * @param comment a list of comments.
	 * @return this object.
	 */
	public IWeatherBuilder deleteComment(List<IComment> comment);

	/**
	 * Change this comment with these new details
	 * @param old the comment to change.
	 * @param newComment the new comment text.
	 * @return this object.
	 */
	public IWeatherBuilder changeComment(IComment old, String newComment);

	/**
	 * Change this comment with these new details
	 * @param old the comment to change.
	 * @param newDate the new comment date.
	 * @return this object.
	 */
	public IWeatherBuilder changeComment(IComment old, LocalDate newDate);

	/**
	 * Change this comment with these new details
	 * @param old the comment to change.
	 * @param newDate the new comment date.
	 * @param newComment the new comment text.
	 * @return this object.
	 */
	public IWeatherBuilder changeComment(IComment old, LocalDate newDate, String newComment);

	/**
	 * @return true unless this object has already been saved.
	 */
	public boolean needSave();

	/**
	 * @return true if this object holds all the information needed to save this object (note it may throw a GNDBException during an attempt to save).
	 */
	public boolean canSave();

	/**
	 * Save this weather entry or throw exception
	 * @return the saved weather entry.
	 * @throws GNDBException if it cannot be saved.
	 */
	public IWeather save() throws GNDBException;

	/**
	 * @return true if this weather can be deleted.
	 * @throws GNDBException if this object is being used and cannot be deleted.
	 */
	public boolean canDelete() throws GNDBException;

	/**
	 * Delete this weather provided it is not being used elsewhere. If the weather entry is new and exists only in memory, this method does nothing.
	 * @throws GNDBException if this object is being used and cannot be deleted.
	 */
	public void delete() throws GNDBException;

	/* AUDIT */
	/** @return true if this weather entry has evidence of earlier history */
	public boolean hasAncestor() throws GNDBException;
	
	/** @return the earlier history of this weather entry */
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException;

	/** Set this as the ancestor so there is evidence of this weather entry having an earlier history 
	 * @return this builder */
	public IWeatherBuilder ancestor(IPurchaseItem nb) throws GNDBException;
	
	/** Set this as the ancestor so there is evidence of this weather entry having an earlier history 
	 * @return this builder */
	public IWeatherBuilder ancestor(IGroundwork nb) throws GNDBException;
	
	/** Set this as the ancestor so there is evidence of this weather entry having an earlier history 
	 * @return this builder */
	public IWeatherBuilder ancestor(IAfflictionEvent nb) throws GNDBException;
	
	/** Set this as the ancestor so there is evidence of this weather entry having an earlier history 
	 * @return this builder */
	public IWeatherBuilder ancestor(IHusbandry nb) throws GNDBException;
	
	/** Set this as the ancestor so there is evidence of this weather entry having an earlier history 
	 * @return this builder */
	public IWeatherBuilder ancestor(ISaleItem nb) throws GNDBException;


	/** @return true if this weather entry has evidence of later history */
	public boolean hasDescendant() throws GNDBException;
	
	/** @return the later history of this weather entry */
	public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException;

	/** Add this as a descendant so there is evidence of this weather entry having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(IPurchaseItem nb) throws GNDBException;
	
	/** Add this as a descendant so there is evidence of this weather entry having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(IGroundwork nb) throws GNDBException;
	
	/** Add this as a descendant so there is evidence of this weather entry having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(IAfflictionEvent nb) throws GNDBException;
	
	/** Add this as a descendant so there is evidence of this weather entry having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(IHusbandry nb) throws GNDBException;
	
	/** Add this as a descendant so there is evidence of this weather entry having a later history 
	 * @return true if the descendant was added, false if it already exists */
	public boolean addDescendant(ISaleItem nb) throws GNDBException;

}
