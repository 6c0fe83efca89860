/*
 * Gathers diary entries of many kinds for one date range into a single sorted list of DiaryBean.
 * Callers set it up through the fluent methods, which only record flags and selected beans, and
 * then call fetch(), which turns those settings into queries on the listers from the current trug.
 * A category is queried only when its "all" flag is set or it has selected items. The plant
 * species and variety selection is shared by husbandry, groundwork, affliction events, sales and
 * products. Selections add up over repeated calls, so all setup must come before fetch().
 */
package uk.co.ixvotro;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.AfflictionBean;
import uk.co.ixvotro.fxbean.AfflictionClassBean;
import uk.co.ixvotro.fxbean.GroundworkActivityBean;
import uk.co.ixvotro.fxbean.HusbandryClassBean;
import uk.co.ixvotro.fxbean.LocationBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;
import uk.co.ixvotro.fxbean.ProductBrandBean;
import uk.co.ixvotro.fxbean.ProductCategoryBean;
import uk.co.ixvotro.fxbean.RetailerBean;
import uk.co.ixvotro.fxbean.WeatherConditionBean;
import uk.co.ixvotro.fxbean.WildlifeSpeciesBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAffliction;
import uk.co.ixvotro.spi.IAfflictionEventLister;
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IGroundworkLister;
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.IHusbandryLister;
import uk.co.ixvotro.spi.IJournalLister;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IProductBrand;
import uk.co.ixvotro.spi.IProductCategory;
import uk.co.ixvotro.spi.IProductLister;
import uk.co.ixvotro.spi.IPurchase;
import uk.co.ixvotro.spi.IPurchaseItemLister;
import uk.co.ixvotro.spi.IPurchaseLister;
import uk.co.ixvotro.spi.IRetailer;
import uk.co.ixvotro.spi.ISale;
import uk.co.ixvotro.spi.ISaleItemLister;
import uk.co.ixvotro.spi.ISaleLister;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.IWeatherCondition;
import uk.co.ixvotro.spi.IWeatherLister;
import uk.co.ixvotro.spi.IWildlifeLister;
import uk.co.ixvotro.spi.IWildlifeSpecies;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;

final class DiaryBeanLister {
    private final static Logger LOGGER = LogManager.getLogger();
    /**
     * Each "all" flag pairs with a selection list: a set flag means no filter on that item and
     * wins over any list, a non-empty list means filter by those items, and a false flag with an
     * empty list means that category is skipped in fetch().
     */
    private boolean allHusbandryClass = false;
    /**
     * Every list starts as the shared immutable empty list, and the adders replace it with a new
     * ArrayList on the first non-empty add, since addAll of a non-empty collection onto
     * Collections.emptyList() would throw UnsupportedOperationException.
     */
    private List<HusbandryClassBean> husbandryClassList = Collections.emptyList();
    private boolean allGroundworkActivity = false;
    private List<GroundworkActivityBean> groundworkActivityList = Collections.emptyList();
    private boolean allAfflictionClass = false;
    private List<AfflictionClassBean> afflictionClassList = Collections.emptyList();
    private boolean allAffliction = false;
    private List<AfflictionBean> afflictionList = Collections.emptyList();
    private boolean allWeatherCondition = false;
    private List<WeatherConditionBean> weatherConditionList = Collections.emptyList();
    private boolean allRetailers = false;
    private List<RetailerBean> retailerList = Collections.emptyList();
    private boolean allProductCategories = false;
    private List<ProductCategoryBean> productCategoryList = Collections.emptyList();
    private boolean allProductBrands = false;
    /**
     * Asks for products with no brand; allProductBrands() and noProductBrands() each clear the
     * other, so at most one of the two is true.
     */
    private boolean noProductBrands = false;
    private List<ProductBrandBean> productBrandList = Collections.emptyList();
    private boolean allWildlifeSpecies = false;
    private List<WildlifeSpeciesBean> wildlifeSpeciesList = Collections.emptyList();
    private boolean allSales = false;
    private boolean allJournal = false;
    private boolean allPlants = false;
    /**
     * Asks for entries with no plant; allPlants() and noPlants() each clear the other, so at most
     * one of the two is true.
     */
    private boolean noPlants = false;
    private List<PlantSpeciesBean> plantSpeciesList = Collections.emptyList();
    private List<PlantVarietyBean> plantVarietyList = Collections.emptyList();
    private boolean allLocations = false;
    private boolean noLocations = false;
    private List<LocationBean> locationsList = Collections.emptyList();
    /**
     * Stay null until set; the setters ignore null, so once a date is set it can't be cleared
     * through them.
     */
    LocalDate fromDate = null;
    LocalDate toDate = null;

    /**
     * Runs one query per enabled category in a fixed order (husbandry, groundwork, afflictions,
     * weather, wildlife, sales, journal, purchases), converts each record with DiaryBean.from,
     * adds it to one list and sorts that list at the end. A GNDBException in any query goes to
     * PanicHandler.panic, and the code after it goes on with whatever that step left.
     */
    List<DiaryBean> fetch() {
        EntryMessage entryMessage = LOGGER.traceEntry("fetch(): fromDate:{}, toDate:{}", fromDate, toDate);
        // One trug supplies every lister used below.
        ITrug trug = TrugServer.getTrugServer().getTrug();
        List<DiaryBean> list = new ArrayList<>();
        // Unwraps the selected beans once, for reuse by every category that filters on plants; a
        // bean whose get() holds no value is dropped, so two selected beans can give one item.
        List<IPlantSpecies> plantSpeciesItems = new ArrayList<>(plantSpeciesList.size());
        if (!plantSpeciesList.isEmpty()) {
            plantSpeciesItems.addAll(plantSpeciesList.stream().filter(i -> i.get().isPresent()).map(i -> i.get().get()).toList());
        }
        List<IPlantVariety> plantVarietyItems = new ArrayList<>(plantVarietyList.size());
        if (!plantVarietyList.isEmpty()) {
            plantVarietyItems.addAll(plantVarietyList.stream().filter(i -> i.get().isPresent()).map(i -> i.get().get()).toList());
        }
        // Locations are unwrapped the same way and handed to husbandry only.
        List<ILocation> locationItems = new ArrayList<>(locationsList.size());
        if (!locationsList.isEmpty()) {
            locationItems = locationsList.stream().filter(i -> i.get().isPresent()).map(i -> i.get().get()).toList();
        }
        // Husbandry classes use class as a filter, then plants and locations.
        if (allHusbandryClass || !husbandryClassList.isEmpty()) {
            // Every lister gets the same date range, so each category covers the same period.
            IHusbandryLister husbandryLister = trug.getHusbandryLister().fromDate(this.fromDate).toDate(this.toDate);
            // allHusbandryClass wins over any selected classes; only without it does the class
            // list become a filter.
            if (!husbandryClassList.isEmpty() && !allHusbandryClass) {
                List<IHusbandryClass> husbandryClassItems = new ArrayList<>(husbandryClassList.size());
                husbandryClassItems.addAll(husbandryClassList.stream().filter(i -> i.get().isPresent()).map(i -> i.get().get()).toList());
                husbandryLister.husbandryClass(husbandryClassItems);
            }
            // Unless allPlants is set, the species and variety lists are passed as they stand, and
            // they may be empty.
            if (!allPlants) {
                husbandryLister.plantSpecies(plantSpeciesItems);
                husbandryLister.plantVariety(plantVarietyItems);
            }
            // Locations are passed whenever husbandry runs; the allLocations and noLocations flags
            // aren't read here.
            husbandryLister.location(locationItems);
            try {
                // DiaryBean.from turns each record into a diary row; rows from all categories pile
                // up in this one list.
                list.addAll(husbandryLister.fetch().stream().map(DiaryBean::from).toList());
            } catch (GNDBException e) {
                PanicHandler.panic(e);
            }
            LOGGER.debug("fetch(): after HU: List:{}", list);
        }
        // Ground work uses activities and plants as filter.
        if (allGroundworkActivity || !groundworkActivityList.isEmpty()) {
            IGroundworkLister groundworkLister = trug.getGroundworkLister().fromDate(this.fromDate).toDate(this.toDate);
            if (!groundworkActivityList.isEmpty() && !allGroundworkActivity) {
                List<IGroundworkActivity> groundworkActivityItems = new ArrayList<>(groundworkActivityList.size());
                groundworkActivityItems.addAll(groundworkActivityList.stream().filter(i -> i.get().isPresent()).map(i -> i.get().get()).toList());
                groundworkLister.groundworkActivity(groundworkActivityItems);
            }
            // Three plant cases: with noPlants only entries with no plant are asked for, with
            // allPlants there is no plant filter, and otherwise the selection is passed. For
            // example, plantSpecies(a) alone passes a one-item species list and an empty variety
            // list.
            if (noPlants) {
                groundworkLister.requireNoPlant();
            } else if (!allPlants) {
                groundworkLister.plantSpecies(plantSpeciesItems);
                groundworkLister.plantVariety(plantVarietyItems);
            }
            try {
                list.addAll(groundworkLister.fetch().stream().map(DiaryBean::from).toList());
            } catch (GNDBException e) {
                PanicHandler.panic(e);
            }
            LOGGER.debug("fetch(): after GW: List:{}", list);
        }
        // Affliction Events use afflictions and plants as filter, with both being optional
        if (allAffliction || !afflictionList.isEmpty()) {
            IAfflictionEventLister afflictionEventLister = trug.getAfflictionEventLister().fromDate(this.fromDate).toDate(this.toDate);
            if (!afflictionList.isEmpty() && !allAffliction) {
                List<IAffliction> afflictionItems = new ArrayList<>(afflictionList.size());
                afflictionItems.addAll(afflictionList.stream().filter(i -> i.get().isPresent()).map(i -> i.get().get()).toList());
                afflictionEventLister.affliction(afflictionItems);
            }
            // Same three-way plant choice as groundwork: no plant, any plant, or the selection.
            if (noPlants) {
                afflictionEventLister.requireNoPlant();
            } else if (!allPlants) {
                afflictionEventLister.plantSpecies(plantSpeciesItems);
                afflictionEventLister.plantVariety(plantVarietyItems);
            }
            try {
                list.addAll(afflictionEventLister.fetch().stream().map(DiaryBean::from).toList());
            } catch (GNDBException e) {
                PanicHandler.panic(e);
            }
            LOGGER.debug("fetch(): after AF: List:{}", list);
        }
        // Weather Conditions use a weather condition as a primary filter
        if (allWeatherCondition || !weatherConditionList.isEmpty()) {
            // Weather has no plant or location filter, only the date range and the optional
            // condition list.
            IWeatherLister weatherLister = trug.getWeatherLister().fromDate(this.fromDate).toDate(this.toDate);
            if (!weatherConditionList.isEmpty() && !allWeatherCondition) {
                List<IWeatherCondition> weatherItems = new ArrayList<>(weatherConditionList.size());
                weatherItems.addAll(weatherConditionList.stream().filter(i -> i.get().isPresent()).map(i -> i.get().get()).toList());
                weatherLister.weatherCondition(weatherItems);
            }
            try {
                list.addAll(weatherLister.fetch().stream().map(DiaryBean::from).toList());
            } catch (GNDBException e) {
                PanicHandler.panic(e);
            }
            LOGGER.debug("fetch(): after WE: List:{}", list);
        }
        // Wildlife Sightings use a wildlife species as a primary filter
        if (allWildlifeSpecies || !wildlifeSpeciesList.isEmpty()) {
            // Wildlife sightings are filtered only by date and the optional species list.
            IWildlifeLister wildlifeLister = trug.getWildlifeLister().fromDate(this.fromDate).toDate(this.toDate);
            if (!wildlifeSpeciesList.isEmpty() && !allWildlifeSpecies) {
                List<IWildlifeSpecies> wildlifeSpeciesItems = new ArrayList<>(wildlifeSpeciesList.size());
                wildlifeSpeciesItems.addAll(wildlifeSpeciesList.stream().filter(i -> i.get().isPresent()).map(i -> i.get().get()).toList());
                wildlifeLister.wildlifeSpecies(wildlifeSpeciesItems);
            }
            try {
                list.addAll(wildlifeLister.fetch().stream().map(DiaryBean::from).toList());
            } catch (GNDBException e) {
                PanicHandler.panic(e);
            }
            LOGGER.debug("fetch(): after WI: List:{}", list);
        }
        // Sales use plants as a filter
        if (allSales && !noPlants) {
            ISaleLister saleLister = trug.getSaleLister().fromDate(this.fromDate).toDate(this.toDate);
            if (!allPlants) {
                saleLister.plantSpecies(plantSpeciesItems);
                saleLister.plantVariety(plantVarietyItems);
            }
            // Starts empty so that, if panic returns after a failed fetch, the check below skips
            // the sale items.
            List<ISale> sales = Collections.emptyList();
            try {
                sales = saleLister.fetch();
            } catch (GNDBException e) {
                PanicHandler.panic(e);
            }
            // Sale items are fetched only when sales were found, limited to those sales.
            if (sales != null && !sales.isEmpty()) {
                list.addAll(sales.stream().map(DiaryBean::from).toList());
                ISaleItemLister saleItemLister = trug.getSaleItemLister();
                try {
                    // The plant lists go to the item lister whether or not allPlants is set, so
                    // items are also filtered on the plant selection.
                    list.addAll(saleItemLister.sale(sales)
                            .plantSpecies(plantSpeciesItems)
                            .plantVariety(plantVarietyItems)
                            .fetch().stream().map(DiaryBean::from).toList());
                } catch (GNDBException e) {
                    PanicHandler.panic(e);
                }
            }
            LOGGER.debug("fetch(): after SA: List:{}", list);
        }
        // Journal entries use no filters
        if (allJournal) {
            // Journal entries are filtered only by the date range.
            IJournalLister journalLister = trug.getJournalLister().fromDate(this.fromDate).toDate(this.toDate);
            try {
                list.addAll(journalLister.fetch().stream().map(DiaryBean::from).toList());
            } catch (GNDBException e) {
                PanicHandler.panic(e);
            }
            LOGGER.debug("fetch(): after WI: List:{}", list);
        }
        // Purchases can be filtered by retailer and product category
        if ((allRetailers || !retailerList.isEmpty()) && (allProductCategories || !productCategoryList.isEmpty())) {
            IPurchaseLister purchaseLister = trug.getPurchaseLister().fromDate(this.fromDate).toDate(this.toDate);
            if (!retailerList.isEmpty() && !allRetailers) {
                List<IRetailer> retailerItems = new ArrayList<>(retailerList.size());
                retailerItems.addAll(retailerList.stream().filter(i -> i.get().isPresent()).map(i -> i.get().get()).toList());
                purchaseLister.retailer(retailerItems);
            }
            // Products are looked up first, and the matches then limit which purchases are
            // fetched.
            IProductLister productLister = trug.getProductLister();
            if (!allPlants) {
                // Under noPlants products with no plant species are asked for; under allPlants no
                // plant filter is set.
                if (noPlants) {
                    productLister.plantSpeciesRequireNull(true);
                } else {
                    productLister.plantSpecies(plantSpeciesItems);
                    productLister.plantVariety(plantVarietyItems);
                }
            }
            if (!productCategoryList.isEmpty() && !allProductCategories) {
                List<IProductCategory> productCategoryItems = new ArrayList<>(productCategoryList.size());
                productCategoryItems.addAll(productCategoryList.stream().filter(i -> i.get().isPresent()).map(i -> i.get().get()).toList());
                productLister.productCategory(productCategoryItems);
            }
            // Brands follow the same three-way rule: all means no filter, none means products with
            // no brand, and otherwise the chosen brands, which may be an empty list.
            if (!allProductBrands) {
                if (noProductBrands) {
                    productLister.productBrandRequireNull(true);
                } else {
                    List<IProductBrand> productBrandItems = new ArrayList<>(productBrandList.size());
                    productBrandItems.addAll(productBrandList.stream().filter(i -> i.get().isPresent()).map(i -> i.get().get()).toList());
                    productLister.productBrand(productBrandItems);
                }
            }
            // Stays empty when no product query runs, and it is later passed to the purchase item
            // lister as it stands.
            List<IProduct> products = Collections.emptyList();
            // The product query runs only if plants, categories or brands are restricted; with
            // allPlants, allProductCategories and allProductBrands all set, purchases are filtered
            // only by date and retailer.
            if (!allPlants || !allProductCategories || !allProductBrands) {
                try {
                    products = productLister.fetch();
                } catch (GNDBException e) {
                    PanicHandler.panic(e);
                }
                // When the product query returns nothing, no product filter is set, so the
                // purchases aren't limited by product.
                if (!products.isEmpty()) {
                    purchaseLister.product(products);
                }
            }
            List<IPurchase> purchases = Collections.emptyList();
            try {
                purchases = purchaseLister.fetch();
            } catch (GNDBException e) {
                PanicHandler.panic(e);
            }
            // Purchase items are fetched only for the purchases found, and limited to the products
            // list from above.
            if (purchases != null && !purchases.isEmpty()) {
                list.addAll(purchases.stream().map(DiaryBean::from).toList());
                IPurchaseItemLister purchaseItemLister = trug.getPurchaseItemLister();
                try {
                    list.addAll(purchaseItemLister.purchase(purchases)
                            .product(products)
                            .fetch().stream().map(DiaryBean::from).toList());
                } catch (GNDBException e) {
                    PanicHandler.panic(e);
                }
            }
            LOGGER.debug("fetch(): after PU: List:{}", list);
        }

        // A null comparator sorts by DiaryBean's natural ordering, which merges the categories
        // into one sequence.
        list.sort(null);
        LOGGER.traceExit(entryMessage);
        return list;
    }

    /**
     * Null is ignored and the current fromDate is kept; it returns this for chaining.
     */
    public DiaryBeanLister fromDate(LocalDate from) {
        if (from == null) {
            return this;
        }
        this.fromDate = from;
        return this;
    }

    /**
     * Null is ignored and the current toDate is kept.
     */
    public DiaryBeanLister toDate(LocalDate to) {
        if (to == null) {
            return this;
        }
        this.toDate = to;
        return this;
    }


    /**
     * Makes fetch() run husbandry with no class filter, even if classes were also selected.
     */
    public DiaryBeanLister allHusbandryClass() {
        this.allHusbandryClass = true;
        return this;
    }

    /**
     * Delegates to the list overload; a null or empty array changes nothing.
     */
    public DiaryBeanLister husbandryClass(HusbandryClassBean... items) {
        if (items == null) {
            return this;
        }
        if (items.length == 0) {
            return this;
        }
        return husbandryClass(Arrays.asList(items));
    }

    /**
     * Appends to what earlier calls added, without removing duplicates; a null or empty list
     * changes nothing.
     */
    public DiaryBeanLister husbandryClass(List<HusbandryClassBean> items) {
        if (items == null) {
            return this;
        }
        if (items.isEmpty()) {
            return this;
        }
        if (this.husbandryClassList.isEmpty()) {
            this.husbandryClassList = new ArrayList<>(items.size());
        }
        this.husbandryClassList.addAll(items);
        return this;
    }

    /**
     * Makes fetch() run groundwork with no activity filter.
     */
    public DiaryBeanLister allGroundworkActivity() {
        this.allGroundworkActivity = true;
        return this;
    }

    /**
     * Delegates to the list overload; a null or empty array changes nothing.
     */
    public DiaryBeanLister groundworkActivity(GroundworkActivityBean... items) {
        if (items == null) {
            return this;
        }
        if (items.length == 0) {
            return this;
        }
        return groundworkActivity(Arrays.asList(items));
    }

    /**
     * Appends to what earlier calls added; the first non-empty call swaps the immutable initial
     * list for an ArrayList.
     */
    public DiaryBeanLister groundworkActivity(List<GroundworkActivityBean> items) {
        if (items == null) {
            return this;
        }
        if (items.isEmpty()) {
            return this;
        }
        if (this.groundworkActivityList.isEmpty()) {
            this.groundworkActivityList = new ArrayList<>(items.size());
        }
        this.groundworkActivityList.addAll(items);
        return this;
    }

    /**
     * Sets its own flag and also allAffliction, so affliction events are fetched without an
     * affliction filter.
     */
    public DiaryBeanLister allAfflictionClass() {
        this.allAfflictionClass = true;
        return allAffliction();
    }

    /**
     * Makes fetch() run affliction events with no affliction filter.
     */
    public DiaryBeanLister allAffliction() {
        this.allAffliction = true;
        return this;
    }

    /**
     * Delegates to the list overload; a null or empty array changes nothing.
     */
    public DiaryBeanLister affliction(AfflictionBean... items) {
        if (items == null) {
            return this;
        }
        if (items.length == 0) {
            return this;
        }
        return affliction(Arrays.asList(items));
    }

    /**
     * Appends to what earlier calls added; a null or empty list changes nothing.
     */
    public DiaryBeanLister affliction(List<AfflictionBean> items) {
        if (items == null) {
            return this;
        }
        if (items.isEmpty()) {
            return this;
        }
        if (this.afflictionList.isEmpty()) {
            this.afflictionList = new ArrayList<>(items.size());
        }
        this.afflictionList.addAll(items);
        return this;
    }

    /**
     * Makes fetch() run weather with no condition filter.
     */
    public DiaryBeanLister allWeatherCondition() {
        this.allWeatherCondition = true;
        return this;
    }

    /**
     * Delegates to the list overload; a null or empty array changes nothing.
     */
    public DiaryBeanLister weatherCondition(WeatherConditionBean... items) {
        if (items == null) {
            return this;
        }
        if (items.length == 0) {
            return this;
        }
        return weatherCondition(Arrays.asList(items));
    }

    /**
     * Appends to what earlier calls added; a null or empty list changes nothing.
     */
    public DiaryBeanLister weatherCondition(List<WeatherConditionBean> items) {
        if (items == null) {
            return this;
        }
        if (items.isEmpty()) {
            return this;
        }
        if (this.weatherConditionList.isEmpty()) {
            this.weatherConditionList = new ArrayList<>(items.size());
        }
        this.weatherConditionList.addAll(items);
        return this;
    }

    /**
     * Counts as a retailer choice for purchases, with no retailer filter.
     */
    public DiaryBeanLister allRetailers() {
        this.allRetailers = true;
        return this;
    }

    /**
     * Delegates to the list overload; a null or empty array changes nothing.
     */
    public DiaryBeanLister retailer(RetailerBean... items) {
        if (items == null) {
            return this;
        }
        if (items.length == 0) {
            return this;
        }
        return retailer(Arrays.asList(items));
    }

    /**
     * Appends to what earlier calls added; any non-empty list counts as a retailer choice for
     * purchases.
     */
    public DiaryBeanLister retailer(List<RetailerBean> items) {
        if (items == null) {
            return this;
        }
        if (items.isEmpty()) {
            return this;
        }
        if (this.retailerList.isEmpty()) {
            this.retailerList = new ArrayList<>(items.size());
        }
        this.retailerList.addAll(items);
        return this;
    }

    /**
     * Counts as a category choice for purchases, with no category filter on products.
     */
    public DiaryBeanLister allProductCategories() {
        this.allProductCategories = true;
        return this;
    }

    /**
     * Delegates to the list overload; a null or empty array changes nothing.
     */
    public DiaryBeanLister productCategory(ProductCategoryBean... items) {
        if (items == null) {
            return this;
        }
        if (items.length == 0) {
            return this;
        }
        return productCategory(Arrays.asList(items));
    }

    /**
     * Appends to what earlier calls added; a non-empty list becomes the product category filter.
     */
    public DiaryBeanLister productCategory(List<ProductCategoryBean> items) {
        if (items == null) {
            return this;
        }
        if (items.isEmpty()) {
            return this;
        }
        if (this.productCategoryList.isEmpty()) {
            this.productCategoryList = new ArrayList<>(items.size());
        }
        this.productCategoryList.addAll(items);
        return this;
    }


    /**
     * Clears noProductBrands, so the last of allProductBrands() and noProductBrands() decides.
     */
    public DiaryBeanLister allProductBrands() {
        this.noProductBrands = false;
        this.allProductBrands = true;
        return this;
    }

    /**
     * Clears allProductBrands, so fetch() asks for products with no brand.
     */
    public DiaryBeanLister noProductBrands() {
        this.noProductBrands = true;
        this.allProductBrands = false;
        return this;
    }

    /**
     * Delegates to the list overload; a null or empty array changes nothing.
     */
    public DiaryBeanLister productBrand(ProductBrandBean... items) {
        if (items == null) {
            return this;
        }
        if (items.length == 0) {
            return this;
        }
        return productBrand(Arrays.asList(items));
    }

    /**
     * Appends to what earlier calls added; the list is used only when neither brand flag is set.
     */
    public DiaryBeanLister productBrand(List<ProductBrandBean> items) {
        if (items == null) {
            return this;
        }
        if (items.isEmpty()) {
            return this;
        }
        if (this.productBrandList.isEmpty()) {
            this.productBrandList = new ArrayList<>(items.size());
        }
        this.productBrandList.addAll(items);
        return this;
    }

    /**
     * Sets allWildlifeSpecies, so sightings are fetched with no species filter.
     */
    public DiaryBeanLister allWildlife() {
        this.allWildlifeSpecies = true;
        return this;
    }

    /**
     * Delegates to the list overload; a null or empty array changes nothing.
     */
    public DiaryBeanLister wildlifeSpecies(WildlifeSpeciesBean... items) {
        if (items == null) {
            return this;
        }
        if (items.length == 0) {
            return this;
        }
        return wildlifeSpecies(Arrays.asList(items));
    }

    /**
     * Appends to what earlier calls added; a null or empty list changes nothing.
     */
    public DiaryBeanLister wildlifeSpecies(List<WildlifeSpeciesBean> items) {
        if (items == null) {
            return this;
        }
        if (items.isEmpty()) {
            return this;
        }
        if (this.wildlifeSpeciesList.isEmpty()) {
            this.wildlifeSpeciesList = new ArrayList<>(items.size());
        }
        this.wildlifeSpeciesList.addAll(items);
        return this;
    }

    /**
     * Sales have no selection list, so this flag is the only way to include them.
     */
    public DiaryBeanLister allSales() {
        this.allSales = true;
        return this;
    }


    /**
     * Journal entries have no selection list, so this flag is the only way to include them.
     */
    public DiaryBeanLister allJournal() {
        this.allJournal = true;
        return this;
    }

    /**
     * Clears noPlants; every plant-filtered category then runs with no plant filter.
     */
    public DiaryBeanLister allPlants() {
        this.allPlants = true;
        this.noPlants = false;
        return this;
    }

    /**
     * Clears allPlants; groundwork, affliction events and products then ask for entries with no
     * plant, and sales are skipped.
     */
    public DiaryBeanLister noPlants() {
        this.noPlants = true;
        this.allPlants = false;
        return this;
    }

    /**
     * Delegates to the list overload; a null or empty array changes nothing.
     */
    public DiaryBeanLister plantSpecies(PlantSpeciesBean... items) {
        if (items == null) {
            return this;
        }
        if (items.length == 0) {
            return this;
        }
        return plantSpecies(Arrays.asList(items));
    }

    /**
     * Appends to what earlier calls added; the same list feeds every plant-filtered category.
     */
    public DiaryBeanLister plantSpecies(List<PlantSpeciesBean> items) {
        if (items == null) {
            return this;
        }
        if (items.isEmpty()) {
            return this;
        }
        if (this.plantSpeciesList.isEmpty()) {
            this.plantSpeciesList = new ArrayList<>(items.size());
        }
        this.plantSpeciesList.addAll(items);
        return this;
    }

    /**
     * Delegates to the list overload; a null or empty array changes nothing.
     */
    public DiaryBeanLister plantVariety(PlantVarietyBean... items) {
        if (items == null) {
            return this;
        }
        if (items.length == 0) {
            return this;
        }
        return plantVariety(Arrays.asList(items));
    }

    /**
     * Appends to what earlier calls added; a null or empty list changes nothing.
     */
    public DiaryBeanLister plantVariety(List<PlantVarietyBean> items) {
        if (items == null) {
            return this;
        }
        if (items.isEmpty()) {
            return this;
        }
        if (this.plantVarietyList.isEmpty()) {
            this.plantVarietyList = new ArrayList<>(items.size());
        }
        this.plantVarietyList.addAll(items);
        return this;
    }

    /**
     * Delegates to the list overload; a null or empty array changes nothing.
     */
    public DiaryBeanLister plantCatalogue(PlantCatalogueBean... items) {
        if (items == null) {
            return this;
        }
        if (items.length == 0) {
            return this;
        }
        return plantCatalogue(Arrays.asList(items));
    }

    /**
     * Sorts catalogue beans into the species and variety lists by item type. A single bean of
     * another type throws IllegalArgumentException, while in a longer list such beans are dropped
     * without error. For example, a species, a variety and one other bean add one species and one
     * variety.
     */
    public DiaryBeanLister plantCatalogue(List<PlantCatalogueBean> items) {
        if (items == null) {
            return this;
        }
        if (items.isEmpty()) {
            return this;
        }
        // A single bean goes through the switch, so a wrong type fails at once and isn't skipped.
        if (items.size() == 1) {
            PlantCatalogueBean item = items.get(0);
            return switch (item.getItemType()) {
                case PLANTSPECIES -> plantSpecies((PlantSpeciesBean) item.getItem());
                case PLANTVARIETY -> plantVariety((PlantVarietyBean) item.getItem());
                default -> throw new IllegalArgumentException("DiaryBeanLister: plantCatalogue: bean has unexpected type: " + item.getItemType());
            };
        }
        // Either filtered list may come out empty, and the list adder then leaves that selection
        // as it was.
        plantSpecies(items.stream().filter(i -> i.getItemType() == NotebookEntryType.PLANTSPECIES)
                .map(i -> (PlantSpeciesBean) i.getItem()).collect(Collectors.toList()));
        plantVariety(items.stream().filter(i -> i.getItemType() == NotebookEntryType.PLANTVARIETY)
                .map(i -> (PlantVarietyBean) i.getItem()).collect(Collectors.toList()));
        return this;
    }

    /**
     * Clears noLocations; fetch() does not read this flag.
     */
    public DiaryBeanLister allLocations() {
        this.allLocations = true;
        this.noLocations = false;
        return this;
    }

    /**
     * Clears allLocations; fetch() does not read this flag.
     */
    public DiaryBeanLister noLocations() {
        this.noLocations = true;
        this.allLocations = false;
        return this;
    }

    /**
     * Delegates to the list overload; a null or empty array changes nothing.
     */
    public DiaryBeanLister locations(LocationBean... items) {
        if (items == null) {
            return this;
        }
        if (items.length == 0) {
            return this;
        }
        return locations(Arrays.asList(items));
    }

    /**
     * Appends to what earlier calls added; the list is used only as the husbandry location filter.
     */
    public DiaryBeanLister locations(List<LocationBean> items) {
        if (items == null) {
            return this;
        }
        if (items.isEmpty()) {
            return this;
        }
        if (this.locationsList.isEmpty()) {
            this.locationsList = new ArrayList<>(items.size());
        }
        this.locationsList.addAll(items);
        return this;
    }

}
