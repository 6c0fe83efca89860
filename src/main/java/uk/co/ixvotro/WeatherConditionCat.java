/*
 * Builds a catalogue pane from FXML that lists every weather condition bean in an editable table,
 * with name, description and comment columns and a blank trailing row for adding items inline. The
 * add and change actions open a WeatherConditionEditor in a new tab through the loadTab callback
 * and then listen to the editor's properties to add or remove table rows. The delete action
 * removes the selected row directly. The host must call setLoadTab before either add or change is
 * used, because both call it without a null check.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.WeatherConditionBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * Edit weather condition type catalogue.
 */
final class WeatherConditionCat extends AnchorPane implements INotebookLoadable {

  private static final Logger LOGGER = LogManager.getLogger();

  @FXML private ResourceBundle resources;

  @FXML private TableView<WeatherConditionBean> tblCatalogue;
  @FXML private TableColumn<WeatherConditionBean,String> colName;
  @FXML private TableColumn<WeatherConditionBean,String> colDescription;
  /**
   * The cell value is the whole row bean, so each comment cell can reach that bean's comments.
   */
  @FXML private TableColumn<WeatherConditionBean,WeatherConditionBean> colComment;

  @FXML private Button btnChange;
  @FXML private Button btnDelete;

  @FXML private MenuItem ctxmnuDelete;

  /**
   * Callbacks supplied by the host notebook; of these four, only loadTab is used here.
   */
  private Consumer<Node> loadSplit;
  private Consumer<Node> clearSplit;
  private BiConsumer<String,Node> loadTab;
  private Consumer<Node> clearTab;

  WeatherConditionCat () {
    // The pane is both the FXML root and its controller, so load() injects the @FXML fields and
    // runs initialize() before the constructor returns.
    FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/WeatherConditionCat.fxml"), ResourceBundle.getBundle("notebook"));
    loader.setRoot(this);
    loader.setController(this);

    try {
      loader.load();
    } catch (IOException ex) {
      // A missing or unreadable FXML file makes construction fail with an unchecked exception.
      throw new RuntimeException(ex);
    }
  }

  @FXML
  private void initialize () {
    EntryMessage em = LOGGER.traceEntry("initialize()");

    // The empty list is what the table is filled with if fetchAll fails and the panic handler
    // returns.
    ObservableList<WeatherConditionBean> catalogue = FXCollections.emptyObservableList();

    try {
      catalogue = WeatherConditionBean.fetchAll();
    } catch (GNDBException gndbex) {
      PanicHandler.panic(gndbex);
    }

    tblCatalogue.setColumnResizePolicy(NotebookResizer.using(tblCatalogue));

    colName.setCellFactory(TextFieldTableCell.forTableColumn());
    colName.setCellValueFactory(features -> features.getValue().nameProperty());
    colDescription.setCellFactory(TextFieldTableCell.forTableColumn());
    colDescription.setCellValueFactory(features -> features.getValue().descriptionProperty());
    // The cell value wraps the bean itself rather than one of its properties, which
    // EditorCommentTableCell needs.
    colComment.setCellValueFactory(features -> new SimpleObjectProperty<>(features.getValue()));
    colComment.setCellFactory(column -> new EditorCommentTableCell<>(resources));

    tblCatalogue.getSortOrder().add(colName);
    // Null or blank names sort after real ones, so the blank adder row stays last; for example,
    // comparing "" with "Rain" returns 1.
    colName.setComparator((str1,str2) -> {if (str1 == null || str1.isBlank()) return 1; else if (str2 == null || str2.isBlank()) return -1; else return str1.compareTo(str2);});

    tblCatalogue.getItems().setAll(catalogue);

    // Put an empty row at the end for adding a new item
    CatalogueNotebookBeanAdder<WeatherConditionBean> adderHelper = new CatalogueNotebookBeanAdder<>(tblCatalogue, WeatherConditionBean::new, item -> item.nameProperty());
    // The blank bean sits as the last row, and edits to its name are reported to adderHelper,
    // which holds the table, a bean factory and the name accessor.
    WeatherConditionBean newBean = new WeatherConditionBean();
    newBean.nameProperty().addListener(adderHelper);
    tblCatalogue.getItems().add(newBean);

    // Any selection enables Change, including the blank adder row.
    btnChange.disableProperty().bind(tblCatalogue.getSelectionModel().selectedItemProperty().isNull());

    // Delete is only enabled for a selected item which can be deleted
    btnDelete.setDisable(true);
    tblCatalogue.getSelectionModel().selectedItemProperty().addListener((ov,oldValue,newValue) -> {
        try {
          // canDelete may query the store, so it can throw and is handled by the panic handler.
          btnDelete.setDisable(newValue == null || !newValue.canDelete());
        } catch (GNDBException gndbex) {
          PanicHandler.panic(gndbex);
        }
      });

    // Select and highlight the top item
    tblCatalogue.getSelectionModel().select(0);

    // Set focus on the table once the pane is shown
    Platform.runLater(() -> tblCatalogue.requestFocus());

    // Fix the Name column width for short lists
    if (!catalogue.isEmpty() && catalogue.size() < 50) {
      // Minimum width is the header text width plus 12 pixels
      double minimumWidth = new Text(colName.getText()).getLayoutBounds().getWidth() + 12;
      // As an example, a 40-pixel header gives a minimum of 52; names 30 and 70 pixels wide give
      // 70, so the preferred width becomes 80.
      double requiredWidth = minimumWidth;
      for (WeatherConditionBean item: catalogue) {
        double itemWidth = new Text(item.getName()).getLayoutBounds().getWidth();
        if (itemWidth > requiredWidth) requiredWidth = itemWidth;
      }
      colName.setPrefWidth(requiredWidth + 10);   // Allow an extra 10 pixels to be on the safe side
    }

    LOGGER.traceExit(em);
  }

  @Override
  public void setLoadSplit (Consumer<Node> loadSplit) {
    this.loadSplit = loadSplit;
  }

  @Override
  public void setClearSplit (Consumer<Node> clearSplit) {
    this.clearSplit = clearSplit;
  }

  @Override
  public void setLoadTab (BiConsumer<String,Node> loadTab) {
    this.loadTab = loadTab;
  }

  @Override
  public void setClearTab (Consumer<Node> clearTab) {
    this.clearTab = clearTab;
  }

  @FXML
  private void ctxmnuOnShowing (WindowEvent ev) {
    EntryMessage em = LOGGER.traceEntry("ctxmnuOnShowing()");

    // Deletability is rechecked each time the menu opens, using the same rule as the Delete
    // button.
    WeatherConditionBean tableModel = tblCatalogue.getSelectionModel().selectedItemProperty().get();
    try {
      ctxmnuDelete.setDisable(tableModel == null || !tableModel.canDelete());
    } catch (GNDBException gndbex) {
      PanicHandler.panic(gndbex);
    }

    LOGGER.traceExit(em);
  }

  @FXML
  private void btnAddOnAction (ActionEvent ev) {
    // The three buttons delegate to the context-menu handlers, so both routes share one
    // implementation.
    ctxmnuAddOnAction(ev);
  }


  @FXML
  private void btnChangeOnAction (ActionEvent ev) {
    ctxmnuChangeOnAction(ev);
  }

  @FXML
  private void btnDeleteOnAction (ActionEvent ev) {
    ctxmnuDeleteOnAction(ev);
  }

  @FXML
  private void ctxmnuAddOnAction (ActionEvent ev) {
    EntryMessage em = LOGGER.traceEntry("ctxmnuAddOnAction()");

    WeatherConditionEditor editor = new WeatherConditionEditor();
    // This opens a blank editor, and loadTab must already be set or the call throws.
    loadTab.accept(resources.getString("tab.weathercondition"), editor);

    // When a new bean is created and registered, add it to the table and sort
    editor.newBeanProperty().addListener((ov,oldValue,newValue) -> {
        // This fires when the editor saves and sets its newBean property; sorting reapplies the
        // name order so the blank row stays last.
        tblCatalogue.getItems().add(newValue);
        tblCatalogue.sort();
      });


    LOGGER.traceExit(em);
  }

  @FXML
  private void ctxmnuChangeOnAction (ActionEvent ev) {
    EntryMessage em = LOGGER.traceEntry("ctxmnuChangeOnAction()");

    WeatherConditionBean thisValueBean = tblCatalogue.getSelectionModel().selectedItemProperty().get();
    // Nothing is selected, so there is nothing to edit.
    if (thisValueBean == null) {
      LOGGER.debug("thisValueBean is null");
      LOGGER.traceExit(em);
      return;
    }

    WeatherConditionEditor editor = new WeatherConditionEditor(thisValueBean);
    loadTab.accept(resources.getString("tab.weathercondition"), editor);

    // Update table when the bean is deleted in the editor
    editor.deletedBeanProperty().addListener((ov,oldValue,newValue) -> {
        // The editor sets a new Object on each delete, so the change always fires and removes the
        // bean captured when the editor was opened.
        tblCatalogue.getItems().remove(thisValueBean);
      });

    LOGGER.traceExit(em);
  }

  @FXML
  private void ctxmnuDeleteOnAction (ActionEvent ev) {
    EntryMessage em = LOGGER.traceEntry("ctxmnuDeleteOnAction()");

    WeatherConditionBean thisValueBean = tblCatalogue.getSelectionModel().selectedItemProperty().get();
    if (thisValueBean == null) {
      LOGGER.debug("thisValueBean is null");
      LOGGER.traceExit(em);
      return;
    }

    NotebookBeanDeleter<WeatherConditionBean> deleter = new NotebookBeanDeleter<>(resources);
    // The row is removed only when the deleter reports success, so a cancelled or failed delete
    // leaves the table unchanged.
    if (deleter.deleteItemImpl(thisValueBean)) tblCatalogue.getItems().remove(thisValueBean);

    LOGGER.traceExit(em);
  }

}
