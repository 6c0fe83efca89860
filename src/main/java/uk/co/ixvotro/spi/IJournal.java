package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * A free-form diary note for a given date: a title and an optional description.
 */
public interface IJournal extends INotebookEntry
{
	LocalDate					getDate ();
	/**
	 * Always present: every journal entry has a title.
	 */
	String						getTitle ();
	/**
	 * Empty when no description was entered; only the title is required.
	 */
	Optional<String>			getDescription ();
	LocalDateTime				getLastUpdated ();
	LocalDateTime				getCreated ();

	void addPropertyChangeListener (String property, PropertyChangeListener listener);
	void removePropertyChangeListener (String property, PropertyChangeListener listener);

	/**
	 * Notifies listeners that the entry has been removed or replaced.
	 */
	void flagDeleted ();
	/**
	 * Takes the entry that now stands in place of this one.
	 */
	void flagReplaced (IJournal replacement);
}
