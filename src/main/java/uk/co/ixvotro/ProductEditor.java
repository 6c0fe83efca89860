/*
 * Shows a form that edits one product bean: either the bean passed in or a new one, which can take
 * a starting category. The FXML layout is loaded with this object as both root and controller, so
 * initialize runs inside the constructor. It binds each control both ways to the bean's properties
 * and swaps the plain name fields for plant species and variety combos when the category is
 * plant-like. Save, delete and cancel act on the bean, publish results through the newBean and
 * deletedBean properties, then close via the clearTab callback, which the host must set first.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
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

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.ProductBean;
import uk.co.ixvotro.fxbean.ProductCategoryBean;
import uk.co.ixvotro.spi.GNDBException;

public final class ProductEditor extends GridPane implements INotebookLoadable {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Assigned once in the constructor, before the FXML load, because initialize reads it during
	 * that load.
	 */
	private final ProductBean thisValueBean;
	private Consumer<Node> loadSplit, clearSplit;
	private BiConsumer<String, Node> loadTab;
	private Consumer<Node> clearTab;
	private SimpleObjectProperty<ProductBean> newBean;
	/**
	 * True only when no product bean was supplied; it unlocks category, name, name detail,
	 * species, variety and brand, and keeps delete disabled.
	 */
	private final boolean addingItem;
	/**
	 * Created on first use; each deletion stores a fresh Object, so the value always changes and
	 * listeners always fire.
	 */
	private SimpleObjectProperty<Object> deletedBean;
	@FXML
	private ResourceBundle resources;
	@FXML
	private Button btnSave;
	@FXML
	private Button btnDelete;
	@FXML
	private ProductCategoryCombo parentProductCategory;
	@FXML
	private Label lblName;
	@FXML
	private TextField fldName;
	/**
	 * Drives visibility: true shows the species and variety combos and hides the name and
	 * name-detail fields, false does the reverse.
	 */
	private final SimpleBooleanProperty isPlantLike = new SimpleBooleanProperty(this, "Plant like", false);
	@FXML
	private Label lblPlantSpecies;
	@FXML
	private PlantSpeciesCombo parentPlantSpecies;
	@FXML
	private Label lblPlantVariety;
	@FXML
	private PlantVarietyCombo parentPlantVariety;
	@FXML
	private ProductBrandCombo parentProductBrand;
	@FXML
	private Label lblNameDetail_1;
	@FXML
	private TextField fldNameDetail_1;
	@FXML
	private TextField fldDescription;
	@FXML
	private TableView<CommentBean> tbvComment;
	@FXML
	private TableColumn<CommentBean, CommentBean> tbvCommentDate;
	@FXML
	private TableColumn<CommentBean, String> tbvCommentText;

	ProductEditor() {
		this(null, null);
	}

	ProductEditor(final ProductCategoryBean newProductCategoryBean) {
		this(newProductCategoryBean, null);
	}

	ProductEditor(final ProductBean newProductBean) {
		this(null, newProductBean);
	}

	ProductEditor(final ProductCategoryBean newProductCategoryBean, final ProductBean newProductBean) {
		super();

		this.thisValueBean = newProductBean == null ? new ProductBean() : newProductBean;
		// Decided from the argument rather than the bean, since a non-null bean means an existing
		// product is being edited.
		addingItem = newProductBean == null;
		// A new product takes the given category, if any
		if (addingItem && newProductCategoryBean != null) {
			thisValueBean.setProductCategory(newProductCategoryBean);
		}
		// Root and controller must be set before load() so the layout fills this GridPane and the
		// @FXML fields are injected; load() then calls initialize, which needs thisValueBean and
		// addingItem already set.
		final FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/ProductEditor.fxml"),
				ResourceBundle.getBundle("notebook"));
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (final IOException e) {
			// Wrapped as unchecked so the constructors need not declare IOException; a missing or
			// bad layout fails construction outright.
			throw new RuntimeException(e);
		}

	}

	@FXML
	private void initialize() {
		EntryMessage entryMsg = LOGGER.traceEntry("initialize()");
		// The comment table is filled from the bean's own comments and reuses the shared handler
		// for both columns.
		new EditorCommentTableHandler<ProductBean>(resources).constructCommentTable(tbvComment, tbvCommentDate,
				tbvCommentText, thisValueBean);

		/*
		 * Bind to each of the components...
		 */
		thisValueBean.setSaveRequired(true);
		// ALWAYS set up the product category first.
		parentProductCategory.valueProperty().bindBidirectional(thisValueBean.productCategoryProperty());
		/*
		 * Can only alter the product category if it's a new product.
		 */
		parentProductCategory.setDisable(!addingItem);
		// Assumes the bean already has a category: an existing product's own, or for a new one the
		// category given to the constructor, since get() is dereferenced directly.
		isPlantLike.set(thisValueBean.productCategoryProperty().get().isPlantLike());

		fldName.textProperty().bindBidirectional(thisValueBean.nameProperty());
		// Caps typed input at 255 characters; the same cap is applied to name detail and
		// description.
		fldName.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));
		fldName.visibleProperty().bind(isPlantLike.not());
		// Name can only be altered if it's a new item
		fldName.setDisable(!addingItem);

		// The label follows the field's visibility, so both swap together when isPlantLike
		// changes.
		lblName.visibleProperty().bind(fldName.visibleProperty());

		parentPlantSpecies.valueProperty().bindBidirectional(thisValueBean.plantSpeciesProperty());
		parentPlantSpecies.visibleProperty().bind(isPlantLike);
		parentPlantSpecies.setDisable(!addingItem);

		lblPlantSpecies.visibleProperty().bind(parentPlantSpecies.visibleProperty());

		fldNameDetail_1.textProperty().bindBidirectional(thisValueBean.nameDetail_1Property());
		fldNameDetail_1.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));
		fldNameDetail_1.visibleProperty().bind(isPlantLike.not());
		// Name detail can only be altered if it's a new item
		fldNameDetail_1.setDisable(!addingItem);

		lblNameDetail_1.visibleProperty().bind(fldNameDetail_1.visibleProperty());

		parentPlantVariety.valueProperty().bindBidirectional(thisValueBean.plantVarietyProperty());
		// One-way binding, so choosing a species lets the variety combo narrow its choices to that
		// species.
		parentPlantVariety.plantSpeciesProperty().bind(parentPlantSpecies.valueProperty());
		parentPlantVariety.visibleProperty().bind(isPlantLike);
		parentPlantVariety.setDisable(!addingItem);

		lblPlantVariety.visibleProperty().bind(parentPlantVariety.visibleProperty());

		parentProductBrand.valueProperty().bindBidirectional(thisValueBean.productBrandProperty());
		// Brand can only be set for a new item.
		parentProductBrand.setDisable(!addingItem);

		fldDescription.textProperty().bindBidirectional(thisValueBean.descriptionProperty());
		fldDescription.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));

		/*
		 * Before returning the bean, the product category has to be set. Name
		 * has to be set too, and so need to enable or disable the save button
		 * depending on whether those values are set.
		 */
		btnSave.disableProperty().bind(parentProductCategory.valueProperty().isNull()
				.or(fldName.textProperty().isNull().or(fldName.textProperty().isEmpty())));
		// addingItem short-circuits, so canDelete is never asked of an unsaved bean; an existing
		// bean stays deletable only if it reports so.
		try {
			btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
		} catch (final GNDBException caught) {
			// A database failure while checking deletability goes to the shared panic handler
			// rather than leaving the button state unknown.
			PanicHandler.panic(caught);
		}
		/*
		 * 'initial focus' has to be applied in a runlater() block.
		 */
		Platform.runLater(() -> {
			// Run later because focus requests made while the scene is still being built do not
			// take; deselect stops any existing name from being shown selected.
			fldName.requestFocus();
			fldName.deselect();
		});

		LOGGER.traceExit(entryMsg);
	}

	/*
	 * Implementation of INotebookLoadable.
	 */
	@Override
	public void setLoadSplit(final Consumer<Node> value) {
		loadSplit = value;
	}

	@Override
	public void setClearSplit(final Consumer<Node> value) {
		clearSplit = value;
	}

	@Override
	public void setLoadTab(final BiConsumer<String, Node> value) {
		loadTab = value;
	}

	@Override
	public void setClearTab(final Consumer<Node> value) {
		// clearTab is the callback the save, delete and successful cancel handlers use to close
		// this editor.
		clearTab = value;
	}

	@Override
	public void clearUpOnClose(final Event event) {
		// Consuming the close event vetoes the close when the user refuses to discard changes;
		// otherwise cancelEdit reverts the bean before the tab goes.
		if (isCancelDenied()) {
			event.consume();
		} else {
			thisValueBean.cancelEdit();
		}
	}

	/*
	 * Button handlers.
	 */
	@FXML
	private void btnCancelOnAction(final ActionEvent event) {
		EntryMessage entryMsg = LOGGER.traceEntry("btnCancelOnAction()");
		if (thisValueBean == null) {
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(entryMsg);
			return;
		}
		// If there are changes, we need to prompt for discarding them,
		// or not...
		if (isCancelDenied()) {
			return;
		}

		// The bean is reverted before the tab is cleared, so nothing bound to it keeps unsaved
		// edits.
		thisValueBean.cancelEdit();

		clearTab.accept(this);
		LOGGER.traceExit(entryMsg);
	}

	private boolean isCancelDenied() {
		boolean retVal = false;
		// No prompt is shown unless the bean reports unsaved changes; an unchanged bean always
		// allows cancel.
		if (thisValueBean.needSave()) {
			retVal = new NotebookEditorCanceller<ProductBean>(resources).isCancelDenied(thisValueBean);
		}
		return retVal;
	}

	@FXML
	private void btnDeleteOnAction(final ActionEvent event) {
		EntryMessage entryMsg = LOGGER.traceEntry("btnDeleteOnAction()");
		if (thisValueBean == null) {
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(entryMsg);
			return;
		}
		/*
		 * The delete itself handled by deleteItemImpl()
		 */
		boolean deleted = new NotebookBeanDeleter<ProductBean>(resources).deleteItemImpl(thisValueBean);

		// The deleter returns false when the user declines or the delete does not happen; the
		// editor then stays open.
		if (deleted) {
			/*
			 * Signal the deletion to any listeners.
			 *
			 * Note that we don't care about the value in the event handler, it's
			 * just a way of forcing data to go through the property.
			 */
			deletedBeanProperty().setValue(new Object());

			clearTab.accept(this);
		}
		LOGGER.traceExit(entryMsg);
	}

	@FXML
	private void btnSaveOnAction(final ActionEvent event) {
		EntryMessage entryMsg = LOGGER.traceEntry("btnSaveOnAction()");
		if (thisValueBean == null) {
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(entryMsg);
			return;
		}
		try {
			thisValueBean.save();
		} catch (final GNDBException caught) {
			PanicHandler.panic(caught);
		}

		/*
		 * Do this AFTER the save.
		 */
		newBeanProperty().setValue(thisValueBean);
		// Listeners on newBeanProperty have already seen the saved bean by the time the tab is
		// closed.
		clearTab.accept(this);
		LOGGER.traceExit(entryMsg);
	}

	@FXML
	private void parentProductCategoryOnAction(final ActionEvent event) {
		LOGGER.traceEntry("parentProductCategoryOnAction()");
		// With no category chosen the editor falls back to the plain name fields.
		if (parentProductCategory.valueProperty().get() == null) {
			isPlantLike.set(false);
		} else {
			isPlantLike.set(parentProductCategory.valueProperty().get().isPlantLike());
		}
	}

	/**
	 * Created lazily; callers attach listeners here before save, and the saved bean is set only
	 * after save() returns.
	 */
	SimpleObjectProperty<ProductBean> newBeanProperty() {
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
