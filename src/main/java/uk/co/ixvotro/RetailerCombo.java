/*
 * Combo box of retailers, filled from the store when built, that shows each retailer by name and
 * can create and save a new retailer from a name.
 */
package uk.co.ixvotro;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.RetailerBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * {@link javafx.scene.control.ComboBox} for retailers.
 */
@SuppressWarnings("ClassUnconnectedToPackage")
public final class RetailerCombo extends DiaryEntryCombo<RetailerBean> {
	private static final Logger LOGGER = LogManager.getLogger();
	
	public RetailerCombo() {
		try {
			getItems().setAll(RetailerBean.fetchAll());
		} catch (GNDBException ex) {
			PanicHandler.panic(ex);
		}
		// currentValue stays null here; the start-value constructor overwrites it.
		super.currentValue= null;
	}

	public RetailerCombo(RetailerBean startValue) {
		this();
		setValue(startValue);
		super.currentValue= startValue;
	}

	@Override
	String getName(RetailerBean item) {
		LOGGER.traceEntry("getName({})", item);
		if (null == item) {
			return "";
		}
		if (item instanceof RetailerBean) {
			return item.getName();
		}
		throw new UnsupportedOperationException("RetailerCombo: getName: unknown object in converter: " + item);
	}

	@Override
	RetailerBean newItem(String name) {
		final EntryMessage beginmsg = LOGGER.traceEntry("newItem({})", name);
		// Only null or "" is rejected; a name made of spaces is not empty, so it is saved as a
		// retailer.
		if(name == null || name.isEmpty()) {
			return null;
		}
		RetailerBean classBean = new RetailerBean();
		classBean.setName(name);
		try {
			// The bean is persisted before it is returned to the combo.
			classBean.save();
		} catch (GNDBException ex) {
			PanicHandler.panic(ex);
		}
		return LOGGER.traceExit(beginmsg, classBean);
	}
}
