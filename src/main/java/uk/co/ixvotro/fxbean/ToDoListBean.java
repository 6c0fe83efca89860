package uk.co.ixvotro.fxbean;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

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
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IToDoList;
import uk.co.ixvotro.spi.IToDoListBuilder;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

public final class ToDoListBean implements INotebookBean {

	private static final Logger LOGGER = LogManager.getLogger();

	// This represents the base GNDB entry corresponding to this bean
	private IToDoList baseItem = null;
	/**
	 * Stays 0 until a backing item is wrapped or saved; setValues() then copies the real key.
	 */
	private Integer itemKey = 0;
	private boolean newItem = false;

	// Flag to indicate whether we are explicitly saving
	private boolean explicitSave = false;
	// A property to tell outsiders that a save is required
	// the monitored value derives from explicitSave
	private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired", explicitSave);
	
	// Only used if we are explicitSave.
	private IToDoListBuilder explicitBuilder = null;

	// Listeners declared to handle the base ToDoList changing under us (e.g. deletions etc)
	private PropertyChangeListener baseItemDeleted, baseItemReplaced;

	//	==========================
	//	Properties for the IToDoListBuilder
	//	==========================

	// A handle for a PlantSpecies.  calling get() will return the base.
	private final SimpleObjectProperty<PlantSpeciesBean> parentPlantSpeciesProperty = new SimpleObjectProperty<>(this, "plantSpecies", null);
	/**
	 * The listeners are held in fields so that removeListeners() can detach the same instances
	 * that addListeners() attached.
	 */
	private final ChangeListener<PlantSpeciesBean> plantSpeciesIdListener = (observable, oval, nval) -> onPlantSpeciesIdChange(observable, oval, nval);
	// This is a convenience property that just tells us if the property above has a value
	private final ReadOnlyBooleanWrapper hasParentPlantSpeciesProperty = new ReadOnlyBooleanWrapper(this, "hasPlantSpecies", false);
	// A handle for a PlantVariety.
	private final SimpleObjectProperty<PlantVarietyBean> parentPlantVarietyProperty = new SimpleObjectProperty<>(this, "plantVariety", null);
	private final ChangeListener<PlantVarietyBean> plantVarietyIdListener = (observable, oval, nval) -> onPlantVarietyIdChange(observable, oval, nval);
	private final ReadOnlyBooleanWrapper hasParentPlantVarietyProperty = new ReadOnlyBooleanWrapper(this, "hasPlantVariety", false);
	// A handle for a HusbandryClass.
	private final SimpleObjectProperty<HusbandryClassBean> parentHusbandryClassProperty = new SimpleObjectProperty<>(this, "husbandryClass", null);
	private final ChangeListener<HusbandryClassBean> husbandryClassIdListener = (observable, oval, nval) -> onHusbandryClassIdChange(observable, oval, nval);
	private final ReadOnlyBooleanWrapper hasParentHusbandryClassProperty = new ReadOnlyBooleanWrapper(this, "hasHusbandryClass", false);
	// A handle for a GroundworkActivity.
	private final SimpleObjectProperty<GroundworkActivityBean> parentGroundworkActivityProperty = new SimpleObjectProperty<>(this, "groundworkActivity", null);
	private final ChangeListener<GroundworkActivityBean> groundWorkActivityIdListener = (observable, oval, nval) -> onGroundWorkActivityIdChange(observable, oval, nval);
	// This is a convenience property that just tells us if the property above has a value
	private final ReadOnlyBooleanWrapper hasParentGroundworkActivityProperty = new ReadOnlyBooleanWrapper(this, "hasGroundworkActivity", false);
	// A handle for a Husbandry.
	private final SimpleObjectProperty<HusbandryBean> parentHusbandryProperty = new SimpleObjectProperty<>(this, "husbandry", null);
	private final ChangeListener<HusbandryBean> husbandryIdListener = (observable, oval, nval) -> onHusbandryIdChange(observable, oval, nval);
	// This is a convenience property that just tells us if the property above has a value
	private final ReadOnlyBooleanWrapper hasParentHusbandryProperty = new ReadOnlyBooleanWrapper(this, "hasHusbandry", false);
	// A handle for a PurchaseItem
	private final SimpleObjectProperty<PurchaseItemBean> parentPurchaseItemProperty = new SimpleObjectProperty<>(this, "purchaseItem", null);
	private final ChangeListener<PurchaseItemBean> purchaseItemIdListener = (observable, oval, nval) -> onPurchaseItemIdChange(observable, oval, nval);
	// This is a convenience property that just tells us if the property above has a value
	private final ReadOnlyBooleanWrapper hasParentPurchaseItemProperty = new ReadOnlyBooleanWrapper(this, "purchaseItem", false);

	// Lets you edit the description
	// @see the note in descriptionProperty()
	private final SimpleStringProperty descriptionProperty = new SimpleStringProperty(this, "description", "");
	private final ChangeListener<String> descriptionListener = (observable, oval, nval) -> onDescriptionChange(observable, oval, nval);
	// Read only - set by the backing store
	private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty =
		new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());
	// Read only - set by the backing store
	private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty =
		new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());
	
	// Read only - result of calls to builder
	private ReadOnlyBooleanWrapper canDeleteProperty = null;
	
	// Read only - what is the lineage of this bean?
	private final ReadOnlyBooleanWrapper hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
	private final ReadOnlyBooleanWrapper hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant", false);

	// Is this item yet to be created in the db?
	private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);

	// The comments store.  Do not create this in the declarations section.
	// It relies on a populated baseItem, and that is not available until
	// either defaults are set for a new item, or values have been set from 
	// an existing one.
	private BeanCommentHandler<IToDoList> beanCommentHandler;
	// Read-only copy of the most recent comment from the most recent/*youngest date*/ group
	private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(this, "commentText", "");


	/**
	 * Create a new ToDoListBean with default values.
	 */
	public ToDoListBean() {

		// A null base marks a brand-new bean. See the null branch of the main constructor.
		this(null);

	}


	/**
	 * Wrap an existing ToDoList.
	 *
	 * @param baseItem the IToDoList to be wrapped
	 */
	public ToDoListBean(IToDoList baseItem) {

		// Some listeners that are added by default ===========================

		// Listener to handle explicitSave flag.
		final ChangeListener<Boolean> listener = (observable, oval, nval) -> {
			// Turning save-required on creates one builder for the current baseItem. For a new
			// bean that is null, so the builder will create a fresh entry.
			if (nval && !explicitSave) {
				explicitSave = true;
				// Get a builder
				explicitBuilder = TrugServer.getTrugServer().getTrug().getToDoListBuilder(this.baseItem);
			}
			// Turning it off is ignored while there is no baseItem. A new bean therefore stays in
			// explicit-save mode until its first save supplies a base.
			if (!nval && explicitSave) {
				// We can't disable this if we don't have a baseItem to work on
				if (this.baseItem != null) {
					explicitSave = false;
					explicitBuilder = null;
				}
			}
		};
		// This is attached before setDefaults() and setValues() run, so their writes to
		// saveRequiredProperty already switch the mode.
		saveRequiredProperty.addListener(listener);
		// ====================================================================

		if (baseItem == null) {
			newItem = true;
			// Listeners go on before setDefaults(). The defaults match the initial property
			// values, so no change events fire and nothing is written.
			addListeners();
			// i.e. This is a new bean
			setDefaults();
			// We will need to save with default values as soon as we get any changes
			saveRequiredProperty.set(true);
		} else {
			this.baseItem = baseItem;
			// We checked if baseItem is null above
			itemKey = this.baseItem.getKey();
			newItem = false;
			// setValues() must run before addListeners(). Otherwise loading each parent and the
			// description would fire the change handlers and write the same values back through a
			// builder.
			setValues();
			addListeners();
			// The base listeners must be declared before they are added, because
			// addBaseListeners() registers these fields.
			declareBaseListeners();
			addBaseListeners();
		}

	}


	/**
	 * Fetch all ToDoListBeans.
	 *
	 * @return An ObservableList wrapping an <code>ArrayList</code> containing 
	 *         all ToDoListBeans in the database
	 * @throws GNDBException
	 */
	public static ObservableList<ToDoListBean> fetchAll() throws GNDBException {
		LOGGER.traceEntry("fetchAll()");

		// Each fetched item gets its own bean, and each of those beans registers its own listeners
		// on its base item.
		final List<ToDoListBean> outList = TrugServer
			.getTrugServer()
			.getTrug()
			.getToDoListLister()
			.fetch()
			.stream()
			.collect(ArrayList<ToDoListBean>::new,
								(l, i) -> 
									l.add( new ToDoListBean(i)),
								ArrayList::addAll);

		LOGGER.traceExit();
		return FXCollections.observableArrayList(outList);

	}


	// ==========================================================================
	// INotebookBean methods
	// ==========================================================================

	/**
	 * Get an Optional wrapping the base ToDoList.
	 *
	 * @return an Optional wrapping the base ToDoList
	 */
	public Optional<IToDoList> get() {
		return getValue();
	}


	/**
	 * Get an Optional containing the ToDoList
	 * 
	 * @return an Optional containing the value wrapped by this 
	 *         bean or <code>Optional.empty()</code> if there was none
	 */
	public Optional<IToDoList> getValue() {
		return Optional.ofNullable(baseItem);
	}


	/**
	 * Get the type of this entry, NotebookEntryType.TODOLIST
	 * 
	 * @return NotebookEntryType.TODOLIST 
	 */
	@Override
	public NotebookEntryType getType() {
		return NotebookEntryType.TODOLIST;
	}


	/**
	 * Get the key for this IToDoListBean.
	 *
	 * @return the itemKey
	 *
	 */
	@Override
	public Integer getKey() {
		return itemKey;
	}


	/**
	 * Does this bean refer to the same wrapped ToDoList as the bean passed in?
	 *
	 * @param oBean to check this bean against
	 * @return true if the IDs match, false otherwise
	 *
	 */
	@Override
	public boolean sameAs(INotebookBean oBean) {

		// ToDoListBean is of type INotebookBean, not explicitly ToDoListBean
		// so use getType() before casting
		if (oBean == null || oBean.getType() != NotebookEntryType.TODOLIST) {
			return false;
		}

		// Two beans with nothing wrapped are never the same, even both new ones.
		if (((ToDoListBean) oBean).baseItem == null || this.baseItem == null) {
			return false;
		}

		//all good, delegate to baseItem
		return this.baseItem.sameAs(((ToDoListBean) oBean).baseItem);

	}


	/**
	 * Has this bean been written to persistent store?
	 *
	 * @return true if this ToDoListBean has not yet been written to the database.
	 */
	@Override
	public boolean isNew() {
		return isNewProperty().get();
	}


	/**
	 * A read-only property that indicates the state of this bean.
	 *
	 * @return a read-only property that returns true if this bean has not yet 
	 *         been written to the database.
	 */
	@Override
	public ReadOnlyBooleanProperty isNewProperty() {

		if (isNewProperty == null) {
			// This guards against a null field by rebuilding the wrapper from newItem.
			isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
		}

		return isNewProperty.getReadOnlyProperty();

	}


	/**
	 * Can the underlying item be deleted?  This will return true if it is not referenced by any GNDB items.
	 *
	 * @return true if this entry can be deleted
	 * @throws GNDBException 
	 *
	 */
	@Override
	public boolean canDelete() throws GNDBException {
		return canDeleteProperty().get();
	}


	/**
	 * Can the underlying item be deleted?  This will be true if it is not referenced by any GNDB items.
	 *
	 * @return a read-only property that returns true if this entry can be deleted.
	 * @throws GNDBException 
	 *
	 */
	@Override
	public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {

		// The answer is fetched from the builder once and cached. Later references to this item
		// will not change the cached value.
		if (canDeleteProperty == null) {
			// Get the proper answer from the builder
			final boolean canDelete = TrugServer.getTrugServer().getTrug().getToDoListBuilder(baseItem).canDelete(); 

			canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
		}

		return canDeleteProperty.getReadOnlyProperty();

	}


	// ==========================================================================
	// Ancestor/Descendant handling
	// ==========================================================================

	/**
	 * Does this ToDoListBean have any ancestral entries?
	 * 
	 * @return always false
	 * @throws GNDBException if any GNDB operations fail
	 */
	@Override
	public boolean hasAncestor() throws GNDBException {
		// To-do entries take no part in storylines. Both lineage properties stay false, and both
		// trees are always empty.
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


	/**
	 * Is there anything "further along" that should be shown on a Storyline from this bean?
	 * 
	 * @return always false
	 *
	 * @throws GNDBException if any GNDB operations fail.
	 */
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


	// ==========================================================================
	// INotebookBean methods end - IToDoListBean methods
	// ==========================================================================


	/**
	 * Convenience property to get the state of the PlantSpecies property.
	 *
	 * @return the local value hasParentPlantSpeciesProperty
	 *
	 */
	public boolean hasPlantSpecies() {
		return hasPlantSpeciesProperty().getValue();
	}


	/**
	 * A read-only property that is updated when the plantSpecies property is updated.
	 *
	 * @return the local value for hasParentPlantSpeciesProperty as a read-only property
	 *
	 */
	public ReadOnlyBooleanProperty hasPlantSpeciesProperty() {
		return hasParentPlantSpeciesProperty.getReadOnlyProperty();
	}


	/**
	 * Get the value of the PlantSpecies property.  May be null if the property hasPlantSpeciesProperty is false.
	 *
	 * @return the local value of the property plantSpeciesProperty 
	 *
	 */
	public PlantSpeciesBean getPlantSpecies() {
		return plantSpeciesProperty().getValue();
	}


	/**
	 * Set the value of the PlantSpecies property.  
	 * null can be passed to indicate "not set"
	 *
	 * @param value (a PlantSpecies bean)
	 *
	 */
	public void setPlantSpecies(PlantSpeciesBean value) {
		plantSpeciesProperty().setValue(value);
	}


	/**
	 * Set the value of the PlantSpecies property.  
	 * null can be passed to indicate "not set"
	 *
	 * @param value (an IPlantSpecies)
	 *
	 */
	public void setPlantSpecies(IPlantSpecies value) {
		// A non-null argument is wrapped in a new bean; null clears the property.
		plantSpeciesProperty().setValue(value == null ? null : new PlantSpeciesBean(value));
	}


	/**
	 * Get the plantSpecies property value.  May be null.
	 *
	 * @return the plantSpeciesProperty containing a PlantSpeciesBean or null
	 *
	 */
	public ObjectProperty<PlantSpeciesBean> plantSpeciesProperty() {
		return parentPlantSpeciesProperty;
	}

	private void onPlantSpeciesIdChange(ObservableValue<? extends PlantSpeciesBean> obs, PlantSpeciesBean oval, PlantSpeciesBean nval) {

		final EntryMessage m = LOGGER.traceEntry("onPlantSpeciesIdChange(): old={}, new={}", oval, nval);

		// Both are IPlantSpeciesBeans or one or both are null
		if (nval != null && nval.sameAs(oval)) {
			// They're the same, nothing to do
			LOGGER.debug("onPlantSpeciesIdChange(): nval is sameAs old");
			return;
		}

		// nval != oval so update the flag
		hasParentPlantSpeciesProperty.set(nval != null);

		// An unsaved parent bean has nothing to reference, so it only sets the flag and is not
		// passed to a builder.
		if (nval != null && !nval.isNew()) {
			if (explicitSave) {
				LOGGER.debug("onPlantSpeciesIdChange(): explicitSave");
				// nval.get() should not be null becasue we checked nval.isNew() above, but... 
				explicitBuilder.plantSpecies(nval.get().get());
			} else {
				LOGGER.debug("onPlantSpeciesIdChange(): NOT explicitSave");
				final ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					// Immediate mode builds a one-off builder on the current baseItem and saves at
					// once. Failures surface unchecked because a listener cannot throw
					// GNDBException.
					baseItem = trug.getToDoListBuilder(baseItem).plantSpecies(nval.get().get()).save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			} 
		} else if (nval == null) {
			if (explicitSave) {
				explicitBuilder.plantSpecies(null);
			} else {
				LOGGER.debug("onPlantSpeciesIdChange(): NOT explicitSave");
				// remove the parent property
				final ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getToDoListBuilder(baseItem).plantSpecies(null).save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			} 
		}

		LOGGER.traceExit(m);

	}


	/**
	 * Convenience property to get the state of the PlantVariety property.
	 *
	 * @return the local value hasParentPlantVarietyProperty
	 *
	 */
	public boolean hasPlantVariety() {
		return hasPlantVarietyProperty().getValue();
	}


	/**
	 * A read-only property that is updated when the plantVariety property is updated.
	 *
	 * @return the local value for hasParentPlantVarietyProperty as a read-only property
	 *
	 */
	public ReadOnlyBooleanProperty hasPlantVarietyProperty() {
		return hasParentPlantVarietyProperty.getReadOnlyProperty();
	}


	/**
	 * Get the value of the PlantVariety property.  May be null if the property hasPlantVarietyProperty is false.
	 *
	 * @return the local value of the property plantVarietyProperty 
	 *
	 */
	public PlantVarietyBean getPlantVariety() {
		return plantVarietyProperty().getValue();
	}


	/**
	 * Set the value of the PlantVariety property.  
	 * null can be passed to indicate "not set"
	 *
	 * @param value
	 *
	 */
	public void setPlantVariety(PlantVarietyBean value) {
		plantVarietyProperty().setValue(value);
	}


	/**
	 * Set the value of the PlantVariety property.  
	 * null can be passed to indicate "not set"
	 *
	 * @param value
	 *
	 */
	public void setPlantVariety(IPlantVariety value) {
		plantVarietyProperty().setValue(value == null ? null : new PlantVarietyBean(value));
	}


	/**
	 * Get the plantVariety property value.  May be null.
	 *
	 * @return the plantVarietyProperty containing a PlantVarietyBean or null
	 *
	 */
	public ObjectProperty<PlantVarietyBean> plantVarietyProperty() {
		return parentPlantVarietyProperty;
	}

	private void onPlantVarietyIdChange(ObservableValue<? extends PlantVarietyBean> obs, PlantVarietyBean oval, PlantVarietyBean nval) {

		final EntryMessage m = LOGGER.traceEntry("onPlantVarietyIdChange(): old={}, new={}", oval, nval);

		// Both are IPlantVarietyBeans or one or both are null
		if (nval != null && nval.sameAs(oval)) {
			// They're the same, nothing to do
			LOGGER.debug("onPlantVarietyIdChange(): nval is sameAs old");
			return;
		}

		// nval != oval so update the flag
		hasParentPlantVarietyProperty.set(nval != null);

		if (nval != null && !nval.isNew()) {
			if (explicitSave) {
				LOGGER.debug("onPlantVarietyIdChange(): explicitSave");
				// nval.get() should not be null becasue we checked nval.isNew() above, but... 
				explicitBuilder.plantVariety(nval.get().get());
			} else {
				LOGGER.debug("onPlantVarietyIdChange(): NOT explicitSave");
				final ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getToDoListBuilder(baseItem).plantVariety(nval.get().get()).save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			} 
		} else if (nval == null) {
			if (explicitSave) {
				explicitBuilder.plantVariety(null);
			} else {
				LOGGER.debug("onPlantVarietyIdChange(): NOT explicitSave");
				// remove the parent property
				final ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getToDoListBuilder(baseItem).plantVariety(null).save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			} 
		}

		LOGGER.traceExit(m);

	}


	/**
	 * Convenience property to get the state of the HusbandryClass property.
	 *
	 * @return the local value hasParentHusbandryClassProperty
	 *
	 */
	public boolean hasHusbandryClass() {
		return hasHusbandryClassProperty().getValue();
	}


	/**
	 * A read-only property that is updated when the husbandryClass property is updated.
	 *
	 * @return the local value for hasParentHusbandryClassProperty as a read-only property
	 *
	 */
	public ReadOnlyBooleanProperty hasHusbandryClassProperty() {
		return hasParentHusbandryClassProperty.getReadOnlyProperty();
	}


	/**
	 * Get the value of the HusbandryClass property.  May be null if the property hasHusbandryClassProperty is false.
	 *
	 * @return the local value of the property husbandryClassProperty 
	 *
	 */
	public HusbandryClassBean getHusbandryClass() {
		return husbandryClassProperty().getValue();
	}


	/**
	 * Set the value of the HusbandryClass property.  
	 * null can be passed to indicate "not set"
	 *
	 * @param value
	 *
	 */
	public void setHusbandryClass(HusbandryClassBean value) {
		husbandryClassProperty().setValue(value);
	}


	/**
	 * Set the value of the HusbandryClass property.  
	 * null can be passed to indicate "not set"
	 *
	 * @param value
	 *
	 */
	public void setHusbandryClass(IHusbandryClass value) {
		husbandryClassProperty().setValue(value == null ? null : new HusbandryClassBean(value));
	}


	/**
	 * Get the husbandryClass property value.  May be null.
	 *
	 * @return the husbandryClassProperty containing a HusbandryClassBean or null
	 *
	 */
	public ObjectProperty<HusbandryClassBean> husbandryClassProperty() {
		return parentHusbandryClassProperty;
	}

	private void onHusbandryClassIdChange(ObservableValue<? extends HusbandryClassBean> obs, HusbandryClassBean oval, HusbandryClassBean nval) {

		final EntryMessage m = LOGGER.traceEntry("onHusbandryClassIdChange(): old={}, new={}", oval, nval);

		// Both are IHusbandryClassBeans or one or both are null
		if (nval != null && nval.sameAs(oval)) {
			// They're the same, nothing to do
			LOGGER.debug("onHusbandryClassIdChange(): nval is sameAs old");
			return;
		}

		// nval != oval so update the flag
		hasParentHusbandryClassProperty.set(nval != null);

		if (nval != null && !nval.isNew()) {
			if (explicitSave) {
				LOGGER.debug("onHusbandryClassIdChange(): explicitSave");
				// nval.get() should not be null becasue we checked nval.isNew() above, but... 
				explicitBuilder.husbandryClass(nval.get().get());
			} else {
				LOGGER.debug("onHusbandryClassIdChange(): NOT explicitSave");
				final ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getToDoListBuilder(baseItem).husbandryClass(nval.get().get()).save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			} 
		} else if (nval == null) {
			if (explicitSave) {
				explicitBuilder.husbandryClass(null);
			} else {
				LOGGER.debug("onHusbandryClassIdChange(): NOT explicitSave");
				// remove the parent property
				final ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getToDoListBuilder(baseItem).husbandryClass(null).save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			} 
		}

		LOGGER.traceExit(m);

	}


	/**
	 * Convenience property to get the state of the GroundworkActivity property.
	 *
	 * @return the local value hasParentGroundworkActivityProperty
	 *
	 */
	public boolean hasGroundworkActivity() {
		return hasGroundworkActivityProperty().getValue();
	}


	/**
	 * A read-only property that is updated when the groundworkActivity property is updated.
	 *
	 * @return the local value for hasParentGroundworkActivityProperty as a read-only property
	 *
	 */
	public ReadOnlyBooleanProperty hasGroundworkActivityProperty() {
		return hasParentGroundworkActivityProperty.getReadOnlyProperty();
	}


	/**
	 * Get the value of the GroundworkActivity property.  May be null 
	 * if the property hasGroundworkActivityProperty is false.
	 *
	 * @return the local value of the property groundworkActivityProperty 
	 *
	 */
	public GroundworkActivityBean getGroundworkActivity() {
		return groundworkActivityProperty().getValue();
	}


	/**
	 * Set the value of the GroundworkActivity property.  
	 * null can be passed to indicate "not set"
	 *
	 * @param value
	 *
	 */
	public void setGroundworkActivity(GroundworkActivityBean value) {
		groundworkActivityProperty().setValue(value);
	}


	/**
	 * Set the value of the GroundworkActivity property.  
	 * null can be passed to indicate "not set"
	 *
	 * @param value
	 *
	 */
	public void setGroundworkActivity(IGroundworkActivity value) {
		groundworkActivityProperty().setValue(value == null ? null : new GroundworkActivityBean(value));
	}


	/**
	 * Get the groundworkActivity property value.  May be null.
	 *
	 * @return the groundworkActivityProperty containing a GroundworkActivityBean or null
	 *
	 */
	public ObjectProperty<GroundworkActivityBean> groundworkActivityProperty() {
		return parentGroundworkActivityProperty;
	}

	private void onGroundWorkActivityIdChange(ObservableValue<? extends GroundworkActivityBean> obs, GroundworkActivityBean oval, GroundworkActivityBean nval) {

		final EntryMessage m = LOGGER.traceEntry("onGroundWorkActivityIdChange(): old={}, new={}", oval, nval);

		// Both are IGroundWorkActivityBeans or one or both are null
		if (nval != null && nval.sameAs(oval)) {
			// They're the same, nothing to do
			LOGGER.debug("onGroundWorkActivityIdChange(): nval is sameAs old");
			return;
		}

		// nval != oval so update the flag
		hasParentGroundworkActivityProperty.set(nval != null);

		if (nval != null && !nval.isNew()) {
			if (explicitSave) {
				LOGGER.debug("onGroundWorkActivityIdChange(): explicitSave");
				// nval.get() should not be null becasue we checked nval.isNew() above, but... 
				explicitBuilder.groundworkActivity(nval.get().get());
			} else {
				LOGGER.debug("onGroundWorkActivityIdChange(): NOT explicitSave");
				final ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getToDoListBuilder(baseItem).groundworkActivity(nval.get().get()).save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			} 
		} else if (nval == null) {
			if (explicitSave) {
				explicitBuilder.groundworkActivity(null);
			} else {
				LOGGER.debug("onGroundWorkActivityIdChange(): NOT explicitSave");
				// remove the parent property
				final ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getToDoListBuilder(baseItem).groundworkActivity(null).save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			} 
		}

		LOGGER.traceExit(m);

	}


	/**
	 * Convenience property to get the state of the Husbandry property.
	 *
	 * @return the local value hasParentHusbandryProperty
	 *
	 */
	public boolean hasHusbandry() {
		return hasHusbandryProperty().getValue();
	}


	/**
	 * A read-only property that is updated when the husbandry property is updated.
	 *
	 * @return the local value for hasParentHusbandryProperty as a read-only property
	 *
	 */
	public ReadOnlyBooleanProperty hasHusbandryProperty() {
		return hasParentHusbandryProperty.getReadOnlyProperty();
	}


	/**
	 * Get the value of the Husbandry property.  May be null if the property hasHusbandryProperty is false.
	 *
	 * @return the local value of the property husbandryProperty 
	 *
	 */
	public HusbandryBean getHusbandry() {
		return husbandryProperty().getValue();
	}


	/**
	 * Set the value of the Husbandry property.  
	 * null can be passed to indicate "not set"
	 *
	 * @param value
	 *
	 */
	public void setHusbandry(HusbandryBean value) {
		husbandryProperty().setValue(value);
	}


	/**
	 * Set the value of the Husbandry property.  
	 * null can be passed to indicate "not set"
	 *
	 * @param value
	 *
	 */
	public void setHusbandry(IHusbandry value) {
		husbandryProperty().setValue(value == null ? null : new HusbandryBean(value));
	}


	/**
	 * Get the husbandry property value.  May be null.
	 *
	 * @return the husbandryProperty containing a HusbandryBean or null
	 *
	 */
	public ObjectProperty<HusbandryBean> husbandryProperty() {
		return parentHusbandryProperty;
	}

	private void onHusbandryIdChange(ObservableValue<? extends HusbandryBean> obs, HusbandryBean oval, HusbandryBean nval) {

		final EntryMessage m = LOGGER.traceEntry("onHusbandryIdChange(): old={}, new={}", oval, nval);

		// Both are IHusbandryBeans or one or both are null
		if (nval != null && nval.sameAs(oval)) {
			// They're the same, nothing to do
			LOGGER.debug("onHusbandryIdChange(): nval is sameAs old");
			return;
		}

		// nval != oval so update the flag
		hasParentHusbandryProperty.set(nval != null);
		
		// set opposite property to null if this one has been set.  
		if (nval != null) {
			// Husbandry and PurchaseItem are mutually exclusive. Clearing the other property fires
			// its own listener, which writes null for it in the same mode.
			purchaseItemProperty().setValue(null);
		}

		if (nval != null && !nval.isNew()) {
			if (explicitSave) {
				LOGGER.debug("onHusbandryIdChange(): explicitSave");
				// nval.get() should not be null becasue we checked nval.isNew() above, but... 
				explicitBuilder.husbandry(nval.get().get());
			} else {
				LOGGER.debug("onHusbandryIdChange(): NOT explicitSave");
				final ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getToDoListBuilder(baseItem).husbandry(nval.get().get()).save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			} 
		} else if (nval == null) {
			if (explicitSave) {
				explicitBuilder.husbandry(null);
			} else {
				LOGGER.debug("onHusbandryIdChange(): NOT explicitSave");
				// remove the parent property
				final ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getToDoListBuilder(baseItem).husbandry(null).save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			} 
		}

		LOGGER.traceExit(m);

	}


	/**
	 * Convenience property to get the state of the PurchaseItem property.
	 *
	 * @return the local value hasParentPurchaseItemProperty
	 *
	 */
	public boolean hasPurchaseItem() {
		return hasPurchaseItemProperty().getValue();
	}


	/**
	 * A read-only property that is updated when the purchaseItem property is updated.
	 *
	 * @return the local value for hasParentPurchaseItemProperty as a read-only property
	 *
	 */
	public ReadOnlyBooleanProperty hasPurchaseItemProperty() {
		return hasParentPurchaseItemProperty.getReadOnlyProperty();
	}


	/**
	 * Get the value of the PurchaseItem property.  May be null if the property hasPurchaseItemProperty is false.
	 *
	 * @return the local value of the property purchaseItemProperty 
	 *
	 */
	public PurchaseItemBean getPurchaseItem() {
		return purchaseItemProperty().getValue();
	}


	/**
	 * Set the value of the PurchaseItem property.  
	 * null can be passed to indicate "not set"
	 *
	 * @param value
	 *
	 */
	public void setPurchaseItem(PurchaseItemBean value) {
		purchaseItemProperty().setValue(value);
	}


	/**
	 * Set the value of the PurchaseItem property.  
	 * null can be passed to indicate "not set"
	 *
	 * @param value
	 *
	 */
	public void setPurchaseItem(IPurchaseItem value) {
		purchaseItemProperty().setValue(value == null ? null : new PurchaseItemBean(value));
	}


	/**
	 * Get the purchaseItem property value.  May be null.
	 *
	 * @return the purchaseItemProperty containing a PurchaseItemBean or null
	 *
	 */
	public ObjectProperty<PurchaseItemBean> purchaseItemProperty() {
		return parentPurchaseItemProperty;
	}

	private void onPurchaseItemIdChange(ObservableValue<? extends PurchaseItemBean> obs, PurchaseItemBean oval, PurchaseItemBean nval) {

		final EntryMessage m = LOGGER.traceEntry("onPurchaseItemIdChange(): old={}, new={}", oval, nval);

		// Both are IPurchaseItemBeans or one or both are null
		if (nval != null && nval.sameAs(oval)) {
			// They're the same, nothing to do
			LOGGER.debug("onPurchaseItemIdChange(): nval is sameAs old");
			return;
		}

		// nval != oval so update the flag
		hasParentPurchaseItemProperty.set(nval != null);
		
		// set opposite property to null if this one has been set
		if (nval != null) {
			// This mirrors onHusbandryIdChange(): setting a PurchaseItem clears Husbandry through
			// that property's listener.
			husbandryProperty().setValue(null);
		}

		if (nval != null && !nval.isNew()) {
			if (explicitSave) {
				LOGGER.debug("onPurchaseItemIdChange(): explicitSave");
				// nval.get() should not be null becasue we checked nval.isNew() above, but... 
				explicitBuilder.purchaseItem(nval.get().get());
			} else {
				LOGGER.debug("onPurchaseItemIdChange(): NOT explicitSave");
				final ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getToDoListBuilder(baseItem).purchaseItem(nval.get().get()).save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			} 
		} else if (nval == null) {
			if (explicitSave) {
				explicitBuilder.purchaseItem(null);
			} else {
				LOGGER.debug("onPurchaseItemIdChange(): NOT explicitSave");
				// remove the parent property
				final ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getToDoListBuilder(baseItem).purchaseItem(null).save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			} 
		}

		LOGGER.traceExit(m);

	}


	/**
	 * Fetches the String property.
	 *
	 * @return the local value of descriptionProperty
	 * @see {@link #descriptionProperty}
	 * 
	 */
	public String getDescription() {
		return descriptionProperty.get();
	}


	/**
	 * Sets the value of descriptionProperty.
	 *
	 * @param value the value to set the property to
	 * @see {@link #descriptionProperty}
	 * 
	 */
	public void setDescription(String value) {
		descriptionProperty.set(value);
	}


	/**
	 * A read/write property that lets you set the value of the
	 * <code>description</code> property.
	 * 
	 * @return the value of this bean's String descrioptionProperty
	 * 
	 */
	public StringProperty descriptionProperty() {
		return descriptionProperty;
	}

	private void onDescriptionChange(ObservableValue<? extends String> obs, String oval, String nval) {

		final EntryMessage m = LOGGER.traceEntry("onDescriptionChange(): old={}, new={}", oval, nval);

		// Unlike the parent handlers, this has no unchanged check. Each keystroke bound to the
		// property causes a builder call or a save.
		if (explicitSave) {
			LOGGER.debug("onDescriptionChange(): explicitSave");
			explicitBuilder.description(nval);
		} else {
			LOGGER.debug("onDescriptionChange(): NOT explicitSave");
			final ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				// Here baseItem is replaced with the saved copy, so later builders start from the
				// updated description.
				baseItem = trug.getToDoListBuilder(baseItem).description(nval).save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}

		LOGGER.traceExit(m);

	}


	/**
	 * Get the local value of lastUpdated.
	 *
	 * @return the lastUpdated property
	 *
	 */
	public LocalDateTime getLastUpdated() {
		return lastUpdatedProperty().get();
	}


	/**
	 * A read-only property to get the last update time for this item.
	 *
	 * @return the lastUpdatedProperty
	 * 
	 */
	public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {
		return lastUpdatedProperty.getReadOnlyProperty();
	}


	/**
	 * Get the local value of created.
	 *
	 * @return the created value cached from the database when this entry was saved
	 * 
	 */
	public LocalDateTime getCreated() {
		return createdProperty().get();
	}


	/**
	 * A read-only property containing the date/time this entry was created.
	 *
	 * @return the created property
	 *
	 */
	public ReadOnlyObjectProperty<LocalDateTime> createdProperty() {
		return createdProperty.getReadOnlyProperty();
	}


	/**
	 * Carry out the instructions in the ToDoList object.  This will result in the creation of:<br>
	 * <li> A husbandry action (conditional on <code>hasHusbandryClass()</code> returning true)</li>
	 * and/or 
	 * <li> A GroundworkAction (conditional on <code>hasGroundworkActivity()</code> returning true).</li>
	 * <p>
	 * The new entry will inherit the ToDoList's plantSpecies and, if a plantSpecies is set, its plantVariety.
	 * A CommentBean will be created with the ToDoList's description and added to the new 
	 * Husbandry/Groundwork action.
	 * <p>
	 * If <code>Husbandry</code> is set then:<br>
	 * - That will be used as the ancestor for the new action.<br>
	 * - The location will be set to that of the <code>Husbandry</code> action used for ancestor, if it has one.
	 * <p>
	 * If <code>Husbandry</code> is not set, but <code>PurchaseItem</code> is set then:<br>
	 * - That is used as the ancestor for the new action.<br>
	 * .
	 * <p>
	 * After writing the new action(s) and invoking the consumers, if any, this <code>ToDoListBean</code> 
	 * will be deleted.

	 * @param husbandryConsumer A consumer to accept the newly created HusbandryAction
	 * @param groundworkConsumer A consumer to accept the newly created GroundworkAction
	 * @throws GNDBException if any database errors arise
	 */
	public void completeAction(final Consumer<HusbandryBean> husbandryConsumer, 
														 final Consumer<GroundworkBean> groundworkConsumer) throws GNDBException {

		final EntryMessage m = LOGGER.traceEntry("completeAction()");

		// A to-do list may carry a husbandry class, a groundwork activity, both or neither. Each
		// present one yields its own new entry.
		if (hasHusbandryClass()) {
			LOGGER.debug("completeAction(): hasHusbandryClass");
			final HusbandryBean hb = new HusbandryBean();
			hb.setHusbandryClass(getHusbandryClass());
			if (hasPlantSpecies()) {
				LOGGER.debug("completeAction(): hasPlantSpecies");
				hb.setPlantSpecies(getPlantSpecies());
				// A variety is copied only together with its species. A variety set on its own is
				// dropped.
				if (hasPlantVariety()) {
					LOGGER.debug("completeAction(): hasPlantVariety");
					hb.setPlantVariety(getPlantVariety());
				}
			}
			// Husbandry takes priority as the ancestor. PurchaseItem is used only when no
			// Husbandry is set.
			if (hasHusbandry()) {
				final HusbandryBean ancestor = husbandryProperty().get();
				hb.setAncestor(ancestor);
				// Only a husbandry ancestor supplies a location; a purchase item never does.
				if (ancestor.hasLocation()) {
					hb.setLocation(ancestor.getLocation());
				}
			} else if (hasPurchaseItem()) {
				hb.setAncestor(purchaseItemProperty().get());
			}
			// The to-do description becomes the new entry's first comment. It is attached before
			// save() so it is written with the entry.
			new CommentBean(hb).setComment(getDescription());

			// The consumer receives the bean only after it is saved, so it sees a persisted entry
			// with its key.
			hb.save();

			if (husbandryConsumer != null) {
				husbandryConsumer.accept(hb);
			}
		}

		if (hasGroundworkActivity()) {
			LOGGER.debug("completeAction(): hasGroundworkActivity");
			final GroundworkBean gb = new GroundworkBean();
			gb.setGroundworkActivity(getGroundworkActivity());
			if (hasPlantSpecies()) {
				LOGGER.debug("completeAction(): hasPlantSpecies");
				gb.setPlantSpecies(getPlantSpecies());
				if (hasPlantVariety()) {
					LOGGER.debug("completeAction(): hasPlantVariety");
					gb.setPlantVariety(getPlantVariety());
				}
			}
			if (hasHusbandry()) {
				final HusbandryBean ancestor = husbandryProperty().get();
				gb.setAncestor(ancestor);
				if (ancestor.hasLocation()) {
					gb.setLocation(ancestor.getLocation());
				}
			} else if (hasPurchaseItem()) {
				gb.setAncestor(purchaseItemProperty().get());
			}

			LOGGER.debug("before adding comment: {}", getDescription());
			new CommentBean(gb).setComment(getDescription());

			gb.save();

			if (groundworkConsumer != null) {
				groundworkConsumer.accept(gb);
			}
		}

		// This entry is deleted even when neither a husbandry nor a groundwork entry was created.
		// If a save above throws, this step is not reached and the to-do entry remains.
		delete();

		LOGGER.traceExit(m);

	}


	/**
	 * Delay the action by creating a Reminder based on this bean, shown from one week from now.
	 * This ToDoList entry is then deleted.
	 *
	 * @throws GNDBException 
	 */
	public void delayAction() throws GNDBException {

		LOGGER.traceEntry("delayAction()");

		// The reminder is built from this bean's values before the entry is deleted below.
		final ReminderBean rb = new ReminderBean(this);
		// The reminder shows from today plus 7 days, so for example a call made on the 3rd shows
		// on the 10th.
		rb.setShowFrom(LocalDate.now().plusDays(7));
		rb.save();

		delete();

	}


	// =====================================
	// Comment handling
	// =====================================

	/**
	 * Get all the comments.
	 * 
	 * @return An ObservableList containing all the comments as CommentBeans
	 */
	@Override
	public ObservableList<CommentBean> getComments() {

		final EntryMessage m = LOGGER.traceEntry("getComments()");
		return LOGGER.traceExit(m, beanCommentHandler.getComments());

	}


	/**
	 * Returns a property that is updated when the comment text changes.  This
	 * allows you to use this bean rather than experimenting with the history
	 * (CommentBeans) of the comments on a ToDoList.
	 *
	 * @return A read-only string property containing commentText
	 */
	@Override
	public ReadOnlyStringProperty commentTextProperty() {

		// make sure we have the very very very latest.
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
		return commentTextProperty;

	}


	/**
	 * Add a new comment.
	 * 
	 * @param newComment the text of the comment to add.  If null or blank this method 
	 *                   will return having had no effect 
	 * @throws GNDBException if any database operations fail
	 * 
	 */
	@Override
	public void addComment(String newComment) throws GNDBException {

		final EntryMessage m = LOGGER.traceEntry("addComment({})", newComment);

		// Null or blank text is ignored silently and never reaches the handler or the store.
		if (newComment == null || newComment.isBlank()) {
			return;
		}

		beanCommentHandler.addComment(newComment);

		if (explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			// Note that having called addComment() on the bean, this is a 
			// duplicate.  addComment() on the base item will then result in
			// that two identical comments would be written.  That is why we
			// have to reload the bean.
			// We have already updated the GUI (via the bean comment handler's 
			// update) and so once we reload the base object, the bean will
			// update the GUI fields appropriately.
			final ITrug trug = TrugServer.getTrugServer().getTrug();
			// The stored copy is written from the text, not from the handler's bean. setValues()
			// then rebuilds the handler from the saved base, so the handler's pending copy is
			// discarded instead of written twice.
			baseItem = trug.getToDoListBuilder(baseItem).addComment(newComment).save();
			setValues();

		}

		LOGGER.traceExit(m);

	}


	/**
	 * Add a new comment from a CommentBean.
	 * 
	 * @param comment
	 * @throws GNDBException if any database operations fail
	 * 
	 */
	@Override
	public void addComment(CommentBean comment) throws GNDBException {

		final EntryMessage m = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}", comment, comment == null ? "null" : comment.getComment());

		if (comment == null) {
			return;
		}
		// A comment belonging to another entry type is ignored.
		if (comment.getParentType() != getType()) {
			return;
		}
		if (comment.getComment() == null || comment.getComment().isBlank()) {
			return;
		}

		beanCommentHandler.addComment(comment);

		if (explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			// Note that having called addComment() on the bean, this is a 
			// duplicate.  addComment() on the base item will then result in
			// that two identical comments would be written.  That is why we
			// have to reload the bean.
			// We have already updated the GUI (via the bean comment handler's 
			// update) and so once we reload the base object, the bean will
			// update the GUI fields appropriately.
			final ITrug trug = TrugServer.getTrugServer().getTrug();
			baseItem = trug.getToDoListBuilder(baseItem).addComment(comment.getComment()).save();
			setValues();
		}

		// Calling commentTextProperty() here also refreshes the cached text from the new handler.
		LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());

		LOGGER.traceExit(m);

	}


	/**
	 * Change the text associated with a comment.  If the comment is null the new
	 * text will be added as a fresh entry.
	 * 
	 * @param comment the comment to change 
	 * @param newText the new text to assign to the comment.  If null|blank 
	 *                the method will return having had no effect
	 * @throws GNDBException if any database operations fail
	 * 
	 */
	@Override
	public void changeCommentText(CommentBean comment, String newText) throws GNDBException {

		final EntryMessage m = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", comment, newText);

		if (newText == null || newText.isBlank()) {
			return;
		}

		// With no comment to change, the text is added as a new comment and the parent-type check
		// is skipped.
		if (comment == null) {
			// we add a new comment 
			addComment(newText);
			return;
		}

		if (comment.getParentType() != getType()) {
			return;
		}

		beanCommentHandler.changeCommentText(comment, newText);

		if (explicitSave) {
			LOGGER.debug("changeCommentText(): explicitSave");
		} else {
			LOGGER.debug("changeCommentText(): NOT explicitSave");
			// We have already updated the GUI (via the bean comment handler's update) and so
			// we can update the baseItem without re-referencing
			final ITrug trug = TrugServer.getTrugServer().getTrug();
			// The CommentBean must wrap a stored IComment, since its get() result is unwrapped and
			// cast directly.
			baseItem = trug.getToDoListBuilder(baseItem).changeComment(comment.get().get(), newText).save();
			setValues();

		}

		LOGGER.traceExit(m);

	}


	/**
	 * Change the date associated with a comment.
	 * 
	 * @param comment the comment to change.  If null the method will return
	 *                having had no effect
	 * @param newDate the new date to assign to the comment.  If null the method
	 *                will return having had no effect
	 * @throws GNDBException if any database operations fail
	 * 
	 */
	@Override
	public void changeCommentDate(CommentBean comment, LocalDate newDate) throws GNDBException {

		final EntryMessage m = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", comment, newDate);

		if (newDate == null) {
			return;
		}
		if (comment == null) {
			return;
		}
		if (comment.getParentType() != getType()) {
			return;
		}

		beanCommentHandler.changeCommentDate(comment, newDate);

		if (explicitSave) {
			LOGGER.debug("changeCommentDate(): explicitSave");
		} else {
			LOGGER.debug("changeCommentDate(): NOT explicitSave");
			// We have already updated the GUI (via the bean comment handler's update) and so
			// we can update the baseItem without re-referencing
			final ITrug trug = TrugServer.getTrugServer().getTrug();
			baseItem = trug.getToDoListBuilder(baseItem).changeComment(comment.get().get(), newDate).save();
			setValues();

		}

		LOGGER.traceExit(m);

	}


	/**
	 * Deletes the selected comment.
	 * 
	 * @param comment the comment to delete.  If null the method will return
	 *                having not had any effect.
	 * @throws GNDBException if any database operations fail
	 * 
	 */
	@Override
	public void deleteComment(CommentBean comment) throws GNDBException {

		final EntryMessage m = LOGGER.traceEntry("deleteComment(): comment={}", comment);

		if (comment == null) {
			return;
		}
		if (comment.getParentType() != getType()) {
			return;
		}

		beanCommentHandler.deleteComment(comment);

		if (explicitSave) {
			LOGGER.debug("deleteComment(): explicitSave");
		} else {
			LOGGER.debug("deleteComment(): NOT explicitSave");
			// We have already updated the GUI (via the bean comment handler's 
			// update) and so we can update the baseItem without re-referencing
			final ITrug trug = TrugServer.getTrugServer().getTrug();
			baseItem = trug.getToDoListBuilder(baseItem).deleteComment(comment.get().get()).save();
			setValues();

		}

		LOGGER.traceExit(m);

	}


	// =====================================
	// Save/Delete/Cancel handling
	// =====================================

	/**
	 * Returns true if this bean is of explicitSave type.
	 * 
	 * @return true if this bean is of explicitSave type, false otherwise.
	 */
	public boolean isSaveRequired() {
		// This returns the internal mode flag, which can lag the property only while a new bean
		// refuses to leave explicit mode.
		return explicitSave;
	}


	/**
	 * Set this bean to be/not be save-required.  This is a convenience handler
	 * for the GUI.  It can also be used to set the bean to <code>false</code>
	 * if something goes wrong.
	 *
	 * @param required whether or not this bean will require save()ing after
	 *                 update.
	 */
	public void setSaveRequired(boolean required) {
		saveRequiredProperty.set(required);
	}


	/**
	 * Get the SaveRequired property.  Use this to bind the GUI to the state of 
	 * <code>explicitSave</code>
	 * 
	 * @return the BooleanProperty <code>saveRequiredProperty</code>
	 */
	public BooleanProperty saveRequiredProperty() {
		return saveRequiredProperty;
	}


	/**
	 * Does this bean need to be saved?  This checks for builder which could 
	 * have data.
	 * 
	 * @return true if the builder has data and/or the comment handler contains
	 *         any changes, false otherwise.
	 */
	@Override
	public boolean needSave() {

		// We could still have updates if we are not explicitly saving, but
		// they would be directly to the DBMS so we don't have to check the
		// CommentHandler
		if (!explicitSave) {
			// In immediate mode every change has already been written, so nothing is pending.
			return false;
		}

		return explicitBuilder.needSave() ||
		beanCommentHandler.needSave();

	}


	/**
	 * Can this bean be saved?
	 * 
	 * @return true if this bean is not of explicitSave type or the builder can 
	 *         export the item, false otherwise.
	 */
	public boolean canSave() {

		if (!explicitSave) {
			return true;
		}

		// Only explicit mode can be missing mandatory values; immediate writes either succeeded or
		// threw.
		return explicitBuilder.canSave();
	}


	/**
	 * Save the changes made to the bean.
	 * 
	 * @throws GNDBException if any database operations fail
	 * @throws IllegalStateException if this bean is not ready to be saved 
	 *         (not all required (not null) fields have been set)
	 */
	@Override
	public void save() throws GNDBException {

		final EntryMessage m = LOGGER.traceEntry("save()");

		// Outside explicit mode this does nothing, because each change was saved as it happened.
		if (!explicitSave) {
			return;
		}

		// Save the comments first.  If the builder has failed to save or been
		// canceled we won't care about the comments
		saveComments();

		// Note: if a builder has had no data set -> no save
		if (!explicitBuilder.needSave()) {
			// With nothing pending, the method returns without resetting save-required.
			return;
		}
		if (!explicitBuilder.canSave()) {
			throw new IllegalStateException("ToDoListBean: cannot save at this time - mandatory values not set");
		}

		final boolean firstSave = (baseItem == null);
		// Set baseItem to the freshly saved object so everything stays up to date
		baseItem = explicitBuilder.save();

		LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", () -> baseItem.getComments());

		// setValues() clears save-required before reloading the parents. Once a base exists, this
		// leaves explicit mode and drops the builder.
		setValues();
		saveRequiredProperty.set(false);
		if (explicitSave) { // saveRequired was already false, so no change fired above
			explicitSave = false;
			explicitBuilder = null;
		}
		if (firstSave) {
			declareBaseListeners();
			addBaseListeners();
		}

		LOGGER.traceExit(m);

	}

	private void saveComments() {

		// Pass the comment changes collected by the handler to the builder
		LOGGER.traceEntry("saveComments()");

		// The four callbacks correspond to added, text-changed, date-changed and deleted comments,
		// in that order.
		beanCommentHandler.saveComments(bean -> explicitBuilder.addComment(bean.getComment()),
																		bean -> explicitBuilder.changeComment(bean.get().get(), bean.getComment()),
																		bean -> explicitBuilder.changeComment(bean.get().get(), bean.getDate()),
																		bean -> explicitBuilder.deleteComment(bean.get().get()));
	}


	/**
	 * Delete this entry
	 *
	 * @throws GNDBException if any database operations fail
	 */
	@Override
	public void delete() throws GNDBException {

		LOGGER.traceEntry("delete()");

		// A new item has not been written, so there is nothing to delete
		if (newItem) {
			// An unsaved bean has nothing in the store to delete.
			return;
		}

		if (explicitSave) {
			// delete the object using the builder
			explicitBuilder.delete();
			// After a delete, explicit mode is left so no stale builder remains. For a bean with a
			// base, the listener then clears the builder.
			saveRequiredProperty.set(false);
		} else {
			// delete the item using a builder on the base
			TrugServer.getTrugServer().getTrug().getToDoListBuilder(baseItem).delete();
		}

	}


	/**
	 * Cancel any changes that have been made. Comments are dealt with 
	 * separately.
	 */
	public void cancelEdit() {

		// If we are not in explicitSave mode we must have made no changes so
		// there is nothing to cancel (comment changes are automatically handled
		// separately
		if (!explicitSave) {
			return;
		}

		// If the bean has not been saved as yet, we do nothing here.
		if (newItem) {
			// A new bean has no stored values to revert to, so its pending edits are kept.
			return;
		}

		// Set the appropriate flag
		saveRequiredProperty.set(false);
		// Revert the setters to the values in the base object, with the listeners off so the
		// stored values are not written back
		removeListeners();
		setValues();
		addListeners();

	}


	// =====================================
	// Utility methods and things
	// =====================================

	private void setDefaults() {

		// For a new bean this is a no-op, because the listener only acts on true while explicit
		// mode is off.
		saveRequiredProperty.setValue(false);
		// all the parents are set to null by default in the declarations section

		descriptionProperty.setValue("");
		lastUpdatedProperty.setValue(LocalDateTime.now());
		createdProperty.setValue(LocalDateTime.now());
		isNewProperty.set(true);

		// Set up the comment handler now.  Do this is setValues() as well.
		// When we cancel a new bean we'll get here eventually so the relevant
		// values are cleared and the fresh handler is set up.
		beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());

	}


	private void setValues() {

		// This runs first. With a base present it leaves explicit mode before the parent
		// properties are reset.
		saveRequiredProperty.setValue(false);
		// all the parents

		if (baseItem.getPlantSpecies().isPresent()) {
			hasParentPlantSpeciesProperty.set(true);
			parentPlantSpeciesProperty.setValue(new PlantSpeciesBean(baseItem.getPlantSpecies().get()));
		} else {
			hasParentPlantSpeciesProperty.set(false);
			parentPlantSpeciesProperty.setValue(null);
		}
		if (baseItem.getPlantVariety().isPresent()) {
			hasParentPlantVarietyProperty.set(true);
			parentPlantVarietyProperty.setValue(new PlantVarietyBean(baseItem.getPlantVariety().get()));
		} else {
			hasParentPlantVarietyProperty.set(false);
			parentPlantVarietyProperty.setValue(null);
		}
		if (baseItem.getHusbandryClass().isPresent()) {
			hasParentHusbandryClassProperty.set(true);
			parentHusbandryClassProperty.setValue(new HusbandryClassBean(baseItem.getHusbandryClass().get()));
		} else {
			hasParentHusbandryClassProperty.set(false);
			parentHusbandryClassProperty.setValue(null);
		}
		if (baseItem.getGroundworkActivity().isPresent()) {
			hasParentGroundworkActivityProperty.set(true);
			parentGroundworkActivityProperty.setValue(new GroundworkActivityBean(baseItem.getGroundworkActivity().get()));
		} else {
			hasParentGroundworkActivityProperty.set(false);
			parentGroundworkActivityProperty.setValue(null);
		}
		if (baseItem.getHusbandry().isPresent()) {
			hasParentHusbandryProperty.set(true);
			parentHusbandryProperty.setValue(new HusbandryBean(baseItem.getHusbandry().get()));
		} else {
			hasParentHusbandryProperty.set(false);
			parentHusbandryProperty.setValue(null);
		}
		if (baseItem.getPurchaseItem().isPresent()) {
			hasParentPurchaseItemProperty.set(true);
			parentPurchaseItemProperty.setValue(new PurchaseItemBean(baseItem.getPurchaseItem().get()));
		} else {
			hasParentPurchaseItemProperty.set(false);
			parentPurchaseItemProperty.setValue(null);
		}

		LOGGER.debug("setValues: hasHusbandry: {}, hasPurchaseItem: {}", hasHusbandry(), hasPurchaseItem());
		// the String property
		descriptionProperty.setValue(baseItem.getDescription().orElse(""));
		// Set our lastUpdated property (read-only)
		lastUpdatedProperty.setValue(baseItem.getLastUpdated());
		// Set our created property (read-only)
		createdProperty.setValue(baseItem.getCreated());

		// Now we've got a proper bean including from backing store, set 
		// the itemKey.  Set newItem to false, isNew() derives from this
		// Set the boolean wrapper, isNew property derives from this
		itemKey = baseItem.getKey();
		newItem = false;
		isNewProperty.set(false);

		LOGGER.debug("setvalues(): about to change BeanCommentHandler");
		// Set up the comment handler now.  Do this in setDefaults() as well.  
		beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());

	}


	private void addListeners() {

		parentPlantSpeciesProperty.addListener(plantSpeciesIdListener);
		parentPlantVarietyProperty.addListener(plantVarietyIdListener);
		parentHusbandryClassProperty.addListener(husbandryClassIdListener);
		parentGroundworkActivityProperty.addListener(groundWorkActivityIdListener);
		parentHusbandryProperty.addListener(husbandryIdListener);
		parentPurchaseItemProperty.addListener(purchaseItemIdListener);

		descriptionProperty.addListener(descriptionListener);

		// no listener for lastUpdated - this has a getter only

	} // end addListeners()


	private void removeListeners() {

		parentPlantSpeciesProperty.removeListener(plantSpeciesIdListener);
		parentPlantVarietyProperty.removeListener(plantVarietyIdListener);
		parentHusbandryClassProperty.removeListener(husbandryClassIdListener);
		parentGroundworkActivityProperty.removeListener(groundWorkActivityIdListener);
		parentHusbandryProperty.removeListener(husbandryIdListener);
		parentPurchaseItemProperty.removeListener(purchaseItemIdListener);

		descriptionProperty.removeListener(descriptionListener);

	} // end removeListeners


	private void declareBaseListeners() {

		// The deleted-item handler detaches everything before resetting to defaults, so the resets
		// are not written back. It clears baseItem last, so setDefaults() still sees the old base.
		baseItemDeleted = event -> {
			// Nothing will be found if we try and fetch, remove all
			// our listeners and set the values back to defaults
			removeListeners();
			removeBaseListeners();
			// All the properties and listeners have been removed ready for replacement
			setDefaults();
			// isNew must be true as we have no baseItem to check equals on
			baseItem = null;
		};
		baseItemReplaced = event -> {
			// We only have to fetch the new base item and set our values
			if (event.getNewValue() != null) {
				// The listeners move from the old base to the new one, so events from the stale
				// object are no longer received.
				removeBaseListeners();
				baseItem = (IToDoList) event.getNewValue();
				removeListeners();
				setValues();
				addListeners();
				addBaseListeners();
			}
		};

	} // end declareBaseListeners


	private void addBaseListeners() {

		// A new bean has no base to observe yet.
		if (baseItem == null) {
			return;
		}

		baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
		baseItem.addPropertyChangeListener("replaced", baseItemReplaced);

	} // end addBaseListeners()


	private void removeBaseListeners() {

		if (baseItem == null) {
			return;
		}

		baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
		baseItem.removePropertyChangeListener("replaced", baseItemReplaced);

	} // end removeBaseListeners()


	@Override
	public String toString() {
		return "ToDoListBean wrapping " + baseItem;
	}

}
