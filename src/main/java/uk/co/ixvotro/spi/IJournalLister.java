package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

/**
 * Filters are combined, and each varargs call accepts any of the values given.
 */
public interface IJournalLister
{
	/**
	 * Runs the query and returns the entries that match all the filters that have been set.
	 */
	List<? extends IJournal>	fetch () throws GNDBException;
	/**
	 * Restricts the result to the given entries; together with a date range, both have to hold.
	 */
	IJournalLister				journal (IJournal... in);
	IJournalLister				journal (List<IJournal> in);
	/**
	 * fromDate and toDate bound the date range; either may be left unset for an open range.
	 */
	IJournalLister				fromDate (LocalDate in);
	IJournalLister				toDate (LocalDate in);
}
