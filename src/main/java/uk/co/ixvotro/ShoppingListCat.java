/*
 * Builds a JavaFX pane, loaded from an FXML layout for which it is also the controller, that shows
 * the shopping list in an editable table beside a two-level tree of product categories and their
 * products. initialize wires the cell factories, loads every shopping list entry and then appends
 * one blank row. When that blank row's ready flag changes, shoppingListAdder appends a fresh blank
 * row, so code that adds entries inserts them at size() - 1, just before the trailing blank row.
 * Selected product nodes in the tree can be copied into the list by drag-and-drop or by a context
 * menu; each copy is saved at once. Add and change open a ShoppingListEditor through the injected
 * loadTab callback, so setLoadTab must be called before either action is used.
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
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.ProductBean;
import uk.co.ixvotro.fxbean.ProductBrandBean;
import uk.co.ixvotro.fxbean.ProductCategoryBean;
import uk.co.ixvotro.fxbean.PurchaseBean;
import uk.co.ixvotro.fxbean.ShoppingListBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * Implementing INotebookLoadable lets the host hand in the callbacks that place nodes into its
 * split pane or tabs; the setters below only store them.
 */
final class ShoppingListCat extends GridPane implements INotebookLoadable {

	private static final Logger LOGGER = LogManager.getLogger();

	// ----- dependency injection
	private Consumer<Node> loadSplit;
	private Consumer<Node> clearSplit;
	/**
	 * Used by the add and change actions to open the editor in a new tab; it stays null until
	 * setLoadTab is called.
	 */
	private BiConsumer<String, Node> loadTab;
	private Consumer<Node> clearTab;
	// ----- beans to signal other classes
	private SimpleObjectProperty<PurchaseBean> newBean;
	/**
	 * Both signal properties are created lazily by newBeanProperty and deletedBeanProperty, so
	 * they stay null until one of those accessors is first called.
	 */
	private SimpleObjectProperty<Object> deletedBean;

	// ----- FXML-injected UI elements.
	@FXML
	private ResourceBundle resources;
	@FXML
	private Button btnChange;
	@FXML
	private Button btnDelete;
	/**
	 * The last item of this table is expected to be the trailing blank row that shoppingListAdder
	 * maintains.
	 */
	@FXML
	private TableView<ShoppingListBean> tblCatalogue;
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
	private MenuItem ctxmnuDelete;
	/**
	 * The root item has no value; its children hold category beans and their children hold product
	 * beans, as built by loadProductTree.
	 */
	@FXML
	private TreeTableView<ProductTreeBean> tbvProducts;
	@FXML
	private TreeTableColumn<ProductTreeBean, String> tbvProdProductBrand;
	@FXML
	private TreeTableColumn<ProductTreeBean, String> tbvProdProductName;
	@FXML
	private TreeTableColumn<ProductTreeBean, String> tbvProdProductDetail_1;
	@FXML
	private TreeTableColumn<ProductTreeBean, String> tbvProdProductDescription;
	@FXML
	private TreeTableColumn<ProductTreeBean, ProductTreeBean> tbvProdComment;
	@FXML
	private MenuItem ctxmnuProdCopyToSL;

	// ----- class-level UI elements.

	/**
	 * When a blank entry is committed, add another to the table.
	 *
	 */
	private final ChangeListener<Boolean> shoppingListAdder =
	    new ChangeListener<>() {
		    // The same listener instance moves from row to row. It attaches to the new row as this
		    // (the listener itself) and detaches from the row that fired, so only the newest blank
		    // row spawns another.
		    @Override
		    public void changed(final ObservableValue<? extends Boolean> obs,
		        final Boolean oldVal, final Boolean newVal) {
			    LOGGER.debug(
			        "ShoppingListCat: shoppingListAdder: "
			            + "changed(): obj: {}, oldVal: {}, newVal: {}",
			        obs, oldVal, newVal);
			    // Any non-null value, true or false, counts as a commit and triggers a new
			    // trailing row.
			    if (newVal != null) {
				    final ShoppingListBean newRow = new ShoppingListBean();
				    newRow.isReadyProperty().addListener(this);
				    tblCatalogue.getItems().add(newRow);
				    // Without this removal, later changes to the already-committed row would keep
				    // appending extra blank rows.
				    obs.removeListener(shoppingListAdder);
			    }
		    }
	    };

	/**
	 * Loads the layout from ShoppingListCat.fxml with this object as root and controller.
	 */
	ShoppingListCat() {

		// The bundle passed here is what FXML injects into the resources field, which supplies the
		// tab titles and cell texts used later.
		final FXMLLoader fxmlLoader = new FXMLLoader(
		    this.getClass().getResource("/fxml/ShoppingListCat.fxml"),
		    ResourceBundle.getBundle("notebook"));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		try {
			fxmlLoader.load();
		} catch (final IOException exception) {
			// A missing or unreadable layout is rethrown unchecked, so construction fails instead
			// of returning a half-built pane.
			throw new RuntimeException(exception);
		}
	}

	/**
	 * JavaFX-called initialization.
	 */
	@FXML
	private void initialize() {
		final EntryMessage exitMessage = LOGGER.traceEntry("initialize()");

		tbvShopProductCategory.setCellValueFactory(features -> features
		    .getValue().productCategoryProperty());
		// The drop-down cell shows each category by name and builds its editor from a
		// ProductCategoryCombo seeded with the current name.
		tbvShopProductCategory.setCellFactory(col -> new NotebookDropDownCellType<>(
		    (p_bean,
		        p_name) -> new ProductCategoryCombo(p_name),
		    ProductCategoryBean::getName) {
			@Override
			protected boolean mayEdit(final ShoppingListBean rowItem,
			    final ProductCategoryBean cellItem) {
				// A null row item means an empty table row, which is never editable.
				if (rowItem == null) {
					return false;
				}
				// A row is either a free-text nonspecific item or a structured product, so any
				// nonspecific text locks the category, brand, name and detail columns.
				if (!rowItem.getNonspecificItem().isEmpty()) {
					return false;
				}
				return true;
			}
		});
		tbvShopProductBrand.setCellValueFactory(features -> features.getValue()
		    .productBrandProperty());
		tbvShopProductBrand.setCellFactory(col -> new NotebookDropDownCellType<>(
		    (p_bean,
		        p_name) -> new ProductBrandCombo(p_name),
		    ProductBrandBean::getName) {
			@Override
			protected boolean mayEdit(final ShoppingListBean rowItem,
			    final ProductBrandBean cellItem) {
				if (rowItem == null) {
					return false;
				}
				if (!rowItem.getNonspecificItem().isEmpty()) {
					return false;
				}
				return true;
			}
		});
		tbvShopProductName.setCellValueFactory(features -> features.getValue()
		    .nameProperty());
		tbvShopProductName.setCellFactory(col -> new NotebookEditCellType<>() {
			@Override
			protected boolean mayEdit(final ShoppingListBean rowItem,
			    final String cellItem) {
				LOGGER.debug("tbvShopProductName: mayEdit(): rowItem: {}, cellItem: {}",
				    rowItem, cellItem);
				if (rowItem == null) {
					return false;
				}
				LOGGER.debug("tbvShopProductName: mayEdit(): nonspecificItem: {}",
				    rowItem.getNonspecificItem());
				if (!rowItem.getNonspecificItem().isEmpty()) {
					return false;
				}
				LOGGER.debug("tbvShopProductName: mayEdit(): hasProductCategory(): {}",
				    rowItem.hasProductCategory());
				// The name editor is built from the row's category (plant species or product names
				// in that category), so a category must be chosen first.
				if (!rowItem.hasProductCategory()) {
					return false;
				}
				return true;
			}

			@Override
			void updateViewMode(final ShoppingListBean rowItem,
			    final String cellItem) {
				LOGGER.debug(
				    "tbvShopProductName: updateViewMode(): rowItem: {}, cellItem: {}",
				    rowItem, cellItem);
				// Both text and graphic are cleared first, so a reused cell never keeps content
				// from the row it showed before.
				setGraphic(null);
				setText(null);
				if (cellItem == null) {
					return;
				}
				if (isEditing() && mayEdit(rowItem, cellItem)) {
					final VBox box = new VBox();
					// Plant-like categories take their name from a plant species; every other
					// category chooses a product name from those in the category.
					if (rowItem.getProductCategory().isPlantLike()) {
						final PlantSpeciesCombo combo = new PlantSpeciesCombo(
						    rowItem.getPlantSpecies());
						combo.setEditable(true);
						combo.setMandatory(true);
						combo.setOnAction(actionEvent -> {
							LOGGER.debug(
							    "plant species: setOnAction: selection: {}", combo.getSelectionModel()
							        .getSelectedItem());
							// An empty selection is ignored, leaving the row's plant species and
							// the edit unchanged.
							if (combo.getValue() == null) {
								return;
							}
							rowItem.setPlantSpecies(combo.getValue());
							LOGGER.debug(
							    "ShoppingListCat: productName(PS): updateViewMode(): before test for save");
							// The committed value is the row's name, read after the species has
							// been set on the row.
							commitEdit(rowItem.getName());
						});
						box.getChildren().add(combo);
					} else {
						final ProductNameCombo combo = new ProductNameCombo(
						    rowItem.getProductCategory());
						combo.setEditable(true);
						combo.setMandatory(true);
						combo.setOnAction(actionEvent -> {
							LOGGER.debug(
							    "NOT plant species: setOnAction: selection: {}",
							    combo.getSelectionModel().getSelectedItem());
							rowItem.setName(combo.getValue());
							commitEdit(rowItem.getName());
						});
						box.getChildren().add(combo);
					}
					setGraphic(box);
				} else {
					setText(cellItem);
				}
			}
		});
		// The detail editor depends on the choices made in the earlier columns, so mayEdit below
		// requires a category and a non-blank name as well.
		tbvShopProductDetail.setCellValueFactory(features -> features.getValue()
		    .nameDetailProperty());
		tbvShopProductDetail.setCellFactory(col -> new NotebookEditCellType<>() {
			@Override
			protected boolean mayEdit(final ShoppingListBean rowItem,
			    final String cellItem) {
				if (rowItem == null) {
					return false;
				}
				if (!rowItem.getNonspecificItem().isEmpty()) {
					return false;
				}
				if (!rowItem.hasProductCategory()) {
					return false;
				}
				// For example, a name of "   " is blank, so detail stays read-only until a real
				// name is chosen.
				if (rowItem.nameProperty().getValue() == null) {
					return false;
				} else if (rowItem.nameProperty().getValue().isBlank()) {
					return false;
				} else {
					return true;
				}
			}

			@Override
			void updateViewMode(final ShoppingListBean rowItem,
			    final String cellItem) {
				LOGGER.traceEntry(
				    "tbvShopProductDetail: updateViewMode(): rowItem: {}, cellItem: {}",
				    rowItem, cellItem);
				setGraphic(null);
				setText(null);
				if (cellItem == null) {
					return;
				}
				if (isEditing() && mayEdit(rowItem, cellItem)) {
					final VBox box = new VBox();
					// For plant-like categories the detail is a variety, offered from the row's
					// species and preselected with its current variety.
					if (rowItem.productCategoryProperty().get().isPlantLike()) {
						final PlantVarietyCombo combo = new PlantVarietyCombo(
						    rowItem.getPlantSpecies(), rowItem.getPlantVariety());
						combo.setEditable(true);
						combo.setOnAction(actionEvent -> {
							LOGGER.debug(
							    "plant variety: setOnAction: selection: {}", combo.getSelectionModel()
							        .getSelectedItem());
							rowItem.setPlantVariety(combo.getValue());
							commitEdit(rowItem.getNameDetail());
						});
						box.getChildren().add(combo);
					} else {
						// Other categories offer details for the row's product within its
						// category.
						final ProductDetailCombo combo = new ProductDetailCombo(
						    rowItem.getProductCategory(), rowItem.getProduct());
						combo.setEditable(true);
						combo.setOnAction(actionEvent -> {
							LOGGER.debug(
							    "NOT plant species: setOnAction: selection: {}",
							    combo.getSelectionModel()
							        .getSelectedItem());
							rowItem.setNameDetail(combo.getValue());
							LOGGER.debug(
							    "NOT plant species: setOnAction: just AFTER settting value in rowItem.productBean");
							commitEdit(rowItem.getNameDetail());
							LOGGER.debug(
							    "NOT plant species: setOnAction: just AFTER commitEdit");
						});
						box.getChildren().add(combo);
					}
					setGraphic(box);
				} else {
					setText(cellItem);
				}
			}
		});
		tbvShopNonSpecific.setCellValueFactory(features -> features.getValue()
		    .nonspecificItemProperty());
		tbvShopNonSpecific.setCellFactory(col -> new NotebookEditCellType<>() {
			@Override
			protected boolean mayEdit(final ShoppingListBean rowItem,
			    final String cellItem) {
				LOGGER.trace("tbvShopNonSpecific: mayEdit(): rowItem: {}",
				    rowItem);
				if (rowItem == null) {
					return false;
				}
				LOGGER.trace(
				    "tbvShopNonSpecific: mayEdit(): rowItem: {}, rowItem.hasProductCategory(): {}, rowItem.isNew(): {}",
				    rowItem, rowItem.hasProductCategory(), rowItem.isNew());
				// The free-text column is open when the row has no category, or when the row is
				// new. For example, a saved row with a category is locked, while an unsaved row
				// with a category stays editable.
				return (!rowItem.hasProductCategory() || rowItem.isNew());
			}

			@Override
			void updateViewMode(final ShoppingListBean rowItem,
			    final String cellItem) {
				LOGGER.trace(
				    "tbvShopNonSpecific: updateViewMode(): rowItem: {}, cellItem: {}",
				    rowItem, cellItem);
				setGraphic(null);
				setText(null);
				if (cellItem == null) {
					return;
				}
				LOGGER.trace(
				    "tbvShopNonSpecific: updateViewMode(): about to show TextField");
				if (isEditing() && mayEdit(rowItem, cellItem)) {
					final VBox box = new VBox();
					// The field starts with the row's current text; pressing Enter writes it to
					// the bean and commits the edit.
					final TextField field = new TextField(rowItem.getNonspecificItem());
					field.setOnAction(actionEvent -> {
						rowItem.setNonspecificItem(field.getText());
						commitEdit(field.getText());
					});
					box.getChildren().add(field);
					setGraphic(box);
				} else {
					setText(cellItem);
				}
			}
		});
		// The comment column's value is the whole row bean wrapped in a property, so the comment
		// cell can read and edit that row's comments.
		tbvShopComment.setCellValueFactory(features -> new SimpleObjectProperty<>(
		    features.getValue()));
		tbvShopComment.setCellFactory(col -> new EditorCommentTableCell<>(
		    resources));

		try {
			// setAll replaces any existing rows with the stored entries; a database failure goes
			// to the panic handler.
			tblCatalogue.getItems().setAll(ShoppingListBean.fetchAll());
		} catch (final GNDBException exception) {
			PanicHandler.panic(exception);
		}

		// This is the first trailing blank row; shoppingListAdder replaces it with a new one each
		// time it is committed.
		final ShoppingListBean newRow = new ShoppingListBean();
		newRow.isReadyProperty().addListener(shoppingListAdder);
		tblCatalogue.getItems().add(newRow);
		tblCatalogue.setColumnResizePolicy(NotebookResizer.using(tblCatalogue));

		// Tree cells receive a TreeItem, so getValue() is called twice: once for the item and once
		// for the ProductTreeBean it holds.
		tbvProdProductBrand.setCellValueFactory(features -> features.getValue()
		    .getValue()
		    .productBrandProperty());
		tbvProdProductName.setCellValueFactory(features -> features.getValue()
		    .getValue()
		    .nameProperty());
		tbvProdProductDetail_1.setCellValueFactory(features -> features.getValue()
		    .getValue()
		    .nameDetail_1Property());
		tbvProdProductDescription.setCellValueFactory(features -> features
		    .getValue().getValue().descriptionProperty());
		tbvProdProductDescription
		    .setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());
		// The comment cell gets the whole tree bean, whether it is a category node or a product
		// node.
		tbvProdComment.setCellValueFactory(features -> features.getValue()
		    .valueProperty());
		tbvProdComment
		    .setCellFactory(col -> new ProductTreeCommentCell(resources));
		// Multiple selection lets one drag or copy move several products at once.
		tbvProducts.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// Each row created by this factory is able to start a drag of the selected products.
		tbvProducts.setRowFactory(cell -> new ProdListTableRow());
		loadProductTree();

		/*
		 * Manually size the name column to fit the top-level names.
		 */
		final ObservableList<TreeItem<ProductTreeBean>> productTree =
		    tbvProducts.getRoot()
		        .getChildren();
		// Sizing runs only for 1 to 49 top-level categories, which keeps the number of text
		// measurements small.
		if (!productTree.isEmpty() && productTree.size() < 50) {
			// The column header's own width is the minimum. For example, a header 40 wide and a
			// longest name 120 wide give a preferred width of 120 + 30 = 150.
			final Text lblName = new Text(tbvProdProductName.getText());
			double prodMaxWidth = lblName.getLayoutBounds()
			    .getWidth();
			for (final TreeItem<ProductTreeBean> product : productTree) {
				final Text name = new Text(product.getValue()
				    .nameProperty()
				    .getValue());
				final double nodeWidth = name.getLayoutBounds()
				    .getWidth();
				if (nodeWidth > prodMaxWidth) {
					prodMaxWidth = nodeWidth;
				}
			}
			tbvProdProductName.setPrefWidth(prodMaxWidth + 30);
		}
		tbvProducts.setColumnResizePolicy(NotebookResizer.using(tbvProducts));
		// The tree sorts by name first, then detail, then brand.
		tbvProducts.getSortOrder().addAll(
		    new TreeTableColumn[] {tbvProdProductName, tbvProdProductDetail_1,
		        tbvProdProductBrand});

		// Change is enabled only while a row is selected.
		btnChange.disableProperty()
		    .bind((tblCatalogue.getSelectionModel()
		        .selectedItemProperty()
		        .isNull()));
		// Delete starts disabled and then follows the selection. canDelete can fail with a
		// database error, which goes to the panic handler.
		btnDelete.setDisable(true);
		tblCatalogue.getSelectionModel().selectedItemProperty().addListener(
		    (obs, oldVal, newVal) -> {
			    try {
				    btnDelete.setDisable(newVal == null || !newVal.canDelete());
			    } catch (final GNDBException exception) {
				    PanicHandler.panic(exception);
			    }
		    });
		// Selecting row 0 enables the buttons right away. The focus request is deferred with
		// runLater until after initialize has returned.
		tblCatalogue.getSelectionModel().select(0);
		Platform.runLater(() -> tblCatalogue.requestFocus());

		LOGGER.traceExit(exitMessage);
	}

	private void loadProductTree() {
		final EntryMessage exitMessage = LOGGER.traceEntry("loadProductTree()");
		final TreeItem<ProductTreeBean> root = new TreeItem<>();
		// Starting with an empty list means the loop below has nothing to visit if the fetch
		// throws, unless the panic handler leaves the method.
		ObservableList<ProductCategoryBean> allCategories =
		    FXCollections.emptyObservableList();
		try {
			allCategories = ProductCategoryBean.fetchAll();
		} catch (final GNDBException exception) {
			PanicHandler.panic(exception);
		}
		for (final ProductCategoryBean category : allCategories) {
			final TreeItem<ProductTreeBean> node =
			    new TreeItem<>(new ProductTreeBean(category));
			root.getChildren().add(node);
			// Each category is fetched on its own, so one failed fetch leaves that category node
			// in the tree without children.
			ObservableList<ProductBean> allProducts = FXCollections.emptyObservableList();
			try {
				allProducts = ProductBean.fetchAll(category);
			} catch (final GNDBException exception) {
				PanicHandler.panic(exception);
			}
			for (final ProductBean product : allProducts) {
				final TreeItem<ProductTreeBean> prodNode =
				    new TreeItem<>(new ProductTreeBean(product));
				node.getChildren().add(prodNode);
			}
		}
		// Setting a new root replaces the whole tree, so calling this again rebuilds it from the
		// database.
		tbvProducts.setRoot(root);
		LOGGER.traceExit(exitMessage);
	}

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
	 * Deletability is checked each time the menu opens, because it depends on the current
	 * selection and the stored data.
	 */
	@FXML
	private void ctxmnuOnShowing(final WindowEvent event) {
		final EntryMessage exitMessage = LOGGER.traceEntry("ctxmnuOnShowing()");

		final ShoppingListBean thisValueBean =
		    tblCatalogue.getSelectionModel().selectedItemProperty().get();
		try {
			this.ctxmnuDelete.setDisable(thisValueBean == null || !thisValueBean.canDelete());
		} catch (final GNDBException exception) {
			PanicHandler.panic(exception);
		}

		LOGGER.traceExit(exitMessage);
	}

	@FXML
	private void ctxmnuAddOnAction(final ActionEvent event) {
		final EntryMessage exitMessage = LOGGER.traceEntry("ctxmnuAddOnAction()");
		// The editor opens on a new, empty entry in a tab titled from the resource bundle.
		final ShoppingListEditor detail = new ShoppingListEditor();
		loadTab.accept(resources.getString("tab.shoppinglist"), detail);
		detail.newBeanProperty().addListener((obs, oldVal, newVal) -> {
			// Each bean the editor publishes is inserted just before the trailing blank row.
			tblCatalogue.getItems().add(tblCatalogue.getItems().size() - 1, newVal);
		});
		LOGGER.traceExit(exitMessage);
	}

	@FXML
	private void ctxmnuChangeOnAction(final ActionEvent event) {
		final EntryMessage exitMessage = LOGGER.traceEntry("ctxmnuChangeOnAction()");
		final ShoppingListBean thisValueBean =
		    tblCatalogue.getSelectionModel().selectedItemProperty().get();
		// The menu item is not disabled when nothing is selected, so a missing selection is
		// handled here by logging and returning.
		if (thisValueBean == null) {
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(exitMessage);
			return;
		}
		final ShoppingListEditor detail = new ShoppingListEditor(thisValueBean);
		loadTab.accept(resources.getString("tab.shoppinglist"), detail);
		// The captured bean is removed from the table when the editor reports that it has been
		// deleted.
		detail.deletedBeanProperty().addListener((obs, oldVal, newVal) -> {
			tblCatalogue.getItems().remove(thisValueBean);
		});
		LOGGER.traceExit(exitMessage);
	}

	@FXML
	private void ctxmnuDeleteOnAction(final ActionEvent event) {
		final EntryMessage exitMessage = LOGGER.traceEntry("ctxmnuDeleteOnAction()");
		final ShoppingListBean thisRow =
		    tblCatalogue.getSelectionModel().getSelectedItem();
		if (thisRow == null) {
			return;
		}
		// The row is removed only when the deleter reports success, so a cancelled or failed
		// delete leaves the table as it was.
		if (new NotebookBeanDeleter<ShoppingListBean>(resources).deleteItemImpl(thisRow)) {
			tblCatalogue.getItems().remove(thisRow);
		}
		LOGGER.traceExit(exitMessage);
	}

	/**
	 * Each button delegates to its matching context-menu handler, so both paths share the same
	 * behaviour.
	 */
	@FXML
	private void btnAddOnAction(final ActionEvent event) {
		ctxmnuAddOnAction(event);
	}

	@FXML
	private void btnChangeOnAction(final ActionEvent event) {
		ctxmnuChangeOnAction(event);
	}

	@FXML
	private void btnDeleteOnAction(final ActionEvent event) {
		ctxmnuDeleteOnAction(event);
	}

	@FXML
	private void ctxmnuProdOnShowing(final WindowEvent event) {
		LOGGER.traceEntry("ctxmnuProdOnShowing");
		// Disabled by default; it is enabled only if at least one selected node is a product,
		// since category nodes cannot be copied.
		ctxmnuProdCopyToSL.setDisable(true);
		if (tbvProducts.getSelectionModel().isEmpty()) {
			return;
		}
		for (final TreeItem<ProductTreeBean> treeItem : tbvProducts.getSelectionModel()
		    .getSelectedItems()) {
			if (treeItem.getValue().getNodeType() == NotebookEntryType.PRODUCT) {
				ctxmnuProdCopyToSL.setDisable(false);
				return;
			}
		}
	}

	@FXML
	private void ctxmnuProdCopyToSLOnAction(final ActionEvent event) {
		LOGGER.traceEntry("ctxmnuProdCopyToSLOnAction()");
		// The refresh redraws existing cells after the new rows are inserted.
		dropProdOnSL();
		tblCatalogue.refresh();
	}

	@FXML
	private void tbvItemsOnDragOver(final DragEvent event) {
		final Dragboard db = event.getDragboard();
		// Only drags whose string starts with the prefix set by ProdListTableRow are accepted, and
		// only as a copy; any other drag is refused.
		if (db.hasString() && db.getString() != null && !db.getString().isEmpty()
		    && db.getString().startsWith("tbvProducts:")) {
			event.acceptTransferModes(TransferMode.COPY);
		}
		event.consume();
	}

	@FXML
	private void tbvItemsOnDragDropped(final DragEvent event) {
		final Dragboard db = event.getDragboard();
		boolean success = false;
		// The dragboard text only decides whether the drop is accepted. The products copied are
		// read from the tree's current selection, not from the dragboard.
		if (db.hasString() && db.getString() != null && !db.getString().isEmpty()
		    && db.getString().startsWith("tbvProducts:")) {
			success = true;
			dropProdOnSL();
		}
		event.setDropCompleted(success);
		event.consume();
	}

	/**
	 * Each selected product node becomes a new shopping list entry, saved straight away and
	 * inserted before the trailing blank row. Category nodes are skipped, and selecting the same
	 * product twice in separate copies adds two rows.
	 */
	private void dropProdOnSL() {
		LOGGER.traceEntry("dropProdOnSL()");
		for (final TreeItem<ProductTreeBean> treeItem : tbvProducts.getSelectionModel()
		    .getSelectedItems()) {
			if (treeItem.getValue().getNodeType() == NotebookEntryType.PRODUCT) {
				final ShoppingListBean newBean = new ShoppingListBean();
				newBean.setProduct(treeItem.getValue().getProductBean());
				try {
					newBean.save();
				} catch (final GNDBException exception) {
					PanicHandler.panic(exception);
				}
				LOGGER.debug("dropProdOnSL(): just before add to list");
				tblCatalogue.getItems().add(tblCatalogue.getItems().size() - 1, newBean);
				LOGGER.debug("dropProdOnSL(): just after add to list");
			}
		}
	}

	/**
	 * Created on first use, so callers that never ask for the property leave the field null.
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
	 * The row starts a copy drag only when the tree selection contains at least one product node.
	 */
	private class ProdListTableRow extends TreeTableRow<ProductTreeBean> {

		ProdListTableRow() {

			setOnDragDetected(event -> {

				if (tbvProducts.getSelectionModel().isEmpty()) {
					event.consume();
					return;
				}

				// Only product nodes are counted; for example, one category and two products
				// selected give a count of 2.
				int nCount = 0;
				for (final TreeItem<ProductTreeBean> treeItem : tbvProducts.getSelectionModel()
				    .getSelectedItems()) {
					if (treeItem.getValue().getNodeType() == NotebookEntryType.PRODUCT) {
						nCount++;
					}
				}
				if (nCount <= 0) {
					event.consume();
					return;
				}

				final Dragboard db =
				    startDragAndDrop(TransferMode.COPY);
				// The drag image is a snapshot of the row under the pointer only, even when
				// several rows are selected.
				db.setDragView(this.snapshot(null, null));

				final ClipboardContent content = new ClipboardContent();
				// The text is the prefix plus the count, for example "tbvProducts:2"; the drop
				// handlers check only the prefix.
				content.putString("tbvProducts:" + nCount);
				db.setContent(content);
				event.consume();
			});
		}
	}
}
