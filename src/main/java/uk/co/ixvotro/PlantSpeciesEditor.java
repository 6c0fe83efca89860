/*
 * Builds a form for editing one plant species: the form is loaded from FXML with this object as
 * its root and its controller, and the species fields are bound both ways to a PlantSpeciesBean.
 * The same form also shows a table of the species' varieties, with a blank row kept at the end for
 * typing a new variety, and one tab for each of its notes. Save writes the species first, then
 * each variety, then each note, publishes the saved bean through newBeanProperty and closes the
 * editor. Cancel, Delete and closing the editor all go through the clearTab callback, so
 * setClearTab must be called before any of these buttons is used.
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
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.SingleSelectionModel;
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

final class PlantSpeciesEditor
extends GridPane
implements INotebookLoadable {
    private static final Logger LOGGER = LogManager.getLogger();

    /* --- State ----------------------------------------------------------- */

    private final PlantSpeciesBean thisValueBean;
    /**
     * Callbacks that the hosting container supplies through the INotebookLoadable setters; they
     * are stored as given.
     */
    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    /**
     * Called with this editor as its argument to remove it once Save, Cancel or a successful
     * Delete has finished.
     */
    private Consumer<Node> clearTab;
    /**
     * Created lazily by newBeanProperty; it receives the species bean after a save so that
     * observers can pick up the new or changed item.
     */
    private SimpleObjectProperty<PlantSpeciesBean> newBean;
    /**
     * True when the editor was built without a bean, meaning a new species is being created; this
     * disables Delete and decides whether child rows are linked to the species at creation time or
     * only at save.
     */
    private final boolean addingItem;
    /**
     * Set to a new Object on each successful delete, so the value always changes and listeners
     * fire even on repeated deletes.
     */
    private SimpleObjectProperty<Object> deletedBean;

    /* --- FXML fields ----------------------------------------------------- */

    @FXML
    private ResourceBundle resources;

    @FXML
    private Button btnSave;
    @FXML
    private Button btnDelete;
    @FXML
    private Button btnDeleteNote;

    @FXML
    private TextField fldCommonName;
    @FXML
    private TextField fldLatinName;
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
    private CropRotationGroupCombo parentCropRotationGroup;

    @FXML
    private TableView<CommentBean> tbvComment;
    @FXML
    private TableColumn<CommentBean, CommentBean> tbvCommentDate;
    @FXML
    private TableColumn<CommentBean, String> tbvCommentText;

    @FXML
    private TabPane plantNotes;

    @FXML
    private TableView<PlantVarietyBean> tbvVarieties;
    @FXML
    private TableColumn<PlantVarietyBean, String> tbvPVCommonName;
    @FXML
    private TableColumn<PlantVarietyBean, String> tbvPVLatinName;
    @FXML
    private TableColumn<PlantVarietyBean, String> tbvPVDesc;
    @FXML
    private TableColumn<PlantVarietyBean, PlantVarietyBean> tbvPVComment;

    /* --- Inner classes --------------------------------------------------- */

    // Once the blank row gets a common name, append a fresh blank row for the next variety
    private final ChangeListener<String> varietyAdder = new ChangeListener<String>() {
        @Override
        public void changed(final ObservableValue<? extends String> property,
                            final String oldValue,
                            final String newValue) {
            // Only a non-null new name counts as the blank row being used; a change back to null
            // adds nothing.
            if (newValue != null) {
                final PlantVarietyBean newVariety = new PlantVarietyBean();
                // A new species is not stored yet, so its new varieties are linked to it later, in
                // btnSaveOnAction.
                if (!PlantSpeciesEditor.this.addingItem) {
                    newVariety.setPlantSpecies(PlantSpeciesEditor.this.thisValueBean);
                }
                // The listener moves to the fresh row, so at any time only the last row adds the
                // next one.
                newVariety.commonNameProperty().addListener(this);
                PlantSpeciesEditor.this.tbvVarieties.getItems().add(newVariety);
                // Detaching from the row just filled means further edits to it add no more rows;
                // for example, typing "Roma" into the blank row of a table with two varieties adds
                // a fourth, empty row, and editing "Roma" afterwards leaves the count at four.
                property.removeListener(varietyAdder);
            }
        }
    };

    /* --- Constructor ----------------------------------------------------- */

    PlantSpeciesEditor() {
        this(null);
    }

    /**
     * A null bean starts a new, empty species; a non-null bean is edited in place.
     */
    PlantSpeciesEditor(final PlantSpeciesBean plantSpeciesBean) {
        super();

        thisValueBean = (plantSpeciesBean != null) ? plantSpeciesBean : new PlantSpeciesBean();
        addingItem = (plantSpeciesBean == null);

        // The loader uses the "notebook" resource bundle, which is also what fills the injected
        // resources field.
        final FXMLLoader loader = new FXMLLoader(
            getClass().getResource("/fxml/PlantSpeciesEditor.fxml"),
            ResourceBundle.getBundle("notebook")
        );
        // Root and controller are set before load so that the FXML builds into this GridPane,
        // fills the @FXML fields and calls initialize() during load().
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (final IOException exception) {
            // The IOException is wrapped in an unchecked exception so that the constructor needs
            // no throws clause.
            throw new RuntimeException(exception);
        }
    }

    /* --- Initialize ------------------------------------------------------ */

    @FXML
    private void initialize() {
        // Runs during loader.load(), after the @FXML fields are injected, so every field used
        // below is set.
        final EntryMessage message = LOGGER.traceEntry("initialize()");

        // Plant species

        fldCommonName.textProperty().bindBidirectional(thisValueBean.commonNameProperty());
        // Common, Latin and description fields are limited to 255 characters; the four fields
        // after them are limited to 45.
        fldCommonName.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));
        fldCommonName.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(
                    final ObservableValue property,
                    final Boolean oldFocus,
                    final Boolean newFocus) {
                // Fires only on the change from focused to unfocused; the duplicate check updates
                // duplicateCommonNameProperty, which the Save button binding below watches.
                if (oldFocus && !newFocus) {
                    LOGGER.debug("fldCommonName lost focus");

                    // Lost focus: check for duplicates
                    thisValueBean.checkForDuplicateCommonName(fldCommonName.getText());
                }
            }
        });
        fldLatinName.textProperty().bindBidirectional(thisValueBean.latinNameProperty());
        fldLatinName.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));
        fldDescription.textProperty().bindBidirectional(thisValueBean.descriptionProperty());
        fldDescription.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));
        fldUtility.textProperty().bindBidirectional(thisValueBean.utilityProperty());
        fldUtility.setTextFormatter(MaxLengthTextFormatter.getFormatter(45));
        fldHardiness.textProperty().bindBidirectional(thisValueBean.hardinessProperty());
        fldHardiness.setTextFormatter(MaxLengthTextFormatter.getFormatter(45));
        fldLifeType.textProperty().bindBidirectional(thisValueBean.lifeTypeProperty());
        fldLifeType.setTextFormatter(MaxLengthTextFormatter.getFormatter(45));
        fldPlantType.textProperty().bindBidirectional(thisValueBean.plantTypeProperty());
        fldPlantType.setTextFormatter(MaxLengthTextFormatter.getFormatter(45));

        // The crop rotation combo and the bean share one value, so a choice in the combo is
        // written straight to the bean.
        parentCropRotationGroup.valueProperty().bindBidirectional(thisValueBean.cropRotationGroupProperty());

        // Comment table

        new EditorCommentTableHandler<>(resources).constructCommentTable(
                tbvComment,
                tbvCommentDate,
                tbvCommentText,
                thisValueBean);

        // Plant variety sub-table

        tbvPVCommonName.setCellValueFactory(features -> features.getValue().commonNameProperty());
        // All three variety text columns use TextFieldTableCellTabOut cells, so the variety rows
        // can be edited in the table.
        tbvPVCommonName.setCellFactory
        (
            (column) ->
            {
                return new TextFieldTableCellTabOut<>();
            }
        );
        tbvPVLatinName.setCellValueFactory(features -> features.getValue().latinNameProperty());
        tbvPVLatinName.setCellFactory
        (
            (column) ->
            {
                return new TextFieldTableCellTabOut<>();
            }
        );
        tbvPVDesc.setCellValueFactory(features -> features.getValue().descriptionProperty());
        tbvPVDesc.setCellFactory
        (
            (column) ->
            {
                return new TextFieldTableCellTabOut<>();
            }
        );
        // The comment column is given the whole variety bean rather than a single property, so
        // that its cell can reach that variety's comments.
        tbvPVComment.setCellValueFactory(features -> new SimpleObjectProperty<>(features.getValue()));
        tbvPVComment.setCellFactory
        (
            (column) ->
            {
                return new EditorCommentTableCell<>(resources);
            }
        );

        try {
            // A database failure here goes to PanicHandler instead of leaving the table partly
            // filled.
            tbvVarieties.getItems().setAll(thisValueBean.getPlantVariety());
        } catch (final GNDBException exception) {
            PanicHandler.panic(exception);
        }

        // The resize policy is applied after the items are set.
        tbvVarieties.setColumnResizePolicy(NotebookResizer.using(tbvVarieties));

        // Add an extra empty row for new items

        ObservableList<PlantVarietyBean> varietyList = FXCollections.emptyObservableList();
        // The empty list is the fallback if PanicHandler.panic returns, so the loop below then
        // does nothing.
        try {
            varietyList = thisValueBean.getPlantVariety();
        } catch (final GNDBException exception) {
            PanicHandler.panic(exception);
        }
        // Each variety already loaded is marked as needing a save.
        for (PlantVarietyBean variety : varietyList) {
            variety.setSaveRequired(true);
        }
        // Adds the blank row that varietyAdder watches; when the species is new, the row is linked
        // only at save.
        PlantVarietyBean pvBean = null;
        pvBean = new PlantVarietyBean();
        if (!addingItem) {
            pvBean.setPlantSpecies(this.thisValueBean);
        }
        pvBean.commonNameProperty().addListener(varietyAdder);
        this.tbvVarieties.getItems().add(pvBean);

        // Plant notes sub-table

        ObservableList<PlantNoteBean> notes = FXCollections.emptyObservableList();
        try {
            notes = thisValueBean.getPlantNote();
        } catch (final GNDBException exception) {
            PanicHandler.panic(exception);
        }
        // Adds one tab per stored note; the tab text is bound to the note tab's title, so the
        // label follows edits.
        for (final PlantNoteBean note : notes) {
            final PlantNoteTab newTab = new PlantNoteTab(note);
            final Tab tab = new Tab("", newTab);
            plantNotes.getTabs().add(tab);
            tab.textProperty().bind(newTab.titleProperty());
        }

        // The species itself is also marked as needing a save.
        thisValueBean.setSaveRequired(true);

        // Add policies, listeners and other bindings

        // Can't save without a common name, or with a duplicate one.
        this.btnSave.disableProperty().bind(
                this.fldCommonName.textProperty().isNull()
                .or(this.fldCommonName.textProperty().isEmpty())
                .or(thisValueBean.duplicateCommonNameProperty())
        );
        // Delete is disabled for a new species and whenever the bean reports that it cannot be
        // deleted.
        try {
            this.btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
        } catch (final GNDBException exception) {
            PanicHandler.panic(exception);
        }

        // Focus is requested later on the FX thread, after the form is shown; deselect keeps the
        // field's text from being left selected.
        Platform.runLater(() -> {
            fldCommonName.requestFocus();
            fldCommonName.deselect();
        });
        LOGGER.traceExit(message);
    }

    /* --- Public methods -------------------------------------------------- */

    /* INotebookLoadable */

    @Override
    public final void setLoadSplit(final Consumer<Node> newLoadSplit) {
        loadSplit = newLoadSplit;
    }

    @Override
    public final void setClearSplit(final Consumer<Node> newClearSplit) {
        clearSplit = newClearSplit;
    }

    @Override
    public final void setLoadTab(final BiConsumer<String, Node> newLoadTab) {
        loadTab = newLoadTab;
    }

    @Override
    public final void setClearTab(final Consumer<Node> newClearTab) {
        clearTab = newClearTab;
    }

    /**
     * Consuming the event stops the close when the user chooses to keep editing; otherwise pending
     * edits on the species and its varieties are cancelled.
     */
    @Override
    public void clearUpOnClose(final Event event) {
        if (isCancelDenied()) {
            event.consume();
        } else {
            thisValueBean.cancelEdit();
            ObservableList<PlantVarietyBean> varietyList = FXCollections.emptyObservableList();
            try {
                varietyList = thisValueBean.getPlantVariety();
            } catch (final GNDBException exception) {
                PanicHandler.panic(exception);
            }
            for (final PlantVarietyBean variety : varietyList) {
                variety.cancelEdit();
            }
        }
    }

    /* FXML methods */

    @FXML
    private void btnCancelOnAction(final ActionEvent event) {
        final EntryMessage message = LOGGER.traceEntry("btnCancelOnAction()");
        // The species, its varieties and its notes all have their edits cancelled before the
        // editor is closed.
        if (thisValueBean != null) {
            // Cancel pending edits on this bean, its varieties and its notes
            if (!isCancelDenied()) {
                thisValueBean.cancelEdit();
                ObservableList<PlantVarietyBean> varietyList = FXCollections.emptyObservableList();
                try {
                    varietyList = thisValueBean.getPlantVariety();
                } catch (final GNDBException exception) {
                    PanicHandler.panic(exception);
                }
                for (final PlantVarietyBean var : varietyList) {
                    var.cancelEdit();
                }
                ObservableList<PlantNoteBean> noteList = FXCollections.emptyObservableList();
                try {
                    noteList = thisValueBean.getPlantNote();
                } catch (final GNDBException exception) {
                    PanicHandler.panic(exception);
                }
                for (final PlantNoteBean note : noteList) {
                    note.cancelEdit();
                }
                clearTab.accept(this);
            } else {
                // Keeps the editor open with its edits intact when the cancel is refused.
                return;
            }
        } else {
            LOGGER.debug("Bean is null!");
        }
        LOGGER.traceExit(message);
    }

    /**
     * Asks NotebookEditorCanceller only when the bean reports unsaved changes, and returns its
     * answer; with nothing to save, the cancel always goes ahead.
     */
    private boolean isCancelDenied() {
        final boolean editor;
        if (thisValueBean.needSave()) {
            // Need to save!
            editor = new NotebookEditorCanceller<>(resources).isCancelDenied(thisValueBean);
        } else {
            // No need to save, so can carry on
            editor = false;
        }

        return (editor);
    }

    @FXML
    private void btnDeleteOnAction(final ActionEvent event) {
        final EntryMessage message = LOGGER.traceEntry("btnDeleteOnAction()");
        if (thisValueBean == null) {
            LOGGER.debug("Bean is null!");
        } else {
            // NotebookBeanDeleter does the delete and reports whether it happened; only then is
            // deletedBean signalled and the editor closed.
            final boolean deleted = new NotebookBeanDeleter<>(resources)
                    .deleteItemImpl(thisValueBean);
            if (deleted) {
                deletedBeanProperty().setValue(new Object());
                clearTab.accept(this);
            }
        }
        LOGGER.traceExit(message);
    }

    @FXML
    private void btnSaveOnAction(final ActionEvent event) {
        final EntryMessage message = LOGGER.traceEntry("btnSaveOnAction()");
        if (thisValueBean == null) {
            // Should NEVER happen!
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(message);
            return;
        }
        // If the bean reports that it cannot be saved, the method returns without saving and
        // without closing the editor.
        if (!thisValueBean.canSave()) {
            return;
        }
        // Save main object
        try {
            // The species is saved first, so that a new species exists before its varieties and
            // notes are saved against it.
            thisValueBean.save();
        } catch (final GNDBException exception) {
            PanicHandler.panic(exception);
        }
        // Save sub-objects

        // plant variety
        final ObservableList<PlantVarietyBean> varieties = tbvVarieties.getItems();
        for (PlantVarietyBean variety : varieties) {
            LOGGER.debug("PlantVariety loop: for: {}", variety.toString());
            // For a new species, rows created before the save carry no species yet, so each one is
            // linked here.
            if (addingItem) {
                variety.setPlantSpecies(thisValueBean);
            }
            // A variety is saved only when it reports both canSave and needSave; rows that fail
            // either check are logged and skipped.
            if (variety.canSave()) {
                if (variety.needSave()) {
                    variety.setPlantSpecies(thisValueBean);
                    try {
                        variety.save();
                    } catch (final GNDBException exception) {
                        PanicHandler.panic(exception);
                    }
                } else {
                    LOGGER.debug("PlantVariety loop: save not needed");
                }
            } else {
                LOGGER.debug("PlantVariety loop: cannot save");
            }
        }

        // plant note
        final ObservableList<Tab> noteTabs = plantNotes.getTabs();
        for (Tab tab : noteTabs) {
            LOGGER.debug("PlantNote loop: for: {}", tab.getText());
            // Every tab added by this class holds a PlantNoteTab, so this cast matches the tabs
            // built in initialize and btnAddNoteOnAction.
            final PlantNoteBean note = ((PlantNoteTab) tab.getContent()).getPlantNote();
            LOGGER.debug("PlantNote loop: plant note: {}", note);
            if (addingItem) {
                LOGGER.debug("PlantNote loop: setting PlantSpecies");
                note.setPlantSpecies(thisValueBean);
            }
            if (note.canSave()) {
                if (note.needSave()) {
                    try {
                        note.save();
                    } catch (final GNDBException exception) {
                        PanicHandler.panic(exception);
                    }
                } else {
                    LOGGER.debug("PlantNote loop: save not needed");
                }
            } else {
                LOGGER.debug("PlantNote loop: cannot save");
            }
        }
        // The saved bean is published before the editor closes, so listeners on newBeanProperty
        // can read the stored species.
        newBeanProperty().setValue(thisValueBean);
        clearTab.accept(this);
        LOGGER.traceExit(message);
    }

    @FXML
    private void btnAddNoteOnAction(final ActionEvent event) {
        LOGGER.traceEntry("btnAddNoteOnAction()");

        // The note tab is given the species bean, and the new tab is selected so that it is shown
        // straight away.
        final PlantNoteTab newTab = new PlantNoteTab(thisValueBean);
        final Tab tab = new Tab("", newTab);
        plantNotes.getTabs().add(tab);
        tab.textProperty().bind(newTab.titleProperty());
        plantNotes.getSelectionModel().select(tab);
    }

    @FXML
    private void btnDeleteNoteOnAction(final ActionEvent event) {
        LOGGER.traceEntry("btnDeleteNoteOnAction()");
        final SingleSelectionModel<Tab> currentTab = plantNotes.getSelectionModel();
        final Tab tab = currentTab.getSelectedItem();
        // With no tab selected, there is nothing to delete.
        if (tab == null) {
            return;
        }
        final PlantNoteTab tabContent = (PlantNoteTab) tab.getContent();
        final PlantNoteBean contentBean = tabContent.getPlantNote();

        // Starts as true so that the value is defined if PanicHandler.panic returns without
        // throwing.
        boolean canDelete = true;
        try {
            canDelete = contentBean.canDelete();
        } catch (final GNDBException exception) {
            PanicHandler.panic(exception);
        }
        if (!canDelete) {
            return;
        }
        try {
            contentBean.delete();
        } catch (final GNDBException exception) {
            PanicHandler.panic(exception);
        }
        // The tab is removed only after the bean has allowed the delete and has been deleted.
        plantNotes.getTabs().remove(tab);
    }

    /* --- Getters --------------------------------------------------------- */

    SimpleObjectProperty<PlantSpeciesBean> newBeanProperty() {
        // Created on first request, so the editor and its observers share one property.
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
