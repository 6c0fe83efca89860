/*
 * Wraps one stored product record as JavaFX properties that a user interface can bind to and edit,
 * and writes each edit back through a product builder taken from the shared trug. Edits follow one
 * of two paths, chosen by saveRequiredProperty. When it is false, each property change is saved at
 * once and baseItem is replaced by the saved record. When it is true, changes and buffered comment
 * edits collect in explicitBuilder until save() runs. Static fetchAll variants build beans from
 * lister queries, child lists load lazily on first request, and listeners on the record follow its
 * deletion, replacement and child changes.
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
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IProductBrand;
import uk.co.ixvotro.spi.IProductBuilder;
import uk.co.ixvotro.spi.IProductCategory;
import uk.co.ixvotro.spi.IProductLister;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IRetailerHasProduct;
import uk.co.ixvotro.spi.IShoppingList;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * The bean keeps baseItem and its properties in step in both directions: setValues copies the
 * record into the properties, and the property listeners copy user changes back. The constructor
 * and the replacement handler therefore load values before attaching the property listeners, or
 * while they are detached.
 */
public final class ProductBean implements INotebookBean {
  
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Null for a bean built without a record, and null again after the record reports deletion.
   * Otherwise it is replaced by the result of each immediate save, each explicit save or each
   * replacement event.
   */
  private IProduct baseItem = null;
  /**
   * Copied from the record in the constructor and refreshed by every setValues call. It stays 0
   * for a bean that has never held a record.
   */
  private Integer itemKey = 0;
  /**
   * True from construction without a record until save() stores or matches one. It selects the
   * duplicate search in save() and makes delete() and cancelEdit() return without acting.
   */
  private boolean newItem = false;
  
  /**
   * True while edits are collected in explicitBuilder instead of being saved one by one. Only the
   * saveRequiredProperty listener and the tail of save() change it, and both set and clear it
   * together with explicitBuilder.
   */
  private boolean explicitSave = false;
  /**
   * Holds the pending changes while explicitSave is true. The trug makes it from whatever baseItem
   * is when explicit mode starts, and for a new bean that is null.
   */
  private IProductBuilder explicitBuilder = null;
  
  // note explicitSave is initialised to false...
  private final SimpleBooleanProperty saveRequiredProperty = 
      new SimpleBooleanProperty(this, "saveRequired", explicitSave);
  
  /**
   * Created by declareBaseListeners and registered on baseItem under the "deleted" and "replaced"
   * names by addBaseListeners.
   */
  private PropertyChangeListener baseItemDeleted;
  private PropertyChangeListener baseItemReplaced;
  
  // link to parent product category
  private final SimpleObjectProperty<ProductCategoryBean> parentProductCategoryProperty =
      new SimpleObjectProperty<>(this, "productCategory", null);
  /**
   * Each property listener is kept in a field so that removeListeners can detach the same instance
   * later. A lambda written again at the removal site would be a different object and would not be
   * found.
   */
  private final ChangeListener<ProductCategoryBean> productCategoryIdListener =
      (ObservableValue<? extends ProductCategoryBean> observable, 
          ProductCategoryBean oldValue, 
          ProductCategoryBean newValue) -> 
          ProductBean.this.onProductCategoryIdChange(observable, oldValue, newValue);
          
  // link to parent plant species - may be empty
  private final SimpleObjectProperty<PlantSpeciesBean> parentPlantSpeciesProperty =
      new SimpleObjectProperty<>(this, "plantSpecies", null);
  private final ChangeListener<PlantSpeciesBean> plantSpeciesIdListener =
      (ObservableValue<? extends PlantSpeciesBean> observable, 
          PlantSpeciesBean oldValue,
          PlantSpeciesBean newValue) -> 
          ProductBean.this.onPlantSpeciesIdChange(observable, oldValue, newValue);
  /**
   * Read-only to callers. It mirrors whether parentPlantSpeciesProperty holds a bean, and both
   * onPlantSpeciesIdChange and setValues set it before the species value itself.
   */
  private final ReadOnlyBooleanWrapper hasParentPlantSpeciesProperty =
      new ReadOnlyBooleanWrapper(this, "hasPlantSpecies", false);
  
  // link to parent plant variety - may be empty
  private final SimpleObjectProperty<PlantVarietyBean> parentPlantVarietyProperty =
      new SimpleObjectProperty<>(this, "plantVariety", null);
  private final ChangeListener<PlantVarietyBean> plantVarietyIdListener =
      (ObservableValue<? extends PlantVarietyBean> observable, 
          PlantVarietyBean oldValue,
          PlantVarietyBean newValue) -> 
          ProductBean.this.onPlantVarietyIdChange(observable, oldValue, newValue);
  private final ReadOnlyBooleanWrapper hasParentPlantVarietyProperty =
      new ReadOnlyBooleanWrapper(this, "hasPlantVariety", false);
  
  // link to parent product brand - may be empty
  private final SimpleObjectProperty<ProductBrandBean> parentProductBrandProperty =
      new SimpleObjectProperty<>(this, "productBrand", null);
  private final ChangeListener<ProductBrandBean> productBrandIdListener =
      (ObservableValue<? extends ProductBrandBean> observable, 
          ProductBrandBean oldValue,
          ProductBrandBean newValue) -> 
          ProductBean.this.onProductBrandIdChange(observable, oldValue, newValue);
  private final ReadOnlyBooleanWrapper hasParentProductBrandProperty =
      new ReadOnlyBooleanWrapper(this, "hasProductBrand", false);
  
  // product's names
  private final SimpleStringProperty nameProperty =
      new SimpleStringProperty(this, "name", "");
  private final ChangeListener<String> nameListener =
      (ObservableValue<? extends String> observable, 
          String oldValue,
          String newValue) -> 
          ProductBean.this.onNameChange(observable, oldValue, newValue);
  
  private final SimpleStringProperty nameDetail_1Property =
      new SimpleStringProperty(this, "nameDetail_1", "");
  private final ChangeListener<String> nameDetail_1Listener =
      (ObservableValue<? extends String> observable, 
          String oldValue,
          String newValue) -> 
          ProductBean.this.onNameDetail_1Change(observable, oldValue, newValue);
  
  private final SimpleStringProperty nameDetail_2Property =
      new SimpleStringProperty(this, "nameDetail_2", "");
  private final ChangeListener<String> nameDetail_2Listener =
      (ObservableValue<? extends String> observable, 
          String oldValue,
          String newValue) -> 
          ProductBean.this.onNameDetail_2Change(observable, oldValue, newValue);
  
  private final SimpleStringProperty descriptionProperty =
      new SimpleStringProperty(this, "description", "");
  private final ChangeListener<String> descriptionListener =
      (ObservableValue<? extends String> observable, 
          String oldValue,
          String newValue) -> 
          ProductBean.this.onDescriptionChange(observable, oldValue, newValue);
  
  /**
   * Both timestamps start as the construction time. setDefaults overwrites them with a fresh time
   * for a new bean, and setValues overwrites them with the stored values.
   */
  private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty =
      new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());
  private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty =
      new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());
  
  // other properties
  private ReadOnlyBooleanWrapper canDeleteProperty = null;
  private final ReadOnlyBooleanWrapper hasAncestorProperty =
      new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
  private final ReadOnlyBooleanWrapper hasDescendantProperty = 
      new ReadOnlyBooleanWrapper(this, "hasDescendant", false);
  /**
   * Built from newItem, which is still false when this initialiser runs. setDefaults turns it
   * true, while setValues and save() turn it false; isNewProperty() would rebuild it if it were
   * ever null.
   */
  private ReadOnlyBooleanWrapper isNewProperty = 
      new ReadOnlyBooleanWrapper(this, "isNew", newItem);
  
  // comments - use delegate of BeanCommentHandler here.
  private BeanCommentHandler<IProduct> beanCommentHandler;
  /**
   * Holds a copy of the comment handler's pending text, not a binding to it. It only changes when
   * commentTextProperty(), setDefaults or setValues copies the text across.
   */
  private final ReadOnlyStringWrapper commentTextProperty =
      new ReadOnlyStringWrapper(this, "commentText", "");
  
  /*
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
   * children ...
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
   */
  
  // purchase items - non-trivial cascaded listeners
  private ObservableList<PurchaseItemBean> childrenPurchaseItem = null;
  /**
   * The three child-change listeners are created by declareBaseListeners. Each one only updates a
   * child list that a getter has already fetched.
   */
  private PropertyChangeListener baseItemPurchaseItemChanged;
  
  // retailer has product - non-trivial cascaded listeners
  private ObservableList<RetailerHasProductBean> childrenRetailerHasProduct = null;
  private PropertyChangeListener baseItemRetailerHasProductChanged;
  
  // shopping list - non-trivial cascaded listeners
  private ObservableList<ShoppingListBean> childrenShoppingList = null;
  private PropertyChangeListener baseItemShoppingListChanged;
  
  
  /*
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
   * constructors
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
   */

  public ProductBean() {
    // Delegates with no record, giving a new bean that starts in explicit-save mode.
    this(null);
  }

  /**
   * For a new bean the order matters. Listeners are attached first, and setDefaults then sets the
   * properties to values they already hold, so no change fires. saveRequired is switched on before
   * the category is set, so the category change reaches its listener with explicitBuilder already
   * in place. For an existing record, values are loaded before the listeners are attached, so
   * loading them writes nothing back.
   */
  public ProductBean(IProduct baseItem) {
    
    // sort out the save required property
    ChangeListener<Boolean> listener = (ObservableValue<? extends Boolean> observable, 
        Boolean oldValue,
        Boolean newValue) -> {
      LOGGER.debug("saveRequiredListener(): old: {}, nval: {}, " 
          + "explicitSave: {}, baseItem: {}", 
          oldValue, newValue, explicitSave, this.baseItem);
      // Switching on takes a builder from the current record. The explicitSave test stops a second
      // builder from replacing one that already holds changes.
      if (newValue && !explicitSave) {
        // only do anything if this was not already set
        explicitSave = true;
        // get explicitBuilder from existing
        explicitBuilder = TrugServer.getTrugServer().getTrug().getProductBuilder(this.baseItem);
      }
      // Switching off drops explicitBuilder and every change it held. While baseItem is null the
      // request is ignored, so a new bean stays in explicit mode until save() gives it a record.
      // For example, setSaveRequired(false) straight after new ProductBean() leaves
      // isSaveRequired() returning true.
      if (!newValue && explicitSave && this.baseItem != null) {
        // only do anything if not already set and _not_ creating new...
        explicitSave = false;
        // unsets explicitBuilder
        explicitBuilder = null;
      }
    };
    // Attached before either branch below, because the new-item branch depends on the listener
    // reacting to set(true).
    saveRequiredProperty.addListener(listener);
    
    if (baseItem == null) {
      newItem = true; // placed before addListeners();
      // new item
      addListeners();
      setDefaults();
      // Turns on explicit mode with a builder made from the null record, so later edits of the new
      // bean are collected rather than saved.
      saveRequiredProperty.set(true);
      // Note: the next is initialised rather than null to simplify
      // logic in data save.
      setProductCategory(new ProductCategoryBean());
    } else {
      this.baseItem = baseItem;
      this.itemKey = this.baseItem.getKey();
      newItem = false;
      // Loaded before addListeners so that filling the properties is not treated as user edits.
      setValues();
      addListeners();
      // The base listeners follow deletion, replacement and child changes on the record itself.
      declareBaseListeners();
      addBaseListeners();
    }
  }
  
  /*
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
   * general bean methods...
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
   */
  
  // get all products.
  public static ObservableList<ProductBean> fetchAll() throws GNDBException {
    // Builds a bean for every product the lister returns, then sorts the beans by their category
    // name, ignoring case; this is the only variant that sorts. Each bean's category property is
    // filled by setValues, so the comparator always finds a bean there.
    EntryMessage entryMsg = LOGGER.traceEntry("fetchAll(): no param");

    List<ProductBean> productBeans = new ArrayList<>();
    ITrug trug = TrugServer.getTrugServer().getTrug();
    for (IProduct product : trug.getProductLister().fetch()) {
      productBeans.add(new ProductBean(product));
    }
    //sort on parent
    productBeans.sort((ProductBean product1, ProductBean product2) ->
        product1.parentProductCategoryProperty.get().getName().compareToIgnoreCase(
            product2.parentProductCategoryProperty.get().getName()));
    
    LOGGER.traceExit(entryMsg);
    return FXCollections.observableArrayList(productBeans);
  }
  
  // get all products of a given parent
  public static ObservableList<ProductBean> fetchAll(
      ProductCategoryBean parent) throws GNDBException {
    // A null category, or a category bean holding no record, falls back to the unfiltered, sorted
    // list.
    EntryMessage entryMsg = LOGGER.traceEntry("fetchAll(): parent={}", parent);

    // note: passing null fetches all products.
    if (parent == null) {
      return fetchAll();
    }
    if (parent.get().isEmpty()) {
      return fetchAll();
    }

    // The lister is narrowed to the category's record only; brand, species and name are not
    // filtered.
    List<ProductBean> productBeans = new ArrayList<>();
    ITrug trug = TrugServer.getTrugServer().getTrug();
    for (IProduct product : trug.getProductLister()
        .productCategory(parent.get().get())
        .fetch()) {
      productBeans.add(new ProductBean(product));
    }
    LOGGER.traceExit(entryMsg);
    return FXCollections.observableArrayList(productBeans);
  }

  // get all products of a given category and brand
  // null brand returns all products of the category
  public static ObservableList<ProductBean> fetchAll(
      ProductCategoryBean parent, ProductBrandBean brand) throws GNDBException {
    // Unlike the four-argument variants, a null brand here means any brand, which is handed to the
    // one-argument variant. The category bean must hold a record, because its value is unwrapped
    // without a check.
    EntryMessage entryMsg = LOGGER.traceEntry("fetchAll(): "
        + "parent={}, brand: {}", parent, brand);
    
    // note: passing null fetches all products.
    if (parent == null) {
      return fetchAll();
    }
    if (brand == null) {
      return fetchAll(parent);
    }
    
    List<ProductBean> productBeans = new ArrayList<>();
    ITrug trug = TrugServer.getTrugServer().getTrug();
    for (IProduct product : trug.getProductLister()
        .productCategory(parent.get().get())
        .productBrand(brand.get().get())
        .fetch()) {
      productBeans.add(new ProductBean(product));
    }
    
    LOGGER.traceExit(entryMsg);
    return FXCollections.observableArrayList(productBeans);
  }
  
  // get all products of a given parent, a given plant species
  public static ObservableList<ProductBean> fetchAll(
      ProductCategoryBean parent, 
      ProductBrandBean brand, 
      PlantSpeciesBean species,
      PlantVarietyBean variety) throws GNDBException {
    // A null brand here limits the result to products with no brand. Species and variety only
    // filter a plant-like category, and only when a species is given. A null variety then limits
    // the result to products with no variety, so a species with variety null finds that species'
    // own product but not its variety products.
    EntryMessage entryMsg = LOGGER.traceEntry("fetchAll(): "
        + "parent={}, brand: {}, plantSpecies: {}, plantVariety: {}", 
        parent, brand, species, variety);

    // note: passing null fetches all products.
    if (parent == null) {
      return fetchAll();
    }
    
    // species and variety are only used for plant-like categories
    IProductLister lister = TrugServer.getTrugServer().getTrug()
        .getProductLister()
        .productCategory(parent.get().get());
    if (brand == null) {
      lister.productBrandRequireNull(true);
    } else {
      lister.productBrand(brand.get().get());
    }
    if (parent.isPlantLike() && species != null) {
      lister.plantSpecies(species.get().get());
      if (variety == null) {
        lister.plantVarietyRequireNull(true);
      } else {
        lister.plantVariety(variety.get().get());
      }
    }
    List<ProductBean> productBeans = new ArrayList<>();
    for (IProduct product : lister.fetch()) {
      productBeans.add(new ProductBean(product));
    } 
    
    LOGGER.traceExit(entryMsg);
    return FXCollections.observableArrayList(productBeans);
  }

  // get all products of a given parent, name and detail
  public static ObservableList<ProductBean> fetchAll(
      ProductCategoryBean parent, 
      ProductBrandBean brand, 
      String name,
      String detail) throws GNDBException {
    // Brand is treated as in the species variant: null matches unbranded products only. A name
    // only filters a category that is not plant-like; detail is passed as the first name detail
    // and null is passed for the second.
    EntryMessage entryMsg = LOGGER.traceEntry("fetchAll(): "
        + "parent={}, brand: {}, name: {}, detail: {}", parent, brand, name, detail);
    
    // note: passing null fetches all products.
    if (parent == null) {
      return fetchAll();
    }
    
    IProductLister lister = TrugServer.getTrugServer().getTrug()
        .getProductLister()
        .productCategory(parent.get().get());
    if (brand == null) {
      lister.productBrandRequireNull(true);
    } else {
      lister.productBrand(brand.get().get());
    }
    if (!parent.isPlantLike() && name != null) {
      lister.name(name, detail, null);
    } 
    // note: the second name detail is not used here
    List<ProductBean> productBeans = new ArrayList<>();
    for (IProduct product : lister.fetch()) {
      productBeans.add(new ProductBean(product));
    }
    
    LOGGER.traceExit(entryMsg);
    return FXCollections.observableArrayList(productBeans);
  }
  
  // get underlying Trug object...
  public Optional<IProduct> get() {
    // Empty for a new bean until save() stores or matches a record, and empty again after the
    // record reports deletion.
    return getValue();
  }
  
  public Optional<IProduct> getValue() {
    return Optional.ofNullable(baseItem);
  }

  // get the type.
  @Override
  public NotebookEntryType getType() {
    return NotebookEntryType.PRODUCT;
  }

  // get the item's key at the point of object construction.
  @Override
  public Integer getKey() {
    // Set from the record in the constructor and updated whenever setValues runs. It is 0 for a
    // bean built without a record until then.
    return itemKey;
  }
  
  // check whether an equivalent bean (by identity)
  @Override
  public boolean sameAs(INotebookBean bean) {
    
    // bean or its base product is null, can't be the same...
    if (bean == null || bean.getType() != NotebookEntryType.PRODUCT
        || ((ProductBean)bean).baseItem == null || baseItem == null) {
      // Reached for a null bean, a bean of another type, or a missing record on either side. Two
      // beans with no record are therefore never the same, even when they are one instance.
      return false;
    }
    
    // rely on base Trug objects to decide...
    return baseItem.sameAs(((ProductBean)bean).baseItem);
  }
  
  // is this a new item (not linked to a database record yet)?
  @Override
  public boolean isNew() {
    // Reads through isNewProperty(), so a missing wrapper is rebuilt before use.
    return isNewProperty().get();
  }
  
  @Override
  public ReadOnlyBooleanProperty isNewProperty() {
    if (isNewProperty == null) {
      isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
    }
    return isNewProperty.getReadOnlyProperty();
  }
  
  // can this item be deleted? throws if database issues arise
  @Override
  public boolean canDelete() throws GNDBException {
    return canDeleteProperty().get();
  }
  
  @Override
  public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
    // The trug is asked only on the first call, and the answer is cached. Later calls return the
    // same value even if the record's dependants have changed since.
    if (canDeleteProperty == null) {
      ITrug trug = TrugServer.getTrugServer().getTrug();
      boolean canDelete = trug.getProductBuilder(baseItem).canDelete();
      canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
    }
    return canDeleteProperty.getReadOnlyProperty();
  }
  
  // can this bean have parents of right type for this bean?
  @Override
  public boolean hasAncestor() {
    // Always false, matching the false hasAncestorProperty and the empty tree from getAncestors.
    return false;
  }
  
  @Override
  public ReadOnlyBooleanProperty hasAncestorProperty() {
    return hasAncestorProperty.getReadOnlyProperty();
  }
   
  // get list of ancestors
  @Override
  public StoryLineTree<? extends INotebookBean> getAncestors() {
    // tree of empty
    return StoryLineTree.emptyTree();
  }
  
  // can this bean have any children of right type?
  @Override
  public boolean hasDescendant() {
    // Always false, matching hasDescendantProperty and the empty tree from getDescendants.
    return false;
  }
  
  @Override
  public ReadOnlyBooleanProperty hasDescendantProperty() {
    return hasDescendantProperty.getReadOnlyProperty();
  }
  
  // get list of descendants
  @Override
  public StoryLineTree<? extends INotebookBean> getDescendants() {
    // tree of empty
    return StoryLineTree.emptyTree();
  }

  /*
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
   * specific id properties/methods/listeners...always present...
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
   */
  
  // parent ProductCategory....
  public ProductCategoryBean getProductCategory() {
    return productCategoryProperty().getValue();
  }
  
  public void setProductCategory(ProductCategoryBean parentIdBean) {
    // The change runs onProductCategoryIdChange, which may save at once when the bean is not in
    // explicit mode.
    productCategoryProperty().setValue(parentIdBean);
  }
  
  public void setProductCategory(IProductCategory category) {
    // Always wraps the category in a new ProductCategoryBean, so the listener relies on sameAs,
    // not identity, to skip a category that has not changed.
    productCategoryProperty()
    .setValue(new ProductCategoryBean(category));
  }
  
  public ObjectProperty<ProductCategoryBean> productCategoryProperty() {
    return parentProductCategoryProperty;
  }
  
  /**
   * A null new value is ignored, and a value that is sameAs the old one does nothing. A category
   * bean with no stored record is left unsaved until save(). Any other category goes to
   * explicitBuilder or is saved at once, replacing baseItem. The name and both details are then
   * cleared; each clear that changes a field fires that field's listener and so its own save path.
   */
  private void onProductCategoryIdChange(
      ObservableValue<? extends ProductCategoryBean> value, 
      ProductCategoryBean oldBean, 
      ProductCategoryBean newBean) {
    
    EntryMessage entryMsg = LOGGER.traceEntry("onProductCategoryIdChange(): "
        + "old={}, new={}", oldBean, newBean);
    
    if (newBean == null) {
      LOGGER.debug("onProductCategoryIdChange(): nval is null");
      return;
    }
    if (newBean.sameAs(oldBean)) {
      LOGGER.debug("onProductCategoryIdChange(): nval is sameAs old");
      return;
    }
    
    if (!newBean.isNew()) {
      // an already existing category...
      if (explicitSave) {
        explicitBuilder.productCategory(newBean.get().get());
      } else {
        LOGGER.debug("onProductCategoryIdChange(): NOT explicitSave");
        ITrug trug = TrugServer.getTrugServer().getTrug();
        try {
          baseItem = trug.getProductBuilder(baseItem)
          .productCategory(newBean.get().get())
          .save();
        } catch (GNDBException ex) {
          // A checked GNDBException cannot leave a JavaFX change listener, so it is rethrown
          // wrapped in the unchecked GNDBRuntimeException.
          throw new GNDBRuntimeException(ex);
        }
      }
    } // else leave the bean detached until save called.
    // clean up potential old values that CAN'T apply now...
    // all except brand
    setName("");
    setNameDetail_1("");
    setNameDetail_2("");
    LOGGER.traceExit(entryMsg);
  }
  
  // parent PlantSpecies, if present ...
  public boolean hasPlantSpecies() {
    return hasPlantSpeciesProperty().getValue();
  }
  
  public ReadOnlyBooleanProperty hasPlantSpeciesProperty() {
    return hasParentPlantSpeciesProperty.getReadOnlyProperty();
  }

  // may be null
  public PlantSpeciesBean getPlantSpecies() {
    return plantSpeciesProperty().getValue();
  }
  
  public void setPlantSpecies(PlantSpeciesBean parentIdBean) {
    // A null bean clears the species, and the listener saves the product as having no species.
    plantSpeciesProperty().setValue(parentIdBean);
  }
  
  public void setPlantSpecies(IPlantSpecies species) {
    plantSpeciesProperty()
        .setValue(new PlantSpeciesBean(species));
  }
  
  public ObjectProperty<PlantSpeciesBean> plantSpeciesProperty() {
    return parentPlantSpeciesProperty;
  }
  
  /**
   * Unlike the category listener, a null new value is acted on: it clears the species in the
   * builder or in the stored record. A species bean with no stored record only changes the flag
   * and the name. The name is then set to the species' common name, or to empty on null, which
   * runs onNameChange in turn. For example, choosing a species whose common name is Tomato makes
   * getName() return Tomato.
   */
  private void onPlantSpeciesIdChange(
      ObservableValue<? extends PlantSpeciesBean> value, 
      PlantSpeciesBean oldBean, 
      PlantSpeciesBean newBean) {
    
    EntryMessage entryMsg = LOGGER.traceEntry("onPlantSpeciesIdChange(): "
        + "old={}, new={}", oldBean, newBean);
    
    if (newBean != null && newBean.sameAs(oldBean)) {
      LOGGER.debug("onPlantSpeciesIdChange(): nval is sameAs old");
      return;
    }
    
    // Set before any save, so the flag already matches the property even if a save below throws.
    hasParentPlantSpeciesProperty.set(newBean != null);
    if (newBean != null && !newBean.isNew()) {
      // add/change
      if (explicitSave) {
        LOGGER.debug("onPlantSpeciesIdChange(): explicitSave");
        explicitBuilder.plantSpecies(newBean.get().get());
      } else {
        LOGGER.debug("onPlantSpeciesIdChange(): NOT explicitSave");
        ITrug trug = TrugServer.getTrugServer().getTrug();
        try {
          baseItem = trug.getProductBuilder(baseItem)
          .plantSpecies(newBean.get().get())
          .save();
        } catch (GNDBException ex) {
          throw new GNDBRuntimeException(ex);
        }
      }
    } else if (newBean == null) {
      // null
      if (explicitSave) {
        explicitBuilder.plantSpecies(null);
      } else {
        LOGGER.debug("onPlantSpeciesIdChange(): NOT explicitSave");
        ITrug trug = TrugServer.getTrugServer().getTrug();
        try {
          baseItem = trug.getProductBuilder(baseItem)
          .plantSpecies(null)
          .save();
        } catch (GNDBException ex) {
          throw new GNDBRuntimeException(ex);
        }
      }
    } // Note else leaves bean in place until save...
    
    // and set display name from the species
    if (newBean == null) {
      setName("");
    } else {
      setName(newBean.getCommonName());
    }
    
    LOGGER.traceExit(entryMsg);
  }
  
  // parent PlantVariety, if present.
  public boolean hasPlantVariety() {
    return hasPlantVarietyProperty().getValue();
  }
  
  public ReadOnlyBooleanProperty hasPlantVarietyProperty() {
    return hasParentPlantVarietyProperty.getReadOnlyProperty();
  }

  // may be null
  public PlantVarietyBean getPlantVariety() {
    return plantVarietyProperty().getValue();
  }
  
  public void setPlantVariety(PlantVarietyBean parentIdBean) {
    plantVarietyProperty().setValue(parentIdBean);
  }
  
  public void setPlantVariety(IPlantVariety variety) {
    plantVarietyProperty()
        .setValue(new PlantVarietyBean(variety));
  }
  
  public ObjectProperty<PlantVarietyBean> plantVarietyProperty() {
    return parentPlantVarietyProperty;
  }
  
  /**
   * Follows the same steps as onPlantSpeciesIdChange for the variety. The difference is that it
   * fills the first name detail from the variety's common name instead of the name, leaving the
   * name derived from the species untouched.
   */
  private void onPlantVarietyIdChange(
      ObservableValue<? extends PlantVarietyBean> value, 
      PlantVarietyBean oldBean, 
      PlantVarietyBean newBean) {
    
    EntryMessage entryMsg = LOGGER.traceEntry("onPlantVarietyIdChange(): "
        + "old={}, new={}", oldBean, newBean);
    
    if (newBean != null && newBean.sameAs(oldBean)) {
      LOGGER.debug("onPlantVarietyIdChange(): nval is sameAs old");
      return;
    }
    
    hasParentPlantVarietyProperty.set(newBean != null);
    if (newBean != null && !newBean.isNew()) {
      // add/change
      if (explicitSave) {
        LOGGER.debug("onPlantVarietyIdChange(): explicitSave");
        explicitBuilder.plantVariety(newBean.get().get());
      } else {
        LOGGER.debug("onPlantVarietyIdChange(): NOT explicitSave");
        ITrug trug = TrugServer.getTrugServer().getTrug();
        try {
          baseItem = trug.getProductBuilder(baseItem)
          .plantVariety(newBean.get().get())
          .save();
        } catch (GNDBException ex) {
          throw new GNDBRuntimeException(ex);
        }
      }
    } else if (newBean == null) {
      // null
      if (explicitSave) {
        explicitBuilder.plantVariety(null);
      } else {
        LOGGER.debug("onPlantVarietyIdChange(): NOT explicitSave");
        ITrug trug = TrugServer.getTrugServer().getTrug();
        try {
          baseItem = trug.getProductBuilder(baseItem)
          .plantVariety(null)
          .save();
        } catch (GNDBException ex) {
          throw new GNDBRuntimeException(ex);
        }
      }
    } // Note else leaves bean in place until save...
    
    // and set the first name detail from the variety
    if (newBean == null) {
      setNameDetail_1("");
    } else {
      setNameDetail_1(newBean.getCommonName());
    }

    LOGGER.traceExit(entryMsg);
  }
  
  // parent ProductBrand, if present.
  public boolean hasProductBrand() {
    return hasProductBrandProperty().getValue();
  }
  
  public ReadOnlyBooleanProperty hasProductBrandProperty() {
    return hasParentProductBrandProperty.getReadOnlyProperty();
  }

  // may be null
  public ProductBrandBean getProductBrand() {
    return productBrandProperty().getValue();
  }
  
  public void setProductBrand(ProductBrandBean parentIdBean) {
    productBrandProperty().setValue(parentIdBean);
  }
  
  public void setProductBrand(IProductBrand brand) {
    productBrandProperty()
        .setValue(new ProductBrandBean(brand));
  }
  
  public ObjectProperty<ProductBrandBean> productBrandProperty() {
    return parentProductBrandProperty;
  }
  
  /**
   * Handles null and unstored brands in the same way as the species listener. Afterwards it clears
   * the name and both details instead of deriving any; each clear that changes a field runs that
   * field's listener and its save path.
   */
  private void onProductBrandIdChange(
      ObservableValue<? extends ProductBrandBean> value, 
      ProductBrandBean oldBean, 
      ProductBrandBean newBean) {
    
    EntryMessage entryMsg = LOGGER.traceEntry("onProductBrandIdChange(): "
        + "old={}, new={}", oldBean, newBean);
    
    if (newBean != null && newBean.sameAs(oldBean)) {
      LOGGER.debug("onProductBrandIdChange(): nval is sameAs old");
      return;
    }
    
    hasParentProductBrandProperty.set(newBean != null);
    if (newBean != null && !newBean.isNew()) {
      // add/change
      if (explicitSave) {
        LOGGER.debug("onProductBrandIdChange(): explicitSave");
        explicitBuilder.productBrand(newBean.get().get());
      } else {
        LOGGER.debug("onProductBrandIdChange(): NOT explicitSave");
        ITrug trug = TrugServer.getTrugServer().getTrug();
        try {
          baseItem = trug.getProductBuilder(baseItem)
          .productBrand(newBean.get().get())
          .save();
        } catch (GNDBException ex) {
          throw new GNDBRuntimeException(ex);
        }
      }
    } else if (newBean == null) {
      // null
      if (explicitSave) {
        explicitBuilder.productBrand(null);
      } else {
        LOGGER.debug("onProductBrandIdChange(): NOT explicitSave");
        ITrug trug = TrugServer.getTrugServer().getTrug();
        try {
          baseItem = trug.getProductBuilder(baseItem)
          .productBrand(null)
          .save();
        } catch (GNDBException ex) {
          throw new GNDBRuntimeException(ex);
        }
      }
    } // Note else leaves bean in place until save...
    
    // wipe out any non-compliant values
    setName("");
    setNameDetail_1("");
    setNameDetail_2("");

    LOGGER.traceExit(entryMsg);
  }
  
  /*
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
   * new data properties/methods/listeners
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
   */
  
  // name.
  public String getName() {
    return nameProperty.get();
  }
  
  public void setName(String name) {
    nameProperty.set(name);
  }
  
  public StringProperty nameProperty() {
    return nameProperty;
  }

  /**
   * There is no sameAs guard here, because a string property only fires when its value changes by
   * equals. Each distinct value is sent either to explicitBuilder or to its own immediate save.
   */
  private void onNameChange(
      ObservableValue<? extends String> value, 
      String oldName, 
      String newName) {
    
    EntryMessage entryMsg = LOGGER.traceEntry("onNameChange(): "
        + "old={}, new={}", oldName, newName);
    
    if (explicitSave) {
      LOGGER.debug("onNameChange(): explicitSave");
      explicitBuilder.name(newName);
    } else {
      LOGGER.debug("onNameChange(): NOT explicitSave");
      ITrug trug = TrugServer.getTrugServer().getTrug();
      try {
        // The builder is made from the current baseItem each time, and the saved result replaces
        // it, so the next edit builds on the latest record.
        baseItem = trug.getProductBuilder(baseItem)
            .name(newName)
            .save();
      } catch (GNDBException ex) {
        throw new GNDBRuntimeException(ex);
      }
    }
    
    LOGGER.traceExit(entryMsg);
  }

  public String getNameDetail_1() {
    return nameDetail_1Property.get();
  }
  
  public void setNameDetail_1(String detail) {
    nameDetail_1Property.set(detail);
  }
  
  public StringProperty nameDetail_1Property() {
    return nameDetail_1Property;
  }

  /**
   * setValues turns an absent first detail into an empty string, and an empty string is what this
   * listener passes back to the builder.
   */
  private void onNameDetail_1Change(
      ObservableValue<? extends String> value, 
      String oldDetail, 
      String newDetail) {
    
    EntryMessage entryMsg = LOGGER.traceEntry("onNameDetail_1Change(): "
        + "old={}, new={}", oldDetail, newDetail);
    
    if (explicitSave) {
      LOGGER.debug("onNameDetail_1Change(): explicitSave");
      explicitBuilder.nameDetail_1(newDetail);
    } else {
      LOGGER.debug("onNameDetail_1Change(): NOT explicitSave");
      ITrug trug = TrugServer.getTrugServer().getTrug();
      try {
        baseItem = trug.getProductBuilder(baseItem)
            .nameDetail_1(newDetail)
            .save();
      } catch (GNDBException ex) {
        throw new GNDBRuntimeException(ex);
      }
    }
    
    LOGGER.traceExit(entryMsg);
  }

  public String getNameDetail_2() {
    return nameDetail_2Property.get();
  }
  
  public void setNameDetail_2(String detail) {
    nameDetail_2Property.set(detail);
  }
  
  public StringProperty nameDetail_2Property() {
    return nameDetail_2Property;
  }

  /**
   * Follows the same pattern for the second detail. Among the lister queries in this class, only
   * the duplicate search in save() reads this detail.
   */
  private void onNameDetail_2Change(
      ObservableValue<? extends String> value, 
      String oldDetail, 
      String newDetail) {
    
    EntryMessage entryMsg = LOGGER.traceEntry("onNameDetail_2Change(): "
        + "old={}, new={}", oldDetail, newDetail);
    
    if (explicitSave) {
      LOGGER.debug("onNameDetail_2Change(): explicitSave");
      explicitBuilder.nameDetail_2(newDetail);
    } else {
      LOGGER.debug("onNameDetail_2Change(): NOT explicitSave");
      ITrug trug = TrugServer.getTrugServer().getTrug();
      try {
        baseItem = trug.getProductBuilder(baseItem)
            .nameDetail_2(newDetail)
            .save();
      } catch (GNDBException ex) {
        throw new GNDBRuntimeException(ex);
      }
    }
    
    LOGGER.traceExit(entryMsg);
  }

  // description.
  public String getDescription() {
    return descriptionProperty.get();
  }
  
  public void setDescription(String description) {
    descriptionProperty.set(description);
  }
  
  public StringProperty descriptionProperty() {
    return descriptionProperty;
  }

  private void onDescriptionChange(
      ObservableValue<? extends String> value, 
      String oldDescription, 
      String newDescription) {
    
    EntryMessage entryMsg = LOGGER.traceEntry("onDescriptionChange(): "
        + "old={}, new={}", oldDescription, newDescription);
    
    if (explicitSave) {
      LOGGER.debug("onDescriptionChange(): explicitSave");
      explicitBuilder.description(newDescription);
    } else {
      LOGGER.debug("onDescriptionChange(): NOT explicitSave");
      ITrug trug = TrugServer.getTrugServer().getTrug();
      try {
        baseItem = trug.getProductBuilder(baseItem)
            .description(newDescription)
            .save();
      } catch (GNDBException ex) {
        throw new GNDBRuntimeException(ex);
      }
    }
    
    LOGGER.traceExit(entryMsg);
  }

  // last updated time.
  public LocalDateTime getLastUpdated() {
    return lastUpdatedProperty.get();
  }
  
  /**
   * Read-only to callers; only setDefaults and setValues change it.
   */
  public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {
    return lastUpdatedProperty.getReadOnlyProperty();
  }

  // created time.
  public LocalDateTime getCreated() {
    return createdProperty.get();
  }
  
  public ReadOnlyObjectProperty<LocalDateTime> createdProperty() {
    return createdProperty.getReadOnlyProperty();
  }
  
  /*
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
   * new child bean properties/methods/listeners (if any)
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
   */
  
  // child listener handlers - cascaded from underlying Trug POJO as
  // applicable.
  
  // a child purchase item
  
  // get all...
  public ObservableList<PurchaseItemBean> getPurchaseItem()
      throws GNDBException {
    EntryMessage entryMsg = LOGGER.traceEntry("getPurchaseItem()");
    
    // Fetched on the first call and then cached. After that, baseItemPurchaseItemChanged keeps the
    // list current instead of refetching it, so a caller holding the returned list sees additions
    // and removals.
    if (childrenPurchaseItem == null) {
      childrenPurchaseItem = FXCollections.observableArrayList();
      for (IPurchaseItem child : TrugServer.getTrugServer().getTrug()
          .getPurchaseItemLister()
          .product(baseItem)
          .fetch()) {
        childrenPurchaseItem.add(new PurchaseItemBean(child));
      }
    }
    LOGGER.traceExit(entryMsg);
    return childrenPurchaseItem;
  }
  
  // a child retailer has product
  
  // get all...
  public ObservableList<RetailerHasProductBean> getRetailerHasProduct() throws GNDBException {
    EntryMessage entryMsg = LOGGER.traceEntry("getRetailerHasProduct()");
    
    // Uses the same lazy fetch and cascade as the purchase items, here for the retailer links,
    // kept current by baseItemRetailerHasProductChanged.
    if (childrenRetailerHasProduct == null) {
      childrenRetailerHasProduct = FXCollections.observableArrayList();
      for (IRetailerHasProduct child : TrugServer.getTrugServer().getTrug()
          .getRetailerHasProductLister()
          .product(baseItem)
          .fetch()) {
        childrenRetailerHasProduct.add(new RetailerHasProductBean(child));
      }
    }
    LOGGER.traceExit(entryMsg);
    return childrenRetailerHasProduct;
  }

  // a child shopping list
  
  // get all...
  public ObservableList<ShoppingListBean> getShoppingList() throws GNDBException {
    EntryMessage entryMsg = LOGGER.traceEntry("getShoppingList()");
    
    // Uses the same lazy fetch and cascade again, with baseItemShoppingListChanged adding and
    // removing entries once the list exists.
    if (childrenShoppingList == null) {
      childrenShoppingList = FXCollections.observableArrayList();
      for (IShoppingList child : TrugServer.getTrugServer().getTrug()
          .getShoppingListLister()
          .product(baseItem)
          .fetch()) {
        childrenShoppingList.add(new ShoppingListBean(child));
      }
    }
    LOGGER.traceExit(entryMsg);
    return childrenShoppingList;
  }
  
  /*
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
   * comment handling...
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
   */
  
  // get them all... if this bean already exists in the DB
  // if new, there are never any
  @Override
  public ObservableList<CommentBean> getComments() {
    EntryMessage entryMsg = LOGGER.traceEntry("getComments()");
    // Delegates to the handler, which setValues rebuilds after each immediate comment save, so the
    // list reflects the stored comments at that point.
    return LOGGER.traceExit(entryMsg, beanCommentHandler.getComments());
  }
  
  // get the current (new) comment text property
  @Override
  public ReadOnlyStringProperty commentTextProperty() {
    // Copies the handler's current text into this bean's own wrapper on every call. Because the
    // wrapper is not bound, a caller holding it sees newer text only after calling this again.
    commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
    return commentTextProperty;
  }
  
  // add a new comment to the new comment buffer property
  @Override
  public void addComment(String text) throws GNDBException {
    EntryMessage entryMsg = LOGGER.traceEntry("addComment({})", text);
    if (text == null || text.isBlank()) {
      // don't touch anything as nothing to do...
      return;
    }
    
    // The handler buffers the comment first. In immediate mode it is then saved through a new
    // builder, and setValues replaces the handler, dropping the buffer. In explicit mode the
    // comment waits for saveComments().
    beanCommentHandler.addComment(text);
    if (explicitSave) {
      // handled by save...
      LOGGER.debug("addComment(): explicitSave");
    } else {
      LOGGER.debug("addComment(): NOT explicitSave");
      baseItem = TrugServer.getTrugServer().getTrug()
          .getProductBuilder(baseItem)
          .addComment(text)
          .save();
      // rebuild for new comment...
      setValues();
    }
    
    LOGGER.traceExit(entryMsg);
  }
  
  // add a new comment to a bean
  @Override
  public void addComment(CommentBean bean) throws GNDBException {
    EntryMessage entryMsg = LOGGER.traceEntry("addComment(comment bean): "
            + "comment: {}, text : {}", 
            () -> bean,
            () -> (bean == null) ? "null" : bean.getComment());
    
    if (bean == null) {
      // don't touch anything as nothing to do...
      return;
    }
    
    // Comments are matched to a bean by parent type, and a comment belonging to another kind of
    // entry is ignored without error.
    if (bean.getParentType() != getType()) {
      // this comment is not compatible with this bean
      return;
    }
    
    if (bean.getComment() == null || bean.getComment().isBlank()) {
      // don't touch anything as nothing to do...
      return;
    }
    
    beanCommentHandler.addComment(bean);
    if (explicitSave) {
      // handled by save...
      LOGGER.debug("addComment(): explicitSave");
    } else {
      LOGGER.debug("addComment(): NOT explicitSave");
      baseItem = TrugServer.getTrugServer().getTrug()
          .getProductBuilder(baseItem)
          .addComment(bean.getComment())
          .save();
      // rebuild for new comment...
      setValues();
    }
    
    LOGGER.debug("addComment(comment bean): commentTextProperty: {}", () -> commentTextProperty().get());
    LOGGER.traceExit(entryMsg);
  }
  
  // change a comment's text directly from the grid
  @Override
  public void changeCommentText(CommentBean bean, String text)
      throws GNDBException {
    EntryMessage entryMsg = LOGGER.traceEntry("changeCommentText(): "
        + "comment={}, text={}", bean, text);
    if (text == null || text.isBlank()) {
      // don't touch anything as nothing to do...
      return;
    }
    if (bean == null) {
      // no comment selected in grid
      // so interpret text as new
      // just pass it through to add new comment
      addComment(text);
      return;
    }
    
    if (bean.getParentType() != getType()) {
      // this comment is not compatible with this bean
      return;
    }
    
    beanCommentHandler.changeCommentText(bean, text);
    if (explicitSave) {
      // handled by save...
      LOGGER.debug("changeCommentText(): explicitSave");
    } else {
      LOGGER.debug("changeCommentText(): NOT explicitSave");
      // The comment's own record is unwrapped from the bean, so in immediate mode only a stored
      // comment can have its text changed.
      baseItem = TrugServer.getTrugServer().getTrug()
          .getProductBuilder(baseItem)
          .changeComment(bean.get().get(), text)
          .save();
      // rebuild for new comment...
      setValues();
    }
    LOGGER.traceExit(entryMsg);
  }
  
  // change a comment's date directly from the grid
  @Override
  public void changeCommentDate(CommentBean bean, LocalDate date)
      throws GNDBException {
    EntryMessage entryMsg = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", 
        bean, date);
    if (date == null) {
      // don't touch anything as nothing to do...
      return;
    }
    
    if (bean == null) {
      // no comment selected in grid
      // do nothing as cannot assign a date to the new comment
      // because text is required.
      return;
    }
    
    if (bean.getParentType() != getType()) {
      // this comment is not compatible with this bean
      return;
    }
    
    beanCommentHandler.changeCommentDate(bean, date);
    if (explicitSave) {
      // handled by save...
      LOGGER.debug("changeCommentDate(): explicitSave");
    } else {
      LOGGER.debug("changeCommentDate(): NOT explicitSave");
      baseItem = TrugServer.getTrugServer().getTrug()
          .getProductBuilder(baseItem)
          .changeComment(bean.get().get(), date)
          .save();
      // rebuild for new comment...
      setValues();
    }

    LOGGER.traceExit(entryMsg);
  }
  
  // delete a comment (from a grid context menu)
  @Override
  public void deleteComment(CommentBean bean)
      throws GNDBException {
    EntryMessage entryMsg = LOGGER.traceEntry("deleteComment(): comment={}", bean);
    
    if (bean == null) {
      // don't touch anything as nothing to do...
      return;
    }
    
    if (bean.getParentType() != getType()) {
      // this comment is not compatible with this bean
      return;
    }
    
    // In explicit mode the buffered deletion is applied later, when saveComments calls
    // explicitBuilder.deleteComment.
    beanCommentHandler.deleteComment(bean);
    if (explicitSave) {
      // handled by save...
      LOGGER.debug("deleteComment(): explicitSave");
    } else {
      LOGGER.debug("deleteComment(): NOT explicitSave");
      baseItem = TrugServer.getTrugServer().getTrug()
          .getProductBuilder(baseItem)
          .deleteComment(bean.get().get())
          .save();
      // rebuild for new comment...
      setValues();
    }
    LOGGER.traceExit(entryMsg);
  }
  
  /*
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
   * data save and modified tracking property
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
   */
  
  public boolean isSaveRequired() {
    // Reports the mode flag, not the property value. The two differ for a new bean after
    // setSaveRequired(false), which the listener refuses while there is no record.
    return explicitSave;
  }
  
  public void setSaveRequired(boolean saveRequired) {
    // Starting explicit mode takes a builder from the current record. Ending it discards pending
    // changes, except on a new bean, where the listener ignores the request.
    saveRequiredProperty.set(saveRequired);
  }
  
  public BooleanProperty saveRequiredProperty() {
    return saveRequiredProperty;
  }
  
  @Override
  public boolean needSave() {
    // if not active right now at all, then not either...
    if (!explicitSave) {
      // In immediate mode there is nothing pending, because each change was sent to its own save.
      return false;
    }
    
    // otherwise check any active builders for need to save...
    return explicitBuilder.needSave() 
        || beanCommentHandler.needSave();
  }
  
  // check whether all is well and a save is possible.
  // allow for NOT an explicit context...
  public boolean canSave() {
    if (!explicitSave) {
      // Immediate mode reports true because there is no pending builder to check; otherwise the
      // builder decides.
      return true;
    } else {
      return explicitBuilder.canSave();
    }
  }
  
  @Override
  public void save() throws GNDBException {
    // The steps run in this order. Return if not in explicit mode; hand buffered comments to the
    // builder; return if the builder has nothing to save; fail if it cannot save. A new bean then
    // searches for an existing product with the same category, brand and plant or name, and either
    // stores the builder, adopts the single match, or refuses when several match. An existing bean
    // saves the builder and reloads.
    EntryMessage entryMsg = LOGGER.traceEntry("save()");
    if (!explicitSave) {
      return;
    }
    
    // Runs before the needSave check, so buffered comment edits are already in the builder when it
    // is asked.
    saveComments();
    
    if (!explicitBuilder.needSave()) {
      return;
    }
    if (!explicitBuilder.canSave()) {
      // Thrown as an unchecked IllegalStateException rather than GNDBException, so callers must
      // catch it to report missing mandatory values.
      throw new IllegalStateException("ProductBean: cannot save at this time "
          + "- mandatory values not set");
    }
    if (newItem) {
      // check for existing...
      IProductLister productLister = TrugServer.getTrugServer()
          .getTrug().getProductLister();
      // The category bean must hold a record here, because its value is unwrapped without a check.
      productLister.productCategory(getProductCategory().get().get());
      if (getProductBrand() != null 
          && getProductBrand().get().isPresent()) {
        productLister.productBrand(getProductBrand().get().get());
      } else {
        // With no brand on the bean, only unbranded products count as duplicates.
        productLister.productBrandRequireNull(true);
      }
      // In a plant-like category a variety alone identifies the plant. Without a variety a species
      // is required, and the match is limited to that species with no variety. For example, a
      // species with no variety matches only that species' plain product, never one of its variety
      // products.
      if (getProductCategory().isPlantLike()) {
        if (getPlantVariety() != null 
            && getPlantVariety().get().isPresent()) {
          productLister.plantVariety(getPlantVariety().get().get());
        } else if (getPlantSpecies() == null 
            || !getPlantSpecies().get().isPresent()) {
          LOGGER.debug("save(): plantLike but no plant species!");
          // no name to match and no existing plant...
          throw new IllegalStateException("ProductBean: cannot save at this time "
              + "- plant like product needs a plant!");
        } else {
          productLister.plantSpecies(getPlantSpecies().get().get());
          if (getPlantVariety() == null
              || getPlantVariety().get().isEmpty()) {
            // no variety required.
            productLister.plantVarietyRequireNull(true);
          }
        }
      } else {
        // not plant like.
        if (getName() == null || getName().isEmpty()) {
          // A product outside plant-like categories is identified by its name and both details, so
          // a name is mandatory.
          LOGGER.debug("save(): not plantLike but no name!");
          // product needs name.
          throw new IllegalStateException("ProductBean: cannot save at this time "
              + "- not plant like product needs a name!");
        }
        // products with name, detail1 and detail2 must match...
        productLister.name(getName(), getNameDetail_1(), getNameDetail_2());
      }
      // No match creates a new record. More than one match is refused, because there is no way to
      // choose between them. Exactly one match is adopted instead of creating a duplicate, and
      // setValues then replaces the bean's edited values with the stored ones.
      List<IProduct> found = productLister.fetch();
      LOGGER.debug("save(): candidate products: {}", found);
      if (found.isEmpty()) {
        // create and save it as new...
        LOGGER.debug("save(): saving new product");
        baseItem = explicitBuilder.save();
        // Base listeners can only be attached once a record exists; addBaseListeners returns
        // without acting when baseItem is null.
        declareBaseListeners();
        addBaseListeners();
      } else if (found.size() != 1) {
        // more than one found already!
        LOGGER.debug("save(): new item: matches many existing products");
        throw new IllegalStateException("ProductBean: cannot save at this time "
            + "- new item but matches many existing products!");
      } else {
        LOGGER.debug("save(): matched single product");
        if (newItem) {
          // use the matching product already present in the database
          // instead of creating a duplicate
          baseItem = found.get(0);
          // setValues begins by setting saveRequiredProperty false. When the property was still
          // true, that ends explicit mode and drops the builder, now that baseItem is set.
          setValues();
          declareBaseListeners();
          addBaseListeners();
        } else {
          baseItem.flagReplaced(found.get(0));
        }
      }
      // Reached only after one of the two branches that do not throw, so the bean now counts as
      // stored.
      newItem = false;
      if (isNewProperty != null) {
        isNewProperty.set(false);
      }
      saveRequiredProperty.set(false);
      if (explicitSave) { // saveRequired was already false, so no change fired above
        explicitSave = false;
        explicitBuilder = null;
      }
      
    } else {
      // existing item - save the changes
      baseItem = explicitBuilder.save();
      LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", baseItem.getComments());
      // When saveRequiredProperty is true, as it is in explicit mode for a stored record,
      // setValues turns it off and ends explicit mode; the set(false) that follows then changes
      // nothing.
      setValues();
      saveRequiredProperty.set(false);
      LOGGER.traceExit(entryMsg);
    }
  }
  
  /**
   * Each of the four callbacks turns one kind of buffered comment edit into a call on
   * explicitBuilder: new text, changed text, changed date or deletion. Changed and deleted
   * comments are unwrapped from their beans, so they must refer to stored comments.
   */
  private void saveComments() {
    LOGGER.traceEntry("saveComments()");
    beanCommentHandler.saveComments(
        bean -> explicitBuilder.addComment(bean.getComment()),
        bean -> explicitBuilder.changeComment(bean.get().get(), bean.getComment()),
        bean -> explicitBuilder.changeComment(bean.get().get(), bean.getDate()),
        bean -> explicitBuilder.deleteComment(bean.get().get()));
  }
  
  // delete this bean.
  @Override
  public void delete() throws GNDBException {
    LOGGER.traceEntry("delete()");
    // A new bean has no record to delete. In explicit mode the delete goes through the pending
    // builder, and turning saveRequired off afterwards ends explicit mode, so a later save()
    // returns at once. Otherwise a new builder deletes the current record.
    if (newItem) {
      // nothing to do to cancel on new item
      return;
    }
    if (explicitSave) {
      explicitBuilder.delete();
      // avoid any further save...
      saveRequiredProperty.set(false);
    } else {
      TrugServer.getTrugServer().getTrug().getProductBuilder(baseItem)
          .delete();
    }
  }
  
  /**
   * Only an existing bean in explicit mode has anything to undo. Turning saveRequired off drops
   * explicitBuilder together with its pending changes, and the stored values are then reloaded.
   */
  public void cancelEdit() {
    if (!explicitSave) {
      // nothing to do as no explicit builder 
      // in progress
      return;
    }
    // A new bean keeps its builder and its values, because there is no stored record to reload.
    if (newItem) {
      // nothing to do to cancel on new item
      return;
    }
    saveRequiredProperty.set(false);
    // Reloading from baseItem puts back the stored values; the listeners are detached meanwhile,
    // so nothing is written to the database.
    removeListeners();
    setValues();
    addListeners();
  }
  
  /**
   * Resets every property and child cache for a bean without a record; the constructor and the
   * deletion handler call it. When called from the deletion handler, baseItem is still the deleted
   * record at this point, because the handler clears it afterwards, and the comment handler below
   * is built from that record.
   */
  private void setDefaults() {
    // set to defaults for a new bean
    saveRequiredProperty.setValue(false);
    // name defaults
    nameProperty.setValue("");
    nameDetail_1Property.setValue("");
    nameDetail_2Property.setValue("");
    descriptionProperty.setValue("");
    lastUpdatedProperty.setValue(LocalDateTime.now());
    createdProperty.setValue(LocalDateTime.now());
    
    // the key is what it is from construction
    // children become no children till needed, if ever
    childrenPurchaseItem = null;
    // With the child lists dropped, the next getter fetches afresh. declareBaseListeners recreates
    // the nulled child-change listeners when a record is attached again.
    baseItemPurchaseItemChanged = null;
    childrenRetailerHasProduct = null;
    baseItemRetailerHasProductChanged = null;
    childrenShoppingList = null;
    baseItemShoppingListChanged = null;
    // Only the wrapper changes here; newItem is left as it was, so after a deletion isNew()
    // reports true while newItem stays false.
    isNewProperty.set(true);
    
    // instantiate the beanCommentHandler.
    beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
    commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
  }
  
  /**
   * Copies every field of baseItem into the properties and replaces the comment handler, so
   * baseItem must not be null. Absent optional texts become empty strings. For example, a product
   * with no description shows "", and setting the description to "" afterwards fires no change.
   */
  private void setValues() {
    // set the value of all bean properties
    saveRequiredProperty.setValue(false);
    // the explicitBuilder is also already set to null...
    parentProductCategoryProperty.setValue(
        new ProductCategoryBean(baseItem.getProductCategory()));
    // Each flag is set before its value, so anything listening to the parent property already sees
    // the matching flag.
    if (baseItem.getPlantSpecies().isPresent()) {
      hasParentPlantSpeciesProperty.set(true); // first!
      parentPlantSpeciesProperty.setValue(
          new PlantSpeciesBean(baseItem.getPlantSpecies().get()));
    } else {
      hasParentPlantSpeciesProperty.set(false); // first!
      parentPlantSpeciesProperty.setValue(null);
    }
    if (baseItem.getPlantVariety().isPresent()) {
      hasParentPlantVarietyProperty.set(true); // first!
      parentPlantVarietyProperty.setValue(
          new PlantVarietyBean(baseItem.getPlantVariety().get()));
    } else {
      hasParentPlantVarietyProperty.set(false); // first!
      parentPlantVarietyProperty.setValue(null);
    }
    if (baseItem.getProductBrand().isPresent()) {
      hasParentProductBrandProperty.set(true); // first!
      parentProductBrandProperty.setValue(
          new ProductBrandBean(baseItem.getProductBrand().get()));
    } else {
      hasParentProductBrandProperty.set(false); // first!
      parentProductBrandProperty.setValue(null);
    }
    nameProperty.setValue(baseItem.getName());
    nameDetail_1Property.setValue(baseItem.getNameDetail_1().orElse(""));
    nameDetail_2Property.setValue(baseItem.getNameDetail_2().orElse(""));
    descriptionProperty.setValue(baseItem.getDescription().orElse(""));
    lastUpdatedProperty.setValue(baseItem.getLastUpdated());
    createdProperty.setValue(baseItem.getCreated());
    // Key and new-state are refreshed here as well, so a bean adopted from a matching record in
    // save() takes that record's identity.
    itemKey = baseItem.getKey();
    newItem = false;
    isNewProperty.set(false);

    // set up the beanCommentHandler.
    // - there are no unsaved comments. The builders are now deactivated...
    LOGGER.debug("setvalues(): about to change BeanCommentHandler");
    // Building a new handler drops any comment edits still buffered in the previous one.
    beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
    commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
  }
  
  /*
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
   * listener registration private methods
   * note that set/remove defaults must handle children values as well!
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
   */
  
  // these listeners respond to value changes made to the GUI shadow bean
  // properties.
  private void addListeners() {
    // JavaFX calls a listener once for each time it was added, so every addListeners call must
    // follow the first setup or a removeListeners call.
    parentProductCategoryProperty.addListener(productCategoryIdListener);
    parentPlantSpeciesProperty.addListener(plantSpeciesIdListener);
    parentPlantVarietyProperty.addListener(plantVarietyIdListener);
    parentProductBrandProperty.addListener(productBrandIdListener);
    nameProperty.addListener(nameListener);
    nameDetail_1Property.addListener(nameDetail_1Listener);
    nameDetail_2Property.addListener(nameDetail_2Listener);
    descriptionProperty.addListener(descriptionListener);
  }
  
  private void removeListeners() {
    // Uses the same stored listener instances that addListeners attached, which is what lets each
    // removal find its listener.
    parentProductCategoryProperty.removeListener(productCategoryIdListener);
    parentPlantSpeciesProperty.removeListener(plantSpeciesIdListener);
    parentPlantVarietyProperty.removeListener(plantVarietyIdListener);
    parentProductBrandProperty.removeListener(productBrandIdListener);
    nameProperty.removeListener(nameListener);
    nameDetail_1Property.removeListener(nameDetail_1Listener);
    nameDetail_2Property.removeListener(nameDetail_2Listener);
    descriptionProperty.removeListener(descriptionListener);
  }
  
  // define all listeners on the base bean (Trug POJO) to follow its 
  // deletion and/or replacement.
  private void declareBaseListeners() {
    // On deletion the bean detaches from both its properties and the record, resets itself to
    // defaults and drops baseItem. newItem and itemKey keep their old values.
    baseItemDeleted = (PropertyChangeEvent event) -> {
      // remove all listeners from the deleted baseItem
      removeListeners();
      removeBaseListeners();
      setDefaults();
      // don't touch isNew, keys etc
      baseItem = null;
    };
    baseItemReplaced = (PropertyChangeEvent event) -> {
      // A replacement with no new value is ignored. Otherwise the listeners move from the old
      // record to the new one and the properties are reloaded. declareBaseListeners is not run
      // again, so the same listener instances are reused.
      if (event.getNewValue() != null) {
        // ignore the old value, just switch over...
        // remove all listeners from the dead baseItem
        removeBaseListeners();
        baseItem = (IProduct) event.getNewValue();
        // The bean-property listeners are detached while setValues() runs, so reloading the
        // fields writes nothing back to the new record.
        removeListeners();
        setValues();
        addListeners();
        addBaseListeners();
      }
    };
    
    // cascade changes into existing children lists, if present...
    baseItemPurchaseItemChanged = (PropertyChangeEvent event) -> {
      // ignore if not yet fetched...
      if (childrenPurchaseItem == null) {
        return;
      }
      // An event with a new value is an added child and is appended to the list. An event with
      // only an old value is a removed child; every bean whose record has that key, or that holds
      // no record, is taken out.
      if (event.getNewValue() != null) {
        if (!(event.getNewValue() instanceof IPurchaseItem)) {
          throw new IllegalArgumentException(
              "baseItemPurchaseItemChanged: newVal wrong type");
        }
        // assume genuinely new, not a replacement!
        childrenPurchaseItem.add(
            new PurchaseItemBean((IPurchaseItem)event.getNewValue()));
      } else if (event.getOldValue() != null) {
        if (!(event.getOldValue() instanceof IPurchaseItem)) {
          throw new IllegalArgumentException(
              "baseItemPurchaseItemChanged: oldVal wrong type");
        }
        childrenPurchaseItem.removeIf((PurchaseItemBean t) -> {
          return t.getValue().isEmpty()
              || t.getValue().get().getKey().equals(
                  ((IPurchaseItem)event.getOldValue()).getKey());
        });
      }
    };
    baseItemRetailerHasProductChanged = (PropertyChangeEvent event) -> {
      // ignore if not yet fetched...
      if (childrenRetailerHasProduct == null) {
        return;
      }
      // Applies the same add and remove rules as the purchase items, for retailer links.
      if (event.getNewValue() != null) {
        if (!(event.getNewValue() instanceof IRetailerHasProduct)) {
          throw new IllegalArgumentException(
              "baseItemRetailerHasProductChanged: newVal wrong type");
        }
        // assume genuinely new, not a replacement!
        childrenRetailerHasProduct.add(
            new RetailerHasProductBean((IRetailerHasProduct)event.getNewValue()));
      } else if (event.getOldValue() != null) {
        if (!(event.getOldValue() instanceof IRetailerHasProduct)) {
          throw new IllegalArgumentException(
              "baseItemRetailerHasProductChanged: oldVal wrong type");
        }
        childrenRetailerHasProduct.removeIf((RetailerHasProductBean t) -> {
          return t.getValue().isEmpty()
              || t.getValue().get().getKey().equals(
                  ((IRetailerHasProduct)event.getOldValue()).getKey());
        });
      }
    };
    baseItemShoppingListChanged = (PropertyChangeEvent event) -> {
      // ignore if not yet fetched...
      if (childrenShoppingList == null) {
        return;
      }
      // Applies the same add and remove rules again, for shopping list entries.
      if (event.getNewValue() != null) {
        if (!(event.getNewValue() instanceof IShoppingList)) {
          throw new IllegalArgumentException(
              "baseItemShoppingListChanged: newVal wrong type");
        }
        // assume genuinely new, not a replacement!
        childrenShoppingList.add(
            new ShoppingListBean((IShoppingList)event.getNewValue()));
      } else if (event.getOldValue() != null) {
        if (!(event.getOldValue() instanceof IShoppingList)) {
          throw new IllegalArgumentException(
              "baseItemShoppingListChanged: oldVal wrong type");
        }
        childrenShoppingList.removeIf((ShoppingListBean t) -> {
          return t.getValue().isEmpty()
              || t.getValue().get().getKey().equals(
                  ((IShoppingList)event.getOldValue()).getKey());
        });
      }
    };
  } // end of declareBaseListeners
  
  private void addBaseListeners() {
    // A new or deleted bean has no record to listen to.
    if (baseItem == null) {
      return;
    }
    // Each handler is registered under one property name, so only events fired with that name
    // reach it.
    baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
    baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
    baseItem.addPropertyChangeListener("PurchaseItem", baseItemPurchaseItemChanged);
    baseItem.addPropertyChangeListener("RetailerHasProduct", baseItemRetailerHasProductChanged);
    baseItem.addPropertyChangeListener("ShoppingList", baseItemShoppingListChanged);
  }
  
  private void removeBaseListeners() {
    // Must run while baseItem still points at the record the listeners were added to, which is why
    // the deletion and replacement handlers call it before changing baseItem.
    if (baseItem == null) {
      return;
    }
    baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
    baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
    baseItem.removePropertyChangeListener("PurchaseItem", baseItemPurchaseItemChanged);
    baseItem.removePropertyChangeListener("RetailerHasProduct", baseItemRetailerHasProductChanged);
    baseItem.removePropertyChangeListener("ShoppingList", baseItemShoppingListChanged);
  }
  
  /*
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
   * other methods....
   * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
   */

  @Override
  public String toString() {
    // Shows the wrapped record, or null for a new or deleted bean.
    return "ProductBean wrapping " + baseItem;
  }

}
