package uk.co.ixvotro.spi;

import java.util.List;

/**
 * Utility object for listing plant notes.
 *
 */
public interface IPlantNoteLister {

	/**
	 * Find the requested plant note entries
	 * @return the List of items matching the criteria within this lister
	 * @throws GNDBException if there was a datastore issue retrieving data
	 */
	List<IPlantNote> fetch() throws GNDBException;

	/**
	 * Restricts the fetch to these exact notes.
	 */
	IPlantNoteLister plantNote(IPlantNote... plantNote);
	IPlantNoteLister plantNote(List<IPlantNote> plantNoteList);
	
	/**
	 * Restricts the fetch to notes for any of these species.
	 */
	IPlantNoteLister plantSpecies(IPlantSpecies... plantSpecies);
	IPlantNoteLister plantSpecies(List<IPlantSpecies> plantSpeciesList);

	/**
	 * Restricts the fetch to notes for any of these varieties.
	 */
	IPlantNoteLister plantVariety(IPlantVariety... plantVariety);
	IPlantNoteLister plantVariety(List<IPlantVariety> plantVarietyList);

}
