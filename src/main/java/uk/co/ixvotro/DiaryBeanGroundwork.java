/*
 * Wraps one groundwork bean as a diary row, exposing its date, activity, species, variety and
 * location through the common DiaryBean accessors. The constructor keeps the groundwork's own
 * properties rather than copying them, so edits made through setDate or the returned properties
 * change the groundwork itself. Each title field pairs a property with a StringBinding bound to
 * it. A change to the property marks the binding invalid, and the text is recomputed from the
 * groundwork on the next read. The comment list is fetched from the groundwork on each access, and
 * compareTo places groundwork rows among other entry types that share a date.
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

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.GroundworkActivityBean;
import uk.co.ixvotro.fxbean.GroundworkBean;
import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.fxbean.LocationBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.NotebookEntryType;

final class DiaryBeanGroundwork extends DiaryBean {

    private static final Logger LOGGER = LogManager.getLogger();

    private final GroundworkBean groundwork;

    /**
     * Holds the key copied from the groundwork at construction, so later key changes on the
     * groundwork are not seen. compareTo uses it to order groundwork rows that share a date.
     */
    private Integer itemKey = 0;
    /**
     * This is the same property object the groundwork owns, so a value set here becomes the
     * groundwork's date.
     */
    final ObjectProperty<LocalDate> dateProperty;

    private final ObjectProperty<GroundworkActivityBean> mainTitleProperty;
    private final StringBinding mainTitleText;

    private final Property<PlantSpeciesBean> subTitleProperty;
    private final StringBinding subTitleText;

    private final Property<PlantVarietyBean> varietyProperty;
    private final StringBinding varietyText;

    private final Property<LocationBean> detailProperty;
    private final StringBinding detailText;

    /**
     * Starts as an empty observable list and is replaced by the groundwork's current comment list
     * each time commentProperty is called.
     */
    private final SimpleObjectProperty<ObservableList<CommentBean>> comments = new SimpleObjectProperty<>(this, "comments", FXCollections.emptyObservableList());

    /**
     * The groundwork must be non-null, because its key and properties are read immediately.
     */
    DiaryBeanGroundwork(final GroundworkBean groundwork) {
        final EntryMessage message = LOGGER.traceEntry("DiaryBeanGroundwork: constructor(): GroundworkBean:{}", groundwork);

        this.groundwork = groundwork;

        itemKey = this.groundwork.getKey();

        // date //
        this.dateProperty = this.groundwork.dateProperty();

        // title //
        this.mainTitleProperty = this.groundwork.groundworkActivityProperty();
        // The instance initializer binds to the activity property, so changing the activity
        // invalidates this text and the name is read again on the next get.
        this.mainTitleText = new StringBinding() {
            {
                super.bind(mainTitleProperty);
            }

            @Override
            protected String computeValue() {
                // Unlike the other three texts, there is no presence check here; the activity's
                // name is read directly.
                return groundwork.getGroundworkActivity().getName();
            }

            @Override
            public void dispose() {
                // Releasing the listener on the property lets the binding stop tracking the
                // groundwork once the row is discarded.
                super.unbind(mainTitleProperty);
            }
        };

        // sub-title //
        this.subTitleProperty = this.groundwork.plantSpeciesProperty();
        this.subTitleText = new StringBinding() {
            {
                super.bind(subTitleProperty);
            }

            @Override
            protected String computeValue() {
                // An absent species yields an empty string rather than null, so a bound label
                // shows nothing.
                if (!groundwork.hasPlantSpecies()) {
                    return "";
                }

                return groundwork.getPlantSpecies().getCommonName();
            }

            @Override
            public void dispose() {
                super.unbind(subTitleProperty);
            }
        };

        // variety //
        this.varietyProperty = this.groundwork.plantVarietyProperty();
        this.varietyText = new StringBinding() {
            {
                super.bind(varietyProperty);
            }

            @Override
            protected String computeValue() {
                if (!groundwork.hasPlantVariety()) {
                    return "";
                }

                return groundwork.getPlantVariety().getCommonName();
            }

            @Override
            public void dispose() {
                super.unbind(varietyProperty);
            }
        };

        // detail //
        this.detailProperty = this.groundwork.locationProperty();
        this.detailText = new StringBinding() {
            {
                super.bind(detailProperty);
            }

            @Override
            protected String computeValue() {
                if (!groundwork.hasLocation()) {
                    return "";
                }

                return groundwork.getLocation().getName();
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
        return groundwork;
    }

    @Override
    INotebookEntry getBaseItem() {
        // Unwraps the optional underlying entry, giving null when the bean holds none.
        return groundwork.get().orElse(null);
    }

    @Override
    Integer getKey() {
        return itemKey;
    }

    @Override
    NotebookEntryType getItemType() {
        return NotebookEntryType.GROUNDWORK;
    }

    ///////////////////////////////////////////////////////////////////////////////

    @Override
    boolean canDelete() throws GNDBException {
        return groundwork.canDelete();
    }

    ///////////////////////////////////////////////////////////////////////////////

    @Override
    LocalDate getDate() {
        return dateProperty.getValue();
    }

    @Override
    void setDate(final LocalDate date) {
        // Goes through dateProperty() so the write lands on the groundwork's own date property and
        // notifies its listeners.
        dateProperty().setValue(date);
    }

    @Override
    ObjectProperty<LocalDate> dateProperty() {
        return dateProperty;
    }

    @Override
    StringBinding getMainTitleText() {
        return mainTitleText;
    }

    @Override
    ObjectProperty<GroundworkActivityBean> mainTitleProperty() {
        return mainTitleProperty;
    }

    @Override
    StringBinding getSubTitleText() {
        return subTitleText;
    }

    @Override
    Property<PlantSpeciesBean> subTitleProperty() {
        return subTitleProperty;
    }

    @Override
    StringBinding getVarietyText() {
        return varietyText;
    }

    @Override
    Property<PlantVarietyBean> varietyProperty() {
        return varietyProperty;
    }

    @Override
    StringBinding getDetailText() {
        return detailText;
    }

    @Override
    Property<LocationBean> detailProperty() {
        return detailProperty;
    }

    ///////////////////////////////////////////////////////////////////////////////

    private ObservableList<CommentBean> getCommentList() {
        return groundwork.getComments();
    }

    @Override
    ObservableList<CommentBean> getComments() {
        // commentProperty() is called twice here, once for the log and once for the result, and
        // each call re-reads the groundwork's list.
        LOGGER.debug("getComments(): getValue(): {}", commentProperty().getValue());
        return commentProperty().getValue();
    }

    @Override
    SimpleObjectProperty<ObservableList<CommentBean>> commentProperty() {
        LOGGER.debug("commentProperty(): getCommentList(): {}", getCommentList());
        // Setting the value on every call keeps this property in step with the groundwork's list.
        // A new list instance fires change listeners; setting the same instance does not.
        comments.set(getCommentList());
        return comments;
    }

    @Override
    public int compareTo(DiaryBean diaryBean) {
        LOGGER.traceEntry("compareTo(): this: {}. other: {}", toString(), diaryBean.toString());

        int result;

        // Both rows must have a date set, since each date is dereferenced. When the dates differ,
        // the date alone decides the order.
        if (!dateProperty.get().equals(diaryBean.dateProperty().get())) {
            result = dateProperty.get().compareTo(diaryBean.dateProperty().get());
        } else {
            // On the same date, groundwork rows sort by key among themselves, after weather,
            // husbandry and affliction-event rows, and before any other type. For example, a
            // groundwork row and a husbandry row on one day give 1 here, so the groundwork row
            // follows.
            switch (diaryBean.getItemType()) {
                case GROUNDWORK:
                    result = itemKey.compareTo(diaryBean.getKey());
                    break;
                case WEATHER:
                case HUSBANDRY:
                case AFFLICTIONEVENT:
                    result = 1;
                    break;
                default:
                    result = -1;
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        DiaryBeanGroundwork that = (DiaryBeanGroundwork) o;
        return groundwork.equals(that.groundwork) && itemKey.equals(that.itemKey) && dateProperty.equals(that.dateProperty) && mainTitleProperty.equals(that.mainTitleProperty) && mainTitleText.equals(that.mainTitleText) && Objects.equals(subTitleProperty, that.subTitleProperty) && Objects.equals(subTitleText, that.subTitleText) && Objects.equals(varietyProperty, that.varietyProperty) && Objects.equals(varietyText, that.varietyText) && Objects.equals(detailProperty, that.detailProperty) && Objects.equals(detailText, that.detailText) && Objects.equals(comments, that.comments);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal rows give equal hashes.
        return Objects.hash(super.hashCode(), groundwork, itemKey, dateProperty, mainTitleProperty, mainTitleText, subTitleProperty, subTitleText, varietyProperty, varietyText, detailProperty, detailText, comments);
    }

    @Override
    public String toString() {
        return "DiaryBeanGroundwork of: " + groundwork.toString();
    }
}
