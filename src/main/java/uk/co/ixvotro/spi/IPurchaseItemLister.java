/*
 * Describes a query object for purchase items, filtered by item, product or parent purchase; each
 * filter takes varargs or a List and returns the lister, so calls can be chained before fetch,
 * which declares GNDBException.
 */
package uk.co.ixvotro.spi;

import java.util.List;

/**
 * Defines the interfaces that allow the building of lister objects {@link IPurchaseItem}.
 * 
 *
 */
public interface IPurchaseItemLister {
	
	public List<IPurchaseItem> fetch() throws GNDBException;
	
	public IPurchaseItemLister purchaseItem( IPurchaseItem... purchaseItem );
	public IPurchaseItemLister purchaseItem( List<IPurchaseItem> purchaseItem );

	public IPurchaseItemLister product( IProduct... product );
	public IPurchaseItemLister product( List<IProduct> product );

	public IPurchaseItemLister purchase( IPurchase... purchase );
	public IPurchaseItemLister purchase( List<IPurchase> purchase );
		
}
