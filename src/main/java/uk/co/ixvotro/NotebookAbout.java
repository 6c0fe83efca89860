package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

/**
 * The About box: the application's title and version, and its licence.
 */
final class NotebookAbout extends AnchorPane {

	/**
	 * Resource bundle for localized UI strings.
	 */
	@FXML
	private ResourceBundle resources;

	/**
	 * Shows the application title and version.
	 */
	@FXML
	private Label lblTitle;

	NotebookAbout() {
		// With the root and controller both this object, the FXML must use fx:root, and resources
		// is injected from the bundle passed here.
		final FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/NotebookAbout.fxml"),
				ResourceBundle.getBundle("notebook"));
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * FXML loader initialization.
	 * 
	 * To be called by FXMLLoader.
	 */
	@FXML
	private void initialize() {
		// app.title is a format pattern whose first placeholder receives the version; a missing
		// key throws MissingResourceException.
		lblTitle.setText(String.format(resources.getString("app.title"), IxvoTro.NOTEBOOK_VERSION));
	}
}
