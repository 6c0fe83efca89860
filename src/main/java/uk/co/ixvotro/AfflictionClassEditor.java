/*
 * A form edits one affliction class, either a new one or an existing one passed in, and loads its
 * FXML with itself as root and controller. The name and description fields are bound both ways to
 * the bean, and the comments table keeps a trailing blank row that adds another once it is typed
 * into. Save, Delete and Cancel act on the bean, then close the tab through the host's clearTab
 * callback, which must be set first. Save and Delete also publish through newBean and deletedBean,
 * so a listening catalogue can update its rows.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.AfflictionClassBean;
import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.spi.GNDBException;

public final class AfflictionClassEditor extends GridPane implements INotebookLoadable {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * This is either the bean passed in or, when adding, a fresh unsaved one, and the form edits it
   * in place.
   */
  private final AfflictionClassBean thisValueBean;
  private Consumer<Node> loadSplit;
  private Consumer<Node> clearSplit;
  private BiConsumer<String, Node> loadTab;
  private Consumer<Node> clearTab;
  /**
   * Both signal properties are created lazily by their accessors below. deletedBean is set to a
   * new Object only to change its value and fire listeners.
   */
  private SimpleObjectProperty<AfflictionClassBean> newBean;
  /**
   * True when built without a bean; it keeps Delete disabled for an item that has never been
   * saved.
   */
  private final boolean addingItem;
  private SimpleObjectProperty<Object> deletedBean;

  private boolean addingBean;

  // <editor-fold defaultstate="collapsed" desc="FXML binding">
  @FXML
  private ResourceBundle resources;

  @FXML
  private Button btnSave;

  @FXML
  private Button btnDelete;

  @FXML
  private TextField fldName;

  @FXML
  private TextField fldDescription;

  @FXML
  private TableView<CommentBean> tbvComment;

  @FXML
  private TableColumn<CommentBean, CommentBean> tbvCommentDate;

  @FXML
  private TableColumn<CommentBean, String> tbvCommentText;
  // </editor-fold>

  private ChangeListener<String> commentAdder = new ChangeListener<String>() {
    @Override
    public void changed(ObservableValue<? extends String> observableValue, String oldString, String newString) {
      // if a new value is filled in the current special row, add another new row
      if (newString != null && !newString.isEmpty()) {
        // Typing into the trailing blank row appends a new blank row that carries this same
        // listener, then detaches the listener from the filled row. Only the last row grows the
        // table, and clearing an earlier row adds nothing.
        CommentBean newComment = new CommentBean(thisValueBean);
        newComment.commentProperty().addListener(this);
        tbvComment.getItems().add(newComment);

        // remove this outdated listener
        observableValue.removeListener(this);
      }
    }
  };

  AfflictionClassEditor() {
    this(null);
  }

  /**
   * Both final fields are assigned before loader.load(), because load runs initialize, which reads
   * thisValueBean and addingItem.
   */
  AfflictionClassEditor(AfflictionClassBean bean) {
    // a null bean means a new item is being added
    this.thisValueBean = (bean == null ? new AfflictionClassBean() : bean);
    this.addingItem = (bean == null);

    FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/AfflictionClassEditor.fxml"), ResourceBundle.getBundle("notebook"));
    loader.setRoot(this);
    loader.setController(this);
    try {
      loader.load();
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  @FXML
  private void initialize() {
    EntryMessage ENTRYLOGGING = LOGGER.traceEntry("initialize()");

    // The date column gets the whole comment bean, so its cell can read more than one value.
    tbvCommentDate.setCellValueFactory(features -> new SimpleObjectProperty<>(features.getValue()));
    tbvCommentDate.setCellFactory(cell -> new EditorCommentDateTableCell(resources));

    tbvCommentText.setCellValueFactory(features -> features.getValue().commentProperty());
    tbvCommentText.setCellFactory(cell -> new EditorCommentTextTableCell(resources));

    tbvComment.setColumnResizePolicy(NotebookResizer.using(tbvComment));
    // Existing comments come first, and the blank entry row is then added after them.
    tbvComment.getItems().setAll(thisValueBean.getComments());

    // add another empty row
    CommentBean newComment = new CommentBean(thisValueBean);
    newComment.commentProperty().addListener(commentAdder);
    tbvComment.getItems().add(newComment);

    // now pick first row for a width setting
    CommentBean firstRow = tbvComment.getItems().get(0);
    // Row 0 always exists because of the blank row just added. The date column is sized to the
    // width of row 0's date in short localized form plus 10 pixels.
    double commentDateWidth = new Text(firstRow.getDate().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT))).getLayoutBounds().getWidth() + 10;
    tbvCommentDate.setPrefWidth(commentDateWidth);

    thisValueBean.setSaveRequired(true);

    // what I'm binding to what:
    fldName.textProperty().bindBidirectional(thisValueBean.nameProperty());
    // The name is capped at 255 characters; the description gets the same cap below.
    fldName.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));
    // check for duplicate name when focus is lost from this control
    fldName.focusedProperty().addListener(new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        // The check runs only on a true-to-false focus change, that is when the user leaves the
        // field, not when entering it.
        if (oldValue == true && newValue == false) {
          LOGGER.debug("fldName lost focus");
          // The Save button's disable binding below also reads the bean's duplicateNameProperty.
          thisValueBean.checkForDuplicateName(fldName.getText());
        }
      }
    });
    fldDescription.textProperty().bindBidirectional(thisValueBean.descriptionProperty());
    fldDescription.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));

    // disable Save button if no name
    // Use another binding so button can also be disabled on other conditions via field duplicateNameProperty
    btnSave.disableProperty().bind(
        fldName.textProperty().isNull().or(fldName.textProperty().isEmpty())
        .or(thisValueBean.duplicateNameProperty()));
    // disable Delete button if item cannot be deleted
    // new items are not deletable by definition
    try {
      // Because || short-circuits, canDelete is not called at all when adding, and Delete stays
      // disabled.
      btnDelete.setDisable(addingItem || thisValueBean.canDelete() == false);
    } catch (GNDBException ex) {
      PanicHandler.panic(ex);
    }

    LOGGER.traceExit(ENTRYLOGGING);
  }

  // <editor-fold defaultstate="collapsed" desc="INotebookLoadable implementation">
  @Override
  public void setLoadSplit(Consumer<Node> loadSplit) {
    this.loadSplit = loadSplit;
  }

  @Override
  public void setClearSplit(Consumer<Node> clearSplit) {
    this.clearSplit = clearSplit;
  }

  @Override
  public void setLoadTab(BiConsumer<String, Node> loadTab) {
    this.loadTab = loadTab;
  }

  @Override
  public void setClearTab(Consumer<Node> clearTab) {
    this.clearTab = clearTab;
  }

  @Override
  public void clearUpOnClose(Event event) {
    // This is the host's close hook, and it discards the bean's pending edits through cancelEdit.
    thisValueBean.cancelEdit();
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="FXML event handlers">
  @FXML
  private void btnCancelOnAction(ActionEvent event) {
    EntryMessage ENTRYLOGGING = LOGGER.traceEntry("btnCancelOnAction()");

    if (thisValueBean == null) {
      LOGGER.debug("thisValueBean is null");
    } else {
      // Edits are reverted before the tab closes, and nothing is published, so a listening
      // catalogue leaves its rows alone.
      thisValueBean.cancelEdit();
      clearTab.accept(this);
    }

    LOGGER.traceExit(ENTRYLOGGING);
  }

  @FXML
  private void btnDeleteOnAction(ActionEvent event) {
    EntryMessage ENTRYLOGGING = LOGGER.traceEntry("btnDeleteOnAction()");

    if (thisValueBean == null) {
      LOGGER.debug("thisValueBean is null");
    } else {
      // The flag defaults to false, so if canDelete fails and panic returns, the user sees the
      // cannot-delete message instead.
      boolean deletable = false;
      try {
        deletable = thisValueBean.canDelete();
      } catch (GNDBException ex) {
        PanicHandler.panic(ex);
      }
      if (!deletable) {
        Alert dlgCannotDelete = new Alert(Alert.AlertType.INFORMATION, resources.getString("alert.cannotdelete"), ButtonType.OK);
        dlgCannotDelete.showAndWait();
        LOGGER.debug("item cannot be deleted");
        // The tab stays open after the message, so the user can carry on editing.
        return;
      } else {
        Alert dlgConfirmDelete = new Alert(Alert.AlertType.CONFIRMATION, resources.getString("alert.confirmdelete"), ButtonType.NO, ButtonType.YES);

        Optional<ButtonType> result = dlgConfirmDelete.showAndWait();
        LOGGER.debug("after delete dialog: result:{}, result.get:{}", result, result.get());

        if (result.isPresent() && result.get() == ButtonType.YES) {
          LOGGER.debug("after delete confirmed");
          try {
            thisValueBean.delete();
          } catch (GNDBException ex) {
            PanicHandler.panic(ex);
          }
          // A fresh Object always differs from the old value, so the catalogue's deletedBean
          // listener fires; only then does the tab close.
          deletedBeanProperty().setValue(new Object());
          clearTab.accept(this);
        }
      }
    }

    LOGGER.traceExit(ENTRYLOGGING);
  }

  @FXML
  private void btnSaveOnAction(ActionEvent event) {
    EntryMessage ENTRYLOGGING = LOGGER.traceEntry("btnSaveOnAction()");

    if (thisValueBean == null) {
      LOGGER.debug("thisValueBean is null");
    } else {
      try {
        // After saving, the bean is published through newBean. Only the catalogue's Add path
        // listens there, so a changed bean is not appended as a second row.
        thisValueBean.save();
      } catch (GNDBException ex) {
        PanicHandler.panic(ex);
      }
      // make added item available for pickup
      newBeanProperty().setValue(thisValueBean);
      clearTab.accept(this);
    }

    LOGGER.traceExit(ENTRYLOGGING);
  }
  // </editor-fold>

  SimpleObjectProperty<AfflictionClassBean> newBeanProperty() {
    // The property is made on first use and then reused, so the listener the catalogue adds and
    // the value Save sets meet on the same instance.
    if (this.newBean == null) {
      this.newBean = new SimpleObjectProperty<>();
    }
    return this.newBean;
  }

  SimpleObjectProperty<Object> deletedBeanProperty() {
    // As with newBean, one lazily made instance is shared by the catalogue's listener and by
    // btnDeleteOnAction.
    if (this.deletedBean == null) {
      this.deletedBean = new SimpleObjectProperty<>();
    }
    return this.deletedBean;
  }

}
