/*
 * Shows every wildlife species in an editable table and lets the user add, change or delete
 * entries. initialize loads the list, sets up name, description and comment columns, appends a
 * blank row wired to a CatalogueNotebookBeanAdder, and keeps the Change and Delete buttons in step
 * with the selection. Add and Change open a WildlifeSpeciesEditor in a tab through loadTab, so
 * setLoadTab must be called first; listeners on that editor's newBeanProperty or
 * deletedBeanProperty then add or remove rows here. Buttons and context-menu items share the same
 * handlers.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.WildlifeSpeciesBean;
import uk.co.ixvotro.spi.GNDBException;

final class WildlifeSpeciesCat extends AnchorPane implements INotebookLoadable {
   private static final Logger LOGGER = LogManager.getLogger();
   @FXML
   private ResourceBundle resources;
   @FXML
   private TableView<WildlifeSpeciesBean> tblCatalogue;
   @FXML
   private TableColumn<WildlifeSpeciesBean, String> colName;
   @FXML
   private TableColumn<WildlifeSpeciesBean, String> colDescription;
   @FXML
   private TableColumn<WildlifeSpeciesBean, WildlifeSpeciesBean> colComment;
   @FXML
   private Button btnChange;
   @FXML
   private Button btnDelete;
   @FXML
   private MenuItem ctxmnuDelete;
   private Consumer<Node> loadSplit;
   private Consumer<Node> clearSplit;
   private BiConsumer<String, Node> loadTab;
   private Consumer<Node> clearTab;

   WildlifeSpeciesCat() {
      FXMLLoader myLoader = new FXMLLoader(getClass().getResource("/fxml/WildlifeSpeciesCat.fxml"),
            ResourceBundle.getBundle("notebook"));
      myLoader.setRoot(this);
      myLoader.setController(this);
      try {
         myLoader.load();
      } catch (IOException exIO) {
         throw new RuntimeException(exIO);
      }
   }

   @FXML
   private void initialize() {
      final EntryMessage message = LOGGER.traceEntry("initialize()");
      // Starts empty so the table still has a list to show if fetchAll throws and the panic
      // handler returns.
      ObservableList<WildlifeSpeciesBean> speciesList = FXCollections.emptyObservableList();
      try {
         speciesList = WildlifeSpeciesBean.fetchAll();
      } catch (GNDBException exDB) {
         PanicHandler.panic(exDB);
      }

      tblCatalogue.setColumnResizePolicy(NotebookResizer.<WildlifeSpeciesBean> using(tblCatalogue));

      colName.setCellFactory(TextFieldTableCell.forTableColumn());
      colName.setCellValueFactory(aCellData -> aCellData.getValue().nameProperty());

      colDescription.setCellFactory(TextFieldTableCell.forTableColumn());
      colDescription.setCellValueFactory(aCellData -> aCellData.getValue().descriptionProperty());

      // The comment column's value is the whole row bean, so each EditorCommentTableCell gets the
      // bean itself rather than one of its properties.
      colComment.setCellValueFactory(new Callback<CellDataFeatures<WildlifeSpeciesBean, WildlifeSpeciesBean>, ObservableValue<WildlifeSpeciesBean>>() {
         @Override
         public ObservableValue<WildlifeSpeciesBean> call(
               TableColumn.CellDataFeatures<WildlifeSpeciesBean, WildlifeSpeciesBean> aCellData) {
            return new SimpleObjectProperty<WildlifeSpeciesBean>(aCellData.getValue());
         }
      });
      colComment.setCellFactory(new Callback<TableColumn<WildlifeSpeciesBean, WildlifeSpeciesBean>, TableCell<WildlifeSpeciesBean, WildlifeSpeciesBean>>() {
         @Override
         public TableCell<WildlifeSpeciesBean, WildlifeSpeciesBean> call(
               TableColumn<WildlifeSpeciesBean, WildlifeSpeciesBean> aColumn) {
            return new EditorCommentTableCell<WildlifeSpeciesBean>(resources);
         }
      });

      // Name is the table's sort column, which is why calling sort() after an add puts the new row
      // in name order.
      tblCatalogue.getSortOrder().add(colName);
      // Null or blank names sort after real ones: comparing "" with "Fox" returns 1, so the blank
      // row stays at the bottom.
      colName.setComparator((l, r) -> {
         if (l == null || l.isBlank()) {
            return 1;
         }
         if (r == null || r.isBlank()) {
            return -1;
         }
         return l.compareTo(r);
      });
      tblCatalogue.getItems().setAll(speciesList);
      // The adder is given the table, a factory for new beans and the name accessor, and is
      // registered on the blank row's name so editing that name is passed to it.
      CatalogueNotebookBeanAdder<WildlifeSpeciesBean> adder = new CatalogueNotebookBeanAdder<WildlifeSpeciesBean>(
            tblCatalogue, WildlifeSpeciesBean::new, item -> item.nameProperty());
      WildlifeSpeciesBean dummyItem = new WildlifeSpeciesBean();
      dummyItem.nameProperty().addListener(adder);
      tblCatalogue.getItems().add(dummyItem);

      btnChange.disableProperty().bind(tblCatalogue.getSelectionModel().selectedItemProperty().isNull());
      // Delete starts disabled because the listener below only reacts to selection changes;
      // select(0) then fires it for the first row.
      btnDelete.setDisable(true);
      tblCatalogue.getSelectionModel().selectedItemProperty()
            .addListener((aSpecies, anOldSpecies, aNewSpecies) -> {
               try {
                  // Delete is enabled only for a selected species whose canDelete is true; a
                  // database error goes to the panic handler.
                  btnDelete.setDisable(aNewSpecies == null || !(aNewSpecies.canDelete()));
               } catch (GNDBException exDB) {
                  PanicHandler.panic(exDB);
               }
            });

      // With an empty list the first row is the blank row, so that is what gets selected.
      tblCatalogue.getSelectionModel().select(0);

      Platform.runLater(() -> {
         // Must wait until showing to set focus
         tblCatalogue.requestFocus();
      });

      // Fit the name column to its content when the list is small
      if (!speciesList.isEmpty() && speciesList.size() < 50) {
         double myMaxWidth = new Text(colName.getText()).getLayoutBounds().getWidth() + 12;
         for (WildlifeSpeciesBean mySpecies : speciesList) {
            double myFieldWidth = new Text(mySpecies.getName()).getLayoutBounds().getWidth();
            if (myFieldWidth > myMaxWidth) {
               myMaxWidth = myFieldWidth;
            }
         }
         colName.setPrefWidth(myMaxWidth + 10);
      }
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

   @FXML
   private void ctxmnuOnShowing(WindowEvent anEvent) {
      final EntryMessage message = LOGGER.traceEntry("ctxmnuOnShowing()");
      WildlifeSpeciesBean mySpecies = tblCatalogue.getSelectionModel().selectedItemProperty().get();
      try {
         // Checked each time the menu opens, because whether the selected species can be deleted
         // may have changed since it was selected.
         ctxmnuDelete.setDisable(mySpecies == null || !mySpecies.canDelete());
      } catch (GNDBException exDB) {
         PanicHandler.panic(exDB);
      }
      LOGGER.traceExit(message);
   }

   @FXML
   private void btnAddOnAction(ActionEvent anEvent) {
      // Each button delegates to its context-menu handler so both paths behave the same.
      ctxmnuAddOnAction(anEvent);
   }

   @FXML
   private void btnChangeOnAction(ActionEvent anEvent) {
      ctxmnuChangeOnAction(anEvent);
   }

   @FXML
   private void btnDeleteOnAction(ActionEvent anEvent) {
      ctxmnuDeleteOnAction(anEvent);
   }

   @FXML
   private void ctxmnuAddOnAction(ActionEvent anEvent) {
      final EntryMessage message = LOGGER.traceEntry("ctxmnuAddOnAction()");
      WildlifeSpeciesEditor fResult = new WildlifeSpeciesEditor();
      loadTab.accept(resources.getString("tab.wildlifespecies"), fResult);
      // The listener adds the saved species to this table and re-sorts so it takes its place by
      // name.
      fResult.newBeanProperty()
            .addListener((ChangeListener<WildlifeSpeciesBean>) (anObservable, oldSpecies, aNewSpecies) -> {
               tblCatalogue.getItems().add(aNewSpecies);
               tblCatalogue.sort();
            });
      LOGGER.traceExit(message);
   }

   @FXML
   private void ctxmnuChangeOnAction(ActionEvent anEvent) {
      final EntryMessage message = LOGGER.traceEntry("ctxmnuChangeOnAction()");
      WildlifeSpeciesBean mySpecies = tblCatalogue.getSelectionModel().selectedItemProperty().get();
      if (mySpecies == null) {
         LOGGER.debug("thisValueBean is null");
      } else {
         WildlifeSpeciesEditor fResult = new WildlifeSpeciesEditor(mySpecies);
         loadTab.accept(resources.getString("tab.wildlifespecies"), fResult);
         // Only deletion is listened for: edits made in the editor change the shared bean, which
         // the table already holds.
         fResult.deletedBeanProperty()
               .addListener((ChangeListener<Object>) (
                     anObservable, oldValue, newValue) -> tblCatalogue.getItems().remove(mySpecies));
      }
      LOGGER.traceExit(message);
   }

   @FXML
   private void ctxmnuDeleteOnAction(ActionEvent anEvent) {
      final EntryMessage message = LOGGER.traceEntry("ctxmnuDeleteOnAction()");
      WildlifeSpeciesBean mySpecies = tblCatalogue.getSelectionModel().selectedItemProperty().get();
      if (mySpecies == null) {
         LOGGER.debug("thisValueBean is null");
      } else {
         // The row is removed only when the deleter reports success; a refused or failed delete
         // leaves the table unchanged.
         if (new NotebookBeanDeleter<WildlifeSpeciesBean>(resources).deleteItemImpl(mySpecies)) {
            tblCatalogue.getItems().remove(mySpecies);
         }
      }
      LOGGER.traceExit(message);
   }
}
