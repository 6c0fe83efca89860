package uk.co.ixvotro.mysql;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonWriter;
import jakarta.json.JsonWriterFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.ISale;
import uk.co.ixvotro.spi.ISaleLister;

/**
 * Builds and runs one query over sales and their comments. Each condition is consumed by the next
 * fetch, so a lister holds conditions for a single query only.
 */
final class SaleLister implements ISaleLister {
    private final static Logger LOGGER = LogManager.getLogger();
    
    
    // --------------------------------
    // CONDITION FLAGS
    // --------------------------------
    private final DBKeyHandler<ISale> useSale = new DBKeyHandler<>("saleId");
    private final DBKeyHandler<IPlantSpecies> usePlantSpecies = new DBKeyHandler<>("plantSpeciesId");
    private final DBKeyHandler<IPlantVariety> usePlantVariety = new DBKeyHandler<>("plantVarietyId");

    private boolean useFromDate = false;
    private LocalDate fromDate;
    private boolean useToDate = false;
    private LocalDate toDate;

    private boolean useWhere = false;
    

    @Override
    public List<ISale> fetch() throws GNDBException {
        final EntryMessage emsg = LOGGER.traceEntry("fetch()");
        List<ISale> retList = new ArrayList<>();
        
        String sql = "";
        // Must be captured before the SQL is built, because the buildSQL methods reset useWhere to
        // false.
        final boolean unconstrained = !useWhere;
        
        // -------------
        // build the SQL
        // -------------
        switch (DBConnection.DB_IN_USE) {
            // The SQL text and the result reader must be chosen for the same database, since each
            // reader looks up columns by the labels its query produces.
            case MariaDB, MySQL -> sql = buildSQL_MySQL();
            case hsqldb -> sql = buildSQL_hsqldb();
            case MSSQLServer -> sql = buildSQL_MSSQLServer();
            default -> {
                LOGGER.error("fetch(): no known rdbms");
                throw new GNDBException(new IllegalStateException("SaleLister: fetch(): no known RDBMS"));
            }
        }
        LOGGER.debug("fetch(): query: {}", sql);

        try (Connection conn = DBConnection.getConnection();
                Statement stmt = conn.createStatement() ) {
            ResultSet rs = stmt.executeQuery(sql);
            switch (DBConnection.DB_IN_USE) {
                case MariaDB, MySQL -> retList = processResults_MySQL(rs);
                case hsqldb -> retList = processResults_hsqldb(rs);
                case MSSQLServer -> retList = processResults_MSSQLServer(rs);
                default -> {
                    LOGGER.error("fetch(): no known rdbms");
                    throw new GNDBException(new IllegalStateException("SaleLister: fetch(): no known RDBMS"));
                }
            }
            stmt.close();
        } catch (SQLException ex) {
            LOGGER.error("fetch(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
            throw new GNDBException(ex, ex.getErrorCode(), ex.getSQLState());
        }
        
        // An empty result returns before the cache step, so even an unconstrained fetch with no
        // rows leaves completeSale unchanged.
        if (retList.isEmpty())
            return Collections.emptyList();

        // --------------------------
        // we should have a result set for our query; add to the cache
        // --------------------------
        for (ISale s : retList)
            MySQLCache.cacheSale.putIfAbsent(s.getKey(), s);
        
        // The cache is marked complete only when no condition limited the query, because only then
        // does it hold every sale.
        if (unconstrained)
            MySQLCache.completeSale = true;

        LOGGER.traceExit(emsg);
        return retList;
    }
    
    
    private String buildSQL_MySQL() {
        StringBuilder sb = new StringBuilder();
        // The left join gives one row per comment of each sale, or a single row with null comment
        // columns for a sale with no comments. Only comments with ownerType 'SA' are joined.
        sb.append("select d.*, c.* from sale as d ");
        sb.append("left join (select * from comment where ownerType = 'SA') as c ");
        sb.append("on d.saleId = c.ownerId ");
        // Resetting useWhere here is what makes the conditions one-shot; buildCommonSQL clears
        // each individual condition as it uses it.
        if (useWhere) {
            useWhere = false;
            buildCommonSQL(sb);
        }
        // The results readers rely on every row of one sale arriving together. Ordering by saleId
        // right after date keeps two sales on the same date from interleaving, and c.date orders
        // each sale's comments.
        sb.append(" order by d.date, d.saleId, c.date");
        return sb.toString();
    }
        
        
    private String buildSQL_hsqldb() {
        StringBuilder sb = new StringBuilder();
        sb.append("select d.*, c.* from sale as d ");
        // The comment columns are renamed with a c_ prefix so that their labels (date,
        // lastUpdated, created) cannot be confused with the sale columns of the same name.
        sb.append("left join (select commentId as c_commentId, ");
        sb.append("ownerId as c_ownerId, ");
        sb.append("date as c_date, ");
        sb.append("comment as c_comment, ");
        sb.append("lastUpdated as c_lastUpdated, ");
        sb.append("created as c_created ");
        sb.append("from comment where ownerType = 'SA') as c ");
        sb.append("on d.saleId = c_ownerId ");
        if (useWhere) {
            useWhere = false;
            buildCommonSQL(sb);
        }
        sb.append(" order by d.date, d.saleId, c_date");
        return sb.toString();
    }
    
    
    private String buildSQL_MSSQLServer() {
        StringBuilder sb = new StringBuilder();
        // Both sides are given unique prefixed labels, so that processResults_MSSQLServer can read
        // every column without a table qualifier.
        sb.append("select d.saleId as d_saleId, ");
        sb.append("d.date as d_date, ");
        sb.append("d.purchasedBy as d_purchasedBy, ");
        sb.append("d.totalCost as d_totalCost, ");
        sb.append("d.currency as d_currency, ");
        sb.append("d.lastUpdated as d_lastUpdated, ");
        sb.append("d.created as d_created, ");
        sb.append("c.* from sale as d ");
        sb.append("left join (select commentId as c_commentId, ");
        sb.append("ownerId as c_ownerId, ");
        sb.append("date as c_date, ");
        sb.append("comment as c_comment, ");
        sb.append("lastUpdated as c_lastUpdated, ");
        sb.append("created as c_created ");
        sb.append("from comment where ownerType = 'SA') as c ");
        sb.append("on d.saleId = c_ownerId ");
        if (useWhere) {
            useWhere = false;
            buildCommonSQL(sb);
        }
        sb.append(" order by d.date, d.saleId, c_date");
        return sb.toString();
    }

    
    /**
     * Appends the WHERE clause. The first condition written opens with " where " and each later
     * one is joined with " and". Every condition is cleared once written.
     */
    private void buildCommonSQL(StringBuilder sb) {
        boolean firstClause = true;
        
        if (useSale.isUsed()) {
            if (firstClause)
                sb.append(" where ");
            else
                sb.append(" and");
            sb.append(useSale.getSQLClause("d"));
            firstClause = false;
            useSale.clear();
        }
        
        if (usePlantSpecies.isUsed() || usePlantVariety.isUsed()) {
            if (firstClause)
                sb.append(" where ");
            else
                sb.append(" and ");
            firstClause = false;

            // The species and variety tests are ORed inside one subquery on saleitem. A sale
            // matches if any one of its items matches any given species or variety.
            sb.append(" d.saleId in (select saleid from saleitem as pi where ");
            if (usePlantSpecies.isUsed())
                sb.append(usePlantSpecies.getSQLClause("pi"));
            if (usePlantSpecies.isUsed() && usePlantVariety.isUsed())
                sb.append(" or ");
            if (usePlantVariety.isUsed())
                sb.append(usePlantVariety.getSQLClause("pi"));
            sb.append(" )");
            usePlantSpecies.clear();
            usePlantVariety.clear();
        }
        
        if (useFromDate) {
            if (firstClause)
                sb.append(" where ");
            else
                sb.append(" and");
            // LocalDate.toString gives the ISO yyyy-MM-dd form, which is quoted here as a date
            // literal. Both bounds are inclusive.
            sb.append(" d.date >= '").append(fromDate).append("'");
            firstClause = false;
            useFromDate = false;
        }
        
        if (useToDate) {
            if (firstClause)
                sb.append(" where ");
            else
                sb.append(" and");
            sb.append(" d.date <= '").append(toDate).append("'");
            // firstClause is not updated here because this is the last clause that can be written.
            useToDate = false;
        }
    }
    
    
    /**
     * Folds the ordered join rows into one Sale per saleId. The query's ordering must keep all
     * rows of one sale adjacent, or a sale would be split into several entries.
     */
    private List<ISale> processResults_MySQL(ResultSet rs) throws SQLException {
        final EntryMessage emsg = LOGGER.traceEntry("processResults_MySQL()");
        List<ISale> retList = new ArrayList<>();
        Sale currSale = null;
        
        while (rs.next()) {
            int saleId = rs.getInt("d.saleId");
            // Assumes the sale's date and timestamps are never null, because toLocalDate on a null
            // reference throws NullPointerException.
            LocalDate date = rs.getDate("d.date").toLocalDate();
            String purchasedBy = rs.getString("d.purchasedBy");
            BigDecimal totalCost = rs.getBigDecimal("d.totalCost");
            String curr = rs.getString("d.currency");
            LocalDateTime lu = rs.getTimestamp("d.lastUpdated").toLocalDateTime();
            LocalDateTime c = rs.getTimestamp("d.created").toLocalDateTime();
            LOGGER.debug("saleId: {}, date: {}, purchasedBy: {}, totalCost: {}, currency: {}, lastUpdated: {}, created: {}", saleId, date, purchasedBy, totalCost, curr, lu, c);
            
            // A repeat saleId can only come from a second matching comment in the left join, so
            // the comment columns are read here without a null check.
            if (currSale != null && saleId == currSale.getId()) {
                // we've already begun to process this one
                // if the comment column's not null, there's more than one comment
                LOGGER.debug("processResults_MySQL(): got additional comment for: {}", currSale);
                Comment com = new Comment(rs.getInt("commentId"), rs.getInt("ownerId"), "SA",
                        rs.getDate("c.date").toLocalDate(),
                        rs.getString("c.comment"),
                        rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c.created").toLocalDateTime());
                LOGGER.debug("processResults_MySQL(): extra comment is: {}", com);
                // Sale is rebuilt instead of modified, giving a new instance that holds the
                // earlier comments plus this one.
                currSale = new Sale(currSale, com);
            } else {
                // not processed yet
                // finish off the last one by adding it to the List
                if (currSale != null)
                    retList.add(currSale);
                
                // if the commentId column is null, the sale has no comments
                int commentId = rs.getInt("c.commentId");
                // getInt returns 0 for SQL NULL, so wasNull is what tells a sale with no comments
                // apart from one whose comment id is 0.
                if (rs.wasNull()) {
                    currSale = new Sale(saleId, date, purchasedBy, totalCost, curr, lu, c);
                } else {
                    Comment com = new Comment(commentId, saleId, "SA",
                            rs.getDate("c.date").toLocalDate(),
                            rs.getString("c.comment"),
                            rs.getTimestamp("c.lastUpdated").toLocalDateTime(),
                            rs.getTimestamp("c.created").toLocalDateTime());
                    LOGGER.debug("processResults_MySQL(): first comment is: {}", com);
                    currSale = new Sale(saleId, date, purchasedBy, totalCost, curr, lu, c, com);
                }
            }
        }

        // The last sale is never followed by a row with a different saleId, so it has to be added
        // after the loop.
        if (currSale != null)
            // finish off the last one by adding it to the List
            retList.add(currSale);


        LOGGER.traceExit(emsg);
        return retList;
    }
    
    
    /**
     * Same folding as processResults_MySQL. Sale columns are read by their qualified names, and
     * comment columns by their c_ labels.
     */
    private List<ISale> processResults_hsqldb(ResultSet rs) throws SQLException {
        final EntryMessage emsg = LOGGER.traceEntry("processResults_hsqldb()");
        List<ISale> retList = new ArrayList<>();
        Sale currSale = null;
        
        while (rs.next()) {
            int saleId = rs.getInt("sale.saleId");
            LocalDate date = rs.getDate("sale.date").toLocalDate();
            String purchasedBy = rs.getString("sale.purchasedBy");
            BigDecimal totalCost = rs.getBigDecimal("sale.totalCost");
            String curr = rs.getString("sale.currency");
            LocalDateTime lu = rs.getTimestamp("sale.lastUpdated").toLocalDateTime();
            LocalDateTime c = rs.getTimestamp("sale.created").toLocalDateTime();
            LOGGER.debug("saleId: {}, date: {}, purchasedBy: {}, totalCost: {}, currency: {}, lastUpdated: {}, created: {}", saleId, date, purchasedBy, totalCost, curr, lu, c);
            
            if (currSale != null && saleId == currSale.getId()) {
                // we've already begun to process this one
                // if the comment column's not null, there's more than one comment
                LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", currSale);
                Comment com = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "SA",
                        rs.getDate("c_date").toLocalDate(),
                        rs.getString("c_comment"),
                        rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c_created").toLocalDateTime());
                LOGGER.debug("processResults_hsqldb(): extra comment is: {}", com);
                currSale = new Sale(currSale, com);
            } else {
                // not processed yet
                // finish off the last one by adding it to the List
                if (currSale != null)
                    retList.add(currSale);
                
                // if the commentId column is null, the sale has no comments
                int commentId = rs.getInt("c_commentId");
                if (rs.wasNull()) {
                    currSale = new Sale(saleId, date, purchasedBy, totalCost, curr, lu, c);
                } else {
                    Comment com = new Comment(commentId, saleId, "SA",
                            rs.getDate("c_date").toLocalDate(),
                            rs.getString("c_comment"),
                            rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                            rs.getTimestamp("c_created").toLocalDateTime());
                    LOGGER.debug("processResults_hsqldb(): first comment is: {}", com);
                    currSale = new Sale(saleId, date, purchasedBy, totalCost, curr, lu, c, com);
                }
            }
        }

        if (currSale != null)
            // finish off the last one by adding it to the List
            retList.add(currSale);


        LOGGER.traceExit(emsg);
        return retList;
    }
    
    
    /**
     * Same folding as processResults_MySQL, with every column read by its d_ or c_ label from
     * buildSQL_MSSQLServer.
     */
    private List<ISale> processResults_MSSQLServer(ResultSet rs) throws SQLException {
        final EntryMessage emsg = LOGGER.traceEntry("processResults_MSSQLServer()");
        List<ISale> retList = new ArrayList<>();
        Sale currSale = null;
        
        while (rs.next()) {
            int saleId = rs.getInt("d_saleId");
            LocalDate date = rs.getDate("d_date").toLocalDate();
            String purchasedBy = rs.getString("d_purchasedBy");
            BigDecimal totalCost = rs.getBigDecimal("d_totalCost");
            String curr = rs.getString("d_currency");
            LocalDateTime lu = rs.getTimestamp("d_lastUpdated").toLocalDateTime();
            LocalDateTime c = rs.getTimestamp("d_created").toLocalDateTime();
            LOGGER.debug("saleId: {}, date: {}, purchasedBy: {}, totalCost: {}, currency: {}, lastUpdated: {}, created: {}", saleId, date, purchasedBy, totalCost, curr, lu, c);
            
            if (currSale != null && saleId == currSale.getId()) {
                // we've already begun to process this one
                // if the comment column's not null, there's more than one comment
                LOGGER.debug("processResults_hsqldb(): got additional comment for: {}", currSale);
                Comment com = new Comment(rs.getInt("c_commentId"), rs.getInt("c_ownerId"), "SA",
                        rs.getDate("c_date").toLocalDate(),
                        rs.getString("c_comment"),
                        rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                        rs.getTimestamp("c_created").toLocalDateTime());
                LOGGER.debug("processResults_hsqldb(): extra comment is: {}", com);
                currSale = new Sale(currSale, com);
            } else {
                // not processed yet
                // finish off the last one by adding it to the List
                if (currSale != null)
                    retList.add(currSale);
                
                // if the commentId column is null, the sale has no comments
                int commentId = rs.getInt("c_commentId");
                if (rs.wasNull()) {
                    currSale = new Sale(saleId, date, purchasedBy, totalCost, curr, lu, c);
                } else {
                    Comment com = new Comment(commentId, saleId, "SA",
                            rs.getDate("c_date").toLocalDate(),
                            rs.getString("c_comment"),
                            rs.getTimestamp("c_lastUpdated").toLocalDateTime(),
                            rs.getTimestamp("c_created").toLocalDateTime());
                    LOGGER.debug("processResults_hsqldb(): first comment is: {}", com);
                    currSale = new Sale(saleId, date, purchasedBy, totalCost, curr, lu, c, com);
                }
            }
        }

        if (currSale != null)
            // finish off the last one by adding it to the List
            retList.add(currSale);


        LOGGER.traceExit(emsg);
        return retList;
    }
    
    
    // -------------------------------------------------------------------------
    // empties the sale cache and marks it as incomplete
    // -------------------------------------------------------------------------
    void clear() {
        MySQLCache.cacheSale.clear();
        // With completeSale false, cache readers are expected to go back to the database instead
        // of treating the empty cache as every sale.
        MySQLCache.completeSale = false;
    }

    // -------------------------------------------------------------------------
    // selects sales by their ids
    // -------------------------------------------------------------------------
    SaleLister id(int... ids) {
        useSale.id(ids);
        // useWhere is ORed so that a call adding nothing cannot switch off conditions set earlier.
        useWhere = useWhere || useSale.isUsed();
        return this;
    }
    
    
       
    // -------------------------------------------------------------------------
    // PUBLIC METHODS
    // -------------------------------------------------------------------------

    /**
     * Adds sales to the query.  All fetched sales must match at least one of
     * the sales provided.
     * <p>
     * Generally, {@code sale} and {@code sale(List<ISale>)} will be used as an
     * either-or; the final query will lose some flexibility if you do more than
     * that.
     * @param sales the sales to add
     * @return this, for method-chaining
     */
    @Override
    public ISaleLister sale(ISale... sales) {
        useSale.item(sales);
        useWhere = useWhere || useSale.isUsed();
        return this;
    }


    /**
     * Adds sales to the query.  All fetched sales must match at least one of
     * the sales provided.
     * <p>
     * Generally, {@code sale} and {@code sale(List<ISale>)} will be used as an
     * either-or; the final query will lose some flexibility if you do more than
     * that.
     * @param sales the sales to add
     * @return this, for method-chaining
     */
    @Override
    public ISaleLister sale(List<ISale> sales) {
        useSale.item(sales);
        useWhere = useWhere || useSale.isUsed();    
        return this;
    }


    /**
     * Adds plant-species to the query.  For each fetched sale, at least one 
     * of its sale items must be one of the plant-species provided.
     * <p>
     * This is an OR, but across the whole of a sale, not just the sale item.
     * <p>
     * Generally, {@code plantSpecies} and {@code plantSpecies(List<IPlantSpecies>)}
     * will be used as an either-or; the final query will lose some flexibility
     * if you do more than that.
     *
     * @param species the plant-species to add
     * @return this, for method-chaining
     */
    @Override
    public ISaleLister plantSpecies(IPlantSpecies... species) {
        usePlantSpecies.item(species);
        useWhere = useWhere || usePlantSpecies.isUsed();    
        return this;
    }


    /**
     * Adds plant-species to the query.  For each fetched sale, at least one 
     * of its sale items must be one of the plant-species provided.
     * <p>
     * This is an OR, but across the whole of a sale, not just the sale item.
     * <p>
     * Generally, {@code plantSpecies} and {@code plantSpecies(List<IPlantSpecies>)}
     * will be used as an either-or; the final query will lose some flexibility
     * if you do more than that.
     *
     * @param species the plant-species to add
     * @return this, for method-chaining
     */
    @Override
    public ISaleLister plantSpecies(List<IPlantSpecies> species) {
        usePlantSpecies.item(species);
        useWhere = useWhere || usePlantSpecies.isUsed();    
        return this;
    }


    /**
     * Adds plant-varieties to the query.  For each fetched sale, at least one 
     * of its sale items must be one of the plant-varieties provided.
     * <p>
     * This is an OR, but across the whole of a sale, not just the sale item.
     * <p>
     * Generally, {@code plantVariety} and {@code plantVariety(List<IPlantVariety>)}
     * will be used as an either-or; the final query will lose some flexibility
     * if you do more than that.
     *
     * @param varieties the plant-varieties to add
     * @return this, for method-chaining
     */
    @Override
    public ISaleLister plantVariety(IPlantVariety... varieties) {
        usePlantVariety.item(varieties);
        useWhere = useWhere || usePlantVariety.isUsed();    
        return this;
    }


    /**
     * Adds plant-varieties to the query.  For each fetched sale, at least one 
     * of its sale items must be one of the plant-varieties provided.
     * <p>
     * This is an OR, but across the whole of a sale, not just the sale item.
     * <p>
     * Generally, {@code plantVariety} and {@code plantVariety(List<IPlantVariety>)}
     * will be used as an either-or; the final query will lose some flexibility
     * if you do more than that.
     *
     * @param varieties the plant-varieties to add
     * @return this, for method-chaining
     */
    @Override
    public ISaleLister plantVariety(List<IPlantVariety> varieties) {
        usePlantVariety.item(varieties);
        useWhere = useWhere || usePlantVariety.isUsed();    
        return this;
    }


    /**
     * Sets the fromdate for the query.  All fetched sales must have been
     * purchased on or after this date.
     * @param fromDate the fromdate
     * @return this, for method-chaining
     */
    @Override
    public ISaleLister fromDate(LocalDate fromDate) {
        // A null date is ignored and leaves any earlier from-date in force. A later non-null call
        // replaces the earlier value.
        if (fromDate == null)
            return this;
        this.fromDate = fromDate;
        useFromDate = true;
        useWhere = true;
        return this;
    }


    /**
     * Sets the todate for the query.  All fetched sales must have been 
     * purchased on or before this date.
     * @param toDate the todate
     * @return this, for method-chaining
     */
    @Override
    public ISaleLister toDate(LocalDate toDate) {
        // A null date is ignored and leaves any earlier to-date in force. A later non-null call
        // replaces the earlier value.
        if (toDate == null)
            return this;
        this.toDate = toDate;
        useToDate = true;
        useWhere = true;
        return this;
    }
    
    
    void toJson(JsonBuilderFactory bfactory, JsonWriterFactory wfactory, File jsonOutputDir) throws GNDBException {
        // ignore any condition fields so that every sale is fetched into the cache
        useWhere = false;
        // Because useWhere is false, this fetch is unconstrained and marks the sale cache
        // complete.
        this.fetch();
        
        JsonArrayBuilder ab = bfactory.createArrayBuilder();
        // The dump is written from the cache rather than from the fetch result, so it includes
        // sales that were already cached before this call.
        for (ISale s : MySQLCache.cacheSale.values())
            ab.add(((Sale)s).toJson(bfactory));

        JsonObjectBuilder retval = bfactory.createObjectBuilder();
        retval.add("JsonMode", "DUMP");
        retval.add("JsonNBClass", "Sale");
        retval.add("values", ab);
        
        // The file is overwritten, not appended to. An IOException is logged and thrown, so the caller
        // is told when the file is missing or incomplete.
        try (JsonWriter wtr = wfactory.createWriter(new FileWriter(new File(jsonOutputDir, "Sale.json"), false));) {  
            wtr.writeObject(retval.build());
        } catch (IOException ex) {
            LOGGER.error("toJson(): IOException", ex);
            throw new GNDBException(ex);
        }           
    }
}
