/*
 * Turns a WeatherBean into a DiaryBean row: the weather condition's name is the main title and the
 * severity is the subtitle. The variety and detail texts are always empty and their properties are
 * null. The date, condition and severity properties are the weather bean's own, and the two title
 * bindings recompute from the bean whenever those properties are invalidated. Comments are re-read
 * from the weather bean on every request. On the same date, compareTo puts weather ahead of every
 * other entry type and orders weather entries by key.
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
import uk.co.ixvotro.fxbean.WeatherBean;
import uk.co.ixvotro.fxbean.WeatherConditionBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.NotebookEntryType;

final class DiaryBeanWeather extends DiaryBean {

   private static final Logger LOGGER = LogManager.getLogger();

   private final WeatherBean weather;

   /**
    * Copied once in the constructor, so later key changes on the weather bean do not show through
    * getKey or compareTo.
    */
   private Integer itemKey = 0;
   /**
    * The weather bean's own date property, so setDate changes the weather entry itself.
    */
   final ObjectProperty<LocalDate> dateProperty;

   /**
    * The weather bean's condition property; mainTitleText binds to it so the title follows
    * condition edits.
    */
   private final ObjectProperty<WeatherConditionBean> mainTitleProperty;
   private final StringBinding mainTitleText;

   /**
    * The weather bean's severity property, bound by subTitleText.
    */
   private final StringProperty subTitleProperty;
   private final StringBinding subTitleText;

   /**
    * Weather entries have no variety or detail value, so both properties stay null and both texts
    * are constant empty strings.
    */
   private final Property<?> varietyProperty = null;
   private final StringBinding varietyText;

   private final Property<?> detailProperty = null;
   private final StringBinding detailText;

   /**
    * Starts as an empty list and is refilled from the weather bean each time commentProperty is
    * called.
    */
   private final SimpleObjectProperty<ObservableList<CommentBean>> comments = new SimpleObjectProperty<>(this, "comments", FXCollections.emptyObservableList(
   ));


   DiaryBeanWeather(final WeatherBean weather) {
      final EntryMessage message = LOGGER.traceEntry("DiaryBeanWeather: constructor(): WeatherBean:{}", weather);

      this.weather = weather;

      this.itemKey = this.weather.getKey();
      this.dateProperty = this.weather.dateProperty();

      this.mainTitleProperty = this.weather.weatherConditionProperty();
      this.mainTitleText = new StringBinding() {
         {
            super.bind(DiaryBeanWeather.this.mainTitleProperty);
         }

         @Override
         protected String computeValue() {
            // Reads the condition from the bean rather than from the property's value and assumes
            // a condition is set; a null condition throws NullPointerException here.
            return DiaryBeanWeather.this.weather.getWeatherCondition().getName();
         }

         @Override
         public void dispose() {
            super.unbind(DiaryBeanWeather.this.mainTitleProperty);
         }
      };

      this.subTitleProperty = this.weather.severityProperty();
      this.subTitleText = new StringBinding() {
         {
            super.bind(DiaryBeanWeather.this.subTitleProperty);
         }

         @Override
         protected String computeValue() {
            // Returns the severity as stored, which may be null if the bean holds none.
            return DiaryBeanWeather.this.weather.getSeverity();
         }

         @Override
         public void dispose() {
            super.unbind(DiaryBeanWeather.this.subTitleProperty);
         }
      };

      this.varietyText = new StringBinding() {

         @Override
         protected String computeValue() {
            return "";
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
      return this.weather;
   }

   @Override
   INotebookEntry getBaseItem() {
      // get() yields an Optional of the underlying entry; an empty Optional becomes null.
      return this.weather.get().orElse(null);
   }

   @Override
   Integer getKey() {
      return itemKey;
   }

   @Override
   NotebookEntryType getItemType() {
      return NotebookEntryType.WEATHER;
   }

   @Override
   boolean canDelete() throws GNDBException {
      return this.weather.canDelete();
   }

   @Override
   LocalDate getDate() {
      return dateProperty.getValue();
   }

   @Override
   void setDate(final LocalDate date) {
      // Writes through dateProperty(), which is the weather bean's own property, so the entry's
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
   ObjectProperty<WeatherConditionBean> mainTitleProperty() {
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
   Property<?> detailProperty() {
      return detailProperty;
   }

   private ObservableList<CommentBean> getCommentList() {
      return this.weather.getComments();
   }

   @Override
   ObservableList<CommentBean> getComments() {
      LOGGER.debug("getComments(): getValue(): {}", this.commentProperty().getValue());
      // commentProperty refreshes the list from the weather bean before its value is read, so the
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

      // Same date: weather is placed before every other type, including any type not listed, so it
      // heads each day.
      switch (bean.getItemType()) {
         case WEATHER:
            // Two weather entries on one date are ordered by key, so key 2 comes before key 8.
            retVal = this.itemKey.compareTo(bean.getKey());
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
            retVal = -1;
            break;
         case AFFLICTIONEVENT:
            retVal = -1;
            break;
         case GROUNDWORK:
            retVal = -1;
            break;
         case WILDLIFE:
            retVal = -1;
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
      final DiaryBeanWeather weather = (DiaryBeanWeather) o;
      return this.weather.equals(weather.weather) &&
             this.itemKey.equals(weather.itemKey) &&
             this.dateProperty.equals(weather.dateProperty) &&
             this.mainTitleProperty.equals(weather.mainTitleProperty) &&
             this.mainTitleText.equals(weather.mainTitleText) &&
             this.subTitleProperty.equals(weather.subTitleProperty) &&
             this.subTitleText.equals(weather.subTitleText) &&
             Objects.equals(varietyProperty, weather.varietyProperty) &&
             Objects.equals(varietyText, weather.varietyText) &&
             Objects.equals(detailProperty, weather.detailProperty) &&
             Objects.equals(detailText, weather.detailText) &&
             Objects.equals(comments, weather.comments);
   }

   @Override
   public int hashCode() {
      // Hashes the same fields that equals compares, so beans that are equal hash alike.
      return Objects.hash(super.hashCode(),
                          weather,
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
      return "DiaryBeanWeather of: " + this.weather.toString();
   }
}
