package uk.co.ixvotro;

import java.time.Year;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.CroppingPlanBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * Tree row wrapping either a year or a cropping plan. nodeType is fixed by the constructor:
 * UNKNOWN for a year row, which has no plan, and CROPPINGPLAN for a plan row.
 */
final class CroppingPlanTreeBean {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Stays null on a year row; every use below is guarded by nodeType.
	 */
	private CroppingPlanBean croppingPlanBean = null;
	private final NotebookEntryType nodeType;

	/**
	 * The year as text on a year row, empty on a plan row.
	 */
	private final StringProperty yearOfPlanProperty;

	CroppingPlanTreeBean(final Year year) {
		yearOfPlanProperty = new SimpleStringProperty(this, "yearOfPlan", year.toString());
		nodeType = NotebookEntryType.UNKNOWN;
	}

	CroppingPlanTreeBean(final CroppingPlanBean newBean) {
		this.croppingPlanBean = newBean;
		yearOfPlanProperty = new SimpleStringProperty(this, "yearOfPlan", "");
		nodeType = NotebookEntryType.CROPPINGPLAN;
	}

	NotebookEntryType getNodeType() {
		return nodeType;
	}

	/**
	 * @return the plan, or null on a year row
	 */
	CroppingPlanBean getItem() {
		return croppingPlanBean;
	}

	ObservableList<CommentBean> getComments() {
		LOGGER.traceEntry("getComments()");
		// A year row has no plan, so it gets an empty list.
		if (nodeType == NotebookEntryType.CROPPINGPLAN) {
			return croppingPlanBean.getComments();
		}
		return FXCollections.emptyObservableList();
	}

	/**
	 * Year rows cannot be deleted.
	 */
	boolean canDelete() {
		if (nodeType != NotebookEntryType.CROPPINGPLAN) {
			return false;
		}
		// Reached only on a plan row. A database failure goes to PanicHandler, and false is
		// returned if that call comes back.
		try {
			return croppingPlanBean.canDelete();
		} catch (final GNDBException caught) {
			PanicHandler.panic(caught);
		}
		return false;
	}

	void delete() {
		// Deleting a year row does nothing.
		if (nodeType != NotebookEntryType.CROPPINGPLAN) {
			return;
		}
		try {
			croppingPlanBean.delete();
		} catch (final GNDBException caught) {
			PanicHandler.panic(caught);
		}
	}

	public final StringProperty yearOfPlanProperty() {
		return yearOfPlanProperty;
	}
}
