/*
 * Query builder for retailers, filtered by retailer or name and run by fetch.
 */
package uk.co.ixvotro.spi;

import java.util.List;

public interface IRetailerLister {

    List<IRetailer> fetch() throws GNDBException;

    IRetailerLister retailer(IRetailer... retailers);

    IRetailerLister retailer(List<IRetailer> retailers);

    IRetailerLister name(String... names);

}
