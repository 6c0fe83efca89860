package uk.co.ixvotro.fxbean;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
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
import uk.co.ixvotro.spi.IProductBrand;
import uk.co.ixvotro.spi.IPurchase;
import uk.co.ixvotro.spi.IRetailer;
import uk.co.ixvotro.spi.IRetailerBuilder;
import uk.co.ixvotro.spi.IRetailerHasProduct;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * JavaFX Bean for uk.co.ixvotro.spi.IRetailer.
 *
 */
public final class RetailerBean implements INotebookBean {
    private static final Logger LOGGER = LogManager.getLogger();

    private IRetailer baseItem = null;  // null for new item
    /**
     * This stays 0 until the item is stored; setValues replaces it with the stored key.
     */
    private Integer itemKey = 0;        // will get invalid key if new item not saved
    private boolean newItem = false;

    /**
     * This mirrors saveRequiredProperty and is changed only by the listener set up in the
     * constructor. When false, every property change is written to storage immediately.
     */
    private boolean explicitSave = false;   // if value changed, save immediately or only on explicit save()?
    private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(
            this, "saveRequired", explicitSave);
    /**
     * This is non-null only while explicitSave is true. It collects edits until save() is called.
     */
    private IRetailerBuilder explicitBuilder = null;
    private PropertyChangeListener baseItemDeleted;
    private PropertyChangeListener baseItemReplaced;

    private final SimpleStringProperty nameProperty = new SimpleStringProperty(
            this, "name", "");
    private final ChangeListener<String> nameListener = (value, oldValue, newValue) ->
            onNameChange(value, oldValue, newValue);
    private final ReadOnlyBooleanWrapper duplicateNameProperty = new ReadOnlyBooleanWrapper(
            this, "duplicateName", false);

    private final SimpleStringProperty descriptionProperty = new SimpleStringProperty(
            this, "description", "");
    private final ChangeListener<String> descriptionListener = (value, oldValue, newValue) ->
            onDescriptionChange(value, oldValue, newValue);

    private final SimpleStringProperty addressProperty = new SimpleStringProperty(
            this, "address", "");
    private final ChangeListener<String> addressListener = (value, oldValue, newValue) ->
            onAddressChange(value, oldValue, newValue);

    private final SimpleStringProperty webSiteProperty = new SimpleStringProperty(
            this, "webSite", "");
    private final ChangeListener<String> webSiteListener = (value, oldValue, newValue) ->
            onWebSiteChange(value, oldValue, newValue);

    private final SimpleStringProperty eMailProperty = new SimpleStringProperty(
            this, "eMail", "");
    private final ChangeListener<String> eMailListener = (value, oldValue, newValue) ->
            onEMailChange(value, oldValue, newValue);

    private final SimpleStringProperty phoneProperty = new SimpleStringProperty(
            this, "phone", "");
    private final ChangeListener<String> phoneListener = (value, oldValue, newValue) ->
            onPhoneChange(value, oldValue, newValue);

    private final SimpleStringProperty mobileProperty = new SimpleStringProperty(
            this, "mobile", "");
    private final ChangeListener<String> mobileListener = (value, oldValue, newValue) ->
            onMobileChange(value, oldValue, newValue);

    private final SimpleBooleanProperty ownBrandOnlyProperty = new SimpleBooleanProperty(
            this, "ownBrandOnly", false);
    private final ChangeListener<Boolean> ownBrandOnlyListener = (value, oldValue, newValue) ->
            onOwnBrandOnlyChange(value, oldValue, newValue);

    private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = new ReadOnlyObjectWrapper<>(
            this, "lastUpdated", LocalDateTime.now());

    private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = new ReadOnlyObjectWrapper<>(
            this, "created", LocalDateTime.now());

    private ReadOnlyBooleanWrapper canDeleteProperty = null;
    private final ReadOnlyBooleanWrapper hasAncestorProperty = new ReadOnlyBooleanWrapper(
            this, "hasAncestor", false);
    private final ReadOnlyBooleanWrapper hasDescendantProperty = new ReadOnlyBooleanWrapper(
            this, "hasDescendant", false);
    private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(
            this, "isNew", newItem);

    private BeanCommentHandler<IRetailer> beanCommentHandler;
    // keep the result of commentTextProperty() as a property in its own right
    private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(
            this, "commentText", "");

    // a list that represents the child objects/beans
    private ObservableList<ProductBrandBean> childrenProductBrand = null;
    private PropertyChangeListener baseItemProductBrandChanged;

    // a list that represents the child objects/beans
    private ObservableList<PurchaseBean> childrenPurchase = null;
    private PropertyChangeListener baseItemPurchaseChanged;

    // a list that represents the child objects/beans
    private ObservableList<RetailerHasProductBean> childrenRetailerHasProduct = null;
    private PropertyChangeListener baseItemRetailerHasProductChanged;

    
    /**
     * Creates a RetailerBean with bean defaults, not associated with any IRetailer.
     */
    public RetailerBean() {
        this(null);
    }

    /**
     * Creates a RetailerBean wrapping the given IRetailer. If the given
     * IRetailer is null a default RetailerBean will be created.
     *
     * @param baseItem the base item to wrap, or null to create a default RetailerBean
     */
    public RetailerBean(IRetailer baseItem) {
        // Switches the bean between immediate-save and explicit-save modes. Turning saveRequired
        // on creates a single builder from the current baseItem, so a new bean gets a builder for
        // a new retailer. Turning it off drops that builder only when a stored item exists, so a
        // new bean that has never been saved stays in explicit-save mode.
        ChangeListener<Boolean> listener = (value, oldValue, newValue) -> {
            // The explicitSave check stops a second builder from replacing one that already holds
            // pending edits when saveRequired is set to true again.
            if (newValue && !explicitSave) {
                explicitSave = true;
                explicitBuilder = TrugServer.getTrugServer().getTrug().getRetailerBuilder(this.baseItem);
            }
            // Requiring a non-null baseItem keeps a new bean's builder alive, because without it
            // there would be nothing to save changes through.
            if (!newValue && explicitSave && this.baseItem != null) {
                explicitSave = false;
                explicitBuilder = null;
            }
        };
        this.saveRequiredProperty.addListener(listener);

        // For a new item the listeners are added before setDefaults. The defaults equal the
        // properties' initial values, so no change event fires and nothing is saved. Setting
        // saveRequired to true afterwards puts the bean in explicit-save mode, so later edits go
        // to a builder rather than straight to storage.
        if (baseItem == null) {
            this.newItem = true;
            addListeners();
            setDefaults();
            this.saveRequiredProperty.set(true);
        } else {
            this.baseItem = baseItem;
            this.itemKey = this.baseItem.getKey();
            this.newItem = false;
            // Stored values are loaded before the change listeners are attached, so loading them
            // does not trigger a save of each field back to storage.
            setValues();
            addListeners();
            // The base listeners must be declared before they are added, because addBaseListeners
            // registers whatever these fields hold.
            declareBaseListeners();
            addBaseListeners();
        }
    }

    /**
     * Fetch all the IRetailers from storage wrapped in a JavaFX list of RetailerBeans.
     *
     * @return a JavaFX observable list of RetailerBeans wrapping the storage retailers
     * or an empty list if there are none
     * @throws GNDBException on errors
     */
    public static ObservableList<RetailerBean> fetchAll() throws GNDBException {
        LOGGER.traceEntry("fetchAll()");
        // Each stored retailer is wrapped in its own bean, and so gets its own listeners on that
        // retailer.
        List<RetailerBean> list = TrugServer.getTrugServer().getTrug().getRetailerLister()
                .fetch().stream().collect(ArrayList::new,
                        (lst, element) -> lst.add(new RetailerBean(element)),
                        ArrayList::addAll);
        LOGGER.traceExit();
        return FXCollections.observableArrayList(list);
    }

    /**
     * Get the IRetailer that this bean wraps.
     *
     * @return an Optional containing the IRetailer, or an empty Optional if a
     * default RetailerBean (i.e. not wrapping an IRetailer in storage)
     */
    public Optional<IRetailer> get() {
        return getValue();
    }

    /**
     * Get the IRetailer that this bean wraps.
     *
     * @return an Optional containing the IRetailer, or an empty Optional if a
     * default RetailerBean (i.e. one not yet wrapping an IRetailer in storage)
     */
    public Optional<IRetailer> getValue() {
        return Optional.ofNullable(baseItem);
    }

    @Override
    public NotebookEntryType getType() {
        return NotebookEntryType.RETAILER;
    }

    @Override
    public Integer getKey() {
        return itemKey;
    }

    /**
     * Are the values wrapped by this bean the same as those wrapped by the given bean?
     * For RetailersBeans this is currently defined as having wrapped retailers and that
     * these retailers have the same data.
     *
     * @param bean the bean to compare with
     * @return true if same, false otherwise
     */
    @Override
    public boolean sameAs(INotebookBean bean) {
        // The cast that follows is valid only because of the type check, since only RetailerBean
        // reports RETAILER here. Two unsaved beans never compare as the same.
        if (bean == null
                || bean.getType() != NotebookEntryType.RETAILER
                || ((RetailerBean) bean).baseItem == null
                || this.baseItem == null) {
            return false;
        } else {
            return this.baseItem.sameAs(((RetailerBean) bean).baseItem);
        }
    }

    /**
     * Is this bean new - i.e. has not been saved to storage?
     *
     * @return the current value isNew - if this is a new object it is true, it is set to false
     * when the new object is saved to storage
     */
    @Override
    public boolean isNew() {
        return isNewProperty().get();
    }

    @Override
    public ReadOnlyBooleanProperty isNewProperty() {
        // The field is initialised at construction, so this branch runs only if the field is later
        // set to null.
        if (this.isNewProperty == null) {
            this.isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", this.newItem);
        }
        return this.isNewProperty.getReadOnlyProperty();
    }

    /**
     * Can this bean be deleted?
     *
     * @return the current value canDelete - true if ok to delete, false otherwise
     * @throws GNDBException on underlying errors
     */
    @Override
    public boolean canDelete() throws GNDBException {
        return this.canDeleteProperty().get();
    }

    /**
     * Can this bean be deleted?
     *
     * @return the property exposing the current value canDelete
     * @throws GNDBException on underlying errors
     */
    @Override
    public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
        // Deletability is asked of storage on the first call only. The cached property is not
        // recomputed after later changes.
        if (this.canDeleteProperty == null) {
            boolean canDo = TrugServer.getTrugServer()
                    .getTrug().getRetailerBuilder(this.baseItem).canDelete();
            this.canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDo);
        }
        return this.canDeleteProperty.getReadOnlyProperty();
    }

    @Override
    public boolean hasAncestor() throws GNDBException {
        // A retailer takes no part in story lines, so it has neither ancestors nor descendants.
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
     * Get the current value name.
     *
     * @return the current value name
     */
    public String getName() {
        return this.nameProperty.get();
    }

    /**
     * Set the current value name.
     *
     * @param name the new value name
     */
    public void setName(String name) {
        this.nameProperty.set(name);
    }

    /**
     * Get the property exposing the current value name.
     *
     * @return the property
     */
    public StringProperty nameProperty() {
        return this.nameProperty;
    }

    private void onNameChange(ObservableValue<? extends String> value,
            String oldValue, String newValue) {
        EntryMessage entry = LOGGER.traceEntry("onNameChange(): old={}, new={}", oldValue, newValue);

        // In explicit-save mode the new name is only recorded in the builder. Storage is unchanged
        // until save().
        if (this.explicitSave) {
            LOGGER.debug("onNameChange(): explicitSave");
            try {
                this.explicitBuilder.name(newValue);
            } catch (GNDBException ex) {
                // The checked exception is wrapped because a JavaFX ChangeListener cannot throw
                // checked exceptions.
                throw new GNDBRuntimeException(ex);
            }
        } else {
            LOGGER.debug("onNameChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();

            try {
                // In immediate mode each change is saved at once, and baseItem is replaced by the
                // object the save returns. Later builders therefore start from the latest stored
                // state.
                this.baseItem = trug.getRetailerBuilder(this.baseItem)
                        .name(newValue)
                        .save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }

        LOGGER.traceExit(entry);
    }

    /**
     * Get the property duplicateName, indicating if the current value name
     * applied to this object or any other would cause a duplicate name.
     *
     * @return the property
     */
    public ReadOnlyBooleanProperty duplicateNameProperty() {
        return this.duplicateNameProperty.getReadOnlyProperty();
    }

    /**
     * Check the given name against any existing Retailer names, and against names of
     * objects saved to be saved in this Bean. If different to the current name then
     * check that name is not duplicated.
     *
     * @param nameToCheck the name to check
     * @return true if the name is duplicate, false otherwise
     */
    public boolean checkForDuplicateName(String nameToCheck) {
        boolean duplicate;
        // In explicit-save mode the check goes through the pending builder, so names edited but
        // not yet saved are taken into account.
        if (this.explicitSave) {
            LOGGER.debug("checkNameDuplicate(): explicitSave");
            try {
                duplicate = this.explicitBuilder.isNameDuplicate(nameToCheck);
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        } else {
            LOGGER.debug("checkNameDuplicate(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();

            try {
                duplicate = trug.getRetailerBuilder(this.baseItem)
                        .isNameDuplicate(nameToCheck);
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }
        // The property is updated on every check, so UI bindings show the result of the latest
        // name checked.
        this.duplicateNameProperty.set(duplicate);
        return duplicate;
    }

    /**
     * Get the current value description.
     *
     * @return the current value description
     */
    public String getDescription() {
        return this.descriptionProperty.get();
    }

    /**
     * Set the current value description.
     *
     * @param description the new value description
     */
    public void setDescription(String description) {
        this.descriptionProperty.set(description);
    }

    /**
     * Get the property exposing the current value description.
     *
     * @return the property
     */
    public StringProperty descriptionProperty() {
        return this.descriptionProperty;
    }

    private void onDescriptionChange(ObservableValue<? extends String> value,
            String oldValue, String newValue) {
        EntryMessage entry = LOGGER.traceEntry("onDescriptionChange(): old={}, new={}", oldValue, newValue);

        if (this.explicitSave) {
            LOGGER.debug("onDescriptionChange(): explicitSave");
            this.explicitBuilder.description(newValue);
        } else {
            LOGGER.debug("onDescriptionChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();

            try {
                this.baseItem = trug.getRetailerBuilder(this.baseItem)
                        .description(newValue)
                        .save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }

        LOGGER.traceExit(entry);
    }

    /**
     * Get the current value address.
     *
     * @return the current value address
     */
    public String getAddress() {
        return this.addressProperty.get();
    }

    /**
     * Set the current value address.
     *
     * @param address the new value address
     */
    public void setAddress(String address) {
        this.addressProperty.set(address);
    }

    /**
     * Get the property exposing the current value address.
     *
     * @return the property
     */
    public StringProperty addressProperty() {
        return this.addressProperty;
    }

    private void onAddressChange(ObservableValue<? extends String> value,
            String oldValue, String newValue) {
        EntryMessage entry = LOGGER.traceEntry("onAddressChange(): old={}, new={}", oldValue, newValue);

        if (this.explicitSave) {
            LOGGER.debug("onAddressChange(): explicitSave");
            this.explicitBuilder.address(newValue);
        } else {
            LOGGER.debug("onAddressChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();

            try {
                this.baseItem = trug.getRetailerBuilder(this.baseItem)
                        .address(newValue)
                        .save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }

        LOGGER.traceExit(entry);
    }

    /**
     * Get the current value webSite.
     *
     * @return the current value webSite
     */
    public String getWebSite() {
        return this.webSiteProperty.get();
    }

    /**
     * Set the current value webSite.
     *
     * @param webSite the new value webSite
     */
    public void setWebSite(String webSite) {
        this.webSiteProperty.set(webSite);
    }

    /**
     * Get the property exposing the current value webSite.
     *
     * @return the property
     */
    public StringProperty webSiteProperty() {
        return this.webSiteProperty;
    }

    private void onWebSiteChange(ObservableValue<? extends String> value,
            String oldValue, String newValue) {
        EntryMessage entry = LOGGER.traceEntry("onWebSiteChange(): old={}, new={}", oldValue, newValue);

        if (this.explicitSave) {
            LOGGER.debug("onWebSiteChange(): explicitSave");
            this.explicitBuilder.webSite(newValue);
        } else {
            LOGGER.debug("onWebSiteChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();

            try {
                this.baseItem = trug.getRetailerBuilder(this.baseItem)
                        .webSite(newValue)
                        .save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }

        LOGGER.traceExit(entry);
    }

    /**
     * Get the current value eMail.
     *
     * @return the current value eMail
     */
    public String getEMail() {
        return this.eMailProperty.get();
    }

    /**
     * Set the current value eMail.
     *
     * @param eMail the new value eMail
     */
    public void setEMail(String eMail) {
        this.eMailProperty.set(eMail);
    }

    /**
     * Get the property exposing the current value eMail.
     *
     * @return the property
     */
    public StringProperty eMailProperty() {
        return this.eMailProperty;
    }

    private void onEMailChange(ObservableValue<? extends String> value,
            String oldValue, String newValue) {
        EntryMessage entry = LOGGER.traceEntry("onEMailChange(): old={}, new={}", oldValue, newValue);

        if (this.explicitSave) {
            LOGGER.debug("onEMailChange(): explicitSave");
            this.explicitBuilder.eMail(newValue);
        } else {
            LOGGER.debug("onEMailChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();

            try {
                this.baseItem = trug.getRetailerBuilder(this.baseItem)
                        .eMail(newValue)
                        .save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }

        LOGGER.traceExit(entry);
    }

    /**
     * Get the current value phone.
     *
     * @return the current value phone
     */
    public String getPhone() {
        return this.phoneProperty.get();
    }

    /**
     * Set the current value phone.
     *
     * @param phone the new value phone
     */
    public void setPhone(String phone) {
        this.phoneProperty.set(phone);
    }

    /**
     * Get the property exposing the current value phone.
     *
     * @return the property
     */
    public StringProperty phoneProperty() {
        return this.phoneProperty;
    }

    private void onPhoneChange(ObservableValue<? extends String> value,
            String oldValue, String newValue) {
        EntryMessage entry = LOGGER.traceEntry("onPhoneChange(): old={}, new={}", oldValue, newValue);

        if (this.explicitSave) {
            LOGGER.debug("onPhoneChange(): explicitSave");
            this.explicitBuilder.phone(newValue);
        } else {
            LOGGER.debug("onPhoneChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();

            try {
                this.baseItem = trug.getRetailerBuilder(this.baseItem)
                        .phone(newValue)
                        .save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }

        LOGGER.traceExit(entry);
    }

    /**
     * Get the current value mobile.
     *
     * @return the current value mobile
     */
    public String getMobile() {
        return this.mobileProperty.get();
    }

    /**
     * Set the current value mobile.
     *
     * @param mobile the new value mobile
     */
    public void setMobile(String mobile) {
        this.mobileProperty.set(mobile);
    }

    /**
     * Get the property exposing the current value mobile.
     *
     * @return the property
     */
    public StringProperty mobileProperty() {
        return this.mobileProperty;
    }

    private void onMobileChange(ObservableValue<? extends String> value,
            String oldValue, String newValue) {
        EntryMessage entry = LOGGER.traceEntry("onMobileChange(): old={}, new={}", oldValue, newValue);

        if (this.explicitSave) {
            LOGGER.debug("onMobileChange(): explicitSave");
            this.explicitBuilder.mobile(newValue);
        } else {
            LOGGER.debug("onMobileChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();

            try {
                this.baseItem = trug.getRetailerBuilder(this.baseItem)
                        .mobile(newValue)
                        .save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }

        LOGGER.traceExit(entry);
    }

    /**
     * Get the current value ownBrandOnly.
     *
     * @return the current value ownBrandOnly
     */
    public boolean isOwnBrandOnly() {
        return this.ownBrandOnlyProperty.get();
    }

    /**
     * Set the current value ownBrandOnly.
     *
     * @param ownBrandOnly the new value ownBrandOnly
     */
    public void setOwnBrandOnly(boolean ownBrandOnly) {
        this.ownBrandOnlyProperty.set(ownBrandOnly);
    }

    /**
     * Get the property exposing the current value ownBrandOnly.
     *
     * @return the property
     */
    public BooleanProperty ownBrandOnlyProperty() {
        return this.ownBrandOnlyProperty;
    }

    private void onOwnBrandOnlyChange(ObservableValue<? extends Boolean> value,
            boolean oldValue, boolean newValue) {
        EntryMessage entry = LOGGER.traceEntry("onOwnBrandOnlyChange(): old={}, new={}", oldValue, newValue);

        if (this.explicitSave) {
            LOGGER.debug("onOwnBrandOnlyChange(): explicitSave");
            this.explicitBuilder.ownBrandOnly(newValue);
        } else {
            LOGGER.debug("onOwnBrandOnlyChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();

            try {
                this.baseItem = trug.getRetailerBuilder(this.baseItem)
                        .ownBrandOnly(newValue)
                        .save();
            } catch (GNDBException ex) {
                throw new GNDBRuntimeException(ex);
            }
        }

        LOGGER.traceExit(entry);
    }

    /**
     * Get the current value lastUpdated.
     *
     * @return the current value lastUpdated
     */
    public LocalDateTime getLastUpdated() {
        return this.lastUpdatedProperty.get();
    }

    /**
     * Get the property exposing the current value lastUpdated.
     *
     * @return the property
     */
    public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {
        return this.lastUpdatedProperty.getReadOnlyProperty();
    }

    /**
     * Get the current value created.
     *
     * @return the current value created
     */
    public LocalDateTime getCreated() {
        return this.createdProperty.get();
    }

    /**
     * Get the property exposing the current value created.
     *
     * @return the property
     */
    public ReadOnlyObjectProperty<LocalDateTime> createdProperty() {
        return this.createdProperty.getReadOnlyProperty();
    }

    /**
     * Get a list of the ProductBrandBeans associated with this RetailerBean.
     *
     * @return the observable list of children
     * @throws GNDBException on errors
     */
    public ObservableList<ProductBrandBean> getProductBrand() throws GNDBException {
        EntryMessage entry = LOGGER.traceEntry("getProductBrand()");
        // Children are fetched from storage once, on first request. After that the list is kept
        // current by the base-item listeners, not by re-fetching.
        if (this.childrenProductBrand == null) {
            this.childrenProductBrand = FXCollections.observableArrayList();
            // fetch it
            ITrug trug = TrugServer.getTrugServer().getTrug();
            for (IProductBrand addable : trug.getProductBrandLister()
                    .retailer(this.baseItem).fetch()) {
                this.childrenProductBrand.add(new ProductBrandBean(addable));
            }
        }
        LOGGER.traceExit(entry);
        return this.childrenProductBrand;
    }

    /**
     * Get a list of the PurchaseBeans associated with this RetailerBean.
     *
     * @return the observable list of children
     * @throws GNDBException on errors
     */
    public ObservableList<PurchaseBean> getPurchase() throws GNDBException {
        EntryMessage entry = LOGGER.traceEntry("getPurchase()");
        if (this.childrenPurchase == null) {
            this.childrenPurchase = FXCollections.observableArrayList();
            // fetch it
            ITrug trug = TrugServer.getTrugServer().getTrug();
            for (IPurchase addable : trug.getPurchaseLister()
                    .retailer(this.baseItem).fetch()) {
                this.childrenPurchase.add(new PurchaseBean(addable));
            }
        }
        LOGGER.traceExit(entry);
        return this.childrenPurchase;
    }

    /**
     * Get a list of the RetailerHasProductBeans associated with this RetailerBean.
     *
     * @return the observable list of children
     * @throws GNDBException on errors
     */
    public ObservableList<RetailerHasProductBean> getRetailerHasProduct() throws GNDBException {
        EntryMessage entry = LOGGER.traceEntry("getRetailerHasProduct()");
        if (this.childrenRetailerHasProduct == null) {
            this.childrenRetailerHasProduct = FXCollections.observableArrayList();
            // fetch it
            ITrug trug = TrugServer.getTrugServer().getTrug();
            for (IRetailerHasProduct addable : trug.getRetailerHasProductLister()
                    .retailer(this.baseItem).fetch()) {
                this.childrenRetailerHasProduct.add(new RetailerHasProductBean(addable));
            }
        }
        LOGGER.traceExit(entry);
        return this.childrenRetailerHasProduct;
    }

    /**
     * Get this bean's comments as a JavaFX list of CommentBeans.
     *
     * @return the observable list of CommentBeans
     */
    @Override
    public ObservableList<CommentBean> getComments() {
        EntryMessage entry = LOGGER.traceEntry("getComments()");
        return LOGGER.traceExit(entry, this.beanCommentHandler.getComments());
    }

    /**
     * Get the result of concatenating the elements of getComments().
     * This ReadOnlyStringProperty may be used as, for example, a column value in a
     * JavaFX TableView.
     *
     * @return the ReadOnlyStringProperty
     */
    @Override
    public ReadOnlyStringProperty commentTextProperty() {
        // The text is copied from the current comment handler on each call, because setValues and
        // setDefaults replace the handler. A binding made to the old handler's property would go
        // stale.
        this.commentTextProperty.set(this.beanCommentHandler.commentTextProperty().get());
        return this.commentTextProperty;
    }

    /**
     * Add a comment to this bean from a String.
     * Does nothing if the text is null or blank.
     *
     * @param text the comment to add
     * @throws GNDBException on errors when saving
     */
    @Override
    public void addComment(String text) throws GNDBException {
        EntryMessage entry = LOGGER.traceEntry("addComment({})", text);
        // Null or blank text is ignored before anything is changed, so no empty comment is ever
        // stored.
        if (text == null || text.isBlank()) {
            return;
        }

        // The handler is updated first in both modes. In explicit-save mode this is the only
        // record of the comment until save() passes it to the builder.
        this.beanCommentHandler.addComment(text);
        if (this.explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            // In immediate mode the comment is saved at once.
            this.baseItem = TrugServer.getTrugServer()
                    .getTrug().getRetailerBuilder(this.baseItem)
                    .addComment(text)
                    .save();
            // setValues reloads the fields from the returned object and rebuilds the comment
            // handler, so the handler matches the stored comments.
            setValues();
        }
        LOGGER.traceExit(entry);
    }

    /**
     * Add a comment from a bean.
     * Does nothing if the bean is null, not the correct type (i.e. getParentType != getType())
     * or its comment is null or blank.
     *
     * @param bean the bean wrapping the comment to add
     * @throws GNDBException on errors when saving
     */
    @Override
    public void addComment(CommentBean bean) throws GNDBException {
        EntryMessage entry = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}",
                bean, (bean == null ? "null" : bean.getComment()));
        if (bean == null) {
            return;
        }
        // A comment belonging to a different kind of notebook entry is ignored.
        if (bean.getParentType() != this.getType()) {
            return;
        }
        if (bean.getComment() == null || bean.getComment().isBlank()) {
            return;
        }

        this.beanCommentHandler.addComment(bean);
        if (this.explicitSave) {
            LOGGER.debug("addComment(): explicitSave");
        } else {
            LOGGER.debug("addComment(): NOT explicitSave");
            this.baseItem = TrugServer.getTrugServer()
                    .getTrug().getRetailerBuilder(this.baseItem)
                    .addComment(bean.getComment())
                    .save();
            setValues();
        }
        LOGGER.debug("addComment(comment bean): commentTextProperty: {}", this.commentTextProperty().get());
        LOGGER.traceExit(entry);
    }

    /**
     * Change the text of an existing comment.
     * Does nothing if the text is null or blank.
     * Will add a comment if the comment bean is null but the text isn't.
     * Does nothing if the bean is not the correct type (i.e. getParentType != getType()).
     *
     * @param bean the bean to change the comment text for
     * @param text the comment text to save
     * @throws GNDBException on errors when saving
     */
    @Override
    public void changeCommentText(CommentBean bean, String text) throws GNDBException {
        EntryMessage entry = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", bean, text);
        if (text == null || text.isBlank()) {
            return;
        }
        // A null bean with usable text is treated as a new comment.
        if (bean == null) {
            addComment(text);
            return;
        }
        if (bean.getParentType() != this.getType()) {
            return;
        }

        this.beanCommentHandler.changeCommentText(bean, text);
        if (this.explicitSave) {
            LOGGER.debug("changeCommentText(): explicitSave");
        } else {
            LOGGER.debug("changeCommentText(): NOT explicitSave");
            // This requires the comment bean to wrap a stored comment, since bean.get().get() has
            // no fallback value.
            this.baseItem = TrugServer.getTrugServer()
                    .getTrug().getRetailerBuilder(this.baseItem)
                    .changeComment(bean.get().get(), text)
                    .save();
            setValues();
        }
        LOGGER.traceExit(entry);
    }

    /**
     * Change the date of an existing comment.
     * Does nothing if the comment bean is null or date is null.
     * Does nothing if the bean is not the correct type (i.e. getParentType != getType()).
     *
     * @param bean the bean to change the comment text for
     * @param date the comment date to save
     * @throws GNDBException on errors when saving
     */
    @Override
    public void changeCommentDate(CommentBean bean, LocalDate date) throws GNDBException {
        EntryMessage entry = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", bean, date);
        // Both a null date and a null bean are ignored.
        if (date == null) {
            return;
        }
        if (bean == null) {
            return;
        }
        if (bean.getParentType() != this.getType()) {
            return;
        }

        this.beanCommentHandler.changeCommentDate(bean, date);
        if (this.explicitSave) {
            LOGGER.debug("changeCommentDate(): explicitSave");
        } else {
            LOGGER.debug("changeCommentDate(): NOT explicitSave");
            this.baseItem = TrugServer.getTrugServer()
                    .getTrug().getRetailerBuilder(this.baseItem)
                    .changeComment(bean.get().get(), date)
                    .save();
            setValues();
        }
        LOGGER.traceExit(entry);
    }

    /**
     * Delete the given comment from this bean.
     * Does nothing if the bean is null.
     * Does nothing if the bean is not the correct type (i.e. getParentType != getType()).
     *
     * @param bean the bean to delete
     * @throws GNDBException on underlying errors
     */
    @Override
    public void deleteComment(CommentBean bean) throws GNDBException {
        EntryMessage entry = LOGGER.traceEntry("deleteComment(): comment={}", bean);
        if (bean == null) {
            return;
        }
        if (bean.getParentType() != this.getType()) {
            return;
        }

        this.beanCommentHandler.deleteComment(bean);
        if (this.explicitSave) {
            LOGGER.debug("deleteComment(): explicitSave");
        } else {
            LOGGER.debug("deleteComment(): NOT explicitSave");
            this.baseItem = TrugServer.getTrugServer()
                    .getTrug().getRetailerBuilder(this.baseItem)
                    .deleteComment(bean.get().get())
                    .save();
            setValues();
        }
        LOGGER.traceExit(entry);
    }

    /**
     * Is this bean explicitly saved - i.e. only on explicit call to save()?
     *
     * @return true if changes are only saved on an explicit call to save(), false if
     * they are saved immediately
     */
    public boolean isSaveRequired() {
        // This reports the mode flag set by the saveRequired listener, rather than whether there
        // are unsaved changes. needSave() reports whether there are unsaved changes.
        return this.explicitSave;
    }

    /**
     * Set the current value saveRequired.
     *
     * @param saveRequired the new value saveRequired
     */
    public void setSaveRequired(boolean saveRequired) {
        this.saveRequiredProperty.set(saveRequired);
    }

    /**
     * Get the property exposing the current value saveRequired.
     *
     * @return the property
     */
    public BooleanProperty saveRequiredProperty() {
        return this.saveRequiredProperty;
    }

    /**
     * Does this bean need saving?
     * Returns true if an explicit save is required (set via saveRequired) and a value
     * or comment has changed since the last save (or the object was created).
     *
     * @return true if need saving, false if not
     */
    @Override
    public boolean needSave() {
        // In immediate mode changes are already stored, so there is never anything pending.
        if (!this.explicitSave) {
            return false;
        }

        // Pending comment edits alone are enough to need a save, even when no field has changed.
        return this.explicitBuilder.needSave()
                || this.beanCommentHandler.needSave();
    }

    /**
     * Can this bean be saved at this time?
     * Returns true if no explicit save is required, otherwise true only if
     * sufficient values have been set.
     *
     * @return true if can be saved, false if not
     */
    public boolean canSave() {
        // In immediate mode there is no builder to validate, so saving is always allowed.
        if (!this.explicitSave) {
            return true;
        }

        return this.explicitBuilder.canSave();
    }

    /**
     * Save this bean and/or the relevant details to storage - only has an effect when
     * an explicit save is required.
     *
     * @throws GNDBException on errors
     * @throws IllegalStateException if called when a save is needed but canSave() is false
     * (i.e. when a builder does not yet have enough info to save)
     */
    @Override
    public void save() throws GNDBException {
        EntryMessage entry = LOGGER.traceEntry("save()");
        // In immediate mode everything is already stored, so save() does nothing.
        if (!this.explicitSave) {
            return;
        }

        // first save any comments
        saveComments();

        // Comments are passed to the builder before this check. Comment edits therefore make the
        // builder need a save even if no field changed.
        if (!this.explicitBuilder.needSave()) {
            return;
        }

        // The builder must hold every mandatory value. A new bean with no name, for example,
        // cannot be saved yet.
        if (!this.explicitBuilder.canSave()) {
            throw new IllegalStateException("RetailerBean: cannot save at this time - mandatory values not set");
        }
        // For a new item this first save creates the stored retailer. setValues then gives the
        // bean its real key and clears isNew.
        final boolean wasNew = this.newItem;
        this.baseItem = this.explicitBuilder.save();
        LOGGER.debug("save(): after explicitBuilder.save(): comments: {}",
                () -> this.baseItem.getComments());
        // make sure this bean is setup from the new saved object
        setValues();
        if (wasNew) {
            declareBaseListeners();
            addBaseListeners();
        }
        // Clearing saveRequired ends explicit-save mode and drops the builder. This works now that
        // a stored item exists.
        this.saveRequiredProperty.set(false);
        if (this.explicitSave) {    // saveRequired was already false, so no change fired above
            this.explicitSave = false;
            this.explicitBuilder = null;
        }
        LOGGER.traceExit(entry);
    }

    /**
     * Pending comment edits are replayed into the builder in four kinds: add, change text, change
     * date and delete. Each change or delete requires the bean to wrap a stored comment.
     */
    private void saveComments() {
        LOGGER.traceEntry("saveComments()");
        this.beanCommentHandler.saveComments(
                // add comment
                bean -> {
                    this.explicitBuilder.addComment(bean.getComment());
                },
                // change comment
                bean -> {
                    this.explicitBuilder.changeComment(bean.get().get(), bean.getComment());
                },
                // change date
                bean -> {
                    this.explicitBuilder.changeComment(bean.get().get(), bean.getDate());
                },
                // delete comment
                bean -> {
                    this.explicitBuilder.deleteComment(bean.get().get());
                });
    }

    /**
     * Delete the object wrapped by this bean from storage (if it has been/is being saved
     * in storage) - if a new object that has never been saved then does nothing..
     *
     * @throws GNDBException on underlying errors
     */
    @Override
    public void delete() throws GNDBException {
        LOGGER.traceEntry("delete()");
        // A never-saved item has nothing in storage to delete.
        if (this.newItem) {
            return;
        }
        if (this.explicitSave) {
            // In explicit-save mode the delete goes through the pending builder. saveRequired is
            // then cleared, which drops that builder.
            this.explicitBuilder.delete();
            this.saveRequiredProperty.set(false);
        } else {
            TrugServer.getTrugServer().getTrug().getRetailerBuilder(this.baseItem)
                    .delete();
        }
    }

    /**
     * Find out what, if anything, prevents the object wrapped by this bean from being
     * deleted.
     *
     * @return the FailReasons
     * @throws GNDBException on underlying errors
     */
    public IRetailerBuilder.FailReasons queryDeleteBan() throws GNDBException {
        LOGGER.traceEntry("queryDeleteBan()");
        if (this.newItem) {
            // A never-saved item reports every delete ban as set (true, true, true).
            return new IRetailerBuilder.FailReasons(true, true, true);
        }
        if (this.explicitSave) {
            return explicitBuilder.queryDeleteBan();
        }
        return TrugServer.getTrugServer().getTrug().getRetailerBuilder(this.baseItem)
                .queryDeleteBan();
    }

    /**
     * Cancel any outstanding (i.e. saveRequired is true) edit - if there isn't one does
     * nothing.
     */
    public void cancelEdit() {
        if (!this.explicitSave) {
            return;
        }
        // A new bean is left as it is, because there are no stored values to go back to. It also
        // stays in explicit-save mode.
        if (this.newItem) {
            return;
        }

        // Leaving explicit-save mode discards the builder and its pending edits. setValues then
        // shows the stored values again, with the listeners off so they are not written back.
        this.saveRequiredProperty.set(false);
        removeListeners();
        setValues();
        addListeners();
    }

    private void setDefaults() {
        // Clearing saveRequired first means explicitSave is false while the defaults are applied.
        this.saveRequiredProperty.setValue(false);
        this.nameProperty.setValue("");
        this.descriptionProperty.setValue("");
        this.addressProperty.setValue("");
        this.webSiteProperty.setValue("");
        this.eMailProperty.setValue("");
        this.phoneProperty.setValue("");
        this.mobileProperty.setValue("");
        this.ownBrandOnlyProperty.setValue(false);
        this.lastUpdatedProperty.setValue(LocalDateTime.now());
        this.createdProperty.setValue(LocalDateTime.now());
        this.childrenProductBrand = null;
        this.baseItemProductBrandChanged = null;
        this.childrenPurchase = null;
        this.baseItemPurchaseChanged = null;
        this.childrenRetailerHasProduct = null;
        this.baseItemRetailerHasProductChanged = null;
        // The handler is built with the current baseItem, which is null for a new bean, so it
        // starts with no comments.
        this.isNewProperty.set(true);

        this.beanCommentHandler = new BeanCommentHandler<>(this, this.baseItem);
        this.commentTextProperty.set(this.beanCommentHandler.commentTextProperty().get());
    }

    private void setValues() {
        // Clearing saveRequired first ends explicit-save mode for a stored item, discarding any
        // builder before the stored values are loaded.
        this.saveRequiredProperty.setValue(false);
        this.nameProperty.setValue(this.baseItem.getName());
        this.descriptionProperty.setValue(this.baseItem.getDescription().orElse(""));
        this.addressProperty.setValue(this.baseItem.getAddress().orElse(""));
        this.webSiteProperty.setValue(this.baseItem.getWebSite().orElse(""));
        this.eMailProperty.setValue(this.baseItem.getEMail().orElse(""));
        this.phoneProperty.setValue(this.baseItem.getPhone().orElse(""));
        this.mobileProperty.setValue(this.baseItem.getMobile().orElse(""));
        this.ownBrandOnlyProperty.setValue(this.baseItem.isOwnBrandOnly());
        this.lastUpdatedProperty.setValue(this.baseItem.getLastUpdated());
        this.createdProperty.setValue(this.baseItem.getCreated());
        // The key is refreshed here because a new item only gets its real key from its first save.
        this.itemKey = this.baseItem.getKey();
        this.newItem = false;
        this.isNewProperty.set(false);

        LOGGER.debug("setvalues(): about to change BeanCommentHandler");
        // A fresh handler is made from the stored item, so comment edits held by the old handler
        // are dropped.
        this.beanCommentHandler = new BeanCommentHandler<>(this, this.baseItem);
        this.commentTextProperty.set(this.beanCommentHandler.commentTextProperty().get());
        // children - lazy fetch
    }

    /**
     * The same listener instances are kept in fields so that removeListeners can detach exactly
     * these.
     */
    private void addListeners() {
        this.nameProperty.addListener(this.nameListener);
        this.descriptionProperty.addListener(this.descriptionListener);
        this.addressProperty.addListener(this.addressListener);
        this.webSiteProperty.addListener(this.webSiteListener);
        this.eMailProperty.addListener(this.eMailListener);
        this.phoneProperty.addListener(this.phoneListener);
        this.mobileProperty.addListener(this.mobileListener);
        this.ownBrandOnlyProperty.addListener(this.ownBrandOnlyListener);
    }

    private void removeListeners() {
        this.nameProperty.removeListener(this.nameListener);
        this.descriptionProperty.removeListener(this.descriptionListener);
        this.addressProperty.removeListener(this.addressListener);
        this.webSiteProperty.removeListener(this.webSiteListener);
        this.eMailProperty.removeListener(this.eMailListener);
        this.phoneProperty.removeListener(this.phoneListener);
        this.mobileProperty.removeListener(this.mobileListener);
        this.ownBrandOnlyProperty.removeListener(this.ownBrandOnlyListener);
    }

    private void declareBaseListeners() {
        // When the stored item is deleted, the bean stops writing through and resets to defaults.
        // The UI fields are cleared, and baseItem is set to null afterwards so setDefaults builds
        // an empty comment handler.
        this.baseItemDeleted = event -> {
            removeListeners();
            removeBaseListeners();
            setDefaults();
            this.baseItem = null;
        };
        // A replacement with no new value is ignored. Otherwise the listeners move from the old
        // object to its replacement before the bean is reloaded from it.
        this.baseItemReplaced = event -> {
            if (event.getNewValue() != null) {
                removeBaseListeners();
                this.baseItem = (IRetailer) event.getNewValue();
                removeListeners();
                setValues();
                addListeners();
                addBaseListeners();
            }
        };
        this.baseItemProductBrandChanged = event -> {
            // If the children list was never requested there is nothing to keep in step. A later
            // first request fetches the current state from storage.
            if (this.childrenProductBrand == null) {
                // if never looked at then never need to track parent chages
                return;
            }
            // A new value means a child was added. Only an old value means a child was removed.
            if (event.getNewValue() != null) {
                if (!(event.getNewValue() instanceof IProductBrand)) {
                    throw new IllegalArgumentException("baseItemProductBrandChanged: newVal wrong type");
                }
                this.childrenProductBrand.add(new ProductBrandBean((IProductBrand) event.getNewValue()));
            } else if (event.getOldValue() != null) {
                if (!(event.getOldValue() instanceof IProductBrand)) {
                    throw new IllegalArgumentException("baseItemProductBrandChanged: oldVal wrong type");
                }
                // Children are matched by key, not by identity. Beans wrapping no stored item are
                // dropped as well.
                this.childrenProductBrand.removeIf(childBean
                        -> (childBean.getValue().isEmpty()
                        || childBean.getValue().get().getKey()
                                .equals(((IProductBrand) event.getOldValue()).getKey())));
            }
        };
        this.baseItemPurchaseChanged = event -> {
            if (this.childrenPurchase == null) {
                // if never looked at then never need to track parent chages
                return;
            }
            if (event.getNewValue() != null) {
                if (!(event.getNewValue() instanceof IPurchase)) {
                    throw new IllegalArgumentException("baseItemPurchaseChanged: newVal wrong type");
                }
                this.childrenPurchase.add(new PurchaseBean((IPurchase) event.getNewValue()));
            } else if (event.getOldValue() != null) {
                if (!(event.getOldValue() instanceof IPurchase)) {
                    throw new IllegalArgumentException("baseItemPurchaseChanged: oldVal wrong type");
                }
                this.childrenPurchase.removeIf(childBean
                        -> (childBean.getValue().isEmpty()
                        || childBean.getValue().get().getKey()
                                .equals(((IPurchase) event.getOldValue()).getKey())));
            }
        };
        this.baseItemRetailerHasProductChanged = event -> {
            if (this.childrenRetailerHasProduct == null) {
                // if never looked at then never need to track parent chages
                return;
            }
            if (event.getNewValue() != null) {
                if (!(event.getNewValue() instanceof IRetailerHasProduct)) {
                    throw new IllegalArgumentException("baseItemRetailerHasProductChanged: newVal wrong type");
                }
                this.childrenRetailerHasProduct.add(new RetailerHasProductBean((IRetailerHasProduct) event.getNewValue()));
            } else if (event.getOldValue() != null) {
                if (!(event.getOldValue() instanceof IRetailerHasProduct)) {
                    throw new IllegalArgumentException("baseItemRetailerHasProductChanged: oldVal wrong type");
                }
                this.childrenRetailerHasProduct.removeIf(childBean
                        -> (childBean.getValue().isEmpty()
                        || childBean.getValue().get().getKey()
                                .equals(((IRetailerHasProduct) event.getOldValue()).getKey())));
            }
        };
    }

    private void addBaseListeners() {
        // A new, unsaved bean has no stored item to listen to.
        if (this.baseItem == null) {
            return;
        }
        this.baseItem.addPropertyChangeListener(
                "deleted",
                this.baseItemDeleted);
        this.baseItem.addPropertyChangeListener(
                "replaced",
                this.baseItemReplaced);
        // The property names must match those the stored item fires. A mismatch would leave the
        // children lists silently out of date.
        this.baseItem.addPropertyChangeListener(
                "ProductBrand",
                this.baseItemProductBrandChanged);
        this.baseItem.addPropertyChangeListener(
                "Purchase",
                this.baseItemPurchaseChanged);
        this.baseItem.addPropertyChangeListener(
                "RetailerHasProduct",
                this.baseItemRetailerHasProductChanged);
    }

    private void removeBaseListeners() {
        if (this.baseItem == null) {
            return;
        }
        this.baseItem.removePropertyChangeListener(
                "deleted",
                this.baseItemDeleted);
        this.baseItem.removePropertyChangeListener(
                "replaced",
                this.baseItemReplaced);
        this.baseItem.removePropertyChangeListener(
                "ProductBrand",
                this.baseItemProductBrandChanged);
        this.baseItem.removePropertyChangeListener(
                "Purchase",
                this.baseItemPurchaseChanged);
        this.baseItem.removePropertyChangeListener(
                "RetailerHasProduct",
                this.baseItemRetailerHasProductChanged);
    }

    @Override
    public String toString() {
        return "RetailerBean wrapping " + this.baseItem;
    }

}
