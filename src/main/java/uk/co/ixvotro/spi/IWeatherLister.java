package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

/**
 * A class that can list weather objects in the database after filtering by lots of criteria.
 */
public interface IWeatherLister {

	/**
	 * @return the list of weather events
	 * @throws GNDBException if the extraction throws a general error.
	 */
	public List<IWeather> fetch() throws GNDBException;

	/**
	 * @param weather a weather event.
	 * @return this builder.
	 */
	public IWeatherLister weather(IWeather... weather);
	
	/**
	 * @param weather a list of weather events.
	 * @return this builder.
	 */
	public IWeatherLister weather(List<IWeather> weather);

	/**
	 * Only weather events with this weather condition will be listed by the {@link #fetch} method.
	 * @param weatherCondition a weather condition.
	 * @return this builder.
	 */
	public IWeatherLister weatherCondition(IWeatherCondition... weatherCondition);
	
	/**
	 * Only weather events with these weather conditions will be listed by the {@link #fetch} method.
	 * @param weatherCondition a list of weather conditions.
	 * @return this builder.
	 */
	public IWeatherLister weatherCondition(List<IWeatherCondition> weatherCondition);

	/**
	 * If this date is not null then only events from this date onwards will be listed.
	 * @param fromDate a date from which events will be listed (inclusive). May be null.
	 * @return this builder.
	 */
	public IWeatherLister fromDate(LocalDate fromDate);
	
	/**
	 * If this date is not null then only events up to and including this date will be listed.
	 * @param toDate a date up to which events will be listed (inclusive). May be null.
	 * @return this builder.
	 */
	public IWeatherLister toDate(LocalDate toDate);
	
}
