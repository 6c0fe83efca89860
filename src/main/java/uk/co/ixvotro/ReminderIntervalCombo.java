package uk.co.ixvotro;

import java.util.ResourceBundle;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.spi.ReminderIntervalType;

/**
 * Combo-box for repeat interval.
 *
 */
public final class ReminderIntervalCombo extends ComboBox<ReminderIntervalType> {

	/** The Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The ResourceBundle. */
	private ResourceBundle resources;

	/**
	 * Used by FXML. Display names use a null bundle until setResources() is called, as
	 * ReminderEditor does in initialize().
	 */
	public ReminderIntervalCombo() {
		this(null, null);
	}

	/**
	 * Constructor
	 *
	 * @param resources
	 *            the ResourceBundle to use
	 */
	public ReminderIntervalCombo(final ResourceBundle resources) {
		this(resources, null);
	}

	/**
	 * Constructor
	 *
	 * @param resources
	 *            the ResourceBundle to use
	 * @param currentValue
	 *            the item to select
	 */
	public ReminderIntervalCombo(final ResourceBundle resources,
	    final ReminderIntervalType currentValue) {
		super();
		LOGGER.debug("RepeatIntervalCombo: constructor: currVal: {}",
				currentValue);
		// The cells and converter read the bundle through getResources() each time, so a later
		// setResources() applies to everything rendered afterwards.
		this.resources = resources;
		// Add each repeat interval
		getItems().addAll(ReminderIntervalType.values());
		// Set the cell factory to show the display name
		setCellFactory(new Callback<ListView<ReminderIntervalType>, ListCell<ReminderIntervalType>>() {
			@Override
			public ListCell<ReminderIntervalType> call(
					final ListView<ReminderIntervalType> param) {
				return new ListCell<ReminderIntervalType>() {
					@Override
					protected void updateItem(
							final ReminderIntervalType item,
							final boolean empty) {
						super.updateItem(item, empty);
						// Cells are reused, so any earlier graphic is cleared.
						setGraphic(null);
						// Empty or null cells must have their text cleared, or a reused cell would
						// keep showing its previous item.
						if (item == null || empty) {
							setText(null);
						} else {
							setText(item
									.getDisplayName(getResources()));
						}
					}
				};
			}
		});
		// Set converter so we can parse input to the control
		setConverter(new StringConverter<ReminderIntervalType>() {
			@Override
			public String toString(final ReminderIntervalType object) {
				if (object == null) {
					return null;
				}
				return object.getDisplayName(getResources());
			}

			@Override
			public ReminderIntervalType fromString(final String string) {
				// Blank input clears the selection rather than failing.
				if (string == null || string.isBlank()) {
					return null;
				}
				// Look for enum by name, code or display name
				for (final ReminderIntervalType riType : ReminderIntervalType
						.values()) {
					// For each constant, the name, then the code, then the display name is tried,
					// all ignoring case. The first constant that matches any of them wins, and
					// text matching none gives null.
					if (riType.name().equalsIgnoreCase(string)) {
						return riType;
					}
					if (riType.code().equalsIgnoreCase(string)) {
						return riType;
					}
					if (riType.getDisplayName(getResources())
							.equalsIgnoreCase(string)) {
						return riType;
					}
				}
				// Lookup failed
				return null;
			}
		});
		// A null current value leaves the combo empty.
		if (currentValue != null) {
			// Select existing item if we can find it
			for (final ReminderIntervalType item : getItems()) {
				LOGGER.debug("RepeatIntervalCombo: constructor: "
						+ "initial selection loop: for: {}", item);
				// Enum constants are unique, so identity comparison is enough, and every constant
				// is in the list.
				if (item == currentValue) {
					setValue(item);
					break;
				}
			}
		}
	}

	/**
	 * Getter for resources
	 *
	 * @return the ResourceBundle
	 */
	private ResourceBundle getResources() {
		return resources;
	}

	/**
	 * Setter for resources
	 *
	 * @param resources
	 *            the ResourceBundle to use
	 */
	void setResources(final ResourceBundle resources) {
		this.resources = resources;
	}

}
