package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Basic information about a plant variety.
 *
 */
public interface IPlantVariety extends INotebookEntry {

    /**
     * A variety always belongs to exactly one species.
     */
    public IPlantSpecies getPlantSpecies();
	
    /**
     * The common name is required, and the other descriptive fields are optional.
     */
    public String getCommonName();
	public Optional<String> getLatinName();
	/**
	 * Other names for this variety, held as a single optional string.
	 */
	public Optional<String> getSynonymSet();
	public Optional<String> getDescription();
	
	/**
	 * These attributes can differ from the species defaults.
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

    // Getters specific to the Garden Notebook and filtered by the Plant Variety
  	public IAfflictionEventLister getAfflictionEvent(); 
    /**
     * Groundwork for this variety.
     */
    public IGroundworkLister getGroundwork(); 
	public IHusbandryLister getHusbandry();
	/**
	 * Plant notes for this variety.
	 */
	public IPlantNoteLister getPlantNote();
	public IProductLister getProduct(); 
	public IReminderLister getReminder(); 
	public ISaleItemLister getSaleItem(); 
	public IToDoListLister getToDoList(); 
	/**
	 * There is no variety lister here, since varieties do not nest.
	 */
	public ICroppingActualLister getCroppingActual(); 

	/*
	 * Listeners
	 */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
    /**
     * Removes a listener registered under the same property name.
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
    
    /*
     * Update flagging methods
     */
    public void flagDeleted();
    /**
     * Holders should switch to the replacement variety.
     */
    public void flagReplaced(IPlantVariety replacementVariety);
	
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
