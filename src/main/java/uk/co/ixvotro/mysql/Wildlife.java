/*
 * Holds one wildlife notebook entry as a value fixed at construction: species and optional
 * location are kept as ids and looked up through MySQLCache. Its comment list is also fixed at
 * construction, so adding comments means building a new Wildlife from an old one through the copy
 * constructors. The JsonObject constructor reads back what toJson writes. Property-change
 * listeners and the deleted or replaced notices are delegated to a FlagHandler bound to this
 * instance.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IWildlife;
import uk.co.ixvotro.spi.IWildlifeSpecies;
import uk.co.ixvotro.spi.NotebookEntryType;

final class Wildlife implements IWildlife {

    /**
     * This mean that immutable is not quite complete,
     * but is close enough
     */
    private final FlagHandler<IWildlife> flagHandler;
    private final int id;
    private final int wildlifeSpeciesId;
    /**
     * May be null when the entry has no location; toJson writes it as JSON null and getLocation
     * wraps the lookup in an Optional.
     */
    private final Integer locationId;
    private final LocalDate date;
    /**
     * May be null; getVariety exposes it as an Optional.
     */
    private final String variety;
    private final LocalDateTime lastUpdated;
    private final LocalDateTime created;
    /**
     * Holds either the shared immutable empty list or a list made for this object; no method here
     * changes it after construction, and getComments hands out copies.
     */
    private final List<Comment> commentsList;
    
    Wildlife(int id, final int wildlifeSpeciesId, final Integer locationId, 
            final LocalDate date, 
            final String variety, final LocalDateTime lastUpdated, 
            final LocalDateTime created, final Comment ... comments) {

        this.flagHandler = new FlagHandler<>(this);
        this.id = id;
        this.wildlifeSpeciesId = wildlifeSpeciesId;
        this.locationId = locationId;
        this.date = date;
        this.variety = variety;
        this.lastUpdated = lastUpdated;
        this.created = created;
        // With no comments, the immutable empty list is used; otherwise the comments are copied
        // into a new list.
        if (comments == null || comments.length == 0) {
            commentsList = Collections.emptyList();
        } else {
            this.commentsList = new ArrayList<>(Arrays.asList(comments));
        }
    }

    /**
     * Wraps the varargs as a list and delegates to the list constructor.
     */
    Wildlife(Wildlife w, final Comment ... comments) {
        this(w, Arrays.asList(comments));
    }

    /**
     * Copies every field of w and appends the new comments after w's own. With no new comments,
     * w's list is reused as is. When w has no comments, a new list is made from the new ones,
     * because w's list may then be the immutable empty list, which rejects addAll. For example, 2
     * existing comments plus 1 new give a new 3-element list, and w is unchanged.
     */
    Wildlife(Wildlife w, List<Comment> comments) {
        this.flagHandler = new FlagHandler<>(this);
        this.id = w.id;
        this.wildlifeSpeciesId = w.wildlifeSpeciesId;        
        this.locationId = w.locationId;
        this.date = w.date;
        this.variety = w.variety;
        this.lastUpdated = w.lastUpdated;
        this.created = w.created;
        if (comments == null || comments.size() <= 0) {
            this.commentsList = w.commentsList;            
        } else if (w.commentsList.size() > 0) {
            this.commentsList = new ArrayList<>(w.commentsList);
            this.commentsList.addAll(comments);
        } else {
            this.commentsList = new ArrayList<>(comments);
        }
    }
    
    /**
     * Reverses toJson. id falls back to -1 when absent, and locationId and variety become null
     * when missing or JSON null. Date and timestamps are parsed from ISO text. A missing or empty
     * comments array gives no comments, matching toJson, which leaves the array out when there are
     * none.
     */
    Wildlife(final JsonObject json) {
        this.flagHandler = new FlagHandler<>(this);
        this.id = json.getInt("id", -1);
        this.wildlifeSpeciesId = json.getInt("wildlifeSpeciesId");
        if (!json.containsKey("locationId") || json.isNull("locationId")) {
            this.locationId = null;
        } else {
            this.locationId = json.getInt("locationId");
        }
        this.date = LocalDate.parse(json.getString("date"));
        if (!json.containsKey("variety") || json.isNull("variety")) {
            this.variety = null;
        } else {
            this.variety = json.getString("variety");
        }
        this.lastUpdated = LocalDateTime.parse(json.getString("lastUpdated"));
        this.created = LocalDateTime.parse(json.getString("created"));
        JsonArray comments = json.getJsonArray("comments");
        if (comments == null || comments.isEmpty()) {
            this.commentsList = Collections.emptyList();
        } else {
            this.commentsList = new ArrayList<>(comments.size());            
            for (JsonObject commentObj : comments.getValuesAs(JsonObject.class)) {
                this.commentsList.add(new Comment(commentObj));
            }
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
        return NotebookEntryType.WILDLIFE;
    }

    int getWildlifeSpeciesId() {
        return wildlifeSpeciesId;
    }

    @Override
    public IWildlifeSpecies getWildlifeSpecies() {
        // Returns whatever the cache holds for the species id, with no database lookup.
        return MySQLCache.cacheWildlifeSpecies.get(wildlifeSpeciesId);
    }

    Integer getLocationId() {
        return locationId;
    }

    @Override
    public Optional<ILocation> getLocation() {
        // Empty when the cache lookup finds nothing.
        return Optional.ofNullable(MySQLCache.cacheLocation.get(locationId));
    }

    @Override
    public LocalDate getDate() {
        return date;
    }

    @Override
    public Optional<String> getVariety() {
        return Optional.ofNullable(variety);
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
    public boolean sameAs(INotebookEntry anotherEntry) {
        // Different entry types may share a key value, so the types are compared before the keys.
        if (anotherEntry == null || anotherEntry.getType() != this.getType()) {
            return false;
        }
        return anotherEntry.getKey().equals(this.getKey());
    }

    @Override
    public List<IComment> getComments() {
        // Returns a copy, so callers cannot change this entry's comments.
        return new ArrayList<>(commentsList);
    }

    /**
     * Nulls are written explicitly so the JsonObject constructor restores them as null. The
     * comments key appears only when there are comments, and each object carries the JsonMode and
     * JsonNBClass tags.
     */
    JsonObjectBuilder toJson(final JsonBuilderFactory bf) {
        JsonObjectBuilder ob = bf.createObjectBuilder();

        ob.add("id", id);
        ob.add("wildlifeSpeciesId", wildlifeSpeciesId);
        if (locationId != null) {
            ob.add("locationId", locationId);
        } else {
            ob.addNull("locationId");
        }
        ob.add("date", date.toString());
        if (variety != null) {
            ob.add("variety", variety);
        } else {
            ob.addNull("variety");
        }
        ob.add("lastUpdated", lastUpdated.toString());
        ob.add("created", created.toString());
        if (commentsList != null && !commentsList.isEmpty()) {
            JsonArrayBuilder ab = bf.createArrayBuilder();
            for (Comment comment : commentsList) {
                ab.add(comment.toJson(bf));
            }
            ob.add("comments", ab);
        }
        
        ob.add("JsonMode", "DUMP");
        ob.add("JsonNBClass", "Wildlife");
        return ob;
    }

    @Override
    public void addPropertyChangeListener(String instanceName, PropertyChangeListener listener) {
        flagHandler.addPropertyChangeListener(instanceName, listener);
    }

    @Override
    public void removePropertyChangeListener(String instanceName, PropertyChangeListener listener) {
        flagHandler.removePropertyChangeListener(instanceName, listener);
    }

    @Override
    public void flagDeleted() {
        flagHandler.flagDeleted();
    }

    @Override
    public void flagReplaced(IWildlife replacement) {
        // The handler receives the replacement together with a reference to its
        // addPropertyChangeListener method.
        flagHandler.flagReplaced(replacement, replacement::addPropertyChangeListener);
    }
    
    @Override
    public String toString() {
        // Comments are left out of the text.
        return ("Wildlife: id: " + id + ", wildlifeSpeciesId: " + wildlifeSpeciesId +
                ", locationId: " + locationId + ", date: " + date +
                ", variety: " + variety + ", lastUpdated: " + lastUpdated +
                ", created: " + created);
    }
}
