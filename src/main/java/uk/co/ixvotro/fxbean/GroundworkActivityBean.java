/*
 * Wraps one stored groundwork activity as a JavaFX bean whose name and description properties
 * write back to the store, either live or in batches. In live mode each property change builds a
 * fresh builder from the Trug on the current item, saves at once and replaces the wrapped item
 * with the saved result. Setting saveRequired to true switches to explicit mode: changes,
 * including comment edits held by the BeanCommentHandler, gather in one builder until save()
 * writes them. Lists of child groundwork, reminders and to-do lists load on first request.
 * Listeners registered on the wrapped item then keep those lists, and the bean itself, in step
 * when the item is deleted or replaced.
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
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IGroundworkActivityBuilder;
import uk.co.ixvotro.spi.IReminder;
import uk.co.ixvotro.spi.IToDoList;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

public final class GroundworkActivityBean implements INotebookBean {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Null while a new bean is unsaved; set again from each save() and from each "replaced" event.
	 */
	private IGroundworkActivity baseItem = null;
	/**
	 * Zero until an item is wrapped; afterwards copied from the wrapped item by the constructor
	 * and setValues.
	 */
	private Integer itemKey = Integer.valueOf(0);
	/**
	 * True only for a bean built without an item; setValues clears it once the first save has
	 * produced one.
	 */
	private boolean newItem = false;

	/**
	 * The mode flag that every change handler tests. Only the saveRequired listener and the reset
	 * at the end of save() change it, so it can lag behind the property's value.
	 */
	private boolean explicitSave = false;
	private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired", explicitSave);
	/**
	 * Created when explicit mode starts, from the item wrapped at that moment, and dropped when
	 * the mode ends; every explicit-mode edit goes into this one builder.
	 */
	private IGroundworkActivityBuilder explicitBuilder = null;

	/**
	 * Built by declareBaseListeners and kept in fields so that the same instances can later be
	 * removed from the wrapped item.
	 */
	private PropertyChangeListener baseItemDeleted;
	private PropertyChangeListener baseItemReplaced;

	private final SimpleStringProperty nameProperty = new SimpleStringProperty(this, "name", "");
	/**
	 * Kept as a field so that addListeners and removeListeners attach and detach the same
	 * instance.
	 */
	private final ChangeListener<String> nameListener = (value, oldValue, newValue) -> onNameChange(value, oldValue, newValue);

	/**
	 * Changes only when checkForDuplicateName runs; editing the name does not update it.
	 */
	private final ReadOnlyBooleanWrapper duplicateNameProperty = new ReadOnlyBooleanWrapper(this, "duplicateName", false);

	private final SimpleStringProperty descriptionProperty = new SimpleStringProperty(this, "description", "");
	private final ChangeListener<String> descriptionListener =
			(value, oldVal, newVal) -> onDescriptionChange(value, oldVal, newVal);

	/**
	 * Both timestamps start at construction time; setValues replaces them with the stored item's
	 * values.
	 */
	private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());
	private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());

	/**
	 * Built lazily on first request, and its value is never recomputed afterwards.
	 */
	private ReadOnlyBooleanWrapper canDeleteProperty = null;
	private final ReadOnlyBooleanWrapper hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
	private final ReadOnlyBooleanWrapper hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant", false);
	/**
	 * Recreated lazily by isNewProperty() if it is null; setDefaults sets it true and setValues
	 * sets it false.
	 */
	private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);

	/**
	 * Replaced whenever setDefaults or setValues runs, so any comment edits still pending in the
	 * old handler are dropped with it.
	 */
	private BeanCommentHandler<IGroundworkActivity> beanCommentHandler;
	private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(this, "commentText", "");

	/**
	 * Null until getGroundwork() first runs; while it is null the matching change listener ignores
	 * events. The other two child lists follow the same rule.
	 */
	private ObservableList<GroundworkBean> childrenGroundwork = null;
	private PropertyChangeListener baseItemGroundworkChanged;
	private ObservableList<ReminderBean> childrenReminder = null;
	private PropertyChangeListener baseItemReminderChanged;
	private ObservableList<ToDoListBean> childrenToDoList = null;
	private PropertyChangeListener baseItemToDoListChanged;

	public GroundworkActivityBean() {
		// A bean with no item starts as a new, unsaved entry in explicit mode.
		this(null);
	}

	public GroundworkActivityBean(IGroundworkActivity baseItem) {
		// figure out if explicit save mode
		final ChangeListener<Boolean> listener = (value, oldVal, newVal) -> {
			if (newVal && !explicitSave) {
				// switching to explicit
				explicitSave = true;
				// For a new bean baseItem is still null at this point, so the builder is requested
				// for a null item.
				explicitBuilder = TrugServer.getTrugServer().getTrug().getGroundworkActivityBuilder(this.baseItem);
			}
			// Explicit mode ends only when a stored item exists. A new, unsaved bean stays in
			// explicit mode even if saveRequired goes false, so that its edits keep collecting in
			// the builder.
			if (!newVal && explicitSave && this.baseItem != null) {
				// switching back to non-explicit
				explicitSave = false;
				explicitBuilder = null;
			}
		};
		// The listener must be attached before anything below sets saveRequired, or the switch
		// into explicit mode would be missed.
		saveRequiredProperty.addListener(listener);
		if (baseItem == null) {
			// creating a new
			newItem = true;
			// setDefaults leaves saveRequired false, so the set(true) below is a real change: it
			// fires the listener, which starts explicit mode and builds the builder.
			addListeners();
			setDefaults();
			saveRequiredProperty.set(true); // this will kick off explicit build
			return;
		}

		// create a new instance wrapping arg
		this.baseItem = baseItem;
		itemKey = this.baseItem.getKey();
		newItem = false;
		// Values are loaded before the field listeners are attached, so copying them in does not
		// trigger a live save back to the store.
		setValues();
		addListeners();
		// Declaring must come first because addBaseListeners registers the listener instances that
		// declareBaseListeners stores in the fields.
		declareBaseListeners();
		addBaseListeners();

	}

	// ---------------------------------------------------------------------------
	// Present properties
	// ---------------------------------------------------------------------------

	public static ObservableList<GroundworkActivityBean> fetchAll() throws GNDBException {
		// Every fetched item gets its own bean, and each bean registers its listeners on the item
		// it wraps.
		LOGGER.traceEntry("fetchAll()");
		// pull in all present Groundwork Activity
		List<GroundworkActivityBean> beanList = TrugServer.getTrugServer().getTrug().getGroundworkActivityLister().fetch().stream()
				.collect(ArrayList::new, (r, a) -> r.add(new GroundworkActivityBean(a)), ArrayList::addAll);

		LOGGER.traceExit();
		return FXCollections.observableArrayList(beanList);
	}

	public Optional<IGroundworkActivity> get() {

		return getValue();
	}

	public Optional<IGroundworkActivity> getValue() {
		// Empty for a new bean that has not been saved and after a "deleted" event has cleared the
		// item.
		return Optional.ofNullable(baseItem);
	}

	@Override
	public NotebookEntryType getType() {
		return NotebookEntryType.GROUNDWORKACTIVITY;
	}

	@Override
	public Integer getKey() {
		return itemKey;
	}

	@Override
	public boolean sameAs(INotebookBean other) {
		// Returns false when either side wraps no item, so two unsaved beans never compare equal,
		// even a bean compared with itself.
		if (other == null || other.getType() != NotebookEntryType.GROUNDWORKACTIVITY) {
			return false;
		} else if (((GroundworkActivityBean) other).baseItem == null || baseItem == null) {
			return false;
		} else {
			return baseItem.sameAs(((GroundworkActivityBean) other).baseItem);
		}
	}

	@Override
	public boolean isNew() {
		// Reads through the accessor so that the wrapper is created first if it is still null.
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
		if (canDeleteProperty == null) {
			// Asked once, against the item wrapped at the first call; later edits or saves do not
			// refresh the cached answer.
			boolean canDelete = TrugServer.getTrugServer().getTrug().getGroundworkActivityBuilder(baseItem).canDelete();
			canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
		}

		return canDeleteProperty.getReadOnlyProperty();
	}

	@Override
	public boolean hasAncestor() throws GNDBException {
		// Activities have no storyline here: both checks report false and both trees are empty,
		// while the matching properties stay at false.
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

	// ---------------------------------------------------------------------------
	// Name bean property
	// ---------------------------------------------------------------------------

	public String getName() {
		return nameProperty.get();
	}

	public void setName(String val) {
		nameProperty.set(val);
	}

	public StringProperty nameProperty() {
		return nameProperty;
	}

	/**
	 * Explicit mode hands the name to the pending builder, which validates it. Live mode builds a
	 * new builder on the current item, saves, and replaces baseItem with the saved result. A
	 * ChangeListener cannot throw checked exceptions, so failures are rethrown unchecked, and the
	 * property keeps the new value either way.
	 */
	private void onNameChange(ObservableValue<? extends String> value, String oldVal, String newVal) {
		EntryMessage traceMsg = LOGGER.traceEntry("onNameChange(): old={}, new={}", oldVal, newVal);
		if (explicitSave) {
			LOGGER.debug("onNameChange(): explicitSave");
			try {
				explicitBuilder.name(newVal); // the name() call will validate
			} catch (GNDBException e) {
				// we can't change the name property, so we have to throw something
				throw new GNDBRuntimeException(e);
			}

		} else {
			LOGGER.debug("onNameChange(): NOT explicitSave");
			// not explicit save mode
			ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				baseItem = trug.getGroundworkActivityBuilder(baseItem).name(newVal).save();
			} catch (GNDBException e) {
				// we can't change the name property, so we have to throw something
				throw new GNDBRuntimeException(e);
			}
		}

		LOGGER.traceExit(traceMsg);
	}

	public ReadOnlyBooleanProperty duplicateNameProperty() {
		return duplicateNameProperty.getReadOnlyProperty();
	}

	/**
	 * Asks whichever builder the current mode uses, wraps checked failures as unchecked, and
	 * publishes the answer on duplicateNameProperty as well as returning it. The name itself is
	 * not changed.
	 */
	public boolean checkForDuplicateName(String name) {
		boolean isDup = false;

		// returns true if a duplicate
		if (explicitSave) {
			LOGGER.debug("checkNameDuplicate(): explicitSave");
			try {
				isDup = explicitBuilder.isNameDuplicate(name);
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}

		} else {
			LOGGER.debug("checkNameDuplicate(): NOT explicitSave");
			// not explicit save mode
			ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				isDup = trug.getGroundworkActivityBuilder(baseItem).isNameDuplicate(name);
			} catch (GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}

		duplicateNameProperty.set(isDup);
		return isDup;
	}

	// ---------------------------------------------------------------------------
	// Description bean property
	// ---------------------------------------------------------------------------

	public String getDescription() {
		return descriptionProperty.get();
	}

	public void setDescription(String val) {
		descriptionProperty.set(val);
	}

	public StringProperty descriptionProperty() {
		return descriptionProperty;
	}

	/**
	 * Follows the same two paths as onNameChange; the explicit builder's description call is made
	 * without a checked-exception handler.
	 */
	private void onDescriptionChange(ObservableValue<? extends String> value, String oldVal, String newVal) {
		EntryMessage traceMsg = LOGGER.traceEntry("onDescriptionChange(): old={}, new={}", oldVal, newVal);
		if (explicitSave) {
			LOGGER.debug("onDescriptionChange(): explicitSave");
			explicitBuilder.description(newVal);

		} else {
			LOGGER.debug("onDescriptionChange(): NOT explicitSave");
			// not explicit save mode
			ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				baseItem = trug.getGroundworkActivityBuilder(baseItem).description(newVal).save();
			} catch (GNDBException e) {
				// we can't change the description property, so we have to throw something
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(traceMsg);
	}

	// ---------------------------------------------------------------------------
	// Status bean properties
	// ---------------------------------------------------------------------------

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

	// ---------------------------------------------------------------------------
	// Offspring bean properties
	// ---------------------------------------------------------------------------

	public ObservableList<GroundworkBean> getGroundwork() throws GNDBException {
		// The first call fetches the children of the current item and wraps each one in a bean.
		// Later calls return the same list, which baseItemGroundworkChanged keeps up to date.
		// getReminder and getToDoList work the same way.
		EntryMessage traceMsg = LOGGER.traceEntry("getGroundwork()");
		if (childrenGroundwork == null) {
			childrenGroundwork = FXCollections.observableArrayList();
			for (IGroundwork item : TrugServer.getTrugServer().getTrug().getGroundworkLister().groundworkActivity(baseItem).fetch()) {
				childrenGroundwork.add(new GroundworkBean(item));
			}
		}

		LOGGER.traceExit(traceMsg);
		return childrenGroundwork;
	}

	public ObservableList<ReminderBean> getReminder() throws GNDBException {
		EntryMessage traceMsg = LOGGER.traceEntry("getReminder()");
		if (childrenReminder == null) {
			childrenReminder = FXCollections.observableArrayList();
			for (IReminder item : TrugServer.getTrugServer().getTrug().getReminderLister().groundworkActivity(baseItem).fetch()) {
				childrenReminder.add(new ReminderBean(item));
			}
		}

		LOGGER.traceExit(traceMsg);
		return childrenReminder;
	}

	public ObservableList<ToDoListBean> getToDoList() throws GNDBException {
		EntryMessage traceMsg = LOGGER.traceEntry("getToDoList()");
		if (childrenToDoList == null) {
			childrenToDoList = FXCollections.observableArrayList();
			for (IToDoList item : TrugServer.getTrugServer().getTrug().getToDoListLister().groundworkActivity(baseItem).fetch()) {
				childrenToDoList.add(new ToDoListBean(item));
			}
		}

		LOGGER.traceExit(traceMsg);
		return childrenToDoList;
	}

	// ---------------------------------------------------------------------------
	// Comment bean properties
	// ---------------------------------------------------------------------------

	@Override
	public ObservableList<CommentBean> getComments() {
		EntryMessage traceMsg = LOGGER.traceEntry("getComments()");
		return LOGGER.traceExit(traceMsg, beanCommentHandler.getComments());
	}

	@Override
	public ReadOnlyStringProperty commentTextProperty() {
		// Copies the handler's current text into this property on each call, so the returned
		// property holds the value as of that call rather than tracking the handler.
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
		return commentTextProperty;
	}

	@Override
	public void addComment(String text) throws GNDBException {
		EntryMessage traceMsg = LOGGER.traceEntry("addComment({})", text);
		// Null or blank text is ignored without any error.
		if (text == null || text.isBlank()) {
			return;
		}

		// The handler is updated in both modes. In live mode the store is then written, and
		// setValues rebuilds the handler from the saved item, so its view matches what was stored.
		beanCommentHandler.addComment(text);
		if (explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
			// beanCommentHandler has now added the comment, wait until save() to change
			// baseItem
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			// not explicit save mode: immediately write the change to trug and
			// refresh the base item
			baseItem = TrugServer.getTrugServer().getTrug().getGroundworkActivityBuilder(baseItem).addComment(text).save();
			setValues();
		}

		LOGGER.traceExit(traceMsg);
	}

	@Override
	public void addComment(CommentBean commentBean) throws GNDBException {
		EntryMessage traceMsg = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}", commentBean,
				(commentBean == null ? "null" : commentBean.getComment()));
		// Silently ignores a null bean, a comment that belongs to another entry type, and blank
		// comment text.
		if (commentBean == null) {
			return;
		} else if (commentBean.getParentType() != this.getType()) {
			return;
		}
		if (commentBean.getComment() == null || commentBean.getComment().isBlank()) {
			return;
		}

		beanCommentHandler.addComment(commentBean);
		if (explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
			// beanCommentHandler has now added the comment, wait until save() to change
			// baseItem
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			// not explicit save mode: immediately write the change to trug and
			// refresh the base item
			baseItem = TrugServer.getTrugServer().getTrug().getGroundworkActivityBuilder(baseItem).addComment(commentBean.getComment())
					.save();
			setValues();
		}

		// Calling the accessor here refreshes commentTextProperty before it is logged.
		LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
		LOGGER.traceExit(traceMsg);
	}

	@Override
	public void changeCommentText(CommentBean oldComment, String newText) throws GNDBException {
		EntryMessage traceMsg = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", oldComment, newText);

		// Blank new text is ignored, and a null old comment is treated as adding a new comment
		// with that text.
		if (newText == null || newText.isBlank()) {
			return;
		} else if (oldComment == null) {
			addComment(newText);
			return;
		} else if (oldComment.getParentType() != this.getType()) {
			return;
		}

		beanCommentHandler.changeCommentText(oldComment, newText);
		if (explicitSave) {
			LOGGER.debug("changeCommentText(): explicitSave");
		} else {
			LOGGER.debug("changeCommentText(): NOT explicitSave");
			// not explicit save mode: immediately write the change to trug and
			// refresh the base item
			baseItem = TrugServer.getTrugServer().getTrug().getGroundworkActivityBuilder(baseItem)
					.changeComment(oldComment.get().get(), newText).save();
			setValues();
		}

		LOGGER.traceExit(traceMsg);
	}

	@Override
	public void changeCommentDate(CommentBean comment, LocalDate newDate) throws GNDBException {
		EntryMessage traceMsg = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", comment, newDate);

		// A null date or comment, or a comment that belongs to another type, leaves everything
		// unchanged.
		if (newDate == null) {
			return;
		} else if (comment == null) {
			return;
		} else if (comment.getParentType() != this.getType()) {
			return;
		}

		beanCommentHandler.changeCommentDate(comment, newDate);
		if (explicitSave) {
			LOGGER.debug("changeCommentDate(): explicitSave");
		} else {
			LOGGER.debug("changeCommentDate(): NOT explicitSave");
			// not explicit save mode: immediately write the change to trug and
			// refresh the base item
			baseItem = TrugServer.getTrugServer().getTrug().getGroundworkActivityBuilder(baseItem).changeComment(comment.get().get(), newDate)
					.save();
			setValues();
		}

		LOGGER.traceExit(traceMsg);
	}

	@Override
	public void deleteComment(CommentBean oldComment) throws GNDBException {
		EntryMessage traceMsg = LOGGER.traceEntry("deleteComment(): comment={}", oldComment);

		if (oldComment == null) {
			return;
		} else if (oldComment.getParentType() != this.getType()) {
			return;
		}

		// In explicit mode the handler keeps the deletion until save() replays it through
		// saveComments.
		beanCommentHandler.deleteComment(oldComment);
		if (explicitSave) {
			LOGGER.debug("deleteComment(): explicitSave");
			// beanCommentHandler has now deleted the comment, wait until save() to change
			// baseItem
		} else {
			LOGGER.debug("deleteComment(): NOT explicitSave");
			// not explicit save mode: immediately write the change to trug and
			// refresh the base item
			baseItem = TrugServer.getTrugServer().getTrug().getGroundworkActivityBuilder(baseItem).deleteComment(oldComment.get().get())
					.save();
			setValues();
		}

		LOGGER.traceExit(traceMsg);
	}

	// ---------------------------------------------------------------------------
	// 'Control' of trug progress
	// ---------------------------------------------------------------------------

	public boolean isSaveRequired() {
		// Reports the mode flag rather than reading the property.
		return explicitSave;
	}

	public void setSaveRequired(boolean val) {
		// Setting true enters explicit mode; setting false leaves it only when a stored item
		// exists.
		saveRequiredProperty.set(val);
	}

	public BooleanProperty saveRequiredProperty() {
		return saveRequiredProperty;
	}

	@Override
	public boolean needSave() {
		// Live mode has already written every change, so nothing is pending; in explicit mode
		// either the builder or the comment handler can have pending work.
		if (!explicitSave) {
			return false;
		} else {
			return (explicitBuilder.needSave()) || beanCommentHandler.needSave();
		}
	}

	public boolean canSave() {
		// Live mode can always save; explicit mode defers to the builder's check of mandatory
		// values.
		if (!explicitSave) {
			return true;
		} else {
			return explicitBuilder.canSave();
		}
	}

	@Override
	public void save() throws GNDBException {
		EntryMessage traceMsg = LOGGER.traceEntry("save()");
		if (!explicitSave) {
			// everything has been done live
			return;
		}

		// Pending comment edits are pushed into the builder first, so the builder's needSave check
		// below also counts them.
		saveComments();
		// Returning here leaves the bean in explicit mode with the same builder.
		if (!explicitBuilder.needSave()) {
			// nothing left to save
			return;
		} else if (!explicitBuilder.canSave()) {
			throw new IllegalStateException("GroundworkActivityBean: cannot save at this time - mandatory values not set");
		}

		// Captured now because setValues clears newItem.
		final boolean wasNew = newItem;
		baseItem = explicitBuilder.save();
		LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", baseItem.getComments());
		// setValues sets saveRequired to false. With baseItem now stored, the listener then leaves
		// explicit mode and drops the builder.
		setValues();
		saveRequiredProperty.set(false);
		if (explicitSave) { // saveRequired was already false, so no change fired above
			explicitSave = false;
			explicitBuilder = null;
		}
		// A bean that started new had no item to listen to until this first save.
		if (wasNew) {
			declareBaseListeners();
			addBaseListeners();
		}

		LOGGER.traceExit(traceMsg);
	}

	/**
	 * Replays the handler's pending additions, text changes, date changes and deletions as calls
	 * on the explicit builder. Existing comments are identified by the stored IComment held in
	 * each comment bean.
	 */
	private void saveComments() {
		LOGGER.traceEntry("saveComments()");
		beanCommentHandler.saveComments(
				cb -> explicitBuilder.addComment(cb.getComment()),
				cb -> explicitBuilder.changeComment(cb.get().get(), cb.getComment()),
				cb -> explicitBuilder.changeComment(cb.get().get(), cb.getDate()),
				cb -> explicitBuilder.deleteComment(cb.get().get()));
	}

	@Override
	public void delete() throws GNDBException {
		LOGGER.traceEntry("delete()");
		// A new, unsaved bean has nothing stored, so there is nothing to delete.
		if (newItem) {
			return;
		}

		// Explicit mode deletes through the pending builder and then clears saveRequired. Neither
		// path resets this bean's fields; that reset happens only if the wrapped item fires a
		// "deleted" event.
		if (explicitSave) {
			explicitBuilder.delete();
			saveRequiredProperty.set(false);
		} else {
			TrugServer.getTrugServer().getTrug().getGroundworkActivityBuilder(baseItem).delete();
		}
	}

	public void cancelEdit() {
		// There is something to revert only in explicit mode with a stored item; a new bean has no
		// stored values to reload.
		if (!explicitSave) {
			return;
		}
		if (newItem) {
			return;
		}

		// Clearing saveRequired first leaves explicit mode and discards the builder along with its
		// pending edits.
		saveRequiredProperty.set(false);
		// The listeners are off during the reload, so the stored values are not written back.
		removeListeners();
		// setValues also rebuilds the comment handler, which throws away any pending comment
		// edits.
		setValues();
		addListeners();
	}

	// ---------------------------------------------------------------------------
	// Implementation of properties
	// ---------------------------------------------------------------------------

	private void setDefaults() {
		// saveRequired starts false here, so this set makes no change and fires no mode switch.
		saveRequiredProperty.setValue(Boolean.valueOf(false));
		nameProperty.setValue("");
		descriptionProperty.setValue("");
		lastUpdatedProperty.setValue(LocalDateTime.now());
		createdProperty.setValue(LocalDateTime.now());

		// Clearing each child list makes the next getter fetch it again. The matching listener
		// fields are cleared as well, so declareBaseListeners must run before they can be
		// registered again.
		childrenGroundwork = null;
		baseItemGroundworkChanged = null;
		childrenReminder = null;
		baseItemReminderChanged = null;
		childrenToDoList = null;
		baseItemToDoListChanged = null;

		isNewProperty.set(true);

		beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
	}

	/**
	 * Copies every stored value from baseItem into the properties, and must only run while
	 * baseItem is non-null. A missing description shows as an empty string.
	 */
	private void setValues() {
		// If explicit mode is on, this change ends it, because baseItem is non-null here.
		saveRequiredProperty.setValue(Boolean.valueOf(false));
		nameProperty.setValue(baseItem.getName());
		descriptionProperty.setValue(baseItem.getDescription().orElse(""));
		lastUpdatedProperty.setValue(baseItem.getLastUpdated());
		createdProperty.setValue(baseItem.getCreated());

		itemKey = baseItem.getKey(); // should already be/ be set to this
		newItem = false;
		isNewProperty.set(false);

		LOGGER.debug("setvalues(): about to change BeanCommentHandler");
		// Creating a new handler from the stored item discards any pending comment edits held by
		// the old one.
		beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
	}

	// and we need to remove listeners from the SimpleProperties when they're to be
	// explicitly set

	private void addListeners() {
		nameProperty.addListener(nameListener);
		descriptionProperty.addListener(descriptionListener);
	}

	private void removeListeners() {
		nameProperty.removeListener(nameListener);
		descriptionProperty.removeListener(descriptionListener);
	}

	// and the listeners on the base item in the event we need to update the bean in
	// place - instance methods for the listeners to use, established once
	private void declareBaseListeners() {
		// Detaches from the deleted item, resets the properties to their defaults and drops the
		// item, so get() afterwards returns empty.
		baseItemDeleted = (PropertyChangeEvent event) -> {
			// it's up to us to do something to get this removed from the visibility of the
			// user
			removeListeners();
			removeBaseListeners();
			setDefaults(); // will deal with the children beans & generating comment bean handler
			baseItem = null;
		};

		// A null replacement is ignored. Listeners are removed before baseItem changes, because
		// removeBaseListeners detaches them from whichever item is currently wrapped.
		baseItemReplaced = (PropertyChangeEvent event) -> {
			if (event.getNewValue() != null) {
				removeBaseListeners();
				baseItem = (IGroundworkActivity) event.getNewValue();
				removeListeners();
				setValues(); // will deal with the children beans & generating comment bean handler
				addListeners();
				addBaseListeners();
			}
		};

		// An event with a new value adds a bean for that child; an event with only an old value
		// removes beans by key. For example, an old value with key 7 removes the bean wrapping key
		// 7, together with any bean that wraps no item. A value of the wrong type throws.
		baseItemGroundworkChanged = (PropertyChangeEvent event) -> {
			if (childrenGroundwork == null) {
				return; // we haven't been interrogated yet
			}

			if (event.getNewValue() != null) {
				// new item
				if (!(event.getNewValue() instanceof IGroundwork)) {
					throw new IllegalArgumentException("baseItemGroundworkChanged: newVal wrong type");
				}
				childrenGroundwork.add(new GroundworkBean((IGroundwork) event.getNewValue()));
			} else if (event.getOldValue() != null) {
				// removed item
				if (!(event.getOldValue() instanceof IGroundwork)) {
					throw new IllegalArgumentException("baseItemGroundworkChanged: oldVal wrong type");
				}
				childrenGroundwork.removeIf(g -> g.getValue().isEmpty() || g.getValue().get().getKey().equals(
						((IGroundwork) event.getOldValue()).getKey()));
			}
		};
		// Keeps the reminder list in step using the same add and remove rules as the groundwork
		// list.
		baseItemReminderChanged = (PropertyChangeEvent event) -> {
			if (childrenReminder == null) {
				return; // we haven't been interrogated yet
			}

			if (event.getNewValue() != null) {
				// new item
				if (!(event.getNewValue() instanceof IReminder)) {
					throw new IllegalArgumentException("baseItemReminderChanged: newVal wrong type");
				}
				childrenReminder.add(new ReminderBean((IReminder) event.getNewValue()));
			} else if (event.getOldValue() != null) {
				// removed item
				if (!(event.getOldValue() instanceof IReminder)) {
					throw new IllegalArgumentException("baseItemReminderChanged: oldVal wrong type");
				}
				childrenReminder.removeIf(r -> r.getValue().isEmpty() || r.getValue().get().getKey().equals(
						((IReminder) event.getOldValue()).getKey()));
			}
		};
		// Keeps the to-do list in step using the same add and remove rules as the groundwork list.
		baseItemToDoListChanged = (PropertyChangeEvent event) -> {
			if (childrenToDoList == null) {
				return; // we haven't been interrogated yet
			}

			if (event.getNewValue() != null) {
				// new item
				if (!(event.getNewValue() instanceof IToDoList)) {
					throw new IllegalArgumentException("baseItemToDoListChanged: newVal wrong type");
				}
				childrenToDoList.add(new ToDoListBean((IToDoList) event.getNewValue()));
			} else if (event.getOldValue() != null) {
				// removed item
				if (!(event.getOldValue() instanceof IToDoList)) {
					throw new IllegalArgumentException("baseItemToDoListChanged: oldVal wrong type");
				}
				childrenToDoList.removeIf(t -> t.getValue().isEmpty() || t.getValue().get().getKey().equals(
						((IToDoList) event.getOldValue()).getKey()));
			}
		};
	}

	// register the listeners with the IGroundworkActivity
	private void addBaseListeners() {
		// These property names must match the names of the events the wrapped item fires; a
		// listener registered under another name never receives those events.
		if (baseItem == null) {
			return; // not initialised / bean has been destroyed
		}

		baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
		baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
		baseItem.addPropertyChangeListener("Groundwork", baseItemGroundworkChanged);
		baseItem.addPropertyChangeListener("Reminder", baseItemReminderChanged);
		baseItem.addPropertyChangeListener("ToDoList", baseItemToDoListChanged);
	}

	private void removeBaseListeners() {
		// Does nothing when no item is wrapped, as for a new bean or after a deletion.
		if (baseItem == null) {
			return; // not initialised / bean has been destroyed
		}

		baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
		baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
		baseItem.removePropertyChangeListener("Groundwork", baseItemGroundworkChanged);
		baseItem.removePropertyChangeListener("Reminder", baseItemReminderChanged);
		baseItem.removePropertyChangeListener("ToDoList", baseItemToDoListChanged);
	}

	// ---------------------------------------------------------------------------
	// Object methods
	// ---------------------------------------------------------------------------

	@Override
	public String toString() {
		return "GroundworkActivityBean wrapping " + baseItem;
	}

}
