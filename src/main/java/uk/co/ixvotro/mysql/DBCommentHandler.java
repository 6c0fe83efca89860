package uk.co.ixvotro.mysql;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * comment handler
 * <br>
 * this is a class to manage the comments added to an object, such as Plant,
 * PlantBed, Note, Reminder and so on
 * <br>
 * maintains a list of changes made to the comments, either added new comments,
 * edited or deleted existing ones; once saved to the database the lists are emptied
 * in readiness for further changes
 * <p>
 * the object holding this class is the parent, identified by its type and key
 * @see uk.co.ixvotro.spi.NotebookEntryType
 */
final class DBCommentHandler {

    /**
     * Trace logging of entry and exit for every method in this handler goes through this logger.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds the texts added since the last save; it stays null until the first add and is set back
     * to null by save.
     */
    private List<String> newComments;
    /**
     * Grows on demand; only the first delComNext slots are meaningful, and save trims the array to
     * that length before use.
     */
    private int[] deletedComments;
    private int delComNext = 0;
    private boolean changedComments = false;
    /**
     * Keyed by comment row key, so repeated edits of one comment merge into a single pending
     * change.
     */
    private final Map<Integer, CommentChangeList> editComments = new HashMap<>();

    final NotebookEntryType nbType;
    Integer parentId = null;
    private final boolean newInstance;

    DBCommentHandler(final NotebookEntryType type) {
        this(type, null);
    }

    DBCommentHandler(final NotebookEntryType nbType, final Integer parentId) {
        this.nbType = nbType;
        this.parentId = parentId;
        // A handler built without a parent key belongs to an entry not yet in the database, so it
        // refuses deletions and edits, since no stored comment can belong to it.
        this.newInstance = (parentId==null?true:false);
    }

    void setParentId(final Integer parentId) {
        this.parentId = parentId;
    }

    boolean isChangedComments() {
        return changedComments;
    }

    /**
     * add new comments, to be inserted into the DB on save
     * <br>
     * varargs method, so you can send just one comment or an array
     *
     * @param newComment the comment text(s) to add
     *
     */
    void addComment(String ... newComment) {

        LOGGER.traceEntry("addComment[array](): {}", newComment);

        // A null array passed explicitly is ignored; a null element is dropped later by the list
        // overload.
        if (newComment==null) return;

        // this overloaded method only generates a list and can reuse the code
        addComment(Arrays.asList(newComment));

        LOGGER.traceExit();
    }

    /**
     * add new comments, to be inserted into the DB on save
     * <br>
     * null or empty strings in the list are ignored
     *
     * @param addCom a list of new comments to add
     */
    void addComment(final List<String> addCom) {

        LOGGER.traceEntry("addComment<list>(): {}", addCom);

        if (addCom==null) return;
        if (addCom.isEmpty()) return;

        if(newComments==null) newComments = new ArrayList<>();

        // Filters a copy, so the caller's list is never modified and a read-only list such as one
        // from Arrays.asList still works.
        List<String> l = new ArrayList<>(addCom);

        // Null and empty texts are dropped, so a list holding only those adds nothing but still
        // sets the changed flag.
        l.removeIf((var c) -> {return c==null || c.isEmpty();});
        newComments.addAll(l);

        changedComments = true;

        LOGGER.traceExit("addComment");
    }

    /**
     * delete comments by passing an existing comment handle (the comment table row's key)
     *
     * @param comHandle the database row key for the comment as an Integer
     */
    void deleteComment(int ... comHandle) {

        var ent = LOGGER.traceEntry("deleteComment()");

        // Starts with room for 10 keys and is recreated after each save.
        if (deletedComments==null) deletedComments = new int[10];

        // test for matching size
        if ((delComNext + comHandle.length) >= deletedComments.length) {
            // Grows by the incoming count plus 10 spare slots; with 10 slots, 3 used and 8
            // incoming, the new length is 28, so every incoming key fits.
            deletedComments = Arrays.copyOf(deletedComments, deletedComments.length + comHandle.length + 10);
        }

        for (var ch : comHandle) {
            // Keys of zero or below are skipped, yet the changed flag is still set afterwards.
            if(ch > 0) deletedComments[delComNext++] = ch;
        }

        changedComments = true;

        LOGGER.traceExit(ent);
    }

    /**
     * delete comments by passing an array of objects implementing IComment
     * <br>
     * you should remember that the underlying comment (database row) is
     * deleted, not the IComment object passed in here; this object can
     * continue to exist in your code but no longer represents a database
     * row
     * <br>
     * you should consider using this method rather than the other way, which
     * simply passes the comment handle (int) from the comment table
     *
     * @param com IComment implementing object to remove
     */
    void deleteComment(IComment ... com) {

        var ent = LOGGER.traceEntry("deleteComment()");

        if(com==null) return; // nothing to do
        // A new entry has no stored comments, so there is nothing to delete.
        if (newInstance) return; // a new note entry can't have anything

        int [] ch = new int[com.length]; // initialise (0)
        int next = 0; // current index if needing to contract array

        for(var comm : com) {

            if(comm==null) continue; // ignore null

            // ignore any comment objects not belonging to us
            if (comm.getOwnerType() != nbType) continue;
            // Comments owned by another entry are skipped silently rather than rejected, so a
            // mixed array deletes only this parent's comments.
            if (!comm.getOwnerKey().equals(parentId)) continue;

            Integer key = comm.getKey();

            if(key!=null) if (key > 0) ch[next++] = key;
        }

        // are we comment-free
        if(next==0) return; // nothing to do

        // clean up if needed and forward on
        deleteComment(next < ch.length ? Arrays.copyOf(ch,next) : ch);

        LOGGER.traceExit(ent);
    }

    /**
     * delete multiple comments by passing an list of objects implementing IComment
     * <br>
     * you should remember that the underlying comment (database row) is
     * deleted, not the IComment object passed in here; this object can
     * continue to exist in your code but no longer represents a database
     * row
     * <br>
     * you should consider using this method rather than the other way, which
     * simply passes an array of the comment handle  (int) from associated
     * comment table
     *
     * @param com List of IComment objects to delete
     */
    void deleteComment(List<IComment> com) {

        var ent = LOGGER.traceEntry("deleteComment()");

        if (com==null) return;

        deleteComment(com.toArray(new IComment[0]));

        LOGGER.traceExit(ent);
    }

    /**
     * modify the comment field
     *
     * @param cm the object implementing IComment that we are referring to
     * @param newComment the replacement text
     * @see uk.co.ixvotro.spi.IComment
     */
    void changeComment(final IComment cm, final String newComment) {

        var ent = LOGGER.traceEntry("changeComment(): base: {}, comment: {}", cm, newComment);

        if(cm==null) return; // nothing to do
        if (newInstance) return; // cannot work with comments on a new entry
        if (cm.getOwnerType() != nbType) return; // IComment belongs to someone else
        if (!cm.getOwnerKey().equals(parentId)) return; // IComment belongs to someone else
        // Clearing the text is not treated as an edit; the comment has to be deleted instead.
        if (newComment==null) return; // this is not valid; task easy with deleteComment
        if (newComment.isEmpty()) return; // this is not valid
        if (newComment.equals(cm.getComment())) return; // identical with current comment text

        // The null date means keep the date, so only the text is recorded as changed.
        changeComment(cm, (LocalDate) null, newComment);

        LOGGER.traceExit(ent);
    }

    /**
     * modify the comment date
     *
     * @param cm the object implementing IComment that we are referring to
     * @param date the new date to set on the comment (value must be on or before today)
     * @see uk.co.ixvotro.spi.IComment
     */
    void changeComment(final IComment cm, final LocalDate date) {

        var ent = LOGGER.traceEntry("changeComment(): base: {}, date: {}", cm, date);

        if (cm == null) return; // nothing to do
        if (newInstance) return; // a new note entry can't have anything
        if (cm.getOwnerType() != nbType) return; // IComment belongs to someone else
        if (!cm.getOwnerKey().equals(parentId)) return; // IComment belongs to someone else
        if (date == null) return; // this is not valid
        // A date later than today, judged by the system clock, is rejected without notice.
        if (date.isAfter(LocalDate.now())) return; // date must be on or before today
        if (date.equals(cm.getDate())) return; // identical with current comment date

        // The null text means keep the text, so only the date is recorded as changed.
        changeComment(cm, date, (String) null);

        LOGGER.traceExit(ent);
    }

    /**
     * modify comment text and/or date
     *
     * @param cm the object implementing IComment that we are referring to
     * @param date the new date to set on the comment (value must be on or before today)
     * @param newComment the new comment text as a String
     * @see uk.co.ixvotro.spi.IComment
     */
    void changeComment(final IComment cm, final LocalDate date, final String newComment) {

        var ent = LOGGER.traceEntry("changeComment(): base: {}, date: {}, comment: {}", cm, date, newComment);

        if(cm==null) return; // nothing to do
        if (newInstance) return; // a new note entry can't have anything
        if (cm.getOwnerType() != nbType) return; // IComment belongs to someone else
        if (!cm.getOwnerKey().equals(parentId)) return; // IComment belongs to someone else

        // don't bother changing anything if neither a date nor a text is given
        if (date == null && (newComment==null || newComment.isEmpty())) return;
        if (date != null && date.isAfter(LocalDate.now())) return; // date must be on or before today

        Integer key = cm.getKey();

        if (key==null) return; // cannot act without a handle
        if (key < 0) return; // handle is wrong

        // do nothing if nothing is changing
        if (newComment != null && newComment.equals(cm.getComment())
                && date != null && date.equals(cm.getDate())) return;

        // cope with first edit and subsequent edits
        editComments.putIfAbsent(key, new CommentChangeList(key, null, null));

        if (date != null) editComments.get(key).date = date;
        // An empty text leaves any text recorded by an earlier edit unchanged.
        if (newComment != null && !newComment.isEmpty()) editComments.get(key).comment = newComment;

        changedComments = true; // flag that editComments has something

        LOGGER.traceExit(ent);
    }

    /**
     * manage this notebook entry's comments
     * <br>
     * applies the planned additions, edits and deletions to the DB
     * via a CommentBuilder
     *
     * @throws GNDBException if the database update fails
     */
    void save() throws GNDBException {

        LOGGER.traceEntry("save()");

        // With no pending work, save is a no-op and does not check the parent key.
        if (!changedComments) return;

        // show stopper if we do not have a known parentId
        if (parentId==null || parentId<=0) throw new IllegalArgumentException("parentId invalid");

        CommentBuilder cb = new CommentBuilder(nbType, parentId);

        // handle additions
        if (newComments != null) {
            // Additions are sent first, then edits, then deletions, all through one builder for
            // this parent.
            if (!newComments.isEmpty()) cb.addComment(null,newComments.toArray(new String[0]));
        }

        // handle edits
        if (!editComments.isEmpty()) cb.changeComment(editComments.values());

        //handle deletions
        if (deletedComments!=null) {
            if (delComNext!=0) {
                // Only the filled part of the array is sent, so spare slots holding 0 are never
                // passed as keys.
                deletedComments = Arrays.copyOf(deletedComments, delComNext);
                cb.removeComment(deletedComments);
            }
        }

        // reset status
        newComments = null;
        deletedComments = null;
        delComNext = 0;
        changedComments = false;
        editComments.clear();
    }

}
