package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxTreeTableCell;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.LocationBean;
import uk.co.ixvotro.spi.GNDBException;

/**
 * Catalogue Viewer for {@link LocationBean LocationBeans}.
 */
public class LocationCat extends AnchorPane implements INotebookLoadable {

	private static final Logger LOGGER = LogManager.getLogger();

	@FXML
	@SuppressWarnings("unused")
	private ResourceBundle resources;

	@FXML
	private TreeTableView<LocationBean>				tblCatalogue;
	@FXML
	private TreeTableColumn<LocationBean, String>	colName;
	@FXML
	private TreeTableColumn<LocationBean, String>	colDescription;
	@FXML
	private TreeTableColumn<LocationBean, Boolean>	colUnderCover;
	@FXML
	private TreeTableColumn<LocationBean, LocationBean>	colComment;

	@FXML
	private Button	btnChange;
	@FXML
	private Button	btnDelete;

	@FXML
	private MenuItem ctxmnuDelete;

	private Consumer<Node>				loadSplit;
	private Consumer<Node>				clearSplit;
	private BiConsumer<String, Node>	loadTab;
	private Consumer<Node>				clearTab;

	/**
	 * Constructor. Loads this object from FXML.
	 */
	LocationCat() {
		// The loader uses this object as both root and controller. The @FXML fields are injected
		// and initialize() runs inside load(), before the constructor returns. The load/clear
		// consumers stay null until their setters are called.
		FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/LocationCat.fxml"), //$NON-NLS-1$
				ResourceBundle.getBundle("notebook"));
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException e) {
			/*
			 * By the time this is being called (control has passed to JavaFX
			 * fxml.load()) there is no way to sensibly recover. Wrap and
			 * rethrow.
			 */
			throw new RuntimeException(e);
		}

	}

	/**
	 * FXML entry point.
	 */
	@FXML
	private void initialize() {
		EntryMessage enterMsg = LOGGER.traceEntry("initialize()"); //$NON-NLS-1$

		/*
		 * Call external helper class to magically handle resizing the columns to
		 * fill the available space.
		 */
		tblCatalogue.setColumnResizePolicy(NotebookResizer.using(tblCatalogue));

		/*
		 * Set up the columns.
		 */
		colName.setCellValueFactory(features -> features.getValue().getValue().nameProperty());
		// Name and description are bound to the bean's properties, so edits made elsewhere to the
		// bean show in the row without a reload.
		colDescription.setCellValueFactory(features -> features.getValue().getValue().descriptionProperty());
		colDescription.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());
		colUnderCover.setCellFactory(CheckBoxTreeTableCell.forTreeTableColumn(colUnderCover));
		colUnderCover.setCellValueFactory(features -> features.getValue().getValue().underCoverProperty());
		// The comment column's value is the whole bean rather than a string, so the comment cell
		// can reach any field of the location.
		colComment.setCellValueFactory(features -> features.getValue().valueProperty());
		colComment.setCellFactory(column -> { return new EditorCommentTreeTableCell<>(resources); });

		/*
		 * Initialize the tree view, then set up all the listeners on it.
		 */
		loadLocationTree();

		// Change only needs a selection. Delete also depends on canDelete(), which can throw, so
		// it is driven by the listener below.
		btnChange.disableProperty().bind(tblCatalogue.getSelectionModel().selectedItemProperty().isNull());
		btnDelete.setDisable(true);
		btnDelete.setDisable(true);

		tblCatalogue.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> {
					try {
						// A null selection disables Delete. A database failure is handed to
						// PanicHandler.
						btnDelete.setDisable((newValue == null ? true
								: !newValue.getValue().canDelete()));
					} catch (GNDBException e) {
						PanicHandler.panic(e);
					}
				});

		/*
		 * Next, measure the full width of all the visible elements in the
		 * view - main purpose is to figure out how deep the widest nest is; so
		 * we can resize the column, pad it, and avoid horizontal scroll.
		 */
		int idx = 0;
		// Start from the header text width. Each visible row's name is padded with two spaces per
		// tree level, so deeper rows measure wider. For example, a level-3 "Bed" is measured as
		// "Bed" plus six spaces.
		TreeItem<LocationBean> ti;
		Text text = new Text(colName.getText());
		double width = text.getLayoutBounds().getWidth();
		// getTreeItem() returns null past the last visible row, which ends the loop. Children of
		// collapsed items are never measured.
		while ((ti = tblCatalogue.getTreeItem(idx)) != null) {
			int level = tblCatalogue.getTreeItemLevel(ti);
			// The root item holds no bean, so it is skipped.
			if (ti != tblCatalogue.getRoot()) {
				text = new Text(ti.getValue().nameProperty().getValue() + "  ".repeat(level)); //$NON-NLS-1$
				double tw = text.getLayoutBounds().getWidth();
				if (tw > width)
					width = tw;
			}
			idx++;
		}
		// This replaces the width set by loadLocationTree(), which measured names without
		// indentation.
		colName.setPrefWidth(width + 30);

		tblCatalogue.getSelectionModel().selectFirst();
		// Focus is requested later, after the control has been added to a scene.
		Platform.runLater(() -> tblCatalogue.requestFocus());

		LOGGER.traceExit(enterMsg);
	}

	/**
	 * Initially loads the tree view with data.
	 */
	private void loadLocationTree() {
		LOGGER.traceEntry("loadTree()"); //$NON-NLS-1$

		// The root carries no value; the top-level locations become its children. The list starts
		// empty so addBranch() still has something to iterate if fetchTop() throws.
		TreeItem<LocationBean>								root = new TreeItem<>();
		ObservableList<LocationBean>	list = FXCollections.emptyObservableList();
		Text													text = new Text(colName.getText());
		double													width;
		double 													newWidth;

		width = text.getLayoutBounds().getWidth();

		try {
			list = LocationBean.fetchTop();
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}

		newWidth = addBranch(root, list, width);
		colName.setPrefWidth(newWidth + 35);

		tblCatalogue.setRoot(root);
		// Only the first tier is expanded, so deeper tiers start collapsed.
		for (TreeItem<LocationBean> item : root.getChildren()) {
			item.setExpanded(true);
		}
	}

	/**
	 * Recursive method for laying out a single tree.
	 *
	 * @param root
	 *            {@code TreeItem} for the current root of the tree being
	 *            constructed.
	 * @param locs
	 *            The {@code LocationBeans} for the current tier.
	 * @param maxWidth
	 *            Max known width, of all the elements in the tree so far.
	 * @return Top-most width (all the way up the recursive stack) of all the
	 *         elements in the view thus far.
	 */
	private double addBranch(TreeItem<LocationBean> root, ObservableList<LocationBean> locs, double maxWidth) {
		// Recursion depth equals the nesting depth of locations. An empty list returns maxWidth
		// unchanged.
		LOGGER.traceEntry("addBranch(): locs: {}", locs); //$NON-NLS-1$

		double width;

		for (LocationBean loc : locs) {
			width = new Text(loc.getName()).getLayoutBounds().getWidth();
			if (width > maxWidth)
				maxWidth = width;

			TreeItem<LocationBean> item = new TreeItem<>(loc);
			root.getChildren().add(item);
			try {
				// Each call adds a location's sub-locations under its item and carries the widest
				// name found so far back up.
				maxWidth = addBranch(item, loc.getSubLocations(), maxWidth);
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
		}

		return maxWidth;
	}

	@Override
	public void setLoadSplit(Consumer<Node> loader) {
		this.loadSplit = loader;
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

	/*
	 *  UI Event Handlers
	 */

	@FXML
	@SuppressWarnings("unused")
	private void ctxmnuOnShowing(WindowEvent ev) {
		EntryMessage enterMsg = LOGGER.traceEntry("ctxmnuOnShowing()"); //$NON-NLS-1$

		TreeItem<LocationBean> ti = tblCatalogue.getSelectionModel().selectedItemProperty().get();
		LocationBean b = ti == null ? null : ti.getValue();
		try {
			ctxmnuDelete.setDisable(b == null ? true : !b.canDelete());
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}

		LOGGER.traceExit(enterMsg);
	}

	@FXML
	@SuppressWarnings("unused")
	private void btnAddOnAction(ActionEvent ev) {
		ctxmnuAddOnAction(ev);
	}

	@FXML
	@SuppressWarnings("unused")
	private void btnChangeOnAction(ActionEvent ev) {
		ctxmnuChangeOnAction(ev);
	}

	@FXML
	@SuppressWarnings("unused")
	private void btnDeleteOnAction(ActionEvent ev) {
		ctxmnuDeleteOnAction(ev);
	}

	@FXML
	@SuppressWarnings("unused")
	private void ctxmnuAddOnAction(ActionEvent ev) {
		EntryMessage enterMsg = LOGGER.traceEntry("ctxmnuAddOnAction()"); //$NON-NLS-1$

		/*
		 * Get the tree item to which the new item will be added. If nothing is
		 * selected, add the new item as a top-level parent.
		 */
		TreeItem<LocationBean> parentItem = tblCatalogue.getSelectionModel().getSelectedItem();
		// With nothing selected, parentLoc is null and the editor starts with no parent.
		LocationBean parentLoc = parentItem == null ? null : parentItem.getValue();

		LocationEditor editor = new LocationEditor(null, parentLoc);
		loadTab.accept(resources.getString("tab.location"), editor); //$NON-NLS-1$

		/*
		 * Add a listener to the new editor to receive its "newBean" value.
		 */
		editor.newBeanProperty().addListener((ChangeListener<? super LocationBean>) (observable, oldValue, newValue) -> {
			// The saved bean may name a different parent from the one selected, since the parent
			// can be changed in the editor.
			TreeItem<LocationBean> item = new TreeItem<>(newValue);
			if (newValue.hasParent()) {
				/*
				 * Not adding to a top parent - so find the parent for it.
				 */
				LocationBean newParentLoc = newValue.getParentLocation();
				if (newParentLoc.sameAs(parentLoc)) {
					/*
					 * New item was added to the selected item; nothing in the
					 * view will need to be reloaded or created.
					 */
					parentItem.getChildren().add(item);
				} else {
					/*
					 * New item was added to an item already in the tree; find
					 * that tree location to add the new item.
					 */
					int index = 0;
					TreeItem<LocationBean> ti = null;
					while ((ti = tblCatalogue.getTreeItem(index)) != null) {
						// The root holds no bean value, so it must be skipped before sameAs() is
						// called.
						if (ti == tblCatalogue.getRoot()) {
							index++;
							continue;
						}
						LocationBean bean = ti.getValue();
						if (bean.sameAs(newParentLoc)) {
							ti.getChildren().add(item);
							ti.setExpanded(true);
							break;
						}
						index++;
					}

					// ti is null only when the scan ran past the last row without a match.
					if (ti == null) {
						/*
						 * newParentLocation isn't currently in the tree, so add
						 * it, then add newValue to it.
						 */
						TreeItem<LocationBean> newParentItem = new TreeItem<>(newValue.getParentLocation());
						tblCatalogue.getRoot().getChildren().add(newParentItem);
						newParentItem.getChildren().add(item);
					}
				}
			} else {
				tblCatalogue.getRoot().getChildren().add(item);
			}
			// Sorting happens before scrolling, because sorting changes row positions.
			tblCatalogue.sort();
			tblCatalogue.scrollTo(tblCatalogue.getRow(item));
			tblCatalogue.getSelectionModel().select(item);
		});

		LOGGER.traceExit(enterMsg);
	}

	@FXML
	@SuppressWarnings("unused")
	private void ctxmnuChangeOnAction(ActionEvent ev) {
		EntryMessage enterMsg = LOGGER.traceEntry("ctxmnuChangeOnAction()"); //$NON-NLS-1$

		TreeItem<LocationBean> ti = tblCatalogue.getSelectionModel().getSelectedItem();
		if (ti == null)
			return;
		LocationBean thisValueBean = ti.getValue();
		if (thisValueBean == null) {
			LOGGER.debug("thisValueBean is null"); //$NON-NLS-1$
			LOGGER.traceExit(enterMsg);
			return;
		}
		// The old parent item and location are captured now, so the listener can compare them with
		// the parent chosen in the editor.
		TreeItem<LocationBean> parentItem = ti.getParent();
		LocationBean parentLoc = thisValueBean.getParentLocation();

		LocationEditor editor = new LocationEditor(thisValueBean);
		loadTab.accept(resources.getString("tab.location"), editor); //$NON-NLS-1$

		editor.newBeanProperty()
				.addListener((ChangeListener<? super LocationBean>) (observable, oldValue, newValue) -> {
					// Four cases: still top-level, promoted to top-level, same parent, or moved to
					// another parent.
					if (!newValue.hasParent() && parentLoc == null) {
						/*
						 * Do nothing
						 */
					} else if (!newValue.hasParent()) {
						/*
						 * Item is being promoted to top-level. Move its
						 * TreeItem to top-level, too.
						 */
						LOGGER.debug("newBeanProperty: listener: newVal has no parent"); //$NON-NLS-1$
						// The same TreeItem is moved, so its children go with it.
						parentItem.getChildren().remove(ti);
						tblCatalogue.getRoot().getChildren().add(ti);
					} else if (newValue.hasParent() && newValue.getParentLocation().sameAs(parentLoc)) {
						/*
						 * Item is staying in the same place (changing name,
						 * etc.); do nothing.
						 */
					} else {
						/*
						 * Value bean is moving to a different parent. Remove
						 * its {@code Treeltem} from its current parent, and
						 * add it to the appropriate (new) parent, creating that
						 * parent in the tree if necessary.
						 */
						if (parentLoc != null)
							parentItem.getChildren().remove(ti);
						else
							tblCatalogue.getRoot().getChildren().remove(ti);

						LocationBean newParentLoc = newValue.getParentLocation();
						int index = 0;
						TreeItem<LocationBean> parent = null;
						// This uses the same visible-row search as when adding, so only expanded
						// parents can be matched.
						while ((parent = tblCatalogue.getTreeItem(index)) != null) {
							if (parent == tblCatalogue.getRoot()) {
								index++;
								continue;
							}
							LocationBean parentBean = parent.getValue();
							if (parentBean.sameAs(newParentLoc)) {
								parent.getChildren().add(ti);
								parent.setExpanded(true);
								break;
							}
							index++;
						}

						if (parent == null) {
							/*
							 * newParentLocation isn't currently in the tree, so
							 * add it, then add newValue to it.
							 */
							TreeItem<LocationBean> newParent = new TreeItem<>(newParentLoc);
							tblCatalogue.getRoot().getChildren().add(newParent);
							newParent.getChildren().add(ti);
						}
					}
				});

		editor.deletedBeanProperty().addListener((observable, oldValue, newValue) -> {
			// ti.getParent() is read when the delete happens, so removal works even if the item
			// was moved since the editor opened.
			ti.getParent().getChildren().remove(ti);
			tblCatalogue.sort();
		});

		LOGGER.traceExit(enterMsg);
	}

	@FXML
	@SuppressWarnings("unused")
	private void ctxmnuDeleteOnAction(ActionEvent ev) {
		EntryMessage enterMsg = LOGGER.traceEntry("ctxmnuDeleteOnAction()"); //$NON-NLS-1$

		TreeItem<LocationBean> ti = tblCatalogue.getSelectionModel().getSelectedItem();
		LocationBean thisValueBean = ti.getValue();
		if (thisValueBean == null) {
			LOGGER.debug("thisValueBean is null"); //$NON-NLS-1$
			LOGGER.traceExit(enterMsg);
			return;
		}

		NotebookBeanDeleter<LocationBean> deleter = new NotebookBeanDeleter<>(resources);
		// The tree item is removed only when the deleter reports success.
		if (deleter.deleteItemImpl(thisValueBean))
			ti.getParent().getChildren().remove(ti);

		LOGGER.traceExit(enterMsg);
	}

	@FXML
	@SuppressWarnings("unused")
	private void ctxmnuAnalysisOnAction(ActionEvent ev) {
		LOGGER.traceEntry("ctxmnuAnalysisOnAction()"); //$NON-NLS-1$

		TreeItem<LocationBean> ti = tblCatalogue.getSelectionModel().getSelectedItem();
		LocationBean thisValueBean = ti == null ? null : ti.getValue();
		if (thisValueBean == null) {
			LOGGER.debug("no item selected in TreeTable"); //$NON-NLS-1$
			return;
		}
		LifecycleAnalysisTab ec = new LifecycleAnalysisTab(null, null, thisValueBean);
		loadTab.accept(resources.getString("tab.analysis.lifecycle"), ec); //$NON-NLS-1$
	}

}
