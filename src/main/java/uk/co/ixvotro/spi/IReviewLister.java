/*
 * Query builder for reviews. The review and year filters take varargs or a List, while cover and
 * date bounds each take a single LocalDate. fetch returns a wildcard list of IReview, so callers
 * cannot add elements to it.
 */
package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.time.Year;
import java.util.List;

public interface IReviewLister {

    List<? extends IReview> fetch() throws GNDBException;

    IReviewLister review(IReview... reviews);

    IReviewLister review(List<IReview> reviews);

    IReviewLister yearInReview(Year... years);

    IReviewLister yearInReview(List<Year> years);

    IReviewLister coverFrom(LocalDate coverFrom);

    IReviewLister coverTo(LocalDate coverTo);

    IReviewLister fromDate(LocalDate fromDate);

    IReviewLister toDate(LocalDate toDate);

}
