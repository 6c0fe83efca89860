/*
 * Unchecked counterpart of GNDBException, holding the same cause, error number and SQL state, for
 * paths where a checked exception cannot be declared.
 */
package uk.co.ixvotro.spi;

public class GNDBRuntimeException extends RuntimeException
{
	private int errno = 0;
	private String SQLState = "";
	
	public GNDBRuntimeException (Throwable cause)
	{
		super(cause);
	}
	
	public GNDBRuntimeException (Throwable cause, int errno, String SQLState)
	{
		super(cause);
		this.errno=errno;
		this.SQLState=SQLState;
	}
	
	@Override
	public String getLocalizedMessage ()
	{
		// Assumes a cause was supplied; a null cause makes this throw NullPointerException.
		return this.getCause().getLocalizedMessage();
	}

	public int getErrno ()
	{
		return errno;
	}

	public String getSQLState ()
	{
		return SQLState;
	}
}
