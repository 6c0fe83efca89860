/*
 * Fluent builder for creating or editing an affliction: most setters return the builder so calls
 * chain, and save() produces the resulting IAffliction. Name setting, duplicate checks, save,
 * delete and every story-line method declare the checked GNDBException. Story-line links run both
 * ways, through ancestor setters and addDescendant calls, and the resulting links are read back as
 * StoryLineTree results. Comment edits come in varargs and List overloads and change date, text or
 * both.
 */
package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

public interface IAfflictionBuilder
{
	IAfflictionBuilder		afflictionClass (IAfflictionClass in);
	boolean					isNameDuplicate (String in) throws GNDBException;
	/**
	 * Declares IllegalArgumentException as well as GNDBException, so an unacceptable name can fail
	 * without any store access error.
	 */
	IAfflictionBuilder		name (String in) throws IllegalArgumentException, GNDBException;
	IAfflictionBuilder		description (String in);
	IAfflictionBuilder		addComment (String... in);
	IAfflictionBuilder		addComment (List<String> in);
	IAfflictionBuilder		deleteComment (IComment... in);
	IAfflictionBuilder		deleteComment (List<IComment> in);
	IAfflictionBuilder		changeComment (IComment comment, String newComment);
	IAfflictionBuilder		changeComment (IComment comment, LocalDate newDate);
	/**
	 * Combines the two overloads above into one call that sets both the date and the text.
	 */
	IAfflictionBuilder		changeComment (IComment comment, LocalDate newDate, String newComment);
	boolean					needSave();
	boolean					canSave();
	IAffliction				save() throws GNDBException;
	boolean					canDelete() throws GNDBException;
	void					delete() throws GNDBException;
	boolean					hasAncestor () throws GNDBException;
	/**
	 * The wildcard element type lets the tree mix any INotebookEntry subtypes.
	 */
	StoryLineTree<? extends INotebookEntry> getAncestors () throws GNDBException;
	IAfflictionBuilder		ancestor (IPurchaseItem in) throws GNDBException;
	IAfflictionBuilder		ancestor (IGroundwork in) throws GNDBException;
	IAfflictionBuilder		ancestor (IAfflictionEvent in) throws GNDBException;
	IAfflictionBuilder		ancestor (IHusbandry in) throws GNDBException;
	IAfflictionBuilder		ancestor (ISaleItem in) throws GNDBException;

	boolean					hasDescendant () throws GNDBException;
	StoryLineTree<? extends INotebookEntry> getDescendants () throws GNDBException;
	/**
	 * Returns a boolean rather than the builder, so unlike ancestor these calls cannot be chained.
	 */
	boolean					addDescendant (IPurchaseItem in) throws GNDBException;
	boolean					addDescendant (IGroundwork in) throws GNDBException;
	boolean					addDescendant (IAfflictionEvent in) throws GNDBException;
	boolean					addDescendant (IHusbandry in) throws GNDBException;
	boolean					addDescendant (ISaleItem in) throws GNDBException;
}
