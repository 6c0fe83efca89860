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
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IProductBrand;
import uk.co.ixvotro.spi.IProductCategory;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IPurchaseItemLister;
import uk.co.ixvotro.spi.IRetailerHasProduct;
import uk.co.ixvotro.spi.IRetailerHasProductLister;
import uk.co.ixvotro.spi.IShoppingList;
import uk.co.ixvotro.spi.IShoppingListLister;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * MySQL implementation of IProduct.
 */
final class Product implements IProduct
{
    /**
     * Listeners and the deleted, replaced and child change flags live in this handler, so each
     * instance keeps its own listeners; an update re-constructor does not carry them across.
     */
    private final FlagHandler<IProduct> flagHandler
            = new FlagHandler<>(this);
    
    /** The id of the product */
    private final int id;
    /** The product category id */
    private final int productCategoryId;
    /** The plant species id (optional) */
    private final Integer plantSpeciesId;
    /** The plant variety id (optional) */
    private final Integer plantVarietyId;
    /** The product brand id (optional) */
    private final Integer productBrandId;
    /** The name of the product (e.g. "Potpourri", "Peas") */
    private final String name;
    /** Further information relating to the product (optional) */
    private final String nameDetail_1;
    /** Further information relating to the product (optional) */
    private final String nameDetail_2;
    /** A description of the product (optional) */
    private final String description;
    /** The date and time the product was last updated */
    private final LocalDateTime lastUpdated;
    /** The date and time the product was created */
    private final LocalDateTime created;
    /** A list of any comments associated with the product (optional) */
    private final List<Comment> commentsList;

    /**
     * Product constructor.
     * @param id The id of the product
     * @param productCategoryId the product category id
     * @param plantSpeciesId the plant species id
     * @param plantVarietyId The plant variety id
     * @param productBrandId The product brand id
     * @param name The product name
     * @param nameDetail_1 Further information relating to the product 
     * @param nameDetail_2 Further information relating to the product
     * @param description A description of the product
     * @param lastUpdated The date and time the product was last updated 
     * @param created The date and time the product was created
     * @param comments Optional comments for the product entry
     */
    Product(int id,
            int productCategoryId,
            Integer plantSpeciesId,
            Integer plantVarietyId,
            Integer productBrandId,
            String name,
            String nameDetail_1,
            String nameDetail_2,
            String description,
            LocalDateTime lastUpdated, 
            LocalDateTime created, 
            Comment...comments)
    {
        this.id = id;
        this.productCategoryId = productCategoryId;
        this.plantSpeciesId = plantSpeciesId;
        this.plantVarietyId = plantVarietyId;
        this.productBrandId = productBrandId;
        this.name = name;
        this.nameDetail_1 = nameDetail_1;
        this.nameDetail_2 = nameDetail_2;
        this.description = description;
        this.lastUpdated = lastUpdated;
        this.created = created;
        // A null or empty varargs array gives the shared immutable empty list, so commentsList is
        // never null, though it may not accept additions.
        if (comments == null || comments.length <= 0)
            commentsList = Collections.emptyList();
        else
            commentsList = new ArrayList<>(Arrays.asList(comments));
    }
    
    /**
     * Product Constructor, update re-constructor.
     * @param other The existing Product entry to be updated.
     * @param comments An optional comment for the product entry
     */
    Product(Product other, Comment...comments)
    {
        // Arrays.asList of a null varargs array throws, so passing an explicit null Comment[]
        // fails here rather than reaching the null check in the list constructor.
        this(other, Arrays.asList(comments));
    }
    
    /**
     * Product Constructor, update re-constructor.
     * @param other The existing Product entry to be updated.
     * @param comments A list of comments for the product entry
     */
    Product(Product other, List<Comment> comments)
    {
        this.id = other.id;
        this.productCategoryId = other.productCategoryId;
        this.plantSpeciesId = other.plantSpeciesId;
        this.plantVarietyId = other.plantVarietyId;
        this.productBrandId = other.productBrandId;
        this.name = other.name;
        this.nameDetail_1 = other.nameDetail_1;
        this.nameDetail_2 = other.nameDetail_2;
        this.description = other.description;
        this.lastUpdated = other.lastUpdated;
        this.created = other.created;
        // When nothing is added, the new entry shares the old list object; because neither
        // instance ever mutates its list after construction, the sharing stays invisible.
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
            // Existing comments come first and new ones follow, so a single update with one
            // comment on an entry that already has two gives three, in that order.
            list.addAll(comments);
            this.commentsList = list;
        }
    }
    
    /**
    * Product constructor from JsonObject, JSON import
    * @param jso The Json object
    */
    Product(JsonObject jso)
    {
        // A missing id reads as -1, so imported entries without a key can be told apart from
        // stored ones, which have real ids.
        this.id = jso.getInt("id", -1);
        // productCategoryId is mandatory: the no-default getInt throws if the key is absent or is
        // not a number.
        this.productCategoryId = jso.getInt("productCategoryId");
        // Both a missing key and an explicit JSON null map to a Java null, matching the addNull
        // output of toJson.
        if (jso.containsKey("plantSpeciesId") && !jso.isNull("plantSpeciesId"))
            this.plantSpeciesId = jso.getInt("plantSpeciesId");
        else
            this.plantSpeciesId = null;
        if (jso.containsKey("plantVarietyId") && !jso.isNull("plantVarietyId"))
            this.plantVarietyId = jso.getInt("plantVarietyId");
        else
            this.plantVarietyId = null;
        if (jso.containsKey("productBrandId") && !jso.isNull("productBrandId"))
            this.productBrandId = jso.getInt("productBrandId");
        else
            this.productBrandId = null;
        this.name = jso.getString("name");
        if (jso.containsKey("nameDetail_1") 
                && !jso.isNull("nameDetail_1"))
            this.nameDetail_1 = jso.getString("nameDetail_1");
        else
            this.nameDetail_1 = null;
        if (jso.containsKey("nameDetail_2") 
                && !jso.isNull("nameDetail_2"))
            this.nameDetail_2 = jso.getString("nameDetail_2");
        else
            this.nameDetail_2 = null;
        if (jso.containsKey("description") 
                && !jso.isNull("description"))
            this.description = jso.getString("description");
        else
            this.description = null;

        // Timestamps must be ISO-8601 strings, as written by toJson; a missing value or other
        // format throws during parsing.
        this.lastUpdated = LocalDateTime.parse(jso.getString("lastUpdated"));
        this.created = LocalDateTime.parse(jso.getString("created"));
        // An absent comments key gives null here, which is treated the same as an empty array.
        JsonArray jsonCommentsList = jso.getJsonArray("comments");
        if (jsonCommentsList == null || jsonCommentsList.isEmpty())
            this.commentsList = Collections.emptyList();
        else
        {
            // This list stays mutable, unlike the empty-list branch, but it is only filled within
            // this constructor.
            this.commentsList = new ArrayList<>(jsonCommentsList.size());
            for (JsonObject c : jsonCommentsList
                                    .getValuesAs(JsonObject.class))
            {
                // Each array element must be a JSON object; getValuesAs fails on other value
                // types.
                commentsList.add(new Comment(c));
            }
        }
    }

    /**
     * Get the id of the product.
     * Convenience accessor, to help with SQL construction.
     * @return The id of the product.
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
        return NotebookEntryType.PRODUCT;
    }

     /**
     * Get the productCategoryId of the product.
     * Convenience accessor, to help with SQL construction.
     * @return The id of the product category which links to the productCategory.
     */
    int getProductCategoryId()
    {
        return productCategoryId;
    }
    
    @Override
    public IProductCategory getProductCategory()
    {
        // Inter-module link
        return MySQLCache.cacheProductCategory.get(productCategoryId);
    }

    /**
     * Get the plantSpeciesId of the product.
     * Convenience accessor, to help with SQL construction.
     * this is optional, it could be null
     * @return The id of the plant species which links to the plantSpecies.
     */
    Integer getPlantSpeciesId()
    {
        return plantSpeciesId;
    }
    
    @Override
    public Optional<IPlantSpecies> getPlantSpecies()
    {
        // Inter-module link
        return Optional.ofNullable(MySQLCache.cachePlantSpecies.get(plantSpeciesId));
    }

    /**
     * Get the plantVarietyId of the product.
     * Convenience accessor, to help with SQL construction.
     * this is optional, it could be null
     * @return The id of the plant variety which links to the plantVariety.
     */
    Integer getPlantVarietyId()
    {
        return plantVarietyId;
    }
    
    @Override
    public Optional<IPlantVariety> getPlantVariety()
    {
        // Inter-module link
        return Optional.ofNullable(MySQLCache.cachePlantVariety.get(plantVarietyId));
    }

    /**
     * Get the productBrandId of the product.
     * Convenience accessor, to help with SQL construction.
     * @return The id of the product brand which links to the productBrand.
     */
    Integer getProductBrandId()
    {
        return productBrandId;
    }
    
    @Override
    public Optional<IProductBrand> getProductBrand()
    {
        // Inter-module link
        return Optional.ofNullable(MySQLCache.cacheProductBrand
                                    .get(productBrandId));
    }   
    @Override
    public String getName()
    {
        return name;
    }
    
    @Override
    public Optional<String> getNameDetail_1()
    {
        return Optional.ofNullable(nameDetail_1);
    }
    
    @Override
    public Optional<String> getNameDetail_2()
    {
        return Optional.ofNullable(nameDetail_2);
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
        // Keys are compared with equals on boxed Integers, because == would only hold for small
        // cached values.
        return other.getKey().equals(getKey());
    }

    @Override
    public IPurchaseItemLister getPurchaseItem()
    {
        // Child link
        return new PurchaseItemLister().product(this);
    }

    @Override
    public IRetailerHasProductLister getRetailerHasProduct()
    {
        // Child link
        return new RetailerHasProductLister().product(this);
    }

    @Override
    public IShoppingListLister getShoppingList()
    {
        // Child link
        return new ShoppingListLister().product(this);
    }
    
    /**
     * A fresh copy each call, so callers may change the returned list without affecting this
     * entry.
     */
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
        
        // Every field apart from comments is always written, using an explicit null where unset,
        // so the JSON constructor sees either a value or a null for each key.
        jsonBuilder.add("id", id);
        jsonBuilder.add("productCategoryId", productCategoryId);
        // Nullable ints must be manually checked.
        if (plantSpeciesId != null)
            jsonBuilder.add("plantSpeciesId", plantSpeciesId);
        else
            jsonBuilder.addNull("plantSpeciesId");  
        if (plantVarietyId != null)
            jsonBuilder.add("plantVarietyId", plantVarietyId);
        else
            jsonBuilder.addNull("plantVarietyId");    
        if (productBrandId != null)
            jsonBuilder.add("productBrandId", productBrandId);
        else
            jsonBuilder.addNull("productBrandId");    
        jsonBuilder.add("name", name);
        // Nullable Strings must be manually checked.
        if(nameDetail_1 != null)
            jsonBuilder.add("nameDetail_1", nameDetail_1);
        else
            jsonBuilder.addNull("nameDetail_1");
        if(nameDetail_2 != null)
            jsonBuilder.add("nameDetail_2", nameDetail_2);
        else
            jsonBuilder.addNull("nameDetail_2");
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
            // An empty comments list writes no key at all, which the JSON constructor reads back
            // as an empty list.
            jsonBuilder.add("comments", arrayBuilder);
        }
        
        // Mark this as a data dump entry and name its class
        jsonBuilder.add("JsonMode", "DUMP");
        // This class name must match what the import side uses to choose this constructor.
        jsonBuilder.add("JsonNBClass", "Product");
        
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
    public void flagReplaced(IProduct replacement)
    {
        // The replacement is handed its own listener registration so existing listeners can be
        // moved to the new entry.
        flagHandler.flagReplaced(replacement, replacement::addPropertyChangeListener);
    }

    @Override
    public void flagChildDeleted(IPurchaseItem purchaseItem)
    {
        // The property name given here is the one listeners for purchase item changes must
        // register under.
        flagHandler.flagChildDeleted("PurchaseItem", purchaseItem);
    }

    @Override
    public void flagChildAdded(IPurchaseItem purchaseItem)
    {
        flagHandler.flagChildAdded("PurchaseItem", purchaseItem);
    }

    @Override
    public void flagChildDeleted(IRetailerHasProduct retailerHasProduct)
    {
        flagHandler.flagChildDeleted("RetailerHasProduct", retailerHasProduct);
    }

    @Override
    public void flagChildAdded(IRetailerHasProduct retailerHasProduct)
    {
        flagHandler.flagChildAdded("RetailerHasProduct", retailerHasProduct);
    }

    @Override
    public void flagChildDeleted(IShoppingList shoppingList)
    {
        flagHandler.flagChildDeleted("ShoppingList", shoppingList);
    }

    @Override
    public void flagChildAdded(IShoppingList shoppingList)
    {
        flagHandler.flagChildAdded("ShoppingList", shoppingList);
    }
    
    @Override
    public String toString()
    {
        return "Product: id: " + id 
                + ", productCategoryId: " + productCategoryId 
                + ", plantSpeciesId: " + plantSpeciesId
                + ", plantVarietyId: " + plantVarietyId
                + ", productBrandId: " + productBrandId
                + ", name: " + name
                + ", nameDetail_1: " + nameDetail_1
                + ", nameDetail_2: " + nameDetail_2
                + ", description: " + description
                + ", lastUpdated: " + lastUpdated
                + ", created: " + created;
    }
}
