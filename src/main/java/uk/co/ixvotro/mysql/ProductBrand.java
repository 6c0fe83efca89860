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
import uk.co.ixvotro.spi.IProductBrand;
import uk.co.ixvotro.spi.IProductLister;
import uk.co.ixvotro.spi.IRetailer;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * MySQL implementation of IProductBrand.
 */
final class ProductBrand implements IProductBrand
{
    /**
     * Each brand holds its own listeners and flag state; an update re-constructor starts with a
     * new handler and no listeners.
     */
    private final FlagHandler<IProductBrand> flagHandler
            = new FlagHandler<>(this);
    
    /** The id of the product brand */
    private final int id;
    /** The own brand retailer id (optional) */
    private final Integer ownBrandRetailerId;
    /** The name of the product brand */
    private final String name;
    /** A description of the product brand (optional) */
    private final String description;
    /** The date and time the product brand was last updated */
    private final LocalDateTime lastUpdated;
    /** The date and time the product brand was created */
    private final LocalDateTime created;
    /** A list of any comments associated with the product brand (optional) */
    private final List<Comment> commentsList;

    /**
     * ProductBrand constructor.
     * @param id The id of the product_brand
     * @param ownBrandRetailerId the own brand retailer id
     * @param name The product brand name
     * @param description A description of the product brand
     * @param lastUpdated The date and time the product brand was last updated 
     * @param created The date and time the product brand was created
     * @param comments Optional comments for the product brand entry
     */
    ProductBrand(int id,
            Integer ownBrandRetailerId,
            String name,
            String description,
            LocalDateTime lastUpdated, 
            LocalDateTime created, 
            Comment...comments)
    {
        this.id = id;
        this.ownBrandRetailerId = ownBrandRetailerId;
        this.name = name;
        this.description = description;
        this.lastUpdated = lastUpdated;
        this.created = created;
        // A null or empty varargs array yields the immutable empty list, so commentsList is never
        // null.
        if (comments == null || comments.length <= 0)
            commentsList = Collections.emptyList();
        else
            commentsList = new ArrayList<>(Arrays.asList(comments));
    }
    
    /**
     * ProductBrand Constructor, update re-constructor.
     * @param other The existing ProductBrand entry to be updated.
     * @param comments An optional comment for the product brand entry
     */
    ProductBrand(ProductBrand other, Comment...comments)
    {
        // An explicit null Comment[] throws in Arrays.asList before the null check in the list
        // constructor can apply.
        this(other, Arrays.asList(comments));
    }
    
    /**
     * ProductBrand Constructor, update re-constructor.
     * @param other The existing ProductBrand entry to be updated.
     * @param comments A list of comments for the product brand entry
     */
    ProductBrand(ProductBrand other, List<Comment> comments)
    {
        this.id = other.id;
        this.ownBrandRetailerId = other.ownBrandRetailerId;
        this.name = other.name;
        this.description = other.description;
        this.lastUpdated = other.lastUpdated;
        this.created = other.created;
        // With no new comments the old list is shared; this is harmless as neither instance
        // changes it after construction.
        if (comments == null || comments.size() <= 0)
            // Nothing added - use existing comments list (may be empty)
            this.commentsList = other.commentsList;
        else if (other.commentsList.size() <= 0)
            // No comments on old entry list, use new comments
            this.commentsList = new ArrayList<>(comments);
        else
        {
            // Add new comments to existing
            List<Comment> list = new ArrayList<>(other.commentsList);
            // New comments are appended after existing ones, keeping the earlier order.
            list.addAll(comments);
            this.commentsList = list;
        }
    }
    
    /**
    * ProductBrand constructor from JsonObject, JSON import
    * @param jso The Json object
    */
    ProductBrand(JsonObject jso)
    {
        // A missing id becomes -1 for entries that are not yet stored.
        this.id = jso.getInt("id", -1);
        // A missing key and a JSON null both give a brand with no own-brand retailer.
        if (jso.containsKey("ownBrandRetailerId") 
                && !jso.isNull("ownBrandRetailerId"))
            this.ownBrandRetailerId = jso.getInt("ownBrandRetailerId");
        else
            this.ownBrandRetailerId = null;
        this.name = jso.getString("name");
        if (jso.containsKey("description") 
                && !jso.isNull("description"))
            this.description = jso.getString("description");
        else
            this.description = null;

        // Timestamps must be ISO-8601 text, matching what toJson writes.
        this.lastUpdated = LocalDateTime.parse(jso.getString("lastUpdated"));
        this.created = LocalDateTime.parse(jso.getString("created"));
        JsonArray jsonCommentsList = jso.getJsonArray("comments");
        if (jsonCommentsList == null || jsonCommentsList.isEmpty())
            this.commentsList = Collections.emptyList();
        else
        {
            this.commentsList = new ArrayList<>(jsonCommentsList.size());
            for (JsonObject c : jsonCommentsList
                                    .getValuesAs(JsonObject.class))
            {
                commentsList.add(new Comment(c));
            }
        }
    }

    /**
     * Get the id of the product brand.
     * Convenience accessor, to help with SQL construction.
     * @return The id of the brand.
     */
    int getId()
    {
        return id;
    }
    
    @Override
    public Integer getKey()
    {
        return id;
    }

    @Override
    public NotebookEntryType getType()
    {
        return NotebookEntryType.PRODUCTBRAND;
    }

    /**
     * Get the ownBrandRetailerId of the product brand.
     * Convenience accessor, to help with SQL construction.
     * @return The id of the own brand retailer.
     */
    Integer getOwnBrandRetailerId()
    {
        return ownBrandRetailerId;
    }
    
    /**
     * A null ownBrandRetailerId is passed straight to the cache; an empty result relies on that
     * lookup returning null.
     */
    @Override
    public Optional<IRetailer> getRetailer()
    {
        // Inter-module link
        return Optional.ofNullable(MySQLCache.cacheRetailer
                                    .get(ownBrandRetailerId));
    }
    
    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public Optional<String> getDescription()
    {
        return Optional.ofNullable(description);
    }
   
    @Override
    public LocalDateTime getLastUpdated()
    {
        return lastUpdated;
    }

    @Override
    public LocalDateTime getCreated()
    {
        return created;
    }

    @Override
    public boolean sameAs(INotebookEntry other)
    {
        if (other == null || other.getType() != getType())
            return false;
        // equals is used because boxed Integer keys are not reliably identical objects.
        return other.getKey().equals(getKey());
    }

    @Override
    public IProductLister getProduct()
    {
        // Child link: the products of this product brand
        return new ProductLister().productBrand(this);
    }
    
    @Override
    public List<IComment> getComments()
    {
        // Copied into a List<IComment> because Java generics aren't co-variant.
        return new ArrayList<>(commentsList);
    }

        
    /**
     * Dump the contents of this object to JSON.
     * @param jsonBuilderFactory A JSON builder factory
     * @return The JSON object builder, containing this object's contents
     */
    JsonObjectBuilder toJson(JsonBuilderFactory jsonBuilderFactory)
    {
        JsonObjectBuilder jsonBuilder = jsonBuilderFactory.createObjectBuilder();
        
        jsonBuilder.add("id", id);
        // Nullable ints must be manually checked.
        if (ownBrandRetailerId != null)
            jsonBuilder.add("ownBrandRetailerId", ownBrandRetailerId);
        else
            jsonBuilder.addNull("ownBrandRetailerId");  
        jsonBuilder.add("name", name);
        // Nullable Strings must be manually checked.
        if(description != null)
            jsonBuilder.add("description", description);
        else
            jsonBuilder.addNull("description");
        // LocalDateTimes are written out in ISO-8601 format
        jsonBuilder.add("lastUpdated", lastUpdated.toString());
        jsonBuilder.add("created", created.toString());        
        // Comments are only written when present
        if (commentsList != null && !commentsList.isEmpty())
        {
            JsonArrayBuilder arrayBuilder
                    = jsonBuilderFactory.createArrayBuilder();
            for (Comment c : commentsList)
            {
                arrayBuilder.add(c.toJson(jsonBuilderFactory));
            }
            // The comments key is left out when the list is empty, and the JSON constructor treats
            // that as no comments.
            jsonBuilder.add("comments", arrayBuilder);
        }
        
        // Mark this as a data dump entry and name its class
        jsonBuilder.add("JsonMode", "DUMP");
        // This value must match the class name the importer uses to choose the constructor.
        jsonBuilder.add("JsonNBClass", "ProductBrand");
        
        return jsonBuilder;
    }
    
    @Override
    public void addPropertyChangeListener(String property,
                                          PropertyChangeListener listener)
    {
        flagHandler.addPropertyChangeListener(property, listener);
    }

    @Override
    public void removePropertyChangeListener(String property,
                                             PropertyChangeListener listener)
    {
        flagHandler.removePropertyChangeListener(property, listener);
    }

    @Override
    public void flagDeleted()
    {
        flagHandler.flagDeleted();
    }

    @Override
    public void flagReplaced(IProductBrand replacement)
    {
        // The replacement takes on this brand's listeners through its own registration method.
        flagHandler.flagReplaced(replacement, replacement::addPropertyChangeListener);
    }

    @Override
    public void flagChildDeleted(IProduct product)
    {
        // Child product events are fired under the "Product" property name.
        flagHandler.flagChildDeleted("Product", product);
    }

    @Override
    public void flagChildAdded(IProduct product)
    {
        flagHandler.flagChildAdded("Product", product);
    }

    @Override
    public String toString()
    {
        return "ProductBrand: id: " + id 
                + ", ownBrandRetailerId: " + ownBrandRetailerId 
                + ", name: " + name
                + ", description: " + description
                + ", lastUpdated: " + lastUpdated
                + "created: " + created
                + ", ";
    }
}
