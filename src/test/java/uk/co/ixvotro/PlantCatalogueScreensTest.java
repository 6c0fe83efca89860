/*
 * Drives the plant catalogue through its JavaFX controls. The class builds one window with one
 * TabPane, backed by a file hsqldb database in a temporary directory that every test in the class
 * shares. Each test opens its own catalogue tab with openCatalogue and works it through fire, type
 * and press on controls found by field name, while selectedTab picks up whichever editor the last
 * action opened. Results are checked twice: in the tree through row and names, and in the stored
 * tables through db, which reads over a JDBC connection of its own. Stored data carries over
 * between tests, so each test works on plants with names of its own, and chain builds the shared
 * pea variety only once.
 */
package uk.co.ixvotro;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import uk.co.ixvotro.fxbean.HusbandryBean;
import uk.co.ixvotro.fxbean.HusbandryClassBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.ixvotro.TestSupport.answerDialog;
import static uk.co.ixvotro.TestSupport.connect;
import static uk.co.ixvotro.TestSupport.field;
import static uk.co.ixvotro.TestSupport.fx;
import static uk.co.ixvotro.TestSupport.hsqldbSettings;
import static uk.co.ixvotro.TestSupport.loadTab;
import static uk.co.ixvotro.TestSupport.onFx;
import static uk.co.ixvotro.TestSupport.press;
import static uk.co.ixvotro.TestSupport.showStage;
import static uk.co.ixvotro.TestSupport.type;

/**
 * The plant catalogue screens, opened as the main window's Plant catalogue button opens them, on an
 * hsqldb database initialised from the shipped resources.
 */
class PlantCatalogueScreensTest {

    /**
     * Static, so one temporary directory, and the database in its "db" folder, lasts for the whole
     * class; db() opens the same path.
     */
    @TempDir
    static Path dir;

    /**
     * Message bundle used to match dialog texts and menu item labels against what the application
     * shows.
     */
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("notebook");

    /**
     * Every catalogue and editor is loaded into this one pane, so tabs pile up across the tests of
     * the class.
     */
    private static TabPane tabs;

    @BeforeAll
    static void start() throws Exception {
        // Connects before any screen is built, because the screens read and write through this
        // connection.
        connect(hsqldbSettings(dir.resolve("db"), true));
        fx(() -> {
            tabs = new TabPane();
            // The pane is shown in a real window so that CSS lookups, layout and row cells have a
            // live scene to work on.
            showStage(tabs, 1100, 700);
        });
    }

    /** The Plant catalogue button's action. */
    private static PlantCatalogueTab openCatalogue() throws Exception {
        // Built and loaded on the FX thread; onFx hands the new tab back to the caller on the test
        // thread.
        return onFx(() -> {
            PlantCatalogueTab catalogue = new PlantCatalogueTab();
            loadTab(tabs, "Plant catalogue", catalogue);
            return catalogue;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T selectedTab() {
        // Unchecked cast chosen by the caller's target type, so a wrong expectation fails with
        // ClassCastException at the assignment; it relies on the tab an action opens being the
        // selected one.
        return (T) tabs.getSelectionModel().getSelectedItem().getContent();
    }

    private static void fire(Object screen, String button) throws Exception {
        // The control is found by the name of its field on the screen object.
        Object node = field(screen, button);
        // Button.fire does nothing on a disabled button, so the assertion turns a silent no-op
        // into a failure; anything that isn't a Button is cast to MenuItem, whose disable state is
        // not checked.
        if (node instanceof Button b) {
            assertFalse(b.isDisabled(), button + " is disabled");
            b.fire();
        } else {
            ((MenuItem) node).fire();
        }
    }

    private static TreeTableView<PlantCatalogueBean> tree(PlantCatalogueTab catalogue) throws Exception {
        // The catalogue's tree, with species as children of the root and varieties as children of
        // their species, as row(row(root, species), variety) uses it.
        return field(catalogue, "tvCatalogue");
    }

    private static TreeItem<PlantCatalogueBean> row(TreeItem<PlantCatalogueBean> parent, String name) {
        // First child whose common name equals name, or null when there is none; callers test for
        // null to show a row has gone, as the Okra check does.
        return parent.getChildren().stream()
                .filter(i -> name.equals(i.getValue().getCommonName())).findFirst().orElse(null);
    }

    private static List<String> names(TreeItem<PlantCatalogueBean> parent) {
        // Sorted, so checks don't depend on the tree's own order: Cobra added before Blauhilde
        // still gives [Blauhilde, Cobra].
        return parent.getChildren().stream().map(i -> i.getValue().getCommonName()).sorted().toList();
    }

    /** The first column of the rows {@code sql} gives, read straight from the database. */
    private static List<String> db(String sql, Object... params) throws Exception {
        List<String> result = new ArrayList<>();
        // A separate connection to the same database files, so checks see what was stored rather
        // than what the beans hold in memory.
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + dir.resolve("db") + "/ixvotro", "SA", "");
             PreparedStatement ps = c.prepareStatement(sql)) {
            // Parameters are bound in order from index 1, as JDBC numbers them.
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Only the first column, read as a string; a query that needs more combines it
                    // into one column, as the notes query does with title || ':' || note.
                    result.add(rs.getString(1));
                }
            }
        }
        return result;
    }

    /** Adds a species through the catalogue's Add menu and the species editor. */
    private static void addSpecies(PlantCatalogueTab catalogue, String name, String utility) throws Exception {
        // One FX task: the Add menu opens the editor as the selected tab and Save stores the
        // species; afterwards the new species is the selected row, which the first test checks and
        // addVariety depends on.
        fx(() -> {
            fire(catalogue, "mnuPlantSpecies");
            PlantSpeciesEditor editor = selectedTab();
            type(editor, "fldCommonName", name);
            type(editor, "fldUtility", utility);
            fire(editor, "btnSave");
        });
    }

    /** Adds a variety of the selected row's species through the catalogue's Add menu and the variety editor. */
    private static void addVariety(PlantCatalogueTab catalogue, String name) throws Exception {
        fx(() -> {
            // The variety editor takes its species from the selected row, so the caller must leave
            // a species or one of its varieties selected.
            fire(catalogue, "mnuPlantVariety");
            PlantVarietyEditor editor = selectedTab();
            type(editor, "fldCommonName", name);
            fire(editor, "btnSave");
        });
    }

    @Test
    void speciesAndVarietiesAreAddedChangedAndDeletedThroughTheirEditorsAndTheTree() throws Exception {
        PlantCatalogueTab catalogue = openCatalogue();
        TreeTableView<PlantCatalogueBean> tree = tree(catalogue);
        // Saved with an empty utility.
        addSpecies(catalogue, "Bean", "");
        fx(() -> {
            TreeItem<PlantCatalogueBean> bean = row(tree.getRoot(), "Bean");
            // A saved species becomes the selected row, which lets the two addVariety calls below
            // put their varieties under Bean.
            assertEquals(bean, tree.getSelectionModel().getSelectedItem());
        });
        addVariety(catalogue, "Cobra");
        addVariety(catalogue, "Blauhilde");
        fx(() -> assertEquals(List.of("Blauhilde", "Cobra"), names(row(tree.getRoot(), "Bean"))));
        // Varieties are joined to their species by id and sorted by name, so the result compares
        // directly with what names() gives.
        String beanVarieties = "select v.commonName from plantvariety v join plantspecies s"
                + " on v.plantSpeciesId = s.plantSpeciesId where s.commonName = 'Bean' order by 1";
        assertEquals(List.of("Blauhilde", "Cobra"), db(beanVarieties));

        // change the species, then a variety
        fx(() -> {
            // Change edits the selected row, so the species is selected before its editor is
            // opened.
            tree.getSelectionModel().select(row(tree.getRoot(), "Bean"));
            fire(catalogue, "btnChange");
            PlantSpeciesEditor editor = selectedTab();
            type(editor, "fldLatinName", "Phaseolus vulgaris");
            fire(editor, "btnSave");
            // The tree row shows the new Latin name as soon as Save returns, without reopening the
            // catalogue.
            assertEquals("Phaseolus vulgaris", row(tree.getRoot(), "Bean").getValue().getLatinName());

            // A variety row sits under its species, so it is found through the species row.
            tree.getSelectionModel().select(row(row(tree.getRoot(), "Bean"), "Cobra"));
            fire(catalogue, "btnChange");
            PlantVarietyEditor varietyEditor = selectedTab();
            // The variety editor shows the common name of the variety's species.
            assertEquals("Bean", ((TextField) field(varietyEditor, "fldSpeciesCommonName")).getText());
            type(varietyEditor, "fldCommonName", "Cobra Climbing");
            fire(varietyEditor, "btnSave");
            assertEquals(List.of("Blauhilde", "Cobra Climbing"), names(row(tree.getRoot(), "Bean")));
        });
        assertEquals(List.of("Phaseolus vulgaris"), db("select latinName from plantspecies where commonName = 'Bean'"));
        assertEquals(List.of("Blauhilde", "Cobra Climbing"), db(beanVarieties));

        // delete a variety from the tree, then a species from its editor
        var confirm = answerDialog(ButtonType.YES);
        fx(() -> {
            tree.getSelectionModel().select(row(row(tree.getRoot(), "Bean"), "Blauhilde"));
            fire(catalogue, "btnDelete");
        });
        assertTrue(confirm.get(10, TimeUnit.SECONDS).contains(
                TEXTS.getString("alert.confirmdelete")));
        fx(() -> assertEquals(List.of("Cobra Climbing"), names(row(tree.getRoot(), "Bean"))));
        assertEquals(List.of("Cobra Climbing"), db(beanVarieties));

        // The save leaves Okra selected, so the Change below opens Okra's species editor without
        // selecting it first.
        addSpecies(catalogue, "Okra", "");
        confirm = answerDialog(ButtonType.YES);
        fx(() -> {
            fire(catalogue, "btnChange");
            // Deleted from inside the species editor, confirmed by the Yes armed just above.
            fire(selectedTab(), "btnDelete");
        });
        confirm.get(10, TimeUnit.SECONDS);
        // row gives null once the species has left the tree.
        fx(() -> assertNull(row(tree.getRoot(), "Okra")));
        assertEquals(List.of(), db("select commonName from plantspecies where commonName = 'Okra'"));
    }

    @Test
    void plantNotesAreAddedChangedAndDeletedInTheSpeciesAndVarietyEditors() throws Exception {
        PlantCatalogueTab catalogue = openCatalogue();
        addSpecies(catalogue, "Onion", "");
        // Notes of the Onion species as "title:note"; the caller appends "null" for the species'
        // own notes or "not null" for notes held by a variety.
        String notes = "select title || ':' || note from plantnote n join plantspecies s on n.plantSpeciesId = s.plantSpeciesId"
                + " where s.commonName = 'Onion' and n.plantVarietyId is ";
        fx(() -> {
            fire(catalogue, "btnChange");
            PlantSpeciesEditor editor = selectedTab();
            // press finds the button by its label key; the new note opens as the selected tab of
            // the editor's note pane and is read from there.
            press(editor, "btn.plant.addnote");
            TabPane noteTabs = field(editor, "plantNotes");
            PlantNoteTab note = (PlantNoteTab) noteTabs.getSelectionModel().getSelectedItem().getContent();
            type(note, "fldTitle", "Sowing");
            ((TextArea) field(note, "fldNote")).setText("Sow in March");
            fire(editor, "btnSave");
        });
        assertEquals(List.of("Sowing:Sow in March"), db(notes + "null"));

        fx(() -> {
            fire(catalogue, "btnChange");
            PlantSpeciesEditor editor = selectedTab();
            // Reopening shows the stored note as the first tab, with the note's title as the tab
            // text.
            Tab tab = ((TabPane) field(editor, "plantNotes")).getTabs().get(0);
            assertEquals("Sowing", tab.getText());
            ((TextArea) field(tab.getContent(), "fldNote")).setText("Sow in February");
            fire(editor, "btnSave");
        });
        assertEquals(List.of("Sowing:Sow in February"), db(notes + "null"));

        // a new variety shows the species' note read-only, and keeps a note of its own
        fx(() -> {
            // The new variety is made for the species of the selected row, Onion here, as the
            // checks on its notes below require.
            fire(catalogue, "mnuPlantVariety");
            PlantVarietyEditor editor = selectedTab();
            TabPane noteTabs = field(editor, "plantNotes");
            // The species' note shows as the first tab and can't be edited here, and Delete note
            // stays disabled while it is the selected tab.
            assertFalse(((PlantNoteTab) noteTabs.getTabs().get(0).getContent()).isEditable());
            assertTrue(((Button) field(editor, "btnDeleteNote")).isDisabled());
            type(editor, "fldCommonName", "Bedfordshire");
            press(editor, "btn.plant.addnote");
            PlantNoteTab note = (PlantNoteTab) noteTabs.getSelectionModel().getSelectedItem().getContent();
            type(note, "fldTitle", "Spacing");
            ((TextArea) field(note, "fldNote")).setText("15 cm");
            fire(editor, "btnSave");
        });
        // The variety's note is stored with a variety id, and the species' note is unchanged.
        assertEquals(List.of("Spacing:15 cm"), db(notes + "not null"));
        assertEquals(List.of("Sowing:Sow in February"), db(notes + "null"));

        fx(() -> {
            TreeTableView<PlantCatalogueBean> tree = tree(catalogue);
            // Onion is selected again, so Change opens the species editor rather than an editor
            // for a row the last save may have left selected.
            tree.getSelectionModel().select(row(tree.getRoot(), "Onion"));
            fire(catalogue, "btnChange");
            PlantSpeciesEditor editor = selectedTab();
            TabPane noteTabs = field(editor, "plantNotes");
            // The species' note is its only tab here, so deleting it empties the pane.
            noteTabs.getSelectionModel().select(0);
            fire(editor, "btnDeleteNote");
            assertEquals(0, noteTabs.getTabs().size());
        });
        assertEquals(List.of(), db(notes + "null"));
    }

    /**
     * Cache for chain(): the pea variety and its husbandry entries are made once per class run and
     * shared by the tests that analyse it or try to delete it.
     */
    private static PlantVarietyBean chainVariety;

    /**
     * A variety with a story line of three husbandry entries, sown, planted out and harvested,
     * each the ancestor of the next, made through the data layer as the diary editors make them.
     */
    private static synchronized PlantVarietyBean chain() throws Exception {
        // Synchronized, with a null check, so later calls reuse the one variety instead of adding
        // a second Pea that row() could not tell apart.
        if (chainVariety == null) {
            chainVariety = onFx(() -> {
                PlantSpeciesBean species = new PlantSpeciesBean();
                species.setCommonName("Pea");
                species.save();
                PlantVarietyBean variety = new PlantVarietyBean();
                variety.setPlantSpecies(species);
                variety.setCommonName("Kelvedon");
                variety.save();
                // Each entry's ancestor is the one before it: Sow has none, Plant out comes from
                // Sow, and Harvest from Plant out.
                HusbandryBean sown = husbandry("Sow", species, variety, LocalDate.of(2025, 3, 10), null);
                HusbandryBean plantedOut = husbandry("Plant out", species, variety, LocalDate.of(2025, 4, 20), sown);
                husbandry("Harvest", species, variety, LocalDate.of(2025, 7, 5), plantedOut);
                return variety;
            });
        }
        return chainVariety;
    }

    private static HusbandryBean husbandry(String husbandryClass, PlantSpeciesBean species, PlantVarietyBean variety,
                                           LocalDate date, HusbandryBean ancestor) throws Exception {
        HusbandryBean entry = new HusbandryBean();
        // The husbandry class is found by name among the stored classes; a name the database lacks
        // fails with NoSuchElementException.
        entry.setHusbandryClass(HusbandryClassBean.fetchAll().stream()
                .filter(c -> husbandryClass.equals(c.getName())).findFirst().orElseThrow());
        entry.setPlantSpecies(species);
        // A null variety leaves the entry on the species alone, as the Potato entry in the in-use
        // test needs.
        if (variety != null) {
            entry.setPlantVariety(variety);
        }
        entry.setDate(date);
        entry.save();
        // The ancestor is set after save, on the entry that is already stored.
        if (ancestor != null) {
            entry.setAncestor(ancestor);
        }
        return entry;
    }

    /** Opens the lifecycle analysis of the chain's variety from the catalogue's context menu. */
    private static LifecycleAnalysisTab analysis() throws Exception {
        // The chain comes first, so the Pea row exists when the catalogue is built.
        chain();
        PlantCatalogueTab catalogue = openCatalogue();
        return onFx(() -> {
            TreeTableView<PlantCatalogueBean> tree = tree(catalogue);
            tree.getSelectionModel().select(row(row(tree.getRoot(), "Pea"), "Kelvedon"));
            // The context-menu item is fired directly, without showing the menu.
            fire(catalogue, "ctxmnuAnalysis");
            LifecycleAnalysisTab tab = selectedTab();
            // CSS and layout are applied so the chart's entries have positions when they are read.
            tab.applyCss();
            tab.layout();
            return tab;
        });
    }

    /** The chart's entries, left to right. */
    private static List<Label> chartEntries(LifecycleAnalysisTab tab) throws Exception {
        ScrollPane viewPort = field(tab, "viewPort");
        // The chart content is laid out again, so layoutX and layoutY are final before sorting.
        viewPort.getContent().applyCss();
        ((Parent) viewPort.getContent()).layout();
        // Only Label children count as entries; sorting by layoutX gives the chart's left-to-right
        // order.
        return ((Parent) viewPort.getContent()).getChildrenUnmodifiable().stream()
                .filter(Label.class::isInstance).map(Label.class::cast)
                .sorted(Comparator.comparingDouble(Node::getLayoutX)).toList();
    }

    private static LifecycleAnalysisTooltip tooltip(Node entry) {
        // Read from the node's properties under the key Tooltip.install uses; the cast fails if
        // another kind of tooltip was installed.
        return (LifecycleAnalysisTooltip) entry.getProperties().get("javafx.scene.control.Tooltip");
    }

    @Test
    void theLifecycleAnalysisOfAVarietyShowsItsChainAsOneLineOfStages() throws Exception {
        LifecycleAnalysisTab tab = analysis();
        fx(() -> {
            List<Label> entries = chartEntries(tab);
            List<String> activities = new ArrayList<>();
            for (Label entry : entries) {
                LifecycleAnalysisTooltip tip = tooltip(entry);
                activities.add(((Label) field(tip, "lblActivity")).getText());
                assertEquals("Pea", ((Label) field(tip, "lblPlantSpecies")).getText());
                assertEquals("Kelvedon", ((Label) field(tip, "lblPlantVariety")).getText());
                // Every entry shares the first entry's layoutY, which is what makes the chain a
                // single line.
                assertEquals(entries.get(0).getLayoutY(), entry.getLayoutY());
            }
            // Read left to right, the activities must follow the order of ancestry.
            assertEquals(List.of("Sow", "Plant out", "Harvest"), activities);
        });
    }

    @Test
    void theStoryLineOfTheSowingShowsTheWholeChain() throws Exception {
        LifecycleAnalysisTab tab = analysis();
        fx(() -> {
            Label sown = chartEntries(tab).get(0);
            String descendants = TEXTS.getString("menu.descendants");
            ContextMenu menu = sown.getContextMenu();
            // The menu's showing handler is run by hand, with a null event, so it can enable or
            // disable its items as it would before the menu is shown.
            menu.getOnShowing().handle(null);
            // The item is found by the label text from the bundle; orElseThrow fails if the menu
            // lacks it.
            MenuItem item = menu.getItems().stream().filter(i -> descendants.equals(i.getText())).findFirst().orElseThrow();
            assertFalse(item.isDisable());
            item.fire();
            StoryLineTab storyLine = selectedTab();
            TreeTableView<DiaryBean> diaryTree = field(storyLine, "diaryTree");
            List<String> chain = new ArrayList<>();
            // Walks down from the root, with exactly one child allowed at each level, so the story
            // line must be a single chain; the walk ends at the first node with no children.
            for (TreeItem<DiaryBean> node = diaryTree.getRoot(); !node.getChildren().isEmpty(); ) {
                assertEquals(1, node.getChildren().size());
                node = node.getChildren().get(0);
                chain.add(node.getValue().getMainTitleText().get());
            }
            assertEquals(List.of("Sow", "Plant out", "Harvest"), chain);
        });
    }

    @Test
    void aSpeciesOrVarietyInUseIsNotDeleted() throws Exception {
        fx(() -> {
            PlantSpeciesBean potato = new PlantSpeciesBean();
            potato.setCommonName("Potato");
            potato.save();
            // Potato is in use through a husbandry entry with no variety; Kelvedon is in use
            // through the chain's entries.
            husbandry("Sow", potato, null, LocalDate.of(2025, 4, 1), null);
        });
        chain();
        PlantCatalogueTab catalogue = openCatalogue();
        TreeTableView<PlantCatalogueBean> tree = tree(catalogue);
        fx(() -> {
            tree.getSelectionModel().select(row(row(tree.getRoot(), "Pea"), "Kelvedon"));
            assertTrue(((Button) field(catalogue, "btnDelete")).isDisabled());
            tree.getSelectionModel().select(row(tree.getRoot(), "Potato"));
            assertTrue(((Button) field(catalogue, "btnDelete")).isDisabled());
            // Change on Potato opens its species editor, whose own Delete is disabled as well.
            fire(catalogue, "btnChange");
            assertTrue(((Button) field(selectedTab(), "btnDelete")).isDisabled());
        });
        var refusal = answerDialog(ButtonType.OK);
        // The context menu's Delete still fires, because fire() doesn't check a MenuItem's disable
        // state, and it must answer with a refusal dialog, answered OK, instead of deleting.
        fx(() -> fire(catalogue, "ctxmnuDelete"));
        assertTrue(refusal.get(10, TimeUnit.SECONDS).contains(
                TEXTS.getString("alert.cannotdelete")));
        fx(() -> assertNotNull(row(tree.getRoot(), "Potato")));
        assertEquals(List.of("Potato"), db("select commonName from plantspecies where commonName = 'Potato'"));
    }

    @Test
    void theDetailsTooltipShowsTheSpeciesDetails() throws Exception {
        PlantCatalogueTab catalogue = openCatalogue();
        // Leek gets a utility and Sorrel an empty one.
        addSpecies(catalogue, "Leek", "Vegetable");
        addSpecies(catalogue, "Sorrel", "");
        fx(() -> {
            // CSS and layout make the tree create the row cells that lookupAll finds.
            catalogue.applyCss();
            catalogue.layout();
            Tooltip leek = null;
            // Starts as a non-null tooltip so the null check fails if no Sorrel row is found, just
            // as leek starting null makes its instance check fail.
            Tooltip sorrel = new Tooltip();
            for (Node cell : tree(catalogue).lookupAll(".tree-table-row-cell")) {
                TreeTableRow<?> row = (TreeTableRow<?>) cell;
                if (row.getItem() instanceof PlantCatalogueBean item && "Leek".equals(item.getCommonName())) {
                    leek = row.getTooltip();
                } else if (row.getItem() instanceof PlantCatalogueBean item && "Sorrel".equals(item.getCommonName())) {
                    sorrel = row.getTooltip();
                }
            }
            assertInstanceOf(PlantDetailsTooltip.class, leek);
            assertEquals("Leek", ((Label) field(leek, "lblCommonName")).getText());
            assertEquals("Vegetable", ((TextField) field(leek, "fldUtility")).getText());
            // The Sorrel row, whose utility was left empty, has no tooltip.
            assertNull(sorrel);
        });
    }
}
