/*
 * Wraps one journal notebook entry in JavaFX properties so a form can show and edit its date,
 * title, description and comments. Edits reach the back end in one of two ways. In the immediate
 * style, each property listener builds, saves and re-reads the entry. In the explicit style, edits
 * collect in one pending builder until save() commits them or cancelEdit() reloads from the stored
 * entry. The saveRequired property, through a listener set up in the constructor, moves the bean
 * between the two styles. Property-change listeners on the back-end entry keep the bean in step
 * when that entry is deleted or replaced elsewhere.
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
import uk.co.ixvotro.spi.IJournal;
import uk.co.ixvotro.spi.IJournalBuilder;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * A <code>JavaFX</code> pseudo-bean wrapping the {@link IJournal}
 * Notebook entry.
 * <p></p>
 * The bean supports 'explicit' saving, in which edits can be abandoned
 * without saving. Explicit saving is switched on by setting
 * {@linkplain #saveRequiredProperty} (directly or via
 * {@link #setSaveRequired(boolean)}); changes are then committed by
 * {@link #save()} or reverted by {@link #cancelEdit()}.
 * Without explicit saving, each change is written to the back end
 * immediately. A bean constructed for a new item (<code>null</code>
 * passed to the constructor) always starts in the explicit style.
 * @see INotebookBean
 */
public final class JournalBean implements INotebookBean {

	private static final Logger LOGGER = LogManager.getLogger();
	
	// baseItem is a base Trug entry instance 
	private IJournal baseItem = null;
	/**
	 * Stays 0 until setValues copies the key from a loaded entry, so a bean for an unsaved entry
	 * reports key 0.
	 */
	private Integer itemKey = 0;
	// newItem set true for bean corresponding to
	// new (back-end) entry
	private boolean newItem = false;
	
	// saveRequiredProperty's main use is as an external
	// confirmation flag when using the "explicit" style.
	private boolean explicitSave = false;	
	/**
	 * Its listener, added in the constructor, turns explicitSave and explicitBuilder on and off,
	 * so explicitSave can differ from this property's value when turning it off is refused.
	 */
	private final SimpleBooleanProperty saveRequiredProperty =
			new SimpleBooleanProperty(this, "saveRequired", explicitSave);
	
	// NB. used for explicit style only. For non-explicit style,
	// backing data model can be changed immediately, so no need
	// for a deferred IJournalBuilder instance
	private IJournalBuilder explicitBuilder = null;
	
	/**
	 * Both listeners are kept in fields so that removeBaseListeners can detach the same instances
	 * that addBaseListeners attached. They are created only by declareBaseListeners, so they stay
	 * null for a new bean until its first save.
	 */
	private PropertyChangeListener baseItemDeleted;
	private PropertyChangeListener baseItemReplaced;
	
	private final SimpleObjectProperty<LocalDate> dateProperty =
			new SimpleObjectProperty<>(this, "date", LocalDate.now());
	/**
	 * Each property listener is held in a field so that removeListeners can detach the exact
	 * instance that addListeners registered, letting values be reloaded without being written
	 * back.
	 */
	private final ChangeListener<LocalDate> dateListener =
			( value, oldValue, newValue ) -> onDateChange( value, oldValue, newValue );
	
	private final SimpleStringProperty titleProperty =
			new SimpleStringProperty(this, "title", "");
	private final ChangeListener<String> titleListener =
			( value, oldValue, newValue ) -> onTitleChange( value, oldValue, newValue );
			
	private final SimpleStringProperty descriptionProperty =
			new SimpleStringProperty(this, "description", "");
	private final ChangeListener<String> descriptionListener =
			( value, oldValue, newValue ) -> onDescriptionChange( value, oldValue, newValue );

	/**
	 * Both timestamps start at construction time and are replaced from the back-end entry by
	 * setValues.
	 */
	private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty =
			new ReadOnlyObjectWrapper<LocalDateTime>(this, "lastUpdated", LocalDateTime.now());
	private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty =
			new ReadOnlyObjectWrapper<LocalDateTime>(this, "created", LocalDateTime.now());
	
	/**
	 * Built lazily on first request, because working out the value needs a builder from the back
	 * end.
	 */
	private ReadOnlyBooleanWrapper canDeleteProperty = null;
	/**
	 * Journal entries take no part in storylines, so both flags stay false and the ancestor and
	 * descendant getters return empty trees.
	 */
	private final ReadOnlyBooleanWrapper hasAncestorProperty =
			new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
	private final ReadOnlyBooleanWrapper hasDescendantProperty =
			new ReadOnlyBooleanWrapper( this, "hasDescendant", false);
	
	// isNewProperty is mutable: it changes from true to false
	// once the item has been created.
	private ReadOnlyBooleanWrapper isNewProperty =
			new ReadOnlyBooleanWrapper(this, "isNew", newItem);
	
	private BeanCommentHandler<IJournal> beanCommentHandler;
	/**
	 * This wrapper stays the same object while beanCommentHandler is rebuilt, and it is refreshed
	 * from the handler's text on each call to commentTextProperty() and in setDefaults and
	 * setValues.
	 */
	private final ReadOnlyStringWrapper commentTextProperty =
			new ReadOnlyStringWrapper(this, "commentText", "");
	
	/**
	 * Same as passing null: the bean starts as a new, unsaved entry in the explicit style.
	 */
	public JournalBean() {
		this( null );
	}

	/**
	 * Constructor
	 * @param baseItem JournalItem
	 * 				<code>null</code> if new item
	 */
	public JournalBean(IJournal baseItem) {
		
		// Turning saveRequired on starts explicit mode with a builder over the current entry, or
		// over null for a new one. Turning it off ends explicit mode and drops the builder, with
		// its pending edits, only when an entry exists. A new bean therefore stays explicit until
		// its first save.
		ChangeListener<Boolean> listener =
				(value, oldValue, newValue) -> {
				if ( newValue && ! explicitSave ) {
						explicitSave = true;
						explicitBuilder = TrugServer.getTrugServer().getTrug().getJournalBuilder( this.baseItem );
						}
				if ( ! newValue && explicitSave && this.baseItem != null ) {
					explicitSave = false;
					explicitBuilder = null;
				}
				
		};
		// Registered before any property is set below, so the final set(true) on the new-item path
		// switches on explicit mode.
		saveRequiredProperty.addListener(listener);
		
		// A new entry gets default values and then the explicit style. Base listeners cannot be
		// attached until save() produces an entry.
		if ( baseItem == null ) {
			newItem = true;
			addListeners();
			setDefaults();
			saveRequiredProperty.set( true );
			return;
		}
		// Values are loaded before the edit listeners are attached, so loading them does not write
		// anything back to the back end.
		this.baseItem = baseItem;
		setValues();
		addListeners();
		declareBaseListeners();
		addBaseListeners();
		
	}
	
	/**
	 * Empty for a new bean until save() stores the entry, and empty again after a "deleted" event
	 * clears baseItem.
	 */
	public Optional<IJournal> get() {
		return getValue();
	}
	public Optional<IJournal> getValue() {
		return Optional.ofNullable( baseItem );
	}

	@Override
	public Integer getKey() {
		return itemKey;
	}

	@Override
	public NotebookEntryType getType() {
		return NotebookEntryType.JOURNAL;
	}

	@Override
	public boolean sameAs(INotebookBean bean) {
		// False if either bean wraps no entry, so two unsaved beans are never the same. The cast
		// is reached only after the type check confirms a journal bean.
		if ( bean == null ) return false;
		if ( bean.getType() != NotebookEntryType.JOURNAL ) return false;
		if ( ((JournalBean)bean).baseItem == null ) return false;
		if ( baseItem == null ) return false;
		return baseItem.sameAs( ((JournalBean)bean).baseItem );
	}
	
	/**
	 * Tests whether the editor is editing a new bean,
	 * such as if the user is adding a new entry.
	 * <p></p>
	 * <b>Note:</b> this is a mutable property which is
	 * initially <code>true</code> for a new item, and
	 * becomes <code>false</code> once the item has been saved.
	 */
	@Override
	public boolean isNew() {
		return isNewProperty().get();
	}
	@Override
	public ReadOnlyBooleanProperty isNewProperty() {
		if ( isNewProperty == null )
			isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
		return isNewProperty.getReadOnlyProperty();
	}
	
	@Override
	public boolean canDelete() throws GNDBException {
		return canDeleteProperty().get();
	}
	@Override
	public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
		if ( canDeleteProperty == null ) {
			// Queried once and cached, so later changes in the back end are not reflected in this
			// property.
			boolean canDelete = TrugServer.getTrugServer().getTrug().getJournalBuilder( baseItem ).canDelete();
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
	
	public LocalDate getDate() {
		return dateProperty.get();
	}
	public void setDate( LocalDate date ) {
		this.dateProperty.set(date);
	}
	public ObjectProperty<LocalDate> dateProperty() {
		return dateProperty;
	}
	private void onDateChange( ObservableValue<? extends LocalDate> value,
			LocalDate oldDate,
			LocalDate newDate ) {
		EntryMessage origin = LOGGER.traceEntry("onDateChange(): old={}, new={}", oldDate, newDate);
		// In explicit mode the date only goes into the pending builder. Otherwise it is saved at
		// once, and baseItem is replaced by the entry that save() returns.
		if ( explicitSave ) {
			LOGGER.debug("onDateChange(): explicitSave");
			explicitBuilder.date( newDate );
		} else {
			LOGGER.debug("onDateChange(): NOT explicitSave");
			ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				baseItem = trug.getJournalBuilder( baseItem )
								.date( newDate )
								.save();
			} catch (GNDBException e) {
				// The checked exception is wrapped because a JavaFX change listener cannot throw
				// it.
				throw new GNDBRuntimeException( e );
			}
		}
		LOGGER.traceExit( origin );
	}
	
	public String getTitle() {
		return titleProperty.get();
	}
	public void setTitle( String title ) {
		titleProperty.set( title );
	}
	public StringProperty titleProperty() {
		return titleProperty;
	}
	private void onTitleChange( ObservableValue<? extends String> value, 
			String oldTitle, 
			String newTitle ) {
		EntryMessage origin = LOGGER.traceEntry("onTitleChange(): old={}, new={}", oldTitle, newTitle);
		if ( explicitSave ) {
			LOGGER.debug("onTitleChange(): explicitSave");
			explicitBuilder.title( newTitle );
		} else {
			LOGGER.debug("onTitleChange(): NOT explicitSave");
			// In immediate mode a blank title may not replace a non-blank one. For example,
			// changing "Roses" to "" puts "Roses" back and saves nothing blank. A blank title over
			// an already blank title is still saved.
			if ((newTitle == null ||
					newTitle.isBlank()) && 
					( oldTitle != null &&
					! oldTitle.isBlank()) ) {
				// Setting the old value fires this listener again with the restored title, and
				// that nested call saves it in the normal way.
				titleProperty.set( oldTitle );
				return;
			}
			ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				baseItem = trug.getJournalBuilder( baseItem )
								.title( newTitle )
								.save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException( e );
			}
		}
		LOGGER.traceExit( origin );
	}
	
	public String getDescription() {
		return descriptionProperty.get();
	}
	public void setDescription( String description ) {
		descriptionProperty.set( description );
	}
	public StringProperty descriptionProperty() {
		return descriptionProperty;
	}
	private void onDescriptionChange( ObservableValue<? extends String> value,
			String oldDescription,
			String newDescription ) {
		EntryMessage origin = LOGGER.traceEntry("onDescriptionChange(): old={}, new={}", oldDescription, newDescription);
		if ( explicitSave ) {
			LOGGER.debug("onDescriptionChange(): explicitSave");
			explicitBuilder.description( newDescription );
		} else {
			LOGGER.debug("onVarietyChange(): NOT explicitSave");
			ITrug trug = TrugServer.getTrugServer().getTrug();
			try {
				// Same write-through as the date and title: the saved entry replaces baseItem.
				baseItem = trug.getJournalBuilder( baseItem )
								.description( newDescription )
								.save();
			} catch (GNDBException e) {
				throw new GNDBRuntimeException( e );
			}
		}
		LOGGER.traceExit( origin );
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
	
	@Override
	public ObservableList<CommentBean> getComments() {
		EntryMessage origin = LOGGER.traceEntry( "getComments()" );
		return LOGGER.traceExit( origin,
								beanCommentHandler.getComments() );
	}
	@Override
	public ReadOnlyStringProperty commentTextProperty() {
		// The handler's current text is copied on each call because setValues swaps in a new
		// handler whose property the caller would not otherwise see.
		commentTextProperty.set( beanCommentHandler.commentTextProperty().get() );
		return commentTextProperty;
	}
	@Override
	public void addComment( String comment )
			throws GNDBException {
		EntryMessage origin = LOGGER.traceEntry( "addComment({})", comment );
		// Blank or null text is ignored in both modes.
		if ( comment == null || comment.isBlank() ) return;
		beanCommentHandler.addComment( comment );
		// In explicit mode the comment is held only by the handler until saveComments passes it to
		// the builder during save().
		if ( explicitSave ) {
			LOGGER.debug("addComment(): explicitSave");
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			baseItem =
				TrugServer.getTrugServer()
						.getTrug()
						.getJournalBuilder( baseItem)
						.addComment( comment )
						.save();
			// Reloading rebuilds the comment handler from the saved entry, so the handler's
			// pending state matches the back end again.
			setValues();
		}
		LOGGER.traceExit( origin );
	}
	@Override
	public void addComment( CommentBean bean )
			throws GNDBException {
		EntryMessage origin =
				LOGGER.traceEntry( "addComment(comment bean): comment: {}, text : {}",
									bean, bean==null ? "null" : bean.getComment());
		
		// Bean is ignored if null
		if ( bean == null ) return;
		
		// Bean is ignored if not a Journal bean
		if ( bean.getParentType() != this.getType() ) return;
		
		// No comment text - bean is ignored
		if ( bean.getComment() == null || bean.getComment().isBlank() ) return;
		
		beanCommentHandler.addComment( bean );
		if ( explicitSave ) {
			LOGGER.debug("addComment(): explicitSave");
		} else {
			LOGGER.debug("addComment(): NOT explicitSave");
			baseItem =
				TrugServer.getTrugServer()
						.getTrug()
						.getJournalBuilder( baseItem)
						.addComment( bean.getComment() )
						.save();
			setValues();
		}
		// Calling commentTextProperty() here also refreshes the bean's comment-text wrapper from
		// the rebuilt handler.
		LOGGER.debug("addComment(comment bean): commentTextProperty: {}",
						commentTextProperty().get());
		LOGGER.traceExit( origin );
	}
	@Override
	public void changeCommentText( CommentBean bean, String text )
			throws GNDBException {
		EntryMessage origin = LOGGER.traceEntry( "changeCommentText(): comment={}, text={}", bean, text );
		if ( text == null || text.isBlank() ) return;
		// Without an existing comment, the text is added as a new comment instead.
		if ( bean == null ) {
			addComment( text );
			return;
		}
		if ( bean.getParentType() != this.getType() ) return;
		beanCommentHandler.changeCommentText( bean, text );
		if ( explicitSave ) {
			LOGGER.debug("changeCommentText(): explicitSave");
		} else {
			LOGGER.debug("changeCommentText(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer()
									.getTrug()
									.getJournalBuilder( baseItem )
									.changeComment( bean.get().get(), text )
									.save();
			setValues();
		}
		LOGGER.traceExit( origin );
	}
	@Override
	public void changeCommentDate( CommentBean bean, LocalDate date )
			throws GNDBException {
		EntryMessage origin = LOGGER.traceEntry( "changeCommentDate(): comment={}, date={}", bean, date );
		// A null date or a null bean is ignored, so a comment's date can only be changed, never
		// cleared.
		if ( date == null ) return;
		if ( bean == null ) return;
		if ( bean.getParentType() != this.getType() ) return;
		beanCommentHandler.changeCommentDate( bean, date );
		if ( explicitSave ) {
			LOGGER.debug("changeCommentDate(): explicitSave");
		} else {
			LOGGER.debug("changeCommentDate(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer()
									.getTrug()
									.getJournalBuilder( baseItem )
									.changeComment( bean.get().get(), date)
									.save();
			setValues();
		}
		LOGGER.traceExit( origin );
	}
	@Override
	public void deleteComment( CommentBean bean )
			throws GNDBException {
		EntryMessage origin = LOGGER.traceEntry( "deleteComment(): comment={}", bean );
		if ( bean == null ) return;
		if ( bean.getParentType() != this.getType() ) return;
		// The handler records the deletion. In immediate mode the back-end comment is also removed
		// and the bean reloaded.
		beanCommentHandler.deleteComment( bean );
		if ( explicitSave ) {
			LOGGER.debug("deleteComment(): explicitSave");
		} else {
			LOGGER.debug("deleteComment(): NOT explicitSave");
			baseItem = TrugServer.getTrugServer()
									.getTrug()
									.getJournalBuilder( baseItem )
									.deleteComment( bean.get().get() )
									.save();
			setValues();
		}
		LOGGER.traceExit( origin );
	}
		
	public boolean isSaveRequired() {
		// Reports the internal mode, not the property, so this may still be true after
		// saveRequired was set false on a new bean.
		return explicitSave;
	}
	
	/**
	 * Indicates that the item should be saved.
	 * May be bound or unbound.
	 */
	public void setSaveRequired( boolean saveRequired ) {
		saveRequiredProperty.set( saveRequired );
	}
	
	/**
	 * Property holding a flag indicating if the item should be saved.
	 * May be bound or unbound.
	 */
	public BooleanProperty saveRequiredProperty() {
		return saveRequiredProperty;
	}
	
	/**
	 * Check if pseudo-bean contains changes to be
	 * committed to the database, or if individual comments
	 * have changed.
	 */
	@Override
	public boolean needSave() {
		// In immediate mode every edit has already been written, so nothing is pending.
		if ( ! explicitSave ) return false;
		return explicitBuilder.needSave() ||
				beanCommentHandler.needSave();
	}
	
	// Simple check for mandatory fields
	public boolean canSave() {
		// In immediate mode the only mandatory field checked is a non-blank title. In explicit
		// mode the pending builder decides.
		if ( ! explicitSave ) {
			// return false if string is empty or null
			return titleProperty.get() != null &&
					! titleProperty.get().isBlank();
		}
		return explicitBuilder.canSave();
	}
	
	/**
	 * If this class is using explicit saves, commits the
	 * bean changes to the database. If this is a new item,
	 * and the entry is valid, then a new database entry is
	 * created. Otherwise, the old database entry is updated.
	 */
	@Override
	public void save()
			throws GNDBException {
		EntryMessage origin = LOGGER.traceEntry( "save()" );
		if ( ! explicitSave ) return;
		
		// Comment edits go into the builder first, so an edit that touches only comments still
		// makes the builder report needSave.
		saveComments();
			
		// With nothing to commit, the bean returns still in explicit mode with its builder intact.
		if ( ! explicitBuilder.needSave() ) return;
		
		if ( ! explicitBuilder.canSave() ) throw new IllegalStateException(
				"JournalBean: cannot save at this time - mandatory values not set");
		// Captured before setValues, which clears newItem.
		boolean wasNew = newItem;
		baseItem = explicitBuilder.save();
		LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", () -> baseItem.getComments());
		// setValues sets saveRequired to false. Since baseItem is now set, the constructor's
		// listener ends explicit mode and drops the builder here.
		setValues();
		if ( wasNew ) {
			// A new entry had no back-end item to listen to until now.
			declareBaseListeners();
			addBaseListeners();
		}
		saveRequiredProperty.set( false );
		if ( explicitSave ) {	// saveRequired was already false, so no change fired above
			explicitSave = false;
			explicitBuilder = null;
		}
		LOGGER.traceExit( origin );
	}

	private void saveComments() {
		LOGGER.traceEntry( "saveComments()" );
		// The four callbacks pass the handler's added, re-texted, re-dated and deleted comments to
		// the matching builder calls.
		beanCommentHandler.saveComments(
				bean -> explicitBuilder.addComment( bean.getComment() ),
				bean -> explicitBuilder.changeComment( bean.get().get(),
													bean.getComment() ),
				bean -> explicitBuilder.changeComment( bean.get().get(),
													bean.getDate() ),
				bean -> explicitBuilder.deleteComment( bean.get().get() ) );
		
	}
	
	@Override
	public void delete() throws GNDBException {
		LOGGER.traceEntry( "delete()" );
		// An unsaved entry has nothing in the back end to delete.
		if ( newItem ) return;
		if ( explicitSave ) {
			// In explicit mode the pending builder performs the delete, and clearing saveRequired
			// then ends explicit mode.
			explicitBuilder.delete();
			saveRequiredProperty.set( false );
		} else
			TrugServer.getTrugServer()
					.getTrug()
					.getJournalBuilder( baseItem )
					.delete();
	}
	
	/**
	 * If this class is using explicit saves, reverts
	 * all bean properties to the current back end database
	 * entry.
	 */
	public void cancelEdit() {
		// Only explicit edits on an existing entry can be reverted. Immediate edits are already
		// stored, and a new entry has nothing to revert to.
		if ( ! explicitSave ) return;
		if ( newItem ) return;
		// Ending explicit mode drops the builder and with it every pending field and comment edit.
		saveRequiredProperty.set( false );
		// The listeners are off during the reload, so the stored values are not written back.
		removeListeners();
		setValues();
		addListeners();
	}

	private void setDefaults() {
		// The handler is built over a null entry, so it starts with no comments.
		saveRequiredProperty.setValue( false );
		dateProperty.setValue( LocalDate.now() );
		titleProperty.setValue( "" );
		descriptionProperty.setValue( "" );
		lastUpdatedProperty.setValue( LocalDateTime.now() );
		createdProperty.setValue( LocalDateTime.now() );
		isNewProperty.set( true );
		beanCommentHandler = new BeanCommentHandler<IJournal>( this, baseItem );
		commentTextProperty.set( beanCommentHandler.commentTextProperty().get() );
	}
	
	private void setValues() {
		saveRequiredProperty.setValue( false );
		// Overwrites every property from the stored entry. A missing description becomes the empty
		// string.
		dateProperty.setValue( baseItem.getDate() );
		titleProperty.setValue( baseItem.getTitle() );
		descriptionProperty.setValue( baseItem.getDescription().orElse( "" ) );
		lastUpdatedProperty.setValue( baseItem.getLastUpdated() );
		createdProperty.setValue( baseItem.getCreated() );
		itemKey = baseItem.getKey();
		// From here the bean counts as an existing entry, so delete() and cancelEdit() act on it.
		newItem = false;
		isNewProperty.set( false );
		LOGGER.debug("setvalues(): about to change BeanCommentHandler");
		// The new handler replaces any pending comment edits with the stored comments.
		beanCommentHandler = new BeanCommentHandler<IJournal>( this, baseItem );
		commentTextProperty.set( beanCommentHandler.commentTextProperty().get() );
	}
	
	private void addListeners() {
		dateProperty.addListener( dateListener );
		titleProperty.addListener( titleListener );
		descriptionProperty.addListener( descriptionListener );
	}
	
	private void removeListeners() {
		dateProperty.removeListener( dateListener );
		titleProperty.removeListener( titleListener );
		descriptionProperty.removeListener( descriptionListener );
	}
	
	private void declareBaseListeners() {
		// A deleted back-end entry resets the bean to defaults. Edit listeners are removed first,
		// so the reset writes nothing. Base listeners are removed before baseItem is cleared,
		// because removeBaseListeners does nothing once it is null.
		baseItemDeleted =
				event -> {
					removeListeners();
					removeBaseListeners();
					baseItem = null;
					setDefaults();
				};
		baseItemReplaced =
				event -> {
					// A replacement is taken only when the event carries a new entry. Listeners
					// are detached from the old entry before baseItem changes, then reattached to
					// the new one after reloading with edit listeners off.
					if ( event.getNewValue() != null ) {
						removeBaseListeners();
						baseItem = (IJournal) event.getNewValue();
						removeListeners();
						setValues();
						addListeners();
						addBaseListeners();
					}
				};
	}
	private void addBaseListeners() {
		// A bean with no entry has nothing to listen to.
		if ( baseItem == null ) return;
		baseItem.addPropertyChangeListener( "deleted", baseItemDeleted );
		baseItem.addPropertyChangeListener( "replaced", baseItemReplaced );
	}
	private void removeBaseListeners() {
		if ( baseItem == null ) return;
		baseItem.removePropertyChangeListener( "deleted", baseItemDeleted );
		baseItem.removePropertyChangeListener( "replaced", baseItemReplaced );
	}

	@Override
	public String toString() {
		// Shows "null" for a bean that wraps no entry.
		return "JournalBean wrapping " + baseItem;
	}
}
