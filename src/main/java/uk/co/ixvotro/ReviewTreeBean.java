package uk.co.ixvotro;

import java.time.Year;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.ReviewBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * Tree row wrapping either a year in review or a review. nodeType is fixed by the constructor:
 * UNKNOWN for a year row, which has no review, and REVIEW for a review row.
 */
final class ReviewTreeBean {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Stays null on a year row; every use below is guarded by nodeType.
	 */
	private ReviewBean reviewBean = null;
	private final NotebookEntryType nodeType;

	/**
	 * The year as text on a year row, empty on a review row.
	 */
	private final StringProperty yearInReviewProperty;
	/**
	 * A year row has its own empty title and summary.
	 */
	private final StringProperty titleProperty;
	/**
	 * Held as an ObservableValue, so callers of summaryProperty() cannot set the summary through
	 * it.
	 */
	private final ObservableValue<String> summaryProperty;

	ReviewTreeBean(final Year year) {
		yearInReviewProperty = new SimpleStringProperty(this, "yearInReview", year.toString());
		titleProperty = new SimpleStringProperty(this, "title", "");
		summaryProperty = new SimpleStringProperty(this, "summary", "");
		nodeType = NotebookEntryType.UNKNOWN;
	}

	ReviewTreeBean(final ReviewBean newBean) {
		this.reviewBean = newBean;
		yearInReviewProperty = new SimpleStringProperty(this, "yearInReview", "");
		// On a review row the title and summary are the review's own properties, so title edits in
		// the tree write to the review.
		titleProperty = reviewBean.titleProperty();
		summaryProperty = reviewBean.summaryProperty();
		nodeType = NotebookEntryType.REVIEW;
	}

	NotebookEntryType getNodeType() {
		return nodeType;
	}

	/**
	 * @return the review, or null on a year row
	 */
	ReviewBean getItem() {
		return reviewBean;
	}

	ObservableList<CommentBean> getComments() {
		LOGGER.traceEntry("getComments()");
		// A year row has no review, so it gets an empty list.
		if (nodeType == NotebookEntryType.REVIEW) {
			return reviewBean.getComments();
		}
		return FXCollections.emptyObservableList();
	}

	/**
	 * Year rows cannot be deleted.
	 */
	boolean canDelete() {
		if (nodeType != NotebookEntryType.REVIEW) {
			return false;
		}
		// Reached only on a review row. A database failure goes to PanicHandler, and false is
		// returned if that call comes back.
		try {
			return reviewBean.canDelete();
		} catch (final GNDBException caught) {
			PanicHandler.panic(caught);
		}
		return false;
	}

	void delete() {
		// Deleting a year row does nothing.
		if (nodeType != NotebookEntryType.REVIEW) {
			return;
		}
		try {
			reviewBean.delete();
		} catch (final GNDBException caught) {
			PanicHandler.panic(caught);
		}
	}

	public final StringProperty yearInReviewProperty() {
		return yearInReviewProperty;
	}

	public final StringProperty titleProperty() {
		return titleProperty;
	}

	public final ObservableValue<String> summaryProperty() {
		return summaryProperty;
	}
}
