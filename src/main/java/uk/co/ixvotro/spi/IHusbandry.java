package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * An occurrence of an IHusbandryClass (such as sowing, planting out or harvesting) on a given
 * date for a PlantSpecies, optionally for a PlantVariety, an Affliction and a Location.
 */
public interface IHusbandry extends INotebookEntry
{
	/**
	 * Always present: every husbandry entry names its class and its plant species.
	 */
	IHusbandryClass				getHusbandryClass ();
	IPlantSpecies				getPlantSpecies ();
	/**
	 * The variety, affliction and location are independent optionals, and any of them may be empty.
	 */
	Optional<IPlantVariety>		getPlantVariety ();
	Optional<IAffliction>		getAffliction ();
	Optional<ILocation>			getLocation ();
	/**
	 * This is a date with no time of day. The times of creation and of the last change are kept
	 * separately below.
	 */
	LocalDate					getDate ();
	/**
	 * Quantity is free text.
	 */
	Optional<String>			getQuantity ();
	LocalDateTime				getLastUpdated ();
	LocalDateTime				getCreated ();
	/**
	 * These listers are scoped to this entry and do not read anything until fetch is called.
	 */
	IToDoListLister				getToDoList ();
	IReminderLister				getReminder ();

	/**
	 * Listeners are registered against a named property, so removing one needs the same name it
	 * was added under.
	 */
	void addPropertyChangeListener (String property, PropertyChangeListener listener);
	void removePropertyChangeListener (String property, PropertyChangeListener listener);

	/**
	 * Notifies listeners that the entry has been removed or replaced.
	 */
	void flagDeleted ();
	/**
	 * Passes the new entry so listeners can switch to it rather than just dropping this one.
	 */
	void flagReplaced (IHusbandry replacement);

	/**
	 * To-do items and reminders raised from this entry report their additions and removals here.
	 */
	void flagChildDeleted (IToDoList child);
	/**
	 * The overloads are split by child type, so to-do items and reminders are reported through
	 * separate calls.
	 */
	void flagChildAdded (IToDoList child);
	void flagChildDeleted (IReminder child);
	void flagChildAdded (IReminder child);
}
