/*
 * Adapts one SaleItemBean to the diary's row interface. Each display slot (main title, sub title,
 * variety, detail) pairs a property taken straight from the item bean with a StringBinding that
 * turns it into text and recomputes when that property changes. The date property is the parent
 * sale's own, so this row and its sale share one date. Keys, comment lists and deletion checks
 * pass through to the item bean. compareTo places the item among the day's other entries by its
 * sale's key.
 */
package uk.co.ixvotro;

import java.math.BigDecimal;
import java.time.LocalDate;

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
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;
import uk.co.ixvotro.fxbean.SaleItemBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.SimpleMoney;

/**
 * Diary row for one item of a sale. It shares the parent sale's date, and shows the quantity
 * sold, the plant species, the plant variety and the item price.
 */
final class DiaryBeanSaleItem extends DiaryBean {

    private static final Logger LOGGER = LogManager.getLogger();

    private final SaleItemBean saleItem;

    /**
     * Copied from the item once in the constructor; getKey() returns this copy rather than reading
     * the bean again.
     */
    private Integer itemKey = 0;

    /**
     * The date of the parent sale.
     */
    final ObjectProperty<LocalDate> dateProperty;

    private final ObjectProperty<BigDecimal> mainTitleProperty; // Is the quantity
    private final StringBinding mainTitleText; // quantity and unit

    private final ObjectProperty<PlantSpeciesBean> subTitleProperty;
    private final StringBinding subTitleText;

    private final ObjectProperty<PlantVarietyBean> varietyProperty;
    private final StringBinding varietyText;

    private final ObjectProperty<SimpleMoney> detailProperty; // Is the item price
    private final StringBinding detailText;

    /**
     * Starts as an empty list; commentProperty() replaces its value with the item's comment list
     * each time it is called.
     */
    private final SimpleObjectProperty<ObservableList<CommentBean>> comments =
            new SimpleObjectProperty<>(this, "comments", FXCollections.emptyObservableList());


    DiaryBeanSaleItem(final SaleItemBean saleItemBean) {
        super();
        EntryMessage message =
                LOGGER.traceEntry("DiaryBeanSaleItem: constructor(): SaleItemBean:{}", saleItemBean);

        this.saleItem = saleItemBean;
        this.itemKey = this.saleItem.getKey();

        // The date belongs to the parent sale, so setDate() on an item changes the sale's date.
        this.dateProperty = this.saleItem.getSale().dateProperty();

        // The quantity property itself is handed out by mainTitleProperty(), so an edit made
        // through it changes the sale item directly.
        this.mainTitleProperty = this.saleItem.quantityProperty();
        this.mainTitleText = new StringBinding() {
            {
                // Bound to both quantity and unit, so the text is marked invalid when either
                // changes; dispose() must unbind the same pair.
                super.bind(DiaryBeanSaleItem.this.mainTitleProperty, DiaryBeanSaleItem.this.saleItem.unitProperty());
            }

            @Override
            protected String computeValue() {
                final BigDecimal quantity = DiaryBeanSaleItem.this.saleItem.getQuantity();
                final String unit = DiaryBeanSaleItem.this.saleItem.getUnit();
                // Each part is dropped when null: 2.50 with kg gives "2.50 kg", a null quantity
                // with kg gives " kg", and both null give "". toPlainString writes a value such as
                // 1E+3 as "1000" rather than in exponent form.
                return ((quantity == null) ? "" : quantity.toPlainString())
                        + ((unit == null) ? "" : " " + unit);
            }

            @Override
            public void dispose() {
                super.unbind(DiaryBeanSaleItem.this.mainTitleProperty, DiaryBeanSaleItem.this.saleItem.unitProperty());
            }
        };

        this.subTitleProperty = this.saleItem.plantSpeciesProperty();
        this.subTitleText = new StringBinding() {
            {
                super.bind(DiaryBeanSaleItem.this.subTitleProperty);
            }

            @Override
            protected String computeValue() {
                // hasPlantSpecies() is checked before getPlantSpecies() is read; an item without a
                // species shows an empty sub title.
                if (DiaryBeanSaleItem.this.saleItem.hasPlantSpecies()) {
                    return DiaryBeanSaleItem.this.saleItem.getPlantSpecies().getCommonName();
                }
                return "";
            }

            @Override
            public void dispose() {
                super.unbind(DiaryBeanSaleItem.this.subTitleProperty);
            }
        };

        // Same pattern as the species column: the variety property is shared with the item, and
        // the text is blank when the item has no variety.
        this.varietyProperty = this.saleItem.plantVarietyProperty();
        this.varietyText = new StringBinding() {
            {
                super.bind(DiaryBeanSaleItem.this.varietyProperty);
            }

            @Override
            protected String computeValue() {
                if (DiaryBeanSaleItem.this.saleItem.hasPlantVariety()) {
                    return DiaryBeanSaleItem.this.saleItem.getPlantVariety().getCommonName();
                }
                return "";
            }

            @Override
            public void dispose() {
                super.unbind(DiaryBeanSaleItem.this.varietyProperty);
            }
        };

        this.detailProperty = this.saleItem.itemPriceProperty();
        this.detailText = new StringBinding() {
            {
                super.bind(DiaryBeanSaleItem.this.detailProperty);
            }

            @Override
            protected String computeValue() {
                final SimpleMoney price = DiaryBeanSaleItem.this.saleItem.getItemPrice();
                // A missing price gives an empty detail column; otherwise the text is whatever
                // SimpleMoney.toString() returns.
                return (price == null) ? "" : price.toString();
            }

            @Override
            public void dispose() {
                super.unbind(DiaryBeanSaleItem.this.detailProperty);
            }
        };

        LOGGER.traceExit(message);
    }


    @Override
    INotebookBean getItem() {
        return this.saleItem;
    }


    @Override
    INotebookEntry getBaseItem() {
        // Null when the bean has no stored entry behind it.
        return this.saleItem.get().orElse(null);
    }


    @Override
    Integer getKey() {
        return this.itemKey;
    }


    /**
     * Resolved through the parent sale on each call, unlike getKey(), which is fixed at
     * construction.
     */
    Integer getSaleKey() {
        return this.saleItem.getSale().getKey();
    }


    @Override
    NotebookEntryType getItemType() {
        return NotebookEntryType.SALEITEM;
    }


    @Override
    boolean canDelete() throws GNDBException {
        return this.saleItem.canDelete();
    }


    @Override
    LocalDate getDate() {
        return this.dateProperty.getValue();
    }


    @Override
    void setDate(LocalDate date) {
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
    ObjectProperty<BigDecimal> mainTitleProperty() {
        return this.mainTitleProperty;
    }


    @Override
    StringBinding getSubTitleText() {
        return this.subTitleText;
    }


    @Override
    ObjectProperty<PlantSpeciesBean> subTitleProperty() {
        return this.subTitleProperty;
    }


    @Override
    StringBinding getVarietyText() {
        return this.varietyText;
    }


    @Override
    ObjectProperty<PlantVarietyBean> varietyProperty() {
        return this.varietyProperty;
    }


    @Override
    StringBinding getDetailText() {
        return this.detailText;
    }


    @Override
    ObjectProperty<SimpleMoney> detailProperty() {
        return this.detailProperty;
    }

    private ObservableList<CommentBean> getCommentList() {
        return this.saleItem.getComments();
    }


    @Override
    ObservableList<CommentBean> getComments() {
        // The debug argument is evaluated before the return, so commentProperty() runs twice per
        // call, each time re-reading the item's comment list.
        LOGGER.debug("getComments(): getValue(): {}", this.commentProperty().getValue());
        return this.commentProperty().getValue();
    }


    @Override
    SimpleObjectProperty<ObservableList<CommentBean>> commentProperty() {
        LOGGER.debug("commentProperty(): getCommentList(): {}", this.getCommentList());
        // Resetting the value on each call means a caller gets the item's current comment list,
        // even if the item has replaced that list since the last call.
        this.comments.set(this.getCommentList());
        return this.comments;
    }


    /**
     * Compares this object with the specified object for order.
     * Sorts based on date. On the same date, items of one sale group by sale key and sit
     * directly after that sale, after all other entry types but journals.
     */
    @Override
    public int compareTo(final DiaryBean thatBean) {
        LOGGER.traceEntry("compareTo(): this: {}. other: {}", this.toString(), thatBean.toString());
        int retVal;

        // Different dates decide the order alone: an earlier date sorts first, whatever the entry
        // types.
        if (!this.dateProperty.get().equals(thatBean.dateProperty().get())) {
            retVal = this.dateProperty.get().compareTo(thatBean.dateProperty().get());
        } else {
            switch (thatBean.getItemType()) {
                case SALEITEM:
                    // Items of different sales order by sale key. Items of the same sale compare
                    // as 0, so their order among themselves is left to the sort. The cast relies
                    // on every SALEITEM row being a DiaryBeanSaleItem.
                    retVal = this.getSaleKey().compareTo(((DiaryBeanSaleItem) thatBean).getSaleKey());
                    break;
                case SALE:
                    // Against its own sale the item sorts after it. Against another sale it orders
                    // by key: on the same day, an item of sale 7 sorts after sale 7 but before
                    // sale 9.
                    if (this.getSaleKey().equals(thatBean.getKey())) {
                        // This is a SaleItem so should go after the Sale
                        retVal = 1;
                    } else {
                        retVal = this.getSaleKey().compareTo(thatBean.getKey());
                    }
                    break;
                case WEATHER:
                case HUSBANDRY:
                case AFFLICTIONEVENT:
                case GROUNDWORK:
                case WILDLIFE:
                case PURCHASE:
                case PURCHASEITEM:
                    // All these entry types sort before a sale item of the same day.
                    retVal = 1;
                    break;
                default:
                    // Any type not listed above, journals included, sorts after this item.
                    retVal = -1;
                    break;
            }
        }
        LOGGER.traceExit(retVal);
        return retVal;
    }

    @Override
    public String toString() {
        return "DiaryBeanSaleItem of: hash: " + this.hashCode() + ", " + this.saleItem.toString();
    }
}
