/*
 * Getter view of a review entry: a required date, the Year under review and a title, with optional
 * cover-from and cover-to dates and an optional description. Listeners are registered by property
 * name, and the flag methods signal deletion or replacement.
 */
package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.util.Optional;

public interface IReview extends INotebookEntry {

    LocalDate getDate();

    Year getYearInReview();

    Optional<LocalDate> getCoverFrom();

    Optional<LocalDate> getCoverTo();

    String getTitle();

    Optional<String> getDescription();

    LocalDateTime getLastUpdated();

    LocalDateTime getCreated();

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void flagDeleted();

    void flagReplaced(IReview newItem);

}
