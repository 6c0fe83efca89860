package uk.co.ixvotro.spi;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A list of supported reminder interval periods for recurring reminders.
 * 
 */
public enum ReminderIntervalType {
	DAYS ("D"), 
	WEEKS ("W"), 
	MONTHS ("M"), 
	YEARS ("Y");

	private final String code;
	private static final Map<String,ReminderIntervalType> stringToEnum = new HashMap<>();
	static {                        
        for (ReminderIntervalType type : values()) {
            stringToEnum.put(type.code(), type);
        }
    }

	private ReminderIntervalType(String code) {
		this.code = code;
	}
	
	/**
	 * Both a null and an unknown code give null, so callers must check the result.
	 */
	public static ReminderIntervalType fromString(String s) {
		if (s == null)
			return null;
		return stringToEnum.get(s);
	}
	
	public String code() {
		return this.code;
	}

	/**
	 * @param bundle the bundle holding the display names. If this is null, the {@link #name} is returned.
	 * @return the display name of this interval from the bundle, or the {@link #name} if the bundle has none.
	 */
	public String getDisplayName(ResourceBundle bundle) {
		if (bundle == null) {
			return name();
		}
		
		String rc = name();
		try {
			// The key comes from the lower-cased name, e.g. WEEKS looks up
			// "lbl.reminder.interval.weeks". A missing key leaves rc as the plain name.
			rc = bundle.getString("lbl.reminder.interval." + name().toLowerCase());
		} catch (MissingResourceException e) {
			// no display name in the bundle: fall back to the plain name
		}
		return rc;
	}

}
