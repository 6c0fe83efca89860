/*
 * Declares the builder contract for a groundwork activity. The name, description and comment
 * methods each return a builder of this type, so calls can be chained before save returns the
 * resulting activity. The ancestor and descendant methods link the activity into storyline trees
 * of notebook entries. The comment, description, needSave and canSave methods declare no checked
 * exception, while the others declare GNDBException.
 */
package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * Fluent builder for groundwork activities; a name is expected before saving.
 */
public interface IGroundworkActivityBuilder
{
	/**
	 * Returns only a boolean and is declared apart from name, so a candidate name can be tested
	 * without setting it.
	 */
	boolean						isNameDuplicate (String in) throws GNDBException;
	/**
	 * Declares IllegalArgumentException as well as GNDBException, so a rejected name can surface
	 * here rather than at save.
	 */
	IGroundworkActivityBuilder	name (String in) throws IllegalArgumentException, GNDBException;
	IGroundworkActivityBuilder	description (String in);
	IGroundworkActivityBuilder	addComment(String... in);
	IGroundworkActivityBuilder	addComment(List<String> in);
	IGroundworkActivityBuilder	deleteComment(IComment... in);
	IGroundworkActivityBuilder	deleteComment(List<IComment> in);
	/**
	 * The three changeComment overloads replace the text, the date or both on an existing
	 * IComment.
	 */
	IGroundworkActivityBuilder	changeComment(IComment comment, String newComment);
	IGroundworkActivityBuilder	changeComment(IComment comment, LocalDate newDate);
	IGroundworkActivityBuilder	changeComment(IComment comment, LocalDate newDate, String newComment);
	boolean						needSave();
	boolean						canSave();
	IGroundworkActivity			save() throws GNDBException;
	/**
	 * Deletion may be refused while groundwork entries, reminders or to-do items still use this
	 * activity.
	 */
	boolean						canDelete() throws GNDBException;
	void						delete() throws GNDBException;
	boolean						hasAncestor () throws GNDBException;
	StoryLineTree<? extends INotebookEntry> getAncestors () throws GNDBException;
	/**
	 * Five ancestor overloads are declared, one per entry type, and each returns the builder.
	 */
	IGroundworkActivityBuilder	ancestor (IPurchaseItem in) throws GNDBException;
	IGroundworkActivityBuilder	ancestor (IGroundwork in) throws GNDBException;
	IGroundworkActivityBuilder	ancestor (IAfflictionEvent in) throws GNDBException;
	IGroundworkActivityBuilder	ancestor (IHusbandry in) throws GNDBException;
	IGroundworkActivityBuilder	ancestor (ISaleItem in) throws GNDBException;
	boolean						hasDescendant () throws GNDBException;
	StoryLineTree<? extends INotebookEntry> getDescendants () throws GNDBException;
	/**
	 * Returns a boolean rather than the builder, so these calls end a chain instead of continuing
	 * it.
	 */
	boolean						addDescendant (IPurchaseItem in) throws GNDBException;
	boolean						addDescendant (IGroundwork in) throws GNDBException;
	boolean						addDescendant (IAfflictionEvent in) throws GNDBException;
	boolean						addDescendant (IHusbandry in) throws GNDBException;
	boolean						addDescendant (ISaleItem in) throws GNDBException;
}
