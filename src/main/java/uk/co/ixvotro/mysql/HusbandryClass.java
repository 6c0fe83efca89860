/*
 * Holds one immutable husbandry class notebook entry: a name, an optional description, a terminal
 * flag, timestamps and comments. It is built from field values, from a copy of another class with
 * comments appended, or from a JSON object in the shape toJson writes. Husbandry, reminder and
 * to-do list children are reached through new listers already limited to this class. Their add or
 * delete signals, like listener registration, go through one FlagHandler per instance.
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
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.IHusbandryLister;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IReminder;
import uk.co.ixvotro.spi.IReminderLister;
import uk.co.ixvotro.spi.IToDoList;
import uk.co.ixvotro.spi.IToDoListLister;
import uk.co.ixvotro.spi.NotebookEntryType;

final class HusbandryClass implements IHusbandryClass {
    
    HusbandryClass(int id,
            String name,
            String description,
            boolean terminal,
            LocalDateTime lastUpdated,
            LocalDateTime created,
            Comment... comments) {
        
        this.id = id;
        this.name = name;
        this.description = description;
        this.terminal = terminal;
        this.lastUpdated = lastUpdated;
        this.created = created;
        
        // No comments leaves the immutable empty list, so any later append must work on a copy.
        if (comments != null && comments.length > 0) {
            this.commentsList = new ArrayList<>(Arrays.asList(comments));
        }
        else {
            this.commentsList = Collections.emptyList();
        }
    }
    
    HusbandryClass(HusbandryClass husbandryClass, Comment... comments) {
        this(husbandryClass, Arrays.asList(comments));
    }
    
    /**
     * Every field, timestamps included, is copied from the source; only the comment list changes.
     */
    HusbandryClass(HusbandryClass husbandryClass, List<Comment> comments) {
        
        this.id = husbandryClass.id;
        this.name = husbandryClass.name;
        this.description = husbandryClass.description;
        this.terminal = husbandryClass.terminal;
        this.lastUpdated = husbandryClass.lastUpdated;
        this.created = husbandryClass.created;
        
        // With no new comments, the source's list object is shared. Otherwise the old comments
        // come first and the new ones follow in a fresh list, leaving the source untouched.
        if (comments != null && comments.size() > 0) {
            if (husbandryClass.commentsList.size() > 0) {
                this.commentsList = new ArrayList<>(husbandryClass.commentsList);
                this.commentsList.addAll(comments);
            }
            else {
                this.commentsList = new ArrayList<>(comments);
            }
        }
        else {
            this.commentsList = husbandryClass.commentsList;
        }
    }
    

    HusbandryClass(JsonObject json) {
        
        // A missing id becomes -1; name, lastUpdated and created are required, and their getters
        // throw when absent.
        this.id = json.getInt("id", -1);
        this.name = json.getString("name");

        // Absent and JSON-null descriptions both become null, matching the explicit null toJson
        // writes.
        if (json.containsKey("description") && !json.isNull("description")) {
            this.description = json.getString("description");
        }
        else {
            this.description = null;
        }
        
        // A missing terminal key reads as false.
        this.terminal = json.getBoolean("terminal", false);
        this.lastUpdated = LocalDateTime.parse(json.getString("lastUpdated"));
        this.created = LocalDateTime.parse(json.getString("created"));
        
        JsonArray comments = json.getJsonArray("comments");
        
        // A missing or empty comments array gives the immutable empty list. Otherwise each element
        // must be a JSON object and becomes a Comment.
        if (comments == null || comments.isEmpty()) {
            this.commentsList = Collections.emptyList();
        }
        else {
            this.commentsList = new ArrayList<>(comments.size());
            
            comments.getValuesAs(JsonObject.class)
            .forEach(c -> this.commentsList.add(new Comment(c)));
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
        return NotebookEntryType.HUSBANDRYCLASS;
    }


    @Override
    public String getName() {
        return this.name;
    }


    @Override
    public Optional<String> getDescription() {
        return Optional.ofNullable(this.description);
    }


    @Override
    public boolean isTerminal() {
        return this.terminal;
    }


    @Override
    public LocalDateTime getLastUpdated() {
        return this.lastUpdated;
    }


    @Override
    public LocalDateTime getCreated() {
        return this.created;
    }


    @Override
    public boolean sameAs(INotebookEntry entry) {
        // Matches only an entry of the same type with an equal key.
        return (entry != null && entry.getType() == this.getType()) ? entry.getKey().equals(this.getKey()) : false;
    }


    @Override
    public IHusbandryLister getHusbandry() {
        // Returns a new lister limited to this class, which the caller can narrow further before
        // fetching.
        return new HusbandryLister()
        .husbandryClass(this);
    }


    @Override
    public IReminderLister getReminder() {
        return new ReminderLister()
        .husbandryClass(this);
    }


    @Override
    public IToDoListLister getToDoList() {
        return new ToDoListLister()
        .husbandryClass(this);
    }


    @Override
    public List<IComment> getComments() {
        // Returns a copy, so callers cannot alter the stored comments.
        return new ArrayList<>(commentsList);
    }
    
    
    /**
     * Mirrors the JSON constructor's keys; the builder is returned unbuilt for the caller to place
     * in an array.
     */
    JsonObjectBuilder toJson(JsonBuilderFactory fact) {
        
        JsonObjectBuilder builder = fact.createObjectBuilder();
        
        builder.add("id", id);
        builder.add("name", name);
        
        if (this.description != null) {
            builder.add("description", this.description);
        }
        else {
            // A missing description is written as explicit null rather than omitted.
            builder.addNull("description");
        }
        
        builder.add("terminal", terminal);
        builder.add("lastUpdated", lastUpdated.toString());
        builder.add("created", created.toString());
        
        // The comments key appears only when there are comments, and the JSON constructor treats
        // its absence as none.
        if (commentsList != null && !commentsList.isEmpty()) {
            
            JsonArrayBuilder comments = fact.createArrayBuilder();
            
            commentsList.forEach(c -> comments.add(c.toJson(fact)));
            
            builder.add("comments", comments);
        }
        
        // These markers name the dump format and the entry class; the JSON constructor ignores
        // them.
        builder.add("JsonMode", "DUMP");
        builder.add("JsonNBClass", "HusbandryClass");
        
        return builder;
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
    public void flagReplaced(IHusbandryClass replacement) {
        // Passes the replacement together with its own listener-registration method to the
        // handler.
        flagHandler.flagReplaced(replacement, replacement::addPropertyChangeListener);
    }
    
    
	@Override
	public void flagChildDeleted(IHusbandry child) {

		flagHandler.flagChildDeleted("Husbandry", child);
	}

	@Override
	public void flagChildAdded(IHusbandry child) {

        flagHandler.flagChildAdded("Husbandry", child);
	}


	@Override
	public void flagChildDeleted(IReminder child) {

        flagHandler.flagChildDeleted("Reminder", child);
	}


	@Override
	public void flagChildAdded(IReminder child) {

        flagHandler.flagChildAdded("Reminder", child);
	}


	@Override
	public void flagChildDeleted(IToDoList child) {

        flagHandler.flagChildDeleted("ToDoList", child);
	}


	@Override
	public void flagChildAdded(IToDoList child) {

        flagHandler.flagChildAdded("ToDoList", child);
	}


	
	@Override
	public String toString() {
	    // Comments are not included.
	    return "HusbandryClass: id: " + this.id +
	            ", name: " + this.name +
	            ", description: " + this.description +
	            ", terminal: " + this.terminal +
	            ", lastUpdated: " + this.lastUpdated +
	            ", created: " + this.created;
	}


	/**
	 * Created with this entry as its source during field initialisation; all listener and flag
	 * calls delegate to it.
	 */
	private final FlagHandler<IHusbandryClass> flagHandler = new FlagHandler<>(this);
    
    private final int id;
    private final String name;
    private final String description;
    private final boolean terminal;
    private final LocalDateTime lastUpdated;
    private final LocalDateTime created;
    
    /**
     * Never null: either a mutable ArrayList or the immutable empty list.
     */
    private final List<Comment> commentsList;
}
