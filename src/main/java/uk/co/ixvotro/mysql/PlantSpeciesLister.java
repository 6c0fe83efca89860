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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.ICropRotationGroup;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantSpeciesLister;

/**
 * <p>this is the lister for PlantSpecies info</p>
 */
final class PlantSpeciesLister implements IPlantSpeciesLister {
  private static final Logger LOGGER = LogManager.getLogger();  

  private boolean useCommonName = false;
  private String[] commonNameList = new String[10];
  private int commonNameNext = 0;

  private boolean useId = false;
  private int[] idList = new int[10];
  private int idNext = 0;
  
  private final DBKeyHandler<ICropRotationGroup> useCropRotationGroup = new DBKeyHandler<>("cropRotationGroupId");
   
  private boolean useWhere = false;

  @Override
  public List<IPlantSpecies> fetch() throws GNDBException {
    // Filters set by id(), commonName(), plantSpecies() and cropRotationGroup() accumulate on this
    // instance until a full fetch() runs. The cache lives in static fields of MySQLCache, so it is
    // shared by every lister.
    final EntryMessage msgentry = LOGGER.traceEntry("fetch(): useId: {}, useCommonName: {}, useCropRotationGroup: {}", 
        useId, useCommonName, useCropRotationGroup.isUsed());

    // if the cache is empty, we'll need to fill it
    if (MySQLCache.cachePlantSpecies == null || MySQLCache.cachePlantSpecies.isEmpty()) {
      // initialise the cache
      initialiseCache();
    }

    // we need to execute the search query if we either
    //   a) have no cached data
    //   b) search by commonName and the cache is not complete
    //   c) the cache is no longer valid (one or more species has been updated, inserted or deleted)
    boolean needRead = false;
    
    // test for invalid plantSpecies
    boolean invalidPlantSpecies = MySQLCache.invalidPlantSpecies;
    
    // a search by common name needs a read unless the cache is complete
    needRead = (useCommonName == true && MySQLCache.completePlantSpecies == false);

    // if an earlier op made the cache invalid, we must also read
    needRead = needRead || invalidPlantSpecies;

    // finally we need to read if the cached data is incomplete and there is no where clause
    // or a crop rotation group filter is used
    needRead = needRead || ((useWhere == false || useCropRotationGroup.isUsed()) && MySQLCache.completePlantSpecies == false);
    
    // needRead is true if any of three things holds: the cache was flagged invalid, a name search
    // runs against an incomplete cache, or an unfiltered or crop rotation group fetch runs against
    // an incomplete cache. An id filter alone reads only when the id check below finds a gap.
    LOGGER.debug("needRead: {}", needRead);

    // if we are extracting by ID and one or more of the items is missing from cache, we must read
    if (useId == true && MySQLCache.completePlantSpecies == false) {
      // Only the first idNext slots of idList hold ids. Slots beyond that are spare capacity left
      // over from growth.
      for (int i = 0; i < idNext; i++) {
        if (MySQLCache.cachePlantSpecies.containsKey(idList[i]) == false) {
          needRead = true;
          break;
        }
      }
    }

    // we don't need to read; if we can get the data from the cache instead
    // we only do this, if where was used on a single id only
    if (needRead == false && useId == true && idNext == 1 && useCommonName == false 
        && useCropRotationGroup.isUsed() == false) {
      // This shortcut applies only when the filter is exactly one id and that id is already
      // cached. The item is returned without rebuilding the cache.
      LOGGER.debug("get single cached PS");
      
      // just return that from the cache
      IPlantSpecies single = MySQLCache.cachePlantSpecies.get(idList[0]);
      useWhere = false;
      useId = false;
      idNext = 0;
      return single == null ? List.of() : List.of(single);
    }

    // if needed, read from permanent storage
    if (needRead == true) {
      // load the list of cropRotationGroups
      new CropRotationGroupLister().load();
      
      // initialise sql
      @SuppressWarnings("unused")
      String sql = "";
      
      // build the sql
      switch (DBConnection.DB_IN_USE) {
      // MariaDB and MySQL share the same SQL and column naming, so both fall through to one
      // builder.
      case MariaDB:
      case MySQL:
        sql = buildSQL_MySQL();
        break;
        
      case hsqldb:
        sql = buildSQL_hsqldb();
        break;
        
      case MSSQLServer:
        sql = buildSQL_MSSQLServer();
        break;
        
      default:
        LOGGER.debug("fetch(): no known rdbms");
        throw new GNDBException(new IllegalStateException("no known RDBMS"));    
      }

      // On MySQL the name search values are bound as parameters, not built into the SQL. Ids and
      // crop rotation group keys are written into the SQL text by buildCommonSQL.
      LOGGER.debug("fetch(): query: {}", sql);
      
      // Starts empty, so a backend that returns no rows leaves the cache unchanged.
      List<PlantSpecies> listiB = new ArrayList<>(); // filled with build results
      try (Connection connection = DBConnection.getConnection();
          Statement stmt = connection.createStatement();) {
        
        // now prepare the result set 
        ResultSet rs = null;
        
        // A prepared statement is needed only when '?' placeholders exist, which happens only for
        // a name search. Other queries run through the plain statement.
        if (useCommonName == true) {
          PreparedStatement pstmt = connection.prepareStatement(sql);
          int pstmtIx = 1;

          if (useCommonName == true) {
            for (int i = 0; i < commonNameNext; i++) {
              // Values are bound lowercased, in the same order as the placeholders, to match
              // LOWER(d.commonName) in the where clause.
              LOGGER.debug("fetch(): pstmtIx: {} = {}", pstmtIx, commonNameList[i].toLowerCase());
              pstmt.setString(pstmtIx++, commonNameList[i].toLowerCase());
            }
          }
          
          rs = pstmt.executeQuery();
        }
        else {
          rs = stmt.executeQuery(sql);
        }
                
        // Each backend reads its columns under different labels, so the result processor must
        // match the builder chosen above.
        switch (DBConnection.DB_IN_USE) {
        case MariaDB:
        case MySQL:
          listiB = processResults_MySQL(rs);
          break;

        case hsqldb:
          listiB = processResults_hsqldb(rs);
          break;

        case MSSQLServer:
          listiB = processResults_MSSQLServer(rs);
          break;

        default:
          LOGGER.debug("fetch(): no known rdbms");
          throw new GNDBException(new IllegalStateException("no known RDBMS"));    
        }
        
        // close the statement
        stmt.close();

        // if where not provided, then we have the full set in cache, 
        // so set global flag PS completePlantSpecies is true
        if (useWhere == false) {
          // Only an unfiltered read loads every row, so only then may the cache be marked
          // complete.
          MySQLCache.completePlantSpecies = true;
        }
      }
      catch (SQLException ex) {
        // no reason not to log as error
        LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
        
        // wrap this exception with our exception, and throw it
        throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
      }
      
      // if we got any data, insert into the cache
      for (PlantSpecies item : listiB) {
        // putIfAbsent keeps any instance already in the cache. A row read again does not replace
        // an object that callers may already hold.
        MySQLCache.cachePlantSpecies.putIfAbsent(item.getId(), item);
      }
    }

    // if useId, useCommonName and useCropRotationGroup are not used, 
    // there is no need to extract further, as we're going to return the entire collection from the cache
    if (useId == false && useCommonName == false && useCropRotationGroup.isUsed() == false) {

      // Resets the filters so the next fetch() on this lister starts unfiltered.
      useId = false;
      idNext = 0;
      
      useCommonName = false;
      commonNameNext = 0;

      useCropRotationGroup.clear();
 
      // The cache has just been refreshed or confirmed, so the invalid flag is cleared for all
      // listers.
      MySQLCache.invalidPlantSpecies = false;
      
      // return the list of items
      return MySQLCache.cachePlantSpecies.values()
          .stream()
          // sort by commonName
          .sorted((e1, e2) -> e1.getCommonName().compareToIgnoreCase(e2.getCommonName()))
          .collect(Collectors.toList());
    }
    
    // From here on, results are picked from the cache by id. The cache is assumed to hold every
    // matching row, because a read ran above whenever one was needed.
    List<IPlantSpecies> listi = new ArrayList<>();
    
    // now trim the sizes of the work arrays
    idList = Arrays.copyOf(idList, idNext);
    
    if (useCommonName == true) {
      // Names are matched here case-insensitively against the cached commonName.
      commonNameList = Arrays.copyOf(commonNameList, commonNameNext);
    
      // by this stage, everything in the cache is what we want, so
      // we need to fold those items' IDs into idList
      int[] idListx = MySQLCache.cachePlantSpecies.values()
          .stream()
          .filter(item -> Arrays.stream(commonNameList).anyMatch(i -> i.equalsIgnoreCase(item.getCommonName())))
          .mapToInt(item -> item.getKey())
          .toArray()
          ;
      // For example, ids [5] and name matches [2, 9] give [2, 9, 5].
      idList = IntStream.concat(Arrays.stream(idListx), Arrays.stream(idList)).toArray();
    }

    // if cropRotationGroup is used, we add the ids of the plantSpecies referencing those groups to the idList
    if (useCropRotationGroup.isUsed()) {
      // Species without a crop rotation group are dropped before the key compare, so get() on the
      // Optional never runs on an empty value.
      int[] ccrGroupIds = useCropRotationGroup.getIds();

      int[] prIdx = MySQLCache.cachePlantSpecies.values()
          .stream()
          // filter out the ones which have no cropRotationGroup
          .filter(ps -> ps.getCropRotationGroup().isPresent())
          // search for the ones which reference one of the ccrGroups
          .filter(ccrGroup -> {
            // Example: group ids [1, 4] keep the species whose group key is 1 or 4.
            return Arrays.stream(ccrGroupIds)
                .anyMatch(i -> i == ccrGroup.getCropRotationGroup().get().getKey());
          })
          // collect their ids as an array
          .mapToInt(item -> item.getKey())
          .toArray()
          ;
      // now merge those plantSpecies ids with any others we have already collected
      idList = IntStream.concat(Arrays.stream(prIdx), Arrays.stream(idList)).toArray();
    }

    // now deDuplicate
    idList = Arrays.stream(idList).distinct().toArray();
    
    // add them to the item list
    for (int id : idList) {
      // An id given through id() that has no row in the table gets no cache entry, so it is
      // skipped here.
      IPlantSpecies found = MySQLCache.cachePlantSpecies.get(id);
      if (found != null) {
        listi.add(found);
      }
    }
    
    // All filter state is cleared after use, so one lister can be reused for a fresh query.
    useWhere = false;

    useId = false;
    idNext = 0;
    
    useCommonName = false;
    commonNameNext = 0;

    useCropRotationGroup.clear();

    MySQLCache.invalidPlantSpecies = false;
    
    LOGGER.traceExit(msgentry);
    
    // Sorted case-insensitively by commonName, matching the unfiltered return path above.
    return listi
      .stream()
      // sort by commonName
      .sorted((e1, e2) -> e1.getCommonName().compareToIgnoreCase(e2.getCommonName()))
      .collect(Collectors.toList());
  }
  
  private String buildSQL_MySQL() {
    // The left join yields one row per comment, plus one row with null comment columns for each
    // species that has no comments.
    StringBuilder sbdr = new StringBuilder("select d.*, c.* from plantspecies as d ");
    
    // join in the comments
    sbdr.append("left join (select * from comment where ownerType = 'PS') as c ");
    // Only comments whose ownerType is 'PS' are joined, so comments belonging to other entity
    // types are never attached to a species.
    sbdr.append("on d.plantSpeciesId = c.ownerId ");
    
    buildCommonSQL(sbdr);
    
    // sort data
    sbdr.append(" order by LOWER(d.commonName), d.plantSpeciesId, c.date");
    
    // Ordering by commonName, then id, keeps each species' rows adjacent, which the control break in
    // processResults_MySQL depends on. c.date orders the comments within each species.
    return sbdr.toString();
  }

  private String buildSQL_hsqldb() {
    // hsqldb labels the species columns by table name, and processResults_hsqldb reads them as
    // "plantspecies.x".
    StringBuilder sbdr = new StringBuilder("select d.*, c.* from plantspecies as d ");
    
    // join in the comments
    sbdr.append("left join ");
    // The comment columns are renamed with a c_ prefix so they do not collide with the species'
    // own lastUpdated and created columns.
    sbdr.append("(select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created ");
    sbdr.append("from comment where ownerType = 'PS') as c ");
    sbdr.append("on d.plantSpeciesId = c_ownerId ");
    
    buildCommonSQL(sbdr);
    
    // sort data
    sbdr.append(" order by LOWER(d.commonName), d.plantSpeciesId, c_date");
    
    return sbdr.toString();
  }

  private String buildSQL_MSSQLServer() {
    // Every column on both sides is aliased with a d_ or c_ prefix, because
    // processResults_MSSQLServer looks them up by those plain labels.
    StringBuilder sbdr = new StringBuilder(
        "select d.plantSpeciesId as d_plantSpeciesId," +
            "d.cropRotationGroupId as d_cropRotationGroupId," + 
            "d.commonName as d_commonName," + 
            "d.latinName as d_latinName," + 
            "d.description as d_description," +
            "d.utility as d_utility," +
            "d.hardiness as d_hardiness," +
            "d.lifeType as d_lifeType," +
            "d.plantType as d_plantType," +
            "d.lastUpdated as d_lastUpdated," + 
            "d.created as d_created, " +
            "c.* from plantspecies as d ");
    
    // join in the comments
    sbdr.append("left join (select commentId as c_commentId, ownerId as c_ownerId, date as c_date, comment as c_comment, lastUpdated as c_lastUpdated, created as c_created from comment where ownerType = 'PS') as c ");
    sbdr.append("on d.plantSpeciesId = c_ownerId ");

    buildCommonSQL(sbdr);
    
    // sort data
    sbdr.append(" order by LOWER(d.commonName), d.plantSpeciesId, c_date");
    
    return sbdr.toString();
  }

  /**
   * Appends the where clause shared by all backends. Each active filter is joined with "and", and
   * with no filters nothing is appended.
   */
  private void buildCommonSQL(final StringBuilder sbdr) {
    // need 'where' clause?
    boolean nwhere = true;
    
    // useWhere is set by every filter setter, so this guard skips the clause for an unfiltered
    // fetch.
    if (useWhere == true) {
      // only if used
      
      if (useId == true) {
        // add the 'where'
        if (nwhere) {
          sbdr.append(" where ");
          nwhere = false;
        }
        else {
          sbdr.append(" and");
        }

        // Ids are ints, so they are written directly into the SQL text.
        sbdr.append(" d.plantSpeciesId in (");

        for (int i = 0; i < idNext; i++) {
          sbdr.append(idList[i]).append(", ");
        }
        // Swaps the trailing ", " for ") ". Ids 3 and 7 give "in (3, 7, ", which becomes "in (3,
        // 7) ".
        sbdr.replace(sbdr.length() - 2, sbdr.length(), ") ");
      }
      
      if (useCommonName == true) {
        // only create a where if we haven't already done id
        if (nwhere) {
          sbdr.append(" where ");
          nwhere = false;
        }
        else {
          sbdr.append(" and");
        }
        
        if (commonNameNext > 1) {
          sbdr.append(" LOWER(d.commonName) in (");
          // Example: three names give "?, ?, ?, ", which the next line turns into "?, ?, ?) ".
          sbdr.append("?, ".repeat(commonNameNext));
          sbdr.replace(sbdr.length() - 2, sbdr.length(), ") ");
        }
        else {
          // single commonName
          sbdr.append(" LOWER(d.commonName) = ?");
        }
      }
      
      if (useCropRotationGroup.isUsed()) {
        // add the 'where'
        if (nwhere) {
          sbdr.append(" where ");
          nwhere = false;
        }
        else {
          sbdr.append(" and ");
        }

        // The clause text is built by the handler and qualified with the table alias d.
        sbdr.append(useCropRotationGroup.getSQLClause("d"));
      }
    }
  }
  
  /**
   * Rebuilds PlantSpecies objects from joined rows. It relies on all rows of one species arriving
   * consecutively, which the SQL order clause provides.
   */
  private List<PlantSpecies> processResults_MySQL(final ResultSet rs) throws SQLException {
    final EntryMessage msgentryR = LOGGER.traceEntry("processResults()_MySQL");
    
    List<PlantSpecies> listiB = new ArrayList<>(); // filled with build results
    
    // set up for control break
    PlantSpecies prevItem = null;
    
    while (rs.next()) {
      // read plantspecies info
      int d_plantSpeciesId = rs.getInt("d.plantSpeciesId");

      // getInt returns 0 for SQL NULL, so wasNull() is needed to tell "no crop rotation group"
      // apart from a key of 0.
      int d_cropRotationGroupId = rs.getInt("d.cropRotationGroupId");
      Integer d_crgID;
      if (rs.wasNull()) {
        d_crgID = null;
      } else {
        d_crgID = Integer.valueOf(d_cropRotationGroupId);
      }
      String d_commonName = rs.getString("d.commonName");  
      String d_latinName = rs.getString("d.latinName");  
      String d_description = rs.getString("d.description");  
      String d_utility = rs.getString("d.utility");  
      String d_hardiness = rs.getString("d.hardiness");  
      String d_lifeType = rs.getString("d.lifeType");  
      String d_plantType = rs.getString("d.plantType");  
      // lastUpdated and created are read with toLocalDateTime() at once, so every row must hold
      // non-null values in these columns.
      LocalDateTime d_lastUpdated = rs.getTimestamp("d.lastUpdated").toLocalDateTime(); 
      LocalDateTime d_created = rs.getTimestamp("d.created").toLocalDateTime(); 
      
      // was previous item blank or the species has changed ?
      // then we need to create a new instance
      if (prevItem == null || d_plantSpeciesId != prevItem.getId()) {
        // add the prevItem (after last pass through loop)
        if (prevItem != null) {
          // A change of species id means the previous species has received all of its comments.
          listiB.add(prevItem);
        }
        
        // reset prevItem
        prevItem = null;

        // new species, so this is a control break
        int c_commentId = rs.getInt("c.commentId");
        
        // now save values into the prevItem 
        if (rs.wasNull()) {
          // no comment to read
          prevItem = new PlantSpecies(d_plantSpeciesId, d_crgID, d_commonName, d_latinName, 
              d_description, d_utility, d_hardiness, d_lifeType, d_plantType, d_lastUpdated, d_created);
        }
        else {
          // read comment
          LocalDate c_date = rs.getDate("c.date").toLocalDate();
          String c_comment = rs.getString("c.comment");
          LocalDateTime c_lastUpdated = rs.getTimestamp("c.lastUpdated").toLocalDateTime(); 
          LocalDateTime c_created = rs.getTimestamp("c.created").toLocalDateTime(); 
          
          // The owner id is taken from the species row, since the join condition makes the two
          // equal.
          Comment firstComment = new Comment(c_commentId, d_plantSpeciesId, "PS", c_date, c_comment, c_lastUpdated, c_created);
          LOGGER.debug("processResults(): first comment is: {}", firstComment);
          
          prevItem = new PlantSpecies(d_plantSpeciesId, d_crgID, d_commonName, d_latinName, 
              d_description, d_utility, d_hardiness, d_lifeType, d_plantType, d_lastUpdated, d_created, firstComment);
        }
      }
      else {
        // previous is still in prevItem
        
        LOGGER.debug("processResults(): got additional comment for: {}", prevItem);

        // species has not changed, so must be a comment to save
        int c_commentId = rs.getInt("c.commentId");

        // read comment
        int c_ownerId = rs.getInt("c.ownerId");
        LocalDate c_date = rs.getDate("c.date").toLocalDate();
        String c_comment = rs.getString("c.comment");
        LocalDateTime c_lastUpdated = rs.getTimestamp("c.lastUpdated").toLocalDateTime(); 
        LocalDateTime c_created = rs.getTimestamp("c.created").toLocalDateTime(); 

        // Each further row adds one comment by building a new PlantSpecies from the previous one
        // plus the comment.
        Comment extraComment = new Comment(c_commentId, c_ownerId, "PS", c_date, c_comment, c_lastUpdated, c_created);
        LOGGER.debug("processResults(): extra comment is: {}", extraComment);
        
        // and replace prevItem with a new instance 
        prevItem = new PlantSpecies(prevItem, extraComment);
      }
    }
    
    // if there was one left-over in the prevItem, then save that too
    if (prevItem != null) {
      // The last species is never followed by an id change, so it is added once the loop ends.
      listiB.add(prevItem);
    }
    
    LOGGER.traceExit(msgentryR);
    
    return listiB;
  }

  /**
   * Same control-break logic as processResults_MySQL, using the d_ and c_ aliases built by
   * buildSQL_MSSQLServer.
   */
  private List<PlantSpecies> processResults_MSSQLServer(final ResultSet rs) throws SQLException {
    final EntryMessage msgentryR = LOGGER.traceEntry("processResults_MSSQLServer()");
    
    List<PlantSpecies> listiB = new ArrayList<>(); // filled with build results
    
    // set up for control break
    PlantSpecies prevItem = null;
    
    while (rs.next()) {
      // read plantspecies info
      int d_plantSpeciesId = rs.getInt("d_plantSpeciesId");

      int d_cropRotationGroupId = rs.getInt("d_cropRotationGroupId");
      Integer d_crgID;
      if (rs.wasNull()) {
        d_crgID = null;
      } else {
        d_crgID = Integer.valueOf(d_cropRotationGroupId);
      }
      String d_commonName = rs.getString("d_commonName");  
      String d_latinName = rs.getString("d_latinName");  
      String d_description = rs.getString("d_description");  
      String d_utility = rs.getString("d_utility");  
      String d_hardiness = rs.getString("d_hardiness");  
      String d_lifeType = rs.getString("d_lifeType");  
      String d_plantType = rs.getString("d_plantType");  
      LocalDateTime d_lastUpdated = rs.getTimestamp("d_lastUpdated").toLocalDateTime(); 
      LocalDateTime d_created = rs.getTimestamp("d_created").toLocalDateTime(); 
      
      // was previous item blank or the species has changed ?
      // then we need to create a new instance
      if (prevItem == null || d_plantSpeciesId != prevItem.getId()) {
        // add the prevItem (after last pass through loop)
        if (prevItem != null) {
          listiB.add(prevItem);
        }
        
        // reset prevItem
        prevItem = null;

        // new species, so this is a control break
        int c_commentId = rs.getInt("c_commentId");
        
        // now save values into the prevItem 
        if (rs.wasNull()) {
          // no comment to read
          prevItem = new PlantSpecies(d_plantSpeciesId, d_crgID, d_commonName, d_latinName, 
              d_description, d_utility, d_hardiness, d_lifeType, d_plantType, d_lastUpdated, d_created);
        }
        else {
          // read comment
          LocalDate c_date = rs.getDate("c_date").toLocalDate();
          String c_comment = rs.getString("c_comment");
          LocalDateTime c_lastUpdated = rs.getTimestamp("c_lastUpdated").toLocalDateTime(); 
          LocalDateTime c_created = rs.getTimestamp("c_created").toLocalDateTime(); 
          
          Comment firstComment = new Comment(c_commentId, d_plantSpeciesId, "PS", c_date, c_comment, c_lastUpdated, c_created);
          LOGGER.debug("processResults(): first comment is: {}", firstComment);
          
          prevItem = new PlantSpecies(d_plantSpeciesId, d_crgID, d_commonName, d_latinName, 
              d_description, d_utility, d_hardiness, d_lifeType, d_plantType, d_lastUpdated, d_created, firstComment);
        }
      }
      else {
        // previous is still in prevItem
        
        LOGGER.debug("processResults(): got additional comment for: {}", prevItem);

        // species has not changed, so must be a comment to save
        int c_commentId = rs.getInt("c_commentId");

        // read comment
        int c_ownerId = rs.getInt("c_ownerId");
        LocalDate c_date = rs.getDate("c_date").toLocalDate();
        String c_comment = rs.getString("c_comment");
        LocalDateTime c_lastUpdated = rs.getTimestamp("c_lastUpdated").toLocalDateTime(); 
        LocalDateTime c_created = rs.getTimestamp("c_created").toLocalDateTime(); 

        Comment extraComment = new Comment(c_commentId, c_ownerId, "PS", c_date, c_comment, c_lastUpdated, c_created);
        LOGGER.debug("processResults(): extra comment is: {}", extraComment);
        
        // and replace prevItem with a new instance 
        prevItem = new PlantSpecies(prevItem, extraComment);
      }
    }
    
    // if there was one left-over in the prevItem, then save that too
    if (prevItem != null) {
      listiB.add(prevItem);
    }
    
    LOGGER.traceExit(msgentryR);
    
    return listiB;
  }
  
  /**
   * Same control-break logic, but species columns are read with the "plantspecies." prefix and
   * comments with the c_ aliases.
   */
  private List<PlantSpecies> processResults_hsqldb(final ResultSet rs) throws SQLException {
    final EntryMessage msgentryR = LOGGER.traceEntry("processResults_hsqldb()");
    
    List<PlantSpecies> listiB = new ArrayList<>(); // filled with build results
    
    // set up for control break
    PlantSpecies prevItem = null;
    
    while (rs.next()) {
      // read plantspecies info
      int d_plantSpeciesId = rs.getInt("plantspecies.plantSpeciesId");

      int d_cropRotationGroupId = rs.getInt("plantspecies.cropRotationGroupId");
      Integer d_crgID;
      if (rs.wasNull()) {
        d_crgID = null;
      } else {
        d_crgID = Integer.valueOf(d_cropRotationGroupId);
      }
      String d_commonName = rs.getString("plantspecies.commonName");  
      String d_latinName = rs.getString("plantspecies.latinName");  
      String d_description = rs.getString("plantspecies.description");  
      String d_utility = rs.getString("plantspecies.utility");  
      String d_hardiness = rs.getString("plantspecies.hardiness");  
      String d_lifeType = rs.getString("plantspecies.lifeType");  
      String d_plantType = rs.getString("plantspecies.plantType");  
      LocalDateTime d_lastUpdated = rs.getTimestamp("plantspecies.lastUpdated").toLocalDateTime(); 
      LocalDateTime d_created = rs.getTimestamp("plantspecies.created").toLocalDateTime(); 
      
      // was previous item blank or the species has changed ?
      // then we need to create a new instance
      if (prevItem == null || d_plantSpeciesId != prevItem.getId()) {
        // add the prevItem (after last pass through loop)
        if (prevItem != null) {
          listiB.add(prevItem);
        }
        
        // reset prevItem
        prevItem = null;

        // new species, so this is a control break
        int c_commentId = rs.getInt("c_commentId");
        
        // When the comment is null, getInt has already returned 0, so the logged commentId is 0 in
        // that case.
        LOGGER.debug("new item: plantSpeciesId: {}, commentId: {}", d_plantSpeciesId, c_commentId);

        // now save values into the prevItem 
        if (rs.wasNull()) {
          // no comment to read
          LOGGER.debug("new item: id {}: comment is null", c_commentId);
          
          prevItem = new PlantSpecies(d_plantSpeciesId, d_crgID, d_commonName, d_latinName, 
              d_description, d_utility, d_hardiness, d_lifeType, d_plantType, d_lastUpdated, d_created);
        }
        else {
          // read comment
          LocalDate c_date = rs.getDate("c_date").toLocalDate();
          String c_comment = rs.getString("c_comment");
          LocalDateTime c_lastUpdated = rs.getTimestamp("c_lastUpdated").toLocalDateTime(); 
          LocalDateTime c_created = rs.getTimestamp("c_created").toLocalDateTime(); 
          
          Comment firstComment = new Comment(c_commentId, d_plantSpeciesId, "PS", c_date, c_comment, c_lastUpdated, c_created);
          LOGGER.debug("processResults(): first comment is: {}", firstComment);
          
          prevItem = new PlantSpecies(d_plantSpeciesId, d_crgID, d_commonName, d_latinName, 
              d_description, d_utility, d_hardiness, d_lifeType, d_plantType, d_lastUpdated, d_created, firstComment);
        }
      }
      else {
        // previous is still in prevItem
        
        LOGGER.debug("processResults(): got additional comment for: {}", prevItem);

        // species has not changed, so must be a comment to save
        int c_commentId = rs.getInt("c_commentId");

        // read comment
        int c_ownerId = rs.getInt("c_ownerId");
        LocalDate c_date = rs.getDate("c_date").toLocalDate();
        String c_comment = rs.getString("c_comment");
        LocalDateTime c_lastUpdated = rs.getTimestamp("c_lastUpdated").toLocalDateTime(); 
        LocalDateTime c_created = rs.getTimestamp("c_created").toLocalDateTime(); 

        Comment extraComment = new Comment(c_commentId, c_ownerId, "PS", c_date, c_comment, c_lastUpdated, c_created);
        LOGGER.debug("processResults(): extra comment is: {}", extraComment);
        
        // and replace prevItem with a new instance 
        prevItem = new PlantSpecies(prevItem, extraComment);
      }
    }
    
    // if there was one left-over in the prevItem, then save that too
    if (prevItem != null) {
      listiB.add(prevItem);
    }
    
    LOGGER.traceExit(msgentryR);
    
    return listiB;
  }
  
  /**
   * <p>this is used internally, to clear the cache.</p>
   * <p>it cannot be public because there is a big danger that the 
   * notebook containing this object would be left in an inconsistent state 
   * if clear() were called</p>
   */
  void clear() {
    // clear the cache, and reset the flags
    MySQLCache.cachePlantSpecies.clear();
    
    // Marking the cache invalid and incomplete forces the next fetch() to read from the database.
    MySQLCache.invalidPlantSpecies = true;
    MySQLCache.completePlantSpecies = false;
  }
  
  /**
   * <p>this allows the client to extract one or more specific PlantSpecies items by their IDs</p>
   * @param ids is an int[] containing the IDs
   * @return this lister
   */
  PlantSpeciesLister id(int... ids) {
    // The ids are written into the SQL as an "in" list and also used to pick results from the
    // cache.
    useId = true;
    useWhere = true;
    
    // enlarge the fixed storage if necessary
    if ((idNext + ids.length) >= idList.length) {
      // make more space
      idList = Arrays.copyOf(idList, idList.length + ids.length + 10);
    }
    
    // transfer all the keys
    for (int id : ids) {
      idList[idNext++] = id;
    }
    
    return this;
  }
    
  @Override
  public IPlantSpeciesLister cropRotationGroup(ICropRotationGroup... items) {
    LOGGER.debug("setting cropRotationGroup: items: {}", items);
    // useWhere is OR-ed so that filters set earlier are kept. An empty group list leaves useWhere
    // as it was.
    useCropRotationGroup.item(items);
    useWhere = useWhere || useCropRotationGroup.isUsed();
    return this;
  }

  @Override
  public IPlantSpeciesLister cropRotationGroup(List<ICropRotationGroup> items) {
    LOGGER.debug("setting cropRotationGroup: items: {}", items);
    useCropRotationGroup.item(items);
    useWhere = useWhere || useCropRotationGroup.isUsed();
    return this;
  }

  @Override
  public IPlantSpeciesLister commonName(String... commonName) {
    // Null or empty input leaves the filter state untouched.
    if (commonName == null) {
      return this; // if null array, just return
    }
    
    if (commonName.length == 0) {
      return this; // if empty array, just return
    }
    
    useCommonName = true;
    useWhere = true;
    
    // enlarge the fixed storage if necessary
    if ((commonNameNext + commonName.length) >= commonNameList.length) {
      // make more space
      commonNameList = Arrays.copyOf(commonNameList, commonNameList.length + commonName.length + 10);
    }
    
    // install all the commonName search strings
    for (String item : commonName) {
      commonNameList[commonNameNext++] = item;
    }
    
    return this;
  }

  @Override
  public IPlantSpeciesLister plantSpecies(IPlantSpecies... items) {
    if (items == null) {
      return this; // null array, just return
    }
    
    if (items.length == 0) {
      return this; // empty array, just return
    }
    
    // Null items and items with a null key are skipped. If none remain, no id filter is set.
    int[] keys = new int[items.length];
    int count = 0;
    for (IPlantSpecies species : items) {
      if (species != null) {
        Integer id = species.getKey();
        if (id != null) {
          keys[count++] = id;
        }
      }
    }
    if (count == 0) {
      return this;
    }

    return id(Arrays.copyOf(keys, count));
  }

  @Override
  public IPlantSpeciesLister plantSpecies(List<IPlantSpecies> items) {
    if (items == null) {
      return this; // null list, just return
    }
    
    if (items.isEmpty()) {
      return this; // empty list, just return
    }
    
    // Converts to an array so the list form shares the same null-key filtering.
    return plantSpecies(items.toArray(new IPlantSpecies[0]));
  }

  /**
   * Writes every cached species to PlantSpecies.json in dir, overwriting any existing file. An
   * IOException is logged and thrown.
   */
  void toJson(JsonBuilderFactory bfactory, JsonWriterFactory wfactory, File dir) throws GNDBException {
    // if cache is not valid, re-read it
    if (MySQLCache.invalidPlantSpecies) {
      // zap useWhere
      useWhere = false;
      // refill cache
      fetch();
    }
    
    // have data, so build array of all PlantSpecies
    JsonArrayBuilder adr = bfactory.createArrayBuilder();

    // add all cached items
    for (IPlantSpecies item : MySQLCache.cachePlantSpecies.values()) {
      // The cast assumes that the cache holds only PlantSpecies instances, which is what fetch()
      // inserts.
      adr.add(((PlantSpecies) item).toJson(bfactory));
    }

    // now build the collection
    JsonObjectBuilder bdr = bfactory.createObjectBuilder();
    bdr.add("JsonMode", "DUMP"); // mode = DUMP
    bdr.add("JsonNBClass", "PlantSpecies");  // class = PlantSpecies
    bdr.add("values", adr);  // values = array of PlantSpecies
      
    // now write to file
    try (JsonWriter jw = wfactory
        .createWriter(new FileWriter(new File(dir, "PlantSpecies.json"), false))) {
    
      jw.writeObject(bdr.build());
    }
    catch (IOException ex) {
      LOGGER.error("toJson(): IOException", ex);
      throw new GNDBException(ex);
    }
  }
  
  // cache management
  private void initialiseCache() throws GNDBException {
    EntryMessage msgentry2 = LOGGER.traceEntry("initialiseCache()");

    // The cache is rebuilt only when it is null or empty, so a populated cache is never discarded
    // here.
    if (MySQLCache.cachePlantSpecies == null || MySQLCache.cachePlantSpecies.isEmpty()) {
      long numPSRows = 0;  
      // get number of PlantSpecies rows
      try (Connection connection = DBConnection.getConnection();
        Statement stmt = connection.createStatement();
        ResultSet rs = stmt.executeQuery("select count(*) from plantspecies");) {

        while (rs.next()) {
          numPSRows = rs.getLong(1);
        }
      }
      catch (SQLException ex) {
        // no reason not to log as error
        LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
        
        // wrap this exception with our exception, and throw it
        throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
      }

      LOGGER.debug("PlantSpecies table size: {}", numPSRows);

      // create the fixed cache for PlantSpecies - only if empty or null
      MySQLCache.cachePlantSpecies = new HashMap<>((int) (numPSRows * 4 / 3));   
      
      // create the fixed cache for Variety items by species
      if (MySQLCache.cacheVarietyBySpecies == null || MySQLCache.cacheVarietyBySpecies.isEmpty()) {
        MySQLCache.cacheVarietyBySpecies = new HashMap<>((int) (numPSRows * 4 / 3));   
      }

    }
    
    LOGGER.traceExit(msgentry2);
  }
}
