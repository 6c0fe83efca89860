/*
 * Shows every cropping plan in a two-level tree table, grouped under one row per year, and lets
 * the user add, change and delete plans. The constructor loads the FXML layout with this object as
 * root and controller, which causes initialize to set up the columns, build the tree from the
 * fetched plans and wire the buttons to the current selection. Add and change open a
 * CroppingPlanEditor through the loadTab callback supplied by the host, then listen on the
 * editor's bean properties to insert or remove tree rows without reloading. Year rows carry the
 * node type UNKNOWN, while plan rows carry CROPPINGPLAN and wrap the plan bean.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.time.Year;
import java.util.Optional;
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
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CroppingPlanBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 *
 * Controller class for the cropping plan catalogue UI of IxvoTro
 *
 */
public final class CroppingPlanCat extends AnchorPane implements INotebookLoadable {

    /** A Log4j 2 Logger for this class */
    private static final Logger LOGGER = LogManager.getLogger();

    @FXML
    private ResourceBundle resources;

    /**
     * The root's value is never read here, each direct child is a year row and each grandchild is
     * a plan row.
     */
    @FXML
    private TreeTableView<CroppingPlanTreeBean> tblCatalogue;
    @FXML
    private TreeTableColumn<CroppingPlanTreeBean, String> colYear;
    @FXML
    private TreeTableColumn<CroppingPlanTreeBean, CroppingPlanTreeBean> colLocation;
    @FXML
    private TreeTableColumn<CroppingPlanTreeBean, CroppingPlanTreeBean> colCropRotationGroup;
    @FXML
    private TreeTableColumn<CroppingPlanTreeBean, CroppingPlanTreeBean> colComment;
    @FXML
    private Button btnChange;
    @FXML
    private Button btnDelete;
    @FXML
    private MenuItem ctxmnuDelete;

    /**
     * The host sets these four callbacks through the INotebookLoadable setters; loadTab must be
     * set before the add or change actions run, as both call it unguarded.
     */
    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;


    CroppingPlanCat() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/CroppingPlanCat.fxml"), ResourceBundle.getBundle("notebook"));
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        }
        catch (IOException ioe) {
            // The checked IOException is rethrown unchecked so callers can construct the view
            // without handling it.
            throw new RuntimeException(ioe);
        }
    }

    @FXML
    private void initialize() {
        EntryMessage enterInit = LOGGER.traceEntry("initialize()");

        tblCatalogue.setColumnResizePolicy(NotebookResizer.using(tblCatalogue));
        // Year rows and plan rows both supply a year string here, so this column is filled on
        // every row.
        colYear.setCellValueFactory(cd -> cd.getValue().getValue().yearOfPlanProperty());
        // The whole tree bean is wrapped as the cell value, rather than one property of it, so the
        // cell can reach the plan via getItem().getItem() and tell year rows apart from plan rows.
        colLocation.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue().getValue()));
        colLocation.setCellFactory(col -> {
            return new TreeTableCell<CroppingPlanTreeBean, CroppingPlanTreeBean>() {

                @Override
                protected void updateItem(CroppingPlanTreeBean cpctb, boolean empty) {
                    super.updateItem(cpctb, empty);

                    if (cpctb == null || empty) {
                        setText(null);
                        setGraphic(null);
                    }
                    else {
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

                // Rebuilds the cell from scratch on every call: cleared first, then left blank for
                // year rows (their wrapped plan is null), given an editable location combo while
                // editing, or given the location's name otherwise.
                private void updateViewMode() {
                    LOGGER.debug("location: updateViewMode(): item: {}", getItem());

                    setText(null);
                    setGraphic(null);

                    if ((getItem() == null) || (getItem().getItem() == null))
                        return;

                    if (isEditing()) {
                        VBox vbox = new VBox();
                        LocationCombo cmbLocation = new LocationCombo(getItem().getItem().getLocation());
                        cmbLocation.setEditable(true);
                        cmbLocation.setMandatory(true);
                        // Choosing an entry writes the location onto the plan bean first and then
                        // commits, so the committed item already holds the new value.
                        cmbLocation.setOnAction(e -> {
                            LOGGER.debug("location: setOnAction: selection: {}", cmbLocation.getSelectionModel().getSelectedItem());
                            getItem().getItem().setLocation(cmbLocation.getSelectionModel().getSelectedItem());
                            commitEdit(getItem());
                        });
                        vbox.getChildren().add(cmbLocation);
                        setGraphic(vbox);
                    }
                    else if ((getItem() != null) && (getItem().getItem() != null)
                            && (getItem().getItem().getLocation() != null)) {
                        setText(getItem().getItem().getLocation().getName());
                    }
                }
            };
        });
        colCropRotationGroup.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue().getValue()));
        colCropRotationGroup.setCellFactory(col -> {
            return new TreeTableCell<CroppingPlanTreeBean, CroppingPlanTreeBean>() {

                @Override
                protected void updateItem(CroppingPlanTreeBean cpctb, boolean empty) {
                    super.updateItem(cpctb, empty);

                    if ((cpctb == null) || empty) {
                        setText(null);
                        setGraphic(null);
                    }
                    else {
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

                // Same layout as the location cell: blank for year rows, a combo while editing,
                // and otherwise the crop rotation group's name, shown only when the plan has one.
                private void updateViewMode() {
                    LOGGER.debug("cropRotationGroup: updateViewMode(): item: {}", getItem());

                    setGraphic(null);
                    setText(null);

                    if ((getItem() == null) || (getItem().getItem() == null))
                        return;

                    if (isEditing()) {
                        VBox vbox = new VBox();
                        CropRotationGroupCombo cmbCRG =
                                new CropRotationGroupCombo(getItem().getItem().getCropRotationGroup());
                        cmbCRG.setEditable(true);
                        cmbCRG.setMandatory(true);
                        // The selection is copied onto the plan bean before commitEdit, matching
                        // the location column.
                        cmbCRG.setOnAction(e -> {
                            LOGGER.debug("cropRotationGroup: setOnAction: selection: {}", cmbCRG.getSelectionModel().getSelectedItem());
                            getItem().getItem().setCropRotationGroup(cmbCRG.getSelectionModel().getSelectedItem());
                            commitEdit(getItem());
                        });
                        vbox.getChildren().add(cmbCRG);
                        setGraphic(vbox);
                    }
                    else if ((getItem() != null) && (getItem().getItem() != null)
                            && (getItem().getItem().getCropRotationGroup() != null)) {
                        setText(getItem().getItem().getCropRotationGroup().getName());
                    }
                }
            };
        });
        // Comments are read from the tree item's value property, so the comment cell also receives
        // the whole tree bean and decides for itself which rows can be edited.
        colComment.setCellValueFactory(cd -> cd.getValue().valueProperty());
        colComment.setCellFactory(col -> new CroppingPlanTreeCommentCell(resources));
        loadCroppingPlanTree();
        tblCatalogue.setColumnResizePolicy(NotebookResizer.using(tblCatalogue));
        // The change button follows the selection through a binding, while the delete button
        // depends on canDelete and is updated by a listener, so it starts disabled until the first
        // selection change.
        btnChange.disableProperty().bind(tblCatalogue.getSelectionModel().selectedItemProperty().isNull());
        btnDelete.setDisable(true);
        tblCatalogue.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> {
            btnDelete.setDisable((nv == null) || !nv.getValue().canDelete());
        });
        // Selecting a row here fires the listener above, so the delete button reflects that row
        // straight away.
        tblCatalogue.getSelectionModel().select(0);
        // Focus is requested later because initialize runs inside the constructor, before this
        // pane has been placed in a scene that could take focus.
        Platform.runLater(() -> tblCatalogue.requestFocus());

        LOGGER.traceExit(enterInit);
    }

    /**
     * Builds a fresh tree and replaces the table's root with it. A new year row is started
     * whenever a plan's year differs from the previous plan's, so the grouping is correct only
     * when the fetched plans arrive ordered by year. For plans from 2020, 2020 and 2021 the root
     * gets two year rows, the first holding two plans.
     */
    private void loadCroppingPlanTree() {
        LOGGER.traceEntry("loadTree()");

        TreeItem<CroppingPlanTreeBean> root = new TreeItem<CroppingPlanTreeBean>();
        ObservableList<CroppingPlanBean> plans = FXCollections.emptyObservableList();
        try {
            plans = CroppingPlanBean.fetchAll();
        }
        catch (GNDBException ex) {
            // If panic returns, plans is still the empty list, and the table gets a root with no
            // children.
            PanicHandler.panic(ex);
        }
        // Starting from null makes the equals test fail for the first plan, so the first plan
        // always opens a year row before lastYearItem is used.
        Year lastFoundYear = null;
        TreeItem<CroppingPlanTreeBean> lastYearItem = null;
        for (CroppingPlanBean plan : plans) {
            if (!plan.getYearOfPlan().equals(lastFoundYear)) {
                lastFoundYear = plan.getYearOfPlan();
                lastYearItem = new TreeItem<CroppingPlanTreeBean>(new CroppingPlanTreeBean(lastFoundYear));
                root.getChildren().add(lastYearItem);
            }
            TreeItem<CroppingPlanTreeBean> planItem = new TreeItem<>(new CroppingPlanTreeBean(plan));
            lastYearItem.getChildren().add(planItem);
        }

        tblCatalogue.setRoot(root);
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

    /**
     * Runs each time the context menu opens and applies the same canDelete rule as the delete
     * button, since the selection may have changed since the menu was last shown.
     */
    @FXML
    private void ctxmnuOnShowing(WindowEvent evt) {
        EntryMessage enterShow = LOGGER.traceEntry("ctxmnuOnShowing()");

        TreeItem<CroppingPlanTreeBean> selected = tblCatalogue.getSelectionModel().getSelectedItem();
        ctxmnuDelete.setDisable((selected == null) || !selected.getValue().canDelete());

        LOGGER.traceExit(enterShow);
    }

    /**
     * The buttons hand off to the context menu handlers, so both routes run through the same code.
     */
    @FXML
    private void btnAddOnAction(ActionEvent evt) {
        ctxmnuAddPlanOnAction(evt);
    }

    @FXML
    private void btnChangeOnAction(ActionEvent evt) {
        ctxmnuChangeOnAction(evt);
    }

    @FXML
    private void btnDeleteOnAction(ActionEvent evt) {
        ctxmnuDeleteOnAction(evt);
    }

    @FXML
    private void ctxmnuAddPlanOnAction(ActionEvent evt) {
        EntryMessage enterAdd = LOGGER.traceEntry("ctxmnuAddPlanOnAction()");

        /* We need to determine if we have a selected year and pass it to the tab */
        TreeItem<CroppingPlanTreeBean> selection = tblCatalogue.getSelectionModel().getSelectedItem();
        // When nothing is selected the editor gets a null year. A selected plan row passes its
        // plan's year, and a selected year row passes its label parsed back into a Year, so "2021"
        // becomes Year 2021.
        Year initialYear = null;
        if (selection != null) {
            final NotebookEntryType entryType = selection.getValue().getNodeType();
            if (entryType == NotebookEntryType.CROPPINGPLAN)
                initialYear = selection.getValue().getItem().getYearOfPlan();
            else if (entryType == NotebookEntryType.UNKNOWN)
                initialYear = Year.parse(selection.getValue().yearOfPlanProperty().getValue());
        }
        CroppingPlanEditor editor = new CroppingPlanEditor(initialYear);
        loadTab.accept(resources.getString("tab.croppingplan"), editor);
        editorTabSetUp(editor);
        // Fires when the editor creates a plan. The new plan is put under the year row whose label
        // equals the year's string form, or under a new year row if none matches. The table is
        // then sorted so a new year row is placed among the others, and the new row is scrolled to
        // and selected.
        editor.newBeanProperty().addListener((o, ov, nv) -> {
            final CroppingPlanBean newBean = nv;
            final Year newPlanYear = newBean.getYearOfPlan();
            LOGGER.debug("newYear string value: {}", newPlanYear.toString());
            TreeItem<CroppingPlanTreeBean> root = tblCatalogue.getRoot();
            final TreeItem<CroppingPlanTreeBean> newBeanTreeItem = new TreeItem<>(new CroppingPlanTreeBean(newBean));
            boolean flagExisting = false;
            for (TreeItem<CroppingPlanTreeBean> child : root.getChildren()) {
                if ((child.getValue().getNodeType() == NotebookEntryType.UNKNOWN)
                        && child.getValue().yearOfPlanProperty().getValue().equals(newPlanYear.toString())) {
                    child.getChildren().add(newBeanTreeItem);
                    child.setExpanded(true);
                    flagExisting = true;
                    break;
                }
            }
            if (!flagExisting) {
                TreeItem<CroppingPlanTreeBean> newYearItem = new TreeItem<>(new CroppingPlanTreeBean(newPlanYear));
                root.getChildren().add(newYearItem);
                newYearItem.getChildren().add(newBeanTreeItem);
                newYearItem.setExpanded(true);
            }
            // Sorting must come before getRow, because sorting can move rows and the index used
            // for scrolling has to be the final one.
            tblCatalogue.sort();
            tblCatalogue.scrollTo(tblCatalogue.getRow(newBeanTreeItem));
            tblCatalogue.getSelectionModel().select(newBeanTreeItem);
        });

        LOGGER.traceExit(enterAdd);
    }

    @FXML
    private void ctxmnuChangeOnAction(ActionEvent evt) {
        EntryMessage enterChange = LOGGER.traceEntry("ctxmnuChangeOnAction()");

        TreeItem<CroppingPlanTreeBean> selected = tblCatalogue.getSelectionModel().getSelectedItem();
        if (selected == null) {
            LOGGER.debug("no selected item");
            LOGGER.traceExit(enterChange);
            return;
        }

        // Only plan rows open an editor, and year rows are ignored.
        if (selected.getValue().getNodeType() == NotebookEntryType.CROPPINGPLAN) {
            // The parent is captured now so that the listener below removes this exact row even if
            // the selection has moved on by the time the editor deletes the plan.
            final TreeItem<CroppingPlanTreeBean> parent = selected.getParent();
            CroppingPlanEditor editor = new CroppingPlanEditor(selected.getValue().getItem());
            loadTab.accept(resources.getString("tab.croppingplan"), editor);
            editorTabSetUp(editor);
            editor.deletedBeanProperty().addListener((o, ov, nv) -> {
                parent.getChildren().remove(selected);
            });
        }

        LOGGER.traceExit(enterChange);
    }

    @FXML
    private void ctxmnuDeleteOnAction(ActionEvent evt) {
        EntryMessage enterDel = LOGGER.traceEntry("ctxmnuDeleteOnAction()");

        TreeItem<CroppingPlanTreeBean> selected = tblCatalogue.getSelectionModel().getSelectedItem();
        final CroppingPlanTreeBean value = (selected == null) ? null : selected.getValue();
        if (value == null) {
            LOGGER.debug("no item selected");
            LOGGER.traceExit(enterDel);
            return;
        }

        int yearCount = 0;
        // Rows that cannot be deleted get an information alert and the method returns, so the
        // confirmation below only appears for rows that can be deleted.
        if (!value.canDelete()) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, resources.getString("alert.cannotdelete"), ButtonType.OK);
            alert.showAndWait();
            LOGGER.traceExit(enterDel);
            return;
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                resources.getString("alert.confirmdelete"),
                ButtonType.NO, ButtonType.YES);
        Optional<ButtonType> userChoice = alert.showAndWait();
        LOGGER.debug("after delete dialog: result:{}, result.get:{}", userChoice, userChoice.get());
        // The plan is deleted only on an explicit YES, while NO or closing the dialog leaves
        // everything unchanged.
        if (userChoice.isPresent() && (userChoice.get() == ButtonType.YES)) {
            LOGGER.debug("after delete confirmed");
            // The bean is deleted first and the tree row is removed after, so the row stays on
            // screen if delete() throws.
            value.delete();
            selected.getParent().getChildren().remove(selected);
            tblCatalogue.refresh(); // tell the UX to refresh itself
        }

        LOGGER.traceExit(enterDel);
    }

    /**
     * Passes this catalogue's split and tab callbacks on to an editor, so the editor can open its
     * own splits and tabs in the same host.
     */
    private void editorTabSetUp(INotebookLoadable notebookLoadable) {
        notebookLoadable.setLoadSplit(loadSplit);
        notebookLoadable.setClearSplit(clearSplit);
        notebookLoadable.setLoadTab(loadTab);
    }

}
