package uk.co.ixvotro.mysql;

import java.io.IOException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAffliction;
import uk.co.ixvotro.spi.IAfflictionBuilder;
import uk.co.ixvotro.spi.IAfflictionClass;
import uk.co.ixvotro.spi.IAfflictionClassBuilder;
import uk.co.ixvotro.spi.IAfflictionClassLister;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IAfflictionEventBuilder;
import uk.co.ixvotro.spi.IAfflictionEventLister;
import uk.co.ixvotro.spi.IAfflictionLister;
import uk.co.ixvotro.spi.ICropRotationGroup;
import uk.co.ixvotro.spi.ICropRotationGroupBuilder;
import uk.co.ixvotro.spi.ICropRotationGroupLister;
import uk.co.ixvotro.spi.ICroppingActual;
import uk.co.ixvotro.spi.ICroppingActualBuilder;
import uk.co.ixvotro.spi.ICroppingActualLister;
import uk.co.ixvotro.spi.ICroppingPlan;
import uk.co.ixvotro.spi.ICroppingPlanBuilder;
import uk.co.ixvotro.spi.ICroppingPlanLister;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IGroundworkActivityBuilder;
import uk.co.ixvotro.spi.IGroundworkActivityLister;
import uk.co.ixvotro.spi.IGroundworkBuilder;
import uk.co.ixvotro.spi.IGroundworkLister;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryBuilder;
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.IHusbandryClassBuilder;
import uk.co.ixvotro.spi.IHusbandryClassLister;
import uk.co.ixvotro.spi.IHusbandryLister;
import uk.co.ixvotro.spi.IJournal;
import uk.co.ixvotro.spi.IJournalBuilder;
import uk.co.ixvotro.spi.IJournalLister;
import uk.co.ixvotro.spi.ILifecycleAnalysisLister;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.ILocationBuilder;
import uk.co.ixvotro.spi.ILocationLister;
import uk.co.ixvotro.spi.IPlantNote;
import uk.co.ixvotro.spi.IPlantNoteBuilder;
import uk.co.ixvotro.spi.IPlantNoteLister;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantSpeciesBuilder;
import uk.co.ixvotro.spi.IPlantSpeciesLister;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPlantVarietyBuilder;
import uk.co.ixvotro.spi.IPlantVarietyLister;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IProductBrand;
import uk.co.ixvotro.spi.IProductBrandBuilder;
import uk.co.ixvotro.spi.IProductBrandLister;
import uk.co.ixvotro.spi.IProductBuilder;
import uk.co.ixvotro.spi.IProductCategory;
import uk.co.ixvotro.spi.IProductCategoryBuilder;
import uk.co.ixvotro.spi.IProductCategoryLister;
import uk.co.ixvotro.spi.IProductLister;
import uk.co.ixvotro.spi.IPurchase;
import uk.co.ixvotro.spi.IPurchaseBuilder;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IPurchaseItemBuilder;
import uk.co.ixvotro.spi.IPurchaseItemLister;
import uk.co.ixvotro.spi.IPurchaseLister;
import uk.co.ixvotro.spi.IReminder;
import uk.co.ixvotro.spi.IReminderBuilder;
import uk.co.ixvotro.spi.IReminderLister;
import uk.co.ixvotro.spi.IRetailer;
import uk.co.ixvotro.spi.IRetailerBuilder;
import uk.co.ixvotro.spi.IRetailerHasProduct;
import uk.co.ixvotro.spi.IRetailerHasProductBuilder;
import uk.co.ixvotro.spi.IRetailerHasProductLister;
import uk.co.ixvotro.spi.IRetailerLister;
import uk.co.ixvotro.spi.IReview;
import uk.co.ixvotro.spi.IReviewBuilder;
import uk.co.ixvotro.spi.IReviewLister;
import uk.co.ixvotro.spi.ISale;
import uk.co.ixvotro.spi.ISaleBuilder;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.ISaleItemBuilder;
import uk.co.ixvotro.spi.ISaleItemLister;
import uk.co.ixvotro.spi.ISaleLister;
import uk.co.ixvotro.spi.IShoppingList;
import uk.co.ixvotro.spi.IShoppingListBuilder;
import uk.co.ixvotro.spi.IShoppingListLister;
import uk.co.ixvotro.spi.IToDoList;
import uk.co.ixvotro.spi.IToDoListBuilder;
import uk.co.ixvotro.spi.IToDoListLister;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.IWeather;
import uk.co.ixvotro.spi.IWeatherBuilder;
import uk.co.ixvotro.spi.IWeatherCondition;
import uk.co.ixvotro.spi.IWeatherConditionBuilder;
import uk.co.ixvotro.spi.IWeatherConditionLister;
import uk.co.ixvotro.spi.IWeatherLister;
import uk.co.ixvotro.spi.IWildlife;
import uk.co.ixvotro.spi.IWildlifeBuilder;
import uk.co.ixvotro.spi.IWildlifeLister;
import uk.co.ixvotro.spi.IWildlifeSpecies;
import uk.co.ixvotro.spi.IWildlifeSpeciesBuilder;
import uk.co.ixvotro.spi.IWildlifeSpeciesLister;

/**
 * A class for implementing a persistent data store using a JDBC-accessed
 * SQL database (MariaDB, MySQL, hsqldb or SQLServer).
 */
public final class SQLTrug implements ITrug {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Returns a human- and machine-friendly name for this provider.
     *
     * @return a human- and machine-friendly name for this provider
     */
    @Override
    public String getName() {
        return "SQL";
    }

    
    /**
     * Returns the type of service provided by this {@link ITrug}.
     * 
     * @return the type of service provided by this {@code ITrug}
     */
    @Override
    public String getServiceType() {
        return "SQL";
    }

    
    /**
     * Returns a {@link Map} of all supported servers, keyed by server name.
     * 
     * @return a {@code Map} of all supported servers
     */
    @Override
    public Map<String, Properties> getServers() {
        LOGGER.traceEntry("getServers()");
        final Map<String, Properties> map = new HashMap<>();
        LOGGER.debug("getServers(): jdbc.drivers: " + System.getProperty("jdbc.drivers"));
        // Takes a snapshot of the drivers visible to this class's loader at this moment, so a
        // driver registered later is not reported until the next call.
        final List<Driver> driverlist = DriverManager.drivers().toList();
        LOGGER.debug("getServers(): drivers size: {}", driverlist.size());
        LOGGER.debug("getServers(): drivers list: {}", driverlist);
        
        // Each driver is probed inside its own try block, so one driver that fails or throws does
        // not stop the rest of the list from being checked.
        for (Driver driver : driverlist) {
            try {
                LOGGER.trace("Walking driver list: driver: {}", driver);
                
                // MariaDB
                if (driver.acceptsURL("jdbc:mariadb:")) {
                    LOGGER.debug("MariaDB support found");
                    final Properties props = new Properties();
                    // If two drivers claim the same prefix, the later one replaces the entry under
                    // this key, so the map holds at most one entry per database name.
                    map.put("MariaDB", props);
                    props.setProperty("name", "MariaDB");
                    props.setProperty("supported", "Y");
                    // Built from the driver's own major and minor numbers; a driver reporting 3
                    // and 1 gives "3.1". No patch level is included.
                    props.setProperty("driverversion", driver.getMajorVersion() + "." + driver.getMinorVersion());
                    LOGGER.info("MariaDB: driverversion: {}", props.get("driverversion"));
                    continue;
                }
                
                // MySQL
                if (driver.acceptsURL("jdbc:mysql:")) {
                    LOGGER.debug("MySQL support found");
                    final Properties props = new Properties();
                    map.put("MySQL", props);
                    props.setProperty("name", "MySQL");
                    props.setProperty("supported", "Y");
                    props.setProperty("driverversion", driver.getMajorVersion() + "." + driver.getMinorVersion());
                    LOGGER.info("MySQL: driverversion: {}", props.get("driverversion"));
                    continue;
                }
                
                // hsqldb
                if (driver.acceptsURL("jdbc:hsqldb:file:")) {
                    LOGGER.debug("hsqldb support found");
                    final Properties props = new Properties();
                    map.put("hsqldb", props);
                    props.setProperty("name", "hsqldb");
                    props.setProperty("supported", "Y");
                    props.setProperty("driverversion", driver.getMajorVersion() + "." + driver.getMinorVersion());
                    LOGGER.info("hsqldb: driverversion: {}", props.get("driverversion"));
                    continue;
                }
                
                // SQLServer
                if (driver.acceptsURL("jdbc:sqlserver://")) {
                    LOGGER.debug("SQLServer support found");
                    final Properties props = new Properties();
                    map.put("MSSQLServer", props);
                    props.setProperty("name", "MSSQLServer");
                    props.setProperty("supported", "Y");
                    props.setProperty("driverversion", driver.getMajorVersion() + "." + driver.getMinorVersion());
                    LOGGER.info("MSSQLServer: driverversion: {}", props.get("driverversion"));
                    continue;
                }
                
                // A driver that matches none of the four prefixes is left out of the map and only
                // logged.
                LOGGER.debug("unsupported driver found: {}", driver);
            } catch (SQLException ex) {
                LOGGER.error("getServers(): SQL exception: {}", ex);
            } catch (Exception ex) {
                LOGGER.error("getServers(): generic exception: {}", ex);
            } catch (Error ex) {
                LOGGER.error("getServers(): generic error: {}", ex);
            } catch (Throwable ex) {
                LOGGER.error("getServers(): generic throwable: {}", ex);
            }
        }
        
        // The map is empty when no supported driver is found. Callers get an empty map rather than
        // null.
        return LOGGER.traceExit(map);
    }


    /**
     * Returns true if a supplied {@link Preferences} object corresponds to a 
     * valid, supported database, and sets up the connection to it.
     *
     * @param prefs the supplied {@code Preferences} object
     * @return true if the {@code prefs} object corresponds to a valid, supported database
     * @throws GNDBException if a database error occurs
     */
    @Override
    public boolean isAvailable(final Preferences prefs) throws GNDBException {
        final EntryMessage entryMessage = LOGGER.traceEntry("isAvailable()");
        boolean rc = false;
        try {
            // Whether the database is usable is decided entirely by DBConnection.setConnection,
            // which also opens the connection as a side effect of this check.
            rc = DBConnection.setConnection(prefs);
        } catch (SQLException ex) {
            LOGGER.error("isAvailable(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            // The vendor error code and SQL state are passed on, so callers can tell failures
            // apart without looking at the SQLException.
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }
        return LOGGER.traceExit(entryMessage, rc);
    }


    /**
     * Closes the database connection.
     */
    @Override
    public void close() {
        LOGGER.traceEntry("close()");
        // The entry is traced but no exit is logged, so trace output shows an unmatched entry for
        // each close.
        DBConnection.close();
    }


    /**
     * Returns a new lister for {@link IProductCategory} entries.
     * 
     * @return a new {@code IProductCategoryLister}
     */
    @Override
    public IProductCategoryLister getProductCategoryLister() {
        return new ProductCategoryLister();
    }

    
    /**
     * Returns a new builder for creating an {@link IProductCategory}.
     * 
     * @return a new {@code IProductCategoryBuilder}
     */
    @Override
    public IProductCategoryBuilder getProductCategoryBuilder() {
        return new ProductCategoryBuilder();
    }

    
    /**
     * Builder seeded from an existing category rather than an empty one.
     */
    @Override
    public IProductCategoryBuilder getProductCategoryBuilder(final IProductCategory category) {
        return new ProductCategoryBuilder(category);
    }
    
    
    /**
     * Returns a new lister for {@link IShoppingList} entries.
     * 
     * @return a new {@code IShoppingListLister}
     */
    @Override
    public IShoppingListLister getShoppingListLister() {
        return new ShoppingListLister();
    }

    
    /**
     * Returns a new builder for creating an {@link IShoppingList}.
     * 
     * @return a new {@code IShoppingListBuilder}
     */
    @Override
    public IShoppingListBuilder getShoppingListBuilder() {
        return new ShoppingListBuilder();
    }
    
    
    /**
     * Builder seeded from an existing shopping list.
     */
    @Override
    public IShoppingListBuilder getShoppingListBuilder(final IShoppingList list) {
        return new ShoppingListBuilder(list);
    }

    
    /**
     * Returns a new lister for {@link IPurchaseItem} entries.
     * 
     * @return a new {@code IPurchaseItemLister}
     */
    @Override
    public IPurchaseItemLister getPurchaseItemLister() {
        return new PurchaseItemLister();
    }

    
    /**
     * Returns a new builder for creating an {@link IPurchaseItem}.
     * 
     * @return a new {@code IPurchaseItemBuilder}
     */
    @Override
    public IPurchaseItemBuilder getPurchaseItemBuilder() {
        return new PurchaseItemBuilder();
    }

    
    /**
     * Builder seeded from an existing purchase item.
     */
    @Override
    public IPurchaseItemBuilder getPurchaseItemBuilder(final IPurchaseItem purchaseitem) {
        return new PurchaseItemBuilder(purchaseitem);
    }

    
    /**
     * Returns a new lister for {@link IWildlifeSpecies} entries.
     * 
     * @return a new {@code IWildlifeSpeciesLister}
     */
    @Override
    public IWildlifeSpeciesLister getWildlifeSpeciesLister() {
        return new WildlifeSpeciesLister();
    }

    @Override
    public IWildlifeSpeciesBuilder getWildlifeSpeciesBuilder() {
        return new WildlifeSpeciesBuilder();
    }

    @Override
    public IWildlifeSpeciesBuilder getWildlifeSpeciesBuilder(final IWildlifeSpecies wildlifeSpecies) {
        return new WildlifeSpeciesBuilder(wildlifeSpecies);
    }

    
    /**
     * Returns a new lister for {@link IGroundworkActivity} entries.
     * 
     * @return a new {@code IGroundworkActivityLister}
     */
    @Override
    public IGroundworkActivityLister getGroundworkActivityLister() {
        return new GroundworkActivityLister();
    }

    
    /**
     * Returns a new builder for creating an {@link IGroundworkActivity}.
     * 
     * @return a new {@code IGroundworkActivityBuilder}
     */
    @Override
    public IGroundworkActivityBuilder getGroundworkActivityBuilder() {
        return new GroundworkActivityBuilder();
    }


    @Override
    public IGroundworkActivityBuilder getGroundworkActivityBuilder(final IGroundworkActivity groundworkActivity) {
        return new GroundworkActivityBuilder(groundworkActivity);
    }

    
    /**
     * Returns a new lister for {@link IGroundwork} entries.
     * 
     * @return a new {@code IGroundworkLister}
     */
    @Override
    public IGroundworkLister getGroundworkLister() {
        return new GroundworkLister();
    }

    
    /**
     * Returns a new builder for creating an {@link IGroundwork}.
     * 
     * @return a new {@code IGroundworkBuilder}
     */
    @Override
    public IGroundworkBuilder getGroundworkBuilder() {
        return new GroundworkBuilder();
    }


    @Override
    public IGroundworkBuilder getGroundworkBuilder(final IGroundwork groundwork) {
        return new GroundworkBuilder(groundwork);
    }

    
    /**
     * Returns a new lister for {@link IAfflictionClass} entries.
     * 
     * @return a new {@code IAfflictionClassLister}
     */
    @Override
    public IAfflictionClassLister getAfflictionClassLister() {
        return new AfflictionClassLister();
    }


    @Override
    public IAfflictionClassBuilder getAfflictionClassBuilder() {
        return new AfflictionClassBuilder();
    }


    @Override
    public IAfflictionClassBuilder getAfflictionClassBuilder(final IAfflictionClass afflictionClass) {
        return new AfflictionClassBuilder(afflictionClass);
    }

    
    /**
     * Returns a new lister for {@link IWeather} entries.
     * 
     * @return a new {@code IWeatherLister}
     */
    @Override
    public IWeatherLister getWeatherLister() {
        return new WeatherLister();
    }

    
    /**
     * Returns a new builder for creating an {@link IWeather}.
     * 
     * @return a new {@code IWeatherBuilder}
     */
    @Override
    public IWeatherBuilder getWeatherBuilder() {
        return new WeatherBuilder();
    }


    @Override
    public IWeatherBuilder getWeatherBuilder(final IWeather weather) {
        return new WeatherBuilder(weather);
    }

    
    /**
     * Returns a new lister for {@link IRetailerHasProduct} entries.
     * 
     * @return a new {@code IRetailerHasProductLister}
     */
    @Override
    public IRetailerHasProductLister getRetailerHasProductLister() {
        return new RetailerHasProductLister();
    }

    
    @Override
    public IRetailerHasProductBuilder getRetailerHasProductBuilder() {
        return new RetailerHasProductBuilder();
    }

    
    @Override
    public IRetailerHasProductBuilder getRetailerHasProductBuilder(final IRetailerHasProduct retailerHasProduct) {
        return new RetailerHasProductBuilder(retailerHasProduct);
    }

    
    /**
     * Returns a new lister for {@link IProductBrand} entries.
     * 
     * @return a new {@code IProductBrandLister}
     */
    @Override
    public IProductBrandLister getProductBrandLister() {
        return new ProductBrandLister();
    }

    
    /**
     * Returns a new builder for creating an {@link IProductBrand}.
     * 
     * @return a new {@code IProductBrandBuilder}
     */
    @Override
    public IProductBrandBuilder getProductBrandBuilder() {
        return new ProductBrandBuilder();
    }

    
    @Override
    public IProductBrandBuilder getProductBrandBuilder(final IProductBrand productBrand) {
        return new ProductBrandBuilder(productBrand);
    }

    
    /**
     * Returns a new lister for {@link IHusbandryClass} entries.
     * 
     * @return a new {@code IHusbandryClassLister}
     */
    @Override
    public IHusbandryClassLister getHusbandryClassLister() {
        return new HusbandryClassLister();
    }

    
    /**
     * Returns a new builder for creating an {@link IHusbandryClass}.
     * 
     * @return a new {@code IHusbandryClassBuilder}
     */
    @Override
    public IHusbandryClassBuilder getHusbandryClassBuilder() {
        return new HusbandryClassBuilder();
    }


    @Override
    public IHusbandryClassBuilder getHusbandryClassBuilder(final IHusbandryClass husbandryClass) {
        return new HusbandryClassBuilder(husbandryClass);
    }

    
    /**
     * Returns a new lister for {@link IAffliction} entries.
     * 
     * @return a new {@code IAfflictionLister}
     */
    @Override
    public IAfflictionLister getAfflictionLister() {
        return new AfflictionLister();
    }

    
    /**
     * Returns a new builder for creating an {@link IAffliction}.
     * 
     * @return a new {@code IAfflictionBuilder}
     */
    @Override
    public IAfflictionBuilder getAfflictionBuilder() {
        return new AfflictionBuilder();
    }


    @Override
    public IAfflictionBuilder getAfflictionBuilder(final IAffliction affliction) {
        return new AfflictionBuilder(affliction);
    }

    
    /**
     * Returns a new lister for {@link IWildlife} entries.
     * 
     * @return a new {@code IWildlifeLister}
     */
    @Override
    public IWildlifeLister getWildlifeLister() {
        return new WildlifeLister();
    }

    
    /**
     * Returns a new builder for creating an {@link IWildlife}.
     * 
     * @return a new {@code IWildlifeBuilder}
     */
    @Override
    public IWildlifeBuilder getWildlifeBuilder() {
        return new WildlifeBuilder();
    }


    @Override
    public IWildlifeBuilder getWildlifeBuilder(final IWildlife wildlife) {
        return new WildlifeBuilder(wildlife);
    }

    
    /**
     * Returns a new lister for {@link IProduct} entries.
     * 
     * @return a new {@code IProductLister}
     */
    @Override
    public IProductLister getProductLister() {
        return new ProductLister();
    }

    
    /**
     * Returns a new builder for creating an {@link IProduct}.
     * 
     * @return a new {@code IProductBuilder}
     */
    @Override
    public IProductBuilder getProductBuilder() {
        return new ProductBuilder();
    }


    @Override
    public IProductBuilder getProductBuilder(final IProduct product) {
        return new ProductBuilder(product);
    }

    
    /**
     * Returns a new lister for {@link IReminder} entries.
     * 
     * @return a new {@code IReminderLister}
     */
    @Override
    public IReminderLister getReminderLister() {
        return new ReminderLister();
    }

    
    /**
     * Returns a new builder for creating an {@link IReminder}.
     * 
     * @return a new {@code IReminderBuilder}
     */
    @Override
    public IReminderBuilder getReminderBuilder() {
        return new ReminderBuilder();
    }


    @Override
    public IReminderBuilder getReminderBuilder(final IReminder reminder) {
        return new ReminderBuilder(reminder);
    }

    
    /**
     * Returns a new lister for {@link IRetailer} entries.
     * 
     * @return a new {@code IRetailerLister}
     */
    @Override
    public IRetailerLister getRetailerLister() {
        return new RetailerLister();
    }

    
    /**
     * Returns a new builder for creating an {@link IRetailer}.
     * 
     * @return a new {@code IRetailerBuilder}
     */
    @Override
    public IRetailerBuilder getRetailerBuilder() {
        return new RetailerBuilder();
    }


    @Override
    public IRetailerBuilder getRetailerBuilder(final IRetailer retailer) {
        return new RetailerBuilder(retailer);
    }

    
    /**
     * Returns a new lister for {@link IPurchase} entries.
     * 
     * @return a new {@code IPurchaseLister}
     */
    @Override
    public IPurchaseLister getPurchaseLister() {
        return new PurchaseLister();
    }

    
    /**
     * Returns a new builder for creating an {@link IPurchase}.
     * 
     * @return a new {@code IPurchaseBuilder}
     */
    @Override
    public IPurchaseBuilder getPurchaseBuilder() {
        return new PurchaseBuilder();
    }


    @Override
    public IPurchaseBuilder getPurchaseBuilder(final IPurchase purchase) {
        return new PurchaseBuilder(purchase);
    }

    
    /**
     * Returns a new lister for {@link IPlantVariety} entries.
     * 
     * @return a new {@code IPlantVarietyLister}
     */
    @Override
    public IPlantVarietyLister getPlantVarietyLister() {
        return new PlantVarietyLister();
    }

    
    /**
     * Returns a new builder for creating an {@link IPlantVariety}.
     * 
     * @return a new {@code IPlantVarietyBuilder}
     */
    @Override
    public IPlantVarietyBuilder getPlantVarietyBuilder() {
        return new PlantVarietyBuilder();
    }


    @Override
    public IPlantVarietyBuilder getPlantVarietyBuilder(final IPlantVariety plantVariety) {
        return new PlantVarietyBuilder(plantVariety);
    }


    /**
     * Builder for a new variety under the given species.
     */
    @Override
    public IPlantVarietyBuilder getPlantVarietyBuilder(final IPlantSpecies plantSpecies) {
        return new PlantVarietyBuilder(plantSpecies);
    }


    /**
     * Builder for an existing variety taken together with the given species.
     */
    @Override
    public IPlantVarietyBuilder getPlantVarietyBuilder(final IPlantSpecies plantSpecies, final IPlantVariety plantVariety) {
        return new PlantVarietyBuilder(plantSpecies, plantVariety);
    }

    
    /**
     * Returns a new lister for {@link IAfflictionEvent} entries.
     * 
     * @return a new {@code IAfflictionEventLister}
     */
    @Override
    public IAfflictionEventLister getAfflictionEventLister() {
        return new AfflictionEventLister();
    }

    
    /**
     * Returns a new builder for creating an {@link IAfflictionEvent}.
     * 
     * @return a new {@code IAfflictionEventBuilder}
     */
    @Override
    public IAfflictionEventBuilder getAfflictionEventBuilder() {
        return new AfflictionEventBuilder();
    }


    @Override
    public IAfflictionEventBuilder getAfflictionEventBuilder(final IAfflictionEvent afflictionEvent) {
        return new AfflictionEventBuilder(afflictionEvent);
    }

    
    /**
     * Returns a new lister for {@link IPlantNote} entries.
     * 
     * @return a new {@code IPlantNoteLister}
     */
    @Override
    public IPlantNoteLister getPlantNoteLister() {
        return new PlantNoteLister();
    }


    @Override
    public IPlantNoteBuilder getPlantNoteBuilder() {
        return new PlantNoteBuilder();
    }


    @Override
    public IPlantNoteBuilder getPlantNoteBuilder(final IPlantNote plantNote) {
        return new PlantNoteBuilder(plantNote);
    }

    
    /**
     * Returns a new lister for {@link IHusbandry} entries.
     * 
     * @return a new {@code IHusbandryLister}
     */
    @Override
    public IHusbandryLister getHusbandryLister() {
        return new HusbandryLister();
    }


    @Override
    public IHusbandryBuilder getHusbandryBuilder() {
        return new HusbandryBuilder();
    }


    @Override
    public IHusbandryBuilder getHusbandryBuilder(final IHusbandry husbandry) {
        return new HusbandryBuilder(husbandry);
    }

    
    /**
     * Returns a new lister for {@link IToDoList} entries.
     * 
     * @return a new {@code IToDoListLister}
     */
    @Override
    public IToDoListLister getToDoListLister() {
        return new ToDoListLister();
    }


    @Override
    public IToDoListBuilder getToDoListBuilder() {
        return new ToDoListBuilder();
    }


    @Override
    public IToDoListBuilder getToDoListBuilder(final IToDoList toDoList) {
        return new ToDoListBuilder(toDoList);
    }

    
    /**
     * Returns a new lister for {@link IWeatherCondition} entries.
     * 
     * @return a new {@code IWeatherConditionLister}
     */
    @Override
    public IWeatherConditionLister getWeatherConditionLister() {
        return new WeatherConditionLister();
    }

    
    /**
     * Returns a new builder for creating an {@link IWeatherCondition}.
     * 
     * @return a new {@code IWeatherConditionBuilder}
     */
    @Override
    public IWeatherConditionBuilder getWeatherConditionBuilder() {
        return new WeatherConditionBuilder();
    }


    @Override
    public IWeatherConditionBuilder getWeatherConditionBuilder(final IWeatherCondition weatherCondition) {
        return new WeatherConditionBuilder(weatherCondition);
    }

    
    /**
     * Returns a new lister for {@link IPlantSpecies} entries.
     * 
     * @return a new {@code IPlantSpeciesLister}
     */
    @Override
    public IPlantSpeciesLister getPlantSpeciesLister() {
        return new PlantSpeciesLister();
    }


    @Override
    public IPlantSpeciesBuilder getPlantSpeciesBuilder() {
        return new PlantSpeciesBuilder();
    }


    @Override
    public IPlantSpeciesBuilder getPlantSpeciesBuilder(final IPlantSpecies plantSpecies) {
        return new PlantSpeciesBuilder(plantSpecies);
    }


    /**
     * Returns a new lister for {@link ISale} entries.
     * 
     * @return a new {@code ISaleLister}
     */
    @Override
    public ISaleLister getSaleLister() {
        return new SaleLister();
    }

    
    /**
     * Returns a new builder for creating an {@link ISale}.
     * 
     * @return a new {@code ISaleBuilder}
     */
    @Override
    public ISaleBuilder getSaleBuilder() {
        return new SaleBuilder();
    }


    /**
     * Returns a new builder for editing an existing {@link ISale}.
     * 
     * @param sale the sale to edit
     * @return a new {@code ISaleBuilder} for {@code sale}
     */
    @Override
    public ISaleBuilder getSaleBuilder(final ISale sale) {
        return new SaleBuilder(sale);
    }

    
    /**
     * Returns a new lister for {@link ISaleItem} entries.
     * 
     * @return a new {@code ISaleItemLister}
     */
    @Override
    public ISaleItemLister getSaleItemLister() {
        return new SaleItemLister();
    }


    @Override
    public ISaleItemBuilder getSaleItemBuilder() {
        return new SaleItemBuilder();
    }


    @Override
    public ISaleItemBuilder getSaleItemBuilder(final ISaleItem saleItem) {
        return new SaleItemBuilder(saleItem);
    }


    /**
     * Returns a new lister for {@link ILocation} entries.
     * 
     * @return a new {@code ILocationLister}
     */
    @Override
    public ILocationLister getLocationLister() {
        return new LocationLister();
    }

    
    /**
     * Returns a new builder for creating an {@link ILocation}.
     * 
     * @return a new {@code ILocationBuilder}
     */
    @Override
    public ILocationBuilder getLocationBuilder() {
        return new LocationBuilder();
    }


    @Override
    public ILocationBuilder getLocationBuilder(final ILocation location) {
        return new LocationBuilder(location);
    }

    
    @Override
    public IJournalLister getJournalLister() {
        return new JournalLister();
    }

    
    @Override
    public IJournalBuilder getJournalBuilder() {
        return new JournalBuilder();
    }

    
    @Override
    public IJournalBuilder getJournalBuilder(final IJournal journal) {
        return new JournalBuilder(journal);
    }

    
    @Override
    public IReviewLister getReviewLister() {
        return new ReviewLister();
    }

    
    @Override
    public IReviewBuilder getReviewBuilder() {
        return new ReviewBuilder();
    }

    
    @Override
    public IReviewBuilder getReviewBuilder(final IReview review) {
        return new ReviewBuilder(review);
    }
    
    
    @Override
    public ICropRotationGroupLister getCropRotationGroupLister() {
        return new CropRotationGroupLister();
    }


    @Override
    public ICropRotationGroupBuilder getCropRotationGroupBuilder() {
        return new CropRotationGroupBuilder();
    }


    @Override
    public ICropRotationGroupBuilder getCropRotationGroupBuilder(ICropRotationGroup cropRotationGroup) {
        return new CropRotationGroupBuilder(cropRotationGroup);
    }


    @Override
    public ICroppingPlanLister getCroppingPlanLister() {
        return new CroppingPlanLister();
    }


    @Override
    public ICroppingPlanBuilder getCroppingPlanBuilder() {
        return new CroppingPlanBuilder();
    }


    @Override
    public ICroppingPlanBuilder getCroppingPlanBuilder(ICroppingPlan croppingPlan) {
        return new CroppingPlanBuilder(croppingPlan);
    }


    @Override
    public ICroppingActualLister getCroppingActualLister() {
        return new CroppingActualLister();
    }


    @Override
    public ICroppingActualBuilder getCroppingActualBuilder() {
        return new CroppingActualBuilder();
    }


    @Override
    public ICroppingActualBuilder getCroppingActualBuilder(ICroppingActual actual) {
        return new CroppingActualBuilder(actual);
    }


    @Override
    public ILifecycleAnalysisLister getLifecycleAnalysisLister() {
        return new LifecycleAnalysisLister();
    }

    
    @Override
    public boolean isDatabaseEmpty() throws GNDBException {
        // The database counts as empty when no affliction class rows come back. Other tables are
        // not checked, so data elsewhere still reports empty if that table has no rows.
        return getAfflictionClassLister().fetch().isEmpty();
    }


    /**
     * Import and export are delegated entirely to JsonHandler, using the same preferences that
     * identify the database. Any I/O or database errors pass through unchanged.
     */
    @Override
    public void fromJson(final Preferences prefs) throws IOException, GNDBException {
        final EntryMessage entryMessage = LOGGER.traceEntry("fromJson()");
        JsonHandler.fromJson(prefs);
        LOGGER.traceExit(entryMessage);
    }


    @Override
    public void toJson(final Preferences prefs) throws IOException, GNDBException {
        final EntryMessage entryMessage = LOGGER.traceEntry("toJson()");
        JsonHandler.toJson(prefs);
        LOGGER.traceExit(entryMessage);
    }

}
