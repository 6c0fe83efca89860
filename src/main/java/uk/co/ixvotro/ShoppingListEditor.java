/*
 * Builds a form for creating or editing one shopping list entry held in a ShoppingListBean, loaded
 * from an FXML layout with this object as both root and controller. The constructor fixes the bean
 * and whether a new item is being added, and initialize then binds each control bidirectionally to
 * a bean property. Visibility and enabled state come from bindings, chiefly the isPlantLike flag,
 * which switches between the plant species/variety pickers and the product name/detail pickers.
 * The save, delete and cancel handlers act on the bean, publish the outcome through the lazily
 * created newBean and deletedBean properties, and close the tab through clearTab, which must be
 * set before any of them runs.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;
import org.apache.logging.log4j.util.Supplier;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.ShoppingListBean;
import uk.co.ixvotro.spi.GNDBException;

public final class ShoppingListEditor extends GridPane implements INotebookLoadable {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The bean every control is bound to: the caller's bean when editing, or a fresh one when
	 * adding.
	 */
	private final ShoppingListBean thisValueBean;
	private Consumer<Node> loadSplit;
	private Consumer<Node> clearSplit;
	private BiConsumer<String, Node> loadTab;
	private Consumer<Node> clearTab;
	private SimpleObjectProperty<ShoppingListBean> newBean;
	/**
	 * True only when the constructor received a null bean; Delete is kept disabled in that case.
	 */
	private final boolean addingItem;
	private SimpleObjectProperty<Object> deletedBean;
	/**
	 * Whether the chosen category is plant-like. It starts false, is reseeded in initialize and
	 * recomputed on each category action, and the picker bindings depend on it.
	 */
	private final SimpleBooleanProperty isPlantLike = new SimpleBooleanProperty(this, "Plant like", false);

	@FXML
	private ResourceBundle resources;

	@FXML
	private Button btnSave;

	@FXML
	private Button btnDelete;

	@FXML
	private ProductCategoryCombo cmbProductCategory;

	@FXML
	private ProductBrandCombo cmbProductBrand;

	@FXML
	private Label lblPlantSpecies;

	@FXML
	private PlantSpeciesCombo cmbPlantSpecies;

	@FXML
	private Label lblPlantVariety;

	@FXML
	private PlantVarietyCombo cmbPlantVariety;

	@FXML
	private Label lblProductName;

	@FXML
	private ProductNameCombo cmbProductName;

	@FXML
	private Label lblProductDetail;

	@FXML
	private ProductDetailCombo cmbProductDetail;

	@FXML
	private TextField fldNonspecificItem;

	@FXML
	private TableView<CommentBean> tbvComment;

	@FXML
	private TableColumn<CommentBean, CommentBean> tbvCommentDate;

	@FXML
	private TableColumn<CommentBean, String> tbvCommentText;

	ShoppingListEditor() {
		this(null);
	}

	/**
	 * A null bean means a new item is being added.
	 */
	ShoppingListEditor(ShoppingListBean bean) {

		if (bean != null) {
			thisValueBean = bean;
		} else {
			thisValueBean = new ShoppingListBean();
		}
		thisValueBean.setSaveRequired(true);
		this.addingItem = (bean == null);

		LOGGER.debug("constructor: after beans, before FXML loader");

		// load injects the @FXML fields, including resources from the notebook bundle, and calls
		// initialize before returning, so thisValueBean and addingItem must already be set above.
		FXMLLoader fxmlLoader = new FXMLLoader(
				getClass().getResource("/fxml/ShoppingListEditor.fxml"), ResourceBundle.getBundle("notebook"));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);

		try {
			fxmlLoader.load();
		} catch (IOException exception) {
			// An unreadable layout is rethrown unchecked, so construction fails instead of
			// yielding an empty pane.
			throw new RuntimeException(exception);
		}
	}

	@FXML
	private void initialize() {
		final EntryMessage logEntryMessage = LOGGER.traceEntry("initialize()");

		// Sets up the comment table for this bean, which is why the save-required flag is set
		// again just after.
		new EditorCommentTableHandler<ShoppingListBean>(resources).constructCommentTable(tbvComment, tbvCommentDate,
				tbvCommentText, thisValueBean);

		// set initial true after load comments
		thisValueBean.setSaveRequired(true);

		cmbProductCategory.valueProperty().bindBidirectional(thisValueBean.productCategoryProperty());
		cmbProductCategory.setDisable(!addingItem);
		// With no category the editor starts in product mode, so species and variety are hidden.
		isPlantLike.set(thisValueBean.hasProductCategory()
				? thisValueBean.productCategoryProperty().get().isPlantLike()
				: false);

		cmbProductBrand.valueProperty().bindBidirectional(thisValueBean.productBrandProperty());

		cmbPlantSpecies.valueProperty().bindBidirectional(thisValueBean.plantSpeciesProperty());
		cmbPlantSpecies.setDisable(!addingItem);
		cmbPlantSpecies.visibleProperty().bind(isPlantLike);
		lblPlantSpecies.visibleProperty().bind(cmbPlantSpecies.visibleProperty());

		cmbPlantVariety.valueProperty().bindBidirectional(thisValueBean.plantVarietyProperty());
		// The variety list follows whichever species is currently selected.
		cmbPlantVariety.plantSpeciesProperty().bind(cmbPlantSpecies.valueProperty());
		cmbPlantVariety.setDisable(!addingItem);
		cmbPlantVariety.visibleProperty().bind(isPlantLike);
		lblPlantVariety.visibleProperty().bind(cmbPlantVariety.visibleProperty());

		// cascaded name and detail lists
		cmbProductName.productCategoryProperty().bind(thisValueBean.productCategoryProperty());
		LOGGER.debug("thisValueBean: {}", thisValueBean);
		LOGGER.debug("thisValueBean.nameProperty: {}", thisValueBean.nameProperty());
		cmbProductName.valueProperty().bindBidirectional(thisValueBean.nameProperty());
		cmbProductName.visibleProperty().bind(isPlantLike.not());
		cmbProductName.setDisable(!addingItem);
		lblProductName.visibleProperty().bind(cmbProductName.visibleProperty());
		cmbProductDetail.productCategoryProperty().bind(thisValueBean.productCategoryProperty());
		cmbProductDetail.productNameProperty().bind(thisValueBean.nameProperty());
		cmbProductDetail.valueProperty().bindBidirectional(thisValueBean.nameDetailProperty());
		cmbProductDetail.visibleProperty().bind(isPlantLike.not());
		cmbProductDetail.setDisable(!addingItem);
		lblProductDetail.visibleProperty().bind(cmbProductDetail.visibleProperty());

		fldNonspecificItem.textProperty().bindBidirectional(thisValueBean.nonspecificItemProperty());
		fldNonspecificItem.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));
		fldNonspecificItem.setDisable(thisValueBean.hasProductCategory());

		// disables
		cmbProductCategory.disableProperty().bind(thisValueBean.nonspecificItemProperty().isNotNull()
				.and(thisValueBean.nonspecificItemProperty().isNotEmpty()));
		// These disable bindings take over from the setDisable calls above. Brand needs a
		// category, species needs a plant-like category, and name and detail need a category that
		// is not plant-like.
		cmbProductBrand.disableProperty().bind(thisValueBean.hasProductCategoryProperty().not());
		cmbPlantSpecies.disableProperty().bind(isPlantLike.not());
		// Example: a plant-like category with no species chosen keeps variety disabled until a
		// species is picked.
		cmbPlantVariety.disableProperty().bind(isPlantLike.not().or(thisValueBean.hasPlantSpeciesProperty().not()));
		cmbProductName.disableProperty().bind(thisValueBean.hasProductCategoryProperty().not().or(isPlantLike));
		// Detail also waits for a name, because its list is cascaded from the chosen name.
		cmbProductDetail.disableProperty().bind(thisValueBean.hasProductCategoryProperty().not().or(isPlantLike)
				.or(thisValueBean.nameProperty().isEmpty()));
		// A category and a non-specific item exclude each other: choosing a category locks this
		// field, and typing text here locks the category through the binding above.
		fldNonspecificItem.disableProperty().bind(thisValueBean.hasProductCategoryProperty());

		try {
			// canDelete may fail with GNDBException, which is handed to the panic handler.
			btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
		} catch (GNDBException exception) {
			PanicHandler.panic(exception);
		}

		// Save is enabled when either a category and a non-empty name are set, or the non-specific
		// item holds text. Example: a category chosen but an empty name and no item text leaves
		// Save disabled.
		btnSave.disableProperty().bind(thisValueBean.hasProductCategoryProperty()
				.and(thisValueBean.nameProperty().isNotEmpty())
				.or(thisValueBean.nonspecificItemProperty().isNotNull()
						.and(thisValueBean.nonspecificItemProperty().isNotEmpty()))
				.not());

		// Queued on the FX thread so the request runs after the current construction work has
		// finished.
		Platform.runLater(() -> cmbProductCategory.requestFocus());

		LOGGER.traceExit(logEntryMessage);
	}

	@Override
	public void setLoadSplit(Consumer<Node> loadSplit) {
		this.loadSplit = loadSplit;
	}

	/**
	 * A cleared category yields false. The new flag flips visibility and enabled state through the
	 * bindings set in initialize.
	 */
	@FXML
	private void parentCategoryOnAction(ActionEvent event) {
		final EntryMessage logEntryMessage = LOGGER.traceEntry("parentCategoryOnAction()");
		isPlantLike.set(
				(cmbProductCategory.valueProperty() != null && cmbProductCategory.valueProperty().get() != null)
						? cmbProductCategory.valueProperty().get().isPlantLike()
						: false);
		LOGGER.traceExit(logEntryMessage);

	}

	/**
	 * Discards the edits and closes the tab, unless the cancel is denied.
	 */
	@FXML
	private void btnCancelOnAction(ActionEvent event) {
		final EntryMessage logEntryMessage = LOGGER.traceEntry("btnCancelOnAction()");
		if (thisValueBean == null) {
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(logEntryMessage);
			return;
		}
		if (isCancelDenied()) {
			return;
		}
		thisValueBean.cancelEdit();
		clearTab.accept(this);
		LOGGER.traceExit(logEntryMessage);
	}

	/**
	 * The canceller is consulted only when the bean reports unsaved changes; with nothing to save,
	 * cancelling always goes ahead.
	 */
	private boolean isCancelDenied() {
		if (thisValueBean.needSave()) {
			return new NotebookEditorCanceller<>(resources).isCancelDenied(thisValueBean);
		} else {
			return false;
		}

	}

	/**
	 * On a successful delete a new Object is stored, so deletedBean changes value on every delete
	 * and its listeners fire each time.
	 */
	@FXML
	private void btnDeleteOnAction(ActionEvent event) {
		final EntryMessage logEntryMessage = LOGGER.traceEntry("btnDeleteOnAction()");
		if (thisValueBean == null) {
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(logEntryMessage);
			return;
		}
		if (new NotebookBeanDeleter<>(resources).deleteItemImpl(thisValueBean)) {
			deletedBeanProperty().setValue(new Object());
			clearTab.accept(this);
		}
		LOGGER.traceExit(logEntryMessage);
	}

	/**
	 * Publishes the bean through newBean after save so that listeners receive the stored item,
	 * then closes the tab.
	 */
	@FXML
	private void btnSaveOnAction(ActionEvent event) {
		final EntryMessage logEntryMessage = LOGGER.traceEntry("btnSaveOnAction()");
		if (thisValueBean == null) {
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(logEntryMessage);
			return;
		}
		try {
			thisValueBean.save();
		} catch (GNDBException exception) {
			PanicHandler.panic(exception);
		}

		// tell listener about the saved item
		newBeanProperty().setValue(thisValueBean);

		clearTab.accept(this);
		LOGGER.traceExit(logEntryMessage);
	}

	@Override
	public void setLoadTab(BiConsumer<String, Node> loadTab) {
		this.loadTab = loadTab;
	}

	/**
	 * Created on first request, so a listener can attach before any save.
	 */
	SimpleObjectProperty<ShoppingListBean> newBeanProperty() {
		if (newBean == null) {
			newBean = new SimpleObjectProperty<>();
		}
		return newBean;
	}

	@Override
	public void setClearSplit(Consumer<Node> clearSplit) {
		this.clearSplit = clearSplit;
	}

	@Override
	public void setClearTab(Consumer<Node> clearTab) {
		this.clearTab = clearTab;
	}

	/**
	 * Lazily created like newBean; only the change matters, not the value.
	 */
	SimpleObjectProperty<Object> deletedBeanProperty() {
		if (deletedBean == null) {
			deletedBean = new SimpleObjectProperty<>();
		}
		return deletedBean;
	}

	/**
	 * Consuming the event stops the close from going ahead when the cancel is denied; otherwise
	 * the bean's edits are discarded.
	 */
	@Override
	public void clearUpOnClose(Event event) {
		if (isCancelDenied()) {
			event.consume();
		} else {
			thisValueBean.cancelEdit();
		}
	}

}
