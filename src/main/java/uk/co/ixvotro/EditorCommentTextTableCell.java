package uk.co.ixvotro;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import uk.co.ixvotro.fxbean.CommentBean;

/**
 * An individual comment text cell of a comments table view in an editor.
 */
public class EditorCommentTextTableCell extends TableCell<CommentBean, String> {

    private final ResourceBundle resources;

    /**
     * Construct a comments comment text cell of the Comments {@code TableView}
     * .
     *
     * @param resources the Notebook application resources
     */
    EditorCommentTextTableCell(final ResourceBundle resources) {
        this.resources = resources;
    }

    /**
     * Update the cell with the given comment text.
     */
    @SuppressWarnings({"restriction", "override.receiver"})
    @Override
    protected void updateItem(final String text, final boolean empty) {
        super.updateItem(text, empty);
        // A row can be non-empty with a null value, for example a blank comment, and is cleared
        // the same way as an empty row.
        if ((text == null) || empty) {
            this.setText(null);
            this.setGraphic(null);
        } else {
            updateViewMode();
        }
    }

    /**
     * Switch to edit mode for the comment text field component of the cell.
     */
    @SuppressWarnings("override.receiver")
    @Override
    public void startEdit() {
        super.startEdit();
        updateViewMode();
    }

    /**
     * Cancel edit mode for the comment text field component of the cell.
     */
    @SuppressWarnings("override.receiver")
    @Override
    public void cancelEdit() {
        super.cancelEdit();
        updateViewMode();
    }

    @SuppressWarnings({"restriction", "override.receiver",
        "dereference.of.nullable"})
    private void updateViewMode() {
        // Guards the calls from startEdit and cancelEdit, which run without the null check in
        // updateItem.
        if (this.getItem() == null) {
            return;
        }
        // Both the graphic and the text are cleared first, so switching mode never leaves the old
        // editor or old text showing.
        this.setGraphic(null);
        this.setText(null);

        if (isEditing()) {
            final VBox container = new VBox();
            final TextField textField = new TextField();
            textField.setPromptText(resources.getString("comment.text.prompt"));
            if (this.getItem() != null && !this.getItem().isEmpty()) {
                textField.setText(this.getItem());
            }
            // Enter commits the text typed so far; an empty field commits an empty string rather
            // than null.
            textField.setOnAction(
                    e -> commitEdit(textField.getText()));
            // Commit the edit when the text field loses focus
            textField.focusedProperty().addListener((l, o, n) -> {
                // Losing focus re-fires the action, so clicking away commits instead of discarding
                // the edit.
                if (o && !n) {
                    textField.fireEvent(new ActionEvent());
                }
            });
            container.getChildren().add(textField);
            this.setGraphic(container);
            // Focus is requested so the user can type at once; the focus-loss commit above depends
            // on the field having had focus.
            textField.requestFocus();
        } else if (this.getItem() != null) {
            this.setText(this.getItem());
        }
    }
}
