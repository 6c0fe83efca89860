/*
 * An immutable cropping plan record: its id, the ids of its crop rotation group and location, the
 * plan year, two timestamps and a list of comments. Objects are built from database fields, from a
 * JSON dump object, or by copying an existing plan with more comments appended, because the
 * comment list is never changed after construction. The group and the location are looked up on
 * demand in MySQLCache by their ids. toJson writes the same keys that the JSON constructor reads
 * back. Listener registration and the deleted, replaced and child notifications are passed to a
 * FlagHandler that holds this plan.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.ICropRotationGroup;
import uk.co.ixvotro.spi.ICroppingActual;
import uk.co.ixvotro.spi.ICroppingActualLister;
import uk.co.ixvotro.spi.ICroppingPlan;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.NotebookEntryType;

final class CroppingPlan implements ICroppingPlan
{
	private final FlagHandler<ICroppingPlan> flagHandler;
	private final int id;
	private final int cropRotationGroupId;
	private final int locationId;
	private final Year yearOfPlan;
	private final LocalDateTime lastUpdated;
	private final LocalDateTime created;
	/**
	 * Either a private ArrayList or Collections.emptyList(). It is filled only inside
	 * constructors, and getComments hands out copies, so a plan's comments stay fixed once it is
	 * built.
	 */
	private final List<Comment> commentsList;

	public CroppingPlan(final int id,
			final int cropRotationGroupId,
			final int locationId,
			final Year yearOfPlan,
			final LocalDateTime lastUpdated,
			final LocalDateTime created,
			final Comment ... comments)
	{
		this.flagHandler = new FlagHandler<>(this);
		this.id = id;
		this.cropRotationGroupId = cropRotationGroupId;
		this.locationId = locationId;
		this.yearOfPlan = yearOfPlan;
		this.lastUpdated = lastUpdated;
		this.created = created;
		// A null or empty varargs array maps to the shared empty list, so a plan with no comments
		// holds that list rather than its own.
		if (comments != null && comments.length > 0)
			this.commentsList = new ArrayList<>(Arrays.asList(comments));
		else
			this.commentsList = Collections.emptyList();
	}

	/**
	 * Copy constructor for appending comments: every field except the comment list is taken from
	 * original.
	 */
	CroppingPlan(final CroppingPlan original, final Comment ... comments)
	{
		this(original, Arrays.asList(comments));
	}

	CroppingPlan(final CroppingPlan original, final List<Comment> comments)
	{
		this.flagHandler = new FlagHandler<>(this);
		this.id = original.id;
		this.cropRotationGroupId = original.cropRotationGroupId;
		this.locationId = original.locationId;
		this.yearOfPlan = original.yearOfPlan;
		this.lastUpdated = original.lastUpdated;
		this.created = original.created;
		// New comments go after the original's, in argument order. The original's list is copied
		// first, so the original plan is left unchanged; for example, a plan with [c1] plus (c2)
		// gives a new plan with [c1, c2].
		if (comments != null && comments.size() > 0)
		{
			if (original.commentsList.size() > 0)
			{
				this.commentsList = new ArrayList<>(original.commentsList);
				this.commentsList.addAll(comments);
			}
			else
				this.commentsList = new ArrayList<>(comments);
		}
		else
			this.commentsList = original.commentsList; //may be the shared immutable empty list
	}

	CroppingPlan(final JsonObject jsonObj)
	{
		this.flagHandler = new FlagHandler<>(this);
		// id falls back to -1 when the key is absent. The other keys are read without a default,
		// so a missing one makes jakarta.json throw.
		this.id = jsonObj.getInt("id", -1);
		this.cropRotationGroupId = jsonObj.getInt("cropRotationGroupId");
		this.locationId = jsonObj.getInt("locationId");
		// Year.parse and LocalDateTime.parse accept the ISO text that toJson writes with toString,
		// so a dumped plan can be read back.
		this.yearOfPlan = Year.parse(jsonObj.getString("yearOfPlan"));
		this.lastUpdated = LocalDateTime.parse(jsonObj.getString("lastUpdated"));
		this.created = LocalDateTime.parse(jsonObj.getString("created"));
		final JsonArray jsonComments = jsonObj.getJsonArray("comments");
		// A missing or empty comments array yields the shared empty list, which matches toJson
		// leaving the key out when there are no comments.
		if (jsonComments != null && !jsonComments.isEmpty())
		{
			this.commentsList = new ArrayList<>(jsonComments.size());
			for (final JsonObject jsonComment : jsonComments.getValuesAs(JsonObject.class))
			{
				this.commentsList.add(new Comment(jsonComment));
			}
		}
		else
			this.commentsList = Collections.emptyList();
	}

	int getId() {return id;}
	@Override
	public Integer getKey() {return Integer.valueOf(id);}

	@Override
	public NotebookEntryType getType() {return NotebookEntryType.CROPPINGPLAN;}

	int getCropRotationGroupId() {return cropRotationGroupId;}
	@Override
	public ICropRotationGroup getCropRotationGroup() {return MySQLCache.cacheCropRotationGroup.get(Integer.valueOf(this.cropRotationGroupId));}

	int getLocationId() {return locationId;}
	@Override
	public ILocation getLocation() {return MySQLCache.cacheLocation.get(Integer.valueOf(this.locationId));}

	@Override
	public Year getYearOfPlan() {return yearOfPlan;}

	@Override
	public LocalDateTime getLastUpdated() {return lastUpdated;}

	@Override
	public LocalDateTime getCreated() {return created;}

	@Override
	public ICroppingActualLister getCroppingActual()
	{
		// Returns a new CroppingActualLister restricted to this plan through its croppingPlan
		// method.
		return new CroppingActualLister().croppingPlan(this);
	}

	@Override
	public List<IComment> getComments() {return new ArrayList<>(commentsList);}

	JsonObjectBuilder toJson(final JsonBuilderFactory builderFactory)
	{
		final JsonObjectBuilder job = builderFactory.createObjectBuilder();
		job.add("id", Integer.valueOf(this.id));
		job.add("cropRotationGroupId", Integer.valueOf(this.cropRotationGroupId));
		job.add("locationId", Integer.valueOf(this.locationId));
		job.add("yearOfPlan", this.yearOfPlan.toString());
		job.add("lastUpdated", this.lastUpdated.toString());
		job.add("created", this.created.toString());
		if (this.commentsList != null && !this.commentsList.isEmpty())
		{
			final JsonArrayBuilder jsonCommentsBuilder = builderFactory.createArrayBuilder();
			for (final Comment comment : this.commentsList)
			{
				jsonCommentsBuilder.add(comment.toJson(builderFactory));
			}
			job.add("comments", jsonCommentsBuilder);
		}
		// JsonMode and JsonNBClass tag the object as a CroppingPlan dump entry; the JSON
		// constructor does not read them.
		job.add("JsonMode", "DUMP");
		job.add("JsonNBClass", "CroppingPlan");
		return job;
	}

	@Override
	public void addPropertyChangeListener(final String propName, final PropertyChangeListener listener) {this.flagHandler.addPropertyChangeListener(propName, listener);}

	@Override
	public void removePropertyChangeListener(final String propName, final PropertyChangeListener listener) {this.flagHandler.removePropertyChangeListener(propName, listener);}

	@Override
	public void flagDeleted() {this.flagHandler.flagDeleted();}

	@Override
	public void flagReplaced(final ICroppingPlan newItem)
	{this.flagHandler.flagReplaced(newItem, newItem::addPropertyChangeListener);}

	/**
	 * Child notifications are sent under the fixed property name CroppingActual.
	 */
	@Override
	public void flagChildDeleted(final ICroppingActual child) {this.flagHandler.flagChildDeleted("CroppingActual", child);}

	@Override
	public void flagChildAdded(final ICroppingActual newChild) {this.flagHandler.flagChildAdded("CroppingActual", newChild);}

	@Override
	public String toString() {return "CroppingPlan: id: " + this.id + ", cropRotationGroupId: " + this.cropRotationGroupId + ", locationId: " + this.locationId + ", yearOfPlan: " + this.yearOfPlan + ", lastUpdated: " + this.lastUpdated + ", created: " + this.created;}
}
