/*
 * A JavaFX grid panel for adding or editing one item of a purchase: it loads its own FXML layout,
 * acting as both root and controller, and binds the product-name combo, quantity, unit, cost and
 * currency fields to a PurchaseItemBean. The constructor picks the bean and links it to the parent
 * purchase, and FXML loading then runs initialize, which wires the comment table, the bindings and
 * the button states. The Save, Delete and Cancel handlers act on the bean and then close the panel
 * through the clearTab consumer set via setClearTab, so that setter must be called before any
 * button is pressed. Save and delete also publish on lazily created properties that callers can
 * observe.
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
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.PurchaseBean;
import uk.co.ixvotro.fxbean.PurchaseItemBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * The PurchaseItemEditor class controls the panel that enables the user to add
 * or edit individual purchase item data.
 */
public final class PurchaseItemEditor extends GridPane implements INotebookLoadable {

    private static final Logger LOGGER = LogManager.getLogger();

    private PurchaseBean parentBean;
    /**
     * The bean being edited; the constructor always assigns it, either the item passed in or a
     * fresh one.
     */
    private final PurchaseItemBean thisValueBean;
    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;
    private SimpleObjectProperty<PurchaseItemBean> newBean;
    /**
     * True only when no existing item was passed in; initialize uses it to disable Delete for an
     * item that has not been saved.
     */
    private final boolean addingItem;
    private SimpleObjectProperty<Object> deletedBean;
    private boolean addingBean;

    @FXML
    private ResourceBundle resources;

    @FXML
    private Button btnSave;

    @FXML
    private Button btnDelete;

    @FXML
    private ProductNameCombo cmbProductName;

    @FXML
    private TextField numQuantity;

    @FXML
    private TextField fldUnit;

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
     * Keeps one blank comment row at the end of the table: when the watched row's text first
     * becomes non-empty, a new blank CommentBean is appended and this same listener moves to it.
     * For example, typing "ok" into the blank row adds one new blank row below it, and further
     * edits to the "ok" row add nothing more.
     */
    private final ChangeListener<String> commentAdder = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue obs, String oldValue, String newValue) {
            if (newValue != null && !newValue.isEmpty()) {
                CommentBean newComment = new CommentBean(thisValueBean);
                newComment.commentProperty().addListener(this);
                tbvComment.getItems().add(newComment);
                obs.removeListener(commentAdder);
            }
        }
    };

    /**
     * Used when adding a new item to the given purchase; delegates with no existing item.
     */
    PurchaseItemEditor(PurchaseBean put) {
        this(put, null);
    }// constructor

    PurchaseItemEditor(PurchaseBean papb, PurchaseItemBean pb) {
        // A null item means adding, so a new bean is created and addingItem is set to true.
        thisValueBean = pb != null ? pb : new PurchaseItemBean();
        addingItem = pb == null;
        parentBean = papb;
        // The purchase link is set for existing items too, so the bean always refers to the parent
        // passed in.
        thisValueBean.setPurchase(parentBean);

        // Because this instance is both root and controller, loading injects the @FXML fields and
        // calls initialize before the constructor returns. An IOException is rethrown unchecked,
        // so construction fails.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/PurchaseItemEditor.fxml"), ResourceBundle.getBundle("notebook"));
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }// long constructor

    @FXML
    private void initialize() {
        EntryMessage em = LOGGER.traceEntry("initialize()");

        // The date column's value is the whole CommentBean, so EditorCommentDateTableCell gets the
        // full comment to render rather than just a date.
        tbvCommentDate.setCellValueFactory((TableColumn.CellDataFeatures<CommentBean, CommentBean> param)
                -> new SimpleObjectProperty<>(param.getValue()));
        tbvCommentDate.setCellFactory(cb -> new EditorCommentDateTableCell(resources));
        tbvCommentText.setCellValueFactory((TableColumn.CellDataFeatures<CommentBean, String> param)
                -> param.getValue().commentProperty());
        tbvCommentText.setCellFactory(TextFieldTableCell.forTableColumn());
        tbvComment.setColumnResizePolicy(NotebookResizer.using(tbvComment));

        // populate TableViews and controls.
        tbvComment.getItems().setAll(thisValueBean.getComments());
        // The blank trailing row where the user types a new comment; commentAdder watches it.
        CommentBean cb = new CommentBean(thisValueBean);
        cb.commentProperty().addListener(commentAdder);
        tbvComment.getItems().add(cb);
        // Row 0 always exists here, because the blank row was just added. If the item has no
        // comments, the width is measured from the blank row's date.
        CommentBean titleCommentBean = tbvComment.getItems().get(0);
        String dateText = titleCommentBean.getDate().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
        Text tempText = new Text(dateText);
        // The date is measured in its short localized format, and 10 pixels are added as padding
        // to size the date column.
        double prefWidth = tempText.getLayoutBounds().getWidth();
        tbvCommentDate.setPrefWidth(prefWidth + 10.0);

        // Sets the bean's save-required flag as soon as the editor opens.
        thisValueBean.setSaveRequired(true);

        // wire up the ProductName combo box.
        cmbProductName.valueProperty().bindBidirectional(thisValueBean.nameProperty());

        // With a locale NumberFormat, text that cannot be parsed does not reach the bean. Numbers
        // are parsed as BigDecimal, the type the bean's quantity and cost properties hold.
        final DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setParseBigDecimal(true);
        // The same DecimalFormat instance also converts the item cost.
        numQuantity.textProperty().bindBidirectional(thisValueBean.quantityProperty(), decimalFormat);

        // No need to convert between string and units, just enter directly.
        fldUnit.textProperty().bindBidirectional(thisValueBean.unitProperty());
        // Caps the unit text at 255 characters.
        fldUnit.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));

        // numItemCost is displayed as a plain locale number; the currency is shown in fldCurrency.
        numItemCost.textProperty().bindBidirectional(thisValueBean.itemCostProperty(), decimalFormat);
        fldCurrency.textProperty().bindBidirectional(thisValueBean.currencyProperty());
        // Caps the currency text at 3 characters.
        fldCurrency.setTextFormatter(MaxLengthTextFormatter.getFormatter(3));

        // need to block saving if the product name is not filled in.
        btnSave.disableProperty().bind(cmbProductName.valueProperty().isNull());

        try {
            // Delete is disabled for a new item, or when the bean reports it cannot be deleted. A
            // GNDBException from canDelete goes to PanicHandler.
            btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
        } catch (GNDBException ex) {
            PanicHandler.panic(ex);
        }

        LOGGER.traceExit(em);
    }// initialize

    @Override
    public void setLoadSplit(Consumer<Node> con) {
        loadSplit = con;
    }// setter

    @Override
    public void setClearSplit(Consumer<Node> con) {
        clearSplit = con;
    }// setter

    @Override
    public void setLoadTab(BiConsumer<String, Node> con) {
        loadTab = con;
    }// setter

    @Override
    public void setClearTab(Consumer<Node> con) {
        clearTab = con;
    }// setter

    @Override
    public void clearUpOnClose(Event evt) {
        // Closing the tab discards any edits not yet saved.
        thisValueBean.cancelEdit();
    }// clearUpOnClose

    // Cancel button event handler
    @FXML
    private void btnCancelOnAction(ActionEvent event) {
        EntryMessage em = LOGGER.traceEntry("btnCancelOnAction()");

        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(em);
            return;
        }

        thisValueBean.cancelEdit();
        // Closes this panel through the consumer supplied by setClearTab.
        clearTab.accept(PurchaseItemEditor.this);
        LOGGER.traceExit(em);
    }// btnCancelOnAction

    // Delete button menu event handler
    @FXML
    private void btnDeleteOnAction(ActionEvent event) {
        EntryMessage em = LOGGER.traceEntry("btnDeleteOnAction()");

        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(em);
            return;
        }

        // Deletability is checked again at click time rather than relying on the button state set
        // in initialize.
        boolean canDeleteItem = false;
        try {
            canDeleteItem = thisValueBean.canDelete();
        } catch (GNDBException ex) {
            PanicHandler.panic(ex);
        }

        if (!canDeleteItem) {
            Alert confRes = new Alert(Alert.AlertType.INFORMATION, resources.getString("alert.cannotdelete"), ButtonType.OK);
            confRes.showAndWait();
            LOGGER.debug("item cannot be deleted");
            return;
        }// if (!canDeleteItem)

        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION, resources.getString("alert.confirmdelete"), ButtonType.NO, ButtonType.YES);
        Optional<ButtonType> result = confirmation.showAndWait();
        LOGGER.debug("after delete dialog: result:{}, result.get:{}", result, result.orElse(null));
        // Only an explicit Yes deletes. Choosing No, or closing the dialog so that the Optional is
        // empty, leaves the item and the panel as they are.
        if (result.isPresent() && result.get() == ButtonType.YES) {
            LOGGER.debug("after delete confirmed");
            try {
                thisValueBean.delete();
            } catch (GNDBException ex) {
                PanicHandler.panic(ex);
            }
            // A new Object is set on every delete, so the value always differs from the previous
            // one and observers receive a change event.
            deletedBeanProperty().setValue(new Object()); // don't need the actual bean;
            clearTab.accept(PurchaseItemEditor.this);
        }

        LOGGER.traceExit(em);
    }// btnDeleteOnAction

    // Save button menu event handler
    @FXML
    private void btnSaveOnAction(ActionEvent event) {
        EntryMessage em = LOGGER.traceEntry("btnSaveOnAction()");
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(em);
            return;
        }

        try {
            thisValueBean.save();
        } catch (GNDBException ex) {
            PanicHandler.panic(ex);
        }

        // Publishes the saved bean to whoever observes newBeanProperty, then closes the panel.
        newBeanProperty().setValue(thisValueBean);
        clearTab.accept(this);
        LOGGER.traceExit(em);
    }// btnSaveOnAction

    /**
     * Created lazily, so a caller attaching a listener before the save and this handler setting
     * the value share the same property instance.
     */
    SimpleObjectProperty<PurchaseItemBean> newBeanProperty() {
        if (newBean == null) {
            newBean = new SimpleObjectProperty<>();
        }
        return newBean;
    }// newBeanProperty

    /**
     * Created lazily on first access, as with newBeanProperty. Only the change event matters, not
     * the value it holds.
     */
    SimpleObjectProperty<Object> deletedBeanProperty() {
        if (deletedBean == null) {
            deletedBean = new SimpleObjectProperty<>();
        }
        return deletedBean;
    }// deletedBeanProperty

}// class PurchaseItemEditor
