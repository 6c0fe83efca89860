package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Defines the properties of a product category inside of the notebook, and the actions that can be performed upon it.
 * 
 *
 */
public interface IProductCategory extends INotebookEntry {

	/**
     * Obtain the Name attribute for this object.
     * Denotes the category of product being referred to, i.e. "Tomato Seeds", "Slug Pellets".
	 * Maps directly to the name field in the ProductCategory table of the database.
     */
    public String getName();

	/**
     * Obtain the optional Description attribute for this object.
     * Used to supply any additional information describing the product category.
	 * Maps directly to the description field in the ProductCategory table of the database.
     */
    public Optional<String> getDescription();

	/**
     * Obtain the IsPlantLike attribute for this object.
     * Denotes whether products of this category are plant-like. In the real world:
     *  True = i.e. Tomato Seeds, Dahlia Tubers
     *  False = i.e. Slug Pellets 
	 * Maps directly to the isPlantLike field in the ProductCategory table of the database.
     */
    public boolean isPlantLike();

    /**
     * Obtain the Last Updated timestamp for this object.
	 * Maps directly to the lastUpdated field in the ProductCategory table of the database.
     */
    public LocalDateTime getLastUpdated();

    /**
     * Obtain the Created timestamp for this object.
	 * Maps directly to the created field in the ProductCategory table of the database.
     */
    public LocalDateTime getCreated();


	/**
	 * Returns a builder class that can lookup Products that are related to this Product Category.
	 * 
	 * @return A lister object, representing a lookup on the Products table.
	 */
	public IProductLister getProduct();
	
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
	 * Inform this object that it has been replaced by the given Product Category (via an updater),
	 * map all of its listeners to it and raise events to them.
	 *@param replacement The object that is replacing this one.
	 */
	public void flagReplaced( IProductCategory replacement );

	/*	Composite management	*/
	/**
	 * Inform this object that one of its child objects has been marked for deletion by an external builder,
	 * and raise events to downstream listeners.
	 * @param product The object that has been deleted
	 */
	public void flagChildDeleted( IProduct product );

	/**
	 * Inform this object that it has been created by an external builder,
	 * and raise events to upstream listeners.
	 * @param product The object that has been created
	 */
	public void flagChildAdded( IProduct product );
}
