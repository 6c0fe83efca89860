/*
 * Holds one journal entry, its comments and its timestamps in final fields, exposed through
 * IJournal. Instances come from database columns, from an existing journal plus further comments,
 * or from a JSON object. The JSON constructor reads back the keys toJson() writes, so a dump can
 * be reloaded. Listener registration and the deleted and replaced flags are handed to a
 * FlagHandler bound to this object.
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
import uk.co.ixvotro.spi.IJournal;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.NotebookEntryType;

final class Journal implements IJournal {
    private final FlagHandler<IJournal> flagHandler = new FlagHandler<>(this);

    private final int id;
    private final LocalDate date;
    private final String title;
    private final String description;
    private final LocalDateTime lastUpdated;
    private final LocalDateTime created;
    /**
     * Holds either the shared immutable empty list or a list built for this object; the copying
     * constructor may instead share a parent's list.
     */
    private final List<Comment> commentsList;

    Journal(int id, LocalDate date, String title, String description, LocalDateTime lastUpdated, LocalDateTime created, Comment... comments) {
        this.id = id;
        this.date = date;
        this.title = title;
        this.description = description;
        this.lastUpdated = lastUpdated;
        this.created = created;
        // No comments, or a null array, gives the shared immutable empty list; otherwise the array
        // is copied into a fresh ArrayList.
        if ((comments == null) || (comments.length <= 0)) {
            this.commentsList = Collections.emptyList();
        } else {
            this.commentsList = new ArrayList<>(Arrays.asList(comments));
        }
    }

    /**
     * Constructor that allows mutation of attributes from a 'parent' object.
     *
     * @param b the object to mutate.
     * @param comments any Comment objects to be added to this object.
     */
    Journal(Journal b, Comment... comments) {
        this(b, Arrays.asList(comments));
    }


    /**
     * Constructor that allows mutation of attributes from a 'parent' object.
     *
     * @param b the object to mutate.
     * @param comments Comment objects to be added to this object.
     */
    Journal(Journal b, List<Comment> comments) {
        this.id = b.id;
        this.date = b.date;
        this.title = b.title;
        this.description = b.description;
        this.lastUpdated = b.lastUpdated;
        this.created = b.created;

        // With no new comments, the new object refers to the parent's own list object rather than
        // a copy.
        if  ((comments == null) || (comments.size() <= 0)) {
            this.commentsList =  b.commentsList;         //  TODO: fix immutable?
        } else {
            // The parent's list is left unchanged: the copy gets a new list of the parent's
            // comments followed by the new ones. For example, parent [c1] plus [c2] gives [c1,
            // c2], while the parent stays [c1].
            if (b.commentsList.size() > 0) {
                //    add comment list to an existing list
                this.commentsList = new ArrayList<>(b.commentsList);
                this.commentsList.addAll(comments);
            } else {
                //   create a new list
                this.commentsList = new ArrayList<>(comments);
            }
        }
    }

    /**
     * Constructor from JSON object.
     *
     * Immutable
     *
     * @param jo JSON object
     */
    Journal(JsonObject jo) {
        // A missing id becomes -1. date, lastUpdated and created are parsed as ISO text, the form
        // toJson() writes with toString().
        this.id = jo.getInt("id", -1);
        this.date = LocalDate.parse(jo.getString("date"));
        this.title = jo.getString("title");
        // A missing key and a JSON null both give a null description, which getDescription()
        // reports as empty.
        if(jo.containsKey("description") && !jo.isNull("description")) {
            this.description = jo.getString("description");
        } else {
            this.description = null;
        }
        this.lastUpdated = LocalDateTime.parse(jo.getString("lastUpdated"));
        this.created = LocalDateTime.parse(jo.getString("created"));
        // getJsonArray gives null when the key is absent, which is what toJson() produces for a
        // journal without comments.
        JsonArray jv = jo.getJsonArray("comments");
        if((jv == null) || jv.isEmpty()) {
            this.commentsList = Collections.emptyList();
        } else {
            this.commentsList = new ArrayList<>(jv.size());
            for(JsonObject cjo : jv.getValuesAs(JsonObject.class)) {
                this.commentsList.add(new Comment(cjo));
            }
        }
    }

    //  package methods

    int getId() { return this.id; }

    //   methods required by our interfaces
    @Override
    public Integer getKey() {
        return id;
    }

    @Override
    public NotebookEntryType getType() {
        return NotebookEntryType.JOURNAL;
    }

    @Override
    public LocalDate getDate() {
        return date;
    }

    @Override
    public String getTitle() {
        return title;
    }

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

    @Override
    public boolean sameAs(INotebookEntry other) {
        // Identity is type plus key only; other fields and comments are not compared.
        return (other != null) && ((other.getType() == this.getType()) && (other.getKey().equals(this.getKey())));
    }

    @Override
    public List<IComment> getComments() {
        // Returns a fresh list on each call, so callers cannot change this journal's comments
        // through it.
        return new ArrayList<>(commentsList);   //  our comments are immutable
    }

    JsonObjectBuilder toJson(JsonBuilderFactory f) {
        JsonObjectBuilder job = f.createObjectBuilder();
        job.add("id", id);
        job.add("date", date.toString());
        job.add("title", title);
        // A null description is written as JSON null, which the JSON constructor turns back into
        // null.
        if(description != null) {
            job.add("description", description);
        } else {
            job.addNull("description");
        }
        job.add("lastUpdated", lastUpdated.toString());
        job.add("created", created.toString());
        // The comments key is written only when there is at least one comment.
        if ((commentsList != null) && !commentsList.isEmpty()) {
            JsonArrayBuilder jab = f.createArrayBuilder();
            for (Comment c : commentsList) {
                jab.add(c.toJson(f));
            }
            job.add("comments", jab);
        }
        // Each journal object carries its own DUMP tags, separate from any wrapper.
        job.add("JsonMode", "DUMP");
        job.add("JsonNBClass", "Journal");

        return job;
    }


    //  'Bean-like' property change support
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
    public void flagReplaced(IJournal replacedBy) {
        // Passes the replacement and its listener-registration method to FlagHandler.
        flagHandler.flagReplaced(replacedBy, replacedBy::addPropertyChangeListener);
    }

    @Override
    public String toString() {
        // Comments are not included in this text.
        return "Journal: id: " + id + ", date: " + date + ", title: " + title + ", description: " + description +
                ", lastUpdated: " + lastUpdated + ", created: " + created;
    }

}
