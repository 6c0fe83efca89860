package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

/**
 * A class that can list wildlife objects in the database after filtering by lots of criteria.
 */
public interface IWildlifeLister {

	/**
	 * @return the list of wildlife events
	 * @throws GNDBException if the extraction throws a general error.
	 */
	public List<IWildlife> fetch() throws GNDBException;

	/**
	 * @param wildlife a wildlife sighting.
	 * @return this builder.
	 */
	public IWildlifeLister wildlife(IWildlife... wildlife);
	
	/**
	 * @param wildlife a list of wildlife sightings.
	 * @return this builder.
	 */
	public IWildlifeLister wildlife(List<IWildlife> wildlife);

	/**
	 * Only sightings of this wildlife species will be listed by the {@link #fetch} method.
	 * @param wildlifeSpecies a wildlife species.
	 * @return this builder.
	 */
	public IWildlifeLister wildlifeSpecies(IWildlifeSpecies... wildlifeSpecies);
	
	/**
	 * Only sightings of these wildlife species will be listed by the {@link #fetch} method.
	 * @param wildlifeSpecies a list of wildlife species.
	 * @return this builder.
	 */
	public IWildlifeLister wildlifeSpecies(List<IWildlifeSpecies> wildlifeSpecies);

	/**
	 * Only sightings at this location will be listed by the {@link #fetch} method.
	 * @param location a location.
	 * @return this builder.
	 */
	public IWildlifeLister location(ILocation... location);
	
	/**
	 * Only sightings at these locations will be listed by the {@link #fetch} method.
	 * @param location a list of locations.
	 * @return this builder.
	 */
	public IWildlifeLister location(List<ILocation> location);

	/**
	 * If this date is not null then only events from this date onwards will be listed.
	 * @param fromDate a date from which events will be listed (inclusive). May be null.
	 * @return this builder.
	 */
	public IWildlifeLister fromDate(LocalDate fromDate);
	
	/**
	 * If this date is not null then only events up to and including this date will be listed.
	 * @param toDate a date up to which events will be listed (inclusive). May be null.
	 * @return this builder.
	 */
	public IWildlifeLister toDate(LocalDate toDate);
	
}
