/*
 * The application's entry point. It reads command-line flags, decides from stored user preferences
 * whether setup is complete, and on exit can write a JSON dump before closing the store. JavaFX
 * runs init() first, so the loginThisTime flag and the prefs node it may replace are already set
 * when start() runs. start() either shows the configuration panel, or asks TrugServer to check the
 * stored settings and, on "OK", shows a splash scene. stop() bails out early when no server or
 * trug exists, then handles the optional dump and closes the trug.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;
import org.apache.logging.log4j.util.PropertiesUtil;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.TrugServer;

/**
 * The main class of the application.
 */
public class IxvoTro extends Application {

    private static final Logger LOGGER = LogManager.getLogger();

    /** The version number of the application. */
    static final String NOTEBOOK_VERSION = "3.2.4";

    /**
     * Not final: the --reset path in init() removes this node and then fetches a new one, so
     * start() and stop() read whichever node it holds then.
     */
    private Preferences prefs
            = Preferences.userNodeForPackage(IxvoTro.class);

    /**
     * These three flags and selectedServer are set only by start(), and only when firstTime and
     * requireLogin are both false. Otherwise they keep these defaults, and the defaults force the
     * configuration panel.
     */
    private boolean trugKnown = false;
    private boolean serverKnown = false;
    private boolean serviceCached = false;
    private String selectedServer = "";

    /**
     * Flag which indicates if the {@code Trug} is technically ready, but we
     * want the user to login. Set by the {@code --login} argument in
     * {@code init()}.
     */
    private boolean loginThisTime = false;

    /**
     * The application start method.
     *
     * @param primaryStage the primary stage for this application.
     *
     * @throws Exception if start-up fails
     */
    @Override
    public void start(final Stage primaryStage) throws Exception {
        logEnvironment();

        // Both keys default to true, so with no stored preferences the application takes the
        // configuration path.
        LOGGER.debug("start(): firstTime: {}, requireLogin: {}",
                prefs.getBoolean("firstTime", true),
                prefs.getBoolean("requireLogin", true));

        // When either flag is true or absent, nothing more is read here, and the second test below
        // sends control to the configuration panel.
        if (prefs.getBoolean("firstTime", true)
                || prefs.getBoolean("requireLogin", true)) {
            // Licence not agreed, or Config save failed 
        } else {
            // Licence agreed, basic Config is save-able 
            // requireLogin is false 
            final String selectedTrug = prefs.get("selectedTrug", "");
            LOGGER.debug("start(): selectedTrug: {}", selectedTrug);
            // A blank selectedTrug leaves selectedServer as "", so serverKnown also stays false
            // and no cached flag is read.
            trugKnown = !selectedTrug.isBlank();
            if (trugKnown) {
                selectedServer = prefs.node(selectedTrug).get("selectedServer",
                        "");
            }
            serverKnown = !selectedServer.isBlank();
            if (serverKnown) {
                // The cached flag lives two levels down: first the child node named after the
                // trug, then its child named after the server. For trug "A" and server "B", the
                // key read is A/B/cached under prefs.
                serviceCached = prefs.node(selectedTrug).node(selectedServer)
                        .getBoolean("cached", false);
            }
            LOGGER.debug("start(): selectedServer: {},serviceCached: {}",
                    selectedServer, serviceCached);
        }
        // Any one of these six conditions is enough to show the configuration panel instead of
        // connecting.
        if (loginThisTime || prefs.getBoolean("firstTime", true)
                || prefs.getBoolean("requireLogin", true)
                || !trugKnown || !serverKnown || !serviceCached) {
            // Config incomplete or login required 
            showConfigPopup(primaryStage);
        } else {
            // Launch the app fully! 
            final String check = TrugServer.getTrugServer()
                    .checkTrug(prefs);
            // checkTrug signals success with the exact string "OK". Any other result is used as
            // the alert's message text.
            LOGGER.debug("starting app: check: " + check);
            if (!"OK".equals(check)) {
                LOGGER.debug("starting app: service check failed");
                final ResourceBundle resources
                        = ResourceBundle.getBundle("notebook");
                final Alert noTrugAlert = new Alert(
                        Alert.AlertType.ERROR, check, ButtonType.OK
                );
                noTrugAlert.setTitle(
                        resources.getString("alert.config.cannotconnect"));
                noTrugAlert.showAndWait();
                // Returning here skips primaryStage.show(), so after a failed check only the alert
                // is ever shown.
                return;
            } else {
                showSplashAndEnter(primaryStage);
            }

        }

        // Reached on both the configuration path and the splash path. The stage gets its scene in
        // either helper before being shown.
        primaryStage.show();
    }

    private void showSplashAndEnter(final Stage primaryStage) {
        final GardenSplash splash = new GardenSplash();
        final Scene splashScene = new Scene(splash);
        // The JavaFX stage style must be set before the stage is first shown. Here it happens
        // before show() in start().
        primaryStage.initStyle(StageStyle.UNDECORATED);
        LOGGER.debug("before loading icons");
        loadIcons(primaryStage);
        LOGGER.debug("after loading icons");
        primaryStage.setScene(splashScene);
        // Sizes the undecorated window to fit the splash content.
        primaryStage.sizeToScene();
    }

    private void showConfigPopup(final Stage primaryStage) {
        final NotebookConfig configPanel = new NotebookConfig();
        final Scene configScene = new Scene(configPanel);
        // The app.title resource is used as a String.format pattern, with the version number as
        // its single argument.
        primaryStage.setTitle(String.format(ResourceBundle.getBundle(
                "notebook").getString("app.title"), NOTEBOOK_VERSION));
        loadIcons(primaryStage);
        primaryStage.setScene(configScene);
    }

    private void loadIcons(final Stage primaryStage) {
        // All three icon images must be at the classpath root. For a missing one, getResource
        // returns null and this call fails.
        primaryStage.getIcons().add(new Image(IxvoTro.class.getResource(
                "/Icon16.png").toExternalForm()));
        primaryStage.getIcons().add(new Image(IxvoTro.class.getResource(
                "/Icon32.png").toExternalForm()));
        primaryStage.getIcons().add(new Image(IxvoTro.class.getResource(
                "/Icon64.png").toExternalForm()));
    }

    /**
     * The main method, which launches the application.
     *
     * @param args program arguments
     */
    public static void main(final String[] args) {
        // JavaFX's launch calls init(), then start() on the application thread, and stop() when
        // the application exits.
        launch(args);
    }

    @Override
    public void init() {
        // Only unnamed parameters are checked, so each flag must appear as a whole argument, such
        // as "--login".
        final List<String> args = getParameters().getUnnamed();
        if (args.contains("--version")) {
            System.out.println(NOTEBOOK_VERSION);
            // Platform.exit() does not return from init(), so the flag checks below still run
            // after it.
            Platform.exit();
        }
        if (args.contains("--env")) {
            printEnvironment();
            Platform.exit();
        }
        // These three flags are tested in this order and only one is applied. With both --reset
        // and --login present, only --reset takes effect.
        if (args.contains("--reset")) {
            clearPrefs(prefs);
            // After the old node is removed, this fetch gives a node with no stored keys. start()
            // then sees default values and shows the configuration panel.
            prefs = Preferences.userNodeForPackage(IxvoTro.class);
        } else if (args.contains("--login")) {
            loginThisTime = true;
        } else if (args.contains("--msi")) {
            // Only licenceAgreed is stored here. start() does not read it and still tests
            // firstTime.
            prefs.putBoolean("licenceAgreed", true);
        }
    }

    @Override
    public void stop() {

        final EntryMessage loading
                = LOGGER.traceEntry("Application stop()");
        final TrugServer server = TrugServer.getTrugServer();
        LOGGER.debug("server: {}", server);
        if (server == null) {
            //An early exit for the print environment
            return;
        }
        final ITrug trug = server.getTrug();
        LOGGER.debug("trug: {}", trug);
        if (trug == null) {
            //An early exit for the print environment
            return;
        }

        // Sort out the JSON dump
        try {
            // nodeExists checks for the JSON child node without creating it, so a dump is only
            // considered when that node has been saved before.
            if (prefs.nodeExists("JSON")) {
                final Preferences json = prefs.node("JSON");
                LOGGER.debug("stop: prefs: JSON/dumpOnExit: {}, dump dir: {}",
                        json.getBoolean("dumpOnExit", false),
                        json.get("dumpDir", "JSONDumpDir"));
                if (json.getBoolean("dumpOnExit", true)) {
                    try {
                        // An IOException is reported to the user as an invalid dump directory,
                        // with the dumpDir value in the message. A GNDBException goes to
                        // PanicHandler instead.
                        trug.toJson(json);
                    } catch (IOException ioe) {
                        LOGGER.error(
                                "The JSON Dump Directory {} is not a directory",
                                json.get("dumpDir", "JSONDumpDir"));
                        final ResourceBundle resources
                                = ResourceBundle.getBundle("notebook");
                        final Alert noDumpCant = new Alert(
                                Alert.AlertType.ERROR,
                                MessageFormat.format(resources.getString(
                                                "alert.config.dumpdirectoryinvalid"),
                                        json.get("dumpDir", "JSONDumpDir")),
                                ButtonType.OK
                        );
                        noDumpCant.showAndWait();
                    } catch (GNDBException dbe) {
                        PanicHandler.panic(dbe);
                    }
                }
            }
        } catch (BackingStoreException | IllegalStateException ignore) {
        }

        // Runs whether or not the dump succeeded, because the dump's exceptions are all caught
        // above.
        trug.close();
        LOGGER.info("IxvoTro application stopped.");
        LOGGER.traceExit(loading);
    }

    @SuppressWarnings("unused")
    private void clearPrefs(Preferences prefs) {
        // The parameter shadows the field, so setting it to null below clears only the local
        // reference. init() replaces the field itself.
        final EntryMessage entering = LOGGER.traceEntry(
                "Application: clearPrefs()");
        try {
            prefs.removeNode();
            // flush writes the node removal to the backing store.
            prefs.flush();
            prefs = null;
        } catch (BackingStoreException bse) {
            // A failure is logged and not rethrown, so init() still goes on to fetch the package
            // node again.
            LOGGER.error(
                    "Failed to remove Preferences node: exception: {}",
                    bse.toString());
        }
        LOGGER.traceExit(entering);
    }

    /**
     * Writes environment details to the log at the start of start(). Most go at info level, and
     * the paths and classpath go at debug level.
     */
    private void logEnvironment() {
        LOGGER.info("IxvoTro version {}", NOTEBOOK_VERSION);
        LOGGER.info("OS: {}, version: {}, architecture: {}",
                System.getProperty("os.name"),
                System.getProperty("os.version"),
                System.getProperty("os.arch"));
        LOGGER.info("Java version: {}, date: {}",
                System.getProperty("java.version"),
                System.getProperty("java.version.date"));
        LOGGER.info("Java vendor: {}", System.getProperty("java.vendor"));
        LOGGER.debug("AppData: {}", System.getenv("APPDATA"));
        LOGGER.debug("Local AppData: {}", System.getenv("LOCALAPPDATA"));
        LOGGER.info("User name: {}", System.getProperty("user.name"));
        LOGGER.info("User home directory: {}", System.getProperty("user.home"));
        LOGGER.info("User working directory: {}",
                System.getProperty("user.dir"));
        LOGGER.debug("File separator: {}",
                System.getProperty("file.separator"));
        LOGGER.debug("CLASSPATH environment variable: {}",
                System.getenv("CLASSPATH"));
        LOGGER.debug("class.path property: {}",
                System.getProperty("java.class.path"));
        LOGGER.debug("log4j2 version: {}",
                PropertiesUtil.class.getPackage().getImplementationVersion());
    }

    /**
     * Prints the same items as logEnvironment to standard output for the --env flag, since the log
     * may not be visible to the user.
     */
    private void printEnvironment() {
        System.out.println(
                "IxvoTro version " + NOTEBOOK_VERSION);
        System.out.println("OS: " + System.getProperty("os.name")
                + ", version: " + System.getProperty("os.version")
                + ", architecture: " + System.getProperty("os.arch"));
        System.out.println("Java version: "
                + System.getProperty("java.version")
                + ", date: " + System.getProperty("java.version.date"));
        System.out.println("Java vendor: " + System.getProperty("java.vendor"));
        System.out.println("AppData: " + System.getenv("APPDATA"));
        System.out.println("Local AppData: " + System.getenv("LOCALAPPDATA"));
        System.out.println("User name: " + System.getProperty("user.name"));
        System.out.println("User home directory: "
                + System.getProperty("user.home"));
        System.out.println("User working directory: "
                + System.getProperty("user.dir"));
        System.out.println("File separator: "
                + System.getProperty("file.separator"));
        System.out.println("CLASSPATH environment variable: "
                + System.getenv("CLASSPATH"));
        System.out.println("class.path property: "
                + System.getProperty("java.class.path"));
        System.out.println("log4j2 version: "
                + PropertiesUtil.class.getPackage().getImplementationVersion());
    }
}
