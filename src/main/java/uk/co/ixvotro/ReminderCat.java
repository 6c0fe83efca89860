/*
 * Shows every stored reminder in an editable table and lets the user add, change, delete or
 * complete reminders through buttons and a context menu. Building the object loads the FXML
 * layout, and the loader then calls initialize(), which fetches the reminders, sets up a cell type
 * for each column and sizes the name columns to their widest text. Editors and history views open
 * as tabs through the loadTab callback, so the host must set it before any handler that opens a
 * tab runs. A recurring reminder's repeat quantifier, interval and end date are editable, but a
 * single-shot reminder's are not, and only a single-shot reminder can be completed.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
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
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.GroundworkActivityBean;
import uk.co.ixvotro.fxbean.HusbandryBean;
import uk.co.ixvotro.fxbean.HusbandryClassBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;
import uk.co.ixvotro.fxbean.ReminderBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.ReminderIntervalType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Catalogue of reminders.
 * Reminders are either single shot or recurring.
 * Single shot reminders can be marked as complete.
 */
final
class ReminderCat extends AnchorPane implements INotebookLoadable {

    /** Instance for debugging. */
    private static final Logger LOGGER = LogManager.getLogger();

    /** Messages. */
    @FXML private ResourceBundle resources;

    /** Item catalogue. */
    @FXML private TableView<ReminderBean> tblCatalogue;

    /** Husbandry class. */
    @FXML private TableColumn<ReminderBean, HusbandryClassBean> colHusbandryClass;

    /** Groundwork activity. */
    @FXML private TableColumn<ReminderBean, GroundworkActivityBean> colGroundworkActivity;

    /** Plant species. */
    @FXML private TableColumn<ReminderBean, PlantSpeciesBean> colPlantSpecies;

    /** Plant variety. */
    @FXML private TableColumn<ReminderBean, PlantVarietyBean> colPlantVariety;

    /** Date to start displaying the item. */
    @FXML private TableColumn<ReminderBean, LocalDate> colShowFrom;

    /** Is the item single or recurring? */
    @FXML private TableColumn<ReminderBean, Boolean> colSingleShot;

    /** Recurring interval. */
    @FXML private TableColumn<ReminderBean, ReminderIntervalType> colRepeatInterval;

    /** Recurring quantity to multiply by interval. */
    @FXML private TableColumn<ReminderBean, Integer> colRepeatQuantifier;

    /** Date until which the item will repeat. */
    @FXML private TableColumn<ReminderBean, LocalDate> colRepeatUntil;

    /** Textual description used in reminder. */
    @FXML private TableColumn<ReminderBean, String> colDescription;

    /** Textual comment for notes. */
    @FXML private TableColumn<ReminderBean, HusbandryClassBean> colComment;

    /** Change selected item. */
    @FXML private Button btnChange;

    /** Remove selected item. */
    @FXML private Button btnDelete;

    /** Delete the selected item. */
    @FXML private MenuItem ctxmnuDelete;

    /** Show historic ancestors to this husbandry event. */
    @FXML private MenuItem ctxmnuPriorHistory;

    /** Show the husbandry event that led to this reminder. */
    @FXML private MenuItem ctxmnuOrigin;

    /** Mark the item as done, it must be a single shot. */
    @FXML private MenuItem ctxmnuComplete;

    /** Call to request a new split be shown. */
    private Consumer<Node> loadSplit;

    /** Call to remove a split. */
    private Consumer<Node> clearSplit;

    /** Call to request a new tab be shown. */
    private BiConsumer<String, Node> loadTab;

    /** Call to remove a tab. */
    private Consumer<Node> clearTab;

    /**
     * Require the attached fxml layout to be loaded.
     */
    ReminderCat() {
        // The layout comes from the fixed resource path and its labels from the "notebook" bundle;
        // that bundle is also what gets injected into resources.
        FXMLLoader loader = new FXMLLoader(
                this.getClass().getResource("/fxml/ReminderCat.fxml"),
                ResourceBundle.getBundle("notebook")
        );
        // This object serves as both root and controller, so the FXML must use fx:root and must
        // not name a controller class of its own.
        loader.setRoot(this);
        loader.setController(this);

        try {
            // Loading injects the @FXML fields and then calls initialize(), so the whole table is
            // ready once the constructor returns.
            loader.load();
        } catch (IOException ex) {
            // An unreadable layout is turned into an unchecked exception, so the constructor
            // declares no checked exception.
            throw new RuntimeException(ex);
        }
    }

    @FXML
    @SuppressWarnings("unchecked")
    private void initialize() {
        EntryMessage ENTRY_LOGGER = LOGGER.traceEntry("initialize()");

        // Retrieve beans from the database.
        ObservableList<ReminderBean> values = FXCollections.emptyObservableList();
        // If the fetch fails and PanicHandler.panic returns, values stays the empty list, so the
        // table starts empty and the width loop below keeps the header widths.
        try {
            values = ReminderBean.fetchAll();
        } catch (GNDBException ex) {
            PanicHandler.panic(ex);
        }
        // Update view controls.
        tblCatalogue.setColumnResizePolicy(NotebookResizer.using(tblCatalogue));

        // Husbandry Class.
        colHusbandryClass.setCellFactory(col -> new NotebookDropDownCellType<>((bean, item) -> new HusbandryClassCombo(item), HusbandryClassBean::getName));
        // The cell value is the bean's own property, so a committed cell edit is written back into
        // that property by the column's default commit handler.
        colHusbandryClass.setCellValueFactory(features -> features.getValue().husbandryClassProperty());

        // Groundwork activity.
        colGroundworkActivity.setCellFactory(column -> new NotebookDropDownCellType<>((bean, item) -> new GroundworkActivityCombo(item), bean -> (bean == null) ? null : bean.getName()));
        colGroundworkActivity.setCellValueFactory(features -> features.getValue().groundworkActivityProperty());

        // Plant species.
        colPlantSpecies.setCellFactory(column -> new NotebookDropDownCellType<>((bean, item) -> new PlantSpeciesCombo(item), bean -> (bean == null) ? null : bean.getCommonName()));
        colPlantSpecies.setCellValueFactory(features -> features.getValue().plantSpeciesProperty());

        // Plant variety.
        colPlantVariety.setCellValueFactory(features -> features.getValue().plantVarietyProperty());
        // The variety drop-down is built from the row's plant species, so it offers only that
        // species' varieties. The mayEdit override below refuses to edit a row that has no
        // species, which also keeps the combo from being built without one.
        colPlantVariety.setCellFactory(column -> new NotebookDropDownCellType<ReminderBean, PlantVarietyBean, PlantVarietyCombo>((bean, item) -> new PlantVarietyCombo(bean.getPlantSpecies(), item), bean -> (bean == null) ? null : bean.getCommonName()) {
            @Override
            protected boolean mayEdit(ReminderBean bean, PlantVarietyBean item) {
                return bean != null && bean.getPlantSpecies() != null;
            }
        });

        // Date on which this item should be visible in the catalogue and appear on notifications.
        colShowFrom.setCellFactory(column -> new NotebookDateCellType<>());
        colShowFrom.setCellValueFactory(features -> features.getValue().showFromProperty());

        // Is this a single shot or recurring?
        colSingleShot.setCellFactory(CheckBoxTableCell.forTableColumn(colSingleShot));
        // Binding to the singleShot property means that toggling this box changes which of the
        // repeat columns may be edited.
        colSingleShot.setCellValueFactory(features -> features.getValue().singleShotProperty());

        // Recurring interval times quantity.
        colRepeatQuantifier.setCellFactory(column -> new NotebookIntegerCellType<ReminderBean>(1, true) {
            @Override
            protected boolean mayEdit(ReminderBean bean, Integer item) {
                // A single-shot reminder never repeats, so its quantifier stays read-only.
                return bean != null && !bean.isSingleShot();
            }
        });
        // asObject() turns the IntegerProperty, which is an ObservableValue<Number>, into the
        // ObservableValue<Integer> the column type needs.
        colRepeatQuantifier.setCellValueFactory(features -> features.getValue().repeatQuantifierProperty().asObject());
        colRepeatInterval.setCellValueFactory(features -> features.getValue().repeatIntervalProperty());
        // Editing happens inside this custom cell: it shows localised text normally and a
        // ReminderIntervalCombo while editing.
        colRepeatInterval.setCellFactory(column -> new TableCell<ReminderBean, ReminderIntervalType>() {
            @Override
            protected void updateItem(ReminderIntervalType item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows and rows with no interval show nothing at all.
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    updateViewMode();
                }
            }

            @Override
            public void startEdit() {
                // The cell redraws right after entering edit mode, so the combo replaces the text
                // at once.
                super.startEdit();
                updateViewMode();
            }

            @Override
            public void cancelEdit() {
                // After a cancel the combo is dropped and the plain localised text comes back.
                super.cancelEdit();
                updateViewMode();
            }

            /**
             * Change the display depending whether the record is editable.
             */
            private void updateViewMode() {
                LOGGER.debug("colRepeatInterval: updateViewMode(): item: {}", this.getItem());
                setGraphic(null);
                setText(null);
                if (this.getItem() == null) {
                    return;
                }
                // The rule is checked against the table's selected reminder, not against this
                // cell's own row, which assumes the row being edited is the selected one.
                ReminderBean seletedItem = getTableView().getSelectionModel().getSelectedItem();
                // The combo appears only while this cell is editing and the selected reminder is
                // recurring; a single-shot reminder goes on showing text even in edit mode.
                if (this.isEditing() && seletedItem != null && !seletedItem.isSingleShot()) {
                    VBox graphic = new VBox();
                    ReminderIntervalCombo reminderIntervalCombo = new ReminderIntervalCombo(resources, this.getItem());
                    // With the combo not editable the user can only pick one of the listed
                    // interval types, never type a value.
                    reminderIntervalCombo.setEditable(false);
                    reminderIntervalCombo.setOnAction(fx -> {
                        LOGGER.debug("colRepeatInterval: setOnAction: selection: {}", reminderIntervalCombo.getSelectionModel().getSelectedItem());
                        ReminderIntervalType newValue = reminderIntervalCombo.getSelectionModel().getSelectedItem();
                        // A null selection is ignored, so the edit stays open rather than
                        // committing an empty interval.
                        if (newValue == null) {
                            return;
                        }
                        // commitEdit leaves edit mode and hands the value to the column's commit
                        // handling, which stores it in the bean.
                        commitEdit(newValue);
                    });
                    graphic.getChildren().add(reminderIntervalCombo);
                    setGraphic(graphic);

                } else if (this.getItem() != null) {
                    // The interval's display name is looked up in the injected resource bundle, so
                    // the label follows the UI language.
                    setText(this.getItem().getDisplayName(resources));
                }
            }
        });
        colRepeatUntil.setCellFactory(column -> new NotebookDateCellType<ReminderBean>() {
            @Override
            protected boolean mayEdit(ReminderBean bean, LocalDate item) {
                // As with the quantifier, the repeat end date can only be edited on recurring
                // reminders.
                return bean != null && !bean.isSingleShot();
            }
        });
        colRepeatUntil.setCellValueFactory(features -> features.getValue().repeatUntilProperty());

        // Reminder description.
        colDescription.setCellFactory(TextFieldTableCell.forTableColumn());
        colDescription.setCellValueFactory(features -> features.getValue().descriptionProperty());

        // setAll copies the fetched beans into the table's own list, which add, change, delete and
        // complete later modify.
        tblCatalogue.getItems().setAll(values);

        // Button to change is disabled when selection is null.
        btnChange.disableProperty().bind(tblCatalogue.getSelectionModel().selectedItemProperty().isNull());
        // Button to delete is only enabled when the item is no longer in use.
        btnDelete.setDisable(true);
        // Each change of selection asks the bean whether it can be deleted; a database failure
        // goes to PanicHandler instead of leaving the button in a stale state.
        tblCatalogue.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends ReminderBean> observable, ReminderBean oldValue, ReminderBean newValue) -> {
            try {
                btnDelete.setDisable(newValue == null || !newValue.canDelete());
            } catch (GNDBException ex) {
                PanicHandler.panic(ex);
            }
        });

        // When the list is not empty, selecting the first row fires the listener above, so
        // btnDelete reflects that row from the start.
        tblCatalogue.getSelectionModel().select(0);
        // Focus the table later, once the view is ready.
        Platform.runLater(() -> tblCatalogue.requestFocus());

        // Resize columns.
        // Default the width to the column label in case of no data.
        double maxHusbandryClass = new Text(colHusbandryClass.getText()).getLayoutBounds().getWidth() + 12d;
        // Each floor is the header text width plus 12, for example a header 50 wide gives 62, so a
        // column with no data still fits its label.
        double maxGroundworkActivity = new Text(colGroundworkActivity.getText()).getLayoutBounds().getWidth() + 12d;
        double maxPlantSpecies = new Text(colPlantSpecies.getText()).getLayoutBounds().getWidth() + 12d;
        double maxPlantVariety = new Text(colPlantVariety.getText()).getLayoutBounds().getWidth() + 12d;
        // Each pass measures one reminder's value in the four name columns and keeps the widest
        // value seen per column.
        for (ReminderBean thisValueBean : values) {
            double cellWidth;
            // A missing value is measured as empty text, whose width is never greater than the
            // floor, so it cannot widen the column.
            cellWidth = new Text(thisValueBean.hasHusbandryClass() ? thisValueBean.getHusbandryClass().getName() : "").getLayoutBounds().getWidth();
            if (cellWidth > maxHusbandryClass) {
                maxHusbandryClass = cellWidth;
            }
            cellWidth = new Text(thisValueBean.hasGroundworkActivity() ? thisValueBean.getGroundworkActivity().getName() : "").getLayoutBounds().getWidth();
            if (cellWidth > maxGroundworkActivity) {
                maxGroundworkActivity = cellWidth;
            }
            cellWidth = new Text(thisValueBean.hasPlantSpecies() ? thisValueBean.getPlantSpecies().getCommonName() : "").getLayoutBounds().getWidth();
            if (cellWidth > maxPlantSpecies) {
                maxPlantSpecies = cellWidth;
            }
            cellWidth = new Text(thisValueBean.hasPlantVariety() ? thisValueBean.getPlantVariety().getCommonName() : "").getLayoutBounds().getWidth();
            if (cellWidth > maxPlantVariety) {
                maxPlantVariety = cellWidth;
            }
        }
        // Every column gets 10 extra of padding on top of its widest entry; in the example, a
        // widest cell of 80 beats the floor of 62 and gives a preferred width of 90.
        colHusbandryClass.setPrefWidth(maxHusbandryClass + 10d);
        colGroundworkActivity.setPrefWidth(maxGroundworkActivity + 10d);
        colPlantSpecies.setPrefWidth(maxPlantSpecies + 10d);
        colPlantVariety.setPrefWidth(maxPlantVariety + 10d);

        LOGGER.traceExit(ENTRY_LOGGER);
    }

    @Override
    public void setLoadSplit(Consumer<Node> loadSplit) {
        // The four setters only store the host's callbacks; none of them is checked for null here.
        this.loadSplit = loadSplit;
    }

    @Override
    public void setClearSplit(Consumer<Node> clearSplit) {
        this.clearSplit = clearSplit;
    }

    @Override
    public void setLoadTab(BiConsumer<String, Node> loadTab) {
        // loadTab is the callback that add, change, complete, origin and prior history use to open
        // their tabs.
        this.loadTab = loadTab;
    }

    @Override
    public void setClearTab(Consumer<Node> clearTab) {
        this.clearTab = clearTab;
    }

    /**
     * Disable context menu options that do not apply to the selected item.
     */
    @FXML
    private void ctxmnuOnShowing(WindowEvent fx) {
        // Runs just before the context menu appears, so each item's enabled state matches the
        // current selection at that moment.
        EntryMessage ENTRY_LOGGER = LOGGER.traceEntry("ctxmnuOnShowing()");
        ReminderBean selectedItem = tblCatalogue.getSelectionModel().selectedItemProperty().get();
        try {
            // Delete follows the same canDelete rule as btnDelete, with database failures sent to
            // PanicHandler.
            ctxmnuDelete.setDisable(selectedItem == null || !selectedItem.canDelete());
        } catch (GNDBException ex) {
            PanicHandler.panic(ex);
        }
        // Complete is offered only for single-shot reminders, which is the rule
        // ctxmnuCompleteOnAction checks again.
        ctxmnuComplete.setDisable(selectedItem == null || !selectedItem.isSingleShot());
        // Origin and prior history both need a reminder that has a linked husbandry event.
        ctxmnuOrigin.setDisable(selectedItem == null || !selectedItem.hasHusbandry());
        ctxmnuPriorHistory.setDisable(selectedItem == null || !selectedItem.hasHusbandry());
        LOGGER.traceExit(ENTRY_LOGGER);
    }

    @FXML
    private void btnAddOnAction(ActionEvent fx) {
        // The three buttons delegate to the matching context-menu handlers, so both routes behave
        // the same way.
        ctxmnuAddOnAction(fx);
    }

    @FXML
    private void btnChangeOnAction(ActionEvent fx) {
        ctxmnuChangeOnAction(fx);
    }

    @FXML
    private void btnDeleteOnAction(ActionEvent fx) {
        ctxmnuDeleteOnAction(fx);
    }

    @FXML
    private void ctxmnuAddOnAction(ActionEvent fx) {
        EntryMessage ENTRY_LOGGER = LOGGER.traceEntry("ctxmnuAddOnAction()");
        ReminderEditor tab = new ReminderEditor();
        // Every call opens a fresh editor tab with no bean, so several add tabs can be open at
        // once.
        loadTab.accept(resources.getString("tab.reminder"), tab);
        // When the editor publishes a newly created bean, it is appended to the table; the
        // listener runs for every change of that property.
        tab.newBeanProperty().addListener((ObservableValue<? extends ReminderBean> observable, ReminderBean oldValue, ReminderBean newValue) -> tblCatalogue.getItems().add(newValue));
        LOGGER.traceExit(ENTRY_LOGGER);
    }

    @FXML
    private void ctxmnuChangeOnAction(ActionEvent fx) {
        EntryMessage ENTRY_LOGGER = LOGGER.traceEntry("ctxmnuChangeOnAction()");
        // The selection is captured in a final local so the deletion listener removes this row
        // even if the selection changes while the editor is open.
        final ReminderBean selectedItem = tblCatalogue.getSelectionModel().selectedItemProperty().get();
        if (selectedItem == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(ENTRY_LOGGER);
            return;
        }
        ReminderEditor tab = new ReminderEditor(selectedItem);
        loadTab.accept(resources.getString("tab.reminder"), tab);
        // When the editor reports a deletion, the reminder it was opened with is removed from the
        // table.
        tab.deletedBeanProperty().addListener((observable, oldValue, newValue) -> tblCatalogue.getItems().remove(selectedItem));
        LOGGER.traceExit(ENTRY_LOGGER);
    }

    @FXML
    private void ctxmnuDeleteOnAction(ActionEvent fx) {
        EntryMessage ENTRY_LOGGER = LOGGER.traceEntry("ctxmnuDeleteOnAction()");
        ReminderBean selectedItem = tblCatalogue.getSelectionModel().selectedItemProperty().get();
        if (selectedItem == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(ENTRY_LOGGER);
            return;
        }
        // The row is removed from the table only when the deleter reports that the deletion
        // happened, so a refused or failed delete leaves it listed.
        if (new NotebookBeanDeleter<>(resources).deleteItemImpl(selectedItem)) {
            tblCatalogue.getItems().remove(selectedItem);
        }
        LOGGER.traceExit(ENTRY_LOGGER);
    }

    @FXML
    private void ctxmnuCompleteOnAction(ActionEvent fx) {
        LOGGER.traceEntry("ctxmnuToDoCompleteOnAction()");
        // Reaching this handler from the menu requires a single-shot selection, since
        // ctxmnuOnShowing disables Complete otherwise.
        ReminderBean selectedItem = tblCatalogue.getSelectionModel().getSelectedItem();
        if (!selectedItem.isSingleShot()) {
            return;
        }
        try {
            // completeAction is given two callbacks, one taking a husbandry bean and one a
            // groundwork bean; each one opens the matching editor in a new tab for whichever bean
            // the reminder supplies.
            selectedItem.completeAction(husbandryBean -> {
                HusbandryEditor tab = new HusbandryEditor(husbandryBean);
                loadTab.accept(resources.getString("tab.husbandry"), tab);
            }, groundworkBean -> {
                GroundworkEditor tab = new GroundworkEditor(groundworkBean);
                loadTab.accept(resources.getString("tab.groundwork"), tab);
            });
        } catch (GNDBException ex) {
            PanicHandler.panic(ex);
        }
        // Once completed, the reminder leaves the catalogue.
        tblCatalogue.getItems().remove(selectedItem);
        // Hide the table view when empty.
        if (tblCatalogue.getItems().isEmpty()) {
            // With its last row gone the table is hidden rather than left showing an empty grid.
            tblCatalogue.setVisible(false);
        }
    }

    @FXML
    private void ctxmnuOrigin(ActionEvent fx) {
        LOGGER.traceEntry("ctxmnuToDoOrigin()");
        ReminderBean selectedItem = tblCatalogue.getSelectionModel().getSelectedItem();
        // The origin is the husbandry event linked to the reminder, which opens in a husbandry
        // editor tab.
        if (selectedItem.hasHusbandry()) {
            HusbandryBean husbandryBean = selectedItem.getHusbandry();
            HusbandryEditor tab = new HusbandryEditor(husbandryBean);
            loadTab.accept(resources.getString("tab.husbandry"), tab);
        }
    }

    @FXML
    private void ctxmnuPriorHistory(ActionEvent fx) {
        LOGGER.traceEntry("ctxmnuToDoPriorHistory()");
        ReminderBean selectedItem = tblCatalogue.getSelectionModel().getSelectedItem();
        if (selectedItem.hasHusbandry()) {
            HusbandryBean husbandryBean = selectedItem.getHusbandry();
            try {
                // Only a husbandry event with an ancestor has any history to show; otherwise
                // nothing opens.
                if (husbandryBean.hasAncestor()) {
                    DiaryBean diaryBean = DiaryBean.from(husbandryBean);
                    StoryLineTree tree = diaryBean.getAncestors();
                    StoryLineTab tab = new StoryLineTab();
                    // The tab is handed to loadTab first and only then given the ancestor tree
                    // built from a DiaryBean that wraps the husbandry event.
                    loadTab.accept(resources.getString("tab.ancestors"), tab);
                    tab.setHistory(tree);
                }
            } catch (GNDBException ex) {
                PanicHandler.panic(ex);
            }
        }
    }

}
