package uk.co.ixvotro;

import java.util.ResourceBundle;

import javafx.scene.control.TreeTableCell;

import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * For the {@code TreeTableCell} the {@code CroppingPlanCat} is using in its catalogue view.
 * The cell wraps an instance of {@code CommentCellImpl} to realise the behaviour of a
 * comment cell. The wrapper remembers the cell height across {@code startEdit()} and {@code cancelEdit()}.
 *
 */
final class CroppingPlanTreeCommentCell extends TreeTableCell<CroppingPlanTreeBean, CroppingPlanTreeBean> {

    private final CommentCellImpl trueCell;

    private double cellHeight;

    CroppingPlanTreeCommentCell(final ResourceBundle resources) {
        trueCell = new CommentCellImpl(resources);
    }

    @Override
    protected void updateItem(CroppingPlanTreeBean cpbean, boolean empty) {
        super.updateItem(cpbean, empty);

        if ((cpbean == null) || empty) {
            setText(null);
            setGraphic(null);
        }
        else {
            // Year rows have no plan to attach comments to, so editing is switched off for them.
            // It is switched back on when the cell is reused for a plan row.
            setEditable(cpbean.getNodeType() != NotebookEntryType.UNKNOWN);
            // Height is recorded before the comment view replaces the content, so it can be
            // restored after an edit is abandoned.
            cellHeight = getHeight();
            trueCell.setParent(cpbean.getItem());
            trueCell.updateViewMode(this, cpbean.getComments());
        }
    }

    @Override
    public void startEdit() {
        super.startEdit();

        cellHeight = getHeight();
        // Assumes the cell holds a plan row; a year row here would pass a null parent.
        trueCell.setParent(getItem().getItem());
        trueCell.updateViewMode(this, getItem().getComments());
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();

        if (getItem() != null)
            trueCell.updateViewMode(this, getItem().getComments());
        // Restores the height seen before editing, which the edit view may have changed.
        setPrefHeight(cellHeight);
    }

}
