/*
 * Getter view of a shopping-list entry that holds an optional product and an optional free-text
 * nonspecific item. Listeners are registered by property name, and the flag methods signal
 * deletion or replacement.
 */
package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

public interface IShoppingList extends INotebookEntry {

    Optional<IProduct> getProduct();

    Optional<String> getNonspecificItem();

    LocalDateTime getLastUpdated();

    LocalDateTime getCreated();

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void flagDeleted();

    void flagReplaced(IShoppingList newItem);

}
