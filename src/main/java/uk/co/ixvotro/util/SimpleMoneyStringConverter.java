/*
 * JavaFX converter for SimpleMoney: null shows as empty text, and SimpleMoney.parse reads text
 * back.
 */
package uk.co.ixvotro.util;

import javafx.util.StringConverter;

public final class SimpleMoneyStringConverter extends StringConverter<SimpleMoney> {

   @Override
   public String toString(SimpleMoney sm) {
      return sm == null ? "" : sm.toString();
   }

   @Override
   public SimpleMoney fromString(String string) {
      return SimpleMoney.parse(string);
   }
}
