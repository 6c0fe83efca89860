/*
 * Chainable filter over crop rotation groups, by instance or name; fetch() may throw
 * GNDBException.
 */
package uk.co.ixvotro.spi;

import java.util.List;

public interface ICropRotationGroupLister
{
	List<ICropRotationGroup>	fetch () throws GNDBException;
	ICropRotationGroupLister	cropRotationGroup (ICropRotationGroup... in);
	ICropRotationGroupLister	cropRotationGroup (List<ICropRotationGroup> in);
	ICropRotationGroupLister	name (String... in);
}
