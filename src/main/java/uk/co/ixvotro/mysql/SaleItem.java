/*
 * Holds one line of a sale as an immutable value: the sale it belongs to, a plant species, an
 * optional variety, and a quantity, unit and cost, with JSON conversion working as in Sale. The
 * related sale, species and variety are not stored as objects. Only their integer ids are kept,
 * and each getter looks the object up in the MySQLCache maps at call time. Comments can be added
 * only by building a new SaleItem from an old one. Listener and flag calls go to a FlagHandler
 * bound to this item.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.ISale;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.SimpleMoney;

final class SaleItem implements ISaleItem {

	/**
	 * Bound to this item; all listener and flag methods forward here, and unlike Sale there are no
	 * child notifications.
	 */
	private final FlagHandler<ISaleItem> flagHandler = new FlagHandler<>( this );

	final private int id; // required, non-null
	/**
	 * Key of the owning sale; getSale resolves it through MySQLCache.cacheSale on each call, so
	 * the result follows whatever that cache holds at the time.
	 */
	final private int saleId; // required, non-null
	final private int plantSpeciesId; // required, non-null
	/**
	 * Boxed so that the absence of a variety can be stored as null; it is written as JSON null and
	 * read back as null.
	 */
	final private Integer plantVarietyId; // optional
	final private BigDecimal quantity; // optional
	final private String unit; // optional
	final private BigDecimal itemCost; // optional
	final private String currency; // optional
	final private LocalDateTime lastUpdated; // required, non-null
	final private LocalDateTime created; // required, non-null
	/**
	 * Either the immutable empty list or an ArrayList that this item owns or shares with the item
	 * it was copied from; it is never added to in place.
	 */
	final private List<Comment> commentsList; // optional

	SaleItem( int id, int saleId, int plantSpeciesId, Integer plantVarietyId, BigDecimal quantity, String unit,
			BigDecimal itemCost, String currency, LocalDateTime lastUpdated, LocalDateTime created,
			Comment... comments ) {

		this.id = id;
		this.saleId = saleId;
		this.plantSpeciesId = plantSpeciesId;
		this.plantVarietyId = plantVarietyId;
		this.quantity = quantity;
		this.unit = unit;
		this.itemCost = itemCost;
		this.currency = currency;
		this.lastUpdated = lastUpdated;
		this.created = created;

		// Null or empty varargs give the immutable empty list; otherwise the array is copied, so
		// later writes to it are not seen here.
		if ( comments != null && comments.length > 0 ) {
			this.commentsList = new ArrayList<>( Arrays.asList( comments ) );
		} else {
			this.commentsList = Collections.emptyList();
		}
	}

	SaleItem( SaleItem old, Comment... comments ) {
		this( old, Arrays.asList( comments ) );
	}

	SaleItem( SaleItem old, List<Comment> comments ) {

		this.id = old.id;
		this.saleId = old.saleId;
		this.plantSpeciesId = old.plantSpeciesId;
		this.plantVarietyId = old.plantVarietyId;
		this.quantity = old.quantity;
		this.unit = old.unit;
		this.itemCost = old.itemCost;
		this.currency = old.currency;
		this.lastUpdated = old.lastUpdated;
		this.created = old.created;

		// Old comments come first and new ones follow in a fresh list, so one old and two new give
		// three; with nothing new, the old list reference is reused.
		if ( comments != null && comments.size() > 0 ) {
			if ( old.commentsList.size() > 0 ) {
				this.commentsList = new ArrayList<>( old.commentsList );
				this.commentsList.addAll( comments );
			} else {
				this.commentsList = new ArrayList<>( comments );
			}
		} else {
			this.commentsList = old.commentsList;
		}
	}

	SaleItem( JsonObject jSaleItem ) {

		// Only id has a default (-1). saleId and plantSpeciesId use getInt without a default,
		// which throws if either key is missing, and the timestamps below must be ISO-8601
		// strings.
		this.id = jSaleItem.getInt( "id", -1 );
		this.saleId = jSaleItem.getInt( "saleId" );
		this.plantSpeciesId = jSaleItem.getInt( "plantSpeciesId" );

		// For this and each optional field below, an absent key and an explicit null both map to
		// null, matching the nulls that toJson writes.
		if ( jSaleItem.containsKey( "plantVarietyId" ) && !jSaleItem.isNull( "plantVarietyId" ) ) {
			this.plantVarietyId = jSaleItem.getInt( "plantVarietyId" );
		} else {
			this.plantVarietyId = null;
		}

		if ( jSaleItem.containsKey( "quantity" ) && !jSaleItem.isNull( "quantity" ) ) {
			this.quantity = jSaleItem.getJsonNumber( "quantity" ).bigDecimalValue();
		} else {
			this.quantity = null;
		}

		if ( jSaleItem.containsKey( "unit" ) && !jSaleItem.isNull( "unit" ) ) {
			this.unit = jSaleItem.getString( "unit" );
		} else {
			this.unit = null;
		}

		if ( jSaleItem.containsKey( "itemCost" ) && !jSaleItem.isNull( "itemCost" ) ) {
			this.itemCost = jSaleItem.getJsonNumber( "itemCost" ).bigDecimalValue();
		} else {
			this.itemCost = null;
		}

		if ( jSaleItem.containsKey( "currency" ) && !jSaleItem.isNull( "currency" ) ) {
			this.currency = jSaleItem.getString( "currency" );
		} else {
			this.currency = null;
		}

		this.lastUpdated = LocalDateTime.parse( jSaleItem.getString( "lastUpdated" ) );
		this.created = LocalDateTime.parse( jSaleItem.getString( "created" ) );

		// Optional JSON array
		final JsonArray jComments = jSaleItem.getJsonArray( "comments" );
		// An absent or empty comments array yields the empty list; toJson leaves the key out in
		// the same case.
		if ( jComments != null && !jComments.isEmpty() ) {
			commentsList = new ArrayList<>( jComments.size() );
			for ( JsonObject jComment : jComments.getValuesAs( JsonObject.class ) ) {
				commentsList.add( new Comment( jComment ) );
			}
		} else {
			commentsList = Collections.emptyList();
		}
	}

	@Override
	public Integer getKey() {

		return id;
	}

	int getId() {

		return id;
	}

	int getSaleId() {

		return saleId;
	}

	@Override
	public NotebookEntryType getType() {

		return NotebookEntryType.SALEITEM;
	}

	@Override
	public ISale getSale() {

		// Looked up on every call rather than held, so the result is whatever the cache returns
		// for saleId at that moment.
		return MySQLCache.cacheSale.get( saleId );
	}

	int getPlantSpeciesId() {

		return plantSpeciesId;
	}

	@Override
	public IPlantSpecies getPlantSpecies() {

		return MySQLCache.cachePlantSpecies.get( plantSpeciesId );
	}

	Integer getPlantVarietyId() {

		return plantVarietyId;
	}

	@Override
	public Optional<IPlantVariety> getPlantVariety() {

		// plantVarietyId may be null and is passed to the cache as it is; a null result from the
		// cache becomes an empty Optional.
		return Optional.ofNullable( MySQLCache.cachePlantVariety.get( plantVarietyId ) );
	}

	@Override
	public Optional<BigDecimal> getQuantity() {

		return Optional.ofNullable( quantity );
	}

	@Override
	public Optional<String> getUnit() {

		return Optional.ofNullable( unit );
	}

	@Override
	public Optional<BigDecimal> getItemCost() {

		return Optional.ofNullable( itemCost );
	}

	@Override
	public Optional<String> getCurrency() {

		return Optional.ofNullable( currency );
	}

	@Override
	public LocalDateTime getLastUpdated() {

		return lastUpdated;
	}

	@Override
	public LocalDateTime getCreated() {

		return created;
	}

	@Override
	public SimpleMoney getItemPrice() {

		// Both currency and itemCost may be null and go to the two-argument SimpleMoney
		// constructor unchanged.
		return new SimpleMoney( currency, itemCost );
	}

	@Override
	public List<IComment> getComments() {
		// Returns a new list on each call, so callers can change it without affecting this item,
		// though the Comment objects are shared.
		final List<IComment> clonedComments = new ArrayList<>();
		clonedComments.addAll( commentsList );
		return clonedComments;
	}

	@Override
	public boolean sameAs( INotebookEntry other ) {

		// True only for another SALEITEM entry with an equal key; a Sale with the same number is
		// not the same entry.
		if ( other != null && other.getType() == this.getType() ) {
			return other.getKey().equals( this.getKey() );
		} else {
			return false;
		}
	}

	JsonObjectBuilder toJson( JsonBuilderFactory factory ) {

		final JsonObjectBuilder jSaleItem = factory.createObjectBuilder();

		// saleId and plantSpeciesId are always written as numbers, while each optional field below
		// is written as explicit null when unset.
		jSaleItem.add( "id", id );
		jSaleItem.add( "saleId", saleId );
		jSaleItem.add( "plantSpeciesId", plantSpeciesId );

		if ( plantVarietyId != null ) {
			// Written through the int overload of add, which matches the getInt read in the JSON
			// constructor.
			jSaleItem.add( "plantVarietyId", plantVarietyId.intValue() );
		} else {
			jSaleItem.addNull( "plantVarietyId" );
		}

		if ( quantity != null ) {
			jSaleItem.add( "quantity", quantity );
		} else {
			jSaleItem.addNull( "quantity" );
		}

		if ( unit != null ) {
			jSaleItem.add( "unit", unit );
		} else {
			jSaleItem.addNull( "unit" );
		}

		if ( itemCost != null ) {
			jSaleItem.add( "itemCost", itemCost );
		} else {
			jSaleItem.addNull( "itemCost" );
		}

		if ( currency != null ) {
			jSaleItem.add( "currency", currency );
		} else {
			jSaleItem.addNull( "currency" );
		}

		jSaleItem.add( "lastUpdated", lastUpdated.toString() );
		jSaleItem.add( "created", created.toString() );

		// Optional JSON array
		if ( commentsList != null && !commentsList.isEmpty() ) {
			// Each comment is serialised with the same factory, and the comments key is present
			// only when the list is non-empty.
			final JsonArrayBuilder jComments = factory.createArrayBuilder();
			for ( Comment comment : commentsList ) {
				jComments.add( comment.toJson( factory ) );
			}
			jSaleItem.add( "comments", jComments );
		}

		// Mark the output as a dump of this class
		jSaleItem.add( "JsonMode", "DUMP" );
		jSaleItem.add( "JsonNBClass", "SaleItem" );

		return jSaleItem;
	}

	@Override
	public void addPropertyChangeListener( String flagName, PropertyChangeListener listener ) {
		flagHandler.addPropertyChangeListener( flagName, listener );
	}

	@Override
	public void removePropertyChangeListener( String flagName, PropertyChangeListener listener ) {
		flagHandler.removePropertyChangeListener( flagName, listener );
	}

	@Override
	public void flagDeleted() {
		flagHandler.flagDeleted();
	}

	@Override
	public void flagReplaced( ISaleItem newObject ) {
		// Passes the replacement's own addPropertyChangeListener, which gives the handler a way to
		// register listeners on the new item.
		flagHandler.flagReplaced( newObject, newObject::addPropertyChangeListener );
	}

	@Override
	public String toString() {

		// Comments are not included in the text.
		return "SaleItem: id: " + id + ", saleId: " + saleId + ", plantSpeciesId: " + plantSpeciesId
				+ ", plantVarietyId: " + plantVarietyId + ", quantity: " + quantity + ", unit: " + unit + ", itemCost: "
				+ itemCost + ", currency: " + currency + ", lastUpdated: " + lastUpdated + ", created: " + created;
	}
}
