package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

/**
 * Fluent builder for locations; a name is expected before saving.
 */
public interface ILocationBuilder
{
	/**
	 * Places this location inside another one; null makes it a top-level location.
	 */
	ILocationBuilder		parentLocation (ILocation in);
	/**
	 * Call this before name, which rejects duplicates.
	 */
	boolean					isNameDuplicate (String in) throws GNDBException;
	/**
	 * A taken name is refused with IllegalArgumentException, so check isNameDuplicate first.
	 */
	ILocationBuilder		name (String in) throws IllegalArgumentException, GNDBException;
	ILocationBuilder		description (String in);
	ILocationBuilder		underCover (boolean in);
	ILocationBuilder		geometry (String in);
	ILocationBuilder		addComment(String... in);
	ILocationBuilder		addComment(List<String> in);
	ILocationBuilder		deleteComment(IComment... in);
	ILocationBuilder		deleteComment(List<IComment> in);
	ILocationBuilder		changeComment(IComment comment, String newComment);
	ILocationBuilder		changeComment(IComment comment, LocalDate newDate);
	ILocationBuilder		changeComment(IComment comment, LocalDate newDate, String newComment);
	/**
	 * needSave reports pending edits; canSave reports whether those edits form a valid record.
	 */
	boolean					needSave();
	boolean					canSave();
	/**
	 * Returns the stored location; check canSave first.
	 */
	ILocation				save() throws GNDBException;
	/**
	 * Deletion may be refused while entries or sub-locations still refer to this location.
	 */
	boolean					canDelete() throws GNDBException;
	/**
	 * Check canDelete first; a location that has a child is one that may be refused.
	 */
	void					delete() throws GNDBException;
	/**
	 * True when another location has this one as its parent.
	 */
	boolean					hasChild() throws GNDBException;
}
