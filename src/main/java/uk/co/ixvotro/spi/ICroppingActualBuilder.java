/*
 * Fluent builder for a cropping actual: plan, species and variety setters and comment edits chain,
 * and save() yields the ICroppingActual. It has no story-line methods. Saving and deleting declare
 * GNDBException.
 */
package uk.co.ixvotro.spi;

import java.time.LocalDate;
import java.util.List;

public interface ICroppingActualBuilder
{
	/**
	 * The method name is spelled with three p's, so callers must use that spelling.
	 */
	ICroppingActualBuilder	cropppingPlan (ICroppingPlan in);
	ICroppingActualBuilder	plantSpecies (IPlantSpecies in);
	ICroppingActualBuilder	plantVariety (IPlantVariety in);
	ICroppingActualBuilder	addComment(String... in);
	ICroppingActualBuilder	addComment(List<String> in);
	ICroppingActualBuilder	deleteComment(IComment... in);
	ICroppingActualBuilder	deleteComment(List<IComment> in);
	ICroppingActualBuilder	changeComment(IComment comment, String newComment);
	ICroppingActualBuilder	changeComment(IComment comment, LocalDate newDate);
	ICroppingActualBuilder	changeComment(IComment comment, LocalDate newDate, String newComment);
	boolean					needSave();
	boolean					canSave();
	ICroppingActual			save() throws GNDBException;
	boolean					canDelete() throws GNDBException;
	void					delete() throws GNDBException;
}
