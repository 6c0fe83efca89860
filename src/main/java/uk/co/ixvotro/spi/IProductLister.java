/*
 * Describes a query object for products. Each filter method takes products, species, brands,
 * varieties, categories or names and returns an IProductLister, so filters can be chained, and
 * fetch is the one method that yields a List of IProduct, declaring GNDBException.
 */
package uk.co.ixvotro.spi;

import java.util.List;

/**
 * Defines the interfaces that allow the building of lister objects {@link IProduct}.
 * 
 *
 */
public interface IProductLister {
	
	public List<IProduct> fetch() throws GNDBException;
	
	public IProductLister product( IProduct... product );
	public IProductLister product( List<IProduct> product );

	public IProductLister plantSpecies( IPlantSpecies... plantSpecies );
	public IProductLister plantSpecies( List<IPlantSpecies> plantSpecies );

	public IProductLister productBrand( IProductBrand... productBrand );
	public IProductLister productBrand( List<IProductBrand> productBrand );
	
	public IProductLister plantVariety( IPlantVariety... plantVariety );
	public IProductLister plantVariety( List<IPlantVariety> plantVariety );
	
	public IProductLister productCategory( IProductCategory... productCategory );
	public IProductLister productCategory( List<IProductCategory> productCategory );
	
	/**
	 * Of the two name overloads, one takes a name alone; this one also takes both name details, in
	 * the same three parts that an IProductBuilder sets through name, nameDetail_1 and
	 * nameDetail_2.
	 */
	public IProductLister name( String name, String nameDetail_1, String NameDetail_2 );

	public IProductLister name( String name );
	
	public IProductLister productBrandRequireNull( boolean nullAllowed );
	
	public IProductLister plantSpeciesRequireNull( boolean nullAllowed );
	
	public IProductLister plantVarietyRequireNull( boolean nullAllowed );
}
