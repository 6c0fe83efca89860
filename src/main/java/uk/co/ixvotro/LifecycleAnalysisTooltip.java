/*
 * Builds a chart tooltip from FXML, acting as both the loaded root and the controller, and fills
 * its labels from one lifecycle analysis bean. The constructor stores the bean, then load()
 * injects the labels and the bundle and calls initialize(). That method writes the short localized
 * date, an activity name chosen by entry type, and the plant and location names.
 */
package uk.co.ixvotro;

import java.io.IOException;
import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;

import uk.co.ixvotro.fxbean.LifecycleAnalysisBean;

/** Tooltip to show details of an entry on the lifecycle analysis chart
 *
 */
final class LifecycleAnalysisTooltip extends Tooltip
	{
	private final LifecycleAnalysisBean	thisValueBean;

    @FXML private ResourceBundle	resources;

    @FXML private Label				lblDate;
    @FXML private Label				lblActivity;
    @FXML private Label				lblPlantSpecies;
    @FXML private Label				lblPlantVariety;
    @FXML private Label				lblLocation;


	LifecycleAnalysisTooltip(final LifecycleAnalysisBean valueBean)
		{
		// Must be assigned before load(), because load() calls initialize, which reads this bean.
		thisValueBean = valueBean;

		final URL                          location     = this.getClass().getResource("/fxml/LifecycleAnalysisTooltip.fxml");
		final ResourceBundle               resources    = ResourceBundle.getBundle("notebook");
		final FXMLLoader                   fxmlLoader   = new FXMLLoader(location, resources);
		// With this object as root and controller, the FXML content attaches to this tooltip, and
		// its labels and initialize() bind to this instance.
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		try
			{
			fxmlLoader.load();
			}
		catch (final IOException exception)
			{
			// Wrapped as unchecked so the constructor declares no IOException; a missing or broken
			// FXML file fails at construction.
			throw new RuntimeException(exception);
			}
		}


	@FXML private void initialize()
		{
		lblDate.setText(thisValueBean.getDate().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));

		// Only husbandry, groundwork and affliction events name an activity; every other child
		// type leaves the label blank.
		switch (thisValueBean.getChildType())
			{
			case HUSBANDRY -> lblActivity.setText(thisValueBean.getHusbandry().getHusbandryClass().getName());
			case GROUNDWORK -> lblActivity.setText(thisValueBean.getGroundwork().getGroundworkActivity().getName());
			case AFFLICTIONEVENT -> lblActivity.setText(thisValueBean.getAfflictionEvent().getAffliction().getName());
			default -> lblActivity.setText("");
			}

		// Species is null-checked directly, while variety and location use the bean's has-checks;
		// either way a missing value shows as empty text.
		lblPlantSpecies.setText(thisValueBean.getPlantSpecies() == null ? "" : thisValueBean.getPlantSpecies().getCommonName());
		lblPlantVariety.setText(thisValueBean.hasPlantVariety() ? thisValueBean.getPlantVariety().getCommonName() : "");
		lblLocation.setText(thisValueBean.hasLocation() ? thisValueBean.getLocation().getName() : "");
		}

	}
