/*
 * Lays out the planning catalogue menu pane from /fxml/PlanningCatalogues.fxml with the "notebook"
 * bundle, acting as both the FXML root and its controller. The host passes in callbacks through
 * the INotebookLoadable setters. Each button handler creates a catalogue pane and gives it to
 * loadTab under a localized tab title, and a tab close request hands this pane to clearSplit. The
 * setters have to be called before any handler fires, because the handlers call the stored
 * callbacks without null checks.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.net.URL;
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

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.ICroppingActualLister;
import uk.co.ixvotro.spi.TrugServer;

final class PlanningCatalogues
extends AnchorPane
implements INotebookLoadable {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Injected by FXMLLoader from the bundle passed to it in the constructor; it supplies the tab
     * titles.
     */
    @FXML
    private ResourceBundle resources;

    private Consumer<Node> loadSplit;
    private Consumer<Node> clearSplit;
    private BiConsumer<String, Node> loadTab;
    private Consumer<Node> clearTab;

    PlanningCatalogues() {
        final URL inputURL = this.getClass().getResource("/fxml/PlanningCatalogues.fxml");
        final FXMLLoader loader = new FXMLLoader(
                inputURL, ResourceBundle.getBundle("notebook"));
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (final IOException e) {
            // The IOException is wrapped unchecked, so the constructor declares no checked
            // exception and a missing or broken layout fails at construction.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setLoadSplit(final Consumer<Node> loadSplit) {
        this.loadSplit = loadSplit;
    }

    @Override
    public void setClearSplit(final Consumer<Node> clearSplit) {
        this.clearSplit = clearSplit;
    }

    @Override
    public void setLoadTab(final BiConsumer<String, Node> loadTab) {
        this.loadTab = loadTab;
    }

    @Override
    public void setClearTab(final Consumer<Node> clearTab) {
        this.clearTab = clearTab;
    }

    @FXML
    private void btnCropRotationGroupCatOnAction(final ActionEvent event) {
        LOGGER.traceEntry("btnTopPlanningOnAction()");
        final CropRotationGroupCat cropRotGrp = new CropRotationGroupCat();
        loadTab.accept(resources.getString("tab.croprotationgroup"), cropRotGrp);
    }

    @FXML
    private void btnPlanningCatOnAction(final ActionEvent event) {
        final CroppingPlanCat catalog = new CroppingPlanCat();
        loadTab.accept(resources.getString("tab.croppingplan"), catalog);
        // fetch the actual croppings ahead of use
        final ICroppingActualLister clister = TrugServer.getTrugServer().getTrug().getCroppingActualLister();
        try {
            clister.fetch();
        } catch (final GNDBException ex) {
            ex.printStackTrace();
        }
    }

    @FXML
    private void btnLocationsCatOnAction(final ActionEvent event) {
        final LocationCat catalog = new LocationCat();
        loadTab.accept(resources.getString("tab.locationcatalogue"), catalog);
    }

    @FXML
    private void tabOnCloseRequest(final Event event) {
        // Passes this pane, not the tab, to the split-clearing callback.
        clearSplit.accept(this);
    }

}
