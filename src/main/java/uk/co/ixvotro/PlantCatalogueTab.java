/*
 * Shows the plant catalogue as a two-level tree table and opens editor or analysis tabs for the
 * selected row. Species sit at the root level and each species row builds its variety rows on
 * first request. All editing goes through editor panes handed to the host's loadTab callback. The
 * tree is then patched from listeners on each editor's new-bean and deleted-bean properties, so
 * rows change without reloading the whole catalogue. The add, change and delete handlers all start
 * from the current selection and branch on its entry type.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableColumn.CellDataFeatures;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * Acts as both the FXML root node and its controller; the host must call setLoadTab before any
 * add, change or analysis action runs, since those handlers call loadTab unconditionally.
 */
final class PlantCatalogueTab extends AnchorPane implements INotebookLoadable  {
	private static final Logger LOGGER = LogManager.getLogger();

	@FXML
	private MenuItem ctxmnuAnalysis;
	@FXML
	private MenuItem ctxmnuPlantSpecies;
	@FXML
	private MenuItem ctxmnuPlantVariety;
	@FXML
	private MenuButton	btnAdd;
	@FXML
	private MenuItem 	mnuPlantSpecies;
	@FXML
	private MenuItem 	mnuPlantVariety;
	@FXML
	private Button btnChange;
	@FXML
	private Button btnDelete;
	@FXML
	private MenuItem ctxmnuChange;
	@FXML
	private MenuItem ctxmnuDelete;
	@FXML
	private TreeTableView<PlantCatalogueBean>
						tvCatalogue;
	
	@FXML
	private TreeTableColumn<PlantCatalogueBean, String> tvCatalogueSpecies;
	@FXML
	private TreeTableColumn<PlantCatalogueBean, String> tvCatalogueLatinName;
	@FXML
	private TreeTableColumn<PlantCatalogueBean, String> tvCatalogueDescription;
	@FXML
	private TreeTableColumn<PlantCatalogueBean, PlantCatalogueBean>
									 tvCatalogueComments;

	@FXML
	private ResourceBundle			resources;

	/**
	 * Callbacks supplied by the host through the INotebookLoadable setters; of these four, only
	 * loadTab is called in this class.
	 */
	private Consumer<Node> loadSplit;
	private Consumer<Node> clearSplit;
	private BiConsumer<String, Node> loadTab;
	private Consumer<Node> clearTab;
	
	PlantCatalogueTab() {
		FXMLLoader loader = new FXMLLoader(
			getClass().getResource("/fxml/PlantCatalogueTab.fxml"),
			ResourceBundle.getBundle("notebook"));
		// Root and controller must both be set before load(), so the layout attaches to this pane
		// and injects into this instance rather than creating new ones.
		loader.setRoot(this);
		loader.setController(this);
		
		try {
			loader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@FXML
	public void initialize() {
		EntryMessage m = LOGGER.traceEntry("initialize()");
		
		tvCatalogue.setEditable(true);
		// Each row gets a details tooltip built from its bean, or none when the bean has no
		// utility, hardiness, life type or plant type text.
		tvCatalogue.setRowFactory(view -> {
			return new TreeTableRow<PlantCatalogueBean>() {
                @Override
                public void updateItem(PlantCatalogueBean item, boolean empty) {
                    super.updateItem(item, empty);
 
                    if (item == null)
                        return;

                    // only show the details tooltip if there are some details to show
                    if ( (null == item.getUtility() || item.getUtility().isEmpty()) &&
                    		(null == item.getHardiness() || item.getHardiness().isEmpty()) &&
                    		(null == item.getLifeType() || item.getLifeType().isEmpty()) &&
                    		(null == item.getPlantType() || item.getPlantType().isEmpty())) {
                        this.setTooltip(null);
                    }
                    else {
                    	setTooltip(new PlantDetailsTooltip(item));
                    }
                }
            };

        });

		// Jumps to the first species whose common name starts with the typed character, ignoring
		// case; for example, typing "R" selects the first root row named like "radish". Variety
		// rows are not searched, and the loop stops at the first match in current child order.
		tvCatalogue.setOnKeyTyped(event -> {
			LOGGER.debug("onKeyTyped: char: {}", event.getCharacter());
			
			String searchFor = event.getCharacter().toLowerCase();
			
			ObservableList<TreeItem<PlantCatalogueBean>> list = tvCatalogue.getRoot().getChildren();
			
			for (TreeItem<PlantCatalogueBean> firstLetter : list) {
				int row = tvCatalogue.getRow(firstLetter);
				
				if (firstLetter.getValue().getCommonName().toLowerCase().startsWith(searchFor)) {
					tvCatalogue.scrollTo(row);
					tvCatalogue.getSelectionModel().select(row);
					break;
				}
			}
		});
		// The three text columns show the bean's own properties in text-field cells, so the
		// table's editable flag applies to them.
		tvCatalogueSpecies.setCellValueFactory(features -> features.getValue().getValue().commonNameProperty());
		tvCatalogueSpecies.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());
		tvCatalogueLatinName.setCellValueFactory(new Callback<CellDataFeatures<PlantCatalogueBean, String>, ObservableValue<String>>() {

			@Override
			public ObservableValue<String> call(CellDataFeatures<PlantCatalogueBean, String> p) {
				return p.getValue().getValue().latinNameProperty();
			}
		});
		tvCatalogueLatinName.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());
		
		tvCatalogueDescription.setCellValueFactory(features -> features.getValue().getValue().descriptionProperty());
		tvCatalogueDescription.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());
		
		// The comments column receives the whole PlantCatalogueBean rather than a single property,
		// because CommentCell needs both the underlying item and its comments.
		tvCatalogueComments.setCellValueFactory(features -> features.getValue().valueProperty());
		tvCatalogueComments.setCellFactory(	col -> {
				return new CommentCell();
			});
		// Column widths are managed by the resizer NotebookResizer supplies for this table.
		tvCatalogue.setColumnResizePolicy(NotebookResizer.using(tvCatalogue));
		
		// Change is disabled whenever nothing is selected; the binding keeps it in step without a
		// listener.
		btnChange.disableProperty().bind(tvCatalogue.getSelectionModel().selectedItemProperty().isNull());

		tvCatalogue.getSelectionModel().selectedItemProperty().addListener((obs, ov, nv) -> {
			if (nv != null) {
				final PlantCatalogueBean val = nv.getValue();
				
				// Delete follows the newly selected bean's canDelete value, read once at selection
				// time rather than bound; a null selection leaves the button as it was.
				btnDelete.disableProperty().setValue(!val.canDeleteProperty().get());
			}
		});
		// Adding a variety needs a selected row to find the species, so both the menu item and the
		// context menu item are disabled while nothing is selected.
		mnuPlantVariety.disableProperty().bind(tvCatalogue.getSelectionModel().selectedItemProperty().isNull());
		ctxmnuPlantVariety.disableProperty().bind(tvCatalogue.getSelectionModel().selectedItemProperty().isNull());
		
		loadTree();		// Prepare the TreeTable before...
		// Makes common name the sort key that the later tvCatalogue.sort() calls reapply after
		// rows are added.
		tvCatalogue.getSortOrder().add(tvCatalogueSpecies);
		tvCatalogue.getSelectionModel().selectFirst(); // ...and select the first row
		
		// Deferred to a later pulse, so the focus request runs after initialize returns and the
		// pane has had a chance to be placed in a scene.
		javafx.application.Platform.runLater(() -> {
			tvCatalogue.requestFocus();
		});
		
		LOGGER.traceExit(m);
	}

	/**
	 * Replaces the whole tree with a fresh valueless root; only the species rows are created here,
	 * while their varieties wait until each item's getChildren is first called.
	 */
	private void loadTree() {
		EntryMessage m = LOGGER.traceEntry("loadTree()");
		TreeItem<PlantCatalogueBean> root = new TreeItem<>();   // No parent object but a root node is required under all of this
		
		List<PlantCatalogueBean> firstChars = PlantCatalogueBean.getPlantCatalogue(true);
		for (PlantCatalogueBean fc: firstChars) {
			PrivatePlantCatalogueTreeItem item = new PrivatePlantCatalogueTreeItem(fc);
			root.getChildren().add(item);
		}
		tvCatalogue.setRoot(root);
		
		LOGGER.traceExit(m);
	}
	
	/**
	 * Stores the host callbacks; each setter just replaces the previous function.
	 */
	@Override
	public void setLoadSplit(final Consumer<Node> fnLoadSplit) {
		this.loadSplit = fnLoadSplit;
	}
	
	@Override
	public void setClearSplit(Consumer<Node> fnClearSplit) {
		this.clearSplit = fnClearSplit;
	}

	@Override
	public void setLoadTab(BiConsumer<String, Node> fnLoadTab) {
		this.loadTab = fnLoadTab;
	}
	
	@Override
	public void setClearTab(Consumer<Node> fnClearTab) {
		this.clearTab = fnClearTab;
	}

	/**
	 * The add-button menu entries delegate to the context menu handlers, so both routes behave
	 * identically.
	 */
	@FXML
	private void mnubtnAddPlantSpeciesOnAction(ActionEvent e) {
		LOGGER.traceEntry("mnubtnAddPlantSpeciesOnAction()");
	
		ctxmnuAddPlantSpeciesOnAction(e);
	}

	/**
	 * Opens an empty species editor in a new tab; nothing changes in the tree until the editor
	 * publishes a new bean.
	 */
	@FXML
	private void ctxmnuAddPlantSpeciesOnAction(ActionEvent e) {
		EntryMessage m = LOGGER.traceEntry("ctxmnuAddPlantSpeciesOnAction()");

		final PlantSpeciesEditor pse = new PlantSpeciesEditor();
		loadTab.accept(resources.getString("tab.plantspecies"), pse);
		
		// A saved species is wrapped as a catalogue bean and added at root level; sorting comes
		// before getRow so the scroll targets the row's sorted position.
		pse.newBeanProperty().addListener((o, oVal, newVal) -> {
			LOGGER.debug("in cat: processing newBeanProperty listener: newVal: {}", newVal);
			
			PrivatePlantCatalogueTreeItem psItem = new PrivatePlantCatalogueTreeItem(new PlantCatalogueBean(newVal));
			tvCatalogue.getRoot().getChildren().add(psItem); // Plant species are always added at the root level
			tvCatalogue.sort();
			
			tvCatalogue.scrollTo(tvCatalogue.getRow(psItem));
			psItem.setExpanded(true);
			tvCatalogue.getSelectionModel().select(psItem);
		});
		
		LOGGER.traceExit(m);
	}

	@FXML
	private void mnubtnAddPlantVarietyOnAction(ActionEvent e) {
		LOGGER.traceEntry("mnubtnAddPlantVarietyOnAction()");

		ctxmnuAddPlantVarietyOnAction(e);
	}

	/**
	 * Opens a variety editor for the species owning the selected row, whether that row is the
	 * species itself or one of its varieties.
	 */
	@FXML
	private void ctxmnuAddPlantVarietyOnAction(ActionEvent e) {
		EntryMessage m = LOGGER.traceEntry("ctxmnuAddPlantVarietyOnAction()");

		// The cast holds because every non-root item in this tree is a
		// PrivatePlantCatalogueTreeItem.
		final PrivatePlantCatalogueTreeItem selectedItem = (PrivatePlantCatalogueTreeItem) tvCatalogue.getSelectionModel().getSelectedItem();

		if (null == selectedItem) {
			LOGGER.debug("no item selected in TreeTable");
			return;
		}
		
		PlantSpeciesBean psBean = null; // The only guy we're interested in!
		PrivatePlantCatalogueTreeItem psItem = null; // species tree item required

		if (null != selectedItem.getValue().getItemType()) {
			switch (selectedItem.getValue().getItemType()) {
				case PLANTSPECIES:
					psBean = (PlantSpeciesBean) selectedItem.getValue().getItem();
					psItem = selectedItem;
					
					break;
				case PLANTVARIETY:
					//  We clicked on a variety row. Get the underlying species
					psBean = ((PlantVarietyBean)selectedItem.getValue().getItem()).getPlantSpecies();
					// For a variety row the parent tree item is its species row, which is the row
					// that may need expanding.
					psItem = (PrivatePlantCatalogueTreeItem) selectedItem.getParent();
					break;
				default:
					// We know about all of the BeanType enum values so this is impossible unless we updated the enum and
					// didn't wrap this in case statements. (Unlikely!)
					LOGGER.debug("impossible situation! ixBean of type: {}", selectedItem.getValue().getItemType());
					return;
			}
		}
		// The lambdas below may only capture effectively final locals, and psItem is reassigned in
		// the switch, so a final copy is taken.
		final PrivatePlantCatalogueTreeItem pspsItem = psItem;  // Final required... 
		
		final PlantVarietyEditor pve = new PlantVarietyEditor(psBean);
		loadTab.accept(resources.getString("tab.plantvariety"), pve);
		
		// If the user is displaying sub-items they need to be refreshed
		if (psItem.isExpanded()) {
			// The listener is chosen when the tab opens: if the species row is already expanded,
			// the new variety arrives through the bean's child-list listener and only a re-sort is
			// needed.
			pve.newBeanProperty().addListener((o, oVal, newVal) -> {
				tvCatalogue.sort();
			});
		}
		else {
			// Otherwise the species row is expanded first so the new variety is visible, then the
			// table is re-sorted.
			pve.newBeanProperty().addListener((o, oVal, newVal) -> {
				pspsItem.expandedProperty().set(true);
				tvCatalogue.sort();
			});
		}
		LOGGER.traceExit(m);
	}
	
	/**
	 * Both buttons delegate to the matching context menu handler.
	 */
	@FXML
	private void btnChangeOnAction(ActionEvent e) {
		
		ctxmnuChangeOnAction(e);
	}
	
	@FXML
	private void btnDeleteOnAction(ActionEvent e) {
		
		ctxmnuDeleteOnAction(e);
	}

	/**
	 * Takes a WindowEvent rather than an ActionEvent and adjusts context menu items for the
	 * selected row: Delete follows the bean's canDelete and Analysis is enabled for species rows.
	 * The variety branch leaves Analysis as it was.
	 */
	@FXML
	private void ctxmnuTopOnAction(WindowEvent e) {
		EntryMessage m = LOGGER.traceEntry("ctxmnuTopOnAction()");

		final PrivatePlantCatalogueTreeItem selectedItem = (PrivatePlantCatalogueTreeItem) tvCatalogue.getSelectionModel().getSelectedItem();

		if (null == selectedItem) {
			LOGGER.debug("no item selected in TreeTable");
			return;
		}
		
		if (null != selectedItem.getValue().getItemType()) {
			switch (selectedItem.getValue().getItemType()) {
				case PLANTSPECIES:
					PlantSpeciesBean pvBean = (PlantSpeciesBean) selectedItem.getValue().getItem();
					try {
						// canDelete can throw GNDBException; that failure is passed to
						// PanicHandler instead of being shown in the menu.
						ctxmnuDelete.setDisable(!pvBean.canDelete());
					} catch (GNDBException ex) {
						PanicHandler.panic(ex);
					}
					ctxmnuAnalysis.setDisable(false);
					break;
				case PLANTVARIETY:
					//  We clicked on a variety row. Get the actual variety
					PlantVarietyBean psBean = (PlantVarietyBean) selectedItem.getValue().getItem();
					try {
						ctxmnuDelete.setDisable(!psBean.canDelete());
					} catch (GNDBException ex) {
						PanicHandler.panic(ex);
					}
					break;
				default:
					// We know about all of the BeanType enum values so this is impossible unless we updated the enum and
					// didn't wrap this in case statements. (Unlikely!)
					LOGGER.debug("impossible situation! ixBean of type: {}", selectedItem.getValue().getItemType());
					return;
			}
		}
		
		LOGGER.traceExit(m);
	}

	/**
	 * Opens the matching editor for the selected species or variety, then keeps the tree in step
	 * through listeners on that editor's properties.
	 */
	@FXML
	private void ctxmnuChangeOnAction(ActionEvent e) {
		EntryMessage m = LOGGER.traceEntry("ctxmnuChangeOnAction()");
	
		final PrivatePlantCatalogueTreeItem selectedItem = (PrivatePlantCatalogueTreeItem) tvCatalogue.getSelectionModel().getSelectedItem();

		if (null == selectedItem) {
			LOGGER.debug("no item selected in TreeTable");
			return;
		}
		
		if (null != selectedItem.getValue().getItemType()) {
			switch (selectedItem.getValue().getItemType()) {
				case PLANTSPECIES:
					PlantSpeciesBean psBean = (PlantSpeciesBean) selectedItem.getValue().getItem();
					
					// open Species tab ... to edit this species.
					final PlantSpeciesEditor pse = new PlantSpeciesEditor(psBean);
					loadTab.accept(resources.getString("tab.plantspecies"), pse);
					
					// When the species is deleted from its editor, its row is removed from
					// whichever item holds it and the table is redrawn.
					pse.deletedBeanProperty().addListener((o, oVal, newVal) -> {
						selectedItem.getParent().getChildren().remove(selectedItem);
						
						tvCatalogue.refresh();
					});
					pse.newBeanProperty().addListener((o, oVal, newVal) -> {
						// This should remove the selectedItem and add a new one!
						// But since we can only remove the item with eq to the correct Bean...
						tvCatalogue.getRoot().getChildren().remove(selectedItem);
						
						// A fresh item built from newVal replaces the old row at root level; it is
						// then sorted, scrolled into view, expanded and selected, as when adding a
						// species.
						PrivatePlantCatalogueTreeItem psItem =
								new PrivatePlantCatalogueTreeItem(new PlantCatalogueBean(newVal));
						tvCatalogue.getRoot().getChildren().add(psItem);   // Species always go at root level
						tvCatalogue.sort();
						
						tvCatalogue.scrollTo(tvCatalogue.getRow(psItem));
						psItem.setExpanded(true);
						tvCatalogue.getSelectionModel().select(psItem);
					});
					break;
				case PLANTVARIETY:
					//  We clicked on a variety row. Get the variety and its species
					PlantVarietyBean pvBean = (PlantVarietyBean) selectedItem.getValue().getItem();
					PlantSpeciesBean psBeann = pvBean.getPlantSpecies();

					// open Variety tab ... to edit this variety.
					final PlantVarietyEditor pve = new PlantVarietyEditor(psBeann, pvBean);
					loadTab.accept(resources.getString("tab.plantvariety"), pve);
					
					pve.deletedBeanProperty().addListener((o, oVal, newVal) -> {
						// The species item's listener may already have removed this row.
						if (selectedItem.getParent() != null)
							selectedItem.getParent().getChildren().remove(selectedItem);
						tvCatalogue.refresh();
						
					});
					break;
				default:
					// We know about all of the BeanType enum values so this is impossible unless we updated the enum and
					// didn't wrap this in case statements. (Unlikely!)
					LOGGER.debug("impossible situation! ixBean of type: {}", selectedItem.getValue().getItemType());
					return;
			}
		}
		
		LOGGER.traceExit(m);
	}

	/**
	 * Deletes the selected species or variety; the row is removed only when deleteItemImpl returns
	 * true, so a declined or failed delete leaves the tree unchanged.
	 */
	@FXML
	private void ctxmnuDeleteOnAction(ActionEvent e) {
		EntryMessage m = LOGGER.traceEntry("ctxmnuDeleteOnAction()");
	
		final PrivatePlantCatalogueTreeItem selectedItem = (PrivatePlantCatalogueTreeItem) tvCatalogue.getSelectionModel().getSelectedItem();

		if (null == selectedItem) {
			LOGGER.debug("no item selected in TreeTable");
			return;
		}
		
		if (null != selectedItem.getValue().getItemType()) {
			switch (selectedItem.getValue().getItemType()) {
				case PLANTSPECIES:
					{
					PlantSpeciesBean psBean = (PlantSpeciesBean) selectedItem.getValue().getItem();
						
					// delete this species.
					final NotebookBeanDeleter<PlantSpeciesBean> psbd = new NotebookBeanDeleter<>(resources);
					if (psbd.deleteItemImpl(psBean)) {
						selectedItem.getParent().getChildren().remove(selectedItem);
						tvCatalogue.refresh();
					}
					}
					break;
				case PLANTVARIETY:
					{
					// We clicked on a variety row. Get the actual variety
					PlantVarietyBean pvBean = (PlantVarietyBean) selectedItem.getValue().getItem();
	
					// delete this variety.
					NotebookBeanDeleter<PlantVarietyBean> pvbd = new NotebookBeanDeleter<>(resources);
					if (pvbd.deleteItemImpl(pvBean)) {
						// The species item's listener may already have removed this row.
						if (selectedItem.getParent() != null)
							selectedItem.getParent().getChildren().remove(selectedItem);
						tvCatalogue.refresh();
					}
					}
					break;
				default:
					// We know about all of the BeanType enum values so this is impossible unless we updated the enum and
					// didn't wrap this in case statements. (Unlikely!)
					LOGGER.debug("impossible situation! ixBean of type: {}", selectedItem.getValue().getItemType());
					return;
			}
		}
		
		LOGGER.traceExit(m);
	}

	@FXML
	private void ctxmnuAnalysisOnAction(ActionEvent e) {
		LOGGER.traceEntry("ctxmnuAnalysisOnAction()");

		final PrivatePlantCatalogueTreeItem selectedItem = (PrivatePlantCatalogueTreeItem) tvCatalogue.getSelectionModel().getSelectedItem();
		if (null == selectedItem) {
			LOGGER.debug("no item selected in TreeTable");
			return;
		}
	
		PlantSpeciesBean plantSpeciesBean = null;
		PlantVarietyBean plantVarietyBean = null;
		
		// Exactly one of the two beans is passed on: variety rows pass the variety, and any other
		// type, including a null type, is treated as a species.
		if (selectedItem.getValue().getItemType() == NotebookEntryType.PLANTVARIETY) {
			plantVarietyBean = (PlantVarietyBean)selectedItem.getValue().getItem();
		}
		else {
			plantSpeciesBean = (PlantSpeciesBean)selectedItem.getValue().getItem();
		}
		
		// Load new tab and bind everything to the original bean.
		LifecycleAnalysisTab pvbwpp = new LifecycleAnalysisTab(plantSpeciesBean, plantVarietyBean, null);
		// The third constructor argument is always null from this tab.
		loadTab.accept(resources.getString("tab.analysis.lifecycle"), pvbwpp);
	}

	/**
	 * Tree item whose children mirror the wrapped bean's child list: they are built on first
	 * request and then kept in step by a list listener.
	 */
	private static class PrivatePlantCatalogueTreeItem
					extends TreeItem<PlantCatalogueBean> {
		/**
		 * Lazy-load flag for children. It is cleared before the null-value check, so an item with
		 * no value never builds children from a bean.
		 */
		boolean isFirstCall = true;

		/**
		 * The no-argument form leaves the value null, and such an item behaves as a plain
		 * TreeItem.
		 */
		PrivatePlantCatalogueTreeItem(PlantCatalogueBean r) {
			super(r);
		}

		PrivatePlantCatalogueTreeItem() {}

		/**
		 * The listener is registered only on the first call, so each item subscribes to its bean's
		 * child list exactly once; later calls just return the already filled list.
		 */
		@Override
		public ObservableList<TreeItem<PlantCatalogueBean>> getChildren() {
			EntryMessage m = LOGGER.traceEntry("PrivatePlantCatalogueTreeItem.getChildren(): isFirstCall: {}", isFirstCall);

			// children are built lazily, on the first request only
			if (isFirstCall) {
	            // Clearing the flag first also stops re-entry, because the listener's own
	            // getChildren() calls come back into this method.
	            isFirstCall = false;
	            
	            PlantCatalogueBean bean = getValue();
	            
	            if (bean == null) {
	                return super.getChildren();
	            }
	            
	            // Initial children are collected in a separate list and installed in one setAll,
	            // giving listeners a single change instead of one per variety.
	            ObservableList<TreeItem<PlantCatalogueBean>> returnThis = FXCollections.observableArrayList();

	            // Mirrors changes in the bean's child list onto this item's children by index.
	            // Every sub-change of each Change is handled in turn. A permutation is ignored, and
	            // a change reported as both removed and added removes the old rows and then adds the
	            // new ones.
	            bean.getChildren().addListener(new ListChangeListener<PlantCatalogueBean>() {
					@Override
					public void onChanged(javafx.collections.ListChangeListener.Change<? extends PlantCatalogueBean> c) {
						LOGGER.debug("PrivatePlantCatalogueTreeItem.getChildren(): ListChangeListener: onChanged()");
						
						while (c.next()) {
							LOGGER.debug("getChildren(): ListChangeListener: onChanged(): top of loop");
						    if (c.wasPermutated()) {
						    	LOGGER.debug("PrivatePlantCatalogueTreeItem.getChildren(): ListChangeListener: onChanged(): wasPermutated()");
						    	continue;
						    }
						    else if (c.wasRemoved()) {
						    	LOGGER.debug("PrivatePlantCatalogueTreeItem.getChildren(): ListChangeListener: onChanged(): wasRemoved()");
						        LOGGER.debug("PrivatePlantCatalogueTreeItem.getChildren(): ListChangeListener: onChanged(): from: {}, to:{}", c.getFrom(), c.getTo());
						        // For a removal, getFrom() equals getTo(), so the removed count
						        // comes from getRemovedSize(), not getTo().
						        getChildren().remove(c.getFrom(), c.getFrom() + c.getRemovedSize());
						    }
						    if (c.wasAdded()) {
						    	LOGGER.debug("PlantCatalogueTab: PrivatePlantCatalogueTreeItem.getChildren(): ListChangeListener: onChanged(): wasAdded()");
						        int from = c.getFrom();
						        List<? extends PlantCatalogueBean> list = c.getAddedSubList();
						        for(PlantCatalogueBean pv: list) {
						        	LOGGER.debug("PlantCatalogueTab: PrivatePlantCatalogueTreeItem.getChildren(): ListChangeListener: onChanged(): wasAdded(): PV: {}", pv);
						        	getChildren().add(from++, new PrivatePlantCatalogueTreeItem(pv));
						        }
						    }
						}
					}
				});
	            
	            // The initial rows come from the bean's children as they stand now; later edits
	            // arrive only through the listener above.
	            for (PlantCatalogueBean pv: bean.getChildren()) {
	                returnThis.add(new PrivatePlantCatalogueTreeItem(pv));
	            }
	            
				// Writes straight to the inherited list, since calling this class's getChildren
				// here would return without building anything.
				super.getChildren().setAll(returnThis);
			}
			
			return LOGGER.traceExit(m, super.getChildren());
		}
		
		/**
		 * Leaf status comes from the bean, so a species row can show its expand arrow before any
		 * variety rows are built.
		 */
		public boolean isLeaf() {
			if (getValue() == null) return super.isLeaf();
			return getValue().isLeaf();
		}
	}
	
	/**
	 * Renders and edits a row's comments by handing the cell to a shared CommentCellImpl.
	 */
	private class CommentCell
					extends TreeTableCell<PlantCatalogueBean, PlantCatalogueBean> {
		/**
		 * One CommentCellImpl per table cell, reused as the cell is recycled across rows;
		 * setParent must run before updateViewMode for each item.
		 */
		private final CommentCellImpl trueCell = new CommentCellImpl(resources);
		
		/**
		 * Height captured when the cell is shown or edited, restored as the preferred height when
		 * an edit is cancelled.
		 */
		private double cellHeight;

	    @Override
	    protected void updateItem(PlantCatalogueBean item, boolean empty) {
	    	LOGGER.traceEntry("CommentCell: updateItem(): item: {}", item);
	        super.updateItem(item, empty);
	        // For a real item the helper draws the cell, so the text and graphic clearing below is
	        // skipped.
	        if (item != null && !empty) {
	            cellHeight = this.getHeight();
	            			
	            LOGGER.debug("PlantCatalogueTab: CommentCell(): setParent: {}", item.getItem());
	    		trueCell.setParent(item.getItem());
	            	
	    		LOGGER.debug("PlantCatalogueTab: CommentTableCell(): getCommentst: {}", item.getComments());
	    		trueCell.updateViewMode(this, item.getComments());
		        return;
	        }
	        // Empty or null rows are cleared so a recycled cell shows nothing from its previous
	        // item.
	        setText(null);
	        setGraphic(null);
	    }
	    
	    /**
	     * Unlike updateItem, startEdit does not check for a null item, so it relies on editing
	     * starting only on rows with an item.
	     */
	    @Override
	    public void startEdit() {
	    	super.startEdit();
			
	    	cellHeight = this.getHeight();
			
			trueCell.setParent(getItem().getItem());
		
			trueCell.updateViewMode(this, getItem().getComments());
	    }
	    
	    @Override
	    public void cancelEdit() {
	    	super.cancelEdit();
			
			if (getItem() != null)
				trueCell.updateViewMode(this, getItem().getComments());
			// The saved height undoes whatever size the edit view gave the cell; for example, a
			// cell 24 pixels high before editing returns to a preferred height of 24.
			this.setPrefHeight(cellHeight);
	    }
	}
}
