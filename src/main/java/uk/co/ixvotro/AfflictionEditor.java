/*
 * Provides a form for creating or editing one AfflictionBean. It loads its layout from FXML, with
 * itself as both the root and the controller. initialize binds the class combo, the name field and
 * the description field in both directions to the bean's properties, so edits land in the bean as
 * the user types. Save, delete and cancel all finish by handing this node to the clearTab
 * consumer, so setClearTab must be called before any button is used. Save publishes the bean
 * through newBeanProperty, and delete signals through deletedBeanProperty.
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

import uk.co.ixvotro.fxbean.AfflictionBean;
import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.spi.GNDBException;

public final class AfflictionEditor extends GridPane implements INotebookLoadable {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The bean being edited; the constructor substitutes a fresh bean for null, so this is never
	 * null after construction.
	 */
	private final AfflictionBean thisValueBean;
	private Consumer<Node> loadSplit;
	private Consumer<Node> clearSplit;
	private BiConsumer<String, Node> loadTab;
	private Consumer<Node> clearTab;
	private SimpleObjectProperty<AfflictionBean> newBean;

	/**
	 * True only when the constructor received null, meaning a new item; it keeps the delete button
	 * disabled.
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
	private AfflictionClassCombo parentAfflictionClass;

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

	AfflictionEditor() {
		this(null);
	}
	
	AfflictionEditor(AfflictionBean afflictionBean) {
		this.thisValueBean = (afflictionBean == null ? new AfflictionBean() : afflictionBean);
		this.addingItem = (afflictionBean == null);
		// load() injects the @FXML fields and then calls initialize(), so thisValueBean and
		// addingItem must already be assigned here; an IOException is rethrown unchecked.
		final FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/AfflictionEditor.fxml"), ResourceBundle.getBundle("notebook"));
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	@FXML
	private void initialize() {
		final EntryMessage em = LOGGER.traceEntry("initialize()");

		/*
		 * Configure the comment table.
		 */
		new EditorCommentTableHandler<AfflictionBean>(resources).constructCommentTable(tbvComment, tbvCommentDate, tbvCommentText, thisValueBean);

		/*
		 * Initialize the editable information.
		 */
		thisValueBean.setSaveRequired(true);
		parentAfflictionClass.valueProperty().bindBidirectional(thisValueBean.afflictionClassProperty());
		fldName.textProperty().bindBidirectional(thisValueBean.nameProperty());
		fldName.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));
		// The duplicate check runs only on a true-to-false focus change, so the duplicateName flag
		// that gates saving is refreshed when the user leaves the field, not on each keystroke.
		fldName.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,
					Boolean oldValue, Boolean newValue) {
				if ((oldValue) && (!newValue)) { // focus lost
					LOGGER.debug("fldName lost focus");
					thisValueBean.checkForDuplicateName(fldName.getText());
				}
			}
		});
		
		fldDescription.textProperty().bindBidirectional(thisValueBean.descriptionProperty());
		fldDescription.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));

		// Saving stays disabled while the name is null, the name is empty, or the bean flags it as
		// a duplicate; for example, clearing the field to "" makes isEmpty true and disables the
		// button.
		btnSave.disableProperty().bind(
				fldName.textProperty().isNull()
				.or(fldName.textProperty().isEmpty())
				.or(thisValueBean.duplicateNameProperty())
			);

		/*
		 * General initialization.
		 */
		try {
			// Delete is disabled for a new item, or when the bean reports that it cannot be
			// deleted; a GNDBException from canDelete goes to PanicHandler.
			btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
		} catch (final GNDBException e) {
			PanicHandler.panic(e);
		}

		/*
		 * Set the initial focus state.
		 */
		Platform.runLater(() -> {
			// Runs after initialize has returned, so focus is requested once the form is built;
			// deselect clears any text selection that requestFocus may leave.
			final AfflictionEditor thisAfflictionEditor = this;
			thisAfflictionEditor.fldName.requestFocus();
			thisAfflictionEditor.fldName.deselect();
		});

		LOGGER.traceExit(em);
	}

	// INotebookLoadable

	@Override
	public void setLoadSplit(final Consumer<Node> loadSplit) {
		this.loadSplit = loadSplit;
	}

	@Override
	public void setClearSplit(final Consumer<Node> clearSplit) {
		this.clearSplit = clearSplit;
	}

	@Override
	public void setLoadTab(final BiConsumer<String, Node> loadTab) {
		this.loadTab = loadTab;
	}

	@Override
	public void setClearTab(final Consumer<Node> clearTab) {
		this.clearTab = clearTab;
	}

	/**
	 * Consuming the close event keeps the tab open; otherwise the bean's pending edits are
	 * discarded.
	 */
	@Override
	public void clearUpOnClose(final Event event) {
		if (isCancelDenied()) {
			event.consume();
		} else {
			thisValueBean.cancelEdit();
		}
	}

	// Event handlers

	@FXML
	private void btnCancelOnAction(final ActionEvent event) {
		final EntryMessage em = LOGGER.traceEntry("btnCancelOnAction()");

		if (thisValueBean == null) {
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(em);
			return;
		}

		if (isCancelDenied()) {
			return; // Abort, the editor remains open
		}
		thisValueBean.cancelEdit();
		clearTab.accept(this);

		LOGGER.traceExit(em);
	}

	/**
	 * The user is asked only when the bean has unsaved changes; a true result means the editor
	 * must stay open.
	 */
	private boolean isCancelDenied() {
		if (thisValueBean.needSave()) {
			return (new NotebookEditorCanceller<AfflictionBean>(resources).isCancelDenied(thisValueBean));
		} else {
			return false;
		}
	}

	@FXML
	private void btnDeleteOnAction(final ActionEvent event) {
		final EntryMessage em = LOGGER.traceEntry("btnDeleteOnAction()");

		if (thisValueBean == null) {
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(em);
			return;
		}

		// deleteItemImpl returns true only when the deletion went ahead; only then are listeners
		// notified and the tab cleared.
		if (new NotebookBeanDeleter<AfflictionBean>(resources).deleteItemImpl(thisValueBean)) {
			// A new Object differs from any earlier value, so change listeners fire even if
			// deletes happen repeatedly.
			deletedBeanProperty().setValue(new Object()); // simply notify that a delete happened
			clearTab.accept(this);
		}

		LOGGER.traceExit(em);
	}

	@FXML
	private void btnSaveOnAction(final ActionEvent event) {
		final EntryMessage em = LOGGER.traceEntry("btnSaveOnAction()");

		if (thisValueBean == null) {
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(em);
			return;
		}

		try {
			thisValueBean.save();
		} catch (final GNDBException e) {
			PanicHandler.panic(e);
		}

		// Listeners on newBean receive the saved bean before the tab is cleared.
		newBeanProperty().setValue(thisValueBean);
		clearTab.accept(this);

		LOGGER.traceExit(em);
	}

	// Properties

	SimpleObjectProperty<AfflictionBean> newBeanProperty() {
		// Created lazily; later calls return the same instance, so listeners attached earlier stay
		// attached.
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
