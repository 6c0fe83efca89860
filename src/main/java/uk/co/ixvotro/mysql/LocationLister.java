/*
 * Lists locations from a shared cache in MySQLCache, loading every location and its comments from
 * the database whenever the cache is marked invalid. Callers chain id, name, location and
 * forceTopLevel to set criteria, then call one fetch method. Each fetch method clears the criteria
 * when it runs, so the next query starts empty. Names are turned into keys against the cache and
 * merged with the requested keys before lookup. load reads rows grouped by location so that
 * consecutive rows fold into one Location carrying all its comments, and toJson dumps the whole
 * tree with parents first.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonWriterFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.ILocationLister;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.NotebookEntryType;

final class LocationLister implements ILocationLister {

    private static final Logger LOGGER = LogManager.getLogger();

    private boolean useName = false;
    /**
     * Names appended by name(); only the first nameNext slots are live and the rest is spare
     * capacity.
     */
    private String[] nameList = new String[10];
    private int nameNext = 0;
    private boolean useId = false;
    /**
     * Keys appended by id(); mergeLists later trims this to the live slots and replaces it with
     * the merged, distinct key set.
     */
    private int[] idList = new int[10];
    private int idNext = 0;
    private boolean useParentLocationId = false;
    private int[] parentLocationList = new int[10];
    private int parentLocationNext = 0;
    private boolean forceTop = false;
    private boolean useWhere = false;

    @Override
    public List<? extends ILocation> fetch() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("fetch()");
        // A cleared or never-loaded cache is filled from the database before any lookup.
        if (MySQLCache.invalidLocation) {
            load();
        }
        // forceTop is copied into a local because resetCriteria clears the field before the stream
        // below runs at collect time, and the lambda needs an effectively final value.
        final boolean ft = forceTop;
        if (useId || useName) {
            var locList = new ArrayList<ILocation>();
            this.mergeLists();
            // After mergeLists() the array holds only distinct requested keys. A key not in the
            // cache is skipped.
            for (var l : idList) {
                if (MySQLCache.cacheLocation.get(l) != null) {
                    locList.add(MySQLCache.cacheLocation.get(l));
                }
            }
            resetCriteria();
            LOGGER.traceExit(em);
            // With forceTop only parentless locations remain; names sort ignoring case, so "apple"
            // comes before "Beech".
            return locList.stream()
                    .filter(c -> (!ft || !c.hasParent()))
                    .sorted((e1, e2) -> e1.getName().compareToIgnoreCase(e2.getName()))
                    .collect(Collectors.toList());
        } else {
            resetCriteria();
            // With no id or name criteria, every cached location is a candidate.
            return MySQLCache.cacheLocation.values().stream()
                    .filter(c -> (!ft || !c.hasParent()))
                    .sorted((e1, e2) -> e1.getName().compareToIgnoreCase(e2.getName()))
                    .collect(Collectors.toList());
        }
    }

    private void resetCriteria() {
        useId = false;
        idNext = 0;
        useName = false;
        nameNext = 0;
        forceTop = false;
    }

    /**
     * Trims idList to its used part, then, if names were given, takes the keys of cached locations
     * whose name equals a requested name exactly, puts them ahead of the ids and drops repeats.
     * Example: ids [3,5] plus a name matching key 5 give [5,3,5], then [5,3].
     */
    private void mergeLists() {
        // flatten both lists to the idList
        if (useId || useName) {
            // Cutting to idNext drops stale slots past the live entries; id() grows the array
            // again when more keys arrive.
            idList = Arrays.copyOf(idList, idNext);
            if (useName) {
                nameList = Arrays.copyOf(nameList, nameNext);
                var x = Arrays.stream(MySQLCache.cacheLocation.values().stream()
                        .filter(e -> Arrays.stream(nameList).anyMatch(s -> s.equals(e.getName())))
                        .mapToInt(INotebookEntry::getKey).toArray());
                idList = IntStream.concat(x, Arrays.stream(idList)).toArray();
            }
            idList = Arrays.stream(idList).distinct().toArray();
        }
    }

    @Override
    public List<? extends ILocation> fetchSubLocations() throws GNDBException {
        LOGGER.traceEntry("fetchSubLocations()");
        if (MySQLCache.invalidLocation) {
            load();
        }
        if (useId || useName) {
            mergeLists();
            // Keys are boxed into a List so contains() can test the Integer key of each parent.
            var idl = new ArrayList<Integer>(idList.length);
            for (var i : idList) {
                idl.add(i);
            }
            resetCriteria();
            List<ILocation> p = MySQLCache.cacheLocation.values().stream()
                    .filter(ILocation::hasParent)
                    .filter(e -> idl.contains(e.getParentLocation().get().getKey()))
                    .collect(Collectors.toList());
            return p;
        } else {
            LOGGER.debug("no selection of Location values");
            resetCriteria();
            List<ILocation> p = MySQLCache.cacheLocation.values().stream()
                    .filter(ILocation::hasParent)
                    .collect(Collectors.toList());
            return p;
        }
    }

    @Override
    public List<? extends ILocation> fetchDescendantLocations() throws GNDBException {
        LOGGER.traceEntry("fetchDescendantLocations()");
        // This call consumes and clears the criteria, so later levels are found by scanning the
        // cache directly.
        List<Integer> requestList = fetchSubLocations().stream()
                .map(INotebookEntry::getKey).collect(Collectors.toList());
        List<Integer> targetList = new ArrayList<>(requestList);
        int start = 0, end = 0;
        while (targetList.size() > 0) {
            LOGGER.debug("in loop: requestList: {}, targetList: {}", requestList, targetList);
            start = end;
            end = requestList.size();
            var tmp = new ArrayList<>(targetList);
            targetList = MySQLCache.cacheLocation.values().stream()
                    .filter(ILocation::hasParent)
                    .filter(e -> tmp.contains(e.getParentLocation().get().getKey()))
                    .map(INotebookEntry::getKey).collect(Collectors.toList());
            requestList.addAll(targetList);
        }
        var desc = new ArrayList<ILocation>(requestList.size());
        for (var i : requestList) {
            desc.add(MySQLCache.cacheLocation.get(i));
        }
        return desc;
    }

    @Override
    public List<? extends ILocation> fetchSuperLocation() throws GNDBException {
        LOGGER.traceEntry("fetch()");
        if (MySQLCache.invalidLocation) {
            load();
        }
        if (useId || useName) {
            mergeLists();
            var idl = new ArrayList<Integer>(idList.length);
            for (var i : idList) {
                idl.add(i);
            }
            resetCriteria();
            var p = new ArrayList<ILocation>(idl.size());
            for (var i : idl) {
                if (MySQLCache.cacheLocation.get(i) != null && MySQLCache.cacheLocation.get(i).hasParent()) {
                    p.add(MySQLCache.cacheLocation.get(i).getParentLocation().get());
                }
            }
            return p;
        } else {
            LOGGER.debug("no selection of Location values");
            resetCriteria();
            return MySQLCache.cacheLocation.values().stream()
                    .filter(ILocation::hasParent)
                    .map(e -> e.getParentLocation().orElse(null))
                    .filter(Objects::nonNull).distinct()
                    .collect(Collectors.toList());
        }
    }

    /**
     * Re-checks the flag, so a call while the cache is valid does nothing.
     */
    void load() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("load()");
        if (MySQLCache.invalidLocation) {
            List<Location> results = new ArrayList<>();
            var parms = "";
            var query = buildSQL();
            LOGGER.debug("load(): query: {}", query);
            try (Connection conn = DBConnection.getConnection();
                    Statement stmt = conn.createStatement();
                    ResultSet rs = stmt.executeQuery(query);) {

                results = processResults(rs);

            } catch (SQLException sqlEx) {
                LOGGER.error("load(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                        sqlEx.getErrorCode(), sqlEx.getSQLState(), sqlEx.getMessage());
                // On failure the cache flags stay unchanged, so the next fetch retries the load.
                throw new GNDBException(sqlEx, sqlEx.getErrorCode(), sqlEx.getSQLState());
            }
            for (var p : results) {
                // putIfAbsent keeps any entry already cached under the same key.
                MySQLCache.cacheLocation.putIfAbsent(p.getId(), p);
            }
            // The flags change only after all rows are processed and cached.
            MySQLCache.invalidLocation = false;
            MySQLCache.completeLocation = true;
        }
        LOGGER.traceExit(em);
    }

    private String buildSQL() {
        // Picks the expression that yields the geometry as text for the database in use; for
        // hsqldb the column is read as it stands.
        String sel;
        switch (DBConnection.DB_IN_USE) {
            case MySQL, MariaDB -> {
                sel = "ST_AsText(l.geometry)";
            }
            case hsqldb -> {
                sel = "l.geometry";
            }
            case MSSQLServer -> {
                sel = "l.geometry.STAsText()";
            }
            default ->
                throw new MatchException(null, null);
        }

        // The left join keeps locations without comments, giving their comment columns as NULL;
        // ordering by lowered name, then key, then comment date keeps all rows of one location
        // adjacent, which processResults relies on.
        return "select l.locationId as l_locationId, l.parentLocationId as l_parentLocationId, l.name as l_name, l.description as l_description,\n"
                + "    l.undercover as l_undercover, " + sel + "  as l_geometry, l.lastUpdated as l_lastUpdated, l.created as l_created, c.* "
                + "from location as l\n"
                + " left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment,"
                + " lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'LN') as c\n"
                + " on l.locationId = c_ownerId\n"
                + " order by LOWER(l.name), l.locationId, c_date";
    }

    /**
     * Folds the joined rows into one Location per key: the first row of a key starts a new
     * Location, and each further row adds one comment to it.
     */
    private List<Location> processResults(ResultSet rs) throws SQLException {
        EntryMessage em = LOGGER.traceEntry("processResults()");
        var results = new ArrayList<Location>();
        Location location = null;
        while (rs.next()) {
            var locationId = rs.getInt("l_locationId");
            var tmpId = rs.getInt("l_parentlocationId");
            Integer parentLocationId;
            // getInt returns 0 for SQL NULL, so wasNull is what tells a missing parent from a
            // parent key of 0.
            if (rs.wasNull()) {
                parentLocationId = null;
            } else {
                parentLocationId = tmpId;
            }
            var name = rs.getString("l_name");
            var description = rs.getString("l_description");
            var underCover = rs.getBoolean("l_underCover");
            var geometry = rs.getString("l_geometry");
            var lastUpdated = rs.getTimestamp("l_lastUpdated").toLocalDateTime();
            var created = rs.getTimestamp("l_created").toLocalDateTime();
            LOGGER.debug("locationId: {}, parentlocationId: {}, name: {}, description: {}, underCover: {}, geometry: {}"
                    + ", lastUpdated: {}, created: {}", locationId, parentLocationId, name, description, underCover,
                    geometry, lastUpdated, created);
            // Rows arrive grouped by key, so a change of key means the previous Location is
            // complete.
            if (location == null || locationId != location.getId()) {
                // this row is for a new Location
                if (location != null) {
                    results.add(location);
                }
                var commentId = rs.getInt("c_commentId");
                // A NULL comment key means the left join found no comment for this location.
                if (rs.wasNull()) {
                    location = new Location(locationId, parentLocationId, name, description, underCover, geometry, lastUpdated,
                            created);
                } else {
                    var comment = new Comment(commentId, locationId, NotebookEntryType.LOCATION.type(),
                            rs.getDate("c_date").toLocalDate(), rs.getString("c_comment"),
                            rs.getTimestamp("c_lastUpdated").toLocalDateTime(), rs.getTimestamp("c_created").toLocalDateTime());
                    LOGGER.debug("processResults_hsqldb(): first comment is: {}", comment);
                    location = new Location(locationId, parentLocationId, name, description, underCover, geometry, lastUpdated, created,
                            comment);
                }
            } else {
                LOGGER.debug("processResults(): got additional comment for: {}", location);
                var comment = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"),
                        NotebookEntryType.LOCATION.type(), rs.getDate("c_date").toLocalDate(),
                        rs.getString("c_comment"), rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c_created").toLocalDateTime());
                LOGGER.debug("processResults(): extra comment is: {}", comment);
                // The current Location is replaced by one built from it plus this comment.
                location = new Location(location, comment);
            }
        }
        // Adds the final group, which no later row can trigger; an empty result set returns an
        // empty list.
        if (location != null) {
            results.add(location);
        }
        LOGGER.traceExit(em);
        return results;
    }

    void clear() {
        // Emptying the cache and marking it invalid makes the next fetch or load read the database
        // again.
        MySQLCache.cacheLocation.clear();
        MySQLCache.invalidLocation = true;
        MySQLCache.completeLocation = false;
    }

    LocationLister id(int... locationId) {
        useId = true;
        // ensure array has capacity
        if (idNext + locationId.length >= idList.length) {
            idList = Arrays.copyOf(idList, idList.length + locationId.length + 10);
        }
        for (var id : locationId) {
            idList[idNext++] = id;
        }
        return this;
    }

    @Override
    public ILocationLister name(String... name) {
        // A null or empty argument leaves the criteria unchanged and does not set useName.
        if (name == null) {
            return this;
        }
        if (name.length == 0) {
            return this;
        }
        useName = true;
        // ensure array has capacity
        if (nameNext + name.length >= nameList.length) {
            nameList = Arrays.copyOf(nameList, nameList.length + name.length + 10);
        }
        for (var s : name) {
            nameList[nameNext++] = s;
        }
        return this;
    }

    @Override
    public ILocationLister location(ILocation... location) {
        LOGGER.traceEntry("key(varargs)");
        if (location == null) {
            return this;
        }
        if (location.length == 0) {
            return this;
        }
        // Null locations and null keys are skipped, so only the first x slots hold keys.
        var locationId = new int[location.length];
        int x = 0;
        for (var l : location) {
            if (l != null) {
                var tmp = l.getKey();
                if (tmp != null) {
                    locationId[x++] = tmp;
                }
            }
        }
        // If no usable key was found, the criteria are left unchanged.
        if (x == 0) {
            return this;
        }
        return id(Arrays.copyOf(locationId, x));
    }

    @Override
    public ILocationLister location(List<ILocation> location) {
        if (location == null) {
            return this;
        }
        if (location.isEmpty()) {
            return this;
        }
        // Delegates to the varargs form, so the same null and empty rules apply.
        return location(location.toArray(new ILocation[0]));
    }

    @Override
    public ILocationLister forceTopLevel() {
        forceTop = true;
        return this;
    }

    /**
     * Writes the whole tree, top-level locations first and then all their descendants, so parents
     * come before children on reload. Separate listers are used so this instance's criteria are
     * left alone. An IOException is logged and rethrown, so the caller is told that the dump failed.
     */
    @SuppressWarnings("unchecked")
    void toJson(JsonBuilderFactory factory, JsonWriterFactory writerFactory, File destDir) throws GNDBException {
        if (MySQLCache.invalidLocation) {
            load();
        }
        var array = factory.createArrayBuilder();
        List<ILocation> cc = (List<ILocation>) new LocationLister().forceTopLevel().fetch();
        LOGGER.debug("top level: {}", cc);
        var desc = new LocationLister().location(cc).fetchDescendantLocations();
        cc.addAll(desc);
        LOGGER.debug("full tree: {}", cc);
        for (var p : cc) {
            array.add(((Location) p).toJson(factory));
        }
        var jsonObj = factory.createObjectBuilder();
        // These markers tag the file as a dump of Location records.
        jsonObj.add("JsonMode", "DUMP");
        jsonObj.add("JsonNBClass", "Location");
        jsonObj.add("values", array);

        // The false flag makes FileWriter overwrite any existing Location.json in destDir.
        try (var w = writerFactory.createWriter(new FileWriter(new File(destDir, "Location.json"), false));) {
            w.writeObject(jsonObj.build());
        } catch (IOException ex) {
            LOGGER.error("toJSON(): IOException: ", ex);
            throw new GNDBException(ex);
        }
    }
}
