/*
 * Dated text entry that exposes its own key and type together with the key and entry type of its
 * owner. It also carries timestamps, per-property listeners and flags for deletion or replacement
 * by another comment.
 */
package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Abstraction representing a dated comment attached to an owning notebook entry
 */
public interface IComment
{
	/**
	 * Integer rather than int, so the key can hold null.
	 */
	Integer			getKey();
	NotebookEntryType			getType();
	/**
	 * Together with getOwnerType, this identifies the owning entry by key and type, not by an
	 * object reference.
	 */
	Integer			getOwnerKey();
	NotebookEntryType			getOwnerType();
	LocalDate		getDate();
	String			getComment();
	LocalDateTime	getLastUpdated();
	LocalDateTime	getCreated();
	
	void addPropertyChangeListener(String property, PropertyChangeListener listener);
	void removePropertyChangeListener(String property, PropertyChangeListener listener);

	void flagDeleted();
	void flagReplaced(IComment replacement);
}
