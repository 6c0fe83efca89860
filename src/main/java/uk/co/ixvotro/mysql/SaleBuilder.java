/*
 * Builds, saves and deletes a single sale row and its comments for the MySQL-family store,
 * tracking which fields have changed so only those are written. A builder starts either empty or
 * seeded from an existing sale; setters update local copies and raise per-field change flags, and
 * comment edits go to a shared comment handler. On save it inserts or updates, saves comments
 * under the final id, reloads the sale into the cache through a lister, and passes the fresh
 * instance to the replaced one. The builder can keep being used after a save, because save clears
 * every flag and makes the saved sale the new old instance. A separate JSON restore path writes
 * every column as given, including the id and timestamps.
 */
package uk.co.ixvotro.mysql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISale;
import uk.co.ixvotro.spi.ISaleBuilder;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.SimpleMoney;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Builder to create, update and delete Sale entries.
 */
final class SaleBuilder implements ISaleBuilder {

    /**
     * Uses the calling class's name, so trace and debug output from every method here appears
     * under this builder.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The existing or last saved sale; it is flagged as replaced or deleted.
     */
    private ISale oldInstance = null;

    /** newInstance flag */
    private boolean newInstance;

    /** Set if anything changes in an ancestor */
    private boolean changedAncestor = false;

    // field attributes
    private int id;
    
    /**
     * Defaults to today for a new sale and can never be set back to null, since the date setter
     * ignores null.
     */
    private LocalDate date;
    /**
     * Each changed flag picks the columns that doUpdate and doInsert write, and save resets them
     * once the write is done.
     */
    private boolean changedDate = false;
    
    /**
     * Unlike the date, this can be cleared: a null passed to the setter is stored and later
     * written as SQL NULL.
     */
    private String purchasedBy;
    private boolean changedPurchasedBy = false;

    /**
     * Compared with BigDecimal.equals, which counts scale, so changing 1.0 to 1.00 counts as a
     * change and is written.
     */
    private BigDecimal totalCost;
    private boolean changedTotalCost = false;
    
    /**
     * Kept as a plain code string; totalPrice fills it from the currency code of a SimpleMoney.
     */
    private String currency;
    private boolean changedCurrency = false;

    // read only
    private LocalDateTime lastUpdated;
    /**
     * Copied from the old sale but never written by save; only doJsonInsert writes created and
     * lastUpdated to the database.
     */
    private LocalDateTime created;

    // flags
    private boolean somethingChanged = false;

    // comments
    /** Set true if Comments changed */
    private boolean changedComments = false;
    /**
     * Keeps pending comment additions, changes and deletions until save; for a new sale it has no
     * owner id until save supplies one after the insert.
     */
    private DBCommentHandler commentHandler;

    // Constructor
    /**
     * Constructor - For New Instance
     */
    SaleBuilder() {
        // Passing null takes the new-instance branch of the main constructor.
        this(null);
    }

    /**
     * Constructor - Create an instance from a previous instance or as a new instance.
     */
    SaleBuilder(final ISale oldVal) {

        // An old value counts as existing only when it has an Integer key; anything else, null
        // included, is handled as a brand new sale.
        LOGGER.traceEntry("constructor(): oldVal={}", oldVal);

        // Holding the old instance lets save and delete tell it it was replaced or deleted.
        if (oldVal != null && oldVal.getKey() != null && oldVal.getKey() instanceof Integer) {
            newInstance = false;
            oldInstance = oldVal;

            // Copy from old instance
            if (oldVal instanceof Sale) {
                // A concrete Sale is read through its own accessors, including getId; any other
                // ISale is read through the interface, with the key used as the id.
                Sale sale = (Sale) oldVal;
                id = sale.getId();
                date = sale.getDate();
                purchasedBy = sale.getPurchasedBy().orElse(null);
                totalCost = sale.getTotalCost().orElse(null);
                currency = sale.getCurrency().orElse(null);
                lastUpdated = sale.getLastUpdated();
                created = sale.getCreated();
            } else {
                // Optional fields are unwrapped to null so the setters' null-versus-value checks
                // work the same for loaded and new data.
                Integer key = oldVal.getKey();
                if (key == null)return;
                id = key;
                date = oldVal.getDate();
                purchasedBy = oldVal.getPurchasedBy().orElse(null);
                totalCost = oldVal.getTotalCost().orElse(null);
                currency = oldVal.getCurrency().orElse(null);
                lastUpdated = oldVal.getLastUpdated();
                created = oldVal.getCreated();
            }
            // The handler is created with the existing id, so comment edits are tied to this sale
            // right away.
            commentHandler = new DBCommentHandler(NotebookEntryType.SALE, id);
            LOGGER.traceExit();
        } else {
            // New Instance
            newInstance = true;
            // The -1 id is replaced by the database-generated key in doInsert before save uses it
            // for comments or the cache.
            oldInstance = null;
            id = -1; // invalid id for new entries
            // A new sale starts with today's date, so canSave passes for it even if no setter is
            // called.
            date = LocalDate.now();
            // No owner id yet; save sets it with setParentId after the insert has produced the
            // key.
            commentHandler = new DBCommentHandler(NotebookEntryType.SALE);
        }
    }

    /**
     * Ignores null and an unchanged value, so calling it with the current date leaves the change
     * flags as they were; for example date(d) on a builder already at d is a no-op and save does
     * nothing.
     */
    @Override
    public ISaleBuilder date(final LocalDate val) {
        LOGGER.traceEntry("date(): oldVal={}, newVal={}", date, val);
        if (val == null)return this;
        if (val.equals(this.date))return this;
        date = val;
        changedDate = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }

    /**
     * Treats null and null, or two equal strings, as no change; any other pair, including a value
     * replaced by null, sets the flag so the column is written.
     */
    @Override
    public ISaleBuilder purchasedBy(final String val) {
        LOGGER.traceEntry("purchasedBy(): oldVal={}, newVal={}", purchasedBy, val);
        if (val == null && purchasedBy == null)return this;
        if (val != null && purchasedBy != null && val.equals(purchasedBy))return this;
        purchasedBy = val;
        changedPurchasedBy = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }

    /**
     * Uses the same no-change rule as purchasedBy, with BigDecimal.equals, so 5.0 replacing 5.00
     * is still written.
     */
    @Override
    public ISaleBuilder totalCost(final BigDecimal val) {
        LOGGER.traceEntry("totalCost(): oldVal={}, newVal={}", totalCost, val);
        if (val == null && totalCost == null)return this;
        if (val != null && totalCost != null && val.equals(totalCost))return this;
        totalCost = val;
        changedTotalCost = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }

    /**
     * Same rule as the other nullable setters; the code is stored as given, without checks.
     */
    @Override
    public ISaleBuilder currency(final String val) {
        LOGGER.traceEntry("currency(): oldVal={}, newVal={}", currency, val);
        if (val == null && currency == null)return this;
        if (val != null && currency != null && val.equals(currency))return this;
        currency = val;
        changedCurrency = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }

    /**
     * Splits a money value into its currency code and amount through the two setters, so each half
     * is flagged only if it differs; null clears both.
     */
    @Override
    public ISaleBuilder totalPrice(SimpleMoney money) {
        LOGGER.traceEntry("totalPrice({})", money);
        if (money == null) {
            currency(null);
            totalCost(null);
        } else {
            currency(money.currency().getCurrencyCode());
            totalCost(money.amount());
        }
        LOGGER.traceExit();
        return this;
    }

    /**
     * After each comment call the builder copies the handler's changed state, so save sees exactly
     * what the handler reports.
     */
    @Override
    public ISaleBuilder addComment(final String... values) {
        LOGGER.traceEntry("addComment[array]()");
        commentHandler.addComment(values);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit("addComment");
        return this;
    }

    @Override
    public ISaleBuilder addComment(final List<String> values) {
        LOGGER.traceEntry("addComment<list>()");
        commentHandler.addComment(values);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit("addComment");
        return this;
    }

    /**
     * Deletes comments by number; package-private and not part of the builder interface.
     */
    ISaleBuilder deleteComment(final int... values) {
        EntryMessage message = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(values);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(message);
        return this;
    }

    @Override
    public ISaleBuilder deleteComment(final IComment... values) {
        EntryMessage message = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(values);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(message);
        return this;
    }

    @Override
    public ISaleBuilder deleteComment(final List<IComment> values) {
        EntryMessage message = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(values);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(message);
        return this;
    }

    @Override
    public ISaleBuilder changeComment(final IComment comment, final String text) {
        EntryMessage message = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, text);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(message);
        return this;
    }

    @Override
    public ISaleBuilder changeComment(final IComment comment, final LocalDate date) {
        EntryMessage message = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, date);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(message);
        return this;
    }

    @Override
    public ISaleBuilder changeComment(final IComment comment, final LocalDate date, final String text) {
        EntryMessage message = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, date, text);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(message);
        return this;
    }

    /**
     * Inserts a new sale or updates the changed columns of an existing one, saves comments, then
     * returns the cached copy reloaded from the database.
     */
    @Override
    public ISale save() throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}", somethingChanged,
                newInstance, changedComments, changedAncestor);

        // With no pending change, an existing sale is returned straight from the cache and nothing
        // is written.
        if (!somethingChanged && !newInstance && !changedComments && !changedAncestor) {
            LOGGER.traceExit("nothing changed");
            return MySQLCache.cacheSale.get(id);
        }

        // Inserting must happen before the comment save, because it sets id to the generated key
        // that the comments are linked to.
        if (newInstance) {
            doInsert();
        } else if (somethingChanged) {
            doUpdate();
        }

        // For a new sale this is the first time the handler gets a real owner id.
        if (changedComments) {
            commentHandler.setParentId(id);
            commentHandler.save();
        }
        // Drops the stale cached copy of an edited sale so the fetch below loads the written
        // values; a new sale has no cache entry yet.
        if (!newInstance && (somethingChanged || changedComments)) {
            MySQLCache.cacheSale.remove(id);
        }
        // refresh cache
        new SaleLister().id(id).fetch();
        // The fetch above is expected to have placed the sale with this id in the cache.
        ISale result = MySQLCache.cacheSale.get(id);
        // The replaced instance is told about its successor, which takes its place, so a later save
        // or delete notifies the saved one.
        if (oldInstance != null)oldInstance.flagReplaced(result);
        // The saved sale becomes the old instance, so a second save or a delete through this
        // builder reports to it.
        oldInstance = result;
        newInstance = false;
        // All flags are cleared so a later save with no new edits takes the early return.
        somethingChanged = false;
        changedComments = false;
        changedAncestor = false;
        changedDate = false;
        changedPurchasedBy = false;
        changedTotalCost = false;
        changedCurrency = false;
        LOGGER.traceExit(message);
        return result;
    }

    /**
     * A new instance with no edits still returns false here, though save would insert it.
     */
    @Override
    public boolean needSave() {
        return somethingChanged || changedComments || changedAncestor;
    }

    /**
     * Always true when nothing needs saving; otherwise it needs a date that is neither unset nor
     * one of the LocalDate extremes.
     */
    @Override
    public boolean canSave() {
        LOGGER.traceEntry("canSave(): newInstance={}", newInstance);
        if (!needSave())return true;
        // The extremes are compared by reference, matching the shared LocalDate.MAX and
        // LocalDate.MIN constants.
        if (date == null || date == LocalDate.MAX || date == LocalDate.MIN) {
            LOGGER.debug("date not set");
            return false;
        }
        return true;
    }

    /**
     * A sale may be deleted only when it is saved and no sale item points to it, checked with one
     * EXISTS query.
     */
    @Override
    public boolean canDelete() throws GNDBException {

        EntryMessage message = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);

        // An unsaved sale has no row, so there is nothing to delete.
        if (newInstance)return LOGGER.traceExit(message, Boolean.FALSE);

        boolean readValue;
        String sql = null;

        try (Connection conn = DBConnection.getConnection(); Statement smt = conn.createStatement();) {
            // Each dialect gets its own form of the same one-row EXISTS query, returning a single
            // column named fred.
            switch (DBConnection.DB_IN_USE) {
            case MySQL:
            case MariaDB:
                sql = "select exists (select 1 from saleitem where saleId = " + id + ") as fred";
                break;
            // HSQLDB needs a FROM clause for a select, so a one-row inline values table provides
            // it.
            case hsqldb:
                sql = "select exists (select 1 from saleitem where saleId = " + id + ") as fred from (values(99))";
                break;
            // SQL Server has no boolean select value, so the check becomes 1 or 0, which
            // getBoolean reads as true or false.
            case MSSQLServer:
                sql = "select CASE WHEN EXISTS (select 1 from saleitem where saleId = " + id + ") THEN 1 ELSE 0 END as fred";
                break;
            // Any other database is refused with an exception rather than run with an unknown
            // query.
            default:
                LOGGER.error("canDelete(): no known rdbms");
                throw new GNDBException(new IllegalStateException("AfflictionBuilder: canDelete(): no known RDBMS"));
            }
            LOGGER.debug("canDelete(): query: {}", sql);
            ResultSet rs = smt.executeQuery(sql);
            // The EXISTS query always gives exactly one row, so the result of next is not checked.
            rs.next();
            readValue = rs.getBoolean("fred");
            rs.close();
            LOGGER.debug("canDelete(): readValue: {}", readValue);
            // True means at least one sale item refers to this sale, so deleting is refused.
            if (readValue)return LOGGER.traceExit(message, Boolean.FALSE);
            // no, we are OK.
            smt.close();
        } catch (SQLException e) {
            LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
        // At this point readValue is false, so the result is true.
        return LOGGER.traceExit(message, !readValue);
    }

    /**
     * Removes the sale row and then its comments, and only then updates the old instance and the
     * cache.
     */
    @Override
    public void delete() throws GNDBException {

        EntryMessage message = LOGGER.traceEntry("delete(): newInstance={}", newInstance);

        // Both early returns are silent: an unsaved or referenced sale stays as it is, and nothing
        // is thrown.
        if (newInstance)return; // not yet saved
        if (!canDelete())return;

        int result = 0;
        // The id is a builder-held int, joined into the SQL text as a number.
        String sql = "delete from sale where saleId = " + id;
        LOGGER.debug("delete(): query: {}", sql);
        try (Connection conn = DBConnection.getConnection(); Statement smt = conn.createStatement();) {
            result = smt.executeUpdate(sql);
            LOGGER.debug("delete(): result: {}", result);
            // Comments are removed only when a sale row was really deleted, so a missing row
            // leaves comments alone.
            if (result > 0) {
                // did something get deleted? yes, then delete comments
                sql = "delete from comment where ownerId = " + id + " and ownerType = 'SA'";
                int cResult = smt.executeUpdate(sql);
                LOGGER.debug("delete() comments: result: {}", cResult);
            }
            smt.close();
        } catch (SQLException e) {
            LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
        // Listeners and the cache change only after a successful delete; the old instance
        // reference is dropped either way.
        if (result > 0) {
            if (oldInstance != null)oldInstance.flagDeleted();
            MySQLCache.cacheSale.remove(id);
        }
        oldInstance = null;
        LOGGER.traceExit(message);
    }

    /**
     * Update existing instance
     */
    private void doUpdate() throws GNDBException {

        // Writes only the flagged columns to the existing row, binding parameters in the same
        // order the SET clause was built.
        EntryMessage message = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);

        // Both guards repeat save's own checks, so the update runs only for a saved sale with a
        // field edit.
        if (newInstance)return;
        if (!somethingChanged)return;

        // Any setter that sets somethingChanged also sets one field flag, so at least one SET item
        // follows.
        StringBuilder sql = new StringBuilder("update sale set ");

        // The SET order here must match the binding order below, since parameters are bound by
        // position.
        if (changedDate)sql.append("date = ?, ");
        if (changedPurchasedBy)sql.append("purchasedBy = ?, ");
        if (changedTotalCost)sql.append("totalCost = ?, ");
        if (changedCurrency)sql.append("currency = ?, ");
        
        // remove trailing comma
        int commaPos = sql.length() - 2 ;
        // Cuts the trailing comma and space; for example with only the date flagged, "update sale
        // set date = ?, " becomes "update sale set date = ?".
        sql.delete(commaPos, sql.length());
        
        // The numeric id is joined into the text while the column values go in as bound
        // parameters.
        sql.append(" where saleId = ").append(id);
        LOGGER.debug("doUpdate(): query={} ", sql.toString());

        try (Connection connection = DBConnection.getConnection(); PreparedStatement pS = connection.prepareStatement(sql.toString());) {

            // JDBC parameter numbers start at 1 and go up by one for each flagged column.
            int paramIndex = 1;

            // assign all the app data fields
            if (changedDate) {
                LOGGER.debug("doUpdate(): param {}={}", paramIndex, Date.valueOf(date));
                // The date is bound with a calendar in the default time zone.
                pS.setDate(paramIndex++, Date.valueOf(date), Calendar.getInstance());
            }

            if (changedPurchasedBy) {
                if (purchasedBy == null) {
                    LOGGER.debug("doUpdate(): param {} null", paramIndex);
                    pS.setNull(paramIndex++, java.sql.Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", paramIndex, purchasedBy);
                    pS.setString(paramIndex++, purchasedBy);
                }
            }

            if (changedTotalCost) {
                if (totalCost == null) {
                    LOGGER.debug("doUpdate(): param {} null", paramIndex);
                    pS.setNull(paramIndex++, java.sql.Types.NUMERIC);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", paramIndex, totalCost);
                    pS.setBigDecimal(paramIndex++, totalCost);
                }
            }
            
            if (changedCurrency) {
                if (currency == null) {
                    LOGGER.debug("doUpdate(): param {} null", paramIndex);
                    pS.setNull(paramIndex++, java.sql.Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", paramIndex, currency);
                    pS.setString(paramIndex++, currency);
                }
            }

            // The count of changed rows is not read, so an update that matches no row goes
            // unreported.
            pS.executeUpdate();

        } catch (SQLException e) {
            LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
        LOGGER.traceExit(message);
    }

    /**
     * Insert
     */
    private void doInsert() throws GNDBException {
        // IGNORING ?-VALUES OF ID, lastUpdated, created
        EntryMessage message = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);

        // Only new sales are inserted; canSave must pass, otherwise an IllegalStateException is
        // logged and thrown.
        if (!newInstance)return;
        if (!canSave()) throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met" ));

        StringBuilder sql = new StringBuilder("insert into sale (");

        // The date column is always included, since a new sale always has a date; optional columns
        // appear only when their setter flagged them.
        sql.append("date, ");
        // ignore primary key
        if (changedPurchasedBy)sql.append("purchasedBy, ");
        if (changedTotalCost)sql.append("totalCost, ");
        if (changedCurrency)sql.append("currency, ");

        // Swaps the last comma and space for the closing bracket and VALUES; with no optional
        // columns this gives "insert into sale (date) values (".
        sql.replace(sql.length() - 2, sql.length(), ") values (");

        // assign all the app data fields
        sql.append("?, ");
        if (changedPurchasedBy)sql.append("?, ");
        if (changedTotalCost)sql.append("?, ");
        if (changedCurrency)sql.append("?, ");

        // remove trailing comma and complete parameter list
        sql.replace(sql.length() - 2, sql.length(), ")");
        // With just the date, the final text is "insert into sale (date) values (?)"; each flagged
        // column adds one column name and one placeholder in the same order.
        LOGGER.debug("doInsert(): query={}", sql.toString());

        try (Connection conn = DBConnection.getConnection();
                PreparedStatement pS = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);) {

            // NB parameter number starts from 1
            int paramIndex = 1;

            // entry date
            LOGGER.debug("doInsert(): param {}={}", paramIndex, Date.valueOf(date));
            // The date always takes parameter 1; flagged optional values follow in column order.
            pS.setDate(paramIndex++, Date.valueOf(date), Calendar.getInstance());

            if (changedPurchasedBy) {
                if (purchasedBy == null) {
                    LOGGER.debug("doInsert(): param {} null", paramIndex);
                    pS.setNull(paramIndex++, java.sql.Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", paramIndex, purchasedBy);
                    pS.setString(paramIndex++, purchasedBy);
                }
            }

            if (changedTotalCost) {
                if (totalCost == null) {
                    LOGGER.debug("doInsert(): param {} null", paramIndex);
                    pS.setNull(paramIndex++, java.sql.Types.NUMERIC);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", paramIndex, totalCost);
                    pS.setBigDecimal(paramIndex++, totalCost);
                }
            }
            
            if (changedCurrency) {
                if (currency == null) {
                    LOGGER.debug("doInsert(): param {} null", paramIndex);
                    pS.setNull(paramIndex++, java.sql.Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", paramIndex, currency);
                    pS.setString(paramIndex++, currency);
                }
            }

            pS.executeUpdate();

            // The statement was prepared to return generated keys, and the new id is read from the
            // first column of the first row.
            ResultSet generatedKey = pS.getGeneratedKeys();
            generatedKey.next();

            int newId = generatedKey.getInt(1);
            LOGGER.debug("doInsert(): newId: {}", newId);
            // save depends on this: comments, cache removal and the fetch all use the new id.
            id = newId; // save it!
        } catch (SQLException sqle) {
            LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", sqle.getErrorCode(), sqle.getSQLState(),
                    sqle.getMessage());
            throw new GNDBException(sqle, sqle.getErrorCode(), sqle.getSQLState());
        }
        LOGGER.traceExit(message);
    }

    /**
     * Insert.
     * <p>
     * Used to restore a saved JSON file.
     * <p>
     * Last updated and created will be preserved.
     */
    void doJsonInsert(final Sale newVal) throws GNDBException {
        // preserve ID, lastUpdated, created
        EntryMessage message = LOGGER.traceEntry("doJsonInsert(): newVal={}", newVal);
        // An id of zero or less means the database picks the key; a positive id is written as is.
        int current_id = newVal.getId();

        // build column list
        StringBuilder sql = new StringBuilder("insert into sale (");

        // The column list always names all six data columns, plus the id when it is positive.
        if (newVal.getId() > 0) sql.append("saleId, ");

        sql.append("date, ");
        sql.append("purchasedBy, ");
        sql.append("totalCost, ");
        sql.append("currency, ");
        sql.append("lastUpdated, ");
        sql.append("created, ");
        // remove trailing comma
        sql.replace(sql.length() - 2, sql.length(), ")");

        // HSQLDB needs OVERRIDING SYSTEM VALUE to accept an explicit value for a generated
        // identity column.
        if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
            if (newVal.getId() > 0) sql.append(" overriding system value ");
        }
        sql.append(" values (");
        // add column values
        if (newVal.getId() > 0) sql.append(newVal.getId()).append(", ");

        // Every value except the explicit id is bound as a parameter, in the column order above.
        sql.append("?, "); // date
        sql.append("?, "); // purchased by
        sql.append("?, "); // total cost
        sql.append("?, "); // currency
        sql.append("?, "); // lastUpdated
        sql.append("?, "); // created

        // remove trailing comma and complete parameter list
        sql.replace(sql.length() - 2, sql.length(), ")");
        LOGGER.debug("doJsonInsert(): query={}", sql.toString());

        try (Connection conn = DBConnection.getConnection();
                PreparedStatement pS = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);) {

            // NB parameter number starts from 1
            int paramIndex = 1;

            // entry date
            LOGGER.debug("doJsonInsert(): param {}={}", paramIndex, newVal.getDate());
            // The date, last updated and created values are converted directly and must not be
            // null.
            pS.setDate(paramIndex++, Date.valueOf(newVal.getDate()), Calendar.getInstance());

            // purchasedBy
            if (!newVal.getPurchasedBy().isPresent()) {
                LOGGER.debug("doJsonInsert(): param {} null", paramIndex);
                pS.setNull(paramIndex++, java.sql.Types.VARCHAR);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", paramIndex, newVal.getPurchasedBy().get());
                pS.setString(paramIndex++, newVal.getPurchasedBy().get());
            }
            
            // totalCost
            if (!newVal.getTotalCost().isPresent()) {
                LOGGER.debug("doJsonInsert(): param {} null", paramIndex);
                pS.setNull(paramIndex++, java.sql.Types.NUMERIC);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", paramIndex, newVal.getTotalCost().get());
                pS.setBigDecimal(paramIndex++, newVal.getTotalCost().get());
            }
            
            // currency
            if (!newVal.getCurrency().isPresent()) {
                LOGGER.debug("doJsonInsert(): param {} null", paramIndex);
                pS.setNull(paramIndex++, java.sql.Types.VARCHAR);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", paramIndex, newVal.getCurrency().get());
                pS.setString(paramIndex++, newVal.getCurrency().get());
            }

            // last updated
            LOGGER.debug("doJsonInsert(): param {}={}", paramIndex, newVal.getLastUpdated());
            // Both timestamps are kept from the source data instead of being set by the database.
            pS.setTimestamp(paramIndex++, Timestamp.valueOf(newVal.getLastUpdated()));

            // created
            LOGGER.debug("doJsonInsert(): param {}={}", paramIndex, newVal.getCreated());
            pS.setTimestamp(paramIndex++, Timestamp.valueOf(newVal.getCreated()));

            // SQL Server refuses explicit identity values unless IDENTITY_INSERT is switched on
            // for the table first.
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer && newVal.getId() > 0) {
                conn.createStatement().execute("SET IDENTITY_INSERT sale ON"); // Microsoft SQL Server Only
            }
            pS.executeUpdate();

            // The generated key is read only when the database chose the id; a positive given id
            // is used as is.
            if (current_id <= 0) {
                ResultSet generatedKey = pS.getGeneratedKeys();
                generatedKey.next();

                current_id = generatedKey.getInt(1);
                LOGGER.debug("doJsonInsert(): currId: {}", current_id);
            }
            // Switched off after the insert for SQL Server whether or not it was switched on.
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                conn.createStatement().execute("SET IDENTITY_INSERT sale OFF"); // Microsoft SQL Server Only
            }
            // Comments are written on the same connection under the final id, and only when the
            // source sale has any.
            if (!newVal.getComments().isEmpty()) {
                CommentBuilder commentBuilder = new CommentBuilder(NotebookEntryType.SALE, current_id);
                commentBuilder.doJsonInsert(newVal.getComments(), conn);
            }

        } catch (SQLException e) {
            LOGGER.error("doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(),
                    e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
        LOGGER.traceExit(message);
    }

    // Sales have no ancestors or descendants
    @Override
    public boolean hasAncestor() throws GNDBException {
        // Sales take no part in the story-line links, so every ancestor and descendant method here
        // is a no-op.
        return false;
    }

    @Override
    public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
        // An empty tree stands for no ancestors, for callers that walk the tree.
        return StoryLineTree.emptyTree();
    }

    @Override
    public ISaleBuilder ancestor(IPurchaseItem ancestor) throws GNDBException {
        // Ancestor setters return the builder unchanged, so chained calls keep working and set
        // nothing.
        return this;
    }

    @Override
    public ISaleBuilder ancestor(IGroundwork ancestor) throws GNDBException {
        return this;
    }

    @Override
    public ISaleBuilder ancestor(IAfflictionEvent ancestor) throws GNDBException {
        return this;
    }

    @Override
    public ISaleBuilder ancestor(IHusbandry ancestor) throws GNDBException {
        return this;
    }

    @Override
    public ISaleBuilder ancestor(ISaleItem ancestor) throws GNDBException {
        return this;
    }

    @Override
    public boolean hasDescendant() throws GNDBException {
        // No descendants are recorded for a sale.
        return false;
    }

    @Override
    public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException {
        return StoryLineTree.emptyTree();
    }
    
    @Override
    public boolean addDescendant(IPurchaseItem value) throws GNDBException {
        // Each addDescendant overload returns false, meaning nothing was added.
        return false;
    }
    
    @Override
    public boolean addDescendant(IGroundwork value) throws GNDBException {
        return false;
    }
    
    @Override
    public boolean addDescendant(IAfflictionEvent value) throws GNDBException {
        return false;
    }
    
    @Override
    public boolean addDescendant(IHusbandry value) throws GNDBException {
        return false;
    }
    
    @Override
    public boolean addDescendant(ISaleItem value) throws GNDBException {
        return false;
    }

}
