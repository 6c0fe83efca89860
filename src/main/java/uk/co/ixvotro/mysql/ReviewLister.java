/*
 * Builds and runs one SQL query that returns reviews left-joined to their comments, filtered by
 * whichever criteria callers set through the fluent methods, and groups the rows into Review
 * objects. Criteria sit in fields until buildSQL applies them, and buildSQL clears each filter it
 * uses, so a fetch sees only the filters set since the previous one. Fetched reviews go into
 * MySQLCache.cacheReview without replacing entries already there, and a fetch with no filters
 * marks the cache complete. toJson runs such a fetch and writes the whole cache to Review.json.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonWriter;
import jakarta.json.JsonWriterFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IReview;
import uk.co.ixvotro.spi.IReviewLister;
import uk.co.ixvotro.spi.NotebookEntryType;

final class ReviewLister implements IReviewLister {

	private static final Logger LOGGER	= LogManager.getLogger();
	
	/**
	 * Holds the reviewId filter; its isUsed, getSQLClause and clear calls drive that part of the
	 * where clause.
	 */
	private final DBKeyHandler<IReview> useReview		= new DBKeyHandler<> ("reviewId");
	
	private boolean useYearInReview						= false;
	/**
	 * A growable array whose filled length is yearInReviewNext; it starts with 10 slots.
	 */
	private Year[] yearInReviewList						= new Year[10];
	private int yearInReviewNext						= 0;
	
	private boolean useCoverFrom						= false;
	private LocalDate coverFrom;
	
	private boolean useCoverTo							= false;
	private LocalDate coverTo;
	
	private boolean useFromDate							= false;
	private LocalDate fromDate;
	
	private boolean useToDate							= false;
	private LocalDate toDate;
	
	/**
	 * Records that some filter was set, so fetch can tell whether its result covers the whole
	 * table.
	 */
	private boolean useWhere							= false;
	
	@Override
	public List<? extends IReview> fetch() throws GNDBException {
		final EntryMessage em	= LOGGER.traceEntry ("fetch()");
		List<Review> list		= new ArrayList<>();
		
		// Only a fetch with no filters may mark the cache complete.
		final boolean completeFetch			= !useWhere;
		
		String sqlStr						= buildSQL();
		LOGGER.debug ("fetch(): query: {}", sqlStr);
		
		try (Connection con = DBConnection.getConnection();
				Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery (sqlStr)) {
			list	= processResults (rs);
		}
		catch (SQLException e) {
			LOGGER.error ("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
					Integer.valueOf(e.getErrorCode()), e.getSQLState(), e.getMessage());
			throw new GNDBException (e, e.getErrorCode(), e.getSQLState());
		}
		
		// An empty result returns straight away, so the cache is not marked complete even when no
		// filter was set.
		if (list.isEmpty()) {
			return Collections.emptyList();		
		}
		
		// store reviews in cache
		// if there is an existing item, keep it
		for (Review r : list) {
			// putIfAbsent keeps the instance already cached, so holders of that object keep seeing
			// it; the fresh copy is only returned in the list.
			MySQLCache.cacheReview.putIfAbsent (Integer.valueOf (r.getId()), r);
		}
		
		if (completeFetch) {
			MySQLCache.completeReview	= true;
		}
		
		LOGGER.traceExit (em);
		return list;
	}

	private String buildSQL() {
		
		// The left join yields one row per comment, or a single row with null c_ columns for a
		// review with none; only comments with ownerType 'RW' are joined, and the l_/c_ aliases
		// let processResults read columns by name.
		String sqlStr = "select l.reviewId as l_reviewId, l.date as l_date, l.yearInReview as l_yearInReview, "
				+ "l.coverFrom as l_coverFrom, l.coverTo as l_coverTo, l.title as l_title, l.description as l_description,\n" +
				"l.lastUpdated as l_lastUpdated, l.created as l_created, c.* from review as l\n" +
				"left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, " +
				"lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'RW') as c\n" + 
				"on l.reviewId = c_ownerId\n";
		
		// Decides whether the next condition starts with "where" or "and".
		boolean first								= true;
		if (useReview.isUsed()) {
			if (first) {
				sqlStr								+= " where ";
			}
			else {
				sqlStr								+= " and ";
			}
			first								= false;
			sqlStr								+= useReview.getSQLClause ("l");
			useReview.clear();
		}
		
		if (useYearInReview) {
			if (first) {
				sqlStr								+= " where ";
			}
			else {
				sqlStr								+= " and ";
			}
			first								= false;
			// Trims the array to its filled length so the loops below see no empty slots: 2 years
			// in 10 slots gives an array of length 2.
			this.yearInReviewList 				= Arrays.copyOf (this.yearInReviewList, this.yearInReviewNext);
			// MariaDB and MySQL compare yearInReview with the year number directly, while
			// MSSQLServer and hsqldb apply YEAR() to it; years 2021 and 2022 give " yearInReview
			// in (2021, 2022)" after substring drops the trailing ", ".
			switch (DBConnection.DB_IN_USE) {
			case MariaDB :
			case MySQL :
				if (yearInReviewNext > 1) {
					sqlStr 						+= " yearInReview in (";
					for (Year y : yearInReviewList) {
						sqlStr					+= y + ", ";
					}
					sqlStr						= sqlStr.substring (0, sqlStr.length() - 2) + ")";
				}
				else {
					sqlStr 						+= " yearInReview = " + yearInReviewList[0];
				}
				break;
				
			case MSSQLServer :
			case hsqldb :
				if (yearInReviewNext > 1) {
					sqlStr 						+= " YEAR(yearInReview) in (";
					for (Year y : yearInReviewList) {
						sqlStr					+= y + ", ";
					}
					sqlStr						= sqlStr.substring (0, sqlStr.length() - 2) + ")";
				}
				else {
					sqlStr 						+= " YEAR(yearInReview) = " + yearInReviewList[0];
				}
				break;
				
			default :
				LOGGER.debug ("buildCommonSQL(): no known rdbms");
				break;
			}
			// Resets the list and its flag so the next fetch starts without a year filter.
			yearInReviewList					= new Year [10];
			yearInReviewNext					= 0;
			useYearInReview						= false;
		}
		
		if (useCoverFrom) {
			if (first) {
				sqlStr								+= " where ";
			}
			else {
				sqlStr								+= " and ";
			}
			first								= false;
			// LocalDate prints as yyyy-MM-dd, giving a quoted literal such as '2023-01-01'; the
			// bound is inclusive.
			sqlStr								+= " l.coverFrom >= '" + coverFrom + "'";
			useCoverFrom							= false;
		}
		
		if (useCoverTo) {
			if (first) {
				sqlStr								+= " where ";
			}
			else {
				sqlStr								+= " and ";
			}
			first								= false;
			sqlStr								+= " l.coverTo <= '" + coverTo + "'";
			useCoverTo							= false;
		}
		
		if (useFromDate) {
			if (first) {
				sqlStr							+= " where ";
			}
			else {
				sqlStr							+= " and ";
			}
			first							= false;
			// Filters on the review's own date, not its cover period, and includes both bounds.
			sqlStr							+= " l.date >= '" + fromDate + "'";
			useFromDate							= false;
		}
	
		if (useToDate) {
			if (first) {
				sqlStr							+= " where ";
			}
			else {
				sqlStr							+= " and ";
			}
			first							= false;
			sqlStr							+= " l.date <= '" + toDate + "'";
			useToDate						= false;
		}
	
		// Ordering by the review columns, then the id, keeps all rows of one review next to each
		// other, which the grouping in processResults relies on.
		sqlStr						+= " order by l_yearInReview, l_coverFrom, l_coverTo, l_title, l_date, l_reviewId, c_date";
		return sqlStr;
	}

	/**
	 * Rows arrive ordered by review, so a change of reviewId closes the review built so far; each
	 * further row of the same review adds one comment through the copy constructor.
	 */
	private List<Review> processResults (final ResultSet rs) throws SQLException {
		final EntryMessage em			= LOGGER.traceEntry ("processResults");
		final List<Review> list			= new ArrayList<> ();
		Review r						= null;

		while (rs.next()) {
			final int reviewId			= rs.getInt ("l_reviewId");
			final LocalDate date		= rs.getDate ("l_date").toLocalDate();
			// yearInReview is read as a date column and only its year is kept.
			final Year yearInReview		= Year.of (rs.getDate ("l_yearInReview").toLocalDate().getYear());
			final Date coverFromDate	= rs.getDate ("l_coverFrom");
			// wasNull reports on the last column read, so it must come straight after the matching
			// getDate.
			final LocalDate coverFrom	= rs.wasNull() ? null : coverFromDate.toLocalDate();
			final Date coverToDate		= rs.getDate ("l_coverTo");
			final LocalDate coverTo		= rs.wasNull() ? null : coverToDate.toLocalDate();
			final String title			= rs.getString ("l_title");
			final String description	= rs.getString ("l_description");
			final LocalDateTime lastUpdated	= rs.getTimestamp (
					"l_lastUpdated").toLocalDateTime();
			final LocalDateTime created	= rs.getTimestamp (
					"l_created").toLocalDateTime();
			
			LOGGER.debug ("reviewId: {}, date: {}, yearInReview: {}, coverFrom: {}, coverTo: {}, title: {}, description: {}, " +
					"lastUpdated: {}, created: {}", Integer.valueOf (reviewId),
					date, 
					yearInReview, 
					coverFrom,
					coverTo,
					title,
					description,
					lastUpdated,
					created);
			
			// For rows (5,c1), (5,c2), (7,no comment): review 5 starts with c1, a copy adds c2,
			// review 5 is stored when 7 appears, and review 7 is stored after the loop.
			if (r == null || reviewId != r.getId()) {	// new review
				if (r != null) {
					// store previous review
					list.add (r);
				}
				
				// rs pointing at comment data
				// check to see if we have first comment
				final int commentId	= rs.getInt ("c_commentId");
				// A null c_commentId marks the left-join row of a review that has no comments.
				if (rs.wasNull ()) {
					// we do not have any comments yet
					r	= new Review (reviewId, date, yearInReview, 
							coverFrom, coverTo, title, description,
							lastUpdated, created);
				}
				else {
					final Comment c	= new Comment (commentId, reviewId,
							NotebookEntryType.REVIEW.type(), 
							rs.getDate ("c_date").toLocalDate(), 
							rs.getString ("c_comment"),
							rs.getTimestamp ("c_lastUpdated").toLocalDateTime(), 
							rs.getTimestamp ("c_created").toLocalDateTime());
					LOGGER.debug ("processResults_hsqldb(): first comment is: {}", c);
					r	= new Review (reviewId, date, yearInReview, 
							coverFrom, coverTo, title, description,
							lastUpdated, created, c);
				}
			}
			else {
				// so we have next row as a review, can only be another comment
				LOGGER.debug ("processResults(): got additional comment for: {}",r);
				// c_ownerId equals reviewId here because the join matches on it.
				final Comment c	= new Comment (rs.getInt ("c_commentId"), 
						rs.getInt ("c_ownerId"), 
						NotebookEntryType.REVIEW.type(), 
						rs.getDate ("c_date").toLocalDate(), 
						rs.getString ("c_comment"), 
						rs.getTimestamp ("c_lastUpdated").toLocalDateTime(), 
						rs.getTimestamp ("c_created").toLocalDateTime());
				LOGGER.debug ("processResults(): extra comment is: {}",c);
				// add comment as we have an existing review
				r	= new Review (r, c);
			}
		}
		
		// complete last review object
		if (r != null) {
			list.add (r);
		}
		
		LOGGER.traceExit (em);
		return list;
	}

	/**
	 * Empties the shared review cache and drops its completeness flag, so later lookups must fetch
	 * again.
	 */
	void clear() {
		MySQLCache.cacheReview.clear();
		MySQLCache.completeReview	= false;
	}

	/**
	 * Once any filter is set, useWhere stays true until toJson resets it.
	 */
	ReviewLister id (final int... values) {
		useReview.id (values);
		useWhere			= useWhere || useReview.isUsed();
		return this;
	}

	/*
	 * IReviewLister
	 */

	@Override
	public IReviewLister review(IReview... values) {
		useReview.item (values);
		useWhere			= useWhere || useReview.isUsed();
		return this;
	}

	@Override
	public IReviewLister review(List<IReview> values) {
		useReview.item (values);
		useWhere			= useWhere || useReview.isUsed();
		return this;
	}

	/**
	 * Null or empty input changes nothing; the given years are appended to any already set and
	 * used together at the next fetch.
	 */
	@Override
	public IReviewLister yearInReview(Year... values) {
		if (values == null) {
			return this;
		}
		if (values.length == 0) {
			return this;
		}
		this.useYearInReview			= true;
		this.useWhere					= true;
		// Grows the array before copying: 8 stored plus 3 new against length 10 gives 11 >= 10, so
		// the length becomes 10 + 3 + 10 = 23.
		if (yearInReviewNext + values.length >= yearInReviewList.length) {
			// need to extend list
			yearInReviewList 			= Arrays.copyOf 
					(yearInReviewList, yearInReviewList.length + 
							values.length + 10);
		}
		for (final Year y : values) {
			yearInReviewList [yearInReviewNext++]	= y;
		}
		return this;
	}

	@Override
	public IReviewLister yearInReview(List<Year> values) {
		if (values == null) {
			return this;
		}
		if (values.isEmpty()) {
			return this;
		}
		return yearInReview (values.toArray(new Year[0]));
	}

	@Override
	public IReviewLister coverFrom(LocalDate value) {
		// A null bound is ignored, so a bound once set stays until a fetch applies it.
		if (value == null) {
			return this;
		}
		this.coverFrom				= value;
		this.useCoverFrom			= true;
		this.useWhere				= true;
		return this;
	}

	@Override
	public IReviewLister coverTo(LocalDate value) {
		if (value == null) {
			return this;
		}
		this.coverTo				= value;
		this.useCoverTo				= true;
		this.useWhere				= true;
		return this;
	}

	@Override
	public IReviewLister fromDate(LocalDate value) {
		if (value == null) {
			return this;
		}
		this.fromDate				= value;
		this.useFromDate			= true;
		this.useWhere				= true;
		return this;
	}

	@Override
	public IReviewLister toDate(LocalDate value) {
		if (value == null) {
			return this;
		}
		this.toDate					= value;
		this.useToDate				= true;
		this.useWhere				= true;
		return this;
	}

	void toJson (final JsonBuilderFactory jbf,
			final JsonWriterFactory jwf, 
			final File directory) throws GNDBException {
		// With useWhere false, the fetch marks the cache complete; the dump then writes every
		// cached review, including those cached by earlier fetches.
		useWhere						= false;
		fetch ();
		final JsonArrayBuilder jab		= jbf.createArrayBuilder();
		for (final IReview r : MySQLCache.cacheReview.values()) {
			jab.add (((Review) r).toJson (jbf));
		}
		final JsonObjectBuilder job		= jbf.createObjectBuilder();
		job.add ("JsonMode", "DUMP");
		job.add ("JsonNBClass", "Review");
		job.add ("values", jab);
		
		// FileWriter with append false replaces any existing Review.json, and try-with-resources
		// closes the writer.
		try (JsonWriter jw	= jwf.createWriter (new FileWriter (new File (directory, "Review.json"), false))) {
			jw.writeObject (job.build ());
		}
		catch (IOException e) {
			// A write failure is logged and passed on to the caller.
			LOGGER.error ("toJson(): IOException", e);
			throw new GNDBException (e);
		}
	}

}
