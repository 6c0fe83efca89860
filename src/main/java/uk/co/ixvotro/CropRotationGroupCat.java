/*
 * Shows every stored crop rotation group in an editable table, with columns for name, description,
 * following group and comments. The constructor loads the FXML with this object as both root and
 * controller, so the annotated fields are injected and initialize runs before construction
 * finishes. Initialize fetches the groups, wires the cell factories and sizes the name columns.
 * The add, change and delete buttons delegate to the matching context-menu handlers, and adding
 * ends by starting an edit of the new row's name. Before the context menu shows, delete is
 * disabled unless the selected group reports it can be deleted.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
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

import uk.co.ixvotro.fxbean.CropRotationGroupBean;
import uk.co.ixvotro.spi.GNDBException;

public class CropRotationGroupCat extends AnchorPane implements INotebookLoadable {

    private static final Logger LOGGER = LogManager.getLogger();
    @FXML
    private ResourceBundle resources; // value injected by FXMLLoader
    @FXML //  fx:id="tblCatalogue"
    private TableView<CropRotationGroupBean> tblCatalogue; // Value injected by FXMLLoader
    @FXML //  fx:id="colName"
    private TableColumn<CropRotationGroupBean, String> colName; // Value injected by FXMLLoader
    @FXML //  fx:id="colDescription"
    private TableColumn<CropRotationGroupBean, String> colDescription; // Value injected by FXMLLoader
    @FXML //  fx:id="colFollowedBy"
    private TableColumn<CropRotationGroupBean, String> colFollowedBy; // Value injected by FXMLLoader
    @FXML //  fx:id="colComment"
    private TableColumn<CropRotationGroupBean, CropRotationGroupBean> colComment; // Value injected by FXMLLoader
    @FXML //  fx:id="ctxmnuDelete"
    private MenuItem ctxmnuDelete; // Value injected by FXMLLoader
    /**
     * These four callbacks arrive through the INotebookLoadable setters and are only stored by
     * this class.
     */
    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;

    CropRotationGroupCat() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/CropRotationGroupCat.fxml"), ResourceBundle.getBundle("notebook"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            // Loading injects the FXML fields and calls initialize; an IOException is rethrown
            // unchecked, so a missing or broken layout makes construction fail.
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @FXML
    private void initialize() {
        EntryMessage entry = LOGGER.traceEntry("initialize()");
        // Starts as an empty list so that, if the fetch fails and PanicHandler.panic returns, the
        // table is filled with no rows rather than a null list.
        List<CropRotationGroupBean> crgs = FXCollections.emptyObservableList();
        try {
            crgs = CropRotationGroupBean.fetchAll();
        } catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        tblCatalogue.setColumnResizePolicy(NotebookResizer.using(tblCatalogue));
        colName.setCellFactory(TextFieldTableCell.forTableColumn());
        colName.setCellValueFactory((TableColumn.CellDataFeatures<CropRotationGroupBean, String> features) -> features.getValue().nameProperty());
        colFollowedBy.setCellValueFactory((TableColumn.CellDataFeatures<CropRotationGroupBean, String> features) -> {
            // A group added here and not yet saved has no stored group to follow it, so its cell
            // stays empty.
            if (features.getValue().isNew()) return null;
            return features.getValue().subsequentCropGroupProperty().getValue().nameProperty();
        });
        colDescription.setCellFactory(TextFieldTableCell.forTableColumn());
        colDescription.setCellValueFactory((TableColumn.CellDataFeatures<CropRotationGroupBean, String> features) -> features.getValue().descriptionProperty());
        // The comment column's value is the whole row bean, wrapped in a new property on each
        // call, so its cell receives the group itself rather than a single field.
        colComment.setCellValueFactory((TableColumn.CellDataFeatures<CropRotationGroupBean, CropRotationGroupBean> f) ->
        {
            return new SimpleObjectProperty(f.getValue());
        }
        );
        colComment.setCellFactory(column -> {
            return new EditorCommentTableCell(resources);
        });

        tblCatalogue.getItems().setAll(crgs);
        // Selecting index 0 gives Change and Delete a row to act on at once; on an empty table no
        // row becomes selected.
        tblCatalogue.getSelectionModel().select(0);

        // The focus request is deferred until the current event has been handled instead of being
        // made while the pane is still being built.
        Platform.runLater(() -> tblCatalogue.requestFocus());
        // Widths are measured only for 1 to 49 groups; for example, a header 40 px wide and a
        // longest name of 72 px give 82 px once padding is added.
        if ((!crgs.isEmpty()) && crgs.size() < 50) {
            double prefWidth = new Text(colName.getText()).getLayoutBounds().getWidth();

            for (CropRotationGroupBean crg : crgs) {
                Text temp = new Text(crg.getName());
                double width = temp.getLayoutBounds().getWidth();
                if (width > prefWidth) {
                    prefWidth = width;
                }
            }

            // add some padding
            prefWidth += 10;
            // Both columns get the same width because the followed-by column also shows group
            // names.
            colName.setPrefWidth(prefWidth);
            colFollowedBy.setPrefWidth(prefWidth);
        }
        LOGGER.traceExit(entry);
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
        EntryMessage entry = LOGGER.traceEntry("ctxmnuOnShowing()");
        CropRotationGroupBean value = tblCatalogue.getSelectionModel().selectedItemProperty().get();
        try {
            // Delete stays disabled when nothing is selected or canDelete is false; if canDelete
            // throws, the panic handler is called and the item's disabled state is left as it was.
            ctxmnuDelete.setDisable(value == null || !value.canDelete());
        } catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        LOGGER.traceExit(entry);
    }

    @FXML
    private void btnAddOnAction(ActionEvent ae) {
        ctxmnuAddOnAction(ae);
    }

    @FXML
    private void btnChangeOnAction(ActionEvent ae) {
        ctxmnuChangeOnAction(ae);
    }

    @FXML
    private void btnDeleteOnAction(ActionEvent ae) {
        ctxmnuDeleteOnAction(ae);
    }

    @FXML
    private void ctxmnuAddOnAction(ActionEvent ae) {
        EntryMessage entry = LOGGER.traceEntry("ctxmnuAddOnAction()");
        CropRotationGroupBean crg = new CropRotationGroupBean();
        // The new group is saved as soon as its name is one that can be saved; until then it is
        // only a row in the table.
        crg.nameProperty().addListener((observable, oldName, newName) -> {
            if (crg.isNew() && crg.canSave()) {
                try {
                    crg.save();
                } catch (GNDBException e) {
                    PanicHandler.panic(e);
                }
            }
        });
        tblCatalogue.getItems().add(crg);
        tblCatalogue.getSelectionModel().select(crg);
        tblCatalogue.scrollTo(crg);
        // The new row's cell must be laid out before its name can take the focus for editing.
        tblCatalogue.layout();
        // The new row is now the selected one, so the change handler opens its name cell for
        // editing. A committed name then fires the listener above.
        ctxmnuChangeOnAction(ae);
        LOGGER.traceExit(entry);
    }

    @FXML
    private void ctxmnuChangeOnAction(ActionEvent ae) {
        EntryMessage entry = LOGGER.traceEntry("ctxmnuChangeOnAction()");
        // The table takes focus first, so the edit starts in the focused control.
        tblCatalogue.requestFocus();
        // The name column uses TextFieldTableCell, so a commit writes into nameProperty of the
        // selected group.
        tblCatalogue.edit(tblCatalogue.getSelectionModel().getSelectedIndex(), colName);
        LOGGER.traceExit(entry);
    }

    @FXML
    private void ctxmnuDeleteOnAction(ActionEvent ae) {
        EntryMessage entry = LOGGER.traceEntry("ctxmnuDeleteOnAction()");
        CropRotationGroupBean crg = tblCatalogue.getSelectionModel().getSelectedItem();
        // The row is removed only when deleteItemImpl returns true; otherwise the table is left
        // unchanged.
        if (new NotebookBeanDeleter<CropRotationGroupBean>(resources).deleteItemImpl(crg)) {
            tblCatalogue.getItems().remove(crg);
        }
        LOGGER.traceExit(entry);
    }

}
