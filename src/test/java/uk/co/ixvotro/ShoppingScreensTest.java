/*
 * Drives the shopping screens through a ShopCatalogues panel and a TabPane, side by side in one
 * window, built once for the class on a file hsqldb database in a temporary directory. Each list
 * and editor the tests reach is loaded as a new last tab, which opened() reads back, and the
 * helpers lay out the whole scene before pressing, picking or editing, so the controls that
 * lookups need exist and have their state. Results are checked in the screens and again through
 * the beans' fetch methods or the trug's listers. The database and the tabs carry over between
 * tests, so each test uses names of its own; beans made outside the screens go through brand,
 * retailer and product, which save them as the editors do.
 */
package uk.co.ixvotro;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import uk.co.ixvotro.fxbean.ProductBean;
import uk.co.ixvotro.fxbean.ProductBrandBean;
import uk.co.ixvotro.fxbean.ProductCategoryBean;
import uk.co.ixvotro.fxbean.PurchaseBean;
import uk.co.ixvotro.fxbean.RetailerBean;
import uk.co.ixvotro.fxbean.RetailerHasProductBean;
import uk.co.ixvotro.fxbean.SaleBean;
import uk.co.ixvotro.fxbean.ShoppingListBean;
import uk.co.ixvotro.spi.IPurchase;
import uk.co.ixvotro.spi.ISale;
import uk.co.ixvotro.spi.ITrug;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.ixvotro.TestSupport.field;
import static uk.co.ixvotro.TestSupport.choose;
import static uk.co.ixvotro.TestSupport.fx;
import static uk.co.ixvotro.TestSupport.leave;
import static uk.co.ixvotro.TestSupport.loadTab;
import static uk.co.ixvotro.TestSupport.showStage;
import static uk.co.ixvotro.TestSupport.type;

/**
 * The shopping screens as a new user reaches them from the main window's Shopping button
 * (ShopCatalogues) and the New menu, on an hsqldb database initialised from the shipped resources.
 */
class ShoppingScreensTest {

    /**
     * Bundle used for tab titles.
     */
    private static final ResourceBundle TEXT = ResourceBundle.getBundle("notebook");
    /**
     * The connection connect returned, used for listers the beans don't offer, such as those for
     * purchase and sale items.
     */
    private static ITrug trug;
    /**
     * Every screen opened through the panel lands here, through its loadTab hook.
     */
    private static TabPane tabs;
    private static ShopCatalogues shop;
    /**
     * Kept so focus() can hand the window its focus back before each test.
     */
    private static Stage stage;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // Connects before any screen is built; the temporary directory comes in as a parameter of
        // this class-level setup.
        trug = TestSupport.connect(TestSupport.hsqldbSettings(dir.resolve("db"), true));
        fx(() -> {
            tabs = new TabPane();
            // as TopController.btnTopShoppingOnAction puts it in the split pane
            shop = new ShopCatalogues();
            // Sends the panel's tab loading into the test's pane, so opened() can reach each
            // screen the panel opens.
            shop.setLoadTab((label, n) -> loadTab(tabs, label, n));
            stage = showStage(new SplitPane(shop, tabs), 1600, 900);
        });
    }

    /** A dialog of the test before takes the focus; the window gets it back as a user's click gives it. */
    @BeforeEach
    void focus() throws Exception {
        TestSupport.focus(stage);
    }

    // ---------------------------------------------------------------- the jobs

    /**
     * A brand and a category added through their lists, a product of both through the product
     * tree; the shopping list editor's name and detail combos then offer it.
     */
    @Test
    void aProductOfANewBrandAndCategoryIsAddedAndOfferedByName() throws Exception {
        fx(() -> {
            // The brand list opens, its Add opens an editor as a further tab, and save closes that
            // editor.
            press(shop, "btn.shop.brands");
            press(opened(), "btn.add");
            ProductBrandEditor brand = opened();
            type(brand, "fldName", "Acme");
            save(brand);

            press(shop, "btn.shop.productcategories");
            press(opened(), "btn.add");
            ProductCategoryEditor category = opened();
            type(category, "fldName", "Pots");
            save(category);

            press(shop, "btn.shop.products");
            ProductCat products = opened();
            TreeTableView<ProductTreeBean> tree = field(products, "tblCatalogue");
            // The new category shows as a node of the product tree; with it selected, the menu
            // button's product entry puts the new product under it.
            TreeItem<ProductTreeBean> pots = node(tree.getRoot(), "Pots");
            tree.getSelectionModel().select(pots);
            choose(products.lookup(".menu-button"), "menu.product.product");
            ProductEditor product = opened();
            // The brand is picked by the name the combo shows for it.
            pick(field(product, "parentProductBrand"), "Acme");
            type(product, "fldName", "Flower pot");
            type(product, "fldNameDetail_1", "12 cm");
            save(product);
            // After save the product is the first child of Pots and is read straight from its tree
            // item.
            ProductBean pot = pots.getChildren().getFirst().getValue().getProductBean();
            assertEquals("Flower pot", pot.getName());
            assertEquals("Acme", pot.getProductBrand().getName());
            assertEquals("Pots", pot.getProductCategory().getName());

            // the shopping list editor offers the new product's name, then its detail
            press(shop, "btn.shop.shoppinglist");
            ShoppingListCat list = opened();
            press(list, "btn.add");
            ShoppingListEditor entry = opened();
            pick(field(entry, "cmbProductCategory"), "Pots");
            pick(field(entry, "cmbProductBrand"), "Acme");
            ProductNameCombo names = field(entry, "cmbProductName");
            // Filtered by category and brand, the name combo offers only the new product, and the
            // chosen name then limits the detail combo to its one detail.
            assertEquals(List.of("Flower pot"), names.getItems());
            names.setValue("Flower pot");
            ProductDetailCombo details = field(entry, "cmbProductDetail");
            assertEquals(List.of("12 cm"), details.getItems());
            details.setValue("12 cm");
            save(entry);
            // The stored entry refers to the same product by sameAs, not to a copy.
            assertTrue(ShoppingListBean.fetchAll().stream().anyMatch(s -> s.hasValidProduct()
                    && s.getProduct().sameAs(pot)));
        });
    }

    /**
     * Retailers, brands and product categories through their own list and editor: a new item
     * refused while its name is empty or already taken, changed, then deleted.
     */
    @ParameterizedTest
    @ValueSource(strings = {"btn.shop.retailers", "btn.shop.brands", "btn.shop.productcategories"})
    void anItemIsAddedChangedAndDeleted(String catalogue) throws Exception {
        // The same steps run for each of three lists, named by their button keys; Zebra can be
        // reused because each list holds its own kind of item.
        fx(() -> {
            press(shop, catalogue);
            Parent list = opened();
            press(list, "btn.add");
            Parent editor = opened();
            // A fresh editor starts with an empty name, so Save starts disabled.
            assertTrue(((Button) field(editor, "btnSave")).isDisabled(), "no name, no save");
            type(editor, "fldName", "Zebra");
            leave(editor, "fldName");
            save(editor);
            assertTrue(rows(list).containsKey("Zebra"));

            // A second editor with the same name keeps Save disabled and is left open without
            // saving.
            press(list, "btn.add");
            Parent again = opened();
            type(again, "fldName", "Zebra");
            leave(again, "fldName");
            assertTrue(((Button) field(again, "btnSave")).isDisabled(), "a duplicate name is refused");

            // select finds the row by name through rows().
            select(list, "Zebra");
            press(list, "btn.change");
            editor = opened();
            type(editor, "fldDescription", "Striped");
            save(editor);
            // The list is opened again, so the description is read from a fresh list rather than
            // from the edited bean.
            press(shop, catalogue);
            list = opened();
            assertEquals("Striped", rows(list).get("Zebra").description());

            select(list, "Zebra");
            // The future is armed before Delete; it answers Yes, and get waits at most one second
            // for it.
            CompletableFuture<String> confirm = TestSupport.answerDialog(ButtonType.YES);
            press(list, "btn.delete");
            confirm.get(1, TimeUnit.SECONDS);
            // The row is gone from the open list and also from a newly opened one.
            assertFalse(rows(list).containsKey("Zebra"));
            press(shop, catalogue);
            assertFalse(rows(opened()).containsKey("Zebra"));
        });
    }

    @Test
    void theProductMenuOpensWithNoRowSelected() throws Exception {
        fx(() -> {
            press(shop, "btn.shop.products");
            ProductCat products = opened();
            TreeTableView<ProductTreeBean> tree = field(products, "tblCatalogue");
            // With no row selected, the menu has neither a product to delete nor one whose
            // retailers it could show.
            tree.getSelectionModel().clearSelection();
            ContextMenu menu = tree.getContextMenu();
            // Runs the menu's showing handler with a real WINDOW_SHOWING event, as opening the
            // menu would, so its items take their state for an empty selection.
            menu.getOnShowing().handle(new WindowEvent(menu, WindowEvent.WINDOW_SHOWING));
            assertTrue(((MenuItem) field(products, "ctxmnuDelete")).isDisable(), "nothing to delete");
            assertTrue(((MenuItem) field(products, "ctxmnuRetailers")).isDisable(), "no product's retailers");
        });
    }

    /**
     * A product rebranded through one bean (the editor's) keeps its names in the bean of the same
     * product shown elsewhere (the tree's), and in the database.
     */
    @Test
    void aProductRebrandedThroughAnotherBeanKeepsItsNames() throws Exception {
        fx(() -> {
            // Two beans over one stored product: shown stands for the tree's bean and edited for
            // the editor's; each is built from the stored item that get() yields.
            ProductBean shown = new ProductBean(product("Tools", brand("Spear"), "Dibber", "Oak").get().orElseThrow());
            ProductBean edited = new ProductBean(shown.get().orElseThrow());
            // Save-required is set before any change, as the editors set it.
            edited.setSaveRequired(true);
            edited.setProductBrand(brand("Jackson"));   // clears the names, which are typed again
            edited.setName("Dibber");
            edited.setNameDetail_1("Oak");
            edited.save();
            // After edited is saved, shown still reads Dibber Oak, and so does a fresh fetch found
            // by sameAs.
            assertEquals("Dibber Oak", shown.getName() + " " + shown.getNameDetail_1());
            ProductBean stored = ProductBean.fetchAll().stream().filter(p -> p.sameAs(shown)).findFirst().orElseThrow();
            assertEquals("Dibber Oak", stored.getName() + " " + stored.getNameDetail_1());
        });
    }

    /** A change of brand and name cancelled in the editor leaves the stored product as it was. */
    @Test
    void aRebrandCancelledInTheEditorLeavesTheStoredNames() throws Exception {
        fx(() -> {
            ProductBean editing = new ProductBean(product("Tools", brand("Fiskars"), "Sieve", "Fine").get().orElseThrow());
            editing.setSaveRequired(true);
            editing.setProductBrand(brand("Wolf Garten"));
            editing.setName("Riddle");
            // cancelEdit drops both the brand change and the new name, so a fresh fetch still
            // gives Sieve Fine.
            editing.cancelEdit();
            ProductBean stored = ProductBean.fetchAll().stream().filter(p -> p.sameAs(editing)).findFirst().orElseThrow();
            assertEquals("Sieve Fine", stored.getName() + " " + stored.getNameDetail_1());
        });
    }

    @Test
    void aProductIsChangedAndDeletedInTheProductTree() throws Exception {
        fx(() -> {
            // Bone meal has no brand and an empty detail, and goes in the Fertiliser category the
            // initialised database holds.
            product("Fertiliser", null, "Bone meal", "");
            press(shop, "btn.shop.products");
            ProductCat products = opened();
            TreeTableView<ProductTreeBean> tree = field(products, "tblCatalogue");
            // node expands each parent, so the child rows exist before one is selected.
            tree.getSelectionModel().select(node(node(tree.getRoot(), "Fertiliser"), "Bone meal"));
            press(products, "btn.change");
            ProductEditor editor = opened();
            type(editor, "fldDescription", "Slow release");
            save(editor);

            // Reopened so the description is read from a newly built tree.
            press(shop, "btn.shop.products");
            products = opened();
            tree = field(products, "tblCatalogue");
            TreeItem<ProductTreeBean> boneMeal = node(node(tree.getRoot(), "Fertiliser"), "Bone meal");
            assertEquals("Slow release", boneMeal.getValue().descriptionProperty().get());
            tree.getSelectionModel().select(boneMeal);
            CompletableFuture<String> confirm = TestSupport.answerDialog(ButtonType.YES);
            press(products, "btn.delete");
            confirm.get(1, TimeUnit.SECONDS);
            // The deleted item no longer has a parent, so it has left the tree, and no stored
            // product named Bone meal remains.
            assertNull(boneMeal.getParent(), "the row is gone");
            assertTrue(ProductBean.fetchAll().stream().noneMatch(p -> "Bone meal".equals(p.getName())));
        });
    }

    @Test
    void retailerHasProductIsShownFetchedAndDeleted() throws Exception {
        fx(() -> {
            RetailerBean retailer = retailer("Hardware Store");
            // Two Trowel products that differ only in detail, so the detail combo has a choice to
            // offer.
            ProductBean trowel = product("Tools", null, "Trowel", "narrow");
            product("Tools", null, "Trowel", "wide");
            // as PurchaseItemBean.save() records it
            RetailerHasProductBean link = new RetailerHasProductBean();
            link.setRetailer(retailer);
            link.setProduct(trowel);
            link.setSKU("TR-1");
            link.save();

            press(shop, "btn.shop.retailers");
            RetailerCat retailers = opened();
            select(retailers, "Hardware Store");
            // The retailer table's context menu opens the retailer's products as a new tab.
            choose(field(retailers, "tblCatalogue"), "menu.retailer.products");
            RetailerHasProductCat sells = opened();
            TableView<RetailerHasProductBean> items = field(sells, "tbvItems");
            // Only the link made above, for the narrow trowel, is listed.
            assertEquals(1, items.getItems().size());
            assertEquals("TR-1", items.getItems().getFirst().getSKU());

            // fetch by category, name and detail (ProductLister.name(name, detail, null))
            ((Button) field(sells, "btnClear")).fire();
            pick(field(sells, "parentProductCategory"), "Tools");
            pick(field(sells, "parentProductName"), "Trowel");
            ProductDetailCombo detail = field(sells, "parentProductDetail_1");
            // Both details are offered for Trowel in Tools, and narrow is chosen.
            assertEquals(List.of("narrow", "wide"), detail.getItems());
            detail.setValue("narrow");
            ((Button) field(sells, "btnFetch")).fire();
            // The fetch returns one row, the Hardware Store link.
            assertEquals(1, items.getItems().size());
            assertEquals("Hardware Store", items.getItems().getFirst().getRetailer().getName());

            items.getSelectionModel().select(0);
            CompletableFuture<String> confirm = TestSupport.answerDialog(ButtonType.YES);
            ((Button) field(sells, "btnDelete")).fire();
            confirm.get(1, TimeUnit.SECONDS);
            // The row leaves the table, and fetchByRetailer finds nothing stored.
            assertTrue(items.getItems().isEmpty(), "the deleted row is gone");
            assertTrue(RetailerHasProductBean.fetchByRetailer(retailer).isEmpty());
        });
    }

    /** A category added through its list is offered for deletion there in the same session. */
    @Test
    void aCategoryAddedIsOfferedForDeleteInTheSameList() throws Exception {
        fx(() -> {
            press(shop, "btn.shop.productcategories");
            Parent list = opened();
            press(list, "btn.add");
            ProductCategoryEditor editor = opened();
            type(editor, "fldName", "Cloches");
            save(editor);
            select(list, "Cloches");
            // Delete is enabled for a category added in this session.
            assertFalse(((Button) field(list, "btnDelete")).isDisabled(), "Delete is offered");
        });
    }

    @Test
    void theCloseButtonOfARetailersProductsClosesItsTab() throws Exception {
        fx(() -> {
            retailer("Garden Centre");
            press(shop, "btn.shop.retailers");
            RetailerCat retailers = opened();
            select(retailers, "Garden Centre");
            choose(field(retailers, "tblCatalogue"), "menu.retailer.products");
            RetailerHasProductCat sells = opened();
            press(sells, "btn.close");
            // No tab still holds the products screen as its content.
            assertFalse(tabs.getTabs().stream().anyMatch(t -> t.getContent() == sells), "the tab closed");
        });
    }

    @Test
    void productsGoOnTheShoppingListAndComeOff() throws Exception {
        fx(() -> {
            // Peat free, with an empty detail, and Grit, with 20 kg, both in the Compost category.
            ProductBean peat = product("Compost", null, "Peat free", "");
            ProductBean grit = product("Compost", null, "Grit", "20 kg");
            press(shop, "btn.shop.shoppinglist");
            ShoppingListCat list = opened();
            // chosen by name in the editor
            press(list, "btn.add");
            ShoppingListEditor editor = opened();
            pick(field(editor, "cmbProductCategory"), "Compost");
            // The category is picked first, then the name.
            pick(field(editor, "cmbProductName"), "Peat free");
            save(editor);
            // copied from the product tree
            TreeTableView<ProductTreeBean> tree = field(list, "tbvProducts");
            // Grit is selected in the list's own product tree, and the context item copies it onto
            // the list.
            tree.getSelectionModel().select(node(node(tree.getRoot(), "Compost"), "Grit"));
            ((MenuItem) field(list, "ctxmnuProdCopyToSL")).fire();

            TableView<ShoppingListBean> table = field(list, "tblCatalogue");
            // Each product is found in the table by sameAs and checked as stored, then deleted
            // with a Yes and checked as gone from both the table and the store.
            for (ProductBean product : List.of(peat, grit)) {
                ShoppingListBean onList = table.getItems().stream()
                        .filter(s -> s.hasValidProduct() && s.getProduct().sameAs(product)).findFirst().orElseThrow();
                assertTrue(ShoppingListBean.fetchAll().stream().anyMatch(s -> s.sameAs(onList)));
                table.getSelectionModel().select(onList);
                CompletableFuture<String> confirm = TestSupport.answerDialog(ButtonType.YES);
                press(list, "btn.delete");
                confirm.get(1, TimeUnit.SECONDS);
                assertFalse(table.getItems().contains(onList));
                assertTrue(ShoppingListBean.fetchAll().stream().noneMatch(s -> s.sameAs(onList)), "taken off");
            }
            // Exactly one Peat free product after the run, so choosing it by name reused the
            // stored product.
            assertEquals(1, ProductBean.fetchAll().stream().filter(p -> "Peat free".equals(p.getName())).count(),
                    "the product chosen, not a copy of it");
        });
    }

    @Test
    void purchaseWithTwoItemsIsSavedAndShownAgain() throws Exception {
        fx(() -> {
            retailer("Seed Merchant");
            ProductBean canes = product("Tools", null, "Canes", "1.8 m");
            // Canes are put on the shopping list directly, to be bought below.
            ShoppingListBean wanted = new ShoppingListBean();
            wanted.setProduct(canes);
            wanted.save();

            press(shop, "btn.shop.purchase");
            PurchaseEditor purchase = opened();
            ((SafeDatePicker) field(purchase, "dtpDate")).setValue(LocalDate.now());
            pick(field(purchase, "parentRetailer"), "Seed Merchant");
            // a product new to the notebook, typed into the blank row
            TableView<Object> items = field(purchase, "tbvItems");
            // Row 0 starts as the blank row; category, name and detail typed into its combos make
            // a product the notebook doesn't hold yet.
            editCombo(items, 0, field(purchase, "tbvPIProductCategory"), "Fertiliser");
            editCombo(items, 0, field(purchase, "tbvPIProductName"), "Tomato feed");
            editCombo(items, 0, field(purchase, "tbvPIProductDetail"), "1 l");
            // a product from the shopping list
            TableView<ShoppingListBean> shopping = field(purchase, "tblShoppingList");
            shopping.getSelectionModel().select(shopping.getItems().stream()
                    .filter(s -> s.sameAs(wanted)).findFirst().orElseThrow());
            ((MenuItem) field(purchase, "ctxmnuShopCopyToPU")).fire();

            // A new blank row follows the two items.
            assertEquals(3, items.getItems().size(), "two items and the blank row");
            // Row 0 is the typed product and row 1 the copied Canes; costs of 4.50 and 1.25 add up
            // to the 5.75 total typed below.
            editText(items, 0, field(purchase, "tbvPIItemCost"), "£4.50");
            editText(items, 0, field(purchase, "tbvPIProductSKU"), "TF-1");
            editText(items, 1, field(purchase, "tbvPIItemCost"), "1.25");
            type(purchase, "numTotalPrice", "£5.75");
            save(purchase);

            List<IPurchase> stored = purchasesFrom("Seed Merchant");
            assertEquals(1, stored.size());
            assertEquals(new BigDecimal("5.75"), stored.getFirst().getTotalCost().orElseThrow());
            // The £ sign in the total is stored as currency GBP.
            assertEquals("GBP", stored.getFirst().getCurrency().orElseThrow());
            assertTrue(ShoppingListBean.fetchAll().stream().noneMatch(s -> s.sameAs(wanted)),
                    "bought from the shopping list, so taken off it");
            ProductBean feed = ProductBean.fetchAll().stream()
                    .filter(p -> "Tomato feed".equals(p.getName()) && "1 l".equals(p.getNameDetail_1()))
                    .findFirst().orElseThrow();
            // The SKU typed in the row is stored against the new product through a
            // retailer-has-product link.
            assertEquals("TF-1", RetailerHasProductBean.fetchByProduct(feed).getFirst().getSKU());

            // reopened as the diary does
            loadTab(tabs, "purchase", new PurchaseEditor(new PurchaseBean(stored.getFirst())));
            PurchaseEditor again = opened();
            assertEquals("£5.75", ((TextField) field(again, "numTotalPrice")).getText());
            TableView<Object> itemsAgain = field(again, "tbvItems");
            assertEquals(3, itemsAgain.getItems().size());
            // Compared as a set, so the check doesn't depend on which row each item comes back in.
            assertEquals(Set.of("Tomato feed £4.50", "Canes £1.25"), Set.of(
                    cellText(itemsAgain, 0, field(again, "tbvPIProductName")) + " "
                            + cellText(itemsAgain, 0, field(again, "tbvPIItemCost")),
                    cellText(itemsAgain, 1, field(again, "tbvPIProductName")) + " "
                            + cellText(itemsAgain, 1, field(again, "tbvPIItemCost"))));

            // changed: an item taken out through the items' menu, the total typed again
            itemsAgain.getSelectionModel().select(0);
            CompletableFuture<String> confirm = TestSupport.answerDialog(ButtonType.YES);
            ((MenuItem) field(again, "ctxmnuDelete")).fire();
            confirm.get(1, TimeUnit.SECONDS);
            // The total is typed again to match the one item that is left.
            type(again, "numTotalPrice", "£1.00");
            save(again);
            // One item stays stored for the purchase.
            assertEquals(1, trug.getPurchaseItemLister().purchase(stored.getFirst()).fetch().size());

            // deleted once it has no items left
            loadTab(tabs, "purchase", new PurchaseEditor(new PurchaseBean(purchasesFrom("Seed Merchant").getFirst())));
            PurchaseEditor last = opened();
            assertEquals("£1.00", ((TextField) field(last, "numTotalPrice")).getText());
            // Delete stays disabled while the purchase still has items.
            assertTrue(((Button) field(last, "btnDelete")).isDisabled(), "a purchase with items is kept");
            ((TableView<?>) field(last, "tbvItems")).getSelectionModel().select(0);
            confirm = TestSupport.answerDialog(ButtonType.YES);
            ((MenuItem) field(last, "ctxmnuDelete")).fire();
            confirm.get(1, TimeUnit.SECONDS);
            save(last);
            // Reopened once more: with no items, Delete is fired and confirmed.
            loadTab(tabs, "purchase", new PurchaseEditor(new PurchaseBean(purchasesFrom("Seed Merchant").getFirst())));
            confirm = TestSupport.answerDialog(ButtonType.YES);
            ((Button) field(opened(), "btnDelete")).fire();
            confirm.get(1, TimeUnit.SECONDS);
            // No purchase from Seed Merchant remains.
            assertTrue(purchasesFrom("Seed Merchant").isEmpty());
        });
    }

    @Test
    void saleWithTwoItemsIsSavedAndShownAgain() throws Exception {
        fx(() -> {
            // as TopController.mnuNewSaleOnAction opens it
            loadTab(tabs, TEXT.getString("tab.sales"), new SaleEditor());
            SaleEditor sale = opened();
            ((SafeDatePicker) field(sale, "dtpDate")).setValue(LocalDate.now());
            type(sale, "purchasedBy", "Neighbour");
            TableView<Object> items = field(sale, "tbvItems");
            // a new species typed into the blank row's species cell
            editCombo(items, 0, field(sale, "tbvPlantSpecies"), "Tomato");
            // Costs of 0.50 and 0.75 add up to the 1.25 total typed below.
            editText(items, 0, field(sale, "tbvItemCost"), "£0.50");
            editCombo(items, 1, field(sale, "tbvPlantSpecies"), "Courgette");
            editText(items, 1, field(sale, "tbvItemCost"), "£0.75");
            assertEquals(3, items.getItems().size(), "two items and the blank row");
            type(sale, "numTotalPrice", "£1.25");
            save(sale);

            // Expects the one sale this test saves to be the only one fetched.
            List<ISale> stored = trug.getSaleLister().fetch();
            assertEquals(1, stored.size());
            assertEquals(new BigDecimal("1.25"), stored.getFirst().getTotalCost().orElseThrow());
            // Both items are stored for the sale.
            assertEquals(2, trug.getSaleItemLister().sale(stored.getFirst()).fetch().size());

            loadTab(tabs, "sale", new SaleEditor(new SaleBean(stored.getFirst())));
            SaleEditor again = opened();
            assertEquals("£1.25", ((TextField) field(again, "numTotalPrice")).getText());
            TableView<Object> itemsAgain = field(again, "tbvItems");
            // Compared as a set, so the check doesn't depend on row order.
            assertEquals(Set.of("Tomato £0.50", "Courgette £0.75"), Set.of(
                    cellText(itemsAgain, 0, field(again, "tbvPlantSpecies")) + " "
                            + cellText(itemsAgain, 0, field(again, "tbvItemCost")),
                    cellText(itemsAgain, 1, field(again, "tbvPlantSpecies")) + " "
                            + cellText(itemsAgain, 1, field(again, "tbvItemCost"))));

            // Delete stays disabled while the sale has items.
            assertTrue(((Button) field(again, "btnDelete")).isDisabled(), "a sale with items is kept");
            itemsAgain.getSelectionModel().select(0);
            CompletableFuture<String> confirm = TestSupport.answerDialog(ButtonType.YES);
            ((MenuItem) field(again, "ctxmnuDelete")).fire();
            confirm.get(1, TimeUnit.SECONDS);
            // One item and the blank row remain, and one item stays stored.
            assertEquals(2, itemsAgain.getItems().size(), "one item and the blank row");
            assertEquals(1, trug.getSaleItemLister().sale(stored.getFirst()).fetch().size());

            // the item left was stored without a variety, so its variety cell holds null
            editCombo(itemsAgain, 0, field(again, "tbvPlantVariety"), "Sungold");
            save(again);
            // After the save, the remaining item has Sungold as its variety.
            assertEquals("Sungold", trug.getSaleItemLister().sale(stored.getFirst()).fetch().getFirst()
                    .getPlantVariety().orElseThrow().getCommonName());
        });
    }

    // ---------------------------------------------------------------- the editors' own checks

    @Test
    void editorsRefuseToSaveWithoutTheirMandatoryFields() throws Exception {
        fx(() -> {
            press(shop, "btn.shop.products");
            ProductCat products = opened();
            TreeTableView<ProductTreeBean> tree = field(products, "tblCatalogue");
            // Compost is selected, so the new product already has a category and only its name is
            // missing.
            tree.getSelectionModel().select(node(tree.getRoot(), "Compost"));
            choose(products.lookup(".menu-button"), "menu.product.product");
            ProductEditor product = opened();
            // assertSaveNeeds checks that Save is disabled, fills the last missing value, then
            // checks that Save is enabled; the editors are left open without saving.
            assertSaveNeeds(product, () -> type(product, "fldName", "Mulch"));

            press(shop, "btn.shop.shoppinglist");
            press(opened(), "btn.add");
            ShoppingListEditor entry = opened();
            // A shopping list entry is accepted with a nonspecific item in place of a product.
            assertSaveNeeds(entry, () -> type(entry, "fldNonspecificItem", "String"));

            retailer("Corner Shop");
            press(shop, "btn.shop.purchase");
            PurchaseEditor purchase = opened();
            ((SafeDatePicker) field(purchase, "dtpDate")).setValue(LocalDate.now());
            // The purchase date is set first, so the retailer is the last value Save waits for.
            assertSaveNeeds(purchase, () -> pick(field(purchase, "parentRetailer"), "Corner Shop"));

            loadTab(tabs, TEXT.getString("tab.sales"), new SaleEditor());
            SaleEditor sale = opened();
            ((SafeDatePicker) field(sale, "dtpDate")).setValue(LocalDate.now());
            // The sale date is set first, so the buyer is the last value Save waits for.
            assertSaveNeeds(sale, () -> type(sale, "purchasedBy", "Neighbour"));
        });
    }

    @Test
    void aDeliveryDateIsCleared() throws Exception {
        fx(() -> {
            press(shop, "btn.shop.purchase");
            PurchaseEditor purchase = opened();
            SafeDatePicker delivery = field(purchase, "dtpDeliveryDate");
            // A date three days ahead is entered; then the editor text is emptied and an
            // ActionEvent is fired, as Enter would, and the value must become null.
            enterDate(delivery, LocalDate.now().plusDays(3));
            delivery.getEditor().setText("");
            delivery.fireEvent(new ActionEvent());
            assertNull(delivery.getValue());
        });
    }

    @Test
    void aDeliveryDateBeforeThePurchaseDateIsRefused() throws Exception {
        fx(() -> {
            press(shop, "btn.shop.purchase");
            PurchaseEditor purchase = opened();
            SafeDatePicker date = field(purchase, "dtpDate");
            enterDate(date, LocalDate.now().minusDays(10));
            SafeDatePicker delivery = field(purchase, "dtpDeliveryDate");
            // A delivery 20 days back falls before a purchase 10 days back, so the picker takes
            // the purchase date instead and gains an error style.
            enterDate(delivery, LocalDate.now().minusDays(20));
            assertEquals(LocalDate.now().minusDays(10), delivery.getValue());
            assertTrue(delivery.getStyle().contains("error"), delivery.getStyle());
        });
    }

    @Test
    void aPriceThatIsNotMoneyIsRefused() throws Exception {
        fx(() -> {
            retailer("Market Stall");
            // a purchase started from the retailer's list
            press(shop, "btn.shop.retailers");
            Parent retailers = opened();
            select(retailers, "Market Stall");
            // The purchase is opened from the retailer list's context menu.
            choose(field(retailers, "tblCatalogue"), "menu.retailer.purchase");
            PurchaseEditor purchase = opened();
            TextField total = field(purchase, "numTotalPrice");
            // Text that isn't money is committed and reset to £0.00.
            total.setText("twelve");
            total.commitValue();
            assertEquals("£0.00", total.getText());
            // An amount with the currency code EUR is stored as currency EUR with a total of 3.10.
            total.setText("EUR 3.10");
            total.commitValue();
            save(purchase);
            IPurchase stored = purchasesFrom("Market Stall").getFirst();
            assertEquals("EUR", stored.getCurrency().orElseThrow());
            assertEquals(new BigDecimal("3.10"), stored.getTotalCost().orElseThrow());
        });
    }

    // ---------------------------------------------------------------- helpers

    /** The content of the tab opened last. */
    @SuppressWarnings("unchecked")
    private static <T> T opened() {
        // Content of the last tab, cast to the caller's type; screens are added as the last tab,
        // whichever tab is selected.
        return (T) tabs.getTabs().getLast().getContent();
    }

    private static void layout() {
        // CSS and layout over the whole scene, so lookups find the controls, cells and menu
        // buttons they need.
        tabs.getScene().getRoot().applyCss();
        tabs.getScene().getRoot().layout();
    }

    /** Presses the button labelled {@code key} under {@code root}, the window laid out first. */
    private static void press(Parent root, String key) {
        layout();
        TestSupport.press(root, key);
    }

    /** Picks the entry shown as {@code name} in one of the project's combos. */
    private static <T> void pick(DiaryEntryCombo<T> combo, String name) {
        // Matches on the name the combo shows for each item; no match fails with an AssertionError
        // that lists the items.
        layout();
        combo.setValue(combo.getItems().stream().filter(t -> name.equals(combo.getName(t)))
                .findFirst().orElseThrow(() -> new AssertionError("no " + name + " in " + combo.getItems())));
    }

    private static void save(Object editor) throws ReflectiveOperationException {
        Button save = field(editor, "btnSave");
        // Button.fire does nothing on a disabled button, so this assertion makes a refused save
        // fail loudly; the closed tab then shows the save was accepted.
        assertFalse(save.isDisabled(), "Save is disabled");
        save.fire();
        assertFalse(tabs.getTabs().stream().anyMatch(t -> t.getContent() == editor), "the editor closed on save");
    }

    /** Save is refused until {@code fill} gives the editor its mandatory value. */
    private static void assertSaveNeeds(Object editor, TestSupport.FxWork fill) throws Exception {
        Button save = field(editor, "btnSave");
        assertTrue(save.isDisabled(), "Save is refused");
        // fill runs inline, inside the caller's FX task.
        fill.run();
        assertFalse(save.isDisabled(), "Save is offered");
    }

    /** Types a date into a date picker and presses Enter. */
    private static void enterDate(SafeDatePicker picker, LocalDate date) {
        layout();
        // A round trip through the picker's converter: the date becomes text in the editor, and
        // the value is what that text parses back to.
        String text = picker.getConverter().toString(date);
        picker.getEditor().setText(text);
        picker.setValue(picker.getConverter().fromString(text));
    }

    /** The rows of a retailer, brand or category list by name, without the blank row. */
    @SuppressWarnings("unchecked")
    private static Map<String, NamedRow> rows(Parent list) throws ReflectiveOperationException {
        // Keyed by name, so a duplicate name keeps the later row.
        Map<String, NamedRow> rows = new HashMap<>();
        for (Object row : ((TableView<Object>) field(list, "tblCatalogue")).getItems()) {
            // A pattern switch over the three bean kinds; any other row type fails the test.
            NamedRow named = switch (row) {
                case RetailerBean r -> new NamedRow(row, r.getName(), r.getDescription());
                case ProductBrandBean b -> new NamedRow(row, b.getName(), b.getDescription());
                case ProductCategoryBean c -> new NamedRow(row, c.getName(), c.getDescription());
                default -> throw new AssertionError(row);
            };
            rows.put(named.name(), named);
        }
        // The blank row has an empty name and is dropped.
        rows.remove("");
        return rows;
    }

    /**
     * The bean is kept so select can pick the exact object in the table.
     */
    private record NamedRow(Object bean, String name, String description) {
    }

    @SuppressWarnings("unchecked")
    private static void select(Parent list, String name) throws ReflectiveOperationException {
        ((TableView<Object>) field(list, "tblCatalogue")).getSelectionModel().select(rows(list).get(name).bean());
    }

    /** The child of {@code parent} in a product tree whose name is {@code name}, shown. */
    private static TreeItem<ProductTreeBean> node(TreeItem<ProductTreeBean> parent, String name) {
        // The parent is expanded first, so its children exist and show; a missing name gives an
        // AssertionError.
        parent.setExpanded(true);
        return parent.getChildren().stream().filter(n -> name.equals(n.getValue().nameProperty().get()))
                .findFirst().orElseThrow(() -> new AssertionError("no " + name));
    }

    /** Starts editing a table cell as a double click does and returns it. */
    private static TableCell<?, ?> edit(TableView<Object> table, int row, TableColumn<?, ?> column) {
        // The row is selected and the scene laid out before edit, so the row's cells exist; the
        // cell for this row and column that is editing is then sought among the table cells.
        table.getSelectionModel().select(row);
        layout();
        @SuppressWarnings("unchecked")
        TableColumn<Object, ?> col = (TableColumn<Object, ?>) column;
        table.edit(row, col);
        for (Node node : table.lookupAll(".table-cell")) {
            if (node instanceof TableCell<?, ?> cell && cell.getTableColumn() == column
                    && cell.getIndex() == row && cell.isEditing()) {
                return cell;
            }
        }
        throw new AssertionError("cell " + row + " of " + column.getText() + " does not edit");
    }

    /** Types {@code text} into a cell's text field and presses Enter. */
    private static void editText(TableView<Object> table, int row, TableColumn<?, ?> column, String text) {
        // The editing cell's text field gets the text, and an ActionEvent is fired as Enter gives
        // it.
        TextField field = (TextField) edit(table, row, column).lookup(".text-field");
        field.setText(text);
        field.fireEvent(new ActionEvent());
    }

    /** Types {@code text} into a cell's combo and presses Enter. */
    @SuppressWarnings("unchecked")
    private static void editCombo(TableView<Object> table, int row, TableColumn<?, ?> column, String text) {
        // The value comes from the combo's converter, so typed text that matches no item still
        // becomes a value.
        ComboBox<Object> combo = (ComboBox<Object>) edit(table, row, column).lookup(".combo-box");
        layout();
        combo.setValue(combo.getConverter().fromString(text));
    }

    /** The text a table cell shows. */
    private static String cellText(TableView<Object> table, int row, TableColumn<?, ?> column) {
        layout();
        for (Node node : table.lookupAll(".table-cell")) {
            // The cell is matched by column and row index after layout, and its shown text is
            // returned.
            if (node instanceof TableCell<?, ?> cell && cell.getTableColumn() == column && cell.getIndex() == row) {
                return cell.getText();
            }
        }
        throw new AssertionError("no cell " + row + " of " + column.getText());
    }

    private static List<IPurchase> purchasesFrom(String retailer) throws Exception {
        // All purchases are fetched, then filtered by retailer name.
        return trug.getPurchaseLister().fetch().stream()
                .filter(p -> retailer.equals(p.getRetailer().getName())).toList();
    }

    /** A brand saved as its editor saves it. */
    private static ProductBrandBean brand(String name) throws Exception {
        ProductBrandBean brand = new ProductBrandBean();
        // Save-required is set before the setters, as the editors set it before a user's changes.
        brand.setSaveRequired(true);
        brand.setName(name);
        brand.save();
        return brand;
    }

    /** A retailer saved as RetailerEditor saves it. */
    private static RetailerBean retailer(String name) throws Exception {
        RetailerBean retailer = new RetailerBean();
        retailer.setSaveRequired(true);
        retailer.setName(name);
        retailer.save();
        return retailer;
    }

    /** A product saved as ProductEditor saves it, in a category of the initialised database. */
    private static ProductBean product(String category, ProductBrandBean brand, String name, String detail)
            throws Exception {
        ProductBean product = new ProductBean();
        product.setSaveRequired(true);
        // The category is found by name among the stored ones; a missing one fails with
        // NoSuchElementException.
        product.setProductCategory(ProductCategoryBean.fetchAll().stream()
                .filter(c -> category.equals(c.getName())).findFirst().orElseThrow());
        // brand may be null, for a product with no brand.
        product.setProductBrand(brand);
        product.setName(name);
        product.setNameDetail_1(detail);
        product.save();
        return product;
    }
}
