/*
 * Wraps one stored affliction class as a JavaFX bean whose name and description properties either
 * write straight through to the store or queue edits in a builder. The choice is held in
 * explicitSave, which a listener on saveRequiredProperty keeps in step and which creates or drops
 * the builder. Property listeners route each edit to that builder or to a fresh builder that saves
 * at once. save() then pushes queued comment changes and builder values in one step. Listeners on
 * the wrapped item follow its deletion, replacement and changes to its child afflictions.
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
import uk.co.ixvotro.spi.IAffliction;
import uk.co.ixvotro.spi.IAfflictionClass;
import uk.co.ixvotro.spi.IAfflictionClassBuilder;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * JavaFX bean class for Ixvotro afflictionClasses.
 * <p>
 * {@code AfflictionClassBean} provides mutator and accessor methods, with
 * accessors in the JavaFX property pattern, wrapping an
 * {@link IAfflictionClass}. Changes are either written through immediately or,
 * when a save is required, collected in a builder until {@link #save()}.
 */
public final class AfflictionClassBean implements INotebookBean {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Null for a new, unsaved bean. Every non-explicit write replaces it with the item returned by
	 * the builder's save().
	 */
	private IAfflictionClass baseItem = null;
	/**
	 * Stays 0 for a new bean until setValues() copies the stored key after the first save.
	 */
	private Integer itemKey = 0;
	private boolean newItem = false;

	/**
	 * Mirrors saveRequiredProperty through the constructor's listener. While true, edits are
	 * queued in explicitBuilder instead of being saved at once.
	 */
	private boolean explicitSave = false;
	private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired",
			explicitSave);
	/**
	 * Non-null only while explicitSave is true. It is created from the current baseItem when
	 * save-required mode starts.
	 */
	private IAfflictionClassBuilder explicitBuilder = null;
	private PropertyChangeListener baseItemDeleted;
	private PropertyChangeListener baseItemReplaced;

	private final SimpleStringProperty nameProperty = new SimpleStringProperty(this, "name", "");

	private final ChangeListener<String> nameListener = (ObservableValue<? extends String> observable,
			String oldValue, String newValue) -> onNameChange(observable, oldValue, newValue);

	private final ReadOnlyBooleanWrapper duplicateNameProperty = new ReadOnlyBooleanWrapper(this, "duplicateName",
			false);

	private final SimpleStringProperty descriptionProperty = new SimpleStringProperty(this, "description", "");

	private final ChangeListener<String> descriptionListener = (ObservableValue<? extends String> observable,
			String oldValue, String newValue) -> onDescriptionChange(observable, oldValue, newValue);

	private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = new ReadOnlyObjectWrapper<>(this,
			"lastUpdated", LocalDateTime.now());
	private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = new ReadOnlyObjectWrapper<>(this, "created",
			LocalDateTime.now());
	/**
	 * Left null until canDeleteProperty() first asks the store. That answer is then kept for the
	 * bean's life.
	 */
	private ReadOnlyBooleanWrapper canDeleteProperty = null;
	private final ReadOnlyBooleanWrapper hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
	private final ReadOnlyBooleanWrapper hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant",
			false);
	private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);

	private BeanCommentHandler<IAfflictionClass> beanCommentHandler;
	private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(this, "commentText", "");

	/**
	 * Null until getAffliction() first fetches. After that it is kept current by
	 * baseItemAfflictionChanged rather than by refetching.
	 */
	private ObservableList<AfflictionBean> childrenAffliction = null;
	private PropertyChangeListener baseItemAfflictionChanged;

	public AfflictionClassBean() {

		this(null);
	}

	public AfflictionClassBean(IAfflictionClass baseItem) {

		// When save-required turns on, a builder is made for the current baseItem, which is null
		// for a new bean. When it turns off, the builder is dropped only if baseItem exists, so an
		// unsaved new bean stays in explicit mode until save().
		ChangeListener<Boolean> listener = (observable, oldValue, newValue) -> {
			if (newValue && !explicitSave) {
				explicitSave = true;
				explicitBuilder = TrugServer.getTrugServer().getTrug().getAfflictionClassBuilder(this.baseItem);
			}

			if (!newValue && explicitSave && this.baseItem != null) {
				explicitSave = false;
				explicitBuilder = null;
			}
		};
		saveRequiredProperty.addListener(listener);

		// A new bean attaches listeners before setDefaults(). This is harmless because
		// setDefaults() leaves the name and description at "" and so fires no change. It then
		// enters save-required mode so edits gather in a builder.
		if (baseItem == null) {
			newItem = true;

			addListeners();
			setDefaults();
			saveRequiredProperty.set(true);
		} else {
			this.baseItem = baseItem;
			itemKey = this.baseItem.getKey();
			newItem = false;

			// Values are loaded before the listeners are attached. Otherwise, copying the stored
			// name and description would trigger write-through saves of the same data.
			setValues();
			addListeners();
			declareBaseListeners();
			addBaseListeners();
		}
	}

	public static ObservableList<AfflictionClassBean> fetchAll() throws GNDBException {

		LOGGER.traceEntry("fetchAll()");

		// Wraps each fetched item in its own bean, so every bean in the list registers its own
		// listeners on its item.
		List<AfflictionClassBean> list = TrugServer.getTrugServer().getTrug().getAfflictionClassLister().fetch()
				.stream().collect(ArrayList::new, (l, iac) -> l.add(new AfflictionClassBean(iac)), ArrayList::addAll);

		LOGGER.traceExit();

		return FXCollections.observableArrayList(list);
	}

	public Optional<IAfflictionClass> get() {

		return getValue();
	}

	public Optional<IAfflictionClass> getValue() {

		return Optional.ofNullable(baseItem);
	}

	@Override
	public NotebookEntryType getType() {

		return NotebookEntryType.AFFLICTIONCLASS;
	}

	@Override
	public Integer getKey() {

		return itemKey;
	}

	@Override
	public boolean sameAs(INotebookBean other) {

		// Beans of another type are rejected before the cast. Either side lacking a stored item
		// gives false, so two unsaved beans never match.
		if (other == null) {
			return false;
		} else if (other.getType() != NotebookEntryType.AFFLICTIONCLASS) {
			return false;
		} else if (((AfflictionClassBean) other).baseItem == null) {
			return false;
		} else if (baseItem == null) {
			return false;
		} else {
			return baseItem.sameAs(((AfflictionClassBean) other).baseItem);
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

	@Override
	public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {

		if (canDeleteProperty == null) {
			// Asks a builder for the current item once and caches the result in canDeleteProperty.
			boolean canDelete = TrugServer.getTrugServer().getTrug().getAfflictionClassBuilder(baseItem).canDelete();
			canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
		}
		return canDeleteProperty.getReadOnlyProperty();
	}

	@Override
	public boolean hasAncestor() throws GNDBException {

		// Affliction classes take part in no story line here, so ancestors and descendants are
		// always reported as absent or empty.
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

	public String getName() {

		return nameProperty.get();
	}

	public void setName(String value) {

		nameProperty.set(value);
	}

	public StringProperty nameProperty() {

		return nameProperty;
	}

	private void onNameChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {

		EntryMessage traceMessage = LOGGER.traceEntry("onNameChange(): old={}, new={}", oldValue, newValue);

		// In explicit mode the new name only updates the pending builder. Otherwise a builder is
		// made and saved immediately, and baseItem becomes the saved result. Checked store errors
		// are rethrown unchecked because a change listener cannot throw them.
		if (explicitSave) {
			LOGGER.debug("onNameChange(): explicitSave");
			try {
				explicitBuilder.name(newValue);
			} catch (GNDBException gndbe) {
				throw new GNDBRuntimeException(gndbe);
			}

		} else {
			LOGGER.debug("onNameChange(): NOT explicitSave");

			ITrug trug = TrugServer.getTrugServer().getTrug();

			try {
				this.baseItem = trug.getAfflictionClassBuilder(baseItem).name(newValue).save();
			} catch (GNDBException gndbe) {
				throw new GNDBRuntimeException(gndbe);
			}
		}

		LOGGER.traceExit(traceMessage);
	}

	public ReadOnlyBooleanProperty duplicateNameProperty() {

		return duplicateNameProperty.getReadOnlyProperty();
	}

	/**
	 * Uses the pending builder when one exists, so the check sees queued edits. It also updates
	 * duplicateNameProperty so bound controls can react.
	 */
	public boolean checkForDuplicateName(String newName) {

		boolean isDuplicate;

		if (explicitSave) {
			LOGGER.debug("checkNameDuplicate(): explicitSave");

			try {
				isDuplicate = explicitBuilder.isNameDuplicate(newName);
			} catch (GNDBException gndbe) {
				throw new GNDBRuntimeException(gndbe);
			}

		} else {
			LOGGER.debug("checkNameDuplicate(): NOT explicitSave");
			ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				isDuplicate = trug.getAfflictionClassBuilder(baseItem).isNameDuplicate(newName);
			} catch (GNDBException gndbe) {
				throw new GNDBRuntimeException(gndbe);
			}
		}

		duplicateNameProperty.set(isDuplicate);

		return isDuplicate;
	}

	public String getDescription() {

		return descriptionProperty.get();
	}

	public void setDescription(String value) {

		descriptionProperty.set(value);
	}

	public StringProperty descriptionProperty() {

		return descriptionProperty;
	}

	private void onDescriptionChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {

		EntryMessage traceMessage = LOGGER.traceEntry("onDescriptionChange(): old={}, new={}", oldValue, newValue);

		// Same routing as onNameChange(): queue in the builder, or save at once and keep the
		// returned item.
		if (explicitSave) {
			LOGGER.debug("onDescriptionChange(): explicitSave");
			explicitBuilder.description(newValue);
		} else {
			LOGGER.debug("onDescriptionChange(): NOT explicitSave");

			ITrug trug = TrugServer.getTrugServer().getTrug();

			try {
				this.baseItem = trug.getAfflictionClassBuilder(baseItem).description(newValue).save();
			} catch (GNDBException gndbe) {
				throw new GNDBRuntimeException(gndbe);
			}
		}

		LOGGER.traceExit(traceMessage);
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

	public ObservableList<AfflictionBean> getAffliction() throws GNDBException {

		EntryMessage traceMessage = LOGGER.traceEntry("getAffliction()");

		// Fetched lazily and only once. Later additions and removals arrive through the
		// "Affliction" listener set in declareBaseListeners().
		if (childrenAffliction == null) {
			childrenAffliction = FXCollections.observableArrayList();

			for (IAffliction affliction : TrugServer.getTrugServer().getTrug().getAfflictionLister()
					.afflictionClass(baseItem).fetch()) {
				childrenAffliction.add(new AfflictionBean(affliction));
			}
		}

		LOGGER.traceExit(traceMessage);

		return childrenAffliction;
	}

	@Override
	public ObservableList<CommentBean> getComments() {

		EntryMessage traceMessage = LOGGER.traceEntry("getComments()");

		return LOGGER.traceExit(traceMessage, beanCommentHandler.getComments());
	}

	@Override
	public ReadOnlyStringProperty commentTextProperty() {

		// Refreshed from the comment handler on each call, because the handler is replaced
		// whenever setValues() runs.
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());

		return commentTextProperty;
	}

	@Override
	public void addComment(String text) throws GNDBException {

		EntryMessage traceMessage = LOGGER.traceEntry("addComment({})", text);

		// Null or blank text is ignored rather than stored as an empty comment.
		if (text == null || text.isBlank()) {
			return;
		}

		// The handler is updated first in both modes. In write-through mode the store is then
		// saved and setValues() rebuilds the handler from the saved item.
		beanCommentHandler.addComment(text);

		if (explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");

			baseItem = TrugServer.getTrugServer().getTrug().getAfflictionClassBuilder(baseItem).addComment(text)
					.save();
			setValues();
		}

		LOGGER.traceExit(traceMessage);
	}

	@Override
	public void addComment(CommentBean comment) throws GNDBException {

		EntryMessage traceMessage = LOGGER.traceEntry(
				"addComment(comment bean): comment: {}, text : {}", comment,
				comment == null ? "null" : comment.getComment());

		// Beans that belong to another entry type, or that have blank text, are ignored.
		if (comment == null) {
			return;
		} else if (comment.getParentType() != getType()) {
			return;
		} else if (comment.getComment() == null || comment.getComment().isBlank()) {
			return;
		}

		beanCommentHandler.addComment(comment);

		if (explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");

			baseItem = TrugServer.getTrugServer().getTrug().getAfflictionClassBuilder(baseItem)
					.addComment(comment.getComment()).save();
			setValues();
		}

		// Calling commentTextProperty() here also refreshes its value from the new handler.
		LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
		LOGGER.traceExit(traceMessage);
	}

	@Override
	public void changeCommentText(CommentBean comment, String text) throws GNDBException {

		EntryMessage traceMessage = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", comment, text);

		if (text == null || text.isBlank()) {
			return;
		} else if (comment == null) {
			addComment(text);
			return;
		} else if (comment.getParentType() != getType()) {
			return;
		}

		beanCommentHandler.changeCommentText(comment, text);

		if (explicitSave) {
			LOGGER.debug("changeCommentText(): explicitSave");
		} else {
			LOGGER.debug("changeCommentText(): NOT explicitSave");

			baseItem = TrugServer.getTrugServer().getTrug().getAfflictionClassBuilder(baseItem)
					.changeComment(comment.get().get(), text).save();
			setValues();
		}

		LOGGER.traceExit(traceMessage);
	}

	@Override
	public void changeCommentDate(CommentBean comment, LocalDate date) throws GNDBException {

		EntryMessage traceMessage = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", comment, date);

		// A missing date or comment, or a comment of another entry type, leaves everything
		// unchanged.
		if (date == null) {
			return;
		} else if (comment == null) {
			return;
		} else if (comment.getParentType() != getType()) {
			return;
		}

		beanCommentHandler.changeCommentDate(comment, date);

		if (explicitSave) {
			LOGGER.debug("changeCommentDate(): explicitSave");
		} else {
			LOGGER.debug("changeCommentDate(): NOT explicitSave");

			baseItem = TrugServer.getTrugServer().getTrug().getAfflictionClassBuilder(baseItem)
					.changeComment(comment.get().get(), date).save();
			setValues();
		}

		LOGGER.traceExit(traceMessage);
	}

	@Override
	public void deleteComment(CommentBean comment) throws GNDBException {

		EntryMessage traceMessage = LOGGER.traceEntry("deleteComment(): comment={}", comment);

		// Null or foreign comments are ignored. Otherwise the handler drops the comment, and in
		// write-through mode the deletion is saved at once.
		if (comment == null) {
			return;
		} else if (comment.getParentType() != getType()) {
			return;
		}

		beanCommentHandler.deleteComment(comment);

		if (explicitSave) {
			LOGGER.debug("deleteComment(): explicitSave");
		} else {
			LOGGER.debug("deleteComment(): NOT explicitSave");

			baseItem = TrugServer.getTrugServer().getTrug().getAfflictionClassBuilder(baseItem)
					.deleteComment(comment.get().get()).save();
			setValues();
		}

		LOGGER.traceExit(traceMessage);
	}

	public boolean isSaveRequired() {

		// Reports the internal flag rather than the property. For a new bean the flag stays true
		// even if the property is later set false.
		return explicitSave;
	}

	public void setSaveRequired(boolean newValue) {

		saveRequiredProperty.set(newValue);
	}

	public BooleanProperty saveRequiredProperty() {

		return saveRequiredProperty;
	}

	@Override
	public boolean needSave() {

		// Outside explicit mode every change was already saved, so nothing is pending.
		if (!explicitSave) {
			return false;
		}

		// Pending work can sit in the builder's values or in the comment handler's queued changes.
		return explicitBuilder.needSave() || beanCommentHandler.needSave();
	}

	public boolean canSave() {

		// Write-through mode has nothing to validate, so saving is always allowed.
		if (!explicitSave) {
			return true;
		}

		// value changes are forwarded to builder before mandatory value check
		return explicitBuilder.canSave();
	}

	@Override
	public void save() throws GNDBException {

		EntryMessage traceMessage = LOGGER.traceEntry("save()");

		if (!explicitSave) {
			return;
		}

		// Queued comment edits are moved into the builder first, so the needSave() check below
		// counts them. If nothing is pending, the bean stays in explicit mode.
		saveComments();

		if (!explicitBuilder.needSave()) {
			return;
		}

		if (!explicitBuilder.canSave()) {
			throw new IllegalStateException("AfflictionClassBean: cannot save at this time - mandatory values not set");
		}

		// Captured before setValues(), which sets newItem to false. The constructor skipped base
		// listeners for a new bean, so they are declared and attached here once a stored item
		// exists.
		final boolean wasNew = newItem;
		baseItem = explicitBuilder.save();

		LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", baseItem.getComments());
		// setValues clears save-required mode, which drops the builder now that a baseItem exists.
		// The set(false) below repeats that step.
		setValues();
		if (wasNew) {
			declareBaseListeners();
			addBaseListeners();
		}

		saveRequiredProperty.set(false);
		if (explicitSave) { // saveRequired was already false, so no change fired above
			explicitSave = false;
			explicitBuilder = null;
		}
		LOGGER.traceExit(traceMessage);
	}

	private void saveComments() {

		LOGGER.traceEntry("saveComments()");

		// Supplies one callback for each kind of queued change: added, retexted, redated and
		// deleted comments. Each callback turns the change into the matching call on the pending
		// builder.
		beanCommentHandler.saveComments(
				addbean -> explicitBuilder.addComment(addbean.getComment()),
				modbean -> explicitBuilder.changeComment(modbean.get().get(), modbean.getComment()),
				datebean -> explicitBuilder.changeComment(datebean.get().get(), datebean.getDate()),
				delbean -> explicitBuilder.deleteComment(delbean.get().get())
		);

	}

	@Override
	public void delete() throws GNDBException {

		LOGGER.traceEntry("delete()");

		// A new bean has nothing stored, so there is nothing to delete.
		if (newItem) {
			return;
		}

		if (explicitSave) {
			// Turning save-required off afterwards drops the builder, because baseItem exists on
			// this path.
			explicitBuilder.delete();
			saveRequiredProperty.set(false);
		} else {
			TrugServer.getTrugServer().getTrug().getAfflictionClassBuilder(baseItem).delete();
		}
	}

	public void cancelEdit() {

		if (!explicitSave) {
			return;
		}

		// An unsaved new bean has no stored values to return to, so its pending edits are kept.
		if (newItem) {
			return;
		}

		// Leaving explicit mode drops the builder first. The listeners are detached around
		// setValues() so that restoring the stored values is not written back as new edits.
		saveRequiredProperty.set(false);
		removeListeners();
		setValues();
		addListeners();
	}

	/**
	 * Reset all values for new {@code AfflictionClass}.
	 */
	private void setDefaults() {

		// Turned off before the defaults are assigned, so any change fired here takes the
		// write-through branch rather than a stale builder.
		saveRequiredProperty.setValue(false);
		nameProperty.setValue("");
		descriptionProperty.setValue("");
		lastUpdatedProperty.setValue(LocalDateTime.now());
		createdProperty.setValue(LocalDateTime.now());

		childrenAffliction = null;
		baseItemAfflictionChanged = null;

		isNewProperty.set(true);

		// The handler is created with the current baseItem, which is still null on the constructor
		// path.
		beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
	}

	/**
	 * Set all values to those of the current baseItem.
	 */
	private void setValues() {

		// Calling this in explicit mode with a stored item ends that mode and drops the builder,
		// as save() relies on.
		saveRequiredProperty.setValue(false);
		nameProperty.setValue(baseItem.getName());
		// A missing description is shown as an empty string, matching the default for new beans.
		descriptionProperty.setValue(baseItem.getDescription().orElse(""));
		lastUpdatedProperty.setValue(baseItem.getLastUpdated());
		createdProperty.setValue(baseItem.getCreated());
		itemKey = baseItem.getKey();
		newItem = false;

		isNewProperty.set(false);

		LOGGER.debug("setValues(): about to change BeanCommentHandler");
		// A new handler is built from the item so that comment state matches what was just stored.
		beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
	}

	/**
	 * Add listeners for all properties.
	 */
	private void addListeners() {

		nameProperty.addListener(nameListener);
		descriptionProperty.addListener(descriptionListener);
	}

	/**
	 * Remove listeners for all of the properties.
	 */
	private void removeListeners() {

		nameProperty.removeListener(nameListener);
		descriptionProperty.removeListener(descriptionListener);
	}

	private void declareBaseListeners() {

		// Once the item is deleted, the bean detaches from it and resets to defaults. baseItem is
		// cleared only after setDefaults(), which builds its comment handler from the old item.
		baseItemDeleted = (PropertyChangeEvent event) -> {
			removeListeners();
			removeBaseListeners();
			setDefaults();
			baseItem = null;
		};

		// The old item's listeners are removed before baseItem is swapped, so they are not left on
		// the replaced item. The same listeners are then attached to the new item once its values
		// are loaded.
		baseItemReplaced = (PropertyChangeEvent event) -> {
			if (event.getNewValue() != null) {
				removeBaseListeners();
				baseItem = (IAfflictionClass) event.getNewValue();
				removeListeners();
				setValues();
				addListeners();
				addBaseListeners();
			}
		};

		baseItemAfflictionChanged = (PropertyChangeEvent event) -> {
			// With no cached list there is nothing to keep current, and the next getAffliction()
			// call will fetch fresh data.
			if (childrenAffliction == null) {
				// no affliction fetched yet, nothing to do here.
				return;
			}

			// A new value means a child was added. A null new value with an old value means a
			// child was removed. Removal matches on key, and also clears any beans whose item has
			// gone.
			if (event.getNewValue() != null) {
				if (!(event.getNewValue() instanceof IAffliction)) {
					throw new IllegalArgumentException("baseItemAfflictionChanged: newVal wrong type");
				}
				childrenAffliction.add(new AfflictionBean((IAffliction) event.getNewValue()));
			} else if (event.getOldValue() != null) {
				if (!(event.getOldValue() instanceof IAffliction)) {
					throw new IllegalArgumentException("baseItemAfflictionChanged: oldVal wrong type");
				}
				childrenAffliction.removeIf(
						(AfflictionBean t) -> {
							return t.getValue().isEmpty()
									|| t.getValue().get().getKey().equals(((IAffliction) event.getOldValue()).getKey());
						});
			}
		};
	}

	private void addBaseListeners() {

		// A new bean has no stored item to observe yet, so save() calls this again after the first
		// save.
		if (baseItem == null) {
			return;
		}

		baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
		baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
		baseItem.addPropertyChangeListener("Affliction", baseItemAfflictionChanged);
	}

	private void removeBaseListeners() {

		// A null baseItem here means there are no listeners registered to remove.
		if (baseItem == null) {
			return;
		}
		baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
		baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
		baseItem.removePropertyChangeListener("Affliction", baseItemAfflictionChanged);
	}

	@Override
	public String toString() {

		// Shows the wrapped item's own text form, or "null" for an unsaved bean.
		return "AfflictionClassBean wrapping " + baseItem;
	}

}
