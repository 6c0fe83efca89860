package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * Defines the interfaces that allow the building of Reminder Objects.
 * Additionally, provides expected and unexpected errors.
 * 
 *
 */
public interface IReminderBuilder {

	/**
	 * Each of these links is optional and ties the reminder to the thing it refers to.
	 */
	public IReminderBuilder plantSpecies( IPlantSpecies plantSpecies );
	public IReminderBuilder plantVariety( IPlantVariety plantVariety );
	public IReminderBuilder husbandryClass( IHusbandryClass HusbandryClassId );
	public IReminderBuilder groundworkActivity( IGroundworkActivity groundworkActivity );
	public IReminderBuilder husbandry( IHusbandry husbandry );
	public IReminderBuilder purchaseItem( IPurchaseItem purchaseItem );
	
	/**
	 * Sets the date from which the reminder is first shown.
	 */
	public IReminderBuilder showFrom( LocalDate showFrom );

	/**
	 * A single-shot reminder is shown only once, so the repeat settings apply only when this is
	 * false.
	 */
	public IReminderBuilder singleShot( boolean singleShot );

	/**
	 * Sets the repeat unit: days, weeks, months or years.
	 */
	public IReminderBuilder repeatInterval( String repeatInterval );
	/**
	 * Sets how many units make up one repeat; for example, Week with 2 means every two weeks.
	 */
	public IReminderBuilder repeatQuantifier( Integer repeatQuantifier );
	/**
	 * Sets the last date on which the reminder repeats.
	 */
	public IReminderBuilder repeatUntil( LocalDate repeatUntil );

	public IReminderBuilder description( String description );

	/**
	 * Each string becomes a separate new comment on the reminder.
	 */
	public IReminderBuilder addComment( String... comment );
	public IReminderBuilder addComment( List<String> comment );
	public IReminderBuilder deleteComment( IComment... comment );
	public IReminderBuilder deleteComment( List<IComment> comment );
	/**
	 * These overloads change the text, the date, or both of an existing comment.
	 */
	public IReminderBuilder changeComment( IComment comment, String newComment );
	public IReminderBuilder changeComment( IComment comment, LocalDate newDate );
	public IReminderBuilder changeComment( IComment comment, LocalDate newDate, String newComment );

	/**
	 * True when any value has been set or changed since the builder was created.
	 */
	public boolean needSave();
	
	/**
	 * True when the required values, such as showFrom, are present so that save() can proceed.
	 */
	public boolean canSave();
	
	/**
	 * Saves the current state of the data passed to this builder by creating a Reminder object.
	 * Note: builders are designed to be single-use. After save() is called, the builder should be 
	 * discarded as the return of subsequent save() calls will be undefined.
	 * 
	 * @return
	 * @throws GNDBException 
	 */
	public IReminder save() throws GNDBException;
	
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
	 * Reports whether this reminder has an ancestor entry in a story line.
	 */
	public boolean hasAncestor() throws GNDBException;
	
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException;
	
	/**
	 * Each overload links the reminder below a different kind of entry; returns this builder for
	 * chaining.
	 */
	public IReminderBuilder ancestor( IPurchaseItem purchaseItem ) throws GNDBException;
	public IReminderBuilder ancestor( IGroundwork groundWork ) throws GNDBException;
	public IReminderBuilder ancestor( IAfflictionEvent afflictionEvent ) throws GNDBException;
	public IReminderBuilder ancestor( IHusbandry husbandry ) throws GNDBException;
	public IReminderBuilder ancestor( ISaleItem saleItem ) throws GNDBException;

	/**
	 * Reports whether any entries already hang below this reminder.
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
