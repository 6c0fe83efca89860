/*
 * Runs the main window against one initialised hsqldb database shared by every test. @BeforeAll
 * saves four single-shot reminders due today, two by husbandry class and two by groundwork
 * activity. It also saves a watch-for reminder on a husbandry that has an ancestor, and only then
 * builds the window, so the to-do list is filled from those reminders. The tests share the static
 * window, table and tab pane, and @Order matters: the first three tests use up one reminder item
 * after another, and the fourth expects only what they left. Helpers find menu and context-menu
 * items by localised text, and open windows by the type of their root.
 */
package uk.co.ixvotro;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Side;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import uk.co.ixvotro.fxbean.GroundworkActivityBean;
import uk.co.ixvotro.fxbean.GroundworkBean;
import uk.co.ixvotro.fxbean.HusbandryBean;
import uk.co.ixvotro.fxbean.HusbandryClassBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.ReminderBean;
import uk.co.ixvotro.fxbean.ToDoListBean;
import uk.co.ixvotro.spi.TrugServer;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.ixvotro.TestSupport.answerDialog;
import static uk.co.ixvotro.TestSupport.field;
import static uk.co.ixvotro.TestSupport.fx;
import static uk.co.ixvotro.TestSupport.onFx;
import static uk.co.ixvotro.TestSupport.press;

/**
 * The main window (Top.fxml with TopController) on an initialised hsqldb database, used as a user
 * does: the to-do list that due reminders fill and its context menu, the navigation buttons, the
 * New, Help and File menus.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {

    /**
     * Every menu item and tab title is matched through this bundle, never through literal text.
     */
    private static final ResourceBundle TEXT = ResourceBundle.getBundle("notebook");
    private static Parent top;
    private static TableView<ToDoListBean> todoList;
    private static TabPane tabs;
    /**
     * The first husbandry class and the first groundwork activity of the starter catalogue, taken
     * after an initialised database is opened.
     */
    private static HusbandryClassBean husbandryClass;
    private static GroundworkActivityBean activity;
    private static PlantSpeciesBean species;

    @BeforeAll
    static void mainWindow(@TempDir Path dir) throws Exception {
        // The true argument asks for an initialised database, so the catalogues that getFirst
        // reads are not empty.
        TestSupport.connect(TestSupport.hsqldbSettings(dir.resolve("db"), true));
        fx(() -> {
            // Saved before the reminders and husbandries that refer to it.
            species = new PlantSpeciesBean();
            species.setCommonName("Broad bean");
            species.save();
            husbandryClass = HusbandryClassBean.fetchAll().getFirst();
            activity = GroundworkActivityBean.fetchAll().getFirst();
            // reminders that fall due today, as the reminder editor saves them
            remind("Sow the beans", husbandryClass, null);
            remind("Dig the bed", null, activity);
            remind("Water the pots", husbandryClass, null);
            remind("Weed the path", null, activity);
            // a watch-for reminder of a husbandry that follows another (HusbandryEditor's watch for)
            HusbandryBean sown = husbandry(null);
            ReminderBean watchFor = new ReminderBean();
            watchFor.setHusbandry(husbandry(sown));
            watchFor.setHusbandryClass(husbandryClass);
            watchFor.setPlantSpecies(species);
            // Due today but not single-shot, unlike the four above.
            watchFor.setShowFrom(LocalDate.now());
            watchFor.setDescription("Look for shoots");
            watchFor.save();

            // as GardenSplash.showMain opens it
            Stage stage = new Stage();
            // Loaded only after the reminders are saved, because the table is filled while the
            // window is built.
            top = FXMLLoader.load(MainWindowTest.class.getResource("/fxml/Top.fxml"), TEXT);
            stage.setScene(new Scene(top));
            stage.setWidth(1000);
            stage.setHeight(800);
            stage.show();
            // An unchecked cast; the column and bean types are not checked at run time.
            todoList = (TableView<ToDoListBean>) top.lookup("#todoList");
            tabs = (TabPane) top.lookup("#tabPaneTop");
        });
    }

    /**
     * A reminder with a husbandry class also gets the shared species; a reminder with only an
     * activity has no plant.
     */
    private static void remind(String description, HusbandryClassBean hc, GroundworkActivityBean ga) throws Exception {
        ReminderBean reminder = new ReminderBean();
        if (hc != null) {
            reminder.setHusbandryClass(hc);
            reminder.setPlantSpecies(species);
        } else {
            reminder.setGroundworkActivity(ga);
        }
        reminder.setShowFrom(LocalDate.now());
        reminder.setSingleShot(true);
        reminder.setDescription(description);
        reminder.save();
    }

    /**
     * With a null ancestor the husbandry starts a story line; otherwise it follows the given one.
     */
    private static HusbandryBean husbandry(HusbandryBean ancestor) throws Exception {
        HusbandryBean husbandry = new HusbandryBean();
        husbandry.setHusbandryClass(husbandryClass);
        husbandry.setPlantSpecies(species);
        husbandry.setDate(LocalDate.now());
        if (ancestor != null) {
            husbandry.setAncestor(ancestor);
        }
        husbandry.save();
        return husbandry;
    }

    /** Selects the to-do row with {@code description}, as a right-click on it does, and opens the context menu. */
    private static void rightClick(String description) {
        // Selects the first row with that description; orElseThrow fails the test if the row is
        // missing.
        todoList.getSelectionModel().select(todoList.getItems().stream()
                .filter(t -> description.equals(t.getDescription())).findFirst().orElseThrow());
        // Shown at the table's bottom edge, as a right-click would show it, with the chosen row
        // already selected.
        todoList.getContextMenu().show(todoList, Side.BOTTOM, 0, 0);
    }

    private static MenuItem contextItem(String key) {
        // The menu is hidden before the item is returned, so each call leaves the menu closed
        // whether or not the item is then fired.
        todoList.getContextMenu().hide();
        return item(todoList.getContextMenu().getItems(), key);
    }

    /**
     * Returns the first item whose text equals the localised text of key, or throws an
     * AssertionError naming the key.
     */
    private static MenuItem item(List<MenuItem> items, String key) {
        return items.stream().filter(i -> TEXT.getString(key).equals(i.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no menu item " + key));
    }

    /**
     * Finds the top-level menu by its localised text first, then the item inside it.
     */
    private static MenuItem menu(String menu, String key) {
        MenuBar bar = (MenuBar) top.lookup(".menu-bar");
        for (Menu m : bar.getMenus()) {
            if (TEXT.getString(menu).equals(m.getText())) {
                return item(m.getItems(), key);
            }
        }
        throw new AssertionError("no menu " + menu);
    }

    /**
     * What the table shows now, which can differ from what stored() reads from the database until
     * a refresh.
     */
    private static List<String> descriptions() {
        return todoList.getItems().stream().map(ToDoListBean::getDescription).toList();
    }

    /**
     * Read through the data layer; a to-do item with no description is mapped to "".
     */
    private static List<String> stored() throws Exception {
        return TrugServer.getTrugServer().getTrug().getToDoListLister().fetch().stream()
                .map(t -> t.getDescription().orElse("")).toList();
    }

    /** The root of the showing window of {@code type}, other than the main window. */
    private static <T> T window(Class<T> type) {
        // Returns the first showing window in Window.getWindows order whose root has the type; the
        // main window's root is of another type, so it is never returned.
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && type.isInstance(window.getScene().getRoot())) {
                return type.cast(window.getScene().getRoot());
            }
        }
        throw new AssertionError("no window " + type.getSimpleName());
    }

    @Test
    @Order(1)
    void dueRemindersFillTheToDoListAndCompleteMakesTheHusbandryAndGroundwork() throws Exception {
        fx(() -> {
            assertTrue(todoList.isVisible());
            assertTrue(descriptions().containsAll(List.of("Sow the beans", "Dig the bed", "Water the pots", "Weed the path")),
                    descriptions().toString());
            // Once the list is built, the reminder table is empty, the watch-for reminder
            // included.
            assertTrue(ReminderBean.fetchAll().isEmpty(), "single-shot reminders are used up");
            // Column 2 shows the plant species of the row.
            assertEquals("Broad bean", todoList.getColumns().get(2).getCellData(descriptions().indexOf("Sow the beans")));

            rightClick("Sow the beans");
            // "Sow the beans" came from a reminder with no husbandry, so origin is disabled.
            assertTrue(contextItem("ctxmnu.todo.origin").isDisable(), "no husbandry to go back to");
            // Complete saves a husbandry at once, so the editor it opens holds a bean that is not
            // new. The to-do description becomes that husbandry's first comment.
            contextItem("ctxmnu.todo.complete").fire();
            HusbandryEditor husbandryEditor = assertInstanceOf(HusbandryEditor.class,
                    tabs.getSelectionModel().getSelectedItem().getContent());
            HusbandryBean husbandry = field(husbandryEditor, "thisValueBean");
            assertFalse(husbandry.isNew());
            assertEquals(husbandryClass.getKey(), husbandry.getHusbandryClass().getKey());
            assertEquals("Sow the beans", husbandry.getComments().getFirst().getComment());

            rightClick("Dig the bed");
            contextItem("ctxmnu.todo.complete").fire();
            GroundworkEditor groundworkEditor = assertInstanceOf(GroundworkEditor.class,
                    tabs.getSelectionModel().getSelectedItem().getContent());
            GroundworkBean groundwork = field(groundworkEditor, "thisValueBean");
            assertFalse(groundwork.isNew());
            assertEquals(activity.getKey(), groundwork.getGroundworkActivity().getKey());

            // Completed items leave both the table and the stored list.
            assertFalse(descriptions().contains("Sow the beans") || descriptions().contains("Dig the bed"));
            assertFalse(stored().contains("Sow the beans") || stored().contains("Dig the bed"));
        });
    }

    @Test
    @Order(2)
    void delayMakesAReminderForAWeekOnAfterYes() throws Exception {
        fx(() -> {
            rightClick("Water the pots");
            // Registered before the item fires so that the confirmation is answered with YES.
            answerDialog(ButtonType.YES);
            contextItem("ctxmnu.todo.delay").fire();
            assertFalse(descriptions().contains("Water the pots"));
            assertFalse(stored().contains("Water the pots"));
            ReminderBean reminder = ReminderBean.fetchAll().stream()
                    .filter(r -> "Water the pots".equals(r.getDescription())).findFirst().orElseThrow();
            // A delayed item becomes a reminder seven days on that keeps the husbandry class.
            assertEquals(LocalDate.now().plusDays(7), reminder.getShowFrom());
            assertEquals(husbandryClass.getKey(), reminder.getHusbandryClass().getKey());
        });
    }

    @Test
    @Order(3)
    void dismissDeletesOnlyAfterYes() throws Exception {
        fx(() -> {
            rightClick("Weed the path");
            // NO leaves the row in place; the same steps with YES then delete it.
            answerDialog(ButtonType.NO);
            contextItem("ctxmnu.todo.dismiss").fire();
            assertTrue(descriptions().contains("Weed the path"));

            rightClick("Weed the path");
            answerDialog(ButtonType.YES);
            contextItem("ctxmnu.todo.dismiss").fire();
            assertFalse(descriptions().contains("Weed the path"));
            assertFalse(stored().contains("Weed the path"));
        });
    }

    @Test
    @Order(4)
    void originAndPriorHistoryOpenTheHusbandryAndItsStoryLine() throws Exception {
        fx(() -> {
            // Saved straight to the database, so the table shows it only after Refresh.
            ToDoListBean added = new ToDoListBean();
            added.setHusbandryClass(husbandryClass);
            added.setDescription("Tie in the peas");
            added.save();
            contextItem("ctxmnu.todo.refresh").fire();
            // Of the setup's items only the watch-for one is left after the three tests before.
            // The exact list also fixes the order the refresh gives.
            assertEquals(List.of("Look for shoots", "Tie in the peas"), descriptions());
            // The watch-for item; its husbandry is the one the origin editor must open.
            ToDoListBean item = todoList.getItems().getFirst();

            rightClick("Look for shoots");
            assertFalse(contextItem("ctxmnu.todo.origin").isDisable());
            contextItem("ctxmnu.todo.origin").fire();
            HusbandryEditor editor = assertInstanceOf(HusbandryEditor.class,
                    tabs.getSelectionModel().getSelectedItem().getContent());
            // The editor must open the reminder's own husbandry, not its ancestor.
            assertEquals(item.getHusbandry().getKey(), ((HusbandryBean) field(editor, "thisValueBean")).getKey());

            rightClick("Look for shoots");
            assertFalse(contextItem("ctxmnu.todo.priorhistory").isDisable());
            contextItem("ctxmnu.todo.priorhistory").fire();
            // Prior history opens a story line tab titled with the ancestors text.
            assertInstanceOf(StoryLineTab.class, tabs.getSelectionModel().getSelectedItem().getContent());
            assertEquals(TEXT.getString("tab.ancestors"), tabs.getSelectionModel().getSelectedItem().getText());
        });
    }

    @Test
    @Order(5)
    void anEmptiedMandatoryDateComesBackWithTheErrorBorder() throws Exception {
        // New, Husbandry opens an editor tab; its date picker is read through the private field
        // dtpDate.
        SafeDatePicker date = onFx(() -> {
            menu("menu.new", "menu.new.husbandry").fire();
            return field(tabs.getSelectionModel().getSelectedItem().getContent(), "dtpDate");
        });
        // The window is focused first, because the test depends on focus leaving the date field.
        TestSupport.focus((Stage) top.getScene().getWindow());
        fx(() -> {
            date.requestFocus();
            // The text is emptied, then focus moves to the table; the picker must put today back
            // and draw a red border.
            date.getEditor().setText("");
            todoList.requestFocus();
            date.applyCss();
            assertEquals(LocalDate.now(), date.getValue());
            // The style string is the failure message, to show what was applied.
            assertEquals(Color.RED, date.getBorder().getStrokes().getFirst().getTopStroke(), date.getStyle());
        });
    }

    @Test
    @Order(5)
    void theDiaryShowsEachEntrysIcon() throws Exception {
        fx(() -> {
            press(top, "btn.top.diary");
            DiarySelector selector = (DiarySelector) tabs.getSelectionModel().getSelectedItem().getContent();
            ((ToggleButton) field(selector, "tgbHusbandrySelectAll")).fire();
            ((Button) field(selector, "btnFetch")).fire();
            Parent diary = (Parent) tabs.getSelectionModel().getSelectedItem().getContent();
            // CSS and layout are applied so that the label graphics have their shapes before the
            // lookup.
            top.applyCss();
            top.layout();
            // Takes the first label whose graphic is a Region with a shape; the cast assumes that
            // shape is an SVGPath.
            SVGPath icon = diary.lookupAll(".label").stream().map(l -> ((Label) l).getGraphic())
                    .filter(g -> g instanceof Region r && r.getShape() != null)
                    .map(g -> (SVGPath) ((Region) g).getShape()).findFirst().orElseThrow();
            assertFalse(icon.getContent().isEmpty(), "the icon draws");
        });
    }

    @Test
    @Order(6)
    void navigationButtonsOpenTheirPanelsAndTabs() throws Exception {
        fx(() -> {
            SplitPane split = (SplitPane) top.lookup("#paneTopSplit");
            // Shopping is pressed twice, but each panel may appear only once, in the order of its
            // first press.
            press(top, "btn.top.shopping");
            press(top, "btn.top.catalogues");
            press(top, "btn.top.planning");
            press(top, "btn.top.shopping");
            assertEquals(List.of("ShopCatalogues", "TopCatalogues", "PlanningCatalogues"),
                    split.getItems().subList(1, split.getItems().size() - 1).stream()
                            .map(n -> n.getClass().getSimpleName()).toList(), "each panel once, before the tabs");
            // Cleared so that only the four tabs opened here are counted.
            tabs.getTabs().clear();
            press(top, "btn.top.diary");
            press(top, "btn.top.plantcatalogue");
            press(top, "btn.top.reminders");
            press(top, "btn.top.reviews");
            assertEquals(List.of("DiarySelector", "PlantCatalogueTab", "ReminderCat", "ReviewCat"),
                    tabs.getTabs().stream().map(t -> t.getContent().getClass().getSimpleName()).toList());
        });
    }

    @Test
    @Order(7)
    void newMenuOpensAnEmptyEditorForEachEntry() throws Exception {
        fx(() -> {
            tabs.getTabs().clear();
            // Each key opens one new tab, in the order pressed, so the list of editor classes must
            // match it exactly.
            for (String key : new String[] {"affliction", "groundwork", "husbandry", "purchase", "sale",
                    "weather", "wildlife", "journal"}) {
                menu("menu.new", "menu.new." + key).fire();
            }
            assertEquals(List.of("AfflictionEventEditor", "GroundworkEditor", "HusbandryEditor", "PurchaseEditor",
                            "SaleEditor", "WeatherEditor", "WildlifeEditor", "JournalEditor"),
                    tabs.getTabs().stream().map(t -> t.getContent().getClass().getSimpleName()).toList());
        });
    }

    @Test
    @Order(8)
    void helpOpensThePageOfTheOpenTabOrTheMainPage() throws Exception {
        fx(() -> {
            // each tab the main window's own buttons and menus open (the New menu's by the test before) has its page
            press(top, "btn.top.diary");
            press(top, "btn.top.plantcatalogue");
            press(top, "btn.top.reminders");
            press(top, "btn.top.reviews");
            for (Tab tab : List.copyOf(tabs.getTabs())) {
                tabs.getSelectionModel().select(tab);
                String page = tab.getContent().getClass().getSimpleName();
                // The page name is the simple class name of the tab's content.
                assertTrue(helpLocation().endsWith("/helpfiles/" + page + ".htm"), page);
            }
            // with no tab, the main page at the panel opened last (Planning, by the navigation test)
            tabs.getTabs().clear();
            assertTrue(helpLocation().endsWith("/helpfiles/MainPage.htm#PlanningCatalogues"), helpLocation());
        });
    }

    /** Chooses Help, Help and gives the page the help window opened; closes the window. */
    private static String helpLocation() throws Exception {
        // The help window is looked for straight after fire, inside the same fx block, so the test
        // needs the window to be showing by the time fire returns.
        menu("menu.help", "menu.help.help").fire();
        NotebookHelp help = window(NotebookHelp.class);
        String location = ((WebView) field(help, "webView")).getEngine().getLocation();
        help.getScene().getWindow().hide();
        return location;
    }

    @Test
    @Order(9)
    void aboutAndConfigurationOpenTheirWindows() throws Exception {
        fx(() -> {
            menu("menu.help", "menu.help.about").fire();
            NotebookAbout about = window(NotebookAbout.class);
            // The About title uses the same format and version as the window titles.
            assertEquals(String.format(TEXT.getString("app.title"), IxvoTro.NOTEBOOK_VERSION),
                    ((Label) field(about, "lblTitle")).getText());
            about.getScene().getWindow().hide();

            menu("menu.file", "menu.file.config").fire();
            NotebookConfig config = window(NotebookConfig.class);
            // The configuration screen shows hsqldb as the server in use, as the database was
            // opened with it.
            assertTrue(((javafx.scene.control.RadioButton) field(config, "chkhsqldbUse")).isSelected());
            config.getScene().getWindow().hide();
        });
    }

    @Test
    @Order(10)
    void exitStoresTheDividerPosition() throws Exception {
        fx(() -> {
            // The setup made an initialised database, so load stays disabled.
            assertTrue(menu("menu.file", "menu.file.jsonload").isDisable(), "an initialised database is not empty");
            ((SplitPane) top.lookup("#paneOuterSplit")).setDividerPositions(0.6);
            // Exit stores the divider and window size; the checks allow 0.01 on the divider and 1
            // on the height of 800 set in @BeforeAll.
            menu("menu.file", "menu.file.exit").fire();
        });
        Preferences prefs = Preferences.userNodeForPackage(IxvoTro.class);
        assertEquals(0.6, prefs.getDouble("windowOuterSplitDivide", 0), 0.01);
        assertEquals(800, prefs.getDouble("windowHeight", 0), 1);
    }
}
