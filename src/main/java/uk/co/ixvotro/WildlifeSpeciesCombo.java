package uk.co.ixvotro;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.WildlifeSpeciesBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * Create and populate a combo box control to display and
 * edit Wildlife Species information.
 */
public final class WildlifeSpeciesCombo
	extends DiaryEntryCombo<WildlifeSpeciesBean> {
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Zero-argument constructor.
	 */
	public WildlifeSpeciesCombo() {
		try {
			// Any database failure while loading the species list is passed to PanicHandler, so
			// the combo is never left half-built with a partial list.
			this.getItems().setAll(WildlifeSpeciesBean.fetchAll());
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}
		this.currentValue = null;
	}
	
	/**
	 * Constructor.  Allows the combo to be instantiated with its current
	 * value.
	 * 
	 * @param currentValue	The current value (or null)
	 */
	public WildlifeSpeciesCombo(WildlifeSpeciesBean currentValue) {
		this();
		this.setValue(currentValue);
		// Recorded after setValue so the starting selection is kept as the value in force before
		// any user edit.
		this.currentValue = currentValue;
	}

	@Override
	String getName(WildlifeSpeciesBean item) {
		LOGGER.traceEntry("getName({})", item);
		if (item == null) {
			return "";
		}
		if (item instanceof WildlifeSpeciesBean) {
			return item.getName();
		}
		throw new UnsupportedOperationException(
				"WildlifeSpeciesCombo: getName: unknown object in converter: "
				+ item);
	}

	@Override
	WildlifeSpeciesBean newItem(String newVal) {
		EntryMessage msg = LOGGER.traceEntry(
				"newItem({})", newVal);
		// A null or empty entry creates nothing, and the combo gets no selection.
		if ((newVal == null) || newVal.isEmpty()) {
			return null;
		}
		WildlifeSpeciesBean retn = new WildlifeSpeciesBean();
		retn.setName(newVal);
		try {
			// The new species is saved right away, so typing an unknown name adds a database row
			// before the diary entry itself is saved.
			retn.save();
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}
		return LOGGER.traceExit(msg, retn);
	}
}
