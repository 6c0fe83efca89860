package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Basic information about a plant species.
 *
 */
public interface IPlantSpecies extends INotebookEntry {

	/**
	 * The crop rotation group is optional, and a species need not belong to one.
	 */
	public Optional<ICropRotationGroup> getCropRotationGroup();
	
    /**
     * The common name is always present. Its builder checks it for duplicates.
     */
    public String getCommonName();
	/**
	 * The Latin name and the description are optional.
	 */
	public Optional<String> getLatinName();
	public Optional<String> getDescription();
	
	/**
	 * These default attributes can also be recorded on varieties and on plant details.
	 */
	public Optional<String> getUtility();
	public Optional<String> getHardiness();
	public Optional<String> getLifeType();
	public Optional<String> getPlantType();

    /**
     * Timestamps for the last update and for creation, as held in the store.
     */
    public LocalDateTime getLastUpdated();
    public LocalDateTime getCreated();

    // Getters specific to the Garden Notebook and filtered by the Plant Species
  	public IAfflictionEventLister getAfflictionEvent(); 
    /**
     * Groundwork for this species.
     */
    public IGroundworkLister getGroundwork(); 
	public IHusbandryLister getHusbandry();
	public IPlantNoteLister getPlantNote();
	/**
	 * The varieties belonging to this species.
	 */
	public IPlantVarietyLister getPlantVariety();
	public IProductLister getProduct(); 
	public IReminderLister getReminder(); 
	public ISaleItemLister getSaleItem(); 
	public IToDoListLister getToDoList(); 
	/**
	 * Cropping actuals for this species.
	 */
	public ICroppingActualLister getCroppingActual(); 

	/*
	 * Listeners
	 */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
    /**
     * Removes a listener that was registered under the same property name.
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
    
    /*
     * Update flagging methods
     */
    public void flagDeleted();
    /**
     * Holders of this species should move to the replacement.
     */
    public void flagReplaced(IPlantSpecies replacementSpecies);
	
	/**
	 * Handle notifications from deleted children
	 * @param afflictionEvent
	 */
	public void flagChildDeleted(IAfflictionEvent afflictionEvent);

	/**
	 * Handle notifications from added children
	 * @param afflictionEvent
	 */
	public void flagChildAdded(IAfflictionEvent afflictionEvent);

	/**
	 * Handle notifications from deleted children
	 * @param groundwork
	 */
	public void flagChildDeleted(IGroundwork groundwork);

	/**
	 * Handle notifications from added children
	 * @param groundwork
	 */
	public void flagChildAdded(IGroundwork groundwork);

	/**
	 * Handle notifications from deleted children
	 * @param husbandry
	 */
	public void flagChildDeleted(IHusbandry husbandry);

	/**
	 * Handle notifications from added children
	 * @param husbandry
	 */
	public void flagChildAdded(IHusbandry husbandry);

	/**
	 * Handle notifications from deleted children
	 * @param plantNote
	 */
	public void flagChildDeleted(IPlantNote plantNote);

	/**
	 * Handle notifications from added children
	 * @param plantNote
	 */
	public void flagChildAdded(IPlantNote plantNote);

	/**
	 * Handle notifications from deleted children
	 * @param plantVariety
	 */
	public void flagChildDeleted(IPlantVariety plantVariety);

	/**
	 * Handle notifications from added children
	 * @param plantVariety
	 */
	public void flagChildAdded(IPlantVariety plantVariety);

	/**
	 * Handle notifications from deleted children
	 * @param product
	 */
	public void flagChildDeleted(IProduct product);

	/**
	 * Handle notifications from added children
	 * @param product
	 */
	public void flagChildAdded(IProduct product);

	/**
	 * Handle notifications from deleted children
	 * @param reminder
	 */
	public void flagChildDeleted(IReminder reminder);

	/**
	 * Handle notifications from added children
	 * @param reminder
	 */
	public void flagChildAdded(IReminder reminder);

	/**
	 * Handle notifications from deleted children
	 * @param saleItem
	 */
	public void flagChildDeleted(ISaleItem saleItem);

	/**
	 * Handle notifications from added children
	 * @param saleItem
	 */
	public void flagChildAdded(ISaleItem saleItem);
	
	/**
	 * Handle notifications from deleted children
	 * @param toDoList
	 */
	public void flagChildDeleted(IToDoList toDoList);

	/**
	 * Handle notifications from added children
	 * @param toDoList
	 */
	public void flagChildAdded(IToDoList toDoList);
	
	/**
	 * Handle notifications from deleted children
	 * @param croppingActual
	 */
	public void flagChildDeleted(ICroppingActual croppingActual);
	
	/**
	 * Handle notifications from added children
	 * @param croppingActual
	 */
	public void flagChildAdded(ICroppingActual croppingActual);

}
