package uk.co.ixvotro.fxbean;

import java.time.LocalDate;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.collections.ObservableList;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Interface to specify the methods required for classes to take part in the
 * Notebook MVC model and also use a {@link StoryLineTree} on the GUI view.
 */
public interface INotebookBean
{
    /**
     * Get the primary key id for this bean.
     *
     * @return notebook entry id.
     */
    Integer getKey();

    /**
     * Read once by the CommentBean constructor and kept as the comment's parent type.
     */
    NotebookEntryType getType();

    /**
     * Are this object and the provided object the same?
     *
     * @param other - the object to compare
     * @return flag to indicate whether this object is the same as that
     */
    boolean sameAs(INotebookBean other);

    /**
     * Does the bean have a value, ie. is new?
     *
     * @return flag
     */
    boolean isNew();

    /**
     * property used to track for new beans (i.e., not bound to a value yet)
     *
     * @return is-new property
     */
    ReadOnlyBooleanProperty isNewProperty();

    /**
     * Can this object be deleted, ie. does it have any children
     * that, if left alone, will cause an orphan situation if this
     * object is deleted by its parent?
     *
     * @return flag
     */
    boolean canDelete() throws GNDBException;

    /**
     * Delete this object's value and remove from parent
     *
     * @throws GNDBException on error
     */
    void delete() throws GNDBException;

    ReadOnlyBooleanProperty canDeleteProperty() throws GNDBException;

    /**
     * Does the item have a parent?
     *
     * @return flag
     */
    boolean hasAncestor() throws GNDBException;

    /**
     * property used if the bean has a parent
     *
     * @return has-ancestor property
     */
    ReadOnlyBooleanProperty hasAncestorProperty() throws GNDBException;

    StoryLineTree<? extends INotebookBean> getAncestors() throws GNDBException;

    boolean hasDescendant() throws GNDBException;

    ReadOnlyBooleanProperty hasDescendantProperty() throws GNDBException;

    StoryLineTree<? extends INotebookBean> getDescendants() throws GNDBException;

    /**
     * CommentBean reports its own edits back through addComment(CommentBean), changeCommentText
     * and changeCommentDate below.
     */
    ObservableList<CommentBean> getComments();

    ReadOnlyStringProperty commentTextProperty();

    void addComment(String newText) throws GNDBException;

    /**
     * Called by a new CommentBean when its text first becomes non-blank.
     */
    void addComment(CommentBean newComment) throws GNDBException;

    /**
     * Called by CommentBean for later non-blank text edits.
     */
    void changeCommentText(CommentBean comment, String newText) throws GNDBException;

    /**
     * Called by CommentBean for non-null date edits on beans that are not new.
     */
    void changeCommentDate(CommentBean comment, LocalDate newDate) throws GNDBException;

    void deleteComment(CommentBean comment) throws GNDBException;

    /**
     * Beans that keep no pending changes report nothing to save.
     */
    default boolean needSave()
    {
        return false;
    }

    /**
     * Save item in database
     *
     * @throws GNDBException on data fetching
     */
    void save() throws GNDBException;
}
