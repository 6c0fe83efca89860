/*
 * Named groundwork activity with an optional description and timestamps, exposing listers for the
 * groundwork entries, reminders and to-do items that refer to it. Listeners are keyed by property
 * name. Three pairs of overloaded child flags mirror those three listers, and separate flags cover
 * deletion or replacement of the activity itself.
 */
package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * A named kind of groundwork, referenced by IGroundwork entries, IReminders
 * and IToDoList items.
 */
public interface IGroundworkActivity extends INotebookEntry
{
	String						getName ();
	Optional<String>			getDescription ();
	LocalDateTime				getLastUpdated ();
	LocalDateTime				getCreated ();
	IGroundworkLister			getGroundwork ();
	IReminderLister				getReminder ();
	IToDoListLister				getToDoList ();
	
	void addPropertyChangeListener (String property, PropertyChangeListener listener);

	void removePropertyChangeListener (String property, PropertyChangeListener listener);

	void flagDeleted ();

	void flagReplaced (IGroundworkActivity replacement);
	
	/**
	 * Each child type has a deleted and added pair, chosen by the static type of the argument.
	 */
	void flagChildDeleted (IGroundwork child);
	void flagChildAdded (IGroundwork child);
	void flagChildDeleted (IReminder child);
	void flagChildAdded (IReminder child);
	void flagChildDeleted (IToDoList child);
	void flagChildAdded (IToDoList child);
}
