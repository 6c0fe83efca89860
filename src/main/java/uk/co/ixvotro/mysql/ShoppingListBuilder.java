/*
 * Creates, changes, saves and deletes shopping-list rows in a relational database through JDBC,
 * and keeps MySQLCache in step with each change. A builder starts empty for a new entry or copied
 * from an existing IShoppingList. Its setters change fields and raise per-field flags, so that
 * save() inserts the row or updates only the changed columns, saves any comment edits through
 * DBCommentHandler, reloads the row into the cache and notifies the old object and the product
 * caches. delete() removes the row and its comments, and doJsonInsert writes a fully populated
 * ShoppingList with its own id and timestamps. Shopping lists take no part in story lines, so the
 * ancestor and descendant methods do nothing.
 */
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
import java.util.Optional;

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
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.IShoppingList;
import uk.co.ixvotro.spi.IShoppingListBuilder;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Each editable field is paired with a changed flag, and save() reads these flags to decide which
 * columns go into the SQL and which caches are told.
 */
final class ShoppingListBuilder implements IShoppingListBuilder {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The entry this builder edits: null for a new entry, replaced by the saved object after each
     * save(), told of replacement or deletion, and set back to null by delete().
     */
    private IShoppingList oldInstance = null;
    /**
     * Decides between insert and update in save(); it stays true until the first save() inserts
     * the row.
     */
    private boolean newInstance;
    private boolean changedAncestor = false;
    /**
     * Is -1 for a new entry until doInsert stores the database-generated key here; save() and
     * delete() then use it as the row key.
     */
    private int id;
    /**
     * A boxed Integer so that null can mean "no product"; doUpdate and doInsert write null as SQL
     * NULL.
     */
    private Integer productId;
    /**
     * Controls whether the productId column appears in the insert or update SQL, and whether
     * save() notifies the product caches.
     */
    private boolean changedProductId = false;
    private String nonspecificItem;
    private boolean changedNonspecificItem = false;
    private LocalDateTime lastUpdated; // maintained by the database
    private LocalDateTime created;  // maintained by the database
    /**
     * Raised by either field setter; for an existing row it is what makes save() run doUpdate.
     */
    private boolean somethingChanged = false;
    /**
     * Copied from commentHandler after every comment call, so it reflects the handler's own view
     * of whether comments changed.
     */
    private boolean changedComments = false;
    private DBCommentHandler commentHandler;

    /**
     * Delegates with null, which the next constructor treats as a new entry.
     */
    ShoppingListBuilder() {
        this((IShoppingList) null);
    }

    ShoppingListBuilder(IShoppingList oldVal) {
        LOGGER.traceEntry("constructor(): oldVal={}", oldVal);
        // A missing entry, or one whose key is null or not an Integer, is handled as a new entry,
        // so save() will insert it.
        if (oldVal == null || oldVal.getKey() == null || !(oldVal.getKey() instanceof Integer)) {
            // this is a new object
            newInstance = true;
            oldInstance = null;
            id = -1;
            // The handler has no parent id yet; save() gives it the generated id before saving
            // comments.
            commentHandler = new DBCommentHandler(NotebookEntryType.SHOPPINGLIST);
        } else {
            // this is an existing item
            newInstance = false;
            oldInstance = oldVal;
            // The concrete ShoppingList class exposes the raw product id, so no product object has
            // to be resolved.
            if (oldVal instanceof ShoppingList sl) {
                id = sl.getId();
                productId = sl.getProductId();
                nonspecificItem = sl.getNonspecificItem().orElse(null);
                lastUpdated = sl.getLastUpdated();
                created = sl.getCreated();
            } else {
                Integer oldKey = oldVal.getKey();
                if (oldKey == null) {
                    return; // not enough information to create the builder
                }
                if (oldKey instanceof Integer) {
                    id = oldKey;
                }
                // Other implementations only give the product itself, so its key is used as the
                // id, and an empty Optional becomes a null id.
                Optional<IProduct> o = oldVal.getProduct();
                if (o.isEmpty()) {
                    productId = null;
                } else {
                    productId = o.get().getKey();
                }
                nonspecificItem = oldVal.getNonspecificItem().orElse(null);
                lastUpdated = oldVal.getLastUpdated();
                created = oldVal.getCreated();
            }
            // The handler is bound to the existing row id, so comments already stored against it
            // can be changed or deleted.
            commentHandler = new DBCommentHandler(NotebookEntryType.SHOPPINGLIST, id);
            LOGGER.traceExit();
        }
    }

    /**
     * Sets the product by its id without needing a product object; setting the id it already has
     * (5 then 5) returns without raising any flag, and because the argument is a primitive int
     * this method cannot clear the product.
     */
    IShoppingListBuilder productId(int newVal) {
        LOGGER.traceEntry("productId(): oldVal={}, newVal={}", productId, newVal);
        // The null check is needed because == on a null Integer would throw when unboxed.
        if (productId != null && productId == newVal) {
            return this;
        }
        productId = newVal;
        changedProductId = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }

    /**
     * Sets or clears the product by object, keeping only its key. Null when there is no product,
     * or a product with the same key, is a no-op. A null argument clears the id, and a product
     * whose key is null also leaves productId null.
     */
    @Override
    public IShoppingListBuilder product(IProduct newVal) {
        LOGGER.traceEntry("product(): oldVal={}, newVal={}", productId, newVal);
        if (newVal == null && productId == null) {
            return this;
        }
        if (newVal != null && productId != null) {
            if (productId.equals(newVal.getKey())) {
                return this;
            }
        }
        if (newVal == null) {
            productId = null;
        } else {
            productId = newVal.getKey();
        }
        changedProductId = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }

    /**
     * Null-safe equality: null to null, or "milk" to "milk", changes nothing, while any other
     * change, including to or from null, raises both flags.
     */
    @Override
    public IShoppingListBuilder nonspecificItem(String newVal) {
        LOGGER.traceEntry("nonspecificItem(): oldVal={}, newVal={}", nonspecificItem, newVal);
        if (newVal == null && nonspecificItem == null) {
            return this;
        }
        if (newVal != null && nonspecificItem != null) {
            if (newVal.equals(nonspecificItem)) {
                return this;
            }
        }
        nonspecificItem = newVal;
        changedNonspecificItem = true;
        somethingChanged = true;
        LOGGER.traceExit();
        return this;
    }

    /**
     * Comment edits are held by commentHandler and only written when save() calls
     * commentHandler.save().
     */
    @Override
    public IShoppingListBuilder addComment(String... newVal) {
        LOGGER.traceEntry("addComment[array]()");
        commentHandler.addComment(newVal);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit("addComment");
        return this;
    }

    @Override
    public IShoppingListBuilder addComment(List<String> newVal) {
        LOGGER.traceEntry("addComment<list>()");
        commentHandler.addComment(newVal);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit("addComment");
        return this;
    }

    /**
     * Package-private variant that passes the ints straight to the handler; like the other comment
     * methods, it refreshes changedComments afterwards.
     */
    IShoppingListBuilder deleteComment(int... items) {
        EntryMessage em = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(items);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }

    @Override
    public IShoppingListBuilder deleteComment(IComment... items) {
        EntryMessage em = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(items);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }

    @Override
    public IShoppingListBuilder deleteComment(List<IComment> items) {
        EntryMessage em = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(items);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }

    /**
     * The three changeComment overloads change a comment's text, its date, or both, through the
     * handler.
     */
    @Override
    public IShoppingListBuilder changeComment(IComment comment, String newVal) {
        EntryMessage em = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, newVal);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }

    @Override
    public IShoppingListBuilder changeComment(IComment comment, LocalDate date) {
        EntryMessage em = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, date);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }

    @Override
    public IShoppingListBuilder changeComment(IComment comment, LocalDate date, String newVal) {
        EntryMessage em = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, date, newVal);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(em);
        return this;
    }

    /**
     * Makes the stored row match the builder and returns the cached object read back from the
     * database. The order matters: the insert supplies the id that the comments and the cache
     * lookup need, and the cache entry is removed before the reload so that fetch reads the new
     * values.
     */
    @Override
    public IShoppingList save() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}",
                somethingChanged, newInstance, changedComments, changedAncestor);
        // With nothing to write it returns the cached object for id; a new builder never takes
        // this path, because newInstance is true.
        if (!somethingChanged && !newInstance && !changedComments && !changedAncestor) {
            // no change
            LOGGER.traceExit("nothing changed");
            return MySQLCache.cacheShoppingList.get(id);
        }
        // something changed, so update the object
        if (newInstance) {
            // doInsert sets id to the generated key, which every later step in this method relies
            // on.
            doInsert();
        } else {
            // An existing row is only updated when a field changed; comment-only edits skip
            // doUpdate.
            if (somethingChanged) {
                doUpdate();
            }
        }
        if (changedComments) {
            // Needed for a new entry, whose handler was built without a parent id.
            commentHandler.setParentId(id);
            commentHandler.save();
        }
        // A new row has no cache entry yet, so only an existing row's stale copy is removed.
        if (!newInstance) {
            if (somethingChanged || changedComments) {
                MySQLCache.cacheShoppingList.remove(id);
            }
        }
        // Reloads the row by id; the cache lookup on the next line depends on this fetch having
        // filled the cache.
        new ShoppingListLister().id(id).fetch();
        IShoppingList savedList = MySQLCache.cacheShoppingList.get(id);
        // Objects still holding the previous version learn which object replaced it.
        if (oldInstance != null) {
            oldInstance.flagReplaced(savedList);
        }
        // tell the appropriate cache about the update/insert
        if (newInstance) {
            // For a new entry the product only hears of the new child when a product was set
            // through a setter.
            if (changedProductId) {
                if (productId != null) {
                    MySQLCache.cacheProduct.get(productId).flagChildAdded(savedList);
                }
            }
        } else {
            // On a product change the old product, taken from the previous object, loses this
            // child and the new product gains it; either side is skipped when it has no product.
            if (changedProductId) {
                if (oldInstance != null) {
                    oldInstance.getProduct().ifPresent((hm) -> {
                        MySQLCache.cacheProduct.get(hm.getKey()).flagChildDeleted(oldInstance);
                    });
                }
                savedList.getProduct().ifPresent((hm) -> {
                    MySQLCache.cacheProduct.get(hm.getKey()).flagChildAdded(savedList);
                });
            }
        }
        // Prepare for the next save()
        oldInstance = savedList;
        newInstance = false;
        somethingChanged = false;
        changedComments = false;
        changedAncestor = false;
        changedProductId = false;
        changedNonspecificItem = false;
        LOGGER.traceExit(em);
        return savedList;
    }

    @Override
    public boolean needSave() {
        return somethingChanged || changedComments || changedAncestor;
    }

    @Override
    public boolean canSave() {
        LOGGER.traceEntry("canSave(): newInstance={}", newInstance);
        if (!needSave()) {
            return true;
        }
        // there are no mandatory fields
        return true;
    }

    @Override
    public boolean canDelete() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);
        return LOGGER.traceExit(em, !newInstance);
    }

    /**
     * Deletes the row, and then its comments, on one statement, and does nothing for a new entry.
     */
    @Override
    public void delete() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
        if (newInstance) {
            return;
        }
        if (!canDelete()) {
            return;
        }
        int result = 0;

        String sql = "delete from shoppinglist where shoppingListId = " + id;
        LOGGER.debug("delete(): query: {}", sql);

        try (Connection connection = DBConnection.getConnection();
                Statement statement = connection.createStatement()) {
            result = statement.executeUpdate(sql);
            LOGGER.debug("delete(): result: {}", result);
            // Comments are removed only when the shopping-list row itself was deleted.
            if (result > 0) {
                // we deleted. now delete the comments linked to the same DB object
                sql = "delete from comment where ownerId = " + id + " and ownerType = 'SL'";
                int result2 = statement.executeUpdate(sql);
                LOGGER.debug("delete() comments: result: {}", result2);
            }
            statement.close();
        } catch (SQLException ex) {
            LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }
        // handle the cache
        if (result > 0) {
            oldInstance.flagDeleted();
            MySQLCache.cacheShoppingList.remove(id);
            // Tell the associated product
            oldInstance.getProduct().ifPresent((hm) -> {
                MySQLCache.cacheProduct.get(hm.getKey()).flagChildDeleted(oldInstance);
            });
        }
        oldInstance = null;
        LOGGER.traceExit(em);
    }

    /**
     * Writes only the columns whose flags are set, binding parameters in the same order as the SET
     * clause.
     */
    private void doUpdate() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}",
                newInstance, somethingChanged);
        if (newInstance) {
            return;
        }
        if (!somethingChanged) {
            return;
        }
        // With both fields changed and id 7 the SQL becomes "update shoppinglist set productId =
        // ?, nonspecificItem = ? where shoppingListId = 7" once the last ", " is cut off.
        final StringBuilder sb = new StringBuilder("update shoppinglist set ");
        if (changedProductId) {
            sb.append("productId = ?, ");
        }
        if (changedNonspecificItem) {
            sb.append("nonspecificItem = ?, ");
        }
        // delete trailing space and comma
        sb.delete(sb.length() - 2, sb.length());
        // Finish off
        sb.append(" where shoppingListId = ").append(id);
        LOGGER.debug("doUpdate(): query={} ", sb.toString());

        try (Connection connection = DBConnection.getConnection();
                PreparedStatement statement = connection.prepareStatement(sb.toString())) {
            // i follows the placeholder position, so a column that is skipped does not shift the
            // others out of line.
            int i = 1;
            if (changedProductId) {
                if (productId == null) {
                    LOGGER.debug("doUpdate(): param {} null", i);
                    statement.setNull(i++, Types.INTEGER);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", i, productId);
                    statement.setInt(i++, productId);
                }
            }
            if (changedNonspecificItem) {
                if (nonspecificItem == null) {
                    LOGGER.debug("doUpdate(): param {} null", i);
                    statement.setNull(i++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", i, nonspecificItem);
                    statement.setString(i++, nonspecificItem);
                }
            }
            statement.executeUpdate();
        } catch (SQLException ex) {
            LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }
        LOGGER.traceExit(em);
    }

    /**
     * Inserts a new row holding only the columns set through setters, and stores the generated key
     * in id.
     */
    private void doInsert() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
        if (!newInstance) {
            return;
        }
        // canSave() always returns true, so this check never throws.
        if (!canSave()) {
            throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
        }
        final StringBuilder sb = new StringBuilder("insert into shoppinglist (");
        if (changedProductId) {
            sb.append("productId, ");
        }
        if (changedNonspecificItem) {
            sb.append("nonspecificItem, ");
        }
        // The trailing ", " is replaced by the closing bracket and " values (": with only
        // nonspecificItem set, "(nonspecificItem, " becomes "(nonspecificItem) values (".
        sb.replace(sb.length() - 2, sb.length(), ") values (");
        if (changedProductId) {
            sb.append("?, ");
        }
        if (changedNonspecificItem) {
            sb.append("?, ");
        }
        // The example above then ends as "insert into shoppinglist (nonspecificItem) values (?)".
        sb.replace(sb.length() - 2, sb.length(), ")");
        LOGGER.debug("doInsert(): query={}", sb.toString());

        try (Connection connection = DBConnection.getConnection();
                PreparedStatement statement = connection.prepareStatement(sb.toString(),
                        Statement.RETURN_GENERATED_KEYS)) {
            int i = 1;
            if (changedProductId) {
                if (productId == null) {
                    LOGGER.debug("doInsert(): param {} null", i);
                    statement.setNull(i++, Types.INTEGER);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", i, productId);
                    statement.setInt(i++, productId);
                }
            }
            if (changedNonspecificItem) {
                if (nonspecificItem == null) {
                    LOGGER.debug("doInsert(): param {} null", i);
                    statement.setNull(i++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", i, nonspecificItem);
                    statement.setString(i++, nonspecificItem);
                }
            }
            statement.executeUpdate();
            // The statement was prepared with RETURN_GENERATED_KEYS, so its first column holds the
            // new key, which save() uses for comments and the cache reload.
            ResultSet rs = statement.getGeneratedKeys();
            rs.next();
            int newId = rs.getInt(1);
            LOGGER.debug("doInsert(): newId: {}", newId);
            id = newId;
        } catch (SQLException ex) {
            LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }
        LOGGER.traceExit(em);
    }

    /**
     * Inserts every column of a ShoppingList, including its timestamps and, when positive, its id,
     * and then its comments on the same connection; the builder's own fields and flags are not
     * touched.
     */
    void doJsonInsert(ShoppingList fsl) throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("doJsonInsert(): newVal={}", fsl);
        int currId = fsl.getId();

        final StringBuilder sb = new StringBuilder("insert into shoppinglist (");
        // A positive id is written into the SQL as a literal, so the row keeps that key; otherwise
        // the database generates one.
        if (fsl.getId() > 0) {
            sb.append("shoppingListId, ");
        }
        sb.append("productId, ");
        sb.append("nonspecificItem, ");
        sb.append("lastUpdated, ");
        sb.append("created, ");
        sb.replace(sb.length() - 2, sb.length(), ")");
        // HSQLDB needs "overriding system value" before it accepts an explicit value for a
        // generated column.
        if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb
                && fsl.getId() > 0) {
            sb.append(" overriding system value ");
        }
        sb.append(" values (");
        // For id 12 the SQL reads "insert into shoppinglist (shoppingListId, productId,
        // nonspecificItem, lastUpdated, created) values (12, ?, ?, ?, ?)".
        if (fsl.getId() > 0) {
            sb.append(fsl.getId()).append(", ");
        }
        sb.append("?, ");
        sb.append("?, ");
        sb.append("?, ");
        sb.append("?, ");
        sb.replace(sb.length() - 2, sb.length(), ")");

        LOGGER.debug("doJsonInsert(): query={}", sb.toString());

        try (Connection connection = DBConnection.getConnection();
                PreparedStatement statement = connection.prepareStatement(sb.toString(),
                        Statement.RETURN_GENERATED_KEYS)) {
            int i = 1;
            if (fsl.getProductId() == null) {
                LOGGER.debug("doJsonInsert(): param {} null", i);
                statement.setNull(i++, Types.INTEGER);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", i, fsl.getProductId());
                statement.setInt(i++, fsl.getProductId());
            }
            if (fsl.getNonspecificItem().isEmpty()) {
                LOGGER.debug("doJsonInsert(): param {} null", i);
                statement.setNull(i++, Types.VARCHAR);
            } else {
                LOGGER.debug("doJsonInsert(): param {}={}", i, fsl.getNonspecificItem().get());
                statement.setString(i++, fsl.getNonspecificItem().get());
            }
            // Unlike save(), this path writes lastUpdated and created from the object, so the
            // stored timestamps match the source values.
            LOGGER.debug("doJsonInsert(): param {}={}", i, fsl.getLastUpdated());
            statement.setTimestamp(i++, Timestamp.valueOf(fsl.getLastUpdated()));
            LOGGER.debug("doJsonInsert(): param {}={}", i, fsl.getCreated());
            statement.setTimestamp(i++, Timestamp.valueOf(fsl.getCreated()));
            // SQL Server only accepts an explicit identity value while IDENTITY_INSERT is on for
            // the table.
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer && fsl.getId() > 0) {
                connection.createStatement().execute("SET IDENTITY_INSERT shoppinglist ON");
            }
            statement.executeUpdate();
            // The generated key is read only when no id was supplied; otherwise currId already
            // holds the supplied id.
            if (currId <= 0) {
                ResultSet rs = statement.getGeneratedKeys();
                rs.next();
                currId = rs.getInt(1);
                LOGGER.debug("doJsonInsert(): currId: {}", currId);
            }
            // Switched back off after the insert, and before the comments are written, on the same
            // connection.
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                connection.createStatement().execute("SET IDENTITY_INSERT shoppinglist OFF");
            }
            // The comments are inserted on this connection and linked to the row through currId.
            if (!fsl.getComments().isEmpty()) {
                CommentBuilder cb = new CommentBuilder(NotebookEntryType.SHOPPINGLIST,
                        currId);
                cb.doJsonInsert(fsl.getComments(), connection);
            }
        } catch (SQLException ex) {
            LOGGER.error("doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
                    ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }
        LOGGER.traceExit(em);
    }

    /**
     * Both hasAncestor and hasDescendant always return false for this type.
     */
    @Override
    public boolean hasAncestor() throws GNDBException {
        // a shopping list takes no part in story lines
        return false;
    }

    /**
     * Callers always receive an empty tree, never null.
     */
    @Override
    public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
        return StoryLineTree.emptyTree();
    }

    /**
     * Each ancestor overload ignores its argument and returns the builder unchanged, so no change
     * flag is raised.
     */
    @Override
    public IShoppingListBuilder ancestor(IPurchaseItem newVal) throws GNDBException {
        return this;
    }

    @Override
    public IShoppingListBuilder ancestor(IGroundwork newVal) throws GNDBException {
        return this;
    }

    @Override
    public IShoppingListBuilder ancestor(IAfflictionEvent newVal) throws GNDBException {
        return this;
    }

    @Override
    public IShoppingListBuilder ancestor(IHusbandry newVal) throws GNDBException {
        return this;
    }

    @Override
    public IShoppingListBuilder ancestor(ISaleItem newVal) throws GNDBException {
        return this;
    }

    @Override
    public boolean hasDescendant() throws GNDBException {
        // a shopping list takes no part in story lines
        return false;
    }

    /**
     * Like getAncestors, always returns an empty tree.
     */
    @Override
    public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException {
        return StoryLineTree.emptyTree();
    }

    /**
     * Each addDescendant overload records nothing and returns false, so callers can tell that the
     * link was not made.
     */
    @Override
    public boolean addDescendant(IPurchaseItem newVal) throws GNDBException {
        return false;
    }

    @Override
    public boolean addDescendant(IGroundwork newVal) throws GNDBException {
        return false;
    }

    @Override
    public boolean addDescendant(IAfflictionEvent newVal) throws GNDBException {
        return false;
    }

    /**
     * Behaves like the other addDescendant overloads: nothing is stored and false comes back.
     */
    @Override
    public boolean addDescendant(IHusbandry newVal) throws GNDBException {
        return false;
    }

    /**
     * Behaves like the other addDescendant overloads, so a sale item is never linked to a shopping
     * list.
     */
    @Override
    public boolean addDescendant(ISaleItem newVal) throws GNDBException {
        return false;
    }

}
