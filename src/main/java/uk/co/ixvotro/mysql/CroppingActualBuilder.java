/*
 * Builds, saves and deletes cropping-actual rows in the SQL database, each row linking a cropping
 * plan to a plant species and, optionally, a plant variety. A builder starts either empty or from
 * an existing instance, and its setters change local ids and set a per-column changed flag. save()
 * turns those flags into a matching INSERT or UPDATE, saves any comment edits, reloads the row
 * into MySQLCache and tells the old instance and the parent plan, species and variety caches what
 * changed. delete() removes the row and its comments, and restoreJsonDump() bulk-inserts dumped
 * rows with their original ids.
 */
package uk.co.ixvotro.mysql;

import jakarta.json.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.ICroppingActual;
import uk.co.ixvotro.spi.ICroppingActualBuilder;
import uk.co.ixvotro.spi.ICroppingPlan;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * One builder serves one row, and the flags it collects are cleared only by a successful save(),
 * so a builder can be edited and saved more than once.
 */
final class CroppingActualBuilder implements ICroppingActualBuilder {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Holds the instance being edited, and after a save the freshly loaded row, so that later
	 * saves and deletes can flag it as replaced or deleted and find its old parents.
	 */
	private ICroppingActual oldInstance = null;
	private boolean newInstance;

	private int id;

	/**
	 * Starts at 0 for a new builder, which canSave() treats as unset because it only accepts
	 * positive ids.
	 */
	private int cropppingPlanId;
	/**
	 * Each changed flag decides whether its column appears in the UPDATE or INSERT statement and
	 * whether the matching parent cache is told of the change in save().
	 */
	private boolean changedCropppingPlanId = false;

	private int plantSpeciesId;
	private boolean changedPlantSpeciesId = false;

	/**
	 * A boxed Integer so that null can mean "no variety"; this null is written to the column as
	 * SQL NULL.
	 */
	private Integer plantVarietyId;
	private boolean changedPlantVarietyId = false;

	private LocalDateTime lastUpdated;
	private LocalDateTime created;

	/**
	 * Covers the three id columns only; comment edits are tracked separately in changedComments,
	 * and needSave() combines the two.
	 */
	private boolean somethingChanged = false;

	private boolean changedComments = false;
	/**
	 * Built with the row id for an existing row, or without one for a new row, whose id is only
	 * set in save() once the insert has returned it.
	 */
	private DBCommentHandler commentHandler;

	CroppingActualBuilder() {
		this(null);
	}

	CroppingActualBuilder(ICroppingActual oldVal) {
		LOGGER.traceEntry("constructor(): oldVal={}", oldVal);

		// Only an instance whose key is an Integer counts as existing; anything else falls through
		// to the new-instance setup below.
		if (oldVal != null && oldVal.getKey() != null && oldVal.getKey() instanceof Integer) {
			this.newInstance = false;
			this.oldInstance = oldVal;

			// A CroppingActual exposes its raw ids directly; any other implementation has its ids
			// read from the related objects, with 0 for a missing plan or species and null for a
			// missing variety.
			if (oldVal instanceof CroppingActual cropppingActual) {
				this.id = cropppingActual.getId();
				this.cropppingPlanId = cropppingActual.getCroppingPlanId();
				this.plantSpeciesId = cropppingActual.getPlantSpeciesId();
				this.plantVarietyId = cropppingActual.getPlantVarietyId();
				this.lastUpdated = cropppingActual.getLastUpdated();
				this.created = cropppingActual.getCreated();

			} else {
				Integer k = oldVal.getKey();

				if (k == null) {
					return;
				}

				this.id = k.intValue();

				ICroppingPlan croppingPlan = oldVal.getCroppingPlan();

				if (croppingPlan == null) {
					this.cropppingPlanId = 0;

				} else {
					this.cropppingPlanId = croppingPlan.getKey();
				}

				IPlantSpecies plantSpecies = oldVal.getPlantSpecies();

				if (plantSpecies == null) {
					this.plantSpeciesId = 0;

				} else {
					this.plantSpeciesId = plantSpecies.getKey();
				}

				Optional<IPlantVariety> plantVariety = oldVal.getPlantVariety();

				if (plantVariety == null) {
					this.plantVarietyId = null;

				} else {
					this.plantVarietyId = plantVariety.map(IPlantVariety::getKey).orElse(null);
				}

				this.lastUpdated = oldVal.getLastUpdated();
				this.created = oldVal.getCreated();
			}

			this.commentHandler = new DBCommentHandler(NotebookEntryType.CROPPINGACTUAL, this.id);
			LOGGER.traceExit();
			return;
		}

		this.newInstance = true;
		this.oldInstance = null;
		// Marks a builder that has no row yet; save() replaces it with the generated key.
		id = -1;

		this.commentHandler = new DBCommentHandler(NotebookEntryType.CROPPINGACTUAL);
	}

	/**
	 * Setting the current value again is a no-op and leaves every changed flag as it was.
	 */
	ICroppingActualBuilder croppingPlanId(int newCropppingPlanId) {
		LOGGER.traceEntry("croppingPlanId(): oldVal={}, newVal={}", cropppingPlanId, newCropppingPlanId);

		if (this.cropppingPlanId == newCropppingPlanId) {
			return this;
		}

		cropppingPlanId = newCropppingPlanId;
		changedCropppingPlanId = true;
		somethingChanged = true;
		LOGGER.traceExit();

		return this;
	}

	@Override
	public ICroppingActualBuilder cropppingPlan(ICroppingPlan cp) {
		LOGGER.traceEntry("cropRotationGroupId(): oldVal={}, newVal={}", cropppingPlanId, cp);

		if (cp == null) {
			return this;
		}

		// Compares by int value, so a plan whose key matches the current id leaves the builder
		// unchanged; a null plan is ignored rather than clearing the link.
		if (this.cropppingPlanId == cp.getKey().intValue()) {
			return this;
		}

		cropppingPlanId = cp.getKey();
		changedCropppingPlanId = true;
		somethingChanged = true;
		LOGGER.traceExit();

		return this;
	}

	ICroppingActualBuilder plantSpeciesId(int newPlantSpeciesId) {
		LOGGER.traceEntry("cropRotationGroupId(): oldVal={}, newVal={}", plantSpeciesId, newPlantSpeciesId);

		if (this.plantSpeciesId == newPlantSpeciesId) {
			return this;
		}

		plantSpeciesId = newPlantSpeciesId;
		changedPlantSpeciesId = true;
		somethingChanged = true;
		LOGGER.traceExit();

		return this;
	}

	@Override
	public ICroppingActualBuilder plantSpecies(IPlantSpecies ps) {
		LOGGER.traceEntry("cropRotationGroupId(): oldVal={}, newVal={}", plantSpeciesId, ps);

		if (ps == null) {
			return this;
		}

		if (this.plantSpeciesId == ps.getKey().intValue()) {
			return this;
		}

		this.plantSpeciesId = ps.getKey();
		changedPlantSpeciesId = true;
		somethingChanged = true;
		LOGGER.traceExit();

		return this;
	}

	/**
	 * Unlike the other id setters, this one has no equality check, so every call marks the variety
	 * and the row as changed.
	 */
	ICroppingActualBuilder plantVarietyId(int newPlantVarietyId) {
		LOGGER.traceEntry("cropRotationGroupId(): oldVal={}, newVal={}", plantVarietyId, newPlantVarietyId);

		plantVarietyId = newPlantVarietyId;
		changedPlantVarietyId = true;
		somethingChanged = true;
		LOGGER.traceExit();

		return this;
	}

	@Override
	public ICroppingActualBuilder plantVariety(IPlantVariety pv) {
		LOGGER.traceEntry("cropRotationGroupId(): oldVal={}, newVal={}", plantVarietyId, pv);

		// Both null, or both holding the same key, means nothing changes; passing null when a
		// variety is set clears it.
		if (pv == null && plantVarietyId == null) {
			return this;
		}

		if (pv != null && this.plantVarietyId != null) {
			if (plantVarietyId.equals(pv.getKey())) {
				return this;
			}
		}

		if (pv == null) {
			this.plantVarietyId = null;

		} else {
			this.plantVarietyId = pv.getKey();

			// a variety implies its species
			Integer psId = pv.getPlantSpecies().getKey();
			// For example, a variety with key 12 belonging to species 4, set on a builder holding
			// species 3, also sets species 4 and its flag, so an update writes both columns.
			if (!psId.equals(this.plantSpeciesId)) {
				this.plantSpeciesId = psId.intValue();
				this.changedPlantSpeciesId = true;

			}
		}

		this.changedPlantVarietyId = true;
		somethingChanged = true;
		LOGGER.traceExit();

		return this;
	}

	@Override
	public ICroppingActualBuilder addComment(String... newComments) {
		LOGGER.traceEntry("addComment[array]()");

		commentHandler.addComment(newComments);
		// Each comment method hands the edit to the comment handler and then copies its changed
		// flag, so needSave() and save() see pending comment work without asking the handler.
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit();
		return this;
	}

	@Override
	public ICroppingActualBuilder addComment(List<String> newComments) {
		LOGGER.traceEntry("addComment[array]()");

		commentHandler.addComment(newComments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit();
		return this;
	}

	ICroppingActualBuilder deleteComment(int... commentKeys) {
		EntryMessage entryMsg = LOGGER.traceEntry("deleteComment()");

		commentHandler.deleteComment(commentKeys);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entryMsg);
		return this;
	}

	@Override
	public ICroppingActualBuilder deleteComment(IComment... deleteComments) {
		EntryMessage entryMsg = LOGGER.traceEntry("deleteComment()");

		commentHandler.deleteComment(deleteComments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entryMsg);
		return this;
	}

	@Override
	public ICroppingActualBuilder deleteComment(List<IComment> deleteComments) {
		EntryMessage entryMsg = LOGGER.traceEntry("deleteComment()");

		commentHandler.deleteComment(deleteComments);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entryMsg);
		return this;
	}

	@Override
	public ICroppingActualBuilder changeComment(IComment oldComment, String newComment) {
		EntryMessage entryMsg = LOGGER.traceEntry("changeComment()");

		commentHandler.changeComment(oldComment, newComment);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entryMsg);

		return this;
	}

	@Override
	public ICroppingActualBuilder changeComment(IComment oldComment, LocalDate newStart) {
		EntryMessage entryMsg = LOGGER.traceEntry("changeComment()");

		commentHandler.changeComment(oldComment, newStart);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entryMsg);

		return this;
	}

	@Override
	public ICroppingActualBuilder changeComment(IComment oldComment, LocalDate newStart, String newComment) {
		EntryMessage entryMsg = LOGGER.traceEntry("changeComment()");

		commentHandler.changeComment(oldComment, newStart, newComment);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entryMsg);

		return this;
	}

	@Override
	public boolean needSave() {
		LOGGER.debug("needSave: somethingChanged : {}, changedComments: {}", somethingChanged, changedComments);

		// True when any id column or any comment has pending changes.
		return somethingChanged || changedComments;
	}

	@Override
	public boolean canSave() {
		LOGGER.traceEntry("canSave(): newInstance={}", newInstance);

		// With no pending changes an existing row still counts as saveable (save() just returns
		// it), but a new, untouched builder does not.
		if (!needSave()) {
			return !newInstance;
		}

		// A plan and a species with positive ids are both required; the variety is optional.
		if (cropppingPlanId <= 0) {
			LOGGER.debug("canSave: Cropping Plan not set, CroppingActual: planId: {}, plantSpeciesId: {}, plantVarietyId: {}",
					cropppingPlanId, plantSpeciesId, plantVarietyId);
			return false;
		}

		if (plantSpeciesId <= 0) {
			LOGGER.debug("Plant species not set");
			return false;
		}

		return true;
	}

	@Override
	public boolean canDelete() throws GNDBException {
		return true;
	}

	@Override
	public void delete() throws GNDBException {
		EntryMessage entryMsg = LOGGER.traceEntry("delete(): newInstance={}", newInstance);

		// A builder that has never been saved has no row to delete, so nothing happens.
		if (newInstance) {
			return;
		}

		if (!canDelete()) {
			return;
		}

		int deleteRes = 0;

		final String query = "delete from croppingactual where croppingActualId = " + this.id;
		LOGGER.debug("delete(): query: {}", query);

		try (Connection conn = DBConnection.getConnection();
				Statement stmt = conn.createStatement()) {

			deleteRes = stmt.executeUpdate(query);
			LOGGER.debug("delete(): result: {}", deleteRes);

			// Comments are removed only when the row delete affected at least one row, and they
			// are matched by this row id and the cropping-actual owner type.
			if (deleteRes > 0) {
				int deleteCommentsRes = stmt.executeUpdate(
						"delete from comment where ownerId = " + this.id + " and ownerType = '"
								+ NotebookEntryType.CROPPINGACTUAL.type() + "'");
				LOGGER.debug("delete() comments: result: {}", deleteCommentsRes);
			}

			stmt.close();
		} catch (SQLException e) {
			LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}

		// After a delete the old instance is flagged, dropped from the cache and removed from its
		// plan's children; this needs the old instance's plan, so it runs before the reference is
		// cleared.
		if (deleteRes > 0) {
			this.oldInstance.flagDeleted();
			MySQLCache.cacheCroppingActual.remove(this.id);

			MySQLCache.cacheCroppingPlan
					.get(this.oldInstance.getCroppingPlan().getKey())
					.flagChildDeleted(this.oldInstance);
		}

		this.oldInstance = null;
		LOGGER.traceExit(entryMsg);
	}

	@Override
	public ICroppingActual save() throws GNDBException {
		EntryMessage entryMsg = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}",
				somethingChanged, newInstance, changedComments);

		// With nothing to write, the cached copy is returned without touching the database.
		if (!somethingChanged && !newInstance && !changedComments) {
			LOGGER.traceExit("nothing changed");
			return MySQLCache.cacheCroppingActual.get(this.id);
		}

		// An insert sets the id field from the generated key; that id is then used for the
		// comments, the cache reload and the parent notifications below.
		if (newInstance) {
			doInsert();

		} else if (somethingChanged) {
			doUpdate();
		}

		if (changedComments) {
			// The parent id is set just before saving, because a new row only gets its id from
			// doInsert().
			commentHandler.setParentId(id);
			commentHandler.save();
		}

		if (!newInstance && (somethingChanged || changedComments)) {
			// An existing row is evicted so that the following fetch loads the updated values
			// instead of leaving the stale entry in place.
			MySQLCache.cacheCroppingActual.remove(id);
		}

		// reload the saved row into the cache
		new CroppingActualLister()
				.id(id)
				.fetch();

		// Relies on the lister fetch above having put the row into the cache under this id.
		ICroppingActual res = MySQLCache.cacheCroppingActual.get(id);

		if (this.oldInstance != null) {
			this.oldInstance.flagReplaced(res);
		}

		// A new row is added as a child of its plan only; for an existing row each changed link
		// moves it from the old parent to the new one.
		if (newInstance) {
			MySQLCache.cacheCroppingPlan
					.get(cropppingPlanId)
					.flagChildAdded(res);
			
		} else {

			// The old parent is found through the old instance, so these moves need oldInstance to
			// still hold the row as it was before this save.
			if (changedCropppingPlanId) {
				if (this.oldInstance != null) {
					MySQLCache.cacheCroppingPlan
						.get(this.oldInstance.getCroppingPlan().getKey())
						.flagChildDeleted(this.oldInstance);;	
				}
				
				MySQLCache.cacheCroppingPlan
					.get(res.getCroppingPlan().getKey())
					.flagChildAdded(res);
			}

			if (changedPlantSpeciesId) {
				if (this.oldInstance != null) {
					MySQLCache.cachePlantSpecies
						.get(this.oldInstance.getPlantSpecies().getKey())
						.flagChildDeleted(this.oldInstance);
				}
				
				MySQLCache.cachePlantSpecies
					.get(res.getPlantSpecies().getKey())
					.flagChildAdded(res);
			}

			if (changedPlantVarietyId) {
				if (this.oldInstance != null) {
					// Either side may have no variety, so removal and addition each happen only
					// when a variety is present.
					this.oldInstance.getPlantVariety().ifPresent( 
							v -> MySQLCache.cachePlantVariety
							.get(v.getKey()).flagChildDeleted(this.oldInstance));
				}
				
				res.getPlantVariety().ifPresent( 
						v -> MySQLCache.cachePlantVariety
								.get(v.getKey()).flagChildAdded(res));
			}
		}
		// The flags are cleared after a successful save, so calling save() again with no further
		// edits takes the nothing-changed path. The saved row becomes the old instance.
		this.oldInstance = res;
		// The saved row becomes the old instance and the builder is no longer new, so a later
		// save() updates rather than inserts.
		this.newInstance = false;
		somethingChanged = false;
		changedComments = false;
		changedCropppingPlanId = false;
		changedPlantSpeciesId = false;
		changedPlantVarietyId = false;
		LOGGER.traceExit(entryMsg);

		return res;
	}

	private void doUpdate() throws GNDBException {
		EntryMessage entryMsg = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance,
				somethingChanged);

		// Does nothing for an unsaved row or when no id column changed; comment-only edits never
		// reach the SQL here.
		if (newInstance) {
			return;
		}

		if (!somethingChanged) {
			return;
		}

		String queryVal = "update croppingactual set ";

		// Clauses are added in a fixed order and the parameters below are bound in the same order;
		// for example, with species and variety changed on row 7 the query is "update
		// croppingactual set plantSpeciesId = ?, plantVarietyId = ? where croppingActualId = 7"
		// with parameters 1 and 2.
		if (changedCropppingPlanId) {
			queryVal = queryVal + "croppingPlanId = ?, ";
		}

		if (changedPlantSpeciesId) {
			queryVal = queryVal + "plantSpeciesId = ?, ";
		}

		if (changedPlantVarietyId) {
			queryVal = queryVal + "plantVarietyId = ?, ";
		}

		// drop the trailing ", "
		String query = queryVal.substring(0, queryVal.length() - 2) + " where croppingActualId = " + id;
		LOGGER.debug("doUpdate(): query={} ", query);

		try (Connection conn = DBConnection.getConnection();
				PreparedStatement ps = conn.prepareStatement(query.toString())) {

			// idx only advances for columns that were added to the query, which keeps each value
			// at the position of its placeholder.
			int idx = 1;
			if (changedCropppingPlanId) {
				LOGGER.debug("doUpdate(): param {}={}", idx, cropppingPlanId);
				ps.setInt(idx++, cropppingPlanId);
			}

			if (changedPlantSpeciesId) {
				LOGGER.debug("doUpdate(): param {}={}", idx, plantSpeciesId);
				ps.setInt(idx++, plantSpeciesId);
			}

			if (changedPlantVarietyId) {
				if (plantVarietyId == null) {
					LOGGER.debug("doUpdate(): param {} null", idx);
					ps.setNull(idx++, Types.INTEGER);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", idx, plantVarietyId);
					ps.setInt(idx++, plantVarietyId);
				}
			}

			ps.executeUpdate();

		} catch (SQLException e) {
			LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}

		LOGGER.traceExit(entryMsg);
	}

	private void doInsert() throws GNDBException {
		EntryMessage entryMsg = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);

		if (!newInstance) {
			return;
		}

		// The changed-flag checks below also hold because a new builder starts with ids of 0, so a
		// valid plan or species must have come through a setter.
		if (!canSave()) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
		}

		if (!changedCropppingPlanId) {
			throw LOGGER
					.throwing(
							Level.ERROR,
							new IllegalStateException(
									"CroppingActualBuilder: doInsert(): Cropping Plan unspecified"));

		}

		if (!changedPlantSpeciesId) {
			throw LOGGER
					.throwing(
							Level.ERROR,
							new IllegalStateException("CroppingActualBuilder: doInsert(): Plant Species unspecified"));

		}

		StringBuilder queryVals = new StringBuilder(
				"insert into croppingactual (croppingPlanId, plantSpeciesId");

		// The variety column is included only when it was set; for example, with no variety the
		// statement is "insert into croppingactual (croppingPlanId, plantSpeciesId) values (?,
		// ?);".
		if (changedPlantVarietyId) {
			queryVals.append(", plantVarietyId");
		}

		queryVals.append(") values (?, ?");

		if (changedPlantVarietyId) {
			queryVals.append(", ?");
		}

		queryVals.append(");");

		LOGGER.debug("doInsert(): query={}", queryVals);

		try (Connection conn = DBConnection.getConnection();
				PreparedStatement ps = conn.prepareStatement(queryVals.toString(), Statement.RETURN_GENERATED_KEYS)) {

			int idx = 1;

			LOGGER.debug("doInsert(): param {}={}", idx, cropppingPlanId);
			ps.setInt(idx++, cropppingPlanId);

			LOGGER.debug("doInsert(): param {}={}", idx, plantSpeciesId);
			ps.setInt(idx++, plantSpeciesId);

			if (changedPlantVarietyId) {
				if (plantVarietyId == null) {
					LOGGER.debug("doInsert(): param {} null", idx);
					ps.setNull(idx++, Types.INTEGER);
				} else {
					LOGGER.debug("doInsert(): param {}={}", idx, plantVarietyId);
					ps.setInt(idx++, plantVarietyId);
				}
			}

			ps.executeUpdate();

			// Reads the key generated for the inserted row, which becomes this builder's id.
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			int newId = rs.getInt(1);
			LOGGER.debug("doInsert(): newId: {}", newId);
			id = newId;

		} catch (SQLException e) {
			LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}

		LOGGER.traceExit(entryMsg);
	}

	/**
	 * Inserts dumped rows with their original ids and timestamps, and inserts their comments on
	 * the same connection, committing in batches.
	 */
	void restoreJsonDump(final List<JsonObject> updJson) throws GNDBException {
		LOGGER.traceEntry("restoreJsonDump(list JSON)");

		// An empty list returns before any connection is opened.
		if (updJson.isEmpty()) {
			return;
		}

		final 	StringBuilder qryB = new StringBuilder("insert into croppingactual (");
		qryB.append("croppingActualId, ");
		qryB.append("croppingPlanId, ");
		qryB.append("plantSpeciesId, ");
		qryB.append("plantVarietyId, ");
		qryB.append("lastUpdated, ");
		qryB.append("created) ");
		
		// On HSQLDB, OVERRIDING SYSTEM VALUE allows the dumped id to be written into an identity
		// column.
		if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
			qryB.append(" overriding system value ");
		}
	
		qryB.append(" values (?, ?, ?, ?, ?, ?)");

		LOGGER.debug("restoreJsonDump(): query={}", qryB.toString());

		int commitOccurs = 50;

		try (Connection conn = DBConnection.getConnection();
				PreparedStatement ps = conn.prepareStatement(qryB.toString())) {

			// Auto-commit is switched off so that rows are committed in batches by the counter
			// below and by the final commit.
			conn.setAutoCommit(false);

			int cntr = 0;

			// SQL Server needs explicit permission to insert the dumped ids
			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				Statement idOn = conn.createStatement();
				idOn.execute("SET IDENTITY_INSERT croppingactual ON");
			}

			for (jakarta.json.JsonObject checkJson : updJson) {

				// A missing JsonMode defaults to DUMP and passes, while a missing JsonNBClass
				// defaults to a different class name and fails the check.
				if (!"DUMP".equals(checkJson.getString("JsonMode", "DUMP"))) {
					LOGGER.error("CroppingActual DUMP object is not DUMP");
					throw new IllegalArgumentException("CroppingActual DUMP object is not DUMP");
				}

				if (!"CroppingActual".equals(checkJson.getString("JsonNBClass", "Husbandry"))) {
					LOGGER.error("CroppingActual DUMP object is not CroppingActual");
					throw new IllegalArgumentException("CroppingActual DUMP object is not CroppingActual");
				}

				CroppingActual dumpObj = new CroppingActual(checkJson);

				// A dumped row must carry a positive id, because that id is written into the key
				// column.
				if (dumpObj.getId() <= 0) {
					LOGGER.error("CroppingActual DUMP object does not have an id");
					throw new IllegalArgumentException("CroppingActual DUMP object does not have an id");
				}

				int idq = 1;

				LOGGER.debug("restoreJsonDump(): param {}={}", idq, dumpObj.getId());
				ps.setInt(idq++, dumpObj.getId());

				LOGGER.debug("restoreJsonDump(): param {}={}", idq, dumpObj.getCroppingPlanId());
				ps.setInt(idq++, dumpObj.getCroppingPlanId());

				LOGGER.debug("restoreJsonDump(): param {}={}", idq, dumpObj.getPlantSpeciesId());
				ps.setInt(idq++, dumpObj.getPlantSpeciesId());

				if (dumpObj.getPlantVarietyId() == null) {
					LOGGER.debug("restoreJsonDump(): param {} null", idq);
					ps.setNull(idq++, Types.INTEGER);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", idq, dumpObj.getPlantVarietyId());
					ps.setInt(idq++, dumpObj.getPlantVarietyId());
				}

				LOGGER.debug("restoreJsonDump(): param {}={}", idq, dumpObj.getLastUpdated());
				ps.setTimestamp(idq++, Timestamp.valueOf(dumpObj.getLastUpdated()));

				LOGGER.debug("restoreJsonDump(): param {}={}", idq, dumpObj.getCreated());
				ps.setTimestamp(idq++, Timestamp.valueOf(dumpObj.getCreated()));

				ps.executeUpdate();
				
				if (!dumpObj.getComments().isEmpty()) {
					// SQL Server allows IDENTITY_INSERT on only one table per session, so it is
					// turned off here while the comments are inserted and turned back on
					// afterwards.
					if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
						Statement commMode = conn.createStatement();
						commMode.execute("SET IDENTITY_INSERT croppingactual OFF");
					}
					
					CommentBuilder cb = new CommentBuilder(NotebookEntryType.CROPPINGACTUAL, dumpObj.getId());
					cb.doJsonInsert(dumpObj.getComments(), conn);
					
					if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
						Statement commMode = conn.createStatement();
						commMode.execute("SET IDENTITY_INSERT croppingactual ON");
					}
				}

				++cntr;

				// The counter must exceed 50, so a commit happens after every 51 rows and the
				// final commit covers any remainder.
				if (cntr > commitOccurs) {
					conn.commit();
					cntr = 0;
				}
			}

			conn.commit();

			// Identity insert is switched off only after the final commit, on the same connection.
			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				Statement idOff = conn.createStatement();
				idOff.execute("SET IDENTITY_INSERT croppingactual OFF");
			}

		} catch (SQLException e) {
			// Any SQL failure is logged with its error code and state and rethrown as
			// GNDBException; rows from batches already committed stay in the table.
			LOGGER.error("restoreJsonDump(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
	}
}
