/*
 * Holds one purchase record as final fields plus its comments, built from column values, from an
 * earlier instance with extra comments appended, or from a JSON object. toJson writes the same
 * keys that the JSON constructor reads back, so an instance can be dumped and reloaded. Optional
 * columns are returned as Optional, and the retailer is looked up in MySQLCache from the stored
 * retailerId. Change listeners and deleted/replaced/child flags are passed to a per-instance
 * FlagHandler.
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
import uk.co.ixvotro.spi.IPurchase;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IPurchaseItemLister;
import uk.co.ixvotro.spi.IRetailer;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.SimpleMoney;

final class Purchase implements IPurchase {

	/**
	 * Every listener and flag call on this purchase goes through this one handler, created with
	 * this instance as its owner.
	 */
	private final FlagHandler<IPurchase> flagHandler = new FlagHandler<>(this);


	private final int id;
	private final int retailerId;
	private final LocalDate date;
	private final BigDecimal totalCost;
	private final String currency;
	private final String orderNo;
	private final String invoiceNo;
	private final LocalDate deliveryDate;
	private final LocalDateTime lastUpdated;
	private final LocalDateTime created;

	
	/**
	 * Either the unmodifiable Collections.emptyList() or an ArrayList; it may be the same list
	 * object as the base purchase's, so nothing may add to it after construction.
	 */
	private final List<Comment> commentsList;

	
	Purchase(
			final int id,
			final int retailerId,
			final LocalDate date,
			final BigDecimal totalCost,
			final String currency,
			final String orderNo,
			final String invoiceNo,
			final LocalDate deliveryDate,
			final LocalDateTime lastUpdated,
			final LocalDateTime created,
			final Comment... comments) {
		super();
		this.id = id;
		this.retailerId = retailerId;
		this.date = date;
		this.totalCost = totalCost;
		this.currency = currency;
		this.orderNo = orderNo;
		this.invoiceNo = invoiceNo;
		this.deliveryDate = deliveryDate;
		this.lastUpdated = lastUpdated;
		this.created = created;
		// capture comments
		if (comments == null || comments.length <= 0) {
			// A null or zero-length varargs array gives the unmodifiable empty list, which is why
			// the copy constructor checks the base list's size before adding.
			commentsList = Collections.emptyList();
		} else {
			commentsList = new ArrayList<>(Arrays.asList(comments));
		}
	}

	Purchase(
			final Purchase base,
			final Comment... extra) {
		// Wraps the varargs as a list so both copy constructors share one body.
		this(base, Arrays.asList(extra));
	}

	Purchase(
			final Purchase base,
			final List<Comment> extra) {
		super();
		this.id = base.id;
		this.retailerId = base.retailerId;
		this.date = base.date;
		this.totalCost = base.totalCost;
		this.currency = base.currency;
		this.orderNo = base.orderNo;
		this.invoiceNo = base.invoiceNo;
		this.deliveryDate = base.deliveryDate;
		this.lastUpdated = base.lastUpdated;
		this.created = base.created;
		// extra comment?
		if (extra != null && extra.size() > 0) {
			// yes, add it to the end of the list
			if (base.commentsList.size() > 0) {
				this.commentsList = new ArrayList<>(base.commentsList);
				this.commentsList.addAll(extra);
			} else {
				this.commentsList = new ArrayList<>(extra);
			}
		} else {
			// just inherit the comment list from base
			this.commentsList = base.commentsList;
		}
	}

	/**
	 * Construct from JSON Object.
	 * 
	 * @param jo	the JSON object to read
	 */
	Purchase(final JsonObject jo) {
		// A missing id becomes -1. retailerId, date, lastUpdated and created have no default, so
		// JSON-P's getInt/getString throw if those keys are absent.
		this.id = jo.getInt("id", -1);
		this.retailerId = jo.getInt("retailerId");
		this.date = LocalDate.parse(jo.getString("date"));
		// An absent key and an explicit JSON null both give a null field, matching toJson, which
		// writes addNull for unset values.
		if (jo.containsKey("totalCost") && !jo.isNull("totalCost")) {
			this.totalCost = jo.getJsonNumber("totalCost").bigDecimalValue();
		} else {
			this.totalCost = null;
		}
		if (jo.containsKey("currency") && !jo.isNull("currency")) {
			this.currency = jo.getString("currency");
		} else {
			this.currency = null;
		}
		if (jo.containsKey("orderNo") && !jo.isNull("orderNo")) {
			this.orderNo = jo.getString("orderNo");
		} else {
			this.orderNo = null;
		}
		if (jo.containsKey("invoiceNo") && !jo.isNull("invoiceNo")) {
			this.invoiceNo = jo.getString("invoiceNo");
		} else {
			this.invoiceNo = null;
		}
		if (jo.containsKey("deliveryDate") && !jo.isNull("deliveryDate")) {
			this.deliveryDate = LocalDate.parse(jo.getString("deliveryDate"));
		} else {
			this.deliveryDate = null;
		}
		this.lastUpdated = LocalDateTime.parse(jo.getString("lastUpdated"));
		this.created = LocalDateTime.parse(jo.getString("created"));
		// capture comments
		JsonArray ja = jo.getJsonArray("comments");
		// getJsonArray returns null when "comments" is absent, which toJson does when there are no
		// comments, so a dump and reload both end with the empty list.
		if (ja == null || ja.isEmpty()) {
			this.commentsList = Collections.emptyList();
		} else {
			this.commentsList = new ArrayList<>(ja.size());
			for (JsonObject commentObject : ja.getValuesAs(JsonObject.class)) {
				this.commentsList.add(new Comment(commentObject));
			}
		}

	}


	int getId() {
		return this.id;
	}

	@Override
	public Integer getKey() {
		return this.id;
	}

	@Override
	public NotebookEntryType getType() {
		return NotebookEntryType.PURCHASE;
	}

	//
	// access to fields
	//

	int getRetailerId() {
		return this.retailerId;
	}

	@Override
	public IRetailer getRetailer() {
		// The retailer is not held here; it is fetched from the shared cache on each call, so it
		// reflects whatever the cache holds at that moment.
		return MySQLCache.cacheRetailer.get(this.retailerId);
	}

	@Override
	public LocalDate getDate() {
		return this.date;
	}

	@Override
	public Optional<BigDecimal> getTotalCost() {
		return Optional.ofNullable(this.totalCost);
	}

	@Override
	public Optional<String> getCurrency() {
		return Optional.ofNullable(this.currency);
	}

	@Override
	public Optional<String> getOrderNo() {
		return Optional.ofNullable(this.orderNo);
	}

	@Override
	public Optional<String> getInvoiceNo() {
		return Optional.ofNullable(this.invoiceNo);
	}

	@Override
	public Optional<LocalDate> getDeliveryDate() {
		return Optional.ofNullable(this.deliveryDate);
	}

	@Override
	public LocalDateTime getLastUpdated() {
		return this.lastUpdated;
	}

	@Override
	public LocalDateTime getCreated() {
		return this.created;
	}

	/**
	 * Only the one-argument SimpleMoney constructor is used when currency is null; totalCost is
	 * passed through even when it is null.
	 */
	@Override
	public SimpleMoney getTotalPrice() {
		if (this.currency == null) {
			return new SimpleMoney(this.totalCost);
		} else {
			return new SimpleMoney(this.currency, this.totalCost);
		}
	}

	@Override
	public boolean sameAs(INotebookEntry other) {
		if (other == null) {
			return false;
		} else if (other.getType() != this.getType()) {
			return false;
		} else {
			return other.getKey().equals(this.getKey());
		}
	}


	@Override
	public IPurchaseItemLister getPurchaseItem() {
		// Each call builds a fresh lister already restricted to this purchase.
		return new PurchaseItemLister().purchase(this);
	}

	@Override
	public List<IComment> getComments() {
		// Returns a new list, so callers cannot change this purchase's comments.
		return new ArrayList<>(this.commentsList);
	}

	/**
	 * Dates and timestamps are written with toString in ISO form, which LocalDate.parse and
	 * LocalDateTime.parse in the JSON constructor accept; "comments" is left out entirely when
	 * there are none.
	 */
	JsonObjectBuilder toJson(JsonBuilderFactory builderf) {

		// missing values are written as explicit JSON nulls
		JsonObjectBuilder jo = builderf.createObjectBuilder();
		jo.add("id", this.id);
		jo.add("retailerId", this.retailerId);
		jo.add("date", this.date.toString());
		if (this.totalCost != null ) {
			jo.add("totalCost", this.totalCost);
		} else {
			jo.addNull("totalCost");
		}
		if (this.currency != null ) {
			jo.add("currency", this.currency);
		} else {
			jo.addNull("currency");
		}
		if (this.orderNo != null ) {
			jo.add("orderNo", this.orderNo);
		} else {
			jo.addNull("orderNo");
		}
		if (this.invoiceNo != null ) {
			jo.add("invoiceNo", this.invoiceNo);
		} else {
			jo.addNull("invoiceNo");
		}
		if (this.deliveryDate != null ) {
			jo.add("deliveryDate", this.deliveryDate.toString());
		} else {
			jo.addNull("deliveryDate");
		}
		jo.add("lastUpdated", this.lastUpdated.toString());
		jo.add("created", this.created.toString());
		if (this.commentsList != null && !this.commentsList.isEmpty()) {
			JsonArrayBuilder ja = builderf.createArrayBuilder();
			for (Comment c : this.commentsList) {
				ja.add(c.toJson(builderf));
			}
			jo.add("comments", ja);
		}

		// JsonMode and JsonNBClass tag the object with the same values
		// ProductCategoryListerXX.toJson puts on its wrapper object.
		jo.add("JsonMode", "DUMP");
		jo.add("JsonNBClass", "Purchase");
		return jo;
	}

	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		this.flagHandler.addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		this.flagHandler.removePropertyChangeListener(propertyName, listener);
	}

	@Override
	public void flagDeleted() {
		this.flagHandler.flagDeleted();
	}

	@Override
	public void flagReplaced(IPurchase replacedBy) {
		// The replacement's own addPropertyChangeListener is handed to the handler along with the
		// replacement itself.
		this.flagHandler.flagReplaced(replacedBy, replacedBy::addPropertyChangeListener);
	}

	@Override
	public void flagChildDeleted(IPurchaseItem child) {
		// The child is reported under the fixed label "PurchaseItem"; flagChildAdded below uses
		// the same label.
		this.flagHandler.flagChildDeleted("PurchaseItem", child);
	}

	@Override
	public void flagChildAdded(IPurchaseItem child) {
		this.flagHandler.flagChildAdded("PurchaseItem", child);
	}

	@Override
	public String toString() {
		return "Purchase: id: "+this.id+", retailerId: "+this.retailerId+", date: "+this.date+", totalCost: "+this.totalCost+", currency: "+this.currency+", orderNo: "+this.orderNo+", invoiceNo: "+this.invoiceNo+", deliveryDate: "+this.deliveryDate+", lastUpdated: "+this.lastUpdated+", created: "+this.created;
	}
}
