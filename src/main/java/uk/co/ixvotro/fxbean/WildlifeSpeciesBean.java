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
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.IWildlife;
import uk.co.ixvotro.spi.IWildlifeSpecies;
import uk.co.ixvotro.spi.IWildlifeSpeciesBuilder;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * JavaFX Bean wrapper for WildlifeSpecies entity
 */
public final class WildlifeSpeciesBean implements INotebookBean {

	private static final Logger LOGGER = LogManager.getLogger();

	private IWildlifeSpecies baseItem = null;
	private Integer itemKey = 0;
	private boolean newItem = false;

	private boolean explicitSave = false;
	private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired", explicitSave);
	private IWildlifeSpeciesBuilder explicitBuilder = null;

	private PropertyChangeListener baseItemDeleted;
	private PropertyChangeListener baseItemReplaced;

	private final SimpleStringProperty nameProperty = new SimpleStringProperty(this, "name", "");
	private final ChangeListener<String> nameListener = (value, oldValue, newValue) -> onNameChange(value, oldValue, newValue);
	private final ReadOnlyBooleanWrapper duplicateNameProperty = new ReadOnlyBooleanWrapper(this, "duplicateName", false);

	private final SimpleStringProperty descriptionProperty = new SimpleStringProperty(this, "description", "");
	private final ChangeListener<String> descriptionListener = (value, oldValue, newValue) -> onDescriptionChange(value, oldValue, newValue);

	private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());
	private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());

	private ReadOnlyBooleanWrapper canDeleteProperty = null;

	private final ReadOnlyBooleanWrapper hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
	private final ReadOnlyBooleanWrapper hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant", false);
	private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);

	private BeanCommentHandler<IWildlifeSpecies> beanCommentHandler;
	private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(this, "commentText", "");

	private ObservableList<WildlifeBean> childrenWildlife = null;

	private PropertyChangeListener baseItemWildlifeChanged;

	/** Creates a WildlifeSpeciesBean for a new, empty WildlifeSpecies with default/empty values.
	 */
	public WildlifeSpeciesBean() {
		this(null);
	}

	/** Creates a WildlifeSpeciesBean wrapping an existing WildlifeSpecies.
	 * If the WildlifeSpecies is null, creates a new,
	 * empty WildlifeSpecies with default/empty values.
	 * @param baseItem The IWildlifeSpecies that this Bean wraps, or null for a new, empty Bean
	 */
	public WildlifeSpeciesBean(final IWildlifeSpecies baseItem) {

		// switching saveRequired on creates the explicit builder; switching it off discards it (except for unsaved new items)
		final ChangeListener<Boolean> saveRequiredListener = (observable, oldValue, newValue) -> {
				if (newValue && !explicitSave) {
					explicitSave = true;
					// Switching on: from here on edits go to this builder and reach the store only
					// on save(). On a new bean this.baseItem is still null at this point, so the
					// builder starts from nothing.
					explicitBuilder = TrugServer.getTrugServer().getTrug().getWildlifeSpeciesBuilder(this.baseItem);
				}
				// Switching off drops the builder and any changes held in it, but only once a base
				// item exists. A new, unsaved bean stays in explicit mode, so its edits are never
				// written one field at a time to a record that doesn't exist yet.
				if (!newValue && explicitSave && this.baseItem != null) {
					explicitSave = false;
					explicitBuilder = null;
				}
		};
		saveRequiredProperty.addListener(saveRequiredListener);

		// A new bean stays in explicit-save mode until its first successful save, because the flag
		// is set only after setDefaults() has reset it.
		if (baseItem == null) {
			newItem = true;
			// The listeners go on before setDefaults() here, while the existing-item branch adds
			// them after setValues(). Loading existing values therefore never triggers a write
			// back to the store.
			addListeners();
			setDefaults();
			// This must come after setDefaults(), which sets saveRequired to false. Setting it
			// here creates the explicit builder; reversing the order would leave a new bean
			// writing each change straight to the store with a null base item.
			saveRequiredProperty.set(true);
			return;
		}

		this.baseItem = baseItem;
		itemKey = this.baseItem.getKey();
		newItem = false;
		// Values are loaded before addListeners() so that filling the properties from the stored
		// item does not fire the change handlers and save each field again.
		setValues();
		addListeners();
		// The base listener lambdas must exist before addBaseListeners() registers them; otherwise
		// null listeners would be attached.
		declareBaseListeners();
		addBaseListeners();
	}

	/** Fetches all WildlifeSpecies, and returns an ObservableList of WildlifeSpeciesBeans wrapping them.
	 * @return ObservableList of WildlifeSpeciesBeans
	 * @throws GNDBException If Trug cannot successfully fetch from the backend datastore
	 */
	public static ObservableList<WildlifeSpeciesBean> fetchAll() throws GNDBException {
		LOGGER.traceEntry("fetchAll()");
		final List<WildlifeSpeciesBean> list = TrugServer.getTrugServer().getTrug().getWildlifeSpeciesLister().fetch().stream()
				.collect(ArrayList::new, (target, item) -> target.add(new WildlifeSpeciesBean(item)), ArrayList::addAll);
		LOGGER.traceExit();
		return FXCollections.observableArrayList(list);
	}

	/** Get the base WildlifeSpecies that this Bean wraps. May be null.
	 * @return An Optional containing the WildlifeSpecies, empty if null
	 */
	public Optional<IWildlifeSpecies> get() {
		return getValue();
	}

	/** Get the base WildlifeSpecies that this Bean wraps. May be null.
	 * @return An Optional containing the WildlifeSpecies, empty if null
	 */
	public Optional<IWildlifeSpecies> getValue() {
		return Optional.ofNullable(baseItem);
	}

	/** Gets the type of this wrapped NotebookEntry (always WILDLIFESPECIES).
	 * @return NotebookEntryType WILDLIFESPECIES
	 */
	@Override
	public NotebookEntryType getType() {
		return NotebookEntryType.WILDLIFESPECIES;
	}

	/** Gets the key property of this wrapped NotebookEntry.
	 * @return Integer key of the NotebookEntry, or null
	 */
	@Override
	public Integer getKey() {
		return itemKey;
	}

	/** Check whether this NotebookEntryBean wraps the same database entry (IWildlifeSpecies) as another NotebookEntryBean.
	 * @param bean The WildlifeSpeciesBean to compare
	 * @return True if both beans wrap the same WildlifeSpecies table entry; false if either wraps null
	 */
	@Override
	public boolean sameAs(final INotebookBean bean) {
		// if either bean wraps a new WildlifeSpecies, or both wrap null, then we can't say whether the IWildlifeSpecies entry are the same
		if ((bean == null) || (bean.getType() != NotebookEntryType.WILDLIFESPECIES) || (((WildlifeSpeciesBean) bean).baseItem == null) || (baseItem == null)) {
			return false;
		}
		return baseItem.sameAs(((WildlifeSpeciesBean) bean).baseItem);
	}

	/** Check if this is a new WildlifeSpeciesBean, wrapping an empty (new) IWildlifeSpecies, neither saved in the database nor loaded from the TrugBuilder.
	 * @return True if this WildlifeSpeciesBean wraps a new WildlifeSpecies
	 */
	@Override
	public boolean isNew() {
		return isNewProperty().get();
	}

	/** ReadOnly property reporting whether this is a new WildlifeSpecies.
	 * @return ReadOnlyBooleanProperty wrapping value reporting if this is a new WildlifeSpecies
	 */
	@Override
	public ReadOnlyBooleanProperty isNewProperty() {
		// The field is initialised at declaration, so this lazy branch only runs if the field has
		// been reset to null.
		if (isNewProperty == null) {
			isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
		}
		return isNewProperty.getReadOnlyProperty();
	}

	/** Check if the IWildlifeSpecies that this Bean wraps can be deleted from the dataStore.
	 * @return True if the WildlifeSpecies wrapped can be deleted from the dataStore
	 * @throws GNDBException If Trug cannot successfully check in the backend datastore
	 */
	@Override
	public boolean canDelete() throws GNDBException {
		return canDeleteProperty().get();
	}

	/** ReadOnly property wrapping whether the WildlifeSpecies this Bean wraps can be deleted from the dataStore.
	 * @return ReadOnlyBooleanProperty wrapping whether this WildlifeSpecies can be deleted from the dataStore
	 * @throws GNDBException If Trug cannot successfully check in the backend datastore
	 */
	@Override
	public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
		// The answer is fetched once and cached. Later changes in the store, such as new children,
		// do not update it until a new bean is created.
		if (canDeleteProperty == null) {
			final boolean canDelete = TrugServer.getTrugServer().getTrug().getWildlifeSpeciesBuilder(baseItem).canDelete();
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

	/** Get the WildlifeSpecies name that this WildlifeSpeciesBean wraps.
	 * @return The WildlifeSpecies name
	 */
	public String getName() {
		return nameProperty.get();
	}

	/** Set the WildlifeSpecies name that this WildlifeSpeciesBean wraps.
	 * @param name - The WildlifeSpecies name
	 */
	public void setName(final String name) {
		nameProperty.set(name);
	}

	/** The WildlifeSpecies name property.
	 * @return StringProperty containing the WildlifeSpecies name
	 */
	public StringProperty nameProperty() {
		return nameProperty;
	}

	/**
	 * With explicit save, the new name is only staged on the builder. Otherwise every keystroke
	 * bound to this property saves at once and replaces baseItem with the stored result. Store
	 * failures are rethrown unchecked because a ChangeListener cannot throw checked exceptions.
	 */
	private void onNameChange(final ObservableValue<? extends String> value, final String oldValue, final String newValue) {
		final EntryMessage message = LOGGER.traceEntry("onNameChange(): old={}, new={}", oldValue, newValue);
		if (explicitSave) {
			LOGGER.debug("onNameChange(): explicitSave");
			try {
				explicitBuilder.name(newValue);
			} catch (final GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}
		else {
			LOGGER.debug("onNameChange(): NOT explicitSave");
			final ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				baseItem = trug.getWildlifeSpeciesBuilder(baseItem).name(newValue).save();
			} catch (final GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(message);
	}

	/** ReadOnly property wrapping whether the WildlifeSpecies name is duplicated on a different WildlifeSpecies.
	 * @return ReadOnlyBooleanProperty wrapping whether the WildlifeSpecies name is duplicated on a different WildlifeSpecies
	 */
	public ReadOnlyBooleanProperty duplicateNameProperty() {
		return duplicateNameProperty.getReadOnlyProperty();
	}

	/** Check whether the name is duplicated on any other WildlifeSpecies.
	 * @param name the name to check
	 * @return true if the name is duplicated, false otherwise
	 */
	public boolean checkForDuplicateName(final String name) {
		final boolean nameDuplicate;
		if (explicitSave) {
			LOGGER.debug("checkNameDuplicate(): explicitSave");
			try {
				nameDuplicate = explicitBuilder.isNameDuplicate(name);
			} catch (final GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}
		else {
			LOGGER.debug("checkNameDuplicate(): NOT explicitSave");
			final ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				// In auto-save mode a fresh builder is made from the current base item, so the
				// check excludes this item's own stored name.
				nameDuplicate = trug.getWildlifeSpeciesBuilder(baseItem).isNameDuplicate(name);
			} catch (final GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}
		duplicateNameProperty.set(nameDuplicate);
		return nameDuplicate;
	}

	/** Get the description of this WildlifeSpecies.
	 * @return The WildlifeSpecies description
	 */
	public String getDescription() {
		return descriptionProperty.get();
	}

	/** Set the description of this WildlifeSpecies.
	 * @param description - The WildlifeSpecies description
	 */
	public void setDescription(final String description) {
		descriptionProperty.set(description);
	}

	/** The WildlifeSpecies description property.
	 * @return StringProperty containing the WildlifeSpecies description
	 */
	public StringProperty descriptionProperty() {
		return descriptionProperty;
	}

	/**
	 * Follows the same staging-versus-immediate-save rule as onNameChange. An empty description is
	 * held as "" here, while setValues() maps a missing stored description to "".
	 */
	private void onDescriptionChange(final ObservableValue<? extends String> value, final String oldValue, final String newValue) {
		final EntryMessage message = LOGGER.traceEntry("onDescriptionChange(): old={}, new={}", oldValue, newValue);
		if (explicitSave) {
			LOGGER.debug("onDescriptionChange(): explicitSave");
			explicitBuilder.description(newValue);
		}
		else {
			LOGGER.debug("onDescriptionChange(): NOT explicitSave");
			final ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				baseItem = trug.getWildlifeSpeciesBuilder(baseItem).description(newValue).save();
			} catch (final GNDBException e) {
				throw new GNDBRuntimeException(e);
			}
		}
		LOGGER.traceExit(message);
	}

	/** Get the date and time this WildlifeSpecies was last updated.
	 * @return LocalDateTime the WildlifeSpecies was last updated
	 */
	public LocalDateTime getLastUpdated() {
		return lastUpdatedProperty().get();
	}

	/** ReadOnly property wrapping date/time this WildlifeSpecies was last updated.
	 * @return ReadOnlyObjectProperty wrapping date time this WildlifeSpecies was last updated
	 */
	public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {
		return lastUpdatedProperty.getReadOnlyProperty();
	}

	/** Get the date and time this WildlifeSpecies was created.
	 * @return LocalDateTime the WildlifeSpecies was created
	 */
	public LocalDateTime getCreated() {
		return createdProperty().get();
	}

	/** ReadOnly property wrapping date/time this WildlifeSpecies was created.
	 * @return ReadOnlyObjectProperty wrapping date time this WildlifeSpecies was created
	 */
	public ReadOnlyObjectProperty<LocalDateTime> createdProperty() {
		return createdProperty.getReadOnlyProperty();
	}

	/** Get immediate child Wildlife for this WildlifeSpeciesBean.
	 * @return ObservableList of WildlifeBeans
	 * @throws GNDBException If Trug cannot successfully fetch from the backend datastore
	 */
	public ObservableList<WildlifeBean> getWildlife() throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("getWildlife()");

		// The children are fetched lazily on first request and cached. After that,
		// baseItemWildlifeChanged keeps the list current.
		if (childrenWildlife == null) {
			childrenWildlife = FXCollections.observableArrayList();
			for(final IWildlife wildlife : TrugServer.getTrugServer().getTrug().getWildlifeLister().wildlifeSpecies(baseItem).fetch()) {
				childrenWildlife.add(new WildlifeBean(wildlife));
			}
		}
		LOGGER.traceExit(message);
		return childrenWildlife;
	}

	/** Get all the comments for this WildlifeSpecies.
	 * @return ObservableList of CommentBeans wrapping the WildlifeSpeciesComments for this WildlifeSpecies
	 */
	@Override
	public ObservableList<CommentBean> getComments() {
		final EntryMessage message = LOGGER.traceEntry("getComments()");
		// beanCommentHandler is set in both setDefaults() and setValues(), so it is never null
		// after construction. It is rebuilt on every reload, though, so a list returned earlier
		// may no longer be the live one.
		return LOGGER.traceExit(message, beanCommentHandler.getComments());
	}

	/** Get the comment text of the latest comment for this WildlifeSpecies.
	 * @return ReadOnlyStringProperty containing the latest comment text
	 */
	@Override
	public ReadOnlyStringProperty commentTextProperty() {
		// The handler's text is copied into this bean's property on every call. This bean's
		// property does not follow the handler between calls.
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
		return commentTextProperty;
	}

	/** Add a comment for this WildlifeSpecies with today's date.
	 * May add a WildlifeSpeciesComment when 'explicitSave' is set.
	 * @param comment The comment text to create a WildlifeSpeciesComment
	 */
	@Override
	public void addComment(final String comment) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("addComment({})", comment);

		if ((comment == null) || comment.isBlank()) {
			return;
		}

		// The handler always records the comment. In explicit mode it is written to the builder
		// only in saveComments(); otherwise it is saved at once below.
		beanCommentHandler.addComment(comment);

		if (explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug().getWildlifeSpeciesBuilder(baseItem).addComment(comment).save();
			// Reloading rebuilds beanCommentHandler from the saved item, which replaces the
			// handler's record of the comment added above.
			setValues();
		}
		LOGGER.traceExit(message);
	}

	/** Add a comment for this WildlifeSpecies.
	 * @param bean the Comment to be added
	 */
	@Override
	public void addComment(final CommentBean bean) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}", bean, (bean == null ? "null" : bean.getComment()));
		if (bean == null) {
			return;
		}
		if (bean.getParentType() != getType()) {
			return;
		}
		if ((bean.getComment() == null) || bean.getComment().isBlank()) {
			return;
		}

		beanCommentHandler.addComment(bean);

		if (explicitSave) {
			LOGGER.debug("addComment(): explicitSave");
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug().getWildlifeSpeciesBuilder(baseItem).addComment(bean.getComment()).save();
			setValues();
		}
		LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
		LOGGER.traceExit(message);
	}

	@Override
	public void changeCommentText(final CommentBean bean, final String text) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", bean, text);

		if ((text == null) || text.isBlank()) {
			return;
		}

		// If there is no existing comment bean, the text is treated as a new comment rather than
		// ignored.
		if (bean == null) {
			addComment(text);
			return;
		}

		if (bean.getParentType() != getType()) {
			return;
		}

		beanCommentHandler.changeCommentText(bean, text);

		if (explicitSave) {
			LOGGER.debug("changeCommentText(): explicitSave");
		} else {
			LOGGER.debug("changeCommentText(): NOT explicitSave");
			// bean.get().get() expects the comment bean to wrap a stored comment. A comment added
			// in explicit mode but not yet saved has none.
			baseItem = TrugServer.getTrugServer().getTrug().getWildlifeSpeciesBuilder(baseItem).changeComment(bean.get().get(), text).save();
			setValues();
		}

		LOGGER.traceExit(message);
	}

	@Override
	public void changeCommentDate(final CommentBean bean, final LocalDate date) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", bean, date);

		if (date == null) {
			return;
		}

		if (bean == null) {
			return;
		}

		if (bean.getParentType() != getType()) {
			return;
		}

		beanCommentHandler.changeCommentDate(bean, date);

		if (explicitSave) {
			LOGGER.debug("changeCommentDate(): explicitSave");
		} else {
			LOGGER.debug("changeCommentDate(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer().getTrug().getWildlifeSpeciesBuilder(baseItem).changeComment(bean.get().get(), date).save();
			setValues();
		}

		LOGGER.traceExit(message);
	}

	@Override
	public void deleteComment(final CommentBean bean) throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("deleteComment(): comment={}", bean);

		if (bean == null) {
			return;
		}

		if (bean.getParentType() != getType()) {
			return;
		}

		beanCommentHandler.deleteComment(bean);

		if (explicitSave) {
			LOGGER.debug("deleteComment(): explicitSave");
		} else {
			LOGGER.debug("deleteComment(): NOT explicitSave");
			// Like the other immediate comment edits, this needs the comment bean to wrap a stored
			// comment.
			baseItem = TrugServer.getTrugServer().getTrug().getWildlifeSpeciesBuilder(baseItem).deleteComment(bean.get().get()).save();
			setValues();
		}

		LOGGER.traceExit(message);
	}

	/** Check whether an explicit save is required for changes to be altered in the dataStore.
	 * @return true if the updates need to be explicitly saved
	 */
	public boolean isSaveRequired() {
		return explicitSave;
	}

	/** Set whether an explicit save is required for changes to be altered in the dataStore.
	 * @param required - true if the updates need to be explicitly saved
	 */
	public void setSaveRequired(final boolean required) {
		saveRequiredProperty.set(required);
	}

	/** BooleanProperty stating whether an explicit save is required for changes to be altered in the dataStore.
	 * @return BooleanProperty whether an explicit save is required
	 */
	public BooleanProperty saveRequiredProperty() {
		return this.saveRequiredProperty;
	}

	/** Check whether there are any changes to save.
	 * @return true if there are changes to save, false otherwise
	 */
	@Override
	public boolean needSave() {
		// In auto-save mode every change is already stored, so there is never anything pending.
		if (!explicitSave) {
			return false;
		}
		return explicitBuilder.needSave() || beanCommentHandler.needSave();
	}

	/** Check whether there is sufficient data to save the WildlifeSpecies on the backend database.
	 * @return true if there is data to save to the backend database, false otherwise
	 */
	public boolean canSave() {
		if (!explicitSave) {
			// In auto-save mode nothing is waiting to be validated, so saving is reported as
			// always possible.
			return true;
		}
		return explicitBuilder.canSave();
	}

	/** Method to perform the save of WildlifeSpecies and WildlifeSpeciesComment data to the backend database.
	 * Comments are passed to the builder before the WildlifeSpecies itself is saved.
	 * @throws GNDBException when the builder fails to save to the dataStore
	 */
	@Override
	public void save() throws GNDBException {
		final EntryMessage message = LOGGER.traceEntry("save()");
		if (!explicitSave) {
			return;
		}
		// Comments are pushed into the builder first, so a comment-only change makes the builder
		// report needSave() and the comments are included in the single save.
		saveComments();

		if (!explicitBuilder.needSave()) {
			return;
		}
		if (!explicitBuilder.canSave()) {
			// Reached when pending changes exist but mandatory fields such as the name are not
			// set; nothing has been written at this point.
			throw new IllegalStateException("WildlifeSpeciesBean: cannot save at this time - mandatory values not set");
		}
		baseItem = explicitBuilder.save();
		LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", () -> baseItem.getComments());
		if (newItem) {
			declareBaseListeners();
			addBaseListeners();
		}

		// reset all values
		setValues();
		// For a bean that was new, baseItem is now set, so switching saveRequired off finally
		// takes effect and later edits save immediately.
		saveRequiredProperty.set(false);
		if (explicitSave) {	// saveRequired was already false, so no change fired above
			explicitSave = false;
			explicitBuilder = null;
		}
		LOGGER.traceExit(message);
	}

	private void saveComments() {
		LOGGER.traceEntry("saveComments()");
		// The four callbacks map the handler's pending adds, text changes, date changes and
		// deletions onto the builder. Changes and deletions rely on each comment bean wrapping a
		// stored comment.
		beanCommentHandler.saveComments(
				(bean) -> explicitBuilder.addComment(bean.getComment()),
				(bean) -> explicitBuilder.changeComment(bean.get().get(), bean.getComment()),
				(bean) -> explicitBuilder.changeComment(bean.get().get(), bean.getDate()),
				(bean) -> explicitBuilder.deleteComment(bean.get().get())
				);
	}

	/** Deletes this WildlifeSpeciesBean's WildlifeSpecies from the backend database.
	 * @throws GNDBException When Trug fails to delete the IWildlifeSpecies from the database
	 */
	@Override
	public void delete() throws GNDBException {
		LOGGER.traceEntry("delete()");
		// A new bean has no stored record, so deletion does nothing, including discarding staged
		// edits.
		if (newItem) {
			return;                            // do not delete records that are not in the backend database
		}

		if (explicitSave) {
			// The delete goes through the staged builder, then explicit mode is switched off,
			// which drops that builder.
			explicitBuilder.delete();
			saveRequiredProperty.set(false);
		} else {
			TrugServer.getTrugServer().getTrug().getWildlifeSpeciesBuilder(baseItem).delete();
		}
	}

	/** Cancels changes that have not yet been saved to the backend database.
	 */
	public void cancelEdit() {

		if (!explicitSave) {
			return;
		}
		// A new bean has no stored values to revert to, so its staged edits are kept.
		if (newItem) {
			return;                            // cannot cancel changes to new entity
		}

		// Explicit mode is switched off before reloading. setValues() would do this anyway, but
		// doing it first drops the builder before the reload runs.
		saveRequiredProperty.set(false);
		// The reload from baseItem runs with the listeners off, so nothing is written back.
		removeListeners();
		setValues();
		addListeners();
	}

	/** Sets the wrapped values of the WildlifeSpeciesBean when it is a new, empty IWildlifeSpecies: default values: empty fields.
	 */
	private void setDefaults() {
		// Clearing saveRequired here means the constructor must set it again afterwards for new
		// beans.
		saveRequiredProperty.setValue(false);
		nameProperty.setValue("");
		descriptionProperty.setValue("");
		lastUpdatedProperty.setValue(LocalDateTime.now());
		createdProperty.setValue(LocalDateTime.now());
		childrenWildlife = null;
		baseItemWildlifeChanged = null;

		isNewProperty.set(true);

		// comments
		beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
	}

	/** Sets the wrapped values of the WildlifeSpeciesBean by accessing the underlying IWildlifeSpecies's values.
	 */
	private void setValues() {
		// When this runs after an immediate save, explicit mode is already off and this has no
		// effect. When it runs from save(), it switches explicit mode off as shown by the listener
		// rule.
		saveRequiredProperty.setValue(false);
		// Setting an unchanged value does not notify the listeners. A changed value in auto-save
		// mode writes it straight back.
		nameProperty.setValue(baseItem.getName());
		descriptionProperty.setValue(baseItem.getDescription().orElse(""));
		lastUpdatedProperty.setValue(baseItem.getLastUpdated());
		createdProperty.setValue(baseItem.getCreated());

		itemKey = baseItem.getKey(); // allow for save of new WildlifeSpeciesBeans to set key
		newItem = false;             // a saved WildlifeSpeciesBean is no longer new
		isNewProperty.set(false);

		// comments
		LOGGER.debug("setvalues(): about to change BeanCommentHandler");
		beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
		commentTextProperty.set(beanCommentHandler.commentTextProperty().get());

		// childrenWildlife leave null and fetch as needed
	}

	// property listeners

	private void addListeners() {
		nameProperty.addListener(nameListener);
		descriptionProperty.addListener(descriptionListener);
	}

	private void removeListeners() {
		nameProperty.removeListener(nameListener);
		descriptionProperty.removeListener(descriptionListener);
	}

	private void declareBaseListeners() {
		baseItemDeleted = event -> {
			// Listeners are removed before setDefaults() so that resetting name and description
			// does not try to save to a deleted record.
			removeListeners();
			removeBaseListeners();
			setDefaults();
			// baseItem is cleared after setDefaults(), so the comment handler there is still built
			// from the deleted item.
			baseItem = null;
		};

		baseItemReplaced = event -> {
			// A replacement event without a new value is ignored, and the bean keeps its old base
			// item and listeners.
			if (event.getNewValue() != null) {
				// The listeners move from the old item to the replacement so later events come
				// from the current record.
				removeBaseListeners();
				baseItem = (IWildlifeSpecies) event.getNewValue();
				removeListeners();
				setValues();
				addListeners();
				addBaseListeners();
			}
		};

		baseItemWildlifeChanged = event -> {
			// only maintain the local list of children if it has already been fetched
			if (childrenWildlife == null) {
				return;
			}
			if (event.getNewValue() != null) {
				// An event carrying the wrong type fails loudly instead of corrupting the cached
				// children.
				if (!(event.getNewValue() instanceof IWildlife)) {
					throw new IllegalArgumentException("baseItemWildlifeChanged: newVal wrong type");
				}
				// add Wildlife
				childrenWildlife.add(new WildlifeBean((IWildlife) event.getNewValue()));
			}
			else if (event.getOldValue() != null) {
				if (!(event.getOldValue() instanceof IWildlife)) {
					throw new IllegalArgumentException("baseItemWildlifeChanged: oldVal wrong type");
				}
				// delete Wildlife
				childrenWildlife.removeIf(bean -> bean.getValue().isEmpty()
						|| bean.getValue().get().getKey().equals(((IWildlife) event.getOldValue()).getKey()));
			}
		};
	}

	private void addBaseListeners() {
		if (baseItem == null) {
			return;
		}
		baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
		baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
		// The "Wildlife" listener is registered only here; save() calls this for a bean created
		// new, so it tracks child changes once saved.
		baseItem.addPropertyChangeListener("Wildlife", baseItemWildlifeChanged);
	}

	private void removeBaseListeners() {
		if (baseItem == null) {
			return;
		}
		baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
		baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
		baseItem.removePropertyChangeListener("Wildlife", baseItemWildlifeChanged);
	}

	/** Returns a String representation of this WildlifeSpeciesBean.
	 * @return The WildlifeSpecies wrapped by this Bean substituted
	 */
	@Override
	public String toString() {
		return "WildlifeSpeciesBean wrapping " + baseItem;
	}
}
