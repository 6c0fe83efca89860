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
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.IWeather;
import uk.co.ixvotro.spi.IWeatherCondition;
import uk.co.ixvotro.spi.IWeatherConditionBuilder;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Bean implementation for Weather Condition
 * <p>
 * When explicit save is in force (saveRequired is true), changes are collected in a builder
 * and only written when save() is called.  Otherwise each change is applied immediately.
 */
public final class WeatherConditionBean implements INotebookBean
{
	private static final Logger LOGGER = LogManager.getLogger();
    
	private IWeatherCondition baseItem = null;		// underlying persistable weather condition, if non-null
	/**
	 * Zero stands for no stored item; setValues() sets it from the base item.
	 */
	private Integer itemKey = 0;					// key of baseItem; 0 if baseItem is null
	private boolean newItem = false;				// true if initialised with null weather condition
	
	// explicit save (ie via builder)
	private boolean explicitSave = false;
	private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired", this.explicitSave);
	private IWeatherConditionBuilder explicitBuilder = null;
	
    private PropertyChangeListener baseItemDeleted;
    private PropertyChangeListener baseItemReplaced;
    
	private final SimpleStringProperty nameProperty = new SimpleStringProperty(this, "name", "");
	private final ChangeListener<String> nameListener = (value,oldValue,newValue) -> this.onNameChange(value, oldValue, newValue);
	private final ReadOnlyBooleanWrapper duplicateNameProperty = new ReadOnlyBooleanWrapper(this, "duplicateName", false);
	private final SimpleStringProperty descriptionProperty = new SimpleStringProperty(this, "description", "");
	private final ChangeListener<String> descriptionListener = (value,oldValue,newValue) -> this.onDescriptionChange(value, oldValue, newValue);
	
	private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());
	private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty = new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());
	
	private ReadOnlyBooleanWrapper canDeleteProperty = null;
	private final ReadOnlyBooleanWrapper hasAncestorProperty = new ReadOnlyBooleanWrapper(this,"hasAncestor",false);
	private final ReadOnlyBooleanWrapper hasDescendantProperty = new ReadOnlyBooleanWrapper(this,"hasDescendant",false);
	private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", this.newItem);
	
	// comments
	private BeanCommentHandler<IWeatherCondition> beanCommentHandler;
	private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(this, "commentText", "");
	
	// children weather
	private ObservableList<WeatherBean> childrenWeather = null;			// list of child weather
	private PropertyChangeListener baseItemWeatherChanged;
	
	
	/**
	 * Create a bean for a new weather condition.
	 * <p>
	 * The new bean uses explicit save.
	 */
	public WeatherConditionBean()
	{
		this(null);
	}

	/**
	 * Create a bean wrapping the given weather condition.
	 * <p>
	 * If baseItem is null, a new weather condition is created using explicit save;
	 * otherwise changes are applied immediately until explicit save is requested.
	 * 
	 * @param baseItem	the weather condition to wrap, or null for a new one
	 */
	public WeatherConditionBean(IWeatherCondition baseItem)
	{
        // explicit save change listener
        ChangeListener<Boolean> listener =
                (value,oldValue,newValue)->
                {
                    // Switching save-required on starts a builder from the current base item (null
                    // for a new condition). A second true while already in explicit save keeps the
                    // existing builder and its pending edits.
                    if (newValue && !this.explicitSave)
                    {
                        this.explicitSave = true;
                        this.explicitBuilder = TrugServer.getTrugServer().getTrug().getWeatherConditionBuilder(this.baseItem);
                    }
                    // Switching off only takes effect once a base item exists. An unsaved new
                    // condition stays in explicit save, so its edits are not sent through
                    // immediate saves with a null base item.
                    if (!newValue && this.explicitSave && this.baseItem != null)
                    {
                        this.explicitSave = false;
                        this.explicitBuilder = null;
                    }
                };
        this.saveRequiredProperty.addListener(listener);

		// A null base item means a new condition. Change listeners are attached before the
		// defaults are set, and save-required is switched on last, because setDefaults() itself
		// resets it to false.
		if (baseItem == null)
		{
			this.newItem = true;
			this.addListeners();
			this.setDefaults();
	        // This creates the builder with a null base item, so every edit to the new condition
	        // is collected until save().
	        this.setSaveRequired(true);
		}
		else
		{
			this.baseItem = baseItem;
			this.itemKey = this.baseItem.getKey();
			this.newItem = false;
			// Values are loaded before the change listeners are attached. Otherwise loading the
			// name and description would each fire a listener and write straight back to the
			// store.
			this.setValues();
			this.addListeners();
			this.declareBaseListeners();
			this.addBaseListeners();
		}
	}
	
	
	//----------------------------------------------------------------------
	// factory methods
	//----------------------------------------------------------------------
	
	/**
	 * Return an observable list of all weather conditions defined in a TRUG
	 * 
	 * @return observable list of WeatherCondition
	 * @throws GNDBException if unable to get list from TRUG
	 */
	public static ObservableList<WeatherConditionBean> fetchAll() throws GNDBException
	{
		LOGGER.traceEntry("fetchAll()");

		// Each bean wraps a stored condition, so all of them start in immediate-save mode.
		List<WeatherConditionBean> list = TrugServer.getTrugServer().getTrug()
				.getWeatherConditionLister()
				.fetch()
				.stream()
				.collect(ArrayList<WeatherConditionBean>::new,
						(beans, condition) -> beans.add(new WeatherConditionBean(condition)),
						ArrayList::addAll);
		
		LOGGER.traceExit();
		return FXCollections.observableArrayList(list);
	}
	
	
	//----------------------------------------------------------------------
	// get()
	//----------------------------------------------------------------------
	
	/**
	 * Return an optional containing the baseItem of this bean, if one is set.
	 * <p>
	 * A WeatherConditionBean can be initialised with a null base item to be used in
	 * the creation of a new weather condition.
	 * 
	 * @return an optional containing the baseItem associated with this bean, if one is present
	 */
	public Optional<IWeatherCondition> get()
	{
		return this.getValue();
	}
	
	/**
	 * Return an optional containing the baseItem of this bean, if one is set.
	 * <p>
	 * A WeatherConditionBean can be initialised with a null base item to be used in
	 * the creation of a new weather condition.
	 * 
	 * @return an optional containing the baseItem associated with this bean, if one is present
	 */
	public Optional<IWeatherCondition> getValue()
	{
		return Optional.ofNullable(this.baseItem);
	}
	
	
	//----------------------------------------------------------------------
	// interface INotebookBean
	//----------------------------------------------------------------------
		
	@Override
	public NotebookEntryType getType()
	{
		return NotebookEntryType.WEATHERCONDITION;
	}
	
	@Override
	public Integer getKey()
	{
		return this.itemKey;
	}

	@Override
	public boolean sameAs(INotebookBean bean)
	{
        // The type check makes the cast below valid; a bean without a base item never matches, not
        // even itself.
        if (bean == null || bean.getType() != NotebookEntryType.WEATHERCONDITION) {return false;}
        if (((WeatherConditionBean)bean).baseItem == null || this.baseItem == null) {return false;}
        return this.baseItem.sameAs(((WeatherConditionBean)bean).baseItem);
	}
		
	@Override
	public boolean isNew()
	{
		return this.isNewProperty().get();
	}

	@Override
	public ReadOnlyBooleanProperty isNewProperty()
	{
		// The null check only creates the wrapper on demand; the field is normally set at
		// construction.
		if (this.isNewProperty == null)
			this.isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", this.newItem);
		return this.isNewProperty.getReadOnlyProperty();
	}

	@Override
	public boolean canDelete() throws GNDBException
	{
		return this.canDeleteProperty().get();
	}

	@Override
	public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException
	{
		// Computed once from the store and cached; later changes to dependent data do not update
		// it.
		if (this.canDeleteProperty == null)
		{
			boolean canDelete = TrugServer.getTrugServer().getTrug()
					.getWeatherConditionBuilder(this.baseItem)
					.canDelete();
			this.canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
		}
		return this.canDeleteProperty.getReadOnlyProperty();
	}
	
	@Override
	public boolean hasAncestor() throws GNDBException {return false;}

	@Override
	public ReadOnlyBooleanProperty hasAncestorProperty() throws GNDBException {return this.hasAncestorProperty.getReadOnlyProperty();}

	@Override
	public StoryLineTree<? extends INotebookBean> getAncestors() throws GNDBException {return StoryLineTree.emptyTree();}
	
	@Override
	public boolean hasDescendant() throws GNDBException {return false;}

	@Override
	public ReadOnlyBooleanProperty hasDescendantProperty() throws GNDBException {return this.hasDescendantProperty.getReadOnlyProperty();}

	@Override
	public StoryLineTree<? extends INotebookBean> getDescendants() throws GNDBException {return StoryLineTree.emptyTree();}


	//----------------------------------------------------------------------
	// support for bean properties
	// NOTE: get...() methods return simple values.  get() method defined above
	// returns baseItem
	//----------------------------------------------------------------------
	
	//
	// name
	//
	
	public String getName()
	{
		return nameProperty.get();
	}

	public void setName(String name)
	{
		this.nameProperty.set(name);
	}
	
	public StringProperty nameProperty()
	{
		return this.nameProperty;
	}
	
	private void onNameChange(ObservableValue<? extends String> value, String oldValue, String newValue)
	{
		final EntryMessage message = LOGGER.traceEntry("onNameChange(): old={}, new={}",oldValue,newValue);

		// In explicit save the name is only staged in the builder. Otherwise every keystroke-level
		// change is saved at once, and baseItem is replaced by the saved result.
		if (this.explicitSave)
		{
			LOGGER.debug("onNameChange(): explicitSave");
			try
			{
				this.explicitBuilder.name(newValue);
			}
			catch (GNDBException e)
			{
				// The listener cannot throw a checked exception, so store failures surface as the
				// runtime wrapper.
				throw new GNDBRuntimeException(e);
			}
		}
		else
		{
			LOGGER.debug("onNameChange(): NOT explicitSave");
			ITrug trug = TrugServer.getTrugServer().getTrug();
			try
			{
				// A fresh builder is taken from the current base item on each change, so
				// successive immediate saves each build on the last saved version.
				this.baseItem = trug.getWeatherConditionBuilder(this.baseItem).name(newValue).save();
			}
			catch (GNDBException e)
			{
				throw new GNDBRuntimeException(e);
			}
		}
		
		LOGGER.traceExit(message);
	}
	//
	// duplicate name
	//
	
	/**
	 * Return a read-only property, true if the name last checked by checkForDuplicateName()
	 * is used by another Weather Condition.
	 * 
	 * @return read-only duplicate name property
	 */
	public ReadOnlyBooleanProperty duplicateNameProperty()
	{
		return this.duplicateNameProperty.getReadOnlyProperty();
	}
	
	/**
	 * Return a boolean value true if another Weather Condition has the given name value
	 * <p>
	 * The result is also set as the value of the duplicateNameProperty.
	 * 
	 * @param name	the name to check
	 * @return true if the name is a duplicate
	 * @throws GNDBRuntimeException if a GNDBException is raised in communicating with the Trug
	 */
	public boolean checkForDuplicateName(String name)
	{
		// does the name match any other weather condition's name?
		boolean nameDuplicate;
		// The duplicate check uses the same builder as any pending edits, so the condition's own
		// current name is judged against its staged state.
		if (this.explicitSave)
		{
			LOGGER.debug("checkNameDuplicate(): explicitSave");
			try
			{
				nameDuplicate = this.explicitBuilder.isNameDuplicate(name);
			}
			catch (GNDBException e)
			{
				throw new GNDBRuntimeException(e);
			}
		}
		else
		{
			LOGGER.debug("checkNameDuplicate(): NOT explicitSave");
			ITrug trug = TrugServer.getTrugServer().getTrug();
			try
			{
				nameDuplicate = trug.getWeatherConditionBuilder(this.baseItem).isNameDuplicate(name);
			}
			catch (GNDBException e)
			{
				throw new GNDBRuntimeException(e);
			}
		}
		
		// The property records only the last name checked, not the current value of the name
		// property.
		this.duplicateNameProperty.set(nameDuplicate);
		return nameDuplicate;
	}
	
	//
	// description
	//
	
	public String getDescription()
	{
		return this.descriptionProperty.get();
	}

	public void setDescription(String description)
	{
		this.descriptionProperty.set(description);
	}
	
	public StringProperty descriptionProperty()
	{
		return this.descriptionProperty;
	}
	
	private void onDescriptionChange(ObservableValue<? extends String> value, String oldValue, String newValue)
	{
		final EntryMessage message = LOGGER.traceEntry("onDescriptionChange(): old={}, new={}",oldValue,newValue);
		if (this.explicitSave)
		{
			LOGGER.debug("onDescriptionChange(): explicitSave");
			this.explicitBuilder.description(newValue);
		}
		else
		{
			LOGGER.debug("onDescriptionChange(): NOT explicitSave");
			ITrug trug = TrugServer.getTrugServer().getTrug();
			try
			{
				// Same immediate-save pattern as the name: baseItem is replaced by what the store
				// returns.
				this.baseItem = trug.getWeatherConditionBuilder(this.baseItem).description(newValue).save();
			}
			catch (GNDBException e)
			{
				throw new GNDBRuntimeException(e);
			}
		}
		
		LOGGER.traceExit(message);
	}

	//
	// date
	//
	
	public LocalDateTime getLastUpdated()
	{
		return this.lastUpdatedProperty().get();
	}

	public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty()
	{
		return this.lastUpdatedProperty.getReadOnlyProperty();
	}
	
	public LocalDateTime getCreated()
	{
		return this.createdProperty().get();
	}

	public ReadOnlyObjectProperty<LocalDateTime> createdProperty()
	{
		return this.createdProperty.getReadOnlyProperty();
	}

	//
	// children Weather
	//
	
	/**
	 * Fetch list of child Weather belonging to this weather condition
	 * <p>
	 * The list is fetched on first call and then kept up to date by the
	 * listener on the underlying base item.
	 * 
	 * @return observable list of child WeatherBean
	 * @throws GNDBException if thrown in fetching the list of child Weather for the first time
	 */
	public ObservableList<WeatherBean> getWeather() throws GNDBException
	{
		final EntryMessage message = LOGGER.traceEntry("getWeather()");
		// The list is fetched once. Later changes arrive only through the "Weather" listener on
		// the base item, so a bean with no base listeners never updates this list after the first
		// call.
		if (this.childrenWeather == null)
		{
			this.childrenWeather = FXCollections.observableArrayList();
			// get a list of underlying weather
			List<IWeather> list = TrugServer.getTrugServer().getTrug()
					.getWeatherLister()
					.weatherCondition(this.baseItem)
					.fetch();
			
			// convert to WeatherBean and add to observable list
			for (IWeather weather : list)
			{
				this.childrenWeather.add(new WeatherBean(weather));
			}
		}
    	LOGGER.traceExit(message);
		return this.childrenWeather;
	}
	
	//
	// weather condition comments
	//

	@Override
	public ObservableList<CommentBean> getComments()
	{
		final EntryMessage message = LOGGER.traceEntry("getComments()");

		return LOGGER.traceExit(message,this.beanCommentHandler.getComments());
	}

	@Override
	public ReadOnlyStringProperty commentTextProperty()
	{
		// The handler is recreated by setValues() and setDefaults(), so the current text is copied
		// in on every call rather than bound once.
		this.commentTextProperty.set(this.beanCommentHandler.commentTextProperty().get());
		
		return this.commentTextProperty;
	}

	@Override
	public void addComment(String comment) throws GNDBException
	{
		final EntryMessage message = LOGGER.traceEntry("addComment({})",comment);
		
		// Null or blank text is ignored, with no change to the handler or the store.
		if (comment == null || comment.isBlank()) return;
		
		// update bean comment handler with unsaved comment
		this.beanCommentHandler.addComment(comment);

		if (this.explicitSave)
		{
			LOGGER.debug("addComment(): explicitSave");
		}
		else
		{
			LOGGER.debug("addComment(): NOT explicitSave");
			// After an immediate save the handler is rebuilt from the saved item by setValues(),
			// discarding its unsaved copy.
			this.baseItem = TrugServer.getTrugServer().getTrug().getWeatherConditionBuilder(this.baseItem).addComment(comment).save();
			this.setValues();
		}
		LOGGER.traceExit(message);
	}
	
	@Override
	public void addComment(CommentBean bean) throws GNDBException
	{
		final EntryMessage message = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}",bean,bean==null?"null":bean.getComment());

		if (bean == null) return;
		// Comments belonging to another entry type are ignored silently.
		if (bean.getParentType() != this.getType()) return;

		if (bean.getComment()==null||bean.getComment().isBlank()) return;
		
		// update bean comment handler with unsaved comment
		this.beanCommentHandler.addComment(bean);

		if (this.explicitSave)
		{
			LOGGER.debug("addComment(): explicitSave");
		}
		else
		{
			LOGGER.debug("addComment(): NOT explicitSave");
			this.baseItem = TrugServer.getTrugServer().getTrug().getWeatherConditionBuilder(this.baseItem).addComment(bean.getComment()).save();
			this.setValues();
		}
		LOGGER.debug("addComment(comment bean): commentTextProperty: {}",this.commentTextProperty().get());
		LOGGER.traceExit(message);
	}
	
	@Override
	public void changeCommentText(CommentBean bean, String text) throws GNDBException
	{
		final EntryMessage message = LOGGER.traceEntry("changeCommentText(): comment={}, text={}",bean,text);

		if (text == null || text.isBlank()) return;

		// no comment: add comment with this text instead
		if (bean == null)
		{
			this.addComment(text);
			return;
		};
		
		if (bean.getParentType() != this.getType()) return;

		// update bean comment handler with edits
		this.beanCommentHandler.changeCommentText(bean, text);

		if (this.explicitSave)
		{
			LOGGER.debug("changeCommentText(): explicitSave");
		}
		else
		{
			LOGGER.debug("changeCommentText(): NOT explicitSave");
			// bean.get().get() expects the comment bean to wrap a stored comment. Unsaved comments
			// only exist while in explicit save, where this branch is not taken.
			this.baseItem = TrugServer.getTrugServer().getTrug().getWeatherConditionBuilder(this.baseItem).changeComment(bean.get().get(), text).save();
			this.setValues();
		}
		LOGGER.traceExit(message);
	}
	
	@Override
    public void changeCommentDate(CommentBean bean, LocalDate date) throws GNDBException
    {
		final EntryMessage message = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}",bean,date);

		// A null date or bean leaves the comment unchanged.
		if (date == null) return;
		
		if (bean == null) return;

		if (bean.getParentType() != this.getType()) return;
		
		
		// update bean comment handler with edits
		this.beanCommentHandler.changeCommentDate(bean, date);
		
		if (this.explicitSave)
		{
			LOGGER.debug("changeCommentDate(): explicitSave");
		}
		else
		{
			LOGGER.debug("changeCommentDate(): NOT explicitSave");
			this.baseItem = TrugServer.getTrugServer().getTrug().getWeatherConditionBuilder(this.baseItem).changeComment(bean.get().get(), date).save();
			this.setValues();
		}
		
		LOGGER.traceExit(message);
	}

	@Override
	public void deleteComment(CommentBean bean) throws GNDBException
	{
		final EntryMessage message = LOGGER.traceEntry("deleteComment(): comment={}",bean);
		
		if (bean == null) return;

		if (bean.getParentType() != this.getType()) return;
				
		// update bean comment handler with edits
		this.beanCommentHandler.deleteComment(bean);

		if (this.explicitSave)
		{
			LOGGER.debug("deleteComment(): explicitSave");
		}
		else
		{
			LOGGER.debug("deleteComment(): NOT explicitSave");
			this.baseItem = TrugServer.getTrugServer().getTrug().getWeatherConditionBuilder(this.baseItem).deleteComment(bean.get().get()).save();
			this.setValues();
		}
		
		
		LOGGER.traceExit(message);
	}
	
	
	//----------------------------------------------------------------------
	// support for save condition/trigger
	//----------------------------------------------------------------------
	
	public boolean isSaveRequired()
	{
		return this.explicitSave;
	}

	public void setSaveRequired(boolean saveRequired)
	{
		this.saveRequiredProperty.set(saveRequired);
	}
	
	public BooleanProperty saveRequiredProperty()
	{
		return this.saveRequiredProperty;
	}
	
	@Override
	public boolean needSave()
	{
		// Outside explicit save every change is already written, so nothing is pending.
		if (!this.explicitSave) return false;
		// Staged comment edits count as well as property edits.
		return this.explicitBuilder.needSave() || this.beanCommentHandler.needSave();
	}
	
	public boolean canSave()
	{
		// Immediate mode has no staged state to validate.
		if (!this.explicitSave) return true;
		return this.explicitBuilder.canSave();
	}
	
	//----------------------------------------------------------------------
	// support for save
	//----------------------------------------------------------------------
	
	@Override
	public void save() throws GNDBException
	{
		final EntryMessage message = LOGGER.traceEntry("save()");
		
		// nothing to save if not explicitSave
		if (!this.explicitSave) return;
		
		// comments are passed to the builder before checking whether it needs a save
		this.saveComments();

		// explicit save: proceed only if weather condition property changed
		if (!this.explicitBuilder.needSave()) return;

		// Reached only when something changed; missing mandatory values are a caller error, not a
		// store failure.
		if (!this.explicitBuilder.canSave())
		{
			throw new IllegalStateException("WeatherConditionBean: cannot save at this time - mandatory values not set");
		}
		
		// go ahead and save
		final boolean wasNew = this.newItem;
		this.baseItem = this.explicitBuilder.save();
		
		LOGGER.debug("save(): after explicitBuilder.save(): comments: {}",()->baseItem.getComments());
		
		// setValues() resets save-required to false. With a base item now set, the listener then
		// drops the builder; the explicit set below repeats that for safety of state.
		this.setValues();
		if (wasNew)
		{
			this.declareBaseListeners();
			this.addBaseListeners();
		}
		this.saveRequiredProperty.set(false);
		if (this.explicitSave)	// save-required was already false, so no change fired above
		{
			this.explicitSave = false;
			this.explicitBuilder = null;
		}
		LOGGER.traceExit(message);
	}

	private void saveComments()
	{
		LOGGER.traceEntry("saveComments()");

		// Each pending comment action is replayed onto the builder in the handler's order:
		// additions, text changes, date changes, deletions.
		this.beanCommentHandler.saveComments(
			// new comment
            bean->this.explicitBuilder.addComment(bean.getComment()),
            // change comment text
            bean->this.explicitBuilder.changeComment(bean.get().get(),bean.getComment()),
            // change comment date
            bean->this.explicitBuilder.changeComment(bean.get().get(),bean.getDate()),
            // delete comment
            bean->this.explicitBuilder.deleteComment(bean.get().get()));
	}

	@Override
	public void delete() throws GNDBException
	{
		LOGGER.traceEntry("delete()");
		
		// A never-saved condition has nothing in the store to delete.
		if (this.newItem) return;
		
		if (this.explicitSave)
		{
			this.explicitBuilder.delete();
			// Leaving explicit save discards the builder used for the delete.
			this.saveRequiredProperty.set(false);
		}
		else
			TrugServer.getTrugServer().getTrug()
					.getWeatherConditionBuilder(this.baseItem)
					.delete();
	}

	public void cancelEdit()
	{
		if (!this.explicitSave) return;
		
		// A new condition has no stored values to revert to; its staged edits remain.
		if (this.newItem) return;		// nothing to do
		
		// revert to the values of the underlying weather condition, with the listeners off so
		// they are not written back
		this.saveRequiredProperty.set(false);
		this.removeListeners();
		this.setValues();
		this.addListeners();
	}

	//----------------------------------------------------------------------
	// support methods
	//----------------------------------------------------------------------

	// Set all properties to defaults
	private void setDefaults()
	{
		// Also ends explicit save; callers that want explicit save must switch it on again
		// afterwards.
		this.saveRequiredProperty.setValue(false);
		this.nameProperty.setValue("");
		this.descriptionProperty.setValue("");
		this.lastUpdatedProperty.setValue(LocalDateTime.now());
		this.createdProperty.setValue(LocalDateTime.now());
		// The child list and its listener are dropped so a later getWeather() fetches again.
		this.childrenWeather = null;
		this.baseItemWeatherChanged = null;
		this.isNewProperty.set(true);
		
		// comments
		this.beanCommentHandler = new BeanCommentHandler<IWeatherCondition>(this, this.baseItem);
		this.commentTextProperty.set(this.beanCommentHandler.commentTextProperty().get());
	}
	
	// Get Values from underlying weather condition.  This method must not be called until
	// baseItem is set.
	private void setValues()
	{
		// Precondition: baseItem is non-null. Resetting save-required here also discards any
		// staged builder.
		this.saveRequiredProperty.setValue(false);
		this.nameProperty.setValue(this.baseItem.getName());
		this.descriptionProperty.setValue(this.baseItem.getDescription().orElse(""));
		this.lastUpdatedProperty.setValue(this.baseItem.getLastUpdated());
		this.createdProperty.setValue(this.baseItem.getCreated());
		this.itemKey = this.baseItem.getKey();
		this.newItem = false;
		this.isNewProperty.set(false);
		LOGGER.debug("setvalues(): about to change BeanCommentHandler");
		// A new handler replaces the old one, so unsaved comment edits held by the previous
		// handler are lost.
		this.beanCommentHandler = new BeanCommentHandler<IWeatherCondition>(this, this.baseItem);
		this.commentTextProperty.set(this.beanCommentHandler.commentTextProperty().get());
	}

	private void addListeners()
	{
		this.nameProperty.addListener(this.nameListener);
		this.descriptionProperty.addListener(this.descriptionListener);
	}
	
	private void removeListeners()
	{
		this.nameProperty.removeListener(this.nameListener);
		this.descriptionProperty.removeListener(this.descriptionListener);
	}
	
	private void declareBaseListeners()
	{
        // listen to underlying weather condition being deleted
		this.baseItemDeleted = event ->
        {
            this.removeListeners();
            this.removeBaseListeners();
            this.setDefaults();
            // Cleared last so removeBaseListeners() can still unhook from the deleted item.
            this.baseItem = null;
        };
        
        // and to being replaced:
		this.baseItemReplaced = event ->
        {
			// A replacement with no new value is ignored, leaving the bean on the old item.
			if (event.getNewValue() != null)
			{
				// Listeners come off the old item before the swap and go onto the new one after,
				// so events from the old item no longer reach this bean.
				this.removeBaseListeners();
				this.baseItem = (IWeatherCondition)event.getNewValue();
				this.removeListeners();
				this.setValues();
				this.addListeners();
				this.addBaseListeners();
			}
		};
		
		// listen to children weather changing
		this.baseItemWeatherChanged = event ->
		{
			// not fetched yet?
			if (this.childrenWeather == null) return;
			
			// newVal != null: weather added
			if (event.getNewValue() != null)
			{
				if (event.getNewValue() instanceof IWeather)
				{
					this.childrenWeather.add(new WeatherBean((IWeather)event.getNewValue()));
				}
				else throw new IllegalArgumentException("baseItemWeatherChanged: newVal wrong type");
			}
			// newVal == null: weather removed
			else if (event.getOldValue() != null)
			{
				if (event.getOldValue() instanceof IWeather)
				{
					// remove beans with no weather, or with the key of the removed weather
					this.childrenWeather.removeIf(weatherBean -> 
						weatherBean.getValue().isEmpty() ||
						weatherBean.getValue().get().getKey().equals(((IWeather)event.getOldValue()).getKey()));
				}
				else throw new IllegalArgumentException("baseItemWeatherChanged: oldVal wrong type");
			}
		};
	}

	private void addBaseListeners()
	{
		// A new condition has no item to listen to; listeners are attached once it has a stored
		// item.
		if (this.baseItem == null) return;
		this.baseItem.addPropertyChangeListener("deleted", this.baseItemDeleted);
		this.baseItem.addPropertyChangeListener("replaced", this.baseItemReplaced);
		this.baseItem.addPropertyChangeListener("Weather", this.baseItemWeatherChanged);
	}
	
	private void removeBaseListeners()
	{
		if (this.baseItem == null) return;
		this.baseItem.removePropertyChangeListener("deleted", this.baseItemDeleted);
		this.baseItem.removePropertyChangeListener("replaced", this.baseItemReplaced);
		this.baseItem.removePropertyChangeListener("Weather", this.baseItemWeatherChanged);
	}

	@Override
	public String toString() {return "WeatherConditionBean wrapping " + this.baseItem;}
}
