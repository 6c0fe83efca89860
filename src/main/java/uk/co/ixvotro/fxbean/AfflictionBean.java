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
import uk.co.ixvotro.spi.IAffliction;
import uk.co.ixvotro.spi.IAfflictionBuilder;
import uk.co.ixvotro.spi.IAfflictionClass;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * wraps around an IAffliction as a JavaFX bean.
 * Edits to the bean's properties are either written straight through to the IAffliction or, when a save is
 * required (e.g. for a new affliction), staged in a builder until save() is called.
 */
public final class AfflictionBean implements INotebookBean {

   private static final Logger LOGGER = LogManager.getLogger();

   // the wrapped IAffliction, null for a new bean
   private IAffliction baseItem = null;
   private Integer itemKey = 0;  // 0 until the bean wraps a saved IAffliction
   // true while the bean does not wrap a saved IAffliction
   private boolean newItem = false;

   // defines whether or not the bean is maintaining a separate builder
   private boolean explicitSave = false;
   private final SimpleBooleanProperty saveRequiredProperty = new SimpleBooleanProperty(this, "saveRequired", explicitSave);
   private IAfflictionBuilder explicitBuilder = null;

   // base listeners (detect changes in base item)
   // these are the listeners for the base item for this bean, i.e. the IAffliction that this bean is wrapping
   // if this item is null, this bean is new (and so no backing IAffliction has been declared yet), so the listeners cannot be declared
   // if this item is set to a value then the listeners are registered
   private PropertyChangeListener baseItemDeleted;
   private PropertyChangeListener baseItemReplaced;

   // AfflictionClass property
   // the parent AfflictionClass as a bean
   private final SimpleObjectProperty<AfflictionClassBean> parentAfflictionClassProperty= new SimpleObjectProperty<>(this, "afflictionClass", null);
   private final ChangeListener<AfflictionClassBean> afflictionClassIdListener =
      (value, oldValue, newValue) ->
            onAfflictionClassIdChange(value, oldValue, newValue);
   private final ReadOnlyBooleanWrapper hasParentAfflictionClassProperty = new ReadOnlyBooleanWrapper(this, "hasAfflictionClass", false);

   // the affliction's name
   private final SimpleStringProperty nameProperty = new SimpleStringProperty(this, "name", "");
   // this bean's listener for nameProperty, that passes all changes on to the IAffliction (wrapped by this bean)
   private final ChangeListener<String> nameListener =
      (value, oldValue, newValue) -> onNameChange(value, oldValue, newValue);
   // indicates whether or not the last checked name is already in use
   private final ReadOnlyBooleanWrapper duplicateNameProperty = new ReadOnlyBooleanWrapper(this, "duplicateName", false);

   // the affliction's description
   private final SimpleStringProperty descriptionProperty = new SimpleStringProperty(this, "description", "");
   // this bean's listener for descriptionProperty, that passes all changes on to the IAffliction (wrapped by this bean)
   private final ChangeListener<String> descriptionListener =
      (value, oldValue, newValue) -> onDescriptionChange(value, oldValue, newValue);

   // same as lastUpdated property
   private final ReadOnlyObjectWrapper<LocalDateTime> lastUpdatedProperty =
      new ReadOnlyObjectWrapper<>(this, "lastUpdated", LocalDateTime.now());

   // same as created property
   private final ReadOnlyObjectWrapper<LocalDateTime> createdProperty =
      new ReadOnlyObjectWrapper<>(this, "created", LocalDateTime.now());

   // can this affliction be deleted? i.e. does it have any current descendants?
   private ReadOnlyBooleanWrapper canDeleteProperty = null;

   // an Affliction has no ancestors or descendants, so these are always false
   private final ReadOnlyBooleanWrapper hasAncestorProperty = new ReadOnlyBooleanWrapper(this, "hasAncestor", false);
   private final ReadOnlyBooleanWrapper hasDescendantProperty = new ReadOnlyBooleanWrapper(this, "hasDescendant", false);

   // true while this bean does not wrap a saved IAffliction
   private ReadOnlyBooleanWrapper isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);

   // child AfflictionEvents, loaded on first access
   private ObservableList<AfflictionEventBean> childrenAfflictionEvent = null;
   private PropertyChangeListener baseItemAfflictionEventChanged;

   // Husbandry entries for this Affliction, loaded on first access
   private ObservableList<HusbandryBean> childrenHusbandry = null;
   private PropertyChangeListener baseItemHusbandryChanged;

   // support functions for handling comments for this Affliction
   private BeanCommentHandler<IAffliction> beanCommentHandler;
   // property to update the UI when a user changes the comment text in the comment combo box
   private final ReadOnlyStringWrapper commentTextProperty = new ReadOnlyStringWrapper(this, "commentText", "");

   // constructors
   // new, default Affliction to be created
   public AfflictionBean() {
      this(null);
   }

   // existing Affliction to be bound, or (null) a newly created IAffliction to be managed for explicit save by this bean
   public AfflictionBean(final IAffliction baseItem) {

      // A turn-off request is ignored while baseItem is null, so a new, unsaved bean always keeps
      // its builder; only a bean wrapping a saved IAffliction drops its builder and returns to
      // direct writes.
      ChangeListener<Boolean> listener = (value, oldValue, newValue) -> {
         if ((newValue) && (!explicitSave)) {
            explicitSave = true;
            // The builder is made from the current baseItem, so a builder made for a new bean
            // starts from null and one made for an existing bean starts from that item's saved
            // state.
            explicitBuilder = TrugServer.getTrugServer().getTrug().getAfflictionBuilder(this.baseItem);
         }
         if ((!newValue) && (explicitSave)) {
            if (this.baseItem != null) {  // turned off explicit save of existing bean - delete builder
               explicitSave = false;
               explicitBuilder = null;
            }
         }
      };
      saveRequiredProperty.addListener(listener);

      // Constructor order matters: the saveRequired listener is attached before anything else, so
      // that setting saveRequired to true for a new bean creates the explicit builder (with a null
      // base item) before any property edits arrive.
      if (baseItem == null) {  // NULL will create a new default affliction
         newItem = true;
         addListeners();
         // setDefaults() sets saveRequired to false, which leaves explicitSave unchanged because
         // baseItem is still null here; the set(true) that follows then creates the builder.
         setDefaults();
         saveRequiredProperty.set(true);
      } else {
         this.baseItem = baseItem;
         this.itemKey = this.baseItem.getKey();
         newItem = false;
         // Values are loaded before addListeners() so that filling the properties from the
         // IAffliction does not trigger the listeners and write the same values straight back.
         setValues();
         addListeners();
         // register for changes to the underlying IAffliction
         declareBaseListeners();
         addBaseListeners();
      }
   }

   // fetch all Afflictions from the database as JavaFX beans
   public static ObservableList<AfflictionBean> fetchAll() throws GNDBException {
      LOGGER.traceEntry("fetchAll()");
      List<IAffliction> baseList = TrugServer.getTrugServer().getTrug().getAfflictionLister().fetch();
      List<AfflictionBean> beanList = baseList.stream().collect(ArrayList::new,
            (result, item) -> result.add(new AfflictionBean(item)), ArrayList::addAll);
      LOGGER.traceExit();
      return FXCollections.observableArrayList(beanList);
   }

   // return the wrapped IAffliction, if there is one
   public Optional<IAffliction> get() {
      return getValue();
   }

   public Optional<IAffliction> getValue() {
      return Optional.ofNullable(baseItem);
   }

   // return the bean type
   @Override
   public NotebookEntryType getType() {
      return NotebookEntryType.AFFLICTION;
   }

   // return underlying IAffliction key
   @Override
   public Integer getKey() {
      return itemKey;
   }

   // is this the same bean as the comparison bean? i.e. wrap IAfflictions that compare as same using sameAs()
   // note that both beans must be wrapping an IAffliction if true - this prevents an unsaved and saved version from being the same
   @Override
   public boolean sameAs(final INotebookBean bean) {
      if (bean == null) {
         return false;
      }
      // The type is checked before the cast, so a non-Affliction bean passed here returns false.
      if ((bean.getType() != NotebookEntryType.AFFLICTION) || (((AfflictionBean) bean).baseItem == null)) {
         return false;
      }
      if (baseItem == null) {
         return false;
      }
      return baseItem.sameAs(((AfflictionBean) bean).baseItem);
   }

   // is this a bean wrapping a new, uncommitted IAffliction?
   @Override
   public boolean isNew() {
      return isNewProperty().get();
   }

   // JavaFX boolean property - is this a bean wrapping a new, uncommitted IAffliction?
   @Override
   public ReadOnlyBooleanProperty isNewProperty() {
      if (isNewProperty == null) {
         isNewProperty = new ReadOnlyBooleanWrapper(this, "isNew", newItem);
      }
      return isNewProperty.getReadOnlyProperty();
   }

   // can this entry be deleted?
   @Override
   public boolean canDelete() throws GNDBException {
      return canDeleteProperty().get();
   }

   // JavaFX boolean property - can this entry be deleted? evaluated on first access
   @Override
   public ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException {
      if (canDeleteProperty == null) {
         // This is evaluated once and cached, so later changes to children are not reflected; a
         // new bean passes a null base item to the builder.
         boolean canDelete = TrugServer.getTrugServer().getTrug().getAfflictionBuilder(baseItem).canDelete();
         canDeleteProperty = new ReadOnlyBooleanWrapper(this, "canDelete", canDelete);
      }
      return canDeleteProperty.getReadOnlyProperty();
   }

   // does this bean have any ancestors? an Affliction has none - return false
   @Override
   public boolean hasAncestor() throws GNDBException {
      return false;
   }

   // bean has no ancestors
   @Override
   public ReadOnlyBooleanProperty hasAncestorProperty() throws GNDBException {
      return hasAncestorProperty.getReadOnlyProperty();
   }

   // Affliction is the root, so return an empty tree
   @Override
   public StoryLineTree<? extends INotebookBean> getAncestors() throws GNDBException {
      return StoryLineTree.emptyTree();
   }

   // does this bean have any descendants? return false, as there aren't any
   @Override
   public boolean hasDescendant() throws GNDBException {
      return false;
   }

   // JavaFX boolean property - does this bean have any descendants? always false
   @Override
   public ReadOnlyBooleanProperty hasDescendantProperty() throws GNDBException {
      return hasDescendantProperty.getReadOnlyProperty();
   }

   // Affliction has no descendants, so return an empty tree
   @Override
   public StoryLineTree<? extends INotebookBean> getDescendants() throws GNDBException {
      return StoryLineTree.emptyTree();
   }

   // does this bean have a parent AfflictionClassBean? AfflictionClasses are optional for Afflictions, so this can be false or true
   public boolean hasAfflictionClass() {
      return hasAfflictionClassProperty().getValue();
   }

   // JavaFX boolean property - does this bean have a parent AfflictionClassBean?
   public ReadOnlyBooleanProperty hasAfflictionClassProperty() {
      return hasParentAfflictionClassProperty.getReadOnlyProperty();
   }

   // parent AfflictionClass for this Affliction
   // return the bean wrapping the parent IAfflictionClass
   public AfflictionClassBean getAfflictionClass() {
      return afflictionClassProperty().getValue();
   }

   // update this bean's AfflictionClass to be iac
   public void setAfflictionClass(final AfflictionClassBean iac) {
      this.afflictionClassProperty().setValue(iac);
   }

   public void setAfflictionClass(final IAfflictionClass iac) {
      this.afflictionClassProperty().setValue(new AfflictionClassBean(iac));
   }

   // JavaFX property to manage the changes to the Affliction's AfflictionClass
   public ObjectProperty<AfflictionClassBean> afflictionClassProperty() {
      return parentAfflictionClassProperty;
   }

   // when the AfflictionClass has been updated, ensure that the bean is updated
   private void onAfflictionClassIdChange(
         final ObservableValue<? extends AfflictionClassBean> value,
         final AfflictionClassBean oldValue,final AfflictionClassBean newValue) {
      EntryMessage message = LOGGER.traceEntry("onAfflictionClassIdChange(): old={}, new={}", oldValue, newValue);
      // called as either explicit or direct
      if (newValue != null) {
         // Setting the same class again is ignored, which avoids a needless save when setValues()
         // wraps the unchanged parent in a new bean.
         if (newValue.sameAs(oldValue)) {
            LOGGER.debug("onAfflictionClassIdChange(): nval is sameAs old");
            return;
         }
      }

      hasParentAfflictionClassProperty.set(newValue != null);
      // A new, unsaved AfflictionClassBean is not passed on, because get().get() needs a wrapped
      // IAfflictionClass; only the hasAfflictionClass flag is updated.
      if ((newValue != null) && (!newValue.isNew())) {
         if (explicitSave) {
            LOGGER.debug("onAfflictionClassIdChange(): explicitSave");
            explicitBuilder.afflictionClass(newValue.get().get());
         } else {
            LOGGER.debug("onAfflictionClassIdChange(): NOT explicitSave");
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
               // In direct mode the result of save() is stored in baseItem, as in the name and
               // description handlers.
               baseItem = trug.getAfflictionBuilder(baseItem).afflictionClass(newValue.get().get()).save();
            } catch (GNDBException e) {
               // Listener callbacks cannot throw checked exceptions, so database failures are
               // rethrown unchecked here and in the other handlers.
               throw new GNDBRuntimeException(e);
            }
         }
      } else if (newValue == null) {
         if (explicitSave) {
            explicitBuilder.afflictionClass(null);
         } else {
            LOGGER.debug("onAfflictionClassIdChange(): NOT explicitSave");
            // clear the parent AfflictionClass
            ITrug trug = TrugServer.getTrugServer().getTrug();
            try {
               baseItem = trug.getAfflictionBuilder(baseItem).afflictionClass(null).save();
            } catch (GNDBException e) {
               throw new GNDBRuntimeException(e);
            }
         }
      }
      LOGGER.traceExit(message);
   }

   // get the currently staged name
   public String getName() {
      return nameProperty.get();
   }

   // the listener either saves the new name immediately or stages it in the explicit builder
   public void setName(final String name) {
      nameProperty.set(name);
   }

   // JavaFX property for the currently staged name, keeps an up to date copy of the Affliction
   public StringProperty nameProperty() {
      return nameProperty;
   }

   // when the user changes the name of this AfflictionBean, ensure that the bean is updated
   private void onNameChange(final ObservableValue<? extends String> value, final String oldValue,final String newValue) {
      EntryMessage message = LOGGER.traceEntry("onNameChange(): old={}, new={}", oldValue, newValue);
      if (explicitSave) {
         LOGGER.debug("onNameChange(): explicitSave");
         try {
            explicitBuilder.name(newValue);
         } catch (GNDBException e) {
            throw new GNDBRuntimeException(e);
         }
      } else {
         LOGGER.debug("onNameChange(): NOT explicitSave");
         ITrug trug = TrugServer.getTrugServer().getTrug();
         try {
            // In direct mode every change, such as each keystroke bound to this property, is
            // written to the database at once, and baseItem is replaced by the saved result.
            baseItem = trug.getAfflictionBuilder(baseItem).name(newValue).save();
         } catch (GNDBException e) {
            throw new GNDBRuntimeException(e);
         }
      }
      LOGGER.traceExit(message);
   }

   // is the last checked name a duplicate, i.e. already present in the database?
   public ReadOnlyBooleanProperty duplicateNameProperty() {
      return duplicateNameProperty.getReadOnlyProperty();
   }

   // check whether name is already in use and update duplicateNameProperty
   public boolean checkForDuplicateName(String name) {
      boolean nameDuplicate;
      if (explicitSave) {
         LOGGER.debug("checkNameDuplicate(): explicitSave");
         try {
            nameDuplicate = explicitBuilder.isNameDuplicate(name);
         } catch (GNDBException e) {
            throw new GNDBRuntimeException(e);
         }
      } else {
         LOGGER.debug("checkNameDuplicate(): NOT explicitSave");
         ITrug trug = TrugServer.getTrugServer().getTrug();
         try {
            nameDuplicate = trug.getAfflictionBuilder(baseItem).isNameDuplicate(name);
         } catch (GNDBException e) {
            throw new GNDBRuntimeException(e);
         }
      }
      duplicateNameProperty.set(nameDuplicate);
      return nameDuplicate;
   }

   // get the staged description
   public String getDescription() {
      return descriptionProperty.get();
   }

   // update the description
   public void setDescription(final String description) {
      descriptionProperty.set(description);
   }

   // JavaFX property for the staged description, keeps an up to date copy of the Affliction
   public StringProperty descriptionProperty() {
      return descriptionProperty;
   }

   // when the description has been updated, ensure that the bean is updated
   private void onDescriptionChange(final ObservableValue<? extends String> value,final String oldValue, final String newValue) {
      EntryMessage message = LOGGER.traceEntry("onDescriptionChange(): old={}, new={}", oldValue, newValue);
      if (explicitSave) {
         LOGGER.debug("onDescriptionChange(): explicitSave");
         explicitBuilder.description(newValue);
      } else {
         LOGGER.debug("onDescriptionChange(): NOT explicitSave");
         ITrug trug = TrugServer.getTrugServer().getTrug();
         try {
            baseItem = trug.getAfflictionBuilder(baseItem).description(newValue).save();
         } catch (GNDBException e) {
            throw new GNDBRuntimeException(e);
         }
      }
      LOGGER.traceExit(message);
   }

   // get the last updated datestamp
   // this is not an editable field so can't be staged, hence does not have the option to save or not explicitly.
   public LocalDateTime getLastUpdated() {
      return lastUpdatedProperty.get();
   }

   // JavaFX property for the last updated, keeps an up to date copy of the Affliction
   // note - not explicitSave'd
   public ReadOnlyObjectProperty<LocalDateTime> lastUpdatedProperty() {
      return lastUpdatedProperty.getReadOnlyProperty();
   }

   // get the created datestamp
   // this is not an editable field so can't be staged, hence does not have the option to save or not explicitly
   public LocalDateTime getCreated() {
      return createdProperty.get();
   }

   // JavaFX property for the created DateTime, keeps an up to date copy of the date created of the Affliction
   // note - not explicitSave'd
   public ReadOnlyObjectProperty<LocalDateTime> createdProperty() {
      return createdProperty.getReadOnlyProperty();
   }

   // child AfflictionEvents
   // return collection of the affliction-events for this affliction, as JavaFX beans
   public ObservableList<AfflictionEventBean> getAfflictionEvent()
         throws GNDBException {
      EntryMessage message = LOGGER.traceEntry("getAfflictionEvent()");
      if (childrenAfflictionEvent == null) {
         childrenAfflictionEvent = FXCollections.observableArrayList();
         ITrug trug = TrugServer.getTrugServer().getTrug();
         List<IAfflictionEvent> biList = trug.getAfflictionEventLister().affliction(baseItem).fetch();
         for (IAfflictionEvent ie : biList) {
            childrenAfflictionEvent.add(new AfflictionEventBean(ie));
         }
      }
      LOGGER.traceExit(message);
      return childrenAfflictionEvent;
   }

   // descendant Husbandry entries
   // return collection of all husbandries for this affliction as JavaFX beans
   public ObservableList<HusbandryBean> getHusbandry()
         throws GNDBException {
      EntryMessage message = LOGGER.traceEntry("getHusbandry()");
      if (childrenHusbandry == null) {
         childrenHusbandry = FXCollections.observableArrayList();
         ITrug trug = TrugServer.getTrugServer().getTrug();
         List<IHusbandry> biList = trug.getHusbandryLister().affliction(baseItem).fetch();
         for (IHusbandry ih : biList) {
            childrenHusbandry.add(new HusbandryBean(ih));
         }
      }
      LOGGER.traceExit(message);
      return childrenHusbandry;
   }

   // collection of all comments linked to this bean
   @Override
   public ObservableList<CommentBean> getComments() {
      EntryMessage message = LOGGER.traceEntry("getComments()");
      return LOGGER.traceExit(message, beanCommentHandler.getComments());
   }

   // JavaFX property to show the comment text in the UI combo box
   @Override
   public ReadOnlyStringProperty commentTextProperty() {
      commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
      return commentTextProperty;
   }

   // add a comment with the given text
   @Override
   public void addComment(String s) throws GNDBException {
      EntryMessage message = LOGGER.traceEntry("addComment({})", s);
      if ((s == null) || s.isBlank()) {
         return;
      }
      // The handler records the comment first; in explicit mode it stays staged until save()
      // passes it to the builder through saveComments().
      beanCommentHandler.addComment(s);
      if (explicitSave) {
         LOGGER.debug("addComment(): explicitSave");
      } else {
         LOGGER.debug("addComment(): NOT explicitSave");
         baseItem = TrugServer.getTrugServer().getTrug().getAfflictionBuilder(baseItem).addComment(s).save();
         // setValues() rebuilds the comment handler from the newly saved item, which drops the
         // staged copy made above and reloads comments from the database.
         setValues();
      }
      LOGGER.traceExit(message);
   }

   // JavaFX bean - add a comment to the list of comments
   @Override
   public void addComment(final CommentBean bean) throws GNDBException {
      EntryMessage message = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}", bean, (bean == null) ? "null" : bean.getComment());
      if (bean == null) {
         return;
      }
      // Comments belonging to another entry type are ignored without an error.
      if (bean.getParentType() != this.getType()) {
         return;
      }
      if ((bean.getComment() == null) || (bean.getComment().isBlank())) {
         return;
      }

      beanCommentHandler.addComment(bean);
      if (explicitSave) {
         LOGGER.debug("addComment(): explicitSave");
      } else {
         LOGGER.debug("addComment(): NOT explicitSave");
         baseItem = TrugServer.getTrugServer().getTrug().getAfflictionBuilder(baseItem).addComment(bean.getComment()).save();
         setValues();
      }
      LOGGER.debug("addComment(comment bean): commentTextProperty: {}", commentTextProperty().get());
      LOGGER.traceExit(message);
   }

   // JavaFX bean - update the comment text for this comment
   @Override
   public void changeCommentText(CommentBean bean, String s) throws GNDBException {
      EntryMessage message = LOGGER.traceEntry("changeCommentText(): comment={}, text={}", bean, s);
      if ((s == null) || (s.isBlank())) {
         return;
      }
      // A null bean means there is no comment yet, so the text becomes a new comment.
      if (bean == null) {
         this.addComment(s);
         return;
      }
      if (bean.getParentType() != this.getType()) {
         return;
      }

      beanCommentHandler.changeCommentText(bean, s);
      if (explicitSave) {
         LOGGER.debug("changeCommentText(): explicitSave");
      } else {
         LOGGER.debug("changeCommentText(): NOT explicitSave");
         baseItem = TrugServer.getTrugServer().getTrug().getAfflictionBuilder(baseItem).changeComment(bean.get().get(), s).save();
         setValues();
      }
      LOGGER.traceExit(message);
   }

   // JavaFX bean - change the date of this comment
   @Override
   public void changeCommentDate(CommentBean bean, LocalDate date) throws GNDBException {
      EntryMessage message = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}", bean, date);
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
         baseItem = TrugServer.getTrugServer().getTrug().getAfflictionBuilder(baseItem).changeComment(bean.get().get(), date).save();
         setValues();
      }
      LOGGER.traceExit(message);
   }

   // JavaFX bean - delete this CommentBean
   @Override
   public void deleteComment(CommentBean bean) throws GNDBException {
      EntryMessage message = LOGGER.traceEntry("deleteComment(): comment={}", bean);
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
         baseItem = TrugServer.getTrugServer().getTrug().getAfflictionBuilder(baseItem).deleteComment(bean.get().get()).save();
         setValues();
      }
      LOGGER.traceExit(message);
   }

   // manage whether or not this bean is maintaining an explicit Builder to handle changes

   // do we have a separate, explicit builder?
   public boolean isSaveRequired() {
      return explicitSave;
   }

   // JavaFX property to take control of whether changes are staged or applied
   // changes can be explicitly saved (by a builder), in which case the explicitBuilder exists
   public void setSaveRequired(boolean saveRequired) {
      saveRequiredProperty.set(saveRequired);
   }

   // JavaFX property to take control of whether changes are staged or applied
   // if true, edits are staged in a separate builder managed by this bean
   public BooleanProperty saveRequiredProperty() {
      return saveRequiredProperty;
   }

   // is a save required for the explicitBuilder to be applied?
   @Override
   public boolean needSave() {
      // In direct mode edits are already written, so there is never anything to save.
      if (!explicitSave) {
         return false;
      }
      // Staged comment changes alone are enough to require a save.
      return explicitBuilder.needSave() || beanCommentHandler.needSave();
   }

   // can this bean be successfully saved?
   public boolean canSave() {
      if (!explicitSave) {
         return true;
      }
      return explicitBuilder.canSave();
   }

   // if this is an explicit builder managed by this bean, save the staged data into the IAffliction
   // if the bean is in an implicit state, do nothing
   // if mandatory values are not set an IllegalStateException is thrown
   // any staged comment changes are passed to the builder first
   @Override
   public void save() throws GNDBException {
      EntryMessage message = LOGGER.traceEntry("save()");
      if (!explicitSave) {
         return;
      }

      // Comments are passed to the builder before needSave() is checked, so comment-only changes
      // make the builder report that a save is needed.
      saveComments();

      // do we actually need to save the bean?
      if (!explicitBuilder.needSave()) {
         return;
      }

      // is the bean in a saveable state?
      if (!explicitBuilder.canSave()) {
         // Callers should check canSave() first; this exception is unchecked.
         throw new IllegalStateException("AfflictionBean: cannot save at this time - mandatory values not set");
      }
      baseItem = explicitBuilder.save();
      if (newItem) {  // a newly saved item has no base listeners yet
         declareBaseListeners();
         addBaseListeners();
      }
      // setValues() runs while explicitSave is still true; the listeners see the loaded values as
      // staged edits on the old builder, which is then discarded.
      setValues();   // refresh the bean
      newItem = false;
      // Clearing saveRequired now works because baseItem is set, so the builder is dropped and
      // later edits are written directly.
      saveRequiredProperty.set(false);   // now in implicit save state
      if (explicitSave) {  // saveRequired was already false, so no change fired above
         explicitSave = false;
         explicitBuilder = null;
      }
      LOGGER.traceExit(message);
   }

   // pass all comment changes staged for this AfflictionBean to the builder
   private void saveComments() {
      LOGGER.traceEntry("saveComments()");
      beanCommentHandler.saveComments(
            bean -> explicitBuilder.addComment(bean.getComment()),
            bean -> explicitBuilder.changeComment(bean.get().get(), bean.getComment()),
            bean -> explicitBuilder.changeComment(bean.get().get(), bean.getDate()),
            bean -> explicitBuilder.deleteComment(bean.get().get()));
   }

   // delete the underlying IAffliction
   @Override
   public void delete() throws GNDBException {
      LOGGER.traceEntry("delete()");
      // A new bean has nothing stored, so deleting it does nothing and any staged edits are kept.
      if (newItem) {  // delete a new AfflictionBean doesn't do anything - nothing to delete
         return;
      }
      if (explicitSave) {
         explicitBuilder.delete();  // delete via the staging builder
         // The builder is dropped after delete; the bean's properties still hold the old values
         // until the deleted event resets them.
         saveRequiredProperty.set(false);  // affliction now being deleted, no more changes staged
      } else {
         TrugServer.getTrugServer().getTrug().getAfflictionBuilder(baseItem).delete();
      }
   }

   // cancel any staged edits for this bean, no effect if not in an explicit save state
   public void cancelEdit() {
      if (!explicitSave) {
         return;
      }
      // A new bean has no stored values to go back to, so its staged edits are kept.
      if (newItem) { // a new AfflictionBean has no saved values to revert to
         return;
      }
      // Clearing the builder first drops the staged edits. The listeners are off while
      // setValues() restores the stored values, so they are not written back.
      saveRequiredProperty.set(false);
      removeListeners();
      setValues();
      addListeners();
   }

   // implementation of methods

   // set default values for a new AfflictionBean
   private void setDefaults() {
      // For a new bean, baseItem is null, so the saveRequired listener keeps explicitSave as it
      // is.
      saveRequiredProperty.setValue(false);
      nameProperty.setValue("");
      descriptionProperty.setValue("");
      lastUpdatedProperty.setValue(LocalDateTime.now());
      createdProperty.setValue(LocalDateTime.now());

      childrenAfflictionEvent = null;
      baseItemAfflictionEventChanged = null;

      childrenHusbandry = null;
      baseItemHusbandryChanged = null;

      isNewProperty.set(true);  // this is a new item

      // A comment handler for a null item starts empty; comments stay staged until the first save.
      beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
      commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
   }

   // initialise the JavaFX Properties and key for an existing Affliction that is being maintained and kept up to date by this bean
   private void setValues() {
      saveRequiredProperty.setValue(false);
      // setValues() needs a non-null baseItem and must not run on a new bean.
      if (baseItem.getAfflictionClass().isPresent()) {
         hasParentAfflictionClassProperty.set(true);
         // wrap the parent AfflictionClass in a new bean
         parentAfflictionClassProperty.setValue(new AfflictionClassBean(baseItem.getAfflictionClass().get()));
      } else {
         hasParentAfflictionClassProperty.set(false);
         parentAfflictionClassProperty.setValue(null);
      }
      nameProperty.setValue(baseItem.getName());

      descriptionProperty.setValue(baseItem.getDescription().orElse(""));

      lastUpdatedProperty.setValue(baseItem.getLastUpdated());
      createdProperty.setValue(baseItem.getCreated());

      itemKey = baseItem.getKey();   // set the key for this bean as per the IAffliction key
      newItem = false;
      isNewProperty.set(false);   // this is an existing item
      LOGGER.debug("setValues(): about to change BeanCommentHandler");
      // Replacing the handler discards any staged comment changes, so saveComments() must run
      // before this in save().
      beanCommentHandler = new BeanCommentHandler<>(this, baseItem);
      commentTextProperty.set(beanCommentHandler.commentTextProperty().get());
   }

   // register this bean's listeners for the JavaFX Properties of the wrapped IAffliction
   private void addListeners() {
      parentAfflictionClassProperty.addListener(afflictionClassIdListener);
      nameProperty.addListener(nameListener);
      descriptionProperty.addListener(descriptionListener);
      // lastUpdatedProperty is read only
      // createdProperty is read only
   }

   // remove this bean's listeners for the JavaFX Properties of the wrapped IAffliction
   private void removeListeners() {
      parentAfflictionClassProperty.removeListener(afflictionClassIdListener);
      nameProperty.removeListener(nameListener);
      descriptionProperty.removeListener(descriptionListener);
      // note - lastUpdatedProperty is read only
      // note - createdProperty is read only
   }

   // declare listeners for when the underlying IAffliction has changed
   private void declareBaseListeners() {
      // After deletion the bean falls back to new-bean defaults. Listeners are removed first so
      // the defaults are not written anywhere, and they are not added again.
      baseItemDeleted = event -> {
         removeListeners();
         removeBaseListeners();
         setDefaults();
         // wrapped IAffliction has been deleted
         baseItem = null;
      };
      baseItemReplaced = event -> {
         // A replaced event without a new value is ignored, so the bean keeps the old item.
         if (event.getNewValue() != null) {
            // wrapped IAffliction has been replaced with event.getNewValue()
            removeBaseListeners();
            // Listeners move from the old item to the new one so that later events from the old
            // item do not reach this bean.
            baseItem = (IAffliction) event.getNewValue();
            removeListeners();
            setValues();      // reset values from the new IAffliction
            addListeners();
            addBaseListeners();
         }
      };
      baseItemAfflictionEventChanged = event -> {
         // A child list that has not been loaded yet is left alone; the first call to
         // getAfflictionEvent() will fetch the current set.
         if (childrenAfflictionEvent == null) {
            return; // not yet accessed - no need to update
         }
         if (event.getNewValue() != null) {
            // new child created, add to list
            if (!(event.getNewValue() instanceof IAfflictionEvent)) {
               throw new IllegalArgumentException("baseItemAfflictionEventChanged: newVal wrong type");
            }
            childrenAfflictionEvent.add(new AfflictionEventBean((IAfflictionEvent) event.getNewValue()));
         } else {
            if (event.getOldValue() != null) {
               // need to remove deleted child
               if (!(event.getOldValue() instanceof IAfflictionEvent)) {
                  throw new IllegalArgumentException("baseItemAfflictionEventChanged: oldVal wrong type");
               }
               // Matching is by key, and beans that no longer wrap an item are also removed.
               childrenAfflictionEvent.removeIf(eb -> eb.getValue().isEmpty() ||
                     (eb.getValue().get().getKey().equals(((IAfflictionEvent) event.getOldValue()).getKey())));
            }
         }
      };
      baseItemHusbandryChanged = event -> {
         if (childrenHusbandry == null) {
            return; // not yet accessed - no need to update
         }
         if (event.getNewValue() != null) {
            // new child created, add to list
            if (!(event.getNewValue() instanceof IHusbandry)) {
               throw new IllegalArgumentException("baseItemHusbandryChanged: newVal wrong type");
            }
            childrenHusbandry.add(new HusbandryBean((IHusbandry) event.getNewValue()));
         } else {
            if (event.getOldValue() != null) {
               // need to remove deleted child
               if (!(event.getOldValue() instanceof IHusbandry)) {
                  throw new IllegalArgumentException("baseItemHusbandryChanged: oldVal wrong type");
               }
               // Same rule as for affliction events: remove by key, and also remove beans whose
               // item has gone.
               childrenHusbandry.removeIf(eb -> eb.getValue().isEmpty() ||
                     (eb.getValue().get().getKey().equals(((IHusbandry) event.getOldValue()).getKey())));
            }
         }
      };
   }

   // register the declared baseListeners to respond to changes to the underlying IAffliction
   private void addBaseListeners() {
      // A new bean has no item to listen to, so nothing is registered until an item is wrapped.
      if (this.baseItem == null) {
         return;
      }
      // The event names must match the property names fired by the IAffliction, otherwise the bean
      // silently stops tracking deletes, replacements and child changes.
      baseItem.addPropertyChangeListener("deleted", baseItemDeleted);
      baseItem.addPropertyChangeListener("replaced", baseItemReplaced);
      baseItem.addPropertyChangeListener("AfflictionEvent", baseItemAfflictionEventChanged);
      baseItem.addPropertyChangeListener("Husbandry", baseItemHusbandryChanged);
   }

   // remove the declared baseListeners to respond to changes to the underlying IAffliction
   private void removeBaseListeners() {
      if (baseItem == null) {
         return;
      }
      baseItem.removePropertyChangeListener("deleted", baseItemDeleted);
      baseItem.removePropertyChangeListener("replaced", baseItemReplaced);
      baseItem.removePropertyChangeListener("AfflictionEvent", baseItemAfflictionEventChanged);
      baseItem.removePropertyChangeListener("Husbandry", baseItemHusbandryChanged);
   }

   @Override
   public String toString() {
      return "AfflictionBean wrapping " + this.baseItem;
   }

}
