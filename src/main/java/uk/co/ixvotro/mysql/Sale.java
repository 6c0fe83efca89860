/*
 * Holds one sale as an immutable value and converts it to and from JSON. A Sale is built from
 * field values, from a JSON object with the keys that toJson writes, or from an existing Sale plus
 * extra comments, since no field can change after construction. Optional fields are stored as null
 * and exposed as Optional. Comments are handed out only as fresh lists. Listener registration and
 * the deleted, replaced and child notifications all go to one FlagHandler bound to this instance.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.ISale;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.ISaleItemLister;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.SimpleMoney;

final class Sale implements ISale {

	/**
	 * Bound to this sale; every listener and flag method below forwards to this one handler.
	 */
	private final FlagHandler<ISale> flagHandler = new FlagHandler<>( this );

	final private int id; // required, non-null
	final private LocalDate date; // required, non-null
	final private String purchasedBy; // optional
	final private BigDecimal totalCost; // optional
	final private String currency; // optional
	final private LocalDateTime lastUpdated; // required, non-null
	final private LocalDateTime created; // required, non-null
	/**
	 * Either the immutable empty list or an ArrayList, and it is never added to in place: adding
	 * to the empty list would throw, so the copy constructor builds a new ArrayList before
	 * appending.
	 */
	final private List<Comment> commentsList; // optional

	Sale( int id, LocalDate date, String purchasedBy, BigDecimal totalCost, String currency,
			LocalDateTime lastUpdated, LocalDateTime created, Comment... comments ) {

		this.id = id;
		this.date = date;
		this.purchasedBy = purchasedBy;
		this.totalCost = totalCost;
		this.currency = currency;
		this.lastUpdated = lastUpdated;
		this.created = created;

		// A null or zero-length varargs array gives the immutable empty list; otherwise the array
		// is copied into a new ArrayList, so later writes to the caller's array are not seen here.
		if ( comments != null && comments.length > 0 ) {
			this.commentsList = new ArrayList<>( Arrays.asList( comments ) );
		} else {
			this.commentsList = Collections.emptyList();
		}
	}

	Sale( Sale old, Comment... comments ) {
		this( old, Arrays.asList( comments ) );
	}
	
	Sale( Sale old, List<Comment> comments ) {

		this.id = old.id;
		this.date = old.date;
		this.purchasedBy = old.purchasedBy;
		this.totalCost = old.totalCost;
		this.currency = old.currency;
		this.lastUpdated = old.lastUpdated;
		this.created = old.created;

		// New comments follow the old ones in a fresh list, so two old plus one new gives three in
		// that order; with no new comments, the old list reference is reused.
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

	Sale( JsonObject jSale ) {

		// A missing id falls back to -1. The date, lastUpdated and created keys are required, and
		// getString or parse throws if a key is absent or its value is not an ISO-8601 string.
		this.id = jSale.getInt( "id", -1 );
		this.date = LocalDate.parse( jSale.getString( "date" ) );

		// A missing key and an explicit JSON null both give null, so objects read the same whether
		// or not they carry the nulls that toJson writes.
		if ( jSale.containsKey( "purchasedBy" ) && !jSale.isNull( "purchasedBy" ) ) {
			this.purchasedBy = jSale.getString( "purchasedBy" );
		} else {
			this.purchasedBy = null;
		}

		if ( jSale.containsKey( "totalCost" ) && !jSale.isNull( "totalCost" ) ) {
			this.totalCost = jSale.getJsonNumber( "totalCost" ).bigDecimalValue();
		} else {
			this.totalCost = null;
		}

		if ( jSale.containsKey( "currency" ) && !jSale.isNull( "currency" ) ) {
			this.currency = jSale.getString( "currency" );
		} else {
			this.currency = null;
		}

		this.lastUpdated = LocalDateTime.parse( jSale.getString( "lastUpdated" ) );
		this.created = LocalDateTime.parse( jSale.getString( "created" ) );

		// Optional JSON array
		final JsonArray jComments = jSale.getJsonArray( "comments" );
		// getJsonArray returns null when the key is absent, and an absent or empty array both give
		// the empty list; this matches toJson, which omits the key in that case. Each element must
		// be a JSON object.
		if ( jComments != null && !jComments.isEmpty() ) {
			commentsList = new ArrayList<>( jComments.size() );
			for ( JsonObject jComment : jComments.getValuesAs( JsonObject.class ) ) {
				commentsList.add( new Comment( jComment ) );
			}
		} else {
			commentsList = Collections.emptyList();
		}
	}

	int getId() {

		return id;
	}

	@Override
	public Integer getKey() {

		return id;
	}

	@Override
	public NotebookEntryType getType() {

		return NotebookEntryType.SALE;
	}

	@Override
	public LocalDate getDate() {

		return date;
	}

	@Override
	public Optional<String> getPurchasedBy() {

		return Optional.ofNullable( purchasedBy );
	}

	@Override
	public Optional<BigDecimal> getTotalCost() {

		return Optional.ofNullable( totalCost );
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
	public SimpleMoney getTotalPrice() {

		// totalCost goes to SimpleMoney unchanged in both branches, null included.
		if ( currency == null ) {
			// No currency given: use SimpleMoney's default
			return new SimpleMoney( totalCost );
		} else {
			return new SimpleMoney( currency, totalCost );
		}
	}

	@Override
	public List<IComment> getComments() {
		// Returns a new list on each call, so callers can change it without affecting this sale;
		// the Comment objects themselves are shared.
		final List<IComment> clonedComments = new ArrayList<>();
		clonedComments.addAll( commentsList );
		return clonedComments;
	}

	@Override
	public boolean sameAs( INotebookEntry other ) {

		// The types must match before the keys are compared, so a SaleItem with id 5 and a Sale
		// with id 5 give false.
		if ( other != null && other.getType() == this.getType() ) {
			return other.getKey().equals( this.getKey() );
		} else {
			return false;
		}
	}

	@Override
	public ISaleItemLister getSaleItem() {

		return new SaleItemLister().sale( this );
	}

	JsonObjectBuilder toJson( JsonBuilderFactory factory ) {

		// Optional fields are written as explicit JSON null when unset, so every key except
		// comments is always present.
		final JsonObjectBuilder jSale = factory.createObjectBuilder();

		jSale.add( "id", id );
		jSale.add( "date", date.toString() );

		if ( purchasedBy != null ) {
			jSale.add( "purchasedBy", purchasedBy );
		} else {
			jSale.addNull( "purchasedBy" );
		}

		if ( totalCost != null ) {
			jSale.add( "totalCost", totalCost );
		} else {
			jSale.addNull( "totalCost" );
		}

		if ( currency != null ) {
			jSale.add( "currency", currency );
		} else {
			jSale.addNull( "currency" );
		}

		jSale.add( "lastUpdated", lastUpdated.toString() );
		jSale.add( "created", created.toString() );

		// Optional JSON array
		if ( commentsList != null && !commentsList.isEmpty() ) {
			final JsonArrayBuilder jComments = factory.createArrayBuilder();
			for ( Comment comment : commentsList ) {
				jComments.add( comment.toJson( factory ) );
			}
			jSale.add( "comments", jComments );
		}

		// Mark the output as a dump of this class
		jSale.add( "JsonMode", "DUMP" );
		jSale.add( "JsonNBClass", "Sale" );

		return jSale;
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
	public void flagReplaced( ISale newObject ) {
		// Passes the replacement's own addPropertyChangeListener, which gives the handler a way to
		// register listeners on the new sale.
		flagHandler.flagReplaced( newObject, newObject::addPropertyChangeListener );
	}

	@Override
	public void flagChildDeleted( ISaleItem childObject ) {
		flagHandler.flagChildDeleted( "SaleItem", childObject );
	}

	@Override
	public void flagChildAdded( ISaleItem childObject ) {
		flagHandler.flagChildAdded( "SaleItem", childObject );
	}

	@Override
	public String toString() {

		return "Sale: id: " + id + ", date: " + date + ", purchasedBy: " + purchasedBy + ", totalCost: " + totalCost
				+ ", currency: " + currency + ", lastUpdated: " + lastUpdated + ", created: " + created;
	}
}
