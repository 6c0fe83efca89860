/*
 * Edits a single groundwork activity, either one that is passed in or a newly created bean. The
 * constructor records whether this is an addition and then loads the FXML, which runs initialize.
 * Initialize binds the text fields bidirectionally to the bean's properties, so typing edits the
 * bean directly. Save persists the bean and publishes it through newBeanProperty, and Delete
 * signals through deletedBeanProperty; a catalogue can listen to these to update its table. Cancel
 * and tab close roll the edits back with cancelEdit unless NotebookEditorCanceller refuses.
 * clearTab must be set before Save, Delete or Cancel are used.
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;
import org.apache.logging.log4j.util.Supplier;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.GroundworkActivityBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * Editor pane for entering groundwork activities.
 */
public final class GroundworkActivityEditor extends GridPane implements INotebookLoadable {

    private static final Logger LOGGER = LogManager.getLogger();

    private final GroundworkActivityBean thisValueBean;

    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;

    private SimpleObjectProperty<GroundworkActivityBean> newBean;

    private final boolean addingItem;
    private SimpleObjectProperty<Object> deletedBean;

    @FXML
    private ResourceBundle resources;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnDelete;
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
     * Construct a pane for creating an
     * {@link GroundworkActivityBean}.
     */
    GroundworkActivityEditor() {
        this(null);
    }

    /**
     * Construct a pane for editing an
     * {@link GroundworkActivityBean}.
     *
     * @param thisValueBean the groundwork activity to edit. If
     * {@code null}, a new {@link GroundworkActivityBean} is created.
     */
    GroundworkActivityEditor(GroundworkActivityBean thisValueBean) {
        // addingItem is tested on the parameter rather than the field, because the field is never
        // null once the substitute bean is assigned.
        this.thisValueBean = thisValueBean != null ? thisValueBean : new GroundworkActivityBean();
        this.addingItem = thisValueBean == null;

        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/GroundworkActivityEditor.fxml"),
                ResourceBundle.getBundle("notebook"));
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException x) {
            throw new RuntimeException(x);
        }
    }

    @FXML
    private void initialize() {
        EntryMessage m = LOGGER.traceEntry("initialize()", new Supplier<?>[0]);
        // The comment table is built against the same bean that the fields edit.
        new EditorCommentTableHandler<>(resources).constructCommentTable(
                tbvComment, tbvCommentDate, tbvCommentText, thisValueBean);
        thisValueBean.setSaveRequired(true);

        fldName.textProperty().bindBidirectional(thisValueBean.nameProperty());
        // Limits both the name and description fields to 255 characters.
        fldName.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));
        // The duplicate-name check runs only when the field loses focus, a change from true to
        // false, rather than on each keystroke. Its result feeds duplicateNameProperty, which the
        // Save binding below watches.
        fldName.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue ov, Boolean oldValue, Boolean newValue) {
                if ((oldValue == true) && (newValue == false)) {
                    LOGGER.debug("fldName lost focus");
                    thisValueBean.checkForDuplicateName(fldName.getText());
                }
            }
        });
        fldDescription.textProperty().bindBidirectional(thisValueBean.descriptionProperty());
        fldDescription.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));
        // Save stays disabled while the name is null or empty, or while the bean flags it as a
        // duplicate.
        btnSave.disableProperty().bind(
                fldName.textProperty().isNull().or(
                        fldName.textProperty().isEmpty()).or(
                        thisValueBean.duplicateNameProperty()));
        try {
            // A new item can never be deleted. An existing one can be deleted only when canDelete
            // allows it, and a failure in that check goes to the panic handler.
            btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
        } catch (GNDBException x) {
            PanicHandler.panic(x);
        }
        // Deferred so the focus request happens after the current FX event has been processed.
        Platform.runLater(() -> {
            fldName.requestFocus();
            fldName.deselect();
        });
        LOGGER.traceExit(m);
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

    @Override
    public void clearUpOnClose(Event event) {
        if (isCancelDenied()) {
            event.consume();
            return;
        }
        thisValueBean.cancelEdit();
    }

    @FXML
    private void btnCancelOnAction(ActionEvent event) {
        EntryMessage m = LOGGER.traceEntry("btnCancelOnAction()", new Supplier<?>[0]);
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(m);
            return;
        }
        if (isCancelDenied()) {
            return;
        }
        // Rolls back the bean's edits before the tab is removed through clearTab.
        thisValueBean.cancelEdit();
        clearTab.accept(this);
        LOGGER.traceExit(m);
    }

    /**
     * Determine whether the user will be permitted to cancel changes to the bean.
     *
     * @return {@code true} if save is required and the user has chosen not to save,
     * {@code false} otherwise
     */
    private boolean isCancelDenied() {
        // The canceller is consulted only when the bean reports unsaved changes. Otherwise
        // cancelling is always allowed.
        if (thisValueBean.needSave()) {
            NotebookEditorCanceller<GroundworkActivityBean> canceller
                    = new NotebookEditorCanceller<>(resources);
            return canceller.isCancelDenied(thisValueBean);
        }
        return false;
    }

    @FXML
    private void btnDeleteOnAction(ActionEvent event) {
        EntryMessage m = LOGGER.traceEntry("btnDeleteOnAction()", new Supplier<?>[0]);
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(m);
            return;
        }
        NotebookBeanDeleter<GroundworkActivityBean> deleter = new NotebookBeanDeleter<>(resources);
        if (deleter.deleteItemImpl(thisValueBean)) {
            // A fresh Object is set each time, so the new value always differs from the old one
            // and change listeners fire.
            deletedBeanProperty().setValue(new Object());
            clearTab.accept(this);
        }
        LOGGER.traceExit(m);
    }

    @FXML
    private void btnSaveOnAction(ActionEvent event) {
        EntryMessage m = LOGGER.traceEntry("btnSaveOnAction()", new Supplier<?>[0]);
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(m);
            return;
        }
        try {
            thisValueBean.save();
        } catch (GNDBException x) {
            PanicHandler.panic(x);
        }
        // Publishing the bean fires any listener attached to newBeanProperty, such as the
        // catalogue's Add handler.
        newBeanProperty().setValue(thisValueBean);
        clearTab.accept(this);
        LOGGER.traceExit(m);
    }

    /**
     * Created lazily and then reused, so a listener attached right after construction receives the
     * value later set by Save. deletedBeanProperty works the same way.
     */
    SimpleObjectProperty<GroundworkActivityBean> newBeanProperty() {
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
