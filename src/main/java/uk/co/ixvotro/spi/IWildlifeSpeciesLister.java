package uk.co.ixvotro.spi;

import java.util.List;

/**
 * A class that can list wildlife species objects in the database after filtering by lots of criteria.
 */
public interface IWildlifeSpeciesLister {

	/**
	 * @return the list of wildlife species
	 * @throws GNDBException if the extraction throws a general error.
	 */
	public List<IWildlifeSpecies> fetch() throws GNDBException;

	/**
	 * @param wildlifeSpecies a wildlife species to find
	 * @return this builder.
	 */
	public IWildlifeSpeciesLister wildlifeSpecies(IWildlifeSpecies... wildlifeSpecies);
	
	/**
	 * @param wildlifeSpecies a list of wildlife species to find
	 * @return this builder.
	 */
	public IWildlifeSpeciesLister wildlifeSpecies(List<IWildlifeSpecies> wildlifeSpecies);

	/**
	 * If a wildlife species with this name is in the database then the {@link #fetch} method will return it, otherwise not.
	 * @param names a wildlife species name.
	 * @return this builder.
	 */
	public IWildlifeSpeciesLister name(String... names);

}
