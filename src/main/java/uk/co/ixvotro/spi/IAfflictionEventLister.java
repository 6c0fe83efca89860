package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

/**
 * Filters are combined, and each varargs call accepts any of the values given.
 */
public interface IAfflictionEventLister
{
	/**
	 * Runs the query and returns the events that match all the filters that have been set.
	 */
	List<IAfflictionEvent>		fetch () throws GNDBException;
	IAfflictionEventLister		afflictionEvent (IAfflictionEvent... in);
	IAfflictionEventLister		afflictionEvent (List<IAfflictionEvent> in);
	/**
	 * Restrict return to those IAfflictionEvents associated with any of the
	 * provided IPlantSpecies.
	 */
	IAfflictionEventLister		plantSpecies (IPlantSpecies... in);
	IAfflictionEventLister		plantSpecies (List<IPlantSpecies> in);
	IAfflictionEventLister		affliction (IAffliction... in);
	IAfflictionEventLister		affliction (List<IAffliction> in);
	IAfflictionEventLister		plantVariety (IPlantVariety... in);
	IAfflictionEventLister		plantVariety (List<IPlantVariety> in);
	
	/**
	 * Restrict return to those IAfflictionEvents which are NOT associated with
	 * any plant.
	 */
	IAfflictionEventLister		requireNoPlant ();
	
	/**
	 * Restricts the results to events at any of the given locations.
	 */
	IAfflictionEventLister		location (ILocation... in);
	IAfflictionEventLister		location (List<ILocation> in);
	/**
	 * fromDate and toDate bound the date range; either may be left unset for an open range.
	 */
	IAfflictionEventLister		fromDate (LocalDate in);
	IAfflictionEventLister		toDate (LocalDate in);
}
