package uk.co.ixvotro;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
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
import javafx.stage.Stage;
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
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.ixvotro.TestSupport.answerDialog;
import static uk.co.ixvotro.TestSupport.connect;
import static uk.co.ixvotro.TestSupport.field;
import static uk.co.ixvotro.TestSupport.fx;
import static uk.co.ixvotro.TestSupport.hsqldbSettings;
import static uk.co.ixvotro.TestSupport.onFx;

/**
 * The plant catalogue screens, opened as the main window's Plant catalogue button opens them, on an
 * hsqldb database initialised from the shipped resources.
 */
class PlantCatalogueScreensTest {

    @TempDir
    static Path dir;

    private static TabPane tabs;

    @BeforeAll
    static void start() throws Exception {
        connect(hsqldbSettings(dir.resolve("db"), true));
        fx(() -> {
            tabs = new TabPane();
            Stage stage = new Stage();
            stage.setScene(new Scene(tabs, 1100, 700));
            stage.show();
        });
    }

    /** Shows {@code n} in a new tab, as TopController's loadTab does. */
    private static void loadTab(String label, Node n) {
        Tab tab = new Tab(label, n);
        tabs.getTabs().add(tab);
        tabs.getSelectionModel().select(tab);
        INotebookLoadable loadable = (INotebookLoadable) n;
        loadable.setLoadTab(PlantCatalogueScreensTest::loadTab);
        loadable.setClearTab(v -> tabs.getTabs().remove(tab));
    }

    /** The Plant catalogue button's action. */
    private static PlantCatalogueTab openCatalogue() throws Exception {
        return onFx(() -> {
            PlantCatalogueTab catalogue = new PlantCatalogueTab();
            loadTab("Plant catalogue", catalogue);
            return catalogue;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T selectedTab() {
        return (T) tabs.getSelectionModel().getSelectedItem().getContent();
    }

    private static void fire(Object screen, String button) throws Exception {
        Object node = field(screen, button);
        if (node instanceof Button b) {
            assertFalse(b.isDisabled(), button + " is disabled");
            b.fire();
        } else {
            ((MenuItem) node).fire();
        }
    }

    private static void type(Object screen, String textField, String text) throws Exception {
        TextField f = field(screen, textField);
        f.setText(text);
    }

    /** The button of {@code screen} whose text is the bundle's {@code key}. */
    private static Button button(Node screen, String key) {
        String text = java.util.ResourceBundle.getBundle("notebook").getString(key);
        return screen.lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    private static TreeTableView<PlantCatalogueBean> tree(PlantCatalogueTab catalogue) throws Exception {
        return field(catalogue, "tvCatalogue");
    }

    private static TreeItem<PlantCatalogueBean> row(TreeItem<PlantCatalogueBean> parent, String name) {
        return parent.getChildren().stream()
                .filter(i -> name.equals(i.getValue().getCommonName())).findFirst().orElse(null);
    }

    private static List<String> names(TreeItem<PlantCatalogueBean> parent) {
        return parent.getChildren().stream().map(i -> i.getValue().getCommonName()).sorted().toList();
    }

    /** The first column of the rows {@code sql} gives, read straight from the database. */
    private static List<String> db(String sql, Object... params) throws Exception {
        List<String> result = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + dir.resolve("db") + "/ixvotro", "SA", "");
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getString(1));
                }
            }
        }
        return result;
    }

    /** Adds a species through the catalogue's Add menu and the species editor. */
    private static void addSpecies(PlantCatalogueTab catalogue, String name, String utility) throws Exception {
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
        addSpecies(catalogue, "Bean", "");
        fx(() -> {
            TreeItem<PlantCatalogueBean> bean = row(tree.getRoot(), "Bean");
            assertEquals(bean, tree.getSelectionModel().getSelectedItem());
        });
        addVariety(catalogue, "Cobra");
        addVariety(catalogue, "Blauhilde");
        fx(() -> assertEquals(List.of("Blauhilde", "Cobra"), names(row(tree.getRoot(), "Bean"))));
        assertEquals(List.of("Blauhilde", "Cobra"), db("select v.commonName from plantvariety v join plantspecies s"
                + " on v.plantSpeciesId = s.plantSpeciesId where s.commonName = 'Bean' order by 1"));

        // change the species, then a variety
        fx(() -> {
            tree.getSelectionModel().select(row(tree.getRoot(), "Bean"));
            fire(catalogue, "btnChange");
            PlantSpeciesEditor editor = selectedTab();
            type(editor, "fldLatinName", "Phaseolus vulgaris");
            fire(editor, "btnSave");
            assertEquals("Phaseolus vulgaris", row(tree.getRoot(), "Bean").getValue().getLatinName());

            tree.getSelectionModel().select(row(row(tree.getRoot(), "Bean"), "Cobra"));
            fire(catalogue, "btnChange");
            PlantVarietyEditor varietyEditor = selectedTab();
            assertEquals("Bean", ((TextField) field(varietyEditor, "fldSpeciesCommonName")).getText());
            type(varietyEditor, "fldCommonName", "Cobra Climbing");
            fire(varietyEditor, "btnSave");
            assertEquals(List.of("Blauhilde", "Cobra Climbing"), names(row(tree.getRoot(), "Bean")));
        });
        assertEquals(List.of("Phaseolus vulgaris"), db("select latinName from plantspecies where commonName = 'Bean'"));
        assertEquals(List.of("Blauhilde", "Cobra Climbing"), db("select commonName from plantvariety order by 1"));

        // delete a variety from the tree, then a species from its editor
        var confirm = answerDialog(ButtonType.YES);
        fx(() -> {
            tree.getSelectionModel().select(row(row(tree.getRoot(), "Bean"), "Blauhilde"));
            fire(catalogue, "btnDelete");
        });
        assertTrue(confirm.get(10, TimeUnit.SECONDS).contains(
                java.util.ResourceBundle.getBundle("notebook").getString("alert.confirmdelete")));
        fx(() -> assertEquals(List.of("Cobra Climbing"), names(row(tree.getRoot(), "Bean"))));
        assertEquals(List.of("Cobra Climbing"), db("select commonName from plantvariety"));

        addSpecies(catalogue, "Okra", "");
        confirm = answerDialog(ButtonType.YES);
        fx(() -> {
            fire(catalogue, "btnChange");
            fire(selectedTab(), "btnDelete");
        });
        confirm.get(10, TimeUnit.SECONDS);
        fx(() -> assertNull(row(tree.getRoot(), "Okra")));
        assertEquals(List.of(), db("select commonName from plantspecies where commonName = 'Okra'"));
    }
}
