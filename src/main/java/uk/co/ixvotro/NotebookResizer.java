/*
 * Builds column-resize callbacks for a TableView or a TreeTableView that keep the last visible
 * leaf column filling whatever width the other columns leave. Each using call creates a helper
 * object that listens to the view's property map to capture a content width, then returns a
 * callback that checks it is handling the same view and hands the work to doResize. doResize
 * either sizes the last column to the remaining width, when the view itself resized or the last
 * column was dragged, or applies a clamped delta to the dragged column and offsets the last
 * column.
 */
package uk.co.ixvotro;

import java.util.List;

import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ResizeFeaturesBase;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTableView;
import javafx.util.Callback;

final class NotebookResizer {

    private NotebookResizer() {
    }

    /**
     * Each call builds a new helper, so every view passed in gets its own listener and its own
     * captured content width.
     */
    static final Callback<TreeTableView.ResizeFeatures, Boolean> using(final TreeTableView ttv) {
        final TreeTableNotebookResizer ttnr = new TreeTableNotebookResizer(ttv);
        return ttnr.getResizer();
    }

    static final Callback<TableView.ResizeFeatures, Boolean> using(final TableView tv) {
        final TableNotebookResizer tnr = new TableNotebookResizer(tv);
        return tnr.getResizer();
    }

    private static class TreeTableNotebookResizer {

        /**
         * Stays zero until the listener sees a Number under the key "TableView.contentWidth"; the
         * resize callback treats zero or less as not yet known.
         */
        private double contentWidth;
        private final TreeTableView table;

        TreeTableNotebookResizer(final TreeTableView ttv) {
            // A removal reports a null added value, which fails the instanceof check, so only
            // additions update the width.
            ttv.getProperties().addListener((final MapChangeListener.Change<?, ?> change) -> {
                if (change.wasAdded() && "TableView.contentWidth".equals(change.getKey())) {
                    if (change.getValueAdded() instanceof Number) {
                        contentWidth = (Double) change.getValueAdded();
                    }
                }
            });
            table = ttv;
        }

        private Callback<TreeTableView.ResizeFeatures, Boolean> getResizer() {
            return (final TreeTableView.ResizeFeatures features) -> {
                final TreeTableView ttv = features.getTable();
                // The callback is bound to the view given to the constructor; handing it features
                // from any other view throws IllegalStateException.
                if (ttv != table) {
                    throw new IllegalStateException(
                            "NotebookResizer: initial table not equal called table: "
                            + table + ", " + ttv);
                }
                final ObservableList<? extends TableColumnBase<?, ?>> cols = ttv.getVisibleLeafColumns();
                // With no captured content width, the view's overall width stands in for it.
                if (contentWidth <= 0) {
                    // we have no previous value so we request the current width
                    final double width = ttv.getWidth();
                    return doResize(features, cols, width);
                } else {
                    return doResize(features, cols, contentWidth);
                }
            };
        }
    }

    private static class TableNotebookResizer {

        private double contentWidth;
        private final TableView table;

        TableNotebookResizer(final TableView tv) {
            // Unlike the tree-table listener, any Number added to this view's property map, under
            // any key, is taken as the content width.
            tv.getProperties().addListener((final MapChangeListener.Change<?, ?> change) -> {
                if (change.getValueAdded() instanceof Number) {
                    contentWidth = (Double) change.getValueAdded();
                }
            });
            table = tv;
        }

        private Callback<TableView.ResizeFeatures, Boolean> getResizer() {
            return (final TableView.ResizeFeatures features) -> {
                final TableView tv = features.getTable();
                if (tv != table) {
                    throw new IllegalStateException(
                            "NotebookResizer: initial table not equal called table: "
                            + table + ", " + tv);
                }
                final ObservableList<? extends TableColumnBase<?, ?>> cols = tv.getVisibleLeafColumns();
                if (contentWidth <= 0) {
                    // we have no previous value so we request the current width
                    final double width = tv.getWidth();
                    return doResize(features, cols, width);
                } else {
                    return doResize(features, cols, contentWidth);
                }
            };
        }
    }

    /**
     * Returns false only when the columns before the last already take more than the content
     * width; every other path returns true. At least one visible leaf column is needed, since
     * cols.get(0) and the last-column lookup throw on an empty list.
     */
    private static boolean doResize(
            final ResizeFeaturesBase<?> features,
            final List<? extends TableColumnBase<?, ?>> cols,
            final double contentWidth) {
        final TableColumnBase<?, ?> resizingColumn = features.getColumn();
        double delta = features.getDelta();

        final TableColumnBase<?, ?> visibleLeafColumn = cols.get(0);
        final int lastVisibleIx = cols.size() - 1;
        final TableColumnBase<?, ?> lastCol = cols.get(lastVisibleIx);

        // check which column was modified (or table was resized, in which case
        // we don't have a modified column)
        if ((features.getColumn() == null) || (features.getColumn() == lastCol)) {
            // all we do in this case is to make the last column match the table
            // view's width.
            double treeWidth = contentWidth;
            // Example: a content width of 500 with earlier columns of 100 and 150 leaves 250 for
            // the last column; if they summed to 520, the last column gets -20 and false is
            // returned.
            for (int i = 0; i < lastVisibleIx; i++) {
                treeWidth -= cols.get(i).getWidth();
            }
            lastCol.setPrefWidth(treeWidth);
            if (treeWidth < 0) {
                // not enough room to display all the columns
                return false;
            }
        } else {
            // resize the modified column and compensate with the last column
            // stop here if the column is not resizable
            if (!resizingColumn.isResizable()) {
                // A non-resizable column keeps its width, and the resize still counts as handled.
                return true;
            }
            // work out the new widths
            double colWidth = resizingColumn.getWidth();
            // The delta is clamped in this order: the width stays at least 10, then at least the
            // min width, then at most the max width. Example: width 40 and delta -35 gives 5, so
            // delta becomes -30; with a min width of 20 it then becomes -20, ending at 20.
            if (colWidth + delta < 10.0D) {
                delta = 10.0D - colWidth;
            }

            if (colWidth + delta < resizingColumn.getMinWidth()) {
                delta = resizingColumn.getMinWidth() - colWidth;
            }

            if ((colWidth + delta) > resizingColumn.getMaxWidth()) {
                delta = resizingColumn.getMaxWidth() - colWidth;
            }

            resizingColumn.setPrefWidth(resizingColumn.getWidth() + delta);
            // The last column moves by the opposite of features.getDelta(), the value from before
            // the clamping above.
            lastCol.setPrefWidth(lastCol.getWidth() - features.getDelta());
        }

        return true;
    }

}
