/*
 * A form for the title and text of one plant note, built from an FXML file with this pane as root
 * and controller. Every constructor passes through the two-argument one, which chooses the bean to
 * edit and then loads the FXML. Loading calls initialize, which binds both fields both ways to the
 * bean. The species and variety constructors start a new empty note and attach the plant to it
 * only after loading.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import uk.co.ixvotro.fxbean.PlantNoteBean;
import uk.co.ixvotro.fxbean.PlantSpeciesBean;
import uk.co.ixvotro.fxbean.PlantVarietyBean;

/** A tab displaying a note about a plant species or variety.
 *
 */
final class PlantNoteTab extends GridPane 
	{
	private final PlantNoteBean				thisValueBean;
	/**
	 * initialize reads this field, so it must be assigned before the FXML loads; false disables
	 * both fields.
	 */
	private boolean	editable = true;

	/**
	 * True when no note was passed in and a fresh bean was created, meaning this tab is creating a
	 * note rather than showing an existing one.
	 */
	private          boolean                      addingItem;
	/**
	 * Follows the title field's text once initialize has run; outside code receives only the
	 * read-only view from titleProperty.
	 */
	private final ReadOnlyStringWrapper           titleProperty  = new ReadOnlyStringWrapper(this, "noteTitle", null);

	@FXML private ResourceBundle                 resources;
	@FXML private TextField                      fldTitle;
	@FXML private TextArea						 fldNote;


	/** An empty PlantNoteTab.
	 * It is used to create new ones.
	 */
	private PlantNoteTab()
		{
		this((PlantNoteBean)null);
		}

	/** A PlantNoteTab showing the contents of a PlantNote.
	 * @param plantNote The plantnote to be shown
	 */
	PlantNoteTab(final PlantNoteBean plantNote)
		{
		this(plantNote, true);
		}

	PlantNoteTab(final PlantNoteBean plantNote, final boolean editable)
		{
		// A null note is replaced by a new empty bean, so initialize always has a bean to bind to.
		thisValueBean = (plantNote != null ? plantNote : new PlantNoteBean());
		addingItem = (plantNote == null);
		this.editable = editable;

		final URL                          location     = this.getClass().getResource("/fxml/PlantNoteTab.fxml");
		final ResourceBundle               resources    = ResourceBundle.getBundle("notebook");
		final FXMLLoader                   fxmlLoader   = new FXMLLoader(location, resources);
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		try
			{
			fxmlLoader.load();
			}
		catch (final IOException exception)
			{
			throw new RuntimeException(exception);
			}
		}

	PlantNoteTab(final PlantSpeciesBean plantSpecies)
		{
		this();
		// A species for which isNew is true is not attached, so the note starts with no species.
		if (!plantSpecies.isNew()) thisValueBean.setPlantSpecies(plantSpecies);
		}


	PlantNoteTab(final PlantVarietyBean plantVariety)
		{
		this();
		if (!plantVariety.isNew())
			{
			// The note takes both the variety and that variety's own species.
			thisValueBean.setPlantSpecies(plantVariety.getPlantSpecies());
			thisValueBean.setPlantVariety(plantVariety);
			}
		}


	@FXML public void initialize()
		{
		fldTitle.textProperty().bindBidirectional(thisValueBean.titleProperty());
		fldTitle.setDisable(!editable);

		fldNote.textProperty().bindBidirectional(thisValueBean.noteProperty());
		fldNote.setDisable(!editable);

		// Bound to the field rather than the bean, so the exposed title changes with every edit
		// typed into the field.
		titleProperty.bind(fldTitle.textProperty());
		}


	ReadOnlyStringProperty titleProperty()
		{
		return titleProperty.getReadOnlyProperty();
		}


	PlantNoteBean getPlantNote()
		{
		return thisValueBean;
		}

	boolean isEditable()
		{
		return editable;
		}
	}
