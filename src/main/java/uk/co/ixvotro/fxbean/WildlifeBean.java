/*
 * Wraps one stored wildlife record in JavaFX properties that editors can bind to, and writes edits
 * back through the builder obtained from TrugServer. Each editable property has a change listener.
 * The listener either saves the change at once with a fresh builder or, while saveRequired is on,
 * records it in one held builder until save() runs. A new bean starts with no record and in held
 * mode; its first save() creates the record and attaches listeners for the record's "deleted" and
 * "replaced" events. Comment edits go through a BeanCommentHandler, which setValues rebuilds from
 * the stored record after each immediate change or save.
 */
package uk.co.ixvotro.fxbean;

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
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.GNDBRuntimeException;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.IWildlife;
import uk.co.ixvotro.spi.IWildlifeBuilder;
import uk.co.ixvotro.spi.IWildlifeSpecies;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

public final class WildlifeBean implements INotebookBean {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Null for a bean that has not been saved yet, and again after the record reports it was
	 * deleted; each immediate save replaces it with the record the builder returns.
	 */
	private IWildlife baseItem = null;
	/**
	 * Stays 0 until setValues copies the stored record's key.
	 */
	private Integer itemKey = 0;
	private boolean newItem = false;

	/**
	 * True while edits are held in explicitBuilder instead of being saved one by one; it can
	 * differ from saveRequiredProperty, see the constructor's listener and save().
	 */
	private boolean explicitSave = false;

	private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(
		this, "saveRequired", explicitSave);

	/**
	 * Non-null exactly while explicitSave is true; it is created from baseItem, so for a new bean
	 * it starts from no record.
	 */
	private IWildlifeBuilder explicitBuilder = null;

	/**
	 * Both are created by declareBaseListeners and kept so the same instances can later be removed
	 * from the record.
	 */
	private PropertyChangeListener baseItemDeleted;
	private PropertyChangeListener baseItemReplaced;

	private final SimpleObjectProperty<WildlifeSpeciesBean> parentWildlifeSpeciesProperty = new SimpleObjectProperty<>(this,
			"wildlifeSpecies", null);

	/**
	 * Listener fields hold fixed instances so removeListeners can detach exactly what addListeners
	 * attached.
	 */
	private final ChangeListener<WildlifeSpeciesBean> wildlifeSpeciesIdListener = (observable, oldValue, newValue) -> {
		onWildlifeSpeciesIdChange(observable, oldValue, newValue);
	};

	private final SimpleObjectProperty<LocationBean> parentLocationProperty = new SimpleObjectProperty<>(this,
			"location", null);
	private final ChangeListener<LocationBean> locationIdListener = (observable, oldValue, newValue) -> {
		onLocationIdChange(observable, oldValue, newValue);
	};
	/**
	 * Mirrors whether parentLocationProperty holds a bean; both onLocationIdChange and setValues
	 * keep it in step.
	 */
	private final ReadOnlyBooleanWrapper hasParentLocationProperty = new ReadOnlyBooleanWrapper(
			this, "hasLocation", false);

	private final SimpleObjectProperty<LocalDate> dateProperty = new SimpleObjectProperty<>(this, "date", LocalDate.now());
	private final ChangeListener<LocalDate> dateListener = (observable, oldValue, newValue) -> {
		onDateChange(observable, oldValue, newValue);
	};

	private final SimpleStringProperty varietyProperty = new SimpleStringProperty(
		this, "variety", "");
	private final ChangeListener<String> varietyListener = (ob, ov, nv) -> {
		onVarietyChange(ob, ov, nv);
	};

	/**
	 * Both timestamps read the current time until setValues copies the record's own values.
	 */
	private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = new ReadOnlyObjectWrapper<>(this, "lastUpdated",
			LocalDateTime.now());

	private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = new ReadOnlyObjectWrapper<>(this, "created",
			LocalDateTime.now());

	/**
	 * Created on the first call to canDeleteProperty and never recomputed.
	 */
	private ReadOnlyBooleanWrapper canDeleteProperty = null;
	/**
	 * Nothing here ever sets these two, so both always read false, matching hasAncestor and
	 * hasDescendant.
	 */
	private final ReadOnlyBooleanWrapper hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
	private final ReadOnlyBooleanWrapper hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant", false);

	private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);

	private BeanCommentHandler<IWildlife> beanCommentHandler;

	/**
	 * Holds a copy of the handler's text, refreshed by setDefaults, setValues and
	 * commentTextProperty.
	 */
	private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(this,"commentText","");

	public WildlifeBean() {
		this(null);
	}

	public WildlifeBean(IWildlife baseItem) {
		// Switching saveRequired on opens a held builder from the current record; switching it off
		// drops the builder, but only once a record exists. Example: on a new bean,
		// setSaveRequired(false) leaves explicitSave true while the property reads false.
		ChangeListener<Boolean> listener = (observable, oldValue, newValue) -> {
			if (newValue && !this.explicitSave) {
				this.explicitSave = true;
				this.explicitBuilder = TrugServer.getTrugServer().getTrug().getWildlifeBuilder(this.baseItem);

			}
			if (!newValue && this.explicitSave && this.baseItem != null) {
				this.explicitSave = false;
				this.explicitBuilder = null;
			}
		};
		this.saveRequiredProperty.addListener(listener);
		// For a new bean the listeners go on before setDefaults; its write of false is ignored
		// because explicitSave is still false, and the later set(true) opens the held builder with
		// no record.
		if (baseItem == null) {
			this.newItem = true;
			addListeners();
			setDefaults();
			saveRequiredProperty.set(true);  // Default for this is true
		} else {
			this.baseItem = baseItem;
			// For an existing record setValues runs before addListeners, so loading its values
			// triggers no saves.
			setValues();
			addListeners();
			// declareBaseListeners must run first, because addBaseListeners registers the lambdas
			// it creates.
			declareBaseListeners();
			addBaseListeners();
		}
	}

	public Optional<IWildlife> get() {
		return getValue();
	}

	public Optional<IWildlife> getValue() {
		return Optional.ofNullable(baseItem);
	}

	@Override
	public NotebookEntryType getType() {
		return NotebookEntryType.WILDLIFE;
	}

	@Override
	public Integer getKey() {
		return this.itemKey;
	}

	/**
	 * Two beans match only when both wrap a stored record and those records report sameAs; an
	 * unsaved bean on either side never matches.
	 */
	@Override
	public boolean sameAs(INotebookBean bean) {
		if (bean == null) {
			return false;
		} else {
			if (bean.getType() != NotebookEntryType.WILDLIFE) {
				return false;
			}
			if ((((WildlifeBean)bean).baseItem==null)||(baseItem==null)) {
				return false;
			}
			return baseItem.sameAs(((WildlifeBean)bean).baseItem);
		}
	}

	@Override
	public boolean isNew() {
		return this.isNewProperty().get();
	}

	@Override
	public ReadOnlyBooleanProperty isNewProperty() {
		if (this.isNewProperty == null) {
			this.isNewProperty = new ReadOnlyBooleanWrapper(this,"isNew",this.newItem);
		}
		return this.isNewProperty.getReadOnlyProperty();
	}

	@Override
	public boolean canDelete() throws GNDBException {
		return canDeleteProperty().get();
	}

	@Override
	public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
		// Asks a builder once whether the record can be deleted and caches the answer; later
		// changes to the record do not update it.
		if (this.canDeleteProperty == null) {
			boolean canDelete = TrugServer.getTrugServer().getTrug().getWildlifeBuilder(this.baseItem).canDelete();
			this.canDeleteProperty = new ReadOnlyBooleanWrapper(this,"canDelete",canDelete);
		}
		return this.canDeleteProperty.getReadOnlyProperty();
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



	public WildlifeSpeciesBean getWildlifeSpecies() {
		return this.wildlifeSpeciesProperty().getValue();
	}

	public void setWildlifeSpecies(WildlifeSpeciesBean bean) {
		this.wildlifeSpeciesProperty().setValue(bean);
	}

	public void setWildlifeSpecies(IWildlifeSpecies species) {
		// Wraps the species in a new bean; the change listener then uses sameAs to decide whether
		// anything is saved.
		this.wildlifeSpeciesProperty().setValue(new WildlifeSpeciesBean(species));
	}

	public ObjectProperty<WildlifeSpeciesBean> wildlifeSpeciesProperty() {
		return this.parentWildlifeSpeciesProperty;
	}

	private void onWildlifeSpeciesIdChange(ObservableValue<? extends WildlifeSpeciesBean> observable,
			WildlifeSpeciesBean oldBean, WildlifeSpeciesBean newBean) {

		EntryMessage message = LOGGER.traceEntry("onWildlifeSpeciesIdChange(): old={}, new={}", oldBean, newBean);

		// A null species is ignored, leaving both the stored species and any held builder
		// untouched.
		if (newBean == null) {
			LOGGER.debug("onWildlifeSpeciesIdChange(): nval is null");
			return;
		}
		if (newBean.sameAs(oldBean)) {
			LOGGER.debug("onWildlifeSpeciesIdChange(): nval is sameAs old");
			return;
		}

		if (!newBean.isNew()) {  // unsaved species are not passed on
			// In held mode the species goes into the builder. Otherwise a builder made from the
			// current record saves it at once and baseItem becomes the returned record. The
			// checked GNDBException is wrapped because a ChangeListener cannot throw it.
			if (this.explicitSave) {
				this.explicitBuilder.wildlifeSpecies(newBean.get().get());
			} else {
				LOGGER.debug("onWildlifeSpeciesIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();

				try {
					this.baseItem = trug.getWildlifeBuilder(this.baseItem).wildlifeSpecies(newBean.get().get()).save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		}

		LOGGER.traceExit(message);
	}

	public boolean hasLocation() {
		return hasLocationProperty().getValue();
	}

	public ReadOnlyBooleanProperty hasLocationProperty() {
		return this.hasParentLocationProperty.getReadOnlyProperty();
	}

	public LocationBean getLocation() {
		return this.locationProperty().getValue();
	}

	public void setLocation(LocationBean bean) {
		this.locationProperty().setValue(bean);
	}

	public void setLocation(ILocation location) {
		this.locationProperty().setValue(new LocationBean(location));
	}

	public ObjectProperty<LocationBean> locationProperty() {
		return this.parentLocationProperty;
	}

	private void onLocationIdChange(ObservableValue<? extends LocationBean> observable, LocationBean oldBean,
			LocationBean newBean) {

		EntryMessage message = LOGGER.traceEntry("onLocationIdChange(): old={}, new={}", oldBean, newBean);

		// Unlike the species listener, a null location is acted on here because it clears the
		// stored location, so only a non-null match returns early.
		if ((newBean != null)&&(newBean.sameAs(oldBean))) {
			LOGGER.debug("onLocationIdChange(): nval is sameAs old");
			return;
		}

		// Updated before any save, so hasLocation follows the property even when an unsaved
		// location is not passed on.
		this.hasParentLocationProperty.set((newBean != null));

		if ((newBean != null)&&(!newBean.isNew())) {  // unsaved locations are not passed on
			if (this.explicitSave) {
				LOGGER.debug("onLocationIdChange(): explicitSave");
				this.explicitBuilder.location(newBean.get().get());
			} else {
				LOGGER.debug("onLocationIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();

				try {
					this.baseItem = trug.getWildlifeBuilder(this.baseItem).location(newBean.get().get()).save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		} else if (newBean == null) {
			if (this.explicitSave) {
				this.explicitBuilder.location(null);
			} else {
				LOGGER.debug("onLocationIdChange(): NOT explicitSave");
				ITrug trug = TrugServer.getTrugServer().getTrug();

				try {
					this.baseItem = trug.getWildlifeBuilder(baseItem).location(null).save();
				} catch (GNDBException e) {
					throw new GNDBRuntimeException(e);
				}
			}
		}

		LOGGER.traceExit(message);
	}

	public LocalDate getDate() {
		return this.dateProperty.get();
	}

	public void setDate(LocalDate date) {
		this.dateProperty.set(date);
	}

	public ObjectProperty<LocalDate> dateProperty() {
		return this.dateProperty;
	}

	private void onDateChange(ObservableValue<? extends LocalDate> observable, LocalDate oldDate, LocalDate newDate) {
		EntryMessage message = LOGGER.traceEntry("onDateChange(): old={}, new={}", oldDate, newDate);
		// Every date reaching here is passed on, null included; JavaFX calls change listeners only
		// when the new value differs by equals, so resetting the same date does nothing.
		if (this.explicitSave) {
			LOGGER.debug("onDateChange(): explicitSave");
			this.explicitBuilder.date(newDate);
		} else {
			LOGGER.debug("onDateChange(): NOT explicitSave");
			ITrug trug = TrugServer.getTrugServer().getTrug();

			try {
				this.baseItem = trug.getWildlifeBuilder(baseItem).date(newDate).save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(message);
	}

	public String getVariety() {
		return this.varietyProperty.get();
	}

	public void setVariety(String variety) {
		this.varietyProperty.set(variety);
	}

	public StringProperty varietyProperty() {
		return this.varietyProperty;
	}

	private void onVarietyChange(ObservableValue<? extends String> observable, String oldVariety, String newVariety) {
		EntryMessage message = LOGGER.traceEntry("onVarietyChange(): old={}, new={}", oldVariety, newVariety);
		// Passes the text on as given, whether empty or null; setValues loads an absent variety as
		// an empty string.
		if (this.explicitSave) {
			LOGGER.debug("onVarietyChange(): explicitSave");
			this.explicitBuilder.variety(newVariety);
		} else {
			LOGGER.debug("onVarietyChange(): NOT explicitSave");
			ITrug trug = TrugServer.getTrugServer().getTrug();

			try {
				this.baseItem = trug.getWildlifeBuilder(baseItem).variety(newVariety).save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(message);
	}

	public LocalDateTime getLastUpdated() {
		return this.lastUpdatedProperty().get();
	}

	public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {
		return this.lastUpdatedProperty.getReadOnlyProperty();
	}

	public LocalDateTime getCreated() {
		return this.createdProperty().get();
	}

	public ReadOnlyObjectProperty<LocalDateTime> createdProperty() {
		return this.createdProperty.getReadOnlyProperty();
	}

	@Override
	public ObservableList<CommentBean> getComments() {
		EntryMessage message = LOGGER.traceEntry("getComments()");
		return LOGGER.traceExit(message,this.beanCommentHandler.getComments());
	}

	@Override
	public ReadOnlyStringProperty commentTextProperty() {
		// Copies the handler's current text into this bean's own property on each call, so a
		// binding made earlier sees new text only when this method, setDefaults or setValues runs
		// again.
		this.commentTextProperty.set(this.beanCommentHandler.commentTextProperty().get());
		return commentTextProperty;
	}

	@Override
	public void addComment(final String text) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("addComment({})",text);
		// Null or blank text is ignored. The handler is updated first. In immediate mode the
		// record is then saved with the comment and setValues rebuilds the handler from it, while
		// in held mode the comment waits in the handler for saveComments.
		if ((text == null) || (text.isBlank())) return;
		this.beanCommentHandler.addComment(text);
		if (this.explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			this.baseItem = TrugServer.getTrugServer().getTrug().getWildlifeBuilder(baseItem).addComment(text).save();
			setValues();
		}
		LOGGER.traceExit(message);
	}

	@Override
	public void addComment(final CommentBean bean) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}",
				bean, (bean == null? "null": bean.getComment()));
		if (bean == null) return;
		// Comments that belong to another entry type are dropped without error, as are null and
		// blank ones.
		if (bean.getParentType() != this.getType()) return;
		if ((bean.getComment() == null) || (bean.getComment().isBlank())) return;
		this.beanCommentHandler.addComment(bean);
		if (this.explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			this.baseItem = TrugServer.getTrugServer().getTrug().getWildlifeBuilder(baseItem).addComment(bean.getComment()).save();
			setValues();
		}
		LOGGER.debug("addComment(comment bean): commentTextProperty: {}",this.commentTextProperty().get());
		LOGGER.traceExit(message);
	}

	@Override
	public void changeCommentText(final CommentBean bean, final String text) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", bean, text);
		if ((text == null) || (text.isBlank())) return;
		// With no existing comment to change, the text becomes a new comment instead.
		if (bean == null) {
			addComment(text);
			return;
		}
		if (bean.getParentType() != this.getType()) return;
		this.beanCommentHandler.changeCommentText(bean,text);
		if (this.explicitSave) {
			LOGGER.debug("changeCommentText(): explicitSave");
		} else {
			LOGGER.debug("changeCommentText(): NOT explicitSave");
			this.baseItem = TrugServer.getTrugServer().getTrug().getWildlifeBuilder(baseItem)
					.changeComment(bean.get().get(), text).save();
			setValues();
		}
		LOGGER.traceExit(message);
	}

	@Override
	public void changeCommentDate(final CommentBean bean, final LocalDate date) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", bean, date);
		if (date == null) return;
		// Unlike changeCommentText, a null comment bean here is ignored rather than turned into a
		// new comment.
		if (bean == null) return;
		if (bean.getParentType() != this.getType()) return;
		this.beanCommentHandler.changeCommentDate(bean,date);
		if (this.explicitSave) {
			LOGGER.debug("changeCommentDate(): explicitSave");
		} else {
			LOGGER.debug("changeCommentDate(): NOT explicitSave");
			this.baseItem = TrugServer.getTrugServer().getTrug().getWildlifeBuilder(baseItem)
					.changeComment(bean.get().get(), date).save();
			setValues();
		}
		LOGGER.traceExit(message);
	}

	@Override
	public void deleteComment(final CommentBean bean) throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("deleteComment(): comment={}", bean);
		if (bean == null) return;
		if (bean.getParentType() != this.getType()) return;
		// bean.get().get() throws NoSuchElementException if the comment bean wraps no stored
		// comment; in immediate mode the deletion is saved at once.
		this.beanCommentHandler.deleteComment(bean);
		if (this.explicitSave) {
			LOGGER.debug("deleteComment(): explicitSave");
		} else {
			LOGGER.debug("deleteComment(): NOT explicitSave");
			this.baseItem = TrugServer.getTrugServer().getTrug().getWildlifeBuilder(baseItem)
								.deleteComment(bean.get().get()).save();
			setValues();
		}
		LOGGER.traceExit(message);
	}

	public boolean isSaveRequired() {
		// Reports the held-mode flag rather than the property, so for a new bean it stays true
		// even after setSaveRequired(false).
		return this.explicitSave;
	}

	public void setSaveRequired(boolean saveRequired) {
		this.saveRequiredProperty.set(saveRequired);
	}

	public BooleanProperty saveRequiredProperty() {
		return this.saveRequiredProperty;
	}

	@Override
	public boolean needSave() {
		// In immediate mode every change is already saved, so nothing is pending; in held mode
		// either builder fields or comment changes count.
		if (!this.explicitSave) {
			return false;
		} else {
			return this.explicitBuilder.needSave() || this.beanCommentHandler.needSave();
		}
	}

	public boolean canSave() {
		// Immediate mode always reports true; held mode defers to the builder's check of mandatory
		// values.
		if (!this.explicitSave) {
			return true;
		} else {
			return this.explicitBuilder.canSave();
		}
	}

	@Override
	public void save() throws GNDBException {
		EntryMessage message = LOGGER.traceEntry("save()");

		if (!this.explicitSave) {
			return;
		}

		// Pending comment changes are pushed into the builder first, so they become part of this
		// save; the needSave check below then looks only at the builder.
		saveComments();

		if (!this.explicitBuilder.needSave()) {
			return;
		}

		if (!this.explicitBuilder.canSave()) {
			// Nothing is written and held mode stays on, so the caller can set the missing values
			// and call save() again.
			throw new IllegalStateException("WildlifeBean: cannot save at this time - mandatory values not set");
		}

		this.baseItem = this.explicitBuilder.save();
		// A record exists only from the first save onwards, so a new bean attaches its deleted and
		// replaced listeners now.
		if (this.newItem) {
			declareBaseListeners();
			addBaseListeners();
		}
		LOGGER.debug("save(): after explicitBuilder.save(): comments: {}",() -> this.baseItem.getComments());
		// setValues clears newItem and writes saveRequired false; when the property was true, that
		// fires the constructor's listener, which leaves held mode now that a record exists.
		setValues();
		LOGGER.debug("save(): after setValues(): comments: {}",() -> this.beanCommentHandler.getComments());
		LOGGER.debug("save(): after setValues(): commentTextProperty: {}",() -> this.beanCommentHandler.commentTextProperty());
		this.saveRequiredProperty.set(false);
		if (this.explicitSave) {	// saveRequired was already false, so no change fired above
			this.explicitSave = false;
			this.explicitBuilder = null;
		}
		LOGGER.traceExit(message);
	}

	private void saveComments() {

		LOGGER.traceEntry("saveComments()");

		// One callback per kind of pending change, in this order: added comments, text edits, date
		// edits and deletions, each turned into the matching builder call.
		this.beanCommentHandler.saveComments(
				bean -> explicitBuilder.addComment(bean.getComment()),
				bean -> explicitBuilder.changeComment(bean.get().get(), bean.getComment()),
				bean -> explicitBuilder.changeComment(bean.get().get(), bean.getDate()),
				bean -> explicitBuilder.deleteComment(bean.get().get()));
	}

	@Override
	public void delete() throws GNDBException {
		LOGGER.traceEntry("delete()");

		if (this.newItem) return;  //  Nothing to do
		if (this.explicitSave) {
			// The held builder performs the deletion, then writing saveRequired false drops it,
			// since a record exists.
			this.explicitBuilder.delete();
			this.saveRequiredProperty.set(false);
		} else {
			// immediate delete
			TrugServer.getTrugServer().getTrug().getWildlifeBuilder(this.baseItem).delete();
		}
	}

	public void cancelEdit() {
		// Only a held edit of an existing record can be reverted; a new bean has no stored values
		// to reload.
		if (!this.explicitSave) return;
		if (this.newItem) return;
		// Writing false drops the held builder, discarding pending field changes before the values
		// are reloaded from baseItem.
		this.saveRequiredProperty.set(false);
		// The listeners are off during the reload, so the stored values are not written back.
		removeListeners();
		this.setValues();
		addListeners();
	}

	private void setDefaults() {
		// Resets every field to a blank new entry; both callers reach here with baseItem null, so
		// the comment handler starts with no record.
		this.saveRequiredProperty.setValue(false);
		this.dateProperty.setValue(LocalDate.now());
		this.varietyProperty.setValue("");
		this.lastUpdatedProperty.setValue(LocalDateTime.now());
		this.createdProperty.setValue(LocalDateTime.now());
		this.isNewProperty.set(true);
		this.beanCommentHandler = new BeanCommentHandler<>(this,this.baseItem);
		this.commentTextProperty.set(this.beanCommentHandler.commentTextProperty().get());
	}

	private void setValues() {
		// Writing false here leaves held mode through the constructor's listener whenever a record
		// exists.
		this.saveRequiredProperty.setValue(false);
		// The comment methods and save() call this with the change listeners attached; an equal
		// reloaded value fires nothing, and the species and location listeners skip a bean that is
		// sameAs the old one.
		this.parentWildlifeSpeciesProperty.setValue(new WildlifeSpeciesBean(this.baseItem.getWildlifeSpecies()));
		if (this.baseItem.getLocation().isPresent()) {
			this.hasParentLocationProperty.set(true);
			this.parentLocationProperty.setValue(new LocationBean(this.baseItem.getLocation().get()));
		} else {
			this.hasParentLocationProperty.set(false);
			this.parentLocationProperty.setValue(null);
		}
		this.dateProperty.setValue(this.baseItem.getDate());
		this.varietyProperty.setValue(this.baseItem.getVariety().orElse(""));
		this.lastUpdatedProperty.setValue(this.baseItem.getLastUpdated());
		this.createdProperty.setValue(this.baseItem.getCreated());
		this.itemKey = this.baseItem.getKey();
		this.newItem = false;
		this.isNewProperty.set(false);
		LOGGER.debug("setvalues(): about to change BeanCommentHandler");
		// A new handler is built from the reloaded record, so any comment changes held by the old
		// handler are dropped.
		this.beanCommentHandler = new BeanCommentHandler<>(this,this.baseItem);
		this.commentTextProperty.set(this.beanCommentHandler.commentTextProperty().get());
	}

	private void addListeners() {
		this.parentWildlifeSpeciesProperty.addListener(this.wildlifeSpeciesIdListener);
		this.parentLocationProperty.addListener(this.locationIdListener);
		this.dateProperty.addListener(this.dateListener);
		this.varietyProperty.addListener(this.varietyListener);
	}

	private void removeListeners() {
		this.parentWildlifeSpeciesProperty.removeListener(this.wildlifeSpeciesIdListener);
		this.parentLocationProperty.removeListener(this.locationIdListener);
		this.dateProperty.removeListener(this.dateListener);
		this.varietyProperty.removeListener(this.varietyListener);
	}

	private void declareBaseListeners() {
		// On deletion the bean detaches from the record and resets to defaults; the property
		// listeners are not re-added afterwards, so later edits are not saved.
		this.baseItemDeleted = event -> {
			this.removeListeners();
			this.removeBaseListeners();
			this.baseItem = null;
			this.setDefaults();
		};
		this.baseItemReplaced = event -> {
			// The old record's listeners are removed before baseItem is swapped, because
			// removeBaseListeners acts on the current baseItem.
			if (event.getNewValue() != null) {
				this.removeBaseListeners();
				this.baseItem = (IWildlife)event.getNewValue();
				this.removeListeners();
				this.setValues();
				this.addListeners();
				this.addBaseListeners();
			}
		};
	}

	private void addBaseListeners() {
		// Returns quietly for a bean that has no record yet or whose record was cleared on
		// deletion.
		if (this.baseItem == null) {
			return;
		}
		this.baseItem.addPropertyChangeListener("deleted", this.baseItemDeleted);
		this.baseItem.addPropertyChangeListener("replaced", this.baseItemReplaced);
	}

	private void removeBaseListeners() {
		// Same guard as addBaseListeners, so the deleted handler can call this safely after
		// baseItem is cleared.
		if (this.baseItem == null) {
			return;
		}
		this.baseItem.removePropertyChangeListener("deleted", this.baseItemDeleted);
		this.baseItem.removePropertyChangeListener("replaced", this.baseItemReplaced);
	}

	@Override
	public String toString() {
		return "WildlifeBean wrapping " + this.baseItem;
	}

}
