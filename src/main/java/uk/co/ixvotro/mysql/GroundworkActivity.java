/*
 * Holds one groundwork activity (a name, an optional description, timestamps and comments) as an
 * immutable value object. It can be built from field values, from another activity plus extra
 * comments, or from a JSON dump object, and toJson writes the layout that this JSON constructor
 * reads. The activity does not hold its groundwork, reminders or to-do lists. Instead, each getter
 * returns a new lister already filtered to this activity. Listener registration and the deleted,
 * replaced and child added or deleted notices are forwarded to one FlagHandler.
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
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IGroundworkLister;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IReminder;
import uk.co.ixvotro.spi.IReminderLister;
import uk.co.ixvotro.spi.IToDoList;
import uk.co.ixvotro.spi.IToDoListLister;
import uk.co.ixvotro.spi.NotebookEntryType;

final class GroundworkActivity implements IGroundworkActivity {

    /**
     * Every listener and flag method below delegates to this handler, which is created with this
     * activity as its owner.
     */
    private final FlagHandler<IGroundworkActivity> flagHandler = new FlagHandler(this);

    private final int id;
    private final String name;
    private final String description;
    private final LocalDateTime lastUpdated;
    private final LocalDateTime created;
    /**
     * Never modified after construction, so it can safely be shared between instances and copied
     * out by getComments.
     */
    private final List<Comment> commentsList;

    GroundworkActivity(int id, String name, String description, LocalDateTime lastUpdated, LocalDateTime created, Comment... comments) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.lastUpdated = lastUpdated;
        this.created = created;
        // A null or empty varargs gives the shared immutable empty list.
        if (comments == null || comments.length == 0) {
            this.commentsList = Collections.emptyList();
        } else {
            this.commentsList = new ArrayList(Arrays.asList(comments));
        }
    }

    GroundworkActivity(GroundworkActivity existing, Comment... moreComments) {
        this(existing, Arrays.asList(moreComments));
    }

    /**
     * Keeps the id and fields of existing and appends the extra comments in order; existing is
     * untouched. For example, 3 existing comments plus 2 new ones give a fresh list of 5.
     */
    GroundworkActivity(GroundworkActivity existing, List<Comment> moreComments) {
        int newId = existing.id;
        this.id = newId;
        this.name = existing.name;
        this.description = existing.description;
        this.lastUpdated = existing.lastUpdated;
        this.created = existing.created;
        if (moreComments != null && moreComments.size() > 0) { // have comments to add
            if (existing.commentsList.size() > 0) { // existing comments
                this.commentsList = new ArrayList(existing.commentsList);
                this.commentsList.addAll(moreComments);
            } else { // no existing comments
                this.commentsList = new ArrayList(moreComments);
            }
        } else { // no comments to add
            // Sharing is sound because neither instance ever changes its list.
            this.commentsList = existing.commentsList;
        }
    }

    GroundworkActivity(JsonObject json) {
        // A missing id falls back to -1. name, lastUpdated and created have no default, and the
        // getters fail if those keys are absent.
        this.id = json.getInt("id", -1);
        this.name = json.getString("name");
        // A missing key and a JSON null both give a null description, matching the addNull in
        // toJson.
        if (json.containsKey("description") && !json.isNull("description")) {
            this.description = json.getString("description");
        } else {
            this.description = null;
        }
        String ldt = json.getString("lastUpdated");
        this.lastUpdated = LocalDateTime.parse(ldt);
        String crt = json.getString("created");
        this.created = LocalDateTime.parse(crt);
        // A missing comments key, which toJson produces when there are no comments, gives null
        // here and so an empty list.
        JsonArray commentsJA = json.getJsonArray("comments");
        if (commentsJA == null || commentsJA.isEmpty()) {
            this.commentsList = Collections.emptyList();
        } else {
            this.commentsList = new ArrayList(commentsJA.size());
            for (JsonObject jo : commentsJA.getValuesAs(JsonObject.class)) {
                this.commentsList.add(new Comment(jo));
            }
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
        return NotebookEntryType.GROUNDWORKACTIVITY;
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
    public LocalDateTime getLastUpdated() {
        return this.lastUpdated;
    }

    @Override
    public LocalDateTime getCreated() {
        return this.created;
    }

    @Override
    public boolean sameAs(INotebookEntry other) {
        if (other == null) {
            return false;
        }
        if (other.getType() != this.getType()) {
            return false;
        }
        // Matches on type and then on key value; Integer.equals compares values, not object
        // identity.
        return other.getKey().equals(this.getKey());
    }

    @Override
    public IGroundworkLister getGroundwork() {
        // Each call creates a new lister already filtered to this activity; the caller can add
        // further filters before fetching.
        return new GroundworkLister().groundworkActivity(this);
    }

    @Override
    public IReminderLister getReminder() {
        return new ReminderLister().groundworkActivity(this);
    }

    @Override
    public IToDoListLister getToDoList() {
        return new ToDoListLister().groundworkActivity(this);
    }

    @Override
    public List<IComment> getComments() {
        // A fresh copy on each call keeps the internal list out of callers' hands.
        return new ArrayList(this.commentsList);
    }

    /**
     * The description is written as explicit JSON null when absent, while the comments key is
     * omitted when the list is empty.
     */
    JsonObjectBuilder toJson(JsonBuilderFactory bf) {
        JsonObjectBuilder job = bf.createObjectBuilder();
        job.add("id", this.id);
        job.add("name", this.name);
        if (this.description != null) {
            job.add("description", this.description);
        } else {
            job.addNull("description");
        }
        job.add("lastUpdated", this.lastUpdated.toString());
        job.add("created", this.created.toString());
        if (this.commentsList != null && !this.commentsList.isEmpty()) {
            JsonArrayBuilder commentsJA = bf.createArrayBuilder();
            for (Comment comment : commentsList) {
                commentsJA.add(comment.toJson(bf));
            }
            job.add("comments", commentsJA);
        }
        // These two tags label the object in a dump; the JSON constructor ignores them.
        job.add("JsonMode", "DUMP");
        job.add("JsonNBClass", "GroundworkActivity");
        return job;
    }

    @Override
    public void addPropertyChangeListener(String id, PropertyChangeListener listener) {
        this.flagHandler.addPropertyChangeListener(id, listener);
    }

    @Override
    public void removePropertyChangeListener(String id, PropertyChangeListener listener) {
        this.flagHandler.removePropertyChangeListener(id, listener);
    }

    @Override
    public void flagDeleted() {
        this.flagHandler.flagDeleted();
    }

    @Override
    public void flagReplaced(IGroundworkActivity replacement) {
        this.flagHandler.flagReplaced(replacement, replacement::addPropertyChangeListener);
    }

    @Override
    public void flagChildDeleted(IGroundwork child) {
        this.flagHandler.flagChildDeleted("Groundwork", child);
    }

    @Override
    public void flagChildAdded(IGroundwork child) {
        this.flagHandler.flagChildAdded("Groundwork", child);
    }

    @Override
    public void flagChildDeleted(IReminder child) {
        this.flagHandler.flagChildDeleted("Reminder", child);
    }

    @Override
    public void flagChildAdded(IReminder child) {
        this.flagHandler.flagChildAdded("Reminder", child);
    }

    @Override
    public void flagChildDeleted(IToDoList child) {
        this.flagHandler.flagChildDeleted("ToDoList", child);
    }

    @Override
    public void flagChildAdded(IToDoList child) {
        this.flagHandler.flagChildAdded("ToDoList", child);
    }

    @Override
    public String toString() {
        return "GroundworkActivity: id: " + id + ", name: " + name
                + ", description: " + description
                + ", lastUpdated: " + lastUpdated + ", created: " + created;
    }
}
