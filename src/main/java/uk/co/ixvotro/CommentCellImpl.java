package uk.co.ixvotro;

import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.GNDBRuntimeException;

/**
 * Doesn't implement TableCell itself but provides methods for updating the Cell
 * graphic.
 */
final class CommentCellImpl {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ResourceBundle resources;
    /**
     * The enclosing Notebook bean, necessary so that we can create a new
     * comment.
     */
    private INotebookBean parent;

    CommentCellImpl(ResourceBundle resources) {
        this.resources = resources;
    }

    public void setParent(INotebookBean parent) {
        this.parent = parent;
    }

    /**
     * Update the graphic to display the supplied comments.
     *
     * @param cell IndexedCell to update
     * @param comments ObservableList&lt;CommentBean&gt; all comments for the
     * parent object, borrowed from the TableCell item.
     */
    public void updateViewMode(IndexedCell cell,
            ObservableList<CommentBean> comments) {

        // Cell graphic and text are cleared before the null check, so a null list leaves the cell
        // blank and then throws IllegalArgumentException.
        EntryMessage entry = LOGGER.traceEntry("updateViewMode(): comments: {}", comments);

        // clear current display so we can replace it
        cell.setGraphic(null);
        cell.setText(null);

        if (comments == null) {
            LOGGER.debug("CommentCellImpl: updateViewMode: comments is null");
            throw new IllegalArgumentException("CommentCellImpl: updateViewMode: comments is null");
        }

        VBox cellGraphic = new VBox();
        // Editing shows an editable table of comments; otherwise a single wrapped Text bound to
        // the parent's comment text is shown.
        if (cell.isEditing()) {
            // show the comments in an editable table, with an extra row for a
            // new comment.
            LOGGER.debug("Editing: parent: {}", this.parent);
            TableView commentList = new TableView();
            commentList.setEditable(true);

            TableColumn<CommentBean, CommentBean> colDate = new TableColumn<>(resources.getString("col.comment.date"));
            colDate.setCellValueFactory(
                    features -> new SimpleObjectProperty(features.getValue()));
            colDate.setCellFactory(column -> {
                return new EditorCommentDateTableCell(resources);
            });

            TableColumn<CommentBean, String> colComment = new TableColumn<>(resources.getString("col.comment.text"));
            colComment.setCellValueFactory(
                    features -> features.getValue().commentProperty());
            colComment.setCellFactory(column -> {
                return new EditorCommentTextTableCell(resources);
            });
            commentList.getColumns().addAll(colDate, colComment);
            commentList.setColumnResizePolicy(NotebookResizer.using(commentList));

            commentList.getItems().addAll(comments);
            if (this.parent != null) {
                // The extra blank row is only added when a parent is set, since a new CommentBean
                // needs the enclosing bean; with no parent no comment can be added here.
                commentList.getItems().add(new CommentBean(this.parent));
            }
            // Row height is taken as twice the font size, e.g. a 12pt font gives 24 per row.
            double rowHeight = 2.0 * cell.fontProperty().get().getSize();
            // Three rows beyond the comment count leave room for the header, the new-comment row
            // and one spare; e.g. 2 comments at 24 per row give 120.
            double height = rowHeight * (comments.size() + 3);

            // end editing of the enclosing cell once a comment is committed
            colComment.addEventHandler(TableColumn.editCommitEvent(),
                    (TableColumn.CellEditEvent<CommentBean, StringProperty> event) -> {
                        // Committing any text edit ends editing of the enclosing cell, which
                        // redraws it in view mode.
                        cell.cancelEdit();
                    });

            // end editing of the enclosing cell once a date is committed
            colDate.addEventHandler(TableColumn.editCommitEvent(),
                    (TableColumn.CellEditEvent<CommentBean, CommentBean> event) -> {
                        cell.cancelEdit();
                    });

            MenuItem ctxmnuDelete = new MenuItem(resources.getString("comment.btn.delete"));
            ctxmnuDelete.setOnAction((ActionEvent event) -> {
                LOGGER.debug("in Delete: event: {}", event);
                if (commentList.getSelectionModel().isEmpty()) {
                    return;
                }
                LOGGER.debug("in Delete: selected item: {}", commentList.getSelectionModel().getSelectedItem());
                CommentBean selectedItem = (CommentBean) commentList.getSelectionModel().getSelectedItem();
                // Only a comment already stored (get() present) is deleted; selecting the unsaved
                // new-comment row does nothing.
                if (selectedItem.get().isPresent()) {
                    // exists in the database, so we delete it
                    try {
                        // parent is not null-checked here; this row exists only when it was
                        // stored, so delete assumes a parent was set.
                        this.parent.deleteComment(selectedItem);
                    } catch (GNDBException e) {
                        throw new GNDBRuntimeException(e);
                    }
                    // The comment is removed from both the inner table and the borrowed list so
                    // the outer cell's data matches the database.
                    commentList.getItems().remove(selectedItem);
                    comments.remove(selectedItem);
                    cell.cancelEdit();
                } // an unsaved comment (the new-comment row) has nothing to delete
            }
            );

            commentList.setContextMenu(new ContextMenu(ctxmnuDelete));
            cell.setPrefHeight(height);
            cellGraphic.getChildren().add(commentList);
        } else if (this.parent != null) {
            // A row with no parent (a year row of a catalogue tree) shows nothing.
            LOGGER.debug("updateViewMode(): not editing: parent: {}, commentTextProperty: {}", this.parent, this.parent.commentTextProperty().get());
            // add a single text field instead.
            Text text = new Text();
            text.textProperty().bind(parent.commentTextProperty());
            // Wrapping follows the cell width so long comment text breaks onto new lines as the
            // column resizes.
            text.wrappingWidthProperty().bind(cell.widthProperty());
            cellGraphic.getChildren().add(text);
        }
        cell.setGraphic(cellGraphic);
        LOGGER.traceExit(entry);
    }

}
