/*
 * Turns a SaleBean into a DiaryBean row for the diary. The purchaser becomes the main title, a
 * localised "lbl.total" label becomes the subtitle, the sale's total price becomes the variety
 * text, and the detail text is always empty. The date, purchaser and price properties are the
 * sale's own, and each StringBinding recomputes from the sale when the property it binds to is
 * invalidated. Comments are re-read from the sale on every request rather than kept. On equal
 * dates, compareTo puts a sale after weather, purchase, husbandry, affliction, groundwork and
 * wildlife entries and before the items that belong to it.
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
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.fxbean.SaleBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.SimpleMoney;

final class DiaryBeanSale extends DiaryBean {

   private static final Logger LOGGER = LogManager.getLogger();

   private final SaleBean sale;

   /**
    * Copied from the sale once in the constructor, so getKey and compareTo use the key the sale
    * had when this bean was built.
    */
   private Integer itemKey = 0;
   /**
    * The sale's own date property, not a copy, so setDate writes through to the SaleBean and
    * compareTo reads the live value.
    */
   final ObjectProperty<LocalDate> dateProperty;

   /**
    * Serves only as the dependency that mainTitleText binds to; the listener set up in the
    * constructor re-sets it whenever the purchaser changes.
    */
   private final SimpleObjectProperty<String> mainTitleProperty;
   private final StringBinding mainTitleText;

   /**
    * Holds the total label read once from the notebook bundle; nothing in this class writes to it
    * afterwards.
    */
   private final ReadOnlyStringWrapper subTitleProperty;
   private final StringBinding subTitleText;

   private final ObjectProperty<SimpleMoney> varietyProperty;
   private final StringBinding varietyText;

   /**
    * A sale has no detail value, so this stays null and detailText is a constant empty string.
    */
   private final Property<?> detailProperty = null;
   private final StringBinding detailText;

   /**
    * Starts as an empty list and is refilled from the sale's comments each time commentProperty is
    * called.
    */
   private final SimpleObjectProperty<ObservableList<CommentBean>> comments = new SimpleObjectProperty<>(this, "comments", FXCollections.emptyObservableList(
   ));

   /**
    * Looked up for each instance; a missing notebook bundle, or a missing lbl.total key in the
    * constructor, throws MissingResourceException.
    */
   private final ResourceBundle resources = ResourceBundle.getBundle("notebook");

   DiaryBeanSale(final SaleBean sale) {
      final EntryMessage message = LOGGER.traceEntry("DiaryBeanSale: constructor(): SaleBean:{}", sale);

      this.sale = sale;

      this.itemKey = this.sale.getKey();
      this.dateProperty = this.sale.dateProperty();

      // the value held is the purchaser property itself, not its text
      this.mainTitleProperty = new SimpleObjectProperty(this.sale.purchasedByProperty());
      // Reads the purchaser directly from the sale rather than from mainTitleProperty's value; the
      // property only tells the binding when to recompute.
      this.mainTitleText = new StringBinding() {
         {
            super.bind(DiaryBeanSale.this.mainTitleProperty);
         }

         @Override
         protected String computeValue() {
            return DiaryBeanSale.this.sale.getPurchasedBy();
         }

         @Override
         public void dispose() {
            super.unbind(DiaryBeanSale.this.mainTitleProperty);
         }
      };
      // switch to a different value and back so that listeners on the title are notified
      this.sale.purchasedByProperty().addListener((observable, oldValue, newValue) -> {
         ((SimpleObjectProperty) DiaryBeanSale.this.mainTitleProperty).setValue(new SimpleStringProperty("hello"));
         ((SimpleObjectProperty) DiaryBeanSale.this.mainTitleProperty).setValue(DiaryBeanSale.this.sale.purchasedByProperty());
      });

      this.subTitleProperty = new ReadOnlyStringWrapper(resources.getString("lbl.total"));
      // Has no dependencies, so once computed it stays valid and never changes; it repeats the
      // bundle lookup used for subTitleProperty.
      this.subTitleText = new StringBinding() {

         @Override
         protected String computeValue() {
            return DiaryBeanSale.this.resources.getString("lbl.total");
         }
      };

      this.varietyProperty = this.sale.totalPriceProperty();
      // Recomputes whenever the sale's total price property changes; the text is whatever
      // SimpleMoney.toString produces.
      this.varietyText = new StringBinding() {
         {
            super.bind(DiaryBeanSale.this.varietyProperty);
         }

         @Override
         protected String computeValue() {
            return DiaryBeanSale.this.sale.getTotalPrice().toString();
         }

         @Override
         public void dispose() {
            super.unbind(DiaryBeanSale.this.varietyProperty);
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

   @Override
   INotebookBean getItem() {
      return this.sale;
   }

   @Override
   INotebookEntry getBaseItem() {
      // get() yields an Optional of the underlying entry; an empty Optional becomes null, so
      // callers must check for null.
      return this.sale.get().orElse(null);
   }

   @Override
   Integer getKey() {
      return itemKey;
   }

   @Override
   NotebookEntryType getItemType() {
      return NotebookEntryType.SALE;
   }

   @Override
   boolean canDelete() throws GNDBException {
      return this.sale.canDelete();
   }

   @Override
   LocalDate getDate() {
      return dateProperty.getValue();
   }

   @Override
   void setDate(final LocalDate date) {
      // Goes through dateProperty(), which is the sale's own property, so the sale's date changes
      // too and bindings on it fire.
      this.dateProperty().setValue(date);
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
   SimpleObjectProperty<String> mainTitleProperty() {
      return mainTitleProperty;
   }

   @Override
   StringBinding getSubTitleText() {
      return subTitleText;
   }

   @Override
   ReadOnlyStringWrapper subTitleProperty() {
      return subTitleProperty;
   }

   @Override
   StringBinding getVarietyText() {
      return varietyText;
   }

   @Override
   Property<SimpleMoney> varietyProperty() {
      return varietyProperty;
   }

   @Override
   StringBinding getDetailText() {
      return detailText;
   }

   @Override
   Property<?> detailProperty() {
      return detailProperty;
   }

   private ObservableList<CommentBean> getCommentList() {
      return this.sale.getComments();
   }

   @Override
   ObservableList<CommentBean> getComments() {
      LOGGER.debug("getComments(): getValue(): {}", this.commentProperty().getValue());
      // Returns the list the sale holds now, because commentProperty re-reads it before returning.
      return this.commentProperty().getValue();
   }

   @Override
   SimpleObjectProperty<ObservableList<CommentBean>> commentProperty() {
      LOGGER.debug("commentProperty(): getCommentList(): {}", getCommentList());
      // Re-set on every call to keep the property in step with the sale's list; setting the same
      // list object again fires no change.
      comments.set(getCommentList());
      return comments;
   }

   @Override
   public int compareTo(final DiaryBean bean) {

      LOGGER.traceEntry("compareTo(): this: {}. other: {}", this.toString(), bean.toString());

      // Dates decide first, and both dates must be non-null or this throws NullPointerException.
      // For example, a sale on 3 March sorts before any entry on 4 March, whatever that entry's
      // type.
      if (!this.dateProperty.get().equals(bean.dateProperty().get())) {
         return this.dateProperty.get().compareTo(bean.dateProperty().get());
      }

      int retVal;

      // Same date: a positive result places this sale after the other bean, a negative one before
      // it.
      switch (bean.getItemType()) {
         case WEATHER:
            retVal = 1;
            break;
         case SALE:
            // Two sales on one date are ordered by key, so key 5 comes before key 9.
            retVal = this.itemKey.compareTo(bean.getKey());
            break;
         case PURCHASE:
            retVal = 1;
            break;
         case SALEITEM:
            // The cast relies on every SALEITEM bean being a DiaryBeanSaleItem. An item of this
            // sale sorts after it, so the sale heads its own items. An item of another sale is
            // placed by comparing sale keys: this sale 7 against an item of sale 4 gives a
            // positive result, which keeps items next to their own sale.
            if (this.sale.getKey().equals(((DiaryBeanSaleItem) bean).getSaleKey())) {
               retVal = -1;
            } else {
               retVal = this.sale.getKey().compareTo(((DiaryBeanSaleItem) bean).getSaleKey());
            }
            break;
         case PURCHASEITEM:
            retVal = 1;
            break;
         case HUSBANDRY:
            retVal = 1;
            break;
         case AFFLICTIONEVENT:
            retVal = 1;
            break;
         case GROUNDWORK:
            retVal = 1;
            break;
         case WILDLIFE:
            retVal = 1;
            break;
         // Any type not listed is placed after this sale.
         default:
            retVal = -1;
      }

      LOGGER.debug("retVal: {}", retVal);
      return retVal;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      // After super.equals, every field is compared, with properties and bindings compared by
      // their own equals.
      if (!super.equals(o)) return false;
      final DiaryBeanSale sale = (DiaryBeanSale) o;
      return this.sale.equals(sale.sale) &&
             this.itemKey.equals(sale.itemKey) &&
             this.mainTitleProperty.equals(sale.mainTitleProperty) &&
             this.mainTitleText.equals(sale.mainTitleText) &&
             this.subTitleProperty.equals(sale.subTitleProperty) &&
             this.subTitleText.equals(sale.subTitleText) &&
             this.varietyProperty.equals(sale.varietyProperty) &&
             this.varietyText.equals(sale.varietyText) &&
             Objects.equals(detailProperty, sale.detailProperty) &&
             Objects.equals(detailText, sale.detailText) &&
             Objects.equals(comments, sale.comments) &&
             Objects.equals(resources, sale.resources);
   }

   @Override
   public int hashCode() {
      // Hashes the same fields that equals compares, so beans that are equal hash alike.
      return Objects.hash(super.hashCode(),
                          sale,
                          itemKey,
                          mainTitleProperty,
                          mainTitleText,
                          subTitleProperty,
                          subTitleText,
                          varietyProperty,
                          varietyText,
                          detailProperty,
                          detailText,
                          comments,
                          resources);
   }

   @Override
   public String toString() {
      return "DiaryBeanSale of: hash: " + this.hashCode() + ", "
             + this.sale.toString();
   }
}
