package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * A place in the garden where things are grown or happen, such as a bed, a greenhouse or a
 * border. A Location MAY be part of a larger (parent) Location.
 */
public interface ILocation extends INotebookEntry
{
	/**
	 * The parent location, if this location is part of another one.
	 */
	Optional<ILocation>			getParentLocation ();
	boolean						hasParent ();
	/**
	 * The name identifies the location; the builder rejects duplicate names.
	 */
	String						getName ();
	/**
	 * Empty when no description was entered.
	 */
	Optional<String>			getDescription ();
	/**
	 * True for a location under cover, such as a greenhouse or a cold frame.
	 */
	boolean						isUnderCover ();
	/**
	 * Free text describing the shape of the location.
	 */
	Optional<String>			getGeometry ();
	LocalDateTime				getLastUpdated ();
	LocalDateTime				getCreated ();
	/**
	 * These listers are scoped to this location and do not read anything until fetch is called.
	 */
	IAfflictionEventLister		getAfflictionEvent ();
	IGroundworkLister			getGroundwork ();
	IHusbandryLister			getHusbandry ();

	/**
	 * Listeners register for one property name, and the same name has to be given to remove them.
	 */
	void addPropertyChangeListener (String property, PropertyChangeListener listener);
	void removePropertyChangeListener (String property, PropertyChangeListener listener);

	/**
	 * Notifies listeners that the location has been removed or replaced.
	 */
	void flagDeleted ();
	/**
	 * Listeners are told which location now stands in place of this one.
	 */
	void flagReplaced (ILocation replacement);

	/**
	 * Children of each kind (sub-locations and the entries made at this location) report their
	 * additions and removals here, so that listeners can refresh.
	 */
	void flagChildDeleted (ILocation child);
	/**
	 * Each child type has its own add/delete pair, so callers pass the concrete child and do not
	 * cast.
	 */
	void flagChildAdded (ILocation child);
	void flagChildDeleted (IAfflictionEvent child);
	void flagChildAdded (IAfflictionEvent child);
	void flagChildDeleted (IGroundwork child);
	void flagChildAdded (IGroundwork child);
	void flagChildDeleted (IHusbandry child);
	void flagChildAdded (IHusbandry child);
	void flagChildDeleted (IReview child);
	void flagChildAdded (IReview child);
	void flagChildDeleted (ICroppingPlan child);
	void flagChildAdded (ICroppingPlan child);
	void flagChildDeleted (IWildlife child);
	void flagChildAdded (IWildlife child);
}
