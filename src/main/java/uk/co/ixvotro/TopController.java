/*
 * Controller for the main notebook window, built from FXML: it fills the pending To Do table,
 * opens function panels and editors, runs JSON dump and load, and saves window layout on exit.
 * Three callbacks created in initialize do the placement: loadSplit slots a panel into the top
 * split pane, clearSplit removes one, and loadTab opens content in a new tab. Each opened panel or
 * editor is handed these same callbacks, so it can open further panels or tabs without a reference
 * to this controller. Database errors mostly go to PanicHandler, and the JSON work runs on a
 * background thread that resets the wait cursor when it ends.
 */
package uk.co.ixvotro;

import java.io.File;
import java.io.IOException;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.HusbandryBean;
import uk.co.ixvotro.fxbean.ToDoListBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.TrugServer;
import uk.co.ixvotro.util.StoryLineTree;

public final class TopController {

	private static final Logger LOGGER = LogManager.getLogger();

	@FXML
	private SplitPane paneOuterSplit;
	@FXML
	private SplitPane paneTopSplit;
	@FXML
	private AnchorPane paneTop;
	@FXML
	private AnchorPane paneTopSub1;
	@FXML
	private TabPane tabPaneNav;
	@FXML
	private TabPane tabPaneTop;
	@FXML
	private TableView<ToDoListBean> todoList;
	@FXML
	private TableColumn<ToDoListBean, String> todoHusbandryClass;
	@FXML
	private TableColumn<ToDoListBean, String> todoGroundworkActivity;
	@FXML
	private TableColumn<ToDoListBean, String> todoPlantSpecies;
	@FXML
	private TableColumn<ToDoListBean, String> todoPlantVariety;
	@FXML
	private TableColumn<ToDoListBean, String> todoDescription;
	@FXML
	private MenuItem ctxmnuToDoPriorHistory;
	@FXML
	private MenuItem ctxmnuToDoOrigin;

	/**
	 * Window-placement callbacks built in initialize and passed on to every loaded panel or
	 * editor; they are null until initialize has run, so no handler may use them earlier.
	 */
	private Consumer<Node> loadSplit;
	private Consumer<Node> clearSplit;
	private BiConsumer<String, Node> loadTab;
	private Consumer<Node> clearTab;
	@FXML
	private AnchorPane topNavBox;
	/**
	 * Injected by the FXML loader with the bundle given when the view was loaded; it supplies
	 * every tab label, alert text and window title used here.
	 */
	@FXML
	private ResourceBundle resources;
	@FXML
	MenuItem mnuJSONLoad;

	@FXML
	private void initialize() {
		
		var entryMessage = LOGGER.traceEntry("initialize()");

		// Keeps the navigation box at its width when the window is resized, so extra space goes to
		// the other split items.
		SplitPane.setResizableWithParent(topNavBox, false);
		// The main window's styles; every editor and the diary open in its tabs.
		paneTop.getStylesheets().add(getClass().getResource("/notebook.css").toExternalForm());

		// The split pane must already hold at least one item, because the new panel goes in just
		// before the last item, which stays last.
		loadSplit = n -> {

			/*
			 * We wish to prevent multiple opening of function windows, such as
			 * 'shopping', which slots into the splitpane. Check whether this function
			 * window is already open, and simply return if that is the case.
			 */
			for (Node child : paneTopSplit.getItems()) {
				// Panels are compared by runtime class only, so a second Shopping or Planning
				// panel is refused even though it is a new instance.
				if (child.getClass().equals(n.getClass())) {
					return;
				}
			}

			/*
			 * Now insert the function window into the split pane at one slot before last.
			 */
			int lastIndex = paneTopSplit.getItems().size();
			// Each new panel lands just before the last item, so the newest panel always sits at
			// index size-2; btnHelpOnAction relies on this to find the latest panel.
			paneTopSplit.getItems().add(lastIndex - 1, n);
			n.requestFocus();

			/*
			 * Finally, it looks messy if the new dividers don't match the standard split.
			 *
			 * Space all dividers evenly, using the position of the first divider as the
			 * basis for all the rest.
			 */
			double standardPosition = paneTopSplit.getDividers().get(0).getPosition();
			// Starts at 1 so that divider k is placed at k times the first divider's position.
			int countDividers = 1;
			for (SplitPane.Divider div : paneTopSplit.getDividers()) {
				// Example: with the first divider at 0.25 and three dividers, they are set to
				// 0.25, 0.5 and 0.75, giving equal widths to the panels.
				div.setPosition(countDividers++ * standardPosition);
			}

			((INotebookLoadable) n).setLoadSplit(loadSplit);
			((INotebookLoadable) n).setClearSplit(clearSplit);
			((INotebookLoadable) n).setLoadTab(loadTab);
		};

		// Removes the first split item with the same runtime class as n, mirroring the class-based
		// duplicate check in loadSplit; returning straight after the removal avoids iterating on
		// over a list that has just changed.
		clearSplit = n -> {

			for (Node child : paneTopSplit.getItems()) {
				if (child.getClass().equals(n.getClass())) {
					paneTopSplit.getItems().remove(child);
					return;
				}
			}
		};

		// Unlike loadSplit, no duplicate check is made, so each call opens a new tab even for
		// content of a class already shown.
		loadTab = (label, n) -> {
			Tab newTab = new Tab(label);
			newTab.setContent(n);
			// Passes the tab's close event to the content so it can handle its own close before
			// the tab goes.
			newTab.setOnCloseRequest(event -> ((INotebookLoadable) n).clearUpOnClose(event));
			tabPaneTop.getTabs().add(newTab);
			tabPaneTop.getSelectionModel().select(newTab);
			n.requestFocus();
			((INotebookLoadable) n).setLoadSplit(loadSplit);
			((INotebookLoadable) n).setClearSplit(clearSplit);
			((INotebookLoadable) n).setLoadTab(loadTab);
			((INotebookLoadable) n).setClearTab(v -> {
				// The lambda captures this exact tab, so content can close only its own tab,
				// however many tabs are open.
				tabPaneTop.getTabs().remove(newTab);
			});
		};

		todoList.setColumnResizePolicy(NotebookResizer.using(todoList));

		// Returning null for a missing husbandry class leaves the cell blank instead of failing;
		// the three factories below do the same.
		todoHusbandryClass.setCellValueFactory(features -> {
			if (features.getValue().hasHusbandryClass()) {
				return features.getValue().getHusbandryClass().nameProperty();
			} else {
				return null;
			}
		});

		todoGroundworkActivity.setCellValueFactory(features -> {
			if (features.getValue().hasGroundworkActivity()) {
				return features.getValue().getGroundworkActivity().nameProperty();
			} else {
				return null;
			}
		});

		todoPlantSpecies.setCellValueFactory(features -> {
			if (features.getValue().hasPlantSpecies()) {
				return features.getValue().getPlantSpecies().commonNameProperty();
			} else {
				return null;
			}
		});

		todoPlantVariety.setCellValueFactory(features -> {
			if (features.getValue().hasPlantVariety()) {
				return features.getValue().getPlantVariety().commonNameProperty();
			} else {
				return null;
			}
		});

		todoDescription.setCellValueFactory(features -> features.getValue().descriptionProperty());

		// Load table with pending To Do items
		getTodoList();

		// load JSON only allowed when database is empty
		mnuJSONLoad.setDisable(!isDatabaseEmpty());

		// split divider positions
		var prefs = Preferences.userNodeForPackage(IxvoTro.class);

		// 0.9 is the default used when no divider position has been saved yet by an exit handler.
		LOGGER.debug("init: prefs: windowOuterSplitDivide: {}", prefs.getDouble("windowOuterSplitDivide", 0.9));

		paneOuterSplit.setDividerPositions(prefs.getDouble("windowOuterSplitDivide", 0.9));
		
		// Installed process-wide for every thread: date parse errors are only logged and
		// swallowed, and any other uncaught throwable is logged and handed to PanicHandler.
		Thread.setDefaultUncaughtExceptionHandler((th, ex) -> {
		    if (ex instanceof DateTimeParseException) {
		    	LOGGER.debug("TopController: last gasp Exception handler: DateTimeParseException ignored: message: {}, date text: {}", ((DateTimeParseException) ex).getMessage(), ((DateTimeParseException) ex).getParsedString());
		    	return;
		    }
		    LOGGER.info("TopController: last gasp Exception handler: Uncaught exception in thread: {}", th);
		    LOGGER.info("TopController: last gasp Exception handler: Throwable: {}", ex);
		    PanicHandler.panic(ex);
		});
		
		LOGGER.traceExit(entryMessage);
	}

	/**
	 * Returns false if the query throws, after PanicHandler has been called, so a failing database
	 * leaves the JSON load menu disabled.
	 */
	private boolean isDatabaseEmpty() {
		boolean result = false;
		try {
			result = TrugServer.getTrugServer().getTrug().isDatabaseEmpty();
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}
		return result;
	}

	private void getTodoList() {
		
		var entryMessage = LOGGER.traceEntry("getTodoList()");
		
		// Falls back to an empty list so that, if fetching fails and PanicHandler returns, the
		// table is hidden instead of filled.
		List<ToDoListBean> todoCollection = FXCollections.emptyObservableList();

		try {
			todoCollection = ToDoListBean.fetchAll();
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}

		// An empty result hides the whole table; the method returns early here without the
		// trace-exit log.
		if (todoCollection.isEmpty()) {
			todoList.setVisible(false);
			return;
		}

		// setAll replaces the current rows, so a refresh does not duplicate items already shown.
		todoList.getItems().setAll(todoCollection);

		LOGGER.traceExit(entryMessage);

		return;
	}

	@FXML
	private void btnTopShoppingOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("btnTopShoppingOnAction()");

		ShopCatalogues shop = new ShopCatalogues();
		// Keeps the new panel's width fixed when the window resizes, as for the navigation box.
		SplitPane.setResizableWithParent(shop, false);
		loadSplit.accept(shop);
		return;
	}

	@FXML
	private void btnTopDiaryOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("btnTopDiaryOnAction()");

		DiarySelector diary = new DiarySelector();
		loadTab.accept(resources.getString("tab.diaryselector"), diary);
		return;
	}

	@FXML
	private void btnTopPlantCatalogueOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("btnTopPlantCatalogueOnAction()");

		PlantCatalogueTab plantCatalogue = new PlantCatalogueTab();
		loadTab.accept(resources.getString("tab.plantcatalogue"), plantCatalogue);
		return;
	}

	@FXML
	private void btnTopCataloguesOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("btnTopCataloguesOnAction()");

		TopCatalogues cat = new TopCatalogues();
		SplitPane.setResizableWithParent(cat, false);
		loadSplit.accept(cat);
		return;
	}

	@FXML
	private void btnTopRemindersOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("btnTopRemindersOnAction()");

		ReminderCat reminder = new ReminderCat();
		loadTab.accept(resources.getString("tab.remindercatalogue"), reminder);
		return;
	}

	@FXML
	private void btnTopReviewsOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("btnTopReviewsOnAction()");

		try {
			// Loads review data before the tab is built; a failure here is only printed, and the
			// review tab still opens.
			TrugServer.getTrugServer().getTrug().getReviewLister().fetch();
		} catch (GNDBException e) {
			e.printStackTrace();
		}
		ReviewCat reviewcat = new ReviewCat();
		loadTab.accept(resources.getString("tab.reviewcatalogue"), reviewcat);
		return;
	}

	@FXML
	private void btnTopPlanningOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("btnTopPlanningOnAction()");

		PlanningCatalogues planning = new PlanningCatalogues();
		SplitPane.setResizableWithParent(planning, false);
		loadSplit.accept(planning);
		return;
	}

	@FXML
	private void btnHelpOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("btnHelpOnAction()");
		
		String webPage = "MainPage";
		String anchor = null;

		// Help page choice: the selected tab's content class names the page; with no tab selected,
		// the main page is used with an anchor for the newest split panel.
		Tab focusedTopTab = tabPaneTop.getSelectionModel().getSelectedItem();
		LOGGER.debug("focusedTopTab: {}", focusedTopTab);
		if (focusedTopTab != null) {
			webPage = focusedTopTab.getContent().getClass().getSimpleName();
		} else {
			List<Node> topItems = paneTopSplit.getItems();
			int lastItem = topItems.size();
			// Fewer than three split items means no function panel is open, so the start-here
			// anchor is used.
			if (lastItem < 3) {
				anchor = "startHereTab";
			} else {
				// Example: with items navigation, Shopping, Planning, tabs (size 4), index 2 gives
				// Planning, the panel most recently inserted by loadSplit.
				anchor = topItems.get(lastItem - 2).getClass().getSimpleName();
			}
		}
		LOGGER.debug("webPage: {}, anchor: {}", webPage, anchor);

		NotebookHelp help = new NotebookHelp(webPage, anchor);

		Scene scene = new Scene(help);
		Stage helpStage = new Stage();
		// The app.title resource is a format string that receives the notebook version; the config
		// and about windows use the same title.
		helpStage.setTitle(String.format(resources.getString("app.title"), IxvoTro.NOTEBOOK_VERSION));
		helpStage.setScene(scene);
		helpStage.show();
		return;
	}

	@FXML
	private void mnuJsonDumpOnAction(ActionEvent event) {
		
		var entryMessage = LOGGER.traceEntry("mnuJsonDumpOnAction()");

		var prefs = Preferences.userNodeForPackage(IxvoTro.class).node("JSON");
		
		ITrug trug = TrugServer.getTrugServer().getTrug();
		// The wait cursor is set on the FX thread before the task starts and is reset by both the
		// success and failure handlers below.
		paneTop.getScene().setCursor(Cursor.WAIT);
		Task<Void> task = new Task<Void>() {
	
			@Override
			protected Void call() throws Exception {
	
				try {
					trug.toJson(prefs);
				} catch (IOException e) {
					LOGGER.error("Failed to create dump directory: {}", e);
					// Wrapping the IOException and rethrowing makes the task end in the failed
					// state, so onFailed resets the cursor.
					throw new GNDBException(e);
				} catch (GNDBException e) {
					LOGGER.error("Database Error");
					this.failed();
					// call runs off the FX thread, so the panic is posted to the FX thread with
					// runLater.
					Platform.runLater(() -> PanicHandler.panic(e));
				}
	
				return null;
			}
	
		};
	
		task.setOnSucceeded(e -> {
			paneTop.getScene().setCursor(Cursor.DEFAULT);
		});
	
		task.setOnFailed(e -> {
			paneTop.getScene().setCursor(Cursor.DEFAULT);
		});
	
		new Thread(task).start();
	
		LOGGER.traceExit(entryMessage);
		
		return;
	}

	@FXML
	private void mnuJsonLoadOnAction(ActionEvent event) {
		
		var entryMessage = LOGGER.traceEntry("mnuJsonLoadOnAction()");

		var prefs = Preferences.userNodeForPackage(IxvoTro.class).node("JSON");
	// check there are JSON files in the directory
		if (!checkJSONLoadDirValid(prefs)) {
			Alert alert = new Alert(
					Alert.AlertType.INFORMATION,
					resources.getString("alert.jsonLoadInvalid"),
					new ButtonType[] { ButtonType.OK });
			alert.showAndWait();
			LOGGER.debug("directory not valid for JSON load");
			return;
		}
		
		ITrug trug = TrugServer.getTrugServer().getTrug();
		paneTop.getScene().setCursor(Cursor.WAIT);
		Task<Void> task = new Task<Void>() {
	
			@Override
			protected Void call() throws Exception {
	
				try {
					trug.fromJson(prefs);
				} catch (IOException e) {
					LOGGER.error("IO error: " + e.getMessage());
					LOGGER.error("The JSON Load Directory {} is not a directory", prefs.get("JSONLoadDir", "JSONLoadDir"));
					// An IO error is not rethrown, so the task ends as succeeded; the panic is
					// posted to the FX thread instead.
					Platform.runLater(() -> PanicHandler.panic(e));
				} catch (GNDBException e) {
					LOGGER.error("Database Error", e);
					this.failed();
					Platform.runLater(() -> PanicHandler.panic(e));
				}
	
				return null;
			}
	
		};
	
		task.setOnSucceeded(e -> {
			paneTop.getScene().setCursor(Cursor.DEFAULT);
		});
	
		task.setOnFailed(e ->
			paneTop.getScene().setCursor(Cursor.DEFAULT));
			
		new Thread(task).start();

		LOGGER.traceExit(entryMessage);
		
		return;
	}

	private boolean checkJSONLoadDirValid(Preferences prefs) {
				
		// The directory comes from the loadDir preference in the JSON node; if none is set, the
		// relative path JSONLoadDir is used against the working directory.
		File loadDir = new File(prefs.get("loadDir", "JSONLoadDir"));
	
		if (!loadDir.isDirectory()) {
			return false;
		}
		
		// Only PlantSpecies.json is checked; other files in the directory are not looked at here.
		File f = new File(loadDir, "PlantSpecies.json");
		
		if (!f.exists()) {
			return false;
		}
		
		return true;
	}
	
	@FXML
	private void btnExitOnAction(ActionEvent event) {
		
		/*
		 * And now to shut down
		 */
		var prefs = Preferences.userNodeForPackage(IxvoTro.class);
		
		// Saves window size and the first outer divider position; initialize reads the divider
		// back under the same key.
		prefs.putDouble("windowHeight", paneTop.getScene().getWindow().getHeight());
		prefs.putDouble("windowWidth", paneTop.getScene().getWindow().getWidth());
		prefs.putDouble("windowOuterSplitDivide", paneOuterSplit.getDividerPositions()[0]);
		
		Platform.exit();
		return;
	}

	@FXML
	private void mnuExitOnAction(ActionEvent event) {
		
		/*
		 * And now to shut down
		 */
		var prefs = Preferences.userNodeForPackage(IxvoTro.class);
		
		// Same saving steps as btnExitOnAction, so both exits leave identical preferences.
		prefs.putDouble("windowHeight", paneTop.getScene().getWindow().getHeight());
		prefs.putDouble("windowWidth", paneTop.getScene().getWindow().getWidth());
		prefs.putDouble("windowOuterSplitDivide", paneOuterSplit.getDividerPositions()[0]);
		
		Platform.exit();
		return;
	}

	@FXML
	private void mnuConfigOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("mnuConfigOnAction()");
		
		NotebookConfig config = new NotebookConfig(false);

		Scene scene = new Scene(config);
		Stage helpStage = new Stage();
		helpStage.setTitle(String.format(resources.getString("app.title"), IxvoTro.NOTEBOOK_VERSION));
		helpStage.setScene(scene);
		helpStage.show();
		return;
	}

	@FXML
	private void mnuHelpAboutOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("mnuHelpAboutOnAction()");

		NotebookAbout about = new NotebookAbout();

		Scene scene = new Scene(about);
		Stage helpStage = new Stage();
		helpStage.setTitle(String.format(resources.getString("app.title"), IxvoTro.NOTEBOOK_VERSION));
		helpStage.setScene(scene);
		helpStage.show();
		return;
	}

	@FXML
	private void ctxmnuToDoTop(WindowEvent event) {
		
		LOGGER.traceEntry("ctxmnuToDoTop()");
		
		// A row may or may not be selected when the context menu opens. With no selection, selected
		// is null and both menu items are disabled.
		final ToDoListBean selected = todoList.getSelectionModel().getSelectedItem();
		// Origin and prior history both need the row's husbandry, so a row without one disables
		// both.
		ctxmnuToDoOrigin.setDisable(selected == null || !selected.hasHusbandry());
		ctxmnuToDoPriorHistory.setDisable(selected == null || !selected.hasHusbandry());

		return;
	}

	@FXML
	private void ctxmnuToDoCompleteOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("ctxmnuToDoCompleteOnAction()");

		final ToDoListBean selected = todoList.getSelectionModel().getSelectedItem();
		if (selected == null) {
			return;
		}

		try {
			// The bean finishes the action and calls back with whichever husbandry or groundwork
			// record results, which then opens in its own editor tab.
			selected.completeAction(
				// open an editor for the resulting husbandry
				hb -> {
					HusbandryEditor editor = new HusbandryEditor(hb);
					loadTab.accept(resources.getString("tab.husbandry"), editor);
				},
				// open an editor for the resulting groundwork
				g -> {
					GroundworkEditor editor = new GroundworkEditor(g);
					loadTab.accept(resources.getString("tab.groundwork"), editor);
				});
		} catch (GNDBException e) {
			PanicHandler.panic(e);
		}
		// The row leaves the table even if the database call failed and PanicHandler returned.
		todoList.getItems().remove(selected);
		if (todoList.getItems().isEmpty()) {
			todoList.setVisible(false);
		}
		return;
	}

	@FXML
	private void ctxmnuToDoDismissOnAction(ActionEvent event) {
		
		// Nothing to dismiss without a selected row; the dialog is not shown.
		if (todoList.getSelectionModel().getSelectedItem() == null) {
			return;
		}
		Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION,
				resources.getString("alert.confirmdelete"),
				new ButtonType[] { ButtonType.NO, ButtonType.YES });
		Optional<ButtonType> result = confirmDialog.showAndWait();
		// Closing the dialog without choosing gives an empty Optional, which is treated like No.
		if (result.isPresent() && result.get() == ButtonType.YES) {
			// The selection is read again after the modal dialog closes, and that row is the one
			// deleted.
			final ToDoListBean selected = todoList.getSelectionModel().getSelectedItem();

			try {
				selected.delete();
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
			todoList.getItems().remove(selected);
			if (todoList.getItems().isEmpty()) {
				todoList.setVisible(false);
			}
		}
		return;
	}

	@FXML
	private void ctxmnuToDoDelayOnAction(ActionEvent event) {
		
		if (todoList.getSelectionModel().getSelectedItem() == null) {
			return;
		}
		Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION,
				resources.getString("alert.confirmdelay"),
				new ButtonType[] { ButtonType.NO, ButtonType.YES });
		Optional<ButtonType> result = confirmDialog.showAndWait();
		if (result.isPresent() && result.get() == ButtonType.YES) {

			// As with dismiss, the selection is read after the dialog; the delayed item leaves the
			// list until the next refresh.
			final ToDoListBean selected = todoList.getSelectionModel().getSelectedItem();
			try {
				selected.delayAction();
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
			todoList.getItems().remove(selected);
			if (todoList.getItems().isEmpty()) {
				todoList.setVisible(false);
			}
		}
		return;
	}

	@FXML
	private void ctxmnuToDoOrigin(ActionEvent event) {
		
		LOGGER.traceEntry("ctxmnuToDoOrigin()");
		
		final ToDoListBean selected = todoList.getSelectionModel().getSelectedItem();

		// Relies on ctxmnuToDoTop having disabled this item unless the selected row has a
		// husbandry, since selected is not checked for null.
		if (selected.hasHusbandry()) {
			HusbandryBean husbandry = selected.getHusbandry();
			HusbandryEditor editor = new HusbandryEditor(husbandry);
			loadTab.accept(resources.getString("tab.husbandry"), editor);
		}

		return;
	}

	@FXML
	private void ctxmnuToDoPriorHistory(ActionEvent event) {
		
		LOGGER.traceEntry("ctxmnuToDoPriorHistory()");
		
		final ToDoListBean selected = todoList.getSelectionModel().getSelectedItem();

		if (selected.hasHusbandry()) {

			HusbandryBean husbandry = selected.getHusbandry();

			try {
				// A husbandry with no ancestor has no history to show, so no tab is opened.
				if (!husbandry.hasAncestor()) {
					return;
				}
				DiaryBean day = DiaryBean.from(husbandry);
				StoryLineTree ancestors = day.getAncestors();
				StoryLineTab tab = new StoryLineTab();
				// The tab is placed first and then given its history, so the story line is set on
				// a tab that is already showing.
				loadTab.accept(resources.getString("tab.ancestors"), tab);
				tab.setHistory(ancestors);
			} catch (GNDBException e) {
				PanicHandler.panic(e);
			}
		}
		return;
	}

	@FXML
	private void ctxmnuToDoRefresh(ActionEvent event) {
		// Reloads pending items from the database, replacing the table's rows.
		getTodoList();
	}

	
	@FXML
	private void mnuNewAfflictionOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("mnuNewAfflictionOnAction()");
		
		AfflictionEventEditor afflictionEditor = new AfflictionEventEditor();
		loadTab.accept(resources.getString("tab.affliction"), afflictionEditor);
		return;
	}

	@FXML
	private void mnuNewGroundworkOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("mnuNewGroundworkOnAction()");
		
		GroundworkEditor groundworkEditor = new GroundworkEditor();
		loadTab.accept(resources.getString("tab.groundwork"), groundworkEditor);
		return;
	}

	@FXML
	private void mnuNewHusbandryOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("mnuNewHusbandryOnAction()");
		
		HusbandryEditor husbandryEditor = new HusbandryEditor();
		loadTab.accept(resources.getString("tab.husbandry"), husbandryEditor);
		return;
	}

	@FXML
	private void mnuNewPurchaseOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("mnuNewPurchaseOnAction()");
		
		PurchaseEditor purchaseEditor = new PurchaseEditor();
		loadTab.accept(resources.getString("tab.purchase"), purchaseEditor);
		return;
	}

	@FXML
	private void mnuNewSaleOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("mnuNewSaleOnAction()");
		
		SaleEditor saleEditor = new SaleEditor();
		loadTab.accept(resources.getString("tab.sales"), saleEditor);
		return;
	}

	@FXML
	private void mnuNewWeatherOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("mnuNewWeatherOnAction()");
		
		WeatherEditor weatherEditor = new WeatherEditor();
		loadTab.accept(resources.getString("tab.weather"), weatherEditor);
		return;
	}

	@FXML
	private void mnuNewWildlifeOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("mnuNewWildlifeOnAction()");
		
		WildlifeEditor wildlifeEditor = new WildlifeEditor();
		loadTab.accept(resources.getString("tab.wildlife"), wildlifeEditor);
		return;
	}

	@FXML
	private void mnuNewJournalOnAction(ActionEvent event) {
		
		LOGGER.traceEntry("mnuNewJournalOnAction()");
		
		JournalEditor editor = new JournalEditor();
		loadTab.accept(resources.getString("tab.journal"), editor);
		return;
	}

	private void shutdown(int exitCode) {
		// Ends the JVM at once with the given code, without storing window preferences as the exit
		// handlers do.
		System.exit(exitCode);
		return;
	}

}
