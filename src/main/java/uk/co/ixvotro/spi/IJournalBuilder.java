/*
 * Holds pending edits to one journal entry through chained setters: date, title, description and
 * comment changes. needSave and canSave report whether a save is due and allowed before save is
 * called. Save and deletion can fail with GNDBException.
 */
package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

/**
 * Builder for a single journal entry; a date and a title are expected before saving.
 */
public interface IJournalBuilder
{
	IJournalBuilder			date (LocalDate in);
	IJournalBuilder			title (String in);
	IJournalBuilder			description (String in);
	IJournalBuilder			addComment(String... in);
	IJournalBuilder			addComment(List<String> in);
	IJournalBuilder			deleteComment(IComment... in);
	IJournalBuilder			deleteComment(List<IComment> in);
	/**
	 * changeComment edits a stored comment's text, its date, or both in one call.
	 */
	IJournalBuilder			changeComment(IComment comment, String newComment);
	IJournalBuilder			changeComment(IComment comment, LocalDate newDate);
	IJournalBuilder			changeComment(IComment comment, LocalDate newDate, String newComment);
	boolean					needSave();
	boolean					canSave();
	IJournal				save() throws GNDBException;
	/**
	 * canDelete declares GNDBException just as delete does, so the check itself can fail.
	 */
	boolean					canDelete() throws GNDBException;
	void					delete() throws GNDBException;
}
