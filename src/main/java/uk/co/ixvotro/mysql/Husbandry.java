/*
 * Holds one immutable husbandry notebook entry as plain ids plus a date, quantity, timestamps and
 * comments. Those ids are resolved to full objects through the shared MySQLCache maps only when a
 * getter asks. Instances come from three constructors: direct field values, a copy of an existing
 * entry with extra comments appended, or a JSON object. toJson writes the same keys the JSON
 * constructor reads, so a dump can be read back. Listener registration and deleted, replaced or
 * child-change signals all go to one FlagHandler per instance, and child to-do lists and reminders
 * are reached through new listers already limited to this entry.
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

import uk.co.ixvotro.spi.IAffliction;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IReminder;
import uk.co.ixvotro.spi.IReminderLister;
import uk.co.ixvotro.spi.IToDoList;
import uk.co.ixvotro.spi.IToDoListLister;
import uk.co.ixvotro.spi.NotebookEntryType;

final class Husbandry implements IHusbandry {
    
    /**
     * The variety, terminal affliction and location ids and the quantity may be null; the three
     * plain ints are required ids.
     */
    Husbandry(int id, int husbandryClassId, int plantSpeciesId, Integer plantVarietyId, Integer terminalAfflictionId, Integer locationId, LocalDate date, String quantity, LocalDateTime lastUpdated, LocalDateTime created, Comment... comments) {
        
        this.id = id;
        this.husbandryClassId = husbandryClassId;
        this.plantSpeciesId = plantSpeciesId;
        this.plantVarietyId = plantVarietyId;
        this.terminalAfflictionId = terminalAfflictionId;
        this.locationId = locationId;
        this.date = date;
        this.quantity = quantity;
        this.lastUpdated = lastUpdated;
        this.created = created;
        
        // With comments the list is a fresh mutable ArrayList; with none it is the shared
        // immutable empty list, which is why the copy constructor copies before it ever appends.
        if (comments != null && comments.length > 0) {
            this.commentsList = new ArrayList<>(Arrays.asList(comments));
        }
        else {
            this.commentsList = Collections.emptyList();
        }
    }
    
    /**
     * Appends comments to a copy of an existing entry; every other field is carried over
     * unchanged.
     */
    Husbandry(Husbandry husbandry, Comment... comments) {
        this(husbandry, Arrays.asList(comments));
    }
    
    Husbandry(Husbandry husbandry, List<Comment> comments) {
        
        this.id = husbandry.id;
        this.husbandryClassId = husbandry.husbandryClassId;
        this.plantSpeciesId = husbandry.plantSpeciesId;
        this.plantVarietyId = husbandry.plantVarietyId;
        this.terminalAfflictionId = husbandry.terminalAfflictionId;
        this.locationId = husbandry.locationId;
        this.date = husbandry.date;
        this.quantity = husbandry.quantity;

        // Timestamps are copied rather than refreshed, so adding comments does not change when the
        // entry counts as last updated.
        this.lastUpdated = husbandry.lastUpdated;
        this.created = husbandry.created;
        
        // There are three cases. With no new comments, the source's list object is shared. With
        // new comments on an entry that has none, the list holds just the new ones. Otherwise the
        // old comments come first and the new ones follow. The source list is never modified,
        // since it may be the immutable empty list.
        if (comments != null && !comments.isEmpty()) {
            if (!husbandry.commentsList.isEmpty()) {
                this.commentsList = new ArrayList<>(husbandry.commentsList);
                this.commentsList.addAll(comments);
            }
            else {
                this.commentsList = new ArrayList<>(comments);
            }
        }
        else {
            this.commentsList = husbandry.commentsList;
        }
    }

    
    /**
     * Rebuilds an entry from the shape toJson writes. A missing id becomes -1, while
     * husbandryClassId, plantSpeciesId, date, lastUpdated and created are required, and getInt or
     * getString throws when one of them is absent.
     */
    Husbandry(JsonObject json) {
        
        this.id = json.getInt("id", -1);
        this.husbandryClassId = json.getInt("husbandryClassId");
        this.plantSpeciesId = json.getInt("plantSpeciesId");

        // An absent key and one set to JSON null both end as a null id, matching the explicit
        // nulls toJson writes.
        if (json.containsKey("plantVarietyId") && !json.isNull("plantVarietyId")) {
            this.plantVarietyId = json.getInt("plantVarietyId");
        }
        else {
            this.plantVarietyId = null;
        }

        if (json.containsKey("terminalAfflictionId") && !json.isNull("terminalAfflictionId")) {
            this.terminalAfflictionId = json.getInt("terminalAfflictionId");
        }
        else {
            this.terminalAfflictionId = null;
        }

        if (json.containsKey("locationId") && !json.isNull("locationId")) {
            this.locationId = json.getInt("locationId");
        }
        else {
            this.locationId = null;
        }
        
        // LocalDate.parse and LocalDateTime.parse expect the ISO text that toString produces, and
        // throw DateTimeParseException on anything else.
        this.date = LocalDate.parse(json.getString("date"));

        if (json.containsKey("quantity") && !json.isNull("quantity")) {
            this.quantity = json.getString("quantity");
        }
        else {
            this.quantity = null;
        }
        
        this.lastUpdated = LocalDateTime.parse(json.getString("lastUpdated"));
        this.created = LocalDateTime.parse(json.getString("created"));
        
        JsonArray comments = json.getJsonArray("comments");
        
        // A missing or empty comments array gives the immutable empty list; toJson omits the key
        // in exactly that case.
        if (comments == null || comments.isEmpty()) {
            this.commentsList = Collections.emptyList();
        }
        else {
            this.commentsList = new ArrayList<>(comments.size());
            
            // getValuesAs requires every element to be a JSON object, and each one becomes a
            // Comment through its own JSON constructor.
            comments.getValuesAs(JsonObject.class)
            .forEach(c -> this.commentsList.add(new Comment(c)));
        }
    }
    
    
    int getId() {
        return this.id;
    }


    /**
     * The key is the same int as getId, boxed, and sameAs compares entries by it.
     */
    @Override
    public Integer getKey() {
        return this.id;
    }


    @Override
    public NotebookEntryType getType() {
        return NotebookEntryType.HUSBANDRY;
    }
    
    
    int getHusbandryClassId() {
        return this.husbandryClassId;
    }


    @Override
    public IHusbandryClass getHusbandryClass() {
        // Looked up in the shared cache on each call, so the result reflects whatever the cache
        // holds at that moment.
        return MySQLCache.cacheHusbandryClass.get(husbandryClassId);
    }
    

    int getPlantSpeciesId() {
        return this.plantSpeciesId;
    }


    @Override
    public IPlantSpecies getPlantSpecies() {
        return MySQLCache.cachePlantSpecies.get(plantSpeciesId);
    }

    
    Integer getPlantVarietyId() {
        return this.plantVarietyId;
    }
    

    @Override
    public Optional<IPlantVariety> getPlantVariety() {
        // A null from the cache lookup becomes an empty Optional.
        return Optional.ofNullable(MySQLCache.cachePlantVariety.get(plantVarietyId));
    }


    Integer getTerminalAfflictionId() {
        return this.terminalAfflictionId;
    }

    
    @Override
    public Optional<IAffliction> getAffliction() {
        return Optional.ofNullable(MySQLCache.cacheAffliction.get(terminalAfflictionId));
    }

    
    Integer getLocationId() {
        return this.locationId;
    }
    
    
    @Override
    public Optional<ILocation> getLocation() {
        return Optional.ofNullable(MySQLCache.cacheLocation.get(locationId));
    }


    @Override
    public LocalDate getDate() {
        return this.date;
    }


    @Override
    public Optional<String> getQuantity() {
        return Optional.ofNullable(this.quantity);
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
        // Two entries match only when both their types and keys are equal, so a husbandry and a
        // husbandry class with the same number are different.
        return (entry != null && entry.getType() == this.getType()) ? entry.getKey().equals(this.getKey()) : false;
    }


    @Override
    public IToDoListLister getToDoList() {
        // Returns a new lister already limited to this entry; the caller can add further filters
        // before fetching.
        return new ToDoListLister()
        .husbandry(this);
    }


    @Override
    public IReminderLister getReminder() {
        return new ReminderLister()
        .husbandry(this);
    }


    @Override
    public List<IComment> getComments() {
        // Returns a copy, so callers cannot change this entry's comments even when the internal
        // list is mutable.
        return new ArrayList<>(commentsList);
    }
    
    
    /**
     * Writes every field under the key the JSON constructor reads, and returns the builder unbuilt
     * so the caller can place it in a larger array.
     */
    JsonObjectBuilder toJson(JsonBuilderFactory fact) {
        
        JsonObjectBuilder builder = fact.createObjectBuilder();
        
        builder.add("id", id);
        builder.add("husbandryClassId", husbandryClassId);
        builder.add("plantSpeciesId", plantSpeciesId);
        
        // Absent optional ids are written as explicit JSON null rather than left out.
        if (plantVarietyId != null) {
            builder.add("plantVarietyId", plantVarietyId.intValue());
        }
        else {
            builder.addNull("plantVarietyId");
        }
        
        if (terminalAfflictionId != null) {
            builder.add("terminalAfflictionId", terminalAfflictionId.intValue());
        }
        else {
            builder.addNull("terminalAfflictionId");
        }
        
        if (locationId != null) {
            builder.add("locationId", locationId.intValue());
        }
        else {
            builder.addNull("locationId");
        }
        
        builder.add("date", date.toString());
        
        if (quantity != null) {
            builder.add("quantity", this.quantity);
        }
        else {
            builder.addNull("quantity");
        }
        
        builder.add("lastUpdated", lastUpdated.toString());
        builder.add("created", created.toString());
        
        // Comments are written only when present, so an entry without them gives an object with no
        // comments key.
        if (commentsList != null && !commentsList.isEmpty()) {
            
            JsonArrayBuilder comments = fact.createArrayBuilder();
            
            commentsList.forEach(c -> comments.add(c.toJson(fact)));
            
            builder.add("comments", comments);
        }
        
        // These markers name the dump mode and the entry class; the JSON constructor does not read
        // them.
        builder.add("JsonMode", "DUMP");
        builder.add("JsonNBClass", "Husbandry");
        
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
    public void flagReplaced(IHusbandry replacement) {
        // Hands the handler both the replacement and the replacement's own listener-registration
        // method.
        flagHandler.flagReplaced(replacement, replacement::addPropertyChangeListener);
    }
    
    
	@Override
	public void flagChildDeleted(IToDoList toDoList) {
		// The string names the kind of child in the change notice; reminders use "Reminder".
		flagHandler.flagChildDeleted("ToDoList", toDoList);
	}

	@Override
	public void flagChildAdded(IToDoList toDoList) {
		flagHandler.flagChildAdded("ToDoList", toDoList);
	}


	@Override
	public void flagChildDeleted(IReminder reminder) {
		flagHandler.flagChildDeleted("Reminder", reminder);
	}


	@Override
	public void flagChildAdded(IReminder reminder) {
		flagHandler.flagChildAdded("Reminder", reminder);
	}
    
    
	@Override
	public String toString() {
	    // Comments are left out of the text.
	    return "Husbandry: id: " + id +
	            ", husbandryClassId: " + husbandryClassId +
	            ", plantSpeciesId: " + plantSpeciesId +
	            ", plantVarietyId: " + plantVarietyId +
	            ", terminalAfflictionId: " + terminalAfflictionId +
	            ", locationId: " + locationId +
	            ", date: " + date +
	            ", quantity: " + quantity +
	            ", lastUpdated: " + lastUpdated +
	            ", created: " + created;
	}



	/**
	 * Built during field initialisation with this entry as its source; every listener and flag
	 * method delegates to it.
	 */
	private final FlagHandler<IHusbandry> flagHandler = new FlagHandler<>(this);
    
    private final int id;
    private final int husbandryClassId;
    private final int plantSpeciesId;
    private final Integer plantVarietyId;
    private final Integer terminalAfflictionId;
    private final Integer locationId;
    private final LocalDate date;
    private final String quantity;
    private final LocalDateTime lastUpdated;
    private final LocalDateTime created;
    
    /**
     * Either a mutable ArrayList or the immutable empty list, depending on how the entry was
     * built; never null.
     */
    private final List<Comment> commentsList;
}
