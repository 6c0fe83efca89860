/*
 * Shows a modal error alert with the throwable's localized message, kept above other windows, and
 * exits the JavaFX platform once the user dismisses it.
 */
package uk.co.ixvotro;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

final class PanicHandler {

    private PanicHandler() {
    }

    static void panic(final Throwable th) {
        final Alert dialog = new Alert(
                Alert.AlertType.ERROR, th.getLocalizedMessage(), ButtonType.OK);
        final Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.setAlwaysOnTop(true);
        dialog.showAndWait();
        // Runs only after showAndWait returns, when the dialog has been closed.
        Platform.exit();
    }

}
