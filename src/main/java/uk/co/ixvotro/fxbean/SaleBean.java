/*
 * Wraps one stored sale as JavaFX properties so a view can bind to its date, buyer, total cost,
 * currency, total price, timestamps, comments and sale items. Each editable property has a change
 * listener that does one of two things. Normally it writes the edit straight to the store through
 * a fresh sale builder and keeps the returned sale. In explicit-save mode it instead stages the
 * edit on one builder that is held until save() or cancelEdit(). The saveRequired property
 * switches between the two modes, and a sale that has never been stored starts in explicit-save
 * mode. Listeners on the stored sale keep the bean in step when that sale is deleted, replaced, or
 * gains or loses sale items.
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
import uk.co.ixvotro.spi.ISale;
import uk.co.ixvotro.spi.ISaleBuilder;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.SimpleMoney;
import uk.co.ixvotro.util.StoryLineTree;

/** * The bean wrapper for sales*/
public final class SaleBean implements INotebookBean {
    
    private static final Logger LOGGER = LogManager.getLogger();
    
    /**
     * The stored sale this bean wraps; null until a new sale is first saved, and reassigned after
     * every immediate save because the builder returns the updated sale.
     */
    private ISale baseItem = null;
    /**
     * Key of the wrapped sale; stays 0 for a new sale until setValues() copies the key from the
     * saved item.
     */
    private Integer itemKey =0;
    private boolean newItem = false;
    
    /* These fields relate to the ability to managed saved/unsaved editting.
     * There are two separate variants: either edits are saved immediately
     * as the changes are made, or the edits are saved (or scrapped) only
     * at the client's explicit call.  */
    private boolean explicitSave = false;
    /**
     * Switching this property is what changes the editing mode: its listener, added in the
     * constructor, sets explicitSave and creates or drops explicitBuilder. It starts false because
     * explicitSave is false when the field is initialised.
     */
    private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, 
            "saveRequired", explicitSave);
    /**
     * Non-null only while explicitSave is true; every staged edit and every comment replayed by
     * saveComments() goes onto this single builder.
     */
    private ISaleBuilder explicitBuilder = null;
    
    /**
     * Assigned in declareBaseListeners() and attached to the stored sale by addBaseListeners();
     * both stay null for a new sale until its first save.
     */
    private PropertyChangeListener baseItemDeleted;
    private PropertyChangeListener baseItemReplaced;
    
    private final SimpleObjectProperty<LocalDate> dateProperty = 
                                    new SimpleObjectProperty(this, "date", LocalDate.now());
    /**
     * The listener is kept in a field so that removeListeners() can detach the same instance that
     * addListeners() attached.
     */
    private final ChangeListener<LocalDate> dateListener = (observable, oldValue, newValue) -> {
                                    onDateChange(observable, oldValue, newValue);
                                };

    private final SimpleStringProperty purchasedByProperty = 
                                    new SimpleStringProperty(this, "purchasedBy", "");
    private final ChangeListener<String> purchasedByListener = (observable, oldValue, newValue) -> {
                                    onPurchasedByChange(observable, oldValue, newValue);
                                };

    private final SimpleObjectProperty<BigDecimal> totalCostProperty = 
                                    new SimpleObjectProperty(this, "totalCost", BigDecimal.ZERO);
    private final ChangeListener<BigDecimal> totalCostListener = (observable, oldValue, newValue) -> {
                                    onTotalCostChange(observable, oldValue, newValue);
                                };

    private final SimpleStringProperty currencyProperty = new SimpleStringProperty(this, "currency", "");
    private final ChangeListener<String> currencyListener = (observable, oldValue, newValue) -> {
                                    onCurrencyChange(observable, oldValue, newValue);
                                };
    
    /**
     * Read-only to callers; only setDefaults() and setValues() change it, so it shows the stored
     * timestamp as of the last reload.
     */
    private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = 
                                    new ReadOnlyObjectWrapper(this, "lastUpdated", LocalDateTime.now());
    
    private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = 
                                    new ReadOnlyObjectWrapper(this, "created", LocalDateTime.now());
    
    private final SimpleObjectProperty<SimpleMoney> totalPriceProperty = 
                                    new SimpleObjectProperty(this, "totalPrice", new SimpleMoney());
    private final ChangeListener<SimpleMoney> totalPriceListener = (observable, oldValue, newValue) -> {
                                    onTotalPriceChange(observable, oldValue, newValue);
                                };
    
    /**
     * Stays null until canDeleteProperty() is first called, which then asks the store once and
     * caches the answer in this wrapper.
     */
    private ReadOnlyBooleanWrapper canDeleteProperty = null;
    /**
     * A sale has no ancestors or descendants, so this and hasDescendantProperty keep their initial
     * false.
     */
    private final ReadOnlyBooleanWrapper hasAncestorProperty = 
                                    new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
    private final ReadOnlyBooleanWrapper hasDescendantProperty = 
                                    new ReadOnlyBooleanWrapper(this, "hasDescendant", false);
    
    private ReadOnlyBooleanWrapper isNewProperty =
                                    new ReadOnlyBooleanWrapper(this, "isNew", newItem);
    
    /**
     * Replaced by a new handler on every setDefaults() or setValues(), so staged comment edits
     * held by the old handler are discarded when values are reloaded.
     */
    private BeanCommentHandler<ISale> beanCommentHandler;
    /**
     * Kept as one stable property object so bindings survive handler replacement; its text is
     * copied in from the current handler rather than bound to it.
     */
    private final ReadOnlyStringWrapper commentTextProperty = 
                                    new ReadOnlyStringWrapper(this, "commentText", "");
    
    /**
     * Null means "not loaded yet"; getSaleItem() builds it on demand, and save() resets it so the
     * next request fetches the list again.
     */
    private ObservableList<SaleItemBean> childrenSaleItem = null;
    private PropertyChangeListener baseItemSaleItemChanged;
    
    //a sale has no ancestors or descendants

    /**Create a new empty saleBean.  It will refer to no baseItem. */
    public SaleBean() {
        // Delegates with a null sale, so the bean starts as a new, unsaved sale in explicit-save
        // mode.
        this(null);
    }
    
    /**Create a SaleBean to refer to the baseItem; if null, then 
     * this bean refers to no baseItem, and a new Sale will be
     * created when the bean is saved.
     *  @param baseItem    the Sale to refer to, or null to create a new one*/
    public SaleBean(ISale baseItem) {
        //add a listener to enforce save/delete only
        //when explicit save required
        ChangeListener listener = (observable, oldValue, newValue) -> {
            // The cast is needed because the listener is a raw ChangeListener. Turning
            // saveRequired on takes a builder for the current field value (this.baseItem), which
            // is null for a new sale and so gives a builder that creates a sale.
            if ((boolean) newValue && !explicitSave) {
                explicitSave = true;
                explicitBuilder = TrugServer.getTrugServer().getTrug().getSaleBuilder(this.baseItem);
            }
            // Explicit mode is left only when a stored sale exists. A new sale has nothing to
            // write immediate edits to, so setting saveRequired false leaves it in explicit mode
            // with its builder intact.
            if (!(boolean) newValue && explicitSave && (this.baseItem != null)) {
                explicitSave = false;
                explicitBuilder = null;
            }
        };
        saveRequiredProperty.addListener(listener);
        
        // No stored sale: the listeners are attached, the properties are reset to defaults, and
        // then saveRequired is turned on so every later edit is staged on the builder.
        if (baseItem == null) {
            newItem = true;
            //listeners are added even if newItem b4 setting defaults
            //this is so that when the item is saved, it is saved to the
            // underlying data repository automatically
            addListeners();
            setDefaults();
            // This fires the listener above, which sets explicitSave and creates the builder for a
            // new sale.
            saveRequiredProperty.set(true);    //need to save since this is new
            return;
        }
        // The parameter shadows the field, so it must be copied into the field before setValues()
        // and the base listeners read it.
        this.baseItem = baseItem;
        this.itemKey = this.baseItem.getKey();
        newItem = false;
        // Values are loaded before the property listeners are attached, so the initial load does
        // not write the same values back to the store.
        setValues();
        //listeners are added after setting values because setting
        //values will 'fire' the listeners anyway
        //this is so that when the item is saved, it is saved to the
        // underlying data repository automatically
        addListeners();  
        // A stored sale can be deleted, replaced or have its items change elsewhere, so the bean
        // listens to it from the start.
        declareBaseListeners();
        addBaseListeners();
    }
    
    /**
     * Returns an empty Optional while the bean wraps no stored sale, which is the case for a new
     * sale before its first save.
     */
    public Optional<ISale> get() {return getValue();}
    public Optional<ISale> getValue() { return Optional.ofNullable(baseItem);}
    @Override
    public NotebookEntryType getType() {return NotebookEntryType.SALE;}
    
    @Override
    public Integer getKey() { return itemKey;}
    
    @Override
    public boolean sameAs(INotebookBean bean) {
        // The cast below is done only after the type check, since only a bean of type SALE can be
        // a SaleBean here. A bean that wraps no stored sale, on either side, never matches, even
        // another new bean.
        if (bean == null) return false;
        if (bean.getType() != NotebookEntryType.SALE) return false;
        if (((SaleBean) bean).baseItem == null) return false;
        if (baseItem == null) return false;
        return baseItem.sameAs(((SaleBean) bean).baseItem);
    }
    
    @Override
    public boolean isNew() {return isNewProperty().get();}
    @Override
    public ReadOnlyBooleanProperty isNewProperty() {
        // Recreated from newItem if the wrapper is ever null; otherwise setDefaults() and
        // setValues() keep it in step.
        if (isNewProperty == null) {
            isNewProperty = 
                new ReadOnlyBooleanWrapper(this, "isNew", newItem);
        }
        return isNewProperty.getReadOnlyProperty();
    }
    
    @Override
    public boolean canDelete() throws GNDBException {return canDeleteProperty().get();}
    @Override
    public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
        if (canDeleteProperty == null) {
            // The builder is asked once, and the result is cached in the wrapper for later calls.
            boolean canDelete = TrugServer.getTrugServer().getTrug().getSaleBuilder(baseItem).canDelete();
            canDeleteProperty = 
                new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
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
    
    public LocalDate getDate() {return dateProperty.get();}
    public void setDate(LocalDate date) {dateProperty.set(date);}
    public ObjectProperty<LocalDate> dateProperty() {return dateProperty;}
    private void onDateChange(ObservableValue<? extends LocalDate> value, 
                                                LocalDate oldDate, LocalDate newDate) {
        EntryMessage message = LOGGER.traceEntry("onDateChange(): old={}, new={}", oldDate, newDate);
        // In explicit mode the new date is only staged on the shared builder. Otherwise a fresh
        // builder writes it at once, and the saved sale replaces baseItem, so changing the date
        // from one day to another costs one store write.
        if (explicitSave) {
            LOGGER.debug("onDateChange(): explicitSave");
            explicitBuilder.date(newDate);
        } else {
            LOGGER.debug("onDateChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getSaleBuilder(baseItem).date(newDate).save();
            } catch (GNDBException e) {
                // A ChangeListener cannot throw a checked exception, so a store failure is
                // rethrown unchecked through the property's set call.
                throw new GNDBRuntimeException(e);
            }
        }
        LOGGER.traceExit(message);
    }
    
    /** Returns the name of the customer who purchased the sale, or
     * the empty string if this is not applicable.
     */
    public String getPurchasedBy() {return purchasedByProperty.get();}
    public void setPurchasedBy(String purchasedBy) {purchasedByProperty.set(purchasedBy);}
    public StringProperty purchasedByProperty() {return purchasedByProperty;}
    private void onPurchasedByChange(ObservableValue<? extends String> value, 
                                                String oldPurchasedBy, String newPurchasedBy) {
        EntryMessage message = LOGGER.traceEntry("onPurchasedByChange(): old={}, new={}", oldPurchasedBy, newPurchasedBy);
        // Follows the same two paths as onDateChange(). In explicit mode the buyer is staged;
        // otherwise it is saved immediately and baseItem is replaced by the result.
        if (explicitSave) {
            LOGGER.debug("onPurchasedByChange(): explicitSave");
            explicitBuilder.purchasedBy(newPurchasedBy);
        } else {
            LOGGER.debug("onPurchasedByChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getSaleBuilder(baseItem).purchasedBy(newPurchasedBy).save();
            } catch (GNDBException e) {
                throw new GNDBRuntimeException(e);
            }
        }
        LOGGER.traceExit(message);
    }
    
    /** Return the total cost of the purchase as a big decimal,
     * or zero if this attribute isn't applicable
     */
    public BigDecimal getTotalCost() {return totalCostProperty.get();}
    public void setTotalCost(BigDecimal totalCost) {totalCostProperty.set(totalCost);}
    public ObjectProperty<BigDecimal> totalCostProperty() {return totalCostProperty;}
    private void onTotalCostChange(ObservableValue<? extends BigDecimal> value, 
                                                BigDecimal oldCost, BigDecimal newCost) {
        EntryMessage message = LOGGER.traceEntry("onTotalCostChange(): old={}, new={}", oldCost, newCost);
        // The new cost is staged in explicit mode; otherwise a fresh builder saves it and baseItem
        // takes the returned sale.
        if (explicitSave) {
            LOGGER.debug("onTotalCostChange(): explicitSave");
            explicitBuilder.totalCost(newCost);
        } else {
            LOGGER.debug("onTotalCostChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getSaleBuilder(baseItem).totalCost(newCost).save();
            } catch (GNDBException e) {
                throw new GNDBRuntimeException(e);
            }
        }
        LOGGER.traceExit(message);
    }
    
    /** Return the currency as a string, or the empty string if this
     * attribute isn't applicable
     */
    public String getCurrency() {return currencyProperty.get();}
    public void setCurrency(String currency) {currencyProperty.set(currency);}
    
    public StringProperty currencyProperty() {return currencyProperty;}
    private void onCurrencyChange(ObservableValue<? extends String> value, 
                                                String oldCurrency, String newCurrency) {
        EntryMessage message = LOGGER.traceEntry("onCurrencyChange(): old={}, new={}", oldCurrency, newCurrency);
        // The currency string is staged in explicit mode; otherwise it is written at once and
        // baseItem is replaced by the result.
        if (explicitSave) {
            LOGGER.debug("onCurrencyChange(): explicitSave");
            explicitBuilder.currency(newCurrency);
        } else {
            LOGGER.debug("onCurrencyChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getSaleBuilder(baseItem).currency(newCurrency).save();
            } catch (GNDBException e) {
                throw new GNDBRuntimeException(e);
            }
        }
        LOGGER.traceExit(message);
    }
    
    public LocalDateTime getLastUpdated() {return lastUpdatedProperty.get();}
    public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {
        return lastUpdatedProperty.getReadOnlyProperty(); }
    
    public LocalDateTime getCreated() {return createdProperty.get();}
    public ReadOnlyObjectProperty<LocalDateTime> createdProperty() {
        return createdProperty.getReadOnlyProperty(); }

    public SimpleMoney getTotalPrice() {return totalPriceProperty.get();}
    public void setTotalPrice(SimpleMoney money) {totalPriceProperty.set(money);}
    public ObjectProperty<SimpleMoney> totalPriceProperty() {return totalPriceProperty;}
    private void onTotalPriceChange(ObservableValue<? extends SimpleMoney> value, 
                                                SimpleMoney oldPrice, SimpleMoney newPrice) {
        EntryMessage message = LOGGER.traceEntry("onTotalPriceChange(): old={}, new={}", oldPrice, newPrice);
        // Same staging-or-immediate-save choice as the other fields, applied to the total price.
        if (explicitSave) {
            LOGGER.debug("onTotalPriceChange(): explicitSave");
            explicitBuilder.totalPrice(newPrice);
        } else {
            LOGGER.debug("onTotalPriceChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                baseItem = trug.getSaleBuilder(baseItem).totalPrice(newPrice).save();
            } catch (GNDBException e) {
                throw new GNDBRuntimeException(e);
            }
        }
        LOGGER.traceExit(message);
    }
    
    /** A list of all the individual items sold as part of this sale; in this
     * implementation, this list is live. */
    public ObservableList<SaleItemBean> getSaleItem() throws GNDBException { 
        EntryMessage message = LOGGER.traceEntry("getSaleItem()");
        // Built once and then kept live. The SaleItem listener adds and removes beans as the
        // stored sale changes, and a bean with no stored sale yields an empty list.
        if (childrenSaleItem == null) {
            childrenSaleItem = FXCollections.observableArrayList();
            if (baseItem != null) {
                for (ISaleItem item : TrugServer.getTrugServer().getTrug().getSaleItemLister().sale(baseItem).fetch()) {
                    childrenSaleItem.add(new SaleItemBean(item));
                }
            }
        }
        LOGGER.traceExit(message);
        return childrenSaleItem;
    }
    @Override
    public ObservableList<CommentBean> getComments() { 
        EntryMessage message = LOGGER.traceEntry("getComments()");
        // Delegates to the current handler; because setValues() replaces the handler, a list
        // obtained earlier may belong to a discarded handler.
        return LOGGER.traceExit(message, beanCommentHandler.getComments());
    }
    @Override
    public ReadOnlyStringProperty commentTextProperty() { 
        // The text is refreshed from the current handler on every call, because the handler object
        // changes whenever values are reloaded.
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
        return commentTextProperty;
    }
    @Override
    public void addComment(String comment) throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("addComment({})", comment);
        // Blank or null text is ignored, so an empty comment is never staged or stored.
        if (comment == null || comment.isBlank()) return;
        beanCommentHandler.addComment(comment);
        // In explicit mode the comment waits in the handler until save() replays it. Otherwise it
        // is stored at once, and setValues() rebuilds the handler from the saved sale so its list
        // matches the store.
        if (explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            ISaleBuilder builder = TrugServer.getTrugServer().getTrug().getSaleBuilder(baseItem);
            baseItem = builder.addComment(comment).save();
            setValues();
        }
        LOGGER.traceExit(message);
    }
    @Override
    public void addComment(CommentBean bean) throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}", 
                                bean, (bean == null ? "null" : bean.getComment()));
        if (bean == null) return;
        // Only comments whose parent type is SALE are accepted; any other bean is ignored without
        // error.
        if (bean.getParentType() != getType()) return;
        if (bean.getComment() == null || bean.getComment().isBlank()) return;
        beanCommentHandler.addComment(bean);
        if (explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            ISaleBuilder builder = TrugServer.getTrugServer().getTrug().getSaleBuilder(baseItem);
            // Only the text of the bean is passed to the builder; the stored comment gets its
            // identity from the save.
            baseItem = builder.addComment(bean.getComment()).save();
            setValues();
        }
        LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
        LOGGER.traceExit(message);
    }
    @Override
    public void changeCommentText(CommentBean bean, String text) throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", bean, text);
        // Blank text is refused before the handler sees it, so the handler only ever receives a
        // non-empty replacement.
        if (text == null || text.isBlank()) return;
        //if comment param is null, then this is actually an add comment call
        if (bean == null) {this.addComment(text); return;}
        //if the bean wasn't for a comment in my parent, do nothing
        if (bean.getParentType() != getType()) return;
        //Here we can invoke the bean comment handler method - by definition, the
        //comment for which this function is invoked, is not empty or null,
        //so it should be acceptable to the bean comment handler
        beanCommentHandler.changeCommentText(bean, text);
        
        //if we are in delayed save mode, then we have nothing to do, 
        //except wait for the save/cancel call
        if (explicitSave) {
            LOGGER.debug("changeCommentText(): explicitSave");
        } else {
            LOGGER.debug("changeCommentText(): NOT explicitSave");
            ISaleBuilder builder = TrugServer.getTrugServer().getTrug().getSaleBuilder(baseItem);
            // bean.get().get() unwraps the stored comment the bean refers to, so in immediate mode
            // the bean must wrap a comment that already exists.
            baseItem = builder.changeComment(bean.get().get(), text).save();
            setValues();
        }
        LOGGER.traceExit(message);
    }
    @Override
    public void changeCommentDate(CommentBean bean, LocalDate date) throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", bean, date);
        // A null date is ignored, so a comment's date can never be cleared through this call.
        if (date == null) return;
        //if comment param is null, then that's too weird an error condition to fix
        if (bean == null) return;
        //if the bean wasn't for a comment in my parent, do nothing
        if (bean.getParentType() != getType()) return;
        //after the above screens, we can invoke the bean comment handler method
        beanCommentHandler.changeCommentDate(bean, date);
        //if we are in delayed save mode, then we have nothing to do, 
        //except wait for the save/cancel call
        if (explicitSave) {
            LOGGER.debug("changeCommentDate(): explicitSave");
        } else {
            LOGGER.debug("changeCommentDate(): NOT explicitSave");
            ISaleBuilder builder = TrugServer.getTrugServer().getTrug().getSaleBuilder(baseItem);
            // The change is written at once through a fresh builder, and setValues() then reloads
            // the sale, its comments and a new handler.
            baseItem = builder.changeComment(bean.get().get(), date).save();
            setValues();
        }
        LOGGER.traceExit(message);
    }
    @Override
    public void deleteComment(CommentBean bean) throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("deleteComment(): comment={}", bean);
        // A null bean or one belonging to another parent type leaves the comments unchanged.
        if (bean == null) return;
        //if the bean wasn't for a comment in my parent, do nothing
        if (bean.getParentType() != getType()) return;
        //after the above screens, we can invoke the bean comment handler method
        beanCommentHandler.deleteComment(bean);
        //if we are in delayed save mode, then we have nothing to do, 
        //except wait for the save/cancel call
        if (explicitSave) {
            LOGGER.debug("deleteComment(): explicitSave");
        } else {
            LOGGER.debug("deleteComment(): NOT explicitSave");
            ISaleBuilder builder = TrugServer.getTrugServer().getTrug().getSaleBuilder(baseItem);
            // The stored comment is removed immediately; in explicit mode the handler keeps the
            // deletion until saveComments() forwards it.
            baseItem = builder.deleteComment(bean.get().get()).save();
            setValues();
        }
        LOGGER.traceExit(message);
    }
    
    
    /**
     * Reports the actual mode flag that the property listener maintains, not the property's own
     * value. The two differ for a new sale whose saveRequired was set false.
     */
    public boolean isSaveRequired() {return explicitSave;}
    public void setSaveRequired(boolean saveRequired) {saveRequiredProperty.set(saveRequired);}
    public BooleanProperty saveRequiredProperty() {return saveRequiredProperty;}
    @Override
    public boolean needSave() {
        // In immediate mode every edit is already stored, so nothing is pending. In explicit mode,
        // either staged field edits or staged comment edits count.
        if (!explicitSave) return false;
        return (explicitBuilder.needSave() || beanCommentHandler.needSave());
    }
    public boolean canSave() {
        // Defers to the builder's check of mandatory values; immediate mode is always ready
        // because each edit was saved on its own.
        if (explicitSave) return explicitBuilder.canSave();
        return true;
    }
    @Override
    public void save() throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("save()");
        // Does nothing in immediate mode. Comments are pushed onto the builder first so that its
        // needSave() check below also sees comment-only changes.
        if (!explicitSave) return;
        saveComments();
        if (!explicitBuilder.needSave()) {
            // With nothing to write, explicit mode is left on and only the cached sale items are
            // dropped.
            this.childrenSaleItem = null;
            return;
        }
        if (!explicitBuilder.canSave()) {
            throw new IllegalStateException("SaleBean: cannot save at this time - mandatory values not set");
        }
        // newItem is captured here because setValues() clears it, and a newly created sale needs
        // its base listeners attached for the first time.
        boolean wasNew = newItem;
        baseItem = explicitBuilder.save();
        LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", baseItem.getComments());
        // setValues() sets saveRequired false while baseItem is now non-null, which normally makes
        // the listener leave explicit mode and drop the builder.
        setValues();
        if (wasNew) {
            declareBaseListeners();
            addBaseListeners();
        }
        childrenSaleItem = null;
        saveRequiredProperty.set(false);
        // Example: for a new sale whose saveRequired was already set false, setValues() fires no
        // change, so explicitSave is still true here and the flags are cleared directly.
        if (explicitSave) { // saveRequired was already false, so no change fired above
            explicitSave = false;
            explicitBuilder = null;
        }
        LOGGER.traceExit(message);
    }
    private void saveComments() {
        LOGGER.traceEntry("saveComments()");
        // The four callbacks forward the handler's staged additions, text changes, date changes
        // and deletions onto explicitBuilder, in the form the builder expects.
        beanCommentHandler.saveComments(
                bean -> explicitBuilder.addComment(bean.getComment()),
                bean -> explicitBuilder.changeComment(bean.get().get(), bean.getComment()),
                bean -> explicitBuilder.changeComment(bean.get().get(), bean.getDate()),
                bean -> explicitBuilder.deleteComment(bean.get().get()));
    }
    
    @Override
    public void delete() throws GNDBException {
        LOGGER.traceEntry("delete()");
        // A new sale has nothing stored, so there is nothing to delete.
        if (this.newItem) return;
        if (explicitSave) {
            // In explicit mode the held builder performs the delete, and turning saveRequired off
            // then leaves explicit mode and discards that builder.
            explicitBuilder.delete();
            saveRequiredProperty.set(false);
        } else {
            // In immediate mode a fresh builder for the stored sale performs the delete.
            TrugServer.getTrugServer().getTrug().getSaleBuilder(baseItem).delete();
        }
    }
    public void cancelEdit() {
        if (!explicitSave) return;
        // A new sale has no stored values to reload, and setValues() needs a non-null baseItem, so
        // cancelling is skipped.
        if (this.newItem) return;
        // Turning saveRequired off discards explicitBuilder, so the pending edits are dropped
        // before the stored values are reloaded. The listeners are off during the reload, so the
        // stored values are not written back.
        saveRequiredProperty.set(false);
        removeListeners();
        setValues();
        addListeners();
    }
    
    private void setDefaults() {
        // Runs for a new sale and after the stored sale is deleted. Every property goes back to
        // its empty value, the cached items and item listener are dropped, and a comment handler
        // is built for the current baseItem.
        saveRequiredProperty.setValue(false);
        dateProperty.setValue(LocalDate.now());
        purchasedByProperty.setValue("");
        totalCostProperty.setValue(BigDecimal.ZERO);
        currencyProperty.setValue("");
        lastUpdatedProperty.setValue(LocalDateTime.now());
        createdProperty.setValue(LocalDateTime.now());
        totalPriceProperty.setValue(new SimpleMoney());
        childrenSaleItem = null;
        baseItemSaleItemChanged = null;
        isNewProperty.set(true);
        beanCommentHandler = 
                new BeanCommentHandler<>(this, baseItem);
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }
    private void setValues() {
        // Reloads every property from baseItem, which must be non-null. Absent optional values
        // become "" or ZERO, matching the defaults, so those getters return a non-null value.
        saveRequiredProperty.setValue(false);
        dateProperty.setValue(baseItem.getDate());
        purchasedByProperty.setValue(baseItem.getPurchasedBy().orElse(""));
        totalCostProperty.setValue(baseItem.getTotalCost().orElse(BigDecimal.ZERO));
        currencyProperty.setValue(baseItem.getCurrency().orElse(""));
        lastUpdatedProperty.setValue(baseItem.getLastUpdated());
        createdProperty.setValue(baseItem.getCreated());
        totalPriceProperty.setValue(baseItem.getTotalPrice());
        // Copying the key here is how a newly saved sale obtains its key and stops being new.
        itemKey = baseItem.getKey();
        newItem = false;
        isNewProperty.set(false);
        LOGGER.debug("setvalues(): about to change BeanCommentHandler");
        beanCommentHandler = 
                new BeanCommentHandler<ISale>(this, baseItem);
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }    
    
    /**
     * All five editable properties get their listeners together; timestamps are read-only and have
     * none.
     */
    private void addListeners() {
        dateProperty.addListener(dateListener);
        purchasedByProperty.addListener(purchasedByListener);
        totalCostProperty.addListener(totalCostListener);
        currencyProperty.addListener(currencyListener);
        totalPriceProperty.addListener(totalPriceListener);
    }
    /**
     * Mirrors addListeners(); it is used around reloads so reloaded values are not written back to
     * the store.
     */
    private void removeListeners() {
        dateProperty.removeListener(dateListener);
        purchasedByProperty.removeListener(purchasedByListener);
        totalCostProperty.removeListener(totalCostListener);
        currencyProperty.removeListener(currencyListener);        
        totalPriceProperty.removeListener(totalPriceListener);
    }
    
    private void declareBaseListeners() {
        // Property listeners come off first so that resetting to defaults does not write to the
        // store. Base listeners are removed while baseItem still refers to the deleted sale, and
        // only then is it cleared. The property listeners stay detached.
        baseItemDeleted = (event) -> {
            removeListeners();
            removeBaseListeners();
            setDefaults();
            baseItem = null;
        };
        baseItemReplaced = (event) -> {
            // A null replacement is ignored. Otherwise the listeners are moved from the old sale
            // to the new one, and values are reloaded with property listeners off so the reload is
            // not saved again.
            if (event.getNewValue() != null) {
                removeBaseListeners();
                this.baseItem = (ISale) event.getNewValue();
                removeListeners();
                setValues();
                addListeners();
                addBaseListeners();
            };
        };
        baseItemSaleItemChanged = (event) -> {
            // If the list has not been loaded, the event is skipped, because the next
            // getSaleItem() fetches it fresh.
            if (childrenSaleItem == null) return; //the list will be rebuilt when next requested
            if (event.getNewValue() != null) {
                //we have had a new SaleItem added
                if (!(event.getNewValue() instanceof ISaleItem)) {
                    throw new IllegalArgumentException("baseItemSaleItemChanged: newVal wrong type");
                }
                this.childrenSaleItem.add(new SaleItemBean((ISaleItem) event.getNewValue()));
            } else if (event.getOldValue() != null) {
                //we have had a SaleItem removed
                if (!(event.getOldValue() instanceof ISaleItem)) {
                    throw new IllegalArgumentException("baseItemSaleItemChanged: oldVal wrong type");
                }
                // Example: removing a sale item with key 42 drops every bean whose wrapped item
                // has key 42, and also any bean that wraps no item.
                this.childrenSaleItem.removeIf((bean) -> 
                        { return bean.getValue().isEmpty() || 
                            bean.getValue().get().getKey().equals(((ISaleItem) event.getOldValue()).getKey());
                        });
            }
        };
    }
    private void addBaseListeners() {
        // A new sale has no stored item to listen to yet; save() attaches these listeners after
        // the first save.
        if (baseItem == null) return;
        baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
        baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
        baseItem.addPropertyChangeListener("SaleItem", baseItemSaleItemChanged);
    }
    private void removeBaseListeners() {
        // Must run before baseItem is changed or cleared, because removal needs the same sale the
        // listeners were added to.
        if (baseItem == null) return;
        baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
        baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
        baseItem.removePropertyChangeListener("SaleItem", baseItemSaleItemChanged);
    }    
    @Override
    public String toString() {
        return "SaleBean wrapping "+this.baseItem;
    }
}
