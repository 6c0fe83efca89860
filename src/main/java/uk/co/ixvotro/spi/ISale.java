/*
 * Getter view of a sale: a required date, with an optional buyer, total cost and currency. The
 * total is also available as a SimpleMoney from getTotalPrice. getSaleItem returns an
 * ISaleItemLister rather than a list. flagChildAdded and flagChildDeleted take an ISaleItem,
 * beside the usual deleted and replaced flags.
 */
package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;

import uk.co.ixvotro.util.SimpleMoney;

public interface ISale extends INotebookEntry {

    LocalDate getDate();

    Optional<String> getPurchasedBy();

    Optional<BigDecimal> getTotalCost();

    Optional<String> getCurrency();

    LocalDateTime getLastUpdated();

    LocalDateTime getCreated();

    SimpleMoney getTotalPrice();

    ISaleItemLister getSaleItem();

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void flagDeleted();

    void flagReplaced(ISale newItem);

    void flagChildDeleted(ISaleItem saleItem);

    void flagChildAdded(ISaleItem saleItem);

}
