/*
 * Collects edits to one affliction event, either new or already stored, and keeps a changed flag
 * for each column. On save it writes only the flagged columns to the afflictionevent table by
 * insert or update, saves comments through DBCommentHandler and writes any pending ancestor link.
 * It then tells the cached affliction, species, variety and location entries about children that
 * were added, replaced or removed. It also checks and performs deletion, maintains story-line
 * links through the storylineindex classes, and bulk-loads rows from JSON dumps. Setters only
 * change builder state; nothing reaches the database until save, delete, addDescendant, dropLeaf
 * or a JSON method runs.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonObject;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAffliction;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IAfflictionEventBuilder;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Fields mirror the afflictionevent columns as raw foreign-key ids rather than linked objects, so
 * the SQL can be built without loading those entries.
 */
final class AfflictionEventBuilder implements IAfflictionEventBuilder {
	private final static Logger LOGGER = LogManager.getLogger();

	/**
	 * Entry being edited, or null for a new one; save replaces it with the freshly saved entry and
	 * delete clears it, so flag calls always go to the current object.
	 */
	private IAfflictionEvent oldInstance;
	/**
	 * True until the first successful save; it selects insert over update, and it makes the
	 * ancestry queries answer false or empty without touching the database.
	 */
	private boolean newInstance;
	/**
	 * Ancestor chosen by an ancestor() overload, held here and written only by save when
	 * changedAncestor is set.
	 */
	private INotebookEntry newAncestor = null;
	private boolean changedAncestor = false;

	AfflictionEventBuilder() {
		this(null);
	}

	/**
	 * A null entry, a null key or a non-Integer key all start a new entry. For the concrete
	 * AfflictionEvent type the stored ids are copied directly; for any other implementation they
	 * are read from the keys of the linked objects.
	 */
	AfflictionEventBuilder(IAfflictionEvent old) {
		super();
		EntryMessage em = LOGGER.traceEntry("constructor(): oldVal={}", old);
		this.oldInstance = null;
		if (null == old || null == old.getKey()
				|| !(old.getKey() instanceof Integer)) {
			this.newInstance = true;
			this.oldInstance = null;
			// The value -1 marks an entry with no database row yet; doInsert overwrites it with
			// the generated key.
			this.id = -1;
			// Defaults to today so a new entry already passes the date check in canSave without a
			// call to date().
			this.date = LocalDate.now();
			commentHandler = new DBCommentHandler(NotebookEntryType.AFFLICTIONEVENT);
		} else {
			this.newInstance = false;
			this.oldInstance = old;
			// Reading the stored ids avoids fetching the affliction, species, variety and location
			// objects just to learn their keys.
			if (old instanceof AfflictionEvent) {
				var newVal = (AfflictionEvent) old;
				this.id = newVal.getId();
				this.afflictionId = newVal.getAfflictionId();
				this.plantSpeciesId = newVal.getPlantSpeciesId();
				this.plantVarietyId = newVal.getPlantVarietyId();
				this.locationId = newVal.getLocationId();
				this.date = newVal.getDate();
				this.quantity = newVal.getQuantity().orElse(null);
				this.severity = newVal.getSeverity().orElse(null);
				this.lastUpdated = newVal.getLastUpdated();
				this.created = newVal.getCreated();
			} else {
				var i = old.getKey();
				if (null == i) {
					return; // invalid state - key must be Integer
				} else if (i instanceof Integer) {
					this.id = i;
				}

				var a = old.getAffliction();
				if (null == a) {
					// A missing affliction becomes 0, which canSave rejects because it requires a
					// positive affliction id.
					this.afflictionId = 0;
				} else {
					this.afflictionId = a.getKey();
				}

				// Species, variety and location are optional, so an absent link is held as a null
				// id and later written as SQL NULL.
				var species = old.getPlantSpecies().orElse(null);

				if (null == species) {
					this.plantSpeciesId = null;
				} else {
					this.plantSpeciesId = species.getKey();
				}

				var variety = old.getPlantVariety().orElse(null);
				if (null == variety) {
					this.plantVarietyId = null;
				} else {
					this.plantVarietyId = variety.getKey();
				}

				var location = old.getLocation().orElse(null);
				if (null == location) {
					this.locationId = null;
				} else {
					this.locationId = location.getKey();
				}

				this.date = old.getDate();

				this.quantity = old.getQuantity().orElse(null);
				this.severity = old.getSeverity().orElse(null);

				this.lastUpdated = old.getLastUpdated();

				this.created = old.getCreated();
			}

			// The handler is bound to the existing id so that comment edits attach to this entry's
			// rows.
			this.commentHandler = new DBCommentHandler(
					NotebookEntryType.AFFLICTIONEVENT, this.id);
			LOGGER.traceExit(em);
		}
	}

	/**
	 * Database key of the entry; -1 until doInsert stores the generated value.
	 */
	private int id;
	private int afflictionId;
	/**
	 * Each changed flag marks its column for the next insert or update statement; save clears all
	 * of them once the write succeeds.
	 */
	private boolean changedAfflictionId = false;
	private Integer plantSpeciesId;
	private boolean changedPlantSpeciesId = false;
	private Integer plantVarietyId;
	private boolean changedPlantVarietyId = false;
	private Integer locationId;
	private boolean changedLocationId = false;
	private LocalDate date;
	private boolean changedDate = false;
	private String quantity;
	private boolean changedQuantity = false;
	private String severity;
	private boolean changedSeverity = false;
	private LocalDateTime lastUpdated;
	private LocalDateTime created;

	/**
	 * Set by every column setter that makes a real change, together with that column's own flag,
	 * so doUpdate always has at least one column to write.
	 */
	private boolean somethingChanged = false;

	/**
	 * Copied from commentHandler.isChangedComments() after each comment call, so it reflects the
	 * handler's state and not just whether a comment method was called.
	 */
	private boolean changedComments = false;
	private DBCommentHandler commentHandler;

	/**
	 * Package-level setter taking a raw key; an equal value returns early without setting any
	 * flag, and the key is not checked against existing afflictions.
	 */
	IAfflictionEventBuilder afflictionId(int newVal) {
		EntryMessage em = LOGGER.traceEntry(
				"afflictionId(): oldVal={}, newVal={}", this.afflictionId,
				newVal);
		if (this.afflictionId == newVal) {
			return this;
		}
		this.afflictionId = newVal;
		changedAfflictionId = true;
		somethingChanged = true;
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IAfflictionEventBuilder affliction(IAffliction newAffliction) {
		EntryMessage em = LOGGER.traceEntry(
				"affliction(): oldVal={}, newVal={}", this.afflictionId,
				newAffliction);
		// A null affliction is ignored, so the required affliction can be replaced but never
		// cleared.
		if (null == newAffliction) {
			return this;
		}
		// An equal key leaves the flags alone, so re-selecting the current affliction does not
		// force an update.
		if (this.afflictionId == newAffliction.getKey()) {
			return this;
		}
		this.afflictionId = newAffliction.getKey();
		changedAfflictionId = true;
		somethingChanged = true;
		LOGGER.traceExit(em);
		return this;
	}

	/**
	 * Unlike plantSpecies(), this raw-key setter leaves plantVarietyId as it is; a null current id
	 * always counts as a change.
	 */
	IAfflictionEventBuilder plantSpeciesId(int newVal) {
		EntryMessage em = LOGGER.traceEntry(
				"plantSpeciesId(): oldVal={}, newVal={}", this.plantSpeciesId,
				newVal);
		if (null != this.plantSpeciesId && this.plantSpeciesId == newVal) {
			return this;
		}
		this.plantSpeciesId = newVal;
		changedPlantSpeciesId = true;
		somethingChanged = true;
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IAfflictionEventBuilder plantSpecies(IPlantSpecies newVal) {
		EntryMessage em = LOGGER.traceEntry(
				"plantSpecies(): oldVal={}, newVal={}", this.plantSpeciesId,
				newVal);
		// Clearing a species that is already absent is a no-op.
		if (null == newVal && null == this.plantSpeciesId) {
			return this;
		}
		if (null != newVal && null != this.plantSpeciesId
				&& this.plantSpeciesId.equals(newVal.getKey())) {
			return this;
		}
		// Any change of species clears the variety, because a variety belongs to one species.
		// Example: species 3 with variety 12, then species 5 is chosen, gives species 5, variety
		// null, and both flags set.
		if (null == newVal) {
			this.plantSpeciesId = null;
			// if the species is null, the variety is also null regardless
			if (null != this.plantVarietyId) {
				this.plantVarietyId = null;
				changedPlantVarietyId = true;
			}
		} else {
			this.plantSpeciesId = newVal.getKey();
			// if the species is non null, the current variety is no longer valid
			if (null != this.plantVarietyId) {
				this.plantVarietyId = null;
				changedPlantVarietyId = true;
			}
		}

		changedPlantSpeciesId = true;
		somethingChanged = true;
		LOGGER.traceExit(em);
		return this;
	}

	/**
	 * Raw-key setter that does not adjust the species to match the variety.
	 */
	IAfflictionEventBuilder plantVarietyId(int newVal) {
		EntryMessage em = LOGGER.traceEntry(
				"plantVarietyId(): oldVal={}, newVal={}", this.plantVarietyId,
				newVal);
		if (null != this.plantVarietyId && this.plantVarietyId == newVal) {
			return this;
		}
		this.plantVarietyId = newVal;
		changedPlantVarietyId = true;
		somethingChanged = true;
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IAfflictionEventBuilder plantVariety(IPlantVariety newVal) {
		EntryMessage em = LOGGER.traceEntry(
				"plantVariety(): oldVal={}, newVal={}", this.plantVarietyId,
				newVal);
		// Setting no variety when none is held is a no-op.
		if (null == newVal && null == this.plantVarietyId) {
			return this;
		}
		if (null != newVal && null != this.plantVarietyId
				&& this.plantVarietyId.equals(newVal.getKey())) {
			return this;
		}
		// Clearing the variety leaves the species as it was.
		if (null == newVal) {
			this.plantVarietyId = null;
		} else {
			this.plantVarietyId = newVal.getKey();
			// if the variety is non null, the species must be the variety's species
			var s = newVal.getPlantSpecies().getKey();
			// The call is made on the new key, so a null plantSpeciesId simply compares unequal
			// and gets the variety's species.
			if (!s.equals(this.plantSpeciesId)) {
				this.plantSpeciesId = s;
				changedPlantSpeciesId = true;
			}
		}

		changedPlantVarietyId = true;
		somethingChanged = true;
		LOGGER.traceExit(em);
		return this;
	}

	/**
	 * Raw-key setter; the early return for an unchanged value skips the traceExit call.
	 */
	IAfflictionEventBuilder locationId(int newVal) {
		LOGGER.traceEntry("location(): oldVal={}, newVal={}", this.locationId,
				newVal);
		if (null != this.locationId && this.locationId == newVal) {
			return this;
		}
		locationId = newVal;
		changedLocationId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IAfflictionEventBuilder location(ILocation newVal) {
		LOGGER.traceEntry("location(): oldVal={}, newVal={}", this.locationId,
				newVal);
		if (null == newVal && null == this.locationId) {
			return this;
		}
		if (null != newVal && null != this.locationId
				&& this.locationId.equals(newVal.getKey())) {
			return this;
		}
		// A null location clears the link, so it is written as SQL NULL on the next save.
		if (null == newVal) {
			this.locationId = null;
		} else {
			this.locationId = newVal.getKey();
		}
		changedLocationId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IAfflictionEventBuilder date(LocalDate newVal) {
		EntryMessage em = LOGGER.traceEntry("date(): oldVal={}, newVal={}",
				this.date, newVal);
		// A null date is ignored, so the date stays non-null once set, which the insert and update
		// code rely on when converting it.
		if (null == newVal) {
			return this;
		}
		if (newVal.equals(this.date)) {
			return this;
		}
		this.date = newVal;
		changedDate = true;
		somethingChanged = true;
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IAfflictionEventBuilder quantity(String newVal) {
		LOGGER.traceEntry("quantity(): oldVal={}, newVal={}", this.quantity,
				newVal);
		// Quantity may be cleared with null; both null, or equal strings, count as no change.
		if (null == newVal && null == this.quantity) {
			return this;
		}
		if (null != newVal && newVal.equals(this.quantity)) {
			return this;
		}
		this.quantity = newVal;
		changedQuantity = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IAfflictionEventBuilder severity(String newVal) {
		LOGGER.traceEntry("severity(): oldVal={}, newVal={}", this.severity,
				newVal);
		// Severity follows the same null and equality rules as quantity.
		if (null == newVal && null == severity) {
			return this;
		}
		if (null != newVal && newVal.equals(this.severity)) {
			return this;
		}
		this.severity = newVal;
		changedSeverity = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IAfflictionEventBuilder addComment(String... newComments) {
		LOGGER.traceEntry("addComment[array]()");
		// Comment edits are staged in the handler and reach the database only in save, after the
		// entry's id is known.
		commentHandler.addComment(newComments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	@Override
	public IAfflictionEventBuilder addComment(List<String> newComments) {
		LOGGER.traceEntry("addComment<list>()");
		commentHandler.addComment(newComments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	// Package visibility
	IAfflictionEventBuilder deleteComment(int... commentNumbers) {
		EntryMessage em = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(commentNumbers);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IAfflictionEventBuilder deleteComment(IComment... oldComments) {
		EntryMessage em = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(oldComments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IAfflictionEventBuilder deleteComment(List<IComment> oldComments) {
		EntryMessage em = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(oldComments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IAfflictionEventBuilder changeComment(IComment oldComment,
			String newComment) {
		EntryMessage em = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(oldComment, newComment);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IAfflictionEventBuilder changeComment(IComment oldComment,
			LocalDate newDate) {
		EntryMessage em = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(oldComment, newDate);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IAfflictionEventBuilder changeComment(IComment oldComment,
			LocalDate newDate, String newComment) {
		EntryMessage em = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(oldComment, newDate, newComment);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IAfflictionEvent save()
			throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("save()");

		// An existing entry with nothing pending returns the cached copy without database work. A
		// new builder always goes on to doInsert, which throws unless an affliction has been set.
		if (!somethingChanged && !newInstance && !changedComments && !changedAncestor) {
			LOGGER.traceExit("nothing changed");
			return MySQLCache.cacheAfflictionEvent.get(id);
		}

		if (newInstance) {
			doInsert();
		} else if (somethingChanged) {
			doUpdate();
		}

		if (changedComments) {
			// The parent id is set again here because an insert has just replaced the -1
			// placeholder.
			commentHandler.setParentId(id);
			commentHandler.save();
		}
		
		if (changedAncestor) {
			// The boolean result is ignored; setAncestor quietly does nothing if the entry has
			// gained a story-line link since ancestor() was called.
			setAncestor(newAncestor);
		}

		// Removes the stale cached copy before the lister fetch below, so the lookup that follows
		// does not return the pre-save object.
		if (!newInstance && (somethingChanged || changedComments)) {
			// don't check for positive result as could have been a comment
			// added only
			MySQLCache.cacheAfflictionEvent.remove(id);
		}

		// The fetch for this single id comes before the cache lookup, so newVal is whatever the
		// cache holds after that fetch.
		new AfflictionEventLister().id(id).fetch();
		var newVal = MySQLCache.cacheAfflictionEvent.get(id);

		// Lets anything holding the old object learn of its replacement.
		if (null != oldInstance) {
			oldInstance.flagReplaced(newVal);
		}
		// For a new entry each link that a setter supplied is announced to its parent; the
		// affliction is always announced because doInsert requires it.
		if (newInstance) {
			MySQLCache.cacheAffliction.get(afflictionId).flagChildAdded(newVal);
			if (changedPlantSpeciesId && null != plantSpeciesId) {
				MySQLCache.cachePlantSpecies.get(plantSpeciesId)
						.flagChildAdded(newVal);
			}
			if (changedPlantVarietyId && null != plantVarietyId) {
				MySQLCache.cachePlantVariety.get(plantVarietyId)
						.flagChildAdded(newVal);
			}
			if (changedLocationId && null != locationId) {
				MySQLCache.cacheLocation.get(locationId)
						.flagChildAdded(newVal);
			}
		} else {
			// it is always possible that properties have been changed in
			// the entry update
			if (changedAfflictionId) {
				if (null != oldInstance) {
					MySQLCache.cacheAffliction
							.get(oldInstance.getAffliction()
							.getKey()).flagChildDeleted(oldInstance);
				}
				MySQLCache.cacheAffliction
						.get(newVal.getAffliction()
						.getKey()).flagChildAdded(newVal);
			}
			if (changedPlantSpeciesId) {
				if (null != oldInstance) {
					oldInstance.getPlantSpecies()
							.ifPresent(
									s -> MySQLCache.cachePlantSpecies
											.get(s.getKey())
											.flagChildDeleted(oldInstance));
				}
				newVal.getPlantSpecies()
						.ifPresent(
								s -> MySQLCache.cachePlantSpecies
										.get(s.getKey())
										.flagChildAdded(newVal));
			}
			if (changedPlantVarietyId) {
				if (null != oldInstance) {
					oldInstance.getPlantVariety()
							.ifPresent(
									v -> MySQLCache.cachePlantVariety
											.get(v.getKey())
											.flagChildDeleted(oldInstance));
				}
				newVal.getPlantVariety()
						.ifPresent(
								v -> MySQLCache.cachePlantVariety
										.get(v.getKey())
										.flagChildAdded(newVal));
			}
			if (changedLocationId) {
				if (null != oldInstance) {
					oldInstance.getLocation()
							.ifPresent(
									l -> MySQLCache.cacheLocation
											.get(l.getKey())
											.flagChildDeleted(oldInstance));
				}
				newVal.getLocation().ifPresent(
						l -> MySQLCache.cacheLocation.get(l.getKey())
								.flagChildAdded(newVal));
			}
		}

		// After a save the builder holds the saved object in place of the pre-save one, and every
		// change flag is cleared. A second save with no further edits therefore returns the cached entry.
		oldInstance = newVal;
		newInstance = false;
		
		somethingChanged = false;
		changedComments = false;
		changedAncestor = false;
		changedAfflictionId = false;
		changedPlantSpeciesId = false;
		changedPlantVarietyId = false;
		changedLocationId = false;
		changedDate = false;
		changedQuantity = false;
		changedSeverity = false;
		
		LOGGER.traceExit(em);		
		return newVal;
	}

	@Override
	public boolean needSave() {
		return somethingChanged || changedComments || changedAncestor;
	}

	@Override
	public boolean canSave() {
		LOGGER.traceEntry("canSave(): newInstance={}", newInstance);

		if (!needSave()) {
			return true;
		}

		if (afflictionId <= 0) {
			LOGGER.debug("afflictionId not set");
			return false;
		}

		// Rejects a null date, or a date that is the LocalDate.MAX or LocalDate.MIN constant
		// object.
		if (null == date || date == LocalDate.MAX || date == LocalDate.MIN) {
			LOGGER.debug("date not set");
			return false;
		}

		return true;
	}

	@Override
	public boolean canDelete() throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("canDelete(): newInstance={}",
				newInstance);

		if (newInstance) {
			return LOGGER.traceExit(em, false);
		}

		String query;
		boolean readValue = false;

		int count = 0;

		try (
			Connection conn = DBConnection.getConnection();
			Statement stmt = conn.createStatement();) {
			ResultSet rs;
			// HSQLDB needs a FROM clause, so the query selects from a one-row VALUES table. SQL
			// Server cannot select an EXISTS test directly, so CASE turns it into 1 or 0, which
			// getBoolean reads as true or false.
			switch (DBConnection.DB_IN_USE) {
			case hsqldb:
				query = "select exists (select 1 from storylineindex where "
						+ "(ancestorId = " + id
							+ " and ancestorType = 'AE') or "
						+ "(descendantId = " + id
							+ " and descendantType = 'AE')) as fred from (values(99))";
				break;
			case MySQL:
			case MariaDB:
				query = "select exists (select 1 from storylineindex where "
						+ "(ancestorId = " + id
							+ " and ancestorType = 'AE') or "
						+ "(descendantId = " + id
							+ " and descendantType = 'AE')) as fred";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from storylineindex where "
						+ "(ancestorId = " + id
							+ " and ancestorType = 'AE') OR "
						+ "(descendantId = " + id
							+ " and descendantType = 'AE')) THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("AfflictionBuilder: "
						+ "canDelete(): no known RDBMS"));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			rs = stmt.executeQuery(query);
			// The query always yields exactly one row, so next() is called without checking its
			// result.
			rs.next();
			readValue = rs.getBoolean("fred");
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			if (readValue) {
				return LOGGER.traceExit(em, false);
			}
			stmt.close();
		} catch (SQLException e) {
			LOGGER.error(
					"canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw (new GNDBException(e, e.getErrorCode(), e.getSQLState()));
		}

		// Reached only when readValue is false, so this returns true.
		return LOGGER.traceExit(em, !readValue); 
	}

	@Override
	public void delete()
			throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("delete(): newInstance={}",
				newInstance);

		if (newInstance) {
			return;
		}

		if (!canDelete()) {
			return;
		}

		String query;
		int result = 0;

		try (
			Connection conn = DBConnection.getConnection();
			Statement stmt = conn.createStatement();) {
			query = "delete from afflictionevent where afflictionEventId = " + id;
			LOGGER.debug("delete(): query: {}", query);
			result = stmt.executeUpdate(query);
			LOGGER.debug("delete(): result: {}", result);
			if (result > 0) {
				// Comment rows belong to the entry through ownerId and ownerType 'AE', so they are
				// removed separately.
				query = "delete from comment where ownerId = "
						+ id + " and ownerType = 'AE'";
				int commentResult = stmt.executeUpdate(query);
				LOGGER.debug("delete() comments: result: {}", commentResult);
			}
			stmt.close();
		} catch (SQLException e) {
			LOGGER.error(
					"delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw (new GNDBException(e, e.getErrorCode(), e.getSQLState()));
		}

		// The cache updates run only after a successful delete: the entry is flagged and removed,
		// and the affliction plus any species and variety parents are told of the removal.
		if (result > 0) {
			oldInstance.flagDeleted();
			MySQLCache.cacheAfflictionEvent.remove(id);
			MySQLCache.cacheAffliction
					.get(oldInstance.getAffliction()
					.getKey()).flagChildDeleted(oldInstance);
			oldInstance.getPlantSpecies()
					.ifPresent(
							s -> MySQLCache.cachePlantSpecies
									.get(s.getKey())
									.flagChildDeleted(oldInstance));
			oldInstance.getPlantVariety()
					.ifPresent(
							v -> MySQLCache.cachePlantVariety
									.get(v.getKey())
									.flagChildDeleted(oldInstance));
		}

		oldInstance = null;

		LOGGER.traceExit(em);
		return;
	}
	
	/**
	 * Builds the SET list from the changed flags in a fixed order and binds parameters in the same
	 * order; reordering one without the other would put values in the wrong columns. Example: with
	 * only date and severity changed the statement is set date = ?, severity = ? where
	 * afflictionEventId = id.
	 */
	private void doUpdate()
			throws GNDBException {
		EntryMessage em = LOGGER.traceEntry(
				"doUpdate(): newInstance={}, somethingChanged={}",
				newInstance, somethingChanged);

		if (newInstance) {
			// failsafe - this function should not be called if true!
			return;
		}

		if (!somethingChanged) {
			return;
		}

		var query = new StringBuilder();
		query.append("update afflictionevent set ");
		if (changedAfflictionId) {
			query.append("afflictionId = ?, ");
		}
		if (changedPlantSpeciesId) {
			query.append("plantSpeciesId = ?, ");
		}
		if (changedPlantVarietyId) {
			query.append("plantVarietyId = ?, ");
		}
		if (changedLocationId) {
			query.append("locationId = ?, ");
		}
		if (changedDate) {
			query.append("date = ?, ");
		}
		if (changedQuantity) {
			query.append("quantity = ?, ");
		}
		if (changedSeverity) {
			query.append("severity = ?, ");
		}

		// Strips the trailing comma and space left by the last column; at least one column is
		// always present because somethingChanged is checked above.
		query.delete(query.length() - 2, query.length());

		query.append(" where afflictionEventId = ")
				.append(id);
		LOGGER.debug("doUpdate(): query={} ", query.toString());

		try (
			Connection conn = DBConnection.getConnection();
			PreparedStatement pstmt = conn.prepareStatement(query.toString());) {

			int paramCount = 1;
			if (changedAfflictionId) {
				LOGGER.debug("doUpdate(): param {}={}", paramCount,
						afflictionId);
				pstmt.setInt(paramCount++, afflictionId);
			}
			if (changedPlantSpeciesId) {
				if (null == plantSpeciesId) {
					LOGGER.debug("doUpdate(): param {} null", paramCount);
					pstmt.setNull(paramCount++, Types.INTEGER);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", paramCount,
							plantSpeciesId);
					pstmt.setInt(paramCount++, plantSpeciesId);
				}
			}
			if (changedPlantVarietyId) {
				if (null == plantVarietyId) {
					LOGGER.debug("doUpdate(): param {} null", paramCount);
					pstmt.setNull(paramCount++, Types.INTEGER);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", paramCount,
							plantVarietyId);
					pstmt.setInt(paramCount++, plantVarietyId);
				}
			}
			if (changedLocationId) {
				if (null == locationId) {
					LOGGER.debug("doUpdate(): param {} null", paramCount);
					pstmt.setNull(paramCount++, Types.INTEGER);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", paramCount,
							locationId);
					pstmt.setInt(paramCount++, locationId);
				}
			}
			if (changedDate) {
				LOGGER.debug("doUpdate(): param {}={}", paramCount,
						java.sql.Date.valueOf(date));
				// The date is converted through a default time-zone Calendar, matching the insert
				// code.
				pstmt.setDate(paramCount++, java.sql.Date.valueOf(date), Calendar.getInstance());
			}
			if (changedQuantity) {
				if (null == quantity) {
					LOGGER.debug("doUpdate(): param {} null", paramCount);
					pstmt.setNull(paramCount++, Types.VARCHAR);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", paramCount,
							quantity);
					pstmt.setString(paramCount++, quantity);
				}
			}
			if (changedSeverity) {
				if (null == severity) {
					LOGGER.debug("doUpdate(): param {} null", paramCount);
					pstmt.setNull(paramCount++, Types.VARCHAR);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", paramCount,
							severity);
					pstmt.setString(paramCount++, severity);
				}
			}

			pstmt.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error(
					"doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw (new GNDBException(e, e.getErrorCode(), e.getSQLState()));
		}

		LOGGER.traceExit(em);
	}

	/**
	 * Affliction and date are always inserted; the optional columns are included only when
	 * flagged, so unset ones take the table's defaults. Example: affliction 7 with a severity
	 * gives insert into afflictionevent (afflictionId, date, severity) values (?, ?, ?).
	 */
	private void doInsert()
			throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);

		int currId;

		if (!newInstance) {
			// failsafe - this _should_ never be called for an existing instance
			return;
		}

		// Validated before any SQL is built, so an invalid entry throws IllegalStateException
		// without touching the database.
		if (!canSave()) {
			throw (LOGGER.throwing(Level.ERROR,
					new IllegalStateException(
							"doInsert(): save criteria not met")));
		}

		// A new entry must have had an affliction set through a setter, not just a non-zero
		// default.
		if (!changedAfflictionId) {
			// failsafe - the parent MUST be specified
			throw (LOGGER.throwing(Level.ERROR,
					new IllegalStateException(
							"AfflictionEventBuilder: doInsert(): afflictionId unspecified")));
		}

		var query = new StringBuilder();
		query.append("insert into afflictionevent (");
		query.append("afflictionId, ");
		query.append("date, ");
		if (this.changedPlantSpeciesId) {
			query.append("plantSpeciesId, ");
		}
		if (this.changedPlantVarietyId) {
			query.append("plantVarietyId, ");
		}
		if (this.changedLocationId) {
			query.append("locationId, ");
		}
		if (this.changedQuantity) {
			query.append("quantity, ");
		}
		if (this.changedSeverity) {
			query.append("severity, ");
		}
		// Replaces the trailing comma and space with the closing bracket and the start of the
		// values list; the two fixed columns guarantee there is something to replace.
		query.replace(query.length() - 2, query.length(), ") values (");
		query.append("?, ");
		query.append("?, ");

		if (this.changedPlantSpeciesId) {
			query.append("?, ");
		}
		if (this.changedPlantVarietyId) {
			query.append("?, ");
		}
		if (this.changedLocationId) {
			query.append("?, ");
		}
		if (this.changedQuantity) {
			query.append("?, ");
		}
		if (this.changedSeverity) {
			query.append("?, ");
		}

		query.replace(query.length() - 2, query.length(), ")");
		LOGGER.debug("doInsert(): query={}", query.toString());

		try (
			Connection conn = DBConnection.getConnection();
			PreparedStatement pstmt = conn.prepareStatement(query.toString(),
					Statement.RETURN_GENERATED_KEYS);) {

			int paramCount = 1;
			LOGGER.debug("doInsert(): param {}={}", paramCount, afflictionId);
			pstmt.setInt(paramCount++, afflictionId);
			LOGGER.debug("doInsert(): param {}={}", paramCount,
					Date.valueOf(date));
			pstmt.setDate(paramCount++, Date.valueOf(date), Calendar.getInstance());
			if (this.changedPlantSpeciesId) {
				if (null == plantSpeciesId) {
					LOGGER.debug("doInsert(): param {} null", paramCount);
					pstmt.setNull(paramCount++, Types.INTEGER);
				} else {
					LOGGER.debug("doInsert(): param {}={}", paramCount,
							plantSpeciesId);
					pstmt.setInt(paramCount++, plantSpeciesId);
				}
			}
			if (this.changedPlantVarietyId) {
				if (null == plantVarietyId) {
					LOGGER.debug("doInsert(): param {} null", paramCount);
					pstmt.setNull(paramCount++, Types.INTEGER);
				} else {
					LOGGER.debug("doInsert(): param {}={}", paramCount,
							plantVarietyId);
					pstmt.setInt(paramCount++, plantVarietyId);
				}
			}
			if (this.changedLocationId) {
				if (null == locationId) {
					LOGGER.debug("doInsert(): param {} null", paramCount);
					pstmt.setNull(paramCount++, Types.INTEGER);
				} else {
					LOGGER.debug("doInsert(): param {}={}", paramCount,
							locationId);
					pstmt.setInt(paramCount++, locationId);
				}
			}
			if (this.changedQuantity) {
				if (null == quantity) {
					LOGGER.debug("doInsert(): param {} null", paramCount);
					pstmt.setNull(paramCount++, Types.VARCHAR);
				} else {
					LOGGER.debug("doInsert(): param {}={}", paramCount,
							quantity);
					pstmt.setString(paramCount++, quantity);
				}
			}
			if (this.changedSeverity) {
				if (null == severity) {
					LOGGER.debug("doInsert(): param {} null", paramCount);
					pstmt.setNull(paramCount++, Types.VARCHAR);
				} else {
					LOGGER.debug("doInsert(): param {}={}", paramCount,
							severity);
					pstmt.setString(paramCount++, severity);
				}
			}
			pstmt.executeUpdate();
			// The generated key becomes the entry id, which save then uses for comments, the
			// ancestor link, the fetch and cache lookups.
			ResultSet rs = pstmt.getGeneratedKeys();
			rs.next();
			currId = rs.getInt(1);
			LOGGER.debug("doInsert(): newId: {}", currId);
			id = currId;
		} catch (SQLException e) {
			LOGGER.error(
					"doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw (new GNDBException(e, e.getErrorCode(), e.getSQLState()));
		}

		LOGGER.traceExit(em);
	}

	@Deprecated(forRemoval=true)
	void doJsonInsert(AfflictionEvent newVal) throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("doJsonInsert(): newVal={}", newVal);
		
		int currId = newVal.getId();
		
		var query = new StringBuilder();
		query.append("insert into afflictionevent (");
		if (newVal.getId() > 0) {
			query.append("afflictionEventId, ");
		}
		query.append("afflictionId, ");
		query.append("plantSpeciesId, ");
		query.append("plantVarietyId, ");
		query.append("locationId, ");
		query.append("date, ");
		query.append("quantity, ");
		query.append("severity, ");
		query.append("lastUpdated, ");
		query.append("created, ");

		// Closes the column list by replacing the trailing comma and space.
		query.replace(query.length() - 2, query.length(), ")");
		// HSQLDB accepts an explicit value for an identity column only with OVERRIDING SYSTEM
		// VALUE.
		if (newVal.getId() > 0
				&& DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
			query.append(" overriding system value ");
		}
		query.append(" values (");
		if (newVal.getId() > 0) {
			// The explicit id is inlined as a literal, so parameter numbering starts at
			// afflictionId.
			query.append(newVal.getId()).append(", ");
		}
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		query.append("?) ");
		LOGGER.debug("doJsonInsert(): query={}", query.toString());

		try (
			Connection conn = DBConnection.getConnection();
			PreparedStatement pstmt = conn.prepareStatement(query.toString(),
					Statement.RETURN_GENERATED_KEYS);) {

			int parameterCount = 1;
			
			LOGGER.debug("doJsonInsert(): param {}={}", parameterCount,
					newVal.getAfflictionId());
			pstmt.setInt(parameterCount++, newVal.getAfflictionId());
			if (null == newVal.getPlantSpeciesId()) {
				LOGGER.debug("doJsonInsert(): param {} null", parameterCount);
				pstmt.setNull(parameterCount++, Types.INTEGER);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", parameterCount,
						newVal.getPlantSpeciesId());
				pstmt.setInt(parameterCount++, newVal.getPlantSpeciesId());
			}
			if (null == newVal.getPlantVarietyId()) {
				LOGGER.debug("doJsonInsert(): param {} null", parameterCount);
				pstmt.setNull(parameterCount++, Types.INTEGER);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", parameterCount,
						newVal.getPlantVarietyId());
				pstmt.setInt(parameterCount++, newVal.getPlantVarietyId());
			}
			if (null == newVal.getLocationId()) {
				LOGGER.debug("doJsonInsert(): param {} null", parameterCount);
				pstmt.setNull(parameterCount++, Types.INTEGER);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", parameterCount,
						newVal.getLocationId());
				pstmt.setInt(parameterCount++, newVal.getLocationId());
			}
			LOGGER.debug("doJsonInsert(): param {}={}", parameterCount,
					newVal.getDate());
			pstmt.setDate(parameterCount++,
					java.sql.Date.valueOf(newVal.getDate()), Calendar.getInstance());
			if (newVal.getQuantity().isEmpty()) {
				LOGGER.debug("doJsonInsert(): param {} null", parameterCount);
				pstmt.setNull(parameterCount++, Types.VARCHAR);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", parameterCount,
						newVal.getQuantity().get());
				pstmt.setString(parameterCount++, newVal.getQuantity().get());
			}
			if (newVal.getSeverity().isEmpty()) {
				LOGGER.debug("doJsonInsert(): param {} null", parameterCount);
				pstmt.setNull(parameterCount++, Types.VARCHAR);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", parameterCount,
						newVal.getSeverity().get());
				pstmt.setString(parameterCount++, newVal.getSeverity().get());
			}
			LOGGER.debug("doJsonInsert(): param {}={}", parameterCount,
					newVal.getLastUpdated());
			pstmt.setTimestamp(parameterCount++,
					Timestamp.valueOf(newVal.getLastUpdated()));
			LOGGER.debug("doJsonInsert(): param {}={}", parameterCount,
					newVal.getCreated());
			pstmt.setTimestamp(parameterCount++,
					Timestamp.valueOf(newVal.getCreated()));

			// SQL Server accepts an explicit identity value only while IDENTITY_INSERT is ON for
			// the table.
			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer && newVal.getId() > 0) {
				conn.createStatement().execute("SET IDENTITY_INSERT afflictionevent ON");
			}
			pstmt.executeUpdate();
			if (currId <= 0) {
				ResultSet rs = pstmt.getGeneratedKeys();
				rs.next();
				currId = rs.getInt(1);
				LOGGER.debug("doJsonInsert(): currId: {}", currId);
			}
			// SQL Server allows IDENTITY_INSERT ON for only one table per session, so it is
			// switched off before the comment rows are inserted.
			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				conn.createStatement().execute("SET IDENTITY_INSERT afflictionevent OFF");
			}
			if (!newVal.getComments().isEmpty()) {
				new CommentBuilder(NotebookEntryType.AFFLICTIONEVENT, currId)
						.doJsonInsert(newVal.getComments(), conn);
			}
		} catch (SQLException e) {
			LOGGER.error(
					"doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw (new GNDBException(e, e.getErrorCode(), e.getSQLState()));
		}

		LOGGER.traceExit(em);
	}
	
	/**
	 * Restores rows with their original ids and timestamps. Each object must be in DUMP mode, be
	 * of class AfflictionEvent and have a positive id, or an IllegalArgumentException is thrown;
	 * an empty list returns without opening a connection.
	 */
	void restoreJsonDump(List<JsonObject> dump) throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("restoreJsonDump(list JSON)");
		
		if (dump.isEmpty()) {
			return;
		}
		
		final String QUERY_BASE = "insert into afflictionevent ("
				+ "afflictionEventId, "
				+ "afflictionId, "
				+ "plantSpeciesId, "
				+ "plantVarietyId, "
				+ "locationId, "
				+ "date, "
				+ "quantity, "
				+ "severity, "
				+ "lastUpdated, "
				+ "created) ";
		
		var query = new StringBuilder(QUERY_BASE);
		if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
			query.append(" overriding system value ");
		}
		query.append(" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		LOGGER.debug("doJsonInsert(): query={}", query.toString());

		try (
				Connection conn = DBConnection.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(query.toString(),
						Statement.RETURN_GENERATED_KEYS);
				) {
			// Auto-commit is turned off so that rows are committed in batches rather than one
			// statement at a time.
			conn.setAutoCommit(false);
			int loopCount = 0;
			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				conn.createStatement().execute("SET IDENTITY_INSERT afflictionevent ON");
			}			
			for (JsonObject jo : dump) {
				// A missing JsonMode or JsonNBClass key defaults to the expected value and is
				// accepted.
				if (!"DUMP"
						.equals(jo.getString("JsonMode", "DUMP"))) {
					LOGGER.error("AfflictionEvent DUMP object is not DUMP");
					throw new IllegalArgumentException("AfflictionEvent DUMP object is not DUMP");
				}			
				if (!"AfflictionEvent"
						.equals(jo.getString("JsonNBClass", "AfflictionEvent"))) {
					LOGGER.error("AfflictionEvent DUMP object is not AfflictionEvent");
					throw new IllegalArgumentException("AfflictionEvent DUMP object is not AfflictionEvent");
				}			
				
				var newVal = new AfflictionEvent(jo);
				
				// Every restored row needs its own id because the statement always writes
				// afflictionEventId explicitly.
				if (newVal.getId() <= 0) {
					LOGGER.error("AfflictionEvent DUMP object does not have an id");
					throw new IllegalArgumentException("AfflictionEvent DUMP object does not have an id");
				}
				
				int parameterCount = 1;

				LOGGER.debug("restoreJsonDump(): param {}={}", parameterCount,
						newVal.getId());
				pstmt.setInt(parameterCount++, newVal.getId());
				LOGGER.debug("restoreJsonDump(): param {}={}", parameterCount,
						newVal.getAfflictionId());
				pstmt.setInt(parameterCount++, newVal.getAfflictionId());
				if (null == newVal.getPlantSpeciesId()) {
					LOGGER.debug("restoreJsonDump(): param {} null", parameterCount);
					pstmt.setNull(parameterCount++, Types.INTEGER);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", parameterCount,
							newVal.getPlantSpeciesId());
					pstmt.setInt(parameterCount++, newVal.getPlantSpeciesId());
				}
				if (null == newVal.getPlantVarietyId()) {
					LOGGER.debug("restoreJsonDump(): param {} null", parameterCount);
					pstmt.setNull(parameterCount++, Types.INTEGER);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", parameterCount,
							newVal.getPlantVarietyId());
					pstmt.setInt(parameterCount++, newVal.getPlantVarietyId());
				}
				if (null == newVal.getLocationId()) {
					LOGGER.debug("restoreJsonDump(): param {} null", parameterCount);
					pstmt.setNull(parameterCount++, Types.INTEGER);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", parameterCount,
							newVal.getLocationId());
					pstmt.setInt(parameterCount++, newVal.getLocationId());
				}
				LOGGER.debug("restoreJsonDump(): param {}={}", parameterCount,
						newVal.getDate());
				pstmt.setDate(parameterCount++,
						java.sql.Date.valueOf(newVal.getDate()), Calendar.getInstance());
				if (newVal.getQuantity().isEmpty()) {
					LOGGER.debug("restoreJsonDump(): param {} null", parameterCount);
					pstmt.setNull(parameterCount++, Types.VARCHAR);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", parameterCount,
							newVal.getQuantity().get());
					pstmt.setString(parameterCount++, newVal.getQuantity().get());
				}
				if (newVal.getSeverity().isEmpty()) {
					LOGGER.debug("restoreJsonDump(): param {} null", parameterCount);
					pstmt.setNull(parameterCount++, Types.VARCHAR);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", parameterCount,
							newVal.getSeverity().get());
					pstmt.setString(parameterCount++, newVal.getSeverity().get());
				}
				LOGGER.debug("restoreJsonDump(): param {}={}", parameterCount,
						newVal.getLastUpdated());
				pstmt.setTimestamp(parameterCount++,
						Timestamp.valueOf(newVal.getLastUpdated()));
				LOGGER.debug("restoreJsonDump(): param {}={}", parameterCount,
						newVal.getCreated());
				pstmt.setTimestamp(parameterCount++,
						Timestamp.valueOf(newVal.getCreated()));
				
				// There are no changedFlags as a backup ALWAYS replaces a complete row
				
				pstmt.executeUpdate();
				
				if (!newVal.getComments().isEmpty()) {
					// SQL Server allows IDENTITY_INSERT ON for only one table per session, so it
					// is turned off for this table around the comment insert and back on
					// afterwards.
					if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
						conn.createStatement()
								.execute("SET IDENTITY_INSERT afflictionevent OFF");
					}
					var commentBuilder = new CommentBuilder(NotebookEntryType.AFFLICTIONEVENT, newVal.getId());
					commentBuilder.doJsonInsert(newVal.getComments(), conn);
					if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
						conn.createStatement()
								.execute("SET IDENTITY_INSERT afflictionevent ON");
					}
				}
				
				// Commits after every 101 rows. Example: 250 rows are committed after rows 101 and
				// 202, and the last 48 are committed after the loop.
				if (++loopCount > 100) {
					// commit the transaction and reset
					conn.commit();
					loopCount = 0;
				}
			}
			
			// Commit
			conn.commit();
			// Restores SQL Server's IDENTITY_INSERT setting once all rows are committed.
			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				conn.createStatement().execute("SET IDENTITY_INSERT afflictionevent OFF");
			}
		} catch (SQLException e) {
			LOGGER.error(
					"doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw (new GNDBException(e, e.getErrorCode(), e.getSQLState()));
		}

		LOGGER.traceExit(em);	
	}

	@Override
	public boolean hasAncestor() throws GNDBException {
		if (newInstance) {
			return false;
		}
		return new StoryLineIndexLister().hasAncestor(oldInstance);
	}

	@Override
	public StoryLineTree<? extends INotebookEntry> getAncestors()
			throws GNDBException {
		if (newInstance) {
			return StoryLineTree.emptyTree();
		}
		return new StoryLineIndexLister().getAncestors(oldInstance);
	}

	@Override
	public IAfflictionEventBuilder ancestor(IPurchaseItem newVal) throws GNDBException {
		if (hasAncestor() || hasDescendant()) {
			// an item can only have one 'parent'
			return this;
		}
		this.newAncestor = newVal;
		changedAncestor = true;
		return this;
	}

	@Override
	public IAfflictionEventBuilder ancestor(IGroundwork newVal) throws GNDBException {
		if (hasAncestor() || hasDescendant()) {
			// an item can only have one 'parent'
			return this;
		}
		this.newAncestor = newVal;
		changedAncestor = true;
		return this;
	}

	@Override
	public IAfflictionEventBuilder ancestor(IAfflictionEvent newVal) throws GNDBException {
		if (hasAncestor() || hasDescendant()) {
			// an item can only have one 'parent'
			return this;
		}
		this.newAncestor = newVal;
		changedAncestor = true;
		return this;
	}

	@Override
	public IAfflictionEventBuilder ancestor(IHusbandry newVal) throws GNDBException {
		if (hasAncestor() || hasDescendant()) {
			// an item can only have one 'parent'
			return this;
		}
		this.newAncestor = newVal;
		changedAncestor = true;
		return this;
	}
	
	/**
	 * Checked again at save time because links may have changed since ancestor() was called; the
	 * link runs from the ancestor's type and key to this entry's id.
	 */
	private boolean setAncestor(INotebookEntry ancestor) throws GNDBException {
		if (hasAncestor() || hasDescendant()) {
			// an item can only have one 'parent'
			return false;
		}
		return new StoryLineIndexBuilder().addDescendant(ancestor.getType(),
				ancestor.getKey(), NotebookEntryType.AFFLICTIONEVENT,
				this.id);
	}
	
	@Override
	public void dropLeaf() throws GNDBException {
		LOGGER.traceEntry("dropLeaf(): newInstance={}", newInstance);
		
		if (newInstance) {
			// should not happen
			return;
		}
		
		if (hasDescendant()) {
			// must be a leaf!
			return;
		}
		
		if (!hasAncestor()) {
			// must have a parent
			return;
		}
		
		new StoryLineIndexBuilder().dropLeaf(NotebookEntryType.AFFLICTIONEVENT, this.id);
	}
	
	@Override
	public boolean hasDescendant() throws GNDBException {
		if (newInstance) {
			return false;
		}
		return new StoryLineIndexLister().hasDescendant(oldInstance);
	}

	@Override
	public StoryLineTree<? extends INotebookEntry> getDescendants()
			throws GNDBException {
		if (newInstance) {
			return StoryLineTree.emptyTree();
		}
		return new StoryLineIndexLister().getDescendants(oldInstance);
	}

	@Override
	public boolean addDescendant(IGroundwork newVal) throws GNDBException {
		LOGGER.debug("addDescendant(): descendant: {}", newVal);
		if (newInstance) {
			return false;
		}
		if (this.id <= 0) {
			return false;
		}
		// A builder for the candidate is created only to query its story-line links.
		var checkBuilder = new GroundworkBuilder(newVal);
		if (checkBuilder.hasAncestor() || checkBuilder.hasDescendant()) {
			// can only have one 'parent' - descendant cannot already have an ancestor
			// or recurse
			return false;
		}
		StoryLineIndexBuilder siBuilder = null;
		return new StoryLineIndexBuilder().addDescendant(NotebookEntryType.AFFLICTIONEVENT,
				this.id, newVal.getType(),
				newVal.getKey());
	}

	@Override
	public boolean addDescendant(IAfflictionEvent newVal) throws GNDBException {
		LOGGER.debug("addDescendant(): descendant: {}", newVal);
		if (newInstance) {
			return false;
		}
		if (this.id <= 0) {
			return false;
		}
		// A builder for the candidate is created only to query its story-line links; a candidate
		// without an Integer key counts as new and passes both checks.
		var checkBuilder = new AfflictionEventBuilder(newVal);
		if (checkBuilder.hasAncestor() || checkBuilder.hasDescendant()) {
			// can only have one 'parent' - descendant cannot already have an ancestor
			// or recurse
			return false;
		}
		StoryLineIndexBuilder siBuilder = null;
		return new StoryLineIndexBuilder().addDescendant(NotebookEntryType.AFFLICTIONEVENT,
				this.id, newVal.getType(),
				newVal.getKey());
	}

	@Override
	public boolean addDescendant(IHusbandry newVal) throws GNDBException {
		LOGGER.debug("addDescendant(): descendant: {}", newVal);
		if (newInstance) {
			return false;
		}
		if (this.id <= 0) {
			return false;
		}
		// Same check as for groundwork, but for a husbandry candidate, using that type's builder.
		var checkBuilder = new HusbandryBuilder(newVal);
		if (checkBuilder.hasAncestor() || checkBuilder.hasDescendant()) {
			// can only have one 'parent' - descendant cannot already have an ancestor
			// or recurse
			return false;
		}
		StoryLineIndexBuilder siBuilder = null;
		return new StoryLineIndexBuilder().addDescendant(NotebookEntryType.AFFLICTIONEVENT,
				this.id, newVal.getType(),
				newVal.getKey());
	}

	@Override
	public boolean addDescendant(ISaleItem newVal) throws GNDBException {
		LOGGER.debug("addDescendant(): descendant: {}", newVal);
		if (newInstance) {
			return false;
		}
		if (this.id <= 0) {
			return false;
		}
		// Same check for a sale item candidate; on success the link runs from this entry's id to
		// the sale item's key.
		var checkBuilder = new SaleItemBuilder(newVal);
		if (checkBuilder.hasAncestor() || checkBuilder.hasDescendant()) {
			// can only have one 'parent' - descendant cannot already have an ancestor
			// or recurse
			return false;
		}
		StoryLineIndexBuilder siBuilder = null;
		return new StoryLineIndexBuilder().addDescendant(NotebookEntryType.AFFLICTIONEVENT,
				this.id, newVal.getType(),
				newVal.getKey());
	}
}
