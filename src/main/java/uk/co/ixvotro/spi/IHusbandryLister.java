/*
 * Query builder for husbandry entries: each filter method returns the lister, so calls chain
 * before one final fetch. The documented result matches all filters that have been set. Any
 * failure surfaces from fetch as a GNDBException.
 */
package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

public interface IHusbandryLister
{
	/**
	 * Runs the query and returns the entries that match all the filters that have been set.
	 */
	List<IHusbandry>		fetch () throws GNDBException;
	/**
	 * Each entity filter has two overloads, one taking varargs and one taking a List of the same
	 * type.
	 */
	IHusbandryLister		husbandry (IHusbandry... in);
	IHusbandryLister		husbandry (List<IHusbandry> in);
	IHusbandryLister		affliction (IAffliction... in);
	IHusbandryLister		affliction (List<IAffliction> in);
	IHusbandryLister		location (ILocation... in);
	IHusbandryLister		location (List<ILocation> in);
	IHusbandryLister		husbandryClass (IHusbandryClass... in);
	IHusbandryLister		husbandryClass (List<IHusbandryClass> in);
	IHusbandryLister		plantSpecies (IPlantSpecies... in);
	IHusbandryLister		plantSpecies (List<IPlantSpecies> in);
	IHusbandryLister		plantVariety (IPlantVariety... in);
	IHusbandryLister		plantVariety (List<IPlantVariety> in);
	/**
	 * Unlike the entity filters, fromDate and toDate each take a single date.
	 */
	IHusbandryLister		fromDate (LocalDate in);
	IHusbandryLister		toDate (LocalDate in);
}
