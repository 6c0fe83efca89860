package uk.co.ixvotro;

import java.io.IOException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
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
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.AfflictionEventBean;
import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.GroundworkBean;
import uk.co.ixvotro.fxbean.HusbandryBean;
import uk.co.ixvotro.fxbean.HusbandryClassBean;
import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.fxbean.ProductCategoryBean;
import uk.co.ixvotro.fxbean.PurchaseItemBean;
import uk.co.ixvotro.fxbean.ReminderBean;
import uk.co.ixvotro.fxbean.ToDoListBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * Editor pane for one husbandry entry, either standalone or as the next step in a story line. It
 * is its own FXML root and controller, so every injected field is set before initialize() runs.
 */
public final class HusbandryEditor extends GridPane implements INotebookLoadable
{
	private final static Logger LOGGER = LogManager.getLogger();

	// bean we're editing
	private final HusbandryBean thisValueBean;

	// are we adding an item
	private final boolean addingItem;
	/**
	 * True only for the story line constructor. initialize() then locks species and variety,
	 * because they were copied from the parent item.
	 */
	private final boolean newStorylineEntry;

	// existing watch for, if any
	private HusbandryClassBean watchForHusbandryClass = null;
	/**
	 * These two hold the watch for that is already stored. On save a new reminder or to do entry
	 * is made only when the chosen class differs from watchForHusbandryClass, so re-saving does
	 * not make a second one.
	 */
	private LocalDate watchForDelayDate = null;

	// Controller events
	private Consumer<Node> loadSplit;
	private Consumer<Node> clearSplit;
	private BiConsumer<String, Node> loadTab;
	private Consumer<Node> clearTab;
	private SimpleObjectProperty<HusbandryBean> newBean;
	/**
	 * The value is always a fresh Object. The change listener therefore fires on every delete,
	 * even though the value itself carries nothing.
	 */
	private SimpleObjectProperty<Object> deletedBean;// defines a new object used to trigger event so that table is updated

	/// earliest date as defined by dependencies
	private LocalDate earliestDate = LocalDate.MIN;

	private ProductCategoryBean motherProductCat = null;
	private HusbandryClassBean motherHusbandryClass = null;

	@FXML
	private ResourceBundle resources; // ResourceBundle that was given to the FXMLLoader
	@FXML
	private Button btnSave; // Value injected by FXMLLoader
	@FXML
	private Button btnDelete; // Value injected by FXMLLoader
	@FXML
	private SafeDatePicker dtpDate; // Value injected by FXMLLoader
	@FXML
	private HusbandryClassCombo parentHusbandryClass; // Value injected by FXMLLoader
	@FXML
	private PlantSpeciesCombo parentPlantSpecies; // Value injected by FXMLLoader
	@FXML
	private PlantVarietyCombo parentPlantVariety; // Value injected by FXMLLoader
	@FXML
	private AfflictionCombo parentAffliction; // Value injected by FXMLLoader
	@FXML
	private LocationCombo parentLocation; // Value injected by FXMLLoader
	@FXML
	private HusbandryClassCombo watchForHusbandryClassCombo; // Value injected by FXMLLoader
	@FXML
	private SafeDatePicker dtpDelayWatchFor; // Value injected by FXMLLoader
	@FXML
	private TextField fldQuantity; // Value injected by FXMLLoader
	@FXML
	private TableView<CommentBean> tbvComment; // Value injected by FXMLLoader
	@FXML
	private TableColumn<CommentBean, CommentBean> tbvCommentDate;
	@FXML
	private TableColumn<CommentBean, String> tbvCommentText;

	/**
	 * standalone husbandry editor
	 */
	HusbandryEditor()
	{
		// A null bean means a new, empty husbandry with addingItem true.
		this(null);
	}

	/**
	 * create a new husbandry following on from the given parent item in a story line,
	 * inheriting plant species, variety and location where the parent has them
	 */
	HusbandryEditor(final INotebookBean beandForDependency, final boolean parentIsTree)
	{
		super();
		LOGGER.debug("INotebookBean constructor");
		addingItem = true;
		newStorylineEntry = true;
		thisValueBean = new HusbandryBean();

		// The plant-like purchase, groundwork and affliction branches return early without calling
		// loadForm(). That leaves the pane empty, with no injected controls.
		switch (beandForDependency)
		{
		// Without this case the switch would throw a NullPointerException, because a pattern
		// switch without a null case throws on null.
		case null -> {
			    LOGGER.debug("null");//here to prevent NPE
			    throw new IllegalArgumentException("parent must not be null");
			  }
		case HusbandryBean husbandry -> {
			    LOGGER.debug("Husbandry: {}", husbandry);
				// inherit a bunch from the parent husbandry
				this.motherHusbandryClass = husbandry.getHusbandryClass();
				this.thisValueBean.setPlantSpecies(husbandry.getPlantSpecies());
				if (husbandry.hasPlantVariety())
				{
					this.thisValueBean.setPlantVariety(husbandry.getPlantVariety());
				}
				this.thisValueBean.setLocation(husbandry.getLocation());
				// A follow-on entry cannot be dated before its parent. For example, a parent dated
				// 1 May makes the date picker reject 30 April.
				earliestDate = husbandry.getDate();
			  }
		case PurchaseItemBean purchaseItem -> {
		    LOGGER.debug("Purchase Item: {}", purchaseItem);
		    
			// are we plant like
			this.motherProductCat = purchaseItem.getProductCategory();
			// Only plant-like purchases give a follow-on husbandry. Their location is never
			// copied, since a purchase item has none here.
			if (this.motherProductCat.isPlantLike())
			{
				// inherit a bunch from the parent purchase item
				this.thisValueBean.setPlantSpecies(purchaseItem.getPlantSpecies());

				if (purchaseItem.hasPlantVariety())
				{
					this.thisValueBean.setPlantVariety(purchaseItem.getPlantVariety());
				}

				// The minimum date comes from the purchase itself, not from the item.
				earliestDate = purchaseItem.getPurchase().getDate();
			} else
			{
				// we're not links to plants - so exit early because there's nothing for us to do
				return;
			}
		}
		case GroundworkBean groundwork -> {
		    LOGGER.debug("Groundwork: {}", groundwork);
		    
			// groundwork may well have nothing to do with plants - if not no new entry
			if (!groundwork.hasPlantSpecies())
			{
				// we're not links to plants - so exit early because there's nothing for us to do
				return;
			}

			this.thisValueBean.setPlantSpecies(groundwork.getPlantSpecies());

			if (groundwork.hasPlantVariety())
			{
				this.thisValueBean.setPlantVariety(groundwork.getPlantVariety());
			}

			this.thisValueBean.setLocation(groundwork.getLocation());

			earliestDate = groundwork.getDate();
		}
		case AfflictionEventBean affliction -> {
		    LOGGER.debug("Affliction event: {}", affliction);
		    
			// affliction event may have no plant species - if not no new entry
			if (!affliction.hasPlantSpecies())
			{
				// we're not links to plants - so exit early because there's nothing for us to do
				return;
			}

			this.thisValueBean.setPlantSpecies(affliction.getPlantSpecies());

			if (affliction.hasPlantVariety())
			{
				this.thisValueBean.setPlantVariety(affliction.getPlantVariety());
			}

			this.thisValueBean.setLocation(affliction.getLocation());

			earliestDate = affliction.getDate();
		}
		default -> {
		    LOGGER.debug("unknown");
			throw new IllegalArgumentException("unexpected parent type: " + beandForDependency.getType());
		  }

	}

	// The FXML must be loaded after the bean and earliestDate are set, because initialize() reads
	// both while load() runs.
	this.loadForm();
	}

	/**
	 * normal way of editing things
	 *
	 * @param husbandryBean the bean to edit
	 */
	HusbandryEditor(final HusbandryBean husbandryBean)
	{
		// The bean passed in is the one edited. Changes go straight into it through the bindings
		// until cancelEdit() or save().
		this.thisValueBean = (husbandryBean != null ? husbandryBean : new HusbandryBean());
		this.addingItem = (husbandryBean == null);
		this.newStorylineEntry = false;
		this.loadForm();
	}

	/**
	 * load the form and connect it up with this class
	 */
	private void loadForm()
	{
		// The same bundle is injected into the resources field. Save uses it for the watch for
		// reminder text.
		final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/HusbandryEditor.fxml"), ResourceBundle.getBundle("notebook"));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);

		try
		{
			fxmlLoader.load();
		} catch (final IOException exception)
		{
			// A missing or broken FXML is treated as fatal and rethrown unchecked.
			throw new RuntimeException(exception);
		}
	}

	@FXML
	private void initialize()
	{
		final EntryMessage entryMessage = LOGGER.traceEntry("initialize()");

		// the comment table
		new EditorCommentTableHandler<>(this.resources)
				.constructCommentTable(tbvComment, tbvCommentDate, tbvCommentText, thisValueBean);

		// set must save to true - so we can cancel an edit
		thisValueBean.setSaveRequired(true);

		// revert to the standard converter
		dtpDelayWatchFor.setConverter(null);
		// A watch for cannot be set in the past. Its earliest date is the day the editor opened.
		dtpDelayWatchFor.setMandatory().setMinValidDate(LocalDate.now());
		// set default value to today
		dtpDelayWatchFor.setValue(LocalDate.now());

		// already have a watch for? read and store the husbandry class and the delay date
		boolean hasWatchFor = false;
		try
		{
			hasWatchFor = thisValueBean.hasWatchFor();
			// Read errors are passed to PanicHandler, and hasWatchFor stays false unless the read
			// succeeded.
			if (hasWatchFor)
			{
				watchForHusbandryClass = thisValueBean.getWatchForHusbandryClass();
				watchForDelayDate = thisValueBean.getWatchForDate();
			}
		} catch (final GNDBException exception)
		{
			PanicHandler.panic(exception);
		}
		if (hasWatchFor)
		{
			watchForHusbandryClassCombo.setValue(watchForHusbandryClass);
			// An existing watch for is read-only here. Both controls are disabled outright, with
			// no binding.
			watchForHusbandryClassCombo.setDisable(true);
			dtpDelayWatchFor.setValue(watchForDelayDate);
			dtpDelayWatchFor.setDisable(true);
		}

		// only allow enable date picker if watch for set - or we already have one
		if (!hasWatchFor)
		{
			// The binding exists only when there is no stored watch for, so the date can be picked
			// only once a class is chosen.
			dtpDelayWatchFor.disableProperty().bind(watchForHusbandryClassCombo.valueProperty().isNull());
		}

		// affliction combo - disabled unless the husbandry class is terminal
		parentAffliction.setDisable(thisValueBean.husbandryClassProperty().get() == null || !thisValueBean.husbandryClassProperty().get().isTerminal());
		// This listener is added before the bidirectional binding below. Loading the bean's class
		// into the combo still goes through it.
		parentHusbandryClass.valueProperty().addListener((observable, oldValue, newValue) ->
		{
			parentAffliction.setDisable(newValue == null || !newValue.isTerminal());
		});

		// the date
		dtpDate.setConverter(null);
		dtpDate.valueProperty().bindBidirectional(thisValueBean.dateProperty());

		// include the earliest date from an ancestor - if provided (it will be min date if not)
		final EditorDateRangeChecker dateRangeChecker = new EditorDateRangeChecker(thisValueBean);

		LocalDate minDate = dateRangeChecker.getMinDate();
		// The later of the two lower bounds wins. For example, a checker minimum of 1 March and a
		// parent date of 10 March give 10 March.
		if (earliestDate.isAfter(minDate))
		{
			minDate = earliestDate;
		}
		final LocalDate maxDate = dateRangeChecker.getMaxDate();
		LOGGER.debug("minDate: {}, maxDate: {}", minDate, maxDate);
		dtpDate.setMandatory().setMinValidDate(minDate).setMaxValidDate(maxDate);

		// husbandry Class - also used to enable the affliction combo box
		parentHusbandryClass.valueProperty().bindBidirectional(thisValueBean.husbandryClassProperty());

		// species is independent of variety
		parentPlantSpecies.valueProperty().bindBidirectional(thisValueBean.plantSpeciesProperty());
		parentPlantVariety.valueProperty().bindBidirectional(thisValueBean.plantVarietyProperty());
		// The variety combo follows the species combo, so the varieties offered change with the
		// species.
		parentPlantVariety.plantSpeciesProperty().bind(parentPlantSpecies.valueProperty());
		
		if (hasWatchFor)
		{
			// existing watch for - species and variety are fixed
		    LOGGER.trace("hasWatchFor: locking off PlantSpecies/Variety");
			parentPlantSpecies.setDisable(true);
			parentPlantVariety.setDisable(true);
		}
		if (newStorylineEntry)
		{
			// new entry in a story line - species and variety come from the parent
		    LOGGER.trace("newStorylineEntry: locking off PlantSpecies/Variety");
			parentPlantSpecies.setDisable(true);
			parentPlantVariety.setDisable(true);
		}

		try
		{
			// if we're in a storyline - we can't alter species or variety
			if (!addingItem && (this.thisValueBean.hasAncestor() || this.thisValueBean.hasDescendant()))
			{
			    LOGGER.trace("in a story line: locking off PlantSpecies/Variety");
				parentPlantSpecies.setDisable(true);
				parentPlantVariety.setDisable(true);
			}
		} catch (GNDBException e)
		{
			PanicHandler.panic(e);
		}

		// affliction relates to husbandry class
		parentAffliction.valueProperty().bindBidirectional(thisValueBean.afflictionProperty());

		// location
		parentLocation.valueProperty().bindBidirectional(thisValueBean.locationProperty());

		// quantity
		fldQuantity.textProperty().bindBidirectional(thisValueBean.quantityProperty());
		// The limit is 255 characters.
		fldQuantity.setTextFormatter(MaxLengthTextFormatter.getFormatter(255));

		// we can't save unless a date and plant species and husbandry class are set
		btnSave.disableProperty().bind(dtpDate.valueProperty().isNull().or(parentHusbandryClass.valueProperty().isNull().or(parentPlantSpecies.valueProperty().isNull())));

		// we can't delete if we're adding or the bean can't be deleted
		try
		{
			// Delete is allowed only for a saved entry the bean reports as deletable.
			btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
		} catch (final GNDBException exception)
		{
			PanicHandler.panic(exception);
		}

		// hint - probably already inherited species - so focus here
		// being on the safe side and posting this
		Platform.runLater(() ->
		{
			dtpDate.requestFocus();
		});

		LOGGER.traceExit(entryMessage);
	}

	/**
	 * set the consuming for what we do when loading a split pane from below
	 *
	 * @param loadSplit consumer
	 */
	@Override
	public void setLoadSplit(final Consumer<Node> loadSplit)
	{
		this.loadSplit = loadSplit;
	}

	/**
	 * set the consuming for what we do when clearing a split pane from below
	 *
	 * @param clearSplit consumer
	 */
	@Override
	public void setClearSplit(final Consumer<Node> clearSplit)
	{
		this.clearSplit = clearSplit;
	}

	/**
	 * set the consuming for what we do when loading a tab from below
	 *
	 * @param loadTab consumer
	 */
	@Override
	public void setLoadTab(final BiConsumer<String, Node> loadTab)
	{
		this.loadTab = loadTab;
	}

	/**
	 * set the consuming for what we do when clearing a tab from below
	 *
	 * @param clearTab consumer
	 */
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
		// Consuming the event stops the tab closing when the user keeps unsaved changes.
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
		if (thisValueBean == null)
		{
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(entryMessage);
			return;
		}

		if (isCancelDenied())
		{
			return;
		}

		thisValueBean.cancelEdit();
		clearTab.accept(this);

		LOGGER.traceExit(entryMessage);
	}

	/*
	 * private method for denying the cancel button
	 */
	private boolean isCancelDenied()
	{
		// A confirmation is asked for only when there are unsaved changes.
		if (thisValueBean.needSave())
		{
			return new NotebookEditorCanceller<>(resources).isCancelDenied(thisValueBean);
		}
		return false;
	}

	@FXML
	private void btnDeleteOnAction(final ActionEvent event)
	{
		final EntryMessage entryMessage = LOGGER.traceEntry("btnDeleteOnAction()");

		// this is never likely to happen here (but be ready)
		if (thisValueBean == null)
		{
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(entryMessage);
			return;
		}

		// use the common delete method
		final NotebookBeanDeleter<HusbandryBean> deleter = new NotebookBeanDeleter<>(this.resources);
		// The tab closes only after a confirmed, successful delete. Otherwise it stays open.
		if (deleter.deleteItemImpl(thisValueBean))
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
		if (thisValueBean == null)
		{
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(entryMessage);
			return;
		}

		// save the changes to the database and trigger event (hopefully the table editor is listening)
		try
		{
			thisValueBean.save();
		} catch (final GNDBException exception)
		{
			PanicHandler.panic(exception);
		}
		// Listeners are told the bean was saved before any watch for record is made. This happens
		// even after a panic on save.
		newBeanProperty().setValue(thisValueBean);

		// husbandry has been saved - any watch for ?
		if (watchForHusbandryClassCombo.valueProperty().get() != null && !watchForHusbandryClassCombo.valueProperty().get().sameAs(watchForHusbandryClass))
		{
			// has the user set the date too far in the future ?
			if (dtpDelayWatchFor.getValue().isAfter(LocalDate.now().plusDays(1)))
			{
				// yes - create a reminder
				final ReminderBean reminderBean = new ReminderBean();
				reminderBean.setHusbandry(thisValueBean);
				reminderBean.setHusbandryClass(watchForHusbandryClassCombo.valueProperty().get());
				reminderBean.setPlantSpecies(thisValueBean.getPlantSpecies());
				reminderBean.setPlantVariety(thisValueBean.getPlantVariety());
				// reminder shows from the delay date
				reminderBean.setShowFrom(dtpDelayWatchFor.getValue());
				reminderBean.setDescription(MessageFormat.format(resources.getString("text.husbandry.watchfor"),
						thisValueBean.getHusbandryClass().getName(),
						thisValueBean.getDate().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT))));
				try
				{
					reminderBean.save();
				} catch (GNDBException exception)
				{
					PanicHandler.panic(exception);
				}
				LOGGER.debug("save: watchFor: reminder (after save): {}", reminderBean);
			} else
			{
				// no = create a to do entry
				final ToDoListBean toDoListBean = new ToDoListBean();
				toDoListBean.setHusbandry(thisValueBean);
				toDoListBean.setHusbandryClass(watchForHusbandryClassCombo.valueProperty().get());
				toDoListBean.setPlantSpecies(thisValueBean.getPlantSpecies());
				toDoListBean.setPlantVariety(thisValueBean.getPlantVariety());
				toDoListBean.setDescription(MessageFormat.format(resources.getString("text.husbandry.watchfor"),
						thisValueBean.getHusbandryClass().getName(),
						thisValueBean.getDate().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT))));
				try
				{
					toDoListBean.save();
				} catch (GNDBException exception)
				{
					PanicHandler.panic(exception);
				}
			}
		}

		clearTab.accept(this);

		LOGGER.traceExit(entryMessage);
	}

	SimpleObjectProperty<HusbandryBean> newBeanProperty()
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
