/*
 * Wraps one stored husbandry class as a JavaFX bean, exposing its name, description, terminal
 * status, timestamps and comments, plus lazily loaded child husbandry, reminder and to-do list
 * beans, as observable properties. Edits take one of two paths, chosen through
 * saveRequiredProperty. Outside explicit-save mode, each property listener writes the change
 * straight to the database through a fresh builder and replaces baseItem with the saved result. In
 * explicit-save mode, changes collect in explicitBuilder and the comment handler until save()
 * writes them together. Listeners registered on the wrapped item keep the bean and its cached
 * child lists in step when the item is deleted, replaced, or gains or loses children.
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
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.IHusbandryClassBuilder;
import uk.co.ixvotro.spi.IReminder;
import uk.co.ixvotro.spi.IToDoList;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

public final class HusbandryClassBean implements INotebookBean {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The wrapped stored item: null while a new bean is unsaved, and null again after the item
     * reports its deletion. Non-explicit edits, comment changes and save() each replace it with
     * the item their builder returns.
     */
    @SuppressWarnings("squid:S3077")
    private IHusbandryClass baseItem = null;
    /**
     * Key of the wrapped item, copied from it by the constructor and by setValues(); a new bean
     * reports 0 until its first save.
     */
    private Integer itemKey = 0;
    /**
     * True for a bean created without an item; setValues() clears it once an item is loaded.
     * delete() and queryDeleteBan() use it to avoid the database.
     */
    private boolean newItem = false;
    /**
     * Edit-mode flag kept in step with saveRequiredProperty by onExplicitSaveChange(): true means
     * edits are buffered in explicitBuilder, false means each property change is saved at once.
     */
    private boolean explicitSave = false;
    /**
     * Public switch into explicit-save mode; the listener added in the constructor updates
     * explicitSave and explicitBuilder from it. It starts false, matching explicitSave.
     */
    private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired", explicitSave);
    /**
     * Set and cleared together with explicitSave, so it is non-null exactly while explicitSave is
     * true.
     */
    private IHusbandryClassBuilder explicitBuilder = null;
    /**
     * Listeners on the wrapped item, created by declareBaseListeners() and registered by
     * addBaseListeners().
     */
    private PropertyChangeListener baseItemDeleted;
    private PropertyChangeListener baseItemReplaced;
    private final SimpleStringProperty nameProperty = new SimpleStringProperty(this, "name", "");
    /**
     * Listeners are held in final fields so that removeListeners() can detach the same instances
     * that addListeners() attached.
     */
    private final ChangeListener<String> nameListener = (observable, oldValue, newValue) -> onNameChange(observable, oldValue, newValue);
    /**
     * Set only by checkForDuplicateName(); changing the name does not update it.
     */
    private final ReadOnlyBooleanWrapper duplicateNameProperty = new ReadOnlyBooleanWrapper(this, "duplicateName", false);
    private final SimpleStringProperty descriptionProperty = new SimpleStringProperty(this, "description", "");
    private final ChangeListener<String> descriptionListener = (observable, oldValue, newValue) -> onDescriptionChange(observable, oldValue, newValue);
    private final SimpleBooleanProperty terminalProperty = new SimpleBooleanProperty(this, "terminal", false);
    private final ChangeListener<Boolean> terminalListener = (observable, oldValue, newValue) -> onTerminalChange(observable, oldValue, newValue);
    /**
     * Both timestamps start at construction time and are overwritten from the item by setValues().
     */
    private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());
    private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());
    /**
     * Null until canDeleteProperty() first runs; after that it is cached for the life of the bean.
     */
    private ReadOnlyBooleanWrapper canDeleteProperty = null;
    private final ReadOnlyBooleanWrapper hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
    private final ReadOnlyBooleanWrapper hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant", false);
    private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
    @SuppressWarnings("squid:S3077")
    private BeanCommentHandler<IHusbandryClass> beanCommentHandler;
    private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(this, "commentText", "");
    /**
     * Each child list stays null until its getter first runs, and the matching base listener
     * ignores events until then.
     */
    private ObservableList<HusbandryBean> childrenHusbandry = null;
    private PropertyChangeListener baseItemHusbandryChanged;
    private ObservableList<ReminderBean> childrenReminder = null;
    private PropertyChangeListener baseItemReminderChanged;
    private ObservableList<ToDoListBean> childrenToDoList = null;
    private PropertyChangeListener baseItemToDoListChanged;

    public HusbandryClassBean() {
        this(null);
    }

    public HusbandryClassBean(final IHusbandryClass baseItem) {
        // This listener must be attached before the branches below, because setting
        // saveRequiredProperty to true is what switches a new bean into explicit-save mode.
        ChangeListener<? super Boolean> listener = (observable, oldValue, newValue) -> onExplicitSaveChange(observable, oldValue, newValue);
        this.saveRequiredProperty.addListener(listener);

        if (null == baseItem) {
            newItem = true;
            // Property listeners are attached before setDefaults(), but each default equals the
            // property's starting value, so no change event fires and nothing is saved.
            addListeners();
            setDefaults();
            // Fires onExplicitSaveChange(), which creates explicitBuilder from a null item, so
            // every edit to a new bean is buffered until save().
            saveRequiredProperty.set(true);
        }
        else {
            this.baseItem = baseItem;
            itemKey = this.baseItem.getKey();
            newItem = false;
            // Values are loaded before addListeners() so that copying them from the item is not
            // written back to the database.
            setValues();
            addListeners();
            // Base listeners need an item to attach to; a new bean gets them during its first
            // save().
            declareBaseListeners();
            addBaseListeners();
        }
    }

    /**
     * Fetches every stored husbandry class and wraps each one through the existing-item
     * constructor, so each bean registers listeners on its own item.
     */
    public static ObservableList<HusbandryClassBean> fetchAll() throws GNDBException {
        LOGGER.traceEntry("fetchAll()");
        List<HusbandryClassBean> beans = TrugServer
                .getTrugServer()
                .getTrug()
                .getHusbandryClassLister()
                .fetch()
                .stream()
                .collect( ArrayList::new,
                          (result,ihc) -> result.add( new HusbandryClassBean(ihc) ),
                          ArrayList::addAll);
        LOGGER.traceExit();
        return FXCollections.observableArrayList(beans);
    }

    /**
     * Both accessors return an empty Optional while the bean is new or after its item was deleted.
     */
    public Optional<IHusbandryClass> get() {
        return getValue();
    }

    public Optional<IHusbandryClass> getValue() {
        return Optional.ofNullable(baseItem);
    }

    @Override
    public NotebookEntryType getType() {
        return NotebookEntryType.HUSBANDRYCLASS;
    }

    @Override
    public Integer getKey() {
        return itemKey;
    }

    @Override
    public boolean sameAs(final INotebookBean bean) {
        // A null bean, a bean of another entry type, or a missing item on either side gives false;
        // otherwise the result is the wrapped items' own sameAs().
        if ((bean == null)
                || (bean.getType() != NotebookEntryType.HUSBANDRYCLASS)
                || (((HusbandryClassBean)bean).baseItem == null)
                || (this.baseItem == null)) {
            return false;
        }
        return baseItem.sameAs(((HusbandryClassBean)bean).baseItem);
    }

    @Override
    public boolean isNew() {
        return isNewProperty().get();
    }

    @Override
    public ReadOnlyBooleanProperty isNewProperty() {
        if (isNewProperty == null) {
            isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
        }
        return isNewProperty.getReadOnlyProperty();
    }

    @Override
    public boolean canDelete() throws GNDBException {
        return canDeleteProperty().get();
    }

    @Override
    public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
        // The builder's answer is taken once, on first request, and cached; later database changes
        // do not refresh this property.
        if (canDeleteProperty == null) {
            boolean canDelete = TrugServer
                    .getTrugServer()
                    .getTrug()
                    .getHusbandryClassBuilder(baseItem)
                    .canDelete();
            canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
        }
        return canDeleteProperty.getReadOnlyProperty();
    }

    @Override
    public boolean hasAncestor() throws GNDBException {
        // Husbandry classes take no part in storylines here: ancestor and descendant queries
        // report none and return empty trees.
        return false;
    }

    @Override
    public ReadOnlyBooleanProperty hasAncestorProperty() throws GNDBException {
        return hasAncestorProperty.getReadOnlyProperty();
    }

    @Override
    public StoryLineTree<? extends INotebookBean> getAncestors() throws GNDBException {
        return StoryLineTree.emptyTree();
    }

    @Override
    public boolean hasDescendant() throws GNDBException {
        return false;
    }

    @Override
    public ReadOnlyBooleanProperty hasDescendantProperty() throws GNDBException {
        return hasDescendantProperty.getReadOnlyProperty();
    }

    @Override
    public StoryLineTree<? extends INotebookBean> getDescendants() throws GNDBException {
        return StoryLineTree.emptyTree();
    }

    /**
     * Get the husbandry class name
     * @return the husbandry class name
     */
    public String getName() {
        return this.nameProperty.get();
    }

    /**
     * Set the husbandry class name
     * @param name the husbandry class name
     */
    public void setName(String name) {
        // Setting a different value fires onNameChange(), which either buffers the value or saves
        // it immediately.
        this.nameProperty.set(name);
    }

    /**
     * Fetch the husbandry class name property
     * @return the husbandry class name property
     */
    public StringProperty nameProperty() {
        return this.nameProperty;
    }

    /**
     * Name property listener: On name change, if doing explicit save, set the data but don't update the DB.
     * If not doing explicit save, set a new baseItem from the change.
     * @param observable
     * @param oldValue
     * @param newValue
     */
    private void onNameChange(
            final ObservableValue<? extends String> observable,
            final String oldValue,
            final String newValue)
    {
        EntryMessage message = LOGGER.traceEntry("onNameChange(): old={}, new={}", oldValue, newValue);
        if (this.explicitSave) {
            LOGGER.debug("onNameChange(): explicitSave");
            // The builder's name() declares GNDBException, which a change listener cannot throw,
            // so it is wrapped in GNDBRuntimeException.
            try {
                this.explicitBuilder.name(newValue);
            } catch (GNDBException e) {
                throw new GNDBRuntimeException(e);
            }
        }
        else {
            LOGGER.debug("onNameChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                // Outside explicit mode, a fresh builder is made from the current item for each
                // change and saved at once; baseItem then points at the saved result, so the next
                // edit builds on it.
                this.baseItem = trug.getHusbandryClassBuilder(this.baseItem)
                        .name(newValue)
                        .save();
            } catch (GNDBException e) {
                throw new GNDBRuntimeException(e);
            }
        }
        LOGGER.traceExit(message);
    }

    public ReadOnlyBooleanProperty duplicateNameProperty() {
        return this.duplicateNameProperty.getReadOnlyProperty();
    }

    /**
     * Asks the buffering builder in explicit mode, otherwise a fresh builder on the current item,
     * and publishes the answer on duplicateNameProperty as well as returning it.
     */
    public boolean checkForDuplicateName(String name) {
        boolean nameDuplicate;
        if (this.explicitSave) {
            LOGGER.debug("checkNameDuplicate(): explicitSave");
            try {
                nameDuplicate = this.explicitBuilder.isNameDuplicate(name);
            } catch (GNDBException e) {
                throw new GNDBRuntimeException(e);
            }
        } else {
            LOGGER.debug("checkNameDuplicate(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                nameDuplicate = trug.getHusbandryClassBuilder(this.baseItem)
                        .isNameDuplicate(name);
            } catch (GNDBException e) {
                throw new GNDBRuntimeException(e);
            }
        }
        this.duplicateNameProperty.set(nameDuplicate);
        return nameDuplicate;
    }

    /**
     * Get the husbandry class description
     * @return the husbandry class description
     */
    public String getDescription() {
        return this.descriptionProperty.get();
    }

    /**
     * Set the husbandry class description
     * @param description the husbandry class description
     */
    public void setDescription(String description) {
        this.descriptionProperty.set(description);
    }

    /**
     * Fetch the husbandry class description property
     * @return the husbandry class description property
     */
    public StringProperty descriptionProperty() {
        return this.descriptionProperty;
    }

    /**
     * Description property listener: On description change, if doing explicit save, set the data but don't update the DB.
     * If not doing explicit save, set a new baseItem from the change.
     * @param observable
     * @param oldValue
     * @param newValue
     */
    private void onDescriptionChange(
            final ObservableValue<? extends String> observable,
            final String oldValue,
            final String newValue)
    {
        EntryMessage message = LOGGER.traceEntry("onDescriptionChange(): old={}, new={}", oldValue, newValue);
        if (this.explicitSave) {
            LOGGER.debug("onDescriptionChange(): explicitSave");
            // description() is called without a try block because it declares no checked
            // exception, unlike name().
            this.explicitBuilder.description(newValue);
        }
        else {
            LOGGER.debug("onDescriptionChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                this.baseItem = trug.getHusbandryClassBuilder(this.baseItem)
                        .description(newValue)
                        .save();
            } catch (GNDBException e) {
                throw new GNDBRuntimeException(e);
            }
        }
        LOGGER.traceExit(message);
    }

    /**
     * Get the husbandry class terminal status
     * @return the husbandry class terminal status
     */
    public boolean isTerminal() {
        return this.terminalProperty.get();
    }

    /**
     * Set the husbandry class terminal status
     * @param terminal the husbandry class terminal status
     */
    public void setTerminal(boolean terminal) {
        this.terminalProperty.set(terminal);
    }

    /**
     * Fetch the husbandry class terminal status property
     * @return the husbandry class terminal status property
     */
    public BooleanProperty terminalProperty() {
        return this.terminalProperty;
    }

    /**
     * Terminal property listener: On terminal status change, if doing explicit save, set the data but don't update the DB.
     * If not doing explicit save, set a new baseItem from the change.
     * @param observable
     * @param oldValue
     * @param newValue
     */
    private void onTerminalChange(
            final ObservableValue<? extends Boolean> observable,
            final boolean oldValue,
            final boolean newValue)
    {
        // The listener lambda passes Boolean values, which are unboxed into this method's
        // primitive parameters.
        EntryMessage message = LOGGER.traceEntry("onTerminalChange(): old={}, new={}", oldValue, newValue);
        if (this.explicitSave) {
            LOGGER.debug("onTerminalChange(): explicitSave");
            this.explicitBuilder.terminal(newValue);
        }
        else {
            LOGGER.debug("onTerminalChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                this.baseItem = trug.getHusbandryClassBuilder(this.baseItem)
                        .terminal(newValue)
                        .save();
            } catch (GNDBException e) {
                throw new GNDBRuntimeException(e);
            }
        }
        LOGGER.traceExit(message);
    }

    /**
     * Get the husbandry class record last update time
     * @return the husbandry class record last update time
     */
    public LocalDateTime getLastUpdated() {
        return this.lastUpdatedProperty.get();
    }

    /**
     * Fetch the husbandry class record last update time property
     * @return the husbandry class record last update time property
     */
    public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {
        return this.lastUpdatedProperty.getReadOnlyProperty();
    }

    /**
     * Get the husbandry class record creation time
     * @return the husbandry class record creation time
     */
    public LocalDateTime getCreated() {
        return this.createdProperty.get();
    }

    /**
     * Fetch the husbandry class record creation time property
     * @return the husbandry class record creation time property
     */
    public ReadOnlyObjectProperty<LocalDateTime> createdProperty() {
        return this.createdProperty.getReadOnlyProperty();
    }

    public ObservableList<HusbandryBean> getHusbandry() throws GNDBException {
        final EntryMessage message = LOGGER.traceEntry("getHusbandry()");
        // Loads the husbandry records for this class on the first call and caches the list.
        // Afterwards baseItemHusbandryChanged adds and removes beans as the item reports changes,
        // and the same list object is returned each time.
        if (childrenHusbandry == null) {
            childrenHusbandry = FXCollections.observableArrayList();
            for (IHusbandry husbandry
                    : TrugServer
                        .getTrugServer()
                        .getTrug()
                        .getHusbandryLister()
                        .husbandryClass(this.baseItem)
                        .fetch())
            {
                childrenHusbandry.add(new HusbandryBean(husbandry));
            }
        }
        LOGGER.traceExit(message);
        return childrenHusbandry;
    }

    public ObservableList<ReminderBean> getReminder() throws GNDBException {
        final EntryMessage message = LOGGER.traceEntry("getReminder()");
        // Cached the same way as the husbandry list, and kept current by baseItemReminderChanged.
        if (childrenReminder == null) {
            childrenReminder = FXCollections.observableArrayList();
            for (IReminder reminder
                    : TrugServer
                        .getTrugServer()
                        .getTrug()
                        .getReminderLister()
                        .husbandryClass(this.baseItem)
                        .fetch())
            {
                childrenReminder.add(new ReminderBean(reminder));
            }
        }
        LOGGER.traceExit(message);
        return childrenReminder;
    }

    public ObservableList<ToDoListBean> getToDoList() throws GNDBException {
        final EntryMessage message = LOGGER.traceEntry("getToDoList()");
        // Cached the same way as the husbandry list, and kept current by baseItemToDoListChanged.
        if (childrenToDoList == null) {
            childrenToDoList = FXCollections.observableArrayList();
            for (IToDoList list
                    : TrugServer
                        .getTrugServer()
                        .getTrug()
                        .getToDoListLister()
                        .husbandryClass(this.baseItem)
                        .fetch())
            {
                childrenToDoList.add(new ToDoListBean(list));
            }
        }
        LOGGER.traceExit(message);
        return childrenToDoList;
    }

    @Override
    public ObservableList<CommentBean> getComments() {
        final EntryMessage message = LOGGER.traceEntry("getComments()");
        // Delegates to the current comment handler. setValues() and setDefaults() replace that
        // handler, so a list obtained earlier may belong to a discarded one.
        return LOGGER.traceExit(message, beanCommentHandler.getComments());
    }

    @Override
    public ReadOnlyStringProperty commentTextProperty() {
        // Copies the handler's current text into this bean's own property on each call, so its
        // value is refreshed only by calling this method again or by setValues() or setDefaults().
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
        return commentTextProperty;
    }

    @Override
    public void addComment(String text) throws GNDBException {
        final EntryMessage message = LOGGER.traceEntry("addComment({})", text);
        // Null or blank text is ignored without error.
        if ((text == null) || text.isBlank()) {
            return;
        }
        // The handler records the comment first; in explicit mode it stays pending there until
        // save() passes it to the builder through saveComments().
        beanCommentHandler.addComment(text);
        if (this.explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            // Outside explicit mode the comment is stored at once. setValues() then rebuilds the
            // handler from the saved item, so the stored comment replaces the pending entry made
            // above.
            this.baseItem = TrugServer
                    .getTrugServer()
                    .getTrug()
                    .getHusbandryClassBuilder(this.baseItem)
                    .addComment(text)
                    .save();
            setValues();
        }
        LOGGER.traceExit(message);
    }

    @Override
    public void addComment(CommentBean bean) throws GNDBException {
        final EntryMessage message = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}",
                bean, ((bean == null) ? "null" : bean.getComment()));
        if (bean == null) {
            return;
        }
        // Comments whose parent is another entry type are ignored without error.
        if (bean.getParentType() != getType()) {
            return;
        }
        if ((bean.getComment() == null) || bean.getComment().isBlank()) {
            return;
        }
        beanCommentHandler.addComment(bean);
        if (this.explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            this.baseItem = TrugServer
                    .getTrugServer()
                    .getTrug()
                    .getHusbandryClassBuilder(this.baseItem)
                    .addComment(bean.getComment())
                    .save();
            setValues();
        }
        // Calling commentTextProperty() here also refreshes this bean's copy of the comment text.
        LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
        LOGGER.traceExit(message);
    }

    @Override
    public void changeCommentText(final CommentBean bean, final String text) throws GNDBException {
        final EntryMessage message = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", bean, text);
        if ((text == null) || text.isBlank()) {
            return;
        }
        // With no existing comment bean, the text is added as a new comment.
        if (bean == null) {
            addComment(text);
            return;
        }
        if (bean.getParentType() != getType()) {
            return;
        }
        beanCommentHandler.changeCommentText(bean, text);
        if (this.explicitSave) {
            LOGGER.debug("changeCommentText(): explicitSave");
        } else {
            LOGGER.debug("changeCommentText(): NOT explicitSave");
            // changeComment() needs the stored comment inside the bean; bean.get().get() throws
            // NoSuchElementException if the bean wraps none.
            this.baseItem = TrugServer
                    .getTrugServer()
                    .getTrug()
                    .getHusbandryClassBuilder(this.baseItem)
                    .changeComment(bean.get().get(), text)
                    .save();
            setValues();
        }
        LOGGER.traceExit(message);
    }

    @Override
    public void changeCommentDate(final CommentBean bean, final LocalDate date) throws GNDBException {
        final EntryMessage message = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", bean, date);
        // Unlike changeCommentText(), a null bean is ignored here rather than creating a comment.
        if (date == null) {
            return;
        }
        if (bean == null) {
            return;
        }
        if (bean.getParentType() != getType()) {
            return;
        }
        beanCommentHandler.changeCommentDate(bean, date);
        if (this.explicitSave) {
            LOGGER.debug("changeCommentDate(): explicitSave");
        } else {
            LOGGER.debug("changeCommentDate(): NOT explicitSave");
            this.baseItem = TrugServer
                    .getTrugServer()
                    .getTrug()
                    .getHusbandryClassBuilder(this.baseItem)
                    .changeComment(bean.get().get(), date)
                    .save();
            setValues();
        }
        LOGGER.traceExit(message);
    }

    @Override
    public void deleteComment(final CommentBean bean) throws GNDBException {
        final EntryMessage message = LOGGER.traceEntry("deleteComment(): comment={}", bean);
        if (bean == null) {
            return;
        }
        if (bean.getParentType() != getType()) {
            return;
        }
        // In explicit mode the deletion stays pending in the handler until save(); otherwise it is
        // stored at once, as in the other comment methods.
        beanCommentHandler.deleteComment(bean);
        if (this.explicitSave) {
            LOGGER.debug("deleteComment(): explicitSave");
        } else {
            LOGGER.debug("deleteComment(): NOT explicitSave");
            this.baseItem = TrugServer
                    .getTrugServer()
                    .getTrug()
                    .getHusbandryClassBuilder(this.baseItem)
                    .deleteComment(bean.get().get())
                    .save();
            setValues();
        }
        LOGGER.traceExit(message);
    }

    /**
     * Returns the mode flag, not the property. The two differ when the property is set false on a
     * bean with no item, because onExplicitSaveChange() then leaves explicit mode on.
     */
    public boolean isSaveRequired() {
        return explicitSave;
    }

    public void setSaveRequired(boolean saveRequired) {
        this.saveRequiredProperty.set(saveRequired);
    }

    public BooleanProperty saveRequiredProperty() {
        return this.saveRequiredProperty;
    }

    @Override
    public boolean needSave() {
        // Outside explicit mode every change has already been stored, so nothing is pending.
        if (!explicitSave) return false;
        return (explicitBuilder.needSave() || beanCommentHandler.needSave());
    }

    public boolean canSave() {
        // Outside explicit mode there is nothing buffered to validate, so saving is always
        // allowed.
        if (!explicitSave) return true;
        return explicitBuilder.canSave();
    }

    @Override
    public void save() throws GNDBException {
        final EntryMessage message = LOGGER.traceEntry("save()");
        // Changes made outside explicit mode are already stored, so there is nothing to do.
        if (!explicitSave) return;
        // Pending comment changes are passed to the builder first, so the needSave() check below
        // also counts them.
        saveComments();
        // With nothing pending, the method returns while the bean stays in explicit mode and
        // saveRequired stays true.
        if (!explicitBuilder.needSave()) return;
        if (!explicitBuilder.canSave()) {
            throw new IllegalStateException("HusbandryClassBean: cannot save at this time - mandatory values not set");
        }
        // A null item means this is the first save of a new bean, which has no base listeners yet.
        final boolean firstSave = (baseItem == null);
        baseItem = explicitBuilder.save();
        LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", baseItem.getComments());
        // setValues() sets saveRequired false first. Because baseItem is now non-null,
        // onExplicitSaveChange() leaves explicit mode before the remaining properties are copied.
        setValues();
        if (firstSave) {
            declareBaseListeners();
            addBaseListeners();
        }
        this.saveRequiredProperty.set(false);
        if (this.explicitSave) {   // saveRequired was already false, so no change fired above
            // Example: a new bean whose saveRequired was set false before saving keeps
            // explicitSave true, because the listener does not leave explicit mode without an
            // item; this branch clears it.
            this.explicitSave = false;
            this.explicitBuilder = null;
        }
        LOGGER.traceExit(message);
    }

    /**
     * Each callback forwards one kind of pending comment change to explicitBuilder: add by text,
     * change text, change date, or delete the stored comment. It needs a non-null builder, which
     * save() ensures by returning early outside explicit mode.
     */
    private void saveComments() {
        LOGGER.traceEntry("saveComments()");
        beanCommentHandler.saveComments(bean -> explicitBuilder.addComment(bean.getComment()),
                bean -> explicitBuilder.changeComment(bean.get().get(), bean.getComment()),
                bean -> explicitBuilder.changeComment(bean.get().get(), bean.getDate()),
                bean -> explicitBuilder.deleteComment(bean.get().get()));
    }

    @Override
    public void delete() throws GNDBException {
        LOGGER.traceEntry("delete()");
        // A new bean has nothing stored to delete.
        if (newItem) return;
        if (explicitSave) {
            explicitBuilder.delete();
            // Clearing saveRequired while an item exists leaves explicit mode and drops the
            // builder.
            this.saveRequiredProperty.set(false);
        }
        else {
            // This method does not reset the bean's values or baseItem itself; that happens only
            // through the deleted listener, if the item reports its deletion.
            TrugServer
                    .getTrugServer()
                    .getTrug()
                    .getHusbandryClassBuilder(baseItem)
                    .delete();
        }
    }

    public IHusbandryClassBuilder.FailReasons queryDeleteBan() throws GNDBException {
        LOGGER.traceEntry("queryDeleteBan()");
        // An unsaved bean gets a fixed FailReasons with all four flags true, without consulting
        // the database.
        if (newItem) return new IHusbandryClassBuilder.FailReasons(true, true, true, true);
        if (explicitSave) {
            return explicitBuilder.queryDeleteBan();
        }
        else {
            return TrugServer
                    .getTrugServer()
                    .getTrug()
                    .getHusbandryClassBuilder(baseItem)
                    .queryDeleteBan();
        }
    }

    public void cancelEdit() {
        // Only an existing item in explicit mode has buffered edits to discard; a new bean keeps
        // its edits.
        if (!explicitSave) return;
        if (newItem) return;
        // Clearing saveRequired first leaves explicit mode. The property listeners are off while
        // setValues() reloads the values, so they are not saved back to the database.
        this.saveRequiredProperty.set(false);
        removeListeners();
        // setValues() also builds a fresh comment handler, which drops any pending comment
        // changes.
        setValues();
        addListeners();
    }

    /**
     * Resets every property to an empty state for a new bean or after deletion. It also drops the
     * cached child lists and child-change listeners, and builds a comment handler from whatever
     * baseItem holds at that moment.
     */
    private void setDefaults() {
        // When called from the deletion listener, baseItem is still set at this point, so this
        // also leaves explicit mode if it was on.
        this.saveRequiredProperty.setValue(false);
        this.nameProperty.setValue("");
        this.descriptionProperty.setValue("");
        this.terminalProperty.setValue(false);
        this.lastUpdatedProperty.setValue(LocalDateTime.now());
        this.createdProperty.setValue(LocalDateTime.now());
        this.childrenHusbandry = null;
        this.baseItemHusbandryChanged = null;
        this.childrenReminder = null;
        this.baseItemReminderChanged = null;
        this.childrenToDoList = null;
        this.baseItemToDoListChanged = null;
        this.isNewProperty.set(true);
        beanCommentHandler = new BeanCommentHandler<>(this, this.baseItem);
        this.commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }

    /**
     * Requires a non-null baseItem; it copies every property, the key and the new-item state from
     * it.
     */
    private void setValues() {
        // Clearing saveRequired first leaves explicit mode, discarding the builder and its
        // buffered edits before the values are reloaded.
        this.saveRequiredProperty.setValue(false);
        this.nameProperty.setValue(baseItem.getName());
        // A missing description is shown as an empty string.
        this.descriptionProperty.setValue(baseItem.getDescription().orElse(""));
        this.terminalProperty.setValue(baseItem.isTerminal());
        this.lastUpdatedProperty.setValue(this.baseItem.getLastUpdated());
        this.createdProperty.setValue(this.baseItem.getCreated());
        this.itemKey = this.baseItem.getKey();
        this.newItem = false;
        this.isNewProperty.set(false);
        LOGGER.debug("setvalues(): about to change BeanCommentHandler");
        // A fresh handler built from the item replaces the old one, so pending comment edits held
        // by the old handler are dropped.
        beanCommentHandler = new BeanCommentHandler<>(this, this.baseItem);
        this.commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }

    private void addListeners() {
        this.nameProperty.addListener(this.nameListener);
        this.descriptionProperty.addListener(this.descriptionListener);
        this.terminalProperty.addListener(this.terminalListener);
    }

    private void removeListeners() {
        this.nameProperty.removeListener(this.nameListener);
        this.descriptionProperty.removeListener(this.descriptionListener);
        this.terminalProperty.removeListener(this.terminalListener);
    }

    /**
     * Creates the five item listeners; this must run before addBaseListeners() registers them.
     */
    private void declareBaseListeners() {
        // On deletion, both listener sets are detached while baseItem still refers to the old
        // item, which removeBaseListeners() needs; the bean is then reset to defaults and the item
        // dropped.
        this.baseItemDeleted = (ev) -> {
            removeListeners();
            removeBaseListeners();
            setDefaults();
            this.baseItem = null;
        };
        // A replacement without a new item is ignored. The old item's listeners are removed before
        // baseItem is reassigned, and property listeners are off while setValues() copies the new
        // item's values.
        this.baseItemReplaced = (ev) -> {
            if (ev.getNewValue() != null) {
                removeBaseListeners();
                this.baseItem = (IHusbandryClass) ev.getNewValue();
                removeListeners();
                setValues();
                addListeners();
                addBaseListeners();
            }
        };
        // An event with a new value adds a bean for it. Otherwise the bean whose record key
        // matches the old value is removed, together with any bean that wraps no record. A value
        // of the wrong type raises IllegalArgumentException.
        this.baseItemHusbandryChanged = (ev) -> {
            if (childrenHusbandry == null) return;
            if (ev.getNewValue() != null) {
                if (!(ev.getNewValue() instanceof IHusbandry)) {
                    throw new IllegalArgumentException("baseItemHusbandryChanged: newVal wrong type");
                }
                childrenHusbandry.add(new HusbandryBean((IHusbandry) ev.getNewValue()));
            } else if (ev.getOldValue() != null) {
                if (!(ev.getOldValue() instanceof IHusbandry)) {
                    throw new IllegalArgumentException("baseItemHusbandryChanged: oldVal wrong type");
                }
                childrenHusbandry.removeIf(bean -> (bean.getValue().isEmpty() || (bean.getValue().get().getKey().equals(((IHusbandry) ev.getOldValue()).getKey()))));
            }
        };
        // Same add and remove handling as for husbandry, applied to reminders.
        this.baseItemReminderChanged = (ev) -> {
            if (childrenReminder == null) return;
            if (ev.getNewValue() != null) {
                if (!(ev.getNewValue() instanceof IReminder)) {
                    throw new IllegalArgumentException("baseItemReminderChanged: newVal wrong type");
                }
                childrenReminder.add(new ReminderBean((IReminder) ev.getNewValue()));
            } else if (ev.getOldValue() != null) {
                if (!(ev.getOldValue() instanceof IReminder)) {
                    throw new IllegalArgumentException("baseItemReminderChanged: oldVal wrong type");
                }
                childrenReminder.removeIf(bean -> (bean.getValue().isEmpty() || (bean.getValue().get().getKey().equals(((IReminder) ev.getOldValue()).getKey()))));
            }
        };
        // Same add and remove handling as for husbandry, applied to to-do lists.
        this.baseItemToDoListChanged = (ev) -> {
            if (childrenToDoList == null) return;
            if (ev.getNewValue() != null) {
                if (!(ev.getNewValue() instanceof IToDoList)) {
                    throw new IllegalArgumentException("baseItemToDoListChanged: newVal wrong type");
                }
                childrenToDoList.add(new ToDoListBean((IToDoList) ev.getNewValue()));
            } else if (ev.getOldValue() != null) {
                if (!(ev.getOldValue() instanceof IToDoList)) {
                    throw new IllegalArgumentException("baseItemToDoListChanged: oldVal wrong type");
                }
                childrenToDoList.removeIf(bean -> (bean.getValue().isEmpty() || (bean.getValue().get().getKey().equals(((IToDoList) ev.getOldValue()).getKey()))));
            }
        };
    }

    private void addBaseListeners() {
        // Does nothing for a bean without an item.
        if (this.baseItem == null) return;
        // The item fires events under these property names; each listener receives only its own.
        this.baseItem.addPropertyChangeListener("deleted", this.baseItemDeleted);
        this.baseItem.addPropertyChangeListener("replaced", this.baseItemReplaced);
        this.baseItem.addPropertyChangeListener("Husbandry", this.baseItemHusbandryChanged);
        this.baseItem.addPropertyChangeListener("Reminder", this.baseItemReminderChanged);
        this.baseItem.addPropertyChangeListener("ToDoList", this.baseItemToDoListChanged);
    }

    /**
     * Must be called before baseItem is reassigned, because it unregisters from the current item.
     */
    private void removeBaseListeners() {
        if (this.baseItem == null) return;
        this.baseItem.removePropertyChangeListener("deleted", this.baseItemDeleted);
        this.baseItem.removePropertyChangeListener("replaced", this.baseItemReplaced);
        this.baseItem.removePropertyChangeListener("Husbandry", this.baseItemHusbandryChanged);
        this.baseItem.removePropertyChangeListener("Reminder", this.baseItemReminderChanged);
        this.baseItem.removePropertyChangeListener("ToDoList", this.baseItemToDoListChanged);
    }

    @Override
    public String toString() {
        // Shows null for an unsaved bean.
        return "HusbandryClassBean wrapping " + baseItem;
    }

    /**
     * Entering explicit mode creates a builder from the current item, which is null for a new
     * bean. Leaving it discards the builder and its buffered edits, but only when an item exists;
     * with no item, explicit mode stays on, so a new bean is written only by save().
     */
    private void onExplicitSaveChange(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
        if (newValue && (!this.explicitSave)) {
            this.explicitSave = true;
            this.explicitBuilder = TrugServer
                    .getTrugServer()
                    .getTrug()
                    .getHusbandryClassBuilder(this.baseItem);
        }
        if ((!newValue) && this.explicitSave && (this.baseItem != null)) {
            this.explicitSave = false;
            this.explicitBuilder = null;
        }
    }
}
