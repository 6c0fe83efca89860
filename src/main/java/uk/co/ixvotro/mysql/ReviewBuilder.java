/*
 * Collects edits to one review, either a new one or a copy of an existing one, and writes them to
 * the review table. Each field setter records a change only when the value really differs, setting
 * a per-field flag plus somethingChanged. Comment edits go to a DBCommentHandler whose own changed
 * state is copied into changedComments after every call. save() fills default cover dates from the
 * year, then inserts or updates only the changed columns, saves comments under the review id,
 * drops the cached entry and refetches it so the result comes from MySQLCache. delete() removes
 * the row and its 'RW' comments, and restoreJsonDump bulk-inserts dumped reviews with their own
 * ids.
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
import uk.co.ixvotro.spi.IReview;
import uk.co.ixvotro.spi.IReviewBuilder;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * Builder for a single review; callers chain the setters and comment methods, then call save() or
 * delete() on the same instance.
 */
final class ReviewBuilder implements IReviewBuilder {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * The review being edited; it is told when it is replaced by a saved copy or deleted, and after
   * save() it becomes that saved copy.
   */
  private IReview oldInstance = null;

  /**
   * True when the builder was created without a keyed review; it makes save() insert rather than
   * update and makes canDelete() return false.
   */
  private boolean newInstance;

  /**
   * Stays -1 for a new review until doInsert() stores the generated key; update, delete, comment
   * saving and the cache lookup all use this value.
   */
  private int id;
  private LocalDate date;
  // the date could be set to the current date initially, detect if its been changed
  private boolean changedDate = false;
  /**
   * Each changedX flag picks the columns doUpdate() writes and the optional columns doInsert()
   * names, so they must be reset together after a save.
   */
  private Year yearInReview;
  private boolean changedYearInReview = false;
  private LocalDate coverFrom;
  private boolean changedCoverFrom = false;
  private LocalDate coverTo;
  private boolean changedCoverTo = false;
  private String title;
  private boolean changedTitle = false;
  private String description;
  private boolean changedDescription = false;

  /**
   * Copied from the edited review only; neither insert nor update writes them, so the database
   * supplies them for normal saves.
   */
  private LocalDateTime lastUpdated;
  private LocalDateTime created;

  /**
   * Set by any field setter that changes a value and read by needSave() and save(); comment
   * changes are tracked separately in changedComments.
   */
  private boolean somethingChanged = false;

  private boolean changedComments = false;

  /**
   * Built with the parent id for an existing review and without one for a new review; save() sets
   * the parent id before saving comments.
   */
  private DBCommentHandler commentHandler;

  /**
   * Starts a new review, exactly as passing null to the other constructor.
   */
  ReviewBuilder(){
    this(null);
  }

  /**
   * A null review or one without a key gives a new review dated today for the current year;
   * otherwise every field is copied, read directly from a Review or through the interface for
   * other implementations.
   */
  ReviewBuilder(final IReview oldVal) {
    LOGGER.traceEntry("constructor(): oldVal={}", oldVal);
    if (oldVal == null || oldVal.getKey() == null) {
      newInstance = true;
      oldInstance = null;
      id = -1;
      // These defaults do not set changedDate or somethingChanged, but canSave() still checks a
      // new review because it is always inserted.
      date = LocalDate.now();
      yearInReview = Year.now();
      commentHandler = new DBCommentHandler(NotebookEntryType.REVIEW);
    } else {
      newInstance = false;
      oldInstance = oldVal;
      if (oldVal instanceof Review) {
        Review old = (Review) oldVal;
        id = old.getId();
        date = old.getDate();
        yearInReview = old.getYearInReview();
        coverFrom = old.getCoverFrom().orElse(null);
        coverTo = old.getCoverTo().orElse(null);
        title = old.getTitle();
        description = old.getDescription().orElse(null);
        lastUpdated = old.getLastUpdated();
        created = old.getCreated();
      } else {
        Integer key = oldVal.getKey();
        if (key == null) return;
        id = key;
        date = oldVal.getDate();
        yearInReview = oldVal.getYearInReview();
        coverFrom = oldVal.getCoverFrom().orElse(null);
        coverTo = oldVal.getCoverTo().orElse(null);
        title = oldVal.getTitle();
        description = oldVal.getDescription().orElse(null);
        lastUpdated = oldVal.getLastUpdated();
        created = oldVal.getCreated();
      }
      commentHandler = new DBCommentHandler(NotebookEntryType.REVIEW, id);
      LOGGER.traceExit();
    }
  }

  @Override
  public IReviewBuilder date(final LocalDate d) {
    LOGGER.traceEntry("date(): oldVal={}, newVal={}", date, d);
    if (d == null) return this;
    if (d.equals(date)) return this;
    date = d;
    changedDate = true;
    somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }

  @Override
  public IReviewBuilder yearInReview(final Year y) {
    LOGGER.traceEntry("yearInReview(): oldVal={}, newVal={}", yearInReview, y);
    if (y == null) return this;
    if (y.equals(yearInReview)) return this;
    yearInReview = y;
    changedYearInReview = true;
    somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }

  @Override
  public IReviewBuilder coverFrom(final LocalDate cf) {
    LOGGER.traceEntry("coverFrom(): oldVal={}, newVal={}", coverFrom, cf);
    if (cf == null && coverFrom == null) return this;
    if (cf != null && cf.equals(coverFrom)) return this;
    coverFrom = cf;
    changedCoverFrom = true;
    somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }

  @Override
  public IReviewBuilder coverTo(final LocalDate ct) {
    LOGGER.traceEntry("coverTo(): oldVal={}, newVal={}", coverTo, ct);
    if (ct == null && coverTo == null) return this;
    if (ct != null && ct.equals(coverTo)) return this;
    coverTo = ct;
    changedCoverTo = true;
    somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }

  @Override
  public IReviewBuilder title(final String t) {
    LOGGER.traceEntry("title(): oldVal={}, newVal={}", title, t);
    if (t == null) return this;
    if (t.equals(title)) return this;
    title = t;
    changedTitle = true;
    somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }

  @Override
  public IReviewBuilder description(final String d) {
    LOGGER.traceEntry("description(): oldVal={}, newVal={}", description, d);
    if (d == null && description == null) return this;
    if (d != null && d.equals(description)) return this;
    description = d;
    changedDescription = true;
    somethingChanged = true;
    LOGGER.traceExit();
    return this;
  }

  @Override
  public IReviewBuilder addComment(final String... comment) {
    LOGGER.traceEntry("addComment[array]()");
    commentHandler.addComment(comment);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit();
    return this;
  }

  @Override
  public IReviewBuilder addComment(final List<String> comment) {
    LOGGER.traceEntry("addComment[array]()");
    commentHandler.addComment(comment);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit();
    return this;
  }

  /**
   * Package-private variant that deletes comments by their keys; like the others, it copies the
   * handler's changed state afterwards.
   */
  IReviewBuilder deleteComment(final int... keys) {
    EntryMessage message = LOGGER.traceEntry("deleteComment()");
    commentHandler.deleteComment(keys);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit(message);
    return this;
  }

  @Override
  public IReviewBuilder deleteComment(final IComment... comment) {
    EntryMessage message = LOGGER.traceEntry("deleteComment()");
    commentHandler.deleteComment(comment);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit(message);
    return this;
  }

  @Override
  public IReviewBuilder deleteComment(final List<IComment> comment) {
    EntryMessage message = LOGGER.traceEntry("deleteComment()");
    commentHandler.deleteComment(comment);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit(message);
    return this;
  }

  @Override
  public IReviewBuilder changeComment(final IComment comment, final String newVal) {
    EntryMessage message = LOGGER.traceEntry("changeComment()");
    commentHandler.changeComment(comment, newVal);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit(message);
    return this;
  }

  @Override
  public IReviewBuilder changeComment(final IComment comment, final LocalDate newVal) {
    EntryMessage message = LOGGER.traceEntry("changeComment()");
    commentHandler.changeComment(comment, newVal);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit(message);
    return this;
  }

  @Override
  public IReviewBuilder changeComment(final IComment comment, final LocalDate newDate, final String newText) {
    EntryMessage message = LOGGER.traceEntry("changeComment()");
    commentHandler.changeComment(comment, newDate, newText);
    changedComments = commentHandler.isChangedComments();
    LOGGER.traceExit(message);
    return this;
  }

  @Override
  public boolean needSave() {
    LOGGER.debug("needSave: somethingChanged : {}, changedComments: {}", somethingChanged, changedComments);
    return somethingChanged || changedComments;
  }

  @Override
  public boolean canSave() {
    LOGGER.traceEntry("canSave(): newInstance={}", newInstance);

    // With nothing to save on an existing review, saving is harmless, so this returns true even if
    // required fields are unset. A new review is always inserted, so it is always checked.
    if (!this.needSave() && !newInstance) return true;

    // LocalDate.MAX and LocalDate.MIN, matched by reference to those constants, count as not set.
    if (date == null || date == LocalDate.MAX || date == LocalDate.MIN) {
      LOGGER.debug("date not set");
      return false;
    }
    if (title == null || title.isBlank()) return false;
    // Year.MAX_VALUE and Year.MIN_VALUE are treated here as "not set".
    if (yearInReview == null || yearInReview.getValue() == Year.MAX_VALUE || yearInReview.getValue() == Year.MIN_VALUE) {
      LOGGER.debug("Year in Review not set");
      return false;
    }
    return true;
  }

  @Override
  public IReview save() throws GNDBException {
    EntryMessage message = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}",
        somethingChanged, newInstance, changedComments);
    if (coverFrom == null) this.coverFrom(yearInReview.atDay(1));
    if (coverTo == null) this.coverTo(yearInReview.atDay(yearInReview.length()));
    // With no change on an existing review, no SQL runs and the cached review for this id is
    // returned.
    if (!somethingChanged && !newInstance && !changedComments) {
      LOGGER.traceExit("nothing changed");
      return MySQLCache.cacheReview.get(id);
    }

    // doInsert() runs canSave() and throws IllegalStateException when required fields are missing;
    // an existing review is only updated when a field changed, not for comment-only edits.
    if (newInstance) {
      this.doInsert();
    } else {
      if (somethingChanged) {
        this.doUpdate();
      }
    }
    // Comments are saved after the insert so a new review's generated id is available as their
    // parent id.
    if (changedComments) {
      commentHandler.setParentId(id);
      commentHandler.save();
    }

    // The stale cached copy is dropped so that the fetch below reloads the row, including
    // database-set timestamps.
    if (!newInstance && (somethingChanged || changedComments)) {
      MySQLCache.cacheReview.remove(Integer.valueOf(id));
    }

    // The fetch by id is relied on to place the fresh row in MySQLCache, which is then read as the
    // result.
    new ReviewLister().id(id).fetch();
    IReview res = MySQLCache.cacheReview.get(Integer.valueOf(id));

    // The previous instance is told about its replacement, then the saved instance takes its
    // place, so a second save() or a delete() notifies the saved one instead.
    if (oldInstance != null) oldInstance.flagReplaced(res);

    // All flags are cleared, so a second save() with no further edits takes the early
    // cached-return path.
    oldInstance = res;
    newInstance = false;
    somethingChanged = false;
    changedComments = false;
    changedDate = false;
    changedYearInReview = false;
    changedCoverFrom = false;
    changedCoverTo = false;
    changedTitle = false;
    changedDescription = false;
    LOGGER.traceExit(message);
    return res;
  }

  @Override
  public boolean canDelete() throws GNDBException {
    EntryMessage message = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);
    return LOGGER.traceExit(message, !newInstance);
  }

  @Override
  public void delete() throws GNDBException {
    EntryMessage message = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
    if (newInstance) return;
    if (!canDelete()) return;

    int res = 0;

    String query = "delete from review where reviewId = " + id;
    LOGGER.debug("delete(): query: {}", query);
    try (Connection conn = DBConnection.getConnection();
        Statement st = conn.createStatement()) {
      res = st.executeUpdate(query);
      LOGGER.debug("delete(): result: {}", res);
      if (res > 0) {
        // also delete the comments for this entry
        query = "delete from comment where ownerId = " + id + " and ownerType = 'RW'";
        int resComments = st.executeUpdate(query);
        LOGGER.debug("delete() comments: result: {}", resComments);
      }
      st.close();
    } catch (SQLException e) {
      LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
      throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
    }

    if (res > 0) {
      oldInstance.flagDeleted();
      MySQLCache.cacheReview.remove(Integer.valueOf(id));
    }
    // Cleared whether or not a row was removed, so this builder notifies no instance after a
    // delete.
    oldInstance = null;
    LOGGER.traceExit(message);
  }

  /**
   * Builds an update with only the flagged columns and binds parameters in the same flag order, so
   * the two sequences must stay aligned. For example, with only title and description changed the
   * query becomes "update review set title = ?, description = ? where reviewId = 7".
   */
  private void doUpdate() throws GNDBException {
    EntryMessage message = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);
    if (newInstance) return;
    if (!somethingChanged) return;

    // only the changed columns are updated
    StringBuilder query = new StringBuilder("update review set ");
    if (changedDate) query.append("date = ?, ");
    if (changedYearInReview) query.append("yearInReview = ?, ");
    if (changedCoverFrom) query.append("coverFrom = ?, ");
    if (changedCoverTo) query.append("coverTo = ?, ");
    if (changedTitle) query.append("title = ?, ");
    if (changedDescription) query.append("description = ?, ");

    // Removes the trailing ", " left by the last appended column; somethingChanged guarantees at
    // least one column was added.
    query.delete(query.length() - 2, query.length());
    query.append(" where reviewId = ").append(id);

    LOGGER.debug("doUpdate(): query={} ", query.toString());

    int i = 1;
    try (Connection conn = DBConnection.getConnection();
        PreparedStatement ps = conn.prepareStatement(query.toString());) {
      if (changedDate) {
        LOGGER.debug("doUpdate(): param {}={}", i, date);
        ps.setDate(i++, Date.valueOf(date), Calendar.getInstance());
      }
      if (changedYearInReview) {
        LOGGER.debug("doUpdate(): param {}={}", i, Date.valueOf(yearInReview.atDay(1)));
        // On MySQL and MariaDB the year is bound as its text, for example "2024"; other databases
        // get a date on the first day, 2024-01-01.
        if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MySQL || DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MariaDB) {
          ps.setString(i++, yearInReview.toString());
        } else {
          ps.setDate(i++, Date.valueOf(yearInReview.atDay(1)), Calendar.getInstance());
        }
      }
      if (changedCoverFrom) {
        if (coverFrom == null) {
          LOGGER.debug("doUpdate(): param {} null", i);
          ps.setNull(i++, java.sql.Types.DATE);
        } else {
          LOGGER.debug("doUpdate(): param {}={}", i, Date.valueOf(coverFrom));
          ps.setDate(i++, Date.valueOf(coverFrom), Calendar.getInstance());
        }
      }
      if (changedCoverTo) {
        if (coverTo == null) {
          LOGGER.debug("doUpdate(): param {} null", i);
          ps.setNull(i++, java.sql.Types.DATE);
        } else {
          LOGGER.debug("doUpdate(): param {}={}", i, Date.valueOf(coverTo));
          ps.setDate(i++, Date.valueOf(coverTo), Calendar.getInstance());
        }
      }
      if (changedTitle) {
        LOGGER.debug("doUpdate(): param {}={}", i, title);
        ps.setString(i++, title);
      }
      if (changedDescription) {
        if (description == null) {
          LOGGER.debug("doUpdate(): param {} null", i);
          ps.setNull(i++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("doUpdate(): param {}={}", i, description);
          ps.setString(i++, description);
        }
      }
      ps.executeUpdate();
    } catch (SQLException e) {
      LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
      throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
    }
    LOGGER.traceExit(message);
  }

  /**
   * Inserts a new review and stores the generated key in id. Date, year and title are always
   * written; cover dates and description only when flagged, so unset columns keep their database
   * defaults.
   */
  private void doInsert() throws GNDBException {
    EntryMessage message = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
    if (!newInstance) return;

    if (!canSave()) {
      throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
    }
    // build the insert
    StringBuilder query = new StringBuilder("insert into review (");
    query.append("date, ");
    query.append("yearInReview, ");
    query.append("title, ");
    if (changedCoverFrom) query.append("coverFrom, ");
    if (changedCoverTo) query.append("coverTo, ");
    if (changedDescription) query.append("description, ");
    // Replaces the last ", " with ")"; after save() defaults the cover dates, a review with no
    // description gives "insert into review (date, yearInReview, title, coverFrom, coverTo) values
    // (?, ?, ?, ?, ?)".
    query.replace(query.length() - 2, query.length(), ")").append(" values (");
    query.append("?, ");
    query.append("?, ");
    query.append("?, ");
    if (changedCoverFrom) query.append("?, ");
    if (changedCoverTo) query.append("?, ");
    if (changedDescription) query.append("?, ");
    query.replace(query.length() - 2, query.length(), ")");

    LOGGER.debug("doInsert(): query={}", query.toString());
    int i = 1;
    try (Connection conn = DBConnection.getConnection();
        PreparedStatement ps = conn.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);) {
      LOGGER.debug("doInsert(): param {}={}", i, Date.valueOf(date));
      ps.setDate(i++, Date.valueOf(date), Calendar.getInstance());
      LOGGER.debug("doInsert(): param {}={}", i, Date.valueOf(yearInReview.atDay(1)));
      // MySQL and MariaDB take the year as an integer here, such as 2024; other databases get the
      // first day of the year as a date.
      if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MySQL || DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MariaDB) {
        ps.setInt(i++, yearInReview.getValue());
      } else {
        ps.setDate(i++, Date.valueOf(yearInReview.atDay(1)), Calendar.getInstance());
      }
      LOGGER.debug("doInsert(): param {}={}", i, title);
      ps.setString(i++, title);
      if (changedCoverFrom) {
        if (coverFrom == null) {
          LOGGER.debug("doInsert(): param {} null", i);
          ps.setNull(i++, java.sql.Types.DATE);
        } else {
          LOGGER.debug("doInsert(): param {}={}", i, Date.valueOf(coverFrom));
          ps.setDate(i++, Date.valueOf(coverFrom), Calendar.getInstance());
        }
      }
      if (changedCoverTo) {
        if (coverTo == null) {
          LOGGER.debug("doInsert(): param {} null", i);
          ps.setNull(i++, java.sql.Types.DATE);
        } else {
          LOGGER.debug("doInsert(): param {}={}", i, Date.valueOf(coverTo));
          ps.setDate(i++, Date.valueOf(coverTo), Calendar.getInstance());
        }
      }
      if (changedDescription) {
        if (description == null) {
          LOGGER.debug("doInsert(): param {} null", i);
          ps.setNull(i++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("doInsert(): param {}={}", i, description);
          ps.setString(i++, description);
        }
      }
      ps.executeUpdate();
      // The first generated key is the new review id; save() then uses it for comments and the
      // cache lookup.
      ResultSet rs = ps.getGeneratedKeys();
      rs.next();
      int newId = rs.getInt(1);
      LOGGER.debug("doInsert(): newId: {}", newId);
      id = newId;
    } catch (SQLException e) {
      LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
      throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
    }
    LOGGER.traceExit(message);
  }

  /**
   * Restores dumped reviews with their original ids, plus their comments, in one connection with
   * manual commits; an empty list returns before any connection is opened.
   */
  void restoreJsonDump(List<JsonObject> entry) throws GNDBException {
    LOGGER.traceEntry("restoreJsonDump(list JSON)");
    if (entry.isEmpty()) return;
    // entry will have a reviewId so need to build the query depending on whether
    // identity insert needs to be specifically set
    String query = "insert into review (";
    query += "reviewId, ";
    query += "date, ";
    query += "yearInReview, ";
    query += "coverFrom, ";
    query += "coverTo, ";
    query += "title, ";
    query += "description, ";
    query += "lastUpdated, ";
    query += "created) ";
    // HSQLDB needs "overriding system value" to accept an explicit value for the identity column
    // reviewId.
    if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
      query += " overriding system value ";
    }

    query += " values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    LOGGER.debug("restoreJsonDump(): query={}", query.toString());
    int i = 1;
    try (Connection conn = DBConnection.getConnection();
        PreparedStatement ps = conn.prepareStatement(query.toString());) {
      // Auto-commit is off so rows are committed in batches: the count must exceed 50, so 120
      // entries commit after the 51st and 102nd rows, and the final commit stores the last 18.
      conn.setAutoCommit(false);
      int persistingCount = 0;
      // SQL Server rejects explicit identity values unless IDENTITY_INSERT is on for the table.
      if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
        conn.createStatement().execute("SET IDENTITY_INSERT review ON");
      }
      for (JsonObject jo : entry) {
        // A missing JsonMode or JsonNBClass key defaults to the accepted value, so only a present,
        // different value is rejected.
        if (!"DUMP".equals(jo.getString("JsonMode", "DUMP"))) {
          LOGGER.error("Review DUMP object is not DUMP");
          throw new IllegalArgumentException("Review DUMP object is not DUMP");
        }
        if (!"Review".equals(jo.getString("JsonNBClass", "Review"))) {
          LOGGER.error("Review DUMP object is not Review");
          throw new IllegalArgumentException("Review DUMP object is not Review");
        }
        Review r = new Review(jo);
        // The dumped id is required because it is inserted as reviewId; zero or a negative id
        // stops the whole restore.
        if (r.getId() <= 0) {
          LOGGER.error("Review DUMP object does not have an id");
          throw new IllegalArgumentException("Review DUMP object does not have an id");
        }
        i = 1;
        LOGGER.debug("restoreJsonDump(): param {}={}", i, r.getId());
        ps.setInt(i++, r.getId());
        LOGGER.debug("restoreJsonDump(): param {}={}", i, r.getDate());
        ps.setDate(i++, Date.valueOf(r.getDate()), Calendar.getInstance());
        LOGGER.debug("restoreJsonDump(): param {}={}", i, r.getYearInReview());
        if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MySQL || DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MariaDB) {
          ps.setInt(i++, r.getYearInReview().getValue());
        } else {
          ps.setDate(i++, Date.valueOf(r.getYearInReview().atDay(1)), Calendar.getInstance());
        }
        if (r.getCoverFrom().isEmpty()) {
          LOGGER.debug("restoreJsonDump(): param {} null", i);
          ps.setNull(i++, java.sql.Types.DATE);
        } else {
          LOGGER.debug("restoreJsonDump(): param {}={}", i, r.getCoverFrom().get());
          ps.setDate(i++, Date.valueOf(r.getCoverFrom().get()));
        }
        if (r.getCoverTo().isEmpty()) {
          LOGGER.debug("restoreJsonDump(): param {} null", i);
          ps.setNull(i++, java.sql.Types.DATE);
        } else {
          LOGGER.debug("restoreJsonDump(): param {}={}", i, r.getCoverTo().get());
          ps.setDate(i++, Date.valueOf(r.getCoverTo().get()));
        }
        LOGGER.debug("restoreJsonDump(): param {}={}", i, r.getTitle());
        ps.setString(i++, r.getTitle());
        if (r.getDescription().isEmpty()) {
          LOGGER.debug("restoreJsonDump(): param {} null", i);
          ps.setNull(i++, java.sql.Types.VARCHAR);
        } else {
          LOGGER.debug("restoreJsonDump(): param {}={}", i, r.getDescription().get());
          ps.setString(i++, r.getDescription().get());
        }
        LOGGER.debug("restoreJsonDump(): param {}={}", i, r.getLastUpdated());
        // The dumped timestamps are written as they are, unlike save(), which leaves them to the
        // database.
        ps.setTimestamp(i++, Timestamp.valueOf(r.getLastUpdated()));
        LOGGER.debug("restoreJsonDump(): param {}={}", i, r.getCreated());
        ps.setTimestamp(i++, Timestamp.valueOf(r.getCreated()));
        ps.executeUpdate();
        // insert the comments for this review
        if (!r.getComments().isEmpty()) {
          // SQL Server allows IDENTITY_INSERT on only one table per session, so it is switched off
          // for review while the comments are inserted on the same connection, then switched back
          // on.
          if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
            conn.createStatement().execute("SET IDENTITY_INSERT review OFF");
          }
          CommentBuilder builder = new CommentBuilder(NotebookEntryType.REVIEW, r.getId());
          builder.doJsonInsert(r.getComments(), conn);
          if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
            conn.createStatement().execute("SET IDENTITY_INSERT review ON");
          }
        }
        persistingCount++;
        if (persistingCount > 50) {
          conn.commit();
          persistingCount = 0;
        }
      }
      // Commits the rows left after the last full batch before identity insert is switched off.
      conn.commit();
      if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
        conn.createStatement().execute("SET IDENTITY_INSERT review OFF");
      }
    } catch (SQLException e) {
      LOGGER.error("restoreJsonDump(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
      throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
    }
  }

}
