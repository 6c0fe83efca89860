/*
 * Chainable filter over afflictions, by instance, affliction class or name; fetch() runs it and
 * may throw GNDBException.
 */
package uk.co.ixvotro.spi;

import java.util.List;

public interface IAfflictionLister
{
	List<IAffliction>			fetch () throws GNDBException;
	IAfflictionLister			affliction (IAffliction... in);
	IAfflictionLister			affliction (List<IAffliction> in);
	IAfflictionLister			afflictionClass (IAfflictionClass... in);
	IAfflictionLister			afflictionClass (List<IAfflictionClass> in);
	IAfflictionLister			name (String... in);
}
