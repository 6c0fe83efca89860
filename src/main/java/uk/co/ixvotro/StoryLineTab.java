/*
 * Shows a diary history as an expandable tree table and lets the user open editors for its entries
 * or add linked entries under them. The class is both the FXML root and its controller, so
 * constructing it loads the layout and runs initialize(), which installs the cell factories.
 * setHistory turns a StoryLineTree into TreeItems and sizes the date column to the deepest
 * indentation. Context-menu handlers read the selected row and open editor tabs through the
 * loadTab callback, so the host must call setLoadTab before any such action. When an editor
 * publishes a newly created entry, a listener adds it under the selected row, links it to that
 * row's item as its ancestor, and republishes it on this tab's newBeanProperty.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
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
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Text;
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
import uk.co.ixvotro.fxbean.PurchaseBean;
import uk.co.ixvotro.fxbean.PurchaseItemBean;
import uk.co.ixvotro.fxbean.SaleBean;
import uk.co.ixvotro.fxbean.SaleItemBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.SimpleMoney;
import uk.co.ixvotro.util.StoryLineTree;

final class StoryLineTab extends AnchorPane implements INotebookLoadable {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Icon shapes shared by every instance; setGraphicOnLabel wraps them in a sized Region to mark
     * the entry type in the main title column.
     */
    private final static SVGPath afflictionGraphic = DiaryIcons.afflictionGraphic;
    private final static SVGPath groundworkGraphic = DiaryIcons.groundworkGraphic;
    private final static SVGPath husbandryGraphic = DiaryIcons.husbandryGraphic;
    private final static SVGPath journalGraphic = DiaryIcons.journalGraphic;
    private final static SVGPath purchaseGraphic = DiaryIcons.purchaseGraphic;
    private final static SVGPath saleGraphic = DiaryIcons.saleGraphic;
    private final static SVGPath weatherGraphic = DiaryIcons.weatherGraphic;
    private final static SVGPath wildlifeGraphic = DiaryIcons.wildlifeGraphic;
    
    /*
     * when adding a new button to this list:
     *   1) add the FXML declaration
     *   2) add the instance variable
     *   3) declare the handler method
     */
    @FXML private MenuButton btnAdd;
    /**
     * Context-menu items whose disabled state ctxmnuTopOnAction recomputes for the selected row,
     * and whose actions are wired to the ctxmnu...OnAction handlers.
     */
    @FXML private MenuItem mnuHusbandry;
	@FXML private MenuItem mnuWeather;
    @FXML private MenuItem ctxmnuDelete;
    @FXML private MenuItem ctxmnuTopHistory;
    @FXML private MenuItem ctxmnuAncestors;
    @FXML private MenuItem ctxmnuDescendants;
    @FXML private MenuItem ctxmnuNewDescendant;
    @FXML private MenuItem ctxmnuNewHusbandry;
    @FXML private MenuItem ctxmnuNewSale;
    @FXML private MenuItem ctxmnuDropLeaf;
    @FXML private Button btnChange;
    /**
     * Every column's value is the whole DiaryBean of its row, not a single field, so each cell
     * class picks what to show by checking which column it belongs to.
     */
    @FXML private TreeTableView<DiaryBean> diaryTree;
    @FXML private TreeTableColumn<DiaryBean,DiaryBean> diaryColDate;
    @FXML private TreeTableColumn<DiaryBean,DiaryBean> colMainTitle;
    @FXML private TreeTableColumn<DiaryBean,DiaryBean> colSubTitle;
    @FXML private TreeTableColumn<DiaryBean,DiaryBean> colVariety;
    @FXML private TreeTableColumn<DiaryBean,DiaryBean> colDetail;
    @FXML private TreeTableColumn<DiaryBean,DiaryBean> colComment;
	
    /**
     * Injected by the FXMLLoader from the bundle passed in the constructor; it supplies the tab
     * titles, the drop-leaf confirmation text and the comment cell's strings.
     */
    @FXML private ResourceBundle resources;
    
    /**
     * Host callbacks stored by the INotebookLoadable setters. loadTab is called without a null
     * check by every handler that opens a tab, so it must be set before the menu is used.
     */
    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;
    
    /**
     * Lazily created by newBeanProperty(); it carries entries created beneath a row of this tab
     * out to whoever opened the tab.
     */
    private SimpleObjectProperty<DiaryBean> newBean;
    
    /**
     * The history last passed to setHistory; the tree view is rebuilt from it.
     */
    private StoryLineTree<DiaryBean> theHistory = null; 
    private double diaryTableContentWidth;

    /**
     * Constructor for creating a new tab, for various purposes.
     */
    StoryLineTab() {
        // The loader is given this object as both root and controller, so the FXML must use an
        // fx:root element and its handlers must be methods of this class.
        super();
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/StoryLineTab.fxml"),
                ResourceBundle.getBundle("notebook"));
        loader.setRoot(this);
        loader.setController(this);

        try {
            // Loading injects the @FXML fields and then calls initialize(); an IOException becomes
            // an unchecked RuntimeException, so a broken layout fails the constructor instead of
            // leaving the tab half built.
            loader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }
    
    @FXML
    public void initialize() {
    	final EntryMessage msg = LOGGER.traceEntry("initialize()");
    	
    	// Each cell value factory wraps the row's DiaryBean in a new property, so the cell
    	// receives the bean and decides which field to show.
    	diaryColDate.setCellValueFactory((features) ->
        	new SimpleObjectProperty<DiaryBean>(features.getValue().getValue()));
    	diaryColDate.setCellFactory((column) -> new DateTableCell());
    	colMainTitle.setCellValueFactory((features) ->
    		new SimpleObjectProperty<DiaryBean>(features.getValue().getValue()));
    	colMainTitle.setCellFactory((column) -> new TextTableCell());
    	colSubTitle.setCellValueFactory((features) ->
    		new SimpleObjectProperty<DiaryBean>(features.getValue().getValue()));
    	colSubTitle.setCellFactory((column) -> new TextTableCell());
    	colVariety.setCellValueFactory((features) ->
    		new SimpleObjectProperty<DiaryBean>(features.getValue().getValue()));
    	colVariety.setCellFactory((column) -> new TextTableCell());
    	colDetail.setCellValueFactory((features) ->
    		new SimpleObjectProperty<DiaryBean>(features.getValue().getValue()));
    	colDetail.setCellFactory((column) -> new TextTableCell());
    	colComment.setCellValueFactory((features) ->
    		new SimpleObjectProperty<DiaryBean>(features.getValue().getValue()));
    	// The comment column uses its own cell type, which hands rendering and editing to
    	// CommentCellImpl.
    	colComment.setCellFactory((column) -> new CommentTableCell());
    	
    	diaryTree.setColumnResizePolicy(NotebookResizer.using(diaryTree));

        // The binding keeps the Change button disabled exactly while no row is selected, so
        // btnChangeOnAction always starts with a selection.
        btnChange.disableProperty()
        	.bind(diaryTree.getSelectionModel().selectedItemProperty().isNull());        

		LOGGER.traceExit(msg);
    }

    void setHistory(StoryLineTree<DiaryBean> tree) {
    	final EntryMessage msg = LOGGER.traceEntry("setHistory()");
    	
    	theHistory = tree;

    	// The root item holds no bean and stays invisible; the first-level history entries become
    	// its children, so it must be expanded for them to appear.
    	TreeItem<DiaryBean> root = new TreeItem<>();
    	buildTree(root, theHistory);
    	diaryTree.setRoot(root);
    	root.setExpanded(true);
		// Counting starts at 1 on the hidden root. For example, a root whose child has one child
		// of its own returns 3, which means two indentation levels under the root.
		int maxDepth = getTreeDepth(root, 1);
		LOGGER.debug("setHistory(): maxDepth: {}", maxDepth);

		/*
		 * calculate the maximum width of the date column.
		 * the amount of indentation of the tree displays leaf nodes to the
		 * right of the column - we account for this here.
		 * The indentation is a quarter of a character, notionally. So we add
		 * a quarter of the date column width to the content width for each
		 * level of indentation.
		 */

		@SuppressWarnings("unused")
		Text foo = new Text(diaryColDate.getText());
		// The width of the column header text is the lower bound for the column width.
		double headerLen = foo.getLayoutBounds().getWidth();
		// A sample date formatted with today's date in the same SHORT localized style that
		// DateTableCell uses gives the width of one date.
		foo = new Text(LocalDate.now().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));
		double contentLen = foo.getLayoutBounds().getWidth();
		// Each indentation level below the first adds a quarter of a date's width. For example, a
		// 60-pixel date at maxDepth 3 gives 60 + 2 × 15 = 90.
		contentLen = contentLen + ((maxDepth - 1) * (contentLen / 4d));
		if (contentLen > headerLen) {
			headerLen = contentLen;
		}
		// Ten pixels of padding are added to whichever is wider, so the 90-pixel example against a
		// 40-pixel header gives a preferred width of 100.
		diaryColDate.setPrefWidth(headerLen + 10);

      	LOGGER.traceExit(msg);
    }

    /**
     * Copies a StoryLineTree under the given TreeItem depth first, keeping the order of each
     * node's children, and expands every item it creates. A purchase item or sale item also gets
     * its parent purchase or sale as a sibling just above it.
     */
    private void buildTree(final TreeItem<DiaryBean> root, final StoryLineTree<DiaryBean> node) {
    	final EntryMessage msg = LOGGER.traceEntry("buildTree(): root: {}, node: {}", root, node);
       	// A null node or a null target item adds nothing and ends this branch of the recursion.
       	if (node == null) {
        	LOGGER.debug("buildTree(): node is null");
    		return;
    	}
       	
    	if (root == null) {
    		LOGGER.debug("buildTree(): root is null");
    		return;
    	}
    	
        // An empty tree adds no rows, so setHistory with an empty history leaves only the hidden
        // root.
        if (node.isEmpty()) {
        	LOGGER.debug("buildTree(): node is empty");
            return;
        }

        /*
         * If the current node is a purchase item, add a node for its
         * purchase alongside it
         */ 
        if (node.getValue().getItemType() == NotebookEntryType.PURCHASEITEM) {
        	// The parent purchase is wrapped in a new DiaryBean and added to the same parent as
        	// the item, before it, and it gets no children of its own.
        	final DiaryBean purchBean = DiaryBean.from(((PurchaseItemBean)node.getValue().getItem()).getPurchase());
        	final TreeItem<DiaryBean> dummy = new TreeItem<>(purchBean);
        	root.getChildren().add(dummy);
        }
        
        /*
         * If the current node is a sale item, add a node for its
         * sale alongside it
         */ 
        if (node.getValue().getItemType() == NotebookEntryType.SALEITEM) {
        	// Same handling for a sale item: its sale is added as a childless sibling placed ahead
        	// of the item.
        	final DiaryBean saleBean = DiaryBean.from(((SaleItemBean)node.getValue().getItem()).getSale());
        	final TreeItem<DiaryBean> dummy = new TreeItem<>(saleBean);
        	root.getChildren().add(dummy);
        }
                
        // The node's own item is added after any purchase or sale sibling, so the order under a
        // parent is the parent record first and then its item.
        final TreeItem<DiaryBean> current = new TreeItem<>(node.getValue());        
        root.getChildren().add(current);
        
        // Each child subtree is built under the item just created, so the nesting of the
        // StoryLineTree carries over to the view.
        for(StoryLineTree<DiaryBean> child : node.getChildren()) {
            buildTree(current, child); 
        }
        // The item is expanded after its children are added, so the whole history shows open when
        // the tab appears.
        current.setExpanded(true);
		LOGGER.traceExit(msg);
    }

    /**
     * Calculate the maximum indentation of nodes in a tree view.
     * 
     * The calculation is done recursively. We start with the root node
     * and descend to any leaf node, incrementing the depth level at
     * each level of the tree.
     * 
     * @param root the start node. we supply the parent of the nodes we want
     * to examine, because the TreeTableView does not
     * give us access to its roots' children directly - they are always under
     * an effectively hidden parent node - the root node itself.
     * 
     * @param currentDepth the level of the tree of the current call to this
     * routine. When called from "the outside", you pass the value 1. 
     * 
     * @return the value of the deepest level of indentation in the tree, where 1
     * means no indentation, 2 means one level of indentation under the root,
     * and so on. This number represents indentation levels rather than the
     * extra number of character's worth of indentation, so you will probably
     * want to subtract 1 from its value before using it to calculate whatever
     * you want it for.
     */
    private int getTreeDepth(final TreeItem<DiaryBean> root, final int currentDepth) {
    	// A null item or an item with no children returns the depth it was called with, so a leaf
    	// reports its own level.
    	int rtn = currentDepth;

    	if (root != null) {
    		for (TreeItem<DiaryBean> child : root.getChildren()) {
    			// Each child is measured one level deeper, and the largest value among all
    			// descendants is kept.
    			int depth = getTreeDepth(child, currentDepth+1);
    			if (depth > rtn) {
    				rtn = depth;
    			}
    		}
    	}
    	
    	return rtn;
    }
    
    @FXML
    private void btnChangeOnAction(final ActionEvent event) {
    	final EntryMessage msg = LOGGER.traceEntry("btnChangeOnAction()");
    	// The Change button and the context-menu Change entry share one handler, so both open the
    	// same editor for the selected row.
    	ctxmnuChangeOnAction(event);
       	LOGGER.traceExit(msg);
    }
    
    @FXML
    private void ctxmnuTopOnAction(final WindowEvent event) {
    	final EntryMessage msg = LOGGER.traceEntry("ctxmnuTopOnAction()");
    	// Recomputes the disabled state of every context-menu item from the selected row's entry
    	// type and its ancestor and descendant links.
    	final TreeItem<DiaryBean> selectedItem = diaryTree.getSelectionModel().getSelectedItem();
    	final DiaryBean ixBean = (selectedItem == null) ? null : selectedItem.getValue();
    	
    	// With no selection the menu items keep whatever state they were last given.
    	if (ixBean == null) {
    		LOGGER.debug("no item selected in Table");
    		return;
    	}
    	
    	/*
    	 * Content menu items
    	 * no top-of-history lookup for purchases or sales
    	 */
    	ctxmnuTopHistory.setDisable(ixBean.getItemType() == NotebookEntryType.PURCHASE
    			|| ixBean.getItemType() == NotebookEntryType.SALE);
    	
    	boolean hasAncestor = false;
    	boolean hasDescendant = false;
    	// Both lookups can throw GNDBException, which goes to PanicHandler; if panic returns, the
    	// flags stay false, so the ancestor, descendant and drop-leaf entries end up disabled.
    	try {
			hasAncestor = ixBean.hasAncestor();
			hasDescendant = ixBean.hasDescendant();
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}
    	ctxmnuAncestors.setDisable(!hasAncestor);
    	ctxmnuDescendants.setDisable(!hasDescendant);
    	
    	/*
    	 * no new descendants for sale items
    	 */
    	ctxmnuNewDescendant.setDisable(ixBean.getItemType() == NotebookEntryType.SALEITEM);
    	
    	/*
    	 * no new sale for purchases or purchase items
    	 */
    	ctxmnuNewSale.setDisable(ixBean.getItemType() == NotebookEntryType.PURCHASE
    			|| ixBean.getItemType() == NotebookEntryType.PURCHASEITEM );
    	
    	/*
    	 * new husbandry and new sale are disabled for purchases and for
    	 * entries without a plant species.
    	 */
    	final boolean notPlantRelated = 
    			(ixBean.getItemType() == NotebookEntryType.PURCHASE ||
    			(ixBean.getItemType() == NotebookEntryType.PURCHASEITEM && !((PurchaseItemBean)ixBean.getItem()).hasPlantSpecies()) ||
    			(ixBean.getItemType() == NotebookEntryType.AFFLICTIONEVENT && !((AfflictionEventBean)ixBean.getItem()).hasPlantSpecies()) ||
    			(ixBean.getItemType() == NotebookEntryType.GROUNDWORK && !((GroundworkBean)ixBean.getItem()).hasPlantSpecies()));
       	// For example, a groundwork entry with no plant species makes notPlantRelated true and
       	// disables both New Husbandry and New Sale, while a husbandry entry enables both.
       	ctxmnuNewHusbandry.setDisable(notPlantRelated);
    	ctxmnuNewSale.setDisable(notPlantRelated);
    	    	
    	/*
    	 * drop-a-leaf is enabled only if the item has ancestors,
    	 * does not have any descendants, and is not a purchase or
    	 * purchase item.
    	 */
    	ctxmnuDropLeaf.setDisable(
    			(ixBean.getItemType() == NotebookEntryType.PURCHASE || 
    			ixBean.getItemType() == NotebookEntryType.PURCHASEITEM) ||
    			hasDescendant || 
    			!hasAncestor
			);

    	LOGGER.traceExit(msg);
    }
    
	@FXML
	private void ctxmnuChangeOnAction(final ActionEvent event) {
       	final EntryMessage msg = LOGGER.traceEntry("ctxmnuChangeOnAction()");
    	// With no row selected the value is taken as null and caught by the check below.
    	final TreeItem<DiaryBean> selectedItem = diaryTree.getSelectionModel().getSelectedItem();
    	final DiaryBean ixBean = (selectedItem == null) ? null : selectedItem.getValue();
    	if (ixBean == null) {
    		return;
    	}
	    	
	    // Purchase items and sale items open the editor of their parent purchase or sale. Any
	    // other entry type, such as weather, falls to default and opens nothing.
	    switch(ixBean.getItemType()) {
	    	case HUSBANDRY: {
	    		LOGGER.debug("StoryLineTab: ctxmnuChangeOnAction: husbandry: {}", ixBean);
	    		final HusbandryEditor newTab = new HusbandryEditor((HusbandryBean)ixBean.getItem());
   		    	// editorTabSetUp passes on this tab's split and tab callbacks so the editor can
   		    	// open further panes; clearTab is not among them.
   		    	loadTab.accept(resources.getString("tab.husbandry"), newTab);
   		    	editorTabSetUp(newTab);
	    		break;
	    	}
	    		
	    	case PURCHASE: {
	    		LOGGER.debug("StoryLineTab: ctxmnuChangeOnAction: purchase: {}", ixBean);
	    		final PurchaseEditor newTab = new PurchaseEditor((PurchaseBean)ixBean.getItem());
   		    	loadTab.accept(resources.getString("tab.purchase"), newTab);
   		    	editorTabSetUp(newTab);
	    		break;
	    	}
	    		
	    	case PURCHASEITEM: {
	    		LOGGER.debug("StoryLineTab: ctxmnuChangeOnAction: purchaseItem: {}", ixBean);
	    		final PurchaseItemBean theItem = (PurchaseItemBean)ixBean.getItem();
	    		// The editor is built on the item's purchase, so the whole purchase is edited
	    		// rather than the single item.
	    		final PurchaseEditor newTab = new PurchaseEditor(theItem.getPurchase());
   		    	loadTab.accept(resources.getString("tab.purchase"), newTab);
   		    	editorTabSetUp(newTab);
	    		break;
	    	}

	    	case SALE: {
	    		LOGGER.debug("StoryLineTab: ctxmnuChangeOnAction: sale: {}", ixBean);
	    		final SaleEditor newTab = new SaleEditor((SaleBean)ixBean.getItem());
   		    	loadTab.accept(resources.getString("tab.sales"), newTab);
   		    	editorTabSetUp(newTab);
	    		break;
	    	}
	    		
	    	case SALEITEM: {
	    		LOGGER.debug("StoryLineTab: ctxmnuChangeOnAction: saleItem: {}", ixBean);
	    		// As with purchase items, a sale item is edited through its parent sale.
	    		final SaleEditor newTab = new SaleEditor(((SaleItemBean)ixBean.getItem()).getSale());
   		    	loadTab.accept(resources.getString("tab.sales"), newTab);
   		    	editorTabSetUp(newTab);
	    		break;
	    	}
	    		
	    	case GROUNDWORK: {
	    		LOGGER.debug("StoryLineTab: ctxmnuChangeOnAction: groundwork: {}", ixBean);
	    		final GroundworkEditor newTab = new GroundworkEditor((GroundworkBean)ixBean.getItem());
	    		loadTab.accept(resources.getString("tab.groundwork"), newTab);
	    		editorTabSetUp(newTab);
	    		break;
	    	}
	    		
	    	case AFFLICTIONEVENT: {
	    		LOGGER.debug("StoryLineTab: ctxmnuChangeOnAction: affliction event: {}", ixBean);
	    		final AfflictionEventEditor newTab = new AfflictionEventEditor((AfflictionEventBean)ixBean.getItem());
	    		loadTab.accept(resources.getString("tab.affliction"), newTab);
	    		editorTabSetUp(newTab);
	    		break;
	    	}
	    		
	    	default:
	    		break;
	    }

		LOGGER.traceExit(msg);
	}

	@FXML
	private void ctxmnuAncestorsOnAction(final ActionEvent event) {
       	final EntryMessage msg = LOGGER.traceEntry("ctxmnuAncestorsOnAction()");
    	final TreeItem<DiaryBean> selectedItem = diaryTree.getSelectionModel().getSelectedItem();
    	final DiaryBean ixBean = (selectedItem == null) ? null : selectedItem.getValue();
    	if (ixBean == null) {
    		return;
    	}
    	
    	boolean hasAncestor = false;
    	try {
			hasAncestor = ixBean.hasAncestor();
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}
    	// The link is checked again here because the handler can run without the menu state having
    	// been refreshed; with no ancestor no tab is opened.
    	if (!hasAncestor) {
    		return;
    	}
    	
    	// Starts as an empty tree so that, if getAncestors fails and PanicHandler returns, the new
    	// tab shows no rows instead of failing on null.
    	StoryLineTree<DiaryBean> ancestors = StoryLineTree.emptyTree();
    	
    	try {
			ancestors = ixBean.getAncestors();
		} catch (GNDBException e1) {
			PanicHandler.panic(e1);
		}
    	
    	// A fresh StoryLineTab shows the ancestors; it is added through loadTab first and filled
    	// by setHistory afterwards.
    	StoryLineTab newTab = new StoryLineTab();
    	loadTab.accept(resources.getString("tab.ancestors"), newTab);
    	newTab.setHistory(ancestors);    		
		LOGGER.traceExit(msg);
	}

	@FXML
	private void ctxmnuDescendantsOnAction(final ActionEvent event) {
       	final EntryMessage msg = LOGGER.traceEntry("ctxmnuDescendantsOnAction()");
    	final TreeItem<DiaryBean> selectedItem = diaryTree.getSelectionModel().getSelectedItem();
    	final DiaryBean ixBean = (selectedItem == null) ? null : selectedItem.getValue();
    	LOGGER.debug("ctxmnuDescendantsOnAction(): ixBean: {}", ixBean);
    	if (ixBean == null) {
    		return;
    	}
       	
    	boolean hasDescendant = false;
    	try {
			hasDescendant = ixBean.hasDescendant();
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}
    	// With no descendants the handler returns before any tab is created.
    	if (!hasDescendant) {
    		LOGGER.debug("ctxmnuDescendantsOnAction(): ixBean: no descendant!");
    		return;
    	}
    	
    	LOGGER.debug("ctxmnuDescendantsOnAction(): about to fetch descendants for {}", ixBean);
    	// The empty default plays the same role as in the ancestors handler when the fetch fails.
    	StoryLineTree<DiaryBean> descendants = StoryLineTree.emptyTree();
    	
    	try {
			descendants = ixBean.getDescendants();
		} catch (GNDBException e1) {
			PanicHandler.panic(e1);
		}
    	
    	LOGGER.debug("ctxmnuDescendantsOnAction(): after fetching descendants: history: {}", descendants);

    	// The descendants tab is created, added and filled in the same order as the ancestors tab.
    	StoryLineTab newTab = new StoryLineTab();
    	loadTab.accept(resources.getString("tab.descendants"), newTab);
    	newTab.setHistory(descendants);
 		LOGGER.traceExit(msg);
	}
    
	@FXML
	@SuppressWarnings("unused")
	private void ctxmnuDescendantHusbandryOnAction(final ActionEvent event) {
		final EntryMessage msg = LOGGER.traceEntry("ctxmnuNewHusbandryOnAction()");
       	final TreeItem<DiaryBean> selectedItem = diaryTree.getSelectionModel().getSelectedItem();
       	final DiaryBean ixBean = (selectedItem == null) ? null : selectedItem.getValue();
    	if (ixBean == null) {
    		return;
    	}

    	/*
    	 * we only return if we get a match for the bad conditions. We drop through
    	 * otherwise.
    	 */
    	switch(ixBean.getItemType()) {
    		case HUSBANDRY:
    			break;  /* this is OK */
    			
    		case PURCHASE:
    			return; /* not allowed for a purchase */

    		case PURCHASEITEM:
    			if (!((PurchaseItemBean)ixBean.getItem()).getProductCategory().isPlantLike()) {
    				return; /* can't do husbandry on non-living things */
    			}
    			break;
    			
    		case GROUNDWORK:
    			if (!((GroundworkBean)ixBean.getItem()).hasPlantSpecies()) {
    				return; /* can't do husbandry on non-living things */
    			}
    			break;

    		case AFFLICTIONEVENT:
    			if (!((AfflictionEventBean)ixBean.getItem()).hasPlantSpecies()) {
    				return; /* can't do husbandry on non-living things */
    			}
    			break;
    			
    		default:
    			break;
    	}

    	// The selected row's item is passed as the parent of the husbandry entry to be created.
    	HusbandryEditor newTab = new HusbandryEditor(ixBean.getItem(), true);
		loadTab.accept(resources.getString("tab.husbandry"), newTab);
		editorTabSetUp(newTab);
   		LOGGER.debug("ctxmnuDescendantHusbandryOnAction(): after pop-up");
   		
   		// Runs each time the editor publishes a saved entry. It uses selectedItem as captured when
   		// the menu action ran, so the new row goes under that row even if the selection has
   		// changed since.
   		newTab.newBeanProperty().addListener((observable, oldValue, newVal) -> {
   			final HusbandryBean newBean = newVal;
   			final DiaryBean diaryBean = DiaryBean.from(newBean);
        	final TreeItem<DiaryBean> current = new TreeItem<>(diaryBean);        
   			// The row is added before the ancestor link is made; for a parent type outside the
   			// switch the method returns after adding the row, without linking or publishing.
   			selectedItem.getChildren().add(current);
   			LOGGER.debug("ctxmnuDescendantHusbandryOnAction(): newBean listener: newVal: {}", newVal);
   	    	
   			try {
	   			switch (ixBean.getItemType()) {
	       			case HUSBANDRY:
	       				// Each case casts to the parent's own bean type so the matching
	       				// setAncestor overload records the link.
	       				newBean.setAncestor((HusbandryBean)ixBean.getItem());
	       				break;
	       			case PURCHASEITEM:
	       				newBean.setAncestor((PurchaseItemBean)ixBean.getItem());
	       				break;
	       			case GROUNDWORK:
	       				newBean.setAncestor((GroundworkBean)ixBean.getItem());
	       				break;
	       			case AFFLICTIONEVENT:
	       				newBean.setAncestor((AfflictionEventBean)ixBean.getItem());
	       				break;
	       			default:
	       				LOGGER.debug("ctxmnuDescendantHusbandryOnAction(): illegal parent type: {}", ixBean);
	       				return;
	   			}
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
			
   			// Republishing as a DiaryBean lets a listener on this tab, such as the tab that opened
   			// it, add the same entry to its own tree.
   			newBeanProperty().setValue(diaryBean);
   		});

   		LOGGER.traceExit(msg);
	}

	@FXML
	@SuppressWarnings("unused")
	private void ctxmnuDescendantGroundworkOnAction(final ActionEvent event) {
		final EntryMessage msg = LOGGER.traceEntry("ctxmnuNewGroundworkOnAction()");
       	final TreeItem<DiaryBean> selectedItem = diaryTree.getSelectionModel().getSelectedItem();
       	final DiaryBean ixBean = (selectedItem == null) ? null : selectedItem.getValue();
    	if (ixBean == null) {
    		return;
    	}

    	// Unlike the husbandry and sale handlers, no entry-type check is made here, so any
    	// selected item is passed as the parent.
    	GroundworkEditor newTab = new GroundworkEditor(ixBean.getItem(), true);
		loadTab.accept(resources.getString("tab.groundwork"), newTab);
		editorTabSetUp(newTab);
   		LOGGER.debug("ctxmnuDescendantGroundworkOnAction(): after pop-up");
   		
   		// Same sequence as the husbandry listener: add the row under the captured selection, set
   		// the ancestor by parent type, then republish.
   		newTab.newBeanProperty().addListener((observable, oldValue, newVal) -> {
   			final GroundworkBean newBean = newVal;
   			final DiaryBean diaryBean = DiaryBean.from(newBean);
        	final TreeItem<DiaryBean> current = new TreeItem<>(diaryBean);        
   			selectedItem.getChildren().add(current);
   			LOGGER.debug("ctxmnuDescendantGroundworkOnAction(): newBean listener: newVal: {}", newBean);
   	    	
   			try {
	   			switch (ixBean.getItemType()) {
	       			case HUSBANDRY:
	       				newBean.setAncestor((HusbandryBean)ixBean.getItem());
	       				break;
	       			case PURCHASEITEM:
	       				newBean.setAncestor((PurchaseItemBean)ixBean.getItem());
	       				break;
	       			case GROUNDWORK:
	       				newBean.setAncestor((GroundworkBean)ixBean.getItem());
	       				break;
	       			case AFFLICTIONEVENT:
	       				newBean.setAncestor((AfflictionEventBean)ixBean.getItem());
	       				break;
	       			default:
	       				LOGGER.debug("ctxmnuDescendantGroundworkOnAction(): illegal parent type: {}", ixBean);
	       				return;
	   			}
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}

   			newBeanProperty().setValue(diaryBean);
   		});

   		LOGGER.traceExit(msg);
	}

	@FXML
	@SuppressWarnings("unused")
	private void ctxmnuDescendantAfflictionOnAction(final ActionEvent event) {
		final EntryMessage msg = LOGGER.traceEntry("ctxmnuNewAfflictionOnAction()");
       	final TreeItem<DiaryBean> selectedItem = diaryTree.getSelectionModel().getSelectedItem();
       	final DiaryBean ixBean = (selectedItem == null) ? null : selectedItem.getValue();
    	if (ixBean == null) {
    		return;
    	}

    	// As with groundwork, any selected entry type can be the parent of a new affliction event.
    	final AfflictionEventEditor newTab =
       			new AfflictionEventEditor(ixBean.getItem(), true);
		loadTab.accept(resources.getString("tab.affliction"), newTab);
		editorTabSetUp(newTab);
   		LOGGER.debug("ctxmnuDescendantAfflictionOnAction(): after pop-up");
   		
   		// Affliction events follow the same add, link and republish steps as the other descendant
   		// listeners.
   		newTab.newBeanProperty().addListener((observable, oldValue, newVal) -> {
   			final AfflictionEventBean newBean = newVal;
   			final DiaryBean diaryBean = DiaryBean.from(newBean);
        	final TreeItem<DiaryBean> current = new TreeItem<>(diaryBean);        
   			selectedItem.getChildren().add(current);
   			LOGGER.debug("ctxmnuDescendantAfflictionOnAction(): newBean listener: newVal: {}", newVal);
   	    	
   			try {
	   			switch (ixBean.getItemType()) {
	       			case HUSBANDRY:
	       				newBean.setAncestor((HusbandryBean)ixBean.getItem());
	       				break;
	       			case PURCHASEITEM:
	       				newBean.setAncestor((PurchaseItemBean)ixBean.getItem());
	       				break;
	       			case GROUNDWORK:
	       				newBean.setAncestor((GroundworkBean)ixBean.getItem());
	       				break;
	       			case AFFLICTIONEVENT:
	       				newBean.setAncestor((AfflictionEventBean)ixBean.getItem());
	       				break;
	       			default:
	       				LOGGER.debug("ctxmnuDescendantAfflictionOnAction(): illegal parent type: {}", ixBean);
	       				return;
	   			}
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}

   			newBeanProperty().setValue(diaryBean);
   		});

   		LOGGER.traceExit(msg);
	}
	
	@FXML
	@SuppressWarnings("unused")
	private void ctxmnuDescendantSaleOnAction(final ActionEvent event) {
		final EntryMessage msg = LOGGER.traceEntry("ctxmnuDescendantSaleOnAction()");
       	final TreeItem<DiaryBean> selectedItem = diaryTree.getSelectionModel().getSelectedItem();
       	final DiaryBean ixBean = (selectedItem == null) ? null : selectedItem.getValue();
    	if (ixBean == null) {
    		return;
    	}

    	/*
    	 * If the bean is a purchase item, return.
    	 */
    	if (ixBean.getItemType() == NotebookEntryType.PURCHASEITEM) {
    		return;
    	}
    	
    	/*
    	 * we only return if we get a match for the bad conditions. We drop through
    	 * otherwise.
    	 */
    	switch(ixBean.getItemType()) {
    		case HUSBANDRY:
    			break;  /* this is OK */
    			
    		case PURCHASE:
    		case PURCHASEITEM:
    			return; /* not allowed for purchases or purchase items */
    			
    		case GROUNDWORK:
    			if (!((GroundworkBean)ixBean.getItem()).hasPlantSpecies()) {
    				return; /* can't sell non-living things */
    			}
    			break;

    		case AFFLICTIONEVENT:
    			if (!((AfflictionEventBean)ixBean.getItem()).hasPlantSpecies()) {
    				return; /* can't sell non-living things */
    			}
    			break;
    			
    		default:
    			break;
    	}
    	
    	// The sale editor opens with the selected item as the entry that the new sale item will
    	// descend from.
    	SaleEditor newTab = new SaleEditor(ixBean.getItem(), true);
		loadTab.accept(resources.getString("tab.sales"), newTab);
		editorTabSetUp(newTab);

   		LOGGER.debug("ctxmnuDescendantSaleOnAction(): after pop-up");
   		
   		// This editor publishes the new sale item rather than the sale. The listener adds the sale
   		// and then each of its items as children of the selected row, so sale and items sit side
   		// by side, as buildTree places them.
   		newTab.newLinkedItemBeanProperty().addListener((observable, oldValue, newVal) -> {
   			final SaleItemBean newBean = newVal;
   	   		LOGGER.debug("ctxmnuDescendantSaleOnAction(): newBean listener: newVal: {}", newBean);

   	   		final SaleBean sale = newBean.getSale();
   			final DiaryBean diaryBean = DiaryBean.from(sale);


	       	final TreeItem<DiaryBean> current = new TreeItem<>(diaryBean);        
			selectedItem.getChildren().add(current);
			/*
			 * add the sale's items too */
			try {
				// Listing the sale's items can throw GNDBException; any items added before the
				// failure stay in the tree.
				for (SaleItemBean item : sale.getSaleItem()) {
					selectedItem.getChildren().add(new TreeItem<DiaryBean>(DiaryBean.from(item)));
				}
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}    		
			
   			try {
	   			// Purchase items cannot reach here, so the switch covers only the three parent
	   			// types allowed above, and the link is made on the sale item.
	   			switch (ixBean.getItemType()) {
	       			case HUSBANDRY:
	       				newBean.setAncestor((HusbandryBean)ixBean.getItem());
	       				break;
	       			case GROUNDWORK:
	       				newBean.setAncestor((GroundworkBean)ixBean.getItem());
	       				break;
	       			case AFFLICTIONEVENT:
	       				newBean.setAncestor((AfflictionEventBean)ixBean.getItem());
	       				break;
	       			default:
	       				LOGGER.debug("ctxmnuDescendantSaleOnAction(): illegal parent type: {}", ixBean);
	       				return;
	   			}
	   			// Publishing sits inside the try, so a failed ancestor link skips it, while the
	   			// rows already added stay.
	   			newBeanProperty().setValue(diaryBean);
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}  
   		});

   		LOGGER.traceExit(msg);
	}
	
	@FXML
	@SuppressWarnings("unused")
	private void ctxmnuDropLeafOnAction(final ActionEvent event) throws GNDBException {
       	final EntryMessage msg = LOGGER.traceEntry("ctxmnuDropLeafOnAction()");
       	// GNDBException from the link checks is not caught here, so it propagates out of the
       	// handler.
       	final TreeItem<DiaryBean> selectedItem = diaryTree.getSelectionModel().getSelectedItem();
       	final DiaryBean ixBean = (selectedItem == null) ? null : selectedItem.getValue();
    	
    	if (ixBean == null) {
    		return;
    	}
    	
    	// The checks repeat the rules used to enable the menu entry, because the action may run on
    	// a stale menu state; a purchase is caught later by the default case.
    	if (ixBean.getItemType() == NotebookEntryType.PURCHASEITEM) {
    		return;
    	}
    	if (ixBean.hasDescendant()) {
    		return;
    	}
    	if (!ixBean.hasAncestor()) {
    		return;
    	}

    	// A confirmation dialog offering only No and Yes; showAndWait blocks until it is closed.
    	Alert dlg =  new Alert(Alert.AlertType.CONFIRMATION,
        		resources.getString("alert.confirmdropleaf"),
        		ButtonType.NO, ButtonType.YES);
    	Optional<ButtonType> result = dlg.showAndWait();

    	LOGGER.debug("after dropleaf dialog: result:{}, result.get:{}", result, result.get());
    	// Only an explicit Yes goes on to drop the leaf.
    	if ((result.isPresent()) && (result.get() == ButtonType.YES)) {
   			LOGGER.debug("after delete confirmed: bean type:{}", ixBean.getItemType());
   			// Each case calls dropLeaf on the bean's own type. Any other type, a purchase for
   			// example, returns without removing the row.
   			switch (ixBean.getItemType()) {
       			case HUSBANDRY:
       				((HusbandryBean)ixBean.getItem()).dropLeaf();
       				break;
	   			case SALEITEM:
	   				((SaleItemBean)ixBean.getItem()).dropLeaf();
	   				break;
       			case GROUNDWORK:
       				((GroundworkBean)ixBean.getItem()).dropLeaf();
       				break;
       			case AFFLICTIONEVENT:
       				((AfflictionEventBean)ixBean.getItem()).dropLeaf();
       				break;
       			default:
       				LOGGER.debug("ctxmnuDropLeafOnAction(): illegal parent type: {}", ixBean);
       				return;
   			}
   			// The row is removed from its parent only after dropLeaf returns; if dropLeaf throws,
   			// the exception propagates and the row stays.
   			selectedItem.getParent().getChildren().remove(selectedItem);
   		}

        LOGGER.traceExit(msg);
	}
	
    /**
     * Passes the split and tab callbacks to a newly opened editor; clearTab is not passed.
     */
    private void editorTabSetUp(INotebookLoadable editorTab) {
    	editorTab.setLoadSplit(this.loadSplit);
    	editorTab.setClearSplit(this.clearSplit);
    	editorTab.setLoadTab(this.loadTab);
	}
     
	/**
	 * Plain stores of the host callbacks, with no null checks; the handlers read them when they
	 * run.
	 */
	@Override
	public void setLoadSplit(Consumer<Node> loadSplit) {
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
		
	/*
	 * When a new item is sent back from an editor opened from the
	 * StoryLine tab for the purpose of adding a child item in the
	 * diary tree under another item, this property is the channel
	 * to use to transfer that data out of this tab. (null means no data)
	 */
	SimpleObjectProperty<DiaryBean> newBeanProperty(){
		// Created on first call and then reused, so listeners attached before any value is set
		// still receive later values. A null value means nothing has been sent.
		if (newBean == null) {
			newBean = new SimpleObjectProperty<>();
		}
		
		return newBean;
	}
 
	/*
	 * factory type methods
	 */
	private Region setGraphicOnLabel(SVGPath icon, String color) {
		// Builds a fixed 20 × 20 region whose shape is the icon and whose fill is the background
		// colour. Min, max and pref are all set so the label cannot stretch or shrink it.
		Region graphic = new Region();
		graphic.setShape(icon);
		graphic.setMinSize(20, 20);
		graphic.setMaxSize(20, 20);
		graphic.setPrefSize(20, 20);
		
		// The colour string is placed directly into the inline CSS, so it must be a valid CSS
		// colour value such as black or red.
		graphic.setStyle("-fx-background-color: " + color + ";");
		return graphic;
	}
		
	/**
	 * Shows the entry's date in the SHORT localized format; while the cell is editing it shows a
	 * DatePicker instead.
	 */
	private class DateTableCell  extends TreeTableCell<DiaryBean,DiaryBean> {

		@Override
		protected void updateItem(DiaryBean item, boolean empty) {
			super.updateItem(item, empty);
			
			// Empty or reused rows are cleared so they don't keep a previous row's date.
			if (item == null || empty) {
				setText(null);
                setGraphic(null);
			}else {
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
			
		private void updateViewMode() {
			// Text and graphic are cleared first so that switching between view and edit never
			// shows both.
			setGraphic(null);
			setText(null);
			
			if (getItem() == null) {
				return;
			}
			
			// The cell marks itself editable whenever it has an item, so a date can be edited on
			// any row.
			setEditable(true);
		   	if (isEditing()) {
		   		final VBox editor = new VBox();
		   		final DatePicker picker = new DatePicker(getItem().getDate());
		   		// Choosing a date writes it straight into the bean and then commits the same bean
		   		// as the cell's new value.
		   		picker.setOnAction((event) -> {
		   			getItem().setDate(picker.getValue());
                    commitEdit(getItem());
		   		});
		   		editor.getChildren().add(picker);
	    		setGraphic(editor);
		   	} else {
		   		// The same format that setHistory measures, so the computed column width fits this
		   		// text.
		   		setText(getItem().getDate().format(
		   				DateTimeFormatter.ofLocalizedDate((FormatStyle.SHORT))));
		   	}
			
		}
	}
	
	/**
	 * One cell class serves the main title, subtitle, variety and detail columns. It works out its
	 * column by comparing getTableColumn with the injected column fields, and while editing it
	 * shows a type-specific editor for a few fields.
	 */
	private class TextTableCell extends TreeTableCell<DiaryBean,DiaryBean> {
		/**
		 * The text binding for this cell's field from the last refresh; the view label is bound to
		 * it so the label follows changes in the bean.
		 */
		StringBinding thisFieldAsText;
		
		/*
		 * functions to produce editors for various column types
		 */
		Function<ObjectProperty<AfflictionBean>, Control> afflictionEditor =
				(field) -> {
					// The three combo editors share one pattern: they start on the field's current
					// value, are mandatory, and on action write the selection back to the field
					// and commit the row's bean.
					final AfflictionCombo editor = new AfflictionCombo(field.get());
					editor.setEditable(true);
					editor.setMandatory(true);
					editor.setOnAction((event) -> {
						field.set(editor.getSelectionModel().getSelectedItem());
	                   	commitEdit(getItem());
					});
					
					return editor;
				};
				
		Function<ObjectProperty<GroundworkActivityBean>, Control> groundworkActivityEditor =
				(field) -> {
					final GroundworkActivityCombo editor = new GroundworkActivityCombo(field.get());
					editor.setEditable(true);
					editor.setMandatory(true);
					editor.setOnAction((event) -> {
						field.set(editor.getSelectionModel().getSelectedItem());
	                   	commitEdit(getItem());
					});
					
					return editor;
				};

		Function<ObjectProperty<HusbandryClassBean>, Control> husbandryClassEditor =
				(field) -> {
					final HusbandryClassCombo editor = new HusbandryClassCombo(field.get());
					editor.setEditable(true);
					editor.setMandatory(true);
					editor.setOnAction((event) -> {
						field.set(editor.getSelectionModel().getSelectedItem());
	                   	commitEdit(getItem());
					});
					
					return editor;
				};
				
		Function<Property<SimpleMoney>, Control> moneyEditor =
				(field) -> {
					// Shows the money value as text; pressing Enter parses it with
					// SimpleMoney.parse, stores it in the field and commits.
					final TextField editor = new TextField(field.getValue().toString());
					
					editor.setOnAction((event) -> {
						field.setValue(SimpleMoney.parse(editor.getText()));
	                   	commitEdit(getItem());
					});
					
					return editor;
				};
				
		Function<ObjectProperty<SimpleStringProperty>, Control> freeTextEditor2 =
				(field) -> {
					// The field holds a string property, so the edit is written into that inner
					// property rather than replacing the field's value.
					final TextField editor = new TextField(field.getValue().getValue());
					
					editor.setOnAction((event) -> {
						field.getValue().setValue(editor.getText());
	                   	commitEdit(getItem());
					});
					
					return editor;
				};		
				
		/**
		 * Supplies a blank Label for columns that have no editor for this entry type.
		 */
		Supplier<Control> nullTextEditor =  
				() -> {return new Label();};

				
			
		@Override
		protected void updateItem(DiaryBean item, boolean empty) {
			super.updateItem(item, empty);		
			
			if (item == null || empty) {
				setText(null);
                setGraphic(null);
			}else {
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
		
		private void updateViewMode() {
			setGraphic(null);
			setText(null);
			
			if (getItem() == null) {
				return;
			}

			// The column identity decides which of the bean's text bindings this cell displays.
			if (getTableColumn() == colMainTitle) {
				thisFieldAsText = getItem().getMainTitleText();
			} else if (getTableColumn() == colSubTitle) {
				thisFieldAsText = getItem().getSubTitleText();
			} else if (getTableColumn() == colVariety) {
				thisFieldAsText = getItem().getVarietyText();
			} else if (getTableColumn() == colDetail) {
				thisFieldAsText = getItem().getDetailText();
			}

			/*
			 * the following flag controls whether the cell
			 * will be edited when double-clicked.
			 */
			boolean itemIsEditable = true;

			// Decides per entry type which columns refuse editing. For example, a purchase row in
			// the main title column gets false, so it keeps showing its label even while the cell
			// is in edit mode.
			switch(getItem().getItemType()) {
			case HUSBANDRY:
			case SALEITEM:
			case GROUNDWORK:
			case AFFLICTIONEVENT:
				itemIsEditable =  !(getTableColumn() == colSubTitle ||
									getTableColumn() == colVariety);
				break; 

			case PURCHASE:
				itemIsEditable =  !(getTableColumn() == colMainTitle ||
									getTableColumn() == colSubTitle );
				break;
	    		
			case PURCHASEITEM:
				itemIsEditable =  !(getTableColumn() == colSubTitle ||
									getTableColumn() == colVariety  ||
									getTableColumn() == colDetail );
				break;
	    		
			case SALE:
				itemIsEditable =  !(getTableColumn() == colSubTitle ) ;		
				break;
				
			default:
				break;
			}

			// The VBox is always installed as the graphic at the end, holding either an editor or
			// the view label.
			final VBox editor = new VBox();
		   	if (isEditing() && itemIsEditable) {
		   		switch(getItem().getItemType()){
		   			case HUSBANDRY:
		   				if (getTableColumn() == colMainTitle){
		   					// A husbandry title is edited by choosing a husbandry class; its other
		   					// editable columns show a blank label.
		   					editor.getChildren().add(husbandryClassEditor.apply(getItem().mainTitleProperty()));
		   				} else {
		   					editor.getChildren().add(nullTextEditor.get());
		   				}
		   				break;
	   					
		   			case PURCHASE:
		   				if (getTableColumn() == colMainTitle){

		   				} else if (getTableColumn() == colVariety) {
		   					// A purchase's variety column carries a money value, so it gets the
		   					// money editor.
		   					editor.getChildren().add(moneyEditor.apply(getItem().varietyProperty()));
		   				} else {
		   					editor.getChildren().add(nullTextEditor.get());
		   				}
		   				break;
	   					
		   			case PURCHASEITEM:
		   				if (getTableColumn() == colMainTitle){
		   					editor.getChildren().add(nullTextEditor.get());
		   				} else {
		   					editor.getChildren().add(nullTextEditor.get());
		   				}
		   				break;
	   					
		   			case SALE:
		   				if (getTableColumn() == colMainTitle){
		   					// A sale's title is free text, and its variety column, like a
		   					// purchase's, holds money.
		   					editor.getChildren().add(freeTextEditor2.apply(getItem().mainTitleProperty()));
		   				} else if (getTableColumn() == colVariety) {
		   					editor.getChildren().add(moneyEditor.apply(getItem().varietyProperty()));
		   				} else {
		   					editor.getChildren().add(nullTextEditor.get());
		   				}
		   				break;
	   					
		   			case SALEITEM:
		   				if (getTableColumn() == colMainTitle){
		   					editor.getChildren().add(nullTextEditor.get());
		   				} else if (getTableColumn() == colDetail){
		   					// The raw cast lets the detail property be passed to the money editor,
		   					// which expects a Property of SimpleMoney.
		   					editor.getChildren().add(moneyEditor.apply(
		   							(ObjectProperty)getItem().detailProperty()));
		   				}
		   				break;
	   					
		   			case GROUNDWORK:
		   				if (getTableColumn() == colMainTitle){
		   					editor.getChildren().add(
		   							groundworkActivityEditor.apply(getItem().mainTitleProperty()));
		   				} else {
		   					editor.getChildren().add(nullTextEditor.get());
		   				}
		   				break;
	   					
		   			case AFFLICTIONEVENT:
		   				if (getTableColumn() == colMainTitle){
		   					editor.getChildren().add(
		   							afflictionEditor.apply(getItem().mainTitleProperty()));
		   				} else {
		   					editor.getChildren().add(nullTextEditor.get());
		   				}
		   				break;
	   					
		   			default:
		   				break;
		   		}
		   	} else {
		   		if (getItem() != null) {
		   			final Label label     = new Label();
		    		
		   			/*
		   			 * bind the label to the text binding so that it
		   			 * updates when the content of the backing property changes.
		   			 */
		   			label.textProperty().bind(thisFieldAsText);
		   			// Only the main title column shows a type icon; affliction events are drawn in
		   			// red, the other listed types in black, and unlisted types get no icon.
		   			if (getTableColumn() == colMainTitle) {

						if (getItem().getItemType() == NotebookEntryType.WEATHER) {
							label.setGraphic(setGraphicOnLabel(weatherGraphic, "black"));

		   				} else if (getItem().getItemType() == NotebookEntryType.HUSBANDRY) {
							label.setGraphic(setGraphicOnLabel(husbandryGraphic, "black"));
		   					
		   				} else if (getItem().getItemType() == NotebookEntryType.AFFLICTIONEVENT) {
							label.setGraphic(setGraphicOnLabel(afflictionGraphic, "red"));
		   					
		   				} else if (getItem().getItemType() == NotebookEntryType.PURCHASE) {
							label.setGraphic(setGraphicOnLabel(purchaseGraphic, "black"));

		   				} else if (getItem().getItemType() == NotebookEntryType.SALE) {
							label.setGraphic(setGraphicOnLabel(saleGraphic, "black"));

		   				} else if (getItem().getItemType() == NotebookEntryType.WILDLIFE) {
							label.setGraphic(setGraphicOnLabel(wildlifeGraphic, "black"));

		   				} else if (getItem().getItemType() == NotebookEntryType.GROUNDWORK) {
							label.setGraphic(setGraphicOnLabel(groundworkGraphic, "black"));

		   				} else if (getItem().getItemType() == NotebookEntryType.JOURNAL) {
							label.setGraphic(setGraphicOnLabel(journalGraphic, "black"));
		   				}
		   			}

		   			editor.getChildren().add(label);	   			
		   		}
		   	}

		   	// The cell shows everything through its graphic, and its own text stays null.
		   	setGraphic(editor);
		}
	}
	
	/**
	 * Hands all rendering and editing of the comment column to a CommentCellImpl, setting the
	 * row's item as the comment parent before each update.
	 */
	private class CommentTableCell extends TreeTableCell<DiaryBean, DiaryBean> {
		/**
		 * One delegate per cell, built with the outer tab's resources, which the FXML loader has
		 * injected before any cell exists.
		 */
		private final CommentCellImpl trueCell = new CommentCellImpl(resources);
		/*
		 * cellHeight is remembered so the cell's height can be
		 * restored when editing is cancelled.
		 */
		private double cellHeight;
		
		@Override
		protected void updateItem(DiaryBean item, boolean empty) {
			super.updateItem(item, empty);
			
			if (item == null || empty) {
				setText(null);
                setGraphic(null);
			}else {
				// The current height is recorded before the delegate redraws, so cancelEdit can
				// put it back.
				cellHeight = getHeight();
				// The parent item is set before updateViewMode so the delegate knows which entry
				// any comment edit belongs to.
				trueCell.setParent(item.getItem());
				trueCell.updateViewMode(this, item.getItem().getComments());
			}
		}

		@Override
		public void startEdit() {
			super.startEdit();
			// Entering edit mode records the height again, so cancelling returns to the height the
			// cell had just before editing began.
			cellHeight = getHeight();
			trueCell.setParent(getItem().getItem());
			trueCell.updateViewMode(this, getItem().getComments());
		}

		@Override
		public void cancelEdit() {
			super.cancelEdit();
			trueCell.updateViewMode(this, getItem().getComments());
			// Restoring the recorded preferred height undoes any growth from the edit layout.
			setPrefHeight(cellHeight);
		}
	}
}
