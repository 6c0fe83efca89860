package uk.co.ixvotro.spi;

import java.util.List;

/**
 * Utility object for listing plant varieties.
 *
 */
public interface IPlantVarietyLister {

	/**
	 * Find the requested plant variety entries
	 * @return the List of items matching the criteria within this lister
	 * @throws GNDBException if there was a datastore issue retrieving data
	 */
	List<IPlantVariety> fetch() throws GNDBException;

	/**
	 * Restricts the fetch to these exact varieties.
	 */
	IPlantVarietyLister plantVariety(IPlantVariety... plantVariety);
	IPlantVarietyLister plantVariety(List<IPlantVariety> plantVarietyList);
	
	/**
	 * Restricts the fetch to varieties of any of these species.
	 */
	IPlantVarietyLister plantSpecies(IPlantSpecies... plantSpecies);
	IPlantVarietyLister plantSpecies(List<IPlantSpecies> plantSpeciesList);

}
