package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.WeatherConditionBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * Edit weather condition details.
 * <p>
 * This can be opened from the catalogue page (passing a bean), or can be opened with no bean from the catalogue page,
 * in which case a new bean is created.
 */
public final class WeatherConditionEditor extends GridPane implements INotebookLoadable {

  private static final Logger LOGGER = LogManager.getLogger();

  private final WeatherConditionBean thisValueBean;

  @FXML private ResourceBundle resources;

  @FXML private Button btnSave;
  @FXML private Button btnDelete;
  @FXML private TextField fldName;
  @FXML private TextField fldDescription;
  @FXML private TableView<CommentBean> tbvComment;
  @FXML private TableColumn<CommentBean,CommentBean> tbvCommentDate;
  @FXML private TableColumn<CommentBean,String> tbvCommentText;

  private Consumer<Node> loadSplit;
  private Consumer<Node> clearSplit;
  private BiConsumer<String,Node> loadTab;
  private Consumer<Node> clearTab;

  /**
   * This is true only when the editor was constructed without a bean.
   */
  private final boolean addingItem;

  // Two properties to notify the catalogue on save/delete
  private SimpleObjectProperty<WeatherConditionBean> newBean;
  /**
   * The value carries no data. Only its change matters, because it tells listeners that the bean
   * was deleted.
   */
  private SimpleObjectProperty<Object> deletedBean;

  /** Default constructor for adding a new weather condition.
   * This loads an editor panel with a new {@link WeatherConditionBean}.
   */
  WeatherConditionEditor () {
    this(null);
  }

  /** Constructor for editing an existing weather condition type.
   * This loads an editor panel with the bean given.
   * @param bean The {@link WeatherConditionBean} to be edited.
   */
  WeatherConditionEditor (WeatherConditionBean bean) {
    // A null argument means adding, so a fresh bean is created here and thisValueBean is never
    // null after construction.
    this.thisValueBean = bean != null ? bean : new WeatherConditionBean();
    this.addingItem = bean == null;

    FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/WeatherConditionEditor.fxml"), ResourceBundle.getBundle("notebook"));
    loader.setRoot(this);
    loader.setController(this);

    try {
      loader.load();
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  @FXML
  private void initialize () {
    EntryMessage em = LOGGER.traceEntry("initialize()");

    // Comment table
    EditorCommentTableHandler<WeatherConditionBean> commentHandler = new EditorCommentTableHandler<>(resources);
    commentHandler.constructCommentTable(tbvComment, tbvCommentDate, tbvCommentText, thisValueBean);

    // Save on first change is true
    thisValueBean.setSaveRequired(true);

    // Bindings for form items
    fldName.textProperty().bindBidirectional(thisValueBean.nameProperty());
    // Name and description are both limited to 255 characters.
    fldName.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));
    fldName.focusedProperty().addListener(new ChangeListener<Boolean>() {
        @Override public void changed (ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
          // The duplicate check runs only when focus leaves the field (true to false), not on
          // every keystroke.
          if (oldValue && !newValue) {
            LOGGER.debug("fldName lost focus");
            // This sets the bean's duplicate-name flag, which the Save binding below depends on.
            thisValueBean.checkForDuplicateName(fldName.getText());
          }
        }
      });

    fldDescription.textProperty().bindBidirectional(thisValueBean.descriptionProperty());
    fldDescription.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));

    // Save is disabled while the name is null, empty or a duplicate.
    btnSave.disableProperty().bind(fldName.textProperty().isNull().or(fldName.textProperty().isEmpty()).or(thisValueBean.duplicateNameProperty()));

    try {
      // A new item cannot be deleted. canDelete() can throw GNDBException, which is handled by a
      // panic.
      btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
    } catch (GNDBException gndbex) {
      PanicHandler.panic(gndbex);
    }

    // Set the focus on the name field once the tab is shown
    Platform.runLater(() -> {fldName.requestFocus(); fldName.deselect();});

    LOGGER.traceExit(em);
  }

  @Override
  public void setLoadSplit (Consumer<Node> loadSplit) {
    this.loadSplit = loadSplit;
  }

  @Override
  public void setClearSplit (Consumer<Node> clearSplit) {
    this.clearSplit = clearSplit;
  }

  @Override
  public void setLoadTab (BiConsumer<String,Node> loadTab) {
    this.loadTab = loadTab;
  }

  @Override
  public void setClearTab (Consumer<Node> clearTab) {
    this.clearTab = clearTab;
  }

  @Override
  public void clearUpOnClose (Event event) {
    // Done when the tab is closed, depending on the save status of the bean.
    if (isCancelDenied()) event.consume();
    else thisValueBean.cancelEdit();
  }

  @FXML
  private void btnCancelOnAction (ActionEvent ev) {
    EntryMessage em = LOGGER.traceEntry("btnCancelOnAction()");

    if (thisValueBean == null) {
      LOGGER.debug("thisValueBean is null");
      LOGGER.traceExit(em);
      return;
    }

    // When cancel is denied, the bean keeps its edits and the tab stays open.
    if (isCancelDenied()) return;     // This overrules the close (Cancel is a kind of close for this editor)

    thisValueBean.cancelEdit();
    clearTab.accept(this);

    LOGGER.traceExit(em);
  }

  private boolean isCancelDenied () {
    // The user is asked only when there are unsaved changes. Otherwise cancel is always allowed.
    if (thisValueBean.needSave()) {
      NotebookEditorCanceller<WeatherConditionBean> canceller = new NotebookEditorCanceller<>(resources);
      return canceller.isCancelDenied(thisValueBean);
    } else return false;
  }

  @FXML
  private void btnDeleteOnAction (ActionEvent ev) {
    EntryMessage em = LOGGER.traceEntry("btnDeleteOnAction()");

    if (thisValueBean == null) {
      LOGGER.debug("thisValueBean is null");
      LOGGER.traceExit(em);
      return;
    }

    NotebookBeanDeleter<WeatherConditionBean> deleter = new NotebookBeanDeleter<>(resources);
    if (deleter.deleteItemImpl(thisValueBean)) {
      // A new Object is set each time so the value always changes and the listeners in the
      // catalogue fire.
      this.deletedBeanProperty().setValue(new Object());
      clearTab.accept(this);
    }

    LOGGER.traceExit(em);
  }

  @FXML
  private void btnSaveOnAction (ActionEvent ev) {
    EntryMessage em = LOGGER.traceEntry("btnSaveOnAction()");

    if (thisValueBean == null) {
      LOGGER.debug("thisValueBean is null");
      LOGGER.traceExit(em);
      return;
    }

    try {
      thisValueBean.save();
    } catch (GNDBException gndbex) {
      PanicHandler.panic(gndbex);
    }

    // Notify catalogue (set listener triggers action) and close tab
    this.newBeanProperty().setValue(thisValueBean);
    clearTab.accept(this);

    LOGGER.traceExit(em);
  }

  /** A property set to the bean once it has been saved.
   * @return A property for a new {@link WeatherConditionBean}.
   */
  SimpleObjectProperty<WeatherConditionBean> newBeanProperty () {
    // The property is created lazily on first access, so listeners the catalogue adds after
    // construction see later changes.
    if (newBean == null) newBean = new SimpleObjectProperty<>();
    return newBean;
  }

  /** A property associated with a deleted bean.
   * @return A property for a deleted bean.
   */
  SimpleObjectProperty<Object> deletedBeanProperty () {
    // This is created lazily, like newBean, so it exists once the catalogue attaches its listener.
    if (deletedBean == null) deletedBean = new SimpleObjectProperty<>();
    return deletedBean;
  }
}
