/*
 * Edits one sale item in a notebook tab. The constructor loads the FXML layout with this object as
 * both root and controller, so initialize runs during construction and binds the species, variety,
 * description, cost and currency controls two-way to the bean. The comment table keeps a blank row
 * at its end, and typing into that row appends a new blank row. Save and delete act on the bean,
 * then publish the result through newBeanProperty or deletedBeanProperty and close the tab through
 * the clearTab callback, which must be set before any button is pressed.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.text.DecimalFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;
import uk.co.ixvotro.fxbean.SaleBean;
import uk.co.ixvotro.fxbean.SaleItemBean;
import uk.co.ixvotro.spi.GNDBException;

public final class SaleItemEditor extends GridPane implements INotebookLoadable {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Sale this item belongs to. It may be null when the editor is opened from a species and
     * variety, and the constructor passes it to the bean's setSale either way.
     */
    private SaleBean parentBean;
    private final SaleItemBean thisValueBean;

    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;

    private SimpleObjectProperty<SaleItemBean> newBean;
    /**
     * True when no bean was passed in and the editor created a fresh item. It keeps Delete
     * disabled for an item that is not yet stored.
     */
    private final boolean addingItem;

    /**
     * Set to a new Object after a delete, so listeners see a change every time. It is created
     * lazily by deletedBeanProperty.
     */
    private SimpleObjectProperty<Object> deletedBean;

    private boolean addingBean;

    @FXML
    private ResourceBundle resources;

    @FXML
    private Button btnSave;

    @FXML
    private Button btnDelete;

    @FXML
    private PlantSpeciesCombo parentPlantSpecies;

    @FXML
    private PlantVarietyCombo parentPlantVariety;

    @FXML
    private TextField fldDescription;

    @FXML
    private TextField numItemCost;

    @FXML
    private TextField fldCurrency;

    @FXML
    private TableView<CommentBean> tbvComment;

    @FXML
    private TableColumn<CommentBean, CommentBean> tbvCommentDate;

    @FXML
    private TableColumn<CommentBean, String> tbvCommentText;

    /**
     * Attached only to the trailing blank comment. When its text first becomes non-empty, the
     * listener appends another blank comment and attaches itself to that one, so the new row
     * becomes the trailing row that is watched.
     */
    private final ChangeListener<String> commentAdder = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue value, String oldValue, String newValue) {
            if ((newValue != null) && ! newValue.isEmpty()) {
                //user has modified the item field - we must add another
                final CommentBean newCmnt = new CommentBean(thisValueBean);
                newCmnt.commentProperty().addListener(this);
                tbvComment.getItems().add(newCmnt);
                // Detaching from the edited comment means further edits to it add no more rows.
                value.removeListener(commentAdder);
            }
            return;
        }
    };

    /**
     * Adds a new item to an existing sale. The null bean makes the main constructor create one.
     */
    SaleItemEditor(SaleBean parent) {
        this(parent, null);

        return;
    }

    /**
     * Creates a new item with no sale, prefilled with the species and, only when a species is
     * given, the variety. For example, a null species with a non-null variety leaves both unset.
     */
    SaleItemEditor(PlantSpeciesBean species, PlantVarietyBean variety) {
        this((SaleBean)null);

        if (species == null) return;
        thisValueBean.setPlantSpecies(species);

        if (variety == null) return;
        thisValueBean.setPlantVariety(variety);

        return;
    }

    /**
     * The bean is prepared before loader.load() because load calls initialize, which binds
     * controls to thisValueBean. An IOException while reading the layout is rethrown unchecked.
     */
    SaleItemEditor(SaleBean parent, SaleItemBean bean) {
        thisValueBean = bean != null ? bean : new SaleItemBean();
        addingItem = bean == null;
        parentBean = parent;
        thisValueBean.setSale(parentBean);

        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/SaleItemEditor.fxml"), ResourceBundle.getBundle("notebook"));
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        return;
    }

    @FXML
    private void initialize() {
        final EntryMessage logEntry = LOGGER.traceEntry("initialize()");

        // The date column receives the whole comment bean so its cell can do the formatting
        // itself.
        tbvCommentDate.setCellValueFactory((TableColumn.CellDataFeatures<CommentBean, CommentBean> features) -> new SimpleObjectProperty(features.getValue()));
        tbvCommentDate.setCellFactory((param) -> {
            return new EditorCommentDateTableCell(resources);
        });
        tbvCommentText.setCellValueFactory((TableColumn.CellDataFeatures<CommentBean, String> features) -> features.getValue().commentProperty());
        tbvCommentText.setCellFactory((param) -> {
            return new EditorCommentTextTableCell(resources);
        });

        tbvComment.setColumnResizePolicy(NotebookResizer.using(tbvComment));
        tbvComment.getItems().setAll(thisValueBean.getComments());

        // A blank comment always follows the stored ones for the user to type into.
        final CommentBean blankCmnt = new CommentBean(thisValueBean);
        blankCmnt.commentProperty().addListener(commentAdder);
        tbvComment.getItems().add(blankCmnt);

        // Index 0 exists even when there are no stored comments, because the blank row was just
        // added. Its date, formatted in the short localized style plus 10 px of padding, sets the
        // width of the date column.
        final CommentBean exampleCmnt = tbvComment.getItems().get(0);
        final Text exampleText = new Text(exampleCmnt.getDate().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));
        final double requiredWidth = exampleText.getLayoutBounds().getWidth() + 10.0d;
        tbvCommentDate.setPrefWidth(requiredWidth);

        thisValueBean.setSaveRequired(true);

        parentPlantSpecies.valueProperty().bindBidirectional(thisValueBean.plantSpeciesProperty());
        // The variety combo's species is bound below to the chosen species, so the variety list
        // follows the species choice.
        parentPlantVariety.valueProperty().bindBidirectional(thisValueBean.plantVarietyProperty());

        //need to update the parents ID's so plantVarietyCombo works
        parentPlantVariety.plantSpeciesProperty().bind(parentPlantSpecies.valueProperty());

        // The description is limited to 255 characters, and the currency further down to 3.
        fldDescription.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));

        // Cost text is converted with the default-locale DecimalFormat, so the grouping and decimal
        // separators follow the user's locale; it is parsed as BigDecimal, the type the bean holds.
        final DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setParseBigDecimal(true);
        numItemCost.textProperty().bindBidirectional(thisValueBean.itemCostProperty(), decimalFormat);
        fldCurrency.textProperty().bindBidirectional(thisValueBean.currencyProperty());
        fldCurrency.setTextFormatter(MaxLengthTextFormatter.getFormatter(3));

        try {
            // Delete stays disabled for new items and for items the bean reports it cannot delete.
            // A database error here goes to PanicHandler.
            btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
        }
        catch (GNDBException ex) {
            PanicHandler.panic(ex);
        }

        LOGGER.traceExit(logEntry);
    }

    /**
     * The hosting notebook supplies these four callbacks. The buttons use clearTab to close this
     * editor's tab.
     */
    @Override
    public void setLoadSplit(Consumer<Node> method) {
        loadSplit = method;
        return;
    }

    @Override
    public void setClearSplit(Consumer<Node> method) {
        clearSplit = method;
        return;
    }

    @Override
    public void setLoadTab(BiConsumer<String, Node> method) {
        loadTab = method;
        return;
    }

    @Override
    public void setClearTab(Consumer<Node> method) {
        clearTab = method;
        return;
    }

    @Override
    public void clearUpOnClose(Event event) {
        thisValueBean.cancelEdit();

        return;
    }

    @FXML
    private void btnCancelOnAction(ActionEvent event) {
        final EntryMessage logEntry = LOGGER.traceEntry("btnCancelOnAction()");

        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(logEntry);
            return;
        }

        // Edits are discarded before the tab is closed.
        thisValueBean.cancelEdit();
        clearTab.accept(this);

        LOGGER.traceExit(logEntry);
        return;
    }

    @FXML
    private void btnDeleteOnAction(ActionEvent event) {
        final EntryMessage logEntry = LOGGER.traceEntry("btnDeleteOnAction()");

        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(logEntry);
            return;
        }

        // Starts false, so if canDelete throws and PanicHandler returns, the item is treated as
        // not deletable.
        boolean isDeletable = false;
        try {
            isDeletable = thisValueBean.canDelete();
        }
        catch (GNDBException ex) {
            PanicHandler.panic(ex);
        }

        // For an item that cannot be deleted, an information alert is shown and the tab stays
        // open.
        if (! isDeletable) {
            final Alert confirmDialog = new Alert(Alert.AlertType.INFORMATION, resources.getString("alert.cannotdelete"), ButtonType.OK);
            confirmDialog.showAndWait();

            LOGGER.debug("item cannot be deleted");
            return;
        }

        // YES must be chosen explicitly, and NO leaves the item as it is.
        final Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION, resources.getString("alert.confirmdelete"), ButtonType.NO, ButtonType.YES);
        final Optional<ButtonType> result = confirmDialog.showAndWait();

        LOGGER.debug("after delete dialog: result:{}, result.get:{}", result, result.get());

        if (result.isPresent() && (result.get() == ButtonType.YES)) {
            LOGGER.debug("after delete confirmed");
            try {
                thisValueBean.delete();
            }
            catch (GNDBException ex) {
                PanicHandler.panic(ex);
            }

            // A fresh Object never equals the previous value, so change listeners fire on every
            // delete.
            deletedBeanProperty().setValue(new Object());
            clearTab.accept(this);
        }

        LOGGER.traceExit(logEntry);
        return;
    }

    @FXML
    private void btnSaveOnAction(ActionEvent event) {
        final EntryMessage logEntry = LOGGER.traceEntry("btnSaveOnAction()");

        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(logEntry);
            return;
        }

        try {
            thisValueBean.save();
        }
        catch (GNDBException ex) {
            PanicHandler.panic(ex);
        }

        // Publishing the saved bean lets listeners on newBeanProperty pick up the new or changed
        // item before the tab closes.
        newBeanProperty().setValue(thisValueBean);
        clearTab.accept(this);

        LOGGER.traceExit(logEntry);
        return;
    }

    /**
     * Created lazily on first request. Listeners must be attached before Save, because setValue
     * notifies only the listeners registered at that moment.
     */
    SimpleObjectProperty<SaleItemBean> newBeanProperty() {
        if (newBean == null) newBean = new SimpleObjectProperty();
        return newBean;
    }

    SimpleObjectProperty<Object> deletedBeanProperty() {
        if (deletedBean == null) deletedBean = new SimpleObjectProperty();
        return deletedBean;
    }
}
