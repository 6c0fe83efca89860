/*
 * Records pending changes to one product and writes them to the product table, then keeps
 * MySQLCache and the product's parent objects in step with the database. A builder starts either
 * empty, for a new product, or from an existing product. Each setter stores the new value and
 * raises a per-column flag plus the shared somethingChanged flag. save() inserts the row, or
 * updates only the flagged columns, and then writes pending comments through the comment handler.
 * It then re-reads the row so the cache holds what the database produced, and moves the product
 * between old and new parents. canDelete() looks for references in four other tables before
 * delete() removes the row and its comments, and restoreJsonDump() bulk-loads dumped products that
 * keep their original ids.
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

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IAfflictionEvent;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IGroundwork;
import uk.co.ixvotro.spi.IHusbandry;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.IProduct;
import uk.co.ixvotro.spi.IProductBrand;
import uk.co.ixvotro.spi.IProductBuilder;
import uk.co.ixvotro.spi.IProductCategory;
import uk.co.ixvotro.spi.IPurchaseItem;
import uk.co.ixvotro.spi.ISaleItem;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.util.StoryLineTree;

/**
 * One instance holds the pending state of a single product. Its change flags are cleared at the
 * end of each successful save(), so the same builder can be edited and saved again.
 */
final class ProductBuilder implements IProductBuilder {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The product this builder was made from, or the product returned by the last save(). It is
     * null for a new product and after a delete. save() uses it to flag the replaced object and to
     * find the parents the product is leaving, and delete() uses it to update the cache and the
     * parents.
     */
    private IProduct oldInstance = null;
    /**
     * True until doInsert() has created the row. It makes save() insert rather than update, and it
     * makes canDelete() and delete() refuse to act.
     */
    private boolean newInstance;
    /**
     * needSave() and save() count it as a pending change, and save() resets it with the other
     * flags.
     */
    private boolean changedAncestor = false;

    /**
     * -1 for a new product until doInsert() stores the generated key. After that it is the key in
     * every WHERE clause and in every cache lookup.
     */
    private int id;
    
    /**
     * A plain int, so 0 means no category. canSave() rejects any value of 0 or below, and a
     * builder made from a product with no category starts at 0.
     */
    private int productCategoryId;
    /**
     * Each changed flag decides two things: whether its column appears in the INSERT or UPDATE,
     * and whether save() moves the product between parents of that kind.
     */
    private boolean changedProductCategoryId = false;
    
    /**
     * Null means no species and is written as SQL NULL. The species and variety setters keep it
     * consistent with plantVarietyId.
     */
    private Integer plantSpeciesId;
    private boolean changedPlantSpeciesId = false;
    
    /**
     * Null means no variety. plantVariety() also moves plantSpeciesId to the species of the chosen
     * variety.
     */
    private Integer plantVarietyId;
    private boolean changedPlantVarietyId = false;
    
    /**
     * Null means no brand. It is written as SQL NULL when flagged.
     */
    private Integer productBrandId;
    private boolean changedProductBrandId = false;
    
    /**
     * Required. The setter ignores null, and canSave() rejects null or empty.
     */
    private String name;
    private boolean changedName = false;
    
    /**
     * Optional. Null means absent, and a flagged null is written as SQL NULL. The same rule holds
     * for nameDetail_2 and description.
     */
    private String nameDetail_1;
    private boolean changedNameDetail_1 = false;
    
    private String nameDetail_2;
    private boolean changedNameDetail_2 = false;
    
    private String description;
    private boolean changedDescription = false;
    
    /**
     * Copied only from an existing product. No insert or update writes these fields, so the
     * database supplies their values, and the re-read in save() returns them.
     */
    private LocalDateTime lastUpdated;
    private LocalDateTime created;
    
    /**
     * Set only by setters that also raise a column flag, so when it is true at least one column is
     * flagged. doUpdate() relies on this when it builds its SET list.
     */
    private boolean somethingChanged = false;
    /**
     * Copied from commentHandler.isChangedComments() after every comment operation, not set to
     * true directly. It therefore follows whatever the handler reports.
     */
    private boolean changedComments = false;
    
    /**
     * Collects comment additions, deletions and edits. save() writes them only after the product
     * row exists, so a new product's comments can be given its generated id.
     */
    private DBCommentHandler commentHandler;
    
    // Constructor for new instance.
    ProductBuilder() {
        // Passing null takes the new-product path in the other constructor.
        this(null);
    }   // ProductBuilder()
    
    // Constructor to replicate existing instance, for an update, or delete
    ProductBuilder(IProduct oldVal) {
        // The three outcomes: new (no usable key), copied from a Product with its raw ids, or
        // copied from another IProduct by reading its parents' keys.
        LOGGER.traceEntry("constructor(): oldVal={}", oldVal);

        // A null product, or one without a key, starts a new product with id -1. Its comment
        // handler gets no parent id here; save() supplies one later.
        if (oldVal == null || oldVal.getKey() == null || ! (oldVal.getKey() instanceof Integer)) {
            this.newInstance = true;
            this.oldInstance = null;
            this.id = -1;

            this.commentHandler = new DBCommentHandler(NotebookEntryType.PRODUCT);
            return;
        }
        
        this.newInstance = false;
        this.oldInstance = oldVal;
        // This package's Product exposes the parent ids directly, so no parent objects need to be
        // resolved.
        if (oldVal instanceof Product) {
            Product oldInstance = (Product) oldVal;
            this.id                 = oldInstance.getId();
            this.productCategoryId  = oldInstance.getProductCategoryId();
            this.plantSpeciesId     = oldInstance.getPlantSpeciesId();
            this.plantVarietyId     = oldInstance.getPlantVarietyId();
            this.productBrandId     = oldInstance.getProductBrandId();
            
            this.name               = oldInstance.getName();
            // The Optional getters are unwrapped to null, so the builder's rule that null means
            // absent holds for these fields.
            this.nameDetail_1       = oldInstance.getNameDetail_1().orElse(null);
            this.nameDetail_2       = oldInstance.getNameDetail_2().orElse(null);
            this.description        = oldInstance.getDescription().orElse(null);
            
            this.lastUpdated        = oldInstance.getLastUpdated();
            this.created            = oldInstance.getCreated();

        } else {
            // For any other IProduct, each id is taken from the key of the corresponding parent
            // object.
            Integer oldKeyVal = oldVal.getKey();
            if (oldKeyVal == null) {
                return;
            }
            if (oldKeyVal instanceof Integer) {
                this.id    = oldKeyVal;
            }
            IProductCategory holdPC = oldVal.getProductCategory();
            // A missing category becomes 0, which canSave() treats as unset. A save of such a
            // product then fails until a category is given.
            if (holdPC == null) {
                this.productCategoryId = 0;
            } else {
                this.productCategoryId = holdPC.getKey();
            }
            // holdObject is reused for the three optional parents. Each one is cast to its own
            // interface to read the key, and an empty Optional gives null.
            Object holdObject = oldVal.getPlantSpecies().orElse(null);
            if (holdObject == null) {
                this.plantSpeciesId = null;
            } else {
                this.plantSpeciesId = ((IPlantSpecies) holdObject).getKey();
            }
            holdObject = (Object) oldVal.getPlantVariety().orElse(null);
            if (holdObject == null) {
                this.plantVarietyId = null;
            } else {
                this.plantVarietyId = ((IPlantVariety) holdObject).getKey();
            }
            holdObject = (Object) oldVal.getProductBrand().orElse(null);
            if (holdObject == null) {
                this.productBrandId = null;
            } else {
                this.productBrandId = ((IProductBrand) holdObject).getKey();
            }
            
            this.name           =    oldVal.getName();
            this.nameDetail_1   =    oldVal.getNameDetail_1().orElse(null);
            this.nameDetail_2   =    oldVal.getNameDetail_2().orElse(null);
            this.description    =    oldVal.getDescription().orElse(null);
            
            this.lastUpdated    =    oldVal.getLastUpdated();
            this.created        =    oldVal.getCreated();
         }
         // Both paths for an existing product bind the handler to this product's id, so its
         // existing comments can be edited or deleted.
         this.commentHandler = new DBCommentHandler(NotebookEntryType.PRODUCT, this.id);

        LOGGER.traceExit();
    }   // ProductBuilder(IProduct)
    
    /**
     * Intended for building structures when reading the DB.
     * <p>
     * Accepts the id of the Productcategory instance to which this product
     * belongs.
     * @param productCategoryId
     * @return the ProductBuilder as a working Builder
     */
    IProductBuilder productCategoryId(int productCategoryId) {
        LOGGER.traceEntry("productCategoryId(): oldVal={}, newVal={}", this.productCategoryId, productCategoryId);
        // Setting the value the builder already holds raises no flag. Loading a product's own
        // values therefore leaves needSave() false.
        if (this.productCategoryId == productCategoryId) {
            return this;
        }

        this.productCategoryId = productCategoryId;
        this.changedProductCategoryId = true;
        this.somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }   // productCategoryId()
    
    @Override
    public IProductBuilder productCategory(IProductCategory val) {
        LOGGER.traceEntry("productCategory(): oldVal={}, newVal={}", productCategoryId, val);
        // Null is ignored, so this setter can replace the category but never clear it.
        if (val == null) {
            return this;
        }
        // Only a different key counts as a change. For example, current 3 and a category with key
        // 3 returns at once.
        if (this.productCategoryId == val.getKey()) {
            return this;
        }

        this.productCategoryId = val.getKey();
        this.changedProductCategoryId = true;
        this.somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }   // productCategory()
    
    /**
     * Intended for building structures when reading the DB.
     * <p
     * Accepts the id of the Plantspecies instance to which this product
     * belongs.
     * @param plantSpeciesId
     * @return the ProductBuilder as a working Builder
     */
    IProductBuilder plantSpeciesId(int plantSpeciesId) {
        LOGGER.traceEntry("plantSpeciesId(): oldVal={}, newVal={}", this.plantSpeciesId, plantSpeciesId);
        // When the current value is null, any argument counts as a change. When it is non-null,
        // the Integer is unboxed and compared by value: current 7 with argument 7 returns
        // unchanged, while current null with argument 7 sets the value and raises the flags.
        if (this.plantSpeciesId != null && this.plantSpeciesId == plantSpeciesId) {
            return this;
        }

        this.plantSpeciesId = plantSpeciesId;
        this.changedPlantSpeciesId = true;
        this.somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }   // plantSpeciesId(int)
    
    @Override
    public IProductBuilder plantSpecies(IPlantSpecies val) {
        LOGGER.traceEntry("plantSpecies(): oldVal={}, newVal={}", this.plantSpeciesId, val);
        // Clearing an already empty species changes nothing.
        if (val == null && this.plantSpeciesId == null) {
            return this;
        }
        // equals compares the Integer values, so two distinct Integer objects with the same key
        // still count as unchanged.
        if (val != null && this.plantSpeciesId != null && this.plantSpeciesId.equals(val.getKey())) {
            return this;
        }

        // Any real change of species, including clearing it, also clears a held variety and flags
        // it. The variety column is then written as NULL rather than left pointing under the old
        // species.
        if (val == null) {
            this.plantSpeciesId = null;
            if (this.plantVarietyId != null) {
                this.plantVarietyId = null;
                this.changedPlantVarietyId = true;
            }
        } else {
            this.plantSpeciesId = val.getKey();
            if (this.plantVarietyId != null) {
                this.plantVarietyId = null;
                this.changedPlantVarietyId = true;
            }
        }
        this.changedPlantSpeciesId = true;
        this.somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }   // plantSpecies(IPlantSpecies)
    
    /**
     * Intended for building structures when reading the DB.
     * <p
     * Accepts the id of the Plantvariety instance to which this product
     * belongs.
     * @param plantVarietyId
     * @return the ProductBuilder as a working Builder
     */
    IProductBuilder plantVarietyId(int plantVarietyId) {
        LOGGER.traceEntry("plantVarietyId(): oldVal={}, newVal={}", this.plantVarietyId, plantVarietyId);
        // Same rule as plantSpeciesId(int): a null current value always counts as a change.
        if (this.plantVarietyId != null && this.plantVarietyId == plantVarietyId) {
            return this;
        }

        this.plantVarietyId = plantVarietyId;
        this.changedPlantVarietyId = true;
        this.somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }   // plantVarietyId(int)
    
    @Override
    public IProductBuilder plantVariety(IPlantVariety val) {
        LOGGER.traceEntry("plantVariety(): oldVal={}, newVal={}", this.plantVarietyId, val);
        // Nothing is done when both the held variety and the argument are absent.
        if (val == null && this.plantVarietyId == null) {
            return this;
        }
        // The same variety key as the one held is not a change.
        if (val != null && this.plantVarietyId != null && this.plantVarietyId.equals(val.getKey())) {
            return this;
        }

        // Clearing the variety leaves the species as it is.
        if (val == null) {
            this.plantVarietyId = null;
        } else {
            this.plantVarietyId = val.getKey();
            // The variety's own species is adopted, so both columns stay consistent. For example,
            // species 3 is held and a variety whose species is 5 is given: plantSpeciesId becomes
            // 5 and both flags are raised. The variety must have a species with a non-null key.
            Integer newSpeciesId = val.getPlantSpecies().getKey();
            LOGGER.debug("plantSpeciesId of NEW var: {}, spId currently: {}", newSpeciesId, this.plantSpeciesId);
            // When no species is held, equals(null) is false, so the variety's species is always
            // adopted.
            if (! newSpeciesId.equals(this.plantSpeciesId)) {
                this.plantSpeciesId = newSpeciesId;
                changedPlantSpeciesId = true;
            }
        }
        this.changedPlantVarietyId = true;
        this.somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }   // plantVariety(IPlantVariety)
    
    /**
     * Intended for building structures when reading the DB.
     * <p
     * Accepts the id of the ProductBrand instance to which this product
     * belongs.
     * @param productBrandId
     * @return the ProductBuilder as a working Builder
     */
    IProductBuilder productBrandId(int productBrandId) {
        LOGGER.traceEntry("productBrandId(): oldVal={}, newVal={}", this.productBrandId, productBrandId);
        // As with the other id setters, a null current value always counts as a change.
        if (this.productBrandId != null && this.productBrandId == productBrandId) {
            return this;
        }

        this.productBrandId = productBrandId;
        this.changedProductBrandId = true;
        this.somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }   // productBrandId(int)
    
    @Override
    public IProductBuilder productBrand(IProductBrand val) {
        LOGGER.traceEntry("productBrand(): oldVal={}, newVal={}", this.productBrandId, val);
        // Clearing an absent brand changes nothing.
        if (val == null && this.productBrandId == null) {
            return this;
        }
        if (val != null && this.productBrandId != null && this.productBrandId.equals(val.getKey())) {
            return this;
        }

        // Unlike plantSpecies(), changing the brand touches no other field.
        if (val == null) {
            this.productBrandId = null;
        } else {
            this.productBrandId = val.getKey();
        }
        this.changedProductBrandId = true;
        this.somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }   // productBrand(IProductBrand)
    
    @Override
    public IProductBuilder name(String val) {
        LOGGER.traceEntry("name(): oldVal={}, newVal={}", this.name, val);
        // Null is ignored, so the name can be replaced but not cleared. An identical name raises
        // no flags.
        if (val == null) {
            return this;
        }
        if (val.equals(this.name)) {
            return this;
        }

        this.name = val;
        this.changedName = true;
        this.somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }   // name()
    
    @Override
    public IProductBuilder nameDetail_1(String val) {
        LOGGER.traceEntry("nameDetail_1(): oldVal={}, newVal={}", this.nameDetail_1, val);
        // Null is accepted and clears the detail. Moving from a value to null raises the flag, so
        // the column is written as NULL.
        if (val == null && this.nameDetail_1 == null) {
            return this;
        }
        // Only a different non-null string counts as a change once both values are present.
        if (val != null && this.nameDetail_1 != null && val.equals(this.nameDetail_1)) {
            return this;
        }

        this.nameDetail_1 = val;
        this.changedNameDetail_1 = true;
        this.somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }   // nameDetail_1()
    
    @Override
    public IProductBuilder nameDetail_2(String val) {
        LOGGER.traceEntry("nameDetail_2(): oldVal={}, newVal={}", this.nameDetail_2, val);
        // Same null and equality rules as nameDetail_1().
        if (val == null && this.nameDetail_2 == null) {
            return this;
        }
        if (val != null && this.nameDetail_2 != null && val.equals(this.nameDetail_2)) {
            return this;
        }

        this.nameDetail_2 = val;
        this.changedNameDetail_2 = true;
        this.somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }   // nameDetail_2()
    
    @Override
    public IProductBuilder description(String val) {
        LOGGER.traceEntry("description(): oldVal={}, newVal={}", this.description, val);
        // Same null and equality rules as nameDetail_1(). A null description is written as NULL
        // when flagged.
        if (val == null && this.description == null) {
            return this;
        }
        if (val != null && this.description != null && val.equals(this.description)) {
            return this;
        }

        this.description = val;
        this.changedDescription = true;
        this.somethingChanged = true;

        LOGGER.traceExit();
        return this;
    }   // description()

    @Override
    public IProductBuilder addComment(String... texts) {
        LOGGER.traceEntry("addComment[array]()");
        // The handler records the new texts. changedComments is then copied from the handler so
        // save() knows to write them.
        commentHandler.addComment(texts);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit("addComment");
        return this;
    }   // addComment[array]()

    @Override
    public IProductBuilder addComment(List<String> texts) {
        LOGGER.traceEntry("addComment<list>()");
        // Same as the array form, with the texts given as a list.
        commentHandler.addComment(texts);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit("addComment");
        return this;
    }   // addComment<list>()

    /**
     * Intended for building structures when reading the DB.  
     * <p>
     * Accepts the ids of the commentEvent(s) to be deleted.
     * @param ids
     * @return the ProductBuilder as a working Builder
     */
    IProductBuilder deleteComment(int... ids) {
        EntryMessage entryMsg = LOGGER.traceEntry("deleteComment()");
        // Deletes by comment id. This is used when structures are built from the database.
        commentHandler.deleteComment(ids);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(entryMsg);
        return this;
    }   // deleteComment(int...)

    @Override
    public IProductBuilder deleteComment(IComment... comments) {
        EntryMessage entryMsg = LOGGER.traceEntry("deleteComment()");
        // The handler is the only holder of pending comment changes. This builder keeps just its
        // changed state.
        commentHandler.deleteComment(comments);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(entryMsg);
        return this;
    }   // deleteComment[array]()

    @Override
    public IProductBuilder deleteComment(List<IComment> comments) {
        EntryMessage entryMsg = LOGGER.traceEntry("deleteComment()");
        commentHandler.deleteComment(comments);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(entryMsg);
        return this;
    }   // deleteComment<list>()

    @Override
    public IProductBuilder changeComment(IComment comment, String newText) {
        EntryMessage entryMsg = LOGGER.traceEntry("changeComment()");
        // Each changeComment overload passes the edit to the handler and copies its changed state
        // back.
        commentHandler.changeComment(comment, newText);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(entryMsg);
        return this;
    }   // changeComment(String)

    @Override
    public IProductBuilder changeComment(IComment comment, LocalDate newDate) {
        EntryMessage entryMsg = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, newDate);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(entryMsg);
        return this;
    }   // changeComment(LocalDate)

    @Override
    public IProductBuilder changeComment(IComment comment, LocalDate newDate, String newText) {
        EntryMessage entryMsg = LOGGER.traceEntry("changeComment()");
        commentHandler.changeComment(comment, newDate, newText);
        changedComments = commentHandler.isChangedComments();
        LOGGER.traceExit(entryMsg);
        return this;
    }   // changeComment(LocalDate, String)

    @Override
    public IProduct save() throws GNDBException {
        EntryMessage entryMsg = LOGGER.traceEntry("save(): somethingChanged: {}, newInstance: {}, changedComments: {}, changedAncestor: {}", somethingChanged, newInstance, changedComments, changedAncestor);
        // An existing product with nothing pending is returned straight from the cache with no
        // database access. A new builder never takes this path, because newInstance is true.
        if (! somethingChanged && ! newInstance && ! changedComments && ! changedAncestor) {
            LOGGER.traceExit("nothing changed");
            return MySQLCache.cacheProduct.get(id);
        }
        if (newInstance) {
            // doInsert() sets id to the generated key. It must run before the comment save below,
            // so comments are stored under the real product id.
            doInsert();
        } else {
            // For an existing product whose only change is to its comments, no UPDATE is issued.
            if (somethingChanged) {
                doUpdate();
            }
        }
        if (changedComments) {
            // A new product's handler was created without a parent id, so the id is set here
            // before the comments are written.
            commentHandler.setParentId(id);
            commentHandler.save();
        }
        if (! newInstance) {
            if (somethingChanged || changedComments) {
                // The stale cached object is removed before the re-read, so the lookup below
                // returns the freshly read product.
                MySQLCache.cacheProduct.remove(id);
            }
        }
        
        // Now re-read, to pick up anything done by the DB engine
        new ProductLister().id(id).fetch();
        // save() relies on the ProductLister fetch to place the re-read product in MySQLCache
        // under id.
        IProduct newInstance = MySQLCache.cacheProduct.get(id);
        
        // Need to update cache so that oldInstance is pointing to out-of-date object
        if (oldInstance != null) {
            // Tells the previous object which product now replaces it.
            oldInstance.flagReplaced(newInstance);
        }
        
        // Notify any parent object affected, of the new child.
        if (this.newInstance) {
            // A new product always has a category, because doInsert() insists on one. So it is
            // always added to that category's children, and to each optional parent that was set
            // to a non-null id.
            IProductCategory productCategory = MySQLCache.cacheProductCategory.get(productCategoryId);
            productCategory.flagChildAdded(newInstance);
            if(changedPlantSpeciesId && plantSpeciesId != null) {
                 IPlantSpecies parent = MySQLCache.cachePlantSpecies.get(plantSpeciesId);
                 parent.flagChildAdded(newInstance);
             }
            if(changedPlantVarietyId && plantVarietyId != null) {
                 IPlantVariety parent = MySQLCache.cachePlantVariety.get(plantVarietyId);
                 parent.flagChildAdded(newInstance);
             }
            if(changedProductBrandId && productBrandId != null) {
                 IProductBrand parent = MySQLCache.cacheProductBrand.get(productBrandId);
                 parent.flagChildAdded(newInstance);
             }
        } else {
            // For an existing product, each changed parent link removes the old object from its
            // former parent and adds the re-read product to its new one. Former parents come from
            // oldInstance and new parents from the re-read product.
            if (changedProductCategoryId) {
                if (oldInstance != null) {
                    IProductCategory productCategory = MySQLCache.cacheProductCategory.get(oldInstance.getProductCategory().getKey());
                    productCategory.flagChildDeleted(oldInstance);
                }
                IProductCategory productCategory = MySQLCache.cacheProductCategory.get(newInstance.getProductCategory().getKey());
                productCategory.flagChildAdded(newInstance);
            }
            if (changedPlantSpeciesId) {
                if (oldInstance != null) {
                    // ifPresent skips absent parents. For example, a species changed from none to
                    // 4 only adds the product to species 4.
                    oldInstance.getPlantSpecies().ifPresent(os   -> MySQLCache.cachePlantSpecies.get(os.getKey()).flagChildDeleted(oldInstance));
                }
                newInstance.getPlantSpecies().ifPresent(ns   -> MySQLCache.cachePlantSpecies.get(ns.getKey()).flagChildAdded(newInstance));
             }
            if (changedPlantVarietyId) {
                if (oldInstance != null) {
                    oldInstance.getPlantVariety().ifPresent(ov   -> MySQLCache.cachePlantVariety.get(ov.getKey()).flagChildDeleted(oldInstance));
                }
                newInstance.getPlantVariety().ifPresent(nv   -> MySQLCache.cachePlantVariety.get(nv.getKey()).flagChildAdded(newInstance));
            }
            if (changedProductBrandId) {
                if (oldInstance != null) {
                    oldInstance.getProductBrand().ifPresent(ob   -> MySQLCache.cacheProductBrand.get(ob.getKey()).flagChildDeleted(oldInstance));
                }
                newInstance.getProductBrand().ifPresent(nb   -> MySQLCache.cacheProductBrand.get(nb.getKey()).flagChildAdded(newInstance));
            }
 
        }
        
        // All change flags are cleared so the same builder can be changed and saved again.
        // oldInstance now refers to the saved product, so later saves and deletes act on it.
        oldInstance = newInstance;
        this.newInstance = false;
        somethingChanged = false;
        changedComments = false;
        changedAncestor = false;
        changedProductCategoryId = false;
        changedPlantSpeciesId = false;
        changedPlantVarietyId = false;
        changedProductBrandId = false;
        changedName = false;
        changedNameDetail_1 = false;
        changedNameDetail_2 = false;
        changedDescription = false;

        LOGGER.traceExit(entryMsg);
        // The product returned is the re-read one, carrying database-supplied values such as the
        // timestamps, not the builder's own fields.
        return newInstance;
    }   // save()

    @Override
    public boolean needSave() {
        // newInstance is not part of this test, so a new builder with no edits reports false even
        // though save() would still try to insert it.
        return (somethingChanged || changedComments || changedAncestor);
    }   // needSave()

    @Override
    public boolean canSave() {
        LOGGER.traceEntry("canSave(): newInstance={}", newInstance);
        // Nothing pending on an existing product means there is nothing to validate, so saving
        // counts as allowed. A new product is always inserted, so it is always checked.
        if (! needSave() && ! newInstance) {
            // An existing product with nothing pending passes without checks. A new product,
            // edited or not, is always validated.
            return true;
        }
        // For example, a builder made from a product with no category holds 0 and fails here.
        if (productCategoryId <= 0) {
            LOGGER.debug("productCategoryId not set");
            return false;
        }
        
        if (name == null || name.isEmpty()) {
            LOGGER.debug("name not set");
            return false;
        }
        
        return true;
    }   // canSave()

    @Override
    public boolean canDelete() throws GNDBException {
        EntryMessage entryMsg = LOGGER.traceEntry("canDelete(): newInstance={}", newInstance);
        // A product that is not yet in the database has no references to check and cannot be
        // deleted.
        if (newInstance) {
            return LOGGER.traceExit(entryMsg, false);
        }
        int result = 0;
        // One connection and statement serve all four queries. Try-with-resources closes them on
        // every exit, including the early returns when a reference is found.
        try (Connection conn = DBConnection.getConnection();
                Statement stmt = conn.createStatement();) {
            StringBuilder builder = new StringBuilder();
            String query;
            // First check if we are used by Purchase
            switch (DBConnection.DB_IN_USE) {
                case MySQL:
                case MariaDB:

                    // id is an int, so it is appended as a numeric literal in the WHERE clause.
                    builder.append("select exists ")
                            .append("(select 1 from purchaseitem ")
                            .append("where productId = ").append(id)
                            .append(") as fred")
                            ;
                    break;
                
                case hsqldb:
                    
                    builder.append("select exists ")
                            .append("(select 1 from purchaseitem ")
                            .append("where productId = ").append(id)
                            .append(") as fred ")
                            .append("from (values(99))")
                            ;
                    break;

                case MSSQLServer:
                    
                    builder.append("select CASE WHEN EXISTS ")
                            .append("(select 1 from purchaseitem ")
                            .append("where productId = ").append(id)
                            .append(") THEN 1 ELSE 0 END as fred");
                    break;
                // An unrecognised database type throws a GNDBException wrapping an
                // IllegalStateException before any query runs.
                default:
                    LOGGER.error("canDelete(): no known rdbms");
                    GNDBException excep = new GNDBException(new IllegalStateException("PurchaseBuilder: canDelete(): no known RDBMS"));
                    throw excep;
            }
            query = builder.toString();
            
            LOGGER.debug("canDelete(): query: {}", query);
            ResultSet rs = stmt.executeQuery(query);
            // The query always returns exactly one row. getBoolean() reads fred as a boolean
            // whether the dialect returns true or false, or 1 or 0.
            rs.next();
            boolean readValue = rs.getBoolean("fred");
            rs.close();
            LOGGER.debug("canDelete(): readValue: {}", readValue);

            // Any purchase item that refers to this product blocks deletion.
            if (readValue) {
                return LOGGER.traceExit(entryMsg, false);
            }
            
            // Now check for RetailerHasProduct
            builder = new StringBuilder();
            // Same three dialect forms as above, now checking retailerhasproduct.
            switch (DBConnection.DB_IN_USE) {
                case MySQL:
                case MariaDB:

                    builder.append("select exists ")
                            .append("(select 1 from retailerhasproduct ")
                            .append("where productId = ").append(id)
                            .append(") as fred")
                            ;
                    break;
                
                case hsqldb:
                    
                    builder.append("select exists ")
                            .append("(select 1 from retailerhasproduct ")
                            .append("where productId = ").append(id)
                            .append(") as fred ")
                            .append("from (values(99))")
                            ;
                    break;

                case MSSQLServer:
                    
                    builder.append("select CASE WHEN EXISTS ")
                            .append("(select 1 from retailerhasproduct ")
                            .append("where productId = ").append(id)
                            .append(") THEN 1 ELSE 0 END as fred");
                    break;
                default:
                    LOGGER.error("canDelete(): no known rdbms");
                    GNDBException excep = new GNDBException(new IllegalStateException("PurchaseBuilder: canDelete(): no known RDBMS"));
                    throw excep;
            }
            query = builder.toString();
            LOGGER.debug("canDelete(): query: {}", query);
            rs = stmt.executeQuery(query);
            rs.next();
            readValue = rs.getBoolean("fred");
            rs.close();
            LOGGER.debug("canDelete(): readValue: {}", readValue);

            // A product that any retailer offers cannot be deleted.
            if (readValue) {
                return LOGGER.traceExit(entryMsg, false);
            }
            // Now check for ShoppingList
            builder = new StringBuilder();
            // Same three dialect forms, checking shoppinglist.
            switch (DBConnection.DB_IN_USE) {
                case MySQL:
                case MariaDB:

                    builder.append("select exists ")
                            .append("(select 1 from shoppinglist ")
                            .append("where productId = ").append(id)
                            .append(") as fred")
                            ;
                    break;
                
                case hsqldb:
                    
                    builder.append("select exists ")
                            .append("(select 1 from shoppinglist ")
                            .append("where productId = ").append(id)
                            .append(") as fred ")
                            .append("from (values(99))")
                            ;
                    break;

                case MSSQLServer:
                    
                    builder.append("select CASE WHEN EXISTS ")
                            .append("(select 1 from shoppinglist ")
                            .append("where productId = ").append(id)
                            .append(") THEN 1 ELSE 0 END as fred");
                    break;
                default:
                    LOGGER.error("canDelete(): no known rdbms");
                    GNDBException excep = new GNDBException(new IllegalStateException("PurchaseBuilder: canDelete(): no known RDBMS"));
                    throw excep;
            }
            query = builder.toString();
            LOGGER.debug("canDelete(): query: {}", query);
            rs = stmt.executeQuery(query);
            rs.next();
            readValue = rs.getBoolean("fred");
            rs.close();
            LOGGER.debug("canDelete(): readValue: {}", readValue);

            // A product that appears on any shopping list cannot be deleted.
            if (readValue) {
                return LOGGER.traceExit(entryMsg, false);
            }
            // Now check for ReviewReference
            builder = new StringBuilder();
            // Same three dialect forms, checking reviewreferences, which is the last of the four
            // checks.
            switch (DBConnection.DB_IN_USE) {
                case MySQL:
                case MariaDB:

                    builder.append("select exists ")
                            .append("(select 1 from reviewreferences ")
                            .append("where productId = ").append(id)
                            .append(") as fred")
                            ;
                    break;
                
                case hsqldb:
                    
                    builder.append("select exists ")
                            .append("(select 1 from reviewreferences ")
                            .append("where productId = ").append(id)
                            .append(") as fred ")
                            .append("from (values(99))")
                            ;
                    break;

                case MSSQLServer:
                    
                    builder.append("select CASE WHEN EXISTS ")
                            .append("(select 1 from reviewreferences ")
                            .append("where productId = ").append(id)
                            .append(") THEN 1 ELSE 0 END as fred");
                    break;
                default:
                    LOGGER.error("canDelete(): no known rdbms");
                    GNDBException excep = new GNDBException(new IllegalStateException("PurchaseBuilder: canDelete(): no known RDBMS"));
                    throw excep;
            }
            query = builder.toString();
            LOGGER.debug("canDelete(): query: {}", query);
            rs = stmt.executeQuery(query);
            rs.next();
            readValue = rs.getBoolean("fred");
            rs.close();
            LOGGER.debug("canDelete(): readValue: {}", readValue);

            if (readValue) {
                return LOGGER.traceExit(entryMsg, false);
            }
            
            stmt.close();
        }   catch (SQLException e) {
            LOGGER.error("canDelete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
            // SQL failures are wrapped with the driver's error code and SQL state.
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
        // Reached only when none of the four tables refers to the product. result is still 0 here,
        // so true is returned.
        return LOGGER.traceExit(entryMsg, (result == 0));
    }   // canDelete()

    @Override
    public void delete() throws GNDBException {
        EntryMessage entryMsg = LOGGER.traceEntry("delete(): newInstance={}", newInstance);
        // A product that was never saved leaves the database and cache untouched.
        if (newInstance) {
            return;
        }
        if (! canDelete()) {
            // Note that an exception would have been flagged if applicable.
            return;
        }

        int result;
        StringBuilder builder = new StringBuilder();
        // The product key is an int and is appended as a literal.
        builder.append("delete from product ")
                .append("where productId = ").append(id);
        String query = builder.toString();
        LOGGER.debug("delete(): query: {}", query);

        try (Connection conn = DBConnection.getConnection();
                Statement stmt = conn.createStatement();) {
            result = stmt.executeUpdate(query);
            LOGGER.debug("delete(): result: {}", result);
            // The product's comments are removed only when the product row itself was deleted.
            // They are matched by owner id and the owner type literal used here.
            if (result > 0) {
                query = "delete from comment "
                        + "where ownerId = " + id + " and ownerType = 'PR'";
                int cresult = stmt.executeUpdate(query);
                LOGGER.debug("delete() comments: result: {}", cresult);
            }
            stmt.close();
        }   catch (SQLException e) {
            LOGGER.error("delete(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
        // This uses oldInstance, which is set for a builder made from an existing product and by save().
        // The product is flagged as deleted, removed from the cache, and dropped from each
        // parent's child list.
        if (result > 0) {
            // The field is copied to a local variable because the lambdas below need an
            // effectively final variable.
            IProduct oldInstance = this.oldInstance;
            // Order of the cache update: the object is marked deleted, removed from the product
            // cache, and then removed from its category and from each optional parent it had.
            oldInstance.flagDeleted();
            MySQLCache.cacheProduct.remove(id);
            MySQLCache.cacheProductCategory.get(oldInstance.getProductCategory().getKey()).flagChildDeleted(oldInstance);
            oldInstance.getPlantSpecies().ifPresent(os   -> MySQLCache.cachePlantSpecies.get(os.getKey()).flagChildDeleted(oldInstance));
            oldInstance.getPlantVariety().ifPresent(ov   -> MySQLCache.cachePlantVariety.get(ov.getKey()).flagChildDeleted(oldInstance));
            oldInstance.getProductBrand().ifPresent(ob   -> MySQLCache.cacheProductBrand.get(ob.getKey()).flagChildDeleted(oldInstance));
        }

        // Cleared even when no row was deleted, so the builder no longer refers to a product.
        this.oldInstance = null;
        
        LOGGER.traceExit(entryMsg);
        return;
    }   // delete()

    private void doUpdate() throws GNDBException {
        EntryMessage entryMsg = LOGGER.traceEntry("doUpdate(): newInstance={}, somethingChanged={}", newInstance, somethingChanged);
        // Returns without doing anything for a new product or when no column is pending, so save()
        // can call it without further checks.
        if (newInstance) {
            return;
        }
        if (! somethingChanged) {
            return;
        }

        // The SET list holds only flagged columns, each followed by ", ". At least one is present,
        // because somethingChanged is only raised together with a column flag.
        StringBuilder builder = new StringBuilder("update product set ");
        
        // The 4 possible hierarchy entries: cat, species, variety, brand ...
        if(changedProductCategoryId) {
            builder.append("productCategoryId = ?, ");
        }
        if (changedPlantSpeciesId) {
            builder.append("plantSpeciesId = ?, ");
        }
        if (changedPlantVarietyId) {
            builder.append("plantVarietyId = ?, ");
        }
        if (changedProductBrandId) {
            builder.append("productBrandId = ?, ");
        }
        
        if(changedName) {
            builder.append("name = ?, ");
        }
        
        if (changedNameDetail_1) {
            builder.append("nameDetail_1 = ?, ");
        }
        if (changedNameDetail_2) {
            builder.append("nameDetail_2 = ?, ");
        }
        if (changedDescription) {
            builder.append("description = ?, ");
        }
        // Removes the trailing ", ". For example, with only name and description flagged, the
        // result is "update product set name = ?, description = ? where productId = 42".
        builder.delete(builder.length() - 2, builder.length());
        builder.append(" where productId = ").append(id);
        LOGGER.debug("doUpdate(): query={} ", builder.toString());
        
        // Parameters are bound in the same order as the columns were appended above, so the two
        // sequences must stay in step. With species and name flagged, species is parameter 1 and
        // name is parameter 2.
        int paramIndex = 1;
        try (Connection conn = DBConnection.getConnection(); 
                PreparedStatement stmt = conn.prepareStatement(builder.toString());) {
            if(changedProductCategoryId) {
                LOGGER.debug("doUpdate(): param {}={}", paramIndex, productCategoryId);
                stmt.setInt(paramIndex++, productCategoryId);
            }
            if (changedPlantSpeciesId) {
                // A cleared parent is written as SQL NULL of integer type.
                if(plantSpeciesId == null) {
                    LOGGER.debug("doUpdate(): param {} null", paramIndex);
                    stmt.setNull(paramIndex++, Types.INTEGER);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", paramIndex, plantSpeciesId);
                    stmt.setInt(paramIndex++, plantSpeciesId);
                }
            }
            if (changedPlantVarietyId) {
                if(plantVarietyId == null) {
                    LOGGER.debug("doUpdate(): param {} null", paramIndex);
                    stmt.setNull(paramIndex++, Types.INTEGER);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", paramIndex, plantVarietyId);
                    stmt.setInt(paramIndex++, plantVarietyId);
                }
            }
            if (changedProductBrandId) {
                if(productBrandId == null) {
                    LOGGER.debug("doUpdate(): param {} null", paramIndex);
                    stmt.setNull(paramIndex++, Types.INTEGER);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", paramIndex, productBrandId);
                    stmt.setInt(paramIndex++, productBrandId);
                }
            }
            if (changedName) {
                LOGGER.debug("doUpdate(): param {}={}", paramIndex, name);
                stmt.setString(paramIndex++, name);
            }
            if (changedNameDetail_1) {
                // Cleared text fields are written as SQL NULL of VARCHAR type.
                if (nameDetail_1 == null) {
                    LOGGER.debug("doUpdate(): param {} null", paramIndex);
                    stmt.setNull(paramIndex++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", paramIndex, nameDetail_1);
                    stmt.setString(paramIndex++, nameDetail_1);
                }
            }
            if (changedNameDetail_2) {
                if (nameDetail_2 == null) {
                    LOGGER.debug("doUpdate(): param {} null", paramIndex);
                    stmt.setNull(paramIndex++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", paramIndex, nameDetail_2);
                    stmt.setString(paramIndex++, nameDetail_2);
                }
            }
            if (changedDescription) {
                if (description == null) {
                    LOGGER.debug("doUpdate(): param {} null", paramIndex);
                    stmt.setNull(paramIndex++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doUpdate(): param {}={}", paramIndex, description);
                    stmt.setString(paramIndex++, description);
                }
            }
            
            // The affected-row count is not checked. save() picks up the outcome by re-reading the
            // row.
            stmt.executeUpdate();
        }   catch (SQLException e) {
            LOGGER.error("doUpdate(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
        
        LOGGER.traceExit(entryMsg);
        return;
    }   // doUpdate()

    private void doInsert() throws GNDBException {
        EntryMessage entryMsg = LOGGER.traceEntry("doInsert(): newInstance={}", newInstance);
        // Does nothing for an existing product, so save() alone decides between insert and update.
        if (! newInstance) {
            return;
        }
        // Value checks come first, then the check that category and name were actually set through
        // the setters on this new builder.
        if (! canSave()) {
            throw LOGGER.throwing(Level.ERROR, new IllegalStateException("doInsert(): save criteria not met"));
        }
        if (! changedProductCategoryId) {
            throw LOGGER.throwing(Level.ERROR, new IllegalStateException("ProductBuilder: doInsert(): productCategoryId unspecified"));
        }
        if (! changedName) {
            throw LOGGER.throwing(Level.ERROR, new IllegalStateException("ProductBuilder: doInsert(): name unspecified"));
        }

        // Category and name are always inserted. Optional columns are listed only when flagged, so
        // columns left out take their database defaults.
        StringBuilder builder = new StringBuilder("insert into product (");
        builder.append("productCategoryId, ");
        builder.append("name, ");
        if (changedPlantSpeciesId) {
            builder.append("plantSpeciesId, ");
        }
        if (changedPlantVarietyId) {
            builder.append("plantVarietyId, ");
        }
        if (changedProductBrandId) {
            builder.append("productBrandId, ");
        }
        if (changedNameDetail_1) {
            builder.append("nameDetail_1, ");
        }
        if (changedNameDetail_2) {
            builder.append("nameDetail_2, ");
        }
        if (changedDescription) {
            builder.append("description, ");
        }
        // Replaces the trailing ", " with the start of the VALUES list. For example, with
        // description flagged, the result is "insert into product (productCategoryId, name,
        // description) values (?, ?, ?)".
        builder.replace(builder.length() - 2, builder.length(), ") values (");
        builder.append("?, ");
        builder.append("?, ");
        if (changedPlantSpeciesId) {
            builder.append("?, ");
        }
        if (changedPlantVarietyId) {
            builder.append("?, ");
        }
        if (changedProductBrandId) {
            builder.append("?, ");
        }
        if (changedNameDetail_1) {
            builder.append("?, ");
        }
        if (changedNameDetail_2) {
            builder.append("?, ");
        }
        if (changedDescription) {
            builder.append("?, ");
        }
        // The last placeholder's ", " becomes the closing parenthesis, so there is one "?" for
        // each listed column.
        builder.replace(builder.length() - 2, builder.length(), ")");
        LOGGER.debug("doInsert(): query={}", builder.toString());
        
        int newId = 0;
        int paramIndex = 1;
        try (Connection conn = DBConnection.getConnection(); 
                PreparedStatement stmt = conn.prepareStatement(builder.toString(), Statement.RETURN_GENERATED_KEYS);) {
            LOGGER.debug("doInsert(): param {}={}", paramIndex, productCategoryId);
            // The first two parameters are always category and name, matching the fixed start of
            // the column list. Optional parameters follow in the same order as their columns.
            stmt.setInt(paramIndex++, productCategoryId);
            LOGGER.debug("doInsert(): param {}={}", paramIndex, name);
            stmt.setString(paramIndex++, name);
            if(changedPlantSpeciesId) {
                if(plantSpeciesId == null) {
                    LOGGER.debug("doInsert(): param {} null", paramIndex);
                    stmt.setNull(paramIndex++, Types.INTEGER);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", paramIndex, plantSpeciesId);
                    stmt.setInt(paramIndex++, plantSpeciesId);
                }
            }
            if(changedPlantVarietyId) {
                if(plantVarietyId == null) {
                    LOGGER.debug("doInsert(): param {} null", paramIndex);
                    stmt.setNull(paramIndex++, Types.INTEGER);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", paramIndex, plantVarietyId);
                    stmt.setInt(paramIndex++, plantVarietyId);
                }
            }
            if(changedProductBrandId) {
                if(productBrandId == null) {
                    LOGGER.debug("doInsert(): param {} null", paramIndex);
                    stmt.setNull(paramIndex++, Types.INTEGER);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", paramIndex, productBrandId);
                    stmt.setInt(paramIndex++, productBrandId);
                }
            }
            
            if(changedNameDetail_1) {
                if (nameDetail_1 == null) {
                    LOGGER.debug("doInsert(): param {} null", paramIndex);
                    stmt.setNull(paramIndex++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", paramIndex, nameDetail_1);
                    stmt.setString(paramIndex++, nameDetail_1);
                }
            }
            if(changedNameDetail_2) {
                if (nameDetail_2 == null) {
                    LOGGER.debug("doInsert(): param {} null", paramIndex);
                    stmt.setNull(paramIndex++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", paramIndex, nameDetail_2);
                    stmt.setString(paramIndex++, nameDetail_2);
                }
            }
            if(changedDescription) {
                if (description == null) {
                    LOGGER.debug("doInsert(): param {} null", paramIndex);
                    stmt.setNull(paramIndex++, Types.VARCHAR);
                } else {
                    LOGGER.debug("doInsert(): param {}={}", paramIndex, description);
                    stmt.setString(paramIndex++, description);
                }
            }
            
            stmt.executeUpdate();
            ResultSet rs = stmt.getGeneratedKeys();
            rs.next();
            // The first column of the generated-keys row is the new product id.
            newId = rs.getInt(1);
            LOGGER.debug("doInsert(): newId: {}", newId);
        }   catch (SQLException e) {
            LOGGER.error("doInsert(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }
        
        // id changes only after a successful insert. On an SQLException it stays -1 and the
        // exception propagates.
        id = newId;
        
        LOGGER.traceExit(entryMsg);
        return;
    }   // doInsert()

    void restoreJsonDump(List<JsonObject> objects) throws GNDBException {
        LOGGER.traceEntry("restoreJsonDump(list JSON)");
        // An empty list opens no connection.
        if (objects.isEmpty()) {
            return;
        }

        int commentCount;
        boolean needCommit;
        // Batch size for commits. Because the counter is compared with ">", each commit covers 51
        // products.
        int maxCommitSize = 50;

        // Every column is written, including the key and both timestamps, so restored rows keep
        // the values from the dump.
        StringBuilder builder = new StringBuilder("insert into product (");
        builder.append("productId, ");
        builder.append("productCategoryId, ");
        builder.append("plantSpeciesId, ");
        builder.append("plantVarietyId, ");
        builder.append("productBrandId, ");
        builder.append("name, ");
        builder.append("nameDetail_1, ");
        builder.append("nameDetail_2, ");
        builder.append("description, ");
        builder.append("lastUpdated, ");
        builder.append("created) ");
       
         // hsql needs the following to over-ride the identity column
        if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.hsqldb) {
            builder.append(" overriding system value ");
        }
        
        builder.append(" values (");
        builder.append("?, "); // productId
        builder.append("?, "); // productCategoryId
        builder.append("?, "); // plantSpeciesId
        builder.append("?, "); // plantVarietyId
        builder.append("?, "); // productBrandId
        builder.append("?, "); // name
        builder.append("?, "); // nameDetail_1
        builder.append("?, "); // nameDetail_2
        builder.append("?, "); // description
        builder.append("?, "); // lastUpdated
        builder.append("?) "); // created

        LOGGER.debug("restoreJsonDump(): query={}", builder.toString());

        int paramIndex;
        try (Connection conn = DBConnection.getConnection();
                PreparedStatement stmt = conn.prepareStatement(builder.toString());) {
            
            // Auto-commit is off so rows are committed in batches. A SQLException ends the load
            // and is wrapped as a GNDBException.
            conn.setAutoCommit(false);
            needCommit = false;
            commentCount = 0;

            // MS SQL Server needs identity inserts switched ON to write the ids
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                Statement identityStmt = conn.createStatement();
                identityStmt.execute("SET IDENTITY_INSERT product ON");
            }
            for (JsonObject jsonObject : objects) {
                // A missing JsonMode or JsonNBClass defaults to the expected value, so only a
                // present but different value is rejected. IllegalArgumentException is unchecked
                // and passes through the SQLException handler unwrapped.
                if (! "DUMP".equals(jsonObject.getString("JsonMode", "DUMP"))) {
                    LOGGER.error("Product DUMP object is not DUMP");
                    throw new IllegalArgumentException("Product DUMP object is not DUMP");
                }
                if (! "Product".equals(jsonObject.getString("JsonNBClass", "Product"))) {
                    LOGGER.error("Product DUMP object is not Product");
                    throw new IllegalArgumentException("Product DUMP object is not Product");
                }
                // The Product is rebuilt from the JSON, and the dumped key must be positive
                // because it is inserted as-is.
                Product product = new Product(jsonObject);
                if (product.getId() <= 0) {
                    LOGGER.error("Product DUMP object does not have an id");
                    throw new IllegalArgumentException("Product DUMP object does not have an id");
                }
                // Parameter numbering restarts for each row and follows the fixed column order of
                // the INSERT.
                paramIndex = 1;
                LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, product.getId());
                stmt.setInt(paramIndex++, product.getId());
                LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, product.getProductCategoryId());
                stmt.setInt(paramIndex++, product.getProductCategoryId());
                // Absent parent ids become SQL NULL of integer type.
                if (product.getPlantSpeciesId() == null) {
                    LOGGER.debug("restoreJsonDump(): param {} null", paramIndex);
                    stmt.setNull(paramIndex++, Types.INTEGER);
                } else {
                    LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, product.getPlantSpeciesId());
                    stmt.setInt(paramIndex++, product.getPlantSpeciesId());
                }
                if (product.getPlantVarietyId() == null) {
                    LOGGER.debug("restoreJsonDump(): param {} null", paramIndex);
                    stmt.setNull(paramIndex++, Types.INTEGER);
                } else {
                    LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, product.getPlantVarietyId());
                    stmt.setInt(paramIndex++, product.getPlantVarietyId());
                }
                if (product.getProductBrandId() == null) {
                    LOGGER.debug("restoreJsonDump(): param {} null", paramIndex);
                    stmt.setNull(paramIndex++, Types.INTEGER);
                } else {
                    LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, product.getProductBrandId());
                    stmt.setInt(paramIndex++, product.getProductBrandId());
                }
              
                LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, product.getName());
                stmt.setString(paramIndex++, product.getName());
                // Empty optional text fields become SQL NULL of VARCHAR type.
                if (! product.getNameDetail_1().isPresent()) {
                    LOGGER.debug("restoreJsonDump(): param {} null", paramIndex);
                    stmt.setNull(paramIndex++, Types.VARCHAR);
                } else {
                    LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, product.getNameDetail_1().get());
                    stmt.setString(paramIndex++, product.getNameDetail_1().get());
                }
                if (! product.getNameDetail_2().isPresent()) {
                    LOGGER.debug("restoreJsonDump(): param {} null", paramIndex);
                    stmt.setNull(paramIndex++, Types.VARCHAR);
                } else {
                    LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, product.getNameDetail_2().get());
                    stmt.setString(paramIndex++, product.getNameDetail_2().get());
                }
                if (! product.getDescription().isPresent()) {
                    LOGGER.debug("restoreJsonDump(): param {} null", paramIndex);
                    stmt.setNull(paramIndex++, Types.VARCHAR);
                } else {
                    LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, product.getDescription().get());
                    stmt.setString(paramIndex++, product.getDescription().get());
                }
                LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, product.getLastUpdated());
                // Timestamp.valueOf throws a NullPointerException for a null LocalDateTime, so
                // each dumped product must carry both timestamps.
                stmt.setTimestamp(paramIndex++, Timestamp.valueOf(product.getLastUpdated()));
                LOGGER.debug("restoreJsonDump(): param {}={}", paramIndex, product.getCreated());
                stmt.setTimestamp(paramIndex++, Timestamp.valueOf(product.getCreated()));

                // Rows are executed one by one, and commits group them.
                stmt.executeUpdate();
           
                if (! product.getComments().isEmpty()) {
                    // SQL Server allows IDENTITY_INSERT ON for only one table per session. It is
                    // switched off for product while the comments are written through the same
                    // connection.
                    if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                        // Set identity OFF around the comment inserts
                        Statement identityStmt = conn.createStatement();
                        identityStmt.execute("SET IDENTITY_INSERT product OFF");
                    }

                    (new CommentBuilder(NotebookEntryType.PRODUCT, product.getId())).doJsonInsert(product.getComments(), conn);

                    // Switched back on before the next product row, which again supplies its own
                    // key.
                    if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                        // Need to re-set identity ON
                        Statement identityStmt = conn.createStatement();
                        identityStmt.execute("SET IDENTITY_INSERT product ON");
                    }
                }

                // Counts products since the last commit. For example, 120 products commit after
                // the 51st and the 102nd, and the last 18 are committed after the loop.
                needCommit = true;
                commentCount++;
                if (commentCount > maxCommitSize) {
                    conn.commit();
                    commentCount = 0;
                    needCommit = false;
                }
            }
            // Stop identity inserts
            if (DBConnection.DB_IN_USE == DBConnection.RDBMS_ENUM.MSSQLServer) {
                Statement identityStmt = conn.createStatement();
                identityStmt.execute("SET IDENTITY_INSERT product OFF");
            }

            // Commits the last partial batch, if any rows are still uncommitted.
            if (needCommit) {
                conn.commit();
            }
        } catch (SQLException e) {
            LOGGER.error("restoreJsonDump(): SQLException: errorCode: {}, SQLstate: {}, message: {}", e.getErrorCode(), e.getSQLState(), e.getMessage());
            throw new GNDBException(e, e.getErrorCode(), e.getSQLState());
        }

        return;
    }   // restoreJsonDump()

    @Override
    public boolean hasAncestor() throws GNDBException {
        // Products take no part in ancestor or descendant links, so there is never an ancestor.
        return false;
    }   // hasAncestor()

    @Override
    public StoryLineTree<? extends INotebookEntry> getAncestors() throws GNDBException {
        // Always an empty tree, matching hasAncestor().
        return StoryLineTree.emptyTree();
    }   // getAncestors()

    @Override
    public IProductBuilder ancestor(IPurchaseItem ancestor) throws GNDBException {
        // Every ancestor setter returns the builder unchanged and raises no flag.
        return this;        // no-op
    }   // ancestor(IPurchaseItem)

    @Override
    public IProductBuilder ancestor(IGroundwork ancestor) throws GNDBException {
        return this;        // no-op
    }   // ancestor(IGroundwork)

    @Override
    public IProductBuilder ancestor(IAfflictionEvent ancestor) throws GNDBException {
        return this;        // no-op
    }   // ancestor(IAfflictionEvent)

    @Override
    public IProductBuilder ancestor(IHusbandry ancestor) throws GNDBException {
        return this;        // no-op
    }   // ancestor(IHusbandry)

    @Override
    public IProductBuilder ancestor(ISaleItem ancestor) throws GNDBException {
        return this;        // no-op
    }   // ancestor(ISaleItem)

    @Override
    public boolean hasDescendant() throws GNDBException {
        // There is never a descendant.
        return false;
    }   // hasDescendant()

    @Override
    public StoryLineTree<? extends INotebookEntry> getDescendants() throws GNDBException {
        // Always an empty tree, matching hasDescendant().
        return StoryLineTree.emptyTree();
    }   // getDescendants()

    @Override
    public boolean addDescendant(IPurchaseItem descendant) throws GNDBException {
        // Every addDescendant overload returns false and records nothing.
        return false;
    }   // addDescendant(IPurchaseItem)

    @Override
    public boolean addDescendant(IGroundwork descendant) throws GNDBException {
        return false;
    }   // addDescendant(IGroundwork)

    @Override
    public boolean addDescendant(IAfflictionEvent descendant) throws GNDBException {
        return false;
    }   // addDescendant(IAfflictionEvent)

    @Override
    public boolean addDescendant(IHusbandry descendant) throws GNDBException {
        return false;
    }   // addDescendant(IHusbandry)

    @Override
    public boolean addDescendant(ISaleItem descendant) throws GNDBException {
        return false;
    }   // addDescendant(ISaleItem)

}
