/*
 * Answers queries for husbandry classes from the shared MySQLCache, loading the cache through the
 * database-specific lister for the RDBMS in use whenever it is marked invalid. Callers first add
 * filters with id, name or husbandryClass, which build up in growable arrays, and then call fetch.
 * fetch merges the filters into one set of keys, returns the matching classes sorted by name
 * ignoring case, and resets the filters so the lister can be reused. With no filter flag set,
 * fetch returns every cached class. clear empties the cache to force a reload, and toJson dumps
 * the whole cache to a file.
 */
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
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.IHusbandryClassLister;
import uk.co.ixvotro.spi.INotebookEntry;

final class HusbandryClassLister implements IHusbandryClassLister {
    
    /**
     * Loads the whole cache if needed, then filters it by the requested ids and names.
     */
    @Override
    public List<IHusbandryClass> fetch() throws GNDBException {
        
        EntryMessage em = LOGGER.traceEntry("fetch()");
        
        if (MySQLCache.invalidHusbandryClass) {
            load();
        }
        
        List<IHusbandryClass> returnValue;
        
        // No filter flag was set, so the state is reset and the whole cache is returned. The
        // invalid flag is cleared here because load has just run if it was needed.
        if (useId == false && useName == false) {
            useId = false;
            idNext = 0;
            useName = false;
            nameNext = 0;
            
            MySQLCache.invalidHusbandryClass = false;
            
            return MySQLCache.cacheHusbandryClass
            .values()
            .stream()
            .sorted((hc1, hc2) -> hc1.getName().compareToIgnoreCase(hc2.getName()))
            .collect(Collectors.toList());
        }
        
        returnValue = new ArrayList<>();

        // Trims the id array to the slots actually filled; the unused tail holds zeros that would
        // otherwise be looked up as key 0.
        idList = Arrays.copyOf(idList, idNext);
        
        // Names are matched exactly, case included, and the keys found are placed ahead of the
        // explicit ids. For example, names matching key 4 plus ids 4 and 7 give 4, 4, 7, which the
        // next step reduces to 4, 7.
        if (useName == true) {

            // Trimming first keeps the null unused slots out of the match, where s.equals would
            // throw.
            nameList = Arrays.copyOf(nameList, nameNext);
            
            idList = IntStream.concat(Arrays.stream(MySQLCache.cacheHusbandryClass
            .values()
            .stream()
            .filter(husbandryClass -> Arrays.stream(nameList).anyMatch(s -> s.equals(husbandryClass.getName())))
            .mapToInt(INotebookEntry::getKey)
            .toArray()), Arrays.stream(idList)).toArray();
        }
        
        //remove any duplicates
        idList = Arrays.stream(idList).distinct().toArray();
        
        // An id with no cached class is skipped.
        for (int i : idList) {
            IHusbandryClass hc = MySQLCache.cacheHusbandryClass.get(i);
            if (hc != null) {
                returnValue.add(hc);
            }
        }
        
        // Filters are reset after every fetch, so ids and names from earlier calls never carry
        // into the next query.
        useId = false;
        idNext = 0;
        useName = false;
        nameNext = 0;

        MySQLCache.invalidHusbandryClass = false;
        
        LOGGER.traceExit(em);
        
        // Sorting happens after the lookups, so the result order does not depend on the order in
        // which filters were given.
        return returnValue
        .stream()
        .sorted((hc1, hc2) -> hc1.getName().compareToIgnoreCase(hc2.getName()))
        .collect(Collectors.toList());
    }

    
    void load() throws GNDBException {
        
        EntryMessage em = LOGGER.traceEntry("load()");
        
        // Does nothing when the cache is already valid.
        if (MySQLCache.invalidHusbandryClass) {
            
            switch (DBConnection.DB_IN_USE) {
            // MySQL and MariaDB share one loader; any other value of DB_IN_USE ends in a
            // GNDBException wrapping an IllegalStateException.
            case MySQL:
            case MariaDB:
                new HusbandryClassListerMySQL().load();
                break;
            case hsqldb:
                new HusbandryClassListerHsqldb().load();
                break;
            case MSSQLServer:
                new HusbandryClassListerMSSQLServer().load();
                break;
            default:
                LOGGER.debug("fetch(): no known rdbms");
                throw new GNDBException(new IllegalStateException("no known RDBMS"));
            }
        }
        
        LOGGER.traceExit(em);
    }

    
    /**
     * Marks the cache both invalid and incomplete, so the next fetch or toJson reloads it.
     */
    void clear() {

        MySQLCache.cacheHusbandryClass.clear();
        MySQLCache.invalidHusbandryClass = true;
        MySQLCache.completeHusbandryClass = false;
    }

    
    HusbandryClassLister id(int... idList) {
        
        // The id filter is switched on even when no ids are passed, so if nothing else was added,
        // fetch finds no keys and returns an empty list.
        useId = true;
        
        // Grows to the old length plus the new count plus 10 whenever the fill would reach the
        // end. With length 10, 8 used and 3 more, 11 >= 10 gives a new length of 23.
        if ((idNext + idList.length) >= this.idList.length) {
            this.idList = Arrays.copyOf(this.idList, this.idList.length + idList.length + 10);
        }
        
        Arrays.stream(idList)
        .forEach(i -> this.idList[idNext++] = i);
        
        return this;
    }
    
    
    @Override
    public IHusbandryClassLister name(String... hcList) {
        
        // Null or empty input adds no filter and leaves the name flag unset.
        if (hcList == null) {
            return this;
        }
        else if (hcList.length == 0) {
            return this;
        }

        useName = true;
        
        // Grows the name array by the same rule as the id array.
        if ((nameNext + hcList.length) >= this.nameList.length) {
            this.nameList = Arrays.copyOf(this.nameList, this.nameList.length + hcList.length + 10);
        }
        
        Arrays.stream(hcList)
        .forEach(s -> this.nameList[nameNext++] = s);
        
        return this;
    }

    
    @Override
    public IHusbandryClassLister husbandryClass(IHusbandryClass... hcList) {
        
        if (hcList == null) {
            return this;
        }
        else if (hcList.length == 0) {
            return this;
        }
        
        // Null entries and entries with a null key are skipped, and the collected keys are
        // compacted before being passed to id.
        int keys[] = new int[hcList.length];
        int key = 0;
        
        for (IHusbandryClass gc : hcList) {

            if (gc != null) {

                Integer i = gc.getKey();

                if (i != null) {
                    keys[key++] = i;
                }
            }
        }
        
        // If nothing usable was given, no filter is set, so on its own this call leaves fetch
        // returning the whole cache.
        if (key == 0) {
            return this;
        }
        
        return id(Arrays.copyOf(keys, key));
    }
    
    
    @Override
    public IHusbandryClassLister husbandryClass(List<IHusbandryClass> hcList) {
        
        if (hcList == null) {
            return this;
        }
        else if (hcList.isEmpty()) {
            return this;
        }
        
        // Converts the list to an array and applies the same rules as the array form.
        return husbandryClass(hcList.toArray(new IHusbandryClass[0]));
    }

    
    /**
     * Writes the whole cache to HusbandryClass.json in directory f, overwriting any existing file.
     * An IOException is logged and rethrown.
     */
    void toJson(JsonBuilderFactory fact, JsonWriterFactory writerFact, File f) throws GNDBException {
        
        if (MySQLCache.invalidHusbandryClass) {
            load();
        }
        
        JsonArrayBuilder values = fact.createArrayBuilder();
        
        // Every cached value is cast to HusbandryClass to reach its package-private toJson, so the
        // cache must hold only that class.
        MySQLCache.cacheHusbandryClass
        .values()
        .forEach(hc -> values.add(((HusbandryClass)hc).toJson(fact)));

        // The file wraps the array in an object carrying the same dump markers as each entry.
        JsonObjectBuilder builder = fact.createObjectBuilder();
        builder.add("JsonMode", "DUMP");
        builder.add("JsonNBClass", "HusbandryClass");
        builder.add("values", values);

        try (JsonWriter writer = writerFact.createWriter(new FileWriter(new File(f, "HusbandryClass.json"), false))) {
            writer.writeObject(builder.build());
        }
        catch (IOException e) {
            LOGGER.error("toJSON(): IOException: ", e);
            throw new GNDBException(e);
        }
    }
    
    
    
    /**
     * Filter state: only the first nameNext and idNext slots of each array are in use, and the
     * flags record whether each filter was given.
     */
    private boolean useName = false;
    private String[] nameList = new String[10];
    private int nameNext = 0;

    private boolean useId = false;
    private int[] idList = new int[10];
    private int idNext = 0;
    
    

    private static final Logger LOGGER = LogManager.getLogger();
}
