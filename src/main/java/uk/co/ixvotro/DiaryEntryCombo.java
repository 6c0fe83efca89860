package uk.co.ixvotro;

import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the editable drop-downs used in the diary editors and catalogues.
 * <p>
 * The converter shows each item through {@link #getName(Object)}. Text typed into the editor
 * selects the item of that name, or, if there is none, is passed to {@link #newItem(String)}
 * and the result is added to the list.
 *
 * @param <T> the type of the items in the list
 */
public abstract class DiaryEntryCombo<T> extends ComboBox<T> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The value the combo was opened with; null if there was none.
	 * Subclasses set it after choosing the initial value.
	 */
	T currentValue = null;

	/**
	 * If set, empty text keeps the current value instead of clearing it.
	 */
	private boolean mandatory = false;

	/**
	 * Constructor.
	 */
	DiaryEntryCombo() {
		super();
		setConverter(new StringConverter<T>() {
			@Override
			public String toString(final T item) {
				return getName(item);
			}

			@Override
			public T fromString(final String text) {
				LOGGER.debug("fromString(): text: {}", text);
				if (text == null || text.isBlank()) {
					// With mandatory set, clearing the text keeps currentValue, which stays null
					// until a subclass sets it.
					return mandatory ? currentValue : null;
				}
				for (final T item : getItems()) {
					// The match ignores case, so typing "rose" selects an item named "Rose"
					// instead of making a new one; the first match in list order wins.
					if (text.equalsIgnoreCase(getName(item))) {
						return item;
					}
				}
				// If newItem gives null, nothing is added and the value becomes null.
				final T item = newItem(text);
				if (item != null) {
					getItems().add(item);
				}
				return item;
			}
		});
	}

	/**
	 * Mark a value as mandatory.
	 *
	 * @param mandatory true if a value must be given
	 */
	void setMandatory(final boolean mandatory) {
		this.mandatory = mandatory;
	}

	/**
	 * Get the text to show for an item.
	 *
	 * @param item the item, may be null
	 * @return the text to show, "" for null
	 */
	abstract String getName(T item);

	/**
	 * Create an item from text typed into the combo.
	 *
	 * @param name the text typed
	 * @return the new item, or null if none was made
	 */
	abstract T newItem(String name);

}
