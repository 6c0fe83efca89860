package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * An occurrence of an IGroundworkActivity on a given date, optionally for a
 * PlantSpecies, a PlantVariety and a Location.
 */
public interface IGroundwork extends INotebookEntry
{
	/**
	 * Always present: every groundwork entry names its activity.
	 */
	IGroundworkActivity		getGroundworkActivity();
	/**
	 * The species, variety and location are independent optionals, and any of them may be empty.
	 */
	Optional<IPlantSpecies>	getPlantSpecies();
	Optional<IPlantVariety>	getPlantVariety();
	Optional<ILocation>		getLocation();
	LocalDate				getDate();
	/**
	 * Quantity is free text.
	 */
	Optional<String>		getQuantity();
	LocalDateTime			getLastUpdated();
	LocalDateTime			getCreated();
	
	void addPropertyChangeListener (String property, PropertyChangeListener listener);

	void removePropertyChangeListener (String property, PropertyChangeListener listener);

	/**
	 * Notifies listeners that the entry has been removed or replaced.
	 */
	void flagDeleted ();

	void flagReplaced (IGroundwork replacement);
}
