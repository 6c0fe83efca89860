/*
 * Builds a diary-query panel: the FXML layout is loaded with this object as root and controller,
 * then initialize fills one checkbox table per lookup category, a plant tree and a location tree.
 * btnFetchOnAction turns the current choices into a DiaryBeanLister query and shows the result in
 * a new DiaryTab. Each category keeps a map from row item to a SimpleBooleanProperty bound to that
 * row's check box, plus a pair of chained bindings that say whether every item or no item is
 * checked. Listeners mirror those bindings into the category's select-all and clear-all toggles,
 * and the fetch handler reads the toggles back. The toggle action handlers work the other way,
 * writing every property in a map, and loadTab must be supplied before any fetch or add button is
 * used.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.control.cell.CheckBoxTreeTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.AfflictionBean;
import uk.co.ixvotro.fxbean.GroundworkActivityBean;
import uk.co.ixvotro.fxbean.HusbandryClassBean;
import uk.co.ixvotro.fxbean.LocationBean;
import uk.co.ixvotro.fxbean.ProductBrandBean;
import uk.co.ixvotro.fxbean.ProductCategoryBean;
import uk.co.ixvotro.fxbean.RetailerBean;
import uk.co.ixvotro.fxbean.WeatherConditionBean;
import uk.co.ixvotro.fxbean.WildlifeSpeciesBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IPlantSpecies;

final class DiarySelector extends AnchorPane implements INotebookLoadable {

    private static final Logger LOGGER = LogManager.getLogger();

    @FXML
    private SafeDatePicker dtpFrom;

    @FXML
    private SafeDatePicker dtpTo;

    @FXML
    private Button btnFetch;

    @FXML
    private Button btnFetchDup;


    /**
     * Callbacks supplied by the host through the INotebookLoadable setters. loadTab opens a titled
     * tab and is called by the fetch and add handlers; the split callbacks are only forwarded to
     * editors.
     */
    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;

    @FXML
    private TitledPane tpHusbandry;

    @FXML
    private ToggleButton tgbHusbandrySelectAll;

    @FXML
    private ToggleButton tgbHusbandryClearAll;

    @FXML
    private TableView<HusbandryClassBean> lvHusbandryClass;

    @FXML
    private TableColumn<HusbandryClassBean, Object> lvHusbandryClassCheck;

    @FXML
    private TableColumn<HusbandryClassBean, String> lvHusbandryClassName;

    @FXML
    private TableColumn<HusbandryClassBean, String> lvHusbandryClassDesc;

    /**
     * Rows as fetched. btnFetchOnAction filters this list, so an explicit selection passed to the
     * lister is in fetch order.
     */
    private List<HusbandryClassBean> husbandryClasses;
    /**
     * Check state per row item, shared by the row's check box, the select-all and clear-all
     * bindings and the fetch handler. Keys use the beans' equals and hashCode, so two equal beans
     * would share one property.
     */
    private Map<HusbandryClassBean, SimpleBooleanProperty> husbandryClassSelection;
    /**
     * Seed bindings, the same in every category: an AND of two constant trues and an OR of two
     * constant falses, so the loading method can fold each row's property in with and/or. With no
     * rows the on-binding stays true and the negated off-binding becomes true, so an empty
     * category counts as both all-on and all-off.
     */
    private BooleanBinding areAllHusbandryClassOn = Bindings.and(new SimpleBooleanProperty(true), new SimpleBooleanProperty(true));
    private BooleanBinding areAllHusbandryClassOff = Bindings.or(new SimpleBooleanProperty(false), new SimpleBooleanProperty(false));

    @FXML
    private ToggleButton tgbGWASelectAll;

    @FXML
    private ToggleButton tgbGWAClearAll;

    @FXML
    private TableView<GroundworkActivityBean> lvGroundworkActivity;

    @FXML
    private TableColumn<GroundworkActivityBean, Object> lvGroundworkActivityCheck;

    @FXML
    private TableColumn<GroundworkActivityBean, String> lvGroundworkActivityName;

    @FXML
    private TableColumn<GroundworkActivityBean, String> lvGroundworkActivityDesc;

    private List<GroundworkActivityBean> groundworkActivities;
    private Map<GroundworkActivityBean, SimpleBooleanProperty> groundworkActivitySelection;
    private BooleanBinding areAllGWAOn = Bindings.and(new SimpleBooleanProperty(true), new SimpleBooleanProperty(true));
    private BooleanBinding areAllGWAOff = Bindings.or(new SimpleBooleanProperty(false), new SimpleBooleanProperty(false));

    @FXML
    private ToggleButton tgbAfflictionSelectAll;

    @FXML
    private ToggleButton tgbAfflictionClearAll;

    @FXML
    private TableView<AfflictionBean> lvAffliction;

    @FXML
    private TableColumn<AfflictionBean, Object> lvAfflictionCheck;

    @FXML
    private TableColumn<AfflictionBean, String> lvAfflictionName;

    @FXML
    private TableColumn<AfflictionBean, String> lvAfflictionDesc;

    private List<AfflictionBean> afflictions;
    private Map<AfflictionBean, SimpleBooleanProperty> afflictionSelection;
    private BooleanBinding areAllAfflictionOn = Bindings.and(new SimpleBooleanProperty(true), new SimpleBooleanProperty (true));
    private BooleanBinding areAllAfflictionOff = Bindings.or(new SimpleBooleanProperty(false), new SimpleBooleanProperty(false));

    @FXML
    private ToggleButton tgbWeatherSelectAll;

    @FXML
    private ToggleButton tgbWeatherClearAll;

    @FXML
    private Button btnWeatherAdd;

    @FXML
    private TableView<WeatherConditionBean> lvWeather;

    @FXML
    private TableColumn<WeatherConditionBean, Object> lvWeatherCheck;

    @FXML
    private TableColumn<WeatherConditionBean, String> lvWeatherName;

    @FXML
    private TableColumn<WeatherConditionBean, String> lvWeatherDesc;

    private List<WeatherConditionBean> weatherConditions;
    private Map<WeatherConditionBean, SimpleBooleanProperty> weatherConditionSelection;
    private BooleanBinding areAllWeatherOn = Bindings.and(new SimpleBooleanProperty(true), new SimpleBooleanProperty(true));
    private BooleanBinding areAllWeatherOff = Bindings.or(new SimpleBooleanProperty(false), new SimpleBooleanProperty(false));

    @FXML
    private ToggleButton tgbPurchasesSelectAll;

    @FXML
    private ToggleButton tgbPurchasesClearAll;

    @FXML
    private ToggleButton tgbRetailersSelectAll;

    @FXML
    private ToggleButton tgbRetailersClearAll;

    @FXML
    private TableView<RetailerBean> lvRetailers;

    @FXML
    private TableColumn<RetailerBean, Object> lvRetailersCheck;

    @FXML
    private TableColumn<RetailerBean, String> lvRetailersName;

    @FXML
    private TableColumn<RetailerBean, String> lvRetailersDesc;

    private List<RetailerBean> retailers;
    private Map<RetailerBean, SimpleBooleanProperty> retailersSelection;
    private BooleanBinding areAllRetailersOn = Bindings.and(new SimpleBooleanProperty(true), new SimpleBooleanProperty(true));
    private BooleanBinding areAllRetailersOff = Bindings.or(new SimpleBooleanProperty(false), new SimpleBooleanProperty(false));

    @FXML
    private ToggleButton tgbProdCatsSelectAll;

    @FXML
    private ToggleButton tgbProdCatsClearAll;

    @FXML
    private ToggleButton tgbProdCatsPlantLike;

    @FXML
    private TableView<ProductCategoryBean> lvProdCats;

    @FXML
    private TableColumn<ProductCategoryBean, Object> lvProdCatsCheck;

    @FXML
    private TableColumn<ProductCategoryBean, String> lvProdCatsName;

    @FXML
    private TableColumn<ProductCategoryBean, Boolean> lvProdCatsPlantLike;

    @FXML
    private TableColumn<ProductCategoryBean, String> lvProdCatsDesc;

    private List<ProductCategoryBean> productCategories;
    private Map<ProductCategoryBean, SimpleBooleanProperty> prodCatsSelection;
    private BooleanBinding areAllProdCatsOn = Bindings.and(new SimpleBooleanProperty(true), new SimpleBooleanProperty(true));
    private BooleanBinding areAllProdCatsOff = Bindings.or(new SimpleBooleanProperty(false), new SimpleBooleanProperty(false));

    @FXML
    private ToggleButton tgbProdBrandsSelectAll;

    @FXML
    private ToggleButton tgbProdBrandsClearAll;

    @FXML
    private TableView<ProductBrandBean> lvProdBrands;

    @FXML
    private TableColumn<ProductBrandBean, Object> lvProdBrandsCheck;

    @FXML
    private TableColumn<ProductBrandBean,String> lvProdBrandsName;

    @FXML
    private TableColumn<ProductBrandBean,String> lvProdBrandsDesc;

    private List<ProductBrandBean> productBrands;
    private Map<ProductBrandBean, SimpleBooleanProperty> prodBrandsSelection;
    private BooleanBinding areAllProdBrandsOn = Bindings.and(new SimpleBooleanProperty(true), new SimpleBooleanProperty(true));
    private BooleanBinding areAllProdBrandsOff = Bindings.or(new SimpleBooleanProperty(false), new SimpleBooleanProperty(false));

    @FXML
    private ToggleButton tgbWildlifeSelectAll;

    @FXML
    private ToggleButton tgbWildlifeClearAll;

    @FXML
    private TableView<WildlifeSpeciesBean> lvWildlife;

    @FXML
    private TableColumn<WildlifeSpeciesBean, Object> lvWildlifeCheck;

    @FXML
    private TableColumn<WildlifeSpeciesBean,String> lvWildlifeName;

    @FXML
    private TableColumn<WildlifeSpeciesBean,String> lvWildlifeDesc;

    private List<WildlifeSpeciesBean> wildlifeSpecies;
    private Map<WildlifeSpeciesBean, SimpleBooleanProperty> wildlifeSpeciesSelection;
    private BooleanBinding areAllWildlifeOn = Bindings.and(new SimpleBooleanProperty(true), new SimpleBooleanProperty(true));
    private BooleanBinding areAllWildlifeOff = Bindings.or(new SimpleBooleanProperty(false), new SimpleBooleanProperty(false));

    @FXML
    private ToggleButton tgbSalesSelectAll;

    @FXML
    private ToggleButton tgbSalesClearAll;

    /**
     * Sales and journal have no item list, so these are built in their load methods from the
     * toggles themselves, each as the negation of the opposite toggle.
     */
    private BooleanBinding areAllSalesOn;
    private BooleanBinding areAllSalesOff;

    @FXML
    private ToggleButton tgbJournalSelectAll;

    @FXML
    private ToggleButton tgbJournalClearAll;

    private BooleanBinding areAllJournalOn;
    private BooleanBinding areAllJournalOff;

    @FXML
    private ToggleButton tgbPlantsSelectAll;

    @FXML
    private ToggleButton tgbPlantsClearAll;

    @FXML
    private TreeView<PlantCatalogueBean> tvPlants;

    private List<IPlantSpecies> plantSpecies;

    @FXML
    private ToggleButton tgbLocationSelectAll;

    @FXML
    private ToggleButton tgbLocationsClearAll;

    @FXML
    private TreeTableView<LocationBean> tvLocations;

    @FXML
    private TreeTableColumn<LocationBean, String> tvLocationsName;

    @FXML
    private TreeTableColumn<LocationBean, Boolean> tvLocationsCheck;

    @FXML
    private TreeTableColumn<LocationBean, String> tvLocationsDesc;

    /**
     * Check state per location, keyed by the location's integer key rather than by the bean. Each
     * property also carries its LocationBean as the property bean, which the fetch handler uses to
     * map keys back to locations.
     */
    private Map<Integer, SimpleBooleanProperty> locationsSelection;
    private BooleanBinding areAllLocationsOn = Bindings.and(new SimpleBooleanProperty(true), new SimpleBooleanProperty(true));
    private BooleanBinding areAllLocationsOff = Bindings.or(new SimpleBooleanProperty(false), new SimpleBooleanProperty(false));

    @FXML
    private ResourceBundle resources;

    /**
     * True only when all ten category off-bindings are true; plant and location choices play no
     * part in it.
     */
    private BooleanBinding isNothingSelected;


    DiarySelector() {
        // Loads the layout with the notebook bundle, which FXMLLoader also injects into the
        // resources field. setRoot and setController must come before load, so that the FXML root
        // element fills this AnchorPane and its handlers resolve against this object.
        FXMLLoader loader = new FXMLLoader(
                this.getClass().getResource("/fxml/DiarySelector.fxml"),
                ResourceBundle.getBundle("notebook"));
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        }
        catch(IOException e) {
            // The checked IOException is rethrown unchecked, so callers constructing the panel
            // need not handle it; a missing or malformed layout fails the construction.
            throw new RuntimeException(e);
        }
    }


    /**
     * FXMLLoader calls this after injection. Order matters: each load*Pane call replaces its
     * category's on/off binding fields, so isNothingSelected must be built after all of them.
     * Built earlier, it would capture the constant seed bindings and never change.
     */
    @FXML
    public void initialize() {

        // A blanked editor text sets the picker value to null, so erasing the text removes that
        // bound instead of leaving the last committed date for btnFetchOnAction to read.
        dtpFrom.getEditor().textProperty().addListener((bean, oldValue, newValue) -> {
            if (newValue.isBlank()) dtpFrom.setValue(null);
        });
        dtpTo.getEditor().textProperty().addListener((bean, oldValue, newValue) -> {
            if (newValue.isBlank()) dtpTo.setValue(null);
        });

        loadHusbandryPane();
        loadGroundworkPane();
        loadAfflictionPane();
        loadWeatherPane();
        loadPurchasePane();
        loadWildlifePane();
        loadSalesPane();
        loadJournalPane();

        // Example: with one husbandry class checked, areAllHusbandryClassOff is false, so the
        // whole AND is false and both fetch buttons are enabled. Unchecking it makes the AND true
        // again if every other category is also empty.
        isNothingSelected = Bindings.and(
                areAllHusbandryClassOff,
                areAllGWAOff).and(
                        areAllAfflictionOff).and(
                                areAllWeatherOff).and(
                                        areAllRetailersOff).and(
                                                areAllProdCatsOff).and(
                                                        areAllProdBrandsOff).and(
                                                                areAllWildlifeOff).and(
                                                                        areAllSalesOff).and(
                                                                                areAllJournalOff);
        btnFetch.disableProperty().bind(isNothingSelected);
        btnFetchDup.disableProperty().bind(isNothingSelected);

        // Plants and locations load after the fetch buttons are bound, so their choices never
        // enable or disable fetching.
        loadPlantPane();
        loadLocationPane();
    }

    /**
     * Each table pane follows the same steps: fetch the rows, create an unchecked property per
     * row, fold each property into the on/off bindings, then wire the toggles and the cells. The
     * groundwork, affliction, weather, retailer, product category, product brand and wildlife
     * panes repeat this.
     */
    private void loadHusbandryPane() {
        try {
            husbandryClasses = HusbandryClassBean.fetchAll();
        }
        catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        husbandryClassSelection = new HashMap<>(husbandryClasses.size());
        // Every row starts unchecked, so after loading the on-binding is false (unless the list is
        // empty) and the off-binding is true.
        for (HusbandryClassBean hcb : husbandryClasses) {
            SimpleBooleanProperty sbp = new SimpleBooleanProperty(false);
            husbandryClassSelection.put(hcb, sbp);
            // Reassigning the field wraps the previous binding in a new one, so after n rows the
            // on-binding is true only if all n properties are true. Example: rows A, B and C with
            // only B checked give on = false and the folded OR = true.
            areAllHusbandryClassOn = areAllHusbandryClassOn.and(sbp);
            areAllHusbandryClassOff = areAllHusbandryClassOff.or(sbp);
        }
        // Negating the folded OR makes the off-binding true exactly when no property is true. In
        // the A, B, C example with B checked it is false, so neither toggle ends up selected.
        areAllHusbandryClassOff = areAllHusbandryClassOff.not();
        lvHusbandryClass.getItems().setAll(husbandryClasses);

        lvHusbandryClass.setColumnResizePolicy(NotebookResizer.using(lvHusbandryClass));

        // The listeners go on the final reassigned bindings, so they are attached after the loop.
        // A listener added inside the loop would watch an intermediate binding that lacks the
        // later rows.
        areAllHusbandryClassOn.addListener((event, oldVal, allOnNow) -> tgbHusbandrySelectAll.setSelected(allOnNow));
        areAllHusbandryClassOff.addListener((event, oldVal, allOffNow) -> tgbHusbandryClearAll.setSelected(allOffNow));

        // The callback maps a row index to that row's property, and the check box binds to it.
        // Clicking a cell therefore updates the property, then the on/off bindings, then the
        // toggles.
        lvHusbandryClassCheck.setCellFactory(ctb ->
            new CheckBoxTableCell<HusbandryClassBean, Object>(index -> {
                return husbandryClassSelection.get(lvHusbandryClass.getItems().get(index));
            })
        );

        // Name and description are taken from the bean's own properties and shown through text
        // field cells.
        lvHusbandryClassName.setCellValueFactory(cdf -> cdf.getValue().nameProperty());
        lvHusbandryClassName.setCellFactory(TextFieldTableCell.forTableColumn());
        lvHusbandryClassDesc.setCellValueFactory(cdf -> cdf.getValue().descriptionProperty());
        lvHusbandryClassDesc.setCellFactory(TextFieldTableCell.forTableColumn());
    }

    /**
     * Same steps as the husbandry pane, applied to groundwork activities.
     */
    private void loadGroundworkPane() {
        try {
            groundworkActivities = GroundworkActivityBean.fetchAll();
        }
        catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        groundworkActivitySelection = new HashMap<>(groundworkActivities.size());
        for (GroundworkActivityBean gab : groundworkActivities) {
            SimpleBooleanProperty sbp = new SimpleBooleanProperty(false);
            groundworkActivitySelection.put(gab, sbp);
            areAllGWAOn = areAllGWAOn.and(sbp);
            areAllGWAOff = areAllGWAOff.or(sbp);
        }
        areAllGWAOff = areAllGWAOff.not();
        lvGroundworkActivity.getItems().setAll(groundworkActivities);

        areAllGWAOn.addListener((event, oldVal, allOnNow) -> tgbGWASelectAll.setSelected(allOnNow));
        areAllGWAOff.addListener((event, oldVal, allOffNow) -> tgbGWAClearAll.setSelected(allOffNow));

        lvGroundworkActivity.setColumnResizePolicy(NotebookResizer.using(lvGroundworkActivity));

        lvGroundworkActivityCheck.setCellFactory(ctb ->
            new CheckBoxTableCell<GroundworkActivityBean, Object>(index -> {
                // The index is looked up in the table's current items, so the map must hold an
                // entry for every item placed in the table.
                return groundworkActivitySelection.get(lvGroundworkActivity.getItems().get(index));
            })
        );

        lvGroundworkActivityName.setCellValueFactory(cdf -> cdf.getValue().nameProperty());
        lvGroundworkActivityName.setCellFactory(TextFieldTableCell.forTableColumn());
        lvGroundworkActivityDesc.setCellValueFactory(cdf -> cdf.getValue().descriptionProperty());
        lvGroundworkActivityDesc.setCellFactory(TextFieldTableCell.forTableColumn());
    }

    /**
     * Same steps as the husbandry pane, applied to afflictions.
     */
    private void loadAfflictionPane() {
        try {
            afflictions = AfflictionBean.fetchAll();
        }
        catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        afflictionSelection = new HashMap<>(afflictions.size());
        for (AfflictionBean ab : afflictions) {
            SimpleBooleanProperty sbp = new SimpleBooleanProperty(false);
            afflictionSelection.put(ab, sbp);
            areAllAfflictionOn = areAllAfflictionOn.and(sbp);
            areAllAfflictionOff = areAllAfflictionOff.or(sbp);
        }
        areAllAfflictionOff = areAllAfflictionOff.not();
        lvAffliction.getItems().setAll(afflictions);

        areAllAfflictionOn.addListener((event, oldVal, allOnNow) -> tgbAfflictionSelectAll.setSelected(allOnNow));
        areAllAfflictionOff.addListener((event, oldVal, allOffNow) -> tgbAfflictionClearAll.setSelected(allOffNow));

        lvAffliction.setColumnResizePolicy(NotebookResizer.using(lvAffliction));

        lvAfflictionCheck.setCellFactory(ctb ->
            new CheckBoxTableCell<AfflictionBean, Object>(index -> {
                return afflictionSelection.get(lvAffliction.getItems().get(index));
            })
        );

        lvAfflictionName.setCellValueFactory(cdf -> cdf.getValue().nameProperty());
        lvAfflictionName.setCellFactory(TextFieldTableCell.forTableColumn());
        lvAfflictionDesc.setCellValueFactory(cdf -> cdf.getValue().descriptionProperty());
        lvAfflictionDesc.setCellFactory(TextFieldTableCell.forTableColumn());
    }

    /**
     * Same steps as the husbandry pane, applied to weather conditions.
     */
    private void loadWeatherPane() {
        try {
            weatherConditions = WeatherConditionBean.fetchAll();
        }
        catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        weatherConditionSelection = new HashMap<>(weatherConditions.size());
        for (WeatherConditionBean wcb : weatherConditions) {
            SimpleBooleanProperty sbp = new SimpleBooleanProperty(false);
            weatherConditionSelection.put(wcb, sbp);
            areAllWeatherOn = areAllWeatherOn.and(sbp);
            areAllWeatherOff = areAllWeatherOff.or(sbp);
        }
        areAllWeatherOff = areAllWeatherOff.not();
        lvWeather.getItems().setAll(weatherConditions);

        areAllWeatherOn.addListener((event, oldVal, allOnNow) -> tgbWeatherSelectAll.setSelected(allOnNow));
        areAllWeatherOff.addListener((event, oldVal, allOffNow) -> tgbWeatherClearAll.setSelected(allOffNow));

        lvWeather.setColumnResizePolicy(NotebookResizer.using(lvWeather));

        lvWeatherCheck.setCellFactory(ctb ->
            new CheckBoxTableCell<WeatherConditionBean, Object>(index -> {
                return weatherConditionSelection.get(lvWeather.getItems().get(index));
            })
        );

        lvWeatherName.setCellValueFactory(cdf -> cdf.getValue().nameProperty());
        lvWeatherName.setCellFactory(TextFieldTableCell.forTableColumn());
        lvWeatherDesc.setCellValueFactory(cdf -> cdf.getValue().descriptionProperty());
        lvWeatherDesc.setCellFactory(TextFieldTableCell.forTableColumn());
    }

    /**
     * The three sub-panes must load first, because they reassign the retailer, category and brand
     * bindings. Listeners attached before that would watch the constant seeds.
     */
    private void loadPurchasePane() {
        loadRetailerPane();
        loadProductCategoryPane();
        loadProductBrandPane();

        // The Purchases select-all toggle is recomputed from all three on-bindings whenever any
        // one of them changes. It is selected only while retailers, categories and brands are all
        // fully checked.
        areAllRetailersOn.addListener((event, oldVal, allOnNow) -> tgbPurchasesSelectAll.setSelected(areAllRetailersOn.get() && areAllProdCatsOn.get() && areAllProdBrandsOn.get()));
        areAllProdCatsOn.addListener((event, oldVal, allOnNow) -> tgbPurchasesSelectAll.setSelected(areAllRetailersOn.get() && areAllProdCatsOn.get() && areAllProdBrandsOn.get()));
        areAllProdBrandsOn.addListener((event, oldVal, allOnNow) -> tgbPurchasesSelectAll.setSelected(areAllRetailersOn.get() && areAllProdCatsOn.get() && areAllProdBrandsOn.get()));

        // The Purchases clear-all toggle is recomputed when the retailer or category off-binding
        // changes. It is selected when either of those two is fully cleared; the brand off-binding
        // does not feed it.
        areAllRetailersOff.addListener((event, oldVal, allOffNow) -> tgbPurchasesClearAll.setSelected(areAllRetailersOff.get() || areAllProdCatsOff.get()));
        areAllProdCatsOff.addListener((event, oldVal, allOffNow) -> tgbPurchasesClearAll.setSelected(areAllRetailersOff.get() || areAllProdCatsOff.get()));
    }

    /**
     * Same steps as the husbandry pane, applied to retailers.
     */
    private void loadRetailerPane() {
        try {
            retailers = RetailerBean.fetchAll();
        }
        catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        retailersSelection = new HashMap<>(retailers.size());
        for (RetailerBean rb : retailers) {
            SimpleBooleanProperty sbp = new SimpleBooleanProperty(false);
            retailersSelection.put(rb, sbp);
            areAllRetailersOn = areAllRetailersOn.and(sbp);
            areAllRetailersOff = areAllRetailersOff.or(sbp);
        }
        areAllRetailersOff = areAllRetailersOff.not();
        lvRetailers.getItems().setAll(retailers);

        areAllRetailersOn.addListener((event, oldVal, allOnNow) -> tgbRetailersSelectAll.setSelected(allOnNow));
        areAllRetailersOff.addListener((event, oldVal, allOffNow) -> tgbRetailersClearAll.setSelected(allOffNow));

        lvRetailers.setColumnResizePolicy(NotebookResizer.using(lvRetailers));

        lvRetailersCheck.setCellFactory(ctb ->
            new CheckBoxTableCell<RetailerBean, Object>(index -> {
                return retailersSelection.get(lvRetailers.getItems().get(index));
            })
        );

        lvRetailersName.setCellValueFactory(cdf -> cdf.getValue().nameProperty());
        lvRetailersName.setCellFactory(TextFieldTableCell.forTableColumn());
        lvRetailersDesc.setCellValueFactory(cdf -> cdf.getValue().descriptionProperty());
        lvRetailersDesc.setCellFactory(TextFieldTableCell.forTableColumn());
    }

    /**
     * Same steps as the husbandry pane, applied to product categories, with an extra plant-like
     * column.
     */
    private void loadProductCategoryPane() {
        try {
            productCategories = ProductCategoryBean.fetchAll();
        }
        catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        prodCatsSelection = new HashMap<>(productCategories.size());
        for (ProductCategoryBean pcb : productCategories) {
            SimpleBooleanProperty sbp = new SimpleBooleanProperty(false);
            prodCatsSelection.put(pcb, sbp);
            areAllProdCatsOn = areAllProdCatsOn.and(sbp);
            areAllProdCatsOff = areAllProdCatsOff.or(sbp);
        }
        areAllProdCatsOff = areAllProdCatsOff.not();
        lvProdCats.getItems().setAll(productCategories);

        areAllProdCatsOn.addListener((event, oldVal, allOnNow) -> tgbProdCatsSelectAll.setSelected(allOnNow));
        areAllProdCatsOff.addListener((event, oldVal, allOffNow) -> tgbProdCatsClearAll.setSelected(allOffNow));

        lvProdCats.setColumnResizePolicy(NotebookResizer.using(lvProdCats));

        lvProdCatsCheck.setCellFactory(ctb ->
            new CheckBoxTableCell<ProductCategoryBean, Object>(index -> {
                return prodCatsSelection.get(lvProdCats.getItems().get(index));
            })
        );

        lvProdCatsName.setCellValueFactory(cdf -> cdf.getValue().nameProperty());
        lvProdCatsName.setCellFactory(TextFieldTableCell.forTableColumn());
        lvProdCatsDesc.setCellValueFactory(cdf -> cdf.getValue().descriptionProperty());
        lvProdCatsDesc.setCellFactory(TextFieldTableCell.forTableColumn());
        // The plant-like column shows the bean's own flag and is separate from the selection check
        // column.
        lvProdCatsPlantLike.setCellFactory(CheckBoxTableCell.forTableColumn(lvProdCatsPlantLike));
        lvProdCatsPlantLike.setCellValueFactory(cdf -> cdf.getValue().plantLikeProperty());
    }

    /**
     * Same steps as the husbandry pane, applied to product brands.
     */
    private void loadProductBrandPane() {
        try {
            productBrands = ProductBrandBean.fetchAll();
        }
        catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        prodBrandsSelection = new HashMap<>(productBrands.size());
        for (ProductBrandBean pbb : productBrands) {
            SimpleBooleanProperty sbp = new SimpleBooleanProperty(false);
            prodBrandsSelection.put(pbb, sbp);
            areAllProdBrandsOn = areAllProdBrandsOn.and(sbp);
            areAllProdBrandsOff = areAllProdBrandsOff.or(sbp);
        }
        areAllProdBrandsOff = areAllProdBrandsOff.not();
        lvProdBrands.getItems().setAll(productBrands);

        areAllProdBrandsOn.addListener((event, oldVal, allOnNow) -> tgbProdBrandsSelectAll.setSelected(allOnNow));
        areAllProdBrandsOff.addListener((event, oldVal, allOffNow) -> tgbProdBrandsClearAll.setSelected(allOffNow));

        lvProdBrands.setColumnResizePolicy(NotebookResizer.using(lvProdBrands));

        lvProdBrandsCheck.setCellFactory(ctb ->
            new CheckBoxTableCell<ProductBrandBean, Object>(index -> {
                return prodBrandsSelection.get(lvProdBrands.getItems().get(index));
            })
        );

        lvProdBrandsName.setCellValueFactory(cdf -> cdf.getValue().nameProperty());
        lvProdBrandsName.setCellFactory(TextFieldTableCell.forTableColumn());
        lvProdBrandsDesc.setCellValueFactory(cdf -> cdf.getValue().descriptionProperty());
        lvProdBrandsDesc.setCellFactory(TextFieldTableCell.forTableColumn());
    }

    /**
     * Same steps as the husbandry pane, applied to wildlife species.
     */
    private void loadWildlifePane() {
        try {
            wildlifeSpecies = WildlifeSpeciesBean.fetchAll();
        }
        catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        wildlifeSpeciesSelection = new HashMap<>(wildlifeSpecies.size());
        for (WildlifeSpeciesBean wsb : wildlifeSpecies) {
            SimpleBooleanProperty sbp = new SimpleBooleanProperty(false);
            wildlifeSpeciesSelection.put(wsb, sbp);
            areAllWildlifeOn = areAllWildlifeOn.and(sbp);
            areAllWildlifeOff = areAllWildlifeOff.or(sbp);
        }
        areAllWildlifeOff = areAllWildlifeOff.not();
        lvWildlife.getItems().setAll(wildlifeSpecies);

        areAllWildlifeOn.addListener((event, oldVal, allOnNow) -> tgbWildlifeSelectAll.setSelected(allOnNow));
        areAllWildlifeOff.addListener((event, oldVal, allOffNow) -> tgbWildlifeClearAll.setSelected(allOffNow));

        lvWildlife.setColumnResizePolicy(NotebookResizer.using(lvWildlife));

        lvWildlifeCheck.setCellFactory(ctb ->
            new CheckBoxTableCell<WildlifeSpeciesBean, Object>(index -> {
                return wildlifeSpeciesSelection.get(lvWildlife.getItems().get(index));
            })
        );

        lvWildlifeName.setCellValueFactory(cdf -> cdf.getValue().nameProperty());
        lvWildlifeName.setCellFactory(TextFieldTableCell.forTableColumn());
        lvWildlifeDesc.setCellValueFactory(cdf -> cdf.getValue().descriptionProperty());
        lvWildlifeDesc.setCellFactory(TextFieldTableCell.forTableColumn());
    }

    /**
     * Sales has no rows, so its on/off state is simply the negation of the opposite toggle.
     */
    private void loadSalesPane() {
        areAllSalesOn = Bindings.not(tgbSalesClearAll.selectedProperty());
        areAllSalesOff = Bindings.not(tgbSalesSelectAll.selectedProperty());

        // These listeners make the two toggles exclude each other. Example: with select-all on,
        // pressing clear-all makes areAllSalesOn false, which deselects select-all. That makes
        // areAllSalesOff true, so clear-all stays selected.
        areAllSalesOn.addListener((event, oldVal, allOnNow) -> tgbSalesSelectAll.setSelected(allOnNow));
        areAllSalesOff.addListener((event, oldVal, allOffNow) -> tgbSalesClearAll.setSelected(allOffNow));
    }

    /**
     * Same toggle pairing as the sales pane, applied to the journal toggles.
     */
    private void loadJournalPane() {
        areAllJournalOn = Bindings.not(tgbJournalClearAll.selectedProperty());
        areAllJournalOff = Bindings.not(tgbJournalSelectAll.selectedProperty());

        areAllJournalOn.addListener((event, oldVal, allOnNow) -> tgbJournalSelectAll.setSelected(allOnNow));
        areAllJournalOff.addListener((event, oldVal, allOffNow) -> tgbJournalClearAll.setSelected(allOffNow));
    }

    private void loadPlantPane() {


        // All plants hang as children of this valueless root, so selecting or clearing the root
        // cascades to every plant through the standard CheckBoxTreeItem behaviour.
        CheckBoxTreeItem<PlantCatalogueBean> rootItem = new CheckBoxTreeItem<>();

        List<PlantCatalogueBean> plants = PlantCatalogueBean.getPlantCatalogue(true);

        for (PlantCatalogueBean pcb : plants)
            rootItem.getChildren().add(new PlantCatalogueBeanCheckBoxTreeItem(pcb));

        tvPlants.setRoot(rootItem);
        // Items that are CheckBoxTreeItems bind the check box to their own selected property. Any
        // other item gets a fresh property that nothing else reads.
        tvPlants.setCellFactory(ctf -> new CheckBoxTreeCell<PlantCatalogueBean>(currentItem -> {
                if (currentItem instanceof CheckBoxTreeItem<PlantCatalogueBean>) {
                    return ((CheckBoxTreeItem<PlantCatalogueBean>) currentItem).selectedProperty();
                }
            return new SimpleBooleanProperty(true); 
        }, new StringConverter<TreeItem<PlantCatalogueBean>>() {
            @Override
            public TreeItem<PlantCatalogueBean> fromString(String string) {
                return null;
            }
            @Override
            public String toString(TreeItem<PlantCatalogueBean> object) {
                return (object.getValue()).getCommonName();
            }
        }));
        // jump to the first top-level plant whose common name starts with the typed character
        tvPlants.setOnKeyTyped(kde -> {
            LOGGER.debug("onKeyTyped: char: {}", kde.getCharacter());
            // Only top-level items are searched, in list order, comparing lower-cased text. The
            // first match is scrolled to and selected; if nothing matches, nothing happens.
            String tyk = kde.getCharacter().toLowerCase();
            for (TreeItem<PlantCatalogueBean> nav : tvPlants.getRoot().getChildren()) {
                int navPos = tvPlants.getRow(nav);
                String cn = nav.getValue().getCommonName();
                if (! cn.toLowerCase().startsWith(tyk)) continue;

                tvPlants.scrollTo(navPos);
                tvPlants.getSelectionModel().select(navPos);

                break;
            }
        });

        CheckBoxTreeItem<PlantCatalogueBean> cbRoot = (CheckBoxTreeItem<PlantCatalogueBean>) tvPlants.getRoot();
        // Check-box change events from items in the tree reach this handler on the root. The
        // toggles are set from the event source's flags: select-all only for a selected,
        // determinate item, clear-all only for an unselected, determinate one.
        cbRoot.addEventHandler(CheckBoxTreeItem.<PlantCatalogueBean>checkBoxSelectionChangedEvent(), event -> {
            boolean isSelected = ((CheckBoxTreeItem<PlantCatalogueBean>) event.getSource()).selectedProperty().getValue();
            boolean isIndeterminate = ((CheckBoxTreeItem<PlantCatalogueBean>) event.getSource()).indeterminateProperty().getValue();
            tgbPlantsSelectAll.setSelected(isSelected & ! isIndeterminate);
            tgbPlantsClearAll.setSelected(!isSelected & ! isIndeterminate);
        });
        // If the toggle is already selected when the tree is built, selecting the root cascades to
        // every plant, so the tree matches the toggle.
        if (tgbPlantsSelectAll.isSelected()) {
            rootItem.setSelected(true);
        }

    }

    /**
     * Unlike the table panes, each location starts checked, its property is keyed by location key,
     * and a change cascades down the location hierarchy.
     */
    private void loadLocationPane() {

        LOGGER.traceEntry("loadLocationPane()");

        // Pre-initialised to an empty list, so if fetchAll throws and PanicHandler.panic returns,
        // the loop below runs zero times.
        List<LocationBean> locationList = new ArrayList<LocationBean>();
        try {
            locationList = LocationBean.fetchAll();
        }
        catch (GNDBException e) {
            PanicHandler.panic(e);
        }
        locationsSelection = new HashMap<Integer, SimpleBooleanProperty>(locationList.size());

        // The name column is sized to the widest of its header text and all location names, plus
        // 20 pixels. Example: a header 40 wide and a longest name 120 wide give a preferred width
        // of 140.
        double maxWidth = new Text(tvLocationsName.getText()).getLayoutBounds().getWidth();
        for (LocationBean lb : locationList) {
            double thisWidth = new Text(lb.getName()).getLayoutBounds().getWidth();
            if (thisWidth > maxWidth) {
                maxWidth = thisWidth;
            }

            // Each location starts checked. Its property stores the bean and a descriptive name,
            // which the listener below and the fetch handler read back.
            final SimpleBooleanProperty sbp = new SimpleBooleanProperty(lb, "Location: " + lb.getName(), true);
            // pass a location's new selection state on to its direct sub-locations
            sbp.addListener((bean, oldValue, newValue) -> {
                SimpleBooleanProperty siP = (SimpleBooleanProperty)bean;
                LOGGER.debug("location bool: loc: {}", siP.getBean());
                LocationBean loc = (LocationBean)((SimpleBooleanProperty)bean).getBean();

                try {
                    // Setting a sub-location's property fires that sub-location's own listener
                    // only if the value changes, so an update cascades through the whole subtree
                    // one level at a time. Each sub-location's key must already be in
                    // locationsSelection.
                    for (LocationBean twig : loc.getSubLocations()) {
                        locationsSelection.get(twig.getKey()).set(newValue);
                    }
                } catch (GNDBException e) {
                    PanicHandler.panic(e);
                }
            });
            locationsSelection.put(lb.getKey(), sbp);
            // Folded into the on/off bindings as in the table panes; the off-binding is negated
            // only after the tree is built.
            areAllLocationsOn = areAllLocationsOn.and(sbp);
            areAllLocationsOff = areAllLocationsOff.or(sbp);
        }

        tvLocationsName.setPrefWidth(maxWidth + 20.0d);
        tvLocations.setColumnResizePolicy(NotebookResizer.using(tvLocations));

        // Tree rows carry LocationBeans: the first getValue goes from the cell data to the
        // TreeItem, the second from the TreeItem to the bean.
        tvLocationsName.setCellValueFactory(treeFeatures -> treeFeatures.getValue().getValue().nameProperty());
        tvLocationsName.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());
        tvLocationsCheck.setCellValueFactory(treeFeatures -> {
            LOGGER.debug("tvLocationsCheck: value: loc: {}, sbp: {}", treeFeatures.getValue().getValue(), locationsSelection.get(treeFeatures.getValue().getValue().getKey()));
            return locationsSelection.get(treeFeatures.getValue().getValue().getKey());
        });
        // The value factory and the cell callback both resolve a row to the same property through
        // the location key. A click therefore sets that property and cascades to the
        // sub-locations.
        tvLocationsCheck.setCellFactory(ctf ->
            new CheckBoxTreeTableCell<LocationBean, Boolean>(index -> {
                return locationsSelection.get(tvLocations.getTreeItem(index).getValue().getKey());
            })
        );
        tvLocationsDesc.setCellValueFactory(treeFeatures -> treeFeatures.getValue().getValue().descriptionProperty());
        tvLocationsDesc.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());

        // The tree root has no value. Top-level locations become its children, and
        // addLocationBranch recurses below them.
        TreeItem<LocationBean> root = new TreeItem<LocationBean>();

        // Starts as an empty list, so if fetchTop fails and panic returns, the tree is left empty.
        ObservableList<LocationBean> locs = FXCollections.emptyObservableList();
        try {
            locs = LocationBean.fetchTop();
        }
        catch (GNDBException e) {
            PanicHandler.panic(e);
        }

        addLocationBranch(root, locs);

        // Negated here, after every property has been folded in, and before the listeners are
        // attached to the final bindings.
        areAllLocationsOff = areAllLocationsOff.not();
        areAllLocationsOn.addListener((event, oldVal, allOnNow) -> tgbLocationSelectAll.setSelected(allOnNow));
        areAllLocationsOff.addListener((event, oldVal, allOffNow) -> tgbLocationsClearAll.setSelected(allOffNow));

        tvLocations.setRoot(root);
        // Only the top-level locations are expanded here.
        for (TreeItem<LocationBean> ti : root.getChildren()) {
            ti.setExpanded(true);
        }

    }

    /**
     * Depth-first: adds one TreeItem per location under the given parent, then fetches and adds
     * that location's sub-locations beneath it, so the tree depth follows the stored hierarchy. A
     * location returned under two parents would get two tree items that share one check property
     * through its key.
     */
    private void addLocationBranch(TreeItem<LocationBean> root, ObservableList<LocationBean> locs) {

        LOGGER.traceEntry("addBranch(): locs: {}", locs);

        for (LocationBean loc : locs) {
            TreeItem<LocationBean> parent = new TreeItem<LocationBean>(loc);
            root.getChildren().add(parent);
            try {
                addLocationBranch(parent, loc.getSubLocations());
            }
            catch (GNDBException e) {
                PanicHandler.panic(e);
            }
        }

    }

    @FXML
    private void btnCopyDateOnAction(ActionEvent event) {

        // Copying the from-date into the to-date queries a single day; with no from-date set,
        // nothing happens.
        if (dtpFrom.getValue() == null) return;
        dtpTo.setValue(dtpFrom.getValue());

    }

    /**
     * Builds the query from the toggles and check states. For most table categories, select-all
     * asks for everything, a mixed state passes the checked items, and clear-all makes no call for
     * that category. The toggles are read rather than the bindings; the listeners in the load
     * methods keep them in step.
     */
    @FXML
    private void btnFetchOnAction(ActionEvent event) {

        LOGGER.traceEntry("btnFetchOnAction()");

        DiaryBeanLister diaryLister = new DiaryBeanLister();

        // Either date may be null, when its picker is empty or was blanked through the editor.
        LocalDate from = dtpFrom.getValue();
        LocalDate to = dtpTo.getValue();
        LOGGER.debug("btnFetchOnAction(): from: {}, to: {}", from, to);
        diaryLister.fromDate(from).toDate(to);

        // Example: three husbandry classes with two checked leave both toggles off, so a list of
        // those two, in fetch order, is passed.
        if (tgbHusbandrySelectAll.isSelected())
            diaryLister.allHusbandryClass();
        else if (! tgbHusbandryClearAll.isSelected())
            diaryLister.husbandryClass(husbandryClasses.stream().
                    filter(hc -> husbandryClassSelection.get(hc).get()).
                            collect(Collectors.toList()));

        if (tgbGWASelectAll.isSelected())
            diaryLister.allGroundworkActivity();
        else if (! tgbGWAClearAll.isSelected())
            diaryLister.groundworkActivity(groundworkActivities.stream().
                    filter(gwa -> groundworkActivitySelection.get(gwa).get()).
                            collect(Collectors.toList()));

        if (tgbAfflictionSelectAll.isSelected())
            diaryLister.allAffliction();
        else if (! tgbAfflictionClearAll.isSelected())
            diaryLister.affliction(afflictions.stream().
                    filter(a -> afflictionSelection.get(a).get()).
                            collect(Collectors.toList()));

        if (tgbWeatherSelectAll.isSelected())
            diaryLister.allWeatherCondition();
        else if (! tgbWeatherClearAll.isSelected())
            diaryLister.weatherCondition(weatherConditions.stream().
                    filter(wc -> weatherConditionSelection.get(wc).get()).
                            collect(Collectors.toList()));

        if (tgbWildlifeSelectAll.isSelected())
            diaryLister.allWildlife();
        else if (! tgbWildlifeClearAll.isSelected())
            diaryLister.wildlifeSpecies(wildlifeSpecies.stream().
                    filter(ws -> wildlifeSpeciesSelection.get(ws).get()).
                            collect(Collectors.toList()));

        if (tgbRetailersSelectAll.isSelected())
            diaryLister.allRetailers();
        else if (! tgbRetailersClearAll.isSelected())
            diaryLister.retailer(retailers.stream().
                    filter(r -> retailersSelection.get(r).get()).
                            collect(Collectors.toList()));

        if (tgbProdCatsSelectAll.isSelected())
            diaryLister.allProductCategories();
        else if (! tgbProdCatsClearAll.isSelected())
            diaryLister.productCategory(productCategories.stream().
                    filter(pc -> prodCatsSelection.get(pc).get()).
                            collect(Collectors.toList()));

        // Product brands are handled differently: an empty brand list counts as all brands, and
        // clear-all calls noProductBrands explicitly.
        if (tgbProdBrandsSelectAll.isSelected() || productBrands.isEmpty())
            diaryLister.allProductBrands();
        else if (tgbProdBrandsClearAll.isSelected())
            diaryLister.noProductBrands();
        else if (! tgbProdBrandsClearAll.isSelected())
            diaryLister.productBrand(productBrands.stream().
                    filter(b -> prodBrandsSelection.get(b).get()).
                            collect(Collectors.toList()));

        // Sales and journal are requested only when their select-all toggle is on; otherwise no
        // call is made for them.
        if (tgbSalesSelectAll.isSelected())
            diaryLister.allSales();

        if (tgbJournalSelectAll.isSelected())
            diaryLister.allJournal();

        // Plants use the tree's toggles, which the root's check-box event handler keeps in step.
        if (tgbPlantsSelectAll.isSelected()) {
            LOGGER.debug("tgbPlantsSelectAll.isSelected is true");
            diaryLister.allPlants();
        }
        else if (! tgbPlantsClearAll.isSelected()) {
            LOGGER.debug("tgbPlantsClearAll.isSelected is false");
            // walk the tree: take fully selected items, descend into partly selected ones
            PlantCatalogueBeanCheckBoxTreeItem navi = (PlantCatalogueBeanCheckBoxTreeItem) tvPlants.getRoot().getChildren().get(0);
            while(navi != null) {
                // navTmp keeps the item just handled, so the walk can climb back up when a sibling
                // chain runs out.
                PlantCatalogueBeanCheckBoxTreeItem navTmp = navi;
                if (navi.isSelected()) {
                    PlantCatalogueBean pcb = navi.getValue();
                    diaryLister.plantCatalogue(pcb);
                    navi = (PlantCatalogueBeanCheckBoxTreeItem) navi.nextSibling();
                }
                else if (navi.isIndeterminate()) {
                    navi = (PlantCatalogueBeanCheckBoxTreeItem) navi.getChildren().get(0);
                }
                else {
                    navi = (PlantCatalogueBeanCheckBoxTreeItem) navi.nextSibling();
                }
                // Once the last sibling below top level is passed, the walk resumes at its
                // parent's next sibling; at top level a null sibling ends the loop. Example:
                // top-level A is indeterminate with children A1 selected and A2 not. A1 is added,
                // A2 leads to null, and the walk continues at A's next sibling.
                if (navi == null) {
                    if (tvPlants.getTreeItemLevel(navTmp) > 1) {
                        navi = (PlantCatalogueBeanCheckBoxTreeItem) ((PlantCatalogueBeanCheckBoxTreeItem) navTmp.getParent()).nextSibling();
                    }
                }
            }
        }
        else if (tgbPlantsClearAll.isSelected()) {
            diaryLister.noPlants();
        }

        if (tgbLocationSelectAll.isSelected()) {
            diaryLister.allLocations();
        }
        else if (! tgbLocationsClearAll.isSelected()) {
            // Checked keys are mapped back to LocationBeans through each property's bean. The
            // order follows HashMap iteration, not the tree.
            diaryLister.locations(locationsSelection.keySet().stream().
                    filter(l -> locationsSelection.get(l).get()).
                    map(k -> locationsSelection.get(k).getBean()).
                    map(o -> (LocationBean)o).
                    toList());
        }
        else if (tgbLocationsClearAll.isSelected()) {
            diaryLister.noLocations();
        }

        // The tab is opened through loadTab before its diary is set, so setLoadTab must have been
        // called earlier.
        DiaryTab dTab = new DiaryTab();
        loadTab.accept(resources.getString("tab.diary"), dTab);
        dTab.setDiary(diaryLister.fetch());
    }

    @FXML
    private void btnThisYearOnAction(ActionEvent event) {
        // The range starts on the first day of the current year and has no upper bound.
        dtpFrom.setValue(LocalDate.now().withDayOfYear(1));
        dtpTo.setValue(null);
    }

    @FXML
    private void btnLastYearOnAction(ActionEvent event) {
        // Covers the whole previous calendar year, from its first day to day 31 of month 12.
        dtpFrom.setValue(LocalDate.now().minusYears(1).withDayOfYear(1));
        dtpTo.setValue(LocalDate.now().minusYears(1).withMonth(12).withDayOfMonth(31));
    }

    @FXML
    private void btn12MonthsOnAction(ActionEvent event) {
        // Goes back 12 months and then to day 1 of that month. From a mid-month day in month 5,
        // the range starts on day 1 of month 5 a year earlier and has no end.
        dtpFrom.setValue(LocalDate.now().minusMonths(12).withDayOfMonth(1));
        dtpTo.setValue(null);
    }

    @FXML
    private void btn6MonthsOnAction(ActionEvent event) {
        // Same as the 12-month button but six months back: from month 8 it starts on day 1 of
        // month 2.
        dtpFrom.setValue(LocalDate.now().minusMonths(6).withDayOfMonth(1));
        dtpTo.setValue(null);
    }

    @FXML
    private void btn3MonthsOnAction(ActionEvent event) {
        // From month 5 this starts on day 1 of month 2; the to-date is left open.
        dtpFrom.setValue(LocalDate.now().minusMonths(3).withDayOfMonth(1));
        dtpTo.setValue(null);
    }

    @FXML
    private void btn1WeekOnAction(ActionEvent event) {
        // Goes back exactly seven days, with no rounding to a month or week start.
        dtpFrom.setValue(LocalDate.now().minusWeeks(1));
        dtpTo.setValue(null);
    }


    /**
     * The host calls these setters after construction. The stored callbacks are used by the fetch
     * and add handlers and passed on by editorTabSetUp.
     */
    @Override
    public void setLoadSplit(Consumer<Node> loadSplit) {
        this.loadSplit = loadSplit;
    }

    @Override
    public void setClearSplit(Consumer<Node> clearSplit) {
        this.clearSplit =clearSplit;
    }

    @Override
    public void setLoadTab(BiConsumer<String, Node> loadTab) {
        this.loadTab = loadTab;
    }

    @Override
    public void setClearTab(Consumer<Node> clearTab) {
        this.clearTab = clearTab;
    }


    /**
     * Sets every property. The check boxes follow through their bindings, and the on/off bindings
     * then update both toggles.
     */
    @FXML
    private void tgbHusbandrySelectAllOnAction(ActionEvent event) {
        for (SimpleBooleanProperty sbp : husbandryClassSelection.values()) {
            sbp.set(true);
        }
    }

    @FXML
    private void tgbHusbandryClearAllOnAction(ActionEvent event) {
        for (SimpleBooleanProperty sbp : husbandryClassSelection.values()) {
            sbp.set(false);
        }
    }

    @FXML
    private void btnHusbandryAddOnAction(ActionEvent event) {
        // Opens a new editor tab titled from the bundle, then gives the editor the same callbacks
        // so it can open tabs of its own; the other add handlers follow the same pattern.
        HusbandryEditor editor = new HusbandryEditor();
        loadTab.accept(resources.getString("tab.husbandry"), editor);
        editorTabSetUp(editor);
    }

    @FXML
    private void tgbGWASelectAllOnAction(ActionEvent event) {
        for (SimpleBooleanProperty sbp : groundworkActivitySelection.values()) {
            sbp.set(true);
        }
    }

    @FXML
    private void tgbGWAClearAllOnAction(ActionEvent event) {
        for (SimpleBooleanProperty sbp : groundworkActivitySelection.values()) {
            sbp.set(false);
        }
    }

    @FXML
    private void btnGroundworkAddOnAction(ActionEvent event) {
        GroundworkEditor editor = new GroundworkEditor();
        loadTab.accept(resources.getString("tab.groundwork"), editor);
        editorTabSetUp(editor);
    }

    @FXML
    private void tgbAfflictionSelectAllOnAction(ActionEvent event) {
        for (SimpleBooleanProperty sbp : afflictionSelection.values()) {
            sbp.set(true);
        }
    }

    @FXML
    private void tgbAfflictionClearAllOnAction(ActionEvent event) {
        for (SimpleBooleanProperty sbp : afflictionSelection.values()) {
            sbp.set(false);
        }
    }

    @FXML
    private void btnAfflictionAddOnAction(ActionEvent event) {
        AfflictionEventEditor editor = new AfflictionEventEditor();
        loadTab.accept(resources.getString("tab.affliction"), editor);
        editorTabSetUp(editor);
    }

    @FXML
    private void tgbWeatherSelectAllOnAction(ActionEvent event) {
        for (SimpleBooleanProperty sbp : weatherConditionSelection.values()) {
            sbp.set(true);
        }
    }

    @FXML
    private void tgbWeatherClearAllOnAction(ActionEvent event) {
        for (SimpleBooleanProperty sbp : weatherConditionSelection.values()) {
            sbp.set(false);
        }
    }

    @FXML
    private void btnWeatherAddOnAction(ActionEvent event) {
        WeatherEditor editor = new WeatherEditor();
        loadTab.accept(resources.getString("tab.weather"), editor);
        editorTabSetUp(editor);
    }

    @FXML
    private void tgbPurchasesSelectAllOnAction(ActionEvent event) {
        // Delegates to the three sub-category handlers, so one click checks every retailer,
        // category and brand.
        tgbRetailersSelectAllOnAction(event);
        tgbProdCatsSelectAllOnAction(event);
        tgbProdBrandsSelectAllOnAction(event);
    }

    @FXML
    private void tgbPurchasesClearAllOnAction(ActionEvent event) {
        // Delegates to the three sub-category handlers, so one click unchecks every retailer,
        // category and brand.
        tgbRetailersClearAllOnAction(event);
        tgbProdCatsClearAllOnAction(event);
        tgbProdBrandsClearAllOnAction(event);
    }

    @FXML
    private void btnPurchaseAddOnAction(ActionEvent event) {
        PurchaseEditor editor = new PurchaseEditor();
        loadTab.accept(resources.getString("tab.purchase"), editor);
        editorTabSetUp(editor);
    }

    @FXML
    private void tgbRetailersSelectAllOnAction(ActionEvent event) {
        for (SimpleBooleanProperty sbp : retailersSelection.values()) {
            sbp.set(true);
        }
    }

    @FXML
    private void tgbRetailersClearAllOnAction(ActionEvent event) {
        for (SimpleBooleanProperty sbp : retailersSelection.values()) {
            sbp.set(false);
        }
    }

    @FXML
    private void tgbProdCatsSelectAllOnAction(ActionEvent event) {
        for (SimpleBooleanProperty sbp : prodCatsSelection.values()) {
            sbp.set(true);
        }
    }

    @FXML
    private void tgbProdCatsClearAllOnAction(ActionEvent event) {
        for (SimpleBooleanProperty sbp : prodCatsSelection.values()) {
            sbp.set(false);
        }
    }

    @FXML
    private void tgbProdCatsPlantLikeOnAction(ActionEvent event) {
        // Replaces the category selection with the plant-like flags, so plant-like categories
        // become checked and all others unchecked. Example: categories A (plant-like) and B (not)
        // end with A on and B off.
        for (Map.Entry<ProductCategoryBean, SimpleBooleanProperty> entry : prodCatsSelection.entrySet()) {
            ProductCategoryBean pcb = entry.getKey();
            prodCatsSelection.get(pcb).set(pcb.isPlantLike());
        }
    }

    @FXML
    private void tgbProdBrandsSelectAllOnAction(ActionEvent event) {
        for (SimpleBooleanProperty sbp : prodBrandsSelection.values()) {
            sbp.set(true);
        }
    }

    @FXML
    private void tgbProdBrandsClearAllOnAction(ActionEvent event) {
        for (SimpleBooleanProperty sbp : prodBrandsSelection.values()) {
            sbp.set(false);
        }
    }

    @FXML
    private void tgbWildlifeSelectAllOnAction(ActionEvent event) {
        for (SimpleBooleanProperty sbp : wildlifeSpeciesSelection.values()) {
            sbp.set(true);
        }
    }

    @FXML
    private void tgbWildlifeClearAllOnAction(ActionEvent event) {
        for (SimpleBooleanProperty sbp : wildlifeSpeciesSelection.values()) {
            sbp.set(false);
        }
    }

    @FXML
    private void btnWildlifeAddOnAction(ActionEvent event) {
        WildlifeEditor editor = new WildlifeEditor();
        loadTab.accept(resources.getString("tab.wildlife"), editor);
        editorTabSetUp(editor);
    }

    @FXML
    private void tgbSalesSelectAllOnAction(ActionEvent event) {

    }

    @FXML
    private void tgbSalesClearAllOnAction(ActionEvent event) {

    }

    @FXML
    private void btnSaleAddOnAction(ActionEvent event) {
        SaleEditor editor = new SaleEditor();
        loadTab.accept(resources.getString("tab.sales"), editor);
        editorTabSetUp(editor);
    }

    @FXML
    private void tgbJournalSelectAllOnAction(ActionEvent event) {

    }

    @FXML
    private void tgbJournalClearAllOnAction(ActionEvent event) {

    }

    @FXML
    private void btnJournalAddOnAction(ActionEvent event) {
        JournalEditor editor = new JournalEditor();
        loadTab.accept(resources.getString("tab.journal"), editor);
        editorTabSetUp(editor);
    }

    @FXML
    private void tgbPlantsSelectAllOnAction(ActionEvent event) {
        // Selecting the root cascades to every plant; the root's event handler then updates the
        // plant toggles.
        CheckBoxTreeItem<PlantCatalogueBean> cbRoot = (CheckBoxTreeItem<PlantCatalogueBean>) tvPlants.getRoot();
        cbRoot.setSelected(true);
    }

    @FXML
    private void tgbPlantsClearAllOnAction(ActionEvent event) {
        CheckBoxTreeItem<PlantCatalogueBean> cbRoot = (CheckBoxTreeItem<PlantCatalogueBean>) tvPlants.getRoot();
        // Setting true first forces a real change. If the root is indeterminate its selected value
        // is already false, so a lone setSelected(false) would fire nothing and leave checked
        // plants in place.
        cbRoot.setSelected(true);
        cbRoot.setSelected(false);
    }

    @FXML
    private void tgbLocationsSelectAllOnAction(ActionEvent event) {
        LOGGER.traceEntry("tgbLocationsSelectAllOnAction()");
        // Each set fires that location's cascade listener only if the value changes. A
        // sub-location may therefore be set twice, once directly and once through its parent, to
        // the same value.
        for (Integer locKey : locationsSelection.keySet()) {
            locationsSelection.get(locKey).set(true);
        }
    }

    @FXML
    private void tgbLocationsClearAllOnAction(ActionEvent event) {
        LOGGER.traceEntry("tgbLocationsClearAllOnAction()");
        for (Integer locKey : locationsSelection.keySet()) {
            locationsSelection.get(locKey).set(false);
        }
    }

    /**
     * Passes on the split and tab-loading callbacks; clearTab is not forwarded.
     */
    private void editorTabSetUp(INotebookLoadable loadable) {
        loadable.setLoadSplit(loadSplit);
        loadable.setClearSplit(clearSplit);
        loadable.setLoadTab(loadTab);
    }

}
