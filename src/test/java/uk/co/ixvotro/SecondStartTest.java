/*
 * Runs the application's start-up against settings saved beforehand, on a temporary hsqldb
 * database, in a fixed test order: first with --login, then without it, and finally exits and
 * stops the second run. The ordered tests share app and top, so the third test works on the main
 * window the second one opened, and run alone it would have neither.
 */
package uk.co.ixvotro;

import com.sun.javafx.application.ParametersImpl;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import uk.co.ixvotro.spi.TrugServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.ixvotro.TestSupport.field;
import static uk.co.ixvotro.TestSupport.fx;
import static uk.co.ixvotro.TestSupport.waitFor;
import static uk.co.ixvotro.TestSupport.windowRoot;

/**
 * A start with the settings that the configuration screen saved (login not required, the
 * server's cache ticked): --login still shows the configuration screen; without it IxvoTro.start
 * goes through the splash to the main window; its Exit button stores the window's layout, and
 * IxvoTro.stop dumps to JSON as the JSON settings say and closes the trug.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SecondStartTest {

    /**
     * Bundle used for the window title format and the Exit button's label.
     */
    private static final ResourceBundle TEXT = ResourceBundle.getBundle("notebook");

    @TempDir
    static Path dir;
    /**
     * The program started by the second test; the third test calls its stop.
     */
    private static IxvoTro app;
    /**
     * Root of the main window, found by its id in the second test.
     */
    private static Parent top;

    @BeforeAll
    static void savedSettings() throws Exception {
        // Saves connection settings for a database in the temporary directory; the JSON settings
        // go into a child node of the returned preferences.
        Preferences prefs = TestSupport.hsqldbSettings(dir.resolve("db"), true);
        // as NotebookConfig.configureJSON saves them
        Preferences json = prefs.node("JSON");
        json.put("dumpDir", dir.resolve("dump").toString());
        json.put("loadDir", dir.resolve("load").toString());
        // With dumpOnExit set, the stop in the third test writes a dump into dumpDir.
        json.putBoolean("dumpOnExit", true);
        json.putInt("retainDumps", 0);
    }

    /** IxvoTro as the launcher makes it: the command line, then init. */
    private static IxvoTro launched(String... args) {
        IxvoTro program = new IxvoTro();
        // The JavaFX internal ParametersImpl registers the arguments, so getParameters answers as
        // it would under the launcher; init runs afterwards and can read them.
        ParametersImpl.registerParameters(program, new ParametersImpl(List.of(args)));
        program.init();
        return program;
    }

    @Test
    @Order(1)
    void loginShowsTheConfigurationScreenAlthoughTheSettingsAreComplete() throws Exception {
        IxvoTro login = launched("--login");
        fx(() -> {
            Stage stage = new Stage();
            login.start(stage);
            NotebookConfig config = assertInstanceOf(NotebookConfig.class, stage.getScene().getRoot());
            assertTrue(stage.isShowing());
            // Complete settings still open the configuration screen, with the saved server choice
            // selected.
            assertTrue(((RadioButton) field(config, "chkhsqldbUse")).isSelected(), "the saved server");
            stage.hide();
        });
        // Apply is never pressed, so the trug server holds no trug.
        assertNull(TrugServer.getTrugServer().getTrug(), "no connection before Apply");
    }

    @Test
    @Order(2)
    void theSavedSettingsGoThroughTheSplashToTheMainWindow() throws Exception {
        app = launched();
        fx(() -> {
            Stage stage = new Stage();
            app.start(stage);
            assertInstanceOf(GardenSplash.class, stage.getScene().getRoot());
            assertTrue(stage.isShowing());
        });
        // waitFor polls until some window's root has the id paneTop, because the splash hands over
        // to the main window in its own time.
        top = waitFor(() -> windowRoot(r -> "paneTop".equals(r.getId())), "main window");
        fx(() -> {
            assertNull(windowRoot(r -> r instanceof GardenSplash), "the splash closes");
            // Title built from the bundle's format and the notebook version.
            assertEquals(String.format(TEXT.getString("app.title"), IxvoTro.NOTEBOOK_VERSION),
                    ((Stage) top.getScene().getWindow()).getTitle());
            assertInstanceOf(TableView.class, top.lookup("#todoList"));
        });
    }

    @Test
    @Order(3)
    void exitStoresTheLayoutAndStopDumpsAndClosesTheTrug() throws Exception {
        fx(() -> {
            ((SplitPane) top.lookup("#paneOuterSplit")).setDividerPositions(0.7);
            // The Exit button is found among all buttons by its label text.
            for (Node node : top.lookupAll(".button")) {
                if (node instanceof Button button && TEXT.getString("btn.exit").equals(button.getText())) {
                    button.fire();
                }
            }
        });
        Preferences prefs = Preferences.userNodeForPackage(IxvoTro.class);
        // Compared within 0.01, because the stored position need not equal exactly what was set.
        assertEquals(0.7, prefs.getDouble("windowOuterSplitDivide", 0), 0.01);
        assertTrue(prefs.getDouble("windowWidth", 0) > 0);

        // Platform.exit has been called: the launcher now calls stop
        app.stop();
        // Stop records the directory it dumped into under mostrecentdumpdir; the empty default
        // makes the check below fail if nothing was recorded.
        Path dumped = Path.of(prefs.node("JSON").get("mostrecentdumpdir", ""));
        assertTrue(dumped.startsWith(dir.resolve("dump")), dumped.toString());
        try (Stream<Path> files = Files.list(dumped)) {
            // Only files ending in .json are counted.
            assertEquals(33, files.filter(f -> f.toString().endsWith(".json")).count());
        }
        assertFalse(Files.exists(dir.resolve("db").resolve("ixvotro.lck")), "hsqldb shut down");
    }
}
