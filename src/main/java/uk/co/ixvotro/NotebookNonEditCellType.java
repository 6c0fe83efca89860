package uk.co.ixvotro;

import uk.co.ixvotro.fxbean.INotebookBean;

/**
 * Provides a read only cell view for a generic type.
 *
 * @param <S> the type of the TableView generic type (i.e. S == TableView&lt;S&gt;
 * @param <T> the type of the cell value
 */
public class NotebookNonEditCellType<S extends INotebookBean, T>
        extends NotebookEditCellType<S, T> {

    @Override
    protected boolean mayEdit(final S rowItem, final T item) {
        // Editing is never allowed for this cell type.
        return false;
    }

    @Override
    protected void updateViewMode(final S rowItem, final T item) {
        // The value must not be null, since the text comes from its toString().
        setText(getTextValue(item));
    }

    protected String getTextValue(final T value) {
        return value.toString();
    }

}
