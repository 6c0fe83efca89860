/*
 * Edits a single groundwork record in a pane that is loaded from FXML, with this object as both
 * its root and its controller. Each control is bound both ways to a GroundworkBean, so every edit
 * goes straight into the bean. One constructor wraps a given bean or makes a blank one. The other
 * starts a new storyline entry, seeded with species, variety, location and an earliest allowed
 * date from a parent record. Save and Delete report through newBeanProperty or
 * deletedBeanProperty, and Save, Delete and Cancel close the tab through clearTab, which must be
 * set before any button is pressed.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.time.LocalDate;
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
import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.fxbean.PurchaseItemBean;
import uk.co.ixvotro.spi.GNDBException;

@SuppressWarnings("NotNullFieldNotInitialized")
public final class GroundworkEditor extends GridPane implements INotebookLoadable
{
	private final static Logger LOGGER        = LogManager.getLogger();
	/**
	 * The bean that every control edits in place; neither constructor leaves it null, because a
	 * missing bean is replaced by a new GroundworkBean.
	 */
	private final        GroundworkBean thisValueBean;
	/**
	 * True only when the parent-record constructor was used; initialize then disables the species
	 * and variety pickers.
	 */
	private final        boolean newStorylineEntry;

	private Consumer<Node> loadSplit;
	private Consumer<Node> clearSplit;

	/**
	 * Callbacks handed in by the hosting view through the INotebookLoadable setters; clearTab is
	 * called to close this editor after save, delete or cancel.
	 */
	private BiConsumer<String, Node> loadTab;
	private Consumer<Node> clearTab;

	/**
	 * Created lazily by newBeanProperty and set to the bean once it has been saved.
	 */
	private SimpleObjectProperty<GroundworkBean> newBean;
	/**
	 * True when the bean was created here rather than passed in; this keeps Delete disabled and
	 * skips the storyline check in initialize.
	 */
	private final        boolean addingItem;

	/**
	 * Defaults of allowable usage date range
	 */
	private       LocalDate earliestDate = LocalDate.MIN;


	@FXML
	private ResourceBundle                             resources;
	@FXML
	private Button                                     btnSave;
	@FXML
	private Button                                     btnDelete;
	@FXML
	private SafeDatePicker                                   dtpDate;
	@FXML
	private GroundworkActivityCombo                                      parentGroundworkActivity;
	@FXML
	private PlantSpeciesCombo                                            parentPlantSpecies;
	@FXML
	private PlantVarietyCombo                                            parentPlantVariety;
	@FXML
	private LocationCombo                                                parentLocation;
	@FXML
	private TextField                                                    fldQuantity;
	@FXML
	private TableView<CommentBean>     tbvComment;
	@FXML
	private TableColumn<CommentBean, CommentBean>      tbvCommentDate;
	@FXML
	private TableColumn<CommentBean, String>                 tbvCommentText;


	/**
	 * Passing a null bean opens an empty new record with addingItem set to true.
	 */
	GroundworkEditor() { this(null); }


	/**
	 * @param   parent    The {@link INotebookBean} that is directly 'above'
	 *                    this one
	 * @param   storylineEntry  not used
	 *
	 * @throws  IllegalArgumentException  If the {@code parent} argument is
	 *                                    {@code null} or is an unexpected type
	 */
	GroundworkEditor(INotebookBean parent, boolean storylineEntry)
	{
		// New storyline entry being added
		LOGGER.debug("INotebookBean constructor");
		// Both flags are fixed to true whatever storylineEntry holds, so Delete starts disabled
		// and species and variety are locked.
		addingItem = true;
		newStorylineEntry = true;
		thisValueBean = new GroundworkBean();

		// The pattern switch copies context from the parent, and its explicit null case rejects
		// null instead of failing later. Each branch also sets earliestDate, which initialize uses
		// as the lowest date the picker accepts, so the new entry cannot come before the record it
		// follows.
		switch (parent){
			case null :
				LOGGER.debug("null");
				throw new IllegalArgumentException("parent must not be null");
			// A husbandry parent always supplies species and location; variety is copied only when
			// the parent has one.
			case HusbandryBean husbandry :
				LOGGER.debug("Husbandry: {}", husbandry);
				thisValueBean.setPlantSpecies(husbandry.getPlantSpecies());
				if (husbandry.hasPlantVariety()){
					thisValueBean.setPlantVariety(husbandry.getPlantVariety());
				}
				thisValueBean.setLocation(husbandry.getLocation());
				earliestDate = husbandry.getDate();
				break;
			// A purchase item supplies species and variety only when its category is plant-like;
			// it supplies no location, and the earliest date comes from the parent purchase.
			case PurchaseItemBean purchaseItem :
				LOGGER.debug("Purchase Item: {}", purchaseItem);
				if (purchaseItem.getProductCategory().isPlantLike()){
					thisValueBean.setPlantSpecies(purchaseItem.getPlantSpecies());
					if (purchaseItem.hasPlantVariety()){
						thisValueBean.setPlantVariety(purchaseItem.getPlantVariety());
					}
				}
				earliestDate = purchaseItem.getPurchase().getDate();
				break;
			// Variety is copied only inside the species check, so a parent with a variety but no
			// species passes on neither.
			case GroundworkBean groundwork    :
				LOGGER.debug("Groundwork: {}", groundwork);
				if (groundwork.hasPlantSpecies()){
					thisValueBean.setPlantSpecies(groundwork.getPlantSpecies());
					if (groundwork.hasPlantVariety()){
						thisValueBean.setPlantVariety(groundwork.getPlantVariety());
					}
				}
				thisValueBean.setLocation(groundwork.getLocation());
				earliestDate = groundwork.getDate();
				break;
			case AfflictionEventBean affliction     :
				LOGGER.debug("Affliction event: {}", affliction);
				if (affliction.hasPlantSpecies()){
					thisValueBean.setPlantSpecies(affliction.getPlantSpecies());
					if (affliction.hasPlantVariety()){
						thisValueBean.setPlantVariety(affliction.getPlantVariety());
					}
				}
				thisValueBean.setLocation(affliction.getLocation());
				earliestDate = affliction.getDate();
				break;
			// Any other INotebookBean type is refused.
			default :
				LOGGER.debug("unknown");
				throw new IllegalArgumentException(
					"unexpected parent type: " + parent.getType()
				);
		}

		// The form must load last, because FXMLLoader.load calls initialize, which reads
		// thisValueBean, the two flags and earliestDate.
		loadForm();
	}


	/**
	 * @param   thisValue  The {@link GroundworkBean} to be viewed/altered/deleted
	 */
	GroundworkEditor(GroundworkBean thisValue)
	{
		// Bean may be null; if so, it's a new storyline commencement
		thisValueBean = thisValue != null? thisValue: new GroundworkBean();
		addingItem = thisValue == null;
		newStorylineEntry = false;
		loadForm();
	}


	private void loadForm()
	{
		FXMLLoader loader = new FXMLLoader(
			getClass().getResource("/fxml/GroundworkEditor.fxml"),
			ResourceBundle.getBundle("notebook")
		);
		loader.setRoot(this);
		loader.setController(this);
		try
		{
			loader.load();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}


	@FXML
	@SuppressWarnings("unused")
	private void initialize()
	{
		EntryMessage traceEntry = LOGGER.traceEntry("initialize()");

		EditorCommentTableHandler<GroundworkBean> commentCat =
				new EditorCommentTableHandler<>(resources);
		commentCat.constructCommentTable(
			tbvComment, tbvCommentDate, tbvCommentText, thisValueBean
		);

		thisValueBean.setSaveRequired(true);

		dtpDate.setConverter(null);
		dtpDate.valueProperty().bindBidirectional(thisValueBean.dateProperty());

		// The lowest allowed date is the later of the checker's minimum and earliestDate. For
		// example, if the checker allows the first of a month but the parent is dated the tenth,
		// the tenth wins. earliestDate defaults to LocalDate.MIN, so for an existing record only
		// the checker's bound applies.
		EditorDateRangeChecker dateRangeChecker =
				new EditorDateRangeChecker(thisValueBean);
		LocalDate minDate = dateRangeChecker.getMinDate();
		if (earliestDate.isAfter(minDate))
			minDate = earliestDate;
		LocalDate maxDate = dateRangeChecker.getMaxDate();
		LOGGER.debug("minDate: {}, maxDate: {}", minDate, maxDate);
		dtpDate.setMandatory()
			.setMinValidDate(minDate)
			.setMaxValidDate(maxDate);

		parentGroundworkActivity.valueProperty().bindBidirectional(
			thisValueBean.groundworkActivityProperty()
		);

		parentPlantSpecies.valueProperty().bindBidirectional(
			thisValueBean.plantSpeciesProperty()
		);

		parentPlantVariety.valueProperty().bindBidirectional(
			thisValueBean.plantVarietyProperty()
		);
		// The variety combo follows the chosen species, so its choices change whenever the species
		// picker changes.
		parentPlantVariety.plantSpeciesProperty().bind(
			parentPlantSpecies.valueProperty()
		);

		// For a new storyline entry, species and variety come from the parent and are locked.
		if (newStorylineEntry)
		{
			LOGGER.trace("newStorylineEntry: locking off PlantSpecies/Variety");
			parentPlantSpecies.setDisable(true);
			parentPlantVariety.setDisable(true);
		}
		// A record passed in that already has an ancestor or descendant is locked the same way; a
		// GNDBException from the lookup goes to PanicHandler.
		if (!addingItem) {
			try {
				if (thisValueBean.hasAncestor() || thisValueBean.hasDescendant()){
					LOGGER.trace("in a story line: locking off PlantSpecies/Variety");
					parentPlantSpecies.setDisable(true);
					parentPlantVariety.setDisable(true);
				}
			}
			catch (GNDBException xcp) {
				PanicHandler.panic(xcp);
			}
		}
		parentLocation.valueProperty().bindBidirectional(
			thisValueBean.locationProperty()
		);

		fldQuantity.textProperty().bindBidirectional(
			thisValueBean.quantityProperty()
		);
		// Quantity text is limited to 255 characters.
		fldQuantity.setTextFormatter(
			MaxLengthTextFormatter.getFormatter(255)
		);

		// Save stays disabled until both a date and an activity are chosen.
		btnSave.disableProperty().bind(
			dtpDate.valueProperty().isNull()
				.or(
					parentGroundworkActivity.valueProperty().isNull()
				)
		);

		try {
			// Delete is off for a new record or when the bean reports that it cannot be deleted.
			btnDelete.setDisable(addingItem || !thisValueBean.canDelete());
		}
		catch (GNDBException xcp) {
			PanicHandler.panic(xcp);
		}

		// Focus is requested on a later pulse because during initialize the picker is not yet
		// showing in a scene.
		Platform.runLater(() -> dtpDate.requestFocus());

		LOGGER.traceExit(traceEntry);
	}


	@Override
	public void setLoadSplit(Consumer<Node> loadSplit)
	{
		this.loadSplit = loadSplit;
	}

	@Override
	public void setClearSplit(Consumer<Node> clearSplit)
	{
		this.clearSplit = clearSplit;
	}

	@Override
	public void setLoadTab(BiConsumer<String, Node> loadTab)
	{
		this.loadTab = loadTab;
	}

	@Override
	public void setClearTab(Consumer<Node> clearTab)
	{
		this.clearTab = clearTab;
	}

	/**
	 * Consuming the close event keeps the tab open while the user declines to discard changes;
	 * otherwise the edits are cancelled.
	 */
	@Override
	public void clearUpOnClose(Event event)
	{
		if (isCancelDenied())
		{
			event.consume();
		}
		else thisValueBean.cancelEdit();
	}


	@FXML
	@SuppressWarnings("unused")
	private void btnCancelOnAction(ActionEvent event)
	{
		EntryMessage traceEntry = LOGGER.traceEntry("btnCancelOnAction()");

		if (thisValueBean == null)
		{
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(traceEntry);
			return;
		}
		if (isCancelDenied())
		{
			return;
		}

		// Edits are rolled back before the tab is removed.
		thisValueBean.cancelEdit();
		clearTab.accept(this);

		LOGGER.traceExit(traceEntry);
	}


	/**
	 * The user is asked only when the bean needs saving; with nothing to save, cancelling is never
	 * refused.
	 */
	private boolean isCancelDenied()
	{
		return thisValueBean.needSave()
			? new NotebookEditorCanceller<GroundworkBean>(resources)
				.isCancelDenied(thisValueBean)
			: false;
	}


	@FXML
	@SuppressWarnings("unused")
	private void btnDeleteOnAction(ActionEvent event)
	{
		EntryMessage traceEntry = LOGGER.traceEntry("btnDeleteOnAction()");

		if (thisValueBean == null)
		{
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(traceEntry);
			return;
		}

		// The host is notified only when the deleter reports success. A fresh Object always
		// differs from the previous value, so listeners get a change event each time.
		if (new NotebookBeanDeleter<GroundworkBean>(resources)
			.deleteItemImpl(thisValueBean))
		{
			deletedBeanProperty().setValue(new Object());
			clearTab.accept(this);
		}

		LOGGER.traceExit(traceEntry);
	}


	@FXML
	@SuppressWarnings("unused")
	private void btnSaveOnAction(ActionEvent event)
	{
		EntryMessage traceEntry = LOGGER.traceEntry("btnSaveOnAction()");

		if (thisValueBean == null)
		{
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(traceEntry);
			return;
		}

		try
		{
			thisValueBean.save();
		}
		catch (GNDBException xcp)
		{
			PanicHandler.panic(xcp);
		}
		// Listeners registered by the opener, such as a catalogue table, receive the saved bean
		// through this property.
		newBeanProperty().setValue(thisValueBean);
		clearTab.accept(this);

		LOGGER.traceExit(traceEntry);
	}


	/**
	 * Lazy creation gives callers that add listeners after construction the same property instance
	 * that btnSaveOnAction later sets.
	 */
	SimpleObjectProperty<GroundworkBean> newBeanProperty()
	{
		if (newBean == null) newBean = new SimpleObjectProperty<>();
		return newBean;
	}

	private SimpleObjectProperty<Object> deletedBean;


	/**
	 * Created on first use, like newBeanProperty; its value carries no meaning beyond signalling
	 * that a delete succeeded.
	 */
	SimpleObjectProperty<Object> deletedBeanProperty()
	{
		if (deletedBean == null) deletedBean = new SimpleObjectProperty<>();
		return deletedBean;
	}

}
