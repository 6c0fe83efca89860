package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Provides some description of something that gets bought.
 *
 */
public interface IProduct extends INotebookEntry {
    
	/**
	 * A category is always required. The species, variety and brand are optional.
	 */
	public IProductCategory getProductCategory();
	public Optional<IPlantSpecies> getPlantSpecies();
	public Optional<IPlantVariety> getPlantVariety();
	public Optional<IProductBrand> getProductBrand();

	/**
	 * The name is required. The two detail fields are optional further qualifiers.
	 */
	public String getName();
	public Optional<String> getNameDetail_1();
	public Optional<String> getNameDetail_2();
	public Optional<String> getDescription();

    /**
     * Timestamps for the last update and for creation, as held in the store.
     */
    public LocalDateTime getLastUpdated();
    public LocalDateTime getCreated();

  	/**
  	 * Listers filtered to this product.
  	 */
  	public IPurchaseItemLister getPurchaseItem();
  	/**
  	 * Links between retailers and this product.
  	 */
  	public IRetailerHasProductLister getRetailerHasProduct();
  	/**
  	 * Shopping list entries for this product.
  	 */
  	public IShoppingListLister getShoppingList();
  	
	/*
	 * Listeners
	 */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
    /**
     * Removes a listener registered under the same property name.
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    /**
     * Marks this product as deleted.
     */
    public void flagDeleted();
    /**
     * Marks this product as replaced by the given one.
     */
    public void flagReplaced(IProduct product);
    
	/**
	 * Handle notifications from deleted children
	 * @param purchaseItem
	 */
	public void flagChildDeleted(IPurchaseItem purchaseItem);

	/**
	 * Handle notifications from added children
	 * @param purchaseItem
	 */
	public void flagChildAdded(IPurchaseItem purchaseItem);
	
	/**
	 * Handle notifications from deleted children
	 * @param retailerHasProduct
	 */
	public void flagChildDeleted(IRetailerHasProduct retailerHasProduct);

	/**
	 * Handle notifications from added children
	 * @param retailerHasProduct
	 */
	public void flagChildAdded(IRetailerHasProduct retailerHasProduct);

	/**
	 * Handle notifications from deleted children
	 * @param shoppingList
	 */
	public void flagChildDeleted(IShoppingList shoppingList);

	/**
	 * Handle notifications from added children
	 * @param shoppingList
	 */
	public void flagChildAdded(IShoppingList shoppingList);
	
}
