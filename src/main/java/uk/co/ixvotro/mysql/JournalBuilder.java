package uk.co.ixvotro.mysql;

import jakarta.json.JsonObject;

import java.sql.Connection;
import java.sql.Date;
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
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IJournal;
import uk.co.ixvotro.spi.IJournalBuilder;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * Builds a Journal entry.
 */
final class JournalBuilder implements IJournalBuilder {
    private static final Logger LOGGER = LogManager.getLogger();
    private IJournal oldInstance = null;
    private boolean newInstance;
    private int id;
    private LocalDate date;
    private boolean changedDate = false;
    private String title;
    private boolean changedTitle = false;
    private String description;
    private boolean changedDescription = false;
    private LocalDateTime lastUpdated;
    private LocalDateTime created;
    private boolean somethingChanged = false;
    private boolean changedComments = false;
    private DBCommentHandler commentHandler;
    
    JournalBuilder() {
        this(null);
    }
    
    JournalBuilder(IJournal oldVal) {
    	LOGGER.traceEntry("constructor(): oldVal={}", oldVal);
        // Only an existing entry whose key is an Integer is edited in place. Anything else,
        // including null, starts a new entry with id -1 and today's date.
        if (oldVal != null && oldVal.getKey() != null && oldVal.getKey() instanceof Integer) {
            newInstance = false;
            oldInstance = oldVal;
            // A Journal is read directly. Any other IJournal goes through the interface getters,
            // which yield the same fields.
            if (oldVal instanceof Journal j) {
                this.id = j.getId();
                this.date = j.getDate();
                this.title = j.getTitle();
                this.description = j.getDescription().orElse(null);
                this.lastUpdated = j.getLastUpdated();
                this.created = j.getCreated();
            } 
            else {
	            Integer tempId = oldVal.getKey();
	            if (tempId == null) {
	                return;
	            }
                this.id = (int) tempId;
                this.date = oldVal.getDate();
                this.title = oldVal.getTitle();
                this.description = oldVal.getDescription().orElse(null);
                this.lastUpdated = oldVal.getLastUpdated();
                this.created = oldVal.getCreated();
	        }	            
	        // The comment handler is bound to this journal's id so that added or changed comments
	        // attach to it.
	        commentHandler = new DBCommentHandler(NotebookEntryType.JOURNAL, this.id);
	        LOGGER.traceExit();
        }
        else {
            newInstance = true;
            this.oldInstance = null;
            this.id = -1;
            this.date = LocalDate.now();
	        commentHandler = new DBCommentHandler(NotebookEntryType.JOURNAL);
        }
    }
    
   /**
     * Sets the date for this journal entry.
     * <p>
     * Defaults to the date on which this Journal entry was created.
     * </p>
     * 
     * @param newVal a <code>LocalDate</code> object to set this journal's date. Ignored if null.
     * @return a reference to the <code>JournalBuilder</code> object so that method calls can be chained
     */
    @Override
    public IJournalBuilder date(LocalDate newVal) { 
    	LOGGER.traceEntry("date(): oldVal={}, newVal={}", date, newVal);
    	// A null date keeps the current value, so the date can never be cleared through this
    	// method.
    	if (newVal == null) {
    		return this;
    	}
        // Setting the same value leaves the change flags untouched, so needSave() stays false.
        if (newVal.equals(this.date)) {
        	return this;
        }
        date = newVal;
        changedDate = true;
        somethingChanged = true;	
        LOGGER.traceExit();
        return this;
    }
        
    /**
     * Sets the title for this journal entry.
     * <p>
     * Required.
     * </p>
     * 
     * @param newVal a String to set this journal's title. Ignored if null.
     * @return a reference to the <code>JournalBuilder</code> object so that method calls can be chained
     */
    @Override
    public IJournalBuilder title(String newVal) { 
    	LOGGER.traceEntry("title(): oldVal={}, newVal={}", title, newVal);
    	if (newVal == null) {
    		return this;
    	}
    	if (newVal.equals(this.title)) {
            return this;
        }
    	title = newVal;
    	changedTitle = true;
    	somethingChanged = true;	
    	LOGGER.traceExit();
    	return this;
    }
        
    /**
     * Sets the description for this journal entry.
     *
     * @param newVal a String to set the description; may be null to clear it.
     * @return a reference to the <code>JournalBuilder</code> object so that method calls can be chained
     */
    @Override
    public IJournalBuilder description(String newVal) { 
    	LOGGER.traceEntry("description(): oldVal={}, newVal={}", description, newVal);
    	// Unlike date and title, a null here clears the description. The update then writes SQL
    	// NULL.
    	if (newVal == null && description == null) {
    		return this;
    	}
    	if (newVal != null && newVal.equals(this.description)) {
            return this;
        }
    	description = newVal;
    	changedDescription = true;
    	somethingChanged = true;	
    	LOGGER.traceExit();
    	return this;
    }

    /**
     * Adds a timestamped entry for this journal to the comments that have already been made.
     * <p>
     * Returns a reference to the <code>JournalBuilder</code> object so that method calls can be chained,
     * e.g.
     * </p>
     * <pre>{@code
     * myJournal = new JournalBuilder().title("Construction")
     *  .addComment("Built the compost bins")
     *  .addComment("Completed construction")
     *  .save();
     * }</pre>
     * 
     * @param newVal a <code>String</code> containing the text for the comment. 
     * @return a <code>JournalBuilder</code> object; this is the same object that initiated the method
     * 
     * @see #addComment(String...)
     * @see #addComment(List)
     * @see #deleteComment(int...)
     * @see #deleteComment(IComment...)
     * @see #deleteComment(List)
     */
    @Override
    public IJournalBuilder addComment(String... newVal) {
    	LOGGER.traceEntry("addComment[array]()");
    	commentHandler.addComment(newVal);
        // must retest the flag as each individual addition may have set it to false if it was null
		changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit();
        return this;
    }
    
    /**
     * Adds a timestamped entry for this journal to the comments that have already been made.
     * <p>
     * Returns a reference to the <code>JournalBuilder</code> object so that method calls can be chained,
     * e.g.
     * </p>
     * <pre>{@code
     * myJournal = new JournalBuilder().title("Construction")
     *  .addComment("Built the compost bins")
     *  .addComment("Completed construction")
     *  .save();
     * }</pre>
     * 
     * @param newVal a <code>List</code> containing the text for the comments. 
     * @return a <code>JournalBuilder</code> object; this is the same object that initiated the method
     * 
     * @see #addComment(String...)
     * @see #addComment(List)
     * @see #deleteComment(int...)
     * @see #deleteComment(IComment...)
     * @see #deleteComment(List)
     */
    @Override
    public IJournalBuilder addComment(List<String> newVal) {
    	LOGGER.traceEntry("addComment[array]()");
    	commentHandler.addComment(newVal);
        // must retest the flag as each individual addition may have set it to false if it was null
		changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit();
        return this;
    }
    
	/**
	 * Deletes comments that have already been made.
	 * 
	 * @param commentIDs the ID of the comment to be deleted.
	 * 
	 * @see #addComment(String...)
	 * @see #addComment(List)
	 * @see #deleteComment(int...)
	 * @see #deleteComment(IComment...)
	 * @see #deleteComment(List)
	 */
	IJournalBuilder deleteComment(int... commentIDs) {
		EntryMessage m = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(commentIDs);
		changedComments = commentHandler.isChangedComments();
    	LOGGER.traceExit(m);
    	return this;
	}

	/**
	 * Deletes comments that have already been made.
	 * 
	 * @param comments each comment to be deleted.
	 * 
	 * @see #addComment(String...)
	 * @see #addComment(List)
	 * @see #deleteComment(int...)
	 * @see #deleteComment(IComment...)
	 * @see #deleteComment(List)
	 */
    @Override
	public IJournalBuilder deleteComment(IComment... comments) {
		EntryMessage m = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(comments);
		changedComments = commentHandler.isChangedComments();
    	LOGGER.traceExit(m);
    	return this;
	}
    
	/**
	 * Deletes comments that have already been made.
	 * 
	 * @param comments each comment to be deleted.
	 * 
	 * @see #addComment(String...)
	 * @see #addComment(List)
	 * @see #deleteComment(int...)
	 * @see #deleteComment(IComment...)
	 * @see #deleteComment(List)
	 */
    @Override
	public IJournalBuilder deleteComment(List<IComment> comments) {
		EntryMessage m = LOGGER.traceEntry("deleteComment()");
		commentHandler.deleteComment(comments);
		changedComments = commentHandler.isChangedComments();
    	LOGGER.traceExit(m);
    	return this;
	}

	/**
	 * Changes the text of a comment that has already been made.
	 * <p>
	 * The <code>IComment</code> object in <code>toBeUpdated</code> must correspond to a comment that has already 
	 * been made to this journal. The method makes no attempt to verify this. It is the caller's responsibility
	 * to ensure this is the case.
	 * </p>
	 * 
	 * @param toBeUpdated the <code>IComment</code> object to change
	 * @param newText the new text of the comment
	 * 
	 * @see #changeComment(IComment, LocalDate)
	 * @see #changeComment(IComment, LocalDate, String)
	 */
	@Override
	public IJournalBuilder changeComment(IComment toBeUpdated, String newText) {
		EntryMessage m = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(toBeUpdated, newText);
		changedComments = commentHandler.isChangedComments();
    	LOGGER.traceExit(m);
    	return this;
	}

	/**
	 * Changes the date of a comment that has already been made.
	 * <p>
	 * The <code>IComment</code> object in <code>toBeUpdated</code> must correspond to a comment that has already 
	 * been made to this journal. The method makes no attempt to verify this. It is the caller's responsibility
	 * to ensure this is the case.
	 * </p>
	 * 
	 * @param toBeUpdated the <code>IComment</code> object to change
	 * @param newDate the new date of the comment
	 * 
	 * @see #changeComment(IComment, String)
	 * @see #changeComment(IComment, LocalDate, String)
	 */
	@Override
	public IJournalBuilder changeComment(IComment toBeUpdated, LocalDate newDate) {
		EntryMessage m = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(toBeUpdated, newDate);
		changedComments = commentHandler.isChangedComments();
    	LOGGER.traceExit(m);
    	return this;
	}

	/**
	 * Changes the text and date of a comment that has already been made.
	 * <p>
	 * The <code>IComment</code> object in <code>toBeUpdated</code> must correspond to a comment that has already 
	 * been made to this journal. The method makes no attempt to verify this. It is the caller's responsibility
	 * to ensure this is the case.
	 * </p>
	 * 
	 * @param toBeUpdated the <code>IComment</code> object to change
	 * @param newDate the new date of the comment
	 * @param newComment the new text of the comment
	 * 
	 * @see #changeComment(IComment, String)
	 * @see #changeComment(IComment, LocalDate)
	 */
	@Override
	public IJournalBuilder changeComment(IComment toBeUpdated, LocalDate newDate, String newComment) {
		EntryMessage m = LOGGER.traceEntry("changeComment()");
		commentHandler.changeComment(toBeUpdated, newDate, newComment);
		changedComments = commentHandler.isChangedComments();
    	LOGGER.traceExit(m);
    	return this;
	}
    
    /** 
     * Indicates whether anything has changed and needs to be saved to the database.
     * <p>
     * Returns true if any of the setter methods have been called with a different value than
     * the value with which the <code>JournalBuilder</code> was initialised, or if comments have been changed.
     * </p>
     * 
     * @return true if a change has been made; otherwise false
     * 
     * @see #save()
     * @see #canSave()
     */
    @Override
    public boolean needSave() {
        LOGGER.debug("needSave: somethingChanged : {}, changedComments: {}", somethingChanged, changedComments);
        return (somethingChanged || changedComments);
    }

    /**
     * Indicates whether this journal entry has enough data to be saved to the database.
     * <p>
     * Returns true if {@link #needSave() needSave()} returns false for an existing entry, or if the 
     * required mandatory fields have been set and have valid values:
     * </p>
     * <ul><li>date</li>
     * <li>title</li>
     * </ul>
     * 
     * @return true if the above conditions are met; otherwise false
     * 
     * @see #needSave()
     * @see #save()
     */
    @Override
    public boolean canSave() {
    	LOGGER.traceEntry("canSave(): newInstance={}", newInstance);
    	if (!needSave() && !newInstance) {
    		return true;
    	}
        // check that we have a valid date
        if ((date == null) || (date == LocalDate.MAX) || (date == LocalDate.MIN)) {
        	LOGGER.debug("date not set");
            return false;
        }
        // check that we have a title
        if ((title == null) || (title.isBlank())) {
        	return false;
        }
        return true;
    }
    
    /**
     * Saves this journal entry to the database.
     * <p>
     * Does nothing if no data has changed. To ensure that all criteria are met for saving it, 
     * the {@link #canSave()} method should be called first.<br>
     * </p>
     *
     * @return an <code>IJournal</code> instance
     * @throws GNDBException if a SQLException is encountered. The SQL error code and SQLstate are included
     * in the exception
     * 
     * @see #canSave()
     * @see #needSave()
     */
	@Override
    public IJournal save() throws GNDBException { 
		EntryMessage m = LOGGER.traceEntry(
				"save(): somethingChanged: {}, newInstance: {}, changedComments: {}",
				somethingChanged, newInstance, changedComments);
		// A new instance is always inserted, even when no setter changed anything, because the
		// constructor already supplies today's date. The insert still needs a title, or doInsert
		// throws.
		if (!somethingChanged && !newInstance && !changedComments) {
			LOGGER.traceExit("nothing changed");
			return MySQLCache.cacheJournal.get(id);
		}
        // save the Journal entry
		if (newInstance) {
			doInsert();
		}
		else {
			if (somethingChanged) {
				doUpdate();
			}
		}
		// save the comments
		if (changedComments) {
			// For a new entry the id only exists after doInsert, so the comment handler has to be
			// given its parent id after the journal row is written.
			commentHandler.setParentId(id);
			commentHandler.save();
		}
		
		// if object has existed before, flush any out-of-date object from the cache
        if (!newInstance) {
        	if (somethingChanged || changedComments) {
				MySQLCache.cacheJournal.remove(id);
        	}
        }
		// pull the updated object back in
		JournalLister jl = new JournalLister();
		jl.id(id).fetch();
		// return with the data from the new object
		IJournal newObj = MySQLCache.cacheJournal.get(id);
		// flag the old object that it has been replaced
		if (oldInstance != null) {
			oldInstance.flagReplaced(newObj);
		}
		// The builder then starts a fresh round against the saved row. Clearing the flags makes
		// needSave() false until a setter changes something again.
		oldInstance = newObj;
		newInstance = false;
		somethingChanged = false;
		changedComments = false;
        changedDate = false;
        changedTitle = false;
        changedDescription = false;
        LOGGER.traceExit(m);
        return newObj;
    }
   
	/**
     * Indicates whether this journal entry can be deleted.
     * <p>
     * A journal can be deleted if it is an existing entity, i.e. it
     * has previously been saved to the database.
     * </p>
     * 
     * @return true if the above condition is met; otherwise false
     * 
     * @see #delete()
     */
    @Override
    public boolean canDelete() throws GNDBException {
    	EntryMessage m = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);
    	return LOGGER.traceExit(m, !newInstance);
    }
    
    /**
     * Deletes this journal entry from the database.
     * <p>
     * This method can be called only if this journal is an existing entity, 
     * i.e. it has previously been saved to the database. If it has never been saved, nothing happens.
     * </p>
     * <p>
     * Any comments associated with this journal will also be deleted.
     * </p>
     * 
     * @throws GNDBException if a SQLException is encountered. The SQL error code and SQLstate are included
     * in the exception
     * 
     * @see #canDelete()
     */
    @Override
    public void delete() throws GNDBException {
    	EntryMessage m = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
    	// A builder for an entry that was never saved has no row to delete.
    	if (newInstance) {
    		return;
    	}
    	if (!canDelete()) {
    		return;
    	}
        StringBuilder query = new StringBuilder("delete from journal where journalId = " + id);
        LOGGER.debug("delete(): query: {}", query);
        int rc;
        try (Connection c = DBConnection.getConnection();
			Statement query_stmt = c.createStatement()) {
        	rc = query_stmt.executeUpdate(query.toString());
        	LOGGER.debug("delete(): result: {}", rc);
    		// Comments are deleted only when the journal row itself was removed. If no row
    		// matched, any comments for it are left as they are.
    		if (rc > 0) {
    			int commentRc = query_stmt.executeUpdate("delete from comment where ownerId = " + id + " and ownerType = 'JN'");
            	LOGGER.debug("delete() comments: result: {}", commentRc);
    		}
    		query_stmt.close();
		}
		catch (SQLException e) {
			LOGGER.error(
					"delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
		// Update the cache
		if (rc > 0) {
			// oldInstance is non-null here, because the existing-entry branch of the
			// constructor and save() both set it whenever newInstance is false.
			oldInstance.flagDeleted();
			MySQLCache.cacheJournal.remove(id);
		}
		oldInstance = null;
    	LOGGER.traceExit(m);
    }
    
	private void doUpdate() throws GNDBException {
    	EntryMessage m = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);
    	// These guards make the method a no-op unless it is called for an existing entry that has
    	// pending changes.
    	if (newInstance) {
    		return;
    	}
    	if (!somethingChanged) {
    		return;
    	}
        StringBuilder query = new StringBuilder("update journal set ");
        if (changedDate) {
            query.append("date = ?, ");
        }
        if (changedTitle) {
            query.append("title = ?, ");
        }
        if (changedDescription) { 
            query.append("description = ?, ");
        }
        // Every caller reaches this only with somethingChanged true, and every setter that sets
        // somethingChanged also sets one of the three column flags. So at least one "x = ?, " has
        // been appended, and this trims the trailing comma and space before the where clause.
        query.delete(query.length()-2, query.length());
        query.append(" where journalId = ").append(id);
        LOGGER.debug("doUpdate(): query={} ", query.toString());
        try (Connection c = DBConnection.getConnection();
				PreparedStatement update_stmt = c.prepareStatement(query.toString())) {
            // Parameters are bound in the same order as the clauses were appended above, using the
            // same flags. Adding a column means adding it in the same position in both places.
            int colnum = 1;
            if (changedDate) {
                LOGGER.debug("doUpdate(): param {}={}", colnum, Date.valueOf(date));
                update_stmt.setDate(colnum++, java.sql.Date.valueOf(date), Calendar.getInstance());
            }
            if (changedTitle) {
                LOGGER.debug("doUpdate(): param {}={}", colnum, title);
                update_stmt.setString(colnum++, title);
            }
            if (changedDescription) {
            	if (description == null) {
            		LOGGER.debug("doUpdate(): param {} null", colnum);
            		update_stmt.setNull(colnum++, Types.VARCHAR);
            	}
            	else {
            		LOGGER.debug("doUpdate(): param {}={}", colnum, description);
            		update_stmt.setString(colnum++, description);
            	}
            }
            update_stmt.executeUpdate();
		}
		catch (SQLException e) {
			LOGGER.error(
					"doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}
    	LOGGER.traceExit(m);
    }
	
    private void doInsert() throws GNDBException {
    	EntryMessage m = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
    	if (!newInstance) {
    		return;
    	}
    	// A new entry must have a date and a title. canSave() cannot return true early here,
    	// because needSave() is not consulted for a new instance.
    	if (!canSave()) {
    		throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
    	}
       	StringBuilder query = new StringBuilder("insert into journal (");
       	query.append("date, ");
       	query.append("title, ");
       	if (changedDescription) {
           	query.append("description, ");
       	}
       	// must always be last
       	query.replace(query.length()-2, query.length(), ") values (");
       	query.append("?, ?, ");
       	if (changedDescription) {
       		query.append("?, ");
       	}
       	// must always be last
       	query.replace(query.length()-2, query.length(), ")");
       	LOGGER.debug("doInsert(): query={}", query.toString());
		int newId;
		try (Connection c = DBConnection.getConnection();
				PreparedStatement insert_stmt = c.prepareStatement(query.toString(),
						Statement.RETURN_GENERATED_KEYS)) {
			int colnum = 1;
			LOGGER.debug("doInsert(): param {}={}", colnum, Date.valueOf(date));
			insert_stmt.setDate(colnum++, java.sql.Date.valueOf(date), Calendar.getInstance());
			LOGGER.debug("doInsert(): param {}={}", colnum, title);
			insert_stmt.setString(colnum++, title);
			if (changedDescription) {
				if (description == null) {
					LOGGER.debug("doInsert(): param {} null", colnum);
	            	insert_stmt.setNull(colnum++, Types.VARCHAR);
				}
				else {
					LOGGER.debug("doInsert(): param {}={}", colnum, description);
	            	insert_stmt.setString(colnum++, description);
				}
			}
	 		insert_stmt.executeUpdate(); 
	 		// set the id of the new object
	 		ResultSet newObj = insert_stmt.getGeneratedKeys();
	 		newObj.next();
	 		newId = newObj.getInt(1);
	 		LOGGER.debug("doInsert(): newId: {}", newId);
	 		id = newId;
		}
		catch (SQLException e) {
			LOGGER.error(
					"doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
					e.getErrorCode(), e.getSQLState(), e.getMessage());
			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
		}   	
    	LOGGER.traceExit(m);
    }

    /*--- JSON methods ---*/
    
    /**
     * Restores journal entries exported as a JsonArray of JsonObjects
     * <p>
     * Used for database import/restore
     * </p>
     * @param jo the <code>List</code> of <code>JsonObjects</code> to be entered into the database. 
     * Each <code>JSONObject</code> will 
     * be constructed as a <code>Journal</code> object and a database 
     * entry created for it, together with its comments. A <code>JsonObject</code> that is not a
     * Journal DUMP object or has no id causes an <code>IllegalArgumentException</code>.
     * @throws GNDBException if a SQLException is encountered. The SQL error code and SQLstate are included
     * in the exception
     */
    void restoreJsonDump(List<JsonObject> jo) throws GNDBException {
    	LOGGER.traceEntry("restoreJsonDump(list JSON)");
        if (jo.isEmpty()) {
            return;
        }
        StringBuilder query = new StringBuilder("insert into journal (");
        query.append("journalId, ");
        query.append("date, ");
        query.append("title, ");
        query.append("description, ");
        query.append("lastUpdated, ");
        query.append("created) ");
       	// hsqldb only accepts an explicit value for an identity column when this clause is
       	// present. The clause lets restored rows keep their dumped journalId.
       	if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
       		query.append(" overriding system value ");
       	}
       	query.append(" values (?, ?, ?, ?, ?, ?)");
       	LOGGER.debug("restoreJsonDump(): query={}", query.toString());
       	try (Connection c = DBConnection.getConnection();
				PreparedStatement insert_stmt = c.prepareStatement(query.toString())) {
       		// Rows are committed in batches rather than one by one. A failure rolls back only the
       		// uncommitted batch, and rows from earlier batches stay in place.
       		c.setAutoCommit(false);
            int commitCount = 0;
       		// SQL Server rejects explicit identity values unless IDENTITY_INSERT is on for the
       		// table.
       		if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
       	       	c.createStatement().execute("SET IDENTITY_INSERT journal ON");
       		}
            for (JsonObject j : jo) {
                // first check if this is what we want
                if (!"DUMP".equals(j.getString("JsonMode", "DUMP"))) {
                	LOGGER.error("Journal DUMP object is not DUMP");
                	throw new IllegalArgumentException("Journal DUMP object is not DUMP");
                }
                if (!"Journal".equals(j.getString("JsonNBClass", "Journal"))) {
                	LOGGER.error("Journal DUMP object is not Journal");
                	throw new IllegalArgumentException("Journal DUMP object is not Journal");
                }              
            	// this should now always work
            	Journal component = new Journal(j);
            	// A restored row must keep its original id, because its comments are keyed to that
            	// id.
            	if (component.getId() <= 0) {
            		LOGGER.error("Journal DUMP object does not have an id");
            		throw new IllegalArgumentException("Journal DUMP object does not have an id");
            	}
    			int colnum = 1;
    			LOGGER.debug("restoreJsonDump(): param {}={}", colnum, component.getId());
    			insert_stmt.setInt(colnum++, component.getId());
    			LOGGER.debug("restoreJsonDump(): param {}={}", colnum, component.getDate());
    			insert_stmt.setDate(colnum++, java.sql.Date.valueOf(component.getDate()), Calendar.getInstance());
    			LOGGER.debug("restoreJsonDump(): param {}={}", colnum, component.getTitle());
    			insert_stmt.setString(colnum++, component.getTitle());
    			if (component.getDescription().isEmpty()) {
    				LOGGER.debug("restoreJsonDump(): param {} null", colnum);
                	insert_stmt.setNull(colnum++, Types.VARCHAR);
    			}
    			else {
    				LOGGER.debug("restoreJsonDump(): param {}={}", colnum, component.getDescription().get());
                	insert_stmt.setString(colnum++, component.getDescription().get());
    			}
    			LOGGER.debug("restoreJsonDump(): param {}={}", colnum, component.getLastUpdated());
    			insert_stmt.setTimestamp(colnum++, java.sql.Timestamp.valueOf(component.getLastUpdated()));
    			LOGGER.debug("restoreJsonDump(): param {}={}", colnum, component.getCreated());
    			insert_stmt.setTimestamp(colnum++, java.sql.Timestamp.valueOf(component.getCreated()));
    	 		insert_stmt.executeUpdate(); 
    	 		if (!component.getComments().isEmpty()) {
    	    		// SQL Server allows IDENTITY_INSERT on only one table per session. It is
    	    		// switched off here so that comments can be inserted with their own ids, then
    	    		// switched back on for the next journal.
    	    		if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
    	    	       	c.createStatement().execute("SET IDENTITY_INSERT journal OFF");
    	    		}
    	    		// this will insert all the comments
    	    		// on the same connection, with auto-commit false;
    	    		// the commit is done here
    		 		new CommentBuilder(NotebookEntryType.JOURNAL, component.getId()).doJsonInsert(component.getComments(), c);
    	    		if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
    	    	       	c.createStatement().execute("SET IDENTITY_INSERT journal ON");
    	    		}
    	 		}   	
    	 		// The counter is pre-incremented, so a commit happens on every 51st journal row.
    	 		// Comments inserted on the same connection are committed along with it.
    	 		if (++commitCount > 50) {
    	 			c.commit();
    	 			commitCount = 0;
    	 		}
            }
            // This commits the final partial batch, including the whole list when it has 50 rows
            // or fewer.
            c.commit();
    		if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
    	       	c.createStatement().execute("SET IDENTITY_INSERT journal OFF");
    		}
		}
 		catch (SQLException e) {
 			LOGGER.error(
 					"restoreJsonDump(): SQLException: errorCode: {}, SQLstate: {}, message: {}",
 					e.getErrorCode(), e.getSQLState(), e.getMessage());
 			throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
 		}
       	
    }
    
}
