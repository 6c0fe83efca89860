package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * A named kind of husbandry (such as sowing, planting out or harvesting), referenced by
 * IHusbandry entries, IReminders and IToDoList items.
 */
public interface IHusbandryClass extends INotebookEntry
{
	/**
	 * The name identifies the class; the builder rejects duplicate names.
	 */
	String						getName ();
	/**
	 * The description may be empty. Only the name is always returned.
	 */
	Optional<String>			getDescription ();
	/**
	 * True for a class that ends the life of the plant it is applied to.
	 */
	boolean						isTerminal ();
	/**
	 * The times of creation and of the last change are kept as date-times, unlike the plain date
	 * of a husbandry entry.
	 */
	LocalDateTime				getLastUpdated ();
	LocalDateTime				getCreated ();
	/**
	 * These listers are scoped to this class and do not read anything until fetch is called.
	 */
	IHusbandryLister			getHusbandry ();
	IReminderLister				getReminder ();
	IToDoListLister				getToDoList ();

	/**
	 * Listeners are registered per named property, so removal must use the same name.
	 */
	void addPropertyChangeListener (String property, PropertyChangeListener listener);
	void removePropertyChangeListener (String property, PropertyChangeListener listener);

	/**
	 * Notifies listeners that the class has been removed or replaced.
	 */
	void flagDeleted ();
	/**
	 * Passes the new class so listeners can move their references to it.
	 */
	void flagReplaced (IHusbandryClass replacement);

	/**
	 * Children of each of the three kinds report their additions and removals here.
	 */
	void flagChildDeleted (IHusbandry child);
	void flagChildAdded (IHusbandry child);
	void flagChildDeleted (IReminder child);
	void flagChildAdded (IReminder child);
	void flagChildDeleted (IToDoList child);
	void flagChildAdded (IToDoList child);
}
