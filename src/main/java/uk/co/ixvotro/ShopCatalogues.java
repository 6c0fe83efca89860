/*
 * Tab page of buttons, each of which opens a shopping view in a new notebook tab: a purchase
 * editor, the shopping list, or the retailer, brand, product and product-category catalogues. The
 * constructor loads the FXML layout with this pane as root and controller, which injects the
 * resource bundle used for the tab titles. The hosting notebook must supply loadTab before any
 * button is pressed and clearSplit before the tab is closed.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class ShopCatalogues extends AnchorPane implements INotebookLoadable {

    private static final Logger LOGGER = LogManager.getLogger();

    @FXML
    private ResourceBundle resources;

    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;

    /**
     * A layout that cannot be read is rethrown as a RuntimeException, so construction fails
     * instead of producing an empty pane.
     */
    ShopCatalogues() {
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/ShopCatalogues.fxml"), ResourceBundle.getBundle("notebook"));
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        return;
    }

    /**
     * The hosting notebook sets these callbacks. The handlers below use loadTab to open each view
     * and clearSplit when this tab closes.
     */
    @Override
    public void setLoadSplit(Consumer<Node> method) {
        loadSplit = method;
        return;
    }

    @Override
    public void setClearSplit(Consumer<Node> method) {
        clearSplit = method;
        return;
    }

    @Override
    public void setLoadTab(BiConsumer<String, Node> method) {
        loadTab = method;
        return;
    }

    @Override
    public void setClearTab(Consumer<Node> method) {
        clearTab = method;
        return;
    }

    /**
     * Each click builds a new view instance and passes it to loadTab together with a title looked
     * up by bundle key. For example, this button uses "tab.purchase".
     */
    @FXML
    private void btnPurchaseAddOnAction(ActionEvent event) {
        final PurchaseEditor purchaseEditor = new PurchaseEditor();

        loadTab.accept(resources.getString("tab.purchase"), purchaseEditor);

        return;
    }

    @FXML
    private void btnShoppingListOnAction(ActionEvent event) {
        final ShoppingListCat shoppingListCat = new ShoppingListCat();

        loadTab.accept(resources.getString("tab.shoppinglist"), shoppingListCat);

        return;
    }

    @FXML
    private void btnTopRetailersOnAction(ActionEvent event) {
        final RetailerCat retailerCat = new RetailerCat();

        loadTab.accept(resources.getString("tab.retailercatalogue"), retailerCat);

        return;
    }

    @FXML
    private void btnTopBrandsOnAction(ActionEvent event) {
        final ProductBrandCat brandCat = new ProductBrandCat();

        loadTab.accept(resources.getString("tab.productbrandcatalogue"), brandCat);

        return;
    }

    @FXML
    private void btnTopProductsOnAction(ActionEvent event) {
        final ProductCat productCat = new ProductCat();

        loadTab.accept(resources.getString("tab.productcatalogue"), productCat);

        return;
    }

    @FXML
    private void btnTopProductCategoriesOnAction(ActionEvent event) {
        final ProductCategoryCat productCategoryCat = new ProductCategoryCat();

        loadTab.accept(resources.getString("tab.productcategorycatalogue"), productCategoryCat);

        return;
    }

    /**
     * On a close request, the pane asks the notebook to clear the split area and passes itself as
     * the node concerned.
     */
    @FXML
    private void tabOnCloseRequest(Event event) {
        clearSplit.accept(this);

        return;
    }

}
