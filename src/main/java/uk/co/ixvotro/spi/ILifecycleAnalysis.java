package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.Optional;

/**
 * One row of a lifecycle analysis: an entry (husbandry, groundwork or affliction event) for a
 * plant, with the story-line ancestor it descends from.
 * <P>
 * The accessors are named as record components, so a record can implement this directly.
 */
public interface ILifecycleAnalysis
{
	LocalDate							date ();
	/**
	 * The type of the ancestor entry; only the matching ancestor accessor returns a value.
	 */
	NotebookEntryType					ancestorType ();
	/**
	 * Check ancestorType before choosing which of these three to read.
	 */
	Optional<IHusbandry>				ancestorHusbandry ();
	Optional<IGroundwork>				ancestorGroundwork ();
	Optional<IAfflictionEvent>			ancestorAfflictionEvent ();
	/**
	 * The type of the entry this row describes; only the matching accessor returns a value.
	 */
	NotebookEntryType					childType ();
	/**
	 * Check childType before choosing which of these three to read.
	 */
	Optional<IHusbandry>				husbandry ();
	Optional<IAfflictionEvent>			afflictionEvent ();
	Optional<IGroundwork>				groundwork ();
	/**
	 * The keys of the entry this row describes; 0 where the entry is of another type.
	 */
	int									husbandryId ();
	int									afflictionEventId ();
	int									groundworkId ();
	/**
	 * Always present, unlike the variety and location, which may be absent.
	 */
	IPlantSpecies						plantSpecies ();
	Optional<IPlantVariety>				plantVariety ();
	Optional<ILocation>					location ();
	/**
	 * True when the entry was made at the location the analysis was asked for.
	 */
	boolean								targetLocation ();
}
