/*
 * Planned use of a location by a crop rotation group for a given year, with timestamps, listeners
 * and deletion and replacement flags. Child flags take cropping actual instances, matching the
 * lister this interface returns.
 */
package uk.co.ixvotro.spi;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.time.Year;

public interface ICroppingPlan extends INotebookEntry
{
	ICropRotationGroup				getCropRotationGroup ();
	ILocation						getLocation ();
	/**
	 * Uses java.time.Year, so a plan holds a whole year and no finer date.
	 */
	Year							getYearOfPlan ();
	LocalDateTime					getLastUpdated ();
	LocalDateTime					getCreated ();
	/**
	 * A lister for the ICroppingActuals recorded against this plan.
	 */
	ICroppingActualLister			getCroppingActual ();
	
	void addPropertyChangeListener (String property, PropertyChangeListener listener);

	void removePropertyChangeListener (String property, PropertyChangeListener listener);

	void flagDeleted ();

	void flagReplaced (ICroppingPlan replacement);
	
	/**
	 * Both child flags take the same type as the lister above returns.
	 */
	void flagChildDeleted (ICroppingActual child);
	void flagChildAdded (ICroppingActual child);
}
