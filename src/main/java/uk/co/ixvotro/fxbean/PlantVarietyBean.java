package uk.co.ixvotro.fxbean;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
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
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.ICroppingActual;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IPlantNote;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPlantVarietyBuilder;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IReminder;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.IToDoList;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * A wrapper bean class to manage the property fields of an IPlantVariety.
 * This bean can be used within a javafx GUI
 * Handles fetching and caching of all child data
 * Handles saving data
 * Handles remote updates to underlying business object data
 */
public final class PlantVarietyBean implements INotebookBean  {

    /**
     * Create a bean for a new, unsaved plant variety.
     */
    public PlantVarietyBean() {
        // A new bean has no base item, so the other constructor takes the new-item path.
        this(null);
    }

    /**
     * Constructor.
     * @param baseBeanItem the item this bean will wrap
     */
    public PlantVarietyBean(IPlantVariety baseBeanItem) {

        // add a listener on saveRequiredProperty to add/remove the builder
        final ChangeListener<Boolean> plantVarietySaveRequiredListener = (value, oldValue, newValue) -> {
            // if true then a save is required now, so use an explicitBuilder
            if (newValue && (!explicitSave)) {
                // Switch to delayed-save mode once, on the first change to true. Later field edits
                // then collect in this builder instead of each being written straight away.
                explicitSave = true;
                // For a new bean baseItem is null here, so the builder starts a new record rather
                // than an update.
                explicitBuilder = TrugServer.getTrugServer().getTrug().getPlantVarietyBuilder(baseItem);
            }
            // if false then we do not want to hold an explicitBuilder
            if (!newValue && explicitSave && (baseItem != null)) {
                // The builder is dropped only for a bean with a base item. A new bean keeps its
                // builder even when the flag is cleared, because there is no stored record to fall
                // back to.
                explicitSave = false;
                explicitBuilder = null;
            }
        };
        // when the saveRequiredProperty is changed we may need a builder
        saveRequiredProperty.addListener(plantVarietySaveRequiredListener);

        // if base item is null, we assume new item
        if (baseBeanItem == null) {
            // New-item path: listeners go on before the defaults are set. The defaults equal the
            // initial property values, so the setters fire no change events and nothing is
            // written.
            newItem = true;
            // set listeners to accept and process changes to data and save flag
            addListeners();
            // set object level fields to default values
            setDefaults();
            // as this is a new item, we require save on explicit save request
            saveRequiredProperty.set(true);
        } else {
            // store underlying object
            baseItem = baseBeanItem;
            // store underlying object's key
            itemKey = baseItem.getKey();
            // have a defined base item, so not a new item
            newItem = false;
            // set the property values to the base item's values
            setValues();
            // set listeners to accept and process changes to data and save flag
            addListeners();
            // declare listeners to react to changes in base object
            declareBaseListeners();
            // set listeners on changes to base object
            addBaseListeners();
        }
    }

    /**
     * Fetch all the plant varieties of the given species, each wrapped in a bean.
     * @param forSpecies the species whose varieties are fetched
     * @return the beans for the varieties of the species
     * @throws GNDBException in case of failure to fetch data
     */
    public static ObservableList<PlantVarietyBean> fetchAll(PlantSpeciesBean forSpecies) throws GNDBException {
        // forSpecies must wrap a saved species. get().get() throws if the species bean has no base
        // item.
        LOGGER.traceEntry("fetchAll(): parent={}", forSpecies);
        // Each fetched variety is wrapped through the existing-item constructor, so every bean
        // listens to its own base item.
        List<PlantVarietyBean> fetched = TrugServer.getTrugServer().getTrug()
                .getPlantVarietyLister().plantSpecies(forSpecies.get().get()).fetch().stream()
                .map(PlantVarietyBean::new).toList();
        LOGGER.traceExit();
        return FXCollections.observableArrayList(fetched);
    }

    /**
     * Force a delayed load to be run.
     * Intended for use during a background task.
     */
    public static void forceLoad() throws GNDBException {
        // The fetched list is not used. The call only makes the lister load the data ahead of
        // time.
        LOGGER.traceEntry("forceLoad()");
        TrugServer.getTrugServer().getTrug()
                .getPlantVarietyLister().fetch();
        LOGGER.traceExit();
    }

    /**
     * Get the base item.
     * @return the IPlantVariety wrapped by this bean
     */
    public Optional<IPlantVariety> get() {
        return getValue();
    }

    /**
     * Get the underlying business object.
     * @return the IPlantVariety wrapped by this bean
     */
    public Optional<IPlantVariety> getValue() {
        // Empty for a bean that has not been saved, or whose base item has been deleted.
        return Optional.ofNullable(baseItem);
    }

    /**
     * The type of business object wrapped by this bean.
     * @return the NoteBookType of this bean
     */
    @Override
    public NotebookEntryType getType() {
        return NotebookEntryType.PLANTVARIETY;
    }

    /**
     * Get the key of the underlying business object.
     * @return the key of the wrapped business object, or 0 if it has not yet been saved to the database
     */
    @Override
    public Integer getKey() {
        // Stays 0 until setValues copies the key from a saved base item.
        return itemKey;
    }

    /**
     * Check if this bean is the same object as the bean passed in.
     * Often true when a new item is saved - the object in the repository changes but the key is unchanged.
     * when this bean wraps a NEW business object (no key) a different instance is NEVER equivalent. i.e no two new beans
     * are ever equal.
     * @param obj the object we are comparing this one to
     * @return true if both objects refer to the same database repository object,
     * false if one or both are new or different
     */
    @Override
    public boolean sameAs(INotebookBean obj) {

        // The type is checked before the casts below, so a bean of another type returns false
        // instead of throwing.
        if ((obj == null) || (obj.getType() != NotebookEntryType.PLANTVARIETY)) {
            return false;
        }

        // a new object can never be the same as another object
        if ((((PlantVarietyBean) obj).baseItem == null) || baseItem == null) {
            // A bean with no base item, whether new or deleted, never matches anything, not even
            // itself.
            return false;
        }

        // existing items can be compared using key
        return baseItem.sameAs(((PlantVarietyBean) obj).baseItem);

    }

    /**
     * Is this a new item i.e. has no key assigned to it?
     * @return true if this item is new
     */
    @Override
    public boolean isNew() {
        return isNewProperty().get();
    }

    @Override
    public ReadOnlyBooleanProperty isNewProperty() {
        if (isNewProperty == null) {
            // The wrapper is created in its field initialiser, so this branch only runs if that
            // field has been set to null.
            isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
        }

        return isNewProperty.getReadOnlyProperty();
    }



    /**
     * Does this have descendants?  Will delete succeed?
     * @return true if no descendants, so delete would succeed
     */
    @Override
    public boolean canDelete() throws GNDBException {
        return canDeleteProperty().get();
    }

    @Override
    public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
        if (canDeleteProperty == null) {
            // The answer is read from a builder once and then cached. Later changes to children do
            // not update this property.
            boolean canDeleteValue = TrugServer.getTrugServer().getTrug().getPlantVarietyBuilder(baseItem).canDelete();
            canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDeleteValue);
        }

        return canDeleteProperty.getReadOnlyProperty();
    }

    /**
     * Does this have an ancestor/parent?
     * @return true if there is a parent
     */
    @Override
    public boolean hasAncestor() throws GNDBException {
        return false;
    }

    @Override
    public ReadOnlyBooleanProperty hasAncestorProperty() throws GNDBException {
        // This property always holds false; nothing in this class changes it.
        return hasAncestorProperty.getReadOnlyProperty();
    }

    /**
     * Returns a tree structure containing the ancestors of this bean with the root ancestor at the
     * root of the tree, children of the root are the ancestors of the root etc.
     * @return StoryLineTree of the ancestors
     */
    @Override
    public StoryLineTree<? extends INotebookBean> getAncestors() throws GNDBException {
        // A plant variety has no ancestors here, so the tree is always empty.
        return StoryLineTree.emptyTree();
    }

    /**
     * Does this have descendants?
     * @return true if there are descendants
     */
    @Override
    public boolean hasDescendant() throws GNDBException {
        return false;
    }

    @Override
    public ReadOnlyBooleanProperty hasDescendantProperty() throws GNDBException {
        return hasDescendantProperty.getReadOnlyProperty();
    }

    /**
     * Returns a tree structure containing the descendants of this bean with this item at the
     * root of the tree.
     * @return StoryLineTree of the descendants
     */
    @Override
    public StoryLineTree<? extends INotebookBean> getDescendants() throws GNDBException {
        // Descendants are not built into a tree for this type; the child lists are reached through
        // the getters instead.
        return StoryLineTree.emptyTree();
    }

    /**
     * The logger for this class.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /***********************************************************************************
     * Data fields
     ***********************************************************************************/
    /**
     * Our corresponding business object.
     */
    private IPlantVariety baseItem = null;

    /**
     * Business object's key.
     */
    private Integer itemKey = 0;

    /**
     * Indicates if this bean actually wraps a saved object in the database, or has yet to be saved into the database.
     */
    private boolean newItem = false;

    /**
     * If false save is done on a field by field basis when the value changes.
     */
    private boolean explicitSave = false;

    /**
     * Indicates if this bean has any fields that have been changed, but not saved.
     */
    private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this,
            "saveRequired", explicitSave);

    /**
     * If explicitSave is true, the builder used to create or update the IPlantVariety.
     */
    private IPlantVarietyBuilder explicitBuilder = null;

    /**
     * Event listener for notification that underlying base item has been deleted.
     */
    private PropertyChangeListener baseItemDeleted;

    /**
     * Event listener for notification that underlying base item has been replaced.
     */
    private PropertyChangeListener baseItemReplaced;

    /**
     * Store of parent reference.
     */
    private final SimpleObjectProperty<PlantSpeciesBean> parentPlantSpeciesProperty =
            new SimpleObjectProperty<PlantSpeciesBean>(this, "plantSpecies", null);
    /**
     * Listener for parent relationship change.
     */
    private final ChangeListener<PlantSpeciesBean> plantSpeciesIdListener = (value, oldValue, newValue) -> {
        // Each field listener passes its change to a named method, so the same listener instance
        // can be removed later in removeListeners.
        onPlantSpeciesIdChange(value, oldValue, newValue);
    };

    /**
     * Store of common name.
     */
    private final SimpleStringProperty commonNameProperty =
            new SimpleStringProperty(this, "commonName", "");
    /**
     * Listener for common name change.
     */
    private final ChangeListener<String> commonNameListener = (value, oldValue, newValue) -> {
        onCommonNameChange(value, oldValue, newValue);
    };

    /**
     * Store of latin name.
     */
    private final SimpleStringProperty latinNameProperty =
            new SimpleStringProperty(this, "latinName", "");
    /**
     * Listener for latin name change.
     */
    private final ChangeListener<String> latinNameListener = (value, oldValue, newValue) -> {
        onLatinNameChange(value, oldValue, newValue);
    };

    /**
     * Store of synonym set.
     */
    private final SimpleStringProperty synonymSetProperty =
            new SimpleStringProperty(this, "synonymSet", "");
    /**
     * Listener for synonym set change.
     */
    private final ChangeListener<String> synonymSetListener = (value, oldValue, newValue) -> {
        onSynonymSetChange(value, oldValue, newValue);
    };

    /**
     * Store of description.
     */
    private final SimpleStringProperty descriptionProperty =
            new SimpleStringProperty(this, "description", "");
    /**
     * Listener for description change.
     */
    private final ChangeListener<String> descriptionListener = (value, oldValue, newValue) -> {
        onDescriptionChange(value, oldValue, newValue);
    };

    /**
     * Store of utility.
     */
    private final SimpleStringProperty utilityProperty =
            new SimpleStringProperty(this, "utility", "");
    /**
     * Listener for utility change.
     */
    private final ChangeListener<String> utilityListener = (value, oldValue, newValue) -> {
        onUtilityChange(value, oldValue, newValue);
    };

    /**
     * Store of hardiness.
     */
    private final SimpleStringProperty hardinessProperty =
            new SimpleStringProperty(this, "hardiness", "");
    /**
     * Listener for hardiness change.
     */
    private final ChangeListener<String> hardinessListener = (value, oldValue, newValue) -> {
        onHardinessChange(value, oldValue, newValue);
    };

    /**
     * Store of lifeType.
     */
    private final SimpleStringProperty lifeTypeProperty =
            new SimpleStringProperty(this, "lifeType", "");
    /**
     * Listener for lifeType change.
     */
    private final ChangeListener<String> lifeTypeListener = (value, oldValue, newValue) -> {
        onLifeTypeChange(value, oldValue, newValue);
    };

    /**
     * Store of plantType.
     */
    private final SimpleStringProperty plantTypeProperty =
            new SimpleStringProperty(this, "plantType", "");
    /**
     * Listener for plantType change.
     */
    private final ChangeListener<String> plantTypeListener = (value, oldValue, newValue) -> {
        onPlantTypeChange(value, oldValue, newValue);
    };

    /**
     * Store for the last updated date.
     */
    private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty =
            new ReadOnlyObjectWrapper(this, "lastUpdated", LocalDateTime.now());
    /**
     * Store for the created date.
     */
    private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty =
            new ReadOnlyObjectWrapper(this, "created", LocalDateTime.now());

    /**
     * Read only holder for the canDelete status (lazy loaded).
     */
    private ReadOnlyBooleanWrapper canDeleteProperty = null;

    /**
     * Read only property indicating if this item is a child of another (i.e. has ancestors).
     */
    private final ReadOnlyBooleanWrapper hasAncestorProperty =
            new ReadOnlyBooleanWrapper(this, "hasAncestor", false);

    /**
     * Read only property indicating if this item has child items (i.e. has descendants).
     */
    private final ReadOnlyBooleanWrapper hasDescendantProperty =
            new ReadOnlyBooleanWrapper(this, "hasDescendant", false);

    /**
     * Indicator of new object state (lazy loaded).
     */
    private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);

    /**
     * The handler of comment state changes and saving changed comments.
     */
    private BeanCommentHandler<IPlantVariety> beanCommentHandler;

    /**
     * Read-only property for latest bean comment text.
     */
    private final ReadOnlyStringWrapper commentTextProperty =
            new ReadOnlyStringWrapper(this, "commentText", "");


    /***********************************************************************************
     * Child collections and their change listeners
     ***********************************************************************************/
    /**
     * List of child items.
     */
    private ObservableList<AfflictionEventBean> childrenAfflictionEvent = null;

    /**
     * Event listener for notification that underlying item's children have been added/removed.
     */
    private PropertyChangeListener baseItemAfflictionEventChanged;

    /**
     * List of child items.
     */
    private ObservableList<GroundworkBean> childrenGroundwork = null;

    /**
     * Event listener for notification that underlying item's children have been added/removed.
     */
    private PropertyChangeListener baseItemGroundworkChanged;

    /**
     * List of child items.
     */
    private ObservableList<HusbandryBean> childrenHusbandry = null;

    /**
     * Event listener for notification that underlying item's children have been added/removed.
     */
    private PropertyChangeListener baseItemHusbandryChanged;

    /**
     * List of child items.
     */
    private ObservableList<PlantNoteBean> childrenPlantNote = null;

    /**
     * Event listener for notification that underlying item's children have been added/removed.
     */
    private PropertyChangeListener baseItemPlantNoteChanged;

    /**
     * List of child items.
     */
    private ObservableList<ProductBean> childrenProduct = null;

    /**
     * Event listener for notification that underlying item's children have been added/removed.
     */
    private PropertyChangeListener baseItemProductChanged;

    /**
     * List of child items.
     */
    private ObservableList<ReminderBean> childrenReminder = null;

    /**
     * Event listener for notification that underlying item's children have been added/removed.
     */
    private PropertyChangeListener baseItemReminderChanged;

    /**
     * List of child items.
     */
    private ObservableList<SaleItemBean> childrenSaleItem = null;

    /**
     * Event listener for notification that underlying item's children have been added/removed.
     */
    private PropertyChangeListener baseItemSaleItemChanged;

    /**
     * List of child items.
     */
    private ObservableList<ToDoListBean> childrenToDoList = null;

    /**
     * Event listener for notification that underlying item's children have been added/removed.
     */
    private PropertyChangeListener baseItemToDoListChanged;

    /**
     * List of child items.
     */
    private ObservableList<CroppingActualBean> childrenCroppingActual = null;

    /**
     * Event listener for notification that underlying item's children have been added/removed.
     */
    private PropertyChangeListener baseItemCroppingActualChanged;


    /********************************************************************************
     * Methods to get/set properties
     *
     * no need to add children (AfflictionEvent, Groundwork, Husbandry,
     * PlantNote, Product, Reminder, SaleItem, ToDoList,  CroppingActual)
     * to the item or bean, they are returned from the business object
     ********************************************************************************/

    /**
     * Get the parent species.
     * @return the bean of the species
     */
    public PlantSpeciesBean getPlantSpecies() {
        // This returns the bean for the parent species. Setting it through the property fires
        // onPlantSpeciesIdChange.
        return plantSpeciesProperty().getValue();
    }
    /**
     * Set the parent species.
     * @param plantSpecies the value to set
     */
    public void setPlantSpecies(PlantSpeciesBean plantSpecies) {
        plantSpeciesProperty().setValue(plantSpecies);
    }
    /**
     * Set the parent species.
     * @param plantSpecies the value to set
     */
    public void setPlantSpecies(IPlantSpecies plantSpecies) {
        // A new species bean is wrapped each time, so the listener decides "same parent" with
        // sameAs, not by identity.
        plantSpeciesProperty().setValue(new PlantSpeciesBean(plantSpecies));
    }
    /**
     * Getter for the parent reference property.
     * @return the property holding the parent reference
     */
    public ObjectProperty<PlantSpeciesBean> plantSpeciesProperty() {
        return parentPlantSpeciesProperty;
    }

    /**
     * Listener for changes to parent relationship.
     * @param value The bean whose parent changed
     * @param oldBean The old parent
     * @param newBean The new parent
     */
    private void onPlantSpeciesIdChange(final ObservableValue<? extends PlantSpeciesBean> value,
            final PlantSpeciesBean oldBean, final PlantSpeciesBean newBean) {

        EntryMessage em = LOGGER.traceEntry("onPlantSpeciesIdChange(): old={}, new={}", oldBean, newBean);

        // ignore if there is no value
        if (newBean == null) {
            // Clearing the parent is never passed on to the builder or the database.
            LOGGER.debug("onPlantSpeciesIdChange(): nval is null");
            return;
        }
        // ignore if the new value is the same as the old..
        if (newBean.sameAs(oldBean)) {
            // Two beans wrapping the same stored species count as no change, so wrapping it again
            // does not trigger a save.
            LOGGER.debug("onPlantSpeciesIdChange(): nval is sameAs old");
            return;
        }
        // Do not act on a new item
        if (!newBean.isNew()) {
            // if this is an explicitSave instance we use the
            // explicit builder, not a new one..
            if (explicitSave) {
                // In delayed-save mode explicitBuilder is non-null here, because the flag and the
                // builder are set together in the save-required listener.
                explicitBuilder.plantSpecies(newBean.get().get());
            } else { // save the change directly
                LOGGER.debug("onPlantSpeciesIdChange(): NOT explicitSave");
                ITrug trug = TrugServer.getTrugServer().getTrug();
                try {
                    // In immediate mode a fresh builder is made from the current base item and
                    // saved at once. Checked failures become unchecked because a listener cannot
                    // throw GNDBException.
                    baseItem = trug.getPlantVarietyBuilder(baseItem).plantSpecies(newBean.get().get()).save();
                } catch (GNDBException gde) {
                    throw new GNDBRuntimeException(gde);
                }
            }
        }

        LOGGER.traceExit(em);
    }

    /**
     * Getter for the commonName property.
     * @return the common name of the plant variety
     */
    public String getCommonName() {
        return commonNameProperty.get();
    }
    /**
     * Setter for the commonName property.
     * @param commonName the value to set
     */
    public void setCommonName(final String commonName) {
        commonNameProperty.set(commonName);
    }
    /**
     * Getter for the commonName property.
     * @return the property holding the common name for the plant variety
     */
    public StringProperty commonNameProperty() {
        return commonNameProperty;
    }

    /**
     * Listener for changes to the common name.
     * @param value The bean whose common name has changed
     * @param oldVal The old common name
     * @param newVal The new common name
     */
    private void onCommonNameChange(final ObservableValue<? extends String> value,
            final String oldVal, final String newVal) {

        EntryMessage em = LOGGER.traceEntry("onCommonNameChange(): old={}, new={}", oldVal, newVal);

        // Delayed mode only records the value. Immediate mode writes it now.
        if (explicitSave) {
            LOGGER.debug("onCommonNameChange(): explicitSave");
            explicitBuilder.commonName(newVal);
        } else {
            LOGGER.debug("onCommonNameChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                // The saved result replaces baseItem, so the next immediate edit builds on the
                // latest stored state.
                baseItem = trug.getPlantVarietyBuilder(baseItem).commonName(newVal).save();
            } catch (GNDBException gde) {
                // Checked failures are wrapped because a ChangeListener cannot declare
                // GNDBException.
                throw new GNDBRuntimeException(gde);
            }
        }

        LOGGER.traceExit(em);
    }

    /**
     * Getter for the latinName property.
     * @return the latin name of the plant variety
     */
    public String getLatinName() {
        return latinNameProperty.get();
    }
    /**
     * Setter for the latinName property.
     * @param latinName the value to set
     */
    public void setLatinName(final String latinName) {
        latinNameProperty.set(latinName);
    }
    /**
     * Getter for the latinName property.
     * @return the property holding the latin name for the plant variety
     */
    public StringProperty latinNameProperty() {
        return latinNameProperty;
    }

    /**
     * Listener for changes to the latin name.
     * @param value The bean whose latin name has changed
     * @param oldVal The old latin name
     * @param newVal The new latin name
     */
    private void onLatinNameChange(final ObservableValue<? extends String> value,
            final String oldVal, final String newVal) {

        EntryMessage em = LOGGER.traceEntry("onLatinNameChange(): old={}, new={}", oldVal, newVal);

        // The same pattern applies to every text field: record the value in delayed mode,
        // otherwise save it and keep the returned item.
        if (explicitSave) {
            LOGGER.debug("onLatinNameChange(): explicitSave");
            explicitBuilder.latinName(newVal);
        } else {
            LOGGER.debug("onLatinNameChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getPlantVarietyBuilder(baseItem).latinName(newVal).save();
            } catch (GNDBException gde) {
                throw new GNDBRuntimeException(gde);
            }
        }

        LOGGER.traceExit(em);
    }

    /**
     * Getter for the synonymSet property.
     * @return the synonymSet name of the plant variety
     */
    public String getSynonymSet() {
        return synonymSetProperty.get();
    }
    /**
     * Setter for the synonymSet property.
     * @param synonymSet the value to set
     */
    public void setSynonymSet(final String synonymSet) {
        synonymSetProperty.set(synonymSet);
    }
    /**
     * Getter for the synonymSet property.
     * @return the property holding the synonymSet name for the plant variety
     */
    public StringProperty synonymSetProperty() {
        return synonymSetProperty;
    }

    /**
     * Listener for changes to the synonymSet name.
     * @param value The bean whose synonymSet name has changed
     * @param oldVal The old synonymSet name
     * @param newVal The new synonymSet name
     */
    private void onSynonymSetChange(final ObservableValue<? extends String> value,
            final String oldVal, final String newVal) {

        EntryMessage em = LOGGER.traceEntry("onSynonymSetChange(): old={}, new={}", oldVal, newVal);

        if (explicitSave) {
            LOGGER.debug("onSynonymSetChange(): explicitSave");
            explicitBuilder.synonymSet(newVal);
        } else {
            LOGGER.debug("onSynonymSetChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getPlantVarietyBuilder(baseItem).synonymSet(newVal).save();
            } catch (GNDBException gde) {
                throw new GNDBRuntimeException(gde);
            }
        }

        LOGGER.traceExit(em);
    }

    /**
     * Getter for the description property.
     * @return the description
     */
    public String getDescription() {
        return descriptionProperty.get();
    }
    /**
     * Setter for the description property.
     * @param description the value to set
     */
    public void setDescription(final String description) {
        descriptionProperty.set(description);
    }
    /**
     * Getter for the description property.
     * @return the property holding the description
     */
    public StringProperty descriptionProperty() {
        return descriptionProperty;
    }

    /**
     * Listener for changes to the description.
     * @param value The bean whose description has changed
     * @param oldVal The old description
     * @param newVal The new description
     */
    private void onDescriptionChange(final ObservableValue<? extends String> value,
            final String oldVal, final String newVal) {

        EntryMessage em = LOGGER.traceEntry("onDescriptionChange(): old={}, new={}", oldVal, newVal);

        // check length of new description is acceptable
        String description = newVal;
        // Text over 254 characters is cut to its first 254 before it is stored. For example, 300
        // characters become 254. The bean property itself keeps the full text.
        if (newVal != null && newVal.length() > 254) {
            LOGGER.debug("onDescriptionChange(): description text too long {}", newVal.length());
            // Only the copy sent to the builder is shortened; descriptionProperty is not reset.
            description = newVal.substring(0, 254);
        }

        if (explicitSave) {
            LOGGER.debug("onDescriptionChange(): explicitSave");
            explicitBuilder.description(description);
        } else {
            LOGGER.debug("onDescriptionChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getPlantVarietyBuilder(baseItem).description(description).save();
            } catch (GNDBException gde) {
                throw new GNDBRuntimeException(gde);
            }
        }

        LOGGER.traceExit(em);
    }

    /**
     * Getter for the utility property.
     * @return the utility
     */
    public String getUtility() {
        return utilityProperty.get();
    }
    /**
     * Setter for the utility property.
     * @param utility the value to set
     */
    public void setUtility(final String utility) {
        utilityProperty.set(utility);
    }
    /**
     * Getter for the utility property.
     * @return the property holding the utility
     */
    public StringProperty utilityProperty() {
        return utilityProperty;
    }

    /**
     * Listener for changes to the utility.
     * @param value The bean whose utility has changed
     * @param oldVal The old utility
     * @param newVal The new utility
     */
    private void onUtilityChange(final ObservableValue<? extends String> value,
            final String oldVal, final String newVal) {

        EntryMessage em = LOGGER.traceEntry("onUtilityChange(): old={}, new={}", oldVal, newVal);

        if (explicitSave) {
            LOGGER.debug("onUtilityChange(): explicitSave");
            explicitBuilder.utility(newVal);
        } else {
            LOGGER.debug("onUtilityChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getPlantVarietyBuilder(baseItem).utility(newVal).save();
            } catch (GNDBException gde) {
                throw new GNDBRuntimeException(gde);
            }
        }

        LOGGER.traceExit(em);
    }

    /**
     * Getter for the hardiness property.
     * @return the hardiness
     */
    public String getHardiness() {
        return hardinessProperty.get();
    }
    /**
     * Setter for the hardiness property.
     * @param hardiness the value to set
     */
    public void setHardiness(final String hardiness) {
        hardinessProperty.set(hardiness);
    }
    /**
     * Getter for the hardiness property.
     * @return the property holding the hardiness
     */
    public StringProperty hardinessProperty() {
        return hardinessProperty;
    }

    /**
     * Listener for changes to the hardiness.
     * @param value The bean whose hardiness has changed
     * @param oldVal The old hardiness
     * @param newVal The new hardiness
     */
    private void onHardinessChange(final ObservableValue<? extends String> value,
            final String oldVal, final String newVal) {

        EntryMessage em = LOGGER.traceEntry("onHardinessChange(): old={}, new={}", oldVal, newVal);

        if (explicitSave) {
            LOGGER.debug("onHardinessChange(): explicitSave");
            explicitBuilder.hardiness(newVal);
        } else {
            LOGGER.debug("onHardinessChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getPlantVarietyBuilder(baseItem).hardiness(newVal).save();
            } catch (GNDBException gde) {
                throw new GNDBRuntimeException(gde);
            }
        }

        LOGGER.traceExit(em);
    }

    /**
     * Getter for the lifeType property.
     * @return the lifeType
     */
    public String getLifeType() {
        return lifeTypeProperty.get();
    }
    /**
     * Setter for the lifeType property.
     * @param lifeType the value to set
     */
    public void setLifeType(final String lifeType) {
        lifeTypeProperty.set(lifeType);
    }
    /**
     * Getter for the lifeType property.
     * @return the property holding the lifeType
     */
    public StringProperty lifeTypeProperty() {
        return lifeTypeProperty;
    }

    /**
     * Listener for changes to the lifeType.
     * @param value The bean whose lifeType has changed
     * @param oldVal The old lifeType
     * @param newVal The new lifeType
     */
    private void onLifeTypeChange(final ObservableValue<? extends String> value,
            final String oldVal, final String newVal) {

        EntryMessage em = LOGGER.traceEntry("onLifeTypeChange(): old={}, new={}", oldVal, newVal);

        if (explicitSave) {
            LOGGER.debug("onLifeTypeChange(): explicitSave");
            explicitBuilder.lifeType(newVal);
        } else {
            LOGGER.debug("onLifeTypeChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getPlantVarietyBuilder(baseItem).lifeType(newVal).save();
            } catch (GNDBException gde) {
                throw new GNDBRuntimeException(gde);
            }
        }

       LOGGER.traceExit(em);
    }

    /**
     * Getter for the plantType property.
     * @return the plantType
     */
    public String getPlantType() {
        return plantTypeProperty.get();
    }
    /**
     * Setter for the plantType property.
     * @param plantType the value to set
     */
    public void setPlantType(final String plantType) {
        plantTypeProperty.set(plantType);
    }
    /**
     * Getter for the plantType property.
     * @return the property holding the plantType
     */
    public StringProperty plantTypeProperty() {
        return plantTypeProperty;
    }

    /**
     * Listener for changes to the plantType.
     * @param value The bean whose plantType has changed
     * @param oldVal The old plantType
     * @param newVal The new plantType
     */
    private void onPlantTypeChange(final ObservableValue<? extends String> value,
            final String oldVal, final String newVal) {

        EntryMessage em = LOGGER.traceEntry("onPlantTypeChange(): old={}, new={}", oldVal, newVal);
        if (explicitSave) {
            LOGGER.debug("onPlantTypeChange(): explicitSave");
            explicitBuilder.plantType(newVal);
        } else {
            LOGGER.debug("onPlantTypeChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getPlantVarietyBuilder(baseItem).plantType(newVal).save();
            } catch (GNDBException gde) {
                throw new GNDBRuntimeException(gde);
            }
        }

        LOGGER.traceExit(em);
    }

    /**
     * Getter for the lastUpdated property.
     * @return the date of the last update
     */
    public LocalDateTime getLastUpdated() {
        return lastUpdatedProperty.get();
    }
    /**
     * Getter for the lastUpdated property.
     * @return the property holding the date of the last update
     */
    public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {
        return lastUpdatedProperty.getReadOnlyProperty();
    }

    /**
     * Getter for the created property.
     * @return the date of creation
     */
    public LocalDateTime getCreated() {
        return createdProperty.get();
    }
    /**
     * Getter for the created property.
     * @return the property holding the date of creation
     */
    public ReadOnlyObjectProperty<LocalDateTime> createdProperty() {
        return createdProperty.getReadOnlyProperty();
    }


    /**
     * Getter for AfflictionEvent's.
     * @return the completed AfflictionEvent
     */
    public ObservableList<AfflictionEventBean> getAfflictionEvent() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("getAfflictionEvent()");

        // Children are fetched on the first call only. After that, the list is kept current by the
        // base item's change events, not by fetching again.
        if (this.childrenAfflictionEvent == null) {
            // The list is assigned before fetching. If the fetch throws, the empty list stays
            // cached and later calls do not retry.
            this.childrenAfflictionEvent = FXCollections.observableArrayList();
            ObservableList<AfflictionEventBean> afflictionEvents = this.childrenAfflictionEvent;
            Collection<IAfflictionEvent> items = TrugServer.getTrugServer().getTrug().getAfflictionEventLister()
                    .plantVariety(baseItem).fetch();
            for (IAfflictionEvent item : items) {
                afflictionEvents.add(new AfflictionEventBean(item));
            }

        }
        LOGGER.traceExit(em);
        return this.childrenAfflictionEvent;
    }
    /**
     * Getter for Groundwork's.
     * @return the completed Groundwork
     */
    public ObservableList<GroundworkBean> getGroundwork() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("getGroundwork()");

        if (this.childrenGroundwork == null) {
            this.childrenGroundwork = FXCollections.observableArrayList();
            ObservableList<GroundworkBean> groundwork = this.childrenGroundwork;
            Collection<IGroundwork> items = TrugServer.getTrugServer().getTrug().getGroundworkLister()
                    .plantVariety(baseItem).fetch();
            for (IGroundwork item : items) {
                groundwork.add(new GroundworkBean(item));
            }

        }
        LOGGER.traceExit(em);
        return this.childrenGroundwork;
    }
    /**
     * Getter for Husbandry's.
     * @return the completed Husbandry
     */
    public ObservableList<HusbandryBean> getHusbandry() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("getHusbandry()");

        if (this.childrenHusbandry == null) {
            this.childrenHusbandry = FXCollections.observableArrayList();
            ObservableList<HusbandryBean> husbandry = this.childrenHusbandry;
            Collection<IHusbandry> items = TrugServer.getTrugServer().getTrug().getHusbandryLister()
                    .plantVariety(baseItem).fetch();
            for (IHusbandry item : items) {
                husbandry.add(new HusbandryBean(item));
            }

        }
        LOGGER.traceExit(em);
        return this.childrenHusbandry;
    }
    /**
     * Getter for PlantNote's.
     * @return the completed PlantNote
     */
    public ObservableList<PlantNoteBean> getPlantNote() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("getPlantNote()");

        if (this.childrenPlantNote == null) {
            this.childrenPlantNote = FXCollections.observableArrayList();
            ObservableList<PlantNoteBean> plantNote = this.childrenPlantNote;
            // Only the plant note getter skips the fetch when there is no base item, leaving an
            // empty list for an unsaved variety.
            if (this.baseItem != null) {
                Collection<IPlantNote> items = TrugServer.getTrugServer().getTrug().getPlantNoteLister()
                        .plantVariety(baseItem).fetch();
                for (IPlantNote item : items) {
                    plantNote.add(new PlantNoteBean(item));
                }
            }

        }
        LOGGER.traceExit(em);
        return this.childrenPlantNote;
    }
    /**
     * Getter for Product's.
     * @return the completed Product
     */
    public ObservableList<ProductBean> getProduct() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("getProduct()");

        if (this.childrenProduct == null) {
            this.childrenProduct = FXCollections.observableArrayList();
            ObservableList<ProductBean> product = this.childrenProduct;
            Collection<IProduct> items = TrugServer.getTrugServer().getTrug().getProductLister()
                    .plantVariety(baseItem).fetch();
            for (IProduct item : items) {
                product.add(new ProductBean(item));
            }

        }
        LOGGER.traceExit(em);
        return this.childrenProduct;
    }
    /**
     * Getter for Reminder's.
     * @return the completed Reminder
     */
    public ObservableList<ReminderBean> getReminder() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("getReminder()");

        if (this.childrenReminder == null) {
            this.childrenReminder = FXCollections.observableArrayList();
            ObservableList<ReminderBean> reminders = this.childrenReminder;
            Collection<IReminder> items = TrugServer.getTrugServer().getTrug().getReminderLister()
                    .plantVariety(baseItem).fetch();
            for (IReminder item : items) {
                reminders.add(new ReminderBean(item));
            }

        }
        LOGGER.traceExit(em);
        return this.childrenReminder;
    }
    /**
     * Getter for SaleItem's.
     * @return the completed SaleItem
     */
    public ObservableList<SaleItemBean> getSaleItem() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("getSaleItem()");

        if (this.childrenSaleItem == null) {
            this.childrenSaleItem = FXCollections.observableArrayList();
            ObservableList<SaleItemBean> saleItem = this.childrenSaleItem;
            Collection<ISaleItem> items = TrugServer.getTrugServer().getTrug().getSaleItemLister()
                    .plantVariety(baseItem).fetch();
            for (ISaleItem item : items) {
                saleItem.add(new SaleItemBean(item));
            }

        }
        LOGGER.traceExit(em);
        return this.childrenSaleItem;
    }
    /**
     * Getter for ToDoList's.
     * @return the completed ToDoList
     */
    public ObservableList<ToDoListBean> getToDoList() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("getToDoList()");

        if (this.childrenToDoList == null) {
            this.childrenToDoList = FXCollections.observableArrayList();
            ObservableList<ToDoListBean> toDoList = this.childrenToDoList;
            Collection<IToDoList> items = TrugServer.getTrugServer().getTrug().getToDoListLister()
                    .plantVariety(baseItem).fetch();
            for (IToDoList item : items) {
                toDoList.add(new ToDoListBean(item));
            }

        }
        LOGGER.traceExit(em);
        return this.childrenToDoList;
    }
    /**
     * Getter for Review's.
     * @return the completed Review
     */
    public ObservableList<ReviewBean> getReview() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("getReview()");

        LOGGER.traceExit(em);
        // Reviews are never linked to a variety here, so this always returns a fresh empty list
        // and caches nothing.
        return FXCollections.emptyObservableList();
    }

    /**
     * Getter for CroppingActual's.
     * @return the completed CroppingActual
     */
    public ObservableList<CroppingActualBean> getCroppingActual() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("getCroppingActual()");

        if (this.childrenCroppingActual == null) {
            this.childrenCroppingActual = FXCollections.observableArrayList();
            ObservableList<CroppingActualBean> croppingActual = this.childrenCroppingActual;
            Collection<? extends ICroppingActual> items = TrugServer.getTrugServer().getTrug().getCroppingActualLister()
                    .plantVariety(baseItem).fetch();
            for (ICroppingActual item : items) {
                croppingActual.add(new CroppingActualBean(item));
            }

        }
        LOGGER.traceExit(em);
        return this.childrenCroppingActual;
    }

    /**
     * Getter for Comment's.
     * @return the comments
     */
    @Override
    public ObservableList<CommentBean> getComments() {
        EntryMessage em = LOGGER.traceEntry("getComments()");
        // The comment handler is replaced each time values are reloaded, so this returns the
        // current handler's list.
        return LOGGER.traceExit(em, beanCommentHandler.getComments());
    }

    /**
     * Getter for event property on comment changes.
     * @return reference to comment state change property.
     */
    @Override
    public ReadOnlyStringProperty commentTextProperty() {
        // need to update the local ReadOnlyStringWrapper when the comment status changes
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
        return commentTextProperty;
    }

    /**
     * Add a comment to the end of the list of comments.
     * @param commentText text of comment to be added
     * @throws GNDBException if the text cannot be added as a comment
     */
    @Override
    public void addComment(final String commentText) throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("addComment({})", commentText);

        // Null or blank text is ignored without any error.
        if ((commentText == null) || commentText.isBlank()) {
            return;
        }

        // The handler records the comment first. In delayed mode this is the only record until
        // saveComments passes it to the builder.
        beanCommentHandler.addComment(commentText);

        if (explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            // In immediate mode the comment is saved at once. setValues then reloads the fields
            // and makes a new comment handler from the saved item.
            this.baseItem = trug.getPlantVarietyBuilder(baseItem).addComment(commentText).save();
            setValues();
        }

        LOGGER.traceExit(em);
    }
    /**
     * Add a comment to the end of the list of comments.
     * @param comment the comment being added
     * @throws GNDBException if the text cannot be added as a comment
     */
    @Override
    public void addComment(final CommentBean comment) throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}",
                comment,
                (comment==null) ? "null" : comment.getComment());

        // ignore null comments & those without valid comment
        if (comment == null) {
            return;
        }

        // ensure the comment is the right type for this bean
        if (comment.getParentType() != this.getType()) {
            return;
        }

        // if the comment is not acceptable, cannot add
        if ((comment.getComment() == null) || comment.getComment().isBlank()) {
            return;
        }

        // add to the beans observable list of comments
        beanCommentHandler.addComment(comment);

        if (explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            this.baseItem = trug.getPlantVarietyBuilder(baseItem).addComment(comment.getComment()).save();
            setValues();
        }
        // Calling commentTextProperty() here also refreshes the wrapper from the handler.
        LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());

        LOGGER.traceExit(em);
    }

    /**
     * Change the text of the given comment to the new text.
     * This does NOT change the order the comment is in the list.
     * @param comment comment to be changed
     * @param text new text of the comment
     * @throws GNDBException if the text cannot be added as a comment
     */
    @Override
    public void changeCommentText(final CommentBean comment, final String text)
            throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", comment, text);

        // ignore if comment text is not acceptable
        if ((text == null) || text.isBlank()) {
            return;
        }

        // if there is no comment to change, create a new one !
        if (comment == null) {
            addComment(text);
            return;
        }

        // ensure the comment is the right type for this bean
        if (comment.getParentType() != this.getType()) {
            return;
        }

        beanCommentHandler.changeCommentText(comment, text);

        if (explicitSave) {
            LOGGER.debug("changeCommentText(): explicitSave");
        } else {
            LOGGER.debug("changeCommentText(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            // comment.get().get() requires the comment to wrap a stored comment; an unsaved
            // comment bean throws here.
            this.baseItem = trug.getPlantVarietyBuilder(baseItem).changeComment(comment.get().get(), text).save();
            setValues();
        }

        LOGGER.traceExit(em);
    }

    /**
     * Change the date of the given comment.
     * This does NOT change the order the comment is in the list.
     * @param comment the comment to be changed
     * @param commentDate the new date of the comment
     * @throws GNDBException if the date cannot be changed
     */
    @Override
    public void changeCommentDate(final CommentBean comment, final LocalDate commentDate)
            throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", comment, commentDate);

        // ignore if no date given
        if (commentDate == null) {
            return;
        }

        // ignore null comments & those without valid comment
        if (comment == null) {
            return;
        }

        // ensure the comment is the right type for this bean
        if (comment.getParentType() != this.getType()) {
            return;
        }

        beanCommentHandler.changeCommentDate(comment, commentDate);

        if (explicitSave) {
            LOGGER.debug("changeCommentDate(): explicitSave");
        } else {
            LOGGER.debug("changeCommentDate(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            this.baseItem = trug.getPlantVarietyBuilder(baseItem).changeComment(comment.get().get(), commentDate).save();
            setValues();
        }

        LOGGER.traceExit(em);
    }

    /**
     * Delete a comment from the bean.
     * @param comment the comment to be deleted
     * @throws GNDBException if the comment cannot be deleted
     */
    @Override
    public void deleteComment(final CommentBean comment) throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("deleteComment(): comment={}", comment);

        // ignore null comments & those without valid underlying base class
        if (comment == null) {
            return;
        }

        // ensure the comment is the right type for this bean
        if (comment.getParentType() != this.getType()) {
            return;
        }

        beanCommentHandler.deleteComment(comment);
        if (explicitSave) {
            LOGGER.debug("deleteComment(): explicitSave");
        } else {
            LOGGER.debug("deleteComment(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            // As with changes, deleting needs the comment bean to wrap a stored comment.
            this.baseItem = trug.getPlantVarietyBuilder(baseItem).deleteComment(comment.get().get()).save();
            setValues();
        }

        LOGGER.traceExit(em);
    }

    /********************************************************************************
     * Operational methods, i.e. save and reset.
     ********************************************************************************/

    /**
     * Getter for the saveRequired property - indicates if save has been requested yet.
     * @return true if the value has been changed, false if saved
     */
    public boolean isSaveRequired() {
        // This reports the delayed-save mode field, which the save-required listener keeps in step
        // with the property.
        return explicitSave;
    }

    /**
     * Setter for the saveRequired property.
     * @param explicitSave the value of the boolean property to set
     */
    public void setSaveRequired(final boolean explicitSave) {
        // Setting this to true creates the delayed-save builder, and setting it to false drops it
        // (except for a new bean). See the constructor's listener.
        saveRequiredProperty.set(explicitSave);
    }

    /**
     * Getter for the boolean property indicating a save is required.
     * @return the property holding the explicitSave state
     */
    public BooleanProperty saveRequiredProperty() {
        return saveRequiredProperty;
    }

    /**
     * Does this bean contain unsaved data?
     * If false no need to explicitly create an explicitBuilder method to save.
     * @return true if bean contains unsaved data
     */
    @Override
    public boolean needSave() {
        // In immediate mode every change has already been written, so nothing is pending.
        if (!explicitSave) {
            return false;
        }
        return explicitBuilder.needSave() || beanCommentHandler.needSave();
    }

    /**
     * Is it acceptable to save this bean at this time?
     * As this is a delayed save bean, ensure all mandatory fields are populated
     * before we try to save.
     * @return true if this bean can be saved now
     */
    public boolean canSave() {
        // Immediate mode has nothing pending to check, so it always reports that saving is
        // possible.
        if (!explicitSave) {
            return true;
        }
        return explicitBuilder.canSave();
    }

    /**
     * If this is a new item, creates a new record.
     * If this is an existing item, updates the record.
     * @throws GNDBException if save fails in any way
     */
    @Override
    public void save() throws GNDBException {
        EntryMessage em = LOGGER.traceEntry("save()");
        // do not save if this instance is not in delayed commit mode
        if (!explicitSave) {
            // Outside delayed-save mode each change was already saved, so this does nothing.
            return;
        }
        // force save on comments (even though done in explicitBuilder, needs to be tracked in Bean)
        saveComments();
        // do not save if there is nothing to save
        if (!explicitBuilder.needSave()) {
            // If there is nothing to save, the flag stays true and the builder is kept.
            return;
        }
        // verify that the bean can be saved now
        if (!explicitBuilder.canSave()) {
            // The builder still holds its changes, so the caller can fill in the missing values
            // and save again.
            throw new IllegalStateException("PlantVarietyBean: "
                + "cannot save at this time - mandatory values not set");
        }
        // save state of fields
        final boolean wasNew = newItem;
        this.baseItem = explicitBuilder.save();
        LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", this.baseItem.getComments());
        //due to event tracking, some bean sub-objects may be out of line with the base item sub-object
        setValues();
        // a newly saved item has no base listeners yet
        if (wasNew) {
            declareBaseListeners();
            addBaseListeners();
        }
        // update save flag to indicate no save is required
        this.saveRequiredProperty.set(false);
        if (this.explicitSave) {   // saveRequired was already false, so no change fired above
            this.explicitSave = false;
            this.explicitBuilder = null;
        }
        LOGGER.traceExit(em);
    }

    /**
     * Handle change in comments status.
     */
    private void saveComments() {
        LOGGER.traceEntry("saveComments()");

        // store the beans comments in the database
        beanCommentHandler.saveComments(
                (comment) -> { explicitBuilder.addComment(comment.getComment()); },
                (comment) -> { explicitBuilder.changeComment(comment.get().get(), comment.getComment());},
                (comment) -> { explicitBuilder.changeComment(comment.get().get(), comment.getDate());},
                (comment) -> { explicitBuilder.deleteComment(comment.get().get());}
                );
    }

    /**
     * Deletes the underlying BE in the repository.
     * On Success it will fire an event flagging that the BE has been deleted and will provide a pointer to the original
     * BE.  The PropertyChange event will be null to indicate it has gone away.
     * All links back to the repository are severed at this point.
     * @throws GNDBException if this item cannot be deleted.
     */
    @Override
    public void delete() throws GNDBException {
        LOGGER.traceEntry("delete()");
        // if this is a new item which has not been saved to the repository
        // it can be garbage collected as there is nothing in the repository to
        // delete...
        if (newItem) {
            // An unsaved bean has no record to delete. The call returns without error and the bean
            // is left as it is.
            return;
        }
        if (explicitSave) {
            // In delayed mode the delete goes through the pending builder, and the flag is then
            // cleared to drop that builder.
            explicitBuilder.delete();
            saveRequiredProperty.set(false);
        } else {
            // The bean's own reset happens when the base item fires its "deleted" event, not here.
            TrugServer.getTrugServer().getTrug().getPlantVarietyBuilder(baseItem).delete();
        }
    }

    /**
     * Cancel the last set of changes made and restore from base item.
     */
    public void cancelEdit() {
        if (!explicitSave) {
            // In immediate mode there are no pending changes to discard.
            return;
        }
        // if this is a new item which has not been saved to the repository
        // it can be garbage collected as there is nothing in the repository to
        // rollback because it will never have existed...
        if (newItem) {
            // A new bean has no stored values to go back to, so its pending changes are kept.
            return;
        }
        // Clearing the flag first drops the builder and its pending changes. The stored values are
        // then reloaded into the properties, with the listeners off so they are not written back.
        this.saveRequiredProperty.set(false);
        removeListeners();
        setValues();
        addListeners();
    }

    /**
     * Initialise the Bean Properties with default values.
     * Used when a new bean is created or when a repository item is deleted.
     */
    private void setDefaults() {
        // set this to false before setting values so that change listener
        // does not swap to explicit save
        this.saveRequiredProperty.setValue(false);
        // Text fields default to empty strings, never null.
        this.commonNameProperty.setValue("");
        this.latinNameProperty.setValue("");
        this.synonymSetProperty.setValue("");
        this.descriptionProperty.setValue("");
        this.utilityProperty.setValue("");
        this.hardinessProperty.setValue("");
        this.lifeTypeProperty.setValue("");
        this.plantTypeProperty.setValue("");
        // The timestamps are set to the current time until a record exists.
        this.lastUpdatedProperty.setValue(LocalDateTime.now());
        this.createdProperty.setValue(LocalDateTime.now());
        // Child lists are set to null so the next getter fetches them again.
        this.childrenAfflictionEvent = null;
        this.baseItemAfflictionEventChanged = null;
        this.childrenGroundwork = null;
        this.baseItemGroundworkChanged = null;
        this.childrenHusbandry = null;
        this.baseItemHusbandryChanged = null;
        this.childrenPlantNote = null;
        this.baseItemPlantNoteChanged = null;
        this.childrenProduct = null;
        this.baseItemProductChanged = null;
        this.childrenReminder = null;
        this.baseItemReminderChanged = null;
        this.childrenSaleItem = null;
        this.baseItemSaleItemChanged = null;
        this.childrenToDoList = null;
        this.baseItemToDoListChanged = null;
        // The bean reports itself as new after defaults are set, including after its base item is
        // deleted.
        this.isNewProperty.set(true);
        // changeable comment service
        beanCommentHandler = new BeanCommentHandler<>(this, baseItem);

        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());

    }

    /**
     * Get the property values from the underlying object.
     */
    private void setValues() {
        // set this to false before setting values so that change listener
        // does not swap to explicit save
        this.saveRequiredProperty.setValue(false);
        //parentId
        this.parentPlantSpeciesProperty.setValue(new PlantSpeciesBean(baseItem.getPlantSpecies()));
        this.commonNameProperty.setValue(baseItem.getCommonName());
        // Optional fields that are absent become empty strings, keeping the properties non-null.
        this.latinNameProperty.setValue(baseItem.getLatinName().orElse(""));
        this.synonymSetProperty.setValue(baseItem.getSynonymSet().orElse(""));
        this.descriptionProperty.setValue(baseItem.getDescription().orElse(""));
        this.utilityProperty.setValue(baseItem.getUtility().orElse(""));
        this.hardinessProperty.setValue(baseItem.getHardiness().orElse(""));
        this.lifeTypeProperty.setValue(baseItem.getLifeType().orElse(""));
        this.plantTypeProperty.setValue(baseItem.getPlantType().orElse(""));
        this.lastUpdatedProperty.setValue(baseItem.getLastUpdated());
        this.createdProperty.setValue(baseItem.getCreated());
        // The key and new-state flags are taken from the loaded item, so a bean that was new
        // becomes an existing one after its first save.
        this.itemKey = baseItem.getKey();
        this.newItem = false;
        this.isNewProperty.set(false);

        // ensure that any changes to comments are reflected in the comment property text
        LOGGER.debug("setvalues(): about to change BeanCommentHandler");
        // A new handler is made so that its comments match the freshly loaded base item, dropping
        // any comment edits held only in the old handler.
        beanCommentHandler = new BeanCommentHandler<>(this, baseItem);

        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());

    }

    /**
     * Setup the listeners to react to.
     */
    private void addListeners() {
        this.parentPlantSpeciesProperty.addListener(plantSpeciesIdListener);
        this.commonNameProperty.addListener(commonNameListener);
        this.latinNameProperty.addListener(latinNameListener);
        this.synonymSetProperty.addListener(synonymSetListener);
        this.descriptionProperty.addListener(descriptionListener);
        this.utilityProperty.addListener(utilityListener);
        this.hardinessProperty.addListener(hardinessListener);
        this.lifeTypeProperty.addListener(lifeTypeListener);
        this.plantTypeProperty.addListener(plantTypeListener);
    }

    /**
     * Stop listening to value change events.
     */
    private void removeListeners() {
        this.parentPlantSpeciesProperty.removeListener(plantSpeciesIdListener);
        this.commonNameProperty.removeListener(commonNameListener);
        this.latinNameProperty.removeListener(latinNameListener);
        this.synonymSetProperty.removeListener(synonymSetListener);
        this.descriptionProperty.removeListener(descriptionListener);
        this.utilityProperty.removeListener(utilityListener);
        this.hardinessProperty.removeListener(hardinessListener);
        this.lifeTypeProperty.removeListener(lifeTypeListener);
        this.plantTypeProperty.removeListener(plantTypeListener);

    }

    /**
     * Create the listeners required to process events from the base object.
     */
    private void declareBaseListeners() {
        baseItemDeleted = (event) -> {
            // Listeners are removed before the reset, so clearing the fields does not write back
            // to a record that no longer exists.
            removeListeners();
            removeBaseListeners();
            setDefaults();
            // baseItem is cleared last. setDefaults still sees the old item when it builds the
            // comment handler.
            this.baseItem = null;
        };

        baseItemReplaced = (event) -> {
            // A replacement without a new value is ignored, and the bean keeps its current item.
            if (event.getNewValue() != null) {
                // Listeners move from the old object to the replacement, so events keep arriving
                // after the swap.
                removeBaseListeners();
                this.baseItem = (IPlantVariety) event.getNewValue();
                removeListeners();
                setValues();
                addListeners();
                addBaseListeners();
            }
        };

        // add listener to flag changes to child if the list has been initialised
        baseItemAfflictionEventChanged = (event) -> {
            // If the children have not been loaded yet, the event is ignored. The next getter call
            // fetches the current set instead.
            if (childrenAfflictionEvent == null) {
                return;
            }
            // A new value means a child was added. Only an old value means a child was removed.
            if (event.getNewValue() != null) {
                if (event.getNewValue() instanceof IAfflictionEvent) {
                    childrenAfflictionEvent.add(new AfflictionEventBean((IAfflictionEvent) event.getNewValue()));
                } else {
                    // An event with an unexpected type is rejected rather than added to the list.
                    throw new IllegalArgumentException("baseItemAfflictionEventChanged: newVal wrong type");
                }
            } else if (event.getOldValue() != null) {
                if (event.getOldValue() instanceof IAfflictionEvent) {
                    childrenAfflictionEvent.removeIf((bean) -> {
                        // Beans that no longer wrap an item are dropped as well as the one whose
                        // key matches the removed child.
                        if (bean.getValue().isEmpty()) {
                            return true;
                        } else {
                            return bean.getValue().get().getKey().equals(((IAfflictionEvent) event.getOldValue()).getKey());
                        }
                    });
                } else {
                    throw new IllegalArgumentException("baseItemAfflictionEventChanged: oldVal wrong type");
                }
            }
        };

        // add listener to flag changes to child if the list has been initialised
        baseItemGroundworkChanged = (event) -> {
            if (childrenGroundwork == null) {
                return;
            }
            if (event.getNewValue() != null) {
                if (event.getNewValue() instanceof IGroundwork) {
                    childrenGroundwork.add(new GroundworkBean((IGroundwork) event.getNewValue()));
                } else {
                    throw new IllegalArgumentException("baseItemGroundworkChanged: newVal wrong type");
                }
            } else if (event.getOldValue() != null) {
                if (event.getOldValue() instanceof IGroundwork) {
                    childrenGroundwork.removeIf((bean) -> {
                        if (bean.getValue().isEmpty()) {
                            return true;
                        } else {
                            return bean.getValue().get().getKey().equals(((IGroundwork) event.getOldValue()).getKey());
                        }
                    });
                } else {
                    throw new IllegalArgumentException("baseItemGroundworkChanged: oldVal wrong type");
                }
            }
        };

        // add listener to flag changes to child if the list has been initialised
        baseItemHusbandryChanged = (event) -> {
            if (childrenHusbandry == null) {
                return;
            }
            if (event.getNewValue() != null) {
                if (event.getNewValue() instanceof IHusbandry) {
                    childrenHusbandry.add(new HusbandryBean((IHusbandry) event.getNewValue()));
                } else {
                    throw new IllegalArgumentException("baseItemHusbandryChanged: newVal wrong type");
                }
            } else if (event.getOldValue() != null) {
                if (event.getOldValue() instanceof IHusbandry) {
                    childrenHusbandry.removeIf((bean) -> {
                        if (bean.getValue().isEmpty()) {
                            return true;
                        } else {
                            return bean.getValue().get().getKey().equals(((IHusbandry) event.getOldValue()).getKey());
                        }
                    });
                } else {
                    throw new IllegalArgumentException("baseItemHusbandryChanged: oldVal wrong type");
                }
            }
        };

        // add listener to flag changes to child if the list has been initialised
        baseItemPlantNoteChanged = (event) -> {
            if (childrenPlantNote == null) {
                return;
            }
            if (event.getNewValue() != null) {
                if (event.getNewValue() instanceof IPlantNote) {
                    childrenPlantNote.add(new PlantNoteBean((IPlantNote) event.getNewValue()));
                } else {
                    throw new IllegalArgumentException("baseItemPlantNoteChanged: newVal wrong type");
                }
            } else if (event.getOldValue() != null) {
                if (event.getOldValue() instanceof IPlantNote) {
                    childrenPlantNote.removeIf((bean) -> {
                        if (bean.getValue().isEmpty()) {
                            return true;
                        } else {
                            return bean.getValue().get().getKey().equals(((IPlantNote) event.getOldValue()).getKey());
                        }
                    });
                } else {
                    throw new IllegalArgumentException("baseItemPlantNoteChanged: oldVal wrong type");
                }
            }
        };

        // add listener to flag changes to child if the list has been initialised
        baseItemProductChanged = (event) -> {
            if (childrenProduct == null) {
                return;
            }
            if (event.getNewValue() != null) {
                if (event.getNewValue() instanceof IProduct) {
                    childrenProduct.add(new ProductBean((IProduct) event.getNewValue()));
                } else {
                    throw new IllegalArgumentException("baseItemProductChanged: newVal wrong type");
                }
            } else if (event.getOldValue() != null) {
                if (event.getOldValue() instanceof IProduct) {
                    childrenProduct.removeIf((bean) -> {
                        if (bean.getValue().isEmpty()) {
                            return true;
                        } else {
                            return bean.getValue().get().getKey().equals(((IProduct) event.getOldValue()).getKey());
                        }
                    });
                } else {
                    throw new IllegalArgumentException("baseItemProductChanged: oldVal wrong type");
                }
            }
        };

        // add listener to flag changes to child if the list has been initialised
        baseItemReminderChanged = (event) -> {
            if (childrenReminder == null) {
                return;
            }
            if (event.getNewValue() != null) {
                if (event.getNewValue() instanceof IReminder) {
                    childrenReminder.add(new ReminderBean((IReminder) event.getNewValue()));
                } else {
                    throw new IllegalArgumentException("baseItemReminderChanged: newVal wrong type");
                }
            } else if (event.getOldValue() != null) {
                if (event.getOldValue() instanceof IReminder) {
                    childrenReminder.removeIf((bean) -> {
                        if (bean.getValue().isEmpty()) {
                            return true;
                        } else {
                            return bean.getValue().get().getKey().equals(((IReminder) event.getOldValue()).getKey());
                        }
                    });
                } else {
                    throw new IllegalArgumentException("baseItemReminderChanged: oldVal wrong type");
                }
            }
        };

        // add listener to flag changes to child if the list has been initialised
        baseItemSaleItemChanged = (event) -> {
            if (childrenSaleItem == null) {
                return;
            }
            if (event.getNewValue() != null) {
                if (event.getNewValue() instanceof ISaleItem) {
                    childrenSaleItem.add(new SaleItemBean((ISaleItem) event.getNewValue()));
                } else {
                    throw new IllegalArgumentException("baseItemSaleItemChanged: newVal wrong type");
                }
            } else if (event.getOldValue() != null) {
                if (event.getOldValue() instanceof ISaleItem) {
                    childrenSaleItem.removeIf((bean) -> {
                        if (bean.getValue().isEmpty()) {
                            return true;
                        } else {
                            return bean.getValue().get().getKey().equals(((ISaleItem) event.getOldValue()).getKey());
                        }
                    });
                } else {
                    throw new IllegalArgumentException("baseItemSaleItemChanged: oldVal wrong type");
                }
            }
        };

        // add listener to flag changes to child if the list has been initialised
        baseItemToDoListChanged = (event) -> {
            if (childrenToDoList == null) {
                return;
            }
            if (event.getNewValue() != null) {
                if (event.getNewValue() instanceof IToDoList) {
                    childrenToDoList.add(new ToDoListBean((IToDoList) event.getNewValue()));
                } else {
                    throw new IllegalArgumentException("baseItemToDoListChanged: newVal wrong type");
                }
            } else if (event.getOldValue() != null) {
                if (event.getOldValue() instanceof IToDoList) {
                    childrenToDoList.removeIf((bean) -> {
                        if (bean.getValue().isEmpty()) {
                            return true;
                        } else {
                            return bean.getValue().get().getKey().equals(((IToDoList) event.getOldValue()).getKey());
                        }
                    });
                } else {
                    throw new IllegalArgumentException("baseItemToDoListChanged: oldVal wrong type");
                }
            }
        };

        // add listener to flag changes to child if the list has been initialised
        baseItemCroppingActualChanged = (event) -> {
            if (childrenCroppingActual == null) {
                return;
            }
            if (event.getNewValue() != null) {
                if (event.getNewValue() instanceof ICroppingActual) {
                    childrenCroppingActual.add(new CroppingActualBean((ICroppingActual) event.getNewValue()));
                } else {
                    throw new IllegalArgumentException("baseItemCroppingActualChanged: newVal wrong type");
                }
            } else if (event.getOldValue() != null) {
                if (event.getOldValue() instanceof ICroppingActual) {
                    childrenCroppingActual.removeIf((bean) -> {
                        if (bean.getValue().isEmpty()) {
                            return true;
                        } else {
                            return bean.getValue().get().getKey().equals(((ICroppingActual) event.getOldValue()).getKey());
                        }
                    });
                } else {
                    throw new IllegalArgumentException("baseItemCroppingActualChanged: oldVal wrong type");
                }
            }
        };

    }

    /**
     * Adds event listeners to base item.
     */
    private void addBaseListeners() {
        // A bean with no base item has nothing to listen to.
        if (baseItem == null) {
            return;
        }
        // The event names must match the property names the base item fires; a mismatch means the
        // handler is silently never called.
        baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
        baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
        baseItem.addPropertyChangeListener("AfflictionEvent", baseItemAfflictionEventChanged);
        baseItem.addPropertyChangeListener("Groundwork", baseItemGroundworkChanged);
        baseItem.addPropertyChangeListener("Husbandry", baseItemHusbandryChanged);
        baseItem.addPropertyChangeListener("PlantNote", baseItemPlantNoteChanged);
        baseItem.addPropertyChangeListener("Product", baseItemProductChanged);
        baseItem.addPropertyChangeListener("Reminder", baseItemReminderChanged);
        baseItem.addPropertyChangeListener("SaleItem", baseItemSaleItemChanged);
        baseItem.addPropertyChangeListener("ToDoList", baseItemToDoListChanged);
        baseItem.addPropertyChangeListener("CroppingActual", baseItemCroppingActualChanged);

    }

    /**
     * Removes event listeners from base item.
     */
    private void removeBaseListeners() {
        // A deleted or new bean has no base item to detach from.
        if (baseItem == null) {
            return;
        }
        baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
        baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
        baseItem.removePropertyChangeListener("AfflictionEvent", baseItemAfflictionEventChanged);
        baseItem.removePropertyChangeListener("Groundwork", baseItemGroundworkChanged);
        baseItem.removePropertyChangeListener("Husbandry", baseItemHusbandryChanged);
        baseItem.removePropertyChangeListener("PlantNote", baseItemPlantNoteChanged);
        baseItem.removePropertyChangeListener("Product", baseItemProductChanged);
        baseItem.removePropertyChangeListener("Reminder", baseItemReminderChanged);
        baseItem.removePropertyChangeListener("SaleItem", baseItemSaleItemChanged);
        baseItem.removePropertyChangeListener("ToDoList", baseItemToDoListChanged);
        baseItem.removePropertyChangeListener("CroppingActual", baseItemCroppingActualChanged);

    }

    @Override
    public String toString() {
        return "PlantVarietyBean wrapping " + baseItem;
    }

}
