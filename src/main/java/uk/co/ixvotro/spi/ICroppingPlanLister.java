/*
 * Chainable filter over cropping plans, by instance, rotation group, location or plan year;
 * fetch() runs the query and may throw GNDBException.
 */
package uk.co.ixvotro.spi;

import java.time.Year;
import java.util.List;

public interface ICroppingPlanLister
{
	/**
	 * Wildcard list: its elements are readable as ICroppingPlan, but only null can be added.
	 */
	List<? extends ICroppingPlan> 	fetch () throws GNDBException;
	ICroppingPlanLister				croppingPlan (ICroppingPlan... in);
	ICroppingPlanLister				croppingPlan (List<ICroppingPlan> in);
	ICroppingPlanLister				cropRotationGroup (ICropRotationGroup... in);
	ICroppingPlanLister				cropRotationGroup (List<ICropRotationGroup> in);
	ICroppingPlanLister				location (ILocation... in);
	ICroppingPlanLister				location (List<ILocation> in);
	/**
	 * Filters by java.time.Year values, matching the plan's whole-year granularity.
	 */
	ICroppingPlanLister				yearOfPlan (Year... in);
	ICroppingPlanLister				yearOfPlan (List<Year> in);
}
