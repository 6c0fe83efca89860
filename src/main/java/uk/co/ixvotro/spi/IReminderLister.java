/*
 * Describes a query object for reminders, filtered by the same linked entries that an IReminder
 * exposes as optional fields (groundwork activity, husbandry class, plant species and variety,
 * husbandry, purchase item) plus date bounds; filters return an IReminderLister so calls can be
 * chained before fetch.
 */
package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

/**
 * Defines the interfaces that allow the building of lister objects {@link IReminder}.
 * 
 *
 */
public interface IReminderLister {
	
	public List<IReminder> fetch() throws GNDBException;
	
	public IReminderLister reminder( IReminder... reminder );
	public IReminderLister reminder( List<IReminder> reminder );

	public IReminderLister groundworkActivity( IGroundworkActivity... groundworkActivity );
	public IReminderLister groundworkActivity( List<IGroundworkActivity> groundworkActivity );

	public IReminderLister husbandryClass( IHusbandryClass... husbandryClass );
	public IReminderLister husbandryClass( List<IHusbandryClass> husbandryClass );
	
	public IReminderLister plantSpecies( IPlantSpecies... plantSpecies );
	public IReminderLister plantSpecies( List<IPlantSpecies> plantSpecies );

	public IReminderLister plantVariety( IPlantVariety... plantVariety );
	public IReminderLister plantVariety( List<IPlantVariety> plantVariety );
	
	public IReminderLister husbandry( IHusbandry... husbandry );
	public IReminderLister husbandry( List<IHusbandry> husbandry );
	
	public IReminderLister purchaseItem( IPurchaseItem... purchaseItem );
	public IReminderLister purchaseItem( List<IPurchaseItem> purchaseItem );
	
	/**
	 * Show-from and repeat-until each take separate from and to bounds, matching the showFrom and
	 * repeatUntil dates on IReminder, where repeatUntil is optional.
	 */
	public IReminderLister fromShowFrom( LocalDate showFrom );
	public IReminderLister toShowFrom( LocalDate showFrom );
	
	public IReminderLister fromRepeatUntil( LocalDate repeatUntil );
	public IReminderLister toRepeatUntil( LocalDate repeatUntil );
	
}
