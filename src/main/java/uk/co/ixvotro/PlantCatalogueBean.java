/*
 * Wraps either a plant species bean or a plant variety bean as a single node type for a catalogue
 * tree. nodeType is fixed by the constructor and selects which wrapped bean every switch reads.
 * The seven string properties are taken from the wrapped bean, so the getters and setters here act
 * on that bean's properties. getPlantCatalogue fetches species through TrugServer, optionally
 * narrowed to one crop rotation group and with varieties preloaded, and wraps each one.
 * getChildren builds variety nodes for a species on first use and keeps them in step with the
 * species' variety list through a listener, while isLeaf reports false until that has happened.
 */
package uk.co.ixvotro;

import java.util.Collections;
import java.util.List;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.fxbean.CommentBean;
import uk.co.ixvotro.fxbean.CropRotationGroupBean;
import uk.co.ixvotro.fxbean.INotebookBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;
import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.INotebookEntry;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantSpeciesLister;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.ITrug;
import uk.co.ixvotro.spi.NotebookEntryType;
import uk.co.ixvotro.spi.TrugServer;

final class PlantCatalogueBean {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Exactly one of these two is non-null, and it matches nodeType.
     */
    private PlantSpeciesBean plantSpecies = null;
    private PlantVarietyBean plantVariety = null;

    private final NotebookEntryType nodeType;

    /**
     * Null until getChildren is first called on a species node; isLeaf reads null as not yet
     * loaded.
     */
    private ObservableList<PlantCatalogueBean> speciesChildren = null;

    private StringProperty commonName = null;
    private StringProperty latinName = null;
    private StringProperty description = null;
    private StringProperty utility = null;
    private StringProperty hardiness = null;
    private StringProperty lifeType = null;
    private StringProperty plantType = null;

    private ReadOnlyBooleanWrapper canDeleteProperty = null;

    PlantCatalogueBean(final IPlantSpecies spcs) {
        this(new PlantSpeciesBean(spcs));
    }

    PlantCatalogueBean(final PlantSpeciesBean species) {
        plantSpecies = species;
        nodeType = NotebookEntryType.PLANTSPECIES;
        // These fields hold the property objects the species bean returns, so setCommonName and
        // the other setters change them directly.
        commonName = plantSpecies.commonNameProperty();
        latinName = plantSpecies.latinNameProperty();
        description = plantSpecies.descriptionProperty();
        utility = plantSpecies.utilityProperty();
        hardiness = plantSpecies.hardinessProperty();
        lifeType = plantSpecies.lifeTypeProperty();
        plantType = plantSpecies.plantTypeProperty();
    }

    PlantCatalogueBean(final IPlantVariety var) {
        this(new PlantVarietyBean(var));
    }

    PlantCatalogueBean(final PlantVarietyBean variety) {
        plantVariety = variety;
        nodeType = NotebookEntryType.PLANTVARIETY;
        commonName = plantVariety.commonNameProperty();
        latinName = plantVariety.latinNameProperty();
        description = plantVariety.descriptionProperty();
        utility = plantVariety.utilityProperty();
        hardiness = plantVariety.hardinessProperty();
        lifeType = plantVariety.lifeTypeProperty();
        plantType = plantVariety.plantTypeProperty();
    }

    static ObservableList<PlantCatalogueBean> getPlantCatalogue() {
        return getPlantCatalogue(null, false);
    }

    static ObservableList<PlantCatalogueBean> getPlantCatalogue(final boolean preLoadVars) {
        return getPlantCatalogue(null, preLoadVars);
    }

    /**
     * With a null crg every species is listed; with a crop rotation group the lister is narrowed
     * through cropRotationGroup before fetching.
     */
    static ObservableList<PlantCatalogueBean> getPlantCatalogue(
            final CropRotationGroupBean crg,
            final boolean preLoadVars) {
        LOGGER.debug("getPlantCatalogue(): crg: {}, preLoadVars: {}", crg, preLoadVars);
        final ITrug trug = TrugServer.getTrugServer().getTrug();
        // Preloading the varieties happens before the species fetch; a failure there shows the
        // panic dialog.
        if (preLoadVars) {
            try {
                // preload varieties:
                trug.getPlantVarietyLister().fetch();
            } catch (final GNDBException ex) {
                PanicHandler.panic(ex);
            }
        }
        IPlantSpeciesLister listerSpecies = trug.getPlantSpeciesLister();
        if (crg != null) {
            listerSpecies = listerSpecies.cropRotationGroup(crg.get().get());
        }
        final ObservableList<PlantCatalogueBean> catalogueList = FXCollections.observableArrayList();
        // Starts empty, so if the fetch fails and the panic dialog returns, an empty observable
        // list is still returned.
        List<PlantCatalogueBean> betterSpeciesList = Collections.emptyList();
        try {
            final List<IPlantSpecies> plantSpeciesList = listerSpecies.fetch();
            // Each species is wrapped through the IPlantSpecies constructor; the resulting
            // unmodifiable list is copied into the observable list below.
            betterSpeciesList
                    = plantSpeciesList.stream()
                    .map(PlantCatalogueBean::new)
                    .toList();
        } catch (final GNDBException ex) {
            PanicHandler.panic(ex);
        }
        catalogueList.addAll(betterSpeciesList);
        return catalogueList;
    }

    /**
     * Returns the wrapped FX bean for the node type, or null for any other type.
     */
    INotebookBean getItem() {
        INotebookBean item;
        switch (nodeType) {
            case PLANTSPECIES ->
                item = plantSpecies;
            case PLANTVARIETY ->
                 item = plantVariety;
            default -> {
                        LOGGER.debug("getItem(): Unknown node type: {}", nodeType);
                item = null;
            }
        }
        return item;
    }

    /**
     * Unwraps the entry held by the wrapped bean, giving null when it holds none.
     */
    INotebookEntry getBaseItem() {
        final INotebookEntry entry;
        switch (nodeType) {
            case PLANTSPECIES ->
                entry = plantSpecies.get().orElse(null);
            case PLANTVARIETY ->
                entry = plantVariety.get().orElse(null);
            default -> {
                        LOGGER.debug("getBaseItem(): Unknown node type: {}", nodeType);
                entry = null;
            }
        }
        return entry;
    }

    NotebookEntryType getItemType() {
        return nodeType;
    }

    /**
     * Hands back the wrapped bean's own canDeleteProperty. Its lookup may throw GNDBException,
     * which is reported through PanicHandler.
     */
    public final ReadOnlyBooleanProperty canDeleteProperty() {
        if (canDeleteProperty == null) {
            try {
                ReadOnlyBooleanProperty item;
                switch (nodeType) {
                    case PLANTSPECIES ->
                        item = plantSpecies.canDeleteProperty();
                    case PLANTVARIETY ->
                        item = plantVariety.canDeleteProperty();
                    default -> {
                                LOGGER.debug("getItemType(): Unknown node type: {}", nodeType);
                        item = null;
                    }
                }
                return item;
            } catch (GNDBException ex) {
                PanicHandler.panic(ex);
            }
        }
        return canDeleteProperty.getReadOnlyProperty();
    }

    String getCommonName() {
        return commonNameProperty().getValue();
    }

    void setCommonName(final String commName) {
        commonNameProperty().setValue(commName);
    }

    StringProperty commonNameProperty() {
        return commonName;
    }

    final String getLatinName() {
        return latinNameProperty().getValue();
    }

    final void setLatinName(final String latName) {
        latinNameProperty().setValue(latName);
    }

    StringProperty latinNameProperty() {
        return latinName;
    }

    final String getDescription() {
        return descriptionProperty().getValue();
    }

    final void setDescription(final String latName) {
        descriptionProperty().setValue(latName);
    }

    StringProperty descriptionProperty() {
        return description;
    }

    String getUtility() {
        return utilityProperty().getValue();
    }

    void setUtility(final String arg) {
        utilityProperty().setValue(arg);
    }

    StringProperty utilityProperty() {
        return utility;
    }

    String getHardiness() {
        return hardinessProperty().getValue();
    }

    void setHardiness(final String arg) {
        hardinessProperty().setValue(arg);
    }

    StringProperty hardinessProperty() {
        return hardiness;
    }

    String getLifeType() {
        return lifeTypeProperty().getValue();
    }

    void setLifeType(final String arg) {
        lifeTypeProperty().setValue(arg);
    }

    StringProperty lifeTypeProperty() {
        return lifeType;
    }

    String getPlantType() {
        return plantTypeProperty().getValue();
    }

    void setPlantType(final String arg) {
        plantTypeProperty().setValue(arg);
    }

    StringProperty plantTypeProperty() {
        return plantType;
    }

    /**
     * Comes from the wrapped bean; an unknown node type gets an empty, unmodifiable list.
     */
    final ObservableList<CommentBean> getComments() {
        ObservableList<CommentBean> comments;
        switch (nodeType) {
            case PLANTSPECIES ->
                comments = plantSpecies.getComments();
            case PLANTVARIETY ->
                comments = plantVariety.getComments();
            default -> {
                        LOGGER.debug("getCommentList(): Unknown node type: {}", nodeType);
                comments = FXCollections.emptyObservableList();
            }
        }
        return comments;
    }

    ObservableList<PlantCatalogueBean> getChildren() {
        ObservableList<PlantCatalogueBean> children;
        switch (nodeType) {
            case PLANTSPECIES -> {
                // Built only once per species; later calls return the same list, which the
                // listener keeps up to date.
                if (speciesChildren == null) {
                    LOGGER.debug("getChildren(): fetching children of species: speciesChildren is null");
                    speciesChildren = FXCollections.observableArrayList();
                    // Stays empty if the variety lookup throws, so the species then shows no
                    // children.
                    ObservableList<PlantVarietyBean> varieties = FXCollections.emptyObservableList();
                    try {
                        varieties = plantSpecies.getPlantVariety();
                    } catch (final GNDBException ex) {
                        PanicHandler.panic(ex);
                    }
                    // The listener assumes speciesChildren mirrors varieties index for index,
                    // which holds because the loop below copies the varieties in order. Example:
                    // with varieties A, B, C, replacing B with D reports from 1 with one removed,
                    // so index 1 is removed and a node for D is inserted at 1, giving nodes for A,
                    // D, C.
                    varieties.addListener(new ListChangeListener<PlantVarietyBean>() {
                        @Override
                        public void onChanged(final ListChangeListener.Change<? extends PlantVarietyBean> change) {
                            LOGGER.debug("getChildren(): ListChangeListener: onChanged()");
                            // Every sub-change in the same event is applied in turn; permutations
                            // are ignored.
                            while (change.next()) {
                                LOGGER.debug("getChildren(): ListChangeListener: onChanged(): top of loop");
                                if (change.wasPermutated()) {
                                    LOGGER.debug("getChildren(): ListChangeListener: onChanged(): wasPermutated()");
                                    continue;
                                }
                                if (change.wasRemoved()) {
                                    LOGGER.debug("getChildren(): ListChangeListener: onChanged(): wasRemoved()");
                                    LOGGER.debug("getChildren(): ListChangeListener: onChanged(): from: {}, to:{}", change.getFrom(), change.getTo());
                                    // Removal is applied before addition, so a replacement keeps
                                    // the same start index for both steps.
                                    speciesChildren.remove(change.getFrom(), change.getFrom() + change.getRemovedSize());
                                }
                                if (change.wasAdded()) {
                                    LOGGER.debug("PlantCatalogueBean: getChildren(): ListChangeListener: onChanged(): wasAdded()");
                                    // ix is advanced after each insert so that several added
                                    // varieties keep their order.
                                    int ix = change.getFrom();
                                    for (final PlantVarietyBean pv : change.getAddedSubList()) {
                                        LOGGER.debug("getChildren(): ListChangeListener: onChanged(): wasAdded(): PV: {}", pv);
                                        speciesChildren.add(ix++, new PlantCatalogueBean(pv));
                                    }
                                }
                            }
                        }
                    }
                    );
                    // Initial copy of the varieties already present; later changes arrive through
                    // the listener.
                    for (final PlantVarietyBean kid : varieties) {
                        LOGGER.debug("have child (variety): {}", kid);
                        speciesChildren.add(
                                new PlantCatalogueBean(kid));
                    }
                    LOGGER.debug("speciesChildren: " + speciesChildren);
                }
                children = speciesChildren;
            }
            // A variety node never has children.
            case PLANTVARIETY ->
                children = FXCollections.emptyObservableList();
            default -> {
                        LOGGER.debug("getChildren(): Unknown node type: {}", nodeType);
                children = FXCollections.emptyObservableList();
            }
        }
        return children;
    }

    /**
     * A species whose children have not been fetched reports false, so it is treated as
     * expandable; once they are loaded, it is a leaf only when it has no varieties.
     */
    boolean isLeaf() {
        boolean bool;
        switch (nodeType) {
            case PLANTSPECIES -> {
                if (speciesChildren == null) {
                    return false;
                }
                bool = speciesChildren.isEmpty();
            }
            case PLANTVARIETY ->
                bool = true;
            default -> {
                        LOGGER.debug("isLeaf(): Unknown node type: {}", nodeType);
                bool = true;
            }
        }
        return bool;
    }

    /**
     * Labels the node with the wrapped bean's own text, or with the unknown node type.
     */
    @Override
    public String toString() {
        String string;
        switch (nodeType) {
            case PLANTSPECIES ->
                string = "PlantCatalogueBean of: " + plantSpecies.toString();
            case PLANTVARIETY ->
                string = "PlantCatalogueBean of: " + plantVariety.toString();
            default ->
                string = "Unknown type: " + nodeType;
        }
        return string;
    }

}
