package uk.co.ixvotro.mysql;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IProductBrand;
import uk.co.ixvotro.spi.IProductBrandLister;
import uk.co.ixvotro.spi.IPurchase;
import uk.co.ixvotro.spi.IPurchaseLister;
import uk.co.ixvotro.spi.IRetailer;
import uk.co.ixvotro.spi.IRetailerHasProduct;
import uk.co.ixvotro.spi.IRetailerHasProductLister;
import uk.co.ixvotro.spi.NotebookEntryType;

/**
 * Immutable snapshot of one retailer row; change notifications, including those for child
 * ProductBrand, Purchase and RetailerHasProduct entries, go through the FlagHandler.
 */
final class Retailer implements IRetailer { 

    //Beans
    private final FlagHandler<IRetailer> flagHandler = new FlagHandler<>(this);

    
    //Private final var's for getters
    private final int id;
    private final String name;
    private final String description;
    private final String address;
    private final String webSite;
    private final String eMail;
    private final String phone;
    private final String mobile;
    private final boolean ownBrandOnly;
    private final LocalDateTime lastUpdated;
    private final LocalDateTime created;
    /**
     * Either the shared immutable empty list or a private ArrayList that is never changed after
     * construction; getComments returns a copy.
     */
    private final List<Comment> commentsList;

    
    //Constructor using individual field values
    Retailer (final int id, final String name, final String description, final String address, final String webSite, final String eMail, final String phone, final String mobile, final boolean ownBrandOnly, final LocalDateTime lastUpdated, final LocalDateTime created, Comment... comments) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.address = address;
        this.webSite = webSite;
        this.eMail = eMail;
        this.phone = phone;
        this.mobile = mobile;
        this.ownBrandOnly = ownBrandOnly;
        this.lastUpdated = lastUpdated;
        this.created = created;
        // A null or zero-length varargs array leads to the immutable empty list.
        if (comments == null || comments.length <= 0) {
            commentsList = Collections.emptyList();
        } else {
            commentsList = new ArrayList<>(Arrays.asList(comments));
        }
    }

    //Constructor to add comment(s) to existing object
    Retailer (final Retailer source, Comment... comments) {
        // Passing a null array explicitly makes Arrays.asList throw before the list constructor
        // can check for null.
        this(source, Arrays.asList(comments));
    }

    //Constructor to add comment(s) in a list to existing object
    Retailer (final Retailer source, final List<Comment> comments) {
        this.id = source.id;
        this.name = source.name;
        this.description = source.description;
        this.address = source.address;
        this.webSite = source.webSite;
        this.eMail = source.eMail;
        this.phone = source.phone;
        this.mobile = source.mobile;
        this.ownBrandOnly = source.ownBrandOnly;
        this.lastUpdated = source.lastUpdated;
        this.created = source.created;
        // Safe to share because comment lists are fixed once built; the new comments go after the
        // existing ones in the last branch.
        if (comments == null || comments.size() <= 0) commentsList = source.commentsList;  //No comments so just point to the existing list
        else if (source.commentsList.size() <= 0) commentsList = new ArrayList<>(comments); //No existing comments list so build new one
        else {  //Build new list from existing and add new ones
            // Copying keeps the source retailer's comment list unchanged.
            commentsList = new ArrayList<>(source.commentsList);
            commentsList.addAll(comments);
        }

    }
    
    //Constructor to use a JsonObject to restore object
    Retailer (final JsonObject json) {
        // A missing id becomes -1; a present non-numeric value throws instead.
        this.id = json.getInt("id", -1); //-1 if missing
        // name is the only text field that is required; a missing key or a JSON null throws,
        // whereas the other text fields fall back to null.
        this.name = json.getString("name");  //error if missing
        // Both checks are needed because getString throws on an explicit JSON null.
        if (json.containsKey("description") && !json.isNull("description")) this.description = json.getString("description");
        else this.description = null;
        if (json.containsKey("address") && !json.isNull("address")) this.address = json.getString("address");
        else this.address = null;
        if (json.containsKey("webSite") && !json.isNull("webSite")) this.webSite = json.getString("webSite");
        else this.webSite = null;
        if (json.containsKey("eMail") && !json.isNull("eMail")) this.eMail = json.getString("eMail");
        else this.eMail = null;
        if (json.containsKey("phone") && !json.isNull("phone")) this.phone = json.getString("phone");
        else this.phone = null;
        if (json.containsKey("mobile") && !json.isNull("mobile")) this.mobile = json.getString("mobile");
        else this.mobile = null;
        // A missing ownBrandOnly is read as false.
        this.ownBrandOnly = json.getBoolean("ownBrandOnly", false);  //false if missing
        // Needs ISO local date-time text, the form toJson writes.
        this.lastUpdated = LocalDateTime.parse(json.getString("lastUpdated")); //error if missing
        this.created = LocalDateTime.parse(json.getString("created")); //error if missing
        //Handle comments
        final JsonArray cmArray = json.getJsonArray("comments");
        // toJson leaves out "comments" when there are none, so an absent array must map to the
        // empty list.
        if (cmArray == null || cmArray.isEmpty()) this.commentsList = Collections.emptyList();
        else {
            this.commentsList = new ArrayList<Comment>(cmArray.size());
            for (JsonObject jo : cmArray.getValuesAs(JsonObject.class)) {
                this.commentsList.add(new Comment(jo));
            }
        }
    }

    /**
     * Get the unique retailer identifier
     * @return The retailer ID of this Retailer instance
     */
    int getId() {
        return this.id;
    }

    /***** Methods from interface definition ******/

    /**
     * Get the unique key for this Retailer instance
     * @return An Integer containing the ID of the Retailer instance
     */
    @Override
    public Integer getKey() {
        return Integer.valueOf(this.id);
    }

    /**
     * Get the type identifier for this entry type
     * @return Notebook entry type identifier for a Retailer instance
     */
    @Override
    public NotebookEntryType getType() {
        return NotebookEntryType.RETAILER;
    }

    /**
     * Get the name of this Retailer
     * @return The Retailer name
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Get the description of this Retailer, if present
     * @return Optional containing the description. empty if none
     */
    @Override
    public Optional<String> getDescription() {
        return Optional.ofNullable(this.description);
    }

    /**
     * Get the address for this Retailer, if present
     * @return Optional containing the address, empty if none
     */
    @Override
    public Optional<String> getAddress() {
        return Optional.ofNullable(this.address);
    }

    /**
     * Get the web site for this Retailer
     * @return Optional containing the site, or empty
     */
    @Override
    public Optional<String> getWebSite() {
        return Optional.ofNullable(this.webSite);
    }

    /**
     * Get the E-Mail address for this Retailer, if present
     * @return Optional containing the address, empty if none
     */
    @Override
    public Optional<String> getEMail() {
        return Optional.ofNullable(this.eMail);
    }

    /**
     * Get the telephone number for this Retailer if present
     * @return Optional containing the phone number, empty if none
     */
    @Override
    public Optional<String> getPhone() {
        return Optional.ofNullable(this.phone);
    }

    /**
     * Get the mobile number for this Retailer if present
     * @return Optional containing the mobile number, empty if none
     */
    @Override
    public Optional<String> getMobile() {
        return Optional.ofNullable(this.mobile);
    }

    /**
     * Determine if this is an own brand only retailer
     * @return true/false if is/is not own brand only
     */
    @Override
    public boolean isOwnBrandOnly() {
        return this.ownBrandOnly;
    }

    /**
     * Get the last updated date/time
     * @return The last updated date/time
     */
    @Override
    public LocalDateTime getLastUpdated() {
        return this.lastUpdated;
    }

    /**
     * Get the creation date/time for the Retailer
     * @return The creation date/time
     */
    @Override
    public LocalDateTime getCreated() {
        return this.created;
    }

    /**
     * Determine if this entry is the same as another NotebookEntry
     * @param ne Other NotebookEntry instance
     * @return true if the same type and Key, false otherwise
     */
    @Override
    public boolean sameAs(final INotebookEntry ne) {
        // Compares only type and key, not field values.
        return ne != null && ne.getType() == this.getType() && ne.getKey().equals(this.getKey());
    }

    /**
     * Get a lister handler for any related ProductBrands for this Retailer
     */
    @Override
    public IProductBrandLister getProductBrand() {
        // Each call returns a new lister already limited to this retailer; nothing is fetched
        // until the lister is run.
        return new ProductBrandLister().retailer(this);
    }
 
    /**
     * Get a lister handler for any related Purchases for this Retailer
     */
    @Override
    public IPurchaseLister getPurchase() {
        return new PurchaseLister().retailer(this);
    }

    /**
     * Get a lister handler for any related RetailerHasProducts for this Retailer
     */
    @Override
    public IRetailerHasProductLister getRetailerHasProduct() {
        return new RetailerHasProductLister().retailer(this);
    }

    /**
     * Get the comments associated with this Retailer
     * @return List of IComment instances associated with this Retailer, possibly empty
     */
    @Override
    public List<IComment> getComments() {
        // A copy, so the caller cannot change this retailer's comments.
        return new ArrayList<>(this.commentsList);
    }


    /***** Methods for object serialization/deserialization ******/

    /**
     * Create a JsonObjectBuilder with the content of this Retailer
     * @param factory An abstract factory to create the JBOB
     * @return JOB with the content
     */
    JsonObjectBuilder toJson(final JsonBuilderFactory factory) {
        final JsonObjectBuilder thisJob = factory.createObjectBuilder();
        thisJob.add("id", this.id);
        // name is written without a null check; a null name makes the builder throw, which keeps
        // it in step with the JSON constructor requiring it.
        thisJob.add("name", this.name);
        if (this.description != null) thisJob.add("description", this.description);
        else thisJob.addNull("description");
        if (this.address != null) thisJob.add("address", this.address);
        else thisJob.addNull("address");
        if (this.webSite != null) thisJob.add("webSite", this.webSite);
        else thisJob.addNull("webSite");
        if (this.eMail != null) thisJob.add("eMail", this.eMail);
        else thisJob.addNull("eMail");
        if (this.phone != null) thisJob.add("phone", this.phone);
        else thisJob.addNull("phone");
        if (this.mobile != null) thisJob.add("mobile", this.mobile);
        else thisJob.addNull("mobile");
        thisJob.add("ownBrandOnly", this.ownBrandOnly);
        thisJob.add("lastUpdated", this.lastUpdated.toString()); //error if missing
        thisJob.add("created", this.created.toString()); //error if missing
        //Add comments (list should be non-null)
        if (this.commentsList != null && !this.commentsList.isEmpty()) {
            final JsonArrayBuilder cmJar = factory.createArrayBuilder();
            for (Comment c : this.commentsList) {
                cmJar.add(c.toJson(factory));
            }
            thisJob.add("comments", cmJar);
        }
        // Marker keys that identify the dump format and the class to rebuild; the JSON constructor
        // does not read them.
        thisJob.add("JsonMode", "DUMP");
        thisJob.add("JsonNBClass", "Retailer");
        return thisJob;

    }

    /***** Methods from JavaBeans interfaces ******/

    /**
     * Add a property listener for this object
     * @param propName Name of the property to listen to
     * @param listener The listener routine
     */
    @Override
    public void addPropertyChangeListener(final String propName, final PropertyChangeListener listener) {
        this.flagHandler.addPropertyChangeListener(propName, listener);
    }

    /**
     * Remove a property listener for this object
     * @param propName Name of the property to listen to
     * @param listener The listener routine
     */
    @Override
    public void removePropertyChangeListener(final String propName, final PropertyChangeListener listener) {
        this.flagHandler.removePropertyChangeListener(propName, listener);
    }

    /**
     * Flag this entry as deleted
     */
    @Override
    public void flagDeleted() {
        this.flagHandler.flagDeleted();
    }

     /**
     * Replace the content of this Retailer with another
     * @param cm The IRetailer to replace this one
     */
    @Override
    public void flagReplaced(final IRetailer cm) {
        // The replacement's listener registration is passed along so the FlagHandler can move
        // existing listeners to it.
        this.flagHandler.flagReplaced(cm, cm::addPropertyChangeListener);
    }


    /**
     * Respond to event triggered when the child ProductBrand is deleted
     * @param child The ProductBrand that has been flagged as deleted
     */
    @Override
    public void flagChildDeleted(final IProductBrand child) {
        // The property name string tells listeners which kind of child changed; each of the three
        // child types uses its own string.
        this.flagHandler.flagChildDeleted("ProductBrand", child);
    }

    /**
     * Respond to event triggered when the child ProductBrand is added
     * @param child The added ProductBrand
     */
    @Override
    public void flagChildAdded(final IProductBrand child) {
        this.flagHandler.flagChildAdded("ProductBrand", child);
    }

        /**
     * Respond to event triggered when the child Purchase is deleted
     * @param child The Purchase that has been flagged as deleted
     */
    @Override
    public void flagChildDeleted(final IPurchase child) {
        this.flagHandler.flagChildDeleted("Purchase", child);
    }

    /**
     * Respond to event triggered when the child Purchase is added
     * @param child The added Purchase
     */
    @Override
    public void flagChildAdded(final IPurchase child) {
        this.flagHandler.flagChildAdded("Purchase", child);
    }

    /**
     * Respond to event triggered when the child RetailerHasProduct is deleted
     * @param child The RetailerHasProduct that has been flagged as deleted
     */
    @Override
    public void flagChildDeleted(final IRetailerHasProduct child) {
        this.flagHandler.flagChildDeleted("RetailerHasProduct", child);
    }

    /**
     * Respond to event triggered when the child RetailerHasProduct is added
     * @param child The added RetailerHasProduct
     */
    @Override
    public void flagChildAdded(final IRetailerHasProduct child) {
        this.flagHandler.flagChildAdded("RetailerHasProduct", child);
    }

    /**
     * Display the retailer content as a string
     * @return String version of the retailer content
     */
    @Override
    public String toString() {
        return "Retailer: id: " + this.id + ", name: " + this.name + ", description: " + this.description + ", address: " + this.address + ", webSite: " + this.webSite + ", eMail: " + this.eMail + ", phone: " + this.phone + ", mobile: " + this.mobile + ", ownBrandOnly: " + this.ownBrandOnly + ", lastUpdated: " + this.lastUpdated + ", created: " + this.created;
    }

}
