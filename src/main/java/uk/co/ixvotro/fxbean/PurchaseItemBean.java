/*
 * Wraps a stored purchase item, or a new unsaved one, in JavaFX properties so the UI can bind to
 * and edit it, and writes the edits back through a purchase-item builder from the trug server.
 * There are two save modes, chosen by the explicitSave flag. When it is off, each field listener
 * saves its own change at once and replaces baseItem. When it is on, changes gather in
 * explicitBuilder until save(). Changing the product, retailer or SKU keeps rhpBean, the
 * retailer-product link that holds the SKU, in step, and save() creates or updates that link.
 * Listeners on baseItem keep the bean current when the stored item is deleted or replaced, or when
 * it gains or loses to-do list and reminder children.
 */
package uk.co.ixvotro.fxbean;

import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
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
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IPurchase;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IPurchaseItemBuilder;
import uk.co.ixvotro.spi.IReminder;
import uk.co.ixvotro.spi.IRetailerHasProduct;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.IToDoList;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.SimpleMoney;
import uk.co.ixvotro.util.StoryLineTree;

public final class PurchaseItemBean implements INotebookBean
{
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The stored item. It is null while the bean wraps a new item that has not yet been saved.
	 */
	private IPurchaseItem baseItem = null;

	/**
	 * Key of baseItem. It stays 0 for a new item until setValues() copies the key after the first
	 * save.
	 */
	private Integer itemKey = 0;
	private boolean newItem = false;

	/**
	 * Selects the save mode. True means edits are gathered in explicitBuilder and written by
	 * save(); false means each field listener saves its single change straight away. Only the
	 * saveRequiredProperty listener, save() and the constructor's new-item path change it.
	 */
	private boolean explicitSave = false;
	private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired", explicitSave);

	/**
	 * Builder holding pending changes. It is created whenever explicitSave is turned on and
	 * cleared whenever it is turned off, so the listeners can use it in explicit mode without a
	 * null check.
	 */
	private IPurchaseItemBuilder explicitBuilder = null;

	/**
	 * Listeners attached to baseItem by addBaseListeners(). They are kept in fields so that the
	 * same instances can later be removed.
	 */
	private PropertyChangeListener baseItemDeleted;
	private PropertyChangeListener baseItemReplaced;

	/**
	 * Holds the product together with its category, brand, species, variety and name properties.
	 * All of the product-related accessors below delegate to it.
	 */
	private final ProxyProductBean proxyProduct = new ProxyProductBean();
	private ProductBrandBean defaultBrand = null;
	// We need the relevant RetailerHasProduct objects to add the SKU number to
	private RetailerHasProductBean rhpBean = new RetailerHasProductBean();

	/**
	 * Retailer used for SKU lookups and for the retailer-product link written by save(). No method
	 * in this class assigns it; its changes reach retailerHasChanged() through retailerIdListener.
	 */
	public final SimpleObjectProperty<RetailerBean> parentRetailerProperty = new SimpleObjectProperty<>(this, "retailer", null);

	/**
	 * Each listener is a field rather than an inline lambda, so that removeListeners() can detach
	 * the exact instance that addListeners() attached.
	 */
	private final ChangeListener<RetailerBean> retailerIdListener = (ov, oVal, nVal) -> onRetailerIdChange(ov, oVal, nVal);

	private final SimpleObjectProperty<PurchaseBean> parentPurchaseProperty = new SimpleObjectProperty<>(this, "purchase", null);

	private final ChangeListener<PurchaseBean> purchaseListener = (ov, oVal, nVal) -> onPurchaseChange(ov, oVal, nVal);

	private final ChangeListener<ProductBean> productListener = (ov, oVal, nVal) -> onProductChange(ov, oVal, nVal);

	private final SimpleStringProperty SKUProperty = new SimpleStringProperty(this, "SKU", "");

	private final ChangeListener<String> SKUListener = (ov, oVal, nVal) -> onSKUChange(ov, oVal, nVal);

	private final SimpleObjectProperty<BigDecimal> quantityProperty = new SimpleObjectProperty<>(this, "quantity", BigDecimal.ZERO);

	private final ChangeListener<BigDecimal> quantityListener = (ov, oVal, nVal) -> onQuantityChange(ov, oVal, nVal);

	private final SimpleStringProperty unitProperty = new SimpleStringProperty(this, "unit", "");

	private final ChangeListener<String> unitListener = (ov, oVal, nVal) -> onUnitChange(ov, oVal, nVal);

	private final SimpleObjectProperty<BigDecimal> itemCostProperty = new SimpleObjectProperty<>(this, "itemCost", BigDecimal.ZERO);

	private final ChangeListener<BigDecimal> itemCostListener = (ov, oVal, nVal) -> onItemCostChange(ov, oVal, nVal);

	private final SimpleStringProperty currencyProperty = new SimpleStringProperty(this, "currency", "");

	private final ChangeListener<String> currencyListener = (ov, oVal, nVal) -> onCurrencyChange(ov, oVal, nVal);

	/**
	 * Both timestamps start at construction time and are replaced with the stored ones by
	 * setValues().
	 */
	private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());

	private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());

	private final SimpleObjectProperty<SimpleMoney> itemPriceProperty = new SimpleObjectProperty<>(this, "itemPrice", new SimpleMoney());

	private final ChangeListener<SimpleMoney> itemPriceListener = (ov, oVal, nVal) -> onItemPriceChange(ov, oVal, nVal);

	/**
	 * Lazily built caches. Each is created on first request and then reused, so it keeps the value
	 * computed then unless code below sets it.
	 */
	private ReadOnlyBooleanWrapper canDeleteProperty = null;
	private ReadOnlyBooleanWrapper hasAncestorProperty = null;
	private ReadOnlyBooleanWrapper hasDescendantProperty = null;

	private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);

	/*
	 * The UI can bind to this to decide whether to enable the link button
	 */
	private final ReadOnlyBooleanWrapper isReadyProperty = new ReadOnlyBooleanWrapper(this, "isReady", false);

	private BeanCommentHandler<IPurchaseItem> beanCommentHandler;

	private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(this, "commentText", "");

	private ObservableList<ToDoListBean> childrenToDoList = null;
	private PropertyChangeListener baseItemToDoListChanged;

	private ObservableList<ReminderBean> childrenReminder = null;
	private PropertyChangeListener baseItemReminderChanged;

	/**
	 * Cached flag for whether the item has any to-do list or reminder children. save() clears it
	 * so that it is recomputed.
	 */
	private ReadOnlyBooleanWrapper hasWatchForProperty = null;
	/**
	 * Refilled on each read of the matching property, from the first to-do list entry or, failing
	 * that, the first reminder.
	 */
	private final ReadOnlyObjectWrapper<HusbandryClassBean> watchForHusbandryClassProperty = new ReadOnlyObjectWrapper<>(this, "watchForHusbandryClass", null);
	private final ReadOnlyObjectWrapper<LocalDate> watchForDateProperty = new ReadOnlyObjectWrapper<>(this, "watchForDate", null);

	public PurchaseItemBean()
	{
		this(null);
	}

	public PurchaseItemBean(final IPurchaseItem baseItem)
	{

		// Turning the flag on switches to explicit mode with a builder made from the current item,
		// which is null for a new item. Turning it off drops the builder only for a stored item,
		// so a new item stays in explicit mode until its first save.
		final ChangeListener<Boolean> listener = (ov, oVal, nVal) -> {
			if(nVal && !explicitSave)
			{
				explicitSave = true;
				explicitBuilder = TrugServer.getTrugServer().getTrug().getPurchaseItemBuilder(this.baseItem);
			}
			if(!nVal && explicitSave && this.baseItem != null)
			{
				explicitSave = false;
				explicitBuilder = null;
			}
		};
		saveRequiredProperty.addListener(listener);

		// A new item attaches its listeners, resets to defaults and then forces explicit mode. Its
		// edits are therefore held in the builder until save() instead of being saved one by one.
		if(baseItem == null)
		{
			newItem = true;

			addListeners();
			setDefaults();
			saveRequiredProperty.set(true);
			return;
		}

		this.baseItem = baseItem;

		itemKey = this.baseItem.getKey();
		newItem = false;

		// Values are loaded before addListeners(), so filling the properties does not trigger the
		// per-field saves.
		setValues();

		// When both a product and a retailer are known, the SKU comes from the first stored
		// retailer-product link. If no link is stored, rhpBean is primed with the pair and an
		// empty SKU.
		if((getProduct() != null) && (getPurchase().getRetailer() != null))
		{
			try
			{
				final ObservableList<RetailerHasProductBean> rhpBeans = RetailerHasProductBean.fetchAll(getPurchase().getRetailer(), getProduct());
				if(!rhpBeans.isEmpty())
				{
					rhpBean = rhpBeans.getFirst();
					LOGGER.debug("in constructor: fetching rhpBean: rhpBean: {}", rhpBean);
					SKUProperty.set(rhpBean.getSKU());
				}
				else
				{
					rhpBean.setRetailer(getPurchase().getRetailer());
					rhpBean.setProduct(getProduct());
					rhpBean.setSKU("");
					LOGGER.debug("in constructor: fetching rhpBean: rhpBean: {}", rhpBean);
					// Not dirty - we're just setting the UI
					SKUProperty.set("");
				}
			}
			catch(final GNDBException e)
			{
				// The checked database exception is wrapped in GNDBRuntimeException, the same
				// pattern used by every handler below.
				throw new GNDBRuntimeException(e);

			}
		}
		else
		{
			// Without a product, only the retailer half of the link can be filled in.
			if(getPurchase().getRetailer() != null)
			{
				rhpBean.setRetailer(getPurchase().getRetailer());
			}
		}

		// Base listeners are declared and attached only for a stored item. A new item gets them in
		// save() after its first write.
		addListeners();
		declareBaseListeners();
		addBaseListeners();
	}

	/**
	 * Get the object wrapped inside this bean.
	 *
	 * @return the wrapped item, empty if there is none
	 */
	public Optional<IPurchaseItem> get()
	{
		return getValue();
	}

	public Optional<IPurchaseItem> getValue()
	{
		// Empty while the bean wraps an unsaved item.
		return Optional.ofNullable(baseItem);
	}

	@Override
	public NotebookEntryType getType()
	{
		return NotebookEntryType.PURCHASEITEM;
	}

	@Override
	public Integer getKey()
	{
		return itemKey;
	}

	@Override
	public boolean sameAs(final INotebookBean bean)
	{
		// The type is checked before the cast, so a bean of another class returns false.
		if((bean == null) || (bean.getType() != NotebookEntryType.PURCHASEITEM) || (((PurchaseItemBean) bean).baseItem == null) || (baseItem == null))
		{
			return false;
		}
		return baseItem.sameAs(((PurchaseItemBean) bean).baseItem);
	}

	@Override
	public boolean isNew()
	{
		return isNewProperty().get();
	}

	@Override
	public ReadOnlyBooleanProperty isNewProperty()
	{
		if(isNewProperty == null)
		{
			isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
		}
		return isNewProperty.getReadOnlyProperty();
	}

	/*
	 * Not the official "newItem" from INotebookEntry.
	 * One that can be bound to UI elements for "can button be enabled"
	 */
	public boolean isReady()
	{
		return isReadyProperty().get();
	}

	public ReadOnlyBooleanProperty isReadyProperty()
	{
		// Set by onProductChange(): true when a product is chosen and false when it is cleared.
		return isReadyProperty.getReadOnlyProperty();
	}

	@Override
	public boolean canDelete() throws GNDBException
	{
		return canDeleteProperty().get();
	}

	@Override
	public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException
	{
		if(canDeleteProperty == null)
		{
			// The builder is asked once and the answer is cached, so later changes to the stored
			// data are not reflected here.
			final boolean canDelete = TrugServer.getTrugServer().getTrug().getPurchaseItemBuilder(baseItem).canDelete();
			canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
		}
		return canDeleteProperty.getReadOnlyProperty();
	}

	public boolean hasWatchFor() throws GNDBException
	{
		return hasWatchForProperty().get();
	}

	public ReadOnlyBooleanProperty hasWatchForProperty() throws GNDBException
	{
		if(hasWatchForProperty == null)
		{
			// Both child lists are loaded first so that neither is null. Example: no reminders and
			// one to-do list entry give true.
			getReminder();
			getToDoList();
			final boolean hasWatch = (!childrenReminder.isEmpty()) || (!childrenToDoList.isEmpty());
			hasWatchForProperty = new ReadOnlyBooleanWrapper(this, "hasWatchFor", hasWatch);
		}
		return hasWatchForProperty.getReadOnlyProperty();
	}

	public HusbandryClassBean getWatchForHusbandryClass() throws GNDBException
	{
		return watchForHusbandryClassProperty().get();
	}

	public ReadOnlyObjectProperty<HusbandryClassBean> watchForHusbandryClassProperty() throws GNDBException
	{
		// A to-do list entry takes precedence. With one to-do list entry and two reminders, the
		// class comes from the to-do list entry. With no watch-for children, the wrapper keeps
		// whatever it last held, which is null at first.
		if(hasWatchFor())
		{
			if(!childrenToDoList.isEmpty())
			{
				watchForHusbandryClassProperty.setValue(childrenToDoList.get(0).getHusbandryClass());
			}
			else if(!childrenReminder.isEmpty())
			{
				watchForHusbandryClassProperty.setValue(childrenReminder.get(0).getHusbandryClass());
			}
		}
		return watchForHusbandryClassProperty.getReadOnlyProperty();
	}

	public LocalDate getWatchForDate() throws GNDBException
	{
		return watchForDateProperty().get();
	}

	public ReadOnlyObjectProperty<LocalDate> watchForDateProperty() throws GNDBException
	{
		// Uses the same precedence as the husbandry class: the first to-do list entry's husbandry
		// date, otherwise the first reminder's show-from date.
		if(hasWatchFor())
		{
			if(!childrenToDoList.isEmpty())
			{
				watchForDateProperty.setValue(childrenToDoList.get(0).getHusbandry().getDate());
			}
			else if(!childrenReminder.isEmpty())
			{
				watchForDateProperty.setValue(childrenReminder.get(0).getShowFrom());
			}
		}
		return watchForDateProperty.getReadOnlyProperty();
	}

	@Override
	public boolean hasAncestor() throws GNDBException
	{
		return hasAncestorProperty().get();
	}

	@Override
	public ReadOnlyBooleanProperty hasAncestorProperty() throws GNDBException
	{
		// Always false. No ancestor lookup is made for a purchase item, and getAncestors() returns
		// an empty tree in both branches.
		if(hasAncestorProperty == null)
		{
			hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
		}
		return hasAncestorProperty.getReadOnlyProperty();
	}

	@Override
	public StoryLineTree<? extends INotebookBean> getAncestors() throws GNDBException
	{
		final EntryMessage traceMessage = LOGGER.traceEntry("getAncestors()");
		if(baseItem == null)
		{
			return StoryLineTree.emptyTree();
		}
		final StoryLineTree<? extends INotebookBean> ancestors = StoryLineTree.emptyTree();
		return LOGGER.traceExit(traceMessage, ancestors);
	}

	@Override
	public boolean hasDescendant() throws GNDBException
	{
		return hasDescendantProperty().get();
	}

	@Override
	public ReadOnlyBooleanProperty hasDescendantProperty() throws GNDBException
	{
		if(hasDescendantProperty == null)
		{
			// The stored answer is fetched once and cached. notifyDescendantAdded() is the way
			// later additions turn it true.
			final boolean hasDescendant = TrugServer.getTrugServer().getTrug().getPurchaseItemBuilder(baseItem).hasDescendant();
			hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant", hasDescendant);
		}
		return hasDescendantProperty.getReadOnlyProperty();
	}

	void notifyDescendantAdded()
	{
		// Turns the flag true without a database query. If the property was never read, it is
		// created already true.
		if(hasDescendantProperty == null)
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
		final EntryMessage traceMessage = LOGGER.traceEntry("getDescendants()");
		if(baseItem == null)
		{
			return StoryLineTree.emptyTree();
		}

		// Fetches the stored descendant tree through the builder, then copies it, wrapping each
		// entry in the bean that matches its type.
		final StoryLineTree<? extends INotebookEntry> unwrappedDescendants = TrugServer.getTrugServer().getTrug().getPurchaseItemBuilder(baseItem).getDescendants();
		if(unwrappedDescendants == null)
		{
			return StoryLineTree.emptyTree();
		}

		// Entries of a type not handled in this switch become null in the copied tree.
		final StoryLineTree<? extends INotebookBean> descendants = unwrappedDescendants.copyTree((IIxvoTroEntry) -> {
			INotebookBean descendant = null;
			switch(IIxvoTroEntry.getType())
			{
				case PURCHASEITEM ->
					descendant = new PurchaseItemBean((IPurchaseItem) IIxvoTroEntry);
				case GROUNDWORK ->
					descendant = new GroundworkBean((IGroundwork) IIxvoTroEntry);
				case AFFLICTIONEVENT ->
					descendant = new AfflictionEventBean((IAfflictionEvent) IIxvoTroEntry);
				case HUSBANDRY ->
					descendant = new HusbandryBean((IHusbandry) IIxvoTroEntry);
				case SALEITEM ->
					descendant = new SaleItemBean((ISaleItem) IIxvoTroEntry);
				default ->
				{
				}
			}
			return descendant;
		});

		return LOGGER.traceExit(traceMessage, descendants);
	}

	public PurchaseBean getPurchase()
	{
		return purchaseProperty().getValue();
	}

	public void setPurchase(final PurchaseBean bean)
	{
		purchaseProperty().setValue(bean);
	}

	public void setPurchase(final IPurchase purchase)
	{
		// Wraps the entity in a fresh bean. onPurchaseChange() compares purchases with sameAs, so
		// setting the same purchase again does nothing further.
		purchaseProperty().setValue(new PurchaseBean(purchase));
	}

	public ObjectProperty<PurchaseBean> purchaseProperty()
	{
		return parentPurchaseProperty;
	}

	private void onPurchaseChange(final ObservableValue<? extends PurchaseBean> ov, final PurchaseBean oVal, final PurchaseBean nVal)
	{
		final EntryMessage traceMessage = LOGGER.traceEntry("onPurchaseIdChange(): old={}, new={}", oVal, nVal);

		// A null or unchanged purchase is ignored before anything is saved or looked up.
		if(nVal == null)
		{
			LOGGER.debug("onPurchaseIdChange(): nval is null");
			return;
		}

		if(nVal.sameAs(oVal))
		{
			LOGGER.debug("onPurchaseIdChange(): nval is sameAs old");
			return;
		}

		// Only a purchase that is already stored can be recorded on the item, since its entity is
		// fetched with get().get().
		if(!nVal.isNew())
		{
			if(explicitSave)
			{
				// In explicit mode the change waits in the builder. Otherwise a fresh builder
				// saves it now, and the returned item replaces baseItem.
				explicitBuilder.purchase(nVal.get().get());
			}
			else
			{
				// isNew from the POV of the database
				LOGGER.debug("onPurchaseIdChange(): NOT explicitSave");
				final ITrug trug = TrugServer.getTrugServer().getTrug();
				try
				{
					baseItem = trug.getPurchaseItemBuilder(baseItem).purchase(nVal.get().get()).save();
				}
				catch(final GNDBException e)
				{
					throw new GNDBRuntimeException(e);
				}
			}
		}

		// The Purchase bean might have changed because the RetailerBean has changed
		// Purchase might not have changed at all

		if((oVal != null) && (!oVal.getRetailer().sameAs(nVal.getRetailer())) && (getProduct() != null))
		{
			// A different retailer while a product is chosen means the SKU must come from that
			// retailer's link.
			LOGGER.debug("onPurchaseIdChange(): Retailer has changed: old: {}, new: {}", oVal.getRetailer(), nVal.getRetailer());
			retailerHasChanged(oVal.getRetailer(), nVal.getRetailer());
		}
		else
		{
			// Reached when there is no old purchase, the retailer is unchanged, or no product is
			// set. The link still takes the new retailer, and retailerHasChanged() returns early
			// when the two retailers match.
			if(nVal.getRetailer() != null)
			{
				rhpBean.setRetailer(nVal.getRetailer());
				if(oVal != null)
				{
					retailerHasChanged(oVal.getRetailer(), nVal.getRetailer());
				}
			}
		}

		LOGGER.traceExit(traceMessage);
	}

	private void onRetailerIdChange(final ObservableValue<? extends RetailerBean> ov, final RetailerBean oVal, final RetailerBean nVal)
	{

		retailerHasChanged(oVal, nVal);

	}

	void retailerHasChanged(final RetailerBean oVal, final RetailerBean nVal)
	{
		// Package-visible. It does nothing unless both retailers are set and differ.
		LOGGER.trace("retailerHasChanged(): old: {}, nval: {}", oVal, nVal);

		if(nVal == null)
		{
			LOGGER.debug("retailerHasChanged(): nval is null");
			return;
		}
		if(oVal == null)
		{
			return;
		}
		if(nVal.sameAs(oVal))
		{
			LOGGER.debug("retailerHasChanged(): nval same as old");
			return;
		}

		try
		{
			// Looks up the link for the new retailer and the current product. The first match
			// supplies the SKU; otherwise a fresh link with an empty SKU replaces rhpBean.
			final ObservableList<RetailerHasProductBean> rhpBeans = RetailerHasProductBean.fetchAll(nVal, getProduct());
			if(!rhpBeans.isEmpty())
			{
				rhpBean = rhpBeans.getFirst();
				LOGGER.debug("retailerHasChanged(): fetching rhpBean: rhpBean: {}", rhpBean);
				// set SKUProperty does not set the rhpBean
				SKUProperty.set(rhpBean.getSKU());
			}
			else
			{
				rhpBean = new RetailerHasProductBean();
				rhpBean.setRetailer(nVal);
				rhpBean.setSKU("");
				LOGGER.debug("retailerHasChanged(): rhpBean: {}", rhpBean);
				// Not dirty - we're just setting the UI
				SKUProperty.set("");
			}
		}
		catch(final GNDBException e)
		{
			throw new GNDBRuntimeException(e);

		}
	}

	public ProductBean getProduct()
	{
		return productProperty().getValue();
	}

	public void setProduct(final ProductBean bean)
	{
		LOGGER.traceEntry("setProduct(): bean: {}", bean);
		// Goes through the proxy's own setter rather than productProperty(), unlike the IProduct
		// overload below.
		proxyProduct.setProduct(bean);
	}

	public void setProduct(final IProduct product)
	{
		// Wraps the entity in a new ProductBean and sets it on the proxy's product property, which
		// runs onProductChange() while the listeners are attached.
		productProperty().setValue(new ProductBean(product));
	}

	public ObjectProperty<ProductBean> productProperty()
	{
		return proxyProduct.productProperty();
	}

	private void onProductChange(final ObservableValue<? extends ProductBean> ov, final ProductBean oVal, final ProductBean nVal)
	{
		final EntryMessage traceMessage = LOGGER.traceEntry("onProductChange(): old={}, new={}", oVal, nVal);

		// Runs on every product change, including a change to null, which only clears isReady.
		isReadyProperty.set(nVal != null);

		LOGGER.debug("onProductChange(): isReadyProperty: {}", isReadyProperty.get());

		// Do nothing if null
		if(nVal == null)
		{
			return;
		}

		if(nVal.sameAs(oVal))
		{
			LOGGER.debug("onProductChange(): nval is sameAs old");
			return;
		}

		// As with the purchase, only a stored product can be recorded here. A product that is
		// still new is saved and recorded by save().
		if(!nVal.isNew())
		{
			if(explicitSave)
			{
				explicitBuilder.product(nVal.get().get());
			}
			else
			{
				LOGGER.debug("onProductChange(): NOT explicitSave");

				final ITrug trug = TrugServer.getTrugServer().getTrug();
				try
				{
					baseItem = trug.getPurchaseItemBuilder(baseItem).product(nVal.get().get()).save();
				}
				catch(final GNDBException e)
				{
					throw new GNDBRuntimeException(e);
				}

			}

		}
		// These defaults apply only to an unsaved item. BigDecimal.equals also compares scale, so
		// the ZERO set by setDefaults() becomes ONE, while a quantity of 0.00 is left alone.
		if(newItem)
		{
			// Might need a quantity of at least one
			if(quantityProperty().get().equals(BigDecimal.ZERO))
			{
				setQuantity(BigDecimal.ONE);
			}
			// Fall back to the default ProductBrand if none is set
			if(productBrandProperty().get() == null)
			{
				// The brand given to setDefaultProductBrand() is used only when no brand is
				// already set.
				if(defaultBrand != null)
				{
					setProductBrand(defaultBrand);
				}
			}
		}

		LOGGER.debug("ProductChange(): parentRetailer: {}", parentRetailerProperty.get());
		// The SKU lookup uses parentRetailerProperty, not the purchase's retailer. With no
		// retailer set, the SKU is left unchanged.
		if(parentRetailerProperty.get() != null)
		{
			LOGGER.debug("onProductChange():  nval ParentRetailer not null");
			try
			{
				final ObservableList<RetailerHasProductBean> rhpBeans = RetailerHasProductBean.fetchAll(parentRetailerProperty.get(), getProduct());
				if(!rhpBeans.isEmpty())
				{
					LOGGER.debug("onProductChange(): found rhpBeans");
					rhpBean = rhpBeans.getFirst();
					LOGGER.debug("onProductChange(): fetching rhpBean: rhpBean: {}", rhpBean);
					SKUProperty.set(rhpBean.getSKU());
				}
				else
				{
					LOGGER.debug("onProductChange(): no extant RHP bean");
					// No stored link exists, so the current rhpBean takes the new product and an
					// empty SKU.
					rhpBean.setProduct(nVal);
					rhpBean.setSKU("");
					LOGGER.debug("onProductChange(): fetching rhpBean: rhpBean: {}", rhpBean);
					// Not dirty - we're just setting the UI
					SKUProperty.set("");
				}
			}
			catch(final GNDBException e)
			{
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(traceMessage);
	}

	public boolean hasValidProduct()
	{
		LOGGER.traceEntry("PurchaseItemBean: hasValidProduct()");
		return hasValidProductProperty().getValue();
	}

	public ReadOnlyBooleanProperty hasValidProductProperty()
	{
		return proxyProduct.hasValidProductProperty();
	}

	public boolean hasProductCategory()
	{
		return hasProductCategoryProperty().getValue();
	}

	public ReadOnlyBooleanProperty hasProductCategoryProperty()
	{
		return proxyProduct.hasProductCategoryProperty();
	}

	public ProductCategoryBean getProductCategory()
	{
		return productCategoryProperty().getValue();
	}

	public void setProductCategory(final ProductCategoryBean bean)
	{
		productCategoryProperty().setValue(bean);
	}

	public ObjectProperty<ProductCategoryBean> productCategoryProperty()
	{
		return proxyProduct.productCategoryProperty();
	}

	public void setDefaultProductBrand(final ProductBrandBean brand)
	{
		LOGGER.traceEntry("PurchaseItemBean: setDefaultProductBrand(): brand: {}", brand);
		// Only stored here; onProductChange() applies it to a new item that has no brand when a
		// product is chosen.
		defaultBrand = brand;
	}

	public boolean hasProductBrand()
	{
		return hasProductBrandProperty().getValue();
	}

	public ReadOnlyBooleanProperty hasProductBrandProperty()
	{
		return proxyProduct.hasProductBrandProperty();
	}

	public ProductBrandBean getProductBrand()
	{
		return productBrandProperty().getValue();
	}

	public void setProductBrand(final ProductBrandBean bean)
	{
		productBrandProperty().setValue(bean);
	}

	public ObjectProperty<ProductBrandBean> productBrandProperty()
	{
		return proxyProduct.productBrandProperty();
	}

	public boolean hasPlantSpecies()
	{
		return hasPlantSpeciesProperty().getValue();
	}

	public ReadOnlyBooleanProperty hasPlantSpeciesProperty()
	{
		return proxyProduct.hasPlantSpeciesProperty();
	}

	public PlantSpeciesBean getPlantSpecies()
	{
		return plantSpeciesProperty().getValue();
	}

	public void setPlantSpecies(final PlantSpeciesBean bean)
	{
		plantSpeciesProperty().setValue(bean);
	}

	public ObjectProperty<PlantSpeciesBean> plantSpeciesProperty()
	{
		return proxyProduct.plantSpeciesProperty();
	}

	public boolean hasPlantVariety()
	{
		return hasPlantVarietyProperty().getValue();
	}

	public ReadOnlyBooleanProperty hasPlantVarietyProperty()
	{
		return proxyProduct.hasPlantVarietyProperty();
	}

	public PlantVarietyBean getPlantVariety()
	{
		return plantVarietyProperty().getValue();
	}

	public void setPlantVariety(final PlantVarietyBean bean)
	{
		plantVarietyProperty().setValue(bean);
	}

	public ObjectProperty<PlantVarietyBean> plantVarietyProperty()
	{
		return proxyProduct.plantVarietyProperty();
	}

	public String getName()
	{
		return nameProperty().get();
	}

	public void setName(final String name)
	{
		nameProperty().set(name);
	}

	public StringProperty nameProperty()
	{
		return proxyProduct.nameProperty();
	}

	public String getNameDetail()
	{
		return nameDetailProperty().get();
	}

	public void setNameDetail(final String nameDetail)
	{
		nameDetailProperty().set(nameDetail);
	}

	public StringProperty nameDetailProperty()
	{
		return proxyProduct.nameDetailProperty();
	}

	public BigDecimal getQuantity()
	{
		return quantityProperty.get();
	}

	public void setQuantity(final BigDecimal quantity)
	{
		quantityProperty.set(quantity);
	}

	public ObjectProperty<BigDecimal> quantityProperty()
	{
		return quantityProperty;
	}

	private void onQuantityChange(final ObservableValue<? extends BigDecimal> ov, final BigDecimal oVal, final BigDecimal nVal)
	{
		final EntryMessage traceMessage = LOGGER.traceEntry("onQuantityChange(): old={}, new={}", oVal, nVal);

		// This is the pattern shared by every field handler. In explicit mode the value is queued
		// on the builder. Otherwise a fresh builder for baseItem saves just this value, and its
		// result becomes the new baseItem.
		if(explicitSave)
		{
			LOGGER.debug("onQuantityChange(): explicitSave");
			explicitBuilder.quantity(nVal);
		}
		else
		{
			LOGGER.debug("onQuantityChange(): NOT explicitSave");
			final ITrug trug = TrugServer.getTrugServer().getTrug();
			try
			{
				baseItem = trug.getPurchaseItemBuilder(baseItem).quantity(nVal).save();
			}
			catch(final GNDBException e)
			{
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(traceMessage);
	}

	public String getSKU()
	{
		return SKUProperty.get();
	}

	public void setSKU(final String SKU)
	{
		SKUProperty.set(SKU);
	}

	public StringProperty skuProperty()
	{
		return SKUProperty;
	}

	private void onSKUChange(final ObservableValue<? extends String> ov, final String oVal, final String nVal)
	{

		LOGGER.traceEntry("onSKUChange(): old={}, new={}", oVal, nVal);
		// Lets an SKU choose the product. When a product or category is already set, the SKU is
		// only display text and nothing else happens.
		if(hasValidProduct() || hasProductCategory())
		{
			LOGGER.debug("onSKUChange(): hasValidProduct: {}, hasProductCategory: {}, rhpBean: {}, retailer: {}", hasValidProduct(), hasProductCategory(), rhpBean, (rhpBean.getRetailer() == null));
			return;
		}

		// Otherwise the SKU is looked up against the parent retailer, which has to be set and
		// stored for get().get() below to yield its entity.
		rhpBean.setRetailer(parentRetailerProperty.get());
		rhpBean.setSKU(nVal);

		try
		{
			final ITrug trug = TrugServer.getTrugServer().getTrug();
			// Only the first matching link is used. Its product is fetched again and passed to
			// setProduct().
			final List<IRetailerHasProduct> tmpRHPList = trug.getRetailerHasProductLister().sku(nVal).retailer(rhpBean.getRetailer().get().get()).fetch();

			if((tmpRHPList != null) && (!tmpRHPList.isEmpty()))
			{
				// Look up the product the retailer sells under this SKU
				rhpBean = new RetailerHasProductBean(tmpRHPList.getFirst());
				final List<? extends IProduct> tmpProdList = trug.getProductLister().product(rhpBean.getProduct().get().get()).fetch();
				if((tmpProdList != null) && (!tmpProdList.isEmpty()))
				{
					setProduct(new ProductBean(tmpProdList.getFirst()));
				}
			}
		}
		catch(final GNDBException e)
		{
			throw new GNDBRuntimeException(e);
		}
	}

	public String getUnit()
	{
		return unitProperty.get();
	}

	public void setUnit(final String unit)
	{
		unitProperty.set(unit);
	}

	public StringProperty unitProperty()
	{
		return unitProperty;
	}

	private void onUnitChange(final ObservableValue<? extends String> ov, final String oVal, final String nVal)
	{
		final EntryMessage traceMessage = LOGGER.traceEntry("onUnitChange(): old={}, new={}", oVal, nVal);

		// Queues or saves the unit in the same way as onQuantityChange().
		if(explicitSave)
		{
			LOGGER.debug("onUnitChange(): explicitSave");
			explicitBuilder.unit(nVal);
		}
		else
		{
			LOGGER.debug("onUnitChange(): NOT explicitSave");
			final ITrug trug = TrugServer.getTrugServer().getTrug();
			try
			{
				baseItem = trug.getPurchaseItemBuilder(baseItem).unit(nVal).save();
			}
			catch(final GNDBException e)
			{
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(traceMessage);
	}

	public BigDecimal getItemCost()
	{
		return itemCostProperty.get();
	}

	public void setItemCost(final BigDecimal itemCost)
	{
		itemCostProperty.set(itemCost);
	}

	public ObjectProperty<BigDecimal> itemCostProperty()
	{
		return itemCostProperty;
	}

	private void onItemCostChange(final ObservableValue<? extends BigDecimal> ov, final BigDecimal oVal, final BigDecimal nVal)
	{
		final EntryMessage traceMessage = LOGGER.traceEntry("onItemCostChange(): old={}, new={}", oVal, nVal);

		// Queues or saves the cost in the same way as onQuantityChange().
		if(explicitSave)
		{
			LOGGER.debug("onItemCostChange(): explicitSave");
			explicitBuilder.itemCost(nVal);
		}
		else
		{
			LOGGER.debug("onItemCostChange(): NOT explicitSave");
			final ITrug trug = TrugServer.getTrugServer().getTrug();
			try
			{
				baseItem = trug.getPurchaseItemBuilder(baseItem).itemCost(nVal).save();
			}
			catch(final GNDBException e)
			{
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(traceMessage);
	}

	public String getCurrency()
	{
		return currencyProperty.get();
	}

	// Should choose from an enumeration or list - TODO
	public void setCurrency(final String currency)
	{
		currencyProperty.set(currency);
	}

	public StringProperty currencyProperty()
	{
		return currencyProperty;
	}

	private void onCurrencyChange(final ObservableValue<? extends String> ov, final String oVal, final String nVal)
	{
		final EntryMessage traceMessage = LOGGER.traceEntry("onCurrencyChange(): old={}, new={}", oVal, nVal);

		// Queues or saves the currency in the same way as onQuantityChange().
		if(explicitSave)
		{
			LOGGER.debug("onCurrencyChange(): explicitSave");
			explicitBuilder.currency(nVal);
		}
		else
		{
			LOGGER.debug("onCurrencyChange(): NOT explicitSave");
			final ITrug trug = TrugServer.getTrugServer().getTrug();
			try
			{
				baseItem = trug.getPurchaseItemBuilder(baseItem).currency(nVal).save();
			}
			catch(final GNDBException e)
			{
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(traceMessage);
	}

	public LocalDateTime getLastUpdated()
	{
		// Read-only. Only setDefaults() and setValues() change it.
		return lastUpdatedProperty.get();
	}

	public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty()
	{
		return lastUpdatedProperty.getReadOnlyProperty();
	}

	public LocalDateTime getCreated()
	{
		return createdProperty.get();
	}

	public ReadOnlyObjectProperty<LocalDateTime> createdProperty()
	{
		return createdProperty.getReadOnlyProperty();
	}

	public SimpleMoney getItemPrice()
	{
		return itemPriceProperty.get();
	}

	public void setItemPrice(final SimpleMoney itemPrice)
	{
		itemPriceProperty.set(itemPrice);
	}

	public ObjectProperty<SimpleMoney> itemPriceProperty()
	{
		return itemPriceProperty;
	}

	private void onItemPriceChange(final ObservableValue<? extends SimpleMoney> ov, final SimpleMoney oVal, final SimpleMoney nVal)
	{
		final EntryMessage traceMessage = LOGGER.traceEntry("onItemPriceChange(): old={}, new={}", oVal, nVal);

		// Queues or saves the price in the same way as onQuantityChange().
		if(explicitSave)
		{
			LOGGER.debug("onItemPriceChange(): explicitSave");
			explicitBuilder.itemPrice(nVal);
		}
		else
		{
			LOGGER.debug("onItemPriceChange(): NOT explicitSave");
			final ITrug trug = TrugServer.getTrugServer().getTrug();
			try
			{
				baseItem = trug.getPurchaseItemBuilder(baseItem).itemPrice(nVal).save();
			}
			catch(final GNDBException e)
			{
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(traceMessage);
	}

	@Override
	public ObservableList<CommentBean> getComments()
	{
		final EntryMessage traceMessage = LOGGER.traceEntry("getComments()");
		// Delegates to the handler. setValues() and setDefaults() rebuild the handler, so the list
		// comes from whichever handler is current.
		return LOGGER.traceExit(traceMessage, beanCommentHandler.getComments());
	}

	// This lets the UI bind
	@Override
	public ReadOnlyStringProperty commentTextProperty()
	{
		// Copies the handler's current text into this bean's own wrapper, then hands out the
		// handler's property so that bindings follow the live text.
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
		return beanCommentHandler.commentTextProperty();
	}

	@Override
	public void addComment(final String text) throws GNDBException
	{
		final EntryMessage traceMessage = LOGGER.traceEntry("addComment({})", text);
		// Null or blank text is ignored.
		if(text == null || text.isBlank())
		{
			return;
		}
		// The handler records the comment in either mode. In immediate mode it is also saved at
		// once, and setValues() rebuilds the handler from the updated item; in explicit mode
		// saveComments() writes it during save().
		beanCommentHandler.addComment(text);

		if(explicitSave)
		{
			LOGGER.debug("addComment(): explicitSave");
		}
		else
		{
			LOGGER.debug("addComment(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug().getPurchaseItemBuilder(baseItem).addComment(text).save();
			setValues();
		}
		LOGGER.traceExit(traceMessage);
	}

	@Override
	public void addComment(final CommentBean comment) throws GNDBException
	{
		final EntryMessage traceMessage = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}", comment, (comment != null) ? comment.getComment() : "null");
		if(comment == null)
		{
			return;
		}
		// Comments that belong to another entry type are ignored.
		if(comment.getParentType() != getType())
		{
			return;
		}
		if((comment.getComment() == null) || (comment.getComment().isBlank()))
		{
			return;
		}
		beanCommentHandler.addComment(comment);
		if(explicitSave)
		{
			LOGGER.debug("addComment(): explicitSave");
		}
		else
		{
			LOGGER.debug("addComment(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug().getPurchaseItemBuilder(baseItem).addComment(comment.getComment()).save();
			setValues();
		}
		LOGGER.debug("addComment(comment): commentTextProperty: {}", commentTextProperty().get());
		LOGGER.traceExit(traceMessage);
	}

	@Override
	public void changeCommentText(final CommentBean comment, final String newText) throws GNDBException
	{
		final EntryMessage traceMessage = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", comment, newText);

		if(newText == null || newText.isBlank())
		{
			return;
		}

		// With no existing comment, the new text is added as a fresh comment.
		if(comment == null)
		{
			addComment(newText);
			return;
		}
		if(comment.getParentType() != getType())
		{
			return;
		}
		// The text change is recorded in the handler and, in immediate mode, saved against the
		// comment's stored entity.
		beanCommentHandler.changeCommentText(comment, newText);
		if(explicitSave)
		{
			LOGGER.debug("changeCommentText(): explicitSave");
		}
		else
		{
			LOGGER.debug("changeCommentText(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug().getPurchaseItemBuilder(baseItem).changeComment(comment.get().get(), newText).save();
			setValues();
		}
		LOGGER.traceExit(traceMessage);
	}

	@Override
	public void changeCommentDate(final CommentBean comment, final LocalDate date) throws GNDBException
	{
		final EntryMessage traceMessage = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", comment, date);

		// A null date or comment, or a comment of another type, is ignored. Otherwise the date
		// change is recorded like a text change.
		if(date == null)
		{
			return;
		}

		if(comment == null)
		{
			return;
		}
		if(comment.getParentType() != getType())
		{
			return;
		}
		beanCommentHandler.changeCommentDate(comment, date);

		if(explicitSave)
		{
			LOGGER.debug("changeCommentDate(): explicitSave");
		}
		else
		{
			LOGGER.debug("changeCommentDate(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug().getPurchaseItemBuilder(baseItem).changeComment(comment.get().get(), date).save();
			setValues();
		}
		LOGGER.traceExit(traceMessage);
	}

	@Override
	public void deleteComment(final CommentBean comment) throws GNDBException
	{
		final EntryMessage traceMessage = LOGGER.traceEntry("deleteComment(): comment={}", comment);

		// A comment of another entry type is ignored. Otherwise it is removed from the handler
		// and, in immediate mode, from the stored item.
		if(comment.getParentType() != getType())
		{
			return;
		}
		beanCommentHandler.deleteComment(comment);
		if(explicitSave)
		{
			LOGGER.debug("deleteComment(): explicitSave");
		}
		else
		{
			LOGGER.debug("deleteComment(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug().getPurchaseItemBuilder(baseItem).deleteComment(comment.get().get()).save();
			setValues();
		}
		LOGGER.traceExit(traceMessage);
	}

	public ObservableList<ToDoListBean> getToDoList() throws GNDBException
	{
		final EntryMessage traceMessage = LOGGER.traceEntry("getPurchaseItem()");

		// The list is loaded once and kept. Later additions and removals arrive through
		// baseItemToDoListChanged, and a new item gets an empty list without a query.
		if(childrenToDoList == null)
		{
			childrenToDoList = FXCollections.observableArrayList();

			if(!newItem)
			{
				for(final IToDoList todo : TrugServer.getTrugServer().getTrug().getToDoListLister().purchaseItem(baseItem).fetch())
				{
					childrenToDoList.add(new ToDoListBean(todo));
				}
			}
		}

		LOGGER.traceExit(traceMessage);
		return childrenToDoList;
	}

	public ObservableList<ReminderBean> getReminder() throws GNDBException
	{
		final EntryMessage traceMessage = LOGGER.traceEntry("getReminder()");

		// Same lazy loading as getToDoList(), for reminders, kept current by
		// baseItemReminderChanged.
		if(childrenReminder == null)
		{
			childrenReminder = FXCollections.observableArrayList();

			if(!newItem)
			{
				for(final IReminder reminder : TrugServer.getTrugServer().getTrug().getReminderLister().purchaseItem(baseItem).fetch())
				{
					childrenReminder.add(new ReminderBean(reminder));
				}
			}
		}

		LOGGER.traceExit(traceMessage);
		return childrenReminder;
	}

	public boolean isSaveRequired()
	{
		// Reports the mode flag rather than the property. For a new item it stays true even after
		// the property is set false.
		return explicitSave;
	}

	public void setSaveRequired(final boolean required)
	{
		saveRequiredProperty.set(required);
	}

	public BooleanProperty saveRequiredProperty()
	{
		return saveRequiredProperty;
	}

	@Override
	public boolean needSave()
	{
		// Immediate mode always answers false, because every change has already been written.
		// Explicit mode asks both the builder and the comment handler.
		if(!explicitSave)
		{
			return false;
		}
		return explicitBuilder.needSave() || beanCommentHandler.needSave();
	}

	public boolean canSave()
	{
		// Immediate mode has nothing pending, so it can always save.
		if(!explicitSave)
		{
			return true;
		}
		return explicitBuilder.canSave();
	}

	@Override
	public void save() throws GNDBException
	{
		final EntryMessage traceMessage = LOGGER.traceEntry("save()");
		// Immediate mode has already written everything. In explicit mode, pending comments go
		// into the builder first, then the product is saved, then the retailer-product link is
		// written, and only then the item itself.
		if(!explicitSave)
		{
			// Don't save (but don't throw an error either)
			return;
		}

		// This saves comments if necessary
		saveComments();

		// save the underlying product
		if(!getProduct().canSave())
		{
			throw new IllegalStateException("PurchaseItemBean: cannot save at this time - product cannot be saved");
		}

		// Saving the product first gives a product created in the UI a stored entity before the
		// item refers to it. A product that cannot be saved aborts before the link or the item is
		// written.
		getProduct().save();
		explicitBuilder.product(getProduct().get().get());

		// Now record that the retailer carries the product
		// so we can recall the SKU next time
		final ObservableList<RetailerHasProductBean> rhpBeans = RetailerHasProductBean.fetchAll(parentRetailerProperty.get(), getProduct());
		// The link is stored only when none exists for this retailer and product; an existing link
		// is updated only if its SKU differs. Example: stored "A1" with the field at "A2" saves
		// the link with "A2", while "A1" writes nothing.
		LOGGER.debug("PurchaseItemBean: save: extant rhpbs: {}", rhpBeans);
		if(rhpBeans.isEmpty())
		{
			// Only save if the association is new
			final RetailerHasProductBean newLink = new RetailerHasProductBean();
			newLink.setRetailer(parentRetailerProperty.get());
			newLink.setProduct(getProduct());
			newLink.setSKU(SKUProperty.get());
			LOGGER.debug("PurchaseItemBean: save: newLink: {}", newLink);
			newLink.save();
			rhpBean = newLink;
		}
		else
		{
			// The link already exists: update the SKU if it has changed
			final RetailerHasProductBean existingLink = rhpBeans.getFirst();
			if(!existingLink.getSKU().equals(SKUProperty.get()))
			{
				existingLink.setSKU(SKUProperty.get());
				existingLink.save();
			}
		}

		// Returning here leaves explicit mode, the builder and the child caches in place, even
		// though the product and link have been saved.
		if(!explicitBuilder.needSave())
		{
			LOGGER.debug("!explicitBuilder.needSave(): exiting");
			return;
		}

		if(!explicitBuilder.canSave())
		{
			throw new IllegalStateException("PurchaseItemBean: cannot save at this time - mandatory values not set");
		}

		// Captured before setValues(), which clears newItem.
		final boolean wasNew = newItem;
		baseItem = explicitBuilder.save();

		// setValues() sets saveRequired false. With baseItem now stored, the flag's listener
		// leaves explicit mode at this point.
		setValues();
		// A new item gets its base listeners only now, when a stored item exists to attach them
		// to.
		if(wasNew)
		{
			declareBaseListeners();
			addBaseListeners();
		}

		saveRequiredProperty.set(false);
		if(explicitSave) // saveRequired was already false, so no change fired above
		{
			explicitSave = false;
			explicitBuilder = null;
		}

		// The child lists and the watch-for flag are dropped so that the next read reloads them
		// from the saved item.
		childrenReminder = null;
		childrenToDoList = null;
		hasWatchForProperty = null;

		LOGGER.traceExit(traceMessage);
	}

	private void saveComments()
	{
		LOGGER.traceEntry("saveComments()");
		// Replays the handler's pending comment changes onto explicitBuilder through four
		// callbacks: add by text, change text, change date, and delete. Every callback except add
		// needs the comment's stored entity.
		beanCommentHandler.saveComments((comment) -> {
			explicitBuilder.addComment(comment.getComment());
		}, (comment) -> {
			explicitBuilder.changeComment(comment.get().get(), comment.getComment());
		}, (comment) -> {
			explicitBuilder.changeComment(comment.get().get(), comment.getDate());
		}, (comment) -> {
			explicitBuilder.deleteComment(comment.get().get());
		});

	}

	@Override
	public void delete() throws GNDBException
	{
		LOGGER.traceEntry("delete()");
		// An unsaved item has nothing stored. In explicit mode the builder deletes and
		// saveRequired is cleared, which drops the builder; otherwise a fresh builder deletes. The
		// bean resets itself through baseItemDeleted when the item fires that event.
		if(newItem)
		{
			// Not yet saved, nothing to delete
			return;
		}

		if(explicitSave)
		{
			explicitBuilder.delete();
			saveRequiredProperty.set(false);
		}
		else
		{
			TrugServer.getTrugServer().getTrug().getPurchaseItemBuilder(baseItem).delete();
		}
	}

	public void cancelEdit()
	{
		// Essentially abandon the save builder:
		// cancel all changes and do not save them
		if(!explicitSave)
		{
			return;
		}
		// A new item keeps its builder and pending edits, because it has no stored values to fall
		// back to.
		if(newItem)
		{
			return;
		}

		// The builder is dropped first, then setValues() reloads the stored values. The listeners
		// are off during the reload, so the stored values are not written back.
		saveRequiredProperty.set(false);

		removeListeners();
		setValues();
		addListeners();

	}

	private void setDefaults()
	{
		// Puts every field back to the values of a blank item and rebuilds the comment handler for
		// whatever baseItem holds at that moment.
		saveRequiredProperty.setValue(false);

		quantityProperty.setValue(BigDecimal.ZERO);
		unitProperty.setValue("");
		itemCostProperty.setValue(BigDecimal.ZERO);
		currencyProperty.setValue("");
		lastUpdatedProperty.setValue(LocalDateTime.now());
		createdProperty.setValue(LocalDateTime.now());

		itemPriceProperty.setValue(new SimpleMoney());

		childrenToDoList = null;
		childrenReminder = null;

		// The child listeners are nulled here; declareBaseListeners() creates them again once a
		// stored item exists.
		baseItemToDoListChanged = null;
		baseItemReminderChanged = null;

		isNewProperty.set(true);

		beanCommentHandler = new BeanCommentHandler<IPurchaseItem>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());

	}

	private void setValues()
	{

		// Copies every field from baseItem, which must not be null, and marks the bean as stored.
		// Clearing saveRequired first drops any builder for a stored item through the flag's
		// listener.
		saveRequiredProperty.setValue(false);

		parentPurchaseProperty.setValue(new PurchaseBean(baseItem.getPurchase()));

		// The constructor, cancelEdit() and the replaced handler detach the field listeners around
		// this call so the loaded values are not saved back.
		proxyProduct.setProduct(new ProductBean(baseItem.getProduct()));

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
		beanCommentHandler = new BeanCommentHandler<IPurchaseItem>(this, baseItem);
		// change the comment observable list so the text at this level is always current
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());

	}

	private void addListeners()
	{
		// Must stay paired with removeListeners(). A second add would attach each listener twice,
		// and every change would then be handled twice. The saveRequired listener is not part of
		// this set and stays attached.
		parentPurchaseProperty.addListener(purchaseListener);
		proxyProduct.productProperty().addListener(productListener);
		parentRetailerProperty.addListener(retailerIdListener);

		SKUProperty.addListener(SKUListener);
		quantityProperty.addListener(quantityListener);
		unitProperty.addListener(unitListener);
		itemCostProperty.addListener(itemCostListener);
		currencyProperty.addListener(currencyListener);
		itemPriceProperty.addListener(itemPriceListener);
	}

	private void removeListeners()
	{
		parentPurchaseProperty.removeListener(purchaseListener);
		proxyProduct.productProperty().removeListener(productListener);
		parentRetailerProperty.removeListener(retailerIdListener);

		SKUProperty.removeListener(SKUListener);
		quantityProperty.removeListener(quantityListener);
		unitProperty.removeListener(unitListener);
		itemCostProperty.removeListener(itemCostListener);
		currencyProperty.removeListener(currencyListener);
		itemPriceProperty.removeListener(itemPriceListener);
	}

	private void declareBaseListeners()
	{
		// A deleted item detaches every listener and returns the bean to blank defaults with no
		// wrapped item.
		baseItemDeleted = (event) -> {
			removeListeners();
			removeBaseListeners();
			setDefaults();
			baseItem = null;
		};

		// A non-null replacement moves the base listeners onto the new item and reloads from it
		// with the field listeners detached. A null new value is ignored.
		baseItemReplaced = (event) -> {
			if(event.getNewValue() != null)
			{
				removeBaseListeners();
				baseItem = (IPurchaseItem) event.getNewValue();
				removeListeners();
				setValues();
				addListeners();
				addBaseListeners();
			}
		};

		// Applies only once the to-do list has been loaded. A new value is an added child; a null
		// new value with an old value is a removal matched by key, which also removes any bean
		// with an empty value.
		baseItemToDoListChanged = (event) -> {
			if(childrenToDoList == null)
			{
				return;
			}
			if(event.getNewValue() != null)
			{
				if(event.getNewValue() instanceof final IToDoList todo)
				{
					childrenToDoList.add(new ToDoListBean(todo));
				}
				else
				{
					throw new IllegalArgumentException("baseItemToDoListChanged: newVal wrong type");
				}
			}
			else
			{
				if(event.getOldValue() != null)
				{
					if(event.getOldValue() instanceof final IToDoList todo)
					{
						childrenToDoList.removeIf((child) -> {
							return (child.getValue().isEmpty() || (child.getValue().get().getKey().equals(todo.getKey())));
						});
					}
					else
					{
						throw new IllegalArgumentException("baseItemToDoListChanged: oldVal wrong type");
					}
				}
			}
		};

		// Handles reminders in the same way as the to-do list events above.
		baseItemReminderChanged = (event) -> {
			if(childrenReminder == null)
			{
				return;
			}
			if(event.getNewValue() != null)
			{
				if(event.getNewValue() instanceof final IReminder reminder)
				{
					childrenReminder.add(new ReminderBean(reminder));
				}
				else
				{
					throw new IllegalArgumentException("baseItemReminderChanged: newVal wrong type");
				}
			}
			else
			{
				if(event.getOldValue() != null)
				{
					if(event.getOldValue() instanceof final IReminder reminder)
					{
						childrenReminder.removeIf((child) -> {
							return (child.getValue().isEmpty() || (child.getValue().get().getKey().equals(reminder.getKey())));
						});
					}
					else
					{
						throw new IllegalArgumentException("baseItemReminderChanged: oldVal wrong type");
					}
				}
			}
		};

	}

	private void addBaseListeners()
	{
		// A null item has nothing to listen to. The property names must match the ones the item
		// fires.
		if(baseItem == null)
		{
			return;
		}
		baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
		baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
		baseItem.addPropertyChangeListener("ToDoList", baseItemToDoListChanged);
		baseItem.addPropertyChangeListener("Reminder", baseItemReminderChanged);
	}

	private void removeBaseListeners()
	{
		if(baseItem == null)
		{
			return;
		}
		baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
		baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
		baseItem.removePropertyChangeListener("ToDoList", baseItemToDoListChanged);
		baseItem.removePropertyChangeListener("Reminder", baseItemReminderChanged);
	}

	@Override
	public String toString()
	{
		return "PurchaseItemBean wrapping " + baseItem;
	}

}
