/*
 * Declares the builder contract for a single husbandry entry. The setters for class, plant
 * species, variety, affliction, location, date, quantity and comments each return a builder of
 * this type for chaining, and save returns the resulting husbandry entry. The ancestor, dropLeaf
 * and descendant methods manage the entry's place in storyline trees of notebook entries.
 */
package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * Builder for a single husbandry entry; a husbandry class, a plant species and a date are
 * expected before saving.
 */
public interface IHusbandryBuilder
{
	IHusbandryBuilder		husbandryClass (IHusbandryClass in);
	IHusbandryBuilder		plantSpecies (IPlantSpecies in);
	IHusbandryBuilder		plantVariety (IPlantVariety in);
	/**
	 * Affliction, variety and location are set by separate methods, so each can be given or left
	 * out on its own.
	 */
	IHusbandryBuilder		affliction (IAffliction in);
	IHusbandryBuilder		location (ILocation in);
	IHusbandryBuilder		date (LocalDate in);
	/**
	 * Quantity is taken as a String, so free text is accepted rather than a number.
	 */
	IHusbandryBuilder		quantity (String in);
	IHusbandryBuilder		addComment(String... in);
	IHusbandryBuilder		addComment(List<String> in);
	IHusbandryBuilder		deleteComment(IComment... in);
	IHusbandryBuilder		deleteComment(List<IComment> in);
	IHusbandryBuilder		changeComment(IComment comment, String newComment);
	IHusbandryBuilder		changeComment(IComment comment, LocalDate newDate);
	IHusbandryBuilder		changeComment(IComment comment, LocalDate newDate, String newComment);
	boolean					needSave();
	boolean					canSave();
	IHusbandry				save() throws GNDBException;
	/**
	 * Deletion may be refused while other entries still depend on this one.
	 */
	boolean					canDelete() throws GNDBException;
	void					delete() throws GNDBException;
	boolean					hasAncestor () throws GNDBException;
	StoryLineTree<? extends INotebookEntry> getAncestors () throws GNDBException;
	/**
	 * Four ancestor overloads are declared; none takes an ISaleItem.
	 */
	IHusbandryBuilder		ancestor (IPurchaseItem in) throws GNDBException;
	IHusbandryBuilder		ancestor (IGroundwork in) throws GNDBException;
	IHusbandryBuilder		ancestor (IAfflictionEvent in) throws GNDBException;
	IHusbandryBuilder		ancestor (IHusbandry in) throws GNDBException;
	void					dropLeaf () throws GNDBException;
	boolean					hasDescendant () throws GNDBException;
	StoryLineTree<? extends INotebookEntry> getDescendants () throws GNDBException;
	/**
	 * None of these overloads takes an IPurchaseItem, and each returns a boolean rather than the
	 * builder.
	 */
	boolean					addDescendant (IGroundwork in) throws GNDBException;
	boolean					addDescendant (IAfflictionEvent in) throws GNDBException;
	boolean					addDescendant (IHusbandry in) throws GNDBException;
	boolean					addDescendant (ISaleItem in) throws GNDBException;
}
