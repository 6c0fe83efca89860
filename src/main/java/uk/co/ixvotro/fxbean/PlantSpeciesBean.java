/*
 * Wraps one plant-species record from the notebook store as a JavaFX bean, so screens can bind to
 * its names, descriptive texts, crop rotation group, timestamps, comments and lists of dependent
 * entries. Each editable property has a change listener that works in one of two modes. In
 * write-through mode it saves the new value at once through a fresh builder. While saveRequired is
 * set, it collects the value in one held builder until save() is called. The saveRequired listener
 * set up in the constructor switches between these modes, and setValues reloads every property
 * from the wrapped record. Listeners on the record keep the cached child lists in step and rebuild
 * or reset the bean when the record is replaced or deleted.
 */
package uk.co.ixvotro.fxbean;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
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
import uk.co.ixvotro.spi.ICropRotationGroup;
import uk.co.ixvotro.spi.ICroppingActual;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IPlantNote;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantSpeciesBuilder;
import uk.co.ixvotro.spi.IPlantSpeciesLister;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IReminder;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.IToDoList;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Implements INotebookBean with type PLANTSPECIES; a species takes no part in story lines, so the
 * ancestor and descendant methods answer false and give empty trees.
 */
public final class PlantSpeciesBean implements INotebookBean {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The wrapped record: null for a bean built without one until its first successful save, and
     * set back to null when the record reports deletion. Every write-through save replaces it with
     * the builder's result, so later edits build on the latest saved record.
     */
    private IPlantSpecies baseItem = null;
    /**
     * Key of the wrapped record, copied in the constructor and refreshed by setValues; stays 0 for
     * a bean that has never been saved.
     */
    private Integer itemKey = 0;
    /**
     * True only for a bean created without a record; setValues clears it, so it turns false after
     * the first save.
     */
    private boolean newItem = false;
    /**
     * Mirror of saveRequiredProperty, kept by the listener added in the constructor: when true,
     * every edit goes into explicitBuilder instead of being saved on its own.
     */
    private boolean explicitSave = false;

    /**
     * Starts false; setting it true puts the bean into held-edit mode through the constructor's
     * listener.
     */
    private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired", explicitSave);
    /**
     * Builder that collects held edits; non-null only while explicitSave is true, and dropped when
     * the flag goes back to false for a bean that has a record.
     */
    private IPlantSpeciesBuilder explicitBuilder = null;
    /**
     * Listeners for the record's deleted and replaced events, created by declareBaseListeners and
     * attached by addBaseListeners.
     */
    private PropertyChangeListener baseItemDeleted;
    private PropertyChangeListener baseItemReplaced;

    /**
     * Holds the group bean the species belongs to, or null; the listener below writes changes
     * back, and hasParentCropRotationGroupProperty follows whether a group is set.
     */
    private final SimpleObjectProperty<CropRotationGroupBean> parentCropRotationGroupProperty = new SimpleObjectProperty<>(this, "cropRotationGroup", null);
    /**
     * Kept in a field so that removeListeners and addListeners can detach and reattach this exact
     * instance around reloads.
     */
    private final ChangeListener<CropRotationGroupBean> cropRotationGroupIdListener =
        (val, oval, nval) -> onCropRotationGroupIdChange(val, oval, nval);
    private final ReadOnlyBooleanWrapper hasParentCropRotationGroupProperty = new ReadOnlyBooleanWrapper(this, "hasCropRotationGroup", false);

    private final SimpleStringProperty commonNameProperty = new SimpleStringProperty(this, "commonName", "");
    private final ChangeListener<String> commonNameListener =
        (val, oval, nval) -> onCommonNameChange(val, oval, nval);
    /**
     * Result of the last checkForDuplicateCommonName call; nothing else in the bean sets it.
     */
    private final ReadOnlyBooleanWrapper duplicateCommonNameProperty = new ReadOnlyBooleanWrapper(this, "duplicateCommonName", false);
    private final SimpleStringProperty latinNameProperty = new SimpleStringProperty(this, "latinName", "");
    private final ChangeListener<String> latinNameListener =
        (val, oval, nval) -> onLatinNameChange(val, oval, nval);
    private final SimpleStringProperty descriptionProperty = new SimpleStringProperty(this, "description", "");
    private final ChangeListener<String> descriptionListener =
        (val, oval, nval) -> onDescriptionChange(val, oval, nval);
    private final SimpleStringProperty utilityProperty = new SimpleStringProperty(this, "utility", "");
    private final ChangeListener<String> utilityListener =
        (val, oval, nval) -> onUtilityChange(val, oval, nval);
    private final SimpleStringProperty hardinessProperty = new SimpleStringProperty(this, "hardiness", "");
    private final ChangeListener<String> hardinessListener =
        (val, oval, nval) -> onHardinessChange(val, oval, nval);
    private final SimpleStringProperty lifeTypeProperty = new SimpleStringProperty(this, "lifeType", "");
    private final ChangeListener<String> lifeTypeListener =
        (val, oval, nval) -> onLifeTypeChange(val, oval, nval);
    private final SimpleStringProperty plantTypeProperty = new SimpleStringProperty(this, "plantType", "");
    private final ChangeListener<String> plantTypeListener =
        (val, oval, nval) -> onPlantTypeChange(val, oval, nval);
    /**
     * For a new bean both timestamps hold the construction time until setValues copies the stored
     * ones.
     */
    private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());
    private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());
    /**
     * Created lazily by canDeleteProperty on its first request, then reused.
     */
    private ReadOnlyBooleanWrapper canDeleteProperty = null;
    /**
     * Never set after construction, so both ancestry flags stay false.
     */
    private final ReadOnlyBooleanWrapper hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
    private final ReadOnlyBooleanWrapper hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant", false);
    private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
    /**
     * Tracks the comments of the wrapped record; setDefaults and setValues each replace it with a
     * new handler, so comment edits held by the previous handler are not carried over.
     */
    private BeanCommentHandler<IPlantSpecies> beanCommentHandler;
    /**
     * Copy of the handler's comment text, refreshed on each reload and on each commentTextProperty
     * call.
     */
    private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(this, "commentText", "");

    /**
     * Each child list stays null until its getter first loads it; afterwards the matching record
     * listener adds and removes beans as the record reports changes, and events that arrive while
     * the list is still null are ignored.
     */
    private ObservableList<AfflictionEventBean> childrenAfflictionEvent = null;
    private PropertyChangeListener baseItemAfflictionEventChanged;
    private ObservableList<GroundworkBean> childrenGroundwork = null;
    private PropertyChangeListener baseItemGroundworkChanged;
    private ObservableList<HusbandryBean> childrenHusbandry = null;
    private PropertyChangeListener baseItemHusbandryChanged;
    private ObservableList<PlantNoteBean> childrenPlantNote = null;
    private PropertyChangeListener baseItemPlantNoteChanged;
    private ObservableList<PlantVarietyBean> childrenPlantVariety = null;
    private PropertyChangeListener baseItemPlantVarietyChanged;
    private ObservableList<ProductBean> childrenProduct = null;
    private PropertyChangeListener baseItemProductChanged;
    private ObservableList<ReminderBean> childrenReminder = null;
    private PropertyChangeListener baseItemReminderChanged;
    private ObservableList<SaleItemBean> childrenSaleItem = null;
    private PropertyChangeListener baseItemSaleItemChanged;
    private ObservableList<ToDoListBean> childrenToDoList = null;
    private PropertyChangeListener baseItemToDoListChanged;
    private ObservableList<CroppingActualBean> childrenCroppingActual = null;
    private PropertyChangeListener baseItemCroppingActualChanged;


    /**
     * Creates a bean for a species not yet stored, with default values and held-edit mode on.
     */
    public PlantSpeciesBean() {
        this(null);
    }


    /**
     * For an existing record, setValues runs before addListeners so that loading the stored values
     * does not set off write-through saves, and the record listeners are declared before they are
     * attached.
     */
    public PlantSpeciesBean(final IPlantSpecies baseItem) {
        LOGGER.debug("constructor: {}", baseItem);
        // Turning saveRequired on opens a builder over the current record, or over null for a bean
        // without one. Turning it off drops the builder only once a record exists, so a
        // never-saved bean stays in held-edit mode.
        ChangeListener<Boolean> listener = (val, oval, nval) -> {
            if (nval && !explicitSave) {
                explicitSave = true;
                explicitBuilder = TrugServer.getTrugServer().getTrug().getPlantSpeciesBuilder(this.baseItem);
            }
            if (!nval && explicitSave && this.baseItem != null) {
                explicitSave = false;
                explicitBuilder = null;
            }
        };
        saveRequiredProperty.addListener(listener);
        // For a new bean the property listeners are attached before the defaults are written.
        // saveRequired is then set true, so later edits collect in a builder instead of being
        // saved one by one. No record listeners are attached, because there is no record yet.
        if (baseItem == null) {
            newItem = true;
            addListeners();
            setDefaults();
            saveRequiredProperty.set(true);
            return;
        }
        this.baseItem = baseItem;
        itemKey = this.baseItem.getKey();
        newItem = false;
        setValues();
        addListeners();
        declareBaseListeners();
        addBaseListeners();
    }


    /**
     * Fetches every species through the lister and wraps each record in a new bean, which loads
     * its values and attaches its listeners; an empty store gives an empty list.
     */
    public static ObservableList<PlantSpeciesBean> fetchAll() throws GNDBException {
        LOGGER.traceEntry("fetchAll()");
        List<PlantSpeciesBean> plantSpeciesBeans = TrugServer.getTrugServer()
                                                        .getTrug()
                                                        .getPlantSpeciesLister()
                                                        .fetch()
                                                        .stream()
                                                        .map(PlantSpeciesBean::new)
                                                        .toList();
        LOGGER.traceExit();
        return FXCollections.observableArrayList(plantSpeciesBeans);
    }


    /**
     * Narrows the lister to the given common names before fetching; the wrapping into beans
     * matches fetchAll.
     */
    public static ObservableList<PlantSpeciesBean> fetchCommonNames(String... commonNames) throws GNDBException {
        LOGGER.traceEntry("fetchCommonNames(): {}", commonNames);
        IPlantSpeciesLister lister = TrugServer.getTrugServer().getTrug().getPlantSpeciesLister();
        lister.commonName(commonNames);
        List<PlantSpeciesBean> plantSpeciesBeans = lister.fetch()
            .stream()
            .map(PlantSpeciesBean::new)
            .toList();
        LOGGER.traceExit();
        return FXCollections.observableArrayList(plantSpeciesBeans);
    }


    /**
     * Runs the same unfiltered fetch as fetchAll, but builds no beans and discards the result.
     */
    public static void forceLoad() throws GNDBException {
        LOGGER.traceEntry("forceLoad()");
        TrugServer.getTrugServer().getTrug().getPlantSpeciesLister().fetch();
        LOGGER.traceExit();
    }


    /**
     * Throws NullPointerException for a null argument, and IllegalArgumentException when the group
     * bean wraps no record, before any fetch is made.
     */
    public static ObservableList<PlantSpeciesBean> fetchByCropRotationGroup(CropRotationGroupBean cropRotationGroupBean) throws GNDBException {
        LOGGER.traceEntry("fetchByCropRotationGroup(): cropRotationGroupBean: {}", cropRotationGroupBean);
        Objects.requireNonNull(cropRotationGroupBean);
        List<PlantSpeciesBean> plantSpeciesBeans = TrugServer.getTrugServer().getTrug()
            .getPlantSpeciesLister()
            .cropRotationGroup(cropRotationGroupBean.get()
                .orElseThrow(() -> new IllegalArgumentException(
                    "PlantSpeciesBean: fetchByCropRotationGroup(): null CRG")))
            .fetch()
            .stream()
            .map(PlantSpeciesBean::new)
            .toList();
        LOGGER.traceExit();
        return FXCollections.observableArrayList(plantSpeciesBeans);
    }


    /**
     * Same as getValue; empty while the bean wraps no record.
     */
    public Optional<IPlantSpecies> get() {
        return getValue();
    }


    public Optional<IPlantSpecies> getValue() {
        return Optional.ofNullable(baseItem);
    }


    @Override
    public NotebookEntryType getType() { return NotebookEntryType.PLANTSPECIES; }


    @Override
    public Integer getKey() { return itemKey; }


    /**
     * Two beans match only when both report type PLANTSPECIES, both wrap records and the records
     * report sameAs. A bean without a record matches nothing, not even itself.
     */
    @Override
    public boolean sameAs(INotebookBean other) {
        if (other == null || other.getType() != NotebookEntryType.PLANTSPECIES) {
            return false;
        }
        if (((PlantSpeciesBean) other).baseItem == null
            || baseItem == null) {
            return false;
        }
        return baseItem.sameAs(((PlantSpeciesBean)other).baseItem);
    }


    @Override
    public boolean isNew() { return isNewProperty().get(); }


    /**
     * Creates the wrapper from newItem when the field is null. Callers get a read-only view, while
     * setDefaults and setValues update it through the wrapper.
     */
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
     * The store is asked once, on the first call, through a builder over the current record. Later
     * calls return the cached answer, so it does not follow later changes to the record.
     */
    @Override
    public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
        if (canDeleteProperty == null) {
            boolean canDelete = TrugServer.getTrugServer()
                                .getTrug()
                                .getPlantSpeciesBuilder(baseItem)
                                .canDelete();
            canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
        }
        return canDeleteProperty.getReadOnlyProperty();
    }


    /**
     * Constant false for species; getAncestors gives an empty tree to match.
     */
    @Override
    public boolean hasAncestor() throws GNDBException { return false; }


    @Override
    public ReadOnlyBooleanProperty hasAncestorProperty() throws GNDBException {
        return hasAncestorProperty.getReadOnlyProperty();
    }


    @Override
    public StoryLineTree<? extends INotebookBean> getAncestors() throws GNDBException {
        return StoryLineTree.emptyTree();
    }


    /**
     * Constant false for species; getDescendants gives an empty tree to match.
     */
    @Override
    public boolean hasDescendant() throws GNDBException { return false; }


    @Override
    public ReadOnlyBooleanProperty hasDescendantProperty() throws GNDBException {
        return hasDescendantProperty.getReadOnlyProperty();
    }


    @Override
    public StoryLineTree<? extends INotebookBean> getDescendants() throws GNDBException {
        return StoryLineTree.emptyTree();
    }


    /**
     * Reads the flag that the group listener and setValues keep in step with whether a group is
     * set.
     */
    public boolean hasCropRotationGroup() {
        return hasCropRotationGroupProperty().getValue();
    }


    public ReadOnlyBooleanProperty hasCropRotationGroupProperty() {
        return hasParentCropRotationGroupProperty.getReadOnlyProperty();
    }


    public CropRotationGroupBean getCropRotationGroup() {
        return cropRotationGroupProperty().getValue();
    }


    public void setCropRotationGroup(CropRotationGroupBean bean) {
        cropRotationGroupProperty().setValue(bean);
    }


    /**
     * Wraps the raw group in a new bean before setting it. The change listener compares the new
     * bean with the old one by sameAs, so setting the group that is already set writes nothing.
     */
    public void setCropRotationGroup(ICropRotationGroup group) {
        cropRotationGroupProperty().setValue(new CropRotationGroupBean(group));
    }


    public ObjectProperty<CropRotationGroupBean> cropRotationGroupProperty() {
        return parentCropRotationGroupProperty;
    }


    /**
     * Like the text fields, this handler assigns the saved result back to baseItem after a
     * write-through save.
     */
    private void onCropRotationGroupIdChange(ObservableValue<? extends CropRotationGroupBean> val,
        CropRotationGroupBean oval, CropRotationGroupBean nval) {
        EntryMessage message = LOGGER.traceEntry("onCropRotationGroupIdChange(): old={}, new={}", oval, nval);
        // A fresh bean for the group already set can arrive here as a change; when sameAs reports
        // a match nothing is written. A null new value skips this check and clears the group
        // below.
        if (nval != null && nval.sameAs(oval)) {
            LOGGER.debug("onCropRotationGroupIdChange(): nval is sameAs old");
            return;
        }
        // The flag follows the new value even when the group is unsaved and nothing is written
        // below.
        hasParentCropRotationGroupProperty.set(nval != null);
        // Only a group that has a stored record is written. For an unsaved group neither the
        // builder nor the store is touched, and get().get() relies on isNew being false.
        if (nval != null && !nval.isNew()) {
            if (explicitSave) {
                LOGGER.debug("onCropRotationGroupIdChange(): explicitSave");
                explicitBuilder.cropRotationGroup(nval.get().get());
            } else {
                LOGGER.debug("onCropRotationGroupIdChange(): NOT explicitSave");
                ITrug trug = TrugServer.getTrugServer().getTrug();
                try {
                    // A change listener cannot throw checked exceptions, so a GNDBException from
                    // the save is rethrown wrapped in the unchecked GNDBRuntimeException; the same
                    // wrapping is used by every handler below.
                    baseItem = trug.getPlantSpeciesBuilder(baseItem).cropRotationGroup(nval.get().get()).save();
                } catch (GNDBException ex) {
                    throw new GNDBRuntimeException(ex);
                }
            }
        } else if (nval == null) {
            if (explicitSave) {
                explicitBuilder.cropRotationGroup(null);
            } else {
                LOGGER.debug("onCropRotationGroupIdChange(): NOT explicitSave");
                ITrug trug = TrugServer.getTrugServer().getTrug();
                try {
                    baseItem = trug.getPlantSpeciesBuilder(baseItem).cropRotationGroup(null).save();
                } catch (GNDBException ex) {
                    throw new GNDBRuntimeException(ex);
                }
            }
        }
        LOGGER.traceExit(message);
    }


    public String getCommonName() {
        return commonNameProperty.get();
    }


    public void setCommonName(String value) {
        commonNameProperty.set(value);
    }


    public StringProperty commonNameProperty() {
        return commonNameProperty;
    }


    private void onCommonNameChange(ObservableValue<? extends String> val,
        String oval, String nval) {
        EntryMessage message = LOGGER.traceEntry("onCommonNameChange(): old={}, new={}", oval, nval);
        // In held-edit mode the name goes only into explicitBuilder. Unlike the builder setters
        // for the other texts, commonName can throw GNDBException here, so the call is wrapped.
        if (explicitSave) {
            LOGGER.debug("onCommonNameChange(): explicitSave");
            try {
                explicitBuilder.commonName(nval);
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        } else {
            LOGGER.debug("onCommonNameChange(): NOT explicitSave");
            // Each write-through change fetches the Trug from the server again and builds over the
            // current baseItem, so successive edits chain onto the latest saved record.
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getPlantSpeciesBuilder(baseItem).commonName(nval).save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }
        LOGGER.traceExit(message);
    }


    public ReadOnlyBooleanProperty duplicateCommonNameProperty() {
        return duplicateCommonNameProperty.getReadOnlyProperty();
    }


    /**
     * Asks the builder for the current mode whether the given name duplicates another species. It
     * records the answer in duplicateCommonNameProperty for binding and returns it; nothing is
     * saved, and the commonName property itself is not changed.
     */
    public boolean checkForDuplicateCommonName(String common) {
        boolean duplicate = false;
        if (explicitSave) {
            LOGGER.debug("checkForDuplicateCommonName(): explicitSave");
            try {
                duplicate = explicitBuilder.isCommonNameDuplicate(common);
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        } else {
            LOGGER.debug("checkForDuplicateCommonName(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                duplicate = trug.getPlantSpeciesBuilder(baseItem).isCommonNameDuplicate(common);
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }
        duplicateCommonNameProperty.set(duplicate);
        return duplicate;
    }


    public String getLatinName() {
        return latinNameProperty.get();
    }


    public void setLatinName(String value) {
        latinNameProperty.set(value);
    }


    public StringProperty latinNameProperty() {
        return latinNameProperty;
    }


    /**
     * setValues shows a missing stored Latin name as the empty string, and this handler passes the
     * edited text on unchanged in either mode.
     */
    private void onLatinNameChange(ObservableValue<? extends String> val,
        String oval, String nval) {
        EntryMessage message = LOGGER.traceEntry("onLatinNameChange(): old={}, new={}", oval, nval);
        if (explicitSave) {
            LOGGER.debug("onLatinNameChange(): explicitSave");
            explicitBuilder.latinName(nval);
        } else {
            LOGGER.debug("onLatinNameChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getPlantSpeciesBuilder(baseItem).latinName(nval).save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }
        LOGGER.traceExit(message);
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


    private void onDescriptionChange(ObservableValue<? extends String> val,
        String oval, String nval) {
        EntryMessage message = LOGGER.traceEntry("onDescriptionChange(): old={}, new={}", oval, nval);
        String nval1 = nval;
        // Description text is cut to its first 254 characters before it reaches either builder.
        // For example, a 300-character entry is stored as characters 0 to 253, while the property
        // keeps all 300 until the next reload shows the stored text.
        if (nval != null && nval.length() > 254) {
            LOGGER.debug("onDescriptionChange(): description text too long {}", nval.length());
            nval1 = nval.substring(0, 254);
        }
        if (explicitSave) {
            LOGGER.debug("onDescriptionChange(): explicitSave");
            explicitBuilder.description(nval1);
        } else {
            LOGGER.debug("onDescriptionChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getPlantSpeciesBuilder(baseItem).description(nval1).save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }
        LOGGER.traceExit(message);
    }


    public String getUtility() {
        return utilityProperty.get();
    }


    public void setUtility(String value) {
        utilityProperty.set(value);
    }


    public StringProperty utilityProperty() {
        return utilityProperty;
    }


    /**
     * Same two-mode pattern as the Latin name: the text is held in explicitBuilder or saved at
     * once, with baseItem replaced by the result.
     */
    private void onUtilityChange(ObservableValue<? extends String> val,
        String oval, String nval) {
        EntryMessage message = LOGGER.traceEntry("onUtilityChange(): old={}, new={}", oval, nval);
        if (explicitSave) {
            LOGGER.debug("onUtilityChange(): explicitSave");
            explicitBuilder.utility(nval);
        } else {
            LOGGER.debug("onUtilityChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getPlantSpeciesBuilder(baseItem).utility(nval).save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }
        LOGGER.traceExit(message);
    }


    public String getHardiness() {
        return hardinessProperty.get();
    }


    public void setHardiness(String value) {
        hardinessProperty.set(value);
    }


    public StringProperty hardinessProperty() {
        return hardinessProperty;
    }


    /**
     * Hardiness text is passed through untrimmed and unchecked, in either mode.
     */
    private void onHardinessChange(ObservableValue<? extends String> val,
        String oval, String nval) {
        EntryMessage message = LOGGER.traceEntry("onHardinessChange(): old={}, new={}", oval, nval);
        if (explicitSave) {
            LOGGER.debug("onHardinessChange(): explicitSave");
            explicitBuilder.hardiness(nval);
        } else {
            LOGGER.debug("onHardinessChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getPlantSpeciesBuilder(baseItem).hardiness(nval).save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }
        LOGGER.traceExit(message);
    }


    public String getLifeType() {
        return lifeTypeProperty.get();
    }


    public void setLifeType(String value) {
        lifeTypeProperty.set(value);
    }


    public StringProperty lifeTypeProperty() {
        return lifeTypeProperty;
    }


    /**
     * Life-type text is passed through untrimmed and unchecked, in either mode.
     */
    private void onLifeTypeChange(ObservableValue<? extends String> val,
        String oval, String nval) {
        EntryMessage message = LOGGER.traceEntry("onLifeTypeChange(): old={}, new={}", oval, nval);
        if (explicitSave) {
            LOGGER.debug("onLifeTypeChange(): explicitSave");
            explicitBuilder.lifeType(nval);
        } else {
            LOGGER.debug("onLifeTypeChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getPlantSpeciesBuilder(baseItem).lifeType(nval).save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }
        LOGGER.traceExit(message);
    }


    public String getPlantType() {
        return plantTypeProperty.get();
    }


    public void setPlantType(String value) {
        plantTypeProperty.set(value);
    }


    public StringProperty plantTypeProperty() {
        return plantTypeProperty;
    }


    /**
     * Plant-type text is passed through untrimmed and unchecked, in either mode.
     */
    private void onPlantTypeChange(ObservableValue<? extends String> val,
        String oval, String nval) {
        EntryMessage message = LOGGER.traceEntry("onPlantTypeChange(): old={}, new={}", oval, nval);
        if (explicitSave) {
            LOGGER.debug("onPlantTypeChange(): explicitSave");
            explicitBuilder.plantType(nval);
        } else {
            LOGGER.debug("onPlantTypeChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getPlantSpeciesBuilder(baseItem).plantType(nval).save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }
        LOGGER.traceExit(message);
    }


    /**
     * Read-only to callers; only setValues sets it from the record, and setDefaults sets it to the
     * current time.
     */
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
     * Loads the affliction events for this species on the first call and caches the list. Later
     * calls return the same list, which baseItemAfflictionEventChanged keeps current while a
     * record is wrapped.
     */
    public ObservableList<AfflictionEventBean> getAfflictionEvent() throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("getAfflictionEvent()");
        if (childrenAfflictionEvent == null) {
            childrenAfflictionEvent = FXCollections.observableArrayList();
            for (IAfflictionEvent child : TrugServer.getTrugServer().getTrug().getAfflictionEventLister().plantSpecies(baseItem).fetch()) {
                childrenAfflictionEvent.add(new AfflictionEventBean(child));
            }
        }
        LOGGER.traceExit(message);
        return childrenAfflictionEvent;
    }


    /**
     * Loads groundwork entries for this species on the first call, then returns the cached list
     * that the record listener updates.
     */
    public ObservableList<GroundworkBean> getGroundwork() throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("getGroundwork()");
        if (childrenGroundwork == null) {
            childrenGroundwork = FXCollections.observableArrayList();
            for (IGroundwork child : TrugServer.getTrugServer().getTrug().getGroundworkLister().plantSpecies(baseItem).fetch()) {
                childrenGroundwork.add(new GroundworkBean(child));
            }
        }
        LOGGER.traceExit(message);
        return childrenGroundwork;
    }


    /**
     * Loads husbandry entries for this species on the first call, then returns the cached list
     * that the record listener updates.
     */
    public ObservableList<HusbandryBean> getHusbandry() throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("getHusbandry()");
        if (childrenHusbandry == null) {
            childrenHusbandry = FXCollections.observableArrayList();
            for (IHusbandry child : TrugServer.getTrugServer().getTrug().getHusbandryLister().plantSpecies(baseItem).fetch()) {
                childrenHusbandry.add(new HusbandryBean(child));
            }
        }
        LOGGER.traceExit(message);
        return childrenHusbandry;
    }


    /**
     * Unlike the other child getters, a bean without a record gets an empty list here without
     * querying the store. That empty list is cached like a loaded one.
     */
    public ObservableList<PlantNoteBean> getPlantNote() throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("getPlantNote()");
        if (childrenPlantNote == null) {
            childrenPlantNote = FXCollections.observableArrayList();
            if (baseItem != null) {
                for (IPlantNote child : TrugServer.getTrugServer().getTrug().getPlantNoteLister().plantSpecies(baseItem).fetch()) {
                    childrenPlantNote.add(new PlantNoteBean(child));
                }
            }
        }
        LOGGER.traceExit(message);
        return childrenPlantNote;
    }


    /**
     * save() sets this cache back to null, so the first call after a save reads the varieties from
     * the store again.
     */
    public ObservableList<PlantVarietyBean> getPlantVariety() throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("getPlantVariety()");
        if (childrenPlantVariety == null) {
            childrenPlantVariety = FXCollections.observableArrayList();
            for (IPlantVariety child : TrugServer.getTrugServer().getTrug().getPlantVarietyLister().plantSpecies(baseItem).fetch()) {
                childrenPlantVariety.add(new PlantVarietyBean(child));
            }
        }
        LOGGER.traceExit(message);
        return childrenPlantVariety;
    }


    /**
     * Loads products for this species on the first call, then returns the cached list that the
     * record listener updates.
     */
    public ObservableList<ProductBean> getProduct() throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("getProduct()");
        if (childrenProduct == null) {
            childrenProduct = FXCollections.observableArrayList();
            for (IProduct child : TrugServer.getTrugServer().getTrug().getProductLister().plantSpecies(baseItem).fetch()) {
                childrenProduct.add(new ProductBean(child));
            }
        }
        LOGGER.traceExit(message);
        return childrenProduct;
    }


    /**
     * Loads reminders for this species on the first call, then returns the cached list that the
     * record listener updates.
     */
    public ObservableList<ReminderBean> getReminder() throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("getReminder()");
        if (childrenReminder == null) {
            childrenReminder = FXCollections.observableArrayList();
            for (IReminder child : TrugServer.getTrugServer().getTrug().getReminderLister().plantSpecies(baseItem).fetch()) {
                childrenReminder.add(new ReminderBean(child));
            }
        }
        LOGGER.traceExit(message);
        return childrenReminder;
    }


    /**
     * Loads sale items for this species on the first call, then returns the cached list that the
     * record listener updates.
     */
    public ObservableList<SaleItemBean> getSaleItem() throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("getSaleItem()");
        if (childrenSaleItem == null) {
            childrenSaleItem = FXCollections.observableArrayList();
            for (ISaleItem child : TrugServer.getTrugServer().getTrug().getSaleItemLister().plantSpecies(baseItem).fetch()) {
                childrenSaleItem.add(new SaleItemBean(child));
            }
        }
        LOGGER.traceExit(message);
        return childrenSaleItem;
    }


    /**
     * Loads to-do entries for this species on the first call, then returns the cached list that
     * the record listener updates.
     */
    public ObservableList<ToDoListBean> getToDoList() throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("getToDoList()");
        if (childrenToDoList == null) {
            childrenToDoList = FXCollections.observableArrayList();
            for (IToDoList child : TrugServer.getTrugServer().getTrug().getToDoListLister().plantSpecies(baseItem).fetch()) {
                childrenToDoList.add(new ToDoListBean(child));
            }
        }
        LOGGER.traceExit(message);
        return childrenToDoList;
    }


    public ObservableList<ReviewBean> getReview() throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("getReview()");
        LOGGER.traceExit(message);
        // no reviews for a plantSpecies; always an empty list
        return FXCollections.emptyObservableList();
    }


    /**
     * Loads cropping actuals for this species on the first call, then returns the cached list that
     * the record listener updates.
     */
    public ObservableList<CroppingActualBean> getCroppingActual() throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("getCroppingActual()");
        if (childrenCroppingActual == null) {
            childrenCroppingActual = FXCollections.observableArrayList();
            for (ICroppingActual child : TrugServer.getTrugServer().getTrug().getCroppingActualLister().plantSpecies(baseItem).fetch()) {
                childrenCroppingActual.add(new CroppingActualBean(child));
            }
        }
        LOGGER.traceExit(message);
        return childrenCroppingActual;
    }


    /**
     * Delegates to the current comment handler. Because setValues and setDefaults replace that
     * handler, the list returned belongs to the handler in place at call time.
     */
    @Override
    public ObservableList<CommentBean> getComments() {
        EntryMessage message = LOGGER.traceEntry("getComments()");
        return LOGGER.traceExit(message, beanCommentHandler.getComments());
    }


    /**
     * Copies the handler's current text into this bean's own property before returning it, so the
     * value is refreshed only when this method is called.
     */
    @Override
    public ReadOnlyStringProperty commentTextProperty() {
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
        return commentTextProperty;
    }


    /**
     * Null or blank text is ignored. The handler always records the comment. In write-through mode
     * the comment is also saved at once and setValues reloads everything from the saved record,
     * including a new handler. In held-edit mode it waits for saveComments during save().
     */
    @Override
    public void addComment(String comment) throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("addComment({})", comment);
        if (comment == null || comment.isBlank()) {
            return;
        }
        beanCommentHandler.addComment(comment);
        if (explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getPlantSpeciesBuilder(baseItem)
                .addComment(comment).save();
            setValues();
        }
        LOGGER.traceExit(message);
    }


    /**
     * Ignores a null bean, a bean whose parent type is not PLANTSPECIES and blank text. Otherwise
     * it follows the same two paths as the String overload, sending only the comment's text to the
     * builder.
     */
    @Override
    public void addComment(CommentBean comment) throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}",
            comment, (comment == null ? "null" : comment.getComment()));
        if (comment == null) {
            return;
        } else if (comment.getParentType() != getType()) {
            return;
        } else if (comment.getComment() == null || comment.getComment().isBlank()) {
            return;
        }
        beanCommentHandler.addComment(comment);
        if (explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getPlantSpeciesBuilder(baseItem)
                .addComment(comment.getComment()).save();
            setValues();
        }
        // Calling commentTextProperty here also refreshes the copied comment text.
        LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
        LOGGER.traceExit(message);
    }


    @Override
    public void changeCommentText(CommentBean comment, String newText) throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", comment, newText);
        // Blank new text is ignored rather than clearing the comment.
        if (newText == null || newText.isBlank()) {
            return;
        } else if (comment == null) {
            // no existing comment to change, so add a new one
            addComment(newText);
            return;
        } else if (comment.getParentType() != getType()) {
            return;
        }
        // In write-through mode the stored comment is reached through comment.get().get(), so the
        // bean must wrap a stored comment or NoSuchElementException is thrown.
        beanCommentHandler.changeCommentText(comment, newText);
        if (explicitSave) {
            LOGGER.debug("changeCommentText(): explicitSave");
        } else {
            LOGGER.debug("changeCommentText(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getPlantSpeciesBuilder(baseItem)
                .changeComment(comment.get().get(), newText).save();
            setValues();
        }
        LOGGER.traceExit(message);
    }


    @Override
    public void changeCommentDate(CommentBean comment, LocalDate newDate) throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", comment, newDate);
        // A null date or comment, or a comment for another parent type, is ignored. Otherwise the
        // date change is recorded in the handler and, in write-through mode, saved at once.
        if (newDate == null) {
            return;
        } else if (comment == null) {
            return;
        } else if (comment.getParentType() != getType()) {
            return;
        }
        beanCommentHandler.changeCommentDate(comment, newDate);
        if (explicitSave) {
            LOGGER.debug("changeCommentDate(): explicitSave");
        } else {
            LOGGER.debug("changeCommentDate(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getPlantSpeciesBuilder(baseItem)
                .changeComment(comment.get().get(), newDate).save();
            setValues();
        }
        LOGGER.traceExit(message);
    }


    @Override
    public void deleteComment(CommentBean comment) throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("deleteComment(): comment={}", comment);
        // A null comment, or one for another parent type, is ignored. Otherwise the deletion is
        // recorded in the handler and, in write-through mode, saved at once, followed by a reload.
        if (comment == null) {
            return;
        } else if (comment.getParentType() != getType()) {
            return;
        }
        beanCommentHandler.deleteComment(comment);
        if (explicitSave) {
            LOGGER.debug("deleteComment(): explicitSave");
        } else {
            LOGGER.debug("deleteComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getPlantSpeciesBuilder(baseItem)
                .deleteComment(comment.get().get()).save();
            setValues();
        }
        LOGGER.traceExit(message);
    }


    /**
     * Returns the mirrored flag rather than the property. The two agree except for a never-saved
     * bean, where the listener keeps explicitSave true even after the property turns false.
     */
    public boolean isSaveRequired() {
        return explicitSave;
    }


    /**
     * Setting true starts held-edit mode with a new builder. Setting false discards the held edits
     * for a bean with a record, without reloading the properties; cancelEdit does the reload.
     */
    public void setSaveRequired(boolean value) {
        saveRequiredProperty.set(value);
    }


    public BooleanProperty saveRequiredProperty() {
        return saveRequiredProperty;
    }


    /**
     * In write-through mode nothing is pending, so the answer is false. Otherwise it is true when
     * the builder has field changes or the comment handler has comment changes.
     */
    @Override
    public boolean needSave() {
        if (!explicitSave) {
            return false;
        }
        return explicitBuilder.needSave() || beanCommentHandler.needSave();
    }


    /**
     * Write-through mode reports true. In held-edit mode the builder decides, and save() relies on
     * the same check to refuse a save without mandatory values.
     */
    public boolean canSave() {
        if (!explicitSave) {
            return true;
        }
        return explicitBuilder.canSave();
    }


    @Override
    public void save() throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("save()");
        // Nothing is held in write-through mode, so there is nothing to save.
        if (!explicitSave) {
            return;
        }
        // Comments are pushed into the builder first, so that an edit that only touches comments
        // makes needSave true below.
        saveComments();
        // With no pending change the bean stays in held-edit mode and keeps its builder; only the
        // variety cache is cleared.
        if (!explicitBuilder.needSave()) {
            childrenPlantVariety = null;
            return;
        }
        if (!explicitBuilder.canSave()) {
            throw new IllegalStateException("PlantSpeciesBean: cannot save at this time - mandatory values not set");
        }
        // The saved record replaces baseItem; for a new bean this is its first record and gives it
        // a key.
        baseItem = explicitBuilder.save();
        LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", baseItem.getComments());
        // A new bean listens to its base item from its first save on, so its child lists (the
        // varieties of the catalogue tree) follow the children added later.
        if (newItem) {
            declareBaseListeners();
            addBaseListeners();
        }
        // setValues copies the saved values, key and timestamps, clears newItem and sets
        // saveRequired false. Through the constructor's listener, that leaves held-edit mode,
        // because a record now exists.
        setValues();
        // Clearing the cache makes the next getPlantVariety call read the varieties again.
        childrenPlantVariety = null;
        saveRequiredProperty.set(false);
        if (explicitSave) {   // saveRequired was already false, so no change fired above
            explicitSave = false;
            explicitBuilder = null;
        }
        LOGGER.traceExit(message);
    }


    /**
     * Replays the handler's pending comment changes onto explicitBuilder through four callbacks:
     * adding a comment's text, changing a stored comment's text, changing its date and deleting
     * it. Only save() calls it, after checking explicitSave, so explicitBuilder is set.
     */
    private void saveComments() {
        LOGGER.traceEntry("saveComments()");
        beanCommentHandler.saveComments((com) -> {
            explicitBuilder.addComment(com.getComment());
        }, (com) -> {
            explicitBuilder.changeComment(com.get().get(), com.getComment());
        }, (com) -> {
            explicitBuilder.changeComment(com.get().get(), com.getDate());
        }, (com) -> {
            explicitBuilder.deleteComment(com.get().get());
        });
    }


    @Override
    public void delete() throws GNDBException {
        LOGGER.traceEntry("delete()");
        // A bean never saved has nothing stored, so it returns at once.
        if (newItem) {
            return;
        }
        // In held-edit mode the held builder deletes the record and saveRequired is turned off,
        // which drops the builder. Otherwise a fresh builder over the record deletes it. The
        // properties are left as they are; baseItemDeleted resets them when the record reports
        // deletion.
        if (explicitSave) {
            explicitBuilder.delete();
            saveRequiredProperty.set(false);
        } else {
            TrugServer.getTrugServer().getTrug().getPlantSpeciesBuilder(baseItem).delete();
        }
    }


    public void cancelEdit() {
        // Does nothing in write-through mode, where every change is already saved, and for a new
        // bean, which has no stored values to go back to.
        if (!explicitSave) {
            return;
        }
        if (newItem) {
            return;
        }
        // Turning saveRequired off drops the held builder and its edits before the properties are
        // reloaded.
        saveRequiredProperty.set(false);
        // The listeners are off during the reload, so the stored values are not written back.
        removeListeners();
        setValues();
        addListeners();
    }


    /**
     * Sets the text properties to empty, the timestamps to now and the child caches and listeners
     * named here to null. It marks the bean new and gives it a comment handler over the current
     * baseItem. It does not attach or detach property listeners, so callers decide that.
     */
    private void setDefaults() {
        saveRequiredProperty.setValue(false);
        parentCropRotationGroupProperty.setValue(null);
        hasParentCropRotationGroupProperty.set(false);
        commonNameProperty.setValue("");
        latinNameProperty.setValue("");
        descriptionProperty.setValue("");
        utilityProperty.setValue("");
        hardinessProperty.setValue("");
        lifeTypeProperty.setValue("");
        plantTypeProperty.setValue("");
        lastUpdatedProperty.setValue(LocalDateTime.now());
        createdProperty.setValue(LocalDateTime.now());
        childrenAfflictionEvent = null;
        baseItemAfflictionEventChanged = null;
        childrenGroundwork = null;
        baseItemGroundworkChanged = null;
        childrenHusbandry = null;
        baseItemHusbandryChanged = null;
        childrenPlantNote = null;
        baseItemPlantNoteChanged = null;
        childrenPlantVariety = null;
        baseItemPlantVarietyChanged = null;
        childrenProduct = null;
        baseItemProductChanged = null;
        childrenReminder = null;
        baseItemReminderChanged = null;
        childrenSaleItem = null;
        baseItemSaleItemChanged = null;
        childrenToDoList = null;
        baseItemToDoListChanged = null;
        isNewProperty.set(true);
        beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }


    /**
     * Requires a non-null baseItem. It first sets saveRequired false, which leaves held-edit mode
     * for a bean with a record. It then copies each stored value into its property, showing absent
     * optional texts as the empty string. Finally it refreshes the key, marks the bean not new and
     * builds a new comment handler over the record.
     */
    private void setValues() {
        LOGGER.debug("setValues()");
        saveRequiredProperty.setValue(false);
        // The group bean is rebuilt from the record on each reload, and the has-group flag is set
        // to match.
        if (baseItem.getCropRotationGroup().isPresent()) {
            hasParentCropRotationGroupProperty.set(true);
            parentCropRotationGroupProperty.setValue(new CropRotationGroupBean(
                baseItem.getCropRotationGroup().get()));
        } else {
            hasParentCropRotationGroupProperty.set(false);
            parentCropRotationGroupProperty.setValue(null);
        }
        LOGGER.debug("setValues: hasParentCropRotationGroupProperty: {}, parentCropRotationGroupProperty: {}",
            hasParentCropRotationGroupProperty.get(), parentCropRotationGroupProperty.get());
        commonNameProperty.setValue(baseItem.getCommonName());
        latinNameProperty.setValue(baseItem.getLatinName().orElse(""));
        descriptionProperty.setValue(baseItem.getDescription().orElse(""));
        utilityProperty.setValue(baseItem.getUtility().orElse(""));
        hardinessProperty.setValue(baseItem.getHardiness().orElse(""));
        lifeTypeProperty.setValue(baseItem.getLifeType().orElse(""));
        plantTypeProperty.setValue(baseItem.getPlantType().orElse(""));
        lastUpdatedProperty.setValue(baseItem.getLastUpdated());
        createdProperty.setValue(baseItem.getCreated());
        itemKey = baseItem.getKey();
        newItem = false;
        isNewProperty.set(false);
        LOGGER.debug("setvalues(): about to change BeanCommentHandler: {}", baseItem);
        beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }


    /**
     * Attaches the eight write-back listeners held in fields, so that removeListeners can detach
     * exactly the same instances.
     */
    private void addListeners() {
        commonNameProperty.addListener(commonNameListener);
        latinNameProperty.addListener(latinNameListener);
        descriptionProperty.addListener(descriptionListener);
        utilityProperty.addListener(utilityListener);
        hardinessProperty.addListener(hardinessListener);
        lifeTypeProperty.addListener(lifeTypeListener);
        plantTypeProperty.addListener(plantTypeListener);
        parentCropRotationGroupProperty.addListener(cropRotationGroupIdListener);
    }


    private void removeListeners() {
        commonNameProperty.removeListener(commonNameListener);
        latinNameProperty.removeListener(latinNameListener);
        descriptionProperty.removeListener(descriptionListener);
        utilityProperty.removeListener(utilityListener);
        hardinessProperty.removeListener(hardinessListener);
        lifeTypeProperty.removeListener(lifeTypeListener);
        plantTypeProperty.removeListener(plantTypeListener);
        parentCropRotationGroupProperty.removeListener(cropRotationGroupIdListener);
    }


    /**
     * Builds the listeners for the wrapped record without attaching them. They must exist before
     * addBaseListeners registers them under the record's event names.
     */
    private void declareBaseListeners() {
        // On deletion the bean detaches from its own properties and from the record, resets to
        // defaults and drops the record, leaving the property listeners off.
        baseItemDeleted = evt -> {
            removeListeners();
            removeBaseListeners();
            setDefaults();
            baseItem = null;
        };
        // A replacement record is swapped in. Listeners come off the old record, values are
        // reloaded with the property listeners off so nothing is saved back, and both sets are
        // reattached, now on the new record. A null replacement is ignored.
        baseItemReplaced = evt -> {
            if (evt.getNewValue() != null) {
                removeBaseListeners();
                baseItem = ((IPlantSpecies)evt.getNewValue());
                removeListeners();
                setValues();
                addListeners();
                addBaseListeners();
            }
        };
        // Every child listener follows one pattern. An event with a new value adds a bean for it.
        // One with only an old value removes the beans whose record has the same key, along with
        // any bean wrapping no record. A value of the wrong type throws IllegalArgumentException.
        // For example, an old value with key 7 removes each bean whose record has key 7.
        baseItemAfflictionEventChanged = evt -> {
            if (childrenAfflictionEvent == null) {
                return;
            }
            if (evt.getNewValue() != null) {
                if (!(evt.getNewValue() instanceof IAfflictionEvent)) {
                    throw new IllegalArgumentException("baseItemAfflictionEventChanged: newVal wrong type");
                }
                childrenAfflictionEvent.add(new AfflictionEventBean(
                        (IAfflictionEvent)evt.getNewValue()));
            } else if (evt.getOldValue() != null) {
                if (!(evt.getOldValue() instanceof IAfflictionEvent)) {
                    throw new IllegalArgumentException("baseItemAfflictionEventChanged: oldVal wrong type");
                }
                childrenAfflictionEvent.removeIf(bean -> bean.getValue().isEmpty()
                        || bean.getValue().get().getKey()
                                .equals(((IAfflictionEvent)evt.getOldValue()).getKey()));
            }
        };
        baseItemGroundworkChanged = evt -> {
            if (childrenGroundwork == null) {
                return;
            }
            if (evt.getNewValue() != null) {
                if (!(evt.getNewValue() instanceof IGroundwork)) {
                    throw new IllegalArgumentException("baseItemGroundworkChanged: newVal wrong type");
                }
                childrenGroundwork.add(new GroundworkBean(
                        (IGroundwork)evt.getNewValue()));
            } else if (evt.getOldValue() != null) {
                if (!(evt.getOldValue() instanceof IGroundwork)) {
                    throw new IllegalArgumentException("baseItemGroundworkChanged: oldVal wrong type");
                }
                childrenGroundwork.removeIf(bean -> bean.getValue().isEmpty()
                        || bean.getValue().get().getKey()
                                .equals(((IGroundwork)evt.getOldValue()).getKey()));
            }
        };
        baseItemHusbandryChanged = evt -> {
            if (childrenHusbandry == null) {
                return;
            }
            if (evt.getNewValue() != null) {
                if (!(evt.getNewValue() instanceof IHusbandry)) {
                    throw new IllegalArgumentException("baseItemHusbandryChanged: newVal wrong type");
                }
                childrenHusbandry.add(new HusbandryBean(
                        (IHusbandry)evt.getNewValue()));
            } else if (evt.getOldValue() != null) {
                if (!(evt.getOldValue() instanceof IHusbandry)) {
                    throw new IllegalArgumentException("baseItemHusbandryChanged: oldVal wrong type");
                }
                childrenHusbandry.removeIf(bean -> bean.getValue().isEmpty()
                        || bean.getValue().get().getKey()
                                .equals(((IHusbandry)evt.getOldValue()).getKey()));
            }
        };
        baseItemPlantNoteChanged = evt -> {
            if (childrenPlantNote == null) {
                return;
            }
            if (evt.getNewValue() != null) {
                if (!(evt.getNewValue() instanceof IPlantNote)) {
                    throw new IllegalArgumentException("baseItemPlantNoteChanged: newVal wrong type");
                }
                childrenPlantNote.add(new PlantNoteBean(
                        (IPlantNote)evt.getNewValue()));
            } else if (evt.getOldValue() != null) {
                if (!(evt.getOldValue() instanceof IPlantNote)) {
                    throw new IllegalArgumentException("baseItemPlantNoteChanged: oldVal wrong type");
                }
                childrenPlantNote.removeIf(bean -> bean.getValue().isEmpty()
                        || bean.getValue().get().getKey()
                                .equals(((IPlantNote)evt.getOldValue()).getKey()));
            }
        };
        // The variety list also logs each event. Because save() resets its cache to null, events
        // after a save are ignored until the next getPlantVariety call reloads it.
        baseItemPlantVarietyChanged = evt -> {
            LOGGER.debug("baseItemPlantVarietyChanged: childrenPlantVariety: {}", childrenPlantVariety);
            if (childrenPlantVariety == null) {
                return;
            }
            if (evt.getNewValue() != null) {
                LOGGER.debug("add new value: {}", evt.getNewValue());
                if (!(evt.getNewValue() instanceof IPlantVariety)) {
                    throw new IllegalArgumentException("baseItemPlantVarietyChanged: newVal wrong type");
                }
                childrenPlantVariety.add(new PlantVarietyBean(
                        (IPlantVariety)evt.getNewValue()));
            } else if (evt.getOldValue() != null) {
                if (!(evt.getOldValue() instanceof IPlantVariety)) {
                    throw new IllegalArgumentException("baseItemPlantVarietyChanged: oldVal wrong type");
                }
                childrenPlantVariety.removeIf(bean -> bean.getValue().isEmpty()
                        || bean.getValue().get().getKey()
                                .equals(((IPlantVariety)evt.getOldValue()).getKey()));
            }
        };
        baseItemProductChanged = evt -> {
            if (childrenProduct == null) {
                return;
            }
            if (evt.getNewValue() != null) {
                if (!(evt.getNewValue() instanceof IProduct)) {
                    throw new IllegalArgumentException("baseItemProductChanged: newVal wrong type");
                }
                childrenProduct.add(new ProductBean(
                        (IProduct)evt.getNewValue()));
            } else if (evt.getOldValue() != null) {
                if (!(evt.getOldValue() instanceof IProduct)) {
                    throw new IllegalArgumentException("baseItemProductChanged: oldVal wrong type");
                }
                childrenProduct.removeIf(bean -> bean.getValue().isEmpty()
                        || bean.getValue().get().getKey()
                                .equals(((IProduct)evt.getOldValue()).getKey()));
            }
        };
        baseItemReminderChanged = evt -> {
            if (childrenReminder == null) {
                return;
            }
            if (evt.getNewValue() != null) {
                if (!(evt.getNewValue() instanceof IReminder)) {
                    throw new IllegalArgumentException("baseItemReminderChanged: newVal wrong type");
                }
                childrenReminder.add(new ReminderBean(
                        (IReminder)evt.getNewValue()));
            } else if (evt.getOldValue() != null) {
                if (!(evt.getOldValue() instanceof IReminder)) {
                    throw new IllegalArgumentException("baseItemReminderChanged: oldVal wrong type");
                }
                childrenReminder.removeIf(bean -> bean.getValue().isEmpty()
                        || bean.getValue().get().getKey()
                                .equals(((IReminder)evt.getOldValue()).getKey()));
            }
        };
        baseItemSaleItemChanged = evt -> {
            if (childrenSaleItem == null) {
                return;
            }
            if (evt.getNewValue() != null) {
                if (!(evt.getNewValue() instanceof ISaleItem)) {
                    throw new IllegalArgumentException("baseItemSaleItemChanged: newVal wrong type");
                }
                childrenSaleItem.add(new SaleItemBean(
                        (ISaleItem)evt.getNewValue()));
            } else if (evt.getOldValue() != null) {
                if (!(evt.getOldValue() instanceof ISaleItem)) {
                    throw new IllegalArgumentException("baseItemSaleItemChanged: oldVal wrong type");
                }
                childrenSaleItem.removeIf(bean -> bean.getValue().isEmpty()
                        || bean.getValue().get().getKey()
                                .equals(((ISaleItem)evt.getOldValue()).getKey()));
            }
        };
        baseItemToDoListChanged = evt -> {
            if (childrenToDoList == null) {
                return;
            }
            if (evt.getNewValue() != null) {
                if (!(evt.getNewValue() instanceof IToDoList)) {
                    throw new IllegalArgumentException("baseItemToDoListChanged: newVal wrong type");
                }
                childrenToDoList.add(new ToDoListBean(
                        (IToDoList)evt.getNewValue()));
            } else if (evt.getOldValue() != null) {
                if (!(evt.getOldValue() instanceof IToDoList)) {
                    throw new IllegalArgumentException("baseItemToDoListChanged: oldVal wrong type");
                }
                childrenToDoList.removeIf(bean -> bean.getValue().isEmpty()
                        || bean.getValue().get().getKey()
                                .equals(((IToDoList)evt.getOldValue()).getKey()));
            }
        };
        baseItemCroppingActualChanged = evt -> {
            if (childrenCroppingActual == null) {
                return;
            }
            if (evt.getNewValue() != null) {
                if (!(evt.getNewValue() instanceof ICroppingActual)) {
                    throw new IllegalArgumentException("baseItemCroppingActualChanged: newVal wrong type");
                }
                childrenCroppingActual.add(new CroppingActualBean(
                        (ICroppingActual)evt.getNewValue()));
            } else if (evt.getOldValue() != null) {
                if (!(evt.getOldValue() instanceof ICroppingActual)) {
                    throw new IllegalArgumentException("baseItemCroppingActualChanged: oldVal wrong type");
                }
                childrenCroppingActual.removeIf(bean -> bean.getValue().isEmpty()
                        || bean.getValue().get().getKey()
                                .equals(((ICroppingActual)evt.getOldValue()).getKey()));
            }
        };
    }


    /**
     * Registers each listener on the record under its event name. A bean without a record skips
     * this, and save() calls it once a new bean has one.
     */
    private void addBaseListeners() {
        if (baseItem == null) {
            return;
        }
        baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
        baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
        baseItem.addPropertyChangeListener("AfflictionEvent", baseItemAfflictionEventChanged);
        baseItem.addPropertyChangeListener("Groundwork", baseItemGroundworkChanged);
        baseItem.addPropertyChangeListener("Husbandry", baseItemHusbandryChanged);
        baseItem.addPropertyChangeListener("PlantNote", baseItemPlantNoteChanged);
        baseItem.addPropertyChangeListener("PlantVariety", baseItemPlantVarietyChanged);
        baseItem.addPropertyChangeListener("Product", baseItemProductChanged);
        baseItem.addPropertyChangeListener("Reminder", baseItemReminderChanged);
        baseItem.addPropertyChangeListener("SaleItem", baseItemSaleItemChanged);
        baseItem.addPropertyChangeListener("ToDoList", baseItemToDoListChanged);
        baseItem.addPropertyChangeListener("CroppingActual", baseItemCroppingActualChanged);
    }


    /**
     * Must run while baseItem still refers to the record the listeners were added to, which is why
     * the replaced handler calls it before swapping the record.
     */
    private void removeBaseListeners() {
        if (baseItem == null) {
            return;
        }
        baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
        baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
        baseItem.removePropertyChangeListener("AfflictionEvent", baseItemAfflictionEventChanged);
        baseItem.removePropertyChangeListener("Groundwork", baseItemGroundworkChanged);
        baseItem.removePropertyChangeListener("Husbandry", baseItemHusbandryChanged);
        baseItem.removePropertyChangeListener("PlantNote", baseItemPlantNoteChanged);
        baseItem.removePropertyChangeListener("PlantVariety", baseItemPlantVarietyChanged);
        baseItem.removePropertyChangeListener("Product", baseItemProductChanged);
        baseItem.removePropertyChangeListener("Reminder", baseItemReminderChanged);
        baseItem.removePropertyChangeListener("SaleItem", baseItemSaleItemChanged);
        baseItem.removePropertyChangeListener("ToDoList", baseItemToDoListChanged);
        baseItem.removePropertyChangeListener("CroppingActual", baseItemCroppingActualChanged);
    }


    /**
     * Shows the wrapped record, or null for a bean without one.
     */
    @Override
    public String toString() {
        return "PlantSpeciesBean wrapping " + baseItem;
    }

}
