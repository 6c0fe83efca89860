package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Abstraction of an affliction class.
 * An AfflictionClass is a grouping for Afflictions.
 * An Affliction MAY belong to an AfflictionClass,
 * but MUST NOT belong to more than one AfflictionClass
 */
public interface IAfflictionClass extends INotebookEntry
{
	/**
	 * The name identifies the class; the builder rejects duplicate names.
	 */
	String								getName ();
	Optional<String>					getDescription ();
	LocalDateTime						getLastUpdated ();
	LocalDateTime						getCreated ();
	/**
	 * Returns a lister restricted to the afflictions in this class.
	 */
	IAfflictionLister					getAffliction ();
	
	void addPropertyChangeListener(String property, PropertyChangeListener listener);
	void removePropertyChangeListener(String property, PropertyChangeListener listener);

	/**
	 * Notifies listeners that the class has been removed or replaced.
	 */
	void flagDeleted();
	void flagReplaced(IAfflictionClass replacement);
	
	/**
	 * Called by member afflictions when they join or leave this class, so that listeners can
	 * refresh.
	 */
	void flagChildDeleted(IAffliction child);
	void flagChildAdded(IAffliction child);
}
