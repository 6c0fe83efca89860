package uk.co.ixvotro;

import java.io.IOException;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.CropRotationGroupBean;
import uk.co.ixvotro.fxbean.CroppingActualBean;
import uk.co.ixvotro.fxbean.CroppingPlanBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * The controller for {@code CroppingPlanEditor.fxml}, for both
 * adding new items, and editing existing items.
 */
public final class CroppingPlanEditor extends GridPane implements INotebookLoadable {

    /**
     * The application Logger.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The {@code thisValueBean} will either be a new {@link CroppingPlanBean},
     * or a reference to an existing bean in the DB.
     */
    private final CroppingPlanBean thisValueBean;
    /**
     * A flag to indicate whether this Editor is being used to add an item or to
     * edit an existing item.
     */
    private final boolean addingItem;
    /**
     * The {@link BiConsumer} registered by the container to load a sub
     * {@link Node} into a separate tab.
     */
    private BiConsumer<String, Node> loadTab;
    /**
     * The Controller calls the {@link Consumer} this Controller will register
     * when it is loaded to clear up this tab.
     */
    private Consumer<Node> clearTab;
    /**
     * The Resource Bundle, set by magic.
     */
    @FXML
    private ResourceBundle resources;
    /**
     * The OK button for the Cropping Plan, to save any new or updated
     * information.
     */
    @FXML
    private Button btnSave;
    /**
     * The Delete button for the Cropping Plan, to delete this Plan.
     */
    @FXML
    private Button btnDelete;
    /**
     * The Year to which the Plan relates.
     */
    @FXML
    private Spinner<Year> numYearOfPlan;
    /**
     * Select the parent Location for this Plan from a ComboBox listing all
     * Locations on the Notebook.
     */
    @FXML
    private LocationCombo parentLocation;
    /**
     * Select the Crop Rotation Group for this Plan from a ComboBox listing all
     * Crop Rotation Groups on the Notebook.
     */
    @FXML
    private CropRotationGroupCombo parentCropRotationGroup;
    @FXML
    private TreeView<CroppingActualBean> treeActualPlanting;
    @FXML
    MenuItem ctxmnuCopyToActual;
    @FXML
    private TreeView<PlantCatalogueBean> treePossiblePlanting;
    @FXML
    MenuItem ctxmnuDelete;
    // Notes
    /**
     * The TableView in which the user can add dated comments on the viewed Item.
     */
    @FXML
    private TableView<CommentBean> tbvComment;
    /**
     * The column in which the Comment Date is displayed.
     */
    @FXML
    private TableColumn<CommentBean, CommentBean> tbvCommentDate;
    /**
     * The column in which the Comment Text is displayed. Editable.
     */
    @FXML
    private TableColumn<CommentBean, String> tbvCommentText;
    /**
     * The Observable List of {@link PlantCatalogueBean}s which is a list of all
     * Species/Varieties which can be planted for the selected Crop Rotation Group.
     */
    private ObservableList<PlantCatalogueBean> acceptablePlants;
    /**
     * When this Controller updates the DB, it will update the
     * {@code newBeanProperty} with the added/updated {@link CroppingPlanBean}.
     */
    private SimpleObjectProperty<CroppingPlanBean> newBean;
    /**
     * When this Controller deletes this Item, it will add an Object to the
     * {@code deletedBeanProperty} to notify listeners of that fact.
     */
    private SimpleObjectProperty<Object> deletedBean;
    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;

    CroppingPlanEditor() {
        this(null, null);
    }

    CroppingPlanEditor(final Year yearOfPlan) {
        this(yearOfPlan, null);
    }

    CroppingPlanEditor(final CroppingPlanBean thisValueBean) {
        this(null, thisValueBean);
    }

    /**
     * Loads this Editor Controller using FXMLLoader.
     *
     * @param yearOfPlan if this Editor is not to Edit an existing Plan, the
     * Year of the new Plan.
     * @param thisValueBean if this Editor is to Edit an existing Plan, the
     * Plan.
     */
    private CroppingPlanEditor(final Year yearOfPlan, final CroppingPlanBean thisValueBean) {
        super();

        // A null bean means a new Plan is being added. The flag below is taken from the argument,
        // not from the field, because the field is never null.
        this.thisValueBean = thisValueBean == null ? new CroppingPlanBean()
                : thisValueBean;
        addingItem = thisValueBean == null;

        // Set the Year of the Plan from the specified year, ONLY if creating a NEW Plan
        if (addingItem && yearOfPlan != null) {
            this.thisValueBean.setYearOfPlan(yearOfPlan);
        }

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().
                getResource("/fxml/CroppingPlanEditor.fxml"),
                ResourceBundle.getBundle("notebook"));
        // This GridPane is both the FXML root and its controller, so the FXML must use fx:root and
        // declare no controller class of its own.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // A missing or unreadable FXML file is treated as fatal and is rethrown unchecked from
            // the constructor.
            throw new RuntimeException(exception);
        }
    }

    /*
	 * Prepares the Editor to receive the user's input.
     */
    @FXML
    private void initialize() {
        EntryMessage ENTEX = LOGGER.traceEntry("initialize()");

        // Comments
        new EditorCommentTableHandler<CroppingPlanBean>(resources).
                constructCommentTable(tbvComment, tbvCommentDate,
                        tbvCommentText, thisValueBean);

        // Declare that any changes require a DB Save
        thisValueBean.setSaveRequired(true);

        // Populate the Year of the Plan Spinner
        final SpinnerValueFactory<Year> spinner
                = new SpinnerValueFactory<>() {

            // Stepping down from an empty Spinner gives the current year rather than failing on a
            // null value. A step of 2 from 2024 gives 2022.
            @Override
            public void decrement(int steps) {
                if (getValue() != null) {
                    setValue(getValue().minusYears(steps));
                } else {
                    setValue(Year.now());
                }
            }

            // Stepping up from an empty Spinner also gives the current year. A step of 1 from 2024
            // gives 2025.
            @Override
            public void increment(int steps) {
                if (getValue() != null) {
                    setValue(getValue().plusYears(steps));
                } else {
                    setValue(Year.now());
                }
            }
        };
        // The Spinner is seeded from the bean before the binding, so an existing Plan or a year
        // given to the constructor shows as the starting value instead of being replaced.
        spinner.setValue(thisValueBean.getYearOfPlan());
        numYearOfPlan.setValueFactory(spinner);

        // The Plan's year follows the Spinner one way only. The binding must be removed before
        // save, cancel or delete, or the bean keeps a live link to this Editor's control.
        thisValueBean.yearOfPlanProperty().bind(numYearOfPlan.valueProperty());

        // Bind the selected Location to the Plan
        parentLocation.valueProperty().bindBidirectional(
                thisValueBean.locationProperty());

        // If there is a new Crop Rotation Group selected, add the appropriate
        // varieties to the TreeView
        parentCropRotationGroup.valueProperty().
                addListener((value, oldCrpRotGrp, newCrpRotGrp)
                        -> onCropRotationGroupIdChange(value,
                        oldCrpRotGrp, newCrpRotGrp));
        // The listener is added before the bidirectional binding, so binding to an existing Plan's
        // Group fires it and fills the Possibles. That first change has a null old value, and on a
        // Plan not yet saved it deletes nothing from the DB.
        parentCropRotationGroup.valueProperty().
                bindBidirectional(thisValueBean.cropRotationGroupProperty());

        // This renders the PlantBeans by Common name only, since we've already filtered
        // the list in onCropRotationGroupIdChange()
        treePossiblePlanting.
                setCellFactory((TreeView<PlantCatalogueBean> view)
                        -> new PossibleTreeCell());

        treeActualPlanting.
                setCellFactory((TreeView<CroppingActualBean> view)
                        -> new ActualTreeCell());

        // The saved Actuals are loaded only after the Group binding above, because that binding's
        // listener clears the Actuals tree. Loading them earlier would wipe them out again.
        if (!thisValueBean.isNew()) {
            try {
                addDropItemsToActual(thisValueBean.getCroppingActual());
            } catch (GNDBException dbExc) {
                PanicHandler.panic(dbExc);
            }
        }

        // If any of the essential fields are missing, disable the Save button
        btnSave.disableProperty().bind(
                numYearOfPlan.valueProperty().isNull().
                        or(parentLocation.valueProperty().isNull()).
                        or(parentCropRotationGroup.valueProperty().isNull()));

        try {
            // Delete stays disabled while adding, and also when the DB reports this Plan cannot be
            // deleted.
            btnDelete.setDisable(addingItem || !(thisValueBean.canDelete()));
        } catch (GNDBException dbExc) {
            PanicHandler.panic(dbExc);
        }

        // If the user tabs into the tree, select the first row; on leaving, clear the selection
        treePossiblePlanting.focusedProperty().
                addListener((observable, wasFocused, isFocused) -> {
                    if (!wasFocused && isFocused) {
                        treePossiblePlanting.getSelectionModel().select(0);
                    } else if (wasFocused && !isFocused) {
                        treePossiblePlanting.getSelectionModel().clearSelection();
                    }
                });

        // If the user tabs into the tree, select the first row; on leaving, clear the selection
        treeActualPlanting.focusedProperty().
                addListener((observable, wasFocused, isFocused) -> {
                    if (!wasFocused && isFocused) {
                        treeActualPlanting.getSelectionModel().selectFirst();
                    } else if (wasFocused && !isFocused) {
                        treeActualPlanting.getSelectionModel().clearSelection();
                    }
                });

        // Focus is requested later, after the Editor has been shown, because focus cannot be given
        // to a control that is not yet in a displayed scene.
        Platform.runLater(() -> numYearOfPlan.requestFocus());

        LOGGER.traceExit(ENTEX);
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
    public void setLoadTab(BiConsumer<String, Node> hitchedLoadTab) {
        this.loadTab = hitchedLoadTab;
    }

    @Override
    public void setClearTab(Consumer<Node> hitchedClearTab) {
        this.clearTab = hitchedClearTab;
    }

    @Override
    public void clearUpOnClose(Event event) {
        // When the user chooses to keep unsaved changes, the close event is consumed so the window
        // stays open and the bean is left untouched.
        if (isCancelDenied()) {
            event.consume();
            return;
        }
        // The binding is removed before cancelling the edit, so the bean is not left tied to the
        // Spinner.
        thisValueBean.yearOfPlanProperty().unbind();
        thisValueBean.cancelEdit();
    }

    @FXML
    private void btnCancelOnAction(ActionEvent event) {
        EntryMessage ENTEX = LOGGER.traceEntry("btnCancelOnAction()");

        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(ENTEX);
            return;
        }

        if (isCancelDenied()) {
            return;
        }
        thisValueBean.yearOfPlanProperty().unbind();
        thisValueBean.cancelEdit();
        clearTab.accept(this);
        LOGGER.traceExit(ENTEX);
    }

    /**
     * Apply the {@link NotebookEditorCanceller} to the {@link #thisValueBean
     * bean} of this Editor.
     *
     * @return {@code true} to stop cancelling.
     */
    private boolean isCancelDenied() {
        // The user is asked only when there are unsaved changes. An untouched bean is cancelled
        // without a prompt.
        if (thisValueBean.needSave()) {
            return new NotebookEditorCanceller<CroppingPlanBean>(resources).
                    isCancelDenied(thisValueBean);
        }
        return false;
    }

    @FXML
    private void btnDeleteOnAction(ActionEvent event) {
        EntryMessage ENTEX = LOGGER.traceEntry("btnDeleteOnAction()");

        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(ENTEX);
            return;
        }

        // The unbind is passed to the deleter, so it runs as part of the deletion steps.
        NotebookBeanDeleter<CroppingPlanBean> canceller
                = new NotebookBeanDeleter<CroppingPlanBean>(resources,
                        () -> thisValueBean.yearOfPlanProperty().unbind());
        boolean deletionComplete = canceller.deleteItemImpl(thisValueBean);
        if (deletionComplete) {
            // A fresh Object is set on every delete, so each one counts as a change and is seen by
            // listeners.
            deletedBeanProperty().setValue(new Object());
            clearTab.accept(this);
        }
        LOGGER.traceExit(ENTEX);
    }

    @FXML
    private void btnSaveOnAction(ActionEvent event) {
        EntryMessage ENTEX = LOGGER.traceEntry("btnSaveOnAction()");

        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(ENTEX);
            return;
        }

        if (numYearOfPlan.getValue() == null
                || parentLocation.getValue() == null
                || parentCropRotationGroup.getValue() == null) {
            LOGGER.debug("thisValueBean has null key(s)");
            LOGGER.traceExit(ENTEX);
            return;
        }

        // If this is a duplicate Plan, say so
        if (thisValueBean.checkForDuplicatePlan()) {
            LOGGER.debug("thisValueBean is a duplicate Plan");
            new Alert(Alert.AlertType.INFORMATION,
                    resources.getString("alert.croppingplan.duplicate"), ButtonType.OK).
                    showAndWait();
            LOGGER.traceExit(ENTEX);
            return;
        }

        // The year is unbound before saving, so the saved value can no longer be changed through
        // the Spinner.
        thisValueBean.yearOfPlanProperty().unbind();

        if (!thisValueBean.canSave()) {
            LOGGER.debug("Cannot save thisValueBean");
            return;
        }
        LOGGER.debug("btnSaveOnAction(): thisValueBean: key: {}", thisValueBean.getKey());
        try {
            // The Plan is saved before its Actuals, because each new Actual is linked to this Plan
            // before it is saved.
            thisValueBean.save();
        } catch (GNDBException dbExc) {
            PanicHandler.panic(dbExc);
        }

        // Save the Cropping Actuals for this Planting
        if (treeActualPlanting.getRoot() != null) {
            for (TreeItem<CroppingActualBean> rootItem
                    : treeActualPlanting.getRoot().getChildren()) {
                CroppingActualBean actualSpeciesBean = rootItem.getValue();
                LOGGER.debug("saving actual: {}", actualSpeciesBean);
                if (actualSpeciesBean.isNew()) {
                    actualSpeciesBean.setCroppingPlan(thisValueBean);
                    try {
                        actualSpeciesBean.save();
                    } catch (GNDBException dbExc) {
                        PanicHandler.panic(dbExc);
                    }
                }
                // Varieties sit one level below their Species. The Species is saved first, so both
                // are linked to this Plan.
                for (TreeItem<CroppingActualBean> actualItem
                        : rootItem.getChildren()) {
                    CroppingActualBean actualVarietyBean = actualItem.getValue();
                    if (actualVarietyBean.isNew()) {
                        actualVarietyBean.setCroppingPlan(thisValueBean);
                        try {
                            actualVarietyBean.save();
                        } catch (GNDBException dbExc) {
                            PanicHandler.panic(dbExc);
                        }
                    }
                }
            }
        }

        // Listeners get the saved bean before the tab is closed.
        newBeanProperty().setValue(thisValueBean);
        clearTab.accept(this);
        LOGGER.traceExit(ENTEX);
    }

    /**
     * Deal with the initialisation of the Context Menu, enabling the Copy item
     * only if a Possible is selected.
     *
     * @param event A WindowEvent.
     */
    @FXML
    private void ctxmnuPossibleTopOnAction(final WindowEvent event) {
        EntryMessage ENTEX = LOGGER.traceEntry("ctxmnuTopOnAction()");

        // The Copy item can only be used when at least one Possible is selected. The check runs
        // each time the context menu is about to show.
        if (treePossiblePlanting.getSelectionModel().isEmpty()) {
            LOGGER.debug("no item selected in Table");
            ctxmnuCopyToActual.setDisable(true);
            return;
        }
        ctxmnuCopyToActual.setDisable(false);
        LOGGER.traceExit(ENTEX);
    }

    /*
	 * Copy the selected plants to the Actuals:
     */
    @FXML
    private void ctxmnuCopyToActualOnAction(final ActionEvent event) {
        LOGGER.traceEntry("ctxmnuCopyToActualOnAction()");
        dropPossibleOnActual();
        treeActualPlanting.refresh();
    }

    /**
     * Deal with the initialisation of the Context Menu, enabling the Delete item
     * only if an Actual is selected.
     *
     * @param event A WindowEvent.
     */
    @FXML
    private void ctxmnuTopOnAction(final WindowEvent event) {
        EntryMessage ENTEX = LOGGER.traceEntry("ctxmnuTopOnAction()");

        // The Delete item can only be used when at least one Actual is selected.
        if (treeActualPlanting.getSelectionModel().isEmpty()) {
            LOGGER.debug("no item selected in Table");
            ctxmnuDelete.setDisable(true);
            return;
        }
        ctxmnuDelete.setDisable(false);
        LOGGER.traceExit(ENTEX);
    }

    /*
	 * Delete the selected plants from the Actuals:
     */
    @FXML
    private void ctxmnuDeleteOnAction(final ActionEvent event) {
        LOGGER.traceEntry("ctxmnuDeleteOnAction()");

        ObservableList<TreeItem<CroppingActualBean>> selectedItems
                = treeActualPlanting.getSelectionModel().getSelectedItems();
        if (selectedItems.isEmpty()) {
            return;
        }

        List<TreeItem<CroppingActualBean>> selItemsList = new ArrayList<>(selectedItems);
        // Delete any selected PlantVariety Items AND PlantSpecies from the DB
        for (TreeItem<CroppingActualBean> selectedItem : selItemsList) {
            if (selectedItem.getValue().getEnclosedItemType() == NotebookEntryType.PLANTVARIETY
                    && (selectedItem.getParent() == null
                    || selItemsList.contains(selectedItem.getParent()))) {
                continue;
            }
            deleteActualFromDB(selectedItem);
        }

        // Delete any selected PlantVariety Items AND PlantSpecies from the TreeView
        TreeItem<CroppingActualBean> parentItem = null;
        // Varieties are detached before Species. A Variety whose Species is also selected has then
        // already left the tree before its Species goes.
        for (TreeItem<CroppingActualBean> selectedItem : selItemsList) {
            if (selectedItem.getValue().
                    getEnclosedItemType() == NotebookEntryType.PLANTVARIETY) {
                parentItem = selectedItem.getParent();
                if (parentItem != null) {
                    parentItem.getChildren().remove(selectedItem);
                }
            }
        }
        for (TreeItem<CroppingActualBean> selectedItem : selItemsList) {
            if (selectedItem.getValue().
                    getEnclosedItemType() == NotebookEntryType.PLANTSPECIES) {
                parentItem = selectedItem.getParent();
                parentItem.getChildren().remove(selectedItem);
            }
        }
    }

    /**
     * Delete the selected Cropping Actual Item from the DB.
     *
     * @param treeItem The selected Tree Item (with associated data).
     */
    private void deleteActualFromDB(TreeItem<CroppingActualBean> treeItem) {
        CroppingActualBean actualBean = treeItem.getValue();
        // Only Species and Variety entries are expected in the Actuals tree. Any other type
        // throws.
        switch (actualBean.getEnclosedItemType()) {
            case PLANTSPECIES -> deleteActualSpeciesFromDB(treeItem);
            case PLANTVARIETY -> deleteActualVarietyFromDB(treeItem);
            default ->
                throw new IllegalStateException("Unexpected value: " + actualBean.getEnclosedItemType());
        }
    }

    /**
     * Delete the Species and its Varieties from the DB, and remove the
     * Varieties from the Tree Item.
     *
     * @param item The Species Tree Item.
     */
    private void deleteActualSpeciesFromDB(final TreeItem<CroppingActualBean> item) {
        CroppingActualBean spcActualBean = item.getValue();

        // Nothing is deleted from the DB while adding a Plan, or for an Actual that was never
        // saved. Such Actuals leave only by being removed from the tree.
        if (!addingItem && !spcActualBean.isNew()) {
            // For all the Varieties under this Species, delete from the DB
            for (TreeItem<CroppingActualBean> varietyItem : item.getChildren()) {
                deleteActualVarietyFromDB(varietyItem);
            }

            try {
                spcActualBean.delete();
            } catch (GNDBException dbExc) {
                PanicHandler.panic(dbExc);
            }
            // The Variety items are cleared, so none is left under a Species that has been
            // deleted.
            item.getChildren().clear();
        }
    }

    /**
     * Delete the Variety from the DB.
     *
     * @param item The Variety Tree Item.
     */
    private void deleteActualVarietyFromDB(final TreeItem<CroppingActualBean> item) {
        CroppingActualBean varActualBean = item.getValue();

        if (!addingItem && !varActualBean.isNew()) {
            try {
                varActualBean.delete();
            } catch (GNDBException dbExc) {
                PanicHandler.panic(dbExc);
            }
        }
    }

    @FXML
    private void tbvActualOnDragOver(DragEvent event) {
        LOGGER.debug("tbvActualOnDragOver()");
        // Only accept drags from the Possibles tree
        if (!(event.getGestureSource() instanceof TreeCell)
                || ((TreeCell<?>) event.getGestureSource()).getTreeView()
                        != treePossiblePlanting) {
            return;
        }

        Dragboard contents = event.getDragboard();
        if (contents.hasString() && contents.getString() != null
                && !contents.getString().isEmpty()
                && contents.getString().startsWith("tbvPossible")) {
            event.acceptTransferModes(TransferMode.COPY);
        }
        event.consume();
    }

    @FXML
    private void tbvActualOnDragDropped(DragEvent event) {
        Dragboard contents = event.getDragboard();
        boolean success = false;
        if (contents.hasString() && contents.getString() != null
                && !contents.getString().isEmpty()
                && contents.getString().startsWith("tbvPossible")) {
            success = true;
            dropPossibleOnActual();
        }

        event.setDropCompleted(success);
        event.consume();
    }

    private void dropPossibleOnActual() {
        LOGGER.traceEntry("dropPossibleOnActual()");

        // The Actuals tree may have no root after a Group change, so one is created before
        // anything is added.
        if (treeActualPlanting.getRoot() == null) {
            treeActualPlanting.setRoot(new TreeItem<>());
        }

        ObservableList<TreeItem<PlantCatalogueBean>> selTableItems
                = treePossiblePlanting.getSelectionModel().getSelectedItems();
        LOGGER.debug("selected possibles: {}", selTableItems);

        List<CroppingActualBean> droppedCppActBeans = getDropItems(selTableItems);
        this.addDropItemsToActual(droppedCppActBeans);
    }

    /**
     * Take the list of {@link TreeItem TreeItems} from the
     * {@code possibles} TreeView which have been dropped onto the
     * {@code actuals} TreeView, and convert them to a List of
     * {@link CroppingActualBean}s ready for optional addition to the TreeView.
     *
     * @param dragTreeItems The {@link TreeItem TreeItems} from
     * {@code possibles} dropped onto the {@code actuals} TreeView.
     * @return a List of {@link CroppingActualBean}s to add to the TreeView.
     */
    private List<CroppingActualBean> getDropItems(final ObservableList<TreeItem<PlantCatalogueBean>> dragTreeItems) {
        LOGGER.traceEntry("getDropItems()");
        LOGGER.debug("possibles: {}", dragTreeItems);

        // Temporary storage for new ActualBeans
        List<CroppingActualBean> newActualBeans = new ArrayList<>(dragTreeItems.size());

        // For each of the TreeItems being dragged, add its content to the Actuals
        for (TreeItem<PlantCatalogueBean> dragTreeItem : dragTreeItems) {
            // n.b. the Tree is declared as <PlantCatalogueBean>, so only
            // PlantSpeciesBeans and PlantVarietyBeans are handled here:
            // For Species, add just the Species
            if (dragTreeItem.getValue().getItem().getType()
                    == NotebookEntryType.PLANTSPECIES) {
                PlantSpeciesBean newSpeciesBean = (PlantSpeciesBean) dragTreeItem.
                        getValue().getItem();
                CroppingActualBean newActualBean = new CroppingActualBean();
                newActualBean.setPlantSpecies(newSpeciesBean);

                newActualBeans.add(newActualBean);
            }

            // For Variety, get the parent Species and the Variety
            if (dragTreeItem.getValue().getItem().getType()
                    == NotebookEntryType.PLANTVARIETY) {
                PlantVarietyBean newVarietyBean = (PlantVarietyBean) dragTreeItem.
                        getValue().getItem();
                // A Variety keeps its Species on the new Actual, so the Variety can be placed
                // under that Species in the tree.
                PlantSpeciesBean newSpeciesBean = ((PlantVarietyBean) dragTreeItem.
                        getValue().getItem()).getPlantSpecies();

                CroppingActualBean newActualBean = new CroppingActualBean();
                newActualBean.setPlantSpecies(newSpeciesBean);
                newActualBean.setPlantVariety(newVarietyBean);

                newActualBeans.add(newActualBean);
            }
        }
        return newActualBeans;
    }

    /**
     * Add the new {@link CroppingActualBean}s passed in into the Tree of
     * Actuals on this Controller. If the Species or Variety is already in the
     * Actuals, do nothing. The {@link TreeItem} contains a pointer to the bean
     * representing the item.
     *
     * @param droppedOntoActuals the list of extra {@link CroppingActualBean}s
     * to be added to the Actuals.
     */
    private void addDropItemsToActual(final List<CroppingActualBean> droppedOntoActuals) {
        LOGGER.traceEntry("addDropItemsToActual(): {}", droppedOntoActuals);

        if (treeActualPlanting.getRoot() == null) {
            treeActualPlanting.setRoot(new TreeItem<>());
        }

        // Duplicates are skipped, so dropping or copying the same Plant twice adds it only once.
        for (CroppingActualBean nextActualBean : droppedOntoActuals) {

            // If the droppedOntoActuals specifies a Species which already exists on the
            // Actuals list, skip this dropped Species.
            if (nextActualBean.getEnclosedItemType() == NotebookEntryType.PLANTSPECIES) {
                if (isSpeciesInActuals(nextActualBean)) {
                    continue;
                }

                // This Species is new, so add it to the Actuals
                TreeItem<CroppingActualBean> newTreeItem
                        = new TreeItem<>(nextActualBean);
                treeActualPlanting.getRoot().getChildren().add(newTreeItem);
                continue;
            }

            // If the droppedOntoActuals specifies a Variety which already exists on the
            // Actuals list, skip this dropped Variety.
            if (isVarietyInActuals(nextActualBean)) {
                continue;
            }

            // If this is the first Variety from the Species, we need to add the Species
            if (!isSpeciesInActuals(nextActualBean)) {
                addSpeciesAndVarietyToActuals(nextActualBean);
                continue;
            }

            // The Actuals contain the Variety's Species, so add the Variety under it
            for (TreeItem<CroppingActualBean> nextActSpcBean
                    : treeActualPlanting.getRoot().getChildren()) {
                if (nextActSpcBean.getValue().getEnclosedItemType()
                        == NotebookEntryType.PLANTSPECIES
                        && nextActSpcBean.getValue().getPlantSpecies().
                                sameAs(nextActualBean.getPlantSpecies())) {
                    nextActSpcBean.getChildren().
                            add(new TreeItem<>(nextActualBean));
                    nextActSpcBean.setExpanded(true);
                    break;
                }
            }
        }
    }

    /**
     * Is the Species from the {@link CroppingActualBean} also on the Actuals
     * tree?
     *
     * @param speciesBean The {@link CroppingActualBean} to be looked up.
     * @return {@code true} if this Actual Species is already in the Actuals
     * tree.
     */
    private boolean isSpeciesInActuals(final CroppingActualBean speciesBean) {
        // Only top-level entries are searched, because Species are never placed below another
        // item.
        for (TreeItem<CroppingActualBean> nextActSpeciesBean
                : treeActualPlanting.getRoot().getChildren()) {
            if (nextActSpeciesBean.getValue().getEnclosedItemType()
                    == NotebookEntryType.PLANTSPECIES
                    && nextActSpeciesBean.getValue().getPlantSpecies().sameAs(
                            speciesBean.getPlantSpecies())) {

                return true;
            }
        }
        return false;
    }

    /**
     * Is the Variety from the {@link CroppingActualBean} also on the Actuals
     * tree.
     *
     * @param varietyBean The {@link CroppingActualBean} to be looked up.
     * @return {@code true} if this Actual Variety is already in the Actuals
     * tree.
     */
    private boolean isVarietyInActuals(final CroppingActualBean varietyBean) {
        // A bean without a Variety cannot match any Variety
        if (!varietyBean.hasPlantVariety()) {
            return false;
        }

        for (TreeItem<CroppingActualBean> nextActSpeciesBean
                : treeActualPlanting.getRoot().getChildren()) {
            if (nextActSpeciesBean.getValue().getEnclosedItemType()
                    == NotebookEntryType.PLANTVARIETY
                    && nextActSpeciesBean.getValue().getPlantVariety().
                            sameAs(varietyBean.getPlantVariety())) {
                return true;
            }
            // If yet to find it, look in the Species' Varieties
            for (TreeItem<CroppingActualBean> nextActVarietyBean
                    : nextActSpeciesBean.getChildren()) {
                if (nextActVarietyBean.getValue().getEnclosedItemType()
                        == NotebookEntryType.PLANTVARIETY
                        && nextActVarietyBean.getValue().getPlantVariety().
                                sameAs(varietyBean.getPlantVariety())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The Species from this {@link CroppingActualBean} must be added to the
     * Actuals first, then the Variety.
     *
     * @param varietyBean The {@link CroppingActualBean} to be added.
     */
    private void addSpeciesAndVarietyToActuals(final CroppingActualBean varietyBean) {
        // A separate Species Actual is created for the parent entry. The dropped bean keeps its
        // Variety and becomes the child item.
        PlantSpeciesBean newSpeciesBean = varietyBean.getPlantSpecies();
        CroppingActualBean newActualBean = new CroppingActualBean();
        newActualBean.setPlantSpecies(newSpeciesBean);
        TreeItem<CroppingActualBean> speciesTreeItem
                = new TreeItem<>(newActualBean);
        treeActualPlanting.getRoot().getChildren().add(speciesTreeItem);
        speciesTreeItem.getChildren().add(new TreeItem<>(varietyBean));
        speciesTreeItem.setExpanded(true);
    }

    /**
     * The property which is set to the saved {@link CroppingPlanBean} when
     * Save is pressed.
     *
     * @return The {@link SimpleObjectProperty} this Controller will register
     * when it is loaded.
     */
    SimpleObjectProperty<CroppingPlanBean> newBeanProperty() {
        // The property is created on first use, so a container can register a listener before or
        // after Save is pressed.
        if (newBean == null) {
            newBean = new SimpleObjectProperty<>();
        }
        return newBean;
    }

    /**
     * The Controller Container calls the {@link SimpleObjectProperty} this
     * Controller will register when it is created to execute when the Item has
     * been deleted.
     *
     * @return The {@link SimpleObjectProperty} this Controller will register
     */
    SimpleObjectProperty<Object> deletedBeanProperty() {
        // The property is created on first use, so a container can register a listener before or
        // after Delete is pressed.
        if (deletedBean == null) {
            deletedBean = new SimpleObjectProperty<>();
        }
        return deletedBean;
    }

    /**
     * A new Crop Rotation Group has been selected (or none). Update the
     * Possibles whenever a new Crop Rotation Group is selected (or none).
     *
     * @param groupIdProperty the observed Crop Rotation Group value.
     * @param oldCropRotationGroup the Bean for the old Crop Rotation Group,
     * null for no Group selected.
     * @param newCropRotationGroup the Bean for the new Crop Rotation Group,
     * null for no Group selected.
     */
    private void onCropRotationGroupIdChange(
            ObservableValue<? extends CropRotationGroupBean> groupIdProperty,
            CropRotationGroupBean oldCropRotationGroup,
            CropRotationGroupBean newCropRotationGroup) {
        LOGGER.traceEntry("onCropRotationGroupIdChange(): old={}, new={}",
                oldCropRotationGroup, newCropRotationGroup);
        // A re-selection of the same Group is ignored, so the Actuals already chosen are kept. A
        // change from a Group to none still goes on to clear both trees.
        if (newCropRotationGroup != null
                && newCropRotationGroup.sameAs(oldCropRotationGroup)) {
            return;
        }

        // If the Crop Rotation Group has changed, delete all the Actuals
        // from the table (DB and GUI)
        if (treeActualPlanting.getRoot() != null) {
            for (TreeItem<CroppingActualBean> item
                    : treeActualPlanting.getRoot().getChildren()) {
                deleteActualFromDB(item);
            }
        }
        // The root is cleared even if it was already null, so the next drop or copy starts from a
        // fresh, empty root.
        treeActualPlanting.setRoot(null);

        // If null, then there are no possible Plants to list
        if (newCropRotationGroup == null) {
            treePossiblePlanting.setRoot(null);
            return;
        }

        if (treePossiblePlanting.getRoot() == null) {
            treePossiblePlanting.setRoot(new TreeItem<>());
        }

        acceptablePlants = PlantCatalogueBean.getPlantCatalogue(newCropRotationGroup, true);
        // Replace the Possibles in one step rather than adding to them, so the tree only ever
        // lists Plants for the Crop Rotation Group just selected.
        treePossiblePlanting.getRoot().getChildren().
                setAll(acceptablePlants.stream().
                map(PlantCatalogueBeanSimpleTreeItem::new).toList());
    }

    /**
     * The {@link TreeCell} holding the Possible Crop Actuals.
     *
     */
    private class PossibleTreeCell extends TreeCell<PlantCatalogueBean> {

        PossibleTreeCell() {
            super();
            this.setOnDragDetected((MouseEvent event) -> {
                LOGGER.debug("PossibleTreeCell: onDragDetected()");
                // Without a selection there is nothing to copy, so no drag is started.
                if (treePossiblePlanting.getSelectionModel().isEmpty()) {
                    event.consume();
                    return;
                }
                Dragboard db
                        = this.startDragAndDrop(TransferMode.COPY);
                // The image shown while dragging is a snapshot of the cell taken at the moment the
                // drag starts.
                db.setDragView(this.
                        snapshot(null, null));
                ClipboardContent data = new ClipboardContent();
                // NB Needed to insert something here...
                data.putString("tbvPossible");
                db.setContent(data);

                event.consume();
            });
        }

        @Override
        protected void updateItem(PlantCatalogueBean item, boolean empty) {
            super.updateItem(item, empty);
            // Reused cells are cleared when empty, so a recycled cell does not keep showing its
            // old name.
            if (empty || item == null) {
                this.setText("");
            } else {
                this.setText(item.getCommonName());
            }
        }
    }

    /**
     * The {@link TreeCell} holding the current Crop Actuals.
     */
    private class ActualTreeCell extends TreeCell<CroppingActualBean> {

        ActualTreeCell() {
            super();
            this.setOnDragOver((DragEvent event) -> {

                // Only accept drags from the Possibles tree
                if (!(event.getGestureSource() instanceof TreeCell)
                        || ((TreeCell<?>) event.getGestureSource()).
                                getTreeView() != treePossiblePlanting) {
                    LOGGER.debug("ActualTreeCell: onDragOver():"
                            + " not valid source");
                    return;
                }

                Dragboard contents = event.getDragboard();
                // The prefix checked here matches the string put on the Dragboard by the Possibles
                // cells.
                if (contents.hasString() && contents.getString() != null
                        && !contents.getString().isEmpty()
                        && contents.getString().startsWith("tbvPossible")) {
                    event.acceptTransferModes(TransferMode.COPY);
                }
                event.consume();
            });

            this.setOnDragDropped((DragEvent event) -> {
                Dragboard contents = event.getDragboard();
                boolean success = false;
                if (contents.hasString() && contents.getString() != null
                        && !contents.getString().isEmpty()
                        && contents.getString().startsWith("tbvPossible")) {
                    success = true;
                    // The Possibles currently selected are added, not anything taken from the
                    // Dragboard.
                    dropPossibleOnActual();
                }
                event.setDropCompleted(success);
                event.consume();
            });
        }

        @Override
        protected void updateItem(CroppingActualBean item, boolean empty) {
            super.updateItem(item, empty);
            // Reused cells are cleared when empty, so a recycled cell does not keep showing its
            // old name.
            if (empty || item == null) {
                this.setText("");
            } else {
                this.setText(item.getCommonName());
            }
        }
    }
}
