package uk.co.ixvotro;

import java.time.LocalDate;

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
import uk.co.ixvotro.fxbean.JournalBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * Diary row for a journal entry: the title is the main title and the description is the sub
 * title. The variety and detail columns are empty.
 */
final class DiaryBeanJournal extends DiaryBean {

   private static final Logger LOGGER = LogManager.getLogger();

   private final JournalBean journal;

   /**
    * Replaced in the constructor by the journal's key; compareTo uses it to order two journals on
    * one date.
    */
   private Integer itemKey = 0;
   /**
    * This is the JournalBean's own date property, so setDate() changes the journal's date.
    */
   final ObjectProperty<LocalDate> dateProperty;

   /**
    * The value held is the title property itself, not its text, as the diary's editor writes
    * through it.
    */
   private final SimpleObjectProperty<StringProperty> mainTitleProperty;
   private final StringBinding mainTitleText;

   private final StringProperty subTitleProperty;
   private final StringBinding subTitleText;

   /**
    * A journal entry has no variety or detail, so these properties are null.
    */
   private final Property<?> varietyProperty = null;
   private final StringBinding varietyText;

   private final Property<?> detailProperty = null;
   private final StringBinding detailText;

   /**
    * Starts empty; commentProperty() puts the journal's list in on each call.
    */
   private final SimpleObjectProperty<ObservableList<CommentBean>> comments = new SimpleObjectProperty<>(this, "comments", FXCollections.emptyObservableList(
   ));


   /**
    * Each display property is the JournalBean's own, so edits made through the bean show in the
    * diary row.
    */
   DiaryBeanJournal(final JournalBean journal) {
      final EntryMessage message = LOGGER.traceEntry("DiaryBeanJournal: constructor(): JournalBean:{}", journal);

      this.journal = journal;

      // Read once, so getKey() keeps this value even if the journal's key changes later.
      this.itemKey = this.journal.getKey();
      this.dateProperty = this.journal.dateProperty();

      this.mainTitleProperty = new SimpleObjectProperty<>(this.journal.titleProperty());
      this.mainTitleText = new StringBinding() {
         {
            // dispose() calls titleProperty() again, so it relies on the journal returning the
            // same property object as here.
            super.bind(DiaryBeanJournal.this.journal.titleProperty());
         }

         @Override
         protected String computeValue() {
            return DiaryBeanJournal.this.journal.getTitle();
         }

         @Override
         public void dispose() {
            super.unbind(DiaryBeanJournal.this.journal.titleProperty());
         }
      };

      // The description property itself, so edits to the sub title write to the journal's
      // description.
      this.subTitleProperty = this.journal.descriptionProperty();
      this.subTitleText = new StringBinding() {
         {
            super.bind(DiaryBeanJournal.this.subTitleProperty);
         }

         @Override
         protected String computeValue() {
            return DiaryBeanJournal.this.journal.getDescription();
         }

         @Override
         public void dispose() {
            super.unbind(DiaryBeanJournal.this.subTitleProperty);
         }
      };

      // Has no dependencies, so the empty text is computed once and never invalidated.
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
      return this.journal;
   }

   @Override
   INotebookEntry getBaseItem() {
      // This gives null for a bean that has no stored entry behind it.
      return this.journal.get().orElse(null);
   }

   @Override
   Integer getKey() {
      return itemKey;
   }

   @Override
   NotebookEntryType getItemType() {
      return NotebookEntryType.JOURNAL;
   }

   @Override
   boolean canDelete() throws GNDBException {
      return journal.canDelete();
   }

   @Override
   LocalDate getDate() {
      return dateProperty.getValue();
   }

   @Override
   void setDate(final LocalDate date) {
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
   SimpleObjectProperty<StringProperty> mainTitleProperty() {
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
      return this.journal.getComments();
   }

   @Override
   ObservableList<CommentBean> getComments() {
      // Goes through commentProperty(), so the list is refreshed from the journal before it is
      // returned.
      LOGGER.debug("getComments(): getValue(): {}", this.commentProperty().getValue());
      return this.commentProperty().getValue();
   }

   /**
    * The journal's current comment list is put back into the property on each call.
    */
   @Override
   SimpleObjectProperty<ObservableList<CommentBean>> commentProperty() {
      LOGGER.debug("commentProperty(): getCommentList(): {}", getCommentList());
      // The property only notifies listeners when the journal hands back a different list object
      // from the one already held.
      comments.set(getCommentList());
      return comments;
   }

   /**
    * Entries on different dates sort by date. On the same date a journal entry sorts after every
    * other type; two journal entries sort by key.
    */
   @Override
   public int compareTo(final DiaryBean bean) {

      LOGGER.traceEntry("compareTo(): this: {}. other: {}", this.toString(), bean.toString());

      // This row's date must be non-null, as equals is called on it.
      if (!this.dateProperty.get().equals(bean.dateProperty().get())) {
         return this.dateProperty.get().compareTo(bean.dateProperty().get());
      }

      // Only between two journals does the key decide, e.g. keys 3 and 7 on one date put key 3
      // first.
      if (bean.getItemType() == NotebookEntryType.JOURNAL) {
         return itemKey.compareTo(bean.getKey());
      }
      return 1;
   }

   @Override
   public String toString() {
      return "DiaryBeanJournal of: " + this.journal.toString();
   }
}
