/*
 * Wraps one stored sale item in JavaFX properties so a UI can bind to it and edit it, and writes
 * edits back through an ISaleItemBuilder obtained from TrugServer. Each editable property has a
 * change listener that works in one of two modes. In immediate mode the single change is saved at
 * once. In explicit mode, entered by setting saveRequired to true, the change is recorded in one
 * shared builder that save() writes later. setValues copies the stored item into the properties
 * and rebuilds the comment handler. Property-change handlers on the wrapped item reload the bean
 * when the item is replaced and reset it when the item is deleted.
 */
package uk.co.ixvotro.fxbean;

import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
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
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISale;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.ISaleItemBuilder;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.SimpleMoney;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Represents the properties of a {@link uk.co.ixvotro.spi.ISaleItem} entity using
 * JavaFX properties.
 * 
 * <p>The {@code INotebookBean} extends the base item's {@code INotebookEntry} to
 * provide hierarchical information about descendant and ancestor entities.
 * 
 * <p>All attributes are mutable. Changes are written to the underlying {@code ISaleItem}
 * immediately unless a save is required (see {@code setSaveRequired()}), in which case
 * a call to the {@code save()} method must be made.
 * 
 */
public final class SaleItemBean implements INotebookBean {
	private final static Logger LOGGER = LogManager.getLogger();
    
    /**
     * The wrapped stored item, null for a bean not yet saved and after a deleted event. Each
     * immediate-mode write replaces it with the value returned by the builder's save(), so later
     * builders start from the latest stored state.
     */
    private ISaleItem baseItem = null;
    /**
     * Key of the wrapped item; it stays 0 until setValues copies the key from a saved item.
     */
    private Integer itemKey = 0;
    /**
     * True while the bean wraps no stored item. It is cleared by setValues, and save() reads it to
     * decide whether the base listeners still need registering.
     */
    private boolean newItem = false;
    
    /**
     * Mirror of saveRequiredProperty, kept by the listener in the constructor. Every change
     * handler branches on this field rather than on the property, and each place that changes it
     * also sets or clears explicitBuilder with it.
     */
    private boolean explicitSave = false;
    /**
     * Setting this to true switches the bean into explicit mode. Setting it to false leaves that
     * mode only while an item is wrapped, and any edits still pending in the builder are dropped.
     */
    private final SimpleBooleanProperty saveRequiredProperty = 
    		new SimpleBooleanProperty(this, "saveRequired", explicitSave);

    /**
     * Collects edits in explicit mode; it is fetched for the current baseItem when explicit mode
     * starts, then written and discarded by save().
     */
    private ISaleItemBuilder explicitBuilder = null;
    
    /**
     * Handlers for the wrapped item's deleted and replaced events; they are created by
     * declareBaseListeners only once an item exists.
     */
    private PropertyChangeListener baseItemDeleted, baseItemReplaced;
    
    
    /**
     * Sale that owns this item. Its listener writes only non-null, saved sales, so setting null
     * changes the property but not the stored item.
     */
    private final SimpleObjectProperty<SaleBean> parentSaleProperty = 
    		new SimpleObjectProperty<SaleBean>(this, "sale", null);
    /**
     * Each listener is kept in a field so removeListeners can detach the very instance that
     * addListeners attached.
     */
    private final ChangeListener<SaleBean> saleIdListener = 
    		(observable, oldValue, newValue) ->
    				onSaleIdChange(observable, oldValue, newValue);
    
    private final SimpleObjectProperty<PlantSpeciesBean> parentPlantSpeciesProperty = 
    		new SimpleObjectProperty<PlantSpeciesBean>(this, "plantSpecies", null);
    private final ChangeListener<PlantSpeciesBean> plantSpeciesIdListener = 
    		(observable, oldValue, newValue) ->
                    onPlantSpeciesIdChange(observable, oldValue, newValue);
    /**
     * Whether a species is chosen: onPlantSpeciesIdChange sets it from the new value's nullness,
     * and setValues sets it to true.
     */
    private final ReadOnlyBooleanWrapper hasParentPlantSpeciesProperty = 
    		new ReadOnlyBooleanWrapper(this, "hasPlantSpecies", false);
    
    private final SimpleObjectProperty<PlantVarietyBean> parentPlantVarietyProperty = 
    		new SimpleObjectProperty<PlantVarietyBean>(this, "plantVariety", null);
    private final ChangeListener<PlantVarietyBean> plantVarietyIdListener = 
    		(observable, oldValue, newValue) ->
    				onPlantVarietyIdChange(observable, oldValue, newValue);
    /**
     * Whether a variety is chosen; setValues sets it from the stored item's optional variety.
     */
    private final ReadOnlyBooleanWrapper hasParentPlantVarietyProperty = 
    		new ReadOnlyBooleanWrapper(this, "hasPlantVariety", false);
    
    /**
     * Like the other editable properties, quantity has a default that setValues also falls back to
     * when the stored value is empty.
     */
    private final SimpleObjectProperty<BigDecimal> quantityProperty = 
            new SimpleObjectProperty<BigDecimal>(this, "quantity", BigDecimal.ZERO);
    private final ChangeListener<BigDecimal> quantityListener = 
            (observable, oldValue, newValue) ->
                    onQuantityChange(observable, oldValue, newValue);
    
    private final SimpleStringProperty unitProperty =
            new SimpleStringProperty(this, "unit", "");
    private final ChangeListener<String> unitListener = 
            (observable, oldValue, newValue) ->
                    onUnitChange(observable, oldValue, newValue);

    private final SimpleObjectProperty<BigDecimal> itemCostProperty = 
            new SimpleObjectProperty<BigDecimal>(this, "itemCost", BigDecimal.ZERO);
    private final ChangeListener<BigDecimal> itemCostListener = 
            (observable, oldValue, newValue) ->
                    onItemCostChange(observable, oldValue, newValue);
    
    private final SimpleStringProperty currencyProperty =
            new SimpleStringProperty(this, "currency", "");
    private final ChangeListener<String> currencyListener = 
            (observable, oldValue, newValue) ->
                    onCurrencyChange(observable, oldValue, newValue);
    
    /**
     * Read-only timestamps that start at construction time; only setDefaults and setValues change
     * them, never the edit handlers.
     */
    private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = 
    		new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());
    
    private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = 
    		new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());

    /**
     * A new item's price starts as an empty SimpleMoney and is sent to the builder only when the
     * property changes.
     */
    private final SimpleObjectProperty<SimpleMoney> itemPriceProperty  = 
            new SimpleObjectProperty<SimpleMoney>(this, "itemPrice", new SimpleMoney());
    private final ChangeListener<SimpleMoney> itemPriceListener = 
            (observable, oldValue, newValue) ->
                    onItemPriceChange(observable, oldValue, newValue);


    /**
     * Created on first request. canDelete and hasAncestor are queried from a builder once and then
     * cached, so later changes made elsewhere are not reflected; hasDescendant is always false.
     */
    private ReadOnlyBooleanWrapper canDeleteProperty = null;
    private ReadOnlyBooleanWrapper hasAncestorProperty = null;
    private ReadOnlyBooleanWrapper hasDescendantProperty = null;
    /**
     * Created here at declaration; setDefaults and setValues switch it between true and false.
     */
    private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);

    /**
     * Holds the comment list shown to the UI and, in explicit mode, the comment edits not yet
     * written. Every setDefaults and setValues call replaces it with a fresh handler.
     */
    private BeanCommentHandler<ISaleItem> beanCommentHandler;
    
    /**
     * A bean with no item starts in explicit mode, so its edits wait for save().
     */
    public SaleItemBean() {
        this(null);
    }

    public SaleItemBean(ISaleItem baseItem) {
        // Turns the saveRequired flag into the explicit-mode state. It must be attached before the
        // new-item branch below sets the flag to true, because that change is what creates the
        // builder for a new item.
        saveRequiredProperty.addListener( (observable, oldValue, newValue) -> {
            if (newValue && !explicitSave) {
                explicitSave = true;
                // The builder is asked for using the current baseItem, which is null for a bean
                // not yet saved.
                explicitBuilder = TrugServer.getTrugServer().getTrug().getSaleItemBuilder(this.baseItem);
            }
            // Leaving explicit mode needs a wrapped item, so a never-saved bean keeps explicit
            // mode and its builder when the flag is cleared.
            if (!newValue && explicitSave && (this.baseItem != null)) {
                explicitSave = false;
                explicitBuilder = null;
            }
        }
        );
        // Defaults are filled in before the change listeners are attached, so loading them writes
        // nothing.
        if (baseItem == null) {
            newItem = true;
            setDefaults();
            addListeners();
            // Fires the listener above with a change from false to true, which enters explicit
            // mode.
            saveRequiredProperty.set(true);
            return;
        } // else
        this.baseItem = baseItem;
        itemKey = this.baseItem.getKey();
        newItem = false;
        // Values are copied before addListeners, so loading them is not written back. The base
        // listeners are registered after baseItem is set because addBaseListeners skips a null
        // item.
        setValues();
        addListeners();
        declareBaseListeners();
        addBaseListeners();
    }

    
    public Optional<ISaleItem> get() {
        return getValue();
    }

    public Optional<ISaleItem> getValue() {
        return Optional.ofNullable(baseItem);
    }
    
    @Override
    public NotebookEntryType getType() {
        return NotebookEntryType.SALEITEM;
    }
    @Override
    public Integer getKey() {
        return itemKey;
    }
    /**
     * @see uk.co.ixvotro.fxbean.INotebookBean#sameAs(uk.co.ixvotro.fxbean.INotebookBean)
     * Comparison is done between the underlying value of this bean and the
     * underlying value of the compared bean.
     */
    @Override
    public boolean sameAs(INotebookBean otherBean) {
        // The type check guards the casts below. A bean wrapping no item never matches anything,
        // not even itself.
        if ( (otherBean == null) || (otherBean.getType() != NotebookEntryType.SALEITEM) )
            return false;
        if ( (((SaleItemBean) otherBean).baseItem == null) ||
                (baseItem == null) )
            return false;
        // default implementation
        return baseItem.sameAs( ((SaleItemBean) otherBean).baseItem );
    }
    
    /**
     * @see uk.co.ixvotro.fxbean.INotebookBean#isNew()
     */
    @Override
    public boolean isNew() {
        return isNewProperty().get();
    }
    /**
     * @see uk.co.ixvotro.fxbean.INotebookBean#isNewProperty()
     */
    @Override
    public ReadOnlyBooleanProperty isNewProperty() {
        // The wrapper is normally non-null from its field initialiser; this only recreates it if
        // it is ever null.
        if (isNewProperty == null) {
            isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
        }
        return isNewProperty.getReadOnlyProperty();
    }


    /**
     * @see uk.co.ixvotro.fxbean.INotebookBean#canDelete()
     */
    @Override
    public boolean canDelete() throws GNDBException {
        return canDeleteProperty().get();
    }

    /**
     * @see uk.co.ixvotro.fxbean.INotebookBean#canDeleteProperty()
     * The deletion status of any underlying entity is queried as a matter
     * of course, so that the property may be created if it is not yet defined.
     * Should not be used if creating a <b>lot</b> of beans, since it involves a
     * select statement
     */
    @Override
    public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
        // The first call runs a builder query, which can throw GNDBException; later calls return
        // the same cached property without asking again.
        if (canDeleteProperty == null) {
            boolean canDelete = TrugServer.getTrugServer().getTrug().getSaleItemBuilder(baseItem).canDelete();
            canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
        }
        return canDeleteProperty.getReadOnlyProperty();
    }

    @Override
    public boolean hasAncestor() throws GNDBException {
        return hasAncestorProperty().get();
    }
    
    @Override
    public ReadOnlyBooleanProperty hasAncestorProperty() throws GNDBException {
        if (hasAncestorProperty == null) {
            // The query runs only while the wrapper does not exist. setAncestor creates the
            // wrapper through getHasAncestorProperty, so after such a call no query is made.
            boolean hasAncestor = TrugServer.getTrugServer().getTrug().getSaleItemBuilder(baseItem).hasAncestor();
            getHasAncestorProperty().set(hasAncestor);
        }
        return hasAncestorProperty.getReadOnlyProperty();
    }

    /**
     * Creates the wrapper with false when needed, so setAncestor, dropLeaf and hasAncestorProperty
     * all share one instance.
     */
    private ReadOnlyBooleanWrapper getHasAncestorProperty() {
        if (hasAncestorProperty == null) {
            hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
        }
        return hasAncestorProperty;
    }

    @Override
    public StoryLineTree<? extends INotebookBean> getAncestors() throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("getAncestors()");
        // An unsaved bean has no stored links to look up.
        if (baseItem == null) return StoryLineTree.emptyTree();
        StoryLineTree<? extends INotebookEntry> tree = TrugServer.getTrugServer()
        		.getTrug().getSaleItemBuilder(baseItem).getAncestors();
        // Each tree entry is wrapped in the bean class matching its type; for any type not listed
        // the mapper returns null.
        StoryLineTree<? extends INotebookBean> beans = tree.copyTree(
                entry -> {
                    INotebookBean bean;
                    switch(entry.getType()) {
                    case PURCHASEITEM:
                        bean = new PurchaseItemBean( (IPurchaseItem) entry);
                        break;
                    case GROUNDWORK:
                        bean = new GroundworkBean( (IGroundwork) entry);
                        break;
                    case AFFLICTIONEVENT:
                        bean = new AfflictionEventBean ( (IAfflictionEvent) entry);
                        break;
                    case HUSBANDRY:
                        bean = new HusbandryBean ( (IHusbandry) entry);
                        break;
                    case SALEITEM:
                        bean = new SaleItemBean ( (ISaleItem) entry);
                        break;
                    default:
                        bean = null;
                        break;
                    }
                    return bean;
                }
                );
        return LOGGER.traceExit(message, beans);
    }
    
    
    /**
     * In explicit mode the ancestor link waits in the builder until save(); otherwise it is saved
     * at once through a new builder. Either way hasAncestor turns true and the parent is told
     * right away that it gained a descendant. b must wrap a stored item, because Optional.get on
     * an empty value throws.
     */
    public void setAncestor(GroundworkBean b)  throws GNDBException {
        LOGGER.debug("setAncestor(): explicitSave: {}, parent: {}", explicitSave, b);
        if (explicitSave) {
            explicitBuilder.ancestor(b.get().get() );
        } else {
            TrugServer.getTrugServer().getTrug().
                getSaleItemBuilder(baseItem).ancestor(b.get().get() ).save();
        }
        getHasAncestorProperty().set(true);
        b.notifyDescendantAdded();
        LOGGER.debug("[ {} ] made descendant of [ {} ]", baseItem, b.get().get() );

    }

    /**
     * Same steps as the groundwork overload, for an affliction event parent.
     */
    public void setAncestor(AfflictionEventBean b)  throws GNDBException {
        LOGGER.debug("setAncestor(): explicitSave: {}, parent: {}", explicitSave, b);
        if (explicitSave) {
            explicitBuilder.ancestor(b.get().get() );
        } else {
            TrugServer.getTrugServer().getTrug().
                getSaleItemBuilder(baseItem).ancestor(b.get().get() ).save();
        }
        getHasAncestorProperty().set(true);
        b.notifyDescendantAdded();
        LOGGER.debug("[ {} ] made descendant of [ {} ]", baseItem, b.get().get() );
    }

    /**
     * Same steps as the groundwork overload, for a husbandry parent.
     */
    public void setAncestor(HusbandryBean b)  throws GNDBException {
        LOGGER.debug("setAncestor(): explicitSave: {}, parent: {}", explicitSave, b);
        if (explicitSave) {
            explicitBuilder.ancestor(b.get().get() );
        } else {
            TrugServer.getTrugServer().getTrug().
                getSaleItemBuilder(baseItem).ancestor(b.get().get() ).save();
        }
        getHasAncestorProperty().set(true);
        b.notifyDescendantAdded();
        LOGGER.debug("[ {} ] made descendant of [ {} ]", baseItem, b.get().get() );
    }


    
    /**
     * Removes this item's ancestor link. Nothing happens for an unsaved item, for an item with
     * descendants (never true for a sale item) or for an item with no ancestor.
     */
    public void dropLeaf()  throws GNDBException {
        LOGGER.debug("dropLeaf(): explicitSave: {}", explicitSave);
        if (newItem) return;
        if (hasDescendant()) return;
        // This call also makes sure hasAncestorProperty exists before it is set to false below.
        if (!hasAncestor()) return;
        if (explicitSave) {
            explicitBuilder.dropLeaf();
            // The drop is written at once; explicit mode and the edits pending in the builder stay.
        } else {
            TrugServer.getTrugServer().getTrug().getSaleItemBuilder(baseItem).dropLeaf();
        }
        hasAncestorProperty.set(false);
        LOGGER.info("[ {} ] orphaned", baseItem);
    }

    @Override
    public boolean hasDescendant() throws GNDBException {
        return hasDescendantProperty().get();
    }
    /**
     * @see uk.co.ixvotro.fxbean.INotebookBean#hasDescendantProperty()
     * Sale items have no descendants, so this property is always false.
     */
    @Override
    public ReadOnlyBooleanProperty hasDescendantProperty() throws GNDBException {
        if (hasDescendantProperty == null) {
            hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant", false);
        }
        return hasDescendantProperty.getReadOnlyProperty();
    }
    

    @Override
    public StoryLineTree<? extends INotebookBean> getDescendants() throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("getDescendants()");
        // A sale item has no descendants, so both branches yield an empty tree; the null check
        // only skips the trace logging.
        if (baseItem == null) return StoryLineTree.emptyTree();
        StoryLineTree<? extends INotebookBean> beans = StoryLineTree.emptyTree();
        return LOGGER.traceExit(message, beans);
    }

    public SaleBean getSale() {
        return parentSaleProperty.getValue();
    }
    public void setSale(SaleBean parent) {
        parentSaleProperty.setValue(parent);
    }
    /**
     * Wraps the given sale in a new SaleBean; the change listener then decides whether to store
     * it.
     */
    public void setSale(ISale parent) {
        parentSaleProperty.setValue(new SaleBean(parent));
    }
    public ObjectProperty<SaleBean> saleProperty() {
        return parentSaleProperty;
    }
    private void onSaleIdChange(
        ObservableValue<? extends SaleBean> o,
        SaleBean oldVal,
        SaleBean nval )
    {
        EntryMessage message = LOGGER.traceEntry("onSaleIdChange(): old={}, new={}", oldVal, nval);
        // Clearing the sale is ignored, so the stored item keeps its sale.
        if (nval == null) {
            LOGGER.debug("onSaleIdChange(): nval is null");
            return;
        }
        // No write happens when SaleBean.sameAs judges the new sale equal to the old one.
        if (nval.sameAs(oldVal)) {
            LOGGER.debug("onSaleIdChange(): nval is sameAs old");
            return;
        }
        // An unsaved sale has no stored entity to link to, so it is not sent to the builder.
        if (!nval.isNew()) {
            if (explicitSave) {
                explicitBuilder.sale(nval.get().get());
            } else {
                LOGGER.debug("onSaleIdChange(): NOT explicitSave");
                ITrug trug = TrugServer.getTrugServer().getTrug();
                try {
                    baseItem = trug.getSaleItemBuilder(baseItem).sale(nval.get().get()).save();
                } catch (GNDBException ex) {
                    // A ChangeListener cannot throw checked exceptions, so GNDBException is
                    // wrapped and escapes through the property's set call to whoever changed the
                    // value.
                    throw new GNDBRuntimeException(ex);
                }
            }
        }
        LOGGER.traceExit(message);
    }

    public boolean hasPlantSpecies() {
        return hasPlantSpeciesProperty().getValue();
    }
    public ReadOnlyBooleanProperty hasPlantSpeciesProperty() {
        return hasParentPlantSpeciesProperty.getReadOnlyProperty();
    }
    public PlantSpeciesBean getPlantSpecies() {
        return parentPlantSpeciesProperty.getValue();
    }
    public void setPlantSpecies(PlantSpeciesBean parent) {
        parentPlantSpeciesProperty.setValue(parent);
    }
    public void setPlantSpecies(IPlantSpecies parent) {
        parentPlantSpeciesProperty.setValue(new PlantSpeciesBean(parent));
    }
    public ObjectProperty<PlantSpeciesBean> plantSpeciesProperty() {
        return parentPlantSpeciesProperty;
    }
    private void onPlantSpeciesIdChange(
        ObservableValue<? extends PlantSpeciesBean> o,
        PlantSpeciesBean oldVal,
        PlantSpeciesBean nval )
    {
        EntryMessage message = LOGGER.traceEntry("onPlantSpeciesIdChange(): old={}, new={}", oldVal, nval);
        
        // Unlike the sale handler, this one accepts null and clears the stored species.
        if ( (nval != null) && (nval.sameAs(oldVal)) ) {
            LOGGER.debug("onPlantSpeciesIdChange(): nval is sameAs old");
            return;
        }
        // The flag follows the new value before any write, including for an unsaved species, which
        // is not stored.
        hasParentPlantSpeciesProperty.set((nval != null));
        if ((nval != null) && (!nval.isNew()) ) {
            if (explicitSave) {
                LOGGER.debug("onPlantSpeciesIdChange(): explicitSave");
                explicitBuilder.plantSpecies(nval.get().get());
            } else {
                LOGGER.debug("onPlantSpeciesIdChange(): NOT explicitSave");
                ITrug trug = TrugServer.getTrugServer().getTrug();
                try {
                    baseItem = trug.getSaleItemBuilder(baseItem).plantSpecies(nval.get().get()).save();
                } catch (GNDBException ex) {
                    throw new GNDBRuntimeException(ex);
                }
            }
        } else if (nval == null) {
            if (explicitSave) {
                explicitBuilder.plantSpecies(null);
            } else {
                LOGGER.debug("onPlantSpeciesIdChange(): NOT explicitSave");
                ITrug trug = TrugServer.getTrugServer().getTrug();
                try {
                    baseItem = trug.getSaleItemBuilder(baseItem).plantSpecies(null).save();
                } catch (GNDBException ex) {
                    throw new GNDBRuntimeException(ex);
                }
            }
        }
        LOGGER.traceExit(message);
    }

    public boolean hasPlantVariety() {
        return hasPlantVarietyProperty().getValue();
    }
    public ReadOnlyBooleanProperty hasPlantVarietyProperty() {
        return hasParentPlantVarietyProperty.getReadOnlyProperty();
    }
    public PlantVarietyBean getPlantVariety() {
        return parentPlantVarietyProperty.getValue();
    }
    public void setPlantVariety(PlantVarietyBean parent) {
        parentPlantVarietyProperty.setValue(parent);
    }
    public void setPlantVariety(IPlantVariety parent) {
        parentPlantVarietyProperty.setValue(new PlantVarietyBean(parent));
    }
    public ObjectProperty<PlantVarietyBean> plantVarietyProperty() {
        return parentPlantVarietyProperty;
    }
    private void onPlantVarietyIdChange(
        ObservableValue<? extends PlantVarietyBean> o,
        PlantVarietyBean oldVal,
        PlantVarietyBean nval )
    {
        EntryMessage message = LOGGER.traceEntry("onPlantVarietyIdChange(): old={}, new={}", oldVal, nval);
        // Same rules as the species handler: null clears the stored variety, and an unsaved
        // variety only updates the flag.
        if ( (nval != null) && (nval.sameAs(oldVal)) ) {
            LOGGER.debug("onPlantVarietyIdChange(): nval is sameAs old");
            return;
        }
        // hasPlantVariety is updated here from the new value, whether or not anything is written.
        hasParentPlantVarietyProperty.set((nval != null));
        if ((nval != null) && (!nval.isNew()) ) {
            if (explicitSave) {
                LOGGER.debug("onPlantVarietyIdChange(): explicitSave");
                explicitBuilder.plantVariety(nval.get().get());
            } else {
                LOGGER.debug("onPlantVarietyIdChange(): NOT explicitSave");
                ITrug trug = TrugServer.getTrugServer().getTrug();
                try {
                    baseItem = trug.getSaleItemBuilder(baseItem).plantVariety(nval.get().get()).save();
                } catch (GNDBException ex) {
                    throw new GNDBRuntimeException(ex);
                }
            }
        } else if (nval == null) {
            if (explicitSave) {
                explicitBuilder.plantVariety(null);
            } else {
                LOGGER.debug("onPlantVarietyIdChange(): NOT explicitSave");
                ITrug trug = TrugServer.getTrugServer().getTrug();
                try {
                    baseItem = trug.getSaleItemBuilder(baseItem).plantVariety(null).save();
                } catch (GNDBException ex) {
                    throw new GNDBRuntimeException(ex);
                }
            }
        }
        LOGGER.traceExit(message);
    }

    

    public BigDecimal getQuantity() {
        return quantityProperty.get();
    }
    public void setQuantity(BigDecimal quantity) {
        quantityProperty.set(quantity);
    }
    public ObjectProperty<BigDecimal> quantityProperty() {
        return quantityProperty;
    }
    /**
     * JavaFX calls ChangeListeners only when the new value differs from the old by equals.
     * BigDecimal equals also compares scale, so changing 1.0 to 1.00 still reaches this handler
     * and is stored.
     */
    private void onQuantityChange(
        ObservableValue <? extends BigDecimal> o,
        BigDecimal oldVal,
        BigDecimal nval)
    {
        EntryMessage message = LOGGER.traceEntry("onQuantityChange(): old={}, new={}", oldVal, nval);
        // Every change that reaches the handler is passed on, including null. In immediate mode
        // each change costs one builder save().
        if (explicitSave) {
            LOGGER.debug("onQuantityChange(): explicitSave");
            explicitBuilder.quantity(nval);
        } else {
            LOGGER.debug("onQuantityChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getSaleItemBuilder(baseItem).quantity(nval).save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }
        LOGGER.traceExit(message);
    }
    
    
    
    
    public String getUnit() {
        return unitProperty.get();
    }
    public void setUnit(String unit) {
        unitProperty.set(unit);
    }
    public StringProperty unitProperty() {
        return unitProperty;
    }
    /**
     * Strings compare by equals, so setting the same text again does not reach this handler.
     */
    private void onUnitChange(
        ObservableValue <? extends String> o, 
        String oldVal, 
        String nval)
    {
        EntryMessage message = LOGGER.traceEntry("onUnitChange(): old={}, new={}", oldVal, nval);
        if (explicitSave) {
            LOGGER.debug("onUnitChange(): explicitSave");
            explicitBuilder.unit(nval);
        } else {
            LOGGER.debug("onUnitChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getSaleItemBuilder(baseItem).unit(nval).save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }
        LOGGER.traceExit(message);
    }
    
    
    
    
    
    
    
    
    
    public BigDecimal getItemCost() {
        return itemCostProperty.get();
    }
    public void setItemCost(BigDecimal itemCost) {
        itemCostProperty.set(itemCost);
    }
    public ObjectProperty<BigDecimal> itemCostProperty() {
        return itemCostProperty;
    }
    /**
     * Works like onQuantityChange: explicit mode records the cost in the builder, and immediate
     * mode saves it and rewraps the returned item.
     */
    private void onItemCostChange(
        ObservableValue <? extends BigDecimal> o,
        BigDecimal oldVal,
        BigDecimal nval)
    {
        EntryMessage message = LOGGER.traceEntry("onItemCostChange(): old={}, new={}", oldVal, nval);
        if (explicitSave) {
            LOGGER.debug("onItemCostChange(): explicitSave");
            explicitBuilder.itemCost(nval);
        } else {
            LOGGER.debug("onItemCostChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getSaleItemBuilder(baseItem).itemCost(nval).save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }
        LOGGER.traceExit(message);
    }
    public String getCurrency() {
        return currencyProperty.get();
    }
    public void setCurrency(String currency) {
        currencyProperty.set(currency);
    }
    public StringProperty currencyProperty() {
        return currencyProperty;
    }
    /**
     * Works like onUnitChange; null is passed to the builder unchanged.
     */
    private void onCurrencyChange(
        ObservableValue <? extends String> o, 
        String oldVal, 
        String nval)
    {
        EntryMessage message = LOGGER.traceEntry("onCurrencyChange(): old={}, new={}", oldVal, nval);
        if (explicitSave) {
            LOGGER.debug("onCurrencyChange(): explicitSave");
            explicitBuilder.currency(nval);
        } else {
            LOGGER.debug("onCurrencyChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getSaleItemBuilder(baseItem).currency(nval).save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }
        LOGGER.traceExit(message);
    }

    public LocalDateTime getLastUpdated() {
        return lastUpdatedProperty.get();
    }
    /**
     * In the case of this class, the lastUpdatedProperty is read-only
     */
    public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {
        return lastUpdatedProperty.getReadOnlyProperty();
    }

    public LocalDateTime getCreated() {
        return createdProperty.get();
    }
    /**
     * In the case of this class, the createdProperty is read-only
     */
    public ReadOnlyObjectProperty<LocalDateTime> createdProperty() {
        return createdProperty.getReadOnlyProperty();
    }

    
    public SimpleMoney getItemPrice() {
        return itemPriceProperty.get();
    }
    public void setItemPrice(SimpleMoney money) {
        itemPriceProperty.set(money);
    }
    public ObjectProperty<SimpleMoney> itemPriceProperty() {
        return itemPriceProperty;
    }
    /**
     * Whether setting an equal SimpleMoney reaches this handler depends on SimpleMoney.equals.
     */
    private void onItemPriceChange(
        ObservableValue <? extends SimpleMoney> o,
        SimpleMoney oldVal,
        SimpleMoney nval)
    {
        EntryMessage message = LOGGER.traceEntry("onItemPriceChange(): old={}, new={}", oldVal, nval);
        if (explicitSave) {
            LOGGER.debug("onItemPriceChange(): explicitSave");
            explicitBuilder.itemPrice(nval);
        } else {
            LOGGER.debug("onItemPriceChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getSaleItemBuilder(baseItem).itemPrice(nval).save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }
        LOGGER.traceExit(message);
    }

    
    @Override
    public ObservableList<CommentBean> getComments() {
        EntryMessage message = LOGGER.traceEntry("getComments()");
        // The list comes from the current handler, which is replaced on every setValues call, so a
        // list fetched earlier can belong to a discarded handler.
        return LOGGER.traceExit(message, beanCommentHandler.getComments());
    }
    @Override
    public ReadOnlyStringProperty commentTextProperty() {
        return beanCommentHandler.commentTextProperty();
    }
    
    @Override
    public void addComment(String text) throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("addComment({})", text);
        // Null or blank text is ignored.
        if ( (text == null) || (text.isBlank()) ) {
            return;
        }
        // The handler updates the shown list at once. In explicit mode the comment waits for
        // saveComments in save().
        beanCommentHandler.addComment(text);
        if (explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().
            		getSaleItemBuilder(baseItem).addComment(text).save();
            // After the immediate save, setValues reloads every property and builds a new comment
            // handler from the saved item.
            setValues();
        }
        LOGGER.traceExit(message);
    }
    @Override
    public void addComment(CommentBean comment) throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("addComment({})", comment);
        if (comment == null) {
            return;
        }
        // Comments belonging to another entity type are ignored.
        if (comment.getParentType() != getType()) {
            return;
        }
        if ( (comment.getComment() == null) || (comment.getComment().isBlank()) ) {
            return;
        }
        beanCommentHandler.addComment(comment);
        if (explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().
            		getSaleItemBuilder(baseItem).addComment(comment.getComment()).save();
            setValues();
        }
        LOGGER.traceExit(message);
    }
    @Override
    public void changeCommentText(CommentBean comment, String text) throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", comment, text);
        if ( (text == null) || (text.isBlank()) ) {
            return;
        }
        // With no comment to change, the text is added as a new comment instead.
        if (comment == null) {
            addComment(text);
            return;
        }
        if (comment.getParentType() != getType()) {
            return;
        }
        beanCommentHandler.changeCommentText(comment, text);
        if (explicitSave) {
            LOGGER.debug("changeCommentText(): explicitSave");
        } else {
            LOGGER.debug("changeCommentText(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().
            		getSaleItemBuilder(baseItem).changeComment(comment.get().get(), text).save();
            setValues();
        }
        LOGGER.traceExit(message);
    }
    @Override
    public void changeCommentDate(CommentBean comment, LocalDate date) throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", comment, date);
        // A null date or comment, or a comment of another entity type, leaves everything
        // unchanged.
        if (date == null) {
            return;
        }
        if (comment == null) {
            return;
        }
        if (comment.getParentType() != getType()) {
            return;
        }
        beanCommentHandler.changeCommentDate(comment, date);
        if (explicitSave) {
            LOGGER.debug("changeCommentDate(): explicitSave");
        } else {
            LOGGER.debug("changeCommentDate(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().
            		getSaleItemBuilder(baseItem).changeComment(comment.get().get(), date).save();
            setValues();
        }
        LOGGER.traceExit(message);
    }
    @Override
    public void deleteComment(CommentBean comment) throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("deleteComment(): comment={}", comment);
        if (comment == null) {
            return;
        }
        if (comment.getParentType() != getType()) {
            return;
        }
        // In explicit mode the deletion waits in the handler until saveComments hands it to the
        // builder.
        beanCommentHandler.deleteComment(comment);
        if (explicitSave) {
            LOGGER.debug("deleteComment(): explicitSave");
        } else {
            LOGGER.debug("deleteComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().
            		getSaleItemBuilder(baseItem).deleteComment(comment.get().get()).save();
            setValues();
        }
        LOGGER.traceExit(message);
    }
    
    
    
    /**
     * Returns the mode field rather than the property. For a never-saved bean this stays true even
     * after setSaveRequired(false).
     */
    public boolean isSaveRequired() {
        return explicitSave;
    }
    public void setSaveRequired(boolean doSave) {
        saveRequiredProperty.set(doSave);
    }
    public BooleanProperty saveRequiredProperty() {
        return saveRequiredProperty;
    }
    /**
     * @see uk.co.ixvotro.fxbean.INotebookBean#needSave()
     */
    @Override
    public boolean needSave() {
        // Immediate mode has nothing pending, so it reports false.
        if (explicitSave) {
            return explicitBuilder.needSave();
        }
        return false;
    }
    public boolean canSave() {
        // Immediate mode writes each change on its own, so it never blocks a save.
        if (!explicitSave) {
            return true;
        }
        return explicitBuilder.canSave();
    }
    @Override
    public void save() throws GNDBException {
    	EntryMessage message = LOGGER.traceEntry("save()");
        // In immediate mode every change has already been written.
        if (!explicitSave) return;
        // Comment edits are moved into the builder first, so they count toward needSave.
        saveComments();
        // Returning here keeps explicit mode and the builder as they are.
        if (!explicitBuilder.needSave()) return;
        // The builder decides whether the mandatory values are present; a new item without them
        // cannot be saved.
        if (!explicitBuilder.canSave()) {
        	throw new IllegalStateException("SaleItemBean: cannot save at this time - mandatory values not set");
        }
        // The builder's save() returns the stored item, which becomes the wrapped item.
        baseItem = explicitBuilder.save();
        LOGGER.debug("save(): after explicitBuilder.save(): comments: {}",
                baseItem.getComments());
        // A bean created without an item has no base listeners yet; they are set up now that an
        // item exists.
        if (newItem) {
            declareBaseListeners();
            addBaseListeners();
        }
        // setValues clears saveRequired, and the constructor's listener then leaves explicit mode
        // because baseItem is now set. It also sets newItem to false and copies the new key.
        setValues();
        saveRequiredProperty.set(false);
        if (explicitSave) { // saveRequired was already false, so no change fired above
            explicitSave = false;
            explicitBuilder = null;
        }
        LOGGER.traceExit(message);
    }
    
    /**
     * Saves any comments connected with this sale item
     */
    private void saveComments() {
        LOGGER.traceEntry("saveComments()");
        // The handler sends each pending comment to one of four callbacks, for a new comment,
        // changed text, changed date or deletion, and each callback turns it into the matching
        // builder call.
        beanCommentHandler.saveComments(
                bean -> explicitBuilder.addComment( bean.getComment()),
                bean -> explicitBuilder.changeComment( bean.get().get(), bean.getComment()),
                bean -> explicitBuilder.changeComment( bean.get().get(), bean.getDate()),
                bean -> explicitBuilder.deleteComment(bean.get().get())
                );
    }

    @Override
    public void delete() throws GNDBException {
        LOGGER.traceEntry("delete()");
        // An unsaved item has nothing stored to delete.
        if (newItem) return;
        if (explicitSave) {
            explicitBuilder.delete();
            // Clearing the flag after the delete leaves explicit mode and drops the builder.
            saveRequiredProperty.set(false);
        } else {
            TrugServer.getTrugServer().getTrug().getSaleItemBuilder(baseItem).delete();
        }
    }


    
    /**
     * Discards pending edits on a saved item by reloading it. A new item keeps its pending edits,
     * since there is no stored state to go back to.
     */
    public void cancelEdit() {
        if (!explicitSave) return;
        if (newItem) return;
        saveRequiredProperty.set(false);
        // Restoring the stored values happens after leaving explicit mode, with the change
        // listeners off, so the stored values are not written back.
        removeListeners();
        setValues();
        addListeners();
    }

    
    
    
    
    /**
     * Fills the properties for a bean with no stored item. The species and variety hold empty
     * beans while the flags say that none is chosen.
     */
    private void setDefaults() {
        // Clearing saveRequired first matters only when it is true; on a flag already false no
        // listener fires.
        saveRequiredProperty.setValue(false);
        
        hasParentPlantSpeciesProperty.set(false);
        parentPlantSpeciesProperty.setValue(new PlantSpeciesBean());
        
        hasParentPlantVarietyProperty.set(false);
        parentPlantVarietyProperty.setValue(new PlantVarietyBean());
        
        quantityProperty.setValue(BigDecimal.ZERO);
        unitProperty.setValue("");
        itemCostProperty.setValue(BigDecimal.ZERO);
        currencyProperty.setValue("");
        lastUpdatedProperty.setValue(LocalDateTime.now());
        createdProperty.setValue(LocalDateTime.now());
        itemPriceProperty.setValue(new SimpleMoney());
        isNewProperty.set(true);
        // Built over baseItem as it is at the call: null when called from the constructor, the old
        // item when called from the deleted handler.
        beanCommentHandler = new BeanCommentHandler<ISaleItem>(this, baseItem);
    }
    
    
    /**
     * Copies every field of baseItem into the properties, so baseItem must be non-null.
     */
    private void setValues() {
        // When explicit mode is active, clearing the flag first ends it and drops any edits held
        // in the builder.
        saveRequiredProperty.setValue(false);
        
        parentSaleProperty.setValue(new SaleBean(baseItem.getSale()));
        
        // A stored item is treated as always having a species, while the variety is optional.
        hasParentPlantSpeciesProperty.set(true);
        parentPlantSpeciesProperty.setValue(new PlantSpeciesBean(baseItem.getPlantSpecies()));
        
        if (baseItem.getPlantVariety().isPresent()) {
            hasParentPlantVarietyProperty.set(true);
            parentPlantVarietyProperty.setValue(new PlantVarietyBean(baseItem.getPlantVariety().get()));
        } else {
            hasParentPlantVarietyProperty.set(false);
            parentPlantVarietyProperty.setValue(null);
        }
        // Empty values fall back to the same defaults setDefaults uses; for example, an item with
        // no quantity shows 0 and one with no unit shows an empty string.
        quantityProperty.setValue(baseItem.getQuantity().orElse(BigDecimal.ZERO));
        unitProperty.setValue(baseItem.getUnit().orElse(""));
        itemCostProperty.setValue(baseItem.getItemCost().orElse(BigDecimal.ZERO));
        currencyProperty.setValue(baseItem.getCurrency().orElse(""));
        lastUpdatedProperty.setValue(baseItem.getLastUpdated());
        createdProperty.setValue(baseItem.getCreated());
        itemPriceProperty.setValue(baseItem.getItemPrice());
        itemKey = baseItem.getKey();
        newItem = false;
        isNewProperty.set(false);
        LOGGER.debug("setvalues(): about to change BeanCommentHandler");
        // A fresh handler reflects the comments stored on the item just loaded.
        beanCommentHandler = new BeanCommentHandler<ISaleItem>(this, baseItem);
    }
    
    
    /**
     * Attaches the same eight listeners that removeListeners detaches, so the two calls always
     * pair up.
     */
    private void addListeners() {
        parentSaleProperty.addListener(saleIdListener);
        parentPlantSpeciesProperty.addListener(plantSpeciesIdListener);
        parentPlantVarietyProperty.addListener(plantVarietyIdListener);
        quantityProperty.addListener(quantityListener);
        unitProperty.addListener(unitListener);
        itemCostProperty.addListener(itemCostListener);
        currencyProperty.addListener(currencyListener);
        itemPriceProperty.addListener(itemPriceListener);
    }
    
    private void removeListeners() {
        parentSaleProperty.removeListener(saleIdListener);
        parentPlantSpeciesProperty.removeListener(plantSpeciesIdListener);
        parentPlantVarietyProperty.removeListener(plantVarietyIdListener);
        quantityProperty.removeListener(quantityListener);
        unitProperty.removeListener(unitListener);
        itemCostProperty.removeListener(itemCostListener);
        currencyProperty.removeListener(currencyListener);
        itemPriceProperty.removeListener(itemPriceListener);
    }
    
    private void declareBaseListeners() {
        // On deletion the bean detaches every listener and returns to defaults with no wrapped
        // item, so isNew turns true. The change listeners stay detached afterwards.
        baseItemDeleted = event -> {
            removeListeners();
            removeBaseListeners();
            // setDefaults runs before baseItem is cleared.
            setDefaults();
            baseItem = null;
        };
        // On replacement the handlers move from the old item to the new one, and the properties
        // are reloaded with the change listeners detached so the reload is not written back. A
        // null new value is ignored.
        baseItemReplaced = event -> {
            if (event.getNewValue() != null) {
                // This must run before baseItem is reassigned, so the handlers are removed from
                // the old item.
                removeBaseListeners();
                baseItem = (ISaleItem) event.getNewValue();
                removeListeners();
                setValues();
                addListeners();
                addBaseListeners();
            }
        };
    }
    private void addBaseListeners() {
        // With no wrapped item there is nothing to register on; save() calls this again once an
        // item exists.
        if (baseItem == null) return;
        baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
        baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
    }
    
    private void removeBaseListeners() {
        if (baseItem == null) return;
        baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
        baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
    }
    
    @Override
    public String toString() {
        return "SaleItemBean wrapping " + baseItem;
    }
    
}
