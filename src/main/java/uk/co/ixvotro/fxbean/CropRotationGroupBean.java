package uk.co.ixvotro.fxbean;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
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
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.GNDBRuntimeException;
import uk.co.ixvotro.spi.ICropRotationGroup;
import uk.co.ixvotro.spi.ICropRotationGroupBuilder;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * JavaFX class wrapping a crop rotation group
 */
public final class CropRotationGroupBean implements INotebookBean {

    private static final Logger LOGGER = LogManager.getLogger();

    // properties that have to be variables (ie not final)
    private ICropRotationGroup baseItem = null;
    /**
     * Stays 0 until a wrapped item supplies its key in the constructor or setValues().
     */
    private Integer itemKey = 0;
    private boolean newItem = false;

    // looks after explicit saving of individual properties
    private boolean explicitSave = false;
    /**
     * Starts false, so the first set(true) is a real change and the listener creates the builder.
     */
    private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired", explicitSave);
    private ICropRotationGroupBuilder explicitBuilder = null;

    // listeners on the wrapped Java item
    private PropertyChangeListener baseItemDeleted;
    private PropertyChangeListener baseItemReplaced;

    // properties set directly from ICropRotationGroup
    private final SimpleStringProperty nameProperty = new SimpleStringProperty(this, "name", "");
    private final ChangeListener<String> nameListener = (observable, oldValue, newValue) -> {this.onNameChange(observable, oldValue, newValue);};
    private final ReadOnlyBooleanWrapper duplicateNameProperty = new ReadOnlyBooleanWrapper(this, "duplicateName", false);
    private final SimpleStringProperty descriptionProperty = new SimpleStringProperty(this, "description", "");
    private final ChangeListener<String> descriptionListener = (observable, oldValue, newValue) -> {this.onDescriptionChange(observable, oldValue, newValue);};
    private SimpleObjectProperty<CropRotationGroupBean> subsequentCropGroupProperty = null;
    private final ChangeListener<CropRotationGroupBean> subsequentCropGroupIdListener = (observable, oldValue, newValue) -> {this.onSubsequentCropGroupIdChange(observable, oldValue, newValue);};
    private final ReadOnlyBooleanWrapper hasSubsequentCropGroupProperty = new ReadOnlyBooleanWrapper(this, "hasSubsequentCropGroup", false);
    private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());
    private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());

    // properties set indirectly from ICropRotationGroup
    private ReadOnlyBooleanWrapper canDeleteProperty = null;  // wrapper for indirectly set properties
    private final ReadOnlyBooleanWrapper hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
    private final ReadOnlyBooleanWrapper hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant", false);
    private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);

    // lists and fields constructed by calling a method on ICropRotationGroup
    private BeanCommentHandler<ICropRotationGroup> beanCommentHandler;
    private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(this, "commentText", "");
    private ObservableList<PlantSpeciesBean> childrenPlantSpecies = null;
    private PropertyChangeListener baseItemPlantSpeciesChanged;
    
    /**
     * Create a CropRotationGroupBean.
     * Simple constructor that creates a CropRotationGroupBean without an underlying ICropRotationGroup, 
     */
    public CropRotationGroupBean() { this(null); }

    /**
     * Create a CropRotationGroupBean wrapping supplied item.
     * Sets listeners on the properties that correspond to the wrapped ICropRotationGroup, and also on
     * the wrapped ICropRotationGroup itself (deletion, replacement and plant species changes).
     * 
     * @param item ICropRotationGroup to wrap, possibly null.
     */
    public CropRotationGroupBean(final ICropRotationGroup item) {
        // Keeps explicitSave and explicitBuilder in step with saveRequiredProperty. Change
        // listeners fire only on a real change of value, so setting the property to the value it
        // already has does nothing here.
        ChangeListener<Boolean> listener = (observable, oldValue, newValue) -> {
            if (newValue == true && !explicitSave) {
                // explicit save not currently active but we're setting it
                explicitSave = true;
                // baseItem is null for a new group, so the builder starts empty. For an existing
                // group it starts from the wrapped item's current values.
                explicitBuilder = TrugServer.getTrugServer().getTrug().getCropRotationGroupBuilder(baseItem);
            }
            // Explicit saving is turned off only when an item is wrapped. A new group stays in
            // explicit mode until save() has produced a baseItem, because there is nothing to save
            // into immediately.
            if (newValue == false && explicitSave && baseItem != null) {
                // explicit save currently active but this is not a new crop rotation group so turn explicit saving off
                explicitSave = false;
                explicitBuilder = null;
            }};
        saveRequiredProperty.addListener(listener);
        // Order matters in both branches. Here the listeners go on before setDefaults(). The
        // defaults equal the properties' initial values, so no change events fire. saveRequired is
        // then turned on last, after setDefaults() has left it false.
        if (item == null) {
            // new crop rotation group needing explicit saving
            newItem = true;
            addListeners();
            setDefaults();
            saveRequiredProperty.set(true);        // this will cause explicit builder to be created, too
        } else {
            // existing crop rotation group not needing explicit saving
            baseItem = item;
            itemKey = baseItem.getKey();
            newItem = false;
            // Values are loaded before addListeners(). Otherwise copying each value from baseItem
            // would fire the name and description listeners, which would write the same values
            // straight back to the database.
            setValues();
            addListeners();
            // The base listeners must be declared before addBaseListeners() installs them, or null
            // listeners would be registered.
            declareBaseListeners();
            addBaseListeners();
        }
    }

    /**
     * Static fetchAll method. Returns a list of all crop rotation groups in the database.
     * 
     * @return observable list of all crop rotation groups
     */
    public static ObservableList<CropRotationGroupBean> fetchAll() throws GNDBException {
        LOGGER.traceEntry("fetchAll()");
        // Each fetched group gets its own bean, with listeners on it and no explicit saving.
        List<CropRotationGroupBean> plantSpeciesBeanList = TrugServer.getTrugServer().getTrug().getCropRotationGroupLister().fetch().stream()
                .collect(ArrayList<CropRotationGroupBean>::new, 
                         (CropRotationGroupBean_local, plantSpeciesEntry) -> {CropRotationGroupBean_local.add(new CropRotationGroupBean(plantSpeciesEntry));}, 
                         ArrayList<CropRotationGroupBean>:: addAll);
        LOGGER.traceExit();
        return FXCollections.observableArrayList(plantSpeciesBeanList);
    }

    //
    // INotebookBean methods
    //

    /**
     * Returns an Optional of the wrapped ICropRotationGroup.
     * 
     * @return Optional<ICropRotationGroup>
     */
    public Optional<ICropRotationGroup> get() { return getValue(); }

    /**
     * Returns an Optional of the wrapped ICropRotationGroup.
     * 
     * @return Optional<ICropRotationGroup>
     */
    public Optional<ICropRotationGroup> getValue() { return Optional.ofNullable(baseItem); }

    /**
     * Get the type of this INotebookBean - CROPROTATIONGROUP = always.
     * 
     * @result CROPROTATIONGROUP
     */
    @Override
    public NotebookEntryType getType() { return NotebookEntryType.CROPROTATIONGROUP; }

    /**
     * Get the key of this CropRotationGroupBean.
     * 
     * @return Integer key
     */
    @Override
    public Integer getKey() { return itemKey; }
    
    /**
     * Determine whether this CropRotationGroupBean has the same type and key as another INotebookBean.
     * 
     * @param bean to test
     * @return boolean true if this cropRotationGroup has the same type and key as supplied bean
     */
    @Override
    public boolean sameAs(INotebookBean bean) {
        // The type check makes the cast below valid. Two beans with no wrapped item are never the
        // same, even if both are new.
        if (bean == null || bean.getType() != NotebookEntryType.CROPROTATIONGROUP)
            return false;
        else if (((CropRotationGroupBean) bean).baseItem == null || baseItem == null)
            return false;
        else
            return baseItem.sameAs(((CropRotationGroupBean) bean).baseItem);
    }
    
    /**
     * Determine whether this CropRotationGroupBean is new (ie not saved to persistent storage yet).
     * 
     * @return boolean true if this CropRotationGroupBean is new
     */
    @Override
    public boolean isNew() { return isNewProperty().get(); }

    /**
     * Readonly property to determine whether this CropRotationGroupBean is new (ie not saved to persistent storage yet).
     * 
     * @return ReadOnlyBooleanProperty
     */
    @Override
    public ReadOnlyBooleanProperty isNewProperty() {
        // Rebuilt from newItem if it was ever cleared. It normally exists from field
        // initialisation.
        if (isNewProperty == null)
            isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
        return isNewProperty.getReadOnlyProperty(); 
    }

    /**
     * Determine whether this CropRotationGroupBean can be deleted.
     * 
     * @return boolean whether this group can be deleted
     * @throws GNDBException
     */
    @Override
    public boolean canDelete() throws GNDBException { return canDeleteProperty().get(); }

    /**
     * Readonly property to determine whether this CropRotationGroupBean can be deleted.
     * 
     * @return ReadOnlyBooleanProperty
     * @throws GNDBException
     */
    @Override
    public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
        if (canDeleteProperty == null) {
            // canDelete is asked of the database only once. The result is cached, and later
            // changes that affect it are not reflected.
            boolean canDelete = TrugServer.getTrugServer().getTrug().getCropRotationGroupBuilder(baseItem).canDelete();
            canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
        }
        return canDeleteProperty.getReadOnlyProperty();
    }

    /**
     * Determine whether this crop rotation group has an ancestor.
     * A crop rotation group cannot have an ancestor so always returns false
     * 
     * @return false
     */
    @Override
    public boolean hasAncestor() throws GNDBException { return false; }

    /**
     * Readonly property to determine whether this crop rotation group has an ancestor.
     * A crop rotation group cannot have an ancestor so always returns false
     * 
     * @return ReadOnlyBooleanProperty that always returns false
     * @throws GNDBException
     */
    @Override
    public ReadOnlyBooleanProperty hasAncestorProperty() throws GNDBException { return hasAncestorProperty.getReadOnlyProperty(); }

    /**
     * Returns the ancestors of this crop rotation group
     * A crop rotation group cannot have an ancestor so always returns an empty tree
     * 
     * @return an empty tree
     * @throws GNDBException
     */
    @Override
    public StoryLineTree<? extends INotebookBean> getAncestors() throws GNDBException {
        return StoryLineTree.emptyTree();
    }

    /**
     * Determine whether this crop rotation group has a descendant
     * A crop rotation group cannot have a descendant so always returns false.
     * 
     * @return false
     */
    @Override
    public boolean hasDescendant() throws GNDBException { return false; }

    /**
     * Readonly property to determine whether this crop rotation group has a descendant.
     * A crop rotation group cannot have a descendant so always returns false.
     * 
     * @return false
     * @throws GNDBException
     */
    @Override
    public ReadOnlyBooleanProperty hasDescendantProperty() throws GNDBException { return hasDescendantProperty.getReadOnlyProperty(); }

    /**
     * Returns the descendants of this crop rotation group
     * A crop rotation group cannot have a descendant so always returns an empty tree.
     * 
     * @return an empty tree
     */
    @Override
    public StoryLineTree<? extends INotebookBean> getDescendants() throws GNDBException {
        return StoryLineTree.emptyTree();
    }

    /**
     * Get the name of this crop rotation group.
     * 
     * @return String name
     */
    public String getName() { return nameProperty.get(); }

    /**
     * Set the name of this crop rotation group. 
     * 
     * If explicitSave is active then the name will be saved when save() is executed; otherwise it will be saved immediately.
     * 
     * @param name name to set
     */
    public void setName(String name) { nameProperty.set(name); }

    /**
     * Property providing access to the name of this crop rotation group. 
     * 
     * @return SimpleStringProperty nameProperty
     */
    public StringProperty nameProperty() { return nameProperty; }

    /**
     * Callback method for changes to name property 
     * 
     * @param observable : not used
     * @param oldName : name before change
     * @param newName : name after change
     */
    private void onNameChange(ObservableValue<? extends String> observable, String oldName, String newName) {
        EntryMessage msg = LOGGER.traceEntry("onNameChange(): old={}, new={}", oldName, newName);
        if (explicitSave) {
            LOGGER.debug("onNameChange(): explicitSave");
            try {
                // In explicit mode the name is only held in the builder until save(). A checked
                // failure is rethrown unchecked because a ChangeListener cannot throw
                // GNDBException.
                explicitBuilder.name(newName);
            } catch (GNDBException e) {
                throw new GNDBRuntimeException(e);
            }
        } else {
            LOGGER.debug("onNameChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                // Without explicit saving every change is written at once. baseItem is replaced by
                // the saved instance the builder returns.
                baseItem = trug.getCropRotationGroupBuilder(baseItem).name(newName).save();
            } catch (GNDBException e) {
                throw new GNDBRuntimeException(e);
            }
        }
        LOGGER.traceExit(msg);
    }

    /**
     * Readonly property reflecting whether the name of this crop rotation group is a duplicate of another in the database.
     * Set by the checkForDuplicateName method
     * 
     * @return ReadOnlyBooleanProperty duplicateNameProperty
     */
    public ReadOnlyBooleanProperty duplicateNameProperty() { return duplicateNameProperty.getReadOnlyProperty(); }

    /**
     * Tests whether a proposed name for this CropRotationGroupBean is a duplicate
     * If it is, the duplicateName property is set to true
     * @param name proposed name
     * @return true if it is a duplicate
     */
    public boolean checkForDuplicateName(String name) {
        boolean nameDuplicate;
        // The check uses the pending builder in explicit mode, so a new, unsaved group can be
        // checked too.
        if (explicitSave) {
            LOGGER.debug("checkNameDuplicate(): explicitSave");
            try {
                nameDuplicate = explicitBuilder.isNameDuplicate(name);
            } catch (GNDBException e) {
                throw new GNDBRuntimeException(e);
            }
        } else {
            LOGGER.debug("checkNameDuplicate(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                nameDuplicate = trug.getCropRotationGroupBuilder(baseItem).isNameDuplicate(name);
            } catch (GNDBException e) {
                throw new GNDBRuntimeException(e);
            }
        }
        // The result is published for UI binding as well as returned.
        duplicateNameProperty.set(nameDuplicate);
        return nameDuplicate;
    }


    /**
     * Get the description of this crop rotation group.
     * 
     * @return String description
     */
    public String getDescription() { return descriptionProperty.get(); }

    /**
     * Set the description of this crop rotation group.  
     * 
     * If explicitSave is active then the description will be saved when save() is executed; otherwise it will be saved immediately.
     * 
     * @param description description to set
     */
    public void setDescription(String description) { descriptionProperty.set(description); }

    /**
     * Property providing access to the description of this crop rotation group. 
     * 
     * @return SimpleStringProperty descriptionProperty
     */
    public StringProperty descriptionProperty() { return descriptionProperty; }

    /**
     * Callback method for changes to description property 
     * 
     * @param observable : not used
     * @param oldDescription : description before change
     * @param newDescription : description after change
     */
    private void onDescriptionChange(ObservableValue<? extends String> observable, String oldDescription, String newDescription) {
        EntryMessage msg = LOGGER.traceEntry("onDescriptionChange(): old={}, new={}", oldDescription, newDescription);
        if (explicitSave) {
            LOGGER.debug("onDescriptionChange(): explicitSave");
            explicitBuilder.description(newDescription);
        } else {
            LOGGER.debug("onDescriptionChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                // As with the name, each change is saved immediately and baseItem becomes the
                // returned instance.
                baseItem = trug.getCropRotationGroupBuilder(baseItem).description(newDescription).save();
            } catch (GNDBException e) {
                throw new GNDBRuntimeException(e);
            }
        }
        LOGGER.traceExit(msg);
    }

    /**
     * Determine whether this crop rotation group has a subsequent crop rotation group.
     * 
     * @return boolean true if it does.
     */
    public boolean hasSubsequentCropGroup() { return hasSubsequentCropGroupProperty().getValue(); }

    /**
     * Readonly property reflecting whether this crop rotation group has a subsequent crop rotation group.
     * 
     * @return ReadOnlyBooleanProperty hasSubsequentCropGroupProperty
     */
    public ReadOnlyBooleanProperty hasSubsequentCropGroupProperty() { return hasSubsequentCropGroupProperty.getReadOnlyProperty(); }

    /**
     * Get the subsequent crop rotation group of this crop rotation group.
     * 
     * Lazy initialises the property.
     * 
     * @return CropRotationGroupBean subsequentCropGroup
     */
    public CropRotationGroupBean getSubsequentCropGroup() {
        LOGGER.traceEntry("getSubsequentCropGroup()");
        if (subsequentCropGroupProperty == null) {
            subsequentCropGroupProperty = new SimpleObjectProperty<>(this, "subsequentCropGroup", null);
            // An absent subsequent group still yields a bean wrapping null, never a null value.
            // That bean is new and in explicit save mode.
            subsequentCropGroupProperty.setValue(new CropRotationGroupBean(baseItem == null ? null : baseItem.getSubsequentCropGroup().orElse(null)));
        }
        return subsequentCropGroupProperty.get();
    }

    /**
     * Sets the subsequent crop rotation group for this CropRotationGroupBean. 
     * 
     * Lazy initialises the ObjectProperty.
     * 
     * @param bean the subsequent crop rotation group
     */
    public void setSubsequentCropGroup(CropRotationGroupBean bean) {
        LOGGER.traceEntry("setSubsequentCropGroup(): bean: {}", bean);
        subsequentCropGroupProperty().set(bean);
    }

    /**
     * Sets the subsequent crop rotation group for this CropRotationGroupBean. 
     * 
     * Lazy initialises the ObjectProperty.
     * 
     * @param group the subsequent crop rotation group
     */
    public void setSubsequentCropGroup(ICropRotationGroup group) {
        LOGGER.traceEntry("setSubsequentCropGroup(): item: {}", group);
        subsequentCropGroupProperty().set(new CropRotationGroupBean(group));
    }

    /**
     * Property providing access to the subsequent crop rotation group of this crop rotation group. 
     * 
     * Lazy initialises the ObjectProperty.
     * 
     * @return ObjectProperty<CropRotationGroupBean> subsequentCropGroupProperty
     */
    public ObjectProperty<CropRotationGroupBean> subsequentCropGroupProperty() {
        LOGGER.traceEntry("subsequentCropGroupProperty()");
        if (subsequentCropGroupProperty == null) {
            subsequentCropGroupProperty = new SimpleObjectProperty<>(this, "subsequentCropGroup", null);
            // This initialisation is the same as in getSubsequentCropGroup(). Whichever is called
            // first creates the property.
            subsequentCropGroupProperty.setValue(new CropRotationGroupBean(baseItem == null ? null : baseItem.getSubsequentCropGroup().orElse(null)));
        }
        return subsequentCropGroupProperty;
    }

    /**
     * Callback method for changes to subsequent crop group property.
     * 
     * Only logs the change; nothing is saved.
     * 
     * @param observable : not used
     * @param oldBean : bean before change
     * @param newBean : bean after change
     */
    private void onSubsequentCropGroupIdChange(ObservableValue<? extends CropRotationGroupBean> observable, CropRotationGroupBean oldBean, 
                                               CropRotationGroupBean newBean) {
        EntryMessage msg = LOGGER.traceEntry("onSubsequentCropGroupIdChange(): old={}, new={}", oldBean, newBean);
        if (explicitSave) {
            LOGGER.debug("onSubsequentCropGroupIdChange(): explicitSave");
        } else {
            LOGGER.debug("onSubsequentCropGroupIdChange(): NOT explicitSave");
        }
        LOGGER.traceExit(msg);
    }

    /**
     * Returns the last updated time of the wrapped crop rotation group.
     * 
     * @return LocalDateTime lastUpdated
     */
    public LocalDateTime getLastUpdated() { return lastUpdatedProperty.get(); }

    /**
     * Readonly property providing access to the date and time when this crop rotation group object was last updated. 
     * 
     * @return ReadOnlyObjectProperty<LocalDateTime> last updated Property
     */
    public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() { return lastUpdatedProperty.getReadOnlyProperty(); }

    /**
     * Returns the created time of the wrapped crop rotation group.
     * 
     * @return LocalDateTime created
     */
    public LocalDateTime getCreated() { return createdProperty.get(); }

    /**
     * Readonly property providing access to the date and time when this crop rotation group object was created in the database. 
     * 
     * @return ReadOnlyObjectProperty<LocalDateTime> createdProperty
     */
    public ReadOnlyObjectProperty<LocalDateTime> createdProperty() { return createdProperty.getReadOnlyProperty(); }

    /**
     * Get the observable list of PlantSpeciesBeans in this crop rotation group
     * 
     * Lazy initialises the ObservableList
     * 
     * @return List<PlantSpeciesBean> plant species
     */
    public ObservableList<PlantSpeciesBean> getPlantSpecies() throws GNDBException {
        EntryMessage msg = LOGGER.traceEntry("getPlantSpecies()");
        if (childrenPlantSpecies == null) {
            childrenPlantSpecies = FXCollections.observableArrayList();
            List<IPlantSpecies> list = TrugServer.getTrugServer().getTrug().getPlantSpeciesLister().cropRotationGroup(baseItem).fetch();
            for (IPlantSpecies plantSpecies : list) 
                childrenPlantSpecies.add(new PlantSpeciesBean(plantSpecies));
        }
        LOGGER.traceExit(msg);
        return childrenPlantSpecies;
    }

    //
    // INotebookBean comment methods - not final
    //

    @Override
    public ObservableList<CommentBean> getComments() {
        EntryMessage msg = LOGGER.traceEntry("getComments()");
        // Delegates to the comment handler. setValues() and setDefaults() replace the handler, so
        // the list returned can change after a save.
        return LOGGER.traceExit(msg, beanCommentHandler.getComments());
    }

    @Override 
    public ReadOnlyStringProperty commentTextProperty() {
        // The text is copied from the current handler on every call. A binding made earlier does
        // not follow later changes.
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
        return commentTextProperty;
    }

    @Override
    public void addComment(String comment) throws GNDBException {
        EntryMessage msg = LOGGER.traceEntry("addComment({})", comment);
        // Null or blank comments are ignored silently.
        if (comment == null || comment.isBlank()) return;
        beanCommentHandler.addComment(comment);
        if (explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            // In immediate mode the comment is saved at once. setValues() then rebuilds the
            // comment handler from the saved item.
            baseItem = TrugServer.getTrugServer().getTrug().getCropRotationGroupBuilder(baseItem).addComment(comment).save();
            setValues();
        }
        LOGGER.traceExit(msg);
    }

    @Override
    public void addComment(CommentBean comment) throws GNDBException {
        EntryMessage msg = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}", comment, (comment == null ? "null" : comment.getComment()));
        if (comment == null) return;
        // Only comments whose parent type is a crop rotation group are accepted. Others are
        // ignored.
        if (comment.getParentType() != this.getType()) return;
        if (comment.getComment()== null || comment.getComment().isBlank()) return;
        beanCommentHandler.addComment(comment);
        if (explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getCropRotationGroupBuilder(baseItem).addComment(comment.getComment()).save();
            setValues();
        }
        LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
        LOGGER.traceExit(msg);
    }

    @Override
    public void changeCommentText(CommentBean comment, String text) throws GNDBException {
        EntryMessage msg = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", comment, text);
        if (text == null || text.isBlank()) return;
        // With no existing comment to change, the text is added as a new comment instead.
        if (comment == null) {
            addComment(text);
            return;
        } else {
            if (comment.getParentType() != this.getType()) return;
            beanCommentHandler.changeCommentText(comment, text);
            if (explicitSave) {
                LOGGER.debug("changeCommentText(): explicitSave");
            } else {
                LOGGER.debug("changeCommentText(): NOT explicitSave");
                // The bean's wrapped comment is unwrapped to identify which stored comment to
                // change.
                baseItem = TrugServer.getTrugServer().getTrug().getCropRotationGroupBuilder(baseItem).changeComment(comment.get().get(), text).save();
                setValues();
            }
        }
        LOGGER.traceExit(msg);
    }

    @Override
    public void changeCommentDate(CommentBean comment, LocalDate date) throws GNDBException {
        EntryMessage msg = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", comment, date);
        // Both a null date and a null comment are ignored.
        if (date == null) return;
        if (comment == null) { return; }
        if (comment.getParentType() != this.getType()) return;
        beanCommentHandler.changeCommentDate(comment, date);
        if (explicitSave) {
            LOGGER.debug("changeCommentDate(): explicitSave");
        } else {
            LOGGER.debug("changeCommentDate(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getCropRotationGroupBuilder(baseItem).changeComment(comment.get().get(), date).save();
            setValues();
        }
        LOGGER.traceExit(msg);
    }

    @Override
    public void deleteComment(CommentBean comment) throws GNDBException {
        EntryMessage msg = LOGGER.traceEntry("deleteComment(): comment={}", comment);
        if (comment == null) { return; }
        if (comment.getParentType() != this.getType()) return;
        // The handler records the deletion. In explicit mode it reaches the builder only when
        // save() calls saveComments().
        beanCommentHandler.deleteComment(comment);
        if (explicitSave) {
            LOGGER.debug("deleteComment(): explicitSave");
        } else {
            LOGGER.debug("deleteComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getCropRotationGroupBuilder(baseItem).deleteComment(comment.get().get()).save();
            setValues();
        }
        LOGGER.traceExit(msg);
    }

    //
    // Explicit saving
    //

    /**
     * Get the state of explicit saving.
     * 
     * @return boolean true if explicit saving is active
     */
    public boolean isSaveRequired() { return explicitSave; }

    /**
     * Set the state of explicit saving.
     * 
     * Passing true turns explicit saving on (if not already on) and creates a builder for the wrapped crop rotation group;
     * changes are then held in the builder until save() is called.
     * Passing false turns explicit saving off for an existing crop rotation group; changes already made are not undone.
     * 
     * @param saveRequired boolean
     */
    public void setSaveRequired(boolean saveRequired) { saveRequiredProperty.set(saveRequired); }

    /**
     * Property providing access to the saveRequired property, to set the state of explicit saving. 
     * 
     * Setting true turns explicit saving on (if not already on) and creates a builder for the wrapped crop rotation group;
     * changes are then held in the builder until save() is called.
     * Setting false turns explicit saving off for an existing crop rotation group; changes already made are not undone.
     * 
     * @return saveRequired property : boolean
     */
    public BooleanProperty saveRequiredProperty() { return saveRequiredProperty; }

    /**
     * Returns whether this CropRotationGroupBean needs to be saved to the database.
     * If explicitSave is false, then always returns false (as underlying ICropRotationGroup constantly updated)
     * Otherwise, returns whether the ICropRotationGroupBuilder or the comments need saving.
     *   
     * @return boolean true if this CropRotationGroupBean needs to be saved to the database.
     */
    @Override 
    public boolean needSave() {
        // With immediate saving everything is already stored, so nothing is ever pending.
        if (!explicitSave) 
            return false;
        else 
            return explicitBuilder.needSave() || beanCommentHandler.needSave();
    }

    /**
     * Returns whether this CropRotationGroupBean can be saved.
     * If explicitSave is false, then always returns true 
     * Otherwise, returns ICropRotationGroupBuilder's canSave() method.
     *   
     * @return boolean true if this CropRotationGroupBean can be saved to the database.
     */
    public boolean canSave() {
        // Immediate mode has no builder to consult, so it reports true.
        if (!explicitSave) 
            return true;
        else 
            return explicitBuilder.canSave();
    }

    /**
     * If explicit updating is active, this method finishes editing and updates the wrapped CropRotation Group with the edited values.
     * Does nothing if explicit updating is not active, or if the underlying builder is not "needSave()" after saving comments.
     * 
     * @exception IllegalStateException if explicit updating active but not sufficient values set
     * @exception GNDBException if error accessing underlying database
     */
    @Override
    public void save() throws GNDBException {
        EntryMessage msg = LOGGER.traceEntry("save()");

        if (!explicitSave) return;

        // Comments are passed to the builder first, so the needSave() check below counts comment
        // changes too.
        saveComments();
        
        // Returning here leaves explicit saving on, with saveRequired still true.
        if (!explicitBuilder.needSave()) return;
        
        if (!explicitBuilder.canSave())
            throw new IllegalStateException("CropRotationGroupBean: cannot save at this time - mandatory values not set");

        // save the base item, fixing up related values after saving
        baseItem = explicitBuilder.save();
        if (newItem) {
            declareBaseListeners();
            addBaseListeners();
        }
        LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", baseItem.getComments());
        // setValues() sets saveRequired false. Because baseItem is now set, the listener turns
        // explicit saving off and drops the builder. The next line then finds it already false.
        setValues();
        saveRequiredProperty.set(false);
        if (explicitSave) {   // saveRequired was already false, so no change fired above
            explicitSave = false;
            explicitBuilder = null;
        }

        LOGGER.traceExit(msg);
    }

    /**
     *  Pass the pending comment additions, changes and deletions to the explicit builder
     */
    private void saveComments() {
        LOGGER.traceEntry("saveComments()");
        // The four callbacks handle, in order, added, text-changed, date-changed and deleted
        // comments.
        beanCommentHandler.saveComments(bean -> explicitBuilder.addComment(bean.getComment()),
                                        bean -> explicitBuilder.changeComment(bean.get().get(), bean.getComment()),
                                        bean -> explicitBuilder.changeComment(bean.get().get(), bean.getDate()),
                                        bean -> explicitBuilder.deleteComment(bean.get().get()));
    }

    /**
     * Deletes the wrapped CropRotationGroup unless this is a new crop rotation group.
     * If explicit updating is active, the deletion goes through the builder and the value of saveRequired is set false. 
     */
    @Override
    public void delete() throws GNDBException {
        LOGGER.traceEntry("delete()");
        // A new group has nothing stored, so there is nothing to delete.
        if (newItem) return;
        if (explicitSave) {
            explicitBuilder.delete();
            // Turning saveRequired off discards the builder once the delete has been issued.
            saveRequiredProperty.set(false);
        } else
            TrugServer.getTrugServer().getTrug().getCropRotationGroupBuilder(baseItem).delete();
    }

    /**
     * If explicit updating is active and this is an existing crop rotation group, terminates editing, discarding any changes made and resetting
     * controls to the values of the wrapped crop rotation group. If saveRequired property is set to false, no action is taken.
     */
    public void cancelEdit() {
        if (!explicitSave) return;
        // A new group cannot leave explicit mode because it has no stored values to revert to.
        if (newItem) return;
        // Explicit saving is turned off before setValues() restores the stored values. The
        // listeners are off during the reload, so the stored values are not written back.
        saveRequiredProperty.set(false);
        removeListeners();
        setValues();
        addListeners();
    }

    /**
     * Set the properties of this crop rotation group to their default values.
     */
    private void setDefaults() {
        saveRequiredProperty.setValue(false);
        nameProperty.setValue("");
        descriptionProperty.setValue("");
        // The subsequent group is lazily created again on next access.
        subsequentCropGroupProperty = null;   // subsequentCropGroupProperty not setup yet
        hasSubsequentCropGroupProperty.setValue(false);
        lastUpdatedProperty.setValue(LocalDateTime.now());
        createdProperty.setValue(LocalDateTime.now());
        childrenPlantSpecies = null;
        baseItemPlantSpeciesChanged = null;
        isNewProperty.set(true);
        // baseItem may be null here, giving a handler with no stored comments.
        beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }

    /**
     * Set the properties of the CropRotationGroupBean to the values of the wrapped CropRotation Group.
     */
    private void setValues() {
        // This turns explicit saving off for a wrapped item, so every setValues() call ends any
        // pending edit.
        saveRequiredProperty.setValue(false);
        nameProperty.setValue(baseItem.getName());
        descriptionProperty.setValue(baseItem.getDescription().orElse(""));
        hasSubsequentCropGroupProperty.setValue(baseItem.getSubsequentCropGroup().isPresent());
        lastUpdatedProperty.setValue(baseItem.getLastUpdated());
        createdProperty.setValue(baseItem.getCreated());
        itemKey = baseItem.getKey();
        newItem = false;
        isNewProperty.set(false);
        LOGGER.debug("setvalues(): about to change BeanCommentHandler");
        // The handler is recreated so that its comments match the newly loaded baseItem.
        beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }

    /**
     * Add listeners to the properties corresponding to ICropRotationGroup's operations.
     */
    private void addListeners() {
        EntryMessage msg = LOGGER.traceEntry("addListeners()");
        nameProperty.addListener(nameListener);
        descriptionProperty.addListener(descriptionListener);
        LOGGER.debug("after description");
        LOGGER.traceExit(msg);
    }

    /**
     * Remove installed listeners on properties corresponding to ICropRotationGroup's operations.
     * 
     * The `ChangeListener`(s) installed to deal with changes by the user / client to properties of the
     * ICropRotationGroup object's operations are declared in this class.
     * 
     */
    private void removeListeners() {
        nameProperty.removeListener(nameListener);
        descriptionProperty.removeListener(descriptionListener);
        // The subsequent group property may never have been created, hence the null check.
        if (subsequentCropGroupProperty != null)
            subsequentCropGroupProperty.removeListener(subsequentCropGroupIdListener);
    }

    /**
     * Declare the listeners on the CropRotation Group that this class wraps.
     * 
     * The `PropertyChangeListener`s installed to deal with changes in the wrapped CropRotation Group are declared
     * in this method, but are not actually installed on the CropRotation Group until addBaseListeners() is called.
     */
    private void declareBaseListeners() {
        // On deletion the bean detaches from both its own properties and the item. It then resets
        // to defaults and forgets the item. setDefaults() runs before baseItem is cleared, so the
        // handler it builds still sees the deleted item.
        baseItemDeleted = (changeEvent) -> {
            removeListeners();
            removeBaseListeners();
            setDefaults();
            baseItem = null;
        };
        baseItemReplaced = (changeEvent) -> {
            // A replacement event with no new value is ignored. Listeners are moved from the old
            // instance to the new one.
            if (changeEvent.getNewValue() != null) {
                removeBaseListeners();
                baseItem = (ICropRotationGroup) changeEvent.getNewValue();
                removeListeners();
                setValues();
                addListeners();
                addBaseListeners();
            }
        };
        baseItemPlantSpeciesChanged = (changeEvent) -> {
            // If the species list was never loaded, there is nothing to keep in sync. It is
            // fetched fresh on first use.
            if (childrenPlantSpecies == null) return;             // nothing to synchronize
            // A new value means a species was added. Otherwise an old value means one was removed.
            if (changeEvent.getNewValue() != null) {
                if (changeEvent.getNewValue() instanceof IPlantSpecies)
                    childrenPlantSpecies.add(new PlantSpeciesBean((IPlantSpecies) changeEvent.getNewValue()));
                else
                    throw new IllegalArgumentException("baseItemPlantSpeciesChanged: newVal wrong type");
            } else if (changeEvent.getOldValue() != null) {
                if (changeEvent.getOldValue() instanceof IPlantSpecies) {
                    // This removes the bean with the removed species' key, and also any bean that
                    // wraps no species.
                    childrenPlantSpecies.removeIf(plantSpeciesBean -> (plantSpeciesBean.getValue().isEmpty() || 
                            plantSpeciesBean.getValue().get().getKey().equals(((IPlantSpecies) changeEvent.getOldValue()).getKey())));
                } else
                    throw new IllegalArgumentException("baseItemPlantSpeciesChanged: oldVal wrong type"); 
            }
        };
    }

    /**
     * Install listeners on the CropRotation Group that this class wraps.
     *
     * Calls addListener on the wrapped CropRotation Group with each of the PropertyChangeListeners declared and wired up in the 
     * declareBaseListeners() method.
     */
    private void addBaseListeners() {
        // A bean with no wrapped item has nothing to listen to.
        if (baseItem == null) return;
        baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
        baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
        baseItem.addPropertyChangeListener("PlantSpecies", baseItemPlantSpeciesChanged);
    }

    /**
     * Removes all installed listeners on the wrapped CropRotation Group.
     *
     * Calls removeListener on the wrapped CropRotation Group with each of the PropertyChangeListeners wired up in the 
     * declareBaseListeners() method.
     */
 
    private void removeBaseListeners() {
        // This guard also covers the deleted handler, which removes listeners while baseItem is
        // still set.
        if (baseItem == null) return;
        baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
        baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
        baseItem.removePropertyChangeListener("PlantSpecies", baseItemPlantSpeciesChanged);
    }

   /**
    * Returns a string representation of the CropRotationGroupBean 
    * 
    * @result String: CropRotationGroupBean
    */
    @Override
    public String toString() { return "CropRotationGroupBean wrapping " + baseItem; }

}
