/*
 * Collects edits to a single plant variety and writes them to the plantvariety table, keeping
 * MySQLCache and the related notebook objects in step. A constructor either seeds the fields from
 * an existing variety or starts a new one. Each setter records its value together with a
 * per-column changed flag, and comment edits are buffered in a DBCommentHandler. save() then
 * inserts or updates only the flagged columns, saves the comments, evicts stale cache entries,
 * reloads the row through PlantVarietyLister and notifies the old object and the parent species.
 * canDelete() probes ten referencing tables before delete() removes the row, and restoreJsonDump()
 * bulk-loads dumped rows with their original keys.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;
import org.apache.logging.log4j.util.Supplier;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPlantVarietyBuilder;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * A builder can be reused after save(), because save() clears every change flag and adopts the
 * reloaded object as the base for further edits.
 */
final class PlantVarietyBuilder implements IPlantVarietyBuilder {

  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * The variety being edited. It is null for a new builder until the first save, then holds the
   * reloaded result, so that later saves call flagReplaced on it and delete() calls flagDeleted on
   * it.
   */
  private IPlantVariety oldInstance = null;
  /**
   * True until the first successful save. It selects doInsert over doUpdate, forces save() past
   * its nothing-changed shortcut, and makes canDelete() and delete() return early.
   */
  private boolean newInstance;
  /**
   * Checked by save() and needSave() together with the other change flags, and cleared at the end
   * of each save.
   */
  private boolean changedAncestor = false;
  /**
   * Row key. It is -1 for a new builder until doInsert stores the generated key. It is also the
   * lookup key in cachePlantVariety and the parent id handed to the comment handler.
   */
  private int id;
  /**
   * Parent species key. A value of 0 or less means unset, which canSave() rejects. Once the value
   * is positive, plantSpecies() and plantSpeciesId() refuse to replace it.
   */
  private int plantSpeciesId;
  /**
   * Each changedX flag below pairs with the field above it and decides whether that column appears
   * in the UPDATE or INSERT statement and in its parameter bindings.
   */
  private boolean changedPlantSpeciesId = false;
  private String commonName;
  private boolean changedCommonName = false;
  private String latinName;
  private boolean changedLatinName = false;
  private String synonymSet;
  private boolean changedSynonymSet = false;
  private String description;
  private boolean changedDescription = false;
  private String utility;
  private boolean changedUtility = false;
  private String hardiness;
  private boolean changedHardiness = false;
  private String lifeType;
  private boolean changedLifeType = false;
  private String plantType;
  private boolean changedPlantType = false;
  /**
   * Copied only from an existing variety. doInsert and doUpdate do not write either timestamp;
   * only restoreJsonDump sets them in the database.
   */
  private LocalDateTime lastUpdated;
  private LocalDateTime created;
  /**
   * Set by any column setter that actually alters a value. save() uses it to decide whether
   * doUpdate runs and whether cache entries must be evicted.
   */
  private boolean somethingChanged = false;
  /**
   * Mirrors commentHandler.isChangedComments() after every comment call, so it reflects all
   * pending comment work and not just the latest call.
   */
  private boolean changedComments = false;
  /**
   * Buffers comment additions, deletions and changes until save(). A new builder's handler has no
   * parent id until save() supplies the generated key.
   */
  private DBCommentHandler commentHandler;

  /**
   * Starts a new variety with no species. plantSpecies() or plantSpeciesId() must be called before
   * save(), or doInsert will throw.
   */
  PlantVarietyBuilder() {
    this(null, (IPlantVariety) null);
  }

  /**
   * Starts a new variety under the given species. A species without a key is ignored, as if none
   * had been passed.
   */
  PlantVarietyBuilder(IPlantSpecies plantSpecies) {
    this(plantSpecies, (IPlantVariety) null);
  }

  /**
   * Edits an existing variety. If the variety has no key, the builder behaves as a new one.
   */
  PlantVarietyBuilder(IPlantVariety oldPlantVariety) {
    this(null, oldPlantVariety);
  }

  /**
   * When both arguments are given, a keyed old variety wins and the species argument is ignored.
   * For example, passing species 7 and a saved variety under species 3 loads species 3. A species
   * is used only when the old variety is missing or has no key.
   */
  PlantVarietyBuilder(IPlantSpecies plantSpecies, IPlantVariety oldPlantVariety) {
    LOGGER.traceEntry("constructor(): species={}, oldVal={}", plantSpecies, oldPlantVariety);
    // A species or variety without a key counts as absent, so an object that has not been saved
    // yet is treated the same as null.
    boolean badSpecies = plantSpecies == null || plantSpecies.getKey() == null;
    boolean badOldVal = oldPlantVariety == null || oldPlantVariety.getKey() == null;
    // three basic use scenarios:
    // - create new from nothing,
    // - create new from source
    // - load from cache
    if (badOldVal) {
      // probably got a new PlantVariety
      this.newInstance = true;
      this.oldInstance = null; // just to be sure

      if (!badSpecies) {
        // A concrete PlantSpecies exposes its id directly. Any other implementation is read
        // through getKey(), and a null key leaves plantSpeciesId at 0.
        if (plantSpecies instanceof PlantSpecies) {
          this.plantSpeciesId = ((PlantSpecies) plantSpecies).getId();
        } else {
          Integer plantSpeciesKey = plantSpecies.getKey();
          if (plantSpeciesKey != null) {
            this.plantSpeciesId = plantSpeciesKey;
          }
        }
        // Only the column flag is set here, not somethingChanged. needSave() therefore stays false
        // until another setter or a comment edit runs, but doInsert's species check will pass.
        this.changedPlantSpeciesId = true;
      }
      // -1 marks that no row exists yet. doInsert replaces it with the key generated by the
      // database.
      id = -1;
      // No parent id is given because none exists yet. save() calls setParentId once doInsert has
      // produced one.
      this.commentHandler = new DBCommentHandler(NotebookEntryType.PLANTVARIETY);
      return;
    } else {
      // got an existing instance
      this.newInstance = false;
      this.oldInstance = oldPlantVariety;

      // A concrete PlantVariety exposes the species id directly. Any other implementation is
      // reached through getPlantSpecies().getKey().
      if (oldPlantVariety instanceof PlantVariety) {
        PlantVariety oldPV = (PlantVariety) oldPlantVariety;
        id = oldPV.getId();
        plantSpeciesId = oldPV.getPlantSpeciesId();
        commonName = oldPV.getCommonName();
        // Optional-valued fields are unwrapped to null when they are empty, matching the setters,
        // where null means no value and is written as SQL NULL.
        latinName = oldPV.getLatinName().orElse(null);
        synonymSet = oldPV.getSynonymSet().orElse(null);
        description = oldPV.getDescription().orElse(null);
        utility = oldPV.getUtility().orElse(null);
        hardiness = oldPV.getHardiness().orElse(null);
        lifeType = oldPV.getLifeType().orElse(null);
        plantType = oldPV.getPlantType().orElse(null);
        lastUpdated = oldPV.getLastUpdated();
        created = oldPV.getCreated();
      } else {
        Integer oldKey = oldPlantVariety.getKey();
        if (oldKey == null) {
          return;
        }
        id = oldKey;
        IPlantSpecies oldSpecies = oldPlantVariety.getPlantSpecies();
        // A variety with no species gives 0, which canSave() treats as an unset species.
        if (oldSpecies == null) {
          plantSpeciesId = 0;
        } else {
          plantSpeciesId = oldSpecies.getKey();
        }
        commonName = oldPlantVariety.getCommonName();
        latinName = oldPlantVariety.getLatinName().orElse(null);
        synonymSet = oldPlantVariety.getSynonymSet().orElse(null);
        description = oldPlantVariety.getDescription().orElse(null);
        utility = oldPlantVariety.getUtility().orElse(null);
        hardiness = oldPlantVariety.getHardiness().orElse(null);
        lifeType = oldPlantVariety.getLifeType().orElse(null);
        plantType = oldPlantVariety.getPlantType().orElse(null);
        lastUpdated = oldPlantVariety.getLastUpdated();
        created = oldPlantVariety.getCreated();
      }
      // This handler is bound to the existing row id, so comment edits attach to this variety
      // without waiting for save().
      this.commentHandler = new DBCommentHandler(NotebookEntryType.PLANTVARIETY, id);
    }
    LOGGER.traceExit();
  }

  /**
   * Package-private numeric form of plantSpecies(). The value is replaced only while the current
   * one is 0 or less. For example, on a builder created with species 7, calling plantSpeciesId(9)
   * returns without any change, because 7 is already positive.
   */
  IPlantVarietyBuilder plantSpeciesId(int plantSpeciesId) {
    LOGGER.traceEntry("plantSpeciesId(): oldVal={}, newVal={}", this.plantSpeciesId, plantSpeciesId);
    if (this.plantSpeciesId == plantSpeciesId) {
      return this;
    }
    // A positive species id is locked. Repeating the current value was already treated as a no-op
    // above.
    if (this.plantSpeciesId > 0) {
      // can't change value
      return this;
    }
    this.plantSpeciesId = plantSpeciesId;
    this.changedPlantSpeciesId = true;
    this.somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }

  @Override
  public IPlantVarietyBuilder plantSpecies(IPlantSpecies plantSpecies) {
    LOGGER.traceEntry("plantSpecies(): oldVal={}, newVal={}", this.plantSpeciesId, plantSpecies);
    if (plantSpecies == null) {
      return this;
    }
    if (this.plantSpeciesId == plantSpecies.getKey()) {
      return this;
    }
    if (this.plantSpeciesId > 0) {
      // can't change value
      return this;
    }
    this.plantSpeciesId = plantSpecies.getKey();
    this.changedPlantSpeciesId = true;
    this.somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }

  @Override
  public IPlantVarietyBuilder commonName(String commonName) {
    LOGGER.traceEntry("commonName(): oldVal={}, newVal={}", this.commonName, commonName);
    if (commonName == null) {
      return this;
    }
    if (commonName.equals(this.commonName)) {
      return this;
    }
    this.commonName = commonName;
    this.changedCommonName = true;
    this.somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }

  @Override
  public IPlantVarietyBuilder latinName(String latinName) {
    LOGGER.traceEntry("latinName(): oldVal={}, newVal={}", this.latinName, latinName);
    if (latinName == null && this.latinName == null) {
      return this;
    }
    if (latinName != null && latinName.equals(this.latinName)) {
      return this;
    }
    this.latinName = latinName;
    this.changedLatinName = true;
    this.somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }

  @Override
  public IPlantVarietyBuilder synonymSet(String synonymSet) {
    LOGGER.traceEntry("synonymSet(): oldVal={}, newVal={}", this.synonymSet, synonymSet);
    if (synonymSet == null && this.synonymSet == null) {
      return this;
    }
    if (synonymSet != null && synonymSet.equals(this.synonymSet)) {
      return this;
    }
    this.synonymSet = synonymSet;
    this.changedSynonymSet = true;
    this.somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }

  @Override
  public IPlantVarietyBuilder description(String description) {
    LOGGER.traceEntry("description(): oldVal={}, newVal={}", this.description, description);
    if (description == null && this.description == null) {
      return this;
    }
    if (description != null && description.equals(this.description)) {
      return this;
    }
    String newDescription = description;
    // For example, a 300-character text is logged at debug level and stored as its first 254
    // characters, which are indices 0 to 253.
    if (newDescription != null && newDescription.length() > 254) {
      LOGGER.debug("description(): description text too long {}", newDescription.length());
      newDescription = newDescription.substring(0, 254);
    }
    this.description = newDescription;
    this.changedDescription = true;
    this.somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }

  @Override
  public IPlantVarietyBuilder utility(String utility) {
    LOGGER.traceEntry("utility(): oldVal={}, newVal={}", this.utility, utility);
    if (utility == null && this.utility == null) {
      return this;
    }
    if (utility != null && utility.equals(this.utility)) {
      return this;
    }
    this.utility = utility;
    this.changedUtility = true;
    this.somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }

  @Override
  public IPlantVarietyBuilder hardiness(String hardiness) {
    LOGGER.traceEntry("hardiness(): oldVal={}, newVal={}", this.hardiness, hardiness);
    if (hardiness == null && this.hardiness == null) {
      return this;
    }
    if (hardiness != null && hardiness.equals(this.hardiness)) {
      return this;
    }
    this.hardiness = hardiness;
    this.changedHardiness = true;
    this.somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }

  @Override
  public IPlantVarietyBuilder lifeType(String lifeType) {
    LOGGER.traceEntry("lifeType(): oldVal={}, newVal={}", this.lifeType, lifeType);
    if (lifeType == null && this.lifeType == null) {
      return this;
    }
    if (lifeType != null && lifeType.equals(this.lifeType)) {
      return this;
    }
    this.lifeType = lifeType;
    this.changedLifeType = true;
    this.somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }

  @Override
  public IPlantVarietyBuilder plantType(String plantType) {
    LOGGER.traceEntry("plantType(): oldVal={}, newVal={}", this.plantType, plantType);
    if (plantType == null && this.plantType == null) {
      return this;
    }
    if (plantType != null && plantType.equals(this.plantType)) {
      return this;
    }
    this.plantType = plantType;
    this.changedPlantType = true;
    this.somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }

  @Override
  public IPlantVarietyBuilder addComment(String... comments) {
    LOGGER.traceEntry("addComment[array]()", new Supplier<?>[0]);
    commentHandler.addComment(comments);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit("addComment");
    return this;
  }

  @Override
  public IPlantVarietyBuilder addComment(List<String> comments) {
    LOGGER.traceEntry("addComment<list>()", new Supplier<?>[0]);
    commentHandler.addComment(comments);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit("addComment");
    return this;
  }

  /**
   * Package-private; it marks comments for deletion by their numeric ids. The deletions take
   * effect only when save() calls commentHandler.save().
   */
  IPlantVarietyBuilder deleteComment(int... commentIds) {
    EntryMessage methodEntry = LOGGER.traceEntry("deleteComment()", new Supplier<?>[0]);
    commentHandler.deleteComment(commentIds);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit(methodEntry);
    return this;
  }

  @Override
  public IPlantVarietyBuilder deleteComment(IComment... comments) {
    EntryMessage methodEntry = LOGGER.traceEntry("deleteComment()", new Supplier<?>[0]);
    commentHandler.deleteComment(comments);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit(methodEntry);
    return this;
  }

  @Override
  public IPlantVarietyBuilder deleteComment(List<IComment> comments) {
    EntryMessage methodEntry = LOGGER.traceEntry("deleteComment()", new Supplier<?>[0]);
    commentHandler.deleteComment(comments);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit(methodEntry);
    return this;
  }

  @Override
  public IPlantVarietyBuilder changeComment(IComment comment, String string) {
    EntryMessage methodEntry = LOGGER.traceEntry("changeComment()", new Supplier<?>[0]);
    commentHandler.changeComment(comment, string);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit(methodEntry);
    return this;
  }

  @Override
  public IPlantVarietyBuilder changeComment(IComment comment, LocalDate date) {
    EntryMessage methodEntry = LOGGER.traceEntry("changeComment()", new Supplier<?>[0]);
    commentHandler.changeComment(comment, date);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit(methodEntry);
    return this;
  }

  @Override
  public IPlantVarietyBuilder changeComment(IComment comment, LocalDate date, String string) {
    EntryMessage methodEntry = LOGGER.traceEntry("changeComment()", new Supplier<?>[0]);
    commentHandler.changeComment(comment, date, string);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit(methodEntry);
    return this;
  }

  @Override
  public IPlantVariety save() throws GNDBException {
    EntryMessage methodEntry = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}", somethingChanged, newInstance, changedComments, changedAncestor);
    // When nothing has changed, the cached object is returned without any database access. For a
    // new builder this branch is not taken before its first save, because newInstance is true.
    if (!somethingChanged && !newInstance && !changedComments && !changedAncestor) {
      LOGGER.traceExit("nothing changed");
      return MySQLCache.cachePlantVariety.get(id);
    }
    // A new row is inserted. An existing row is updated only when a column changed, so a save with
    // only comment edits skips straight to the comment handler.
    if (newInstance) {
      doInsert();
    } else if (somethingChanged) {
      doUpdate();
    }
    if (changedComments) {
      // The parent id is set on every save because, for a new variety, the key becomes known only
      // after doInsert.
      commentHandler.setParentId(id);
      commentHandler.save();
    }
    // For an existing variety, the stale entries are dropped before the reload. The species map is
    // looked up under the current plantSpeciesId, so an entry for this species is expected to be
    // present in cacheVarietyBySpecies.
    if (!newInstance && (somethingChanged || changedComments)) {
      // flush old one from cache
      MySQLCache.cachePlantVariety.remove(id);
      // The cache no longer holds every variety, so a later request for the full list must go back
      // to the database.
      MySQLCache.completePlantVariety = false;
      Map<Integer, IPlantVariety> oldVarietyMap = MySQLCache.cacheVarietyBySpecies.get(plantSpeciesId);
      oldVarietyMap.remove(id);
    }
    // A new variety also triggers a fetch of all varieties of its species through
    // PlantVarietyLister, before the row itself is fetched by id.
    if (newInstance) {
      new PlantVarietyLister()
              .plantSpecies(plantSpeciesId)
              .fetch();
    }
    new PlantVarietyLister()
            .id(id)
            .fetch();
    // The lookup relies on the fetch above having stored the row in cachePlantVariety under the
    // current id.
    IPlantVariety result = MySQLCache.cachePlantVariety.get(id);
    // Tells holders of the previous object that it has been superseded by the reloaded one.
    if (oldInstance != null) {
      oldInstance.flagReplaced(result);
    }

    if (newInstance) {
      // A new variety is reported to its parent species, which is assumed to be present in
      // cachePlantSpecies.
      IPlantSpecies currentSpecies = MySQLCache.cachePlantSpecies.get(plantSpeciesId);
      currentSpecies.flagChildAdded(result);
    } else {
      // could have just been a change of species
      if (changedPlantSpeciesId) {
        // On a species change, the old parent loses the old object and the new parent, read from
        // the reloaded result, gains the new one.
        if (oldInstance != null) {
          IPlantSpecies oldSpecies = MySQLCache.cachePlantSpecies.get(oldInstance.getPlantSpecies().getKey());
          oldSpecies.flagChildDeleted(oldInstance);
        }
        IPlantSpecies currentSpecies = MySQLCache.cachePlantSpecies.get(result.getPlantSpecies().getKey());
        currentSpecies.flagChildAdded(result);
      }
    }
    // From here on, the builder acts as an editor of the saved row: the next save() updates
    // instead of inserting and notifies this result.
    oldInstance = result;
    newInstance = false;
    somethingChanged = false;
    changedComments = false;
    changedAncestor = false;
    changedPlantSpeciesId = false;
    changedCommonName = false;
    changedLatinName = false;
    changedSynonymSet = false;
    changedDescription = false;
    changedUtility = false;
    changedHardiness = false;
    changedLifeType = false;
    changedPlantType = false;
    LOGGER.traceExit(methodEntry);
    return result;
  }

  @Override
  public boolean needSave() {
    return somethingChanged || changedComments || changedAncestor;
  }

  @Override
  public boolean canSave() {
    LOGGER.traceEntry("canSave(): newInstance={}", newInstance);
    if (!needSave()) {
      // covers case where nothing needs saving
      return true;
    }
    if (plantSpeciesId <= 0) {
      LOGGER.debug("plantSpeciesId not set");
      return false;
    }
    if (commonName == null || commonName.isEmpty()) {
      LOGGER.debug("commonName not set");
      return false;
    }

    return true;
  }

  @Override
  public boolean canDelete() throws GNDBException {
    EntryMessage methodEntry = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);
    boolean inUse = false;
    if (newInstance) {
      return LOGGER.traceExit(methodEntry, false);
    }
    String queryString;
    String label;
    try (Connection dbConn = DBConnection.getConnection();
            Statement queryStatement = dbConn.createStatement();) {

      ResultSet questionResult;

      // CheckHusbandry use
      switch (DBConnection.DB_IN_USE) {
        // MariaDB and MySQL accept a bare SELECT EXISTS. HSQLDB requires a FROM clause, supplied
        // here as a one-row VALUES table. SQL Server cannot select a boolean expression, so CASE
        // maps the result to 1 or 0. In every case, the result is read through the alias fred.
        case MariaDB:
        case MySQL:
          queryString = "select exists (select 1 from husbandry where plantVarietyId = " + id + ") as fred";
          break;
        case hsqldb:
          queryString = "select exists (select 1 from husbandry where plantVarietyId = " + id + ") as fred from (values(99))";
          break;
        case MSSQLServer:
          queryString = "select CASE WHEN EXISTS (select 1 from husbandry where plantVarietyId = " + id + ") THEN 1 ELSE 0 END as fred";
          break;
        // An RDBMS value outside the handled ones aborts the check with a GNDBException instead of
        // guessing the SQL dialect.
        default:
          LOGGER.error("canDelete(): no known rdbms");
          throw new GNDBException(new IllegalStateException("PlantVarietyBuilder: canDelete(): no known RDBMS"));
      }
      LOGGER.debug("canDelete(): query: {}", queryString);
      questionResult = queryStatement.executeQuery(queryString);
      // Each of these queries returns exactly one row, so next() is called without checking its
      // result.
      questionResult.next();
      label = "fred";
      // inUse is still false at this point, so the value is simply the husbandry probe's result.
      // getBoolean also reads the SQL Server form, where 1 means true.
      inUse = false || questionResult.getBoolean(label);
      questionResult.close();
      LOGGER.debug("canDelete(): readValue: {}", inUse);

      // Returning at the first reference saves the remaining queries. The try-with-resources block
      // still closes the statement and the connection.
      if (inUse) {
        return LOGGER.traceExit(methodEntry, false);
      }

      // Check afflictionevent use
      switch (DBConnection.DB_IN_USE) {
        case MariaDB:
        case MySQL:
          queryString = "select exists (select 1 from afflictionevent where plantVarietyId = " + id + ") as fred";
          break;
        case hsqldb:
          queryString = "select exists (select 1 from afflictionevent where plantVarietyId = " + id + ") as fred from (values(99))";
          break;
        case MSSQLServer:
          queryString = "select CASE WHEN EXISTS (select 1 from afflictionevent where plantVarietyId = " + id + ") THEN 1 ELSE 0 END as fred";
          break;
        default:
          LOGGER.error("canDelete(): no known rdbms");
          throw new GNDBException(new IllegalStateException("PlantVarietyBuilder: canDelete(): no known RDBMS"));
      }
      LOGGER.debug("canDelete(): query: {}", queryString);
      questionResult = queryStatement.executeQuery(queryString);
      questionResult.next();
      label = "fred";
      // Every earlier hit has already returned, so inUse is false on entry to each later probe and
      // the OR reduces to the new result.
      inUse = inUse || questionResult.getBoolean(label);
      LOGGER.debug("canDelete(): readValue: {}", inUse);
      if (inUse) {
        return LOGGER.traceExit(methodEntry, false);
      }

      // Check groundwork use
      switch (DBConnection.DB_IN_USE) {
        case MariaDB:
        case MySQL:
          queryString = "select exists (select 1 from groundwork where plantVarietyId = " + id + ") as fred";
          break;
        case hsqldb:
          queryString = "select exists (select 1 from groundwork where plantVarietyId = " + id + ") as fred from (values(99))";
          break;
        case MSSQLServer:
          queryString = "select CASE WHEN EXISTS (select 1 from groundwork where plantVarietyId = " + id + ") THEN 1 ELSE 0 END as fred";
          break;
        default:
          LOGGER.error("canDelete(): no known rdbms");
          throw new GNDBException(new IllegalStateException("PlantVarietyBuilder: canDelete(): no known RDBMS"));
      }
      LOGGER.debug("canDelete(): query: {}", queryString);
      // Groundwork rows naming this variety block deletion in the same way.
      questionResult = queryStatement.executeQuery(queryString);
      questionResult.next();
      label = "fred";
      inUse = inUse || questionResult.getBoolean(label);
      questionResult.close();
      LOGGER.debug("canDelete(): readValue: {}", inUse);
      if (inUse) {
        return LOGGER.traceExit(methodEntry, false);
      }

      // Check plantnote use
      switch (DBConnection.DB_IN_USE) {
        case MariaDB:
        case MySQL:
          queryString = "select exists (select 1 from plantnote where plantVarietyId = " + id + ") as fred";
          break;
        case hsqldb:
          queryString = "select exists (select 1 from plantnote where plantVarietyId = " + id + ") as fred from (values(99))";
          break;
        case MSSQLServer:
          queryString = "select CASE WHEN EXISTS (select 1 from plantnote where plantVarietyId = " + id + ") THEN 1 ELSE 0 END as fred";
          break;
        default:
          LOGGER.error("canDelete(): no known rdbms");
          throw new GNDBException(new IllegalStateException("PlantVarietyBuilder: canDelete(): no known RDBMS"));
      }
      LOGGER.debug("canDelete(): query: {}", queryString);
      // Plant notes referencing the variety also prevent deletion.
      questionResult = queryStatement.executeQuery(queryString);
      questionResult.next();
      label = "fred";
      inUse = inUse || questionResult.getBoolean(label);
      questionResult.close();
      LOGGER.debug("canDelete(): readValue: {}", inUse);
      if (inUse) {
        return LOGGER.traceExit(methodEntry, false);
      }

      // Check Product use
      switch (DBConnection.DB_IN_USE) {
        case MariaDB:
        case MySQL:
          queryString = "select exists (select 1 from product where plantVarietyId = " + id + ") as fred";
          break;
        case hsqldb:
          queryString = "select exists (select 1 from product where plantVarietyId = " + id + ") as fred from (values(99))";
          break;
        case MSSQLServer:
          queryString = "select CASE WHEN EXISTS (select 1 from product where plantVarietyId = " + id + ") THEN 1 ELSE 0 END as fred";
          break;
        default:
          LOGGER.error("canDelete(): no known rdbms");
          throw new GNDBException(new IllegalStateException("PlantVarietyBuilder: canDelete(): no known RDBMS"));
      }
      LOGGER.debug("canDelete(): query: {}", queryString);
      // Products tied to this variety are checked next.
      questionResult = queryStatement.executeQuery(queryString);
      questionResult.next();
      label = "fred";
      inUse = inUse || questionResult.getBoolean(label);
      questionResult.close();
      LOGGER.debug("canDelete(): readValue: {}", inUse);
      if (inUse) {
        return LOGGER.traceExit(methodEntry, false);
      }

      // Check Reminder use
      switch (DBConnection.DB_IN_USE) {
        case MariaDB:
        case MySQL:
          queryString = "select exists (select 1 from reminder where plantVarietyId = " + id + ") as fred";
          break;
        case hsqldb:
          queryString = "select exists (select 1 from reminder where plantVarietyId = " + id + ") as fred from (values(99))";
          break;
        case MSSQLServer:
          queryString = "select CASE WHEN EXISTS (select 1 from reminder where plantVarietyId = " + id + ") THEN 1 ELSE 0 END as fred";
          break;
        default:
          LOGGER.error("canDelete(): no known rdbms");
          throw new GNDBException(new IllegalStateException("PlantVarietyBuilder: canDelete(): no known RDBMS"));
      }
      LOGGER.debug("canDelete(): query: {}", queryString);
      // Reminders referencing the variety are checked next.
      questionResult = queryStatement.executeQuery(queryString);
      questionResult.next();
      label = "fred";
      inUse = inUse || questionResult.getBoolean(label);
      questionResult.close();
      LOGGER.debug("canDelete(): readValue: {}", inUse);
      if (inUse) {
        return LOGGER.traceExit(methodEntry, false);
      }

      // Check saleitem use
      switch (DBConnection.DB_IN_USE) {
        case MariaDB:
        case MySQL:
          queryString = "select exists (select 1 from saleitem where plantVarietyId = " + id + ") as fred";
          break;
        case hsqldb:
          queryString = "select exists (select 1 from saleitem where plantVarietyId = " + id + ") as fred from (values(99))";
          break;
        case MSSQLServer:
          queryString = "select CASE WHEN EXISTS (select 1 from saleitem where plantVarietyId = " + id + ") THEN 1 ELSE 0 END as fred";
          break;
        default:
          LOGGER.error("canDelete(): no known rdbms");
          throw new GNDBException(new IllegalStateException("PlantVarietyBuilder: canDelete(): no known RDBMS"));
      }
      LOGGER.debug("canDelete(): query: {}", queryString);
      // Sale items referencing the variety are checked next.
      questionResult = queryStatement.executeQuery(queryString);
      questionResult.next();
      label = "fred";
      inUse = inUse || questionResult.getBoolean(label);
      questionResult.close();
      LOGGER.debug("canDelete(): readValue: {}", inUse);
      if (inUse) {
        return LOGGER.traceExit(methodEntry, false);
      }

      // Check todolist use
      switch (DBConnection.DB_IN_USE) {
        case MariaDB:
        case MySQL:
          queryString = "select exists (select 1 from todolist where plantVarietyId = " + id + ") as fred";
          break;
        case hsqldb:
          queryString = "select exists (select 1 from todolist where plantVarietyId = " + id + ") as fred from (values(99))";
          break;
        case MSSQLServer:
          queryString = "select CASE WHEN EXISTS (select 1 from todolist where plantVarietyId = " + id + ") THEN 1 ELSE 0 END as fred";
          break;
        default:
          LOGGER.error("canDelete(): no known rdbms");
          throw new GNDBException(new IllegalStateException("PlantVarietyBuilder: canDelete(): no known RDBMS"));
      }
      LOGGER.debug("canDelete(): query: {}", queryString);
      // To-do list entries referencing the variety are checked next.
      questionResult = queryStatement.executeQuery(queryString);
      questionResult.next();
      label = "fred";
      inUse = inUse || questionResult.getBoolean(label);
      questionResult.close();
      LOGGER.debug("canDelete(): readValue: {}", inUse);
      if (inUse) {
        return LOGGER.traceExit(methodEntry, false);
      }

      // Check reviewreferences use
      switch (DBConnection.DB_IN_USE) {
        case MariaDB:
        case MySQL:
          queryString = "select exists (select 1 from reviewreferences where plantVarietyId = " + id + ") as fred";
          break;
        case hsqldb:
          queryString = "select exists (select 1 from reviewreferences where plantVarietyId = " + id + ") as fred from (values(99))";
          break;
        case MSSQLServer:
          queryString = "select CASE WHEN EXISTS (select 1 from reviewreferences where plantVarietyId = " + id + ") THEN 1 ELSE 0 END as fred";
          break;
        default:
          LOGGER.error("canDelete(): no known rdbms");
          throw new GNDBException(new IllegalStateException("PlantVarietyBuilder: canDelete(): no known RDBMS"));
      }
      LOGGER.debug("canDelete(): query: {}", queryString);
      // Review references are checked next.
      questionResult = queryStatement.executeQuery(queryString);
      questionResult.next();
      label = "fred";
      inUse = inUse || questionResult.getBoolean(label);
      questionResult.close();
      LOGGER.debug("canDelete(): readValue: {}", inUse);
      if (inUse) {
        return LOGGER.traceExit(methodEntry, false);
      }

      // Check croppingactual use
      switch (DBConnection.DB_IN_USE) {
        case MariaDB:
        case MySQL:
          queryString = "select exists (select 1 from croppingactual where plantVarietyId = " + id + ") as fred"; 
          break;
        case hsqldb:
          queryString = "select exists (select 1 from croppingactual where plantVarietyId = " + id + ") as fred from (values(99))";
          break;
        case MSSQLServer:
          queryString = "select CASE WHEN EXISTS (select 1 from croppingactual where plantVarietyId = " + id + ") THEN 1 ELSE 0 END as fred";
          break;
        default:
          LOGGER.error("canDelete(): no known rdbms");
          throw new GNDBException(new IllegalStateException("PlantSpeciesBuilder: canDelete(): no known RDBMS"));
      }
      LOGGER.debug("canDelete(): query: {}", queryString);
      // Croppingactual rows are the last table checked.
      questionResult = queryStatement.executeQuery(queryString);
      questionResult.next();
      label = "fred";
      inUse = inUse || questionResult.getBoolean(label);
      questionResult.close();
      LOGGER.debug("canDelete(): readValue: {}", inUse);
      if (inUse) {
        return LOGGER.traceExit(methodEntry, false);
      }
      queryStatement.close();
    } catch (SQLException se) {
      LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", se.getErrorCode(), se.getSQLState(), se.getMessage());
      throw new GNDBException(se, se.getErrorCode(), se.getSQLState());
    }
    // if no references were found, can delete
    return LOGGER.traceExit(methodEntry, !inUse);
  }

  @Override
  public void delete() throws GNDBException {
    EntryMessage methodEntry = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
    if (newInstance) {
      return;
    }
    if (!canDelete()) {
      return;
    }
    int rows = 0;
    // The row is addressed by its integer key, which is appended directly to the SQL text.
    String query = "delete from plantvariety where plantVarietyId = " + id;
    LOGGER.debug("delete(): query: {}", query);
    try (Connection dbConn = DBConnection.getConnection();
            Statement queryStatement = dbConn.createStatement();) {

      rows = queryStatement.executeUpdate(query);
      LOGGER.debug("delete(): result: {}", rows);
      // Comments are removed only when the variety row actually went. They are matched on this id
      // and the owner type 'PV'.
      if (rows > 0) {
        // delete any comments
        String commentQuery = "delete from comment where ownerId = " + id + " and ownerType = 'PV'";
        int rowCount = queryStatement.executeUpdate(commentQuery);
        LOGGER.debug("delete() comments: result: {}", rowCount);
      }
      queryStatement.close();
    } catch (SQLException se) {
      LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", se.getErrorCode(), se.getSQLState(), se.getMessage());
      throw new GNDBException(se, se.getErrorCode(), se.getSQLState());
    }
    // oldInstance is non-null here, because the constructor path that sets newInstance to false
    // and save() both assign it. The by-species map is cleaned only if that species is cached, but the
    // species itself is assumed to be in cachePlantSpecies.
    if (rows > 0) {
      // if be here, deleted something
      oldInstance.flagDeleted();
      // remove from cache
      MySQLCache.cachePlantVariety.remove(id);
      // also from plantSpecies varieties map
      int plantSpeciesId = oldInstance.getPlantSpecies().getKey();
      if (MySQLCache.cacheVarietyBySpecies.containsKey(plantSpeciesId)) {
        Map<Integer, IPlantVariety> varietyMap = MySQLCache.cacheVarietyBySpecies.get(plantSpeciesId);
        varietyMap.remove(oldInstance.getKey());
      }
      // The parent species is told that the variety was removed, using the deleted object itself.
      IPlantSpecies currentSpecies = MySQLCache.cachePlantSpecies.get(oldInstance.getPlantSpecies().getKey());
      currentSpecies.flagChildDeleted(oldInstance);
    }
    // Clearing oldInstance drops the builder's reference to the deleted object.
    oldInstance = null;
    LOGGER.traceExit(methodEntry);
  }

  /**
   * Builds an UPDATE statement with one "column = ?" for each raised flag, in a fixed order, then
   * binds the values in that same order. For example, if only commonName and hardiness changed on
   * row 42, the statement is "update plantvariety set commonName = ?, hardiness = ? where
   * plantVarietyId = 42", with parameters 1 and 2.
   */
  private void doUpdate() throws GNDBException {
    EntryMessage methodEntry = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);
    // These guards let save() call the method without repeating its checks. An insert is handled
    // elsewhere, and an update with no changed columns is skipped.
    if (newInstance) {
      return;
    }
    if (!somethingChanged) {
      return;
    }
    int param = 1; // used to command parameters in sequence without having to keep editing numbers
    StringBuilder queryBuilder = new StringBuilder();
    queryBuilder.append("update plantvariety set ");
    if (changedPlantSpeciesId) {
      queryBuilder
              .append("plantSpeciesId")
              .append(" = ?")
              .append(", ");
    }
    if (changedCommonName) {
      queryBuilder
              .append("commonName")
              .append(" = ?")
              .append(", ");
    }
    if (changedLatinName) {
      queryBuilder
              .append("latinName")
              .append(" = ?")
              .append(", ");
    }
    if (changedSynonymSet) {
      queryBuilder
              .append("synonymSet")
              .append(" = ?")
              .append(", ");
    }
    if (changedDescription) {
      queryBuilder
              .append("description")
              .append(" = ?")
              .append(", ");
    }
    if (changedUtility) {
      queryBuilder
              .append("utility")
              .append(" = ?")
              .append(", ");
    }
    if (changedHardiness) {
      queryBuilder
              .append("hardiness")
              .append(" = ?")
              .append(", ");
    }
    if (changedLifeType) {
      queryBuilder
              .append("lifeType")
              .append(" = ?")
              .append(", ");
    }
    if (changedPlantType) {
      queryBuilder
              .append("plantType")
              .append(" = ?")
              .append(", ");
    }
    // Strips the trailing ", ". This needs at least one column flag, which holds because every
    // setter that sets somethingChanged also raises its own column flag.
    queryBuilder.delete(queryBuilder.length() - ", ".length(), queryBuilder.length());
    queryBuilder.append(" where plantVarietyId = ").append(id);
    LOGGER.debug("doUpdate(): query={} ", queryBuilder.toString());
    try (Connection dbConn = DBConnection.getConnection();
            PreparedStatement queryStatement = dbConn.prepareStatement(queryBuilder.toString())) {

      // The binding order must mirror the order of the SET clauses above. Adding a column to one
      // list without the other would shift every later parameter.
      param = 1;
      if (changedPlantSpeciesId) {
        LOGGER.debug("doUpdate(): param {}={}", param, plantSpeciesId);
        queryStatement.setInt(param++, plantSpeciesId);
      }
      if (changedCommonName) {
        LOGGER.debug("doUpdate(): param {}={}", param, commonName);
        queryStatement.setString(param++, commonName);
      }
      if (changedLatinName) {
        // A null field is bound as SQL NULL of type VARCHAR, which clears the column. A changed
        // but unset optional field therefore erases the stored value.
        if (latinName == null) {
          LOGGER.debug("doUpdate(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("doUpdate(): param {}={}", param, latinName);
          queryStatement.setString(param++, latinName);
        }
      }
      if (changedSynonymSet) {
        if (synonymSet == null) {
          LOGGER.debug("doUpdate(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("doUpdate(): param {}={}", param, synonymSet);
          queryStatement.setString(param++, synonymSet);
        }
      }
      if (changedDescription) {
        if (description == null) {
          LOGGER.debug("doUpdate(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("doUpdate(): param {}={}", param, description);
          queryStatement.setString(param++, description);
        }
      }
      if (changedUtility) {
        if (utility == null) {
          LOGGER.debug("doUpdate(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("doUpdate(): param {}={}", param, utility);
          queryStatement.setString(param++, utility);
        }
      }
      if (changedHardiness) {
        if (hardiness == null) {
          LOGGER.debug("doUpdate(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("doUpdate(): param {}={}", param, hardiness);
          queryStatement.setString(param++, hardiness);
        }
      }
      if (changedLifeType) {
        if (lifeType == null) {
          LOGGER.debug("doUpdate(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("doUpdate(): param {}={}", param, lifeType);
          queryStatement.setString(param++, lifeType);
        }
      }
      if (changedPlantType) {
        if (plantType == null) {
          LOGGER.debug("doUpdate(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("doUpdate(): param {}={}", param, plantType);
          queryStatement.setString(param++, plantType);
        }
      }
      queryStatement.executeUpdate();
    } catch (SQLException se) {
      LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", se.getErrorCode(), se.getSQLState(), se.getMessage());
      throw new GNDBException(se, se.getErrorCode(), se.getSQLState());
    }
    LOGGER.traceExit(methodEntry);
  }

  /**
   * Builds an INSERT statement in which plantSpeciesId and commonName are always present and the
   * optional columns appear only when their flags are raised. The generated key then becomes
   * this.id.
   */
  private void doInsert() throws GNDBException {
    EntryMessage methodEntry = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
    if (!newInstance) {
      return;
    }
    // The changed-flag checks below also require the species to have been set through a setter or
    // the constructor, and the common name through its setter.
    if (!canSave()) {
      // The failure is reported as an unchecked IllegalStateException, not a GNDBException, so
      // callers should check canSave() first.
      throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
    }
    int param = 1; // used to command parameters in sequence without having to keep editing numbers
    if (!changedPlantSpeciesId) {
      throw LOGGER.throwing(Level.ERROR, new IllegalStateException("PlantVarietyBuilder: doInsert(): plantSpeciesId unspecified"));
    }
    if (!changedCommonName) {
      throw LOGGER.throwing(Level.ERROR, new IllegalStateException("PlantVarietyBuilder: doInsert(): commonName unspecified"));
    }

    // For example, with species 7, the name "Early Red" and only hardiness set, the statement is
    // "insert into plantvariety (plantSpeciesId, commonName, hardiness) values (?, ?, ?)". Columns
    // that are not named take whatever default the table defines.
    StringBuilder queryBuilder = new StringBuilder("insert into plantvariety (");
    queryBuilder.append("plantSpeciesId").append(", ");
    queryBuilder.append("commonName").append(", ");
    if (changedLatinName) {
      queryBuilder.append("latinName").append(", ");
    }
    if (changedSynonymSet) {
      queryBuilder.append("synonymSet").append(", ");
    }
    if (changedDescription) {
      queryBuilder.append("description").append(", ");
    }
    if (changedUtility) {
      queryBuilder.append("utility").append(", ");
    }
    if (changedHardiness) {
      queryBuilder.append("hardiness").append(", ");
    }
    if (changedLifeType) {
      queryBuilder.append("lifeType").append(", ");
    }
    if (changedPlantType) {
      queryBuilder.append("plantType").append(", ");
    }
    // The final ", " of the column list is replaced by the text that opens the values list, so the
    // two lists join without a stray comma.
    queryBuilder.replace(queryBuilder.length() - ", ".length(), queryBuilder.length(), ") values (");
    queryBuilder.append("?").append(", ");
    queryBuilder.append("?").append(", ");
    if (changedLatinName) {
      queryBuilder.append("?").append(", ");
    }
    if (changedSynonymSet) {
      queryBuilder.append("?").append(", ");
    }
    if (changedDescription) {
      queryBuilder.append("?").append(", ");
    }
    if (changedUtility) {
      queryBuilder.append("?").append(", ");
    }
    if (changedHardiness) {
      queryBuilder.append("?").append(", ");
    }
    if (changedLifeType) {
      queryBuilder.append("?").append(", ");
    }
    if (changedPlantType) {
      queryBuilder.append("?").append(", ");
    }
    // The trailing ", " after the last placeholder becomes the closing parenthesis. Placeholder
    // count equals column count, because both lists test the same flags in the same order.
    queryBuilder.replace(queryBuilder.length() - ", ".length(), queryBuilder.length(), ")");
    LOGGER.debug("doInsert(): query={}", queryBuilder.toString());
    try (Connection dbConn = DBConnection.getConnection();
            PreparedStatement queryStatement = dbConn.prepareStatement(queryBuilder.toString(), PreparedStatement.RETURN_GENERATED_KEYS)) {

      param = 1;
      LOGGER.debug("doInsert(): param {}={}", param, plantSpeciesId);
      // Parameters 1 and 2 are always the species and the common name, matching the two fixed
      // columns at the head of the column list.
      queryStatement.setInt(param++, plantSpeciesId);
      LOGGER.debug("doInsert(): param {}={}", param, commonName);
      queryStatement.setString(param++, commonName);
      if (changedLatinName) {
        if (latinName == null) {
          LOGGER.debug("doInsert(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("doInsert(): param {}={}", param, latinName);
          queryStatement.setString(param++, latinName);
        }
      }
      if (changedSynonymSet) {
        if (synonymSet == null) {
          LOGGER.debug("doInsert(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("doInsert(): param {}={}", param, synonymSet);
          queryStatement.setString(param++, synonymSet);
        }
      }
      if (changedDescription) {
        if (description == null) {
          LOGGER.debug("doInsert(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("doInsert(): param {}={}", param, description);
          queryStatement.setString(param++, description);
        }
      }
      if (changedUtility) {
        if (utility == null) {
          LOGGER.debug("doInsert(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("doInsert(): param {}={}", param, utility);
          queryStatement.setString(param++, utility);
        }
      }
      if (changedHardiness) {
        if (hardiness == null) {
          LOGGER.debug("doInsert(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("doInsert(): param {}={}", param, hardiness);
          queryStatement.setString(param++, hardiness);
        }
      }
      if (changedLifeType) {
        if (lifeType == null) {
          LOGGER.debug("doInsert(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("doInsert(): param {}={}", param, lifeType);
          queryStatement.setString(param++, lifeType);
        }
      }
      if (changedPlantType) {
        if (plantType == null) {
          LOGGER.debug("doInsert(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("doInsert(): param {}={}", param, plantType);
          queryStatement.setString(param++, plantType);
        }
      }
      queryStatement.executeUpdate();
      ResultSet resultKeys = queryStatement.getGeneratedKeys();
      resultKeys.next();
      // The first generated-key column is taken as the new plantVarietyId. save() relies on it for
      // the comment parent id and the cache lookups.
      int newId = resultKeys.getInt(1);
      LOGGER.debug("doInsert(): newId: {}", newId);
      this.id = newId;

    } catch (SQLException se) {
      LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", se.getErrorCode(), se.getSQLState(), se.getMessage());
      throw new GNDBException(se, se.getErrorCode(), se.getSQLState());
    }
    LOGGER.traceExit(methodEntry);
  }

  /**
   * Restores dumped varieties with their original keys and timestamps in a single prepared INSERT
   * that is reused for every row. An empty list does nothing. An object whose JsonMode or
   * JsonNBClass does not match, or whose id is not positive, aborts the restore with an
   * IllegalArgumentException. Caches are not touched.
   */
  void restoreJsonDump(List<JsonObject> plantVarieties) throws GNDBException {
    LOGGER.traceEntry("restoreJsonDump(list JSON)", new Supplier<?>[0]);
    if (plantVarieties.isEmpty()) {
      return;
    }
    int param = 1; // used to command parameters in sequence without having to keep editing numbers

    StringBuilder queryBuilder = new StringBuilder("insert into plantvariety (");
    queryBuilder.append("plantVarietyId").append(", ");
    queryBuilder.append("plantSpeciesId").append(", ");
    queryBuilder.append("commonName").append(", ");
    queryBuilder.append("latinName").append(", ");
    queryBuilder.append("synonymSet").append(", ");
    queryBuilder.append("description").append(", ");
    queryBuilder.append("utility").append(", ");
    queryBuilder.append("hardiness").append(", ");
    queryBuilder.append("lifeType").append(", ");
    queryBuilder.append("plantType").append(", ");
    queryBuilder.append("lastUpdated").append(", ");
    queryBuilder.append("created").append(") ");
    // HSQLDB needs OVERRIDING SYSTEM VALUE to accept an explicit value for an identity column.
    if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
      queryBuilder.append(" overriding system value ");
    }
    queryBuilder.append(" values (");
    queryBuilder.append("?").append(", ");
    queryBuilder.append("?").append(", ");
    queryBuilder.append("?").append(", ");
    queryBuilder.append("?").append(", ");
    queryBuilder.append("?").append(", ");
    queryBuilder.append("?").append(", ");
    queryBuilder.append("?").append(", ");
    queryBuilder.append("?").append(", ");
    queryBuilder.append("?").append(", ");
    queryBuilder.append("?").append(", ");
    queryBuilder.append("?").append(", ");
    queryBuilder.append("?").append(") ");
    LOGGER.debug("restoreJsonDump(): query={}", queryBuilder.toString());
    try (Connection dbConn = DBConnection.getConnection();
            PreparedStatement queryStatement = dbConn.prepareStatement(queryBuilder.toString())) {
      // Auto-commit is switched off so that rows are committed in batches by the counter below.
      dbConn.setAutoCommit(false);
      int counter = 0;
      // SQL Server rejects explicit identity values unless IDENTITY_INSERT is on for the table.
      if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
        dbConn.createStatement().execute("SET IDENTITY_INSERT plantvariety ON");
      }
      for (JsonObject plantVariety : plantVarieties) {
        // A missing JsonMode or JsonNBClass key defaults to the expected value, so such objects
        // are accepted. Only a present, different value is rejected.
        if (!"DUMP".equals(plantVariety.getString("JsonMode", "DUMP"))) {
          LOGGER.error("PlantVariety DUMP object is not DUMP");
          throw new IllegalArgumentException("PlantVariety DUMP object is not DUMP");
        }
        if (!"PlantVariety".equals(plantVariety.getString("JsonNBClass", "PlantVariety"))) {
          LOGGER.error("PlantVariety DUMP object is not PlantVariety");
          throw new IllegalArgumentException("PlantVariety DUMP object is not PlantVariety");
        }
        param = 1;
        // have to make PlantVariety to set ID
        PlantVariety pvObj = new PlantVariety(plantVariety);
        // The dumped id is required because it is written into plantVarietyId to preserve links
        // from other restored tables.
        if (pvObj.getId() <= 0) {
          throw new IllegalArgumentException("PlantVariety DUMP object does not have an id");
        }
        LOGGER.debug("restoreJsonDump(): param {}={}", param, pvObj.getId());
        queryStatement.setInt(param++, pvObj.getId());
        LOGGER.debug("restoreJsonDump(): param {}={}", param, pvObj.getPlantSpeciesId());
        queryStatement.setInt(param++, pvObj.getPlantSpeciesId());
        LOGGER.debug("restoreJsonDump(): param {}={}", param, pvObj.getCommonName());
        queryStatement.setString(param++, pvObj.getCommonName());
        // An empty optional value is written as SQL NULL, so the dump's absent fields stay absent
        // after the restore.
        if (pvObj.getLatinName().isEmpty()) {
          LOGGER.debug("restoreJsonDump(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("restoreJsonDump(): param {}={}", param, pvObj.getLatinName().get());
          queryStatement.setString(param++, pvObj.getLatinName().get());
        }
        if (pvObj.getSynonymSet().isEmpty()) {
          LOGGER.debug("restoreJsonDump(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("restoreJsonDump(): param {}={}", param, pvObj.getSynonymSet().get());
          queryStatement.setString(param++, pvObj.getSynonymSet().get());
        }
        if (pvObj.getDescription().isEmpty()) {
          LOGGER.debug("restoreJsonDump(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("restoreJsonDump(): param {}={}", param, pvObj.getDescription().get());
          queryStatement.setString(param++, pvObj.getDescription().get());
        }
        if (pvObj.getUtility().isEmpty()) {
          LOGGER.debug("restoreJsonDump(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("restoreJsonDump(): param {}={}", param, pvObj.getUtility().get());
          queryStatement.setString(param++, pvObj.getUtility().get());
        }
        if (pvObj.getHardiness().isEmpty()) {
          LOGGER.debug("restoreJsonDump(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("restoreJsonDump(): param {}={}", param, pvObj.getHardiness().get());
          queryStatement.setString(param++, pvObj.getHardiness().get());
        }
        if (pvObj.getLifeType().isEmpty()) {
          LOGGER.debug("restoreJsonDump(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("restoreJsonDump(): param {}={}", param, pvObj.getLifeType().get());
          queryStatement.setString(param++, pvObj.getLifeType().get());
        }
        if (pvObj.getPlantType().isEmpty()) {
          LOGGER.debug("restoreJsonDump(): param {} null", param);
          queryStatement.setNull(param++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("restoreJsonDump(): param {}={}", param, pvObj.getPlantType().get());
          queryStatement.setString(param++, pvObj.getPlantType().get());
        }
        LOGGER.debug("restoreJsonDump(): param {}={}", param, pvObj.getLastUpdated());
        // lastUpdated and created are copied from the dump, not generated, so the restored row
        // keeps its original times.
        queryStatement.setTimestamp(param++, Timestamp.valueOf(pvObj.getLastUpdated()));
        LOGGER.debug("restoreJsonDump(): param {}={}", param, pvObj.getCreated());
        queryStatement.setTimestamp(param++, Timestamp.valueOf(pvObj.getCreated()));
        queryStatement.executeUpdate();
        if (!pvObj.getComments().isEmpty()) {
          // SQL Server allows IDENTITY_INSERT on only one table per session at a time, so it is
          // switched off for plantvariety while the comments are written, then switched back on.
          if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
            dbConn.createStatement().execute("SET IDENTITY_INSERT plantvariety OFF");
          }
          // The comments are inserted on the same connection, so they fall into the same
          // uncommitted batch as their variety.
          new CommentBuilder(NotebookEntryType.PLANTVARIETY, pvObj.getId()).doJsonInsert(pvObj.getComments(), dbConn);
          if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
            dbConn.createStatement().execute("SET IDENTITY_INSERT plantvariety ON");
          }
        }
        counter++;
        // The counter is tested after each row, so a commit happens after every 51 rows. For
        // example, 120 rows are committed as 51, then 51, then 18 by the final commit.
        if (counter > 50) {
          dbConn.commit();
          counter = 0;
        }
      }
      // Commits the last partial batch. It also covers lists shorter than 52 rows, which never
      // reach the in-loop commit.
      dbConn.commit();
      // Identity insertion is switched off again so the session is left in its normal state.
      if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
        dbConn.createStatement().execute("SET IDENTITY_INSERT plantvariety OFF");
      }
    } catch (SQLException se) {
      LOGGER.error("restoreJsonDump(): SQLException: errorCode: {}, SQLstate: {}, message: {}", se.getErrorCode(), se.getSQLState(), se.getMessage());
      throw new GNDBException(se, se.getErrorCode(), se.getSQLState());
    }
  }

  @Override
  public boolean hasAncestor() throws GNDBException {
    return false;
  }

  @Override
  public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
    return StoryLineTree.emptyTree();
  }

  @Override
  public IPlantVarietyBuilder ancestor(IPurchaseItem ancestor) throws GNDBException {
    return this;
  }

  @Override
  public IPlantVarietyBuilder ancestor(IGroundwork ancestor) throws GNDBException {
    return this;
  }

  @Override
  public IPlantVarietyBuilder ancestor(IAfflictionEvent ancestor) throws GNDBException {
    return this;
  }

  @Override
  public IPlantVarietyBuilder ancestor(IHusbandry ancestor) throws GNDBException {
    return this;
  }

  @Override
  public IPlantVarietyBuilder ancestor(ISaleItem ancestor) throws GNDBException {
    return this;
  }

  @Override
  public boolean hasDescendant() throws GNDBException {
    return false;
  }

  @Override
  public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException {
    return StoryLineTree.emptyTree();
  }

  @Override
  public boolean addDescendant(IPurchaseItem descendant) throws GNDBException {
    return false;
  }

  @Override
  public boolean addDescendant(IGroundwork descendant) throws GNDBException {
    return false;
  }

  @Override
  public boolean addDescendant(IAfflictionEvent descendant) throws GNDBException {
    return false;
  }

  @Override
  public boolean addDescendant(IHusbandry descendant) throws GNDBException {
    return false;
  }

  @Override
  public boolean addDescendant(ISaleItem descendant) throws GNDBException {
    return false;
  }
}
