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
import uk.co.ixvotro.spi.IProductBrand;
import uk.co.ixvotro.spi.IProductBrandBuilder;
import uk.co.ixvotro.spi.IRetailer;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

public final class ProductBrandBean implements INotebookBean {

	private static final Logger LOGGER = LogManager.getLogger();

	private IProductBrand baseItem = null;
	private Integer itemKey = 0;
	private boolean newItem = false;

	/**
	 * Indicates whether changes are held in the explicit builder until save() is called
	 */
	private boolean explicitSave = false;
	
	/**
	 * Indicates whether there are changes not yet saved to the database
	 */
	private final SimpleBooleanProperty saveRequiredProperty 
		= new SimpleBooleanProperty(this, "saveRequired", explicitSave);
	private IProductBrandBuilder explicitBuilder = null;

	private PropertyChangeListener baseItemDeleted;
	private PropertyChangeListener baseItemReplaced;
	

	//-------------------------------------------
	// Internal objects that need to be bound

	/**
	 * The retailer offering this Own Brand, if any
	 */
	private final SimpleObjectProperty<RetailerBean> parentRetailerProperty =
			new SimpleObjectProperty<>(this, "retailer", null);
	
	private final ChangeListener<RetailerBean> ownBrandRetailerIdListener =
			(observable, oldRetailer, newRetailer) -> onOwnBrandRetailerIdChange(observable, oldRetailer, newRetailer);
	
	private final ReadOnlyBooleanWrapper hasParentRetailerProperty =
			new ReadOnlyBooleanWrapper(this, "hasRetailer", false);
			
	private final SimpleStringProperty nameProperty =
			new SimpleStringProperty(this, "name", "");
	private final ChangeListener<String> nameListener =
			(observable, oldName, newName) -> onNameChange(observable, oldName, newName);
	private final ReadOnlyBooleanWrapper duplicateNameProperty =
			new ReadOnlyBooleanWrapper(this, "duplicateName", false);
			
	private final SimpleStringProperty descriptionProperty =
			new SimpleStringProperty(this, "description", "");
	private final ChangeListener<String> descriptionListener =
			(observable, oldDescription, newDescription) -> onDescriptionChange(observable, oldDescription, newDescription);
	
	private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty =
			new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());
	
	private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty =
			new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());
	
	private ReadOnlyBooleanWrapper canDeleteProperty = null;
	
	private final ReadOnlyBooleanWrapper hasAncestorProperty =
			new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
	private final ReadOnlyBooleanWrapper hasDescendantProperty =
			new ReadOnlyBooleanWrapper(this, "hasDescendant", false);
	private ReadOnlyBooleanWrapper isNewProperty =
			new ReadOnlyBooleanWrapper(this, "isNew", newItem);
	
	private BeanCommentHandler<IProductBrand> beanCommentHandler;
	/**
	 * Holds the current comment text
	 */
	private final ReadOnlyStringWrapper commentTextProperty =
			new ReadOnlyStringWrapper(this, "commentText", "");
	

	private ObservableList<ProductBean> childrenProduct = null;
	private PropertyChangeListener baseItemProductChanged;




	//------------------------------------------
	// Constructors

	/**
	 * Constructs a Bean for a new ProductBrand
	 */
	public ProductBrandBean() {
		this(null);
	}

	/**
	 * Constructs a Bean wrapping an existing ProductBrand
	 * @param baseItem the base ProductBrand to be wrapped
	 */
	public ProductBrandBean(IProductBrand baseItem) {
		// Drives the two edit modes: true starts buffering edits in an explicit builder over the
		// current base item, false drops the builder. Turning it off is ignored while baseItem is
		// null, so a new bean stays in buffered mode until save() has created the item.
		ChangeListener<Boolean> listener = (value, oldValue, newValue) -> {
			if (newValue==true && explicitSave==false) {
				// we are transitioning from unflagged to flagged
				explicitSave = true;
				explicitBuilder = TrugServer.getTrugServer().getTrug().getProductBrandBuilder(this.baseItem);
			}
			if (newValue==false && explicitSave==true && this.baseItem != null) {
				// we are transitioning from flagged to unflagged
				// this is allowed only for updates, not new items
				// explicit builder should already have been saved
				explicitSave = false;
				explicitBuilder = null;
			}
		};
		this.saveRequiredProperty.addListener(listener);
		
		// For a new item the listeners go on before setDefaults(), and saveRequired is set true
		// last. setDefaults() itself sets saveRequired false, which the listener ignores because
		// explicitSave is still false. The final true then creates the builder, so every later
		// edit is buffered rather than saved at once.
		if (baseItem == null) {
			// create a new item, build data structures and set defaults
			this.newItem = true;
			addListeners();
			setDefaults();
			saveRequiredProperty.set(true);
			
		} else {
			// construct using an existing item
			this.baseItem = baseItem;
			this.itemKey = this.baseItem.getKey();
			newItem = false;
			// setValues() runs before addListeners() so that loading the stored values does not
			// fire the change handlers and write them straight back to the database.
			setValues();
			addListeners();
			declareBaseListeners();
			addBaseListeners();
		}
	}

	
	/**
	 * Fetches all existing ProductBrands from the database and wraps them in Beans
	 * @return a list of wrapped ProductBrands
	 * @throws GNDBException if the operation cannot be completed
	 */
	public static ObservableList<ProductBrandBean> fetchAll() throws GNDBException {
		LOGGER.traceEntry("fetchAll()");
		// Each fetched item is wrapped in its own bean, and each bean attaches listeners to its
		// base item.
		List<ProductBrandBean> list = TrugServer.getTrugServer().getTrug().getProductBrandLister().fetch()
				.stream().collect(ArrayList::new,
						(list1, brand) -> list1.add(new ProductBrandBean(brand)),
						ArrayList::addAll);
		LOGGER.traceExit();
		return FXCollections.observableArrayList(list);
	}

	
	//--------------------------------------------
	// Business Logic

	/**
	 * Returns an {@link IProductBrand} based on this ProductBrandBean
	 * @return an Optional containing the ProductBrand, or an empty Optional
	 * if the ProductBrand has not been created.
	 */
	public Optional<IProductBrand> get() {
		return getValue();
	}

	/**
	 * Returns an {@link IProductBrand} based on this ProductBrandBean
	 * @return an Optional containing the ProductBrand, or an empty Optional
	 * if the ProductBrand has not been created.
	 */
	public Optional<IProductBrand> getValue() {
		return Optional.ofNullable(baseItem);
	}

	@Override
	public NotebookEntryType getType() {
		return NotebookEntryType.PRODUCTBRAND;
	}

	@Override
	public Integer getKey() {
		return itemKey;
	}
	
	@Override
	public boolean sameAs(INotebookBean bean) {
		// The type is checked before the cast, so only a ProductBrandBean entry is cast.
		if (bean == null
				|| bean.getType() != NotebookEntryType.PRODUCTBRAND
				|| ((ProductBrandBean) bean).baseItem == null
				|| baseItem == null) {
			return false;
		}
		return baseItem.sameAs(((ProductBrandBean) bean).baseItem);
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
	 * Indicates whether it would be possible to delete this ProductBrand<br>
	 * Can be bound to a control to allow or disallow editing of or searching for
	 * this item.
	 * @return <code>true</code> if this ProductBrand can be deleted, 
	 * <code>false</code> otherwise
	 * @throws GNDBException if the operation cannot be completed
	 */
	@Override
	public boolean canDelete() throws GNDBException {
		return canDeleteProperty().get();
	}
	/**
	 * Indicates whether it would be possible to delete this ProductBrand<br>
	 * Can be bound to a control to allow or disallow editing of or searching for
	 * this item.
	 * @return <code>true</code> if this ProductBrand can be deleted, 
	 * <code>false</code> otherwise
	 * @throws GNDBException if the operation cannot be completed
	 */
	@Override
	public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
		// The delete check hits the database, so it is run once on first use and cached. It is not
		// refreshed afterwards.
		if (canDeleteProperty == null) {
			boolean canDelete = TrugServer.getTrugServer().getTrug()
					.getProductBrandBuilder(baseItem).canDelete();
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
		return this.hasAncestorProperty.getReadOnlyProperty();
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
		return this.hasDescendantProperty.getReadOnlyProperty();
	}
	@Override
	public StoryLineTree<? extends INotebookBean> getDescendants() throws GNDBException {
		return StoryLineTree.emptyTree();
	}	

	
	public boolean hasRetailer() {
		return hasRetailerProperty().getValue();
	}
	public ReadOnlyBooleanProperty hasRetailerProperty() {
		return hasParentRetailerProperty.getReadOnlyProperty();
	}
	public RetailerBean getRetailer() {
		return retailerProperty().getValue();
	}
	public void setRetailer(RetailerBean retailer) {
		retailerProperty().setValue(retailer);
	}
	public void setRetailer(IRetailer retailer) {
		retailerProperty().setValue(new RetailerBean(retailer));
	}
	public ObjectProperty<RetailerBean> retailerProperty() {
		return parentRetailerProperty;
	}
	private void onOwnBrandRetailerIdChange(
			ObservableValue<? extends RetailerBean> value,
			RetailerBean oldRetailer, RetailerBean newRetailer) {
		
		final EntryMessage message = LOGGER.traceEntry(
				"onOwnBrandRetailerIdChange(): old={}, new={}", oldRetailer, newRetailer);
		// If the new retailer is the same as the old one, the change is skipped so no builder call
		// or save is made. A change to null always goes through, even from null.
		if (newRetailer != null && newRetailer.sameAs(oldRetailer)) {
			LOGGER.debug("onOwnBrandRetailerIdChange(): nval is sameAs old");
			return;
		}
		hasParentRetailerProperty.set(newRetailer != null);
		// A retailer bean that is new has no stored item to link to, so it is not written to the
		// builder. hasRetailer still reports true for it.
		if (newRetailer != null && !newRetailer.isNew()) {
			if (explicitSave) {
				LOGGER.debug("onOwnBrandRetailerIdChange(): explicitSave");
				explicitBuilder.retailer(newRetailer.get().get());
			} else {
				LOGGER.debug("onOwnBrandRetailerIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();
				// In immediate mode the change is saved at once, and a database failure is
				// rethrown unchecked because a ChangeListener cannot throw checked exceptions. The
				// saved result is assigned to baseItem here, as in the name and description
				// handlers.
				try {
					baseItem = trug.getProductBrandBuilder(baseItem)
							.retailer(newRetailer.get().get())
							.save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}}			
		} else if (newRetailer == null) {
			if (explicitSave) {
				explicitBuilder.retailer(null);
			} else {
				LOGGER.debug("onOwnBrandRetailerIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getProductBrandBuilder(baseItem)
							.retailer(null)
							.save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		}
		LOGGER.traceExit(message);
	}
	
	/**
	 * The ProductBrand name
	 */
	public String getName() {
		return nameProperty.get();
	}
	public void setName(String name) {
		nameProperty.set(name);
	}
	public StringProperty nameProperty() {
		return nameProperty;
	}
	private void onNameChange(ObservableValue<? extends String> value, String oldName, String newName) {
		final EntryMessage message = LOGGER.traceEntry(
				"onNameChange(): old={}, new={}", oldName, newName);
		if (explicitSave) {
			LOGGER.debug("onNameChange(): explicitSave");
			try {
				explicitBuilder.name(newName);
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		} else {
			LOGGER.debug("onNameChange(): NOT explicitSave");
			ITrug trug = TrugServer.getTrugServer().getTrug();
			// In immediate mode the saved item replaces baseItem, so later builders start from the
			// stored state.
			try {
				baseItem = trug.getProductBrandBuilder(baseItem)
						.name(newName).save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(message);
	}
	
	public ReadOnlyBooleanProperty duplicateNameProperty() {
		return duplicateNameProperty.getReadOnlyProperty();
	}

	/**
	 * Examines whether a duplicate Name exists<br>
	 * Sets the state of the duplicateNameProperty;
	 * any binding for this property will be updated.<br>
	 * Can be used by Controllers without having to update the Bean,
	 * to check if a proposed Name will be duplicate; for instance,
	 * if the user is typing into a control, and needs instant feedback
	 * on whether the text typed will give a duplicated item.
	 * @param checkName the Name to check for duplication
	 * @return <code>true</code> if a duplicate exists, <code>false</code> otherwise
	 */
	public boolean checkForDuplicateName(String checkName) {
		boolean nameDuplicate;
		// This check uses the pending builder when edits are buffered, so the name being typed is
		// checked against the state being edited. It does not change the bean's name.
		if (explicitSave) {
			LOGGER.debug("checkNameDuplicate(): explicitSave");
			try {
				nameDuplicate = explicitBuilder.isNameDuplicate(checkName);
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		} else {
			LOGGER.debug("checkNameDuplicate(): NOT explicitSave");
			ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				nameDuplicate = trug.getProductBrandBuilder(baseItem).isNameDuplicate(checkName);
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}
		duplicateNameProperty.set(nameDuplicate);
		return nameDuplicate;
	}
	
	/**
	 * The ProductBrand Description
	 */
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
			String oldDescription, String newDescription) {
		
		final EntryMessage message = LOGGER.traceEntry(
				"onDescriptionChange(): old={}, new={}", oldDescription, newDescription);
		if (explicitSave) {
			LOGGER.debug("onDescriptionChange(): explicitSave");
			explicitBuilder.description(newDescription);
		} else {
			LOGGER.debug("onDescriptionChange(): NOT explicitSave");
			ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				baseItem = trug.getProductBrandBuilder(baseItem)
						.description(newDescription)
						.save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(message);
	}
	
	/**
	 * The Last Updated date and time, as a LocalDateTime
	 * This property is read-only
	 */
	public LocalDateTime getLastUpdated() {
		return lastUpdatedProperty.get();
	}
	public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {
		return lastUpdatedProperty.getReadOnlyProperty();
	}
	
	/**
	 * The Created date and time, as a LocalDateTime
	 * This property is read-only
	 */
	public LocalDateTime getCreated() {
		return createdProperty.get();
	}
	public ReadOnlyObjectProperty<LocalDateTime> createdProperty() {
		return createdProperty.getReadOnlyProperty();
	}
	
	/**
	 * The Product entries for this ProductBrand
	 */
	public ObservableList<ProductBean> getProduct() throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("getProduct()");
		if (childrenProduct == null) {
			childrenProduct = FXCollections.observableArrayList();
			for (IProduct item :
							TrugServer.getTrugServer().getTrug().getProductLister()
									.productBrand(baseItem).fetch()) {
					childrenProduct.add(new ProductBean(item));
			}
		}
		LOGGER.traceExit(message);
		return childrenProduct;
	}
	
	//--------------------------------------------------
	// Comment Handling

	@Override
	public ObservableList<CommentBean> getComments() {
		final EntryMessage message = LOGGER.traceEntry("getComments()");
		return LOGGER.traceExit(message, beanCommentHandler.getComments());
	}
	@Override
	public ReadOnlyStringProperty commentTextProperty() {
		// The text is copied from the current comment handler on each call, because setValues()
		// and setDefaults() replace that handler.
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
		return commentTextProperty;
	}
	
	@Override
	public void addComment(String text) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("addComment({})", text);
		if (text == null || text.isBlank()) {
			return;
		}
		// The comment handler is updated first in both modes. In buffered mode the change reaches
		// the database only through saveComments() during save().
		beanCommentHandler.addComment(text);
		if (explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug().getProductBrandBuilder(baseItem)
					.addComment(text)
					.save();
			// Reloading the values after saving also rebuilds the comment handler from the saved
			// item.
			setValues();
		}
		LOGGER.traceExit(message);
	}
	
	@Override
	public void addComment(CommentBean bean) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry(
				"addComment(comment bean): comment: {}, text : {}", bean,
				(bean==null?"null":bean.getComment()));
		if (bean == null) {
			return;
		}
		if (bean.getParentType() != this.getType()) {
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
			baseItem = TrugServer.getTrugServer().getTrug().getProductBrandBuilder(baseItem)
					.addComment(bean.getComment())
					.save();
			setValues();
		}
		LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
		LOGGER.traceExit(message);
	}
	
	@Override
	public void changeCommentText(CommentBean bean, String text) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry(
				"changeCommentText(): comment={}, text={}", bean, text);
		if (text == null || text.isBlank()) {
			return;
		}
		// With no existing comment bean, a text change is treated as adding a new comment.
		if (bean == null) {
			addComment(text);
			return;
		}
		if (bean.getParentType() != this.getType()) {
			return;
		}
		beanCommentHandler.changeCommentText(bean, text);
		if (explicitSave) {
			LOGGER.debug("changeCommentText(): explicitSave");
		} else {
			LOGGER.debug("changeCommentText(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug().getProductBrandBuilder(baseItem)
					.changeComment(bean.get().get(), text)
					.save();
			setValues();
		}
		LOGGER.traceExit(message);
	}
	
	@Override
	public void changeCommentDate(CommentBean bean, LocalDate date) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry(
				"changeCommentDate(): comment={}, date={}", bean, date);
		if (date == null) {
			return;
		}
		if (bean == null) {
			return;
		}
		if (bean.getParentType() != this.getType()) {
			return;
		}
		beanCommentHandler.changeCommentDate(bean, date);
		if (explicitSave) {
			LOGGER.debug("changeCommentDate(): explicitSave");
		} else {
			LOGGER.debug("changeCommentDate(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug().getProductBrandBuilder(baseItem)
					.changeComment(bean.get().get(), date)
					.save();
			setValues();
		}
		LOGGER.traceExit(message);
	}
	
	@Override
	public void deleteComment(CommentBean bean) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry(
				"deleteComment(): comment={}", bean);
		if (bean == null) {
			return;
		}
		if (bean.getParentType() != this.getType()) {
			return;
		}
		beanCommentHandler.deleteComment(bean);
		if (explicitSave) {
			LOGGER.debug("deleteComment(): explicitSave");
		} else {
			LOGGER.debug("deleteComment(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug().getProductBrandBuilder(baseItem)
					.deleteComment(bean.get().get())
					.save();
			setValues();
		}
		LOGGER.traceExit(message);
	}

	
	//------------------------------------------------------------
	// Update methods
	
	public boolean isSaveRequired() {
		// This reports the edit mode, not whether there are unsaved edits; use needSave() for
		// that.
		return explicitSave;
	}
	public void setSaveRequired(boolean saveRequired) {
		saveRequiredProperty.set(saveRequired);
	}	
	public BooleanProperty saveRequiredProperty() {
		return saveRequiredProperty;
	}

	/**
	 * Indicates whether there are any changes pending to the data values
	 * represented by this bean.<p>
	 * Can be called at any time; for plain ProductBrandBeans, the result is
	 * always <code>false</code>; for "test-run" ProductBrandBeans, the result
	 * will indicate whether there are pending changes; for example, if a new bean
	 * had values set, calling this method will result in <code>true</code>.
	 * @return <code>true</code> if there are changes pending for saving
	 */
	@Override
	public boolean needSave() {
		if (!explicitSave) { return false; }
		// Both the builder and the comment handler are checked, because comment edits are held in
		// the handler rather than in the builder until save().
		return explicitBuilder.needSave() || beanCommentHandler.needSave();
	}

	/**
	 * To be checked before a save() action is attempted
	 * @return <code>true</code> if a save action (of an updated bean)
	 * or a create action (of a new bean) can be carried out;
	 * for a bean which is already saved, and has no pending updates, the result
	 * is irrelevant, but will always return <code>true</code>.
	 */
	public boolean canSave() {
		if (!explicitSave) { return true; }
		return explicitBuilder.canSave();
	}
	
	@Override
	public void save() throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("save()");
		if (!explicitSave) { return; }
		// Comments are pushed into the builder before the needSave() check, so a save where only
		// comments changed is still written.
		saveComments();
		if (!explicitBuilder.needSave()) { return; }
		if (!explicitBuilder.canSave()) {
			throw new IllegalStateException(
				"ProductBrandBean: cannot save at this time - mandatory values not set");
		} else {
			// The builder returns the stored item, which becomes the new base item. saveRequired
			// is cleared last, so the listener drops the builder only after baseItem is set.
			baseItem = explicitBuilder.save();
			LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", baseItem.getComments());
			if (newItem) {
				declareBaseListeners();
				addBaseListeners();
			}
			setValues();
			saveRequiredProperty.set(false);
			if (explicitSave) {	// saveRequired was already false, so no change fired above
				explicitSave = false;
				explicitBuilder = null;
			}
		}
		LOGGER.traceExit(message);
	}
	private void saveComments() {
		LOGGER.traceEntry("saveComments()");
		beanCommentHandler.saveComments(
			(bean) -> explicitBuilder.addComment(bean.getComment()),
			(bean) -> explicitBuilder.changeComment(bean.get().get(), bean.getComment()),
			(bean) -> explicitBuilder.changeComment(bean.get().get(), bean.getDate()),
			(bean) -> explicitBuilder.deleteComment(bean.get().get()));
	}
	
	@Override
	public void delete() throws GNDBException {
		LOGGER.traceEntry("delete()");
		// A bean that has never been saved has nothing stored to delete.
		if (newItem) { return; }
		if (explicitSave) {
			explicitBuilder.delete();
			saveRequiredProperty.set(false);
		} else {
			TrugServer.getTrugServer().getTrug()
					.getProductBrandBuilder(baseItem).delete();
		}
	}

	/**
	 * Only a bean in buffered mode has anything to discard. A new bean keeps its buffered state,
	 * because there is no stored item to restore from.
	 */
	public void cancelEdit() {
		if (!explicitSave) { return; }
		// setValues() restores the values from the base item
		if (newItem) { return; }
		// saveRequired is cleared before setValues(), so the builder is dropped before the
		// properties are reset. Otherwise the reset values would be fed into the builder as fresh
		// edits.
		saveRequiredProperty.set(false);
		// The listeners are off during the reset, so the stored values are not written back.
		removeListeners();
		setValues();
		addListeners();
	}
	/**
	 * Sets defaults appropriate for a new Bean (one that is 
	 * not wrapping an existing ProductBrand)
	 */
	private void setDefaults() {
		saveRequiredProperty.setValue(false);
		nameProperty.setValue("");
		descriptionProperty.setValue("");
		lastUpdatedProperty.setValue(LocalDateTime.now());
		createdProperty.setValue(LocalDateTime.now());
		this.childrenProduct = null;
		// Clearing this listener has no effect on the base item's listeners; those are detached
		// separately by removeBaseListeners().
		this.baseItemProductChanged = null;
		isNewProperty.set(true);
		beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());		
	}
	/**
	 * Sets values appropriate for a bean wrapping an existing ProductBrand
	 */
	private void setValues() {
		// This runs with listeners attached when it is called after a save or an edit. Each
		// property that really changes then fires its handler, which saves in immediate mode.
		saveRequiredProperty.setValue(false);
		if (baseItem.getRetailer().isPresent()) {
			hasParentRetailerProperty.set(true);
			parentRetailerProperty.setValue(new RetailerBean(baseItem.getRetailer().get()));
		} else {
			hasParentRetailerProperty.set(false);
			parentRetailerProperty.setValue(null);
		}
		nameProperty.setValue(baseItem.getName());
		descriptionProperty.setValue(baseItem.getDescription().orElse(""));
		lastUpdatedProperty.setValue(baseItem.getLastUpdated());
		createdProperty.setValue(baseItem.getCreated());
		itemKey = baseItem.getKey();
		newItem = false;
		isNewProperty.set(false);
		LOGGER.debug("setvalues(): about to change BeanCommentHandler");
		beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());		
	}
	
	private void addListeners() {
		parentRetailerProperty.addListener(this.ownBrandRetailerIdListener);
		nameProperty.addListener(this.nameListener);
		descriptionProperty.addListener(this.descriptionListener);
	}
	
	private void removeListeners() {
		parentRetailerProperty.removeListener(this.ownBrandRetailerIdListener);
		nameProperty.removeListener(this.nameListener);
		descriptionProperty.removeListener(this.descriptionListener);
	}
	
	/**
	 * Instantiates this Bean's listeners for property changes on the base object.
	 * Call addBaseListeners() to attach the listeners to the base object.
	 */
	private void declareBaseListeners() {
		// When the stored item is deleted, the listeners are detached before setDefaults() so that
		// resetting the properties does not try to save to a deleted item. baseItem is nulled last
		// because removeBaseListeners() needs it to find the listeners.
		this.baseItemDeleted = (event) -> {
			removeListeners();
			removeBaseListeners();
			setDefaults();
			baseItem = null;
		};
		// A replaced event with a null new value is ignored, so the bean keeps its old base item.
		// Listeners move from the old item to the new one around setValues().
		this.baseItemReplaced = (event) -> {
			if (event.getNewValue() != null) {
				removeBaseListeners();
				this.baseItem = (IProductBrand) event.getNewValue();
				removeListeners();
				setValues();
				addListeners();
				addBaseListeners();
			}
		};
		// This only patches the product list once getProduct() has loaded it; before that the list
		// will be fetched fresh anyway. A non-null new value means a product was added, and a
		// non-null old value means one was removed.
		this.baseItemProductChanged = (event) -> {
			if (this.childrenProduct == null) { return; }
			if (event.getNewValue() != null) { // product added
				if (event.getNewValue() instanceof IProduct) {
					this.childrenProduct.add(new ProductBean((IProduct) event.getNewValue()));
				} else {
					throw new IllegalArgumentException("baseItemProductChanged: newVal wrong type");
				}
			} else if (event.getOldValue() != null) { // product deleted
				if (event.getOldValue() instanceof IProduct) {
					// Removal matches on key, and also drops any bean that wraps no product.
					this.childrenProduct.removeIf((bean) -> bean.getValue().isEmpty()
							|| bean.getValue().get().getKey().equals(((IProduct) event.getOldValue()).getKey()));
				} else {
					throw new IllegalArgumentException("baseItemProductChanged: oldVal wrong type");
				}
			}
		};
	}
	
	/**
	 * Attaches listeners to the base item of this ProductBrand.
	 * Enables the Bean to listen for events occurring on the base object,
	 * and reflect them on the properties of the Bean.
	 * Safe to call when baseItem == null.
	 */
	private void addBaseListeners() {
		if (baseItem == null) { return; }
		baseItem.addPropertyChangeListener("deleted", this.baseItemDeleted);
		baseItem.addPropertyChangeListener("replaced", this.baseItemReplaced);
		baseItem.addPropertyChangeListener("Product", this.baseItemProductChanged);
	}
	
	/**
	 * Removes listeners from the base item of this ProductBrand.
	 * Safe to call when baseItem == null.
	 */
	private void removeBaseListeners() {
		if (baseItem == null) { return; }
		baseItem.removePropertyChangeListener("deleted", this.baseItemDeleted);
		baseItem.removePropertyChangeListener("replaced", this.baseItemReplaced);
		baseItem.removePropertyChangeListener("Product", this.baseItemProductChanged);
	}

	@Override
	public String toString() {
		return "ProductBrandBean wrapping " + baseItem;
	}
	

}
