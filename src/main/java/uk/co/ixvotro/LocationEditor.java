package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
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
import uk.co.ixvotro.fxbean.LocationBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * Location Editor Control.
 */
public final class LocationEditor extends GridPane implements INotebookLoadable {

	/**
	 * Class-level Logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Value of the {@code LocationBean} entity being edited.
	 */
	private final LocationBean thisValueBean;

	/**
	 * Callback method to pass in a Node to load into the split pane.
	 */
	private Consumer<Node> loadSplit;

	/**
	 * Callback method to request the removal all nodes from the split pane.
	 */
	private Consumer<Node> clearSplit;

	/**
	 * Callback method to pass in a tab to load into the tab pane.
	 */
	private BiConsumer<String, Node> loadTab;

	/**
	 * Callback method to request the removal this from a tab.
	 */
	private Consumer<Node> clearTab;

	/**
	 * Returns the new value of the entity being edited after it has been saved.
	 */
	private SimpleObjectProperty<LocationBean> newBean;

	/**
	 * Whether a new entity is being added.
	 */
	private final boolean addingItem;

	/**
	 * Signals that the entity being edited has been deleted.
	 */
	private SimpleObjectProperty<Object> deletedBean;

	/**
	 * Resource bundle for localized UI strings.
	 */
	@FXML
	private ResourceBundle resources;

	/**
	 * Save button.
	 */
	@FXML
	private Button btnSave;

	/**
	 * Delete button.
	 */
	@FXML
	private Button btnDelete;

	/**
	 * Editable drop-down combo of the parent Location.
	 */
	@FXML
	private LocationCombo parentLocation;

	/**
	 * Editable {@code String} of the Location's name.
	 */
	@FXML
	private TextField fldName;

	/**
	 * Editable {@code String} of the Location's description.
	 */
	@FXML
	private TextField fldDescription;

	/**
	 * Boolean representing whether the Location is under cover or not.
	 */
	@FXML
	private CheckBox chkUnderCover;

	/**
	 * Geometry of the border that surrounds the location.
	 */
	@FXML
	private TextField fldGeometry;

	/**
	 * Table of comments.
	 */
	@FXML
	private TableView<CommentBean> tbvComment;

	/**
	 * Dates of comments.
	 */
	@FXML
	private TableColumn<CommentBean, CommentBean> tbvCommentDate;

	/**
	 * Editable text of comments.
	 */
	@FXML
	private TableColumn<CommentBean, String> tbvCommentText;

	/**
	 * Constructs a LocationEditor record for a new Location item.
	 */
	LocationEditor() {
		this(null);
	}

	/**
	 * Constructs a LocationEditor record for an existing Location item.
	 * 
	 * @param value the value to edit
	 */
	LocationEditor(final LocationBean value) {
		this(value, null);
	}

	/**
	 * Constructs a LocationEditor record for an existing Location item or a new
	 * Location item within a parent Location item.
	 * 
	 * @param value        the value to edit, or null if adding a new item
	 * @param parentBean   the parent item of a new Location item being added
	 */
	LocationEditor(final LocationBean value, final LocationBean parentBean) {
		if (value == null) {
			if (parentBean == null) {
				thisValueBean = new LocationBean();
			} else {
				thisValueBean = new LocationBean();
				this.thisValueBean.setParentLocation(parentBean);
			}
		} else {
			this.thisValueBean = value;
		}

		// addingItem is taken from the caller's value, not from thisValueBean, so an editor opened
		// with only a parent bean still counts as adding a new item.
		addingItem = value == null;
		FXMLLoader loader = new FXMLLoader(
				this.getClass().getResource("/fxml/LocationEditor.fxml"),
				ResourceBundle.getBundle("notebook"));
		// Setting root and controller to this instance makes the FXML fill this GridPane and
		// inject the @FXML fields here; initialize() runs during load(), so thisValueBean must
		// already be assigned above.
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException e) {
			// A missing or malformed FXML file is unrecoverable for the editor, so the checked
			// exception is rethrown unchecked and construction fails.
			throw new RuntimeException(e);
		}
	}

	/**
	 * FXML loader initialization.
	 */
	@FXML
	private void initialize() {
		EntryMessage enterMessage = LOGGER.traceEntry("initialize(): thisValueBean: {}", thisValueBean);

		new EditorCommentTableHandler<LocationBean>(resources).constructCommentTable(tbvComment, tbvCommentDate, tbvCommentText,
				thisValueBean);

		// Marks the bean as needing a save from the start, so cancelling always goes through the
		// needSave() check in isCancelDenied().
		thisValueBean.setSaveRequired(true); //TODO validation checks on other fields?

		parentLocation.valueProperty().bindBidirectional(thisValueBean.parentLocationProperty());

		// Editing name

		fldName.textProperty().bindBidirectional(thisValueBean.nameProperty());
		// Limits the name to 255 characters; longer edits are rejected by the formatter rather
		// than truncated.
		fldName.setTextFormatter(MaxLengthTextFormatter.getFormatter(255)); //TODO constant for the max length
		fldName.focusedProperty().addListener(new ChangeListener<>() { //TODO use handler?
			@Override
			public void changed(ObservableValue pObservable, Boolean pOldValue, Boolean pNewValue) {
				// Runs only on the focus-lost transition (true to false), so the duplicate-name
				// check happens once per edit rather than on every keystroke.
				if (pOldValue && !pNewValue) {
					LOGGER.debug("fldName lost focus");
					thisValueBean.checkForDuplicateName(fldName.getText());
				}
			}
		});

		// Editing description

		fldDescription.textProperty().bindBidirectional(thisValueBean.descriptionProperty());
		fldDescription.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));

		// Editing under-cover

		chkUnderCover.selectedProperty().bindBidirectional(thisValueBean.underCoverProperty());

		// Editing geometry

		fldGeometry.textProperty().bindBidirectional(thisValueBean.geometryProperty());

		// Save button

		btnSave.disableProperty().bind(fldName.textProperty().isNull().or(fldName.textProperty().isEmpty())
				.or(thisValueBean.duplicateNameProperty()));

		// Delete button

		try {
			// A new item has nothing stored to delete, so Delete stays disabled while adding
			// regardless of canDelete().
			btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
		} catch (GNDBException e) { //TODO make runtime?
			PanicHandler.panic(e);
		}

		// Assemble list of possible parent locations

		try {
			// A location cannot take itself or any of its descendants as parent, since that would
			// make a cycle; both are removed from the parent choices.
			ObservableList<LocationBean> exclusionList = LocationBean.fetchDescendantLocations(thisValueBean);
			LOGGER.debug("exclusion list: {}", exclusionList);
			parentLocation.excludeLocations(exclusionList);
			parentLocation.excludeLocations(thisValueBean);
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}

		// Deferred until the form is attached to a scene, since focus requests on a node not yet
		// shown have no effect.
		Platform.runLater(() -> {
			fldName.requestFocus();
			fldName.deselect();
		});

		LOGGER.traceExit(enterMessage);
	}

	@Override
	public void setLoadSplit(final Consumer<Node> splitLoader) {
		this.loadSplit = splitLoader;
	}

	@Override
	public void setClearSplit(final Consumer<Node> splitClearer) {
		this.clearSplit = splitClearer;
	}

	@Override
	public void setLoadTab(final BiConsumer<String, Node> tabLoader) {
		this.loadTab = tabLoader;
	}

	@Override
	public void setClearTab(final Consumer<Node> tabClearer) {
		this.clearTab = tabClearer;
	}

	@Override
	public void clearUpOnClose(final Event pEvent) {
		// Consuming the close event keeps the tab open when the user declines to discard unsaved
		// changes.
		if (isCancelDenied()) {
			pEvent.consume();
		} else {
			thisValueBean.cancelEdit();
		}
	}

	@FXML
	private void btnCancelOnAction(final ActionEvent pEvent) {
		EntryMessage enterMessage = LOGGER.traceEntry("btnCancelOnAction()");

		if (thisValueBean == null) {
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(enterMessage);
			return;
		}

		// The user chose to keep editing, so the form stays open and the bean keeps its changes.
		if (isCancelDenied()) {
			return;
		}

		thisValueBean.cancelEdit();
		clearTab.accept(this);
		LOGGER.traceExit(enterMessage);
	}

	/**
	 * Check whether cancelling this form is denied.
	 * 
	 * @return whether cancelling is definitely denied
	 */
	private boolean isCancelDenied() {
		// Only prompts when there are unsaved changes; with nothing to save, cancelling is always
		// allowed.
		return (thisValueBean.needSave()) ? (new NotebookEditorCanceller<LocationBean>(resources)).isCancelDenied(thisValueBean) : false;
	}

	@FXML
	private void btnDeleteOnAction(final ActionEvent pEvent) {
		EntryMessage enterMessage = LOGGER.traceEntry("btnDeleteOnAction()");

		if (thisValueBean == null) {
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(enterMessage);
			return;
		}

		final NotebookBeanDeleter<LocationBean> deleter = new NotebookBeanDeleter<LocationBean>(resources);
		// deleteItemImpl returns false when deletion is refused, not confirmed, or the bean is
		// null, in which case the form stays open.
		final boolean deleted = deleter.deleteItemImpl(thisValueBean);
		if (deleted) {

			// Notify the call point - the deletion now becomes its responsibility

			deletedBeanProperty().setValue(new Object());

			// detach this form from the placeholder tree node

			clearTab.accept(this);
		}

		LOGGER.traceExit(enterMessage);
	}

	@FXML
	private void btnSaveOnAction(final ActionEvent event) {
		EntryMessage enterMessage = LOGGER.traceEntry("btnSaveOnAction()");

		if (thisValueBean == null) {
			LOGGER.debug("thisValueBean is null");

			LOGGER.traceExit(enterMessage);
			return;
		}

		try {
			// On a database failure PanicHandler.panic is called and execution then continues to
			// the notification below.
			thisValueBean.save();
		} catch (GNDBException e) { //TODO make run-time?
			PanicHandler.panic(e);
		}

		// Notify the call point - the saving now becomes its responsibility

		newBeanProperty().setValue(thisValueBean);

		// detach this form from the placeholder tree node

		clearTab.accept(this);

		LOGGER.traceExit(enterMessage);
	}

	/**
	 * Returns the new value of the entity being edited after it is saved.
	 * 
	 * @return property of bean
	 */
	SimpleObjectProperty<LocationBean> newBeanProperty() {
		// Created lazily so a caller can attach a listener before Save is pressed; it must be
		// obtained before saving or the change is not observed.
		if (newBean == null) {
			newBean = new SimpleObjectProperty<>();
		}

		return newBean;
	}

	/**
	 * Returns a property that is set when the entity being edited has been deleted.
	 * 
	 * @return deletion signal property
	 */
	SimpleObjectProperty<Object> deletedBeanProperty() {
		if (deletedBean == null) {
			deletedBean = new SimpleObjectProperty<>();
		}

		return deletedBean;
	}
}
