package uk.co.ixvotro.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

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
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IRetailer;
import uk.co.ixvotro.spi.IRetailerBuilder;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Class is a controller for modifying individual retailers in a MySQL DBMS.
 * <p>
 * It is package private.
 *
 */
final class RetailerBuilder implements IRetailerBuilder {

    /**
     * The embedded logger object for the class.
     * <p>
     * Uses the Log4j2 API. see <a href="https://logging.apache.org/log4j/2.x/log4j-api/apidocs/index.html">https://logging.apache.org/log4j/2.x/log4j-api/apidocs/index.html</a>>
     */
    private static final Logger LOGGER = LogManager.getLogger();
    // oldInstance is set to the saved instance on save and null on delete
    /**
     * Reference to the IRetailer instance, that started the process of modification.
     */
    private IRetailer oldInstance = null;
    /**
     * @serial boolean true if a new instance of Retailer is being created and not yet saved.
     */
    private boolean newInstance;
    private boolean changedAncestor = false;
    private int id;
    private String name;
    private boolean changedName = false;
    private String description;
    private boolean changedDescription = false;
    private String address;
    private boolean changedAddress = false;
    private String webSite;
    private boolean changedWebSite = false;
    private String eMail;
    private boolean changedEMail = false;
    private String phone;
    private boolean changedPhone = false;
    private String mobile;
    private boolean changedMobile = false;
    private boolean ownBrandOnly = false;
    private boolean changedOwnBrandOnly = false;
    private LocalDateTime lastUpdated;
    private LocalDateTime created;
    private boolean somethingChanged = false;
    private boolean changedComments = false;
    private DBCommentHandler commentHandler;

    /**
     * @see {@linkplain #RetailerBuilder(uk.co.ixvotro.spi.IRetailer) }.
     */
    RetailerBuilder() {
        this(null);
    }

    /**
     * Constructor for updating an existing Retailer.
     * <p>
     * This copies the existing entry values into working variables, to be
     * used for updates, along with the boolean flags for each member variable,
     * to handle what was changed when the save() method is called.
     *
     * @param oldVal the original version of the instance, for updating.
     */
    RetailerBuilder(IRetailer oldVal) {
        // Log4j2 entry
        LOGGER.traceEntry("constructor(): oldVal={}", oldVal);

        // An old value without an Integer key is treated as a new retailer. id -1 marks the row as
        // not yet inserted, and the comment handler starts with no owner id.
        if (oldVal == null || oldVal.getKey() == null || !(oldVal.getKey() instanceof Integer)) {

            newInstance = true;
            oldInstance = null;
            id = -1;
            commentHandler = new DBCommentHandler(NotebookEntryType.RETAILER);
            return;
        }
        newInstance = false;
        oldInstance = oldVal;

        // A concrete Retailer is read through getId(), while any other IRetailer is read through
        // getKey(). The Optional getters are flattened to null so the setters can compare with
        // null directly.
        if (oldVal instanceof Retailer) {

            Retailer temp = (Retailer) oldVal;
            this.id = temp.getId();
            this.name = temp.getName();
            this.description = temp.getDescription().orElse(null);
            this.address = temp.getAddress().orElse(null);
            this.webSite = temp.getWebSite().orElse(null);
            this.eMail = temp.getEMail().orElse(null);
            this.phone = temp.getPhone().orElse(null);
            this.mobile = temp.getMobile().orElse(null);
            this.ownBrandOnly = temp.isOwnBrandOnly();

            this.lastUpdated = temp.getLastUpdated();
            this.created = temp.getCreated();

        } else {
            Integer currKey = oldVal.getKey();
            // getKey() was already checked non-null above, so this early return is never taken in
            // practice. If it were, commentHandler would stay null.
            if (currKey == null) {
                return;
            }
            id = currKey;

            this.name = oldVal.getName();
            this.description = oldVal.getDescription().orElse(null);
            this.address = oldVal.getAddress().orElse(null);
            this.webSite = oldVal.getWebSite().orElse(null);
            this.eMail = oldVal.getEMail().orElse(null);
            this.phone = oldVal.getPhone().orElse(null);
            this.mobile = oldVal.getMobile().orElse(null);
            this.ownBrandOnly = oldVal.isOwnBrandOnly();

            this.lastUpdated = oldVal.getLastUpdated();
            this.created = oldVal.getCreated();

        }
        // Comments are bound to the existing retailer id, so edits made through this builder apply
        // to that row's comments.
        commentHandler = new DBCommentHandler(NotebookEntryType.RETAILER, id);

        // Log4j2 exit
        LOGGER.traceExit();
    }

    /**
     * Queries the DB to see if the proposed name exists already.
     * <p>
     * Note also that it checks for a duplicate name, as long as the name
     * has changed from the original entry, just in case there is a Unique
     * index on the field (depends on RDBMS).
     *
     * @param rtrName the proposed retailer name.
     * @return true if the name already exists in the database table.
     * @throws GNDBException if there is a database access error.
     */
    @Override
    public boolean isNameDuplicate(String rtrName) throws GNDBException {
        // Log4j2 entry
        EntryMessage entryMsg = LOGGER.traceEntry("isNameDuplicate({})", rtrName);

        // A null or blank name is reported as not a duplicate. Rejecting a missing name is left to
        // canSave().
        if (rtrName == null || rtrName.isBlank()) {
            return false;
        }
        // An existing retailer whose name has not been changed cannot collide with itself, so no
        // query is run.
        if (!newInstance && !changedName) {
            return false;
        }
        // new instance, or does old value differ from new?
        if (!newInstance && rtrName.equals(oldInstance.getName())) {
            return false;
        }

        int rv = 0;
        String query;
        // Each dialect needs its own form of the EXISTS test. hsqldb needs a FROM clause, supplied
        // by a one-row VALUES table, and SQL Server cannot select a bare EXISTS, so it maps the
        // result to 1 or 0 with CASE. All three forms return a single row.
        switch (DBConnection.DB_IN_USE) {
            case MariaDB, MySQL ->
                query = "select exists (select 1 from retailer where name = ? ) as numvals";
            case hsqldb ->
                query = "select exists (select 1 from retailer where name = ? ) as numvals from (values(99))";
            case MSSQLServer ->
                query = "select CASE WHEN EXISTS (select 1 from retailer where name = ? ) THEN 1 ELSE 0 END as numvals";
            default -> {
                // must be one of the above, sanity check
                LOGGER.error("isNameDuplicate(): no known rdbms");
                throw new GNDBException(new IllegalStateException(
                        "RetailerBuilder: isNameDuplicate(): no known RDBMS"));
            }
        }

        LOGGER.debug("isNameDuplicate(): query: {}", query);

        try (
                Connection sqlCon = DBConnection.getConnection();
                PreparedStatement stmt = sqlCon.prepareStatement(query);) {

            stmt.setString(1, rtrName);

            ResultSet rs = stmt.executeQuery();
            // The EXISTS query always returns exactly one row, so next() is not checked.
            rs.next();
            // getBoolean reads both the boolean EXISTS result and SQL Server's 1 or 0.
            rv = rs.getBoolean("numvals") ? 1 : 0;
            LOGGER.debug("isNameDuplicate(): result: {}", (rv > 0));

            stmt.close();
        } catch (SQLException sqle) {
            // Log4j2 trace exception
            LOGGER.error("isNameDuplicate(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    sqle.getErrorCode(), sqle.getSQLState(), sqle.getMessage());
            throw new GNDBException(sqle, sqle.getErrorCode(), sqle.getSQLState());
        }

        // Log4j2 exit
        return LOGGER.traceExit(entryMsg, (rv > 0));
    }

    /**
     * Sets the Retailer instance name. A null value is ignored.
     *
     * @param nuVal the instance name.
     * @return this builder.
     */
    @Override
    public IRetailerBuilder name(String nuVal) throws IllegalArgumentException, GNDBException {
        // Log4j2 entry
        LOGGER.traceEntry("name(): oldVal={}, newVal={}", this.name, nuVal);

        // if nuVal is null, do not set. ignore as not necessarily a fault
        if (nuVal == null) {
            return this;
        }

        // Setting the same name again is not counted as a change, so needSave() stays false and no
        // update is issued.
        if (nuVal.equals(this.name)) {
            return this;
        }

        this.name = nuVal;
        changedName = true;
        somethingChanged = true;

        // Log4j2 exit
        LOGGER.traceExit();
        return this;
    }

    /**
     * Sets the Retailer instance description.
     *
     * @param nuVal the instance description.
     * @return this builder.
     */
    @Override
    public IRetailerBuilder description(String nuVal) {
        // Log4j2 entry
        LOGGER.traceEntry("description(): oldVal={}, newVal={}", this.description, nuVal);

        // The null checks let a field move between null and a value in either direction. Setting
        // null on a field that has a value counts as a change and is written as SQL NULL.
        if (nuVal == null && this.description == null) {
            return this;
        }
        if (nuVal != null && this.description != null && nuVal.equals(this.description)) {
            return this;
        }

        this.description = nuVal;
        changedDescription = true;
        somethingChanged = true;

        // Log4j2 exit
        LOGGER.traceExit();
        return this;
    }

    /**
     * Sets the Retailer instance address. Can be set to null.
     *
     * @param nuVal the address.
     * @return this builder.
     */
    @Override
    public IRetailerBuilder address(String nuVal) {
        // Log4j2 entry
        LOGGER.traceEntry("address(): oldVal={}, newVal={}", this.address, nuVal);

        if (nuVal == null && this.address == null) {
            return this;
        }
        if (nuVal != null && this.address != null && nuVal.equals(this.address)) {
            return this;
        }

        this.address = nuVal;
        changedAddress = true;
        somethingChanged = true;

        // Log4j2 exit
        LOGGER.traceExit();
        return this;
    }

    /**
     * Sets the Retailer instance Web Site URL. Can be set to null.
     *
     * @param nuVal the webSite.
     * @return this builder.
     */
    @Override
    public IRetailerBuilder webSite(String nuVal) {
        // Log4j2 entry
        LOGGER.traceEntry("webSite(): oldVal={}, newVal={}", this.webSite, nuVal);

        if (nuVal == null && this.webSite == null) {
            return this;
        }
        if (nuVal != null && this.webSite != null && nuVal.equals(this.webSite)) {
            return this;
        }

        this.webSite = nuVal;
        changedWebSite = true;
        somethingChanged = true;

        // Log4j2 exit
        LOGGER.traceExit();
        return this;
    }

    /**
     * Sets the Retailer instance e-mail address. Can be set to null.
     *
     * @param nuVal the e-mail address.
     * @return this builder.
     */
    @Override
    public IRetailerBuilder eMail(String nuVal) {
        // Log4j2 entry
        LOGGER.traceEntry("eMail(): oldVal={}, newVal={}", this.eMail, nuVal);

        if (nuVal == null && this.eMail == null) {
            return this;
        }
        if (nuVal != null && this.eMail != null && nuVal.equals(this.eMail)) {
            return this;
        }

        this.eMail = nuVal;
        changedEMail = true;
        somethingChanged = true;

        // Log4j2 exit
        LOGGER.traceExit();
        return this;
    }

    /**
     * Sets the contact retailer phone number. Can be set to null.
     *
     * @param nuVal the retailer phone number.
     * @return this.
     */
    @Override
    public IRetailerBuilder phone(String nuVal) {
        // Log4j2 entry
        LOGGER.traceEntry("phone(): oldVal={}, newVal={}", this.phone, nuVal);

        if (nuVal == null && this.phone == null) {
            return this;
        }
        if (nuVal != null && this.phone != null && nuVal.equals(this.phone)) {
            return this;
        }

        this.phone = nuVal;
        changedPhone = true;
        somethingChanged = true;

        // Log4j2 exit
        LOGGER.traceExit();
        return this;
    }

    /**
     * Sets the contact retailer mobile number. Can be set to null.
     *
     * @param nuVal the instance contact mobile number.
     * @return this.
     */
    @Override
    public IRetailerBuilder mobile(String nuVal) {
        // Log4j2 entry
        LOGGER.traceEntry("mobile(): oldVal={}, newVal={}", this.mobile, nuVal);

        if (nuVal == null && this.mobile == null) {
            return this;
        }
        if (nuVal != null && this.mobile != null && nuVal.equals(this.mobile)) {
            return this;
        }

        this.mobile = nuVal;
        changedMobile = true;
        somethingChanged = true;

        // Log4j2 exit
        LOGGER.traceExit();
        return this;
    }

    /**
     * Sets the Retailer ownBrandOnly indicator.
     *
     * @param nuVal boolean indicating supplier only deals in own-brand items.
     * @return this.
     */
    @Override
    public IRetailerBuilder ownBrandOnly(boolean nuVal) {
        // Log4j2 entry
        LOGGER.traceEntry("ownBrandOnly(): oldVal={}, newVal={}", this.ownBrandOnly, nuVal);

        // XOR is true only when the values differ, so an unchanged flag returns early without
        // marking the builder as changed.
        if (!(nuVal ^ this.ownBrandOnly)) {
            return this;
        }
        this.ownBrandOnly = nuVal;
        changedOwnBrandOnly = true;
        somethingChanged = true;

        // Log4j2 exit
        LOGGER.traceExit();
        return this;
    }

    /**
     * Adds one or more new comments to the notebook entry.
     * <p>
     * Will be saved to the database only on calling save().
     *
     * @param comments a list of String objects to be added as comments.
     * @return this.
     */
    @Override
    public IRetailerBuilder addComment(String... comments) {
        LOGGER.traceEntry("addComment[array]()", new Supplier[0]);

        commentHandler.addComment(comments);
        // The change flag is taken from the handler after each call, because a later undo, such as
        // undeleting a comment, can make the handler report no change again.
        changedComments = commentHandler.isChangedComments();

        // Log4j2 exit
        LOGGER.traceExit("addComment");
        return this;
    }

    /**
     * Adds one or more new comments to the notebook entry.
     * <p>
     * Will be saved to the database only on calling save().
     *
     * @param comments a list of String objects to be added as comments.
     * @return this.
     */
    @Override
    public IRetailerBuilder addComment(List<String> comments) {
        LOGGER.traceEntry("addComment<list>()", new Supplier[0]);

        commentHandler.addComment(comments);
        changedComments = commentHandler.isChangedComments();

        // Log4j2 exit
        LOGGER.traceExit("addComment");
        return this;
    }

    /**
     * Observer method for deleting or undeleting comments by relative index.
     *
     * @param index array of indices of contained comment(s) to be updated.
     * @return this.
     */
    IRetailerBuilder deleteComment(int... index) {
        EntryMessage entryMsg = LOGGER.traceEntry("deleteComment()", new Supplier[0]);

        commentHandler.deleteComment(index);
        changedComments = commentHandler.isChangedComments();

        // Log4j2 exit
        LOGGER.traceExit(entryMsg);
        return this;
    }

    /**
     * Observer method for deleting or undeleting comment(s).
     * <p>
     * No error raised if any oldVal arg is not found as not containable by
     * this builder instance.
     *
     * @param oldVal array of any existing IComment fields to be updated,
     *               or for which update is attempted.
     * @return this.
     */
    @Override
    public IRetailerBuilder deleteComment(IComment... oldVal) {
        EntryMessage entryMsg = LOGGER.traceEntry("deleteComment()", new Supplier[0]);

        commentHandler.deleteComment(oldVal);
        changedComments = commentHandler.isChangedComments();

        // Log4j2 exit
        LOGGER.traceExit(entryMsg);
        return this;
    }

    /**
     * Observer method for deleting or undeleting comment(s).
     * <p>
     * No error raised if any oldVal arg is not found as not containable by
     * this builder instance.
     *
     * @param oldVal list of any existing IComment fields to be updated,
     *               or for which update is attempted.
     * @return this.
     */
    @Override
    public IRetailerBuilder deleteComment(List<IComment> oldVal) {
        EntryMessage entryMsg = LOGGER.traceEntry("deleteComment()", new Supplier[0]);

        commentHandler.deleteComment(oldVal);
        changedComments = commentHandler.isChangedComments();

        // Log4j2 exit
        LOGGER.traceExit(entryMsg);
        return this;
    }

    /**
     * Observer method for changing the text of comment(s).
     * <p>
     * No error raised if oldVal arg is not found as not containable by
     * this builder instance.
     *
     * @param oldVal  any existing IComment field to be updated,
     *                or for which update is attempted.
     * @param nuValue the new value of the text.
     * @return this.
     */
    @Override
    public IRetailerBuilder changeComment(IComment oldVal, String nuValue) {
        EntryMessage entryMsg = LOGGER.traceEntry("changeComment()", new Supplier[0]);

        commentHandler.changeComment(oldVal, nuValue);
        changedComments = commentHandler.isChangedComments();

        // Log4j2 exit
        LOGGER.traceExit(entryMsg);
        return this;
    }

    /**
     * Observer method for changing the date of comment(s).
     * <p>
     * No error raised if oldVal arg is not found as not containable by
     * this builder instance.
     *
     * @param oldVal  any existing IComment field to be updated,
     *                or for which update is attempted.
     * @param nuValue the new value of the comment date.
     * @return this.
     */
    @Override
    public IRetailerBuilder changeComment(IComment oldVal, LocalDate nuValue) {
        EntryMessage entryMsg = LOGGER.traceEntry("changeComment()", new Supplier[0]);

        commentHandler.changeComment(oldVal, nuValue);
        changedComments = commentHandler.isChangedComments();

        // Log4j2 exit
        LOGGER.traceExit(entryMsg);
        return this;
    }

    /**
     * Observer method for changing the text and/or date of comment(s).
     * <p>
     * No error raised if oldVal arg is not found as not containable by
     * this builder instance.
     *
     * @param oldVal   any existing IComment field to be updated,
     *                 or for which update is attempted.
     * @param nuDate   the new value of the comment date.
     * @param nuString the new value of the comment text.
     * @return this.
     */
    @Override
    public IRetailerBuilder changeComment(IComment oldVal, LocalDate nuDate, String nuString) {
        EntryMessage entryMsg = LOGGER.traceEntry("changeComment()", new Supplier[0]);

        commentHandler.changeComment(oldVal, nuDate, nuString);
        changedComments = commentHandler.isChangedComments();

        // Log4j2 exit
        LOGGER.traceExit(entryMsg);
        return this;
    }

    /**
     * If there is a change in this builder, saves the current contents
     * to a new or existing RDBMS table row.
     * <p>
     * If an insert it is preceded by a check that the name supplied
     * does not already exist.
     * <p>
     * This supports the builder pattern, i.e.
     * <code>Retailer rtr = Retailer.makeBuilder().name().etc.save()</code>
     *
     * @return the saved IRetailer instance, as held in the cache. The
     * <code>IRetailer#isReplaced()</code> method for the replaced instance, will return true.
     * @throws GNDBException if there is a transaction issue, either with the RDBMS
     *                       itself, the table, or the SQL statement(s).
     * @see #isNameDuplicate
     * @see IRetailer#isReplaced
     */
    @Override
    public IRetailer save() throws GNDBException {
        EntryMessage entryMsg = LOGGER.traceEntry(
                "save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}",
                somethingChanged, newInstance, changedComments, changedAncestor);

        // An existing instance with no pending change just returns the cached copy. A new instance
        // always goes on to insert, even when no field was set.
        if (!somethingChanged && !newInstance && !changedComments && !changedAncestor) {
            // Log4j2 exit
            LOGGER.traceExit("nothing changed");
            return MySQLCache.cacheRetailer.get(id);
        }
        if (newInstance) {
            doInsert();
        } else if (somethingChanged) {
            doUpdate();
        }

        // Comments are saved after the insert or update, because for a new retailer the id is
        // known only once doInsert has run.
        if (changedComments) {
            commentHandler.setParentId(id);
            commentHandler.save();
        }
        // Marks the retailer cache as invalid. For an existing row the stale entry is removed, so
        // the fetch below reloads it from the database.
        MySQLCache.invalidRetailer = true;
        if (!newInstance && (somethingChanged || changedComments)) {
            MySQLCache.cacheRetailer.remove(id);
        }
        // The reload fills MySQLCache.cacheRetailer, and the instance returned comes from the
        // cache rather than from this builder's fields.
        new RetailerLister().id(id).fetch();
        IRetailer nuVal = MySQLCache.cacheRetailer.get(id);

        // will be null if newInstance
        if (oldInstance != null) {
            // Tells the instance this builder was made from that it is now superseded by nuVal.
            // nuVal then takes its place, so a later save() or delete() notifies the saved one.
            oldInstance.flagReplaced(nuVal);
        }

        // Every change flag is reset so that a repeated save() with no new edits takes the early
        // "nothing changed" path.
        oldInstance = nuVal;
        newInstance = false;
        somethingChanged = false;
        changedComments = false;
        changedAncestor = false;
        changedName = false;
        changedDescription = false;
        changedAddress = false;
        changedWebSite = false;
        changedEMail = false;
        changedPhone = false;
        changedMobile = false;
        changedOwnBrandOnly = false;

        // Log4j2 exit
        LOGGER.traceExit(entryMsg);
        return nuVal;
    }

    /**
     * Test if there is anything to be saved.
     *
     * @return true if anything has been changed; false otherwise.
     * @see #save
     */
    @Override
    public boolean needSave() {
        // newInstance is not counted here. A new builder with nothing set reports false, but
        // canSave() still checks its name.
        return somethingChanged || changedComments || changedAncestor;
    }

    /**
     * Test if it is possible to invoke the <code>save()</code> method.
     *
     * @return true if all necessary data has been supplied; false otherwise.
     * @see #save
     */
    @Override
    public boolean canSave() {
        // Log4j2 entry
        LOGGER.traceEntry("canSave(): newInstance={}", newInstance);

        // With nothing to save, saving is allowed because save() will do no database write for an
        // existing instance. A new instance is always inserted, so it is always checked.
        if (!needSave() && !newInstance) {
            return true;
        }

        if (name == null || name.isEmpty()) {
            LOGGER.debug("name not set");
            return false;
        } else {
            try {
                if (isNameDuplicate(name)) {
                    LOGGER.debug("RetailerBuilder: canSave(): {} already exists", name);
                    return false;
                }
                return true;
            } catch (GNDBException ex) {
                // Log4j2 throw exception debug level
                throw LOGGER.throwing(Level.DEBUG, new IllegalArgumentException(
                        "PlantSpeciesBuilder: commonName: " + name + " already exists"
                ));
            }
        }
    }

    /**
     * Reports on whether it is possible to delete the corresponding Retailer database row.
     * <p>
     * Note that these methods are currently linear, i.e. only one query is made at time.
     *
     * @return true if it is possible; false otherwise.
     * @throws GNDBException if there is an issue with the MySQL data base.
     */
    @Override
    public boolean canDelete() throws GNDBException {
        return queryDBImpl(true).canDelete();
    }

    /**
     * Reports on the reasons for not being able to delete the corresponding Retailer database row.
     * <p>
     * Note that these methods are currently linear, i.e. only one query is made at time.
     *
     * @return the reason report objects.
     * @throws GNDBException if there is an issue with the MySQL data base.
     */
    @Override
    public FailReasons queryDeleteBan() throws GNDBException {
        return queryDBImpl(false);
    }

    /**
     * With terminate true, this stops at the first dependency found and returns a FailReasons with
     * only that flag set. With terminate false, it runs all three checks and sets one flag each
     * for own-brand products, purchases and retailer products.
     */
    private FailReasons queryDBImpl(boolean terminate) throws GNDBException {
        // Log4j2 prepare entry
        EntryMessage entryMsg = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);

        // An unsaved retailer has no row, so all three reasons are reported as set and canDelete()
        // returns false.
        if (newInstance) {
            // Log4j2 exit
            return LOGGER.traceExit(entryMsg, new FailReasons(true, true, true));
        }

        int rv = 0;
        FailReasons reasonReport = new FailReasons(false, false, false);

        try (
                Connection sqlCon = DBConnection.getConnection();
                Statement stmt = sqlCon.createStatement();
        ) {
            // check whether retailer has own brand products
            String query;
            switch (DBConnection.DB_IN_USE) {
                case MariaDB, MySQL ->
                    query = "select exists (select 1 from productbrand where ownBrandRetailerId = " + id + ") as fred";
                case hsqldb ->
                    query = "select exists (select 1 from productbrand where ownBrandRetailerId = " + id
                    + ") as fred from (values(99))";
                case MSSQLServer ->
                    query = "select CASE WHEN EXISTS (select 1 from productbrand where ownBrandRetailerId = " + id
                    + ") THEN 1 ELSE 0 END as fred";
                default -> {
                    // must be one of the above, sanity check
                    LOGGER.error("canDelete(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("RetailerBuilder: canDelete(): no known RDBMS"));
                }
            }

            LOGGER.debug("canDelete(): query: {}", query);

            ResultSet rs = stmt.executeQuery(query);
            rs.next();
            boolean readValue = rs.getBoolean("fred");
            rs.close();

            LOGGER.debug("canDelete(): readValue: {}", readValue);

            if (readValue) {
                // terminate if flagged
                if (terminate) {
                    return LOGGER.traceExit(entryMsg, new FailReasons(true, false, false));
                } else {
                    // FailReasons is rebuilt with one flag set and the other two copied, which
                    // keeps any reasons already found.
                    reasonReport = new FailReasons(true, reasonReport.purchase(), reasonReport.product());
                }
            }

            // check whether retailer is used by purchases
            switch (DBConnection.DB_IN_USE) {
                case MariaDB, MySQL ->
                    query = "select exists (select 1 from purchase where retailerId = " + id + ") as fred";
                case hsqldb ->
                    query = "select exists (select 1 from purchase where retailerId = " + id + ") as fred from (values(99))";
                case MSSQLServer ->
                    query = "select CASE WHEN EXISTS (select 1 from purchase where retailerId = " + id + ") THEN 1 ELSE 0 END as fred";
                default -> {
                    LOGGER.error("canDelete(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("RetailerBuilder: canDelete(): no known RDBMS"));
                }
            }

            LOGGER.debug("canDelete(): query: {}", query);

            rs = stmt.executeQuery(query);
            rs.next();
            readValue = rs.getBoolean("fred");
            rs.close();

            LOGGER.debug("canDelete(): readValue: {}", readValue);

            if (readValue) {
                // terminate if flagged
                if (terminate) {
                    return LOGGER.traceExit(entryMsg, new FailReasons(false, true, false));
                } else {
                    reasonReport = new FailReasons(reasonReport.brand(), true, reasonReport.product());
                }
            }

            // as last RetailerHasProduct check
            switch (DBConnection.DB_IN_USE) {
                case MariaDB, MySQL ->
                    query = "select exists (select 1 from retailerhasproduct where retailerId = " + id + ") as fred";
                case hsqldb ->
                    query = "select exists (select 1 from retailerhasproduct where retailerId = " + id + ") as fred from (values(99))";
                case MSSQLServer ->
                    query = "select CASE WHEN EXISTS (select 1 from retailerhasproduct where retailerId = " + id + ") THEN 1 ELSE 0 END as fred";
                default -> {
                    LOGGER.error("canDelete(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("RetailerBuilder: canDelete(): no known RDBMS"));
                }
            }

            LOGGER.debug("canDelete(): query: {}", query);

            rs = stmt.executeQuery(query);
            rs.next();
            readValue = rs.getBoolean("fred");
            rs.close();

            LOGGER.debug("canDelete(): readValue: {}", readValue);

            if (readValue) {
                if (terminate) {
                    return LOGGER.traceExit(entryMsg, new FailReasons(false, false, true));
                } else {
                    reasonReport = new FailReasons(reasonReport.brand(), reasonReport.purchase(), true);
                }
            }

            stmt.close();
        } catch (SQLException sqle) {
            // Log4j2 trace exception
            LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    sqle.getErrorCode(), sqle.getSQLState(), sqle.getMessage());
            throw new GNDBException(sqle, sqle.getErrorCode(), sqle.getSQLState());
        }

        return LOGGER.traceExit(entryMsg, reasonReport);
    }

    /**
     * If the Retailer instance is an existing database row, delete it.
     *
     * @throws GNDBException if there is a transaction access error.
     */
    @Override
    public void delete() throws GNDBException {
        // Log4j2 entry
        EntryMessage entryMsg = LOGGER.traceEntry("delete(): newInstance={}", newInstance);

        // if new, ignore
        if (newInstance) {
            return;
        }
        // queries database also ...
        if (!canDelete()) {
            return;
        }

        int rv = 0;
        // The statement is keyed on the numeric id that was set when this builder was made from an
        // existing row.
        String deleteQuery = "delete from retailer where retailerId = " + this.id;
        LOGGER.debug("delete(): query: {}", deleteQuery);

        try (
                Connection sqlCon = DBConnection.getConnection();
                Statement stmt = sqlCon.createStatement();
        ) {
            rv = stmt.executeUpdate(deleteQuery);
            LOGGER.debug("delete(): result: {}", rv);
            // Comments are removed only when the retailer row was actually deleted. Comments are
            // removed only when the retailer row was actually deleted. The retailer row goes
            // first, and any comments owned by it that match ownerType 'SU' are removed afterwards
            // with a separate statement on the same connection.
            if (rv > 0) {
                // need to manually delete any retailer comments ...
                String commentQuery = "delete from comment where ownerId = " + this.id
                        + " and ownerType = 'SU'";
                int rs = stmt.executeUpdate(commentQuery);
                LOGGER.debug("delete() comments: result: {}", rs);
            }
            stmt.close();
        } catch (SQLException sqle) {
            // Log4j2 trace exception
            LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    sqle.getErrorCode(), sqle.getSQLState(), sqle.getMessage());
            throw new GNDBException(sqle, sqle.getErrorCode(), sqle.getSQLState());
        }

        // The cache and the old instance are updated only when a row went away, but oldInstance is
        // cleared in every case, so the builder cannot delete the same row twice.
        if (rv > 0) {
            if (oldInstance != null) {
                oldInstance.flagDeleted();
            }
            MySQLCache.cacheRetailer.remove(id);
        }
        oldInstance = null;
        // Log4j2 exit
        LOGGER.traceExit(entryMsg);
    }

    /**
     * Updates the MySQL RDBMS table row with any changed fields.
     *
     * @throws GNDBException if there was a transaction problem.
     */
    private void doUpdate() throws GNDBException {

        EntryMessage entryMsg = LOGGER.traceEntry(
                "doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);

        // save() calls this only for an existing row with changes, and these guards keep it
        // harmless if it is called in any other case.
        if (newInstance) {
            return;
        }

        if (!somethingChanged) {
            return;
        }

        // assemble the dynamic statement
        StringBuilder sqlBld = new StringBuilder("update retailer set ");

        if (changedName) {
            sqlBld.append("name = ?, ");
        }
        if (changedDescription) {
            sqlBld.append("description = ?, ");
        }
        if (changedAddress) {
            sqlBld.append("address = ?, ");
        }
        if (changedWebSite) {
            sqlBld.append("webSite = ?, ");
        }
        if (changedEMail) {
            sqlBld.append("eMail = ?, ");
        }
        if (changedPhone) {
            sqlBld.append("phone = ?, ");
        }
        if (changedMobile) {
            sqlBld.append("mobile = ?, ");
        }
        if (changedOwnBrandOnly) {
            sqlBld.append("ownBrandOnly = ?, ");
        }

        // Removes the trailing ", " after the last changed column. save() calls this only when
        // somethingChanged is true, and every setter that sets that flag also sets one of the
        // column flags, so at least one "col = ?, " is always present here.
        sqlBld.delete(sqlBld.length() - 2, sqlBld.length());

        // The id is appended as a literal rather than bound, so the parameter indexes below cover
        // only the SET columns.
        sqlBld.append(" where retailerId = ").append(this.id);

        LOGGER.debug("doUpdate(): query={} ", sqlBld.toString());

        try (
                Connection sqlCon = DBConnection.getConnection();
                PreparedStatement stmt = sqlCon.prepareStatement(sqlBld.toString());
        ) {

            // Parameters are bound in exactly the order the SET clauses were appended above. Each
            // changed flag takes one index, so the two flag sequences must stay in step.
            int indx = 1;
            if (changedName) {
                LOGGER.debug("doUpdate(): param {}={}", indx, name);
                stmt.setString(indx++, name);
            }
            if (changedDescription) {
                if (description == null) {
                    LOGGER.debug("doUpdate(): param {} null", indx);
                    stmt.setNull(indx++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", indx, description);
                    stmt.setString(indx++, this.description);
                }
            }
            if (changedAddress) {
                if (this.address == null) {
                    LOGGER.debug("doUpdate(): param {} null", indx);
                    stmt.setNull(indx++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", indx, address);
                    stmt.setString(indx++, this.address);
                }
            }
            if (changedWebSite) {
                if (this.webSite == null) {
                    LOGGER.debug("doUpdate(): param {} null", indx);
                    stmt.setNull(indx++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", indx, webSite);
                    stmt.setString(indx++, this.webSite);
                }
            }
            if (changedEMail) {
                if (this.eMail == null) {
                    LOGGER.debug("doUpdate(): param {} null", indx);
                    stmt.setNull(indx++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", indx, eMail);
                    stmt.setString(indx++, this.eMail);
                }
            }
            if (changedPhone) {
                if (this.phone == null) {
                    LOGGER.debug("doUpdate(): param {} null", indx);
                    stmt.setNull(indx++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", indx, phone);
                    stmt.setString(indx++, this.phone);
                }
            }
            if (changedMobile) {
                if (this.mobile == null) {
                    LOGGER.debug("doUpdate(): param {} null", indx);
                    stmt.setNull(indx++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", indx, mobile);
                    stmt.setString(indx++, this.mobile);
                }
            }
            if (changedOwnBrandOnly) {
                LOGGER.debug("doUpdate(): param {}={}", indx, ownBrandOnly);
                stmt.setBoolean(indx++, this.ownBrandOnly);
            }

            stmt.executeUpdate();

        } catch (SQLException sqle) {
            // Log4j2 trace exception
            LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    sqle.getErrorCode(), sqle.getSQLState(), sqle.getMessage());
            throw new GNDBException(sqle, sqle.getErrorCode(), sqle.getSQLState());
        }

        // Log4j2 exit
        LOGGER.traceExit(entryMsg);
    }

    /**
     * Inserts the RDBMS table with the supplied field values.
     *
     * @throws GNDBException if there was a transaction problem.
     */
    private void doInsert() throws GNDBException {

        EntryMessage entryMsg = LOGGER.traceEntry(
                "doInsert(): newInstance={}", newInstance);

        if (!newInstance) {
            return;
        }

        // canSave() checks for a non-empty name and runs the duplicate-name query. A new builder
        // always has needSave() true when a name was set, because name() sets somethingChanged.
        if (!canSave()) {
            throw LOGGER.throwing(Level.ERROR, new IllegalStateException(
                    "doInsert(): save criteria not met"));
        }
        // A new instance gets its name only through name(), so changedName is false exactly when
        // no name was ever supplied.
        if (!changedName) {
            throw LOGGER.throwing(Level.ERROR, new IllegalStateException(
                    "RetailerBuilder: doInsert(): name unspecified"));
        }

        // assemble the dynamic statement
        StringBuilder sqlBld = new StringBuilder("insert into retailer (");
        // name and ownBrandOnly are always inserted. ownBrandOnly is a primitive that defaults to
        // false, so it always has a value. The other columns appear only when their setter
        // recorded a change.
        sqlBld.append("name, ");
        sqlBld.append("ownBrandOnly, ");
        if (changedDescription) {
            sqlBld.append("description, ");
        }
        if (changedAddress) {
            sqlBld.append("address, ");
        }
        if (changedWebSite) {
            sqlBld.append("webSite, ");
        }
        if (changedEMail) {
            sqlBld.append("eMail, ");
        }
        if (changedPhone) {
            sqlBld.append("phone, ");
        }
        if (changedMobile) {
            sqlBld.append("mobile, ");
        }

        // Turns the trailing ", " of the column list into the start of the values list. For
        // example, "insert into retailer (name, ownBrandOnly, " becomes "insert into retailer
        // (name, ownBrandOnly) values (".
        sqlBld.replace(sqlBld.length() - 2, sqlBld.length(), ") values (");

        // Placeholders must match the column list above one for one and in the same order.
        sqlBld.append("?, ");   // name
        sqlBld.append("?, ");   // ownBrandOnly
        if (changedDescription) {
            sqlBld.append("?, ");
        }
        if (changedAddress) {
            sqlBld.append("?, ");
        }
        if (changedWebSite) {
            sqlBld.append("?, ");
        }
        if (changedEMail) {
            sqlBld.append("?, ");
        }
        if (changedPhone) {
            sqlBld.append("?, ");
        }
        if (changedMobile) {
            sqlBld.append("?, ");
        }

        sqlBld.replace(sqlBld.length() - 2, sqlBld.length(), ")");

        LOGGER.debug("doInsert(): query={}", sqlBld.toString());

        try (
                Connection sqlCon = DBConnection.getConnection();
                PreparedStatement stmt = sqlCon.prepareStatement(sqlBld.toString(),
                        Statement.RETURN_GENERATED_KEYS);) {

            int indx = 1;
            LOGGER.debug("doInsert(): param {}={}", indx, name);
            stmt.setString(indx++, this.name);
            LOGGER.debug("doInsert(): param {}={}", indx, ownBrandOnly);
            stmt.setBoolean(indx++, this.ownBrandOnly);

            if (changedDescription) {
                if (this.description == null) {
                    LOGGER.debug("doInsert(): param {} null", indx);
                    stmt.setNull(indx++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", indx, description);
                    stmt.setString(indx++, this.description);
                }
            }
            if (changedAddress) {
                if (this.address == null) {
                    LOGGER.debug("doInsert(): param {} null", indx);
                    stmt.setNull(indx++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", indx, address);
                    stmt.setString(indx++, this.address);
                }
            }
            if (changedWebSite) {
                if (this.webSite == null) {
                    LOGGER.debug("doInsert(): param {} null", indx);
                    stmt.setNull(indx++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", indx, webSite);
                    stmt.setString(indx++, this.webSite);
                }
            }
            if (changedEMail) {
                if (this.eMail == null) {
                    LOGGER.debug("doInsert(): param {} null", indx);
                    stmt.setNull(indx++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", indx, eMail);
                    stmt.setString(indx++, this.eMail);
                }
            }
            if (changedPhone) {
                if (this.phone == null) {
                    LOGGER.debug("doInsert(): param {} null", indx);
                    stmt.setNull(indx++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", indx, phone);
                    stmt.setString(indx++, this.phone);
                }
            }
            if (changedMobile) {
                if (this.mobile == null) {
                    LOGGER.debug("doInsert(): param {} null", indx);
                    stmt.setNull(indx++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", indx, mobile);
                    stmt.setString(indx++, this.mobile);
                }
            }

            stmt.executeUpdate();

            // Reads the generated key so that save() can attach comments and look up the cache
            // using the real id instead of -1.
            ResultSet rs = stmt.getGeneratedKeys();
            rs.next();
            int newId = rs.getInt(1);
            LOGGER.debug("doInsert(): newId: {}", newId);

            this.id = newId;

        } catch (SQLException sqle) {
            // Log4j2 trace exception
            LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    sqle.getErrorCode(), sqle.getSQLState(), sqle.getMessage());
            throw new GNDBException(sqle, sqle.getErrorCode(), sqle.getSQLState());
        }

        // Log4j2 exit
        LOGGER.traceExit(entryMsg);
    }

    /**
     * Inserts a complete retailer read from a JSON source, with every column plus any comments.
     * Unlike doInsert, it does not check for duplicate names, does not use the change flags, and
     * does not touch the cache.
     */
    void doJsonInsert(Retailer newVal) throws GNDBException {

        EntryMessage entryMsg = LOGGER.traceEntry(
                "doJsonInsert(): newVal={}", newVal);

        int currId = newVal.getId();

        // assemble the dynamic statement
        StringBuilder sqlBld = new StringBuilder("insert into retailer (");

        // A positive id from the JSON source is written literally into both the column list and
        // the values list, so the imported row keeps its original key. An id of zero or less lets
        // the database assign one.
        if (newVal.getId() > 0) {
            sqlBld.append("retailerId, ");
        }
        sqlBld.append("name, ");

        sqlBld.append("description, ");
        sqlBld.append("address, ");
        sqlBld.append("webSite, ");
        sqlBld.append("eMail, ");
        sqlBld.append("phone, ");
        sqlBld.append("mobile, ");
        sqlBld.append("ownBrandOnly, ");
        sqlBld.append("lastUpdated, ");
        sqlBld.append("created, ");

        // Replaces the trailing ", " with ")". Every column name ends in ", ", so the last two
        // characters are always that separator.
        sqlBld.replace(sqlBld.length() - 2, sqlBld.length(), ")");

        // hsqldb rejects an explicit value for an identity column unless the insert says
        // "overriding system value", so the clause is added only when the JSON entry carries its
        // own id. With id 0 or less the database generates the key and the clause must be absent.
        if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb && newVal.getId() > 0) {
            sqlBld.append(" overriding system value ");
        }

        sqlBld.append(" values (");

        if (newVal.getId() > 0) {
            sqlBld.append(newVal.getId()).append(", ");
        }
        // Ten placeholders, for name, description, address, webSite, eMail, phone, mobile,
        // ownBrandOnly, lastUpdated and created. These must stay in the same order as the column
        // list and the setter calls below.
        sqlBld.append("?, ");   // name
        sqlBld.append("?, ");
        sqlBld.append("?, ");
        sqlBld.append("?, ");
        sqlBld.append("?, ");
        sqlBld.append("?, ");
        sqlBld.append("?, ");
        sqlBld.append("?, ");
        sqlBld.append("?, ");
        sqlBld.append("?, ");

        sqlBld.replace(sqlBld.length() - 2, sqlBld.length(), ")");

        LOGGER.debug("doJsonInsert(): query={}", sqlBld.toString());

        try (
                Connection sqlCon = DBConnection.getConnection();
                PreparedStatement stmt = sqlCon.prepareStatement(sqlBld.toString(),
                        Statement.RETURN_GENERATED_KEYS);) {

            int indx = 1;
            LOGGER.debug("doJsonInsert(): param {}={}", indx, newVal.getName());
            stmt.setString(indx++, newVal.getName());

            if (newVal.getDescription().isEmpty()) {
                LOGGER.debug("doJsonInsert(): param {} null", indx);
                stmt.setNull(indx++, Types.VARCHAR);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", indx, newVal.getDescription().get());
                stmt.setString(indx++, newVal.getDescription().get());
            }
            if (newVal.getAddress().isEmpty()) {
                LOGGER.debug("doJsonInsert(): param {} null", indx);
                stmt.setNull(indx++, Types.VARCHAR);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", indx, newVal.getAddress().get());
                stmt.setString(indx++, newVal.getAddress().get());
            }
            if (newVal.getWebSite().isEmpty()) {
                LOGGER.debug("doJsonInsert(): param {} null", indx);
                stmt.setNull(indx++, Types.VARCHAR);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", indx, newVal.getWebSite().get());
                stmt.setString(indx++, newVal.getWebSite().get());
            }
            if (newVal.getEMail().isEmpty()) {
                LOGGER.debug("doJsonInsert(): param {} null", indx);
                stmt.setNull(indx++, Types.VARCHAR);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", indx, newVal.getEMail().get());
                stmt.setString(indx++, newVal.getEMail().get());
            }
            if (newVal.getPhone().isEmpty()) {
                LOGGER.debug("doJsonInsert(): param {} null", indx);
                stmt.setNull(indx++, Types.VARCHAR);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", indx, newVal.getPhone().get());
                stmt.setString(indx++, newVal.getPhone().get());
            }
            if (newVal.getMobile().isEmpty()) {
                LOGGER.debug("doJsonInsert(): param {} null", indx);
                stmt.setNull(indx++, Types.VARCHAR);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", indx, newVal.getMobile().get());
                stmt.setString(indx++, newVal.getMobile().get());
            }

            LOGGER.debug("doJsonInsert(): param {}={}", indx, newVal.isOwnBrandOnly());
            stmt.setBoolean(indx++, newVal.isOwnBrandOnly());

            LOGGER.debug("doJsonInsert(): param {}={}", indx, newVal.getLastUpdated());
            // Timestamp.valueOf needs a non-null LocalDateTime, so the imported entry must carry
            // both lastUpdated and created. The timestamps are copied as given rather than set by
            // the database.
            stmt.setTimestamp(indx++, Timestamp.valueOf(newVal.getLastUpdated()));

            LOGGER.debug("doJsonInsert(): param {}={}", indx, newVal.getCreated());
            stmt.setTimestamp(indx++, Timestamp.valueOf(newVal.getCreated()));

            // SQL Server refuses an explicit value in an identity column unless IDENTITY_INSERT is
            // on for the table. It is switched on through the same connection as the prepared
            // insert because the setting belongs to the session.
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer && newVal.getId() > 0) {
                sqlCon.createStatement().execute("SET IDENTITY_INSERT retailer ON");
            }

            stmt.executeUpdate();
            // When the JSON entry had no positive id the row took a generated key, and that key is
            // read back so the comments below are attached to the new row. When the id was
            // supplied it is used as it stands.
            if (currId <= 0) {
                ResultSet rs = stmt.getGeneratedKeys();
                rs.next();
                currId = rs.getInt(1);
                LOGGER.debug("doJsonInsert(): currId: {}", currId);
            }
            // IDENTITY_INSERT is switched off again on the same session, since SQL Server allows
            // it on for only one table per session at a time. If executeUpdate throws, this line
            // is skipped and the setting stays on until the connection is closed.
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                sqlCon.createStatement().execute("SET IDENTITY_INSERT retailer OFF");
            }

            // Comments go through the same connection as the retailer insert, and they need the
            // final currId as their owner id.
            if (!newVal.getComments().isEmpty()) {
                CommentBuilder commentBld
                        = new CommentBuilder(NotebookEntryType.RETAILER, currId);
                commentBld.doJsonInsert(newVal.getComments(), sqlCon);
            }

        } catch (SQLException sqle) {
            // Log4j2 trace exception
            LOGGER.error("doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    sqle.getErrorCode(), sqle.getSQLState(), sqle.getMessage());
            throw new GNDBException(sqle, sqle.getErrorCode(), sqle.getSQLState());
        }

        // Log4j2 exit
        LOGGER.traceExit(entryMsg);
    }

    /**
     * Retailers take no part in story-line lineage. All ancestor and descendant operations are
     * no-ops that return this, false or an empty tree, and changedAncestor is never set.
     */
    @Override
    public boolean hasAncestor() throws GNDBException {
        return false;
    }

    @Override
    public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
        return StoryLineTree.emptyTree();
    }

    @Override
    public IRetailerBuilder ancestor(IPurchaseItem newVal) throws GNDBException {
        return this;
    }

    @Override
    public IRetailerBuilder ancestor(IGroundwork newVal) throws GNDBException {
        // not supported
        return this;
    }

    @Override
    public IRetailerBuilder ancestor(IAfflictionEvent newVal) throws GNDBException {
        // not supported
        return this;
    }

    @Override
    public IRetailerBuilder ancestor(IHusbandry newVal) throws GNDBException {
        // not supported
        return this;
    }

    @Override
    public IRetailerBuilder ancestor(ISaleItem newVal) throws GNDBException {
        // not supported
        return this;
    }

    @Override
    public boolean hasDescendant() throws GNDBException {
        return false;
    }

    @Override
    public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException {
        // not supported
        return StoryLineTree.emptyTree();
    }

    @Override
    public boolean addDescendant(IPurchaseItem rhs) throws GNDBException {
        return false;
    }

    @Override
    public boolean addDescendant(IGroundwork rhs) throws GNDBException {
        return false;
    }

    @Override
    public boolean addDescendant(IAfflictionEvent rhs) throws GNDBException {
        return false;
    }

    @Override
    public boolean addDescendant(IHusbandry rhs) throws GNDBException {
        return false;
    }

    @Override
    public boolean addDescendant(ISaleItem rhs) throws GNDBException {
        return false;
    }

}
