package uk.co.ixvotro.spi;

import java.util.List;

/**
 * Utility object for listing plant details.
 *
 */
public interface IPlantDetailsLister {

	/**
	 * Find the requested plant details entries
	 * @return the List of items matching the criteria within this lister
	 * @throws GNDBException if there was a datastore issue retrieving data
	 */
	List<IPlantDetails> fetch() throws GNDBException;

	/**
	 * Restricts the fetch to these exact entries. The list form lets a selection that was built
	 * earlier be passed in.
	 */
	IPlantDetailsLister plantDetails(IPlantDetails... plantDetails);
	IPlantDetailsLister plantDetails(List<IPlantDetails> plantDetailsList);
	
	/**
	 * Restricts the fetch to entries for any of these species.
	 */
	IPlantDetailsLister plantSpecies(IPlantSpecies... plantSpecies);
	IPlantDetailsLister plantSpecies(List<IPlantSpecies> plantSpeciesList);

	/**
	 * Restricts the fetch to entries for any of these varieties.
	 */
	IPlantDetailsLister plantVariety(IPlantVariety... plantVariety);
	IPlantDetailsLister plantVariety(List<IPlantVariety> plantVarietyList);

}
