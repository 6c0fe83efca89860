/*
 * Builds, saves, deletes and bulk-restores plant species rows through JDBC, choosing the SQL text
 * for each database product from DBConnection.DB_IN_USE. A builder starts either empty or from an
 * existing species, copies its values into fields, and records each edit in a per-field changed
 * flag plus somethingChanged. save() uses those flags to run doInsert() or doUpdate(), then saves
 * pending comments through DBCommentHandler, reloads the row into MySQLCache with
 * PlantSpeciesLister and marks the previous instance replaced. canDelete() probes eleven child
 * tables before delete() removes the row and its comments, and restoreJsonDump() writes dump
 * objects with their original keys in committed batches. The ancestor and descendant methods do
 * nothing, returning false, an empty tree or this builder.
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.mysql.DBConnection.RDBMS_ENUM;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.ICropRotationGroup;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantSpeciesBuilder;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * MySQL driver implementation of IPlantSpeciesBuilder
 */
final class PlantSpeciesBuilder implements IPlantSpeciesBuilder {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Set when an existing species is being edited. After a save it holds the newly saved
	 * instance, so a later save or delete flags that one. It is cleared after a delete.
	 */
	private IPlantSpecies oldInstance = null;
	/**
	 * True while there is no usable Integer key to edit, until the first save. It decides between
	 * insert and update in save(), and canDelete() and delete() refuse to act while it is true.
	 */
	private boolean newInstance;
	/**
	 * Counted by needSave() and by the early exit in save() alongside the other change flags, and
	 * cleared by save().
	 */
	private boolean changedAncestor = false;
	/**
	 * Row key: -1 for a new species until doInsert() stores the generated key. It is the where key
	 * for doUpdate() and delete(), the probe value in canDelete(), the comment parent id and the
	 * MySQLCache key, so it must hold the real key before any of these run.
	 */
	private int id;

	/**
	 * Null on a new builder until a group is set, in which case doInsert() leaves the column out.
	 * When copied from a non-PlantSpecies value that has no group it becomes 0, not null.
	 */
	private Integer cropRotationGroupId;
	/**
	 * Has no initializer, so it starts false; it is set only when the new group key differs from
	 * the current one.
	 */
	private boolean changedCropRotationGroupId;
	/**
	 * Each value below has its own changed flag. A setter sets the flag only when the new value
	 * differs from the current one, and doUpdate() and doInsert() write exactly the flagged
	 * columns, so changing a field and then setting it back still writes that column.
	 */
	private String commonName;
	private boolean changedCommonName = false;
	private String latinName;
	private boolean changedLatinName = false;
	private String description;
	private boolean changedDescription = false;
	private String utility;
	private boolean changedUtility = false;
	private String hardiness;
	private boolean changedHardiness = false;
	private String lifeType;
	private boolean changedLifeType = false;
	private String plantType;
	private boolean changedPlantType = false;

	private LocalDateTime lastUpdated;
	private LocalDateTime created;
	/**
	 * Set by any field setter that makes a change; for an existing species save() calls doUpdate()
	 * only when it is true. Comment edits are tracked apart in changedComments.
	 */
	private boolean somethingChanged = false;

	/**
	 * Copied from commentHandler.isChangedComments() after every comment call, so it follows the
	 * handler's own state rather than just recording that a call was made.
	 */
	private boolean changedComments = false;
	/**
	 * Holds pending comment edits. For a new species it has no owner id; save() gives it the id
	 * before saving, so the comments attach to the generated key.
	 */
	private DBCommentHandler commentHandler;

	/**
	 * Starts a builder for a brand-new species: passing null takes the new-instance branch of the
	 * main constructor.
	 */
	PlantSpeciesBuilder() {
		this(null);
	}

	/**
	 * Copies an existing species into the builder fields, so the setters can compare against the
	 * stored values and save() can send only the differences.
	 */
	PlantSpeciesBuilder(final IPlantSpecies oldVal) {
		LOGGER.traceEntry("constructor(): oldVal={}", oldVal);
		// Only a non-null Integer key counts as editable; anything else, including a null value,
		// gives a new species with no link to the old object, so save() will insert a fresh row.
		if (oldVal == null || oldVal.getKey() == null || !(oldVal.getKey() instanceof Integer)) {
			this.newInstance = true;
			this.oldInstance = null;
			// -1 marks that no row exists yet; doInsert() overwrites it with the generated key.
			id = -1;
			// The handler has no owner id yet, since the row does not exist.
			this.commentHandler = new DBCommentHandler(NotebookEntryType.PLANTSPECIES);
			return;
		}
		this.newInstance = false;
		this.oldInstance = oldVal;

		// populate fields with old values
		if (oldVal instanceof PlantSpecies) {
			// A PlantSpecies exposes its raw id and cropRotationGroupId field, so a missing group
			// stays null here instead of becoming the 0 used in the other branch.
			this.id = ((PlantSpecies) oldVal).getId();

			this.cropRotationGroupId = ((PlantSpecies) oldVal).cropRotationGroupId;
			this.commonName = ((PlantSpecies) oldVal).getCommonName();
			// Absent optional values are unwrapped to null, matching the setters' rule that null
			// means unset.
			this.latinName = ((PlantSpecies) oldVal).getLatinName().orElse(null);
			this.description = ((PlantSpecies) oldVal).getDescription().orElse(null);
			this.utility = ((PlantSpecies) oldVal).getUtility().orElse(null);
			this.hardiness = ((PlantSpecies) oldVal).getHardiness().orElse(null);
			this.lifeType = ((PlantSpecies) oldVal).getLifeType().orElse(null);
			this.plantType = ((PlantSpecies) oldVal).getPlantType().orElse(null);

			this.lastUpdated = ((PlantSpecies) oldVal).getLastUpdated();
			this.created = ((PlantSpecies) oldVal).getCreated();
		}
		else {
			// Other IPlantSpecies implementations are read through the interface, with the group
			// object reduced to its key.
			final Integer tempKey = oldVal.getKey();
			if (tempKey == null) {
				return;
			}
			this.id = tempKey.intValue();

			final ICropRotationGroup cropRotationGroup = oldVal.getCropRotationGroup().orElse(null);
			if (cropRotationGroup == null) {
				// No group is stored as 0 in this branch; for example a species without a group
				// gets cropRotationGroupId 0, and a later cropRotationGroupId(0) call is then
				// treated as no change.
				this.cropRotationGroupId = Integer.valueOf(0);
			}
			else {
				this.cropRotationGroupId = cropRotationGroup.getKey();
			}
			this.commonName = oldVal.getCommonName();
			this.latinName = oldVal.getLatinName().orElse(null);
			this.description = oldVal.getDescription().orElse(null);
			this.utility = oldVal.getUtility().orElse(null);
			this.hardiness = oldVal.getHardiness().orElse(null);
			this.lifeType = oldVal.getLifeType().orElse(null);
			this.plantType = oldVal.getPlantType().orElse(null);

			this.lastUpdated = oldVal.getLastUpdated();
			this.created = oldVal.getCreated();
		}
		// The handler is bound to the existing row's id, so comment edits apply to that species.
		this.commentHandler = new DBCommentHandler(NotebookEntryType.PLANTSPECIES, Integer.valueOf(id));
		LOGGER.traceExit();
	}

	/**
	 * 'with'/'having': set the cropRotationGroupId
	 * 
	 * @param cropRotationGroupId new cropRotationGroupId
	 * @return this builder
	 */
	IPlantSpeciesBuilder cropRotationGroupId(final int cropRotationGroupId) {
		// Compares int values, so setting the same key again leaves every flag untouched; a null
		// current value always counts as a change. Having no access modifier, it can be called
		// only from this package.
		if (this.cropRotationGroupId != null && this.cropRotationGroupId.intValue() == cropRotationGroupId) {
			return this;
		}
		this.cropRotationGroupId = Integer.valueOf(cropRotationGroupId);
		this.changedCropRotationGroupId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IPlantSpeciesBuilder cropRotationGroup(final ICropRotationGroup cropRotationGroup) {
		LOGGER.traceEntry("cropRotationGroup(): oldVal={}, newVal={}", this.cropRotationGroupId, cropRotationGroup);
		// A null group is ignored rather than clearing the link, so this method cannot remove a
		// species from its group.
		if (cropRotationGroup == null) {
			// do nothing
			return this;
		}
		if (this.cropRotationGroupId == cropRotationGroup.getKey()) {
			return this;
		}
		// Only the group's key is kept; doUpdate() or doInsert() later writes it to the
		// cropRotationGroupId column.
		this.cropRotationGroupId = cropRotationGroup.getKey();
		this.changedCropRotationGroupId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public boolean isCommonNameDuplicate(final String commonName) throws GNDBException {
		EntryMessage entryMessage = LOGGER.traceEntry("isCommonNameDuplicate({})", commonName);
		// Null or blank names are reported as not duplicate without a query; canSave() rejects a
		// null or empty name before it gets here.
		if (commonName == null || commonName.isBlank()) {
			return false;
		}
		// For an existing species no query runs when the name was not changed or equals the stored
		// name, so a species is not reported as a duplicate of its own stored name. For a new
		// builder every non-blank name is looked up.
		if (!this.newInstance) {
			if (!this.changedCommonName) {
				return false;
			}
			else if (commonName.equals(this.oldInstance.getCommonName())) {
				return false;
			}
		}

		// does this combination exist?
		boolean result = false;
		String query;

		try {
			// Each product needs its own form of the exists query: hsqldb requires a FROM clause
			// on a SELECT, so it selects from a one-row values table, and SQL Server cannot select
			// a bare EXISTS predicate, so CASE maps it to 1 or 0. Any other product raises
			// GNDBException.
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				query = "select exists (select 1 from plantspecies where commonName = ? ) as numvals";
				break;
			case hsqldb:
				query = "select exists (select 1 from plantspecies where commonName = ? ) as numvals from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from plantspecies where commonName = ? ) THEN 1 ELSE 0 END as numvals";
				break;
			default:
				LOGGER.error("isCommonNameDuplicate(): no known rdbms");
				throw (new GNDBException(
						new IllegalStateException("PlantSpeciesBuilder: isCommonNameDuplicate(): no known RDBMS")));
			}

			LOGGER.debug("isCommonNameDuplicate(): query: {}", query);

			// The name is bound as a parameter rather than being spliced into the SQL text.
			try (Connection connection = DBConnection.getConnection();
					PreparedStatement statement = connection.prepareStatement(query)) {

				LOGGER.debug("isCommonNameDuplicate(): setParam 1: {}", commonName);
				statement.setString(1, commonName);
				final ResultSet rs = statement.executeQuery();
				// The exists query always yields exactly one row, so the result of next() is not
				// checked.
				rs.next();
				// getBoolean reads true for 1 as well as for a true value, so the MySQL, hsqldb
				// and SQL Server forms all give the same answer.
				result = rs.getBoolean("numvals");
				LOGGER.debug("isCommonNameDuplicate(): result: {}", result);
				statement.close();
			}

		}
		catch (final SQLException e) {
			LOGGER.error("isCommonNameDuplicate(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					Integer.valueOf(e.getErrorCode()), e.getSQLState(), e.getMessage());
			// SQL errors are wrapped in GNDBException, keeping the vendor error code and SQLSTATE.
			throw (new GNDBException(e, e.getErrorCode(), e.getSQLState()));
		}
		return (LOGGER.traceExit(entryMessage, result));
	}

	@Override
	public IPlantSpeciesBuilder commonName(final String commonName) throws IllegalArgumentException, GNDBException {
		LOGGER.traceEntry("commonName(): oldVal={}, newVal={}", this.commonName, commonName);
		// Null is ignored, so the common name can never be cleared; it is the one required column
		// in doInsert().
		if (commonName == null) {
			// do nothing
			return this;
		}
		// Setting the current name again changes nothing and leaves changedCommonName false.
		if (commonName.equals(this.commonName)) {
			return this;
		}
		this.commonName = commonName;
		this.changedCommonName = true;
		this.somethingChanged = true;

		LOGGER.traceExit();
		return this;
	}

	@Override
	public IPlantSpeciesBuilder latinName(final String latinName) {
		LOGGER.traceEntry("latinName(): oldVal={}, newVal={}", this.latinName, latinName);
		// Unlike commonName, latinName may be set to null to clear it; null to null counts as no
		// change, while null to a value or a value to null sets the flag.
		if (latinName == null && this.latinName == null) {
			return this;
		}
		if (latinName != null && this.latinName != null && latinName.equals(this.latinName)) {
			return this;
		}
		this.latinName = latinName;
		this.changedLatinName = true;
		this.somethingChanged = true;

		LOGGER.traceExit();
		return this;
	}

	@Override
	public IPlantSpeciesBuilder description(final String description) {
		LOGGER.traceEntry("description(): oldVal={}, newVal={}", this.description, description);
		if (description == null && this.description == null) {
			return this;
		}
		if (description != null && this.description != null && description.equals(this.description)) {
			return this;
		}
		// Text longer than 254 characters is cut to its first 254; for example a 300-character
		// description is stored as characters 0 to 253, and a 254-character one is kept whole.
		String truncatedDescription = description;
		if (description != null) {
			if (description.length() > 254) {
				LOGGER.debug("description(): description text too long {}", Integer.valueOf(description.length()));
				truncatedDescription = description.substring(0, 254);
			}
		}
		this.description = truncatedDescription;
		this.changedDescription = true;
		this.somethingChanged = true;

		LOGGER.traceExit();
		return this;
	}

	/**
	 * 'with'/'having': set the utility
	 * 
	 * @param utility description of what the plant is used for
	 * @return this builder
	 */
	@Override
	public IPlantSpeciesBuilder utility(final String utility) {
		LOGGER.traceEntry("utility(): oldVal={}, newVal={}", this.utility, utility);
		// Same rules as latinName: null clears the stored value, and an equal value leaves the
		// flags alone.
		if (utility == null && this.utility == null) {
			return this;
		}
		if (utility != null && this.utility != null && utility.equals(this.utility)) {
			return this;
		}
		this.utility = utility;
		this.changedUtility = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public IPlantSpeciesBuilder hardiness(final String hardiness) {
		LOGGER.traceEntry("hardiness(): oldVal={}, newVal={}", this.hardiness, hardiness);
		// Null clears hardiness; only a real difference from the current value sets
		// changedHardiness.
		if (hardiness == null && this.hardiness == null) {
			return this;
		}
		if (hardiness != null && this.hardiness != null && hardiness.equals(this.hardiness)) {
			return this;
		}
		this.hardiness = hardiness;
		this.changedHardiness = true;
		this.somethingChanged = true;

		LOGGER.traceExit();
		return this;
	}

	/**
	 * 'with'/'having': set the life type
	 * 
	 * @param lifeType short text describing the life type of the plant species
	 * @return this builder
	 */
	@Override
	public IPlantSpeciesBuilder lifeType(final String lifeType) {
		LOGGER.traceEntry("lifeType(): oldVal={}, newVal={}", this.lifeType, lifeType);
		// As with the other optional texts, null is a valid value meaning unset and is written as
		// SQL NULL on save.
		if (lifeType == null && this.lifeType == null) {
			return this;
		}
		if (lifeType != null && this.lifeType != null && lifeType.equals(this.lifeType)) {
			return this;
		}
		this.lifeType = lifeType;
		this.changedLifeType = true;
		this.somethingChanged = true;
		LOGGER.traceExit();

		return this;
	}

	/**
	 * 'with'/'having': set the plant type
	 * 
	 * @param plantType short text describing the plant type of the plant species
	 * @return this builder
	 */
	@Override
	public IPlantSpeciesBuilder plantType(final String plantType) {
		LOGGER.traceEntry("plantType(): oldVal={}, newVal={}", this.plantType, plantType);
		// An equal value returns early, so repeated calls with the same text never mark the
		// builder changed.
		if (plantType == null && this.plantType == null) {
			return this;
		}
		if (plantType != null && this.plantType != null && plantType.equals(this.plantType)) {
			return this;
		}
		this.plantType = plantType;
		this.changedPlantType = true;
		this.somethingChanged = true;

		LOGGER.traceExit();
		return this;
	}

	@Override
	public IPlantSpeciesBuilder addComment(final String... newText) {
		LOGGER.traceEntry("addComment[array]()");
		// The handler keeps the new text; nothing reaches the database until save(), which runs
		// after the species row exists.
		this.commentHandler.addComment(newText);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	@Override
	public IPlantSpeciesBuilder addComment(final List<String> newText) {
		LOGGER.traceEntry("addComment<list>()");
		this.commentHandler.addComment(newText);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	/**
	 * delete comments by their ids
	 * 
	 * @param commentId array of ids of comments to be deleted
	 * @return this builder
	 */
	IPlantSpeciesBuilder deleteComment(final int... commentId) {
		final EntryMessage entryMessage = LOGGER.traceEntry("deleteComment()");
		// The ids are handed to the handler, and changedComments then reflects whether it has
		// anything left to save.
		this.commentHandler.deleteComment(commentId);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entryMessage);
		return this;
	}

	@Override
	public IPlantSpeciesBuilder deleteComment(final IComment... oldComment) {
		final EntryMessage entryMessage = LOGGER.traceEntry("deleteComment()");
		// Same as the id form, but the comments are identified by their objects.
		this.commentHandler.deleteComment(oldComment);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entryMessage);
		return this;
	}

	@Override
	public IPlantSpeciesBuilder deleteComment(final List<IComment> oldComment) {
		final EntryMessage entryMessage = LOGGER.traceEntry("deleteComment()");
		this.commentHandler.deleteComment(oldComment);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entryMessage);
		return this;
	}

	@Override
	public IPlantSpeciesBuilder changeComment(final IComment oldComment, final String newText) {
		final EntryMessage entryMessage = LOGGER.traceEntry("changeComment()");
		// Text or date changes go through the handler, which decides whether anything changed;
		// save() sees the result through changedComments.
		this.commentHandler.changeComment(oldComment, newText);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entryMessage);
		return this;
	}

	@Override
	public IPlantSpeciesBuilder changeComment(final IComment oldComment, final LocalDate newDate) {
		final EntryMessage entryMessage = LOGGER.traceEntry("changeComment()");
		this.commentHandler.changeComment(oldComment, newDate);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entryMessage);
		return this;
	}

	@Override
	public IPlantSpeciesBuilder changeComment(final IComment oldComment, final LocalDate newDate,
			final String newText) {
		final EntryMessage entryMessage = LOGGER.traceEntry("changeComment()");
		this.commentHandler.changeComment(oldComment, newDate, newText);
		changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit(entryMessage);
		return this;
	}

	@Override
	public IPlantSpecies save() throws GNDBException {
		final EntryMessage entryMessage = LOGGER.traceEntry(
				"save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}",
				this.somethingChanged, this.newInstance, this.changedComments, this.changedAncestor);

		// handle the case where nothing has been changed
		if (!this.somethingChanged && !this.newInstance && !this.changedComments && !this.changedAncestor) {
			// Nothing to write, so no SQL runs and the method returns whatever MySQLCache holds
			// for this id.
			LOGGER.traceExit("nothing changed");
			// leave early, doing nothing
			return (MySQLCache.cachePlantSpecies.get(this.id));
		}

		// A new species is inserted even with no edits, subject to the checks in doInsert(); an
		// existing one is updated only if a field changed, so comment-only edits skip the row
		// update.
		if (this.newInstance) {
			doInsert();
		}
		else if (this.somethingChanged) {
			doUpdate();
		}

		// Comments are saved after the insert because the handler needs the row id, which
		// doInsert() has just set from the generated key.
		if (this.changedComments) {
			this.commentHandler.setParentId(this.id);
			this.commentHandler.save();
		}

		// Marks the cached plant species set as stale; how readers react to the flag is up to
		// MySQLCache.
		MySQLCache.invalidPlantSpecies = true;
		// Only an existing species has an old cache entry to drop; the lister fetch that follows
		// loads the row again.
		if (!this.newInstance && (this.somethingChanged || this.changedComments)) {
			MySQLCache.cachePlantSpecies.remove(Integer.valueOf(this.id));
		}
		// repopulate the cache with this new value
		new PlantSpeciesLister().id(this.id).fetch();
		// The fetch just before has reloaded this id, so the returned value comes from the stored
		// row rather than from the builder fields.
		final IPlantSpecies returnVal = MySQLCache.cachePlantSpecies.get(this.id);

		// flag the old version (if present) as replaced by a new instance
		if (this.oldInstance != null) {
			this.oldInstance.flagReplaced(returnVal);
		}
		this.oldInstance = returnVal;
		this.newInstance = false;

		// Clearing these flags means a second save() with no further edits takes the early exit.
		this.somethingChanged = false;
		this.changedComments = false;
		this.changedAncestor = false;
		this.changedCommonName = false;
		this.changedLatinName = false;
		this.changedDescription = false;
		this.changedUtility = false;
		this.changedHardiness = false;
		this.changedLifeType = false;
		this.changedPlantType = false;

		LOGGER.traceExit(entryMessage);
		return returnVal;
	}

	@Override
	public boolean needSave() {
		// A new builder with no edits reports false here, although save() would still insert it.
		return this.somethingChanged || this.changedComments || this.changedAncestor;
	}

	/**
	 * True when there is nothing to save on an existing species, or when a non-empty common name is
	 * set that no other row uses. A database error is rethrown as IllegalArgumentException.
	 */
	@Override
	public boolean canSave() {
		LOGGER.traceEntry("canSave(): newInstance={}", this.newInstance);
		if (!this.needSave() && !this.newInstance) {
			// saving nothing is always OK; a new species is always inserted, so it is checked
			return true;
		}
		// A new or edited species must have a common name; null or empty fails at once without a
		// query.
		if (this.commonName == null || this.commonName.isEmpty()) {
			LOGGER.debug("commonName not set");
			return false;
		}

		try {
			// For an existing species whose name is unchanged this returns false without a query,
			// so only new or renamed species are checked against the table.
			final boolean existsAlready = isCommonNameDuplicate(this.commonName);
			// fails if commonName already exists
			if (existsAlready) {
				LOGGER.debug("PlantSpeciesBuilder: canSave(): {} already exists", this.commonName);
				return false;
			}
		}
		catch (final GNDBException e) {
			throw LOGGER.throwing(Level.DEBUG, new IllegalArgumentException(
					"PlantSpeciesBuilder: commonName: " + this.commonName + " already exists"));
		}
		return true;
	}

	/**
	 * if the plant species is not referred to by varieties, husbandry etc, return
	 * true
	 * 
	 * @return true if the plant species can be deleted
	 * @throws GNDBException wrapping an SQLException
	 */
	@Override
	public boolean canDelete() throws GNDBException {
		final EntryMessage entryMessage = LOGGER.traceEntry("canDelete(): newInstance={}", this.newInstance);

		// can't delete an entry which isn't known
		if (this.newInstance) {
			return (LOGGER.traceExit(entryMessage, Boolean.valueOf(false)));
		}

		boolean readValue;

		// One connection and one statement serve every probe; each ResultSet is closed before the
		// statement runs the next query.
		try (Connection connection = DBConnection.getConnection(); Statement statement = connection.createStatement()) {
			String query;

			// plant variety?
			readValue = false;
			// Same per-product query forms as isCommonNameDuplicate(), here with the int id
			// appended to the text instead of bound as a parameter.
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				query = "select exists (select 1 from plantvariety where plantSpeciesId = " + this.id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from plantvariety where plantSpeciesId = " + this.id
						+ ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from plantvariety where plantSpeciesId = " + this.id
						+ ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw (new GNDBException(
						new IllegalStateException("PlantSpeciesBuilder: canDelete(): no known RDBMS")));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			ResultSet rs = statement.executeQuery(query);
			rs.next();
			// readValue is false on arrival here and at every later probe, because a true value
			// returns at once, so the OR yields just this probe's result.
			readValue = readValue || rs.getBoolean("fred");
			rs.close();
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			// The first referencing table ends the check and later tables are not queried. The
			// probes run in this order: varieties, husbandry, afflictions, groundwork, notes,
			// products, reminders, sale items, to-do entries, review references and cropping
			// records.
			if (readValue) {
				return (LOGGER.traceExit(entryMessage, Boolean.valueOf(false)));
			}

			// husbandry?
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				query = "select exists (select 1 from husbandry where plantSpeciesId = " + this.id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from husbandry where plantSpeciesId = " + this.id
						+ ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from husbandry where plantSpeciesId = " + this.id
						+ ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw (new GNDBException(
						new IllegalStateException("PlantSpeciesBuilder: canDelete(): no known RDBMS")));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			// Reuses the statement; the previous ResultSet was closed just above.
			rs = statement.executeQuery(query);
			rs.next();
			readValue = readValue || rs.getBoolean("fred");
			rs.close();
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			if (readValue) {
				return (LOGGER.traceExit(entryMessage, Boolean.valueOf(false)));
			}

			// affliction event?
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				query = "select exists (select 1 from afflictionevent where plantSpeciesId = " + this.id
						+ ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from afflictionevent where plantSpeciesId = " + this.id
						+ ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from afflictionevent where plantSpeciesId = " + this.id
						+ ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw (new GNDBException(
						new IllegalStateException("PlantSpeciesBuilder: canDelete(): no known RDBMS")));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			rs = statement.executeQuery(query);
			rs.next();
			readValue = readValue || rs.getBoolean("fred");
			rs.close();
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			if (readValue) {
				return (LOGGER.traceExit(entryMessage, Boolean.valueOf(false)));
			}

			// groundwork?
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				query = "select exists (select 1 from groundwork where plantSpeciesId = " + this.id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from groundwork where plantSpeciesId = " + this.id
						+ ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from groundwork where plantSpeciesId = " + this.id
						+ ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw (new GNDBException(
						new IllegalStateException("PlantSpeciesBuilder: canDelete(): no known RDBMS")));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			rs = statement.executeQuery(query);
			rs.next();
			readValue = readValue || rs.getBoolean("fred");
			rs.close();
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			if (readValue) {
				return (LOGGER.traceExit(entryMessage, Boolean.valueOf(false)));
			}

			// plant note?
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				query = "select exists (select 1 from plantnote where plantSpeciesId = " + this.id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from plantnote where plantSpeciesId = " + this.id
						+ ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from plantnote where plantSpeciesId = " + this.id
						+ ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw (new GNDBException(
						new IllegalStateException("PlantSpeciesBuilder: canDelete(): no known RDBMS")));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			rs = statement.executeQuery(query);
			rs.next();
			readValue = readValue || rs.getBoolean("fred");
			rs.close();
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			if (readValue) {
				return (LOGGER.traceExit(entryMessage, Boolean.valueOf(false)));
			}

			// product?
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				query = "select exists (select 1 from product where plantSpeciesId = " + this.id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from product where plantSpeciesId = " + this.id
						+ ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from product where plantSpeciesId = " + this.id
						+ ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw (new GNDBException(
						new IllegalStateException("PlantSpeciesBuilder: canDelete(): no known RDBMS")));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			// A product row that names this species blocks deletion just as a variety does.
			rs = statement.executeQuery(query);
			rs.next();
			readValue = readValue || rs.getBoolean("fred");
			rs.close();
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			if (readValue) {
				return (LOGGER.traceExit(entryMessage, Boolean.valueOf(false)));
			}

			// reminder?
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				query = "select exists (select 1 from reminder where plantSpeciesId = " + this.id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from reminder where plantSpeciesId = " + this.id
						+ ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from reminder where plantSpeciesId = " + this.id
						+ ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw (new GNDBException(
						new IllegalStateException("PlantSpeciesBuilder: canDelete(): no known RDBMS")));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			rs = statement.executeQuery(query);
			rs.next();
			readValue = readValue || rs.getBoolean("fred");
			rs.close();
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			if (readValue) {
				return (LOGGER.traceExit(entryMessage, Boolean.valueOf(false)));
			}

			// sale item?
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				query = "select exists (select 1 from saleitem where plantSpeciesId = " + this.id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from saleitem where plantSpeciesId = " + this.id
						+ ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from saleitem where plantSpeciesId = " + this.id
						+ ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw (new GNDBException(
						new IllegalStateException("PlantSpeciesBuilder: canDelete(): no known RDBMS")));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			rs = statement.executeQuery(query);
			rs.next();
			readValue = readValue || rs.getBoolean("fred");
			rs.close();
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			if (readValue) {
				return (LOGGER.traceExit(entryMessage, Boolean.valueOf(false)));
			}

			// to do list entry?
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				query = "select exists (select 1 from todolist where plantSpeciesId = " + this.id + ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from todolist where plantSpeciesId = " + this.id
						+ ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from todolist where plantSpeciesId = " + this.id
						+ ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw (new GNDBException(
						new IllegalStateException("PlantSpeciesBuilder: canDelete(): no known RDBMS")));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			rs = statement.executeQuery(query);
			rs.next();
			readValue = readValue || rs.getBoolean("fred");
			rs.close();
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			if (readValue) {
				return (LOGGER.traceExit(entryMessage, Boolean.valueOf(false)));
			}

			// review?
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				query = "select exists (select 1 from reviewreferences where plantSpeciesId = " + this.id
						+ ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from reviewreferences where plantSpeciesId = " + this.id
						+ ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from reviewreferences where plantSpeciesId = " + this.id
						+ ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw (new GNDBException(
						new IllegalStateException("PlantSpeciesBuilder: canDelete(): no known RDBMS")));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			rs = statement.executeQuery(query);
			rs.next();
			readValue = readValue || rs.getBoolean("fred");
			rs.close();
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			if (readValue) {
				return (LOGGER.traceExit(entryMessage, Boolean.valueOf(false)));
			}

			// cropping entry?
			switch (DBConnection.DB_IN_USE) {
			case MariaDB:
			case MySQL:
				query = "select exists (select 1 from croppingactual where plantSpeciesId = " + this.id
						+ ") as fred";
				break;
			case hsqldb:
				query = "select exists (select 1 from croppingactual where plantSpeciesId = " + this.id
						+ ") as fred from (values(99))";
				break;
			case MSSQLServer:
				query = "select CASE WHEN EXISTS (select 1 from croppingactual where plantSpeciesId = " + this.id
						+ ") THEN 1 ELSE 0 END as fred";
				break;
			default:
				LOGGER.error("canDelete(): no known rdbms");
				throw (new GNDBException(
						new IllegalStateException("PlantSpeciesBuilder: canDelete(): no known RDBMS")));
			}
			LOGGER.debug("canDelete(): query: {}", query);
			// The last probe; a hit here still returns false before the statement is closed.
			rs = statement.executeQuery(query);
			rs.next();
			readValue = readValue || rs.getBoolean("fred");
			rs.close();
			LOGGER.debug("canDelete(): readValue: {}", readValue);
			if (readValue) {
				return (LOGGER.traceExit(entryMessage, Boolean.valueOf(false)));
			}

			statement.close();
		}
		catch (final SQLException e) {
			LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					Integer.valueOf(e.getErrorCode()), e.getSQLState(), e.getMessage());
			throw (new GNDBException(e, e.getErrorCode(), e.getSQLState()));
		}

		// Reached only when all eleven probes found no row, so readValue is false and the result
		// is true.
		return (LOGGER.traceExit(entryMessage, Boolean.valueOf(!readValue)));
	}

	/**
	 * if the plant species is not referred to by varieties, husbandry etc., delete
	 * it
	 * 
	 * @throws GNDBException wrapping an SQLException
	 */
	@Override
	public void delete() throws GNDBException {
		final EntryMessage entryMessage = LOGGER.traceEntry("delete(): newInstance={}", this.newInstance);

		// can't delete an entry which isn't known
		if (this.newInstance) {
			// A new builder has no row, so delete() returns without touching the database or the
			// cache.
			return;
		}

		// check that this entry is not referred to by child tables
		if (!this.canDelete()) {
			// A referenced species is left in place without an exception, so a caller learns why
			// nothing happened only by calling canDelete() itself.
			return;
		}

		int result = 0;
		final String statement = "delete from plantspecies where plantSpeciesId = " + this.id;
		LOGGER.debug("delete(): query: {}", statement);
		try (Connection connection = DBConnection.getConnection(); Statement exec = connection.createStatement()) {
			// The row count decides what follows: 0 means no row had this id, so the comments, the
			// old object and the cache are left as they were.
			result = exec.executeUpdate(statement);
			LOGGER.debug("delete(): result: {}", result);

			// delete associated comments
			if (result > 0) {
				// Comments are removed only after the species row was deleted, selected by owner
				// id together with the fixed ownerType literal used here.
				String query = "delete from comment where ownerId = " + this.id + " and ownerType = 'PS'";
				final int commentRows = exec.executeUpdate(query);
				LOGGER.debug("delete() comments: result: {}", commentRows);
			}
			exec.close();
		}
		catch (final SQLException e) {
			LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					Integer.valueOf(e.getErrorCode()), e.getSQLState(), e.getMessage());
			throw (new GNDBException(e, e.getErrorCode(), e.getSQLState()));
		}
		// Only a successful delete flags the old object as deleted and drops its cache entry.
		if (result > 0) {
			// flag this entry as deleted
			this.oldInstance.flagDeleted();

			// delete this plantSpecies from the cache
			MySQLCache.cachePlantSpecies.remove(Integer.valueOf(this.id));
		}

		// oldInstance is cleared even when no row was deleted, so a later save() on this builder
		// will not flag the previous object.
		this.oldInstance = null;
		LOGGER.traceExit(entryMessage);
		return;
	}

	/**
	 * create an update statement for this PlantSpecies
	 * 
	 * @throws GNDBException wrapping an SQL error
	 */
	private void doUpdate() throws GNDBException {
		final EntryMessage entryMessage = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}",
				this.newInstance, this.somethingChanged);
		// These guards repeat the caller's checks: a new species has no row to update, and with no
		// changed field the SET list would be empty.
		if (this.newInstance) {
			return;
		}
		if (!this.somethingChanged) {
			return;
		}

		final StringBuilder query = new StringBuilder("update plantspecies set ");
		if (this.changedCropRotationGroupId) {
			query.append("cropRotationGroupId = ?, ");
		}
		if (this.changedCommonName) {
			query.append("commonName = ?, ");
		}
		if (this.changedLatinName) {
			query.append("latinName = ?, ");
		}
		if (this.changedDescription) {
			query.append("description = ?, ");
		}
		if (this.changedUtility) {
			query.append("utility = ?, ");
		}
		if (this.changedHardiness) {
			query.append("hardiness = ?, ");
		}
		if (this.changedLifeType) {
			query.append("lifeType = ?, ");
		}
		if (this.changedPlantType) {
			query.append("plantType = ?, ");
		}
		// Removes the comma and space left after the last column. For example, with only
		// commonName and hardiness changed on id 7 the text becomes: update plantspecies set
		// commonName = ?, hardiness = ? where plantSpeciesId = 7.
		query.delete(query.length() - 2, query.length());
		query.append(" where plantSpeciesId = ").append(this.id);
		LOGGER.debug("doUpdate(): query={} ", query.toString());

		try (Connection connection = DBConnection.getConnection();
				PreparedStatement statement = connection.prepareStatement(query.toString())) {
			// Parameters are bound in the order the columns were appended, so each flag test here
			// must mirror the one above; adding a column means changing both lists.
			int paramCount = 1;
			if (this.changedCropRotationGroupId) {
				// A null group id is written as SQL NULL rather than as 0.
				if (this.cropRotationGroupId == null) {
					LOGGER.debug("doUpdate(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.INTEGER);
				}
				else {
					LOGGER.debug("doUpdate(): param {}={}", Integer.valueOf(paramCount), this.cropRotationGroupId);
					statement.setInt(paramCount++, this.cropRotationGroupId.intValue());
				}
			}
			if (this.changedCommonName) {
				LOGGER.debug("doUpdate(): param {}={}", Integer.valueOf(paramCount), this.commonName);
				statement.setString(paramCount++, this.commonName);
			}
			if (this.changedLatinName) {
				if (this.latinName == null) {
					LOGGER.debug("doUpdate(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("doUpdate(): param {}={}", Integer.valueOf(paramCount), this.latinName);
					statement.setString(paramCount++, this.latinName);
				}
			}
			if (this.changedDescription) {
				if (this.description == null) {
					LOGGER.debug("doUpdate(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("doUpdate(): param {}={}", Integer.valueOf(paramCount), this.description);
					statement.setString(paramCount++, this.description);
				}
			}
			if (this.changedUtility) {
				if (this.utility == null) {
					LOGGER.debug("doUpdate(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("doUpdate(): param {}={}", Integer.valueOf(paramCount), this.utility);
					statement.setString(paramCount++, this.utility);
				}
			}
			if (this.changedHardiness) {
				if (this.hardiness == null) {
					LOGGER.debug("doUpdate(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("doUpdate(): param {}={}", Integer.valueOf(paramCount), this.hardiness);
					statement.setString(paramCount++, this.hardiness);
				}
			}
			if (this.changedLifeType) {
				if (this.lifeType == null) {
					LOGGER.debug("doUpdate(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("doUpdate(): param {}={}", Integer.valueOf(paramCount), this.lifeType);
					statement.setString(paramCount++, this.lifeType);
				}
			}
			if (this.changedPlantType) {
				if (this.plantType == null) {
					LOGGER.debug("doUpdate(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("doUpdate(): param {}={}", Integer.valueOf(paramCount), this.plantType);
					statement.setString(paramCount++, this.plantType);
				}
			}

			statement.executeUpdate();
		}
		catch (final SQLException e) {
			LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					Integer.valueOf(e.getErrorCode()), e.getSQLState(), e.getMessage());
			throw (new GNDBException(e, e.getErrorCode(), e.getSQLState()));
		}
		LOGGER.traceExit(entryMessage);
	}

	/**
	 * create an insert statement for this PlantSpecies
	 * 
	 * @throws GNDBException wrapping an SQL error
	 */
	private void doInsert() throws GNDBException {
		final EntryMessage entryMessage = LOGGER.traceEntry("doInsert(): newInstance={}", this.newInstance);
		if (!this.newInstance) {
			return;
		}
		// canSave() runs the duplicate-name query, so inserting a name already in the table fails
		// here with IllegalStateException before any SQL insert is attempted.
		if (!this.canSave()) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
		}
		// commonName is always the first column of the insert, so it must have been set through
		// commonName().
		if (!this.changedCommonName) {
			throw LOGGER.throwing(Level.ERROR,
					new IllegalStateException("PlantSpeciesBuilder: doInsert(): commonName unspecified"));
		}

		// The other columns appear only when their flag is set, always in this fixed order.
		final StringBuilder query = new StringBuilder("insert into plantspecies (");
		query.append("commonName, ");
		if (this.changedCropRotationGroupId) {
			query.append("cropRotationGroupId, ");
		}
		if (this.changedLatinName) {
			query.append("latinName, ");
		}
		if (this.changedDescription) {
			query.append("description, ");
		}
		if (this.changedUtility) {
			query.append("utility, ");
		}
		if (this.changedHardiness) {
			query.append("hardiness, ");
		}
		if (this.changedLifeType) {
			query.append("lifeType, ");
		}
		if (this.changedPlantType) {
			query.append("plantType, ");
		}
		// Swaps the trailing comma for the closing bracket and the start of the values list. With
		// commonName and hardiness set, 'insert into plantspecies (commonName, hardiness, '
		// becomes '... (commonName, hardiness) values (', and the placeholder step below finishes
		// it as 'values (?, ?)'.
		query.replace(query.length() - 2, query.length(), ") values (");
		query.append("?, ");
		if (this.changedCropRotationGroupId) {
			query.append("?, ");
		}
		if (this.changedLatinName) {
			query.append("?, ");
		}
		if (this.changedDescription) {
			query.append("?, ");
		}
		if (this.changedUtility) {
			query.append("?, ");
		}
		if (this.changedHardiness) {
			query.append("?, ");
		}
		if (this.changedLifeType) {
			query.append("?, ");
		}
		if (this.changedPlantType) {
			query.append("?, ");
		}
		// Same trimming for the placeholder list, which has one ? per column named above.
		query.replace(query.length() - 2, query.length(), ")");
		LOGGER.debug("doInsert(): query={}", query.toString());

		// RETURN_GENERATED_KEYS lets the key the database assigns be read back after the insert.
		try (Connection connection = DBConnection.getConnection();
				PreparedStatement statement = connection.prepareStatement(query.toString(),
						PreparedStatement.RETURN_GENERATED_KEYS)) {
			// Binding order must match the column order built above: commonName first, then each
			// flagged column.
			int paramCount = 1;
			LOGGER.debug("doInsert(): param {}={}", Integer.valueOf(paramCount), this.commonName);
			statement.setString(paramCount++, this.commonName);
			if (this.changedCropRotationGroupId) {
				if (this.cropRotationGroupId == null) {
					LOGGER.debug("doInsert(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.INTEGER);
				}
				else {
					LOGGER.debug("doInsert(): param {}={}", Integer.valueOf(paramCount), this.cropRotationGroupId);
					statement.setInt(paramCount++, this.cropRotationGroupId.intValue());
				}
			}
			if (this.changedLatinName) {
				if (this.latinName == null) {
					LOGGER.debug("doInsert(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("doInsert(): param {}={}", Integer.valueOf(paramCount), this.latinName);
					statement.setString(paramCount++, this.latinName);
				}
			}
			if (this.changedDescription) {
				if (this.description == null) {
					LOGGER.debug("doInsert(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("doInsert(): param {}={}", Integer.valueOf(paramCount), this.description);
					statement.setString(paramCount++, this.description);
				}
			}
			if (this.changedUtility) {
				if (this.utility == null) {
					LOGGER.debug("doInsert(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("doInsert(): param {}={}", Integer.valueOf(paramCount), this.utility);
					statement.setString(paramCount++, this.utility);
				}
			}
			if (this.changedHardiness) {
				if (this.hardiness == null) {
					LOGGER.debug("doInsert(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("doInsert(): param {}={}", Integer.valueOf(paramCount), this.hardiness);
					statement.setString(paramCount++, this.hardiness);
				}
			}
			if (this.changedLifeType) {
				if (this.lifeType == null) {
					LOGGER.debug("doInsert(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("doInsert(): param {}={}", Integer.valueOf(paramCount), this.lifeType);
					statement.setString(paramCount++, this.lifeType);
				}
			}
			if (this.changedPlantType) {
				if (this.plantType == null) {
					LOGGER.debug("doInsert(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("doInsert(): param {}={}", Integer.valueOf(paramCount), this.plantType);
					statement.setString(paramCount++, this.plantType);
				}
			}

			statement.executeUpdate();

			// need to get the generated key
			final ResultSet rs = statement.getGeneratedKeys();
			// One row is inserted, so one generated key is read from column 1; storing it in id
			// lets save() attach comments and reload the cache entry for the new row.
			rs.next();
			final int newKey = rs.getInt(1);
			LOGGER.debug("doInsert(): newId: {}", Integer.valueOf(newKey));
			this.id = newKey;
		}
		catch (final SQLException e) {
			LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					Integer.valueOf(e.getErrorCode()), e.getSQLState(), e.getMessage());
			throw (new GNDBException(e, e.getErrorCode(), e.getSQLState()));
		}
		LOGGER.traceExit(entryMessage);
		return;
	}

	/**
	 * restore PlantSpecies JSON backups into notebook Accept a list of JsonObjects
	 * for efficient database performance.
	 * 
	 * @param jsonList list of JSON objects to be added as PlantSpecies
	 * @throws GNDBException wrapping a SQLException if database accessor throws
	 *                       one
	 */
	void restoreJsonDump(final List<JsonObject> jsonList) throws GNDBException {
		EntryMessage entryMessage = LOGGER.traceEntry("restoreJsonDump(list JSON)");
		// An empty list returns before any connection is opened.
		if (jsonList.isEmpty()) {
			// nothing to do, return
			return;
		}

		// no check for existing data, assume we have SQL UNIQUE errors
		final StringBuilder query = new StringBuilder("insert into plantspecies (");
		// The key column is included so each restored row keeps its original id, which the
		// comments restored below are tied to.
		query.append("plantSpeciesId, ");
		query.append("cropRotationGroupId, ");
		query.append("commonName, ");
		query.append("latinName, ");
		query.append("description, ");
		query.append("utility, ");
		query.append("hardiness, ");
		query.append("lifeType, ");
		query.append("plantType, ");
		query.append("lastUpdated, ");
		query.append("created ");
		query.append(") ");
		// hsqldb needs OVERRIDING SYSTEM VALUE to accept an explicit value for an identity column.
		if (DBConnection.DB_IN_USE == RDBMS_ENUM.hsqldb) {
			query.append(" overriding system value ");
		}
		query.append(" values (");
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		query.append("?, ");
		query.append("? ");
		query.append(")");
		LOGGER.debug("doJsonInsert(): query={}", query.toString());

		try (Connection connection = DBConnection.getConnection();
				PreparedStatement statement = connection.prepareStatement(query.toString())) {
			// turn off autocommit if we can
			connection.setAutoCommit(false);
			// With autocommit off, rows build up until a commit; this counts the objects written
			// since the last one.
			int batchCount = 0;

			// SQL Server rejects explicit identity values unless IDENTITY_INSERT is on for the
			// table.
			if (DBConnection.DB_IN_USE == RDBMS_ENUM.MSSQLServer) {
				connection.createStatement().execute("SET IDENTITY_INSERT plantspecies ON");
			}

			// Each object must be a DUMP of PlantSpecies; a missing JsonMode or JsonNBClass
			// defaults to the expected value and passes. A failed check throws
			// IllegalArgumentException, which the SQLException handler does not catch.
			for (final JsonObject job : jsonList) {
				// check job
				if (!"DUMP".equals(job.getString("JsonMode", "DUMP"))) {
					LOGGER.error("PlantSpecies DUMP object is not DUMP");
					throw (new IllegalArgumentException("PlantSpecies DUMP object is not DUMP"));
				}
				if (!"PlantSpecies".equals(job.getString("JsonNBClass", "PlantSpecies"))) {
					LOGGER.error("PlantSpecies DUMP object is not PlantSpecies");
					throw (new IllegalArgumentException("PlantSpecies DUMP object is not PlantSpecies"));
				}

				// The object is built from the JSON by the PlantSpecies constructor, and its
				// getters supply the column values.
				final PlantSpecies dumpVal = new PlantSpecies(job);
				// A restored row must carry a positive id, since the key is inserted explicitly.
				if (dumpVal.getId() <= 0) {
					LOGGER.error("PlantSpecies DUMP object does not have an id");
					throw (new IllegalArgumentException("PlantSpecies DUMP object does not have an id"));
				}

				int paramCount = 1;
				LOGGER.debug("restoreJsonDump(): param {}={}", Integer.valueOf(paramCount),
						Integer.valueOf(dumpVal.getId()));
				// Binding follows the fixed column list: id, group, commonName, six optional
				// texts, then the two timestamps, eleven parameters in all.
				statement.setInt(paramCount++, dumpVal.getId());
				if (dumpVal.getCropRotationGroupId() == null) {
					LOGGER.debug("restoreJsonDump(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.INTEGER);
				}
				else {
					LOGGER.debug("restoreJsonDump(): param {}={}", Integer.valueOf(paramCount),
							dumpVal.getCropRotationGroupId());
					statement.setInt(paramCount++, dumpVal.getCropRotationGroupId().intValue());
				}
				LOGGER.debug("restoreJsonDump(): param {}={}", Integer.valueOf(paramCount), dumpVal.getCommonName());
				statement.setString(paramCount++, dumpVal.getCommonName());
				// Empty optional values are written as SQL NULL.
				if (dumpVal.getLatinName().isEmpty()) {
					LOGGER.debug("restoreJsonDump(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("restoreJsonDump(): param {}={}", Integer.valueOf(paramCount),
							dumpVal.getLatinName().get());
					statement.setString(paramCount++, dumpVal.getLatinName().get());
				}
				if (dumpVal.getDescription().isEmpty()) {
					LOGGER.debug("restoreJsonDump(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("restoreJsonDump(): param {}={}", Integer.valueOf(paramCount),
							dumpVal.getDescription().get());
					statement.setString(paramCount++, dumpVal.getDescription().get());
				}
				if (dumpVal.getUtility().isEmpty()) {
					LOGGER.debug("restoreJsonDump(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("restoreJsonDump(): param {}={}", Integer.valueOf(paramCount),
							dumpVal.getUtility().get());
					statement.setString(paramCount++, dumpVal.getUtility().get());
				}
				if (dumpVal.getHardiness().isEmpty()) {
					LOGGER.debug("restoreJsonDump(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("restoreJsonDump(): param {}={}", Integer.valueOf(paramCount),
							dumpVal.getHardiness().get());
					statement.setString(paramCount++, dumpVal.getHardiness().get());
				}
				if (dumpVal.getLifeType().isEmpty()) {
					LOGGER.debug("restoreJsonDump(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("restoreJsonDump(): param {}={}", Integer.valueOf(paramCount),
							dumpVal.getLifeType().get());
					statement.setString(paramCount++, dumpVal.getLifeType().get());
				}
				if (dumpVal.getPlantType().isEmpty()) {
					LOGGER.debug("restoreJsonDump(): param {} null", Integer.valueOf(paramCount));
					statement.setNull(paramCount++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("restoreJsonDump(): param {}={}", Integer.valueOf(paramCount),
							dumpVal.getPlantType().get());
					statement.setString(paramCount++, dumpVal.getPlantType().get());
				}
				LOGGER.debug("restoreJsonDump(): param {}={}", Integer.valueOf(paramCount), dumpVal.getLastUpdated());
				// Both timestamps come from the dump; Timestamp.valueOf throws on a null argument,
				// so each object needs lastUpdated and created.
				statement.setTimestamp(paramCount++, Timestamp.valueOf(dumpVal.getLastUpdated()));
				LOGGER.debug("restoreJsonDump(): param {}={}", Integer.valueOf(paramCount), dumpVal.getCreated());
				statement.setTimestamp(paramCount++, Timestamp.valueOf(dumpVal.getCreated()));

				statement.executeUpdate();

				if (!dumpVal.getComments().isEmpty()) {
					// SQL Server allows IDENTITY_INSERT on only one table per session, so it is
					// switched off for this table while the comments are written, then back on for
					// the next species row.
					if (DBConnection.DB_IN_USE == RDBMS_ENUM.MSSQLServer) {
						connection.createStatement().execute("SET IDENTITY_INSERT plantspecies OFF");
					}
					// Comments are written on the same connection, so they join the current
					// uncommitted batch.
					final CommentBuilder builder = new CommentBuilder(NotebookEntryType.PLANTSPECIES, dumpVal.getId());
					builder.doJsonInsert(dumpVal.getComments(), connection);
					if (DBConnection.DB_IN_USE == RDBMS_ENUM.MSSQLServer) {
						connection.createStatement().execute("SET IDENTITY_INSERT plantspecies ON");
					}
				}

				// commit in batches
				batchCount++;
				// Commits after every 51 objects: the count reaches 51 before the test passes,
				// then restarts at 0. Rows in batches already committed stay if a later object
				// fails.
				if (batchCount > 50) {
					connection.commit();
					batchCount = 0;
				}
			}

			// Commits the last partial batch, for example the final 9 objects when the list holds
			// 60.
			connection.commit();
			// Restores normal identity handling for the table on this connection once all rows are
			// in.
			if (DBConnection.DB_IN_USE == RDBMS_ENUM.MSSQLServer) {
				connection.createStatement().execute("SET IDENTITY_INSERT plantspecies OFF");
			}
		}
		catch (final SQLException e) {
			LOGGER.error("restoreJsonDump(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					Integer.valueOf(e.getErrorCode()), e.getSQLState(), e.getMessage());
			throw (new GNDBException(e, e.getErrorCode(), e.getSQLState()));
		}
		LOGGER.traceExit(entryMessage);
		return;
	}

	/**
	 * does this plant species have an ancestor?
	 */
	@Override
	public boolean hasAncestor() throws GNDBException {
		// a PlantSpecies cannot have an ancestor, no-op
		return false;
	}

	/**
	 * find the ancestor history tree of this plant species
	 */
	@Override
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
		// Plant species have no ancestors here, so the tree is always empty.
		return StoryLineTree.emptyTree();
	}

	/**
	 * set this PlantSpecies as a descendant of a PurchaseItem
	 * 
	 * @param purchaseItem a PurchaseItem
	 * @return this builder
	 */
	@Override
	public IPlantSpeciesBuilder ancestor(final IPurchaseItem purchaseItem) throws GNDBException {
		// no-op
		return this;
	}

	/**
	 * set this PlantSpecies as a descendant of Groundwork
	 * 
	 * @param groundwork some groundwork
	 * @return this builder
	 */
	@Override
	public IPlantSpeciesBuilder ancestor(final IGroundwork groundwork) throws GNDBException {
		// no-op
		return this;
	}

	/**
	 * set this PlantSpecies as a descendant of an AfflictionEvent
	 * 
	 * @param affliction some affliction of the PlantSpecies
	 * @return this builder
	 */
	@Override
	public IPlantSpeciesBuilder ancestor(final IAfflictionEvent affliction) throws GNDBException {
		// no-op
		return this;
	}

	/**
	 * set this PlantSpecies as a descendant of a husbandry event
	 * 
	 * @param husbandry some husbandry event
	 * @return this builder
	 */
	@Override
	public IPlantSpeciesBuilder ancestor(final IHusbandry husbandry) throws GNDBException {
		// no-op
		return this;
	}

	/**
	 * set this PlantSpecies as a descendant of a sale of a sale item
	 * 
	 * @param saleItem a sale item
	 * @return this builder
	 */
	@Override
	public IPlantSpeciesBuilder ancestor(final ISaleItem saleItem) throws GNDBException {
		// no-op
		return this;
	}

	/**
	 * does this entry have a descendant?
	 * 
	 * @return always false
	 * @throws GNDBException wrapping an SQLException
	 */
	@Override
	public boolean hasDescendant() throws GNDBException {
		// Plant species have no descendants here, so this is always false.
		return (false);
	}

	/**
	 * get any descendant TreeNodes
	 * 
	 * @return an empty tree
	 * @throws GNDBException wrapping an SQLException
	 */
	@Override
	public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException {
		// Matches hasDescendant(): there is never anything to list.
		return (StoryLineTree.emptyTree());
	}

	/**
	 * not useful adding a descendant, no-op
	 */
	@Override
	public boolean addDescendant(IPurchaseItem purchaseItem) throws GNDBException {
		// no-op
		return false;
	}

	/**
	 * not useful adding a descendant, no-op
	 */
	@Override
	public boolean addDescendant(IGroundwork groundwork) throws GNDBException {
		// no-op
		return false;
	}

	/**
	 * not useful adding a descendant, no-op
	 */
	@Override
	public boolean addDescendant(IAfflictionEvent affliction) throws GNDBException {
		// no-op
		return false;
	}

	/**
	 * not useful adding a descendant, no-op
	 */
	@Override
	public boolean addDescendant(IHusbandry husbandry) throws GNDBException {
		// no-op
		return false;
	}

	/**
	 * not useful adding a descendant, no-op
	 */
	@Override
	public boolean addDescendant(ISaleItem saleItem) throws GNDBException {
		// no-op
		return false;
	}
}
