/*
 * Wraps one husbandry bean as a diary row, exposing its date, husbandry class, species, variety
 * and location through the common DiaryBean accessors. The constructor keeps references to the
 * husbandry's own properties, so writes through setDate or the returned properties change the
 * husbandry itself. Each displayed text is a StringBinding bound to one of those properties. A
 * change marks the binding invalid, and the text is rebuilt from the husbandry on the next read.
 * Comments are pulled from the husbandry on each access, and compareTo fixes where husbandry rows
 * fall among other entry types on the same date.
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
import uk.co.ixvotro.fxbean.HusbandryBean;
import uk.co.ixvotro.fxbean.HusbandryClassBean;
import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.fxbean.LocationBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.NotebookEntryType;

final class DiaryBeanHusbandry extends DiaryBean {

    private static final Logger LOGGER = LogManager.getLogger();

    private final HusbandryBean husbandry;

    /**
     * Copied from the husbandry once at construction and used to order same-date husbandry rows in
     * compareTo.
     */
    private Integer itemKey = 0;
    /**
     * The husbandry's own date property, shared rather than copied.
     */
    final ObjectProperty<LocalDate> dateProperty;

    private final ObjectProperty<HusbandryClassBean> mainTitleProperty;
    private final StringBinding mainTitleText;

    private final Property<PlantSpeciesBean> subTitleProperty;
    private final StringBinding subTitleText;

    private final Property<PlantVarietyBean> varietyProperty;
    private final StringBinding varietyText;

    private final Property<LocationBean> detailProperty;
    private final StringBinding detailText;

    /**
     * Begins as an empty observable list until commentProperty first replaces it with the
     * husbandry's comment list.
     */
    private final SimpleObjectProperty<ObservableList<CommentBean>> comments = new SimpleObjectProperty<>(this, "comments", FXCollections.emptyObservableList());

    DiaryBeanHusbandry(final HusbandryBean husbandry) {
        final EntryMessage message = LOGGER.traceEntry("DiaryBeanHusbandry: constructor(): HusbandryBean:{}", husbandry);

        this.husbandry = husbandry;

        // The key is captured only here, so if the husbandry's key changes later, getKey still
        // returns this value.
        itemKey = this.husbandry.getKey();

        // date //
        this.dateProperty = this.husbandry.dateProperty();

        // title //
        this.mainTitleProperty = this.husbandry.husbandryClassProperty();
        // Binding in the initializer makes a change of husbandry class invalidate this text, which
        // then reads the class name again.
        this.mainTitleText = new StringBinding() {
            {
                super.bind(mainTitleProperty);
            }

            @Override
            protected String computeValue() {
                return husbandry.getHusbandryClass().getName();
            }

            @Override
            public void dispose() {
                // Removes the listener added in the initializer, so the husbandry class property
                // no longer holds this binding.
                super.unbind(mainTitleProperty);
            }
        };

        // sub-title //
        this.subTitleProperty = this.husbandry.plantSpeciesProperty();
        this.subTitleText = new StringBinding() {
            {
                super.bind(subTitleProperty);
            }

            @Override
            protected String computeValue() {
                // Unlike variety and location, the species has no presence check; its common name
                // is read directly.
                return husbandry.getPlantSpecies().getCommonName();
            }

            @Override
            public void dispose() {
                super.unbind(subTitleProperty);
            }
        };

        // variety //
        this.varietyProperty = this.husbandry.plantVarietyProperty();
        this.varietyText = new StringBinding() {
            {
                super.bind(varietyProperty);
            }

            @Override
            protected String computeValue() {
                // With no variety set, the text is empty rather than null.
                if (!husbandry.hasPlantVariety()) {
                    return "";
                }

                return husbandry.getPlantVariety().getCommonName();
            }

            @Override
            public void dispose() {
                super.unbind(varietyProperty);
            }
        };

        // detail //
        this.detailProperty = this.husbandry.locationProperty();
        this.detailText = new StringBinding() {
            {
                super.bind(detailProperty);
            }

            @Override
            protected String computeValue() {
                // The same rule applies to location: no location gives an empty string.
                if (!husbandry.hasLocation()) {
                    return "";
                }

                return husbandry.getLocation().getName();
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
        return husbandry;
    }

    @Override
    INotebookEntry getBaseItem() {
        // Returns the underlying notebook entry, or null when the bean holds none.
        return husbandry.get().orElse(null);
    }

    @Override
    Integer getKey() {
        return itemKey;
    }

    @Override
    NotebookEntryType getItemType() {
        return NotebookEntryType.HUSBANDRY;
    }

    ///////////////////////////////////////////////////////////////////////////////

    @Override
    boolean canDelete() throws GNDBException {
        return husbandry.canDelete();
    }

    ///////////////////////////////////////////////////////////////////////////////

    @Override
    LocalDate getDate() {
        return dateProperty.getValue();
    }

    @Override
    void setDate(final LocalDate date) {
        // Writing through dateProperty() updates the husbandry's date and notifies anything
        // observing it.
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
    ObjectProperty<HusbandryClassBean> mainTitleProperty() {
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
        return husbandry.getComments();
    }

    @Override
    ObservableList<CommentBean> getComments() {
        // Calls commentProperty() twice, once for the log and once for the result, and each call
        // refreshes the property from the husbandry.
        LOGGER.debug("getComments(): getValue(): {}", commentProperty().getValue());
        return commentProperty().getValue();
    }

    @Override
    SimpleObjectProperty<ObservableList<CommentBean>> commentProperty() {
        LOGGER.debug("commentProperty(): getCommentList(): {}", getCommentList());
        // Refreshing on every call keeps the property tracking the husbandry's current list. Only
        // a different list instance raises a change.
        comments.set(getCommentList());
        return comments;
    }

    @Override
    public int compareTo(DiaryBean diaryBean) {
        LOGGER.traceEntry("compareTo(): this: {}. other: {}", toString(), diaryBean.toString());

        int result;

        // Each row must carry a date, as both are dereferenced. Unequal dates order the rows by
        // date.
        if (!dateProperty.get().equals(diaryBean.dateProperty().get())) {
            result = dateProperty.get().compareTo(diaryBean.dateProperty().get());
        } else {
            // On the same date, husbandry rows sort by key among themselves, after weather and
            // affliction-event rows, and before every other type, groundwork included. With
            // DiaryBeanGroundwork's compareTo, a husbandry row and a groundwork row on one day
            // give -1 here and 1 there, so the two orderings agree.
            switch (diaryBean.getItemType()) {
                case HUSBANDRY:
                    result = itemKey.compareTo(diaryBean.getKey());
                    break;
                case WEATHER:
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
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        DiaryBeanHusbandry that = (DiaryBeanHusbandry) o;
        return husbandry.equals(that.husbandry) && itemKey.equals(that.itemKey) && dateProperty.equals(that.dateProperty) && mainTitleProperty.equals(that.mainTitleProperty) && mainTitleText.equals(that.mainTitleText) && subTitleProperty.equals(that.subTitleProperty) && subTitleText.equals(that.subTitleText) && Objects.equals(varietyProperty, that.varietyProperty) && Objects.equals(varietyText, that.varietyText) && Objects.equals(detailProperty, that.detailProperty) && Objects.equals(detailText, that.detailText) && Objects.equals(comments, that.comments);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal rows give equal hashes.
        return Objects.hash(super.hashCode(), husbandry, itemKey, dateProperty, mainTitleProperty, mainTitleText, subTitleProperty, subTitleText, varietyProperty, varietyText, detailProperty, detailText, comments);
    }

    @Override
    public String toString() {
        // The text puts this row's hash code, which is computed from its fields, ahead of the
        // husbandry's own text.
        return "DiaryBeanHusbandry of: hash: "+ this.hashCode() +", " + husbandry.toString();
    }
}
