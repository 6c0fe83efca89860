/*
 * Wraps one stored shopping-list entry, or an unsaved one, as JavaFX properties that screens can
 * bind to, and writes edits back through the server's shopping-list builder. An entry holds either
 * a product or a free-text non-specific item, and isReady reports when exactly one of them is set.
 * The product's fields are reached through a proxy product bean. Edits are written in one of two
 * modes. In immediate mode each product, item or comment change builds and saves at once. Setting
 * saveRequired switches to explicit mode, where a single builder gathers changes and comments
 * until save() writes them. Property-change listeners on the stored entry reset the bean when that
 * entry is deleted and reload it when it is replaced.
 */
package uk.co.ixvotro.fxbean;

import java.beans.PropertyChangeEvent;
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
import uk.co.ixvotro.spi.IShoppingList;
import uk.co.ixvotro.spi.IShoppingListBuilder;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

public final class ShoppingListBean implements INotebookBean {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The stored entry this bean edits. It is null until a new bean is first saved, and is set
     * back to null when the stored entry reports that it was deleted. Every write asks the server
     * for a builder on this value, null included, and then replaces the field with what save()
     * returns.
     */
    private IShoppingList baseItem = null;
    /**
     * Key of the stored entry, copied in the constructor and in setValues(). It stays 0 for a bean
     * whose values have never been loaded from a stored entry.
     */
    private Integer itemKey = 0;
    /**
     * True only for a bean built without an entry. setValues() clears it, and cancelEdit() does
     * nothing while it is set.
     */
    private boolean newItem = false;

    /* delayed save */
    private boolean explicitSave = false;
    /**
     * The public switch between modes. Its listener in the constructor sets explicitSave and
     * creates explicitBuilder when it turns true. It drops both when it turns false, but only if
     * baseItem is set. So for a never-saved bean the property can read false while explicitSave is
     * still true, which is why isSaveRequired() reads the field.
     */
    private final SimpleBooleanProperty saveRequiredProperty =
            new SimpleBooleanProperty(this, "saveRequired", explicitSave);
    /**
     * Builder that collects explicit-mode changes. It is non-null exactly while explicitSave is
     * true, since both are always set and cleared together.
     */
    private IShoppingListBuilder explicitBuilder = null;

    /* PCL to be added to baseItem only while that is instantiated */
    private PropertyChangeListener baseItemDeleted;
    /**
     * Built once by declareBaseListeners() and registered on baseItem by addBaseListeners(). The
     * same instances must be kept so that removeBaseListeners() can detach them.
     */
    private PropertyChangeListener baseItemReplaced;

    /* ChangeListeners to be added to JavaFX properties while they are instantiated */
    private final ChangeListener<ProductBean> productListener = (value, oldValue, newValue) -> onProductChange(value, oldValue, newValue);
    private final ChangeListener<String> nonspecificItemListener = (value, oldValue, newValue) -> onNonspecificItemChange(value, oldValue, newValue);

    /**
     * Holds the current product and its category, brand, species, variety and name properties. All
     * the product-related getters and setters in this class delegate to it, and productListener
     * watches its product property.
     */
    private final ProxyProductBean proxyProduct = new ProxyProductBean();
    private final SimpleStringProperty nonspecificItemProperty = new SimpleStringProperty(this, "nonspecificItem", "");
    private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());
    private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());
    /**
     * Created lazily by canDeleteProperty() from a single builder query and never recomputed
     * afterwards.
     */
    private ReadOnlyBooleanWrapper canDeleteProperty = null;
    /**
     * hasAncestor and hasDescendant are never set after construction, so both stay false.
     */
    private final ReadOnlyBooleanWrapper hasAncestorProperty =
            new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
    private final ReadOnlyBooleanWrapper hasDescendantProperty =
            new ReadOnlyBooleanWrapper(this, "hasDescendant", false);
    /**
     * Starts from newItem, which is still false while fields are initialised. setDefaults() or
     * setValues() then sets the real value.
     */
    private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
    /**
     * Replaced by a new handler on each setDefaults() or setValues(), so any comment edits it had
     * gathered are discarded when values are reloaded.
     */
    private BeanCommentHandler<IShoppingList> beanCommentHandler;
    // commentTextProperty is a wrapper proxy for the actual property within the handler allowed into the
    // calling client code
    private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(this, "commentText", "");
    private final ReadOnlyBooleanWrapper isReadyProperty = // either a product or a non-specific item, not both
            new ReadOnlyBooleanWrapper(this, "isReady", false);

    /**
     * An unsaved, empty entry.
     */
    public ShoppingListBean() {
        this(null);
    }

    public ShoppingListBean(IShoppingList item) {
        // Registered before any values are set, so the setValue(false) in setDefaults() and
        // setValues() already runs through it. With false and no explicit mode, it does nothing.
        final ChangeListener<Boolean> listener = (value, oldValue, newValue) -> {
            // if save required and we're not in explicit-save mode, then switch to explicit-save mode
            if(newValue && !explicitSave) {
                explicitSave = true;
                // no base? -> default; or switching from non-explicit to explicit.
                explicitBuilder = TrugServer.getTrugServer().getTrug().getShoppingListBuilder(baseItem);
            }
            // if save no longer required and we're in explicit-save mode, then switch back to non-explicit-save mode
            if(!newValue && explicitSave && (baseItem != null)) {
                explicitSave = false;
                explicitBuilder = null;
            }
            // if baseItem==null, ignore
        };
        saveRequiredProperty.addListener(listener);
        // For a new bean the listeners can go on before the defaults, because setting "" on an
        // item that already holds "" fires no change. There is no stored entry to watch yet, so
        // the base listeners are only declared.
        if(item == null) {
            newItem = true;
            addListeners();
            setDefaults();
            declareBaseListeners();
        } else {
            baseItem = item;
            itemKey = baseItem.getKey();
            newItem = false;
            // Values are loaded before addListeners() so that filling the properties does not
            // trigger a save of those same values.
            setValues();
            addListeners();
            declareBaseListeners();
            // declareBaseListeners() has to run first so that addBaseListeners() registers the
            // lambdas rather than the still-null fields.
            addBaseListeners();
        }
    }

    /**
     * Loads every stored shopping-list entry and wraps each one in its own bean, with its own
     * listeners on its entry. The three-argument collect builds an ArrayList, which is then copied
     * into an observable list.
     */
    public static ObservableList<ShoppingListBean> fetchAll()
            throws GNDBException {
        LOGGER.traceEntry(
                "fetchAll()");
        final var source = TrugServer.getTrugServer().getTrug().getShoppingListLister();
        final List<ShoppingListBean> list = source.fetch().stream().collect(
                ArrayList::new,
                (result, item) -> result.add(new ShoppingListBean(item)),
                ArrayList<ShoppingListBean>::addAll);
        LOGGER.traceExit();
        return FXCollections.observableArrayList(list);
    }

    /**
     * Same as getValue(): empty for a bean that has not been saved.
     */
    public Optional<IShoppingList> get() {
        return getValue();
    }

    public Optional<IShoppingList> getValue() {
        return Optional.ofNullable(baseItem);
    }

    @Override
    public NotebookEntryType getType() {
        return NotebookEntryType.SHOPPINGLIST;
    }

    @Override
    public Integer getKey() {
        return itemKey;
    }

    @Override
    public boolean sameAs(INotebookBean other) {
        // Any other kind of INotebookBean returns false. Unsaved beans never match anything,
        // including themselves.
        if ((other == null) || !(other instanceof ShoppingListBean) || ((ShoppingListBean) other).baseItem == null || baseItem == null) {
            return false;
        }
        if (other.getType() != NotebookEntryType.SHOPPINGLIST) {
            return false;
        }

        // Equality between two saved beans is decided by their stored entries.
        return baseItem.sameAs(((ShoppingListBean) other).baseItem);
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

    /**
     * True when exactly one of product and non-specific item is set; it is recomputed at the end
     * of each change handler.
     */
    public boolean isReady() {
        return isReadyProperty().get();
    }

    public ReadOnlyBooleanProperty isReadyProperty() {
        return isReadyProperty.getReadOnlyProperty();
    }

    @Override
    public boolean canDelete() throws GNDBException {
        return canDeleteProperty().get();
    }

    @Override
    public ReadOnlyBooleanProperty canDeleteProperty()
            throws GNDBException {
        // Computed once, on first request, from a builder for baseItem. A later save or delete
        // does not update the cached value.
        if (canDeleteProperty == null) {
            boolean candel = TrugServer.getTrugServer().getTrug()
                    .getShoppingListBuilder(baseItem).canDelete();
            canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", candel);
        }
        return canDeleteProperty.getReadOnlyProperty();
    }

    @Override
    public boolean hasAncestor()
            throws GNDBException {
        // Always false, matching hasAncestorProperty; getAncestors() likewise returns an empty
        // tree.
        return false;
    }

    @Override
    public ReadOnlyBooleanProperty hasAncestorProperty()
            throws GNDBException {
        return hasAncestorProperty.getReadOnlyProperty();
    }

    @Override
    public StoryLineTree<? extends INotebookBean> getAncestors()
            throws GNDBException {
        return StoryLineTree.emptyTree();
    }

    @Override
    public boolean hasDescendant()
            throws GNDBException {
        // Always false, matching hasDescendantProperty; getDescendants() likewise returns an empty
        // tree.
        return false;
    }

    @Override
    public ReadOnlyBooleanProperty hasDescendantProperty()
            throws GNDBException {
        return hasDescendantProperty.getReadOnlyProperty();
    }

    @Override
    public StoryLineTree<? extends INotebookBean> getDescendants()
            throws GNDBException {
        return StoryLineTree.emptyTree();
    }

    public ProductBean getProduct() {
        return productProperty().getValue();
    }

    public void setProduct(ProductBean pb) {
        LOGGER.traceEntry("setProduct(): bean: {}", pb);
        proxyProduct.setProduct(pb);
    }

    /**
     * Wraps a stored product in a new ProductBean and sets it on productProperty, so
     * onProductChange() runs.
     */
    public void setProduct(IProduct product) {
        productProperty().setValue(new ProductBean(product));
    }

    public ObjectProperty<ProductBean> productProperty() {
        return proxyProduct.productProperty();
    }

    /**
     * Reacts to a new product. A non-null product that is not new is either recorded in
     * explicitBuilder or saved at once with the non-specific item cleared. A null product is
     * written only while a non-specific item exists, so the stored entry keeps one of the two. A
     * new, unsaved product is not written here; save() stores it first. In every case except the
     * early return, isReady is recomputed.
     */
    private void onProductChange(ObservableValue<? extends ProductBean> value, ProductBean oval, ProductBean nval) {
        EntryMessage traceEntry = LOGGER.traceEntry(
                "onProductChange(): old={}, new={}", oval, nval);
        // A different bean wrapping the same product, such as a fresh one for the same stored
        // product, changes nothing. Nothing is written and isReady is left as it was.
        if ((nval != null) && nval.sameAs(oval)) {
            LOGGER.debug("onProductChange(): nval is sameAs old");
            return;
        }
        if ((nval != null) && !nval.isNew()) {
            if (explicitSave) {
                // In explicit-save mode so need to keep track of changes for combined save later.
                LOGGER.debug("onProductChange(): explicitSave");
                explicitBuilder.product(nval.get().get());
            } else {
                // In immediate-save mode so we always call the generic "save" method when we know there
                // will potentially be changes.
                LOGGER.debug("onProductChange(): NOT explicitSave");
                ITrug trug = TrugServer.getTrugServer().getTrug();
                try {
                    // Clears the non-specific item in the stored entry, since the entry holds
                    // either a product or an item.
                    IShoppingList shoppingList = trug.getShoppingListBuilder(baseItem)
                            .nonspecificItem(null)
                            .product(nval.get().get()).save();
                    // Base listeners are never attached while baseItem is null, so the first save
                    // attaches them to the new entry. The same pattern recurs after every save
                    // below.
                    final boolean firstSave = (baseItem == null);
                    baseItem = shoppingList;
                    if (firstSave) {
                        addBaseListeners();
                    }
                } catch (GNDBException ex) {
                    throw new GNDBRuntimeException(ex);
                }
            }
        } else if (nval == null) {
            // clear product
            if (!getNonspecificItem().isBlank()) {
                if (explicitSave) {
                    explicitBuilder.product(null);
                } else {
                    LOGGER.debug("onProductChange(): NOT explicitSave");
                    ITrug trug = TrugServer.getTrugServer().getTrug();
                    try {
                        IShoppingList shoppingList = trug.getShoppingListBuilder(baseItem)
                                .product(null).save();
                        final boolean firstSave = (baseItem == null);
                        baseItem = shoppingList;
                        if (firstSave) {
                            addBaseListeners();
                        }
                    } catch (GNDBException ex) {
                        throw new GNDBRuntimeException(ex);
                    }
                }
            }
        }
        LOGGER.debug("onProductChange(): isReadyProperty: {}", isReadyProperty.get());
        // Example: a product with item "" gives isReady true; a product with item "compost" gives
        // false; no product and item "" gives false.
        if (nval == null || nval.get().isEmpty()) {
            isReadyProperty.set(!getNonspecificItem().isBlank());
        } else {
            isReadyProperty.set(getNonspecificItem().isBlank());
        }
        LOGGER.debug("onProductChange(): isReadyProperty: {}", isReadyProperty.get());

        LOGGER.traceExit(traceEntry);
    }

    public boolean hasValidProduct() {
        LOGGER.traceEntry("ShoppingListBean: hasValidProduct()");

        return hasValidProductProperty().getValue();
    }

    public ReadOnlyBooleanProperty hasValidProductProperty() {
        return proxyProduct.hasValidProductProperty();
    }

    /**
     * The category, brand, species, variety and name accessors below all act on the proxy's
     * product bean, not on the shopping-list entry. This class saves that product only inside
     * save().
     */
    public boolean hasProductCategory() {
        return hasProductCategoryProperty().getValue();
    }

    public ReadOnlyBooleanProperty hasProductCategoryProperty() {
        return proxyProduct.hasProductCategoryProperty();
    }

    public ProductCategoryBean getProductCategory() {
        return productCategoryProperty().getValue();
    }

    public void setProductCategory(ProductCategoryBean pcb) {
        productCategoryProperty().setValue(pcb);
    }

    public ObjectProperty<ProductCategoryBean> productCategoryProperty() {
        return proxyProduct.productCategoryProperty();
    }

    public boolean hasProductBrand() {
        return hasProductBrandProperty().getValue();
    }

    public ReadOnlyBooleanProperty hasProductBrandProperty() {
        return proxyProduct.hasProductBrandProperty();
    }

    public ProductBrandBean getProductBrand() {
        return productBrandProperty().getValue();
    }

    public void setProductBrand(ProductBrandBean value) {
        productBrandProperty().setValue(value);
    }

    public ObjectProperty<ProductBrandBean> productBrandProperty() {
        return proxyProduct.productBrandProperty();
    }

    public boolean hasPlantSpecies() {
        return hasPlantSpeciesProperty().getValue();
    }

    public ReadOnlyBooleanProperty hasPlantSpeciesProperty() {
        return proxyProduct.hasPlantSpeciesProperty();
    }

    public PlantSpeciesBean getPlantSpecies() {
        return plantSpeciesProperty().getValue();
    }

    public void setPlantSpecies(final PlantSpeciesBean value) {
        plantSpeciesProperty().setValue(value);
    }

    public ObjectProperty<PlantSpeciesBean> plantSpeciesProperty() {
        return proxyProduct.plantSpeciesProperty();
    }

    public boolean hasPlantVariety() {
        return hasPlantVarietyProperty().getValue();
    }

    public ReadOnlyBooleanProperty hasPlantVarietyProperty() {
        return proxyProduct.hasPlantVarietyProperty();
    }

    public PlantVarietyBean getPlantVariety() {
        return plantVarietyProperty().getValue();
    }

    public void setPlantVariety(final PlantVarietyBean value) {
        plantVarietyProperty().setValue(value);
    }

    public ObjectProperty<PlantVarietyBean> plantVarietyProperty() {
        return proxyProduct.plantVarietyProperty();
    }

    public String getName() {
        return nameProperty().get();
    }

    public void setName(String name) {
        nameProperty().set(name);
    }

    public StringProperty nameProperty() {
        return proxyProduct.nameProperty();
    }

    public String getNameDetail() {
        return nameDetailProperty().get();
    }

    public void setNameDetail(final String value) {
        nameDetailProperty().set(value);
    }

    public StringProperty nameDetailProperty() {
        return proxyProduct.nameDetailProperty();
    }

    public String getNonspecificItem() {
        return nonspecificItemProperty.get();
    }

    /**
     * Fires onNonspecificItemChange() when the text differs from the current value.
     */
    public void setNonspecificItem(String item) {
        nonspecificItemProperty.set(item);
    }

    public StringProperty nonspecificItemProperty() {
        return nonspecificItemProperty;
    }

    /**
     * Counterpart of onProductChange() for the free-text item. A non-blank item is recorded or
     * saved together with a cleared product. In immediate mode a blank item is not written at all.
     * isReady is then recomputed against hasProductCategory().
     */
    private void onNonspecificItemChange(ObservableValue<? extends String> value, String oval, String nval) {
        EntryMessage traceEntry = LOGGER.traceEntry(
                "onNonspecificItemChange(): old={}, new={}", oval, nval);
        if ((nval == null || nval.isBlank()) && explicitSave) {
            LOGGER.debug("onNonspecificItemChange(): explicitSave (null value)");
            explicitBuilder.nonspecificItem(nval).product(null);
        }
        if (nval != null && !nval.isBlank()) {
            if (explicitSave) {
                // same comment as in onProductChange()
                LOGGER.debug("onNonspecificItemChange(): explicitSave");
                explicitBuilder.nonspecificItem(nval).product(null);
            } else {
                LOGGER.debug("onNonspecificItemChange(): NOT explicitSave");
                // same comment as in onProductChange()
                ITrug trug = TrugServer.getTrugServer().getTrug();
                try {
                    // As in onProductChange(), baseItem is always replaced with the saved result
                    // here. The listeners on the old item are not moved over to it.
                    final boolean firstSave = (baseItem == null);
                    baseItem = trug.getShoppingListBuilder(baseItem)
                            .nonspecificItem(nval).product(null).save();
                    if (firstSave) {
                        addBaseListeners();
                    }
                } catch (GNDBException ex) {
                    throw new GNDBRuntimeException(ex);
                }
            }
        }
        LOGGER.debug("onNonspecificItemChange(): isReadyProperty: {}", isReadyProperty.get());
        // Example: item "twine" with no category gives isReady true; "twine" with a category gives
        // false; a blank item with a category gives true.
        if (nval != null && !nval.isBlank()) {
            isReadyProperty.set(!hasProductCategory());
        } else {
            isReadyProperty.set(hasProductCategory());
        }
        LOGGER.debug("onNonspecificItemChange(): isReadyProperty: {}", isReadyProperty.get());

        LOGGER.traceExit(traceEntry);
    }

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

    @Override
    public ObservableList<CommentBean> getComments() {
        final EntryMessage traceEntry = LOGGER.traceEntry("getComments()");
        return LOGGER.traceExit(traceEntry, beanCommentHandler.getComments());
    }

    @Override
    public ReadOnlyStringProperty commentTextProperty() {
        // Copies the handler's current text into the wrapper on every call. A caller holding the
        // returned property therefore sees a new value only after this method is called again.
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
        return commentTextProperty;
    }

    @Override
    public void addComment(String newComment)
            throws GNDBException {
        final EntryMessage traceEntry = LOGGER.traceEntry("addComment({})", newComment);
        // Null or blank text is ignored rather than stored.
        if ((newComment == null) || newComment.isBlank()) {
            return;
        }
        // The handler records the comment at once. In explicit mode that record is all that
        // happens; saveComments() later turns it into builder calls.
        beanCommentHandler.addComment(newComment);
        if (explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            final boolean firstSave = (baseItem == null);
            baseItem = TrugServer.getTrugServer().getTrug().getShoppingListBuilder(baseItem)
                    .addComment(newComment).save();
            if (firstSave) {
                addBaseListeners();
            }
            // Reloads every property from the saved entry, which also replaces the comment handler
            // with one built from the saved comments.
            setValues();
        }
        LOGGER.traceExit(traceEntry);
    }

    @Override
    public void addComment(CommentBean cb)
            throws GNDBException {
        final EntryMessage traceEntry = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}", cb, (cb == null ? "null" : cb.getComment()));
        if (cb == null) {
            return;
        }
        // A comment belonging to another kind of entry is ignored.
        if (cb.getParentType() != getType()) {
            return;
        }
        if ((cb.getComment() == null) || cb.getComment().isBlank()) {
            return;
        }
        beanCommentHandler.addComment(cb);
        if (explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            final boolean firstSave = (baseItem == null);
            baseItem = TrugServer.getTrugServer().getTrug().getShoppingListBuilder(baseItem)
                    .addComment(cb.getComment()).save();
            if (firstSave) {
                addBaseListeners();
            }
            setValues();
        }
        LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
        LOGGER.traceExit(traceEntry);
    }

    @Override
    public void changeCommentText(CommentBean cb, String newComment)
            throws GNDBException {
        final EntryMessage traceEntry = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", cb, newComment);
        if ((newComment == null) || newComment.isBlank()) {
            return;
        }
        // With no existing comment to change, the new text becomes a new comment.
        if (cb == null) {
            addComment(newComment);
            return;
        }
        if (cb.getParentType() != getType()) {
            return;
        }
        beanCommentHandler.changeCommentText(cb, newComment);
        if (explicitSave) {
            LOGGER.debug("changeCommentText(): explicitSave");
        } else {
            LOGGER.debug("changeCommentText(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getShoppingListBuilder(baseItem)
                    .changeComment(cb.get().get(), newComment).save();
            setValues();
        }
        LOGGER.traceExit(traceEntry);
    }

    @Override
    public void changeCommentDate(CommentBean cb, LocalDate newDate)
            throws GNDBException {
        final EntryMessage traceEntry = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", cb, newDate);
        // A null date, a null comment bean or a comment of another entry type leaves everything
        // unchanged.
        if (newDate == null) {
            return;
        }
        if (cb == null) {
            return;
        }
        if (cb.getParentType() != getType()) {
            return;
        }
        beanCommentHandler.changeCommentDate(cb, newDate);
        if (explicitSave) {
            LOGGER.debug("changeCommentDate(): explicitSave");
        } else {
            LOGGER.debug("changeCommentDate(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getShoppingListBuilder(baseItem)
                    .changeComment(cb.get().get(), newDate).save();
            setValues();
        }
        LOGGER.traceExit(traceEntry);
    }

    @Override
    public void deleteComment(CommentBean cb)
            throws GNDBException {
        final EntryMessage traceEntry = LOGGER.traceEntry("deleteComment(): comment={}", cb);
        if (cb == null) {
            return;
        }
        if (cb.getParentType() != getType()) {
            return;
        }
        beanCommentHandler.deleteComment(cb);
        if (explicitSave) {
            LOGGER.debug("deleteComment(): explicitSave");
        } else {
            LOGGER.debug("deleteComment(): NOT explicitSave");
            baseItem = TrugServer.getTrugServer().getTrug().getShoppingListBuilder(baseItem)
                    .deleteComment(cb.get().get()).save();
            setValues();
        }
        LOGGER.traceExit(traceEntry);
    }

    /**
     * Reports the mode field, not saveRequiredProperty. The two differ only for a never-saved bean
     * whose property was switched back to false.
     */
    public boolean isSaveRequired() {
        return explicitSave;
    }

    /**
     * Setting true starts explicit mode with a new builder. Setting false drops the builder and
     * leaves the mode, except for a bean that has never been saved.
     */
    public void setSaveRequired(final boolean saveRequired) {
        saveRequiredProperty.set(saveRequired);
    }

    public BooleanProperty saveRequiredProperty() {
        return saveRequiredProperty;
    }

    /*
     * Only in explicit-save mode can anything be waiting to be saved, either in the builder
     * or in the comment handler.
     */
    @Override
    public boolean needSave() {
        if (!explicitSave) {
            return false;
        }
        return explicitBuilder.needSave() || beanCommentHandler.needSave();
    }

    public boolean canSave() {
        /*
         * In non-explicit mode canSave() needs to return true here because changes are trickled
         * through to the builders as they are made.
         */
        if (!explicitSave) {
            return true;
        }
        return explicitBuilder.canSave();
    }

    /**
     * Writes explicit-mode changes in order. Comment edits are replayed into the builder first,
     * then either the item or the product is settled, then the builder saves. Finally the
     * properties are reloaded and explicit mode is left. In immediate mode nothing is pending, so
     * the method returns at once.
     */
    @Override
    public void save()
            throws GNDBException {
        final EntryMessage traceEntry = LOGGER.traceEntry("save(): explicitSave {}", explicitSave);
        if (!explicitSave) {
            return;
        }
        saveComments();
        // isNotEmpty tests only for "", so an item made of spaces still takes this branch.
        if (nonspecificItemProperty().isNotEmpty().get()) {
            // only non-specific
            LOGGER.debug("save(): non-specific");
            // Nothing has changed, so nothing is written and explicit mode stays on.
            if (!explicitBuilder.needSave()) {
                return;
            }
            LOGGER.debug("save(): non-specific: after needSave");
        } else {
            // has product? needs product in a saveable state
            LOGGER.debug("save(): product");
            // The product bean is saved first so that getProduct().get() yields the stored product
            // that the builder is then given.
            if (!getProduct().canSave()) {
                throw new IllegalStateException(
                        "ShoppingListBean: cannot save at this time - product cannot be saved");
            }
            LOGGER.debug("save(): after product.canSave");
            getProduct().save();
            LOGGER.debug("save(): after product.save");
            explicitBuilder.product(getProduct().get().get());
            if (!explicitBuilder.needSave()) {
                return;
            }
            LOGGER.debug("save(): after needSave");
        }
        if (!explicitBuilder.canSave()) {
            throw new IllegalStateException(
                    "ShoppingListBean: cannot save at this time - mandatory values not set");
        }
        LOGGER.debug("save(): after canSave");
        final boolean firstSave = (baseItem == null);
        baseItem = explicitBuilder.save();
        if (firstSave) {
            addBaseListeners();
        }
        LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", () -> baseItem.getComments());
        // setValues() already sets saveRequiredProperty to false, and because baseItem is now set,
        // its listener leaves explicit mode there. The lines after it cover a property that was
        // already false.
        setValues();
        saveRequiredProperty.set(false);
        if (explicitSave) { // saveRequired was already false, so no change fired above
            explicitSave = false;
            explicitBuilder = null;
        }
        LOGGER.traceExit(traceEntry);
    }

    /**
     * Replays the handler's pending comment changes as builder calls, with one callback each for
     * additions, text changes, date changes and deletions. It uses explicitBuilder, so it is
     * called only from save() in explicit mode.
     */
    private void saveComments() {
        LOGGER.traceEntry("saveComments()");
        beanCommentHandler.saveComments(
                (cb) -> explicitBuilder.addComment(cb.getComment()),
                (cb) -> explicitBuilder
                        .changeComment(cb.get().get(), cb.getComment()),
                (cb) -> explicitBuilder.changeComment(cb.get().get(), cb.getDate()),
                (cb) -> explicitBuilder.deleteComment(cb.get().get()));
    }

    @Override
    public void delete()
            throws GNDBException {
        LOGGER.traceEntry("delete()");
        // An unsaved bean has nothing in the store to delete.
        if (baseItem == null) {
            return;
        }
        if (explicitSave) {
            explicitBuilder.delete();
            // Clearing the property afterwards leaves explicit mode, since baseItem is set.
            saveRequiredProperty.set(false);
        } else {
            TrugServer.getTrugServer().getTrug().getShoppingListBuilder(baseItem).delete();
        }
    }

    /**
     * Does nothing outside explicit mode or for a bean never loaded from a stored entry. Otherwise
     * it drops the builder and reloads the properties from baseItem.
     */
    public void cancelEdit() {
        if (!explicitSave) {
            return;
        }
        if (newItem) {
            return;
        }
        saveRequiredProperty.set(false);
        // Restores the stored values. The property is cleared first so that the builder is
        // dropped, and the change handlers are off meanwhile so the restored values are not
        // written back. removeListeners() leaves the product listener on, so it is taken off here
        // too; addListeners() puts both back.
        removeListeners();
        proxyProduct.productProperty().removeListener(productListener);
        setValues();
        addListeners();
    }

    /**
     * Values for a new entry. The comment handler is built for the current baseItem, which is null
     * when this is called from the constructor.
     */
    private void setDefaults() {
        saveRequiredProperty.setValue(false);
        nonspecificItemProperty.setValue("");
        lastUpdatedProperty.setValue(LocalDateTime.now());
        createdProperty.setValue(LocalDateTime.now());
        isNewProperty.set(true);
        beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }

    /**
     * Loads every property from baseItem, which must not be null. Setting saveRequired to false
     * first drops any explicit-mode builder, so the reload starts in immediate mode.
     */
    private void setValues() {
        saveRequiredProperty.setValue(false);
        if (baseItem.getProduct().isPresent()) {
            proxyProduct.setProduct(new ProductBean(baseItem.getProduct().get()));
        } else {
            proxyProduct.setProduct(null);
        }
        nonspecificItemProperty.setValue(baseItem.getNonspecificItem().orElse(""));
        lastUpdatedProperty.setValue(baseItem.getLastUpdated());
        createdProperty.setValue(baseItem.getCreated());
        itemKey = baseItem.getKey();
        newItem = false;
        isNewProperty.set(false);
        LOGGER.debug("setvalues(): about to change BeanCommentHandler");
        beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
        // The wrapper is refreshed because callers hold the wrapper, not the handler's own
        // property.
        commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    }

    /**
     * Each call must pair with an earlier removal, since a JavaFX listener added twice is notified
     * twice.
     */
    private void addListeners() {
        nonspecificItemProperty.addListener(nonspecificItemListener);
        LOGGER.debug("ShoppingListBean: addListeners(): proxyProduct: {}", proxyProduct);
        proxyProduct.productProperty().addListener(productListener);
    }

    private void removeListeners() {
        nonspecificItemProperty.removeListener(nonspecificItemListener);
    }

    private void declareBaseListeners() {
        // When the stored entry is deleted, the bean detaches from it and returns to defaults as
        // an unsaved entry.
        baseItemDeleted = (PropertyChangeEvent event) -> {
            removeListeners();
            removeBaseListeners();
            setDefaults();
            baseItem = null;
        };
        // On replacement the base listeners move to the new entry, and the properties are reloaded
        // from it with the change handlers off, so the reload writes nothing. A null new value is
        // ignored.
        baseItemReplaced = (PropertyChangeEvent event) -> {
            if (event.getNewValue() != null) {
                LOGGER.debug("ShoppingListBean: baseItemReplaced: on entry: baseItem: {}", baseItem);
                removeBaseListeners();
                baseItem = (IShoppingList) event.getNewValue();
                // removeListeners() leaves the product listener on, so it is taken off here too;
                // addListeners() puts both back.
                removeListeners();
                proxyProduct.productProperty().removeListener(productListener);
                setValues();
                addListeners();
                addBaseListeners();
                LOGGER.debug("ShoppingListBean: baseItemReplaced: on exit: baseItem: {}", baseItem);
            }
        };
    }

    /**
     * Does nothing while there is no stored entry; otherwise it registers for only that entry's
     * "deleted" and "replaced" events.
     */
    private void addBaseListeners() {
        if( baseItem == null ){
            return;
        }
        baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
        baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
    }

    /**
     * Must run while baseItem still points at the entry the listeners were added to, which is why
     * baseItemReplaced calls it before assigning the new entry.
     */
    private void removeBaseListeners() {
        if( baseItem == null ){
            return;
        }
        baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
        baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
    }

    /**
     * An unsaved bean prints its entry as "null".
     */
    @Override
    public String toString() {
        return "ShoppingListBean wrapping " + baseItem + ", proxy: " + proxyProduct;
    }
}
