/*
 * Getter view of an entry that ties a review to reference data: plant species, plant variety,
 * husbandry class, groundwork activity, affliction, location or product. Every reference is
 * Optional, the review included, so callers must handle an empty value for each one. Listeners are
 * registered by property name, and the flag methods signal deletion or replacement.
 */
package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

public interface IReviewReferences extends INotebookEntry {

    Optional<IReview> getReview();

    Optional<IPlantSpecies> getPlantSpecies();

    Optional<IPlantVariety> getPlantVariety();

    Optional<IHusbandryClass> getHusbandryClass();

    Optional<IGroundworkActivity> getGroundworkActivity();

    Optional<IAffliction> getAffliction();

    Optional<ILocation> getLocation();

    Optional<IProduct> getProduct();

    LocalDateTime getLastUpdated();

    LocalDateTime getCreated();

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void flagDeleted();

    void flagReplaced(IReviewReferences newItem);

}
