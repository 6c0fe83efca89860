package uk.co.ixvotro;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A WebView containing the main Help information for a chosen page.
 */
final class NotebookHelp extends AnchorPane {

	/**
	 * Class-level Logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * A WebView containing HTML for displaying Help information.
	 */
	@FXML
	private WebView webView;

	/**
	 * Resource bundle for localized UI strings.
	 */
	@FXML
	private ResourceBundle resources;

	/**
	 * The HTML filename of the Help page.
	 */
	private final String pageId;

	/**
	 * An HTML local anchor within the Help page.
	 */
	private final String anchorId;

	/**
	 * No-parameter constructor uses main page and no anchor.
	 */
	NotebookHelp() {
		this(null, null);
	}

	/**
	 * Constructs a NotebookHelp object.
	 * 
	 * @param pageId     page of Help file to show (without the extension .htm)
	 * @param anchorId   document anchor in the file to show
	 */
	NotebookHelp(final String pageId, final String anchorId) {
		// A null page id falls back to the Main help page.
		this.pageId = pageId == null ? "Main" : pageId;
		this.anchorId = anchorId;

		final FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/NotebookHelp.fxml"),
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
	public void initialize() {
		LOGGER.traceEntry("initialize()");

		final String helpFile = "/helpfiles/" + pageId + ".htm";
		final URL startURL = this.getClass().getResource(helpFile);

		// A missing help resource shows an inline message instead of failing.
		if (startURL == null) {
			LOGGER.debug("cannot find Help page: {}", helpFile);
			webView.getEngine().loadContent("<html><body>Cannot find help page '" + helpFile + "</body></html>");
			return;
		}

		// The anchor is appended as a URL fragment so the page opens at that section.
		final String fullURL = startURL.toString() + ((anchorId == null) ? "" : ("#" + anchorId));
		LOGGER.debug("fullURL: {}", fullURL);

		webView.getEngine().load(fullURL);

		// Deferred because the window does not exist until the pane is shown; sizes default to 800
		// by 1000 when no preference is stored.
		Platform.runLater(() -> {
			final Preferences prefs = Preferences.userNodeForPackage(IxvoTro.class).node("help");

			webView.getScene().getWindow().setHeight(prefs.getDouble("windowHeight", 800));
			webView.getScene().getWindow().setWidth(prefs.getDouble("windowWidth", 1000));
			webView.getScene().getWindow().setOnCloseRequest((event) -> {
				// Loading null and cancelling the worker stop the page before closing; the scene
				// size is then saved for the next Help window.
				webView.getEngine().load(null);
				webView.getEngine().getLoadWorker().cancel();
				prefs.putDouble("windowHeight", webView.getScene().getHeight());
				prefs.putDouble("windowWidth", webView.getScene().getWidth());
			});
		});
	}
}
