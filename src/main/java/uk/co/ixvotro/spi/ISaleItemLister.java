/*
 * Query builder for sale items, filtered by item, plant species, plant variety or parent sale.
 * Each filter takes varargs or a List and returns the lister, and fetch runs the query.
 */
package uk.co.ixvotro.spi;

import java.util.List;

public interface ISaleItemLister {

    List<ISaleItem> fetch() throws GNDBException;

    ISaleItemLister saleItem(ISaleItem... saleItems);

    ISaleItemLister saleItem(List<ISaleItem> saleItems);

    ISaleItemLister plantSpecies(IPlantSpecies... plantSpecies);

    ISaleItemLister plantSpecies(List<IPlantSpecies> plantSpecies);

    ISaleItemLister plantVariety(IPlantVariety... plantVarieties);

    ISaleItemLister plantVariety(List<IPlantVariety> plantVarieties);

    ISaleItemLister sale(ISale... sales);

    ISaleItemLister sale(List<ISale> sales);

}
