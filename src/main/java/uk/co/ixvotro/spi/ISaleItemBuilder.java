/*
 * Fluent builder for sale items. Setters and comment edits return the builder for chaining.
 * needSave and canSave come before save, which returns the stored ISaleItem, and canDelete sits
 * beside delete. Its story-line group is narrower than those of the other builders.
 */
package uk.co.ixvotro.spi;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.SimpleMoney;
import uk.co.ixvotro.util.StoryLineTree;

public interface ISaleItemBuilder {

    //every sale item belongs to a sale
    ISaleItemBuilder sale(ISale newItem);

    /**
     * The species setter pairs with getPlantSpecies, which ISaleItem returns as non-Optional,
     * while the variety is Optional.
     */
    ISaleItemBuilder plantSpecies(IPlantSpecies newItem);

    ISaleItemBuilder plantVariety(IPlantVariety newItem);

    ISaleItemBuilder quantity(BigDecimal newItem);

    ISaleItemBuilder unit(String newItem);

    ISaleItemBuilder itemCost(BigDecimal newItem);

    ISaleItemBuilder currency(String newItem);

    /**
     * The price can be set as one SimpleMoney, or as itemCost plus currency above.
     */
    ISaleItemBuilder itemPrice(SimpleMoney newItem);


    ISaleItemBuilder addComment(String... text);

    ISaleItemBuilder addComment(List<String> text);

    ISaleItemBuilder deleteComment(IComment... comments);

    ISaleItemBuilder deleteComment(List<IComment> comments);

    ISaleItemBuilder changeComment(IComment comment, String newText);

    ISaleItemBuilder changeComment(IComment comment, LocalDate newDate);

    ISaleItemBuilder changeComment(IComment comment, LocalDate newDate, String newText);


    boolean needSave();

    boolean canSave();

    ISaleItem save() throws GNDBException;


    boolean canDelete() throws GNDBException;

    void delete() throws GNDBException;

    //ancestor and descendant methods
    boolean hasAncestor() throws GNDBException;
    StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException;
    /**
     * Only three ancestor kinds are accepted here, where the other builders accept five; purchase
     * items and sale items are absent.
     */
    ISaleItemBuilder ancestor(IGroundwork ancestor) throws GNDBException;
    ISaleItemBuilder ancestor(IAfflictionEvent ancestor) throws GNDBException;
    ISaleItemBuilder ancestor(IHusbandry ancestor) throws GNDBException;
    void dropLeaf() throws GNDBException;
    /**
     * No addDescendant methods are declared, so descendants can be read through this builder but
     * not added.
     */
    boolean hasDescendant() throws GNDBException;
    StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException;

}
