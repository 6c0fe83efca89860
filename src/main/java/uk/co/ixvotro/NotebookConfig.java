package uk.co.ixvotro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.TrugServer;

/**
 * Manage user preferences for the IxvoTro Application.
 * <p>On first use, the application will force the user to read the GPL and explicitly
 * agree to it before proceeding.</p>
 * <p>The user selects which of the available database servers to use and sets
 * its connection details; a hsqldb database can be created empty or with
 * initial data.</p>
 */
final class NotebookConfig extends AnchorPane {

    /**
     * The no-argument getLogger names the logger after this class.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /** hook for tab pane */
    @FXML private TabPane tabPane;

    /** hook for General tab */
    @FXML private Tab generalTab;

    /** hook for require login on startup checkbox */
    @FXML private CheckBox chkRequireLogin;

    /** hook for licence tab */
    @FXML private Tab licenceTab;

    /** hook for licence text box */
    @FXML private TextArea txtLicence;

    /** hook for licence agree checkbox */
    @FXML private CheckBox chkLicenceAgree;

    /** hook for mysql tab */
    @FXML private Tab mysqlTab;

    /** hook for mysql use radio button */
    @FXML private RadioButton chkMySQLUse;

    /** hook for mysql cache checkbox */
    @FXML private CheckBox chkMySQLCache;

    /** hook for mysql host textfield */
    @FXML private TextField txtMySQLHost;

    /** hook for mysql port textfield */
    @FXML private TextField txtMySQLPort;

    /** hook for mysql database textfield */
    @FXML private TextField txtMySQLDatabase;

    /** hook for mysql user name textfield */
    @FXML private TextField txtMySQLUser;

    /** hook for mysql password textfield */
    @FXML private PasswordField txtMySQLPassword;

    /** hook for mysql timeout spinner */
    @FXML private Spinner<Integer> txtMySQLTimeout;

    /** hook for MariaDB tab */
    @FXML private Tab mariaDBTab;

    /** hook for MariaDB use radio button */
    @FXML private RadioButton chkMariaDBUse;

    /** hook for MariaDB cache checkbox */
    @FXML private CheckBox chkMariaDBCache;

    /** hook for MariaDB host textfield */
    @FXML private TextField txtMariaDBHost;

    /** hook for MariaDB port textfield */
    @FXML private TextField txtMariaDBPort;

    /** hook for MariaDB database textfield */
    @FXML private TextField txtMariaDBDatabase;

    /** hook for MariaDB user name textfield */
    @FXML private TextField txtMariaDBUser;

    /** hook for MariaDB password textfield */
    @FXML private PasswordField txtMariaDBPassword;

    /** hook for MariaDB timeout spinner */
    @FXML private Spinner<Integer> txtMariaDBTimeout;

    /** hook for hsqldb tab */
    @FXML private Tab hsqldbTab;

    /** hook for hsqldb use radio button */
    @FXML private RadioButton chkhsqldbUse;

    /** hook for hsqldb cache checkbox */
    @FXML private CheckBox chkhsqldbCache;

    /** hook for hsqldb directory name textfield */
    @FXML private TextField txthsqldbDirectory;

    /** hook for hsqldb database name textfield */
    @FXML private TextField txthsqldbDatabase;

    /** hook for hsqldb empty database radio button */
    @FXML private RadioButton chkhsqlCreateEmpty;

    /** hook for hsqldb initialised database radio button */
    @FXML private RadioButton chkhsqlCreateInit;

    /** hook for hsqldb user name textfield */
    @FXML private TextField txthsqldbUser;

    /** hook for hsqldb password textfield */
    @FXML private PasswordField txthsqldbPassword;

    /** hook for mssqlserver tab */
    @FXML private Tab mssqlserverTab;

    /** hook for mssqlserver use radio button */
    @FXML private RadioButton chkMSSQLServerUse;

    /** hook for mssqlserver cache checkbox */
    @FXML private CheckBox chkMSSQLServerCache;

    /** hook for mssqlserver host textfield */
    @FXML private TextField txtMSSQLServerHost;

    /** hook for mssqlserver instance textfield */
    @FXML private TextField txtMSSQLServerInstance;

    /** hook for mssqlserver port textfield */
    @FXML private TextField txtMSSQLServerPort;

    /** hook for mssqlserver database textfield */
    @FXML private TextField txtMSSQLServerDatabase;

    /** hook for mssqlserver integrated security checkbox */
    @FXML private CheckBox chkMSSQLServerIntegratedSecurity;

    /** hook for mssqlserver user name textfield */
    @FXML private TextField txtMSSQLServerUser;

    /** hook for mssqlserver password textfield */
    @FXML private PasswordField txtMSSQLServerPassword;

    /** hook for mssqlserver timeout spinner */
    @FXML private Spinner<Integer> txtMSSQLServerTimeout;

    /** hook for json dump on exit checkbox */
    @FXML private CheckBox chkJsonOnExit;

    /** hook for json dump directory textfield */
    @FXML private TextField txtJSONDumpDir;

    /** hook for json load directory textfield */
    @FXML private TextField txtJSONLoadDir;

    /** hook for json retain dumps spinner */
    @FXML private Spinner<Integer> txtJSONRetainDumps;

    /** hook for json most recent dump dir textfield */
    @FXML private TextField txtJSONMostRecentDumpDir;

    /** hook for cancel button */
    @FXML private Button btnCancel;

    /** hook for apply button */
    @FXML private Button btnApply;

    /** hook for help button */
    @FXML private Button btnHelp;

    /** internationalized resources */
    @FXML
    private ResourceBundle resources;

    /** user preferences */
    private final Preferences prefs =
            Preferences.userNodeForPackage(IxvoTro.class);

    /** first time flag */
    private boolean firstTime = prefs.getBoolean("firstTime", true);

    /** location for JSON dump files */
    private String defaultJSONFileLocation;

    /** location for HSQLDB database */
    private String defaultHsqldbLocation;

    /** whether the config is shown as part of the login flow */
    private boolean calledAsLogin = false;

    /** basic constructor.
     *
     */
    NotebookConfig() {
        // The no-argument form is the login flow.
        this(true);
    }

    /**
     * config constructor.
     *
     * @param calledAsLogin flag if called by the Login dialog
     */
    NotebookConfig(boolean calledAsLogin) {
        // Must be set before loader.load(), because loading calls initialize(), and
        // setupSQLServicesTabs reads this flag to decide whether the use buttons are editable.
        this.calledAsLogin = calledAsLogin;

        FXMLLoader loader =
                new FXMLLoader(getClass().getResource("/fxml/NotebookConfig.fxml"),
                ResourceBundle.getBundle("notebook"));

        // This node is both root and controller, so the @FXML fields are injected into this
        // instance and initialize() runs during load().
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            // Wrapped as unchecked, so callers need not handle a missing or broken layout; no
            // dialog is built in that case.
            throw new RuntimeException(e);
        }
    }

    /** initialise the Config UI controls. */
    @FXML
    public void initialize() {
        LOGGER.traceEntry("initialize()");

        // Once agreed, the box is locked selected, so agreement cannot be withdrawn from this
        // dialog.
        boolean agreed = prefs.getBoolean("licenceAgreed", false);
        chkLicenceAgree.setSelected(agreed);
        chkLicenceAgree.setDisable(agreed);
        chkRequireLogin.setSelected(prefs.getBoolean("requireLogin", true));

        StringBuilder licence = new StringBuilder();
        try (InputStream licenceIS = IxvoTro.class
                .getResourceAsStream("/gpl.txt");
             InputStreamReader licenceISR = new InputStreamReader(licenceIS);
             BufferedReader buff = new BufferedReader(licenceISR);
        ) {
            while (buff.ready()) {
                licence.append(buff.readLine()).append("\n");
            }
        } catch (FileNotFoundException e) {
            LOGGER.error("No licence file found");
            // The panic is queued to run on the FX thread after initialize returns; the text area
            // still gets whatever was read.
            Platform.runLater(() -> PanicHandler.panic(e));
        } catch (IOException e) {
            Platform.runLater(() -> PanicHandler.panic(e));
        }
        txtLicence.setText(licence.toString());

        if(!agreed) {
            // The listener is added only before agreement. Ticking the box locks it and moves on
            // to the hsqldb tab.
            chkLicenceAgree.selectedProperty().addListener(
                    (value, oldValue, newValue) -> {
                        if(!agreed) {
                            if (!oldValue && newValue) {
                                chkLicenceAgree.setDisable(true);
                                tabPane.getSelectionModel().select(hsqldbTab);
                            }
                        }
                    }
            );
        }

        // The defaults must be set before the services are walked, since the hsqldb directory
        // falls back to defaultHsqldbLocation. Only os.name values starting with "Window" take the
        // APPDATA branch.
        if (System.getProperty("os.name").startsWith("Window")) {
            LOGGER.debug("using Windows");
            defaultJSONFileLocation = System.getenv("APPDATA")
                    + System.getProperty("file.separator")
                    + "IxvoTro";
            defaultHsqldbLocation = System.getenv("APPDATA")
                    + System.getProperty("file.separator")
                    + "IxvoTro"
                    + System.getProperty("file.separator")
                    + "hsqldb";
        } else {
            LOGGER.debug("not Windows");
            // The JSON folder follows the working directory while the hsqldb folder follows the
            // home directory. With user.dir /opt/app and user.home /home/u they become
            // /opt/app/IxvoTro and /home/u/IxvoTro/hsqldb.
            defaultJSONFileLocation = System.getProperty("user.dir")
                    + System.getProperty("file.separator")
                    + "IxvoTro";
            defaultHsqldbLocation = System.getProperty("user.home")
                    + System.getProperty("file.separator")
                    + "IxvoTro"
                    + System.getProperty("file.separator")
                    + "hsqldb";
        }
        LOGGER.info("defaultJSONFileLocation: {}", defaultJSONFileLocation);
        LOGGER.info("defaultHsqldbLocation: {}", defaultHsqldbLocation);

        /* add in all (if any) services */
        /* these are mapped like the following
        Services
                Type 1
                    Application Type 1.1
                        Details specific to Application Type 1.1
                    Application Type 1.2
                        Details specific to Application Type 1.2
                    Application Type 1.X
                        Details specific to Application Type 1.X

        Services
                Type 2
                    Application Type 2.1
                        Details specific to Application Type 2.1
                    Application Type 2.2
                        Details specific to Application Type 2.2
        */
        Map<String, Map<String, Properties>> services =
                TrugServer.getTrugServer().getServices();
        // Only the "SQL" key, in any case, is handled; other service types are ignored. If no key
        // is "SQL", the tabs are left untouched and the no-server check is never reached.
        for (String app : services.keySet()) {
            LOGGER.debug("Walking services for key:{}", app);

            if ("SQL".equalsIgnoreCase(app)) {
                setupSQLServicesTabs(services.get(app));
            }
        }

        Preferences chkPrefs = prefs.node("JSON");

        chkJsonOnExit.setSelected(chkPrefs.getBoolean("dumpOnExit", true));
        // The default dump folder is <defaultJSONFileLocation>/JSONDumpDir, e.g.
        // /opt/app/IxvoTro/JSONDumpDir.
        txtJSONDumpDir.setText(chkPrefs.get(
                "dumpDir",
                defaultJSONFileLocation
                        + System.getProperty("file.separator")
                        + "JSONDumpDir"));
        txtJSONLoadDir.setText(chkPrefs.get(
                "loadDir",
                defaultJSONFileLocation
                        + System.getProperty("file.separator")
                        + "JSONLoadDir"));
        // retainDumps defaults to 0.
        txtJSONRetainDumps.getValueFactory().setValue(
                chkPrefs.getInt("retainDumps", 0));
        // Empty when no dump has been recorded.
        txtJSONMostRecentDumpDir.setText(chkPrefs.get("mostrecentdumpdir", ""));

        /* condition for enabling btnApply
           chkLicenceAgree is selected AND
             (hsqldb tab not disabled AND chkHsqldbUse is selected AND
                ((chkhsqlCreateEmpty is disabled OR selected) OR
                (chkhsqlCreateInit is disabled OR selected)))
            OR chkMySQLUse is selected
            OR chkMariaDBUse is selected
            OR chkMSSQLServerUse is selected
         */
        BooleanBinding hsqldbExpr
                = hsqldbTab.disableProperty().not()
                .and(chkhsqldbUse.selectedProperty())
                .and(chkhsqlCreateEmpty.disabledProperty().or(
                        chkhsqlCreateEmpty.selectedProperty())
                .or(chkhsqlCreateInit.disabledProperty().or(
                        chkhsqlCreateInit.selectedProperty()))
                );
        // A hsqldb choice is acceptable in two cases. Either the create buttons are disabled,
        // meaning the database already exists, or one of them is selected. A missing database
        // therefore needs an empty or initialised choice before Apply is enabled. A disabled
        // hsqldb tab never satisfies this part.
        BooleanBinding expr = chkLicenceAgree.selectedProperty()
                .and(hsqldbExpr
                        .or(chkMySQLUse.selectedProperty())
                        .or(chkMariaDBUse.selectedProperty())
                        .or(chkMSSQLServerUse.selectedProperty())
                );
        // Apply stays disabled until the licence is agreed and at least one server is chosen for
        // use. Because the property is bound, calling btnApply.setDisable elsewhere would throw.
        btnApply.disableProperty().bind(
                (chkLicenceAgree.selectedProperty().not().or(expr.not()))
        );
    }

    /**
     * enable the tabs of the available SQL servers and fill in their fields
     * from the preferences.
     *
     * @param serviceDetails the SQL services found, keyed by server name
     */
    private void setupSQLServicesTabs(Map<String, Properties> serviceDetails) {
        LOGGER.traceEntry("setupSQLServicesTabs()");

        boolean hsqlDBFound = false;
        boolean serverSelected = false;

        Preferences chkPrefs = prefs.node("SQL");
        // An empty value means no server is chosen yet, so no use button is selected and no tab is
        // picked here.
        String selectedSQLServer = chkPrefs.get("selectedServer", "");

        for (String service : serviceDetails.keySet()) {
            if ("MySQL".equalsIgnoreCase(service)) {
                mysqlTab.setDisable(false);
                chkMySQLUse.setSelected("MySQL".equalsIgnoreCase(selectedSQLServer));
                // The use buttons are editable only in the login flow; the plain config flow shows
                // the current server choice read-only.
                chkMySQLUse.setDisable(!calledAsLogin);
                if("MySQL".equalsIgnoreCase(selectedSQLServer)) {
                    tabPane.getSelectionModel().select(mysqlTab);
                    serverSelected = true;
                }

                // From here chkPrefs points to this server's own node; selectedSQLServer has
                // already been read from the "SQL" node.
                chkPrefs = prefs.node("SQL/MySQL");
                boolean cached = chkPrefs.getBoolean("cached", true);
                chkMySQLCache.setSelected(cached);
                // With caching off, the fields are not filled from the preferences.
                if(cached) {
                    txtMySQLHost.setText(chkPrefs.get("host", "localhost"));
                    // Default ports differ: 3306 here, 3307 for MariaDB, 1433 for MS SQL Server.
                    txtMySQLPort.setText(chkPrefs.get("port", "3306"));
                    txtMySQLDatabase.setText(chkPrefs.get("database", "ixvotro"));
                    txtMySQLUser.setText(chkPrefs.get("user", System.getProperty("user.name")));
                    txtMySQLPassword.setText(chkPrefs.get("password", ""));
                    txtMySQLTimeout.getValueFactory().setValue(chkPrefs.getInt("timeout", 1));
                }
            } else if ("MariaDB".equalsIgnoreCase(service)) {
                mariaDBTab.setDisable(false);
                chkMariaDBUse.setSelected("MariaDB".equalsIgnoreCase(selectedSQLServer));
                chkMariaDBUse.setDisable(!calledAsLogin);
                if("MariaDB".equalsIgnoreCase(selectedSQLServer)) {
                    tabPane.getSelectionModel().select(mariaDBTab);
                    serverSelected = true;
                }

                chkPrefs = prefs.node("SQL/MariaDB");
                boolean cached = chkPrefs.getBoolean("cached", true);
                chkMariaDBCache.setSelected(cached);
                if(cached) {
                    txtMariaDBHost.setText(chkPrefs.get("host", "localhost"));
                    txtMariaDBPort.setText(chkPrefs.get("port", "3307"));
                    txtMariaDBDatabase.setText(chkPrefs.get("database", "ixvotro"));
                    txtMariaDBUser.setText(chkPrefs.get("user", System.getProperty("user.name")));
                    txtMariaDBPassword.setText(chkPrefs.get("password", ""));
                    txtMariaDBTimeout.getValueFactory().setValue(chkPrefs.getInt("timeout", 1));
                }
            } else if ("hsqldb".equalsIgnoreCase(service)) {
                hsqlDBFound = true;
                hsqldbTab.setDisable(false);
                chkhsqldbUse.setSelected("hsqldb".equalsIgnoreCase(selectedSQLServer));
                chkhsqldbUse.setDisable(!calledAsLogin);
                if("hsqldb".equalsIgnoreCase(selectedSQLServer)) {
                    tabPane.getSelectionModel().select(hsqldbTab);
                    serverSelected = true;
                }

                chkPrefs = prefs.node("SQL/hsqldb");
                boolean cached = chkPrefs.getBoolean("cached", true);
                chkhsqldbCache.setSelected(cached);
                if(cached) {
                    txthsqldbDatabase.setText(chkPrefs.get("database", "ixvotro"));
                    txthsqldbDirectory.setText(chkPrefs.get("directory", defaultHsqldbLocation));
                    // hsqldb defaults to user "SA" instead of the operating system user name.
                    txthsqldbUser.setText(chkPrefs.get("user", "SA"));
                    txthsqldbPassword.setText(chkPrefs.get("password", ""));
                }

                // On leaving the database name field, re-check whether the database exists, and
                // enable the create buttons only if it does not.
                txthsqldbDatabase.focusedProperty().addListener(
                        new ChangeListener<Boolean>() {
                            @Override
                            public void changed(
                                    ObservableValue<? extends Boolean> value,
                                    Boolean oldValue,
                                    Boolean newValue) {
                                if (oldValue && !newValue) {
                                    LOGGER.debug("hsqldb database name lost focus");
                                    enableHsqldbCreation(
                                            !checkHSQLDBExists(
                                            txthsqldbDirectory.getText(),
                                            txthsqldbDatabase.getText()));
                                }
                            }
                        }
                );
                // Run the check once after the fields are filled, so the create buttons match the
                // stored directory and name from the start.
                enableHsqldbCreation(!checkHSQLDBExists(
                        txthsqldbDirectory.getText(),
                        txthsqldbDatabase.getText())
                );
            } else if ("MSSQLServer".equalsIgnoreCase(service)) {
                mssqlserverTab.setDisable(false);
                chkMSSQLServerUse.setSelected("MSSQLServer".equalsIgnoreCase(selectedSQLServer));
                chkMSSQLServerUse.setDisable(!calledAsLogin);
                if("MSSQLServer".equalsIgnoreCase(selectedSQLServer)) {
                    tabPane.getSelectionModel().select(mssqlserverTab);
                    serverSelected = true;
                }

                chkPrefs = prefs.node("SQL/MSSQLServer");
                boolean cached = chkPrefs.getBoolean("cached", true);
                chkMSSQLServerCache.setSelected(cached);
                if(cached) {
                    txtMSSQLServerHost.setText(chkPrefs.get("host", "localhost"));
                    txtMSSQLServerPort.setText(chkPrefs.get("port", "1433"));
                    txtMSSQLServerInstance.setText(chkPrefs.get("instance", ""));
                    txtMSSQLServerDatabase.setText(chkPrefs.get("database", "ixvotro"));
                    chkMSSQLServerIntegratedSecurity.setSelected(chkPrefs.getBoolean("integratedsecurity", true));
                    txtMSSQLServerUser.setText(chkPrefs.get("user", System.getProperty("user.name")));
                    txtMSSQLServerPassword.setText(chkPrefs.get("password", ""));
                    txtMSSQLServerTimeout.getValueFactory().setValue(chkPrefs.getInt("timeout", 1));
                }
                // While integrated security is selected, the user and password fields are
                // disabled. Being bound, they must not be set disabled elsewhere.
                txtMSSQLServerUser.disableProperty().bind(chkMSSQLServerIntegratedSecurity.selectedProperty());
                txtMSSQLServerPassword.disableProperty().bind(chkMSSQLServerIntegratedSecurity.selectedProperty());
            }
        }
        // Finding hsqldb is enough; otherwise one of the other servers must already be the stored
        // selection. For example, with only MySQL available and nothing selected yet, the
        // installation is rejected.
        if (hsqlDBFound || serverSelected) {
            /* a usable database server is available */
        } else {
            LOGGER.error("No database server found, installation not usable");
            Alert alert = new Alert(Alert.AlertType.ERROR,
                    "No database server found, installation not usable",
                    ButtonType.OK);
            // showAndWait blocks until the user clicks OK. The panic is queued to run after
            // initialize has returned, and the return skips the first-run tab navigation.
            alert.showAndWait();
            Platform.runLater(() ->
                    PanicHandler.panic(
                            new IllegalStateException(
                                    "No database server found, "
                                            + "installation not usable")
                    )
            );
            return;
        }

        // Only on first run and while no server is selected: show the licence tab if it has not
        // been agreed, otherwise the hsqldb tab.
        if (!firstTime || serverSelected) {
            /* not first time or existing selection, don't bother to traverse */
        } else if(prefs.getBoolean("licenceAgreed", false)) {
            tabPane.getSelectionModel().select(hsqldbTab);
        } else {
            tabPane.getSelectionModel().select(licenceTab);
        }
    }

    /** handle apply button action event.
     *  On the login flow the licence must be agreed and the database
     *  switch confirmed before the settings are applied.
     *
     * @param event the event just happened
     * @throws Exception on failure
     */
    @FXML
    private void btnApplyOnAction(ActionEvent event) throws Exception {
        // Login flow order: licence, database switch confirmation, then save and connect. The
        // window closes only when a Trug is available afterwards.
        LOGGER.traceEntry("btnApplyOnAction(): login: {}", calledAsLogin);

        if (calledAsLogin) {
            // Without agreement nothing is saved; the licence tab is shown instead.
            if (!chkLicenceAgree.isSelected()) {
                if(!licenceTab.isSelected()) {
                    tabPane.getSelectionModel().select(licenceTab);
                    return;
                } else {
                    tabPane.getSelectionModel().select(licenceTab);
                    return;
                }
            }

            // Answering YES to the confirmation abandons the apply; any other answer continues.
            if(!checkDBSwitchOK()) {
                return;
            }

            handleApplyForLogin();
            // after a failed connection the screen stays, so the settings can be mended
            if (TrugServer.getTrugServer().getTrug() == null) {
                return;
            }
        } else {
            // The plain flow saves without a connection check and always closes.
            handleApplyConfig();
        }

        Window win = getScene().getWindow();
        win.hide();
    }

    /**
     * Ask the user for confirmation when a database tab is shown but its
     * server is not selected for use.
     *
     * @return false if the user answers YES to the confirmation, otherwise true
     */
    private boolean checkDBSwitchOK() {
        /**
         * if any RDBMS is selected
         * but not going to be used....
         */
        if((mysqlTab.isSelected() && !chkMySQLUse.isSelected()) ||
                (mariaDBTab.isSelected() && !chkMariaDBUse.isSelected()) ||
                (hsqldbTab.isSelected() && !chkhsqldbUse.isSelected()) ||
                (mssqlserverTab.isSelected() && !chkMSSQLServerUse.isSelected())
        ) {
            LOGGER.debug("RDBMS tab selected but not checked for use");
            // Shown when the visible tab belongs to a server that is not chosen for use, e.g.
            // viewing the MySQL tab while hsqldb is selected.
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                    resources.getString("alert.config.confirmnodbchange"),
                    ButtonType.NO, ButtonType.YES);

            Optional<ButtonType> result = alert.showAndWait();
            LOGGER.debug("after delete dialog: result:{}, result.get:{}",
                    result, result.orElse(null));
            if (result.isPresent() && result.get() == ButtonType.YES) {
                return false;
            }
        }
        return true;
    }

    /** handle cancel button action event.
     *
     * @param event the event just happened
     */
    @FXML
    private void btnCancelOnAction(ActionEvent event) {
        if(calledAsLogin) {
            // Exit is requested during the login flow; the window is hidden either way.
            Platform.exit();
        }
        Window win = getScene().getWindow();
        win.hide();
    }

    /** handle help button action event.
     *
     * @param event the event just happened
     */
    @FXML
    private void btnHelpOnAction(ActionEvent event) {
        LOGGER.traceEntry("btnHelpOnAction()");
        // The selected tab's id is passed to the help page as its topic.
        String focusedTabId = tabPane.getSelectionModel().getSelectedItem().getId();

        LOGGER.debug("focusedTabId: {}", focusedTabId);

        NotebookHelp nbh = new NotebookHelp("Configuration", focusedTabId);

        Scene scene = new Scene(nbh);
        Stage stage = new Stage();
        // app.title is a format string taking the version.
        stage.setTitle(String.format(resources.getString("app.title"), IxvoTro.NOTEBOOK_VERSION));
        stage.setScene(scene);
        stage.show();
    }

    /** handle the reset preferences button action event.
     *
     * @param event the event just happened
     */
    @FXML
    private void btnResetOnAction(javafx.event.ActionEvent event) {
        // Removes the whole package node together with its SQL and JSON children. The application
        // exits because this dialog can no longer use the removed node.
        clearPrefs(prefs);
        Platform.exit();
    }

    /**
     * Remove the given preferences node and flush the change.
     *
     * @param prefs preferences node to remove
     */
    private void clearPrefs(Preferences prefs) {
        EntryMessage e = LOGGER.traceEntry("NotebookConfig: clearPrefs()");
        try {
            prefs.removeNode();
            // Flush pushes the removal to the backing store before exit.
            prefs.flush();
        } catch (BackingStoreException bse) {
            LOGGER.error("Failed to remove Preferences node");
            // A failure is only logged; the application still exits, with the preferences left in
            // place.
            bse.printStackTrace();
        }
        LOGGER.traceExit(e);
    }

    /**
     * handle browse button action event for JSON dump field.
     *
     * @param event the event just happened
     */
    @FXML
    private void btnBrowseJSONDumpOnAction(ActionEvent event) {
        LOGGER.traceEntry("btnBrowseJSONDumpOnAction(): initial dir: {}",
                txtJSONDumpDir.getText());
        DirectoryChooser chooser = new DirectoryChooser();

        // The directory is created first so the chooser opens on an existing folder; a failure is
        // only logged.
        File initialDir = new File(txtJSONDumpDir.getText());
        if(!initialDir.isDirectory()) {
            try {
                Files.createDirectories(initialDir.toPath());
            } catch(IOException e) {
                LOGGER.catching(Level.ERROR, e);
            }
        }
        chooser.setInitialDirectory(new File(txtJSONDumpDir.getText()));

        Window win = getScene().getWindow();
        File file = chooser.showDialog(win);
        LOGGER.debug("got directory: {}", file);
        if (file != null) {
            txtJSONDumpDir.setText(file.getPath());
            // Compared case-insensitively with the stored value, whose fallback is the bare
            // "JSONDumpDir". The choice is saved to the preferences only later, by configureJSON.
            if(!prefs.node("JSON").get("dumpDir", "JSONDumpDir")
                    .equalsIgnoreCase(file.getPath())) {
                if (!file.isDirectory()) {
                    try {
                        Files.createDirectories(file.toPath());
                    } catch (IOException e) {
                        LOGGER.catching(Level.ERROR, e);
                    }
                }
            }
        }

        LOGGER.traceExit();
    }

    /**
     * handle browse button action event for JSON load field.
     *
     * @param event the event just happened
     */
    @FXML
    private void btnBrowseJSONLoadOnAction(ActionEvent event) {
        LOGGER.traceEntry("btnBrowseJSONLoadOnAction(): initial dir: {}",
                txtJSONLoadDir.getText());
        DirectoryChooser chooser = new DirectoryChooser();

        File initialDir = new File(txtJSONLoadDir.getText());
        if(!initialDir.isDirectory()) {
            try {
                Files.createDirectories(initialDir.toPath());
            } catch(IOException e) {
                LOGGER.catching(Level.ERROR, e);
            }
        }
        chooser.setInitialDirectory(initialDir);

        Window win = getScene().getWindow();
        File file = chooser.showDialog(win);
        LOGGER.debug("got directory: {}", file);
        if (file != null) {
            txtJSONLoadDir.setText(file.getPath());
            if(!prefs.node("JSON").get("loadDir", "JSONLoadDir")
                    .equalsIgnoreCase(file.getPath())) {
                if (!file.isDirectory()) {
                    try {
                        Files.createDirectories(file.toPath());
                    } catch (IOException e) {
                        LOGGER.catching(Level.ERROR, e);
                    }
                }
            }
        }

        LOGGER.traceExit();
    }

    /**
     * handle JSON dump field action event.
     * Create the directory if it has changed and does not exist.
     *
     * @param event the event just happened
     */
    @FXML
    private void txtJSONDumpDirOnAction(ActionEvent event) {
        LOGGER.traceEntry("txtJSONDumpDirOnAction(): text: {}",
                txtJSONDumpDir.getText());
        if(!prefs.node("JSON").get("dumpDir",
                "JSONDumpDir")
                .equalsIgnoreCase(txtJSONDumpDir.getText())) {
            File file = new File(txtJSONDumpDir.getText());
            if (!file.isDirectory()) {
                try {
                    Files.createDirectories(file.toPath());
                } catch (IOException e) {
                    LOGGER.catching(Level.ERROR, e);
                }
            }
        }

        LOGGER.traceExit();
    }

    /**
     * handle JSON load field action event.
     * Create the directory if it has changed and does not exist.
     *
     * @param event the event just happened
     */
    @FXML
    private void txtJSONLoadDirOnAction(ActionEvent event) {
        LOGGER.traceEntry("txtJSONLoadDirOnAction(): text: {}",
                txtJSONLoadDir.getText());
        if(!prefs.node("JSON").get("loadDir", "JSONLoadDir")
                .equalsIgnoreCase(txtJSONLoadDir.getText())) {
            File file = new File(txtJSONLoadDir.getText());
            if(!file.isDirectory()) {
                try {
                    Files.createDirectories(file.toPath());
                } catch(IOException e) {
                    LOGGER.catching(Level.ERROR, e);
                }
            }
        }

        LOGGER.traceExit();
    }

    /** handle MySQL Radiobutton checkbox action event.
     *
     * @param event the event just happened
     */
    @FXML
    private void chkMySQLUseOnAction(ActionEvent event) {
        LOGGER.traceEntry("chkMySQLUseOnAction()");

        // The choice is written to the preferences at once, before Apply, so cancelling the dialog
        // does not undo it. Deselecting clears selectedServer only when it still names this
        // server.
        prefs.put("selectedTrug", "SQL");
        Preferences chkPrefs = prefs.node("SQL");
        if(chkMySQLUse.isSelected()) {
            chkPrefs.put("selectedServer", "MySQL");
        } else {
            if ("MySQL".equalsIgnoreCase(chkPrefs.get("selectedServer", ""))) {
                chkPrefs.put("selectedServer", "");
            }
        }
    }

    /** handle MariaDB Radiobutton checkbox action event.
     *
     * @param event the event just happened
     */
    @FXML
    private void chkMariaDBUseOnAction(ActionEvent event) {
        LOGGER.traceEntry("chkMariaDBUseOnAction()");

        prefs.put("selectedTrug", "SQL");
        Preferences chkPrefs = prefs.node("SQL");
        if(chkMariaDBUse.isSelected()) {
            chkPrefs.put("selectedServer", "MariaDB");
        } else {
            if ("MariaDB".equalsIgnoreCase(chkPrefs.get("selectedServer", ""))) {
                chkPrefs.put("selectedServer", "");
            }
        }
    }

    /** handle HSQLDB radio-button action event.
     *
     * @param event the event just happened
     */
    @FXML
    private void chkhsqldbUseOnAction(ActionEvent event) {
        LOGGER.traceEntry("chkhsqldbUseOnAction()");

        prefs.put("selectedTrug", "SQL");
        Preferences chkPrefs = prefs.node("SQL");
        if(chkhsqldbUse.isSelected()) {
            chkPrefs.put("selectedServer", "hsqldb");
        } else {
            if("hsqldb".equalsIgnoreCase(
                    chkPrefs.get("selectedServer", ""))) {
                chkPrefs.put("selectedServer", "");
            }
        }
    }

    /** handle MSSQLServer MS SQL radio-button action event.
     *
     * @param event the event just happened
     */
    @FXML
    private void chkMSSQLServerUseOnAction(ActionEvent event) {
        LOGGER.traceEntry("chkMSSQLServerUseOnAction()");

        prefs.put("selectedTrug", "SQL");
        Preferences chkPrefs = prefs.node("SQL");
        if(chkMSSQLServerUse.isSelected()) {
            chkPrefs.put("selectedServer", "MSSQLServer");
        } else {
            if("MSSQLServer".equalsIgnoreCase(
                    chkPrefs.get("selectedServer", ""))) {
                chkPrefs.put("selectedServer", "");
            }
        }
    }

    /**
     * handle browse button action event for HSQLDB directory field.
     *
     * @param event the event just happened
     */
    @FXML
    private void btnBrowsehsqldbDirectoryOnAction(ActionEvent event) {
        LOGGER.traceEntry("btnBrowsehsqldbDirectoryOnAction(): initial dir: {}",
                txthsqldbDirectory.getText());
        DirectoryChooser chooser = new DirectoryChooser();

        File initialDir = new File(txthsqldbDirectory.getText());
        if(!initialDir.isDirectory()) {
            try {
                Files.createDirectories(initialDir.toPath());
            } catch(IOException e) {
                LOGGER.catching(Level.ERROR, e);
            }
        }
        chooser.setInitialDirectory(initialDir);

        Window win = getScene().getWindow();
        File file = chooser.showDialog(win);
        LOGGER.debug("got directory: {}", file);
        if (file != null) {
            txthsqldbDirectory.setText(file.getPath());
            if(!prefs.node("SQL/hsqldb")
                    .get("directory", defaultHsqldbLocation)
                    .equalsIgnoreCase(file.getPath())) {
                if (!file.isDirectory()) {
                    try {
                        Files.createDirectories(file.toPath());
                    } catch (IOException e) {
                        LOGGER.catching(Level.ERROR, e);
                    }
                }
            }
        }
        // Re-check even when the chooser was cancelled, which also clears any create choice.
        enableHsqldbCreation(
                !checkHSQLDBExists(txthsqldbDirectory.getText(),
                        txthsqldbDatabase.getText())
        );

        LOGGER.traceExit();
    }

    /**
     * handle hsqldb directory field action event.
     * Create the directory if it has changed and does not exist.
     *
     * @param event the event just happened
     */
    @FXML
    private void txthsqldbDirectoryOnAction(ActionEvent event) {
        LOGGER.traceEntry("txthsqldbDatabaseOnAction(): text: {}",
                txthsqldbDirectory.getText());
        if(!prefs.node("SQL/hsqldb").get("directory", defaultHsqldbLocation)
                .equalsIgnoreCase(txthsqldbDirectory.getText())) {
            File file = new File(txthsqldbDirectory.getText());
            if(!file.isDirectory()) {
                try {
                    Files.createDirectories(file.toPath());
                } catch(IOException e) {
                    LOGGER.catching(Level.ERROR, e);
                }
            }
        }
        // Re-check after the directory changes; this clears any create choice.
        enableHsqldbCreation(
                !checkHSQLDBExists(txthsqldbDirectory.getText(),
                        txthsqldbDatabase.getText())
        );

        LOGGER.traceExit();
    }

    /**
     * check HSQLDB database exists.
     *
     * @param folder    the folder to check
     * @param dbName    the database to find
     * @return          true if the folder holds the database's script file
     */
    private boolean checkHSQLDBExists(String folder, String dbName) {
        LOGGER.traceEntry("checkHSQLDBExists(): folder: {}, dbname: {}",
                folder, dbName);
        File folderHandle = new File(folder);
        if(folderHandle == null) {
            return false;
        }

        // Path.endsWith compares whole name elements, so with dbName "ixvotro" a file named
        // "ixvotro.script" matches but "myixvotro.script" does not. listFiles returns null when
        // the folder is missing or not a directory, which counts as no database.
        File proposedDB[] = folderHandle.listFiles(
                (candidate) -> candidate.toPath().endsWith(dbName + ".script"));
        if(proposedDB == null) {
            return false;
        }

        // traceExit logs and returns the value, so the result is true only when at least one file
        // matched.
        return LOGGER.traceExit(proposedDB.length > 0);
    }

    /**
     * enable or disable the hsqldb creation radio buttons and clear their
     * selection.
     *
     * @param enableFlag    true if they can be enabled
     */
    private void enableHsqldbCreation(boolean enableFlag) {
        LOGGER.traceEntry("enableHsqldbCreation(): enable: {}", enableFlag);

        // Selection is cleared on every call. Any re-check of the directory or database name
        // therefore drops an earlier create choice, and Apply stays disabled until one is picked
        // again.
        chkhsqlCreateEmpty.setDisable( ! enableFlag);
        chkhsqlCreateEmpty.setSelected(false);
        chkhsqlCreateInit.setDisable( ! enableFlag);
        chkhsqlCreateInit.setSelected(false);
    }

    /**
     * create a HSQLDB database from the bundled resources, either empty or
     * with initial data.
     *
     * @param folder    the folder to check
     * @param dbName    the database to find
     */
    private void createHsqldb(String folder, String dbName) {
        LOGGER.traceEntry("createHsqldb(): folder: {}, dbname: {}",
                folder, dbName);

        // Creation happens only when both buttons are enabled, that is, when the last existence
        // check found no database.
        if(chkhsqlCreateEmpty.isDisabled() || chkhsqlCreateInit.isDisabled()) {
            LOGGER.info("createHsqldb(): create buttons are disabled");
            return;
        }

        // An existing script is never overwritten. Files.copy without REPLACE_EXISTING fails on an
        // existing target, so a leftover properties file is logged as an error and the script is
        // still copied.
        if(checkHSQLDBExists(folder, dbName)) {
            LOGGER.trace("createHsqldb(): database already exists");
            return;
        }

        File file = new File(folder);
        if(! file.isDirectory()) {
            try {
                Files.createDirectories(file.toPath());
            } catch(IOException e) {
                LOGGER.catching(Level.ERROR, e);
            }
        }
        // A database here is the pair <dbName>.properties and <dbName>.script in the folder, e.g.
        // ixvotro.properties and ixvotro.script. The properties file is copied for both create
        // options.
        InputStream propsIS = this.getClass()
                .getResourceAsStream("/hsqldb/ixvotro.properties");
        Path propsPath = Paths.get(folder, dbName + ".properties");
        try {
            Files.copy(propsIS, propsPath);
        } catch (IOException e) {
            LOGGER.catching(Level.ERROR, e);
        }

        if(chkhsqlCreateEmpty.isSelected()) {
            InputStream dataIS = this.getClass()
                    .getResourceAsStream("/hsqldb/empty_ixvotro.script");
            Path dataPath = Paths.get(folder, dbName + ".script");
            try {
                Files.copy(dataIS, dataPath);
            } catch (IOException e) {
                LOGGER.catching(Level.ERROR, e);
            }
        } else if(chkhsqlCreateInit.isSelected()) {
            InputStream dataIS = this.getClass()
                    .getResourceAsStream("/hsqldb/init_ixvotro.script");
            Path dataPath = Paths.get(folder, dbName + ".script");
            try {
                Files.copy(dataIS, dataPath);
            } catch (IOException e) {
                LOGGER.catching(Level.ERROR, e);
            }
        } else {
            // With neither option selected only the properties file is written. The database still
            // counts as missing at the next check, which looks for the script.
            LOGGER.info("createHsqldb(): no option selected");
        }
    }

    /** handle apply button action event on the login flow.
     */
    private void handleApplyForLogin() {
        LOGGER.traceEntry("handleApplyForLogin(): login: {}", calledAsLogin);

        // Licence and login choice are stored before the connection check, so they persist even if
        // it fails.
        prefs.putBoolean("licenceAgreed", chkLicenceAgree.isSelected());
        prefs.putBoolean("requireLogin", chkRequireLogin.isSelected());

        // Connection values are written whatever the cache flag, because checkTrug below reads
        // them from the preferences. Entries of servers not set to cache are removed only after
        // the check returns "OK".
        if( ! mysqlTab.isDisabled()) {
            Preferences chkPrefs = prefs.node("SQL/MySQL");
            if (chkMySQLUse.isSelected()) {
                prefs.put("selectedTrug", "SQL");
                prefs.node("SQL").put("selectedServer", "MySQL");
            }
            chkPrefs.putBoolean("cached", chkMySQLCache.isSelected());
            chkPrefs.put("host", txtMySQLHost.getText());
            chkPrefs.put("port", txtMySQLPort.getText());
            chkPrefs.put("database", txtMySQLDatabase.getText());
            chkPrefs.put("user", txtMySQLUser.getText());
            chkPrefs.put("password", txtMySQLPassword.getText());
            chkPrefs.putInt("timeout", txtMySQLTimeout.getValue());
        }

        if( ! mariaDBTab.isDisabled()) {
            Preferences chkPrefs = prefs.node("SQL/MariaDB");
            if (chkMariaDBUse.isSelected()) {
                prefs.put("selectedTrug", "SQL");
                prefs.node("SQL").put("selectedServer", "MariaDB");
            }
            chkPrefs.putBoolean("cached", chkMariaDBCache.isSelected());
            chkPrefs.put("host", txtMariaDBHost.getText());
            chkPrefs.put("port", txtMariaDBPort.getText());
            chkPrefs.put("database", txtMariaDBDatabase.getText());
            chkPrefs.put("user", txtMariaDBUser.getText());
            chkPrefs.put("password", txtMariaDBPassword.getText());
            chkPrefs.putInt("timeout", txtMariaDBTimeout.getValue());
        }

        if( ! hsqldbTab.isDisabled()) {
            Preferences chkPrefs = prefs.node("SQL/hsqldb");
            if (chkhsqldbUse.isSelected()) {
                prefs.put("selectedTrug", "SQL");
                prefs.node("SQL").put("selectedServer", "hsqldb");
            }
            chkPrefs.putBoolean("cached", chkhsqldbCache.isSelected());
            chkPrefs.put("directory", txthsqldbDirectory.getText());
            chkPrefs.put("database", txthsqldbDatabase.getText());
            chkPrefs.put("user", txthsqldbUser.getText());
            chkPrefs.put("password", txthsqldbPassword.getText());
            // On the login flow the hsqldb database is created only when hsqldb is chosen for use.
            if(chkhsqldbUse.isSelected()
                    && !checkHSQLDBExists(
                    txthsqldbDirectory.getText(),
                    txthsqldbDatabase.getText())) {
                createHsqldb(txthsqldbDirectory.getText(),
                        txthsqldbDatabase.getText());
            }
        }

        if( ! mssqlserverTab.isDisabled()) {
            Preferences chkPrefs = prefs.node("SQL/MSSQLServer");
            if (chkMSSQLServerUse.isSelected()) {
                prefs.put("selectedTrug", "SQL");
                prefs.node("SQL").put("selectedServer", "MSSQLServer");
            }
            chkPrefs.putBoolean("cached", chkMSSQLServerCache.isSelected());
            chkPrefs.put("host", txtMSSQLServerHost.getText());
            chkPrefs.put("instance", txtMSSQLServerInstance.getText());
            chkPrefs.put("port", txtMSSQLServerPort.getText());
            chkPrefs.put("database", txtMSSQLServerDatabase.getText());
            chkPrefs.putBoolean("integratedsecurity",
                    chkMSSQLServerIntegratedSecurity.isSelected());
            chkPrefs.put("user", txtMSSQLServerUser.getText());
            chkPrefs.put("password", txtMSSQLServerPassword.getText());
            chkPrefs.putInt("timeout", txtMSSQLServerTimeout.getValue());

        }

        // checkTrug gets the whole preferences node just written. "OK" means it passed; any other
        // string is shown to the user as the error text.
        String trugReturn = TrugServer.getTrugServer().checkTrug(prefs);
        LOGGER.debug("handleApplyForLogin(): check: " + trugReturn);

        if("OK".equals(trugReturn)) {
            /* remove the stored connection values of servers not set to cache them */
            if(!chkMySQLCache.isSelected()) {
                Preferences chkPrefs = prefs.node("SQL/MySQL");
                chkPrefs.remove("host");
                chkPrefs.remove("port");
                chkPrefs.remove("database");
                chkPrefs.remove("user");
                chkPrefs.remove("password");
                chkPrefs.remove("timeout");
            }
            if(!chkMariaDBCache.isSelected()) {
                Preferences chkPrefs = prefs.node("SQL/MariaDB");
                chkPrefs.remove("host");
                chkPrefs.remove("port");
                chkPrefs.remove("database");
                chkPrefs.remove("user");
                chkPrefs.remove("password");
                chkPrefs.remove("timeout");
            }
            // hsqldb has no host, port or timeout. The cached flag itself is kept for every
            // server.
            if(!chkhsqldbCache.isSelected()) {
                Preferences chkPrefs = prefs.node("SQL/hsqldb");
                chkPrefs.remove("directory");
                chkPrefs.remove("database");
                chkPrefs.remove("user");
                chkPrefs.remove("password");
            }
            if(!chkMSSQLServerCache.isSelected()) {
                Preferences chkPrefs = prefs.node("SQL/MSSQLServer");
                chkPrefs.remove("host");
                chkPrefs.remove("port");
                chkPrefs.remove("database");
                chkPrefs.remove("user");
                chkPrefs.remove("password");
                chkPrefs.remove("timeout");
            }

            // JSON settings are saved only after the check succeeds.
            configureJSON();

            // Cleared only after success, so first-run navigation repeats until the check passes.
            prefs.putBoolean("firstTime", false);

            // show() returns at once; btnApplyOnAction then hides this window while the splash
            // stays up.
            GardenSplash splashScreen =
                    new GardenSplash();
            Scene modalScene = new Scene(splashScreen);
            Stage modalDialog = new Stage();
            modalDialog.initStyle(StageStyle.UNDECORATED);
            modalDialog.setScene(modalScene);
            modalDialog.sizeToScene();
            modalDialog.show();
        } else {
            LOGGER.debug("handleApplyForLogin(): service check failed");
            // The body is the text returned by checkTrug.
            Alert alert = new Alert(Alert.AlertType.ERROR,
                    trugReturn,
                    ButtonType.OK);
            alert.setTitle(
                    resources.getString("alert.config.cannotconnect"));
            alert.showAndWait();
        }
    }

    /**
     * copy JSON options into preferences.
     */
    private void configureJSON() {
        // A directory is created and stored only when it differs from the stored one, ignoring
        // case. For example, stored "C:\Data" and typed "c:\data" leaves the stored value
        // unchanged.
        Preferences chkPrefs = prefs.node("JSON");
        if (!chkPrefs.get("dumpDir", "JSONDumpDir")
                .equalsIgnoreCase(txtJSONDumpDir.getText())) {
            File file = new File(txtJSONDumpDir.getText());
            if (!file.isDirectory()) {
                try {
                    Files.createDirectories(file.toPath());
                } catch (IOException e) {
                    LOGGER.catching(Level.ERROR, e);
                }
            }
            chkPrefs.put("dumpDir", txtJSONDumpDir.getText());
        }
        if (!chkPrefs.get("loadDir", "JSONLoadDir")
                .equalsIgnoreCase(txtJSONLoadDir.getText())) {
            File file = new File(txtJSONLoadDir.getText());
            if (!file.isDirectory()) {
                try {
                    Files.createDirectories(file.toPath());
                } catch (IOException e) {
                    LOGGER.catching(Level.ERROR, e);
                }
            }
            chkPrefs.put("loadDir", txtJSONLoadDir.getText());
        }
        // These two are written on every apply.
        chkPrefs.putBoolean("dumpOnExit", chkJsonOnExit.isSelected());
        chkPrefs.putInt("retainDumps", txtJSONRetainDumps.getValue());
    }

    /** handle apply button action event on the plain Config flow.
     */
    private void handleApplyConfig() {
        LOGGER.traceEntry("handleApplyConfig(): login: {}", calledAsLogin);

        // The plain flow leaves licenceAgreed untouched.
        prefs.putBoolean("requireLogin", chkRequireLogin.isSelected());

        if( ! mysqlTab.isDisabled()) {
            Preferences chkPrefs = prefs.node("SQL/MySQL");
            if (chkMySQLUse.isSelected()) {
                prefs.put("selectedTrug", "SQL");
                prefs.node("SQL").put("selectedServer", "MySQL");
            }
            chkPrefs.putBoolean("cached", chkMySQLCache.isSelected());
            // With caching off nothing is written, and earlier stored values stay in place.
            if(chkMySQLCache.isSelected()) {
                chkPrefs.put("host", txtMySQLHost.getText());
                chkPrefs.put("port", txtMySQLPort.getText());
                chkPrefs.put("database", txtMySQLDatabase.getText());
                chkPrefs.put("user", txtMySQLUser.getText());
                chkPrefs.put("password", txtMySQLPassword.getText());
                chkPrefs.putInt("timeout", txtMySQLTimeout.getValue());
            }
        }

        if( ! mariaDBTab.isDisabled()) {
            Preferences chkPrefs = prefs.node("SQL/MariaDB");
            if (chkMariaDBUse.isSelected()) {
                prefs.put("selectedTrug", "SQL");
                prefs.node("SQL").put("selectedServer", "MariaDB");
            }
            chkPrefs.putBoolean("cached", chkMariaDBCache.isSelected());
            if(chkMariaDBCache.isSelected()) {
                chkPrefs.put("host", txtMariaDBHost.getText());
                chkPrefs.put("port", txtMariaDBPort.getText());
                chkPrefs.put("database", txtMariaDBDatabase.getText());
                chkPrefs.put("user", txtMariaDBUser.getText());
                chkPrefs.put("password", txtMariaDBPassword.getText());
                chkPrefs.putInt("timeout", txtMariaDBTimeout.getValue());
            }
        }

        if( ! hsqldbTab.isDisabled()) {
            Preferences chkPrefs = prefs.node("SQL/hsqldb");
            if (chkhsqldbUse.isSelected()) {
                prefs.put("selectedTrug", "SQL");
                prefs.node("SQL").put("selectedServer", "hsqldb");
            }
            chkPrefs.putBoolean("cached", chkhsqldbCache.isSelected());
            if(chkhsqldbCache.isSelected()) {
                chkPrefs.put("directory", txthsqldbDirectory.getText());
                chkPrefs.put("database", txthsqldbDatabase.getText());
                chkPrefs.put("user", txthsqldbUser.getText());
                chkPrefs.put("password", txthsqldbPassword.getText());
            }
            // Here the database is created whether or not hsqldb is chosen for use. createHsqldb
            // still requires enabled buttons and a selected option.
            if( ! checkHSQLDBExists(
                    txthsqldbDirectory.getText(),
                    txthsqldbDatabase.getText())) {
                createHsqldb(txthsqldbDirectory.getText(),
                        txthsqldbDatabase.getText());
            }
        }

        if( ! mssqlserverTab.isDisabled()) {
            Preferences chkPrefs = prefs.node("SQL/MSSQLServer");
            if (chkMSSQLServerUse.isSelected()) {
                prefs.put("selectedTrug", "SQL");
                prefs.node("SQL").put("selectedServer", "MSSQLServer");
            }
            chkPrefs.putBoolean("cached", chkMSSQLServerCache.isSelected());
            if(chkMSSQLServerCache.isSelected()) {
                chkPrefs.put("host", txtMSSQLServerHost.getText());
                chkPrefs.put("instance", txtMSSQLServerInstance.getText());
                chkPrefs.put("port", txtMSSQLServerPort.getText());
                chkPrefs.put("database", txtMSSQLServerDatabase.getText());
                chkPrefs.putBoolean("integratedsecurity",
                        chkMSSQLServerIntegratedSecurity.isSelected());
                chkPrefs.put("user", txtMSSQLServerUser.getText());
                chkPrefs.put("password", txtMSSQLServerPassword.getText());
                chkPrefs.putInt("timeout", txtMSSQLServerTimeout.getValue());
            }
        }

        // No connection check on this flow.
        configureJSON();
    }
}
