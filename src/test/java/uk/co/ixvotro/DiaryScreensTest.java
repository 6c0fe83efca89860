/*
 * Tests drive the diary screens and the entry editors on an hsqldb database that start() creates
 * once in a temporary directory. A single TabPane shown on a stage holds every screen, whether the
 * tests open it through open() or a screen's own button opens it. Each test saves entries through
 * an editor, opens a DiarySelector, presses Fetch, and reads the DiaryTab it produces back through
 * rows() as pipe-joined strings. Screen work runs on the FX thread through fx or onFx, and most
 * assertions then check the returned values from the test thread.
 */
package uk.co.ixvotro;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.util.Pair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.HusbandryBean;
import uk.co.ixvotro.fxbean.HusbandryClassBean;
import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.fxbean.JournalBean;
import uk.co.ixvotro.fxbean.LocationBean;
import uk.co.ixvotro.fxbean.PurchaseBean;
import uk.co.ixvotro.fxbean.RetailerBean;
import uk.co.ixvotro.spi.TrugServer;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.ixvotro.TestSupport.answerDialog;
import static uk.co.ixvotro.TestSupport.connect;
import static uk.co.ixvotro.TestSupport.field;
import static uk.co.ixvotro.TestSupport.fx;
import static uk.co.ixvotro.TestSupport.hsqldbSettings;
import static uk.co.ixvotro.TestSupport.loadTab;
import static uk.co.ixvotro.TestSupport.onFx;
import static uk.co.ixvotro.TestSupport.showStage;

/**
 * The diary (DiarySelector, DiaryTab, DiaryTabDDTableRow) and the entry editors, on an hsqldb
 * database made from the shipped resources. Each test keeps to dates of its own.
 */
class DiaryScreensTest {

    @TempDir
    static Path dir;

    /**
     * The screens read their labels from this same bundle, so tab titles, menu texts and dialog
     * texts found through it match what the screens show.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("notebook");
    /**
     * The helpers find what was just opened by reading the selected tab's content, so they rely on
     * each newly loaded screen becoming the selected tab.
     */
    private static TabPane tabs;

    @BeforeAll
    static void start() throws Exception {
        // The connection is made once for the class, before any screen is built inside a test.
        connect(hsqldbSettings(dir.resolve("db"), true));
        fx(() -> {
            tabs = new TabPane();
            // The tables get a real layout on a shown stage, and icon(), row() and
            // emptyCellStyles() depend on it: lookupAll only finds cells the table skin has
            // created.
            showStage(tabs, 1200, 800);
        });
    }

    @Test
    void husbandryFromTheNewMenuShowsInTheDiaryWithItsIcon() throws Exception {
        LocalDate day = LocalDate.of(2024, 3, 1);
        // The editor is built on the FX thread and handed back, so the later fx block can fill it
        // in.
        HusbandryEditor editor = onFx(() -> open("tab.husbandry", new HusbandryEditor()));
        fx(() -> {
            ((SafeDatePicker) field(editor, "dtpDate")).setValue(day);
            type(field(editor, "parentHusbandryClass"), "Sow");
            type(field(editor, "parentPlantSpecies"), "Tomato");
            type(field(editor, "parentPlantVariety"), "Moneymaker");
            type(field(editor, "parentLocation"), "Greenhouse");
            comment(editor, "In trays");
            save(editor);
        });
        // Only the husbandry toggle is pressed, so the fetch asks for husbandry entries alone on
        // this one day.
        DiaryTab diary = onFx(() -> diary(day, day, "tgbHusbandrySelectAll"));
        // The fields run date, main title, subtitle, variety, detail and comments: the class Sow
        // is the main title, the species Tomato the subtitle, Moneymaker the variety, Greenhouse
        // the detail and the comment In trays comes last.
        assertEquals(List.of("2024-03-01|Sow|Tomato|Moneymaker|Greenhouse|In trays"), rows(diary));
        // assertSame checks identity, so the title cell must draw the shared
        // DiaryIcons.husbandryGraphic instance itself, not an equal copy.
        assertSame(DiaryIcons.husbandryGraphic, onFx(() -> icon(diary, 0)));
    }

    @Test
    void groundworkFromTheNewMenuShowsInTheDiary() throws Exception {
        LocalDate day = LocalDate.of(2024, 3, 2);
        GroundworkEditor editor = onFx(() -> open("tab.groundwork", new GroundworkEditor()));
        fx(() -> {
            ((SafeDatePicker) field(editor, "dtpDate")).setValue(day);
            type(field(editor, "parentGroundworkActivity"), "Dig");
            type(field(editor, "parentLocation"), "Bed 1");
            comment(editor, "Heavy clay");
            save(editor);
        });
        DiaryTab diary = onFx(() -> diary(day, day, "tgbGWASelectAll"));
        // A groundwork entry has no species or variety, so those two fields stay empty, and the
        // location Bed 1 shows as the detail.
        assertEquals(List.of("2024-03-02|Dig|||Bed 1|Heavy clay"), rows(diary));
        assertSame(DiaryIcons.groundworkGraphic, onFx(() -> icon(diary, 0)));
    }

    @Test
    void afflictionEventFromTheNewMenuShowsInTheDiary() throws Exception {
        LocalDate day = LocalDate.of(2024, 3, 3);
        AfflictionEventEditor editor = onFx(() -> open("tab.affliction", new AfflictionEventEditor()));
        fx(() -> {
            ((SafeDatePicker) field(editor, "dtpDate")).setValue(day);
            type(field(editor, "parentAffliction"), "Aphid");
            type(field(editor, "parentPlantSpecies"), "Broad bean");
            comment(editor, "On the tips");
            save(editor);
        });
        DiaryTab diary = onFx(() -> diary(day, day, "tgbAfflictionSelectAll"));
        // An affliction entry puts the species in the subtitle; with no variety or location typed,
        // the next two fields are empty.
        assertEquals(List.of("2024-03-03|Aphid|Broad bean|||On the tips"), rows(diary));
        assertSame(DiaryIcons.afflictionGraphic, onFx(() -> icon(diary, 0)));
    }

    @Test
    void weatherFromTheNewMenuShowsInTheDiary() throws Exception {
        LocalDate day = LocalDate.of(2024, 3, 4);
        WeatherEditor editor = onFx(() -> open("tab.weather", new WeatherEditor()));
        fx(() -> {
            ((SafeDatePicker) field(editor, "dtpDate")).setValue(day);
            type(field(editor, "parentWeatherCondition"), "Frost");
            ((TextInputControl) field(editor, "fldSeverity")).setText("-3C");
            comment(editor, "Hard");
            save(editor);
        });
        DiaryTab diary = onFx(() -> diary(day, day, "tgbWeatherSelectAll"));
        // The severity -3C shows in the subtitle position, after the condition Frost.
        assertEquals(List.of("2024-03-04|Frost|-3C|||Hard"), rows(diary));
        assertSame(DiaryIcons.weatherGraphic, onFx(() -> icon(diary, 0)));
    }

    @Test
    void wildlifeFromTheNewMenuShowsInTheDiary() throws Exception {
        LocalDate day = LocalDate.of(2024, 3, 5);
        WildlifeEditor editor = onFx(() -> open("tab.wildlife", new WildlifeEditor()));
        fx(() -> {
            ((SafeDatePicker) field(editor, "dtpDate")).setValue(day);
            type(field(editor, "parentWildlifeSpecies"), "Robin");
            ((TextInputControl) field(editor, "fldVariety")).setText("2");
            type(field(editor, "parentLocation"), "Hedge");
            comment(editor, "Nesting");
            save(editor);
        });
        DiaryTab diary = onFx(() -> diary(day, day, "tgbWildlifeSelectAll"));
        // Robin is the main title, 2 the subtitle, the variety is empty and Hedge is the detail.
        assertEquals(List.of("2024-03-05|Robin|2||Hedge|Nesting"), rows(diary));
        assertSame(DiaryIcons.wildlifeGraphic, onFx(() -> icon(diary, 0)));
    }

    /** A new journal entry, once saved, follows what is done to it through another bean. */
    @Test
    void aSavedNewEntryFollowsChangesMadeThroughAnotherBean() throws Exception {
        fx(() -> {
            JournalBean entry = new JournalBean();
            entry.setTitle("Frost");
            entry.save();
            // The second bean wraps the stored item the first bean returns after its save; the
            // asserts that follow check that both beans see one shared state.
            JournalBean elsewhere = new JournalBean(entry.get().orElseThrow());
            elsewhere.setTitle("Hard frost");
            assertEquals("Hard frost", entry.getTitle());
            elsewhere.delete();
            // After a delete through either bean, get() on the other returns an empty Optional.
            assertTrue(entry.get().isEmpty(), "the deleted entry is gone from the first bean too");
        });
    }

    @Test
    void journalFromTheNewMenuShowsInTheDiary() throws Exception {
        LocalDate day = LocalDate.of(2024, 3, 6);
        JournalEditor editor = onFx(() -> open("tab.journal", new JournalEditor()));
        fx(() -> {
            ((SafeDatePicker) field(editor, "dtpDate")).setValue(day);
            ((TextInputControl) field(editor, "fldTitle")).setText("Plans");
            ((TextInputControl) field(editor, "fldDescription")).setText("More beans this year");
            comment(editor, "Order seed");
            save(editor);
        });
        DiaryTab diary = onFx(() -> diary(day, day, "tgbJournalSelectAll"));
        // The title Plans is the main title and the description the subtitle; variety and detail
        // are empty.
        assertEquals(List.of("2024-03-06|Plans|More beans this year|||Order seed"), rows(diary));
        assertSame(DiaryIcons.journalGraphic, onFx(() -> icon(diary, 0)));
    }

    @Test
    void theSelectorNarrowsTheDiaryByDateRangeAndKind() throws Exception {
        LocalDate first = LocalDate.of(2023, 5, 1);
        LocalDate second = LocalDate.of(2023, 6, 1);
        // Three husbandries of one species: two on the first date and one a month later, so both
        // the date range and the kind filter have something to remove.
        husbandry(first, "Sow", "Lettuce");
        husbandry(first, "Germinated", "Lettuce");
        husbandry(second, "Plant out", "Lettuce");
        fx(() -> {
            WeatherEditor weather = open("tab.weather", new WeatherEditor());
            ((SafeDatePicker) field(weather, "dtpDate")).setValue(first);
            type(field(weather, "parentWeatherCondition"), "Rain");
            save(weather);
        });

        // With both kinds selected across both dates, the expected order puts the weather row
        // first on 2023-05-01, then the husbandries in the order they were saved, then the June
        // one; Rain has no comment, so its last four fields are empty.
        assertEquals(List.of("2023-05-01|Rain||||", "2023-05-01|Sow|Lettuce|||",
                "2023-05-01|Germinated|Lettuce|||", "2023-06-01|Plant out|Lettuce|||"),
                rows(onFx(() -> diary(first, second, "tgbHusbandrySelectAll", "tgbWeatherSelectAll"))));
        // Narrowing the range to the first date drops the June planting, and leaving the weather
        // toggle unpressed drops the Rain entry.
        assertEquals(List.of("2023-05-01|Sow|Lettuce|||", "2023-05-01|Germinated|Lettuce|||"),
                rows(onFx(() -> diary(first, first, "tgbHusbandrySelectAll"))));
        // only the class ticked in the husbandry pane
        DiaryTab sown = onFx(() -> {
            // No select-all toggle is pressed here; the selector's per-class tick map is set by
            // hand instead.
            DiarySelector selector = open("tab.diaryselector", new DiarySelector());
            ((SafeDatePicker) field(selector, "dtpFrom")).setValue(first);
            ((SafeDatePicker) field(selector, "dtpTo")).setValue(second);
            Map<HusbandryClassBean, SimpleBooleanProperty> ticks = field(selector, "husbandryClassSelection");
            // Each class's tick is set to whether its name is Sow, so every other class is
            // unticked, Germinated and Plant out among them.
            ticks.forEach((hc, tick) -> tick.set("Sow".equals(hc.getName())));
            return fetch(selector);
        });
        // Only the sowing is left: Germinated is the same date but an unticked class, and Plant
        // out is also outside the ticked class.
        assertEquals(List.of("2023-05-01|Sow|Lettuce|||"), rows(sown));
    }

    @Test
    void untickingALocationDropsTheEntriesOfAllItsSubLocations() throws Exception {
        LocalDate day = LocalDate.of(2023, 7, 1);
        fx(() -> {
            // as the location catalogue's editor saves them: Garden > Bed > Row > Spot
            LocationBean parent = null;
            // Each saved location becomes the parent of the next, giving the chain Garden > Bed >
            // Row > Spot with Spot three levels below Garden.
            for (String name : List.of("Garden", "Bed", "Row", "Spot")) {
                LocationBean location = new LocationBean();
                location.setName(name);
                location.setParentLocation(parent);
                location.save();
                parent = location;
            }
        });
        husbandry(day, "Sow", "Radish", "Spot");
        // Shed is typed as a new location outside the Garden chain, so it stays listed when Garden
        // is unticked.
        husbandry(day, "Sow", "Radish", "Shed");
        DiaryTab diary = onFx(() -> {
            DiarySelector selector = open("tab.diaryselector", new DiarySelector());
            ((SafeDatePicker) field(selector, "dtpFrom")).setValue(day);
            ((SafeDatePicker) field(selector, "dtpTo")).setValue(day);
            ((ToggleButton) field(selector, "tgbHusbandrySelectAll")).fire();
            // The location ticks are keyed by Integer; each property's bean is its LocationBean,
            // which is how Garden's tick is found by name.
            Map<Integer, SimpleBooleanProperty> ticks = field(selector, "locationsSelection");
            // Only Garden's tick is cleared, and Spot's own tick is left as it was.
            ticks.values().stream().filter(t -> "Garden".equals(((LocationBean) t.getBean()).getName()))
                    .findFirst().orElseThrow().set(false);
            return fetch(selector);
        });
        // Only the Shed entry remains, so the entry at Spot, three levels below Garden, was
        // dropped with it.
        assertEquals(List.of("2023-07-01|Sow|Radish||Shed|"), rows(diary));
    }

    @Test
    void aHusbandryDraggedOntoAnEarlierOneBecomesItsDescendant() throws Exception {
        LocalDate sown = LocalDate.of(2022, 4, 1);
        LocalDate planted = LocalDate.of(2022, 5, 1);
        husbandry(sown, "Sow", "Courgette");
        husbandry(planted, "Plant out", "Courgette");
        DiaryTab diary = onFx(() -> diary(sown, planted, "tgbHusbandrySelectAll"));
        // Each table item wraps a diary bean, which wraps the entry bean, hence the
        // getItem().getItem() on the next lines.
        TableView<IndexedDiaryBean> table = field(diary, "diaryTable");
        HusbandryBean earlier = (HusbandryBean) table.getItems().get(0).getItem().getItem();
        HusbandryBean later = (HusbandryBean) table.getItems().get(1).getItem().getItem();
        // Row 0 is the April sowing and row 1 the May planting, so the drag below goes from the
        // later row onto the earlier one.
        assertEquals(List.of("Sow", "Plant out"), List.of(earlier.getHusbandryClass().getName(), later.getHusbandryClass().getName()));

        // the later row is dragged onto the earlier one
        DiaryTabDDTableRow target = onFx(() -> row(diary, 0));
        // The board holds the text the drag start of row 1 would put there, and it offers LINK.
        Dragboard board = onFx(() -> dragboard("diaryTable:1"));
        // The source and target of the event are both the target row, and LINK matches the mode
        // the fake board offers.
        DragEvent over = new DragEvent(target, target, DragEvent.DRAG_OVER, board, 0, 0, 0, 0,
                TransferMode.LINK, null, target, null);
        // The row's handler is called directly in place of a real mouse gesture; an accepted event
        // means the row takes this drop.
        fx(() -> target.getOnDragOver().handle(over));
        assertTrue(over.isAccepted(), "the drop is offered");

        DragEvent drop = new DragEvent(target, target, DragEvent.DRAG_DROPPED, board, 0, 0, 0, 0,
                TransferMode.LINK, null, target, null);
        // The dialog answer is armed before the drop, because the drop handler asks for
        // confirmation while it runs.
        var question = answerDialog(ButtonType.YES);
        fx(() -> target.getOnDragDropped().handle(drop));
        // get() waits until the dialog has been seen and then gives its text, which must contain
        // the link confirmation.
        assertTrue(question.get().contains(RESOURCES.getString("alert.confirmlink")));
        assertTrue(drop.isDropCompleted());
        assertTrue(onFx(later::hasAncestor));
        assertTrue(onFx(() -> earlier.sameAs((INotebookBean) later.getAncestors().getValue())));
        // Linking is one-way: the later entry gains the earlier one as its ancestor, and the
        // earlier entry gains none.
        assertFalse(onFx(earlier::hasAncestor));

        // held for editing, the later one leaves the story line: the edit pending in it is still saved
        fx(() -> {
            // setSaveRequired(true) holds the bean for editing as an editor does, so the quantity
            // change stays pending until save().
            later.setSaveRequired(true);
            later.setQuantity("6 plants");
            // dropLeaf takes the entry out of the story line while the quantity edit is still
            // pending.
            later.dropLeaf();
            later.save();
        });
        assertFalse(onFx(later::hasAncestor));
        // A fresh get() reads the stored item, showing that the save after dropLeaf still wrote
        // the quantity.
        assertEquals("6 plants", onFx(() -> later.get().orElseThrow().getQuantity().orElse("")));
    }

    @Test
    void editorsRefuseADateBeforeTheAncestorAndASaveWithoutAClass() throws Exception {
        LocalDate sown = LocalDate.of(2021, 4, 10);
        husbandry(sown, "Sow", "Leek");
        DiaryTab diary = onFx(() -> diary(sown, sown, "tgbHusbandrySelectAll"));
        HusbandryEditor editor = onFx(() -> {
            TableView<IndexedDiaryBean> table = field(diary, "diaryTable");
            // Row 0 is the sowing; the context menu's New Husbandry item opens an editor made from
            // the selected row.
            table.getSelectionModel().select(0);
            ((MenuItem) field(diary, "ctxmnuNewHusbandry")).fire();
            return (HusbandryEditor) tabs.getSelectionModel().getSelectedItem().getContent();
        });
        Button save = field(editor, "btnSave");
        fx(() -> {
            SafeDatePicker date = field(editor, "dtpDate");
            // A date five days before the ancestor's, 2021-04-05, is typed as text, and the action
            // event on the next line commits it.
            date.getEditor().setText(date.getConverter().toString(sown.minusDays(5)));
            date.fireEvent(new javafx.event.ActionEvent());
            // The editor puts the date back to the ancestor's own date, 2021-04-10.
            assertEquals(sown, date.getValue(), "a date before the ancestor's is put back to its date");
            assertTrue(save.isDisabled(), "no class, no save");
            // ButtonBase.fire does nothing on a disabled button, so this press leaves the editor
            // open.
            save.fire();
            assertTrue(tabs.getTabs().stream().anyMatch(t -> t.getContent() == editor), "the refused editor stays open");
            type(field(editor, "parentHusbandryClass"), "Plant out");
            // With the class typed in, the save button is enabled and the editor saves and closes.
            save.fire();
        });
        // The new entry shows in the open diary without another Fetch, and its ancestor gives it
        // the species Leek.
        assertEquals(List.of("2021-04-10|Sow|Leek|||", "2021-04-10|Plant out|Leek|||"), rows(diary));
        TableView<IndexedDiaryBean> table = field(diary, "diaryTable");
        // Row 1 is the new entry, and it has the sowing it was made from as its ancestor.
        assertTrue(onFx(() -> table.getItems().get(1).hasAncestor()), "the new entry follows the one it was made from");
    }

    @Test
    void aRowOpensItsEditorAndAnEntryDeletedThereStaysGone() throws Exception {
        LocalDate day = LocalDate.of(2020, 6, 1);
        husbandry(day, "Sow", "Pea");
        fx(() -> {
            WeatherEditor weather = open("tab.weather", new WeatherEditor());
            ((SafeDatePicker) field(weather, "dtpDate")).setValue(day);
            type(field(weather, "parentWeatherCondition"), "Wind");
            save(weather);
        });
        DiaryTab diary = onFx(() -> diary(day, day, "tgbHusbandrySelectAll", "tgbWeatherSelectAll"));
        // Wind is listed before the husbandry on the same day, so the husbandry is row 1.
        assertEquals(List.of("2020-06-01|Wind||||", "2020-06-01|Sow|Pea|||"), rows(diary));

        fx(() -> {
            // change() selects row 1 and presses Change, which opens that husbandry's editor.
            HusbandryEditor husbandry = change(diary, 1);
            type(field(husbandry, "parentLocation"), "Allotment");
            save(husbandry);
        });
        // The open diary shows the new location Allotment in the husbandry's detail field without
        // another Fetch.
        assertEquals(List.of("2020-06-01|Wind||||", "2020-06-01|Sow|Pea||Allotment|"), rows(diary));

        WeatherEditor weather = onFx(() -> change(diary, 0));
        // The Yes answer is armed before Delete is pressed, because the delete asks for
        // confirmation.
        var question = answerDialog(ButtonType.YES);
        fx(() -> ((Button) field(weather, "btnDelete")).fire());
        // Waiting on the future ensures the confirmation was shown and answered before the rows
        // are read.
        question.get();
        assertEquals(List.of("2020-06-01|Sow|Pea||Allotment|"), rows(diary));
        // After the row is emptied no notebook-diary style class may stay on the empty cells.
        assertEquals(List.of(), onFx(() -> emptyCellStyles(diary)), "the emptied row keeps no band or border");

        // a new entry from the diary's own New menu rebuilds the table
        fx(() -> {
            ((MenuButton) field(diary, "btnAdd")).getItems().stream()
                    .filter(m -> m.getText().equals(RESOURCES.getString("menu.new.journal"))).findFirst().orElseThrow().fire();
            // The journal editor opened by the diary's New menu is taken to be the newly selected
            // tab.
            JournalEditor journal = (JournalEditor) tabs.getSelectionModel().getSelectedItem().getContent();
            ((SafeDatePicker) field(journal, "dtpDate")).setValue(day);
            ((TextInputControl) field(journal, "fldTitle")).setText("Windy");
            save(journal);
        });
        // The journal entry is listed after the husbandry on the same day.
        assertEquals(List.of("2020-06-01|Sow|Pea||Allotment|", "2020-06-01|Windy||||"), rows(diary));
    }

    @Test
    void aNewPurchaseKeepsTheDeliveryDateItsEditorShows() throws Exception {
        // a retailer, saved as a name typed into a retailer combo is
        fx(() -> {
            // The retailer is stored before the editor opens, so the retailer combo can list it
            // among its items.
            RetailerBean shop = new RetailerBean();
            shop.setName("Corner nursery");
            shop.save();
        });
        PurchaseEditor editor = onFx(() -> open("tab.purchase", new PurchaseEditor()));
        fx(() -> {
            // A new purchase editor shows today's date as its delivery date.
            assertEquals(LocalDate.now(), ((SafeDatePicker) field(editor, "dtpDeliveryDate")).getValue());
            RetailerCombo retailer = field(editor, "parentRetailer");
            retailer.setValue(retailer.getItems().stream()
                    .filter(r -> "Corner nursery".equals(r.getName())).findFirst().orElseThrow());
            save(editor);
        });
        // reopened from storage
        fx(() -> {
            // The stored purchase is read back through the purchase lister and picked by its
            // retailer's name.
            var stored = TrugServer.getTrugServer().getTrug().getPurchaseLister().fetch().stream()
                    .filter(p -> "Corner nursery".equals(p.getRetailer().getName())).findFirst().orElseThrow();
            PurchaseEditor again = open("tab.purchase", new PurchaseEditor(new PurchaseBean(stored)));
            // Reopened from storage, the editor shows the same delivery date, today's date, that
            // the new editor showed.
            assertEquals(LocalDate.now(), ((SafeDatePicker) field(again, "dtpDeliveryDate")).getValue());
        });
    }

    // ---- helpers: each does what a user does on the screen ----

    /** Selects a diary row and presses Change: its editor opens in a new tab. */
    @SuppressWarnings("unchecked")
    private static <T extends Node> T change(DiaryTab diary, int index) throws ReflectiveOperationException {
        // The unchecked cast on the result trusts the caller to expect the editor type matching
        // the selected row's kind.
        TableView<IndexedDiaryBean> table = field(diary, "diaryTable");
        table.getSelectionModel().select(index);
        ((Button) field(diary, "btnChange")).fire();
        // Pressing Change loads the editor as the selected tab, and that tab's content is
        // returned.
        return (T) tabs.getSelectionModel().getSelectedItem().getContent();
    }

    /** Opens a node in a tab as the main window's menus do. */
    private static <T extends Node> T open(String label, T node) {
        // The label is looked up in the bundle, so callers pass a resource key rather than the tab
        // title.
        loadTab(tabs, RESOURCES.getString(label), node);
        return node;
    }

    /** Types into an editable combo box and leaves it: the text is taken as that item or a new one. */
    private static void type(ComboBox<?> combo, String text) {
        combo.getEditor().setText(text);
        // commitValue turns the editor text into the combo's value, which the editor takes as an
        // existing item or a new one.
        combo.commitValue();
    }

    /** Types a comment into the empty last row of an editor's comment table. */
    private static void comment(Node editor, String text) throws ReflectiveOperationException {
        TableView<CommentBean> table = field(editor, "tbvComment");
        TableColumn<CommentBean, String> column = field(editor, "tbvCommentText");
        // The last row is the blank one kept for a new comment, so a table with no comments gives
        // index 0.
        int last = table.getItems().size() - 1;
        // The commit event is fired straight at the column, so its commit handler receives the
        // text for the blank row without a cell first entering edit mode.
        Event.fireEvent(column, new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, last, column),
                TableColumn.editCommitEvent(), text));
    }

    /** Presses Save; the editor's tab closes. */
    private static void save(Node editor) throws ReflectiveOperationException {
        ((Button) field(editor, "btnSave")).fire();
        // A save that is refused leaves the editor's tab open, which makes this assert fail.
        assertFalse(tabs.getTabs().stream().anyMatch(t -> t.getContent() == editor), "the editor closed on save");
    }

    /** A husbandry of the class for the species, saved through the New menu's editor. */
    private static void husbandry(LocalDate day, String husbandryClass, String species) throws Exception {
        // An empty location string is committed to the location combo when no location is wanted.
        husbandry(day, husbandryClass, species, "");
    }

    private static void husbandry(LocalDate day, String husbandryClass, String species, String location)
            throws Exception {
        fx(() -> {
            HusbandryEditor editor = open("tab.husbandry", new HusbandryEditor());
            ((SafeDatePicker) field(editor, "dtpDate")).setValue(day);
            type(field(editor, "parentHusbandryClass"), husbandryClass);
            type(field(editor, "parentPlantSpecies"), species);
            type(field(editor, "parentLocation"), location);
            save(editor);
        });
    }

    /** The Diary button: a selector for the dates, with the kinds' "select all" pressed, then Fetch. */
    private static DiaryTab diary(LocalDate from, LocalDate to, String... selectAll) throws ReflectiveOperationException {
        DiarySelector selector = open("tab.diaryselector", new DiarySelector());
        ((SafeDatePicker) field(selector, "dtpFrom")).setValue(from);
        ((SafeDatePicker) field(selector, "dtpTo")).setValue(to);
        // Each toggle is fired once; fire flips a ToggleButton, so a name passed twice would end
        // up unpressed.
        for (String toggle : selectAll) {
            ((ToggleButton) field(selector, toggle)).fire();
        }
        return fetch(selector);
    }

    private static DiaryTab fetch(DiarySelector selector) throws ReflectiveOperationException {
        ((Button) field(selector, "btnFetch")).fire();
        // Fetch loads the diary as the selected tab, and it is read from there.
        DiaryTab diary = (DiaryTab) tabs.getSelectionModel().getSelectedItem().getContent();
        diary.applyCss();
        // CSS and layout are forced so the table creates its rows and cells before any lookup.
        diary.layout();
        return diary;
    }

    /** The diary's rows as date|title|subtitle|variety|detail|comments. */
    private static List<String> rows(DiaryTab diary) throws Exception {
        // The table is read on the FX thread, since its items belong to the scene graph.
        return onFx(() -> {
            TableView<IndexedDiaryBean> table = field(diary, "diaryTable");
            // Comments are joined with semicolons, so an entry with comments a and b ends in a;b
            // and one with none ends in an empty field.
            return table.getItems().stream().map(IndexedDiaryBean::getItem).map(d -> String.join("|",
                    d.getDate().toString(), d.getMainTitleText().get(), d.getSubTitleText().get(),
                    d.getVarietyText().get(), d.getDetailText().get(),
                    d.getComments().stream().map(CommentBean::getComment).collect(Collectors.joining(";"))))
                    .toList();
        });
    }

    /** The icon drawn in the title cell of a row. */
    private static SVGPath icon(DiaryTab diary, int index) throws ReflectiveOperationException {
        TableColumn<?, ?> title = field(diary, "colMainTitle");
        for (Node node : diary.lookupAll(".table-cell")) {
            // The cell is matched by column identity and row index, which needs the layout done in
            // fetch().
            if (node instanceof TableCell<?, ?> cell && cell.getTableColumn() == title && cell.getIndex() == index) {
                // The title cell's graphic is a VBox whose first child is a Label; the Label's
                // graphic is a Region whose shape is the icon.
                Label label = (Label) ((VBox) cell.getGraphic()).getChildren().get(0);
                return (SVGPath) ((Region) label.getGraphic()).getShape();
            }
        }
        throw new AssertionError("no title cell for row " + index);
    }

    /** The "notebook-diary" styles left on the diary's empty cells once it is laid out. */
    private static List<String> emptyCellStyles(DiaryTab diary) {
        // Laying out again first lets the table update its cells after the last change before
        // their styles are read.
        diary.applyCss();
        diary.layout();
        // Only empty cells are checked, and only style classes starting with notebook-diary are
        // collected; an empty list means none are left.
        return diary.lookupAll(".table-cell").stream().filter(n -> ((TableCell<?, ?>) n).isEmpty())
                .flatMap(n -> n.getStyleClass().stream()).filter(c -> c.startsWith("notebook-diary")).toList();
    }

    private static DiaryTabDDTableRow row(DiaryTab diary, int index) {
        for (Node node : diary.lookupAll(".table-row-cell")) {
            // Only rows the table skin has created are found, so the index must be on screen.
            if (node instanceof DiaryTabDDTableRow row && row.getIndex() == index) {
                return row;
            }
        }
        throw new AssertionError("no row " + index);
    }

    /** A dragboard as the row's drag start fills it, offering LINK as startDragAndDrop does. */
    private static Dragboard dragboard(String text) {
        // This map stores everything the fake clipboard is given and serves it back.
        Map<DataFormat, Object> content = new HashMap<>();
        // DragboardHelper is an internal JavaFX class; it builds a Dragboard over this
        // TKClipboard, so tests get a board without a real drag.
        Dragboard board = DragboardHelper.createDragboard(new TKClipboard() {
            public void setSecurityContext(java.security.AccessControlContext context) { }
            public Set<DataFormat> getContentTypes() { return content.keySet(); }
            @SafeVarargs
            public final boolean putContent(Pair<DataFormat, Object>... items) {
                for (Pair<DataFormat, Object> item : items) {
                    content.put(item.getKey(), item.getValue());
                }
                return true;
            }
            public Object getContent(DataFormat format) { return content.get(format); }
            public boolean hasContent(DataFormat format) { return content.containsKey(format); }
            // Every call reports LINK as the offered transfer mode.
            public Set<TransferMode> getTransferModes() { return EnumSet.of(TransferMode.LINK); }
            // The drag view calls do nothing, and getDragView returns null, since no drag image is
            // drawn in these tests.
            public void setDragView(javafx.scene.image.Image image) { }
            public void setDragViewOffsetX(double offset) { }
            public void setDragViewOffsetY(double offset) { }
            public javafx.scene.image.Image getDragView() { return null; }
            public double getDragViewOffsetX() { return 0; }
            public double getDragViewOffsetY() { return 0; }
        });
        ClipboardContent clip = new ClipboardContent();
        clip.putString(text);
        // Dragboard.setContent passes the string to putContent, which stores it in the map.
        board.setContent(clip);
        return board;
    }
}
