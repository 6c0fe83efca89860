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
import uk.co.ixvotro.spi.IPurchase;
import uk.co.ixvotro.spi.IPurchaseBuilder;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IRetailer;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.SimpleMoney;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Bean wrapping one IPurchase for JavaFX binding. With saveRequired false, every property change
 * is written straight to the database; with it true, changes collect in explicitBuilder until
 * save() is called.
 */
public final class PurchaseBean implements INotebookBean {
    private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Null for a purchase not yet saved; replaced by the result of each database save.
	 */
	private IPurchase baseItem = null;
	/**
	 * Zero until the purchase has been loaded from or saved to the database.
	 */
	private Integer itemKey = 0;
	private boolean newItem = false;
	
	/**
	 * Mirrors saveRequiredProperty and is kept in step by the listener in the constructor.
	 * explicitBuilder is non-null whenever this is true.
	 */
	private boolean explicitSave = false;

	private final SimpleBooleanProperty saveRequiredProperty = 
			new SimpleBooleanProperty(this, "saveRequired", explicitSave);
	
	/**
	 * Builder holding pending edits while explicitSave is true. It is created when explicit mode
	 * is switched on and dropped when the mode is switched off for a saved item.
	 */
	private IPurchaseBuilder explicitBuilder = null;
    private PropertyChangeListener baseItemDeleted;
    private PropertyChangeListener baseItemReplaced;

	// property holding the IRetailer
	private final SimpleObjectProperty<RetailerBean> parentRetailerProperty =
			new SimpleObjectProperty<>(this, "retailer", null);
	private final ChangeListener<RetailerBean> retailerIdListener = 
			(observable, oldValue, newValue) -> 
					onRetailerIdChange(observable, oldValue, newValue);

	// property holding the purchase date
	private final SimpleObjectProperty<LocalDate> dateProperty = 
			new SimpleObjectProperty<>(this, "date", LocalDate.now());	
	private final ChangeListener<LocalDate> dateListener = 
			(observable, oldValue, newValue) -> 
					onDateChange(observable, oldValue, newValue);

	// property holding the total cost
	private final SimpleObjectProperty<BigDecimal> totalCostProperty = 
			new SimpleObjectProperty<BigDecimal>(this, "totalCost", BigDecimal.ZERO);	
	private final ChangeListener<BigDecimal> totalCostListener = 
			(observable, oldValue, newValue) -> 
					onTotalCostChange(observable, oldValue, newValue);
	
	// property holding the currency
	private final SimpleStringProperty currencyProperty = 
			new SimpleStringProperty(this, "currency", "");							
	private final ChangeListener<String> currencyListener = 
			(observable, oldValue, newValue) -> 
					onCurrencyChange(observable, oldValue, newValue);

	// property holding the orderNo
	private final SimpleStringProperty orderNoProperty = 
			new SimpleStringProperty(this, "orderNo", "");							
	private final ChangeListener<String> orderNoListener = 
			(observable, oldValue, newValue) -> 
					onOrderNoChange(observable, oldValue, newValue);

	// property holding the invoiceNo
	private final SimpleStringProperty invoiceNoProperty = 
			new SimpleStringProperty(this, "invoiceNo", "");						
	private final ChangeListener<String> invoiceNoListener = 
			(observable, oldValue, newValue) -> 
					onInvoiceNoChange(observable, oldValue, newValue);

	// property holding the deliveryDate
	private final SimpleObjectProperty<LocalDate> deliveryDateProperty = 
			new SimpleObjectProperty<LocalDate>(this, "deliveryDate", LocalDate.now());
	private final ChangeListener<LocalDate> deliveryDateListener = 
			(observable, oldValue, newValue) -> 
					onDeliveryDateChange(observable, oldValue, newValue);
	
	// the read-only DateTime that the database last updated the item
	private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = 
			 new ReadOnlyObjectWrapper<LocalDateTime>(this, "lastUpdated",
			         LocalDateTime.now());

	// the read-only DateTime that the database created the item
	private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = 
			 new ReadOnlyObjectWrapper<LocalDateTime>(this, "created",
			         LocalDateTime.now());

	// property holding the total price
	private final SimpleObjectProperty<SimpleMoney> totalPriceProperty =
			new SimpleObjectProperty<>(this, "totalPrice", new SimpleMoney());						
	private final ChangeListener<SimpleMoney> totalPriceListener = 
			(observable, oldValue, newValue) -> 
					onTotalPriceChange(observable, oldValue, newValue);

	/**
	 * Built on the first call to canDeleteProperty() and then cached, so later database changes
	 * are not reflected.
	 */
	private ReadOnlyBooleanWrapper canDeleteProperty = null;

	// can't have any ancestors or descendants, is a leaf node
	private final ReadOnlyBooleanWrapper hasAncestorProperty = 
			 new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
	private final ReadOnlyBooleanWrapper hasDescendantProperty = 
			 new ReadOnlyBooleanWrapper(this, "hasDescendant", false);
	/**
	 * Also created lazily in isNewProperty() in case it is ever null.
	 */
	private ReadOnlyBooleanWrapper isNewProperty = 
			 new ReadOnlyBooleanWrapper(this, "isNew", newItem);

	private BeanCommentHandler<IPurchase> beanCommentHandler;
    private final ReadOnlyStringWrapper commentTextProperty = 
			new ReadOnlyStringWrapper(this, "commentText", "");

	// list of child purchase items, loaded from the database on first access
	private ObservableList<PurchaseItemBean> childrenPurchaseItem = null;
    /**
     * Only installed for an existing item, by declareBaseListeners(). It is cleared to null when
     * the bean falls back to defaults.
     */
    private PropertyChangeListener baseItemPurchaseItemChanged;

	/**
	 * Construct a new, empty PurchaseBean
	 */
	public PurchaseBean() {
		// A null base item makes a new, unsaved purchase in explicit-save mode.
		this(null);
	}

	/** Construct a purchaseBean to wrap the supplied IPurchase
	 * 
	 * @param baseItem IPurchase that this bean will represent
	 */
	public PurchaseBean(final IPurchase baseItem) {
		// MUST have the ChangeListener<Boolean> declared before calling
		// setDefaults or setValues
		final ChangeListener<Boolean> listener = (observable, oldValue, newValue) -> {
			// Switching into explicit mode starts a fresh builder over the current baseItem, which
			// is null for a new purchase.
			if (newValue && ! explicitSave) {
				explicitSave = true;
				explicitBuilder = TrugServer.getTrugServer().getTrug().getPurchaseBuilder(this.baseItem);
			}
			// Leaving explicit mode only takes effect once a base item exists. A purchase that has
			// never been saved stays in explicit mode, because auto-save needs a stored item to
			// write to.
			if (! newValue && explicitSave) {
				if (this.baseItem != null) {
					explicitSave = false;
					explicitBuilder = null;
				}
			}
		};

		// Must be attached before setDefaults() or setValues(), both of which set saveRequired, so
		// that explicitSave and explicitBuilder follow every change.
		saveRequiredProperty.addListener(listener);

		// For a new item the field listeners go on first, and saveRequired is only set true at the
		// end. While setDefaults() runs, explicitSave is still false.
		if (baseItem == null) {
			newItem = true;
			addListeners();
			setDefaults();
			saveRequiredProperty.set(true);
			// the builder defaults only the purchase date, so it is given the delivery date shown
			explicitBuilder.deliveryDate(deliveryDateProperty.get());
		} else {
			this.baseItem = baseItem;
			this.itemKey = this.baseItem.getKey();
			newItem = false;
			// Values are loaded before the field listeners are attached, so copying the stored
			// values in does not write them straight back to the database.
			setValues();
			addListeners();
			declareBaseListeners();
			addBaseListeners();
		}
	}

	/**
	 * Get a copy of the IPurchase that this bean represents
	 * 
	 * @return Optional IPurchase, which may be empty
	 */
	public Optional<IPurchase> get() {
		return getValue();
	}

	/**
	 * Get a copy of the IPurchase that this bean represents
	 * @return Optional IPurchase, which may be empty
	 */
	public Optional<IPurchase> getValue() {
		return Optional.ofNullable(baseItem);
	}

	@Override
	public NotebookEntryType getType() {
		return NotebookEntryType.PURCHASE;
	}

	@Override
	public Integer getKey() {
		return itemKey;
	}
	
	@Override
	public boolean sameAs(final INotebookBean bean) {
		// The type check comes first so that the cast below is always to a PurchaseBean. Unsaved
		// beans never compare as the same.
		if (bean == null || bean.getType() != getType())
			return false;
		if (((PurchaseBean) bean).baseItem == null ||
			baseItem == null)
			return false;
		return baseItem.sameAs(((PurchaseBean) bean).baseItem);
	}
	
	@Override
	public boolean isNew() {
		return isNewProperty().get();
	}
		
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

	@Override
	public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
		if (canDeleteProperty == null) {
			// Asks the database once, through a builder over the current baseItem.
			final boolean canDelete = TrugServer.getTrugServer().getTrug().getPurchaseBuilder(baseItem).canDelete();
			canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
		}
		return canDeleteProperty.getReadOnlyProperty();
	}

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

	/**
	 * The retailer which supplied this order
	 * @return the retailer of this order as a RetailerBean
	 */
	public RetailerBean getRetailer() {
		return retailerProperty().getValue();
	}

	/**
	 * Set the retailer of this order
	 * @param bean the retailer of this order
	 */
	public void setRetailer(final RetailerBean bean) {
		retailerProperty().setValue(bean);
	}

	/**
	 * Set the retailer of this order
	 * @param retailer the retailer of this order
	 */
	public void setRetailer(final IRetailer retailer) {
		retailerProperty().setValue(new RetailerBean(retailer));
	}

	/**
	 * JavaFX property allowing binding to other items. The retailer
	 * which supplied this order
	 * @return the retailer's property for binding
	 */
	public ObjectProperty<RetailerBean> retailerProperty() {
		return parentRetailerProperty;
	}

	private void onRetailerIdChange(final ObservableValue<? extends RetailerBean> value, 
			final RetailerBean oldValue, 
			final RetailerBean newValue) { 
		final EntryMessage message = LOGGER.traceEntry("onRetailerIdChange(): old={}, new={}", oldValue, newValue);

		// Clearing the retailer is not passed on to the builder or the database.
		if (newValue == null) {
			LOGGER.debug("onRetailerIdChange(): nval is null");
			return;
		}
		if (newValue.sameAs(oldValue)) {
			LOGGER.debug("onRetailerIdChange(): nval is sameAs old");
			return;
		}

		// only applied if the retailer already exists in the database
		if (! newValue.isNew()) {
			if (explicitSave) {
	            explicitBuilder.retailer(newValue.get().get());
	        } else {
	        	LOGGER.debug("onRetailerIdChange(): NOT explicitSave");
	        	final ITrug trug = TrugServer.getTrugServer().getTrug();
	        	try {
		            // As in the other field handlers, baseItem is replaced with the saved result.
		            baseItem = trug.getPurchaseBuilder(baseItem).retailer(newValue.get().get()).save();
				} catch (final GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
	      	}
		}
		LOGGER.traceExit(message);
	}

	/**
	 * The date of purchase 
	 * @return the date of purchase as a LocalDate
	 */
	public LocalDate getDate() {
		return dateProperty.get();
	}

	/**
	 * Set the date of purchase
	 * @param date the date of purchase
	 */
	public void setDate(final LocalDate date) {
		dateProperty.set(date);
	}

	/**
	 * JavaFX property allowing binding to other items. The date
	 * when this order was purchased
	 * @return the purchases's property for binding
	 */
	public ObjectProperty<LocalDate> dateProperty() {
		return dateProperty;
	}

	private void onDateChange(final ObservableValue<? extends LocalDate> value, 
							  final LocalDate oldValue, 
							  final LocalDate newValue) { 
		final EntryMessage message = LOGGER.traceEntry("onDateChange(): old={}, new={}", oldValue, newValue);
		if (explicitSave) {
			LOGGER.debug("onDateChange(): explicitSave");
            explicitBuilder.date(newValue);
        } else {
        	LOGGER.debug("onDateChange(): NOT explicitSave");
        	final ITrug trug = TrugServer.getTrugServer().getTrug();
        	try {
	            // Auto-save mode: each change is saved at once, and baseItem becomes the freshly
	            // returned item so the next builder starts from current data.
	            baseItem = trug.getPurchaseBuilder(baseItem).date(newValue).save();
			} catch (final GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
        }
		LOGGER.traceExit(message);
	}

	/**
	 * The total cost of this order. NB the currency of the purchase
	 * is held in {@link PurchaseBean#getCurrency}. The 'total price',
	 * which is converted into the default pricing currency, is
	 * held in {@link PurchaseBean#getTotalPrice}
	 * @return the total cost of the order as a BigDecimal
	 */
	public BigDecimal getTotalCost() {
		return totalCostProperty.get();
	}

	/**
	 * Set the total cost of this order. 
	 * @param decimal total cost of this order
	 */
	public void setTotalCost(final BigDecimal decimal) {
		totalCostProperty.set(decimal);
	}

	/**
	 * JavaFX property allowing binding to other items. The total cost
	 * of this order
	 * @return the total cost of the order's property for binding
	 */
	public ObjectProperty<BigDecimal> totalCostProperty() {
		return totalCostProperty;
	}

	private void onTotalCostChange(final ObservableValue<? extends BigDecimal> value, 
								   final BigDecimal oldValue, 
								   final BigDecimal newValue) { 
		final EntryMessage message = LOGGER.traceEntry("onTotalCostChange(): old={}, new={}", oldValue, newValue);
		// In explicit mode the value only goes to the builder and is written by save().
		if (explicitSave) {
			LOGGER.debug("onTotalCostChange(): explicitSave");
            explicitBuilder.totalCost(newValue);
        } else {
        	LOGGER.debug("onTotalCostChange(): NOT explicitSave");
        	final ITrug trug = TrugServer.getTrugServer().getTrug();
        	try {
	            baseItem = trug.getPurchaseBuilder(baseItem).totalCost(newValue).save();
			} catch (final GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
        }
		LOGGER.traceExit(message);
	}
	
	/**
	 * The currency of this purchase. The 'totalCost' property holds the
	 * total amount paid in 'currency'. The amount in the default pricing
	 * currency is held as a SimpleMoney object in 
	 * {@link PurchaseBean#getTotalPrice}.
	 * 
	 * Generally, this currency is the currency used by the retailer
	 * 
	 * @return currency as a String
	 */
	public String getCurrency() {
		return currencyProperty.get();
	}
	
	/**
	 * Set the currency of this order's purchase. Should be derived from
	 * the retailerBean attached to the purchase
	 * @param currency currency of this order
	 */
	public void setCurrency(final String currency) {
		currencyProperty.set(currency);
	}
	
	/**
	 * JavaFX property allowing binding to other items. 
	 * The order's currency
	 * @return the order's currency property for binding
	 */
	public StringProperty currencyProperty() {
		return currencyProperty;
	}
	
	private void onCurrencyChange(final ObservableValue<? extends String> value, 
			   					  final String oldValue, 
			   					  final String newValue) { 
		final EntryMessage message = LOGGER.traceEntry("onCurrencyChange(): old={}, new={}", oldValue, newValue);
		if (explicitSave) {
			LOGGER.debug("onCurrencyChange(): explicitSave");
    		explicitBuilder.currency(newValue);
        } else {
        	LOGGER.debug("onCurrencyChange(): NOT explicitSave");
        	final ITrug trug = TrugServer.getTrugServer().getTrug();
        	try {
            	baseItem = trug.getPurchaseBuilder(baseItem).currency(newValue).save();
        	} catch (final GNDBException e) {
        		throw new GNDBRuntimeException(e);
		}
        }
		LOGGER.traceExit(message);
	}

	
	/**
	 * The retailer's order number, if one was assigned to this order
	 * 
	 * @return order number as a String
	 */
	public String getOrderNo() {
		return orderNoProperty.get();
	}
	
	/**
	 * Set the retailer's order number of this order's purchase.
	 * @param orderNo retailer's order number
	 */
	public void setOrderNo(final String orderNo) {
		orderNoProperty.set(orderNo);
	}
	
	/**
	 * JavaFX property allowing binding to other items. 
	 * The retailer's order number
	 * @return the retailer's order number property for binding
	 */
	public StringProperty orderNoProperty() {
		return orderNoProperty;
	}
	
	private void onOrderNoChange(final ObservableValue<? extends String> value, 
			   					 final String oldValue, 
			   					 final String newValue) { 
		final EntryMessage message = LOGGER.traceEntry("onOrderNoChange(): old={}, new={}", oldValue, newValue);
		if (explicitSave) {
			LOGGER.debug("onOrderNoChange(): explicitSave");
    		explicitBuilder.orderNo(newValue);
        } else {
        	LOGGER.debug("onOrderNoChange(): NOT explicitSave");
        	final ITrug trug = TrugServer.getTrugServer().getTrug();
        	try {
            	baseItem = trug.getPurchaseBuilder(baseItem).orderNo(newValue).save();
        	} catch (final GNDBException e) {
        		throw new GNDBRuntimeException(e);
        	}
        }
		LOGGER.traceExit(message);
	}

	/**
	 * The retailer's invoice number, if one was assigned to this order
	 * 
	 * @return invoice number as a String
	 */
	public String getInvoiceNo() {
		return invoiceNoProperty.get();
	}
	
	/**
	 * Set the retailer's invoice number of this order's purchase.
	 * @param invoiceNo retailer's invoice number
	 */
	public void setInvoiceNo(final String invoiceNo) {
		invoiceNoProperty.set(invoiceNo);
	}
	
	/**
	 * JavaFX property allowing binding to other items. 
	 * The retailer's invoice number
	 * @return the retailer's invoice number property for binding
	 */
	public StringProperty invoiceNoProperty() {
		return invoiceNoProperty;
	}
	
	private void onInvoiceNoChange(final ObservableValue<? extends String> value, 
			   					   final String oldValue, 
			   					   final String newValue) { 
		final EntryMessage message = LOGGER.traceEntry("onInvoiceNoChange(): old={}, new={}", oldValue, newValue);
		if (explicitSave) {
			LOGGER.debug("onInvoiceNoChange(): explicitSave");
    		explicitBuilder.invoiceNo(newValue);
        } else {
        	LOGGER.debug("onInvoiceNoChange(): NOT explicitSave");
        	final ITrug trug = TrugServer.getTrugServer().getTrug();
        	try {
            	baseItem = trug.getPurchaseBuilder(baseItem).invoiceNo(newValue).save();
        	} catch (final GNDBException e) {
        		throw new GNDBRuntimeException(e);
        	}
        }
		LOGGER.traceExit(message);
	}
	
	/**
	 * The date on which this order's goods were delivered
	 * 
	 * @return date of delivery of this order
	 */
	public LocalDate getDeliveryDate() {
		return deliveryDateProperty.get();
	}
	
	/**
	 * Set the date on which this order's goods were received
	 * @param date date on which this order's goods were received
	 */
	public void setDeliveryDate(final LocalDate date) {
		deliveryDateProperty.set(date);
	}
	
	/**
	 * JavaFX property allowing binding to other items. 
	 * The date on which this order's goods were received
	 * @return the property for binding of the date of delivery
	 * of this order
	 */
	public ObjectProperty<LocalDate> deliveryDateProperty() {
		return deliveryDateProperty;
	}
	
	private void onDeliveryDateChange(final ObservableValue<? extends LocalDate> value, 
			   						  final LocalDate oldValue, 
			   						  final LocalDate newValue) { 
		final EntryMessage message = LOGGER.traceEntry("onDeliveryDateChange(): old={}, new={}", oldValue, newValue);
		if (explicitSave) {
			LOGGER.debug("onDeliveryDateChange(): explicitSave");
    		explicitBuilder.deliveryDate(newValue);
        } else {
        	LOGGER.debug("onDeliveryDateChange(): NOT explicitSave");
        	final ITrug trug = TrugServer.getTrugServer().getTrug();
        	try {
            	baseItem = trug.getPurchaseBuilder(baseItem).deliveryDate(newValue).save();
        	} catch (final GNDBException e) {
        		throw new GNDBRuntimeException(e);
        	}
        }
		LOGGER.traceExit(message);
	}

	/**
	 * Datestamp of item's last update in database. This is set
	 * by the database system - clients cannot set this value
	 * 
	 * @return the datestamp of the item's last update
	 */
	public LocalDateTime getLastUpdated() {
		return lastUpdatedProperty.get();
	}
	
	/**
	 * @return the read only property for binding
	 * to retrieve the timestamp of the database's last
	 * update of this item
	 */
	public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {
		return lastUpdatedProperty.getReadOnlyProperty();
	}

	/**
	 * Datestamp of item's creation date in database. This is set
	 * by the database system - clients cannot set this value
	 * 
	 * @return the datestamp of the item's creation
	 */
	public LocalDateTime getCreated() {
		return createdProperty.get();
	}
	
	/**
	 * @return the read only property for binding
	 * to retrieve the timestamp of the database's creation
	 * of this item
	 */
	public ReadOnlyObjectProperty<LocalDateTime> createdProperty() {
		return createdProperty.getReadOnlyProperty();
	}

	/**
	 * Price of this order in the default pricing currency of the
	 * notebook. The total amount paid in the order's own currency
	 * is held as a BigDecimal in {@link PurchaseBean#getTotalCost},
	 * along with the currency in {@link PurchaseBean#getCurrency}
	 * @return totalPrice in simpleMoney form
	 */
	public SimpleMoney getTotalPrice() {
		return totalPriceProperty.get();
	}

	/**
	 * Set the total price of this order in the notebook's default
	 * pricing currency
	 * @param money order's total price in simpleMoney form
	 */
	public void setTotalPrice(final SimpleMoney money) {
		totalPriceProperty.set(money);
	}

	/**
	 * JavaFX property allowing binding to other items. The
	 * total price of the order
	 * @return the total price of then order's property for binding
	 */
	public ObjectProperty<SimpleMoney> totalPriceProperty() {
		return totalPriceProperty;
	}

	private void onTotalPriceChange(final ObservableValue<? extends SimpleMoney> value, 
								    final SimpleMoney oldValue, 
								    final SimpleMoney newValue) { 
		final EntryMessage message = LOGGER.traceEntry("onTotalPriceChange(): old={}, new={}", oldValue, newValue);
		if (explicitSave) {
			LOGGER.debug("onTotalPriceChange(): explicitSave");
            explicitBuilder.totalPrice(newValue);
        } else {
        	LOGGER.debug("onTotalPriceChange(): NOT explicitSave");
        	final ITrug trug = TrugServer.getTrugServer().getTrug();
        	try {
            	baseItem = trug.getPurchaseBuilder(baseItem).totalPrice(newValue).save();
			} catch (final GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
        }
		LOGGER.traceExit(message);
	}
	
	/**
	 * @return list of PurchaseItems on this order, loaded from the
	 * database on first access
	 * @throws GNDBException if GNDBException 
	 */
	public ObservableList<PurchaseItemBean> getPurchaseItem() throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("getPurchaseItem()");
		// Loaded only once. A new purchase (null baseItem) gets an empty list that is not backed
		// by the database.
		if (childrenPurchaseItem == null) {
			childrenPurchaseItem = FXCollections.observableArrayList();
			if (baseItem != null) {
				final ITrug trug = TrugServer.getTrugServer().getTrug();
				LOGGER.debug("baseItem: {}", baseItem);
                for (final IPurchaseItem item : trug.getPurchaseItemLister().purchase(baseItem).fetch()) {
                	childrenPurchaseItem.add(new PurchaseItemBean(item));
                }	
				}
		}
		LOGGER.traceExit(message);
		return childrenPurchaseItem;
	}

    @Override
    public ObservableList<CommentBean> getComments() {
    	final EntryMessage message = LOGGER.traceEntry("getComments()");
    	// Delegates to the handler. Note that setValues() replaces the handler after every save.
    	return LOGGER.traceExit(message, beanCommentHandler.getComments());
    }
    
    @Override
    public ReadOnlyStringProperty commentTextProperty() {
    	// Refreshed from the comment handler on every call, so bindings only see new text after
    	// this method has been called again.
    	commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    	return commentTextProperty;
    }
    
	@Override
	public void addComment(final String s) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("addComment({})", s);
        // Null or blank text is ignored silently.
        if (s == null || s.isBlank())
            return;
        // The handler is updated first. In auto-save mode the comment is also saved at once, and
        // setValues() then rebuilds the handler from the saved item. In explicit mode it waits for
        // saveComments().
        beanCommentHandler.addComment(s);
		if (explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug().getPurchaseBuilder(baseItem).addComment(s).save();
			setValues();
		}
		LOGGER.traceExit(message);
    }
    
    @Override
    public void addComment(final CommentBean bean) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}", bean, 
				(bean==null ? "null" : bean.getComment()));

        if (bean == null)
            return;
        // Comments belonging to another entry type are ignored.
        if (bean.getParentType() != getType())
            return;
        if (bean.getComment() == null || bean.getComment().isBlank())
            return;
        beanCommentHandler.addComment(bean);
        if (explicitSave) {
        	LOGGER.debug("addComment(): explicitSave");
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug().getPurchaseBuilder(baseItem).addComment(bean.getComment()).save();
			setValues();
		}
        LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
		LOGGER.traceExit(message);
    }

	@Override
    public void changeCommentText(final CommentBean bean, final String s) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", bean, s);
        if (s == null || s.isBlank())
            return;
        // With no existing comment to change, the text is added as a new comment.
        if (bean == null) {
        	addComment(s);
        	return;
        }
        if (bean.getParentType() != getType())
            return;
    	beanCommentHandler.changeCommentText(bean, s);
    	if (explicitSave) {
    		LOGGER.debug("changeCommentText(): explicitSave");
		} else {
			LOGGER.debug("changeCommentText(): NOT explicitSave");
			// bean.get().get() assumes the comment is already stored. In auto-save mode each
			// comment edit is saved immediately.
			baseItem = TrugServer.getTrugServer().getTrug().getPurchaseBuilder(baseItem).changeComment(bean.get().get(), s).save();
			setValues();
		}
	    LOGGER.traceExit(message);
    }

	@Override
	public void changeCommentDate(final CommentBean bean, final LocalDate date) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", bean, date);
        if (date == null)
            return;
        if (bean == null)
            return;
        if (bean.getParentType() != getType())
            return;
        beanCommentHandler.changeCommentDate(bean, date);
		if (explicitSave) {
			LOGGER.debug("changeCommentDate(): explicitSave");
		} else {
			LOGGER.debug("changeCommentDate(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug().getPurchaseBuilder(baseItem).changeComment(bean.get().get(), date).save();
			setValues();
		}
	    LOGGER.traceExit(message);
	}

	@Override
	public void deleteComment(final CommentBean bean) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("deleteComment(): comment={}", bean);
        if (bean == null)
            return;
        if (bean.getParentType() != getType())
            return;
        beanCommentHandler.deleteComment(bean);
		if (explicitSave) {
			LOGGER.debug("deleteComment(): explicitSave");
		} else {
			LOGGER.debug("deleteComment(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug().getPurchaseBuilder(baseItem).deleteComment(bean.get().get()).save();
			setValues();
		}
	    LOGGER.traceExit(message);
	}

	/**
	 * 
	 * @return true if client code must call .save() to save this
	 * object's state to the database, false if this bean automatically
	 * saves itself when properties change
	 */
	public boolean isSaveRequired() {
		// Reads the mirrored flag rather than the property. The two match once the constructor's
		// listener has run.
		return explicitSave;
	}
	
	/**
	 * Sets forced save mode. true forces the client to call save()
	 * explicitly to save state to the database. false means this
	 * object will automatically saves itself when properties change
	 *  
	 * @param saveRequired true to require client to call .save()
	 * explicitly, false otherwise
	 */
	public void setSaveRequired(final boolean saveRequired) {
		saveRequiredProperty.set(saveRequired);
	}
	
	/**
	 * @return JavaFX observable property argument for binding to other
	 * GUI components. Binds to the {@code saveRequiredProperty} of this
	 * object. This object cannot refuse to be available for saving if
	 * the purchase has mandatory fields not filled in, instead the
	 * {@code canSave()} method returns false if the object's state is not
	 * enough to save
	 */
	public BooleanProperty saveRequiredProperty() {
		return saveRequiredProperty;
	}
	
	@Override
	public boolean needSave() {
		// In auto-save mode nothing is ever pending.
		if (! explicitSave)
			return false;
		// Pending comment edits count as unsaved changes even when no field has changed.
		return explicitBuilder.needSave() || beanCommentHandler.needSave();
	}

	/**
	 * @return false if not enough of this object's state has been set for
	 * the object to be able to be saved (eg if mandatory properties haven't
	 * been set). Returns true if enough state is set for the object to be
	 * savable
	 */
	public boolean canSave() {
		// Auto-save mode always reports savable; only the builder knows which mandatory values are
		// still missing.
		if (! explicitSave)
			return true;
		return explicitBuilder.canSave();
	}

	@Override
	public void save() throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("save()");
		if (! explicitSave)
			return;
		// Comment edits are pushed into the builder first, so comment-only changes make
		// explicitBuilder.needSave() true and get saved along with the fields.
		saveComments();
		if (explicitBuilder.needSave()) {
			// Saving without mandatory values throws rather than writing a partial purchase.
			if (!explicitBuilder.canSave())
				throw new IllegalStateException("PurchaseBean: cannot save at this time - mandatory values not set");
			// setValues() runs after the builder save so the bean shows the stored values, then
			// saveRequired goes false. For a purchase saved for the first time, this is the point
			// where it leaves explicit mode.
			final boolean wasNew = newItem;
			baseItem = explicitBuilder.save();
			LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", baseItem.getComments());
	    	setValues();
			if (wasNew) {
				declareBaseListeners();
				addBaseListeners();
			}
			// reset PurchaseItems if they've ever been accessed
			childrenPurchaseItem = null;
			saveRequiredProperty.set(false);
			if (explicitSave) {	// saveRequired was already false, so no change fired above
				explicitSave = false;
				explicitBuilder = null;
			}
		} else {
			// reset PurchaseItems if they've ever been accessed
			childrenPurchaseItem = null;
			return;
		}
		LOGGER.traceExit(message);
  }
  
  private void saveComments() {
	  LOGGER.traceEntry("saveComments()");
	  // Each callback maps one kind of pending comment change (add, text change, date change,
	  // delete) to the matching builder call.
	  beanCommentHandler.saveComments(
			  bean -> explicitBuilder.addComment(bean.getComment()),
			  bean -> explicitBuilder.changeComment(bean.get().get(), bean.getComment()),
			  bean -> explicitBuilder.changeComment(bean.get().get(), bean.getDate()),
			  bean -> explicitBuilder.deleteComment(bean.get().get()));
  }

  @Override
  public void delete() throws GNDBException {
		LOGGER.traceEntry("delete()");
		// A purchase that has never been stored has nothing to delete.
		if (newItem)
			return;
		if (explicitSave) {
			explicitBuilder.delete();
			// baseItem stays non-null here, so the listener leaves explicit mode.
			saveRequiredProperty.set(false);
		} else {
			TrugServer.getTrugServer().getTrug().getPurchaseBuilder(baseItem).delete();
		}
  }

  /**
   * Cancel unsaved edits and return this purchase's properties
   * to the values of the underlying IPurchase
   * if this is an existing entry, does nothing otherwise
   */
  public void cancelEdit() {
	  // Only meaningful in explicit mode, and only for a stored purchase. A new purchase keeps its
	  // edits.
	  if (! explicitSave)
		  return;
	  if (newItem)
		  return;
	  // Turning saveRequired off first drops the pending builder. setValues() then reloads the
	  // properties from baseItem, with the listeners off so nothing is written back.
	  saveRequiredProperty.set(false);
	  removeListeners();
	  setValues();
	  addListeners();
  }

	/**
	 * reset the properties in this bean to the default values
	 */
	private void setDefaults() {
		// Runs before any field is reset. For a new item explicitSave is already false at this
		// point, so the call changes nothing.
		saveRequiredProperty.setValue(false);
		dateProperty.setValue(LocalDate.now());
		totalCostProperty.setValue(BigDecimal.ZERO);
		currencyProperty.setValue("");
		orderNoProperty.setValue("");
		invoiceNoProperty.setValue("");
		deliveryDateProperty.setValue(LocalDate.now());
		lastUpdatedProperty.setValue(LocalDateTime.now());
		createdProperty.setValue(LocalDateTime.now());
		totalPriceProperty.setValue(new SimpleMoney());
		childrenPurchaseItem = null;
		baseItemPurchaseItemChanged = null;
		// The comment handler gets the current baseItem, which is null for a new purchase.
		isNewProperty.set(true);
        beanCommentHandler = new BeanCommentHandler<IPurchase>(this, baseItem);
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
	}
	
	/**
	 * reset the properties in this bean to the values in the baseItem
	 */
	private void setValues() {
		// Sets saveRequired false before the fields, so for a stored item explicit mode and its
		// builder are dropped first. Any field set that changes a value then goes through its
		// listener in auto-save mode, if listeners are attached.
		saveRequiredProperty.setValue(false);
 		parentRetailerProperty.setValue(new RetailerBean(baseItem.getRetailer()));
		dateProperty.setValue(baseItem.getDate());
		totalCostProperty.setValue(baseItem.getTotalCost().orElse(BigDecimal.ZERO));
		currencyProperty.setValue(baseItem.getCurrency().orElse(""));
		orderNoProperty.setValue(baseItem.getOrderNo().orElse(""));
		invoiceNoProperty.setValue(baseItem.getInvoiceNo().orElse(""));
		// A missing delivery date becomes null here, unlike the LocalDate.now() default used for
		// new purchases.
		deliveryDateProperty.setValue(baseItem.getDeliveryDate().orElse(null));
		lastUpdatedProperty.setValue(baseItem.getLastUpdated());
		createdProperty.setValue(baseItem.getCreated());
		totalPriceProperty.setValue(baseItem.getTotalPrice());
		itemKey = baseItem.getKey();
		newItem = false;
		isNewProperty.set(false);
		LOGGER.debug("setvalues(): about to change BeanCommentHandler");
        // A new handler replaces the old one, so any unsaved comment edits held in the old handler
        // are discarded.
        beanCommentHandler = new BeanCommentHandler<IPurchase>(this, baseItem);
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
	}
	
	/**
	 * Make this.xyzProperty listen for changes. Any changes to this.xyzProperty
	 * will be reflected in the database, as long as saveRequired is false
	 * if saveRequired is true, changes are held in the explicitBuilder until save()
	 */
	private void addListeners() {
		parentRetailerProperty.addListener(retailerIdListener);
		dateProperty.addListener(dateListener);
		totalCostProperty.addListener(totalCostListener);
		currencyProperty.addListener(currencyListener);
		orderNoProperty.addListener(orderNoListener);
		invoiceNoProperty.addListener(invoiceNoListener);
		deliveryDateProperty.addListener(deliveryDateListener);
		totalPriceProperty.addListener(totalPriceListener);
	}

	/**
	 * must be called during clearance, if item was selected from the DB
	 */
	private void removeListeners() {
		parentRetailerProperty.removeListener(retailerIdListener);
		dateProperty.removeListener(dateListener);
		totalCostProperty.removeListener(totalCostListener);
		currencyProperty.removeListener(currencyListener);
		orderNoProperty.removeListener(orderNoListener);
		invoiceNoProperty.removeListener(invoiceNoListener);
		deliveryDateProperty.removeListener(deliveryDateListener);
		totalPriceProperty.removeListener(totalPriceListener);
	}

	/**
	 * define the actions performed when baseItem is deleted or replaced
	 * these are not assigned to a specific item, they are assigned to
	 * the baseItem in addBaseListeners() and removed in removeBaseListeners()
	 */
	private void declareBaseListeners() {
		// When the stored item is deleted, the bean detaches itself and becomes a blank new
		// purchase. setDefaults() runs before baseItem is cleared, so the new comment handler is
		// built over the deleted item.
		baseItemDeleted = event -> {
			removeListeners();
			removeBaseListeners();
			setDefaults();
			baseItem = null;
		};
		baseItemReplaced = event -> {
			// A replacement without a new value is ignored. Otherwise the listeners move from the
			// old item to the new one.
			if (event.getNewValue() != null) {
				removeBaseListeners();
				baseItem = (IPurchase) event.getNewValue();
				removeListeners();
				setValues();
				addListeners();
				addBaseListeners();
			}
		};
		baseItemPurchaseItemChanged = event -> {
			// If the item list was never loaded there is nothing to keep in sync; the list is
			// fetched fresh on first access.
			if (childrenPurchaseItem == null)
				return;
			// A new value means an item was added. An old value on its own means an item was
			// removed, matched by key.
			if (event.getNewValue() != null) {
				if (! (event.getNewValue() instanceof IPurchaseItem))
					throw new IllegalArgumentException("baseItemPurchaseItemChanged: newVal wrong type");
				childrenPurchaseItem.add(new PurchaseItemBean((IPurchaseItem) event.getNewValue()));
			} else if (event.getOldValue() != null) {
				if (! (event.getOldValue() instanceof IPurchaseItem))
					throw new IllegalArgumentException("baseItemPurchaseItemChanged: oldVal wrong type");
				// Beans with no underlying item are removed as well.
				childrenPurchaseItem.removeIf(bean -> 
						(bean.getValue().isEmpty()) || 
						(bean.getValue().get().getKey().equals(
						 ((IPurchaseItem) event.getOldValue()).getKey())));
			}
		};
	}
	
	/**
	 * Nothing to listen to for an unsaved purchase.
	 */
	private void addBaseListeners() {
		if (baseItem == null)
			return;
		baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
    	baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
    	baseItem.addPropertyChangeListener("PurchaseItem", baseItemPurchaseItemChanged);
	}

	/**
	 * Must be called before baseItem is reassigned, so that the listeners are removed from the
	 * item they were added to.
	 */
	private void removeBaseListeners() {
		if (baseItem == null)
			return;
		baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
    	baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
    	baseItem.removePropertyChangeListener("PurchaseItem", baseItemPurchaseItemChanged);
	}
	
	@Override
	public String toString() {
		return "PurchaseBean wrapping " + baseItem;
	}
}
