package uk.co.ixvotro.spi;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;

/**
 * The Trug is the connectivity between the application and the data access layer.
 */
public interface ITrug {

	/**
	 * @return the name of the data access service.
	 */
	public String getName();

	/**
	 * @return the service type of the data access service.
	 */
	public String getServiceType();

	/**
	 * @return the list of servers for this service.
	 */
	public Map<String, Properties> getServers();

	/**
	 * Check if access to the database is available (e.g. the database is not shutdown).
	 * 
	 * @param props the properties to access the database.
	 * @return true if the database can be accessed.
	 * @throws GNDBException if a general error occurs
	 */
	public boolean isAvailable(Preferences props) throws GNDBException;

	/**
	 * Close the database instance.
	 */
	public void close();

	/**
	 * Check if the database exists and if it's empty.
	 * @return true if the database was created but is still empty.
	 * @throws GNDBException if a general error occurs
	 */
	public boolean isDatabaseEmpty() throws GNDBException;
	
	/**
	 * @return a product category lister object.
	 */
	public IProductCategoryLister getProductCategoryLister();

	/**
	 * @return a product category builder object.
	 */
	public IProductCategoryBuilder getProductCategoryBuilder();

	/**
	 * @param node a product category.
	 * @return a product category builder object for the given node.
	 */
	public IProductCategoryBuilder getProductCategoryBuilder(IProductCategory node);

	/**
	 * @return a shopping list lister object.
	 */
	public IShoppingListLister getShoppingListLister();

	/**
	 * @return a shopping list builder object.
	 */
	public IShoppingListBuilder getShoppingListBuilder();

	/**
	 * @param note a shopping list.
	 * @return a shopping list builder object for the given shopping list.
	 */
	public IShoppingListBuilder getShoppingListBuilder(IShoppingList note);

	/**
	 * @return a purchase item lister object.
	 */
	public IPurchaseItemLister getPurchaseItemLister();

	/**
	 * @return a purchase item builder object.
	 */
	public IPurchaseItemBuilder getPurchaseItemBuilder();

	/**
	 * @param purchaseItem a purchase item.
	 * @return a purchase item builder object for the given purchase item.
	 */
	public IPurchaseItemBuilder getPurchaseItemBuilder(IPurchaseItem purchaseItem);

	/**
	 * @return a wildlife species lister object.
	 */
	public IWildlifeSpeciesLister getWildlifeSpeciesLister();

	/**
	 * @return a wildlife species builder object.
	 */
	public IWildlifeSpeciesBuilder getWildlifeSpeciesBuilder();

	/**
	 * @param note a wildlife species.
	 * @return a wildlife species builder object for the given wildlife species.
	 */
	public IWildlifeSpeciesBuilder getWildlifeSpeciesBuilder(IWildlifeSpecies note);

	/**
	 * @return a groundwork activity lister object.
	 */
	public IGroundworkActivityLister getGroundworkActivityLister();

	/**
	 * @return a groundwork activity builder object.
	 */
	public IGroundworkActivityBuilder getGroundworkActivityBuilder();

	/**
	 * @param note a groundwork activity.
	 * @return a groundwork activity builder object for the given groundwork activity.
	 */
	public IGroundworkActivityBuilder getGroundworkActivityBuilder(IGroundworkActivity note);

	/**
	 * @return a groundwork lister object.
	 */
	public IGroundworkLister getGroundworkLister();

	/**
	 * @return a groundwork builder object.
	 */
	public IGroundworkBuilder getGroundworkBuilder();

	/**
	 * @param note a groundwork entry.
	 * @return a groundwork builder object for the given groundwork entry.
	 */
	public IGroundworkBuilder getGroundworkBuilder(IGroundwork note);

	/**
	 * @return an affliction class lister object.
	 */
	public IAfflictionClassLister getAfflictionClassLister();

	/**
	 * @return an affliction class builder object.
	 */
	public IAfflictionClassBuilder getAfflictionClassBuilder();

	/**
	 * @param note an affliction class.
	 * @return an affliction class builder object for the given affliction class.
	 */
	public IAfflictionClassBuilder getAfflictionClassBuilder(IAfflictionClass note);

	/**
	 * @return a weather lister object.
	 */
	public IWeatherLister getWeatherLister();

	/**
	 * @return a weather builder object.
	 */
	public IWeatherBuilder getWeatherBuilder();

	/**
	 * @param note a weather entry.
	 * @return a weather builder object for the given weather entry.
	 */
	public IWeatherBuilder getWeatherBuilder(IWeather note);

	/**
	 * @return a retailer has product lister object.
	 */
	public IRetailerHasProductLister getRetailerHasProductLister();

	/**
	 * @return a retailer has product builder object.
	 */
	public IRetailerHasProductBuilder getRetailerHasProductBuilder();

	/**
	 * @param note a retailer has product entry.
	 * @return a retailer has product builder object for the given entry.
	 */
	public IRetailerHasProductBuilder getRetailerHasProductBuilder(IRetailerHasProduct note);

	/**
	 * @return a product brand lister object.
	 */
	public IProductBrandLister getProductBrandLister();

	/**
	 * @return a product brand builder object.
	 */
	public IProductBrandBuilder getProductBrandBuilder();

	/**
	 * @param note a product brand.
	 * @return a product brand builder object for the given product brand.
	 */
	public IProductBrandBuilder getProductBrandBuilder(IProductBrand note);

	/**
	 * @return a husbandry class lister object.
	 */
	public IHusbandryClassLister getHusbandryClassLister();

	/**
	 * @return a husbandry class builder object.
	 */
	public IHusbandryClassBuilder getHusbandryClassBuilder();

	/**
	 * @param note a husbandry class.
	 * @return a husbandry class builder object for the given husbandry class.
	 */
	public IHusbandryClassBuilder getHusbandryClassBuilder(IHusbandryClass note);

	/**
	 * @return an affliction lister object.
	 */
	public IAfflictionLister getAfflictionLister();

	/**
	 * @return an affliction builder object.
	 */
	public IAfflictionBuilder getAfflictionBuilder();

	/**
	 * @param note an affliction.
	 * @return an affliction builder object for the given affliction.
	 */
	public IAfflictionBuilder getAfflictionBuilder(IAffliction note);

	/**
	 * @return a wildlife lister object.
	 */
	public IWildlifeLister getWildlifeLister();

	/**
	 * @return a wildlife builder object.
	 */
	public IWildlifeBuilder getWildlifeBuilder();

	/**
	 * @param note a wildlife sighting.
	 * @return a wildlife builder object for the given wildlife sighting.
	 */
	public IWildlifeBuilder getWildlifeBuilder(IWildlife note);

	/**
	 * @return a product lister object.
	 */
	public IProductLister getProductLister();

	/**
	 * @return a product builder object.
	 */
	public IProductBuilder getProductBuilder();

	/**
	 * @param note a product.
	 * @return a product builder object for the given product.
	 */
	public IProductBuilder getProductBuilder(IProduct note);

	/**
	 * @return a reminder lister object.
	 */
	public IReminderLister getReminderLister();

	/**
	 * @return a reminder builder object.
	 */
	public IReminderBuilder getReminderBuilder();

	/**
	 * @param note a reminder.
	 * @return a reminder builder object for the given reminder.
	 */
	public IReminderBuilder getReminderBuilder(IReminder note);

	/**
	 * @return a retailer lister object.
	 */
	public IRetailerLister getRetailerLister();

	/**
	 * @return a retailer builder object.
	 */
	public IRetailerBuilder getRetailerBuilder();

	/**
	 * @param note a retailer.
	 * @return a retailer builder object for the given retailer.
	 */
	public IRetailerBuilder getRetailerBuilder(IRetailer note);

	/**
	 * @return a purchase lister object.
	 */
	public IPurchaseLister getPurchaseLister();

	/**
	 * @return a purchase builder object.
	 */
	public IPurchaseBuilder getPurchaseBuilder();

	/**
	 * @param note a purchase.
	 * @return a purchase builder object for the given purchase.
	 */
	public IPurchaseBuilder getPurchaseBuilder(IPurchase note);

	/**
	 * @return a plant variety lister object.
	 */
	public IPlantVarietyLister getPlantVarietyLister();

	/**
	 * @return a plant variety builder object.
	 */
	public IPlantVarietyBuilder getPlantVarietyBuilder();

	/**
	 * @param note a plant variety.
	 * @return a plant variety builder object for the given plant variety.
	 */
	public IPlantVarietyBuilder getPlantVarietyBuilder(IPlantVariety note);
	/**
	 * @param note the plant species a new variety applies to.
	 * @return a plant variety builder object for the given plant species.
	 */
	public IPlantVarietyBuilder getPlantVarietyBuilder(IPlantSpecies note);
	/**
	 * @param species the species this variety applies to
	 * @param note a plant variety.
	 * @return a plant variety builder object for the given plant variety.
	 */
	public IPlantVarietyBuilder getPlantVarietyBuilder(IPlantSpecies species, IPlantVariety note);

	/**
	 * @return an affliction event lister object.
	 */
	public IAfflictionEventLister getAfflictionEventLister();

	/**
	 * @return an affliction event builder object.
	 */
	public IAfflictionEventBuilder getAfflictionEventBuilder();

	/**
	 * @param note an affliction event.
	 * @return an affliction event builder object for the given affliction event.
	 */
	public IAfflictionEventBuilder getAfflictionEventBuilder(IAfflictionEvent note);

	/**
	 * @return a plant note lister object.
	 */
	public IPlantNoteLister getPlantNoteLister();

	/**
	 * @return a plant note builder object.
	 */
	public IPlantNoteBuilder getPlantNoteBuilder();

	/**
	 * @param note a plant note.
	 * @return a plant note builder object for the given plant note.
	 */
	public IPlantNoteBuilder getPlantNoteBuilder(IPlantNote note);

	/**
	 * @return a husbandry lister object.
	 */
	public IHusbandryLister getHusbandryLister();

	/**
	 * @return a husbandry builder object.
	 */
	public IHusbandryBuilder getHusbandryBuilder();

	/**
	 * @param note a husbandry entry.
	 * @return a husbandry builder object for the given husbandry entry.
	 */
	public IHusbandryBuilder getHusbandryBuilder(IHusbandry note);

	/**
	 * @return a to-do list lister object.
	 */
	public IToDoListLister getToDoListLister();

	/**
	 * @return a to-do list builder object.
	 */
	public IToDoListBuilder getToDoListBuilder();

	/**
	 * @param note a to-do list entry.
	 * @return a to-do list builder object for the given to-do list entry.
	 */
	public IToDoListBuilder getToDoListBuilder(IToDoList note);

	/**
	 * @return a weather condition lister object.
	 */
	public IWeatherConditionLister getWeatherConditionLister();

	/**
	 * @return a weather condition builder object.
	 */
	public IWeatherConditionBuilder getWeatherConditionBuilder();

	/**
	 * @param note a weather condition.
	 * @return a weather condition builder object for the given weather condition.
	 */
	public IWeatherConditionBuilder getWeatherConditionBuilder(IWeatherCondition note);

	/**
	 * @return a plant species lister object.
	 */
	public IPlantSpeciesLister getPlantSpeciesLister();

	/**
	 * @return a plant species builder object.
	 */
	public IPlantSpeciesBuilder getPlantSpeciesBuilder();

	/**
	 * @param note a plant species.
	 * @return a plant species builder object for the given plant species.
	 */
	public IPlantSpeciesBuilder getPlantSpeciesBuilder(IPlantSpecies note);

	/**
	 * @return a sale lister object.
	 */
	public ISaleLister getSaleLister();

	/**
	 * @return a sale builder object.
	 */
	public ISaleBuilder getSaleBuilder();

	/**
	 * @param note a sale.
	 * @return a sale builder object for the given sale.
	 */
	public ISaleBuilder getSaleBuilder(ISale note);

	/**
	 * @return a sale item lister object.
	 */
	public ISaleItemLister getSaleItemLister();

	/**
	 * @return a sale item builder object.
	 */
	public ISaleItemBuilder getSaleItemBuilder();

	/**
	 * @param note a sale item.
	 * @return a sale item builder object for the given sale item.
	 */
	public ISaleItemBuilder getSaleItemBuilder(ISaleItem note);

	/**
	 * @return a location lister object.
	 */
	public ILocationLister getLocationLister();

	/**
	 * @return a location builder object.
	 */
	public ILocationBuilder getLocationBuilder();

	/**
	 * @param note a location.
	 * @return a location builder object for the given location.
	 */
	public ILocationBuilder getLocationBuilder(ILocation note);

	/**
	 * @return a journal lister object.
	 */
	public IJournalLister getJournalLister();

	/**
	 * @return a journal builder object.
	 */
	public IJournalBuilder getJournalBuilder();

	/**
	 * @param note a journal entry.
	 * @return a journal builder object for the given journal entry.
	 */
	public IJournalBuilder getJournalBuilder(IJournal note);

	/**
	 * @return a review lister object.
	 */
	public IReviewLister getReviewLister();

	/**
	 * @return a review builder object.
	 */
	public IReviewBuilder getReviewBuilder();

	/**
	 * @param note a review.
	 * @return a review builder object for the given review.
	 */
	public IReviewBuilder getReviewBuilder(IReview note);

	/**
	 * @return a crop rotation group lister object.
	 */
	public ICropRotationGroupLister getCropRotationGroupLister();

	/**
	 * @return a crop rotation group builder object.
	 */
	public ICropRotationGroupBuilder getCropRotationGroupBuilder();

	/**
	 * @param note a crop rotation group.
	 * @return a crop rotation group builder object for the given crop rotation group.
	 */
	public ICropRotationGroupBuilder getCropRotationGroupBuilder(ICropRotationGroup note);

	/**
	 * @return a cropping plan lister object.
	 */
	public ICroppingPlanLister getCroppingPlanLister();

	/**
	 * @return a cropping plan builder object.
	 */
	public ICroppingPlanBuilder getCroppingPlanBuilder();

	/**
	 * @param note a cropping plan.
	 * @return a cropping plan builder object for the given cropping plan.
	 */
	public ICroppingPlanBuilder getCroppingPlanBuilder(ICroppingPlan note);

	/**
	 * @return a cropping actual lister object.
	 */
	public ICroppingActualLister getCroppingActualLister();

	/**
	 * @return a cropping actual builder object.
	 */
	public ICroppingActualBuilder getCroppingActualBuilder();

	/**
	 * @param note a cropping actual entry.
	 * @return a cropping actual builder object for the given cropping actual entry.
	 */
	public ICroppingActualBuilder getCroppingActualBuilder(ICroppingActual note);

	/**
	 * @return a lifecycle analysis lister
	 */
	public ILifecycleAnalysisLister getLifecycleAnalysisLister();

	/**
	 * Copy the database to a set of JSON files.
	 * @param props the properties for the server to copy from.
	 * @throws IOException if a general error occurs
	 * @throws GNDBException if a general error occurs
	 */
	public void toJson(Preferences props) throws IOException, GNDBException;

	/**
	 * Load a database from JSON files.
	 * @param props the properties for the server to load the data to.
	 * @throws IOException if a general error occurs
	 * @throws GNDBException if a general error occurs
	 */
	public void fromJson(Preferences props) throws IOException, GNDBException;

}
