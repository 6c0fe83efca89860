/*
 * Runs the data layer as the screens use it against one database per subclass. The @BeforeAll step
 * empties that database with plain JDBC, checks that a missing database name is refused (unless
 * noRefusal gives a reason not to), and then connects. Most tests follow one pattern: build an
 * unsaved bean with a Make, save it with a comment through saved, read it back by key through a
 * Fetch lister with listed, change a property, read it again, then save and delete a second entry
 * through deleted, which also counts leftover comment rows over JDBC. The catalogue entries and
 * the husbandry chain are built lazily into fields and shared between tests, which works because
 * the instance lifecycle is per class. The JSON test has the highest order, so it runs after the
 * others and compares every row before the dump with every row after loading the dump into an
 * empty database.
 */
package uk.co.ixvotro;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import uk.co.ixvotro.fxbean.*;
import uk.co.ixvotro.spi.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The data layer as the screens use it: the fxbean beans and the ITrug listers, on the database
 * that a subclass's {@link #settings(Path)} names. One test per entry family: saved with a
 * comment, listed, changed and deleted. The JSON dump runs last, over the entries the others keep.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
abstract class DataLayerTest {

    /**
     * Every dated diary entry uses this one day, and the listers query fromDate(DAY).toDate(DAY),
     * so only entries on this day come back; reminders use today instead, because their due logic
     * depends on the current date.
     */
    static final LocalDate DAY = LocalDate.now().minusDays(10);

    /**
     * One temporary directory serves the whole class: hsqldb settings put the database under "db"
     * and the fresh one under "empty", and the JSON test writes its dumps under "dumps".
     */
    @TempDir
    static Path tmp;

    /**
     * Reassigned by the JSON test to the settings of the emptied database, so jdbc() called after
     * that point reaches the new database.
     */
    Preferences prefs;
    /**
     * Made once in connect; the hsqldb subclass closes it in emptyDatabase while keeping this
     * reference, and the JSON test still calls fromJson on it.
     */
    ITrug trug;
    /**
     * The status text checkTrug returned for the missing database name; it stays null when
     * noRefusal gives a reason to skip that check.
     */
    private String refused;
    /**
     * What getTrug returned right after the refused check; the first test expects null, so a
     * failed check must leave no connection behind.
     */
    private ITrug trugAfterRefusal;

    /** The saved settings for this class's database, as the configuration screen writes them. */
    protected abstract Preferences settings(Path dir) throws Exception;

    /** The server named by the settings. */
    String server() {
        // An empty string when the setting is missing, in which case jdbc() falls through to the
        // MariaDB URL.
        return prefs.node("SQL").get("selectedServer", "");
    }

    /** Why this server makes any database it is asked for, or null: without a refusal, none is tried. */
    String noRefusal() {
        // Null means connect runs the refusal check. A non-null text skips that check, and the
        // first test passes it to assumeTrue as the reason for skipping its own last assertions.
        return null;
    }

    /**
     * A plain JDBC connection to the database the settings name, for emptying and comparing; a
     * subclass for another server overrides it (and {@link #resetDatabase()} if deleting every row won't do).
     */
    protected Connection jdbc() throws SQLException {
        // Each server keeps its connection settings in its own child node under SQL, named after
        // the server.
        Preferences node = prefs.node("SQL/" + server());
        if ("hsqldb".equals(server())) {
            // With ifexists=true, hsqldb fails on a missing database instead of creating one, so a
            // wrong directory or name shows up as an error here; SA with an empty password is
            // hsqldb's default user.
            return DriverManager.getConnection("jdbc:hsqldb:file:" + node.get("directory", "") + "/"
                    + node.get("database", "") + ";ifexists=true", "SA", "");
        }
        // Every server other than hsqldb is reached through the MariaDB driver URL, including the
        // MySQL settings, since their host and port lead to the MariaDB server.
        return DriverManager.getConnection("jdbc:mariadb://" + node.get("host", "") + ":" + node.get("port", "")
                + "/" + node.get("database", ""), node.get("user", ""), node.get("password", ""));
    }

    /**
     * Empties the database with plain JDBC: MariaDB and MySQL get the shipped schema again, loaded
     * through this connection as the README says (so the user owns the procedure); others lose every row.
     */
    protected void resetDatabase() throws Exception {
        // The same connection runs the drops and the schema script, so the objects the script
        // makes belong to the user named in the settings.
        try (Connection c = jdbc(); Statement s = c.createStatement()) {
            // MariaDB and MySQL get their tables dropped and rebuilt from the schema; every other
            // server keeps its tables and loses only their rows.
            boolean mysql = server().equals("MariaDB") || server().equals("MySQL");
            for (String table : tables(c)) {
                // Table names come from tables(c) in whatever order the metadata lists them.
                s.executeUpdate((mysql ? "drop table " : "delete from ") + table);
            }
            if (mysql) {
                // The table loop does not touch the stored procedure, so it is dropped separately
                // before the schema script runs.
                s.execute("drop procedure if exists loadtodolist");
                // The script is decoded with the platform's default charset, because new
                // String(byte[]) uses it.
                runScript(s, new String(getClass().getResourceAsStream("/sql/mariadb_schema.sql").readAllBytes()));
            }
        }
    }

    /** Runs a script as the command line client does, with its DELIMITER lines. */
    static void runScript(Statement s, String script) throws SQLException {
        // The delimiter starts as ';' and changes with each DELIMITER line. Those lines and lines
        // beginning with "--" are never sent; indented comments are not recognised and are sent
        // with the statement.
        String delimiter = ";";
        StringBuilder sql = new StringBuilder();
        for (String line : script.split("\n")) {
            if (line.startsWith("DELIMITER ")) {
                delimiter = line.substring("DELIMITER ".length()).trim();
            } else if (!line.startsWith("--")) {
                sql.append(line).append('\n');
                // A statement ends only where a trimmed line ends with the current delimiter. For
                // example, after "DELIMITER //" the lines "begin", "select 1;" and "end //" build
                // up until "end //", and the buffer is sent up to its last "//", so the inner ';'
                // does not split the body. Text after the last delimiter is never executed.
                if (line.trim().endsWith(delimiter)) {
                    // Everything from the last delimiter onward is cut off, including the newline;
                    // trim in the check above also copes with a "\r" left by Windows line ends.
                    s.execute(sql.substring(0, sql.lastIndexOf(delimiter)));
                    sql.setLength(0);
                }
            }
        }
    }

    /** An empty database for the JSON load: here the same database, emptied. */
    protected Preferences emptyDatabase() throws Exception {
        // The base class reuses the same settings and database after emptying it; the hsqldb
        // subclass instead closes trug and returns settings for a new database.
        resetDatabase();
        return prefs;
    }

    @BeforeAll
    void connect() throws Exception {
        // Subclasses for network servers ignore the directory and return their saved settings.
        prefs = settings(tmp.resolve("db"));
        // Emptying first makes each run start clean whatever earlier runs left behind; the first
        // test checks this with isDatabaseEmpty.
        resetDatabase();
        Preferences node = prefs.node("SQL/" + server());
        // The real name is kept so it can be put back after the refusal check.
        String database = node.get("database", "");
        if (noRefusal() == null) {
            // The name is switched only for the check, because checkTrug and getTrug read the same
            // settings node that TestSupport.connect uses afterwards.
            node.put("database", "nosuchdatabase");
            refused = TrugServer.getTrugServer().checkTrug(prefs);
            trugAfterRefusal = TrugServer.getTrugServer().getTrug();
            // Restored before connecting, otherwise the real connection would also go to the
            // missing database.
            node.put("database", database);
        }
        trug = TestSupport.connect(prefs);
    }

    @Test
    @Order(1)
    void connectsOnlyToAnExistingDatabaseAndStartsEmpty() throws Exception {
        // A dbversion in the server's node is expected to be present once the connection is made.
        assertFalse(prefs.node("SQL/" + server()).get("dbversion", "").isBlank());
        assertTrue(trug.isDatabaseEmpty());
        // When noRefusal gives a reason, assumeTrue aborts the test here and reports that reason,
        // so the two assertions below run only when a refusal was tried.
        assumeTrue(noRefusal() == null, noRefusal());
        // "OK" is the status for a successful check, so anything else counts as a refusal.
        assertNotEquals("OK", refused);
        assertNull(trugAfterRefusal);
    }

    // ---- catalogue entries the diary entries refer to, made once per class ----

    private PlantSpeciesBean species;
    private PlantVarietyBean variety;
    private LocationBean bed;
    private LocationBean subBed;
    private RetailerBean retailer;
    private ProductBean product;

    /**
     * The species and its variety are made together, once per test instance, on first use by any
     * test; a variety needs its species saved first. They stay in the database for the JSON dump.
     */
    PlantSpeciesBean species() throws GNDBException {
        if (species == null) {
            species = new PlantSpeciesBean();
            species.setCommonName("Tomato");
            species.save();
            variety = new PlantVarietyBean();
            variety.setPlantSpecies(species);
            variety.setCommonName("Gardener's Delight");
            variety.save();
        }
        return species;
    }

    /**
     * Calling species() first ensures the variety has been made.
     */
    PlantVarietyBean variety() throws GNDBException {
        species();
        return variety;
    }

    /**
     * The geometry is a well-known-text polygon. The sub-bed has this bed as its parent, which the
     * lifecycle fetch by location relies on to include sub-locations.
     */
    LocationBean bed() throws GNDBException {
        if (bed == null) {
            bed = new LocationBean();
            bed.setName("Bed 1");
            bed.setGeometry("POLYGON((0 0,0 2,1 2,1 0,0 0))");
            bed.save();
            subBed = new LocationBean();
            subBed.setName("Bed 1a");
            subBed.setParentLocation(bed);
            subBed.save();
        }
        return bed;
    }

    LocationBean subBed() throws GNDBException {
        bed();
        return subBed;
    }

    /**
     * Not cached: each call saves a new class, so callers pass distinct names ("Sow", "Sow
     * indoors", "Plant out", "Harvest").
     */
    HusbandryClassBean husbandryClass(String name, boolean terminal) throws GNDBException {
        HusbandryClassBean bean = new HusbandryClassBean();
        bean.setName(name);
        bean.setTerminal(terminal);
        return saved(bean, "class " + name);
    }

    GroundworkActivityBean activity(String name) throws GNDBException {
        GroundworkActivityBean bean = new GroundworkActivityBean();
        bean.setName(name);
        return saved(bean, "activity " + name);
    }

    /**
     * Saved once with a comment and then shared by the purchase test and the retailer-has-product
     * test.
     */
    RetailerBean retailer() throws GNDBException {
        if (retailer == null) {
            retailer = new RetailerBean();
            retailer.setName("Garden Centre");
            saved(retailer, "open Sundays");
        }
        return retailer;
    }

    /**
     * The category and brand are saved before the product that refers to them.
     */
    ProductBean product() throws GNDBException {
        if (product == null) {
            ProductCategoryBean category = new ProductCategoryBean();
            category.setName("Compost");
            saved(category, "bags");
            ProductBrandBean brand = new ProductBrandBean();
            brand.setName("Peatfree");
            saved(brand, "brand");
            product = new ProductBean();
            product.setProductCategory(category);
            product.setProductBrand(brand);
            product.setName("Multi-purpose");
            saved(product, "40 litres");
        }
        return product;
    }

    // ---- shared steps ----

    /** Adds a comment as the editors' comment table does, then saves as the editors' Save does. */
    static <B extends INotebookBean> B saved(B bean, String comment) throws GNDBException {
        // The comment is attached before save, so save writes both. On a bean that is already
        // saved, setComment takes effect at once, as the interleaving-dates test relies on.
        new CommentBean(bean).setComment(comment);
        bean.save();
        return bean;
    }

    @FunctionalInterface
    interface Fetch<T> {
        List<? extends T> fetch() throws GNDBException;
    }

    /** The listed entry with the bean's key, or null. */
    static <T extends INotebookEntry> T listed(Fetch<T> lister, INotebookBean bean) throws GNDBException {
        // Keys are compared with equals, not ==, because boxed keys above the Integer cache are
        // distinct objects. Null when nothing matches, which deleted asserts after a delete.
        return lister.fetch().stream().filter(e -> e.getKey().equals(bean.getKey())).findFirst().orElse(null);
    }

    static List<String> comments(INotebookEntry entry) {
        // Keeps the order in which the entry lists its comments, and the assertions compare that
        // order.
        return entry.getComments().stream().map(IComment::getComment).toList();
    }

    /**
     * Deletes as the editors' Delete does once confirmed, and checks that the lister no longer
     * gives the entry and that no comment of it is left behind.
     */
    void deleted(INotebookBean bean, Fetch<? extends INotebookEntry> lister) throws Exception {
        // canDelete is checked first, because the editors offer Delete only when it is true.
        assertTrue(bean.canDelete(), bean + " cannot be deleted");
        bean.delete();
        assertNull(listed(lister, bean));
        // Comment rows point back to their owner through the entry type's code and the entry's
        // integer key, so this counts any comments the delete left behind.
        try (Connection c = jdbc(); ResultSet rs = c.createStatement().executeQuery("select count(*) from comment where ownerType = '"
                + bean.getType().type() + "' and ownerId = " + bean.getKey())) {
            rs.next();
            assertEquals(0, rs.getInt(1), "comments left of " + bean);
        }
    }

    @FunctionalInterface
    interface Make<B> {
        /**
         * Called twice in each test: once for the entry that stays and once for the one deleted,
         * so both are built the same way.
         */
        B make() throws Exception;
    }

    // ---- one test per entry family: the first entry stays for the JSON dump, a second one is deleted ----

    @Test
    void husbandryWithItsClassAndLocation() throws Exception {
        HusbandryClassBean sow = husbandryClass("Sow", false);
        Make<HusbandryBean> make = () -> {
            HusbandryBean bean = new HusbandryBean();
            bean.setHusbandryClass(sow);
            bean.setPlantSpecies(species());
            bean.setPlantVariety(variety());
            bean.setLocation(bed());
            bean.setDate(DAY);
            return bean;
        };
        HusbandryBean bean = saved(make.make(), "sown thinly");
        // The lister is limited to DAY, the date every entry in this test carries.
        Fetch<IHusbandry> lister = () -> trug.getHusbandryLister().fromDate(DAY).toDate(DAY).fetch();
        IHusbandry stored = listed(lister, bean);
        assertEquals(List.of("sown thinly"), comments(stored));
        assertEquals("Sow", stored.getHusbandryClass().getName());
        assertEquals("Gardener's Delight", stored.getPlantVariety().orElseThrow().getCommonName());
        bean.setQuantity("2 rows");
        // No save comes between the setter and the read, so the test relies on a setter on an
        // already saved bean reaching the database by itself.
        assertEquals("2 rows", listed(lister, bean).getQuantity().orElseThrow());
        deleted(saved(make.make(), "to go"), lister);
        // The stored entry was read before the other entry was deleted, and its location is still
        // resolved afterwards.
        assertEquals("Bed 1", stored.getLocation().orElseThrow().getName());
    }

    @Test
    void groundwork() throws Exception {
        GroundworkActivityBean dig = activity("Dig");
        Make<GroundworkBean> make = () -> {
            GroundworkBean bean = new GroundworkBean();
            bean.setGroundworkActivity(dig);
            bean.setLocation(bed());
            bean.setDate(DAY);
            return bean;
        };
        GroundworkBean bean = saved(make.make(), "heavy clay");
        Fetch<IGroundwork> lister = () -> trug.getGroundworkLister().fromDate(DAY).toDate(DAY).fetch();
        assertEquals(List.of("heavy clay"), comments(listed(lister, bean)));
        bean.setQuantity("one spit");
        assertEquals("one spit", listed(lister, bean).getQuantity().orElseThrow());
        deleted(saved(make.make(), "to go"), lister);
    }

    @Test
    void afflictionEvent() throws Exception {
        AfflictionClassBean afflictionClass = new AfflictionClassBean();
        afflictionClass.setName("Fungus");
        saved(afflictionClass, "moulds");
        // True once any row exists, whichever tests have already run.
        assertFalse(trug.isDatabaseEmpty());
        AfflictionBean affliction = new AfflictionBean();
        affliction.setAfflictionClass(afflictionClass);
        affliction.setName("Blight");
        saved(affliction, "wet summers");
        Make<AfflictionEventBean> make = () -> {
            AfflictionEventBean bean = new AfflictionEventBean();
            bean.setAffliction(affliction);
            bean.setPlantSpecies(species());
            bean.setDate(DAY);
            return bean;
        };
        AfflictionEventBean bean = saved(make.make(), "lower leaves");
        Fetch<IAfflictionEvent> lister = () -> trug.getAfflictionEventLister().fromDate(DAY).toDate(DAY).fetch();
        IAfflictionEvent stored = listed(lister, bean);
        assertEquals(List.of("lower leaves"), comments(stored));
        assertEquals("Blight", stored.getAffliction().getName());
        bean.setSeverity("severe");
        assertEquals("severe", listed(lister, bean).getSeverity().orElseThrow());
        deleted(saved(make.make(), "to go"), lister);
    }

    @Test
    void weather() throws Exception {
        WeatherConditionBean condition = new WeatherConditionBean();
        condition.setName("Frost");
        saved(condition, "below zero");
        Make<WeatherBean> make = () -> {
            WeatherBean bean = new WeatherBean();
            bean.setWeatherCondition(condition);
            bean.setDate(DAY);
            return bean;
        };
        WeatherBean bean = saved(make.make(), "ground frost");
        Fetch<IWeather> lister = () -> trug.getWeatherLister().fromDate(DAY).toDate(DAY).fetch();
        assertEquals(List.of("ground frost"), comments(listed(lister, bean)));
        bean.setSeverity("hard");
        assertEquals("hard", listed(lister, bean).getSeverity().orElseThrow());
        deleted(saved(make.make(), "to go"), lister);
    }

    @Test
    void wildlife() throws Exception {
        WildlifeSpeciesBean hedgehog = new WildlifeSpeciesBean();
        hedgehog.setName("Hedgehog");
        saved(hedgehog, "welcome");
        Make<WildlifeBean> make = () -> {
            WildlifeBean bean = new WildlifeBean();
            bean.setWildlifeSpecies(hedgehog);
            bean.setLocation(bed());
            bean.setDate(DAY);
            return bean;
        };
        WildlifeBean bean = saved(make.make(), "under the hedge");
        Fetch<IWildlife> lister = () -> trug.getWildlifeLister().fromDate(DAY).toDate(DAY).fetch();
        assertEquals(List.of("under the hedge"), comments(listed(lister, bean)));
        bean.setVariety("young");
        assertEquals("young", listed(lister, bean).getVariety().orElseThrow());
        deleted(saved(make.make(), "to go"), lister);
    }

    @Test
    void journal() throws Exception {
        Make<JournalBean> make = () -> {
            JournalBean bean = new JournalBean();
            bean.setDate(DAY);
            bean.setTitle("Spring");
            return bean;
        };
        JournalBean bean = saved(make.make(), "early start");
        Fetch<IJournal> lister = () -> trug.getJournalLister().fromDate(DAY).toDate(DAY).fetch();
        assertEquals(List.of("early start"), comments(listed(lister, bean)));
        bean.setDescription("mild");
        assertEquals("mild", listed(lister, bean).getDescription().orElseThrow());
        deleted(saved(make.make(), "to go"), lister);
    }

    @Test
    void purchaseWithItems() throws Exception {
        Make<PurchaseBean> purchase = () -> {
            PurchaseBean bean = new PurchaseBean();
            bean.setRetailer(retailer());
            bean.setDate(DAY);
            bean.setCurrency("GBP");
            return bean;
        };
        PurchaseBean bean = saved(purchase.make(), "cash");
        Make<PurchaseItemBean> item = () -> {
            PurchaseItemBean pib = new PurchaseItemBean();
            // Bound before setPurchase, as the editor does, so the item sees the purchase's
            // retailer.
            pib.parentRetailerProperty.bind(bean.retailerProperty()); // as the purchase editor binds it
            pib.setPurchase(bean);
            pib.setProduct(product());
            pib.setQuantity(new BigDecimal("2"));
            pib.setItemCost(new BigDecimal("6.25"));
            pib.setCurrency("GBP");
            return pib;
        };
        PurchaseItemBean pib = saved(item.make(), "offer");
        Fetch<IPurchase> lister = () -> trug.getPurchaseLister().fromDate(DAY).toDate(DAY).fetch();
        assertEquals(List.of("cash"), comments(listed(lister, bean)));
        // The item lister takes the stored purchase that the saved bean wraps; get() is empty
        // until the bean is saved.
        Fetch<IPurchaseItem> items = () -> trug.getPurchaseItemLister().purchase(bean.get().orElseThrow()).fetch();
        assertEquals(List.of("offer"), comments(listed(items, pib)));
        pib.setQuantity(new BigDecimal("3"));
        // compareTo is used because BigDecimal.equals compares scale: new
        // BigDecimal("3").equals(new BigDecimal("3.00")) is false, while compareTo gives 0, so a
        // value read back from a column with more scale still matches.
        assertEquals(0, new BigDecimal("3").compareTo(listed(items, pib).getQuantity().orElseThrow()));
        // The item goes first, then a second purchase that has no items.
        deleted(saved(item.make(), "to go"), items);
        deleted(saved(purchase.make(), "to go"), lister);
    }

    @Test
    void saleWithItems() throws Exception {
        Make<SaleBean> sale = () -> {
            SaleBean bean = new SaleBean();
            bean.setDate(DAY);
            bean.setCurrency("GBP");
            return bean;
        };
        SaleBean bean = saved(sale.make(), "plant stall");
        Make<SaleItemBean> item = () -> {
            SaleItemBean sib = new SaleItemBean();
            sib.setSale(bean);
            sib.setPlantSpecies(species());
            sib.setQuantity(new BigDecimal("6"));
            sib.setItemCost(new BigDecimal("0.50"));
            sib.setCurrency("GBP");
            return sib;
        };
        SaleItemBean sib = saved(item.make(), "seedlings");
        Fetch<ISale> lister = () -> trug.getSaleLister().fromDate(DAY).toDate(DAY).fetch();
        assertEquals(List.of("plant stall"), comments(listed(lister, bean)));
        Fetch<ISaleItem> items = () -> trug.getSaleItemLister().sale(bean.get().orElseThrow()).fetch();
        assertEquals(List.of("seedlings"), comments(listed(items, sib)));
        bean.setPurchasedBy("Friend");
        assertEquals("Friend", listed(lister, bean).getPurchasedBy().orElseThrow());
        deleted(saved(item.make(), "to go"), items);
        deleted(saved(sale.make(), "to go"), lister);
    }

    @Test
    void shoppingList() throws Exception {
        ShoppingListBean bean = new ShoppingListBean();
        // Set before the other setters, as the editor does; the second entry below does the same.
        bean.setSaveRequired(true); // as the shopping list editor does
        bean.setProduct(product());
        saved(bean, "before May");
        ShoppingListBean other = new ShoppingListBean();
        other.setSaveRequired(true);
        other.setNonspecificItem("string");
        saved(other, "to go");
        Fetch<IShoppingList> lister = () -> trug.getShoppingListLister().fetch();
        assertEquals(List.of("before May"), comments(listed(lister, bean)));
        other.setNonspecificItem("twine");
        assertEquals("twine", listed(lister, other).getNonspecificItem().orElseThrow());
        // Only the second entry is deleted; the first stays for the JSON dump.
        deleted(other, lister);
    }

    @Test
    void retailerHasProduct() throws Exception {
        RetailerHasProductBean bean = new RetailerHasProductBean();
        bean.setRetailer(retailer());
        bean.setProduct(product());
        bean.setSKU("C-40");
        saved(bean, "aisle 3");
        Fetch<IRetailerHasProduct> lister =
                () -> trug.getRetailerHasProductLister().retailer(retailer().get().orElseThrow()).fetch();
        assertEquals(List.of("aisle 3"), comments(listed(lister, bean)));
        bean.setSKU("C-41");
        assertEquals("C-41", listed(lister, bean).getSKU().orElseThrow());
        deleted(bean, lister);
    }

    @Test
    void dueRemindersMoveToTheToDoList() throws Exception {
        ReminderBean once = new ReminderBean();
        once.setPlantSpecies(species());
        once.setShowFrom(LocalDate.now());
        once.setDescription("pinch out");
        saved(once, "side shoots");
        ReminderBean weekly = new ReminderBean();
        weekly.setShowFrom(LocalDate.now());
        weekly.setSingleShot(false);
        weekly.setRepeatInterval(ReminderIntervalType.WEEKS);
        weekly.setRepeatQuantifier(1);
        weekly.setDescription("feed");
        saved(weekly, "tomato feed");
        ReminderBean later = new ReminderBean();
        later.setShowFrom(LocalDate.now().plusDays(5));
        later.setDescription("harvest");
        saved(later, "first truss");
        // Changed after the save, and the lister is expected to show the new text.
        later.setDescription("harvest the first truss");

        // Fetching the to-do list moves due reminders onto it: the two reminders shown from today
        // move, and the one shown from five days ahead does not. Sorting makes the order fixed:
        // "feed" comes before "pinch out".
        List<String> toDo = ToDoListBean.fetchAll().stream().map(ToDoListBean::getDescription).sorted().toList();
        assertEquals(List.of("feed", "pinch out"), toDo);
        Fetch<IReminder> reminders = () -> trug.getReminderLister().fetch();
        // A single-shot reminder is gone once it has moved to the to-do list.
        assertNull(listed(reminders, once));
        // A repeating reminder stays, its start moved on by one interval: today plus one week.
        assertEquals(LocalDate.now().plusWeeks(1), listed(reminders, weekly).getShowFrom());
        assertEquals("harvest the first truss", listed(reminders, later).getDescription().orElseThrow());
        assertEquals(List.of("first truss"), comments(listed(reminders, later)));

        // The weekly reminder's to-do item is picked by its description.
        ToDoListBean done = ToDoListBean.fetchAll().stream().filter(t -> "feed".equals(t.getDescription()))
                .findFirst().orElseThrow();
        deleted(done, () -> trug.getToDoListLister().fetch());
        deleted(weekly, reminders);
    }

    /** A repeating reminder made one-off again, its interval cleared as the reminder editor clears it. */
    @Test
    void aReminderIntervalIsCleared() throws Exception {
        ReminderBean bean = new ReminderBean();
        bean.setShowFrom(LocalDate.now().plusDays(30));
        bean.setSingleShot(false);
        bean.setRepeatInterval(ReminderIntervalType.MONTHS);
        bean.setRepeatQuantifier(1);
        bean.setDescription("prune");
        saved(bean, "apple trees");
        Fetch<IReminder> reminders = () -> trug.getReminderLister().fetch();
        // MONTHS is stored and listed as the code "M".
        assertEquals("M", listed(reminders, bean).getRepeatInterval().orElseThrow());
        bean.setSingleShot(true);
        // Clearing the interval writes through at once, so the listed reminder has none.
        bean.setRepeatInterval(null);
        assertTrue(listed(reminders, bean).getRepeatInterval().isEmpty());
        deleted(bean, reminders);
    }

    @Test
    void aNewRetailerBuilderSavesAgainAndDeletes() throws Exception {
        // One builder makes a new retailer on its first save and updates that same retailer on its
        // second, so both saves give the same key and only one "Nursery" retailer is listed.
        IRetailerBuilder builder = trug.getRetailerBuilder();
        IRetailer first = builder.name("Nursery").save();
        builder.name("Plug Nursery").description("plugs");
        assertTrue(builder.canSave());
        IRetailer second = builder.save();
        assertEquals(first.getKey(), second.getKey());
        assertEquals("Plug Nursery", second.getName());
        assertEquals(1, trug.getRetailerLister().fetch().stream().filter(r -> r.getName().contains("Nursery")).count());
        List<Object> deletedEvents = new ArrayList<>();
        // Listens on the entry the second save returned, so the builder's delete must notify that
        // entry.
        second.addPropertyChangeListener("deleted", deletedEvents::add);
        builder.delete();
        assertEquals(1, deletedEvents.size());
        assertTrue(trug.getRetailerLister().fetch().stream().noneMatch(r -> r.getKey().equals(first.getKey())));
    }

    /** Nothing writes reviewreferences: it is only read by the catalogue entries' delete checks. */
    @Test
    void review() throws Exception {
        // Review years come from DAY; the entry to be deleted is for the year before, so the two
        // differ in both year and title.
        ReviewBean bean = new ReviewBean();
        bean.setDate(DAY);
        bean.setYearInReview(Year.from(DAY));
        bean.setTitle("The year");
        saved(bean, "good for tomatoes");
        Fetch<IReview> lister = () -> trug.getReviewLister().fetch();
        assertEquals(List.of("good for tomatoes"), comments(listed(lister, bean)));
        bean.setDescription("wet June");
        assertEquals("wet June", listed(lister, bean).getDescription().orElseThrow());
        ReviewBean other = new ReviewBean();
        other.setDate(DAY);
        other.setYearInReview(Year.from(DAY).minusYears(1));
        other.setTitle("The year before");
        deleted(saved(other, "to go"), lister);
    }

    @Test
    void croppingPlanAndActual() throws Exception {
        CropRotationGroupBean group = new CropRotationGroupBean();
        group.setName("Solanaceae");
        saved(group, "potatoes too");
        CroppingPlanBean plan = new CroppingPlanBean();
        plan.setCropRotationGroup(group);
        plan.setLocation(bed());
        plan.setYearOfPlan(Year.from(DAY));
        saved(plan, "south end");
        CroppingActualBean actual = new CroppingActualBean();
        actual.setCroppingPlan(plan);
        actual.setPlantSpecies(species());
        saved(actual, "six plants");
        // The plans are listed for the bed's stored location.
        Fetch<ICroppingPlan> plans = () -> trug.getCroppingPlanLister().location(bed().get().orElseThrow()).fetch();
        assertEquals(List.of("south end"), comments(listed(plans, plan)));
        // The actual croppings are listed for the stored plan.
        Fetch<ICroppingActual> actuals = () -> trug.getCroppingActualLister().croppingPlan(plan.get().orElseThrow()).fetch();
        assertEquals(List.of("six plants"), comments(listed(actuals, actual)));
        actual.setPlantVariety(variety());
        assertEquals("Gardener's Delight", listed(actuals, actual).getPlantVariety().orElseThrow().getCommonName());
        CroppingActualBean other = new CroppingActualBean();
        other.setCroppingPlan(plan);
        other.setPlantSpecies(species());
        deleted(saved(other, "to go"), actuals);
    }

    @Test
    void plantSpeciesVarietyAndNote() throws Exception {
        PlantSpeciesBean bean = new PlantSpeciesBean();
        bean.setCommonName("Bean");
        saved(bean, "runner and French");
        PlantVarietyBean beanVariety = new PlantVarietyBean();
        beanVariety.setPlantSpecies(bean);
        beanVariety.setCommonName("Scarlet Emperor");
        saved(beanVariety, "red flowers");
        PlantNoteBean note = new PlantNoteBean();
        note.setPlantSpecies(bean);
        // A plant note is saved with plain save() and no comment, unlike the other entries.
        note.titleProperty().set("Sowing");
        note.noteProperty().set("May, outdoors");
        note.save();
        // This note belongs to the shared Tomato species and stays in the database for the JSON
        // dump.
        PlantNoteBean kept = new PlantNoteBean();
        kept.setPlantSpecies(species());
        kept.titleProperty().set("Staking");
        kept.save();
        Fetch<IPlantSpecies> lister = () -> trug.getPlantSpeciesLister().fetch();
        assertEquals(List.of("runner and French"), comments(listed(lister, bean)));
        Fetch<IPlantVariety> varieties = () -> trug.getPlantVarietyLister().plantSpecies(bean.get().orElseThrow()).fetch();
        assertEquals(List.of("red flowers"), comments(listed(varieties, beanVariety)));
        List<? extends IPlantNote> notes = trug.getPlantNoteLister().plantSpecies(bean.get().orElseThrow()).fetch();
        assertEquals("May, outdoors", notes.get(0).getNote().orElseThrow());
        bean.setLatinName("Phaseolus");
        assertEquals("Phaseolus", listed(lister, bean).getLatinName().orElseThrow());
        // A fresh bean over the stored species gives its delete check from the database. After the
        // note and the variety go, deleted expects the same species to be deletable.
        assertFalse(new PlantSpeciesBean(bean.get().orElseThrow()).canDelete(), "a species with a variety and a note is kept");
        note.delete();
        assertTrue(trug.getPlantNoteLister().plantSpecies(bean.get().orElseThrow()).fetch().isEmpty());
        deleted(beanVariety, varieties);
        deleted(bean, lister);
    }

    /** Dates a saved comment as the date column of the editors' comment table does. */
    static void dated(INotebookBean bean, String comment, LocalDate date) {
        // Takes the first comment with this text; orElseThrow fails when no such comment exists.
        bean.getComments().stream().filter(c -> comment.equals(c.getComment())).findFirst().orElseThrow().setDate(date);
    }

    /**
     * Two groups with no next group, and two actual croppings of one plan with the same species and
     * no variety, each with comments on interleaving dates (the later ones of today): each is listed
     * once with all its comments.
     */
    @Test
    void entriesWhoseCommentDatesInterleaveKeepAllTheirComments() throws Exception {
        CropRotationGroupBean roots = new CropRotationGroupBean();
        roots.setName("Roots");
        saved(roots, "carrots");
        CropRotationGroupBean alliums = new CropRotationGroupBean();
        alliums.setName("Alliums");
        saved(alliums, "onions");
        dated(roots, "carrots", DAY.minusDays(2));
        dated(alliums, "onions", DAY.minusDays(1));
        // Added after the other comment was back-dated, so the stored comments of the two groups
        // have dates in the order roots, alliums, then roots again.
        new CommentBean(roots).setComment("parsnips"); // saved at once, and the group read back from the database
        Fetch<ICropRotationGroup> groups = () -> trug.getCropRotationGroupLister().fetch();
        assertEquals(List.of("carrots", "parsnips"), comments(listed(groups, roots)));

        CroppingPlanBean plan = new CroppingPlanBean();
        plan.setCropRotationGroup(roots);
        // The sub-bed is used so this plan does not duplicate the bed's plan for the same group
        // and year elsewhere.
        plan.setLocation(subBed());
        plan.setYearOfPlan(Year.from(DAY));
        saved(plan, "whole bed");
        CroppingActualBean early = new CroppingActualBean();
        early.setCroppingPlan(plan);
        early.setPlantSpecies(species());
        saved(early, "first sowing");
        CroppingActualBean late = new CroppingActualBean();
        late.setCroppingPlan(plan);
        late.setPlantSpecies(species());
        saved(late, "second sowing");
        dated(early, "first sowing", DAY.minusDays(2));
        dated(late, "second sowing", DAY.minusDays(1));
        new CommentBean(early).setComment("thinned");
        List<? extends ICroppingActual> actuals = trug.getCroppingActualLister().croppingPlan(plan.get().orElseThrow()).fetch();
        // Both actual croppings must be listed once each, compared as sorted keys.
        assertEquals(List.of(early.getKey(), late.getKey()), actuals.stream().map(INotebookEntry::getKey).sorted().toList());
        assertEquals(List.of("first sowing", "thinned"),
                comments(actuals.stream().filter(a -> a.getKey().equals(early.getKey())).findFirst().orElseThrow()));
    }

    /** A plan made for a group whose species list is shown neither fails nor shows up as a species. */
    @Test
    void aPlanIsMadeForAGroupWhoseSpeciesAreShown() throws Exception {
        CropRotationGroupBean group = new CropRotationGroupBean();
        group.setName("Brassicas");
        saved(group, "cabbages");
        assertTrue(group.getPlantSpecies().isEmpty());
        CroppingPlanBean plan = new CroppingPlanBean();
        plan.setCropRotationGroup(group);
        plan.setLocation(bed());
        plan.setYearOfPlan(Year.from(DAY).plusYears(1));
        saved(plan, "after the potatoes");
        assertTrue(group.getPlantSpecies().isEmpty());
        Fetch<ICroppingPlan> plans = () -> trug.getCroppingPlanLister().cropRotationGroup(group.get().orElseThrow()).fetch();
        assertEquals(List.of("after the potatoes"), comments(listed(plans, plan)));
    }

    /**
     * Shared by the story line test and the lifecycle test: whichever runs first builds the chain,
     * and the other reuses it.
     */
    private List<INotebookBean> chain;

    /** Sowing, then planting out from it, then watering the planted ones: a chain in the story line index. */
    List<INotebookBean> chain() throws GNDBException {
        if (chain != null) {
            return chain;
        }
        // The dates run sow, then plant out, then water: 60, 30 and 29 days before DAY. Each
        // ancestor is set before save, so the story line index gets its link when the entry is
        // written.
        HusbandryBean sow = new HusbandryBean();
        sow.setHusbandryClass(husbandryClass("Sow indoors", false));
        sow.setPlantSpecies(species());
        sow.setLocation(bed());
        sow.setDate(DAY.minusDays(60));
        saved(sow, "in trays");
        HusbandryBean plant = new HusbandryBean();
        plant.setAncestor(sow);
        plant.setHusbandryClass(husbandryClass("Plant out", false));
        plant.setPlantSpecies(species());
        plant.setLocation(subBed());
        plant.setDate(DAY.minusDays(30));
        saved(plant, "hardened off");
        GroundworkBean water = new GroundworkBean();
        water.setAncestor(plant);
        water.setGroundworkActivity(activity("Water"));
        water.setPlantSpecies(species());
        water.setLocation(subBed());
        water.setDate(DAY.minusDays(29));
        saved(water, "well");
        chain = List.of(sow, plant, water);
        return chain;
    }

    @Test
    void storyLineOfAHusbandryChain() throws Exception {
        List<INotebookBean> chain = chain();
        List<String> descendants = new ArrayList<>();
        // walkTree reports the root at level 0, so a three-entry chain gives levels 0, 1 and 2 in
        // descent order.
        chain.get(0).getDescendants().walkTree((bean, level) -> descendants.add(level + ":" + bean.getKey()));
        assertEquals(List.of("0:" + chain.get(0).getKey(), "1:" + chain.get(1).getKey(), "2:" + chain.get(2).getKey()),
                descendants);
        assertTrue(chain.get(2).hasAncestor());
        List<Integer> ancestors = new ArrayList<>();
        chain.get(2).getAncestors().walkTree((bean, level) -> ancestors.add(bean.getKey()));
        // Only membership is checked, not order or level.
        assertTrue(ancestors.containsAll(List.of(chain.get(0).getKey(), chain.get(1).getKey())), ancestors.toString());
        // The planting has the watering below it, so it cannot be deleted.
        assertFalse(chain.get(1).canDelete(), "an entry with descendants is kept");
    }

    @Test
    void lifecycleAnalysis() throws Exception {
        List<INotebookBean> chain = chain();
        // Fetched twice, and each fetch must still find the watering traced back to the sowing.
        for (int run = 0; run < 2; run++) {
            // Passing null as the second argument asks by species alone.
            List<LifecycleAnalysisBean> bySpecies = LifecycleAnalysisBean.fetch(species(), null);
            assertTrue(bySpecies.stream().anyMatch(a -> a.getChild().getKey().equals(chain.get(2).getKey())
                    && a.getAncestorType() == NotebookEntryType.HUSBANDRY
                    && a.getAncestorHusbandry().getKey().equals(chain.get(0).getKey())), bySpecies.toString());
        }
        assumeFalse(server().equals("MySQL"), "the MySQL branch's location query uses MySQL 8's VALUES ROW(), "
                + "which the MariaDB server standing in for MySQL rejects");
        // The planting out is on the sub-bed, so finding it shows that the bed's sub-locations are
        // included.
        List<LifecycleAnalysisBean> byLocation = LifecycleAnalysisBean.fetch(bed()); // and its sub-locations
        assertTrue(byLocation.stream().anyMatch(a -> a.getChild().getKey().equals(chain.get(1).getKey())),
                byLocation.toString());
    }

    // ---- the JSON dump and load ----

    @Test
    @Order(Integer.MAX_VALUE)
    void jsonDumpLoadsIntoAnEmptyDatabaseGivingTheSameRows() throws Exception {
        Map<String, List<String>> before;
        try (Connection c = jdbc()) {
            // Taken over JDBC before the dump, after every other test has added its rows.
            before = rows(c);
        }
        Preferences json = prefs.node("JSON");
        json.put("dumpDir", tmp.resolve("dumps").toString());
        // The dump writes into a new directory under dumpDir and records its path as
        // mostrecentdumpdir.
        trug.toJson(json);
        String dump = json.get("mostrecentdumpdir", "");
        assertTrue(Files.isRegularFile(Path.of(dump, "PlantSpecies.json")), dump);

        // From here on, prefs and jdbc() refer to the empty database.
        prefs = emptyDatabase();
        // The connection must accept the SQL settings of the empty database before the load.
        assertTrue(trug.isAvailable(prefs.node("SQL")));
        json = prefs.node("JSON");
        json.put("loadDir", dump);
        trug.fromJson(json);
        try (Connection c = jdbc()) {
            assertEquals(before, rows(c));
        }
        assertFalse(trug.isDatabaseEmpty());
        // Saving a new entry after the load must succeed, so a key given after the load must
        // follow the loaded keys rather than clash with them.
        husbandryClass("Harvest", false); // keys given after the load follow the loaded ones
    }

    static List<String> tables(Connection c) throws SQLException {
        List<String> tables = new ArrayList<>();
        // Only plain tables in the connection's own catalog and schema; names are lowercased so
        // they match the names compared in rows.
        try (ResultSet rs = c.getMetaData().getTables(c.getCatalog(), c.getSchema(), "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME").toLowerCase());
            }
        }
        return tables;
    }

    /** Every row of every table, in key order, each as the text of its values. */
    static Map<String, List<String>> rows(Connection c) throws SQLException {
        // The TreeMap orders tables by name, so two maps built from differently ordered metadata
        // still compare equal; each table's list is compared in order, which "order by 1" fixes by
        // the first column.
        Map<String, List<String>> rows = new TreeMap<>();
        try (Statement s = c.createStatement()) {
            for (String table : tables(c)) {
                List<String> list = new ArrayList<>();
                try (ResultSet rs = s.executeQuery("select * from " + table + " order by 1")) {
                    while (rs.next()) {
                        List<String> row = new ArrayList<>();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            // Skipped in every row, so the comparison does not depend on when the
                            // load inserted the story line.
                            if (table.equals("storylineindex") && "created".equalsIgnoreCase(rs.getMetaData().getColumnName(i))) {
                                continue; // the load's given insert leaves it to the database
                            }
                            Object value = rs.getObject(i);
                            // String.valueOf on a byte array gives its identity, which differs
                            // between reads, so the array's contents are written out; null becomes
                            // the text "null".
                            row.add(value instanceof byte[] b ? Arrays.toString(b) : String.valueOf(value));
                        }
                        list.add(row.toString());
                    }
                }
                rows.put(table, list);
            }
        }
        return rows;
    }
}
