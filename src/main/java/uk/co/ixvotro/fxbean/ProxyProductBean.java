/*
 * Keeps an editable set of JavaFX properties describing a product (category, brand, plant species
 * and variety, name and name detail) and keeps a selected ProductBean in step with them. Loading a
 * bean copies its fields into the properties with the change listeners detached. After loading,
 * each edit runs a listener that adjusts dependent fields and calls resetProduct. resetProduct
 * looks up stored products for the current specification and selects the first one compareProduct
 * accepts; otherwise it creates one unless explicit saving is on, in which case save() does.
 * Selecting or creating sets the product property, whose listener reloads every field from that
 * bean.
 */
package uk.co.ixvotro.fxbean;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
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
import uk.co.ixvotro.spi.IProduct;

/**
 * Package-private; the boolean flag wrappers are written only by this class and handed out as
 * read-only views.
 */
final class ProxyProductBean {
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * The bean whose values were last loaded into the properties; setDefaultValues sets it to
	 * null, which changes how clearing saveRequired behaves.
	 */
	private ProductBean latestProduct;
	
	/**
	 * When true, resetProduct never creates a product and save() does the creating; when false, a
	 * sufficient specification with no stored match is created and saved at once.
	 */
	private boolean explicitSave = false;
	
	
	/**
	 * Its initial value is read from explicitSave, which is already false because field
	 * initializers run in declaration order.
	 */
	private final SimpleBooleanProperty saveRequiredProperty =
		new SimpleBooleanProperty(this, "saveRequired", explicitSave);
	/**
	 * Attached once in the constructor and, unlike the other listeners, never detached during
	 * reloads.
	 */
	private final ChangeListener<Boolean> saveRequiredListener =
		(observable, oldValue, newValue) -> onSaveRequiredChange(observable, oldValue, newValue);
	
	
	private final SimpleObjectProperty<ProductCategoryBean> productCategoryProperty =
		new SimpleObjectProperty<ProductCategoryBean>(this, "productCategory", null);
	private final ChangeListener<ProductCategoryBean> productCategoryListener =
		(observable, oldValue, newValue) -> onProductCategoryChange(observable, oldValue, newValue);
	
	
	/**
	 * Set by the category listener and by loading rather than bound to the category value.
	 */
	private final ReadOnlyBooleanWrapper hasProductCategoryProperty =
		new ReadOnlyBooleanWrapper(this, "hasProductCategory", false);
	
	
	private final SimpleObjectProperty<ProductBrandBean> productBrandProperty =
		new SimpleObjectProperty<ProductBrandBean>(this, "productBrand", null);
	private final ChangeListener<ProductBrandBean> productBrandListener =
		(observable, oldValue, newValue) -> onProductBrandChange(observable, oldValue, newValue);
	
	
	private final ReadOnlyBooleanWrapper hasProductBrandProperty =
		new ReadOnlyBooleanWrapper(this, "hasProductBrand", false);
	
	
	private final SimpleStringProperty nameProperty =
		new SimpleStringProperty(this, "name", "");
	private final ChangeListener<String> nameListener =
		(observable, oldValue, newValue) -> onNameChange(observable, oldValue, newValue);
	
	
	private final SimpleStringProperty nameDetailProperty =
		new SimpleStringProperty(this, "nameDetail", "");
	private final ChangeListener<String> nameDetailListener =
		(observable, oldValue, newValue) -> onNameDetailChange(observable, oldValue, newValue);
	
	
	private final SimpleObjectProperty<PlantSpeciesBean> plantSpeciesProperty =
		new SimpleObjectProperty<PlantSpeciesBean>(this, "plantSpecies", null);
	private final ChangeListener<PlantSpeciesBean> plantSpeciesListener =
			(observable, oldValue, newValue) -> onPlantSpeciesChange(observable, oldValue, newValue);
	
	
	/**
	 * This flag, not the species value, is what isProductSpecSufficient and compareProduct test,
	 * so it has to be set before any step that can run a lookup.
	 */
	private final ReadOnlyBooleanWrapper hasPlantSpeciesProperty =
		new ReadOnlyBooleanWrapper(this, "hasPlantSpecies", false);
	
	
	private final SimpleObjectProperty<PlantVarietyBean> plantVarietyProperty =
		new SimpleObjectProperty<PlantVarietyBean>(this, "plantVariety", null);
	private final ChangeListener<PlantVarietyBean> plantVarietyListener =
		(observable, oldValue, newValue) -> onPlantVarietyChange(observable, oldValue, newValue);
	
	
	private final ReadOnlyBooleanWrapper hasPlantVarietyProperty =
		new ReadOnlyBooleanWrapper(this, "hasPlantVariety", false);
	

	/**
	 * Recomputed only when hasValidProductProperty() is called, so anything observing it sees no
	 * change from later edits until that accessor runs again.
	 */
	private final ReadOnlyBooleanWrapper hasValidProductProperty =
		new ReadOnlyBooleanWrapper(this, "hasValidProductProperty", false);
	
	
	/**
	 * Set true only when resetProduct selects an existing product; cleared when the species is
	 * cleared or defaults are applied, and never touched by createProduct.
	 */
	private final ReadOnlyBooleanWrapper productChangedProperty =
			new ReadOnlyBooleanWrapper(this, "productChangedProperty", false);
		
	
	/**
	 * Setting this property reloads every field from the new bean through onProductChange.
	 */
	private final SimpleObjectProperty<ProductBean> productProperty =
		new SimpleObjectProperty<ProductBean>(this, "productProperty", null);
	private final ChangeListener<ProductBean> productListener =
		(observable, oldValue, newValue) -> onProductChange(observable, oldValue, newValue);
	

	ProxyProductBean() {
		this(null);
	}
	
	/**
	 * A null product is still wrapped in a new ProductBean, so construction always goes through
	 * setGivenValues rather than setDefaults; the edit listeners are attached only at the end of
	 * that load.
	 */
	ProxyProductBean(IProduct product) {
		latestProduct = new ProductBean(product);
		saveRequiredProperty.addListener(saveRequiredListener);
		setValues(latestProduct);
	}
	
	/**
	 * Returns the explicitSave flag, not the property value; the two can differ when the listener
	 * declines to clear the flag.
	 */
	public boolean isSaveRequired() {
		return explicitSave;
	}
	
	public void setSaveRequired(boolean saveRequired) {
		saveRequiredProperty.set(saveRequired);
	}
	
	public BooleanProperty saveRequiredProperty() {
		return saveRequiredProperty;
	}
	
	private void onSaveRequiredChange(
			ObservableValue<? extends Boolean> value, boolean oldValue, boolean newValue) {
		
		LOGGER.traceEntry("onSaveRequiredChange(): old={}, new={}", oldValue, newValue);
		if (newValue == true && ! explicitSave) {
			explicitSave = true;
		}
		// Clearing is ignored while latestProduct is null, as after setDefaultValues, so
		// explicitSave stays true and isSaveRequired keeps returning true although the property
		// now reads false.
		if (newValue == false && explicitSave && latestProduct != null) {
			explicitSave = false;
		}
	}
	

	public boolean hasValidProduct() {
		EntryMessage message = LOGGER.traceEntry("ProxyProductBean: hasValidProduct()");
		// Goes through the property accessor so the flag is recomputed from
		// isProductSpecSufficient before it is read.
		return LOGGER.traceExit(message, hasValidProductProperty().getValue());
	}
	
	public ReadOnlyBooleanProperty hasValidProductProperty() {
		LOGGER.traceEntry("ProxyProductBean: hasValidProductProperty()");
		hasValidProductProperty.set(isProductSpecSufficient());
		return LOGGER.traceExit(hasValidProductProperty.getReadOnlyProperty());
	}

	public boolean hasProductChanged() {
		return productChangedProperty().getValue();
	}
	
	public ReadOnlyBooleanProperty productChangedProperty() {
		return productChangedProperty.getReadOnlyProperty();
	}
	
	public ProductBean getProduct() {
		return productProperty.getValue();
	}
	
	public void setProduct(ProductBean product) {
		LOGGER.traceEntry("ProxyProduct: setProduct(): bean: {}", product);
		productProperty.setValue(product);
	}
	
	public ObjectProperty<ProductBean> productProperty() {
		return productProperty;
	}
	
	private void onProductChange(
			ObservableValue<? extends ProductBean> value, ProductBean oldValue, ProductBean newValue) {
		LOGGER.traceEntry("onProductChange(): old: {}, new: {}", oldValue, newValue);
		// A null product resets all fields to defaults; otherwise the new bean's values replace
		// the current ones without starting further lookups.
		setValues(newValue);
	}
	
	
	public boolean hasProductCategory() {
		return hasProductCategoryProperty().getValue();
	}
	
	public ReadOnlyBooleanProperty hasProductCategoryProperty() {
		return hasProductCategoryProperty.getReadOnlyProperty();
	}
	
	
	public ProductCategoryBean getProductCategory() {
		LOGGER.traceEntry("getProductCategory()");
		return productCategoryProperty.getValue();
	}
	
	public void setProductCategory(ProductCategoryBean productCategory) {
		LOGGER.traceEntry("setProductCategory(): bean: {}", productCategory);
		productCategoryProperty.setValue(productCategory);
	}
	
	public ObjectProperty<ProductCategoryBean> productCategoryProperty() {
		LOGGER.traceEntry("productCategoryProperty()");
		return productCategoryProperty;
	}
	
	private void onProductCategoryChange(
			ObservableValue<? extends ProductCategoryBean> value, 
			ProductCategoryBean oldValue, ProductCategoryBean newValue) {
		
		EntryMessage message = LOGGER.traceEntry("onProductCategoryChange(): old: {}, new: {}", oldValue, newValue);
		
		// Clearing the category blanks every dependent field and flag; the category property
		// itself stays null.
		if (newValue == null) {
			LOGGER.debug("onProductCategoryChange(): nval is null");
			setDefaults();
			return;
		}
		
		// A category that sameAs reports equal to the previous one leaves the rest of the
		// specification alone.
		if (newValue.sameAs(oldValue)) {
			LOGGER.debug("onProductCategoryChange(): nval is sameAs old");
			return;
		}
		
		hasProductCategoryProperty.set(true);
		
		// Moving between two plant-like categories keeps species, variety and name and only reruns
		// the lookup under the new category.
		if (oldValue != null && oldValue.isPlantLike() && newValue.isPlantLike()) {
			try {
				resetProduct();
			} catch (GNDBException e) {
				LOGGER.error("onProductCategoryChange(): db error: {}", e);
			}
			return;
		}
		
		// Entering a plant-like category clears the species, whose listener then clears variety,
		// name and detail (nothing runs if the species was already null); otherwise name and
		// detail are blanked, and the lookups their listeners start stop while the name is blank.
		if (newValue.isPlantLike()) {
			setPlantSpecies(null);
		} else {
			setName("");
			setNameDetail("");
		}
		
		LOGGER.traceExit(message);
	}
	
	public boolean hasProductBrand() {
		return hasProductBrandProperty().getValue();
	}
	
	public ReadOnlyBooleanProperty hasProductBrandProperty() {
		return hasProductBrandProperty.getReadOnlyProperty();
	}
	
	public ProductBrandBean getProductBrand() {
		return productBrandProperty.getValue();
	}
	
	public void setProductBrand(ProductBrandBean productBrand) {
		productBrandProperty.setValue(productBrand);
	}
	
	public ObjectProperty<ProductBrandBean> productBrandProperty() {
		return productBrandProperty;
	}
	private void onProductBrandChange(
			ObservableValue<? extends ProductBrandBean> value, 
			ProductBrandBean oldValue, ProductBrandBean newValue) {
		
		LOGGER.traceEntry("onProductBrandChange(): old={}, new={}", oldValue, newValue);
		
		// A null brand always gets past this check, so removing the brand clears the flag and
		// reruns the lookup without a brand.
		if (newValue != null && newValue.sameAs(oldValue)) {
			LOGGER.debug("onProductBrandChange(): nval is sameAs old");
			return;
		}
		
		hasProductBrandProperty.set(newValue != null);
		try {
			resetProduct();
		} catch (GNDBException e) {
			LOGGER.error("onProductBrandChange(): db error: {}", e);
		}
	}
	
	public boolean hasPlantSpecies() {
		return hasPlantSpeciesProperty().getValue();
	}
	
	public ReadOnlyBooleanProperty hasPlantSpeciesProperty() {
		return hasPlantSpeciesProperty.getReadOnlyProperty();
	}
	
	public PlantSpeciesBean getPlantSpecies() {
		return plantSpeciesProperty.getValue();
	}
	
	public void setPlantSpecies(PlantSpeciesBean plantSpecies) {
		plantSpeciesProperty.setValue(plantSpecies);
	}
	
	public ObjectProperty<PlantSpeciesBean> plantSpeciesProperty() {
		return plantSpeciesProperty;
	}
	
	private void onPlantSpeciesChange(
			ObservableValue<? extends PlantSpeciesBean> value,
			PlantSpeciesBean oldValue, PlantSpeciesBean newValue) {
		
		EntryMessage message = LOGGER.traceEntry("onPlantSpeciesChange(): old: {}, new: {}", oldValue, newValue);
		if (newValue == null) {
			LOGGER.debug("onPlantSpeciesChange(): nval is null");
			// The flag is cleared before the variety, so the lookup run by the variety listener
			// finds the specification insufficient under a plant-like category and does nothing.
			hasPlantSpeciesProperty.set(false);
			setPlantVariety(null);
			LOGGER.debug("onPlantSpeciesChange(): old Name value: {}", nameProperty.get());
			setName("");
			setNameDetail("");
			productChangedProperty.setValue(false);
			return;
		}
		
		if (newValue.sameAs(oldValue)) {
			return;
		}
		
		// Clearing the variety runs its listener, which may already run a lookup with the new
		// species before the name is updated; the name then takes the species' common name, which
		// onNameChange ignores under a plant-like category, and the final lookup below sees the
		// complete state.
		hasPlantSpeciesProperty.set(true);
		setPlantVariety(null);
		setName(newValue.getCommonName());
		setNameDetail("");
		try {
			resetProduct();
		} catch (GNDBException e) {
			LOGGER.error("onPlantSpeciesChange(): db error: {}", e);
		}
		LOGGER.traceExit(message);
	}
	
	public boolean hasPlantVariety() {
		return hasPlantVarietyProperty().getValue();
	}
	
	public ReadOnlyBooleanProperty hasPlantVarietyProperty() {
		return hasPlantVarietyProperty.getReadOnlyProperty();
	}
	
	public PlantVarietyBean getPlantVariety() {
		return plantVarietyProperty.getValue();
	}
	
	public void setPlantVariety(PlantVarietyBean plantVariety) {
		plantVarietyProperty.setValue(plantVariety);
	}
	
	public ObjectProperty<PlantVarietyBean> plantVarietyProperty() {
		return plantVarietyProperty;
	}
	
	private void onPlantVarietyChange(
			ObservableValue<? extends PlantVarietyBean> value,
			PlantVarietyBean oldValue, PlantVarietyBean newValue) {
		
		EntryMessage message = LOGGER.traceEntry("onPlantVarietyChange(): old={}, new={}", oldValue, newValue);
		
		// Removing the variety blanks the detail and reruns the lookup with the species alone.
		if (newValue == null) {
			plantVarietyProperty.setValue(null);
			hasPlantVarietyProperty.set(false);
			setNameDetail("");
			try {
				resetProduct();
			} catch (GNDBException e) {
				LOGGER.error("onPlantVarietyChange(): db error: {}", e);
			}
			return;
		}
		
		if (newValue.sameAs(oldValue)) {
			return;
		}
		
		hasPlantVarietyProperty.set(true);
		// For plant products the detail mirrors the variety's common name; onNameDetailChange
		// ignores the change under a plant-like category, so the explicit lookup below is the one
		// that runs.
		setNameDetail(newValue.getCommonName());
		try {
			resetProduct();
		} catch (GNDBException e) {
			LOGGER.error("onPlantVarietyChange(): db error: {}", e);
		}
		LOGGER.traceExit(message);
	}
	
	public String getName() {
		return nameProperty.get();
	}
	
	public void setName(String name) {
		nameProperty.set(name);
	}
	
	public StringProperty nameProperty() {
		return nameProperty;
	}
	
	private void onNameChange(
			ObservableValue<? extends String> value, String oldValue, String newValue) {
		
		EntryMessage message = LOGGER.traceEntry("onNameChange(): old={}, new={}", oldValue, newValue);
		
		// Under a plant-like category the name is derived from the species, so its changes do not
		// start a lookup.
		if (getProductCategory() != null && getProductCategory().isPlantLike()) {
			return;
		}
		
		// A null name is replaced by "", which re-enters this listener; the nested call and this
		// one both reach resetProduct, and with a blank name under a non-plant category both stop
		// at the sufficiency check.
		if (newValue == null) {
			setName("");
		}
		try {
			resetProduct();
		} catch (GNDBException e) {
			LOGGER.error("onNameChange(): db error: {}", e);
		}
		
		LOGGER.traceExit(message);
	}
	
	public String getNameDetail() {
		return nameDetailProperty.get();
	}

	public void setNameDetail(String nameDetail) {
		nameDetailProperty.set(nameDetail);
	}
	
	public StringProperty nameDetailProperty() {
		return nameDetailProperty;
	}

	private void onNameDetailChange(
			ObservableValue<? extends String> value, String oldValue, String newValue) {

		EntryMessage message = LOGGER.traceEntry("onNameDetailChange(): old={}, new={}", oldValue, newValue);
		
		// As with the name, the detail is driven by the variety for plant products and does not
		// start a lookup there.
		if (getProductCategory() != null && getProductCategory().isPlantLike()) {
			return;
		}
		try {
			resetProduct();
		} catch (GNDBException e) {
			LOGGER.error("onNameDetailChange(): db error: {}", e);
		}
		
		LOGGER.traceExit(message);
	}
	
	
	/**
	 * Does nothing unless explicit saving is on and the specification is sufficient; it then
	 * always creates a new product without searching for a matching one.
	 */
	public void save() throws GNDBException {
		LOGGER.traceEntry("save()");
		if (! explicitSave) {
			return;
		}
		if (! isProductSpecSufficient()) {
			return;
		}
		createProduct();
	}
	
	/**
	 * saveRequiredListener is not in this set, so it stays attached across reloads.
	 */
	private void addListeners() {
		LOGGER.debug("addListeners()");
		productProperty.addListener(productListener);
		productCategoryProperty.addListener(productCategoryListener);
		plantSpeciesProperty.addListener(plantSpeciesListener);
		plantVarietyProperty.addListener(plantVarietyListener);
		productBrandProperty.addListener(productBrandListener);
		nameProperty.addListener(nameListener);
		nameDetailProperty.addListener(nameDetailListener);
	}
	
	private void removeListeners() {
		LOGGER.debug("removeListeners()");
		productProperty.removeListener(productListener);
		productCategoryProperty.removeListener(productCategoryListener);
		plantSpeciesProperty.removeListener(plantSpeciesListener);
		plantVarietyProperty.removeListener(plantVarietyListener);
		productBrandProperty.removeListener(productBrandListener);
		nameProperty.removeListener(nameListener);
		nameDetailProperty.removeListener(nameDetailListener);
	}
	
	private void setValues(ProductBean product) {
		LOGGER.traceEntry("setValues(): bean: {}", product);
		if (product == null) {
			setDefaults();
			return;
		}
		// listeners are detached so that loading the values does not trigger a product lookup
		removeListeners();
		setGivenValues(product);
		addListeners();
	}
	
	/**
	 * The parameter shadows the field and is stored into it last; when called from setValues the
	 * listeners are detached, so the order of the flag and value writes starts no lookup.
	 */
	private void setGivenValues(ProductBean latestProduct) {
		LOGGER.traceEntry("setGivenValues(): bean: {}", latestProduct);
		if (latestProduct == null) {
			setDefaultValues();
			return;
		}
		setProductCategory(latestProduct.getProductCategory());
		// The flag follows whether the category bean's get() result is present, not merely whether
		// the bean is non-null.
		hasProductCategoryProperty.set(latestProduct.getProductCategory().get().isPresent());
		if (latestProduct.hasProductBrand()) {
			setProductBrand(latestProduct.getProductBrand());
			hasProductBrandProperty.set(true);
		} else {
			setProductBrand(null);
			hasProductBrandProperty.set(false);
		}
		// A variety is loaded only alongside a species; without a species both are cleared along
		// with their flags.
		if (latestProduct.hasPlantSpecies()) {
			hasPlantSpeciesProperty.set(true);
			setPlantSpecies(latestProduct.getPlantSpecies());
			if (latestProduct.hasPlantVariety()) {
				hasPlantVarietyProperty.set(true);
				setPlantVariety(latestProduct.getPlantVariety());
			} else {
				hasPlantVarietyProperty.set(false);
				setPlantVariety(null);
			}
		} else {
			hasPlantSpeciesProperty.set(false);
			setPlantSpecies(null);
			hasPlantVarietyProperty.set(false);
			setPlantVariety(null);
		}
		setName(latestProduct.getName());
		setNameDetail(latestProduct.getNameDetail_1());
		this.latestProduct = latestProduct;
	}
	
	/**
	 * Neither setDefaults nor setDefaultValues touches the category or product properties.
	 */
	private void setDefaults() {
		LOGGER.traceEntry("setDefaults()");
		removeListeners();
		setDefaultValues();
		addListeners();
	}
	
	private void setDefaultValues() {
		LOGGER.traceEntry("setDefaultValues()");
		productBrandProperty.setValue(null);
		hasProductBrandProperty.set(false);

		hasProductCategoryProperty.set(false);

		plantSpeciesProperty.setValue(null);
		hasPlantSpeciesProperty.set(false);
		
		plantVarietyProperty.setValue(null);
		hasPlantVarietyProperty.set(false);
		
		nameProperty.set("");
		nameDetailProperty.set("");
		
		productChangedProperty.setValue(false); 
		
		// With latestProduct null, a later clearing of saveRequired leaves explicitSave unchanged.
		latestProduct = null;
	}
	
	/**
	 * Brand never matters here. For example, a non-plant category with name "  " fails, while a
	 * plant-like category whose species flag is true passes even with an empty name.
	 */
	private boolean isProductSpecSufficient() {
		EntryMessage message = LOGGER.traceEntry("isProductSpecSufficient()");
		LOGGER.debug("isProductSpecSufficient(): productCat: {}", productCategoryProperty.getValue());
		if (productCategoryProperty.getValue() == null) { 
			return false;
		}
		if (productCategoryProperty.getValue().isPlantLike()) {
			LOGGER.debug("isProductSpecSufficient(): hasPlantSpecies: {}", hasPlantSpecies());
			if (! hasPlantSpecies()) {
				return false;
			}
		} else {
			if (nameProperty.getValue() == null || nameProperty.getValue().isBlank()) {
				return LOGGER.traceExit(message, false);
			}
		}
		
		return LOGGER.traceExit(message, true);	
	}
	
	
	/**
	 * The lookup is keyed on category, brand, species and variety for plant-like categories, and
	 * on category, brand, name and detail otherwise; getProductCategory() is non-null here because
	 * the sufficiency check passed.
	 */
	private void resetProduct() throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("resetProduct()");
		if (! isProductSpecSufficient()) {
			return;
		}
		LOGGER.debug("resetProduct(): product is OK");
		ObservableList<ProductBean> products = FXCollections.emptyObservableList();
		if (getProductCategory().isPlantLike()) {
			products = ProductBean.fetchAll(
					getProductCategory(), getProductBrand(), getPlantSpecies(), getPlantVariety());
		} else {
			products = ProductBean.fetchAll(
					getProductCategory(), getProductBrand(), getName(), getNameDetail());
		}
		LOGGER.debug("resetProduct(): products: {}", products);
		// With explicit saving off and no candidates, a product is created straight away.
		if (products.isEmpty() && ! explicitSave) {
			createProduct();
			return;
		}
		
		// reuse an existing product matching the current specification, otherwise create one
		// unless saving is explicit
		ProductBean matchingProduct = null;
		for (ProductBean product : products) {
			if (compareProduct(product) ) {
				matchingProduct = product;
				break;
			}
		}
		
		if (matchingProduct != null) {
			// Selecting the match sets productChanged and then the product property, whose
			// listener reloads all fields from the match and makes it latestProduct; if the match
			// is already the current product, no reload happens.
			productChangedProperty.set(true);
			productProperty.setValue(matchingProduct);
			return;
		} else if (! explicitSave) {
			createProduct();
		}
		
		LOGGER.traceExit(message);
	}
	
	/**
	 * Checks the parts of the specification in order; for brand, species and variety, presence on
	 * both sides must agree before the values are compared with sameAs.
	 */
	private boolean compareProduct(ProductBean other) {
		LOGGER.traceEntry("compareProduct(): other: {}", other);
		if (other == null) {
			return false;
		}
		if (! other.getProductCategory().sameAs(getProductCategory())) {
			return false;
		}
		LOGGER.debug("compareProduct(): cats same");
		// XOR is true when exactly one side has a brand: if the other product has one and this
		// proxy does not, true ^ false rejects it.
		if (other.hasProductBrand() ^ hasProductBrand()) {
			return false;
		}
		if (other.hasProductBrand()) {
			if (! other.getProductBrand().sameAs(getProductBrand())) {
				return false;
			}
		}
		LOGGER.debug("compareProduct(): brands same");
		if (other.hasPlantSpecies() ^ hasPlantSpecies()) {
			return false;
		}
		if (other.hasPlantSpecies()) {
			if (! other.getPlantSpecies().sameAs(getPlantSpecies())) {
				return false;
			}
		}
		LOGGER.debug("compareProduct(): plant species same");
		if (other.hasPlantVariety() ^ hasPlantVariety()) {
			return false;
		}
		if (other.hasPlantVariety()) {
			if (! other.getPlantVariety().sameAs(getPlantVariety())) {
				return false;
			}
		}
		LOGGER.debug("compareProduct(): plant varieties same");
		// Names match ignoring case, so "Tomato" and "tomato" agree.
		if (! other.getName().equalsIgnoreCase(getName())) {
			return false;
		}
		LOGGER.debug("compareProduct(): names same");
		// For the detail only null-ness and blankness are compared: both null match, exactly one
		// null does not, and "Large" against "Small" matches because both are non-blank.
		if (other.getNameDetail_1() == null && getNameDetail() == null) {
			return true;
		}
		if (other.getNameDetail_1() == null ^ getNameDetail() == null) {
			return false;
		}
		if (other.getNameDetail_1().isBlank() ^ getNameDetail().isBlank()) {
			return false;
		}
		LOGGER.debug("compareProduct(): details same");
	
		return true;
	}
	
	/**
	 * Plant products take species and variety from the current fields, others take name and
	 * detail. If save throws, the product property is left unchanged and the exception reaches the
	 * caller; the edit listeners catch and log it.
	 */
	private void createProduct() throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("createProduct()");
		ProductBean product = new ProductBean();
		product.setSaveRequired(true);
		product.setProductCategory(getProductCategory());
		product.setProductBrand(getProductBrand());
		if (getProductCategory().isPlantLike()) {
			product.setPlantSpecies(getPlantSpecies());
			product.setPlantVariety(getPlantVariety());
		} else {
			product.setName(getName());
			product.setNameDetail_1(getNameDetail());
		}
		
		product.save();
		
		product.setSaveRequired(false);
		
		// Selecting the saved bean reloads the fields from it through onProductChange and makes it
		// latestProduct.
		productProperty().set(product);

		LOGGER.traceExit(message);
	}

	@Override
	public String toString() {
		// latestProduct is null after defaults even while a product is still selected, so the two
		// parts can differ.
		return "ProxyProductBean wrapping base: " + latestProduct + ", " + "current: " + getProduct();
	}
	
}
