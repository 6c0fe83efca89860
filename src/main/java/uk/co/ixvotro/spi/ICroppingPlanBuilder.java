/*
 * Fluent builder for a cropping plan: group, location and year setters and comment edits chain,
 * and save() yields the ICroppingPlan. It has a duplicate check but no story-line methods. Saving,
 * deleting and the duplicate check declare GNDBException.
 */
package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.time.Year;
import java.util.List;

public interface ICroppingPlanBuilder
{
	ICroppingPlanBuilder	cropRotationGroup (ICropRotationGroup in);
	ICroppingPlanBuilder	location (ILocation in);
	ICroppingPlanBuilder	yearOfPlan (Year in);
	/**
	 * Takes no argument, so any duplicate test can use only state the builder already holds or can
	 * reach, and it may throw GNDBException.
	 */
	boolean					isPlanDuplicate () throws GNDBException;
	ICroppingPlanBuilder	addComment(String... in);
	ICroppingPlanBuilder	addComment(List<String> in);
	ICroppingPlanBuilder	deleteComment(IComment... in);
	ICroppingPlanBuilder	deleteComment(List<IComment> in);
	ICroppingPlanBuilder	changeComment(IComment comment, String newComment);
	ICroppingPlanBuilder	changeComment(IComment comment, LocalDate newDate);
	ICroppingPlanBuilder	changeComment(IComment comment, LocalDate newDate, String newComment);
	boolean					needSave();
	/**
	 * Declares no exception, unlike canDelete below.
	 */
	boolean					canSave();
	ICroppingPlan			save() throws GNDBException;
	boolean					canDelete() throws GNDBException;
	void					delete() throws GNDBException;
	
}
