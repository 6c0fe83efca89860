/*
 * A combo box of affliction classes for diary entries is filled from the database when it is
 * built, and text typed into it becomes a newly saved affliction class.
 */
package uk.co.ixvotro;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

import uk.co.ixvotro.fxbean.AfflictionClassBean;
import uk.co.ixvotro.spi.GNDBException;

public final class AfflictionClassCombo extends DiaryEntryCombo<AfflictionClassBean> {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Every affliction class is loaded into the list, and the inherited currentValue is set to null,
   * so nothing counts as chosen yet.
   */
  public AfflictionClassCombo() {
    super();
    try {
      this.getItems().setAll(AfflictionClassBean.fetchAll());
    } catch (GNDBException ex) {
      PanicHandler.panic(ex);
    }
    this.currentValue = null;
  }

  /**
   * The no-argument constructor runs first to fill the list, then the given bean is selected and
   * recorded as currentValue.
   */
  public AfflictionClassCombo(AfflictionClassBean bean) {
    this();
    this.setValue(bean);
    this.currentValue = bean;
  }

  @Override
  String getName(AfflictionClassBean bean) {
    LOGGER.traceEntry("getName({})", bean);
    // A null bean, as with an empty selection, is shown as empty text.
    if (bean == null) {
      return "";
    }
    if (bean instanceof AfflictionClassBean) {
      // normal element of the list
      return bean.getName();
    }

    // die, we have no recollection of what this could be
    throw new UnsupportedOperationException("AfflictionClassCombo: getName: unknown object in converter: " + bean);
  }

  @Override
  AfflictionClassBean newItem(String value) {
    EntryMessage ENTRYLOGGING = LOGGER.traceEntry("newItem({})", value);

    AfflictionClassBean newBean = null;
    // Null or empty text returns null and saves nothing. Any other text builds a bean with only
    // its name set and saves it at once, so the returned bean already exists in the database.
    if (value != null && !value.isEmpty()) {
      // construct object
      newBean = new AfflictionClassBean();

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
