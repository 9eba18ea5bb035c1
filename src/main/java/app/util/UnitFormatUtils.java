/*
 * Converts a mass or volume value into a display string or a number for an integer unit code.
 * formatWeight and toUnitValue switch on the same codes and share the private rounding and
 * conversion helpers. Unknown codes fall back to two-decimal kg and log the code. All decimal
 * formatting is pinned to Locale.US.
 */
package app.util;

import com.dravanex.utils.NumberUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class UnitFormatUtils {

    /**
     * US symbols keep '.' as the decimal mark, so formatted strings parse back with
     * Double.parseDouble.
     */
    private static final DecimalFormat oneDecimalFormat =
            new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
    private static final DecimalFormat twoDecimalFormat =
            new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

    private static final Double GRAM2OUNCE = 0.03527;


    private static String formatOneDecimal(double value) {
        return oneDecimalFormat.format(value);
    }

    private static String formatTwoDecimal(double value) {
        return twoDecimalFormat.format(value);
    }

    private static double roundOneDecimal(double value) {
        return roundToScale(value, 1);
    }

    private static double roundTwoDecimal(double value) {
        return roundToScale(value, 2);
    }

    private static double roundToScale(double value, int scale) {
        try {
            // Going through String.valueOf rounds the printed decimal rather than the binary
            // value. NaN and infinities print as words that BigDecimal rejects, so they return
            // 0.0.
            BigDecimal bigDecimal = new BigDecimal(String.valueOf(value));
            return bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (NumberFormatException ex) {
            return 0.0;
        }
    }

    private static double toJin(double kg) {
        // Jin is half a kilogram, e.g. 35.124 kg gives 70.2.
        return roundOneDecimal(kg * 2.0);
    }

    private static double toPounds(double kg) {
        // The kg value is scaled by 100 and rounded to two decimals before the integer arithmetic.
        double twoDecimal = roundTwoDecimal(kg * 100.0);

        // The shift doubles the truncated quotient, so results come out as even tenths: 70 kg
        // gives 7000·11023 + 50000 → 772 → 1544 → 154.4 lb.
        int temp = (int) ((twoDecimal * 11023.0 + 50000.0) / 100000.0) << 1;
        return roundOneDecimal(temp / 10.0F);
    }

    private static String formatStones(double kg, boolean displayLb) {
        double pounds = toPounds(kg);
        StringBuilder sb = new StringBuilder();
        if (displayLb) {

            if (pounds < 14.0) {
                return sb.append(formatOneDecimal(pounds)).append("lb").toString();
            } else {
                // Whole stones come from truncating pounds/14 and the remainder is shown in lb;
                // 154.4 lb gives "11st0.4lb", while an exact multiple of 14 drops the lb part.
                double remainder = pounds % 14;
                if (remainder == 0) {
                    return sb.append((int) (pounds / 14.0)).append("st").toString();
                } else {
                    return sb.append((int) (pounds / 14.0)).append("st").append(roundOneDecimal(remainder)).append("lb").toString();
                }
            }
        } else {

            // Without lb display the whole value is shown as fractional stones with two digits of
            // precision.
            return sb.append(NumberUtils.getPrecisionShow(pounds / 14.0, 2)).append("st").toString();
        }
    }

    /**
     * 获取带单位的值的字符串
     */
    public static String formatWeight(double value, int unitType) {
        String valueStrWithUnit;
        // 根据单位枚举，显示不同的单位和基数
        switch (unitType) {
            case 1:
                valueStrWithUnit = formatTwoDecimal(value) + "kg";
                break;
            case 4:
                valueStrWithUnit = toJin(value) + "斤";
                break;
            case 2:
                valueStrWithUnit = toPounds(value) + "lb";
                break;
            case 8:
                valueStrWithUnit = formatStones(value, true);
                break;
            case 16:
                valueStrWithUnit = formatStones(value, false);
                break;
            case 10:
                valueStrWithUnit = formatTwoDecimal(value) + "g";
                break;
            case 11:
                valueStrWithUnit = formatTwoDecimal(value) + "ml";
                break;
            case 14:
                // Values are divided by 1.03 before display for the milk unit, e.g. 103 gives
                // "100.00ml(milk)".
                valueStrWithUnit = formatTwoDecimal(value / 1.03) + "ml(milk)";
                break;
            case 12:
                // E.g. 100 × 0.03527 = 3.527, shown as "3.5oz".
                valueStrWithUnit = formatWithDecimals(value * GRAM2OUNCE, 1) + "oz";
                break;
            case 13:
                // Truncates to whole pounds; the ounces below use the remainder, so 500 g gives
                // 1lb:1.6oz.
                int lb = (int) (value * GRAM2OUNCE / 16);

                String lbStr = lb + "lb";
                String ozStr = formatWithDecimals(value * GRAM2OUNCE % 16, 1) + "oz";
                valueStrWithUnit = lbStr + ":" + ozStr;
                break;
            default:
                valueStrWithUnit = formatTwoDecimal(value) + "kg";
                SdkLogger.debug("QNNumberUtils", "getValueStrWithUnit--unit:" + unitType);
                break;
        }
        return valueStrWithUnit;
    }

    /**
     * 获取带单位的值
     */
    public static double toUnitValue(double value, int unitType) {
        double valueInUnit;
        // 根据单位枚举，显示不同的单位和基数
        switch (unitType) {
            case 1:
            case 10:
            case 11:
                // The formats use '.' as the decimal mark whatever the device locale, so the
                // formatted string parses back.
                valueInUnit = Double.parseDouble(formatTwoDecimal(value));
                break;
            case 4:
                valueInUnit = toJin(value);
                break;
            // The stone codes return pounds here, not stones; only formatWeight splits them.
            case 2:
            case 8:
            case 16:
                valueInUnit = toPounds(value);
                break;
            // The lb:oz code returns the total in ounces as one number.
            case 12:
            case 13:
                valueInUnit = Double.parseDouble(formatWithDecimals(value * GRAM2OUNCE, 1));
                break;
            case 14:
                valueInUnit = Double.parseDouble(formatTwoDecimal(value / 1.03));
                break;
            default:
                valueInUnit = Double.parseDouble(formatTwoDecimal(value));
                SdkLogger.debug("QNNumberUtils", "getValueStrWithUnit--unit:" + unitType);
                break;
        }
        return valueInUnit;
    }

    public static Double roundDouble(Double value, int precision) {
        // Formats with one extra decimal first, then rounds half-up, so 1.25 at precision 1 gives
        // 1.3, and so does 1.249 (via "1.25").
        String format = "%." + (precision + 1) + "f";
        String temp = String.format(Locale.US, format, value);
        return new BigDecimal(temp).setScale(precision, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 处理double类型，按指定位数四舍五入，String类型结果
     */
    public static String formatWithDecimals(Double value, int precision) {
        Double v = roundDouble(value, precision);
        String format = "%." + precision + "f";
        // Formatting again keeps trailing zeros, e.g. 2.0 stays "2.0".
        return String.format(Locale.US, format, v);
    }

    /**
     * 四舍五入
     */
    public static int roundToInt(Double value) {
        // Math.round rounds halves upward, so 2.5 gives 3 and −2.5 gives −2.
        return (int) Math.round(value);
    }


}
