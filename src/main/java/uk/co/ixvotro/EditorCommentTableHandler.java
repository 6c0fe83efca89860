package uk.co.ixvotro;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.text.Text;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.INotebookBean;

/**
 * Handle the construction of the comments table at the end of an editor window.
 *
 * @param <T> the type of notebook item for which the comments are being
 * constructed
 * @param resources the Notebook application resources
 */
record EditorCommentTableHandler<T extends INotebookBean>(
        ResourceBundle resources) {

    /**
     * Construct the comment table at the bottom of an edit panel for a garden
     * notebook object.
     *
     * @param table the comments {@code TableView}
     * @param dateColumn the {@code TableColumn} for the comment date
     * @param textColumn the {@code TableColumn} for the comment text
     * @param notebookBean the notebook object's {@code NotebookBean} implementation
     */
    void constructCommentTable(final TableView<CommentBean> table,
            final TableColumn<CommentBean, CommentBean> dateColumn,
            final TableColumn<CommentBean, String> textColumn,
            final T notebookBean) {

        // Tell the table where to get the values from for each cell 
        dateColumn.setCellValueFactory(cdf
                -> new SimpleObjectProperty(cdf.getValue()));
        // The date column's value is the whole CommentBean, not just its date, so the date cell
        // can reach the comment it belongs to.
        dateColumn.setCellFactory(cell -> new EditorCommentDateTableCell(
                resources));
        textColumn.setCellValueFactory(cdf -> cdf.getValue().commentProperty());
        textColumn.setCellFactory(cell -> new EditorCommentTextTableCell(
                resources));

        // Fill the entire column width available to the table
        table.setColumnResizePolicy(NotebookResizer.using(table));

        // Existing comments come first; the blank entry added below is always the last row.
        table.getItems().setAll(notebookBean.getComments());

        // A blank comment acts as the entry row; the adder listens on its text so that typing into
        // it creates a real comment.
        final CommentBean newComment = new CommentBean(notebookBean);
        final EditorCommentAdder<T> adder =
                new EditorCommentAdder<>(notebookBean, table);
        newComment.commentProperty().addListener(adder);
        table.getItems().add(newComment);

        // Set a useful width for the Comment Editor Date column.
        final CommentBean sample = table.getItems().get(0);
        final Text dateColumnContent = new Text(sample.getDate().format(
                DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));
        // The column is sized to a short localised date plus 10 pixels of padding, so dates are
        // not truncated in any locale.
        dateColumn.setPrefWidth(
                dateColumnContent.getLayoutBounds().getWidth() + 10d);

        /* Select the first row when the table gains focus and clear the
         * selection when it loses focus. */
        table.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            // Only focus transitions act, so repeated events with an unchanged value do not reset
            // the selection.
            if (!wasFocused && isFocused) {
                table.getSelectionModel().selectFirst();
            } else if (wasFocused && !isFocused) {
                table.getSelectionModel().clearSelection();
            }
        });
    }
}
