/*
 * Shows and edits one sale and its sale items as a JavaFX form whose layout comes from an FXML
 * file, with this object as both root and controller. Each constructor first settles the starting
 * state: the sale bean, whether it is new, and an optional plant species, variety and earliest
 * date taken from a linked husbandry, groundwork or affliction event. It then calls loadForm,
 * which runs initialize to bind the fields and fill the items table. The table always ends with a
 * blank row for adding items, and saleItemAdder appends a fresh blank row whenever one gets a
 * species. Save, Delete and Cancel rely on host callbacks set through the INotebookLoadable
 * setters, and they report their results through lazily created observable properties.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;
import javafx.util.converter.BigDecimalStringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.AfflictionEventBean;
import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.GroundworkBean;
import uk.co.ixvotro.fxbean.HusbandryBean;
import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;
import uk.co.ixvotro.fxbean.PurchaseItemBean;
import uk.co.ixvotro.fxbean.SaleBean;
import uk.co.ixvotro.fxbean.SaleItemBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.util.SimpleMoney;
import uk.co.ixvotro.util.SimpleMoneyStringConverter;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Controller class for the Sale Editor.
 */
final class SaleEditor extends GridPane implements INotebookLoadable {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The sale being edited. It is never null once constructed: each constructor either assigns a
     * supplied bean or creates a new SaleBean, and the drag-and-drop constructor rejects null.
     */
    private final SaleBean thisValueBean;
    /**
     * Taken from the linked event, and applied to the blank row in initialize only when
     * hasLinkedItem is true.
     */
    private PlantSpeciesBean initialSpecies = null;
    private PlantVarietyBean initialVariety = null;
    /**
     * True only when an event with a plant species was supplied. It makes the first blank row the
     * linked item, locks that row's species and variety cells, blocks its deletion, and causes it
     * to be published after a save.
     */
    private boolean hasLinkedItem = false;
    /**
     * Set in initialize only when hasLinkedItem is true, otherwise left null. Because a selected
     * row is never null, comparing it with a null linkedItem is simply false.
     */
    private SaleItemBean linkedItem;
    /**
     * Host callbacks stored by the setters. loadTab opens the history tab and clearTab removes
     * this editor, so the host must set them before Save, Cancel, Delete or the ancestors menu is
     * used.
     */
    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;
    private SimpleObjectProperty<SaleBean> newBean;
    /**
     * True for a new sale. A new sale's items only get their parent sale at save time, and the
     * Delete button stays disabled for it.
     */
    private final boolean addingItem;
    /**
     * LocalDate.MIN means no lower bound from an event, so the date checker's minimum always wins
     * unless a linked event supplies a later date.
     */
    private LocalDate earliestDate = LocalDate.MIN;
    private SimpleObjectProperty<SaleItemBean> newLinkedItemBean;
    private SimpleObjectProperty<Object> deletedBean;

    @FXML
    private ResourceBundle resources;
    @FXML
    private Button btnSave;

    @FXML
    private Button btnDelete;

    @FXML
    private SafeDatePicker dtpDate;

    @FXML
    private TextField purchasedBy;

    @FXML
    private TextField numTotalPrice;

    @FXML
    private TableView<CommentBean> tbvComment;

    @FXML
    private TableColumn<CommentBean, CommentBean> tbvCommentDate;

    @FXML
    private TableColumn<CommentBean, String> tbvCommentText;

    @FXML
    private TableView<SaleItemBean> tbvItems;

    @FXML
    private TableColumn<SaleItemBean, PlantSpeciesBean> tbvPlantSpecies;

    @FXML
    private TableColumn<SaleItemBean, PlantVarietyBean> tbvPlantVariety;

    @FXML
    private TableColumn<SaleItemBean, BigDecimal> tbvQuantity;

    @FXML
    private TableColumn<SaleItemBean, String> tbvUnit;

    @FXML
    private TableColumn<SaleItemBean, SimpleMoney> tbvItemCost;

    @FXML
    private TableColumn<SaleItemBean, SaleItemBean> tbvSIComment;

    @FXML
    private MenuItem ctxmnuDelete;

    @FXML
    private MenuItem ctxmnuTopHistory;

    @FXML
    private MenuItem ctxmnuAncestors;

    /**
     * Delegates to the SaleBean constructor with null, which is the only one-argument constructor,
     * so this opens an empty new sale with no link.
     */
    SaleEditor() {
        // add a new Sale
        this(null);
    }

    /**
     * Always creates a new sale. A husbandry parent always gives a linked item, while groundwork
     * and affliction parents give one only when they carry a plant species; any other parent type
     * is rejected.
     */
    SaleEditor(INotebookBean parent, boolean showHistory) {
        // add a new Sale linked to a husbandry, groundwork or affliction event
        // showHistory: ignored

        LOGGER.debug("INotebookBean constructor");

        this.addingItem = true;

        this.thisValueBean = new SaleBean();

        // Pattern switch on the parent's runtime type. The explicit null case turns a null parent
        // into an IllegalArgumentException rather than the NullPointerException a pattern switch
        // throws.
        switch (parent) {
            case null:
                LOGGER.debug("null");
                throw new IllegalArgumentException("parent must not be null");

            case HusbandryBean husbandryBean:
                LOGGER.debug("Husbandry: {}", husbandryBean);

                this.initialSpecies = husbandryBean.getPlantSpecies();
                this.initialVariety = husbandryBean.getPlantVariety();
                this.hasLinkedItem = true;
                // The event's date becomes the earliest allowed sale date, so a sale cannot be
                // dated before the event it follows.
                this.earliestDate = husbandryBean.getDate();
                break;

            // A purchase item is refused as a parent, after logging it.
            case PurchaseItemBean purchaseItemBean:
                LOGGER.debug("Purchase Item: {}", purchaseItemBean);

                throw new IllegalArgumentException("parent must not be a Purchase Item");
            case GroundworkBean groundworkBean:
                LOGGER.debug("Groundwork: {}", groundworkBean);

                // A groundwork with no plant species gives no item to link, so hasLinkedItem
                // stays false and the form is loaded without one.
                if (!groundworkBean.hasPlantSpecies()) {
                    break;
                }

                this.initialSpecies = groundworkBean.getPlantSpecies();
                this.initialVariety = groundworkBean.getPlantVariety();
                this.hasLinkedItem = true;
                this.earliestDate = groundworkBean.getDate();
                break;

            case AfflictionEventBean afflictionEventBean:
                LOGGER.debug("Affliction event: {}", afflictionEventBean);

                // Same as for groundwork: with no species there is no item to link, and the
                // form is loaded without one.
                if (!afflictionEventBean.hasPlantSpecies()) {
                    break;
                }

                this.initialSpecies = afflictionEventBean.getPlantSpecies();
                this.initialVariety = afflictionEventBean.getPlantVariety();
                this.hasLinkedItem = true;
                this.earliestDate = afflictionEventBean.getDate();
                break;

            // Any other bean type fails here; getType is used only to name the type in the
            // message.
            default:
                LOGGER.debug("unknown");
                throw new IllegalArgumentException(
                        "unexpected parent type: " + parent.getType());
        }

        // Must come last, because loading the FXML runs initialize, which reads addingItem,
        // hasLinkedItem and the initial species, variety and date set above.
        loadForm();
    }

    /**
     * Edit an existing Sale, or add a new one if bean is null.
     */
    SaleEditor(SaleBean bean) {
        // called with null for new items
        LOGGER.debug("SaleBean constructor: {}", bean);

        // A null bean means a new sale, and addingItem records that choice.
        this.thisValueBean = bean != null ? bean : new SaleBean();

        this.addingItem = bean == null;
        // No event is involved, so the form starts with no linked item and earliestDate keeps its
        // LocalDate.MIN default.
        this.initialSpecies =  null;
        this.initialVariety =  null;
        this.hasLinkedItem = false;

        LOGGER.trace("constructor: just before FXMLLoader: ");

        loadForm();
    }

    /**
     * Used when an event is dropped onto a sale. The given sale bean is kept as is rather than
     * replaced, yet it is still treated as a new sale.
     */
    SaleEditor(SaleBean initialVal, INotebookBean linkedItem) {
        // drag and drop construction
        LOGGER.traceEntry("DnD constructor: initialVal: {}, linkedItem: {}",
                initialVal, linkedItem);

        if (initialVal == null || linkedItem == null) {
            throw new IllegalArgumentException("Drag'n'Drop constructor being misused");
        }

        this.thisValueBean = initialVal;
        this.addingItem = true;
        // Set before the switch, and cleared below when the event has no plant species.
        this.hasLinkedItem = true;  // already have a linked item!

        // Mirrors the parent constructor, except that here hasLinkedItem starts true and is
        // cleared for events that carry no species.
        switch(linkedItem) {
            case HusbandryBean husbandryBean:
                LOGGER.debug("Husbandry: {}", husbandryBean);

                this.initialSpecies = husbandryBean.getPlantSpecies();
                this.initialVariety = husbandryBean.getPlantVariety();
                this.earliestDate = husbandryBean.getDate();
                break;

            case PurchaseItemBean purchaseItemBean:
                LOGGER.debug("Purchase Item: {}", purchaseItemBean);

                throw new IllegalArgumentException("parent must not be a Purchase Item");
            case GroundworkBean groundworkBean:
                LOGGER.debug("Groundwork: {}", groundworkBean);

                // With no species there is no item to link, so hasLinkedItem is cleared and the
                // form is loaded without one.
                if (!groundworkBean.hasPlantSpecies()) {
                    this.hasLinkedItem = false;
                    break;
                }

                this.initialSpecies = groundworkBean.getPlantSpecies();
                this.initialVariety = groundworkBean.getPlantVariety();
                this.earliestDate = groundworkBean.getDate();
                break;

            case AfflictionEventBean afflictionEventBean:
                LOGGER.debug("Affliction event: {}", afflictionEventBean);

                // An affliction event without a species clears the link, just as a groundwork
                // without one does.
                if (!afflictionEventBean.hasPlantSpecies()) {
                    this.hasLinkedItem = false;
                    break;
                }

                this.initialSpecies = afflictionEventBean.getPlantSpecies();
                this.initialVariety = afflictionEventBean.getPlantVariety();
                this.earliestDate = afflictionEventBean.getDate();
                break;

            default:
                LOGGER.debug("unknown");
                throw new IllegalArgumentException(
                        "unexpected parent type: " + linkedItem.getType());
        }

        LOGGER.trace("constructor: just before FXMLLoader: ");

        loadForm();
    }

    private void loadForm() {

        FXMLLoader loader =  new FXMLLoader(getClass().
                getResource("/fxml/SaleEditor.fxml"),
                ResourceBundle.getBundle("notebook"));
        loader.setRoot(this);

        loader.setController(this);

        try {
            // IOException is wrapped as unchecked so that the constructors need not declare it.
            loader.load();
        } catch (IOException e) {
            // not much I can do about it!
            throw new RuntimeException(e);
        }

    }

    /**
     * Runs once, from loadForm. It builds the comment table, sets up the item columns, loads the
     * items and appends the blank row, links the event row if there is one, then binds the header
     * fields and sets the button states.
     */
    @FXML
    private void initialize() {
        EntryMessage message = LOGGER.traceEntry("initialize()");
        new EditorCommentTableHandler<>(resources)
                .constructCommentTable(tbvComment, tbvCommentDate,
                tbvCommentText, thisValueBean);

        // The sale, every loaded item and every blank row are all given setSaveRequired(true).
        thisValueBean.setSaveRequired(true);

        tbvPlantSpecies.setCellValueFactory(cellData ->
                cellData.getValue().plantSpeciesProperty());
        // Each species cell edits through a combo box. mayEdit refuses rows that are missing and
        // the linked row, so the species supplied by the event cannot be changed.
        tbvPlantSpecies.setCellFactory(param ->
                new NotebookEditCellType<SaleItemBean, PlantSpeciesBean>() {

                    protected boolean mayEdit(SaleItemBean editRow,
                                              PlantSpeciesBean editCell) {
                        if (editRow == null) {
                            return false;
                        }

                        if (hasLinkedItem && editRow == linkedItem) {
                                return false;
                        }

                        return true;
                    }

                    @Override
                    void updateViewMode(SaleItemBean row, PlantSpeciesBean item) {
                        LOGGER.debug("tbvPlantSpecies: updateViewMode(): rowItem: {}, cellItem: {}",
                                row, item);

                        // Cells are reused across rows, so any old text or graphic is cleared
                        // before redrawing.
                        setGraphic(null);
                        setText(null);

                        // A row with no species draws an empty cell, whether or not it is being
                        // edited.
                        if (item == null) {
                            return;
                        }

                        if (isEditing() && mayEdit(row, item)) {
                            VBox hBox = new VBox();
                            PlantSpeciesCombo speciesPicker =
                                    new PlantSpeciesCombo(row.getPlantSpecies());
                            speciesPicker.setEditable(true);
                            // A null selection is ignored. Otherwise the value is written to the
                            // row before commitEdit, and on the blank row that write fires
                            // saleItemAdder.
                            speciesPicker.setOnAction(e -> {
                                LOGGER.debug(
                                        "plant species: setOnAction: selection: {}",
                                        speciesPicker.getSelectionModel().getSelectedItem());
                                if (speciesPicker.getValue() == null) {
                                    return;
                                }

                                row.setPlantSpecies(speciesPicker.getValue());
                                commitEdit(row.getPlantSpecies());
                            });
                            hBox.getChildren().add(speciesPicker);
                            setGraphic(hBox);
                        } else {
                            setText(item.getCommonName());
                        }
                    }
                });

        tbvPlantVariety.setCellValueFactory(cellData ->
                cellData.getValue().plantVarietyProperty());
        // Works like the species column, but the variety picker is built from the row's current
        // species and variety.
        tbvPlantVariety.setCellFactory(param ->
                new NotebookEditCellType<SaleItemBean, PlantVarietyBean>() {

                    protected boolean mayEdit(SaleItemBean editRow,
                                              PlantVarietyBean editCell) {
                        if (editRow == null) {
                            return false;
                        }

                        if (hasLinkedItem && editRow == linkedItem) {
                            return false;
                        }

                        return true;
                    }

                    @Override
                    void updateViewMode(SaleItemBean row, PlantVarietyBean item) {
                        LOGGER.traceEntry("tbvPlantVariety: updateViewMode(): rowItem: {}, cellItem: {}",
                                row, item);

                        setGraphic(null);
                        setText(null);

                        // Unlike the species column, a null variety still shows the picker while
                        // the cell is editable, so a variety can be chosen for a row that has
                        // none. When not editing, an empty variety draws nothing.
                        if (item == null && !(isEditing() && mayEdit(row, item))) {
                            return;
                        }

                        if (isEditing() && mayEdit(row, item)) {
                            VBox hBox = new VBox();
                            PlantVarietyCombo varietyPicker =
                                    new PlantVarietyCombo(row.getPlantSpecies(),
                                            row.getPlantVariety());
                            varietyPicker.setEditable(true);
                            varietyPicker.setOnAction(e -> {
                                LOGGER.debug(
                                        "plant variety: setOnAction: selection: {}",
                                        varietyPicker.getSelectionModel().getSelectedItem());
                                if (varietyPicker.getValue() == null) {
                                    return;
                                }

                                row.setPlantVariety(varietyPicker.getValue());
                                commitEdit(row.getPlantVariety());
                            });
                            hBox.getChildren().add(varietyPicker);
                            setGraphic(hBox);
                        } else {
                            // The item is non-null here, because the null case has already
                            // returned unless the cell is editing and editable.
                            setText(item.getCommonName());
                        }
                    }
                });

        // Quantity, unit and item price use text cells, with converters for BigDecimal and
        // SimpleMoney values.
        tbvQuantity.setCellValueFactory(cellData ->
                cellData.getValue().quantityProperty());
        tbvQuantity.setCellFactory(param ->
                new TextFieldTableCellTabOut<>(
                        new BigDecimalStringConverter()));

        tbvUnit.setCellValueFactory(cellData ->
                cellData.getValue().unitProperty());
        tbvUnit.setCellFactory(param -> new TextFieldTableCellTabOut<>());

        tbvItemCost.setCellValueFactory(cellData ->
                cellData.getValue().itemPriceProperty());
        tbvItemCost.setCellFactory(param ->
                new TextFieldTableCellTabOut<>(new SimpleMoneyStringConverter()));

        // The comment column's value is the row bean itself, so CommentCell can read and edit that
        // bean's comments.
        tbvSIComment.setCellValueFactory(cellData ->
                new SimpleObjectProperty<>(cellData.getValue()));
        tbvSIComment.setCellFactory(param -> new CommentCell<>());

        // A database error while loading items goes to PanicHandler instead of continuing with a
        // partial table.
        try {
            tbvItems.getItems().setAll(thisValueBean.getSaleItem());
        } catch (GNDBException ge) {
            PanicHandler.panic(ge);
        }

        for (SaleItemBean siBean : tbvItems.getItems()) {
            siBean.setSaveRequired(true);
        }

        // empty row at the end of the table for adding new items
        SaleItemBean newItemRow = new SaleItemBean();

        // An existing sale can be given to the row now. A new sale is attached to its items only
        // in btnSaveOnAction, after the sale itself is saved.
        if (!addingItem) {
            newItemRow.setSale(thisValueBean);
        }

        newItemRow.setSaveRequired(true);
        // When this row gets a species, saleItemAdder appends another blank row.
        newItemRow.plantSpeciesProperty().addListener(saleItemAdder);

        // The blank row is always last. checkSINeedSave and btnSaveOnAction rely on this and skip
        // the final row.
        tbvItems.getItems().add(newItemRow);

        // Setting a non-null species here fires saleItemAdder, because the listener was attached
        // first. The table goes from [blank] to [linked, blank], so the linked row is never the
        // trailing blank row.
        if (hasLinkedItem) {
            LOGGER.trace("initialize(): hasLinkedItem: setting linked item");

            newItemRow.setPlantSpecies(initialSpecies);

            if (initialVariety != null) {
                newItemRow.setPlantVariety(initialVariety);
            }

            linkedItem = newItemRow;
        }

        tbvItems.setColumnResizePolicy(NotebookResizer.using(tbvItems));

        dtpDate.setConverter(null);
        dtpDate.valueProperty().bindBidirectional(thisValueBean.dateProperty());
        EditorDateRangeChecker dateRangeChecker =
                new EditorDateRangeChecker(thisValueBean);

        // The minimum date is the later of the checker's minimum and the event date. If the
        // checker allows from day D and the linked event falls three days after D, the minimum
        // becomes D plus three; with the LocalDate.MIN default, D is kept.
        LocalDate minDate = dateRangeChecker.getMinDate();
        if (earliestDate.isAfter(minDate)) {
            minDate = earliestDate;
        }
        LocalDate maxDate = dateRangeChecker.getMaxDate();
        LOGGER.debug("minDate: {}, maxDate: {}", minDate, maxDate);

        // The date is required and must lie between the computed minimum and the checker's
        // maximum.
        dtpDate.setMandatory().setMinValidDate(minDate).setMaxValidDate(maxDate);

        purchasedBy.textProperty().bindBidirectional(thisValueBean.purchasedByProperty());

        // The total price text and the bean's SimpleMoney value stay in step through the
        // converter. The formatter starts from the bean's current total.
        numTotalPrice.textProperty().bindBidirectional(thisValueBean.totalPriceProperty(),
            new SimpleMoneyStringConverter());
        numTotalPrice.setTextFormatter(new TextFormatter<>(new SimpleMoneyStringConverter(),
                thisValueBean.getTotalPrice()));

        // Save stays disabled while the date is empty or the purchasedBy field is blank.
        BooleanBinding bb =
                dtpDate.valueProperty().isNull().or(purchasedBy.textProperty().isEmpty());
        btnSave.disableProperty().bind(bb);

        try {
            // A new sale cannot be deleted, and an existing one can be deleted only when the bean
            // reports canDelete.
            btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
        } catch (GNDBException ge) {
            PanicHandler.panic(ge);
        }

        // Deferred with runLater so the focus request runs after the current event finishes, by
        // which time the caller can have placed the editor in a scene.
        Platform.runLater(() -> {
            purchasedBy.requestFocus();
            purchasedBy.deselect();
        });

        LOGGER.traceExit(message);
    }

    /**
     * One listener shared by every blank row. When a row's species first becomes non-null, it
     * appends a new blank row that carries the same listener, then detaches from the row that
     * fired. Each row therefore adds at most one row: choosing a species on the blank row adds
     * one, and changing that species later adds none.
     */
    private final ChangeListener<PlantSpeciesBean> saleItemAdder =
            new ChangeListener<PlantSpeciesBean>() {

        @Override
        public void changed(ObservableValue<? extends PlantSpeciesBean> observable,
                            PlantSpeciesBean oldVal, PlantSpeciesBean newVal) {
            LOGGER.trace("saleItemAdder: newVal: {}", newVal);
            // Clearing a species adds no row, and the listener stays attached so that a later
            // non-null species still adds one.
            if (newVal == null) {
                return;
            }

            SaleItemBean newItem = new SaleItemBean();

            // The new row gets its parent sale using the same rule as the first blank row in
            // initialize.
            if (!addingItem) {
                newItem.setSale(thisValueBean);
            }

            newItem.plantSpeciesProperty().addListener(this);
            newItem.setSaveRequired(true);

            tbvItems.getItems().add(newItem);

            observable.removeListener(saleItemAdder);
        }
    };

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
     * Called with the close event. Consuming it vetoes the close when the user declines to discard
     * unsaved changes; otherwise the sale's edit is cancelled.
     */
    @Override
    public void clearUpOnClose(Event event) {
        if (isCancelDenied()) {
            event.consume();
            return;
        }

        // cancelling is an acceptable fate for a bean which didn't need saving
        thisValueBean.cancelEdit();
    }

    /**
     * Sets the context menu items for the selected row before use. Delete is disabled for the
     * linked row or when canDelete is false, and Ancestors is disabled when the row has no
     * ancestor.
     */
    @FXML
    private void ctxmnuTopOnAction(WindowEvent windowEvent) {
        EntryMessage message = LOGGER.traceEntry("ctxmnuTopOnAction()");
        SaleItemBean selectedItem =
                tbvItems.getSelectionModel().getSelectedItem();

        if (selectedItem == null) {
            LOGGER.debug("no item selected in Table");
            return;
        }

        try {
            ctxmnuDelete.setDisable(selectedItem == linkedItem ||
                    !selectedItem.canDelete());
        } catch (GNDBException ge) {
            PanicHandler.panic(ge);
        }

        try {
            ctxmnuAncestors.setDisable(!selectedItem.hasAncestor());
        } catch (GNDBException ge) {
            PanicHandler.panic(ge);
        }

        LOGGER.traceExit(message);
    }

    /**
     * Deletes the selected row after a YES confirmation. It repeats the linked-row and canDelete
     * checks in case the menu state is stale.
     */
    @FXML
    private void ctxmnuDeleteOnAction(ActionEvent actionEvent) {
        EntryMessage message = LOGGER.traceEntry("ctxmnuDeleteOnAction()");
        SaleItemBean selectedItem =
                tbvItems.getSelectionModel().getSelectedItem();

        /*
         * They shouldn't even be able to get here if none is selected, so this
         * check is pedantry, not error handling...
         */
        if (selectedItem == null) {
            return;
        }

        // the linked item may not be deleted
        if (selectedItem == linkedItem) {
            return;
        }

        boolean canDelete = false;
        try {
            canDelete = selectedItem.canDelete();
        } catch (GNDBException ge) {
            PanicHandler.panic(ge);
        }

        if (!canDelete) {
            // this check is duplicated from ctxmnuTopOnAction()
            return;
        }

        Alert confirmAlert =
                new Alert(Alert.AlertType.CONFIRMATION,
                        resources.getString("alert.confirmdelete"),
                        ButtonType.NO, ButtonType.YES);
        Optional<ButtonType> result = confirmAlert.showAndWait();
        LOGGER.debug("after delete dialog: result:{}, result.get:{}", result, result.get());

        // Closing the dialog without choosing, or choosing NO, leaves the row in place.
        if (result.isPresent() && result.get() == ButtonType.YES) {
            LOGGER.debug("after delete confirmed");

            try {
                // The bean deletes itself, and the table row is then removed here because nothing
                // else updates the table.
                selectedItem.delete();
            } catch (GNDBException ge) {
                PanicHandler.panic(ge);
            }

            // the editor is responsible for updating the table
            tbvItems.getItems().remove(selectedItem);
        }

        LOGGER.traceExit(message);
    }

    /**
     * Opens a new tab showing the selected row's ancestry. It converts each node of the ancestor
     * tree to a DiaryBean, loads a StoryLineTab through the host, hands it the host callbacks,
     * then gives it the converted tree.
     */
    @FXML
    private void ctxmnuAncestorsOnAction(ActionEvent actionEvent) {
        EntryMessage message = LOGGER.traceEntry("ctxmnuAncestorsOnAction()");
        SaleItemBean selectedItem =
                tbvItems.getSelectionModel().getSelectedItem();

        /*
         * They shouldn't even be able to get here until one is selected, so
         * this check is pedantry, not error handling...
         */
        if (selectedItem == null) {
            return;
        }

        boolean hasAncestor = false;
        try {
            hasAncestor = selectedItem.hasAncestor();
        } catch (GNDBException ge) {
            PanicHandler.panic(ge);
        }

        if (!hasAncestor) {
            return;
        }

        // Starts as an empty tree so that history is never null if fetching the ancestors fails
        // and PanicHandler returns.
        StoryLineTree<INotebookBean> history = StoryLineTree.emptyTree();
        try {
            history = (StoryLineTree<INotebookBean>) selectedItem.getAncestors();
        } catch (GNDBException ge) {
            PanicHandler.panic(ge);
        }

        // Maps each ancestor to a DiaryBean by its type. Purchase items, husbandry, affliction
        // events and groundwork are converted, and any other type becomes null.
        Function<INotebookBean, DiaryBean> caster = phItem -> {
            LOGGER.debug("copying: {}", phItem);

            return switch (phItem.getType()) {
                case PURCHASEITEM -> DiaryBean.from((PurchaseItemBean) phItem);
                case HUSBANDRY ->  DiaryBean.from((HusbandryBean) phItem);
                case AFFLICTIONEVENT -> DiaryBean.from((AfflictionEventBean) phItem);
                case GROUNDWORK -> DiaryBean.from((GroundworkBean) phItem);
                default -> null;
            };
        };

        StoryLineTree<DiaryBean> newHistory = history.copyTree(caster);

        StoryLineTab controller = new StoryLineTab();
        // The tab is added through the host before setHistory is called, with the label taken from
        // the "tab.descendants" resource.
        loadTab.accept(resources.getString("tab.descendants"), controller);

        editorTabSetUp(controller);

        controller.setHistory(newHistory);

        LOGGER.traceExit(message);
    }

    /**
     * Passes on the split-pane and tab-loading callbacks so the new tab can open further views;
     * clearTab is not passed.
     */
    private void editorTabSetUp(INotebookLoadable loadableController) {
        loadableController.setLoadSplit(loadSplit);
        loadableController.setClearSplit(clearSplit);
        loadableController.setLoadTab(loadTab);
    }

    /**
     * Unless the user refuses to discard changes, cancels edits on the sale and on every table
     * row, including the blank one, then closes this editor's tab.
     */
    @FXML
    private void btnCancelOnAction(ActionEvent actionEvent) {
        EntryMessage message = LOGGER.traceEntry("btnCancelOnAction()");

        if (thisValueBean == null) {
            LOGGER.debug("SaleEditorController: Cancel: Bean is null!");
            throw new IllegalStateException("SaleEditorController: Cancel: Bean is null!");
        }

        if (isCancelDenied()) {
            return;
        }

        // cancelling is an acceptable fate for a bean which didn't need saving
        thisValueBean.cancelEdit();

        for (SaleItemBean siBean : tbvItems.getItems()) {
            siBean.cancelEdit();
        }

        clearTab.accept(this);

        LOGGER.traceExit(message);
    }

    /**
     * Asks only when the sale or any real item needs saving. It returns true only for an explicit
     * NO; YES or a dismissed dialog lets the cancel go ahead.
     */
    private boolean isCancelDenied() {
        if (thisValueBean.needSave() || checkSINeedSave()) {
            LOGGER.debug("isCancelDenied(): need save is true");
            Alert confirmAlert =
                    new Alert(Alert.AlertType.CONFIRMATION,
                            resources.getString("alert.confirmquit"),
                            ButtonType.NO, ButtonType.YES);
            Optional<ButtonType> result = confirmAlert.showAndWait();
            LOGGER.debug("after delete dialog: result:{}, result.get:{}",
                    result, result.orElse(null));

            if (result.isPresent() && result.get() == ButtonType.NO) {
                LOGGER.debug("after quit denied");
                return true;
            }
        }

        return false;
    }

    /**
     * Checks every row except the trailing blank one. The table always holds at least that row, so
     * when it holds only the blank row the sublist is empty and the result is false.
     */
    private boolean checkSINeedSave() {
        EntryMessage message = LOGGER.traceEntry("checkSINeedSave()");
        for (SaleItemBean siBean : tbvItems.getItems().
                subList(0, tbvItems.getItems().size() - 1)) {  // skip the "add new item" row
            if (siBean.needSave()) {
                return LOGGER.traceExit(message, true);
            }
        }

        return LOGGER.traceExit(message, false);
    }

    /**
     * Deletion, including any confirmation, is done by NotebookBeanDeleter. On success the editor
     * signals deletedBean and closes its tab.
     */
    @FXML
    private void btnDeleteOnAction(ActionEvent actionEvent) {
        EntryMessage message = LOGGER.traceEntry("btnDeleteOnAction()");

        if (thisValueBean == null) {
            LOGGER.debug("SaleEditorController: Delete: Bean is null!");
            throw new IllegalStateException("SaleEditorController: Delete: Bean is null!");
        }

        boolean outcome = new NotebookBeanDeleter<>(resources)
                .deleteItemImpl(thisValueBean);

        if (outcome) {
            // A new Object is set each time so the value always changes and listeners are
            // notified.
            deletedBeanProperty().setValue(new Object());
            clearTab.accept(this);
        }

        LOGGER.traceExit(message);
    }

    /**
     * Saves the sale first, then its items. All items are checked with canSave before any of them
     * is saved, and the saved sale, plus the linked row if there is one, is then published through
     * the properties before the tab closes.
     */
    @FXML
    private void btnSaveOnAction(ActionEvent actionEvent) {
        EntryMessage message = LOGGER.traceEntry("btnSaveOnAction()");

        if (thisValueBean == null) {
            LOGGER.debug("SaleEditorController(): Save: Bean is null!");
            return;
        }

        // If the sale reports it cannot be saved, nothing is saved and the editor stays open.
        if (!thisValueBean.canSave()) {
            return;
        }

        try {
            thisValueBean.save();
        } catch (GNDBException ge) {
            PanicHandler.panic(ge);
        }

        LOGGER.debug("Save(): after save Sale, thisValueBean: {}", thisValueBean);

        // Fewer than two rows means only the blank row exists, so there are no items to save and
        // the sale alone is published.
        if (tbvItems.getItems().size() < 2) {

            clearTab.accept(this);

            LOGGER.debug("Save(): about to set newBeanProperty: old: {}, new: {}",
                    newBeanProperty().get(), thisValueBean);
            newBeanProperty().setValue(thisValueBean);

            return;
        }

        // all rows except the "add new item" row
        List<SaleItemBean> wetList =
                tbvItems.getItems().subList(0, tbvItems.getItems().size() - 1);

        // A new sale exists only after the save above, so its items are given it as their parent
        // here, just before they are saved.
        if (addingItem) {
            LOGGER.debug("SaleEditorController(): Save: setting parent of SIs for new Sale");
            for (SaleItemBean siBean : wetList) {
                LOGGER.debug("Save(): setting Sale for PI: {}", siBean);
                siBean.setSale(thisValueBean);
                LOGGER.debug("Save(): after setting sale, sale: {}", siBean.getSale());
            }
        }

        // check all items can be saved before saving any
        for (SaleItemBean siBean : wetList) {
            LOGGER.debug("SaleEditorController(): Save: checking can save SI: {}", siBean);
            // One item that cannot be saved stops the loop before any item is saved, and the
            // editor stays open.
            if (!siBean.canSave()) {
                LOGGER.debug("SaleEditorController(): Save: cannot save SI: {}", siBean);
                return;
            }
        }

        for (SaleItemBean siBean : wetList) {
            LOGGER.debug("SaleEditorController(): Save: save SI {}", siBean);
            try {
                siBean.save();
            } catch (GNDBException ge) {
                PanicHandler.panic(ge);
            }
        }

        LOGGER.debug("Save(): about to set newBeanProperty: old: {}, new: {}",
                newBeanProperty().get(), thisValueBean);
        // Listeners on newBean receive the saved sale. When there is a linked row,
        // newLinkedItemBean then receives it too.
        newBeanProperty().setValue(thisValueBean);

        if (hasLinkedItem) {
            newLinkedItemBeanProperty().setValue(linkedItem);
        }

        clearTab.accept(this);

        LOGGER.traceExit(message);
    }

    /**
     * Created on first call, so a listener attached before Save is on the same property that
     * btnSaveOnAction sets.
     */
    SimpleObjectProperty<SaleBean> newBeanProperty() {
        if (newBean == null) {
            newBean = new SimpleObjectProperty<>();
        }
        return newBean;
    }

    /**
     * Lazily created in the same way. It is set only when a linked row exists and the items were
     * saved.
     */
    SimpleObjectProperty<SaleItemBean> newLinkedItemBeanProperty() {
        if (newLinkedItemBean == null) {
            newLinkedItemBean = new SimpleObjectProperty<>();
        }
        return newLinkedItemBean;
    }

    SimpleObjectProperty<Object> deletedBeanProperty() {
        if (deletedBean == null) {
            deletedBean = new SimpleObjectProperty<>();
        }
        return deletedBean;
    }

    /*
     * Table cell showing and editing the comments of a row's item.
     */
    private class CommentCell<T extends INotebookBean> extends TableCell<T, T> {
        private final CommentCellImpl trueCell = new CommentCellImpl(resources);
        private double cellHeight;

        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);

            // Cells are reused, so an empty or null cell clears anything left from a previous row.
            if (item == null || empty) {
                setText(null);
                setGraphic(null);
                return;
            }

            // The height is recorded before CommentCellImpl redraws the cell, so cancelEdit can
            // restore the earlier size.
            cellHeight = getHeight();

            trueCell.setParent(item);
            trueCell.updateViewMode(this, item.getComments());
        }

        @Override
        public void startEdit() {
            super.startEdit();

            cellHeight = getHeight();

            // getItem returns the row bean, and the cast types it for CommentCellImpl.setParent.
            trueCell.setParent((T) getItem());
            trueCell.updateViewMode(this, getItem().getComments());
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();

            trueCell.updateViewMode(this, getItem().getComments());
            // Puts back the height recorded when the cell was last drawn or edited, undoing any
            // size change made during the edit.
            setPrefHeight(cellHeight);
        }
    }
}
