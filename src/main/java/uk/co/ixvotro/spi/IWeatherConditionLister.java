package uk.co.ixvotro.spi;

import java.util.List;

/**
 * A class that can list weather conditions objects in the database after filtering by lots of criteria.
 */
public interface IWeatherConditionLister {

	/**
	 * @return the list of weather conditions
	 * @throws GNDBException if the extraction throws a general error.
	 */
	public List<IWeatherCondition> fetch() throws GNDBException;

	/**
	 * @param weatherCondition a weather condition to find
	 * @return this builder.
	 */
	public IWeatherConditionLister weatherCondition(IWeatherCondition... weatherCondition);
	
	/**
	 * @param weatherCondition a weather condition to find
	 * @return this builder.
	 */
	public IWeatherConditionLister weatherCondition(List<IWeatherCondition> weatherCondition);

	/**
	 * If a weather condition with this name is in the database then the {@link #fetch} method will return it, otherwise not.
	 * @param names a weather condition name.
	 * @return this builder.
	 */
	public IWeatherConditionLister name(String... names);

}
