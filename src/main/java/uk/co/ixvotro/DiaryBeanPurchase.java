/*
 * Turns one PurchaseBean into a diary row. The constructor reads the purchase's key, date,
 * retailer and total-price properties once. It wraps the retailer and total-price properties in
 * bindings that recompute their text when those properties change. The sub title is a fixed label
 * from the "notebook" resource bundle, and the detail text is always empty. The comment list is
 * read again from the purchase on each commentProperty() call. compareTo orders rows by date, then
 * on the same day by purchase key and by placing a purchase directly before its own items.
 */
package uk.co.ixvotro;

import java.time.LocalDate;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.fxbean.PurchaseBean;
import uk.co.ixvotro.fxbean.RetailerBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.SimpleMoney;

final class DiaryBeanPurchase extends DiaryBean {

    /**
     * Logger for logging.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The wrapped bean; each accessor reads from it or from a property taken from it in the
     * constructor.
     */
    private final PurchaseBean purchase;

    /**
     * Copied from the purchase once, in the constructor; compareTo uses it to order two purchases
     * that fall on the same day.
     */
    private Integer itemKey = 0;

    /**
     * Can contain a LocalDate.
     */
    final ObjectProperty<LocalDate> dateProperty;

    /**
     * This is the purchase's own retailer property rather than a copy, so writing to it changes
     * the purchase.
     */
    private final ObjectProperty<RetailerBean> mainTitleProperty;
    private final StringBinding mainTitleText;

    /**
     * Holds the label text read at construction and is not bound to anything.
     */
    private final ReadOnlyStringWrapper subTitleProperty;
    private final StringBinding subTitleText;

    private final ObjectProperty<SimpleMoney> varietyProperty;
    private final StringBinding varietyText; // Is bound to the total price

    /**
     * Always null, so detailProperty() returns null and callers must allow for that.
     */
    private final Property<?> detailProperty = null;
    private final StringBinding detailText;

    /**
     * Starts as an empty list and is pointed at the purchase's current comment list on every
     * commentProperty() call.
     */
    private final SimpleObjectProperty<ObservableList<CommentBean>> comments =
            new SimpleObjectProperty<>(this, "comments", FXCollections.emptyObservableList());

    private final ResourceBundle resources;


    DiaryBeanPurchase(final PurchaseBean purchaseBean) {
        super();
        // Loaded first because the sub title below reads "lbl.total" from it; ResourceBundle
        // throws MissingResourceException if the bundle or the key is absent.
        resources = ResourceBundle.getBundle("notebook");
        EntryMessage message =
                LOGGER.traceEntry("DiaryBeanPurchase: constructor(): PurchaseBean:{}", purchaseBean);

        this.purchase = purchaseBean;
        this.itemKey = this.purchase.getKey();
        this.dateProperty = this.purchase.dateProperty();
        this.mainTitleProperty = this.purchase.retailerProperty();
        // Listens to the retailer property, so the cached name is recalculated on the next read
        // after the retailer changes; computeValue needs getRetailer() to be non-null.
        this.mainTitleText = new StringBinding() {
            {
                super.bind(DiaryBeanPurchase.this.mainTitleProperty);
            }

            @Override
            protected String computeValue() {
                return DiaryBeanPurchase.this.purchase.getRetailer().getName();
            }

            @Override
            public void dispose() {
                // Removing the listener stops the retailer property from keeping this binding
                // alive.
                super.unbind(DiaryBeanPurchase.this.mainTitleProperty);
            }
        };

        this.subTitleProperty = new ReadOnlyStringWrapper(resources.getString("lbl.total"));
        // No dependencies are bound, so the value is computed on first read and then stays valid
        // for the life of the row.
        this.subTitleText = new StringBinding() {
            @Override
            protected String computeValue() {
                return DiaryBeanPurchase.this.resources.getString("lbl.total");
            }
        };
        // Shared with the purchase, so varietyText is recomputed when the total price changes.
        this.varietyProperty = this.purchase.totalPriceProperty();
        this.varietyText = new StringBinding() {
            {
                super.bind(DiaryBeanPurchase.this.varietyProperty);
            }

            @Override
            protected String computeValue() {
                // The displayed format is whatever SimpleMoney.toString() produces.
                return DiaryBeanPurchase.this.purchase.getTotalPrice().toString();
            }

            @Override
            public void dispose() {
                super.unbind(DiaryBeanPurchase.this.varietyProperty);
            }
        };
        this.detailText = new StringBinding() {
            @Override
            protected String computeValue() {
                return "";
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
        return this.purchase;
    }


    @Override
    INotebookEntry getBaseItem() {
        // Returns null when the bean's Optional is empty rather than passing the Optional on.
        return this.purchase.get().orElse(null);
    }


    @Override
    Integer getKey() {
        return this.itemKey;
    }


    @Override
    NotebookEntryType getItemType() {
        return NotebookEntryType.PURCHASE;
    }


    @Override
    boolean canDelete() throws GNDBException {
        // Delegates to the purchase and passes on any GNDBException it throws.
        return this.purchase.canDelete();
    }


    @Override
    LocalDate getDate() {
        return this.dateProperty.getValue();
    }


    @Override
    void setDate(LocalDate date) {
        // Writes through to the purchase's own date property, so the purchase itself is redated.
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
    ObjectProperty<RetailerBean> mainTitleProperty() {
        return this.mainTitleProperty;
    }


    @Override
    StringBinding getSubTitleText() {
        return this.subTitleText;
    }


    @Override
    ReadOnlyStringWrapper subTitleProperty() {
        return this.subTitleProperty;
    }


    @Override
    StringBinding getVarietyText() {
        return this.varietyText;
    }


    @Override
    Property<SimpleMoney> varietyProperty() {
        return this.varietyProperty;
    }


    @Override
    StringBinding getDetailText() {
        return this.detailText;
    }


    @Override
    Property<?> detailProperty() {
        return this.detailProperty;
    }

    private ObservableList<CommentBean> getCommentList() {
        return this.purchase.getComments();
    }


    @Override
    ObservableList<CommentBean> getComments() {
        LOGGER.debug("getComments(): getValue(): {}", this.commentProperty().getValue());
        // Goes through commentProperty(), so the property is refreshed from the purchase before
        // its value is returned.
        return this.commentProperty().getValue();
    }


    @Override
    SimpleObjectProperty<ObservableList<CommentBean>> commentProperty() {
        LOGGER.debug("commentProperty(): getCommentList(): {}", this.getCommentList());
        // Re-setting on each call keeps the property in step with the purchase, and listeners are
        // notified only when the purchase returns a different list instance.
        this.comments.set(this.getCommentList());
        return this.comments;
    }


    @Override
    public int compareTo(final DiaryBean thatBean) {
        // Sorts based on date. If same date, keep order of entry.
        LOGGER.traceEntry("compareTo(): this: {}. other: {}", this.toString(), thatBean.toString());
        int retVal;

        // Both dates must be non-null, otherwise equals or compareTo throws a
        // NullPointerException.
        if (!this.dateProperty.get().equals(thatBean.dateProperty().get())) {
            retVal = this.dateProperty.get().compareTo(thatBean.dateProperty().get());
        } else {
            switch (thatBean.getItemType()) {
                case PURCHASE:
                    // Two purchases on the same day are ordered by key; for example, key 3 against
                    // key 7 gives a negative result, so purchase 3 comes first.
                    retVal = this.itemKey.compareTo(thatBean.getKey());
                    break;
                case PURCHASEITEM:
                    // An item of this Purchase goes after the Purchase.
                    if (this.purchase.getKey().equals(((DiaryBeanPurchaseItem) thatBean).getPurchaseKey())) {
                        // The purchase goes just before its own items, which matches
                        // DiaryBeanPurchaseItem.compareTo returning 1 in the reverse case.
                        retVal = -1;
                    } else {
                        // Items of another purchase are placed by that purchase's key, so purchase
                        // 3 comes before the items of purchase 7, the same order their items have
                        // among themselves.
                        retVal = this.purchase.getKey().compareTo(((DiaryBeanPurchaseItem) thatBean).getPurchaseKey());
                    }
                    break;
                case WEATHER:
                case HUSBANDRY:
                case AFFLICTIONEVENT:
                case GROUNDWORK:
                case WILDLIFE:
                    // On the same day a purchase goes after weather, husbandry, affliction,
                    // groundwork and wildlife rows.
                    retVal = 1;
                    break;
                default:
                    // Every other entry type on the same day comes after the purchase.
                    retVal = -1;
                    break;
            }
        }

        LOGGER.debug("retVal: {}", retVal);
        return retVal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        DiaryBeanPurchase that = (DiaryBeanPurchase) o;
        return purchase.equals(that.purchase) &&
                itemKey.equals(that.itemKey) &&
                mainTitleProperty.equals(that.mainTitleProperty) &&
                mainTitleText.equals(that.mainTitleText) &&
                subTitleProperty.equals(that.subTitleProperty) &&
                subTitleText.equals(that.subTitleText) &&
                varietyProperty.equals(that.varietyProperty) &&
                varietyText.equals(that.varietyText) &&
                Objects.equals(detailProperty, that.detailProperty) &&
                Objects.equals(detailText, that.detailText) &&
                Objects.equals(comments, that.comments) &&
                Objects.equals(resources, that.resources);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), purchase, itemKey, mainTitleProperty,
                mainTitleText, subTitleProperty, subTitleText, varietyProperty,
                varietyText, detailProperty, detailText, comments, resources);
    }

    @Override
    public String toString() {
        // Calls hashCode(), which hashes every field, each time the row is printed, and compareTo
        // prints both rows on each comparison.
        return "DiaryBeanPurchase of: hash: " + this.hashCode() + ", " + this.purchase.toString();
    }
}
