/*
 * Keeps the comment beans of one notebook entry bean, tracks edits to them and turns the edits
 * into persistence calls when saved. The constructor loads beans from the base item's stored
 * comments and then snapshots each one's key, date and text. The add, change and delete methods
 * change the observable list, rebuild the joined comment text and set needSave; deleted loaded
 * comments are also queued separately. saveComments compares the list with the snapshot, hands
 * each difference to the matching consumer, then clears the queue and the flag. The snapshot is
 * taken only in the constructor, so later saves still compare text and date against load-time
 * values.
 */
package uk.co.ixvotro.fxbean;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.spi.INotebookEntry;

/**
 * Handler for comments on notebook entry beans;
 * shared functionality for the beans implementing {@link INotebookBean}
 */
final class BeanCommentHandler<T extends INotebookEntry>
{
    private static final Logger LOGGER = LogManager.getLogger();

    private final INotebookBean                   parent;
    private final T                               baseItem;
    /**
     * Current comments in display order; created by initialiseChildrenComments, so every method
     * below relies on the constructor having run.
     */
    private       ObservableList<CommentBean>     childrenComments  = null;
    /**
     * Joined text of all comments, rebuilt by setCommentTextProperty after each change; it starts
     * as the empty string.
     */
    private final ReadOnlyStringWrapper           commentTextProperty = new
                                                                        ReadOnlyStringWrapper(this,"commentText",
                                                                                              "");
    /**
     * Load-time copies made by copyComments; saveComments matches current beans against these by
     * id.
     */
    private       List<CommentCopy>               originalComments;
    /**
     * Set by each add, change or delete that gets past its guards; cleared only at the end of
     * saveComments.
     */
    private       boolean                         needSave = false;
    /**
     * Loaded comments removed by deleteComment since the last save.
     */
    private final List<CommentBean>               deletedComments = new ArrayList<>();

    BeanCommentHandler(final INotebookBean parent, final T baseItem)
    {
        this.parent = parent;
        this.baseItem = baseItem;
        // Loading must come first: copyComments snapshots whatever the list holds, so swapping
        // these calls would leave the snapshot empty.
        this.initialiseChildrenComments();
        this.copyComments();
    }

    public ObservableList<CommentBean> getComments()
    {
        final var messageHeader = LOGGER.traceEntry("getComments()");

        // The view is read-only, so changes must go through the methods here to keep the text
        // property and needSave in step.
        return LOGGER.traceExit(messageHeader,
                                FXCollections.unmodifiableObservableList(this.childrenComments));
    }

    ReadOnlyStringProperty commentTextProperty()
    {
        // Rebuilt on each call so that dates or text set directly on a bean show up without going
        // through this handler.
        this.setCommentTextProperty();
        return this.commentTextProperty.getReadOnlyProperty();
    }

    boolean needSave()
    {
        return this.needSave;
    }

    CommentBean addComment(final String comment)
    {
        // add a comment by string, we create a default CommentBean and
        // use the class to add it
        final var messageHeader = LOGGER.traceEntry("addComment(String): {}", comment);

        // Null or blank text adds nothing, returns null and leaves needSave unchanged.
        if (null == comment || comment.isBlank())
        {
            return null;
        }

        // based on the text, we create a new default comment and add it with that
        final var newComment = new CommentBean(this.parent);
        newComment.setComment(comment);
        this.childrenComments.add(newComment);
        this.setCommentTextProperty();
        this.needSave = true;
        return LOGGER.traceExit(messageHeader, newComment);
    }

    void addComment(final CommentBean comment)
    {
        final var messageHeader = LOGGER.traceEntry("addComment(comment bean): comment: {}, text : {}",
                                                    comment,
                                                    null == comment ? "null" : comment.getComment());

        if (null == comment)
        {
            return;
        }

        if (null == comment.getComment() || comment.getComment().isBlank())
        {
            return;
        }

        // need to check if cb in this.childrenComments to avoid adding twice.
        if (this.childrenComments.contains(comment))
        {
            return;
        }

        this.childrenComments.add(comment);
        this.setCommentTextProperty();
        this.needSave = true;
        LOGGER.debug("addComment(comment bean): commentTextProperty: {}",
                     this.commentTextProperty::get);
        LOGGER.traceExit(messageHeader);
    }

    void changeCommentText(final CommentBean comment, final String newText)
    {
        final var messageHeader = LOGGER.traceEntry("changeCommentText(): comment={}, text={}",
                                                    comment,
                                                    newText);

        if (null == newText || newText.isBlank())
        {
            return;
        }

        // With no bean to change, the text becomes a new comment through addComment(String).
        if (null == comment)
        {
            this.addComment(newText);
            return;
        }

        comment.setComment(newText);

        // A bean not yet in the list is added, so a change made on a detached bean still appears
        // and gets saved.
        if (!this.childrenComments.contains(comment))
        {
            this.childrenComments.add(comment);
        }
        this.setCommentTextProperty();
        this.needSave = true;
        LOGGER.traceExit(messageHeader);
    }

    void changeCommentDate(final CommentBean comment, final LocalDate newDate)
    {
        final var messageHeader = LOGGER.traceEntry("changeCommentDate(): comment={}, date={}",
                                                    comment,
                                                    newDate);

        if (null == newDate)
        {
            return;
        }

        // Unlike changeCommentText, a null bean is ignored here, since a date alone gives no text
        // to build a comment from.
        if (null == comment)
        {
            return;
        }

        comment.setDate(newDate);

        if (!this.childrenComments.contains(comment))
        {
            this.childrenComments.add(comment);
        }
        this.setCommentTextProperty();
        this.needSave = true;
        LOGGER.traceExit(messageHeader);
    }

    void deleteComment(final CommentBean comment)
    {
        final var messageHeader = LOGGER.traceEntry("deleteComment(): comment={}", comment);

        if (null == comment)
        {
            return;
        }

        // Removing a bean that is not in the list changes nothing, but needSave is still set
        // below.
        this.childrenComments.remove(comment);

        this.setCommentTextProperty();
        this.needSave = true;
        // A new bean was never stored, so it only leaves the list and is not queued for the remove
        // consumer.
        if (comment.isNew())
        {
            return;
        }

        // The check means repeated deletes of the same bean reach the remove consumer once.
        if (!this.deletedComments.contains(comment))
        {
            this.deletedComments.add(comment);
        }
        LOGGER.traceExit(messageHeader);
    }

    private void setCommentTextProperty()
    {
        var commentText = "";
        for (var comment: this.childrenComments)
        {
            // Each line is the short localized date, a tab, then the text; comments "first" and
            // "second" give date TAB first NEWLINE date TAB second once the last newline is cut.
            commentText += comment.getDate().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
            commentText += "\t";
            commentText += comment.getComment();
            commentText += "\n";
        }
        // Drops only the final newline; an empty list leaves the empty string.
        if (!commentText.isEmpty())
        {
            commentText = commentText.substring(0, commentText.length() - 1);
        }
        this.commentTextProperty.set(commentText);
    }

    /**
     * Reports each difference from the load-time snapshot to the matching consumer, and the
     * consumers do the persisting. Loaded comments removed by deleteComment go to the remove consumer.
     */
    void saveComments(final Consumer<CommentBean> commentAddConsumer,
                      final Consumer<CommentBean> commentTextChangeConsumer,
                      final Consumer<CommentBean> commentDateChangeConsumer,
                      final Consumer<CommentBean> commentRemoveConsumer)
    {
        LOGGER.traceEntry("saveComments()");

        // compare each current comment with the copies taken at load time
        for (var comment: this.childrenComments)
        {
            LOGGER.debug("childrenComment: {}", this.childrenComments);
            LOGGER.debug("originalComments: {}", this.originalComments);
            LOGGER.debug("this comment: {}", comment.getComment());
            // New beans have no snapshot entry, so they go to the add consumer whatever their date
            // or text.
            if (comment.isNew())
            {
                // created new, so need to add
                LOGGER.debug("adding comment");
                commentAddConsumer.accept(comment);
                continue;
            }

            var found = false;
            for (var originalComment: this.originalComments)
            {
                // Matched on the comment's own key, as stored by copyComments.
                if (originalComment.id() == comment.get().get().getKey())
                {
                    // match; see if anything changed
                    LOGGER.debug("match found: cb.text: {}, copy.text: {}",
                                 comment.getComment(),
                                 originalComment.comment());
                    LOGGER.debug("match found: cb.date: {}, copy.date: {}",
                                 comment.getDate(),
                                 originalComment.date());
                    found = true;
                    // update comment as necessary; note we don't save the
                    // parent ...
                    if (!originalComment.comment().equals(comment.getComment()))
                    {
                        commentTextChangeConsumer.accept(comment);
                    }
                    // Checked separately from the text, so a comment with both changed reaches
                    // both consumers, text first.
                    if (!originalComment.date().equals(comment.getDate()))
                    {
                        LOGGER.debug("date change");
                        commentDateChangeConsumer.accept(comment);
                    }

                    // updated / created times are not compared

                    break;
                }
            }

            // A non-new comment with no matching copy is still in the list, so it is not removed.
            if (!found)
            {
                LOGGER.debug("no original copy for comment: {}", comment);
            }
        }
        // A deleted loaded bean that was added back is in the list again, so it is skipped here
        // and was checked for changes above instead.
        for (var deleted: this.deletedComments)
        {
            if (!this.childrenComments.contains(deleted))
            {
                commentRemoveConsumer.accept(deleted);
            }
        }
        // Both are reset, so a later save reports removals made after this one only, while text
        // and date still compare against the load-time snapshot.
        this.deletedComments.clear();
        this.needSave = false;
    }

    private void initialiseChildrenComments()
    {
        LOGGER.traceEntry("initialiseChildrenComments()");

        this.childrenComments = FXCollections.observableArrayList();

        // A null or new parent has no stored comments, so the list stays empty.
        if (null == this.parent)
        {
            return;
        }

        if (this.parent.isNew())
        {
            return;
        }

        for (var comment: this.baseItem.getComments())
        {
            // Beans built from a stored comment are not new, so copyComments can read their base
            // item's key.
            final var commentBean = new CommentBean(this.parent, comment);
            this.childrenComments.add(commentBean);
        }
    }

    private void copyComments()
    {
        this.originalComments = new ArrayList<>();
        for (final var comment: this.childrenComments)
        {
            // Stores the comment's own key: CommentBean.getKey() gives the parent's, shared by all.
            this.originalComments.add(new CommentCopy(comment.get().get().getKey(),
                                                      comment.getDate(),
                                                      comment.getComment()));
        }
    }

    /**
     * Immutable copy of one loaded comment; id holds the comment's own key, not the parent's.
     */
    private record CommentCopy(int id, LocalDate date, String comment)
    { }
}
