/*
 * A tooltip showing one catalogue entry's common name together with its utility, hardiness, life
 * type and plant type in editable fields. An FXML file lays it out, with this object as both root
 * and controller. The constructor keeps the bean and then loads the FXML; loading calls
 * initialize, which binds the controls to the bean so that edits in the fields write back to it.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

/** Tooltip to show details of an entry in the plant catalogue
 *
 */
final class PlantDetailsTooltip extends Tooltip
	{
	private PlantCatalogueBean		thisValueBean;

    @FXML private ResourceBundle	resources;

    @FXML private Label				lblCommonName;

    @FXML private TextField			fldUtility;
    @FXML private TextField			fldHardiness;
    @FXML private TextField			fldLifeType;
    @FXML private TextField			fldPlantType;


	PlantDetailsTooltip(final PlantCatalogueBean valueBean)
		{
		if (valueBean == null) return;		// nothing to show, the FXML is not loaded
		// Must be set before load, because load calls initialize, which reads this field.
		thisValueBean = valueBean;

		final URL                          location     = this.getClass().getResource("/fxml/PlantDetailsTooltip.fxml");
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
			// A missing or unreadable FXML file surfaces as an unchecked exception from the
			// constructor.
			throw new RuntimeException(exception);
			}
		}


	@FXML private void initialize()
		{
		// A one-way binding: the label follows the bean's common name but cannot change it, while
		// the fields below are bound both ways.
		lblCommonName.textProperty().bind(thisValueBean.commonNameProperty());

		fldUtility.textProperty().bindBidirectional(thisValueBean.utilityProperty());
		// Each field gets its own formatter from getFormatter with a limit argument of 45.
		fldUtility.setTextFormatter(MaxLengthTextFormatter.getFormatter(45));

		fldHardiness.textProperty().bindBidirectional(thisValueBean.hardinessProperty());
		fldHardiness.setTextFormatter(MaxLengthTextFormatter.getFormatter(45));

		fldLifeType.textProperty().bindBidirectional(thisValueBean.lifeTypeProperty());
		fldLifeType.setTextFormatter(MaxLengthTextFormatter.getFormatter(45));

		fldPlantType.textProperty().bindBidirectional(thisValueBean.plantTypeProperty());
		fldPlantType.setTextFormatter(MaxLengthTextFormatter.getFormatter(45));
		}

	}
