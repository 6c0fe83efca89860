package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Optional;

import uk.co.ixvotro.util.SimpleMoney;

/**
 * Defines the properties of a Purchase item inside of the notebook, and the actions that can be performed upon it.
 * 
 *
 */
public interface IPurchaseItem extends INotebookEntry {

	/**
	 * Obtain the Purchase to which this item belongs.
	 * Maps directly to the PurchaseId field in the PurchaseItem table of the database.
	 */
	public IPurchase getPurchase();

	/**
	 * Obtain the Product being purchased by this item.
	 * Maps directly to the ProductId field in the PurchaseItem table of the database.
	 */
	public IProduct getProduct();
	
	/**
	 * Obtain the optional Quantity attribute for this object.
	 * Denotes the quantity of product being purchased.
	 * Maps directly to the quantity field in the PurchaseItem table of the database.
	 */
	public Optional<BigDecimal> getQuantity();

	/**
	 * Obtain the optional Unit attribute for this object.
	 * Denotes the unit in which the product is measured.
	 * Maps directly to the unit field in the PurchaseItem table of the database.
	 */
	public Optional<String> getUnit();

	/**
	 * Obtain the optional Item Cost attribute for this object.
	 * Denotes the cost of each item.
	 * Maps directly to the itemCost field in the PurchaseItem table of the database.
	 */
	public Optional<BigDecimal> getItemCost();

	/**
	 * Obtain the optional Currency attribute for this object.
	 * Denotes the currency in which the  cost (or price) is valued.
	 * 
	 * Maps directly to the currency field in the PurchaseItem table of the database.
	 */
	public Optional<String> getCurrency();

    /**
     * Obtain the Last Updated timestamp for this object.
	 * Maps directly to the lastUpdated field in the PurchaseItem table of the database.
     */
    public LocalDateTime getLastUpdated();
    
    /**
     * Obtain the Created timestamp for this object.
	 * Maps directly to the created field in the PurchaseItem table of the database.
     */
    public LocalDateTime getCreated();

    /*	Functional methods	*/

    /**
     * Obtain a SimpleMoney representation of the item price of this purchase, using the stored BigDecimal and Currency values.
     * 
     * @return SimpleMoney: a convenience wrapper type that is initialised by a BigDecimal and a currency string.
     */
    public SimpleMoney getItemPrice();
    
	/**
	 * Returns a builder class that can lookup To Do List Items that are related to this Purchase Item.
	 * 
	 * @return A lister object, representing a lookup on the To Do List Items table.
	 */
	public IToDoListLister getToDoList();

	/**
	 * Returns a builder class that can lookup Reminders that a related to this Purchase Item.
	 * 
	 * @return A lister object, representing a lookup on the Reminders table.
	 */
	public IReminderLister getReminder();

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
	 * Inform this object that it has been replaced by the given PurchaseItem (via an updater),
	 * map all of its listeners to it and raise events to them.
	 *@param replacement The object that is replacing this one.
	 */
	public void flagReplaced( IPurchaseItem replacement );

	/*	Composite management */
	/**
	 * Inform this object that one of its child objects has been deleted by an external builder,
	 * and raise events to downstream listeners.
	 * @param toDoList The object that has been deleted
	 */
	public void flagChildDeleted( IToDoList toDoList );

	/**
	 * Inform this object that it has been created by an external builder,
	 * and raise events to upstream listeners.
	 * @param toDoList The object that has been created
	 */
	public void flagChildAdded( IToDoList toDoList );

	/**
	 * Inform this object that one of its child objects has been deleted by an external builder,
	 * and raise events to downstream listeners.
	 * @param reminder The object that has been deleted
	 */
	public void flagChildDeleted( IReminder reminder );
	
	/**
	 * Inform this object that it has been created by an external builder,
	 * and raise events to upstream listeners.
	 * @param reminder The object that has been created
	 */
	public void flagChildAdded( IReminder reminder );
}
