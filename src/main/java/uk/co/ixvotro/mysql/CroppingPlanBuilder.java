/*
 * Stages a new or edited cropping plan (a crop rotation group, a location and a year) and writes
 * it to the croppingplan table of whichever of HSQLDB, MySQL, MariaDB or SQL Server DBConnection
 * reports, building SQL to suit each database. Setters record new values and raise per-field
 * changed flags, which needSave, canSave and isPlanDuplicate read before save. save inserts or
 * updates the row, saves comments through DBCommentHandler, reloads the row into MySQLCache via
 * CroppingPlanLister, and tells the parent group and location cache entries which children were
 * added or removed. delete removes an unused plan and its comments, and restoreJsonDump bulk-loads
 * dumped plans with their original ids.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonObject;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.ICropRotationGroup;
import uk.co.ixvotro.spi.ICroppingPlan;
import uk.co.ixvotro.spi.ICroppingPlanBuilder;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * Builder holding one cropping plan's pending state; after save it takes the saved plan as its new
 * starting point, so further edits on the same builder become updates.
 */
final class CroppingPlanBuilder implements ICroppingPlanBuilder {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * The plan as it was before editing, or null for a new plan; used to detect values changed back,
   * to flag the old object replaced or deleted, and to tell its former parents it has gone.
   */
  private ICroppingPlan oldInstance = null;
  /**
   * True until the first successful save; chooses insert over update.
   */
  private boolean newInstance;
  /**
   * -1 for a new plan until doInsert stores the generated key.
   */
  private int id;
  /**
   * 0 means no group; canSave and isPlanDuplicate treat any value at or below 0 as unset.
   */
  private int cropRotationGroupId;
  /**
   * Each changed flag marks a column for doUpdate's SET list and, for a new plan, shows doInsert
   * that the value was actually given.
   */
  private boolean changedCropRotationGroupId = false;
  private int locationId;
  private boolean changedLocationId = false;
  private Year yearOfPlan;
  private boolean changedYearOfPlan = false;
  private LocalDateTime lastUpdated;
  private LocalDateTime created;
  /**
   * Raised by any of the three setters when a field really changes; comment edits are tracked
   * separately in changedComments.
   */
  private boolean somethingChanged = false;

  private boolean changedComments = false;
  /**
   * Holds pending comment additions, edits and deletions; for an existing plan it is bound to the
   * plan id, for a new one the id is supplied at save.
   */
  private DBCommentHandler commentHandler;
  
  CroppingPlanBuilder() {
    this(null);
  }

  /**
   * A null plan, or one without an Integer key, starts a new plan; otherwise fields are copied
   * from the existing plan so the setters can compare against them.
   */
  CroppingPlanBuilder(final ICroppingPlan oldval) {
    LOGGER.traceEntry("constructor(): oldVal={}", oldval);
    
    if (oldval == null || (oldval.getKey() == null || !(oldval.getKey() instanceof Integer))) {
      newInstance = true;
      this.oldInstance = null;
      id = -1;
      commentHandler = new DBCommentHandler(NotebookEntryType.CROPPINGPLAN);
    }
    else {
      newInstance = false;
      this.oldInstance = oldval;
      // A CroppingPlan exposes raw ids directly; any other ICroppingPlan is read through its
      // related objects, recording 0 when the group or location is missing.
      if (oldval instanceof CroppingPlan) {
        final CroppingPlan plan = (CroppingPlan) oldval;
        id = plan.getId();
        cropRotationGroupId = plan.getCropRotationGroupId();
        yearOfPlan = plan.getYearOfPlan();
        locationId = plan.getLocationId();
        lastUpdated = plan.getLastUpdated();
        created = plan.getCreated();
      }
      else {
        final Integer key = oldval.getKey();
        if (key == null) return;
        id = key;
        
        final ICropRotationGroup cropRotationGroup = oldval.getCropRotationGroup();
        if (cropRotationGroup == null) cropRotationGroupId = 0;
        else                           cropRotationGroupId = cropRotationGroup.getKey();
        
        final ILocation location = oldval.getLocation();
        if (location == null) locationId = 0;
        else                  locationId = location.getKey();

        yearOfPlan = oldval.getYearOfPlan();
        lastUpdated = oldval.getLastUpdated();
        created = oldval.getCreated();
      }
      commentHandler = new DBCommentHandler(NotebookEntryType.CROPPINGPLAN, id);
      LOGGER.traceExit();
    }
  }

  /**
   * Package-level setter by raw id; setting the current value returns at once, so the changed
   * flags only rise on a real change.
   */
  ICroppingPlanBuilder cropRotationGroupId(final int val) {
    LOGGER.traceEntry("cropRotationGroupId(): oldVal={}, newVal={}", 
      cropRotationGroupId, val);    
    if (cropRotationGroupId == val) return this;
    cropRotationGroupId = val;
    changedCropRotationGroupId = true;
    somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }
  
  /**
   * A null group is ignored, so this setter cannot clear the group; otherwise it works like
   * cropRotationGroupId using the group's key.
   */
  @Override 
  public ICroppingPlanBuilder cropRotationGroup(final ICropRotationGroup val) {
    LOGGER.traceEntry("cropRotationGroup(): oldVal={}, newVal={}", 
      cropRotationGroupId, val);    
    if (val == null) return this;
    if (cropRotationGroupId == val.getKey()) return this;
    cropRotationGroupId = val.getKey();
    changedCropRotationGroupId = true;
    somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }

  ICroppingPlanBuilder locationId(final int val) {
    LOGGER.traceEntry("location(): oldVal={}, newVal={}", locationId, val);    
    if (locationId == val) return this;
    locationId = val;
    changedLocationId = true;
    somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }
  
  /**
   * Unlike the group setter, null clears the location to 0. Example: with locationId 5, a location
   * keyed 5 returns unchanged, while null sets 0 and marks the location changed.
   */
  @Override 
  public ICroppingPlanBuilder location(final ILocation val) {
    LOGGER.traceEntry("location(): oldVal={}, newVal={}", locationId, val);
    if (val == null && locationId == 0) return this;
    if (val != null && locationId != 0 && locationId == val.getKey()) return this;
    if (val == null) locationId = 0;
    else             locationId = val.getKey();
    changedLocationId = true;
    somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }

  /**
   * A null year is ignored, so the year cannot be cleared; an equal Year leaves the flags
   * untouched.
   */
  @Override 
  public ICroppingPlanBuilder yearOfPlan(final Year val) {
    LOGGER.traceEntry("yearOfPlan(): oldVal={}, newVal={}", yearOfPlan, val);    
    if (val == null) return this;
    if (val.equals(yearOfPlan)) return this;
    yearOfPlan = val;
    changedYearOfPlan = true;
    somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }
  
  /**
   * Returns true when a croppingplan row already has the same location, group and year. No query
   * is run, and false is returned, when any of the three is unset, when an existing plan has none
   * of them changed, or when all three equal the original values again.
   */
  @Override
  public boolean isPlanDuplicate() throws GNDBException {
    EntryMessage entryM = LOGGER.traceEntry("isPlanDuplicate()");
    
    boolean absent = false;
    if (locationId <= 0 || cropRotationGroupId <= 0 || yearOfPlan == null) return absent;
		if (!newInstance && !changedLocationId && !changedCropRotationGroupId && !changedYearOfPlan) return absent;
		
		LOGGER.debug("about to check values changed and changed back: oldInstance: {}", oldInstance);
		LOGGER.debug("new values: newInstance: {}, locationId: {}, "
		  + "cropRotationGroupId: {}, yearOfPlan:, {}", 
		  newInstance, locationId, cropRotationGroupId, yearOfPlan);
		
		// Example: a plan at location 3 edited to location 4 and back to 3 still has
		// changedLocationId set, but it matches oldInstance and so cannot clash with itself.
		if (!newInstance && oldInstance != null &&
			 locationId == oldInstance.getLocation().getKey() &&
			 cropRotationGroupId == oldInstance.getCropRotationGroup().getKey() &&
			 yearOfPlan.equals(oldInstance.getYearOfPlan())
		)
		return absent;
    
		int numvals = 0;
		String qry;
		// The ids are ints and the year a Year, so they are concatenated straight into the SQL; a
		// year prints as its number, e.g. 2024. MySQL and MariaDB compare yearOfPlan directly, the
		// others compare YEAR(yearOfPlan) because they are given a date on insert.
		switch(DBConnection.DB_IN_USE) {
      case hsqldb:
        // The one-row VALUES table gives the select a FROM clause for HSQLDB to run over.
        qry = "select exists (select 1 from croppingplan where "
          + "locationId = " + locationId + ""
          + " and cropRotationGroupId = " + cropRotationGroupId + ""
          + " and YEAR(yearOfPlan) = " + yearOfPlan + ")"
		      + " as numvals"
          + " from (values(99))";
        break;
      case MySQL:
      case MariaDB:
        qry = "select exists (select 1 from croppingplan where "
          + "locationId = " + locationId + ""
          + " and cropRotationGroupId = " + cropRotationGroupId + ""
          + " and yearOfPlan = " + yearOfPlan + ")"
          + " as numvals";
        break;
      // SQL Server cannot select EXISTS as a value, so CASE turns it into 1 or 0.
      case MSSQLServer:
        qry = "select CASE WHEN EXISTS (select 1 from croppingplan where "
          + "locationId = " + locationId + ""
          + " and cropRotationGroupId = " + cropRotationGroupId + ""
          + " and YEAR(yearOfPlan) = " + yearOfPlan + ")"
          + " THEN 1 ELSE 0 END as numvals";
        break;
      default:
        LOGGER.error("isPlanDuplicate(): no known rdbms");
        throw new GNDBException(new IllegalStateException("PlantSpeciesBuilder: "
          + "isCommonNameDuplicate(): no known RDBMS"));
		}
		LOGGER.debug("isPlanDuplicate(): query: {}", qry);
		
		try (
			 Connection con = DBConnection.getConnection();
			 Statement stmt = con.createStatement();
			 ResultSet rs = stmt.executeQuery(qry);
		) {
			// An EXISTS select yields exactly one row, so next() is not checked; getBoolean reads
			// either 1/0 or true/false.
			rs.next();
  		absent = rs.getBoolean("numvals");
  		LOGGER.debug("isPlanDuplicate(): result: {}", absent);
		} catch(SQLException e) {
			LOGGER.error("isPlanDuplicate(): SQLException: errorCode: {}, "
			    + "SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
 		  throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		LOGGER.traceExit(entryM, absent);
		return absent;
  }

  /**
   * Each comment method forwards to the handler and then copies its changed state, so needSave and
   * save see comment-only edits.
   */
  @Override 
  public ICroppingPlanBuilder addComment(String... comnts) {
    LOGGER.traceEntry("addComment[array]()");
    commentHandler.addComment(comnts);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit();
    return this;
  }

  @Override
  public ICroppingPlanBuilder addComment(List<String> comnts) {
    LOGGER.traceEntry("addComment[array]()");
    commentHandler.addComment(comnts);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit();
    return this;
  }

  /**
   * Package-level variant that deletes comments by their ids.
   */
  ICroppingPlanBuilder deleteComment(int... val) {
    EntryMessage entryM = LOGGER.traceEntry("deleteComment()");
    commentHandler.deleteComment(val);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit(entryM);
    return this;
  }

  @Override
  public ICroppingPlanBuilder deleteComment(IComment... val) {
    EntryMessage entryM = LOGGER.traceEntry("deleteComment()");
    commentHandler.deleteComment(val);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit(entryM);
    return this;
  }

  @Override
  public ICroppingPlanBuilder deleteComment(List<IComment> val) {
    EntryMessage entryM = LOGGER.traceEntry("deleteComment()");
    commentHandler.deleteComment(val);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit(entryM);
    return this;
  }

  @Override
  public ICroppingPlanBuilder changeComment(IComment comnt, String val) {
    EntryMessage entryM = LOGGER.traceEntry("changeComment()");
    commentHandler.changeComment(comnt, val);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit(entryM);
    return this;
  }

  @Override
  public ICroppingPlanBuilder changeComment(IComment comnt, LocalDate date) {
    EntryMessage entryM = LOGGER.traceEntry("changeComment()");
    commentHandler.changeComment(comnt, date);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit(entryM);
    return this;
  }

  @Override 
  public ICroppingPlanBuilder changeComment(IComment comnt, LocalDate date, String val) {
    EntryMessage entryM = LOGGER.traceEntry("changeComment()");
    commentHandler.changeComment(comnt, date, val);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit(entryM);
    return this;
  }

  /**
   * True if any field or comment edit is pending, whether or not the values are complete.
   */
  @Override
  public boolean needSave() {
    LOGGER.debug("needSave: somethingChanged : {}, changedComments: {}", 
      somethingChanged, changedComments);
    return (somethingChanged || changedComments);
  }
  
  /**
   * With nothing pending, an existing plan may be saved (save just returns the cached plan) but an
   * empty new one may not. Otherwise the group and location must be positive ids and the year set.
   */
  @Override
  public boolean canSave() {
    LOGGER.traceEntry("canSave(): newInstance={}", newInstance);

    if (!needSave()) return !newInstance;
    
    if (cropRotationGroupId <= 0) {
      LOGGER.debug("Crop Rotation Group not set");
      return false;
    }
    if (locationId <= 0) {
      LOGGER.debug("Location not set");
      return false;
    }
    if (yearOfPlan == null || 
        yearOfPlan.equals(Year.MAX_VALUE) || yearOfPlan.equals(Year.MIN_VALUE)) {
      LOGGER.debug("Year of Plan not set");
      return false;
    }
    return true;
  }

  /**
   * A new plan has no row yet, so false. An existing plan is deletable only when no croppingactual
   * row refers to it through croppingPlanId; readValue becomes 1 when one does.
   */
  @Override
  public boolean canDelete() throws GNDBException {
    EntryMessage entryM = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);
    
    if (newInstance) return LOGGER.traceExit(entryM, false);

    int readValue = 0;
    
    try (Connection connection = DBConnection.getConnection(); 
         Statement statement  = connection.createStatement()
        ) {
      String query;
      switch(DBConnection.DB_IN_USE) {
        case hsqldb:
          query = "select exists (select 1 from croppingactual where croppingPlanId = "
            + "" + id + "" 
            + ") as fred from (values(99))";
          break;
        case MySQL:
        case MariaDB:
          query = "select exists (select 1 from croppingactual where croppingPlanId = "
            + "" + id + "" 
            + ") as fred";
          break;
        case MSSQLServer:
          query = "select CASE WHEN EXISTS (select 1 from croppingactual where croppingPlanId = "
            + "" + id + "" 
            + ") THEN 1 ELSE 0 END as fred";
          break;
        default:
          LOGGER.error("canDelete(): no known rdbms");
          throw new GNDBException(new IllegalStateException("CroppingPlanBuilder: "
            + "canDelete(): no known RDBMS"));
      }
      LOGGER.debug("canDelete(): query: {}", query);
      ResultSet queryResults = statement.executeQuery(query);
      queryResults.next();
      readValue += queryResults.getBoolean("fred") ? 1 : 0;
      LOGGER.debug("canDelete(): readValue: {}", readValue);
    }
    catch (SQLException e) {
      LOGGER.error("canDelete(): SQLException: errorCode: {}, "
        + "SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
      throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
    }
    boolean canDeleteIt = readValue == 0;
    return LOGGER.traceExit(entryM, canDeleteIt);
  }

  /**
   * Returns quietly for a new plan or one that canDelete refuses, so callers must check canDelete
   * to know whether anything was removed.
   */
  @Override
  public void delete() throws GNDBException {
    EntryMessage entryM = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
    
    if (newInstance) return;
    if (!canDelete()) return;
    
    int readValue = 0;
    String query = "delete from croppingplan where croppingPlanId = " + id;
    LOGGER.debug("delete(): query: {}", query);
    try (Connection connection = DBConnection.getConnection(); 
        Statement statement  = connection.createStatement()
       ) {
      readValue = statement.executeUpdate(query);
      LOGGER.debug("delete(): result: {}", readValue);
      // Comments are removed only when the plan row was actually deleted, matched on both owner id
      // and the cropping-plan owner type so other entries' comments with the same id stay.
      if (readValue > 0) {
        query = "delete from comment where ownerId = " + id + 
          " and ownerType = '" + NotebookEntryType.CROPPINGPLAN.type() + "'";
        int commentCount = statement.executeUpdate(query);
        LOGGER.debug("delete() comments: result: {}", commentCount);
      }
      statement.close();
    }
    catch (SQLException e) {
      LOGGER.error("delete(): SQLException: errorCode: {}, "
        + "SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
      throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
    }
    
    // Once the connection is closed the cache is updated: the old object is marked deleted,
    // dropped from the plan cache, and both its group and location entries are told to drop it as
    // a child.
    if (readValue > 0) {
      oldInstance.flagDeleted();
      MySQLCache.cacheCroppingPlan.remove(id);
      MySQLCache.cacheCropRotationGroup.get(oldInstance.getCropRotationGroup().getKey())
          .flagChildDeleted(oldInstance);
      MySQLCache.cacheLocation.get(oldInstance.getLocation().getKey())
          .flagChildDeleted(oldInstance);
    }
    // The builder no longer refers to the deleted plan.
    oldInstance = null;
    LOGGER.traceExit(entryM);
  }

  /**
   * With nothing pending on an existing plan, the cached plan for id is returned unchanged.
   * Otherwise doInsert must run before the comment save and the reload, so that both use the
   * generated id.
   */
  @Override
  public ICroppingPlan save() throws GNDBException {
    EntryMessage entryM = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}"
      + ", changedComments: {}", somethingChanged, newInstance, changedComments);
    if (!(somethingChanged || newInstance || changedComments)) LOGGER.traceExit("nothing changed");
    if (!(somethingChanged || newInstance || changedComments))
      return MySQLCache.cacheCroppingPlan.get(id);

    if (newInstance) doInsert();
    else if (somethingChanged) doUpdate();
    
    if (changedComments) {
      commentHandler.setParentId(id);
      commentHandler.save();
    }

    // Dropping the stale cache entry lets the fetch below put the updated row back into the cache.
    if (!newInstance && (somethingChanged || changedComments)) {
      MySQLCache.cacheCroppingPlan.remove(id);
    }
    // Reads the saved row back by id; the plan returned is the one the cache then holds.
    new CroppingPlanLister().id(id).fetch();
    final ICroppingPlan newInstance = MySQLCache.cacheCroppingPlan.get(id);
    if (oldInstance != null) oldInstance.flagReplaced(newInstance);
    // A new plan is added as a child of its group and location. For an edit only a changed parent
    // is touched: the old parent drops the old object and the new parent gains the new one.
    if (this.newInstance) {
      MySQLCache.cacheCropRotationGroup.get(cropRotationGroupId).flagChildAdded(newInstance);
      MySQLCache.cacheLocation.get(locationId).flagChildAdded(newInstance);
    }
    else {
      if (changedCropRotationGroupId) {
        if (oldInstance != null)
          MySQLCache.cacheCropRotationGroup.get(oldInstance.getCropRotationGroup().getKey())
              .flagChildDeleted(oldInstance);
        MySQLCache.cacheCropRotationGroup.get(newInstance.getCropRotationGroup().getKey())
            .flagChildAdded(newInstance);        
      }
      if (changedLocationId) {
        if (oldInstance != null)
          MySQLCache.cacheLocation.get(oldInstance.getLocation().getKey())
              .flagChildDeleted(oldInstance);
        MySQLCache.cacheLocation.get(newInstance.getLocation().getKey())
            .flagChildAdded(newInstance);        
      }
    }
    // Resetting makes the saved plan the baseline, so a save with no further edits returns it from
    // the cache and later edits become updates.
    oldInstance = newInstance;
    this.newInstance = false;
    somethingChanged = false;
    changedComments = false;
    changedCropRotationGroupId = false;
    changedLocationId = false;
    changedYearOfPlan = false;
    LOGGER.traceExit(entryM);
    return newInstance;
  }
  
  /**
   * Builds SET from the changed columns only, in group, location, year order, and binds parameters
   * in the same order. Example: only the location changed gives "update croppingplan set
   * locationId = ? where croppingPlanId = 7" once the trailing ", " is cut off.
   */
  private void doUpdate() throws GNDBException {
    EntryMessage entryM = LOGGER.traceEntry("doUpdate(): newInstance={}, "
      + "somethingChanged={}", newInstance, somethingChanged);
    
    if (newInstance) return;
    if (!somethingChanged) return;

    String query = "update croppingplan set ";
    if (changedCropRotationGroupId)
    query += "cropRotationGroupId = ?, ";
    if (changedLocationId)
      query += "locationId = ?, ";
    if (changedYearOfPlan)
      query += "yearOfPlan = ?, ";
    // somethingChanged is only raised together with one of the three flags, so at least one "col =
    // ?, " is present to trim.
    query = query.substring(0, query.length() - 2);
    query += " where croppingPlanId = " + id + "";
    LOGGER.debug("doUpdate(): query={} ", query);

    try (
      Connection connection = DBConnection.getConnection();
      PreparedStatement statement = connection.prepareStatement(query)
       ) {

      int i = 1;
      if (changedCropRotationGroupId) {
        LOGGER.debug("doUpdate(): param {}={}", i, changedCropRotationGroupId);
        statement.setInt(i++, cropRotationGroupId);
      }
      if (changedLocationId) {
        LOGGER.debug("doUpdate(): param {}={}", i, locationId);
        statement.setInt(i++, locationId);
      }
      if (changedYearOfPlan) {
        LOGGER.debug("doUpdate(): param {}={}", i, Date.valueOf(yearOfPlan.atDay(1)));
        // MySQL and MariaDB are given the year as text such as "2024"; the other databases get the
        // first of January of that year as a date.
        if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MySQL || 
            DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MariaDB) {
          statement.setString(i++, yearOfPlan.toString());
        }
        else {
          statement.setDate(i++, Date.valueOf(yearOfPlan.atDay(1)), Calendar.getInstance());
        }
      }
      statement.executeUpdate();
    } catch(SQLException e) {
      LOGGER.error("doUpdate(): SQLException: errorCode: {}, "
        + "SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
      throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
    }
    LOGGER.traceExit(entryM);
  }

  /**
   * Runs only for a new plan: canSave, plus checks that each field was set through a setter.
   * Example: group 2, location 5, year 2024 gives values(2, 5, 2024) on MySQL and MariaDB and
   * values(2, 5, '2024-01-01') elsewhere.
   */
  private void doInsert() throws GNDBException {
    EntryMessage entryM = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
    
    if (!newInstance) return;
    if (!canSave())
      throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
    
    //TODO - do all required fields have a value?
    if (!changedCropRotationGroupId)
      throw LOGGER.throwing(Level.ERROR, new IllegalStateException("CroppingPlanBuilder: doInsert(): "
        + "Crop Rotation Group unspecified"));
    if (!changedLocationId)
      throw LOGGER.throwing(Level.ERROR, new IllegalStateException("CroppingPlanBuilder: doInsert(): "
        + "Location unspecified"));
    if (!changedYearOfPlan || yearOfPlan == null || 
        yearOfPlan.equals(Year.MAX_VALUE) || yearOfPlan.equals(Year.MIN_VALUE))
      throw LOGGER.throwing(Level.ERROR, new IllegalStateException("CroppingPlanBuilder: doInsert(): "
        + "Year of Plan unspecified"));
    
    String query = "insert into croppingplan ("
        + "cropRotationGroupId, locationId, yearOfPlan"
        + ")"
        + " values("
        + cropRotationGroupId + ", "
        + locationId + ", ";
    if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MySQL ||
        DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MariaDB) {
      query += yearOfPlan.getValue();
      
    }
    else {
      query += "'" + Date.valueOf(yearOfPlan.atDay(1)) + "'";
    }
    query += ");";
    LOGGER.debug("doInsert(): query={}", query.toString());
    
    try (
     Connection connection = DBConnection.getConnection();
     Statement statement = connection.createStatement();
      ) {
      // The database assigns croppingPlanId; its generated key replaces the -1 id so save can
      // attach comments and reload the row.
      statement.executeUpdate(query.toString(), Statement.RETURN_GENERATED_KEYS);
      final ResultSet rs = statement.getGeneratedKeys();
      rs.next();
      final int newId = rs.getInt(1);
      LOGGER.debug("doInsert(): newId: {}", newId);
      id = newId;
    }
    catch (SQLException e) {
      LOGGER.error("doInsert(): SQLException: errorCode: {}, "
        + "SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
      throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
    }
    LOGGER.traceExit(entryM);
  }
  
  /**
   * Inserts each dumped plan with its original id, timestamps and comments; an empty list does
   * nothing. A wrong JsonMode or JsonNBClass, or an id that is not positive, aborts with
   * IllegalArgumentException.
   */
  void restoreJsonDump(final List<JsonObject> values) throws GNDBException {
    LOGGER.traceEntry("restoreJsonDump(list JSON)");

    if (values.isEmpty()) return;

    String query = "insert into croppingplan (croppingPlanId, "
        + "cropRotationGroupId, locationId, "
        + "yearOfPlan, lastUpdated, created) ";
    // HSQLDB needs OVERRIDING SYSTEM VALUE to accept an explicit value for its identity column.
    if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb)
      query += " overriding system value ";
    query += " values (?, ?, ?, ?, ?, ?)";

    LOGGER.debug("restoreJsonDump(): query={}", query.toString());

    try (
        Connection connection = DBConnection.getConnection();
        PreparedStatement statement = connection.prepareStatement(query.toString());
    ) {
      // Autocommit is turned off so rows are committed in batches below.
      connection.setAutoCommit(false);

      int i = 1;
      int count = 0;
      // SQL Server rejects explicit identity values unless IDENTITY_INSERT is on for the table.
      if (DBConnection.RDBMS_ENUM.MSSQLServer == DBConnection.DB_IN_USE) {
        Statement ms = connection.createStatement();
        ms.execute("SET IDENTITY_INSERT croppingplan ON");
      }
      
      for (final JsonObject js : values) {
        // A missing JsonMode or JsonNBClass defaults to the expected value, so only a present,
        // different value is rejected.
        if (!"DUMP".equals(js.getString("JsonMode", "DUMP"))) {
          LOGGER.error("CroppingPlan DUMP object is not DUMP");
          throw new IllegalArgumentException("CroppingPlan DUMP object is not DUMP");
        }
        if (!"CroppingPlan".equals(js.getString("JsonNBClass", "CroppingPlan"))) {
          LOGGER.error("CroppingPlan DUMP object is not CroppingPlan");
          throw new IllegalArgumentException("CroppingPlan DUMP object is not CroppingPlan");
        }
        final CroppingPlan plan = new CroppingPlan(js);
        if (plan.getId() <= 0) {
          LOGGER.error("CroppingPlan DUMP object does not have an id");
          throw new IllegalArgumentException("CroppingPlan DUMP object does not have an id");
        }

        // Parameters are rebound in column order for each row, reusing the one prepared statement.
        i = 1;
        LOGGER.debug("restoreJsonDump(): param {}={}", i, plan.getId());
        statement.setInt(i++, plan.getId());
        LOGGER.debug("restoreJsonDump(): param {}={}", i, plan.getCropRotationGroupId());
        statement.setInt(i++, plan.getCropRotationGroupId());
        LOGGER.debug("restoreJsonDump(): param {}={}", i, plan.getLocationId());
        statement.setInt(i++, plan.getLocationId());
        LOGGER.debug("restoreJsonDump(): param {}={}", i, plan.getYearOfPlan());
        if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MySQL || 
            DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MariaDB) {
          statement.setInt(i++, plan.getYearOfPlan().getValue());
        }
        else {
          statement.setDate(i++, Date.valueOf(plan.getYearOfPlan().atDay(1)), Calendar.getInstance());            
        }
        LOGGER.debug("restoreJsonDump(): param {}={}", i, plan.getLastUpdated());
        statement.setTimestamp(i++, Timestamp.valueOf(plan.getLastUpdated()));
        LOGGER.debug("restoreJsonDump(): param {}={}", i, plan.getCreated());
        statement.setTimestamp(i++, Timestamp.valueOf(plan.getCreated()));
        statement.executeUpdate();

        if (!plan.getComments().isEmpty()) {
          // SQL Server allows IDENTITY_INSERT on only one table per session, so it is switched off
          // while the comments go in on the same connection and switched back on afterwards.
          if (DBConnection.RDBMS_ENUM.MSSQLServer == DBConnection.DB_IN_USE) {
            Statement ms = connection.createStatement();
            ms.execute("SET IDENTITY_INSERT croppingplan OFF");
          }
          new CommentBuilder(NotebookEntryType.CROPPINGPLAN, plan.getId())
            .doJsonInsert(plan.getComments(), connection);
          if (DBConnection.RDBMS_ENUM.MSSQLServer == DBConnection.DB_IN_USE) {
            Statement ms = connection.createStatement();
            ms.execute("SET IDENTITY_INSERT croppingplan ON");
          }
        }
        ++count;
        // count reaches 51 before a commit, so rows are committed 51 at a time; the commit after
        // the loop covers the remainder.
        if (count > 50) {
          connection.commit();
          count = 0;
        }
      }
      connection.commit();
      if (DBConnection.RDBMS_ENUM.MSSQLServer == DBConnection.DB_IN_USE) {
        Statement ms = connection.createStatement();
        ms.execute("SET IDENTITY_INSERT croppingplan OFF");
      }
  } catch(SQLException e) {
    LOGGER.error("restoreJsonDump(): SQLException: errorCode: {}, "
      + "SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
    throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
  }
    
  }
  
}
