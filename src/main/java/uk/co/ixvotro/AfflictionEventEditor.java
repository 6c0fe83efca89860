/*
 * Provides a form for creating or editing one AfflictionEventBean. A new event can start blank, or
 * it can be seeded from a parent notebook bean as a new storyline entry. In that case the parent's
 * plant species, plant variety and location are copied into the new bean, and the parent's date
 * becomes the earliest allowed date. initialize combines that date with the limits from
 * EditorDateRangeChecker to set the date picker's valid range, binds the controls to the bean, and
 * locks species and variety when the event belongs to a storyline. Saving needs only a date and an
 * affliction. Save, delete and cancel notify listeners and then hand this node to clearTab.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.time.LocalDate;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.AfflictionEventBean;
import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.GroundworkBean;
import uk.co.ixvotro.fxbean.HusbandryBean;
import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.fxbean.PurchaseItemBean;
import uk.co.ixvotro.spi.GNDBException;

public final class AfflictionEventEditor extends GridPane implements INotebookLoadable {

	private static final Logger LOGGER = LogManager.getLogger();

	private final AfflictionEventBean thisValueBean;
	/**
	 * When true, the species and variety combos are disabled in initialize().
	 */
	private final boolean newStorylineEntry;
	private Consumer<Node> loadSplit;
	private Consumer<Node> clearSplit;
	private BiConsumer<String, Node> loadTab;
	private Consumer<Node> clearTab;
	private SimpleObjectProperty<AfflictionEventBean> newBean;

	/**
	 * LocalDate.MIN can never be after the checker's minimum, so it narrows the date range only
	 * when a parent constructor sets it.
	 */
	private LocalDate earliestDate = LocalDate.MIN;
	private final boolean addingItem;
	private SimpleObjectProperty<Object> deletedBean;

	@FXML
	private ResourceBundle resources;

	@FXML
	private Button btnSave;

	@FXML
	private Button btnDelete;

	@FXML
	private SafeDatePicker dtpDate;

	@FXML
	private AfflictionCombo parentAffliction;

	@FXML
	private PlantSpeciesCombo parentPlantSpecies;

	@FXML
	private PlantVarietyCombo parentPlantVariety;

	@FXML
	private LocationCombo parentLocation;

	@FXML
	private TextField fldQuantity;

	@FXML
	private TextField fldSeverity;

	@FXML
	private TableView<CommentBean> tbvComment;

	@FXML
	private TableColumn<CommentBean, CommentBean> tbvCommentDate;

	@FXML
	private TableColumn<CommentBean, String> tbvCommentText;

	AfflictionEventEditor() {
		this(null);
	}
	
	/**
	 * Builds a fresh bean and fills it from the parent according to the parent's runtime type,
	 * using a pattern-matching switch.
	 */
	AfflictionEventEditor(INotebookBean parent, final boolean newStorylineEntry) {
		LOGGER.debug("INotebookBean constructor");
		addingItem = true;
		this.newStorylineEntry = true;

		thisValueBean = new AfflictionEventBean();

		// Because of the explicit null case, a null parent raises IllegalArgumentException rather
		// than NullPointerException.
		switch (parent) {
		case null:
			LOGGER.debug("null");
			throw new IllegalArgumentException("parent must not be null");
		// For a husbandry parent the species is copied without a check, while the variety is
		// copied only when the parent has one.
		case HusbandryBean parentHusbandryBean:
			LOGGER.debug("Husbandry: {}", parentHusbandryBean);
			thisValueBean.setPlantSpecies(parentHusbandryBean.getPlantSpecies());
			if (parentHusbandryBean.hasPlantVariety()) {
				thisValueBean.setPlantVariety(parentHusbandryBean.getPlantVariety());
			}
			thisValueBean.setLocation(parentHusbandryBean.getLocation());
			earliestDate = parentHusbandryBean.getDate();
			break;
		// For affliction-event and groundwork parents the variety is copied only inside the
		// species check, so a variety is never set without a species.
		case AfflictionEventBean parentAfflictionEventBean:
			LOGGER.debug("Affliction event: {}", parentAfflictionEventBean);
			if (parentAfflictionEventBean.hasPlantSpecies()) {
				thisValueBean.setPlantSpecies(parentAfflictionEventBean.getPlantSpecies());
				if (parentAfflictionEventBean.hasPlantVariety()) {
					thisValueBean.setPlantVariety(parentAfflictionEventBean.getPlantVariety());
				}
			}
			thisValueBean.setLocation(parentAfflictionEventBean.getLocation());
			earliestDate = parentAfflictionEventBean.getDate();
			break;
		case GroundworkBean parentGroundworkBean:
			LOGGER.debug("Groundwork: {}", parentGroundworkBean);
			if (parentGroundworkBean.hasPlantSpecies()) {
				thisValueBean.setPlantSpecies(parentGroundworkBean.getPlantSpecies());
				if (parentGroundworkBean.hasPlantVariety()) {
					thisValueBean.setPlantVariety(parentGroundworkBean.getPlantVariety());
				}
			}
			thisValueBean.setLocation(parentGroundworkBean.getLocation());
			earliestDate = parentGroundworkBean.getDate();
			break;
		case PurchaseItemBean parentPurchaseItemBean:
			LOGGER.debug("Purchase Item: {}", parentPurchaseItemBean);
			if (!(parentPurchaseItemBean.getProductCategory().isPlantLike())) {
				return;
			}

			// For a purchase item the location is not copied; the earliest date comes from the
			// enclosing purchase rather than from the item itself.
			thisValueBean.setPlantSpecies(parentPurchaseItemBean.getPlantSpecies());
			if (parentPurchaseItemBean.hasPlantVariety()) {
				thisValueBean.setPlantVariety(parentPurchaseItemBean.getPlantVariety());
			}

			/*
			 * Note that this relies on the purchase item's purchase inside knowing
			 * its purchase date.
			 */
			earliestDate = parentPurchaseItemBean.getPurchase().getDate();

			break;
		// Any other INotebookBean type is rejected, and the message includes its getType().
		default:
			LOGGER.debug("unknown");
			throw new IllegalArgumentException("unexpected parent type: " + parent.getType());
		}

		// Called last because initialize(), which runs during the load, reads earliestDate,
		// newStorylineEntry and thisValueBean.
		loadForm();
	}

	AfflictionEventEditor(final AfflictionEventBean afflictionEventBean) {
		this.thisValueBean = (afflictionEventBean == null ? new AfflictionEventBean() : afflictionEventBean);
		// As in the parent constructor, a null argument means a new blank item, but without any
		// earliest-date limit or storyline lock.
		this.addingItem = (afflictionEventBean == null);
		this.newStorylineEntry = false;

		loadForm();
	}

	private void loadForm() {
		// load() injects the @FXML fields and invokes initialize(); an IOException is rethrown
		// unchecked.
		final FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/AfflictionEventEditor.fxml"), ResourceBundle.getBundle("notebook"));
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
		new EditorCommentTableHandler<AfflictionEventBean>(resources).constructCommentTable(tbvComment, tbvCommentDate, tbvCommentText, thisValueBean);

		/*
		 * Initialize the editable information.
		 */
		thisValueBean.setSaveRequired(true);
		dtpDate.valueProperty().bindBidirectional(thisValueBean.dateProperty());
		// For example, a checker minimum of 2020-03-01 and a parent date of 2021-05-10 give a
		// minDate of 2021-05-10; with no parent, minDate stays at the checker's value.
		final var cdrc = new EditorDateRangeChecker(thisValueBean);
		var minDate = cdrc.getMinDate();
		// The lower limit for the event date is the later of the parent's date
		// and the checker's minimum date.
		if (earliestDate.isAfter(minDate)) {
			minDate = earliestDate;
		}
		var maxDate = cdrc.getMaxDate();
		LOGGER.debug("minDate: {}, maxDate: {}", minDate, maxDate);
		// Makes the date required and limits it to minDate through maxDate; each setter returns
		// the picker, which allows the chain.
		dtpDate.setMandatory()
			.setMinValidDate(minDate)
			.setMaxValidDate(maxDate);
		parentAffliction.valueProperty().bindBidirectional(thisValueBean.afflictionProperty());
		parentPlantSpecies.valueProperty().bindBidirectional(thisValueBean.plantSpeciesProperty());
		parentPlantVariety.valueProperty().bindBidirectional(thisValueBean.plantVarietyProperty());
		// A one-way binding, so the variety combo always follows the species currently selected.
		parentPlantVariety.plantSpeciesProperty().bind(parentPlantSpecies.valueProperty());


		if (newStorylineEntry) {
			/*
			 * If this is a new storyline entry, then allowing changes to PlantSpecies
			 * and PlantVariety could create a confused storyline, so we lock them off.
			 */
			LOGGER.trace("newStorylineEntry: locking off PlantSpecies/Variety");
			parentPlantSpecies.setDisable(true);
			parentPlantVariety.setDisable(true);
		}

		try {
			/*
			 * If we're in an existing storyline, don't allow these two to be
			 * changed.
			 */
			if (!addingItem) {
				// An existing event already linked to an earlier or later event keeps its species
				// and variety; a GNDBException from these lookups goes to PanicHandler.
				if (thisValueBean.hasAncestor() || thisValueBean.hasDescendant()) {
					LOGGER.trace("in a story line: locking off PlantSpecies/Variety");
					parentPlantSpecies.setDisable(true);
					parentPlantVariety.setDisable(true);
				}
			}
		} catch (final GNDBException e) {
			PanicHandler.panic(e);
		}

		parentLocation.valueProperty().bindBidirectional(thisValueBean.locationProperty());
		// Quantity and severity are free text capped at 255 characters and play no part in
		// enabling save.
		fldQuantity.textProperty().bindBidirectional(thisValueBean.quantityProperty());
		fldQuantity.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));
		fldSeverity.textProperty().bindBidirectional(thisValueBean.severityProperty());
		fldSeverity.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));

		// Save is enabled only once both a date and an affliction are chosen; location, quantity
		// and severity may stay empty.
		btnSave.disableProperty().bind(
				dtpDate.valueProperty().isNull()
				.or(parentAffliction.valueProperty().isNull())
				);

		/*
		 * General initialization.
		 */
		try {
			// Delete is disabled for new items and for beans that report they cannot be deleted.
			btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
		} catch (final GNDBException e) {
			PanicHandler.panic(e);
		}

		/*
		 * Set the initial focus state.
		 */
		Platform.runLater(() -> {
			// Deferred with runLater so focus is requested after initialize has finished building
			// the form.
			dtpDate.requestFocus();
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
	 * Consuming the event keeps the tab open when the user declines to discard unsaved changes.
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
	 * Prompts only when the bean needs saving; true means cancelling is refused.
	 */
	private boolean isCancelDenied() {
		if (thisValueBean.needSave()) {
			return (new NotebookEditorCanceller<AfflictionEventBean>(resources).isCancelDenied(thisValueBean));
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

		// Listeners are notified and the tab is cleared only when the deleter reports that the
		// deletion happened.
		if (new NotebookBeanDeleter<AfflictionEventBean>(resources).deleteItemImpl(thisValueBean)) {
			// Each delete sets a distinct Object, so change listeners fire every time.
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

		// Publishes the saved bean to any listener on newBean before the tab is cleared.
		newBeanProperty().setValue(thisValueBean);
		clearTab.accept(this);

		LOGGER.traceExit(em);
	}

	// Properties

	SimpleObjectProperty<AfflictionEventBean> newBeanProperty() {
		// Created lazily; the same instance is returned on every later call.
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
