/*
 * Describes a query object for purchases, filtered by purchase, retailer or product and by
 * purchase or delivery date bounds, with each filter returning an IPurchaseLister so calls can be
 * chained until fetch.
 */
package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

/**
 * Defines the interfaces that allow the building of lister objects {@link IPurchase}.
 * 
 *
 */
public interface IPurchaseLister {
	public List<IPurchase> fetch() throws GNDBException;

	public IPurchaseLister purchase( IPurchase... purchase );
	public IPurchaseLister purchase( List<IPurchase> purchase );
	
	public IPurchaseLister retailer( IRetailer... retailer );
	public IPurchaseLister retailer( List<IRetailer> retailer );

	public IPurchaseLister product( IProduct... product );
	public IPurchaseLister product( List<IProduct> product );

	/**
	 * The purchase date takes separate from and to bounds, each set by its own call.
	 */
	public IPurchaseLister fromDate( LocalDate purchaseDate );
	public IPurchaseLister toDate( LocalDate purchaseDate );

	public IPurchaseLister fromDeliveryDate( LocalDate deliveryDate );
	public IPurchaseLister toDeliveryDate( LocalDate deliveryDate );
}
