/*
 * Wraps one stored cropping-actual item as a JavaFX bean so a user interface can bind to its
 * cropping plan, plant species, optional plant variety, timestamps and comments. Each edit either
 * goes straight to storage through a fresh builder from the TrugServer trug, or, while
 * saveRequired is on, is held on one shared builder and in a comment handler until save() is
 * called. A bean created without an item starts in that held mode. Listeners on the parent
 * properties route each edit, and property-change listeners on the stored item keep the bean in
 * step when that item is deleted or replaced.
 */
package uk.co.ixvotro.fxbean;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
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
import uk.co.ixvotro.spi.ICroppingActual;
import uk.co.ixvotro.spi.ICroppingActualBuilder;
import uk.co.ixvotro.spi.ICroppingPlan;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

public final class CroppingActualBean implements INotebookBean {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Null for a bean that has never been saved; replaced by the item returned from every save.
	 */
	private ICroppingActual baseItem = null;
	/**
	 * Stays zero until setValues copies the key of a stored item.
	 */
	private Integer itemKey = 0;
	private boolean newItem = false;
	/**
	 * True while edits are held on explicitBuilder rather than saved at once; only the listener on
	 * saveRequiredProperty and the end of save() change it, and explicitBuilder is non-null
	 * whenever it is true.
	 */
	private boolean explicitSave = false;
	private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired", explicitSave);
	private ICroppingActualBuilder explicitBuilder = null;
	/**
	 * Created by declareBaseListeners and registered on baseItem for its "deleted" and "replaced"
	 * events.
	 */
	private PropertyChangeListener baseItemDeleted, baseItemReplaced;
	private final SimpleObjectProperty<CroppingPlanBean> parentCroppingPlanProperty = new SimpleObjectProperty<>(this, "croppingPlan", null);
	private final ChangeListener<CroppingPlanBean> croppingPlanIdListener = (value, oldValue, newValue) -> onCroppingPlanIdChange(value, oldValue, newValue);
	private final SimpleObjectProperty<PlantSpeciesBean> parentPlantSpeciesProperty = new SimpleObjectProperty<>(this, "plantSpecies", null);
	private final ChangeListener<PlantSpeciesBean> plantSpeciesIdListener = (value, oldValue, newValue) -> onPlantSpeciesIdChange(value, oldValue, newValue);
	private final SimpleObjectProperty<PlantVarietyBean> parentPlantVarietyProperty = new SimpleObjectProperty<>(this, "plantVariety", null);
	private final ChangeListener<PlantVarietyBean> plantVarietyIdListener = (value, oldValue, newValue) -> onPlantVarietyIdChange(value, oldValue, newValue);
	private final ReadOnlyBooleanWrapper hasParentPlantVarietyProperty = new ReadOnlyBooleanWrapper(this, "hasPlantVariety", false);
	private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());
	private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());
	/**
	 * Filled lazily by canDeleteProperty(), because working out the value needs a call to storage.
	 */
	private ReadOnlyBooleanWrapper canDeleteProperty = null;
	private final ReadOnlyBooleanWrapper hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
	private final ReadOnlyBooleanWrapper hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant", false);
	private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
	/**
	 * Rebuilt from baseItem by every setValues and setDefaults, so any comment edits it is holding
	 * are dropped on each reload.
	 */
	private BeanCommentHandler<ICroppingActual> beanCommentHandler;
	/**
	 * A copy of the handler's text, refreshed on each read because the handler object itself is
	 * swapped on reload.
	 */
	private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(this, "commentText", "");

	public CroppingActualBean() {
		this(null);
	}

	public CroppingActualBean(ICroppingActual baseItem) {
		LOGGER.debug("constructor: initialValue: {}", baseItem);
		// Turning saveRequired on enters held mode with a builder over the current item; turning
		// it off leaves held mode only once a stored item exists.
		this.saveRequiredProperty.addListener((value, oldValue, newValue) -> {
			if (newValue && !this.explicitSave) {
				this.explicitSave = true;
				this.explicitBuilder = TrugServer.getTrugServer().getTrug().getCroppingActualBuilder(this.baseItem);
			}
			// For a new bean, clearing saveRequired keeps the builder, so the values entered so
			// far are not lost.
			if (!newValue && this.explicitSave) {
				if (this.baseItem != null) {
					this.explicitSave = false;
					this.explicitBuilder = null;
				}
			}
		});
		// setDefaults sets saveRequired to false, which is already its value, so nothing fires;
		// the set(true) below then enters held mode with a builder made from a null item.
		if (baseItem == null) {
			this.newItem = true;
			addListeners();
			setDefaults();
			this.saveRequiredProperty.set(true);
		} else {
			this.baseItem = baseItem;
			// Values are loaded before the parent listeners are attached, so loading them does not
			// trigger immediate saves.
			setValues();
			addListeners();
			declareBaseListeners();
			addBaseListeners();
		}
	}

	/**
	 * An unsaved plan bean passes null to the lister's croppingPlan filter; each fetched item
	 * becomes a bean in immediate mode.
	 */
	public static ObservableList<CroppingActualBean> fetchAll(CroppingPlanBean bean) throws GNDBException {
		LOGGER.traceEntry("fetchAll(): croppingPlan: {}", bean);
		Objects.requireNonNull(bean, "CroppingActualBean: fetchAll(): null argument");
		final List<CroppingActualBean> list = TrugServer.getTrugServer()
				.getTrug()
				.getCroppingActualLister()
				.croppingPlan(bean.get().orElse(null))
				.fetch()
				.stream()
				.map(CroppingActualBean::new)
				.toList();
		LOGGER.traceExit();
		return FXCollections.observableArrayList(list);
	}

	public Optional<ICroppingActual> get() {
		return getValue();
	}

	/**
	 * Empty for a bean that has not been saved yet.
	 */
	public Optional<ICroppingActual> getValue() {
		return Optional.ofNullable(baseItem);
	}

	@Override
	public NotebookEntryType getType() {
		return NotebookEntryType.CROPPINGACTUAL;
	}

	@Override
	public Integer getKey() {
		return itemKey;
	}

	/**
	 * False when either bean has no stored item, so two unsaved beans never match; otherwise the
	 * stored items decide. The casts follow the type check.
	 */
	@Override
	public boolean sameAs(INotebookBean bean) {
		if (bean == null || bean.getType() != NotebookEntryType.CROPPINGACTUAL) {
			return false;
		}
		if (((CroppingActualBean)bean).baseItem == null || baseItem == null) {
			return false;
		}
		return baseItem.sameAs(((CroppingActualBean)bean).baseItem);
	}

	/**
	 * Takes the name from the variety when one is set, otherwise from the species, so the species
	 * property must hold a bean in that case.
	 */
	public String getCommonName() {
		if (!hasPlantVariety()) {
			return parentPlantSpeciesProperty.getValue().getCommonName();
		} else {
			return parentPlantVarietyProperty.getValue().getCommonName();
		}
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

	/**
	 * Asked of a builder once and cached; later calls return the same property without asking
	 * storage again.
	 */
	@Override
	public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
		if (canDeleteProperty == null) {
			final boolean canDelete = TrugServer.getTrugServer().getTrug().getCroppingActualBuilder(baseItem).canDelete();
			canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
		}
		return canDeleteProperty.getReadOnlyProperty();
	}

	// no ancestors or descendants for this item type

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

	// methods specific to enclosed types

	public NotebookEntryType getEnclosedItemType() {
		if (hasPlantVariety()) {
			return NotebookEntryType.PLANTVARIETY;
		} else {
			return NotebookEntryType.PLANTSPECIES;
		}
	}

	// property methods

	public CroppingPlanBean getCroppingPlan() {
		return croppingPlanProperty().getValue();
	}

	public void setCroppingPlan(CroppingPlanBean bean) {
		croppingPlanProperty().setValue(bean);
	}

	/**
	 * Wraps the interface item in a new bean; the change listener then sees a different bean
	 * object, and only its sameAs check decides whether to skip.
	 */
	public void setCroppingPlan(ICroppingPlan plan) {
		croppingPlanProperty().setValue(new CroppingPlanBean(plan));
	}

	public ObjectProperty<CroppingPlanBean> croppingPlanProperty() {
		return parentCroppingPlanProperty;
	}

	/**
	 * Ignores a null value, one sameAs the previous plan, and an unsaved plan, which has no stored
	 * item to link. In held mode the plan is recorded on the builder; otherwise it is saved at
	 * once through a fresh builder and baseItem becomes the saved item. The checked exception is
	 * wrapped because a ChangeListener cannot throw it.
	 */
	private void onCroppingPlanIdChange(ObservableValue<? extends CroppingPlanBean> value, CroppingPlanBean oldBean, CroppingPlanBean newBean) {
		final EntryMessage message = LOGGER.traceEntry("onCroppingPlanIdChange(): old={}, new={}", oldBean, newBean);
		if (newBean == null) {
			LOGGER.debug("onCroppingPlanIdChange(): nval is null");
			return;
		}
		if (newBean.sameAs(oldBean)) {
			LOGGER.debug("onCroppingPlanIdChange(): nval is sameAs old");
			return;
		}
		if (!newBean.isNew()) {
			if (explicitSave) {
				explicitBuilder.cropppingPlan(newBean.get().get());
			} else {
				LOGGER.debug("onCroppingPlanIdChange(): NOT explicitSave");
				final ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getCroppingActualBuilder(baseItem).cropppingPlan(newBean.get().get()).save();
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

	public void setPlantSpecies(PlantSpeciesBean bean) {
		plantSpeciesProperty().setValue(bean);
	}

	public void setPlantSpecies(IPlantSpecies species) {
		plantSpeciesProperty().setValue(new PlantSpeciesBean(species));
	}

	public ObjectProperty<PlantSpeciesBean> plantSpeciesProperty() {
		return parentPlantSpeciesProperty;
	}

	/**
	 * Follows the same rules as the cropping-plan listener: null, unchanged or unsaved species
	 * beans are ignored.
	 */
	private void onPlantSpeciesIdChange(ObservableValue<? extends PlantSpeciesBean> value, PlantSpeciesBean oldBean, PlantSpeciesBean newBean) {
		final EntryMessage message = LOGGER.traceEntry("onPlantSpeciesIdChange(): old={}, new={}", oldBean, newBean);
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
			} else {
				LOGGER.debug("onPlantSpeciesIdChange(): NOT explicitSave");
				final ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getCroppingActualBuilder(baseItem).plantSpecies(newBean.get().get()).save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		}
		LOGGER.traceExit(message);
		return;
	}

	// has method to simplify user interface; no public setter
	public boolean hasPlantVariety() {
		return hasPlantVarietyProperty().getValue();
	}

	public ReadOnlyBooleanProperty hasPlantVarietyProperty() {
		return hasParentPlantVarietyProperty.getReadOnlyProperty();
	}

	public PlantVarietyBean getPlantVariety() {
		return plantVarietyProperty().getValue();
	}

	// to benefit UI, also set the hasPlantVarietyProperty when set plantVariety to null
	public void setPlantVariety(PlantVarietyBean bean) {
		plantVarietyProperty().setValue(bean);
	}

	public void setPlantVariety(IPlantVariety variety) {
		plantVarietyProperty().setValue(new PlantVarietyBean(variety));
	}

	public ObjectProperty<PlantVarietyBean> plantVarietyProperty() {
		return parentPlantVarietyProperty;
	}

	/**
	 * Unlike the plan and species listeners, null is accepted here and clears the variety.
	 */
	private void onPlantVarietyIdChange(ObservableValue<? extends PlantVarietyBean> value, PlantVarietyBean oldBean, PlantVarietyBean newBean) {
		final EntryMessage message = LOGGER.traceEntry("onPlantVarietyIdChange(): old={}, new={}", oldBean, newBean);
		if (newBean != null && newBean.sameAs(oldBean)) {
			LOGGER.debug("onPlantVarietyIdChange(): nval is sameAs old");
			return;
		}
		// Set before any write, so an unsaved variety bean still marks hasPlantVariety true even
		// though it is not passed to a builder.
		hasParentPlantVarietyProperty.set(newBean != null);
		if (newBean != null && !newBean.isNew()) {
			if (explicitSave) {
				LOGGER.debug("onPlantVarietyIdChange(): explicitSave");
				explicitBuilder.plantVariety(newBean.get().get());
			} else {
				LOGGER.debug("onPlantVarietyIdChange(): NOT explicitSave");
				final ITrug trug = TrugServer.getTrugServer().getTrug();
				try {
					baseItem = trug.getCroppingActualBuilder(baseItem).plantVariety(newBean.get().get()).save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		} else {
			// A cleared variety is written as null, either held on the builder or saved at once.
			if (newBean == null) {
				if (explicitSave) {
					explicitBuilder.plantVariety(null);
				} else {
					LOGGER.debug("onPlantVarietyIdChange(): NOT explicitSave");
					final ITrug trug = TrugServer.getTrugServer().getTrug();
					try {
						baseItem = trug.getCroppingActualBuilder(baseItem).plantVariety(null).save();
					} catch (GNDBException e) {
						throw new GNDBRuntimeException(e);
					}
				}
			}
		}
		LOGGER.traceExit(message);
		return;
	}

	/**
	 * For a new bean this is the time of construction; after a reload it is the stored item's
	 * value.
	 */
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

	/**
	 * Returns the list of the handler current at the time of the call; setValues builds a new
	 * handler, so keep calling this rather than holding on to an old list.
	 */
	@Override
	public ObservableList<CommentBean> getComments() {
		EntryMessage message = LOGGER.traceEntry("getComments()");
		return LOGGER.traceExit(message, beanCommentHandler.getComments());
	}

	@Override
	public ReadOnlyStringProperty commentTextProperty() {
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
		return commentTextProperty;
	}

	@Override
	public void addComment(final String text) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("addComment({})", text);
		if (text == null || text.isBlank()) {
			return;
		}
		// The handler records the comment first; in immediate mode the item is then saved and
		// setValues rebuilds the handler from the saved item.
		beanCommentHandler.addComment(text);
		if (explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			baseItem = TrugServer
					.getTrugServer()
					.getTrug()
					.getCroppingActualBuilder(baseItem)
					.addComment(text)
					.save();
			setValues();
		}
		LOGGER.traceExit(message);
	}

	@Override
	public void addComment(final CommentBean bean) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}", bean, bean == null ? "null" : bean.getComment());
		if (bean == null) {
			return;
		}
		// A comment that belongs to another entry type is ignored without error.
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
			baseItem = TrugServer
					.getTrugServer()
					.getTrug()
					.getCroppingActualBuilder(baseItem)
					.addComment(bean.getComment())
					.save();
			setValues();
		}
		LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
		LOGGER.traceExit(message);
	}

	@Override
	public void changeCommentText(CommentBean bean, String text) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", bean, text);
		if (text == null || text.isBlank()) {
			return;
		}
		// With no existing comment, the text is added as a new comment instead.
		if (bean == null) {
			addComment(text);

		} else {
			if (bean.getParentType() != getType()) {
				return;
			}
			beanCommentHandler.changeCommentText(bean, text);
			if (explicitSave) {
				LOGGER.debug("changeCommentText(): explicitSave");
			} else {
				LOGGER.debug("changeCommentText(): NOT explicitSave");
				baseItem = TrugServer
						.getTrugServer()
						.getTrug()
						.getCroppingActualBuilder(baseItem)
						.changeComment(bean.get().get(), text)
						.save();
				setValues();
			}
			LOGGER.traceExit(message);
		}
	}

	@Override
	public void changeCommentDate(CommentBean bean, LocalDate date) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", bean, date);
		if (date == null) {
			return;
		}
		// A date can only be changed on an existing comment, so a null bean does nothing.
		if (bean == null) {
			return;
		} else {
			if (bean.getParentType() != getType()) {
				return;
			}
			beanCommentHandler.changeCommentDate(bean, date);
			if (explicitSave) {
				LOGGER.debug("changeCommentDate(): explicitSave");
			} else {
				LOGGER.debug("changeCommentDate(): NOT explicitSave");
				baseItem = TrugServer
						.getTrugServer()
						.getTrug()
						.getCroppingActualBuilder(baseItem)
						.changeComment(bean.get().get(), date)
						.save();
				setValues();
			}
			LOGGER.traceExit(message);
		}
	}

	@Override
	public void deleteComment(CommentBean bean) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("deleteComment(): comment={}", bean);
		if (bean == null) {
			return;
		}
		else {
			if (bean.getParentType() != getType()) {
				return;
			}
			// In held mode the deletion waits in the handler until saveComments passes it to the
			// builder.
			beanCommentHandler.deleteComment(bean);
			if (explicitSave) {
				LOGGER.debug("deleteComment(): explicitSave");
			} else {
				LOGGER.debug("deleteComment(): NOT explicitSave");
				baseItem = TrugServer
					.getTrugServer()
					.getTrug()
					.getCroppingActualBuilder(baseItem)
					.deleteComment(bean.get().get())
					.save();
				setValues();
			}
			LOGGER.traceExit(message);
		}
	}

	/**
	 * Reads explicitSave rather than the property; for an unsaved new bean they can differ, as
	 * clearing the property leaves this true.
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

	@Override
	public boolean needSave() {
		// it is also possible to make changes that are only saved to the comment handler with no changes
		// made to the builder item
		if (!explicitSave) {
			return false;
		}
		// In held mode, pending comment edits alone are enough to need a save.
		return explicitBuilder.needSave() || beanCommentHandler.needSave();
	}

	public boolean canSave() {
		// Outside held mode every edit has already been saved, so there is nothing to block.
		if (!explicitSave) {
			return true;
		}
		return explicitBuilder.canSave();
	}

	@Override
	public void save() throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("save()");
		if (!explicitSave) {
			return;
		}
		// Held comment edits go into the builder before its needSave check, so they are saved in
		// the same call.
		saveComments();
		if (explicitBuilder.needSave()) {
			if (!explicitBuilder.canSave()) {
				// Raised, rather than saving partly, when the builder says mandatory values such
				// as the plan or species are missing.
				throw new IllegalStateException("CroppingActualBean: cannot save at this time - mandatory values not set");
			}
			final ICroppingActual savedItem = explicitBuilder.save();
			// The base listeners move from the old item to the saved one; a bean that started new
			// never declared them, so they are created here on its first save.
			removeBaseListeners();
			baseItem = savedItem;
			if (baseItemDeleted == null) {
				declareBaseListeners();
			}
			addBaseListeners();
			LOGGER.debug("save(): after explicit save: baseItem: {}", baseItem);
			LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", baseItem.getComments());

			// setValues clears saveRequired while baseItem is now non-null, so the property
			// listener ends held mode and drops the builder. The parent listeners are still
			// attached during this reload and return early only when the new parent bean is sameAs
			// the old one.
			setValues();
			saveRequiredProperty.set(false);
			// For example, a new bean whose saveRequired was set false before saving reaches this
			// point with explicitSave still true.
			if (explicitSave) {	// saveRequired was already false, so no change fired above
				explicitSave = false;
				explicitBuilder = null;
			}
		} else {
			LOGGER.debug("save not needed");
		}
		LOGGER.traceExit(message);
	}

	/**
	 * The four callbacks turn the handler's held additions, text changes, date changes and
	 * deletions into calls on the held builder.
	 */
	private void saveComments() {
		LOGGER.traceEntry("saveComments()");
		beanCommentHandler.saveComments(
				bean -> explicitBuilder.addComment(bean.getComment()),
				bean -> explicitBuilder.changeComment(bean.get().get(), bean.getComment()),
				bean -> explicitBuilder.changeComment(bean.get().get(), bean.getDate()),
				bean -> explicitBuilder.deleteComment(bean.get().get())
				);
	}

	@Override
	public void delete() throws GNDBException {
		LOGGER.traceEntry("delete()");
		// A bean that was never saved has nothing in storage to delete.
		if (newItem) {
			return;
		}
		// if there are changes due to be saved, these will be given up on.
		if (explicitSave) {
			explicitBuilder.delete();
			// baseItem is non-null here, so clearing saveRequired also ends held mode and drops
			// the builder.
			this.saveRequiredProperty.set(false);
		} else {
			TrugServer.getTrugServer().getTrug().getCroppingActualBuilder(baseItem).delete();
		}
	}

	public void cancelEdit() {
		if (!explicitSave) {
			return;
		}
		// A new bean has no stored values to go back to, so it keeps its held edits.
		if (newItem) {
			return;
		}
		// Ends held mode and drops the builder; the setValues below also rebuilds the comment
		// handler, dropping held comment edits.
		this.saveRequiredProperty.set(false);
		// Reverts every property to the stored item, which throws away any uncommitted edits. The
		// listeners are off during the reload, so the stored values are not written back.
		removeListeners();
		setValues();
		addListeners();
	}

	// as a result of setting defaults, saveRequired is false
	private void setDefaults() {
		saveRequiredProperty.setValue(false);
		lastUpdatedProperty.setValue(LocalDateTime.now());
		createdProperty.setValue(LocalDateTime.now());
		isNewProperty.set(true);
		beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
	}

	/**
	 * Requires a non-null baseItem; it also marks the bean as no longer new.
	 */
	private void setValues() {
		// always set saveRequired false as the values now reflect the baseItem
		saveRequiredProperty.setValue(false);
		parentCroppingPlanProperty.setValue(new CroppingPlanBean(baseItem.getCroppingPlan()));
		parentPlantSpeciesProperty.setValue(new PlantSpeciesBean(baseItem.getPlantSpecies()));
		// The variety is optional on the stored item, so hasPlantVariety and the property are set
		// together here.
		if (baseItem.getPlantVariety().isPresent()) {
			hasParentPlantVarietyProperty.set(true);
			parentPlantVarietyProperty.setValue(new PlantVarietyBean(baseItem.getPlantVariety().get()));
		} else {
			hasParentPlantVarietyProperty.set(false);
			parentPlantVarietyProperty.setValue(null);
		}
		lastUpdatedProperty.setValue(baseItem.getLastUpdated());
		createdProperty.setValue(baseItem.getCreated());
		itemKey = baseItem.getKey();
		newItem = false;
		isNewProperty.set(false);
		LOGGER.debug("setvalues(): about to change BeanCommentHandler");
		beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
	}

	/**
	 * Keep calls paired with removeListeners, so that each listener is registered only once on its
	 * property.
	 */
	private void addListeners() {
		parentCroppingPlanProperty.addListener(croppingPlanIdListener);
		parentPlantSpeciesProperty.addListener(plantSpeciesIdListener);
		parentPlantVarietyProperty.addListener(plantVarietyIdListener);
	}

	private void removeListeners() {
		parentCroppingPlanProperty.removeListener(croppingPlanIdListener);
		parentPlantSpeciesProperty.removeListener(plantSpeciesIdListener);
		parentPlantVarietyProperty.removeListener(plantVarietyIdListener);
	}

	// implementation of base listeners

	/*
	 *  initialise the base property change listeners used by the bean to respond
	 *  to base data object changes.
	 */
	private void declareBaseListeners() {
		// When the stored item is deleted, the bean detaches from it and resets its timestamps,
		// flags and comments to defaults.
		baseItemDeleted = event -> {
			removeListeners();
			removeBaseListeners();
			setDefaults();
			baseItem = null;
		};
		// A null replacement is ignored. The bean listeners are off during the reload, so copying
		// the new item's values is not written back to storage.
		baseItemReplaced = event -> {
			if (event.getNewValue() != null) {
				removeBaseListeners();
				baseItem = (ICroppingActual)event.getNewValue();
				removeListeners();
				setValues();
				addListeners();
				addBaseListeners();
			}
		};
	}

	private void addBaseListeners() {
		// A new bean has no item to listen to yet.
		if (this.baseItem == null) {
			return;
		}
		this.baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
		this.baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
	}

	private void removeBaseListeners() {
		if (this.baseItem == null) {
			return;
		}
		this.baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
		this.baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
	}

	@Override
	public String toString() {
		// Shows the wrapped item, or null for a bean that has not been saved.
		return "CroppingActualBean wrapping " + baseItem;
	}

}
