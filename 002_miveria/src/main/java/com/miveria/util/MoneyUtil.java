package com.miveria.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class MoneyUtil {

    public static final int SCALE = 2;
    public static final RoundingMode ROUNDING = RoundingMode.HALF_UP;
    public static final BigDecimal MIN_UNIT_PRICE = BigDecimal.valueOf(0.01);

    private MoneyUtil() {}

    public static BigDecimal of(double value) {
        // BigDecimal.valueOf goes through Double.toString, so 0.125 stays 0.125 and rounds to 0.13
        // without binary noise.
        return BigDecimal.valueOf(value).setScale(SCALE, ROUNDING);
    }

    public static BigDecimal parse(String value) {
        // Null means missing or unparseable input, and callers must check for it; " 1.005 " trims
        // and rounds to 1.01.
        if (value == null || value.isBlank()) return null;
        try {
            return new BigDecimal(value.trim()).setScale(SCALE, ROUNDING);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static double toDouble(BigDecimal value) {
        return value.doubleValue();
    }

    public static BigDecimal round(BigDecimal value) {
        return value.setScale(SCALE, ROUNDING);
    }

    public static BigDecimal tax(BigDecimal price, BigDecimal taxRate) {
        return round(price.multiply(taxRate));
    }

    public static BigDecimal sellerReceives(BigDecimal price, BigDecimal tax) {
        return round(price.subtract(tax));
    }

    public static BigDecimal unitPrice(BigDecimal totalPrice, int quantity) {
        // A zero or negative quantity gives BigDecimal.ZERO at scale 0, not 0.00.
        if (quantity <= 0) return BigDecimal.ZERO;
        // Divides to four places first, then rounds to two: 10.00 over 3 gives 3.3333, then 3.33.
        return round(totalPrice.divide(BigDecimal.valueOf(quantity), 4, ROUNDING));
    }

    public static BigDecimal remainder(BigDecimal totalPrice, BigDecimal unitPrice, int quantityBought) {
        // With the numbers above, 10.00 − 3.33 × 3 leaves 0.01.
        return round(totalPrice.subtract(unitPrice.multiply(BigDecimal.valueOf(quantityBought))));
    }

    public static boolean meetsMinimum(BigDecimal value, BigDecimal threshold) {
        // compareTo ignores scale, so 0.010 meets a threshold of 0.01.
        return value.compareTo(threshold) >= 0;
    }
}
