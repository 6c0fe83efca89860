/*
 * Provides a combo box whose list holds every husbandry class fetched from the database when it is
 * built, showing each by name. newItem turns typed text into a new class and saves it at once.
 */
package uk.co.ixvotro;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.HusbandryClassBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * ComboBox for husbandry classes.
 *
 */

public final class HusbandryClassCombo extends DiaryEntryCombo<HusbandryClassBean> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Constructs empty combobox.
     */
    public HusbandryClassCombo() {
        super();

        // populate combobox
        try {
            // A database failure goes to PanicHandler instead of propagating, so neither
            // constructor declares GNDBException.
            getItems().setAll(HusbandryClassBean.fetchAll());
        } catch (GNDBException ex) {
            PanicHandler.panic(ex);
        }

        // Starts with no recorded value.
        this.currentValue = null;
    }

    /**
     * Constructs combobox and sets its value.
     *
     * @param currentValue HusbandryClassBean or null.
     */
    public HusbandryClassCombo(final HusbandryClassBean currentValue) {
        // first construct empty combobox
        this();

        setValue(currentValue);
        // Records the starting value once it has been selected.
        this.currentValue = currentValue;
    }

    @Override
    String getName(final HusbandryClassBean item) {
        LOGGER.traceEntry("getName({})", item);
        if (item == null) {
            // A null item is shown as empty text.
            return "";
        }
        return item.getName();
    }

    @Override
    HusbandryClassBean newItem(final String text) {
        final EntryMessage msg = LOGGER.traceEntry("newItem({})", text);
        if (text == null || text.isEmpty()) {
            // Null or empty text creates nothing and writes nothing to the database.
            return null;
        } else {
            // create new entry for combobox
            HusbandryClassBean result = new HusbandryClassBean();
            result.setName(text);

            // create new entry in database
            try {
                // The new class is stored before it is returned.
                result.save();
            } catch (final GNDBException ex) {
                PanicHandler.panic(ex);
            }

            return LOGGER.traceExit(msg, result);
        }
    }
}
