/*
 * A JavaFX panel that loads its layout from an FXML file and shows every affliction fetched from
 * the database in a table sorted by name. The table ends with a blank bean whose name changes go
 * to an adder. The current selection enables or disables the Change and Delete buttons, and the
 * context menu's Delete item is rechecked each time the menu shows. Add and Change open an
 * AfflictionEditor in a tab through the host-supplied loadTab callback, and listeners on the
 * editor write its results back into the table's items. Database errors at any step go to
 * PanicHandler.panic.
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
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.AfflictionBean;
import uk.co.ixvotro.fxbean.AfflictionClassBean;
import uk.co.ixvotro.spi.GNDBException;

final class AfflictionCat extends AnchorPane implements INotebookLoadable {

    private static final Logger LOGGER = LogManager.getLogger();

    @FXML
    private ResourceBundle resources;

    @FXML
    private TableView<AfflictionBean> tblCatalogue;

    @FXML
    private TableColumn<AfflictionBean, AfflictionBean> colAfflictionClass;

    @FXML
    private TableColumn<AfflictionBean, String> colName;

    @FXML
    private TableColumn<AfflictionBean, String> colDescription;

    @FXML
    private TableColumn<AfflictionBean, AfflictionBean> colComment;

    @FXML
    private Button btnChange;

    @FXML
    private Button btnDelete;

    @FXML
    private MenuItem ctxmnuDelete;

    /**
     * Layout callbacks supplied by the host through the INotebookLoadable setters. loadTab must be
     * set before the add or change actions run, because both call it directly.
     */
    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;

    AfflictionCat() {
        // The FXML is loaded with this object as both root and controller, so the @FXML fields are
        // injected here and initialize() runs inside load(). The "notebook" bundle becomes the
        // injected resources.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/AfflictionCat.fxml"), ResourceBundle.getBundle("notebook"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            // The checked IOException is wrapped, so the constructor does not have to declare it.
            throw new RuntimeException(e);
        }
    }

    @FXML
    private void initialize() {
        EntryMessage ENTRY = LOGGER.traceEntry("initialize()");

        // This starts as an empty list, so the table setup below still has a list to use if
        // fetchAll throws.
        ObservableList<AfflictionBean> catalogue = FXCollections.emptyObservableList();
        try {
            catalogue = AfflictionBean.fetchAll();
        } catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        tblCatalogue.setColumnResizePolicy(NotebookResizer.using(tblCatalogue));
        colAfflictionClass.setCellFactory(column -> new AfflictionClassCell());
        // The whole bean is the cell value, so AfflictionClassCell can both read and change its
        // class.
        colAfflictionClass.setCellValueFactory(features -> new SimpleObjectProperty<>(features.getValue()));
        colName.setCellFactory(TextFieldTableCell.forTableColumn());
        colName.setCellValueFactory(features -> features.getValue().nameProperty());
        colDescription.setCellFactory(TextFieldTableCell.forTableColumn());
        colDescription.setCellValueFactory(features -> features.getValue().descriptionProperty());
        colComment.setCellValueFactory(features -> new SimpleObjectProperty<>(features.getValue()));
        // As with the class column, the comment cell receives the whole bean.
        colComment.setCellFactory(column -> new EditorCommentTableCell<>(resources));
        // Sort by name; null or blank names go to the end
        tblCatalogue.getSortOrder().add(colName);
        // For example, ("", "Ash") returns 1, which puts the blank name last, and ("Ash", null)
        // returns -1. Because compareTo compares char values, "Zeta" sorts before "apple".
        colName.setComparator((s, t1) -> {
            if ((s == null) || (s.isBlank()))
                return 1;
            else {
                if ((t1 == null) || (t1.isBlank()))
                    return -1;
                else
                    return s.compareTo(t1);             // Note sorting is case-sensitive, but is locale-independent
            }
        });
        // setAll replaces any items first, and the blank adding bean is appended after the fetched
        // rows.
        tblCatalogue.getItems().setAll(catalogue);
        final CatalogueNotebookBeanAdder<AfflictionBean> adder =
                new CatalogueNotebookBeanAdder<>(tblCatalogue, AfflictionBean::new, AfflictionBean::nameProperty);
        // This blank bean is the entry row. Its empty name puts it at the end under the name
        // comparator, and the adder listens for its name being typed.
        final AfflictionBean addingAfflictionBean = new AfflictionBean();
        addingAfflictionBean.nameProperty().addListener(adder);
        tblCatalogue.getItems().add(addingAfflictionBean);
        // Bindings
        btnChange.disableProperty().bind(tblCatalogue.getSelectionModel().selectedItemProperty().isNull());
        // Delete starts disabled because the listener below fires only on a change of selection.
        btnDelete.setDisable(true);
        tblCatalogue.getSelectionModel().selectedItemProperty().addListener((observableValue, oldBean, t1) -> {
            try {
                btnDelete.setDisable((t1 == null) || (!t1.canDelete()));
            } catch (GNDBException e) {
                PanicHandler.panic(e);
            }
        });
        // Selecting row 0 changes the selection from null, which fires the listener above and sets
        // btnDelete from that row's canDelete(). If the catalogue is empty, row 0 is the blank
        // adding bean.
        tblCatalogue.getSelectionModel().select(0);
        // Platform.runLater queues the focus request, so it runs after this setup has returned.
        Platform.runLater(() -> tblCatalogue.requestFocus());
        // Resize columns
        double maxSpecies = new Text(colName.getText()).getLayoutBounds().getWidth() + 12.d;
        double maxAfflictionClass = new Text(colAfflictionClass.getText()).getLayoutBounds().getWidth() + 12.d;
        for (AfflictionBean bean : catalogue) {
            final double evaluateSpecies = new Text(bean.getName()).getLayoutBounds().getWidth();
            if (evaluateSpecies > maxSpecies)
                maxSpecies = evaluateSpecies;
            // A bean without a class is measured as an empty string, so it never raises the
            // maximum.
            final double evaluateAfflictionClass = new Text(bean.hasAfflictionClass()
                    ? bean.getAfflictionClass().getName()
                    : "").getLayoutBounds().getWidth();
            if (evaluateAfflictionClass > maxAfflictionClass)
                maxAfflictionClass = evaluateAfflictionClass;
        }
        colName.setPrefWidth(maxSpecies + 10.d);
        colAfflictionClass.setPrefWidth(maxAfflictionClass + 10.d);
        LOGGER.traceExit(ENTRY);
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
    private void ctxmnuOnShowing(WindowEvent windowEvent) {
        final EntryMessage ENTRY = LOGGER.traceEntry("ctxmnuOnShowing()");
        // Delete availability is checked again every time the menu opens, because canDelete() may
        // change between openings.
        final AfflictionBean selectedItem = tblCatalogue.getSelectionModel().selectedItemProperty().get();
        try {
            ctxmnuDelete.setDisable((selectedItem == null) || (!selectedItem.canDelete()));
        } catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        LOGGER.traceExit(ENTRY);
    }

    @FXML
    private void btnAddOnAction(ActionEvent actionEvent) {
        // Delegate
        ctxmnuAddOnAction(actionEvent);
    }

    @FXML
    private void btnChangeOnAction(ActionEvent actionEvent) {
        // Delegate
        ctxmnuChangeOnAction(actionEvent);
    }

    @FXML
    private void btnDeleteOnAction(ActionEvent actionEvent) {
        // Delegate
        ctxmnuDeleteOnAction(actionEvent);
    }

    @FXML
    private void ctxmnuAddOnAction(ActionEvent actionEvent) {
        final EntryMessage ENTRY = LOGGER.traceEntry("ctxmnuAddOnAction()");
        // An editor built with no bean creates a new entry. When its newBeanProperty changes, the
        // new bean is added and the table is re-sorted so the row lands in name order.
        final AfflictionEditor r_add = new AfflictionEditor();
        loadTab.accept(resources.getString("tab.affliction"), r_add);
        r_add.newBeanProperty().addListener((observableValue, afflictionBean, t1) ->{
            tblCatalogue.getItems().add(t1);
            tblCatalogue.sort();
        });
        LOGGER.traceExit(ENTRY);
    }

    @FXML
    private void ctxmnuChangeOnAction(ActionEvent actionEvent) {
        final EntryMessage ENTRY = LOGGER.traceEntry("ctxmnuChangeOnAction()");
        final AfflictionBean thisValueBean = tblCatalogue.getSelectionModel().selectedItemProperty().get();
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(ENTRY);
            return;     // Do nothing
        }
        final AfflictionEditor r_edit = new AfflictionEditor(thisValueBean);
        loadTab.accept(resources.getString("tab.affliction"), r_edit);
        // The bean is captured when the editor opens. Any change of the editor's deleted flag
        // removes that bean from the table.
        r_edit.deletedBeanProperty().addListener((observableValue, aBoolean, t1) -> tblCatalogue.getItems().remove(thisValueBean));
        LOGGER.traceExit(ENTRY);
    }

    @FXML
    private void ctxmnuDeleteOnAction(ActionEvent actionEvent) {
        final EntryMessage ENTRY = LOGGER.traceEntry("ctxmnuDeleteOnAction()");
        final AfflictionBean thisValueBean = tblCatalogue.getSelectionModel().selectedItemProperty().get();
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(ENTRY);
            return;     // Do nothing
        }
        final NotebookBeanDeleter<AfflictionBean> deleter = new NotebookBeanDeleter<>(resources);
        // The row is removed only when deleteItemImpl returns true. Otherwise the table is left
        // unchanged.
        if (deleter.deleteItemImpl(thisValueBean)) {
            tblCatalogue.getItems().remove(thisValueBean);
        }
        LOGGER.traceExit(ENTRY);
    }

    /**
     * Shows the affliction class name as plain text, and shows an AfflictionClassCombo while the
     * cell is being edited.
     */
    private static class AfflictionClassCell extends TableCell<AfflictionBean, AfflictionBean> {

        @Override
        protected void updateItem(AfflictionBean afflictionBean, boolean b) {
            super.updateItem(afflictionBean, b);
            // Empty cells and cells with a null bean are cleared, so recycled cells show no stale
            // text or combo.
            if ((afflictionBean == null) || (b)) {
                setText(null);
                setGraphic(null);
            } else {
                updateViewMode();
            }
        }

        @Override
        public void startEdit() {
            super.startEdit();
            updateViewMode();
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            updateViewMode();
        }

        /**
         * Text and graphic are cleared first, so switching between edit and view mode never leaves
         * the other mode's content behind.
         */
        private void updateViewMode() {
            setGraphic(null);
            setText(null);
            if (getItem() == null) {
                return;
            }
            if (isEditing()) {
                VBox vbox = new VBox();
                AfflictionClassCombo combo = new AfflictionClassCombo(getItem().getAfflictionClass());
                combo.setEditable(true);
                combo.setMandatory(false);
                // Choosing a class writes it into the bean and commits the same bean as the cell's
                // new value.
                combo.setOnAction(actionEvent -> {
                    getItem().setAfflictionClass(combo.getSelectionModel().getSelectedItem());
                    commitEdit(getItem());
                });
                vbox.getChildren().add(combo);
                setGraphic(vbox);
            } else {
                // The name is shown only when both the property and its value are non-null.
                // Otherwise the cell stays blank.
                if ((getItem() != null) &&
                    (getItem().afflictionClassProperty() != null) &&
                    (getItem().afflictionClassProperty().get() != null)) {
                    setText(getItem().afflictionClassProperty().get().getName());
                }
            }
        }
    }
}
