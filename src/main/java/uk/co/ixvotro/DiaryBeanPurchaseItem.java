/*
 * Turns one PurchaseItemBean into a diary row that sorts and displays together with its parent
 * purchase. The date is the parent purchase's date property, so an item always carries its
 * purchase's date. Bindings over the product properties give the category name as the sub title.
 * The variety and detail texts prefer the plant species and variety common names, and fall back to
 * product fields when those are absent. The main title is always empty and its property is null.
 * compareTo keeps items grouped after their purchase by comparing purchase keys on the same day.
 */
package uk.co.ixvotro;

import java.time.LocalDate;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.fxbean.ProductBean;
import uk.co.ixvotro.fxbean.ProductCategoryBean;
import uk.co.ixvotro.fxbean.PurchaseItemBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.NotebookEntryType;

final class DiaryBeanPurchaseItem extends DiaryBean {

    /**
     * Logger for logging.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The wrapped bean; the text bindings read the product, plant species and plant variety from
     * it each time they recompute.
     */
    private final PurchaseItemBean purchaseItem;

    /**
     * Copied once from the item in the constructor, unlike getPurchaseKey, which reads the parent
     * purchase each time it is called.
     */
    private Integer itemKey = 0;

    /**
     * Can contain a LocalDate.
     */
    final ObjectProperty<LocalDate> dateProperty;

    /**
     * Always null, so mainTitleProperty() returns null.
     */
    private final ObjectProperty<?> mainTitleProperty = null;

    private final StringBinding mainTitleText;

    /**
     * Taken from the product held at construction, so subTitleText listens to that product's
     * category property.
     */
    private final ObjectProperty<ProductCategoryBean> subTitleProperty; // Is a ProductCategoryBean
    private final StringBinding subTitleText; // Is bound to the ProductCategoryBean

    private final ObjectProperty<ProductBean> varietyProperty; // Is a ProductBean
    private final StringBinding varietyText; // Is bound to the ProductBean

    private final ObjectProperty<ProductBean> detailProperty; // Is a ProductBean
    private final StringBinding detailText; // Is bound to the ProductBean

    private final SimpleObjectProperty<ObservableList<CommentBean>> comments =
            new SimpleObjectProperty<>(this, "comments", FXCollections.emptyObservableList());

    private final ResourceBundle resources;


    DiaryBeanPurchaseItem(final PurchaseItemBean purchaseItemBean) {
        super();
        resources = ResourceBundle.getBundle("notebook");
        EntryMessage message =
                LOGGER.traceEntry("DiaryBeanPurchaseItem: constructor(): PurchaseBean:{}", purchaseItemBean);

        this.purchaseItem = purchaseItemBean;
        this.itemKey = this.purchaseItem.getKey();

        // The date belongs to the parent purchase, so the item sorts on the purchase's date and
        // setDate moves the purchase.
        this.dateProperty = this.purchaseItem.getPurchase().dateProperty();

        // Never recomputes; there is no dependency to invalidate it.
        this.mainTitleText = new StringBinding() {
            @Override
            protected String computeValue() {
                // A purchase item has no main title.
                return "";
            }
        };

        this.subTitleProperty = this.purchaseItem.getProduct().productCategoryProperty();
        this.subTitleText = new StringBinding() {
            {
                super.bind(DiaryBeanPurchaseItem.this.subTitleProperty);
            }

            @Override
            protected String computeValue() {
                // Reads the item's current product and then its category, so both must be
                // non-null.
                return DiaryBeanPurchaseItem.this.purchaseItem.getProduct().getProductCategory().getName();
            }

            @Override
            public void dispose() {
                super.unbind(DiaryBeanPurchaseItem.this.subTitleProperty);
            }
        };
        this.varietyProperty = this.purchaseItem.productProperty();
        this.varietyText = new StringBinding() {
            {
                super.bind(DiaryBeanPurchaseItem.this.varietyProperty);
            }

            @Override
            protected String computeValue() {
                String text;
                // A plant species common name, when present, takes the place of the product name.
                if (DiaryBeanPurchaseItem.this.purchaseItem.hasPlantSpecies()) {
                    text = DiaryBeanPurchaseItem.this.purchaseItem.getPlantSpecies().getCommonName();
                } else {
                    text = DiaryBeanPurchaseItem.this.purchaseItem.getProduct().getName();
                }

                return text;
            }

            @Override
            public void dispose() {
                super.unbind(DiaryBeanPurchaseItem.this.varietyProperty);
            }
        };
        // The same product property backs varietyProperty, so a change of product invalidates both
        // the variety text and the detail text.
        this.detailProperty = this.purchaseItem.productProperty();
        this.detailText = new StringBinding() {
            {
                super.bind(DiaryBeanPurchaseItem.this.detailProperty);
            }

            @Override
            protected String computeValue() {
                String text;
                // A plant variety common name, when present, takes the place of the product's
                // first detail name.
                if (DiaryBeanPurchaseItem.this.purchaseItem.hasPlantVariety()) {
                    text = DiaryBeanPurchaseItem.this.purchaseItem.getPlantVariety().getCommonName();
                } else {
                    text = DiaryBeanPurchaseItem.this.purchaseItem.getProduct().getNameDetail_1();
                }

                return text;
            }

            @Override
            public void dispose() {
                super.unbind(DiaryBeanPurchaseItem.this.detailProperty);
            }
        };

        LOGGER.traceExit(message);
    }


    /**
     * Get the bean for this DiaryBean.
     *
     * @return the bean
     */
    @Override
    INotebookBean getItem() {
        return this.purchaseItem;
    }


    @Override
    INotebookEntry getBaseItem() {
        // Returns null when the bean's Optional is empty.
        return this.purchaseItem.get().orElse(null);
    }


    @Override
    Integer getKey() {
        return this.itemKey;
    }


    Integer getPurchaseKey() {
        // Read live from the parent purchase on each call; compareTo relies on it to group items
        // with their purchase.
        return this.purchaseItem.getPurchase().getKey();
    }


    @Override
    NotebookEntryType getItemType() {
        return NotebookEntryType.PURCHASEITEM;
    }


    @Override
    boolean canDelete() throws GNDBException {
        // Delegates to the item and passes on any GNDBException it throws.
        return this.purchaseItem.canDelete();
    }


    @Override
    LocalDate getDate() {
        return this.dateProperty.getValue();
    }


    @Override
    void setDate(LocalDate date) {
        // Writes to the parent purchase's date property, so the purchase and all rows that share
        // that property move together.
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
    ObjectProperty<?> mainTitleProperty() {
        return this.mainTitleProperty;
    }


    @Override
    StringBinding getSubTitleText() {
        return this.subTitleText;
    }


    @Override
    ObjectProperty<ProductCategoryBean> subTitleProperty() {
        return this.subTitleProperty;
    }


    @Override
    StringBinding getVarietyText() {
        return this.varietyText;
    }


    @Override
    ObjectProperty<ProductBean> varietyProperty() {
        return this.varietyProperty;
    }


    @Override
    StringBinding getDetailText() {
        return this.detailText;
    }


    @Override
    ObjectProperty<ProductBean> detailProperty() {
        return this.detailProperty;
    }

    private ObservableList<CommentBean> getCommentList() {
        return this.purchaseItem.getComments();
    }


    @Override
    ObservableList<CommentBean> getComments() {
        LOGGER.debug("getComments(): getValue(): {}", this.commentProperty().getValue());
        // Goes through commentProperty(), so the list is refreshed from the item before it is
        // returned.
        return this.commentProperty().getValue();
    }


    @Override
    SimpleObjectProperty<ObservableList<CommentBean>> commentProperty() {
        LOGGER.debug("commentProperty(): getCommentList(): {}", this.getCommentList());
        // Re-pointed on every call, so the property follows whichever list the item currently
        // returns.
        this.comments.set(this.getCommentList());
        return this.comments;
    }


    /**
     * Compares this object with the specified object for order.
     * Sorts based on date. If same date, keep order of entry.
     */
    @Override
    public int compareTo(final DiaryBean thatBean) {
        LOGGER.traceEntry("compareTo(): this: {}. other: {}", this.toString(), thatBean.toString());
        int retVal;

        // Both dates must be non-null, otherwise a NullPointerException is thrown.
        if (!this.dateProperty.get().equals(thatBean.dateProperty().get())) {
            retVal = this.dateProperty.get().compareTo(thatBean.dateProperty().get());
        } else {
            switch (thatBean.getItemType()) {
                case PURCHASEITEM:
                    // Items are ordered by their Purchase.
                    retVal = this.getPurchaseKey().compareTo(((DiaryBeanPurchaseItem) thatBean).getPurchaseKey());
                    break;
                case PURCHASE:
                    // The matching purchase's row must sort first, which mirrors the purchase
                    // returning -1 against its own items.
                    if (this.getPurchaseKey().equals(thatBean.getKey())) {
                        // This is a PurchaseItem so should go after the Purchase
                        retVal = 1;
                    } else {
                        // For example, an item of purchase 7 against purchase 3 gives a positive
                        // result, so it follows purchase 3.
                        retVal = this.getPurchaseKey().compareTo(thatBean.getKey());
                    }
                    break;
                case WEATHER:
                case HUSBANDRY:
                case AFFLICTIONEVENT:
                case GROUNDWORK:
                case WILDLIFE:
                    // On the same day an item goes after weather, husbandry, affliction,
                    // groundwork and wildlife rows.
                    retVal = 1;
                    break;
                default:
                    // Every other entry type on the same day comes after the item.
                    retVal = -1;
                    break;
            }
        }
        LOGGER.traceExit(retVal);
        return retVal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        DiaryBeanPurchaseItem that = (DiaryBeanPurchaseItem) o;
        // Compares the wrapped bean and key, and then every property and binding field, with the
        // nullable ones compared through Objects.equals.
        return purchaseItem.equals(that.purchaseItem) &&
                itemKey.equals(that.itemKey) &&
                Objects.equals(mainTitleProperty, that.mainTitleProperty) &&
                mainTitleText.equals(that.mainTitleText) &&
                subTitleProperty.equals(that.subTitleProperty) &&
                subTitleText.equals(that.subTitleText) &&
                Objects.equals(varietyProperty, that.varietyProperty) &&
                Objects.equals(varietyText, that.varietyText) &&
                Objects.equals(detailProperty, that.detailProperty) &&
                Objects.equals(detailText, that.detailText) &&
                Objects.equals(comments, that.comments) &&
                Objects.equals(resources, that.resources);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so the two stay consistent.
        return Objects.hash(super.hashCode(), purchaseItem, itemKey, mainTitleProperty, mainTitleText,
                subTitleProperty, subTitleText, varietyProperty, varietyText, detailProperty,
                detailText, comments, resources);
    }

    @Override
    public String toString() {
        // Computes hashCode() over every field each time the row is printed.
        return "DiaryBeanPurchaseItem of: hash: " + this.hashCode() + ", " + this.purchaseItem.toString();
    }
}
