/*
 * Checks MoneyUtil's parse, split and tax helpers against exact BigDecimal values.
 */
package com.miveria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class MoneyUtilTest {

    @Test
    void parseRoundsHalfUpAndRejectsBadInput() {
        // " 1.005 " is trimmed and rounds half up to 1.01; BigDecimal equality also compares
        // scale.
        assertEquals(new BigDecimal("1.01"), MoneyUtil.parse(" 1.005 "));
        assertNull(MoneyUtil.parse("abc"));
        assertNull(MoneyUtil.parse(" "));
    }

    @Test
    void partialBuySplitsPriceWithoutLosingCents() {
        BigDecimal total = new BigDecimal("10.00");
        BigDecimal unit = MoneyUtil.unitPrice(total, 3);
        assertEquals(new BigDecimal("3.33"), unit);
        // 10.00 over three units is 3.33 each; 10.00 − 3 × 3.33 leaves 0.01.
        assertEquals(new BigDecimal("0.01"), MoneyUtil.remainder(total, unit, 3));
        // A zero count gives zero, not a division error.
        assertEquals(BigDecimal.ZERO, MoneyUtil.unitPrice(total, 0));
    }

    @Test
    void sellerReceivesPriceLessRoundedTax() {
        BigDecimal price = new BigDecimal("99.99");
        BigDecimal tax = MoneyUtil.tax(price, new BigDecimal("0.05"));
        // 99.99 × 0.05 = 4.9995 rounds to 5.00, leaving the seller 94.99.
        assertEquals(new BigDecimal("5.00"), tax);
        assertEquals(new BigDecimal("94.99"), MoneyUtil.sellerReceives(price, tax));
    }
}
