package uk.co.ixvotro;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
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
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;
import javafx.util.converter.BigDecimalStringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.AfflictionEventBean;
import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.GroundworkActivityBean;
import uk.co.ixvotro.fxbean.GroundworkBean;
import uk.co.ixvotro.fxbean.HusbandryBean;
import uk.co.ixvotro.fxbean.HusbandryClassBean;
import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.fxbean.ProductBean;
import uk.co.ixvotro.fxbean.ProductBrandBean;
import uk.co.ixvotro.fxbean.ProductCategoryBean;
import uk.co.ixvotro.fxbean.PurchaseBean;
import uk.co.ixvotro.fxbean.PurchaseItemBean;
import uk.co.ixvotro.fxbean.ReminderBean;
import uk.co.ixvotro.fxbean.RetailerBean;
import uk.co.ixvotro.fxbean.ShoppingListBean;
import uk.co.ixvotro.fxbean.ToDoListBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.SimpleMoney;
import uk.co.ixvotro.util.SimpleMoneyStringConverter;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Acts as a tab in the host window: the host hands in its split and tab callbacks through the
 * INotebookLoadable setters, and the editor reports its outcome back through newBeanProperty and
 * deletedBeanProperty.
 */
final class PurchaseEditor extends GridPane implements INotebookLoadable {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * The purchase under edit; a new, unsaved PurchaseBean when no bean was passed in. Every line
	 * item's parentRetailerProperty is bound to this bean's retailer.
	 */
	private final PurchaseBean thisValueBean;
	private Consumer<Node> loadSplit;
	private Consumer<Node> clearSplit;
	/**
	 * Opens a node in a new tab under a title; used for the descendants story line and for the
	 * child husbandry, groundwork and affliction editors. It is called without a null check, so
	 * the host must set it before those menu items are used.
	 */
	private BiConsumer<String, Node> loadTab;
	/**
	 * Closes this editor's tab; called after a successful save, cancel or delete, so the host must
	 * set it before any of those buttons is pressed.
	 */
	private Consumer<Node> clearTab;
	/**
	 * Created lazily by newBeanProperty; save sets it to the saved purchase, which is how
	 * listeners learn of the result.
	 */
	private SimpleObjectProperty<PurchaseBean> newBean;
	/**
	 * True only when the editor was opened with no purchase. While true the purchase has no stored
	 * identity, so new items are linked to it only at save, deletes act on the grid alone, and the
	 * child-editor menu actions do nothing.
	 */
	private final boolean addingItem;
	/**
	 * Set to a fresh Object after a successful delete; the value carries no data and only serves
	 * to fire change listeners.
	 */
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
	private RetailerCombo parentRetailer;

	@FXML
	private TextField numTotalPrice;

	@FXML
	private TextField fldOrderNo;

	@FXML
	private TextField fldInvoiceNo;

	@FXML
	private SafeDatePicker dtpDeliveryDate;

	@FXML
	private TableView<CommentBean> tbvComment;

	@FXML
	private TableColumn<CommentBean, CommentBean> tbvCommentDate;

	@FXML
	private TableColumn<CommentBean, String> tbvCommentText;

	@FXML
	private TableView<PIentry> tbvItems;

	@FXML
	private TableColumn<PIentry, ProductBrandBean> tbvPIProductBrand;

	@FXML
	private TableColumn<PIentry, ProductCategoryBean> tbvPIProductCategory;

	@FXML
	private TableColumn<PIentry, String> tbvPIProductName;

	@FXML
	private TableColumn<PIentry, String> tbvPIProductDetail;

	@FXML
	private TableColumn<PIentry, String> tbvPIProductSKU;

	@FXML
	private TableColumn<PIentry, BigDecimal> tbvPIQuantity;

	@FXML
	private TableColumn<PIentry, String> tbvPIUnit;

	@FXML
	private TableColumn<PIentry, SimpleMoney> tbvPIItemCost;

	@FXML
	private TableColumn<PIentry, HusbandryClassBean> tbvPIWatchForHusbandry;

	@FXML
	private TableColumn<PIentry, GroundworkActivityBean> tbvPIWatchForGroundwork;

	@FXML
	private TableColumn<PIentry, LocalDate> tbvPIWatchForAfter;

	@FXML
	private TableColumn<PIentry, PIentry> tbvPIComment;

	@FXML
	private MenuItem ctxmnuDelete;

	@FXML
	private MenuItem ctxmnuTopHistory;

	@FXML
	private MenuItem ctxmnuDescendants;

	@FXML
	private TreeTableView<ProductTreeBean> tbvProducts;

	@FXML
	private TreeTableColumn<ProductTreeBean, String> tbvProdProductBrand;

	@FXML
	private TreeTableColumn<ProductTreeBean, String> tbvProdProductName;

	@FXML
	private TreeTableColumn<ProductTreeBean, String> tbvProdProductDetail;

	@FXML
	private TreeTableColumn<ProductTreeBean, String> tbvProdProductDescription;

	@FXML
	private TreeTableColumn<ProductTreeBean, ProductTreeBean> tbvProdComment;

	@FXML
	private MenuItem ctxmnuProdCopyToPU;

	@FXML
	private TableView<ShoppingListBean> tblShoppingList;

	@FXML
	private TableColumn<ShoppingListBean, ProductCategoryBean> tbvShopProductCategory;

	@FXML
	private TableColumn<ShoppingListBean, ProductBrandBean> tbvShopProductBrand;

	@FXML
	private TableColumn<ShoppingListBean, String> tbvShopProductName;

	@FXML
	private TableColumn<ShoppingListBean, String> tbvShopProductDetail;

	@FXML
	private TableColumn<ShoppingListBean, String> tbvShopNonSpecific;

	@FXML
	private TableColumn<ShoppingListBean, ShoppingListBean> tbvShopComment;

	@FXML
	private MenuItem ctxmnuShopMarkDelete;

	@FXML
	private MenuItem ctxmnuShopNoDelete;

	@FXML
	private MenuItem ctxmnuShopCopyToPU;
	/**
	 * First brand of the selected retailer, applied as the default or actual brand of items
	 * created here. Within this class only retailerChanged sets this field and useOwnBrand.
	 */
	ProductBrandBean ownBrand = null;
	boolean useOwnBrand = false;
	/**
	 * Shopping list entry key to whether that entry is deleted when the purchase is saved. A
	 * missing key reads as false through getOrDefault. An explicit false, stored by the no-delete
	 * menu item, survives later copies because addSLItoPU uses putIfAbsent.
	 */
	private final Map<Integer, Boolean> shopForDelete = new HashMap<>();
	/**
	 * Product key to the key of the shopping list entry it was copied from, so deleting the copied
	 * item can unmark that entry. A second copy of the same product overwrites the earlier
	 * mapping.
	 */
	private final Map<Integer, Integer> prodFromShop = new HashMap<>();

	/**
	 * Listens to the trailing blank row's isReady property. The first non-null change, true or
	 * false, keeps that row as a real item and appends a fresh blank row, then moves this same
	 * listener from the old row to the new one, so each blank row triggers at most once.
	 */
	private final ChangeListener<Boolean> purchaseItemAdder = new ChangeListener<Boolean>() {

		@Override
		public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
			LOGGER.debug("purchaseItemAdder: newVal: {}", newValue);
			// A null new value is ignored and the listener stays on this row.
			if (newValue == null) {
				return;
			}

			PurchaseItemBean newPI = new PurchaseItemBean();
			// An existing purchase can be linked at once; a new one has no stored identity yet and
			// is linked to its items in btnSaveOnAction.
			if (!addingItem) {
				newPI.setPurchase(thisValueBean);
			}
			// The binding keeps the item's retailer in step with any later change of the
			// purchase's retailer.
			newPI.parentRetailerProperty.bind(thisValueBean.retailerProperty());
			if (useOwnBrand) {
				newPI.setDefaultProductBrand(ownBrand);
			}
			// Inside the anonymous class, this refers to the listener object, which is the same
			// object as purchaseItemAdder, so the new blank row gets the identical listener.
			newPI.isReadyProperty().addListener(this);
			newPI.setSaveRequired(true);
			tbvItems.getItems().add(new PIentry(newPI));
			// The old row stays in the grid, so without this removal each further readiness change
			// on it would append yet another blank row.
			observable.removeListener(purchaseItemAdder);
		}

	};

	/**
	 * Keeps ownBrand and useOwnBrand in line with the retailer chosen in the combo, which is bound
	 * both ways to the purchase's retailer.
	 */
	private final ChangeListener<RetailerBean> retailerChanged = new ChangeListener<RetailerBean>() {

		@Override
		public void changed(ObservableValue<? extends RetailerBean> observable, RetailerBean oldValue,
				RetailerBean newValue) {
			LOGGER.debug("retailerChanged: newVal: {}", newValue);
			// No retailer means no own brand; both fields are reset.
			if (newValue == null) {
				useOwnBrand = false;
				ownBrand = null;
				return;
			}

			try {
				List<ProductBrandBean> brands = newValue.getProductBrand();
				LOGGER.debug("retailerChanged: brands: {}", brands);
				// A retailer with no brands leaves the previous ownBrand and useOwnBrand
				// untouched; otherwise the first brand in the list is used.
				if (!brands.isEmpty()) {
					useOwnBrand = true;
					ownBrand = brands.getFirst();
				}
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}

			// Every row, including the trailing blank row, gets the new default brand.
			if (useOwnBrand) {
				for (PIentry pie: tbvItems.getItems()) {
					pie.pib.setDefaultProductBrand(ownBrand);
				}
			}
		}

	};

	/**
	 * New Purchase
	 */
	PurchaseEditor() {
		// Delegates with a null bean, so addingItem is true and a fresh PurchaseBean is edited.
		this((PurchaseBean) null);
	}

	/**
	 * New Purchase from a specific Retailer
	 *
	 * @param bean The Retailer to seed the new Purchase
	 */
	PurchaseEditor(RetailerBean bean) {
		// Runs after FXML loading and initialize have finished, so the retailer set here reaches
		// the combo through the two-way binding and fires retailerChanged, which sets up the own
		// brand.
		this((PurchaseBean) null);
		thisValueBean.setRetailer(bean);
	}

	/**
	 * Edit existing Purchase
	 *
	 * @param bean the Purchase to edit; {@code null} implies new Purchase
	 */
	PurchaseEditor(PurchaseBean bean) {
		// Both final fields must be assigned before loader.load(), because loading calls
		// initialize, which reads them.
		thisValueBean = (bean != null ? bean : new PurchaseBean());
		addingItem = (bean == null ? true : false);

		// With this object as both root and controller, its @FXML fields are injected and
		// initialize runs during load().
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/PurchaseEditor.fxml"),
				ResourceBundle.getBundle("notebook"));
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException ex) {
			// A missing or unreadable FXML file is rethrown unchecked, so construction fails
			// instead of yielding an empty pane.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Called by FXMLLoader after injection. It configures the comment table and every grid column,
	 * loads the stored items and appends the blank row, builds the product tree and shopping list,
	 * and then binds the form fields to the purchase bean. The retailer listener is attached after
	 * the two-way binding, so the initial copy of the purchase's retailer into the combo does not
	 * fire it.
	 */
	@FXML
	private void initialize() {
		EntryMessage msg = LOGGER.traceEntry("initialize()");

		new EditorCommentTableHandler<PurchaseBean>(resources).constructCommentTable(tbvComment, tbvCommentDate,
				tbvCommentText, thisValueBean);
		thisValueBean.setSaveRequired(true);

		tbvPIProductCategory.setCellValueFactory(cellData -> cellData.getValue().pib.productCategoryProperty());
		// Category may be chosen only on items that are not yet stored; a stored item keeps its
		// category.
		tbvPIProductCategory
				.setCellFactory(cellColumn -> new NotebookDropDownCellType<PIentry, ProductCategoryBean, ProductCategoryCombo>(
						(item, changedValue) -> new ProductCategoryCombo(changedValue), ProductCategoryBean::getName) {
					@Override
					protected boolean mayEdit(PIentry item, ProductCategoryBean changedValue) {
						if (item != null && item.pib.isNew()) {
							return true;
						} else {
							return false;
						}
					}
				});

		tbvPIProductBrand.setCellValueFactory(cellData -> cellData.getValue().pib.productBrandProperty());
		// Brand becomes editable once the item has a category. The display function maps a null
		// brand to an empty string, since rows can start without one.
		tbvPIProductBrand
				.setCellFactory(cellColumn -> new NotebookDropDownCellType<PIentry, ProductBrandBean, ProductBrandCombo>(
						(item, changedValue) -> new ProductBrandCombo(changedValue),
						changedValue -> (changedValue != null ? changedValue.getName() : "")) {
					@Override
					protected boolean mayEdit(PIentry item, ProductBrandBean changedValue) {
						if (item == null) {
							return false;
						} else if (!item.pib.hasProductCategory()) {
							return false;
						} else {
							return true;
						}
					}
				});

		tbvPIProductName.setCellValueFactory(cellValue -> cellValue.getValue().pib.nameProperty());
		// Product name cell: editable only after a category is chosen and only while the item has
		// no descendant entries. A store error while checking descendants panics and then allows
		// editing.
		tbvPIProductName.setCellFactory(cellColumn -> new NotebookEditCellType<PIentry, String>() {
			@Override
			protected boolean mayEdit(PIentry item, String changedValue) {
				// if it doesn't have a category; no
				if (item == null) {
					return false;
				} else if (!item.pib.hasProductCategory()) {
					return false;
				}

				// if it has descendants it can't be modified
				try {
					if (!item.pib.hasDescendant()) {
						return true;
					} else {
						return false;
					}
				} catch (GNDBException e) {
					PanicHandler.panic(e);
					return true;
				}
			}

			@Override
			void updateViewMode(PIentry rowItem, String cellItem) {
				LOGGER.debug("tbvPIProductName: updateViewMode(): rowItem: {}, cellItem: {}", rowItem, cellItem);
				// Cells are reused, so both text and graphic are cleared before either is set.
				setGraphic(null);
				setText(null);

				// A null name gives an empty cell and no editor, even while editing.
				if (cellItem == null) {
					return;
				}

				if (isEditing() && mayEdit(rowItem, cellItem)) {
					VBox valueBox = new VBox();

					// Plant-like categories name the product by plant species; other categories
					// pick from the product names of the same category.
					if (rowItem.pib.getProductCategory().isPlantLike()) {
						PlantSpeciesCombo plantBox = new PlantSpeciesCombo(rowItem.pib.getPlantSpecies());
						plantBox.setEditable(true);
						plantBox.setMandatory(true);
						plantBox.setOnAction((ActionEvent event) -> {
							LOGGER.debug("plant species: setOnAction: selection: {}",
									plantBox.getSelectionModel().getSelectedItem());

							// in case event called when box cleared, but will have feed
							// through once valid selection made, so just ignore
							if (plantBox.getValue() == null) {
								return;
							}

							rowItem.pib.setPlantSpecies(plantBox.getValue());
							// The commit uses the name the bean reports after the species is set,
							// not the combo's own value.
							commitEdit(rowItem.pib.getName());
						});
						valueBox.getChildren().add(plantBox);

					} else {
						ProductNameCombo nameBox = new ProductNameCombo(rowItem.pib.getProductCategory());
						nameBox.setEditable(true);
						nameBox.setMandatory(true);
						nameBox.setOnAction((ActionEvent event) -> {
							LOGGER.debug("NOT plant species: setOnAction: selection: {}",
									nameBox.getSelectionModel().getSelectedItem());

							rowItem.pib.setName(nameBox.getValue());
							commitEdit(rowItem.pib.getName());
						});
						valueBox.getChildren().add(nameBox);
					}

					setGraphic(valueBox);

				} else {
					setText(cellItem);
				}
			}
		});

		tbvPIProductDetail.setCellValueFactory(cellValue -> cellValue.getValue().pib.nameDetailProperty());
		// Detail cell: same rules as the name cell, but it also requires a non-blank name.
		tbvPIProductDetail.setCellFactory(cellColumn -> new NotebookEditCellType<PIentry, String>() {
			@Override
			protected boolean mayEdit(PIentry item, String changedValue) {
				// if it doesn't have a category or name; no
				if (item == null) {
					return false;
				} else if (!item.pib.hasProductCategory()) {
					return false;
				} else if (item.pib.nameProperty().getValue() == null || item.pib.nameProperty().getValue().isBlank()) {
					return false;
				}

				// if it has descendants it can't be modified
				try {
					if (!item.pib.hasDescendant()) {
						return true;
					} else {
						return false;
					}
				} catch (GNDBException e) {
					PanicHandler.panic(e);
					return true;
				}
			}

			@Override
			void updateViewMode(PIentry rowItem, String cellItem) {
				LOGGER.traceEntry("tbvPIProductDetail: updateViewMode(): rowItem: {}, cellItem: {}", rowItem, cellItem);
				setGraphic(null);
				setText(null);

				if (cellItem == null) {
					return;
				}

				if (isEditing() && mayEdit(rowItem, cellItem)) {
					VBox valueBox = new VBox();

					// For plants the detail is a variety, so the combo is scoped by the item's
					// species; otherwise the detail combo is scoped by category and product.
					if (rowItem.pib.productCategoryProperty().get().isPlantLike()) {
						PlantVarietyCombo varietyBox = new PlantVarietyCombo(rowItem.pib.getPlantSpecies(),
								rowItem.pib.getPlantVariety());
						varietyBox.setEditable(true);
						varietyBox.setOnAction((ActionEvent event) -> {
							LOGGER.debug("plant variety: setOnAction: selection: {}",
									varietyBox.getSelectionModel().getSelectedItem());

							rowItem.pib.setPlantVariety(varietyBox.getValue());
							// As with the name, the bean's detail value after setting the variety
							// is what gets committed.
							commitEdit(rowItem.pib.getNameDetail());
						});
						valueBox.getChildren().add(varietyBox);

					} else {
						ProductDetailCombo detailBox = new ProductDetailCombo(rowItem.pib.getProductCategory(),
								rowItem.pib.getProduct());
						detailBox.setEditable(true);
						detailBox.setOnAction((ActionEvent event) -> {
							LOGGER.debug("NOT plant species: setOnAction: selection: {}",
									detailBox.getSelectionModel().getSelectedItem());

							LOGGER.debug(
									"NOT plant species: setOnAction: just BEFORE settting value in rowItem.productBean");

							rowItem.pib.setNameDetail(detailBox.getValue());
							LOGGER.debug(
									"NOT plant species: setOnAction: just AFTER settting value in rowItem.productBean");

							commitEdit(rowItem.pib.getNameDetail());
							LOGGER.debug("NOT plant species: setOnAction: just AFTER commitEdit");
						});
						valueBox.getChildren().add(detailBox);
					}

					setGraphic(valueBox);

				} else {
					setText(cellItem);
				}
			}
		});

		// SKU, quantity, unit and cost use plain text cells; quantity parses through
		// BigDecimalStringConverter and cost through SimpleMoneyStringConverter.
		tbvPIProductSKU.setCellValueFactory(cellValue -> cellValue.getValue().pib.skuProperty());
		tbvPIProductSKU.setCellFactory(cellColumn -> new TextFieldTableCellTabOut<PIentry, String>());

		tbvPIQuantity.setCellValueFactory(cellValue -> cellValue.getValue().pib.quantityProperty());
		tbvPIQuantity.setCellFactory(
				cellColumn -> new TextFieldTableCellTabOut<PIentry, BigDecimal>(new BigDecimalStringConverter()));

		tbvPIUnit.setCellValueFactory(cellValue -> cellValue.getValue().pib.unitProperty());
		tbvPIUnit.setCellFactory(cellColumn -> new TextFieldTableCellTabOut<PIentry, String>());

		tbvPIItemCost.setCellValueFactory(cellValue -> cellValue.getValue().pib.itemPriceProperty());
		tbvPIItemCost.setCellFactory(
				cellColumn -> new TextFieldTableCellTabOut<PIentry, SimpleMoney>(new SimpleMoneyStringConverter()));

		// Husbandry watch action, held only on the PIentry until save turns it into a reminder or
		// to-do.
		tbvPIWatchForHusbandry.setCellValueFactory(cellData -> cellData.getValue().watchActionHusbandry);
		tbvPIWatchForHusbandry.setCellFactory(cellColumn -> new NotebookDropDownCellType<PIentry, HusbandryClassBean,
				HusbandryClassCombo>((item, changedValue) -> new HusbandryClassCombo(changedValue),
				cellValue -> cellValue.getName()) {
			// An action may be picked on any item of a plant-like category, but once a stored item
			// has an action it is fixed; new items may change theirs freely.
			@Override
			protected boolean mayEdit(PIentry item, HusbandryClassBean changedValue) {
				if (item == null) { // sanity
					return false;
				} else if (item.watchActionHusbandry.get() != null && !item.pib.isNew()) { // only populate if empty, unless new
					return false;
				} else if (!item.pib.getProductCategory().isPlantLike()) { // only for plants
					return false;
				} else {
					return true;
				}
			}

			// Runs after the commit, so watchActionHusbandry already holds the new choice when it
			// is read below.
			@Override
			protected void onActionPostCommit(PIentry item, HusbandryClassBean changedValue) {
				LOGGER.debug("onActionExtra(): rowItem: {}, cellItem: {}", item, changedValue);

				if (item == null) {
					return;
				}

				// an action gets a date; no action, no date
				if (item.watchActionHusbandry.get() != null) {
					item.watchDate.set(LocalDate.now());
				} else {
					item.watchDate.set(null);
				}
			}
		});

		// Groundwork watch action, the counterpart of the husbandry column for items whose
		// category is not plant-like, so through these cells an item can only get the kind of
		// action that matches its category.
		tbvPIWatchForGroundwork.setCellValueFactory(data -> data.getValue().watchActionGroundwork);
		tbvPIWatchForGroundwork.setCellFactory(cellColumn -> new NotebookDropDownCellType<PIentry,
				GroundworkActivityBean, GroundworkActivityCombo>(
						(item, changedValue) -> new GroundworkActivityCombo(changedValue),
						cellValue -> cellValue.getName()) {
			@Override
			protected boolean mayEdit(PIentry item, GroundworkActivityBean changedValue) {
				if (item == null) { // sanity
					return false;
				} else if (item.watchActionGroundwork.get() != null && !item.pib.isNew()) { // only populate if empty, unless new
					return false;
				} else if (item.pib.getProductCategory().isPlantLike()) { // not for plants
					return false;
				} else {
					return true;
				}
			}

			// Same post-commit rule as the husbandry column: the date follows the groundwork
			// choice.
			@Override
			protected void onActionPostCommit(PIentry item, GroundworkActivityBean changedValue) {
				LOGGER.debug("onActionExtra(): rowItem: {}, cellItem: {}", item, changedValue);

				if (item == null) {
					return;
				}

				// an action gets a date; no action, no date
				if (item.watchActionGroundwork.get() != null) {
					item.watchDate.set(LocalDate.now());
				} else {
					item.watchDate.set(null);
				}

			}
		});

		// The watch date decides at save whether a reminder or a to-do is written.
		tbvPIWatchForAfter.setCellValueFactory(data -> data.getValue().watchDate);
		tbvPIWatchForAfter.setCellFactory(cellColumn -> new NotebookDateCellType<PIentry>(false) {
			// A date may be set only on rows whose watch data may still change and that have an
			// action; save ignores rows without an action, so a lone date would be lost.
			@Override
			protected boolean mayEdit(PIentry item, LocalDate changedValue) {
				if (item == null) { // sanity
					return false;
				} else if (!(item.pib.isNew() || item.watchAllowed)) { // only if still modifiable
					return false;
				} else if (item.watchActionGroundwork.get() == null && item.watchActionHusbandry.get() == null) {
					// only allow if we have an action to record
					return false;
				} else {
					return true;
				}
			}
		});

		// The comment cell receives the whole PIentry, which implements INotebookBean by
		// delegating to its item, so comments are read and changed on the PurchaseItemBean.
		tbvPIComment.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue()));
		tbvPIComment.setCellFactory(cellColumn -> new EditorCommentTableCell<>(resources));

		// now load beans
		// NB! each PI's parentRetailerProperty is bound to the Purchase's retailer
		try {
			tbvItems.getItems().clear();
			// For each stored item, the first to-do and then the first reminder supply the watch
			// action; a reminder, when present, overrides the to-do and alone supplies the date.
			// For example an item with to-do action A and a reminder with action B shown from some
			// date appears as B with that date.
			for (PurchaseItemBean pib : thisValueBean.getPurchaseItem()) {
				LOGGER.debug("building PI list: pib: {}", pib);
				HusbandryClassBean hcb = null;
				GroundworkActivityBean gwa = null;
				LocalDate after = null;

				ObservableList<ToDoListBean> todoitems = pib.getToDoList();
				LOGGER.debug("watchfor todo: {}", todoitems);
				if (!todoitems.isEmpty()) {
					hcb = todoitems.get(0).getHusbandryClass();
					gwa = todoitems.get(0).getGroundworkActivity();
				}

				ObservableList<ReminderBean> reminders = pib.getReminder();
				LOGGER.debug("watchfor reminder: {}", reminders);
				if (!reminders.isEmpty()) {
					hcb = reminders.get(0).getHusbandryClass();
					gwa = reminders.get(0).getGroundworkActivity();
					after = reminders.get(0).getShowFrom();
				}

				pib.setSaveRequired(true);
				pib.parentRetailerProperty.bind(thisValueBean.retailerProperty());

				// A stored item that already has a watch action gets watchAllowed false, which
				// locks its watch cells and keeps save from writing a second to-do or reminder for
				// it.
				PIentry pie = new PIentry(pib, hcb, gwa, after);
				LOGGER.debug("After PIentry creation: pie: {}", pie.pib);
				tbvItems.getItems().add(pie);
			}
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}

		// add blank record as indication of where to add data
		PurchaseItemBean blankItem = new PurchaseItemBean();
		// The trailing blank row is built like any new item but carries purchaseItemAdder; save,
		// the cancel check and the copy paths all treat the last row as this row.
		if (!addingItem) {
			blankItem.setPurchase(thisValueBean);
		}
		blankItem.parentRetailerProperty.bind(thisValueBean.retailerProperty());
		if (useOwnBrand) {
			blankItem.setDefaultProductBrand(ownBrand);
		}
		blankItem.setSaveRequired(true);
		blankItem.isReadyProperty().addListener(purchaseItemAdder);
		tbvItems.getItems().add(new PIentry(blankItem));
		tbvItems.setColumnResizePolicy(NotebookResizer.using(tbvItems));

		// Tree rows hold a ProductTreeBean wrapping either a category or a product, and the same
		// columns show both kinds.
		tbvProdProductBrand.setCellValueFactory(features -> features.getValue().getValue().productBrandProperty());
		tbvProdProductName.setCellValueFactory(features -> features.getValue().getValue().nameProperty());
		tbvProdProductDetail.setCellValueFactory(features -> features.getValue().getValue().nameDetail_1Property());
		tbvProdProductDescription
				.setCellValueFactory(features -> features.getValue().getValue().descriptionProperty());
		tbvProdProductDescription.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());

		tbvProdComment.setCellValueFactory(features -> features.getValue().valueProperty());
		tbvProdComment.setCellFactory(cellColumn -> new ProductTreeCommentCell(resources));

		// Multiple selection lets several products be copied or dragged in one go.
		tbvProducts.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		tbvProducts.setRowFactory(treeTable -> new ProdListTableRow());
		// Must run before the width calculation below, which reads the root set here.
		loadProductTree();

		// based on first level only (cf. base categories)
		TreeItem<ProductTreeBean> root = tbvProducts.getRoot();
		ObservableList<TreeItem<ProductTreeBean>> cats = root.getChildren();
		// Widens the name column to the widest of the header and the top-level category names plus
		// 30 pixels, only when there are between 1 and 49 categories. For example a header of 60
		// pixels and categories of 80 and 120 give a width of 150.
		if (!(cats.isEmpty() || cats.size() >= 50)) {
			Text nameText = new Text(tbvProdProductName.getText());
			double maxNamePix = nameText.getLayoutBounds().getWidth();
			for (TreeItem<ProductTreeBean> cat : cats) {
				nameText = new Text(cat.getValue().nameProperty().getValue());
				double textPix = nameText.getLayoutBounds().getWidth();
				if (textPix > maxNamePix) {
					maxNamePix = textPix;
				}
			}

			tbvProdProductName.setPrefWidth(maxNamePix + 30);
		}

		tbvProducts.setColumnResizePolicy(NotebookResizer.using(tbvProducts));
		// Default sort: name, then detail, then brand.
		tbvProducts.getSortOrder().addAll(tbvProdProductName, tbvProdProductDetail, tbvProdProductBrand);

		tbvShopProductCategory.setCellValueFactory(cellData -> cellData.getValue().productCategoryProperty());
		tbvShopProductCategory.setCellFactory(
				cellColumn -> new NotebookDropDownCellType<ShoppingListBean, ProductCategoryBean, ProductCategoryCombo>(
						null, cellValue -> cellValue.getName()) {
				});

		tbvShopProductBrand.setCellValueFactory(cellData -> cellData.getValue().productBrandProperty());
		tbvShopProductBrand.setCellFactory(
				cellColumn -> new NotebookDropDownCellType<ShoppingListBean, ProductBrandBean, ProductBrandCombo>(null,
						cellValue -> cellValue.getName()) {
				});

		tbvShopProductName.setCellValueFactory(data -> data.getValue().nameProperty());
		tbvShopProductDetail.setCellValueFactory(data -> data.getValue().nameDetailProperty());
		tbvShopNonSpecific.setCellValueFactory(data -> data.getValue().nonspecificItemProperty());

		tbvShopComment.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue()));
		tbvShopComment.setCellFactory(cellColumn -> new EditorCommentTableCell<>(resources));

		tblShoppingList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		try {
			tblShoppingList.getItems().setAll(ShoppingListBean.fetchAll());
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}
		tblShoppingList.setColumnResizePolicy(NotebookResizer.using(tblShoppingList));
		tblShoppingList.setRowFactory(listTable -> new ShopListTableRow());

		// core bindings
		dtpDate.setConverter(null);
		dtpDate.valueProperty().bindBidirectional(thisValueBean.dateProperty());
		dtpDate.setMandatory();

		parentRetailer.valueProperty().bindBidirectional(thisValueBean.retailerProperty());
		// Attached after the two-way binding so the initial copy of the purchase's retailer into
		// the combo does not fire it; only later changes do, including setRetailer from the
		// retailer constructor.
		parentRetailer.valueProperty().addListener(retailerChanged);
		numTotalPrice.textProperty().bindBidirectional(thisValueBean.totalPriceProperty(),
				new SimpleMoneyStringConverter());
		numTotalPrice.setTextFormatter(new TextFormatter<>(new SimpleMoneyStringConverter(),
				thisValueBean.getTotalPrice()));
		fldOrderNo.textProperty().bindBidirectional(thisValueBean.orderNoProperty());
		fldInvoiceNo.textProperty().bindBidirectional(thisValueBean.invoiceNoProperty());
		dtpDeliveryDate.valueProperty().bindBidirectional(thisValueBean.deliveryDateProperty());
		dtpDeliveryDate.setConverter(null);

		// bindings to control I/O
		if (addingItem) {
			dtpDeliveryDate.setMinValidDate(LocalDate.now());
		} else {
			dtpDeliveryDate.setMinValidDate(dtpDate.getValue());
		}

		// Save stays disabled while either the date or the retailer is empty.
		btnSave.disableProperty()
				.bind(dtpDate.valueProperty().isNull().or(parentRetailer.valueProperty().isNull()));

		// buttons
		try {
			// Delete is off for a purchase not yet stored and for one the store says may not be
			// deleted.
			btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}
		// Deferred to a later pass of the FX event loop, so focus is requested after the current
		// setup work has finished.
		Platform.runLater(() -> {
			parentRetailer.requestFocus();
		});
		LOGGER.traceExit(msg);
	}

	/**
	 * Builds a two-level tree under a root without a value: one node per category, each holding
	 * that category's products. On a fetch failure the empty list assigned beforehand is what the
	 * loop sees if panic returns.
	 */
	private void loadProductTree() {
		EntryMessage msg = LOGGER.traceEntry("loadProductTree()");

		TreeItem<ProductTreeBean> root = new TreeItem<>();

		ObservableList<ProductCategoryBean> categories = FXCollections.emptyObservableList();
		try {
			categories = ProductCategoryBean.fetchAll();
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}
		for (ProductCategoryBean category : categories) {
			TreeItem<ProductTreeBean> catNode = new TreeItem<>(new ProductTreeBean(category));
			root.getChildren().add(catNode);

			ObservableList<ProductBean> products = FXCollections.emptyObservableList();
			try {
				products = ProductBean.fetchAll(category);
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
			for (ProductBean product : products) {
				TreeItem<ProductTreeBean> prodNode = new TreeItem<>(new ProductTreeBean(product));
				catNode.getChildren().add(prodNode);
			}
		}

		tbvProducts.setRoot(root);

		LOGGER.traceExit(msg);
	}

	@Override
	public void setLoadSplit(Consumer<Node> loadSplit) {
		this.loadSplit = loadSplit;
	}

	@Override
	public void setClearSplit(Consumer<Node> clearSplit) {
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

	/**
	 * Called when the tab is being closed; consuming the event keeps the tab open when the user
	 * declines to discard unsaved changes.
	 */
	@Override
	public void clearUpOnClose(Event closingEvent) {
		if (isCancelDenied()) {
			closingEvent.consume();
			return;
		}

		thisValueBean.cancelEdit();
	}

	/**
	 * Keeps the delivery date's lower bound equal to the purchase date; a cleared date leaves the
	 * previous bound in place.
	 */
	@FXML
	private void dtpDateOnAction(ActionEvent event) {
		LOGGER.traceEntry("dtpDateOnAction(): value: {}", dtpDate.getValue());

		if (dtpDate.getValue() == null) {
			return;
		}

		dtpDeliveryDate.setMinValidDate(dtpDate.getValue());
	}

	/**
	 * Runs as the item context menu is shown and sets each entry for the selected row. Delete is
	 * always allowed for new items or a new purchase; otherwise the store decides.
	 */
	@FXML
	private void ctxmnuTopOnAction(WindowEvent event) {
		EntryMessage msg = LOGGER.traceEntry("ctxmnuTopOnAction()");

		PIentry pie = tbvItems.getSelectionModel().getSelectedItem();
		PurchaseItemBean bean = pie.pib;
		if (bean == null) {
			LOGGER.debug("no item selected in Table");
			return;
		}

		boolean delAllowed = true;
		if (!addingItem && !bean.isNew()) {
			try {
				delAllowed = bean.canDelete();
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
		}
		ctxmnuDelete.setDisable(!delAllowed);
		if (addingItem) {
			ctxmnuTopHistory.setDisable(true);
		}
		try {
			ctxmnuDescendants.setDisable(!bean.hasDescendant());
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}
		LOGGER.traceExit(msg);
	}

	/**
	 * Deletes the selected item after confirmation. A stored item of a stored purchase is removed
	 * from the store at once, not at save. Rows without a product, such as the blank row, stay in
	 * the grid with their category cleared.
	 */
	@FXML
	private void ctxmnuDeleteOnAction(ActionEvent event) {
		EntryMessage msg = LOGGER.traceEntry("ctxmnuDeleteOnAction()");

		PIentry pie = tbvItems.getSelectionModel().getSelectedItem();
		PurchaseItemBean bean = pie.pib;
		if (bean == null) {
			return;
		}

		// if not adding then must check...
		if (!addingItem && !bean.isNew()) {
			boolean delAllowed = false;
			try {
				delAllowed = bean.canDelete();
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
			if (!delAllowed) {
				return;
			}
		}

		Alert a = new Alert(Alert.AlertType.CONFIRMATION, resources.getString("alert.confirmdelete"), ButtonType.NO,
				ButtonType.YES);
		Optional<ButtonType> result = a.showAndWait();
		LOGGER.debug("after delete dialog: result:{}, result.get:{}", result, result.get());
		if (result.isPresent() && result.get() == ButtonType.YES) {
			LOGGER.debug("after delete confirmed");

			if (!addingItem && !bean.isNew()) {
				try {
					bean.delete();
				} catch (GNDBException e) {
					PanicHandler.panic(e);
				}
			}
			if (bean.getProduct() == null) {
				bean.setProductCategory(null);
			} else {
				Integer key = bean.getProduct().getKey();
				// If the item came from a shopping entry still marked for deletion, the mark and
				// the mapping are removed so saving keeps that entry; the refresh restyles its
				// row.
				if (prodFromShop.containsKey(key)) {
					if (shopForDelete.getOrDefault(prodFromShop.get(key), false)) {
						shopForDelete.remove(prodFromShop.get(key));
						prodFromShop.remove(key);
						tblShoppingList.refresh();
					}
				}

				tbvItems.getItems().remove(pie);
			}
			// Detaches the item from the purchase's retailer once the user has removed it.
			bean.parentRetailerProperty.unbind();
		}

		LOGGER.traceExit(msg);
	}

	/**
	 * Shows the selected item's descendants as a story line in a new tab. Each node is converted
	 * to a DiaryBean according to its entry type; types not listed in the switch map to null.
	 */
	@FXML
	private void ctxmnuDescendantsOnAction(ActionEvent event) {
		EntryMessage msg = LOGGER.traceEntry("ctxmnuDescendantsOnAction()");

		PIentry pie = tbvItems.getSelectionModel().getSelectedItem();
		PurchaseItemBean bean = pie.pib;
		if (bean == null) {
			return;
		}

		boolean descendants = false;
		try {
			descendants = bean.hasDescendant();
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}
		if (!descendants) {
			return;
		}

		StoryLineTree<? extends INotebookBean> support = StoryLineTree.emptyTree();
		try {
			support = bean.getDescendants();
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}
		StoryLineTree<DiaryBean> adapted = support.copyTree(iNbBean -> {
			LOGGER.debug("copying: {}", iNbBean);
			DiaryBean entry = null;
			switch (iNbBean.getType()) {
				case PURCHASEITEM:
					entry = DiaryBean.from((PurchaseItemBean) iNbBean);
					break;

				case HUSBANDRY:
					entry = DiaryBean.from((HusbandryBean) iNbBean);
					break;

				case AFFLICTIONEVENT:
					entry = DiaryBean.from((AfflictionEventBean) iNbBean);
					break;

				case GROUNDWORK:
					entry = DiaryBean.from((GroundworkBean) iNbBean);
					break;

				default:
					break;
			}

			return entry;
		});

		StoryLineTab tab = new StoryLineTab();
		loadTab.accept(resources.getString("tab.descendants"), tab);
		tab.setHistory(adapted);
		LOGGER.traceExit(msg);
	}

	/**
	 * Opens a husbandry editor seeded from the selected item in a new tab, and once that editor
	 * publishes a new husbandry entry, makes the item its ancestor. Nothing happens for new items
	 * or for a new purchase.
	 */
	@FXML
	private void ctxmnuDescendantHusbandryOnAction(ActionEvent event) {
		EntryMessage msg = LOGGER.traceEntry("ctxmnuNewHusbandryOnAction()");

		PIentry pie = tbvItems.getSelectionModel().getSelectedItem();
		PurchaseItemBean bean = pie.pib;
		if (bean == null) {
			return;
		}

		if (!addingItem && !bean.isNew()) {
			HusbandryEditor editor = new HusbandryEditor(bean, true);
			loadTab.accept(resources.getString("tab.husbandry"), editor);

			LOGGER.debug("ctxmnuDescendantHusbandryOnAction(): after pop-up");
			editor.newBeanProperty().addListener((prop, oldValue, newValue) -> {
				LOGGER.debug("ctxmnuDescendantHusbandryOnAction(): newBean listener: newVal: {}", newValue);
				try {
					newValue.setAncestor(bean);
				} catch (GNDBException e) {
					PanicHandler.panic(e);
				}
			});
			LOGGER.traceExit(msg);
		}
	}

	/**
	 * Same pattern as ctxmnuDescendantHusbandryOnAction, for a groundwork entry.
	 */
	@FXML
	private void ctxmnuDescendantGroundworkOnAction(ActionEvent event) {
		EntryMessage msg = LOGGER.traceEntry("ctxmnuDescendantGroundworkOnAction()");

		PIentry pie = tbvItems.getSelectionModel().getSelectedItem();
		PurchaseItemBean bean = pie.pib;
		if (bean == null) {
			return;
		}

		if (!addingItem && !bean.isNew()) {
			GroundworkEditor editor = new GroundworkEditor(bean, true);
			loadTab.accept(resources.getString("tab.groundwork"), editor);

			LOGGER.debug("ctxmnuDescendantGroundworkOnAction(): after pop-up");
			editor.newBeanProperty().addListener((prop, oldValue, newValue) -> {
				LOGGER.debug("ctxmnuDescendantGroundworkOnAction(): newBean listener: newVal: {}", newValue);
				try {
					newValue.setAncestor(bean);
				} catch (GNDBException e) {
					PanicHandler.panic(e);
				}
			});
			LOGGER.traceExit(msg);
		}
	}

	/**
	 * Same pattern as ctxmnuDescendantHusbandryOnAction, for an affliction event.
	 */
	@FXML
	private void ctxmnuDescendantAfflictionOnAction(ActionEvent event) {
		EntryMessage msg = LOGGER.traceEntry("ctxmnuDescendantAfflictionOnAction()");

		PIentry pie = tbvItems.getSelectionModel().getSelectedItem();
		PurchaseItemBean bean = pie.pib;
		if (bean == null) {
			return;
		}

		if (!addingItem && !bean.isNew()) {
			AfflictionEventEditor editor = new AfflictionEventEditor(bean, true);
			loadTab.accept(resources.getString("tab.affliction"), editor);

			LOGGER.debug("ctxmnuDescendantAfflictionOnAction(): after pop-up");
			editor.newBeanProperty().addListener((prop, oldValue, newValue) -> {
				LOGGER.debug("ctxmnuDescendantAfflictionOnAction(): newBean listener: newVal: {}", newValue);
				try {
					newValue.setAncestor(bean);
				} catch (GNDBException e) {
					PanicHandler.panic(e);
				}
			});
			LOGGER.traceExit(msg);
		}
	}

	/**
	 * Enables copy-to-purchase only if at least one selected entry has a valid product and is not
	 * marked for deletion; the item starts disabled and the loop returns on the first match.
	 */
	@FXML
	private void ctxmnuShopOnShowing(WindowEvent event) {
		LOGGER.traceEntry("ctxmnuShopOnShowing()");
		List<ShoppingListBean> sliList =
				tblShoppingList.getSelectionModel().getSelectedItems();

		ctxmnuShopCopyToPU.setDisable(true);
		for (ShoppingListBean slib : sliList) {
			if (!slib.hasValidProduct()) {
				continue;
			} else if (shopForDelete.getOrDefault(slib.getKey(), false)) {
				continue;
			} else {
				ctxmnuShopCopyToPU.setDisable(false);
				return;
			}
		}
	}

	/**
	 * Marks each selected entry for deletion at save; the refresh reapplies the row style set in
	 * ShopListTableRow.updateItem.
	 */
	@FXML
	private void ctxmnuShopMarkDeleteOnAction(ActionEvent event) {
		LOGGER.traceEntry("ctxmnuShopMarkDeleteOnAction()");

		List<ShoppingListBean> sliList = tblShoppingList.getSelectionModel().getSelectedItems();
		for (ShoppingListBean sli : sliList) {
			shopForDelete.put(sli.getKey(), true);
		}
		tblShoppingList.refresh();
	}

	/**
	 * Stores an explicit false instead of removing the key, so a later copy through addSLItoPU,
	 * which uses putIfAbsent, does not mark the entry again.
	 */
	@FXML
	private void ctxmnuShopNoDeleteOnAction(ActionEvent event) {
		LOGGER.traceEntry("ctxmnuShopNoDeleteOnAction()");

		List<ShoppingListBean> sliList = tblShoppingList.getSelectionModel().getSelectedItems();
		for (ShoppingListBean sli : sliList) {
			shopForDelete.put(sli.getKey(), false);
		}
		tblShoppingList.refresh();
	}

	/**
	 * Copies each selected entry that has a value, a valid product and no delete mark into the
	 * items.
	 */
	@FXML
	private void ctxmnuShopCopyToPUOnAction(ActionEvent event) {
		LOGGER.traceEntry("ctxmnuShopCopyToPU()");

		List<ShoppingListBean> sliList = tblShoppingList.getSelectionModel().getSelectedItems();
		for (ShoppingListBean sli : sliList) {
			if (!sli.get().isPresent()) {
				continue;
			} else if (!sli.hasValidProduct()) {
				continue;
			} else if (shopForDelete.getOrDefault(sli.getValue().get().getKey(), false)) {
				continue;
			} else {
				addSLItoPU(sli);
			}
		}
		tblShoppingList.refresh();
	}

	/**
	 * Enables copy when any selected tree node is a product; a selection of categories alone
	 * leaves it disabled.
	 */
	@FXML
	private void ctxmnuProdOnShowing(WindowEvent event) {
		LOGGER.traceEntry("ctxmnuProdOnShowing");

		ctxmnuProdCopyToPU.setDisable(true);
		if (tbvProducts.getSelectionModel().isEmpty()) {
			return;
		}

		for (TreeItem<ProductTreeBean> node : tbvProducts.getSelectionModel().getSelectedItems()) {
			if (node.getValue().getNodeType() == NotebookEntryType.PRODUCT) {
				ctxmnuProdCopyToPU.setDisable(false);
				return;
			}
		}
	}

	/**
	 * Copies the selected product nodes as new items, the same path a drop from the tree takes.
	 */
	@FXML
	private void ctxmnuProdCopyToPUOnAction(ActionEvent event) {
		LOGGER.traceEntry("ctxmnuProdCopyToPUOnAction()");

		dropProdOnPIs();
		tblShoppingList.refresh();
	}

	/**
	 * Asks before discarding unsaved changes, then cancels edits on the purchase and on every row,
	 * blank row included, and closes the tab.
	 */
	@FXML
	private void btnCancelOnAction(ActionEvent event) {
		EntryMessage msg = LOGGER.traceEntry("btnCancelOnAction()");

		if (thisValueBean == null) {
			LOGGER.debug("PurchaseEditorController: Cancel: Bean is null!");
			throw new IllegalStateException("PurchaseEditorController: Cancel: Bean is null!");
		}

		if (isCancelDenied()) {
			return;
		}

		thisValueBean.cancelEdit();
		for (PIentry pie : tbvItems.getItems()) {
			pie.pib.cancelEdit();
		}

		clearTab.accept(this);
		LOGGER.traceExit(msg);
	}

	/**
	 * True only when something needs saving and the user answers No. A dialog closed without an
	 * answer gives an empty result and so counts as permission to discard.
	 */
	private boolean isCancelDenied() {
		boolean piSaveNeeded = checkPINeedSave();

		if (thisValueBean.needSave() || piSaveNeeded) {
			Alert a = new Alert(Alert.AlertType.CONFIRMATION, resources.getString("alert.confirmquit"), ButtonType.NO,
					ButtonType.YES);
			Optional<ButtonType> result = a.showAndWait();
			LOGGER.debug("after cancel dialog: result:{}, result.get:{}", result, result.orElse(null));
			if (result.isPresent() && result.get() == ButtonType.NO) {
				LOGGER.debug("after quit denied");
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks every row except the last, which is the blank row. With only the blank row present
	 * the sublist is empty and the result is false.
	 */
	private boolean checkPINeedSave() {
		if (tbvItems.getItems().isEmpty()) {
			return false;
		}

		List<PIentry> items = tbvItems.getItems().subList(0, tbvItems.getItems().size() - 1);
		for (PIentry pie : items) {
			if (pie.pib.needSave()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Confirmation and the delete itself are left to NotebookBeanDeleter; only on success is the
	 * deletion signalled and the tab closed.
	 */
	@FXML
	private void btnDeleteOnAction(ActionEvent event) {
		EntryMessage msg = LOGGER.traceEntry("btnDeleteOnAction()");

		if (thisValueBean == null) {
			LOGGER.debug("PurchaseEditorController: Delete: Bean is null!");
			throw new IllegalStateException("PurchaseEditorController: Delete: Bean is null!");
		}

		NotebookBeanDeleter<PurchaseBean> deleter = new NotebookBeanDeleter<>(resources);
		if (deleter.deleteItemImpl(thisValueBean)) {
			deletedBeanProperty().setValue(new Object());
			clearTab.accept(this);
		}

		LOGGER.traceExit(msg);
	}

	/**
	 * Saves in dependency order and returns at the first check that fails, leaving the tab open;
	 * steps already done stay saved.
	 */
	@FXML
	private void btnSaveOnAction(ActionEvent event) {
		EntryMessage msg = LOGGER.traceEntry("btnSaveOnAction(): addingItem: {}", addingItem);

		if (thisValueBean == null) {
			LOGGER.debug("PurchaseEditorController(): Save: Bean is null!");
			return;
		}
		if (!thisValueBean.canSave()) {
			return;
		}

		try {
			// The purchase is saved first so that a new purchase exists before its items are
			// linked to it below.
			thisValueBean.save();
		} catch (GNDBException e1) {
			PanicHandler.panic(e1);
		}
		LOGGER.debug("Save(): after save purchase, thisValueBean: {}", thisValueBean);

		LOGGER.debug("Save(): tbvItems.getItems().size(): {}", tbvItems.getItems().size());
		// Fewer than two rows means only the blank row, so there are no items to save.
		if (tbvItems.getItems().size() < 2) {
			newBeanProperty().setValue(thisValueBean);
			clearTab.accept(this);
			return;
		}

		// Excludes the trailing blank row.
		List<PurchaseItemBean> pibList = tbvItems.getItems().subList(0, tbvItems.getItems().size() - 1).stream()
				.map(pie -> pie.pib)
				.collect(Collectors.toList());
		LOGGER.debug("PurchaseEditor: save(): pibs: {}", pibList);
		if (addingItem) {
			LOGGER.debug("PurchaseEditorController(): Save: setting parent of PIs for new Purchase");
			for (PurchaseItemBean pib : pibList) {
				LOGGER.debug("Save(): setting Purchase for PI: {}", pib);
				pib.setPurchase(thisValueBean);
				LOGGER.debug("Save(): after setting purchase, purchase: {}", pib.getPurchase());
			}
		}

		// Products are checked and saved one by one, so a product that cannot be saved stops the
		// loop after earlier products are already stored.
		for (PurchaseItemBean pib : pibList) {
			LOGGER.debug("PurchaseEditorController(): Save: checking can save Product: {}", pib.getProduct());
			if (!pib.getProduct().canSave()) {
				LOGGER.debug("PurchaseEditorController(): Save: cannot save Product: {}", pib.getProduct());
				return;
			}
			try {
				pib.getProduct().save();
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
		}

		// Every item is checked before any is saved, so one unsaveable item leaves all items
		// unsaved.
		for (PurchaseItemBean pib : pibList) {
			LOGGER.debug("PurchaseEditorController(): Save: checking can save PI: {}", pib);
			if (!pib.canSave()) {
				LOGGER.debug("PurchaseEditorController(): Save: cannot save PI: {}", pib);
				return;
			}
		}
		for (PurchaseItemBean pib : pibList) {
			LOGGER.debug("PurchaseEditorController(): Save: save PI {}", pib);
			try {
				pib.save();
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
		}

		// Only entries marked true are deleted, and only when the store allows it.
		for (ShoppingListBean sli : tblShoppingList.getItems()) {
			if (!shopForDelete.getOrDefault(sli.getKey(), false)) {
				continue;
			}

			try {
				if (sli.canDelete()) {
					sli.delete();
				}
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
		}

		// Watch entries are written only for rows with an action whose watch data was entered in
		// this editor; stored rows with a recorded action have watchAllowed false.
		List<PIentry> pieList = tbvItems.getItems().subList(0, tbvItems.getItems().size() - 1);
		for (PIentry pie : pieList) {
			LOGGER.debug("watch for loop: pie: {}", pie);
			if (pie.watchActionHusbandry.get() == null && pie.watchActionGroundwork.get() == null) {
				continue;
			}
			if (!pie.watchAllowed) {
				continue;
			}

			LocalDate reminder = pie.watchDate.get();
			// A date more than one day ahead gives a reminder shown from that date; a null, past,
			// today or tomorrow date gives a to-do. For example with today the 10th, the 11th
			// gives a to-do and the 12th a reminder.
			if (reminder != null && reminder.isAfter(LocalDate.now().plusDays(1))) {
				// do reminder entry
				ReminderBean bean = new ReminderBean();
				bean.setPurchaseItem(pie.pib);
				bean.setHusbandryClass(pie.watchActionHusbandry.get());
				bean.setGroundworkActivity(pie.watchActionGroundwork.get());
				bean.setPlantSpecies(pie.pib.getPlantSpecies());
				bean.setPlantVariety(pie.pib.getPlantVariety());
				bean.setShowFrom(pie.watchDate.get());
				// The description fills the resource pattern with the product name, the product
				// detail and the purchase date in short localized form; the to-do branch builds
				// the same text.
				bean.setDescription(
						MessageFormat.format(resources.getString("text.purchaseitem.watchfor"),
								pie.pib.getProduct().getName(),
								pie.pib.getProduct().getNameDetail_1(),
								thisValueBean.getDate().format(
										DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT))));
				try {
					bean.save();
				} catch (GNDBException e) {
					PanicHandler.panic(e);
				}

			} else {
				// do todo entry
				ToDoListBean bean = new ToDoListBean();
				bean.setPurchaseItem(pie.pib);
				bean.setHusbandryClass(pie.watchActionHusbandry.get());
				bean.setGroundworkActivity(pie.watchActionGroundwork.get());
				bean.setPlantSpecies(pie.pib.getPlantSpecies());
				bean.setPlantVariety(pie.pib.getPlantVariety());
				bean.setDescription(
						MessageFormat.format(resources.getString("text.purchaseitem.watchfor"),
								pie.pib.getProduct().getName(),
								pie.pib.getProduct().getNameDetail_1(),
								thisValueBean.getDate().format(
										DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT))));
				try {
					bean.save();
				} catch (GNDBException e) {
					PanicHandler.panic(e);
				}
			}
		}

		// The purchase is published before the tab is closed, so listeners see it while this
		// editor is still loaded.
		newBeanProperty().setValue(thisValueBean);
		clearTab.accept(this);

		LOGGER.traceExit(msg);
	}

	/**
	 * Accepts drags whose string starts with one of the prefixes the row drag handlers write;
	 * anything else is refused, and the event is consumed either way.
	 */
	@FXML
	private void tbvItemsOnDragOver(DragEvent event) {

		Dragboard db = event.getDragboard();
		if (db.hasString()) {
			if (db.getString() != null && !db.getString().isEmpty()) {
				if (db.getString().startsWith("tbvProducts:") || db.getString().startsWith("tblShoppingList:")) {
					event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
				}
			}
		}
		event.consume();
	}

	/**
	 * The count after the prefix is not read; the items to add come from the current selection of
	 * the source table.
	 */
	@FXML
	private void tbvItemsOnDragDropped(DragEvent event) {
		LOGGER.traceEntry("tbvItemsOnDragDropped");

		Dragboard db = event.getDragboard();
		boolean success = false;
		if (db.hasString()) {
			if (db.getString() != null && !db.getString().isEmpty()) {
				LOGGER.trace("tbvItemsOnDragDropped: db.getString: {}", db.getString());
				if (db.getString().startsWith("tbvProducts:")) {
					success = true;
					dropProdOnPIs();

				} else if (db.getString().startsWith("tblShoppingList:")) {
					success = true;
					dropShopOnPIs();
				}
			}
		}
		event.setDropCompleted(success);
		event.consume();
	}

	/**
	 * Adds one item per selected product node, with quantity one, inserted before the blank row so
	 * that row stays last; category nodes are skipped.
	 */
	private void dropProdOnPIs() {
		LOGGER.traceEntry("dropProdOnPIs");

		for (TreeItem<ProductTreeBean> node : tbvProducts.getSelectionModel().getSelectedItems()) {
			if (node.getValue().getNodeType() == NotebookEntryType.PRODUCT) {
				PurchaseItemBean pib = new PurchaseItemBean();
				pib.parentRetailerProperty.set(thisValueBean.retailerProperty().get());
				pib.setProduct(node.getValue().getProductBean());
				if (!addingItem) {
					pib.setPurchase(thisValueBean);
				}
				pib.parentRetailerProperty.bind(thisValueBean.retailerProperty());
				pib.setQuantity(BigDecimal.ONE);
				// Fills the brand only when the product did not bring one.
				setOwnBrand(pib);
				tbvItems.getItems().add(tbvItems.getItems().size() - 1,
						new PIentry(pib));
			}
		}
	}

	/**
	 * Same filters as the copy menu item, without its check that the entry has a value.
	 */
	private void dropShopOnPIs() {
		LOGGER.traceEntry("dropShopOnPIs");

		List<ShoppingListBean> sliList = tblShoppingList.getSelectionModel().getSelectedItems();
		for (ShoppingListBean sli : sliList) {
			if (!sli.hasValidProduct()) {
				continue;
			} else if (shopForDelete.getOrDefault(sli.getValue().get().getKey(), false)) {
				continue;
			}
			addSLItoPU(sli);
		}
	}

	/**
	 * Creates an item from a shopping entry's product, inserts it before the blank row and records
	 * the link back to the entry. The entry is marked for deletion unless a mark was already
	 * stored for it.
	 */
	private void addSLItoPU(ShoppingListBean sli) {
		LOGGER.traceEntry("addSLItoPU: sli: {}", sli);
		PurchaseItemBean pib = new PurchaseItemBean();
		pib.parentRetailerProperty.set(thisValueBean.retailerProperty().get());
		if (!addingItem) {
			LOGGER.trace("addSLItoPU: setting purchase");
			pib.setPurchase(thisValueBean);
		}
		pib.setProduct(sli.getProduct());
		LOGGER.trace("addSLItoPU: after setting product: product: {}", sli.getProduct());
		pib.parentRetailerProperty.bind(thisValueBean.retailerProperty());
		pib.setQuantity(BigDecimal.ONE);
		setOwnBrand(pib);
		tbvItems.getItems().add(tbvItems.getItems().size() - 1,
				new PIentry(pib));
		// For example after the no-delete menu item has stored false, copying again keeps false,
		// so save leaves the entry in place.
		shopForDelete.putIfAbsent(sli.getKey(), true);
		prodFromShop.put(sli.getValue().get().getProduct().get().getKey(), sli.getKey());
	}

	/**
	 * Applies the retailer's own brand to an item that has none; an item that already has a brand
	 * is left alone.
	 */
	private void setOwnBrand(PurchaseItemBean pib) {
		if (!pib.hasProductBrand()) {
			if (useOwnBrand) {
				pib.setProductBrand(ownBrand);
			}
		}
	}

	/**
	 * Created on first use so listeners can be attached at any point before save publishes the
	 * purchase.
	 */
	SimpleObjectProperty<PurchaseBean> newBeanProperty() {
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

	/**
	 * Row model of the items grid: the wrapped item plus the watch-for action and date, which
	 * exist only in the editor until save. It implements INotebookBean by delegating to the item
	 * so the generic comment cell can use it.
	 */
	private static class PIentry implements INotebookBean {

		final PurchaseItemBean pib;
		/**
		 * Fixed at construction: true for a new item or for a stored item with no recorded watch
		 * action. For example a stored item whose reminder names an action gets false.
		 */
		final boolean watchAllowed;
		SimpleObjectProperty<HusbandryClassBean> watchActionHusbandry
				= new SimpleObjectProperty<HusbandryClassBean>(this, "watchActionHusbandry", null);
		SimpleObjectProperty<GroundworkActivityBean> watchActionGroundwork
				= new SimpleObjectProperty<GroundworkActivityBean>(this, "watchActionGroundwork", null);
		SimpleObjectProperty<LocalDate> watchDate
				= new SimpleObjectProperty<LocalDate>(this, "watchDate", null);

		PIentry(PurchaseItemBean pib) {
			// Both actions are null here, so watchAllowed is always true for rows built this way.
			this(pib, null, null, null);
		}

		PIentry(PurchaseItemBean pib, HusbandryClassBean hcb, GroundworkActivityBean gwa, LocalDate when) {

			LOGGER.debug("PIentry: constructor: pib: {}", pib);
			this.pib = pib;
			this.watchAllowed = pib.isNew() || (hcb == null && gwa == null);
			this.watchActionHusbandry.setValue(hcb);
			this.watchActionGroundwork.setValue(gwa);
			this.watchDate.setValue(when);
		}

		@Override
		public Integer getKey() {
			return pib.getKey();
		}

		@Override
		public NotebookEntryType getType() {
			return pib.getType();
		}

		@Override
		public boolean sameAs(INotebookBean other) {
			return pib.sameAs(other);
		}

		@Override
		public boolean isNew() {
			return pib.isNew();
		}

		@Override
		public ReadOnlyBooleanProperty isNewProperty() {
			return pib.isNewProperty();
		}

		@Override
		public boolean canDelete() throws GNDBException {
			return pib.canDelete();
		}

		@Override
		public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
			return pib.canDeleteProperty();
		}

		@Override
		public void delete() throws GNDBException {
			// deletion is done on the wrapped PurchaseItemBean
		}

		@Override
		public boolean hasAncestor() throws GNDBException {
			return pib.hasAncestor();
		}

		@Override
		public ReadOnlyBooleanProperty hasAncestorProperty() throws GNDBException {
			return pib.hasAncestorProperty();
		}

		@Override
		public StoryLineTree<? extends INotebookBean> getAncestors() throws GNDBException {
			return pib.getAncestors();
		}

		@Override
		public boolean hasDescendant() throws GNDBException {
			return pib.hasDescendant();
		}

		@Override
		public ReadOnlyBooleanProperty hasDescendantProperty() throws GNDBException {
			return pib.hasDescendantProperty();
		}

		@Override
		public StoryLineTree<? extends INotebookBean> getDescendants() throws GNDBException {
			return pib.getDescendants();
		}

		@Override
		public ObservableList<CommentBean> getComments() {
			return pib.getComments();
		}

		@Override
		public ReadOnlyStringProperty commentTextProperty() {
			return pib.commentTextProperty();
		}

		@Override
		public void addComment(String text) throws GNDBException {
			pib.addComment(text);
		}

		@Override
		public void addComment(CommentBean bean) throws GNDBException {
			LOGGER.debug("PIentry: addComment: {}", bean);
			pib.addComment(bean);
		}

		@Override
		public void changeCommentText(CommentBean comment, String text) throws GNDBException {
			pib.changeCommentText(comment, text);
		}

		@Override
		public void changeCommentDate(CommentBean comment, LocalDate date) throws GNDBException {
			pib.changeCommentDate(comment, date);
		}

		@Override
		public void deleteComment(CommentBean comment) throws GNDBException {
			pib.deleteComment(comment);
		}

		@Override
		public void save() throws GNDBException {
			// the wrapped PurchaseItemBean is saved with the whole purchase
		}

		@Override
		public String toString() {
			return "PIentry wrapping: pib: " + pib + ", hcb: " + watchActionHusbandry.get() + ", gwa: "
					+ watchActionGroundwork.get() + ", after: " + watchDate.get();
		}

	}

	/**
	 * Tree row that starts a copy drag when at least one selected node is a product. The payload
	 * is the prefix the items grid recognises plus the product count, and a snapshot of the row
	 * serves as the drag image.
	 */
	private class ProdListTableRow extends TreeTableRow<ProductTreeBean> {

		ProdListTableRow() {
			setOnDragDetected(event -> {
				if (tbvProducts.getSelectionModel().isEmpty()) {
					event.consume();
					return;
				}

				int count = 0;
				for (TreeItem<ProductTreeBean> node : tbvProducts.getSelectionModel().getSelectedItems()) {
					if (node.getValue().getNodeType() == NotebookEntryType.PRODUCT) {
						count++;
					}
				}
				if (count <= 0) {
					event.consume();
					return;
				}

				Dragboard db = startDragAndDrop(TransferMode.COPY);
				WritableImage image = ProdListTableRow.this.snapshot(null, null);
				db.setDragView(image);
				ClipboardContent clipboard = new ClipboardContent();
				clipboard.putString("tbvProducts:" + count);
				db.setContent(clipboard);

				event.consume();
			});
		}

	}

	/**
	 * Shopping list row: starts a drag of the selected usable entries and shows entries marked for
	 * deletion in the style named in the resource bundle.
	 */
	private class ShopListTableRow extends TableRow<ShoppingListBean> {

		ShopListTableRow() {
			setOnDragDetected(event -> {
				if (tblShoppingList.getSelectionModel().isEmpty()) {
					event.consume();
					return;
				}

				// Counts only entries with a valid product and no delete mark; with none, no drag
				// starts.
				int count = 0;
				for (ShoppingListBean slib : tblShoppingList.getSelectionModel().getSelectedItems()) {
					if (!slib.hasValidProduct()) {
						continue;
					} else if (shopForDelete.getOrDefault(slib.getValue().get().getKey(), false)) {
						continue;
					} else {
						count++;
					}
				}
				if (count <= 0) {
					event.consume();
					return;
				}

				// Copy or move is offered here while the product tree offers copy only; the drop
				// handler treats both alike.
				Dragboard db = startDragAndDrop(TransferMode.COPY_OR_MOVE);
				WritableImage image = ShopListTableRow.this.snapshot(null, null);
				db.setDragView(image);
				ClipboardContent clipboard = new ClipboardContent();
				clipboard.putString("tblShoppingList:" + count);
				db.setContent(clipboard);

				event.consume();
			});

			// When the drop was accepted the list is refreshed, so entries newly marked by
			// addSLItoPU restyle.
			setOnDragDone(event -> {
				if (event.isAccepted()) {
					ShopListTableRow.this.getTableView().refresh();
				}

				event.consume();
			});
		}

		/**
		 * Rows are reused across entries, so the style is set or cleared on every update.
		 */
		@Override
		protected void updateItem(ShoppingListBean slib, boolean empty) {
			super.updateItem(slib, empty);

			setGraphic(null);
			if (empty || getItem() == null) {
				this.setText(null);
				return;
			} else if (slib == null) {
				return;
			}
			// set-up for marked for delete
			int key = slib.getKey();
			if (shopForDelete.getOrDefault(key, false)) {
				this.setStyle(resources.getString("row.purchase.shop.deletestyle"));
			} else {
				this.setStyle("");
			}

		}

	}

}
