package uk.co.ixvotro;

import java.io.IOException;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.JournalBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * Editor pane for one journal entry. It acts as its own FXML root and controller.
 */
public final class JournalEditor extends GridPane implements INotebookLoadable
{
	private final static Logger LOGGER = LogManager.getLogger();

	/// bean we're editing
	private final JournalBean thisValueBean;

	/// are we adding an item
	private final boolean addingItem;

	// Controller events
	private Consumer<Node> loadSplit;
	private Consumer<Node> clearSplit;
	private BiConsumer<String, Node> loadTab;
	private Consumer<Node> clearTab;
	private SimpleObjectProperty<JournalBean> newBean;
	private SimpleObjectProperty<Object> deletedBean;// defines a new object used to trigger event so that table is updated
	/**
	 * This field is never read or written here.
	 */
	private boolean addingBean;

	@FXML
	private ResourceBundle resources; // ResourceBundle that was given to the FXMLLoader
	@FXML
	private Button btnSave; // Value injected by FXMLLoader
	@FXML
	private Button btnDelete; // Value injected by FXMLLoader
	@FXML
	private SafeDatePicker dtpDate; // Value injected by FXMLLoader
	@FXML
	private TextField fldTitle; // Value injected by FXMLLoader
	@FXML
	private TextArea fldDescription; // Value injected by FXMLLoader
	@FXML
	private TableView<CommentBean> tbvComment; // Value injected by FXMLLoader
	@FXML
	private TableColumn<CommentBean, CommentBean> tbvCommentDate;
	@FXML
	private TableColumn<CommentBean, String> tbvCommentText;

	/**
	 * standalone journal editor
	 */
	JournalEditor()
	{
		// A null bean means a new, empty journal entry with addingItem true.
		this(null);
	}

	/**
	 * normal way of editing things
	 *
	 * @param journalBean the bean to edit
	 */
	JournalEditor(final JournalBean journalBean)
	{
		this.thisValueBean = (journalBean != null ? journalBean : new JournalBean());
		this.addingItem = (journalBean == null);

		// Loading runs initialize(), so thisValueBean must be assigned before this point.
		final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/JournalEditor.fxml"), ResourceBundle.getBundle("notebook"));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);

		try
		{
			fxmlLoader.load();
		}
		catch (final IOException exception)
		{
			throw new RuntimeException(exception);
		}
	}

	@FXML
	private void initialize()
	{
		final EntryMessage entryMessage = LOGGER.traceEntry("initialize()");

		// the comment table
		new EditorCommentTableHandler<>(resources)
				.constructCommentTable(tbvComment, tbvCommentDate, tbvCommentText, thisValueBean);

		// set must save to true - so we can cancel an edit
		this.thisValueBean.setSaveRequired(true);

		// set up date
		dtpDate.setConverter(null);
		dtpDate.valueProperty().bindBidirectional(this.thisValueBean.dateProperty());
		dtpDate.setMandatory();

		// title
		fldTitle.textProperty().bindBidirectional(this.thisValueBean.titleProperty());
		// A title allows up to 255 characters and a description up to 1024.
		fldTitle.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));

		// description
		fldDescription.textProperty().bindBidirectional(this.thisValueBean.descriptionProperty());
		fldDescription.setTextFormatter(MaxLengthTextFormatter.getFormatter(1024));

		// we can't save without a title
		fldTitle.textProperty().addListener((observable, oldValue, newValue) ->
		{
			// Each listener sets the disabled state from both the title and the date, and
			// btnSaveOnAction checks them again.
			btnSave.setDisable(newValue == null || newValue.isBlank() || dtpDate.valueProperty().get() == null);
		});

		// we can't save without a date
		dtpDate.valueProperty().addListener((observable, oldValue, newValue) ->
		{
			btnSave.setDisable(newValue == null || fldTitle.textProperty().get() == null || fldTitle.textProperty().get().isBlank());
		});

		// we can't save without a title
		btnSave.setDisable(fldTitle.textProperty().get() == null || fldTitle.textProperty().get().isBlank());

		// we can't delete either
		try
		{
			btnDelete.setDisable(addingItem || !this.thisValueBean.canDelete());
		}
		catch (final GNDBException exception)
		{
			PanicHandler.panic(exception);
		}

		// focus the date
		// being on the safe side and posting this
		Platform.runLater(() ->
		{
			dtpDate.requestFocus();
		});

		LOGGER.traceExit(entryMessage);
	}

	@Override
	public void setLoadSplit(final Consumer<Node> loadSplit)
	{
		this.loadSplit = loadSplit;
	}

	@Override
	public void setClearSplit(final Consumer<Node> clearSplit)
	{
		this.clearSplit = clearSplit;
	}

	@Override
	public void setLoadTab(final BiConsumer<String, Node> loadTab)
	{
		this.loadTab = loadTab;
	}

	@Override
	public void setClearTab(final Consumer<Node> clearTab)
	{
		this.clearTab = clearTab;
	}

	/**
	 * @param event the closing event
	 */
	@Override
	public void clearUpOnClose(Event event)
	{
		if (isCancelDenied())
		{
			event.consume();
			return;
		}

		thisValueBean.cancelEdit();
	}

	@FXML
	private void btnCancelOnAction(final ActionEvent event)
	{
		final EntryMessage entryMessage = LOGGER.traceEntry("btnCancelOnAction()");

		// this is never likely to happen here (but be ready)
		if (this.thisValueBean == null)
		{
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(entryMessage);

			return;
		}

		// user has made changes - are they OK with dropping them ?
		if (isCancelDenied())
		{
			return;
		}

		// cancel any edits to the database record and close tab
		this.thisValueBean.cancelEdit();
		clearTab.accept(this);

		LOGGER.traceExit(entryMessage);
	}

	private boolean isCancelDenied()
	{
		if (this.thisValueBean.needSave())
		{
			// The user is asked only when there are unsaved changes.
			return new NotebookEditorCanceller<>(resources).isCancelDenied(thisValueBean);
		}
		return false;
	}

	@FXML
	private void btnDeleteOnAction(final ActionEvent event)
	{
		final EntryMessage entryMessage = LOGGER.traceEntry("btnDeleteOnAction()");

		// this is never likely to happen here (but be ready)
		if (this.thisValueBean == null)
		{
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(entryMessage);
			return;
		}

		// use the common delete method
		final NotebookBeanDeleter<JournalBean> deleter = new NotebookBeanDeleter<>(this.resources);
		if (deleter.deleteItemImpl(this.thisValueBean))
		{
			// fire triggers in the tab manager to reload the table
			deletedBeanProperty().setValue(new Object());

			// finally, close down the tab
			clearTab.accept(this);
		}

		LOGGER.traceExit(entryMessage);
	}

	@FXML
	private void btnSaveOnAction(final ActionEvent event)
	{
		final EntryMessage entryMessage = LOGGER.traceEntry("btnSaveOnAction()");

		// this is never likely to happen here (but be ready)
		if (this.thisValueBean == null)
		{
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(entryMessage);
			return;
		}

		// we need a title and a date to save
		if (fldTitle.textProperty().isNull().get() || fldTitle.textProperty().get().isBlank() || dtpDate.valueProperty().get() == null)
		{
			return;
		}

		// save the changes to the database and trigger event (hopefully the table editor is listening)
		try
		{
			this.thisValueBean.save();
			newBeanProperty().setValue(this.thisValueBean);

			clearTab.accept(this);
		}
		catch (final GNDBException exception)
		{
			PanicHandler.panic(exception);
		}

		LOGGER.traceExit(entryMessage);
	}

	SimpleObjectProperty<JournalBean> newBeanProperty()
	{
		if (newBean == null)
		{
			newBean = new SimpleObjectProperty<>();
		}

		return newBean;
	}

	SimpleObjectProperty<Object> deletedBeanProperty()
	{
		if (deletedBean == null)
		{
			deletedBean = new SimpleObjectProperty<>();
		}
		return deletedBean;
	}
}
