package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * A direct observation of an affliction on a given date, optionally on a
 * PlantSpecies or PlantVariety and optionally at a Location.
 */
public interface IAfflictionEvent extends INotebookEntry
{
	/**
	 * Always present: an event must record which affliction was observed.
	 */
	IAffliction							getAffliction ();
	/**
	 * The species and variety are independent optionals, and either may be empty.
	 */
	Optional<IPlantSpecies>				getPlantSpecies ();
	Optional<IPlantVariety>				getPlantVariety ();
	Optional<ILocation>					getLocation ();
	LocalDate							getDate ();
	/**
	 * Quantity and severity are free text, not numeric values.
	 */
	Optional<String>					getQuantity ();
	Optional<String>					getSeverity ();
	LocalDateTime						getLastUpdated ();
	LocalDateTime						getCreated ();

	void addPropertyChangeListener (String property, PropertyChangeListener listener);
	void removePropertyChangeListener (String property, PropertyChangeListener listener);

	/**
	 * Notifies listeners that the event has been removed or replaced.
	 */
	void flagDeleted ();
	void flagReplaced (IAfflictionEvent replacement);
}
