package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * A weather report on a particular day.
 * 
 */
public interface IWeather extends INotebookEntry {

	/**
	 * @see IWeatherCondition
	 * @return the weather type.
	 */
	public IWeatherCondition getWeatherCondition();

	/**
	 * @return the date the event occurred
	 */
	public LocalDate getDate();
	
	/**
	 * @return the severity of the weather (for example the height of snow layer, or the force of a wind). 
	 */
	public Optional<String> getSeverity();
	
	/**
	 * @return the date-time when this weather report was last updated.
	 */
	public LocalDateTime getLastUpdated();

	/**
	 * @return the date-time when this weather report was created.
	 */
	public LocalDateTime getCreated();

	/**
	 * Add a property change listener to this object for a specific property, so that when its value changes this listener is informed. See also {@link IWeather#removePropertyChangeListener}
	 * @param propertyName the property to listen to.
	 * @param listener the listener to inform.
	 */
	public void addPropertyChangeListener(String propertyName,  PropertyChangeListener listener);
	
	/**
	 * Remove a property change listener to this object for a specific property, so that it is no longer informed when its value changes. See also {@link IWeather#addPropertyChangeListener}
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
	public void flagReplaced(IWeather replacement);

}
