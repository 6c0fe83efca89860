package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Defines the properties of a Retailer inside of the notebook, and the actions that can be performed upon it.
 * 
 *
 */
public interface IRetailer extends INotebookEntry{

	/**
	 * Obtain the Name attribute for this object.
	 * Denotes the name of the retailer.
	 * Maps directly to the name field in the Retailer table of the database.
	 */
	public String getName();
	
	/**
	 * Obtain the optional Description attribute for this object.
	 * Used to supply any additional information describing the retailer.
	 * Maps directly to the description field in the Retailer table of the database.
	 */
	public Optional<String> getDescription();
	
	/**
	 * Obtain the optional Address attribute for this object.
	 * Denotes the address of the retailer.
	 * Maps directly to the address field in the Retailer table of the database.
	 */
	public Optional<String> getAddress();
	
	/**
	 * Obtain the optional Web Site attribute for this object.
	 * Denotes the web site of the retailer.
	 * Maps directly to the webSite field in the Retailer table of the database.
	 */
	public Optional<String> getWebSite();
	
	/**
	 * Obtain the optional E-Mail attribute for this object.
	 * Denotes the e-mail address of the retailer.
	 * Maps directly to the email field in the Retailer table of the database.
	 */
	public Optional<String> getEMail();
	
	/**
	 * Obtain the optional Phone attribute for this object.
	 * Denotes the phone of the retailer.
	 * Maps directly to the phone field in the Retailer table of the database.
	 */
	public Optional<String> getPhone();
	
	/**
	 * Obtain the optional Mobile attribute for this object.
	 * Denotes the mobile of the retailer.
	 * Maps directly to the mobile field in the Retailer table of the database.
	 */
	public Optional<String> getMobile();
	
	/**
	 * Obtain the Own Brand Only attribute for this object.
	 * Denotes whether the retailer deals in own-brand products or not.
	 * Maps directly to the ownBrandOnly field in the Retailer table of the database.
	 */
	public boolean isOwnBrandOnly();

    /**
     * Obtain the Last Updated timestamp for this object.
	 * Maps directly to the lastUpdated field in the Retailer table of the database.
     */
    public LocalDateTime getLastUpdated();

    /**
     * Obtain the Created timestamp for this object.
	 * Maps directly to the created field in the Retailer table of the database.
     */
    public LocalDateTime getCreated();

	/**
	 * Returns a builder class that can lookup the Product Brands that belong to this Retailer.
	 * 
	 * @return A lister object, representing a lookup on the Product Brands table.
	 */
	public IProductBrandLister getProductBrand();

	/**
	 * Returns a builder class that can lookup the Purchases that belong to this Retailer.
	 * 
	 * @return A lister object, representing a lookup on the Purchase table.
	 */
	public IPurchaseLister getPurchase();
	
	/**
	 * Returns a builder class that can lookup the Products that are related to this Retailer.
	 * 
	 * @return A lister object, representing a lookup on the RetailerHasProduct table.
	 */
	public IRetailerHasProductLister getRetailerHasProduct();
	
    /*	Listener management	*/

    /**
     * Add a listener for a named property change event.
     * @param propertyName The property to be listened for.
     * @param listener The listener object to be notified upon a change to the specified property. 
     */
    public void addPropertyChangeListener( String propertyName, PropertyChangeListener listener );
    /**
     * Remove a specific listener from a named property.
     * @param propertyName
     * @param listener
     */
    public void removePropertyChangeListener( String propertyName, PropertyChangeListener listener );

	/*	Delete management	*/
	/**
	 * Inform this object that it has been marked for deletion by an external builder, and raise events to downstream listeners.
	 */
	public void flagDeleted();

	/*	Replace management	*/
	/**
	 * Inform this object that it has been replaced by the given retailer (via an updater),
	 * map all of its listeners to it and raise events to them.
	 *@param replacement The object that is replacing this one.
	 */
	public void flagReplaced( IRetailer replacement );

	/*	Composite management*/

	/**
	 * Inform this object that one of its child objects has been marked for deletion by an external builder,
	 * and raise events to downstream listeners.
	 * @param productBrand The object that has been marked for deletion.
	 */
	public void flagChildDeleted( IProductBrand productBrand );

	/**
	 * Inform this object that it has been created by an external builder,
	 * and raise events to upstream listeners.
	 * @param productBrand The object that has been created
	 */
	public void flagChildAdded( IProductBrand productBrand );

	/**
	 * Inform this object that one of its child objects has been marked for deletion by an external builder,
	 * and raise events to downstream listeners.
	 * @param purchase The object that has been marked for deletion.
	 */
	public void flagChildDeleted( IPurchase purchase );

	/**
	 * Inform this object that it has been created by an external builder,
	 * and raise events to upstream listeners.
	 * @param purchase The object that has been created
	 */
	public void flagChildAdded( IPurchase purchase );

	/**
	 * Inform this object that one of its child objects has been marked for deletion by an external builder,
	 * and raise events to downstream listeners.
	 * @param retailerHasProduct The object that has been marked for deletion.
	 */
	public void flagChildDeleted( IRetailerHasProduct retailerHasProduct );

	/**
	 * Inform this object that it has been created by an external builder,
	 * and raise events to upstream listeners.
	 * @param retailerHasProduct The object that has been created
	 */
	public void flagChildAdded( IRetailerHasProduct retailerHasProduct );

}
