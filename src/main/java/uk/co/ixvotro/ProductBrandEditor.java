package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.ProductBrandBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * An editor for a {@link ProductBrandBean}, used both to add a new product brand
 * and to change or delete an existing one.
 */
public final class ProductBrandEditor extends GridPane implements INotebookLoadable {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Never null. In add mode it is a fresh bean, so the null checks in the handlers never
     * trigger.
     */
    private final ProductBrandBean thisValueBean;

    /* Operating mode fields */
    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;
    private SimpleObjectProperty<ProductBrandBean> newBean;
    private final boolean addingItem;
    private SimpleObjectProperty<Object> deletedBean;

    @FXML
    private ResourceBundle resources;

    @FXML
    private Button btnSave;

    @FXML
    private Button btnDelete;

    @FXML
    private RetailerCombo parentRetailer;

    @FXML
    private TextField fldName;

    @FXML
    private TextField fldDescription;

    @FXML
    private TableView<CommentBean> tbvComment;

    @FXML
    private TableColumn<CommentBean, CommentBean> tbvCommentDate;

    @FXML
    private TableColumn<CommentBean, String> tbvCommentText;

    /**
     * Default constructor. Operates in adding a new product brand mode.
     */
    ProductBrandEditor() {
        this(null);
    }

    /**
     * Parametrised constructor. Operates in changing an existing product brand mode.
     *
     * @param thisValueBean the {@link ProductBrandBean} to change
     */
    ProductBrandEditor(ProductBrandBean thisValueBean) {
        this.thisValueBean =
                (thisValueBean == null) ? new ProductBrandBean() : thisValueBean;
        // Tested on the parameter, not the field: a null argument means add mode.
        this.addingItem = (thisValueBean == null);
        FXMLLoader fxmlLoader =
                new FXMLLoader(getClass().getResource("/fxml/ProductBrandEditor.fxml"),
                        ResourceBundle.getBundle("notebook"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Initializes the editor.
     */
    @FXML
    private void initialize() {
        EntryMessage entering = LOGGER.traceEntry("initialize()");
        (new EditorCommentTableHandler<ProductBrandBean>(resources)).constructCommentTable(tbvComment, tbvCommentDate, tbvCommentText, thisValueBean);

        /* ==== Set beans to save needed */
        thisValueBean.setSaveRequired(true);

        /* ==== Bind fields to bean */

        parentRetailer.valueProperty().bindBidirectional(thisValueBean.retailerProperty());
        fldName.textProperty().bindBidirectional(thisValueBean.nameProperty());
        fldName.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));

        // Duplicate names are checked only when the name field loses focus, not on every
        // keystroke. The result feeds duplicateNameProperty, which disables Save below.
        fldName
                .focusedProperty()
                .addListener(
                        new ChangeListener<>() {

                            @Override
                            public void changed(ObservableValue<? extends Boolean> observable, Boolean wasFocused, Boolean isFocused) {
                                if (wasFocused && !isFocused) {
                                    LOGGER.debug("fldName lost focus");
                                    thisValueBean.checkForDuplicateName(fldName.getText());
                                }
                            }
                        });
        fldDescription.textProperty().bindBidirectional(thisValueBean.descriptionProperty());
        fldDescription.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));

        /* ==== Disable save button logic */

        btnSave.disableProperty()
                .bind((fldName.textProperty().isNull().or(fldName.textProperty().isEmpty()))
                        .or(thisValueBean.duplicateNameProperty()));

        /* ==== Disable or enable delete button */

        try {
            // Always disabled when adding, since a new bean has nothing stored to delete.
            btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
        } catch (GNDBException noDB) {
            PanicHandler.panic(noDB);
        }

        /* ==== Focus on start */

        Platform.runLater(
                () -> {
                    fldName.requestFocus();
                    // Deselects after focusing so the first keystroke does not replace any
                    // existing name.
                    fldName.deselect();
                });

        LOGGER.traceExit(entering);
    }

    /**
     * Sets the {@code Consumer} that loads content into the catalogue area.
     */
    @Override
    public void setLoadSplit(final Consumer<Node> loadSplit) {
        this.loadSplit = loadSplit;
    }

    /**
     * Sets the {@code Consumer} that clears content from the catalogue area.
     */
    @Override
    public void setClearSplit(final Consumer<Node> clearSplit) {
        this.clearSplit = clearSplit;
    }

    /**
     * Sets the {@code BiConsumer} that loads content into a new tab.
     */
    @Override
    public void setLoadTab(final BiConsumer<String, Node> loadTab) {
        this.loadTab = loadTab;
    }

    /**
     * Sets the {@code Consumer} that clears content from a tab.
     */
    @Override
    public void setClearTab(final Consumer<Node> clearTab) {
        this.clearTab = clearTab;
    }

    /**
     * Clears up any unsaved changes when the editor is closed, unless the user
     * declines to discard them.
     */
    @Override
    public void clearUpOnClose(Event event) {
        // Consuming the event keeps the tab open when the user chooses to keep unsaved edits.
        if (isCancelDenied()) {
            event.consume();
            return;
        }

        // Reverts unsaved edits on the bean, which may be shared with the catalogue's table row.
        thisValueBean.cancelEdit();
    }

    /*
    ======== Button event handlers
    */

    /**
     * Closes the editor with no changes to the {@link ProductBrandBean}.
     */
    @FXML
    private void btnCancelOnAction(ActionEvent event) {
        EntryMessage entering = LOGGER.traceEntry("btnCancelOnAction()");
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(entering);
            return;
        }
        if (isCancelDenied()) return;
        thisValueBean.cancelEdit();

        clearTab.accept(this);
        LOGGER.traceExit(entering);
    }

    /**
     * Asks the user only when there are unsaved changes; otherwise cancelling is always allowed.
     */
    private boolean isCancelDenied() {
        if (thisValueBean.needSave()) {
            return (new NotebookEditorCanceller<ProductBrandBean>(resources).isCancelDenied(thisValueBean));
        }
        return false;
    }

    /**
     * Deletes the current {@link ProductBrandBean}.
     */
    @FXML
    private void btnDeleteOnAction(ActionEvent event) {
        EntryMessage entering = LOGGER.traceEntry("btnDeleteOnAction()");
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(entering);
            return;
        }
        if ((new NotebookBeanDeleter<ProductBrandBean>(resources)).deleteItemImpl(thisValueBean)) {
            // A new Object differs from every earlier value, so listeners are always notified of
            // the deletion.
            deletedBeanProperty().setValue(new Object());
            clearTab.accept(this);
        }
        LOGGER.traceExit(entering);
    }

    /**
     * Saves the current {@code ProductBrandBean}.
     */
    @FXML
    private void btnSaveOnAction(ActionEvent event) {
        EntryMessage entering = LOGGER.traceEntry("btnSaveOnAction()");
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(entering);
            return;
        }
        try {
            thisValueBean.save();
        } catch (GNDBException noDB) {
            PanicHandler.panic(noDB);
        }
        // Set after the save is attempted. If panic returns, listeners still receive the bean.
        newBeanProperty().setValue(thisValueBean);
        clearTab.accept(this);
        LOGGER.traceExit(entering);
    }

    /**
     * Returns the property set to the saved {@code ProductBrandBean}.
     */
    SimpleObjectProperty<ProductBrandBean> newBeanProperty() {
        // Created lazily so listeners and setters share the same property instance.
        if (newBean == null) newBean = new SimpleObjectProperty<>();
        return newBean;
    }

    /**
     * Returns the property that changes when the bean is deleted.
     */
    SimpleObjectProperty<Object> deletedBeanProperty() {
        if (deletedBean == null) deletedBean = new SimpleObjectProperty<>();
        return deletedBean;
    }
}
