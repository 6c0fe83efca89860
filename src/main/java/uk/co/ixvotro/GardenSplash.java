/*
 * Shows a splash pane with an image and a wait cursor while a background Task preloads catalogue
 * data, then builds the main window and swaps it in. The constructor loads the FXML with this
 * object as both root and controller, and that load runs initialize. Initialize prepares the fade
 * and starts the loading thread. When the task succeeds, showMain builds the main stage and plays
 * the fade, and the fade's finish handler shows that stage and hides the splash window. The
 * fadeOut field is shared between the two steps, so initialize must run before showMain.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import uk.co.ixvotro.fxbean.GroundworkActivityBean;
import uk.co.ixvotro.fxbean.HusbandryClassBean;
import uk.co.ixvotro.fxbean.LocationBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;
import uk.co.ixvotro.fxbean.RetailerBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * The splash screen for {@link IxvoTro}.
 * <p>
 * Displays an image and starts a task for loading.
 */
final class GardenSplash extends AnchorPane {

    @FXML
    private ImageView splashImage;

    private FadeTransition fadeOut;

    @FXML
    private ResourceBundle resources;

    GardenSplash() {
        FXMLLoader loader = new FXMLLoader(
                getClass().getResource("/fxml/GardenSplash.fxml"),
                ResourceBundle.getBundle("notebook"));
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException x) {
            throw new RuntimeException(x);
        }
    }

    @FXML
    public void initialize() {
        setCursor(Cursor.WAIT);
        // The splash image is resolved relative to the IxvoTro class, so it must sit at the
        // classpath root.
        splashImage.setImage(new Image(IxvoTro.class.getResource("/Splash.png").toExternalForm()));
        // Dims the image from full opacity to 0.2 over one second, once. It is only played after
        // the main stage has been built.
        fadeOut = new FadeTransition(Duration.seconds(1), splashImage);
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.2);
        fadeOut.setCycleCount(1);

        Task<Void> loadDataTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Runs on the worker thread. The extra one-second sleep keeps the splash on screen
                // for at least that long after loading finishes.
                loadStuff();
                Thread.sleep(1000);
                return null;
            }
        };
        // A Task's success handler runs on the JavaFX application thread, which is what allows
        // showMain to create and show a Stage.
        loadDataTask.setOnSucceeded(event -> showMain());
        new Thread(loadDataTask).start();
    }

    private void loadStuff() {
        try {
            PlantSpeciesBean.forceLoad();
            PlantVarietyBean.forceLoad();
            HusbandryClassBean.fetchAll();
            GroundworkActivityBean.fetchAll();
            RetailerBean.fetchAll();
            LocationBean.fetchAll();
        } catch (GNDBException x) {
            // This runs on the worker thread, so the panic is handed to the FX thread. The
            // exception is not rethrown, so the task still ends normally and showMain still runs.
            Platform.runLater(() -> PanicHandler.panic(x));
        }
    }

    private void showMain() {
        Parent top = null;
        try {
            top = FXMLLoader.load(
                    getClass().getResource("/fxml/Top.fxml"),
                    resources);
        } catch (IOException x) {
            Platform.runLater(() -> PanicHandler.panic(x));
        }

        Scene scene = new Scene(top);
        Stage primaryStage = new Stage();
        primaryStage.getIcons().add(new Image(IxvoTro.class.getResource("/Icon16.png").toExternalForm()));
        primaryStage.getIcons().add(new Image(IxvoTro.class.getResource("/Icon32.png").toExternalForm()));
        primaryStage.getIcons().add(new Image(IxvoTro.class.getResource("/Icon64.png").toExternalForm()));
        // The app.title string is a format pattern, and the version constant is substituted into
        // it.
        primaryStage.setTitle(String.format(resources.getString("app.title"), IxvoTro.NOTEBOOK_VERSION));
        primaryStage.setScene(scene);

        // The window size is kept per user in the preferences node of the IxvoTro package,
        // with 1000 by 800 used on first run.
        Preferences pref = Preferences.userNodeForPackage(IxvoTro.class);
        // Stored sizes are read from the user preferences. The defaults, a height of 800 and a
        // width of 1000, apply only when nothing has been stored yet.
        primaryStage.setHeight(pref.getDouble("windowHeight", 800.0d));
        primaryStage.setWidth(pref.getDouble("windowWidth", 1000.0d));
        // Sizes are written back only on a close request, so the next launch reopens at the size
        // the window had when it was closed.
        primaryStage.setOnCloseRequest((WindowEvent event) -> {
            pref.putDouble("windowHeight", primaryStage.getHeight());
            pref.putDouble("windowWidth", primaryStage.getWidth());
        });

        // The main stage appears only after the dimming finishes, and the splash window is hidden
        // after that. getScene() needs this pane to be in a scene that is shown in a window.
        fadeOut.setOnFinished(event -> {
            primaryStage.show();
            setCursor(Cursor.DEFAULT);
            getScene().getWindow().hide();
        });
        fadeOut.play();
    }

}
