package lib.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Number texts.
 */
public class StringUtil {

    /**
     * value in a DecimalFormat pattern such as "0.00"; extra digits are cut, not rounded
     * (1.239 gives "1.23").
     */
    public static String formatDecimal(double value, String pattern) {
        DecimalFormat format = new DecimalFormat(pattern);
        format.setRoundingMode(RoundingMode.DOWN);
        return format.format(value);
    }

    public static String formatDecimal(Double value, String pattern) {
        return formatDecimal(value == null ? 0d : value.doubleValue(), pattern);
    }
}
