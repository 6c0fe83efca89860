/*
 * Shows the comments of a review tree row by delegating to a CommentCellImpl built from the
 * resource bundle. updateItem, startEdit and cancelEdit each have the delegate redraw in view mode
 * with the row's comments. updateItem and startEdit first point the delegate at the row's item.
 * The cell height is recorded on update and on edit start so that cancelEdit can restore it as the
 * preferred height.
 */
package uk.co.ixvotro;

import java.util.ResourceBundle;

import javafx.scene.control.TreeTableCell;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * TableCell proxy for inclusion in TreeTableView.
 */
class ReviewTreeCommentCell extends TreeTableCell<ReviewTreeBean, ReviewTreeBean> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final CommentCellImpl trueCell;
    private double cellHeight;

    /**
     * Make sure to pass the resource bundle.
     * @param resources the resource bundle
     */
    ReviewTreeCommentCell(final ResourceBundle resources) {
        super();

        this.trueCell = new CommentCellImpl(resources);
    }

    /**
     * Method to handle updating this cell.
     * {@inheritDoc}
     */
    @Override
    protected void updateItem(final ReviewTreeBean item, final boolean empty) {
        LOGGER.debug("updateItem(): item: {}, empty: {}", item, empty);
        super.updateItem(item, empty);

        if ((item != null) && !empty) {
            LOGGER.debug("item: nodeType: {}", item.getNodeType());
            // Rows whose node type is UNKNOWN cannot be edited.
            this.setEditable(item.getNodeType() != NotebookEntryType.UNKNOWN);
            this.cellHeight = this.getHeight();
            this.trueCell.setParent(item.getItem());
            this.trueCell.updateViewMode(this, item.getComments());
        } else {
            // Reused cells that become empty are cleared so they show no stale comments.
            this.setText(null);
            this.setGraphic(null);
        }
    }

    /**
     * beginEdit: {@inheritDoc}
     */
    @Override
    public void startEdit() {
        super.startEdit();
        this.cellHeight = this.getHeight();
        this.trueCell.setParent(this.getItem().getItem());
        this.trueCell.updateViewMode(this, this.getItem().getComments());
    }

    /**
     * cancelEdit: {@inheritDoc}
     */
    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // The item can be null when the cell was emptied during the edit, so only a present item
        // is redrawn.
        if (this.getItem() != null)
            this.trueCell.updateViewMode(this, this.getItem().getComments());
        // Restores the height captured at the last update or edit start.
        this.setPrefHeight(this.cellHeight);
    }
}
