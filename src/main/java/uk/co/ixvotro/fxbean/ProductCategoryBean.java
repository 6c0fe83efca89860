/*
 * Wraps one stored product category as a JavaFX bean, mirroring its name, description, plant-like
 * flag, timestamps, comments and child products in observable properties for the GUI. Each
 * property edit reaches the store in one of two ways. In immediate mode a listener writes the
 * change through a fresh builder at once and keeps the saved item the builder returns. In explicit
 * mode, switched on through saveRequiredProperty, edits are held in one builder and a comment
 * handler until save() writes them. Change listeners on the stored item keep the bean in step when
 * that item is deleted, replaced or gains or loses products.
 */
package uk.co.ixvotro.fxbean;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.GNDBRuntimeException;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IProductCategory;
import uk.co.ixvotro.spi.IProductCategoryBuilder;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Holds either an unsaved category (baseItem null, newItem true, always in explicit mode) or a
 * stored one; most methods branch on explicitSave to choose the held builder or a fresh one.
 */
public final class ProductCategoryBean implements INotebookBean {

    private static final Logger LOGGER = LogManager.getLogger();

    // base item and other related stuff
    private IProductCategory baseItem = null;
    /**
     * Stays 0 for a new category until save() stores it and setValues copies the real key.
     */
    private Integer itemKey = 0;

    /**
     * Read by save() to decide whether base listeners must be attached, and by delete() and
     * cancelEdit() to skip work when nothing is stored yet.
     */
    private boolean newItem = false;

    // are we editing (when explicitSave true, changes are held in the builder
    // until saved); or saving each change immediately (when explicitSave false)
    private boolean explicitSave = false;
    /**
     * Starts false because explicitSave is false when fields are initialised; the constructor's
     * listener turns each change of this property into entering or leaving explicit mode.
     */
    private final BooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired",
            explicitSave);
    /**
     * Non-null only while explicitSave is true; it collects every edit made in explicit mode and
     * is the object save() finally stores.
     */
    private IProductCategoryBuilder productCategoryBuilder = null;

    // bean wrapped object property

    private PropertyChangeListener baseItemDeleted;
    /**
     * Created in declareBaseListeners and kept in fields so the same instances can later be
     * removed from the stored item.
     */
    private PropertyChangeListener baseItemReplaced;

    // bean properties

    private final StringProperty nameProperty = new SimpleStringProperty(this, "name", "");
    /**
     * Listener lambdas are held in fields so removeListeners can detach exactly the instances
     * addListeners attached.
     */
    private final ChangeListener<String> nameListener = (obsValue, oldVal, newVal) -> nameChanged(obsValue, oldVal,
            newVal);
    /**
     * Set only by checkForDuplicateName; editing the name does not update it by itself.
     */
    private final ReadOnlyBooleanWrapper duplicateNameProperty = new ReadOnlyBooleanWrapper(this, "duplicateName",
            false);
    private final StringProperty descriptionProperty = new SimpleStringProperty(this, "description", "");
    private final ChangeListener<String> descriptionListener = (obsValue, oldVal, newVal) -> descriptionChanged(obsValue,
            oldVal, newVal);
    private final BooleanProperty plantLikeProperty = new SimpleBooleanProperty(this, "plantLike", false);
    private final ChangeListener<Boolean> plantLikeListener = (obsValue, oldVal, newVal) -> plantLikeChanged(obsValue,
            oldVal, newVal);
    /**
     * Both timestamps start at construction time and are replaced by the stored values in
     * setValues.
     */
    private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = new ReadOnlyObjectWrapper<>(this,
            "lastUpdated", LocalDateTime.now());
    private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = new ReadOnlyObjectWrapper<>(this, "created",
            LocalDateTime.now());
    // created on first use
    private ReadOnlyBooleanWrapper canDeleteProperty = null;
    /**
     * Nothing in this class sets the ancestor and descendant flags, so they keep their initial
     * false, matching the empty trees returned for ancestors and descendants.
     */
    private final ReadOnlyBooleanWrapper hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
    private final ReadOnlyBooleanWrapper hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant",
            false);
    /**
     * Built with newItem's value at field initialisation, which is still false; setDefaults and
     * setValues then set the real value.
     */
    private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);

    // comments

    private BeanCommentHandler<IProductCategory> beanCommentHandler;

    /**
     * Holds a copy of the comment handler's text, refreshed whenever commentTextProperty(),
     * setValues or setDefaults runs.
     */
    private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(this, "commentText", "");

    // child Product

    // empty until it is first requested

    private ObservableList<ProductBean> childrenProduct = FXCollections.emptyObservableList();
    /**
     * Stays null for a new category, since declareBaseListeners is only run for stored items or
     * after the first save.
     */
    private PropertyChangeListener baseItemProductChanged;

    // constructor

    public ProductCategoryBean() {
        // Delegates to the wrapping constructor with null, which builds an unsaved category in
        // explicit mode.
        this(null);
    }

    /**
     * For an existing item, values are loaded before the property listeners are attached, so
     * loading them does not trigger immediate saves.
     */
    public ProductCategoryBean(IProductCategory baseItem) {

        // Registered first so that the saveRequiredProperty.set(true) below, for a new category,
        // already switches to explicit mode and obtains a builder for a null item.
        saveRequiredProperty.addListener((obsValue, oldVal, newVal) -> saveRequiredChanged(obsValue, oldVal, newVal));

        if (baseItem == null) {

            // new category
            newItem = true;

            // Listeners are attached before setDefaults, but the defaults equal the properties'
            // initial values, so no change fires.
            addListeners();

            setDefaults();

            // a new category can only be saved explicitly
            saveRequiredProperty.set(true);

        }
        else {

            // Existing category

            this.baseItem = baseItem;
            // Read straight from the wrapped item so getKey is right even before setValues runs.
            itemKey = this.baseItem.getKey();
            newItem = false;

            setValues();

            addListeners();

            // The base listeners are declared before they are added, because addBaseListeners
            // registers whatever the three fields hold.
            declareBaseListeners();

            addBaseListeners();

        }

    }

    // static stuff

    public static ObservableList<ProductCategoryBean> fetchAll() throws GNDBException {

        LOGGER.traceEntry("fetchAll()");

        // Three-argument collect builds one ArrayList, wrapping each fetched category in a new
        // bean; each bean starts in immediate mode.
        List<ProductCategoryBean> categoryBeanList = TrugServer.getTrugServer().getTrug().getProductCategoryLister()
                .fetch().stream().collect(ArrayList::new, (list, category) -> list.add(new ProductCategoryBean(category)), ArrayList::addAll);

        LOGGER.traceExit();

        return FXCollections.observableArrayList(categoryBeanList);

    }

    // getter

    public Optional<IProductCategory> get() {

        // Same as getValue, which returns an empty Optional while the category is unsaved.
        return getValue();

    }

    public Optional<IProductCategory> getValue() {

        return Optional.ofNullable(baseItem);

    }

    // INotebookBean implementation

    @Override
    public NotebookEntryType getType() {

        return NotebookEntryType.PRODUCTCATEGORY;

    }

    /**
     * Returns 0 for an unsaved category, so keys of unsaved beans are not distinct.
     */
    @Override
    public final Integer getKey() {

        return itemKey;

    }

    /**
     * Two beans match only when both wrap a stored category and those categories match, so an
     * unsaved bean never matches any bean, not even itself.
     */
    @Override
    public final boolean sameAs(INotebookBean bean) {

        if (bean == null) {
            return false;
        }

        if (bean.getType() != NotebookEntryType.PRODUCTCATEGORY) {

            return false;

        }

        // The cast is safe here because the type check above has confirmed a product-category
        // bean.
        if (((ProductCategoryBean) bean).baseItem == null) {

            return false;

        }

        if (baseItem == null) {

            return false;

        }

        return baseItem.sameAs(((ProductCategoryBean) bean).baseItem);

    }

    @Override
    public final boolean isNew() {

        return isNewProperty().get();

    }

    /**
     * Creates the wrapper from the current newItem if the field is null, then hands out only its
     * read-only view.
     */
    @Override
    public final ReadOnlyBooleanProperty isNewProperty() {

        if (isNewProperty == null) {

            isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);

        }

        return isNewProperty.getReadOnlyProperty();

    }

    @Override
    public final boolean canDelete() throws GNDBException {

        return canDeleteProperty().get();

    }

    /**
     * Asks the store once on first call and caches the result, so later calls return the same
     * value even if the category's usage changes.
     */
    @Override
    public final ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {

        if (canDeleteProperty == null) {

            // For an unsaved bean baseItem is null, so the store is asked about a builder for no
            // item.
            boolean canDelete = TrugServer.getTrugServer().getTrug().getProductCategoryBuilder(baseItem).canDelete();

            canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);

        }

        return canDeleteProperty.getReadOnlyProperty();

    }

    @Override
    public final boolean hasAncestor() throws GNDBException {

        return hasAncestorProperty.get();
    }

    @Override
    public final ReadOnlyBooleanProperty hasAncestorProperty() throws GNDBException {

        return hasAncestorProperty.getReadOnlyProperty();
    }

    @Override
    public final StoryLineTree<? extends INotebookBean> getAncestors() throws GNDBException {

        return StoryLineTree.emptyTree();
    }

    @Override
    public final boolean hasDescendant() throws GNDBException {

        return hasDescendantProperty.get();
    }

    @Override
    public final ReadOnlyBooleanProperty hasDescendantProperty() throws GNDBException {

        return hasDescendantProperty.getReadOnlyProperty();
    }

    @Override
    public final StoryLineTree<? extends INotebookBean> getDescendants() throws GNDBException {

        return StoryLineTree.emptyTree();
    }

    // bean properties

    public final String getName() {

        return this.nameProperty.get();

    }

    public final void setName(String name) {

        this.nameProperty.set(name);

    }

    public final StringProperty nameProperty() {

        return this.nameProperty;

    }

    /**
     * In explicit mode the new name goes into the held builder; otherwise a fresh builder for the
     * current item saves it at once and baseItem is replaced by the saved result. A ChangeListener
     * cannot throw checked exceptions, so GNDBException is rethrown wrapped in
     * GNDBRuntimeException.
     */
    private void nameChanged(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {

        EntryMessage message = LOGGER.traceEntry("onNameChange(): old={}, new={}", oldValue, newValue);

        if (explicitSave) {

            LOGGER.debug("onNameChange(): explicitSave");

            try {

                productCategoryBuilder.name(newValue);

            } catch (GNDBException ex) {

                // this maybe a recoverable exception - but for the time
                // being... you're a naughty boy
                throw new GNDBRuntimeException(ex);
            }

        }
        else {

            LOGGER.debug("onNameChange(): NOT explicitSave");

            ITrug trug = TrugServer.getTrugServer().getTrug();

            try {

                baseItem = trug.getProductCategoryBuilder(baseItem).name(newValue).save();

            } catch (GNDBException ex) {

                // this maybe a recoverable exception - but for the time
                // being... you're a naughty boy
                throw new GNDBRuntimeException(ex);
            }

        }

        LOGGER.traceExit(message);

    }

    public final ReadOnlyBooleanProperty duplicateNameProperty() {

        return duplicateNameProperty.getReadOnlyProperty();

    }

    /**
     * Asks the same builder a save would use, the held one in explicit mode or a fresh one
     * otherwise, then publishes the answer in duplicateNameProperty and returns it; the name being
     * tested need not be the current one.
     */
    public final boolean checkForDuplicateName(String name) {

        boolean nameDuplicate;

        if (explicitSave) {

            LOGGER.debug("checkNameDuplicate(): explicitSave");

            try {

                nameDuplicate = productCategoryBuilder.isNameDuplicate(name);

            } catch (GNDBException ex) {

                // this maybe a recoverable exception - but for the time
                // being... you're a naughty boy
                throw new GNDBRuntimeException(ex);
            }

        }
        else {

            LOGGER.debug("checkNameDuplicate(): NOT explicitSave");

            ITrug trug = TrugServer.getTrugServer().getTrug();

            try {

                nameDuplicate = trug.getProductCategoryBuilder(baseItem).isNameDuplicate(name);

            } catch (GNDBException ex) {

                // this maybe a recoverable exception - but for the time
                // being... you're a naughty boy
                throw new GNDBRuntimeException(ex);

            }

        }

        duplicateNameProperty.set(nameDuplicate);

        return nameDuplicate;

    }

    public final String getDescription() {

        return this.descriptionProperty.get();

    }

    public final void setDescription(String description) {

        this.descriptionProperty.set(description);

    }

    public final StringProperty descriptionProperty() {

        return this.descriptionProperty;

    }

    /**
     * Same two-mode handling as nameChanged; only the immediate-mode save is wrapped for
     * GNDBException.
     */
    private void descriptionChanged(ObservableValue<? extends String> observableValue, String oldValue,
            String newValue) {

        EntryMessage message = LOGGER.traceEntry("onDescriptionChange(): old={}, new={}", oldValue, newValue);

        if (explicitSave) {

            LOGGER.debug("onDescriptionChange(): explicitSave");

            productCategoryBuilder.description(newValue);

        }
        else {

            LOGGER.debug("onDescriptionChange(): NOT explicitSave");

            ITrug trug = TrugServer.getTrugServer().getTrug();

            try {

                // An empty description is stored as the given string; setValues maps a missing
                // stored description back to "".
                baseItem = trug.getProductCategoryBuilder(baseItem).description(newValue).save();

            } catch (GNDBException ex) {

                // this maybe a recoverable exception - but for the time
                // being... you're a naughty boy
                throw new GNDBRuntimeException(ex);
            }

        }

        LOGGER.traceExit(message);

    }

    public final boolean isPlantLike() {

        return this.plantLikeProperty.get();

    }

    public final void setPlantLike(boolean plantLike) {

        this.plantLikeProperty.set(plantLike);

    }

    public final BooleanProperty plantLikeProperty() {

        return this.plantLikeProperty;

    }

    /**
     * Same two-mode handling as nameChanged, for the plant-like flag.
     */
    private void plantLikeChanged(ObservableValue<? extends Boolean> observableValue, boolean oldValue,
            boolean newValue) {

        EntryMessage message = LOGGER.traceEntry("onPlantLikeChange(): old={}, new={}", oldValue, newValue);

        if (explicitSave) {

            LOGGER.debug("onPlantLikeChange(): explicitSave");

            productCategoryBuilder.plantLike(newValue);

        }
        else {

            LOGGER.debug("onPlantLikeChange(): NOT explicitSave");

            ITrug trug = TrugServer.getTrugServer().getTrug();

            try {

                baseItem = trug.getProductCategoryBuilder(baseItem).plantLike(newValue).save();

            } catch (GNDBException ex) {

                // this maybe a recoverable exception - but for the time
                // being... you're a naughty boy
                throw new GNDBRuntimeException(ex);
            }

        }

        LOGGER.traceExit(message);

    }

    public final LocalDateTime getLastUpdated() {

        return this.lastUpdatedProperty.get();

    }

    public final ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {

        return this.lastUpdatedProperty.getReadOnlyProperty();

    }

    public final LocalDateTime getCreated() {

        return this.createdProperty.get();

    }

    public final ReadOnlyObjectProperty<LocalDateTime> createdProperty() {

        return this.createdProperty.getReadOnlyProperty();

    }

    /**
     * Loads the category's products on the first call only; later calls return the same list,
     * which baseItemProductChanged then keeps current for a stored category.
     */
    public final ObservableList<ProductBean> getProduct() throws GNDBException {

        // The emptiness test compares references, so the list counts as unloaded only while the
        // field still holds the very list emptyObservableList returns; a loaded list that later
        // becomes empty is not reloaded.
        EntryMessage message = LOGGER.traceEntry("getProduct()");

        // lazy initialisation
        if (childrenProduct == FXCollections.<ProductBean>emptyObservableList()) {

            childrenProduct = FXCollections.observableArrayList();

            ITrug trug = TrugServer.getTrugServer().getTrug();

            // Fetches the products filtered by this category; for an unsaved bean the filter is
            // given a null category.
            for (IProduct product : trug.getProductLister().productCategory(baseItem).fetch()) {

                childrenProduct.add(new ProductBean(product));
            }

        }

        LOGGER.traceExit(message);

        return this.childrenProduct;

    }

    // comments

    @Override
    public final ObservableList<CommentBean> getComments() {

        EntryMessage message = LOGGER.traceEntry("getComments()");

        // Returns the handler's list; setValues replaces the handler, so a list obtained earlier
        // is not the one used after a save or reload.
        return LOGGER.traceExit(message, beanCommentHandler.getComments());

    }

    @Override
    public final ReadOnlyStringProperty commentTextProperty() {

        // Copies the handler's current text on every call, so each call also refreshes the value
        // seen by listeners of the returned property.
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());

        return commentTextProperty;
    }

    @Override
    public final void addComment(String comment) throws GNDBException {

        // Null or blank text is ignored. The handler always records the comment; in immediate mode
        // it is also written through a fresh builder at once, and setValues then rebuilds the
        // handler from the saved item.
        EntryMessage message = LOGGER.traceEntry("addComment({})", comment);

        if (comment == null) {

            return;
        }

        if (comment.isBlank()) {

            return;
        }

        beanCommentHandler.addComment(comment);

        // In explicit mode the comment stays only in the handler until save() passes it to the
        // builder through saveComments.
        if (explicitSave) {

            LOGGER.debug("addComment(): explicitSave");

        }
        else {

            LOGGER.debug("addComment(): NOT explicitSave");

            ITrug trug = TrugServer.getTrugServer().getTrug();

            baseItem = trug.getProductCategoryBuilder(baseItem).addComment(comment).save();

            setValues();

        }

        LOGGER.traceExit(message);

    }

    /**
     * Accepts only a bean whose parent type is a product category and whose text is neither null
     * nor blank; everything else is silently ignored.
     */
    @Override
    public final void addComment(CommentBean bean) throws GNDBException {

        EntryMessage message = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}", bean,
                (bean == null ? "null" : bean.getComment()));

        if (bean == null) {

            return;
        }

        if (bean.getParentType() != getType()) {

            return;
        }

        if (bean.getComment() == null) {

            return;
        }

        if (bean.getComment().isBlank()) {

            return;
        }

        beanCommentHandler.addComment(bean);

        if (explicitSave) {

            LOGGER.debug("addComment(): explicitSave");

        }
        else {

            LOGGER.debug("addComment(): NOT explicitSave");

            ITrug trug = TrugServer.getTrugServer().getTrug();

            baseItem = trug.getProductCategoryBuilder(baseItem).addComment(bean.getComment()).save();

            setValues();

        }

        // Calling commentTextProperty() here also refreshes the copied comment text as a side
        // effect.
        LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());

        LOGGER.traceExit(message);

    }

    /**
     * Blank or null text is ignored; with no bean the text becomes a new comment through
     * addComment(String), so the explicit/immediate choice is made there.
     */
    @Override
    public final void changeCommentText(CommentBean bean, String text) throws GNDBException {

        EntryMessage message = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", bean, text);

        if (text == null) {

            // text must be provided.
            return;

        }

        if (text.isBlank()) {

            // text must be meaningful
            return;

        }

        if (bean == null) {

            // no bean - provided text is new comment
            this.addComment(text);

            return;

        }

        if (bean.getParentType() != getType()) {

            // not a matching comment
            return;

        }

        // now do the change
        beanCommentHandler.changeCommentText(bean, text);

        if (explicitSave) {

            LOGGER.debug("changeCommentText(): explicitSave");

        }
        else {

            LOGGER.debug("changeCommentText(): NOT explicitSave");

            ITrug trug = TrugServer.getTrugServer().getTrug();

            // bean.get().get() unwraps the stored comment the bean stands for, so the immediate
            // path needs a bean that holds one.
            baseItem = trug.getProductCategoryBuilder(baseItem).changeComment(bean.get().get(), text).save();

            setValues();

        }

        LOGGER.traceExit(message);

    }

    /**
     * Null date or bean, or a bean belonging to another parent type, leaves everything unchanged.
     */
    @Override
    public final void changeCommentDate(CommentBean bean, LocalDate date) throws GNDBException {

        EntryMessage message = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", bean, date);

        if (date == null) {

            // date must be set
            return;
        }

        if (bean == null) {

            // no comment to change
            return;
        }

        if (bean.getParentType() != getType()) {

            // not a matching comment
            return;
        }

        // now do the change
        beanCommentHandler.changeCommentDate(bean, date);

        if (explicitSave) {

            LOGGER.debug("changeCommentDate(): explicitSave");

        }
        else {

            LOGGER.debug("changeCommentDate(): NOT explicitSave");

            ITrug trug = TrugServer.getTrugServer().getTrug();

            baseItem = trug.getProductCategoryBuilder(baseItem).changeComment(bean.get().get(), date).save();

            setValues();

        }

        LOGGER.traceExit(message);

    }

    /**
     * Unlike the change methods, no parent-type check is made before handing the bean to the
     * handler.
     */
    @Override
    public final void deleteComment(CommentBean bean) throws GNDBException {

        EntryMessage message = LOGGER.traceEntry("deleteComment(): comment={}", bean);

        if (bean == null) {

            // no comment to delete
            return;
        }

        // now do the delete
        beanCommentHandler.deleteComment(bean);

        if (explicitSave) {

            LOGGER.debug("deleteComment(): explicitSave");

        }
        else {

            LOGGER.debug("deleteComment(): NOT explicitSave");

            ITrug trug = TrugServer.getTrugServer().getTrug();

            baseItem = trug.getProductCategoryBuilder(baseItem).deleteComment(bean.get().get()).save();

            setValues();

        }

        LOGGER.traceExit(message);

    }

    // non-property methods

    /**
     * Is the bean being edited with an explicit save?
     *
     * @return true if changes are held until save() is called
     */
    public final boolean isSaveRequired() {

        // Reports the internal mode flag, which can differ briefly from saveRequiredProperty while
        // the change listener is running.
        return explicitSave;
    }

    /**
     * Set the saveRequired property.<br/>
     * Setting it true starts an edit with an explicit save.
     *
     * @param saveRequired the new value
     */
    public final void setSaveRequired(boolean saveRequired) {

        // The property's change listener does the work: true enters explicit mode, false leaves it
        // only when a stored item exists, so a new category stays in explicit mode.
        saveRequiredProperty.set(saveRequired);
    }

    /**
     * Get the saveRequired property.
     *
     * @return the saveRequired property
     */
    public final BooleanProperty saveRequiredProperty() {

        return saveRequiredProperty;
    }

    /**
     * Is there something to be saved?
     * <p>
     * If <code>explicitSave = false</code> this is always <code>false</code><br />
     * If <code>explicitSave = true</code> we must check the data values.
     * </p>
     *
     * @return true if there are unsaved changes
     */
    @Override
    public final boolean needSave() {

        // In immediate mode every change is already stored, so there is never anything pending.
        if (!explicitSave) {

            return false;
        }

        // Comments are checked separately because in explicit mode they sit in the handler, not
        // the builder, until save() runs.
        return productCategoryBuilder.needSave() || beanCommentHandler.needSave();
    }

    /**
     * In immediate mode there is no held builder to ask, so saving is always reported as possible.
     */
    public final boolean canSave() {

        if (!explicitSave) {

            return true;
        }

        return productCategoryBuilder.canSave();

    }

    /** Save this category - delegate this to the real thing. */
    @Override
    public final void save() throws GNDBException {

        // Does nothing in immediate mode. In explicit mode it pushes held comments into the
        // builder, stores the builder if needed, reloads the bean from the result and returns to
        // immediate mode.
        EntryMessage message = LOGGER.traceEntry("save()");

        if (!explicitSave) {

            // changes have already been saved as they were made
            return;
        }

        // Comments are pushed first so that a comment-only edit has reached the builder before its
        // needSave check below.
        saveComments();

        // Returning here leaves the bean in explicit mode with the same builder.
        if (!productCategoryBuilder.needSave()) {

            // no (relevant) data has changed
            return;
        }

        if (!productCategoryBuilder.canSave()) {

            // cannot save at this time - raise exception
            throw new IllegalStateException("ProductCategoryBean: cannot save at this time - mandatory values not set");

        }

        // Captured now because setValues below resets newItem to false.
        boolean wasNew = newItem;

        // now call the builder
        baseItem = productCategoryBuilder.save();

        LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", baseItem.getComments());

        // now all saved to disk, reset the values
        setValues();

        // A new category had no stored item to listen to, so its base listeners are declared and
        // attached only after its first save.
        if (wasNew) {

            declareBaseListeners();

            addBaseListeners();

        }

        // This repeats the reset already done by setValues.
        saveRequiredProperty.set(false);

        // If saveRequired was already false, no change fired above, so explicit mode is left here.
        if (explicitSave) {

            explicitSave = false;

            productCategoryBuilder = null;

        }

        LOGGER.traceExit(message);

    }

    /**
     * Gives the handler one callback for each kind of pending comment edit; each writes into the
     * held builder, so it must only run in explicit mode.
     */
    private void saveComments() {

        LOGGER.traceEntry("saveComments()");

        beanCommentHandler.saveComments(

        // add
                comment -> productCategoryBuilder.addComment(comment.getComment()),

                // update text
                comment -> productCategoryBuilder.changeComment(comment.get().get(), comment.getComment()),

                // update date
                comment -> productCategoryBuilder.changeComment(comment.get().get(), comment.getDate()),

                // delete
                comment -> productCategoryBuilder.deleteComment(comment.get().get()));

    }

    /**
     * A new category has nothing stored, so nothing happens. In explicit mode the held builder
     * deletes and the bean then leaves explicit mode; otherwise a fresh builder deletes.
     */
    @Override
    public final void delete() throws GNDBException {

        LOGGER.traceEntry("delete()");

        if (newItem) {

            // this is not an existing product category
            return;

        }

        if (explicitSave) {

            productCategoryBuilder.delete();

            // baseItem is non-null here, so setting false makes saveRequiredChanged drop the
            // builder and return to immediate mode.
            saveRequiredProperty.set(false);

        }
        else {

            ITrug trug = TrugServer.getTrugServer().getTrug();

            trug.getProductCategoryBuilder(baseItem).delete();

        }

    }

    /** Discard any unsaved changes to an existing category */
    public final void cancelEdit() {

        // Only an existing category being edited is reloaded; a new one has no stored values to go
        // back to.
        if (!explicitSave) {

            // this is not being edited
            return;

        }

        if (newItem) {

            return;

        }

        // Edit mode is left, and the builder holding the edits dropped, before the stored values
        // are reloaded. The listeners are off during the reload, so nothing is written back.
        saveRequiredProperty.set(false);

        removeListeners();

        setValues();

        addListeners();

    }

    /**
     * Resets every property to the values of an empty category and rebuilds the comment handler
     * around the current baseItem.
     */
    private void setDefaults() {

        // When explicit mode is on and baseItem is still set, as in the deletion listener, this
        // also leaves explicit mode.
        saveRequiredProperty.setValue(false);

        nameProperty.setValue("");

        descriptionProperty.setValue("");

        plantLikeProperty.setValue(false);

        lastUpdatedProperty.setValue(LocalDateTime.now());

        createdProperty.setValue(LocalDateTime.now());

        // Puts back the shared empty list, so getProduct will load afresh on its next call.
        childrenProduct = FXCollections.emptyObservableList();

        baseItemProductChanged = null;

        isNewProperty.set(true);

        beanCommentHandler = new BeanCommentHandler<>(this, baseItem);

        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());

    }

    /**
     * Requires a non-null baseItem; copies every stored value into the properties and marks the
     * bean as stored.
     */
    private void setValues() {

        // Done first, so with a stored item present explicit mode is left and the held builder
        // dropped before any value is copied.
        saveRequiredProperty.setValue(false);

        nameProperty.setValue(baseItem.getName());

        descriptionProperty.setValue(baseItem.getDescription().orElse(""));

        plantLikeProperty.setValue(baseItem.isPlantLike());

        lastUpdatedProperty.setValue(baseItem.getLastUpdated());

        createdProperty.setValue(baseItem.getCreated());

        itemKey = baseItem.getKey();

        newItem = false;

        isNewProperty.set(false);

        LOGGER.debug("setvalues(): about to change BeanCommentHandler");

        // A new handler is built so its comments come from the item just loaded, not from earlier
        // edits.
        beanCommentHandler = new BeanCommentHandler<>(this, baseItem);

        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }

    /**
     * Example: a new bean sets true, so explicitSave becomes true with a builder for a null item;
     * a later false is ignored while baseItem is null, and only the first false after save()
     * stores the item ends explicit mode.
     */
    private void saveRequiredChanged(ObservableValue<? extends Boolean> observableValue, Boolean oldValue,
            Boolean newValue) {

        // The !explicitSave test stops a repeated true from replacing a builder that already holds
        // edits.
        if (newValue && !explicitSave) {

            // start editing: hold changes in a builder until saved
            explicitSave = true;

            productCategoryBuilder = TrugServer.getTrugServer().getTrug().getProductCategoryBuilder(baseItem);

        }

        if (!newValue && explicitSave && baseItem != null) {

            explicitSave = false;

            productCategoryBuilder = null;

        }

    }

    /**
     * Attaching a listener that is already attached would make each change fire twice, so calls
     * must alternate with removeListeners.
     */
    private void addListeners() {

        nameProperty.addListener(nameListener);

        descriptionProperty.addListener(descriptionListener);

        plantLikeProperty.addListener(plantLikeListener);

    }

    private void removeListeners() {

        nameProperty.removeListener(nameListener);

        descriptionProperty.removeListener(descriptionListener);

        plantLikeProperty.removeListener(plantLikeListener);

    }

    /**
     * Builds the three listeners for the stored item; they read baseItem when they fire, so they
     * act on whichever item the bean wraps then.
     */
    private void declareBaseListeners() {

        // Property listeners come off first so resetting to defaults writes nothing back, and base
        // listeners come off while baseItem still points at the deleted item.
        baseItemDeleted = (event) -> {

            removeListeners();

            removeBaseListeners();

            setDefaults();

            baseItem = null;

        };

        // A replacement with a null new value is ignored. Otherwise base listeners leave the old
        // item before baseItem is swapped, and property listeners are off while the new values
        // load.
        baseItemReplaced = (event) -> {

            // the new thing has a different key
            // so swap the values

            if (event.getNewValue() != null) {

                removeBaseListeners();

                baseItem = (IProductCategory) event.getNewValue();

                removeListeners();

                setValues();

                addListeners();

                addBaseListeners();

            }

        };

        // Keeps a loaded product list current. Example: an event with old value a product of key 7
        // and new value null removes any bean whose product key equals 7, along with any bean that
        // wraps no product.
        baseItemProductChanged = (event) -> {

            // Before the GUI has asked for the products there is no list to update; getProduct
            // will fetch the current set later.
            if (childrenProduct == FXCollections.<ProductBean>emptyObservableList()) {

                // child Product has not been instantiated by the GUI
                return;
            }

            if (event.getNewValue() != null) {

                if (!((event.getNewValue()) instanceof IProduct)) {

                    throw new IllegalArgumentException("baseItemProductChanged: newVal wrong type");
                }

                childrenProduct.add(new ProductBean((IProduct) event.getNewValue()));

            }
            else {

                if (event.getOldValue() == null) {

                    // nothing to do
                    return;
                }

                if (!((event.getOldValue()) instanceof IProduct)) {

                    throw new IllegalArgumentException("baseItemProductChanged: oldVal wrong type");
                }

                childrenProduct.removeIf(curBean -> curBean.getValue().isEmpty() || curBean.getValue().get().getKey()
                        .equals(((IProduct) event.getOldValue()).getKey()));

            }

        };

    }

    /**
     * Does nothing for an unsaved category, which has no stored item to observe.
     */
    private void addBaseListeners() {

        if (baseItem == null) {
            return;
        }

        // Event names must match those the stored item fires; only these three are observed.
        baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
        baseItem.addPropertyChangeListener("replaced", baseItemReplaced);

        baseItem.addPropertyChangeListener("Product", baseItemProductChanged);

    }

    /**
     * Must run while baseItem still refers to the item the listeners were added to, or they stay
     * attached to it.
     */
    private void removeBaseListeners() {

        if (baseItem == null) {
            return;
        }

        baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
        baseItem.removePropertyChangeListener("replaced", baseItemReplaced);

        baseItem.removePropertyChangeListener("Product", baseItemProductChanged);

    }

    // standard methods

    @Override
    public final String toString() {

        // Shows null for an unsaved category, since no stored item is wrapped yet.
        return "ProductCategoryBean wrapping " + baseItem;

    }

}
