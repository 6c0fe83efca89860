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
import uk.co.ixvotro.fxbean.HusbandryClassBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * Husbandry class data entry form.
 */
public final class HusbandryClassEditor extends GridPane implements INotebookLoadable {

    private static final Logger LOGGER = LogManager.getLogger();
    private final HusbandryClassBean thisValueBean;
    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;
    private SimpleObjectProperty<HusbandryClassBean> newBean;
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
    private TextField fldName;
    @FXML
    private CheckBox chkTerminal;
    @FXML
    private TextField fldDescription;
    @FXML
    private TableView<CommentBean> tbvComment;
    @FXML
    private TableColumn<CommentBean, CommentBean> tbvCommentDate;
    @FXML
    private TableColumn<CommentBean, String> tbvCommentText;

    /**
     * Constructs a new form for entering husbandry class data.
     *
     */
    HusbandryClassEditor() {
        this(null);
    }

    /**
     * Constructs a new form for entering or amending husbandry class data.
     * 
     * @param valueBean Bean for new entry or item to be edited.
     */
    HusbandryClassEditor(final HusbandryClassBean valueBean) {
        // A null argument means a new entry, so a fresh bean is created and addingItem records
        // that the form is adding rather than amending.
        this.thisValueBean = (valueBean == null) ? new HusbandryClassBean() : valueBean;
        addingItem = (valueBean == null);

        final FXMLLoader loader = new FXMLLoader(
                this.getClass().getResource("/fxml/HusbandryClassEditor.fxml"),
                ResourceBundle.getBundle("notebook"));
        // The form is both root and controller, so the FXML fills this GridPane and injects the
        // @FXML fields before initialize runs.
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException ex) {
            // A missing or unreadable FXML file leaves the form unusable, so it is rethrown
            // unchecked rather than handled here.
            throw new RuntimeException(ex);
        }
    }

    @FXML
    private void initialize() {
        final EntryMessage msg = LOGGER.traceEntry("initialize()");

        new EditorCommentTableHandler<>(resources).constructCommentTable(tbvComment, tbvCommentDate, tbvCommentText, thisValueBean);

        // Set before the bindings, so the bean is flagged as needing a save from the moment the
        // form opens.
        thisValueBean.setSaveRequired(true);

        // value to fldName
        fldName.textProperty().bindBidirectional(thisValueBean.nameProperty());
        fldName.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));
        fldName.focusedProperty().addListener(
                new ChangeListener<Boolean>() {
                    @Override
                    public void changed(final ObservableValue observable,
                            final Boolean oldValue, final Boolean newValue) {
                        // Reacts only to a true-to-false change, so the duplicate check runs once
                        // each time the user leaves the name field, not on every keystroke.
                        if (oldValue && !newValue) {
                            // lost focus
                            LOGGER.debug("fldName lost focus");
                            thisValueBean.checkForDuplicateName(fldName.getText());
                        }
                    }
                });

        // value to chkTerminal
        chkTerminal.selectedProperty().bindBidirectional(thisValueBean.terminalProperty());

        // value to fldDescription
        fldDescription.textProperty().bindBidirectional(thisValueBean.descriptionProperty());
        fldDescription.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));

        // disable btnSave if there is no name, or if there is a duplicate name in the database.
        btnSave.disableProperty().bind(fldName.textProperty().isNull().or(fldName.textProperty().isEmpty()).or(thisValueBean.duplicateNameProperty()));

        // disable btnDelete if adding new item, or if item is in use
        try {
            // Evaluated once when the form opens; a new item cannot be deleted, and an existing
            // one only when the bean reports that it is not in use.
            btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
        } catch (GNDBException ex) {
            PanicHandler.panic(ex);
        }

        // focus on fldName with no text selected
        Platform.runLater(() -> {
            fldName.requestFocus();
            fldName.deselect();
        });

        LOGGER.traceExit(msg);
    }

    /**
     * Definition of a functional interface to be called when the current tab wants to open a
     * split view of the Notebook.
     *
     * @param loadSplit Method to call.
     */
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
     * Asks if edit should be abandoned if there is an un-saved bean open.
     *
     * @param event In the event that cancel is denied, use event.consume() to prevent carrying out
     * original action.
     */
    @Override
    public void clearUpOnClose(final Event event) {
        // Consuming the event stops the close; otherwise pending changes are discarded before the
        // tab goes.
        if (isCancelDenied()) {
            event.consume();
        } else {
            thisValueBean.cancelEdit();
        }
    }

    @FXML
    private void btnCancelOnAction(final ActionEvent event) {
        final EntryMessage msg = LOGGER.traceEntry("btnCancelOnAction()");
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
        } else if (isCancelDenied()) {
            // rejecting cancel, leave everything as it is
            return;
        } else {
            thisValueBean.cancelEdit();
            // Relies on setClearTab having been called first, otherwise this throws a
            // NullPointerException.
            clearTab.accept(this);
        }
        LOGGER.traceExit(msg);
    }

    /**
     * Checks if edit should be allowed to carry on.
     *
     * @return false if no unsaved bean prevents carrying on with edit.
     */
    private boolean isCancelDenied() {

        boolean answer;
        // Only an unsaved bean triggers the confirmation prompt, so an unchanged form always
        // closes without asking.
        if (thisValueBean.needSave()) {
            answer = new NotebookEditorCanceller<HusbandryClassBean>(resources).isCancelDenied(thisValueBean);
        } else {
            answer = false;
        }

        return answer;
    }

    @FXML
    private void btnDeleteOnAction(final ActionEvent event) {
        final EntryMessage msg = LOGGER.traceEntry("btnDeleteOnAction()");
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
        } else if (new NotebookBeanDeleter<HusbandryClassBean>(resources).deleteItemImpl(thisValueBean)) {
            // A new Object is set on every delete, so listeners see a change each time even after
            // earlier deletes.
            deletedBeanProperty().setValue(new Object());
            clearTab.accept(this);
        }
        LOGGER.traceExit(msg);
    }

    @FXML
    private void btnSaveOnAction(final ActionEvent event) {
        final EntryMessage msg = LOGGER.traceEntry("btnSaveOnAction()");
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
        } else {
            try {
                // On failure the panic handler runs and the code still goes on to publish the bean
                // and close the tab.
                thisValueBean.save();
            } catch (GNDBException ex) {
                PanicHandler.panic(ex);
            }
            // Published before the tab closes, so a listening parent, for example a combobox, can
            // select the saved bean.
            newBeanProperty().setValue(thisValueBean);
            clearTab.accept(this);
        }
        LOGGER.traceExit(msg);
    }

    /**
     * Simple property for notifying a parent node that a new bean has been created.
     * 
     * @return SimpleObjectProperty<HusbandryClassBean>
     */
    SimpleObjectProperty<HusbandryClassBean> newBeanProperty() {
        // Created lazily, so a parent that never listens costs nothing, and every call returns the
        // same property.
        if (newBean == null) {
            newBean = new SimpleObjectProperty<>();
        }
        return newBean;
    }

    /**
     * Simple property to notify parent controller that an item has been deleted and it 
     * needs to refresh.
     * 
     * @return SimpleObjectProperty.
     */
    SimpleObjectProperty<Object> deletedBeanProperty() {
        if (deletedBean == null) {
            deletedBean = new SimpleObjectProperty<>();
        }
        return deletedBean;
    }
}
