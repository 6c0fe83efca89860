/*
 * Shows a pane, loaded from its FXML layout with itself as root and controller, that offers one
 * button per catalogue. Each handler builds a new catalogue view and passes it to the loadTab
 * callback, with a title looked up in the notebook resource bundle, so setLoadTab must be called
 * before any button is pressed. A close request on the tab hands this pane to clearSplit, which
 * must likewise be set beforehand. The setters only store the callbacks supplied by the hosting
 * notebook.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class TopCatalogues extends AnchorPane implements INotebookLoadable {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Injected by the loader with the notebook bundle passed in the constructor; it supplies the
	 * tab titles.
	 */
	@FXML
	private ResourceBundle resources;
	/**
	 * Callbacks from the hosting notebook; each stays null until its setter is called.
	 */
	private Consumer<Node> loadSplit;
	private Consumer<Node> clearSplit;
	private BiConsumer<String, Node> loadTab;
	private Consumer<Node> clearTab;

	TopCatalogues() {

		// load runs synchronously and injects resources before the constructor returns.
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/TopCatalogues.fxml"),
				ResourceBundle.getBundle("notebook"));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);

		try {
			fxmlLoader.load();
		} catch (IOException exception) {
			// A broken layout stops construction with an unchecked exception.
			throw new RuntimeException(exception);
		}

	}

	@Override
	public void setLoadSplit(Consumer<Node> loadSplit) {
		this.loadSplit = loadSplit;
	}

	@Override
	public void setLoadTab(BiConsumer<String, Node> loadTab) {
		this.loadTab = loadTab;
	}

	/**
	 * Each press builds a fresh catalogue view rather than reusing one; the key selects the tab
	 * title.
	 */
	@FXML
	private void btnTopPlantCatalogueOnAction(ActionEvent event) {
		PlantCatalogueTab tab = new PlantCatalogueTab();
		// getString throws MissingResourceException if the key is absent from the bundle.
		loadTab.accept(resources.getString("tab.plantcatalogue"), tab);
	}

	@FXML
	private void btnTopAfflictionsOnAction(ActionEvent event) {
		AfflictionCat cat = new AfflictionCat();
		loadTab.accept(resources.getString("tab.afflictioncatalogue"), cat);
	}

	@FXML
	private void btnTopAfflictionClassesOnAction(ActionEvent event) {
		AfflictionClassCat cat = new AfflictionClassCat();
		loadTab.accept(resources.getString("tab.afflictionclasscatalogue"), cat);
	}

	@FXML
	private void btnTopLocationsOnAction(ActionEvent event) {
		LocationCat cat = new LocationCat();
		loadTab.accept(resources.getString("tab.locationcatalogue"), cat);
	}

	@FXML
	private void btnTopRetailersOnAction(ActionEvent event) {
		RetailerCat cat = new RetailerCat();
		loadTab.accept(resources.getString("tab.retailercatalogue"), cat);
	}

	@FXML
	private void btnTopBrandsOnAction(ActionEvent event) {
		ProductBrandCat cat = new ProductBrandCat();
		loadTab.accept(resources.getString("tab.productbrandcatalogue"), cat);
	}

	@FXML
	private void btnTopProductsOnAction(ActionEvent event) {
		ProductCat cat = new ProductCat();
		loadTab.accept(resources.getString("tab.productcatalogue"), cat);
	}

	@FXML
	private void btnTopProductCategoriesOnAction(ActionEvent event) {
		ProductCategoryCat cat = new ProductCategoryCat();
		loadTab.accept(resources.getString("tab.productcategorycatalogue"), cat);
	}

	@FXML
	private void btnTopHusbandryClassesOnAction(ActionEvent event) {
		HusbandryClassCat cat = new HusbandryClassCat();
		loadTab.accept(resources.getString("tab.husbandryclasscatalogue"), cat);
	}

	@FXML
	private void btnTopGroundworkActivitiesOnAction(ActionEvent event) {
		GroundworkActivityCat cat = new GroundworkActivityCat();
		loadTab.accept(resources.getString("tab.groundworkactivitycatalogue"), cat);
	}

	@FXML
	private void btnTopWeatherConditionsOnAction(ActionEvent event) {
		WeatherConditionCat cat = new WeatherConditionCat();
		loadTab.accept(resources.getString("tab.weatherconditioncatalogue"), cat);
	}

	@FXML
	private void btnTopWildlifeSpeciesOnAction(ActionEvent event) {
		WildlifeSpeciesCat cat = new WildlifeSpeciesCat();
		loadTab.accept(resources.getString("tab.wildlifespeciescatalogue"), cat);
	}

	/**
	 * Removes this pane from the split area; a NullPointerException follows if setClearSplit was
	 * never called.
	 */
	@FXML
	private void tabOnCloseRequest(Event event) {
		clearSplit.accept(this);
	}

	@Override
	public void setClearSplit(Consumer<Node> clearSplit) {
		this.clearSplit = clearSplit;
	}

	@Override
	public void setClearTab(Consumer<Node> clearTab) {
		this.clearTab = clearTab;
	}

}
