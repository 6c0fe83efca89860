package uk.co.ixvotro.mysql;

import jakarta.json.JsonObject;

import java.math.BigDecimal;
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

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.ISale;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.ISaleItemBuilder;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.SimpleMoney;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * The MySQLBackend SaleItemBuilder class acts as the intermediary between the MySQLBackend SaleItem class and the
 database 'saleitem' table.
 <p>
 A SaleItemBuilder is either constructed empty (a new instance) or from an existing SaleItem; it holds 'working data'
 values which are compared with the supplied values to detect changes. When {@link ISaleItemBuilder#save()} is called
 the database is inserted into or updated as required and the new/updated SaleItem is returned from the cache.
 A record can also be removed using {@link ISaleItemBuilder#delete()}.
 <p>
 A SaleItemBuilder contains an instance of a DBCommentHandler object, for managing any additions, deletions and
 updates to comments associated with the saleItem instance.
 <p>
 SaleItemBuilder also handles the story line links of the item: an ancestor may be set before saving and
 a leaf entry may be dropped from the story line.
 */

final class SaleItemBuilder implements ISaleItemBuilder {
	private static final Logger LOGGER = LogManager.getLogger();

	/* --- the working data, mostly mapping to DB fields, with flags marking which ones have changed */
	private ISaleItem oldInstance = null;
	/**
	 * This is set at construction. It becomes false after a first save.
	 */
	private boolean newInstance;
	private INotebookEntry newAncestor = null;
	private boolean changedAncestor = false;
	private int id;
	private int saleId;
	private boolean changedSaleId = false;
	private int plantSpeciesId;
	private boolean changedPlantSpeciesId = false;
	private Integer plantVarietyId;
	private boolean changedPlantVarietyId = false;
	private BigDecimal quantity;
	private boolean changedQuantity = false;
	private String unit;
	private boolean changedUnit = false;
	private BigDecimal itemCost;
	private boolean changedItemCost = false;
	private String currency;
	private boolean changedCurrency = false;
	private LocalDateTime lastUpdated;
	private LocalDateTime created;
	/* change tracking and comment handling */
	private boolean somethingChanged = false;
	private boolean changedComments = false;
	/**
	 * The handler collects comment changes until save(), which writes them under this item's id.
	 */
	private DBCommentHandler commentHandler;


	/**
	 Constructor for a new instance, with no existing SaleItem.
	 */
	SaleItemBuilder() {
		this(null);
	}

	/**
	 Constructor for instances that may have an oldVal.
	 <p>
	 If the parameter is null (or has no valid key), the builder is set up for a new instance. Otherwise
	 we copy the contents of the oldVal into the instance variables.
	 *
	 * @param oldInstance the saleItem object being wrapped
	 */
	SaleItemBuilder(final ISaleItem oldInstance) {
		LOGGER.traceEntry("constructor(): oldVal={}", oldInstance);

		/* handle the case where we have no oldVal instance; either the parameter is null or it has no usable key */
		if (oldInstance == null || oldInstance.getKey() == null || !(oldInstance.getKey() instanceof Integer)) {
			this.newInstance = true;
			this.oldInstance = null;
			this.id = -1;
			this.commentHandler = new DBCommentHandler(NotebookEntryType.SALEITEM);
			return;
		}

		this.newInstance = false;
		/* set the oldinstance object */
		this.oldInstance = oldInstance;
		// The MySQL SaleItem exposes its foreign key ids directly. Any other implementation has
		// its ids read from the linked parent objects instead.
		if (oldInstance instanceof SaleItem mySaleItem) {
			this.id = mySaleItem.getId();
			this.saleId = mySaleItem.getSaleId();
			this.plantSpeciesId = mySaleItem.getPlantSpeciesId();
			this.plantVarietyId = mySaleItem.getPlantVarietyId();
			this.quantity = mySaleItem.getQuantity().orElse(null);
			this.unit = mySaleItem.getUnit().orElse(null);
			this.itemCost = mySaleItem.getItemCost().orElse(null);
			this.currency = mySaleItem.getCurrency().orElse(null);
			this.lastUpdated = mySaleItem.getLastUpdated();
			this.created = mySaleItem.getCreated();
		} else {
			Integer key = oldInstance.getKey();
			if (key == null) {
				return;
			}
			if (key instanceof Integer) {
				this.id = key.intValue();
			}
			ISale sale = oldInstance.getSale();
			if (sale == null) {
				// A missing sale or species becomes 0, and canSave treats a saleId of 0 as not
				// set.
				this.saleId = 0;
			} else {
				this.saleId = sale.getKey();
			}
			IPlantSpecies ps = oldInstance.getPlantSpecies();
			if (ps == null) {
				this.plantSpeciesId = 0;
			} else {
				this.plantSpeciesId = ps.getKey();
			}
			Object pv = oldInstance.getPlantVariety().orElse(null);
			if (pv == null) {
				this.plantVarietyId = null;
			} else {
				this.plantVarietyId = ((IPlantVariety) pv).getKey();
			}
			this.quantity = oldInstance.getQuantity().orElse(null);
			this.unit = oldInstance.getUnit().orElse(null);
			this.itemCost = oldInstance.getItemCost().orElse(null);
			this.currency = oldInstance.getCurrency().orElse(null);
			this.lastUpdated = oldInstance.getLastUpdated();
			this.created = oldInstance.getCreated();
		}

		// The comment handler is bound to the existing id, so comment edits made before save()
		// attach to this record.
		this.commentHandler = new DBCommentHandler(NotebookEntryType.SALEITEM, Integer.valueOf(this.id));
		LOGGER.traceExit();
	}

	/**
	 Set the field in the instance data.
	 @param saleId the saleId to set
	 @return this
	 */
	ISaleItemBuilder saleId(int saleId) {
		LOGGER.traceEntry("saleId(): oldVal={}, newVal={}", this.saleId, saleId);
		/* only flag a change if the value really differs */
		if(this.saleId == saleId) {
			return this;
		}
		this.saleId = saleId;
		this.changedSaleId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public ISaleItemBuilder sale(final ISale sale) {
		LOGGER.traceEntry("sale(): oldVal={}, newVal={}", this.saleId, sale);
		if (sale == null) {
			return this;
		}
		/* only flag a change if the value really differs */
		if (this.saleId == sale.getKey().intValue()) {
			return this;
		}
		this.saleId = sale.getKey().intValue();
		this.changedSaleId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	/**
	 Set the field in the instance data.
	 @param plantSpeciesId the plantSpecies to set
	 @return this
	 */
	ISaleItemBuilder plantSpeciesId(int plantSpeciesId) {
		LOGGER.traceEntry("plantSpeciesId(): oldVal={}, newVal={}", this.plantSpeciesId, plantSpeciesId);
		/* only flag a change if the value really differs */
		if(this.plantSpeciesId == plantSpeciesId) {
			return this;
		}
		this.plantSpeciesId = plantSpeciesId;
		this.changedPlantSpeciesId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public ISaleItemBuilder plantSpecies(final IPlantSpecies plantSpecies) {
		LOGGER.traceEntry("plantSpecies(): oldVal={}, newVal={}", this.plantSpeciesId, plantSpecies);
		if (plantSpecies == null) {
			return this;
		}
		/* only flag a change if the value really differs */
		if (this.plantSpeciesId == plantSpecies.getKey().intValue()) {
			return this;
		}
		if (plantSpecies == null) {
			this.plantSpeciesId = 0;
			if (this.plantVarietyId != null) {
				this.plantVarietyId = null;
				this.changedPlantVarietyId = true;
			}
		} else {
			this.plantSpeciesId = plantSpecies.getKey().intValue();
			/* a new species invalidates any variety */
			if (this.plantVarietyId != null) {
				this.plantVarietyId = null;
				this.changedPlantVarietyId = true;
			}
		}
		this.changedPlantSpeciesId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	/**
	 Set the field in the instance data.
	 @param plantVarietyId the plantVariety to set
	 @return this
	 */
	ISaleItemBuilder plantVarietyId(int plantVarietyId) {
		LOGGER.traceEntry("plantVarietyId(): oldVal={}, newVal={}", this.plantVarietyId, plantVarietyId);
		/* only flag a change if the value really differs */
		if(this.plantVarietyId != null && this.plantVarietyId.intValue() == plantVarietyId) {
			return this;
		}
		this.plantVarietyId = plantVarietyId;
		this.changedPlantVarietyId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public ISaleItemBuilder plantVariety(final IPlantVariety plantVariety) {
		LOGGER.traceEntry("plantVariety(): oldVal={}, newVal={}", this.plantVarietyId, plantVariety);
		/* if its a null plantVariety, then we're nulling the previous value; skip if both null - nothing to change */
		if (plantVariety == null && this.plantVarietyId == null) {
			return this;
		}
		/* none are null so if they're the same then no change needed */
		if (plantVariety != null && this.plantVarietyId != null && this.plantVarietyId.equals(plantVariety.getKey())) {
			return this;
		}
		// A null argument clears the variety but leaves the species as it is.
		if (plantVariety == null) {
			this.plantVarietyId = null;
		} else {
			this.plantVarietyId = plantVariety.getKey();
			/* check and set plantspecies as well */
			Integer newSpecies = plantVariety.getPlantSpecies().getKey();
			if (!newSpecies.equals(this.plantSpeciesId)) {
				this.plantSpeciesId = newSpecies;
				this.changedPlantSpeciesId = true;
			}
		}
		this.changedPlantVarietyId = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public ISaleItemBuilder quantity(final BigDecimal quantity) {
		LOGGER.traceEntry("quantity(): oldVal={}, newVal={}", this.quantity, quantity);
		if (quantity == null && this.quantity == null) {
			return this;
		}
		/* none are null so if they're the same then no change needed */
		if (quantity != null && this.quantity != null && quantity.equals(this.quantity)) {
			return this;
		}
		this.quantity = quantity;
		this.changedQuantity = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public ISaleItemBuilder unit(final String unit) {
		LOGGER.traceEntry("unit(): oldVal={}, newVal={}", this.unit, unit);
		if (unit == null && this.unit == null) {
			return this;
		}
		/* none are null so if they're the same then no change needed */
		if (unit != null && this.unit != null && unit.equals(this.unit)) {
			return this;
		}
		this.unit = unit;
		this.changedUnit = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public ISaleItemBuilder itemCost(final BigDecimal itemCost) {
		LOGGER.traceEntry("itemCost(): oldVal={}, newVal={}", this.itemCost, itemCost);
		if (itemCost == null && this.itemCost == null) {
			return this;
		}
		/* none are null so if they're the same then no change needed */
		if (itemCost != null && this.itemCost != null && itemCost.equals(this.itemCost)) {
			return this;
		}
		this.itemCost = itemCost;
		this.changedItemCost = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public ISaleItemBuilder currency(final String currency) {
		LOGGER.traceEntry("currency(): oldVal={}, newVal={}", this.currency, currency);
		if (currency == null && this.currency == null) {
			return this;
		}
		/* none are null so if they're the same then no change needed */
		if (currency != null && this.currency != null && currency.equals(this.currency)) {
			return this;
		}
		this.currency = currency;
		this.changedCurrency = true;
		this.somethingChanged = true;
		LOGGER.traceExit();
		return this;
	}

	@Override
	public ISaleItemBuilder itemPrice(final SimpleMoney itemPrice) {
		LOGGER.traceEntry("itemPrice({})", itemPrice);
		// A null price clears both the currency and the cost. Otherwise both are set from the
		// money value, and each setter records only a real change.
		if (itemPrice == null) {
			this.currency(null);
			this.itemCost(null);
		} else {
			// The currency is stored as its currency code string, not as a Currency object.
			this.currency(itemPrice.currency().getCurrencyCode());
			this.itemCost(itemPrice.amount());
		}
		LOGGER.traceExit();
		return this;
	}

	@Override
	public ISaleItemBuilder addComment(final String... comments) {
		LOGGER.traceEntry("addComment[array]()");
		this.commentHandler.addComment(comments);
		/* ensure that the changedComments flag is correctly set */
		this.changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	@Override
	public ISaleItemBuilder addComment(final List<String> comments) {
		LOGGER.traceEntry("addComment<list>()");
		this.commentHandler.addComment(comments);
		/* ensure that the changedComments flag is correctly set */
		this.changedComments = commentHandler.isChangedComments();
		LOGGER.traceExit("addComment");
		return this;
	}

	/**
	 Flag that ids of comments should be deleted; delegate to comments handler and copy its changedComments flag.

	 @param comments one or more comment object ids to be deleted
	 @return this
	 */
	ISaleItemBuilder deleteComment(final int... comments) {
		EntryMessage entry = LOGGER.traceEntry("deleteComment()");
		this.commentHandler.deleteComment(comments);
		this.changedComments = this.commentHandler.isChangedComments();
		LOGGER.traceExit(entry);
		return this;
	}

	@Override
	public ISaleItemBuilder deleteComment(final IComment... comments) {
		EntryMessage entry = LOGGER.traceEntry("deleteComment()");
		this.commentHandler.deleteComment(comments);
		this.changedComments = this.commentHandler.isChangedComments();
		LOGGER.traceExit(entry);
		return this;
	}

	@Override
	public ISaleItemBuilder deleteComment(final List<IComment> comments) {
		EntryMessage entry = LOGGER.traceEntry("deleteComment()");
		this.commentHandler.deleteComment(comments);
		this.changedComments = this.commentHandler.isChangedComments();
		LOGGER.traceExit(entry);
		return this;
	}

	@Override
	public ISaleItemBuilder changeComment(final IComment comment, final String newComment) {
		EntryMessage entry = LOGGER.traceEntry("changeComment()");
		this.commentHandler.changeComment(comment, newComment);
		this.changedComments = this.commentHandler.isChangedComments();
		LOGGER.traceExit(entry);
		return this;
	}

	@Override
	public ISaleItemBuilder changeComment(final IComment comment, final LocalDate newDate) {
		EntryMessage entry = LOGGER.traceEntry("changeComment()");
		this.commentHandler.changeComment(comment, newDate);
		this.changedComments = this.commentHandler.isChangedComments();
		LOGGER.traceExit(entry);
		return this;
	}

	@Override
	public ISaleItemBuilder changeComment(final IComment comment, final LocalDate newDate, final String newText) {
		EntryMessage entry = LOGGER.traceEntry("changeComment()");
		this.commentHandler.changeComment(comment, newDate, newText);
		this.changedComments = this.commentHandler.isChangedComments();
		LOGGER.traceExit(entry);
		return this;
	}

	/**
	 This method writes the SaleItemBuilder's data contents to the database; it either inserts or updates the
	 data, then uses the 'id' to have the DBCommentHandler write the comments, and records any new ancestor.
	 * @return the instance of SaleItem that represents the data written to the DB (or, if there are no updates to the data,
	 the cached instance).
	 @throws GNDBException on database error
	 */
	@Override
	public ISaleItem save() throws GNDBException {
		EntryMessage entry = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, " +
						"changedComments: {}, changedAncestor: {}",
				somethingChanged, newInstance, changedComments, changedAncestor);
		/* if nothing is changed, do nothing and return cached object */
		if (!this.somethingChanged && !this.newInstance && !this.changedComments && !this.changedAncestor) {
			LOGGER.traceExit("nothing changed");
			return MySQLCache.cacheSaleItem.get(this.id);
		}

		// The row must be written first, so that a new instance has its generated id before the
		// comments and the story line link refer to it.
		if (newInstance) {
			doInsert();
		} else if (this.somethingChanged) {
			doUpdate();
		}
		if (this.changedComments) {
			// The parent id is set again because a new instance only gets its id in doInsert.
			commentHandler.setParentId(this.id);
			commentHandler.save();
		}
		// The link is written after the insert, because it needs this item's id.
		if (this.changedAncestor) {
			setAncestor(newAncestor);
		}

		// Dropping the stale cache entry forces the fetch below to reload the row. A new instance
		// has no cache entry yet.
		if (!newInstance && (this.somethingChanged || this.changedComments)) {
			MySQLCache.cacheSaleItem.remove(this.id);
		}
		/* we can return the saleItem from the cache now; because we attempted to remove it - that will force a reload (as required) */
		new SaleItemLister().id(this.id).fetch();
		ISaleItem newItem = MySQLCache.cacheSaleItem.get(this.id);
		/* we need to tag the Java Collection cache so that any in-memory references to the saleItem are not at risk... */
		if (oldInstance != null) {
			oldInstance.flagReplaced(newItem);
		}
		/* and the parent entries need flagging too */
		if (newInstance) {
			/* must have a saleId */
			MySQLCache.cacheSale.get(this.saleId).flagChildAdded(newItem);
			if (this.changedPlantSpeciesId) {
				MySQLCache.cachePlantSpecies.get(this.plantSpeciesId).flagChildAdded(newItem);
			}
			/* may have a plantVarietyId */
			if (this.changedPlantVarietyId && this.plantVarietyId != null) {
				MySQLCache.cachePlantVariety.get(this.plantVarietyId).flagChildAdded(newItem);
			}
		} else {
			// When a parent key moved, the old parent drops the old instance and the new parent
			// gains the reloaded item, so in-memory child lists stay consistent.
			if (this.changedSaleId) {
				if (oldInstance != null) {
					MySQLCache.cacheSale.get(oldInstance.getSale().getKey()).flagChildDeleted(oldInstance);
				}
				MySQLCache.cacheSale.get(newItem.getSale().getKey()).flagChildAdded(newItem);
			}
			if (this.changedPlantSpeciesId) {
				if (oldInstance != null) {
					MySQLCache.cachePlantSpecies.get(oldInstance.getPlantSpecies().getKey()).flagChildDeleted(oldInstance);
				}
				MySQLCache.cachePlantSpecies.get(newItem.getPlantSpecies().getKey()).flagChildAdded(newItem);
			}
			if (this.changedPlantVarietyId) {
				if (oldInstance != null) {
					oldInstance.getPlantVariety().ifPresent(pv ->
							MySQLCache.cachePlantVariety.get(pv.getKey()).flagChildDeleted(oldInstance));
				}
				newItem.getPlantVariety().ifPresent(pv ->
						MySQLCache.cachePlantVariety.get(pv.getKey()).flagChildAdded(newItem));
			}
		}
		/* we reset all the 'changed' flags here, as the state of this builder is 'changes saved' from this point onwards */
		this.oldInstance = newItem;
		this.newInstance = false;
		this.somethingChanged = false;
		this.changedComments = false;
		this.changedAncestor = false;
		this.changedSaleId = false;
		this.changedPlantSpeciesId = false;
		this.changedPlantVarietyId = false;
		this.changedQuantity = false;
		this.changedUnit = false;
		this.changedItemCost = false;
		this.changedCurrency = false;
		LOGGER.traceExit(entry);
		return newItem;
	}

	@Override
	public boolean needSave() {
		return this.somethingChanged || this.changedComments || this.changedAncestor;
	}

	/**
	 Check that instance data passes viability tests - required fields are entered.
	 The sale must be set, so we test for saleId > 0
	 * @return true if criteria are met
	 */
	@Override
	public boolean canSave() {
		LOGGER.traceEntry("canSave(): newInstance={}", newInstance);
		/* if there is nothing to be saved, there is nothing to stop a save */
		if (!this.needSave()) {
			return true;
		}
		// The sale is mandatory. 0 or below means it was never set.
		if (this.saleId <= 0) {
			LOGGER.debug("saleId not set");
			return false;
		}
		return true;
	}
	/**
	 * Tells if builder can delete the object it represents; which means it returns true only if the object
	 * is persisted in the database and it has no ancestor or descendant links.
	 * <p>
	 *     We check the story line index table for any references to the builder object.
	 * @return true if the object can be deleted, false otherwise.
	 * @throws GNDBException on database error
	 */
	@Override
	public boolean canDelete() throws GNDBException {
		EntryMessage entry = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);
		/* if we don't have an instance created in the database then canDelete returns false as no deletion possible */
		if (newInstance) {
			return LOGGER.traceExit(entry, Boolean.valueOf(false));
		}

		String query;
		String fieldName = "fred";
		boolean readValue;
		int result = 0;
		try (Connection con = DBConnection.getConnection(); Statement st = con.createStatement();) {
			/* set up the query, as per the SQL standard */
			query = "select exists (select 1 from storylineindex where (ancestorId = " + id + " and ancestorType = 'SI') " +
					"or (descendantId = " + id + " and descendantType = 'SI')) as " + fieldName;
			/* adjust for hsqldb and mssql */
			switch(DBConnection.DB_IN_USE) {
				case MariaDB -> {
				}
				case MySQL -> {
				}
				case hsqldb -> {
					// hsqldb needs a FROM clause on a select, so a one-row values table is
					// appended. The other databases accept the bare select exists(...).
					query += " from (values(99))";
				}
				case MSSQLServer -> {
					// SQL Server cannot select a boolean expression directly, so EXISTS is mapped
					// to 1 or 0. getBoolean below reads 1 as true.
					query = "select CASE WHEN EXISTS (select 1 from storylineindex where (ancestorId = " + id + " and ancestorType = 'SI') " +
							"OR (descendantId = " + id + " and descendantType = 'SI')) THEN 1 ELSE 0 END as " + fieldName;
				}
				default -> {
					LOGGER.error("canDelete(): no known rdbms");
					throw new GNDBException(new IllegalStateException("AfflictionBuilder: canDelete(): no known RDBMS"));
				}
			}
			LOGGER.debug("canDelete(): query: {}", query);
			try (ResultSet rs = st.executeQuery(query)) {
				rs.next();
				// The value is read by the alias fieldName, so the alias in every query variant
				// must match it.
				readValue = rs.getBoolean(fieldName);
				rs.close();
				LOGGER.debug("canDelete(): readValue: {}", readValue);
				/* deduce the return value from the query value read back */
				if (readValue) {
					return LOGGER.traceExit(entry, Boolean.valueOf(false));
				}
				st.close();
			}
		} catch (SQLException sql2) {
			LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					sql2.getErrorCode(), sql2.getSQLState(), sql2.getMessage());
			throw new GNDBException(sql2, sql2.getErrorCode(), sql2.getSQLState());
		}
		/* if the queried value was false - i.e. the records did not exist - then we can return true */
		return LOGGER.traceExit(entry, Boolean.valueOf(!readValue));
	}

	/**
	 * Delete the object that this builder represents, and its comments, from the database, if
	 * {@link #canDelete()} allows it.
	 * @throws GNDBException if the backing store fails.
	 */
	@Override
	public void delete() throws GNDBException {
		EntryMessage entry = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
		/* if we don't have an instance created in the database then deleted() returns immediately */
		if (newInstance) {
			return;
		}
		// Items that take part in a story line are left in place. This returns silently, without
		// an error.
		if (!canDelete()) {
			return;
		}
		String query;
		int result = 0;
		query = "delete from saleitem where saleItemId = " + id;
		LOGGER.debug("delete(): query: {}", query);

		try (Connection con = DBConnection.getConnection(); Statement st = con.createStatement();) {
			result = st.executeUpdate(query);
			LOGGER.debug("delete(): result: {}", result);
			/* only remove the comments if the item was deleted */
			if (result > 0) {
				int numComments = st.executeUpdate("delete from comment where ownerId = " + id + " and ownerType = 'SI'");
				LOGGER.debug("delete() comments: result: {}", numComments);
			}
			st.close();
		} catch (SQLException sql2) {
			LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					sql2.getErrorCode(), sql2.getSQLState(), sql2.getMessage());
			throw new GNDBException(sql2, sql2.getErrorCode(), sql2.getSQLState());
		}
		/* now we need to update the cache */
		if (result > 0) {
			oldInstance.flagDeleted();
			MySQLCache.cacheSaleItem.remove(this.id);
			MySQLCache.cacheSale.get(oldInstance.getSale().getKey()).flagChildDeleted(oldInstance);
			MySQLCache.cachePlantSpecies.get(oldInstance.getPlantSpecies().getKey()).flagChildDeleted(oldInstance);
			oldInstance.getPlantVariety().ifPresent(plantVariety ->
					MySQLCache.cachePlantVariety.get(plantVariety.getKey()).flagChildDeleted(oldInstance));
		}
		this.oldInstance = null;
		LOGGER.traceExit(entry);
		return;
	}

	/**
	 Updates the changed fields of an existing record; invoked by the save method.
	 * @throws GNDBException on database error
	 */
	private void doUpdate() throws GNDBException {
		EntryMessage entry = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);
		/* if this is a new instance then doUpdate() returns immediately */
		if (newInstance) {
			return;
		}
		// Nothing has changed, so there is nothing to update.
		if (!somethingChanged) {
			return;
		}

		/* set up the query and so forth */
		StringBuilder queryBuilder = new StringBuilder("update saleitem set ");

		if (this.changedSaleId) {
			queryBuilder.append("saleId = ?, ");
		}
		if (this.changedPlantSpeciesId) {
			queryBuilder.append("plantSpeciesId = ?, ");
		}
		if (this.changedPlantVarietyId) {
			queryBuilder.append("plantVarietyId = ?, ");
		}
		if (this.changedQuantity) {
			queryBuilder.append("quantity = ?, ");
		}
		if (this.changedUnit) {
			queryBuilder.append("unit = ?, ");
		}
		if (this.changedItemCost) {
			queryBuilder.append("itemCost = ?, ");
		}
		if (this.changedCurrency) {
			queryBuilder.append("currency = ?, ");
		}

		// Strip the final ", " left by the last appended column. This is only reached when
		// somethingChanged is true, and every setter that sets it also sets one of the per-column
		// flags, so at least one "col = ?" is present. That keeps the statement from ending as
		// "update saleitem se".
		queryBuilder.delete(queryBuilder.length() - 2, queryBuilder.length());
		queryBuilder.append(" where saleItemId = ").append(id);
		LOGGER.debug("doUpdate(): query={} ", queryBuilder.toString());

		/* this is the PreparedStatement route variant*/
		try (Connection con = DBConnection.getConnection();
			 PreparedStatement pstmt = con.prepareStatement(queryBuilder.toString());) {
			// Parameters are bound in exactly the same order and under the same flags as the
			// columns were appended above. A column added to one list but not the other shifts
			// every later position.
			int pos = 1;
			if (this.changedSaleId) {
				LOGGER.debug("doUpdate(): param {}={}", pos, saleId);
				pstmt.setInt(pos++, saleId);
			}
			if (this.changedPlantSpeciesId) {
				LOGGER.debug("doUpdate(): param {}={}", pos, plantSpeciesId);
				pstmt.setInt(pos++, plantSpeciesId);
			}
			if (this.changedPlantVarietyId) {
				if (plantVarietyId == null) {
					LOGGER.debug("doUpdate(): param {} null", pos);
					pstmt.setNull(pos++, Types.INTEGER);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", pos, plantVarietyId);
					pstmt.setInt(pos++, plantVarietyId);
				}
			}
			if (this.changedQuantity) {
				if (quantity == null) {
					LOGGER.debug("doUpdate(): param {} null", pos);
					pstmt.setNull(pos++, Types.NUMERIC);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", pos, quantity);
					pstmt.setBigDecimal(pos++, quantity);
				}
			}
			if (this.changedUnit) {
				if (unit == null) {
					LOGGER.debug("doUpdate(): param {} null", pos);
					pstmt.setNull(pos++, Types.VARCHAR);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", pos, unit);
					pstmt.setString(pos++, unit);
				}
			}
			if (this.changedItemCost) {
				if (itemCost == null) {
					LOGGER.debug("doUpdate(): param {} null", pos);
					pstmt.setNull(pos++, Types.NUMERIC);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", pos, itemCost);
					pstmt.setBigDecimal(pos++, itemCost);
				}
			}
			if (this.changedCurrency) {
				if (currency == null) {
					LOGGER.debug("doUpdate(): param {} null", pos);
					pstmt.setNull(pos++, Types.VARCHAR);
				} else {
					LOGGER.debug("doUpdate(): param {}={}", pos, currency);
					pstmt.setString(pos++, currency);
				}
			}

			pstmt.executeUpdate();
			pstmt.close();

		} catch (SQLException sql2) {
			LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					sql2.getErrorCode(), sql2.getSQLState(), sql2.getMessage());
			throw new GNDBException(sql2, sql2.getErrorCode(), sql2.getSQLState());
		}
		LOGGER.traceExit(entry);
	}

	/**
	 Inserts a new record into the database 'saleitem' table and records the generated id; invoked by the save method.
	 @throws GNDBException on database error
	 */
	private void doInsert() throws GNDBException {
		EntryMessage entry = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
		/* if this isn't a new instance then we can do nothing */
		if (!newInstance) {
			return;
		}
		// canSave only checks that a sale is set. The two checks below also require that the sale
		// and the species were explicitly supplied to this builder.
		if (!canSave()) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
		}
		/* and check for essential fields */
		if (!changedSaleId) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("SaleItemBuilder: doInsert(): saleId unspecified"));
		}
		if (!changedPlantSpeciesId) {
			throw LOGGER.throwing(Level.ERROR, new IllegalStateException("SaleItemBuilder: doInsert(): plantSpeciesId unspecified"));
		}
		int newId;
		/* first the field names */
		StringBuilder queryBuilder = new StringBuilder("insert into saleitem (");
		queryBuilder.append("saleId, ");
		queryBuilder.append("plantSpeciesId, ");

		if (changedPlantVarietyId) {
			queryBuilder.append("plantVarietyId, ");
		}
		if (changedQuantity) {
			queryBuilder.append("quantity, ");
		}
		if (changedUnit) {
			queryBuilder.append("unit, ");
		}
		if (changedItemCost) {
			queryBuilder.append("itemCost, ");
		}
		if (changedCurrency) {
			queryBuilder.append("currency, ");
		}

		// Swap the trailing ", " for the closing bracket and the start of the values list. For
		// example "insert into saleitem (saleId, plantSpeciesId, " becomes "insert into saleitem
		// (saleId, plantSpeciesId) values (". The placeholder list below must then add one "?" for
		// each optional column added above, in the same order.
		queryBuilder.replace(queryBuilder.length() - 2, queryBuilder.length(), ") values (");
		/* now the values place holders */
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");

		if (changedPlantVarietyId) {
			queryBuilder.append("?, ");
		}
		if (changedQuantity) {
			queryBuilder.append("?, ");
		}
		if (changedUnit) {
			queryBuilder.append("?, ");
		}
		if (changedItemCost) {
			queryBuilder.append("?, ");
		}
		if (changedCurrency) {
			queryBuilder.append("?, ");
		}

		/* finish it */
		queryBuilder.replace(queryBuilder.length() - 2, queryBuilder.length(), ")");

		LOGGER.debug("doInsert(): query={}", queryBuilder.toString());

		/* this is the PreparedStatement route variant*/
		try (Connection con = DBConnection.getConnection();
			 PreparedStatement pstmt = con.prepareStatement(queryBuilder.toString(), Statement.RETURN_GENERATED_KEYS);) {
			// saleId and plantSpeciesId always take positions 1 and 2, because they are always
			// listed. The optional columns follow in the order in which their names were appended.
			int pos = 1;
			LOGGER.debug("doInsert(): param {}={}", pos, saleId);
			pstmt.setInt(pos++, this.saleId);
			LOGGER.debug("doInsert(): param {}={}", pos, plantSpeciesId);
			pstmt.setInt(pos++, this.plantSpeciesId);
			if (changedPlantVarietyId) {
				if (plantVarietyId == null) {
					LOGGER.debug("doInsert(): param {} null", pos);
					pstmt.setNull(pos++, Types.INTEGER);
				} else {
					LOGGER.debug("doInsert(): param {}={}", pos, plantVarietyId);
					pstmt.setInt(pos++, this.plantVarietyId);
				}
			}
			if (changedQuantity) {
				if (quantity == null) {
					LOGGER.debug("doInsert(): param {} null", pos);
					pstmt.setNull(pos++, Types.NUMERIC);
				} else {
					LOGGER.debug("doInsert(): param {}={}", pos, quantity);
					pstmt.setBigDecimal(pos++, this.quantity);
				}
			}
			if (changedUnit) {
				if (unit == null) {
					LOGGER.debug("doInsert(): param {} null", pos);
					pstmt.setNull(pos++, Types.VARCHAR);
				} else {
					LOGGER.debug("doInsert(): param {}={}", pos, unit);
					pstmt.setString(pos++, this.unit);
				}
			}
			if (changedItemCost) {
				if (itemCost == null) {
					LOGGER.debug("doInsert(): param {} null", pos);
					pstmt.setNull(pos++, Types.NUMERIC);
				} else {
					LOGGER.debug("doInsert(): param {}={}", pos, itemCost);
					pstmt.setBigDecimal(pos++, this.itemCost);
				}
			}
			if (changedCurrency) {
				if (currency == null) {
					LOGGER.debug("doInsert(): param {} null", pos);
					pstmt.setNull(pos++, Types.VARCHAR);
				} else {
					LOGGER.debug("doInsert(): param {}={}", pos, currency);
					pstmt.setString(pos++, this.currency);
				}
			}
			pstmt.executeUpdate();
			// The generated key is the new saleItemId. It is stored in id for the comment and
			// cache steps in save().
			ResultSet rs = pstmt.getGeneratedKeys();
			rs.next();
			newId = rs.getInt(1);
			LOGGER.debug("doInsert(): newId: {}", newId);
			this.id = newId;
		} catch (SQLException sql2) {
			LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					sql2.getErrorCode(), sql2.getSQLState(), sql2.getMessage());
			throw new GNDBException(sql2, sql2.getErrorCode(), sql2.getSQLState());
		}
		LOGGER.traceExit(entry);
	}

	/**
	 * This is the operation that inserts records from a JSON dump of a number of SaleItem records into
	 * the database, keeping their ids, along with their comments.
	 * @param saleItemXOList a List of JSON objects from the dump
	 * @throws GNDBException on exception based failure
	 */
	void restoreJsonDump(List<JsonObject> saleItemXOList) throws GNDBException {
		EntryMessage entry = LOGGER.traceEntry("restoreJsonDump(list JSON)");

		if (saleItemXOList.isEmpty()) {
			return;
		}

		/* set up the query and so forth */
		StringBuilder queryBuilder = new StringBuilder("insert into saleitem (");
		queryBuilder.append("saleItemId, ");
		queryBuilder.append("saleId, ");
		queryBuilder.append("plantSpeciesId, ");
		queryBuilder.append("plantVarietyId, ");
		queryBuilder.append("quantity, ");
		queryBuilder.append("unit, ");
		queryBuilder.append("itemCost, ");
		queryBuilder.append("currency, ");
		queryBuilder.append("lastUpdated, ");
		queryBuilder.append("created)");
		// hsqldb ONLY - add the overriding system value phrase
		if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
			queryBuilder.append(" overriding system value ");
		}
		queryBuilder.append(" values (");

		/* now the values place holders - same set as fields listed */
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?, ");
		queryBuilder.append("?)");

		LOGGER.debug("restoreJsonDump(): query={}", queryBuilder.toString());

		try (Connection con = DBConnection.getConnection();
			 PreparedStatement pstmt = con.prepareStatement(queryBuilder.toString());) {
			/* commit in chunks rather than per record */
			con.setAutoCommit(false);
			int i = 0;    // Number of uncommitted records
			/* mssql does not allow explicit values for an identity field unless identity insert is turned on;
			turn it on for the load and off again at the end */
			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				// The explicit saleItemId values from the dump can only be written into the
				// identity column while this is on. The matching OFF is issued after the final
				// commit.
				con.createStatement().execute("SET IDENTITY_INSERT saleitem ON");
			}
			for (JsonObject xo : saleItemXOList) {
				// The mode and class keys default to the expected values when they are absent, so
				// an object without them is accepted. Only an explicit different value is
				// rejected.
				if (!"DUMP".equals(xo.getString("JsonMode", "DUMP"))) {
					LOGGER.error("SaleItem DUMP object is not DUMP");
					throw new IllegalArgumentException("SaleItem DUMP object is not DUMP");
				}
				if (!"SaleItem".equals(xo.getString("JsonNBClass", "SaleItem"))) {
					LOGGER.error("SaleItem DUMP object is not SaleItem");
					throw new IllegalArgumentException("SaleItem DUMP object is not SaleItem");
				}
				SaleItem saleItem = new SaleItem(xo);
				/* a dumped record must carry its id */
				if (saleItem.getId() <= 0) {
					LOGGER.error("SaleItem DUMP object does not have an id");
					throw new IllegalArgumentException("SaleItem DUMP object does not have an id");
				}
				int pos = 1;
				LOGGER.debug("restoreJsonDump(): param {}={}", pos, saleItem.getId());
				pstmt.setInt(pos++, saleItem.getId());
				LOGGER.debug("restoreJsonDump(): param {}={}", pos, saleItem.getSaleId());
				pstmt.setInt(pos++, saleItem.getSaleId());
				LOGGER.debug("restoreJsonDump(): param {}={}", pos, saleItem.getPlantSpeciesId());
				pstmt.setInt(pos++, saleItem.getPlantSpeciesId());
				if (saleItem.getPlantVarietyId() == null) {
					LOGGER.debug("restoreJsonDump(): param {} null", pos);
					pstmt.setNull(pos++, Types.INTEGER);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", pos, saleItem.getPlantVarietyId());
					pstmt.setInt(pos++, saleItem.getPlantVarietyId());
				}
				if (saleItem.getQuantity().isEmpty()) {
					LOGGER.debug("restoreJsonDump(): param {} null", pos);
					pstmt.setNull(pos++, Types.NUMERIC);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", pos, saleItem.getQuantity().get());
					pstmt.setBigDecimal(pos++, saleItem.getQuantity().get());
				}
				if (saleItem.getUnit().isEmpty()) {
					LOGGER.debug("restoreJsonDump(): param {} null", pos);
					pstmt.setNull(pos++, Types.VARCHAR);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", pos, saleItem.getUnit().get());
					pstmt.setString(pos++, saleItem.getUnit().get());
				}
				if (saleItem.getItemCost().isEmpty()) {
					LOGGER.debug("restoreJsonDump(): param {} null", pos);
					pstmt.setNull(pos++, Types.NUMERIC);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", pos, saleItem.getItemCost().get());
					pstmt.setBigDecimal(pos++, saleItem.getItemCost().get());
				}
				if (saleItem.getCurrency().isEmpty()) {
					LOGGER.debug("restoreJsonDump(): param {} null", pos);
					pstmt.setNull(pos++, Types.VARCHAR);
				} else {
					LOGGER.debug("restoreJsonDump(): param {}={}", pos, saleItem.getCurrency().get());
					pstmt.setString(pos++, saleItem.getCurrency().get());
				}
				LOGGER.debug("restoreJsonDump(): param {}={}", pos, saleItem.getLastUpdated());
				// Timestamp.valueOf throws on a null argument, so a dumped record must carry both
				// lastUpdated and created.
				pstmt.setTimestamp(pos++, Timestamp.valueOf(saleItem.getLastUpdated()));
				LOGGER.debug("restoreJsonDump(): param {}={}", pos, saleItem.getCreated());
				pstmt.setTimestamp(pos++, Timestamp.valueOf(saleItem.getCreated()));
				pstmt.executeUpdate();
				if (!saleItem.getComments().isEmpty()) {
					/* mssql identity insert needs 'turned off', during the dumping of comment; turned on again
					afterwards */
					if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
						// Identity insert on the saleitem table is switched off while the comments
						// are written on the same connection, then switched back on for the next
						// saleitem row. SQL Server allows IDENTITY_INSERT to be on for only one
						// table at a time per session.
						con.createStatement().execute("SET IDENTITY_INSERT saleitem OFF");
					}
					CommentBuilder builder = new CommentBuilder(NotebookEntryType.SALEITEM, saleItem.getId());
					builder.doJsonInsert(saleItem.getComments(), con);
					if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
						con.createStatement().execute("SET IDENTITY_INSERT saleitem ON");
					}
				}
				// The counter is incremented before the test, so a commit happens after every 51st
				// record and the counter restarts at zero. The commit after the loop writes
				// whatever is left, including everything when there are 51 records or fewer.
				if (++i > 50) {
					con.commit();
					i = 0;
				}
			}
			// commit anything left over
			con.commit();
			if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
				con.createStatement().execute("SET IDENTITY_INSERT saleitem OFF");
			}
		} catch (SQLException sql2) {
			LOGGER.error("restoreJsonDump(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					sql2.getErrorCode(), sql2.getSQLState(), sql2.getMessage());
			throw new GNDBException(sql2, sql2.getErrorCode(), sql2.getSQLState());
		}
		LOGGER.traceExit(entry);
	}

	/**
	 * Check if the builder's object has an ancestor; if so, return true; if not then return false.
	 * @return true if has ancestor, else false
	 */
	@Override
	public boolean hasAncestor() throws GNDBException {
		if (newInstance) {
			return false;
		}
		return new StoryLineIndexLister().hasAncestor(oldInstance);
	}

	/**
	 * return a tree of ancestors, if they exist; this method is usually combined with its sibling method
	 * {@link ISaleItemBuilder#hasAncestor()} to decide what actions to perform in the GUI.
	 * @return an empty tree if this is a new instance, else a tree of ancestors
	 */
	@Override
	public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
		if (newInstance) {
			return StoryLineTree.emptyTree();
		}
		return new StoryLineIndexLister().getAncestors(oldInstance);
	}

	/**
	 * This is the method that handles adding an ancestor to this builder object; this links
	 * to a GroundWork.
	 * @param newAncestor the {@link IGroundwork} object to link to.
	 */
	@Override
	public ISaleItemBuilder ancestor(IGroundwork newAncestor) throws GNDBException {
		/* the ancestor is stored pending a save; the save method then records the link */
		if (hasAncestor() || hasDescendant()) {
			return this;
		}
		this.newAncestor = newAncestor;
		this.changedAncestor = true;
		return this;
	}

	/**
	 * This is the method that handles adding an ancestor to this builder object;
	 * it links to an AfflictionEvent.
	 * @param newAncestor the {@link IAfflictionEvent} object to link to.
	 */
	@Override
	public ISaleItemBuilder ancestor(IAfflictionEvent newAncestor) throws GNDBException {
		if (hasAncestor() || hasDescendant()) {
			return this;
		}
		this.newAncestor = newAncestor;
		this.changedAncestor = true;
		return this;
	}

	/**
	 * This is the method that handles adding an ancestor to this builder object;
	 * it links to a Husbandry object.
	 * @param newAncestor the {@link IHusbandry} object to link to.
	 */
	@Override
	public ISaleItemBuilder ancestor(IHusbandry newAncestor) throws GNDBException {
		if (hasAncestor() || hasDescendant()) {
			return this;
		}
		this.newAncestor = newAncestor;
		this.changedAncestor = true;
		return this;
	}

	/**
	 * Records the ancestor INotebookEntry when the builder saves itself, if there are no existing links.
	 * @param newAnc the tracked ancestor
	 * <br> This method is called from the {@code save()} method.
	 */
	private boolean setAncestor(INotebookEntry newAnc) throws GNDBException {
		// The check is repeated at save time, because links may have been added since the ancestor
		// was chosen.
		if (hasAncestor() || hasDescendant()) {
			return false;
		}
		return new StoryLineIndexBuilder().addDescendant(newAnc.getType(), newAnc.getKey(),
				NotebookEntryType.SALEITEM, this.id);
	}

	/**
	 * Performs the drop leaf action, which only happens if this record has an ancestor and no descendant.
	 * @throws GNDBException if the backing store fails
	 */
	@Override
	public void dropLeaf() throws GNDBException {
		LOGGER.traceEntry("dropLeaf(): newInstance={}", newInstance);
		/* if we don't have an instance created in the database then dropLeaf() returns immediately */
		if (newInstance) {
			return;
		}
		/* if we have a descendant then no drop. */
		if (hasDescendant()) {
			return;
		}
		/* if there is no ancestor then there is nothing to drop */
		if (!hasAncestor()) {
			return;
		}
		/* drop the leaf */
		new StoryLineIndexBuilder().dropLeaf(NotebookEntryType.SALEITEM, this.id);
	}

	/**
	 * Check if the builder's object has an descendant; a saleItem never has a descendant.
	 * @return always false.
	 */
	@Override
	public boolean hasDescendant() throws GNDBException {
		// A sale item is always the end of a story line, so it never has a descendant.
		return false;
	}

	/**
	 * return a tree of descendants; a saleItem never has descendants.
	 * @return an empty tree.
	 */
	@Override
	public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException {
		return StoryLineTree.emptyTree();
	}

}
