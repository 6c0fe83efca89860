package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

/**
 * Filters are combined, and each varargs call accepts any of the values given.
 */
public interface ILifecycleAnalysisLister
{
	/**
	 * Runs the analysis and returns the rows that match the filters that have been set.
	 */
	List<ILifecycleAnalysis>		fetch () throws GNDBException;
	/**
	 * Each filter has a varargs and a List form, each accepting any of the values given.
	 */
	ILifecycleAnalysisLister		plantSpecies (IPlantSpecies... in);
	ILifecycleAnalysisLister		plantSpecies (List<IPlantSpecies> in);
	/**
	 * A variety filter set alongside a species filter narrows the result further.
	 */
	ILifecycleAnalysisLister		plantVariety (IPlantVariety... in);
	ILifecycleAnalysisLister		plantVariety (List<IPlantVariety> in);
	ILifecycleAnalysisLister		location (ILocation... in);
	ILifecycleAnalysisLister		location (List<ILocation> in);
	/**
	 * fromDate and toDate bound the date range; either may be left unset for an open range.
	 */
	ILifecycleAnalysisLister		fromDate (LocalDate in);
	ILifecycleAnalysisLister		toDate (LocalDate in);
}
