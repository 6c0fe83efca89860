/*
 * UI tests that drive reminders, reviews, cropping plans and crop rotation groups through the main
 * window, checking both what the screens show and what the database holds. One hsqldb database in
 * a temporary directory and one shown main window are set up once and shared by every test, so
 * tests find their rows by name rather than by position where other rows may exist. Each test runs
 * inside fx(...), presses buttons by their text keys and reaches private controls of the
 * controllers through field(...). After every test the window is laid out once more, and anything
 * the JavaFX thread threw must not have been recorded.
 */
package uk.co.ixvotro;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.web.HTMLEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import uk.co.ixvotro.fxbean.CropRotationGroupBean;
import uk.co.ixvotro.fxbean.CroppingActualBean;
import uk.co.ixvotro.fxbean.CroppingPlanBean;
import uk.co.ixvotro.fxbean.LocationBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;
import uk.co.ixvotro.fxbean.ReminderBean;
import uk.co.ixvotro.fxbean.ToDoListBean;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.ReminderIntervalType;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.Year;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.ixvotro.TestSupport.field;
import static uk.co.ixvotro.TestSupport.choose;
import static uk.co.ixvotro.TestSupport.fx;
import static uk.co.ixvotro.TestSupport.press;
import static uk.co.ixvotro.TestSupport.showStage;

/**
 * Reminders, reviews and planning as a new user reaches them from the main window (Top.fxml)
 * with its Reminders, Reviews and Planning buttons, on an hsqldb database initialised from the
 * shipped resources.
 */
class PlanningScreensTest {

    /**
     * The same bundle the FXML is loaded with, so expected texts such as the duplicate-plan alert
     * match what the screens show.
     */
    private static final ResourceBundle TEXT = ResourceBundle.getBundle("notebook");
    /**
     * Fixed when the class loads; every date in the tests is an offset from it, so the
     * expectations hold on whatever day the suite starts.
     */
    private static final LocalDate TODAY = LocalDate.now();
    /** What the JavaFX thread threw outside our calls (cell updates in a layout pulse...). */
    private static final List<Throwable> UNCAUGHT = new CopyOnWriteArrayList<>();
    /**
     * Set once in start on the JavaFX thread and shared by all tests; every catalogue and editor
     * is opened as a tab inside this window.
     */
    private static Parent mainWindow;
    private static TopController top;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // The connection is made before Top.fxml is loaded, so the main window's controller
        // already has a database when it starts.
        TestSupport.connect(TestSupport.hsqldbSettings(dir.resolve("db"), true));
        fx(() -> {
            // as GardenSplash shows the main window
            FXMLLoader loader = new FXMLLoader(PlanningScreensTest.class.getResource("/fxml/Top.fxml"), TEXT);
            // getController() only returns the controller after load() has built the scene graph,
            // so the order of these two lines matters.
            mainWindow = loader.load();
            top = loader.getController();
            // A large stage gives the tables and trees room, so the rows the tests look up get
            // cells.
            showStage(mainWindow, 1400, 900);
        });
        // TopController sends these to PanicHandler, whose dialog would stop the test
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> UNCAUGHT.add(ex));
    }

    /**
     * Runs after every test, including failed ones, so a failure on the JavaFX thread is reported
     * against the test that caused it.
     */
    @AfterEach
    void nothingThrownOnTheFxThread() throws Exception {
        // A final layout first, so cell updates for whatever the test left on screen run now and
        // anything they throw is recorded before the check.
        fx(PlanningScreensTest::render);
        // Comparing with an empty list prints the recorded throwables when the check fails.
        assertEquals(List.of(), UNCAUGHT, "thrown on the JavaFX thread");
    }

    /** Lays the main window out, as a pulse does, so the cells of what is shown are updated. */
    private static void render() {
        // CSS must be applied before layout so that skins and cells exist and have their sizes
        // when layout runs.
        mainWindow.applyCss();
        mainWindow.layout();
    }

    /** The content of the main window's tab opened last. */
    @SuppressWarnings("unchecked")
    private static <T> T opened() throws ReflectiveOperationException {
        // Every button that opens a catalogue or editor adds a tab at the end of this pane, so the
        // last tab is the one just opened.
        TabPane tabs = field(top, "tabPaneTop");
        // The cast is unchecked; the type of the caller's variable decides T, and a mismatch shows
        // up as a ClassCastException at that assignment.
        return (T) tabs.getTabs().getLast().getContent();
    }

    /** Brings the main window's tab holding {@code node} to the front and lays it out. */
    private static void show(Node node) throws ReflectiveOperationException {
        TabPane tabs = field(top, "tabPaneTop");
        // Matches the content by identity; if no tab holds the node, nothing is selected but the
        // window is still laid out.
        for (Tab tab : tabs.getTabs()) {
            if (tab.getContent() == node) {
                tabs.getSelectionModel().select(tab);
            }
        }
        render();
    }

    /**
     * Clicks an editor's Save button, after checking that it is enabled.
     */
    private static void save(Object editor) throws ReflectiveOperationException {
        Button save = field(editor, "btnSave");
        // Button.fire() does nothing on a disabled button, so without this check a refused save
        // would pass silently.
        assertFalse(save.isDisabled(), "Save is disabled");
        save.fire();
    }

    /** The main window's to-do list after its Refresh menu item. */
    private static List<String> refreshedToDoList() throws ReflectiveOperationException {
        TableView<ToDoListBean> todo = field(top, "todoList");
        // choose fires the table's context-menu item with this text key; Refresh is what turns due
        // reminders into to-do items.
        choose(todo, "ctxmnu.todo.refresh");
        // Descriptions in table order, read after the refresh so they reflect the database at that
        // moment.
        return todo.getItems().stream().map(ToDoListBean::getDescription).toList();
    }

    private static Optional<ReminderBean> reminder(String description) throws Exception {
        // Reads from the database, not from any table; an empty Optional means no stored reminder
        // has this description, e.g. after it was used up or deleted.
        return ReminderBean.fetchAll().stream().filter(r -> description.equals(r.getDescription())).findFirst();
    }

    /** A new reminder through the Reminders catalogue's Add button, for a groundwork activity. */
    private static ReminderEditor newReminder(ReminderCat reminders, String activity, String description,
            LocalDate showFrom) throws Exception {
        // Returns the editor unsaved, so callers can set a repeat before saving.
        press(reminders, "btn.add");
        ReminderEditor editor = opened();
        render(); // the pickers' skins fire their on-action when the value changes
        GroundworkActivityCombo combo = field(editor, "parentGroundworkActivity");
        // orElseThrow fails the test if the initialised database has no groundwork activity with
        // this name.
        combo.setValue(combo.getItems().stream().filter(a -> activity.equals(a.getName())).findFirst().orElseThrow());
        ((SafeDatePicker) field(editor, "dtpShowFrom")).setValue(showFrom);
        ((TextField) field(editor, "fldDescription")).setText(description);
        return editor;
    }

    private static void repeat(ReminderEditor editor, ReminderIntervalType interval, int times, LocalDate until)
            throws ReflectiveOperationException {
        ((CheckBox) field(editor, "chkSingleShot")).setSelected(false);
        ((ReminderIntervalCombo) field(editor, "fldRepeatInterval")).setValue(interval);
        ((Spinner<Integer>) field(editor, "numRepeatQuantifier")).getValueFactory().setValue(times);
        ((SafeDatePicker) field(editor, "dtpRepeatUntil")).setValue(until);
    }

    @Test
    void dueRemindersBecomeToDoItemsTheOneOffGoesTheRepeatingMovesOn() throws Exception {
        fx(() -> {
            press(mainWindow, "btn.top.reminders");
            ReminderCat reminders = opened();
            save(newReminder(reminders, "Weed", "Weed the onions", TODAY));
            ReminderEditor weekly = newReminder(reminders, "Feed", "Feed the roses", TODAY.minusDays(20));
            repeat(weekly, ReminderIntervalType.WEEKS, 1, TODAY.plusMonths(2));
            save(weekly);
            ReminderEditor ending = newReminder(reminders, "Dig", "Dig the bed", TODAY.minusDays(3));
            repeat(ending, ReminderIntervalType.WEEKS, 1, TODAY.plusDays(2));
            save(ending);
            TableView<ReminderBean> table = field(reminders, "tblCatalogue");
            // The catalogue holds exactly the three reminders, since the Mulch test deletes its
            // own reminder.
            assertEquals(3, table.getItems().size());

            List<String> todo = refreshedToDoList();
            assertTrue(todo.containsAll(List.of("Weed the onions", "Feed the roses", "Dig the bed")), todo.toString());
            assertFalse(reminder("Weed the onions").isPresent(), "a one-off reminder is used up");
            // every week from 20 days ago: the first showing after today is tomorrow
            assertEquals(TODAY.plusDays(1), reminder("Feed the roses").orElseThrow().getShowFrom());
            // From TODAY-3 the next weekly showing is TODAY+4, past the repeat-until of TODAY+2,
            // so no further showing remains and the reminder is gone.
            assertFalse(reminder("Dig the bed").isPresent(), "its next showing would be after its repeat-until date");
            // A second refresh finds nothing due: Weed and Dig are gone and Feed now shows from
            // tomorrow.
            assertEquals(todo.size(), refreshedToDoList().size(), "a reminder not yet due again adds nothing");
        });
    }

    @Test
    void aOneOffReminderIsChangedMovedOnInTheCatalogueKeptUntilDueAndDeleted() throws Exception {
        fx(() -> {
            press(mainWindow, "btn.top.reminders");
            ReminderCat reminders = opened();
            // choosing the show-from date moves repeat-until along with it
            save(newReminder(reminders, "Mulch", "Mulch the beans", TODAY.plusDays(3)));
            TableView<ReminderBean> table = field(reminders, "tblCatalogue");
            // The reminder just saved is taken to be the last row of the catalogue.
            table.getSelectionModel().select(table.getItems().getLast());
            press(reminders, "btn.change");
            ReminderEditor editor = opened();
            ((TextField) field(editor, "fldDescription")).setText("Mulch the peas");
            save(editor);
            // The change is saved to the same reminder, so the stored description is now the new
            // one.
            assertTrue(reminder("Mulch the peas").isPresent());

            // later, in the catalogue opened anew, the show-from date is edited in its own column
            // and repeat-until stays behind
            press(mainWindow, "btn.top.reminders");
            reminders = opened();
            table = field(reminders, "tblCatalogue");
            ReminderBean bean = table.getItems().stream()
                    .filter(r -> "Mulch the peas".equals(r.getDescription())).findFirst().orElseThrow();
            TableColumn<ReminderBean, LocalDate> showFrom = field(reminders, "colShowFrom");
            // Fires a commit event on the column, as the table does when an edited cell commits,
            // so the column's own commit handler runs without a cell editor being opened.
            Event.fireEvent(showFrom, new TableColumn.CellEditEvent<>(table,
                    new TablePosition<>(table, table.getItems().indexOf(bean), showFrom),
                    TableColumn.editCommitEvent(), TODAY.plusDays(10)));
            // The result is not needed; the refresh makes the reminders logic run over this
            // reminder, which must not be used up because it is not yet due.
            refreshedToDoList();
            assertEquals(TODAY.plusDays(10), reminder("Mulch the peas").orElseThrow().getShowFrom(),
                    "a one-off reminder is shown once, whatever its repeat-until");

            table.getSelectionModel().select(bean);
            // The answer is set up before Delete is pressed and awaited afterwards for up to 10
            // seconds, so a confirmation that never appears ends in a timeout.
            var confirm = TestSupport.answerDialog(ButtonType.YES);
            press(reminders, "btn.delete");
            confirm.get(10, TimeUnit.SECONDS);
            // The row is gone from the table and the reminder is gone from the database.
            assertFalse(table.getItems().contains(bean));
            assertFalse(reminder("Mulch the peas").isPresent());
        });
    }

    @Test
    void aReviewIsShownInTheReviewTreeUnderItsYearWithItsComment() throws Exception {
        fx(() -> {
            press(mainWindow, "btn.top.reviews");
            ReviewCat reviews = opened();
            press(reviews, "btn.add");
            ReviewEditor editor = opened();
            ((TextField) field(editor, "fldTitle")).setText("A wet year");
            ((HTMLEditor) field(editor, "fldDescription")).setHtmlText("<p>Slugs everywhere</p>");
            TableView<?> comments = field(editor, "tbvComment");
            // typing into the blank last row of the comment table
            ((uk.co.ixvotro.fxbean.CommentBean) comments.getItems().getLast()).setComment("Beans failed");
            save(editor);
        });
        // as a new user opens the catalogue again, from the database
        fx(() -> {
            press(mainWindow, "btn.top.reviews");
            ReviewCat reviews = opened();
            TreeTableView<ReviewTreeBean> tree = field(reviews, "tblCatalogue");
            // The new review is dated this year, so its year is the first node under the root.
            TreeItem<ReviewTreeBean> year = tree.getRoot().getChildren().getFirst();
            assertEquals(Year.now().toString(), year.getValue().yearInReviewProperty().get());
            // The review's row only has a cell once its year is expanded, and shownComment needs
            // that cell.
            year.setExpanded(true);
            TreeItem<ReviewTreeBean> review = year.getChildren().getFirst();
            assertEquals("A wet year", review.getValue().titleProperty().get());
            // The catalogue's tab is brought forward and laid out so that its tree-table cells
            // exist for the lookup below.
            show(reviews);
            // Only the end of the shown text is checked.
            assertTrue(shownComment(reviews, review.getValue()).endsWith("Beans failed"));
        });
    }

    /** The text a comment cell of the catalogue shows for {@code row}. */
    private static String shownComment(Parent catalogue, Object row) {
        // Only cells that are currently created are found, so the row must be visible and laid
        // out. The item is matched by identity, and the cell must show a VBox whose first child is
        // a Text.
        for (Node node : catalogue.lookupAll(".tree-table-cell")) {
            if (node instanceof javafx.scene.control.TreeTableCell<?, ?> cell && cell.getItem() == row
                    && cell.getGraphic() instanceof VBox box && box.getChildren().getFirst() instanceof Text text) {
                return text.getText();
            }
        }
        // No matching cell means the comment column does not show the row in the expected graphic.
        throw new AssertionError("no comment cell shows " + row);
    }

    @Test
    void aCropRotationGroupAndACroppingPlanWithItsActualCroppingAreMadeFromPlanning() throws Exception {
        fx(() -> {
            press(mainWindow, "btn.top.planning");
            SplitPane split = field(top, "paneTopSplit");
            // The Planning button puts the planning catalogues into the main split pane, so they
            // are found by type rather than by position.
            PlanningCatalogues planning = (PlanningCatalogues) split.getItems().stream()
                    .filter(PlanningCatalogues.class::isInstance).findFirst().orElseThrow();
            press(planning, "btn.plan.croppingplans");
            CroppingPlanCat plans = opened();
            press(plans, "btn.add");
            CroppingPlanEditor first = opened();
            // a new group typed into the plan's crop rotation group
            CropRotationGroupCombo groups = field(first, "parentCropRotationGroup");
            groups.getEditor().setText("Brassicas");
            // commitValue turns the typed text into the combo's value, which here is a new group
            // named by that text.
            groups.commitValue();
            assertEquals("Brassicas", groups.getValue().getName());
            // The cancel confirmation is answered Yes so the editor closes without saving the
            // plan.
            var quit = TestSupport.answerDialog(ButtonType.YES);
            press(first, "btn.cancel");
            quit.get(10, TimeUnit.SECONDS);

            press(planning, "btn.plan.croprotationgroups");
            CropRotationGroupCat groupCat = opened();
            show(groupCat);
            TableView<CropRotationGroupBean> groupTable = field(groupCat, "tblCatalogue");
            // Brassicas is present although the plan was cancelled, because committing the typed
            // text stored the group.
            CropRotationGroupBean brassicas = groupTable.getItems().stream()
                    .filter(g -> "Brassicas".equals(g.getName())).findFirst().orElseThrow();

            // the plant catalogue's species and variety in that group, and a location
            PlantSpeciesBean cabbage = new PlantSpeciesBean();
            cabbage.setCommonName("Cabbage");
            cabbage.setCropRotationGroup(brassicas);
            cabbage.save();
            PlantVarietyBean greyhound = new PlantVarietyBean();
            greyhound.setPlantSpecies(cabbage);
            greyhound.setCommonName("Greyhound");
            greyhound.save();
            LocationBean bed = new LocationBean();
            bed.setName("Bed 1");
            bed.save();

            // The plans tab comes to the front again before Add, because the group catalogue was
            // opened after it.
            show(plans);
            press(plans, "btn.add");
            CroppingPlanEditor editor = opened();
            LocationCombo location = field(editor, "parentLocation");
            location.setValue(location.getItems().stream().filter(l -> "Bed 1".equals(l.getName())).findFirst().orElseThrow());
            CropRotationGroupCombo group = field(editor, "parentCropRotationGroup");
            group.setValue(group.getItems().stream().filter(g -> "Brassicas".equals(g.getName())).findFirst().orElseThrow());
            TreeView<PlantCatalogueBean> possible = field(editor, "treePossiblePlanting");
            // The possible-planting tree lists the chosen group's species at its first level, with
            // their varieties beneath them.
            TreeItem<PlantCatalogueBean> species = possible.getRoot().getChildren().getFirst();
            assertEquals("Cabbage", species.getValue().getCommonName());
            species.setExpanded(true);
            possible.getSelectionModel().select(species.getChildren().getFirst());
            // With the variety selected, the context item copies it into the actual planting
            // before the save.
            choose(possible, "menu.croppingplan.copytoactual");
            save(editor);

            TreeTableView<CroppingPlanTreeBean> tree = field(plans, "tblCatalogue");
            // The plan is dated this year, so its year node comes first, and the plan under it is
            // for Bed 1.
            TreeItem<CroppingPlanTreeBean> year = tree.getRoot().getChildren().getFirst();
            assertEquals(Year.now().toString(), year.getValue().yearOfPlanProperty().get());
            TreeItem<CroppingPlanTreeBean> plan = year.getChildren().getFirst();
            assertEquals("Bed 1", plan.getValue().getItem().getLocation().getName());
            show(plans);

            // opened from the plan tree, the plan shows the actual cropping read back
            tree.getSelectionModel().select(plan);
            press(plans, "btn.change");
            CroppingPlanEditor reopened = opened();
            TreeView<CroppingActualBean> actual = field(reopened, "treeActualPlanting");
            TreeItem<CroppingActualBean> actualSpecies = actual.getRoot().getChildren().getFirst();
            // The actual planting is grouped as it was copied: the species at the first level and
            // the Greyhound variety beneath it.
            assertEquals(NotebookEntryType.PLANTSPECIES, actualSpecies.getValue().getEnclosedItemType());
            assertEquals("Cabbage", actualSpecies.getValue().getCommonName());
            assertEquals("Greyhound", actualSpecies.getChildren().getFirst().getValue().getCommonName());
            press(reopened, "btn.cancel");
        });
    }

    @Test
    void theCroppingPlanEditorRefusesASecondPlanForTheSameYearLocationAndGroup() throws Exception {
        fx(() -> {
            // The existing Legumes plan for Bed 2 is saved directly, so the editor below makes a
            // second plan with the same year, location and group.
            CropRotationGroupBean legumes = new CropRotationGroupBean();
            legumes.setName("Legumes");
            legumes.save();
            LocationBean bed = new LocationBean();
            bed.setName("Bed 2");
            bed.save();
            CroppingPlanBean existing = new CroppingPlanBean();
            existing.setLocation(bed);
            existing.setCropRotationGroup(legumes);
            existing.save();

            press(mainWindow, "btn.top.planning");
            SplitPane split = field(top, "paneTopSplit");
            PlanningCatalogues planning = (PlanningCatalogues) split.getItems().stream()
                    .filter(PlanningCatalogues.class::isInstance).findFirst().orElseThrow();
            press(planning, "btn.plan.croppingplans");
            CroppingPlanCat plans = opened();
            press(plans, "btn.add");
            CroppingPlanEditor editor = opened();
            LocationCombo location = field(editor, "parentLocation");
            location.setValue(location.getItems().stream().filter(l -> "Bed 2".equals(l.getName())).findFirst().orElseThrow());
            CropRotationGroupCombo group = field(editor, "parentCropRotationGroup");
            group.setValue(group.getItems().stream().filter(g -> "Legumes".equals(g.getName())).findFirst().orElseThrow());
            // The refusal is answered OK; the future's result is then checked to contain the
            // bundle text for a duplicate plan.
            var refusal = TestSupport.answerDialog(ButtonType.OK);
            save(editor);
            assertTrue(refusal.get(10, TimeUnit.SECONDS).contains(TEXT.getString("alert.croppingplan.duplicate")));
            // The last tab is still this editor, so the refused save did not close it.
            assertTrue(opened() == editor, "the editor stays open");
            // Exactly one plan for Bed 2 is stored after the refused save.
            assertEquals(1, CroppingPlanBean.fetchAll().stream()
                    .filter(p -> "Bed 2".equals(p.getLocation().getName())).count());
        });
    }

    /** The crop rotation group catalogue, from the main window's Planning button. */
    private static CropRotationGroupCat openGroups() throws ReflectiveOperationException {
        // Presses Planning, then the crop rotation groups button inside the planning catalogues,
        // and brings the new tab forward so its table cells exist.
        press(mainWindow, "btn.top.planning");
        SplitPane split = field(top, "paneTopSplit");
        press((Parent) split.getItems().stream().filter(PlanningCatalogues.class::isInstance).findFirst().orElseThrow(),
                "btn.plan.croprotationgroups");
        CropRotationGroupCat groups = opened();
        show(groups);
        return groups;
    }

    /** Types {@code text} into the table's cell being edited and presses Enter. */
    private static void typeInCell(TableView<?> table, String text) {
        // Layout creates the editing cell's TextField; lookup returns the first text field in the
        // table, which is expected to be the one cell being edited.
        render();
        TextField cell = (TextField) table.lookup(".text-field");
        cell.setText(text);
        // An ActionEvent on the field commits the edit, as pressing Enter does.
        cell.fireEvent(new ActionEvent());
    }

    private static List<String> storedGroups() throws Exception {
        return CropRotationGroupBean.fetchAll().stream().map(CropRotationGroupBean::getName).toList();
    }

    @Test
    void aCropRotationGroupAddedInItsTableIsSavedOnceNamedAndRenamedByChange() throws Exception {
        fx(() -> {
            CropRotationGroupCat groups = openGroups();
            TableView<CropRotationGroupBean> table = field(groups, "tblCatalogue");
            int stored = storedGroups().size();
            press(groups, "btn.add");
            // An empty name is committed, leaving the new group unnamed.
            typeInCell(table, "");
            CropRotationGroupBean added = table.getSelectionModel().getSelectedItem();
            // Editing moves on to the description column of the same row.
            table.edit(table.getItems().indexOf(added), field(groups, "colDescription"));
            typeInCell(table, "Onion family");
            // The count taken before Add is unchanged.
            assertEquals(stored, storedGroups().size(), "a group with no name is not saved");

            press(groups, "btn.change");
            typeInCell(table, "Alliums");
            // The group is stored once it has a name, keeping the description typed earlier.
            assertFalse(added.isNew());
            assertEquals("Onion family", CropRotationGroupBean.fetchAll().stream()
                    .filter(g -> "Alliums".equals(g.getName())).findFirst().orElseThrow().getDescription());
            press(groups, "btn.change");
            typeInCell(table, "Onions");
            // The second Change renames the stored group instead of adding another one.
            assertTrue(storedGroups().contains("Onions") && !storedGroups().contains("Alliums"), storedGroups().toString());
        });
    }

    @Test
    void aCropRotationGroupIsDeletedFromItsTableUnlessInUse() throws Exception {
        fx(() -> {
            CropRotationGroupBean roots = new CropRotationGroupBean();
            roots.setName("Roots");
            roots.save();
            CropRotationGroupBean potatoes = new CropRotationGroupBean();
            potatoes.setName("Potatoes");
            potatoes.save();
            PlantSpeciesBean potato = new PlantSpeciesBean();
            potato.setCommonName("Potato");
            potato.setCropRotationGroup(potatoes);
            potato.save();

            CropRotationGroupCat groups = openGroups();
            TableView<CropRotationGroupBean> table = field(groups, "tblCatalogue");
            ContextMenu menu = table.getContextMenu();
            MenuItem delete = field(groups, "ctxmnuDelete");
            for (String name : List.of("Potatoes", "Roots")) {
                table.getSelectionModel().select(table.getItems().stream().filter(g -> name.equals(g.getName())).findFirst().orElseThrow());
                // Showing the menu lets it update its items for the selected row; only for
                // Potatoes, the group in use, must Delete be disabled.
                menu.show(groups, 0, 0);
                assertEquals("Potatoes".equals(name), delete.isDisable(), name);
                menu.hide();
            }
            // The loop ends with Roots selected, so the Delete button acts on Roots.
            var confirm = TestSupport.answerDialog(ButtonType.YES);
            press(groups, "btn.delete");
            confirm.get(10, TimeUnit.SECONDS);
            assertFalse(table.getItems().stream().anyMatch(g -> "Roots".equals(g.getName())));
            assertFalse(storedGroups().contains("Roots"));
            // Potatoes is still stored, and Roots is gone from both the table and the database.
            assertTrue(storedGroups().contains("Potatoes"));
        });
    }
}
