package uk.co.ixvotro;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.spi.GNDBException;

/** A ComboBox for PlantSpecies.
 * <p>This in fact controls a PlantSpeciesBean class.</p>
 * <p>The values for the ComboBox are loaded from the database in the constructor.<br>
 * A new species entered is saved to the database.</p>
 *
 */
public final class PlantSpeciesCombo extends DiaryEntryCombo<PlantSpeciesBean>
	{
	private final static Logger LOGGER = LogManager.getLogger();

	public PlantSpeciesCombo()
		{
		// Items come from the database once, at construction. If the fetch fails, the error goes
		// to PanicHandler.
		try {getItems().setAll(PlantSpeciesBean.fetchAll());}
		catch (final GNDBException e) {PanicHandler.panic(e);}
		this.currentValue = null;
		}


	public PlantSpeciesCombo(final PlantSpeciesBean plantSpecies)
		{
		this();
		// The value is selected before currentValue is recorded.
		this.setValue(plantSpecies);
		this.currentValue = plantSpecies;
		}


	@Override
	PlantSpeciesBean newItem(final String plantSpeciesName)
		{
		final EntryMessage em = LOGGER.traceEntry("newItem({})", plantSpeciesName);
		// A null or empty name creates nothing and gives null.
		if ((plantSpeciesName == null) || (plantSpeciesName.isEmpty())) return null;
		final PlantSpeciesBean	plantSpecies = new PlantSpeciesBean();
		plantSpecies.setCommonName(plantSpeciesName);
		// A new species is saved at once, so every new name entered becomes a stored species.
		try {plantSpecies.save();}
		catch (final GNDBException e) {PanicHandler.panic(e);}
		return LOGGER.traceExit(em, plantSpecies);
		}


	@Override
	String getName(final PlantSpeciesBean plantSpecies)
		{
		LOGGER.traceEntry("getName({})", plantSpecies);
		// Null shows as an empty string.
		if (plantSpecies == null) return "";
		if (plantSpecies instanceof PlantSpeciesBean) return plantSpecies.getCommonName();
		throw new UnsupportedOperationException("PlantSpeciesCombo: getName: unknown object in converter: " + plantSpecies);
		}


	}
