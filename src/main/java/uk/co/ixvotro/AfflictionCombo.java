/*
 * A diary-entry combo box of afflictions loads all afflictions from the database when built and
 * turns typed text into a new saved affliction.
 */
package uk.co.ixvotro;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.AfflictionBean;
import uk.co.ixvotro.spi.GNDBException;

public final class AfflictionCombo extends DiaryEntryCombo<AfflictionBean> {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * The list is filled with every affliction, and the inherited currentValue is cleared to null.
   */
  public AfflictionCombo() {
    super();
    try {
      this.getItems().setAll(AfflictionBean.fetchAll());
    } catch (GNDBException ex) {
      PanicHandler.panic(ex);
    }
    this.currentValue = null;
  }

  /**
   * The list is filled by the no-argument constructor before the given bean is selected and
   * recorded as currentValue.
   */
  public AfflictionCombo(AfflictionBean bean) {
    this();
    this.setValue(bean);
    this.currentValue = bean;
  }

  @Override
  String getName(AfflictionBean bean) {
    LOGGER.traceEntry("getName({})", bean);
    // A null value is shown as empty text.
    if (bean == null) {
      return "";
    }
    if (bean instanceof AfflictionBean) {
      // normal element of the list
      return bean.getName();
    }

    // die, we have no recollection of what this could be
    throw new UnsupportedOperationException("AfflictionCombo: getName: unknown object in converter: " + bean);
  }

  @Override
  AfflictionBean newItem(String value) {
    EntryMessage ENTRYLOGGING = LOGGER.traceEntry("newItem({})", value);

    AfflictionBean newBean = null;
    // Null or empty text returns null and saves nothing; otherwise a bean with only its name set
    // is saved at once and returned.
    if (value != null && !value.isEmpty()) {
      // construct object
      newBean = new AfflictionBean();

      // fill in values
      newBean.setName(value);

      // save, may throw a DB error
      try {
        newBean.save();
      } catch (GNDBException ex) {
        PanicHandler.panic(ex);
      }
      return LOGGER.traceExit(ENTRYLOGGING, newBean);
    }

    return newBean;
  }

}
