/*
 * Builds and runs the query that loads cropping plans with their comments, turns the joined rows
 * into CroppingPlan objects and caches them in MySQLCache. Callers set filters with id,
 * croppingPlan, cropRotationGroup, location and yearOfPlan, then call fetch. buildSQL turns the
 * active filters into a where clause and resets them, so a set of filters applies to one fetch
 * only. processResults folds the left join's output, one row per comment, back into one plan per
 * id. clear empties the cache, and toJson fetches the whole table and writes the cached plans to
 * CroppingPlan.json in a target directory.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
import uk.co.ixvotro.spi.ICropRotationGroup;
import uk.co.ixvotro.spi.ICroppingPlan;
import uk.co.ixvotro.spi.ICroppingPlanLister;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.NotebookEntryType;

final class CroppingPlanLister implements ICroppingPlanLister
{
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Each key handler collects the ids for one column filter. buildCommonSQL later renders each
	 * one through getSQLClause with table alias d.
	 */
	private final DBKeyHandler<ICroppingPlan> useCroppingPlan = new DBKeyHandler<>("croppingPlanId");
	private final DBKeyHandler<ICropRotationGroup> useCropRotationGroup = new DBKeyHandler<>("cropRotationGroupId");
	private final DBKeyHandler<ILocation> useLocation = new DBKeyHandler<>("locationId");
	private boolean useYearOfPlan = false;
	/**
	 * Year filters are kept in a growable array; yearOfPlanNext is both the count of filled slots
	 * and the next free index.
	 */
	private Year[] yearOfPlanList = new Year[10];
	private int yearOfPlanNext = 0;
	/**
	 * Set by any filter method that takes effect. buildSQL adds a where clause only when it is
	 * true, and then resets it.
	 */
	private boolean useWhere = false;

	@Override
	public List<? extends ICroppingPlan> fetch() throws GNDBException
	{
		final EntryMessage traceMsgFetch = LOGGER.traceEntry("fetch()");
		List<CroppingPlan> newItems = new ArrayList<>();
		// Read before buildSQL, because buildSQL resets useWhere; only an unfiltered query may
		// mark the cached table complete.
		final boolean completeTable = !this.useWhere;
		final String sqlQuery = buildSQL();
		LOGGER.debug("fetch(): query: {}", (Object) sqlQuery);
		try (Connection conn = DBConnection.getConnection();
				Statement stmt = conn.createStatement();
				ResultSet queryResults = stmt.executeQuery(sqlQuery);)
		{
			newItems = processResults(queryResults);
			stmt.close();
		}
		catch (final SQLException e)
		{
			LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", Integer.valueOf(e.getErrorCode()), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		// An empty result returns early. The cache is left untouched and completeCroppingPlan
		// keeps its value, even for an unfiltered query.
		if (newItems.isEmpty())
			return Collections.emptyList();
		for (final CroppingPlan item : newItems)
		{
			// An instance already cached under a key is kept rather than replaced by the newly
			// built one, while the returned list holds the new objects.
			MySQLCache.cacheCroppingPlan.putIfAbsent(item.getKey(), item);
		}
		if (completeTable)
			MySQLCache.completeCroppingPlan = true;
		LOGGER.traceExit(traceMsgFetch);
		return newItems;
	}

	private String buildSQL()
	{
		// The join takes only comments whose ownerType marks them as cropping plan comments.
		// Because it is a left join, a plan with no comments still yields one row, with null c_
		// columns. The d_ and c_ aliases are the column names that processResults reads.
		String sql = "select d.croppingPlanId as d_croppingPlanId, d.cropRotationGroupId as d_cropRotationGroupId, d.locationId as d_locationId, d.yearOfPlan as d_yearOfPlan, d.lastUpdated as d_lastUpdated, d.created as d_created, c.* from croppingplan as d "
				+ "left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = '" + NotebookEntryType.CROPPINGPLAN.type() + "') as c ";
		sql = sql + "on d.croppingPlanId = c_ownerId ";
		if (this.useWhere)
		{
			this.useWhere = false;
			sql = sql + buildCommonSQL();
		}
		// The sort puts each plan's comments in date order and then id order, which is the order
		// in which processResults appends them.
		sql = sql + " order by d.yearOfPlan, d.locationId, d.cropRotationGroupId, c_date, c_commentId";
		return sql;
	}

	private String buildCommonSQL()
	{
		String sql = "";
		boolean firstClause = true;
		// Each used criterion adds "where" for the first clause and "and" for later ones, then
		// clears its handler so the next query starts unfiltered. For example, group and location
		// filters give " where <group clause> and <location clause>".
		if (this.useCroppingPlan.isUsed())
		{
			if (firstClause)
				sql = sql + " where ";
			else
				sql = sql + " and ";
			sql = sql + this.useCroppingPlan.getSQLClause("d");
			firstClause = false;
			this.useCroppingPlan.clear();
		}
		if (this.useCropRotationGroup.isUsed())
		{
			if (firstClause)
				sql = sql + " where ";
			else
				sql = sql + " and ";
			sql = sql + this.useCropRotationGroup.getSQLClause("d");
			firstClause = false;
			this.useCropRotationGroup.clear();
		}
		if (this.useLocation.isUsed())
		{
			if (firstClause)
				sql = sql + " where ";
			else
				sql = sql + " and ";
			sql = sql + this.useLocation.getSQLClause("d");
			firstClause = false;
			this.useLocation.clear();
		}

		if (this.useYearOfPlan)
		{
			if (firstClause)
				sql = sql + " where ";
			else
				sql = sql + " and ";
			//remove any unused elements from the yearOfPlanList array
			int startIndex = 0;
			// Trimming the array to its filled length makes the loops below visit only the years
			// that were actually added.
			this.yearOfPlanList = Arrays.copyOf(this.yearOfPlanList, this.yearOfPlanNext);
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				// MySQL and MariaDB compare the column itself with quoted year values. Several
				// years become an IN list whose trailing ", " is cut off by the substring; for
				// example, two years give " yearOfPlan in ('Y1', 'Y2')".
				if (this.yearOfPlanNext > 1)
				{
					//multiple yearOfPlans so need an IN (x, y, z) clause
					sql = sql + " yearOfPlan in (";
					for (final Year yearOfPlan : this.yearOfPlanList)
					{
						sql = sql + "'" + yearOfPlan + "', ";
					}
					sql = sql.substring(0, sql.length()-2) + ")";
				}
				else
					sql = sql + " yearOfPlan = " + this.yearOfPlanList[startIndex];
				break;
			case MSSQLServer:
			case hsqldb:
				// MSSQLServer and hsqldb compare YEAR(yearOfPlan) with unquoted year numbers,
				// building the list the same way.
				if (this.yearOfPlanNext > 1)
				{
					//multiple yearOfPlans so need an IN (x, y, z) clause
					sql = sql + " YEAR(yearOfPlan) in (";
					for (final Year yearOfPlan : this.yearOfPlanList)
					{
						sql = sql + yearOfPlan + ", ";
					}
					sql = sql.substring(0, sql.length()-2) + ")";
				}
				else
					sql = sql + " YEAR(yearOfPlan) = " + this.yearOfPlanList[startIndex];
				break;

			default:
				LOGGER.debug("buildCommonSQL(): no known rdbms");
				break;
			}
			// Resets the year filter to an empty ten-slot array, so the years apply to this query
			// only.
			this.yearOfPlanList = new Year[10];
			this.yearOfPlanNext = 0;
			this.useYearOfPlan = false;
		}

		return sql;
	}

	private List<CroppingPlan> processResults(final ResultSet queryResults) throws SQLException
	{
		final EntryMessage traceEntry = LOGGER.traceEntry("processResults");
		final List<CroppingPlan> newItems = new ArrayList<>();
		CroppingPlan currCroppingPlan = null;
		while (queryResults.next())
		{
			final int transCroppingPlanId = queryResults.getInt("d_croppingPlanId");
			final int transCropRotationGroupId = queryResults.getInt("d_cropRotationGroupId");
			final int transLocationId = queryResults.getInt("d_locationId");
			// yearOfPlan is read as a SQL date, and only its year is kept.
			final Year transYearOfPlan = Year.of(queryResults.getDate("d_yearOfPlan").toLocalDate().getYear());
			final LocalDateTime transLastUpdated = queryResults.getTimestamp("d_lastUpdated").toLocalDateTime();
			final LocalDateTime transCreated = queryResults.getTimestamp("d_created").toLocalDateTime();
			LOGGER.debug("croppingPlanId: {}, cropRotationGroupId: {}, locationId: {}, yearOfPlan: {}, lastUpdated: {}, created: {}",
					Integer.valueOf(transCroppingPlanId), Integer.valueOf(transCropRotationGroupId), Integer.valueOf(transLocationId), transYearOfPlan, transLastUpdated, transCreated);
			// A row with the same croppingPlanId as the plan being built carries one more comment,
			// and a copy of that plan with the comment appended replaces it. Example: rows (7,
			// c1), (7, c2), (8, null) first build plan 7 with [c1], then a copy with [c1, c2]. The
			// row for plan 8 then stores plan 7 and starts plan 8 with no comments, and plan 8 is
			// added after the loop.
			if (currCroppingPlan != null && transCroppingPlanId == currCroppingPlan.getId())
			{
				//need to create a new croppingplan object as we have an additional comment
				LOGGER.debug("processResults(): got additional comment for: {}", currCroppingPlan);
				final Comment extraComment = new Comment(queryResults.getInt("c_commentId"),
						queryResults.getInt("c_ownerId"),
						NotebookEntryType.CROPPINGPLAN.type(),
						queryResults.getDate("c_date").toLocalDate(),
						queryResults.getString("c_comment"),
						queryResults.getTimestamp("c_lastUpdated").toLocalDateTime(),
						queryResults.getTimestamp("c_created").toLocalDateTime());
				LOGGER.debug("processResults(): extra comment is: {}", extraComment);
				currCroppingPlan = new CroppingPlan(currCroppingPlan, extraComment);
			}
			else
			{
				//first save the completed croppingPlan
				if (currCroppingPlan != null)
				{
					//add previous cropping plan to the results
					newItems.add(currCroppingPlan);
				}
				//now check to see if there are any comments - either one or none at this point - set up a new object with a single comment or no comments
				final int transCommentId = queryResults.getInt("c_commentId");
				// getInt returns 0 for SQL NULL, so wasNull is what tells a plan with no joined
				// comment apart from a row that carries a comment.
				if (queryResults.wasNull())
				{
					//no comments to set up new cropping plan with
					currCroppingPlan = new CroppingPlan(transCroppingPlanId, transCropRotationGroupId, transLocationId, transYearOfPlan, transLastUpdated, transCreated);
				}
				else
				{
					final Comment newComment = new Comment(transCommentId,
							transCroppingPlanId,
							NotebookEntryType.CROPPINGPLAN.type(),
							queryResults.getDate("c_date").toLocalDate(),
							queryResults.getString("c_comment"),
							queryResults.getTimestamp("c_lastUpdated").toLocalDateTime(),
							queryResults.getTimestamp("c_created").toLocalDateTime());
					LOGGER.debug("processResults_hsqldb(): first comment is: {}", newComment);
					currCroppingPlan = new CroppingPlan(transCroppingPlanId, transCropRotationGroupId, transLocationId,
							transYearOfPlan, transLastUpdated, transCreated, newComment);
				}
			}
		}
		if (currCroppingPlan != null)
			//check to see if need to add the final croppingPlan to the results
			newItems.add(currCroppingPlan);
		LOGGER.traceExit(traceEntry);
		return newItems;
	}

	void clear()
	{
		MySQLCache.cacheCroppingPlan.clear();
		MySQLCache.completeCroppingPlan = false;
		// Besides being emptied, the plan cache is marked both incomplete and invalid.
		MySQLCache.invalidCroppingPlan = true;
	}

	CroppingPlanLister id(final int ... ids)
	{
		this.useCroppingPlan.id(ids);
		// useWhere is OR-ed, so a filter set earlier in the chain keeps the where clause on even
		// when this call adds nothing.
		this.useWhere = this.useWhere || this.useCroppingPlan.isUsed();
		return this;
	}

	@Override
	public ICroppingPlanLister croppingPlan(final ICroppingPlan ... cropRotationGroups)
	{
		this.useCroppingPlan.item(cropRotationGroups);
		this.useWhere = this.useWhere || this.useCroppingPlan.isUsed();
		return this;
	}

	@Override
	public ICroppingPlanLister croppingPlan(final List<ICroppingPlan> cropRotationGroups)
	{
		this.useCroppingPlan.item(cropRotationGroups);
		this.useWhere = this.useWhere || this.useCroppingPlan.isUsed();
		return this;
	}

	@Override
	public ICroppingPlanLister cropRotationGroup(final ICropRotationGroup ... cropRotationGroups)
	{
		this.useCropRotationGroup.item(cropRotationGroups);
		this.useWhere = this.useWhere || this.useCropRotationGroup.isUsed();
		return this;
	}

	@Override
	public ICroppingPlanLister cropRotationGroup(final List<ICropRotationGroup> cropRotationGroups)
	{
		this.useCropRotationGroup.item(cropRotationGroups);
		this.useWhere = this.useWhere || this.useCropRotationGroup.isUsed();
		return this;
	}

	@Override
	public ICroppingPlanLister location(final ILocation ... cropRotationGroups)
	{
		this.useLocation.item(cropRotationGroups);
		this.useWhere = this.useWhere || this.useLocation.isUsed();
		return this;
	}

	@Override
	public ICroppingPlanLister location(final List<ILocation> cropRotationGroups)
	{
		this.useLocation.item(cropRotationGroups);
		this.useWhere = this.useWhere || this.useLocation.isUsed();
		return this;
	}

	@Override
	public ICroppingPlanLister yearOfPlan(final Year ... yearsOfPlan)
	{
		// Null or empty input leaves the lister unchanged and adds no year clause.
		if (yearsOfPlan == null)
			return this;
		if (yearsOfPlan.length == 0)
			return this;
		this.useYearOfPlan = true;
		this.useWhere = true;
		// The array grows when the new years would fill or overflow it, by the incoming count plus
		// ten slots. For example, with 8 years stored and 3 new ones, 11 >= 10, so the array grows
		// to 23.
		if (this.yearOfPlanNext + yearsOfPlan.length >= this.yearOfPlanList.length)
		{
			//need to increase size of array
			this.yearOfPlanList = Arrays.copyOf(this.yearOfPlanList, this.yearOfPlanList.length + yearsOfPlan.length + 10);
		}
		for (final Year y : yearsOfPlan)
		{
			this.yearOfPlanList[this.yearOfPlanNext++] = y;
		}
		return this;
	}

	@Override
	public ICroppingPlanLister yearOfPlan(final List<Year> yearsOfPlan)
	{
		if (yearsOfPlan == null)
			return this;
		if (yearsOfPlan.isEmpty())
			return this;
		// Delegates to the array overload, so that overload does the growing and sets the flags.
		return yearOfPlan(yearsOfPlan.toArray(new Year[0]));
	}

	void toJson(final JsonBuilderFactory builderFactory, final JsonWriterFactory writerFactory, final File targetDir) throws GNDBException
	{
		// Clearing useWhere makes fetch query the whole table, which lets fetch mark the cache
		// complete when it finds rows.
		this.useWhere = false;
		fetch();
		final JsonArrayBuilder jsonDataBuilder = builderFactory.createArrayBuilder();
		// Every plan in the cache is dumped, not only the list that fetch returns, so plans cached
		// earlier are written too.
		for (final ICroppingPlan croppingPlan : MySQLCache.cacheCroppingPlan.values())
		{
			jsonDataBuilder.add(((CroppingPlan)croppingPlan).toJson(builderFactory));
		}
		final JsonObjectBuilder job = builderFactory.createObjectBuilder();
		job.add("JsonMode", "DUMP");
		job.add("JsonNBClass", "CroppingPlan");
		job.add("values", jsonDataBuilder);
		// An IOException is logged and thrown, so the caller is told the file may be missing or
		// incomplete.
		try (JsonWriter jw = writerFactory.createWriter(new FileWriter(new File(targetDir, "CroppingPlan.json"), false)))
		{
			jw.writeObject(job.build());
		}
		catch (final IOException e)
		{
			LOGGER.error("toJson(): IOException", e);
			throw new GNDBException(e);
		}
	}
}
