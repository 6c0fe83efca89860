package uk.co.ixvotro.spi;

import java.util.List;

/**
 * Query builder whose filters narrow the result; nothing is read until one of the fetch methods
 * is called.
 */
public interface ILocationLister
{
	/**
	 * Runs the query and returns the locations that match the filters that have been set.
	 */
	List<? extends ILocation>	fetch () throws GNDBException;
	/**
	 * Returns the locations directly inside the selected locations.
	 */
	List<? extends ILocation>	fetchSubLocations () throws GNDBException;
	/**
	 * Returns every location inside the selected locations, at any depth.
	 */
	List<? extends ILocation>	fetchDescendantLocations () throws GNDBException;
	/**
	 * Returns the parents of the selected locations.
	 */
	List<? extends ILocation>	fetchSuperLocation () throws GNDBException;
	/**
	 * Matches any of the given names.
	 */
	ILocationLister				name (String... in);
	/**
	 * Selects the locations that the sub, descendant and super fetches start from.
	 */
	ILocationLister				location (ILocation... in);
	ILocationLister				location (List<ILocation> in);
	/**
	 * Restricts the result to locations that have no parent.
	 */
	ILocationLister				forceTopLevel ();
}
