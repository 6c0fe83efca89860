package uk.co.ixvotro;

import java.io.IOException;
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
import uk.co.ixvotro.fxbean.RetailerHasProductBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * Controller class to edit an item of the RetailerHasProduct entity.
 * 
 * This controller extends GridPane and is loaded as the editor of a tab.
 */
public final class RetailerHasProductEditor extends GridPane
                                            implements INotebookLoadable {

    private static final Logger LOGGER = LogManager.getLogger();

    private final RetailerHasProductBean thisValueBean;
    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String,Node> loadTab;
    private Consumer<Node> clearTab;

    private SimpleObjectProperty<RetailerHasProductBean> newBean;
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
    private TextField fldSKU;

    @FXML
    private TableView<CommentBean> tbvComment;

    @FXML
    private TableColumn<CommentBean, CommentBean> tbvCommentDate;

    @FXML
    private TableColumn<CommentBean, String> tbvCommentText;

    //listens for text being entered to the added empty comment
    private final ChangeListener<String> commentAdder =
            new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> ov,
                                    String oldValue,
                                    String newValue) {
                    // An empty value means the blank trailing row is still blank, so no further
                    // blank row is added yet.
                    if (newValue == null || newValue.isEmpty()) {
                        //comment can be empty still
                        return;
                    }
                    // Once text is typed into the blank row it becomes a real comment, so a fresh
                    // blank row is appended and given this same listener, keeping exactly one
                    // blank row at the end of the table.
                    CommentBean emptyComment = new CommentBean(thisValueBean);
                    emptyComment.commentProperty().addListener(this);
                    tbvComment.getItems().add(emptyComment);
                    // Detaching from the row just filled stops further typing in it from adding
                    // more blank rows.
                    ov.removeListener(commentAdder);
                }
            };

    /**
     * Initialises the controller class.
     * 
     * loads this node, its children and sets the controller to this class.
     */
    RetailerHasProductEditor() {
        this(null);
    }

    /**
     * Editor constructor for add or update.
     *
     * Initialises the controller class.
     *
     * loads this node, its children and sets the controller to this class.
     *
     * @param focussedEntry
     *        non-null if update not add
     */
    RetailerHasProductEditor(final RetailerHasProductBean focussedEntry) {
        // With no entry given, a new bean is edited and the editor works in add mode.
        this.thisValueBean = (focussedEntry != null)
                             ? focussedEntry
                             : new RetailerHasProductBean();
        // Recorded before the FXML load because initialize() reads it to decide whether Delete is
        // enabled.
        addingItem = focussedEntry == null;
        
        FXMLLoader fxmlLoader =
                new FXMLLoader(getClass().getResource(
                        "/fxml/RetailerHasProductEditor.fxml"),
                               ResourceBundle.getBundle("notebook"));
        
        // The root and controller must be set before load(), since the FXML fills this pane and
        // injects its @FXML fields into this object.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // A missing or unreadable layout file is unrecoverable, so the checked exception is
            // rethrown unchecked.
            throw new RuntimeException(exception);
        }
    }

    /**
     * Sets up cell factories and contents of controls.
     * 
     * Called when the FXML is loaded.
     */
    @FXML
    private void initialize() {

        final EntryMessage traceEntry = LOGGER.traceEntry("initialize()");

        tbvCommentDate.setCellValueFactory(c -> {
            return new SimpleObjectProperty<>(c.getValue());
        });
        tbvCommentDate.setCellFactory(c -> {
            return new EditorCommentDateTableCell(resources);
        });
        tbvCommentText.setCellValueFactory(
                c -> c.getValue().commentProperty());
        tbvCommentText.setCellFactory(c -> 
                            new EditorCommentTextTableCell(resources));
        tbvComment.setColumnResizePolicy(
                    NotebookResizer.using(tbvComment));
        // Existing comments come first and the blank entry row is always last.
        tbvComment.getItems().setAll(thisValueBean.getComments());
        //add an empty comment bean 
        final CommentBean emptyComment = new CommentBean(thisValueBean);
        emptyComment.commentProperty().addListener(commentAdder);
        tbvComment.getItems().add(emptyComment);
        // The first row is either an existing comment or, with none, the blank row, so the table
        // is never empty here and get(0) cannot fail.
        CommentBean sampleComment = tbvComment.getItems().get(0);
        // The date column width is taken from the rendered width of a short localized date, plus
        // 10 pixels of padding.
        double dateWidth = new Text(sampleComment.getDate().format(
                DateTimeFormatter.ofLocalizedDate(
                        FormatStyle.SHORT))).getLayoutBounds().getWidth();
        tbvCommentDate.setPrefWidth(dateWidth + 10);
        
        // Marked as needing a save from the start, so the bean is saved even if nothing is edited.
        thisValueBean.setSaveRequired(true);
        fldSKU.textProperty().bindBidirectional(thisValueBean.SKUProperty());
        // Text entered into the SKU field is limited to 255 characters.
        fldSKU.setTextFormatter(
                MaxLengthTextFormatter.getFormatter(255));
        
        try {
            // A new item has nothing stored to delete, so Delete stays disabled in add mode
            // whatever canDelete() reports.
            btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
        } catch (GNDBException exception) {
            PanicHandler.panic(exception);
        }

        LOGGER.traceExit(traceEntry);
    }

    /**
     * @param loadSplit the loadSplit to set
     */
    @Override
    public void setLoadSplit(final Consumer<Node> loadSplit) {
        this.loadSplit = loadSplit;
    }

    /**
     * @param clearSplit the clearSplit to set
     */
    @Override
    public void setClearSplit(final Consumer<Node> clearSplit) {
        this.clearSplit = clearSplit;
    }

    /**
     * @param loadTab the loadTab to set
     */
    @Override
    public void setLoadTab(final BiConsumer<String,Node> loadTab) {
        this.loadTab = loadTab;
    }

    /**
     * @param clearTab the clearTab to set
     */
    @Override
    public void setClearTab(final Consumer<Node> clearTab) {
        this.clearTab = clearTab;
    }

    /**
     * Discards any unsaved changes to the edited item.
     *
     * @param evt
     *        the close event
     */
    @Override
    public void clearUpOnClose(final Event evt) {
        // Unsaved edits are discarded whenever the tab closes, not only when Cancel is pressed.
        this.thisValueBean.cancelEdit();
    }

    /**
     * Event handler for when the Cancel button is pressed.
     * 
     * @param evt
     *        event to handle
     */
    @FXML
    private void btnCancelOnAction(final ActionEvent evt) {
        
        final EntryMessage traceEntry =
                LOGGER.traceEntry("btnCancelOnAction()");

        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(traceEntry);
            return;
        }
        
        thisValueBean.cancelEdit();
        // Closes this editor's tab after the edits are discarded.
        clearTab.accept(this);
        
        LOGGER.traceExit(traceEntry);
    }
    
    /**
     * event handler for when the Delete button is pressed.
     * 
     * @param evt
     *        event to handle
     */
    @FXML
    private void btnDeleteOnAction(final ActionEvent evt) {
        
        final EntryMessage traceEntry =
                LOGGER.traceEntry("btnDeleteOnAction()");
        
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(traceEntry);
            return;
        }
        
        boolean canDelete = false;
        try {
            canDelete = thisValueBean.canDelete();
        } catch (GNDBException excep) {
            PanicHandler.panic(excep);
        }
        if (!canDelete) {
            new Alert(Alert.AlertType.INFORMATION,
                      resources.getString("alert.cannotdelete"),
                      ButtonType.OK).showAndWait();
            LOGGER.debug("item cannot be deleted");
            return;
        }
       
        Optional<ButtonType> result =
                new Alert(Alert.AlertType.CONFIRMATION,
                          resources.getString("alert.confirmdelete"),
                          ButtonType.NO,
                          ButtonType.YES)
                                  .showAndWait();
        // result.get() is evaluated before the isPresent() test below, so a dialog closed without
        // a choice reaches get() on an empty Optional here.
        LOGGER.debug("after delete dialog: result:{}, result.get:{}",
                     result,
                     result.get());
        if (result.isPresent() && result.get() == ButtonType.YES) {
            LOGGER.debug("after delete confirmed");
            try {
                thisValueBean.delete();
            } catch (GNDBException exception) {
                PanicHandler.panic(exception);
            }
            // A fresh Object is set so the value always differs from the last one and listeners
            // are notified of each delete.
            deletedBeanProperty().setValue(new Object());
            clearTab.accept(this);
        }

        LOGGER.traceExit(traceEntry);
    }

    /**
     * Event handler for when the Save button is pressed.
     * 
     * @param evt
     *        event to handle
     */
    @FXML
    private void btnSaveOnAction(final ActionEvent evt) {
        
        final EntryMessage traceEntry =
                LOGGER.traceEntry("btnSaveOnAction()");
        
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(traceEntry);
            return;
        }
        
        try {
            thisValueBean.save();
        } catch (GNDBException exception) {
            PanicHandler.panic(exception);
        }        
        // Listeners on this property receive the saved bean, for instance to add it to a catalogue
        // view.
        newBeanProperty().setValue(thisValueBean);
        clearTab.accept(this);

        LOGGER.traceExit(traceEntry);
    }

    /**
     * Property that is updated when the edited item has been saved.
     * 
     * @return the simple object property 
     */
    SimpleObjectProperty<RetailerHasProductBean> newBeanProperty() {
        // Created lazily on first request, and the same instance is returned after that so
        // registered listeners keep receiving updates.
        if (newBean == null) {
            newBean = new SimpleObjectProperty<>();
        }
        return newBean;
    }

    /**
     * Property that is updated when the edited item has been deleted.
     * 
     * @return the simple object property 
     */
    SimpleObjectProperty<Object> deletedBeanProperty() {
        // Created lazily on first request, and the same instance is returned after that so
        // registered listeners keep receiving updates.
        if (deletedBean == null) {
            deletedBean = new SimpleObjectProperty<>();
        }
        return deletedBean;
    }

}
