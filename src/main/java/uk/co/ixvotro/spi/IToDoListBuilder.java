package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * Fluent builder for to-do entries. It has one setter for each Optional reference in IToDoList,
 * plus a description setter. Setters and comment edits return the builder for chaining. needSave
 * and canSave come before save, which returns the stored IToDoList, and canDelete sits beside
 * delete. The story-line group sets ancestors and adds descendants of five entry kinds.
 */
public interface IToDoListBuilder {

    IToDoListBuilder plantSpecies(IPlantSpecies newItem);

    IToDoListBuilder plantVariety(IPlantVariety newItem);

    IToDoListBuilder husbandryClass(IHusbandryClass newItem);

    IToDoListBuilder groundworkActivity(IGroundworkActivity newItem);

    /**
     * husbandry and purchaseItem hold direct references, as opposed to the story-line links set
     * through ancestor further down.
     */
    IToDoListBuilder husbandry(IHusbandry newItem);

    IToDoListBuilder purchaseItem(IPurchaseItem newItem);

    IToDoListBuilder description(String newItem);


    IToDoListBuilder addComment(String... text);

    IToDoListBuilder addComment(List<String> text);

    IToDoListBuilder deleteComment(IComment... comments);

    IToDoListBuilder deleteComment(List<IComment> comments);

    IToDoListBuilder changeComment(IComment comment, String newText);

    IToDoListBuilder changeComment(IComment comment, LocalDate newDate);

    /**
     * This overload changes the date and the text of one comment in a single call.
     */
    IToDoListBuilder changeComment(IComment comment, LocalDate newDate, String newText);


    boolean needSave();

    boolean canSave();

    IToDoList save() throws GNDBException;


    boolean canDelete() throws GNDBException;

    void delete() throws GNDBException;

    //ancestor and descendant methods
    boolean hasAncestor() throws GNDBException;
    StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException;
    /**
     * Each ancestor overload returns the builder and chains with the setters above.
     */
    IToDoListBuilder ancestor(IPurchaseItem ancestor) throws GNDBException;
    IToDoListBuilder ancestor(IGroundwork ancestor) throws GNDBException;
    IToDoListBuilder ancestor(IAfflictionEvent ancestor) throws GNDBException;
    IToDoListBuilder ancestor(IHusbandry ancestor) throws GNDBException;
    IToDoListBuilder ancestor(ISaleItem ancestor) throws GNDBException;
    boolean hasDescendant() throws GNDBException;
    StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException;
    /**
     * The addDescendant overloads accept the same five kinds as ancestor but return a boolean, so
     * they cannot be chained.
     */
    boolean addDescendant(IPurchaseItem descendant) throws GNDBException;
    boolean addDescendant(IGroundwork descendant) throws GNDBException;
    boolean addDescendant(IAfflictionEvent descendant) throws GNDBException;
    boolean addDescendant(IHusbandry descendant) throws GNDBException;
    boolean addDescendant(ISaleItem descendant) throws GNDBException;

}
