/*
 * Query builder for retailer-product links, filtered by link, product, retailer or SKU. Most
 * filters take varargs or a List, and sku takes varargs only. Each filter returns the lister for
 * chaining, and fetch runs the query.
 */
package uk.co.ixvotro.spi;

import java.util.List;

public interface IRetailerHasProductLister {

    List<IRetailerHasProduct> fetch() throws GNDBException;

    IRetailerHasProductLister retailerHasProduct(IRetailerHasProduct... retailerHasProducts);

    IRetailerHasProductLister retailerHasProduct(List<IRetailerHasProduct> retailerHasProducts);

    IRetailerHasProductLister product(IProduct... products);

    IRetailerHasProductLister product(List<IProduct> products);

    IRetailerHasProductLister retailer(IRetailer... retailers);

    IRetailerHasProductLister retailer(List<IRetailer> retailers);

    IRetailerHasProductLister sku(String... skus);

}
