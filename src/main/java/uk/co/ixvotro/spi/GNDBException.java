/*
 * Checked exception that wraps an underlying cause and can also carry a numeric error code and an
 * SQL state string.
 */
package uk.co.ixvotro.spi;

public class GNDBException extends Exception
{
	/**
	 * These stay 0 and "" when the cause-only constructor is used.
	 */
	private int errno = 0;
	private String SQLState = "";
	
	public GNDBException (Throwable cause)
	{
		super(cause);
	}
	
	public GNDBException (Throwable cause, int errno, String SQLState)
	{
		super(cause);
		this.errno=errno;
		this.SQLState=SQLState;
	}
	
	@Override
	public String getLocalizedMessage ()
	{
		// Delegates to the cause, so the cause must be non-null, or this throws
		// NullPointerException.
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
