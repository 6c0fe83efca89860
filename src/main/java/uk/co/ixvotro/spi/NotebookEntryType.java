/*
 * Maps each kind of notebook entry to a two-character code and back. The constructor stores each
 * constant's code, the static block then copies every code into a shared map, and fromString looks
 * codes up in that map.
 */
package uk.co.ixvotro.spi;

import java.util.HashMap;
import java.util.Map;

/**
 * A list of supported types of notebook entry classes.
 */
public enum NotebookEntryType {
	/**
	 * Codes must stay distinct: if two constants shared one, the later constant would overwrite
	 * the earlier in the lookup map and fromString could never return the earlier.
	 */
	AFFLICTION ("AF"), 
	AFFLICTIONCLASS ("AC"), 
	AFFLICTIONEVENT ("AE"), 
	COMMENT ("CT"), 
	CROPGROUPSEQUENCE("RS"),
	CROPPINGACTUAL ("CA"), 
	CROPPINGPLAN ("CP"), 
	CROPROTATIONGROUP ("RG"), 
	GROUNDWORK ("GW"),
	GROUNDWORKACTIVITY ("GA"),
	HUSBANDRY ("HU"),
	HUSBANDRYCLASS ("HC"),
	JOURNAL ("JN"),
	LOCATION ("LN"),
	PLANTNOTE ("PN"),
	PLANTSPECIES ("PS"), 
	PLANTVARIETY ("PV"),
	PRODUCT ("PR"),
	PRODUCTBRAND ("BR"),
	PRODUCTCATEGORY ("PC"),
	PURCHASE ("PU"),
	PURCHASEITEM ("PI"),
	REMINDER ("RM"),
	REVIEW ("RW"),
	REVIEWREFERENCES ("RR"),
	RETAILER ("SU"),
	RETAILERHASPRODUCT ("RP"),
	SALE ("SA"),
	SALEITEM ("SI"),
	SHOPPINGLIST ("SL"), 
	TODOLIST ("TD"),
	WEATHER ("WE"), 
	WEATHERCONDITION ("WC"), 
	WILDLIFE ("WI"), 
	WILDLIFESPECIES ("WS"),
	UNKNOWN ("??");

	private final String typeString;
	/**
	 * Filled in the static block rather than in the constructor, because enum constants are built
	 * before the class's static fields are initialised.
	 */
	private static final Map<String,NotebookEntryType> stringToEnum = new HashMap<>();
	static {                        
        for (NotebookEntryType type : values()) {
            stringToEnum.put(type.type(), type);
        }
    }

	private NotebookEntryType(String typeString) {
		this.typeString = typeString;
	}
	
	/**
	 * Returns null for any string that is not a code, null included; "??" gives UNKNOWN, not null.
	 */
	public static NotebookEntryType fromString(String s) {
		return stringToEnum.get(s);
	}
	
	public String type() {
		return this.typeString;
	}

}
