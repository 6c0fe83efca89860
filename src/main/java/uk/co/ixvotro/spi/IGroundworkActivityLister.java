/*
 * Declares a query over groundwork activities: the filters return the lister for chaining, and
 * fetch returns the matches.
 */
package uk.co.ixvotro.spi;

import java.util.List;

public interface IGroundworkActivityLister
{
	List<IGroundworkActivity>		fetch () throws GNDBException;
	IGroundworkActivityLister		name (String... in);
	IGroundworkActivityLister		groundworkActivity (IGroundworkActivity... in);
	IGroundworkActivityLister		groundworkActivity (List<IGroundworkActivity> in);
}
