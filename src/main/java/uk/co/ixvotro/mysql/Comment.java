package uk.co.ixvotro.mysql;

import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.time.LocalDate;
import java.time.LocalDateTime;

import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * A comment is a text string, with a date, that is attached to an owning notebook entry.
 * <p>
 * The owner is identified by its id and its owner type.
 *
 */
final class Comment implements IComment {
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    private final int id;
    private final int ownerId;
    private final String ownerType;
    private final LocalDate date;
    private final String comment;
    private final LocalDateTime lastUpdated;
    private final LocalDateTime created;

    private final NotebookEntryType ownerTypeEnum;

    /**
     * Package private to enforce creation of this class to just the MySQL package.
     */
    Comment(int id, int ownerId, String ownerType, LocalDate date, String comment, LocalDateTime lastUpdated,
            LocalDateTime created) {
        this.id = id;
        this.ownerId = ownerId;
        this.ownerType = ownerType;
        this.date = date;
        this.comment = comment;
        this.lastUpdated = lastUpdated;
        this.created = created;

        // The owner type string is kept as given, and its enum form is worked out once here.
        ownerTypeEnum = NotebookEntryType.fromString(ownerType);
    }

    /**
     * Package private to enforce creation of this class to just the MySQL package.
     */
    Comment(JsonObject jObj) {
        // A missing id becomes -1, while every other field is required by the JSON.
        this.id = jObj.getInt("id", -1);
        this.ownerId = jObj.getInt("ownerId");
        this.ownerType = jObj.getString("ownerType");
        this.date = LocalDate.parse(jObj.getString("date"));
        this.comment = jObj.getString("comment");
        this.lastUpdated = LocalDateTime.parse(jObj.getString("lastUpdated"));
        this.created = LocalDateTime.parse(jObj.getString("created"));

        ownerTypeEnum = NotebookEntryType.fromString(jObj.getString("ownerType"));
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
        // This is always COMMENT, the type of the comment itself. The owner's type comes from
        // getOwnerType().
        return NotebookEntryType.COMMENT;
    }

    @Override
    public Integer getOwnerKey() {
        return ownerId;
    }

    int getOwnerId() {
        return ownerId;
    }

    @Override
    public NotebookEntryType getOwnerType() {
        return ownerTypeEnum;
    }

    String getOwnerString() {
        return ownerType;
    }

    @Override
    public LocalDate getDate() {
        return date;
    }

    @Override
    public String getComment() {
        return comment;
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
     * Create a JSON representation of this object.
     *
     * @return a JSON representation of this object.
     */
    JsonObjectBuilder toJson(JsonBuilderFactory jFactory) {
        JsonObjectBuilder builder = jFactory.createObjectBuilder();
        builder.add("id", id);
        builder.add("ownerId", ownerId);
        builder.add("ownerType", ownerType);
        builder.add("date", date.toString());
        builder.add("comment", comment);
        builder.add("lastUpdated", lastUpdated.toString());
        builder.add("created", created.toString());
        builder.add("JsonMode", "DUMP");
        builder.add("JsonNBClass", "Comment");

        return builder;
    }

    @Override
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(property, listener);
    }

    @Override
    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(property, listener);
    }

    @Override
    public void flagDeleted() {
        pcs.firePropertyChange("deleted", this, null);
        for (PropertyChangeListener pcL : pcs.getPropertyChangeListeners()) {
            pcs.removePropertyChangeListener(pcL);
        }
    }

    @Override
    public void flagReplaced(IComment replacement) {
        // Listeners are taken before anything changes so the same set can be moved over and then
        // removed.
        PropertyChangeListener[] pcLList = pcs.getPropertyChangeListeners();

        // We have to look at the property names of the listeners and add ones of the
        // type PropertyChangeListenerProxy to the new Comment.
        // Listeners registered without a property name are not carried over.
        for (PropertyChangeListener pcL : pcLList) {
            if (pcL instanceof PropertyChangeListenerProxy pcLP) {
                replacement.addPropertyChangeListener(pcLP.getPropertyName(), pcLP.getListener());
            }
        }

        // Fired after the listeners have been moved over. A listener that reacts by talking to the
        // replacement is therefore already registered on it.
        pcs.firePropertyChange("replaced", this, replacement);
        for (PropertyChangeListener pcL : pcLList) {
            pcs.removePropertyChangeListener(pcL);
        }
    }


    @Override
    public String toString() {
        return "Comment: id: " + id + ", ownerId: " + ownerId + ", ownerType: " + ownerType + ", date: " + date
                + ", comment: " + comment + ", lastUpdated: " + lastUpdated + ", created: " + created;
    }
}
