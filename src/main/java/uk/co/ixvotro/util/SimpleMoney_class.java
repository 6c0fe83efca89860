package uk.co.ixvotro.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * This class can be used to store currency and amounts.
 * </p><p>
 * Note: the scale of the internal amount is the default for this currency (at the time of creation!)</p>
 * Note: There is a record for this class: SimpleMoney.
 */
public final class SimpleMoney_class {

   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * Both fields are final and set only in the constructors.
    */
   private final Currency currency;
   private final BigDecimal value;

   public SimpleMoney_class() {
      this((Currency)null,null);
   }

   public SimpleMoney_class(BigDecimal amount) {
      this((Currency)null,amount);
   }

   /**
    * Unlike the record, the code is not upper-cased, so "nzd" gives the default currency.
    */
   public SimpleMoney_class(String curr, BigDecimal amount) {
      Currency tempCurr;
      if(curr == null) {
         tempCurr = Currency.getInstance(Locale.getDefault());
      } else {
         try {
            tempCurr = Currency.getInstance(curr);
         } catch(IllegalArgumentException ex) {
            LOGGER.debug("Illegal currency string: {}, throw: {}.  Use current locale.",curr,ex.getMessage());
            tempCurr = Currency.getInstance(Locale.getDefault());
         }
      }
      this.currency = tempCurr;
      BigDecimal amt;
      if(amount == null) amt = BigDecimal.ZERO;
      else {
         amt = amount;
      }
      // Extra digits round away from zero, as in the record: 1.234 in a 2-digit currency gives 1.24;
      // a pseudo-currency (-1 digits) keeps whole units.
      this.value = amt.setScale(Math.max(0, this.currency.getDefaultFractionDigits()), RoundingMode.UP);
   }

   public SimpleMoney_class(Currency curr, BigDecimal amount) {
      if(curr == null) {
         this.currency = Currency.getInstance(Locale.getDefault());
      } else {
         this.currency = curr;
      }
      BigDecimal amt;
      if(amount == null) amt = BigDecimal.ZERO;
      else {
         amt = amount;
      }
      // Rounds as the String constructor does.
      this.value = amt.setScale(Math.max(0, this.currency.getDefaultFractionDigits()), RoundingMode.UP);
   }

   public Currency currency() {
      return currency;
   }

   public BigDecimal amount() {
      return value;
   }

   /**
    * @return  a string representation of the fixed point decimal.
    */
   @Override
   public String toString() {
      LOGGER.traceEntry("toString()");
      NumberFormat df = NumberFormat.getCurrencyInstance();
      // The == test works because Currency keeps one instance per currency.
      if(this.currency == Currency.getInstance(Locale.getDefault())) {
         LOGGER.debug("using default currency");
         return df.format(value.doubleValue());
      } else {
         df.setCurrency(currency);
         return LOGGER.traceExit(df.format(value.doubleValue()));
      }

   }

   //looking for symbols that aren't digits, space or fractional separators
   static final DecimalFormatSymbols DECS = new DecimalFormatSymbols();
   static final char DECSEP = DECS.getMonetaryDecimalSeparator();

   private static final Pattern CODERECOG = Pattern.compile("(?<currCode>[A-Z]{3})");
   private static final Pattern SYMBOLRECOG = Pattern.compile("(?<dispCode>[^0-9" + DECSEP + "\\s]+)");

   /**
    * <blockquote>If the text doesn't mean anything use the default currency and return a zero
    * value.</blockquote>
    *
    * @param text a string formatted with an ISO 4217 currency code and a currency value, separated by spaces,
    *             e.g., "NZD 1.23".  Support also for some basic parsing on currency symbols and local behaviour.
    *
    * @return a simple money object.
    */
   public static SimpleMoney_class parse(String text) {
      LOGGER.traceEntry("parse({})",text);
      if (text == null || text.isEmpty()) {
         LOGGER.debug("empty or null text");
         return LOGGER.traceExit(new SimpleMoney_class());
      }
      String trimmedText = text.trim();
      if (trimmedText.isEmpty()) {
         LOGGER.debug("empty or null text");
         return LOGGER.traceExit(new SimpleMoney_class());
      }
      // Not upper-cased, so CODERECOG matches only codes already in capitals.
      String amendedText = trimmedText.replaceAll("\\s", "");
      LOGGER.debug("trimmed text: {}",amendedText);
      NumberFormat df = NumberFormat.getCurrencyInstance();
      Number value = 0;
      boolean success = true;
      try {
         value = df.parse(amendedText);
      } catch (ParseException ex) {
         LOGGER.debug("parse(): parse exception in standard converter looking for currency string, string not found.  Threw:",ex.getMessage());
         success = false;
      }
      if(success) {
         return LOGGER.traceExit(new SimpleMoney_class(BigDecimal.valueOf(value.doubleValue())));
      }
      Matcher code = CODERECOG.matcher(amendedText);
      Currency curr = Currency.getInstance(Locale.getDefault());
      if(code.lookingAt()) {
         LOGGER.debug("got a currency code");
         String s = code.group("currCode");
         LOGGER.debug("got a currency code: {}", s);
         // Currency.getInstance throws IllegalArgumentException for an unknown code such as "ABC".
         // It is caught here, so parse returns zero in the default currency.
         try {
            curr = Currency.getInstance(s);
         } catch (IllegalArgumentException ex) {
            LOGGER.debug("parse(): unknown currency code: {}.  Threw: {}", s, ex.getMessage());
            return LOGGER.traceExit(new SimpleMoney_class());
         }
         df.setCurrency(curr);
         // Every occurrence of the code is swapped for the symbol the formatter expects.
         String modTxt = amendedText.replace(s,curr.getSymbol());
         try {
            value = df.parse(modTxt);
         } catch (ParseException ex) {
            LOGGER.debug("parse(): parse exception in standard converter with currency code.  Threw:",ex.getMessage());
            return LOGGER.traceExit(new SimpleMoney_class());
         }
         LOGGER.debug("value: {}",value);

         return LOGGER.traceExit(new SimpleMoney_class(curr,BigDecimal.valueOf(value.doubleValue())));
      }
      Matcher symbol = SYMBOLRECOG.matcher(amendedText);
      boolean haveCurrency = false;
      if(symbol.lookingAt()) {
         LOGGER.debug("got a currency symbol");
         String s = symbol.group("dispCode");
         LOGGER.debug("got a currency symbol: {}", s);
         // The set's iteration order is not defined, so a symbol shared by several currencies may
         // map to any of them.
         for(var c: Currency.getAvailableCurrencies()) {
            if(c.getSymbol().equalsIgnoreCase(s)) {
               curr = c;
               haveCurrency = true;
               break;
            }
         }
         if(!haveCurrency) {
            LOGGER.debug("could not find a code for currency symbol: {}",s);
            return LOGGER.traceExit(new SimpleMoney_class());
         }
         LOGGER.debug("got currency: {}",curr);
         df.setCurrency(curr);
         try {
            // Parses the unchanged text. The symbol must be the one this formatter prints for
            // curr.
            value = df.parse(amendedText);
         } catch (ParseException ex) {
            LOGGER.debug("parse(): parse exception in standard converter with currency code.  Threw:",ex.getMessage());
            return LOGGER.traceExit(new SimpleMoney_class());
         }
         return LOGGER.traceExit(new SimpleMoney_class(curr,BigDecimal.valueOf(value.doubleValue())));
      } else {
         //maybe just a naked number that can't be parsed directly
         String modTxt = curr.getSymbol() + amendedText;
         // Prefixes the default symbol so that a bare number fits the currency pattern.
         try {
            value = df.parse(modTxt);
         } catch (ParseException ex) {
            LOGGER.debug("parse(): parse exception in standard converter, plain number.  Threw:",ex.getMessage());
            return LOGGER.traceExit(new SimpleMoney_class());
         }
         LOGGER.debug("value: {}", value);

         return LOGGER.traceExit(new SimpleMoney_class(curr,BigDecimal.valueOf(value.doubleValue())));
      }

   }


   /**
    * Uses the same two fields as equals, so equal objects hash alike.
    */
   @Override
   public int hashCode() {
      int hash = 7;
      hash = 29 * hash + Objects.hashCode(this.currency);
      hash = 29 * hash + Objects.hashCode(this.value);
      return hash;
   }

   /**
    * @param obj  an object to check for equality.
    *
    * @return  true if the currencies and amounts are equal.
    */
   @Override
   public boolean equals(Object obj) {
      if(obj == null)
         return false;
      if(this == obj)
         return true;
      if (!(obj instanceof SimpleMoney_class))
         return false;
      SimpleMoney_class sm = (SimpleMoney_class)obj;
      // BigDecimal.equals also compares scale. The constructors fix scale from the currency, so
      // equal currencies give equal scales.
      return sm.currency.equals(this.currency) && sm.value.equals(this.value);
   }
}
