package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * Fluent builder for shopping-list entries. Setters and comment edits return the builder for
 * chaining. needSave and canSave come before save, which returns the stored entry, and canDelete
 * sits beside delete. The story-line group sets ancestors of five entry kinds and adds descendants
 * of the same kinds.
 */
public interface IShoppingListBuilder {

    /**
     * product and nonspecificItem set the two Optional fields that IShoppingList exposes.
     */
    IShoppingListBuilder product(IProduct newItem);

    IShoppingListBuilder nonspecificItem(String newItem);


    IShoppingListBuilder addComment(String... text);

    IShoppingListBuilder addComment(List<String> text);

    IShoppingListBuilder deleteComment(IComment... comments);

    IShoppingListBuilder deleteComment(List<IComment> comments);

    IShoppingListBuilder changeComment(IComment comment, String newText);

    IShoppingListBuilder changeComment(IComment comment, LocalDate newDate);

    IShoppingListBuilder changeComment(IComment comment, LocalDate newDate, String newText);


    boolean needSave();

    boolean canSave();

    IShoppingList save() throws GNDBException;


    boolean canDelete() throws GNDBException;

    void delete() throws GNDBException;

    //ancestor and descendant methods
    boolean hasAncestor() throws GNDBException;
    StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException;
    /**
     * The ancestor overloads return the builder and chain with the setters.
     */
    IShoppingListBuilder ancestor(IPurchaseItem ancestor) throws GNDBException;
    IShoppingListBuilder ancestor(IGroundwork ancestor) throws GNDBException;
    IShoppingListBuilder ancestor(IAfflictionEvent ancestor) throws GNDBException;
    IShoppingListBuilder ancestor(IHusbandry ancestor) throws GNDBException;
    IShoppingListBuilder ancestor(ISaleItem ancestor) throws GNDBException;
    boolean hasDescendant() throws GNDBException;
    StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException;
    /**
     * The descendant overloads take the same five kinds as ancestor but return a boolean, so a
     * chain ends before them.
     */
    boolean addDescendant(IPurchaseItem descendant) throws GNDBException;
    boolean addDescendant(IGroundwork descendant) throws GNDBException;
    boolean addDescendant(IAfflictionEvent descendant) throws GNDBException;
    boolean addDescendant(IHusbandry descendant) throws GNDBException;
    boolean addDescendant(ISaleItem descendant) throws GNDBException;

}
