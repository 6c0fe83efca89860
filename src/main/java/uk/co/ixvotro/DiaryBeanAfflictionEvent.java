/*
 * Adapts an AfflictionEventBean to the DiaryBean contract used by the Diary tables. The
 * constructor takes the bean's key once and holds the property objects the bean returns for date,
 * affliction, plant species, plant variety and location. It builds one StringBinding per column;
 * each binding recomputes its display text from the bean whenever its property changes. Comments
 * are read again from the bean on each call to commentProperty() or getComments() and stored in
 * one shared property. Ordering is chronological first, then by entry type, with the key breaking
 * ties between two affliction events.
 */
package uk.co.ixvotro;

import java.time.LocalDate;
import java.util.Objects;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.AfflictionBean;
import uk.co.ixvotro.fxbean.AfflictionEventBean;
import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.fxbean.LocationBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * DiaryBean wrapping an AfflictionEventBean for use in the Diary table views.
 *
 * <p>
 * The main title is the affliction, the sub title the plant species, the variety the plant variety
 * and the detail the location.
 */
final class DiaryBeanAfflictionEvent extends DiaryBean {

    private static final Logger LOGGER = LogManager.getLogger();

    private final AfflictionEventBean afflictionEvent;
    /**
     * Overwritten in the constructor with the bean's key; getKey() returns this stored value
     * rather than reading the bean again.
     */
    private Integer itemKey = 0;
    /**
     * Holds the property returned by the bean's dateProperty(), so getDate and setDate read and
     * write that property rather than a copy.
     */
    final ObjectProperty<LocalDate> dateProperty;
    private final ObjectProperty<AfflictionBean> mainTitleProperty;
    private final StringBinding mainTitleText;
    private final Property<PlantSpeciesBean> subTitleProperty;
    private final StringBinding subTitleText;
    private final Property<PlantVarietyBean> varietyProperty;
    private final StringBinding varietyText;
    private final Property<LocationBean> detailProperty;
    private final StringBinding detailText;
    /**
     * Starts as an empty observable list and is replaced with the bean's current comment list each
     * time commentProperty() runs.
     */
    private final SimpleObjectProperty<ObservableList<CommentBean>> comments = new SimpleObjectProperty<>(this,
            "comments", FXCollections.emptyObservableList());

    DiaryBeanAfflictionEvent(AfflictionEventBean afflictionEvent) {
        // The EntryMessage is kept so that the traceExit at the end of the constructor is paired
        // with this entry.
        final EntryMessage message = LOGGER.traceEntry("DiaryBeanAfflictionEvent: constructor(): AfflictionEventBean:{}", afflictionEvent);
        this.afflictionEvent = afflictionEvent;
        this.itemKey = this.afflictionEvent.getKey();
        this.dateProperty = this.afflictionEvent.dateProperty();
        this.mainTitleProperty = this.afflictionEvent.afflictionProperty();
        // The instance initializer binds to the affliction property, so any change to it
        // invalidates the binding and the next read calls computeValue again; dispose() removes
        // that dependency.
        this.mainTitleText = new StringBinding() {
            {
                super.bind(
                        mainTitleProperty
                );
            }

            @Override
            protected String computeValue() {
                // Reads the name through the bean rather than the bound value, and there is no
                // presence check here, so an affliction must be set when the text is read.
                return afflictionEvent.getAffliction().getName();
            }

            @Override
            public void dispose() {
                super.unbind(mainTitleProperty);
            }
        };
        this.subTitleProperty = this.afflictionEvent.plantSpeciesProperty();
        this.subTitleText = new StringBinding() {
            {
                super.bind(
                        subTitleProperty
                );
            }

            @Override
            protected String computeValue() {
                // A missing species gives an empty string, so the sub title column shows a blank
                // cell instead of calling getPlantSpecies() on nothing.
                if ( !afflictionEvent.hasPlantSpecies() ) {
                    return "";
                }
                return afflictionEvent.getPlantSpecies().getCommonName();
            }

            @Override
            public void dispose() {
                super.unbind(subTitleProperty);
            }
        };
        this.varietyProperty = this.afflictionEvent.plantVarietyProperty();
        this.varietyText = new StringBinding() {
            {
                super.bind(
                        varietyProperty
                );
            }

            @Override
            protected String computeValue() {
                // A missing variety gives an empty string for the same reason.
                if ( !afflictionEvent.hasPlantVariety() ) {
                    return "";
                }
                return afflictionEvent.getPlantVariety().getCommonName();
            }

            @Override
            public void dispose() {
                super.unbind(varietyProperty);
            }
        };

        this.detailProperty = this.afflictionEvent.locationProperty();
        this.detailText = new StringBinding() {
            {
                super.bind(
                        detailProperty
                );
            }

            @Override
            protected String computeValue() {
                // A missing location gives an empty detail text.
                if ( !afflictionEvent.hasLocation() ) {
                    return "";
                }
                return afflictionEvent.getLocation().getName();
            }

            @Override
            public void dispose() {
                super.unbind(detailProperty);
            }
        };
        LOGGER.traceExit(message);
    }

    @Override
    INotebookBean getItem() {
        return this.afflictionEvent;
    }

    @Override
    INotebookEntry getBaseItem() {
        // The wrapped bean exposes its entry as an Optional, and an empty Optional is returned
        // here as null.
        return this.afflictionEvent.get().orElse(null);
    }

    @Override
    Integer getKey() {
        return this.itemKey;
    }

    @Override
    NotebookEntryType getItemType() {
        return NotebookEntryType.AFFLICTIONEVENT;
    }

    @Override
    boolean canDelete() throws GNDBException {
        return this.afflictionEvent.canDelete();
    }

    @Override
    LocalDate getDate() {
        return this.dateProperty.getValue();
    }

    @Override
    void setDate(LocalDate date) {
        // Goes through dateProperty(), which returns the same field that getDate() reads.
        this.dateProperty().setValue(date);
    }

    @Override
     ObjectProperty<LocalDate> dateProperty() {
        return this.dateProperty;
    }

    @Override
    StringBinding getMainTitleText() {
        return this.mainTitleText;
    }

    @Override
    ObjectProperty<AfflictionBean> mainTitleProperty() {
        return this.mainTitleProperty;
    }

    @Override
    StringBinding getSubTitleText() {
        return this.subTitleText;
    }

    @Override
    Property<PlantSpeciesBean> subTitleProperty() {
        return this.subTitleProperty;
    }

    @Override
    StringBinding getVarietyText() {
        return this.varietyText;
    }

    @Override
    Property<PlantVarietyBean> varietyProperty() {
        return this.varietyProperty;
    }

    @Override
    StringBinding getDetailText() {
        return this.detailText;
    }

    @Override
    Property<LocationBean> detailProperty() {
        return this.detailProperty;
    }

    private ObservableList<CommentBean> getCommentList() {
        return this.afflictionEvent.getComments();
    }

    /**
     * Returns the comments via the comment property, refreshing the property first.
     *
     * @return ObservableList of comments for this DB entry
     */
    @Override
    ObservableList<CommentBean> getComments() {
        LOGGER.debug("getComments(): getValue(): {}", this.commentProperty().getValue());
        // commentProperty() reloads the list from the bean before it is returned, so the caller
        // always gets the bean's current list; the debug line above also calls it, so the list is
        // fetched twice per call.
        return this.commentProperty().getValue();
    }

    /**
     * Gets the comment list from the wrapped bean, sets it as the property's value and returns the property.
     *
     * @return property holding the comments of the wrapped bean
     */
    @Override
    SimpleObjectProperty<ObservableList<CommentBean>> commentProperty() {
        LOGGER.debug("commentProperty(): getCommentList(): {}", this.getCommentList());
        // Setting the value replaces the held list, and listeners on this property are notified
        // when the new list differs from the old one.
        this.comments.set(this.getCommentList());
        return this.comments;
    }

    @Override
    public int compareTo(DiaryBean other) {
        LOGGER.traceEntry("compareTo(): this: {}. other: {}", this.toString(), other.toString());
        // Both dates must be non-null, or get().equals throws; when they differ the result is
        // plain date order, e.g. an event on the 3rd sorts before an entry on the 5th.
        if ( !this.dateProperty.get().equals(other.dateProperty().get())) {
            return this.dateProperty.get().compareTo(other.dateProperty().get());
        }
        int result = 0;
        // On the same date, an affliction event sorts after weather and husbandry entries (result
        // 1) and before every other type (result -1). Against another affliction event the keys
        // decide: key 7 against key 12 gives a negative value, so key 7 comes first.
        switch (other.getItemType()) {
            case WEATHER:
            case HUSBANDRY:
                result = 1;
                break;
            case AFFLICTIONEVENT:
                result = this.itemKey.compareTo(other.getKey());
                break;
            default:
                result = -1;
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        DiaryBeanAfflictionEvent that = (DiaryBeanAfflictionEvent) o;
        // Compares every field, including the property and binding objects, using their own
        // equals; the three required fields are compared directly, the rest through
        // Objects.equals.
        return afflictionEvent.equals(that.afflictionEvent) &&
                itemKey.equals(that.itemKey) &&
                dateProperty.equals(that.dateProperty) &&
                mainTitleProperty.equals(that.mainTitleProperty) &&
                mainTitleText.equals(that.mainTitleText) &&
                Objects.equals(subTitleProperty, that.subTitleProperty) &&
                Objects.equals(subTitleText, that.subTitleText) &&
                Objects.equals(varietyProperty, that.varietyProperty) &&
                Objects.equals(varietyText, that.varietyText) &&
                Objects.equals(detailProperty, that.detailProperty) &&
                Objects.equals(detailText, that.detailText) &&
                Objects.equals(comments, that.comments);
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, so instances that are equal also have equal hash
        // codes.
        return Objects.hash(super.hashCode(), afflictionEvent, itemKey, dateProperty, mainTitleProperty, mainTitleText,
                subTitleProperty, subTitleText, varietyProperty, varietyText, detailProperty, detailText, comments);
    }

    @Override
    public String toString() {
        // This text is also what compareTo writes to its trace log.
        return "DiaryBeanAfflictionEvent of: " + afflictionEvent.toString();
    }
}
