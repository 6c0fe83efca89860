/*
 * Renders and edits a tree row's comments by passing the work to a CommentCellImpl, telling it
 * each time which category or product bean owns the comments. Updates and edit start both record
 * the current cell height and redraw the comments. Cancelling an edit redraws them and restores
 * the recorded height.
 */
package uk.co.ixvotro;

import java.util.ResourceBundle;

import javafx.scene.control.TreeTableCell;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class ProductTreeCommentCell extends TreeTableCell<ProductTreeBean, ProductTreeBean> {
	private static final Logger LOGGER = LogManager.getLogger();
	private final CommentCellImpl trueCell;
	/**
	 * Height taken at the last update or edit start; cancelEdit restores it after redrawing.
	 */
	private double cellHeight;

	ProductTreeCommentCell(final ResourceBundle newResources) {
		super();
		trueCell = new CommentCellImpl(newResources);
	}

	@Override
	protected void updateItem(final ProductTreeBean item, final boolean empty) {
		LOGGER.traceEntry("updateItem(): item:{}", item);
		super.updateItem(item, empty);
		// Reused cells are cleared for empty rows so they do not keep showing a previous row's
		// comments.
		if (item != null && !empty) {
			cellHeight = getHeight();
			trueCell.setParent(item.getItem());
			trueCell.updateViewMode(this, item.getComments());
		} else {
			setText(null);
			setGraphic(null);
		}
	}

	@Override
	public void startEdit() {
		LOGGER.traceEntry("startEdit()");
		super.startEdit();
		cellHeight = getHeight();
		// Assumes editing starts only on a filled row, since getItem() is dereferenced without a
		// check.
		trueCell.setParent(getItem().getItem());
		trueCell.updateViewMode(this, getItem().getComments());
	}

	@Override
	public void cancelEdit() {
		LOGGER.traceEntry("cancelEdit()");
		super.cancelEdit();
		if (getItem() != null)
			trueCell.updateViewMode(this, getItem().getComments());
		setPrefHeight(cellHeight);
	}
}
