package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * A brand of products, optionally linked to a retailer.
 *
 */
public interface IProductBrand extends INotebookEntry {
    
	// Retailer
	public Optional<IRetailer> getRetailer();
	
	/**
	 * The name is always present. The builder checks it for duplicates.
	 */
	public String getName();
	public Optional<String> getDescription();

    /**
     * Timestamps for the last update and for creation, as held in the store.
     */
    public LocalDateTime getLastUpdated();
    public LocalDateTime getCreated();

  	/**
  	 * Products of this brand.
  	 */
  	public IProductLister getProduct(); 

	/*
	 * Listeners
	 */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
    /**
     * Removes a listener registered under the same property name.
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    /**
     * Marks this brand as deleted.
     */
    public void flagDeleted();
    /**
     * Marks this brand as replaced by the given one.
     */
    public void flagReplaced(IProductBrand productBrand);
    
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

}
