/*
 * Declares a notebook entry holding a titled note for a species and an optional variety, with
 * timestamps, per-property change listeners and calls that mark it deleted or replaced.
 */
package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * A titled note about a plant species or variety.
 *
 */
public interface IPlantNote extends INotebookEntry {
    IPlantSpecies getPlantSpecies();
	public Optional<IPlantVariety> getPlantVariety();

	/**
	 * The title comes back without Optional, while the note text below may be absent.
	 */
	public String getTitle();
	public Optional<String> getNote();
	
    public LocalDateTime getLastUpdated();
    public LocalDateTime getCreated();
    
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    public void flagDeleted();
    public void flagReplaced(IPlantNote plantNote);
}
