package uk.co.ixvotro.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * This record can be used to store currency and amounts.
 * </p><p>
 * Note: the scale of the internal amount is the default for this currency (at the time of creation!)</p>
 *
 * @param currency the currency that the amount is in.
 * @param amount the amount in this currency.  The scale will be the default scale for this currency.
 */
public record SimpleMoney(Currency currency, BigDecimal amount) {

   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * Zero in the default locale's currency.
    */
   public SimpleMoney() {
      this((Currency) null, null);
   }

   /**
    * Uses the default locale's currency.
    */
   public SimpleMoney(BigDecimal amount) {
      this((Currency) null, amount);
   }

   /**
    * Convenience constructor.
    *
    * @param currencyCode ISO 4217 currency code, used to obtain the Currency.
    * @param amount the amount in this currency.
    */
   public SimpleMoney(String currencyCode, BigDecimal amount) {
      // A null or unknown code gives the default locale's currency instead of throwing.
      this(codeConverter(currencyCode), amount);
   }

   /**
    *
    * @param currency the currency.  May be {@code null} in which case, the locale's default currency is used.
    * @param amount The amount in the currency.  May be {@code null} in which case 0 is assumed.
    */
   public SimpleMoney(Currency currency, BigDecimal amount) {
      if (currency == null) {
         this.currency = Currency.getInstance(Locale.getDefault());
      } else {
         this.currency = currency;
      }
      BigDecimal amt;
      if (amount == null) {
         amt = BigDecimal.ZERO;
      } else {
         amt = amount;
      }
      // getDefaultFractionDigits is -1 for pseudo-currencies. setScale(-1) would round to tens, so
      // whole units are kept instead.
      int digits = this.currency.getDefaultFractionDigits();
      if (digits < 0) {
         //this is not allowed in fraction digits, so make it something sensible
         LOGGER.info("using a pseudo-currency: {}", this.currency);
         digits = 0;
      }
      // UP rounds away from zero. With 2 digits, 1.231 becomes 1.24 and -1.231 becomes -1.24.
      this.amount = amt.setScale(digits, RoundingMode.UP);
   }

   private static Currency codeConverter(String currencyCode) {
      if (currencyCode == null) {
         return Currency.getInstance(Locale.getDefault());
      }
      try {
         // Upper-cased so that "nzd" is accepted as well as "NZD".
         return Currency.getInstance(currencyCode.toUpperCase());
      } catch (IllegalArgumentException ex) {
         LOGGER.debug("Illegal currency string: {}, throw: {}.  Use current locale.",currencyCode,ex.getMessage());
      }
      //default
      return Currency.getInstance(Locale.getDefault());
   }

   /**
    * @return a string representation of the fixed point decimal, in the correct currency format.
    */
   @Override
   public String toString() {
      LOGGER.traceEntry("toString()");
      NumberFormat df = NumberFormat.getCurrencyInstance();
      // The == test works because Currency keeps one instance per currency. The default formatter
      // already uses the locale's currency.
      if (this.currency == Currency.getInstance(Locale.getDefault())) {
         LOGGER.debug("using default currency");
         return df.format(this.amount.doubleValue());
      } else {
         df.setCurrency(this.currency);
         return LOGGER.traceExit(df.format(this.amount.doubleValue()));
      }

   }

   //looking for symbols that aren't digits, space or fractional separators
   static final DecimalFormatSymbols DECS = new DecimalFormatSymbols();
   /**
    * Read once from the default locale when the class loads. A later change of locale is not
    * reflected.
    */
   static final char DECSEP = DECS.getMonetaryDecimalSeparator();

   /**
    * Used with lookingAt, so the three letters must begin the text, e.g. "NZD1.23".
    */
   private static final Pattern CODERECOG = Pattern.compile("(?<currCode>[A-Z]{3})");
   /**
    * Matches the leading run of characters that are not digits, the decimal separator or
    * whitespace, e.g. "$" in "$1.23".
    */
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
   public static SimpleMoney parse(String text) {
      // Tries, in order: the default currency format, a leading three-letter code, a leading
      // symbol, then a bare number. Any failed later step returns zero in the default currency.
      LOGGER.traceEntry("parse({})", text);
      if (text == null || text.isEmpty()) {
         LOGGER.debug("empty or null text");
         return LOGGER.traceExit(new SimpleMoney());
      }
      String trimmedText = text.trim();
      if (trimmedText.isEmpty()) {
         LOGGER.debug("empty or null text");
         return LOGGER.traceExit(new SimpleMoney());
      }
      // All whitespace is removed, so "NZD 1.23" becomes "NZD1.23". The text is upper-cased so
      // codes match CODERECOG.
      String amendedText = trimmedText.replaceAll("\\s", "").toUpperCase();
      LOGGER.debug("trimmed text: {}",amendedText);
      NumberFormat df = NumberFormat.getCurrencyInstance();
      Number value = 0;
      boolean success = true;
      try {
         // NumberFormat.parse(String) reads from the start and ignores trailing text. It fails
         // only when the beginning cannot be parsed.
         value = df.parse(amendedText);
      } catch (ParseException ex) {
         LOGGER.debug("parse(): parse exception in standard converter looking for currency string, string not found.  Threw: {}", ex.getMessage());
         success = false;
      }
      if (success) {
         // Success here always gives the default currency.
         return LOGGER.traceExit(new SimpleMoney(BigDecimal.valueOf(value.doubleValue())));
      }
      Matcher code = CODERECOG.matcher(amendedText);
      Currency curr = Currency.getInstance(Locale.getDefault());
      // Any three leading capitals count. An unknown code like "ABC" keeps the default currency,
      // and its symbol then replaces "ABC".
      if (code.lookingAt()) {
         LOGGER.debug("got a currency code");
         String ccy = code.group("currCode");
         LOGGER.debug("got a currency code: {}", ccy);
         String symb = curr.getSymbol();
         LOGGER.debug("before look up (default): curr: {}, symbol: {}",curr,symb);
         try {
            curr = Currency.getInstance(ccy);
         } catch (IllegalArgumentException ex) {
            LOGGER.debug("invalid currency code, use default");
         }
         symb = curr.getSymbol();

         LOGGER.debug("curr: {}, symbol: {}", curr, symb);
         // setCurrency changes the symbol and fraction digits. The default locale's pattern is
         // kept.
         df.setCurrency(curr);
         // The formatter expects a symbol, not a code. Every occurrence of the code is replaced,
         // not only the leading one.
         String modTxt = amendedText.replace(ccy, curr.getSymbol());
         LOGGER.debug("amendedText: {}",modTxt);
         try {
            value = df.parse(modTxt);
         } catch (ParseException ex) {
            LOGGER.debug("parse(): parse exception in standard converter with currency code.  Threw: {}",ex.getMessage());
            return LOGGER.traceExit(new SimpleMoney());
         }
         LOGGER.debug("value: {}", value);

         return LOGGER.traceExit(new SimpleMoney(curr, BigDecimal.valueOf(value.doubleValue())));
      }
      Matcher symbol = SYMBOLRECOG.matcher(amendedText);
      boolean haveCurrency = false;

      if (symbol.lookingAt()) {
         LOGGER.debug("got a currency symbol");
         String s = symbol.group("dispCode");
         LOGGER.debug("got a currency symbol: {}", s);
         // The set's iteration order is not defined. For a symbol shared by several currencies,
         // which one is chosen is not fixed.
         for (Currency c : Currency.getAvailableCurrencies()) {
            // Ignores case because the text was upper-cased above.
            if (c.getSymbol().equalsIgnoreCase(s)) {
               curr = c;
               haveCurrency = true;
               break;
            }
         }
         if (!haveCurrency) {
            LOGGER.debug("could not find a code for currency symbol: {}", s);
            return LOGGER.traceExit(new SimpleMoney());
         }
         LOGGER.debug("got currency: {}", curr);
         df.setCurrency(curr);
         try {
            // Parses the unchanged text. The symbol must be the one this formatter prints for
            // curr.
            value = df.parse(amendedText);
         } catch (ParseException ex) {
            LOGGER.debug("parse(): parse exception in standard converter with currency code.  Threw: {}",ex.getMessage());
            return LOGGER.traceExit(new SimpleMoney());
         }
         return LOGGER.traceExit(new SimpleMoney(curr, BigDecimal.valueOf(value.doubleValue())));
      } else {
         //maybe just a naked number that can't be parsed directly
         String modTxt = curr.getSymbol() + amendedText;
         // Prefixes the default symbol so that a bare "1.23" fits the currency pattern.
         try {
            value = df.parse(modTxt);
         } catch (ParseException ex) {
            LOGGER.debug("parse(): parse exception in standard converter, plain number.  Threw: {}",ex.getMessage());
            return LOGGER.traceExit(new SimpleMoney());
         }
         LOGGER.debug("value: {}", value);

         return LOGGER.traceExit(new SimpleMoney(curr, BigDecimal.valueOf(value.doubleValue())));
      }

   }

}
