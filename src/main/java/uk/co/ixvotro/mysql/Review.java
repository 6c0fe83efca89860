/*
 * Holds one review entry with its dates, title, optional cover period and description, plus the
 * comments attached to it. A Review is built from a database row, from a JSON dump, or by copying
 * an existing review and appending comments, and toJson writes the same keys that the JSON
 * constructor reads back. All fields are final, and comments go out only as a fresh copy. Listener
 * registration and the delete/replace flags are handed to the FlagHandler each instance owns, with
 * the review itself as the source.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IReview;
import uk.co.ixvotro.spi.NotebookEntryType;

final class Review implements IReview {

	/**
	 * Created with this review as its subject; the listener and flag methods at the end of the
	 * class all forward here.
	 */
	private final FlagHandler<IReview> flagHandler = new FlagHandler<>(this);
	
	private final int			id;
	private final LocalDate		date;
	private final Year			yearInReview;
	private final LocalDate		coverFrom;			// optional
	private final LocalDate		coverTo;			// optional
	private final String		title;
	private final String		description;		// optional
	private final LocalDateTime	lastUpdated;
	private final LocalDateTime	created;
	
	/**
	 * Either the shared unmodifiable empty list or a private ArrayList; getComments hands out a
	 * copy, so neither is ever changed after construction.
	 */
	private final List<Comment> commentsList;
		
	Review (int id, LocalDate date, Year yearInReview, LocalDate coverFrom, LocalDate coverTo, 
			String title, String description, final LocalDateTime lastUpdated, 
			final LocalDateTime created, final Comment...comments) {
		this.id 				= id;
		this.date				= date;
		this.yearInReview		= yearInReview;
		this.coverFrom			= coverFrom;
		this.coverTo			= coverTo;
		this.title				= title;
		this.description		= description;
		this.lastUpdated 		= lastUpdated;
		this.created 			= created;
		// Null or zero-length varargs get the shared empty list, so nothing may add to
		// commentsList in place; the copy constructor builds a new list before adding.
		if (comments == null || comments.length <= 0) {
			commentsList = Collections.emptyList();
		}
		else {
			commentsList = new ArrayList<> (Arrays.asList(comments));
		}
	}

	Review (final Review review, final Comment... comments) {
		this (review, Arrays.asList (comments));
	}

	/*
	 * added comment(s)
	 */
	Review (final Review review, List<Comment> comments) {
		this.id = review.id;
		this.date = review.date;
		this.yearInReview = review.yearInReview;
		this.coverFrom = review.coverFrom;
		this.coverTo = review.coverTo;
		this.title = review.title;
		this.description = review.description;
		this.lastUpdated = review.lastUpdated;
		this.created = review.created;
		// With nothing to add, the source's list is reused rather than copied; this works because
		// no method changes a list once it is built.
		if (comments == null || comments.size() <= 0) {
			this.commentsList = review.commentsList;
		}
		else {
			// A non-empty source list is copied before appending, so the source review keeps its
			// own comments: a review with 2 comments plus 1 new yields a review with 3, and the
			// original still has 2.
			if (review.commentsList.size() > 0) {
				// existing comments exist, add new to list
				this.commentsList = new ArrayList<> (review.commentsList);
				this.commentsList.addAll (comments);
			}
			else {
				this.commentsList = new ArrayList<> (comments);
			}
		}
	}
	
	/**
	 * Reads the keys written by toJson; id falls back to -1 when absent, while date, yearInReview,
	 * title, lastUpdated and created have no default and must be present.
	 */
	Review (final JsonObject jo) {
		id				= jo.getInt("id", -1);
		date			= LocalDate.parse (jo.getString("date"));
		yearInReview	= Year.parse (jo.getString("yearInReview"));
		// The optional keys may be missing or explicit JSON null, because toJson writes addNull
		// for absent values.
		if (!jo.containsKey ("coverFrom") || jo.isNull ("coverFrom")) {
			coverFrom	= null;
		}
		else {
			coverFrom	= LocalDate.parse (jo.getString("coverFrom"));
		}
		if (!jo.containsKey ("coverTo") || jo.isNull ("coverTo")) {
			coverTo		= null;
		}
		else {
			coverTo		= LocalDate.parse (jo.getString("coverTo"));
		}
		title			= jo.getString("title");
		if (!jo.containsKey ("description") || jo.isNull ("description")) {
			description	= null;
		}
		else {
			description	= jo.getString("description");
		}
		lastUpdated = LocalDateTime.parse (jo.getString("lastUpdated"));
		created	= LocalDateTime.parse (jo.getString("created"));
		// toJson omits "comments" when there are none, so a missing array becomes the shared empty
		// list.
		final JsonArray ja		= jo.getJsonArray("comments");
		if (ja == null || ja.isEmpty()) {
			commentsList = Collections.emptyList();
		}
		else {
			commentsList = new ArrayList<> (ja.size());
			for (final JsonObject commentJO : ja.getValuesAs (JsonObject.class)) {
				commentsList.add (new Comment (commentJO));
			}
		}
	}

	int getId() {
		return id;
	}

	@Override
	public Integer getKey() {
		return Integer.valueOf (id);
	}

	@Override
	public NotebookEntryType getType() {
		return NotebookEntryType.REVIEW;
	}

	@Override
	public LocalDate getDate() {
		return date;
	}

	@Override
	public Year getYearInReview() {
		return yearInReview;
	}

	@Override
	public Optional<LocalDate> getCoverFrom() {
		return Optional.ofNullable (coverFrom);
	}

	@Override
	public Optional<LocalDate> getCoverTo() {
		return Optional.ofNullable (coverTo);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public Optional<String> getDescription() {
		return Optional.ofNullable (description);
	}

	@Override
	public LocalDateTime getLastUpdated() {
		return lastUpdated;
	}

	@Override
	public LocalDateTime getCreated() {
		return created;
	}

	@Override
	public boolean sameAs (final INotebookEntry e) {
		if (e == null) {
			return false;
		}
		if (e.getType() != getType()) {
			return false;
		}
		return e.getKey().equals (getKey());
	}

	@Override
	public List<IComment> getComments() {
		// Returns a copy so callers cannot change this review's comments; the copy also widens
		// Comment to IComment.
		return new ArrayList<> (commentsList);
	}

	/**
	 * Dates use their ISO toString form, e.g. "2023-04-01" and a Year as "2023", which the parse
	 * calls in the JSON constructor accept.
	 */
	JsonObjectBuilder toJson (final JsonBuilderFactory bf) {
		final JsonObjectBuilder job	= bf.createObjectBuilder();
		job.add ("id", id);
		job.add ("date", date.toString());
		job.add ("yearInReview", yearInReview.toString());
		if (coverFrom != null) {
			job.add ("coverFrom", coverFrom.toString());
		}
		else {
			job.addNull ("coverFrom");
		}
		if (coverTo != null) {
			job.add ("coverTo", coverTo.toString());
		}
		else {
			job.addNull ("coverTo");
		}
		job.add ("title", title);
		if (description != null) {
			job.add ("description", description);
		}
		else {
			job.addNull ("description");
		}
		job.add ("lastUpdated", lastUpdated.toString());
		job.add ("created", created.toString());
		// Leaves the key out for an empty list, matching the null check in the JSON constructor.
		if (commentsList != null && !commentsList.isEmpty()) {
			final JsonArrayBuilder commentsJAB	= bf.createArrayBuilder();
			for (final Comment c : commentsList) {
				commentsJAB.add (c.toJson (bf));
			}
			job.add ("comments", commentsJAB);
		}
		job.add ("JsonMode", "DUMP");
		job.add ("JsonNBClass", "Review");
		return job;
	}

	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		flagHandler.addPropertyChangeListener (propertyName, listener);
	}

	@Override
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		flagHandler.removePropertyChangeListener(propertyName, listener);
		
	}

	@Override
	public void flagDeleted() {
		flagHandler.flagDeleted();
	}

	@Override
	public void flagReplaced(IReview rplcdBy) {
		// Gives the handler the replacement review together with a reference to its
		// addPropertyChangeListener.
		flagHandler.flagReplaced (rplcdBy, rplcdBy::addPropertyChangeListener);
	}

	@Override
	public String toString() {
		// Keeps at most the first 256 characters of the description so log lines stay bounded;
		// comments are not printed.
		return "Review: id: " + id + ", date: " + date
				+ ", yearInReview: " + yearInReview + ", coverFrom: " + coverFrom 
				+ ", coverTo: " + coverTo
				+ ", title: " + title + ", description: " 
				+ (description != null ? 
						(description.length() > 256 ? description.substring (0, 256) : description) 
								: null)
				+ ", lastUpdated: " + lastUpdated + ", created: " + created;
	}

}
