package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Abstraction representing an actual planting of a PlantSpecies, and optionally
 * a PlantVariety, under an ICroppingPlan.
 */
public interface ICroppingActual extends INotebookEntry
{
	/**
	 * Always present: an actual planting belongs to exactly one plan.
	 */
	ICroppingPlan			getCroppingPlan ();
	IPlantSpecies			getPlantSpecies ();
	/**
	 * Empty when only the species is recorded.
	 */
	Optional<IPlantVariety>	getPlantVariety ();
	LocalDateTime			getLastUpdated ();
	LocalDateTime			getCreated ();

	void					addPropertyChangeListener (String property, PropertyChangeListener listener);

	void					removePropertyChangeListener (String property, PropertyChangeListener listener);

	/**
	 * Notifies listeners that the planting has been removed or replaced.
	 */
	void					flagDeleted ();

	void					flagReplaced (ICroppingActual replacement);
}
