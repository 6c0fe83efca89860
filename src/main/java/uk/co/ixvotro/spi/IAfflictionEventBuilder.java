/*
 * Fluent builder for an affliction event, holding a required-looking affliction plus plant,
 * location, date, quantity and severity setters, each returning the builder for chaining. save()
 * yields the IAfflictionEvent, and store-touching methods declare GNDBException. Its story-line
 * methods are not symmetric: ancestors accept purchase items but not sale items, and descendants
 * accept sale items but not purchase items.
 */
package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

public interface IAfflictionEventBuilder
{
	IAfflictionEventBuilder	affliction (IAffliction in);
	IAfflictionEventBuilder	plantSpecies (IPlantSpecies in);
	IAfflictionEventBuilder	plantVariety (IPlantVariety in);
	IAfflictionEventBuilder	location (ILocation in);
	IAfflictionEventBuilder	date (LocalDate in);
	IAfflictionEventBuilder	quantity (String in);
	/**
	 * Takes free text, matching the Optional<String> severity on the built entry.
	 */
	IAfflictionEventBuilder severity (String in);
	IAfflictionEventBuilder	addComment(String... in);
	IAfflictionEventBuilder	addComment(List<String> in);
	IAfflictionEventBuilder	deleteComment(IComment... in);
	IAfflictionEventBuilder	deleteComment(List<IComment> in);
	IAfflictionEventBuilder	changeComment(IComment comment, String newComment);
	IAfflictionEventBuilder	changeComment(IComment comment, LocalDate newDate);
	IAfflictionEventBuilder	changeComment(IComment comment, LocalDate newDate, String newComment);
	boolean					needSave();
	boolean					canSave();
	IAfflictionEvent		save() throws GNDBException;
	boolean					canDelete() throws GNDBException;
	void					delete() throws GNDBException;
	boolean					hasAncestor () throws GNDBException;
	StoryLineTree<? extends INotebookEntry> getAncestors () throws GNDBException;
	/**
	 * Four ancestor overloads cover purchase items, groundwork, affliction events and husbandry,
	 * with no sale item overload.
	 */
	IAfflictionEventBuilder ancestor (IPurchaseItem in) throws GNDBException;
	IAfflictionEventBuilder ancestor (IGroundwork in) throws GNDBException;
	IAfflictionEventBuilder ancestor (IAfflictionEvent in) throws GNDBException;
	IAfflictionEventBuilder ancestor (IHusbandry in) throws GNDBException;
	/**
	 * Returns nothing and declares GNDBException, so failure is signalled only by that exception.
	 */
	void					dropLeaf () throws GNDBException;
	boolean					hasDescendant () throws GNDBException;
	StoryLineTree<? extends INotebookEntry> getDescendants () throws GNDBException;
	/**
	 * Four descendant overloads cover groundwork, affliction events, husbandry and sale items,
	 * with no purchase item overload, and each returns a boolean.
	 */
	boolean					addDescendant (IGroundwork in) throws GNDBException;
	boolean					addDescendant (IAfflictionEvent in) throws GNDBException;
	boolean					addDescendant (IHusbandry in) throws GNDBException;
	boolean					addDescendant (ISaleItem in) throws GNDBException;
}
