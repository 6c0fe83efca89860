package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * A ICropRotationGroup is an ordered categorisation system allowing crop plans
 * and crop rotations to be planned ahead.
 * Each group may name the group which follows it in the rotation.
 */
public interface ICropRotationGroup extends INotebookEntry
{
	String												getName ();
	Optional<String>									getDescription ();
	/**
	 * Empty when no group follows this one; following these links gives the rotation order.
	 */
	Optional<ICropRotationGroup> 						getSubsequentCropGroup();
	LocalDateTime										getLastUpdated ();
	LocalDateTime										getCreated ();
	/**
	 * Returns a lister for the species assigned to this group.
	 */
	IPlantSpeciesLister									getPlantSpecies ();

	void addPropertyChangeListener(String property, PropertyChangeListener listener);
	void removePropertyChangeListener(String property, PropertyChangeListener listener);

	void flagDeleted();
	void flagReplaced(ICropRotationGroup replacement);
	
	/**
	 * Children report additions and removals here so that views and listeners can update.
	 */
	void flagChildDeleted (IPlantSpecies child);
	void flagChildAdded (ICroppingPlan child);
	void flagChildDeleted (ICroppingPlan child);
	void flagChildAdded (IPlantSpecies child);
}
