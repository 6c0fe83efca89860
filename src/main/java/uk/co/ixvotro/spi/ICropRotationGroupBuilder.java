/*
 * Fluent builder for a crop rotation group, with name, description and comment setters that chain
 * and a save() that yields the ICropRotationGroup. Unlike the affliction builders, it offers only
 * story-line queries and no ancestor or addDescendant setters. Store-touching methods declare
 * GNDBException.
 */
package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

public interface ICropRotationGroupBuilder
{
	boolean							isNameDuplicate (String in) throws GNDBException;
	/**
	 * Can fail with IllegalArgumentException as well as GNDBException.
	 */
	ICropRotationGroupBuilder		name (String in) throws IllegalArgumentException, GNDBException;
	ICropRotationGroupBuilder		description (String in);
	ICropRotationGroupBuilder		addComment(String... in);
	ICropRotationGroupBuilder		addComment(List<String> in);
	ICropRotationGroupBuilder		deleteComment(IComment... in);
	ICropRotationGroupBuilder		deleteComment(List<IComment> in);
	ICropRotationGroupBuilder		changeComment(IComment comment, String newComment);
	ICropRotationGroupBuilder		changeComment(IComment comment, LocalDate newDate);
	ICropRotationGroupBuilder		changeComment(IComment comment, LocalDate newDate, String newComment);
	boolean							needSave();
	boolean							canSave();
	ICropRotationGroup				save() throws GNDBException;
	boolean							canDelete() throws GNDBException;
	void							delete() throws GNDBException;
	/**
	 * Only reports and reads existing links; this builder has no method to add them.
	 */
	boolean							hasAncestor () throws GNDBException;
	StoryLineTree<? extends INotebookEntry> getAncestors () throws GNDBException;
	boolean							hasDescendant () throws GNDBException;
	StoryLineTree<? extends INotebookEntry> getDescendants () throws GNDBException;
}
