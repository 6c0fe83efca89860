package uk.co.ixvotro;

import javafx.scene.control.TableCell;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.INotebookBean;

/**
 * Custom class to style columns differently when editing.
 * 
 * Also allows additional constraints to be put onto each item, requiring that
 * some cells cannot be edited.
 * 
 * @param <S>
 *            Entity class being edited.
 * @param <T>
 *            Entity attribute type of the field being edited.
 */
abstract class NotebookEditCellType<S extends INotebookBean, T> extends TableCell<S, T> {

	/**
	 * Class-level Logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected void updateItem(final T pItem, final boolean pEmpty) {
		super.updateItem(pItem, pEmpty);

		// Empty cells and null values are blanked here and never reach updateViewMode, so a
		// subclass editor is not built for a null item by this path.
		if (pEmpty || pItem == null) {
			setGraphic(null);
			setText(null);
		} else {
			updateViewMode(getRowItem(), getItem());
		}
	}

	@Override
	public void startEdit() {
		super.startEdit();
		updateViewMode(getRowItem(), getItem());
	}

	@Override
	public void cancelEdit() {
		super.cancelEdit();
		updateViewMode(getRowItem(), getItem());
	}

	@SuppressWarnings("unchecked")
	private S getRowItem() {
		// The row item is the table's selected row rather than this cell's own row, so it is
		// correct only while the edited row is the selected one.
		return (S) getTableView().getSelectionModel().getSelectedItem();
	}

	/**
	 * Update the cell graphic depending on edit mode.
	 * 
	 * Subclasses to actually implement this.
	 * 
	 * @param pRowItem The bean holding this entity.
	 * @param pItem    The entity attribute value.
	 */
	abstract void updateViewMode(final S pRowItem, final T pItem);

	/**
	 * Whether a cell is permitted to be edited.
	 * 
	 * Defaults to true. Subclasses may override this.
	 * 
	 * @param pRowItem The bean holding this entity, to be edited.
	 * @param pItem    The entity attribute value.
	 * @return boolean defining whether the cell may be edited
	 */
	protected boolean mayEdit(final S pRowItem, final T pItem) {
		return true;
	}

	/**
	 * What action to take before committing the new value of an existing entity.
	 * 
	 * May stop committing, e.g. because a duplicate name exists.
	 * 
	 * @param pRowItem The bean holding this entity.
	 * @param pItem    The entity attribute value.
	 * @return whether to continue with committing
	 */
	protected boolean onActionPreCommit(final S pRowItem, final T pItem) {
		return true;
	}

	/**
	 * What action to take after committing the new value of an existing entity.
	 * 
	 * @param pRowItem The bean holding this entity.
	 * @param pItem    The entity attribute value.
	 */
	protected void onActionPostCommit(final S pRowItem, final T pItem) {
		// To be filled in by subclasses where necessary
	}
}
