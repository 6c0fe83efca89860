/*
 * Shows a notebook pane listing the links between retailers and products, opened either for one
 * retailer or for one product. The pane is built from FXML with the object itself as root and
 * controller, and the table is first filled from the bean given to the constructor. After that the
 * user can search again, either by retailer or by a product described through category, name or
 * plant species, optional detail or variety, and optional brand. The combo handlers keep the two
 * kinds of search mutually exclusive, enabling each field only once the field it depends on is
 * set, and they control when Fetch can be used. Fetch replaces the table contents and locks the
 * selectors until Clear resets them.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.ProductBean;
import uk.co.ixvotro.fxbean.RetailerBean;
import uk.co.ixvotro.fxbean.RetailerHasProductBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IProductLister;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.TrugServer;

/**
 * <p>
 * Controller for RetailerHasProductCat.FXML. A Notebook Category Controller
 * for managing Retailer Has Product.
 * </p>
 *
 */
final class RetailerHasProductCat extends GridPane implements INotebookLoadable {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Callbacks supplied by the notebook host through the setters below; Close uses clearTab to
     * remove this pane.
     */
    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;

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

    @FXML
    private ResourceBundle resources; // set by the FXMLLoader

    /**
     * Records whether the chosen category is plant-like; setPlantLike writes it, and the category
     * handler and Fetch read it to decide between species/variety and name/detail.
     */
    private final SimpleBooleanProperty isPlantLike = new SimpleBooleanProperty(this, "Plant like", false);

    // Bean passed in to the constructor
    private RetailerBean initialRetailer;
    /**
     * Exactly one of initialProduct and initialRetailer is non-null, as the public constructors
     * ensure; initialize() checks initialRetailer first to pick the starting query and which
     * combos to prefill.
     */
    private ProductBean initialProduct;

    @FXML
    private RetailerCombo       parentRetailer;
    @FXML
    private ProductCategoryCombo  parentProductCategory;
    @FXML
    private Label                 lblName;
    @FXML
    private ProductNameCombo      parentProductName;
    @FXML
    private Label                 lblPlantSpecies;
    @FXML
    private PlantSpeciesCombo     parentPlantSpecies;
    @FXML
    private Label                 lblNameDetail_1;
    @FXML
    private ProductDetailCombo    parentProductDetail_1;
    @FXML
    private Label                 lblPlantVariety;
    @FXML
    private PlantVarietyCombo     parentPlantVariety;
    @FXML
    private ProductBrandCombo     parentProductBrand;

    @FXML
    private TableView<RetailerHasProductBean> tbvItems;

    @FXML
    private TableColumn<RetailerHasProductBean, String> tbvPIProductCategory;
    @FXML
    private TableColumn<RetailerHasProductBean, String> tbvPIProductName;
    @FXML
    private TableColumn<RetailerHasProductBean, String> tbvPIProductDetail;
    @FXML
    private TableColumn<RetailerHasProductBean, String> tbvPIProductBrand;
    @FXML
    private TableColumn<RetailerHasProductBean, String> tbvPIProductSKU;
    @FXML
    private TableColumn<RetailerHasProductBean, String> tbvPIRetailer;

    @FXML
    private Button btnDelete;
    @FXML
    private Button btnClear;
    @FXML
    private Button btnClear2;
    @FXML
    private Button btnFetch;
    @FXML
    private Button btnFetch2;
    @FXML
    private Button btnClose;

    /**
     * Load the FXML for this object, showing the items for the given Product.
     * 
     * @param bean the Product to show; must not be null
     */
    public RetailerHasProductCat(final ProductBean bean) {
        // requireProductBean runs before delegation so a null argument fails with a
        // product-specific message rather than the combined one in the private constructor.
        this(requireProductBean(bean), null);
    }

    public RetailerHasProductCat(final RetailerBean bean) {
        this(null, requireRetailerBean(bean));
    }

    private static ProductBean requireProductBean(final ProductBean bean) {
        if (bean == null) {
            throw new IllegalArgumentException("Product bean is null");
        }
        return bean;
    }

    private static RetailerBean requireRetailerBean(final RetailerBean bean) {
        if (bean == null) {
            throw new IllegalArgumentException("Retailer bean is null");
        }
        return bean;
    }

    /**
     * Both beans must be stored before loader.load(), because the loader calls initialize() during
     * load and initialize() reads them.
     */
    private RetailerHasProductCat(final ProductBean initialProduct, final RetailerBean initialRetailer) {
      if (initialProduct == null  &&  initialRetailer == null) {
               throw new IllegalArgumentException("Product bean is null and Retailer bean is null");
       }

        // Grab on to remember both of these bits until initialize() comes round
        this.initialRetailer = initialRetailer;
        this.initialProduct = initialProduct;

        // Setting this object as both root and controller makes the FXML fill this GridPane and
        // inject its @FXML fields; an IOException is rethrown unchecked, so a failed load aborts
        // construction.
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/RetailerHasProductCat.fxml"), ResourceBundle.getBundle("notebook"));
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    @FXML // This method is called by the FXMLLoader when initialization is complete
    private void initialize() {
        LOGGER.traceEntry("initialize()");

        // The list starts empty so the table still gets a valid list if the fetch throws and
        // PanicHandler.panic returns.
        ObservableList<RetailerHasProductBean> itemList = FXCollections.<RetailerHasProductBean>emptyObservableList();
        try {
            if (initialRetailer != null) {
                itemList = RetailerHasProductBean.fetchByRetailer(initialRetailer);
            } else if (initialProduct != null) {
                  itemList = RetailerHasProductBean.fetchByProduct(initialProduct);
            }
        } catch (final GNDBException e) {
            PanicHandler.panic(e);
        }

      // In the else branch initialProduct is non-null by the constructor rule; setPlantLike runs
      // after the category is set so the species/variety or name/detail fields shown match that
      // category.
      if (initialRetailer != null) {
          parentRetailer.setValue(initialRetailer);
      } else {
        parentProductCategory.setValue(initialProduct.getProductCategory());
        parentPlantSpecies.setValue(initialProduct.getPlantSpecies());
        parentPlantVariety.setValue(initialProduct.getPlantVariety());
        parentProductName.setValue(initialProduct.getName());
        parentProductDetail_1.setValue(initialProduct.getNameDetail_1());
        setPlantLike();
        parentProductBrand.setValue(initialProduct.getProductBrand());
      }

        tbvItems.setColumnResizePolicy(NotebookResizer.using(tbvItems));

        // Each column reads through the row's product; the category column assumes every product
        // has a category.
        tbvPIProductCategory.setCellValueFactory(features -> features.getValue().getProduct().getProductCategory().nameProperty());
        tbvPIProductName.setCellValueFactory(features -> features.getValue().getProduct().nameProperty());
        tbvPIProductDetail.setCellValueFactory(features -> features.getValue().getProduct().nameDetail_1Property());
        // A product without a brand yields a fresh empty string property, so the cell shows blank
        // instead of dereferencing a missing brand.
        tbvPIProductBrand.setCellValueFactory(features -> {
            if (features.getValue().getProduct().hasProductBrand()) {
                return features.getValue().getProduct().productBrandProperty().getValue().nameProperty();
            }
            return new SimpleStringProperty("");
        });

        tbvPIProductSKU.setCellValueFactory(features -> features.getValue().SKUProperty());
        // The SKU column uses an editable text-field cell bound to the bean's SKU property.
        tbvPIProductSKU.setCellFactory(column -> new TextFieldTableCellTabOut<>());

        tbvPIRetailer.setCellValueFactory(features -> features.getValue().getRetailer().nameProperty());

// When the pane was opened for a retailer every row has that same retailer, so its column is
// hidden; Fetch later recomputes this.
if (initialRetailer != null) {
    tbvPIRetailer.setVisible(false);
}

        // These bindings are made after the initial values are set and let each dependent combo
        // limit its choices to the value chosen above it, such as detail by both category and
        // name.
        parentPlantVariety.plantSpeciesProperty().bind(parentPlantSpecies.valueProperty());  // PlantVariety can only be what PlantSpecies restricts
        parentProductName.productCategoryProperty().bind(parentProductCategory.valueProperty());
        parentProductDetail_1.productCategoryProperty().bind(parentProductCategory.valueProperty());
        parentProductDetail_1.productNameProperty().bind(parentProductName.valueProperty());

        tbvItems.getItems().addAll(itemList);

        // All selectors start disabled, so the user must press Clear before choosing new search
        // values.
        disableRetailer(true);
        disableProduct(true);

        // The second Fetch and Clear buttons mirror the first through binding, so only btnFetch
        // and btnClear are enabled or disabled directly; calling setDisable on a bound property
        // throws.
        btnFetch2.disableProperty().bind(btnFetch.disableProperty());
        btnFetch.setDisable(true);

        btnClear2.disableProperty().bind(btnClear.disableProperty());
    }

    private void clearRetailer() {
        parentRetailer.setValue(null);
    }

    private void disableRetailer(final boolean disable) {
        parentRetailer.setDisable(disable);
    }

    private void clearProduct() {
        parentProductCategory.setValue(null);
        parentProductName.setValue(null);
        parentProductDetail_1.setValue(null);
        parentPlantSpecies.setValue(null);
        parentPlantVariety.setValue(null);
        parentProductBrand.setValue(null);
    }

    private void disableProduct(final boolean disable) {
        parentProductCategory.setDisable(disable);
        parentProductName.setDisable(disable);
        parentProductDetail_1.setDisable(disable);
        parentPlantSpecies.setDisable(disable);
        parentPlantVariety.setDisable(disable);
        parentProductBrand.setDisable(disable);
    }

    /**
     * Swaps which naming fields are shown: plant-like categories show species and variety, others
     * show name and detail, each with its label; a null category counts as not plant-like.
     */
    private void setPlantLike() {
        LOGGER.traceEntry("setPlantLike()");

        // If a Product Category has been chosen, then let's see if it's Plant like
        if (parentProductCategory.getValue() != null  &&  parentProductCategory.getValue().isPlantLike()) {
            isPlantLike.set(true);
            parentPlantSpecies.setVisible(true);
            lblPlantSpecies.setVisible(true);
            parentProductName.setVisible(false);
            lblName.setVisible(false);
            parentPlantVariety.setVisible(true);
            lblPlantVariety.setVisible(true);
            parentProductDetail_1.setVisible(false);
            lblNameDetail_1.setVisible(false);
        } else {
            isPlantLike.set(false);
            parentPlantSpecies.setVisible(false);
            lblPlantSpecies.setVisible(false);
            parentProductName.setVisible(true);
            lblName.setVisible(true);
            parentPlantVariety.setVisible(false);
            lblPlantVariety.setVisible(false);
            parentProductDetail_1.setVisible(true);
            lblNameDetail_1.setVisible(true);
        }
    }

    //  -------------------------------------  Update Parents  ----------------------------------------------------

    // User has selected a Retailer, so can't select a Product
    @FXML
    private void parentRetailerOnAction(final ActionEvent event) {
        LOGGER.traceEntry("parentRetailerOnAction()");

        // Retailer chosen, so Product fields no longer needed
        if (parentRetailer.getValue() != null) {
            // Choosing a retailer wipes and locks every product field and allows Fetch; clearing
            // the retailer leaves only the category enabled so a product search can start.
            clearProduct();
            disableProduct(true);
            btnFetch.setDisable(false);
        } else {
            disableProduct(true);
            parentProductCategory.setDisable(false);
            btnFetch.setDisable(true);
        }
    }

    // User has selected a Product Category, so can't select a Retailer
    @FXML
    private void parentProductCategoryOnAction(final ActionEvent event) {
        LOGGER.traceEntry("parentProductCategoryOnAction()");

        // Product Category chosen, so Retailer no longer needed
        if (parentProductCategory.getValue() != null) {
            // Choosing a category locks the retailer, then enables just the first naming field;
            // for a plant-like category variety waits for a species and Fetch stays off until one
            // is chosen.
            clearRetailer();
            disableRetailer(true);
            setPlantLike();
            // allow the first visible name field to be used
            if (isPlantLike.get()) {
                parentPlantSpecies.setDisable(false);
                parentPlantSpecies.setValue(null);
                parentPlantVariety.setDisable(true);
                parentPlantVariety.setValue(null);
                btnFetch.setDisable(true);
            } else {
                // In the non-plant branch Fetch is left unchanged; it becomes available when a
                // product name is chosen.
                parentProductName.setDisable(false);
                parentProductDetail_1.setDisable(true);
                parentProductDetail_1.setValue(null);
            }
            // Brand is reset on each category change and unlocked only once a name or species is
            // chosen.
            parentProductBrand.setDisable(true);
            parentProductBrand.setValue(null);
        } else {
            // Clearing the category returns to the starting choice: retailer enabled, every
            // product field cleared and locked except category.
            disableRetailer(false);
            clearProduct();
            disableProduct(true);
            parentProductCategory.setDisable(false);
        }
    }

    @FXML
    private void parentProductNameOnAction(final ActionEvent event) {
        LOGGER.traceEntry("parentProductNameOnAction()");

        // Any change of name invalidates the chosen detail and brand, so both are cleared; the
        // detail is then locked again when the name itself was cleared.
        parentProductDetail_1.setValue(null);
        parentProductDetail_1.setDisable(false);
        parentProductBrand.setValue(null);
        parentProductBrand.setDisable(false);
        // Fetch needs a name for non-plant products, because btnFetchOnAction passes the name to
        // the lister unchecked.
        if (parentProductName.getValue() != null) {
            btnFetch.setDisable(false);
            parentProductDetail_1.setDisable(false);
        } else {
            btnFetch.setDisable(true);
            parentProductDetail_1.setDisable(true);
        }
    }

    @FXML
    private void parentProductPlantSpeciesOnAction(final ActionEvent event) {
        LOGGER.traceEntry("parentProductPlantSpeciesOnAction()");

        // Mirrors the name handler for plant-like categories: variety and brand are reset, and
        // Fetch and variety need a species, which Fetch reads without a null check.
        parentPlantVariety.setDisable(false);
        parentPlantVariety.setValue(null);
        parentProductBrand.setValue(null);
        parentProductBrand.setDisable(false);
        if (parentPlantSpecies.getValue() != null) {
            btnFetch.setDisable(false);
            parentPlantVariety.setDisable(false);
        } else {
            btnFetch.setDisable(true);
            parentPlantVariety.setDisable(true);
        }
    }

    //  -------------------------------------  Button controls  ---------------------------------------------------

    @FXML
    private void btnDeleteOnAction(final ActionEvent event) {
        // The toolbar Delete button shares the context-menu handler, so both act on the current
        // table selection.
        ctxmnuDeleteOnAction(event);
    }

    // Context Menu Button - delete selected item
    @FXML
    private void ctxmnuDeleteOnAction(final ActionEvent event) {
        LOGGER.traceEntry("ctxmnuDeleteOnAction()");

        // The selection may be null when no row is chosen; the row is removed from the table only
        // when deleteItemImpl reports success.
        final RetailerHasProductBean itemBean = tbvItems.getSelectionModel().getSelectedItem();
        final NotebookBeanDeleter<RetailerHasProductBean> deleter = new NotebookBeanDeleter<RetailerHasProductBean>(resources);
        if (deleter.deleteItemImpl(itemBean)) {
            tbvItems.getItems().remove(itemBean);
        }
    }

    @FXML
    private void btnClearOnAction(final ActionEvent event) {
        // Restores the post-load state with an empty table: retailer and category selectable, all
        // other product fields locked, and Fetch off.
        tbvItems.getItems().clear();
        disableRetailer(false);
        disableProduct(true);
        parentProductCategory.setDisable(false);
        clearRetailer();
        clearProduct();
        btnFetch.setDisable(true);
    }

    @FXML
    private void btnFetchOnAction(final ActionEvent event) {
        LOGGER.traceEntry("btnFetchOnAction()");

        ObservableList<RetailerHasProductBean> itemList = FXCollections.<RetailerHasProductBean>emptyObservableList();

        try {
            // A chosen retailer takes precedence; otherwise the handlers guarantee a category is
            // set, since Fetch is enabled only after a name or species is chosen under it.
            if (parentRetailer.getValue() != null) {
                itemList = RetailerHasProductBean.fetchByRetailer(parentRetailer.getValue());
            } else {
                final ITrug trug = TrugServer.getTrugServer().getTrug();
                // Each combo value is unwrapped into its server-side object through
                // getValue().getValue().get(), and the lister is refined step by step: category,
                // then species with optional variety or name with optional detail, then optional
                // brand.
                IProductLister lister = trug.getProductLister().productCategory(parentProductCategory.getValue().getValue().get());
                if (isPlantLike.get()) {
                    lister = lister.plantSpecies(parentPlantSpecies.getValue().getValue().get());
                    if (parentPlantVariety.getValue() != null) {
                        lister = lister.plantVariety(parentPlantVariety.getValue().getValue().get());
                    }
                } else {
                    if (parentProductDetail_1.getValue() != null) {
                        lister = lister.name(parentProductName.getValue(), parentProductDetail_1.getValue(), null);
                    } else {
                        lister = lister.name(parentProductName.getValue());
                    }
                }
                if (parentProductBrand.getValue() != null) {
                    lister = lister.productBrand(parentProductBrand.getValue().getValue().get());
                }

                // Products matching the criteria are fetched first; their retailer links are then
                // fetched in one query over that product list.
                final List<IProduct> trugList = lister.fetch();

                // wrap each retailer/product link for these products in a bean for the table
                final ArrayList<RetailerHasProductBean> workingList = trug.getRetailerHasProductLister().product(trugList).fetch().stream()
                        .collect(ArrayList::new, (items, product) -> items.add(new RetailerHasProductBean(product)), ArrayList::addAll);
                itemList = FXCollections.<RetailerHasProductBean>observableArrayList(workingList);
            }
        } catch (final GNDBException e) {
            PanicHandler.panic(e);
        }

        // The retailer column is shown only for product searches, where rows can come from
        // different retailers.
        tbvPIRetailer.setVisible(parentRetailer.getValue() == null);
        // setItems replaces the table's list instead of adding to it, so results from an earlier
        // search are discarded.
        tbvItems.setItems(itemList);

        // After a fetch every selector and Fetch are locked, so Clear is needed to start a new
        // search.
        disableRetailer(true);
        disableProduct(true);
        btnFetch.setDisable(true);
    }

    @FXML
    private void btnCloseOnAction(final ActionEvent event) {
        // The host's clearTab callback gets this pane so it can close the tab holding it; it must
        // have been set before Close is pressed.
        clearTab.accept(this);
    }

}
