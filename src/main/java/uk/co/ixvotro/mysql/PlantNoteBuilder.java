/*
 * Builds, checks and stores one plant-note row through JDBC, and keeps the shared MySQLCache and
 * the in-memory parent objects in step with it. The constructor either starts a new record or
 * copies the values of an existing note. Each setter records a changed value with its own flag and
 * sets somethingChanged. Comment edits go to a DBCommentHandler. save() inserts the row, or
 * updates only the flagged columns, then saves comments once the id is known. It reloads the note
 * into the cache through PlantNoteLister and tells the old instance and the species or variety
 * parents about the change. delete() removes the row and its comments. doJsonInsert() writes a
 * complete record, id and timestamps included.
 */
package uk.co.ixvotro.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantNote;
import uk.co.ixvotro.spi.IPlantNoteBuilder;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * One builder can be saved more than once: after save() its flags are cleared and oldInstance
 * points to the freshly fetched note, so later edits are compared against the stored state.
 */
final class PlantNoteBuilder implements IPlantNoteBuilder {

	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Null for a new record and after delete(); after a save it holds the note that was just
	 * reloaded from the cache.
	 */
	private IPlantNote oldInstance = null;
	private boolean newInstance;
	/**
	 * Checked by save() and needSave() and cleared after a save; the ancestor methods in this
	 * class leave it alone.
	 */
	private boolean changedAncestor = false;
	
	/**
	 * Set to -1 for a new record until doInsert() stores the generated key here; save() uses it
	 * for comments, the cache lookup and the reload.
	 */
	private int id;
	/**
	 * Each value below is paired with a changed flag, and those flags alone decide which columns
	 * doInsert() and doUpdate() write.
	 */
	private int plantSpeciesId;
	private boolean changedPlantSpeciesId = false;
	/**
	 * Nullable: null means the note is attached to its species only, and it is written as SQL
	 * NULL.
	 */
	private Integer plantVarietyId;
	private boolean changedPlantVarietyId = false;
	private String title;
	private boolean changedTitle = false;
	private String note;
	private boolean changedNote = false;
	private LocalDateTime lastUpdated;
	private LocalDateTime created;
	
	/**
	 * Set by the field setters only; comment edits are tracked apart in changedComments, so a
	 * comment-only save skips the row update.
	 */
	private boolean somethingChanged = false;
	private boolean changedComments = false;
	private DBCommentHandler commentHandler;
	
	PlantNoteBuilder() {
		this(null);
	}
	
	PlantNoteBuilder(IPlantNote oldVal) {
		LOGGER.traceEntry("constructor(): oldVal={}", oldVal);
		
		// A missing old value, a missing key or a key that is not an Integer all start a new
		// record rather than an update.
		if (null==oldVal || null==oldVal.getKey() || !(oldVal.getKey() instanceof Integer)) {
			newInstance = true;
			this.oldInstance = null;
			this.id = -1;
			// No parent id is given here because a new note has none yet; save() supplies it
			// through setParentId() after the insert.
			this.commentHandler = new DBCommentHandler(NotebookEntryType.PLANTNOTE);
			return;
		}
		// we are dealing with an update/delete
		newInstance = false;
		this.oldInstance = oldVal;
		
		// The concrete PlantNote exposes the raw foreign-key ids, so they are copied directly;
		// other implementations are read through their related objects.
		if (oldVal instanceof PlantNote) {
			PlantNote plantNote = (PlantNote) oldVal;
			this.id = plantNote.getId();
			this.plantSpeciesId = plantNote.getPlantSpeciesId();
			this.plantVarietyId = plantNote.getPlantVarietyId();
			this.title = plantNote.getTitle();
			this.note = plantNote.getNote().orElse(null);
			this.lastUpdated = plantNote.getLastUpdated();
			this.created = plantNote.getCreated();
		}
		else {
			// load up existing values
			Integer thisObj = oldVal.getKey();
			if (null==thisObj) { return; }
			this.id = thisObj.intValue();

			IPlantSpecies plantSpecies = oldInstance.getPlantSpecies();
			if (null==plantSpecies) {
				// A missing species becomes 0, which canSave() rejects because it requires a
				// positive id.
				this.plantSpeciesId = 0;
			}
			else {
				this.plantSpeciesId = plantSpecies.getKey();
			}

			IPlantVariety plantVariety = oldInstance.getPlantVariety().orElse(null);
			if (null==plantVariety) {
				this.plantVarietyId = null;
			}
			else {
				this.plantVarietyId = plantVariety.getKey();
			}

			title = oldInstance.getTitle();
			note = oldInstance.getNote().orElse(null);
			lastUpdated = oldInstance.getLastUpdated();
			created = oldInstance.getCreated();
		}
		// For an existing note the handler is bound to the note's id from the start.
		commentHandler = new DBCommentHandler(NotebookEntryType.PLANTNOTE, this.id);
		LOGGER.traceExit();
	}

	/**
	 * Unlike plantSpecies(), this package-level setter leaves plantVarietyId as it is, even when
	 * the new species does not match the current variety.
	 */
	IPlantNoteBuilder plantSpeciesId(int val) {
		LOGGER.traceEntry("plantSpeciesId(): oldVal={}, newVal={}", this.plantSpeciesId, val);

		// Setting the same value is a no-op, so the flags stay false and the column is not
		// rewritten.
		if (plantSpeciesId==val) { return this; }

		plantSpeciesId = val;
		changedPlantSpeciesId = true;
		somethingChanged = true;

		LOGGER.traceExit();
		return this;
	}
	
	@Override
	public IPlantNoteBuilder plantSpecies(IPlantSpecies val) {
		LOGGER.traceEntry("plantSpecies(): oldVal={}, newVal={}", this.plantSpeciesId, val);

		if (null==val) { return this; }
		if (plantSpeciesId==val.getKey()) { return this; }
		
		plantSpeciesId = val.getKey();
		changedPlantSpeciesId = true;
		plantVarietyId = null;
		changedPlantVarietyId = true;
		somethingChanged = true;

		LOGGER.traceExit();
		return this;
	}

	/**
	 * Sets the variety id without checking or changing the species.
	 */
	IPlantNoteBuilder plantVarietyId(int val) {
		LOGGER.traceEntry("plantVarietyId(): oldVal={}, newVal={}", this.plantVarietyId, val);

		if (null!=plantVarietyId && plantVarietyId.intValue()==val) { return this; }

		plantVarietyId = val;
		changedPlantVarietyId = true;
		somethingChanged = true;

		LOGGER.traceExit();
		return this;
	}
	
	@Override
	public IPlantNoteBuilder plantVariety(IPlantVariety val) {
		LOGGER.traceEntry("plantVariety(): oldVal={}, newVal={}", this.plantVarietyId, val);

		// Both null, or both equal keys, means nothing changed, so no flag is set.
		if (null==val && null==plantVarietyId) { return this; }
		if (null!=val && null!=plantVarietyId && plantVarietyId.equals(val.getKey())) { return this; }
		
		if (null==val) {
			plantVarietyId = null;
		}
		else {
			plantVarietyId = val.getKey();
			// Choosing a variety also moves the note to that variety's species. For example, with
			// species 3 and variety 12 of species 5, plantSpeciesId becomes 5 and both changed
			// flags are set.
			Integer thisSpeciesId = val.getPlantSpecies().getKey();
			if (!thisSpeciesId.equals(this.plantSpeciesId)) {
				plantSpeciesId = thisSpeciesId.intValue();
				changedPlantSpeciesId = true;
			}
		}

		changedPlantVarietyId = true;
		somethingChanged = true;

		LOGGER.traceExit();
		return this;
	}
	
	@Override
	public IPlantNoteBuilder title(String val) {
		LOGGER.traceEntry("title(): oldVal={}, newVal={}", this.title, val);

		// A null title is ignored, so the title cannot be cleared through this setter.
		if (null==val) { return this; }
		if (val.equals(this.title)) { return this; }

		title = val;
		changedTitle = true;
		somethingChanged = true;

		LOGGER.traceExit();
		return this;
	}

	@Override
	public IPlantNoteBuilder note(String val) {
		LOGGER.traceEntry("note(): oldVal={}, newVal={}", this.note, val);

		// Unlike the title, the note may be set to null; a change to null is stored as SQL NULL.
		if (null==val && null==note) { return this; }
		if (null!=val && null!=note && val.equals(note)) { return this; }

		note = val;
		changedNote = true;
		somethingChanged = true;

		LOGGER.traceExit();
		return this;
	}
	
	@Override
	public IPlantNoteBuilder addComment(String... val) {
		LOGGER.traceEntry("addComment[array]()");
		// The flag is copied from the handler after each call, so it reflects whether the handler
		// really has pending changes rather than simply being set to true.
		commentHandler.addComment(val);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}
	
	@Override
	public IPlantNoteBuilder addComment(List<String> val) {
		LOGGER.traceEntry("addComment<list>()");
		commentHandler.addComment(val);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	IPlantNoteBuilder deleteComment(int... val) {
		EntryMessage em = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(val);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}
	
	@Override
	public IPlantNoteBuilder deleteComment(IComment... val) {
		EntryMessage em = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(val);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}

	@Override
	public IPlantNoteBuilder deleteComment(List<IComment> val) {
		EntryMessage em = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(val);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}
	
	@Override
	public IPlantNoteBuilder changeComment(IComment c, String t) {
		EntryMessage em = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(c, t);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}
	
	@Override
	public IPlantNoteBuilder changeComment(IComment c, LocalDate v) {
		EntryMessage em = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(c, v);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}
	
	@Override
	public IPlantNoteBuilder changeComment(IComment c, LocalDate d, String t) {
		EntryMessage em = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(c, d, t);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(em);
		return this;
	}
	
	@Override
	public IPlantNote save() throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}"
								, somethingChanged, newInstance, changedComments, changedAncestor);
		
		/*
		 * check if anything has changed.
		 */
		if (!somethingChanged 
				&& !newInstance 
				&& !changedComments 
				&& !changedAncestor) {
			// With no pending change of any kind this returns the cached note and does no database
			// work.
			LOGGER.traceExit("nothing changed");
			return MySQLCache.cachePlantNote.get(this.id);
		}
		
		/*
		 * Insert/update plant note
		 */
		if (newInstance) {
			// doInsert() assigns the generated key to id, which every later step relies on.
			doInsert();
		}
		else if (somethingChanged) {
			// Runs only when a column changed; a save that only edits comments skips the row
			// update.
			doUpdate();
		}
		
		/*
		 * Comments
		 */
		if (changedComments) {
			// The parent id must be set here because for a new note it exists only after
			// doInsert().
			commentHandler.setParentId(this.id);
			commentHandler.save();
		}
		
		/*
		 * Cache management: drop the stale entry
		 */
		if (!newInstance && (somethingChanged||changedComments)) {
			// The stale entry is dropped so that the fetch below reloads it from the database; a
			// new note has no cache entry yet.
			MySQLCache.cachePlantNote.remove(this.id);
		}

		/*
		 * Populate and return a new instance
		 */
		PlantNoteLister lister = new PlantNoteLister();
		// The fetch is relied on to place the row in MySQLCache.cachePlantNote, which the next
		// line reads back.
		lister.id(this.id).fetch();
		IPlantNote newNote = MySQLCache.cachePlantNote.get(this.id);
		if (null!=oldInstance) {
			// Lets anything still holding the previous object learn which object replaces it.
			oldInstance.flagReplaced(newNote);
		}

		/*
		 * We also need to tell the parents that one of their children has been inserted/deleted/replaced
		 */
		if (newInstance) {
			// new record parents are the plant species / plant variety
			if (null==plantVarietyId) {
				IPlantSpecies parent = MySQLCache.cachePlantSpecies.get(plantSpeciesId);
				parent.flagChildAdded(newNote);
			}
			if (changedPlantVarietyId && null!=plantVarietyId) {
				IPlantVariety parent = MySQLCache.cachePlantVariety.get(plantVarietyId);
				parent.flagChildAdded(newNote);
			}
		}
		else {
			// updated record so needs flushing from old ancestors and adding to new
			if (changedPlantSpeciesId) {
				if (null!=oldInstance) {
					IPlantSpecies parent = MySQLCache.cachePlantSpecies.get(oldInstance.getPlantSpecies().getKey());
					parent.flagChildDeleted(oldInstance);
				}
				IPlantSpecies parent = MySQLCache.cachePlantSpecies.get(newNote.getPlantSpecies().getKey());
				parent.flagChildAdded(newNote);
			}
			if (changedPlantVarietyId) {
				if (null!=oldInstance) {
					// Either side may lack a variety, for example when a variety is cleared only
					// the old parent is told.
					oldInstance.getPlantVariety().ifPresent(pvar -> {
						IPlantVariety parent = MySQLCache.cachePlantVariety.get(pvar.getKey());
						parent.flagChildDeleted(oldInstance);
					});
				}
				newNote.getPlantVariety().ifPresent(pvar -> {
					IPlantVariety parent = MySQLCache.cachePlantVariety.get(pvar.getKey());
					parent.flagChildAdded(newNote);
				});
			}
		}

		/*
		 * reset the builder state after saving
		 */
		oldInstance = newNote;
		newInstance = false;
		somethingChanged = false;
		changedComments = false;
		changedAncestor = false;
		changedPlantSpeciesId = false;
		changedPlantVarietyId = false;
		changedTitle = false;
		changedNote = false;
		
		LOGGER.traceExit(em);
		return newNote;
	}
	
	@Override
	public boolean needSave() {
		return somethingChanged || changedComments || changedAncestor;
	}
	
	@Override
	public boolean canSave() {
		LOGGER.traceEntry("canSave(): newInstance={}", newInstance);

		/*
		 * check all fields valid - return false if any mandatory fields missing
		 */
		if (!needSave() && !newInstance) { return true; }
		
		// Species id 0 or below, including the 0 set when an old note had no species, fails
		// validation.
		if (plantSpeciesId<=0) {
			LOGGER.debug("plantSpeciesId not set");
			return false;
		}
		if (null==title || title.isEmpty()) {
			LOGGER.debug("title not set");
			return false;
		}

		return true;
	}

	
	@Override
	public boolean canDelete() throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);

		boolean rtn = !newInstance;
		
		return LOGGER.traceExit(em, rtn);
	}

	@Override
	public void delete() throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("delete(): newInstance={}", newInstance);

		if (newInstance) { return; }
		if (!canDelete()) { return; }

		int rtn = 0;
		// id is an int field, so it is joined into the statement text rather than bound as a
		// parameter.
		String query = "delete from plantnote "
						+ "where plantNoteId = " + id;
		LOGGER.debug("delete(): query: {}", query);

		try(Connection con = DBConnection.getConnection();
				Statement st = con.createStatement();
				) {
			rtn = st.executeUpdate(query);
			LOGGER.debug("delete(): result: {}", rtn);

			// Comments are removed only when the note row was actually deleted, and they run on
			// the same connection.
			if (rtn > 0) {
				query = "delete from comment "
						+ "where ownerId = " + id + " "
						+ "and ownerType = 'PN'";
				int crtn = st.executeUpdate(query);
				LOGGER.debug("delete() comments: result: {}", crtn);
			}

			st.close();
		}
		catch (SQLException e) {
			LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		
		if (rtn > 0) {
			// When the row was deleted, the old object, the cache and each parent species and
			// variety are told, so in-memory lists drop the note.
			oldInstance.flagDeleted();
			MySQLCache.cachePlantNote.remove(this.id);
			IPlantSpecies parent = MySQLCache.cachePlantSpecies.get(oldInstance.getPlantSpecies().getKey());
			parent.flagChildDeleted(oldInstance);
			oldInstance.getPlantVariety().ifPresent(pvar -> {
				IPlantVariety parentVar = MySQLCache.cachePlantVariety.get(pvar.getKey());
				parentVar.flagChildDeleted(oldInstance);
			});
		}
		
		oldInstance = null;

		LOGGER.traceExit(em);
	}

	/**
	 * Builds a SET list from the changed flags only. For example, changing the title and note of
	 * note 7 gives "update plantnote set title = ?, note = ? where plantNoteId = 7".
	 */
	private void doUpdate() throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);

		if (newInstance) { return; }
		if (!somethingChanged) { return; }

		StringBuilder query = new StringBuilder("update plantnote set ");
		if (changedPlantSpeciesId) {
			query.append("plantSpeciesId = ?, ");
		}
		if (changedPlantVarietyId) {
			query.append("plantVarietyId = ?, ");
		}
		if (changedTitle) {
			query.append("title = ?, ");
		}
		if (changedNote) {
			query.append("note = ?, ");
		}
		// Cuts off the trailing ", " left by the last column that was added; somethingChanged
		// guarantees at least one column.
		query.delete(query.length()-2, query.length());
		query.append(" where plantNoteId = ").append(id);
		LOGGER.debug("doUpdate(): query={} ", query.toString());

		try(Connection con = DBConnection.getConnection();
				PreparedStatement st = con.prepareStatement(query.toString());
				) {
			// Parameters must be bound in the same order in which the columns were appended above.
			int i = 1;
			/*
			 * bind values and execute update
			 */
			if (changedPlantSpeciesId) {
				LOGGER.debug("doUpdate(): param {}={}", i, plantSpeciesId);
				st.setInt(i++, plantSpeciesId);
			}
			if (changedPlantVarietyId) {
				if (null==plantVarietyId) {
					LOGGER.debug("doUpdate(): param {} null", i);
					st.setNull(i++, java.sql.Types.INTEGER);
				}
				else {
					LOGGER.debug("doUpdate(): param {}={}", i, plantVarietyId);
					st.setInt(i++, plantVarietyId);
				}
			}
			if (changedTitle) {
				LOGGER.debug("doUpdate(): param {}={}", i, title);
				st.setString(i++, title);
			}
			if (changedNote) {
				if (null==note) {
					LOGGER.debug("doUpdate(): param {} null", i);
					st.setNull(i++, java.sql.Types.VARCHAR);
				}
				else {
					LOGGER.debug("doUpdate(): param {}={}", i, note);
					st.setString(i++, note);
				}
			}
			st.executeUpdate();
		}
		catch (SQLException e) {
			LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		LOGGER.traceExit(em);
	}
	
	/**
	 * Needs a species and a title. For example, setting species, title and note gives "insert into
	 * plantnote (plantSpeciesId, title, note) values (?, ?, ?)", and the variety is included only
	 * if its setter was used.
	 */
	private void doInsert() throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);

		if (!newInstance) { return; }

		if (!canSave()) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
		}
		
		// canSave() checks the values, while these checks ensure they were set through a setter on
		// this builder and not left at their defaults.
		if (!changedPlantSpeciesId) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("PlantNoteBuilder: doInsert(): plantSpeciesId unspecified"));
		}
		if (!changedTitle) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("PlantNoteBuilder: doInsert(): title unspecified"));
		}

		StringBuilder query = new StringBuilder("insert into plantnote (");
		query.append("plantSpeciesId, ");
		query.append("title, ");
		if (changedPlantVarietyId) {
			query.append("plantVarietyId, ");
		}
		if (changedNote) {
			query.append("note, ");
		}
		// Swaps the trailing ", " of the column list for the start of the values list.
		query.replace(query.length()-2, query.length(), ") values (");
		query.append("?, ");
		query.append("?, ");
		if (changedPlantVarietyId) {
			query.append("?, ");
		}
		if (changedNote) {
			query.append("?, ");
		}
		query.replace(query.length()-2, query.length(), ")");
		LOGGER.debug("doInsert(): query={}", query.toString());

		try(Connection con = DBConnection.getConnection();
				PreparedStatement st = con.prepareStatement(
						query.toString()
						, Statement.RETURN_GENERATED_KEYS);
				) {
			int i = 1;
			/*
			 * bind values and execute update
			 */
			LOGGER.debug("doInsert(): param {}={}", i, plantSpeciesId);
			st.setInt(i++, plantSpeciesId);
			LOGGER.debug("doInsert(): param {}={}", i, title);
			st.setString(i++, title);
			if (changedPlantVarietyId) {
				if (null==plantVarietyId) {
					LOGGER.debug("doInsert(): param {} null", i);
					st.setNull(i++, java.sql.Types.INTEGER);
				}
				else {
					LOGGER.debug("doInsert(): param {}={}", i, plantVarietyId);
					st.setInt(i++, plantVarietyId);
				}
			}
			if (changedNote) {
				if (null==note) {
					LOGGER.debug("doInsert(): param {} null", i);
					st.setNull(i++, java.sql.Types.VARCHAR);
				}
				else {
					LOGGER.debug("doInsert(): param {}={}", i, note);
					st.setString(i++, note);
				}
			}
			st.executeUpdate();
			
			// The generated key becomes the builder's id and is read back right after the insert.
			ResultSet rs = st.getGeneratedKeys();
			rs.next();
			int newId = rs.getInt(1);
			LOGGER.debug("doInsert(): newId: {}", newId);
			id = newId;
		}
		catch (SQLException e) {
			LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		LOGGER.traceExit(em);
	}
	
	/**
	 * Writes every column, including the lastUpdated and created timestamps from jsonVal. A
	 * positive id is put into the statement as a literal; otherwise the database generates the id.
	 * The builder's fields and the cache are not changed.
	 */
	void doJsonInsert(PlantNote jsonVal) throws GNDBException {
		EntryMessage em = LOGGER.traceEntry("doJsonInsert(): newVal={}", jsonVal);

		int currId = jsonVal.getId();
		StringBuilder query = new StringBuilder("insert into plantnote (");
		if (jsonVal.getId() > 0) {
			query.append("plantNoteId, ");
		}
		query.append("plantSpeciesId, ");
		query.append("plantVarietyId, ");
		query.append("title, ");
		query.append("note, ");
		query.append("lastUpdated, ");
		query.append("created, ");
		query.replace(query.length()-2, query.length(), ")");
		// HSQLDB needs "overriding system value" before it accepts an explicit value for the
		// identity column.
		if (jsonVal.getId() > 0 && DBConnection.RDBMS_ENUM.hsqldb==DBConnection.DB_IN_USE) {
			// we need "overriding system value" for some DB's
			query.append(" overriding system value ");
		}
		query.append(" values (");
		if (jsonVal.getId() > 0) {
			query.append(jsonVal.getId()).append(", ");
		}
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		query.replace(query.length()-2, query.length(), ")");
		LOGGER.debug("doJsonInsert(): query={}", query.toString());

		try(Connection con = DBConnection.getConnection();
				PreparedStatement st = con.prepareStatement(
						query.toString()
						, Statement.RETURN_GENERATED_KEYS
						);
				) {
			int i = 1;
			/*
			 * bind values and execute update
			 */
			LOGGER.debug("doJsonInsert(): param {}={}", i, jsonVal.getPlantSpeciesId());
			st.setInt(i++, jsonVal.getPlantSpeciesId());
			if (null==jsonVal.getPlantVarietyId()) {
				LOGGER.debug("doJsonInsert(): param {} null", i);
				st.setNull(i++, java.sql.Types.INTEGER);
			}
			else {
				LOGGER.debug("doJsonInsert(): param {}={}", i, jsonVal.getPlantVarietyId());
				st.setInt(i++, jsonVal.getPlantVarietyId());
			}
			LOGGER.debug("doJsonInsert(): param {}={}", i, jsonVal.getTitle());
			st.setString(i++, jsonVal.getTitle());
			if (!jsonVal.getNote().isPresent()) {
				LOGGER.debug("doJsonInsert(): param {} null", i);
				st.setNull(i++, java.sql.Types.VARCHAR);
			}
			else {
				LOGGER.debug("doJsonInsert(): param {}={}", i, jsonVal.getNote().get());
				st.setString(i++, jsonVal.getNote().get());
			}
			LOGGER.debug("doJsonInsert(): param {}={}", i, jsonVal.getLastUpdated());
			st.setTimestamp(i++, Timestamp.valueOf(jsonVal.getLastUpdated()));
			LOGGER.debug("doJsonInsert(): param {}={}", i, jsonVal.getCreated());
			st.setTimestamp(i++, Timestamp.valueOf(jsonVal.getCreated()));

			// SQL Server rejects explicit identity values unless IDENTITY_INSERT is on for the
			// table; it is switched on only when an id was supplied.
			if (DBConnection.RDBMS_ENUM.MSSQLServer==DBConnection.DB_IN_USE && jsonVal.getId() > 0) {
				// turn on autoID inserting for this session
				Statement stmt = con.createStatement();
		        stmt.execute("SET IDENTITY_INSERT plantnote ON");
			}

			st.executeUpdate();
			// The generated key is read only when no explicit id was given, so currId always holds
			// the stored id.
			if (currId<=0) {
				ResultSet rs = st.getGeneratedKeys();
				rs.next();
				currId = rs.getInt(1);
				LOGGER.debug("doJsonInsert(): currId: {}", currId);
			}

			// Switched off after any SQL Server insert, whether or not it was switched on above.
			if (DBConnection.RDBMS_ENUM.MSSQLServer==DBConnection.DB_IN_USE) {
				// turn off autoID inserting for this session
				Statement stmt = con.createStatement();
		        stmt.execute("SET IDENTITY_INSERT plantnote OFF");
			}

			/*
			 * Save the children
			 */
			if (!jsonVal.getComments().isEmpty()) {
				// Comments go through the same connection and use currId, so they attach to the id
				// that was actually stored.
				CommentBuilder commentBuilder = new CommentBuilder(NotebookEntryType.PLANTNOTE, currId);
				commentBuilder.doJsonInsert(jsonVal.getComments(), con);
			}

		}
		catch (SQLException e) {
			LOGGER.error("doJsonInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", 
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		LOGGER.traceExit(em);
	}

	@Override
	public boolean hasAncestor() throws GNDBException {
		return false;
	}

	@Override
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
		return StoryLineTree.emptyTree();
	}

	@Override
	public IPlantNoteBuilder ancestor(IPurchaseItem val) throws GNDBException {
		return this;
	}

	@Override
	public IPlantNoteBuilder ancestor(IGroundwork val) throws GNDBException {
		return this;
	}
	
	@Override
	public IPlantNoteBuilder ancestor(IAfflictionEvent val) throws GNDBException {
		return this;
	}
	
	@Override
	public IPlantNoteBuilder ancestor(IHusbandry val) throws GNDBException {
		return this;
	}

	@Override
	public IPlantNoteBuilder ancestor(ISaleItem val) throws GNDBException {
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
	public boolean addDescendant(IPurchaseItem val) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(IGroundwork val) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(IAfflictionEvent val) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(IHusbandry val) throws GNDBException {
		return false;
	}

	@Override
	public boolean addDescendant(ISaleItem val) throws GNDBException {
		return false;
	}

}
