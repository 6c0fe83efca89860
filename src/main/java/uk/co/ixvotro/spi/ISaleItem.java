/*
 * Getter view of one sale line: its parent ISale and a required plant species, with an optional
 * variety, quantity, unit, item cost and currency. The price is also available as a SimpleMoney
 * from getItemPrice. Listeners are registered by property name, and the flag methods signal
 * deletion or replacement.
 */
package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Optional;

import uk.co.ixvotro.util.SimpleMoney;

public interface ISaleItem extends INotebookEntry {

    ISale getSale();

    IPlantSpecies getPlantSpecies();

    Optional<IPlantVariety> getPlantVariety();

    Optional<BigDecimal> getQuantity();

    Optional<String> getUnit();

    Optional<BigDecimal> getItemCost();

    Optional<String> getCurrency();

    LocalDateTime getLastUpdated();

    LocalDateTime getCreated();

    SimpleMoney getItemPrice();

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void flagDeleted();

    void flagReplaced(ISaleItem newItem);

}
