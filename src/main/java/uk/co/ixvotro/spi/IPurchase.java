package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;

import uk.co.ixvotro.util.SimpleMoney;

/**
 * Defines the properties of a Purchase inside of the notebook, and the actions that can be performed upon it.
 * 
 *
 */
public interface IPurchase extends INotebookEntry {

	/**
	 * Obtain the Retailer in which this purchase was carried out.
	 * Maps directly to the RetailerId field in the Purchase table of the database.
	 */
	public IRetailer getRetailer();
	
	/**
	 * Obtain the Date attribute for this object.
	 * Denotes the date when the purchase was placed.
	 * Maps directly to the date field in the Purchase table of the database.
	 */
	public LocalDate getDate();

	/**
	 * Obtain the optional Total Cost attribute for this object.
	 * Denotes the total cost of the purchase.
	 */
	public Optional<BigDecimal> getTotalCost();

	/**
	 * Obtain the optional Currency attribute for this object.
	 * Denotes the currency in which the total cost is valued.
	 */
	public Optional<String> getCurrency();

	/**
	 * Obtain the optional Order Number attribute for this object.
	 * Denotes the order number associated with the purchase, if there is one.
	 */
	public Optional<String> getOrderNo();

	/**
	 * Obtain the optional Invoice Number attribute for this object.
	 * Denotes the invoice number associated with the purchase, if there is one.
	 */
	public Optional<String> getInvoiceNo();

	/**
	 * Obtain the optional Delivery Date attribute for this object.
	 * Denotes the date when the purchase was received.
	 */
	public Optional<LocalDate> getDeliveryDate();

    /**
     * Obtain the Last Updated timestamp for this object.
	 * Maps directly to the lastUpdated field in the Purchase table of the database.
     */
    public LocalDateTime getLastUpdated();

    /**
     * Obtain the Created timestamp for this object.
	 * Maps directly to the created field in the Purchase table of the database.
     */
    public LocalDateTime getCreated();

    /*	Functional methods	*/
    
    /**
     * Obtain a SimpleMoney representation of the total price of this purchase, using the stored BigDecimal and Currency values.
     * 
     * @return SimpleMoney: a convenience wrapper type that is initialised by a BigDecimal and a currency string.
     */
    public SimpleMoney getTotalPrice();

	/**
	 * Returns a builder class that can lookup Purchase Items that are related to this Purchase.
	 * 
	 * @return A lister object, representing a lookup on the Purchase Items table.
	 */
	public IPurchaseItemLister getPurchaseItem();
	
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
	 * Inform this object that it has been replaced by the given Purchase (via an updater),
	 * map all of its listeners to it and raise events to them.
	 *@param replacement The object that is replacing this one.
	 */
	public void flagReplaced( IPurchase replacement );

	/*	Composite management	*/
	/**
	 * Inform this object that one of its child objects has been marked for deletion by an external builder,
	 * and raise events to downstream listeners.
	 * @param purchaseItem The object that has been marked for deletion.
	 */
	public void flagChildDeleted( IPurchaseItem purchaseItem );
	
	/**
	 * Inform this object that it has been created by an external builder,
	 * and raise events to upstream listeners.
	 * @param purchaseItem The object that has been created
	 */
	public void flagChildAdded( IPurchaseItem purchaseItem );
}
