package uk.co.ixvotro;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import uk.co.ixvotro.fxbean.AfflictionBean;
import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.INotebookBean;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.ixvotro.TestSupport.answerDialog;
import static uk.co.ixvotro.TestSupport.field;
import static uk.co.ixvotro.TestSupport.fx;
import static uk.co.ixvotro.TestSupport.leave;
import static uk.co.ixvotro.TestSupport.loadTab;
import static uk.co.ixvotro.TestSupport.onFx;
import static uk.co.ixvotro.TestSupport.press;
import static uk.co.ixvotro.TestSupport.showStage;
import static uk.co.ixvotro.TestSupport.type;

/**
 * The catalogues as a new user reaches them from the main window's Catalogues button
 * (TopCatalogues), each list and its editor, on an hsqldb database initialised from the shipped
 * resources.
 */
class CatalogueScreensTest {

    private static final ResourceBundle TEXT = ResourceBundle.getBundle("notebook");
    private static TabPane tabs;
    private static TopCatalogues top;
    private static Stage stage;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        TestSupport.connect(TestSupport.hsqldbSettings(dir.resolve("db"), true));
        fx(() -> {
            tabs = new TabPane();
            // as TopController.btnTopCataloguesOnAction puts it in the split pane
            top = new TopCatalogues();
            top.setLoadSplit(n -> { });
            top.setClearSplit(n -> { });
            top.setLoadTab((label, n) -> loadTab(tabs, label, n));
            stage = showStage(new SplitPane(top, tabs), 1400, 900);
        });
    }

    /** A dialog of the test before takes the focus; the window gets it back as a user's click gives it. */
    @BeforeEach
    void focus() throws Exception {
        TestSupport.focus(stage);
        assertTrue(onFx(stage::isFocused));
    }

    /** Spaces typed into the blank comment row of an editor are no comment; the item saves without one. */
    @Test
    void spacesTypedIntoTheBlankCommentRowAreIgnored() throws Exception {
        fx(() -> {
            Parent list = openList("btn.cat.afflictions");
            select(list, null);
            press(list, "btn.add");
            Parent editor = opened();
            type(editor, "fldName", "Mildew");
            leave(editor, "fldName");
            comment(editor, 0, "   ");
            save(editor);
            assertEquals(List.of(), comments(openList("btn.cat.afflictions"), "Mildew"));
        });
    }

    /** A stored comment deleted while its item is held for editing (saveRequired) is gone once the item is saved. */
    @Test
    void aCommentDeletedWhileItsItemIsEditedIsGoneOnceSaved() throws Exception {
        fx(() -> {
            AfflictionBean curl = new AfflictionBean();
            curl.setName("Leaf curl");
            new CommentBean(curl).setComment("Spray early");   // as the editor's blank comment row does
            curl.save();
            AfflictionBean editing = new AfflictionBean(curl.get().orElseThrow());
            editing.setSaveRequired(true);
            editing.deleteComment(editing.getComments().getFirst());
            editing.save();
            assertEquals(List.of(), comments(openList("btn.cat.afflictions"), "Leaf curl"));
        });
    }

    /**
     * A stored comment's text changed while its item is held for editing is a change to save, and
     * is kept when it comes to read as the item's other comment does.
     */
    @Test
    void aCommentChangedWhileItsItemIsEditedIsKeptOnceSaved() throws Exception {
        fx(() -> {
            AfflictionBean rust = new AfflictionBean();
            rust.setName("Rust");
            new CommentBean(rust).setComment("Spray early");
            new CommentBean(rust).setComment("Burn fallen leaves");
            rust.save();
            AfflictionBean editing = new AfflictionBean(rust.get().orElseThrow());
            editing.setSaveRequired(true);
            editing.getComments().get(1).setComment("Spray early");   // as the editor's comment cell does
            assertTrue(editing.needSave(), "a changed comment asks for a save");
            editing.save();
            assertEquals(List.of("Spray early", "Spray early"), comments(openList("btn.cat.afflictions"), "Rust"));
        });
    }

    /**
     * Each catalogue through its own list and editor: a new item (refused while its name is empty
     * or already taken), changed with a description and a comment, the comment changed, then
     * deleted from the list's comment cell, each kept when the list is reopened; then the item is
     * deleted.
     */
    @ParameterizedTest
    @ValueSource(strings = {"btn.cat.afflictions", "btn.cat.afflictionclasses", "btn.cat.locations",
            "btn.cat.husbandryclasses", "btn.cat.groundworkactivities", "btn.cat.weatherconditions",
            "btn.cat.wildlifespecies"})
    void anItemIsAddedChangedWithACommentAndDeleted(String catalogue) throws Exception {
        fx(() -> {
            Parent list = openList(catalogue);
            select(list, null);
            press(list, "btn.add");
            Parent editor = opened();
            Button save = field(editor, "btnSave");
            assertTrue(save.isDisabled(), "no name, no save");
            type(editor, "fldName", "Zebra");
            leave(editor, "fldName");
            save(editor);
            assertTrue(rows(list).containsKey("Zebra"));

            // the same name again is refused
            press(list, "btn.add");
            Parent again = opened();
            type(again, "fldName", "Zebra");
            leave(again, "fldName");
            assertTrue(((Button) field(again, "btnSave")).isDisabled(), "a duplicate name is refused");

            show(list);
            select(list, "Zebra");
            press(list, "btn.change");
            editor = opened();
            type(editor, "fldDescription", "Striped");
            comment(editor, 0, "First note");
            save(editor);

            list = openList(catalogue);
            assertEquals("Striped", description(list, "Zebra"));
            assertEquals(List.of("First note"), comments(list, "Zebra"));
            select(list, "Zebra");
            press(list, "btn.change");
            editor = opened();
            comment(editor, 0, "Second note");
            save(editor);

            list = openList(catalogue);
            assertEquals(List.of("Second note"), comments(list, "Zebra"));
            deleteFirstComment(list, "Zebra");

            list = openList(catalogue);
            assertEquals(List.of(), comments(list, "Zebra"));
            select(list, "Zebra");
            assertEquals(TEXT.getString("alert.confirmdelete"), answer(ButtonType.YES, list, "btn.delete"));
            assertFalse(rows(list).containsKey("Zebra"));
            assertFalse(rows(openList(catalogue)).containsKey("Zebra"));
        });
    }

    /**
     * A class name typed into the affliction editor's combo is stored (DiaryEntryCombo.newItem) and
     * listed. Once the saved affliction uses it, a list opened after offers no Delete, and a
     * Delete confirmed in a list opened before leaves it stored (the builder refuses); it is
     * renamed through its editor.
     */
    @Test
    void aClassTypedIntoTheAfflictionEditorIsStoredAndOnceInUseCannotBeDeleted() throws Exception {
        fx(() -> {
            press(openList("btn.cat.afflictions"), "btn.add");
            Parent editor = opened();
            ComboBox<?> combo = field(editor, "parentAfflictionClass");
            combo.getEditor().setText("Virus");
            combo.commitValue();
            type(editor, "fldName", "Mosaic");
            Parent list = openList("btn.cat.afflictionclasses");
            select(list, "Virus");
            show(editor);
            save(editor);
            show(list);
            assertEquals(TEXT.getString("alert.confirmdelete"), answer(ButtonType.YES, list, "btn.delete"));

            list = openList("btn.cat.afflictionclasses");
            assertTrue(rows(list).containsKey("Virus"), "still stored");
            select(list, "Virus");
            assertTrue(((Button) field(list, "btnDelete")).isDisabled());
            press(list, "btn.change");
            Parent classEditor = opened();
            assertTrue(((Button) field(classEditor, "btnDelete")).isDisabled());
            type(classEditor, "fldName", "Viral");
            save(classEditor);
            assertEquals("Viral", ((AfflictionBean) bean(openList("btn.cat.afflictions"), "Mosaic")).getAfflictionClass().getName());
        });
    }

    /** A husbandry class in use offers no Delete, in its list or its editor, and the list's menu tells why. */
    @Test
    void aHusbandryClassInUseCannotBeDeletedAndTheListTellsWhy() throws Exception {
        fx(() -> {
            HusbandryEditor husbandry = new HusbandryEditor();
            loadTab(tabs, TEXT.getString("tab.husbandry"), husbandry);
            ((SafeDatePicker) field(husbandry, "dtpDate")).setValue(LocalDate.of(2024, 4, 1));
            for (String[] choice : new String[][] {{"parentHusbandryClass", "Sow"}, {"parentPlantSpecies", "Pea"}}) {
                ComboBox<?> combo = field(husbandry, choice[0]);
                combo.getEditor().setText(choice[1]);
                combo.commitValue();
            }
            save(husbandry);

            Parent list = openList("btn.cat.husbandryclasses");
            select(list, "Sow");
            assertTrue(((Button) field(list, "btnDelete")).isDisabled());
            ContextMenu menu = ((TableView<?>) field(list, "tblCatalogue")).getContextMenu();
            menu.show(list, 0, 0);
            assertTrue(((MenuItem) field(list, "ctxmnuDelete")).isDisable());
            menu.hide();
            var why = answerDialog(ButtonType.CLOSE);
            ((MenuItem) field(list, "ctxmnuQueryDeleteBan")).fire();
            assertEquals(TEXT.getString("alert.husbandryclass.deleteban") + TEXT.getString("tab.husbandry"),
                    content(why));
            press(list, "btn.change");
            assertTrue(((Button) field(opened(), "btnDelete")).isDisabled());
        });
    }

    /** A name typed into the blank last row of a list (CatalogueNotebookBeanAdder) stores the item and adds a new blank row. */
    @Test
    void aNameTypedIntoTheBlankRowOfAListAddsTheItem() throws Exception {
        fx(() -> {
            Parent list = openList("btn.cat.weatherconditions");
            TableView<?> table = field(list, "tblCatalogue");
            int blank = table.getItems().size() - 1;
            table.edit(blank, field(list, "colName"));
            TextField textField = (TextField) table.lookup(".text-field");
            textField.setText("Hail");
            textField.fireEvent(new ActionEvent());
            assertEquals(blank + 2, table.getItems().size());
            assertTrue(rows(openList("btn.cat.weatherconditions")).containsKey("Hail"));
        });
    }

    // ---- helpers: each does what a user does on the screen ----

    /** The content of the tab opened last, laid out. */
    @SuppressWarnings("unchecked")
    private static <T extends Parent> T opened() {
        T node = (T) tabs.getSelectionModel().getSelectedItem().getContent();
        stage.getScene().getRoot().applyCss();
        stage.getScene().getRoot().layout();
        return node;
    }

    /** Selects the tab of a screen, as a user clicking it. */
    private static void show(Node screen) {
        tabs.getTabs().stream().filter(t -> t.getContent() == screen).findFirst().ifPresent(tabs.getSelectionModel()::select);
    }

    /** Opens a catalogue's list from its TopCatalogues button. */
    private static Parent openList(String button) {
        press(top, button);
        return opened();
    }

    /** Presses a button and answers the dialog it shows; gives the dialog's content text. */
    private static String answer(ButtonType answer, Parent root, String button) {
        var dialog = answerDialog(answer);
        press(root, button);
        return content(dialog);
    }

    private static String content(java.util.concurrent.CompletableFuture<String> dialog) {
        String text = dialog.getNow("no dialog\n");
        return text.substring(text.indexOf('\n') + 1).strip();
    }

    private static void save(Parent editor) throws ReflectiveOperationException {
        press(editor, "btn.save");
        assertFalse(tabs.getTabs().stream().anyMatch(t -> t.getContent() == editor), "the editor closed on save");
    }

    /** Types into the row of the editor's comment table (the last row is the blank one for a new comment). */
    private static void comment(Parent editor, int row, String text) throws ReflectiveOperationException {
        TableView<CommentBean> table = field(editor, "tbvComment");
        table.edit(row, field(editor, "tbvCommentText"));
        TextField textField = (TextField) table.lookup(".text-field");
        textField.setText(text);
        textField.fireEvent(new ActionEvent());
    }

    /** Deletes the first comment of an item through the context menu of the list's comment cell. */
    private static void deleteFirstComment(Parent list, String name) throws ReflectiveOperationException {
        select(list, name);
        Object row = rows(list).get(name);
        Object table = field(list, "tblCatalogue");
        int index = table instanceof TableView<?> tv ? tv.getItems().indexOf(row)
                : ((TreeTableView<?>) table).getRow((TreeItem) row);
        if (table instanceof TableView tv) {
            tv.edit(index, field(list, "colComment"));
        } else {
            ((TreeTableView) table).edit(index, field(list, "colComment"));
        }
        for (Node node : list.lookupAll(".indexed-cell")) {
            if (node instanceof IndexedCell<?> cell && cell.isEditing()
                    && cell.getGraphic() instanceof VBox box && box.getChildren().getFirst() instanceof TableView<?> comments) {
                comments.getSelectionModel().select(0);
                ContextMenu menu = comments.getContextMenu();
                menu.getItems().getFirst().fire();
                return;
            }
        }
        throw new AssertionError("no comment cell in edit for " + name);
    }

    /** The list's rows by the name its name column shows: TableView items or TreeTableView tree items. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<String, Object> rows(Parent list) throws ReflectiveOperationException {
        Map<String, Object> rows = new LinkedHashMap<>();
        Object table = field(list, "tblCatalogue");
        Object column = field(list, "colName");
        if (table instanceof TableView tv) {
            for (Object item : tv.getItems()) {
                rows.put((String) ((TableColumn) column).getCellObservableValue(item).getValue(), item);
            }
        } else {
            List<TreeItem> items = new ArrayList<>(((TreeTableView) table).getRoot().getChildren());
            for (int i = 0; i < items.size(); i++) {
                items.addAll(items.get(i).getChildren());
                rows.put((String) ((TreeTableColumn) column).getCellObservableValue(items.get(i)).getValue(), items.get(i));
            }
        }
        rows.remove(null);
        rows.remove("");
        return rows;
    }

    /** Selects the row of that name, or clears the selection. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void select(Parent list, String name) throws ReflectiveOperationException {
        Object table = field(list, "tblCatalogue");
        var selection = table instanceof TableView tv ? tv.getSelectionModel() : ((TreeTableView) table).getSelectionModel();
        if (name == null) {
            selection.clearSelection();
        } else {
            selection.select(rows(list).get(name));
        }
    }

    private static INotebookBean bean(Parent list, String name) throws ReflectiveOperationException {
        Object row = rows(list).get(name);
        return (INotebookBean) (row instanceof TreeItem<?> item ? item.getValue() : row);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String description(Parent list, String name) throws ReflectiveOperationException {
        Object row = rows(list).get(name);
        Object column = field(list, "colDescription");
        return (String) (row instanceof TreeItem item ? ((TreeTableColumn) column).getCellObservableValue(item)
                : ((TableColumn) column).getCellObservableValue(row)).getValue();
    }

    private static List<String> comments(Parent list, String name) throws ReflectiveOperationException {
        return bean(list, name).getComments().stream().map(CommentBean::getComment).toList();
    }
}
