/*
 * Holds one cropping-actual notebook record as an immutable value, loaded either from the database
 * or from a JSON dump. The record has its plan key, species key, optional variety key, two
 * timestamps and its attached comments. The related plan, species and variety objects are not
 * stored; each getter looks them up in MySQLCache by key on every call. Comments are added by
 * building a new instance through the copy constructors, which append to the old list, so no
 * instance's list ever changes. toJson and the JsonObject constructor use the same keys, so a
 * dumped record can be read back with the same values.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.ICroppingActual;
import uk.co.ixvotro.spi.ICroppingPlan;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.NotebookEntryType;

final class CroppingActual implements ICroppingActual {
	/**
	 * Built around this entry; listener registration and the deleted and replaced flags are
	 * delegated to it.
	 */
	private final FlagHandler<ICroppingActual> flagHandler = new FlagHandler<>(this);
	private final int id;
	private final int croppingPlanId;
	private final int plantSpeciesId;
	private final Integer plantVarietyId;
	private final LocalDateTime lastUpdated;
	private final LocalDateTime created;
	/**
	 * Never modified after construction and never handed out directly: it is either the immutable
	 * empty list or a private ArrayList.
	 */
	private final List<Comment> commentsList;

	public CroppingActual(final int iId, final int iCroppingPlanId,
			final int iPlantSpeciesId, final Integer iPlantVarietyId,
			final LocalDateTime iLastUpdated, final LocalDateTime iCreated,
			final Comment... iComments) {
		id = iId;
		croppingPlanId = iCroppingPlanId;
		plantSpeciesId = iPlantSpeciesId;
		plantVarietyId = iPlantVarietyId;
		lastUpdated = iLastUpdated;
		created = iCreated;
		// A null or zero-length varargs array gives the immutable empty list rather than a new
		// empty ArrayList.
		if ((iComments != null) && (iComments.length > 0)) {
			commentsList = new ArrayList<>(Arrays.asList(iComments));
		} else {
			commentsList = Collections.emptyList();
		}
	}

	CroppingActual(final CroppingActual iOldValue, final Comment... iComments) {
		this(iOldValue, Arrays.asList(iComments));
	}

	/**
	 * Keeps every field of iOldValue and places iComments after its existing comments; e.g. an old
	 * entry with comments A, B given C yields A, B, C in that order.
	 */
	CroppingActual(final CroppingActual iOldValue,
			final List<Comment> iComments) {
		id = iOldValue.id;
		croppingPlanId = iOldValue.croppingPlanId;
		plantSpeciesId = iOldValue.plantSpeciesId;
		plantVarietyId = iOldValue.plantVarietyId;
		lastUpdated = iOldValue.lastUpdated;
		created = iOldValue.created;

		if ((iComments != null) && (iComments.size() > 0)) {
			// An old entry with no comments may hold the immutable empty list, which cannot be
			// added to, so a fresh list is built from iComments alone.
			if (iOldValue.commentsList.size() > 0) {
				commentsList = new ArrayList<>(iOldValue.commentsList);
				commentsList.addAll(iComments);
			} else {
				commentsList = new ArrayList<>(iComments);
			}
		} else {
			// No new comments, so the old list is reused as is; this works because neither
			// instance ever changes its list.
			commentsList = iOldValue.commentsList;
		}
	}

	CroppingActual(final JsonObject iJson) {
		// A missing id gives -1; the other integer keys have no default and must be present.
		id = iJson.getInt("id", -1);
		croppingPlanId = iJson.getInt("croppingPlanId");
		plantSpeciesId = iJson.getInt("plantSpeciesId");
		// Both an absent key and an explicit JSON null mean no variety, matching toJson, which
		// always writes the key, as null when there is no variety.
		if (iJson.containsKey("plantVarietyId")
				&& !iJson.isNull("plantVarietyId")) {
			plantVarietyId = iJson.getInt("plantVarietyId");
		} else {
			plantVarietyId = null;
		}
		// Expects the ISO-8601 text that LocalDateTime.toString produces in toJson.
		lastUpdated = LocalDateTime.parse(iJson.getString("lastUpdated"));
		created = LocalDateTime.parse(iJson.getString("created"));
		final JsonArray commentsArray = iJson.getJsonArray("comments");
		// A missing or empty comments array gives an empty list, matching toJson, which leaves the
		// key out when there are no comments.
		if ((commentsArray != null) && !commentsArray.isEmpty()) {
			commentsList = new ArrayList<>(commentsArray.size());
			for (final JsonObject element : commentsArray
					.getValuesAs(JsonObject.class)) {
				@SuppressWarnings("resource")
				final Comment comment = new Comment(element);
				commentsList.add(comment);
			}
		} else {
			commentsList = Collections.emptyList();
		}
	}

	/**
	 * @return id
	 */
	int getId() {
		return id;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see uk.co.ixvotro.spi.INotebookEntry#getKey()
	 */
	@Override
	public Integer getKey() {
		return id;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see uk.co.ixvotro.spi.INotebookEntry#getType()
	 */
	@Override
	public NotebookEntryType getType() {
		return NotebookEntryType.CROPPINGACTUAL;
	}

	/**
	 * @return croppingPlanId
	 */
	int getCroppingPlanId() {
		return croppingPlanId;
	}

	/**
	 * Get the croppingPlan for the {@link ICroppingActual}.
	 *
	 * @return the {@link ICroppingPlan}
	 *
	 */
	@Override
	public ICroppingPlan getCroppingPlan() {
		// Resolved through the shared cache on each call, so the result reflects whatever the
		// cache holds at that moment.
		return MySQLCache.cacheCroppingPlan.get(croppingPlanId);
	}

	/**
	 * @return plantSpeciesId
	 */
	int getPlantSpeciesId() {
		return plantSpeciesId;
	}

	/**
	 * Get the plantSpecies for the {@link ICroppingActual}.
	 *
	 * @return the {@link IPlantSpecies}
	 *
	 */
	@Override
	public IPlantSpecies getPlantSpecies() {
		return MySQLCache.cachePlantSpecies.get(plantSpeciesId);
	}

	/**
	 * @return plantVarietyId - may be null
	 */
	Integer getPlantVarietyId() {
		return plantVarietyId;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see uk.co.ixvotro.spi.ICroppingActual#getPlantVariety()
	 */
	@Override
	public Optional<IPlantVariety> getPlantVariety() {
		// The variety key may be null; whatever the cache returns for it, including null, is
		// wrapped in the Optional.
		return Optional.ofNullable(MySQLCache.cachePlantVariety
				.get(plantVarietyId));
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see uk.co.ixvotro.spi.INotebookEntry#getLastUpdated()
	 */
	@Override
	public LocalDateTime getLastUpdated() {
		return lastUpdated;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see uk.co.ixvotro.spi.INotebookEntry#getCreated()
	 */
	@Override
	public LocalDateTime getCreated() {
		return created;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see uk.co.ixvotro.spi.INotebookEntry#getComments()
	 */
	@Override
	public List<IComment> getComments() {
		// Returns a fresh copy each time so callers cannot alter this entry's comments.
		return new ArrayList<>(commentsList);
	}

	/**
	 * Builds the dump form that the JsonObject constructor reads back, tagged with the JsonMode
	 * and JsonNBClass markers that identify it as a CroppingActual dump.
	 */
	JsonObjectBuilder toJson(final JsonBuilderFactory jbf) {
		final JsonObjectBuilder jsonObjectBuilder = jbf.createObjectBuilder();
		jsonObjectBuilder.add("id", id);
		jsonObjectBuilder.add("croppingPlanId", croppingPlanId);
		jsonObjectBuilder.add("plantSpeciesId", plantSpeciesId);
		if (plantVarietyId != null) {
			jsonObjectBuilder.add("plantVarietyId", plantVarietyId.intValue());
		} else {
			jsonObjectBuilder.addNull("plantVarietyId");
		}
		jsonObjectBuilder.add("lastUpdated", lastUpdated.toString());
		jsonObjectBuilder.add("created", created.toString());
		if ((commentsList != null) && !commentsList.isEmpty()) {
			final JsonArrayBuilder jsonArrayBuilder = jbf.createArrayBuilder();
			for (final Comment comment : commentsList) {
				jsonArrayBuilder.add(comment.toJson(jbf));
			}
			jsonObjectBuilder.add("comments", jsonArrayBuilder);
		}
		jsonObjectBuilder.add("JsonMode", "DUMP");
		jsonObjectBuilder.add("JsonNBClass", "CroppingActual");
		return jsonObjectBuilder;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * uk.co.ixvotro.spi.INotebookEntry#addPropertyChangeListener(java.
	 * lang.String, java.beans.PropertyChangeListener)
	 */
	@Override
	public void addPropertyChangeListener(final String iProperty,
			final PropertyChangeListener iListener) {
		flagHandler.addPropertyChangeListener(iProperty, iListener);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * uk.co.ixvotro.spi.INotebookEntry#removePropertyChangeListener(java
	 * .lang.String, java.beans.PropertyChangeListener)
	 */
	@Override
	public void removePropertyChangeListener(final String iProperty,
			final PropertyChangeListener iListener) {
		flagHandler.removePropertyChangeListener(iProperty, iListener);
	}

	/* (non-Javadoc)
	 * @see uk.co.ixvotro.spi.INotebookEntry#flagDeleted()
	 */
	@Override
	public void flagDeleted() {
		flagHandler.flagDeleted();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see uk.co.ixvotro.spi.INotebookEntry#flagReplaced(uk.co.
	 * ixvotro.spi. INotebookEntry)
	 */
	@Override
	public void flagReplaced(final ICroppingActual iNewValue) {
		// Gives the handler the new entry's addPropertyChangeListener as the callback used when
		// passing over to the replacement.
		flagHandler.flagReplaced(iNewValue, iNewValue::addPropertyChangeListener);
	}

	@Override
	public String toString() {
		// Comments are left out of the text; only the scalar fields are shown.
		final StringBuilder sb = new StringBuilder(100);
		sb.append("CroppingActual:");
		sb.append(" id: ").append(id);
		sb.append(", croppingPlanId: ").append(croppingPlanId);
		sb.append(", plantSpeciesId: ").append(plantSpeciesId);
		sb.append(", plantVarietyId: ").append(plantVarietyId);
		sb.append(", lastUpdated: ").append(lastUpdated);
		sb.append(", created: ").append(created);
		return sb.toString();
	}
}
