/*
 * Gives callers a one-shot query over the crop rotation group cache held in MySQLCache. Name and
 * id criteria are gathered by chained calls, and fetch applies them and then resets them, so each
 * set of criteria serves one fetch only. fetch and toJson both call load first when the cache is
 * flagged invalid. load hands the reading to the loader for the database set in
 * DBConnection.DB_IN_USE. clear empties the cache and raises the invalid flag, so the next fetch
 * or dump reloads it.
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
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.ICropRotationGroup;
import uk.co.ixvotro.spi.ICropRotationGroupLister;

final class CropRotationGroupLister implements ICropRotationGroupLister {

	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Criteria state: each list fills from index 0 up to its Next counter, and each use flag says
	 * whether criteria of that kind were given; fetch resets all four before returning.
	 */
	private boolean useName = false;
	private String[] nameList = new String[10];
	private int nameNext = 0;
	private boolean useId = false;
	private int[] idList = new int[10];
	private int idNext = 0;

	@Override
	public List<ICropRotationGroup> fetch() throws GNDBException {
		final EntryMessage entryMsg = LOGGER.traceEntry("fetch()");

		// Reloads only when the cache is flagged invalid; fetch then lowers the flag itself on
		// both return paths, because neither load nor the loaders clear it.
		if (MySQLCache.invalidCropRotationGroup)
			load();
		// With no criteria, every cached group is returned in the cache's own iteration order,
		// unsorted, in a new mutable list.
		if (!useId && !useName) {
			/* just return cached entries */
			useId = false;
			idNext = 0;
			useName = false;
			nameNext = 0;
			MySQLCache.invalidCropRotationGroup = false;
			return new ArrayList<>(MySQLCache.cacheCropRotationGroup.values().stream()
					.toList());
		}
		List<ICropRotationGroup> l = new ArrayList<>();
		// Trims the id array to the entries actually set, so unused slots are not looked up as
		// ids.
		idList = Arrays.copyOf(idList, idNext);
		if (useName) {
			/*got criteria*/
			nameList = Arrays.copyOf(nameList, nameNext);
			// Names are matched by exact, case-sensitive equals against cached groups only, and
			// the keys found go ahead of the given ids; e.g. name "A" matching key 4, with ids [2,
			// 4], gives [4, 2, 4], which the distinct step turns into [4, 2].
			idList = IntStream.concat(Arrays.stream(MySQLCache.cacheCropRotationGroup.values().stream()
					.filter(e -> Arrays.stream(nameList).anyMatch(s -> s.equals(e.getName())))
					.mapToInt(e -> e.getKey()).toArray()),
					Arrays.stream(idList)).toArray();
		}
		/*del any duplicates*/
		idList = Arrays.stream(idList).distinct().toArray();
		// An id with no cached group is skipped, so the sort below only sees cached groups.
		for (int i : idList) {
			ICropRotationGroup g = MySQLCache.cacheCropRotationGroup.get(i);
			if (g != null)
				l.add(g);
		}
		// Resetting here makes the criteria last for one fetch; the arrays keep their trimmed
		// length, and id or name grows them again on the next call.
		useId = false;
		idNext = 0;
		useName = false;
		nameNext = 0;
		MySQLCache.invalidCropRotationGroup = false;
		LOGGER.traceExit(entryMsg);
		// The result is sorted by name ignoring case, and Stream.toList makes it unmodifiable,
		// unlike the list from the no-criteria branch.
		return l.stream().sorted((c1,c2) -> c1.getName().compareToIgnoreCase(c2.getName())).toList();
	}
	
	void load() throws GNDBException {
		final EntryMessage entryMsg = LOGGER.traceEntry("load()");
		
		// Dispatches only when the cache is flagged invalid; each loader also checks the database
		// type itself and throws IllegalStateException on a mismatch.
		if (MySQLCache.invalidCropRotationGroup) {
			switch (DBConnection.DB_IN_USE) {
				// MariaDB shares the MySQL loader.
				case MariaDB:
				case MySQL:
					(new CropRotationGroupListerMySQL()).load();
					break;
				case hsqldb:
					(new CropRotationGroupListerHsqldb()).load();
					break;
				case MSSQLServer:
					(new CropRotationGroupListerMSSQLServer()).load();
					break;
				// Any other database type fails the load with a GNDBException.
				default:
					LOGGER.debug("fetch(): no known rdbms");
					throw new GNDBException(new IllegalStateException("no known RDBMS"));
			}
		}
		LOGGER.traceExit(entryMsg);
	}

	/**
	 * Empties the cache and marks it invalid and incomplete, so the next fetch or toJson reloads
	 * from the database.
	 */
	void clear() {
		MySQLCache.cacheCropRotationGroup.clear();
		MySQLCache.invalidCropRotationGroup = true;
		MySQLCache.completeCropRotationGroup = false;
	}
	
	/*used internally only*/
	CropRotationGroupLister id(int... id) {
		// The array grows when the incoming ids would reach its end: with idNext 8 in a 10-slot
		// array, adding 2 ids gives 10 >= 10, so it grows to 10 + 2 + 10 = 22 slots.
		useId = true;
		/*need to ensure large enough to add to, add extra 10*/
		if ((idNext + id.length) >= idList.length)
			idList = Arrays.copyOf(idList, idList.length + id.length + 10);
		for (int i : id)
			idList[idNext++] = i;
		return this;
	}
	
	@Override
	public ICropRotationGroupLister cropRotationGroup(ICropRotationGroup... cropRotationGroup) {
		// Null or empty input, and input with no usable key, leaves the criteria untouched and
		// still returns this for chaining.
		if (cropRotationGroup == null)
			/*display warning, but don't fail?*/
			return this;
		if (cropRotationGroup.length == 0)
			/*display warning, but don't fail?*/
			return this;
		int i = 0;
		int[] v = new int[cropRotationGroup.length];
		// Null groups and groups with a null key are skipped, so v fills from index 0 and i counts
		// the usable keys; e.g. a group with key 3, a null and a group with a null key give v =
		// [3, 0, 0], i = 1 and a call to id(3).
		for (ICropRotationGroup p : cropRotationGroup) {
			if (p != null) {
				Integer n = p.getKey();
				if (n != null)
					v[i++] = n;
			}
		}
		if (i == 0)
			/*display warning, but don't fail?*/
			return this;
		return id(Arrays.copyOf(v, i));
	}

	@Override
	public ICropRotationGroupLister cropRotationGroup(List<ICropRotationGroup> cropRotationGroup) {
		if (cropRotationGroup == null)
			/*display warning, but don't fail?*/
			return this;
		if (cropRotationGroup.isEmpty())
			/*display warning, but don't fail?*/
			return this;
		// Delegates to the array form, so the same skipping rules apply.
		return cropRotationGroup(cropRotationGroup.toArray(new ICropRotationGroup[0]));
	}

	@Override
	public ICropRotationGroupLister name(String... name) {
		if (name == null)
			/*display warning, but don't fail?*/
			return this;
		if (name.length == 0)
			/*display warning, but don't fail?*/
			return this;
		// Marks name criteria as in use; the names are matched against the cache only later, in
		// fetch.
		useName = true;
		/*need to ensure large enough to add to, add extra 10*/
		if ((nameNext + name.length) >= nameList.length)
			nameList = Arrays.copyOf(nameList, nameList.length + name.length + 10);
		for (String p : name)
			nameList[nameNext++] = p;
		return this;
	}
	
	/**
	 * Writes every cached group, regardless of any criteria, to CropRotationGroup.json in
	 * baseFolder, replacing any earlier file because the writer opens without append.
	 */
	void toJson(JsonBuilderFactory builderFactory, JsonWriterFactory writerFactory, File baseFolder)
			throws GNDBException {

		if (MySQLCache.invalidCropRotationGroup)
			load();
		JsonArrayBuilder tArray = builderFactory.createArrayBuilder();
		// The cast requires every cached entry to be a CropRotationGroup, whose own toJson builds
		// each array element.
		for (ICropRotationGroup gi : MySQLCache.cacheCropRotationGroup.values())
			tArray.add(((CropRotationGroup) gi).toJson(builderFactory));
		JsonObjectBuilder builder = builderFactory.createObjectBuilder();
		// The wrapper object marks the file as a full dump of one class, with the groups under
		// values.
		builder.add("JsonMode", "DUMP");
		builder.add("JsonNBClass", "CropRotationGroup");
		builder.add("values", tArray);
		try (JsonWriter jsonWriter = writerFactory.createWriter(new FileWriter(
				new File(baseFolder, "CropRotationGroup" + ".json"), false))) {
			jsonWriter.writeObject(builder.build());
		} catch (IOException e) {
			// A write failure is logged and passed on, so the caller is told the dump failed.
			LOGGER.error("toJSON(): IOException: ", e);
			throw new GNDBException(e);
		}
	}

}
