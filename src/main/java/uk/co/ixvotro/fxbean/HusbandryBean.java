/*
 * Wraps one husbandry record as a set of JavaFX properties for data binding, and writes edits back
 * through husbandry builders obtained from the TrugServer. Each editable property has a change
 * listener. In explicit mode, entered by setting saveRequired to true, the listener applies the
 * new value to a held builder and save() stores it. Otherwise the listener builds, saves and
 * re-wraps the record at once. setValues copies the record into the properties. Ancestor,
 * descendant, delete and watch flags and the child lists are fetched on first use and cached, and
 * property change listeners on the record keep the bean in step when the record is deleted or
 * replaced or its to-do lists and reminders change.
 */
package uk.co.ixvotro.fxbean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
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
import uk.co.ixvotro.spi.IAffliction;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryBuilder;
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IReminder;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.IToDoList;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * The bean either wraps an existing record, with baseItem non-null, or starts empty in explicit
 * mode and gets its record on the first successful save().
 */
public final class HusbandryBean implements INotebookBean {

	private static final Logger	LOGGER			= LogManager.getLogger();

	/**
	 * The wrapped record. It is null for a bean built with no argument until save() stores it.
	 * Every immediate save replaces it with the returned record, so later builders start from the
	 * latest copy.
	 */
	private IHusbandry			baseItem		= null;
	/**
	 * Key of the wrapped record, copied in the constructor and in setValues; it stays 0 while no
	 * record is wrapped.
	 */
	private Integer				itemKey			= 0;

	/**
	 * True from the construction of an empty bean until setValues runs after its first save. It
	 * guards dropLeaf, delete, cancelEdit and the child list loads.
	 */
	private boolean				newItem			= false;
	/**
	 * When true, edits go to explicitBuilder and are stored only by save(); when false, each edit
	 * is saved at once. Outside the saveRequired listener, only the tail of save() changes it.
	 */
	private boolean				explicitSave	= false;
	/**
	 * Bindable switch for explicit mode. The listener added in the constructor decides when
	 * explicitSave and explicitBuilder actually change, so this value and the field can differ.
	 */
	private final SimpleBooleanProperty
								saveRequiredProperty
													= new SimpleBooleanProperty(this, "saveRequired", explicitSave);

	/**
	 * Builder holding pending edits in explicit mode. It is null whenever explicitSave is false,
	 * so every use sits behind an explicitSave check.
	 */
	private IHusbandryBuilder	explicitBuilder	= null;

	/**
	 * Created by declareBaseListeners and attached to baseItem by addBaseListeners: deletion
	 * resets the bean, replacement re-wraps the new record.
	 */
	private PropertyChangeListener
								baseItemDeleted;
	private PropertyChangeListener
								baseItemReplaced;

	private final SimpleObjectProperty<HusbandryClassBean>
								parentHusbandryClassProperty
													= new SimpleObjectProperty<>(this, "husbandryClass", null);
	/**
	 * Kept in a field so that removeListeners and addListeners can detach and reattach the same
	 * instance.
	 */
	private final ChangeListener<HusbandryClassBean>
								husbandryClassIdListener
													= (value, oldValue, newValue) -> onHusbandryClassIdChange(
															value, oldValue, newValue);
	private final SimpleObjectProperty<PlantSpeciesBean>
								parentPlantSpeciesProperty
													= new SimpleObjectProperty<>(this, "plantSpecies", null);
	private final ChangeListener<PlantSpeciesBean>
								plantSpeciesIdListener
													= (value, oldValue, newValue) -> onPlantSpeciesIdChange(
															value, oldValue, newValue);
	private final SimpleObjectProperty<PlantVarietyBean>
								parentPlantVarietyProperty
													= new SimpleObjectProperty<>(this, "plantVariety", null);
	private final ChangeListener<PlantVarietyBean>
								plantVarietyIdListener
													= (value, oldValue, newValue) -> onPlantVarietyIdChange(value,
															oldValue, newValue);
	/**
	 * Mirrors whether a plant variety is set. Both onPlantVarietyIdChange and setValues update it;
	 * setValues sets it directly because the handler may be detached while values load.
	 */
	private final ReadOnlyBooleanWrapper
								hasParentPlantVarietyProperty
													= new ReadOnlyBooleanWrapper(this, "hasPlantVariety", false);

	private final SimpleObjectProperty<AfflictionBean>
								parentAfflictionProperty
													= new SimpleObjectProperty<>(this, "affliction", null);
	private final ChangeListener<AfflictionBean>
								terminalAfflictionIdListener
													= (value, oldValue, newValue) -> onTerminalAfflictionIdChange(
															value, oldValue, newValue);
	private final ReadOnlyBooleanWrapper
								hasParentAfflictionProperty
													= new ReadOnlyBooleanWrapper(this, "hasAffliction", false);

	private final SimpleObjectProperty<LocationBean>
								parentLocationProperty
													= new SimpleObjectProperty<>(this, "location", null);
	private final ChangeListener<LocationBean>
								locationIdListener
													= (value, oldValue, newValue) -> onLocationIdChange(value,
															oldValue, newValue);
	private final ReadOnlyBooleanWrapper
								hasParentLocationProperty
													= new ReadOnlyBooleanWrapper(this, "hasLocation", false);

	/**
	 * Defaults to today for a new bean. Its handler has no sameness check, so each reported change
	 * is written.
	 */
	private final SimpleObjectProperty<LocalDate>
								dateProperty	= new SimpleObjectProperty<>(this, "date", LocalDate.now());
	private final ChangeListener<LocalDate>
								dateListener	= (value, oldValue, newValue) -> onDateChange(value, oldValue,
														newValue);
	private final SimpleStringProperty
								quantityProperty
													= new SimpleStringProperty(this, "quantity", "");
	private final ChangeListener<String>
								quantityListener
													= (value, oldValue, newValue) -> onQuantityChange(value, oldValue,
															newValue);

	/**
	 * Exposed read-only. Set to now for a new bean and copied from the record by setValues.
	 */
	private final ReadOnlyObjectWrapper<LocalDateTime>
								lastUpdatedProperty
													= new ReadOnlyObjectWrapper<>(this, "lastUpdated",
															LocalDateTime.now());
	private final ReadOnlyObjectWrapper<LocalDateTime>
								createdProperty	= new ReadOnlyObjectWrapper<>(this, "created",
														LocalDateTime.now());

	/**
	 * Null until first queried, then cached. After that it changes only through the direct sets in
	 * setAncestor, dropLeaf and notifyDescendantAdded, never by a new query.
	 */
	private ReadOnlyBooleanWrapper
								canDeleteProperty
													= null;
	private ReadOnlyBooleanWrapper
								hasAncestorProperty
													= null;
	private ReadOnlyBooleanWrapper
								hasDescendantProperty
													= null;
	private ReadOnlyBooleanWrapper
								isNewProperty	= new ReadOnlyBooleanWrapper(this, "isNew", newItem);

	/**
	 * Holds this bean's comment list. setDefaults and setValues rebuild it from baseItem; in
	 * explicit mode it keeps comment edits until saveComments hands them to the builder.
	 */
	private BeanCommentHandler<IHusbandry>
								beanCommentHandler;
	/**
	 * Copy of the handler's comment text, refreshed only when commentTextProperty() is called.
	 */
	private final ReadOnlyStringWrapper
								commentTextProperty
													= new ReadOnlyStringWrapper(this, "commentText", "");

	private ObservableList<ToDoListBean>
								childrenToDoList= null;
	private PropertyChangeListener
								baseItemToDoListChanged;
	private ObservableList<ReminderBean>
								childrenReminder	= null;
	private PropertyChangeListener
								baseItemReminderChanged;

	/**
	 * Cache for hasWatchFor; save() clears it so that it is recomputed from freshly loaded lists.
	 */
	private ReadOnlyBooleanWrapper
								hasWatchForProperty	= null;
	/**
	 * Refreshed from the first to-do list, or else the first reminder, each time its property
	 * method is called.
	 */
	private final ReadOnlyObjectWrapper<HusbandryClassBean>
								watchForHusbandryClassProperty
														= new ReadOnlyObjectWrapper<>(this, "watchForHusbandryClass",
																null);
	private final ReadOnlyObjectWrapper<LocalDate>
								watchForDateProperty
														= new ReadOnlyObjectWrapper<>(this, "watchForDate", null);

	/**
	 * Default (no arg) constructor. Attribute values are set to default
	 */
	public HusbandryBean() {
		// Passing null makes the bean a new item in explicit mode.
		this(null);
	}

	/**
	 * Construct a new HusbandryBean wrapping an IHusbandry
	 *
	 * @param aHusbandry
	 *            the IHusbandry to wrap. If null then set defaults and allow
	 *            assignment to occur. Otherwise listen for change and wrap it
	 */
	public HusbandryBean(final IHusbandry aHusbandry) {

		// For a new bean, setting true creates a builder for a null record. Setting false leaves
		// explicit mode only once baseItem is non-null, so an unsaved bean keeps its builder and
		// pending edits.
		ChangeListener<Boolean> listener = (value, oldValue, newValue) -> {
			if (newValue && !explicitSave) {
				explicitSave = true;
				explicitBuilder = TrugServer.getTrugServer().getTrug()
						.getHusbandryBuilder(baseItem);
			}
			if (!newValue && explicitSave && baseItem != null) {
				explicitSave = false;
				explicitBuilder = null;
			}
		};
		saveRequiredProperty.addListener(listener);

		// setDefaults clears saveRequired, which is no change from the initial false. The final
		// set(true) then enters explicit mode, so edits to the new bean collect in a builder until
		// save().
		if (aHusbandry == null) {
			newItem = true;
			addListeners();
			setDefaults();
			saveRequiredProperty.set(true);
		} else {
			baseItem = aHusbandry;
			itemKey = baseItem.getKey();

			// Values are loaded before the handlers are attached, so copying the record into the
			// properties does not write it back.
			newItem = false;
			setValues();
			addListeners();

			// The base listeners must be declared before they can be attached; the order of these
			// two calls matters.
			declareBaseListeners();
			addBaseListeners();
		}
	}

	/**
	 * Same as getValue: empty while no record is wrapped.
	 */
	public Optional<IHusbandry> get() {
		return getValue();
	}

	public Optional<IHusbandry> getValue() {
		return Optional.ofNullable(baseItem);
	}

	@Override
	public NotebookEntryType getType() {
		return NotebookEntryType.HUSBANDRY;
	}

	@Override
	public Integer getKey() {
		return itemKey;
	}

	/**
	 * Two beans match only when both are husbandry beans wrapping records that the record's own
	 * sameAs treats as the same. An unsaved bean matches nothing, not even itself.
	 */
	@Override
	public boolean sameAs(final INotebookBean other) {
		if (other == null || other.getType() != NotebookEntryType.HUSBANDRY) {
			return false;
		}
		if (((HusbandryBean)other).baseItem == null || baseItem == null) {
			return false;
		}
		return baseItem.sameAs(((HusbandryBean)other).baseItem);
	}

	/*
	 * -------------------------------------------------------------------------
	 * Methods for accessing/updating Bean attributes The below get/set/Property
	 * methods are required for JavaFx databinding
	 * -------------------------------------------------------------------------
	 */

	@Override
	public boolean isNew() {
		return isNewProperty().get();
	}

	@Override
	public ReadOnlyBooleanProperty isNewProperty() {
		if (this.isNewProperty == null) {
			this.isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
		}
		return this.isNewProperty.getReadOnlyProperty();
	}

	/**
	 * Query if we can delete
	 *
	 * @return true if we can delete, false otherwise
	 * @throws uk.co.ixvotro.spi.GNDBException
	 *             on if GNDB throws
	 */
	@Override
	public boolean canDelete() throws GNDBException {
		// Backed by the cached property, so the answer is computed once per bean.
		return canDeleteProperty().get();
	}

	/**
	 * Property to query if we can delete
	 *
	 * @return true if we can delete, false otherwise
	 * @throws uk.co.ixvotro.spi.GNDBException
	 *             on if GNDB throws
	 */
	@Override
	public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
		// Asked once through a builder for the current record; later changes to the record do not
		// update the cached value.
		if (this.canDeleteProperty == null) {
			boolean cd = TrugServer.getTrugServer().getTrug().getHusbandryBuilder(baseItem)
					.canDelete();
			this.canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", cd);
		}
		return this.canDeleteProperty.getReadOnlyProperty();
	}

	/**
	 * Query if a HusbandryEntry has a watch for it
	 *
	 * @return true if a ToDo or a Reminder exists
	 *
	 * @throws GNDBException
	 *             on if GNDB throws
	 */
	public boolean hasWatchFor() throws GNDBException {
		// Backed by the cached property; the first call loads both child lists.
		return hasWatchForProperty().get();
	}

	/**
	 * Property to query if a HusbandryEntry has a watch for it
	 *
	 * @return true if a ToDo or a Reminder exists
	 *
	 * @throws GNDBException
	 *             on if GNDB throws
	 */
	public ReadOnlyBooleanProperty hasWatchForProperty() throws GNDBException {
		// Loading both child lists is a side effect relied on by the watch getters. With 0
		// reminders and 2 to-do lists the value is !(true && false), which is true; it is false
		// only when both lists are empty.
		if (this.hasWatchForProperty == null) {
			TrugServer.getTrugServer().getTrug();
			getReminder();
			getToDoList();
			boolean hwf = !(this.childrenReminder.isEmpty() && this.childrenToDoList.isEmpty());

			this.hasWatchForProperty = new ReadOnlyBooleanWrapper(this, "hasWatchFor", hwf);
		}
		return this.hasWatchForProperty.getReadOnlyProperty();
	}

	/**
	 * Get the class of watch
	 *
	 * @return the HusbandryClass of the watch
	 *
	 * @throws GNDBException
	 *             on if GNDB throws
	 */
	public HusbandryClassBean getWatchForHusbandryClass() throws GNDBException {
		return watchForHusbandryClassProperty().get();
	}

	/**
	 * Property to get the class of watch
	 *
	 * @return the HusbandryClass of the watch
	 *
	 * @throws GNDBException
	 *             on if GNDB throws
	 */
	public ReadOnlyObjectProperty<HusbandryClassBean> watchForHusbandryClassProperty()
			throws GNDBException {
		// hasWatchFor() has loaded both lists, so they are non-null here. A to-do list takes
		// precedence over a reminder. With no watch, the previously held value is left in place.
		if (hasWatchFor()) {
			if (!this.childrenToDoList.isEmpty()) {
				watchForHusbandryClassProperty.setValue(this.childrenToDoList.get(0)
						.getHusbandryClass());
			} else if (!this.childrenReminder.isEmpty()) {
				watchForHusbandryClassProperty.setValue(this.childrenReminder.get(0)
						.getHusbandryClass());
			}
		}
		return watchForHusbandryClassProperty.getReadOnlyProperty();
	}

	/**
	 * Get the watch date
	 *
	 * @return the watch date
	 *
	 * @throws GNDBException
	 *             on if GNDB throws
	 */
	public LocalDate getWatchForDate() throws GNDBException {
		return watchForDateProperty().get();
	}

	/**
	 * Get the watch date property
	 *
	 * @return the watch date
	 *
	 * @throws GNDBException
	 *             on if GNDB throws
	 */
	public ReadOnlyObjectProperty<LocalDate> watchForDateProperty() throws GNDBException {
		// Takes the date of the husbandry behind the first to-do list, or else the first
		// reminder's showFrom. With no watch, the old value stays.
		if (hasWatchFor()) {
			if (!this.childrenToDoList.isEmpty()) {
				watchForDateProperty.setValue(this.childrenToDoList.get(0).getHusbandry().getDate());
			} else if (!this.childrenReminder.isEmpty()) {
				watchForDateProperty.setValue(this.childrenReminder.get(0).getShowFrom());
			}
		}
		return watchForDateProperty.getReadOnlyProperty();
	}

	@Override
	public boolean hasAncestor() throws GNDBException {
		return hasAncestorProperty().get();
	}

	@Override
	public ReadOnlyBooleanProperty hasAncestorProperty() throws GNDBException {
		// The server is queried only while no wrapper exists. getHasAncestorProperty creates it
		// with false before the result is set, so the answer lands in the same wrapper that
		// setAncestor and dropLeaf update.
		if (this.hasAncestorProperty == null) {
			boolean ha = TrugServer.getTrugServer().getTrug().getHusbandryBuilder(baseItem)
					.hasAncestor();
			getHasAncestorProperty().set(ha);
		}
		return this.hasAncestorProperty.getReadOnlyProperty();
	}

	/**
	 * Creates the wrapper without querying, so setAncestor can mark the flag before anything has
	 * asked for it. A later hasAncestorProperty() then reuses that value instead of querying.
	 */
	private ReadOnlyBooleanWrapper getHasAncestorProperty() {
		if (hasAncestorProperty == null) {
			hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
		}
		return hasAncestorProperty;
	}

	@SuppressWarnings("unchecked")
	@Override
	public StoryLineTree<? extends INotebookBean> getAncestors() throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("getAncestors()");
		// An unsaved bean, or one whose cached flag says it has no ancestor, gets an empty tree
		// without a server call.
		if (baseItem == null) {
			return StoryLineTree.emptyTree();
		}
		if (!hasAncestor()) {
			return StoryLineTree.emptyTree();
		}

		// Copies the stored ancestor tree, turning each entry into the bean class for its type.
		// The cast is unchecked because copyTree's result type is not declared as a bean tree.
		StoryLineTree<? extends INotebookBean> tree =
				(StoryLineTree<? extends INotebookBean>)TrugServer
						.getTrugServer()
						.getTrug()
						.getHusbandryBuilder(baseItem)
						.getAncestors()
						.copyTree((entry) -> {
							INotebookBean result = null;
							// The five handled entry types each map to their wrapping bean class;
							// any other type becomes a null node in the copy.
							switch (entry.getType()) {
							case PURCHASEITEM:
								result = new PurchaseItemBean((IPurchaseItem)entry);
								break;
							case GROUNDWORK:
								result = new GroundworkBean((IGroundwork)entry);
								break;
							case AFFLICTIONEVENT:
								result = new AfflictionEventBean((IAfflictionEvent)entry);
								break;
							case HUSBANDRY:
								result = new HusbandryBean((IHusbandry)entry);
								break;
							case SALEITEM:
								result = new SaleItemBean((ISaleItem)entry);
								break;
							default:
								result = null;
							}
							return result;
						});
		return LOGGER.traceExit(message, tree);
	}

	/**
	 * In explicit mode the link waits in the builder for save(); otherwise it is saved at once and
	 * baseItem becomes the saved record. The parent must wrap a stored record, because
	 * parent.get().get() throws NoSuchElementException on an empty Optional. Both this bean's
	 * ancestor flag and the parent's descendant flag are then set without a query.
	 */
	public void setAncestor(final PurchaseItemBean parent) throws GNDBException {
		LOGGER.debug("setAncestor(): explicitSave: {}, parent: {}", explicitSave,
				parent);
		if (explicitSave) {
			explicitBuilder.ancestor(parent.get().get());
		}
		else {
			baseItem = TrugServer.getTrugServer().getTrug().getHusbandryBuilder(baseItem)
					.ancestor(parent.get().get()).save();
		}
		getHasAncestorProperty().set(true);
		parent.notifyDescendantAdded();
		LOGGER.debug("[ {} ] made descendant of [ {} ]", baseItem,
				parent.get().get());
	}

	/**
	 * Same steps as the purchase item overload, with a groundwork parent.
	 */
	public void setAncestor(final GroundworkBean parent) throws GNDBException {
		LOGGER.debug("setAncestor(): explicitSave: {}, parent: {}", explicitSave,
				parent);
		if (explicitSave) {
			explicitBuilder.ancestor(parent.get().get());
		}
		else {
			baseItem = TrugServer.getTrugServer().getTrug().getHusbandryBuilder(baseItem)
					.ancestor(parent.get().get()).save();
		}
		getHasAncestorProperty().set(true);
		parent.notifyDescendantAdded();
		LOGGER.debug("[ {} ] made descendant of [ {} ]", baseItem,
				parent.get().get());
	}

	/**
	 * Same steps as the purchase item overload, with an affliction event parent.
	 */
	public void setAncestor(final AfflictionEventBean parent) throws GNDBException {
		LOGGER.debug("setAncestor(): explicitSave: {}, parent: {}", explicitSave,
				parent);
		if (explicitSave) {
			explicitBuilder.ancestor(parent.get().get());
		}
		else {
			baseItem = TrugServer.getTrugServer().getTrug().getHusbandryBuilder(baseItem)
					.ancestor(parent.get().get()).save();
		}
		getHasAncestorProperty().set(true);
		parent.notifyDescendantAdded();
		LOGGER.debug("[ {} ] made descendant of [ {} ]", baseItem,
				parent.get().get());
	}

	/**
	 * Same steps as the purchase item overload, with another husbandry as parent; that bean's
	 * descendant flag is set through notifyDescendantAdded.
	 */
	public void setAncestor(final HusbandryBean parent) throws GNDBException {
		LOGGER.debug("setAncestor(): explicitSave: {}, parent: {}", explicitSave,
				parent);
		if (explicitSave) {
			explicitBuilder.ancestor(parent.get().get());
		} else {
			baseItem = TrugServer.getTrugServer().getTrug().getHusbandryBuilder(baseItem)
					.ancestor(parent.get().get()).save();
		}
		getHasAncestorProperty().set(true);
		parent.notifyDescendantAdded();
		LOGGER.debug("[ {} ] made descendant of [ {} ]", baseItem,
				parent.get().get());
	}

	/**
	 * Sets this husbandry leaf as an orphan
	 *
	 * Only possible if there are no descendants and it has an ancestor;
	 * otherwise nothing is done.
	 *
	 * @throws GNDBException
	 *             on if GNDB throws
	 */
	public void dropLeaf() throws GNDBException {

		LOGGER.debug("dropLeaf(): explicitSave: {}", explicitSave);

		// An unsaved bean has no links to drop.
		if (newItem) {
			return;
		}
		// Calling hasDescendant() and hasAncestor() here also creates both cached wrappers, so
		// hasAncestorProperty is non-null when it is cleared below.
		if (hasDescendant()) {
			return;
		}
		if (!hasAncestor()) {
			return;
		}

		if (explicitSave) {
			explicitBuilder.dropLeaf();
			// The drop is written at once; explicit mode and the edits pending in the builder stay.
		}
		else {
			TrugServer.getTrugServer().getTrug().getHusbandryBuilder(baseItem)
					.dropLeaf();
		}
		// Cleared directly because the cached wrapper is never queried again once it exists.
		hasAncestorProperty.set(false);

		LOGGER.info("[ {} ] orphaned", baseItem);
	}

	/**
	 * Query if <i>this</i> has a descendant
	 *
	 * @return true if there is a descendant of <i>this</i>
	 *
	 * @throws GNDBException
	 */
	@Override
	public boolean hasDescendant() throws GNDBException {
		return hasDescendantProperty().get();
	}

	/**
	 * Property to query if <i>this</i> has a descendant
	 *
	 * @return true if there is a descendant of <i>this</i>
	 *
	 * @throws GNDBException
	 */
	@Override
	public ReadOnlyBooleanProperty hasDescendantProperty() throws GNDBException {
		// Asked once through a builder; afterwards only notifyDescendantAdded changes the cached
		// value.
		if (this.hasDescendantProperty == null) {
			boolean hasDescendant = TrugServer.getTrugServer().getTrug().getHusbandryBuilder(baseItem)
					.hasDescendant();
			this.hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant",
					hasDescendant);
		}
		return this.hasDescendantProperty.getReadOnlyProperty();
	}

	/**
	 * Convenience method to synchronise bean with model whenever a descendant
	 * is added.
	 *
	 */
	/* default */void notifyDescendantAdded() {
		// If no wrapper exists yet, it is created already true, so a later hasDescendantProperty()
		// returns true without a server query.
		if (hasDescendantProperty == null) {
			hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant",
					true);
		}
		else {
			hasDescendantProperty.set(true);
		}
	}

	@Override
	public StoryLineTree<? extends INotebookBean> getDescendants() throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("getDescendants()");
		// Unlike getAncestors, this consults no cached flag. It asks the builder for the tree on
		// every call and treats a null tree as empty.
		if (baseItem == null) {
			return StoryLineTree.emptyTree();
		}
		final StoryLineTree<? extends INotebookEntry> descendants = TrugServer.getTrugServer().getTrug()
				.getHusbandryBuilder(baseItem)
				.getDescendants();
		if (descendants == null) {
			return StoryLineTree.emptyTree();
		}
		// Same type-to-bean mapping as getAncestors; entries of other types become null nodes.
		final StoryLineTree<? extends INotebookBean> tree =
				(StoryLineTree<? extends INotebookBean>)descendants
						.copyTree((entry) -> {
							INotebookBean result = null;
							switch (entry.getType()) {
							case PURCHASEITEM:
								result = new PurchaseItemBean((IPurchaseItem)entry);
								break;
							case GROUNDWORK:
								result = new GroundworkBean((IGroundwork)entry);
								break;
							case AFFLICTIONEVENT:
								result = new AfflictionEventBean((IAfflictionEvent)entry);
								break;
							case HUSBANDRY:
								result = new HusbandryBean((IHusbandry)entry);
								break;
							case SALEITEM:
								result = new SaleItemBean((ISaleItem)entry);
								break;
							default:
								result = null;
							}
							return result;
						});

		return LOGGER.traceExit(message, tree);
	}

	public HusbandryClassBean getHusbandryClass() {
		return husbandryClassProperty().getValue();
	}

	public void setHusbandryClass(final HusbandryClassBean bean) {
		// Setting the property runs the class handler, which writes the change unless it is
		// filtered out.
		husbandryClassProperty().setValue(bean);
	}

	public void setHusbandryClass(final IHusbandryClass husbandryClass) {
		// Wraps the record in a new bean; the handler's sameAs check stops a write when it is the
		// current class.
		husbandryClassProperty().setValue(new HusbandryClassBean(husbandryClass));
	}

	public ObjectProperty<HusbandryClassBean> husbandryClassProperty() {
		return parentHusbandryClassProperty;
	}

	/**
	 * A null class is ignored, so the class cannot be cleared from here, and a bean for an unsaved
	 * class is shown but not written. Otherwise the class goes to the builder in explicit mode or
	 * is saved at once. A ChangeListener cannot throw checked exceptions, so a GNDBException is
	 * rethrown wrapped in GNDBRuntimeException.
	 */
	private void onHusbandryClassIdChange(
			final ObservableValue<? extends HusbandryClassBean> value,
			final HusbandryClassBean oldBean, final HusbandryClassBean newBean) {
		EntryMessage message = LOGGER.traceEntry(
				"onHusbandryClassIdChange(): old={}, new={}", oldBean, newBean);

		if (newBean == null) {
			LOGGER.debug("onHusbandryClassIdChange(): nval is null");
			return;
		}

		// Avoids a write when a fresh bean for the same class replaces the current one, as
		// setValues does whenever it runs with handlers attached.
		if (newBean.sameAs(oldBean)) {
			LOGGER.debug("onHusbandryClassIdChange(): nval is sameAs old");
			return;
		}

		if (!newBean.isNew()) {
			if (explicitSave) {
				explicitBuilder.husbandryClass(newBean.get().get());
			}
			else {
				LOGGER.debug("onHusbandryClassIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getHusbandryBuilder(baseItem)
							.husbandryClass(newBean.get().get())
							.save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		}

		LOGGER.traceExit(message);
		return;
	}

	public PlantSpeciesBean getPlantSpecies() {
		return plantSpeciesProperty().getValue();
	}

	public void setPlantSpecies(final PlantSpeciesBean bean) {
		plantSpeciesProperty().setValue(bean);
	}

	public void setPlantSpecies(final IPlantSpecies plantSpecies) {
		// Wraps the species in a new bean; the handler decides whether it is written.
		plantSpeciesProperty().setValue(new PlantSpeciesBean(plantSpecies));
	}

	public ObjectProperty<PlantSpeciesBean> plantSpeciesProperty() {
		return parentPlantSpeciesProperty;
	}

	/**
	 * Follows the same rules as the class handler: null is ignored, an unsaved species is not
	 * written, and a failed immediate save surfaces as GNDBRuntimeException.
	 */
	private void onPlantSpeciesIdChange(
			final ObservableValue<? extends PlantSpeciesBean> value,
			final PlantSpeciesBean oldBean,
			final PlantSpeciesBean newBean) {
		EntryMessage message = LOGGER.traceEntry(
				"onPlantSpeciesIdChange(): old={}, new={}", oldBean, newBean);

		if (newBean == null) {
			LOGGER.debug("onPlantSpeciesIdChange(): nval is null");
			return;
		}

		if (newBean.sameAs(oldBean)) {
			LOGGER.debug("onPlantSpeciesIdChange(): nval is sameAs old");
			return;
		}

		if (!newBean.isNew()) {
			if (explicitSave) {
				explicitBuilder.plantSpecies(newBean.get().get());
			}
			else {
				LOGGER.debug("onPlantSpeciesIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getHusbandryBuilder(baseItem)
							.plantSpecies(newBean.get().get())
							.save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		}

		LOGGER.traceExit(message);
		return;
	}


	public boolean hasPlantVariety() {
		// Reads the flag that the variety handler and setValues keep in step with the selection.
		return hasPlantVarietyProperty().getValue();
	}

	public ReadOnlyBooleanProperty hasPlantVarietyProperty() {
		return hasParentPlantVarietyProperty.getReadOnlyProperty();
	}

	public PlantVarietyBean getPlantVariety() {
		return plantVarietyProperty().getValue();
	}

	public void setPlantVariety(final PlantVarietyBean bean) {
		plantVarietyProperty().setValue(bean);
	}

	public void setPlantVariety(final IPlantVariety plantVariety) {
		plantVarietyProperty().setValue(new PlantVarietyBean(plantVariety));
	}

	public ObjectProperty<PlantVarietyBean> plantVarietyProperty() {
		return parentPlantVarietyProperty;
	}

	/**
	 * Unlike class and species, null is accepted and clears the variety. Example: replacing
	 * variety A with null sets hasPlantVariety to false and writes plantVariety(null). Choosing a
	 * bean for an unsaved variety sets the flag to true but writes nothing.
	 */
	private void onPlantVarietyIdChange(
			final ObservableValue<? extends PlantVarietyBean> value,
			final PlantVarietyBean oldBean,
			final PlantVarietyBean newBean) {
		EntryMessage message = LOGGER.traceEntry(
				"onPlantVarietyIdChange(): old={}, new={}", oldBean, newBean);

		// The sameAs check runs only for a non-null bean, since calling it on null would throw
		// NullPointerException.
		if (newBean != null && newBean.sameAs(oldBean)) {
			LOGGER.debug("onPlantVarietyIdChange(): nval is sameAs old");
			return;
		}

		// The flag is updated before any write, so it follows the selection even when nothing is
		// written.
		this.hasParentPlantVarietyProperty.set(newBean != null);

		if (newBean != null && !newBean.isNew()) {
			if (explicitSave) {
				LOGGER.debug("onPlantVarietyIdChange(): explicitSave");
				explicitBuilder.plantVariety(newBean.get().get());
			}
			else {
				LOGGER.debug("onPlantVarietyIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getHusbandryBuilder(baseItem)
							.plantVariety(newBean.get().get())
							.save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		} else if (newBean == null) {
			if (explicitSave) {
				explicitBuilder.plantVariety(null);
			}
			else {
				LOGGER.debug("onPlantVarietyIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getHusbandryBuilder(baseItem)
							.plantVariety(null)
							.save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		}
		LOGGER.traceExit(message);
		return;
	}


	public boolean hasAffliction() {
		// Reads the flag that the affliction handler and setValues keep in step with the
		// selection.
		return hasAfflictionProperty().getValue();
	}

	public ReadOnlyBooleanProperty hasAfflictionProperty() {
		return hasParentAfflictionProperty.getReadOnlyProperty();
	}

	public AfflictionBean getAffliction() {
		return afflictionProperty().getValue();
	}

	public void setAffliction(final AfflictionBean bean) {
		afflictionProperty().setValue(bean);
	}

	public void setAffliction(final IAffliction affliction) {
		afflictionProperty().setValue(new AfflictionBean(affliction));
	}

	public ObjectProperty<AfflictionBean> afflictionProperty() {
		return parentAfflictionProperty;
	}

	/**
	 * Same rules as the variety handler: null clears the affliction, an unsaved affliction sets
	 * the flag but is not written, and an equal bean is skipped.
	 */
	private void onTerminalAfflictionIdChange(
			final ObservableValue<? extends AfflictionBean> value,
			final AfflictionBean oldBean,
			final AfflictionBean newBean) {
		EntryMessage message = LOGGER.traceEntry(
				"onTerminalAfflictionIdChange(): old={}, new={}", oldBean, newBean);

		if (newBean != null && newBean.sameAs(oldBean)) {
			LOGGER.debug("onTerminalAfflictionIdChange(): nval is sameAs old");
			return;
		}

		// Set ahead of the write for the same reason as the variety flag.
		this.hasParentAfflictionProperty.set(newBean != null);

		if (newBean != null && !newBean.isNew()) {
			if (explicitSave) {
				LOGGER.debug("onTerminalAfflictionIdChange(): explicitSave");
				explicitBuilder.affliction(newBean.get().get());
			}
			else {
				LOGGER.debug("onTerminalAfflictionIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getHusbandryBuilder(baseItem)
							.affliction(newBean.get().get())
							.save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		} else if (newBean == null) {
			if (explicitSave) {
				explicitBuilder.affliction(null);
			}
			else {
				LOGGER.debug("onTerminalAfflictionIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getHusbandryBuilder(baseItem)
							.affliction(null)
							.save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		}
		LOGGER.traceExit(message);
		return;
	}

	public boolean hasLocation() {
		// Reads the flag that the location handler and setValues keep in step with the selection.
		return hasLocationProperty().getValue();
	}

	public ReadOnlyBooleanProperty hasLocationProperty() {
		return hasParentLocationProperty.getReadOnlyProperty();
	}

	public LocationBean getLocation() {
		return locationProperty().getValue();
	}

	public void setLocation(final LocationBean bean) {
		locationProperty().setValue(bean);
	}

	public void setLocation(final ILocation location) {
		locationProperty().setValue(new LocationBean(location));
	}

	public ObjectProperty<LocationBean> locationProperty() {
		return parentLocationProperty;
	}

	/**
	 * Same rules as the variety handler: null clears the location, an unsaved location sets the
	 * flag but is not written, and an equal bean is skipped.
	 */
	private void onLocationIdChange(
			final ObservableValue<? extends LocationBean> value,
			final LocationBean oldBean,
			final LocationBean newBean) {
		EntryMessage message = LOGGER.traceEntry(
				"onLocationIdChange(): old={}, new={}", oldBean, newBean);

		if (newBean != null && newBean.sameAs(oldBean)) {
			LOGGER.debug("onLocationIdChange(): nval is sameAs old");
			return;
		}

		// Set ahead of the write for the same reason as the variety flag.
		this.hasParentLocationProperty.set(newBean != null);

		if (newBean != null && !newBean.isNew()) {
			if (explicitSave) {
				LOGGER.debug("onLocationIdChange(): explicitSave");
				explicitBuilder.location(newBean.get().get());
			}
			else {
				LOGGER.debug("onLocationIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getHusbandryBuilder(baseItem)
							.location(newBean.get().get())
							.save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		} else if (newBean == null) {
			if (explicitSave) {
				explicitBuilder.location(null);
			}
			else {
				LOGGER.debug("onLocationIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getHusbandryBuilder(baseItem)
							.location(null)
							.save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		}
		LOGGER.traceExit(message);
		return;
	}

	public LocalDate getDate() {
		return dateProperty.get();
	}

	public void setDate(final LocalDate date) {
		dateProperty.set(date);
	}

	public ObjectProperty<LocalDate> dateProperty() {
		return dateProperty;
	}

	/**
	 * There is no null or sameness check, so each reported change is passed on, including null.
	 * JavaFX calls change listeners only when the new value differs from the old one by equals.
	 */
	private void onDateChange(
			final ObservableValue<? extends LocalDate> value,
			final LocalDate oldDate,
			final LocalDate newDate) {

		EntryMessage message = LOGGER.traceEntry(
				"onDateChange(): old={}, new={}", oldDate, newDate);

		if (explicitSave) {
			LOGGER.debug("onDateChange(): explicitSave");
			explicitBuilder.date(newDate);
		}
		else {
			LOGGER.debug("onDateChange(): NOT explicitSave");
			ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				// As in the other handlers, the saved item is stored back into baseItem.
				baseItem = trug.getHusbandryBuilder(baseItem)
						.date(newDate)
						.save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(message);
		return;
	}

	public String getQuantity() {
		return quantityProperty.get();
	}

	public void setQuantity(final String quantity) {
		quantityProperty.set(quantity);
	}

	public StringProperty quantityProperty() {
		return quantityProperty;
	}

	/**
	 * Like the date handler, this passes every reported change straight on. A record with no
	 * quantity is shown as an empty string by setValues.
	 */
	private void onQuantityChange(
			final ObservableValue<? extends String> value,
			final String oldQuantity,
			final String newQuantity) {

		EntryMessage message = LOGGER.traceEntry(
				"onQuantityChange(): old={}, new={}", oldQuantity, newQuantity);

		if (explicitSave) {
			LOGGER.debug("onQuantityChange(): explicitSave");
			explicitBuilder.quantity(newQuantity);
		}
		else {
			LOGGER.debug("onQuantityChange(): NOT explicitSave");
			ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				baseItem = trug.getHusbandryBuilder(baseItem)
						.quantity(newQuantity)
						.save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(message);
		return;
	}

	public LocalDateTime getLastUpdated() {
		return lastUpdatedProperty().get();
	}

	public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {
		return lastUpdatedProperty.getReadOnlyProperty();
	}

	public LocalDateTime getCreated() {
		return createdProperty().get();
	}

	public ReadOnlyObjectProperty<LocalDateTime> createdProperty() {
		return createdProperty.getReadOnlyProperty();
	}

	public ObservableList<ToDoListBean> getToDoList() throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("getToDoList(): childrenToDoList: {}", childrenToDoList);

		if (childrenToDoList == null) {
			childrenToDoList = FXCollections.observableArrayList();
			if (!newItem) {
				for (IToDoList ihtdl : TrugServer.getTrugServer().getTrug().getToDoListLister()
						.husbandry(baseItem).fetch()) {
					childrenToDoList.add(new ToDoListBean(ihtdl));
				}
			}
		}
		LOGGER.traceExit(message);
		return childrenToDoList;
	}

	/**
	 * Loaded and cached like the to-do lists, and kept current by the Reminder event listener.
	 */
	public ObservableList<ReminderBean> getReminder() throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("getReminder(): childrenReminder: {}", childrenReminder);

		if (childrenReminder == null) {
			childrenReminder = FXCollections.observableArrayList();
			if (!newItem) {
				for (IReminder ihr : TrugServer.getTrugServer().getTrug().getReminderLister().husbandry(baseItem)
						.fetch()) {
					childrenReminder.add(new ReminderBean(ihr));
				}
			}
		}
		LOGGER.traceExit(message);
		return childrenReminder;
	}

	/*
	 * --------------------------- Comment support
	 * ---------------------------
	 */

	@Override
	public ObservableList<CommentBean> getComments() {
		EntryMessage message = LOGGER.traceEntry("getComments()");
		// Delegates to the handler, which setValues rebuilds after every immediate comment save.
		return LOGGER.traceExit(message, beanCommentHandler.getComments());
	}

	@Override
	public ReadOnlyStringProperty commentTextProperty() {
		// Copies the handler's current text before returning, so the returned property is current
		// only as of this call.
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
		return commentTextProperty;
	}

	@Override
	public void addComment(final String aComment) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("addComment({})", aComment);
		// A null or blank comment is ignored.
		if (aComment == null || aComment.isBlank()) {
			return;
		}
		// In explicit mode the comment stays in the handler until save() passes it to the builder.
		// Otherwise it is saved at once, and setValues reloads the record and rebuilds the handler
		// from the stored comments.
		beanCommentHandler.addComment(aComment);
		if (explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug()
					.getHusbandryBuilder(baseItem)
					.addComment(aComment)
					.save();
			setValues();
		}

		LOGGER.traceExit(message);
		return;
	}

	@Override
	public void addComment(final CommentBean commentBean) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}", commentBean, commentBean == null ? "null" : commentBean.getComment());
		if (commentBean == null) {
			return;
		}
		// Comments that belong to another entry type are ignored.
		if (commentBean.getParentType() != this.getType()) {
			return;
		}
		if (commentBean.getComment() == null || commentBean.getComment().isBlank()) {
			return;
		}

		beanCommentHandler.addComment(commentBean);
		if (explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug()
					.getHusbandryBuilder(baseItem)
					.addComment(commentBean.getComment())
					.save();
			setValues();
		}

		// Calling commentTextProperty() here also refreshes the copied text.
		LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
		LOGGER.traceExit(message);
		return;
	}

	@Override
	public void changeCommentText(final CommentBean comment, final String aComment) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", comment,
				aComment);
		// A blank replacement text is ignored rather than clearing the comment.
		if (aComment == null || aComment.isBlank()) {
			return;
		}

		// allow us to add a new HusbandryBean type comment
		if (comment == null) {
			addComment(aComment);
			return;
		}
		if (comment.getParentType() != this.getType()) {
			return;
		}

		beanCommentHandler.changeCommentText(comment, aComment);
		if (explicitSave) {
			LOGGER.debug("changeCommentText(): explicitSave");
		} else {
			LOGGER.debug("changeCommentText(): NOT explicitSave");
			// comment.get().get() requires the bean to wrap a stored comment; one with no stored
			// comment throws NoSuchElementException here.
			baseItem = TrugServer.getTrugServer().getTrug()
					.getHusbandryBuilder(baseItem)
					.changeComment(comment.get().get(), aComment)
					.save();
			setValues();
		}
		LOGGER.traceExit(message);
		return;
	}

	@Override
	public void changeCommentDate(final CommentBean comment, final LocalDate date) throws GNDBException {

		EntryMessage message = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", comment, date);
		// A null date or comment is ignored, as is a comment from another entry type.
		if (date == null) {
			return;
		}

		if (comment == null) {
			return;
		}
		if (comment.getParentType() != this.getType()) {
			return;
		}

		beanCommentHandler.changeCommentDate(comment, date);
		if (explicitSave) {
			LOGGER.debug("changeCommentDate(): explicitSave");
		} else {
			LOGGER.debug("changeCommentDate(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug()
					.getHusbandryBuilder(baseItem)
					.changeComment(comment.get().get(), date)
					.save();
			setValues();
		}
		LOGGER.traceExit(message);
		return;
	}

	@Override
	public void deleteComment(final CommentBean comment) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("deleteComment(): comment={}", comment);
		if (comment == null) {
			return;
		}
		if (comment.getParentType() != this.getType()) {
			return;
		}

		// As with the other comment edits, explicit mode leaves the deletion in the handler until
		// save().
		beanCommentHandler.deleteComment(comment);
		if (explicitSave) {
			LOGGER.debug("deleteComment(): explicitSave");
		} else {
			LOGGER.debug("deleteComment(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug()
					.getHusbandryBuilder(baseItem)
					.deleteComment(comment.get().get())
					.save();
			setValues();
		}
		LOGGER.traceExit(message);
		return;
	}


	/*
	 * --------------------------------------------------------------
	 * saveRequired/canSave/save/cancelEdit/delete methods below
	 * --------------------------------------------------------------
	 */

	public boolean isSaveRequired() {
		// Returns the explicitSave field rather than the property. For a bean with no record,
		// setting saveRequired to false leaves this true, because the listener keeps explicit
		// mode.
		return explicitSave;
	}

	public void setSaveRequired(final boolean saveRequired) {
		saveRequiredProperty.set(saveRequired);
	}

	public BooleanProperty saveRequiredProperty() {
		return saveRequiredProperty;
	}

	@Override
	public boolean needSave() {
		// Outside explicit mode every edit has already been stored.
		if (!explicitSave) {
			return false;
		}

		// Pending comment edits count as well, since they are handed to the builder only during
		// save().
		return explicitBuilder.needSave() || beanCommentHandler.needSave();
	}

	public boolean canSave() {
		// Outside explicit mode every edit is already stored, so nothing can block a save.
		if (!explicitSave) {
			return true;
		}
		return explicitBuilder.canSave();
	}

	@Override
	public void save() throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("save()");
		// Does nothing outside explicit mode.
		if (!explicitSave) {
			return;
		}
		// Pending comment edits are pushed onto the builder first, so the needSave and canSave
		// checks below run after the builder has them.
		saveComments();
		// Returns with explicit mode and the builder kept; the bean stays in editing state.
		if (!explicitBuilder.needSave()) {
			LOGGER.debug("save not needed");
			return;
		}
		// Missing mandatory values abort the save with IllegalStateException, leaving the pending
		// edits in place.
		if (!explicitBuilder.canSave()) {
			throw new IllegalStateException(
					"HusbandryBean: cannot save at this time - mandatory values not set");
		}
		// Captured before setValues clears newItem, to know whether the base listeners still need
		// attaching.
		final boolean wasNew = newItem;
		baseItem = explicitBuilder.save();
		LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", baseItem.getComments());
		setValues();
		if (wasNew) {
			// A new bean had no record to listen to until now.
			declareBaseListeners();
			addBaseListeners();
		}
		// For a new item this set runs after setValues() has already cleared the flag, so explicit
		// mode is normally left at that point. If the flag was already false, no change fired, so
		// explicit mode is left here.
		saveRequiredProperty.set(false);
		if (explicitSave) {
			explicitSave = false;
			explicitBuilder = null;
		}
		// reset these children to ensure we get lazy load with
		// the newly saved HusbandryBean being the parent.
		this.childrenReminder = null;
		this.childrenToDoList = null;
		this.hasWatchForProperty = null;
		LOGGER.traceExit(message);
		return;
	}

	/**
	 * The four callbacks replay the handler's pending changes on the builder. New comments are
	 * added by text, edited text or dates are changed on the stored comment, and deleted comments
	 * are removed. It must run while explicitBuilder is non-null, which save() ensures.
	 */
	private void saveComments() {
		LOGGER.traceEntry("saveComments()");
		beanCommentHandler.saveComments(
				commentBean -> explicitBuilder.addComment(commentBean.getComment()),
				commentBean -> explicitBuilder.changeComment(commentBean.get().get(), commentBean.getComment()),
				commentBean -> explicitBuilder.changeComment(commentBean.get().get(), commentBean.getDate()),
				commentBean -> explicitBuilder.deleteComment(commentBean.get().get())
		);
	}


	@Override
	public void delete() throws GNDBException {
		LOGGER.traceEntry("delete()");
		// An unsaved bean has nothing stored to delete.
		if (newItem) {
			return;
		}

		// In explicit mode the builder deletes the record, and clearing saveRequired then leaves
		// explicit mode, dropping pending edits. Otherwise a fresh builder deletes it. The bean's
		// properties are not reset here; the deleted listener on baseItem resets them when that
		// event arrives.
		if (explicitSave) {
			explicitBuilder.delete();
			saveRequiredProperty.set(false);
		} else {
			TrugServer.getTrugServer().getTrug()
					.getHusbandryBuilder(baseItem)
					.delete();
		}
	}

	public void cancelEdit() {
		if (!explicitSave) {
			return;
		}
		// A new bean has no stored values to restore, so its pending edits stay.
		if (newItem) {
			return;
		}
		saveRequiredProperty.set(false);
		// The flag is cleared first, so that restoring the properties writes to no builder. The
		// listeners are off during the reload, so the stored values are not written back.
		removeListeners();
		setValues();
		addListeners();
	}

	/**
	 * Empty-bean values, used by the constructor for a new bean and by the deleted listener. The
	 * child lists and their listeners are set back to null, and isNew becomes true.
	 */
	private void setDefaults() {
		saveRequiredProperty.setValue(false);

		dateProperty.setValue(LocalDate.now());

		quantityProperty.setValue("");

		lastUpdatedProperty.setValue(LocalDateTime.now());
		createdProperty.setValue(LocalDateTime.now());

		childrenToDoList = null;
		childrenReminder = null;
		baseItemToDoListChanged = null;
		baseItemReminderChanged = null;

		isNewProperty.set(true);

		// set this last - it requires baseItem to populate
		beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());

	}

	private void setValues() {
		// Clearing saveRequired first leaves explicit mode while a record exists. Any handler
		// fired by the updates below then saves directly instead of using the builder.
		saveRequiredProperty.setValue(false);

		parentHusbandryClassProperty.setValue(
				new HusbandryClassBean(baseItem.getHusbandryClass()));
		parentPlantSpeciesProperty.setValue(
				new PlantSpeciesBean(baseItem.getPlantSpecies()));
		// Each optional parent sets its flag here as well, because the handlers that normally keep
		// the flags in step are detached when this runs from cancelEdit or the replaced listener.
		if (baseItem.getPlantVariety().isPresent()) {
			this.hasParentPlantVarietyProperty.set(true);
			this.parentPlantVarietyProperty.setValue(
					new PlantVarietyBean(baseItem.getPlantVariety().get()));
		} else {
			this.hasParentPlantVarietyProperty.set(false);
			this.parentPlantVarietyProperty.setValue(null);
		}

		if (baseItem.getAffliction().isPresent()) {
			this.hasParentAfflictionProperty.set(true);
			this.parentAfflictionProperty.setValue(
					new AfflictionBean(baseItem.getAffliction().get()));
		} else {
			this.hasParentAfflictionProperty.set(false);
			this.parentAfflictionProperty.setValue(null);
		}

		if (baseItem.getLocation().isPresent()) {
			this.hasParentLocationProperty.set(true);
			this.parentLocationProperty.setValue(
					new LocationBean(baseItem.getLocation().get()));
		} else {
			this.hasParentLocationProperty.set(false);
			this.parentLocationProperty.setValue(null);
		}

		dateProperty.setValue(baseItem.getDate());

		quantityProperty.setValue(baseItem.getQuantity().orElse(""));

		lastUpdatedProperty.setValue(baseItem.getLastUpdated());
		createdProperty.setValue(baseItem.getCreated());

		// Refreshing the key and clearing newItem here is what turns a newly saved bean into a
		// normal one.
		itemKey = baseItem.getKey();
		newItem = false;
		isNewProperty.set(false);

		// set this last - it requires baseItem to populate
		LOGGER.debug("setvalues(): about to change BeanCommentHandler");
		beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
	}

	/**
	 * Attaches the seven value handlers. Calls must alternate with removeListeners, because JavaFX
	 * calls a listener that was added twice twice.
	 */
	private void addListeners() {
		this.parentHusbandryClassProperty.addListener(husbandryClassIdListener);
		this.parentPlantSpeciesProperty.addListener(plantSpeciesIdListener);
		this.parentPlantVarietyProperty.addListener(plantVarietyIdListener);
		this.parentAfflictionProperty.addListener(terminalAfflictionIdListener);
		this.parentLocationProperty.addListener(locationIdListener);

		dateProperty.addListener(dateListener);
		quantityProperty.addListener(quantityListener);
	}

	/**
	 * Detaches the same seven handlers, so that loading values does not write them back.
	 */
	private void removeListeners() {
		this.parentHusbandryClassProperty.removeListener(husbandryClassIdListener);
		this.parentPlantSpeciesProperty.removeListener(plantSpeciesIdListener);
		this.parentPlantVarietyProperty.removeListener(plantVarietyIdListener);
		this.parentAfflictionProperty.removeListener(terminalAfflictionIdListener);
		this.parentLocationProperty.removeListener(locationIdListener);

		dateProperty.removeListener(dateListener);
		quantityProperty.removeListener(quantityListener);
	}

	/**
	 * Declare the property change listeners BUT do <b>not</b> add the listeners
	 * - that should be done from a code leaf
	 */
	private void declareBaseListeners() {
		// Detaches everything and resets to defaults. Base listeners are removed before baseItem
		// is nulled, because removeBaseListeners skips a null record.
		baseItemDeleted = (final PropertyChangeEvent pce) -> {
			removeListeners();
			removeBaseListeners();
			setDefaults();
			baseItem = null;
		};

		// A null replacement is ignored. Base listeners come off the old record before baseItem is
		// reassigned and go onto the new one afterwards. Value handlers are detached while the new
		// record is loaded, so the load is not written back.
		baseItemReplaced = (final PropertyChangeEvent pce) -> {
			if (pce.getNewValue() != null) {
				removeBaseListeners();
				baseItem = (IHusbandry)pce.getNewValue();
				removeListeners();
				setValues();
				addListeners();
				addBaseListeners();
			}
		};

		// Ignored until the list has been loaded, since loading fetches the current set anyway. A
		// non-null new value is an added to-do list; otherwise a non-null old value is a removed
		// one, matched by key. Example: an old value with key 7 removes the bean whose record has
		// key 7, and any beans wrapping no record are dropped in the same pass.
		baseItemToDoListChanged = (final PropertyChangeEvent pce) -> {
			if (childrenToDoList == null) {
				return;
			}
			if (pce.getNewValue() != null) {
				if (!(pce.getNewValue() instanceof IToDoList)) {
					throw new IllegalArgumentException(
							"baseItemToDoListChanged: newVal wrong type");
				}
				childrenToDoList.add(new ToDoListBean((IToDoList)pce.getNewValue()));
			} else if (pce.getOldValue() != null) {
				if (!(pce.getOldValue() instanceof IToDoList)) {
					throw new IllegalArgumentException(
							"baseItemToDoListChanged: oldVal wrong type");
				}
				childrenToDoList.removeIf(
						bean -> bean.getValue().isEmpty()
								|| bean.getValue().get().getKey().equals(((IToDoList)pce.getOldValue()).getKey()));
			}
		};

		// Same add and remove rules as the to-do list listener, applied to the reminder list.
		baseItemReminderChanged= (final PropertyChangeEvent pce) -> {
			if (childrenReminder == null) {
				return;
			}
			if ((pce.getNewValue() != null)) {
				if (!(pce.getNewValue() instanceof IReminder)) {
					throw new IllegalArgumentException(
							"baseItemReminderChanged: newVal wrong type");
				}
				childrenReminder.add(new ReminderBean((IReminder)pce.getNewValue()));
			} else if (pce.getOldValue() != null) {
				if (!(pce.getOldValue() instanceof IReminder)) {
					throw new IllegalArgumentException(
							"baseItemReminderChanged: oldVal wrong type");
				}
				childrenReminder.removeIf(
						bean -> bean.getValue().isEmpty()
								|| bean.getValue().get().getKey().equals(((IReminder)pce.getOldValue()).getKey()));
			}
		};

	}

	/**
	 * Subscribes to the four named events on the record. It does nothing while no record is
	 * wrapped, as for a new bean before save().
	 */
	private void addBaseListeners() {
		if (baseItem == null) {
			return;
		}
		baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
		baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
		baseItem.addPropertyChangeListener("ToDoList", baseItemToDoListChanged);
		baseItem.addPropertyChangeListener("Reminder", baseItemReminderChanged);
	}


	/**
	 * Must run while baseItem still refers to the record the listeners were added to.
	 */
	private void removeBaseListeners() {
		if (baseItem == null) {
			return;
		}
		baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
		baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
		baseItem.removePropertyChangeListener("ToDoList", baseItemToDoListChanged);
		baseItem.removePropertyChangeListener("Reminder", baseItemReminderChanged);
	}

	@Override
	public String toString() {
		// Shows the wrapped record, or null for an unsaved bean.
		return "HusbandryBean wrapping " + baseItem;
	}

}
