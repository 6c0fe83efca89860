/*
 * Shows a comment's date in the short localized format. While editing, it swaps in a DatePicker
 * whose future days are disabled. updateItem, startEdit and cancelEdit each call
 * dateUpdateViewMode, which rebuilds the text or graphic from the current item. A picked date is
 * normalised and written to the bean, and then the edit is committed.
 */
package uk.co.ixvotro;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ResourceBundle;

import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.layout.VBox;

import uk.co.ixvotro.fxbean.CommentBean;

final class EditorCommentDateTableCell extends TableCell<CommentBean, CommentBean>
{
	private final ResourceBundle resources;

	EditorCommentDateTableCell(final ResourceBundle resIn)
	{
		super();

		resources = resIn;
	}

	@Override
	protected void updateItem(final CommentBean item, final boolean empty)
	{
		super.updateItem(item, empty);

		if (item == null || empty)
		{
			setText(null);
			setGraphic(null);
		} else
		{
			dateUpdateViewMode();
		}
	}

	@Override
	public void startEdit()
	{
		super.startEdit();
		dateUpdateViewMode();
	}

	@Override
	public void cancelEdit()
	{
		super.cancelEdit();
		dateUpdateViewMode();
	}

	private void dateUpdateViewMode()
	{
		if (getItem() == null)
		{
			return;
		}

		setGraphic(null);
		setText(null);

		// Editability follows whether the item's get() result is present, and it is recomputed on
		// every refresh.
		setEditable(getItem().get().isPresent());

		if (isEditing())
		{
			final VBox dateBox = new VBox();

			final LocalDate initialDate = getItem().getDate();

			final DatePicker dateEditor = new DatePicker(getItem().getDate());

			/*
			 * disable future dates
			 */
			dateEditor.setDayCellFactory(datePicker -> new DateCell()
			{
				@Override
				public void updateItem(final LocalDate item, final boolean empty)
				{
					super.updateItem(item, empty);

					if (empty || item == null)
					{
						setText(null);
						setGraphic(null);
					} else
					{
						// Disabling later days stops them being clicked; a typed future date is
						// still caught in the action handler.
						if (item.isAfter(LocalDate.now()))
						{
							setDisable(true);
						}
					}
				}
			});

			dateEditor.setOnAction(event ->
			{
				// Clearing the editor text leaves a null value, which is put back to the date the
				// edit began with.
				if (dateEditor.getValue() == null)
				{
					/* restore original */
					dateEditor.setValue(initialDate);
				} else
				{
					LocalDate value = dateEditor.getValue();

					/*
					 * years below 100 are taken as 2000 onwards
					 */
					if (value.getYear() < 100)
					{
						// Two-digit years are shifted forward, so a typed year 24 becomes 2024.
						value = value.plusYears(2000l);
					}

					/*
					 * can't accept a date later than today,
					 * so restore the original date
					 */
					if (value.isAfter(LocalDate.now()))
					{
						// A future date, including one produced by the year shift, falls back to
						// the original date.
						value = initialDate;
					}

					getItem().setDate(value);
				}

				// Commits even when the date was restored, so the cell always leaves edit mode
				// with the bean passed to the column's commit handler.
				commitEdit(getItem());
			});

			dateBox.getChildren().add(dateEditor);

			setGraphic(dateBox);
		} else
		{
			if (getItem() != null)
			{
				setText(getItem().getDate().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));
			}
		}
	}
}
