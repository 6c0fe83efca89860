/*
 * Declares the builder contract for a single groundwork entry. The setters for activity, plant
 * species, variety, location, date, quantity and comments each return a builder of this type for
 * chaining, and save returns the resulting groundwork. The ancestor, dropLeaf and descendant
 * methods manage the entry's place in storyline trees of notebook entries.
 */
package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * Builder for a single groundwork entry; an activity and a date are expected before saving.
 */
public interface IGroundworkBuilder
{
	/**
	 * The setters here take plain references and declare no checked exceptions, unlike the name
	 * setter on the activity builder.
	 */
	IGroundworkBuilder		groundworkActivity (IGroundworkActivity in);
	IGroundworkBuilder		plantSpecies (IPlantSpecies in);
	IGroundworkBuilder		plantVariety (IPlantVariety in);
	IGroundworkBuilder		location (ILocation in);
	IGroundworkBuilder		date (LocalDate in);
	/**
	 * Quantity is taken as a String, so free text is accepted rather than a number.
	 */
	IGroundworkBuilder		quantity (String in);
	IGroundworkBuilder		addComment(String... in);
	IGroundworkBuilder		addComment(List<String> in);
	IGroundworkBuilder		deleteComment(IComment... in);
	IGroundworkBuilder		deleteComment(List<IComment> in);
	IGroundworkBuilder		changeComment(IComment comment, String newComment);
	IGroundworkBuilder		changeComment(IComment comment, LocalDate newDate);
	IGroundworkBuilder		changeComment(IComment comment, LocalDate newDate, String newComment);
	boolean					needSave();
	boolean					canSave();
	IGroundwork				save() throws GNDBException;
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
	IGroundworkBuilder		ancestor (IPurchaseItem in) throws GNDBException;
	IGroundworkBuilder		ancestor (IGroundwork in) throws GNDBException;
	IGroundworkBuilder		ancestor (IAfflictionEvent in) throws GNDBException;
	IGroundworkBuilder		ancestor (IHusbandry in) throws GNDBException;
	void					dropLeaf () throws GNDBException;
	boolean					hasDescendant () throws GNDBException;
	StoryLineTree<? extends INotebookEntry> getDescendants () throws GNDBException;
	/**
	 * None of these overloads takes an IPurchaseItem, although ancestor accepts one.
	 */
	boolean					addDescendant (IGroundwork in) throws GNDBException;
	boolean					addDescendant (IAfflictionEvent in) throws GNDBException;
	boolean					addDescendant (IHusbandry in) throws GNDBException;
	boolean					addDescendant (ISaleItem in) throws GNDBException;
}
