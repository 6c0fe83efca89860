/*
 * Wraps a stored location record as a set of JavaFX properties that views can bind to and edit,
 * and writes edits back through builders taken from the TrugServer's current trug. The bean has
 * two modes that share its state. With saveRequired off, each property listener saves a change at
 * once and keeps the record that comes back. With saveRequired on, changes collect in one builder
 * until save() commits them. setValues loads the properties from the wrapped record, and listeners
 * on that record reload the bean when it is replaced, reset it when it is deleted, and keep the
 * cached sub-location list in step.
 */
package uk.co.ixvotro.fxbean;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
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
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.GNDBRuntimeException;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.ILocationBuilder;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * JavaFX bean wrapping an {@link ILocation} and exposing its values as properties for the UI.
 */
public final class LocationBean implements INotebookBean {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The wrapped stored record; null for a bean created empty until its first save, and null
     * again after the record reports deletion.
     */
    private ILocation baseItem = null;
    /**
     * Key of the wrapped record, copied on each reload; stays 0 for a bean that has never been
     * saved.
     */
    private Integer itemKey = 0;
    private boolean newItem = false;

    /**
     * Mode flag read by every change handler: true sends edits into explicitBuilder for a later
     * save(), false writes each edit to the store at once. Only the saveRequired listener set up
     * in the constructor switches it.
     */
    private boolean explicitSave = false;
    private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired", explicitSave);
    /**
     * Builder holding buffered edits; set only while explicitSave is true.
     */
    private ILocationBuilder explicitBuilder = null;

    /**
     * Record-level listeners are created in declareBaseListeners, and the same instances must be
     * used to add and to remove them, so they are kept in fields.
     */
    private PropertyChangeListener baseItemDeleted;
    private PropertyChangeListener baseItemReplaced;

    /**
     * Parent location held as a bean; setting it runs onParentLocationIdChange, which also updates
     * hasParentLocation.
     */
    private final SimpleObjectProperty<LocationBean> parentLocationProperty
            = new SimpleObjectProperty<>(this, "parentLocation", null);
    private final ChangeListener<LocationBean> parentLocationIdListener
            = (value, oldValue, newValue) -> onParentLocationIdChange(value, oldValue, newValue);
    private final ReadOnlyBooleanWrapper hasParentLocationProperty
            = new ReadOnlyBooleanWrapper(this, "hasParentLocation", false);


    private final SimpleStringProperty nameProperty
            = new SimpleStringProperty(this, "name", "");
    private final ChangeListener<String> nameListener
            = (value, oldValue, newValue) -> onNameChange(value, oldValue, newValue);
    /**
     * Set only by checkForDuplicateName, not by edits to the name, so a caller has to ask for the
     * check.
     */
    private final ReadOnlyBooleanWrapper duplicateNameProperty =
            new ReadOnlyBooleanWrapper(this, "duplicateName", false);

    private final SimpleStringProperty descriptionProperty
            = new SimpleStringProperty(this, "description", "");
    private final ChangeListener<String> descriptionListener
            = (value, oldValue, newValue) -> onDescriptionChange(value, oldValue, newValue);

    private final SimpleBooleanProperty underCoverProperty
            = new SimpleBooleanProperty(this, "underCover", false);
    private final ChangeListener<Boolean> underCoverListener
            = (value, oldValue, newValue) -> onUnderCoverChange(value, oldValue, newValue);

    private final SimpleStringProperty geometryProperty
            = new SimpleStringProperty(this, "geometry", "");
    private final ChangeListener<String> geometryListener
            = (value, oldValue, newValue) -> onGeometryChange(value, oldValue, newValue);

    /**
     * Both timestamps start at construction time and are overwritten from the record by setValues;
     * edits never change them.
     */
    private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty
            = new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());
    private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty
            = new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());

    /**
     * Filled on first use by getSubLocations and kept current by the "Location" record listener;
     * null means not yet loaded, and that listener then ignores events.
     */
    private ObservableList<LocationBean> childrenLocation = null;
    private PropertyChangeListener baseItemSublocationChanged;

    /**
     * Created on the first call of canDeleteProperty and kept, so the answer reflects the store at
     * that moment only.
     */
    private ReadOnlyBooleanWrapper canDeleteProperty = null;

    private final ReadOnlyBooleanWrapper hasAncestorProperty
        = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);

    private final ReadOnlyBooleanWrapper hasDescendantProperty
        = new ReadOnlyBooleanWrapper(this, "hasDescendant", false);

    private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);

    /**
     * Wraps every location the lister returns in a new bean; each such bean loads its values and
     * attaches listeners to its record, so a list registers one set of listeners per location.
     */
    public static ObservableList<LocationBean> fetchAll() throws GNDBException {
        LOGGER.traceEntry("fetchAll()");
        final ArrayList<LocationBean> tagLst = TrugServer.getTrugServer().getTrug().getLocationLister().fetch().stream()
                .collect(
                        ArrayList::new,
                        (list, tag) -> list.add(new LocationBean(tag)),
                        ArrayList::addAll
                );
        LOGGER.traceExit();
        return FXCollections.observableArrayList(tagLst);
    }

    /**
     * Same as fetchAll, but the lister is restricted with forceTopLevel before fetching.
     */
    public static ObservableList<LocationBean> fetchTop() throws GNDBException {
        LOGGER.traceEntry("fetchTop()");
        final ArrayList<LocationBean> tagLst = TrugServer.getTrugServer().getTrug().getLocationLister().forceTopLevel().fetch().stream()
                .collect(
                        ArrayList::new,
                        (list, tag) -> list.add(new LocationBean(tag)),
                        ArrayList::addAll
                );
        LOGGER.traceExit();
        return FXCollections.observableArrayList(tagLst);
    }
    public static ObservableList<LocationBean> fetchDescendantLocations(final LocationBean tb) throws GNDBException {
        LOGGER.traceEntry("fetchDescendants(): parent: {}", tb);

        final ITrug trug = TrugServer.getTrugServer().getTrug();

        // A null bean, or one with no stored record, yields an immutable empty list, so callers
        // must not add to the result in that case.
        if ( tb == null || tb.get().isEmpty() ) {return FXCollections.emptyObservableList();}

        final ArrayList<LocationBean> tagLst = trug.getLocationLister().location(tb.get().orElse(null)).fetchDescendantLocations().stream()
                .collect(
                        ArrayList::new,
                        (list, tag) -> list.add(new LocationBean(tag)),
                        ArrayList::addAll
                );
        LOGGER.traceExit();
        return FXCollections.observableArrayList(tagLst);

    }
    public LocationBean(){
        this(null);
    }

    public LocationBean(final ILocation loc) {
        // Switches between the two edit modes. Turning saveRequired on takes a builder over
        // baseItem, which is null for a new bean. Turning it off drops the builder only when a
        // stored record exists, so a new bean stays in buffered mode until save() gives it one.
        final ChangeListener<Boolean> saveRequiredListener = (value, oldValue, newValue) -> {
            if ( newValue && !explicitSave ) {
                explicitSave = true;
                explicitBuilder = TrugServer.getTrugServer().getTrug().getLocationBuilder(baseItem);
            }
            if ( !newValue && explicitSave && baseItem != null ) {
                explicitSave = false;
                explicitBuilder = null;
            }
        };
        // Attached before any values are set, so the writes to saveRequired in setDefaults and
        // setValues already drive this listener.
        saveRequiredProperty.addListener(saveRequiredListener);

        // For a new bean the listeners go on first, which is harmless because every default equals
        // the property's initial value, so no change event fires. saveRequired is then turned on
        // to force buffered mode, since an unsaved bean has no record to write through to.
        if ( loc == null ) {    //default empty instance - so we should treat this as a new instance
            newItem = true;
            addListeners();
            setDefaults();
            saveRequiredProperty.set(true);
        } else {
            baseItem = loc;
            itemKey = baseItem.getKey();
            newItem = false;
            // Values are loaded before the property listeners are attached, so loading them does
            // not trigger saves back to the store.
            setValues();
            addListeners();
            // Declaring must come before adding, because addBaseListeners registers whatever the
            // fields hold.
            declareBaseListeners();
            addBaseListeners();
        }
    }


    /**
     * Empty when the bean has no stored record, either because it is new or because its record was
     * deleted.
     */
    public Optional<ILocation> get() { return getValue(); }
    public Optional<ILocation> getValue() {return Optional.ofNullable(baseItem);}

    @Override
    public  Integer getKey() { return itemKey; }

    @Override
    public NotebookEntryType getType() {
        return NotebookEntryType.LOCATION;
    }

    /**
     * Checks whether the wrapped {@code ILocation} instance of this object and the other are the same item.
     *
     * @param other The other object of the object equivalence test.
     * @return {@code true} if both instances wrap an {@link ILocation} and those are the same item, else
     *         {@code false}.
     */
    @Override
    public boolean sameAs(final INotebookBean other) {
        // The type is checked before the cast, so a non-location bean passed here returns false.
        if ( other == null ) {return false;}

        if ( other.getType() != NotebookEntryType.LOCATION ) { return false; }

        // A bean with no record never matches anything, not even itself.
        if ( ((LocationBean) other).baseItem == null || baseItem == null ) {return false;}

        return baseItem.sameAs(((LocationBean) other).baseItem);
    }

    @Override
    public boolean isNew() {
        // Reads the property, which setDefaults sets true and setValues sets false; a bean whose
        // record was deleted therefore reports new again.
        return isNewProperty().get();
    }

    @Override
    public ReadOnlyBooleanProperty isNewProperty() {
        if ( isNewProperty == null ) {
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
        if ( canDeleteProperty == null ) {
            // Asks a builder over the current record; the result is cached in the property, so
            // later changes in the store are not seen.
            final boolean cdelete = TrugServer.getTrugServer().getTrug().getLocationBuilder(baseItem).canDelete();
            canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", cdelete);
        }
        return canDeleteProperty.getReadOnlyProperty();
    }

    /**
     * Locations take no part in ancestor and descendant story lines here: the plain queries return
     * false, nothing ever sets the two properties from false, and both trees are empty.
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


    public boolean hasParent() {
        return hasParentLocationProperty.get();
    }

    public ReadOnlyBooleanProperty hasParentProperty() {
        return hasParentLocationProperty.getReadOnlyProperty();
    }

    public LocationBean getParentLocation() {
        return parentLocationProperty().getValue();
    }

    public void setParentLocation(final LocationBean tb) {
        parentLocationProperty().setValue(tb);
    }

    public void setParentLocation(final ILocation tbi) {
        // Wraps the record in a new bean, which loads that record and its own chain of parents
        // before the parent property is set.
        parentLocationProperty().setValue(new LocationBean(tbi));
    }

    public ObjectProperty<LocationBean> parentLocationProperty() {
        return parentLocationProperty;
    }

    private void onParentLocationIdChange(final ObservableValue<? extends LocationBean> observableValue,
                                          final LocationBean oldValue,
                                          final LocationBean newValue) {
        var msg = LOGGER.traceEntry("onParentLocationIdChange(): old={}, new={}", oldValue, newValue );

        // setValues builds a fresh parent bean on every reload of a record that has a parent, so
        // this check stops such a reload from saving the same parent again.
        if (newValue != null && newValue.sameAs(oldValue)) {
            LOGGER.debug("onParentLocationIdChange(): nval is sameAs old");
            return;
        }

        hasParentLocationProperty.set(newValue != null);

        // A new parent bean has no record to reference, so for it only the hasParentLocation flag
        // changes and nothing is written.
        if ( newValue != null && !newValue.isNew() ) {
            if ( explicitSave ) {
                explicitBuilder.parentLocation(newValue.get().get());
            } else {
                LOGGER.debug("onParentLocationIdChange(): NOT explicitSave");
                ITrug lTrug = TrugServer.getTrugServer().getTrug();
                // In immediate mode the saved result replaces baseItem, so the next edit builds on
                // the latest record.
                try { baseItem = lTrug.getLocationBuilder(baseItem).parentLocation(newValue.get().get()).save();
                } catch (GNDBException gndbe) {
                    // ChangeListener callbacks cannot throw checked exceptions, so store failures
                    // leave as GNDBRuntimeException and reach whoever set the property.
                    throw new GNDBRuntimeException(gndbe); }
            }
        }
        else if ( newValue == null ) {
            if ( explicitSave ) {
                explicitBuilder.parentLocation(null);
            } else {
                LOGGER.debug("onParentLocationIdChange(): NOT explicitSave");
                ITrug lTrug = TrugServer.getTrugServer().getTrug();
                try { baseItem = lTrug.getLocationBuilder(baseItem).parentLocation(null).save();
                } catch (GNDBException gndbe) {
                    throw new GNDBRuntimeException(gndbe); }
            }
        }

        LOGGER.traceExit(msg);
    }


    public String getName() {
        return nameProperty.get();
    }

    public void setName(String value) {
        nameProperty.set(value);
    }

    public StringProperty nameProperty() {
        return nameProperty;
    }

    private void onNameChange(final ObservableValue<? extends String> observableValue,
                              final String oldValue,
                              final String newValue) {
        var msg = LOGGER.traceEntry("onNameChange(): old={}, new={}", oldValue, newValue );

        // Buffered mode only records the name in the builder; immediate mode saves a builder over
        // baseItem and keeps the returned record. For example, setName("Shed") with saveRequired
        // off saves at once, while with it on nothing reaches the store until save().
        if ( explicitSave ) {
            LOGGER.debug("onNameChange(): explicitSave");
            try { explicitBuilder.name(newValue);
            } catch (GNDBException gndbe) {
                throw new GNDBRuntimeException(gndbe); }
        } else {
            LOGGER.debug("onNameChange(): NOT explicitSave");
            ITrug lTrug = TrugServer.getTrugServer().getTrug();
            try { baseItem = lTrug.getLocationBuilder(baseItem).name(newValue).save();
            } catch (GNDBException gndbe) {
                throw new GNDBRuntimeException(gndbe); }
        }

       LOGGER.traceExit(msg);
    }

    public ReadOnlyBooleanProperty duplicateNameProperty() { return duplicateNameProperty.getReadOnlyProperty(); }

    /**
     * Asks a builder, either the buffered one or a fresh one over baseItem, whether the name is
     * taken, publishes the answer on duplicateName and returns it; the name property itself is
     * left unchanged.
     */
    public boolean checkForDuplicateName(final String name) {
        final boolean isDup;
        if ( explicitSave ) {
            LOGGER.debug("checkNameDuplicate(): explicitSave");
            try { isDup = explicitBuilder.isNameDuplicate(name); }
            catch (GNDBException gndbe) { throw new GNDBRuntimeException(gndbe); }
        } else {
            LOGGER.debug("checkNameDuplicate(): NOT explicitSave");
            ITrug lTrug = TrugServer.getTrugServer().getTrug();
            try {
                isDup = lTrug.getLocationBuilder(baseItem).isNameDuplicate(name);
            } catch (GNDBException gndbe) {
                throw new GNDBRuntimeException(gndbe);
            }
        }
        duplicateNameProperty.set(isDup);
        return isDup;
    }

    public String getDescription() {
        return descriptionProperty.get();
    }

    public void setDescription(String value) {
        descriptionProperty.set(value);
    }

    public StringProperty descriptionProperty() {
        return descriptionProperty;
    }

    private void onDescriptionChange(final ObservableValue<? extends String> observableValue,
                                     final String oldValue,
                                     final String newValue) {
        var msg = LOGGER.traceEntry("onDescriptionChange(): old={}, new={}", oldValue, newValue );

        // Same two paths as onNameChange: record in the buffered builder, or save immediately and
        // keep the returned record.
        if ( explicitSave ) {
            LOGGER.debug("onDescriptionChange(): explicitSave");
            explicitBuilder.description(newValue);
        } else {
            LOGGER.debug("onDescriptionChange(): NOT explicitSave");
            ITrug lTrug = TrugServer.getTrugServer().getTrug();
            try { baseItem = lTrug.getLocationBuilder(baseItem).description(newValue).save();
            } catch (GNDBException gndbe) {
                throw new GNDBRuntimeException(gndbe); }
        }

        LOGGER.traceExit(msg);
    }

    public boolean isUnderCover() {
        return underCoverProperty.get();
    }

    public void setUnderCover(boolean value) {
        underCoverProperty.set(value);
    }

    public BooleanProperty underCoverProperty() {
        return underCoverProperty;
    }

    /**
     * The listener passes Boolean values, which are unboxed into these primitive parameters.
     */
    private void onUnderCoverChange(final ObservableValue<? extends Boolean> observableValue,
                                     final boolean oldValue,
                                     final boolean newValue) {
        var msg = LOGGER.traceEntry("onUnderCoverChange(): old={}, new={}", oldValue, newValue );

        if ( explicitSave ) {
            LOGGER.debug("onUnderCoverChange(): explicitSave");
            explicitBuilder.underCover(newValue);
        } else {
            LOGGER.debug("onUnderCoverChange(): NOT explicitSave");
            ITrug lTrug = TrugServer.getTrugServer().getTrug();
            try { baseItem = lTrug.getLocationBuilder(baseItem).underCover(newValue).save();
            } catch (GNDBException gndbe) {
                throw new GNDBRuntimeException(gndbe); }
        }

        LOGGER.traceExit(msg);
    }

    public String getGeometry() {
        return geometryProperty.get();
    }

    public void setGeometry(String value) {
        geometryProperty.set(value);
    }

    public StringProperty geometryProperty() {
        return geometryProperty;
    }

    private void onGeometryChange(final ObservableValue<? extends String> observableValue,
                                     final String oldValue,
                                     final String newValue) {
        var msg = LOGGER.traceEntry("onGeometryChange(): old={}, new={}", oldValue, newValue );

        if ( explicitSave ) {
            LOGGER.debug("onGeometryChange(): explicitSave");
            explicitBuilder.geometry(newValue);
        } else {
            LOGGER.debug("onGeometryChange(): NOT explicitSave");
            ITrug lTrug = TrugServer.getTrugServer().getTrug();
            try { baseItem = lTrug.getLocationBuilder(baseItem).geometry(newValue).save();
            } catch (GNDBException gndbe) {
                throw new GNDBRuntimeException(gndbe); }
        }

        LOGGER.traceExit(msg);
    }

    public LocalDateTime getLastUpdated() {
        return lastUpdatedProperty.get();
    }

    public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {
        return lastUpdatedProperty.getReadOnlyProperty();
    }

    public LocalDateTime getCreated() {
        return createdProperty.get();
    }

    public ReadOnlyObjectProperty<LocalDateTime> createdProperty() {
        return createdProperty.getReadOnlyProperty();
    }

    /**
     * Loads the direct sub-locations of baseItem once and returns that same list afterwards;
     * additions and removals then arrive through the "Location" record listener rather than by
     * fetching again.
     */
    public ObservableList<LocationBean> getSubLocations() throws GNDBException {
        var msg = LOGGER.traceEntry("getSublocation(): this location: {}", this );

        if ( childrenLocation == null ) {
            childrenLocation = FXCollections.observableArrayList();
            for (ILocation nl:TrugServer.getTrugServer().getTrug().getLocationLister().location(baseItem).fetchSubLocations()) {
                childrenLocation.add(new LocationBean(nl));
            }
        }
        LOGGER.debug("childrenLocation: {}", childrenLocation);
        LOGGER.traceExit(msg);

        return childrenLocation;
    }

    /**
     * Replaced on every setValues and setDefaults, so code must reach it through the field each
     * time rather than keep a reference.
     */
    private BeanCommentHandler<ILocation> beanCommentHandler;
    /**
     * Final bridging property: the handler changes on each reload but this object does not, so
     * views can bind to it once.
     */
    private final ReadOnlyStringWrapper commentTextProperty
        = new ReadOnlyStringWrapper(this, "commentText", "");

    @Override
    public ObservableList<CommentBean> getComments() {
        var msg = LOGGER.traceEntry("getComments()");
        return LOGGER.traceExit(msg, beanCommentHandler.getComments());
    }

    @Override
    public ReadOnlyStringProperty commentTextProperty() {
        // refresh the bridging property from the current comment handler before handing it out
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
        return commentTextProperty;
    }

    @Override
    public void addComment(final String comment) throws GNDBException {
        var msg = LOGGER.traceEntry("addComment({})", comment);

        if ( comment == null || comment.isBlank() ) { return; }

        // The handler is updated first in both modes. In buffered mode the comment waits there for
        // saveComments; in immediate mode it is saved at once, and setValues reloads the bean,
        // which also rebuilds the handler from the saved record.
        beanCommentHandler.addComment(comment);

        if ( explicitSave ) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getLocationBuilder(baseItem).addComment(comment).save();
            setValues();
        }
        LOGGER.traceExit(msg);
    }
    @Override
    public void addComment(final CommentBean comment) throws GNDBException {
        var msg = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}",comment,
                (comment == null ? "null": comment.getComment()));

        if ( comment == null ) { return; }
        // Comments belonging to another kind of entry are ignored without error.
        if ( comment.getParentType() != getType() ) { return; }
        if ( comment.getComment() == null || comment.getComment().isBlank() ) { return; }

        beanCommentHandler.addComment(comment);

        if ( explicitSave ) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getLocationBuilder(baseItem).addComment(comment.getComment()).save();
            setValues();
        }
        LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
        LOGGER.traceExit(msg);
    }
    @Override
    public void changeCommentText(final CommentBean comment, final String text) throws GNDBException {
        var msg = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", comment, text);

        if ( text == null || text.isBlank() ) { return; }

        // With no existing comment, the text is added as a new comment instead of being treated as
        // an edit.
        if ( comment == null ) { addComment(text); return; }
        if ( comment.getParentType() != getType() ) { return; }

        beanCommentHandler.changeCommentText(comment, text);

        if ( explicitSave ) {
            LOGGER.debug("changeCommentText(): explicitSave");

        } else {
            LOGGER.debug("changeCommentText(): NOT explicitSave");
            // comment.get().get() requires the comment bean to wrap a stored comment; with an
            // empty Optional it throws NoSuchElementException.
            baseItem = TrugServer.getTrugServer().getTrug().getLocationBuilder(baseItem)
                    .changeComment(comment.get().get(), text).save();
            setValues();
        }
        LOGGER.traceExit(msg);
    }
    @Override
    public void changeCommentDate(final CommentBean comment, final LocalDate date) throws GNDBException {
        var msg = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", comment, date);

        if ( date == null ) { return; }
        if ( comment == null ) { return; }
        if ( comment.getParentType() != getType() ) { return; }

        beanCommentHandler.changeCommentDate(comment, date);

        if ( explicitSave ) {
            LOGGER.debug("changeCommentDate(): explicitSave");
        } else {
            LOGGER.debug("changeCommentDate(): NOT explicitSave");
            // Same write-through as changeCommentText, but it changes the comment's date instead
            // of its text.
            baseItem = TrugServer.getTrugServer().getTrug().getLocationBuilder(baseItem)
                    .changeComment(comment.get().get(), date).save();
            setValues();
        }
        LOGGER.traceExit(msg);
    }
    @Override
    public void deleteComment(final CommentBean comment) throws GNDBException {
        var msg = LOGGER.traceEntry("deleteComment(): comment={}", comment);

        if ( comment == null ) { return; }
        if ( comment.getParentType() != getType() ) { return; }

        beanCommentHandler.deleteComment(comment);

        if ( explicitSave ) {
            LOGGER.debug("deleteComment(): explicitSave");
        } else {
            LOGGER.debug("deleteComment(): NOT explicitSave");
            // In immediate mode the deletion is saved at once and the reload rebuilds the handler
            // without the comment.
            baseItem = TrugServer.getTrugServer().getTrug().getLocationBuilder(baseItem)
                    .deleteComment(comment.get().get()).save();
            setValues();
        }
        LOGGER.traceExit(msg);
    }

    /**
     * Reports the mode flag, not the property. For a new bean, setting the property false leaves
     * the flag true, because the listener keeps buffered mode while there is no record.
     */
    public boolean isSaveRequired() {
        return explicitSave;
    }

    public void setSaveRequired(boolean value) {
        saveRequiredProperty.set(value);
    }

    public BooleanProperty saveRequiredProperty() {
        return saveRequiredProperty;
    }

    @Override
    public boolean needSave() {
        // In immediate mode every change is already stored, so nothing is pending; in buffered
        // mode either builder edits or handler comment changes count.
        if ( !explicitSave ) { return false; }
        return  explicitBuilder.needSave() || beanCommentHandler.needSave();
    }

    public boolean canSave() {
        // Immediate mode has nothing to check; buffered mode defers to the builder's check of
        // mandatory values.
        if ( !explicitSave ) { return true; }
        return explicitBuilder.canSave();
    }

    @Override
    public void save() throws GNDBException {
        var msg = LOGGER.traceEntry("save()");

        if ( !explicitSave ) { return; }
        // Pending comment changes are pushed into the builder first, so a bean whose only edits
        // are comments still counts as needing a save.
        saveComments();
        // With nothing changed it returns here and stays in buffered mode.
        if ( !explicitBuilder.needSave() ) { return; }
        if ( !explicitBuilder.canSave() ) {
            throw new IllegalStateException("LocationBean: cannot save at this time - mandatory values not set");
        }

        // Captured before setValues, which clears newItem. A bean saved for the first time gets
        // its record listeners only now, since it had no record when it was constructed.
        final boolean wasNew = newItem;
        baseItem = explicitBuilder.save();
        if ( wasNew ) { declareBaseListeners(); addBaseListeners(); }
        LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", ()-> baseItem.getComments());
        // setValues turns saveRequired off now that a record exists, so the listener leaves
        // buffered mode. The property listeners stay attached during this reload, so values equal
        // to the current ones fire nothing, and the parent is covered by the sameAs check.
        setValues();
        saveRequiredProperty.set(false);
        if ( explicitSave ) { explicitSave = false; explicitBuilder = null; }   // saveRequired was already false

        LOGGER.traceExit(msg);
    }

    /**
     * Gives the handler one callback for each kind of pending change (add, text change, date
     * change, delete); each turns a comment bean into the matching call on the buffered builder.
     * It must run only while explicitBuilder is set.
     */
    private void saveComments() {
        LOGGER.traceEntry("saveComments()");

        beanCommentHandler.saveComments(
                comment -> explicitBuilder.addComment(comment.getComment()),
                comment -> explicitBuilder.changeComment(comment.get().get(), comment.getComment()),
                commentBean -> explicitBuilder.changeComment(commentBean.get().get(), commentBean.getDate()),
                comment -> explicitBuilder.deleteComment(comment.get().get())
        );
    }

    @Override
    public void delete() throws GNDBException {
        LOGGER.traceEntry("delete()");

        if ( newItem ) { return; }  // nothing to delete

        // In buffered mode the builder performs the delete, and saveRequired is turned off, which
        // drops the builder because the record still exists.
        if ( explicitSave ) {
            explicitBuilder.delete();
            saveRequiredProperty.set(false);
        } else {
            // In immediate mode a fresh builder over the record deletes it directly.
            TrugServer.getTrugServer().getTrug().getLocationBuilder(baseItem).delete();
        }
    }

    /**
     * Only an existing bean in buffered mode reverts; a new bean keeps its edits because it has no
     * record to go back to.
     */
    public void cancelEdit() {
        if ( !explicitSave ) { return; }
        if ( newItem ) { return; }

        saveRequiredProperty.set(false);
        // setValues clears saveRequired first, which drops the builder, then reloads the
        // properties from baseItem. The listeners are off meanwhile, so nothing is written back.
        removeListeners();
        setValues();
        addListeners();
    }

    // Use this to "revert" to default - not synonymous with setValues - the latter refers to baseItem
    private void setDefaults() {
        saveRequiredProperty.setValue(false);

        hasParentLocationProperty.set(false);
        parentLocationProperty.setValue(null);

        nameProperty.setValue("");
        descriptionProperty.setValue("");
        underCoverProperty.setValue(false );
        geometryProperty.setValue("");
        lastUpdatedProperty.setValue(LocalDateTime.now());
        createdProperty.setValue(LocalDateTime.now());

        childrenLocation = null;
        baseItemSublocationChanged = null;

        isNewProperty.set(true);

        beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }

    /**
     * Requires a non-null baseItem. Creating the parent bean loads that parent, which loads its
     * own parent, so one bean is made for each ancestor up to the top level.
     */
    private void setValues() {
        saveRequiredProperty.setValue(false);

        if ( baseItem.hasParent() ) {
            hasParentLocationProperty.set(true);
            parentLocationProperty.setValue(new LocationBean(baseItem.getParentLocation().orElse(null)));
        } else {
            hasParentLocationProperty.set(false);
            parentLocationProperty.setValue(null);
        }
        nameProperty.setValue(baseItem.getName());
        // Missing optional fields load as "", so the string properties do not receive null from a
        // load.
        descriptionProperty.setValue(baseItem.getDescription().orElse(""));
        underCoverProperty.setValue(baseItem.isUnderCover());
        geometryProperty.setValue(baseItem.getGeometry().orElse(""));
        lastUpdatedProperty.setValue(baseItem.getLastUpdated());
        createdProperty.setValue(baseItem.getCreated());
        // Key and new flag are refreshed here, which is how a first save turns a new bean into an
        // existing one.
        itemKey = baseItem.getKey();
        newItem = false;

        isNewProperty.set(false);

        LOGGER.debug("setvalues(): about to change BeanCommentHandler");

        beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }

    /**
     * Only the five editable properties are listened to; the timestamps and flags are not.
     */
    private void addListeners() {
        parentLocationProperty.addListener(parentLocationIdListener);
        nameProperty.addListener(nameListener);
        descriptionProperty.addListener(descriptionListener);
        underCoverProperty.addListener(underCoverListener);
        geometryProperty.addListener(geometryListener);
    }
    private void removeListeners() {
        parentLocationProperty.removeListener(parentLocationIdListener);
        nameProperty.removeListener(nameListener);
        descriptionProperty.removeListener(descriptionListener);
        underCoverProperty.removeListener(underCoverListener);
        geometryProperty.removeListener(geometryListener);
    }

    private void declareBaseListeners() {
        // Detaches all listeners first so that resetting to defaults writes nothing back, and only
        // then clears baseItem; setDefaults runs before that, so its comment handler is built over
        // the deleted record.
        baseItemDeleted  = evt -> {
            removeListeners();
            removeBaseListeners();
            setDefaults();
            baseItem = null;
        };
        // A replacement notice without a new record is ignored. Listeners come off the old record
        // before baseItem is swapped, because removeBaseListeners acts on the current baseItem,
        // and they are added to the new one afterwards.
        baseItemReplaced = (evt) -> {
            if ( evt.getNewValue() != null ) {
                removeBaseListeners();
                baseItem = (ILocation) evt.getNewValue();
                removeListeners();
                setValues();
                addListeners();
                addBaseListeners();
            }
       };
       // Ignored until the sub-location list has been loaded. A new value adds a bean for that
       // child. Otherwise the old value's key selects what to remove: an old value with key 7
       // removes the child whose record key is 7, and any child bean without a record is dropped
       // as well.
       baseItemSublocationChanged = (evt) -> {
            if ( childrenLocation == null ) { return; }
            if ( evt.getNewValue() != null ) {
                if ( !(evt.getNewValue() instanceof ILocation) ) {
                    throw new IllegalArgumentException("baseItemSubocationChanged: newVal wrong type");
                }
                childrenLocation.add(new LocationBean((ILocation) evt.getNewValue()));
            } else if ( evt.getOldValue() != null ) {
                if ( !(evt.getOldValue() instanceof ILocation) ) {
                    throw new IllegalArgumentException("baseItemSublocationChanged: oldVal wrong type");
                }
                childrenLocation.removeIf(lb ->
                        lb.getValue().isEmpty() ||
                        lb.getValue().get().getKey().equals(((ILocation) evt.getOldValue()).getKey()));
            }
        };
    }
    private void addBaseListeners() {
        // With no base item there is nothing to listen to; new beans attach listeners only once
        // they have a stored item.
        if (baseItem == null) {return;}
        baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
        baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
        // The three property names the record fires on: deletion, replacement, and a change to its
        // sub-locations.
        baseItem.addPropertyChangeListener("Location", baseItemSublocationChanged);
    }
    /**
     * Mirrors addBaseListeners and must use the same listener instances for the removal to take
     * effect.
     */
    private void removeBaseListeners() {
        if (baseItem == null) {return;}
        baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
        baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
        baseItem.removePropertyChangeListener("Location", baseItemSublocationChanged);
    }

    @Override
    public String toString() {
        // Relies on the record's own toString; a bean without a record prints null.
        return "LocationBean wrapping " + baseItem;
    }


}
