/*
 * Builds a JavaFX form that edits one review bean, using an FXML layout with this object as both
 * root and controller. The bean is either the one passed in or a fresh one, given an optional
 * year. initialize ties the controls to the bean's properties. Most are bound both ways, but the
 * year flows one way from a spinner, and the HTML description is copied in at start and copied
 * back before cancel, close or save. Save, delete and cancel close the tab through the clearTab
 * callback, so setClearTab must run before those buttons are used. Save and delete also signal
 * listeners through the newBean and deletedBean properties.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.time.Year;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.web.HTMLEditor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.ReviewBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * Editor class to handle editing the Review
 * of a particular year.
 */
public final class ReviewEditor extends GridPane implements INotebookLoadable {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The bean under edit; the constructor always sets it, creating one when none is supplied.
     */
    private final ReviewBean thisValueBean;
    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    /**
     * Called with this editor to close its tab after a save, delete or cancel; it is null until
     * setClearTab runs.
     */
    private Consumer<Node> clearTab;
    /**
     * Created on first use by newBeanProperty and set to the bean after a successful save.
     */
    private SimpleObjectProperty<ReviewBean> newBean;
    /**
     * True when the constructor created the bean itself, which keeps Delete disabled.
     */
    private final boolean addingItem;
    /**
     * Created on first use by deletedBeanProperty and given a new Object after each delete.
     */
    private SimpleObjectProperty<Object> deletedBean;
    private boolean addingBean;

    @FXML
    private ResourceBundle resources;

    @FXML
    private Button btnSave;
    @FXML
    private Button btnDelete;
    @FXML
    private SafeDatePicker dtpDate;
    @FXML
    private Spinner<Year> numYearInReview;
    @FXML
    private SafeDatePicker dtpCoverFrom;
    @FXML
    private SafeDatePicker dtpCoverTo;
    @FXML
    private TextField fldTitle;
    @FXML
    private HTMLEditor fldDescription;
    @FXML
    private TableView<CommentBean> tbvComment;
    @FXML
    private TableColumn<CommentBean, CommentBean> tbvCommentDate;
    @FXML
    private TableColumn<CommentBean, String> tbvCommentText;

    /**
     * Default constructor.
     */
    ReviewEditor() {
        this(null, null);
    }

    /**
     * Constructor to set the year in review.
     * @param year   the year in review
     */
    ReviewEditor(final Year year) {
        this(year, null);
    }

    /**
     * Constructor to edit an existing Review.
     * @param itemBean  the Review to edit
     */
    ReviewEditor(final ReviewBean itemBean) {
        this(null, itemBean);
    }

    /**
     * Full constructor takes a Review to edit and year in review.
     * @param yearInReview the year in review
     * @param itemBean the Review to edit
     */
    ReviewEditor(final Year yearInReview, final ReviewBean itemBean) {
        super();

        // pass in the ReviewBean
        this.thisValueBean = itemBean != null ? itemBean : new ReviewBean();
        addingItem = itemBean == null;

        // if this is a new Bean, set the year in review
        if (itemBean == null && yearInReview != null) {
            this.thisValueBean.setYearInReview(yearInReview);
        }

        // Setting root and controller before load makes the FXML fill this GridPane, inject the
        // @FXML fields and then call initialize.
        FXMLLoader fxmlLoader = new FXMLLoader(
                this.getClass().getResource("/fxml/ReviewEditor.fxml"),
                ResourceBundle.getBundle("notebook"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException ioe) {
            // The editor cannot work without its controls, so a load failure is rethrown
            // unchecked.
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Initialise the form.
     */
    @FXML
    private void initialize() {
        EntryMessage log4jEntryMsg = LOGGER.traceEntry("initialize()");

        new EditorCommentTableHandler<ReviewBean>(this.resources)
            .constructCommentTable(
                    this.tbvComment,
                    this.tbvCommentDate,
                    this.tbvCommentText,
                    this.thisValueBean);

        // make sure save is required if fields are edited
        this.thisValueBean.setSaveRequired(true);

        this.dtpDate.setConverter(null);
        this.dtpDate.valueProperty().bindBidirectional(this.thisValueBean.dateProperty());
        // As SafeDatePicker shows, a mandatory picker that is emptied is reset to today with the
        // error border when its value is checked.
        this.dtpDate.setMandatory();

        // Moves the year by delta, so a year Y incremented by 1 becomes Y+1. With no year set,
        // either direction starts at the current year whatever delta is.
        final var sip = new SpinnerValueFactory<Year>() {
            @Override
            public void decrement(final int delta) {
                if (null != this.getValue()) {
                    this.setValue(this.getValue().minusYears(delta));
                }
                else {
                    this.setValue(Year.now());
                }
            }

            @Override
            public void increment(final int delta) {
                if (null != this.getValue()) {
                    this.setValue(this.getValue().plusYears(delta));
                }
                else {
                    this.setValue(Year.now());
                }
            }
        };
        // The spinner is seeded before the bind at 174; that bind copies the spinner value into
        // the bean at once, so without the seed the bean's year would be overwritten with null.
        sip.setValue(this.thisValueBean.getYearInReview());
        this.numYearInReview.setValueFactory(sip);
        // While bound, the bean's year can only change through the spinner. Every path that ends
        // the edit unbinds it first.
        this.thisValueBean.yearInReviewProperty().bind(
                this.numYearInReview.valueProperty());

        this.dtpCoverFrom.setConverter(null);
        this.dtpCoverFrom.valueProperty().bindBidirectional(this.thisValueBean.coverFromProperty());
        this.dtpCoverTo.setConverter(null);
        this.dtpCoverTo.valueProperty().bindBidirectional(this.thisValueBean.coverToProperty());

        this.fldTitle.textProperty().bindBidirectional(this.thisValueBean.titleProperty());
        this.fldTitle.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));

        // HTMLEditor has no bindable text property, so the description is copied in once here and
        // read back in isCancelDenied and btnSaveOnAction.
        this.fldDescription.setHtmlText(this.thisValueBean.getDescription());

        // The title and date listeners both set the disable state, and whichever fires last wins.
        // Clearing the date disables Save, and picking a date enables it even with a blank title,
        // which is why btnSaveOnAction checks the title again.
        this.fldTitle.textProperty().addListener((observable, oldValue, newValue) ->
            this.btnSave.setDisable(null == newValue || newValue.isBlank()));
        this.dtpDate.valueProperty().addListener((observable, oldValue, newValue) ->
            this.btnSave.setDisable(null == newValue));
        // Listeners fire only on change, so the starting state is set here from the current title.
        this.btnSave.setDisable(null == this.fldTitle.textProperty().get()
                || this.fldTitle.textProperty().get().isBlank());

        try {
            // until saved, cannot delete
            this.btnDelete.setDisable(this.addingItem || !this.thisValueBean.canDelete());
        } catch (GNDBException gndbEx) {
            PanicHandler.panic(gndbEx);
        }

        // Deferred with runLater so focus is taken after the current setup finishes; deselect
        // drops any selection of the existing title text.
        Platform.runLater(() -> {
            this.fldTitle.requestFocus();
            this.fldTitle.deselect();
        });

        LOGGER.traceExit(log4jEntryMsg);
    }

    @Override
    public void setLoadSplit(final Consumer<Node> loadSplit) {
        this.loadSplit = loadSplit;
    }

    @Override
    public void setClearSplit(final Consumer<Node> clearSplit) {
        this.clearSplit = clearSplit;
    }

    @Override
    public void setLoadTab(final BiConsumer<String, Node> loadTab) {
        this.loadTab = loadTab;
    }

    @Override
    public void setClearTab(final Consumer<Node> clearTab) {
        this.clearTab = clearTab;
    }

    @Override
    public void clearUpOnClose(final Event e) {
        // Consuming the event stops the close when the canceller denies it; otherwise the binding
        // is released and the edit abandoned.
        if (isCancelDenied()) {
            e.consume();
            return;
        }
        // if not stopped, make sure we allow the bean to be garbage collected
        this.thisValueBean.yearInReviewProperty().unbind();
        this.thisValueBean.cancelEdit();
    }

    /**
     * Cancel this edit and close the tab.
     * @param event the button event
     */
    @FXML
    private void btnCancelOnAction(final ActionEvent event) {
        EntryMessage log4jEntryMsg = LOGGER.traceEntry("btnCancelOnAction()");

        if (null == this.thisValueBean) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(log4jEntryMsg);
            return;
        }

        if (isCancelDenied()) {
            return;
        }

        // if not stopped, can just get rid of this bean
        this.thisValueBean.yearInReviewProperty().unbind();
        this.thisValueBean.cancelEdit();
        // Closes the tab; this throws if setClearTab was never called.
        this.clearTab.accept(this);

        LOGGER.traceExit(log4jEntryMsg);
    }

    /**
     * Returns true when the editor must stay open. The HTML is copied back first so needSave also
     * sees edits to the description, and the canceller is only consulted when needSave reports
     * unsaved changes.
     */
    private boolean isCancelDenied() {
        // make sure we capture any editing changes made
        this.thisValueBean.setDescription(
                this.fldDescription.getHtmlText());

        if (this.thisValueBean.needSave()) {
            return new NotebookEditorCanceller<ReviewBean>(this.resources)
                    .isCancelDenied(this.thisValueBean);
        } else {
            return false;
        }
    }

    /**
     * Delete this ReviewBean.
     * @param event the button event
     */
    @FXML
    private void btnDeleteOnAction(final ActionEvent event) {
        EntryMessage log4jEntryMsg = LOGGER.traceEntry("btnDeleteOnAction()");

        if (null == this.thisValueBean) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(log4jEntryMsg);
            return;
        }

        // The deleter receives the unbind step as a callback. Only when deleteItemImpl returns
        // true is the deletion signalled and the tab closed; otherwise the editor stays open.
        if (new NotebookBeanDeleter<ReviewBean>(
                    this.resources,
                    () -> this.thisValueBean.yearInReviewProperty().unbind())
                .deleteItemImpl(this.thisValueBean)) {
            // A new Object always differs from the previous value, so listeners fire on every
            // delete.
            this.deletedBeanProperty().setValue(new Object());
            this.clearTab.accept(this);
        }
        LOGGER.traceExit(log4jEntryMsg);
    }

    /**
     * Handler for the saveButton.
     * @param event the button event
     */
    @FXML
    private void btnSaveOnAction(final ActionEvent event) {
        EntryMessage log4jEntryMsg = LOGGER.traceEntry("btnSaveOnAction()");

        if (null == this.thisValueBean) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(log4jEntryMsg);
            return;
        }

        // Guards against a blank title, which the date listener can leave with Save enabled.
        if (this.fldTitle.textProperty().isNull().get()
                || this.fldTitle.textProperty().get().isBlank()) {
            return;
        }

        // capture any changes to the description
        this.thisValueBean.setDescription(
                this.fldDescription.getHtmlText());

        // Released before save, as on every path that ends this edit.
        this.thisValueBean.yearInReviewProperty().unbind();
        try {
            this.thisValueBean.save();
        } catch (GNDBException gndbEx) {
            PanicHandler.panic(gndbEx);
        }
        // Publishes the saved bean to listeners registered on newBeanProperty.
        this.newBeanProperty().setValue(this.thisValueBean);
        this.clearTab.accept(this);

        LOGGER.traceExit(log4jEntryMsg);
    }

    /**
     * @return the newBean
     */
    SimpleObjectProperty<ReviewBean> newBeanProperty() {
        // Created once on first call, so every caller observes the same property instance.
        if (null == this.newBean) {
            this.newBean = new SimpleObjectProperty<>();
        }
        return newBean;
    }

    /**
     * @return the deletedBean
     */
    SimpleObjectProperty<Object> deletedBeanProperty() {
        if (null == this.deletedBean) {
            this.deletedBean = new SimpleObjectProperty<>();
        }
        return deletedBean;
    }
}
