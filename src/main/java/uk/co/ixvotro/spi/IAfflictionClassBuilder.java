/*
 * Fluent builder for creating or editing an affliction class, with the same shape as the
 * affliction builder except that it has no class setter. Setters return the builder, save() yields
 * the IAfflictionClass, and every method that may touch the store declares GNDBException. Its
 * story-line methods link it to purchase items, groundwork, affliction events, husbandry and sale
 * items as ancestors or descendants.
 */
package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

public interface IAfflictionClassBuilder
{
	boolean						isNameDuplicate (String in) throws GNDBException;
	/**
	 * May fail with IllegalArgumentException as well as the checked GNDBException.
	 */
	IAfflictionClassBuilder		name (String in) throws IllegalArgumentException, GNDBException;
	IAfflictionClassBuilder		description (String in);
	IAfflictionClassBuilder		addComment(String... in);
	IAfflictionClassBuilder		addComment(List<String> in);
	IAfflictionClassBuilder		deleteComment(IComment... in);
	IAfflictionClassBuilder		deleteComment(List<IComment> in);
	IAfflictionClassBuilder		changeComment(IComment comment, String newComment);
	IAfflictionClassBuilder		changeComment(IComment comment, LocalDate newDate);
	IAfflictionClassBuilder		changeComment(IComment comment, LocalDate newDate, String newComment);
	boolean						needSave();
	/**
	 * Returns a plain boolean and declares no exception, unlike canDelete below.
	 */
	boolean						canSave();
	IAfflictionClass			save() throws GNDBException;
	boolean						canDelete() throws GNDBException;
	void						delete() throws GNDBException;
	boolean						hasAncestor () throws GNDBException;
	StoryLineTree<? extends INotebookEntry> getAncestors () throws GNDBException;
	/**
	 * Each ancestor overload returns the builder for chaining, while each addDescendant overload
	 * below returns a boolean instead.
	 */
	IAfflictionClassBuilder		ancestor (IPurchaseItem in) throws GNDBException;
	IAfflictionClassBuilder		ancestor (IGroundwork in) throws GNDBException;
	IAfflictionClassBuilder		ancestor (IAfflictionEvent in) throws GNDBException;
	IAfflictionClassBuilder		ancestor (IHusbandry in) throws GNDBException;
	IAfflictionClassBuilder		ancestor (ISaleItem in) throws GNDBException;
	boolean						hasDescendant () throws GNDBException;
	/**
	 * The wildcard tree can hold any INotebookEntry subtype.
	 */
	StoryLineTree<? extends INotebookEntry> getDescendants () throws GNDBException;
	boolean						addDescendant (IPurchaseItem in) throws GNDBException;
	boolean						addDescendant (IGroundwork in) throws GNDBException;
	boolean						addDescendant (IAfflictionEvent in) throws GNDBException;
	boolean						addDescendant (IHusbandry in) throws GNDBException;
	boolean						addDescendant (ISaleItem in) throws GNDBException;
}
