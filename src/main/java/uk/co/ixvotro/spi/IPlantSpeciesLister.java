package uk.co.ixvotro.spi;

import java.util.List;

/**
 * Utility object for listing plant species.
 *
 */
public interface IPlantSpeciesLister {
	
	/**
	 * Find the requested plant entries
	 * @return the List of items matching the criteria within this lister
	 * @throws GNDBException if there was a datastore issue retrieving data
	 */
	public List<IPlantSpecies> fetch() throws GNDBException;
	
	/**
	 * Restricts the fetch to these exact species.
	 */
	public IPlantSpeciesLister plantSpecies(IPlantSpecies... plantSpeciesList);
	public IPlantSpeciesLister plantSpecies(List<IPlantSpecies> plantSpeciesList);

	/**
	 * Restricts the fetch to species in any of these rotation groups.
	 */
	IPlantSpeciesLister cropRotationGroup(ICropRotationGroup... cropRotationGroup);
	IPlantSpeciesLister cropRotationGroup(List<ICropRotationGroup> cropRotationGroupList);

    /**
     * Matches on common names. Several names may be given.
     */
    public IPlantSpeciesLister commonName(String... commonName);
	
}
