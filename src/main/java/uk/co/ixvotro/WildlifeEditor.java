/*
 * Builds a form for creating or editing one wildlife sighting. The constructor loads the FXML
 * layout with this pane as root and controller, and initialize binds location, date, species and
 * variety two-way to a WildlifeBean, so changes land directly in the bean. Save, Cancel and a
 * confirmed Delete all finish by handing this pane to the clearTab callback, which the host must
 * set before a button is pressed. Listeners on newBeanProperty get the saved bean and listeners on
 * deletedBeanProperty learn of a deletion, letting the opener keep its own list current.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.WildlifeBean;
import uk.co.ixvotro.spi.GNDBException;

public final class WildlifeEditor extends GridPane implements INotebookLoadable {
   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * Never null after construction: a new WildlifeBean is created when the caller passes none.
    */
   private final WildlifeBean thisValueBean;
   private Consumer<Node> loadSplit;
   private Consumer<Node> clearSplit;
   private BiConsumer<String, Node> loadTab;
   private Consumer<Node> clearTab;
   private SimpleObjectProperty<WildlifeBean> newBean;
   /**
    * Set when no bean was supplied; such an item has never been stored, so Delete starts disabled.
    */
   private final boolean addingItem;
   private SimpleObjectProperty<Object> deletedBean;
   @FXML
   private ResourceBundle resources;
   @FXML
   private Button btnSave;
   @FXML
   private Button btnDelete;
   @FXML
   private LocationCombo parentLocation;
   @FXML
   private SafeDatePicker dtpDate;
   @FXML
   private WildlifeSpeciesCombo parentWildlifeSpecies;
   @FXML
   private TextField fldVariety;
   @FXML
   private TableView<CommentBean> tbvComment;
   @FXML
   private TableColumn<CommentBean, CommentBean> tbvCommentDate;
   @FXML
   private TableColumn<CommentBean, String> tbvCommentText;

   WildlifeEditor() {
      this(null);
   }

   WildlifeEditor(WildlifeBean anEditWildlife) {
      // These assignments have to come before load(), which injects the @FXML fields and runs
      // initialize, and initialize reads both fields.
      thisValueBean = anEditWildlife != null ? anEditWildlife : new WildlifeBean();
      addingItem = anEditWildlife == null;
      FXMLLoader myLoader = new FXMLLoader(getClass().getResource("/fxml/WildlifeEditor.fxml"),
            ResourceBundle.getBundle("notebook"));
      myLoader.setRoot(this);
      myLoader.setController(this);
      try {
         myLoader.load();
      } catch (IOException exIO) {
         // Without its FXML layout the pane cannot work, so the IOException is wrapped in an
         // unchecked exception.
         throw new RuntimeException(exIO);
      }
   }

   @FXML
   private void initialize() {
      final EntryMessage message = LOGGER.traceEntry("initialize()");

      new EditorCommentTableHandler<WildlifeBean>(resources).constructCommentTable(tbvComment, tbvCommentDate,
            tbvCommentText, thisValueBean);

      // Always treat the item as needing a save
      thisValueBean.setSaveRequired(true);

      // Location is bound but not part of the Save condition, so a sighting can be saved without
      // one.
      parentLocation.valueProperty().bindBidirectional(thisValueBean.locationProperty());
      dtpDate.setConverter(null);
      dtpDate.valueProperty().bindBidirectional(thisValueBean.dateProperty());
      dtpDate.setMandatory();
      parentWildlifeSpecies.valueProperty().bindBidirectional(thisValueBean.wildlifeSpeciesProperty());
      fldVariety.textProperty().bindBidirectional(thisValueBean.varietyProperty());
      fldVariety.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));

      // Save is enabled only once both date and species are set; for example choosing a species
      // while the date is still empty keeps the or() true and the button disabled.
      btnSave.disableProperty().bind(
            dtpDate.valueProperty().isNull().or(parentWildlifeSpecies.valueProperty().isNull()));

      try {
         // A new item stays undeletable without calling canDelete; a database error from canDelete
         // is sent to the panic handler.
         btnDelete.setDisable(addingItem || !(thisValueBean.canDelete()));
      } catch (GNDBException exDB) {
         PanicHandler.panic(exDB);
      }

      Platform.runLater(() -> {
         // Must wait until showing to set focus
         parentWildlifeSpecies.requestFocus();
      });

      LOGGER.traceExit(message);
   }

   @Override
   public void setLoadSplit(Consumer<Node> loadSplit) {
      this.loadSplit = loadSplit;
   }

   @Override
   public void setClearSplit(Consumer<Node> clearSplit) {
      this.clearSplit = clearSplit;
   }

   @Override
   public void setLoadTab(BiConsumer<String, Node> loadTab) {
      this.loadTab = loadTab;
   }

   @Override
   public void setClearTab(Consumer<Node> clearTab) {
      this.clearTab = clearTab;
   }

   @Override
   public void clearUpOnClose(Event aWindowEvent) {
      if (isCancelDenied()) {
         // Consuming the close event keeps the window open when the canceller refuses to discard
         // pending changes.
         aWindowEvent.consume();
      } else {
         thisValueBean.cancelEdit();
      }
   }

   @FXML
   private void btnCancelOnAction(ActionEvent anEvent) {
      final EntryMessage message = LOGGER.traceEntry("btnCancelOnAction()");
      if (thisValueBean == null) {
         LOGGER.debug("thisValueBean is null");
      } else {
         if (isCancelDenied()) {
            return;
         }
         thisValueBean.cancelEdit();
         clearTab.accept(this);
      }
      LOGGER.traceExit(message);
   }

   private boolean isCancelDenied() {
      // When the bean has nothing to save the cancel goes ahead without a prompt; otherwise the
      // canceller's answer is used, true meaning stay.
      if (thisValueBean.needSave()) {
         return new NotebookEditorCanceller<WildlifeBean>(resources).isCancelDenied(thisValueBean);
      }
      return false;
   }

   @FXML
   private void btnDeleteOnAction(ActionEvent anEvent) {
      final EntryMessage message = LOGGER.traceEntry("btnDeleteOnAction()");
      if (thisValueBean == null) {
         LOGGER.debug("thisValueBean is null");
      } else {
         if (new NotebookBeanDeleter<WildlifeBean>(resources).deleteItemImpl(thisValueBean)) {
            // Each deletion sets a brand-new Object, which always differs from the old value and
            // so always notifies listeners.
            deletedBeanProperty().setValue(new Object());
            clearTab.accept(this);
         }
      }
      LOGGER.traceExit(message);
   }

   @FXML
   private void btnSaveOnAction(ActionEvent anEvent) {
      final EntryMessage message = LOGGER.traceEntry("btnSaveOnAction()");
      if (thisValueBean == null) {
         LOGGER.debug("thisValueBean is null");
      } else {
         try {
            thisValueBean.save();
         } catch (GNDBException exDB) {
            PanicHandler.panic(exDB);
         }
         // The opener's listeners receive the saved bean before the editor tab is removed.
         newBeanProperty().setValue(thisValueBean);
         clearTab.accept(this);
      }
      LOGGER.traceExit(message);
   }

   SimpleObjectProperty<WildlifeBean> newBeanProperty() {
      // Built lazily on first call and reused afterwards, so listeners can be attached before or
      // after the editor is shown.
      if (newBean == null) {
         newBean = new SimpleObjectProperty<WildlifeBean>();
      }
      return newBean;
   }

   SimpleObjectProperty<Object> deletedBeanProperty() {
      if (deletedBean == null) {
         deletedBean = new SimpleObjectProperty<Object>();
      }
      return deletedBean;
   }
}
