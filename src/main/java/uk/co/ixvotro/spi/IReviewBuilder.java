/*
 * Fluent builder for reviews. Field setters and comment edits return the builder for chaining.
 * needSave and canSave come before save, which returns the stored review, and canDelete sits
 * beside delete. Unlike every other entry builder in this package listing, it has no ancestor or
 * descendant methods.
 */
package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.time.Year;
import java.util.List;

public interface IReviewBuilder {

    IReviewBuilder date(LocalDate newItem);

    IReviewBuilder yearInReview(Year newItem);

    IReviewBuilder coverFrom(LocalDate newItem);

    IReviewBuilder coverTo(LocalDate newItem);

    IReviewBuilder title(String newItem);

    IReviewBuilder description(String newItem);


    IReviewBuilder addComment(String... text);

    IReviewBuilder addComment(List<String> text);

    IReviewBuilder deleteComment(IComment... comments);

    IReviewBuilder deleteComment(List<IComment> comments);

    IReviewBuilder changeComment(IComment comment, String newText);

    IReviewBuilder changeComment(IComment comment, LocalDate newDate);

    IReviewBuilder changeComment(IComment comment, LocalDate newDate, String newText);


    boolean needSave();

    boolean canSave();

    IReview save() throws GNDBException;


    boolean canDelete() throws GNDBException;

    void delete() throws GNDBException;

}
