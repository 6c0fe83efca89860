/*
 * A catalogue pane lists every affliction class in a table whose name and description are edited
 * in place. The pane loads its own FXML with itself as root and controller. initialize fetches the
 * beans, sets up the cells, and enables Change and Delete from the selection and from each bean's
 * canDelete check. Add and Change open an AfflictionClassEditor in a tab through the host's
 * loadTab callback. The pane keeps its rows in step by listening to that editor's newBean and
 * deletedBean properties. Any GNDBException is passed to PanicHandler.panic.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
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

import uk.co.ixvotro.fxbean.AfflictionClassBean;
import uk.co.ixvotro.spi.GNDBException;

final class AfflictionClassCat extends AnchorPane implements INotebookLoadable {

  private static final Logger LOGGER = LogManager.getLogger();

  // <editor-fold defaultstate="collapsed" desc="FXML binding">
  @FXML
  private ResourceBundle resources;

  @FXML
  private TableView<AfflictionClassBean> tblCatalogue;

  @FXML
  private TableColumn<AfflictionClassBean, String> colName;

  @FXML
  private TableColumn<AfflictionClassBean, String> colDescription;

  @FXML
  private TableColumn<AfflictionClassBean, AfflictionClassBean> colComment;

  @FXML
  private Button btnChange;

  @FXML
  private Button btnDelete;

  @FXML
  private MenuItem ctxmnuDelete;
  // </editor-fold>

  private Consumer<Node> loadSplit;
  private Consumer<Node> clearSplit;
  /**
   * Add and Change hand their editor to loadTab, so the host must inject it through setLoadTab
   * before either action runs.
   */
  private BiConsumer<String, Node> loadTab;
  private Consumer<Node> clearTab;

  AfflictionClassCat() {
    // The notebook bundle becomes the injected resources field, which supplies the tab titles and
    // alert texts used below.
    FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/AfflictionClassCat.fxml"), ResourceBundle.getBundle("notebook"));
    loader.setRoot(this);
    loader.setController(this);
    try {
      loader.load();
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  @FXML
  private void initialize() {
    EntryMessage ENTRYLOGGING = LOGGER.traceEntry("initialize()");

    // The list starts empty rather than null, so if fetchAll fails and panic returns, setAll and
    // the width loop below still work on a valid list.
    ObservableList<AfflictionClassBean> catalogueList = FXCollections.emptyObservableList();
    // ensure loading the catalogue table does not NPE
    try {
      catalogueList = AfflictionClassBean.fetchAll();
    } catch (GNDBException ex) {
      PanicHandler.panic(ex);
    }

    tblCatalogue.setColumnResizePolicy(NotebookResizer.using(tblCatalogue));

    // name and description are editable
    colName.setCellFactory(TextFieldTableCell.forTableColumn());
    // The cell value is the bean's own name property, so when that property is writable the
    // column's default commit handler writes a finished cell edit straight into the bean.
    colName.setCellValueFactory(features -> features.getValue().nameProperty());

    colDescription.setCellFactory(TextFieldTableCell.forTableColumn());
    colDescription.setCellValueFactory(features -> features.getValue().descriptionProperty());

    // comment is not editable directly
    colComment.setCellValueFactory(features -> new SimpleObjectProperty<>(features.getValue()));
    // The comment column gets the whole bean in a fresh wrapper property, so the comment cell can
    // reach the bean itself and not a single string.
    colComment.setCellFactory(cell -> new EditorCommentTableCell<>(resources));

    tblCatalogue.getItems().setAll(catalogueList);

    // disable Change button if no selection
    btnChange.disableProperty().bind(tblCatalogue.getSelectionModel().selectedItemProperty().isNull());

    // disable Delete button if no selection or item cannot be deleted
    btnDelete.setDisable(true);
    // Delete starts disabled because this listener runs only when the selection changes. canDelete
    // may throw a database exception, so it is checked here on each change rather than in a
    // binding like the one on Change.
    tblCatalogue.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
      try {
        btnDelete.setDisable((newValue == null) || (newValue.canDelete() == false));
      } catch (GNDBException ex) {
        PanicHandler.panic(ex);
      }
    });

    // column formatting
    // Name
    if (catalogueList.size() < 50) {
      // Only lists of under 50 rows are measured. The name column is set to the widest name,
      // measured as an unstyled Text node, plus 10 pixels. For example, names measuring 62 and 80
      // give 90, and an empty list gives 10.
      double nameColWidth = 0;
      for (AfflictionClassBean curBean : catalogueList) {
        String beanName = curBean.getName();
        double textWidth = new Text(beanName).getLayoutBounds().getWidth();
        if (textWidth > nameColWidth) {
          nameColWidth = textWidth;
        }
      }
      colName.setPrefWidth(nameColWidth + 10);
    }

    LOGGER.traceExit(ENTRYLOGGING);
  }

  // <editor-fold defaultstate="collapsed" desc="INotebookLoadable implementation">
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
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="FXML event handlers">
  @FXML
  private void ctxmnuOnShowing(WindowEvent event) {
    EntryMessage ENTRYLOGGING = LOGGER.traceEntry("ctxmnuOnShowing()");

    // The context menu item is not bound to the selection, so the Delete rule is checked again
    // each time the menu shows.
    AfflictionClassBean thisValueBean = tblCatalogue.getSelectionModel().selectedItemProperty().get();

    try {
      ctxmnuDelete.setDisable(thisValueBean == null || thisValueBean.canDelete() == false);
    } catch (GNDBException ex) {
      PanicHandler.panic(ex);
    }

    LOGGER.traceExit(ENTRYLOGGING);
  }

  @FXML
  private void btnAddOnAction(ActionEvent event) {
    // The toolbar buttons call the context-menu handlers, so both routes share one code path.
    ctxmnuAddOnAction(event);
  }

  @FXML
  private void btnChangeOnAction(ActionEvent event) {
    ctxmnuChangeOnAction(event);
  }

  @FXML
  private void btnDeleteOnAction(ActionEvent event) {
    ctxmnuDeleteOnAction(event);
  }

  @FXML
  private void ctxmnuAddOnAction(ActionEvent event) {
    EntryMessage ENTRYLOGGING = LOGGER.traceEntry("ctxmnuAddOnAction()");

    // An editor built with no bean works on a fresh one; when its Save publishes through newBean,
    // this listener appends that bean as a new row.
    AfflictionClassEditor acEditor = new AfflictionClassEditor();
    loadTab.accept(resources.getString("tab.afflictionclass"), acEditor);
    acEditor.newBeanProperty().addListener((observable, oldBean, newBean) -> {
      tblCatalogue.getItems().add(newBean);
    });

    LOGGER.traceExit(ENTRYLOGGING);
  }

  @FXML
  private void ctxmnuChangeOnAction(ActionEvent event) {
    EntryMessage ENTRYLOGGING = LOGGER.traceEntry("ctxmnuChangeOnAction()");

    AfflictionClassBean thisValueBean = tblCatalogue.getSelectionModel().selectedItemProperty().get();
    // The context menu can fire with no row selected, so a null selection is only logged.
    if (thisValueBean == null) {
      LOGGER.debug("thisValueBean is null");
    } else {
      // The editor works on the same bean instance the row shows, so saved name and description
      // changes reach the row through its bound properties; only a deletion needs a listener, to
      // drop the row.
      AfflictionClassEditor acEditor = new AfflictionClassEditor(thisValueBean);
      loadTab.accept(resources.getString("tab.afflictionclass"), acEditor);
      acEditor.deletedBeanProperty().addListener((observable, oldBean, newBean) -> {
        tblCatalogue.getItems().remove(thisValueBean);
      });
    }

    LOGGER.traceExit(ENTRYLOGGING);
  }

  @FXML
  private void ctxmnuDeleteOnAction(ActionEvent event) {
    EntryMessage ENTRYLOGGING = LOGGER.traceEntry("ctxmnuDeleteOnAction()");

    AfflictionClassBean thisValueBean = tblCatalogue.getSelectionModel().selectedItemProperty().get();
    if (thisValueBean == null) {
      LOGGER.debug("thisValueBean is null");
    } else {
      // The flag defaults to false, so if canDelete fails and panic returns, the user sees the
      // cannot-delete message rather than a deletion.
      boolean deletable = false;
      try {
        deletable = thisValueBean.canDelete();
      } catch (GNDBException ex) {
        PanicHandler.panic(ex);
      }
      if (!deletable) {
        Alert dlgCannotDelete = new Alert(Alert.AlertType.INFORMATION, resources.getString("alert.cannotdelete"), ButtonType.OK);
        dlgCannotDelete.showAndWait();
      } else {
        Alert dlgConfirmDelete = new Alert(Alert.AlertType.CONFIRMATION, resources.getString("alert.confirmdelete"), ButtonType.NO, ButtonType.YES);

        Optional<ButtonType> result = dlgConfirmDelete.showAndWait();
        LOGGER.debug("after delete dialog: result:{}, result.get:{}", result, result.get());

        // Only an explicit YES deletes; NO or closing the dialog leaves both the bean and the row
        // as they were.
        if (result.isPresent() && result.get() == ButtonType.YES) {
          LOGGER.debug("after delete confirmed");
          try {
            thisValueBean.delete();
          } catch (GNDBException ex) {
            PanicHandler.panic(ex);
          }
          // This path does not go through an editor's deletedBean signal, so the row is removed
          // here directly.
          tblCatalogue.getItems().remove(thisValueBean);
        }
      }
    }

    LOGGER.traceExit(ENTRYLOGGING);
  }
  // </editor-fold>

}
