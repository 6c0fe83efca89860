/*
 * Represents one crop rotation group as an immutable snapshot: id, name, optional description,
 * optional id of the group that follows it, timestamps and attached comments. Instances are built
 * from column values, from an existing group plus extra comments, or from a JSON dump object, and
 * toJson writes the same shape back. Related objects are looked up on demand, the following group
 * through MySQLCache and the species through a PlantSpeciesLister. Listener registration and
 * notices of deletion, replacement and child changes are handed to a FlagHandler bound to this
 * instance.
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
import uk.co.ixvotro.spi.ICropRotationGroup;
import uk.co.ixvotro.spi.ICroppingPlan;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantSpeciesLister;
import uk.co.ixvotro.spi.NotebookEntryType;

final class CropRotationGroup
    implements ICropRotationGroup {
    private final FlagHandler<ICropRotationGroup> flagHandler =
            new FlagHandler<>(this);
    private final int id;
    private final String name;
    private final String description;
    /**
     * Boxed so that null can mean there is no subsequent group.
     */
    private final Integer subsequentCropGroupId;
    private final LocalDateTime lastUpdated;
    private final LocalDateTime created;
    /**
     * Either a list built by a constructor or the shared immutable empty list; nothing changes it
     * after construction.
     */
    private final List<Comment> commentsList;

    CropRotationGroup(final int id, final String name, final String description,
                        final Integer subsequentCropGroupId,
                        final LocalDateTime lastUpdated,
                        final LocalDateTime created, Comment... comments) {
        this.id = id;
        this.name  = name;
        this.subsequentCropGroupId = subsequentCropGroupId;
        this.description = description;
        this.lastUpdated = lastUpdated;
        this.created = created;
        // Null or empty comments share Collections.emptyList() rather than allocating a list.
        if (comments != null && comments.length > 0) {
            commentsList = new ArrayList<>(Arrays.asList(comments));
        } else {
            commentsList = Collections.emptyList();
        }
    }

    /*
     * Copy of an existing group with the given comments appended.
     */
    CropRotationGroup(final CropRotationGroup pOSO,
                                Comment... aComment) {
        this(pOSO, Arrays.asList(aComment));
    }

    /**
     * With no new comments the copy shares pOSO's list, which works because lists are never
     * changed after construction; otherwise a fresh list holds the old comments followed by the
     * new ones.
     */
    CropRotationGroup(final CropRotationGroup pOSO, List<Comment> someComment) {
        id = pOSO.id;
        name  = pOSO.name;
        subsequentCropGroupId = pOSO.subsequentCropGroupId;
        description = pOSO.description;
        lastUpdated = pOSO.lastUpdated;
        created = pOSO.created;

        if (someComment != null && someComment.size() > 0) {
            if (pOSO.commentsList.size() > 0) {
                // A new list, so appending does not alter pOSO's comments.
                commentsList = new ArrayList<>(pOSO.commentsList);
                commentsList.addAll(someComment);
            } else {
                commentsList = new ArrayList<>(someComment);
            }
        } else {
            commentsList = pOSO.commentsList;
        }
    }

    CropRotationGroup(final JsonObject json) {
        // A missing id becomes -1.
        id = json.getInt("id", -1);
        name = json.getString("name");

        // An absent key and a JSON null both give null, matching toJson, which writes explicit
        // nulls.
        if (json.containsKey("description") &&
                                                !json.isNull("description")) {
            description = json.getString("description");
        } else {
            description = null;
        }
        if (json.containsKey("subsequentCropGroupId") &&
                                                !json.isNull("subsequentCropGroupId")) {
            subsequentCropGroupId = json.getInt("subsequentCropGroupId");
        } else {
            subsequentCropGroupId = null;
        }
        // Both timestamps are required and must be in LocalDateTime.toString form, as toJson
        // writes them; a missing key or another format throws.
        lastUpdated = LocalDateTime.parse(json.getString("lastUpdated"));
        created = LocalDateTime.parse(json.getString("created"));

        // The comments array is optional, and toJson leaves it out when there are none.
        final JsonArray jsonCommentsArray = json.getJsonArray("comments");
        if (jsonCommentsArray != null && !jsonCommentsArray.isEmpty()) {
            commentsList = new ArrayList<>(jsonCommentsArray.size());
            for (final JsonObject jsonComment :
                        jsonCommentsArray.getValuesAs(JsonObject.class)) {
                commentsList.add(new Comment(jsonComment));
            }
        } else {
            commentsList = Collections.emptyList();
        }
    }

    /**
     * The unboxed form of getKey for code in this package.
     */
    int getId() {
        return id;
    }

    @Override
    public Integer getKey() {
        return id;
    }

    @Override
    public NotebookEntryType getType() {
        return NotebookEntryType.CROPROTATIONGROUP;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    /**
     * Null when the group has no subsequent group.
     */
    Integer getSubsequentCropGroupId() {
        return subsequentCropGroupId;
    }

    @Override
    public Optional<ICropRotationGroup> getSubsequentCropGroup() {
        // Looks the id up in the group cache on each call; the result is empty when the cache
        // returns null.
        return Optional.ofNullable(
                        MySQLCache.cacheCropRotationGroup.get(
                                                subsequentCropGroupId));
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
    public boolean sameAs(final INotebookEntry aNotebookEntry) {
        // True only for another entry of the same type whose key equals this id; names and other
        // fields are not compared.
        if (aNotebookEntry == null ||
                aNotebookEntry.getType() != this.getType()) {
            return false;
        } else {
            return aNotebookEntry.getKey().equals(this.getKey());
        }
    }

    @Override
    public IPlantSpeciesLister getPlantSpecies() {
        return new PlantSpeciesLister().cropRotationGroup(this);
    }

    @Override
    public List<IComment> getComments() {
        // Returns a copy, so callers cannot change this group's comments.
        return new ArrayList<>(commentsList);
    }

    JsonObjectBuilder toJson(final JsonBuilderFactory jbf) {
        final JsonObjectBuilder job = jbf.createObjectBuilder();
        job.add("id", id);
        job.add("name", name);
        if (description != null) {
            job.add("description", description);
        } else {
            job.addNull("description");
        }
        if (subsequentCropGroupId != null) {
            job.add("subsequentCropGroupId", subsequentCropGroupId);
        } else {
            job.addNull("subsequentCropGroupId");
        }
        job.add("lastUpdated", lastUpdated.toString());
        job.add("created", created.toString());

        if (commentsList != null && !commentsList.isEmpty()) {
            final JsonArrayBuilder jab = jbf.createArrayBuilder();
            for (final Comment comment : commentsList) {
                jab.add(comment.toJson(jbf));
            }
            job.add("comments", jab);
        }
        // Tags the object as a dump record of class CropRotationGroup; the JSON constructor does
        // not read these two keys.
        job.add("JsonMode", "DUMP");
        job.add("JsonNBClass", "CropRotationGroup");
        return job;
    }

    @Override
    public void addPropertyChangeListener(final String forName,
                final PropertyChangeListener aListener) {
        flagHandler.addPropertyChangeListener(forName, aListener);
    }

    @Override
    public void removePropertyChangeListener(final String forName,
                final PropertyChangeListener aListener) {
        flagHandler.removePropertyChangeListener(forName, aListener);
    }

    @Override
    public void flagDeleted() {
        flagHandler.flagDeleted();
    }

    @Override
    public void flagReplaced(final ICropRotationGroup replacement) {
        flagHandler.flagReplaced(replacement, replacement::addPropertyChangeListener);
    }

    @Override
    public void flagChildDeleted(final IPlantSpecies aDeletedChild) {
        // Species changes are reported under the property name PlantSpecies.
        flagHandler.flagChildDeleted("PlantSpecies", aDeletedChild);
    }

    @Override
    public void flagChildAdded(final IPlantSpecies aAddedChild) {
        flagHandler.flagChildAdded("PlantSpecies", aAddedChild);
    }

    @Override
    public void flagChildDeleted(final ICroppingPlan aDeletedChild) {
        // Cropping plan changes are reported under their own "CroppingPlan" property name,
        // separate from species changes.
        flagHandler.flagChildDeleted("CroppingPlan", aDeletedChild);
    }

    @Override
    public void flagChildAdded(final ICroppingPlan aAddedChild) {
        flagHandler.flagChildAdded("CroppingPlan", aAddedChild);
    }

    @Override
    public String toString() {
        // Comments are left out of the text.
        return "CropRotationGroup: id: " + id + ", name: " + name
                        + ", description: " + description
                        + ", subsequentCropGroupId: " + subsequentCropGroupId
                        + ", lastUpdated: " + lastUpdated
                        + ", created: " + created;
    }
}
