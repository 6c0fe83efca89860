/*
 * Shows every product category from the database in an editable table and lets the user add,
 * change and delete categories. The constructor loads its own FXML with this object as both root
 * and controller, so initialize runs during construction: it fills the table from
 * ProductCategoryBean.fetchAll, appends a blank row for inline entry, and ties the selection to
 * the Change and Delete controls. Add and Change open a ProductCategoryEditor in a tab through the
 * loadTab callback, which the host must set before those actions run. They then listen on the
 * editor's properties to add or remove rows after a save or delete.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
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

import uk.co.ixvotro.fxbean.ProductCategoryBean;
import uk.co.ixvotro.spi.GNDBException;

final class ProductCategoryCat extends AnchorPane implements INotebookLoadable {
    
    private static final Logger LOGGER = LogManager.getLogger();
    
    @FXML private ResourceBundle resources;
    
    @FXML private TableView<ProductCategoryBean> tblCatalogue;
    @FXML private TableColumn<ProductCategoryBean,String> colName;
    @FXML private TableColumn<ProductCategoryBean, Boolean> colPlantLike;
    @FXML private TableColumn<ProductCategoryBean,String> colDescription;
    @FXML private TableColumn<ProductCategoryBean,ProductCategoryBean> colComment;

    @FXML private Button btnChange;
    @FXML private Button btnDelete;
    
    @FXML private MenuItem ctxmnuDelete;
    
    private Consumer<javafx.scene.Node> loadSplit;
    private Consumer<javafx.scene.Node> clearSplit;
    private BiConsumer<String, javafx.scene.Node> loadTab;
    private Consumer<javafx.scene.Node> clearTab;

    /**
     * Any IOException from loading is rethrown unchecked, so construction either returns a fully
     * wired pane or throws.
     */
    ProductCategoryCat() {
        
        FXMLLoader fxmlLoader = new FXMLLoader(
                this.getClass().getResource("/fxml/ProductCategoryCat.fxml"),
                ResourceBundle.getBundle("notebook"));
        
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
             
    }
    
    @FXML private void initialize() {
        
        final EntryMessage enterMsg = LOGGER.traceEntry("initialize()");
        
        // The empty list is the fallback if fetchAll fails and the panic handler returns, so the
        // sizing block below is then skipped.
        ObservableList<ProductCategoryBean> list = FXCollections.emptyObservableList();
        try {
            list = ProductCategoryBean.fetchAll();
        } catch (GNDBException dbe) {
            PanicHandler.panic(dbe);
        }
        
        tblCatalogue.setColumnResizePolicy(NotebookResizer.using(tblCatalogue));

        colName.setCellFactory(TextFieldTableCell.forTableColumn());
        colName.setCellValueFactory(features -> features.getValue().nameProperty());
        
        colPlantLike.setCellFactory(CheckBoxTableCell.forTableColumn(colPlantLike));
        colPlantLike.setCellValueFactory(features -> features.getValue().plantLikeProperty());
        
        colDescription.setCellFactory(TextFieldTableCell.forTableColumn());
        colDescription.setCellValueFactory(features -> features.getValue().descriptionProperty());

        // The comment column's cell value is the whole row bean, so the EditorCommentTableCell can
        // reach the bean's comments rather than a single field.
        colComment.setCellValueFactory(features -> new SimpleObjectProperty<>(features.getValue()));
        colComment.setCellFactory((TableColumn<ProductCategoryBean,ProductCategoryBean> column) -> 
                new EditorCommentTableCell<>(resources));
        
        tblCatalogue.getSortOrder().add(colName);
        // Null or blank names sort after real names in ascending order, so the trailing blank
        // entry row stays at the bottom; for example, comparing "Seed" with "" returns -1 and
        // "Seed" comes first.
        colName.setComparator((String p, String q) -> {
            if (p == null || p.isBlank()) return 1;
            if (q == null || q.isBlank()) return -1;
            return p.compareTo(q);
        });
        
        tblCatalogue.getItems().setAll(list);
        
        // The adder gets the table, a bean factory and the name-property accessor. It is
        // registered below as a listener on the blank row's name, so typing a name into that row
        // is what drives it.
        CatalogueNotebookBeanAdder<ProductCategoryBean> adder = 
                new CatalogueNotebookBeanAdder<>(tblCatalogue, 
                        ProductCategoryBean::new, ProductCategoryBean::nameProperty);
        
        ProductCategoryBean newCategoryBean = new ProductCategoryBean();
        newCategoryBean.nameProperty().addListener(adder);
        tblCatalogue.getItems().add(newCategoryBean);
        
        // Change only needs a selection, so a binding is enough; Delete also needs a database
        // check through canDelete, so it uses a listener instead.
        btnChange.disableProperty().bind(tblCatalogue.getSelectionModel().selectedItemProperty().isNull());
        
        btnDelete.setDisable(true);
        tblCatalogue.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            try {
                btnDelete.setDisable(newValue == null || !newValue.canDelete());
            } catch (GNDBException dbe) {
                PanicHandler.panic(dbe);
            }
        });
        
        // Selecting the first row fires the listener above, so Delete gets its real state at once;
        // with no stored categories, the only row is the blank entry row.
        tblCatalogue.getSelectionModel().select(0);
        
        Platform.runLater(() -> tblCatalogue.requestFocus());

        // Sizing only runs for 1 to 49 rows, which bounds the number of Text measurements. The
        // header width plus 12 is the starting minimum, each name can raise it, and 10 is added at
        // the end. For example, a 40px header starts at 52; names of 30px and 70px raise it to 70,
        // giving a preferred width of 80.
        if (!list.isEmpty() && list.size() < 50) {
            // adjust column width to fit  
            Text clientText = new Text(colName.getText());
            double maxWidth = clientText.getLayoutBounds().getWidth() + 12;
            for (ProductCategoryBean productBean : list) {
                clientText = new Text(productBean.getName());
                double width = clientText.getLayoutBounds().getWidth();
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
            colName.setPrefWidth(maxWidth + 10);
        }
        
        LOGGER.traceExit(enterMsg);
    }
    
    @Override
    public void setLoadSplit(Consumer<Node> loadPaneInSplit) {
        this.loadSplit = loadPaneInSplit;
    }
    
    @Override
    public void setClearSplit(Consumer<Node> clearFromSplit) {
        this.clearSplit = clearFromSplit;
    }

    @Override
    public void setLoadTab(BiConsumer<String, Node> loadTabPaneTab) {
        this.loadTab = loadTabPaneTab;
    }
    
    @Override
    public void setClearTab(Consumer<Node> clearFromTabPaneTab) {
        this.clearTab = clearFromTabPaneTab;
    }
    
    @FXML private void ctxmnuOnShowing(WindowEvent e) {
        
        final EntryMessage enterMsg = LOGGER.traceEntry("ctxmnuOnShowing()");
        
        final ProductCategoryBean thisValueBean = tblCatalogue.getSelectionModel().selectedItemProperty().get();
        
        try {
            ctxmnuDelete.setDisable(thisValueBean == null || !thisValueBean.canDelete());
        } catch (GNDBException dbe) {
            PanicHandler.panic(dbe);
        }

        LOGGER.traceExit(enterMsg);
    }
    
    @FXML private void btnAddOnAction(ActionEvent evt) {
        ctxmnuAddOnAction(evt);
    }
    
    @FXML private void btnChangeOnAction(ActionEvent evt) {
        ctxmnuChangeOnAction(evt);
    }
    
    @FXML private void btnDeleteOnAction(ActionEvent evt) {
        ctxmnuDeleteOnAction(evt);
    }

    @FXML private void ctxmnuAddOnAction(ActionEvent evt) {
        
        final EntryMessage enterMsg = LOGGER.traceEntry("ctxmnuAddOnAction()");
        
        // no bean argument for a new entry
        ProductCategoryEditor productCategoryEditor = new ProductCategoryEditor();
        loadTab.accept(resources.getString("tab.productcategory"), productCategoryEditor);

        // The editor sets its new-bean property only after a successful save, so the saved bean q
        // is appended and the table is re-sorted by name to place it.
        ChangeListener<ProductCategoryBean> listener = (v, p, q) -> {
            tblCatalogue.getItems().add(q);
            tblCatalogue.sort();
        };
        productCategoryEditor.newBeanProperty().addListener(listener);

        LOGGER.traceExit(enterMsg);
    }
    
    @FXML private void ctxmnuChangeOnAction(ActionEvent evt) {
        
        final EntryMessage enterMsg = LOGGER.traceEntry("ctxmnuChangeOnAction()");
        
        final ProductCategoryBean thisValueBean = tblCatalogue.getSelectionModel().selectedItemProperty().get();
        
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(enterMsg);
            return;
        }

        ProductCategoryEditor productCategoryEditor = new ProductCategoryEditor(thisValueBean);
        loadTab.accept(resources.getString("tab.productcategory"), productCategoryEditor);
        
        // Edits to an existing bean show up directly because the editor binds to this same bean.
        // Only a delete needs handling, and the row is removed by reference.
        ChangeListener<Object> listener = (v, p, q) -> {
            tblCatalogue.getItems().remove(thisValueBean);
        };
        productCategoryEditor.deletedBeanProperty().addListener(listener);

        LOGGER.traceExit(enterMsg);
    }

    @FXML private void ctxmnuDeleteOnAction(ActionEvent evt) {
        
        final EntryMessage enterMsg = LOGGER.traceEntry("ctxmnuDeleteOnAction()");
        
        final ProductCategoryBean thisValueBean = tblCatalogue.getSelectionModel().selectedItemProperty().get();
        
        if (thisValueBean == null) {
            LOGGER.debug("thisValueBean is null");
            LOGGER.traceExit(enterMsg);
            return;
        }
        
        NotebookBeanDeleter<ProductCategoryBean> deleter = new NotebookBeanDeleter<>(resources);
        // The row leaves the table only when the deleter reports the delete went through; a
        // declined or failed delete keeps it.
        if (deleter.deleteItemImpl(thisValueBean)) {
            tblCatalogue.getItems().remove(thisValueBean);
        }

        LOGGER.traceExit(enterMsg);
    }

}
