/*
 * Presents one stored weather entry (IWeather) to a JavaFX user interface as observable
 * properties: weather condition, date, severity, timestamps and comments. Edits go down one of two
 * paths. In immediate mode each property's change listener fetches a builder from TrugServer's
 * trug, applies the one change, saves it and replaces baseItem with the result. In explicit mode,
 * turned on through saveRequired, one builder collects every change until save(). Comments are
 * kept by a BeanCommentHandler that setValues and setDefaults rebuild, and stored values are
 * always loaded before the value listeners are attached, so loading does not write back.
 */
package uk.co.ixvotro.fxbean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.GNDBRuntimeException;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.IWeather;
import uk.co.ixvotro.spi.IWeatherBuilder;
import uk.co.ixvotro.spi.IWeatherCondition;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

public final class WeatherBean implements INotebookBean {

    private static final Logger LOGGER = LogManager.getLogger();
    // Instance internal properties
    private IWeather baseItem = null;
    /**
     * Stays 0 for an unsaved entry; setValues copies the stored key once an item exists.
     */
    private Integer itemKey = 0;
    private boolean newItem = false;
    /**
     * Set together with explicitBuilder: both are set in the saveRequired listener, and both are
     * cleared there or in save(), so code that reads explicitSave as true assumes a builder is
     * present.
     */
    private boolean explicitSave = false;
    /**
     * Starts false, the initial value of explicitSave; the listener added in the constructor turns
     * the explicit mode on or off.
     */
    private final SimpleBooleanProperty saveRequiredProperty = 
            new SimpleBooleanProperty(this, "saveRequired", explicitSave);
    private IWeatherBuilder explicitBuilder = null;
    /**
     * Created by declareBaseListeners and kept in fields, so that removeBaseListeners can pass the
     * same instances when unsubscribing.
     */
    private PropertyChangeListener baseItemDeleted;
    private PropertyChangeListener baseItemReplaced;
    // Instance Value Properties
    private final SimpleObjectProperty<WeatherConditionBean> parentWeatherConditionProperty = 
            new SimpleObjectProperty<>(this, "weatherCondition", null);
    /**
     * The value listeners are held in final fields so that removeListeners removes exactly the
     * instances that addListeners attached.
     */
    private final ChangeListener<WeatherConditionBean> weatherConditionIdListener = 
            (ov, ov1, nv) -> onWeatherConditionIdChange(ov, ov1, nv);
    private final SimpleObjectProperty<LocalDate> dateProperty = 
            new SimpleObjectProperty<>(this, "date", LocalDate.now());
    private final ChangeListener<LocalDate> dateListener = 
            (ov, ov1, nv) -> onDateChange(ov, ov1, nv);
    private final SimpleStringProperty severityProperty = 
            new SimpleStringProperty(this, "severity", "");
    private final ChangeListener<String> severityListener = 
            (ov, ov1, nv) -> onSeverityChange(ov, ov1, nv);
    private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty =
            new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());
    private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty =
            new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());
    // Instance dependent property values
    private ReadOnlyBooleanWrapper canDeleteProperty = null;
    private final ReadOnlyBooleanWrapper hasAncestorProperty =
            new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
    private final ReadOnlyBooleanWrapper hasDescendantProperty =
            new ReadOnlyBooleanWrapper(this, "hasDescendant", false);
    private ReadOnlyBooleanWrapper isNewProperty =
            new ReadOnlyBooleanWrapper(this, "isNew", newItem);
    private BeanCommentHandler<IWeather> beanCommentHandler;
    private final ReadOnlyStringWrapper commentTextProperty = 
            new ReadOnlyStringWrapper(this, "commentText", "");

    /**
     * Creates an empty entry that starts in explicit mode, because no item exists yet to save
     * single changes into.
     */
    public WeatherBean() {
        this(null);
    }

    /**
     * The saveRequired listener is attached first, so setting the flag further down already
     * creates the builder. A new bean gets defaults and then saveRequired true. An existing item's
     * values are copied before the value listeners are attached, and the bean then subscribes to
     * the item's "deleted" and "replaced" events.
     */
    public WeatherBean(IWeather baseItem) {
        // switches between immediate saving and collecting changes in a builder until save()
        ChangeListener<Boolean> savelistener = (ov, ov1, nv) ->
            {
                if (nv && !explicitSave) {
                    explicitSave = true;
                    explicitBuilder = TrugServer.getTrugServer().getTrug().
                            getWeatherBuilder(this.baseItem);
                }
                // Turning the flag off for an entry that has never been stored leaves explicit
                // mode and the builder in place, because immediate mode has no item to save into;
                // a new entry can only leave explicit mode through save().
                if (!nv && explicitSave) {
                    if (this.baseItem == null) {
                        return;
                    }
                    explicitSave = false;
                    explicitBuilder = null;
                }
            };
        saveRequiredProperty.addListener(savelistener);
        if (baseItem == null) {
            this.newItem = true;
            addListeners();
            setDefaults();
            saveRequiredProperty.set(true);
        } else {
            this.baseItem = baseItem;
            this.itemKey = this.baseItem.getKey();
            this.newItem = false;
            setValues();
            addListeners();
            declareBaseListeners();
            addBaseListeners();
        }
    }

    public Optional<IWeather> get() {
        return this.getValue();
    }
    
    public Optional<IWeather> getValue() {
        return Optional.ofNullable(baseItem);
    }

    @Override
    public NotebookEntryType getType() {
        return NotebookEntryType.WEATHER;
    }

    @Override
    public Integer getKey() {
        return itemKey;
    }

    /**
     * The cast is made after checking the type, on the basis that a WEATHER entry is a
     * WeatherBean. Two beans match only if both wrap stored items, so two unsaved beans are never
     * the same.
     */
    @Override
    public boolean sameAs(INotebookBean bean) {
        if (bean == null || bean.getType() != NotebookEntryType.WEATHER) {
            return false;
        }
        if (((WeatherBean) bean).baseItem == null || baseItem == null) {
            return false;
        }
        return baseItem.sameAs(((WeatherBean) bean).baseItem);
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

    /**
     * Asks a builder for the current baseItem once and caches the answer in a wrapper, so later
     * changes to the stored data are not shown by the returned property.
     */
    @Override
    public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
        if (canDeleteProperty == null) {
            boolean canDelete = TrugServer.getTrugServer().getTrug().
                    getWeatherBuilder(baseItem).canDelete();
            canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
        }
        return canDeleteProperty.getReadOnlyProperty();
    }
    
    /**
     * Weather entries have no storyline links, so the ancestor and descendant queries report false
     * and return empty trees.
     */
    @Override
    public boolean hasAncestor() throws GNDBException {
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
    
    public WeatherConditionBean getWeatherCondition() {
        return weatherConditionProperty().getValue();
    }

    public void setWeatherCondition(WeatherConditionBean bean) {
        weatherConditionProperty().setValue(bean);
    }
    
    /**
     * Wraps the raw condition in a new bean; the change listener then compares it with the old
     * bean by sameAs, not by reference.
     */
    public void setWeatherCondition(IWeatherCondition condition) {
        weatherConditionProperty().setValue(new WeatherConditionBean(condition));
    }

    public ObjectProperty<WeatherConditionBean> weatherConditionProperty() {
        return parentWeatherConditionProperty;
    }
    
    /**
     * Only a stored condition can be written, because newValue.get().get() unwraps the condition's
     * stored item. In immediate mode the new item returned by save() replaces baseItem, and the
     * checked GNDBException is wrapped because a ChangeListener cannot throw it.
     */
    private void onWeatherConditionIdChange(ObservableValue<? extends WeatherConditionBean> value,
            WeatherConditionBean oldValue, WeatherConditionBean newValue) {
        EntryMessage entry = LOGGER.traceEntry("onWeatherConditionIdChange(): old={}, new={}",
                                               oldValue, newValue);
        // A cleared condition is not written to the builder, so the stored condition stays as it
        // was.
        if (newValue == null) {
            LOGGER.debug("onWeatherConditionIdChange(): nval is null");
            return;
        }
        // Catches the reload in setValues, which always sets a fresh WeatherConditionBean for the
        // same condition, so that reloading does not save again.
        if ( newValue.sameAs(oldValue)) {
            LOGGER.debug("onWeatherConditionIdChange(): nval is sameAs old");
            return;
        }
        if (!newValue.isNew()) {
            if (explicitSave) {
                explicitBuilder.weatherCondition(newValue.get().get());
            } else {
                LOGGER.debug("onWeatherConditionIdChange(): NOT explicitSave");
                ITrug trug = TrugServer.getTrugServer().getTrug();
                try {
                        baseItem = trug.getWeatherBuilder(baseItem).weatherCondition(newValue.get().get()).save();
                    } catch (GNDBException ex) {
                        throw new GNDBRuntimeException(ex);
                }
            }
        }
        LOGGER.traceExit(entry);
    }
    
    public LocalDate getDate() {
        return dateProperty.get();
    }

    public void setDate(LocalDate date) {
        dateProperty.set(date);
    }

    public ObjectProperty<LocalDate> dateProperty() {
        return dateProperty;
    }

    /**
     * Unlike the condition listener, this one passes newDate to the builder as it is, without a
     * null or equality check.
     */
    private void onDateChange(ObservableValue<? extends LocalDate> value,
            LocalDate oldDate, LocalDate newDate) {
        EntryMessage entry = LOGGER.traceEntry("onDateChange(): old={}, new={}", oldDate, newDate);
        if (explicitSave) {
            LOGGER.debug("onDateChange(): explicitSave");
            explicitBuilder.date(newDate);
        } else {
            LOGGER.debug("onDateChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getWeatherBuilder(baseItem).date(newDate).save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }
        LOGGER.traceExit(entry);
    }

    public String getSeverity() {
        return severityProperty.get();
    }

    public void setSeverity(String severity) {
        severityProperty.set(severity);
    }

    public StringProperty severityProperty() {
        return severityProperty;
    }

    /**
     * Works the same way as onDateChange. setValues turns an empty stored severity into "", so the
     * property holds "" rather than null after a load.
     */
    private void onSeverityChange(ObservableValue<? extends String> value,
            String oldSeverity, String newSeverity) {
        EntryMessage entry = LOGGER.traceEntry("onSeverityChange(): old={}, new={}", oldSeverity, newSeverity);
        if (explicitSave) {
            LOGGER.debug("onSeverityChange(): explicitSave");
            explicitBuilder.severity(newSeverity);
        } else {
            LOGGER.debug("onSeverityChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getWeatherBuilder(baseItem).severity(newSeverity).save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }
        LOGGER.traceExit(entry);
    }

    public LocalDateTime getLastUpdated() {
        return lastUpdatedProperty().get();
    }

    public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {
        return lastUpdatedProperty.getReadOnlyProperty();
    }

    public LocalDateTime getCreated() {
        return createdProperty().get();
    }

    public ReadOnlyObjectProperty<LocalDateTime> createdProperty() {
        return createdProperty.getReadOnlyProperty();
    }
    
    @Override
    public ObservableList<CommentBean> getComments() {
        EntryMessage entry = LOGGER.traceEntry("getComments()");
        return LOGGER.traceExit(entry, beanCommentHandler.getComments());
    }
    
    /**
     * Copies the text from the current handler at each call, because setValues and setDefaults
     * replace the handler and the bean's own property would otherwise go on showing the old
     * handler's text.
     */
    @Override
    public ReadOnlyStringProperty commentTextProperty() {
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
        return commentTextProperty;
    }
    
    /**
     * Null or blank text is ignored. The handler always records the comment. In explicit mode it
     * reaches the builder later through saveComments; in immediate mode it is saved at once, and
     * setValues rebuilds the handler from the saved item.
     */
    @Override
    public void addComment(String comment) throws GNDBException {
        EntryMessage entry = LOGGER.traceEntry("addComment({})", comment);
        if (comment == null || comment.isBlank()) {
            return;
        }
        beanCommentHandler.addComment(comment);
        if (explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getWeatherBuilder(baseItem).
                    addComment(comment).save();
            setValues();
        }
        LOGGER.traceExit(entry);
    }

    @Override
    public void addComment(CommentBean bean) throws GNDBException {
        EntryMessage entry = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}", bean,
                bean == null?"null":bean.getComment());
        if (bean == null) return;
        if (bean.getParentType() != this.getType()) return;
        if (bean.getComment() == null || bean.getComment().isBlank()) return;
        beanCommentHandler.addComment(bean);
        if (explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getWeatherBuilder(baseItem).
                    addComment(bean.getComment()).save();
            setValues();
        }
        LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
        LOGGER.traceExit(entry);
    }

    @Override
    public void changeCommentText(CommentBean bean, String text) throws GNDBException {
        EntryMessage entry = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", bean, text);
        // Blank text is never stored. A null bean means there is no existing comment, so the text
        // is added as a new one.
        if (text == null || text.isBlank()) return;
        if (bean == null) {
            addComment(text);
            return;
        }
        if (bean.getParentType() != this.getType()) return;
        beanCommentHandler.changeCommentText(bean, text);
        if (explicitSave) {
            LOGGER.debug("changeCommentText(): explicitSave");
        } else {
            LOGGER.debug("changeCommentText(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getWeatherBuilder(baseItem).
                changeComment(bean.get().get(), text).save();
            setValues();
        }
        LOGGER.traceExit(entry);
    }

    @Override
    public void changeCommentDate(CommentBean bean, LocalDate date) throws GNDBException {
        EntryMessage entry = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", bean, date);
        // Both a date and a comment bean are needed; unlike text changes, there is no fallback
        // that adds a comment.
        if (date == null) return;
        if (bean == null) return;
        if (bean.getParentType() != this.getType()) return;
        beanCommentHandler.changeCommentDate(bean, date);
        if (explicitSave) {
            LOGGER.debug("changeCommentDate(): explicitSave");
        } else {
            LOGGER.debug("changeCommentDate(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getWeatherBuilder(baseItem).
                changeComment(bean.get().get(), date).save();
            setValues();
        }
        LOGGER.traceExit(entry);
    }

    /**
     * In immediate mode the builder removes the comment's stored item at once; in explicit mode
     * only the handler's record changes until save().
     */
    @Override
    public void deleteComment(CommentBean bean) throws GNDBException {
        EntryMessage entry = LOGGER.traceEntry("deleteComment(): comment={}", bean);
        if (bean == null) return;
        if (bean.getParentType() != this.getType()) return;
        beanCommentHandler.deleteComment(bean);
        if (explicitSave) {
            LOGGER.debug("deleteComment(): explicitSave");
        } else {
            LOGGER.debug("deleteComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getWeatherBuilder(baseItem).
                deleteComment(bean.get().get()).save();
            setValues();
        }
        LOGGER.traceExit(entry);
    }

    /**
     * Returns explicitSave, not the property value, so after the flag is set false on an unsaved
     * entry this still reports true.
     */
    public boolean isSaveRequired() {
        return explicitSave;
    }

    public void setSaveRequired(boolean saveRequired) {
        saveRequiredProperty.set(saveRequired);
    }

    public BooleanProperty saveRequiredProperty() {
        return saveRequiredProperty;
    }
    
    /**
     * Comment changes held in the handler count even when the builder has no field changes.
     */
    @Override
    public boolean needSave() {
        if (explicitSave == false) return false;
        return (explicitBuilder.needSave() || beanCommentHandler.needSave());
    }
    
    /**
     * In immediate mode every change has already been saved, so there is nothing that could block
     * a save.
     */
    public boolean canSave() {
        if (explicitSave == false) return true;
        return explicitBuilder.canSave();
    }

    @Override
    public void save() throws GNDBException {
        EntryMessage entry = LOGGER.traceEntry("save()");
        if (explicitSave == false) return;
        // Pushes pending comment changes into the builder first, so an edit that touches only
        // comments still makes needSave() true below.
        saveComments();
        // Nothing changed: the method returns without saving and explicit mode stays on.
        if (explicitBuilder.needSave() == false) return;
        if (explicitBuilder.canSave() == false) {
            throw new IllegalStateException("WeatherBean: cannot save at this time - mandatory values not set");
        }
        baseItem = explicitBuilder.save();
        LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", baseItem.getComments());
        // A new entry has a stored item to subscribe to only after its first save.
        if (newItem) {
            declareBaseListeners();
            addBaseListeners();
        }
        // The value listeners are still attached during this reload. The reloaded values match
        // what was just saved, and setting saveRequired false here already ends explicit mode,
        // because baseItem is no longer null.
        setValues();
        // Switching saveRequired off drops the builder. This only works because baseItem is now
        // non-null, and only when the flag really changes; if it was already false, explicit mode
        // is left just below.
        saveRequiredProperty.set(false);
        if (explicitSave) {
            explicitSave = false;
            explicitBuilder = null;
        }
        LOGGER.traceExit(entry);
        return;
    }
    
    /**
     * Passes four callbacks that the handler uses to replay its pending additions, text changes,
     * date changes and deletions into the builder; each change callback unwraps the comment's
     * stored item with get().get().
     */
    private void saveComments() {
        LOGGER.traceEntry("saveComments()");
        beanCommentHandler.saveComments(
        bean -> {
            explicitBuilder.addComment(bean.getComment());
        }, bean -> {
            explicitBuilder.changeComment(bean.get().get(), bean.getComment());
        }, bean -> {
            explicitBuilder.changeComment(bean.get().get(), bean.getDate());
        }, bean -> {
            explicitBuilder.deleteComment(bean.get().get());
        });
    }
    
    /**
     * An entry that was never stored has nothing to delete. In explicit mode the builder deletes
     * the item and clearing saveRequired then drops the builder, which works because an existing
     * entry has a baseItem. In immediate mode a fresh builder deletes the item.
     */
    @Override
    public void delete() throws GNDBException {
        LOGGER.traceEntry("delete()");
        if (newItem) return;
        if (explicitSave) {
            explicitBuilder.delete();
            saveRequiredProperty.set(false);
        } else {
            TrugServer.getTrugServer().getTrug().
                    getWeatherBuilder(baseItem).delete();
        }
    }
    
    /**
     * Only an existing entry in explicit mode can be reverted. Clearing the flag drops the builder
     * and its pending edits. The value listeners are detached while the stored values are
     * reloaded, so that the restored values are not saved back in the now immediate mode; the
     * rebuilt handler also drops unsaved comment edits.
     */
    public void cancelEdit() {
        if (explicitSave == false) return;
        if (newItem) return;
        saveRequiredProperty.set(false);
        removeListeners();
        setValues();
        addListeners();
    }

    /**
     * Used for a new bean and after the base item reports deletion. The handler is built from
     * whatever baseItem holds at that moment, which is null for a new bean.
     */
    private void setDefaults() {
        saveRequiredProperty.setValue(false);
        dateProperty.setValue(LocalDate.now());
        severityProperty.setValue("");
        lastUpdatedProperty.setValue(LocalDateTime.now());
        createdProperty.setValue(LocalDateTime.now());
        isNewProperty.set(true);
        beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }

    /**
     * baseItem must be non-null here. Setting saveRequired false first ends any explicit mode
     * before the values are copied. The severity Optional becomes "" when empty, and the comment
     * handler is rebuilt from the item's stored comments.
     */
    private void setValues() {
        saveRequiredProperty.setValue(false);
        parentWeatherConditionProperty.setValue(new WeatherConditionBean(baseItem.getWeatherCondition()));
        dateProperty.setValue(baseItem.getDate());
        severityProperty.setValue(baseItem.getSeverity().orElse(""));
        lastUpdatedProperty.setValue(baseItem.getLastUpdated());
        createdProperty.setValue(baseItem.getCreated());
        itemKey = baseItem.getKey();
        newItem = false;
        isNewProperty.set(false);
        LOGGER.debug("setvalues(): about to change BeanCommentHandler");
        beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }

    private void addListeners() {
        parentWeatherConditionProperty.addListener(weatherConditionIdListener);
        dateProperty.addListener(dateListener);
        severityProperty.addListener(severityListener);
    }

    private void removeListeners() {
        parentWeatherConditionProperty.removeListener(weatherConditionIdListener);
        dateProperty.removeListener(dateListener);
        severityProperty.removeListener(severityListener);
    }

    /**
     * Both handlers detach everything before changing state, so that no listener stays on an item
     * the bean has stopped wrapping.
     */
    private void declareBaseListeners() {
        // Deletion turns the bean back into an unsaved default entry and leaves it without a base
        // item.
        this.baseItemDeleted = (PropertyChangeEvent event) -> {
            removeListeners();
            removeBaseListeners();
            setDefaults();
            this.baseItem = null;
        };
        // A replacement with no new value is ignored. Otherwise the subscriptions move from the
        // old item to the new one, and its values are loaded with the value listeners off, so the
        // load does not save back.
        this.baseItemReplaced = (PropertyChangeEvent event) -> {
            if (event.getNewValue() == null) {
                return;
            }
            removeBaseListeners();
            this.baseItem = (IWeather) event.getNewValue();
            removeListeners();
            setValues();
            addListeners();
            addBaseListeners();
        };
    }

    /**
     * Unsaved entries have no item to watch; save() calls this again after the first save.
     */
    private void addBaseListeners() {
        if (this.baseItem == null) {
            return;
        }
        this.baseItem.addPropertyChangeListener("deleted", this.baseItemDeleted);
        this.baseItem.addPropertyChangeListener("replaced", this.baseItemReplaced);
    }

    private void removeBaseListeners() {
        if (this.baseItem == null) {
            return;
        }
        this.baseItem.removePropertyChangeListener("deleted", this.baseItemDeleted);
        this.baseItem.removePropertyChangeListener("replaced", this.baseItemReplaced);
    }

    @Override
    public String toString() {
        return "WeatherBean wrapping " + this.baseItem;
    }

}
