package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

import uk.co.ixvotro.util.StoryLineTree;

/**
 * Defines the interfaces that allow the building of products. 
 * 
 *
 */
public interface IProductBuilder {

	/**
	 * Setters return this builder so calls can be chained; nothing is written until save() is
	 * called.
	 */
	public IProductBuilder productCategory(IProductCategory productCategory);
	public IProductBuilder plantSpecies(IPlantSpecies plantSpecies);
	public IProductBuilder plantVariety(IPlantVariety plantVariety);
	public IProductBuilder productBrand(IProductBrand productBrand);
	public IProductBuilder name(String name);
	public IProductBuilder nameDetail_1(String nameDetail_1);
	public IProductBuilder nameDetail_2(String nameDetail_2);
	public IProductBuilder description(String description);
	/**
	 * Each string becomes a separate new comment on the product.
	 */
	public IProductBuilder addComment(String... comment);
	public IProductBuilder addComment(List<String> comment);
	/**
	 * Only comments already attached to the product being built are meaningful here.
	 */
	public IProductBuilder deleteComment(IComment... comment);
	public IProductBuilder deleteComment(List<IComment> comment);
	/**
	 * Changes only the text of an existing comment, keeping its date.
	 */
	public IProductBuilder changeComment(IComment comment, String newComment);
	/**
	 * Changes only the date of an existing comment, keeping its text.
	 */
	public IProductBuilder changeComment(IComment comment, LocalDate newDate);
	public IProductBuilder changeComment(IComment comment, LocalDate newDate, String newComment);
	
	/**
	 * True when any value has been set or changed since the builder was created.
	 */
	public boolean needSave();
	
	/**
	 * True when the required values are present so that save() can proceed.
	 */
	public boolean canSave();
	
	/**
	 * Saves the current state of the data passed to this builder by creating a Product object.
	 * Note: builders are designed to be single-use. After save() is called, the builder should be 
	 * discarded as the return of subsequent save() calls will be undefined.
	 * 
	 * @return
	 * @throws GNDBException 
	 */
	public IProduct save() throws GNDBException;
	
	/**
	 * Can the underlying object be deleted from persistent storage?
	 * 
	 * @return
	 * @throws GNDBException The object does not exist in the database, so cannot be queried.
	 */
	public boolean canDelete() throws GNDBException;
	
	/**
	 * Deletes the underlying object from the database, if possible.
	 * @throws GNDBException 
	 */
	public void delete() throws GNDBException;

	/**
	 * Reports whether this product already has an ancestor entry in a story line.
	 */
	public boolean hasAncestor() throws GNDBException;
	
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException;
	
	/**
	 * Each ancestor overload links the product below a different kind of entry; returns this
	 * builder for chaining.
	 */
	public IProductBuilder ancestor( IPurchaseItem purchaseItem ) throws GNDBException;
	public IProductBuilder ancestor( IGroundwork groundWork ) throws GNDBException;
	public IProductBuilder ancestor( IAfflictionEvent afflictionEvent ) throws GNDBException;
	public IProductBuilder ancestor( IHusbandry husbandry ) throws GNDBException;
	public IProductBuilder ancestor( ISaleItem saleItem ) throws GNDBException;

	/**
	 * Reports whether any entries already hang below this product in a story line.
	 */
	public boolean hasDescendant() throws GNDBException;
	
	public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException;
	
	/**
	 * Returns whether the link was made.
	 */
	public boolean addDescendant( IPurchaseItem purchaseItem ) throws GNDBException;
	public boolean addDescendant( IGroundwork groundWork ) throws GNDBException;
	public boolean addDescendant( IAfflictionEvent afflictionEvent ) throws GNDBException;
	public boolean addDescendant( IHusbandry husbandry ) throws GNDBException;
	public boolean addDescendant( ISaleItem saleItem ) throws GNDBException;

}
