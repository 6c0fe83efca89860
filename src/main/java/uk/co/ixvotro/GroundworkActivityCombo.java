package uk.co.ixvotro;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.GroundworkActivityBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * A {@link ComboBox} with behaviour for the name of an
 * {@link GroundworkActivityBean}.
 * <p>
 * The list is automatically populated. If the editor value
 * does not refer to an existing
 * {@link GroundworkActivityBean}, an
 * {@link GroundworkActivityBean} can be created on demand from an
 * input string provided in the {@link ComboBox} editor.</p>
 */
public final class GroundworkActivityCombo extends DiaryEntryCombo<GroundworkActivityBean> {

    private static final Logger LOGGER = LogManager.getLogger();

    public GroundworkActivityCombo() {
        try {
            getItems().setAll(GroundworkActivityBean.fetchAll());
        } catch (GNDBException x) {
            PanicHandler.panic(x);
        } // catch

        // This clears currentValue after the list has been filled; the second constructor sets it
        // again once it has set the value.
        currentValue = null;
    }

    public GroundworkActivityCombo(GroundworkActivityBean value) {
        this();

        setValue(value);
        currentValue = value;
    }

    @Override
    String getName(GroundworkActivityBean bean) {
        LOGGER.traceEntry("getName({})", bean);
        // A null bean gives an empty string so the converter can show no selection.
        if (bean == null) {
            return "";
        }
        if (bean instanceof GroundworkActivityBean) {
            return bean.getName();
        }
        throw new UnsupportedOperationException(
                "GroundworkActivityCombo: getName: unknown object in converter: " + bean);
    }

    @Override
    GroundworkActivityBean newItem(final String newValue) {
        EntryMessage m = LOGGER.traceEntry("newItem({})", newValue);
        // Null or empty editor text creates nothing and returns null. Non-empty text is saved as a
        // new activity at once, even when the save fails and the panic handler runs.
        if (newValue != null && !newValue.isEmpty()) {
            GroundworkActivityBean bean = new GroundworkActivityBean();
            bean.setName(newValue);
            try {
                bean.save();
            } catch (GNDBException x) {
                PanicHandler.panic(x);
            }
            return LOGGER.traceExit(m, bean);
        } else {
            return null;
        }
    }
}
