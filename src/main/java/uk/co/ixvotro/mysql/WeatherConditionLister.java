/*
 * Answers weather-condition queries from a shared cache and loads that cache from the database
 * when needed. Callers chain id, name or weatherCondition calls, which collect a selection in this
 * object's growable arrays, and then call fetch. fetch returns the matching cached entries, or
 * every entry when nothing was selected, sorted by name ignoring case. load picks a
 * database-specific loader from DBConnection.DB_IN_USE, and the loader fills
 * MySQLCache.cacheWeatherCondition while MySQLCache.invalidWeatherCondition is set. fetch then
 * clears that flag and resets the selection, so one instance can serve several queries in turn.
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
import uk.co.ixvotro.spi.IWeatherCondition;
import uk.co.ixvotro.spi.IWeatherConditionLister;

final class WeatherConditionLister implements IWeatherConditionLister {
	private static final Logger	LOGGER	= LogManager.getLogger();

	private boolean	useName	= false;
	/**
	 * Each array is filled from index 0 up to its matching next counter, and the flag records that
	 * something was added; the arrays grow on demand, and fetch trims them and resets the
	 * counters.
	 */
	private String[]	nameList	= new String[10];
	private int nameNext	= 0;
	private boolean	useId	= false;
	private int[] idList	= new int[10];
	private int idNext	= 0;
	
	@Override
	public List<IWeatherCondition> fetch() throws GNDBException {
		EntryMessage methodParms	= LOGGER.traceEntry("fetch()");
		
		// The cache is reloaded only while it is marked invalid; otherwise the cached entries are
		// used as they stand.
		if ( MySQLCache.invalidWeatherCondition ) {
			load();
		}
		
		if ( useId || useName ) {
			List<IWeatherCondition>	weatherConditionList	= new ArrayList<>();
			// Trimming to the used slots keeps the unused zero slots from being read as ids.
			idList	= Arrays.copyOf(idList, idNext);
			if ( useName ) {
				nameList	= Arrays.copyOf(nameList, nameNext);
				// Names match cached names by exact, case-sensitive equality, and the matching
				// keys are placed before the explicit ids; for example, name "Rain" cached under
				// key 5 plus id 3 gives [5, 3].
				idList	= IntStream.concat(Arrays.stream(MySQLCache.cacheWeatherCondition.values()
						.stream()
						.filter(weatherCondition -> Arrays.stream(nameList).anyMatch(n -> n.equals(weatherCondition.getName())))
						.mapToInt(IWeatherCondition::getKey)
						.toArray())
					, Arrays.stream(idList)).toArray();
			}
			// Removing duplicates makes an entry chosen both by id and by name, or given twice,
			// appear only once.
			idList	= Arrays.stream(idList).distinct().toArray();
			for ( int key : idList ) {
				// An id with no cached entry is skipped.
				IWeatherCondition cachedCondition	= MySQLCache.cacheWeatherCondition.get(key);
				if ( cachedCondition != null ) {
					weatherConditionList.add(cachedCondition);
				}
			}
			// The selection is reset so the next query starts empty; id and name grow the trimmed
			// arrays again when they are next called.
			useId	= false;
			idNext	= 0;
			useName	= false;
			nameNext	= 0;

			// The loaders leave this flag set, and clearing it here stops the next fetch from
			// loading again.
			MySQLCache.invalidWeatherCondition	= false;

			LOGGER.traceExit(methodParms);
			return weatherConditionList.stream()
				.sorted((w1, w2) -> w1.getName().compareToIgnoreCase(w2.getName()))
				.collect(Collectors.toList());
		}
		
		useId	= false;
		idNext	= 0;
		useName	= false;
		nameNext	= 0;

		MySQLCache.invalidWeatherCondition	= false;

		// When nothing was selected, every cached condition is returned, in the same name order as
		// above.
		return MySQLCache.cacheWeatherCondition.values().stream()
				.sorted((w1, w2) -> w1.getName().compareToIgnoreCase(w2.getName()))
				.collect(Collectors.toList());
	}

	/**
	 * Dispatches to the loader for DBConnection.DB_IN_USE, and MySQL and MariaDB share one loader.
	 * Any other type raises GNDBException wrapping an IllegalStateException. When the cache is
	 * valid, the method does nothing.
	 */
	void load() throws GNDBException {
		EntryMessage methodParms	= LOGGER.traceEntry("load()");
		
		if ( MySQLCache.invalidWeatherCondition ) {
			List<WeatherCondition>	weatherConditions	= new ArrayList<>();
			
			switch ( DBConnection.DB_IN_USE ) {
			case MariaDB:
			case MySQL:
				WeatherConditionListerMySQL listerMySQL	= new WeatherConditionListerMySQL();
				listerMySQL.load();
				break;
			case MSSQLServer:
				WeatherConditionListerMSSQLServer listerMSSQLServer	= new WeatherConditionListerMSSQLServer();
				listerMSSQLServer.load();
				break;
			case hsqldb:
				WeatherConditionListerHsqldb listerHsqldb	= new WeatherConditionListerHsqldb();
				listerHsqldb.load();
				break;
			default:
				LOGGER.debug("fetch(): no known rdbms");
				throw new GNDBException(new IllegalStateException("no known RDBMS"));
			}
			
		}
		else {
			LOGGER.traceExit(methodParms);
		}
	}

	/**
	 * Empties the cache and marks it invalid so that the next fetch or toJson reads it from the
	 * database again; it also resets completeWeatherCondition.
	 */
	void clear() {
		MySQLCache.cacheWeatherCondition.clear();
		MySQLCache.invalidWeatherCondition	= true;
		MySQLCache.completeWeatherCondition	= false;
	}

	/**
	 * Adds ids to the selection. The array grows by the incoming count plus 10 once it would be
	 * full: with capacity 10, 8 slots used and 2 new ids, 8 + 2 >= 10, so the capacity becomes 22.
	 */
	IWeatherConditionLister id(int... idIn) {
		useId	= true;
		if ( idNext + idIn.length >= idList.length ) {
			idList	= Arrays.copyOf(idList, idList.length + idIn.length + 10);
		}
		for ( int w : idIn ) {
			idList[idNext++]	= w;
		}
		return this;
	}

	@Override
	public IWeatherConditionLister name(String... nameIn) {
		// Null or empty input leaves both the selection and the flag unchanged, so fetch still
		// returns everything if nothing else was chosen.
		if ( nameIn == null) {
			return this;
		}
		if ( nameIn.length == 0 ) {
			return this;
		}
		useName	= true;
		// Grows with the same rule as id.
		if ( nameNext + nameIn.length >= nameList.length ) {
			nameList	= Arrays.copyOf(nameList, nameList.length + nameIn.length + 10);
		}
		for ( String n : nameIn ) {
			nameList[nameNext++]	= n;
		}
		return this;
	}


	@Override
	public IWeatherConditionLister weatherCondition(IWeatherCondition... conditionIn) {
		if ( conditionIn == null ) {
			return this;
		}
		if ( conditionIn.length == 0 ) {
			return this;
		}
		
		// Only usable keys are kept: null conditions, and keys that are null or not Integer, are
		// skipped. If none remain, the selection is left alone, because turning on id filtering
		// with no ids would make fetch return an empty list.
		int[]	idList	= new int[conditionIn.length];
		int next	= 0;
		for ( IWeatherCondition d : conditionIn ) {
			if( d != null ) {
				Object o	= d.getKey();
				if ( o != null ) {
					if ( o instanceof Integer ) {
						idList[next++]	= ((Integer)o).intValue();
					}
				}
			}
		}
		if ( next == 0 ) {
			return this;
		}
		
		return this.id(Arrays.copyOf(idList, next));
	}

	@Override
	public IWeatherConditionLister weatherCondition(List<IWeatherCondition> conditionIn) {
		if ( conditionIn == null ) {
			return this;
		}
		if ( conditionIn.isEmpty() ) {
			return this;
		}
		// Hands the list to the array overload, which applies the same skipping rules.
		return weatherCondition(conditionIn.toArray(new IWeatherCondition[0]));
	}

	/**
	 * Writes every cached condition, unsorted and ignoring any selection, to WeatherCondition.json
	 * in targetDir, replacing an existing file. An IOException is logged and thrown as GNDBException.
	 */
	void toJson(JsonBuilderFactory jsonBuilderFactoryGN, JsonWriterFactory jsonWriterFactory, File targetDir) throws GNDBException {
		if ( MySQLCache.invalidWeatherCondition ) {
			load();
		}
		
		JsonArrayBuilder	weatherConditionsJSON	= jsonBuilderFactoryGN.createArrayBuilder();
		
		for ( IWeatherCondition w : MySQLCache.cacheWeatherCondition.values() ) {
			// The cast needs every cached value to be the concrete WeatherCondition, which is the
			// type the loaders store.
			weatherConditionsJSON.add(((WeatherCondition)w).toJson(jsonBuilderFactoryGN));
		}
		
		JsonObjectBuilder	builder	= jsonBuilderFactoryGN.createObjectBuilder();
		// The wrapper marks the payload as a full dump of the WeatherCondition class and puts the
		// entries under "values".
		builder.add("JsonMode", "DUMP");
		builder.add("JsonNBClass", "WeatherCondition");
		builder.add("values", weatherConditionsJSON);

		// FileWriter with append set to false truncates any existing file, and try-with-resources
		// closes the writer whether or not the write fails.
		try ( JsonWriter	jsonWriter	= jsonWriterFactory.createWriter(new FileWriter(new File(targetDir, "WeatherCondition" + ".json"), false)) ){
			jsonWriter.writeObject(builder.build());
		}
		catch ( IOException e ) {
			LOGGER.error("toJSON(): IOException: ", e);
			throw new GNDBException(e);
		}
	}

}
