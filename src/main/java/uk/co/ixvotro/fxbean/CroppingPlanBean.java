package uk.co.ixvotro.fxbean;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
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
import uk.co.ixvotro.spi.ICropRotationGroup;
import uk.co.ixvotro.spi.ICroppingActual;
import uk.co.ixvotro.spi.ICroppingPlan;
import uk.co.ixvotro.spi.ICroppingPlanBuilder;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

public final class CroppingPlanBean implements INotebookBean
{

   private static final Logger LOGGER = LogManager.getLogger();
   
   // the base 'item' being wrapped by this bean
   private ICroppingPlan baseItem = null;
   
   // the value of the unique key associated with the baseItem
   private Integer itemKey = 0;
   
   // flag indicating baseItem is new, not saved to the database
   private boolean newItem     = false;
   
   // flag indicating there were unsaved changes in property values
   private boolean explicitSave  = false;
   private final SimpleBooleanProperty 
      saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired", explicitSave);
   
   // and if we're in explicit save mode, this is the CroppingPlanBuilder we'll use 
   private ICroppingPlanBuilder explicitBuilder = null;
   
   // listeners for changes to baseItem
   private PropertyChangeListener baseItemDeleted;
   private PropertyChangeListener baseItemReplaced;
   
   // the bean properties and their change listeners
   private final SimpleObjectProperty<Year> yearOfPlanProperty = 
         new SimpleObjectProperty<Year>(this, "yearInOfPlan", null);
   private final ChangeListener<Year> yearOfPlanListener = (observable, oldValue, newValue) -> 
      onYearOfPlanChange (observable, oldValue, newValue);
   
   private final SimpleObjectProperty<LocationBean> parentLocationProperty =
         new SimpleObjectProperty<LocationBean>(this, "location", null);
   private final ChangeListener<LocationBean> locationIdListener = 
      (observable, oldValue, newValue) -> onLocationIdChange(observable, oldValue, newValue);
   
   private final SimpleObjectProperty<CropRotationGroupBean> parentCropRotationGroupProperty =
         new SimpleObjectProperty<CropRotationGroupBean>(this, "cropRotationGroup", null);
   private final ChangeListener<CropRotationGroupBean> cropRotationGroupIdListener = 
      (observable, oldValue, newValue) -> onCropRotationGroupIdChange(observable, oldValue, newValue);
      
   private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty = 
      new ReadOnlyObjectWrapper<LocalDateTime>(this, "lastUpdated", LocalDateTime.now());
   
   private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty =
         new ReadOnlyObjectWrapper<LocalDateTime>(this, "created", LocalDateTime.now());
   
   private ReadOnlyBooleanWrapper canDeleteProperty = null;

   private final ReadOnlyBooleanWrapper hasAncestorProperty = 
         new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
   
   private final ReadOnlyBooleanWrapper hasDescendantProperty =
         new ReadOnlyBooleanWrapper(this, "hasDescendant", false);

   private ReadOnlyBooleanWrapper isNewProperty =
         new ReadOnlyBooleanWrapper(this, "isNew", newItem);
   
   
   // comment handler and property
   private BeanCommentHandler<ICroppingPlan> beanCommentHandler;
   private final ReadOnlyStringWrapper commentTextProperty =
         new ReadOnlyStringWrapper(this, "commentText", "");
   
   // CroppingActuals - not actually part of the CroppingPlan but handled here
   private ObservableList<CroppingActualBean> childrenCroppingActual = null;
   private PropertyChangeListener baseItemCroppingActualChanged;
   
   
   /**
    * Constructs an instance of this bean, as a new CroppingPlan that is yet to be saved
    */
   public CroppingPlanBean()
   {
      // Delegates with null, so the bean starts as a new, unsaved item in explicit save mode.
      this(null);
   }
   
   /**
    * Constructs an instance of the bean wrapping the given CroppingPlan, or
    * a new, unsaved, bean if the argument is null
    * 
    * @param aCroppingPlan - a CroppingPlan, or null for a new CroppingPlan
    */
   public CroppingPlanBean(final ICroppingPlan aCroppingPlan)
   {
      // listener for saveRequiredProperty - handles changes of explicit save state
      ChangeListener<Boolean> saveRequiredListener = (obs, oldState, newState) ->
      {
         if((newState) && (!explicitSave))
         {
            explicitSave = true;
            explicitBuilder = 
                  TrugServer.getTrugServer().getTrug().getCroppingPlanBuilder(baseItem);
         }
         if((!newState) && (explicitSave))
         {
            if(baseItem != null)
            {
               explicitSave = false;  
               explicitBuilder = null;
            }
         }
      };
      // This listener must be attached before the set(true) below. That call is what puts a new
      // bean into explicit mode and creates its builder.
      saveRequiredProperty.addListener(saveRequiredListener);
      if(aCroppingPlan == null)
      {
         newItem = true;
         // Setting this before setDefaults() matters. setDefaults() later sets saveRequired to
         // false, but the listener ignores that while baseItem is null, so explicitSave stays
         // true. The default year set there then goes to the builder rather than to the database.
         saveRequiredProperty.set(true);
         LOGGER.debug("constructor: initial value null: before addListeners");
         addListeners();
         declareBaseListeners();
         LOGGER.debug("constructor: initial value null: before setDefaults");
         setDefaults();
         LOGGER.debug("constructor: initial value null: after setDefaults: yearOfPlan: {}", yearOfPlanProperty().getValue());
      }
      else
      {
         baseItem = aCroppingPlan;
         // Values are loaded before the listeners are attached. Otherwise, loading the stored
         // values would fire the change handlers and save them straight back.
         setValues();
         addListeners();
         // The base listeners must be declared before they are added, or null listeners would be
         // registered.
         declareBaseListeners();
         addBaseListeners();
      }
      
   }
   
   /**
    * Loads all CroppingPlans, and wraps them in an ObservableList of CroppingPlanBeans.
    * 
    * @return a possibly empty ObservableList of CroppingPlanBeans
    * @throws GNDBException
    */
   public static ObservableList<CroppingPlanBean> fetchAll() throws GNDBException
   {
      LOGGER.traceEntry("fetchAll()");
      List<? extends ICroppingPlan> fullList = 
            TrugServer.getTrugServer().getTrug()
                  .getCroppingPlanLister().fetch();
      
      // Each stored plan gets its own bean, which registers listeners on its item. The list is
      // empty if there are no plans.
      List<CroppingPlanBean> beanList = fullList.stream()
         .map(CroppingPlanBean::new)
         .toList();
      
      LOGGER.traceExit();
      return FXCollections.observableArrayList(beanList);
   }
   /**
    * <p>Returns an {@code Optional} containing the base item wrapped by this bean.
    * If this bean was constructed with a null argument, this method returns
    * an empty Optional until the item has been saved.</p>
    * 
    * @return an Optional wrapping the base item, or an empty Optional if this bean still 
    * represents a new, unsaved, item
    */
   public Optional<ICroppingPlan> get()
   {
      return getValue();
   }
   
   /**
    * <p>Returns an {@code Optional} containing the base item wrapped by this bean.
    * If this bean was constructed with a null argument, this method returns
    * an empty Optional until the item has been saved.</p>
    * 
    * @return an Optional wrapping the base item, or an empty Optional if this bean still 
    * represents a new, unsaved, item
    */
   public Optional<ICroppingPlan> getValue()
   {
      return Optional.ofNullable(baseItem);
   }

   /**
    * Returns the unique value associated with this bean
    * 
    * @return an Integer
    */
   @Override
   public Integer getKey()
   {
      return itemKey;
   }


   /**
    * Returns the type of entry represented by this bean.
    * 
    * @return one of the {@link NotebookEntryType} constants
    */
   @Override
   public NotebookEntryType getType()
   {
      return NotebookEntryType.CROPPINGPLAN;
   }
   
   /**
    * Indicates whether some other NotebookEntryBean has the same value as 'this'.
    * 
    * @param bean - any instance of INotebookEntryBean, or null
    * @return true if {@code this} has the same values as the other bean, false
    * if not
    */
   @Override
   public boolean sameAs(INotebookBean bean)
   {
      if((bean == null) || (bean.getType() != NotebookEntryType.CROPPINGPLAN)) return false;
      // An unsaved bean never matches anything, not even itself, because there is no base item to
      // compare.
      if((((CroppingPlanBean) bean).baseItem == null) || (baseItem == null)) return false;
      return baseItem.sameAs(((CroppingPlanBean) bean).baseItem);
   }
   
   /**
    * Indicates whether this bean represents a new item that has yet to be created
    * 
    * @return true if still new, false if previously persisted
    */
   @Override
   public boolean isNew()
   {
      return isNewProperty().get();
   }
   
   /**
    * Returns a ReadOnlyBooleanProperty with a value of true if this bean represents a 
    * new item that has yet to be created, and false if persisted
    * 
    * @return a ReadOnlyBooleanProperty
    */
   @Override
   public ReadOnlyBooleanProperty isNewProperty()
   {
      // This is a lazy guard. The field is set at construction, so the guard only matters if it is
      // cleared later.
      if(isNewProperty == null)
      {
         // initialize it whatever the baseItem
         isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
      }
      return isNewProperty.getReadOnlyProperty();
   }
   
   /**
    * <p>Indicates whether the wrapped AbstractNotebookEntry can be deleted,
    * which it can't if it has descendants.</p>.
    * 
    * @return true, unless the wrapped NotebookEntry has descendants
    * @throws GNDBException if error occurs while checking for descendants
    */
   @Override
   public boolean canDelete() throws GNDBException
   {
      return canDeleteProperty().get();
   }
   
   /**
    * <p>Returns a ReadOnlyBooleanProperty property whose value is true unless
    * the wrapped AbstractNotebookEntry has descendants, in which case it 
    * holds a value of false.</p>
    * 
    * @return a ReadOnlyBooleanProperty
    * @throws GNDBException if error occurs while checking for descendants
    */
   @Override
   public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException
   {
      // The value is computed on the first call and cached. Later changes to the data do not
      // update it. With a null baseItem, the builder is asked about a new item.
      if(canDeleteProperty == null)
      {
         boolean canDel = 
               TrugServer.getTrugServer().getTrug().getCroppingPlanBuilder(baseItem).canDelete();
         canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDel);
      }
      return canDeleteProperty.getReadOnlyProperty();
   }
   
   /**
    * Indicates whether the wrapped AbstractNotebookEntry has an ancestor
    *
    * @return always false
    * @throws GNDBException 
    */
   @Override
   public boolean hasAncestor() throws GNDBException
   {
      return false;
   }
   
   /**
    * Returns a ReadOnlyBooleanProperty whose value is true if the AbstractNotebookEntry wrapped by
    * this bean has an Ancestor 
    * 
    * @return always false
    * @throws GNDBException 
    */
   @Override
   public ReadOnlyBooleanProperty hasAncestorProperty() throws GNDBException
   {
      return hasAncestorProperty.getReadOnlyProperty();
   }
   
   /**
    * Returns a StoryLineTree containing all this bean's ancestors.
    * 
    * @return always an empty {@code StoryLineTree}
    * @throws GNDBException if an error occurs
    */
   @Override
   public StoryLineTree<? extends INotebookBean> getAncestors() throws GNDBException
   {
      return StoryLineTree.emptyTree();
   }   
   
   /**
    * Indicates whether the wrapped AbstractNotebookEntry has a descendant
    *
    * @return always false
    * @throws GNDBException 
    */
   @Override
   public boolean hasDescendant() throws GNDBException
   {
      return false;
   }
   
   /**
    * Returns a ReadOnlyBooleanProperty whose value is true if the AbstractNotebookEntry wrapped by
    * this bean has a Descendant 
    * 
    * @return always false
    * @throws GNDBException 
    */
   @Override
   public ReadOnlyBooleanProperty hasDescendantProperty() throws GNDBException
   {
      return hasDescendantProperty.getReadOnlyProperty();
   }
   
   /**
    * Returns a StoryLineTree containing all this bean's descendants.
    * 
    * @return always an empty {@code StoryLineTree}
    * @throws GNDBException if an error occurs
    */
   @Override
   public StoryLineTree<? extends INotebookBean> getDescendants() throws GNDBException
   {
      return StoryLineTree.emptyTree();
   }
   
   /**
    * Returns the year in which the plan takes place.
    * 
    * @return a Year instance representing the year of the plan
    */
   public Year getYearOfPlan()
   {
      return yearOfPlanProperty.get();
   }
   
   /**
    * Sets the Year in which a plan takes place.
    * 
    * @param aYear - the Year to set
    */
   public void setYearOfPlan(final Year aYear)
   {
     yearOfPlanProperty.set(aYear);
   }
   
   /**
    * Returns the ObjectProperty wrapping the Year in which this instance's CroppingPlan 
    * takes place.  Clients must not change the value held by the property without
    * calling {@code setSaveRequired(true)}.
    * 
    * @return an ObjectProperty&lt;Year&gt;
    * @see CroppingPlanBean#setSaveRequired
    */
   public ObjectProperty<Year> yearOfPlanProperty()
   {
      return yearOfPlanProperty;
   }
   
   // an ObjectProperty listener for changes to yearOfPlan 
   private void onYearOfPlanChange(
         ObservableValue<? extends Year> observable, Year oldYear, Year newYear)
   {
      final EntryMessage message = LOGGER.traceEntry("onYearOfPlanChange(): old={}, new={}", oldYear, newYear);
      // A null year is ignored, so clearing the property never reaches the builder or the
      // database.
      if(newYear == null) 
      {
         LOGGER.debug("onYearOfPlanChange(): nval is null");
         return;
      }
      if(newYear.equals(oldYear))
      {
         LOGGER.debug("onYearOfPlanChange(): nval same as old");
         return;
      }
      // now we know newYear is not null, so
      if(explicitSave) 
      {
         LOGGER.debug("onYearOfPlanChange(): explicitSave");
         explicitBuilder.yearOfPlan(newYear);
      }
      else
      {
         LOGGER.debug("onYearOfPlanChange(): NOT explicitSave");
         ITrug trug = TrugServer.getTrugServer().getTrug();
         try
         {
            // Saving here needs an existing baseItem. Only a bean built from a stored plan is ever
            // out of explicit mode.
            baseItem = trug.getCroppingPlanBuilder(baseItem)
                           .yearOfPlan(newYear)
                           .save();

         }
         catch(GNDBException e)
         {
            throw new GNDBRuntimeException(e);
         }
      }
      LOGGER.traceExit(message);
   }
   
   /**
    * Returns the location with which this instance's CroppingPlan
    * is associated
    * 
    * @return a LocationBean instance
    */
   public LocationBean getLocation()
   {
      return parentLocationProperty.getValue();
   }
   
   /**
    * Sets the location with which this instance's CroppingPlan
    * is associated
    * 
    * @param aLocation - the LocationBean instance with which to associate the plan
    */
   public void setLocation(final LocationBean aLocation)
   {
      parentLocationProperty.setValue(aLocation);
   }
   
   /**
    * Sets the location with which this instance's CroppingPlan
    * is associated
    * 
    * @param aLocation - the ILocation instance with which to associate the plan
    */
   public void setLocation(final ILocation aLocation)
   {
      parentLocationProperty.setValue(new LocationBean(aLocation));
   }
   
   /**
    * Returns the ObjectProperty wrapping the LocationBean with which this instance's CroppingPlan 
    * is associated.  Clients must not change the value held by the property without
    * calling {@code setSaveRequired(true)}.
    * 
    * @return an ObjectProperty&lt;LocationBean&gt;
    * @see CroppingPlanBean#setSaveRequired
    */
   public ObjectProperty<LocationBean> locationProperty()
   {
      return parentLocationProperty;
   }
   
 // an ObjectProperty listener for changes to location
   private void onLocationIdChange(
         ObservableValue<? extends LocationBean> observable, LocationBean oldLocation, LocationBean newLocation)
   {
      final EntryMessage message = LOGGER.traceEntry("onLocationIdChange(): old={}, new={}", oldLocation, newLocation);
      if(newLocation == null) 
      {
         LOGGER.debug("onLocationIdChange(): nval is null");
         return;
      }
      // This compares through sameAs, not equality. A different LocationBean wrapping the same
      // stored location is treated as no change.
      if(newLocation.sameAs(oldLocation))
      {
         LOGGER.debug("onLocationIdChange(): nval is sameAs old");
         return;
      }
      // now we know newLocation is not null, so
      // if it's not new
      if(!newLocation.isNew())
      {
         
         if(explicitSave)
         {
            LOGGER.debug("onLocationIdChange(): explicitSave");
            explicitBuilder.location(newLocation.get().get());
         }
         else
         {
            LOGGER.debug("onLocationIdChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try
            {
               // As in onYearOfPlanChange, the saved result is assigned back to baseItem.
               baseItem = trug.getCroppingPlanBuilder(baseItem)
                  .location(newLocation.get().get())
                  .save();
            }
            catch(GNDBException e)
            {
               throw new GNDBRuntimeException(e);
            }
         }
      }
      LOGGER.traceExit(message);
   }
   
   /**
    * Returns the crop rotation group with which this instance's CroppingPlan
    * is associated
    * 
    * @return a CropRotationGroupBean
    */
   public CropRotationGroupBean getCropRotationGroup()
   {
      return parentCropRotationGroupProperty.getValue();
   }
   
   /**
    * Sets the crop rotation group with which this instance's CroppingPlan
    * is associated
    * 
    * @param aCropRotationGroup - the CropRotationGroupBean with which to associate the plan
    */
   public void setCropRotationGroup(final CropRotationGroupBean aCropRotationGroup)
   {
      parentCropRotationGroupProperty.setValue(aCropRotationGroup);
   }
   
   /**
    * Sets the crop rotation group with which this instance's CroppingPlan
    * is associated
    * 
    * @param aCropRotationGroup - the ICropRotationGroup instance to associate with this instance
    */
   public void setCropRotationGroup(final ICropRotationGroup aCropRotationGroup)
   {
      parentCropRotationGroupProperty.setValue(new CropRotationGroupBean(aCropRotationGroup));
   }
   
   /**
    * Returns the ObjectProperty wrapping the CropRotationGroup with which this instance's CroppingPlan
    * is associated.  Clients must not change the value held by the property without
    * calling {@code setSaveRequired(true)}.
    * 
    * @return an ObjectProperty&lt;CropRotationGroup&gt;
    * @see CroppingPlanBean#setSaveRequired
    */
   public ObjectProperty<CropRotationGroupBean> cropRotationGroupProperty()
   {
      return parentCropRotationGroupProperty;
   }
   
 // an ObjectProperty listener for changes to cropRotationGroup
   private void onCropRotationGroupIdChange(
         ObservableValue<? extends CropRotationGroupBean> observable, 
         CropRotationGroupBean oldGroup, CropRotationGroupBean newGroup)
   {
      final EntryMessage message = LOGGER.traceEntry(
            "onCropRotationGroupIdChange(): old={}, new={}", oldGroup, newGroup);
      if(newGroup == null) 
      {
         LOGGER.debug("onCropRotationGroupIdChange(): nval is null");
         return;
      }
      // Two beans wrapping the same stored group count as unchanged.
      if(newGroup.sameAs(oldGroup))
      {
         LOGGER.debug("onCropRotationGroupIdChange(): nval is sameAs old");
         return;
      }
      // now we know newGroup is not null, so
      // if it's not new
      if(!newGroup.isNew())
      {
         if(explicitSave)
         {
            LOGGER.debug("onCropRotationGroupIdChange(): explicitSave");
            explicitBuilder.cropRotationGroup(newGroup.get().get());
         }
         else
         {
            LOGGER.debug("onCropRotationGroupIdChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try
            {
               baseItem = trug.getCroppingPlanBuilder(baseItem)
                  .cropRotationGroup(newGroup.get().get())
                  .save();
            }
            catch(GNDBException e)
            {
               throw new GNDBRuntimeException(e);
            }
         }
      }
      LOGGER.traceExit(message);
   }

   
   /**
    * <p>Finds out if the data represented by the CroppingPlanBuilder upon which
    * this instance's CroppingPlan is based duplicates any existing CroppingPlan.</p>
    * 
    * @return true if a duplicate plan already exists, false if not
    * 
    * @throws GNDBRuntimeException wrapping an GNDBException, if an error occurs
    * while making the check
    */
   public boolean checkForDuplicatePlan()
   {
      boolean result;
      // In explicit mode the check uses the pending, unsaved values in the builder. Otherwise it
      // uses a fresh builder over the stored item.
      if(explicitSave)
      {
         LOGGER.debug("checkForDuplicateplan(): explicitSave");
         try
         {
            result = explicitBuilder.isPlanDuplicate();
         }
         catch(GNDBException e)
         {
            throw new GNDBRuntimeException(e);
         }
      }
      else
      {
         LOGGER.debug("checkForDuplicatePlan(): NOT explicitSave");
         ITrug trug = TrugServer.getTrugServer().getTrug();
         try
         {
            result = trug.getCroppingPlanBuilder(baseItem)
               .isPlanDuplicate();
         }
         catch(GNDBException e)
         {
            throw new GNDBRuntimeException(e);
         }   
      }
      return result;
   }
   
   /**
    * Returns the time and date on which the entry for this plan was last updated.
    * 
    * @return a LocalDateTime instance
    */
   public LocalDateTime getLastUpdated()
   {
      return lastUpdatedProperty.get();
   }
   
   /**
    * Returns a ReadOnlyObjectProperty wrapping the LocalDateTime value holding
    * the time and date on which the entry for this plan was last updated.
    * 
    * @return an ReadOnlyObjectProperty&lt;LocalDateTime&gt;
    */
   public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty()
   {
      return lastUpdatedProperty.getReadOnlyProperty();
   }

   /**
    * Returns the time and date on which the entry for this plan was created.
    * 
    * @return a LocalDateTime instance
    */
   public LocalDateTime getCreated()
   {
      return createdProperty.get();
   }
   
   /**
    * Returns a ReadOnlyObjectProperty wrapping the LocalDateTime value holding
    * the time and date on which the entry for this plan was created.
    * 
    * @return an ReadOnlyObjectProperty&lt;LocalDateTime&gt;
    */
   public ReadOnlyObjectProperty<LocalDateTime> createdProperty()
   {
      return createdProperty.getReadOnlyProperty();
   }

   /**
    * Returns the ObservableList of all CroppingActualBeans whose parent
    * is the CroppingPlan wrapped by this instance, or 
    * an empty List if no such CroppingActuals exist.
    * 
    * @return an observable List of CroppingActualBeans
    * @throws GNDBException 
    */
   public ObservableList<CroppingActualBean> getCroppingActual() throws GNDBException
   {
      final EntryMessage message = LOGGER.traceEntry("getCroppingActual()");
      // A new list is created on every call. Only the most recently returned list receives later
      // add and remove events from baseItemCroppingActualChanged.
      childrenCroppingActual = FXCollections.observableArrayList();
      // a new item can't have any CroppingActuals yet
      if(!newItem)
      {
         List<? extends ICroppingActual> tempList = 
               TrugServer.getTrugServer().getTrug().getCroppingActualLister()
                  .croppingPlan(baseItem).fetch();
         for(ICroppingActual actual : tempList)
         {
            childrenCroppingActual.add(new CroppingActualBean(actual));
         }
      }
      LOGGER.traceExit(message);
      return childrenCroppingActual;
   }
   
   /**
    * Returns a copy of the ObservableList of all CommentBeans associated with this instance,
    * or an empty ObservableList if there are no CommentBeans, with the list sorted "latest first".
    * 
    * @return an ObservableList&lt;CommentBean&gt;
    * @see BeanCommentHandler#getComments()
    */
   @Override
   public ObservableList<CommentBean> getComments()
   {
      final EntryMessage message = LOGGER.traceEntry("getComments()");
      return LOGGER.traceExit(message, beanCommentHandler.getComments());      
   }
   
   /**
    * Returns a read-only property holding the current text of all the 
    * natural-language comments associated with this instance, or an empty string
    * if there are none.
    * 
    * @return a ReadOnlyStringProperty
    * @see BeanCommentHandler#commentTextProperty()
    */
   @Override
   public ReadOnlyStringProperty commentTextProperty()
   {
      // The value is copied from the handler on every call. Listeners see updates only when this
      // method is called again.
      commentTextProperty.setValue(beanCommentHandler.commentTextProperty().get());
      return commentTextProperty;
   }   
   
   /**
    * Adds a CommentBean to this bean with the given text and the current date.
    * 
    * @param aComment - a non-null, non-empty, non-blank String
    * @throws GNDBException if an error occurred while saving the comment
    * @see BeanCommentHandler#addComment(String)
    */
   @Override
   public void addComment(String aComment) throws GNDBException
   {
      EntryMessage message = LOGGER.traceEntry("addComment({})", aComment);
      // Null or blank text is silently ignored and nothing is saved.
      if((aComment == null) || (aComment.isBlank())) return;
      // The handler is updated first. In explicit mode the comment stays pending there until
      // saveComments() hands it to the builder.
      beanCommentHandler.addComment(aComment);
      if(explicitSave)
      {
         LOGGER.debug("addComment(): explicitSave");
      }
      else
      {
         LOGGER.debug("addComment(): NOT explicitSave");
         // In implicit mode the comment is saved at once. setValues() then rebuilds the comment
         // handler from the saved item.
         baseItem = TrugServer.getTrugServer().getTrug().getCroppingPlanBuilder(baseItem)
               .addComment(aComment)
               .save();
         setValues();
      }   
      LOGGER.traceExit(message);
   }
   
   /**
    * Adds the CommentBean parameter to this instance's list of CommentBeans.
    * 
    * @param aCmt - a CommentBean with a natural-language comment and a date
    * @throws GNDBException if an error occurred while saving the comment
    * @see BeanCommentHandler#addComment(CommentBean)
    */
   @Override
   public void addComment(CommentBean aCmt) throws GNDBException
   {
      EntryMessage message = 
            LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}",
                  aCmt, (aCmt == null ? "null" : aCmt.getComment()));
      if(aCmt == null) return;
      // Comments belonging to another kind of entry are ignored.
      if(aCmt.getParentType() != this.getType()) return;
      if((aCmt.getComment() == null) || (aCmt.getComment().isBlank())) return;
      beanCommentHandler.addComment(aCmt);
      if(explicitSave)
      {
         LOGGER.debug("addComment(): explicitSave");
      }
      else
      {
         LOGGER.debug("addComment(): NOT explicitSave");
         baseItem = TrugServer.getTrugServer().getTrug()
               .getCroppingPlanBuilder(baseItem)
                  .addComment(aCmt.getComment())
                  .save();
         setValues();
      }
      LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
      LOGGER.traceExit(message);
   }
   
   /**
    * Replaces the text of the given comment with the given text,
    * or adds a new comment with the given text if the given Comment is null.
    * 
    * @param aComment - the CommentBean whose comment is to be changed,
    * or null to add a new comment 
    * @param newText - the new natural-language text of the CommentBean
    * @throws GNDBException if some other error occurred
    * @see BeanCommentHandler#changeCommentText(CommentBean, String)
    */
   @Override
   public void changeCommentText(CommentBean aComment, String newText) throws GNDBException
   {
      EntryMessage message = LOGGER.traceEntry("changeCommentText(): comment={}, text={}",
            aComment, newText);
      if((newText == null) || (newText.isBlank())) return;
      // A null comment means "add a new one" with the given text.
      if(aComment == null)
      {
         addComment(newText);
         return;
      }
      if(aComment.getParentType() != this.getType()) return;
      beanCommentHandler.changeCommentText(aComment, newText);
      if(explicitSave)
      {
         LOGGER.debug("changeCommentText(): explicitSave");
      }
      else
      {
         LOGGER.debug("changeCommentText(): NOT explicitSave");
         baseItem = TrugServer.getTrugServer().getTrug()
               .getCroppingPlanBuilder(baseItem)
                .changeComment(aComment.get().get(), newText)
                .save();
         setValues();
      }
      LOGGER.traceExit(message);
   }
   
   /**
    * Replaces the date of the given comment with the given date.
    * 
    * @param aComment - the CommentBean whose comment is to be changed
    * @param newDate - the new date of the CommentBean
    * @throws GNDBException if some other error occurred
    * @see BeanCommentHandler#changeCommentDate(CommentBean, LocalDate)
    */
   @Override
   public void changeCommentDate(CommentBean aComment, LocalDate newDate) throws GNDBException
   {
      EntryMessage message = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", aComment, newDate);
      if(newDate == null) return;
      if(aComment == null) return;
      if(aComment.getParentType() != this.getType()) return;
      beanCommentHandler.changeCommentDate(aComment, newDate);
      if(explicitSave)
      {
         LOGGER.debug("changeCommentDate(): explicitSave");
      }
      else
      {
         LOGGER.debug("changeCommentDate(): NOT explicitSave");
         baseItem = TrugServer.getTrugServer().getTrug()
               .getCroppingPlanBuilder(baseItem)
                  .changeComment(aComment.get().get(), newDate)
                  .save();
         setValues();
      }
      LOGGER.traceExit(message);
   }
   
   /**
    * Removes the given CommentBean from this object's list of CommentBeans,
    * though it will still exist as a DB record until the next update
    * 
    * @param aComment - the CommentBean to remove
    * @throws GNDBException 
    * @see BeanCommentHandler#deleteComment(CommentBean)
    */
   @Override
   public void deleteComment(CommentBean aComment) throws GNDBException
   {
      EntryMessage message = LOGGER.traceEntry("deleteComment(): comment={}", aComment);
      if(aComment == null) return;
      if(aComment.getParentType() != this.getType()) return;
      beanCommentHandler.deleteComment(aComment);
      if(explicitSave)
      {
         LOGGER.debug("deleteComment(): explicitSave");
      }
      else
      {
         LOGGER.debug("deleteComment(): NOT explicitSave");
         baseItem = TrugServer.getTrugServer().getTrug()
               .getCroppingPlanBuilder(baseItem)
                  .deleteComment(aComment.get().get())
                  .save();
         setValues();
      }   
      LOGGER.traceExit(message);
   }

   /**
    * Indicates whether any of the BeanProperties contains changed data.
    * 
    * @return true if one or more of the BeanProperties contain a value
    * newer than the last save, or false if all Properties
    * have the last saved value.
    */
   public boolean isSaveRequired()
   {
      return explicitSave;
   }
   
   /**
    * <p>Explicitly indicates that some change of a property that isn't handled
    * automatically by this class has occurred.
    * 
    * @param value - {@code true} if a Property has been changed, else {@code false}
    */
   public void setSaveRequired(boolean value)
   {
      saveRequiredProperty.set(value);
   }
   
   /**
    * Returns a bindable wrapper for the {@code boolean} indicating
    * if one or more of the BeanProperties has been changed since
    * the last save.
    * 
    * @return a BooleanProperty
    */
   public BooleanProperty saveRequiredProperty()
   {
      return saveRequiredProperty;
   }
   
   /**
    * Indicates whether this bean has had any property changed since it was
    * first constructed or since it was last saved.
    * 
    * @return true if any Property has changed, false if all are unchanged
    */
   @Override
   public boolean needSave()
   {
      // Outside explicit mode every change has already been written, so there is never anything to
      // save.
      if(!explicitSave) return false;
      return explicitBuilder.needSave() || beanCommentHandler.needSave();
   }
   
   /**
    * Indicates whether this bean contains sufficient non-null values to perform a save.
    * 
    * @return true if a save is possible, false if not
    */
   public boolean canSave()
   {
      LOGGER.debug("canSave(): parentLocationProperty: {}, parentCropRotationGroupProperty: {}", parentLocationProperty.get(), parentCropRotationGroupProperty.get());
      if(!explicitSave)
      {
         // In implicit mode the bean only needs both parents present. In explicit mode the builder
         // decides.
         return parentLocationProperty.get() != null && parentCropRotationGroupProperty.get() != null;
      }
      return explicitBuilder.canSave();
   }
   
   /**
    * Performs a save if there are unsaved changes in Properties.
    * 
    * @throws IllegalStateException if a save is attempted before non-null values
    * have been supplied for location and crop rotation group
    */
   @Override
   public void save() throws GNDBException
   {
      final EntryMessage message = LOGGER.traceEntry("save()");
      if(!explicitSave) return;
      // Pending comments are pushed into the builder before the needSave check. That way a
      // comment-only edit still counts as a change and gets saved.
      saveComments();
      if(!explicitBuilder.needSave()) return;
      // Location and crop rotation group must be set before a save. Otherwise this throws rather
      // than saving partial data.
      if(!explicitBuilder.canSave()) 
         throw new IllegalStateException("CroppingPlanBean: cannot save at this time - mandatory values not set");
      baseItem = explicitBuilder.save();
      if(newItem) addBaseListeners();
      LOGGER.debug("save(): after explicitBuilder.save(): comments: {}", () -> baseItem.getComments());
      // reset values in bean 
      setValues();
      // Once baseItem is set, this leaves explicit mode. Later edits are then saved immediately
      // until setSaveRequired(true) is called again.
      saveRequiredProperty.set(false);
      // If saveRequired was already false (for a new bean, setDefaults() clears it after the
      // constructor sets it), the line above fired no change, so explicit mode is left here.
      if(explicitSave)
      {
         explicitSave = false;
         explicitBuilder = null;
      }
      LOGGER.traceExit(message);
   }
   
   // process each CommentBean according to its state and the isNew status of this bean
   private void saveComments()
   {
      LOGGER.traceEntry("saveComments()");
      // The four callbacks cover comments that were added, had their text changed, had their date
      // changed, or were deleted. Each existing comment must wrap a stored IComment.
      beanCommentHandler.saveComments(
            (bean) -> {explicitBuilder.addComment(bean.getComment());}, 
            (bean) -> {explicitBuilder.changeComment(bean.get().get(), bean.getComment());}, 
            (bean) -> {explicitBuilder.changeComment(bean.get().get(), bean.getDate());}, 
            (bean) -> {explicitBuilder.deleteComment(bean.get().get());});
   }
   
   /**
    * <p>Deletes the corresponding item of data.</p>
    * 
    * @throws GNDBException if an error occurs while deleting
    */
   @Override
   public void delete() throws GNDBException
   {
      LOGGER.traceEntry("delete()");
      // A new item has nothing stored, so deleting is a no-op.
      if(newItem) return;
      if(explicitSave)
      {
         explicitBuilder.delete();
         // This drops the builder and leaves explicit mode. baseItem is non-null here because the
         // item is not new.
         saveRequiredProperty.set(false);
      }
      else // implicit save
      {
         TrugServer.getTrugServer().getTrug().getCroppingPlanBuilder(baseItem).delete();
      }
   }
   
   /** 
    * Cancels unsaved changes.
    */
   public void cancelEdit()
   {
      if(!explicitSave) return;
      // A new item has no stored values to revert to, so its edits are kept.
      if(newItem) return; // nothing to cancel
      // Explicit mode is cleared before reloading, and the listeners are off during the reload,
      // so the old values are not written back.
      saveRequiredProperty.set(false);
      removeListeners();
      setValues();               // reset values of all properties
      addListeners();
   }
   
   /**
    * Sets the property values to arbitrary defaults
    */
   private void setDefaults()
   {
      // For a new bean this has no effect on explicitSave, because the listener ignores turning it
      // off while baseItem is null.
      saveRequiredProperty.setValue(false);
      // The default plan year is the current year.
      yearOfPlanProperty.setValue(Year.now());  
      lastUpdatedProperty.setValue(LocalDateTime.now());
      createdProperty.setValue(LocalDateTime.now());
      isNewProperty.set(true);
      // The handler is built with the current baseItem, which is null for a new bean or a deleted
      // item, so it starts with no comments.
      beanCommentHandler = new BeanCommentHandler<ICroppingPlan>(this, baseItem);
      commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
   }
   
   /**
    * Sets the property values to the corresponding baseItem values
    */
   private void setValues()
   {
      // Clearing this first makes the listener drop explicit mode and its builder, because
      // baseItem is non-null here. Any pending builder edits are discarded.
      saveRequiredProperty.setValue(false);
      yearOfPlanProperty.setValue(baseItem.getYearOfPlan());
      // A new wrapper is created even if the location is unchanged. The change listener's sameAs
      // check keeps that from triggering a save.
      parentLocationProperty.setValue(new LocationBean(baseItem.getLocation()));
      parentCropRotationGroupProperty.setValue(
            new CropRotationGroupBean(baseItem.getCropRotationGroup()));
      lastUpdatedProperty.setValue(baseItem.getLastUpdated());
      createdProperty.setValue(baseItem.getCreated());
      
      itemKey = baseItem.getKey();
      
      // After loading from a stored item the bean is never new again.
      newItem = false;
      isNewProperty.set(false);
      // handle the comments
      LOGGER.debug("setvalues(): about to change BeanCommentHandler");
      // A fresh handler replaces the old one, so any comment edits still pending in it are
      // discarded.
      beanCommentHandler = new BeanCommentHandler<ICroppingPlan>(this, baseItem);
      commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
   }
   
   /**
    * Adds this instance's ChangeListeners for its Properties
    */
   private void addListeners()
   {
      yearOfPlanProperty.addListener(yearOfPlanListener);
      parentLocationProperty.addListener(locationIdListener);
      parentCropRotationGroupProperty.addListener(cropRotationGroupIdListener);
   }
   
   /**
    * Removes this instance's ChangeListeners for its Properties
    */
   private void removeListeners()
   {
      yearOfPlanProperty.removeListener(yearOfPlanListener);
      parentLocationProperty.removeListener(locationIdListener);
      parentCropRotationGroupProperty.removeListener(cropRotationGroupIdListener);
   }

   /**
    * Instantiates the PropertyChangeListeners for the baseItem, for the
    * 'deleted' and 'replaced' events and for changes to its CroppingActuals.
    */
   private void declareBaseListeners()
   {
      // declare the property change listeners
      baseItemDeleted = (evt) -> 
      {
         // Listeners are detached before defaults are applied. Otherwise the default year would
         // try to save against an item that no longer exists.
         removeListeners();
         removeBaseListeners();
         // With baseItem null, the bean behaves like a new item for comments and duplicate checks.
         baseItem = null;
         setDefaults();
      };

      baseItemReplaced = (evt) -> 
      {
         // A null replacement is ignored, and the bean keeps the old item and its listeners.
         if(evt.getNewValue() != null)
         {
            // Listeners are moved from the old instance to the replacement, so events from the new
            // instance are still seen.
            removeBaseListeners();
            baseItem = (ICroppingPlan) evt.getNewValue();
            // The replacement's values are loaded, which also resets any pending explicit edits.
            removeListeners();
            setValues();
            addListeners();
            addBaseListeners();
         }
      };
      
      baseItemCroppingActualChanged = (evt) ->
      {
         // No list has been requested yet, so there is nothing to keep in step.
         if(childrenCroppingActual == null) return;
         // A new value means an actual was added. Otherwise a non-null old value means one was
         // removed.
         if(evt.getNewValue() != null) 
         {
            if(!(evt.getNewValue() instanceof ICroppingActual)) 
               throw new IllegalArgumentException("baseItemCroppingActualChanged: newVal wrong type");
            childrenCroppingActual.add(new CroppingActualBean((ICroppingActual) evt.getNewValue()));
         }
         else if(evt.getOldValue() != null)
         {
            if(!(evt.getOldValue() instanceof ICroppingActual))
               throw new IllegalArgumentException("baseItemCroppingActualChanged: oldVal wrong type");
            childrenCroppingActual.removeIf(
                  (bean) ->
                  {
                     // Beans with no wrapped item are removed too, along with the bean whose key
                     // matches the removed actual.
                     return bean.getValue().isEmpty() || 
                           bean.getValue().get().getKey()
                              .equals(((ICroppingActual)evt.getOldValue()).getKey()); 
                  });
         }
      };

      
   }
   
   /**
    * Adds the property change listeners to the baseItem
    */
   private void addBaseListeners()
   {
      // A new or deleted bean has no item to listen to.
      if(baseItem == null) return;
      baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
      baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
      // This property name must match the one the base item fires for changes to its actuals.
      baseItem.addPropertyChangeListener("CroppingActual", baseItemCroppingActualChanged);
   }
   
   /**
    * Removes the property change listeners from the baseItem
    */
   private void removeBaseListeners()
   {
      if(baseItem == null) return;
      baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
      baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
      baseItem.removePropertyChangeListener("CroppingActual", baseItemCroppingActualChanged);
   }

   /**
    * Returns a String representation of this object.
    */
   @Override
   public String toString()
   {
     return "CroppingPlanBean wrapping " + baseItem;
   }


}
