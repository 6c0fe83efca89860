/*
 * Builds a query over the cached groundwork activities. Callers add id, name or activity filters
 * through chained calls and then call fetch. fetch reloads the static MySQLCache if it is flagged
 * invalid, resolves the filters to a set of ids, looks each one up in the cache and returns the
 * results sorted by name. load chooses a database-specific loader from DBConnection.DB_IN_USE, and
 * clear empties the cache and marks it invalid so that the next fetch or toJson reloads it. toJson
 * writes the whole cache to one file.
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
import org.apache.logging.log4j.util.Supplier;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IGroundworkActivityLister;
import uk.co.ixvotro.spi.INotebookEntry;

final class GroundworkActivityLister implements IGroundworkActivityLister {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Filters accumulate in these arrays, with nameNext and idNext counting the slots in use. Both
     * arrays start with 10 slots and grow as filters are added.
     */
    private boolean useName = false;
    private String[] nameList = new String[10];
    private int nameNext = 0;
    private boolean useId = false;
    private int[] idList = new int[10];
    private int idNext = 0;

    @Override
    public List<IGroundworkActivity> fetch() throws GNDBException {
        EntryMessage enterMessage = LOGGER.traceEntry("fetch()", new Supplier[0]);
        // Reloads only when the cache is flagged invalid, so repeated fetches reuse the cached
        // activities.
        if (MySQLCache.invalidGroundworkActivity) {
            this.load();
        }
        // Ids and names can be combined; a result is kept if it matches either filter.
        if (useId || useName) {
            List<IGroundworkActivity> wantedList = new ArrayList();

            // Could be a mixture of id and name, so we'll generate a list of id and 
            //  have a single stream for output
            idList = Arrays.copyOf(idList, idNext); // truncate the list
            if (useName) {
                nameList = Arrays.copyOf(nameList, nameNext); // truncate the list
                // Names must match exactly, including case. Example: names matching ids 4 and 7,
                // plus explicit ids 7 and 2, give 4,7,7,2, which distinct then reduces to 4,7,2.
                int[] nameIds = MySQLCache.cacheGroundworkActivity.values().stream()
                        .filter(f -> Arrays.stream(nameList).anyMatch(s -> s.equals(f.getName()))) // filtered to the wanted names
                        .mapToInt(INotebookEntry::getKey).toArray(); // ids of matches to list
                int[] ida = IntStream.concat(Arrays.stream(nameIds),Arrays.stream(idList)).toArray(); // joint id list
                this.idList = ida;
            }
            this.idList = Arrays.stream(this.idList).distinct().toArray(); // Remove duplicates
            // now we know the wanted activities; we can build the list
            for (int actID : idList) {
                IGroundworkActivity act = MySQLCache.cacheGroundworkActivity.get(actID);
                // Ids that are not in the cache are skipped without error.
                if (act != null) {
                    wantedList.add(act);
                }
            }
            // Clears every filter so the same lister can run a fresh query. The truncated arrays
            // are grown again by id and name when needed.
            useId = false;
            idNext = 0;
            useName = false;
            nameNext = 0;
            MySQLCache.invalidGroundworkActivity = false;
            LOGGER.traceExit(enterMessage);
            // Sorted by name ignoring case, so the output order does not depend on the order in
            // which filters were given.
            return wantedList.stream()
                    .sorted((p1, p2) -> p1.getName().compareToIgnoreCase(p2.getName()))
                    .collect(Collectors.toList());
        }
        // Don't have an id or name parameter; return whole collection
        useId = false;
        idNext = 0;
        useName = false;
        nameNext = 0;
        MySQLCache.invalidGroundworkActivity = false;
        // With no filters, every cached activity is returned, sorted by name ignoring case.
        return MySQLCache.cacheGroundworkActivity.values().stream() // get the stream of values
                .sorted((p1, p2) -> p1.getName().compareToIgnoreCase(p2.getName())) // sort by name
                .collect(Collectors.toList()); // into a list
    }

    void load() throws GNDBException {
        EntryMessage enterMessage = LOGGER.traceEntry("load()", new Supplier[0]);
        // The check is repeated here so that load can also be called directly without reloading a
        // valid cache.
        if (MySQLCache.invalidGroundworkActivity) {
            switch (DBConnection.DB_IN_USE) {
                case MariaDB:
                case MySQL:
                    new GroundworkActivityListerMySQL().load();
                    break;
                case hsqldb:
                    new GroundworkActivityListerHsqldb().load();
                    break;
                case MSSQLServer:
                    new GroundworkActivityListerMSSQLServer().load();
                    break;
                default: {
                    LOGGER.debug("fetch(): no known rdbms");
                    // An unrecognised database type is reported to callers as a GNDBException.
                    throw new GNDBException(new IllegalStateException("no known RDBMS"));
                }
            }
        }
        LOGGER.traceExit(enterMessage);
    }

    void clear() {
        // Marking the cache both invalid and incomplete forces the next fetch or toJson to reload
        // it from the database.
        MySQLCache.cacheGroundworkActivity.clear();
        MySQLCache.invalidGroundworkActivity = true;
        MySQLCache.completeGroundworkActivity = false;
    }

    GroundworkActivityLister id(int... ids) {
        useId = true;
        // Grows the array when the new ids might not fit. For example, with idNext 8, 3 new ids
        // and length 10, 11 >= 10 gives a new length of 10+3+10 = 23.
        if (idNext + ids.length >= idList.length) { // we need to increase the size of the array
            this.idList = Arrays.copyOf(idList, idList.length + ids.length + 10);
        }
        for (int id : ids) {
            idList[idNext++] = id;
        }
        return this;
    }

    @Override
    public IGroundworkActivityLister name(String... names) {
        // A null or empty argument leaves the filters unchanged and does not switch name filtering
        // on.
        if (names == null) {
            return this;
        }
        if (names.length == 0) {
            return this;
        }
        this.useName = true;
        if (nameNext + names.length >= nameList.length) { // we need to increase the size of the filter array
            this.nameList = Arrays.copyOf(nameList, nameList.length + names.length + 10);
        }
        for (String name : names) {
            nameList[nameNext++] = name;
        }
        return this;
    }

    @Override
    public IGroundworkActivityLister groundworkActivity(IGroundworkActivity... groundworkActivities) {
        if (groundworkActivities == null) {
            return this;
        }
        if (groundworkActivities.length == 0) {
            return this;
        }
        // Collects the keys of the given activities, skipping null entries and null keys. For
        // example, [a(3), null, b(5)] gives ids 3 and 5, and the array is trimmed to that count.
        int[] ids = new int[groundworkActivities.length];
        int counter = 0;
        for (IGroundworkActivity entry : groundworkActivities) {
            if (entry != null) {
                Integer i = entry.getKey();
                if (i != null) {
                    ids[counter++] = i;
                }
            }
        }
        if (counter == 0) {
            // If no usable key was found, the id filter is not switched on, so fetch would still
            // return every activity.
            return this;
        }
        ids = Arrays.copyOf(ids, counter);
        return this.id(ids);
    }

    @Override
    public IGroundworkActivityLister groundworkActivity(List<IGroundworkActivity> groundworkActivityList) {
        if (groundworkActivityList == null) {
            return this;
        }
        if (groundworkActivityList.isEmpty()) {
            return this;
        }
        // Converts the list to an array and reuses the array overload, so the same null handling
        // applies.
        return groundworkActivity(groundworkActivityList.toArray(new IGroundworkActivity[0]));
    }

    /**
     * Writes every cached activity in cache order, after reloading if invalid.
     * GroundworkActivity.json in path is overwritten, and a write failure is logged and thrown.
     */
    void toJson(JsonBuilderFactory bf, JsonWriterFactory wf, File path) throws GNDBException {
        if (MySQLCache.invalidGroundworkActivity) {
            this.load();
        }
        // Each element is an activity's own dump object, so the file nests objects that carry
        // their own JsonMode and JsonNBClass tags inside the values array.
        JsonArrayBuilder groundworkActivitiesJA = bf.createArrayBuilder();
        for (IGroundworkActivity ga : MySQLCache.cacheGroundworkActivity.values()) {
            // The cast relies on the cache holding GroundworkActivity instances, whose toJson is
            // package-private.
            groundworkActivitiesJA.add(((GroundworkActivity) ga).toJson(bf));
        }
        JsonObjectBuilder job = bf.createObjectBuilder();
        job.add("JsonMode", "DUMP");
        job.add("JsonNBClass", "GroundworkActivity");
        job.add("values", groundworkActivitiesJA);
        File jsonFile = new File(path, "GroundworkActivity.json");
        // try-with-resources closes the writer, and with it the FileWriter, whether or not the
        // write succeeds.
        try ( JsonWriter writer = wf.createWriter(new FileWriter(jsonFile, false));) {
            writer.writeObject(job.build());
        } catch (IOException ex) {
            LOGGER.error("toJSON(): IOException: ", ex);
            throw new GNDBException(ex);
        }
    }
}
