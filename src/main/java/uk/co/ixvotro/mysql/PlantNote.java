/*
 * Holds one plant note, which points to a plant species and optionally a plant variety by key,
 * with its title, note text, timestamps and comments; once built, no field changes. It can be
 * built from column values, from an existing note plus more comments (as a new instance), or from
 * a JSON dump object, and toJson writes the same field names back so that a dumped note can be
 * read again. Species and variety are looked up in MySQLCache on each call, and listener work is
 * handed to a FlagHandler.
 */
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
import uk.co.ixvotro.spi.IPlantNote;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.NotebookEntryType;

final class PlantNote implements IPlantNote {

    private final FlagHandler<IPlantNote> flagHandler = new FlagHandler<>(this);
    private final int id;
    private final int plantSpeciesId;
    private final Integer plantVarietyId;
    private final String title;
    private final String note;
    private final LocalDateTime lastUpdated;
    private final LocalDateTime created;
    /**
     * May hold the shared immutable empty list, so nothing may add to it in place; getComments
     * hands out a copy.
     */
    private final List<Comment> commentsList;

    PlantNote(int id, int plantSpeciesId, Integer plantVarietyId, String title, String note,
            LocalDateTime lastUpdated, LocalDateTime created, Comment... comment) {
        this.id = id;
        this.plantSpeciesId = plantSpeciesId;
        this.plantVarietyId = plantVarietyId;
        this.title = title;
        this.note = note;
        this.lastUpdated = lastUpdated;
        this.created = created;

        if ((comment != null) && (comment.length > 0)) {
            // The array is copied into a new ArrayList, so later changes to the caller's array do
            // not reach this note.
            commentsList = new ArrayList<>(Arrays.asList(comment));
        } else {
            commentsList = Collections.emptyList();
        }
    }

    PlantNote(PlantNote pn, Comment... comment) {
        this(pn, Arrays.asList(comment));
    }

    /**
     * Builds a new note with the same fields as pn and the given comments appended after pn's
     * comments.
     */
    PlantNote(PlantNote pn, List<Comment> comment) {
        id = pn.id;
        plantSpeciesId = pn.plantSpeciesId;
        plantVarietyId = pn.plantVarietyId;
        title = pn.title;
        note = pn.note;
        lastUpdated = pn.lastUpdated;
        created = pn.created;

        if ((comment != null) && (comment.size() > 0)) {
            if (pn.commentsList.size() > 0) {
                // Copies before appending, so pn's list stays as it was; with no new comments the
                // list is shared, which is harmless because it is never changed.
                commentsList = new ArrayList<>(pn.commentsList);
                commentsList.addAll(comment);
            } else {
                commentsList = new ArrayList<>(comment);
            }
        } else {
            commentsList = pn.commentsList;
        }
    }

    PlantNote(JsonObject o) {
        // A missing id gives -1; plantSpeciesId, title and both timestamps are required, and
        // getInt or getString throw when they are absent.
        id = o.getInt("id", -1);
        plantSpeciesId = o.getInt("plantSpeciesId");
        // Absent and JSON null are both read as no variety, matching what toJson writes.
        if (o.containsKey("plantVarietyId") && !o.isNull("plantVarietyId")) {
            plantVarietyId = o.getInt("plantVarietyId");
        } else {
            plantVarietyId = null;
        }
        title = o.getString("title");
        if (o.containsKey("note") && !o.isNull("note")) {
            note = o.getString("note");
        } else {
            note = null;
        }
        // Timestamps are parsed in the ISO form that toJson writes with LocalDateTime.toString.
        lastUpdated = LocalDateTime.parse(o.getString("lastUpdated"));
        created = LocalDateTime.parse(o.getString("created"));
        // getJsonArray returns null when the key is absent, which toJson does for a note without
        // comments.
        JsonArray array = o.getJsonArray("comments");
        if ((array != null) && (!array.isEmpty())) {
            commentsList = new ArrayList<>(array.size());
            for (var c : array.getValuesAs(JsonObject.class)) {
                commentsList.add(new Comment(c));
            }
        } else {
            commentsList = Collections.emptyList();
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
        return NotebookEntryType.PLANTNOTE;
    }

    int getPlantSpeciesId() {
        return plantSpeciesId;
    }

    @Override
    public IPlantSpecies getPlantSpecies() {
        return MySQLCache.cachePlantSpecies.get(plantSpeciesId);
    }

    Integer getPlantVarietyId() {
        return plantVarietyId;
    }

    @Override
    public Optional<IPlantVariety> getPlantVariety() {
        return Optional.ofNullable(MySQLCache.cachePlantVariety.get(plantVarietyId));
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Optional<String> getNote() {
        return Optional.ofNullable(note);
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
    public boolean sameAs(INotebookEntry other) {
        // Two entries match when they have the same type and equal keys; a null argument gives
        // false.
        if ((other != null) && (other.getType() == this.getType())) {
            return other.getKey().equals(this.getKey());
        } else {
            return false;
        }
    }

    @Override
    public List<IComment> getComments() {
        // Returns a copy, so callers cannot change this note's comments.
        return new ArrayList<>(commentsList);
    }

    JsonObjectBuilder toJson(JsonBuilderFactory factory) {
        var obj = factory.createObjectBuilder();
        obj.add("id", id);
        obj.add("plantSpeciesId", plantSpeciesId);
        if (plantVarietyId != null) {
            obj.add("plantVarietyId", plantVarietyId);
        } else {
            // Writes an explicit null, which the JSON constructor reads back as null.
            obj.addNull("plantVarietyId");
        }
        obj.add("title", title);
        if (note != null) {
            obj.add("note", note);
        } else {
            obj.addNull("note");
        }
        obj.add("lastUpdated", lastUpdated.toString());
        obj.add("created", created.toString());
        // The comments key is left out when there are none, and the JSON constructor then uses an
        // empty list.
        if ((commentsList != null) && !commentsList.isEmpty()) {
            var commentsArray = factory.createArrayBuilder();
            for (var c : commentsList) {
                commentsArray.add(c.toJson(factory));
            }
            obj.add("comments", commentsArray);
        }
        obj.add("JsonMode", "DUMP");
        obj.add("JsonNBClass", "PlantNote");
        return obj;
    }

    @Override
    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        flagHandler.addPropertyChangeListener(property, l);
    }

    @Override
    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        flagHandler.removePropertyChangeListener(property, l);
    }

    /**
     * Called internally by GardenNoteBooks to notify listeners that the Object associated with the listener interface is no longer
     * in use. This instance should not be saved for potential long-term use.
     *
     */
    @Override
    public void flagDeleted() {
        flagHandler.flagDeleted();
    }

    @Override
    /**
     * Called internally by GardenNoteBooks to notify listeners that the Object associated with the listener interface has been
     * replaced. User interface components should transfer any active view of the old instance to the supplied instance.
     *
     */
    public void flagReplaced(IPlantNote newInstance) {
        // The new instance's addPropertyChangeListener method is handed to the FlagHandler
        // together with the new instance.
        flagHandler.flagReplaced(newInstance, newInstance::addPropertyChangeListener);
    }

    @Override
    public String toString() {
        // Comments are left out of this text.
        return "PlantNote: "
                + "id: " + id
                + ", plantSpeciesId: " + plantSpeciesId
                + ", plantVarietyId: " + plantVarietyId
                + ", title: " + title
                + ", note: " + note
                + ", lastUpdated: " + lastUpdated
                + ", created: " + created;
    }

}
