package uk.co.ixvotro;

import java.util.ResourceBundle;

import javafx.scene.control.TableCell;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.INotebookBean;

/**
 * An individual cell of a comments table view in an editor.
 */
final class EditorCommentTableCell<
        T extends INotebookBean> extends TableCell<T, T> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * All rendering and editing is delegated to this shared implementation, so the table cell only
     * tracks the item and the height.
     */
    private final CommentCellImpl trueCell;

    /**
     * Height captured before editing starts, so cancelEdit can restore the row to its pre-edit
     * size.
     */
    private double cellHeight;

    /**
     * Construct a cell of the Comments {@code TableView}.
     *
     * @param resources the Notebook application resources
     */
    EditorCommentTableCell(final ResourceBundle resources) {

        this.trueCell = new CommentCellImpl(resources);
    }

    /**
     * Update the current cell with the comments from the current panel's
     * {@code NotebookBean}.
     *
     * @param item the {@code NotebookBean} with the comments to display
     * @param empty whether the cell is empty or not
     */
    @Override
    @SuppressWarnings({"OverridableMethodCallInConstructor", "override.receiver"
    })
    protected void updateItem(
            final T item, final boolean empty) {

        LOGGER.traceEntry("updateItem(): item:{}", item);

        // The superclass must run first so isEditing, getItem and the empty flag are current
        // before the view is rebuilt.
        super.updateItem(item, empty);
        if ((item == null) || empty) {
            this.setText(null);
            this.setGraphic(null);
        } else {
            // Recorded on every refresh, so the saved height is the last non-empty layout of this
            // cell.
            cellHeight = this.getHeight();
            trueCell.setParent(item);
            trueCell.updateViewMode(this, item.getComments());
        }
    }

    /**
     * Switch to edit mode for the cell.
     */
    @SuppressWarnings("override.receiver")
    @Override
    public void startEdit() {
        LOGGER.traceEntry("startEdit()");

        // Must precede updateViewMode so the delegate sees the cell as editing and builds the
        // editor rather than the text view.
        super.startEdit();
        cellHeight = this.getHeight();
        // The parent is set again because a reused cell may now hold a different item than at the
        // last updateItem.
        trueCell.setParent(this.getItem());
        trueCell.updateViewMode(this, this.getItem().getComments());
    }

    /**
     * Cancel edit mode for the cell.
     */
    @SuppressWarnings("override.receiver")
    @Override
    public void cancelEdit() {
        LOGGER.traceEntry("cancelEdit()");

        super.cancelEdit();
        if (this.getItem() != null)
            trueCell.updateViewMode(this, this.getItem().getComments());
        // The editor may have grown the row; putting back the saved height keeps the view-mode row
        // from staying enlarged.
        this.setPrefHeight(cellHeight);
    }
}
