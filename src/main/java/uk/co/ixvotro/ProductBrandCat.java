/*
 * Shows every product brand in an editable table, loading its layout from an FXML resource with
 * this pane as both root and controller. Loading calls initialize, which fetches all brands, sets
 * up the name, retailer, description and comment cells, and appends a blank row watched by a
 * CatalogueNotebookBeanAdder. It also sizes the name and retailer columns to their longest text.
 * Buttons delegate to the context menu handlers, which act on the selected row and open editor or
 * catalogue tabs through the loadTab callback the host supplies via the setters. The brand's
 * canDelete decides whether delete actions are enabled, both on selection change and whenever the
 * context menu opens.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.ProductBrandBean;
import uk.co.ixvotro.spi.GNDBException;

public class ProductBrandCat extends AnchorPane implements INotebookLoadable {
    private static final Logger LOGGER = LogManager.getLogger();

    @FXML
    private ResourceBundle resources;

    @FXML
    private TableView<ProductBrandBean> tblCatalogue;

    @FXML
    private TableColumn<ProductBrandBean, String> colName;

    @FXML
    private TableColumn<ProductBrandBean, ProductBrandBean> colRetailer;

    @FXML
    private TableColumn<ProductBrandBean, String> colDescription;

    @FXML
    private TableColumn<ProductBrandBean, ProductBrandBean> colComment;

    @FXML
    private Button btnChange;

    @FXML
    private Button btnDelete;

    @FXML
    private MenuItem ctxmnuDelete;

    @FXML
    private MenuItem ctxmnuQueryDeleteBan;

    @FXML
    private MenuItem ctxmnuListProducts;

    /**
     * Callbacks supplied by the hosting notebook; loadTab must be set before any add, change or
     * list-products action runs, because those handlers call it directly.
     */
    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;

    ProductBrandCat() {
        FXMLLoader fxmlLoader =
                new FXMLLoader(getClass().getResource("/fxml/ProductBrandCat.fxml"),
                        ResourceBundle.getBundle("notebook"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    @FXML
    private void initialize() {
        EntryMessage entering = LOGGER.traceEntry("initialize()");

        // Starts as an empty list so the table still gets filled, with nothing, if fetchAll throws
        // and the panic handler returns.
        List<ProductBrandBean> rows = FXCollections.emptyObservableList();
        try {
            rows = ProductBrandBean.fetchAll();
        } catch (GNDBException noDB) {
            PanicHandler.panic(noDB);
        }

        tblCatalogue.setColumnResizePolicy(NotebookResizer.using(tblCatalogue));
/* ==== Name column */
        colName.setCellFactory(TextFieldTableCell.forTableColumn());
        colName.setCellValueFactory(
                bean -> bean.getValue().nameProperty());
        // The cell value is the whole row bean rather than its retailer, so the cell can both show
        // the retailer's name and write a new retailer back onto that bean.
        colRetailer.setCellValueFactory(
                bean -> new SimpleObjectProperty<>(bean.getValue()));
        colRetailer.setCellFactory(
                cellData -> new TableCell<>() {
                    @Override
                    protected void updateItem(ProductBrandBean item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            updateViewMode();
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

                    // Graphic and text are cleared first so a reused cell never keeps the previous
                    // row's content or editor.
                    private void updateViewMode() {
                        LOGGER.debug("retailer: updateViewMode(): item: {}", getItem());
                        setGraphic(null);
                        setText(null);
                        if (getItem() == null) return;
                        if (isEditing()) {
                            VBox cell = new VBox();
                            // The combo is seeded with the row's current retailer; choosing an
                            // entry stores it on the bean and commits the same bean as the edited
                            // value.
                            RetailerCombo retailerCombo =
                                    new RetailerCombo(getItem().getRetailer());
                            retailerCombo.setEditable(true);
                            retailerCombo.setOnAction(event -> {
                                LOGGER.debug("retailer: setOnAction: selection: {}",
                                        retailerCombo.getSelectionModel().getSelectedItem());
                                getItem().setRetailer(
                                        retailerCombo.getSelectionModel().getSelectedItem());
                                commitEdit(getItem());
                            });
                            cell.getChildren().add(retailerCombo);
                            setGraphic(cell);
                        } else {
                            if ((getItem() != null)
                                    && (getItem().getRetailer() != null)) {
                                setText(getItem().getRetailer().getName());
                            }
                        }
                    }
                });
        colDescription.setCellFactory(TextFieldTableCell.forTableColumn());
        colDescription.setCellValueFactory(
                bean -> bean.getValue().descriptionProperty());
        // As with the retailer column, the comment cell receives the whole bean so
        // EditorCommentTableCell can reach its comments.
        colComment.setCellValueFactory(
                bean -> new SimpleObjectProperty<>(bean.getValue()));
        colComment.setCellFactory(cellData ->
                new EditorCommentTableCell<>(resources));
        tblCatalogue.getSortOrder().add(colName);
        // Null or blank names compare as greater, so they sort after named rows; for example ""
        // against "Acme" returns 1, while "Acme" against "Bolt" falls through to compareTo and
        // gives a negative value.
        colName.setComparator((o1, o2) -> {
            if (o1 == null || o1.isBlank()) {
                return 1;
            } else if (o2 == null || o2.isBlank()) {
                return -1;
            } else {
                return o1.compareTo(o2);
            }
        });
        tblCatalogue.getItems().setAll(rows);
        // The adder gets a bean factory and a name getter, and it listens to the blank row's name,
        // so typing a name into that row is what hands it over for adding.
        CatalogueNotebookBeanAdder<ProductBrandBean> beanAdder =
                new CatalogueNotebookBeanAdder<>(tblCatalogue,
                        ProductBrandBean::new,
                        ProductBrandBean::nameProperty);
        ProductBrandBean newMark = new ProductBrandBean();
        newMark.nameProperty().addListener(beanAdder);
        // Added after setAll so the blank row follows the fetched brands, and the name comparator
        // keeps it after named rows whenever the table is sorted by name.
        tblCatalogue.getItems().add(newMark);
        // Change is enabled for any selected row, including the blank one, while Delete starts
        // disabled and is enabled only by the listener below.
        btnChange.disableProperty().bind(tblCatalogue.getSelectionModel().selectedItemProperty().isNull());
        btnDelete.setDisable(true);
        // canDelete is queried on every selection change; a database failure goes to the panic
        // handler instead of altering the button.
        tblCatalogue.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {
                    try {
                        btnDelete.setDisable(
                                newValue == null
                                        || !newValue.canDelete());
                    } catch (GNDBException noDB) {
                        PanicHandler.panic(noDB);
                    }
                });
        // Selecting row 0 gives Change and Delete a valid state at once; when no brands were
        // fetched, the only row is the blank one.
        tblCatalogue.getSelectionModel().select(0);
        // Deferred so that focus is requested after the pane has been placed in a scene.
        Platform.runLater(() -> tblCatalogue.requestFocus());
/* ==== Resize columns to fit longest value */
        double nameColLength =
                (new Text(colName.getText()).getLayoutBounds().getWidth()) + 12;
        double retailerColLength =
                (new Text(colRetailer.getText()).getLayoutBounds().getWidth()) + 12;

        for (ProductBrandBean rowBean : rows) {
            double twidth = (new Text(rowBean.getName()).getLayoutBounds().getWidth());
            if (twidth > nameColLength) nameColLength = twidth;
            // Rows without a retailer measure an empty string, so they never widen the column.
            twidth =
                    (new Text(rowBean.hasRetailer()
                            ? rowBean.getRetailer().getName()
                            : ""))
                            .getLayoutBounds().getWidth();
            if (twidth > retailerColLength) retailerColLength = twidth;
        }
        colName.setPrefWidth(nameColLength + 10);
        colRetailer.setPrefWidth(retailerColLength + 10);
/* ==== The delete-ban query is only available when delete is not allowed */

        ctxmnuQueryDeleteBan.disableProperty()
                .bind(ctxmnuDelete.disableProperty().not());

        LOGGER.traceExit(entering);
    }

    /**
     * These setters only store the host's callbacks; nothing is called until an action handler
     * runs.
     */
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

    @FXML
    private void ctxmnuOnShowing(WindowEvent event) {
        EntryMessage entering = LOGGER.traceEntry("ctxmnuOnShowing()");

        // Recomputed each time the menu opens, because canDelete can change after selection, for
        // example when products are added elsewhere.
        ProductBrandBean thisValueBean =
                tblCatalogue
                        .getSelectionModel()
                        .selectedItemProperty()
                        .get();
        try {
            ctxmnuDelete.setDisable(
                    thisValueBean == null
                            || !thisValueBean.canDelete());

        } catch (GNDBException noDB) {
            PanicHandler.panic(noDB);
        }

        LOGGER.traceExit(entering);
    }

/*
======== Button event handlers. These delegate to the matching context menu actions.
*/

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

/*
======== Context menu event handlers
 */

    @FXML
    private void ctxmnuAddOnAction(ActionEvent event) {
        EntryMessage entering = LOGGER.traceEntry("ctxmnuAddOnAction()");

        // The editor opens in its own tab. When it saves, it sets newBeanProperty to the saved
        // bean, and the listener appends that bean and re-sorts the table.
        ProductBrandEditor addProductBrandEditor = new ProductBrandEditor();
        loadTab.accept(resources.getString("tab.productbrand"), addProductBrandEditor);
        addProductBrandEditor.newBeanProperty().addListener((observable, oldValue, newValue) -> {
            tblCatalogue.getItems().add(newValue);
            tblCatalogue.sort();
        });
        LOGGER.traceExit(entering);
    }

    @FXML
    private void ctxmnuChangeOnAction(ActionEvent event) {
        EntryMessage entering = LOGGER.traceEntry("ctxmnuChangeOnAction()");

        ProductBrandBean thisValueBean =
                tblCatalogue
                        .getSelectionModel()
                        .selectedItemProperty()
                        .get();
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(entering);
            return;
        }
        // The editor is given the row's own bean, so edits show in the table through the bean's
        // properties. The deleted-bean listener removes that same row once the editor deletes it.
        ProductBrandEditor changeProductBrandEditor =
                new ProductBrandEditor(thisValueBean);

        loadTab.accept(resources.getString("tab.productbrand"), changeProductBrandEditor);
        changeProductBrandEditor.deletedBeanProperty().addListener((observable, oldValue, newValue) -> tblCatalogue.getItems().remove(thisValueBean));

        LOGGER.traceExit(entering);
    }

    @FXML
    private void ctxmnuDeleteOnAction(ActionEvent event) {
        EntryMessage entering = LOGGER.traceEntry("ctxmnuDeleteOnAction()");

        ProductBrandBean thisValueBean =
                tblCatalogue
                        .getSelectionModel()
                        .selectedItemProperty()
                        .get();
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(entering);
            return;
        }
        // The row is removed only when the deleter reports that the deletion went ahead; a
        // declined or failed delete leaves the table unchanged.
        if ((new NotebookBeanDeleter<ProductBrandBean>(resources)).deleteItemImpl(thisValueBean)) {
            tblCatalogue.getItems().remove(thisValueBean);
        }

        LOGGER.traceExit(entering);
    }

    @FXML
    private void ctxmnuQueryDeleteBanOnAction(ActionEvent event) {
        EntryMessage entering = LOGGER.traceEntry("ctxmnuQueryDeleteBanOnAction()");

        ProductBrandBean thisValueBean =
                tblCatalogue
                        .getSelectionModel()
                        .selectedItemProperty()
                        .get();
        // The message is two bundle strings joined with no separator, shown in a plain alert that
        // offers only a Close button and blocks until dismissed.
        String infoText = resources.getString("alert.husbandryclass.deleteban")
                + resources.getString("tab.product");
        Alert info = new Alert(Alert.AlertType.NONE,
                infoText,
                ButtonType.CLOSE);
        info.showAndWait();
    }

    @FXML
    private void ctxmnuListProductsOnAction(ActionEvent event) {
        EntryMessage entering = LOGGER.traceEntry("ctxmnuQueryDeleteBanOnAction()");

        ProductBrandBean thisValueBean =
                tblCatalogue
                        .getSelectionModel()
                        .selectedItemProperty()
                        .get();
        // Opens a product catalogue for the selected brand in a new tab titled from the resource
        // bundle.
        ProductCat productCat = new ProductCat(thisValueBean);

        loadTab.accept(resources.getString("tab.productcatalogue"), productCat);
    }
}
