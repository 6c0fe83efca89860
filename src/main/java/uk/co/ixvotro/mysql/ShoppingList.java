/*
 * Holds one shopping-list entry: an id, an optional product id, an optional free-text item, two
 * timestamps and its attached comments, with no setters. Entries are built from separate field
 * values, from an existing entry plus extra comments, or from a JSON object. toJson writes the
 * same keys that the JSON constructor reads, plus two marker keys. The product itself is not
 * stored; it is looked up by id in MySQLCache.cacheProduct on each request. Listener registration
 * and the delete and replace flags are passed on to a FlagHandler that owns this entry.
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
import uk.co.ixvotro.spi.IShoppingList;
import uk.co.ixvotro.spi.NotebookEntryType;

final class ShoppingList implements IShoppingList {
    /**
     * Every listener, delete or replace call below goes through this handler, which is given this
     * entry as its owner when the field is initialised.
     */
    private final FlagHandler<IShoppingList> flagHandler = new FlagHandler<>(this);
    
    private final int id;
    private final Integer productId;
    private final String nonspecificItem;
    private final LocalDateTime lastUpdated;
    private final LocalDateTime created;
    
    // -------------------------------------------------------------------------
    // The comments are never changed in place; adding comments builds a new
    // ShoppingList from the original plus the extra comments.
    // -------------------------------------------------------------------------
    private final List<Comment> commentsList;
    

    // -------------------------------------------------------------------------
    // you can either provide a field-by-field set, or you can provide a 
    // different ShoppingList plus further comments.
    // -------------------------------------------------------------------------
    ShoppingList(int id, Integer productId, String nonspecificItem,
            LocalDateTime lu,
            LocalDateTime c,
            Comment... comments) {
        this.id = id;
        this.productId = productId;
        this.nonspecificItem = nonspecificItem;
        this.lastUpdated = lu;
        this.created = c;

        // Null or zero comments give the shared empty list; otherwise the array is copied into a
        // new ArrayList, so later writes to the caller's array do not reach this entry.
        if (comments != null && comments.length > 0)
            this.commentsList = new ArrayList<>(Arrays.asList(comments));
        else
            this.commentsList = Collections.emptyList();
    }

    
    /**
     * Wraps the extra comments as a list and passes them to the list constructor below.
     */
    ShoppingList(ShoppingList sl, Comment... comments) {
        this(sl, Arrays.asList(comments));
    }


    ShoppingList(ShoppingList init, List<Comment> comments) {
        this.id = init.id;
        this.productId = init.productId;
        this.nonspecificItem = init.nonspecificItem;
        this.lastUpdated = init.lastUpdated;
        this.created = init.created;

        // With extra comments the result keeps the original's comments first, then the new ones:
        // two existing plus one added gives a new list of three. When the original has none, only
        // the new comments are copied.
        if (comments != null && comments.size() > 0) {
            if (init.commentsList.size() > 0) {
                this.commentsList = new ArrayList<>(init.commentsList);
                this.commentsList.addAll(comments);
            } else {
                this.commentsList = new ArrayList<>(comments);
            }
        } else {
            // With nothing to add, the original's list object is shared. Nothing in this class
            // changes a list after construction, so one entry's comments cannot alter the other's.
            this.commentsList = init.commentsList;
        }
    }


    // -------------------------------------------------------------------------
    // create from a file using JsonObject
    // -------------------------------------------------------------------------
    ShoppingList(JsonObject json) {
        // A missing id becomes -1.
        this.id = json.getInt("id", -1);
        
        // Both a missing key and an explicit JSON null map to null; the null check comes first
        // because getInt cannot read a JSON null.
        if (!json.containsKey("productId") || json.isNull("productId"))
            this.productId = null;
        else
            this.productId = json.getInt("productId");
        
        if (!json.containsKey("nonspecificItem") || json.isNull("nonspecificItem"))
            this.nonspecificItem = null;
        else
            this.nonspecificItem = json.getString("nonspecificItem");

        // Both timestamps must be present, in the ISO form that toJson writes with toString, or
        // parsing fails and no entry is built.
        this.lastUpdated = LocalDateTime.parse(json.getString("lastUpdated"));
        this.created = LocalDateTime.parse(json.getString("created"));
        
        // getJsonArray gives null when the key is absent, and toJson omits the key for an entry
        // with no comments, so such an entry reads back with the empty list.
        JsonArray comms = json.getJsonArray("comments");
        if (comms != null && !comms.isEmpty()) {
            this.commentsList = new ArrayList<>(comms.size());
            for (JsonObject c : comms.getValuesAs(JsonObject.class))
                this.commentsList.add(new Comment(c));
        } else {
            this.commentsList = Collections.emptyList();
        }
    }


    int getId() {
        return id;
    }

    

    // -------------------------------------------------------------------------
    // METHODS IMPLEMENTING ISHOPPINGLIST
    // -------------------------------------------------------------------------
    @Override
    public Integer getKey() {
        return id;
    }
    
    
    @Override
    public NotebookEntryType getType() {
        return NotebookEntryType.SHOPPINGLIST;
    }

    
    Integer getProductId() {
        return productId;
    }

    
    @Override
    public Optional<IProduct> getProduct() {
        // The cache is read on every call, so the Optional stays empty until the product with this
        // id has been cached.
        IProduct ret = MySQLCache.cacheProduct.get(productId);
        return Optional.ofNullable(ret);
    }
    
    
    @Override
    public Optional<String> getNonspecificItem() {
        return Optional.ofNullable(nonspecificItem);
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
    public boolean sameAs(INotebookEntry o) {
        if (o == null || o.getType() != this.getType())
            return false;
        
        // Only type and key are compared, so two versions of the same entry with different
        // comments or timestamps count as the same.
        return o.getKey().equals(this.getKey());
    }

    
    @Override
    public List<IComment> getComments() {
        // A fresh copy is returned, so callers cannot change this entry's comments through it.
        return new ArrayList<>(commentsList);
    }


    // -------------------------------------------------------------------------
    // METHODS TO ADAPT TO AND FROM JSON
    // -------------------------------------------------------------------------
    JsonObjectBuilder toJson(JsonBuilderFactory bfactory) {
        JsonObjectBuilder retval = bfactory.createObjectBuilder();
        
        retval.add("id", id);
        
        // An explicit JSON null is written so that the constructor's isNull branch restores null.
        if (productId != null)
            retval.add("productId", productId);
        else 
            retval.addNull("productId");
        
        if (nonspecificItem != null)
            retval.add("nonspecificItem", nonspecificItem);
        else 
            retval.addNull("nonspecificItem");
        
        retval.add("lastUpdated", lastUpdated.toString());
        retval.add("created", created.toString());

        // The comments key is left out when there are none, which the constructor reads back as an
        // empty list.
        if (commentsList != null && !commentsList.isEmpty()) {
            JsonArrayBuilder ab = bfactory.createArrayBuilder();
            for (Comment c : commentsList)
                ab.add(c.toJson(bfactory));
            retval.add("comments", ab);
        }
        
        // These marker keys are written but the JSON constructor does not read them.
        retval.add("JsonMode", "DUMP");
        retval.add("JsonNBClass", "ShoppingList");
        return retval;
    }
    

    // -------------------------------------------------------------------------
    // METHODS MANAGING PROPERTY-CHANGE EVENTS
    // -------------------------------------------------------------------------
    @Override
    public void addPropertyChangeListener(String propName, PropertyChangeListener p) {
        flagHandler.addPropertyChangeListener(propName, p);
    }


    @Override
    public void removePropertyChangeListener(String propName, PropertyChangeListener p) {
        flagHandler.removePropertyChangeListener(propName, p);
    }
    

    @Override
    public void flagDeleted() {
        flagHandler.flagDeleted();
    }
    

    @Override
    public void flagReplaced(IShoppingList o) {
        // The replacement's own addPropertyChangeListener is passed to the handler as a callback,
        // together with the replacement itself.
        flagHandler.flagReplaced(o, o::addPropertyChangeListener);
    }


    // -------------------------------------------------------------------------
    // METHODS OVERRIDDEN FROM OBJECT
    // -------------------------------------------------------------------------
    @Override
    public String toString() {
        // Comments are left out of this text.
        StringBuilder sb = new StringBuilder();
        sb.append("ShoppingList: ");
        sb.append("id: ").append(id);
        sb.append(", productId: ").append(productId);
        sb.append(", nonspecificItem: ").append(nonspecificItem);
        sb.append(", lastUpdated: ").append(lastUpdated);
        sb.append(", created: ").append(created);
        return sb.toString();
    }
}
