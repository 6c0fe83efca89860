package uk.co.ixvotro;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.LocationBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * Class for selecting a {@link LocationBean} to allocate an event to.
 */
public final class LocationCombo extends DiaryEntryCombo<LocationBean> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Constructor.
	 */
	public LocationCombo() {
		super();
		try {
			// Every location is offered. A database failure goes to PanicHandler.
			getItems().setAll(LocationBean.fetchAll());
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}
		// A null currentValue records that there is no initial selection.
		super.currentValue = null;
	}

	public LocationCombo(LocationBean location) {
		this();
		setValue(location);
		// currentValue is set after setValue(), so it records the location the combo was opened
		// with.
		super.currentValue = location;
	}

	/**
	 * Excludes the given LocationBeans from the combo box list. The normal use
	 * case for this method will be as follows.
	 * <ul>
	 * <li>The calling code, having previously constructed one or more
	 * LocationBeans, wants to ensure they can't be selected. For example when
	 * editing an existing Location, the calling code wouldn't want the user
	 * selecting the current location as that of childLocation, and would call
	 * {@code excludeLocations(this)}.</li>
	 * </ul>
	 * 
	 * @param exclusions Locations to exclude.
	 */
	void excludeLocations(List<? extends LocationBean> exclusions) {
		LOGGER.debug("excludeLocations(): exclusions: {}", exclusions); //$NON-NLS-1$
		// Exclusion compares keys, not object identity, so a different bean instance for the same
		// stored location is still removed.
		List<Integer> excl = exclusions.stream().map(LocationBean::getKey).collect(Collectors.toList());
		getItems().removeIf(lb -> excl.contains(lb.getKey()));
	}

	/**
	 * Excludes the given LocationBeans from the combo box list. This is a
	 * convenience method for the obvious case of someone, somewhere, will
	 * construct a new LocationBean and try to pass that into
	 * {@link #excludeLocations(List)} inline.
	 * 
	 * @see #excludeLocations(List)
	 * @param exclusions Locations to exclude.
	 */
	void excludeLocations(LocationBean... exclusions) {
		// The cast passes the array as the logger's argument array rather than as one object.
		LOGGER.debug("excludeLocations(): exclusions: {}", (Object[]) exclusions); //$NON-NLS-1$
		excludeLocations(Arrays.asList(exclusions));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.ixvotro.DiaryEntryCombo#getName(uk.co.ixvotro.
	 * fxbean.NotebookBean)
	 */
	@Override
	String getName(LocationBean loc) {
		LOGGER.traceEntry("getName({})", loc); //$NON-NLS-1$

		String name = null;
		// A null location is shown as an empty string in the converter.
		if (loc == null)
			name = ""; //$NON-NLS-1$
		else if (loc instanceof LocationBean)
			name = loc.getName();
		else
			throw new UnsupportedOperationException("LocationCombo: getName: unknown object in converter: " + loc); //$NON-NLS-1$

		return name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * uk.co.ixvotro.DiaryEntryCombo#newItem(java.lang.String)
	 */
	@Override
	LocationBean newItem(String name) {
		EntryMessage enterMsg = LOGGER.traceEntry("newItem({})", name); //$NON-NLS-1$

		LocationBean lb = null;
		// A null or empty name creates nothing and returns null. Any other name is saved at once,
		// so typing a new name in the combo creates a stored location.
		if (name != null && !name.isEmpty()) {
			lb = new LocationBean();
			lb.setName(name);
			try {
				lb.save();
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
			return LOGGER.traceExit(enterMsg, lb);
		}

		return null;
	}

}
