/*
 * Carries one comment edit for changeComment: the comment key, plus a date and text where null
 * leaves that column unchanged.
 */
package uk.co.ixvotro.mysql;

import java.time.LocalDate;

class CommentChangeList {
    int key;
    LocalDate date;
    String comment;

    CommentChangeList(final int key, final LocalDate date,
                                                    final String comment) {
        this.key = key;
        this.date = date;
        this.comment = comment;
    }
}
