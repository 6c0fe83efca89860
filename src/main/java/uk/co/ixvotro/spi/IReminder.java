package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Defines the properties of a Reminder inside of the notebook, and the actions that can be performed upon it.
 * 
 *
 */
public interface IReminder extends INotebookEntry {

	/**
	 * Obtain the optional Plant Species attribute for this object.
	 * Denotes the plant species to which this reminder refers.
	 * Maps directly to the PlantSpeciesId field in the Reminder table of the database.
	 */
	public Optional<IPlantSpecies> getPlantSpecies();
	
	/**
	 * Obtain the optional Plant Variety attribute for this object.
	 * Denotes the plant variety to which this reminder refers.
	 * Maps directly to the PlantVarietyId field in the Reminder table of the database.
	 */
	public Optional<IPlantVariety> getPlantVariety();
	
	/**
	 * Obtain the optional Husbandry Class attribute for this object.
	 * Denotes the husbandry class to which this reminder refers.
	 * Maps directly to the HusbandryClassId field in the Reminder table of the database.
	 */
	public Optional<IHusbandryClass> getHusbandryClass();
	
	/**
	 * Obtain the optional Groundwork Activity attribute for this object.
	 * Denotes the groundwork activity to which this reminder refers.
	 * Maps directly to the GroundworkActivityId field in the Reminder table of the database.
	 */
	public Optional<IGroundworkActivity> getGroundworkActivity();
	
	/**
	 * Obtain the optional Husbandry attribute for this object.
	 * Denotes the husbandry event to which this reminder refers.
	 * Maps directly to the HusbandryId field in the Reminder table of the database.
	 */
	public Optional<IHusbandry> getHusbandry();
	
	/**
	 * Obtain the optional Purchase Item attribute for this object.
	 * Denotes the purchase item to which this reminder refers.
	 * Maps directly to the PurchaseItemId field in the Reminder table of the database.
	 */
	public Optional<IPurchaseItem> getPurchaseItem();
	
	/**
	 * Obtain the Show From attribute for this object.
	 * Denotes the start date from which the reminder is to be shown.
	 * Maps directly to the showFrom field in the Reminder table of the database.
	 */
	public LocalDate getShowFrom();

	/**
	 * Obtain the Single Shot attribute for this object.
	 * Denotes whether or not the reminder is a one-off reminder or not.
	 * Maps directly to the singleShot field in the Reminder table of the database.
	 */
	public boolean isSingleShot();

	/**
	 * Obtain the optional Repeat Interval attribute for this object.
	 * Denotes the interval in which the reminder repeats itself:
	 * * Day[s] Repeat every n day(s)
	 * * Week[s] Repeat every n week(s)
	 * * Month[s] Repeat every n month(s)
	 * * Year[s] Repeat every n year(s)
	 * Maps directly to the reminderRepeat field in the Reminder table of the database.
	 */
	public Optional<String> getRepeatInterval();

	/**
	 * Obtain the optional Repeat Quantifier attribute for this object.
	 * Denotes the multiple of the interval in which the reminder repeats itself.
	 * Maps directly to the reminderRepeatQtfr field in the Reminder table of the database.
	 */
	public Optional<Integer> getRepeatQuantifier();

	/**
	 * Obtain the optional Repeat Until attribute for this object.
	 * Denotes the end date of the repeat interval.
	 * Maps directly to the repeatUntil field in the Reminder table of the database.
	 */
	public Optional<LocalDate> getRepeatUntil();

	/**
	 * Obtain the optional Description attribute for this object.
	 * Denotes the message to display to the user when notified of this reminder.
	 * Maps directly to the description field in the Reminder table of the database.
	 */
	public Optional<String> getDescription();

    /**
     * Obtain the Last Updated timestamp for this object.
	 * Maps directly to the lastUpdated field in the Reminder table of the database.
     */
    public LocalDateTime getLastUpdated();
    
    /**
     * Obtain the Created timestamp for this object.
	 * Maps directly to the created field in the Reminder table of the database.
     */
    public LocalDateTime getCreated();
    
    /*	Listener management	*/

    /**
     * Add a listener for a named property change event.
     * @param propertyName The property to be listened for.
     * @param listener The listener object to be notified upon a change to the specified property. 
     */
    public void addPropertyChangeListener( String propertyName, PropertyChangeListener listener );
    /**
     * Remove a specific listener from a named property.
     * @param propertyName
     * @param listener
     */
    public void removePropertyChangeListener( String propertyName, PropertyChangeListener listener );

	/*	Delete management	*/
	/**
	 * Inform this object that it has been marked for deletion by an external builder, and raise events to downstream listeners.
	 */
	public void flagDeleted();

	/*	Replace management	*/
	/**
	 * Inform this object that it has been replaced by the given Reminder (via an updater),
	 * map all of its listeners to it and raise events to them.
	 *@param replacement The object that is replacing this one.
	 */
	public void flagReplaced( IReminder replacement );
}
