package uk.co.ixvotro;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.INotebookBean;

/**
 * Listener on the text of the blank last row of an editor's comment table.
 * <p>
 * The comment itself reaches its parent bean through the CommentBean; once text is typed into
 * the blank row, this listener is moved off it and a fresh blank comment row is added at the end
 * of the table.
 *
 * @param <T> the type of notebook item the comments belong to
 */
final class EditorCommentAdder<T extends INotebookBean> implements ChangeListener<String> {

	private static final Logger LOGGER = LogManager.getLogger();

	private final T parent;
	private final TableView<CommentBean> table;

	/**
	 * Constructor.
	 *
	 * @param parent the notebook item the comments belong to
	 * @param table the comments table
	 */
	EditorCommentAdder(final T parent, final TableView<CommentBean> table) {
		this.parent = parent;
		this.table = table;
	}

	@Override
	public void changed(final ObservableValue<? extends String> observable, final String oldValue,
			final String newValue) {
		LOGGER.debug("changed(): old: {}, new: {}", oldValue, newValue);
		// Blank text does not count as a comment, so the row stays the blank row.
		if (newValue == null || newValue.isBlank()) {
			return;
		}
		// Removed first, so further typing in this row adds no more blank rows.
		observable.removeListener(this);
		// The new blank row belongs to the same parent and gets this same listener, so each filled
		// row yields exactly one new blank row.
		final CommentBean newComment = new CommentBean(parent);
		newComment.commentProperty().addListener(this);
		table.getItems().add(newComment);
	}

}
