package uk.co.ixvotro.fxbean;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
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
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IReminder;
import uk.co.ixvotro.spi.IReminderBuilder;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.ReminderIntervalType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * JavaFx Bean to encapsulate a {@link IReminder} record.
 *
 */
public final class ReminderBean implements INotebookBean {
	private final static Logger LOGGER = LogManager.getLogger();

	// the TRUG Business-level 'IReminder' object
	private IReminder baseItem = null;
	private Integer itemKey = 0;
	private boolean newItem = false;
	private boolean explicitSave = false;
	private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired", explicitSave);
	private final ChangeListener<Boolean> saveRequiredListener;
	private IReminderBuilder explicitBuilder = null;
	private PropertyChangeListener baseItemDeleted;
	private PropertyChangeListener baseItemReplaced;

	private final SimpleObjectProperty<PlantSpeciesBean> parentPlantSpeciesProperty = new SimpleObjectProperty<>(this, "plantSpecies", null);
	private final ChangeListener<PlantSpeciesBean> plantSpeciesIdListener = (val, oval, nval) -> onPlantSpeciesIdChange(val, oval, nval);
	private final ReadOnlyBooleanWrapper hasParentPlantSpeciesProperty = new ReadOnlyBooleanWrapper(this, "hasPlantSpecies", false);

	private final SimpleObjectProperty<PlantVarietyBean> parentPlantVarietyProperty = new SimpleObjectProperty<>(this, "plantVariety", null);
	private final ChangeListener<PlantVarietyBean> plantVarietyIdListener = (val, oval, nval) -> onPlantVarietyIdChange(val, oval, nval);
	private final ReadOnlyBooleanWrapper hasParentPlantVarietyProperty = new ReadOnlyBooleanWrapper(this, "hasPlantVariety", false);

	private final SimpleObjectProperty<HusbandryClassBean> parentHusbandryClassProperty = new SimpleObjectProperty<>(this, "husbandryClass", null);
	private final ChangeListener<HusbandryClassBean> husbandryClassIdListener = (val, oval, nval) -> onHusbandryClassIdChange(val, oval, nval);
	private final ReadOnlyBooleanWrapper hasParentHusbandryClassProperty = new ReadOnlyBooleanWrapper(this, "hasHusbandryClass", false);

	private final SimpleObjectProperty<GroundworkActivityBean> parentGroundworkActivityProperty = new SimpleObjectProperty<>(this, "groundworkActivity", null);
	private final ChangeListener<GroundworkActivityBean> groundWorkActivityIdListener = (val, oval, nval) -> onGroundWorkActivityIdChange(val, oval, nval);
	private final ReadOnlyBooleanWrapper hasParentGroundworkActivityProperty = new ReadOnlyBooleanWrapper(this, "hasGroundworkActivity", false);

	private final SimpleObjectProperty<HusbandryBean> parentHusbandryProperty = new SimpleObjectProperty<>(this, "husbandry", null);
	private final ChangeListener<HusbandryBean> husbandryIdListener = (val, oval, nval) -> onHusbandryIdChange(val, oval, nval);
	private final ReadOnlyBooleanWrapper hasParentHusbandryProperty = new ReadOnlyBooleanWrapper(this, "hasHusbandry", false);

	private final SimpleObjectProperty<PurchaseItemBean> parentPurchaseItemProperty = new SimpleObjectProperty<>(this, "purchaseItem", null);
	private final ChangeListener<PurchaseItemBean> purchaseItemIdListener = (val, oval, nval) -> onPurchaseItemIdChange(val, oval, nval);
	private final ReadOnlyBooleanWrapper hasParentPurchaseItemProperty = new ReadOnlyBooleanWrapper(this, "purchaseItem", false);

	private final SimpleObjectProperty<LocalDate> showFromProperty = new SimpleObjectProperty<>(this, "showFrom", LocalDate.now());
	private final ChangeListener<LocalDate> showFromListener = (val, oval, nval) -> onShowFromChange(val, oval, nval);

	private final SimpleBooleanProperty singleShotProperty = new SimpleBooleanProperty(this, "singleShot", true);
	private final ChangeListener<Boolean> singleShotListener = (val, oval, nval) -> onSingleShotChange(val, oval, nval);

	private final SimpleObjectProperty<ReminderIntervalType> repeatIntervalProperty = new SimpleObjectProperty<ReminderIntervalType>(this, "repeatInterval", null);
	private final ChangeListener<ReminderIntervalType> repeatIntervalListener = (val, oval, nval) -> onRepeatIntervalChange(val, oval, nval);

	private final SimpleIntegerProperty repeatQuantifierProperty = new SimpleIntegerProperty(this, "repeatQuantifier", 0);
	private final ChangeListener<Number> repeatQuantifierListener = (val, oval, nval) -> onRepeatQuantifierChange(val, oval, nval);

	private final SimpleObjectProperty<LocalDate> repeatUntilProperty = new SimpleObjectProperty<>(this, "repeatUntil", LocalDate.now());
	private final ChangeListener<LocalDate> repeatUntilListener = (val, oval, nval) -> onRepeatUntilChange(val, oval, nval);

	private final SimpleStringProperty descriptionProperty = new SimpleStringProperty(this, "description", "");
	private final ChangeListener<String> descriptionListener = (val, oval, nval) -> onDescriptionChange(val, oval, nval);

	private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now()); 
	private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now()); 

	private ReadOnlyBooleanWrapper canDeleteProperty = null;
	private final ReadOnlyBooleanWrapper hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
	private final ReadOnlyBooleanWrapper hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant", false);
	private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);

	private BeanCommentHandler<IReminder> beanCommentHandler;
	private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(this, "commentText", "");

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	/**
	 * Construct a new ReminderBean for a new reminder.
	 */
	public ReminderBean() {
		this((IReminder)null);
	}

	/**
	 * Construct a new ReminderBean for an existing reminder
	 * @param baseItem the reminder to encapsulate
	 */
	public ReminderBean(IReminder baseItem) {
		// Moving saveRequired to true switches the bean into buffered mode: later property changes
		// go to explicitBuilder instead of being saved at once. The builder is created only on the
		// first false-to-true change, so edits already buffered are kept.
		saveRequiredListener = (val, oldVal, newVal) -> {
			if(newVal == true) {
				if(!explicitSave) {
					explicitSave = true;
					explicitBuilder = TrugServer.getTrugServer().getTrug().getReminderBuilder(this.baseItem);
				}
			}
			// Buffered mode is left only when a persisted baseItem exists. For a new item the flag
			// and builder stay set even when saveRequired goes false, so the edits can still be
			// saved later.
			if(newVal == false) {
				if(explicitSave) {
					if(this.baseItem != null) {
						explicitSave = false;
						explicitBuilder = null;
					}
				}
			}
		};

		saveRequiredProperty.addListener(saveRequiredListener);

		// A new reminder has its listeners added before setDefaults runs, so each default value
		// passes through the change listeners. saveRequired is set true afterwards, because
		// setDefaults itself resets it to false.
		if(baseItem == null) {
			newItem = true;
			addListeners();
			setDefaults();
			saveRequiredProperty.set(true);
			return;
		}

		// Here setValues runs before addListeners, so loading values from baseItem does not
		// trigger listener saves back to the store.
		this.baseItem = baseItem;
		itemKey = this.baseItem.getKey();
		newItem = false;
		setValues();
		addListeners();
		declareBaseListeners();
		addBaseListeners();
	}

	/**
	 * Construct a new ReminderBean for a new reminder, pre-set from a ToDoListBean.
	 * @param bean the to-do item supplying the initial values
	 */
	public ReminderBean(ToDoListBean bean) {
		// This listener matches the one in the IReminder constructor. Here baseItem is always null
		// when it first fires, so the builder it obtains is for a new reminder.
		saveRequiredListener = (val, oldVal, newVal) -> {
			if(newVal == true) {
				if(!explicitSave) {
					explicitSave = true;
					explicitBuilder = TrugServer.getTrugServer().getTrug().getReminderBuilder(baseItem);
				}
			}
			if(newVal == false) {
				if(explicitSave) {
					if(this.baseItem != null) {
						explicitSave = false;
						explicitBuilder = null;
					}
				}
			}
		};

		saveRequiredProperty.addListener(saveRequiredListener);

		if(bean == null) {
			newItem = true;
			addListeners();
			setDefaults();
			saveRequiredProperty.set(true);
			return;
		}

		// saveRequired is set true before the listeners and the field values. The values copied
		// from the to-do item below therefore reach explicitBuilder and are not saved straight
		// away.
		newItem = true;
		saveRequiredProperty.set(true);
		addListeners();
		declareBaseListeners();
		// baseItem is still null at this point, so addBaseListeners returns without registering
		// anything.
		addBaseListeners(); // should not be applicable for a new item

		// Set all values - everything is pre-set for a new one with relevant values from the ToDoItem
		if(bean.hasPlantSpecies()) {
			this.hasParentPlantSpeciesProperty.set(true);
			this.parentPlantSpeciesProperty.setValue(bean.getPlantSpecies());
		} else {
			this.hasParentPlantSpeciesProperty.set(false);
			this.parentPlantSpeciesProperty.setValue(null);
		}
		if(bean.hasPlantVariety()) {
			this.hasParentPlantVarietyProperty.set(true);
			this.parentPlantVarietyProperty.setValue(bean.getPlantVariety());
		} else {
			this.hasParentPlantVarietyProperty.set(false);
			this.parentPlantVarietyProperty.setValue(null);
		}
		if(bean.hasHusbandryClass()) {
			this.hasParentHusbandryClassProperty.set(true);
			this.parentHusbandryClassProperty.setValue(bean.getHusbandryClass());
		} else {
			this.hasParentHusbandryClassProperty.set(false);
			this.parentHusbandryClassProperty.setValue(null);
		}
		if(bean.hasGroundworkActivity()) {
			this.hasParentGroundworkActivityProperty.set(true);
			this.parentGroundworkActivityProperty.setValue(bean.getGroundworkActivity());
		} else {
			this.hasParentGroundworkActivityProperty.set(false);
			this.parentGroundworkActivityProperty.setValue(null);
		}

		// No Husbandry or PurchaseItem to set
		this.showFromProperty.setValue(LocalDate.now());
		this.singleShotProperty.setValue(true);
		// The repeat interval comes from fromString(""), the same mapping setValues uses for a
		// reminder that has no stored interval.
		this.repeatIntervalProperty.setValue(ReminderIntervalType.fromString(""));
		this.repeatQuantifierProperty.setValue(0);
		this.repeatUntilProperty.setValue(null);
		this.descriptionProperty.setValue(bean.getDescription());
		this.lastUpdatedProperty.setValue(LocalDateTime.now());
		this.createdProperty.setValue(LocalDateTime.now());
		isNewProperty.set(true);

		LOGGER.debug("setvalues(): about to change BeanCommentHandler");
		// The comment handler is built with a null baseItem, so the reminder starts with no
		// comments.
		this.beanCommentHandler = new BeanCommentHandler<>(this, this.baseItem);
	}

	/**
	 * Fetch (a list of) all reminders.
	 * 
	 * @return an ObservableList of ReminderBean objects, potentially empty.
	 */
	public static ObservableList<ReminderBean> fetchAll() throws GNDBException {
		LOGGER.traceEntry("fetchAll()");

		// Each stored reminder is wrapped in its own ReminderBean, and each of those starts in
		// immediate-save mode.
		List<ReminderBean> reminders = TrugServer.getTrugServer().getTrug().getReminderLister().fetch()
				.stream()
				.collect(ArrayList<ReminderBean>::new, (reminderList, element) -> reminderList.add(new ReminderBean(element)), ArrayList<ReminderBean>::addAll);

		LOGGER.traceExit();
		return FXCollections.observableArrayList(reminders);
	}

	///////////////////////////////////////////////////////////////////////////
	// Common Methods
	/**
	 * Method to retrieve the underlying TRUG object
	 *  
	 * @return Optional<IReminder> the encapsulated 'baseItem' reminder if present
	 */
	public Optional<IReminder> get() {
		return this.getValue();
	}

	/**
	 * Method to retrieve the underlying TRUG object
	 *  
	 * @return Optional<IReminder> the encapsulated 'baseItem' reminder if present
	 */
	public Optional<IReminder> getValue() {
		return Optional.ofNullable(baseItem);
	}

	@Override
	public NotebookEntryType getType() {
		return NotebookEntryType.REMINDER;
	}

	@Override
	public Integer getKey() {
		return itemKey;
	}

	@Override
	public boolean sameAs(INotebookBean bean) {
		if(bean == null || bean.getType() != NotebookEntryType.REMINDER) {
			return false;
		}
		// Two unsaved beans never compare as the same, even if they are the same object, because
		// there is no stored item to compare.
		if(((ReminderBean)bean).baseItem == null || this.baseItem == null) {
			return false;
		}
		return baseItem.sameAs(((ReminderBean)bean).baseItem);
	}

	@Override
	public boolean isNew() {
		return isNewProperty().get();
	}

	@Override
	public ReadOnlyBooleanProperty isNewProperty() {
		// isNewProperty is given a value when the field is declared, so this lazy branch only acts
		// if the field is later set to null.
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
		// The canDelete result is fetched from the store the first time it is asked for, then
		// cached. Later changes to the stored data do not update it.
		if(canDeleteProperty == null) {
			boolean canDelete = TrugServer.getTrugServer().getTrug().getReminderBuilder(baseItem).canDelete();
			canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
		}
		return canDeleteProperty.getReadOnlyProperty();
	}

	/**
	 * Is/has an ancestor (parent).
	 * 
	 * @return always false, a Reminder has no ancestor.
	 */
	@Override
	public boolean hasAncestor() {
		return false;
	}

	/**
	 * Is/has an ancestor (parent) property.
	 * 
	 * @return the hasAncestor property.
	 */
	@Override
	public ReadOnlyBooleanProperty hasAncestorProperty() {
		return hasAncestorProperty.getReadOnlyProperty();
	}

	/**
	 * Has ancestor (parent)(s).
	 * 
	 * @return an empty tree.
	 */
	@Override
	public StoryLineTree<? extends INotebookBean> getAncestors() {
		return StoryLineTree.emptyTree();
	}

	/**
	 * Is/has a descendant (child).
	 * 
	 * @return always false, a Reminder has no descendant.
	 */
	@Override
	public boolean hasDescendant() {
		return false;
	}

	/**
	 * Is/has a descendant (child) property.
	 * 
	 * @return the hasDescendant property.
	 */
	@Override
	public ReadOnlyBooleanProperty hasDescendantProperty() {
		return hasDescendantProperty.getReadOnlyProperty();
	}

	/**
	 * Has descendant (children).
	 * 
	 * @return an empty tree.
	 */
	@Override
	public StoryLineTree<? extends INotebookBean> getDescendants() {
		return StoryLineTree.emptyTree();
	}

	///////////////////////////////////////////////////////////////////////////
	// plantSpecies
	/**
	 * Method to determine if the Reminder has a parent PlantSpecies
	 *  
	 * @return true if the parent PlantSpecies exists.
	 */
	public boolean hasPlantSpecies() {
		// The has-parent flag is updated separately from the parent property, in the listeners and
		// in setValues, not derived from it. The two can only drift apart if something sets one
		// without the other.
		return hasPlantSpeciesProperty().getValue();
	}

	/**
	 * Method to retrieve the hasPlantSpecies property
	 *  
	 * @return the hasPlantSpecies property
	 */
	public ReadOnlyBooleanProperty hasPlantSpeciesProperty() {
		return hasParentPlantSpeciesProperty.getReadOnlyProperty();
	}

	/**
	 * Method to retrieve the underlying TRUG object
	 *  
	 * @return the encapsulated 'baseItem' PlantSpecies as a bean.
	 */
	public PlantSpeciesBean getPlantSpecies() {
		return plantSpeciesProperty().getValue();
	}

	/**
	 * Method to reset the underlying TRUG object
	 * 
	 * @param bean the PlantSpecies to set as the parent of the Reminder
	 */
	public void setPlantSpecies(PlantSpeciesBean bean) {
		plantSpeciesProperty().setValue(bean);
	}

	/**
	 * Method to reset the underlying TRUG object
	 * 
	 * @param species the PlantSpecies to set as the parent of the Reminder
	 */
	public void setPlantSpecies(IPlantSpecies species) {
		// Every call wraps the species in a new bean. If it is the same record as the current one,
		// the listener's sameAs check means nothing is written.
		plantSpeciesProperty().setValue(new PlantSpeciesBean(species));
	}

	/**
	 * Method to retrieve the PlantSpecies property from the underlying baseItem
	 * parent. If such a parent does not exist, the property will be 'null'
	 * but it will still be observable as it is a property of this Bean rather
	 * than the encapsulated IReminder.
	 * 
	 * @return the parent PlantSpecies.
	 */
	public ObjectProperty<PlantSpeciesBean> plantSpeciesProperty() {
		return parentPlantSpeciesProperty;
	}

	/**
	 * Listener for property to determine change in PlantSpecies
	 * link.
	 * 
	 * @param val the original property
	 * @param oldBean the previous value as bean
	 * @param newBean the new value as bean
	 */
	private void onPlantSpeciesIdChange(ObservableValue<? extends PlantSpeciesBean> val, PlantSpeciesBean oldBean, PlantSpeciesBean newBean) {
		// The listener applies the change to the store. In buffered mode it records it in
		// explicitBuilder; otherwise it saves at once through a fresh builder. A parent bean that
		// is new and not yet saved is flagged as present but is never passed to the builder.
		EntryMessage message = LOGGER.traceEntry("onPlantSpeciesIdChange(): old={}, new={}", oldBean, newBean);

		// sameAs is only called when newBean is non-null, so a change to null always falls through
		// and clears the link.
		if(newBean != null && newBean.sameAs(oldBean)) {
			// no change, just exit
			LOGGER.debug("onPlantSpeciesIdChange(): nval is sameAs old");
			return;
		}
		this.hasParentPlantSpeciesProperty.set(newBean != null);

		if(newBean != null && !newBean.isNew()) {
			if(explicitSave) {
				LOGGER.debug("onPlantSpeciesIdChange(): explicitSave");
				// newBean.get() is only reached when newBean is not new, so the record it wraps is
				// expected to be there.
				explicitBuilder.plantSpecies(newBean.get().get());
			} else {
				LOGGER.debug("onPlantSpeciesIdChange(): NOT explicitSave");
				 ITrug trug = TrugServer.getTrugServer().getTrug();
				 try {
					this.baseItem = trug.getReminderBuilder(baseItem)
					 	.plantSpecies(newBean.get().get())
					    .save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		} else if(newBean == null) { 
			if(explicitSave) {
				explicitBuilder.plantSpecies(null);
			} else {
				LOGGER.debug("onPlantSpeciesIdChange(): NOT explicitSave");
				 ITrug trug = TrugServer.getTrugServer().getTrug();
				 try {
					this.baseItem = trug.getReminderBuilder(baseItem)
					 	.plantSpecies(null)
					    .save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		}

		LOGGER.traceExit(message);
	}

	///////////////////////////////////////////////////////////////////////////
	// plantVariety
	/**
	 * Method to determine if the Reminder has a parent PlantVariety
	 *  
	 * @return true if the parent PlantVariety exists.
	 */
	public boolean hasPlantVariety() {
		return hasPlantVarietyProperty().getValue();
	}

	/**
	 * Method to retrieve the hasPlantVariety property
	 *  
	 * @return the hasPlantVariety property
	 */
	public ReadOnlyBooleanProperty hasPlantVarietyProperty() {
		return hasParentPlantVarietyProperty.getReadOnlyProperty();
	}

	/**
	 * Method to retrieve the underlying TRUG object
	 *  
	 * @return the encapsulated 'baseItem' PlantVariety as a bean.
	 */
	public PlantVarietyBean getPlantVariety() {
		return plantVarietyProperty().getValue();
	}

	/**
	 * Method to reset the underlying TRUG object
	 * 
	 * @param bean the PlantVariety to set as the parent of the Reminder
	 */
	public void setPlantVariety(PlantVarietyBean bean) {
		plantVarietyProperty().setValue(bean);
	}

	/**
	 * Method to reset the underlying TRUG object
	 * 
	 * @param variety the PlantVariety to set as the parent of the Reminder
	 */
	public void setPlantVariety(IPlantVariety variety) {
		plantVarietyProperty().setValue(new PlantVarietyBean(variety));
	}

	/**
	 * Method to retrieve the PlantVariety property from the underlying baseItem
	 * parent. If such a parent does not exist, the property will be 'null'
	 * but it will still be observable as it is a property of this Bean rather
	 * than the encapsulated IReminder.
	 * 
	 * @return the parent PlantVariety.
	 */
	public ObjectProperty<PlantVarietyBean> plantVarietyProperty() {
		return parentPlantVarietyProperty;
	}

	/**
	 * Listener for property to determine change in PlantVariety
	 * link.
	 * 
	 * @param val the original property
	 * @param oldBean the previous value as bean
	 * @param newBean the new value as bean
	 */
	private void onPlantVarietyIdChange(ObservableValue<? extends PlantVarietyBean> val, PlantVarietyBean oldBean, PlantVarietyBean newBean) {
		EntryMessage message = LOGGER.traceEntry("onPlantVarietyIdChange(): old={}, new={}", oldBean, newBean);

		// A change to null skips this check and clears the variety link, in the same way as the
		// species listener.
		if(newBean != null && newBean.sameAs(oldBean)) {
			// no change, just exit
			LOGGER.debug("onPlantVarietyIdChange(): nval is sameAs old");
			return;
		}
		this.hasParentPlantVarietyProperty.set(newBean != null);

		if(newBean != null && !newBean.isNew()) {
			if(explicitSave) {
				LOGGER.debug("onPlantVarietyIdChange(): explicitSave");
				explicitBuilder.plantVariety(newBean.get().get());
			} else {
				LOGGER.debug("onPlantVarietyIdChange(): NOT explicitSave");
				 ITrug trug = TrugServer.getTrugServer().getTrug();
				 try {
					this.baseItem = trug.getReminderBuilder(baseItem)
					 	.plantVariety(newBean.get().get())
					    .save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		} else if(newBean == null) { 
			if(explicitSave) {
				explicitBuilder.plantVariety(null);
			} else {
				LOGGER.debug("onPlantVarietyIdChange(): NOT explicitSave");
				 ITrug trug = TrugServer.getTrugServer().getTrug();
				 try {
					this.baseItem = trug.getReminderBuilder(baseItem)
					 	.plantVariety(null)
					    .save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		}

		LOGGER.traceExit(message);
	}

	///////////////////////////////////////////////////////////////////////////
	// husbandryClass
	/**
	 * Method to determine if the Reminder has a parent HusbandryClass
	 *  
	 * @return true if the parent HusbandryClass exists.
	 */
	public boolean hasHusbandryClass() {
		return hasHusbandryClassProperty().getValue();
	}

	/**
	 * Method to retrieve the hasHusbandryClass property
	 *  
	 * @return the hasHusbandryClass property
	 */
	public ReadOnlyBooleanProperty hasHusbandryClassProperty() {
		return hasParentHusbandryClassProperty.getReadOnlyProperty();
	}

	/**
	 * Method to retrieve the underlying TRUG object
	 *  
	 * @return the encapsulated 'baseItem' HusbandryClass as a bean.
	 */
	public HusbandryClassBean getHusbandryClass() {
		return husbandryClassProperty().getValue();
	}

	/**
	 * Method to reset the underlying TRUG object
	 * 
	 * @param bean the HusbandryClass to set as the parent
	 */
	public void setHusbandryClass(HusbandryClassBean bean) {
		husbandryClassProperty().setValue(bean);
	}

	/**
	 * Method to reset the underlying TRUG object
	 * 
	 * @param husbandryClass the HusbandryClass to set as the parent
	 */
	public void setHusbandryClass(IHusbandryClass husbandryClass) {
		husbandryClassProperty().setValue(new HusbandryClassBean(husbandryClass));
	}

	/**
	 * Method to retrieve the HusbandryClass property from the underlying baseItem
	 * parent. If such a parent does not exist, the property will be 'null'
	 * but it will still be observable as it is a property of this Bean rather
	 * than the encapsulated IReminder.
	 * 
	 * @return the parent HusbandryClass.
	 */
	public ObjectProperty<HusbandryClassBean> husbandryClassProperty() {
		return parentHusbandryClassProperty;
	}

	/**
	 * Listener for property to determine change in HusbandryClass
	 * link.
	 * 
	 * @param val the original property
	 * @param oldBean the previous value as bean
	 * @param newBean the new value as bean
	 */
	private void onHusbandryClassIdChange(ObservableValue<? extends HusbandryClassBean> val, HusbandryClassBean oldBean, HusbandryClassBean newBean) {
		EntryMessage message = LOGGER.traceEntry("onHusbandryClassIdChange(): old={}, new={}", oldBean, newBean);

		// A change to null skips this check and clears the husbandry-class link, in the same way
		// as the species listener.
		if(newBean != null && newBean.sameAs(oldBean)) {
			// no change, just exit
			LOGGER.debug("onHusbandryClassIdChange(): nval is sameAs old");
			return;
		}
		this.hasParentHusbandryClassProperty.set(newBean != null);

		if(newBean != null && !newBean.isNew()) {
			if(explicitSave) {
				LOGGER.debug("onHusbandryClassIdChange(): explicitSave");
				explicitBuilder.husbandryClass(newBean.get().get());
			} else {
				LOGGER.debug("onHusbandryClassIdChange(): NOT explicitSave");
				 ITrug trug = TrugServer.getTrugServer().getTrug();
				 try {
					this.baseItem = trug.getReminderBuilder(baseItem)
					 	.husbandryClass(newBean.get().get())
					    .save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		} else if(newBean == null) { 
			if(explicitSave) {
				explicitBuilder.husbandryClass(null);
			} else {
				LOGGER.debug("onHusbandryClassIdChange(): NOT explicitSave");
				 ITrug trug = TrugServer.getTrugServer().getTrug();
				 try {
					this.baseItem = trug.getReminderBuilder(baseItem)
					 	.husbandryClass(null)
					    .save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		}

		LOGGER.traceExit(message);
	}

	///////////////////////////////////////////////////////////////////////////
	// Groundwork Activity
	/**
	 * Method to determine if the Reminder has a parent GroundworkActivity
	 *  
	 * @return true if the parent GroundworkActivity exists.
	 */
	public boolean hasGroundworkActivity() {
		return hasGroundworkActivityProperty().getValue();
	}

	/**
	 * Method to retrieve the hasGroundworkActivity property
	 *  
	 * @return the hasGroundworkActivity property
	 */
	public ReadOnlyBooleanProperty hasGroundworkActivityProperty() {
		return hasParentGroundworkActivityProperty.getReadOnlyProperty();
	}

	/**
	 * Method to retrieve the underlying TRUG object
	 *  
	 * @return the encapsulated 'baseItem' GroundworkActivity as a bean.
	 */
	public GroundworkActivityBean getGroundworkActivity() {
		return groundworkActivityProperty().getValue();
	}

	/**
	 * Method to reset the underlying TRUG object
	 * 
	 * @param bean the GroundworkActivity to set as the parent
	 */
	public void setGroundworkActivity(GroundworkActivityBean bean) {
		groundworkActivityProperty().setValue(bean);
	}

	/**
	 * Method to reset the underlying TRUG object
	 * 
	 * @param activity the GroundworkActivity to set as the parent
	 */
	public void setGroundworkActivity(IGroundworkActivity activity) {
		groundworkActivityProperty().setValue(new GroundworkActivityBean(activity));
	}

	/**
	 * Method to retrieve the GroundworkActivity property from the underlying baseItem
	 * parent. If such a parent does not exist, the property will be 'null'
	 * but it will still be observable as it is a property of this Bean rather
	 * than the encapsulated IReminder.
	 * 
	 * @return the parent GroundworkActivity.
	 */
	public ObjectProperty<GroundworkActivityBean> groundworkActivityProperty() {
		return parentGroundworkActivityProperty;
	}

	/**
	 * Listener for property to determine change in GroundworkActivity
	 * link.
	 * 
	 * @param val the original property
	 * @param oldBean the previous value as bean
	 * @param newBean the new value as bean
	 */
	private void onGroundWorkActivityIdChange(ObservableValue<? extends GroundworkActivityBean> val, GroundworkActivityBean oldBean, GroundworkActivityBean newBean) {
		EntryMessage message = LOGGER.traceEntry("onGroundWorkActivityIdChange(): old={}, new={}", oldBean, newBean);

		// A change to null skips this check and clears the groundwork-activity link, in the same
		// way as the species listener.
		if(newBean != null && newBean.sameAs(oldBean)) {
			// no change, just exit
			LOGGER.debug("onGroundWorkActivityIdChange(): nval is sameAs old");
			return;
		}
		this.hasParentGroundworkActivityProperty.set(newBean != null);

		if(newBean != null && !newBean.isNew()) {
			if(explicitSave) {
				LOGGER.debug("onGroundWorkActivityIdChange(): explicitSave");
				explicitBuilder.groundworkActivity(newBean.get().get());
			} else {
				LOGGER.debug("onGroundWorkActivityIdChange(): NOT explicitSave");
				 ITrug trug = TrugServer.getTrugServer().getTrug();
				 try {
					this.baseItem = trug.getReminderBuilder(baseItem)
					 	.groundworkActivity(newBean.get().get())
					    .save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		} else if(newBean == null) { 
			if(explicitSave) {
				explicitBuilder.groundworkActivity(null);
			} else {
				LOGGER.debug("onGroundWorkActivityIdChange(): NOT explicitSave");
				 ITrug trug = TrugServer.getTrugServer().getTrug();
				 try {
					this.baseItem = trug.getReminderBuilder(baseItem)
					 	.groundworkActivity(null)
					    .save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		}

		LOGGER.traceExit(message);
	}

	///////////////////////////////////////////////////////////////////////////
	// Husbandry
	/**
	 * Method to determine if the Reminder has a parent Husbandry
	 *  
	 * @return true if the parent Husbandry exists.
	 */
	public boolean hasHusbandry() {
		return hasHusbandryProperty().getValue();
	}

	/**
	 * Method to retrieve the hasHusbandry property
	 *  
	 * @return the hasHusbandry property
	 */
	public ReadOnlyBooleanProperty hasHusbandryProperty() {
		return hasParentHusbandryProperty.getReadOnlyProperty();
	}

	/**
	 * Method to retrieve the underlying TRUG object
	 *  
	 * @return the encapsulated 'baseItem' Husbandry as a bean.
	 */
	public HusbandryBean getHusbandry() {
		return husbandryProperty().getValue();
	}

	/**
	 * Method to reset the underlying TRUG object
	 * 
	 * @param bean the Husbandry to set as the parent
	 */
	public void setHusbandry(HusbandryBean bean) {
		husbandryProperty().setValue(bean);
	}

	/**
	 * Method to reset the underlying TRUG object
	 * 
	 * @param husbandry the Husbandry to set as the parent
	 */
	public void setHusbandry(IHusbandry husbandry) {
		husbandryProperty().setValue(new HusbandryBean(husbandry));
	}

	/**
	 * Method to retrieve the Husbandry property from the underlying baseItem
	 * parent. If such a parent does not exist, the property will be 'null'
	 * but it will still be observable as it is a property of this Bean rather
	 * than the encapsulated IReminder.
	 * 
	 * @return the parent Husbandry.
	 */
	public ObjectProperty<HusbandryBean> husbandryProperty() {
		return parentHusbandryProperty;
	}

	/**
	 * Listener for property to determine change in Husbandry
	 * link.
	 * 
	 * @param val the original property
	 * @param oldBean the previous value as bean
	 * @param newBean the new value as bean
	 */
	private void onHusbandryIdChange(ObservableValue<? extends HusbandryBean> val, HusbandryBean oldBean, HusbandryBean newBean) {
		EntryMessage message = LOGGER.traceEntry("onHusbandryIdChange(): old={}, new={}", oldBean, newBean);

		if(newBean != null && newBean.sameAs(oldBean)) {
			// no change, just exit
			LOGGER.debug("onHusbandryIdChange(): nval is sameAs old");
			return;
		}
		this.hasParentHusbandryProperty.set(newBean != null);

		// A reminder may have a husbandry parent or a purchase-item parent, but not both. Setting
		// a husbandry clears the purchase item first. That fires the purchase-item listener, which
		// records or saves a null purchase item before the husbandry is stored.
		if(newBean != null) {
			purchaseItemProperty().setValue(null);
		}
		
		if(newBean != null && !newBean.isNew()) {
			if(explicitSave) {
				LOGGER.debug("onHusbandryIdChange(): explicitSave");
				explicitBuilder.husbandry(newBean.get().get());
			} else {
				LOGGER.debug("onHusbandryIdChange(): NOT explicitSave");
				 ITrug trug = TrugServer.getTrugServer().getTrug();
				 try {
					this.baseItem = trug.getReminderBuilder(baseItem)
					 	.husbandry(newBean.get().get())
					    .save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		} else if(newBean == null) { 
			if(explicitSave) {
				explicitBuilder.husbandry(null);
			} else {
				LOGGER.debug("onHusbandryIdChange(): NOT explicitSave");
				 ITrug trug = TrugServer.getTrugServer().getTrug();
				 try {
					this.baseItem = trug.getReminderBuilder(baseItem)
					 	.husbandry(null)
					    .save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		}

		LOGGER.traceExit(message);
	}

	///////////////////////////////////////////////////////////////////////////
	// PurchaseItem
	/**
	 * Method to determine if the Reminder has a parent PurchaseItem
	 *  
	 * @return true if the parent PurchaseItem exists.
	 */
	public boolean hasPurchaseItem() {
		return hasPurchaseItemProperty().getValue();
	}

	/**
	 * Method to retrieve the hasPurchaseItem property
	 *  
	 * @return the hasPurchaseItem property
	 */
	public ReadOnlyBooleanProperty hasPurchaseItemProperty() {
		return hasParentPurchaseItemProperty.getReadOnlyProperty();
	}

	/**
	 * Method to retrieve the underlying TRUG object
	 *  
	 * @return the encapsulated 'baseItem' PurchaseItem as a bean.
	 */
	public PurchaseItemBean getPurchaseItem() {
		return purchaseItemProperty().getValue();
	}

	/**
	 * Method to reset the underlying TRUG object
	 * 
	 * @param bean the PurchaseItem to set as the parent
	 */
	public void setPurchaseItem(PurchaseItemBean bean) {
		purchaseItemProperty().setValue(bean);
	}

	/**
	 * Method to reset the underlying TRUG object
	 * 
	 * @param item the PurchaseItem to set as the parent
	 */
	public void setPurchaseItem(IPurchaseItem item) {
		purchaseItemProperty().setValue(new PurchaseItemBean(item));
	}

	/**
	 * Method to retrieve the PurchaseItem property from the underlying baseItem
	 * parent. If such a parent does not exist, the property will be 'null'
	 * but it will still be observable as it is a property of this Bean rather
	 * than the encapsulated IReminder.
	 * 
	 * @return the parent PurchaseItem.
	 */
	public ObjectProperty<PurchaseItemBean> purchaseItemProperty() {
		return parentPurchaseItemProperty;
	}

	/**
	 * Listener for property to determine change in PurchaseItem
	 * link.
	 * 
	 * @param val the original property
	 * @param oldBean the previous value as bean
	 * @param newBean the new value as bean
	 */
	private void onPurchaseItemIdChange(ObservableValue<? extends PurchaseItemBean> val, PurchaseItemBean oldBean, PurchaseItemBean newBean) {
		EntryMessage message = LOGGER.traceEntry("onPurchaseItemIdChange(): old={}, new={}", oldBean, newBean);

		if(newBean != null && newBean.sameAs(oldBean)) {
			// no change, just exit
			LOGGER.debug("onPurchaseItemIdChange(): nval is sameAs old");
			return;
		}
		this.hasParentPurchaseItemProperty.set(newBean != null);

		// This is the mirror of the husbandry listener: a purchase-item parent clears the
		// husbandry parent. Because setting null does not trigger the reverse clearing, the two
		// listeners cannot loop into each other.
		if(newBean != null) {
			husbandryProperty().setValue(null);
		}
		
		if(newBean != null && !newBean.isNew()) {
			if(explicitSave) {
				LOGGER.debug("onPurchaseItemIdChange(): explicitSave");
				explicitBuilder.purchaseItem(newBean.get().get());
			} else {
				LOGGER.debug("onPurchaseItemIdChange(): NOT explicitSave");
				 ITrug trug = TrugServer.getTrugServer().getTrug();
				 try {
					this.baseItem = trug.getReminderBuilder(baseItem)
					 	.purchaseItem(newBean.get().get())
					    .save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		} else if(newBean == null) { 
			if(explicitSave) {
				explicitBuilder.purchaseItem(null);
			} else {
				LOGGER.debug("onPurchaseItemIdChange(): NOT explicitSave");
				 ITrug trug = TrugServer.getTrugServer().getTrug();
				 try {
					this.baseItem = trug.getReminderBuilder(baseItem)
					 	.purchaseItem(null)
					    .save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		}

		LOGGER.traceExit(message);
	}

	///////////////////////////////////////////////////////////////////////////
	// showFrom
	/**
	 * Method to retrieve the underlying TRUG object showFrom
	 * 
	 * @return LocalDate the showFrom date of the Reminder.
	 */
	public LocalDate getShowFrom() {
		return showFromProperty.get();
	}

	/**
	 * Method to set the underlying TRUG object showFrom
	 * 
	 * @param date the showFrom date of the Reminder.
	 */
	public void setShowFrom(LocalDate date) {
		showFromProperty.set(date);
	}

	/**
	 * Method to retrieve the showFrom property from the
	 * encapsulated TRUG object
	 * 
	 * @return the showFrom date of the underlying baseItem.
	 */
	public ObjectProperty<LocalDate> showFromProperty() {
		return showFromProperty;
	}

	/**
	 * Listener for property to determine change in showFrom.
	 * 
	 * @param val the original property
	 * @param oldDate the previous value
	 * @param newDate the new value
	 */
	private void onShowFromChange(ObservableValue<? extends LocalDate> val, LocalDate oldDate, LocalDate newDate) {
		EntryMessage message = LOGGER.traceEntry("onShowFromChange(): old={}, new={}", oldDate, newDate);

		// In immediate mode every change is saved at once, and baseItem is replaced with the
		// returned object so the next builder starts from the latest state.
		if(explicitSave) {
			LOGGER.debug("onShowFromChange(): explicitSave");
			explicitBuilder.showFrom(newDate);
		} else {
			LOGGER.debug("onShowFromChange(): NOT explicitSave");
			 ITrug trug = TrugServer.getTrugServer().getTrug();
			 try {
				this.baseItem = trug.getReminderBuilder(baseItem)
				 	.showFrom(newDate)
				    .save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}

		LOGGER.traceExit(message);
	}

	///////////////////////////////////////////////////////////////////////////
	// singleShot
	/**
	 * Method to retrieve the underlying TRUG object singleShot
	 * 
	 * @return the singleShot status of the Reminder.
	 */
	public boolean isSingleShot() {
		return singleShotProperty.get();
	}

	/**
	 * Method to set the underlying TRUG object singleShot
	 * 
	 * @param singleShot the singleShot status of the Reminder.
	 */
	public void setSingleShot(boolean singleShot) {
		singleShotProperty.set(singleShot);
	}

	/**
	 * Method to retrieve the singleShot property from the
	 * encapsulated TRUG object
	 * 
	 * @return the singleShot status of the underlying baseItem.
	 */
	public BooleanProperty singleShotProperty() {
		return singleShotProperty;
	}

	/**
	 * Listener for property to determine change in singleShot.
	 * 
	 * @param val the original property
	 * @param oldValue the previous value
	 * @param newValue the new value
	 */
	private void onSingleShotChange(ObservableValue<? extends Boolean> val, boolean oldValue, boolean newValue) {
		EntryMessage message = LOGGER.traceEntry("onSingleShotChange(): old={}, new={}", oldValue, newValue);

		if(explicitSave) {
			LOGGER.debug("onSingleShotChange(): explicitSave");
			explicitBuilder.singleShot(newValue);
		} else {
			LOGGER.debug("onSingleShotChange(): NOT explicitSave");
			 ITrug trug = TrugServer.getTrugServer().getTrug();
			 try {
				this.baseItem = trug.getReminderBuilder(baseItem)
				 	.singleShot(newValue)
				    .save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}

		LOGGER.traceExit(message);
	}

	///////////////////////////////////////////////////////////////////////////
	// repeatInterval
	/**
	 * Method to retrieve the underlying TRUG object repeatInterval
	 * 
	 * @return ReminderIntervalType the repeatInterval of the Reminder.
	 */
	public ReminderIntervalType getRepeatInterval() {
		return repeatIntervalProperty.get();
	}

	/**
	 * Method to set the underlying TRUG object repeatInterval
	 * 
	 * @param type the repeatInterval value of the Reminder.
	 */
	public void setRepeatInterval(ReminderIntervalType type) {
		repeatIntervalProperty.set(type);
	}

	/**
	 * Method to retrieve the repeatInterval property from the
	 * encapsulated TRUG object
	 * 
	 * @return the repeatInterval value of the underlying baseItem.
	 */
	public ObjectProperty<ReminderIntervalType> repeatIntervalProperty() {
		return repeatIntervalProperty;
	}

	/**
	 * Listener for property to determine change in repeatInterval.
	 * 
	 * @param val the original property
	 * @param oldValue the previous value
	 * @param newValue the new value
	 */
	private void onRepeatIntervalChange(ObservableValue<? extends ReminderIntervalType> val, ReminderIntervalType oldValue, ReminderIntervalType newValue) {
		EntryMessage message = LOGGER.traceEntry("onRepeatIntervalChange(): old={}, new={}", oldValue, newValue);

		if(explicitSave) {
			LOGGER.debug("onRepeatIntervalChange(): explicitSave");
			// A null interval is passed on as a null code, both in buffered and in immediate
			// mode, and setDefaults sets exactly that.
			explicitBuilder.repeatInterval(newValue == null ? null : newValue.code());
		} else {
			LOGGER.debug("onRepeatIntervalChange(): NOT explicitSave");
			 ITrug trug = TrugServer.getTrugServer().getTrug();
			 try {
				this.baseItem = trug.getReminderBuilder(baseItem)
				 	.repeatInterval(newValue == null ? null : newValue.code())
				    .save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}

		LOGGER.traceExit(message);
	}

	///////////////////////////////////////////////////////////////////////////
	// repeatQuantifier
	/**
	 * Method to retrieve the underlying TRUG object repeatQuantifier
	 * 
	 * @return the repeatQuantifier of the Reminder.
	 */
	public int getRepeatQuantifier() {
		return repeatQuantifierProperty.get();
	}

	/**
	 * Method to set the underlying TRUG object repeatQuantifier
	 * 
	 * @param quantifier the repeatQuantifier value of the Reminder.
	 */
	public void setRepeatQuantifier(int quantifier) {
		repeatQuantifierProperty.set(quantifier);
	}

	/**
	 * Method to retrieve the repeatQuantifier property from the
	 * encapsulated TRUG object
	 * 
	 * @return the repeatQuantifier value of the underlying baseItem.
	 */
	public IntegerProperty repeatQuantifierProperty() {
		return repeatQuantifierProperty;
	}

	/**
	 * Listener for property to determine change in repeatQuantifier.
	 * 
	 * @param val the original property
	 * @param oldValue the previous value
	 * @param newValue the new value
	 */
	private void onRepeatQuantifierChange(ObservableValue<? extends Number> val, Number oldValue, Number newValue) {
		EntryMessage message = LOGGER.traceEntry("onRepeatQuantifierChange(): old={}, new={}", oldValue, newValue);

		if(explicitSave) {
			LOGGER.debug("onRepeatQuantifierChange(): explicitSave");
			// The Number from the IntegerProperty is passed on as its int value.
			explicitBuilder.repeatQuantifier(newValue.intValue());
		} else {
			LOGGER.debug("onRepeatQuantifierChange(): NOT explicitSave");
			 ITrug trug = TrugServer.getTrugServer().getTrug();
			 try {
				this.baseItem = trug.getReminderBuilder(baseItem)
				 	.repeatQuantifier(newValue.intValue())
				    .save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}

		LOGGER.traceExit(message);
	}

	///////////////////////////////////////////////////////////////////////////
	// repeatUntil
	/**
	 * Method to retrieve the underlying TRUG object repeatUntil
	 * 
	 * @return LocalDate the repeatUntil of the Reminder.
	 */
	public LocalDate getRepeatUntil() {
		return repeatUntilProperty.get();
	}

	/**
	 * Method to set the underlying TRUG object repeatUntil
	 * 
	 * @param date the repeatUntil date for the Reminder.
	 */
	public void setRepeatUntil(LocalDate date) {
		repeatUntilProperty.set(date);
	}

	/**
	 * Method to retrieve the repeatUntil property from the
	 * encapsulated TRUG object
	 * 
	 * @return LocalDate the repeatUntil date of the underlying baseItem.
	 */
	public ObjectProperty<LocalDate> repeatUntilProperty() {
		return repeatUntilProperty;
	}

	/**
	 * Listener for property to determine change in repeatUntil.
	 * 
	 * @param val the original property
	 * @param oldDate the previous value
	 * @param newDate the new value
	 */
	private void onRepeatUntilChange(ObservableValue<? extends LocalDate> val, LocalDate oldDate, LocalDate newDate) {
		EntryMessage message = LOGGER.traceEntry("onRepeatUntilChange(): old={}, new={}", oldDate, newDate);

		if(explicitSave) {
			LOGGER.debug("onRepeatUntilChange(): explicitSave");
			explicitBuilder.repeatUntil(newDate);
		} else {
			LOGGER.debug("onRepeatUntilChange(): NOT explicitSave");
			 ITrug trug = TrugServer.getTrugServer().getTrug();
			 try {
				this.baseItem = trug.getReminderBuilder(baseItem)
				 	.repeatUntil(newDate)
				    .save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}

		LOGGER.traceExit(message);
	}

	///////////////////////////////////////////////////////////////////////////
	// description
	/**
	 * Retrieve the description from the underlying TRUG object.
	 * 
	 * @return the description of the Reminder.
	 */
	public String getDescription() {
		return descriptionProperty.get();
	}

	/**
	 * Set the description for the underlying TRUG object.
	 * 
	 * @param description the description for the Reminder.
	 */
	public void setDescription(String description) {
		descriptionProperty.set(description);
	}

	/**
	 * Retrieve the description property from the
	 * encapsulated TRUG object.
	 * 
	 * @return the description of the underlying baseItem.
	 */
	public StringProperty descriptionProperty() {
		return descriptionProperty;
	}

	/**
	 * Listener for property to determine change in description.
	 * 
	 * @param val the original property
	 * @param oldValue the previous value as string
	 * @param newValue the new value as string
	 */
	private void onDescriptionChange(ObservableValue<? extends String> val, String oldValue, String newValue) {
		EntryMessage message = LOGGER.traceEntry("onDescriptionChange(): old={}, new={}", oldValue, newValue);

		if(explicitSave) {
			LOGGER.debug("onDescriptionChange(): explicitSave");
			explicitBuilder.description(newValue);
		} else {
			LOGGER.debug("onDescriptionChange(): NOT explicitSave");
			 ITrug trug = TrugServer.getTrugServer().getTrug();
			 try {
				this.baseItem = trug.getReminderBuilder(baseItem)
				 	.description(newValue)
				    .save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}

		LOGGER.traceExit(message);
	}

	/**
	 * Retrieve the 'lastUpdated' date for the reminder from the
	 * encapsulated TRUG object.
	 * 
	 * @return the date/time the underlying baseItem was last updated.
	 */
	public LocalDateTime getLastUpdated() {
		return lastUpdatedProperty.get();
	}

	/**
	 * Retrieve the 'lastUpdated' property for the reminder from the
	 * encapsulated TRUG object.
	 * 
	 * @return the date/time the underlying baseItem was last updated.
	 */
	public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {
		return lastUpdatedProperty.getReadOnlyProperty();
	}

	/**
	 * Retrieve the 'created' date for the reminder from the
	 * encapsulated TRUG object.
	 * 
	 * @return the date/time the underlying baseItem was created.
	 */
	public LocalDateTime getCreated() {
		return createdProperty.get();
	}

	/**
	 * Retrieve the 'created' property for the reminder from the
	 * encapsulated TRUG object.
	 * 
	 * @return the date/time the underlying baseItem was created.
	 */
	public ReadOnlyObjectProperty<LocalDateTime> createdProperty() {
		return createdProperty.getReadOnlyProperty();
	}

	///////////////////////////////////////////////////////////////////////////
	// Functional methods
	/**
	 * Complete a single-shot Reminder which may result in the creation of either a new
	 * Groundwork and/or Husbandry (with comment). This method is only valid if the
	 * Reminder is single-shot.
	 * 
	 * The consumer method is an optional consumer of the husbandryBean once the husbandry
	 * has been saved - do nothing if NULL.
	 * 
	 * @param consumer the consumer of the husbandryBean to call AFTER saving, if a consumer
	 *   method is provided, null if none provided
	 * @param groundworkConsumer the consumer of the groundworkBean to call AFTER
	 *   saving, if a consumer method is provided, null if none provided
	 * 
	 * @throws GNDBException on error
	 */
	public void completeAction(Consumer<HusbandryBean> consumer, Consumer<GroundworkBean> groundworkConsumer) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("completeAction()");

		// Only single-shot reminders can be completed. A repeating one returns without changes and
		// is not deleted.
		if(!this.isSingleShot()) {
			return; // a repeating reminder cannot be completed
		}
		
		// Completing creates a husbandry when the reminder has a husbandry class. It is copied
		// from the reminder's species, its variety (only when the species is set), its husbandry
		// or purchase-item ancestor, and its description, which becomes a comment.
		if(this.hasHusbandryClass()) {
			LOGGER.debug("completeAction(): hasHusbandryClass");
			HusbandryBean husbandry = new HusbandryBean();
			husbandry.setHusbandryClass(this.getHusbandryClass());
			if(this.hasPlantSpecies()) {
				LOGGER.debug("completeAction(): hasPlantSpecies");
				husbandry.setPlantSpecies(this.getPlantSpecies());
				if(this.hasPlantVariety()) {
					LOGGER.debug("completeAction(): hasPlantVariety");
					husbandry.setPlantVariety(this.getPlantVariety());
				}
			}

			// Only one of a husbandry parent and a purchase-item parent can be present, because
			// the listeners clear the other. A husbandry parent takes priority here and can also
			// supply a location.
			if(this.hasHusbandry()) {
				HusbandryBean parentHusbandry = this.husbandryProperty().get();
				husbandry.setAncestor(parentHusbandry);
				if(parentHusbandry.hasLocation()) {
					// take location from parent husbandry
					husbandry.setLocation(parentHusbandry.getLocation());
				}
			} else if(this.hasPurchaseItem()) {
				husbandry.setAncestor(this.purchaseItemProperty().get());
			}

			// The comment bean is created against the still-unsaved husbandry, so the comment is
			// written by husbandry.save() below.
			new CommentBean(husbandry).setComment(this.getDescription());

			husbandry.save();

			// The consumer receives the husbandry only after it has been saved.
			if(consumer != null) {
				consumer.accept(husbandry);
			}
		}

		// A groundwork record is created on its own. A reminder that has both a husbandry class
		// and a groundwork activity produces both records.
		if(this.hasGroundworkActivity()) {
			LOGGER.debug("completeAction(): hasGroundworkActivity");
			GroundworkBean groundwork = new GroundworkBean();
			groundwork.setGroundworkActivity(this.getGroundworkActivity());
			if(this.hasPlantSpecies()) {
				LOGGER.debug("completeAction(): hasPlantSpecies");
				groundwork.setPlantSpecies(this.getPlantSpecies());
				if(this.hasPlantVariety()) {
					LOGGER.debug("completeAction(): hasPlantVariety");
					groundwork.setPlantVariety(this.getPlantVariety());
				}
			}

			if(this.hasHusbandry()) {
				HusbandryBean parentHusbandry = this.husbandryProperty().get();
				groundwork.setAncestor(parentHusbandry);
				if(parentHusbandry.hasLocation()) {
					// take location from parent husbandry
					groundwork.setLocation(parentHusbandry.getLocation());
				}
			} else if(this.hasPurchaseItem()) {
				groundwork.setAncestor(this.purchaseItemProperty().get());
			}

			LOGGER.debug("before adding comment: {}", this.getDescription());
			new CommentBean(groundwork).setComment(this.getDescription());

			groundwork.save();

			if(groundworkConsumer != null) {
				groundworkConsumer.accept(groundwork);
			}

		}

		// The reminder is deleted once any records have been created. If either save throws, the
		// reminder is kept. A new, unsaved reminder is not deleted at all.
		this.delete();
		LOGGER.traceExit(message);
	}


	///////////////////////////////////////////////////////////////////////////
	// Comment-related methods
	@Override
	public ObservableList<CommentBean> getComments() {
		EntryMessage message = LOGGER.traceEntry("getComments()");
		return LOGGER.traceExit(message, beanCommentHandler.getComments());
	}

	/**
	 * Before returning the handler's property, the current comment text is copied into this bean's
	 * own commentTextProperty. The returned property is the handler's, not the bean's.
	 */
	@Override
	public ReadOnlyStringProperty commentTextProperty() {
		// Any changes in the underlying model need to try and be reflected in here.
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());

		return beanCommentHandler.commentTextProperty();
	}

	@Override
	public void addComment(String comment) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("addComment({})", comment);
		// Null or blank comments are ignored.
		if(comment == null || comment.isBlank()) {
			return;
		}

		// The handler is always updated. In buffered mode it holds the change until saveComments
		// passes it to explicitBuilder.
		beanCommentHandler.addComment(comment);
		// Add comment directly, or leave it for the explicit save
		if(explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
			// added to explicitBuilder after explicit save to generate comment objects to hold date
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			// Save the new comment.
			this.baseItem = TrugServer.getTrugServer().getTrug().getReminderBuilder(baseItem)
					.addComment(comment)
					.save();
			// setValues reloads every field and builds a new comment handler from the saved
			// baseItem. The listeners stay attached, so the reload runs through them.
			this.setValues();
		}
		LOGGER.traceExit(message);
	}

	@Override
	public void addComment(CommentBean commentBean) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}",
				commentBean, 
				(commentBean == null) ? "null" : commentBean.getComment());
		if(commentBean == null) {
			return; // no action
		}

		// Check valid type
		if(commentBean.getParentType() != this.getType()) {
			return;
		}

		if(commentBean.getComment() == null || commentBean.getComment().isBlank()) {
			return;
		}

		beanCommentHandler.addComment(commentBean);
		// Add comment directly, or leave it for the explicit save
		if(explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
			// added to explicitBuilder after explicit save to generate comment objects to hold date
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			// Save the new comment.
			this.baseItem = TrugServer.getTrugServer().getTrug().getReminderBuilder(baseItem)
					.addComment(commentBean.getComment())
					.save();
			this.setValues();
		}
		LOGGER.debug("addComment(comment bean): commentTextProperty: {}", this.commentTextProperty().get());
		LOGGER.traceExit(message);
	}

	@Override
	public void changeCommentText(CommentBean commentBean, String text) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", commentBean, text);
		if(text == null || text.isBlank()) {
			return; // no action
		}

		// When there is no existing comment, the text is added as a new comment. The text has
		// already been checked as non-blank.
		if(commentBean == null) {
			// Treat as a NEW comment
			this.addComment(text);
			return;
		}

		// Check valid type
		if(commentBean.getParentType() != this.getType()) {
			return;
		}

		beanCommentHandler.changeCommentText(commentBean, text);
		if(explicitSave) {
			LOGGER.debug("changeCommentText(): explicitSave");
			// altered in explicitBuilder after explicit save, using the comment objects
		} else {
			LOGGER.debug("changeCommentText(): NOT explicitSave");
			// Save the changed comment.
			this.baseItem = TrugServer.getTrugServer().getTrug().getReminderBuilder(baseItem)
					.changeComment(commentBean.get().get(), text)
					.save();
			this.setValues();
		}
		LOGGER.traceExit(message);
	}

	@Override
	public void changeCommentDate(CommentBean commentBean, LocalDate date) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", commentBean, date);
		if(date == null) {
			return; // no action
		}

		if(commentBean == null) {
			return;
		}

		// Check valid type
		if(commentBean.getParentType() != this.getType()) {
			return;
		}

		beanCommentHandler.changeCommentDate(commentBean, date);
		if(explicitSave) {
			LOGGER.debug("changeCommentDate(): explicitSave");
			// altered in explicitBuilder after explicit save, using the comment objects
		} else {
			LOGGER.debug("changeCommentDate(): NOT explicitSave");
			// Save the changed comment.
			this.baseItem = TrugServer.getTrugServer().getTrug().getReminderBuilder(baseItem)
					.changeComment(commentBean.get().get(), date)
					.save();
			this.setValues();
		}
		LOGGER.traceExit(message);
	}

	@Override
	public void deleteComment(CommentBean commentBean) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("deleteComment(): comment={}", commentBean);
		if(commentBean == null) {
			return; // no action
		}

		// Check valid type
		if(commentBean.getParentType() != this.getType()) {
			return;
		}

		beanCommentHandler.deleteComment(commentBean);
		if(explicitSave) {
			LOGGER.debug("deleteComment(): explicitSave");
			// deleted in explicitBuilder after explicit save, using the comment object
		} else {
			LOGGER.debug("deleteComment(): NOT explicitSave");
			// Delete the comment.
			this.baseItem = TrugServer.getTrugServer().getTrug().getReminderBuilder(baseItem)
					.deleteComment(commentBean.get().get())
					.save();
			this.setValues();
		}
		LOGGER.traceExit(message);
	}


	///////////////////////////////////////////////////////////////////////////
	// Save-related methods
	/**
	 * Method to retest whether a save is required.
	 * 
	 * @return true if a save is required, false otherwise (e.g. not explicitly saving)
	 */
	public boolean isSaveRequired() {
		// This reports the buffered-mode flag, not whether anything has actually changed. needSave
		// gives the finer answer.
		return explicitSave;
	}

	/**
	 * Method to manually set whether a save is required.
	 * 
	 * @param need true if a save is to be required, false otherwise
	 */
	public void setSaveRequired(boolean need) {
		saveRequiredProperty.set(need);
	}

	/**
	 * Method to provide (Java FX) access to the saveRequired Property.
	 * 
	 * @return the saveRequired boolean property
	 */
	public BooleanProperty saveRequiredProperty() {
		return saveRequiredProperty;
	}

	/**
	 * Method to test whether a save is required, which
	 * means there are changes to be saved. Note that if NOT explicitly
	 * creating then saving is meaningless as updates to the underlying
	 * TRUG object are immediate. Also note that using a 'builder' means
	 * that certain 'browsing' operations - like converting between
	 * comment objects - may result in the create / save operation to
	 * always return 'true' once explicit save is set.
	 * 
	 * @return boolean true if a save is required, ie. changes made,
	 *  	false if NOT explicitly saving, or have no changes to save
	 */
	@Override
	public boolean needSave() {
		if(!explicitSave) {
			return false;
		}

		// In buffered mode, a save is needed if either the field builder or the comment handler
		// has changes pending.
		return explicitBuilder.needSave() || beanCommentHandler.needSave();
	}

	/**
	 * Method to test whether complete and valid so can be saved.
	 * 
	 * @return boolean true if have all the relevant aspects so can be
	 * 		saved, false otherwise
	 */
	public boolean canSave() {
		// In immediate mode each change has already been saved, so there is nothing to check.
		if(!explicitSave) {
			return true;
		}

		return explicitBuilder.canSave();
	}

	/**
	 * Save this ReminderBean to the database back-end.	
	 */
	@Override
	public void save() throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("save()");
		if(!explicitSave) {
			return; // no need to save
		}

		// Pending comment changes go into explicitBuilder before its needSave check, so edits that
		// touch only comments still count as changes.
		saveComments();

		// When nothing is pending, the method returns and buffered mode stays on.
		if(!explicitBuilder.needSave()) {
			return; // if still not set anything, no need to continue 
		}
		if(!explicitBuilder.canSave()) {
			throw new IllegalStateException("ReminderBean: cannot save at this time - mandatory values not set");
		}

		// After a successful save, setValues reloads from the stored item and marks the bean as
		// not new. Setting saveRequired to false then leaves buffered mode, now that baseItem
		// exists.
		this.baseItem = explicitBuilder.save();

		LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", () -> baseItem.getComments()); 

		if(newItem) {
			declareBaseListeners();
			addBaseListeners();
		}
		this.setValues();
		saveRequiredProperty.set(false);
		if(explicitSave) {	// saveRequired was already false, so no change fired above
			explicitSave = false;
			explicitBuilder = null;
		}
		LOGGER.traceExit(message);
	}

	/**
	 * When saving the main trug object, cascade down to save any pending
	 * comment changes by the same builder.
	 */
	private void saveComments() {
		LOGGER.traceEntry("saveComments()");

		// The four callbacks handle added, re-texted, re-dated and deleted comments, in that
		// order. They are only applied to the store when explicitBuilder.save() runs.
		beanCommentHandler.saveComments(
			(change) -> explicitBuilder.addComment(change.getComment()),
			(change) -> explicitBuilder.changeComment(change.get().get(), change.getComment()),
			(change) -> explicitBuilder.changeComment(change.get().get(), change.getDate()),
			(change) -> explicitBuilder.deleteComment(change.get().get()));

	}

	/**
	 * Method to delete this reminder. A new, non-persisted item is
	 * simply ignored. If the ReminderBean is set to save explicitly
	 * the deletion is made through the explicit builder, otherwise
	 * the underlying TRUG object is deleted immediately.
	 */
	@Override
	public void delete() throws GNDBException {
		LOGGER.traceEntry("delete()");

		// A bean that was never saved has nothing in the store, so delete does nothing.
		if(newItem) {
			return; // a new item - is just 'forgotten', not persisted yet
		}
		// In buffered mode the delete goes through explicitBuilder, and saveRequired is then
		// cleared.
		if(explicitSave) {
			explicitBuilder.delete();
			saveRequiredProperty.set(false);
		} else {
			TrugServer.getTrugServer().getTrug().getReminderBuilder(baseItem).delete();
		}
	}

	/**
	 * Method to 'cancel' editing/saving, if the ReminderBean
	 * is set to explicitly save, otherwise ignored.
	 * As the underlying baseItem has not changed, the simplest way
	 * to implement is to reset the (bean) values so they match.
	 */
	public void cancelEdit() {
		if(!explicitSave) {
			return; // no need to save so nothing to cancel
		}

		// A new bean is left as it is, since there is no stored baseItem to reload from.
		if(newItem) {
			return; // a new item - is just 'forgotten', not persisted yet
		}

		// saveRequired is cleared before the reload, so the builder is dropped first. Otherwise
		// setValues would write the reloaded values into the old builder.
		saveRequiredProperty.set(false);
		// The listeners are off during the reload, so the stored values are not written back.
		removeListeners();
		setValues();
		addListeners();
	}

	/**
	 * Method to set (private) default values - eg for new
	 * item field etc.
	 */
	private void setDefaults() {
		// This runs before the other defaults, so with a null baseItem the defaults below are
		// still sent to the listeners in buffered mode.
		saveRequiredProperty.setValue(false);
		showFromProperty.setValue(LocalDate.now());
		singleShotProperty.setValue(true);
		repeatIntervalProperty.setValue(null);
		repeatQuantifierProperty.setValue(0);
		// This default for repeatUntil is today's date, whereas the to-do constructor uses null.
		repeatUntilProperty.setValue(LocalDate.now());
		descriptionProperty.setValue("");
		lastUpdatedProperty.setValue(LocalDateTime.now());
		createdProperty.setValue(LocalDateTime.now());
		isNewProperty.set(true);

		// The comment handler is rebuilt from the current baseItem. When called from the delete
		// handler, baseItem has not yet been set to null at this point.
		this.beanCommentHandler = new BeanCommentHandler<>(this, this.baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
	}
	
	/**
	 * Method to set all the values of this bean when changing or
	 * setting an underlying baseItem, or if 'reverting'
	 * from an editing session.
	 */
	private void setValues() {
		// Will set *every* value, regardless of it needing updating

		saveRequiredProperty.setValue(false);

		// Every setter here fires its listener if listeners are attached. Callers in buffered mode
		// therefore clear saveRequired first. The first statement of this method does the same
		// thing for the immediate path.
		if(baseItem.getPlantSpecies().isPresent()) {
			this.hasParentPlantSpeciesProperty.set(true);
			this.parentPlantSpeciesProperty.setValue(new PlantSpeciesBean(baseItem.getPlantSpecies().get()));;
		} else {
			this.hasParentPlantSpeciesProperty.set(false);
			this.parentPlantSpeciesProperty.setValue(null);
		}
		if(baseItem.getPlantVariety().isPresent()) {
			this.hasParentPlantVarietyProperty.set(true);
			this.parentPlantVarietyProperty.setValue(new PlantVarietyBean(baseItem.getPlantVariety().get()));;
		} else {
			this.hasParentPlantVarietyProperty.set(false);
			this.parentPlantVarietyProperty.setValue(null);
		}
		if(baseItem.getHusbandryClass().isPresent()) {
			this.hasParentHusbandryClassProperty.set(true);
			this.parentHusbandryClassProperty.setValue(new HusbandryClassBean(baseItem.getHusbandryClass().get()));;
		} else {
			this.hasParentHusbandryClassProperty.set(false);
			this.parentHusbandryClassProperty.setValue(null);
		}
		if(baseItem.getGroundworkActivity().isPresent()) {
			this.hasParentGroundworkActivityProperty.set(true);
			this.parentGroundworkActivityProperty.setValue(new GroundworkActivityBean(baseItem.getGroundworkActivity().get()));;
		} else {
			this.hasParentGroundworkActivityProperty.set(false);
			this.parentGroundworkActivityProperty.setValue(null);
		}
		if(baseItem.getHusbandry().isPresent()) {
			this.hasParentHusbandryProperty.set(true);
			this.parentHusbandryProperty.setValue(new HusbandryBean(baseItem.getHusbandry().get()));;
		} else {
			this.hasParentHusbandryProperty.set(false);
			this.parentHusbandryProperty.setValue(null);
		}
		if(baseItem.getPurchaseItem().isPresent()) {
			this.hasParentPurchaseItemProperty.set(true);
			this.parentPurchaseItemProperty.setValue(new PurchaseItemBean(baseItem.getPurchaseItem().get()));;
		} else {
			this.hasParentPurchaseItemProperty.set(false);
			this.parentPurchaseItemProperty.setValue(null);
		}

		this.showFromProperty.setValue(baseItem.getShowFrom());
		singleShotProperty.setValue(baseItem.isSingleShot());
		// A missing stored interval is given as "" so that fromString always receives a string.
		this.repeatIntervalProperty.setValue(ReminderIntervalType.fromString(baseItem.getRepeatInterval().orElse("")));
		this.repeatQuantifierProperty.setValue(baseItem.getRepeatQuantifier().orElse(0));
		this.repeatUntilProperty.setValue(baseItem.getRepeatUntil().orElse(null));
		this.descriptionProperty.setValue(baseItem.getDescription().orElse(""));
		this.lastUpdatedProperty.setValue(baseItem.getLastUpdated());
		this.createdProperty.setValue(baseItem.getCreated());
		// The key is taken again on every reload, so a newly saved item gets the key the store
		// assigned to it.
		this.itemKey = baseItem.getKey();

		newItem = false;
		isNewProperty.set(false);

		LOGGER.debug("setvalues(): about to change BeanCommentHandler");
		this.beanCommentHandler = new BeanCommentHandler<>(this, this.baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
	}

	/**
	 * Method to add the listeners to all relevant properties.
	 */
	private void addListeners() {
		this.parentPlantSpeciesProperty.addListener(plantSpeciesIdListener);
		this.parentPlantVarietyProperty.addListener(plantVarietyIdListener);
		this.parentHusbandryClassProperty.addListener(husbandryClassIdListener);
		this.parentGroundworkActivityProperty.addListener(groundWorkActivityIdListener);
		this.parentHusbandryProperty.addListener(husbandryIdListener);
		this.parentPurchaseItemProperty.addListener(purchaseItemIdListener);
		this.showFromProperty.addListener(showFromListener);
		this.singleShotProperty.addListener(singleShotListener);
		this.repeatIntervalProperty.addListener(repeatIntervalListener);
		this.repeatQuantifierProperty.addListener(repeatQuantifierListener);
		this.repeatUntilProperty.addListener(repeatUntilListener);
		this.descriptionProperty.addListener(descriptionListener);
	}

	/**
	 * Method to remove the listeners from all relevant properties.
	 */
	private void removeListeners() {
		this.parentPlantSpeciesProperty.removeListener(plantSpeciesIdListener);
		this.parentPlantVarietyProperty.removeListener(plantVarietyIdListener);
		this.parentHusbandryClassProperty.removeListener(husbandryClassIdListener);
		this.parentGroundworkActivityProperty.removeListener(groundWorkActivityIdListener);
		this.parentHusbandryProperty.removeListener(husbandryIdListener);
		this.parentPurchaseItemProperty.removeListener(purchaseItemIdListener);
		this.showFromProperty.removeListener(showFromListener);
		this.singleShotProperty.removeListener(singleShotListener);
		this.repeatIntervalProperty.removeListener(repeatIntervalListener);
		this.repeatQuantifierProperty.removeListener(repeatQuantifierListener);
		this.repeatUntilProperty.removeListener(repeatUntilListener);
		this.descriptionProperty.removeListener(descriptionListener);
	}

	/**
	 * Create the baseItem listener lambdas.
	 */
	private void declareBaseListeners() {
		// When the stored item is deleted, the bean detaches all its listeners before resetting
		// its fields, so the reset does not try to save to a record that no longer exists.
		baseItemDeleted = event -> {
			removeListeners();
			removeBaseListeners();
			setDefaults();
			this.baseItem = null;
		};

		baseItemReplaced = event -> {
			// A replacement event with a null new value is ignored, and the bean keeps its current
			// baseItem.
			if(event.getNewValue() != null) {
				// Listeners are taken off the old object before baseItem is swapped, and then put
				// on the new one, so events from the discarded instance no longer reach this bean.
				removeBaseListeners();
				this.baseItem = (IReminder)event.getNewValue();
				removeListeners();
				setValues();
				addListeners();
				addBaseListeners();
			}
		};
	}

	/**
	 * Convenience method for adding listeners to the baseItem.
	 */
	private void addBaseListeners() {
		// A new bean has no stored item to observe, so nothing is registered.
		if(baseItem == null) {
			return;
		}

		// Event fired when the object is deleted by data manager 
		baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
		// Event fired when the object may have changed (eg. db update)
		baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
	}

	/**
	 * Remove all listeners from the baseItem.
	 */
	private void removeBaseListeners() {
		if(baseItem == null) {
			return;
		}

		baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
		baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
	}

	@Override
	public String toString() {
		return "ReminderBean wrapping " + baseItem;
	}
}
