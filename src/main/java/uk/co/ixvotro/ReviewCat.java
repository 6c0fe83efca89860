package uk.co.ixvotro;

import java.io.IOException;
import java.time.Year;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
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
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.ReviewBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * Controller class of the node to display
 * the list of all Reviews, grouped by year in review.
 * 
 * This controller extends AnchorPane and is loaded 
 * as the contents of a split pane item.
 */
public class ReviewCat extends AnchorPane
                       implements INotebookLoadable {

    private static final Logger LOGGER = LogManager.getLogger();

    @FXML
    private ResourceBundle resources;

    @FXML
    private TreeTableView<ReviewTreeBean> tblCatalogue;

    @FXML
    private TreeTableColumn<ReviewTreeBean, String> colYear;

    @FXML
    private TreeTableColumn<ReviewTreeBean, String> colTitle;

    @FXML
    private TreeTableColumn<ReviewTreeBean, String> colDescription;

    @FXML
    private TreeTableColumn<ReviewTreeBean, ReviewTreeBean> colComment;

    @FXML
    private Button btnChange;

    @FXML
    private Button btnDelete;

    @FXML
    private MenuItem ctxmnuDelete;

    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String,Node> loadTab;
    private Consumer<Node> clearTab;
    
    /**
     * Initialises the controller class.
     * 
     * loads this node, its children and sets the controller to this class.
     */
    ReviewCat() {
        final FXMLLoader fxmlLoader =
                new FXMLLoader(getClass().getResource(
                        "/fxml/ReviewCat.fxml"),
                        ResourceBundle.getBundle("notebook"));
        
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        
        try {
            fxmlLoader.load();
        } catch (final IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Sets up cell factories and contents of controls.
     * 
     * Called when the FXML is loaded.
     */
    @FXML
    private void initialize() {
        final EntryMessage traceEntry = LOGGER.traceEntry("initialize()");

        // The resize policy is set here and again after the tree is loaded.
        tblCatalogue.setColumnResizePolicy(
                NotebookResizer.using(tblCatalogue));

        colYear.setCellValueFactory(c -> c.getValue()
                                          .getValue()
                                          .yearInReviewProperty());

        colTitle.setCellValueFactory(c -> c.getValue()
                                           .getValue()
                                           .titleProperty());
        colTitle.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());

        colDescription.setCellValueFactory(
                c -> c.getValue().getValue().summaryProperty());

        colComment.setCellValueFactory(c -> c.getValue().valueProperty());

        colComment.setCellFactory(c -> {
            return new ReviewTreeCommentCell(resources);
        });

        loadReviewTree();

        tblCatalogue.setColumnResizePolicy(
                NotebookResizer.using(tblCatalogue));

        // Sorting by year and then by title orders the year nodes and the reviews within each
        // year.
        tblCatalogue.getSortOrder().addAll(List.of(colYear, colTitle));

        // Change is enabled only while a row is selected, through the binding rather than a
        // listener.
        btnChange.disableProperty().bind(
                tblCatalogue.getSelectionModel().selectedItemProperty().isNull());

        btnDelete.setDisable(true);

        // Delete is enabled only when the selected node reports canDelete(), and is disabled when
        // nothing is selected.
        tblCatalogue.getSelectionModel().selectedItemProperty().addListener(
                (observable, old, selection) -> {
                        btnDelete.setDisable(selection == null
                            ||
                            !selection.getValue().canDelete());
                    });

        //we need to know the length of the longest title
        ObservableList<ReviewBean> items = FXCollections.emptyObservableList();
        try {
            items = ReviewBean.fetchAll();
        } catch (GNDBException exception) {
            PanicHandler.panic(exception);
        }
        // The title column is sized to its widest entry only when there are fewer than 50 reviews;
        // otherwise it keeps its default width.
        if (!items.isEmpty() 
                && items.size() < 50) {
            double width =
                    new Text(colTitle.getText())
                        .getLayoutBounds()
                        .getWidth();
            for (ReviewBean item : items) {
                double itemWidth =
                        new Text(item.getTitle())
                                .getLayoutBounds()
                                .getWidth();
                if (itemWidth > width) {
                    width = itemWidth;
                }
            }
            // Adds 30 pixels of padding to the widest text, whether that is a review title or the
            // column header.
            colTitle.setPrefWidth(width + 30);
        }

        tblCatalogue.getSelectionModel().selectFirst();
        /*
         * get rid of strange highlight
         * once all initialisation has been done
         */
        Platform.runLater(
                () -> tblCatalogue.requestFocus());

        LOGGER.traceExit(traceEntry);
    }

    /**
     * Inner GUI method to fill tree to display.
     * 
     * All years in review get a node.
     */
    private void loadReviewTree() {
        LOGGER.traceEntry("loadTree()");

        final TreeItem<ReviewTreeBean> root = new TreeItem<>();
        ObservableList<ReviewBean> items = FXCollections.emptyObservableList();
        try {
            items = ReviewBean.fetchAll();
        } catch (GNDBException exception) {
            PanicHandler.panic(exception);
        }
        // Consecutive reviews from the same year share one year node. This relies on fetchAll()
        // returning reviews grouped by year; otherwise a year gets a separate node for each run of
        // its reviews.
        Year lastYear = null;
        TreeItem<ReviewTreeBean> yearRoot = null;
        for (ReviewBean item : items) {
            if (!item.getYearInReview().equals(lastYear)) {
                lastYear = item.getYearInReview();
                yearRoot = new TreeItem<>(new ReviewTreeBean(lastYear));
                root.getChildren().add(yearRoot);
            }
            TreeItem<ReviewTreeBean> reviewNode =
                    new TreeItem<>(new ReviewTreeBean(item));
            // yearRoot is never null here, because the first item never equals the null lastYear
            // and so always creates a year node.
            yearRoot.getChildren().add(reviewNode);
        }
        tblCatalogue.setRoot(root);
    }

    /**
     * @param loadSplit the loadSplit to set
     */
    @Override
    public void setLoadSplit(Consumer<Node> loadSplit) {
        this.loadSplit = loadSplit;
    }

    /**
     * @param clearSplit the clearSplit to set
     */
    @Override
    public void setClearSplit(Consumer<Node> clearSplit) {
        this.clearSplit = clearSplit;
    }

    /**
     * @param loadTab the loadTab to set
     */
    @Override
    public void setLoadTab(BiConsumer<String,Node> loadTab) {
        this.loadTab = loadTab;
    }

    /**
     * @param clearTab the clearTab to set
     */
    @Override
    public void setClearTab(Consumer<Node> clearTab) {
        this.clearTab = clearTab;
    }

    /**
     * Enables or disables the delete menu item
     * depending on whether the selected tree item
     * can be deleted.
     *
     * This is called immediately before the context menu opens.
     *
     * @param evt
     *        the event received from the display 
     *        of the ContextMenu
     */
    @FXML
    private void ctxmnuOnShowing(final WindowEvent evt) {
        final EntryMessage traceEntry = 
                LOGGER.traceEntry("ctxmnuOnShowing()");

        final TreeItem<ReviewTreeBean> selected =
                tblCatalogue.getSelectionModel().getSelectedItem();
        // With no selection or an undeletable node, the Delete menu item is disabled.
        ctxmnuDelete.setDisable(
                selected == null
                ||
                !selected.getValue().canDelete());

        LOGGER.traceExit(traceEntry);
    }

    /**
     * Event handler for btnAdd action.
     * 
     * This simply calls ctxmnuAddReviewOnAction
     *
     * @param actnEvt 
     *        event received when Add btn pressed
     */
    @FXML
    private void btnAddOnAction(final ActionEvent actnEvt) {
        // The Add button and the Add menu item share the same behaviour.
        this.ctxmnuAddReviewOnAction(actnEvt);
    }

    /**
     * Event handler for btnChange action.
     * 
     * This simply calls ctxmnuChangeOnAction
     *
     * @param actnEvt 
     *        event received when Change btn pressed
     */
    @FXML
    private void btnChangeOnAction(final ActionEvent actnEvt) {
        this.ctxmnuChangeOnAction(actnEvt);
    }

    /**
     * Event handler for btnDelete action.
     * 
     * This simply calls ctxmnuDeleteOnAction
     *
     * @param actnEvt 
     *        event received when Delete btn pressed
     */
    @FXML
    private void btnDeleteOnAction(final ActionEvent actnEvt) {
        this.ctxmnuDeleteOnAction(actnEvt);
    }

    /**
     * Event handler for ctxmnuAddReview action.
     * 
     * Opens a new tab with a Review Editor
     * with the year as the year of the currently selected item 
     * or null if no item is selected.
     * 
     * @param actnEvt 
     *        event received when ctxmnuAddReview mnu item activated
     */
    @FXML
    private void ctxmnuAddReviewOnAction(final ActionEvent actnEvt) {
        final EntryMessage traceEntry = 
                LOGGER.traceEntry("ctxmnuAddReviewOnAction()");
        TreeItem<ReviewTreeBean> reviewItem = 
                tblCatalogue.getSelectionModel().getSelectedItem();
        Year editFocus = null;
        if (reviewItem != null) {
            NotebookEntryType itemType =
                    reviewItem.getValue().getNodeType();
            // A selected review supplies its own year. A year node, typed UNKNOWN, supplies its
            // year by parsing its label text.
            if (itemType == NotebookEntryType.REVIEW) {
                editFocus = reviewItem.getValue()
                                      .getItem()
                                      .getYearInReview();
            } else if (itemType == NotebookEntryType.UNKNOWN) {
                editFocus = Year.parse(
                        reviewItem.getValue().yearInReviewProperty().getValue());
            }
        }
        final ReviewEditor ReviewEditor = new ReviewEditor(editFocus);
        loadTab.accept(resources.getString("tab.review"), ReviewEditor);
        editorTabSetUp(ReviewEditor);
        // After a save, the new review is added under the year node whose label matches its year.
        // If there is no such node, a new year node is created.
        ReviewEditor.newBeanProperty()
                     .addListener((observable, oldValue, newValue) -> {
                            ReviewBean newReview = newValue;
                            final Year newYear = newReview.getYearInReview();
                            LOGGER.debug("newYear string value: {}",
                                         newYear.toString());
                            TreeItem<ReviewTreeBean> root =
                                    tblCatalogue.getRoot();
                            TreeItem<ReviewTreeBean> newItem =
                                    new TreeItem<>(new ReviewTreeBean(newReview));
                            boolean changed = false;
                            for (TreeItem<ReviewTreeBean> yearItem : root.getChildren()) {
                                if ((yearItem.getValue().getNodeType() 
                                            == NotebookEntryType.UNKNOWN)
                                        && yearItem.getValue()
                                                    .yearInReviewProperty()
                                                    .getValue()
                                                    .equals(newYear.toString())) {
                                    yearItem.getChildren().add(newItem);
                                    yearItem.setExpanded(true);
                                    changed = true;
                                    break;
                                }
                            }
                            if (!changed) {
                                TreeItem<ReviewTreeBean> newYearItem =
                                        new TreeItem<>(new ReviewTreeBean(newYear));
                                root.getChildren().add(newYearItem);
                                newYearItem.getChildren().add(newItem);
                                newYearItem.setExpanded(true);
                            }
                            // The tree is re-sorted before scrolling so that the row index of the
                            // new item reflects its final position.
                            tblCatalogue.sort();
                            tblCatalogue.scrollTo(tblCatalogue.getRow(newItem));
                            tblCatalogue.getSelectionModel().select(newItem);
                        });

        LOGGER.traceExit(traceEntry);
    }

    /**
     * Event handler for ctxmnuChange action.
     * 
     * Opens a new tab displaying the currently selected item
     * in a ReviewEditor or does nothing if the selected item
     * is not a Review item.
     *
     * @param actnEvt 
     *        event received when ctxmnuChangeReview mnu Item activated
     */
    @FXML
    private void ctxmnuChangeOnAction(final ActionEvent actnEvt) {
        final EntryMessage traceEntry = 
            LOGGER.traceEntry("ctxmnuChangeOnAction()");
        final  TreeItem<ReviewTreeBean> selected = 
                tblCatalogue.getSelectionModel().getSelectedItem();
        if (selected == null) {
            LOGGER.debug("no selected item");
            LOGGER.traceExit(traceEntry);
            return;
        }

        // Only review rows can be edited; a selected year row is ignored.
        if (selected.getValue().getNodeType() == NotebookEntryType.REVIEW) {
            // The parent is captured now so that a later delete in the editor removes this node,
            // even if the selection has changed by then.
            final TreeItem<ReviewTreeBean> reviewParent =
                    selected.getParent();
            final ReviewEditor ReviewEditor = 
                    new ReviewEditor(selected.getValue().getItem());
            loadTab.accept(resources.getString("tab.review"), ReviewEditor);
            editorTabSetUp(ReviewEditor);
            ReviewEditor.deletedBeanProperty()
                        .addListener((observable, oldValue, newValue) -> {
                            reviewParent.getChildren().remove(selected);
                        });
        }
        LOGGER.traceExit(traceEntry);
    }

    /**
     * Event handler for ctxmnuDelete action.
     * 
     * Shows an alert saying the item cannot be deleted
     * if it cannot be deleted,
     * otherwise it asks for confirmation before deleting the item.
     *
     * @param actnEvt 
     *        event received when ctxmnuDelete menu item activated
     */
    @FXML
    private void ctxmnuDeleteOnAction(final ActionEvent actnEvt) {
        final EntryMessage traceEntry = 
            LOGGER.traceEntry("ctxmnuDeleteOnAction()");
        final  TreeItem<ReviewTreeBean> source 
                = tblCatalogue.getSelectionModel().getSelectedItem();
        final ReviewTreeBean valueBean = (source == null) ? null : source.getValue();
        if (valueBean == null) {
            LOGGER.debug("no item selected");
            LOGGER.traceExit(traceEntry);
            return;
        }

        // Year nodes and reviews alike pass through canDelete(). A node that cannot be deleted
        // leaves the tree unchanged.
        if (!valueBean.canDelete()) {
            new Alert(Alert.AlertType.INFORMATION,
                      resources.getString("alert.cannotdelete"),
                      ButtonType.OK).showAndWait();
            LOGGER.traceExit(traceEntry);
            return;
        }
       
        Optional<ButtonType> result =
                new Alert(Alert.AlertType.CONFIRMATION,
                          resources.getString("alert.confirmdelete"),
                          ButtonType.NO,
                          ButtonType.YES)
                    .showAndWait();
        // orElse(null) lets this log line run safely when the dialog is closed without a choice.
        LOGGER.debug("after delete dialog: result:{}, result.get:{}",
                    result,
                    result.orElse(null));

        if (result.isPresent() && result.get() == ButtonType.YES) {
            LOGGER.debug("after delete confirmed");
            valueBean.delete();
            // Only the review node is removed; its year node stays in the tree even when it
            // becomes empty.
            source.getParent()
                       .getChildren()
                       .remove(source);
            tblCatalogue.refresh();
        }

        LOGGER.traceExit(traceEntry);
    }

    /**
     * Set load methods of a new editor to those of this node.
     *
     * @param editorNode
     *        a node implementing INotebookLoadable
     */
    private void editorTabSetUp(final INotebookLoadable editorNode) {
        // clearTab is not passed on, so the editor keeps any clearTab value it was given
        // elsewhere.
        editorNode.setLoadSplit(loadSplit);
        editorNode.setClearSplit(clearSplit);
        editorNode.setLoadTab(loadTab);
    }
}
