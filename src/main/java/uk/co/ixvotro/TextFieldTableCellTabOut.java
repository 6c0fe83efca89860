/*
 * Provides a table cell that shows its item as text and, while editing, puts a text field in
 * place, filled through a StringConverter. Pressing Enter commits the converted text, and losing
 * focus fires the same action, so tabbing out commits instead of dropping the edit. updateItem,
 * startEdit and cancelEdit all redraw through updateViewMode.
 */
package uk.co.ixvotro;

import java.time.format.DateTimeParseException;

import javafx.event.ActionEvent;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class TextFieldTableCellTabOut<S, T> extends TableCell<S, T> {

	/**
	 * Used when no converter is given: shows toString, and fromString returns the typed String
	 * unchanged.
	 */
	private static final StringConverter<?> defaultStringConverter = new StringConverter<Object>() {
		@Override
		public String toString(Object t) {
			return t == null ? null : t.toString();
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object fromString(String string) {
			return (Object) string;
		}
	};

	private final StringConverter<T> converter;

	public TextFieldTableCellTabOut() {
		this(null);
	}

	public TextFieldTableCellTabOut(StringConverter<T> converter) {
		if (converter == null) {
			this.converter = (StringConverter<T>) defaultStringConverter;
		} else {
			this.converter = converter;
		}
	}

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		if (item == null || empty) {
			setText(null);
			setGraphic(null);
		} else {

			updateViewMode();

		}
	}

	// this is for begin editable or not
	@Override
	public void startEdit() {
		// Editing starts only when the cell, its table and its column all allow it.
		if (isEditable() && getTableView().isEditable() && getTableColumn().isEditable()) {
			super.startEdit();

			updateViewMode();

		} else {
			return;
		}
	}

	// this is for ending editable.
	@Override
	public void cancelEdit() {
		super.cancelEdit();

		updateViewMode();

	}

	private void updateViewMode() {

		// Empty cells keep what updateItem cleared.
		if (getItem() == null) {
			return;
		}

		// this is for changing editable or not
		setGraphic(null);

		// this is for changing editable or not
		setText(null);

		if (isEditing()) {

			final VBox box = new VBox();
			final TextField field = new TextField();

			final T item = getItem();

			String text = "";
			if (getItem() != null) {
				if (converter == null) {
					text = getItem().toString();
				} else {
					text = converter.toString(getItem());
				}
			}
			field.setText(text);

			// A parse failure commits the original item instead. Example: typing abc with a
			// number-parsing converter throws NumberFormatException, so the old value is kept.
			field.setOnAction(event -> {
				try {
					commitEdit(converter.fromString(field.getText()));
				} catch (DateTimeParseException | NumberFormatException exception) {
					commitEdit(item);
				}
			});

			// A focus change from true to false, as when tabbing away, commits through the action
			// above.
			field.focusedProperty().addListener((observable, oldValue, newValue) -> {
				if (oldValue && !newValue) {
					field.fireEvent(new ActionEvent());
				}
			});

			box.getChildren().add(field);

			setGraphic(box);

			// Selecting the text lets the user overwrite it straight away.
			field.selectAll();
			field.requestFocus();
		} else {
			if (getItem() != null) {
				String text = "";
				if (converter == null) {
					text = getItem().toString();
				} else {
					text = converter.toString(getItem());
				}
				setText(text);
			}
		}
	}

}
