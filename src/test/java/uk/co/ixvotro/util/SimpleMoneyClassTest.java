package uk.co.ixvotro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** Money text with more decimals than its currency has is rounded, as SimpleMoney does, not refused. */
class SimpleMoneyClassTest {

    @Test
    void moreDecimalsThanTheCurrencyHasAreRoundedAwayFromZero() {
        assertEquals(new BigDecimal("1.24"), SimpleMoney_class.parse("£1.234").amount());
    }
}
