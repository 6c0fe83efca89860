/*
 * Edits one ProductCategoryBean in a form, either a fresh bean (no-argument constructor) or an
 * existing one. Fields are bound bidirectionally to the bean's properties, so typing edits the
 * bean directly. Save persists the bean and publishes it through newBeanProperty. Delete goes
 * through NotebookBeanDeleter and signals deletedBeanProperty. Both then close the tab with the
 * clearTab callback, which the host must set first. Cancelling or closing the tab asks
 * NotebookEditorCanceller for confirmation when the bean needs saving, then calls cancelEdit.
 */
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.ProductCategoryBean;
import uk.co.ixvotro.spi.GNDBException;

public final class ProductCategoryEditor extends GridPane implements INotebookLoadable {
    
    private static final Logger LOGGER = LogManager.getLogger();
    
    private final ProductCategoryBean thisValueBean;
    
    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;
    
    private SimpleObjectProperty<ProductCategoryBean> newBean;
    
    private final boolean addingItem;
    
    private SimpleObjectProperty<Object> deletedBean;
    
    @FXML private ResourceBundle resources;

    @FXML private Button btnSave;
    @FXML private Button btnDelete;
    
    @FXML private TextField fldName;
    @FXML private CheckBox chkPlantLike;
    @FXML private TextField fldDescription;
    
    @FXML private TableView<CommentBean> tbvComment;
    @FXML private TableColumn<CommentBean,CommentBean> tbvCommentDate;
    @FXML private TableColumn<CommentBean,String> tbvCommentText;
    
    ProductCategoryEditor() {
        this(null);
    }
    
    ProductCategoryEditor(ProductCategoryBean beanToLoad) {
        
        thisValueBean = beanToLoad != null ? beanToLoad : new ProductCategoryBean();
        // A null argument means a new category is being added, which later turns off deletion.
        addingItem = beanToLoad == null;
        
        FXMLLoader fxmlLoader = new FXMLLoader(
                this.getClass().getResource("/fxml/ProductCategoryEditor.fxml"), 
                ResourceBundle.getBundle("notebook"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        
        try {
            fxmlLoader.load();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    @FXML private void initialize() {
        
        final EntryMessage enterMsg = LOGGER.traceEntry("initialize()");
        
        EditorCommentTableHandler<ProductCategoryBean> commentTableHandler = 
                new EditorCommentTableHandler<>(resources);
        commentTableHandler.constructCommentTable(tbvComment, tbvCommentDate, tbvCommentText, 
                thisValueBean);
        
        thisValueBean.setSaveRequired(true);
        
        fldName.textProperty().bindBidirectional(thisValueBean.nameProperty());
        fldName.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));
        
        // The duplicate check runs only when focus moves away (old true, new false). It feeds
        // duplicateNameProperty, which the Save binding below watches.
        ChangeListener<Boolean> nameFocusListener = new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
                if (t && !t1) {  // lost
                    LOGGER.debug("fldName lost focus");
                    thisValueBean.checkForDuplicateName(fldName.getText());
                }
            }
        };
        fldName.focusedProperty().addListener(nameFocusListener);
        
        boolean canDelete = false;
        try {
            // Short-circuiting skips the database call for a new bean, which can never be deleted.
            canDelete = !addingItem && thisValueBean.canDelete();
        } catch (GNDBException dbe) {
            PanicHandler.panic(dbe);
        }
        chkPlantLike.selectedProperty().bindBidirectional(thisValueBean.plantLikeProperty());
        // The plant-like flag can always be set on a new category, but on an existing one only
        // while canDelete is true. For example, an existing category for which canDelete returns
        // false has the box locked.
        chkPlantLike.setDisable(!addingItem && !canDelete);
        
        fldDescription.textProperty().bindBidirectional(thisValueBean.descriptionProperty());
        fldDescription.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));
        
        // Save stays disabled while the name is null or empty, or while the last focus-loss check
        // flagged it as a duplicate.
        btnSave.disableProperty().bind(
                fldName.textProperty().isNull().or(fldName.textProperty().isEmpty())
                .or(thisValueBean.duplicateNameProperty()));
        
        btnDelete.setDisable(addingItem || !canDelete);

        // Deferring lets the pane be shown before focus is requested. Deselect clears the
        // selection of the bound text so the first keystroke does not replace it.
        Platform.runLater(() -> {
            fldName.requestFocus();
            fldName.deselect();
        });
        
        LOGGER.traceExit(enterMsg);
    }
    
    @Override
    public void setLoadSplit(Consumer<Node> loadPaneInSplit) {
        this.loadSplit = loadPaneInSplit;
    }

    @Override
    public void setClearSplit(Consumer<Node> clearFromSplit) {
        this.clearSplit = clearFromSplit;
    }

    @Override
    public void setLoadTab(BiConsumer<String, Node> loadTabPaneTab) {
        this.loadTab = loadTabPaneTab;
    }

    @Override
    public void setClearTab(Consumer<Node> clearFromTabPaneTab) {
        this.clearTab = clearFromTabPaneTab;
    }
    
    @Override
    public void clearUpOnClose(Event evt) {
        if (isCancelDenied()) {
            evt.consume();
            return;
        }
        thisValueBean.cancelEdit();
    }
    
    @FXML private void btnCancelOnAction(ActionEvent evt) {
        
        final EntryMessage enterMsg = LOGGER.traceEntry("btnCancelOnAction()");
        
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(enterMsg);
            return;
        }
        
        if (isCancelDenied()) return;
        
        thisValueBean.cancelEdit();
        clearTab.accept(this);

        LOGGER.traceExit(enterMsg);
    }

    /**
     * Confirmation is only sought when the bean reports unsaved changes; otherwise cancelling goes
     * ahead.
     */
    private boolean isCancelDenied() {
        if (thisValueBean.needSave()) {
            NotebookEditorCanceller<ProductCategoryBean> canceller = new NotebookEditorCanceller<>(resources);
            return canceller.isCancelDenied(thisValueBean);
        }
        return false;
    }

    @FXML private void btnDeleteOnAction(ActionEvent evt) {
        
        final EntryMessage enterMsg = LOGGER.traceEntry("btnDeleteOnAction()");
        
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(enterMsg);
            return;
        }
        
        NotebookBeanDeleter<ProductCategoryBean> deleter = new NotebookBeanDeleter<>(resources);
        if (deleter.deleteItemImpl(thisValueBean)) {
            // A fresh Object is never equal to the previous value, so every successful delete
            // fires a change to the listeners.
            deletedBeanProperty().setValue(new Object());
            clearTab.accept(this);
        }
        
        LOGGER.traceExit(enterMsg);
    }
    
    @FXML private void btnSaveOnAction(ActionEvent evt) {
        
        final EntryMessage enterMsg = LOGGER.traceEntry("btnSaveOnAction()");
        
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(enterMsg);
            return;
        }
        
        try {
            thisValueBean.save();
        } catch (GNDBException dbe) {
            PanicHandler.panic(dbe);
        }
        
        // The catalogue's Add listener picks up this value and inserts the saved bean into its
        // table.
        newBeanProperty().setValue(thisValueBean);
        clearTab.accept(this);
        
        LOGGER.traceExit(enterMsg);
    }
    
    /**
     * Created lazily; callers attach their listener right after building the editor, before any
     * save can set it.
     */
    SimpleObjectProperty<ProductCategoryBean> newBeanProperty() {
        if (newBean == null) {
            newBean = new SimpleObjectProperty<>();
        }
        return newBean;
    }
    
   SimpleObjectProperty<Object> deletedBeanProperty() {
        if (deletedBean == null) {
            deletedBean = new SimpleObjectProperty<>();
        }
        return deletedBean;
    }
    
}
