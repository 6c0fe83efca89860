/*
 * Turns a WildlifeBean into a DiaryBean row: the species name is the main title, the variety is
 * the subtitle and the location name is the detail. The detail is empty when there is no location,
 * and the variety slot is always empty. The date, species, variety and location properties are the
 * wildlife bean's own, and each binding recomputes from the bean when its property is invalidated.
 * Comments are re-read from the bean on every request. On the same date, compareTo places a
 * wildlife entry after weather, husbandry, affliction and groundwork entries and before sales,
 * purchases and their items.
 */
package uk.co.ixvotro;

import java.time.LocalDate;
import java.util.Objects;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.fxbean.LocationBean;
import uk.co.ixvotro.fxbean.WildlifeBean;
import uk.co.ixvotro.fxbean.WildlifeSpeciesBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.NotebookEntryType;

final class DiaryBeanWildlife extends DiaryBean {

   private static final Logger LOGGER = LogManager.getLogger();

   private final WildlifeBean wildlife;

   /**
    * Copied once in the constructor, so getKey and compareTo use the key the bean had when this
    * row was built.
    */
   private Integer itemKey = 0;
   /**
    * The wildlife bean's own date property, so setDate changes the wildlife entry itself.
    */
   final ObjectProperty<LocalDate> dateProperty;

   /**
    * The wildlife bean's species property; mainTitleText binds to it so the title follows species
    * edits.
    */
   private final ObjectProperty<WildlifeSpeciesBean> mainTitleProperty;
   private final StringBinding mainTitleText;

   /**
    * The wildlife bean's variety property; it is shown as the subtitle here, not in the variety
    * slot.
    */
   private final StringProperty subTitleProperty;
   private final StringBinding subTitleText;

   /**
    * The variety slot is unused for wildlife, so this stays null and varietyText is a constant
    * empty string.
    */
   private final Property<?> varietyProperty = null;
   private final StringBinding varietyText;

   /**
    * The wildlife bean's location property; detailText binds to it so the location name follows
    * edits.
    */
   private final Property<LocationBean> detailProperty;
   private final StringBinding detailText;

   /**
    * Starts as an empty list and is refilled from the wildlife bean each time commentProperty is
    * called.
    */
   private final SimpleObjectProperty<ObservableList<CommentBean>> comments = new SimpleObjectProperty<>(this, "comments", FXCollections.emptyObservableList(
   ));


   DiaryBeanWildlife(final WildlifeBean wildlife) {
      final EntryMessage message = LOGGER.traceEntry("DiaryBeanWildlife: constructor(): WildlifeBean:{}", wildlife);

      this.wildlife = wildlife;

      this.itemKey = this.wildlife.getKey();
      this.dateProperty = this.wildlife.dateProperty();

      this.mainTitleProperty = this.wildlife.wildlifeSpeciesProperty();
      this.mainTitleText = new StringBinding() {
         {
            super.bind(DiaryBeanWildlife.this.mainTitleProperty);
         }

         @Override
         protected String computeValue() {
            // Assumes a species is always set; a null species makes this throw
            // NullPointerException.
            return DiaryBeanWildlife.this.wildlife.getWildlifeSpecies().getName();
         }

         @Override
         public void dispose() {
            super.unbind(DiaryBeanWildlife.this.mainTitleProperty);
         }
      };

      this.subTitleProperty = this.wildlife.varietyProperty();
      this.subTitleText = new StringBinding() {
         {
            super.bind(DiaryBeanWildlife.this.subTitleProperty);
         }

         @Override
         protected String computeValue() {
            return DiaryBeanWildlife.this.wildlife.getVariety();
         }

         @Override
         public void dispose() {
            super.unbind(DiaryBeanWildlife.this.subTitleProperty);
         }
      };

      this.varietyText = new StringBinding() {

         @Override
         protected String computeValue() {
            return "";
         }
      };

      this.detailProperty = this.wildlife.locationProperty();
      this.detailText = new StringBinding() {
         {
            super.bind(DiaryBeanWildlife.this.detailProperty);
         }

         @Override
         protected String computeValue() {
            // A location is optional, so no location yields an empty detail rather than an
            // exception.
            if (DiaryBeanWildlife.this.wildlife.getLocation() == null) {
               return "";
            } else {
               return DiaryBeanWildlife.this.wildlife.getLocation().getName();
            }
         }

         @Override
         public void dispose() {
            super.unbind(DiaryBeanWildlife.this.detailProperty);
         }
      };

      LOGGER.traceExit(message);
   }

   @Override
   INotebookBean getItem() {
      return this.wildlife;
   }

   @Override
   INotebookEntry getBaseItem() {
      // get() yields an Optional of the underlying entry; an empty Optional becomes null.
      return this.wildlife.get().orElse(null);
   }

   @Override
   Integer getKey() {
      return itemKey;
   }

   @Override
   NotebookEntryType getItemType() {
      return NotebookEntryType.WILDLIFE;
   }

   @Override
   boolean canDelete() throws GNDBException {
      return wildlife.canDelete();
   }

   @Override
   LocalDate getDate() {
      return dateProperty.getValue();
   }

   @Override
   void setDate(final LocalDate date) {
      // Writes through dateProperty(), which is the wildlife bean's own property, so the entry's
      // date changes and bindings on it fire.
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
   ObjectProperty<WildlifeSpeciesBean> mainTitleProperty() {
      return this.mainTitleProperty;
   }

   @Override
   StringBinding getSubTitleText() {
      return subTitleText;
   }

   @Override
   StringProperty subTitleProperty() {
      return subTitleProperty;
   }

   @Override
   StringBinding getVarietyText() {
      return varietyText;
   }

   @Override
   Property<?> varietyProperty() {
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

   private ObservableList<CommentBean> getCommentList() {
      return this.wildlife.getComments();
   }

   @Override
   ObservableList<CommentBean> getComments() {
      LOGGER.debug("getComments(): getValue(): {}", this.commentProperty().getValue());
      // commentProperty refreshes the list from the wildlife bean before its value is read, so the
      // result is always current.
      return this.commentProperty().getValue();
   }

   @Override
   SimpleObjectProperty<ObservableList<CommentBean>> commentProperty() {
      LOGGER.debug("commentProperty(): getCommentList(): {}", getCommentList());
      // Re-set on every call to track the bean's current list; setting the same list object again
      // fires no change.
      comments.set(getCommentList());
      return comments;
   }

   @Override
   public int compareTo(final DiaryBean bean) {

      LOGGER.traceEntry("compareTo(): this: {}. other: {}", this.toString(), bean.toString());

      // Dates decide first, and both must be non-null or this throws NullPointerException; an
      // earlier date always sorts first, whatever the type.
      if (!this.dateProperty.get().equals(bean.dateProperty().get())) {
         return this.dateProperty.get().compareTo(bean.dateProperty().get());
      }

      int retVal;

      // Same date: a positive result places this wildlife entry after the other bean, a negative
      // one before it; any type not listed is placed after.
      switch (bean.getItemType()) {
         case WEATHER:
            retVal = 1;
            break;
         case SALE:
            retVal = -1;
            break;
         case SALEITEM:
            retVal = -1;
            break;
         case PURCHASE:
            retVal = -1;
            break;
         case PURCHASEITEM:
            retVal = -1;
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
            // Two wildlife entries on one date are ordered by key, so key 3 comes before key 11.
            retVal = itemKey.compareTo(bean.getKey());
            break;
         default:
            retVal = -1;
      }

      return retVal;
   }


   @Override
   public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      // After super.equals, every field is compared, with properties and bindings compared by
      // their own equals.
      if (!super.equals(o)) return false;
      final DiaryBeanWildlife wildlife = (DiaryBeanWildlife) o;
      return this.wildlife.equals(wildlife.wildlife) &&
             this.itemKey.equals(wildlife.itemKey) &&
             this.dateProperty.equals(wildlife.dateProperty) &&
             this.mainTitleProperty.equals(wildlife.mainTitleProperty) &&
             this.mainTitleText.equals(wildlife.mainTitleText) &&
             Objects.equals(subTitleProperty, wildlife.subTitleProperty) &&
             Objects.equals(subTitleText, wildlife.subTitleText) &&
             Objects.equals(varietyProperty, wildlife.varietyProperty) &&
             Objects.equals(varietyText, wildlife.varietyText) &&
             Objects.equals(detailProperty, wildlife.detailProperty) &&
             Objects.equals(detailText, wildlife.detailText) &&
             Objects.equals(comments, wildlife.comments);
   }

   @Override
   public int hashCode() {
      // Hashes the same fields that equals compares, so beans that are equal hash alike.
      return Objects.hash(super.hashCode(),
                          wildlife,
                          itemKey,
                          dateProperty,
                          mainTitleProperty,
                          mainTitleText,
                          subTitleProperty,
                          subTitleText,
                          varietyProperty,
                          varietyText,
                          detailProperty,
                          detailText,
                          comments);
   }

   @Override
   public String toString() {
      return "DiaryBeanWildlife of: " + this.wildlife.toString();
   }
}
