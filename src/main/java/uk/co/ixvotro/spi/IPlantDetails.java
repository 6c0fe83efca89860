/*
 * Declares a notebook entry holding plant attributes for a species and an optional variety, with
 * timestamps, per-property change listeners and calls that mark it deleted or replaced.
 */
package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Details of a plant species or variety.
 *
 */
public interface IPlantDetails extends INotebookEntry {
	
    /**
     * Only the species comes back without Optional, while the variety and the four attributes
     * below may be absent.
     */
    IPlantSpecies getPlantSpecies();
	public Optional<IPlantVariety> getPlantVariety();

    public Optional<String> getUtility();
	public Optional<String> getHardiness();
	public Optional<String> getLifeType();
	public Optional<String> getPlantType();
	
    public LocalDateTime getLastUpdated();
    public LocalDateTime getCreated();
    
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    public void flagDeleted();
    public void flagReplaced(IPlantDetails plantDetails);    
}
