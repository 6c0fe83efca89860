package uk.co.ixvotro;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.TrugServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Shared set-up for the tests: the saved settings as the configuration screen writes them,
 * a database made from the shipped resources, and the JavaFX thread.
 * Each test class runs in its own JVM (see the pom), because TrugServer keeps the first trug it finds.
 */
public final class TestSupport {

    private static final ResourceBundle TEXT = ResourceBundle.getBundle("notebook");
    private static boolean fxStarted = false;

    private TestSupport() {
    }

    /** The application's preferences node, emptied. */
    public static Preferences freshPrefs() throws BackingStoreException {
        Preferences prefs = Preferences.userNodeForPackage(IxvoTro.class);
        // The node object is unusable once removed, so the emptied node is fetched afresh below;
        // the flush makes the removal reach the backing store first.
        prefs.removeNode();
        prefs.flush();
        return Preferences.userNodeForPackage(IxvoTro.class);
    }

    /** Copies the shipped hsqldb resources into {@code dir} as NotebookConfig.createHsqldb() does. */
    public static void createHsqldb(Path dir, boolean initialised) throws IOException {
        Files.createDirectories(dir);
        try (InputStream props = TestSupport.class.getResourceAsStream("/hsqldb/ixvotro.properties");
             InputStream script = TestSupport.class.getResourceAsStream(
                     initialised ? "/hsqldb/init_ixvotro.script" : "/hsqldb/empty_ixvotro.script")) {
            Files.copy(props, dir.resolve("ixvotro.properties"));
            Files.copy(script, dir.resolve("ixvotro.script"));
        }
    }

    /** Saves settings for the given server as the configuration screen does on Apply, with the cache ticked. */
    public static Preferences savedSettings(String server) throws BackingStoreException {
        Preferences prefs = freshPrefs();
        prefs.putBoolean("licenceAgreed", true);
        prefs.putBoolean("requireLogin", false);
        prefs.putBoolean("firstTime", false);
        prefs.put("selectedTrug", "SQL");
        prefs.node("SQL").put("selectedServer", server);
        Preferences node = prefs.node("SQL/" + server);
        node.putBoolean("cached", true);
        if ("hsqldb".equals(server)) {
            node.put("user", "SA");
            node.put("password", "");
            node.put("database", "ixvotro");
        } else if ("MSSQLServer".equals(server)) {
            // the stand-in of stubs/ answers; an empty instance and a port keep the real driver's try short
            node.put("host", "localhost");
            node.put("instance", "");
            node.put("port", "1433");
            node.put("database", "ixvotro");
            node.putBoolean("integratedsecurity", false);
            node.put("user", "SA");
            node.put("password", "");
        } else {
            node.put("host", env("IXVOTRO_DB_HOST", "localhost"));
            node.put("port", env("IXVOTRO_DB_PORT", "3306"));
            node.put("database", env("IXVOTRO_DB_NAME", "ixvotro"));
            node.put("user", env("IXVOTRO_DB_USER", "ixvotro"));
            node.put("password", env("IXVOTRO_DB_PASSWORD", "ixvotro"));
        }
        return prefs;
    }

    /** Settings for a new hsqldb database in {@code dir}, made from the shipped resources. */
    public static Preferences hsqldbSettings(Path dir, boolean initialised) throws Exception {
        // Files.copy does not overwrite, so dir must not already hold these files.
        createHsqldb(dir, initialised);
        Preferences prefs = savedSettings("hsqldb");
        // Set after savedSettings, because savedSettings empties the preferences and would erase
        // it.
        prefs.node("SQL/hsqldb").put("directory", dir.toString());
        return prefs;
    }

    /** Connects through TrugServer as the program does at start. */
    public static ITrug connect(Preferences prefs) {
        // Fails with checkTrug's own message when the answer is not "OK".
        assertEquals("OK", TrugServer.getTrugServer().checkTrug(prefs));
        return TrugServer.getTrugServer().getTrug();
    }

    public static String env(String name, String dflt) {
        String value = System.getenv(name);
        // A blank variable counts as unset, so the default applies.
        return value == null || value.isBlank() ? dflt : value;
    }

    /** Starts the JavaFX toolkit once. */
    public static synchronized void startFx() throws InterruptedException {
        // Platform.startup may be called only once per JVM; a second call throws
        // IllegalStateException.
        if (fxStarted) {
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        Platform.startup(latch::countDown);
        // Keeps the toolkit alive after the last window of a test closes, so later tests in the
        // same JVM can still show windows.
        Platform.setImplicitExit(false);
        // The wait is capped at 30 seconds and its result is not checked, so the flag is set even
        // if the toolkit signalled late.
        latch.await(30, TimeUnit.SECONDS);
        fxStarted = true;
    }

    /** Runs {@code work} on the JavaFX thread and returns its result, rethrowing what it throws. */
    public static <T> T onFx(Callable<T> work) throws Exception {
        // Must be called off the JavaFX thread: from it, the queued work could not run while this
        // thread waits, and get would time out after 60 seconds.
        startFx();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Throwable, not Exception, so an assertion failing inside the work still
                // completes the future instead of leaving get to time out.
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException ee) {
            // Checked and runtime exceptions come back as they are; an Error such as
            // AssertionError comes back wrapped in a RuntimeException.
            if (ee.getCause() instanceof Exception e) {
                throw e;
            }
            throw new RuntimeException(ee.getCause());
        }
    }

    /** Runs {@code work} on the JavaFX thread. */
    public static void fx(FxWork work) throws Exception {
        onFx(() -> {
            work.run();
            return null;
        });
    }

    /** Shows {@code root} in a new window of that size. */
    public static Stage showStage(Parent root, double width, double height) {
        Stage stage = new Stage();
        stage.setScene(new Scene(root, width, height));
        stage.show();
        return stage;
    }

    /** Gives {@code stage} the focus back, as a user's click does (a dialog before may have taken it). */
    public static void focus(Stage stage) throws Exception {
        // At most 100 tries 50 ms apart, about 5 seconds; if the stage never gains the focus it
        // returns without failing.
        for (int i = 0; i < 100 && !onFx(stage::isFocused); i++) {
            fx(stage::requestFocus);
            Thread.sleep(50);
        }
    }

    /** TopController's loadTab: {@code node} in a new tab of {@code tabs}, given the callbacks. */
    public static void loadTab(TabPane tabs, String label, Node node) {
        Tab tab = new Tab(label, node);
        // node must implement INotebookLoadable. The split callbacks do nothing, and new tabs open
        // in the same pane.
        tab.setOnCloseRequest(event -> ((INotebookLoadable) node).clearUpOnClose(event));
        tabs.getTabs().add(tab);
        tabs.getSelectionModel().select(tab);
        ((INotebookLoadable) node).setLoadSplit(n -> { });
        ((INotebookLoadable) node).setClearSplit(n -> { });
        ((INotebookLoadable) node).setLoadTab((l, n) -> loadTab(tabs, l, n));
        ((INotebookLoadable) node).setClearTab(n -> tabs.getTabs().remove(tab));
    }

    /** Presses the button labelled with the bundle text {@code key} under {@code root}. */
    public static void press(Parent root, String key) {
        // Applying CSS creates the skins, so buttons held inside other controls are in the graph
        // that lookupAll searches.
        root.applyCss();
        for (Node node : root.lookupAll(".button")) {
            // TEXT.getString throws MissingResourceException for an unknown key; the first button
            // whose text matches is the one pressed.
            if (node instanceof Button button && TEXT.getString(key).equals(button.getText())) {
                assertFalse(button.isDisabled(), key + " is disabled");
                button.fire();
                return;
            }
        }
        throw new AssertionError("no button " + key);
    }

    /** Chooses the item labelled {@code key} of a menu button or of a control's context menu. */
    public static void choose(Node owner, String key) {
        // Any owner other than a MenuButton must be a Control with a context menu.
        List<MenuItem> items = owner instanceof MenuButton button
                ? button.getItems() : ((Control) owner).getContextMenu().getItems();
        for (MenuItem item : items) {
            if (TEXT.getString(key).equals(item.getText())) {
                item.fire();
                return;
            }
        }
        throw new AssertionError("no menu item " + key);
    }

    /** Types {@code text} into the text field {@code name} of {@code screen}. */
    public static void type(Object screen, String name, String text) throws ReflectiveOperationException {
        ((TextField) field(screen, name)).setText(text);
    }

    /** Puts the focus in a field and moves it on, as a user leaving the field does. */
    public static void leave(Object screen, String name) throws ReflectiveOperationException {
        TextField textField = field(screen, name);
        textField.requestFocus();
        // requestFocus takes effect only in a focused window, so a test calls focus first.
        assertTrue(textField.isFocused(), "the window has the focus");
        ((Node) field(screen, "btnSave")).getParent().requestFocus();
    }

    /** The root of a showing window that {@code wanted} accepts, or null; an alert fails. */
    public static Parent windowRoot(Predicate<Parent> wanted) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.getScene() != null) {
                Parent root = window.getScene().getRoot();
                // Any dialog offering OK counts as an alert and fails the wait; dialogs with other
                // buttons only are checked against the predicate like any window.
                if (root instanceof DialogPane pane && pane.getButtonTypes().contains(ButtonType.OK)) {
                    throw new AssertionError("alert: " + pane.getContentText());
                }
                if (wanted.test(root)) {
                    return root;
                }
            }
        }
        return null;
    }

    /** Polls (off the JavaFX thread) until {@code find} gives a value; an alert on the way fails. */
    public static <T> T waitFor(Callable<T> find, String what) throws Exception {
        // 300 polls 100 ms apart give about 30 seconds, plus the time each onFx takes.
        for (int i = 0; i < 300; i++) {
            T found = onFx(find);
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + what);
    }

    /**
     * Answers the next dialog that shows (an Alert's showAndWait runs a nested event loop, so this
     * polls from the JavaFX thread) by pressing the button of {@code answer}; the future gives the
     * dialog's header and content text.
     */
    public static CompletableFuture<String> answerDialog(ButtonType answer) {
        CompletableFuture<String> text = new CompletableFuture<>();
        // Polling with a PauseTransition rather than sleeping keeps the event loop, and the
        // dialog's nested loop, running. 400 retries of 50 ms give about 20 seconds.
        Platform.runLater(() -> pollDialog(answer, text, 400));
        return text;
    }

    private static void pollDialog(ButtonType answer, CompletableFuture<String> text, int triesLeft) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.getScene() != null
                    && window.getScene().getRoot() instanceof DialogPane pane
                    && pane.lookupButton(answer) instanceof Button button) {
                // A missing header shows as "null" in the text. The text is taken before the
                // button closes the dialog.
                text.complete(pane.getHeaderText() + "\n" + pane.getContentText());
                button.fire();
                return;
            }
        }
        if (triesLeft == 0) {
            text.completeExceptionally(new AssertionError("no dialog with " + answer));
            return;
        }
        PauseTransition wait = new PauseTransition(Duration.millis(50));
        wait.setOnFinished(e -> pollDialog(answer, text, triesLeft - 1));
        wait.play();
    }

    /** The value of a (private) field of {@code owner}, such as a view's @FXML node. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // Searches from the runtime class upwards, so a subclass field hides a superclass field of
        // the same name.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException ignore) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A piece of work for the JavaFX thread that may throw. */
    @FunctionalInterface
    public interface FxWork {
        void run() throws Exception;
    }
}
