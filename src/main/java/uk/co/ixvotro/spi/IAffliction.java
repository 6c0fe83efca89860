/*
 * Read-only view of an affliction entry: its name, an optional class and description, timestamps,
 * and listers for its related affliction events and husbandry records. Listeners are registered
 * against a named property. The flag methods take the entry itself or a replacement or child
 * instance, with separate overloads for event and husbandry children.
 */
package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Abstraction of a diagnosed affliction.
 * An Affliction is a named issue, which may be grouped within an AfflictionClass.
 */
public interface IAffliction extends INotebookEntry
{
	/**
	 * Optional because an affliction may exist without any class.
	 */
	Optional<IAfflictionClass>			getAfflictionClass ();
	String								getName ();
	Optional<String>					getDescription ();
	LocalDateTime						getLastUpdated ();
	LocalDateTime						getCreated ();
	IAfflictionEventLister				getAfflictionEvent ();
	IHusbandryLister					getHusbandry ();

	void addPropertyChangeListener(String property, PropertyChangeListener listener);
	void removePropertyChangeListener(String property, PropertyChangeListener listener);

	void flagDeleted();
	void flagReplaced(IAffliction replacement);

	/**
	 * Overloaded on child type, so the static type of the argument picks the event or husbandry
	 * variant.
	 */
	void flagChildDeleted(IAfflictionEvent child);
	void flagChildAdded(IAfflictionEvent child);
	void flagChildDeleted(IHusbandry child);
	void flagChildAdded(IHusbandry child);
}
