package uk.co.ixvotro.mysql;

import java.util.Arrays;
import java.util.List;

import uk.co.ixvotro.spi.INotebookEntry;

/**
 * manage "where" clause bundling to build selection sets
 * <p>
 * uses a supplied selector field name to build upon
 * <br>
 * if items are given to a DBKeyHandler in which there are
 * none, or all of the items are null or do not have a handle set,
 * then no handle is added
 *
 * <p>
 * allows the selector to be a primary key value or a foreign key value depending upon
 * how and where it is added
 *
 * @param <T> class type that the handler is being used on
 */
final class DBKeyHandler<T extends INotebookEntry> {

    private final String selectorName;
    /**
     * Starts with room for 10 handles; only the first idNext slots are valid.
     */
    private int[] idList = new int[10];
    private int idNext = 0;

    /**
     * set up a handler for one selector column
     *
     * @param selector the column name to apply this to in the SQL "where" clause
     */
    DBKeyHandler(final String selector) {
        this.selectorName = selector;
    }

    /**
     * add handles to select for
     *
     * @param id one or more integer handles to include
     */
    void id(int ... id) {

        // test for matching size
        if ((idNext + id.length) >= idList.length) {
            // Grows by the incoming count plus 10 spare slots, so every incoming handle fits.
            idList = Arrays.copyOf(idList, idList.length + id.length + 10);
        }

        for (var i : id) {
            // Handles are stored unfiltered, so zero, negative and repeated values are kept.
            idList[idNext++] = i;
        }
    }

    /**
     * add items to select for
     *
     * @param item this is a varargs parameter so you can send a single value or an array
     */
    void item(T ... item) {

        // invalid if null or empty
        if (item==null) return;
        if (item.length == 0) return;

        // cut down a list to hold only IDs
        int[] c = new int[item.length];
        int next = 0;

        for (var i : item) {
            if (i==null) continue;
            // Items that have no key yet, that is unsaved entries, are skipped.
            Integer d = i.getKey();
            if (d==null) continue;
            c[next++] = d;
        }

        // return if list was effectively empty
        if (next == 0) return;

        id(Arrays.copyOf(c, next));
    }

    /**
     * add items to select for
     *
     * @param item a list of objects implementing INotebookEntry
     */
    void item(List<T> item) {
        // invalid if null or empty
        if (item==null) return;
        if (item.isEmpty()) return;

        // cut down a list to hold only IDs
        int[] c = new int[item.size()];
        int next = 0;

        for (var i : item) {
            if (i==null) continue;
            Integer d = i.getKey();
            if (d==null) continue;
            c[next++] = d;
        }

        // return if list was effectively empty
        if (next == 0) return;

        id(Arrays.copyOf(c, next));
    }

    boolean isUsed() {
        return idNext > 0;
    }

    /**
     * build an SQL "where" clause term
     *
     * @param tableName the table name or alias to qualify the selector column with
     * @return a string containing either an equality test for a single handle
     * or an "in" list for several handles
     * <p>
     * an example of the returned string: (" list.selected in (3, 77, 132)" or
     * " i.key = 344")
     */
    String getSQLClause(final String tableName) {
        String selClause;

        selClause = " " + tableName + "." + selectorName;
        // One handle gives an equality test and several give an in list; with no handles the
        // equality test uses the unused slot 0, so callers should check isUsed first.
        if (idNext > 1) {
            selClause += " in (";
            for (int i = 0; i < idNext; i++) {
                selClause += idList[i] + ", ";
            }
            // remove the last comma and substitute a closing bracket
            selClause = selClause.substring(0, selClause.length() - 2) + ")";
        }
        else {
            selClause += " = " + idList[0];
        }

        return selClause;
    }

    /**
     * @return int[] containing the selection numbers held so far
     */
    int[] getIds() {
        return Arrays.copyOf(idList, idNext);
    }

    void removeDuplicates() {
        int c[] = new int[idList.length];
        // Starting at -1 means a first handle of -1 would be dropped as a repeat.
        int last = -1;
        int next = 0;

        // only the used part of the array holds handles
        Arrays.sort(idList, 0, idNext);

        for (int k = 0; k < idNext; k++) {
            if (idList[k] != last) {
                c[next++] = last = idList[k];
            }
        }
        idList = c;
        idNext = next;
    }
    
    void clear() {
        idList = new int[10];
        idNext = 0;
    }

}
