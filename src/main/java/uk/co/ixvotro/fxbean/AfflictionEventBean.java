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
import uk.co.ixvotro.spi.IAffliction;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IAfflictionEventBuilder;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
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

/**
 * This class wraps a JavaFX bean around a Trug affliction event, presenting an editable form of an
 * affliction event item to user-level classes. It also represents a new affliction event item to be added.
 *
 * This Bean uses the "Explicit Builder pattern". Rather than instantiate an AfflictionEvent object, it makes
 * an instance of an AfflictionEventBuilder object retrieved from the Trug. Property change listeners on Bean
 * properties then update this Builder object as the values are set on the Bean.
 *
 * When the saveRequired property is set, changes to properties and comments are collected in the Builder
 * and nothing is written to the database until save() is called; cancelEdit() reverts the bean to the
 * values of the base item.
 * When the saveRequired property is not set, each change is saved to the database immediately.
 * A new item starts with the saveRequired property set.
 *
 *
 * NOTE:  this class is not Thread-safe - behaviour is undefined if multiple threads call methods
 *          and methods may not provide a true picture of the Trug database state
 */
public final class AfflictionEventBean implements INotebookBean
{
    private static final Logger LOGGER = LogManager.getLogger();

    private IAfflictionEvent baseItem = null;
    /**
     * Stays 0 until the item has been stored.
     */
    private Integer itemKey = 0;
    private boolean newItem = false;

    /**
     * explicitBuilder is non-null exactly while this is true. Both are assigned together, only in
     * the saveRequired listener.
     */
    private boolean explicitSave = false;
    private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired", explicitSave);
    private IAfflictionEventBuilder explicitBuilder = null;

    private PropertyChangeListener baseItemDeleted;
    private PropertyChangeListener baseItemReplaced;

    private final SimpleObjectProperty<AfflictionBean> parentAfflictionProperty =
            new SimpleObjectProperty<>(this, "affliction", null);
    /**
     * Listeners are held in fields so that removeListeners() can detach the same instances later.
     */
    private final ChangeListener<AfflictionBean> afflictionIdListener =
            (ObservableValue<? extends AfflictionBean> value, AfflictionBean oldBean, AfflictionBean newBean)
            -> onAfflictionIdChange(value, oldBean, newBean);

    private final SimpleObjectProperty<PlantSpeciesBean> parentPlantSpeciesProperty =
                            new SimpleObjectProperty<>(this, "plantSpecies", null);
    private final ChangeListener<PlantSpeciesBean> plantSpeciesIdListener =
            (ObservableValue<? extends PlantSpeciesBean> value, PlantSpeciesBean oldBean,
                PlantSpeciesBean newBean) -> onPlantSpeciesIdChange(value, oldBean, newBean);
    private final ReadOnlyBooleanWrapper hasParentPlantSpeciesProperty =
                            new ReadOnlyBooleanWrapper(this, "hasPlantSpecies", false);

    private final SimpleObjectProperty<PlantVarietyBean> parentPlantVarietyProperty =
                            new SimpleObjectProperty<>(this, "plantVariety", null);
    private final ChangeListener<PlantVarietyBean> plantVarietyIdListener =
            (ObservableValue<? extends PlantVarietyBean> value, PlantVarietyBean oldBean, PlantVarietyBean newBean)
            -> onPlantVarietyIdChange(value, oldBean, newBean);
    private final ReadOnlyBooleanWrapper hasParentPlantVarietyProperty =
                            new ReadOnlyBooleanWrapper(this, "hasPlantVariety", false);

    private final SimpleObjectProperty<LocationBean> parentLocationProperty =
                            new SimpleObjectProperty<>(this, "location", null);
    private final ChangeListener<LocationBean> locationIdListener =
            (ObservableValue<? extends LocationBean> value, LocationBean oldBean, LocationBean newBean)
            -> onLocationIdChange(value, oldBean, newBean);
    private final ReadOnlyBooleanWrapper hasParentLocationProperty =
                            new ReadOnlyBooleanWrapper(this, "hasLocation", false);

    /**
     * A new entry defaults to today.
     */
    private final SimpleObjectProperty<LocalDate> dateProperty =
                            new SimpleObjectProperty<>(this, "date", LocalDate.now());
    private final ChangeListener<LocalDate> dateListener =
            (ObservableValue<? extends LocalDate> value, LocalDate oldDate, LocalDate newDate)
            -> onDateChange(value, oldDate, newDate);

    private final SimpleStringProperty quantityProperty = new SimpleStringProperty(this, "quantity", "");
    private final ChangeListener<String> quantityListener =
            (ObservableValue<? extends String> value, String oldQuantity, String newQuantity)
            -> onQuantityChange(value, oldQuantity, newQuantity);

    private final SimpleStringProperty severityProperty = new SimpleStringProperty(this, "severity", "");
    private final ChangeListener<String> severityListener =
            (ObservableValue<? extends String> value, String oldSeverity, String newSeverity)
            -> onSeverityChange(value, oldSeverity, newSeverity);

    //read-only property updated on changes to base entity object
    private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty =
                            new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());
    private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty =
                            new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());

    /**
     * These are created lazily; null means the Trug has not been asked yet.
     */
    private ReadOnlyBooleanWrapper canDeleteProperty = null;
    private ReadOnlyBooleanWrapper hasAncestorProperty = null;
    private ReadOnlyBooleanWrapper hasDescendantProperty = null;

    //read-only property that reflects whether there is a base IAfflictionEvent or not
    private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);


    /**
     * Replaced on every setValues() and setDefaults(), which is why commentTextProperty() copies
     * its text on each call.
     */
    private BeanCommentHandler<IAfflictionEvent> beanCommentHandler;
    private final ReadOnlyStringWrapper commentTextProperty =
                            new ReadOnlyStringWrapper(this, "commentText", "");

    public AfflictionEventBean()
    {
        this(null);
    }

    public AfflictionEventBean(IAfflictionEvent baseItem)
    {
        ChangeListener<Boolean> listener =
            (ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) ->
            {
                // Switching explicit mode on takes a fresh builder from the Trug for the current
                // base item, which is null for a new item. Setting it true again while already on
                // keeps the existing builder and its pending changes.
                if (newValue && !explicitSave)
                {
                    explicitSave = true;
                    explicitBuilder = TrugServer.getTrugServer().getTrug().getAfflictionEventBuilder(this.baseItem);
                }
                // Explicit mode is only left while there is a base item. A new item keeps
                // collecting changes in its builder, even if saveRequired is set false, until a
                // base item exists.
                if (!newValue && explicitSave && this.baseItem != null)
                {
                    explicitSave = false;
                    explicitBuilder = null;
                }
            };
        saveRequiredProperty.addListener(listener);

        // A null base item means a new entry: get() returns empty until save() stores it.
        if (baseItem == null)
        {
            newItem = true;
            // saveRequired is switched on last, after setDefaults() has set it false, so the
            // builder is created once, here.
            addListeners();
            setDefaults();
            //a new item collects its values in a builder until save() is called
            saveRequiredProperty.set(true);
        }
        else
        {
            this.baseItem = baseItem;
            this.itemKey = this.baseItem.getKey();
            newItem = false;
            // Values are loaded before the change listeners are attached, so filling the
            // properties from the stored item does not trigger writes back to the Trug.
            setValues();
            addListeners();
            declareBaseListeners();
            addBaseListeners();
        }
    }

    /**
     * Return an optional containing an affliction event object
     * @return empty if a new entry, an Optional containing an affliction event object if an existing entry
     */
    public Optional<IAfflictionEvent> get() { return getValue(); }
    public Optional<IAfflictionEvent> getValue() { return Optional.ofNullable(baseItem); }

    @Override
    public NotebookEntryType getType() { return NotebookEntryType.AFFLICTIONEVENT; }

    @Override
    public Integer getKey() { return itemKey; }

    /**
     * Is the object stored in this bean the same object as the one stored in the specified bean
     * @param bean the bean to test for object equality
     * @return true only if both beans reference the same AfflictionEvent object instance.
     */
    @Override
    public boolean sameAs(INotebookBean bean)
    {
        // The cast below relies on every bean of type AFFLICTIONEVENT being an
        // AfflictionEventBean.
        if (bean == null || bean.getType() != NotebookEntryType.AFFLICTIONEVENT)
        {
            return false;
        }
        // Beans with no stored item never match, not even a bean compared with itself.
        if (((AfflictionEventBean)bean).baseItem == null || baseItem == null)
        {
            return false;
        }
        return baseItem.sameAs(((AfflictionEventBean)bean).baseItem);
    }

    @Override
    public boolean isNew() { return isNewProperty().get(); }

    /**
     * Retrieve read-only property indicating whether this is a new item or not
     * @return a new item will return true, an existing item will return false
     */
    @Override
    public ReadOnlyBooleanProperty isNewProperty()
    {
        if (isNewProperty == null)
        {
            isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
        }
        return isNewProperty.getReadOnlyProperty();
    }

    /**
     * Is it legal to actually delete this object from the Trug?
     * @return  true if the object can be deleted
     */
    @Override
    public boolean canDelete() throws GNDBException
    {
        return canDeleteProperty().get();
    }

    /**
     * retrieve a read-only property that will return true if this bean can be deleted
     * @return true if this item can be deleted, false if it cannot be deleted
     */
    @Override
    public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException
    {
        if (canDeleteProperty == null)
        {
            // The Trug is asked only on the first call. The result is cached for the life of the
            // bean, so later changes in the Trug are not reflected.
            boolean canDelete = TrugServer.getTrugServer().getTrug().getAfflictionEventBuilder(baseItem).canDelete();
            canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
        }
        return canDeleteProperty.getReadOnlyProperty();
    }

    /**
     * Does this object have another notebook entry item as an ancestor
     * i.e. is this a descendant?
     * @return true if this object has an ancestor, false if it does not
     */
    @Override
    public boolean hasAncestor() throws GNDBException
    {
        return hasAncestorProperty().get();
    }

    /**
     * retrieve a read-only property that will return true if this bean has an ancestor
     * @return read-only property that returns true if this bean has an ancestor
     */
    @Override
    public ReadOnlyBooleanProperty hasAncestorProperty() throws GNDBException
    {
        if (hasAncestorProperty == null)
        {
            // The Trug is asked only when no flag exists yet; setAncestor() may already have
            // created it as true.
            boolean hasAncestor =
                TrugServer.getTrugServer().getTrug().getAfflictionEventBuilder(baseItem).hasAncestor();
            getHasAncestorProperty().set(hasAncestor);
        }
        return hasAncestorProperty.getReadOnlyProperty();
    }

    private ReadOnlyBooleanWrapper getHasAncestorProperty()
    {
        if (hasAncestorProperty == null)
        {
            hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
        }
        return hasAncestorProperty;
    }

    /**
     * Returns a StoryLineTree of the ancestors, ancestors' ancestors etc of this entry in notebook order.
     * If there are no ancestors, returns an empty StoryLineTree.
     * @return The tree of ancestor beans of this bean
     * @throws GNDBException if cannot retrieve ancestors
     */
    @Override
    public StoryLineTree<? extends INotebookBean> getAncestors() throws GNDBException
    {
        final EntryMessage message = LOGGER.traceEntry("getAncestors()");

        // A new item has no storyline yet.
        if (baseItem == null)
        {
            return StoryLineTree.emptyTree();
        }

        StoryLineTree<? extends INotebookBean> tree =
            TrugServer.getTrugServer().getTrug().getAfflictionEventBuilder(baseItem).getAncestors().copyTree(
                (entry) ->
            {
                INotebookBean bean = null;
                // Entry types without a case here map to a null bean in the copied tree.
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

                    default:
                        break;
                }
                return bean;
            });
        return LOGGER.traceExit(message, tree);
    }

    /**
     * Make the bean referenced as a parent an ancestor to this bean
     * @param bean the purchase item bean to become the ancestor
     */
    public void setAncestor(PurchaseItemBean bean) throws GNDBException
    {
        LOGGER.debug("setAncestor(): explicitSave: {}, parent: {}", explicitSave, bean);

        if (explicitSave)
        {
            // The ancestor must be a stored item: its bean must hold a value for the cast, or
            // get() on an empty Optional throws.
            explicitBuilder.ancestor(bean.get().get());
        }
        else
        {
            TrugServer.getTrugServer().getTrug().getAfflictionEventBuilder(baseItem)
                                                .ancestor(bean.get().get()).save();
        }
        // getHasAncestorProperty() is used rather than the field, so the flag exists even if
        // hasAncestorProperty() was never called. That method then returns this cached true
        // without asking the Trug.
        getHasAncestorProperty().set(true);
        // The ancestor bean caches its own hasDescendant flag, so it is told directly instead of
        // querying again.
        bean.notifyDescendantAdded();

        LOGGER.debug("[ {} ] made descendant of [ {} ]", baseItem, bean.get().get());
    }

    /**
     * Make the bean referenced as a parent an ancestor to this bean
     * @param bean the groundwork bean to become the ancestor
     */
    public void setAncestor(GroundworkBean bean) throws GNDBException
    {
        LOGGER.debug("setAncestor(): explicitSave: {}, parent: {}", explicitSave, bean);

        if (explicitSave)
        {
            explicitBuilder.ancestor(bean.get().get());
        }
        else
        {
            TrugServer.getTrugServer().getTrug().getAfflictionEventBuilder(baseItem)
                                                .ancestor(bean.get().get()).save();
        }
        getHasAncestorProperty().set(true);
        bean.notifyDescendantAdded();

        LOGGER.debug("[ {} ] made descendant of [ {} ]", baseItem, bean.get().get());
    }

    /**
     * Make the bean referenced as a parent an ancestor to this bean
     * @param bean the affliction event bean to become the ancestor
     */
    public void setAncestor(AfflictionEventBean bean) throws GNDBException
    {
        LOGGER.debug("setAncestor(): explicitSave: {}, parent: {}", explicitSave, bean);

        if (explicitSave)
        {
            // The ancestor bean must wrap a stored item; a new AfflictionEventBean returns an
            // empty Optional and get() would throw.
            explicitBuilder.ancestor(bean.get().get());
        }
        else
        {
            TrugServer.getTrugServer().getTrug().getAfflictionEventBuilder(baseItem)
                                                .ancestor(bean.get().get()).save();
        }
        getHasAncestorProperty().set(true);
        bean.notifyDescendantAdded();

        LOGGER.debug("[ {} ] made descendant of [ {} ]", baseItem, bean.get().get());
    }

    /**
     * Make the bean referenced as a parent an ancestor to this bean
     * @param bean the new ancestor
     */
    public void setAncestor(HusbandryBean bean) throws GNDBException
    {
        LOGGER.debug("setAncestor(): explicitSave: {}, parent: {}", explicitSave, bean);

        if (explicitSave)
        {
            explicitBuilder.ancestor(bean.get().get());
        }
        else
        {
            TrugServer.getTrugServer().getTrug().getAfflictionEventBuilder(baseItem)
                                                .ancestor(bean.get().get()).save();
        }
        getHasAncestorProperty().set(true);
        bean.notifyDescendantAdded();

        LOGGER.debug("[ {} ] made descendant of [ {} ]", baseItem, bean.get().get());
    }

    /**
     * The Drop-Leaf operation removes the current ancestor without replacement.
     * This is only done for an existing item that has an ancestor and no descendants, otherwise this method will have no effect.
     * It is valid to call this method even if there are no ancestors.
     * @throws GNDBException if an error occurs accessing the Trug
     */
    public void dropLeaf() throws GNDBException
    {
        LOGGER.debug("dropLeaf(): explicitSave: {}", explicitSave);

        if (newItem)
        {
            return;
        }
        if (hasDescendant())
        {
            return;
        }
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
            TrugServer.getTrugServer().getTrug().getAfflictionEventBuilder(baseItem).dropLeaf();
        }
        // hasAncestor() above has already created this wrapper, so it cannot be null here.
        hasAncestorProperty.set(false);

        LOGGER.info("[ {} ] orphaned", baseItem);
    }

    /**
     * Does this object have another notebook entry item as a descendant?
     * i.e. is this an ancestor?
     * @return true if this object has a descendant, false if it does not
     */
    @Override
    public boolean hasDescendant() throws GNDBException
    {
        return hasDescendantProperty().get();
    }

    /**
     * retrieve a read-only property that will return true if this bean has a descendant
     * @return read-only property that returns true if this bean has a descendant
     */
    @Override
    public ReadOnlyBooleanProperty hasDescendantProperty() throws GNDBException
    {
        if (hasDescendantProperty == null)
        {
            // Cached after the first query. notifyDescendantAdded() is the only route that changes
            // it afterwards.
            boolean hasDescendant =
                TrugServer.getTrugServer().getTrug().getAfflictionEventBuilder(baseItem).hasDescendant();
            hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant", hasDescendant);
        }
        return hasDescendantProperty.getReadOnlyProperty();
    }

    /*
        Package-private function that allows another bean of the same type in this package to inform
        this bean that a descendant has been added
     */
    void notifyDescendantAdded()
    {
        // Creating the wrapper as true here skips the Trug query that hasDescendantProperty()
        // would otherwise make.
        if (hasDescendantProperty == null)
        {
            hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant", true);
        }
        else
        {
            hasDescendantProperty.set(true);
        }
    }

    /**
     * Returns a StoryLineTree of the descendants, descendants' descendants etc of this entry in notebook order.
     * If there are no descendants, returns an empty StoryLineTree.
     * @return The tree of descendant beans of this bean
     * @throws GNDBException if cannot retrieve descendants
     */
    @Override
    public StoryLineTree<? extends INotebookBean> getDescendants() throws GNDBException
    {
        final EntryMessage message = LOGGER.traceEntry("getDescendants()");

        if (baseItem == null)
        {
            return StoryLineTree.emptyTree();
        }

        StoryLineTree<? extends INotebookEntry> descendants =
            TrugServer.getTrugServer().getTrug().getAfflictionEventBuilder(baseItem).getDescendants();

        // A missing descendant tree is treated the same as an empty one.
        if (descendants == null)
        {
            return StoryLineTree.emptyTree();
        }

        StoryLineTree<? extends INotebookBean> tree = descendants.copyTree(
            (entry) ->
                    {
                        INotebookBean bean = null;
                        switch (entry.getType())
                        {
                            case PURCHASEITEM:
                                bean = new PurchaseItemBean((IPurchaseItem)entry);
                                break;

                            case GROUNDWORK:
                                bean = new GroundworkBean((IGroundwork)entry);
                                break;

                            case AFFLICTIONEVENT:
                                bean = new AfflictionEventBean((IAfflictionEvent)entry);
                                break;

                            case HUSBANDRY:
                                bean = new HusbandryBean((IHusbandry)entry);
                                break;

                            case SALEITEM:
                                bean = new SaleItemBean((ISaleItem)entry);
                                break;

                            default:
                                break;
                        }
                        return bean;
                    });
        return LOGGER.traceExit(message, tree);
    }

    /********************************************************************************
     *
     * Bean property Methods
     *
     ********************************************************************************/

    public AfflictionBean getAffliction() { return afflictionProperty().getValue(); }
    public void setAffliction(AfflictionBean bean) { afflictionProperty().setValue(bean); }
    public void setAffliction(IAffliction affliction) { afflictionProperty().setValue(new AfflictionBean(affliction)); }
    public ObjectProperty<AfflictionBean> afflictionProperty() { return parentAfflictionProperty; }
    /*
        Changing the affliction updates the builder, or the database right away if not explicitly saving -
            the whole item is not rebuilt
     */
    private void onAfflictionIdChange(ObservableValue<? extends AfflictionBean> value,
                                        AfflictionBean oldBean, AfflictionBean newBean)
    {
        final EntryMessage message = LOGGER.traceEntry("onAfflictionIdChange(): old={}, new={}", oldBean, newBean);

        // A null affliction is ignored rather than cleared, unlike plant species, variety and
        // location. The affliction can only be replaced.
        if (newBean == null)
        {
            LOGGER.debug("onAfflictionIdChange(): nval is null");
            return;
        }
        // setValues() wraps the stored affliction in a new bean on every reload, so this listener
        // fires even when the affliction itself is unchanged. The sameAs test stops that from
        // becoming a builder change or a database write.
        if (newBean.sameAs(oldBean))
        {
            LOGGER.debug("onAfflictionIdChange(): nval is sameAs old");
            return;
        }
        // A bean for an unsaved affliction has no stored item to pass on. It is held in the
        // property but never reaches the builder or the Trug.
        if (!newBean.isNew())
        {

            if (explicitSave)
            {
                explicitBuilder.affliction(newBean.get().get());
            }
            else
            {
                LOGGER.debug("onAfflictionIdChange(): NOT explicitSave");
                ITrug trug = TrugServer.getTrugServer().getTrug();
                try
                {
                    baseItem = trug.getAfflictionEventBuilder(baseItem).affliction(newBean.get().get()).save();
                }
                catch (GNDBException e)
                {
                    throw new GNDBRuntimeException(e);
                }
            }
        }
        LOGGER.traceExit(message);
    }

    /*
        This method retrieves a read-only property
     */
    public boolean hasPlantSpecies() { return hasPlantSpeciesProperty().getValue(); }
    public ReadOnlyBooleanProperty hasPlantSpeciesProperty() { return hasParentPlantSpeciesProperty.getReadOnlyProperty(); }
    public PlantSpeciesBean getPlantSpecies() { return plantSpeciesProperty().getValue(); }
    public void setPlantSpecies(PlantSpeciesBean bean) { plantSpeciesProperty().setValue(bean); }
    public void setPlantSpecies(IPlantSpecies species) { plantSpeciesProperty().setValue(new PlantSpeciesBean(species)); }
    public ObjectProperty<PlantSpeciesBean> plantSpeciesProperty() { return parentPlantSpeciesProperty; }
    /*
        Update the read only hasParentPlantSpecies property to be true/false depending on whether the passed
            plant species bean has data or is a null reference.
        Changing the parent updates the builder, or the database right away if not explicitly saving -
            the whole item is not rebuilt
     */
    private void onPlantSpeciesIdChange( ObservableValue<? extends PlantSpeciesBean> value,
                                         PlantSpeciesBean oldBean, PlantSpeciesBean newBean )
    {
        final EntryMessage message = LOGGER.traceEntry("onPlantSpeciesIdChange(): old={}, new={}", oldBean, newBean);

        // This is the same guard as for the affliction: a reload creates a new bean for an
        // unchanged species.
        if (newBean != null && newBean.sameAs(oldBean))
        {
            LOGGER.debug("onPlantSpeciesIdChange(): nval is sameAs old");
            return;
        }

        // The flag follows the property even for an unsaved species bean, which is not written
        // anywhere.
        hasParentPlantSpeciesProperty.set(newBean != null);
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
                    baseItem = trug.getAfflictionEventBuilder(baseItem).plantSpecies(newBean.get().get()).save();
                }
                catch (GNDBException e)
                {
                    throw new GNDBRuntimeException(e);
                }
            }
        }
        else if (newBean == null)
        {
            // Removing the species is recorded as an explicit null, in the builder or directly in
            // the Trug.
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
                    baseItem = trug.getAfflictionEventBuilder(baseItem).plantSpecies(null).save();
                }
                catch (GNDBException e)
                {
                    throw new GNDBRuntimeException(e);
                }
            }
        }
        LOGGER.traceExit(message);
    }

    /*
        This method retrieves a read-only property
     */
    public boolean hasPlantVariety() { return hasPlantVarietyProperty().getValue(); }
    public ReadOnlyBooleanProperty hasPlantVarietyProperty() { return hasParentPlantVarietyProperty.getReadOnlyProperty(); }
    public PlantVarietyBean getPlantVariety() { return plantVarietyProperty().getValue(); }
    public void setPlantVariety(PlantVarietyBean bean) { plantVarietyProperty().setValue(bean); }
    public void setPlantVariety(IPlantVariety variety) { plantVarietyProperty().setValue(new PlantVarietyBean(variety)); }
    public ObjectProperty<PlantVarietyBean> plantVarietyProperty() { return parentPlantVarietyProperty; }
    /*
        Update the read only hasParentPlantVariety property to be true/false depending on whether the passed
            plant variety bean has data or is a null reference.
        Changing the parent updates the builder, or the database right away if not explicitly saving -
            the whole item is not rebuilt
     */
    private void onPlantVarietyIdChange( ObservableValue<? extends PlantVarietyBean> value,
                                         PlantVarietyBean oldBean, PlantVarietyBean newBean )
    {
        final EntryMessage message = LOGGER.traceEntry("onPlantVarietyIdChange(): old={}, new={}", oldBean, newBean);

        // This is the same guard as for species: a reload creates a new bean for an unchanged
        // variety.
        if (newBean != null && newBean.sameAs(oldBean))
        {
            LOGGER.debug("onPlantVarietyIdChange(): nval is sameAs old");
            return;
        }

        hasParentPlantVarietyProperty.set(newBean != null);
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
                    baseItem = trug.getAfflictionEventBuilder(baseItem).plantVariety(newBean.get().get()).save();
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
                    baseItem = trug.getAfflictionEventBuilder(baseItem).plantVariety(null).save();
                }
                catch (GNDBException e)
                {
                    throw new GNDBRuntimeException(e);
                }
            }
        }
        LOGGER.traceExit(message);
    }

    /*
        This method retrieves a read-only property
     */
    public boolean hasLocation() { return hasLocationProperty().getValue(); }
    public ReadOnlyBooleanProperty hasLocationProperty() { return hasParentLocationProperty.getReadOnlyProperty(); }
    public LocationBean getLocation() { return locationProperty().getValue(); }
    public void setLocation(LocationBean bean) { locationProperty().setValue(bean); }
    public void setLocation(ILocation location) { locationProperty().setValue(new LocationBean(location)); }
    public ObjectProperty<LocationBean> locationProperty() { return parentLocationProperty; }
    /*
        Update the read only hasParentLocation property to be true/false depending on whether the passed
            location bean has data or is a null reference.
        Changing the parent updates the builder, or the database right away if not explicitly saving -
            the whole item is not rebuilt
     */
    private void onLocationIdChange( ObservableValue<? extends LocationBean> value,
                                     LocationBean oldBean, LocationBean newBean )
    {
        final EntryMessage message = LOGGER.traceEntry("onLocationIdChange(): old={}, new={}", oldBean, newBean);

        // This is the same guard as for species: a reload creates a new bean for an unchanged
        // location.
        if (newBean != null && newBean.sameAs(oldBean))
        {
            LOGGER.debug("onLocationIdChange(): nval is sameAs old");
            return;
        }

        hasParentLocationProperty.set(newBean != null);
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
                    baseItem = trug.getAfflictionEventBuilder(baseItem).location(newBean.get().get()).save();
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
                    baseItem = trug.getAfflictionEventBuilder(baseItem).location(null).save();
                }
                catch (GNDBException e)
                {
                    throw new GNDBRuntimeException(e);
                }
            }
        }
        LOGGER.traceExit(message);
    }

    public LocalDate getDate() { return dateProperty.get(); }
    public void setDate(LocalDate date) { dateProperty.set(date); }
    public ObjectProperty<LocalDate> dateProperty() { return dateProperty; }
    private void onDateChange(ObservableValue<? extends LocalDate> value, LocalDate oldDate, LocalDate newDate)
    {
        final EntryMessage message = LOGGER.traceEntry("onDateChange(): old={}, new={}", oldDate, newDate);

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
                // Date, quantity and severity keep the item returned by save() as the new base
                // item, as do the parent changes above.
                baseItem = trug.getAfflictionEventBuilder(baseItem).date(newDate).save();
            }
            catch (GNDBException e)
            {
                throw new GNDBRuntimeException(e);
            }
        }
        LOGGER.traceExit(message);
    }

    public String getQuantity() { return quantityProperty.get(); }
    public void setQuantity(String quantity) { quantityProperty.set(quantity); }
    public StringProperty quantityProperty() { return quantityProperty; }

    private void onQuantityChange(ObservableValue<? extends String> value, String oldQuantity, String  newQuantity)
    {
        final EntryMessage message = LOGGER.traceEntry("onQuantityChange(): old={}, new={}", oldQuantity, newQuantity);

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
                baseItem = trug.getAfflictionEventBuilder(baseItem).quantity(newQuantity).save();
            }
            catch (GNDBException e)
            {
                throw new GNDBRuntimeException(e);
            }
        }
        LOGGER.traceExit(message);
    }

    public String getSeverity() { return severityProperty.get(); }
    public void setSeverity(String severity) { severityProperty.set(severity); }
    public StringProperty severityProperty() { return severityProperty; }

    private void onSeverityChange(ObservableValue<? extends String> value, String oldSeverity, String  newSeverity)
    {
        final EntryMessage message = LOGGER.traceEntry("onSeverityChange(): old={}, new={}", oldSeverity, newSeverity);

        if (explicitSave)
        {
            LOGGER.debug("onSeverityChange(): explicitSave");
            explicitBuilder.severity(newSeverity);
        }
        else
        {
            LOGGER.debug("onSeverityChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try
            {
                baseItem = trug.getAfflictionEventBuilder(baseItem).severity(newSeverity).save();
            }
            catch (GNDBException e)
            {
                throw new GNDBRuntimeException(e);
            }
        }
        LOGGER.traceExit(message);
    }

    public LocalDateTime getLastUpdated() { return lastUpdatedProperty.get(); }
    public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() { return lastUpdatedProperty.getReadOnlyProperty(); }

    public LocalDateTime getCreated() { return createdProperty.get(); }
    public ReadOnlyObjectProperty<LocalDateTime> createdProperty() { return createdProperty.getReadOnlyProperty(); }

    @Override
    public ObservableList<CommentBean> getComments()
    {
        final EntryMessage message = LOGGER.traceEntry("getComments()");
        return LOGGER.traceExit(message, beanCommentHandler.getComments());
    }

    @Override
    public ReadOnlyStringProperty commentTextProperty()
    {
        // update the commenttextproperty in case it has changed from a base item reset
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
        return commentTextProperty;
    }


    @Override
    public void addComment(String comment) throws GNDBException
    {
        final EntryMessage message = LOGGER.traceEntry("addComment({})", comment);

        // Null or blank text is ignored, so no empty comment is ever recorded.
        if (comment == null || comment.isBlank())
        {
            return;
        }

        // The handler records the change in both modes. In direct mode the write below is followed
        // by setValues(), which replaces the handler with one built from the saved item.
        beanCommentHandler.addComment(comment);

        if (explicitSave)
        {
            LOGGER.debug("addComment(): explicitSave");
        }
        else
        {
            LOGGER.debug("addComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getAfflictionEventBuilder(baseItem).addComment(comment).save();
            setValues();
        }
        LOGGER.traceExit(message);
    }

    @Override
    public void addComment(CommentBean bean) throws GNDBException
    {
        final EntryMessage message = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}", bean,
                (bean == null) ? "null" : bean.getComment());

        if (bean == null)
        {
            return;
        }
        // Comments belonging to another kind of entry are ignored.
        if (bean.getParentType() != this.getType())
        {
            return;
        }
        if (bean.getComment() == null || bean.getComment().isBlank())
        {
            return;
        }

        beanCommentHandler.addComment(bean);

        if (explicitSave)
        {
            LOGGER.debug("addComment(): explicitSave");
        }
        else
        {
            LOGGER.debug("addComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getAfflictionEventBuilder(baseItem).addComment(bean.getComment()).save();
            setValues();
        }

        LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
        LOGGER.traceExit(message);
    }

    @Override
    public void changeCommentText(CommentBean bean, String text) throws GNDBException
    {
        final EntryMessage message = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", bean, text);

        if (text == null || text.isBlank())
        {
            return;
        }

        // A text change with no comment bean is treated as a new comment.
        if (bean == null)
        {
            addComment(text);
            return;
        }
        else if (bean.getParentType() != this.getType())
        {
            return;
        }

        beanCommentHandler.changeCommentText(bean, text);

        if (explicitSave)
        {
            LOGGER.debug("changeCommentText(): explicitSave");
        }
        else
        {
            LOGGER.debug("changeCommentText(): NOT explicitSave");
            // In direct mode the comment bean must wrap a stored comment for the cast.
            baseItem = TrugServer.getTrugServer().getTrug().getAfflictionEventBuilder(baseItem).changeComment(bean.get().get(), text).save();
            setValues();
        }
        LOGGER.traceExit(message);
    }

    @Override
    public void changeCommentDate(CommentBean bean, LocalDate date) throws GNDBException
    {
        final EntryMessage message = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", bean, date);

        // A null date leaves the comment unchanged.
        if (date == null)
        {
            return;
        }
        if (bean == null)
        {
            return;
        }
        else if (bean.getParentType() != this.getType())
        {
            return;
        }

        beanCommentHandler.changeCommentDate(bean, date);

        if (explicitSave)
        {
            LOGGER.debug("changeCommentDate(): explicitSave");
        }
        else
        {
            LOGGER.debug("changeCommentDate(): NOT explicitSave");
            // In direct mode the comment bean must wrap a stored comment for the cast.
            baseItem = TrugServer.getTrugServer().getTrug().getAfflictionEventBuilder(baseItem).changeComment(bean.get().get(), date).save();
            setValues();
        }

        LOGGER.traceExit(message);
    }

    @Override
    public void deleteComment(CommentBean bean) throws GNDBException
    {
        final EntryMessage message = LOGGER.traceEntry("deleteComment(): comment={}", bean);

        if (bean == null)
        {
            return;
        }
        else if (bean.getParentType() != this.getType())
        {
            return;
        }

        beanCommentHandler.deleteComment(bean);

        if (explicitSave)
        {
            LOGGER.debug("deleteComment(): explicitSave");
        }
        else
        {
            LOGGER.debug("deleteComment(): NOT explicitSave");
            // In direct mode the comment bean must wrap a stored comment for the cast.
            baseItem = TrugServer.getTrugServer().getTrug().getAfflictionEventBuilder(baseItem).deleteComment(bean.get().get()).save();
            setValues();
        }
        LOGGER.traceExit(message);
    }

    /**
     * This reports the mode actually in force, not the property value. For a new item the two
     * differ if saveRequired is set false before the first save.
     */
    public boolean isSaveRequired() { return explicitSave; }
    public void setSaveRequired(boolean required) { saveRequiredProperty.set(required); }
    public BooleanProperty saveRequiredProperty() { return saveRequiredProperty; }

    @Override
    public boolean needSave()
    {
        if (!explicitSave)
        {
            return false;   // nothing to save
        }
        // Comment edits held by the handler count as pending even before save() passes them to the
        // builder.
        return explicitBuilder.needSave() || beanCommentHandler.needSave();
    }

    /**
     * Can the changes be saved at this time?
     * @return true if there is nothing to save or if the save can proceed.
     */
    public boolean canSave()
    {
        // without explicit save, there is no save needed
        if (!explicitSave)
        {
            return true;
        }
        // Only the builder is asked, so pending comments never block a save.
        return explicitBuilder.canSave();
    }

    /**
     *  Save all of the changes made to the bean and its Object to the Trug.
     *  Throws an IllegalStateException if mandatory values are not set
     * @throws GNDBException if something goes wrong during the save.
     */
    @Override
    public void save() throws GNDBException
    {
        final EntryMessage message = LOGGER.traceEntry("save()");

        if (!explicitSave)
        {
            return;
        }

        saveComments();

        // comments are passed to the builder first, so the save check has to occur after that
        //only truly needs to save if the builder needs to save
        if (!explicitBuilder.needSave())
        {
            // If neither values nor comments changed, nothing is written and explicit mode stays
            // on.
            return;
        }

        if (!explicitBuilder.canSave())
        {
            throw new IllegalStateException("AfflictionEventBean: cannot save at this time - mandatory values not set");
        }

        // For a new item this is the first time a base item exists. setValues() below can now end
        // explicit mode and fill itemKey, created and lastUpdated from the stored item.
        boolean wasNew = newItem;
        baseItem = explicitBuilder.save();
        LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", baseItem.getComments());
        setValues();
        if (wasNew)
        {
            declareBaseListeners();
            addBaseListeners();
        }

        // If the flag was already false for a new item, setValues() fired no change, so explicit
        // mode is ended here.
        if (explicitSave)
        {
            explicitSave = false;
            explicitBuilder = null;
        }
        saveRequiredProperty.set(false);
        LOGGER.traceExit(message);
    }

    private void saveComments()
    {
        LOGGER.traceEntry("saveComments()");
        // Each pending handler change is replayed into the builder: additions, text changes, date
        // changes and deletions.
        beanCommentHandler.saveComments(
            (CommentBean bean) -> explicitBuilder.addComment(bean.getComment()),
            (CommentBean bean) -> explicitBuilder.changeComment(bean.get().get(), bean.getComment()),
            (CommentBean bean) -> explicitBuilder.changeComment(bean.get().get(), bean.getDate()),
            (CommentBean bean) -> explicitBuilder.deleteComment(bean.get().get())
        );
    }

    /**
     * remove this primary entry from the Trug database
     */
    @Override
    public void delete() throws GNDBException
    {
        LOGGER.traceEntry("delete()");
        // A new item has nothing stored to delete.
        if (newItem)
        {
            return;
        }

        if (explicitSave)
        {
            explicitBuilder.delete();

            // Explicit mode ends right after the delete, discarding the builder and any pending
            // edits.
            saveRequiredProperty.set(false);
        }
        else
        {
            // In direct mode a fresh builder is taken from the Trug for the delete.
            TrugServer.getTrugServer().getTrug().getAfflictionEventBuilder(baseItem).delete();
        }
    }

    /**
     * Cancel any edit and revert all current settings in the bean to the values of the associated
     * base item object. Has no effect on a new item.
     */
    public void cancelEdit()
    {
        if (!explicitSave)
        {
            return;
        }
        // A new item has no stored values to revert to.
        if (newItem)
        {
            return;
        }

        // Clearing saveRequired drops the builder and every pending change before the stored
        // values are reloaded. setValues() then also rebuilds the comment handler, discarding
        // unsaved comment edits.
        saveRequiredProperty.set(false);

        // This will change things like comment text property. The listeners are off during the
        // reload, so the stored values are not written back.
        removeListeners();
        setValues();
        addListeners();
    }

    /********************************************************************************
     *
     * Internal methods
     *
     ********************************************************************************/

    private void setDefaults()
    {
        // Called from baseItemDeleted while baseItem is still set, this ends explicit mode and
        // drops the builder. In the constructor it has no effect because explicit mode is not on
        // yet.
        saveRequiredProperty.setValue(false);

        dateProperty.setValue(LocalDate.now());

        // Until the item is saved, created and lastUpdated hold the time the defaults were
        // applied.
        lastUpdatedProperty.setValue(LocalDateTime.now());
        createdProperty.setValue(LocalDateTime.now());
        isNewProperty.set(true);

        // For a new item the handler starts from a null base item.
        beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }

    /**
     * Copies every stored field into the properties. baseItem must not be null here.
     */
    private void setValues()
    {
        // With a base item present this ends explicit mode and discards the builder. After any
        // reload, edits go straight to the Trug until saveRequired is set again.
        saveRequiredProperty.setValue(false);

        parentAfflictionProperty.setValue(new AfflictionBean(baseItem.getAffliction()));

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

        dateProperty.setValue(baseItem.getDate());
        // An absent quantity or severity is shown as an empty string.
        quantityProperty.setValue(baseItem.getQuantity().orElse(""));
        severityProperty.setValue(baseItem.getSeverity().orElse(""));
        lastUpdatedProperty.setValue(baseItem.getLastUpdated());
        createdProperty.setValue(baseItem.getCreated());

        itemKey = baseItem.getKey();
        newItem = false;
        isNewProperty.set(false);

        LOGGER.debug("setvalues(): about to change BeanCommentHandler");
        // A new handler is built from the current base item, so comment edits not yet saved are
        // dropped on every reload.
        beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }

    private void addListeners()
    {
        parentAfflictionProperty.addListener(afflictionIdListener);
        parentPlantSpeciesProperty.addListener(plantSpeciesIdListener);
        parentPlantVarietyProperty.addListener(plantVarietyIdListener);
        parentLocationProperty.addListener(locationIdListener);

        dateProperty.addListener(dateListener);
        quantityProperty.addListener(quantityListener);
        severityProperty.addListener(severityListener);
    }

    private void removeListeners()
    {
        parentAfflictionProperty.removeListener(afflictionIdListener);
        parentPlantSpeciesProperty.removeListener(plantSpeciesIdListener);
        parentPlantVarietyProperty.removeListener(plantVarietyIdListener);
        parentLocationProperty.removeListener(locationIdListener);

        dateProperty.removeListener(dateListener);
        quantityProperty.removeListener(quantityListener);
        severityProperty.removeListener(severityListener);
    }

    /**
     * Set up Property Change Listeners on the base Trug object models.
     *
     * When the base object is deleted, remove all listeners from this bean and reset it to defaults.
     * When the base object is replaced, remove old listeners, take the new object as the base item
     * and add listeners to it.
     */
    private void declareBaseListeners()
    {
        baseItemDeleted = (PropertyChangeEvent event) ->
        {
            // Bean listeners come off before setDefaults(), so resetting the date is not written
            // back for an item that no longer exists.
            removeListeners();
            // This must run while baseItem is still set, since removeBaseListeners() does nothing
            // without it.
            removeBaseListeners();
            setDefaults();
            // Cleared last so that setDefaults() above still sees a base item and ends explicit
            // mode.
            baseItem = null;
        };

        baseItemReplaced = (PropertyChangeEvent event) ->
        {
            // A replacement event without a new value is ignored, and the bean keeps the old item.
            if (event.getNewValue() != null)
            {
                // Detach from the old item before switching, otherwise it would keep notifying
                // this bean.
                removeBaseListeners();
                baseItem = (IAfflictionEvent) event.getNewValue();
                removeListeners();
                setValues();
                addListeners();
                addBaseListeners();
            }
        };
    }

    /**
     * The "deleted" and "replaced" events from the base item keep this bean in step with the Trug.
     * A new item has no base object to listen to.
     */
    private void addBaseListeners()
    {
        if (baseItem == null)   //no baseItem, no baseItem listener
        {
            return;
        }
        baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
        baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
    }

    private void removeBaseListeners()
    {
        if (baseItem == null)   //no baseItem, no baseItem listener
        {
            return;
        }
        baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
        baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
    }

    @Override
    public String toString()
    {
        return "AfflictionEventBean wrapping " + baseItem;
    }
}
