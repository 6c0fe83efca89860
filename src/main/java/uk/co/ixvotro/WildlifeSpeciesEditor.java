/*
 * Provides a JavaFX form, built from FXML with itself as both root and controller, for adding or
 * editing one wildlife species bean. The name and description fields are bound two-way to the
 * bean, and Save is enabled only while the name is non-empty and not flagged as a duplicate. Save
 * and Delete report their results through the newBean and deletedBean properties. Save, Delete and
 * Cancel then close the form through the clearTab callback, so the host must call setClearTab
 * before any of these buttons is used.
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

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.WildlifeSpeciesBean;
import uk.co.ixvotro.spi.GNDBException;

public final class WildlifeSpeciesEditor
	extends GridPane
	implements INotebookLoadable {
	
	private static final Logger LOGGER = LogManager.getLogger();
	
    /**
     * The bean under edit: the caller's bean, or a fresh one when adding.
     */
    private final WildlifeSpeciesBean thisValueBean;

	/**
	 * Callbacks supplied by the host container; clearTab is invoked with this form to close it
	 * after a save, delete or cancel.
	 */
	private Consumer<Node> loadSplit;
	private Consumer<Node> clearSplit;
	private BiConsumer<String, Node> loadTab;
	private Consumer<Node> clearTab;
	/**
	 * Created lazily by newBeanProperty and set to the saved bean so observers learn of each save.
	 */
	private SimpleObjectProperty<WildlifeSpeciesBean> newBean;
	/**
	 * True only when the constructor received null; it keeps Delete disabled.
	 */
	private final boolean addingItem;
	
	/**
	 * Set to a new Object on each delete, so the value always differs from the previous one and
	 * every delete fires listeners.
	 */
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
	 * Constructor.  By default, this class will operate in the
	 * "Add new item" mode.
	 */
	WildlifeSpeciesEditor() {
		this(null);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param speciesBean	Bean to be edited.  A null value prompts
	 * 						an Add operation
	 */
	WildlifeSpeciesEditor(WildlifeSpeciesBean speciesBean) {
		// Null selects add mode, so the form edits a fresh, unsaved bean.
		if (speciesBean == null) {
			this.thisValueBean = new WildlifeSpeciesBean();
			this.addingItem = true;
		} else {
			this.thisValueBean = speciesBean;
			this.addingItem = false;
		}
		FXMLLoader loader = new FXMLLoader(
				this.getClass().getResource("/fxml/WildlifeSpeciesEditor.fxml"),
				ResourceBundle.getBundle("notebook"));
		// Root and controller are set before load(), which injects the @FXML fields and calls
		// initialize(). initialize() reads thisValueBean, so the bean must already be assigned.
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException e) {
			// The IOException is rethrown unchecked, so callers of the constructor need not handle
			// it.
			throw new RuntimeException(e);
		}
	}
	
	@FXML
    private void initialize() {
        EntryMessage msg = LOGGER.traceEntry("initialize()");
        
        // Fills the comment table from the bean under edit, using the resource bundle for text.
        new EditorCommentTableHandler<WildlifeSpeciesBean>(
        		resources).constructCommentTable(
    				tbvComment,
    				tbvCommentDate,
    				tbvCommentText,
    				thisValueBean);
		
		// Any changes the user makes have to be saved.
		thisValueBean.setSaveRequired(true);
		
		// Bind Species bean properties to GUI controls.
		fldName.textProperty().bindBidirectional(
				thisValueBean.nameProperty());
		// Limits the name to 255 characters.
		fldName.setTextFormatter(
				MaxLengthTextFormatter.getFormatter(255));
		// The duplicate check runs only when the field loses focus, not on each keystroke. Its
		// result drives duplicateNameProperty, which the Save binding below watches.
		fldName.focusedProperty().addListener(
				new ChangeListener<Boolean>() {
					@Override	public void changed(
							ObservableValue val, Boolean wasFocused, Boolean isFocused) {
						if (wasFocused && !isFocused) {	// i.e., if focus is lost
							LOGGER.debug("fldName lost focus");
							thisValueBean.checkForDuplicateName(fldName.getText());
						}
					}
				});

		fldDescription.textProperty().bindBidirectional(
				thisValueBean.descriptionProperty());
		fldDescription.setTextFormatter(
				MaxLengthTextFormatter.getFormatter(255));
		
		// We can't offer Save until the mandatory fields contain data
		// and the name is not a duplicate.
		btnSave.disableProperty().bind(
				fldName.textProperty().isNull().or(
				fldName.textProperty().isEmpty()).or(
				thisValueBean.duplicateNameProperty()));
		// Short-circuit evaluation means canDelete, which can raise GNDBException, is queried only
		// for an existing bean.
		try {
			this.btnDelete.setDisable(this.addingItem || !this.thisValueBean.canDelete());
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}
		
		// Deferred so the focus request happens after the form is attached to a scene; deselect
		// clears any selection made when focus arrives.
		Platform.runLater(() -> {
			fldName.requestFocus();
			fldName.deselect();
		});
		
		LOGGER.traceExit(msg);
	}
	
	@Override
	public void setLoadSplit(Consumer<Node> node) {
		this.loadSplit = node;
	}

	@Override
	public void setClearSplit(Consumer<Node> node) {
		this.clearSplit = node;
	}

	@Override
	public void setLoadTab(BiConsumer<String, Node> node) {
		this.loadTab = node;
	}
	
	@Override
	public void setClearTab(Consumer<Node> node) {
		this.clearTab = node;
	}	
	
	@Override	
	public void clearUpOnClose(Event e) {
        // Consuming the close event keeps the form open when the user declines to discard changes.
        if (isCancelDenied()) {
            e.consume();
        } else {
        	this.thisValueBean.cancelEdit();
        }
	}		

	@FXML	@SuppressWarnings("unused")
    private void btnCancelOnAction(ActionEvent event) {
        EntryMessage msg = LOGGER.traceEntry("btnCancelOnAction()");
        
        if (this.thisValueBean == null) {
        	LOGGER.debug("thisValueBean is null");
        	LOGGER.traceExit(msg);
        	return;
        }
        
        // A true result means the user chose to stay in the form, so the bean is left untouched.
        if (isCancelDenied()) {
        	// User cancelled from cancellation dialog.
        	return;
        }
        // Reverts the bean's pending edits before the form is removed.
        thisValueBean.cancelEdit();
        this.clearTab.accept(this);
        LOGGER.traceExit(msg);
	}

	/**
	 * Check if the user can cancel without loss.
	 * 
	 * @return	True if the user is NOT allowed to cancel
	 */
	private boolean isCancelDenied() {
		// The confirmation dialog is shown only when the bean has unsaved changes; otherwise
		// cancel is always allowed.
		if (this.thisValueBean.needSave()) {
			return new NotebookEditorCanceller<WildlifeSpeciesBean>(
					this.resources).isCancelDenied(this.thisValueBean);
		}
		return false;
	}

	@FXML	@SuppressWarnings("unused")
    private void btnDeleteOnAction(ActionEvent event) {
        EntryMessage msg = LOGGER.traceEntry("btnDeleteOnAction()");
        
        if (this.thisValueBean == null) {
        	LOGGER.debug("thisValueBean is null");
        	LOGGER.traceExit(msg);
        	return;
        }

        // Closes the form and notifies observers only when the deleter reports a successful
        // delete.
        if (new NotebookBeanDeleter<WildlifeSpeciesBean>(
        		this.resources).deleteItemImpl(thisValueBean)) {
            deletedBeanProperty().setValue(new Object());
            this.clearTab.accept(this);
        }
        
        LOGGER.traceExit(msg);
	}

	@FXML	@SuppressWarnings("unused")
    private void btnSaveOnAction(ActionEvent event) {
        EntryMessage msg = LOGGER.traceEntry("btnSaveOnAction()");
        
        if (this.thisValueBean == null) {
        	LOGGER.debug("thisValueBean is null");
        	LOGGER.traceExit(msg);
        	return;
        }

        try {
			this.thisValueBean.save();
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}
        // The saved bean is published before the form is closed, so listeners can refresh their
        // lists while this form still exists.
        this.newBeanProperty().setValue(this.thisValueBean);
        this.clearTab.accept(this);
        
        LOGGER.traceExit(msg);
	}

	/**
	 * Created on first request so observers can attach before Save is pressed; later calls return
	 * the same property.
	 */
	SimpleObjectProperty<WildlifeSpeciesBean> newBeanProperty() {
		if (this.newBean == null) {
			this.newBean = new SimpleObjectProperty<WildlifeSpeciesBean>();
		}
		return this.newBean;
	}

	SimpleObjectProperty<Object> deletedBeanProperty() {
		if (this.deletedBean == null) {
			this.deletedBean = new SimpleObjectProperty<Object>();
		}
		return this.deletedBean;
	}
}
