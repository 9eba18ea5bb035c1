package com.dravanex.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

    private NumberUtils() {
    }

    /**
     * The value rounded half-up to the given number of decimals, trailing zeros kept, e.g.
     * (11.0285, 2) gives "11.03" and (5, 2) gives "5.00".
     */
    public static String getPrecisionShow(double value, int precision) {
        // Going through String.valueOf rounds the printed decimal: 1.005 gives "1.01", where new
        // BigDecimal(1.005) would give "1.00". NaN and infinities throw NumberFormatException.
        return new BigDecimal(String.valueOf(value)).setScale(precision, RoundingMode.HALF_UP).toPlainString();
    }
}
