/*
 * Wraps either a plant species or a plant variety from the Trug data layer so that one tree can
 * hold both kinds, and picks which wrapped object to use from the nodeType code the constructor
 * sets. getPlantCatalogue builds the top level, with one item per fetched species. getChildren
 * then fetches a species' varieties on its first call and caches them; the tree item classes call
 * it from their own getChildren. The common name, Latin name and description properties keep no
 * values of their own: reads go to the wrapped object, and writes save through a builder and
 * replace that object.
 */
package uk.co.ixvotro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ixvotro.spi.GNDBException;
import uk.co.ixvotro.spi.IComment;
import uk.co.ixvotro.spi.IPlantSpecies;
import uk.co.ixvotro.spi.IPlantSpeciesLister;
import uk.co.ixvotro.spi.IPlantVariety;
import uk.co.ixvotro.spi.TrugServer;

/** One item of the plant catalogue.
 * This can represent a PlantSpecies or a PlantVariety
 */
final class PlantCatalogueItem
	{
	private final static Logger LOGGER = LogManager.getLogger();

	/**
	 * Only one of these two fields is set, depending on which constructor ran; nodeType records
	 * which one, and every switch below reads it to choose the field.
	 */
	private IPlantSpecies	plantSpecies = null;
	private IPlantVariety	plantVariety = null;
	/**
	 * "PS" marks a species and "PV" a variety; any other value falls to the default branches,
	 * which log and return placeholder text, null or an empty list.
	 */
	private String			nodeType = "";
	/**
	 * Filled by getChildren on its first call for a species and reused after that; while it is
	 * null, isLeaf reports that the item may have children.
	 */
	private List<PlantCatalogueItem>	speciesChildren = null;
	private List<PlantCatalogueItem>	varietyChildren = null;
	/**
	 * Each property is created on the first call to its property method, so an item builds at most
	 * one of each.
	 */
	private SimpleStringProperty		commonName = null;
	private SimpleStringProperty		latinName = null;
	private SimpleStringProperty		description = null;

	PlantCatalogueItem(final IPlantSpecies plantSpecies)
		{
		this.plantSpecies	= plantSpecies;
		nodeType			= "PS";
		}

	PlantCatalogueItem(final IPlantVariety plantVariety)
		{
		this.plantVariety	= plantVariety;
		nodeType			= "PV";
		}

	/**
	 * Returns a new mutable list with one item per species from the species lister, in the order
	 * fetch gives them.
	 */
	static List<PlantCatalogueItem> getPlantCatalogue()
		{
		final IPlantSpeciesLister	speciesLister = TrugServer.getTrugServer().getTrug().getPlantSpeciesLister();
		// Starts as an empty list so the method still has something to return if fetch throws and
		// the panic handler returns.
		List<PlantCatalogueItem> catalogue = Collections.emptyList();
		// This is the three-argument collect: ArrayList::new makes the list, the lambda wraps each
		// species in an item, and addAll merges partial lists if the stream runs in parallel.
		try {catalogue = speciesLister.fetch().stream()
							  .collect(ArrayList::new, (l, x) -> l.add(new PlantCatalogueItem(x)), ArrayList::addAll);}
		catch (final GNDBException e) {PanicHandler.panic(e);}

		return catalogue;
		}


	/** Get the plant item that this item represents.
	@return An object (Plant type), which may be one of PlantSpecies or PlantVariety
	 */
	Object getItem()
		{
		// Returns the raw species or variety object, so callers must check its type; an unknown
		// node type gives null.
		switch (nodeType)
			{
			case "PS":
				return plantSpecies;
			case "PV":
				return plantVariety;
			default:
				LOGGER.debug("PlantCatalogueItem: getItem(): unknown node type: {}", nodeType);
				return null;
			}
		}


	String getCommonName()
		{
		// Reads through the property so that plain getters and bindings share one code path.
		return commonNameProperty().getValue();
		}


	void setCommonName(final String commonName)
		{
		commonNameProperty().setValue(commonName);
		}


	StringProperty commonNameProperty()
		{
		// The anonymous property ignores its own stored value: getValue reads the wrapped object
		// on every call, so it shows whatever the field holds at that moment.
		if (commonName == null) commonName = new SimpleStringProperty()
			{
			@Override public String getValue()
				{
				switch (nodeType)
					{
					case "PS":
						return plantSpecies.getCommonName();
					case "PV":
						return plantVariety.getCommonName();
					default:
						LOGGER.debug("PlantCatalogueItem: getCommonName: Unknown node type: {}", nodeType);
						return "Unknown node type: " + nodeType;
					}
				}

			// get is overridden as well so that callers using either get or getValue receive the
			// wrapped value.
			@Override public String get()
				{
				return getValue();
				}

			@Override public void setValue(final String string)
				{
				// A builder saves a changed copy, and its return value replaces the field so later
				// reads see the saved object. An IllegalArgumentException goes back to the caller,
				// while a GNDBException goes to the panic handler.
				try
					{
					switch (nodeType)
						{
						case "PS":
							plantSpecies = TrugServer.getTrugServer().getTrug().getPlantSpeciesBuilder(plantSpecies).commonName(string).save();
							break;
						case "PV":
							plantVariety = TrugServer.getTrugServer().getTrug().getPlantVarietyBuilder(plantVariety).commonName(string).save();
							break;
						case "PY":
							break;
						default:
							LOGGER.debug("PlantCatalogueItem: getCommonName: Unknown node type: {}", nodeType);
						}
					}
				catch (final IllegalArgumentException e)
					{
					throw e;
					}
				catch (final GNDBException e)
					{
					PanicHandler.panic(e);
					}
				// The event fires after the switch so that listeners, such as a bound label, call
				// getValue again and pick up the new name.
				fireValueChangedEvent();
				}

			@Override public void set(final String string)
				{
				setValue(string);
				}
			};
		return commonName;
		}


	final String getLatinName()
		{
		return latinNameProperty().getValue();
		}


	final void setLatinName(final String latinName)
		{
		latinNameProperty().setValue(latinName);
		}


	StringProperty latinNameProperty()
		{
		if (latinName == null) latinName = new SimpleStringProperty()
			{
			@Override public String getValue()
				{
				switch (nodeType)
					{
					case "PS":
						// A missing Latin name reads as an empty string, not null.
						return plantSpecies.getLatinName()			// returns Optional<String>
											.orElse("");
					case "PV":
						return plantVariety.getLatinName()			// returns Optional<String>
											.orElse("");
					case "PY":
						return "";
					default:
						System.out.println("PlantCatalogueItem: getLatinName: Unknown node type: " + nodeType);
						return "Unknown node type: " + nodeType;
					}
				}


			@Override public String get()
				{
				return getValue();
				}


			// This setter has no IllegalArgumentException catch like the common name setter has;
			// such an exception simply propagates to the caller.
			@Override public void setValue(final String string)
				{
				try
					{
					switch (nodeType)
						{
						case "PS":
							plantSpecies = TrugServer.getTrugServer().getTrug().getPlantSpeciesBuilder(plantSpecies).latinName(string).save();
							break;
						case "PV":
							plantVariety = TrugServer.getTrugServer().getTrug().getPlantVarietyBuilder(plantVariety).latinName(string).save();
							break;
						case "PY":
							break;
						default:
							LOGGER.debug("PlantCatalogueItem: getLatinName: Unknown node type: {}", nodeType);
						}
					}
				catch (final GNDBException e)
					{
					PanicHandler.panic(e);
					}
				fireValueChangedEvent();
				}


			@Override public void set(final String string)
				{
				setValue(string);
				}
			};
		return latinName;
		}

	final String getDescription()
		{
		return descriptionProperty().getValue();
		}

	final void setDescription(final String description)
		{
		descriptionProperty().setValue(description);
		}

	StringProperty descriptionProperty()
		{
		if (description == null) description = new SimpleStringProperty()
			{
			@Override public String getValue()
				{
				switch (nodeType)
					{
					case "PS":
						// A missing description reads as an empty string.
						return plantSpecies.getDescription()		// returns Optional<String>
											.orElse("");
					case "PV":
						return plantVariety.getDescription()		// returns Optional<String>
											.orElse("");
					case "PY":
						return "";
					default:
						System.out.println("PlantCatalogueItem: getDescription: Unknown node type: " + nodeType);
						return "Unknown node type: " + nodeType;
					}
				}


			@Override public String get()
				{
				return getValue();
				}


			@Override public void setValue(final String string)
				{
				try
					{
					switch (nodeType)
						{
						case "PS":
							plantSpecies = TrugServer.getTrugServer().getTrug().getPlantSpeciesBuilder(plantSpecies).description(string).save();
							break;
						case "PV":
							plantVariety = TrugServer.getTrugServer().getTrug().getPlantVarietyBuilder(plantVariety).description(string).save();
							break;
						case "PY":
							break;
						default:
							LOGGER.debug("PlantCatalogueItem: getDescription: Unknown node type: {}", nodeType);
						}
					}
				catch (final GNDBException e)
					{
					PanicHandler.panic(e);
					}
				fireValueChangedEvent();
				}


			@Override public void set(final String string)
				{
				setValue(string);
				}
			};
		return description;
		}


	String getComments()
		{
		List<IComment> comments = null;
		switch (nodeType)
			{
			case "PS":
				comments = plantSpecies.getComments();
				break;
			case "PV":
				comments = plantVariety.getComments();
				break;
			default:
				LOGGER.debug("PlantCatalogueItem: getComments: Unknown node type: {}", nodeType);
				return "Unknown node type: " + nodeType;
			}
		// Each comment becomes its date, a space and its text, with one comment per line and no
		// trailing newline. For example, two comments give "date1 text1", a newline, then "date2
		// text2"; an empty list gives "".
		final StringBuilder sb = new StringBuilder();
		boolean firstOne = true;
		for (final IComment comment : comments)
			{
			if (!firstOne) sb.append("\n");
			sb	.append(comment.getDate())
				.append(" ")
				.append(comment.getComment());
			firstOne = false;
			}
		return sb.toString();
		}

	/**
	 * A species fetches its varieties only on the first call and returns the same cached list
	 * after that. A variety never has children, but it still gets its own empty list, which
	 * records that the question has been asked for isLeaf.
	 */
	List<PlantCatalogueItem> getChildren()
		{
		switch (nodeType)
			{
			case "PS":
				if (speciesChildren == null)
					{
					speciesChildren = new ArrayList<>();
					List<IPlantVariety> tempPlantVarieties = Collections.emptyList();
					// If the fetch fails and the panic handler returns, the cache stays an empty
					// list and is not fetched again.
					try {tempPlantVarieties = plantSpecies.getPlantVariety().fetch();}
					catch (final GNDBException e) {PanicHandler.panic(e);}
					for (final IPlantVariety variety : tempPlantVarieties)
						speciesChildren.add(new PlantCatalogueItem(variety));
					}
				return speciesChildren;
			case "PV":
				if (varietyChildren == null) varietyChildren = new ArrayList<>();
				return varietyChildren;
			case "PY":
				return Collections.emptyList();
			default:
				LOGGER.debug("PlantCatalogueItem: getChildren: Unknown node type: {}", nodeType);
				return Collections.emptyList();
			}
		}


	/**
	 * Until getChildren has run, both species and varieties report false, so the tree shows them
	 * as expandable. After the fetch, a species with no varieties reports true, and so does every
	 * variety.
	 */
	boolean isLeaf()
		{
		switch (nodeType)
			{
			case "PS":
				if (speciesChildren == null) return false;
				return speciesChildren.isEmpty();
			case "PV":
				if (varietyChildren == null) return false;
				return varietyChildren.isEmpty();
			case "PY":
				return true;
			default:
				System.out.println("PlantCatalogueItem: isLeaf: Unknown node type: " + nodeType);
				return true;
			}
		}


	/**
	 * This text appears wherever an item is turned into a string, such as the tree item trace
	 * output.
	 */
	@Override public String toString()
		{
		switch (nodeType)
			{
			case "PS":
				return "PlantCatalogueItem of: " + plantSpecies.toString();
			case "PV":
				return "PlantCatalogueItem of: " + plantVariety.toString();
			default:
				return "Unknown type: " + nodeType;
			}
		}

	}
