/*
 * Wraps one stored retailer–product link (an IRetailerHasProduct with an optional SKU and
 * comments) as JavaFX properties for editing in the UI. The static fetch methods wrap each link
 * the lister returns, and a bean built with no backing item is a new row. Edits to retailer,
 * product, SKU and comments reach listeners that work in one of two modes: either each change is
 * saved at once through a fresh builder, or, once saveRequired is set, the changes are gathered in
 * one held builder and the comment handler until save() runs. Property-change listeners on the
 * backing item reload the bean when the stored item is replaced and reset it when the item is
 * deleted.
 */
package uk.co.ixvotro.fxbean;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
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
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IRetailer;
import uk.co.ixvotro.spi.IRetailerHasProduct;
import uk.co.ixvotro.spi.IRetailerHasProductBuilder;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Implements INotebookBean for retailer–product links; explicitSave, newItem and baseItem together
 * set the mode that every change listener checks.
 */
public final class RetailerHasProductBean implements INotebookBean {
    
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The stored link this bean shows. It is null for a new row not yet saved and after the stored
     * item is deleted, and every immediate-mode write replaces it with the result of save().
     */
    private IRetailerHasProduct baseItem = null;
    /**
     * Key of baseItem, copied in the constructor and by setValues; it stays 0 for a new row until
     * its first save.
     */
    private Integer itemKey = 0;
    private boolean newItem = false;

    /**
     * True while edits are held in explicitBuilder instead of being saved one by one. Only the
     * saveRequired listener and save() change it.
     */
    private boolean explicitSave = false;
    /**
     * Setting this true starts explicit mode; setting it false ends explicit mode only when a
     * backing item exists.
     */
    private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired", explicitSave);
    /**
     * Builder that gathers held edits in explicit mode; it is set to null each time explicit mode
     * ends.
     */
    private IRetailerHasProductBuilder explicitBuilder = null;
    
    /**
     * Created by declareBaseListeners; save() takes a null value here to mean the backing
     * listeners were never attached.
     */
    private PropertyChangeListener baseItemDeleted;
    private PropertyChangeListener baseItemReplaced;


    /**
     * Each parent and the SKU have their own listener, held in a field so that removeListeners
     * detaches the same instance that addListeners attached.
     */
    private final SimpleObjectProperty<RetailerBean> parentRetailerProperty = new SimpleObjectProperty<>(this, "retailer", null);
    private final ChangeListener<RetailerBean> retailerIdListener = (value, oldValue, newValue) -> onRetailerIdChange(value, oldValue, newValue);

    private final SimpleObjectProperty<ProductBean> parentProductProperty = new SimpleObjectProperty<>(this, "product", null);
    private final ChangeListener<ProductBean> productIdListener = (value, oldValue, newValue) -> onProductIdChange(value, oldValue, newValue);

    private final SimpleStringProperty SKUProperty = new SimpleStringProperty(this, "SKU", "");
    private final ChangeListener<String> SKUListener = (value, oldValue, newValue) -> onSKUChange(value, oldValue, newValue);

    /**
     * Both start at the current time; setValues replaces them with the stored timestamps.
     */
    private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = new ReadOnlyObjectWrapper<> (this, "lastUpdated", LocalDateTime.now());
    private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = new ReadOnlyObjectWrapper<> (this, "created", LocalDateTime.now());

    /**
     * Built lazily by canDeleteProperty on its first call.
     */
    private ReadOnlyBooleanWrapper canDeleteProperty = null;
    private final ReadOnlyBooleanWrapper hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
    private final ReadOnlyBooleanWrapper hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant", false);

    private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);

    /**
     * Tracks the comments and their pending changes. Each call of setValues or setDefaults
     * replaces it with a new handler, which drops any unsaved comment changes the old one held.
     */
    private BeanCommentHandler<IRetailerHasProduct> beanCommentHandler;
    private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(this, "commentText", "");
    
    public RetailerHasProductBean() {
        this(null);
    }
    
    /**
     * The saveRequired listener is registered before anything else, so the set(true) for a new row
     * already switches that row into explicit mode.
     */
    public RetailerHasProductBean(IRetailerHasProduct baseItem) {

        //Listener for explicit save
        ChangeListener<Boolean> listener = (value, oldValue, newValue) -> {
            // On the first switch to true, the builder is taken from the current baseItem, so for
            // a new row (baseItem null) it builds a fresh link. Later true values, while
            // explicitSave is already set, keep the same builder.
            if (newValue && !explicitSave) {
                explicitSave = true;
                explicitBuilder = TrugServer.getTrugServer().getTrug().getRetailerHasProductBuilder(this.baseItem);
            }
            // Leaving explicit mode needs a backing item. For an unsaved new row, setting
            // saveRequired false leaves explicitSave true and keeps the builder, so the held edits
            // are not lost.
            if (!newValue && explicitSave && this.baseItem != null) {
                explicitSave = false;
                explicitBuilder = null;
            }
        };
        saveRequiredProperty.addListener(listener);

        //If no base object then this is a new row with
        //no backing
        if (baseItem == null) {
            // Listeners go on before setDefaults, but setDefaults leaves the parents alone and
            // sets the SKU to the empty value it already holds, so nothing fires. The final
            // set(true) puts the row straight into explicit mode.
            newItem = true;
            addListeners();
            setDefaults();
            saveRequiredProperty.set(true);
            return;
        } 
        else {
            //Base object exists: set UI and backing values
            this.baseItem = baseItem;
            this.itemKey = this.baseItem.getKey();
            this.newItem = false;
            setValues();
            //note proper order of adding listeners - UI
            //update for initial values should be complete
            //before firing listeners attached to retailerIdProperty
            //etc.
            addListeners();
            // The listeners are declared before they are added, because addBaseListeners registers
            // whatever the two fields hold.
            declareBaseListeners();
            addBaseListeners();
        }
    }
    
    /**
     * Wraps each link stored for the given retailer and product. A null argument logs an error and
     * returns an unmodifiable empty list instead of throwing. Each bean passed in needs a backing
     * item, since Optional.get throws on an empty one.
     */
    public static ObservableList<RetailerHasProductBean> fetchAll(RetailerBean retailerBean, ProductBean productBean) throws GNDBException {

        LOGGER.traceEntry("fetchAll(): retailer: {}, product: {}", retailerBean, productBean);

        if (retailerBean == null) {
            LOGGER.error("fetchAll(): retailer is null");
            return FXCollections.emptyObservableList();
        }
        if (productBean == null) {
            LOGGER.error("fetchAll(): product is null");
            return FXCollections.emptyObservableList();
        }

        ITrug trug = TrugServer.getTrugServer().getTrug();
        // The three-argument collect wraps each fetched item in a new bean, which also attaches
        // that bean's listeners to the item; the combiner only merges partial lists for parallel
        // streams.
        List<RetailerHasProductBean> list = trug.getRetailerHasProductLister()
            .retailer(retailerBean.get().get())
            .product(productBean.get().get())
            .fetch()
            .stream()
            .collect(ArrayList::new, (l, h) -> l.add(new RetailerHasProductBean(h)), ArrayList::addAll);

        return LOGGER.traceExit(FXCollections.observableArrayList(list));
    }

    /**
     * Works like fetchAll, filtered by retailer alone.
     */
    public static ObservableList<RetailerHasProductBean> fetchByRetailer(RetailerBean retailerBean) throws GNDBException {

        LOGGER.traceEntry("fetchAll(): retailer: {}", retailerBean);

        if (retailerBean == null) {
            LOGGER.error("fetchAll(): retailer is null");
            return FXCollections.emptyObservableList();
        }
        
        ITrug trug = TrugServer.getTrugServer().getTrug();
        List<RetailerHasProductBean> list = trug.getRetailerHasProductLister()
            .retailer(retailerBean.get().get())
            .fetch()
            .stream()
            .collect(ArrayList::new, (l, h) -> l.add(new RetailerHasProductBean(h)), ArrayList::addAll);

        return LOGGER.traceExit(FXCollections.observableArrayList(list));
    }

    /**
     * Filtered by product alone. It has no null check, so a null product bean throws
     * NullPointerException at productBean.get().
     */
    public static ObservableList<RetailerHasProductBean> fetchByProduct(ProductBean productBean) throws GNDBException {

        LOGGER.traceEntry("fetchAll(): product: {}", productBean);
        
        ITrug trug = TrugServer.getTrugServer().getTrug();
        List<RetailerHasProductBean> list = trug.getRetailerHasProductLister()
            .product(productBean.get().get())
            .fetch()
            .stream()
            .collect(ArrayList::new, (l, h) -> l.add(new RetailerHasProductBean(h)), ArrayList::addAll);

        return LOGGER.traceExit(FXCollections.observableArrayList(list));
    }


    public Optional<IRetailerHasProduct> get() {
        return getValue();
    }
    
    /**
     * Empty for a new unsaved row and after the backing item has been deleted.
     */
    public Optional<IRetailerHasProduct> getValue() {
        return Optional.ofNullable(baseItem);
    }
    
    @Override
    public NotebookEntryType getType() {
        return NotebookEntryType.RETAILERHASPRODUCT;
    }
    
    @Override
    public Integer getKey() {
        return this.itemKey;
    }
    
    /**
     * Compares the backing items, so two distinct bean objects that wrap the same stored link
     * match.
     */
    @Override
    public boolean sameAs(INotebookBean bean) {
        // A bean of another class is never sameAs this one. An item with no backing row is never
        // sameAs anything, not even itself.
        if (!(bean instanceof RetailerHasProductBean) || (((RetailerHasProductBean)bean).baseItem == null) || (this.baseItem == null)) {
            return false;
        }
        if (bean.getType() != NotebookEntryType.RETAILERHASPRODUCT) {
            return false;
        }
        return baseItem.sameAs(((RetailerHasProductBean)bean).baseItem);
    }

    /**
     * Read through the property, so the value follows isNewProperty, which setValues sets false
     * and setDefaults sets true.
     */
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
        // The server is asked once, on the first call, and the answer is cached. Later calls
        // return the same wrapper, so the value is not refreshed after edits.
        if (canDeleteProperty == null) {
            boolean canDelete = TrugServer.getTrugServer().getTrug().getRetailerHasProductBuilder(baseItem).canDelete();
            canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
        }
        return canDeleteProperty.getReadOnlyProperty();
    }

    /**
     * A retailer–product link takes no part in storylines: the ancestor and descendant checks are
     * fixed at false and both trees are empty.
     */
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


    public RetailerBean getRetailer() {
        return retailerProperty().getValue();
    }

    public void setRetailer(RetailerBean bean) {
        retailerProperty().setValue(bean);
    }

    /**
     * Wraps the raw retailer in a new RetailerBean. The change listener compares backing items
     * with sameAs, so rewrapping the current retailer writes nothing.
     */
    public void setRetailer(IRetailer retailer) {
        retailerProperty().setValue(new RetailerBean(retailer));
    }

    public ObjectProperty<RetailerBean> retailerProperty() {
        return this.parentRetailerProperty;
    }

    /**
     * Runs on every change of the retailer property. It ignores a null value, a retailer that
     * matches the old one, and an unsaved retailer bean (isNew), which has no stored item to link
     * to.
     */
    private void onRetailerIdChange(ObservableValue<? extends RetailerBean> value, RetailerBean oldValue, RetailerBean newValue) {
        EntryMessage message = LOGGER.traceEntry("onRetailerIdChange(): old={}, new={}", oldValue, newValue);
                
        if (newValue == null) {
            LOGGER.debug("onRetailerIdChange(): nval is null");
            return;
        }
        
        if (newValue.sameAs(oldValue)) {
            LOGGER.debug("onRetailerIdChange(): nval is sameAs old");
            return;
        }
        

        if (!newValue.isNew()) {
            if (explicitSave) {
                // In explicit mode the change is only recorded in the held builder and waits for
                // save().
                explicitBuilder.retailer(newValue.get().get());
            } else {
                LOGGER.debug("onRetailerIdChange(): NOT explicitSave");
                ITrug trug = TrugServer.getTrugServer().getTrug();
                try {
                    // The saved result becomes baseItem, as in onSKUChange.
                    baseItem = trug.getRetailerHasProductBuilder(baseItem).retailer(newValue.get().get()).save();
                } catch (GNDBException e) {
                    // GNDBException is checked, so it is wrapped in an unchecked exception to pass
                    // out of the JavaFX listener.
                    throw new GNDBRuntimeException(e);
                }
            } 
        }
        
        LOGGER.traceExit(message);
    }

    public ProductBean getProduct() {
        return productProperty().getValue();
    }

    public void setProduct(ProductBean bean) {
        productProperty().setValue(bean);
    }

    public void setProduct(IProduct product) {
        productProperty().setValue(new ProductBean(product));
    }

    public ObjectProperty<ProductBean> productProperty() {
        return this.parentProductProperty;
    }

    /**
     * Mirrors onRetailerIdChange for the product parent, with the same null, sameAs and isNew
     * guards.
     */
    private void onProductIdChange(ObservableValue<? extends ProductBean> value, ProductBean oldValue, ProductBean newValue) {
        EntryMessage message = LOGGER.traceEntry("onProductIdChange(): old={}, new={}", oldValue, newValue);
        
        
        if (newValue == null) {
            LOGGER.debug("onProductIdChange(): nval is null");
            return;
        }
        
        if (newValue.sameAs(oldValue)) {
            LOGGER.debug("onProductIdChange(): nval is sameAs old");
            return;
        }
      

        if (!newValue.isNew()) {
            if (explicitSave) {
                explicitBuilder.product(newValue.get().get());
            } else {
                LOGGER.debug("onProductIdChange(): NOT explicitSave");
                ITrug trug = TrugServer.getTrugServer().getTrug();
                try {
                    baseItem = trug.getRetailerHasProductBuilder(baseItem).product(newValue.get().get()).save();
                } catch (GNDBException e) {
                    throw new GNDBRuntimeException(e);
                }
            } 
        } 
        
        LOGGER.traceExit(message);
    }

    public String getSKU() {
        return this.SKUProperty.get();
    }

    public void setSKU(String sku) {
        this.SKUProperty.set(sku);
    }

    public StringProperty SKUProperty() {
        return this.SKUProperty;
    }

    /**
     * Has no guard, so every SKU change, including one to null or to an empty string, is sent on.
     * StringProperty only fires change listeners when the value differs, so setting the same text
     * writes nothing.
     */
    private void onSKUChange(ObservableValue<? extends String> value, String oldValue, String newValue) {
        EntryMessage message = LOGGER.traceEntry("onSKUChange(): old={}, new={}", oldValue, newValue);

        if (explicitSave) {
            LOGGER.debug("onSKUChange(): explicitSave");
            explicitBuilder.SKU(newValue);
        } else {
            LOGGER.debug("onSKUChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
                this.baseItem = trug.getRetailerHasProductBuilder(baseItem).SKU(newValue).save();
            } catch (GNDBException e) {
                throw new GNDBRuntimeException(e);
            }
        } 

        LOGGER.traceExit(message);
    }

    public LocalDateTime getLastUpdated() {
        return this.lastUpdatedProperty.get();
    }

    public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {
        return this.lastUpdatedProperty.getReadOnlyProperty();
    }


    public LocalDateTime getCreated() {
        return this.createdProperty.get();
    }

    public ReadOnlyObjectProperty<LocalDateTime> createdProperty() {
        return this.createdProperty.getReadOnlyProperty();
    }

    /**
     * Delegates to the current comment handler, which in explicit mode also holds pending changes.
     */
    @Override
    public ObservableList<CommentBean> getComments() {

        EntryMessage message = LOGGER.traceEntry("getComments()");
        return LOGGER.traceExit(message, beanCommentHandler.getComments());
    }

    @Override
    public ReadOnlyStringProperty commentTextProperty() {
        // Copies the handler's current text into this bean's own wrapper on each call. The wrapper
        // does not follow later handler changes by itself.
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
        return this.commentTextProperty;
    }

    /**
     * Null or blank text is ignored. The handler is updated first in either mode; in immediate
     * mode the comment is also saved at once, and setValues reloads the bean, which replaces the
     * handler with one built from the saved item.
     */
    @Override
    public void addComment(String text) throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("addComment({})", text);

        if (text == null || text.isBlank()) {
            return;
        }

        beanCommentHandler.addComment(text);

        if (explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getRetailerHasProductBuilder(baseItem).addComment(text).save();
            // setValues runs here with the field listeners still attached. The reloaded parents
            // match the old ones under sameAs, and an unchanged SKU fires nothing, so reloading
            // unchanged values writes nothing back.
            setValues();
        }

        LOGGER.traceExit(message);
    }

    /**
     * Accepts only a comment bean whose parent type is RETAILERHASPRODUCT and whose text is not
     * blank; any other is silently dropped.
     */
    @Override
    public void addComment(CommentBean bean) throws GNDBException {
    
        EntryMessage message = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}", bean, bean == null ? "null" : bean.getComment());

        if (bean == null) {
            return;
        }
        if (bean.getParentType() != getType()) {
            return;
        }
        if (bean.getComment() == null || bean.getComment().isBlank()) {
            return;
        }

        beanCommentHandler.addComment(bean);

        if (explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getRetailerHasProductBuilder(baseItem).addComment(bean.getComment()).save();
            setValues();
        }

        // Calling commentTextProperty here also refreshes the stored comment text from the
        // handler.
        LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
        LOGGER.traceExit(message);

    }

    /**
     * A null comment bean with usable text is treated as a new comment and goes through
     * addComment(String).
     */
    @Override
    public void changeCommentText(CommentBean bean, String text) throws GNDBException {

        EntryMessage message = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", bean, text);

        if (text == null || text.isBlank()) {
            return;
        }
        if (bean == null) {
            addComment(text);
            return;
        }
        if (bean.getParentType() != getType()) {
            return;
        }
    
        beanCommentHandler.changeCommentText(bean, text);

        if (explicitSave) {
            LOGGER.debug("changeCommentText(): explicitSave");
           } else {
            LOGGER.debug("changeCommentText(): NOT explicitSave");
            // bean.get().get() needs the comment to have a stored item. A comment that exists only
            // as a pending entry in the handler has none, and Optional.get then throws.
            baseItem = TrugServer.getTrugServer().getTrug().getRetailerHasProductBuilder(baseItem).changeComment(bean.get().get(), text).save();
            setValues();
        }

        LOGGER.traceExit(message);

    }

    /**
     * A null date or bean, or a comment with another parent type, is ignored. Otherwise the
     * handler is updated and, in immediate mode, the new date is saved at once.
     */
    @Override
    public void changeCommentDate(CommentBean bean, LocalDate date) throws GNDBException {
        
        EntryMessage message = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", bean, date);

        if (date == null) {
            return;
        }
        if (bean == null) {
            return;
        }
        if (bean.getParentType() != getType()) {
            return;
        }

        beanCommentHandler.changeCommentDate(bean, date);

        if (explicitSave) {
            LOGGER.debug("changeCommentDate(): explicitSave");
        } else {
            LOGGER.debug("changeCommentDate(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getRetailerHasProductBuilder(baseItem).changeComment(bean.get().get(), date).save();
            setValues();
        }

        LOGGER.traceExit(message);
    }

    /**
     * The handler drops the comment first. In immediate mode the stored comment is then deleted
     * through a fresh builder and the bean is reloaded.
     */
    @Override
    public void deleteComment(CommentBean bean) throws GNDBException {
        
        EntryMessage message = LOGGER.traceEntry("deleteComment(): comment={}", bean);

        if (bean == null) {
            return;
        }
        if (bean.getParentType() != getType()) {
            return;
        }

        beanCommentHandler.deleteComment(bean);

        if (explicitSave) {
            LOGGER.debug("deleteComment(): explicitSave");
        } else {
            LOGGER.debug("deleteComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getRetailerHasProductBuilder(baseItem).deleteComment(bean.get().get()).save();
            setValues();
        }

        LOGGER.traceExit(message);

    }


    /**
     * Reports explicitSave rather than the property. For an unsaved new row the two can differ,
     * since setting the property false there leaves explicitSave true.
     */
    public boolean isSaveRequired() {
        return explicitSave;
    }

    public void setSaveRequired(boolean saveRequired) {
        this.saveRequiredProperty.set(saveRequired);
    }

    public BooleanProperty saveRequiredProperty() {
        return this.saveRequiredProperty;
    }

    /**
     * In immediate mode every edit is already saved, so nothing is pending. In explicit mode
     * either the builder or the comment handler may hold changes.
     */
    @Override
    public boolean needSave() {
        if (!explicitSave) return false;
        return explicitBuilder.needSave() || beanCommentHandler.needSave();
    }

    /**
     * Immediate mode holds nothing to check, so it always reports true.
     */
    public boolean canSave() {
        if (!explicitSave) return true;
        return explicitBuilder.canSave();
    }

    /**
     * Does nothing outside explicit mode. With nothing pending it returns while still in explicit
     * mode and keeps the builder; if mandatory values are missing it throws IllegalStateException.
     */
    @Override
    public void save() throws GNDBException {
        EntryMessage message = LOGGER.traceEntry("save()");
        if (!explicitSave) return;
        
        // Comments are pushed into the builder first, so the needSave check below also sees edits
        // that touch only comments.
        saveComments();

        if (!explicitBuilder.needSave()) return;
        if (!explicitBuilder.canSave()) {
            throw new IllegalStateException("RetailerHasProductBean: cannot save at this time - mandatory values not set");
        }
 
        // The builder's result becomes the new backing item. setValues then sets saveRequired
        // false, and since baseItem is now set, the listener ends explicit mode.
        baseItem = explicitBuilder.save();
        LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", () -> baseItem.getComments());
        setValues();
        // A bean made for a new row has no backing listeners yet, so they are attached now.
        if (baseItemDeleted == null) {
            declareBaseListeners();
            addBaseListeners();
        }
        saveRequiredProperty.set(false);
        if (explicitSave) { // saveRequired was already false, so no change fired above
            explicitSave = false;
            explicitBuilder = null;
        }
        LOGGER.traceExit(message);
    }

    /**
     * Gives the handler four callbacks that replay its pending comment changes onto the held
     * builder: new text is added, while text changes, date changes and deletions are keyed by each
     * comment's stored item. It relies on explicitBuilder being set, which save() ensures by
     * checking explicitSave first.
     */
    private void saveComments() {
        LOGGER.traceEntry("saveComments()");

        beanCommentHandler.saveComments(
            bean -> explicitBuilder.addComment(bean.getComment()),
            bean -> explicitBuilder.changeComment(bean.get().get(), bean.getComment()), 
            bean -> explicitBuilder.changeComment(bean.get().get(), bean.getDate()),
            bean -> explicitBuilder.deleteComment(bean.get().get()));

    }

    /**
     * A new unsaved row has nothing stored, so it returns at once. In explicit mode the deletion
     * goes through the held builder and clearing saveRequired then ends explicit mode; otherwise a
     * fresh builder deletes the stored item. This method does not reset the bean's fields; the
     * baseItemDeleted listener does that when the item reports "deleted".
     */
    @Override
    public void delete() throws GNDBException {
        LOGGER.traceEntry("delete()");
        
        if (newItem) return;

        if (explicitSave) {
            explicitBuilder.delete();
            saveRequiredProperty.set(false);
        } else {
            TrugServer.getTrugServer().getTrug().getRetailerHasProductBuilder(baseItem).delete();
        }

    }

    /**
     * Only an existing row in explicit mode can be cancelled; a new row keeps its held edits.
     */
    public void cancelEdit() {
        if (!explicitSave) return;

        if (newItem) return;

        saveRequiredProperty.set(false);
        // setValues sets saveRequired to false, which drops the builder and so throws away the
        // pending edits. The listeners are off during the reload, so nothing is written back.
        removeListeners();
        setValues();
        addListeners();
    }
    

    /**
     * Resets the fields to a blank row and marks it new; the parent properties are left as they
     * are.
     */
    private void setDefaults() {
        this.saveRequiredProperty.setValue(false);
        this.SKUProperty.setValue("");
        this.lastUpdatedProperty.setValue(LocalDateTime.now());
        this.createdProperty.setValue(LocalDateTime.now());
        this.isNewProperty.set(true);
        this.beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }

    /**
     * Loads every field from baseItem, which must not be null. The saveRequired reset comes first,
     * so explicit mode ends before the fields are rewritten and the listeners do not record the
     * reload into the builder.
     */
    private void setValues() {
        this.saveRequiredProperty.setValue(false);
        // The new parent beans are different objects each time, so the parent listeners fire, and
        // their sameAs check keeps an unchanged parent from being written back.
        this.parentRetailerProperty.setValue(new RetailerBean(baseItem.getRetailer()));
        this.parentProductProperty.setValue(new ProductBean(baseItem.getProduct()));
        this.SKUProperty.setValue(baseItem.getSKU().orElse(""));
        this.lastUpdatedProperty.setValue(baseItem.getLastUpdated());
        this.createdProperty.setValue(baseItem.getCreated());
        // itemKey and newItem are updated here, so a new row takes its key on its first save.
        this.itemKey = baseItem.getKey();
        this.newItem = false;
        this.isNewProperty.set(false);
        
        LOGGER.debug("setvalues(): about to change BeanCommentHandler");

        this.beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }

    private void addListeners() {
        parentRetailerProperty.addListener(retailerIdListener);
        parentProductProperty.addListener(productIdListener);
        SKUProperty.addListener(SKUListener);
    }
        
    private void removeListeners() {
        parentRetailerProperty.removeListener(retailerIdListener);
        parentProductProperty.removeListener(productIdListener);
        SKUProperty.removeListener(SKUListener);
    }
            
    /**
     * Builds the two backing listeners once per bean. They read baseItem when an event arrives, so
     * the same instances serve each item the bean later wraps.
     */
    private void declareBaseListeners() {

        // On deletion the bean detaches everything and resets to a blank new row.
        // removeBaseListeners has to run before baseItem is nulled, because it does nothing when
        // baseItem is null.
        baseItemDeleted = event -> { 
            removeListeners();
            removeBaseListeners();
            setDefaults();
            baseItem = null;
        };
        
        baseItemReplaced = event -> {
            //event is a PropertyChangeEvent with getNewValue() as the new IRetailerHasProduct
            if (event.getNewValue() != null) {
                //remove existing (via current backing object listeners for this bean)
                removeBaseListeners();
                //now toss away the existing backing object
                this.baseItem = (IRetailerHasProduct)event.getNewValue();
                //set UI, with the listeners off so nothing is written back
                removeListeners();
                setValues();
                addListeners();
                //finally set final listeners for new backing object
                addBaseListeners();
            } 
        };
    }
    
    /**
     * The null guard lets a bean with no backing item call these without effect.
     */
    private void addBaseListeners() {
        if (baseItem == null) return;
        baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
        baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
    }
    
    private void removeBaseListeners() {
        if (baseItem == null) return;
        baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
        baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
    }
        
    /**
     * A bean with no backing item prints "null" for the wrapped item.
     */
    @Override
    public String toString() {
        return "RetailerHasProductBean wrapping " + baseItem;
    }
    
}
