package app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Longitude and latitude strings sent to bow scales.
 */
public class GeoCoordUtils {

    /**
     * A decimal number from -180 to 180; the same check serves longitude and latitude.
     */
    public static boolean isValidCoordinate(String coordinate) {
        if (coordinate == null) {
            return false;
        }
        try {
            // trim lets " 113.9 " pass. parseDouble also accepts "NaN" and "Infinity"; the NaN
            // test and the range test reject them.
            double value = Double.parseDouble(coordinate.trim());
            return !Double.isNaN(value) && value >= -180 && value <= 180;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Six decimal places, rounded half up, e.g. "113.9" becomes "113.900000".
     */
    public static String formatCoordinate(String coordinate) {
        // Throws on null or on text BigDecimal cannot parse, such as "Infinity". "-22.5432105"
        // becomes "-22.543211", because HALF_UP rounds away from zero.
        return new BigDecimal(coordinate.trim()).setScale(6, RoundingMode.HALF_UP).toPlainString();
    }
}
