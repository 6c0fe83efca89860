/*
 * Holds process-wide mutable state: every field is static and package-private, so the listers and
 * builders of this package read and write the maps and flags directly rather than through methods.
 * A lister keeps its own map and flags in step; PlantVarietyLister.clear, for example, empties
 * cachePlantVariety and cacheVarietyBySpecies and sets completePlantVariety back to false in one
 * call. The maps are plain HashMaps, and an entry stays until code elsewhere removes it or clears
 * the map.
 */
package uk.co.ixvotro.mysql;

import java.util.HashMap;
import java.util.Map;

import uk.co.ixvotro.spi.IAffliction;
import uk.co.ixvotro.spi.IAfflictionClass;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.ICropRotationGroup;
import uk.co.ixvotro.spi.ICroppingActual;
import uk.co.ixvotro.spi.ICroppingPlan;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.IJournal;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.IPlantNote;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IProductBrand;
import uk.co.ixvotro.spi.IProductCategory;
import uk.co.ixvotro.spi.IPurchase;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IReminder;
import uk.co.ixvotro.spi.IRetailer;
import uk.co.ixvotro.spi.IRetailerHasProduct;
import uk.co.ixvotro.spi.IReview;
import uk.co.ixvotro.spi.ISale;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.IShoppingList;
import uk.co.ixvotro.spi.IToDoList;
import uk.co.ixvotro.spi.IWeather;
import uk.co.ixvotro.spi.IWeatherCondition;
import uk.co.ixvotro.spi.IWildlife;
import uk.co.ixvotro.spi.IWildlifeSpecies;

/**
 * The shared cache of every entity read from the database, one map per type keyed by id.
 * <P>
 * The listers fill the maps and the builders remove changed or deleted entries. A set
 * invalid flag makes the next fetch reload the whole table; a complete flag records that an
 * unfiltered read has put every row of the table in the cache.
 */
final class MySQLCache {

	/**
	 * Private so the class is never instantiated; all state is reached through the static fields.
	 */
	private MySQLCache() {}

	/**
	 * Types with only a complete flag, such as this one, have no invalid flag to force a
	 * whole-table reload.
	 */
	static Map<Integer, IAffliction> cacheAffliction = new HashMap<>();
	static boolean completeAffliction = false;

	static Map<Integer, IAfflictionClass> cacheAfflictionClass = new HashMap<>();
	/**
	 * Starts true, as does every invalid flag declared here, so the first fetch of each such type
	 * reads the whole table.
	 */
	static boolean invalidAfflictionClass = true;
	/**
	 * Every complete flag starts false, so no table counts as fully cached until an unfiltered
	 * read has run.
	 */
	static boolean completeAfflictionClass = false;

	static Map<Integer, IAfflictionEvent> cacheAfflictionEvent = new HashMap<>();
	static boolean completeAfflictionEvent = false;

	static Map<Integer, ICropRotationGroup> cacheCropRotationGroup = new HashMap<>();
	static boolean invalidCropRotationGroup = true;
	static boolean completeCropRotationGroup = false;

	static Map<Integer, ICroppingActual> cacheCroppingActual = new HashMap<>();
	static boolean invalidCroppingActual = true;
	static boolean completeCroppingActual = false;

	static Map<Integer, ICroppingPlan> cacheCroppingPlan = new HashMap<>();
	static boolean invalidCroppingPlan = true;
	static boolean completeCroppingPlan = false;

	static Map<Integer, IGroundwork> cacheGroundwork = new HashMap<>();
	static boolean completeGroundwork = false;

	static Map<Integer, IGroundworkActivity> cacheGroundworkActivity = new HashMap<>();
	static boolean invalidGroundworkActivity = true;
	static boolean completeGroundworkActivity = false;

	static Map<Integer, IHusbandry> cacheHusbandry = new HashMap<>();
	static boolean completeHusbandry = false;

	static Map<Integer, IHusbandryClass> cacheHusbandryClass = new HashMap<>();
	static boolean invalidHusbandryClass = true;
	static boolean completeHusbandryClass = false;

	static Map<Integer, IJournal> cacheJournal = new HashMap<>();
	static boolean completeJournal = false;

	static Map<Integer, ILocation> cacheLocation = new HashMap<>();
	static boolean invalidLocation = true;
	static boolean completeLocation = false;

	static Map<Integer, IPlantNote> cachePlantNote = new HashMap<>();
	static boolean completePlantNote = false;

	/**
	 * PlantVarietyLister looks up species ids here and fetches only the positive ids that are
	 * missing; after a whole-table variety read it fetches every species instead.
	 */
	static Map<Integer, IPlantSpecies> cachePlantSpecies = new HashMap<>();
	static boolean invalidPlantSpecies = true;
	static boolean completePlantSpecies = false;

	/**
	 * Keyed by variety id. PlantVarietyLister adds entries with putIfAbsent, so if variety 7 is
	 * read a second time, the instance already stored under 7 stays and the new row's values are
	 * dropped.
	 */
	static Map<Integer, IPlantVariety> cachePlantVariety = new HashMap<>();
	/**
	 * Only an unfiltered PlantVarietyLister fetch sets this true, and its clear resets it; while
	 * it is true, unfiltered and species-filtered fetches are answered from the maps without a
	 * query, and each time it is set, cacheVarietyBySpecies is rebuilt from cachePlantVariety.
	 */
	static boolean completePlantVariety = false;

	/**
	 * The varieties of each species, keyed by species id, then by variety id.
	 */
	static Map<Integer, Map<Integer, IPlantVariety>> cacheVarietyBySpecies = new HashMap<>();

	/**
	 * No flag accompanies this map, nor the product brand map below.
	 */
	static Map<Integer, IProduct> cacheProduct = new HashMap<>();

	static Map<Integer, IProductBrand> cacheProductBrand = new HashMap<>();

	static Map<Integer, IProductCategory> cacheProductCategory = new HashMap<>();
	static boolean invalidProductCategory = true;
	static boolean completeProductCategory = false;

	static Map<Integer, IPurchase> cachePurchase = new HashMap<>();
	static boolean completePurchase = false;

	static Map<Integer, IPurchaseItem> cachePurchaseItem = new HashMap<>();
	static boolean completePurchaseItem = false;

	static Map<Integer, IReminder> cacheReminder = new HashMap<>();
	static boolean completeReminder = false;

	static Map<Integer, IRetailer> cacheRetailer = new HashMap<>();
	/**
	 * Retailers have an invalid flag but no complete flag.
	 */
	static boolean invalidRetailer = true;

	static Map<Integer, IRetailerHasProduct> cacheRetailerHasProduct = new HashMap<>();
	static boolean completeRetailerHasProduct = false;

	static Map<Integer, IReview> cacheReview = new HashMap<>();
	static boolean completeReview = false;

	static Map<Integer, ISale> cacheSale = new HashMap<>();
	static boolean completeSale = false;

	static Map<Integer, ISaleItem> cacheSaleItem = new HashMap<>();
	static boolean completeSaleItem = false;

	static Map<Integer, IShoppingList> cacheShoppingList = new HashMap<>();
	static boolean completeShoppingList = false;

	/**
	 * Like products and brands, to-do lists have a map but no flags.
	 */
	static Map<Integer, IToDoList> cacheToDoList = new HashMap<>();

	static Map<Integer, IWeather> cacheWeather = new HashMap<>();
	static boolean completeWeather = false;

	static Map<Integer, IWeatherCondition> cacheWeatherCondition = new HashMap<>();
	static boolean invalidWeatherCondition = true;
	static boolean completeWeatherCondition = false;

	static Map<Integer, IWildlife> cacheWildlife = new HashMap<>();
	static boolean completeWildlife = false;

	static Map<Integer, IWildlifeSpecies> cacheWildlifeSpecies = new HashMap<>();
	static boolean invalidWildlifeSpecies = true;
	static boolean completeWildlifeSpecies = false;

}
