package uk.co.ixvotro.mysql;

import jakarta.json.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.IHusbandryBuilder;
import uk.co.ixvotro.spi.IHusbandryClass;
import uk.co.ixvotro.spi.ILocation;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * Builder that creates a new Husbandry row or edits an existing one. Each field has a changed flag
 * so only the touched columns are written. After a successful save the caches and parent child
 * lists are updated.
 */
final class HusbandryBuilder implements IHusbandryBuilder {
	private static final Logger LOGGER = LogManager.getLogger();

	private IHusbandry oldInstance = null;			// will need this if object deleted
	private boolean newInstance;				// is this a proposed new instance
	private INotebookEntry newAncestor = null;		// possible new ancestor
	private boolean changedAncestor = false;		// true if ancestor is new or changed
	
	private int id;

	private int husbandryClassId;
	private boolean changedHusbandryClassId = false;

	private int plantSpeciesId;
	private boolean changedPlantSpeciesId = false;

	private Integer plantVarietyId;
	private boolean changedPlantVarietyId = false;

	private Integer terminalAfflictionId;
	private boolean changedTerminalAfflictionId = false;

	private Integer locationId;
	private boolean changedLocationId = false;

	private LocalDate date;
	private boolean changedDate = false;

	private String quantity;
	private boolean changedQuantity = false;
	
	private LocalDateTime lastUpdated;
	private LocalDateTime created;

	private boolean somethingChanged = false;

	private DBCommentHandler commentHandler = null;
	private boolean changedComments = false;

	HusbandryBuilder() {
		// create a new Husbandry instance
		this(null);
	}

	HusbandryBuilder(final IHusbandry oldVal) {
		// modify an existing Husbandry instance or create a copy from an immutable original to modify
		LOGGER.traceEntry("constructor(): oldVal={}", oldVal);
		
		// A key that is missing or not an Integer is treated as a new instance. Such a builder
		// gets id -1 and today's date as the default.
		if (oldVal == null || oldVal.getKey() == null || !(oldVal.getKey() instanceof Integer)) {
			this.newInstance = true;
			this.oldInstance = null;

			this.id = -1;
			// pick some default values
			this.date = LocalDate.now();

			// A new instance has no id yet, so the comment handler is created without a parent;
			// save() supplies the id later.
			this.commentHandler = new DBCommentHandler(NotebookEntryType.HUSBANDRY);

		} else {
			this.newInstance = false;
			this.oldInstance =  oldVal;

			// The concrete class exposes the raw foreign-key ids directly, so no parent objects
			// are loaded.
			if (oldVal instanceof Husbandry activeInstance) {
				this.id = activeInstance.getId();
				
				this.husbandryClassId = activeInstance.getHusbandryClassId();
				this.plantSpeciesId = activeInstance.getPlantSpeciesId();
				
				this.plantVarietyId = activeInstance.getPlantVarietyId();
				this.terminalAfflictionId = activeInstance.getTerminalAfflictionId();
				this.locationId = activeInstance.getLocationId();
				
				this.date = activeInstance.getDate();
				// An empty quantity Optional is held as null, which doUpdate and doInsert write as
				// SQL NULL.
				this.quantity = activeInstance.getQuantity().orElse(null);

				this.lastUpdated = activeInstance.getLastUpdated();
				this.created = activeInstance.getCreated();
				
			} else {
				// some other implementation of IHusbandry - get values from interface methods
				final Integer tempId = oldVal.getKey();
				if (tempId == null) {
					// not idempotent - something has changed db while we weren't looking.
					return;
				} else {
					this.id = tempId;
				}

				// A missing class or species becomes 0. canSave() rejects any id <= 0, so such a
				// copy cannot be saved until a real parent is set.
				final IHusbandryClass husbandryClass = oldVal.getHusbandryClass();
				if (husbandryClass == null) {
					this.husbandryClassId = 0;
				} else {
					this.husbandryClassId = husbandryClass.getKey();
				}
				
				final IPlantSpecies plantSpecies = oldVal.getPlantSpecies();
				if (plantSpecies == null) {
					this.plantSpeciesId = 0;
				} else {
					this.plantSpeciesId = plantSpecies.getKey();
				}
				
				final IPlantVariety plantVariety = oldVal.getPlantVariety().orElse(null);
				if (plantVariety == null) {
					this.plantVarietyId = null;
				} else {
					this.plantVarietyId = plantVariety.getKey();
				}
				
				final IAffliction affliction = oldVal.getAffliction().orElse(null);
				if (affliction == null) {
					this.terminalAfflictionId = null;
				} else {
					this.terminalAfflictionId = affliction.getKey();
				}
				
				final ILocation location = oldVal.getLocation().orElse(null);
				if (location == null) {
					this.locationId = null;
				} else {
					this.locationId = location.getKey();
				}
				
				this.date = oldVal.getDate();
				this.quantity = oldVal.getQuantity().orElse(null);

				this.lastUpdated = oldVal.getLastUpdated();
				this.created = oldVal.getCreated();
			}
			
			// For an existing entry the comment handler is tied to this id straight away.
			this.commentHandler = new DBCommentHandler(NotebookEntryType.HUSBANDRY, this.id);

			LOGGER.traceExit();
		}
	}
	
	/**
	 * Package-level setter taking a raw id. Unlike husbandryClass(), it does not check that a
	 * matching class exists.
	 */
	IHusbandryBuilder husbandryClassId(final int val) {
		LOGGER.traceEntry("husbandryClassId(): oldVal={}, newVal={}", this.husbandryClassId, val);
		if (this.husbandryClassId == val) {
			return this;
		}

		this.husbandryClassId = val;
		this.changedHusbandryClassId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IHusbandryBuilder husbandryClass(final IHusbandryClass val) {
		LOGGER.traceEntry("husbandryClass(): oldVal={}, newVal={}", this.husbandryClassId, val);
		if (val == null) {
			// null not allowed
			return this;
		}
		
		// getKey() is unboxed for the int comparison.
		if (this.husbandryClassId == val.getKey()) {
			// no change
			return this;
		}
		
		this.husbandryClassId = val.getKey();
		this.changedHusbandryClassId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	IHusbandryBuilder plantSpeciesId(final int val) {
		LOGGER.traceEntry("plantSpeciesId(): oldVal={}, newVal={}", this.plantSpeciesId, val);
		if (this.plantSpeciesId == val) {
			return this;
		}
		
		this.plantSpeciesId = val;
		this.changedPlantSpeciesId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IHusbandryBuilder plantSpecies(final IPlantSpecies val) {
		LOGGER.traceEntry("plantSpecies(): oldVal={}, newVal={}", this.plantSpeciesId, val);
		if (val == null) {
			// null not allowed
			return this;
		}
		
		if (this.plantSpeciesId == val.getKey()) {
			// no change
			return this;
		}
		
		this.plantSpeciesId = val.getKey();
		this.changedPlantSpeciesId = true;
		
		// and clear plantVariety as this must conform to species
		this.plantVarietyId = null;
		this.changedPlantVarietyId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	IHusbandryBuilder plantVarietyId(final int val) {
		LOGGER.traceEntry("plantVarietyId(): oldVal={}, newVal={}", this.plantVarietyId, val);
		// Both sides are unboxed; a null current value always counts as a change.
		if (this.plantVarietyId != null && this.plantVarietyId == val) {
			return this;
		}
		
		this.plantVarietyId = val;
		this.changedPlantVarietyId = true;
		
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IHusbandryBuilder plantVariety(final IPlantVariety val) {
		LOGGER.traceEntry("plantVariety(): oldVal={}, newVal={}", this.plantVarietyId, val);
		// Null is a valid value here, because a Husbandry need not have a variety.
		if (val == null && this.plantVarietyId == null) {
			// null change is an allowed no-op
			return this;
		}
		
		if (val != null && this.plantVarietyId != null) {
			if (this.plantVarietyId.equals(val.getKey())) {
				return this;
			}
		}
		
		if (val == null) {
			// allow null - default won't work in cache
			this.plantVarietyId = null;
		} else {
			this.plantVarietyId = val.getKey();
			
			// if plant species is not the plant species for the new variety, make sure we check it's set when saving
			final Integer varietyPlantSpeciesId = val.getPlantSpecies().getKey();
			// equals is called on the boxed Integer, so an int species id of 7 matches Integer 7.
			if (!varietyPlantSpeciesId.equals(this.plantSpeciesId)) {
				this.plantSpeciesId = varietyPlantSpeciesId;
				changedPlantSpeciesId = true;
			}
		}
		
		this.changedPlantVarietyId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	IHusbandryBuilder terminalAfflictionId(final int val) {
		LOGGER.traceEntry("terminalAfflictionId(): oldVal={}, newVal={}", this.terminalAfflictionId, val);
		if (this.terminalAfflictionId != null && this.terminalAfflictionId == val) {
			return this;
		}
		
		this.terminalAfflictionId = val;
		this.changedTerminalAfflictionId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IHusbandryBuilder affliction(final IAffliction val) {
		LOGGER.traceEntry("affliction(): oldVal={}, newVal={}", this.terminalAfflictionId, val);
		if (val == null && this.terminalAfflictionId == null) {
			return this;
		}
		
		if (val != null && this.terminalAfflictionId != null) {
			if (this.terminalAfflictionId.equals(val.getKey())) {
				return this;
			}
		}
		
		if (val == null) {
			// allow null - default won't work in cache
			this.terminalAfflictionId = null;
		} else {
			this.terminalAfflictionId = val.getKey();
		}
		
		this.changedTerminalAfflictionId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	IHusbandryBuilder locationId(final int val) {
		LOGGER.traceEntry("location(): oldVal={}, newVal={}", this.locationId, val);
		if (this.locationId != null && this.locationId == val) {
			return this;
		}
		
		this.locationId = val;
		this.changedLocationId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IHusbandryBuilder location(final ILocation val) {
		LOGGER.traceEntry("location(): oldVal={}, newVal={}", this.locationId, val);
		if (val == null && this.locationId == null) {
			return this;
		}
		
		if (val != null && this.locationId != null) {
			if (this.locationId.equals(val.getKey())) {
				return this;
			}
		}
		
		if (val == null) {
			// allow null - default won't work in cache
			this.locationId = null;
		} else {
			this.locationId = val.getKey();
		}
		
		this.changedLocationId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	@Override
	public IHusbandryBuilder date(final LocalDate val) {
		LOGGER.traceEntry("date(): oldVal={}, newVal={}", this.date, val);
		// The date is mandatory; a null is ignored and the previous date kept.
		if (val == null) {
			// null not allowed
			return this;
		}
		
		if (val.equals(this.date)) {
			// no change
			return this;
		}
		
		this.date = val;
		this.changedDate = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	
	@Override
	public IHusbandryBuilder quantity(final String val) {
		LOGGER.traceEntry("quantity(): oldVal={}, newVal={}", this.quantity, val);
		if (val == null && this.quantity == null) {
			return this;
		}
		
		// Setting the same text again is a no-op and does not mark the builder dirty.
		if (val != null && val.equals(this.quantity)) {
			return this;
		}
		
		this.quantity = val;
		this.changedQuantity = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}
	@Override
	public IHusbandryBuilder addComment(final String... comments) {
		LOGGER.traceEntry("addComment[array]()");
		// The handler tracks its own pending changes; this builder only mirrors its flag.
		this.commentHandler.addComment(comments);
		this.changedComments = this.commentHandler.isChangedComments();
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IHusbandryBuilder addComment(final List<String> comments) {
		LOGGER.traceEntry("addComment<list>()");
		this.commentHandler.addComment(comments);
		this.changedComments = this.commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}


	IHusbandryBuilder deleteComment(final int... deleteSequenceNumbers) {
		final EntryMessage em = LOGGER.traceEntry("deleteComment()");
		this.commentHandler.deleteComment(deleteSequenceNumbers);
		this.changedComments = this.commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}
	
	@Override
	public IHusbandryBuilder deleteComment(final IComment... deletedComments) {
		final EntryMessage em = LOGGER.traceEntry("deleteComment()");
		this.commentHandler.deleteComment(deletedComments); 
		this.changedComments = this.commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}
	
	@Override
	public IHusbandryBuilder deleteComment(final List<IComment> deletedComments) {
		final EntryMessage em = LOGGER.traceEntry("deleteComment()");
		// A null list is ignored rather than passed on to the handler.
		if (deletedComments == null) {
			// null not allowed
			return this;
		}
		this.commentHandler.deleteComment(deletedComments); 
		this.changedComments = this.commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IHusbandryBuilder changeComment(final IComment comment, final String newVal) {
		final EntryMessage em = LOGGER.traceEntry("changeComment()");
		this.commentHandler.changeComment(comment, newVal);
		this.changedComments = this.commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}


	@Override
	public IHusbandryBuilder changeComment(final IComment comment, final LocalDate newVal) {
		final EntryMessage em = LOGGER.traceEntry("changeComment()");
		this.commentHandler.changeComment(comment, newVal);
		this.changedComments = this.commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}


	@Override
	public IHusbandryBuilder changeComment(final IComment comment, final LocalDate newDate, final String newVal) {
		final EntryMessage em = LOGGER.traceEntry("changeComment()");
		this.commentHandler.changeComment(comment, newDate, newVal);
		this.changedComments = this.commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}


	@Override
	public IHusbandry save() throws GNDBException {
		// The save order matters. The row is written first, then comments, then the storyline
		// link, because the last two need the row's id. The cache is refreshed only after all of
		// these.
		final EntryMessage em = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}", somethingChanged, newInstance, changedComments, changedAncestor);

		// An unchanged existing entry just returns whatever the cache holds for this id.
		if (!somethingChanged && !newInstance && !changedComments && !changedAncestor) {
			// nothing to do
			LOGGER.traceExit("nothing changed");
			return MySQLCache.cacheHusbandry.get(this.id);
		}
		
		if (newInstance) {
			// doInsert() sets this.id from the generated key; every later step depends on that.
			doInsert();
		} else if (somethingChanged) {
			// note that doUpdate will do nothing if nothing really changed
			doUpdate();
		}

		if (changedComments) {
			// For a new entry the handler was built without an owner, so the freshly assigned id
			// is attached here.
			this.commentHandler.setParentId(this.id);
			this.commentHandler.save();
		}
		
		if (changedAncestor) {
			// The ancestor link is deferred to this point because a storyline row needs this
			// entry's real id.
			setAncestor(this.newAncestor);
		}
		
		// The stale cache entry is dropped so that the lister reload below replaces it, rather
		// than the old object being returned.
		if (!newInstance && (somethingChanged || changedComments)) {
			// immediately get rid of entry in cache
			MySQLCache.cacheHusbandry.remove(this.id);
		}

		// now reload cache and get whatever is there
		new HusbandryLister().id(id).fetch();
		
		// This object is what the caller and the parents' child lists receive.
		final IHusbandry newSavedValue = MySQLCache.cacheHusbandry.get(this.id);

		if (this.oldInstance != null) {
			// flag to anyone else who has this object hanging around that they need to fix it
			this.oldInstance.flagReplaced(newSavedValue);
		}

		if (newInstance) {
			// Class and species are always present on a saved new entry, so their parents are
			// notified unconditionally. The optional parents are notified only if one was set.
			MySQLCache.cacheHusbandryClass.get(this.husbandryClassId).flagChildAdded(newSavedValue);

			MySQLCache.cachePlantSpecies.get(this.plantSpeciesId).flagChildAdded(newSavedValue);
			if (changedPlantVarietyId && this.plantVarietyId != null) {
				MySQLCache.cachePlantVariety.get(this.plantVarietyId).flagChildAdded(newSavedValue);
			}
			if (changedTerminalAfflictionId && this.terminalAfflictionId != null) {
				MySQLCache.cacheAffliction.get(this.terminalAfflictionId).flagChildAdded(newSavedValue);
			}
			if (changedLocationId && this.locationId != null) {
				MySQLCache.cacheLocation.get(this.locationId).flagChildAdded(newSavedValue);
			}

		} else {
			// flag deletes to old parents
			// don't wait for someone to examine their child list in the cache and discover there's a problem
			if (changedHusbandryClassId) {
				// On an update each changed parent link is moved: the old parent drops the old
				// object and the new parent gains the saved one.
				if (this.oldInstance != null) {
					MySQLCache.cacheHusbandryClass.get(this.oldInstance.getHusbandryClass().getKey()).flagChildDeleted(this.oldInstance);
				}
				MySQLCache.cacheHusbandryClass.get(newSavedValue.getHusbandryClass().getKey()).flagChildAdded(newSavedValue);
			}

			if (changedPlantSpeciesId) {
				if (this.oldInstance != null) {
					MySQLCache.cachePlantSpecies.get(this.oldInstance.getPlantSpecies().getKey()).flagChildDeleted(this.oldInstance);
				}
				MySQLCache.cachePlantSpecies.get(newSavedValue.getPlantSpecies().getKey()).flagChildAdded(newSavedValue);
			}

			if (changedPlantVarietyId) {
				if (this.oldInstance != null) {
					// The optional links may be empty on either side, for example when a variety
					// is cleared or newly set.
					this.oldInstance.getPlantVariety().ifPresent(cva -> {
						MySQLCache.cachePlantVariety.get(cva.getKey()).flagChildDeleted(this.oldInstance);
					});
				}
				newSavedValue.getPlantVariety().ifPresent(cva -> {
					MySQLCache.cachePlantVariety.get(cva.getKey()).flagChildAdded(newSavedValue);
				});
			}

			if (changedTerminalAfflictionId) {
				if (this.oldInstance != null) {
					this.oldInstance.getAffliction().ifPresent(cva -> {
						MySQLCache.cacheAffliction.get(cva.getKey()).flagChildDeleted(this.oldInstance);
					});
				}
				newSavedValue.getAffliction().ifPresent(cva -> {
					MySQLCache.cacheAffliction.get(cva.getKey()).flagChildAdded(newSavedValue);
				});
			}

			if (changedLocationId) {
				if (this.oldInstance != null) {
					this.oldInstance.getLocation().ifPresent(cva -> {
						MySQLCache.cacheLocation.get(cva.getKey()).flagChildDeleted(this.oldInstance);
					});
				}
				newSavedValue.getLocation().ifPresent(cva -> {
					MySQLCache.cacheLocation.get(cva.getKey()).flagChildAdded(newSavedValue);
				});
			}
		}

		// keep the saved value as the old instance and clear all change flags
		this.oldInstance = newSavedValue;
		this.newInstance = false;
		// Resetting every flag lets the same builder be used for further edits. oldInstance holds
		// the saved value, so later lookups, updates and a delete use it.
		this.somethingChanged = false;
		this.changedComments = false;
		this.changedAncestor = false;
		
		this.changedHusbandryClassId = false;
		this.changedPlantSpeciesId = false;
		this.changedPlantVarietyId = false;
		this.changedTerminalAfflictionId = false;
		this.changedLocationId = false;
		this.changedDate = false;
		this.changedQuantity = false;

		LOGGER.traceExit(em);
		return newSavedValue;
	}

	@Override
	public boolean needSave() {
		LOGGER.debug("needSave: somethingChanged : {}, changedComments: {}, changedAncestor: {}", somethingChanged, changedComments, changedAncestor);
		// newInstance is not counted, so a fresh, untouched builder reports no save needed.
		return somethingChanged || changedComments || changedAncestor;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// save methods
	//
	@Override
	public boolean canSave() {
		LOGGER.traceEntry("canSave(): newInstance={}", newInstance);

		// Nothing pending counts as saveable for an existing entry, so callers can call save()
		// without special-casing. A new entry is always inserted, so it is always checked.
		if (!needSave() && !newInstance) {
			// no point
			return true;
		}
		
		// a Husbandry must be associated with a husbandryClass and a plant species
		if (this.husbandryClassId <= 0) {
			LOGGER.debug("husbandryClassId not set");
			return false;
		}

		if (this.plantSpeciesId <= 0) {
			LOGGER.debug("plantSpeciesId not set");
			return false;
		}
		
		// The date must be present and must not be the LocalDate MIN or MAX constant (compared by
		// reference).
		if (this.date == null || this.date == LocalDate.MAX || this.date == LocalDate.MIN) {
			LOGGER.debug("date not set");
			return false;
		}
		
		return true;
	}

	@Override
	public boolean canDelete() throws GNDBException {
		final EntryMessage em = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);

		// A never-saved entry has no row to delete.
		if (newInstance) {
			// shouldn't be here!
			return LOGGER.traceExit(em, false);
		}
		
		// a Husbandry may not be deleted if todo items or reminders, or storyline links exist that reference it
		boolean todoExists;
		boolean reminderExists;
		String query;
		boolean storylineExists;

		try (Connection conn = DBConnection.getConnection(); Statement st = conn.createStatement()) {
			
			// Each RDBMS needs its own form of a single-row EXISTS test. hsqldb needs a FROM
			// clause, hence the one-row values(99) table. SQL Server has no boolean select, so
			// CASE yields 1 or 0.
			switch(DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				query = "select exists (select 1 from todolist where husbandryId = " + this.id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from todolist where husbandryId = " + this.id + ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from todolist where husbandryId = " + this.id + ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("HusbandryBuilder: canDelete(): no known RDBMS"));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			
			ResultSet rs = st.executeQuery(query);
			// An EXISTS select always returns exactly one row, so next() is not tested.
			rs.next();
			// getBoolean maps the SQL Server 1/0 result to true/false.
			todoExists = rs.getBoolean("fred");
			LOGGER.debug("canDelete(): readValue: {}", todoExists);
			if (todoExists) {
				return LOGGER.traceExit(em, false);
			}
			
			switch(DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				query = "select exists (select 1 from reminder where husbandryId = " + this.id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from reminder where husbandryId = " + this.id + ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from reminder where husbandryId = " + this.id + ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("HusbandryBuilder: canDelete(): no known RDBMS"));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			
			rs = st.executeQuery(query);
			rs.next();
			reminderExists = todoExists || rs.getBoolean("fred");
			LOGGER.debug("canDelete(): readValue: {}", reminderExists);
			if (reminderExists) {
				return LOGGER.traceExit(em, false);
			}
	
			switch(DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				query = "select exists (select 1 from storylineindex where (ancestorId = " + this.id + " and ancestorType = 'HU') or (descendantId = " + this.id + " and descendantType = 'HU')) as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from storylineindex where (ancestorId = " + this.id + " and ancestorType = 'HU') or (descendantId = " + this.id + " and descendantType = 'HU')) as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from storylineindex where (ancestorId = " + this.id + " and ancestorType = 'HU') OR (descendantId = " + this.id + " and descendantType = 'HU')) THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw new GNDBException(new IllegalStateException("HusbandryBuilder: canDelete(): no known RDBMS"));
			}
			LOGGER.debug("canDelete(): query: {}",query);
			
			rs = st.executeQuery(query);
			rs.next();
			storylineExists = reminderExists || rs.getBoolean("fred");
			LOGGER.debug("canDelete(): readValue: {}", storylineExists);
			if (storylineExists) {
				return LOGGER.traceExit(em, false);
			}
			st.close();
		} catch (final SQLException e) {
			LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		} 
		
		// this bit might make more sense with double negatives.
		return LOGGER.traceExit(em, !storylineExists);
	}

	@Override
	public void delete() throws GNDBException {
		final EntryMessage em = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
		
		if (newInstance) {
			// shouldn't be here!
			return;
		}
		
		// The same reference checks guard the delete, so a blocked delete just returns without
		// error.
		if (!canDelete()) {
			return;
		}

		final String query = "delete from husbandry where husbandryId = " + this.id;
		LOGGER.debug("delete(): query: {}",query);
		int deleteRecordCount;

		try (Connection conn = DBConnection.getConnection(); Statement st = conn.createStatement()) {
			deleteRecordCount = st.executeUpdate(query);
			LOGGER.debug("delete(): result: {}", deleteRecordCount);

			// Comments are removed only when the husbandry row itself went, and on the same
			// connection. A count of 0 (row already gone) leaves the comments untouched.
			if (deleteRecordCount > 0) {
				// now also need to delete associated comments
				final String commentQuery = "delete from comment where ownerId = " + this.id + " and ownerType = 'HU'";
				int commentUpdateCount;
				commentUpdateCount = st.executeUpdate(commentQuery);
				LOGGER.debug("delete() comments: result: {}", commentUpdateCount);
			}
			st.close();
		} catch (final SQLException e) {
			LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}

		if (deleteRecordCount > 0) {
			// The cleanup below uses oldInstance for the parent keys, so it must run before the
			// field is cleared.
			oldInstance.flagDeleted();

			// don't wait for someone to look in the cache, find the record and discover it's no
			// longer in the db - remove "me" from the caches and the parents' child lists.
			// (reminders can't exist otherwise delete won't happen!)
			// (old todo items can't exist for same reason)
			MySQLCache.cacheHusbandry.remove(this.id);
			// The class and species are always present on a saved entry; the optional parents are
			// handled only when present.
			MySQLCache.cacheHusbandryClass.get(this.oldInstance.getHusbandryClass().getKey()).flagChildDeleted(this.oldInstance);

			MySQLCache.cachePlantSpecies.get(this.oldInstance.getPlantSpecies().getKey()).flagChildDeleted(this.oldInstance);

			this.oldInstance.getPlantVariety().ifPresent(cva -> {
				MySQLCache.cachePlantVariety.get(cva.getKey()).flagChildDeleted(this.oldInstance);
			});

			this.oldInstance.getAffliction().ifPresent(cva -> {
				MySQLCache.cacheAffliction.get(cva.getKey()).flagChildDeleted(this.oldInstance);
			});

			this.oldInstance.getLocation().ifPresent(cva -> {
				MySQLCache.cacheLocation.get(cva.getKey()).flagChildDeleted(this.oldInstance);
			});

		}
		
		// no longer in cache so de-reference
		this.oldInstance = null;
		LOGGER.traceExit(em);
		return;

	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// private methods
	//
	@SuppressWarnings("boxing")
	private void doUpdate() throws GNDBException {
		// we only update items that have changed
		final EntryMessage em = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);
	
		// An insert is never routed through doUpdate().
		if (newInstance) {
			// shouldn't be here!
			return;
		}
		
		if (!somethingChanged) {
			// no op
			return;
		}

		// Columns are appended in a fixed order. The parameters below are bound in exactly the
		// same order; reordering one list without the other binds values to the wrong columns.
		final StringBuilder query = new StringBuilder("update husbandry set ");

		if (changedHusbandryClassId) {
			query.append("husbandryClassId = ?, ");
		}

		if (changedPlantSpeciesId) {
			query.append("plantSpeciesId = ?, ");
		}

		if (changedPlantVarietyId) {
			query.append("plantVarietyId = ?, ");
		}

		if (changedTerminalAfflictionId) {
			query.append("terminalAfflictionId = ?, ");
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

		// Strips the trailing ", ". For example, "set date = ?, quantity = ?, " becomes "set date
		// = ?, quantity = ?". somethingChanged guarantees at least one column was added.
		query.delete(query.length() - 2, query.length());
		// The id is concatenated, not bound, so it needs no parameter index.
		query.append(" where husbandryId = ").append(this.id);

		LOGGER.debug("doUpdate(): query={} ", query.toString());		
		// go!
		try (Connection conn = DBConnection.getConnection(); PreparedStatement pst = conn.prepareStatement(query.toString())) {
			// psIdx advances only for changed columns. With just the date and quantity changed,
			// the date is parameter 1 and the quantity is parameter 2.
			int psIdx = 1;

			if (changedHusbandryClassId)  {
				LOGGER.debug("doUpdate(): param {}={}", psIdx, this.husbandryClassId);
				pst.setInt(psIdx++, this.husbandryClassId);
			}
			
			if (changedPlantSpeciesId)  {
				LOGGER.debug("doUpdate(): param {}={}", psIdx, this.plantSpeciesId);
				pst.setInt(psIdx++, this.plantSpeciesId);
			}

			if (changedPlantVarietyId)  {
				// allow for clearing Variety from Husbandry
				if (this.plantVarietyId == null) {
					LOGGER.debug("doUpdate(): param {} null", psIdx);
					pst.setNull(psIdx++, Types.INTEGER);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", psIdx, this.plantVarietyId);
					pst.setInt(psIdx++, this.plantVarietyId);
				}
			}

			if (changedTerminalAfflictionId)  {
				// allow for terminalAffliction to be unset
				if (this.terminalAfflictionId == null) {
					LOGGER.debug("doUpdate(): param {} null", psIdx);
					pst.setNull(psIdx++, Types.INTEGER);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", psIdx, this.terminalAfflictionId);
					pst.setInt(psIdx++, this.terminalAfflictionId);
				}
			}

			if (changedLocationId)  {
				// allow for location to be unset
				if (this.locationId == null) {
					LOGGER.debug("doUpdate(): param {} null", psIdx);
					pst.setNull(psIdx++, Types.INTEGER);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", psIdx, this.locationId);
					pst.setInt(psIdx++, this.locationId);
				}
			}

			if (changedDate)  {
				LOGGER.debug("doUpdate(): param {}={}", psIdx, java.sql.Date.valueOf(this.date));
				// The Calendar is the JVM default, so the date is written in local time.
				pst.setDate(psIdx++, java.sql.Date.valueOf(this.date), Calendar.getInstance());
			}

			if (changedQuantity)  {
				// allow for quantity to be unset
				if (this.quantity == null) {
					LOGGER.debug("doUpdate(): param {} null", psIdx);
					pst.setNull(psIdx++, Types.VARCHAR);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", psIdx, this.quantity);
					pst.setString(psIdx++, this.quantity);
				}
			}

			pst.executeUpdate();
		} catch (final SQLException e) {
			LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}",e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		LOGGER.traceExit(em);
	}
	
	private void doInsert() throws GNDBException {
		// we only attempt an insert of a complete new set of values
		final EntryMessage em = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
		if (!newInstance) {
			// shouldn't be here!
			return;
		}

		// canSave() enforces positive class and species ids and a usable date.
		if (!this.canSave()) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
		}
		
		// For a new entry, the ids must have been set through the builder, not just left at their
		// defaults.
		if (!this.changedHusbandryClassId) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("HusbandryBuilder: doInsert(): husbandryClassId unspecified"));
		}
		
		if (!this.changedPlantSpeciesId) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("HusbandryBuilder: doInsert(): plantSpeciesId unspecified"));
		}
		
		// The class, species and date columns are always inserted. Each optional column is added
		// only if it was set, so unset ones take the table defaults.
		final StringBuilder query = new StringBuilder("insert into husbandry (");
		query.append("husbandryClassId, ");
		query.append("plantSpeciesId, ");
		query.append("date, ");
		if (changedPlantVarietyId) {
			query.append("plantVarietyId, ");
		}
		if (changedTerminalAfflictionId) {
			query.append("terminalAfflictionId, ");
		}
		if (changedLocationId) {
			query.append("locationId, ");
		}
		if (changedQuantity) {
			query.append("quantity, ");
		}
		// Turns the trailing ", " into ") values (". The second replace below closes the list. The
		// two column lists must stay in step with the parameter binding order.
		query.replace(query.length()-2, query.length(), ") values (");
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		if (changedPlantVarietyId) {
			query.append("?, ");
		}
		if (changedTerminalAfflictionId) {
			query.append("?, ");
		}
		if (changedLocationId) {
			query.append("?, ");
		}
		if (changedQuantity) {
			query.append("?, ");
		}
		query.replace(query.length()-2, query.length(), ")");
		LOGGER.debug("doInsert(): query={}", query.toString());
		
		// RETURN_GENERATED_KEYS is needed to learn the id the database assigned.
		try (Connection conn = DBConnection.getConnection(); PreparedStatement pst = conn.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS)) {
			int psIdx = 1;
			
			LOGGER.debug("doInsert(): param {}={}", psIdx, this.husbandryClassId);
			pst.setInt(psIdx++, this.husbandryClassId);
				
			LOGGER.debug("doInsert(): param {}={}", psIdx, this.plantSpeciesId);
			pst.setInt(psIdx++, this.plantSpeciesId);

			LOGGER.debug("doInsert(): param {}={}", psIdx, java.sql.Date.valueOf(this.date));
			pst.setDate(psIdx++, java.sql.Date.valueOf(this.date), Calendar.getInstance());

			if (changedPlantVarietyId)  {
				// allow for clearing Variety from Husbandry
				if (this.plantVarietyId == null) {
					LOGGER.debug("doInsert(): param {} null", psIdx);
					pst.setNull(psIdx++, Types.INTEGER);
				} else {
					LOGGER.debug("doInsert(): param {}={}", psIdx, this.plantVarietyId);
					pst.setInt(psIdx++, this.plantVarietyId);
				}
			}

			if (changedTerminalAfflictionId)  {
				// allow for terminalAffliction to be unset
				if (this.terminalAfflictionId == null) {
					LOGGER.debug("doInsert(): param {} null", psIdx);
					pst.setNull(psIdx++, Types.INTEGER);
				} else {
					LOGGER.debug("doInsert(): param {}={}", psIdx, this.terminalAfflictionId);
					pst.setInt(psIdx++, this.terminalAfflictionId);
				}
			}

			if (changedLocationId)  {
				// allow for location to be unset
				if (this.locationId == null) {
					LOGGER.debug("doInsert(): param {} null", psIdx);
					pst.setNull(psIdx++, Types.INTEGER);
				} else {
					LOGGER.debug("doInsert(): param {}={}", psIdx, this.locationId);
					pst.setInt(psIdx++, this.locationId);
				}
			}

			if (changedQuantity)  {
				// allow for quantity to be unset
				if (this.quantity == null) {
					LOGGER.debug("doInsert(): param {} null", psIdx);					
					pst.setNull(psIdx++, Types.VARCHAR);
				} else {
					LOGGER.debug("doInsert(): param {}={}", psIdx, this.quantity);					
					pst.setString(psIdx++, this.quantity);
				}
			}

			pst.executeUpdate();

			// now how do we get the ID that was assigned?
			final ResultSet generatedKeys = pst.getGeneratedKeys();
			// A single-row insert yields one generated key, read from column 1.
			generatedKeys.next();
			final int newId = generatedKeys.getInt(1);
			LOGGER.debug("doInsert(): newId: {}", newId);

			// we can now update the id
			this.id = newId;
		} catch (final SQLException e) {
			LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
 		}
		LOGGER.traceExit(em);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// JsonDump / Restore methods
	//
	/*package*/ void restoreJsonDump(final List<JsonObject> dumpItems) throws GNDBException {
		LOGGER.traceEntry("restoreJsonDump(list JSON)");

		// An empty dump does nothing and opens no connection.
		if (dumpItems.isEmpty()) {
			return;
		}

		// A restore writes every column, including the original id and timestamps, so the dump's
		// keys and links survive.
		final StringBuilder query = new StringBuilder("insert into husbandry (");
		query.append("husbandryId, "); 
		query.append("husbandryClassId, "); 
		query.append("plantSpeciesId, "); 
		query.append("plantVarietyId, "); 
		query.append("terminalAfflictionId, "); 
		query.append("locationId, "); 
		query.append("date, "); 
		query.append("quantity, "); 
		query.append("lastUpdated, "); 
		query.append("created) "); 
		if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
			// hsqldb rejects explicit values for a system generated column
			// unless told to override them
			query.append(" overriding system value "); 
		}
		query.append(" values (");
		query.append("?, "); // husbandryId
		query.append("?, "); // husbandryClassId
		query.append("?, "); // plantSpeciesId
		query.append("?, "); // plantVarietyId
		query.append("?, "); // terminalAfflictionId
		query.append("?, "); // locationId
		query.append("?, "); // date
		query.append("?, "); // quantity
		query.append("?, "); // lastUpdated
		query.append("?) "); // created
		
		LOGGER.debug("restoreJsonDump(): query={}", query.toString());

		try (Connection conn = DBConnection.getConnection(); PreparedStatement pst = conn.prepareStatement(query.toString())) {
			// turn off autocommit and set up commit after batch of 100
			conn.setAutoCommit(false);
			int batchCount = 0;
			// SQL Server refuses explicit values in an identity column unless IDENTITY_INSERT is
			// on for that table.
			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				// allow the ids from the dump to be inserted
				conn.createStatement().execute("SET IDENTITY_INSERT husbandry ON");
			}

			for (final JsonObject dumpItem : dumpItems) {
				// A missing JsonMode or JsonNBClass is accepted; only an explicit wrong value is
				// rejected. Either rejection aborts the whole restore, and uncommitted rows are
				// not committed here.
				if (!"DUMP".equals(dumpItem.getString("JsonMode", "DUMP"))) {
					// not a dump item
					LOGGER.error("Husbandry DUMP object is not DUMP");
					throw new IllegalArgumentException("Husbandry DUMP object is not DUMP");						
				}
				if (!"Husbandry".equals(dumpItem.getString("JsonNBClass", "Husbandry"))) {
					// not a member of this class
					LOGGER.error("Husbandry DUMP object is not Husbandry");
					throw new IllegalArgumentException("Husbandry DUMP object is not Husbandry");						
				}

				// now turn the json into a Husbandry object (for access to standard methods)
				final Husbandry husbandry = new Husbandry(dumpItem);
				// A dump row must carry its original positive id, because the id is inserted
				// explicitly.
				if (husbandry.getId() <= 0) {
					LOGGER.error("Husbandry DUMP object does not have an id");
					throw new IllegalArgumentException("Husbandry DUMP object does not have an id");						
				}

				int psIdx = 1;
				LOGGER.debug("restoreJsonDump(): param {}={}", psIdx, husbandry.getId());
				pst.setInt(psIdx++, husbandry.getId());

				LOGGER.debug("restoreJsonDump(): param {}={}", psIdx, husbandry.getHusbandryClassId());
				pst.setInt(psIdx++, husbandry.getHusbandryClassId());

				LOGGER.debug("restoreJsonDump(): param {}={}", psIdx, husbandry.getPlantSpeciesId());
				pst.setInt(psIdx++, husbandry.getPlantSpeciesId());

				if (husbandry.getPlantVarietyId() == null) {
					LOGGER.debug("restoreJsonDump(): param {} null", psIdx);
					pst.setNull(psIdx++, Types.INTEGER);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", psIdx, husbandry.getPlantVarietyId());
					pst.setInt(psIdx++, husbandry.getPlantVarietyId());
				}

				if (husbandry.getTerminalAfflictionId() == null) {
					LOGGER.debug("restoreJsonDump(): param {} null", psIdx);
					pst.setNull(psIdx++, Types.INTEGER);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", psIdx, husbandry.getTerminalAfflictionId());
					pst.setInt(psIdx++, husbandry.getTerminalAfflictionId());
				}

				if (husbandry.getLocationId() == null) {
					LOGGER.debug("restoreJsonDump(): param {} null", psIdx);
					pst.setNull(psIdx++, Types.INTEGER);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", psIdx, husbandry.getLocationId());
					pst.setInt(psIdx++, husbandry.getLocationId());
				}

				LOGGER.debug("restoreJsonDump(): param {}={}", psIdx, husbandry.getDate());
				pst.setDate(psIdx++, java.sql.Date.valueOf(husbandry.getDate()), Calendar.getInstance());

				// An empty quantity is restored as NULL.
				if (husbandry.getQuantity().isEmpty()) {
					LOGGER.debug("restoreJsonDump(): param {} null", psIdx);
					pst.setNull(psIdx++, Types.VARCHAR);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", psIdx, husbandry.getQuantity().get());
					pst.setString(psIdx++, husbandry.getQuantity().get());
				}

				LOGGER.debug("restoreJsonDump(): param {}={}", psIdx, husbandry.getLastUpdated());
				pst.setTimestamp(psIdx++, java.sql.Timestamp.valueOf(husbandry.getLastUpdated()));

				LOGGER.debug("restoreJsonDump(): param {}={}", psIdx, husbandry.getCreated());
				pst.setTimestamp(psIdx++, java.sql.Timestamp.valueOf(husbandry.getCreated()));

				pst.executeUpdate();

				// Comments for an item must be inserted after the item has been inserted. If an item has comments, then call the
				// comment JsonInsert method, which will the insert the Comments and support objects fortunately we already have a list of Comments
				// as JsonObjects, so they can be used as-is

				if (!husbandry.getComments().isEmpty()) {
					// SQL Server allows IDENTITY_INSERT on only one table per session. It is
					// switched off here so the comment insert can use its own table, then switched
					// back on for the next husbandry row.
					if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
						// as we will have created an entry in this table with a system generated ID, we have to turn the identity setting off in order not to 
						// restore the id from the backup json. But only attempt this if comments exist (which will have created a new entry)
						conn.createStatement().execute("SET IDENTITY_INSERT husbandry OFF");
					}
					// The comments reuse the open connection, so they are committed in the same
					// batch as their owner.
					final CommentBuilder cb = new CommentBuilder(NotebookEntryType.HUSBANDRY, husbandry.getId());
					cb.doJsonInsert(husbandry.getComments(), conn);
					if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
						// and as same class instance gets reused, we have to put the identity insert setting back again
						conn.createStatement().execute("SET IDENTITY_INSERT husbandry ON");
					}
				}
				batchCount++;
				if (batchCount > 100) {
					conn.commit();
					batchCount = 0;
				}
			}

			// and make sure any stragglers get processed
			conn.commit();
			// Resets IDENTITY_INSERT so it is not left on for the session's later use.
			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				// as same class instance gets reused, have to reset identity instruction to the default
				conn.createStatement().execute("SET IDENTITY_INSERT husbandry OFF");
			}
		} catch (final SQLException e) {
			LOGGER.error("restoreJsonDump(): SQLException: errorCode: {}, SQLstate: {}, message: {}",e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
	}	// restoreJsonDump
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// General Notebook Entry methods
	//
	@Override
	public boolean hasAncestor() throws GNDBException {
		// A new entry has no row yet, so no storyline link can exist.
		if (newInstance) {
			// new instances cannot have ancestors
			return false;
		}

		// otherwise use lister to find ancestors
		final StoryLineIndexLister lister = new StoryLineIndexLister();
		return lister.hasAncestor(this.oldInstance);
	}
	
	@Override
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
		// return a StoryLineTree of ancestors

		if (newInstance) {
			// new instances cannot have ancestors
			return StoryLineTree.emptyTree();
		}

		// otherwise use lister to find ancestors
		final StoryLineIndexLister lister = new StoryLineIndexLister();
		return lister.getAncestors(this.oldInstance);
	}
	
	@Override
	public IHusbandryBuilder ancestor(final IPurchaseItem val) throws GNDBException {
		// Ancestor can be PurchaseItem, AfflictionEvent, Groundwork or Husbandry
		// But only if it does not already have an ancestor!

		// store the object then do the save
		if (!hasAncestor() && !hasDescendant()) {
			// don't try to save to MySQL now - need this entry to exist first
			this.newAncestor = val;
			this.changedAncestor = true;
		}
		return this;			
	}
	
	@Override
	public IHusbandryBuilder ancestor(final IGroundwork val) throws GNDBException {
		// Ancestor can be PurchaseItem, AfflictionEvent, Groundwork or Husbandry
		// But only if it does not already have an ancestor!

		// store the object then do the save
		if (!hasAncestor() && !hasDescendant()) {
			// don't try to save to MySQL now - need this entry to exist first
			this.newAncestor = val;
			this.changedAncestor = true;
		}
		return this;			
	}
	
	@Override
	public IHusbandryBuilder ancestor(final IAfflictionEvent val) throws GNDBException {
		// Ancestor can be PurchaseItem, AfflictionEvent, Groundwork or Husbandry
		// But only if it does not already have an ancestor!

		// store the object then do the save
		if (!hasAncestor() && !hasDescendant()) {
			// don't try to save to MySQL now - need this entry to exist first
			this.newAncestor = val;
			this.changedAncestor = true;
		}
		return this;			
	}
	
	@Override
	public IHusbandryBuilder ancestor(final IHusbandry val) throws GNDBException {
		// Ancestor can be PurchaseItem, AfflictionEvent, Groundwork or Husbandry
		// But only if it does not already have an ancestor!

		// store the object then do the save
		if (!hasAncestor() && !hasDescendant()) {
			// don't try to save to MySQL now - need this entry to exist first
			this.newAncestor = val;
			this.changedAncestor = true;
		}
		return this;			
	}
	
	private boolean setAncestor(INotebookEntry ancestor) throws GNDBException {
		// The link state is re-checked at save time because storyline links may have changed since
		// ancestor() was called.
		if (!hasAncestor() && !hasDescendant()) {
			// don't replace an existing ancestor
			// Set ancestor on type and id
			final StoryLineIndexBuilder storyLineIndexBuilder = new StoryLineIndexBuilder();
			// The link is stored from the ancestor's side, with this entry as the HUSBANDRY
			// descendant.
			return storyLineIndexBuilder.addDescendant(ancestor.getType(), ancestor.getKey(), NotebookEntryType.HUSBANDRY, this.id);
		}
		
		return false;
	}
	
	@Override
	public void dropLeaf() throws GNDBException {
		LOGGER.traceEntry("dropLeaf(): newInstance={}", newInstance);
		if (newInstance) {
			// don't need to save anything that hasn't already been saved
			return;
		}

		// Only a leaf, meaning an entry with an ancestor but no descendants, can be dropped from
		// its storyline.
		if (hasDescendant()) {
			// if we have descendants, then we shouldn't be calling this 
			return;
		}

		if (!hasAncestor()) {
			return;
		}

		final StoryLineIndexBuilder builder = new StoryLineIndexBuilder();
		builder.dropLeaf(NotebookEntryType.HUSBANDRY, this.id);
	}

	@Override
	public boolean hasDescendant() throws GNDBException {
		if (newInstance) {
			// cannot have descendants
			return false;
		}

		// otherwise use lister to find descendants
		final StoryLineIndexLister lister = new StoryLineIndexLister();
		return lister.hasDescendant(this.oldInstance);
	}
	
	@Override
	public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException {
		// return a StoryLineTree of descendants

		if (newInstance) {
			// cannot have descendants
			return StoryLineTree.emptyTree();
		}

		// otherwise use lister to find descendants
		final StoryLineIndexLister lister = new StoryLineIndexLister();
		return lister.getDescendants(this.oldInstance);
	}
	
	// add descendant
	@Override
	public boolean addDescendant(final IGroundwork groundwork) throws GNDBException {
		LOGGER.debug("addDescendant(): descendant: {}", groundwork);

		// we must exist in db to have a descendant (and we do need a valid key!)
		// And don't allow the addition if either item already has either ancestors or descendants because that could lead
		// to a cycle (even if, on paper, it's OK - so keep things simple and tidy!
		if (newInstance) {
			// can't have ANY descendants
			return false;
		}
		
		// The id must be positive, because the storyline row stores this id as the ancestor.
		if (this.id <= 0) {
			// better have a key
			return false;
		}
		
		GroundworkBuilder descendantBuilder = new GroundworkBuilder(groundwork);
		
		// Linking is refused if the descendant already takes part in any storyline, so chains stay
		// simple and cycles cannot form.
		if (descendantBuilder.hasAncestor() || descendantBuilder.hasDescendant()) {
			return false;
		}

		// don't use cache - every item has a key - we just want to add something to the table
		@SuppressWarnings("unused")
		boolean passed = false;
		final StoryLineIndexBuilder ancestorBuilder = new StoryLineIndexBuilder();
		// The return value reports whether the storyline index accepted the link.
		return ancestorBuilder.addDescendant(NotebookEntryType.HUSBANDRY, this.id, groundwork.getType(), groundwork.getKey());
	}
	
	@Override
	public boolean addDescendant(final IAfflictionEvent event) throws GNDBException {
		LOGGER.debug("addDescendant(): descendant: {}", event);

		// we must exist in db to have a descendant (and we do need a valid key!)
		// And don't allow the addition if either item already has either ancestors or descendants because that could lead
		// to a cycle (even if, on paper, it's OK - so keep things simple and tidy!
		if (newInstance) {
			// can't have ANY descendants
			return false;
		}
		
		if (this.id <= 0) {
			// better have a key
			return false;
		}
		
		AfflictionEventBuilder descendantBuilder = new AfflictionEventBuilder(event);
		
		if (descendantBuilder.hasAncestor() || descendantBuilder.hasDescendant()) {
			return false;
		}

		// don't use cache - every item has a key - we just want to add something to the table
		@SuppressWarnings("unused")
		boolean passed = false;
		final StoryLineIndexBuilder ancestorBuilder = new StoryLineIndexBuilder();
		return ancestorBuilder.addDescendant(NotebookEntryType.HUSBANDRY, this.id, event.getType(), event.getKey());
	}
	
	@Override
	public boolean addDescendant(final IHusbandry val) throws GNDBException {
		LOGGER.debug("addDescendant(): descendant: {}", val);

		// we must exist in db to have a descendant (and we do need a valid key!)
		// And don't allow the addition if either item already has either ancestors or descendants because that could lead
		// to a cycle (even if, on paper, it's OK - so keep things simple and tidy!
		if (newInstance) {
			// can't have ANY descendants
			return false;
		}

		if (this.id <= 0) {
			// better have a key
			return false;
		}
		
		HusbandryBuilder descendantBuilder = new HusbandryBuilder(val);
		
		if (descendantBuilder.hasAncestor() || descendantBuilder.hasDescendant()) {
			return false;
		}

		// don't use cache - every item has a key - we just want to add something to the table
		@SuppressWarnings("unused")
		boolean passed = false;
		final StoryLineIndexBuilder ancestorBuilder = new StoryLineIndexBuilder();
		return ancestorBuilder.addDescendant(NotebookEntryType.HUSBANDRY, this.id, val.getType(), val.getKey());
	}
	
	@Override
	public boolean addDescendant(final ISaleItem item) throws GNDBException {
		LOGGER.debug("addDescendant(): descendant: {}", item);

		// we must exist in db to have a descendant (and we do need a valid key!)
		// And don't allow the addition if either item already has either ancestors or descendants because that could lead
		// to a cycle (even if, on paper, it's OK - so keep things simple and tidy!
		if (newInstance) {
			// can't have ANY descendants
			return false;
		}
		
		if (this.id <= 0) {
			// better have a key
			return false;
		}
		
		SaleItemBuilder descendantBuilder = new SaleItemBuilder(item);
		
		if (descendantBuilder.hasAncestor() || descendantBuilder.hasDescendant()) {
			return false;
		}

		// don't use cache - every item has a key - we just want to add something to the table
		@SuppressWarnings("unused")
		boolean passed = false;
		final StoryLineIndexBuilder ancestorBuilder = new StoryLineIndexBuilder();
		return ancestorBuilder.addDescendant(NotebookEntryType.HUSBANDRY, this.id, item.getType(), item.getKey());
	}
}
