/*
 * Tests the JSON dump and load of the main window's File menu against real hsqldb databases. Each
 * test has its own temporary folder, so the tests do not depend on each other. start connects
 * through TestSupport, checks that the data layer is available, then clears the static MySQLCache
 * state so that entities cached from an earlier database cannot leak in. Menu items are found by
 * their localised text. Because dump and load run as tasks, waitForDefaultCursor polls until the
 * cursor is back and fails on any alert. rows reads every table directly over JDBC so that two
 * databases can be compared.
 */
package uk.co.ixvotro;

import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import uk.co.ixvotro.fxbean.HusbandryBean;
import uk.co.ixvotro.fxbean.HusbandryClassBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.ReminderBean;
import uk.co.ixvotro.spi.TrugServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.ixvotro.TestSupport.answerDialog;
import static uk.co.ixvotro.TestSupport.fx;
import static uk.co.ixvotro.TestSupport.onFx;

/**
 * The main window's File menu: JSON dump writes one file per entity into the dump directory that
 * the configuration screen sets; JSON load is offered only while the database is empty, refuses a
 * folder with no dump, and loads a dump so that the empty database holds the same rows.
 */
class JsonDumpLoadTest {

    /**
     * Holds the menu texts and the alert text the tests look for.
     */
    private static final ResourceBundle TEXT = ResourceBundle.getBundle("notebook");

    @Test
    void aDumpLoadedIntoAnEmptyDatabaseGivesTheSameRows(@TempDir Path dir) throws Exception {
        // The second argument is true for the database that gets data and false for the one that
        // must stay empty; a later check finds no HUSBANDRYCLASS rows in the empty one.
        Path full = dir.resolve("full");
        Path empty = dir.resolve("empty");
        Preferences prefs = TestSupport.hsqldbSettings(full, true);
        TestSupport.createHsqldb(empty, false);
        Preferences json = prefs.node("JSON");
        json.put("dumpDir", dir.resolve("dump").toString());
        // The load folder first points at a folder that exists but holds no dump, for the refused
        // case.
        json.put("loadDir", dir.resolve("nodump").toString());
        Files.createDirectories(dir.resolve("nodump"));
        start(prefs);
        fx(JsonDumpLoadTest::someDiary);

        // Built only after someDiary has saved its rows, so the database already has data when the
        // menu is built.
        Parent top = onFx(JsonDumpLoadTest::mainWindow);
        // The full database has rows, so load is disabled.
        fx(() -> assertTrue(menu(top, "menu.file.jsonload").isDisable(), "not offered: the database has rows"));
        fx(() -> menu(top, "menu.file.jsondump").fire());
        waitForDefaultCursor(top);
        // The dump writes into a folder under dumpDir and records that folder as
        // mostrecentdumpdir.
        Path dump = Path.of(json.get("mostrecentdumpdir", ""));
        assertTrue(dump.startsWith(dir.resolve("dump")), dump.toString());
        try (Stream<Path> files = Files.list(dump)) {
            // The count is the number of entity files the dump writes; adding or removing an
            // entity changes it.
            assertEquals(33, files.count(), "one file per entity");
        }

        // the empty database, as a new start of the program with it finds it
        prefs.node("SQL/hsqldb").put("directory", empty.toString());
        // The same preferences now point at the empty folder, and start clears the cache again so
        // nothing cached from the full database is seen.
        start(prefs);
        Parent emptyTop = onFx(JsonDumpLoadTest::mainWindow);
        fx(() -> assertFalse(menu(emptyTop, "menu.file.jsonload").isDisable(), "offered: the database is empty"));

        // a load folder without a dump is refused
        CompletableFuture<String> refused = answerDialog(ButtonType.OK);
        fx(() -> menu(emptyTop, "menu.file.jsonload").fire());
        // get blocks until the dialog has been answered.
        assertTrue(refused.get().contains(TEXT.getString("alert.jsonLoadInvalid")));
        // Nothing was loaded by the refused attempt.
        assertEquals(0, rows(empty).get("HUSBANDRYCLASS").size());

        // json is the same preference node the load reads when it fires, so the change takes
        // effect without a restart.
        json.put("loadDir", dump.toString());
        fx(() -> menu(emptyTop, "menu.file.jsonload").fire());
        waitForDefaultCursor(emptyTop);
        Map<String, List<String>> before = rows(full);
        Map<String, List<String>> after = rows(empty);
        // Guards the equality below, which would also hold if both databases were empty.
        assertFalse(before.get("HUSBANDRY").isEmpty());
        // Rows are compared column by column, keys included, so the load has to keep the dumped
        // keys as well as the values.
        assertEquals(before, after);
    }

    @Test
    void aDumpWithAReminderDueChangesNoRow(@TempDir Path dir) throws Exception {
        Path db = dir.resolve("db");
        Preferences prefs = TestSupport.hsqldbSettings(db, true);
        prefs.node("JSON").put("dumpDir", dir.resolve("dump").toString());
        start(prefs);
        Parent top = onFx(JsonDumpLoadTest::mainWindow);
        // due today, made after the main window built its to-do list
        fx(() -> {
            ReminderBean reminder = new ReminderBean();
            reminder.setHusbandryClass(HusbandryClassBean.fetchAll().getFirst());
            reminder.setDescription("Water the seedlings");
            reminder.save();
        });
        // Snapshot taken before the dump; the dump must leave every table as it was, so the due
        // reminder is not turned into a to-do item.
        Map<String, List<String>> before = rows(db);
        assertEquals(1, before.get("REMINDER").size());
        fx(() -> menu(top, "menu.file.jsondump").fire());
        waitForDefaultCursor(top);
        assertEquals(before, rows(db));
        // The to-do file of the latest dump must not contain the reminder's text.
        String toDo = Files.readString(Path.of(prefs.node("JSON").get("mostrecentdumpdir", ""), "ToDoList.json"));
        assertFalse(toDo.contains("Water the seedlings"), toDo);
    }

    /** A plant, a husbandry with a comment and a reminder, beside the starter catalogue. */
    private static void someDiary() throws Exception {
        // The species is saved first because the husbandry and the reminder refer to it.
        PlantSpeciesBean species = new PlantSpeciesBean();
        species.setCommonName("Runner bean");
        species.save();
        HusbandryBean husbandry = new HusbandryBean();
        husbandry.setHusbandryClass(HusbandryClassBean.fetchAll().getFirst());
        husbandry.setPlantSpecies(species);
        husbandry.setDate(LocalDate.now());
        husbandry.save();
        husbandry.addComment("Sown in pots");
        ReminderBean reminder = new ReminderBean();
        reminder.setHusbandryClass(HusbandryClassBean.fetchAll().getFirst());
        reminder.setPlantSpecies(species);
        // Twenty days ahead, so this reminder is not due when the main window starts.
        reminder.setShowFrom(LocalDate.now().plusDays(20));
        reminder.setDescription("Plant out");
        reminder.save();
    }

    /** The main window as GardenSplash.showMain opens it. */
    private static Parent mainWindow() throws Exception {
        // Loaded with the bundle so that the % keys in the FXML resolve to the same texts menu()
        // compares with.
        Parent top = FXMLLoader.load(JsonDumpLoadTest.class.getResource("/fxml/Top.fxml"), TEXT);
        TestSupport.showStage(top, 1000, 800);
        return top;
    }

    /**
     * Searches every menu of the bar and returns the first item whose text is the localised text
     * of key; an AssertionError names a key that was not found.
     */
    private static MenuItem menu(Parent top, String key) {
        for (Menu menu : ((MenuBar) top.lookup(".menu-bar")).getMenus()) {
            for (MenuItem item : menu.getItems()) {
                if (TEXT.getString(key).equals(item.getText())) {
                    return item;
                }
            }
        }
        throw new AssertionError("no menu item " + key);
    }

    /** Waits until the dump or load task has put the cursor back; an alert on the way fails. */
    private static void waitForDefaultCursor(Parent top) throws Exception {
        // Polls up to 600 times, 100 ms apart, which allows about a minute.
        for (int i = 0; i < 600; i++) {
            boolean done = onFx(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                        // Any dialog showing during the task fails the test with its content,
                        // since no dialog is being answered here.
                        throw new AssertionError("alert: " + pane.getContentText());
                    }
                }
                return top.getScene().getCursor() == Cursor.DEFAULT;
            });
            if (done) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the task did not end");
    }

    /** Opens the database of {@code prefs} as a start of the program with it does, whichever test ran before. */
    private static void start(Preferences prefs) throws Exception {
        TestSupport.connect(prefs);
        // The data layer must accept the SQL settings before the cache is reset and a window is
        // built.
        assertTrue(TrugServer.getTrugServer().getTrug().isAvailable(prefs.node("SQL")));
        newStartCache();
    }

    /** Empties the data layer's cache of entities (MySQLCache), as a new start of the program finds it. */
    private static void newStartCache() throws Exception {
        // Only static fields are touched. Maps are emptied, booleans whose names start with
        // "invalid" are set true, and booleans whose names start with "complete" are set false.
        // Fields of any other kind are left unchanged.
        for (Field field : Class.forName("uk.co.ixvotro.mysql.MySQLCache").getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            // field.get(null) reads a static field; the pattern binds it when it is a Map.
            if (field.get(null) instanceof Map<?, ?> map) {
                map.clear();
            } else if (field.getName().startsWith("invalid")) {
                field.setBoolean(null, true);
            } else if (field.getName().startsWith("complete")) {
                field.setBoolean(null, false);
            }
        }
    }

    /** Every row of every table of the hsqldb database in {@code folder}, as text, sorted. */
    private static Map<String, List<String>> rows(Path folder) throws Exception {
        // A TreeMap, so tables print in name order when an assertion fails; equals does not depend
        // on order.
        Map<String, List<String>> tables = new TreeMap<>();
        // ifexists=true makes the connection fail for a folder with no database instead of
        // creating a new one.
        try (Connection conn = DriverManager.getConnection(
                "jdbc:hsqldb:file:" + folder + "/ixvotro;ifexists=true", "SA", "");
             Statement stmt = conn.createStatement()) {
            List<String> names = new ArrayList<>();
            // Only the base tables of the PUBLIC schema, which leaves out views and the system
            // tables.
            try (ResultSet rs = stmt.executeQuery("select table_name from information_schema.tables"
                    + " where table_schema = 'PUBLIC' and table_type = 'BASE TABLE'")) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
            for (String name : names) {
                List<String> rows = new ArrayList<>();
                try (ResultSet rs = stmt.executeQuery("select * from " + name)) {
                    int columns = rs.getMetaData().getColumnCount();
                    while (rs.next()) {
                        StringBuilder row = new StringBuilder();
                        for (int c = 1; c <= columns; c++) {
                            // A null column appends "null". The '|' separator keeps adjacent
                            // values apart, so that, for example, "ab"+"c" and "a"+"bc" give
                            // different rows.
                            row.append(rs.getString(c)).append('|');
                        }
                        rows.add(row.toString());
                    }
                }
                // Sorting in natural order makes the comparison independent of the order in which
                // the query returns rows.
                rows.sort(null);
                tables.put(name, rows);
            }
        }
        return tables;
    }
}
