/*
 * Chainable filter over cropping actuals, by instance, plan, species or variety; fetch() runs it
 * and may throw GNDBException.
 */
package uk.co.ixvotro.spi;

import java.util.List;

public interface ICroppingActualLister
{
	/**
	 * The wildcard return lets callers read elements as ICroppingActual, but they cannot add
	 * anything except null.
	 */
	List<? extends ICroppingActual>			fetch () throws GNDBException;
	ICroppingActualLister					croppingActual (ICroppingActual... in);
	ICroppingActualLister					croppingActual (List<ICroppingActual> in);
	ICroppingActualLister					croppingPlan (ICroppingPlan... in);
	ICroppingActualLister					croppingPlan (List<ICroppingPlan> in);
	ICroppingActualLister					plantSpecies (IPlantSpecies... in);
	ICroppingActualLister					plantSpecies (List<IPlantSpecies> in);
	ICroppingActualLister					plantVariety (IPlantVariety... in);
	ICroppingActualLister					plantVariety (List<IPlantVariety> in);
}
