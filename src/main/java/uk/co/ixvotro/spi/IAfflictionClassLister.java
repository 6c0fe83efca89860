/*
 * Chainable filter over affliction classes, by instance or by name, whose fetch() runs the query
 * and may throw GNDBException.
 */
package uk.co.ixvotro.spi;

import java.util.List;

public interface IAfflictionClassLister
{
	List<IAfflictionClass>		fetch () throws GNDBException;
	IAfflictionClassLister		afflictionClass (IAfflictionClass... in);
	IAfflictionClassLister		afflictionClass (List<IAfflictionClass> in);
	IAfflictionClassLister		name (String... in);
}
