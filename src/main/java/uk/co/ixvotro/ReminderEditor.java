package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.ReminderBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * Reminder editor.
 *
 */
public final class ReminderEditor extends GridPane implements INotebookLoadable {

	/** The Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	 /** The Reminder object on which this panel is based. */
	private final ReminderBean thisValueBean;

	/** The handler for loading splits. */
	private Consumer<Node> loadSplit;

	/** The handler for clearing splits. */
	private Consumer<Node> clearSplit;

	/** The handler for loading tabs. */
	private BiConsumer<String, Node> loadTab;

	/** The handler for clearing tabs. */
	private Consumer<Node> clearTab;

	/** The property for the new bean. */
	private SimpleObjectProperty<ReminderBean> newBean;

	/** Whether we're adding an item or editing one. */
	private final boolean addingItem;

	/** The property for the deleted bean. */
	private SimpleObjectProperty<Object> deletedBean;

	/** Whether this GUI object is adding a Reminder Bean. */
	private boolean addingBean;

	/** The FXML ResourceBundle. */
	@FXML
	private ResourceBundle resources;

	/** The save button. */
	@FXML private Button btnSave;

	/** The delete button. */
	@FXML private Button btnDelete;

	/** The "repeat until" date picker. */
	@FXML private SafeDatePicker dtpRepeatUntil;

	/** The "show from" date picker. */
	@FXML private SafeDatePicker dtpShowFrom;

	/** The single shot checkbox. */
	@FXML private CheckBox chkSingleShot;

	/** The repeat quantifier. */
	@FXML private Spinner<Integer> numRepeatQuantifier;

	/** The "plant species" parent combo-box. */
	@FXML private PlantSpeciesCombo parentPlantSpecies;

	/** The "plant variety" parent combo-box. */
	@FXML private PlantVarietyCombo parentPlantVariety;

	/** The "husbandry class" parent combo-box. */
	@FXML private HusbandryClassCombo parentHusbandryClass;

	/** The "groundwork activity" parent combo-box. */
	@FXML private GroundworkActivityCombo parentGroundworkActivity;

	/** The repeat interval. */
	@FXML private ReminderIntervalCombo fldRepeatInterval;

	/** The Reminder formatted description. */
	@FXML private TextField fldDescription;

	/** The comment table. */
	@FXML
	private TableView<CommentBean> tbvComment;

	/** The Date column of the comment table. */
	@FXML
	private TableColumn<CommentBean, CommentBean> tbvCommentDate;

	/** The Comment column of the comment table. */
	@FXML
	private TableColumn<CommentBean, String> tbvCommentText;

	/**
	 * Constructor for an empty Reminder.
	 */
	ReminderEditor() {
		// A null reminder puts the editor in add mode, working on a fresh bean.
		this(null);
	}

	/**
	 * Constructor.
	 *
	 * @param reminder
	 *            the Reminder object to show
	 */
	ReminderEditor(final ReminderBean reminder) {
		final EntryMessage entryMsg = LOGGER.traceEntry("constructor()");
		// If no object was specified, we must be in add mode
		this.thisValueBean = reminder != null ? reminder : new ReminderBean();
		// Add mode keeps the delete button disabled, so canDelete() is never asked about an
		// unsaved bean.
		this.addingItem = reminder == null;
		// Load from FXML
		final FXMLLoader fxmlLoader = new FXMLLoader(
				getClass().getResource("/fxml/ReminderEditor.fxml"),
				ResourceBundle.getBundle("notebook"));
		// Root and controller must be set before load(), because load() builds this GridPane and
		// calls initialize() on it.
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		LOGGER.debug("constructor(): before load");
		// Both final fields are already assigned above, because initialize() runs inside load()
		// and reads them.
		try {
			fxmlLoader.load();
		} catch (final IOException e) {
			// A constructor cannot throw the checked IOException, so a missing or broken FXML file
			// surfaces as an unchecked exception.
			throw new RuntimeException(e);
		}
		LOGGER.traceExit(entryMsg);
	}

	/**
	 * Initialise the window.
	 */
	@FXML
	private void initialize() {
		// Runs during load(), after the @FXML fields have been injected.
		final EntryMessage entryMsg = LOGGER.traceEntry("initialize()");
		// Build comment table
		new EditorCommentTableHandler<ReminderBean>(resources)
		    .constructCommentTable(tbvComment, tbvCommentDate,
		    		tbvCommentText, thisValueBean);
		// Let the bean know it has been altered
		thisValueBean.setSaveRequired(true);
		// Link "repeat until" date to Reminder
		dtpRepeatUntil.valueProperty()
				.bindBidirectional(thisValueBean.repeatUntilProperty());
		dtpRepeatUntil.setConverter(null);
		// "Show from" date must be mandatory
		dtpShowFrom.valueProperty()
				.bindBidirectional(thisValueBean.showFromProperty());
		dtpShowFrom.setConverter(null);
		dtpShowFrom.setMandatory();
		// Link Single Shot
		chkSingleShot.selectedProperty()
				.bindBidirectional(thisValueBean.singleShotProperty());
		// Build the value factory for the repeat quantifier spinner
		numRepeatQuantifier.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1,
				100, thisValueBean.repeatQuantifierProperty().get()));
		// Link repeat quantifier to Reminder
		thisValueBean.repeatQuantifierProperty()
				.bind(numRepeatQuantifier.valueProperty());
		// Link "plant species" parent combo
		parentPlantSpecies.valueProperty()
				.bindBidirectional(thisValueBean.plantSpeciesProperty());
		// Link "plant variety" parent combo.
		parentPlantVariety.valueProperty()
				.bindBidirectional(thisValueBean.plantVarietyProperty());
		/* The selected plant species is also the filter for the plant variety
		 * popup */
		parentPlantVariety.plantSpeciesProperty()
				.bind(parentPlantSpecies.valueProperty());
		// Link "husbandry class" parent combo.
		parentHusbandryClass.valueProperty()
				.bindBidirectional(thisValueBean.husbandryClassProperty());
		// Link "groundwork activity" parent combo.
		parentGroundworkActivity.valueProperty()
				.bindBidirectional(thisValueBean.groundworkActivityProperty());
		// Set up repeat interval
		fldRepeatInterval.setResources(resources);
		// Link repeat interval to Reminder
		fldRepeatInterval.valueProperty()
				.bindBidirectional(thisValueBean.repeatIntervalProperty());
		// Link Reminder formatted description
		fldDescription.textProperty()
				.bindBidirectional(thisValueBean.descriptionProperty());
		// The description is capped at 1024 characters. Save then stays disabled unless show-from
		// is set, a husbandry class or groundwork activity is chosen, a husbandry class has a
		// plant species, an interval or single shot is set, and the description is not empty.
		fldDescription.setTextFormatter(
		MaxLengthTextFormatter.getFormatter(1024));
		// Disable save until an interval and a parent have been set
		btnSave.disableProperty()
				/* A "show from" date must be specified. */
				.bind(dtpShowFrom.valueProperty().isNull()
				/* No parent at all */
				.or(parentGroundworkActivity.valueProperty().isNull()
						.and(parentHusbandryClass.valueProperty().isNull())
				)
				/* Husbandry class parent with no species parent */
				.or(parentHusbandryClass.valueProperty().isNotNull()
						.and(parentPlantSpecies.valueProperty().isNull())
				/* Neither interval nor single shot */
				).or(fldRepeatInterval.valueProperty().isNull()
						.and(chkSingleShot.selectedProperty().not()
				/* Reminder with no description */
				)).or(fldDescription.textProperty().isEmpty()));
		// If we're not adding an item then enable delete if deletable.
		try {
			// Short-circuit: canDelete() is only queried when editing an existing reminder.
			btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
		} catch (final GNDBException e) {
			PanicHandler.panic(e);
		}
		// If single shot then disable repeating options
		numRepeatQuantifier.disableProperty()
				.bind(chkSingleShot.selectedProperty());
		// In single shot mode the repeat controls are disabled, but their values stay in the bean.
		fldRepeatInterval.disableProperty()
				.bind(chkSingleShot.selectedProperty());
		dtpRepeatUntil.disableProperty()
		.bind(chkSingleShot.selectedProperty());
		// Give initial focus to the husbandry class combo
		Platform.runLater(() -> parentHusbandryClass.requestFocus());
		LOGGER.traceExit(entryMsg);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * uk.co.ixvotro.INotebookLoadable#setLoadSplit(java.util.function.
	 * Consumer)
	 */
	@Override
	public void setLoadSplit(final Consumer<Node> handler) {
		loadSplit = handler;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * uk.co.ixvotro.INotebookLoadable#setClearSplit(java.util.function.
	 * Consumer)
	 */
	@Override
	public void setClearSplit(final Consumer<Node> handler) {
		clearSplit = handler;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * uk.co.ixvotro.INotebookLoadable#setLoadTab(java.util.function.
	 * BiConsumer)
	 */
	@Override
	public void setLoadTab(final BiConsumer<String, Node> handler) {
		loadTab = handler;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * uk.co.ixvotro.INotebookLoadable#setClearTab(java.util.function.
	 * Consumer)
	 */
	@Override
	public void setClearTab(final Consumer<Node> handler) {
		// Cancel, save and a successful delete all close the tab through this handler, so it must
		// be set before any of those buttons are used.
		clearTab = handler;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * uk.co.ixvotro.INotebookLoadable#clearUpOnClose(javafx.event.Event)
	 */
	@Override
	public void clearUpOnClose(final Event evt) {
		// Unless denied
		if (isCancelDenied()) {
			// Consuming the close event keeps the tab open.
			evt.consume();
		} else {
			// We don't want the quantifier spinner changing the bean value
			thisValueBean.repeatQuantifierProperty().unbind();
			// A bound property cannot be set, so the quantifier must be unbound before
			// cancelEdit() can restore its value.
			thisValueBean.cancelEdit();
		}
	}

	/**
	 * Handle editing Show From Date.
	 */
	@FXML
	private void dtpShowFromOnAction(final ActionEvent evt) {
		// Keeps repeat-until no earlier than show-from whenever show-from is chosen.
		LOGGER.traceEntry("dtpShowFromOnAction(): value: {}",
				dtpShowFrom.getValue());
		// See if there's a value
		if (dtpShowFrom.getValue() == null) {
			// A cleared show-from leaves the earlier minimum valid date on repeat-until unchanged.
			return;
		}
		// We don't want repeat until having a date earlier than show from
		dtpRepeatUntil.setMinValidDate(dtpShowFrom.getValue());
		// If repeat until is earlier than show from then move it to show from
		if (dtpRepeatUntil.getValue() != null && dtpRepeatUntil.getValue()
				.isBefore(dtpShowFrom.getValue())) {
			// If show-from moves three days past repeat-until, repeat-until is moved to equal
			// show-from.
			dtpRepeatUntil.setValue(dtpShowFrom.getValue());
		}
	}

	/**
	 * Handle cancel button.
	 *
	 * @param evt
	 *            the action event
	 */
	@FXML
	private void btnCancelOnAction(final ActionEvent evt) {
		final EntryMessage entryMsg = LOGGER.traceEntry("btnCancelOnAction()");
		if (thisValueBean == null) {
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(entryMsg);
			return;
		}
		// Unless denied
		if (isCancelDenied()) {
			return;
		}
		// We don't want the quantifier spinner changing the bean value
		thisValueBean.repeatQuantifierProperty().unbind();
		// Unbind first, otherwise the reset of the quantifier in cancelEdit() would fail on a
		// bound property.
		thisValueBean.cancelEdit();
		// The tab is closed only after the bean has been restored.
		clearTab.accept(this);
		LOGGER.traceExit(entryMsg);
	}

	/**
	 * Check if this editor is allowed to be cancelled.
	 *
	 * @return true if it isn't allowed to be cancelled
	 */
	private boolean isCancelDenied() {
		// The user is asked to confirm only when there are unsaved changes; otherwise cancel is
		// always allowed.
		if (thisValueBean.needSave()) {
			return new NotebookEditorCanceller<ReminderBean>(resources)
					.isCancelDenied(thisValueBean);
		}
		return false;
	}

	/**
	 * Handle delete button.
	 *
	 * @param evt
	 *            the action event
	 */
	@FXML
	private void btnDeleteOnAction(final ActionEvent evt) {
		final EntryMessage entryMsg = LOGGER.traceEntry("btnDeleteOnAction()");
		if (thisValueBean == null) {
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(entryMsg);
			return;
		}
		// See if the delete went ahead
		if (new NotebookBeanDeleter<ReminderBean>(resources,
		// Unbind repeat quantifier from spinner
				() -> {
					// Releases the spinner binding so the bean's quantifier can be changed during
					// the delete.
					thisValueBean.repeatQuantifierProperty().unbind();
				})
		    .deleteItemImpl(thisValueBean)) {
			// Tell editor this item has been deleted
			deletedBeanProperty().setValue(new Object());
			// Close tab
			clearTab.accept(this);
		}
		LOGGER.traceExit(entryMsg);
	}

	/**
	 * Handle save button.
	 *
	 * @param evt
	 *            the action event
	 */
	@FXML
	private void btnSaveOnAction(final ActionEvent evt) {
		final EntryMessage entryMsg = LOGGER.traceEntry("btnSaveOnAction()");
		if (thisValueBean == null) {
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(entryMsg);
			return;
		}
		// We no longer need repeat Quantifier bound to the spinner
		thisValueBean.repeatQuantifierProperty().unbind();
		// Save the object
		try {
			thisValueBean.save();
		} catch (final GNDBException e) {
			PanicHandler.panic(e);
		}
		// Send message to new bean listeners to say we've saved it
		newBeanProperty().setValue(thisValueBean);
		// Close this tab
		clearTab.accept(this);
		LOGGER.traceExit(entryMsg);
	}

	/**
	 * Get property for new bean.
	 *
	 * @return the property
	 */
	SimpleObjectProperty<ReminderBean> newBeanProperty() {
		// Created on first use. Its value is only set on save, so listeners must be attached
		// before then.
		if (newBean == null) {
			newBean = new SimpleObjectProperty<>();
		}
		return newBean;
	}

	/**
	 * Get property for deleted bean.
	 *
	 * @return the property
	 */
	SimpleObjectProperty<Object> deletedBeanProperty() {
		// Each delete sets a new marker object, so listeners react to the change itself, not to
		// the value.
		if (deletedBean == null) {
			deletedBean = new SimpleObjectProperty<>();
		}
		return deletedBean;
	}

}
