/*
 * Getter view of a to-do entry. It can refer to a plant species, plant variety, husbandry class,
 * groundwork activity, husbandry or purchase item, and carries a description. All of these are
 * Optional. Listeners are registered by property name, and the flag methods signal deletion or
 * replacement.
 */
package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

public interface IToDoList extends INotebookEntry {

    Optional<IPlantSpecies> getPlantSpecies();

    Optional<IPlantVariety> getPlantVariety();

    Optional<IHusbandryClass> getHusbandryClass();

    Optional<IGroundworkActivity> getGroundworkActivity();

    Optional<IHusbandry> getHusbandry();

    Optional<IPurchaseItem> getPurchaseItem();

    Optional<String> getDescription();

    LocalDateTime getLastUpdated();

    LocalDateTime getCreated();

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void flagDeleted();

    void flagReplaced(IToDoList newItem);

}
