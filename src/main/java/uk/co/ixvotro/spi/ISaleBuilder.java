/*
 * Fluent builder for sales. Setters and comment edits return the builder for chaining. needSave
 * and canSave come before save, which returns the stored ISale, and canDelete sits beside delete.
 * The story-line group sets ancestors of five entry kinds and adds descendants of the same five
 * kinds.
 */
package uk.co.ixvotro.spi;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.SimpleMoney;
import uk.co.ixvotro.util.StoryLineTree;

public interface ISaleBuilder {

    ISaleBuilder date(LocalDate newItem);

    ISaleBuilder purchasedBy(String newItem);

    /**
     * The total can be set as a BigDecimal amount here, with currency set separately.
     */
    ISaleBuilder totalCost(BigDecimal newItem);

    ISaleBuilder currency(String newItem);

    /**
     * This setter takes the amount and currency together as one SimpleMoney, matching the two
     * forms that ISale exposes.
     */
    ISaleBuilder totalPrice(SimpleMoney newItem);


    ISaleBuilder addComment(String... text);

    ISaleBuilder addComment(List<String> text);

    ISaleBuilder deleteComment(IComment... comments);

    ISaleBuilder deleteComment(List<IComment> comments);

    ISaleBuilder changeComment(IComment comment, String newText);

    ISaleBuilder changeComment(IComment comment, LocalDate newDate);

    ISaleBuilder changeComment(IComment comment, LocalDate newDate, String newText);


    boolean needSave();

    boolean canSave();

    ISale save() throws GNDBException;


    boolean canDelete() throws GNDBException;

    void delete() throws GNDBException;

    //ancestor and descendant methods
    boolean hasAncestor() throws GNDBException;
    StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException;
    /**
     * Each ancestor overload returns the builder and can be chained. The addDescendant overloads
     * below return a boolean instead.
     */
    ISaleBuilder ancestor(IPurchaseItem ancestor) throws GNDBException;
    ISaleBuilder ancestor(IGroundwork ancestor) throws GNDBException;
    ISaleBuilder ancestor(IAfflictionEvent ancestor) throws GNDBException;
    ISaleBuilder ancestor(IHusbandry ancestor) throws GNDBException;
    ISaleBuilder ancestor(ISaleItem ancestor) throws GNDBException;
    boolean hasDescendant() throws GNDBException;
    StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException;
    boolean addDescendant(IPurchaseItem descendant) throws GNDBException;
    boolean addDescendant(IGroundwork descendant) throws GNDBException;
    boolean addDescendant(IAfflictionEvent descendant) throws GNDBException;
    boolean addDescendant(IHusbandry descendant) throws GNDBException;
    boolean addDescendant(ISaleItem descendant) throws GNDBException;

}
