/*
 * Lists every groundwork activity in an editable table and lets the user add, change or delete
 * entries. Initialize fills the table from GroundworkActivityBean.fetchAll and configures the
 * columns and sorting. It then appends a blank bean whose name changes go to a
 * CatalogueNotebookBeanAdder, so typing in that row starts a new entry. Buttons and context-menu
 * items share the same handlers. Add and Change open a GroundworkActivityEditor through the
 * loadTab callback and keep the table in step by listening to the editor's newBean and deletedBean
 * properties. The host must supply loadTab through setLoadTab before those actions are used.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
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
import org.apache.logging.log4j.util.Supplier;

import uk.co.ixvotro.fxbean.GroundworkActivityBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * Catalog pane for groundwork activities.
 */
final class GroundworkActivityCat extends AnchorPane
        implements INotebookLoadable {

    private static final Logger LOGGER = LogManager.getLogger();

    @FXML
    private ResourceBundle resources;

    @FXML
    private TableView<GroundworkActivityBean> tblCatalogue;

    @FXML
    private TableColumn<GroundworkActivityBean, String> colName;

    @FXML
    private TableColumn<GroundworkActivityBean, String> colDescription;

    @FXML
    private TableColumn<GroundworkActivityBean, GroundworkActivityBean> colComment;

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

    GroundworkActivityCat() {
        FXMLLoader loader = new FXMLLoader(
                this.getClass().getResource("/fxml/GroundworkActivityCat.fxml"),
                ResourceBundle.getBundle("notebook"));
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException x) {
            throw new RuntimeException(x);
        }
    }

    @FXML
    private void initialize() {
        EntryMessage m = LOGGER.traceEntry("initialize()", new Supplier<?>[0]);
        // Starts as an empty list so that, if fetchAll throws and the panic handler returns, the
        // rest of initialize still has a non-null list.
        ObservableList<GroundworkActivityBean> catalogueContents = FXCollections.emptyObservableList();
        try {
            catalogueContents = GroundworkActivityBean.fetchAll();
        } catch (GNDBException x) {
            PanicHandler.panic(x);
        }
        tblCatalogue.setColumnResizePolicy(NotebookResizer.using(tblCatalogue));

        colName.setCellFactory(TextFieldTableCell.forTableColumn());
        // The bean's own property is returned, so in-cell edits write straight into the bean.
        colName.setCellValueFactory((TableColumn.CellDataFeatures<GroundworkActivityBean, String> features) -> features.getValue().nameProperty());
        colDescription.setCellFactory(TextFieldTableCell.forTableColumn());
        colDescription.setCellValueFactory((TableColumn.CellDataFeatures<GroundworkActivityBean, String> features) -> features.getValue().descriptionProperty());
        // The whole row bean is wrapped as the cell value so the comment cell can reach that
        // bean's comments.
        colComment.setCellValueFactory((TableColumn.CellDataFeatures<GroundworkActivityBean, GroundworkActivityBean> features) -> new SimpleObjectProperty<>(features.getValue()));
        colComment.setCellFactory((TableColumn<GroundworkActivityBean, GroundworkActivityBean> param)
                -> new EditorCommentTableCell<>(resources));
        tblCatalogue.getSortOrder().add(colName);
        // Null or blank names sort after every other name. For example, comparing "" with "Dig"
        // gives 1 and comparing "Dig" with "" gives -1, so the blank entry row sinks to the
        // bottom. Other names use String.compareTo, which is case-sensitive, so "Zap" sorts before
        // "apple".
        colName.setComparator((String o1, String o2) -> {
            if (o1 == null || o1.isBlank()) {
                return 1;
            } else if (o2 == null || o2.isBlank()) {
                return -1;
            } else {
                return o1.compareTo(o2);
            }
        });

        // The rows are copied into the table's own item list, so the placeholder appended below
        // does not alter catalogueContents.
        tblCatalogue.getItems().setAll(catalogueContents);

        // The adder receives the table, a constructor for new beans and a way to reach a bean's
        // name property. It is registered as a listener on the blank row's name, so typing a name
        // there triggers it.
        CatalogueNotebookBeanAdder<GroundworkActivityBean> catalogueAdder
                = new CatalogueNotebookBeanAdder<>(tblCatalogue, GroundworkActivityBean::new, (activityA) -> activityA.nameProperty());
        GroundworkActivityBean newBean = new GroundworkActivityBean();
        newBean.nameProperty().addListener(catalogueAdder);
        tblCatalogue.getItems().add(newBean);

        // Change needs only a selection. Delete also depends on canDelete, which can throw
        // GNDBException, so it is updated by a listener rather than a binding.
        btnChange.disableProperty().bind(tblCatalogue.getSelectionModel().selectedItemProperty().isNull());
        btnDelete.setDisable(true);
        tblCatalogue.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            try {
                btnDelete.setDisable(newValue == null || !newValue.canDelete());
            } catch (GNDBException x) {
                PanicHandler.panic(x);
            }
        });
        // Selects the first row, which is the blank placeholder when nothing was loaded. This
        // fires the listener above and sets the Delete state.
        tblCatalogue.getSelectionModel().select(0);
        Platform.runLater(() -> tblCatalogue.requestFocus());

        // The name column is sized to fit only when 1 to 49 rows were loaded; otherwise it keeps
        // its FXML width. For example, a 40-pixel header gives a starting width of 52. Names
        // measuring 30 and 70 raise that to 70, and the preferred width becomes 80.
        if (!catalogueContents.isEmpty() && catalogueContents.size() < 50) {
            double w = new Text(colName.getText()).getLayoutBounds().getWidth() + 12d;
            for (GroundworkActivityBean b : catalogueContents) {
                double nw = new Text(b.getName()).getLayoutBounds().getWidth();
                if (nw > w) {
                    w = nw;
                }
            }
            colName.setPrefWidth(w + 10d);
        }
        LOGGER.traceExit(m);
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
    private void ctxmnuOnShowing(WindowEvent event) {
        EntryMessage m = LOGGER.traceEntry("ctxmnuOnShowing()", new Supplier<?>[0]);
        GroundworkActivityBean thisValueBean = tblCatalogue.getSelectionModel().selectedItemProperty().get();
        try {
            ctxmnuDelete.setDisable(thisValueBean == null || !thisValueBean.canDelete());
        } catch (GNDBException x) {
            PanicHandler.panic(x);
        }
        LOGGER.traceExit(m);
    }

    @FXML
    private void btnAddOnAction(ActionEvent event) {
        // Each button delegates to its context-menu handler, so both paths behave identically.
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
        EntryMessage m = LOGGER.traceEntry("ctxmnuAddOnAction()", new Supplier<?>[0]);
        // Each Add opens a fresh editor. When that editor publishes a saved bean through
        // newBeanProperty, the bean is added to the table and the table is re-sorted by its sort
        // order.
        GroundworkActivityEditor act = new GroundworkActivityEditor();
        loadTab.accept(resources.getString("tab.groundworkactivity"), act);
        act.newBeanProperty().addListener((ChangeListener<GroundworkActivityBean>) (observable, oldValue, newValue) -> {
            tblCatalogue.getItems().add(newValue);
            tblCatalogue.sort();
        });
        LOGGER.traceExit(m);
    }

    @FXML
    private void ctxmnuChangeOnAction(ActionEvent event) {
        EntryMessage m = LOGGER.traceEntry("ctxmnuChangeOnAction()", new Supplier<?>[0]);
        GroundworkActivityBean thisValueBean = tblCatalogue.getSelectionModel().selectedItemProperty().get();
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(m);
            return;
        }
        GroundworkActivityEditor act = new GroundworkActivityEditor(thisValueBean);
        loadTab.accept(resources.getString("tab.groundworkactivity"), act);
        // The edited bean is already in the table, so only deletion needs handling. The editor
        // signals a deletion by changing deletedBeanProperty, and the row is then removed.
        act.deletedBeanProperty().addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> {
            tblCatalogue.getItems().remove(thisValueBean);
        });
        LOGGER.traceExit(m);
    }

    @FXML
    private void ctxmnuDeleteOnAction(ActionEvent event) {
        EntryMessage m = LOGGER.traceEntry("ctxmnuDeleteOnAction()", new Supplier<?>[0]);
        GroundworkActivityBean thisValueBean = tblCatalogue.getSelectionModel().selectedItemProperty().get();
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(m);
            return;
        }
        NotebookBeanDeleter<GroundworkActivityBean> deleter = new NotebookBeanDeleter<>(resources);
        // The row is removed only when deleteItemImpl reports that the deletion went ahead.
        if (deleter.deleteItemImpl(thisValueBean)) {
            tblCatalogue.getItems().remove(thisValueBean);
        }
        LOGGER.traceExit(m);
    }
}
