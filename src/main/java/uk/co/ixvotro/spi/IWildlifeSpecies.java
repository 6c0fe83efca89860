package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * A wildlife species.
 * 
 */
public interface IWildlifeSpecies extends INotebookEntry {

	/**
	 * @return the full wildlife species name.
	 */
	public String getName();

	/**
	 * @return the description of the wildlife species.
	 */
	public Optional<String> getDescription();

	/**
	 * @return the date-time when this wildlife species was last updated.
	 */
	public LocalDateTime getLastUpdated();

	/**
	 * @return the date-time when this wildlife species was created.
	 */
	public LocalDateTime getCreated();

	/**
	 * @return the wildlife sighting entries for this wildlife species.
	 */
	public IWildlifeLister getWildlife();

	/**
	 * Add a property change listener to this object for a specific property, so that when its value changes this listener is informed. See also {@link IWildlifeSpecies#removePropertyChangeListener}
	 * @param propertyName the property to listen to.
	 * @param listener the listener to inform.
	 */
	public void addPropertyChangeListener(String propertyName,  PropertyChangeListener listener);
	
	/**
	 * Remove a property change listener to this object for a specific property, so that it is no longer informed when its value changes. See also {@link IWildlifeSpecies#addPropertyChangeListener}
	 * @param propertyName the property listened to.
	 * @param listener the listener to remove.
	 */
	public void removePropertyChangeListener(String propertyName,  PropertyChangeListener listener);

	/**
	 * Flags that this object has been deleted from the database. It's been deleted already so the flag doesn't cause an actual delete.
	 * The idea is that listeners can detect that this object is being kept in memory too long, and release references to it.
	 * This flag cannot be reversed after set.
	 */
	public void flagDeleted();

	/**
	 * Flags that this object has been replaced (as part of a save) with another copy of itself. e.g. the name / date / prerequisite of an current object has changed.
	 * It's been replaced already so the flag doesn't cause an actual replacement.
	 * The idea is that listeners can detect that this object is being kept in memory too long, and release references to it.
	 * This flag cannot be reversed after set.
	 * @param replacement the object that replaces this object.
	 */
	public void flagReplaced(IWildlifeSpecies replacement);
	
	/**
	 * A wildlife sighting related to this has just been deleted so that children listeners can get an update.<br/>
	 * It's been deleted already so the flag doesn't cause an actual delete.
	 * The idea is that listeners can detect that children objects are being kept in memory too long, and release references to it.
	 * This flag cannot be reversed after set.
	 * @param wildlifeEntry the object that is being known to be deleted.
	 */
	public void flagChildDeleted(IWildlife wildlifeEntry);
	
	/**
	 * A new wildlife sighting related to this has just been added so that children listeners can get an update.
	 * The idea is that view lists for entities know that they have to auto-refresh.
	 * @param wildlifeEntry the object that is being added to the database.
	 */
	public void flagChildAdded(IWildlife wildlifeEntry);

}
