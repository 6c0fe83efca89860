package uk.co.ixvotro;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DatePicker implementation that will validate the entered value
 * and reset it to the nearest bound if out of bounds, and will
 * highlight in error colour if out of bounds.
 * Also will set to mandatory colour if mandatory is set.
 */
public final class SafeDatePicker extends DatePicker {
    private static final Logger LOGGER = LogManager.getLogger();

    private boolean isMandatory = false;
    /**
     * With the MIN and MAX defaults, no bound applies until the setters narrow the range.
     */
    private LocalDate minValidDate = LocalDate.MIN;
    private LocalDate maxValidDate = LocalDate.MAX;

    /**
     * Default constructor.
     */
    public SafeDatePicker() {
        this(null);
    }

    /**
     * Constructor providing initial selected date.
     * @param localDate initial selected date
     */
    public SafeDatePicker(final LocalDate localDate) {
        super(localDate);

        setOnAction(ev -> checkValue());

        // Days outside the valid range are disabled in the popup, so they cannot be picked there.
        // Empty cells are blanked.
        setDayCellFactory(dp -> new DateCell() {
            @Override
            public void updateItem(final LocalDate item, final boolean empty) {
                super.updateItem(item, empty);
                if ((item == null) || empty) {
                    this.setText(null);
                    this.setGraphic(null);
                } else if (item.isBefore(minValidDate)
                        || item.isAfter(maxValidDate)) {
                    this.setDisable(true);
                }
            }
        });

        // Runs the check when the typed field loses focus (old true, new false), not only on
        // action, so typed dates are validated too.
        getEditor().focusedProperty().addListener(
            (ob, o, n) -> { if (o && !n) { checkValue(); } });
    }

    /**
     * Mark a value as mandatory.
     * @return this SafeDatePicker
     */
    SafeDatePicker setMandatory() {
        isMandatory = true;
        return this;
    }

    /**
     * Set the minimum validation date and return
     * this SafeDatePicker.
     * @param minValidDate the minimum validation date
     * @return this SafeDatePicker
     */
    SafeDatePicker setMinValidDate(final LocalDate minValidDate) {
        this.minValidDate = minValidDate;
        return this;
    }

    /**
     * Set the maximum validation date and return
     * this SafeDatePicker.
     * @param maxValidDate the maximum validation date
     * @return this SafeDatePicker
     */
    SafeDatePicker setMaxValidDate(final LocalDate maxValidDate) {
        this.maxValidDate = maxValidDate;
        return this;
    }

    private void checkValue() {
        // manually check that date is good
        try {
            // A mandatory picker left empty is reset to today and flagged with the error border.
            if (isMandatory && (null == getValue())) {
                cancelEdit();
                setValue(LocalDate.now());
                setStyle("-fx-border-color: diary-error-border-colour;");
                requestFocus();
                return;
            }
            if (null == getValue()) {
                return;
            }
            // The editor text is re-parsed, so text typed but not yet committed is what gets
            // validated.
            LocalDate ld = getConverter().fromString(getEditor().getText());
            if (null == ld) {
                setValue(null);
                checkValue();
                return;
            }
            // Two-digit years are moved into this century, e.g. year 24 becomes 2024.
            if (ld.getYear() < 100) {
                ld = ld.plusYears(2000);
            }

            // Out-of-range dates are clamped to the nearest bound and flagged. Focus is kept here
            // so the user sees the change.
            if (ld.isBefore(minValidDate)) {
                setValue(minValidDate);
                setStyle("-fx-border-color: diary-error-border-colour;");
                requestFocus();
                return;
            }
            if (ld.isAfter(maxValidDate)) {
                setValue(maxValidDate);
                setStyle("-fx-border-color: diary-error-border-colour;");
                requestFocus();
                return;
            }
            if (isMandatory) {
                setStyle("-fx-border-color: diary-mandatory-border-colour;");
            } else {
                setStyle("-fx-border-color: -fx-text-box-border;");
            }
            setValue(ld);
        } catch (DateTimeParseException dpe) {
            LOGGER.debug("in parseException handler: {}", getEditor().getText());
            cancelEdit();
            setStyle("-fx-border-color: diary-error-border-colour;");
            requestFocus();
        }
    }
}
