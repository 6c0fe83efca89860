package uk.co.ixvotro;

import java.util.ResourceBundle;

import javafx.scene.control.TreeTableCell;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.INotebookBean;

/**
 * An individual cell of a comments table view in an editor.
 */
final class EditorCommentTreeTableCell<
        T extends INotebookBean> extends TreeTableCell<T, T> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shares CommentCellImpl with EditorCommentTableCell, so both cell kinds render and edit
     * comments the same way.
     */
    private final CommentCellImpl trueCell;

    private double cellHeight;

    /**
     * Construct a cell of the Comments {@code TableView}.
     *
     * @param resources the Notebook application resources
     */
    EditorCommentTreeTableCell(final ResourceBundle resources) {

        this.trueCell = new CommentCellImpl(resources);
    }

    /**
     * Update the current cell with the comments from the current panel's
     * {@code NotebookBean}.
     *
     * @param item the {@code NotebookBean} with the comments to display
     * @param empty whether the cell is empty or not
     */
    @SuppressWarnings({"OverridableMethodCallInConstructor", "override.receiver"
    })
    @Override
    protected void updateItem(
            final T item, final boolean empty) {

        // Unlike the table cell, the superclass is updated before logging; the order matters for
        // state only, not for the trace.
        super.updateItem(item, empty);
        LOGGER.traceEntry("updateItem(): item:{}", item);
        if ((item == null) || empty) {
            this.setText(null);
            this.setGraphic(null);
        } else {
            // The current height is kept so cancelEdit can restore the row size after an editor
            // has enlarged it.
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
        // Must run before updateViewMode so the delegate builds the editing view.
        super.startEdit();
        cellHeight = this.getHeight();
        trueCell.setParent(this.getItem());
        trueCell.updateViewMode(this, this.getItem().getComments());
    }

    /**
     * Cancel edit mode for the cell.
     */
    @SuppressWarnings("override.receiver")
    @Override
    public void cancelEdit() {
        super.cancelEdit();
        if (this.getItem() != null)
            trueCell.updateViewMode(this, this.getItem().getComments());
        // Restores the height saved before editing so a cancelled edit does not leave the row
        // stretched.
        this.setPrefHeight(cellHeight);
    }
}
