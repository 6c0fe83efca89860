package uk.co.ixvotro;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.WeatherConditionBean;
import uk.co.ixvotro.spi.GNDBException;

/** A {@link DiaryEntryCombo} which holds a list of {@link WeatherConditionBean}s and for which new {@link WeatherConditionBean}s can be created and saved by name.
 *
 */
public final class WeatherConditionCombo extends DiaryEntryCombo<WeatherConditionBean> {

  private static final Logger LOGGER = LogManager.getLogger();

  /** Construct with all items. */
  public WeatherConditionCombo () {

    try {
      // The list is filled once at construction and is not refreshed here later.
      getItems().setAll(WeatherConditionBean.fetchAll());
    } catch (GNDBException gndbex) {
      PanicHandler.panic(gndbex);
    }

    // No currentValue
    super.currentValue = null;
  }

  /** Construct with all items, selecting the current item.
   * @param currentValue The current item.
   */
  public WeatherConditionCombo (WeatherConditionBean currentValue) {
    this();
    // The item is selected before currentValue is recorded.
    setValue(currentValue);
    super.currentValue = currentValue;
  }

  @Override
  String getName (WeatherConditionBean bean) {
    LOGGER.traceEntry("getName({})", bean);

    // A null bean shows as an empty string in the converter.
    if (bean == null) return "";
    else if (bean instanceof WeatherConditionBean) return bean.getName();
    else throw new UnsupportedOperationException("WeatherConditionCombo: getName: unknown object in converter: " + bean);
  }

  @Override
  WeatherConditionBean newItem (String name) {
    EntryMessage em = LOGGER.traceEntry("newItem({})", name);
    // A null or empty name creates nothing, and the caller receives null.
    if (name == null || name.isEmpty()) return null;

    WeatherConditionBean newBean = new WeatherConditionBean();
    newBean.setName(name);

    try {
      // The new item is saved straight away, so it is stored in the database by the time it is
      // returned to the combo.
      newBean.save();
    } catch (GNDBException gndbex) {
      PanicHandler.panic(gndbex);
    }

    return LOGGER.traceExit(em, newBean);
  }
}
