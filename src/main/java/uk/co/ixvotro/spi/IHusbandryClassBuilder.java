package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * Fluent builder for husbandry classes; a name is expected before saving.
 */
public interface IHusbandryClassBuilder
{
	/**
	 * Call this before name, which rejects duplicates.
	 */
	boolean						isNameDuplicate (String in) throws GNDBException;
	/**
	 * IllegalArgumentException is declared here. Calling isNameDuplicate first lets a caller
	 * report a repeated name instead of catching it.
	 */
	IHusbandryClassBuilder		name (String in) throws IllegalArgumentException, GNDBException;
	IHusbandryClassBuilder		description (String in);
	/**
	 * Sets the value that isTerminal returns on the saved class.
	 */
	IHusbandryClassBuilder		terminal (boolean in);
	IHusbandryClassBuilder		addComment(String... in);
	IHusbandryClassBuilder		addComment(List<String> in);
	IHusbandryClassBuilder		deleteComment(IComment... in);
	IHusbandryClassBuilder		deleteComment(List<IComment> in);
	IHusbandryClassBuilder		changeComment(IComment comment, String newComment);
	IHusbandryClassBuilder		changeComment(IComment comment, LocalDate newDate);
	IHusbandryClassBuilder		changeComment(IComment comment, LocalDate newDate, String newComment);
	/**
	 * needSave reports pending edits; canSave reports whether those edits form a valid record.
	 */
	boolean						needSave();
	boolean						canSave();
	/**
	 * Check canSave first. needSave being true does not mean the edits are valid.
	 */
	IHusbandryClass				save() throws GNDBException;
	/**
	 * Deletion is refused while husbandry entries, reminders, to-do items or review references
	 * still use this class.
	 */
	boolean						canDelete() throws GNDBException;
	/**
	 * Check canDelete or queryDeleteBan first, because delete returns nothing that could report a
	 * refusal.
	 */
	void						delete() throws GNDBException;

	/**
	 * The reasons why a husbandry class cannot be deleted: each flag is true where entries of
	 * that kind still refer to the class.
	 */
	public record FailReasons(
			boolean husbandry,
			boolean reminder,
			boolean todo,
			boolean reviewReference
	) {
		/**
		 * Returns false if at least one of the reasons is true.
		 */
		public boolean canDelete() {
			// For example, FailReasons(false, false, true, false) gives false because the to-do
			// flag alone is enough to block deletion. Only all four being false allows it.
			return !(husbandry || reminder || todo || reviewReference);
		}
	}

	/**
	 * Returns each blocking reason separately, so a caller can show why a delete is refused
	 * instead of only whether it is.
	 */
	FailReasons					queryDeleteBan() throws GNDBException;

	/**
	 * The story-line methods mirror those on the other builders and link entries as ancestors or
	 * descendants.
	 */
	boolean						hasAncestor () throws GNDBException;
	StoryLineTree<? extends INotebookEntry> getAncestors () throws GNDBException;
	/**
	 * Unlike the groundwork and husbandry builders, this one accepts all five entry kinds both as
	 * ancestors and as descendants.
	 */
	IHusbandryClassBuilder		ancestor (IPurchaseItem in) throws GNDBException;
	IHusbandryClassBuilder		ancestor (IGroundwork in) throws GNDBException;
	IHusbandryClassBuilder		ancestor (IAfflictionEvent in) throws GNDBException;
	IHusbandryClassBuilder		ancestor (IHusbandry in) throws GNDBException;
	IHusbandryClassBuilder		ancestor (ISaleItem in) throws GNDBException;
	boolean						hasDescendant () throws GNDBException;
	StoryLineTree<? extends INotebookEntry> getDescendants () throws GNDBException;
	/**
	 * A false return means the link was not made.
	 */
	boolean						addDescendant (IPurchaseItem in) throws GNDBException;
	boolean						addDescendant (IGroundwork in) throws GNDBException;
	boolean						addDescendant (IAfflictionEvent in) throws GNDBException;
	boolean						addDescendant (IHusbandry in) throws GNDBException;
	boolean						addDescendant (ISaleItem in) throws GNDBException;
}
