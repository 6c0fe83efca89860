package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

/**
 * Filters are combined, and each varargs call accepts any of the values given.
 */
public interface IGroundworkLister
{
	/**
	 * Runs the query and returns the entries that match all the filters that have been set.
	 */
	List<IGroundwork>		fetch () throws GNDBException;
	/**
	 * Each filter returns this lister, so filters can be chained in any order before fetch.
	 */
	IGroundworkLister		groundwork (IGroundwork... in);
	IGroundworkLister		groundwork (List<IGroundwork> in);
	/**
	 * Each List overload accepts the same values as its varargs twin, for callers that already
	 * hold a collection.
	 */
	IGroundworkLister		plantSpecies (IPlantSpecies... in);
	IGroundworkLister		plantSpecies (List<IPlantSpecies> in);
	IGroundworkLister		groundworkActivity (IGroundworkActivity... in);
	IGroundworkLister		groundworkActivity (List<IGroundworkActivity> in);
	IGroundworkLister		plantVariety (IPlantVariety... in);
	IGroundworkLister		plantVariety (List<IPlantVariety> in);
	/**
	 * Restrict return to those IGroundworks which are NOT associated with any plant.
	 */
	IGroundworkLister		requireNoPlant ();
	IGroundworkLister		location (ILocation... in);
	IGroundworkLister		location (List<ILocation> in);
	/**
	 * fromDate and toDate bound the date range; either may be left unset for an open range.
	 */
	IGroundworkLister		fromDate (LocalDate in);
	IGroundworkLister		toDate (LocalDate in);
}
