/*
 * Holds one link between a retailer and a product by their ids, with an optional SKU, two
 * timestamps and a list of comments; no field changes after construction. Instances are built from
 * raw values, from another instance with extra comments appended, or from a JSON object, and
 * toJson writes the same keys the JSON constructor reads. The retailer and product objects are
 * looked up in MySQLCache by id on each call. Listener registration and the delete and replace
 * flags are passed to a FlagHandler tied to this instance.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IRetailer;
import uk.co.ixvotro.spi.IRetailerHasProduct;
import uk.co.ixvotro.spi.NotebookEntryType;

final class RetailerHasProduct implements IRetailerHasProduct {
    private final FlagHandler<IRetailerHasProduct> flagHandler = new FlagHandler<>(this);
    
    private final int id, retailerId, productId;
    private final String SKU;
    private final LocalDateTime lastUpdated, created;
    /**
     * Either the shared immutable empty list or an ArrayList. No code after the constructors
     * changes it, so two instances can share one list.
     */
    private final List<Comment> commentsList;

    RetailerHasProduct(final int id,
                            final int retailerId,
                            final int productId,
                            final String SKU,
                            final LocalDateTime lastUpdated,
                            final LocalDateTime created,
                            final Comment...comments) {
        this.id = id;
        this.retailerId = retailerId;
        this.productId = productId;
        this.SKU = SKU;
        this.lastUpdated = lastUpdated;
        this.created = created;
        // A null or empty varargs array gives the immutable empty list. Otherwise the array is
        // copied, so later writes to the caller's array do not reach this entry.
        if (comments == null || comments.length <= 0) {
            this.commentsList = Collections.emptyList();
        } else {
            this.commentsList = new ArrayList<>(Arrays.asList(comments));
        }
    }

    RetailerHasProduct(final RetailerHasProduct product, final Comment... comments) {
    	this(product, Arrays.asList(comments));
    }
    /**
     * Copies every field of product and appends newComments after its existing comments. For
     * example, 2 existing comments and 1 new one give 3 comments in that order.
     */
    RetailerHasProduct(final RetailerHasProduct product, final List<Comment> newComments) {
        this.id = product.id;
        this.retailerId = product.retailerId;
        this.productId = product.productId;
        this.SKU = product.SKU;
        this.lastUpdated = product.lastUpdated;
        this.created = product.created;
        if (newComments == null || newComments.size() <= 0) {
            // With nothing to add, the source's list is reused as is instead of being copied.
            this.commentsList = product.commentsList;
        } else if (product.commentsList.size() > 0) {
            // Copies the source's list first, so adding the new comments leaves the source
            // instance unchanged.
            this.commentsList = new ArrayList<>(product.commentsList);
            this.commentsList.addAll(newComments);
        } else {
            // Reached when the source has no comments, which may mean its list is the immutable
            // empty list and cannot be added to.
            this.commentsList = new ArrayList<>(newComments);
        }
    }
    
    RetailerHasProduct(final JsonObject object) {
        // A missing id falls back to -1. retailerId, productId, lastUpdated and created have no
        // default, so the object must contain them.
        this.id = object.getInt("id", -1);
        this.retailerId = object.getInt("retailerId");
        this.productId = object.getInt("productId");
        // An absent key and an explicit JSON null both give a null SKU, which getSKU reports as
        // empty.
        if (object.containsKey("SKU") && !object.isNull("SKU")) {
        	this.SKU = object.getString("SKU");
        } else {
        	this.SKU = null;
        }
        this.lastUpdated = LocalDateTime.parse(object.getString("lastUpdated"));
        this.created = LocalDateTime.parse(object.getString("created"));
        // getJsonArray gives null when the key is absent. toJson leaves out the key when there are
        // no comments, so this branch handles that case.
        JsonArray jsonArray = object.getJsonArray("comments");
        if (jsonArray == null || jsonArray.isEmpty()) {
            this.commentsList = Collections.emptyList();
        } else {
            this.commentsList = new ArrayList<>(jsonArray.size());
            for (final JsonObject commentObject : jsonArray.getValuesAs(JsonObject.class)) {
                this.commentsList.add(new Comment(commentObject));
            }
        }
    }

    int getId() {
        return id;
    }
    @Override
    public Integer getKey() {
        return Integer.valueOf(id);
    }
    @Override
    public NotebookEntryType getType() {
        return NotebookEntryType.RETAILERHASPRODUCT;
    }
    int getRetailerId() {
    	return retailerId;
    }
    @Override
    public IRetailer getRetailer() {
    	// Not stored on the entry: the result depends on what the cache holds for retailerId at
    	// the time of the call.
    	return MySQLCache.cacheRetailer.get(retailerId);
    }
    int getProductId() {
    	return productId;
    }
    @Override
    public IProduct getProduct() {
    	return MySQLCache.cacheProduct.get(productId);
    }
    @Override
    public Optional<String> getSKU() {
        return Optional.ofNullable(SKU);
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
    public boolean sameAs(final INotebookEntry entry) {
        // Compares type and key only, so two entries with the same id match even if their SKU,
        // dates or comments differ.
        if (entry == null || entry.getType() != this.getType()) {
            return false;
        } else {
            return entry.getKey().equals(this.getKey());
        }
    }
    @Override
    public List<IComment> getComments() {
        // Returns a fresh list on each call, so callers can change it without affecting this
        // entry.
        return new ArrayList<IComment>(commentsList);
    }
    
    JsonObjectBuilder toJson(JsonBuilderFactory factory) {
        JsonObjectBuilder builder = factory.createObjectBuilder();
        builder.add("id", id);
        builder.add("retailerId", retailerId);
        builder.add("productId", productId);
        if (SKU!=null) {
            builder.add("SKU", SKU);
        } else {
            builder.addNull("SKU");
        }
        // LocalDateTime.toString gives ISO text, which LocalDateTime.parse in the JSON constructor
        // reads back.
        builder.add("lastUpdated", this.lastUpdated.toString());
        builder.add("created", this.created.toString());
        if (this.commentsList != null && !this.commentsList.isEmpty()) {
            JsonArrayBuilder commentsBuilder = factory.createArrayBuilder();
            for (final Comment comment : this.commentsList) {
                commentsBuilder.add(comment.toJson(factory));
            }
            builder.add("comments", commentsBuilder);
        }
        // Type tags that are not read back by the JSON constructor.
        builder.add("JsonMode", "DUMP");
        builder.add("JsonNBClass", "RetailerHasProduct");
        return builder;
    }
    
    @Override
    public void addPropertyChangeListener(final String property, final PropertyChangeListener listener) {
        flagHandler.addPropertyChangeListener(property, listener);
    }
    @Override
    public void removePropertyChangeListener(final String property, final PropertyChangeListener listener) {
        flagHandler.removePropertyChangeListener(property, listener);
    }
    @Override
    public void flagDeleted() {
        flagHandler.flagDeleted();
    }
    @Override
    public void flagReplaced(final IRetailerHasProduct newValue) {
        // Passes the replacement and a reference to its listener-registration method to the
        // handler.
        flagHandler.flagReplaced(newValue, newValue::addPropertyChangeListener);
    }

    @Override
    public String toString() {
        // Comments are not included in this text.
        return "RetailerHasProduct: id: " + id
                + ", retailerId: " + retailerId
                + ", productId: " + productId
                + ", SKU: " + SKU
                + ", lastUpdated: " + lastUpdated
                + ", created: " + created;
    }
}
