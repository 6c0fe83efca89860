/*
 * Shows a notebook's diary as a JavaFX table with one row per entry, and opens editor tabs to add,
 * change, delete or link entries. The layout comes from an FXML file, and the loader injects the
 * controls and calls initialize. setDiary hands in a list of DiaryBean that this pane keeps and
 * changes in place. updateDiary turns that list into IndexedDiaryBean rows through buildIndexes,
 * which sorts by date and records each row's position in its date, purchase and sale group; the
 * cell classes use these positions for styling and to decide which cells can be edited. Each menu
 * handler opens an editor through the loadTab callback, then listens on the editor's new-bean or
 * deleted-bean property to update the shared list and rebuild the rows.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.AfflictionBean;
import uk.co.ixvotro.fxbean.AfflictionEventBean;
import uk.co.ixvotro.fxbean.GroundworkActivityBean;
import uk.co.ixvotro.fxbean.GroundworkBean;
import uk.co.ixvotro.fxbean.HusbandryBean;
import uk.co.ixvotro.fxbean.HusbandryClassBean;
import uk.co.ixvotro.fxbean.JournalBean;
import uk.co.ixvotro.fxbean.LocationBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;
import uk.co.ixvotro.fxbean.PurchaseBean;
import uk.co.ixvotro.fxbean.PurchaseItemBean;
import uk.co.ixvotro.fxbean.SaleBean;
import uk.co.ixvotro.fxbean.SaleItemBean;
import uk.co.ixvotro.fxbean.WeatherBean;
import uk.co.ixvotro.fxbean.WeatherConditionBean;
import uk.co.ixvotro.fxbean.WildlifeBean;
import uk.co.ixvotro.fxbean.WildlifeSpeciesBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.SimpleMoney;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * The host wires this pane in through the INotebookLoadable setters. Its handlers read theDiary
 * and loadTab, so setDiary and setLoadTab must have been called before the user acts on the table.
 */
final class DiaryTab extends AnchorPane implements INotebookLoadable {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Static copies of the DiaryIcons shapes, so every instance and every cell shares the same
	 * eight SVGPath objects when setGraphicOnLabel builds a label icon.
	 */
	private static final SVGPath afflictionGraphic = DiaryIcons.afflictionGraphic;
	private static final SVGPath groundworkGraphic = DiaryIcons.groundworkGraphic;
	private static final SVGPath husbandryGraphic = DiaryIcons.husbandryGraphic;
	private static final SVGPath journalGraphic = DiaryIcons.journalGraphic;
	private static final SVGPath purchaseGraphic = DiaryIcons.purchaseGraphic;
	private static final SVGPath saleGraphic = DiaryIcons.saleGraphic;
	private static final SVGPath weatherGraphic = DiaryIcons.weatherGraphic;
	private static final SVGPath wildlifeGraphic = DiaryIcons.wildlifeGraphic;

	/**
	 * The add menu. Each of its items is wired in the FXML to one of the mnubtnAdd handlers below.
	 */
	@FXML
    private MenuButton btnAdd;
    /**
     * Context menu items. ctxmnuTopOnAction enables or disables them for the selected row each
     * time it runs.
     */
    @FXML
    private MenuItem ctxmnuDelete;
    @FXML
    private MenuItem ctxmnuTopHistory;
    @FXML
    private MenuItem ctxmnuAncestors;
    @FXML
    private MenuItem ctxmnuDescendants;
    @FXML
    private MenuItem ctxmnuNewDescendant;
    @FXML
    private MenuItem ctxmnuNewHusbandry;
    @FXML
    private MenuItem ctxmnuNewSale;

    @FXML
    private MenuItem ctxmnuDropLeaf;

	@FXML
    private Button btnChange;
    @FXML
    private Button btnDelete;
    /**
     * Every column is typed on IndexedDiaryBean for both the row and the cell value, so each cell
     * receives the whole row and chooses its own field by checking which column it belongs to.
     */
    @FXML
    private TableView<IndexedDiaryBean> diaryTable;
    @FXML
    private TableColumn<IndexedDiaryBean, IndexedDiaryBean> diaryColDate;
    @FXML
    private TableColumn<IndexedDiaryBean, IndexedDiaryBean> colMainTitle;
    @FXML
    private TableColumn<IndexedDiaryBean, IndexedDiaryBean> colSubTitle;
    @FXML
    private TableColumn<IndexedDiaryBean, IndexedDiaryBean> colVariety;
    @FXML
    private TableColumn<IndexedDiaryBean, IndexedDiaryBean> colDetail;
    @FXML
    private TableColumn<IndexedDiaryBean, IndexedDiaryBean> colComment;

	/**
	 * FXMLLoader fills this field with the bundle given to it in the constructor. Menu handlers
	 * use it for tab titles, and it is also passed to the row and comment-cell helpers.
	 */
	@FXML
	private ResourceBundle resources;

	/**
	 * Callbacks from the host. loadTab opens a node in a new tab under the given title, and the
	 * row factory copies the split callbacks into each row it creates.
	 */
	private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;

    /**
     * The list shared with the caller of setDiary. It stays null until that call, and every add,
     * change and delete handler updates it before rebuilding the table from it.
     */
    private List<DiaryBean> theDiary = null;

    DiaryTab() {
    	FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/DiaryTab.fxml"), ResourceBundle.getBundle("notebook"));
    	loader.setRoot(this);
    	loader.setController(this);
    	try {
			loader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }

    /**
     * Runs once, during FXML loading. It sets up cell factories, resizing, button enabling and the
     * row factory, but loads no data; rows only appear after setDiary.
     */
    @FXML
    public void initialize() {
    	EntryMessage msg = LOGGER.traceEntry("initialize()");
    	// The value factory wraps the whole row bean, not a single property, so the same
    	// DateTableCell, TextTableCell or CommentTableCell class can serve a column and pick its
    	// data when it draws.
    	diaryColDate.setCellValueFactory((column) -> {
    		return new SimpleObjectProperty<IndexedDiaryBean>(column.getValue());
    	});
    	diaryColDate.setCellFactory((column) -> new DateTableCell());
    	colMainTitle.setCellValueFactory((column) -> { return new SimpleObjectProperty<>(column.getValue()); });
    	colMainTitle.setCellFactory((column) -> new TextTableCell());
    	colSubTitle.setCellValueFactory((column) -> { return new SimpleObjectProperty<>(column.getValue()); });
    	colSubTitle.setCellFactory((column) -> new TextTableCell());
    	colVariety.setCellValueFactory((column) -> { return new SimpleObjectProperty<>(column.getValue()); });
    	colVariety.setCellFactory((column) -> new TextTableCell());
    	colDetail.setCellValueFactory((column) -> { return new SimpleObjectProperty<>(column.getValue()); });
    	colDetail.setCellFactory((column) -> new TextTableCell());
    	colComment.setCellValueFactory((column) -> { return new SimpleObjectProperty<>(column.getValue()); });
    	colComment.setCellFactory((column) -> new CommentTableCell());

    	// Column widths are handled by NotebookResizer for this table.
    	diaryTable.setColumnResizePolicy(NotebookResizer.using(diaryTable));

    	// Change is disabled exactly when nothing is selected, through a binding, so it needs no
    	// manual updates.
    	btnChange.disableProperty().bind(diaryTable.getSelectionModel().selectedItemProperty().isNull());
    	// Delete is enabled from canDelete on each new selection. When the selection becomes null
    	// the listener does nothing and the button keeps its last state. A GNDBException from the
    	// check goes to PanicHandler.
    	diaryTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
    		if (newValue != null) {
    			try {
					btnDelete.disableProperty().setValue(!newValue.canDelete());
				} catch (GNDBException e) {
					PanicHandler.panic(e);
				}
    		}
    	});

    	// The factory reads the split and tab callbacks when each row is created. Rows built
    	// before the setters are called keep whatever values were present then.
    	diaryTable.setRowFactory((view) -> {
    		final DiaryTabDDTableRow row = new DiaryTabDDTableRow(resources);
    		row.setLoadSplit(loadSplit);
            row.setClearSplit(clearSplit);
            row.setLoadTab(loadTab);
    		return row;
    	});

    	LOGGER.traceExit(msg);
    }

    /**
     * Finds the row for an entry that was just added. It compares the entry type first and then
     * calls sameAs on the underlying beans, selects the first match and stops. With no match the
     * selection stays as it was. It must run after updateDiary, because the new row exists only
     * after the rebuild.
     */
    private void selectNewBean(DiaryBean newBean) {
    	for (IndexedDiaryBean idb : diaryTable.getItems()) {
    		if (newBean.getItemType() == idb.beanType()) {
    			if (newBean.getItem().sameAs(idb.getItem().getItem())) {
    				diaryTable.getSelectionModel().select(idb);
    				break;
    			}
    		}
    	}
    }

    @FXML
    private void mnubtnAddHusbandryOnAction(ActionEvent event) {
    	EntryMessage msg = LOGGER.traceEntry("mnubtnAddHusbandryOnAction()");
    	HusbandryEditor husbandryEditor = new HusbandryEditor();
    	loadTab.accept(resources.getString("tab.husbandry"), husbandryEditor);
    	husbandryEditor.newBeanProperty().addListener((observable, oldValue, newValue) -> {
    		HusbandryBean newBean = newValue;
    		DiaryBean newDiaryBean = DiaryBean.from(newBean);
    		theDiary.add(newDiaryBean);
    		updateDiary();
    		selectNewBean(newDiaryBean);
    	});
    	LOGGER.traceExit(msg);
    }

    @FXML
    private void mnubtnAddPurchaseOnAction(ActionEvent event) {
    	EntryMessage msg = LOGGER.traceEntry("mnubtnAddPurchaseOnAction()");
    	PurchaseEditor purchaseEditor = new PurchaseEditor();
    	loadTab.accept(resources.getString("tab.purchase"), purchaseEditor);
    	purchaseEditor.newBeanProperty().addListener((observable, oldValue, newValue) -> {
    		PurchaseBean newBean = newValue;
    		DiaryBean newDiaryBean = DiaryBean.from(newBean);
    		theDiary.add(newDiaryBean);
    		// If reading the items throws, PanicHandler receives the exception. Entries already
    		// added stay in the list, and the table is still rebuilt afterwards.
    		try {
	    		for (PurchaseItemBean pib: newBean.getPurchaseItem()) {
	    			theDiary.add(DiaryBean.from(pib));
	    		}
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
    		updateDiary();
    		selectNewBean(newDiaryBean);
    	});
    	LOGGER.traceExit(msg);
    }

    @FXML
    private void mnubtnAddGroundworkOnAction(ActionEvent event) {
    	EntryMessage msg = LOGGER.traceEntry("mnubtnAddGroundworkOnAction()");
    	GroundworkEditor groundworkEditor = new GroundworkEditor();
    	loadTab.accept(resources.getString("tab.groundwork"), groundworkEditor);
    	groundworkEditor.newBeanProperty().addListener((observable, oldValue, newValue) -> {
    		GroundworkBean newBean = newValue;
    		DiaryBean newDiaryBean = DiaryBean.from(newBean);
    		theDiary.add(newDiaryBean);
    		updateDiary();
    		selectNewBean(newDiaryBean);
    	});
    	LOGGER.traceExit(msg);
    }

    @FXML
    private void mnubtnAddAfflictionOnAction(ActionEvent event) {
    	EntryMessage msg = LOGGER.traceEntry("mnubtnAddAfflictionOnAction()");
    	AfflictionEventEditor afflictionEditor = new AfflictionEventEditor();
    	loadTab.accept(resources.getString("tab.affliction"), afflictionEditor);
    	afflictionEditor.newBeanProperty().addListener((observable, oldValue, newValue) -> {
    		AfflictionEventBean newBean = newValue;
    		DiaryBean newDiaryBean = DiaryBean.from(newBean);
    		theDiary.add(newDiaryBean);
    		updateDiary();
    		selectNewBean(newDiaryBean);
    	});
    	LOGGER.traceExit(msg);
    }

    @FXML
    private void mnubtnAddWeatherOnAction(ActionEvent event) {
    	EntryMessage msg = LOGGER.traceEntry("mnubtnAddWeatherOnAction()");
    	WeatherEditor weatherEditor = new WeatherEditor();
    	loadTab.accept(resources.getString("tab.weather"), weatherEditor);
    	weatherEditor.newBeanProperty().addListener((observable, oldValue, newValue) -> {
    		WeatherBean newBean = newValue;
    		DiaryBean newDiaryBean = DiaryBean.from(newBean);
    		theDiary.add(newDiaryBean);
    		updateDiary();
    		selectNewBean(newDiaryBean);
    	});
    	LOGGER.traceExit(msg);
    }

    @FXML
    private void mnubtnAddWildlifeOnAction(ActionEvent event) {
    	EntryMessage msg = LOGGER.traceEntry("mnubtnAddWildlifeOnAction()");
    	WildlifeEditor wildlifeEditor = new WildlifeEditor();
    	loadTab.accept(resources.getString("tab.wildlife"), wildlifeEditor);
    	wildlifeEditor.newBeanProperty().addListener((observable, oldValue, newValue) -> {
    		WildlifeBean newBean = newValue;
    		DiaryBean newDiaryBean = DiaryBean.from(newBean);
    		theDiary.add(newDiaryBean);
    		updateDiary();
    		selectNewBean(newDiaryBean);
    	});
    	LOGGER.traceExit(msg);
    }

    @FXML
    private void mnubtnAddSaleOnAction(ActionEvent event) {
    	EntryMessage msg = LOGGER.traceEntry("mnubtnAddSaleOnAction()");
    	SaleEditor saleEditor = new SaleEditor();
    	loadTab.accept(resources.getString("tab.sales"), saleEditor);
    	saleEditor.newBeanProperty().addListener((observable, oldValue, newValue) -> {
    		SaleBean newBean = newValue;
    		DiaryBean newDiaryBean = DiaryBean.from(newBean);
    		theDiary.add(newDiaryBean);
    		try {
	    		for (SaleItemBean sib: newBean.getSaleItem()) {
	    			theDiary.add(DiaryBean.from(sib));
	    		}
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
    		updateDiary();
    		selectNewBean(newDiaryBean);
    	});
    	LOGGER.traceExit(msg);
    }

    @FXML
    private void mnubtnAddJournalOnAction(ActionEvent event) {
    	EntryMessage msg = LOGGER.traceEntry("mnubtnAddJournalOnAction()");
    	JournalEditor journalEditor = new JournalEditor();
    	loadTab.accept(resources.getString("tab.journal"), journalEditor);
    	journalEditor.newBeanProperty().addListener((observable, oldValue, newValue) -> {
    		JournalBean newBean = newValue;
    		DiaryBean newDiaryBean = DiaryBean.from(newBean);
    		theDiary.add(newDiaryBean);
    		updateDiary();
    		selectNewBean(newDiaryBean);
    	});
    	LOGGER.traceExit(msg);
    }

    @FXML
    private void btnChangeOnAction(ActionEvent event) {
    	EntryMessage msg = LOGGER.traceEntry("btnChangeOnAction()");
		ctxmnuChangeOnAction(event);
		LOGGER.traceExit(msg);
    }

    /**
     * delete action
     * @throws GNDBException
     */
    @FXML
    private void btnDeleteOnAction(ActionEvent event) throws GNDBException {
    	EntryMessage msg = LOGGER.traceEntry("btnDeleteOnAction()");
		ctxmnuDeleteOnAction(event);
		LOGGER.traceExit(msg);
    }

    @FXML
    private void ctxmnuTopOnAction(WindowEvent event) {
    	EntryMessage msg = LOGGER.traceEntry("ctxmnuTopOnAction()");
    	final IndexedDiaryBean bean = diaryTable.getSelectionModel().getSelectedItem();
    	if (bean == null) {
    		LOGGER.debug("no item selected in Table");
    		return;
    	}
    	try {
			ctxmnuDelete.setDisable(!bean.canDelete());
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}
    	// Viewing the history is disabled for weather, wildlife, purchase, journal and sale
    	// entries. It stays enabled for the other entry types.
    	ctxmnuTopHistory.setDisable(
    			bean.getItem().getItemType() == NotebookEntryType.WEATHER ||
    			bean.getItem().getItemType() == NotebookEntryType.WILDLIFE ||
    			bean.getItem().getItemType() == NotebookEntryType.PURCHASE ||
    			bean.getItem().getItemType() == NotebookEntryType.JOURNAL ||
    			bean.getItem().getItemType() == NotebookEntryType.SALE
    			);
    	// Both flags start false, so if the history lookup fails and PanicHandler returns, the
    	// ancestor and descendant items are disabled.
    	boolean hasAncestor = false;
    	boolean hasDescendant = false;
    	try {
			hasAncestor = bean.hasAncestor();
	    	hasDescendant = bean.hasDescendant();
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}
    	ctxmnuAncestors.setDisable(!hasAncestor);
    	ctxmnuDescendants.setDisable(!hasDescendant);
    	ctxmnuNewDescendant.setDisable(bean.getItem().getItemType() == NotebookEntryType.SALEITEM);
    	ctxmnuNewSale.setDisable(bean.getItem().getItemType() == NotebookEntryType.PURCHASE || bean.getItem().getItemType() == NotebookEntryType.PURCHASEITEM);
    	// enableDescend is true for a purchase, and for a purchase item, affliction event or
    	// groundwork that has no plant species. It is passed to setDisable, so true disables both
    	// "new husbandry" and "new sale". For example, groundwork without a plant species disables
    	// both items.
    	boolean enableDescend = bean.getItem().getItemType() == NotebookEntryType.PURCHASE;
    	enableDescend = enableDescend ||
    			(bean.getItem().getItemType() == NotebookEntryType.PURCHASEITEM &&
    			 !((PurchaseItemBean)bean.getItem().getItem()).hasPlantSpecies());
    	enableDescend = enableDescend ||
    			(bean.getItem().getItemType() == NotebookEntryType.AFFLICTIONEVENT &&
    			 !((AfflictionEventBean)bean.getItem().getItem()).hasPlantSpecies());
    	enableDescend = enableDescend ||
    			(bean.getItem().getItemType() == NotebookEntryType.GROUNDWORK &&
    			 !((GroundworkBean)bean.getItem().getItem()).hasPlantSpecies());
    	ctxmnuNewHusbandry.setDisable(enableDescend);
    	ctxmnuNewSale.setDisable(enableDescend);
    	// Despite its name, true disables the item. Drop leaf stays enabled only for an entry that
    	// is neither a purchase nor a purchase item, has no descendant and has an ancestor, which
    	// are the same conditions ctxmnuDropLeafOnAction checks again.
    	boolean enableDropLeaf =
    			bean.getItem().getItemType() == NotebookEntryType.PURCHASE ||
    			bean.getItem().getItemType() == NotebookEntryType.PURCHASEITEM ||
    			hasDescendant ||
    			!hasAncestor;
    	ctxmnuDropLeaf.setDisable(enableDropLeaf);
    	LOGGER.traceExit(msg);
    }

    /**
     * Open the correct type of editor for the selected item.
     * A listener on the deleted bean removes the item from the table.
     * For purchases and sales a second listener rebuilds the item entries
     * in the diary list when the editor returns the modified bean.
     * @param event - the menuitem on Action
     */
    @FXML
    private void ctxmnuChangeOnAction(ActionEvent event) {
    	EntryMessage msg = LOGGER.traceEntry("ctxmnuChangeOnAction()");
    	// Nothing happens when no row is selected or the row wraps no entry. Each case casts
    	// getItem() to the bean class matching getItemType(), so type and bean class must agree.
    	IndexedDiaryBean selectedBean = diaryTable.getSelectionModel().getSelectedItem();
    	if (selectedBean == null) {
    		return;
    	}
    	DiaryBean bean = selectedBean.getItem();
    	if (bean == null) {
    		return;
    	}
    	// Each editor gets a listener on its deleted bean so the entry leaves the list and its row
    	// disappears from the table at once.
    	switch (bean.getItemType()) {
			case AFFLICTIONEVENT: {
				LOGGER.debug("DiaryTabController: ctxmnuChangeOnAction: afflictionEvent: {}", bean);
		    	AfflictionEventEditor afflictionEditor = new AfflictionEventEditor((AfflictionEventBean)bean.getItem());
		    	loadTab.accept(resources.getString("tab.affliction"), afflictionEditor);
		    	afflictionEditor.deletedBeanProperty().addListener((observable, oldValue, newValue) -> {
		    		theDiary.remove(bean);
		    		diaryTable.getItems().remove(selectedBean);
		    	});
				break;
			}
			case GROUNDWORK: {
				LOGGER.debug("DiaryTabController: ctxmnuChangeOnAction: groundwork: {}", bean);
				GroundworkEditor groundworkEditor = new GroundworkEditor((GroundworkBean)bean.getItem());
		    	loadTab.accept(resources.getString("tab.groundwork"), groundworkEditor);
		    	groundworkEditor.deletedBeanProperty().addListener((observable, oldValue, newValue) -> {
		    		theDiary.remove(bean);
		    		diaryTable.getItems().remove(selectedBean);
		    	});
				break;
			}
			case HUSBANDRY: {
				LOGGER.debug("DiaryTabController: ctxmnuChangeOnAction: husbandry: {}", bean);
				HusbandryEditor husbandryEditor = new HusbandryEditor((HusbandryBean)bean.getItem());
		    	loadTab.accept(resources.getString("tab.husbandry"), husbandryEditor);
		    	husbandryEditor.deletedBeanProperty().addListener((observable, oldValue, newValue) -> {
		    		theDiary.remove(bean);
		    		diaryTable.getItems().remove(selectedBean);
		    	});
				break;
			}
			case JOURNAL: {
				LOGGER.debug("DiaryTabController: ctxmnuChangeOnAction: journal: {}", bean);
				JournalEditor journalEditor = new JournalEditor((JournalBean)bean.getItem());
		    	loadTab.accept(resources.getString("tab.journal"), journalEditor);
		    	journalEditor.deletedBeanProperty().addListener((observable, oldValue, newValue) -> {
		    		theDiary.remove(bean);
		    		diaryTable.getItems().remove(selectedBean);
		    	});
				break;
			}
			case PURCHASE: {
				LOGGER.debug("DiaryTabController: ctxmnuChangeOnAction: purchase: {}", bean);
				PurchaseEditor purchaseEditor = new PurchaseEditor((PurchaseBean)bean.getItem());
		    	loadTab.accept(resources.getString("tab.purchase"), purchaseEditor);
		    	purchaseEditor.deletedBeanProperty().addListener((observable, oldValue, newValue) -> {
		    		theDiary.remove(bean);
		    		diaryTable.getItems().remove(selectedBean);
		    	});
		    	// When the editor publishes the saved purchase, the listener removes every
		    	// purchase-item entry whose purchase is sameAs the old one, moves the purchase
		    	// entry to the end of the list and appends fresh item entries from the saved bean.
		    	// The item rows then follow the edited item list. A null new value is ignored.
		    	purchaseEditor.newBeanProperty().addListener((observableProperty, pbOld, pbNew) -> {
		    		PurchaseBean pb = pbNew;
		    		if (pb == null) {
		    			return;
		    		}
		    		final PurchaseBean oldPB = (PurchaseBean)bean.getItem();
		    		LOGGER.debug("newval==pb: {}", pb==oldPB);
					List<DiaryBean> purchaseBeans = new ArrayList<>();
					for (DiaryBean db : theDiary) {
						if (db.getItemType()==NotebookEntryType.PURCHASEITEM) {
							if (((PurchaseItemBean)db.getItem()).getPurchase().sameAs(oldPB)) {
								purchaseBeans.add(db);
							}
						}
					}
					theDiary.removeAll(purchaseBeans);
					// Removing and re-adding places the purchase entry after any others. The
					// stable date sort in buildIndexes then keeps it directly ahead of the item
					// entries appended next on the same date, which its group counters need.
					theDiary.remove(bean);
					theDiary.add(bean);
		    		try {
						for (PurchaseItemBean pibNew: pb.getPurchaseItem()) {
							theDiary.add(DiaryBean.from(pibNew));
						}
					} catch (GNDBException e) {
						PanicHandler.panic(e);
					}
					updateDiary();
		    	});
				break;
			}
			// A purchase item is edited through its parent purchase, so the editor is given the
			// purchase, not the item.
			case PURCHASEITEM: {
				LOGGER.debug("DiaryTabController: ctxmnuChangeOnAction: purchaseItem: {}", bean);
				PurchaseItemBean pib = (PurchaseItemBean)bean.getItem();
				PurchaseEditor purchaseEditor = new PurchaseEditor(pib.getPurchase());
		    	loadTab.accept(resources.getString("tab.purchase"), purchaseEditor);
		    	purchaseEditor.deletedBeanProperty().addListener((observable, oldValue, newValue) -> {
		    		theDiary.remove(bean);
		    		diaryTable.getItems().remove(selectedBean);
		    	});
		    	purchaseEditor.newBeanProperty().addListener((observableProperty, pbOld, pbNew) -> {
		    		PurchaseBean pb = pbNew;
		    		if (pb == null) {
		    			return;
		    		}
		    		final PurchaseBean oldPB = pib.getPurchase();
		    		LOGGER.debug("newval==pb: {}", pb==oldPB);
					// The scan collects both the old purchase entry and its item entries, keeps a
					// reference to the purchase entry and removes them all. It re-adds the
					// purchase entry before the fresh items, so the purchase comes first in its
					// group again.
					List<DiaryBean> purchaseBeans = new ArrayList<>();
					DiaryBean thePurchaseBean = null;
					for (DiaryBean db : theDiary) {
						if (db.getItemType()==NotebookEntryType.PURCHASEITEM) {
							if (((PurchaseItemBean)db.getItem()).getPurchase().sameAs(oldPB)) {
								purchaseBeans.add(db);
							}
						} else if (db.getItemType()==NotebookEntryType.PURCHASE) {
							if (db.getItem().sameAs(oldPB)) {
								purchaseBeans.add(db);
								thePurchaseBean = db;
							}
						}
					}
					theDiary.removeAll(purchaseBeans);
					theDiary.add(thePurchaseBean);
		    		try {
						for (PurchaseItemBean pibNew: pb.getPurchaseItem()) {
							theDiary.add(DiaryBean.from(pibNew));
						}
					} catch (GNDBException e) {
						PanicHandler.panic(e);
					}
					updateDiary();
		    	});
				break;
			}
			case SALE: {
				LOGGER.debug("DiaryTabController: ctxmnuChangeOnAction: sale: {}", bean);
				SaleEditor saleEditor = new SaleEditor((SaleBean)bean.getItem());
		    	loadTab.accept(resources.getString("tab.sales"), saleEditor);
		    	saleEditor.deletedBeanProperty().addListener((observable, oldValue, newValue) -> {
		    		theDiary.remove(bean);
		    		diaryTable.getItems().remove(selectedBean);
		    	});
		    	// Same rebuild as for a purchase: drop the old sale's item entries, move the sale
		    	// entry to the end and append an entry for each item of the saved sale. A null new
		    	// value is ignored.
		    	saleEditor.newBeanProperty().addListener((observableProperty, pbOld, pbNew) -> {
		    		SaleBean sb = pbNew;
		    		LOGGER.debug("DiaryTabController: ctxmnuChangeOnAction(Sale): changeListener: oldVal: {}, newVal: {}",pbOld, sb);
		    		if (sb == null) {
		    			return;
		    		}
		    		final SaleBean oldSB = (SaleBean)bean.getItem();
					List<DiaryBean> saleBeans = new ArrayList<>();
					for (DiaryBean db : theDiary) {
						if (db.getItemType()==NotebookEntryType.SALEITEM) {
							if (((SaleItemBean)db.getItem()).getSale().sameAs(oldSB)) {
								saleBeans.add(db);
							}
						}
					}
					theDiary.removeAll(saleBeans);
					theDiary.remove(bean);
					theDiary.add(bean);
		    		LOGGER.debug("DiaryTabController: ctxmnuChangeOnAction(Sale): changeListener: about to add SIs");
		    		try {
						for (SaleItemBean sib: sb.getSaleItem()) {
							LOGGER.debug("adding SI: {}", sib);
							theDiary.add(DiaryBean.from(sib));
						}
					} catch (GNDBException e) {
						PanicHandler.panic(e);
					}
					updateDiary();
		    	});
				break;
			}
			// A sale item is edited through its parent sale. The item is kept in sib so the
			// listener can find the old sale after the editor has saved.
			case SALEITEM: {
				LOGGER.debug("DiaryTabController: ctxmnuChangeOnAction: saleItem: {}", bean);
				SaleEditor saleEditor = new SaleEditor(((SaleItemBean)bean.getItem()).getSale());
				SaleItemBean sib = (SaleItemBean)bean.getItem();
		    	loadTab.accept(resources.getString("tab.sales"), saleEditor);
		    	saleEditor.deletedBeanProperty().addListener((observable, oldValue, newValue) -> {
		    		theDiary.remove(bean);
		    		diaryTable.getItems().remove(selectedBean);
		    	});
		    	saleEditor.newBeanProperty().addListener((observableProperty, pbOld, pbNew) -> {
		    		SaleBean sb = pbNew;
		    		LOGGER.debug("DiaryTabController: ctxmnuChangeOnAction(Sale): changeListener: oldVal: {}, newVal: {}",pbOld, sb);
		    		if (sb == null) {
		    			return;
		    		}
		    		final SaleBean oldSB = sib.getSale();
					// Collects the old sale entry together with its item entries, removes them,
					// and re-adds the sale entry ahead of fresh entries built from the saved
					// sale's items.
					List<DiaryBean> saleBeans = new ArrayList<>();
					DiaryBean theSaleBean = null;
					for (DiaryBean db : theDiary) {
						if (db.getItemType()==NotebookEntryType.SALEITEM) {
							if (((SaleItemBean)db.getItem()).getSale().sameAs(oldSB)) {
								saleBeans.add(db);
							}
						} else if (db.getItemType()==NotebookEntryType.SALE) {
							if (db.getItem().sameAs(oldSB)) {
								saleBeans.add(db);
								theSaleBean = db;
							}
						}
					}
					theDiary.removeAll(saleBeans);
					theDiary.add(theSaleBean);
		    		LOGGER.debug("DiaryTabController: ctxmnuChangeOnAction(Sale): changeListener: about to add SIs");
		    		try {
						for (SaleItemBean sibx: sb.getSaleItem()) {
							LOGGER.debug("adding SI: {}", sibx);
							theDiary.add(DiaryBean.from(sibx));
						}
					} catch (GNDBException e) {
						PanicHandler.panic(e);
					}
					updateDiary();
		    	});
				break;
			}
			case WEATHER: {
				LOGGER.debug("DiaryTabController: ctxmnuChangeOnAction: weather: {}", bean);
				WeatherEditor weatherEditor = new WeatherEditor((WeatherBean)bean.getItem());
		    	loadTab.accept(resources.getString("tab.weather"), weatherEditor);
		    	weatherEditor.deletedBeanProperty().addListener((observable, oldValue, newValue) -> {
		    		theDiary.remove(bean);
		    		diaryTable.getItems().remove(selectedBean);
		    	});
				break;
			}
			case WILDLIFE: {
				LOGGER.debug("DiaryTabController: ctxmnuChangeOnAction: wildlife: {}", bean);
				WildlifeEditor wildlifeEditor = new WildlifeEditor((WildlifeBean)bean.getItem());
		    	loadTab.accept(resources.getString("tab.wildlife"), wildlifeEditor);
		    	wildlifeEditor.deletedBeanProperty().addListener((observable, oldValue, newValue) -> {
		    		theDiary.remove(bean);
		    		diaryTable.getItems().remove(selectedBean);
		    	});
				break;
			}
    	}
    	// Focus is requested through runLater, so it happens after the current event has finished
    	// and not while the new tab is being loaded.
    	Platform.runLater(() -> { diaryTable.requestFocus(); });
    	LOGGER.traceExit(msg);
    }

    @FXML
    private void ctxmnuDeleteOnAction(ActionEvent event) throws GNDBException {
    	EntryMessage msg = LOGGER.traceEntry("ctxmnuDeleteOnAction()");
    	IndexedDiaryBean selectedBean = diaryTable.getSelectionModel().getSelectedItem();
    	// The index is taken before the null checks. indexOf returns -1 when there is no
    	// selection, and the method then returns before the index is used.
    	int selectedIndex = diaryTable.getItems().indexOf(selectedBean);
    	if (selectedBean == null) {
    		return;
    	}
    	if (!selectedBean.canDelete()) {
    		return;
    	}
    	DiaryBean bean = selectedBean.getItem();
    	if (bean == null) {
    		return;
    	}
    	Alert alert = new Alert(Alert.AlertType.CONFIRMATION, resources.getString("alert.confirmdelete"), ButtonType.NO, ButtonType.YES);
    	Optional<ButtonType> result = alert.showAndWait();
		LOGGER.debug("after delete dialog: result:{}, result.get:{}",result, result.orElse(null));
        if (result.isPresent() && result.get() == ButtonType.YES) {
        	LOGGER.debug("after delete confirmed: bean type:{}",bean.getItemType());
        	// Each case casts to the bean class for its type and deletes it. Afterwards the entry
        	// is removed from the shared list and the rows are rebuilt. Scrolling to the old index
        	// keeps the view near where the deleted row used to be.
        	switch (bean.getItemType()) {
    			case AFFLICTIONEVENT:
    				((AfflictionEventBean)bean.getItem()).delete();
    				break;
    			case GROUNDWORK:
    				((GroundworkBean)bean.getItem()).delete();
    				break;
    			case HUSBANDRY:
    				((HusbandryBean)bean.getItem()).delete();
    				break;
    			case JOURNAL:
    				((JournalBean)bean.getItem()).delete();
    				break;
    			case PURCHASE:
    				((PurchaseBean)bean.getItem()).delete();
    				break;
    			case PURCHASEITEM:
    				((PurchaseItemBean)bean.getItem()).delete();
    				break;
    			case SALE:
    				((SaleBean)bean.getItem()).delete();
    				break;
    			case SALEITEM:
    				((SaleItemBean)bean.getItem()).delete();
    				break;
    			case WEATHER:
    				((WeatherBean)bean.getItem()).delete();
    				break;
    			case WILDLIFE:
    				((WildlifeBean)bean.getItem()).delete();
    				break;
    		}
        	theDiary.remove(bean);
        	updateDiary();
        	diaryTable.scrollTo(selectedIndex);
    	}
    	LOGGER.traceExit(msg);
    }

    @FXML
    private void ctxmnuAncestorsOnAction(ActionEvent event) throws GNDBException {
    	EntryMessage msg = LOGGER.traceEntry("ctxmnuAncestorsOnAction()");
    	IndexedDiaryBean selectedBean = diaryTable.getSelectionModel().getSelectedItem();
    	if (selectedBean == null) {
    		return;
    	}
    	if (!selectedBean.hasAncestor()) {
    		return;
    	}
    	DiaryBean bean = selectedBean.getItem();
    	if (bean == null) {
    		return;
    	}
		final StoryLineTree sxl = bean.getAncestors();
		final StoryLineTab dt = new StoryLineTab();
    	loadTab.accept(resources.getString("tab.ancestors"), dt);
    	// The listener is attached before setHistory, so a bean the tab publishes while the
    	// history is being loaded still reaches the diary.
    	dt.newBeanProperty().addListener((observable, oldValue, newValue) -> {
    		DiaryBean newBean = newValue;
    		LOGGER.debug("ctxmnuAncestorsOnAction(): newBean listener: newVal: {}",newBean);
    		theDiary.add(newBean);
    		updateDiary();
    	});
		dt.setHistory(sxl);
    	LOGGER.traceExit(msg);
    }

    @FXML
    private void ctxmnuDescendantsOnAction(ActionEvent event) throws GNDBException {
    	EntryMessage msg = LOGGER.traceEntry("ctxmnuDescendantsOnAction()");
    	IndexedDiaryBean selectedBean = diaryTable.getSelectionModel().getSelectedItem();
    	if (selectedBean == null) {
    		return;
    	}
    	if (!selectedBean.hasDescendant()) {
    		return;
    	}
    	DiaryBean bean = selectedBean.getItem();
    	if (bean == null) {
    		return;
    	}
		final StoryLineTree sxl = bean.getDescendants();
		final StoryLineTab dt = new StoryLineTab();
    	loadTab.accept(resources.getString("tab.descendants"), dt);
    	dt.newBeanProperty().addListener((observable, oldValue, newValue) -> {
    		DiaryBean newBean = newValue;
    		LOGGER.debug("ctxmnuDescendantsOnAction(): newBean listener: newVal: {}",newBean);
    		theDiary.add(newBean);
    		updateDiary();
    	});
		dt.setHistory(sxl);
    	LOGGER.traceExit(msg);
    }

    @FXML
    private void ctxmnuDescendantHusbandryOnAction(ActionEvent event) {
    	EntryMessage msg = LOGGER.traceEntry("ctxmnuDescendantHusbandryOnAction()");
    	IndexedDiaryBean selectedBean = diaryTable.getSelectionModel().getSelectedItem();
    	if (selectedBean == null) {
    		return;
    	}
    	DiaryBean bean = selectedBean.getItem();
    	if (bean == null) {
    		return;
    	}
    	switch (bean.getItemType()) {
			case AFFLICTIONEVENT:
				if (!((AfflictionEventBean)bean.getItem()).hasPlantSpecies()) {
					// shouldn't be here!
					return;
				}
				break;
			case GROUNDWORK:
				if (!((GroundworkBean)bean.getItem()).hasPlantSpecies()) {
					// shouldn't be here!
					return;
				}
				break;
			case PURCHASE:
				// shouldn't be here!
				return;
			case PURCHASEITEM:
				if (!((PurchaseItemBean)bean.getItem()).getProductCategory().isPlantLike()) {
					// shouldn't be here!
					return;
				}
				break;
			case HUSBANDRY:
			default:
				break;
    		
    	}
    	// The editor is built from the parent bean with the flag true, and it opens in a new tab.
    	// The listener adds the saved child first and then links it to its parent.
    	HusbandryEditor husbandryEditor = new HusbandryEditor(bean.getItem(), true);
    	loadTab.accept(resources.getString("tab.husbandry"), husbandryEditor);
    	LOGGER.debug("ctxmnuDescendantHusbandryOnAction(): after pop-up");
    	husbandryEditor.newBeanProperty().addListener((observable, oldValue, newValue) -> {
    		HusbandryBean newBean = newValue;
    		LOGGER.debug("ctxmnuDescendantHusbandryOnAction(): newBean listener: newVal: {}",newBean);
    		final DiaryBean newDiaryBean = DiaryBean.from(newBean);
    		theDiary.add(newDiaryBean);
    		try {
				// The ancestor link is set by parent type. For a purchase or any other unlisted
				// type the listener returns before updateDiary, so the entry added just above
				// stays in the list but appears only after the next rebuild. A GNDBException from
				// linking goes to PanicHandler.
				switch (bean.getItemType()) {
				case AFFLICTIONEVENT:
					newBean.setAncestor((AfflictionEventBean)bean.getItem());
					break;
				case GROUNDWORK:
					newBean.setAncestor((GroundworkBean)bean.getItem());
					break;
				case HUSBANDRY:
					newBean.setAncestor((HusbandryBean)bean.getItem());
					break;
				case PURCHASEITEM:
					newBean.setAncestor((PurchaseItemBean)bean.getItem());
					break;
				case PURCHASE:
				default:
					LOGGER.debug("ctxmnuDescendantHusbandryOnAction(): illegal parent type: {}",bean);
					return;
				}
	    		updateDiary();
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
    	});
    	LOGGER.traceExit(msg);
    }
    
    @FXML
    private void ctxmnuDescendantGroundworkOnAction(ActionEvent event) {
    	EntryMessage msg = LOGGER.traceEntry("ctxmnuNewGroundworkOnAction()");
    	IndexedDiaryBean selectedBean = diaryTable.getSelectionModel().getSelectedItem();
    	if (selectedBean == null) {
    		return;
    	}
    	DiaryBean bean = selectedBean.getItem();
    	if (bean == null) {
    		return;
    	}
    	GroundworkEditor groundworkEditor = new GroundworkEditor(bean.getItem(), true);
    	loadTab.accept(resources.getString("tab.groundwork"), groundworkEditor);
    	LOGGER.debug("ctxmnuDescendantGroundworkOnAction(): after pop-up");
    	groundworkEditor.newBeanProperty().addListener((observable, oldValue, newValue) -> {
    		GroundworkBean newBean = newValue;
    		LOGGER.debug("ctxmnuDescendantGroundworkOnAction(): newBean listener: newVal: {}",newBean);
    		final DiaryBean newDiaryBean = DiaryBean.from(newBean);
    		theDiary.add(newDiaryBean);
    		try {
				switch (bean.getItemType()) {
				case AFFLICTIONEVENT:
					newBean.setAncestor((AfflictionEventBean)bean.getItem());
					break;
				case GROUNDWORK:
					newBean.setAncestor((GroundworkBean)bean.getItem());
					break;
				case HUSBANDRY:
					newBean.setAncestor((HusbandryBean)bean.getItem());
					break;
				case PURCHASEITEM:
					newBean.setAncestor((PurchaseItemBean)bean.getItem());
					break;
				case PURCHASE:
				default:
					LOGGER.debug("ctxmnuDescendantGroundworkOnAction(): illegal parent type: {}",bean);
					return;
				}
	    		updateDiary();
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
    	});
    	LOGGER.traceExit(msg);
    }
    
    @FXML
    private void ctxmnuDescendantAfflictionOnAction(ActionEvent event) {
    	EntryMessage msg = LOGGER.traceEntry("ctxmnuNewAfflictionOnAction()");
    	IndexedDiaryBean selectedBean = diaryTable.getSelectionModel().getSelectedItem();
    	if (selectedBean == null) {
    		return;
    	}
    	DiaryBean bean = selectedBean.getItem();
    	if (bean == null) {
    		return;
    	}
    	AfflictionEventEditor afflictionEditor = new AfflictionEventEditor(bean.getItem(), true);
    	loadTab.accept(resources.getString("tab.affliction"), afflictionEditor);
    	LOGGER.debug("ctxmnuDescendantAfflictionOnAction(): after pop-up");
    	afflictionEditor.newBeanProperty().addListener((observable, oldValue, newValue) -> {
    		AfflictionEventBean newBean = newValue;
    		LOGGER.debug("ctxmnuDescendantAfflictionOnAction(): newBean listener: newVal: {}",newBean);
    		final DiaryBean newDiaryBean = DiaryBean.from(newBean);
    		theDiary.add(newDiaryBean);
    		try {
				switch (bean.getItemType()) {
				case AFFLICTIONEVENT:
					newBean.setAncestor((AfflictionEventBean)bean.getItem());
					break;
				case GROUNDWORK:
					newBean.setAncestor((GroundworkBean)bean.getItem());
					break;
				case HUSBANDRY:
					newBean.setAncestor((HusbandryBean)bean.getItem());
					break;
				case PURCHASEITEM:
					newBean.setAncestor((PurchaseItemBean)bean.getItem());
					break;
				case PURCHASE:
				default:
					LOGGER.debug("ctxmnuDescendantAfflictionOnAction(): illegal parent type: {}",bean);
					return;
				}
	    		updateDiary();
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
    	});
    	LOGGER.traceExit(msg);
    }
    
    @FXML
    private void ctxmnuDescendantSaleOnAction(ActionEvent event) {
    	EntryMessage msg = LOGGER.traceEntry("ctxmnuDescendantSaleOnAction()");
    	IndexedDiaryBean selectedBean = diaryTable.getSelectionModel().getSelectedItem();
    	if (selectedBean == null) {
    		return;
    	}
    	DiaryBean bean = selectedBean.getItem();
    	if (bean == null) {
    		return;
    	}
    	if (bean.getItemType()==NotebookEntryType.PURCHASEITEM) {
    		// shouldn't be here.
    		return;
    	}
    	switch (bean.getItemType()) {
    		case PURCHASE:
    		case PURCHASEITEM:
    			// shouldn't be here.
    			return;
    		case AFFLICTIONEVENT:
    			if (!((AfflictionEventBean)bean.getItem()).hasPlantSpecies()) {
    				// shouldn't be here!
    				return;
    			}
    			break;
    		case GROUNDWORK:
    			if (!((GroundworkBean)bean.getItem()).hasPlantSpecies()) {
    				// shouldn't be here!
    				return;
    			}
    			break;
    		case HUSBANDRY:
    		case SALE:
    		case SALEITEM:
    		default:
    			break;
    	}
    	SaleEditor saleEditor = new SaleEditor(bean.getItem(), true);
    	loadTab.accept(resources.getString("tab.sales"), saleEditor);
    	LOGGER.debug("ctxmnuDescendantSaleOnAction(): after pop-up");
    	// This editor publishes the linked sale item, not the sale. The listener takes the item's
    	// sale, adds an entry for the sale and one for each of its items, and only then links the
    	// item to its parent.
    	saleEditor.newLinkedItemBeanProperty().addListener((observable, oldValue, newValue) -> {
    		SaleItemBean newBean = newValue;
    		LOGGER.debug("ctxmnuDescendantSaleOnAction(): newBean listener: newVal: {}",newBean);
    		final SaleBean sb = newBean.getSale();
    		final DiaryBean newDiaryBean = DiaryBean.from(sb);
    		theDiary.add(newDiaryBean);
    		try {
				for (SaleItemBean sib: sb.getSaleItem()) {
					final DiaryBean sibDiaryBean = DiaryBean.from(sib);
					theDiary.add(sibDiaryBean);
				}
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
    		try {
				// Only husbandry, affliction and groundwork parents are linked. A sale or
				// sale-item parent gets past the guard above but ends here, so its sale entries
				// are added without the rows being rebuilt.
				switch (bean.getItemType()) {
				case HUSBANDRY:
					newBean.setAncestor((HusbandryBean)bean.getItem());
					break;
				case AFFLICTIONEVENT:
					newBean.setAncestor((AfflictionEventBean)bean.getItem());
					break;
				case GROUNDWORK:
					newBean.setAncestor((GroundworkBean)bean.getItem());
					break;
				case PURCHASE:
				case PURCHASEITEM:
				default:
					LOGGER.debug("ctxmnuDescendantSaleOnAction(): illegal parent type: {}",bean);
					return;
				}
	    		updateDiary();
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
    	});
    	LOGGER.traceExit(msg);
    }
    
    @FXML
    private void ctxmnuDropLeafOnAction(ActionEvent event) throws GNDBException {
    	EntryMessage msg = LOGGER.traceEntry("ctxmnuDropLeafOnAction()");
    	IndexedDiaryBean selectedBean = diaryTable.getSelectionModel().getSelectedItem();
    	if (selectedBean == null) {
    		return;
    	}
    	DiaryBean bean = selectedBean.getItem();
    	if (bean == null) {
    		return;
    	}
    	if (bean.getItemType() == NotebookEntryType.PURCHASEITEM) {
    		return;
    	}
    	if (bean.hasDescendant()) {
    		return;
    	}
    	if (!bean.hasAncestor()) {
    		return;
    	}
    	Alert alert = new Alert(Alert.AlertType.CONFIRMATION, 
    			resources.getString("alert.confirmdropleaf"),
    			ButtonType.NO, ButtonType.YES);
    	Optional<ButtonType> result = alert.showAndWait();
		LOGGER.debug("after dropleaf dialog: result:{}, result.get:{}",result, result.orElse(null));
        if (result.isPresent() && result.get() == ButtonType.YES) {
        	LOGGER.debug("after delete confirmed: bean type:{}",bean.getItemType());
        	// Only affliction, groundwork, husbandry and sale-item entries support dropLeaf. Any
        	// other type is logged and the method returns without rebuilding.
        	switch (bean.getItemType()) {
    			case AFFLICTIONEVENT:
    				((AfflictionEventBean)bean.getItem()).dropLeaf();
    				break;
    			case GROUNDWORK:
    				((GroundworkBean)bean.getItem()).dropLeaf();
    				break;
    			case HUSBANDRY:
    				((HusbandryBean)bean.getItem()).dropLeaf();
    				break;
    			case SALEITEM:
    				((SaleItemBean)bean.getItem()).dropLeaf();
    				break;
				default:
					LOGGER.debug("ctxmnuDropLeafOnAction(): illegal parent type: {}",bean);
					return;
    		}
	    	updateDiary();
    	}
    	LOGGER.traceExit(msg);
    }

    /**
     * Keeps a reference to the caller's list instead of copying it, so every later add, remove and
     * sort here changes that list as well. It rebuilds the rows, selects the first one and then
     * focuses the table on a later pass of the FX thread.
     */
    public void setDiary(List<DiaryBean> theDiary) {
    	this.theDiary = theDiary;
    	updateDiary();
    	diaryTable.getSelectionModel().selectFirst();
		Platform.runLater(() -> { diaryTable.requestFocus(); });
    }

    /**
     * Rebuilds every row from the list and replaces the table's contents in one setAll call. It
     * runs after each change, because the group positions of all rows can shift when one entry is
     * added or removed.
     */
    private void updateDiary() {
    	final ObservableList<IndexedDiaryBean> theTable = buildIndexes(theDiary);
		diaryTable.getItems().setAll(theTable);
    }

    /**
     * Only stored. The row factory reads it when rows are created, so it must be set before the
     * table builds its first rows.
     */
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

    /**
     * Turns the diary into display rows that carry group positions. Each row records its date
     * group number, how many entries share its date and its place within that date, plus its place
     * within a purchase or sale group and that group's size. A purchase group is the purchase plus
     * its items.
     */
    private ObservableList<IndexedDiaryBean> buildIndexes(final List<DiaryBean> diary) {
    	LOGGER.traceEntry("buildIndexes(): theDiary: {}", diary);

    	final ObservableList<IndexedDiaryBean> theTable = FXCollections.observableArrayList();

    	// Sorts the caller's list in place. Java's list sort is stable, so entries on the same
    	// date keep their insertion order, and that order is what keeps a purchase or sale
    	// directly before the item entries appended after it.
    	diary.sort(Comparator.comparing(DiaryBean::getDate));
    	// Counts entries per date. Every date in the list gets a key here, so the lookup inside
    	// the loop is never null.
    	Map<LocalDate, Long> dateCounts = new TreeMap<>(diary.stream().collect(Collectors.groupingBy(DiaryBean::getDate, Collectors.counting())));

    	Map<Integer, Long> purchaseCounts = new TreeMap<>();
    	// Counts purchase groups keyed by the purchase's key: the purchase counts itself, and each
    	// item counts toward its purchase's key. For example, purchase key 7 with two items gives
    	// {7: 3}.
    	purchaseCounts.putAll(
    			diary.stream().filter(
    				bean -> bean.getItemType()==NotebookEntryType.PURCHASE || bean.getItemType()==NotebookEntryType.PURCHASEITEM ).collect(
    					Collectors.groupingBy((DiaryBean bean) -> bean.getItemType()==NotebookEntryType.PURCHASE ? bean.getKey() : ((PurchaseItemBean)bean.getItem()).getPurchase().getKey(), Collectors.counting())));

    	Map<Integer, Long> saleCounts = new TreeMap<>();
    	// Counts sale groups the same way: a sale and its items are counted together under the
    	// sale's key.
    	saleCounts.putAll(
    			diary.stream().filter(
    				bean -> bean.getItemType()==NotebookEntryType.SALE || bean.getItemType()==NotebookEntryType.SALEITEM ).collect(
    					Collectors.groupingBy((DiaryBean bean) -> bean.getItemType()==NotebookEntryType.SALE ? bean.getKey() : ((SaleItemBean)bean.getItem()).getSale().getKey(), Collectors.counting())));

    	// topDate starts at -1 so the first date group becomes 0. Purchase and sale spans default
    	// to 1, which setCellStyles treats as no group.
    	int topDate = -1;
    	int midDate = 0;
        int topPurchase=1;
        int midPurchase=0;
        int topSale=1;
        int midSale=0;
    	// LocalDate.MIN comes before any real date, so the first entry always opens a new group.
    	// Because the list is sorted, isAfter then fires exactly when the date changes.
    	LocalDate theCurrentDate = LocalDate.MIN;
    	for (DiaryBean item : diary) {
    		// A new date resets the position inside the date and both purchase and sale counters,
    		// so a group never carries over from one day to the next.
    		if (item.getDate().isAfter(theCurrentDate)) {
    			topDate++;
    			midDate = 0;
    			theCurrentDate = item.getDate();
    			midPurchase=0;
    			topPurchase=1;
    			midSale=0;
    			topSale=1;
    		}
    		final int totalDate = dateCounts.get(theCurrentDate).intValue();
    		// A purchase starts its group at position 0, with the span taken from purchaseCounts.
    		// Each following purchase item moves the position up by one. For example, with {7: 3}
    		// the purchase gets span 3 at position 0 and its two items get positions 1 and 2.
    		if (item.getItemType() == NotebookEntryType.PURCHASE) {
    			LOGGER.debug("Purchase: {}", item.getItem());
    			midPurchase = 0;
    			topPurchase = purchaseCounts.get(item.getKey()).intValue();
    		}
    		if (item.getItemType() == NotebookEntryType.PURCHASEITEM) {
    			LOGGER.debug("PurchaseItem: {}", item.getItem());
    			midPurchase++;
    		}
    		// A sale resets the purchase counters, so rows after it no longer carry the span of an
    		// earlier purchase, and then starts its own group with a span from saleCounts.
    		if (item.getItemType() == NotebookEntryType.SALE) {
    			LOGGER.debug("Sale: {}", item.getItem());
    			midPurchase = 0;
    			topPurchase = 1;
    			midSale = 0;
    			topSale = saleCounts.get(item.getKey()).intValue();
    		}
    		if (item.getItemType() == NotebookEntryType.SALEITEM) {
    			LOGGER.debug("SaleItem: {}", item.getItem());
    			midSale++;
    		}
    		// midDate++ passes the current position and then moves it up for the next row. Worked
    		// trace: a purchase with two items on the first date, then one weather entry on the
    		// next date, gives rows (0,3,0,3,0), (0,3,1,3,1), (0,3,2,3,2) and (1,1,0,1,0) for date
    		// group, date span, date position, purchase span and purchase position.
    		IndexedDiaryBean toAdd = new IndexedDiaryBean(item, topDate, totalDate, midDate++, topPurchase, midPurchase, topSale, midSale);
    		LOGGER.debug("adding index: {}", toAdd);
    		theTable.add(toAdd);
    	}
    	LOGGER.debug("theIndex: {}", theTable);
    	return theTable;
    }

    /**
     * Builds a fixed 20 by 20 icon. The SVG path is used as the Region's shape, so the inline
     * background colour fills the shape's outline. The colour string is inserted directly into the
     * CSS, for example "red".
     */
    private Region setGraphicOnLabel(SVGPath graphic, String colour) {
    	final Region r = new Region();
    	r.setShape(graphic);
    	r.setMinSize(20, 20);
    	r.setMaxSize(20, 20);
    	r.setPrefSize(20, 20);
    	r.setStyle("-fx-background-color: "+colour+";");
    	return r;
    }

    /**
     * Cells are reused for different rows, so old notebook-diary classes are removed before new
     * ones are added. Shading alternates by date group number, so every row of one date gets the
     * same even or odd class.
     */
    private void setCellStyles(TableCell<IndexedDiaryBean, IndexedDiaryBean> cell, IndexedDiaryBean bean) {
    	clearCellStyles(cell);
    	if (bean.dateIndex()%2==0) {
    		cell.getStyleClass().add("notebook-diary-evencell");
    	} else {
    		cell.getStyleClass().add("notebook-diary-oddcell");
    	}
    	// In the date column, a date with more than one entry gets top, middle and bottom classes.
    	// With a span of 3, positions 0, 1 and 2 map to top, mid and bottom. The >= test makes the
    	// last position, or any larger one, count as the bottom.
    	if (cell.getTableColumn()==diaryColDate) {
    		if (bean.dateSpan()>1) {
    			if (bean.inDateIndex()==0) {
    				cell.getStyleClass().add("notebook-diary-topcell");
    			} else if (bean.inDateIndex()>=bean.dateSpan()-1) {
    				cell.getStyleClass().add("notebook-diary-bottomcell");
    			} else {
    				cell.getStyleClass().add("notebook-diary-midcell");
    			}
    		}
    	}
    	// The variety column shows the money amount for purchases and sales, so those rows get the
    	// money style there.
    	if (cell.getTableColumn()==colVariety) {
	    	if (bean.getItem().getItemType() == NotebookEntryType.PURCHASE || bean.getItem().getItemType() == NotebookEntryType.SALE) {
	    		cell.getStyleClass().add("notebook-diary-moneycell");
	    	}
    	}
    	// The main-title column marks purchase and sale groups with the same top, middle and
    	// bottom classes, using the purchase and sale positions that buildIndexes recorded.
    	if (cell.getTableColumn()==colMainTitle) {
    		if (bean.purchaseSpan()>1) {
    			if (bean.inPurchaseIndex()==0) {
    				cell.getStyleClass().add("notebook-diary-topcell");
    			} else if (bean.inPurchaseIndex()>=bean.purchaseSpan()-1) {
    				cell.getStyleClass().add("notebook-diary-bottomcell");
    			} else {
    				cell.getStyleClass().add("notebook-diary-midcell");
    			}
    		}
    		if (bean.saleSpan()>1) {
    			if (bean.inSaleIndex()==0) {
    				cell.getStyleClass().add("notebook-diary-topcell");
    			} else if (bean.inSaleIndex()>=bean.saleSpan()-1) {
    				cell.getStyleClass().add("notebook-diary-bottomcell");
    			} else {
    				cell.getStyleClass().add("notebook-diary-midcell");
    			}
    		}
    	}
    }

    /**
     * Drops every "notebook-diary" style: an empty cell may have shown a styled row before.
     */
    private static void clearCellStyles(TableCell<IndexedDiaryBean, IndexedDiaryBean> cell) {
    	cell.getStyleClass().removeIf((s) -> s.startsWith("notebook-diary"));
    }

    /**
     * Shows the date only on the first row of each date group, so one date appears once above all
     * its entries. Only that first row can be edited.
     */
    private class DateTableCell extends TableCell<IndexedDiaryBean, IndexedDiaryBean> {

		@Override
		protected void updateItem(IndexedDiaryBean item, boolean empty) {
			// An empty or reused cell clears its text, graphic and style classes, so it shows
			// nothing from the row it last displayed.
			super.updateItem(item, empty);
			if (item!= null && !empty) {
				updateViewMode();
			} else {
				setText(null);
				setGraphic(null);
				clearCellStyles(this);
			}
		}

		@Override
		public void startEdit() {
			super.startEdit();
			updateViewMode();
		}

		@Override
		public void cancelEdit() {
			super.cancelEdit();
			updateViewMode();
		}

		/**
		 * Redraws the cell from scratch for view or edit mode. In edit mode a DatePicker writes
		 * the chosen date straight into the entry and commits the row. The rows are not re-sorted
		 * until the next updateDiary.
		 */
		private void updateViewMode() {
			setGraphic(null);
			setText(null);
			if (getItem() == null) return;
			// Editing is allowed only where inDateIndex is 0 or below, that is, on the first row
			// of a date group.
			setEditable(getItem().inDateIndex() <= 0);
			setCellStyles(this, getItem());
			if (isEditing()) {
				final VBox theRow = new VBox();
				final DatePicker dp = new DatePicker(getItem().diaryBean().getDate());
				dp.setOnAction((event) -> {
					getItem().diaryBean().setDate(dp.getValue());
					commitEdit(getItem());
				});
				theRow.getChildren().add(dp);
				setGraphic(theRow);
			} else {
				if (getItem().inDateIndex()==0) {
					setText(getItem().diaryBean().getDate().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));
				}
			}
		}
	}

	/**
	 * Serves the main-title, subtitle, variety and detail columns. It picks the text binding that
	 * matches its column and, when the cell is editable, replaces the label with an editor control
	 * built by one of the functions below.
	 */
	private class TextTableCell extends TableCell<IndexedDiaryBean, IndexedDiaryBean> {

		/**
		 * Holds the binding for the current column. It is reassigned on each redraw and used by
		 * the read-only labels.
		 */
		StringBinding theFieldAsText;

		/**
		 * Each combo editor is mandatory and editable. On action it writes the selection into the
		 * given property and then commits the row.
		 */
		Function<ObjectProperty<AfflictionBean>, Control> afflictionEditor = (property) -> {
			final AfflictionCombo ac = new AfflictionCombo(property.get());
			ac.setEditable(true);
			ac.setMandatory(true);
			ac.setOnAction((event) -> {
				property.set(ac.getSelectionModel().getSelectedItem());
				commitEdit(getItem());
			});
			return ac;
		};
		Function<ObjectProperty<GroundworkActivityBean>, Control> groundworkActivityEditor = (property) -> {
			final GroundworkActivityCombo ga = new GroundworkActivityCombo(property.get());
			ga.setEditable(true);
			ga.setMandatory(true);
			ga.setOnAction((event) -> {
				property.set(ga.getSelectionModel().getSelectedItem());
				commitEdit(getItem());
			});
			return ga;
		};
		Function<ObjectProperty<HusbandryClassBean>, Control> husbandryClassEditor = (property) -> {
			final HusbandryClassCombo hc = new HusbandryClassCombo(property.get());
			hc.setEditable(true);
			hc.setMandatory(true);
			hc.setOnAction((event) -> {
				property.set(hc.getSelectionModel().getSelectedItem());
				commitEdit(getItem());
			});
			return hc;
		};
		Function<ObjectProperty<WeatherConditionBean>, Control> weatherConditionEditor = (property) -> {
			final WeatherConditionCombo wc = new WeatherConditionCombo(property.get());
			wc.setEditable(true);
			wc.setMandatory(true);
			wc.setOnAction((event) -> {
				property.set(wc.getSelectionModel().getSelectedItem());
				commitEdit(getItem());
			});
			return wc;
		};
		Function<ObjectProperty<WildlifeSpeciesBean>, Control> wildlifeSpeciesEditor = (property) -> {
			final WildlifeSpeciesCombo ws = new WildlifeSpeciesCombo(property.get());
			ws.setEditable(true);
			ws.setMandatory(true);
			ws.setOnAction((event) -> {
				property.set(ws.getSelectionModel().getSelectedItem());
				commitEdit(getItem());
			});
			return ws;
		};
		/**
		 * The species, variety and location editors commit the row first and write the selected
		 * value into the property afterwards, the reverse of the combo editors above. The species
		 * and location editors accept a null property when building the combo.
		 */
		Function<ObjectProperty<PlantSpeciesBean>, Control> plantSpeciesEditor = (property) -> {
			final PlantSpeciesCombo sc = new PlantSpeciesCombo(property==null?null:property.get());
			sc.setEditable(true);
			sc.setOnAction((event) -> {
				commitEdit(getItem());
				property.set(sc.getSelectionModel().getSelectedItem());
			});
			return sc;
		};
		/**
		 * Varieties belong to a species, so with no species chosen yet the variety cell shows an
		 * empty Label instead of a combo.
		 */
		BiFunction<ObjectProperty<PlantSpeciesBean>, ObjectProperty<PlantVarietyBean>, Control> plantVarietyEditor = (pSpProp, pVaProp) -> {
			if (pSpProp.get()==null) {
				return new Label();
			}
			final PlantVarietyCombo vc = new PlantVarietyCombo(pSpProp.get(), pVaProp.get());
			vc.setEditable(true);
			vc.setOnAction((event) -> {
				commitEdit(getItem());
				pVaProp.set(vc.getSelectionModel().getSelectedItem());
			});
			return vc;
		};
		Function<ObjectProperty<LocationBean>, Control> locationEditor = (property) -> {
			final LocationCombo lc = new LocationCombo(property==null?null:property.get());
			lc.setEditable(true);
			lc.setOnAction((event) -> {
				commitEdit(getItem());
				property.set(lc.getSelectionModel().getSelectedItem());
			});
			return lc;
		};
		/**
		 * The money editor shows the current amount as text and stores whatever SimpleMoney.parse
		 * returns when Enter is pressed.
		 */
		Function<Property<SimpleMoney>, Control> moneyEditor = (property) -> {
			final TextField field = new TextField(property.getValue().toString());
			field.setOnAction((event) -> {
				property.setValue(SimpleMoney.parse(field.getText()));
				commitEdit(getItem());
			});
			return field;
		};
		Function<Property<String>, Control> freeTextEditor = (property) -> {
			final TextField field = new TextField(property.getValue());
			field.setOnAction((event) -> {
				property.setValue(field.getText());
				commitEdit(getItem());
			});
			return field;
		};
		/**
		 * For properties whose value is itself a SimpleStringProperty. The edit is written into
		 * that inner property, so the outer property keeps pointing at the same object.
		 */
		Function<ObjectProperty<SimpleStringProperty>, Control> freeTextEditor2 = (property) -> {
			final TextField field = new TextField(property.getValue().getValue());
			field.setOnAction((event) -> {
				property.getValue().setValue(field.getText());
				commitEdit(getItem());
			});
			return field;
		};
		/**
		 * Returns an empty Label for columns that have no editor for the entry's type.
		 */
		Supplier<Control> nullTextEditor = Label::new;

		@Override
		protected void updateItem(IndexedDiaryBean item, boolean empty) {
			super.updateItem(item, empty);
			if (item!= null && !empty) {
				updateViewMode();
			} else {
				setText(null);
				setGraphic(null);
				clearCellStyles(this);
			}
		}

		@Override
		public void startEdit() {
			super.startEdit();
			updateViewMode();
		}

		@Override
		public void cancelEdit() {
			super.cancelEdit();
			updateViewMode();
		}

		/**
		 * Redraws the cell. It picks the text binding for its column, works out whether the field
		 * may be edited, and then builds either an edit control or a bound read-only label inside
		 * a VBox.
		 */
		private void updateViewMode() {
			setGraphic(null);
			setText(null);
			if (getItem() == null) return;
			setCellStyles(this, getItem());
			if (getTableColumn()==colMainTitle) {
				theFieldAsText = getItem().diaryBean().getMainTitleText();
			} else if (getTableColumn()==colSubTitle) {
				theFieldAsText = getItem().diaryBean().getSubTitleText();
			} else if (getTableColumn()==colVariety) {
				theFieldAsText = getItem().diaryBean().getVarietyText();
			} else if (getTableColumn()==colDetail) {
				theFieldAsText = getItem().diaryBean().getDetailText();
			}
			// An entry with an ancestor or a descendant has its species and variety fixed by that
			// link. A failed lookup is logged and treated as no history, which leaves those fields
			// editable.
			boolean hasHistory = false;
			try {
				LOGGER.debug("TextTableCell: updateViewMode(): check for history");
				hasHistory = getItem().hasAncestor() || getItem().hasDescendant();
			} catch (GNDBException e) {
				LOGGER.throwing(e);
			}
			// Fields default to editable and are locked per type: a purchase's title and subtitle;
			// a purchase item's subtitle, variety and detail; a sale's subtitle. For husbandry,
			// groundwork, affliction events and sale items, subtitle and variety are locked when
			// the entry has history.
			boolean makeEditable = true;
			switch (getItem().beanType()) {
				case PURCHASE:
					if (getTableColumn()==colMainTitle) {
						makeEditable = false;
					}
					if (getTableColumn()==colSubTitle) {
						makeEditable = false;
					}
					break;
				case PURCHASEITEM:
					if (getTableColumn()==colSubTitle) {
						makeEditable = false;
					}
					if (getTableColumn()==colVariety) {
						makeEditable = false;
					}
					if (getTableColumn()==colDetail) {
						makeEditable = false;
					}
					break;
				case HUSBANDRY:
					if (getTableColumn()==colSubTitle || getTableColumn()==colVariety) {
						// may be determined by the source of the item
						try {
							HusbandryBean hb = (HusbandryBean)getItem().getItem().getItem();
							// A husbandry entry is also locked when hasWatchFor is true. If
							// reading that throws, makeEditable keeps its earlier value.
							makeEditable = !(hasHistory || hb.hasWatchFor());
						} catch (GNDBException e) {
							LOGGER.throwing(e);
						}
					}
					break;
				case SALE:
					if (getTableColumn()==colSubTitle) {
						makeEditable = false;
					}
					break;
				case GROUNDWORK:
				case AFFLICTIONEVENT:
				case SALEITEM:
					if (getTableColumn()==colSubTitle || getTableColumn()==colVariety) {
						// may be determined by the source of the item
						makeEditable = !hasHistory;
					}
					break;
				default:
					break;
				
			}
			final VBox theRow = new VBox();
			// Edit controls are built only when the cell is editing and the field is editable.
			// Otherwise the cell falls through to the bound label.
			if (isEditing() && makeEditable) {
				switch (getItem().getItem().getItemType()) {
					case AFFLICTIONEVENT:
						if (getTableColumn()==colMainTitle) {
							// type of affliction
							Control editFieldA = afflictionEditor.apply(getItem().getItem().mainTitleProperty());
							theRow.getChildren().add(editFieldA);
						} else if (getTableColumn()==colSubTitle) {
							// species of plant affected
							Control editFieldB;
							// An affliction with history still shows its species as a bound label,
							// even in edit mode.
							if (hasHistory) {
								editFieldB = new Label();
								((Label)editFieldB).textProperty().bind(theFieldAsText);
							} else {
								editFieldB = plantSpeciesEditor.apply((ObjectProperty)getItem().getItem().subTitleProperty());
							}
							theRow.getChildren().add(editFieldB);
						} else if (getTableColumn()==colVariety) {
							// variety of above
							Control editFieldC = plantVarietyEditor.apply((ObjectProperty)getItem().getItem().subTitleProperty(),(ObjectProperty)getItem().getItem().varietyProperty());
							theRow.getChildren().add(editFieldC);
						} else if (getTableColumn()==colDetail) {
							// location of affliction
							Control editFieldD = locationEditor.apply((ObjectProperty)getItem().getItem().detailProperty());
							theRow.getChildren().add(editFieldD);
						} else {
							// comments
							Control editFieldE = nullTextEditor.get();
							theRow.getChildren().add(editFieldE);
						}
						break;
					case GROUNDWORK:
						if (getTableColumn()==colMainTitle) {
							// groundwork activity
							Control editFieldA = groundworkActivityEditor.apply(getItem().getItem().mainTitleProperty());
							theRow.getChildren().add(editFieldA);
						} else if (getTableColumn()==colSubTitle) {
							// species of plant
							Control editFieldB = plantSpeciesEditor.apply((ObjectProperty)getItem().getItem().subTitleProperty());
							theRow.getChildren().add(editFieldB);
						} else if (getTableColumn()==colVariety) {
							// variety of above
							Control editFieldC = plantVarietyEditor.apply((ObjectProperty)getItem().getItem().subTitleProperty(),(ObjectProperty)getItem().getItem().varietyProperty());
							theRow.getChildren().add(editFieldC);
						} else if (getTableColumn()==colDetail) {
							// location
							Control editFieldD = locationEditor.apply((ObjectProperty)getItem().getItem().detailProperty());
							theRow.getChildren().add(editFieldD);
						} else {
							// comments
							Control editFieldE = nullTextEditor.get();
							theRow.getChildren().add(editFieldE);
						}
						break;
					case HUSBANDRY:
						if (getTableColumn()==colMainTitle) {
							// type of HusbandryClass Property
							Control editFieldA = husbandryClassEditor.apply(getItem().getItem().mainTitleProperty());
							theRow.getChildren().add(editFieldA);
						} else if (getTableColumn()==colSubTitle) {
							// species of plant
							Control editFieldB;
							if (hasHistory) {
								editFieldB = new Label();
								((Label)editFieldB).textProperty().bind(theFieldAsText);
							} else {
								editFieldB = plantSpeciesEditor.apply((ObjectProperty)getItem().getItem().subTitleProperty());
							}
							theRow.getChildren().add(editFieldB);
						} else if (getTableColumn()==colVariety) {
							// variety of above
							Control editFieldC = plantVarietyEditor.apply((ObjectProperty)getItem().getItem().subTitleProperty(),(ObjectProperty)getItem().getItem().varietyProperty());
							theRow.getChildren().add(editFieldC);
						} else if (getTableColumn()==colDetail) {
							// location
							Control editFieldD = locationEditor.apply((ObjectProperty)getItem().getItem().detailProperty());
							theRow.getChildren().add(editFieldD);
						} else {
							// comments
							Control editFieldE = nullTextEditor.get();
							theRow.getChildren().add(editFieldE);
						}
						break;
					case PURCHASE:
						if (getTableColumn()==colMainTitle) {
							// sticky
						} else if (getTableColumn()==colVariety) {
							Control editFieldC = moneyEditor.apply(getItem().getItem().varietyProperty());
							theRow.getChildren().add(editFieldC);
						} else {
							// other columns
							Control editFieldE = nullTextEditor.get();
							theRow.getChildren().add(editFieldE);
						}
						break;
					case PURCHASEITEM:
						if (getTableColumn()==colMainTitle) {
							// product category
							Control editFieldA = nullTextEditor.get();
							theRow.getChildren().add(editFieldA);
						} else {
							// other columns
							Control editFieldE = nullTextEditor.get();
							theRow.getChildren().add(editFieldE);
						}
						break;
					case SALE:
						if (getTableColumn()==colMainTitle) {
							// name of purchaser
							Control editFieldA = freeTextEditor2.apply(getItem().getItem().mainTitleProperty());
							theRow.getChildren().add(editFieldA);
						} else if (getTableColumn()==colVariety) {
							Control editFieldC = moneyEditor.apply(getItem().getItem().varietyProperty());
							theRow.getChildren().add(editFieldC);
						} else {
							// other columns
							Control editFieldE = nullTextEditor.get();
							theRow.getChildren().add(editFieldE);
						}
						break;
					case SALEITEM:
						// A sale item's main title has no editor. Its detail column is the price
						// and is edited through the money editor.
						if (getTableColumn()==colMainTitle) {
							// item no editor required - fill in auto-generated quantity description
							Control editFieldA = nullTextEditor.get();
							theRow.getChildren().add(editFieldA);
						} else if (getTableColumn()==colSubTitle) {
							// species of plant
							Control editFieldB = plantSpeciesEditor.apply((ObjectProperty)getItem().getItem().subTitleProperty());
							theRow.getChildren().add(editFieldB);
						} else if (getTableColumn()==colVariety) {
							// variety of above
							Control editFieldC = plantVarietyEditor.apply((ObjectProperty)getItem().getItem().subTitleProperty(),(ObjectProperty)getItem().getItem().varietyProperty());
							theRow.getChildren().add(editFieldC);
						} else if (getTableColumn()==colDetail) {
							// price
							Control editFieldD = moneyEditor.apply((ObjectProperty)getItem().getItem().detailProperty());
							theRow.getChildren().add(editFieldD);
						}
						break;
					case WEATHER:
						if (getTableColumn()==colMainTitle) {
							// weather condition
							Control editFieldA = weatherConditionEditor.apply(getItem().getItem().mainTitleProperty());
							theRow.getChildren().add(editFieldA);
						} else if (getTableColumn()==colSubTitle) {
							// minima
							Control editFieldB = freeTextEditor.apply(getItem().getItem().subTitleProperty());
							theRow.getChildren().add(editFieldB);
						} else {
							// other columns
							Control editFieldE = nullTextEditor.get();
							theRow.getChildren().add(editFieldE);
						}
						break;
					case WILDLIFE:
						if (getTableColumn()==colMainTitle) {
							// wildlife species
							Control editFieldA = wildlifeSpeciesEditor.apply(getItem().getItem().mainTitleProperty());
							theRow.getChildren().add(editFieldA);
						} else if (getTableColumn()==colSubTitle) {
							// number of
							Control editFieldB = freeTextEditor.apply(getItem().getItem().subTitleProperty());
							theRow.getChildren().add(editFieldB);
						} else if (getTableColumn()==colDetail) {
							// location where seen
							Control editFieldD = locationEditor.apply((ObjectProperty)getItem().getItem().detailProperty());
							theRow.getChildren().add(editFieldD);
						} else {
							// other columns
							Control editFieldE = nullTextEditor.get();
							theRow.getChildren().add(editFieldE);
						}
						break;
					case JOURNAL:
						if (getTableColumn()==colMainTitle) {
							Control editFieldA = freeTextEditor2.apply(getItem().getItem().mainTitleProperty());
							theRow.getChildren().add(editFieldA);
						} else if (getTableColumn()==colSubTitle) {
							Control editFieldB = freeTextEditor.apply(getItem().getItem().subTitleProperty());
							theRow.getChildren().add(editFieldB);
						} else {
							// other columns
							Control editFieldE = nullTextEditor.get();
							theRow.getChildren().add(editFieldE);
						}
						break;
					default:
						break;
				
				}
			} else {
				// just the node itself
				if (getItem() != null) {
					// The label is bound to the field text, so it follows changes to the bean
					// without a redraw. In the main-title column it also shows an icon for the
					// entry type; afflictions are drawn in red and every other type in black.
					final Label l = new Label();
					l.textProperty().bind(theFieldAsText);
					if (getTableColumn()==colMainTitle) {
						if (getItem().getItem().getItemType() == NotebookEntryType.WEATHER) {
							l.setGraphic(setGraphicOnLabel(weatherGraphic, "black"));
						} else if (getItem().getItem().getItemType() == NotebookEntryType.HUSBANDRY) {
							l.setGraphic(setGraphicOnLabel(husbandryGraphic, "black"));
						} else if (getItem().getItem().getItemType() == NotebookEntryType.AFFLICTIONEVENT) {
							l.setGraphic(setGraphicOnLabel(afflictionGraphic, "red"));
						} else if (getItem().getItem().getItemType() == NotebookEntryType.PURCHASE) {
							l.setGraphic(setGraphicOnLabel(purchaseGraphic, "black"));
						} else if (getItem().getItem().getItemType() == NotebookEntryType.SALE) {
							l.setGraphic(setGraphicOnLabel(saleGraphic, "black"));
						} else if (getItem().getItem().getItemType() == NotebookEntryType.WILDLIFE) {
							l.setGraphic(setGraphicOnLabel(wildlifeGraphic, "black"));
						} else if (getItem().getItem().getItemType() == NotebookEntryType.GROUNDWORK) {
							l.setGraphic(setGraphicOnLabel(groundworkGraphic, "black"));
						} else if (getItem().getItem().getItemType() == NotebookEntryType.JOURNAL) {
							l.setGraphic(setGraphicOnLabel(journalGraphic, "black"));
						}
					}
					theRow.getChildren().add(l);
				}
			}
			setGraphic(theRow);
		}
	}

	/**
	 * Hands display and editing of the comment column to one CommentCellImpl per cell, which is
	 * reused for every row the cell shows. The cell passes the entry's bean as parent and the
	 * entry's comments each time.
	 */
	private class CommentTableCell extends TableCell<IndexedDiaryBean, IndexedDiaryBean> {
		
		private final CommentCellImpl trueCell = new CommentCellImpl(resources);
		private double cellHeight;
		
		@Override
		protected void updateItem(IndexedDiaryBean item, boolean empty) {
			LOGGER.traceEntry("CommentTableCell: updateItem(): item: {}", item);
			super.updateItem(item, empty);
			if (item!= null && !empty) {
				setCellStyles(this, getItem());
		    	// The current height is saved before the comment view is built, so cancelEdit can
		    	// restore it.
		    	cellHeight = getHeight();
		    	LOGGER.debug("DiaryTab: CommentTableCell(): setParent: {}", item.getItem().getItem());
				trueCell.setParent(item.getItem().getItem());
				LOGGER.debug("DiaryTab: CommentTableCell(): getCommentst: {}", item.getItem().getItem().getComments());
				trueCell.updateViewMode(this, item.getItem().getComments());
			} else {
				setText(null);
				setGraphic(null);
				clearCellStyles(this);
			}
		}

		@Override
		public void startEdit() {
			super.startEdit();
			cellHeight = getHeight();
			trueCell.setParent( getItem().getItem().getItem());
			trueCell.updateViewMode(this, getItem().getItem().getComments());
		}

		@Override
		public void cancelEdit() {
			super.cancelEdit();
			if (getItem() != null)
				trueCell.updateViewMode(this, getItem().getItem().getComments());
			// Restores the height saved before editing, so the row goes back to its earlier size
			// after the edit view is closed.
			this.setPrefHeight(cellHeight);
		}

	}
}
