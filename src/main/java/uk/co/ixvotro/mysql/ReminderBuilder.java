/*
 * Collects edits to one reminder row and writes them to the reminder table, keeping the shared
 * MySQLCache and the parent entries' child lists in step. A builder starts either blank, with id
 * -1 and showFrom set to today, or from an existing reminder whose values it copies. Each setter
 * stores a value with a per-column changed flag plus the overall somethingChanged flag, and
 * ignores a value equal to the one held. save() turns those flags into an INSERT or a partial
 * UPDATE, saves comments through DBCommentHandler once the id is known, refetches the row into the
 * cache and tells old and new parents. delete() removes the row and its comments, and
 * doJsonInsert() writes a complete Reminder from imported data without using the flags.
 */
package uk.co.ixvotro.mysql;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IGroundworkActivity;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.IReminder;
import uk.co.ixvotro.spi.IReminderBuilder;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Each data column is held as a value field paired with a changed flag; the flags, not a
 * comparison with oldInstance, decide which columns doInsert and doUpdate put into their SQL.
 */
final class ReminderBuilder implements IReminderBuilder {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The reminder this builder was created from, or after a save the freshly cached one; save()
	 * calls flagReplaced on it and reads its former parents from it, and delete() uses it to tell
	 * the cache and parents about the removal.
	 */
	private IReminder oldInstance = null;
	/**
	 * True until the first successful save(); chooses doInsert over doUpdate and makes delete()
	 * return without touching the database for a row that was never written.
	 */
	private boolean newInstance;
	/**
	 * Checked by save() and needSave() together with the other change flags, and cleared after
	 * each save.
	 */
	private boolean changedAncestor = false;
	/**
	 * Database key; -1 for a new reminder until doInsert reads the generated key, after which it
	 * is the cache key and the value in the UPDATE and DELETE where clauses.
	 */
	private int id;

	/**
	 * Parent links are held as nullable keys rather than objects; null means no link and is
	 * written as SQL NULL when the matching flag is set.
	 */
	private Integer plantSpeciesId;
	private boolean changedPlantSpeciesId = false;
	
	private Integer plantVarietyId;
	private boolean changedPlantVarietyId = false;
	
	private Integer husbandryClassId;
	private boolean changedHusbandryClassId = false;
	
	private Integer groundWorkActivityId;
	private boolean changedGroundWorkActivityId = false;
	
	private Integer husbandryId;
	private boolean changedHusbandryId = false;
	
	private Integer purchaseItemId;
	private boolean changedPurchaseItemId = false;
	
	/**
	 * Needed for saving: canSave() rejects null, LocalDate.MAX and LocalDate.MIN, and the setter
	 * ignores null, so a new builder keeps today's date unless given another.
	 */
	private LocalDate showFrom;
	private boolean changedShowFrom = false;
	
	/**
	 * A new reminder starts as single shot; doInsert always writes this column, flagged or not.
	 */
	private boolean singleShot = true;
	private boolean changedSingleShot = false;
	
	/**
	 * The defaults 'W' and 0 for a new builder reach the database only if a setter changes them,
	 * since doInsert names these columns just when their flags are set; calling
	 * repeatInterval("W") on a new builder flags nothing.
	 */
	private String repeatInterval = "W";
	private boolean changedRepeatInterval = false;
	
	private Integer repeatQuantifier = 0;
	private boolean changedRepeatQuantifier = false;

	private LocalDate repeatUntil;
	private boolean changedRepeatUntil = false;

	private String description;
	private boolean changedDescription = false;

	/**
	 * Copied from the old instance but never written by doInsert or doUpdate; only doJsonInsert
	 * writes these two columns, taking them from its argument.
	 */
	private LocalDateTime lastUpdated;
	private LocalDateTime created;
	
	/**
	 * Set by any column setter that really changes a value; together with newInstance it decides
	 * whether save() runs doInsert, doUpdate or neither.
	 */
	private boolean somethingChanged = false;
	/**
	 * Copied from commentHandler.isChangedComments() after every comment call, so save() knows
	 * whether the handler must be saved.
	 */
	private boolean changedComments = false;

	/**
	 * Holds pending comment edits; built with the id for an existing reminder, and for a new one
	 * given the real id through setParentId in save(), because that id only exists after the
	 * insert.
	 */
	private DBCommentHandler commentHandler;
	
	/**
	 * Delegates with null, which takes the blank new-instance branch.
	 */
	ReminderBuilder() {
		this(null);
	}
	
	ReminderBuilder(IReminder oldVal) {
		LOGGER.traceEntry("constructor(): oldVal={}", oldVal);
		// A reminder counts as existing only if it has an Integer key; a null argument or any
		// other key starts a blank builder that save() will insert.
		if(oldVal == null || oldVal.getKey() == null || !(oldVal.getKey() instanceof Integer)) {
			this.newInstance = true;
			this.oldInstance = null;
			this.id = -1;
			// canSave() needs showFrom, so a new reminder defaults to the current date.
			showFrom = LocalDate.now();
			commentHandler = new DBCommentHandler(NotebookEntryType.REMINDER);
		} else {
			this.newInstance = false;
			this.oldInstance = oldVal;
			// A Reminder from this package exposes the raw foreign-key ids, so they are copied
			// directly without going through the related objects.
			if(oldVal instanceof Reminder) {
				Reminder oldInstance = (Reminder)oldVal;
				id = oldInstance.getId();
				plantSpeciesId = oldInstance.getPlantSpeciesId();
				plantVarietyId = oldInstance.getPlantVarietyId();
				husbandryClassId = oldInstance.getHusbandryClassId();
				groundWorkActivityId = oldInstance.getGroundWorkActivityId();
				husbandryId = oldInstance.getHusbandryId();
				purchaseItemId = oldInstance.getPurchaseItemId();
				showFrom = oldInstance.getShowFrom();
				singleShot = oldInstance.isSingleShot();
				// Optional values are unwrapped to null, the same form the setters compare against
				// and the SQL code tests before calling setNull.
				repeatInterval = oldInstance.getRepeatInterval().orElse(null);
				repeatQuantifier = oldInstance.getRepeatQuantifier().orElse(null);
				repeatUntil = oldInstance.getRepeatUntil().orElse(null);
				description = oldInstance.getDescription().orElse(null);
				lastUpdated = oldInstance.getLastUpdated();
				created = oldInstance.getCreated();
			} else {
				Integer oldId = oldVal.getKey();
				/*
				 * if key is unset, leave id, plantSpeciesId, plantVarietyId,
				 * husbandryClassId, groundWorkActivityId, husbandryId and purchaseItemId unset
				 */
				if(oldId == null) {
					return;
				}
				
				if(oldId instanceof Integer) {
					id = oldId;
				}
				
				// Each optional parent is unwrapped and, when present, reduced to its key; an
				// empty Optional leaves the id null, which save() and the SQL builders treat as no
				// link.
				Object tempObj;
				tempObj = oldVal.getPlantSpecies().orElse(null);
				if(tempObj == null) {
					plantSpeciesId = null;
				} else {
					plantSpeciesId = ((IPlantSpecies)tempObj).getKey();
				}
				
				tempObj = oldVal.getPlantVariety().orElse(null);
				if(tempObj == null) {
					plantVarietyId = null;
				} else {
					plantVarietyId = ((IPlantVariety)tempObj).getKey();
				}
				
				tempObj = oldVal.getHusbandryClass().orElse(null);
				if(tempObj == null) {
					husbandryClassId = null;
				} else {
					husbandryClassId = ((IHusbandryClass)tempObj).getKey();
				}
				
				tempObj = oldVal.getGroundworkActivity().orElse(null);
				if(tempObj == null) {
					groundWorkActivityId = null;
				} else {
					groundWorkActivityId = ((IGroundworkActivity)tempObj).getKey();
				}
				
				tempObj = oldVal.getHusbandry().orElse(null);
				if(tempObj == null) {
					husbandryId = null;
				} else {
					husbandryId = ((IHusbandry)tempObj).getKey();
				}
				
				tempObj = oldVal.getPurchaseItem().orElse(null);
				if(tempObj == null) {
					purchaseItemId = null;
				} else {
					purchaseItemId = ((IPurchaseItem)tempObj).getKey();
				}
				
				// The remaining columns are copied the same way as in the Reminder branch, so both
				// kinds of source give the builder identical state.
				showFrom = oldVal.getShowFrom();
				singleShot = oldVal.isSingleShot();
				repeatInterval = oldVal.getRepeatInterval().orElse(null);
				repeatQuantifier = oldVal.getRepeatQuantifier().orElse(null);
				repeatUntil = oldVal.getRepeatUntil().orElse(null);
				description = oldVal.getDescription().orElse(null);
				lastUpdated = oldVal.getLastUpdated();
				created = oldVal.getCreated();
			}
			
			// Tying the handler to the existing id lets comment edits be saved against this
			// reminder without waiting for an insert.
			commentHandler = new DBCommentHandler(NotebookEntryType.REMINDER, id);
			LOGGER.traceExit();
		}
	}
	
	/**
	 * Package-private key setter with no cascade to related ids, unlike plantSpecies(); the
	 * comparison unboxes the held key, so passing 5 while plantSpeciesId is 5 flags nothing.
	 */
	IReminderBuilder plantSpeciesId(int newVal) {
		LOGGER.traceEntry("plantSpeciesId(): oldVal={}, newVal={}", plantSpeciesId, newVal);
		if(plantSpeciesId != null && plantSpeciesId == newVal) {
			return this;
		}
		
		plantSpeciesId = (Integer)newVal;
		changedPlantSpeciesId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	/**
	 * Any real change of species, clearing it included, also clears a held variety and flags that
	 * column, because plantVariety() ties a variety to its own species; e.g. species 3 with
	 * variety 8, then species 4, leaves species 4 and no variety.
	 */
	@Override
	public IReminderBuilder plantSpecies(IPlantSpecies newVal) {
		LOGGER.traceEntry("plantSpecies(): oldVal={}, newVal={}", plantSpeciesId, newVal);
		// Two nulls or equal keys count as no change and leave every flag untouched; the other
		// nullable setters use the same test.
		if((newVal == null && plantSpeciesId == null) ||
				(newVal != null && plantSpeciesId != null && plantSpeciesId.equals(newVal.getKey()))) {
			return this;
		}
		
		if(newVal == null) {
			plantSpeciesId = null;
			if(plantVarietyId != null) {
				plantVarietyId = null;
				changedPlantVarietyId = true;
			}
		} else {
			plantSpeciesId = newVal.getKey();
			if(plantVarietyId != null) {
				plantVarietyId = null;
				changedPlantVarietyId = true;
			}
		}
		changedPlantSpeciesId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	/**
	 * Sets only the variety key; the species key is left as it is and not checked against the
	 * variety.
	 */
	IReminderBuilder plantVarietyId(int newVal) {
		LOGGER.traceEntry("plantVarietyId(): oldVal={}, newVal={}", plantVarietyId, newVal);
		if(plantVarietyId != null && plantVarietyId == newVal) {
			return this;
		}
		
		plantVarietyId = (Integer)newVal;
		changedPlantVarietyId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	/**
	 * Choosing a variety also moves the species key to that variety's species; e.g. species 3 then
	 * a variety whose species key is 4 leaves species 4 with both flags set. Clearing the variety
	 * keeps the species.
	 */
	@Override
	public IReminderBuilder plantVariety(IPlantVariety newVal) {
		LOGGER.traceEntry("plantVariety(): oldVal={}, newVal={}", plantVarietyId, newVal);
		if((newVal == null && plantVarietyId == null) ||
				(newVal != null && plantVarietyId != null && plantVarietyId.equals(newVal.getKey()))) {
			return this;
		}
		
		if(newVal == null) {
			plantVarietyId = null;
		} else {
			plantVarietyId = newVal.getKey();
			// equals against a null plantSpeciesId is false, so an unset species is filled in from
			// the variety.
			Integer pspId = newVal.getPlantSpecies().getKey();
			if(!pspId.equals(plantSpeciesId)) {
				plantSpeciesId = pspId;
				changedPlantSpeciesId = true;
			}
		}
		changedPlantVarietyId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	IReminderBuilder husbandryClassId(int newVal) {
		LOGGER.traceEntry("husbandryClassId(): oldVal={}, newVal={}", husbandryClassId, newVal);
		if(husbandryClassId != null && husbandryClassId == newVal) {
			return this;
		}
		
		husbandryClassId = (Integer)newVal;
		changedHusbandryClassId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	/**
	 * Husbandry class and groundwork activity setters replace only their own key and affect no
	 * other link.
	 */
	@Override
	public IReminderBuilder husbandryClass(IHusbandryClass newVal) {
		LOGGER.traceEntry("husbandryClass(): oldVal={}, newVal={}", husbandryClassId, newVal);
		if((newVal == null && husbandryClassId == null) ||
				(newVal != null && husbandryClassId != null && husbandryClassId.equals(newVal.getKey()))) {
			return this;
		}
		
		if(newVal == null) {
			husbandryClassId = null;
		} else {
			husbandryClassId = newVal.getKey();
		}
		changedHusbandryClassId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	IReminderBuilder groundWorkActivityId(int newVal) {
		LOGGER.traceEntry("groundWorkActivityId(): oldVal={}, newVal={}", groundWorkActivityId, newVal);
		if(groundWorkActivityId != null && groundWorkActivityId == newVal) {
			return this;
		}
		
		groundWorkActivityId = (Integer)newVal;
		changedGroundWorkActivityId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	@Override
	public IReminderBuilder groundworkActivity(IGroundworkActivity newVal) {
		LOGGER.traceEntry("groundworkActivity(): oldVal={}, newVal={}", groundWorkActivityId, newVal);
		if((newVal == null && groundWorkActivityId == null) ||
				(newVal != null && groundWorkActivityId != null && groundWorkActivityId.equals(newVal.getKey()))) {
			return this;
		}
		
		if(newVal == null) {
			groundWorkActivityId = null;
		} else {
			groundWorkActivityId = newVal.getKey();
		}
		changedGroundWorkActivityId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	IReminderBuilder husbandryId(int newVal) {
		LOGGER.traceEntry("husbandryId(): oldVal={}, newVal={}", husbandryId, newVal);
		if(husbandryId != null && husbandryId == newVal) {
			return this;
		}
		
		husbandryId = (Integer)newVal;
		changedHusbandryId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	@Override
	public IReminderBuilder husbandry(IHusbandry newVal) {
		LOGGER.traceEntry("husbandry(): oldVal={}, newVal={}", husbandryId, newVal);
		if((newVal == null && husbandryId == null) ||
				(newVal != null && husbandryId != null && husbandryId.equals(newVal.getKey()))) {
			return this;
		}
		
		if(newVal == null) {
			husbandryId = null;
		} else {
			husbandryId = newVal.getKey();
			purchaseItemId = null;
		}
		changedHusbandryId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	/**
	 * Package-private; sets the purchase item key without clearing husbandryId.
	 */
	IReminderBuilder purchaseItemId(int newVal) {
		LOGGER.traceEntry("husbandryId(): oldVal={}, newVal={}", purchaseItemId, newVal);
		if(purchaseItemId != null && purchaseItemId == newVal) {
			return this;
		}
		
		purchaseItemId = (Integer)newVal;
		changedPurchaseItemId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	@Override
	public IReminderBuilder purchaseItem(IPurchaseItem newVal) {
		LOGGER.traceEntry("purchaseItem(): oldVal={}, newVal={}", purchaseItemId, newVal);
		if((newVal == null && purchaseItemId == null) ||
				(newVal != null && purchaseItemId != null && purchaseItemId.equals(newVal.getKey()))) {
			return this;
		}
		
		if(newVal == null) {
			purchaseItemId = null;
		} else {
			purchaseItemId = newVal.getKey();
			husbandryId = null;
		}
		changedPurchaseItemId = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	@Override
	public IReminderBuilder showFrom(LocalDate newVal) {
		LOGGER.traceEntry("showFrom(): oldVal={}, newVal={}", showFrom, newVal);
		if(newVal == null) {
			return this;
		}
		
		if(newVal.equals(showFrom)) {
			return this;
		}
		
		showFrom = newVal;
		changedShowFrom = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	@Override
	public IReminderBuilder singleShot(boolean newVal) {
		LOGGER.traceEntry("singleShot(): oldVal={}, newVal={}", singleShot, newVal);
		if(!(newVal ^ singleShot)) {
			return this;
		}
		singleShot = (Boolean)newVal;
		changedSingleShot = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	@Override
	public IReminderBuilder repeatInterval(String newVal) {
		LOGGER.traceEntry("repeatInterval(): oldVal={}, newVal={}", repeatInterval, newVal);
		/*
		 * if both null or both equal then bail
		 */
		if((newVal == null && repeatInterval == null) || (newVal != null && repeatInterval != null && newVal.equals(repeatInterval))) {
			return this;
		}
		
		repeatInterval = newVal;
		changedRepeatInterval = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	@Override
	public IReminderBuilder repeatQuantifier(Integer newVal) {
		LOGGER.traceEntry("repeatQuantifier(): oldVal={}, newVal={}", repeatQuantifier, newVal);
		/*
		 * if both null or both equal then bail
		 */
		if((newVal == null && repeatQuantifier == null) || (newVal != null && repeatQuantifier != null && newVal.equals(repeatQuantifier))) {
			return this;
		}
		
		repeatQuantifier = newVal;
		changedRepeatQuantifier = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	@Override
	public IReminderBuilder repeatUntil(LocalDate newVal) {
		LOGGER.traceEntry("repeatUntil(): oldVal={}, newVal={}", repeatUntil, newVal);
		/*
		 * if both null or both equal then bail
		 */
		if((newVal == null && repeatUntil == null) || (newVal != null && repeatUntil != null && newVal.equals(repeatUntil))) {
			return this;
		}
		
		repeatUntil = newVal;
		changedRepeatUntil = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	@Override
	public IReminderBuilder description(String newVal) {
		LOGGER.traceEntry("description(): oldVal={}, newVal={}", description, newVal);
		/*
		 * if both null or both equal then bail
		 */
		if((newVal == null && description == null) || (newVal != null && description != null && newVal.equals(description))) {
			return this;
		}
		
		description = newVal;
		changedDescription = true;
		somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	
	@Override
	public IReminderBuilder addComment(String... newVals) {
		LOGGER.traceEntry("addComment[array]()");
		commentHandler.addComment(newVals);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit();
		return this;
	}
	
	@Override
	public IReminderBuilder addComment(List<String> newVals) {
		LOGGER.traceEntry("addComment<list>()");
		commentHandler.addComment(newVals);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}
	
	/**
	 * Package-private variant that identifies comments to delete by their numeric ids.
	 */
	IReminderBuilder deleteComment(int... comments) {
		EntryMessage em = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(comments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IReminderBuilder deleteComment(IComment... comments) {
		EntryMessage em = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(comments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}
	
	@Override
	public IReminderBuilder deleteComment(List<IComment> comments) {
		EntryMessage em = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(comments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}
	
	@Override
	public IReminderBuilder changeComment(IComment comment, String newVal) {
		EntryMessage em = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(comment, newVal);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}
	
	@Override
	public IReminderBuilder changeComment(IComment comment, LocalDate newVal) {
		EntryMessage em = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(comment, newVal);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}
	
	@Override
	public IReminderBuilder changeComment(IComment comment, LocalDate newDate, String newComment) {
		EntryMessage em = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(comment, newDate, newComment);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}
	
	@Override
	public IReminder save() throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}", somethingChanged, newInstance, changedComments, changedAncestor);
		// With nothing pending the cached copy is returned and the database is not touched.
		if(!somethingChanged && !newInstance && !changedComments && !changedAncestor) {
			/*
			 * Found nothing to do
			 */
			LOGGER.traceExit("nothing changed");
			return MySQLCache.cacheReminder.get(id);
		}
		
		// A new instance is inserted even when no setter was called; an existing one is updated
		// only when a column flag is set, so comment-only edits skip the UPDATE.
		if(newInstance) {
			doInsert();
		} else if(somethingChanged) {
			doUpdate();
		}

		if(changedComments) {
			// For a new reminder id has just been replaced by the generated key, which the handler
			// needs as the owner of the comments.
			commentHandler.setParentId(id);
			commentHandler.save();
		}
		
		
		/*
		 * now need to remove the old instance from the cache
		 * (if it's an existing and not a new)
		 * ... remember to do this before recreating it!
		 */
		if(!newInstance && (somethingChanged || changedComments)) {
			MySQLCache.cacheReminder.remove(id);
		}

		/*
		 * Either now cached, or needed to be already cached
		 * (ie no change) ask for it to be cached; return result
		 */
		ReminderLister lister = new ReminderLister();
		// The fetch by id is what places the saved row in the cache, so the lookup that follows
		// depends on it.
		lister.id(id).fetch();
		
		// val is the freshly cached reminder; it is returned to the caller and becomes oldInstance
		// for any later save.
		IReminder val = MySQLCache.cacheReminder.get(id);
		/*
		 * now update old instance (if we had one!) and
		 * it's parents
		 */
		if(oldInstance != null) {
			// Lets holders of the old object learn that val has replaced it.
			oldInstance.flagReplaced(val);
		}

		/*
		 * if we had a new val, indicate the relationship to parents
		 */
		if(newInstance) {
			/*
			 * we should only try to update cache of parents
			 * if we really have a parent
			 */
			if(changedPlantSpeciesId && plantSpeciesId != null) {
				// For a new reminder only links whose flag is set and whose key is non-null are
				// announced; an untouched link stays null and is skipped.
				MySQLCache.cachePlantSpecies.get(plantSpeciesId).flagChildAdded(val);
			}
			if(changedPlantVarietyId && plantVarietyId != null) {
				MySQLCache.cachePlantVariety.get(plantVarietyId).flagChildAdded(val);
			}
			if(changedHusbandryClassId && husbandryClassId != null) {
				MySQLCache.cacheHusbandryClass.get(husbandryClassId).flagChildAdded(val);
			}
			if(changedGroundWorkActivityId && groundWorkActivityId != null) {
				MySQLCache.cacheGroundworkActivity.get(groundWorkActivityId).flagChildAdded(val);
			}
			if(changedHusbandryId && husbandryId != null) {
				MySQLCache.cacheHusbandry.get(husbandryId).flagChildAdded(val);
			}
			if(changedPurchaseItemId && purchaseItemId != null) {
				MySQLCache.cachePurchaseItem.get(purchaseItemId).flagChildAdded(val);
			}
		} else {
			// For an existing reminder each changed link is moved: the parent read from
			// oldInstance drops it and the parent read from val adds it, skipping either side
			// whose Optional is empty; e.g. species 3 to 4 calls flagChildDeleted on 3 and
			// flagChildAdded on 4.
			if(changedPlantSpeciesId) {
				if(oldInstance != null) {
					oldInstance.getPlantSpecies().ifPresent(
							val2 -> MySQLCache.cachePlantSpecies.get(val2.getKey()).flagChildDeleted(oldInstance));
				}
				val.getPlantSpecies().ifPresent(
						val2 -> MySQLCache.cachePlantSpecies.get(val2.getKey()).flagChildAdded(val));
			}
			if(changedPlantVarietyId) {
				if(oldInstance != null) {
					oldInstance.getPlantVariety().ifPresent(
							val2 -> MySQLCache.cachePlantVariety.get(val2.getKey()).flagChildDeleted(oldInstance));
				}
				val.getPlantVariety().ifPresent(
						val2 -> MySQLCache.cachePlantVariety.get(val2.getKey()).flagChildAdded(val));
			}
			if(changedHusbandryClassId) {
				if(oldInstance != null) {
					oldInstance.getHusbandryClass().ifPresent(
							val2 -> MySQLCache.cacheHusbandryClass.get(val2.getKey()).flagChildDeleted(oldInstance));
				}
				val.getHusbandryClass().ifPresent(
						val2 -> MySQLCache.cacheHusbandryClass.get(val2.getKey()).flagChildAdded(val));
			}
			if(changedGroundWorkActivityId) {
				if(oldInstance != null) {
					oldInstance.getGroundworkActivity().ifPresent(
							val2 -> MySQLCache.cacheGroundworkActivity.get(val2.getKey()).flagChildDeleted(oldInstance));
				}
				val.getGroundworkActivity().ifPresent(
						val2 -> MySQLCache.cacheGroundworkActivity.get(val2.getKey()).flagChildAdded(val));
			}
			if(changedHusbandryId) {
				if(oldInstance != null) {
					oldInstance.getHusbandry().ifPresent(
							val2 -> MySQLCache.cacheHusbandry.get(val2.getKey()).flagChildDeleted(oldInstance));
				}
				val.getHusbandry().ifPresent(
						val2 -> MySQLCache.cacheHusbandry.get(val2.getKey()).flagChildAdded(val));
			}
			if(changedPurchaseItemId) {
				if(oldInstance != null) {
					oldInstance.getPurchaseItem().ifPresent(
							val2 -> MySQLCache.cachePurchaseItem.get(val2.getKey()).flagChildDeleted(oldInstance));
				}
				val.getPurchaseItem().ifPresent(
						val2 -> MySQLCache.cachePurchaseItem.get(val2.getKey()).flagChildAdded(val));
			}
		}
			
		// The saved instance replaces the old one and every flag is cleared, so the same builder
		// can be saved again without repeating the writes or the parent notifications.
		oldInstance = val;
		newInstance = false;
		somethingChanged = false;
		changedComments = false;
		changedAncestor = false;
		changedPlantSpeciesId = false;
		changedPlantVarietyId = false;
		changedHusbandryClassId = false;
		changedGroundWorkActivityId = false;
		changedHusbandryId = false;
		changedPurchaseItemId = false;
		changedShowFrom = false;
		changedSingleShot = false;
		changedRepeatInterval = false;
		changedRepeatQuantifier = false;
		changedRepeatUntil = false;
		changedDescription = false;
		LOGGER.traceExit(em);
		return val;
	}

	@Override
	public boolean needSave() {
		// newInstance is not counted, so a blank builder reports no need to save although save()
		// would still insert it.
		return (somethingChanged || changedComments || changedAncestor);
	}

	@Override
	public boolean canSave() {
		// Returns true when nothing needs saving, so the showFrom check applies only once a change
		// is pending; doInsert calls it before building any SQL.
		LOGGER.traceEntry("canSave(): newInstance={}", newInstance);
		if(!needSave()) {
			return true;
		}
		if(showFrom == null || showFrom == LocalDate.MAX || showFrom == LocalDate.MIN) {
			LOGGER.debug("showFrom not set");
			return false;
		}
		
		return true;
	}

	@Override
	public boolean canDelete() throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);
		// Any reminder already in the database may be deleted; no child checks are made here, and
		// constraint failures surface from delete() as GNDBException.
		boolean val = !newInstance;
		
		return LOGGER.traceExit(em, val);
	}
	
	@Override
	public void delete() throws GNDBException {
		// Removes the row by id and then the comments it owns on the same connection, and updates
		// cache and parents only if a row was actually removed.
		EntryMessage em = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
		if(newInstance) {
			return;
		}
		
		if(!canDelete()) {
			return;
		}
		
		String query = "delete from reminder where reminderId = " + id;
		LOGGER.debug("delete(): query: {}", query);
		int qryVal;
		// try-with-resources closes statement and connection even when the SQLException is
		// rethrown as GNDBException.
		try(Connection conn = DBConnection.getConnection(); Statement stmt = conn.createStatement()){
			qryVal = stmt.executeUpdate(query);
			LOGGER.debug("delete(): result: {}", qryVal);
			/*
			 * purge any comments belonging to this now deleted instance...
			 * but only if result is > 0
			 */
			if(qryVal > 0) {
				// Comments are matched by owner id plus the owner type code 'RM', so comments of
				// other entry types that share the same number are kept.
				query = "delete from comment where ownerId = " + id + " and ownerType = 'RM'";
				int commentVal = stmt.executeUpdate(query);
				LOGGER.debug("delete() comments: result: {}", commentVal);
			}
			stmt.close();
		} catch (SQLException ex) {
			/*
			 * any constraint violations will result in a SQLException
			 */
			LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
			throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
		}
		
		/*
		 * only touch cache if we actually deleted something!
		 */
		if(qryVal > 0) {
			/*
			 * mark old instance as deleted
			 */
			oldInstance.flagDeleted();

			/*
			 * now need to remove the old instance from the cache
			 */
			MySQLCache.cacheReminder.remove(this.id);
			
			// Each parent still linked on the old instance is told the child is gone; links absent
			// from the old instance are skipped.
			oldInstance.getPlantSpecies().ifPresent(
					val -> MySQLCache.cachePlantSpecies.get(val.getKey()).flagChildDeleted(oldInstance));
			oldInstance.getPlantVariety().ifPresent(
					val -> MySQLCache.cachePlantVariety.get(val.getKey()).flagChildDeleted(oldInstance));
			oldInstance.getHusbandryClass().ifPresent(
					val -> MySQLCache.cacheHusbandryClass.get(val.getKey()).flagChildDeleted(oldInstance));
			oldInstance.getGroundworkActivity().ifPresent(
					val -> MySQLCache.cacheGroundworkActivity.get(val.getKey()).flagChildDeleted(oldInstance));
			oldInstance.getHusbandry().ifPresent(
					val -> MySQLCache.cacheHusbandry.get(val.getKey()).flagChildDeleted(oldInstance));
			oldInstance.getPurchaseItem().ifPresent(
					val -> MySQLCache.cachePurchaseItem.get(val.getKey()).flagChildDeleted(oldInstance));
		}
		// With oldInstance dropped, a later save() through this builder has no old object to flag
		// as replaced.
		oldInstance = null;
		LOGGER.traceExit(em);
	}
	
	/**
	 * Builds an UPDATE listing only flagged columns; the binding blocks below must follow the same
	 * order as the append blocks, because counter assigns placeholder positions in sequence.
	 */
	private void doUpdate() throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);
		if(newInstance) {
			return;
		}
		
		if(!somethingChanged) {
			return;
		}
		
		
		StringBuilder queryBuilder = new StringBuilder("update reminder set ");
		
		if(changedPlantSpeciesId) {
			queryBuilder.append("plantSpeciesId = ?, ");
		}
		if(changedPlantVarietyId) {
			queryBuilder.append("plantVarietyId = ?, ");
		}
		if(changedHusbandryClassId) {
			queryBuilder.append("husbandryClassId = ?, ");
		}
		if(changedGroundWorkActivityId) {
			queryBuilder.append("groundWorkActivityId = ?, ");
		}
		if(changedHusbandryId) {
			queryBuilder.append("husbandryId = ?, ");
		}
		if(changedPurchaseItemId) {
			queryBuilder.append("purchaseItemId = ?, ");
		}
		if(changedShowFrom) {
			queryBuilder.append("showFrom = ?, ");
		}
		
		if(changedSingleShot) {
			queryBuilder.append("singleShot = ?, ");
		}
		
		if(changedRepeatInterval) {
			queryBuilder.append("repeatInterval = ?, ");
		}
		
		if(changedRepeatQuantifier) {
			queryBuilder.append("repeatQuantifier = ?, ");
		}
		
		if(changedRepeatUntil) {
			queryBuilder.append("repeatUntil = ?, ");
		}
		
		if(changedDescription) {
			queryBuilder.append("description = ?, ");
		}
		
		// Removes the trailing ", " left by the last appended column; e.g. showFrom and
		// description flagged give "update reminder set showFrom = ?, description = ?" before the
		// where clause is added.
		queryBuilder.delete(queryBuilder.length() - 2, queryBuilder.length());
		
		// id is an int appended directly into the where clause rather than bound as a parameter.
		queryBuilder.append(" where reminderId = ").append(id);
		
		LOGGER.debug("doUpdate(): query={} ", queryBuilder.toString());
		try (Connection conn = DBConnection.getConnection(); PreparedStatement stmt = conn.prepareStatement(queryBuilder.toString())){
			// counter starts at 1, as JDBC parameters do, and advances once per flagged column;
			// with only showFrom and description flagged, showFrom binds to 1 and description to
			// 2.
			int counter = 1;
			if(changedPlantSpeciesId) {
				if(plantSpeciesId == null) {
					LOGGER.debug("doUpdate(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.INTEGER);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", counter, plantSpeciesId);
					stmt.setInt(counter++, plantSpeciesId);
				}
			}
			
			if(changedPlantVarietyId) {
				if(plantVarietyId == null) {
					LOGGER.debug("doUpdate(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.INTEGER);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", counter, plantVarietyId);
					stmt.setInt(counter++, plantVarietyId);
				}
			}
			if(changedHusbandryClassId) {
				if(husbandryClassId == null) {
					LOGGER.debug("doUpdate(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.INTEGER);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", counter, husbandryClassId);
					stmt.setInt(counter++, husbandryClassId);
				}
			}
			if(changedGroundWorkActivityId) {
				if(groundWorkActivityId == null) {
					LOGGER.debug("doUpdate(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.INTEGER);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", counter, groundWorkActivityId);
					stmt.setInt(counter++, groundWorkActivityId);
				}
			}
			if(changedHusbandryId) {
				if(husbandryId == null) {
					LOGGER.debug("doUpdate(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.INTEGER);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", counter, husbandryId);
					stmt.setInt(counter++, husbandryId);
				}
			}
			if(changedPurchaseItemId) {
				if(purchaseItemId == null) {
					LOGGER.debug("doUpdate(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.INTEGER);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", counter, purchaseItemId);
					stmt.setInt(counter++, purchaseItemId);
				}
			}
			if(changedShowFrom) {
				LOGGER.debug("doUpdate(): param {}={}", counter, Date.valueOf(showFrom));
				// Date.valueOf keeps the local date's year, month and day; the Calendar comes from
				// Calendar.getInstance(), which uses the default time zone.
				stmt.setDate(counter++, Date.valueOf(showFrom), Calendar.getInstance());
			}
			if(changedSingleShot) {
				LOGGER.debug("doUpdate(): param {}={}", counter, singleShot);
				stmt.setBoolean(counter++, singleShot);
			}
			if(changedRepeatInterval) {
				if(repeatInterval == null) {
					LOGGER.debug("doUpdate(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.VARCHAR);
				} else {
					LOGGER.debug("doUpdate(): param {}={}",counter, repeatInterval);
					stmt.setString(counter++, repeatInterval);
				}
			}
			if(changedRepeatQuantifier) {
				if(repeatQuantifier == null) {
					LOGGER.debug("doUpdate(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.INTEGER);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", counter, repeatQuantifier);
					stmt.setInt(counter++, repeatQuantifier);
				}
			}
			if(changedRepeatUntil) {
				if(repeatUntil == null) {
					LOGGER.debug("doUpdate(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.DATE);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", counter, Date.valueOf(repeatUntil));
					stmt.setDate(counter++, Date.valueOf(repeatUntil), Calendar.getInstance());
				}
			}
			if(changedDescription) {
				if(description == null) {
					LOGGER.debug("doUpdate(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.VARCHAR);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", counter, description);
					stmt.setString(counter++, description);
				}
			} 
			
			stmt.executeUpdate();
		} catch (SQLException ex) {
			LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
			throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
		}
		
		LOGGER.traceExit(em);
	}

	/**
	 * showFrom and singleShot are always inserted; every other column is named only when its flag
	 * is set and is otherwise left out of the statement.
	 */
	private void doInsert() throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
		if(!newInstance) {
			return;
		}
		
		// Stops before any SQL is built when showFrom is unusable, reporting it as
		// IllegalStateException rather than GNDBException.
		if(!canSave()) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
		}
		
		StringBuilder queryBuilder = new StringBuilder("insert into reminder (");
		queryBuilder.append("showFrom, ");
		queryBuilder.append("singleShot, ");
		if(changedPlantSpeciesId) {
			queryBuilder.append("plantSpeciesId, ");
		}
		if(changedPlantVarietyId) {
			queryBuilder.append("plantVarietyId, ");
		}
		if(changedHusbandryClassId) {
			queryBuilder.append("husbandryClassId, ");
		}
		if(changedGroundWorkActivityId) {
			queryBuilder.append("groundWorkActivityId, ");
		}
		if(changedHusbandryId) {
			queryBuilder.append("husbandryId, ");
		}
		if(changedPurchaseItemId) {
			queryBuilder.append("purchaseItemId, ");
		}
		if(changedRepeatInterval) {
			queryBuilder.append("repeatInterval, ");
		}
		if(changedRepeatQuantifier) {
			queryBuilder.append("repeatQuantifier, ");
		}
		if(changedRepeatUntil) {
			queryBuilder.append("repeatUntil, ");
		}
		if(changedDescription) {
			queryBuilder.append("description, ");
		}
		
		// Because showFrom and singleShot are always present there is always a trailing ", " to
		// swap for the values clause.
		queryBuilder.replace(queryBuilder.length() - 2, queryBuilder.length(), ") values (");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		
		// Placeholders follow the same flag order as the column list; e.g. only description
		// flagged gives "insert into reminder (showFrom, singleShot, description) values (?, ?,
		// ?)".
		if(changedPlantSpeciesId) {
			queryBuilder.append("?, ");
		}
		if(changedPlantVarietyId) {
			queryBuilder.append("?, ");
		}
		if(changedHusbandryClassId) {
			queryBuilder.append("?, ");
		}
		if(changedGroundWorkActivityId) {
			queryBuilder.append("?, ");
		}
		if(changedHusbandryId) {
			queryBuilder.append("?, ");
		}
		if(changedPurchaseItemId) {
			queryBuilder.append("?, ");
		}
		if(changedRepeatInterval) {
			queryBuilder.append("?, ");
		}
		if(changedRepeatQuantifier) {
			queryBuilder.append("?, ");
		}
		if(changedRepeatUntil) {
			queryBuilder.append("?, ");
		}
		if(changedDescription) {
			queryBuilder.append("?, ");
		}
		queryBuilder.replace(queryBuilder.length() - 2, queryBuilder.length(), ")");
		
		LOGGER.debug("doInsert(): query={}", queryBuilder.toString());
		// RETURN_GENERATED_KEYS makes the key of the new row available from getGeneratedKeys()
		// once the insert has run.
		try (Connection conn = DBConnection.getConnection(); PreparedStatement stmt = conn.prepareStatement(queryBuilder.toString(), java.sql.Statement.RETURN_GENERATED_KEYS)){
			int counter = 1;
			LOGGER.debug("doInsert(): param {}={}", counter, Date.valueOf(showFrom));
			// The two fixed columns bind to positions 1 and 2, matching the first two
			// placeholders; flagged columns follow from 3.
			stmt.setDate(counter++, Date.valueOf(showFrom), Calendar.getInstance());
			
			LOGGER.debug("doInsert(): param {}={}", counter, singleShot);
			stmt.setBoolean(counter++, singleShot);
			
			if(changedPlantSpeciesId) {
				if(plantSpeciesId == null) {
					LOGGER.debug("doInsert(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.INTEGER);
				} else {
					LOGGER.debug("doInsert(): param {}={}", counter, plantSpeciesId);
					stmt.setInt(counter++, plantSpeciesId);
				}
			}
			
			if(changedPlantVarietyId) {
				if(plantVarietyId == null) {
					LOGGER.debug("doInsert(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.INTEGER);
				} else {
					LOGGER.debug("doInsert(): param {}={}", counter, plantVarietyId);
					stmt.setInt(counter++, plantVarietyId);
				}
			}
			if(changedHusbandryClassId) {
				if(husbandryClassId == null) {
					LOGGER.debug("doInsert(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.INTEGER);
				} else {
					LOGGER.debug("doInsert(): param {}={}", counter, husbandryClassId);
					stmt.setInt(counter++, husbandryClassId);
				}
			}
			if(changedGroundWorkActivityId) {
				if(groundWorkActivityId == null) {
					LOGGER.debug("doInsert(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.INTEGER);
				} else {
					LOGGER.debug("doInsert(): param {}={}", counter, groundWorkActivityId);
					stmt.setInt(counter++, groundWorkActivityId);
				}
			}
			if(changedHusbandryId) {
				if(husbandryId == null) {
					LOGGER.debug("doInsert(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.INTEGER);
				} else {
					LOGGER.debug("doInsert(): param {}={}", counter, husbandryId);
					stmt.setInt(counter++, husbandryId);
				}
			}
			if(changedPurchaseItemId) {
				if(purchaseItemId == null) {
					LOGGER.debug("doInsert(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.INTEGER);
				} else {
					LOGGER.debug("doInsert(): param {}={}", counter, purchaseItemId);
					stmt.setInt(counter++, purchaseItemId);
				}
			}
			if(changedRepeatInterval) {
				if(repeatInterval == null) {
					LOGGER.debug("doInsert(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.VARCHAR);
				} else {
					LOGGER.debug("doInsert(): param {}={}",counter, repeatInterval);
					stmt.setString(counter++, repeatInterval);
				}
			}
			if(changedRepeatQuantifier) {
				if(repeatQuantifier == null) {
					LOGGER.debug("doInsert(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.INTEGER);
				} else {
					LOGGER.debug("doInsert(): param {}={}", counter, repeatQuantifier);
					stmt.setInt(counter++, repeatQuantifier);
				}
			}
			
			if(changedRepeatUntil) {
				if(repeatUntil == null) {
					LOGGER.debug("doInsert(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.DATE);
				} else {
					LOGGER.debug("doInsert(): param {}={}", counter, Date.valueOf(repeatUntil));
					stmt.setDate(counter++, Date.valueOf(repeatUntil), Calendar.getInstance());
				}
			}
			
			if(changedDescription) {
				if(description == null) {
					LOGGER.debug("doInsert(): param {} null", counter);
					stmt.setNull(counter++, java.sql.Types.VARCHAR);
				} else {
					LOGGER.debug("doInsert(): param {}={}", counter, description);
					stmt.setString(counter++, description);
				}
			}
			
			stmt.executeUpdate();
			// The generated key is in the first column of the first row of the key result set.
			ResultSet keys = stmt.getGeneratedKeys();
			keys.next();
			int newId = keys.getInt(1);
			LOGGER.debug("doInsert(): newId: {}", newId);
			// only set the new id after it has successfully completed!
			id = newId;
		} catch (SQLException ex) {
			LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
			throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
		}
		
		LOGGER.traceExit(em);
	}

	/**
	 * Writes every column of an already built Reminder, as for imported data, without reading this
	 * builder's fields or flags, and leaves the cache and parent lists untouched. A positive id is
	 * written literally as reminderId; otherwise the database assigns one and it is read back.
	 */
	void doJsonInsert(Reminder newVal) throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("doJsonInsert(): newVal={}", newVal);
		int newId = newVal.getId();
		StringBuilder queryBuilder = new StringBuilder("insert into reminder (");
		
		// An explicit id adds the reminderId column here and its literal value in the values list;
		// e.g. id 17 gives columns starting "reminderId, plantSpeciesId" and values starting "17,
		// ?".
		if(newVal.getId() > 0) {
			queryBuilder.append("reminderId, ");
		}
		queryBuilder.append("plantSpeciesId, ");
		queryBuilder.append("plantVarietyId, ");
		queryBuilder.append("husbandryClassId, ");
		queryBuilder.append("groundWorkActivityId, ");
		queryBuilder.append("husbandryId, ");
		queryBuilder.append("purchaseItemId, ");
		queryBuilder.append("showFrom, ");
		queryBuilder.append("singleShot, ");
		queryBuilder.append("repeatInterval, ");
		queryBuilder.append("repeatQuantifier, ");
		queryBuilder.append("repeatUntil, ");
		queryBuilder.append("description, ");
		queryBuilder.append("lastUpdated, ");
		queryBuilder.append("created, ");
		
		queryBuilder.replace(queryBuilder.length() - 2, queryBuilder.length(), ")");
		
		// HyperSQL needs "overriding system value" to accept an explicit value in a generated
		// identity column.
		if(DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb && newVal.getId() > 0) {
			queryBuilder.append(" overriding system value ");
		}
		
		queryBuilder.append(" values (");
		if(newVal.getId() > 0) {
			queryBuilder.append(newVal.getId()).append(", ");
		}

		// Fourteen placeholders match the fourteen named columns after the optional reminderId,
		// from plantSpeciesId through created.
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");

		queryBuilder.replace(queryBuilder.length() - 2, queryBuilder.length(), ")");
		
		LOGGER.debug("doJsonInsert(): query={}", queryBuilder.toString());
		
		try (Connection conn = DBConnection.getConnection(); PreparedStatement stmt = conn.prepareStatement(queryBuilder.toString(), java.sql.Statement.RETURN_GENERATED_KEYS)){
			int counter = 1;
			if(newVal.getPlantSpeciesId() == null) {
				LOGGER.debug("doJsonInsert(): param {} null", counter);
				stmt.setNull(counter++, java.sql.Types.INTEGER);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", counter, newVal.getPlantSpeciesId());
				stmt.setInt(counter++, newVal.getPlantSpeciesId());
			}
			
			if(newVal.getPlantVarietyId() == null) {
				LOGGER.debug("doJsonInsert(): param {} null", counter);
				stmt.setNull(counter++, java.sql.Types.INTEGER);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", counter, newVal.getPlantVarietyId());
				stmt.setInt(counter++, newVal.getPlantVarietyId());
			}
			
			if(newVal.getHusbandryClassId() == null) {
				LOGGER.debug("doJsonInsert(): param {} null", counter);
				stmt.setNull(counter++, java.sql.Types.INTEGER);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", counter, newVal.getHusbandryClassId());
				stmt.setInt(counter++, newVal.getHusbandryClassId());
			}
			
			if(newVal.getGroundWorkActivityId() == null) {
				LOGGER.debug("doJsonInsert(): param {} null", counter);
				stmt.setNull(counter++, java.sql.Types.INTEGER);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", counter, newVal.getGroundWorkActivityId());
				stmt.setInt(counter++, newVal.getGroundWorkActivityId());
			}
			
			if(newVal.getHusbandryId() == null) {
				LOGGER.debug("doJsonInsert(): param {} null", counter);
				stmt.setNull(counter++, java.sql.Types.INTEGER);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", counter, newVal.getHusbandryId());
				stmt.setInt(counter++, newVal.getHusbandryId());
			}
			
			if(newVal.getPurchaseItemId() == null) {
				LOGGER.debug("doJsonInsert(): param {} null", counter);
				stmt.setNull(counter++, java.sql.Types.INTEGER);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", counter, newVal.getPurchaseItemId());
				stmt.setInt(counter++, newVal.getPurchaseItemId());
			}
			
			LOGGER.debug("doJsonInsert(): param {}={}", counter, newVal.getShowFrom());
			// showFrom, lastUpdated and created are not checked for null, and Date.valueOf and
			// Timestamp.valueOf throw NullPointerException on null, so newVal must carry all
			// three.
			stmt.setDate(counter++, Date.valueOf(newVal.getShowFrom()), Calendar.getInstance());
			
			LOGGER.debug("doJsonInsert(): param {}={}", counter, newVal.isSingleShot());
			stmt.setBoolean(counter++, newVal.isSingleShot());
			
			if(!newVal.getRepeatInterval().isPresent()) {
				LOGGER.debug("doJsonInsert(): param {} null", counter);
				stmt.setNull(counter++, java.sql.Types.VARCHAR);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", counter, newVal.getRepeatInterval().get());
				stmt.setString(counter++, newVal.getRepeatInterval().get());
			}
			
			if(!newVal.getRepeatQuantifier().isPresent()) {
				LOGGER.debug("doJsonInsert(): param {} null", counter);
				stmt.setNull(counter++, java.sql.Types.INTEGER);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", counter, newVal.getRepeatQuantifier().get());
				stmt.setInt(counter++, newVal.getRepeatQuantifier().get());
			}
			
			if(!newVal.getRepeatUntil().isPresent()) {
				LOGGER.debug("doJsonInsert(): param {} null", counter);
				stmt.setNull(counter++, java.sql.Types.DATE);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", counter, newVal.getRepeatUntil().get());
				stmt.setDate(counter++, Date.valueOf(newVal.getRepeatUntil().get()), Calendar.getInstance());
			}
			
			if(!newVal.getDescription().isPresent()) {
				LOGGER.debug("doJsonInsert(): param {} null", counter);
				stmt.setNull(counter++, java.sql.Types.VARCHAR);
			} else {
				LOGGER.debug("doJsonInsert(): param {}={}", counter, newVal.getDescription().get());
				stmt.setString(counter++, newVal.getDescription().get());
			}
			
			LOGGER.debug("doJsonInsert(): param {}={}", counter, newVal.getLastUpdated());
			// The source timestamps are kept instead of being set to the time of the import.
			stmt.setTimestamp(counter++, Timestamp.valueOf(newVal.getLastUpdated()));
			LOGGER.debug("doJsonInsert(): param {}={}", counter, newVal.getCreated());
			stmt.setTimestamp(counter++, Timestamp.valueOf(newVal.getCreated()));
			
			if(DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer && newVal.getId() > 0) {
				/*
				 * hack: allow inserting explicit id value into Microsoft SQL Server
				 * database
				 */
				conn.createStatement().execute("SET IDENTITY_INSERT reminder ON");
			}
			stmt.executeUpdate();
			// The generated key is read only when no explicit id was given; with an explicit id
			// newId already holds it.
			if(newId <= 0) {
				ResultSet keys = stmt.getGeneratedKeys();
				keys.next();
				newId = keys.getInt(1);
				LOGGER.debug("doJsonInsert(): currId: {}", newId);
			}
			if(DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				/*
				 * hack: turn off explicitly allowing explicit id value in 
				 * Microsoft SQL Server database
				 */
				conn.createStatement().execute("SET IDENTITY_INSERT reminder OFF");
			}
			/*
			 * handle any child comments
			 * use the comment handler with our new id!
			 */
			if(!newVal.getComments().isEmpty()) {
				// Comments are inserted on the same connection, owned by the final id whether it
				// was explicit or generated.
				CommentBuilder cb = new CommentBuilder(NotebookEntryType.REMINDER, newId);
				cb.doJsonInsert(newVal.getComments(), conn);
			}
		} catch (SQLException ex) {
			LOGGER.error("doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
			throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
		}
		LOGGER.traceExit(em);
	}

	@Override
	public boolean hasAncestor() throws GNDBException {
		// Reminders take part in no storyline here: both queries report nothing, the ancestor
		// setters ignore their argument and the descendant adders report failure.
		return false;
	}
	
	@Override
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
		return StoryLineTree.emptyTree();
	}
	
	
	@Override
	public IReminderBuilder ancestor(IPurchaseItem newVal) throws GNDBException {
		// Accepted for the interface, but the argument is ignored and no flag is set, so save() is
		// unaffected.
		return this;
	}


	@Override
	public IReminderBuilder ancestor(IGroundwork newVal) throws GNDBException {
		return this;
	}

	@Override
	public IReminderBuilder ancestor(IAfflictionEvent newVal) throws GNDBException {
		return this;
	}


	@Override
	public IReminderBuilder ancestor(IHusbandry newVal) throws GNDBException {
		return this;
	}

	@Override
	public IReminderBuilder ancestor(ISaleItem newVal) throws GNDBException {
		return this;
	}

	@Override
	public boolean hasDescendant() throws GNDBException {
		return false;
	}

	@Override
	public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException {
		return StoryLineTree.emptyTree();
	}

	@Override
	public boolean addDescendant(IPurchaseItem newVal) throws GNDBException {
		// false reports that no descendant was added; nothing is stored.
		return false;
	}


	@Override
	public boolean addDescendant(IGroundwork newVal) throws GNDBException {
		return false;
	}


	@Override
	public boolean addDescendant(IAfflictionEvent newVal) throws GNDBException {
		return false;
	}


	@Override
	public boolean addDescendant(IHusbandry newVal) throws GNDBException {
		return false;
	}


	@Override
	public boolean addDescendant(ISaleItem newVal) throws GNDBException {
		return false;
	}

}
