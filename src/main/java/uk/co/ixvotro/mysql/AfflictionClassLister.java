/*
 * Collects selection criteria for affliction classes and answers them from the shared MySQLCache,
 * first filling the cache through the database-specific loader picked by DB_IN_USE whenever
 * invalidAfflictionClass is set. name(), afflictionClass() and the package-private id() append to
 * growable arrays and switch on useName or useId. fetch() then turns names into keys, merges them
 * with the ids, looks each key up in the cache and returns the hits sorted by name ignoring case.
 * A fetch() that returns resets the selection, so criteria apply to one fetch only, while clear()
 * empties the cache so the next fetch or toJson reloads it.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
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
import uk.co.ixvotro.spi.IAfflictionClass;
import uk.co.ixvotro.spi.IAfflictionClassLister;
import uk.co.ixvotro.spi.INotebookEntry;

import static uk.co.ixvotro.mysql.DBConnection.DB_IN_USE;
import static uk.co.ixvotro.mysql.MySQLCache.cacheAfflictionClass;
import static uk.co.ixvotro.mysql.MySQLCache.completeAfflictionClass;
import static uk.co.ixvotro.mysql.MySQLCache.invalidAfflictionClass;

@SuppressWarnings({ "unused", "SameReturnValue" })
final class AfflictionClassLister implements IAfflictionClassLister {

    private static final Logger LOGGER = LogManager.getLogger();

    // Set once any name is added. nameList holds the names in slots 0 to nameNext-1, and the rest
    // of the array is spare capacity that name() grows on demand.
    private boolean useName;
    private String[] nameList;
    private int nameNext;

    // Same scheme as the name fields: useId turns id filtering on and idList holds idNext keys
    // followed by spare slots.
    private boolean useId;
    private int[] idList;
    private int idNext;

    /**
     *  ctor: sets up the initial (empty) selection state
     */
    AfflictionClassLister() {

        useName = false;
        nameList = new String[10];
        nameNext = 0;

        useId = false;
        idList = new int[10];
        idNext = 0;
    }

    // With no criteria set, returns every cached class. Otherwise returns the union of id and name
    // matches with duplicates removed; keys missing from the cache are skipped. Both paths sort by
    // name, ignoring case.
    @Override
    public List<IAfflictionClass> fetch() throws GNDBException {
        EntryMessage entryMessage = LOGGER.traceEntry("fetch()");

        // The loaders never clear invalidAfflictionClass themselves, so fetch clears it on each
        // return path; without that, every later fetch would query the database again.
        if (invalidAfflictionClass) {
            load();
        }

        if (!(useId || useName)) {       //<-- get them all sorted

            useId = false;
            idNext = 0;

            useName = false;
            nameNext = 0;

            invalidAfflictionClass = false;

            return cacheAfflictionClass.values().stream()
                    .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName()))
                    .collect(Collectors.toList());
        }

        List<IAfflictionClass> list = new ArrayList<>();

        // Trims idList to the ids actually added, so the spare slots, which hold 0, do not turn
        // into lookups for key 0.
        idList = Arrays.copyOf(idList, idNext);
        if (useName) {
            // Trimming also drops the null spare slots, which would otherwise reach the equals
            // call in the filter below.
            nameList = Arrays.copyOf(nameList, nameNext);

            // Name matching is exact and case-sensitive, unlike the final sort. Each cached class
            // whose name equals any requested name contributes its key.
            IntStream streamId = cacheAfflictionClass.values().stream()
                    .filter(acls -> Arrays.stream(nameList)
                            .anyMatch(s -> s.equals(acls.getName())))
                    .mapToInt(INotebookEntry::getKey);

            // Example: a name matching key 7, plus ids {7, 3}, gives {7, 7, 3}; the distinct()
            // step below reduces this to {7, 3}.
            idList = IntStream.concat(Arrays.stream(streamId.toArray()), Arrays.stream(idList)).toArray();
        }

        idList = Arrays.stream(idList).distinct().toArray();
        for (int id : idList) {
            IAfflictionClass ac = cacheAfflictionClass.get(id);
            // An id with no cached entry adds nothing and raises no error.
            if (ac != null) {
                list.add(ac);
            }
        }

        // Resets the selection so the next fetch starts unfiltered. idList and nameList keep their
        // trimmed length and are grown again by id() and name().
        useId = false;
        idNext = 0;

        useName = false;
        nameNext = 0;

        invalidAfflictionClass = false;

        LOGGER.traceExit(entryMessage);

        return list.stream().sorted((p,q)->p.getName().compareToIgnoreCase(q.getName())).collect(Collectors.toList());
    }

    // Only acts while the cache is marked invalid, and hands the query to the loader for
    // DB_IN_USE. Any other RDBMS value ends in a GNDBException that wraps an
    // IllegalStateException.
    void load() throws GNDBException {
        EntryMessage entryMessage = LOGGER.traceEntry("load()");

        if (invalidAfflictionClass) {
            switch (DB_IN_USE){
                case MariaDB:
                case MySQL:
                    // this schema works for MariaDB as well as MySQL
                    AfflictionClassListerMySQL ac_mysql = new AfflictionClassListerMySQL();
                    ac_mysql.load();
                    break;
                case hsqldb:
                    AfflictionClassListerHsqldb ac_hsqldb = new AfflictionClassListerHsqldb();
                    ac_hsqldb.load();
                    break;
                case MSSQLServer:
                    AfflictionClassListerMSSQLServer ac_mssqlserver = new AfflictionClassListerMSSQLServer();
                    ac_mssqlserver.load();
                    break;
                default:
                    LOGGER.debug("fetch(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("no known RDBMS"));
            }
        } else {
            LOGGER.traceExit(entryMessage);
        }
    } //ends load()


    // Marks the cache invalid and incomplete as well as emptying it, so the next fetch or toJson
    // reloads it from the database.
    void clear() {
        cacheAfflictionClass.clear();
        invalidAfflictionClass = true;
        completeAfflictionClass = false;
    }


/*
   *****************************************************************************************************
   *   ----------  the id() methods to be used only by the others in this class ----------
   * @param ids integer array of Class ids
   * @return this lister
   */
    AfflictionClassLister id(int... ids) {
        // Once any id is added, fetch() filters by id even if names are also given, and the result
        // is the union of both.
        useId = true;
        // The array grows by the incoming count plus 10. Example: length 10, idNext 8 and 3 new
        // ids gives 11 >= 10, so the array becomes 23 long.
        if (idNext + ids.length >= idList.length) {
            idList = Arrays.copyOf(idList, idList.length + ids.length + 10);
        }

        for (int id : ids) {
            idList[idNext++] = id;
        }
        return this;
    }




/*
   *****************************************************************************************************
   *   ----------  public methods ----------
   */
    @Override
    public IAfflictionClassLister name(String... names) {
        // A null or empty argument leaves useName unchanged, so it does not turn on an empty
        // filter that would match nothing.
        if (names == null) {
            return this;
        }
        if (names.length == 0) {
            return this;
        }
        useName = true;
        // Growth follows the same rule as in id(): the current length plus the incoming count plus
        // 10.
        if (nameNext + names.length >= nameList.length) {
            nameList = Arrays.copyOf(nameList, nameList.length + names.length + 10);
        }

        for (String name : names) {
            nameList[nameNext++] = name;
        }
        return this;
    }



    // Turns the classes into keys, skipping null entries and entries whose key is null. If no key
    // remains, the selection is left unchanged; otherwise the keys are passed to id().
    @Override
    public IAfflictionClassLister afflictionClass(IAfflictionClass... acs) {
        if (acs == null) {
            return this;
        }
        if (acs.length == 0) {
            return this;
        }

        int[] ids = new int[acs.length];
        int cnt = 0;
        for (IAfflictionClass ac : acs) {
            if (ac != null) {
                final Integer key = ac.getKey();
                if (key != null) {

                    ids[cnt++] = key;
                }
            }
        }
        if (cnt == 0) {
            return this;
        }
        // ids may have unused slots at the end, left by skipped entries, so only the first cnt
        // keys are passed on.
        return id(Arrays.copyOf(ids, cnt));
    }



    // Same null and empty guards as the array form, which it then delegates to.
    @Override
    public IAfflictionClassLister afflictionClass(List<IAfflictionClass> artlist) {
        if (artlist == null) {
            return this;
        }
        if (artlist.isEmpty()) {
            return this;
        }
        return afflictionClass(artlist.toArray(new IAfflictionClass[0]));
    }



    // Writes the whole cache, in the cache's iteration order, as one object holding JsonMode DUMP,
    // the class name and a values array. It reloads first if the cache is invalid. The cast throws
    // ClassCastException for any cached IAfflictionClass that is not an AfflictionClass.
    void toJson(JsonBuilderFactory builderFac, JsonWriterFactory writerFac, File dirPath) throws GNDBException {
        if (invalidAfflictionClass) {
            load();
        }
        JsonArrayBuilder jab = builderFac.createArrayBuilder();
        for (IAfflictionClass aci : cacheAfflictionClass.values()) {
            AfflictionClass ac = (AfflictionClass) aci;
            jab.add(ac.toJson(builderFac));
        }

        JsonObjectBuilder job = builderFac.createObjectBuilder();
        job.add("JsonMode", "DUMP");
        job.add("JsonNBClass", "AfflictionClass");
        job.add("values", jab);
        JsonObject json = job.build();

        // Overwrites any existing file, since append is false. An IOException is logged and passed
        // on, so the caller is told that the write failed.
        try (FileWriter fw = new FileWriter(new File(dirPath, "AfflictionClass.json"), false);
             JsonWriter wtri = writerFac.createWriter(fw)) {
            wtri.writeObject(json);
        } catch (IOException x) {
            LOGGER.error("toJSON(): IOException: ", x);
            throw new GNDBException(x);
        }
    }

}
