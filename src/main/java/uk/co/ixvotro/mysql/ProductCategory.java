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
import uk.co.ixvotro.spi.IProductCategory;
import uk.co.ixvotro.spi.IProductLister;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * MySQL implementation of IProductCategory.
 */
final class ProductCategory implements IProductCategory
{
    /**
     * Each category holds its own listeners and flag state; an update re-constructor starts with
     * a new handler and no listeners.
     */
    private final FlagHandler<IProductCategory> flagHandler
            = new FlagHandler<>(this);

    /** The id of the product category */
    private final int id;
    /** The name of the product category */
    private final String name;
    /** A description of the product category (optional) */
    private final String description;
    /** Whether products of this category are plant-like */
    private final boolean plantLike;
    /** The date and time the product category was last updated */
    private final LocalDateTime lastUpdated;
    /** The date and time the product category was created */
    private final LocalDateTime created;
    /** A list of any comments associated with the product category (optional) */
    private final List<Comment> commentsList;

    /**
     * ProductCategory constructor.
     * @param id The id of the product category
     * @param name The product category name
     * @param description A description of the product category
     * @param plantLike Whether products of this category are plant-like
     * @param lastUpdated The date and time the product category was last updated
     * @param created The date and time the product category was created
     * @param comments Optional comments for the product category entry
     */
    ProductCategory(int id,
            String name,
            String description,
            boolean plantLike,
            LocalDateTime lastUpdated,
            LocalDateTime created,
            Comment...comments)
    {
        // The comments array is copied into a fresh list below, so later changes to the caller's
        // array don't reach this category.
        this.id = id;
        this.name = name;
        this.description = description;
        this.plantLike = plantLike;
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
     * ProductCategory Constructor, update re-constructor.
     * @param other The existing ProductCategory entry to be updated.
     * @param comments An optional comment for the product category entry
     */
    ProductCategory(ProductCategory other, Comment...comments)
    {
        // This delegates to the list form, so both forms follow the same merging rules.
        this(other, Arrays.asList(comments));
    }

    /**
     * ProductCategory Constructor, update re-constructor.
     * @param other The existing ProductCategory entry to be updated.
     * @param comments A list of comments for the product category entry
     */
    ProductCategory(ProductCategory other, List<Comment> comments)
    {
        this.id = other.id;
        this.name = other.name;
        this.description = other.description;
        this.plantLike = other.plantLike;
        this.lastUpdated = other.lastUpdated;
        this.created = other.created;
        // Comments are never removed. The result is other's comments followed by the new ones.
        // When nothing is added the list is shared with other, not copied, and nothing in this
        // class changes commentsList once it has been built.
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
            // Existing comments come first, and new ones follow in the order given.
            list.addAll(comments);
            this.commentsList = list;
        }
    }

    /**
    * ProductCategory constructor from JsonObject, JSON import
    * @param jso The Json object
    */
    ProductCategory(JsonObject jso)
    {
        // A missing id becomes -1 for entries that are not yet stored.
        this.id = jso.getInt("id", -1);
        // name is required: getString throws if the key is missing or its value is not a string.
        this.name = jso.getString("name");
        // A missing description and a JSON null both become null, which is what toJson writes for
        // none.
        if (jso.containsKey("description")
                && !jso.isNull("description"))
            this.description = jso.getString("description");
        else
            this.description = null;
        // A missing plantLike reads as false.
        this.plantLike = jso.getBoolean("plantLike", false);

        // Timestamps must be ISO-8601 text, matching what toJson writes.
        this.lastUpdated = LocalDateTime.parse(jso.getString("lastUpdated"));
        this.created = LocalDateTime.parse(jso.getString("created"));
        // getJsonArray gives null for a missing key, which, like an empty array, gives the
        // immutable empty list.
        JsonArray jsonCommentsList = jso.getJsonArray("comments");
        if (jsonCommentsList == null || jsonCommentsList.isEmpty())
            this.commentsList = Collections.emptyList();
        else
        {
            // This list is filled only here in the constructor.
            this.commentsList = new ArrayList<>(jsonCommentsList.size());
            for (JsonObject c : jsonCommentsList
                                    .getValuesAs(JsonObject.class))
            {
                commentsList.add(new Comment(c));
            }
        }
    }

    /**
     * Get the id of the product category.
     * Convenience accessor, to help with SQL construction.
     * @return The id of the category.
     */
    int getId()
    {
        return id;
    }

    @Override
    public Integer getKey()
    {
        // sameAs compares these boxed ids with equals, so two categories with the same id match
        // even if their other fields differ.
        return id;
    }

    @Override
    public NotebookEntryType getType()
    {
        return NotebookEntryType.PRODUCTCATEGORY;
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
    public boolean isPlantLike()
    {
        return plantLike;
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
        // A null, or an entry of another type, never matches, even with an equal id.
        if (other == null || other.getType() != getType())
            return false;
        return other.getKey().equals(getKey());
    }

    @Override
    public IProductLister getProduct()
    {
        // Child link: the products of this product category
        return new ProductLister().productCategory(this);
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

        // The keys written here must match the ones the JsonObject constructor reads, because the
        // two form a round trip.
        jsonBuilder.add("id", id);
        jsonBuilder.add("name", name);
        // Nullable Strings must be manually checked.
        if (description != null)
            jsonBuilder.add("description", description);
        else
            jsonBuilder.addNull("description");
        jsonBuilder.add("plantLike", plantLike);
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
            jsonBuilder.add("comments", arrayBuilder);
        }

        // Mark this as a data dump entry and name its class
        jsonBuilder.add("JsonMode", "DUMP");
        jsonBuilder.add("JsonNBClass", "ProductCategory");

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
    public void flagReplaced(IProductCategory replacement)
    {
        // The replacement takes on this category's listeners through its own registration method.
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
        // Comments and listeners are left out of this text.
        return "ProductCategory: id: " + id
                + ", name: " + name
                + ", description: " + description
                + ", plantLike: " + plantLike
                + ", lastUpdated: " + lastUpdated
                + ", created: " + created;
    }
}
