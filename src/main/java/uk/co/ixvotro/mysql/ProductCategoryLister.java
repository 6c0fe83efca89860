package uk.co.ixvotro.mysql;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonWriter;
import jakarta.json.JsonWriterFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IProductCategory;
import uk.co.ixvotro.spi.IProductCategoryLister;

/**
 * Collects ID and name filters between calls to fetch(), which reads the shared cache and then
 * resets every filter so the lister can be reused.
 */
final class ProductCategoryLister implements IProductCategoryLister {
    
	private static final Logger LOGGER = LogManager.getLogger();
    private boolean useName = false;
    
    /** List used to hold the names of the product categories of interest. */
    private String[] nameList = new String[10];
    /**
     * Count of slots in nameList that hold names; entries at or past this index are unused.
     */
    private int nameNext = 0;
    private boolean useId = false;
    /** List used to hold the IDs of the product categories of interest. */
    private int[] idList = new int[10];
    /**
     * Count of slots in idList that hold IDs; entries at or past this index are unused.
     */
    private int idNext = 0;

    /**
     * Gets all product categories from the datastore (subject to whatever 
     * filters have been applied by a call to one of the setters), returning
     * them as a List.  If no filters have been set, then all product categories 
     * in the datastore are returned.  The returned List is sorted by product 
     * category name so that it is more or less human-readable.
     * <P>
     * Calling this method flushes any filters, so the object can be re-used for
     * other subsequent searches.
     *
     * @return List of all product categories in the cache (subject to filtering)
     */    
	@Override
	public List<IProductCategory> fetch() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("fetch()");
        List<IProductCategory> out;
        
        if (MySQLCache.invalidProductCategory) {
        	load();
        }
    	if (useId || useName) {
    		List<IProductCategory> p = new ArrayList<>();
    		
    		// Trims unused slots so the stream below sees only IDs that were actually set, e.g. 3
    		// IDs in a 10-slot array become a 3-element array.
    		idList = Arrays.copyOf(idList, idNext);
    		if (useName) {
    			nameList = Arrays.copyOf(nameList, nameNext);
    			// Name matches are turned into keys and merged with the explicit IDs, so a
    			// category asked for both by name and by ID appears twice until the distinct step.
    			idList = IntStream.concat(
    					Arrays.stream(
    							MySQLCache.cacheProductCategory
    							.values()
    							.stream()
    							.filter(e -> Arrays
    									.stream(nameList)
    									.anyMatch(f -> f.equals(e.getName())))
    							.mapToInt(e -> e.getKey())
    							.toArray()),
    					Arrays.stream(idList))
    					.toArray();
    		}
    		// Removes duplicate IDs so each category is returned at most once.
    		idList = Arrays.stream(idList).distinct().toArray();
    		for (int id : idList) {
    			// An ID absent from the cache has no entry and is skipped.
    			IProductCategory pc = MySQLCache.cacheProductCategory.get(id);
    			if (pc != null) {
    				p.add(pc);
    			}
    		}
    		out = p;
    	} else {
    		out = MySQLCache
    		.cacheProductCategory
    		.values()
    		.stream()
    		.collect(Collectors.toList());
    	}
		// Filters are reset after every fetch, so each set of filters applies to exactly one call.
		useId = false;
		idNext = 0;
		useName = false;
		nameNext = 0;
		MySQLCache.invalidProductCategory = false;
		LOGGER.traceExit(em);
        // Sorting ignores case, matching the LOWER(name) ordering used in the loaders.
        return out
        	.stream()
        	.sorted((c1,c2) -> 
        		c1.getName().compareToIgnoreCase(c2.getName()))
    		.collect(Collectors.toList());
	}

    /**
     * Picks the loader for the configured database; MariaDB shares the MySQL loader. Does nothing
     * if the cache is already valid.
     */
    void load() throws GNDBException {
    	EntryMessage em = LOGGER.traceEntry("load()");
    	if (MySQLCache.invalidProductCategory) {
    		switch (DBConnection.DB_IN_USE) {
    		case MariaDB:			
    		case MySQL:
    			new ProductCategoryListerMySQL().load();
    			break;
    		case hsqldb:
    			new ProductCategoryListerHsqldb().load();
    			break;
    		case MSSQLServer:
    			new ProductCategoryListerMSSQLServer().load();
    			break;
    		default:
    			LOGGER.debug("fetch(): no known rdbms");
    			throw new GNDBException(
    					new IllegalStateException("no known RDBMS"));
    		}
    	}
    	LOGGER.traceExit(em);
    }

	/**
	 * Empties the cache and marks it invalid, so the next fetch or toJson reloads from the
	 * database.
	 */
	void clear() {
    	MySQLCache.cacheProductCategory.clear();
    	MySQLCache.invalidProductCategory = true;
    	MySQLCache.completeProductCategory = false;
	}

	ProductCategoryLister id(int... ids) {
		useId = true;
		// Grows the array with 10 spare slots beyond the incoming IDs; the >= test keeps at least
		// one slot free after the copy.
		if (idNext + ids.length >= idList.length) {
			idList = Arrays.copyOf(idList, idList.length + ids.length + 10);
		}
		for (int id : ids) {
			idList[idNext++] = id;
		}
		return this;	
	}
	
	@Override
	public IProductCategoryLister name(String... names) {
		// Null or empty input leaves the filters untouched and does not switch name filtering on.
		if (names == null) return this;
		if (names.length == 0) return this;
		useName = true;
		if (nameNext + names.length >= nameList.length) {
			nameList = Arrays.copyOf(nameList, nameList.length + names.length + 10);
		}
		for (String name : names) {
			nameList[nameNext++] = name;
		}
		return this;		
	}

	@Override
	public IProductCategoryLister productCategory(
			IProductCategory... productCategories) {
		if (productCategories == null) return this;
		if (productCategories.length == 0) return this;
		// Null categories and categories with no key are skipped, so ids may end up shorter than
		// the input.
		int[] ids = new int[productCategories.length];
		int i = 0;
		for (IProductCategory productCategory : productCategories) {
			if (productCategory != null) {
				Integer id = productCategory.getKey();
				if (id != null) {
					ids[i++] = id;
				}
			}
		}
		// If every entry was skipped, ID filtering stays off instead of being switched on with no
		// IDs.
		if (i == 0) return this;
		return this.id(Arrays.copyOf(ids, i));	
	}

	@Override
	public IProductCategoryLister productCategory(
			List<IProductCategory> productCategories) {
		if (productCategories == null) return this;
		if (productCategories.isEmpty()) return this;
		return this.productCategory(
				productCategories.toArray(new IProductCategory[0]));	
	}

	/**
	 * Writes every cached category to ProductCategory.json in dumpDir, overwriting any earlier
	 * file. An IOException is logged and thrown.
	 */
	void toJson(
			JsonBuilderFactory builderFactory, 
			JsonWriterFactory writerFactory,
			File dumpDir) throws GNDBException {
		LOGGER.traceEntry("toJson()");
    	if (MySQLCache.invalidProductCategory) {
    		this.load();
    	}

        JsonArrayBuilder entries = builderFactory.createArrayBuilder();
        for (IProductCategory p : MySQLCache.cacheProductCategory.values()) {
        	LOGGER.debug("PC: {}", p);
        	// The cast assumes every cached value is the concrete ProductCategory class.
        	entries.add(((ProductCategory) p)
        			.toJson(builderFactory));
        }
        JsonObjectBuilder top = builderFactory.createObjectBuilder();
        top.add("JsonMode","DUMP");
        top.add("JsonNBClass","ProductCategory");
        top.add("values",entries);
        try (JsonWriter writer = writerFactory.createWriter(
        		new FileWriter(
        				new File(dumpDir, "ProductCategory.json"),
        				false))) {
        	writer.writeObject(top.build());
		} catch (IOException e) {
			LOGGER.error("toJSON(): IOException: ", e);
			throw new GNDBException(e);
		}
}
}
