package uk.co.ixvotro;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.function.UnaryOperator;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextFormatter;
import javafx.stage.Popup;

/**
 * Creation of a {@code TextFormatter<String>} which puts a maximum number of characters limit into JavaFX {@code TextField}s and {@code TextArea}s.
 */
final class MaxLengthTextFormatter {
	
	private MaxLengthTextFormatter() {
	}
	
	/**
	 * Returns a {@code TextFormatter<String>} to use with your {@code TextField}s or {@code TextArea}s.
	 * 
	 * @param maximumCharacters The maximum number of characters to allow.
	 * @return a {@code TextFormatter<String>} to use with your {@code TextField}s or {@code TextArea}s
	 */
	static TextFormatter<String> getFormatter(final int maximumCharacters) {
		
		/**
		 * Change operator for this formatter.
		 */
		final UnaryOperator<TextFormatter.Change> changeFilter = change -> {
			// Only content changes are checked; caret and selection moves pass through unchanged.
			if (change.isContentChange()) {
				if (change.getControlNewText().length() > maximumCharacters) {
					final Popup popup = new Popup();
					final ResourceBundle resources = ResourceBundle.getBundle("notebook");
					final String alertText = MessageFormat.format(resources.getString("alert.texttoolong"), maximumCharacters);
					popup.getContent().add(new Label(alertText));
					popup.setAutoHide(true);
					final Node parent = change.getControl();
					// The popup is placed just below the control's bottom-left corner in screen
					// coordinates.
					final Bounds boundsInScreen = parent.localToScreen(parent.getBoundsInLocal());
					popup.show(parent, boundsInScreen.getMinX(), boundsInScreen.getMaxY());
					// Returning null rejects the whole edit, so the field keeps its previous text
					// rather than a truncated version.
					return null;
				}
			}
			return change;
		};
		
		return new TextFormatter<String>(changeFilter);
	}
}
