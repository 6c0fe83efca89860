/*
 * Builds a two-level tree table of product categories with their products beneath, optionally
 * limited to one brand, and lets the user add, change and delete rows or open a product's
 * retailers. The constructor stores the brand and then loads the FXML with this object as both
 * root and controller, so field injection and initialize() finish before the constructor returns.
 * The add and change handlers open editor tabs through the loadTab callback and hand the same
 * callbacks on to each editor. They then listen on the editor's new-bean or deleted-bean property
 * and patch the tree in place instead of reloading it. The host must call the INotebookLoadable
 * setters before any add, change or retailer action, because those handlers call loadTab directly.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.ProductBean;
import uk.co.ixvotro.fxbean.ProductBrandBean;
import uk.co.ixvotro.fxbean.ProductCategoryBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.NotebookEntryType;

public class ProductCat extends AnchorPane implements INotebookLoadable {
    private static final Logger LOGGER = LogManager.getLogger();
    @FXML
    private ResourceBundle resources;
    @FXML
    private TreeTableView<ProductTreeBean> tblCatalogue;
    @FXML
    private TreeTableColumn<ProductTreeBean, String> colProductBrand;
    @FXML
    private TreeTableColumn<ProductTreeBean, String> colName;
    @FXML
    private TreeTableColumn<ProductTreeBean, String> colNameDetail_1;
    @FXML
    private TreeTableColumn<ProductTreeBean, String> colDescription;
    @FXML
    private TreeTableColumn<ProductTreeBean, ProductTreeBean> colComment;
    @FXML
    private Button btnChange;
    @FXML
    private Button btnDelete;
    @FXML
    private MenuItem ctxmnuDelete;
    @FXML
    private MenuItem ctxmnuRetailers;
    /**
     * Callbacks supplied by the hosting window through the setters below; this class uses only
     * loadTab itself and forwards the others to the editors it opens.
     */
    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;
    /**
     * Brand passed to ProductBean.fetchAll for every category while the tree is built; the
     * no-argument constructor leaves it null.
     */
    private ProductBrandBean brand;

    /**
     * Delegates with a null brand, so each product fetch receives null as its brand argument.
     */
    ProductCat() {
        this(null);
    }

    ProductCat(ProductBrandBean brand) {
        // the brand must be known before the FXML load builds the tree
        this.brand = brand;
        // The "notebook" bundle given to the loader is what gets injected into the resources
        // field, which supplies the tab titles and alert texts used below.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/ProductCat.fxml"),
                ResourceBundle.getBundle("notebook"));
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException ioex) {
            // A missing or unreadable FXML resource therefore makes construction itself fail with
            // an unchecked exception.
            throw new RuntimeException(ioex);
        }
    }

    @FXML
    @SuppressWarnings("unused")
    private void initialize() {
        EntryMessage msg;

        msg = LOGGER.traceEntry("initialize()");

        tblCatalogue.setColumnResizePolicy(NotebookResizer.using(tblCatalogue));
        // Each cell value factory goes from the row's TreeItem to its ProductTreeBean and binds
        // the cell to one property of that bean.
        colName.setCellValueFactory(treeItemPtBFactory -> treeItemPtBFactory.getValue().getValue().nameProperty());
        colNameDetail_1.setCellValueFactory(treeItemPtBFactory -> treeItemPtBFactory.getValue().getValue().nameDetail_1Property());
        colDescription.setCellValueFactory(treeItemPtBFactory -> treeItemPtBFactory.getValue().getValue().descriptionProperty());
        colDescription.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());
        colProductBrand.setCellValueFactory(treeItemPtBFactory -> treeItemPtBFactory.getValue().getValue().productBrandProperty());
        // The comment column receives the whole bean rather than one property, so that
        // ProductTreeCommentCell can read whatever it needs from it.
        colComment.setCellValueFactory(treeItemPtBFactory -> treeItemPtBFactory.getValue().valueProperty());
        colComment.setCellFactory(ptbttCell -> new ProductTreeCommentCell(resources));
        // The tree has to exist before the sort order is set and before the category children are
        // measured below.
        loadProductTree();
        tblCatalogue.setColumnResizePolicy(NotebookResizer.using(tblCatalogue));

        // Sorts by name, then name detail, then brand; the add listeners call sort() again so new
        // rows land in this same order.
        tblCatalogue.getSortOrder().addAll(colName, colNameDetail_1, colProductBrand);

        // Change needs only a selection, but Delete also depends on canDelete(), so it starts
        // disabled and a listener updates it on every selection change.
        btnChange.disableProperty().bind(tblCatalogue.getSelectionModel().selectedItemProperty().isNull());
        btnDelete.setDisable(true);
        tblCatalogue.getSelectionModel().selectedItemProperty().addListener(((observable, oldValue, newValue) -> {
            btnDelete.setDisable(newValue == null || !newValue.getValue().canDelete());
        }));

        ObservableList<TreeItem<ProductTreeBean>> categories = tblCatalogue.getRoot().getChildren();
        // The column is widened only when there are between 1 and 49 top-level categories.
        // Example: a header 40 wide and a widest category name 110 wide give a preferred width of
        // 140.
        if (!(categories.isEmpty() || categories.size() >= 50)) {
            double size = new Text(colName.getText()).getLayoutBounds().getWidth();
            for (TreeItem<ProductTreeBean> category : categories) {
                double itemSize = new Text(category.getValue().nameProperty().getValue()).getLayoutBounds().getWidth();
                if (itemSize > size) {
                    size = itemSize;
                }
            }
            // allow for cell padding
            colName.setPrefWidth(size + 30);
        }

        // Selecting the first row enables Change at once and gives the context menu a target.
        tblCatalogue.getSelectionModel().selectFirst();

        // The focus request is deferred until the pane has been attached and shown.
        Platform.runLater(() -> tblCatalogue.requestFocus());

        LOGGER.traceExit(msg);
    }

    /**
     * The root item has no value; each category becomes a child of it and each of its products a
     * grandchild. If PanicHandler.panic returns, the empty-list default stays in place, so a
     * failed category fetch yields an empty tree and a failed product fetch yields a category with
     * no children.
     */
    private void loadProductTree() {
        TreeItem<ProductTreeBean> root;

        LOGGER.traceEntry("loadTree()");

        root = new TreeItem<>();
        ObservableList<ProductCategoryBean> rawCategories = FXCollections.emptyObservableList();
        try {
            rawCategories = ProductCategoryBean.fetchAll();
        } catch (GNDBException gndbex) {
            PanicHandler.panic(gndbex);
        }

        for (ProductCategoryBean category : rawCategories) {
            TreeItem<ProductTreeBean> categoryNode = new TreeItem<>(new ProductTreeBean(category));
            root.getChildren().add(categoryNode);
            ObservableList<ProductBean> rawProducts = FXCollections.emptyObservableList();
            try {
                rawProducts = ProductBean.fetchAll(category, brand);
            } catch (GNDBException gndbex) {
                PanicHandler.panic(gndbex);
            }
            for (ProductBean product : rawProducts) {
                TreeItem<ProductTreeBean> productNode = new TreeItem<>(new ProductTreeBean(product));
                categoryNode.getChildren().add(productNode);
            }
        }

        // Replaces the whole tree, so any earlier items and their selection are dropped.
        tblCatalogue.setRoot(root);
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
     * Runs each time the context menu opens, so the enabled state of its items follows the current
     * selection.
     */
    @FXML
    @SuppressWarnings("unused")
    private void ctxmnuOnShowing(WindowEvent windowEvent) {
        EntryMessage msg;

        msg = LOGGER.traceEntry("ctxmnuOnShowing()");

        // With no selection both Delete and Retailers are disabled.
        TreeItem<ProductTreeBean> selected = tblCatalogue.getSelectionModel().getSelectedItem();
        if (selected == null) {
            ctxmnuDelete.setDisable(true);
            ctxmnuRetailers.setDisable(true);
            LOGGER.traceExit(msg);
            return;
        }
        // Delete follows the bean's own canDelete(); Retailers is offered only on product rows.
        ctxmnuDelete.setDisable(!selected.getValue().canDelete());
        ctxmnuRetailers.setDisable(
                selected.getValue().getNodeType()
                        != NotebookEntryType.PRODUCT);

        LOGGER.traceExit(msg);
    }

    /**
     * The toolbar buttons delegate to the context-menu handlers, so both routes share a single
     * implementation.
     */
    @FXML
    @SuppressWarnings("unused")
    private void mnubtnAddProductCategoryOnAction(ActionEvent actionEvent) {
        ctxmnuAddProductCategoryOnAction(actionEvent);
    }

    @FXML
    @SuppressWarnings("unused")
    private void mnubtnAddProductOnAction(ActionEvent actionEvent) {
        ctxmnuAddProductOnAction(actionEvent);
    }

    @FXML
    @SuppressWarnings("unused")
    private void btnChangeOnAction(ActionEvent actionEvent) {
        ctxmnuChangeOnAction(actionEvent);
    }

    @FXML
    @SuppressWarnings("unused")
    private void btnDeleteOnAction(ActionEvent actionEvent) {
        ctxmnuDeleteOnAction(actionEvent);
    }

    @FXML
    @SuppressWarnings("unused")
    private void ctxmnuAddProductOnAction(ActionEvent actionEvent) {
        EntryMessage msg;

        msg = LOGGER.traceEntry("ctxmnuAddProductOnAction()");

        // Pre-fills the editor with the selected category, or with the category of the selected
        // product; with no selection the editor gets null.
        ProductCategoryBean cat = null;
        TreeItem<ProductTreeBean> selected = tblCatalogue.getSelectionModel().getSelectedItem();
        if (selected != null) {
            NotebookEntryType eType = selected.getValue().getNodeType();
            switch (eType) {
                case PRODUCTCATEGORY:
                    cat = selected.getValue().getProductCategoryBean();
                    break;
                case PRODUCT:
                    cat = selected.getValue().getProductBean().getProductCategory();
                    break;
                default:
                    // A row of any other type aborts without opening an editor.
                    LOGGER.debug("ctxmnuAddProductOnAction(): Unknown node type: {}", eType);
                    LOGGER.traceExit(msg);
                    return;
            }
        }

        ProductEditor editor = new ProductEditor(cat);
        loadTab.accept(resources.getString("tab.product"), editor);
        editorTabSetUp(editor);

        // When the editor publishes a saved product, the listener looks for the top-level category
        // that sameAs() matches, adds the product under it, re-sorts, then scrolls to the new row
        // and selects it. The row is looked up only after sorting, since sorting moves it. If no
        // category matches, the tree is left unchanged.
        editor.newBeanProperty().addListener((observable, oldValue, newValue) -> {
            ProductBean newProduct = newValue;
            ProductCategoryBean newCat = newProduct.getProductCategory();
            for (TreeItem<ProductTreeBean> tptToMaybeAddTo : tblCatalogue.getRoot().getChildren()) {
                if (tptToMaybeAddTo.getValue().getProductCategoryBean().sameAs(newCat)) {
                    TreeItem<ProductTreeBean> tptProduct = new TreeItem<>(new ProductTreeBean(newProduct));
                    tptToMaybeAddTo.getChildren().add(tptProduct);
                    tblCatalogue.sort();
                    tblCatalogue.scrollTo(tblCatalogue.getRow(tptProduct));
                    tblCatalogue.getSelectionModel().select(tptProduct);
                    break;
                }
            }
        });

        LOGGER.traceExit(msg);
    }

    @FXML
    @SuppressWarnings("unused")
    private void ctxmnuAddProductCategoryOnAction(ActionEvent actionEvent) {
        EntryMessage msg;

        msg = LOGGER.traceEntry("ctxmnuAddProductCategoryOnAction()");

        ProductCategoryEditor productCategoryEditor = new ProductCategoryEditor();
        loadTab.accept(resources.getString("tab.productcategory"), productCategoryEditor);
        editorTabSetUp(productCategoryEditor);

        // A new category is appended at the top level with no children and then positioned by the
        // sort.
        productCategoryEditor.newBeanProperty().addListener((observable, oldValue, newValue) -> {
            TreeItem<ProductTreeBean> tptCategory = new TreeItem<>(new ProductTreeBean(newValue));
            tblCatalogue.getRoot().getChildren().add(tptCategory);
            tblCatalogue.sort();
            tblCatalogue.scrollTo(tblCatalogue.getRow(tptCategory));
            tblCatalogue.getSelectionModel().select(tptCategory);
        });

        LOGGER.traceExit(msg);
    }

    @FXML
    @SuppressWarnings("unused")
    private void ctxmnuChangeOnAction(ActionEvent actionEvent) {
        EntryMessage msg;

        msg = LOGGER.traceEntry("ctxmnuChangeOnAction()");

        TreeItem<ProductTreeBean> selected = tblCatalogue.getSelectionModel().getSelectedItem();
        if (selected == null) {
            LOGGER.debug("no selected item");
            LOGGER.traceExit(msg);
            return;
        }

        NotebookEntryType eType = selected.getValue().getNodeType();

        // Only the deleted-bean event changes the tree. The captured row and its parent (or the
        // root) are the ones used, even if the selection has moved on by the time the editor
        // deletes the bean.
        switch (eType) {
            case PRODUCTCATEGORY:
                TreeItem<ProductTreeBean> root = tblCatalogue.getRoot();
                ProductCategoryEditor editor = new ProductCategoryEditor(selected.getValue().getProductCategoryBean());
                loadTab.accept(resources.getString("tab.productcategory"), editor);
                editorTabSetUp(editor);
                editor.deletedBeanProperty().addListener((observable, oldValue, newValue) -> {
                    root.getChildren().remove(selected);
                });
                break;

            case PRODUCT:
                TreeItem<ProductTreeBean> parent = selected.getParent();
                ProductEditor editor2 = new ProductEditor(selected.getValue().getProductBean());
                loadTab.accept(resources.getString("tab.product"), editor2);
                editorTabSetUp(editor2);
                editor2.deletedBeanProperty().addListener((observable, oldValue, newValue) -> {
                    parent.getChildren().remove(selected);
                });
                break;

            default:
                LOGGER.debug("ctxmnuChangeOnAction(): Unknown node type: {}", eType);
                LOGGER.traceExit(msg);
                return;
        }

        LOGGER.traceExit(msg);
    }

    /**
     * Shared by the Delete button and the context menu; it needs a selected row and a bean whose
     * canDelete() is true.
     */
    @FXML
    @SuppressWarnings("unused")
    private void ctxmnuDeleteOnAction(ActionEvent actionEvent) {
        EntryMessage msg;

        msg = LOGGER.traceEntry("ctxmnuDeleteOnAction()");

        TreeItem<ProductTreeBean> treeItem = tblCatalogue.getSelectionModel().getSelectedItem();
        // With no row selected the value is taken as null and caught by the check below.
        ProductTreeBean ptb = treeItem == null ? null : treeItem.getValue();

        if (ptb == null) {
            LOGGER.debug("no item selected");
            LOGGER.traceExit(msg);
            return;
        }

        // A bean that cannot be deleted produces only an information alert, and nothing is
        // removed.
        if (!ptb.canDelete()) {
            Alert alertNonUnique = new Alert(Alert.AlertType.INFORMATION, resources.getString("alert.cannotdelete"),
                    ButtonType.OK);
            alertNonUnique.showAndWait();
            LOGGER.traceExit(msg);
            return;
        }

        Alert alertConfirm = new Alert(Alert.AlertType.CONFIRMATION, resources.getString("alert.confirmdelete"),
                ButtonType.NO, ButtonType.YES);
        Optional<ButtonType> result = alertConfirm.showAndWait();
        LOGGER.debug("after delete dialog: result:{}, result.get:{}", result, result.get());
        if (result.isPresent() && result.get() == ButtonType.YES) {
            LOGGER.debug("after delete confirmed");
            // The bean is deleted first, and only then is its row taken out of its parent;
            // refresh() redraws the remaining cells.
            ptb.delete();
            TreeItem<ProductTreeBean> parent = treeItem.getParent();
            parent.getChildren().remove(treeItem);
            tblCatalogue.refresh();
        }

        LOGGER.traceExit(msg);
    }

    @FXML
    @SuppressWarnings("unused")
    private void ctxmnuShowRetailersOnAction(ActionEvent actionEvent) {
        EntryMessage msg;

        msg = LOGGER.traceEntry("ctxmnuShowRetailersOnAction()");

        TreeItem<ProductTreeBean> selected = tblCatalogue.getSelectionModel().getSelectedItem();
        if (selected == null) {
            LOGGER.debug("no selected item");
            LOGGER.traceExit(msg);
            return;
        }

        // Category rows have no retailers, so the handler returns without opening a tab.
        if (selected.getValue().getNodeType() == NotebookEntryType.PRODUCTCATEGORY) {
            LOGGER.debug("ctxmnuShowRetailersOnAction(): ProductCategory selected");
            return;
        }

        // Reads the same selected item again to get the product that the retailer view is opened
        // for.
        ProductBean product = tblCatalogue.getSelectionModel().selectedItemProperty().getValue().getValue()
                .getProductBean();
        RetailerHasProductCat retailerHasProductCat = new RetailerHasProductCat(product);
        // The retailer tab is not passed through editorTabSetUp, so it is given none of the split
        // or tab callbacks.
        loadTab.accept(resources.getString("tab.retailerhasproduct"), retailerHasProductCat);
    }

    /**
     * Passes the split callbacks and loadTab on to an opened editor so that it can open panes and
     * tabs of its own; clearTab is not passed on.
     */
    private void editorTabSetUp(INotebookLoadable editor) {
        editor.setLoadSplit(loadSplit);
        editor.setClearSplit(clearSplit);
        editor.setLoadTab(loadTab);
    }

}
