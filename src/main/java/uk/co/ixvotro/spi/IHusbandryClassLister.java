/*
 * Query builder for husbandry classes: the filter methods return the lister so calls chain, and
 * fetch runs the query.
 */
package uk.co.ixvotro.spi;

import java.util.List;

public interface IHusbandryClassLister
{
	List<IHusbandryClass>		fetch () throws GNDBException;
	IHusbandryClassLister		name (String... in);
	IHusbandryClassLister		husbandryClass (IHusbandryClass... in);
	IHusbandryClassLister		husbandryClass (List<IHusbandryClass> in);
}
