/*
 * Drives one first start of the program through its configuration screen, with each test
 * continuing from the state the test before it left. The @BeforeAll method clears the saved
 * settings and starts IxvoTro once. It keeps the stage and its NotebookConfig root in static
 * fields, and every test reads and changes those fields. @Order is needed because the tests build
 * on each other: the licence agreed in the first test, the hsqldb tab it selects, and the MariaDB
 * choice that the fourth test replaces with hsqldb. Controls are reached by their private field
 * names through node.
 */
package uk.co.ixvotro;

import javafx.animation.PauseTransition;
import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import uk.co.ixvotro.spi.TrugServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.ixvotro.TestSupport.env;
import static uk.co.ixvotro.TestSupport.field;
import static uk.co.ixvotro.TestSupport.fx;
import static uk.co.ixvotro.TestSupport.waitFor;
import static uk.co.ixvotro.TestSupport.windowRoot;

/**
 * The first start of a new user, with no saved settings: IxvoTro.start shows the configuration
 * screen; the licence and a server are needed before Apply; a wrong MariaDB password gives the
 * "cannot connect" alert and keeps the screen; hsqldb in a new folder, "initialised", is created
 * from the shipped resources and Apply goes on through the splash to the main window.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FirstStartTest {

    /**
     * Expected titles and alert texts come from the same bundle the program uses, so the
     * assertions hold whatever text the bundle gives.
     */
    private static final ResourceBundle TEXT = ResourceBundle.getBundle("notebook");

    /**
     * Static, so one folder serves the whole class: the new hsqldb folder and the JSON dump and
     * load folders are all made under it.
     */
    @TempDir
    static Path dir;
    /**
     * The stage handed to IxvoTro.start; the last test expects it to be closed once the main
     * window opens on another stage.
     */
    private static Stage primary;
    /**
     * Taken once after start; the MariaDB test checks that the same object is still the scene root
     * after the failed Apply.
     */
    private static NotebookConfig config;

    @BeforeAll
    static void firstStart() throws Exception {
        // Runs before start so that IxvoTro finds no saved settings and takes the first-start
        // path.
        TestSupport.freshPrefs();
        fx(() -> {
            primary = new Stage();
            new IxvoTro().start(primary);
            // If start shows anything but NotebookConfig, this cast fails and the whole class
            // fails with it.
            config = (NotebookConfig) primary.getScene().getRoot();
        });
    }

    /**
     * T is inferred from the call site's assignment or cast, so a wrong expected type shows up
     * there as a ClassCastException.
     */
    private static <T> T node(String name) throws ReflectiveOperationException {
        return field(config, name);
    }

    @Test
    @Order(1)
    void applyWaitsForTheLicenceAndAServer() throws Exception {
        fx(() -> {
            assertTrue(primary.isShowing());
            assertEquals(String.format(TEXT.getString("app.title"), IxvoTro.NOTEBOOK_VERSION), primary.getTitle());
            TabPane tabs = node("tabPane");
            assertSame(node("licenceTab"), tabs.getSelectionModel().getSelectedItem());
            assertTrue(((TextArea) node("txtLicence")).getText().contains("GNU GENERAL PUBLIC LICENSE"));
            // All four server tabs must be enabled, which needs a service for each server.
            for (String tab : new String[] {"hsqldbTab", "mariaDBTab", "mysqlTab", "mssqlserverTab"}) {
                assertFalse(((Tab) node(tab)).isDisable(), tab + " for a server getServices() reports");
            }
            Button apply = node("btnApply");
            assertTrue(apply.isDisabled(), "Apply before the licence is agreed");

            ((CheckBox) node("chkLicenceAgree")).fire();
            // Ticking the agreement moves the selection from the licence tab to the hsqldb tab.
            assertSame(node("hsqldbTab"), tabs.getSelectionModel().getSelectedItem());
            // Agreement alone is not enough: Apply stays disabled until a server's Use button is
            // chosen.
            assertTrue(apply.isDisabled(), "Apply before a server is chosen");
        });
    }

    @Test
    @Order(2)
    void helpShowsTheConfigurationPageAtTheOpenTab() throws Exception {
        // The help window is a separate window, so waitFor polls for it outside the fx block.
        fx(() -> ((Button) node("btnHelp")).fire());
        NotebookHelp help = waitFor(() -> (NotebookHelp) windowRoot(NotebookHelp.class::isInstance), "help window");
        fx(() -> {
            // The anchor must name hsqldbTab, the tab that the first test left selected.
            WebView view = field(help, "webView");
            assertTrue(view.getEngine().getLocation().endsWith("/helpfiles/Configuration.htm#hsqldbTab"),
                    view.getEngine().getLocation());
            // Hidden so that the window searches of later tests cannot find it.
            help.getScene().getWindow().hide();
        });
    }

    @Test
    @Order(3)
    void aWrongPasswordGivesTheCannotConnectAlertAndKeepsTheScreen() throws Exception {
        // Host, port, database and user can come from the environment, but the password is always
        // wrong, so the connection fails even against a real server.
        fx(() -> {
            ((TabPane) node("tabPane")).getSelectionModel().select(node("mariaDBTab"));
            ((TextField) node("txtMariaDBHost")).setText(env("IXVOTRO_DB_HOST", "localhost"));
            ((TextField) node("txtMariaDBPort")).setText(env("IXVOTRO_DB_PORT", "3306"));
            ((TextField) node("txtMariaDBDatabase")).setText(env("IXVOTRO_DB_NAME", "ixvotro"));
            ((TextField) node("txtMariaDBUser")).setText(env("IXVOTRO_DB_USER", "ixvotro"));
            ((TextField) node("txtMariaDBPassword")).setText("not-the-password");
            ((RadioButton) node("chkMariaDBUse")).fire();
        });
        // A one-element array, so that the dialog handler, which runs later on the FX thread, can
        // pass the alert text back to the test.
        String[] alert = new String[1];
        fx(() -> {
            Button apply = node("btnApply");
            assertFalse(apply.isDisabled());
            // Scheduled before Apply fires, because an alert shown with showAndWait would keep
            // fire from returning until it is closed. The argument of 300 gives roughly 30 seconds
            // of 100 ms polls.
            answerNextDialog(alert, 300);
            apply.fire();
        });
        // Null means no dialog showed up in any of the polls.
        assertNotNull(alert[0], "no alert");
        // The text is title, newline, content, so this checks that the title is the cannot-connect
        // text.
        assertTrue(alert[0].startsWith(TEXT.getString("alert.config.cannotconnect") + "\n"), alert[0]);
        // A text ending in the newline would mean the content is empty, so this checks that the
        // driver's message follows the title.
        assertFalse(alert[0].endsWith("\n"), "the driver's message is shown");
        fx(() -> {
            assertTrue(primary.isShowing());
            assertSame(config, primary.getScene().getRoot());
        });
        // A failed Apply leaves no data layer selected.
        assertNull(TrugServer.getTrugServer().getTrug());
    }

    @Test
    @Order(4)
    void hsqldbInANewFolderIsCreatedInitialisedAndApplyOpensTheMainWindow() throws Exception {
        // Not created here; the program has to make the folder itself.
        Path folder = dir.resolve("notebook");
        fx(() -> {
            ((TabPane) node("tabPane")).getSelectionModel().select(node("hsqldbTab"));
            TextField directory = node("txthsqldbDirectory");
            directory.setText(folder.toString());
            // Fires an ActionEvent, as pressing Enter in the field would, so the screen acts on
            // the typed path.
            directory.fireEvent(new ActionEvent());
            ((TextField) node("txthsqldbDatabase")).setText("ixvotro");
            ((RadioButton) node("chkhsqlCreateInit")).fire();
            ((RadioButton) node("chkhsqldbUse")).fire();
            // the JSON folders that Apply creates, kept out of the working directory
            ((TextField) node("txtJSONDumpDir")).setText(dir.resolve("dump").toString());
            ((TextField) node("txtJSONLoadDir")).setText(dir.resolve("load").toString());
            ((Button) node("btnApply")).fire();
        });
        // Polls every window for a root with id paneTop, the main window.
        Parent top = waitFor(() -> windowRoot(r -> "paneTop".equals(r.getId())), "main window");

        // A file-based hsqldb database named ixvotro keeps ixvotro.script and ixvotro.properties
        // in its folder.
        assertTrue(Files.exists(folder.resolve("ixvotro.script")));
        assertTrue(Files.exists(folder.resolve("ixvotro.properties")));
        // A non-empty husbandry class list shows that the "initialised" choice loaded the starter
        // catalogue.
        assertFalse(TrugServer.getTrugServer().getTrug().getHusbandryClassLister().fetch().isEmpty(),
                "the starter catalogue of an initialised database");
        // Reads back what Apply stored in the program's preference node and its SQL, SQL/hsqldb
        // and JSON children.
        Preferences prefs = Preferences.userNodeForPackage(IxvoTro.class);
        assertFalse(prefs.getBoolean("firstTime", true));
        assertTrue(prefs.getBoolean("licenceAgreed", false));
        assertEquals("SQL", prefs.get("selectedTrug", ""));
        assertEquals("hsqldb", prefs.node("SQL").get("selectedServer", ""));
        assertTrue(prefs.node("SQL/hsqldb").getBoolean("cached", false));
        assertEquals(folder.toString(), prefs.node("SQL/hsqldb").get("directory", ""));
        assertEquals(dir.resolve("dump").toString(), prefs.node("JSON").get("dumpDir", ""));
        fx(() -> {
            // The configuration stage is closed, and the main window was found on a different
            // stage.
            assertFalse(primary.isShowing(), "the configuration screen closes");
            assertEquals(String.format(TEXT.getString("app.title"), IxvoTro.NOTEBOOK_VERSION),
                    ((Stage) top.getScene().getWindow()).getTitle());
            assertTrue(top.lookup("#todoList") != null);
        });
    }

    /** Presses OK on the next alert, keeping its title and content text in {@code text[0]}. */
    private static void answerNextDialog(String[] text, int triesLeft) {
        // Each attempt waits 100 ms, then scans the windows. If one is showing with a DialogPane
        // root, the attempt stores its title and content, presses OK and stops. Otherwise it
        // schedules the next attempt. The recursion does not deepen the stack, because each call
        // runs from a later onFinished. A start value of n gives at most n + 1 scans.
        PauseTransition wait = new PauseTransition(Duration.millis(100));
        wait.setOnFinished(e -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                    // Dialog windows are Stages, so the cast gives access to the title.
                    text[0] = ((Stage) window).getTitle() + "\n" + pane.getContentText();
                    ((Button) pane.lookupButton(ButtonType.OK)).fire();
                    return;
                }
            }
            // When this reaches zero no more attempts are made, and text[0] stays null for the
            // caller to report.
            if (triesLeft > 0) {
                answerNextDialog(text, triesLeft - 1);
            }
        });
        wait.play();
    }
}
