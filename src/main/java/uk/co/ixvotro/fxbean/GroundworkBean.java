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
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IGroundworkBuilder;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

public final class GroundworkBean implements INotebookBean
{
	/** This object's logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The underlying item */
	private IGroundwork baseItem = null;

	/** This item's key */
	private Integer itemKey = 0;

	/** Is this item new? */
	private boolean newItem = false;

	/** Is explicit saving requested? */
	private boolean explicitSave = false;

	/** Lets other objects know when a save is required */
	private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired", explicitSave);

	/** Used to make changes to the underlying storage (when using explicit saving) */
	private IGroundworkBuilder explicitBuilder = null;

	/** Responds to base item being deleted */
	private PropertyChangeListener baseItemDeleted;

	/** Responds to base item being replaced */
	private PropertyChangeListener baseItemReplaced;

	/** This item's parent GroundworkActivity */
	private final SimpleObjectProperty<GroundworkActivityBean> parentGroundworkActivityProperty =
		new SimpleObjectProperty<>(this, "groundworkActivity", null);

	/** Responds to changes in this item's parent GroundworkActivity */
	private final ChangeListener<GroundworkActivityBean> activityIdListener =
		(value, oldBean, newBean) -> onActivityIdChange(value, oldBean, newBean);

	/** Parent Plant Species for this groundwork (optional) */
	private final SimpleObjectProperty<PlantSpeciesBean> parentPlantSpeciesProperty =
		new SimpleObjectProperty<>(this, "plantSpecies", null);

	/** Responds to changes in Plant Species - either type or value */
	private final ChangeListener<PlantSpeciesBean> plantSpeciesIdListener =
		(value, oldBean, newBean) -> onPlantSpeciesIdChange(value, oldBean, newBean);

	/** Does this groundwork have a parent Plant Species? */
	private final ReadOnlyBooleanWrapper hasParentPlantSpeciesProperty =
		new ReadOnlyBooleanWrapper(this, "hasPlantSpecies", false);

	/** Parent Plant Variety for this groundwork (optional) */
	private final SimpleObjectProperty<PlantVarietyBean> parentPlantVarietyProperty =
		new SimpleObjectProperty<>(this, "plantVariety", null);

	/** Responds to changes in Plant Variety - either type or value */
	private final ChangeListener<PlantVarietyBean> plantVarietyIdListener =
		(value, oldBean, newBean) -> onPlantVarietyIdChange(value, oldBean, newBean);

	/** Does this groundwork have a parent Plant Variety? */
	private final ReadOnlyBooleanWrapper hasParentPlantVarietyProperty =
		new ReadOnlyBooleanWrapper(this, "hasPlantVariety", false);

	/** Parent Location for this groundwork (optional) */
	private final SimpleObjectProperty<LocationBean> parentLocationProperty =
		new SimpleObjectProperty<>(this, "location", null);

	/** Responds to changes in Location - either type or value */
	private final ChangeListener<LocationBean> locationIdListener =
		(value, oldBean, newBean) -> onLocationIdChange(value, oldBean, newBean);

	/** Does this groundwork have a parent Location? */
	private final ReadOnlyBooleanWrapper hasParentLocationProperty =
		new ReadOnlyBooleanWrapper(this, "hasLocation", false);

	/** The date of this groundwork, as a JavaFX LocalDate */
	private final SimpleObjectProperty<LocalDate> dateProperty =
		new SimpleObjectProperty<>(this, "date", LocalDate.now());

	/** The quantity (if any) for this groundwork */
	private final SimpleStringProperty quantityProperty =
		new SimpleStringProperty(this, "quantity", "");

	/** Responds to changes in quantity */
	private final ChangeListener<String> quantityListener =
		(value, oldQuantity, newQuantity) -> onQuantityChange(value, oldQuantity, newQuantity);

	/** Responds to changes in date */
	private final ChangeListener<LocalDate> dateListener =
		(value, oldDate, newDate) -> onDateChange(value, oldDate, newDate);

	/** The date and time that this item's data were last updated */
	private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty =
		new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());

	/** The date and time that this item was created */
	private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty =
		new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());

	/** Does this bean have at least one descendant? */
	private ReadOnlyBooleanWrapper hasDescendantProperty = null;

	/** Does this bean have at least one ancestor? */
	private ReadOnlyBooleanWrapper hasAncestorProperty = null;

	/** Is this item new? */
	private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);

	/** Is it possible to delete this item? */
	private ReadOnlyBooleanWrapper canDeleteProperty = null;

	/** Deals with Comments */
	private BeanCommentHandler<IGroundwork> beanCommentHandler;

	/** The concatenated comment text */
	private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(this, "commentText", "");

	/**
	 * Creates a new instance of GroundworkBean for a new Groundwork.
	 *
	 */
	public GroundworkBean() // TODO >! really, should have parent argument
	{
		this(null);
	}

	/**
	 * Creates a new instance of GroundworkBean, wrapping the specified
	 * Groundwork.
	 *
	 * @param baseGroundwork The groundwork to wrap
	 */
	public GroundworkBean(final IGroundwork baseGroundwork)
	{
		// Note: this listener must be added before explicit saving
		// is enabled (if applicable) because when it responds to a
		// change from false to true, it needs to make sure that
		// explicitBuilder is properly initialised with any existing
		// details
		ChangeListener<Boolean> listener =
			(value, oldValue, newValue) ->
		{
			if (newValue && !explicitSave)
			{
				explicitSave = true;
				ITrug trug = TrugServer.getTrugServer().getTrug();
				explicitBuilder = trug.getGroundworkBuilder(baseItem);
			}

			// Switching off is honoured only when a base item exists. A new item therefore stays
			// in explicit-save mode until save() assigns baseItem, since it has nothing to write
			// to immediately.
			if (!newValue && explicitSave && baseItem != null)
			{
				explicitSave = false;
				explicitBuilder = null;
			}
		};
		// This listener must be added before anything sets saveRequiredProperty, so that every
		// mode change creates or drops explicitBuilder.
		saveRequiredProperty.addListener(listener);

		// For a new item, addListeners runs before setDefaults. setDefaults writes the same date
		// and quantity the properties already hold, so normally no change event reaches the
		// storage layer. It also sets saveRequired to false while explicitSave is still false, so
		// that call does nothing, and the final set(true) then enters explicit-save mode.
		if (baseGroundwork == null)
		{
			newItem = true;
			addListeners();
			setDefaults();
			saveRequiredProperty.set(true);
		}
		else
		{
			baseItem = baseGroundwork;
			itemKey = baseItem.getKey();
			newItem = false;
			// setValues runs before addListeners so that loading the stored values does not
			// trigger immediate saves back to storage.
			setValues();
			addListeners();
			// The base listeners must be declared before they are added; addBaseListeners would
			// otherwise register null listeners.
			declareBaseListeners();
			addBaseListeners();
		}
	}

	/** Get an Optional containing the base item, if it exists
	 * @return the base item, or an empty Optional if not known
	 */
	public Optional<IGroundwork> get()
	{
		return getValue();
	}

	/** Get an Optional containing the base item, if it exists
	 * @return the base item, or an empty Optional if not known
	 */
	public Optional<IGroundwork> getValue()
	{
		return Optional.ofNullable(baseItem);
	}

	@Override
	public NotebookEntryType getType()
	{
		return NotebookEntryType.GROUNDWORK;
	}

	@Override
	public Integer getKey()
	{
		return itemKey;
	}

	@Override
	public boolean sameAs(final INotebookBean that)
	{
		if (that == null || that.getType() != NotebookEntryType.GROUNDWORK)
		{
			return false;
		}

		// Two unsaved beans never compare equal, even when they are the same object.
		if (((GroundworkBean) that).baseItem == null || baseItem == null)
		{
			return false;
		}

		return baseItem.sameAs(((GroundworkBean) that).baseItem);
	}

	@Override
	public boolean isNew()
	{
		return isNewProperty().get();
	}

	@Override
	public ReadOnlyBooleanProperty isNewProperty()
	{
		// The field is initialised at construction, so this lazy creation only matters if it has
		// been set to null.
		if (isNewProperty == null)
		{
			isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
		}

		return isNewProperty.getReadOnlyProperty();
	}

	@Override
	public boolean canDelete() throws GNDBException
	{
		return canDeleteProperty().get();
	}

	@Override
	public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException
	{
		// Computed once from storage and cached. Later changes are reflected only if something
		// sets the wrapper.
		if (canDeleteProperty == null)
		{
			ITrug trug = TrugServer.getTrugServer().getTrug();
			boolean canDelete = trug.getGroundworkBuilder(baseItem).canDelete();
			canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
		}

		return canDeleteProperty.getReadOnlyProperty();
	}

	@Override
	public boolean hasAncestor() throws GNDBException
	{
		return hasAncestorProperty().get();
	}

	@Override
	public ReadOnlyBooleanProperty hasAncestorProperty() throws GNDBException
	{
		// The first call queries storage. After that the cached value is kept current only by
		// setAncestor and dropLeaf.
		if (hasAncestorProperty == null)
		{
			ITrug trug = TrugServer.getTrugServer().getTrug();
			boolean hasAncestor = trug.getGroundworkBuilder(baseItem).hasAncestor();
			getHasAncestorProperty().set(hasAncestor);
		}
		return hasAncestorProperty.getReadOnlyProperty();
	}

	/** Gets the value of {@link #hasAncestorProperty}, creating it first
	 * if necessary. Use when you need to set the value of the property. */
	private ReadOnlyBooleanWrapper getHasAncestorProperty()
	{
		if (hasAncestorProperty == null)
		{
			hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
		}

		return hasAncestorProperty;
	}

	@Override
	public StoryLineTree<? extends INotebookBean> getAncestors() throws GNDBException
	{
		EntryMessage message = LOGGER.traceEntry("getAncestors()");

		// A new item has no stored history, so it has an empty tree rather than a builder call.
		if (baseItem == null)
		{
			return StoryLineTree.emptyTree();
		}

		ITrug trug = TrugServer.getTrugServer().getTrug();
		StoryLineTree<? extends INotebookEntry> ancestors = trug.getGroundworkBuilder(baseItem).getAncestors();

		// Turn the tree of generic notebook entries into a tree of
		// notebook beans
		StoryLineTree<INotebookBean> tree = ancestors.copyTree((entry) ->
		{
			INotebookBean bean = null;

			// Entry types not listed here map to a null bean in the copied tree.
			switch (entry.getType())
			{
				case PURCHASEITEM:
					bean = new PurchaseItemBean((IPurchaseItem) entry);
					break;
				case GROUNDWORK:
					bean = new GroundworkBean((IGroundwork) entry);
					break;
				case AFFLICTIONEVENT:
					bean = new AfflictionEventBean((IAfflictionEvent) entry);
					break;
				case HUSBANDRY:
					bean = new HusbandryBean((IHusbandry) entry);
					break;
				case SALEITEM:
					bean = new SaleItemBean((ISaleItem) entry);
					break;
			}
			return bean;
		});

		return LOGGER.traceExit(message, tree);
	}

	/**
	 * Sets the ancestor of the groundwork
	 *
	 * @param bean the bean wrapping the purchase item to make ancestor
	 *
	 * @throws GNDBException if there's a problem making the ancestor
	 */
	public void setAncestor(PurchaseItemBean bean) throws GNDBException
	{
		LOGGER.debug("setAncestor(): explicitSave: {}, parent: {}", explicitSave, bean);

		// In explicit-save mode the link is held in explicitBuilder until save(). Otherwise it is
		// written at once through a fresh builder.
		if (explicitSave)
		{
			explicitBuilder.ancestor(bean.get().get());
			// Don't save here - save must be explicit
		}
		else
		{
			ITrug trug = TrugServer.getTrugServer().getTrug();
			baseItem = trug.getGroundworkBuilder(baseItem).ancestor(bean.get().get()).save();
		}

		// The parent is told it has a descendant so that its cached hasDescendant flag matches
		// without a new query.
		getHasAncestorProperty().set(true);
		bean.notifyDescendantAdded();

		LOGGER.debug("[ {} ] made descendant of [ {} ]", baseItem, bean.get().get());
	}

	/**
	 * Sets the ancestor of the groundwork
	 *
	 * @param bean the bean wrapping the groundwork to make ancestor
	 *
	 * @throws GNDBException if there's a problem making the ancestor
	 */
	public void setAncestor(GroundworkBean bean) throws GNDBException
	{
		LOGGER.debug("setAncestor(): explicitSave: {}, parent: {}", explicitSave, bean);

		if (explicitSave)
		{
			explicitBuilder.ancestor(bean.get().get());
			// Don't save here - save must be explicit
		}
		else
		{
			ITrug trug = TrugServer.getTrugServer().getTrug();
			baseItem = trug.getGroundworkBuilder(baseItem).ancestor(bean.get().get()).save();
		}

		getHasAncestorProperty().set(true);
		bean.notifyDescendantAdded();

		LOGGER.debug("[ {} ] made descendant of [ {} ]", baseItem, bean.get().get());
	}

	/**
	 * Sets the ancestor of the groundwork
	 *
	 * @param bean the bean wrapping the event to make ancestor
	 *
	 * @throws GNDBException if there's a problem making the ancestor
	 */
	public void setAncestor(AfflictionEventBean bean) throws GNDBException
	{
		LOGGER.debug("setAncestor(): explicitSave: {}, parent: {}", explicitSave, bean);

		if (explicitSave)
		{
			explicitBuilder.ancestor(bean.get().get());
			// Don't save here - save must be explicit
		}
		else
		{
			ITrug trug = TrugServer.getTrugServer().getTrug();
			baseItem = trug.getGroundworkBuilder(baseItem).ancestor(bean.get().get()).save();
		}

		getHasAncestorProperty().set(true);
		bean.notifyDescendantAdded();

		LOGGER.debug("[ {} ] made descendant of [ {} ]", baseItem, bean.get().get());
	}

	/**
	 * Sets the ancestor of the groundwork
	 *
	 * @param bean the bean wrapping the husbandry event to make ancestor
	 *
	 * @throws GNDBException if there's a problem making the ancestor
	 */
	public void setAncestor(HusbandryBean bean) throws GNDBException
	{
		LOGGER.debug("setAncestor(): explicitSave: {}, parent: {}", explicitSave, bean);

		if (explicitSave)
		{
			explicitBuilder.ancestor(bean.get().get());
			// Don't save here - save must be explicit
		}
		else
		{
			ITrug trug = TrugServer.getTrugServer().getTrug();
			baseItem = trug.getGroundworkBuilder(baseItem).ancestor(bean.get().get()).save();
		}

		getHasAncestorProperty().set(true);
		bean.notifyDescendantAdded();

		LOGGER.debug("[ {} ] made descendant of [ {} ]", baseItem, bean.get().get());
	}

	/**
	 * Frees this item to migrate to a new ancestor
	 *
	 * @throws GNDBException if there's a problem orphaning
	 */
	public void dropLeaf() throws GNDBException
	{
		LOGGER.debug("dropLeaf(): explicitSave: {}", explicitSave);

		// Nothing to do if this is a new item
		if (newItem)
		{
			return;
		}

		// Cannot orphan if we have descendants
		if (hasDescendant())
		{
			return;
		}

		// Can only orphan if we have an ancestor
		if (!hasAncestor())
		{
			return;
		}

		if (explicitSave)
		{
			explicitBuilder.dropLeaf();
			// The drop is written at once; explicit mode and the edits pending in the builder stay.
		}
		else
		{
			ITrug trug = TrugServer.getTrugServer().getTrug();
			trug.getGroundworkBuilder(baseItem).dropLeaf();
		}

		hasAncestorProperty.set(false);
		LOGGER.info("[ {} ] orphaned", baseItem);
	}

	@Override
	public boolean hasDescendant() throws GNDBException
	{
		return hasDescendantProperty().get();
	}

	@Override
	public ReadOnlyBooleanProperty hasDescendantProperty() throws GNDBException
	{
		if (hasDescendantProperty == null)
		{
			ITrug trug = TrugServer.getTrugServer().getTrug();
			boolean hasDescendant = trug.getGroundworkBuilder(baseItem).hasDescendant();
			hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant", hasDescendant);
		}

		return hasDescendantProperty.getReadOnlyProperty();
	}

	/**
	 * Called by any supplied child bean to indicate that it has become
	 * a descendant of this one.
	 */
	void notifyDescendantAdded()
	{
		// If the flag has never been queried, it is created already true, which avoids a storage
		// lookup.
		if (hasDescendantProperty == null)
		{
			hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant", true);
		}
		else
		{
			hasDescendantProperty.set(true);
		}
	}

	@Override
	public StoryLineTree<? extends INotebookBean> getDescendants() throws GNDBException
	{
		EntryMessage message = LOGGER.traceEntry("getDescendants()");

		if (baseItem == null)
		{
			return StoryLineTree.emptyTree();
		}

		ITrug trug = TrugServer.getTrugServer().getTrug();
		StoryLineTree<? extends INotebookEntry> descendants = trug.getGroundworkBuilder(baseItem).getDescendants();

		// getGroundworkBuilder(baseItem).getDescendants() might
		// return null in here...
		if (descendants == null)
		{
			return StoryLineTree.emptyTree();
		}

		// Turn the tree of generic notebook entries into a tree of beans
		StoryLineTree<INotebookBean> tree = descendants.copyTree((entry) ->
		{
			INotebookBean bean = null;

			switch (entry.getType())
			{
				case PURCHASEITEM:
					bean = new PurchaseItemBean((IPurchaseItem) entry);
					break;
				case GROUNDWORK:
					bean = new GroundworkBean((IGroundwork) entry);
					break;
				case AFFLICTIONEVENT:
					bean = new AfflictionEventBean((IAfflictionEvent) entry);
					break;
				case HUSBANDRY:
					bean = new HusbandryBean((IHusbandry) entry);
					break;
				case SALEITEM:
					bean = new SaleItemBean((ISaleItem) entry);
					break;
			}
			return bean;
		});

		return LOGGER.traceExit(message, tree);
	}

	/** Gets the Groundwork Activity */
	public GroundworkActivityBean getGroundworkActivity()
	{
		return groundworkActivityProperty().getValue();
	}

	/** Sets the Groundwork Activity */
	public void setGroundworkActivity(GroundworkActivityBean bean)
	{
		groundworkActivityProperty().setValue(bean);
	}

	/** Sets the Groundwork Activity */
	public void setGroundworkActivity(IGroundworkActivity activity)
	{
		groundworkActivityProperty().setValue(new GroundworkActivityBean(activity));
	}

	/**
	 * Gets this groundwork's parent as a JavaFX property.
	 *
	 * @return the JavaFX property object
	 */
	public ObjectProperty<GroundworkActivityBean> groundworkActivityProperty()
	{
		return parentGroundworkActivityProperty;
	}

	/**
	 * Called when this item's Groundwork Activity changes
	 *
	 * @param value the ObservableValue monitored
	 * @param oldBean the old value
	 * @param newBean the new value
	 *
	 */
	private void onActivityIdChange(final ObservableValue<? extends GroundworkActivityBean> value,
		final GroundworkActivityBean oldBean, final GroundworkActivityBean newBean)
	{
		EntryMessage message = LOGGER.traceEntry("onActivityIdChange(): old={}, new={}", oldBean, newBean);

		// Nothing to do if the new value is null
		if (newBean == null)
		{
			LOGGER.debug("onActivityIdChange(): nval is null");
			return;
		}

		// Nothing to do if the new value is the same as the old one
		// TODO >! sort out naming for Comparator methods
		if (newBean.sameAs(oldBean))
		{
			LOGGER.debug("onActivityIdChange(): nval is sameAs old");
			return;
		}

		// Only deal with non-new activities
		if (!newBean.isNew())
		{
			if (explicitSave)
			{
				explicitBuilder.groundworkActivity(newBean.get().get());
			}
			else
			{
				LOGGER.debug("onActivityIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();

				try
				{
					baseItem = trug.getGroundworkBuilder(baseItem).groundworkActivity(newBean.get().get()).save();
				}
				catch (GNDBException e)
				{
					// Change listeners cannot throw checked exceptions, so storage failures are
					// rethrown unchecked.
					throw new GNDBRuntimeException(e);
				}
			}
		}

		LOGGER.traceExit(message);
	}

	/**
	 * Does this item have a parent Plant Species?
	 *
	 * @return true if this item has a parent Plant Species, false if not
	 */
	public boolean hasPlantSpecies()
	{
		return hasPlantSpeciesProperty().getValue();
	}

	/**
	 * Does this item have a parent Plant Species, exposed as a
	 * JavaFX property?
	 *
	 * @return true if this item has a parent Plant Species, false if not
	 */
	public ReadOnlyBooleanProperty hasPlantSpeciesProperty()
	{
		return hasParentPlantSpeciesProperty.getReadOnlyProperty();
	}

	/**
	 * Gets the Plant Species
	 *
	 * @return the parent Plant Species, or null
	 */
	public PlantSpeciesBean getPlantSpecies()
	{
		return plantSpeciesProperty().getValue();
	}

	/**
	 * Sets this item's parent Plant Species
	 *
	 * @param bean the bean to use as parent
	 */
	public void setPlantSpecies(PlantSpeciesBean bean)
	{
		plantSpeciesProperty().setValue(bean);
	}

	/**
	 * Sets this item's parent Plant Species
	 *
	 * @param species the plant species to use as parent
	 */
	public void setPlantSpecies(IPlantSpecies species)
	{
		plantSpeciesProperty().setValue(new PlantSpeciesBean(species));
	}

	/**
	 * Gets this groundwork's parent as a JavaFX property.
	 *
	 * @return the JavaFX property object
	 */
	public ObjectProperty<PlantSpeciesBean> plantSpeciesProperty()
	{
		return parentPlantSpeciesProperty;
	}

	/**
	 * Called when this groundwork's parent Plant Species changes
	 *
	 * @param value the ObservableValue monitored
	 * @param oldBean the old bean
	 * @param newBean the new bean
	 */
	private void onPlantSpeciesIdChange(final ObservableValue<? extends PlantSpeciesBean> value,
		final PlantSpeciesBean oldBean, final PlantSpeciesBean newBean)
	{
		EntryMessage message = LOGGER.traceEntry("onPlantSpeciesIdChange(): old={}, new={}", oldBean, newBean);

		// Nothing to do if the new value is the same as the old one
		if (newBean != null && newBean.sameAs(oldBean))
		{
			LOGGER.debug("onPlantSpeciesIdChange(): nval is sameAs old");
			return;
		}

		// The flag follows the property even for a new, unsaved species bean, although such a bean
		// is not written to storage.
		hasParentPlantSpeciesProperty.set(newBean != null);

		// Only deal with non-new species
		if (newBean != null && !newBean.isNew())
		{
			if (explicitSave)
			{
				LOGGER.debug("onPlantSpeciesIdChange(): explicitSave");
				explicitBuilder.plantSpecies(newBean.get().get());
			}
			else
			{
				LOGGER.debug("onPlantSpeciesIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();

				try
				{
					baseItem = trug.getGroundworkBuilder(baseItem).plantSpecies(newBean.get().get()).save();
				}
				catch (GNDBException e)
				{
					throw new GNDBRuntimeException(e);
				}
			}
		}
		else if (newBean == null)
		{
			if (explicitSave)
			{
				explicitBuilder.plantSpecies(null);
			}
			else
			{
				LOGGER.debug("onPlantSpeciesIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();

				try
				{
					baseItem = trug.getGroundworkBuilder(baseItem).plantSpecies(null).save();
				}
				catch (GNDBException e)
				{
					throw new GNDBRuntimeException(e);
				}
			}
		}

		LOGGER.traceExit(message);
	}

	/**
	 * Does this item have a parent Plant Variety?
	 *
	 * @return true if this item has a parent Plant Variety, false if not
	 */
	public boolean hasPlantVariety()
	{
		return hasPlantVarietyProperty().getValue();
	}

	/**
	 * Does this item have a parent Plant Variety, exposed as a
	 * JavaFX property?
	 *
	 * @return true if this item has a parent Plant Variety, false if not
	 */
	public ReadOnlyBooleanProperty hasPlantVarietyProperty()
	{
		return hasParentPlantVarietyProperty.getReadOnlyProperty();
	}

	/**
	 * Gets the Plant Variety
	 * @return the parent Plant Variety, or null
	 */
	public PlantVarietyBean getPlantVariety()
	{
		return plantVarietyProperty().getValue();
	}

	/**
	 * Sets this item's parent Plant Variety
	 *
	 * @param bean the bean to use as parent
	 */
	public void setPlantVariety(PlantVarietyBean bean)
	{
		plantVarietyProperty().setValue(bean);
	}

	/**
	 * Sets this item's parent Plant Variety
	 *
	 * @param variety the Plant Variety to use as parent
	 */
	public void setPlantVariety(IPlantVariety variety)
	{
		plantVarietyProperty().setValue(new PlantVarietyBean(variety));
	}

	/**
	 * Gets this groundwork's parent as a JavaFX property.
	 *
	 * @return the JavaFX property object
	 */
	public ObjectProperty<PlantVarietyBean> plantVarietyProperty()
	{
		return parentPlantVarietyProperty;
	}

	/**
	 * Called when this groundwork's parent Plant Variety changes
	 *
	 * @param value the ObservableValue monitored
	 * @param oldBean the old bean
	 * @param newBean the new bean
	 */
	private void onPlantVarietyIdChange(final ObservableValue<? extends PlantVarietyBean> value,
		final PlantVarietyBean oldBean, final PlantVarietyBean newBean)
	{
		EntryMessage message = LOGGER.traceEntry("onPlantVarietyIdChange(): old={}, new={}", oldBean, newBean);

		// Nothing to do if the new value is the same as the old one
		if (newBean != null && newBean.sameAs(oldBean))
		{
			LOGGER.debug("onPlantVarietyIdChange(): nval is sameAs old");
			return;
		}

		hasParentPlantVarietyProperty.set(newBean != null);

		// Only deal with non-new varieties
		if (newBean != null && !newBean.isNew())
		{
			if (explicitSave)
			{
				LOGGER.debug("onPlantVarietyIdChange(): explicitSave");
				explicitBuilder.plantVariety(newBean.get().get());
			}
			else
			{
				LOGGER.debug("onPlantVarietyIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();

				try
				{
					baseItem = trug.getGroundworkBuilder(baseItem).plantVariety(newBean.get().get()).save();
				}
				catch (GNDBException e)
				{
					throw new GNDBRuntimeException(e);
				}
			}
		}
		else if (newBean == null)
		{
			if (explicitSave)
			{
				explicitBuilder.plantVariety(null);
			}
			else
			{
				LOGGER.debug("onPlantVarietyIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();

				try
				{
					baseItem = trug.getGroundworkBuilder(baseItem).plantVariety(null).save();
				}
				catch (GNDBException e)
				{
					throw new GNDBRuntimeException(e);
				}
			}
		}

		LOGGER.traceExit(message);
	}

	/**
	 * Does this item have a parent Location?
	 *
	 * @return true if this item has a parent Location, false if not
	 */
	public boolean hasLocation()
	{
		return hasLocationProperty().getValue();
	}

	/**
	 * Does this item have a parent Location, exposed as a
	 * JavaFX property?
	 * @return true if this item has a parent Location, false if not
	 */
	public ReadOnlyBooleanProperty hasLocationProperty()
	{
		return hasParentLocationProperty.getReadOnlyProperty();
	}

	/** Gets this item's parent Location
	 * @return the parent Location, or null
	 */
	public LocationBean getLocation()
	{
		return locationProperty().getValue();
	}

	/** Sets the parent Location
	 * @param bean the bean to use as parent
	 */
	public void setLocation(LocationBean bean)
	{
		locationProperty().setValue(bean);
	}

	/** Sets the parent Location
	 * @param location the Location to use as parent
	 */
	public void setLocation(ILocation location)
	{
		locationProperty().setValue(new LocationBean(location));
	}

	/** Gets this item's parent Location as a JavaFX property
	 * @return the JavaFX property object
	 */
	public ObjectProperty<LocationBean> locationProperty()
	{
		return parentLocationProperty;
	}

	/** Responds to changes in this item's parent Location
	 * @param value the ObservableValue monitored
	 * @param oldBean the old bean
	 * @param newBean the new bean
	 */
	private void onLocationIdChange(final ObservableValue<? extends LocationBean> value,
		final LocationBean oldBean, final LocationBean newBean)
	{
		EntryMessage message = LOGGER.traceEntry("onLocationIdChange(): old={}, new={}", oldBean, newBean);

		// Nothing to do if the new value is the same as the old one
		if (newBean != null && newBean.sameAs(oldBean))
		{
			LOGGER.debug("onLocationIdChange(): nval is sameAs old");
			return;
		}

		hasParentLocationProperty.set(newBean != null);

		// Only deal with non-new locations
		if (newBean != null && !newBean.isNew())
		{
			if (explicitSave)
			{
				LOGGER.debug("onLocationIdChange(): explicitSave");
				explicitBuilder.location(newBean.get().get());
			}
			else
			{
				LOGGER.debug("onLocationIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();

				try
				{
					baseItem = trug.getGroundworkBuilder(baseItem).location(newBean.get().get()).save();
				}
				catch (GNDBException e)
				{
					throw new GNDBRuntimeException(e);
				}
			}
		}
		else if (newBean == null)
		{
			if (explicitSave)
			{
				explicitBuilder.location(null);
			}
			else
			{
				LOGGER.debug("onLocationIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();

				try
				{
					baseItem = trug.getGroundworkBuilder(baseItem).location(null).save();
				}
				catch (GNDBException e)
				{
					throw new GNDBRuntimeException(e);
				}
			}
		}

		LOGGER.traceExit(message);
	}

	/** Gets the date when the event occurred (or will occur, if it's in the future) */
	public LocalDate getDate()
	{
		return dateProperty.get();
	}

	/** Sets the date when the event occurred (or will occur, if it's in the future) */
	public void setDate(LocalDate date)
	{
		dateProperty.set(date);
	}

	/** Gets the date when the event occurred (or will occur, if it's in the future) as a JavaFX property */
	public ObjectProperty<LocalDate> dateProperty()
	{
		return dateProperty;
	}

	/** Responds to changes in the date when the event occurred (or will occur, if it's in the future)
	 * @param value the ObservableValue monitored
	 * @param oldDate the old date
	 * @param newDate the new date
	 */
	private void onDateChange(final ObservableValue<? extends LocalDate> value,
		final LocalDate oldDate, final LocalDate newDate)
	{
		EntryMessage message = LOGGER.traceEntry("onDateChange(): old={}, new={}", oldDate, newDate);

		if (explicitSave)
		{
			LOGGER.debug("onDateChange(): explicitSave");
			explicitBuilder.date(newDate);
		}
		else
		{
			LOGGER.debug("onDateChange(): NOT explicitSave");
			ITrug trug = TrugServer.getTrugServer().getTrug();

			try
			{
				// Keep base item updated
				baseItem = trug.getGroundworkBuilder(baseItem).date(newDate).save();
			}
			catch (GNDBException e)
			{
				throw new GNDBRuntimeException(e);
			}
		}

		LOGGER.traceExit(message);
	}

	/** Gets the quantity for this groundwork */
	public String getQuantity()
	{
		return quantityProperty.get();
	}

	/** Sets the quantity for this groundwork */
	public void setQuantity(String quantity)
	{
		quantityProperty.set(quantity);
	}

	/** Gets the quantity for this groundwork as a JavaFX property */
	public StringProperty quantityProperty()
	{
		return quantityProperty;
	}

	/** Responds to changes in this groundwork's quantity value
	 * @param value the ObservableValue monitored
	 * @param oldQuantity the old quantity
	 * @param newQuantity the new quantity
	 */
	private void onQuantityChange(final ObservableValue<? extends String> value,
		final String oldQuantity, final String newQuantity)
	{
		EntryMessage message = LOGGER.traceEntry("onQuantityChange(): old={}, new={}", oldQuantity, newQuantity);

		if (explicitSave)
		{
			LOGGER.debug("onQuantityChange(): explicitSave");
			explicitBuilder.quantity(newQuantity);
		}
		else
		{
			LOGGER.debug("onQuantityChange(): NOT explicitSave");
			ITrug trug = TrugServer.getTrugServer().getTrug();

			try
			{
				// Keep base item updated
				baseItem = trug.getGroundworkBuilder(baseItem).quantity(newQuantity).save();
			}
			catch (GNDBException e)
			{
				throw new GNDBRuntimeException(e);
			}
		}

		LOGGER.traceExit(message);
	}

	/** Gets the value of lastUpdated, as a LocalDateTime */
	public LocalDateTime getLastUpdated()
	{
		return lastUpdatedProperty().get();
	}

	/** Gets the value of lastUpdated, as a JavaFX property
	 * @return the value of lastUpdated, as a JavaFX property
	 */
	public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty()
	{
		return lastUpdatedProperty.getReadOnlyProperty();
	}

	/** Gets the value of created, as a LocalDateTime. */
	public LocalDateTime getCreated()
	{
		return createdProperty().get();
	}

	/** Gets the value of created, as a JavaFX property
	 * @return the value of created, as a JavaFX property
	 */
	public ReadOnlyObjectProperty<LocalDateTime> createdProperty()
	{
		return createdProperty.getReadOnlyProperty();
	}

	@Override
	public ObservableList<CommentBean> getComments()
	{
		EntryMessage em = LOGGER.traceEntry("getComments()");
		return LOGGER.traceExit(em, beanCommentHandler.getComments());
	}

	@Override
	public ReadOnlyStringProperty commentTextProperty()
	{
		// The text is copied from the handler on every call, so the returned property reflects the
		// latest comments only as of this call.
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
		return commentTextProperty;
	}

	@Override
	public void addComment(String newText) throws GNDBException
	{
		EntryMessage message = LOGGER.traceEntry("addComment(String): {}", newText);

		// Nothing to do if no text
		if (newText == null || newText.isBlank())
		{
			return;
		}

		beanCommentHandler.addComment(newText);

		// In explicit-save mode the comment stays in beanCommentHandler until save() passes it to
		// explicitBuilder through saveComments.
		if (explicitSave)
		{
			LOGGER.debug("addComment(): explicitSave");
		}
		else
		{
			LOGGER.debug("addComment(): NOT explicitSave");

			// Keep base item updated
			ITrug trug = TrugServer.getTrugServer().getTrug();
			// The saved result replaces baseItem. setValues then rebuilds the comment handler from
			// the stored comments.
			baseItem = trug.getGroundworkBuilder(baseItem).addComment(newText).save();

			setValues();
		}

		LOGGER.traceExit(message);
	}

	@Override
	public void addComment(CommentBean newComment) throws GNDBException
	{
		EntryMessage message = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}",
			newComment, newComment == null ? "null" : newComment.getComment());

		if (newComment == null)
		{
			return;
		}

		// Ignore comments that aren't our type
		if (newComment.getParentType() != this.getType())
		{
			return;
		}

		// Nothing to do if no text
		if (newComment.getComment() == null || newComment.getComment().isBlank())
		{
			return;
		}

		beanCommentHandler.addComment(newComment);

		if (explicitSave)
		{
			LOGGER.debug("addComment(): explicitSave");
		}
		else
		{
			LOGGER.debug("addComment(): NOT explicitSave");

			// Keep base item updated
			ITrug trug = TrugServer.getTrugServer().getTrug();
			baseItem = trug.getGroundworkBuilder(baseItem).addComment(newComment.getComment()).save();

			setValues();
		}

		LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
		LOGGER.traceExit(message);
	}

	@Override
	public void changeCommentText(CommentBean oldComment, String newText) throws GNDBException
	{
		EntryMessage message = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", oldComment, newText);

		// Nothing to do if no text
		if (newText == null || newText.isBlank())
		{
			return;
		}

		// If comment is null - but text isn't - simply add a new comment
		if (oldComment == null)
		{
			addComment(newText);
			return;
		}

		// Ignore comments that aren't our type
		if (oldComment.getParentType() != this.getType())
		{
			return;
		}

		beanCommentHandler.changeCommentText(oldComment, newText);

		if (explicitSave)
		{
			LOGGER.debug("changeCommentText(): explicitSave");
		}
		else
		{
			LOGGER.debug("changeCommentText(): NOT explicitSave");

			// Keep base item updated
			ITrug trug = TrugServer.getTrugServer().getTrug();
			IGroundworkBuilder gwb = trug.getGroundworkBuilder(baseItem).changeComment(oldComment.get().get(), newText);
			baseItem = gwb.save();

			setValues();
		}

		LOGGER.traceExit(message);
	}

	@Override
	public void changeCommentDate(CommentBean oldComment, LocalDate newDate) throws GNDBException
	{
		EntryMessage message = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", oldComment, newDate);

		// Nothing to do if no date
		if (newDate == null)
		{
			return;
		}

		// Nothing to do if no old comment
		if (oldComment == null)
		{
			return;
		}

		// Ignore comments that aren't for this bean
		if (oldComment.getParentType() != this.getType())
		{
			return;
		}

		beanCommentHandler.changeCommentDate(oldComment, newDate);

		if (explicitSave)
		{
			LOGGER.debug("changeCommentDate(): explicitSave");
		}
		else
		{
			LOGGER.debug("changeCommentDate(): NOT explicitSave");

			// Keep base item updated
			ITrug trug = TrugServer.getTrugServer().getTrug();
			IGroundworkBuilder gwb = trug.getGroundworkBuilder(baseItem).changeComment(oldComment.get().get(), newDate);
			baseItem = gwb.save();

			setValues();
		}

		LOGGER.traceExit(message);
	}

	@Override
	public void deleteComment(CommentBean comment) throws GNDBException
	{
		EntryMessage message = LOGGER.traceEntry("deleteComment(): comment={}", comment);

		// Nothing to do if no comment to delete
		if (comment == null)
		{
			return;
		}

		// Ignore comments that aren't for this bean
		if (comment.getParentType() != this.getType())
		{
			return;
		}

		// Get comment into in-memory editing layer
		beanCommentHandler.deleteComment(comment);

		if (explicitSave)
		{
			LOGGER.debug("deleteComment(): explicitSave");
		}
		else
		{
			LOGGER.debug("deleteComment(): NOT explicitSave");

			// Keep base item updated
			ITrug trug = TrugServer.getTrugServer().getTrug();
			IGroundworkBuilder gwb = trug.getGroundworkBuilder(baseItem).deleteComment(comment.get().get());
			baseItem = gwb.save();

			setValues();
		}

		LOGGER.traceExit(message);
	}

	/**
	 * Is this item in edit mode?
	 *
	 * @return true if explicit saving is enabled, false if not
	 */
	public boolean isSaveRequired()
	{
		return explicitSave;
	}

	/**
	 * Sets the explicit save mode of this item
	 *
	 * @param flag If true, sets this item to explicit saving mode
	 */
	public void setSaveRequired(boolean flag)
	{
		saveRequiredProperty.set(flag);
	}

	/**
	 * Gets the boolean property representing whether explicit
	 * save mode is in operation
	 *
	 * @return the required boolean property
	 */
	public BooleanProperty saveRequiredProperty()
	{
		return saveRequiredProperty;
	}

	/**
	 * Do we have anything to save?
	 *
	 * @return true if there's something to save, otherwise false
	 */
	@Override
	public boolean needSave()
	{
		// In immediate-save mode each change has already been written to storage, so there is
		// never anything outstanding.
		if (!explicitSave)
		{
			return false;
		}

		// Pending changes can come from the builder fields or from comment edits held in the
		// handler.
		return explicitBuilder.needSave() ||
			beanCommentHandler.needSave();
	}

	/**
	 * Can we save?
	 *
	 * @return true if not in explicit saving mode or if all mandatory values are set, otherwise false
	 */
	public boolean canSave()
	{
		// Outside explicit-save mode nothing is pending, so saving is always allowed.
		if (!explicitSave)
		{
			return true;
		}

		return explicitBuilder.canSave();
	}

	@Override
	public void save() throws GNDBException
	{
		EntryMessage message = LOGGER.traceEntry("save()");

		if (!explicitSave)
		{
			return;
		}

		// Comment edits are pushed into explicitBuilder before needSave is checked, so a
		// comment-only change still counts as something to save.
		saveComments();

		// Nothing to do if there are no changes
		if (!explicitBuilder.needSave())
		{
			return;
		}

		// TODO >! better handling of insufficient values
		if (!explicitBuilder.canSave())
		{
			// A save with mandatory values missing fails loudly, and the bean stays in
			// explicit-save mode with its pending changes.
			throw new IllegalStateException("GroundworkBean: cannot save at this time - mandatory values not set");
		}

		// The returned item replaces baseItem, so later builders start from the saved state,
		// including the key of a newly created item.
		final boolean wasNew = newItem;
		baseItem = explicitBuilder.save();
		LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", baseItem.getComments());

		// Get the new values in the Bean
		setValues();
		if (wasNew)
		{
			declareBaseListeners();
			addBaseListeners();
		}

		// No outstanding changes
		saveRequiredProperty.set(false);
		if (explicitSave) // saveRequired was already false, so no change fired above
		{
			explicitSave = false;
			explicitBuilder = null;
		}

		LOGGER.traceExit(message);
	}

	/** Save the comments attached to this groundwork */
	private void saveComments()
	{
		LOGGER.traceEntry("saveComments()");

		beanCommentHandler.saveComments(
			(comment) -> explicitBuilder.addComment(comment.getComment()),
			(comment) -> explicitBuilder.changeComment(comment.get().get(), comment.getComment()),
			(comment) -> explicitBuilder.changeComment(comment.get().get(), comment.getDate()),
			(comment) -> explicitBuilder.deleteComment(comment.get().get()));
	}

	@Override
	public void delete() throws GNDBException
	{
		LOGGER.traceEntry("delete()");

		// Nothing to delete if this is a new item
		if (newItem)
		{
			return;
		}

		if (explicitSave)
		{
			explicitBuilder.delete();

			// Explicit-save mode ends after the delete, dropping explicitBuilder.
			saveRequiredProperty.set(false);
		}
		else
		{
			ITrug trug = TrugServer.getTrugServer().getTrug();
			trug.getGroundworkBuilder(baseItem).delete();
		}
	}

	/**
	 * Cancels edit (if applicable)
	 */
	public void cancelEdit()
	{
		// Nothing to do if we're not in explicit saving mode
		if (!explicitSave)
		{
			return;
		}

		// Nothing to do if this is a new item
		if (newItem)
		{
			return;
		}

		// No outstanding changes
		saveRequiredProperty.set(false);

		// Get presented values from base item
		removeListeners();
		setValues();
		addListeners();
	}

	/**
	 * Set the defaults - used when bean isn't wrapping an existing Groundwork
	 */
	private void setDefaults()
	{
		// This ends explicit-save mode only when a base item exists; for a new item the
		// constructor's listener ignores it.
		saveRequiredProperty.setValue(Boolean.valueOf(false));

		// The date of the groundwork
		dateProperty.setValue(LocalDate.now());

		// The quantity of the groundwork
		quantityProperty.setValue(""); // NOI18N

		lastUpdatedProperty.setValue(LocalDateTime.now());
		createdProperty.setValue(LocalDateTime.now());

		// Tell everyone this is a new item
		isNewProperty.set(true);

		// baseItem is null for a new item, so the handler starts with no stored comments.
		beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
	}

	/**
	 * Set values from the base item - used when bean is wrapping an existing Groundwork
	 */
	private void setValues()
	{
		// Setting this false ends explicit-save mode for an existing item, because the
		// constructor's listener drops explicitBuilder. So every caller of setValues (save,
		// cancelEdit, the comment methods and a base item replacement) leaves the bean in
		// immediate-save mode.
		saveRequiredProperty.setValue(Boolean.valueOf(false));

		// There can always be a parent Groundwork Activity
		parentGroundworkActivityProperty.setValue(new GroundworkActivityBean(baseItem.getGroundworkActivity()));

		// Convert any optional parents to beans and raise flags if they exist
		if (baseItem.getPlantSpecies().isPresent())
		{
			hasParentPlantSpeciesProperty.set(true);
			parentPlantSpeciesProperty.setValue(new PlantSpeciesBean(baseItem.getPlantSpecies().get()));
		}
		else
		{
			hasParentPlantSpeciesProperty.set(false);
			parentPlantSpeciesProperty.setValue(null);
		}
		if (baseItem.getPlantVariety().isPresent())
		{
			hasParentPlantVarietyProperty.set(true);
			parentPlantVarietyProperty.setValue(new PlantVarietyBean(baseItem.getPlantVariety().get()));
		}
		else
		{
			hasParentPlantVarietyProperty.set(false);
			parentPlantVarietyProperty.setValue(null);
		}
		if (baseItem.getLocation().isPresent())
		{
			hasParentLocationProperty.set(true);
			parentLocationProperty.setValue(new LocationBean(baseItem.getLocation().get()));
		}
		else
		{
			hasParentLocationProperty.set(false);
			parentLocationProperty.setValue(null);
		}

		// The date of the groundwork
		dateProperty.setValue(baseItem.getDate());

		// The quantity of the groundwork
		quantityProperty.setValue(baseItem.getQuantity().orElse(""));

		lastUpdatedProperty.setValue(baseItem.getLastUpdated());
		createdProperty.setValue(baseItem.getCreated());

		// Item is definitely no longer new
		itemKey = baseItem.getKey();
		newItem = false;
		isNewProperty.set(false);

		LOGGER.debug("setvalues(): about to change BeanCommentHandler");
		// The comment handler is rebuilt from baseItem, so any comment edits held only in the old
		// handler are discarded. save() runs saveComments() first for that reason.
		beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
	}

	/**
	 * Add our listeners (do this when the object is properly created)
	 */
	private void addListeners()
	{
		parentGroundworkActivityProperty.addListener(activityIdListener);
		parentPlantSpeciesProperty.addListener(plantSpeciesIdListener);
		parentPlantVarietyProperty.addListener(plantVarietyIdListener);
		parentLocationProperty.addListener(locationIdListener);
		dateProperty.addListener(dateListener);
		quantityProperty.addListener(quantityListener);
	}

	/**
	 * Remove our listeners (used when base Groundwork becomes invalid)
	 */
	private void removeListeners()
	{
		parentGroundworkActivityProperty.removeListener(activityIdListener);
		parentPlantSpeciesProperty.removeListener(plantSpeciesIdListener);
		parentPlantVarietyProperty.removeListener(plantVarietyIdListener);
		parentLocationProperty.removeListener(locationIdListener);
		dateProperty.removeListener(dateListener);
		quantityProperty.removeListener(quantityListener);
	}

	/**
	 * Listen for changes to our base item.
	 */
	private void declareBaseListeners()
	{
		// Base item deleted: detach and revert to defaults
		baseItemDeleted = (final PropertyChangeEvent event) ->
		{
			// The bean's own listeners are removed first so that setDefaults does not try to write
			// default values to a deleted item.
			removeListeners();
			// Base listeners are removed while baseItem is still set, because removeBaseListeners
			// does nothing once baseItem is null.
			removeBaseListeners();

			// setDefaults builds the comment handler while baseItem still refers to the deleted
			// item. baseItem is cleared only afterwards.
			setDefaults();

			baseItem = null;
		};

		// Base item replaced: switch to the new base item
		baseItemReplaced = (final PropertyChangeEvent event) ->
		{
			// Check that the event data is valid
			if (event.getNewValue() != null)
			{
				// Remove existing listeners
				removeBaseListeners();
				// Set the new base item
				baseItem = (IGroundwork) event.getNewValue();
				// Make sure the view matches the new data
				removeListeners();
				setValues();
				addListeners();
				// Add listeners for new model
				addBaseListeners();
			}
		};
	}

	/**
	 * Add our listeners for base item property changes (do this when replacing the existing base item)
	 */
	private void addBaseListeners()
	{
		// Nothing to do if base item is null
		if (baseItem == null)
		{
			return;
		}

		baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
		baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
	}

	/**
	 * Remove our listeners for base item property changes (used when base item becomes invalid)
	 */
	private void removeBaseListeners()
	{
		// Nothing to do if base item is null
		if (baseItem == null)
		{
			return;
		}

		baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
		baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
	}

	@Override
	public String toString()
	{
		return "GroundworkBean wrapping " + baseItem; // NOI18N
	}
}
