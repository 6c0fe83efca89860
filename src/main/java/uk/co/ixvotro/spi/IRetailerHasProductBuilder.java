/*
 * Fluent builder for a retailer-product link. Field setters and comment edits return the builder
 * type, so calls chain. needSave and canSave report on the pending state before save returns the
 * stored entry, and canDelete sits beside delete. The last group places the entry in a story-line
 * tree: ancestor accepts any of five entry kinds, and addDescendant accepts the same five.
 */
package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

public interface IRetailerHasProductBuilder {

    /**
     * Every setter and comment method returns IRetailerHasProductBuilder, so a chain such as
     * retailer(r).product(p).SKU(s) ends with a single save call.
     */
    IRetailerHasProductBuilder retailer(IRetailer newItem);

    IRetailerHasProductBuilder product(IProduct newItem);

    IRetailerHasProductBuilder SKU(String newItem);


    IRetailerHasProductBuilder addComment(String... text);

    IRetailerHasProductBuilder addComment(List<String> text);

    IRetailerHasProductBuilder deleteComment(IComment... comments);

    IRetailerHasProductBuilder deleteComment(List<IComment> comments);

    IRetailerHasProductBuilder changeComment(IComment comment, String newText);

    IRetailerHasProductBuilder changeComment(IComment comment, LocalDate newDate);

    IRetailerHasProductBuilder changeComment(IComment comment, LocalDate newDate, String newText);


    boolean needSave();

    boolean canSave();

    IRetailerHasProduct save() throws GNDBException;


    boolean canDelete() throws GNDBException;

    void delete() throws GNDBException;

    //ancestor and descendant methods
    boolean hasAncestor() throws GNDBException;
    /**
     * Both tree reads are typed with a wildcard over INotebookEntry, so one tree can hold entries
     * of mixed kinds.
     */
    StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException;
    IRetailerHasProductBuilder ancestor(IPurchaseItem ancestor) throws GNDBException;
    IRetailerHasProductBuilder ancestor(IGroundwork ancestor) throws GNDBException;
    IRetailerHasProductBuilder ancestor(IAfflictionEvent ancestor) throws GNDBException;
    IRetailerHasProductBuilder ancestor(IHusbandry ancestor) throws GNDBException;
    IRetailerHasProductBuilder ancestor(ISaleItem ancestor) throws GNDBException;
    boolean hasDescendant() throws GNDBException;
    StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException;
    /**
     * addDescendant returns a boolean rather than the builder, so unlike the ancestor calls these
     * cannot be chained.
     */
    boolean addDescendant(IPurchaseItem descendant) throws GNDBException;
    boolean addDescendant(IGroundwork descendant) throws GNDBException;
    boolean addDescendant(IAfflictionEvent descendant) throws GNDBException;
    boolean addDescendant(IHusbandry descendant) throws GNDBException;
    boolean addDescendant(ISaleItem descendant) throws GNDBException;

}
