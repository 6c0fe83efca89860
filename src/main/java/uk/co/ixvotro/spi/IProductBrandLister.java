package uk.co.ixvotro.spi;

import java.util.List;

/**
 * Utility object for listing product brands.
 *
 */
public interface IProductBrandLister {

	/**
	 * Find the requested entries
	 * @return the List of items matching the criteria within this lister
	 * @throws GNDBException if there was a datastore issue retrieving data
	 */
	List<IProductBrand> fetch() throws GNDBException;

	/**
	 * Restricts the fetch to these exact brands.
	 */
	IProductBrandLister productBrand(IProductBrand... productBrand);
	IProductBrandLister productBrand(List<IProductBrand> productBrandList);
	
	/**
	 * Restricts the fetch to brands of any of these retailers.
	 */
	IProductBrandLister retailer(IRetailer... retailer);
	IProductBrandLister retailer(List<IRetailer> retailerList);

    /**
     * Matches on brand names. Several names may be given.
     */
    public IProductBrandLister name(String... name);
}
