/*
 * Getter view of a link between one retailer and one product, with an optional SKU and created and
 * last-updated timestamps. Listeners are registered by property name, and the flag methods signal
 * deletion or replacement by a new entry.
 */
package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

public interface IRetailerHasProduct extends INotebookEntry {

    IRetailer getRetailer();

    IProduct getProduct();

    Optional<String> getSKU();

    LocalDateTime getLastUpdated();

    LocalDateTime getCreated();

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void flagDeleted();

    void flagReplaced(IRetailerHasProduct newItem);

}
