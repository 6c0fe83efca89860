package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.PlantNoteBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * PlantVariety editor.
 */
public final class PlantVarietyEditor extends GridPane implements INotebookLoadable {

    /**
     * Logger.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * PlantSpecies bean.
     */
    private final PlantSpeciesBean parentBean;

    /**
     * This PlantVariety bean.
     */
    private final PlantVarietyBean thisValueBean;

    /**
     * Callback to load a Node as in a controlled way to the main pane.
     */
    private Consumer<Node> loadSplit;

    /**
     * Show the tab pane.
     */
    private Consumer<Node> clearSplit;

    /**
     * Load the given node as a tab with the given name.
     */
    private BiConsumer<String, Node> loadTab;

    /**
     * Clear the tab.
     */
    private Consumer<Node> clearTab;

    /**
     * Property for the new PlantVariety bean upon save.
     */
    private SimpleObjectProperty<PlantVarietyBean> newBean;

    /**
     * Flag showing the user is adding an item.
     */
    private final boolean addingItem;

    /**
     * Signalled once the PlantVariety has been deleted, so that any calling parent node
     * can clear its references to the deleted bean.
     */
    private SimpleObjectProperty<Object> deletedBean;

    /****** FXML objects *********************************************/

    @FXML
    private ResourceBundle resources;

    @FXML
    private Button btnSave;

    @FXML
    private Button btnDelete;

    @FXML
    private Button btnDeleteNote;

    @FXML
    private TextField fldSpeciesCommonName;

    @FXML
    private TextField fldCommonName;

    @FXML
    private TextField fldLatinName;

    @FXML
    private TextField fldSynonymSet;

    @FXML
    private TextField fldDescription;

    @FXML
    private TextField fldUtility;

    @FXML
    private TextField fldHardiness;

    @FXML
    private TextField fldLifeType;

    @FXML
    private TextField fldPlantType;

    @FXML
    private TabPane plantNotes;

    @FXML
    private TableView<CommentBean> tbvComment;

    @FXML
    private TableColumn<CommentBean, CommentBean> tbvCommentDate;

    @FXML
    private TableColumn<CommentBean, String> tbvCommentText;

    /**
     * Creates a new PlantVariety editor with a new PlantVariety.
     * Used when a new PlantVariety button is pressed
     *
     * @param parentBean
     *            the PlantSpecies bean, to be placed in the top line
     */
    PlantVarietyEditor(final PlantSpeciesBean parentBean) {
        this(parentBean, null);
    }

    /**
     * Creates a new PlantVariety editor with the given PlantVariety.
     *
     * @param parentBean
     *            the PlantSpecies bean, to be placed in the top line
     * @param bean
     *            the initial bean for the display.
     */
    PlantVarietyEditor(final PlantSpeciesBean parentBean,
            final PlantVarietyBean bean) {
        // A null bean means a new variety is being added. That is also why addingItem is true and
        // Delete stays disabled.
        this.thisValueBean = bean != null ? bean : new PlantVarietyBean();
        this.addingItem = bean == null;
        this.parentBean = parentBean;
        // The species is set on existing beans too, so the editor always shows the parent it was
        // opened from.
        this.thisValueBean.setPlantSpecies(this.parentBean);
        final FXMLLoader loader =
                new FXMLLoader(this.getClass().getResource(
                        "/fxml/PlantVarietyEditor.fxml"), ResourceBundle
                        .getBundle("notebook"));
        // The FXML root and controller must be set before load(). The loader runs initialize()
        // during load(), so every field it reads has to be assigned above this point.
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (final IOException e) {
            // A load failure surfaces as an unchecked exception from the constructor.
            throw new RuntimeException(e);
        }
    }

    /**
     * Initializes the controller class.
     */
    @FXML
    private void initialize() {
        final EntryMessage message = LOGGER.traceEntry("initialize()");
        new EditorCommentTableHandler<PlantVarietyBean>(resources).constructCommentTable(
                tbvComment, tbvCommentDate, tbvCommentText, thisValueBean);

        thisValueBean.setSaveRequired(true);
        fldSpeciesCommonName.setText(thisValueBean.getPlantSpecies().getCommonName());

        fldCommonName.textProperty().bindBidirectional(thisValueBean.commonNameProperty());
        // Length caps are 255 for names, synonyms and description, and 45 for the utility,
        // hardiness, life type and plant type fields.
        fldCommonName.setTextFormatter(MaxLengthTextFormatter
                .getFormatter(255));
        fldLatinName.textProperty().bindBidirectional(thisValueBean.latinNameProperty());
        fldLatinName.setTextFormatter(MaxLengthTextFormatter
                .getFormatter(255));
        fldSynonymSet.textProperty().bindBidirectional(thisValueBean.synonymSetProperty());
        fldSynonymSet.setTextFormatter(MaxLengthTextFormatter
                .getFormatter(255));

        fldDescription.textProperty().bindBidirectional(thisValueBean.descriptionProperty());
        fldDescription.setTextFormatter(MaxLengthTextFormatter
                .getFormatter(255));
        fldUtility.textProperty().bindBidirectional(thisValueBean.utilityProperty());
        fldUtility.setTextFormatter(MaxLengthTextFormatter
                .getFormatter(45));
        fldHardiness.textProperty().bindBidirectional(thisValueBean.hardinessProperty());
        fldHardiness.setTextFormatter(MaxLengthTextFormatter
                .getFormatter(45));
        fldLifeType.textProperty().bindBidirectional(thisValueBean.lifeTypeProperty());
        fldLifeType.setTextFormatter(MaxLengthTextFormatter
                .getFormatter(45));
        fldPlantType.textProperty().bindBidirectional(thisValueBean.plantTypeProperty());
        fldPlantType.setTextFormatter(MaxLengthTextFormatter
                .getFormatter(45));

        // Add Plant Notes tab pane - parent's (read only)
        ObservableList<PlantNoteBean> list = FXCollections.emptyObservableList();
        // The list starts empty, so the loop below adds nothing if the lookup fails and panic
        // returns.
        try {
            list = thisValueBean.getPlantSpecies().getPlantNote();
        } catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        for (PlantNoteBean p : list) {
            PlantNoteTab tab = new PlantNoteTab(p, false);
            Tab noteTabItem = new Tab("", tab);
            plantNotes.getTabs().add(noteTabItem);
            noteTabItem.textProperty().bind(tab.titleProperty());
        }
        // The TabPane selects the first tab added, and the selection listener is only attached
        // further down. If the species has notes, that first tab is a read-only species note, so
        // Delete Note starts disabled.
        if (!list.isEmpty()) btnDeleteNote.setDisable(true);
        // end Plant Notes inclusion

        // Add Plant Notes tab pane - our own
        try {
            list = thisValueBean.getPlantNote();
        } catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        for (PlantNoteBean p : list) {
            PlantNoteTab tab = new PlantNoteTab(p);
            Tab noteTabItem = new Tab("", tab);
            plantNotes.getTabs().add(noteTabItem);
            noteTabItem.textProperty().bind(tab.titleProperty());
        }
        plantNotes.getSelectionModel().selectedItemProperty().addListener((v, o, n) -> {
            // No selection (n null) or a read-only species note disables Delete Note.
            btnDeleteNote.setDisable((n == null) || !((PlantNoteTab) n.getContent()).isEditable());
        });
        // end Plant Notes inclusion

        btnSave.disableProperty().bind(fldCommonName.textProperty().isNull()
                .or(fldCommonName.textProperty().isEmpty()));
        try {
            // A new item has nothing to delete. canDelete() is checked once, when the editor
            // opens.
            btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
        } catch (GNDBException e) {
            PanicHandler.panic(e);
        }

        // Focus is requested on a later pulse because the editor is not yet in a displayed scene
        // while initialize() runs. Deselecting leaves any bound text unhighlighted.
        Platform.runLater(()->{
            fldCommonName.requestFocus();
            fldCommonName.deselect();
        });

        LOGGER.traceExit(message);
    }

    @Override
    public void setLoadSplit(final Consumer<Node> loadSplit) {
        this.loadSplit = loadSplit;
    }

    @Override
    public void setClearSplit(final Consumer<Node> clearSplit) {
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
    public void clearUpOnClose(final Event event) {
        // called when the tab is being closed; keep it open if the user declines to lose changes
        if (isCancelDenied()) {
            // Consuming the close event keeps the tab open when the user declines to lose changes.
            event.consume();
            return;
        }
        // Pending edits on the variety are discarded when the tab closes.
        thisValueBean.cancelEdit();
    }

    /**
     * Called when the Cancel button is pressed.
     *
     * @param event
     *            the event from the system. Intermediated by the FXML.
     */
    @FXML
    private void btnCancelOnAction(final ActionEvent event) {
        final EntryMessage message = LOGGER.traceEntry("btnCancelOnAction()");
        if (thisValueBean == null) {
            // Safety Stuff!
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(message);
            return;
        }

        if (isCancelDenied()) {
            return;
        }

        // Edits on the variety's own notes are discarded as well. The species' notes are read-only
        // here and are not touched.
        thisValueBean.cancelEdit();
        ObservableList<PlantNoteBean> list = FXCollections.emptyObservableList();
        try {
            list = thisValueBean.getPlantNote();
        } catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        for (PlantNoteBean p : list) {
            p.cancelEdit();
        }

        // The editor removes itself once edits are discarded.
        clearTab.accept(this);
        LOGGER.traceExit(message);
    }

    /**
     * Check if the 'Cancel' button can be actioned.
     * @return true if the user has selected to not cancel or blocking issues exist.
     */
    private boolean isCancelDenied() {
        // The user is only asked when there are unsaved changes. Otherwise cancelling always
        // proceeds.
        if (thisValueBean.needSave()) {
            // ask the user whether the unsaved changes should be discarded
            return new NotebookEditorCanceller<PlantVarietyBean>(resources).isCancelDenied(thisValueBean);
        }
        return false;
    }

    /**
     * Called when the Delete button is pressed.
     *
     * @param event
     *            the event from the system. Intermediated by the FXML.
     */
    @FXML
    private void btnDeleteOnAction(final ActionEvent event) {
        final EntryMessage message = LOGGER.traceEntry("btnDeleteOnAction()");
        if (thisValueBean == null) {
            // Safety Stuff!
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(message);
            return;
        }

        // The editor closes only when the deleter reports the item was actually deleted.
        if (new NotebookBeanDeleter<PlantVarietyBean>(resources).deleteItemImpl(thisValueBean)) {
            // A fresh Object is set so the value always differs from the previous one and
            // listeners are always notified.
            deletedBeanProperty().setValue(new Object());
            clearTab.accept(this);
        }

        LOGGER.traceExit(message);
    }

    /**
     * Called when the Save button is pressed.
     *
     * @param event
     *            the event from the system. Intermediated by the FXML.
     */
    @FXML
    private void btnSaveOnAction(final ActionEvent event) {
        final EntryMessage message = LOGGER.traceEntry("btnSaveOnAction()");
        if (thisValueBean == null) {
            // Safety Stuff!
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(message);
            return;
        }
        try {
            // The variety is saved before any note, so a note added while it was new can be
            // given its species and variety in the loop below.
            thisValueBean.save();
        } catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        // loop through and save all Plant Notes
        for (Tab t : plantNotes.getTabs()) {
            LOGGER.debug("PlantNote loop: for: {}", t.toString());
            PlantNoteBean b = ((PlantNoteTab) t.getContent()).getPlantNote();
            LOGGER.debug("PlantNote loop: plant note: {}", b);
            if (addingItem && ((PlantNoteTab) t.getContent()).isEditable()) {
                b.setPlantSpecies(parentBean);
                b.setPlantVariety(thisValueBean);
            }
            // The loop covers every tab, including the species' read-only notes. Only notes that
            // both can and need saving are written.
            if (b.canSave() && b.needSave()) {
                try {
                    b.save();
                } catch (GNDBException e) {
                    PanicHandler.panic(e);
                }
            }
        }
        // Listeners are notified only if the value differs from the current one. The first save
        // replaces null, so it always notifies.
        newBeanProperty().setValue(thisValueBean);
        clearTab.accept(this);
        LOGGER.traceExit(message);
    }

    /**
     * Called when the Add Note button is pressed.
     *
     * @param event
     *            the event from the system. Intermediated by the FXML.
     */
    @FXML
    private void btnAddNoteOnAction(final ActionEvent event) {
        LOGGER.traceEntry("btnAddNoteOnAction()");
        // Notes added here belong to this variety and are editable.
        PlantNoteTab tab = new PlantNoteTab(thisValueBean);
        Tab noteTabItem = new Tab("", tab);
        plantNotes.getTabs().add(noteTabItem);
        noteTabItem.textProperty().bind(tab.titleProperty());
        // Selecting the new tab fires the selection listener, which enables Delete Note.
        plantNotes.getSelectionModel().select(noteTabItem);
    }

    /**
     * Called when the Delete Note button is pressed.
     *
     * @param event
     *            the event from the system. Intermediated by the FXML.
     */
    @FXML
    private void btnDeleteNoteOnAction(final ActionEvent event) {
        LOGGER.traceEntry("btnDeleteNoteOnAction()");
        Tab selectedItem = plantNotes.getSelectionModel().getSelectedItem();
        if (selectedItem == null) return;
        // Read-only species notes are never deleted from here, even if the button state were out
        // of step.
        if (!((PlantNoteTab) selectedItem.getContent()).isEditable()) return;
        PlantNoteBean b = ((PlantNoteTab) selectedItem.getContent()).getPlantNote();
        // ok, we can edit so we can probably delete
        boolean canDelete = true;
        try {
            canDelete = b.canDelete();
        } catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        if (!canDelete) return;
        // yes, we can delete
        try {
            b.delete();
        } catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        // The tab is removed after the bean is deleted, so a note that cannot be deleted keeps its
        // tab.
        plantNotes.getTabs().remove(selectedItem);
    }

    /**
     * Property for the newly updated bean upon a save.
     * It should be passed to the display to replace this bean.
     * Access only from within the package.
     *
     * @return the SimpleObjectProperty for this value.
     */
    SimpleObjectProperty<PlantVarietyBean> newBeanProperty() {
        // The property is created on first request, and the same instance is returned after that.
        // Listeners can therefore attach before save is pressed.
        if (newBean == null) {
            this.newBean = new SimpleObjectProperty<>();
        }
        return newBean;
    }

    /**
     * Property set when this bean has been deleted.
     * Access only from within the package.
     *
     * @return the SimpleObjectProperty for this value.
     */
    SimpleObjectProperty<Object> deletedBeanProperty() {
        // Same lazy pattern as newBeanProperty(). Callers attach to the single instance this
        // returns.
        if (deletedBean == null) {
            this.deletedBean = new SimpleObjectProperty<>();
        }
        return deletedBean;
    }

}
