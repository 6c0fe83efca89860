/*
 * Provides a combo box of plant varieties that belong to one plant species, held in the
 * plantSpecies property. Setting a different species loads that species' varieties through
 * PlantVarietyBean.fetchAll and clears the selection, while setting it to null empties the list.
 * Choosing a variety while no species is set adopts that variety's species. Typed text that
 * matches no entry becomes a new variety under the current species and is saved at once.
 */
package uk.co.ixvotro;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;
import uk.co.ixvotro.spi.GNDBException;

public final class PlantVarietyCombo
extends DiaryEntryCombo<PlantVarietyBean> {
    private static final Logger LOGGER = LogManager.getLogger();

    /* --- State ----------------------------------------------------------- */
    private final SimpleObjectProperty<PlantSpeciesBean> plantSpecies
            = new SimpleObjectProperty<>(this, "ParentPlantSpecies", null);

    /* --- Constructor ----------------------------------------------------- */
    public PlantVarietyCombo() {
        super();
        // The parent's currentValue starts as null; only the two-argument constructor sets it.
        super.currentValue = null;

        this.valueProperty().addListener((
                final ObservableValue<? extends PlantVarietyBean> observable,
                final PlantVarietyBean oldValue,
                final PlantVarietyBean newValue
        ) -> {
            // Applies only while no species is set; once a species is known, value changes leave
            // it alone.
            if ((plantSpeciesProperty().getValue() == null)
                   && (newValue != null)) {
                plantSpeciesProperty().set(newValue.getPlantSpecies());
                // Setting the species fires the listener below, which reloads the items and clears
                // the value, so the chosen variety is set again afterwards.
                setValue(newValue);
            }
        });
        this.plantSpecies.addListener((
                final ObservableValue<? extends PlantSpeciesBean> property,
                final PlantSpeciesBean oldValue,
                final PlantSpeciesBean newValue
        ) -> {
            // A null species empties the list and clears the selection.
            if (newValue == null) {
                // Bean has been set to null. Clear items and value
                getItems().clear();
                this.setValue(null);
            } else {
                // Items are reloaded only when the species key actually changes; setting a species
                // with the same key keeps both the list and the current selection.
                if ((oldValue == null)
                        || !oldValue.getKey().equals(plantSpeciesProperty().getValue().getKey())) {
                    try {
                        this.getItems().setAll(PlantVarietyBean.fetchAll(newValue));
                    } catch (final GNDBException exception) {
                        PanicHandler.panic(exception);
                    }
                    // A new item list makes the old selection meaningless, so it is cleared.
                    this.setValue(null);
                }
            }
        });
    }

    public PlantVarietyCombo(
            final PlantSpeciesBean species) {
        this();
        plantSpeciesProperty().set(species);
    }

    public PlantVarietyCombo(
            final PlantSpeciesBean species,
            final PlantVarietyBean value) {
        this(species);
        // The value is set after the species, because setting the species clears the value;
        // currentValue is then set to the same variety.
        this.setValue(value);
        super.currentValue = value;
    }

    /* --- Getters --------------------------------------------------------- */
    SimpleObjectProperty<PlantSpeciesBean> plantSpeciesProperty() {
        return plantSpecies;
    }

    @Override
    String getName(final PlantVarietyBean value) {
        LOGGER.traceEntry("getName({})", value);
        String str = "";
        // A null value gives an empty string, so an empty selection shows blank text.
        if (value != null) {
            if (value instanceof PlantVarietyBean) {
                str = value.getCommonName();
            } else {
                throw new UnsupportedOperationException(
                        "PlantVarietyCombo: getName: unknown object in converter: " + value);
            }
        }
        return str;
    }

    @Override
    PlantVarietyBean newItem(final String input) {
        final EntryMessage message = LOGGER.traceEntry("newItem({})", input);
        PlantVarietyBean value = null;
        // Null or empty input creates nothing and returns null.
        if ((input != null) && !input.isEmpty()) {
            value = new PlantVarietyBean();
            // The new variety belongs to the combo's current species and is saved right away,
            // before it is returned.
            value.setPlantSpecies(plantSpeciesProperty().getValue());
            value.setCommonName(input);
            try {
                value.save();
            } catch (final GNDBException exception) {
                PanicHandler.panic(exception);
            }
            return LOGGER.traceExit(message, value);
        }
        return null;
    }
}
