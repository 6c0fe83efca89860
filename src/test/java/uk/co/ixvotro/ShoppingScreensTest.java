package uk.co.ixvotro;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import uk.co.ixvotro.fxbean.ProductBrandBean;
import uk.co.ixvotro.fxbean.ProductCategoryBean;
import uk.co.ixvotro.fxbean.RetailerBean;

import java.nio.file.Path;
import java.util.ResourceBundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.ixvotro.TestSupport.field;
import static uk.co.ixvotro.TestSupport.fx;

/**
 * The shopping screens as a new user reaches them from the main window's Shopping button
 * (ShopCatalogues) and the New menu, on an hsqldb database initialised from the shipped resources.
 */
class ShoppingScreensTest {

    private static final ResourceBundle TEXT = ResourceBundle.getBundle("notebook");
    private static TabPane tabs;
    private static ShopCatalogues shop;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        TestSupport.connect(TestSupport.hsqldbSettings(dir.resolve("db"), true));
        fx(() -> {
            tabs = new TabPane();
            Stage stage = new Stage();
            stage.setScene(new Scene(tabs, 1200, 800));
            stage.show();
            // as TopController.btnTopShoppingOnAction puts it in the split pane
            shop = new ShopCatalogues();
            shop.setLoadTab(ShoppingScreensTest::loadTab);
        });
    }

    /** TopController's loadTab: each node in a new tab, given the callbacks. */
    private static void loadTab(String label, Node node) {
        Tab tab = new Tab(label, node);
        tab.setOnCloseRequest(event -> ((INotebookLoadable) node).clearUpOnClose(event));
        tabs.getTabs().add(tab);
        tabs.getSelectionModel().select(tab);
        ((INotebookLoadable) node).setLoadTab(ShoppingScreensTest::loadTab);
        ((INotebookLoadable) node).setClearTab(n -> tabs.getTabs().remove(tab));
    }

    /** The content of the tab opened last. */
    @SuppressWarnings("unchecked")
    private static <T> T opened() {
        return (T) tabs.getTabs().getLast().getContent();
    }

    /** Presses the button labelled with the bundle text {@code key} under {@code root}. */
    private static void press(Parent root, String key) {
        for (Node node : root.lookupAll(".button")) {
            if (node instanceof Button button && TEXT.getString(key).equals(button.getText())) {
                button.fire();
                return;
            }
        }
        throw new AssertionError("no button " + key);
    }

    /** Chooses the menu item labelled {@code key} of a control's context menu or a menu button. */
    private static void choose(Node owner, String key) {
        var items = owner instanceof MenuButton mb ? mb.getItems() : ((Control) owner).getContextMenu().getItems();
        for (MenuItem item : items) {
            if (TEXT.getString(key).equals(item.getText())) {
                item.fire();
                return;
            }
        }
        throw new AssertionError("no menu item " + key);
    }

    private static void type(Object screen, String field, String text) throws ReflectiveOperationException {
        TextField textField = field(screen, field);
        textField.setText(text);
    }

    private static void save(Object editor) throws ReflectiveOperationException {
        Button save = field(editor, "btnSave");
        assertTrue(!save.isDisabled(), "Save is disabled");
        save.fire();
    }

    @Test
    void retailerBrandCategoryAndProductAreAddedThroughTheirCatalogues() throws Exception {
        fx(() -> {
            press(shop, "btn.shop.retailers");
            RetailerCat retailers = opened();
            press(retailers, "btn.add");
            RetailerEditor retailer = opened();
            type(retailer, "fldName", "Garden Centre");
            save(retailer);
            TableView<RetailerBean> retailerTable = field(retailers, "tblCatalogue");
            assertTrue(retailerTable.getItems().stream().anyMatch(r -> "Garden Centre".equals(r.getName())));

            press(shop, "btn.shop.brands");
            ProductBrandCat brands = opened();
            press(brands, "btn.add");
            ProductBrandEditor brand = opened();
            type(brand, "fldName", "Acme");
            save(brand);

            press(shop, "btn.shop.productcategories");
            ProductCategoryCat categories = opened();
            press(categories, "btn.add");
            ProductCategoryEditor category = opened();
            type(category, "fldName", "Pots");
            save(category);

            press(shop, "btn.shop.products");
            ProductCat products = opened();
            // the new category is a node of the tree; select it and add a product to it
            var tree = (javafx.scene.control.TreeTableView<ProductTreeBean>) field(products, "tblCatalogue");
            var potsNode = tree.getRoot().getChildren().stream()
                    .filter(n -> "Pots".equals(n.getValue().getProductCategoryBean().getName())).findFirst().orElseThrow();
            tree.getSelectionModel().select(potsNode);
            choose(products.lookup(".menu-button"), "menu.product.product");
            ProductEditor product = opened();
            type(product, "fldName", "Flower pot");
            type(product, "fldNameDetail_1", "12 cm");
            ProductBrandCombo brandCombo = field(product, "parentProductBrand");
            brandCombo.setValue(brandCombo.getItems().stream().filter(b -> "Acme".equals(b.getName())).findFirst().orElseThrow());
            save(product);
            assertEquals(1, potsNode.getChildren().size());
            assertEquals("Acme", potsNode.getChildren().getFirst().getValue().getProductBean().getProductBrand().getName());

            // the name and detail combos offer what was saved
            ProductCategoryBean pots = ProductCategoryBean.fetchAll().stream()
                    .filter(c -> "Pots".equals(c.getName())).findFirst().orElseThrow();
            ProductNameCombo names = new ProductNameCombo(pots);
            assertEquals(java.util.List.of("Flower pot"), names.getItems());
            ProductDetailCombo details = new ProductDetailCombo(pots);
            details.productNameProperty().set("Flower pot");
            assertEquals(java.util.List.of("12 cm"), details.getItems());
        });
    }
}
