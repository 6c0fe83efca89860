/*
 * Shows every retailer in an editable, name-sorted table and sends the user's add, change, delete
 * and lookup actions to editor tabs or dialogs. Loading the FXML injects the widgets and runs
 * initialize, which fetches the retailers, binds each column to a bean property, appends a blank
 * row and ties button and menu states to the selection. Action handlers read the current selection
 * and pass a new editor or catalogue to the loadTab callback, which the host must set first.
 * Editor events then add or remove rows so the table stays in step.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.RetailerBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IRetailerBuilder;

@SuppressWarnings({"ClassOnlyUsedInOneModule", "ClassUnconnectedToPackage"})
final class RetailerCat extends AnchorPane implements INotebookLoadable {
	private static final Logger LOGGER = LogManager.getLogger();
    @FXML private ResourceBundle resources;
    @FXML private TableView<RetailerBean> tblCatalogue;
    @FXML private TableColumn<RetailerBean, String> colName;
    @FXML private TableColumn<RetailerBean, Boolean> colOwnBrandOnly;
    @FXML private TableColumn<RetailerBean, String> colDescription;
    @FXML private TableColumn<RetailerBean, String> colAddress;
    @FXML private TableColumn<RetailerBean, String> colWebSite;
    @FXML private TableColumn<RetailerBean, String> colEMail;
    @FXML private TableColumn<RetailerBean, String> colPhone;
    @FXML private TableColumn<RetailerBean, String> colMobile;
    @FXML private TableColumn<RetailerBean, RetailerBean> colComment;
    @FXML private Button btnChange;
    @FXML private Button btnDelete;
	@FXML private MenuItem ctxmnuDelete;
	@FXML private MenuItem ctxmnuQueryDeleteBan;

	private Consumer<Node> loadSplit;
	private Consumer<Node> clearSplit;
	private BiConsumer<String, Node> loadTab;
	private Consumer<Node> clearTab;

	@SuppressWarnings("LocalCanBeFinal")
    RetailerCat() {
		// This pane is the FXML root and its handlers are this object's methods; the "notebook"
		// bundle is injected into resources, and initialize runs inside load.
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/RetailerCat.fxml"), ResourceBundle.getBundle("notebook"));
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException ex) {
			// An unreadable FXML resource becomes an unchecked exception, so construction fails
			// outright.
			throw new RuntimeException(ex);
		}
	}

    @FXML
    private void initialize() {
		final EntryMessage beginmsg = LOGGER.traceEntry("initialize()");

		// Starts as an empty list so later steps still have a list when fetchAll throws.
		ObservableList<RetailerBean> retailerlist= FXCollections.emptyObservableList();
		try {
			retailerlist= RetailerBean.fetchAll();
		} catch (GNDBException ex) {
				PanicHandler.panic(ex);
		}
		tblCatalogue.setColumnResizePolicy(NotebookResizer.using(tblCatalogue));

		colName.setCellFactory(TextFieldTableCell.<RetailerBean>forTableColumn());
		//noinspection Convert2MethodRef
		colName.setCellValueFactory(cdf -> cdf.getValue().nameProperty());

		colOwnBrandOnly.setCellFactory(CheckBoxTableCell.<RetailerBean>forTableColumn(colOwnBrandOnly));
		//noinspection Convert2MethodRef
		colOwnBrandOnly.setCellValueFactory(cdf -> cdf.getValue().ownBrandOnlyProperty());

		colDescription.setCellFactory(TextFieldTableCell.<RetailerBean>forTableColumn());
		//noinspection Convert2MethodRef
		colDescription.setCellValueFactory(cdf -> cdf.getValue().descriptionProperty());

		colAddress.setCellFactory(TextFieldTableCell.<RetailerBean>forTableColumn());
		//noinspection Convert2MethodRef
		colAddress.setCellValueFactory(cdf -> cdf.getValue().addressProperty());

		colWebSite.setCellFactory(TextFieldTableCell.<RetailerBean>forTableColumn());
		//noinspection Convert2MethodRef
		colWebSite.setCellValueFactory(cdf -> cdf.getValue().webSiteProperty());

		colEMail.setCellFactory(TextFieldTableCell.<RetailerBean>forTableColumn());
		//noinspection Convert2MethodRef
		colEMail.setCellValueFactory(cdf -> cdf.getValue().eMailProperty());

		colPhone.setCellFactory(TextFieldTableCell.<RetailerBean>forTableColumn());
		//noinspection Convert2MethodRef
		colPhone.setCellValueFactory(cdf -> cdf.getValue().phoneProperty());

		colMobile.setCellFactory(TextFieldTableCell.<RetailerBean>forTableColumn());
		//noinspection Convert2MethodRef
		colMobile.setCellValueFactory(cdf -> cdf.getValue().mobileProperty());

		// The whole row bean is wrapped in a property, so the comment cell gets the bean itself
		// rather than one field.
		colComment.setCellValueFactory(cdf -> new SimpleObjectProperty<>(cdf.getValue()));
		colComment.setCellFactory(cell -> new EditorCommentTableCell<>(resources));

		// With name as the sort column, later calls to sort, such as after an add, reorder rows by
		// name.
		tblCatalogue.getSortOrder().add(colName);
		// blank names sort to the end
		colName.setComparator((First, Second) -> {
			if (null == First || First.isBlank()) return 1;
			if (null == Second || Second.isBlank()) return -1;
			return First.compareTo(Second);
		});

		tblCatalogue.getItems().setAll(retailerlist);

		// A blank bean is added after the real rows with the adder listening to its name, so
		// typing a name into that last row notifies the adder.
		CatalogueNotebookBeanAdder<RetailerBean> rba = new CatalogueNotebookBeanAdder<>(tblCatalogue, RetailerBean::new, cdf -> cdf.nameProperty());
		RetailerBean nullRetailer = new RetailerBean();
		nullRetailer.nameProperty().addListener(rba);
		tblCatalogue.getItems().add(nullRetailer);

		// Change is enabled whenever any row, including the blank one, is selected.
		btnChange.disableProperty().bind(tblCatalogue.getSelectionModel().selectedItemProperty().isNull());
		btnDelete.setDisable(true);

		// Delete depends on canDelete, which can throw; a GNDBException goes to the panic handler.
		tblCatalogue.getSelectionModel().selectedItemProperty().addListener((ov, old, now) -> {
			try {
				btnDelete.setDisable(now == null || !now.canDelete());
			} catch (GNDBException ex) {
				PanicHandler.panic(ex);
			}
		});

		// The listener above is registered first, so selecting row 0 here already sets Delete's
		// state; row 0 always exists because the blank row was just added.
		tblCatalogue.getSelectionModel().select(0);
		// Focus is requested on a later pulse of the FX thread, after initialize and the
		// surrounding load have returned.
		Platform.runLater(() -> tblCatalogue.requestFocus());
		// size the name column to fit its contents for short lists
		if (!retailerlist.isEmpty() && retailerlist.size() < 100) {
			final Text colHead = new Text(colName.getText());
			Text data;
			// Width starts at the header text plus 12 and any wider name replaces it: a 40-pixel
			// header gives 52, a longest name of 80 gives 80, and the column is set to 90. Lists
			// of 100 or more rows keep the FXML width.
			double maxWidth = colHead.getLayoutBounds().getWidth() + 12.0;
			for (RetailerBean pbrnd : retailerlist) {
				data = new Text(pbrnd.getName());
				if (data.getLayoutBounds().getWidth() > maxWidth) {
					maxWidth = data.getLayoutBounds().getWidth();
				}
			}
			colName.setPrefWidth(maxWidth + 10.0);
		}
		// The query-ban item is usable only while Delete is disabled, so it is offered just for
		// retailers that cannot be removed.
		ctxmnuQueryDeleteBan.disableProperty().bind(ctxmnuDelete.disableProperty().not());

		LOGGER.traceExit(beginmsg);
	}

	// Callbacks from the host; they are stored as given, and loadTab must be set before any
	// handler below that opens a tab.
	@Override
	public void setLoadSplit(Consumer<Node> pane) {
		loadSplit = pane;
	}

	@Override
	public void setClearSplit(Consumer<Node> pane) {
		clearSplit = pane;
	}

	@Override
	public void setLoadTab(BiConsumer<String, Node> pane) {
		loadTab = pane;
	}

	@Override
	public void setClearTab(Consumer<Node> pane) {
		clearTab = pane;
	}

	@FXML
	private void ctxmnuOnShowing(WindowEvent event) {
		// Delete's state is recomputed each time the context menu opens, so it matches the row
		// selected at that moment.
		final EntryMessage beginmsg = LOGGER.traceEntry("ctxmnuOnShowing()");
		RetailerBean thisRetailer = tblCatalogue.getSelectionModel().selectedItemProperty().get();
		try {
			ctxmnuDelete.setDisable(thisRetailer == null || !thisRetailer.canDelete());
		} catch (GNDBException ex) {
			PanicHandler.panic(ex);
		}
		LOGGER.traceExit(beginmsg);
	}

	@FXML
	private void btnAddOnAction(ActionEvent event) {
		ctxmnuAddOnAction(event);
	}

	@FXML
	private void btnChangeOnAction(ActionEvent event) {
		ctxmnuChangeOnAction(event);
	}

	@FXML
	private void btnDeleteOnAction(ActionEvent event) {
		ctxmnuDeleteOnAction(event);
	}

	@FXML
	private void ctxmnuAddOnAction(ActionEvent event) {
		final EntryMessage beginMsg = LOGGER.traceEntry("ctxmnuAddOnAction()");
		RetailerEditor rtedit = new RetailerEditor();
		loadTab.accept(resources.getString("tab.retailer"), rtedit);
		// A bean published by the editor is appended and the table re-sorted, so it moves into
		// name order ahead of the blank row.
		rtedit.newBeanProperty().addListener((ov, oldValue, newValue) -> {
			tblCatalogue.getItems().add(newValue);
			tblCatalogue.sort();
		});
		LOGGER.traceExit(beginMsg);
	}

	@FXML
	private void ctxmnuChangeOnAction(ActionEvent event) {
		final EntryMessage beginMsg = LOGGER.traceEntry("ctxmnuChangeOnAction()");
		RetailerBean thisValueBean = tblCatalogue.getSelectionModel().selectedItemProperty().get();
		if(thisValueBean == null) {
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(beginMsg);
			return;
		}
		RetailerEditor rtedit = new RetailerEditor(thisValueBean);
		loadTab.accept(resources.getString("tab.retailer"), rtedit);
		// If the retailer is deleted inside the editor its row is dropped; the listener holds the
		// bean that was selected when the editor opened.
		rtedit.deletedBeanProperty().addListener((obs, oldval, newval) -> {
			tblCatalogue.getItems().remove(thisValueBean);
		});
		LOGGER.traceExit(beginMsg);
	}

	@FXML
	private void ctxmnuDeleteOnAction(ActionEvent event) {
		final EntryMessage beginMsg = LOGGER.traceEntry("ctxmnuDeleteOnAction()");
		RetailerBean thisValueBean = tblCatalogue.getSelectionModel().selectedItemProperty().get();
		if(thisValueBean == null) {
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(beginMsg);
			return;
		}
		NotebookBeanDeleter<RetailerBean> choice = new NotebookBeanDeleter<>(resources);
		// The row is removed only when the deleter reports success; otherwise the table is left as
		// it was.
		if (choice.deleteItemImpl(thisValueBean)) {
			tblCatalogue.getItems().remove(thisValueBean);
		}
		LOGGER.traceExit(beginMsg);
	}

	@FXML
	private void ctxmnuPurchaseOnAction(ActionEvent event) {
		final EntryMessage beginMsg = LOGGER.traceEntry("ctxmnuPurchaseOnAction()");
		RetailerBean thisRetailer = tblCatalogue.getSelectionModel().selectedItemProperty().get();
		PurchaseEditor rtedit = new PurchaseEditor(thisRetailer);
		loadTab.accept(resources.getString("tab.purchase"), rtedit);
	}

	@FXML
	private void ctxmnuQueryDeleteBanOnAction(ActionEvent event) {
		final EntryMessage beginmsg = LOGGER.traceEntry("ctxmnuQueryDeleteBanOnAction()");
		RetailerBean thisRetailer = tblCatalogue.getSelectionModel().selectedItemProperty().get();
		IRetailerBuilder.FailReasons reasons= null;
		if (thisRetailer == null) {
			LOGGER.debug("thisValueBean is null");
			LOGGER.traceExit(beginmsg);
			return;
		}
		try {
			reasons= thisRetailer.queryDeleteBan();
			LOGGER.debug("reasons: {}", reasons);
		} catch (GNDBException ex) {
			PanicHandler.panic(ex);
		}

		// The message is the bundle heading plus one line per blocking kind, in brand, purchase,
		// product order; brand and product true gives heading + brand tab name + "\n" + product
		// tab name + "\n".
		String reasontext = resources.getString("alert.husbandryclass.deleteban");
		if(reasons.brand()) {
			reasontext = reasontext + resources.getString("tab.productbrand") + "\n";
		}
		if(reasons.purchase()) {
			reasontext = reasontext + resources.getString("tab.purchase") + "\n";
		}
		if(reasons.product()) {
			reasontext = reasontext + resources.getString("tab.product") + "\n";
		}
		// AlertType.NONE shows no icon, and showAndWait blocks until the dialog is closed.
		Alert summary = new Alert(Alert.AlertType.NONE, reasontext, ButtonType.CLOSE);
		summary.showAndWait();
	}

	@FXML
	private void ctxmnuShowProductsOnAction(ActionEvent event) {
		final EntryMessage beginmsg = LOGGER.traceEntry("ctxmnuShowProductsOnAction()");

		RetailerBean thisBean = tblCatalogue.getSelectionModel().getSelectedItem();
		if (null == thisBean) {
			LOGGER.debug("no item selected");
			LOGGER.traceExit(beginmsg);
			return;
		}
		// The selected retailer's products open in their own tab; with nothing selected the
		// handler returns without opening anything.
		RetailerHasProductCat details = new RetailerHasProductCat(thisBean);
		loadTab.accept(resources.getString("tab.retailerhasproduct"), details);
	}
}
