/*
 * Combo box listing every stored crop rotation group, fetched when it is built. The second
 * constructor also preselects a group and records it as currentValue. Null items display as empty
 * text. Typed text becomes a new group that is saved at once, while null or empty text creates
 * nothing.
 */
package uk.co.ixvotro;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CropRotationGroupBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * A ComboBox for selecting a CropRotationGroupBean item.
 */
public final class CropRotationGroupCombo extends DiaryEntryCombo<CropRotationGroupBean> {

    private static final Logger LOGGER = LogManager.getLogger();

    public CropRotationGroupCombo() {
        try {
            getItems().setAll(CropRotationGroupBean.fetchAll());
        } catch (GNDBException ex) {
            PanicHandler.panic(ex);
        }
        // Null records that no group was selected initially.
        this.currentValue = null;
    }

    /**
     * Constructor.
     *
     * @param currentValue the initially selected item, or null for none.
     */
    public CropRotationGroupCombo(CropRotationGroupBean currentValue) {
        this();
        setValue(currentValue);
        this.currentValue = currentValue;
    }

    @Override
    String getName(CropRotationGroupBean item) {
        LOGGER.traceEntry("getName({})", item);

        if (item == null) {
            return "";
        } else {
            return item.getName();
        }
    }

    @Override
    CropRotationGroupBean newItem(String name) {
        EntryMessage entry = LOGGER.traceEntry("newItem({})", name);
        if (name == null || name.isEmpty()) {
            return null;
        }
        CropRotationGroupBean newGroup = new CropRotationGroupBean();
        newGroup.setName(name);
        try {
            // If saving fails and the panic handler returns, the unsaved group is still returned.
            newGroup.save();
        } catch (GNDBException ex) {
            PanicHandler.panic(ex);
        }
        return LOGGER.traceExit(entry, newGroup);
    }

}
