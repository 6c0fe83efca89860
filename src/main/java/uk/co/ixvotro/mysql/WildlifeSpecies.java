package uk.co.ixvotro.mysql;

import jakarta.json.JsonArray;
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
import uk.co.ixvotro.spi.IWildlife;
import uk.co.ixvotro.spi.IWildlifeLister;
import uk.co.ixvotro.spi.IWildlifeSpecies;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * The implementation of a wildlife species for the application.
 */
final class WildlifeSpecies implements IWildlifeSpecies {

    private final FlagHandler<IWildlifeSpecies> flagHandler = new FlagHandler<>(this);
    
    private final int id;
    private final String name;
    private final String description;
    private final LocalDateTime lastUpdated;
    private final LocalDateTime created;
    private final List<Comment> commentsList;
    
    /**
     * Create a new instance
     * 
     * @param id      the id
     * @param name    the name
     * @param description the optional description
     * @param lastUpdated the date/time of last update
     * @param created  the date/time created
     * @param comments any comments
     */
    WildlifeSpecies(final int id,
                    final String name,
                    final String description,
                    final LocalDateTime lastUpdated,
                    final LocalDateTime created,
                    final Comment... comments) {
        
        super();
        
        this.id = id;
        this.name = name;
        this.description = description;
        this.lastUpdated = lastUpdated;
        this.created = created;
        
        // With no comments, the list is the shared immutable empty list. Otherwise it is a new
        // mutable list.
        if (comments != null && comments.length > 0)
            this.commentsList = new ArrayList<>(Arrays.asList(comments));
        else
            this.commentsList = Collections.emptyList();

    }
    
    
    /** Create a new instance from an existing instance and additional comments
     * 
     * @param ws the wildlife species
     * @param comments any comments
     */
    WildlifeSpecies(final WildlifeSpecies ws, final Comment... comments) {
        this(ws, Arrays.asList(comments));
    }
    
    
    /** Create a new instance from an existing instance and additional comments
     * @param ws the wildlife species
     * @param comments any comments
     */
    WildlifeSpecies(final WildlifeSpecies ws, final List<Comment> comments) {
        
        super();
        
        this.id = ws.id;
        this.name = ws.name;
        this.description = ws.description;
        this.lastUpdated = ws.lastUpdated;
        this.created = ws.created;
        
        
        // Existing comments stay first and the new ones follow, in the order given. When there are
        // no new comments, this instance shares ws's list instead of copying it.
        if (comments != null && comments.size() > 0) {
            if (ws.commentsList.size() > 0) {
                this.commentsList = new ArrayList<>(ws.commentsList);
                this.commentsList.addAll(comments);
            } else {
                this.commentsList = new ArrayList<>(comments);
            }
        } else 
            this.commentsList = ws.commentsList;
        
    }
    
    /** Create a new instance, read from a Json Object.
     * 
     * @param jobj the JSON Object 
     */
    WildlifeSpecies(final JsonObject jobj) {
        
        super();
        
        // id falls back to -1 when absent. name is required, and a missing name makes getString
        // throw.
        this.id = jobj.getInt("id", -1);
        this.name = jobj.getString("name");

        // description ends up null when the key is missing or holds JSON null, the form toJson
        // writes.
        if (jobj.containsKey("description") && !(jobj.isNull("description"))) {
            this.description = jobj.getString("description");
        } else {
            this.description = null;
        }
        
        // Timestamps must be in ISO-8601 form, which LocalDateTime.toString writes in toJson.
        this.lastUpdated = LocalDateTime.parse(jobj.getString("lastUpdated"));
        this.created = LocalDateTime.parse(jobj.getString("created"));
        
        final JsonArray arr = jobj.getJsonArray("comments");
        
        // A missing or empty comments array gives the immutable empty list, matching toJson, which
        // leaves the key out when there are no comments.
        if (arr != null && !arr.isEmpty()) {
            commentsList = new ArrayList<>(arr.size());
            
            for (final JsonObject temp : arr.getValuesAs(JsonObject.class)) {
                commentsList.add(new Comment(temp));
            }
        } else {
            this.commentsList = Collections.emptyList();
        }
        
    
    } // == JsonObject constructor 
    
    
    
    /**
     * Return the id.
     * @return the id
     */
    int getId() {
        return id;
    }

    
    @Override
    public Integer getKey() {
        return id;
    }
    
    
    /**
     * Return the Notebook Entry type
     * @return the type
     * 
     * @see INotebookEntry#getType()
     */
    @Override
    public NotebookEntryType getType() {
        
        return NotebookEntryType.WILDLIFESPECIES;
    }
    
    
    /**
     * Return the name.
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }
    
    
    /**
     * Return the description.
     * @return the description
     */
    @Override
    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }
    
    
    @Override
    public LocalDateTime getLastUpdated() {
        return lastUpdated;
    }

 
    @Override
    public LocalDateTime getCreated() {
        return created;
    }
    
    
    /**
     * Is this object the same as the passed object ?
     * <p>An instance is the same if the type and key are the same.
     * 
     * @param entry the NotebookEntry
     * @return true if this instance is the same
     * 
     * @see INotebookEntry#sameAs(uk.co.ixvotro.spi.INotebookEntry) 
     */
    @Override
    public boolean sameAs(INotebookEntry entry) {
        
        if (entry == null || entry.getType() != this.getType()) return false;
        
        // Keys are boxed Integers, so equals compares values where == could compare references.
        return entry.getKey().equals(this.getKey());
        
    }
    
    
    /**
     * Return the list of wildlife for this instance.
     * @return the list of wildlife
     */
    @Override
    public IWildlifeLister getWildlife() {
        // Returns an unfetched lister with only this species set. Call fetch to run it.
        return new WildlifeLister().wildlifeSpecies(WildlifeSpecies.this);
    }
    

    /**
     * @return the commentsList
     */
    @Override
    public List<IComment> getComments() {
        // A new list every time, so callers cannot change this instance's comments.
        return new ArrayList<>(commentsList);
    }
    
    
    /** Create a JSON representation of this instance.
     * 
     * @param jbldrFactory the builder factory
     * @return a json object representation of the instance
     */
    JsonObjectBuilder toJson(final JsonBuilderFactory jbldrFactory) {

        final var objBldr = jbldrFactory.createObjectBuilder();

        objBldr.add("id", id);
        objBldr.add("name", name);
        if (description != null)
            objBldr.add("description", description);
        else
            objBldr.addNull("description");
        objBldr.add("lastUpdated", lastUpdated.toString());
        objBldr.add("created", created.toString());

        if (commentsList != null && !commentsList.isEmpty()) {
            final var arrBldr = jbldrFactory.createArrayBuilder(); 
            for (var cmt : commentsList)
                arrBldr.add(cmt.toJson(jbldrFactory));
            objBldr.add("comments", arrBldr);
        }
        
        // These two fields label the object as a dump of WildlifeSpecies.
        objBldr.add("JsonMode", "DUMP");
        objBldr.add("JsonNBClass", "WildlifeSpecies");
        
        return objBldr;
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        flagHandler.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        flagHandler.removePropertyChangeListener(propertyName, listener);
    }
    
    
    
    @Override
    public void flagDeleted() {
        flagHandler.flagDeleted();
    }

    @Override
    public void flagReplaced(IWildlifeSpecies replacedBy) {
        flagHandler.flagReplaced(replacedBy, replacedBy::addPropertyChangeListener);
    }

    @Override
    public void flagChildDeleted(IWildlife deleted) {
        flagHandler.flagChildDeleted("Wildlife", deleted);
    }

    @Override
    public void flagChildAdded(IWildlife added) {
        flagHandler.flagChildAdded("Wildlife", added);
    }
   
    
    @Override
    public String toString() {
        
        return "WildlifeSpecies: id: " + id + ", name: " + name + ", description: " + description
             + ", lastUpdated: " + lastUpdated + ", created: " + created;
    }

    

}
