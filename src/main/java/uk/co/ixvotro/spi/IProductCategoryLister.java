package uk.co.ixvotro.spi;

import java.util.List;

/**
 * Defines the interfaces that allow the building of lister objects {@link IProductCategory}.
 * 
 *
 */
public interface IProductCategoryLister {

	/**
	 * Runs the lookup with every selection set so far.
	 */
	public List<IProductCategory> fetch() throws GNDBException;
	
	/**
	 * Restricts the result to the given categories; both overloads fill the same selection.
	 */
	public IProductCategoryLister productCategory( IProductCategory... productCategory );
	public IProductCategoryLister productCategory( List<IProductCategory> productCategory );

	/**
	 * Restricts the result to categories with any of the given names.
	 */
	public IProductCategoryLister name( String... names );
}
