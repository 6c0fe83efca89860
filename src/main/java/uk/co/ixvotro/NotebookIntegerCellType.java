package uk.co.ixvotro;

import java.text.NumberFormat;
import java.text.ParsePosition;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.INotebookBean;

/**
 * A cell for plain integers (as opposed to pseudo integers such as year etc.)
 *
 * @param <S> the type of the row item
 */
class NotebookIntegerCellType<S extends INotebookBean>
extends NotebookEditCellType<S, Integer> {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Shared integer format used both to filter typing and to parse on commit; it is locale
     * dependent, so grouping separators typed by the user are accepted.
     */
    private static final NumberFormat intFmt = NumberFormat.getIntegerInstance();

    private final int minValue;
    private final boolean isMandatory;

    NotebookIntegerCellType() {
        this(0, false);
    }

    /**
     * Creates an integer cell with the given minimal accepted value. If isMandatory
     * is set to {@code true} an empty value is not accepted. Any integer value
     * below the minimal allowed value is rejected.
     *
     * @param minValue The minimal allowed value
     * @param isMandatory See description.
     */
    NotebookIntegerCellType(final int minValue, final boolean isMandatory) {
        this.minValue = minValue;
        this.isMandatory = isMandatory;
    }

    /**
     * Builds either a text field for editing or a formatted read-only text, clearing any previous
     * graphic and text first so a reused cell shows nothing stale.
     */
    void updateViewMode(final S rowItem, final Integer item) {
        LOGGER.debug("NotebookIntegerCellType: updateViewMode(): item: {}", item);
        LOGGER.debug("NotebookIntegerCellType: updateViewMode(): rowItem: {}", rowItem);
        setGraphic(null);
        setText(null);
        if (isEditing() && mayEdit(rowItem, item)) {
            // Show editable integer field as graphic
            final VBox vbox = new VBox();
            // A null item starts editing with an empty field.
            final TextField textfield = new TextField(item == null ? "" : item.toString());
            textfield.setEditable(true);
            // The filter only checks that the whole new text parses as an integer; the minimum
            // value and mandatory rules are checked later, on commit.
            textfield.setTextFormatter(new TextFormatter<>(c -> {
                if (c.getControlNewText().isEmpty()) {
                    return c; // Allow empty text
                }
                // Index 0 means parsing starts at the beginning; afterwards the index tells how
                // much of the text was consumed.
                final ParsePosition parsePosition = new ParsePosition(0);
                // Parse the new text
                final Object object = intFmt.parse(c.getControlNewText(), parsePosition);
                // A partial parse, such as "12a" stopping at index 2, leaves the index short of
                // the text length and is rejected.
                if ((object == null) || (parsePosition.getIndex() < c.getControlNewText().length())) {
                    return null; // reject parsing the complete text failed
                }
                return c;
            }));
            textfield.setOnAction(evt
                    -> {
                LOGGER.debug("NotebookIntegerCellType: setOnAction: selection: {}", textfield.getText());
                if (textfield.getText().isEmpty()) {
                    // A mandatory cell keeps editing open on empty input rather than committing.
                    if (isMandatory) {
                        // do nothing
                        return;
                    }
                    commitEdit(null);
                } else {
                    final ParsePosition parsePosition = new ParsePosition(0);
                    final Number number = intFmt.parse(textfield.getText(), parsePosition);
                    // Text can still fail to parse fully here, for example a lone minus sign
                    // passes no filter check because the filter accepts any prefix that parses.
                    if ((number == null) || (parsePosition.getIndex() < textfield.getText().length())) {
                        return;
                    }
                    // Values below the minimum are ignored silently and the field stays in edit
                    // mode.
                    if (number.intValue() < minValue) {
                        return;
                    }
                    commitEdit(number.intValue());
                }
            });
            vbox.getChildren().add(textfield);
            setGraphic(vbox);
        } else {
            // Formatting uses the same locale format so view and edit agree.
            setText(item == null ? null : intFmt.format(item));
        }
    }
}
