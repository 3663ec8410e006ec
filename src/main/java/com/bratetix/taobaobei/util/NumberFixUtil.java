/*
 * Shortens a whole-number string for display by dividing it by a unit and appending that unit's
 * suffix, formatted with pattern 0.00. Null or empty input yields "0". Shorter, unparsable or
 * out-of-range text comes back unchanged.
 */
package com.bratetix.taobaobei.util;

import android.text.TextUtils;

import lib.util.StringUtil;

public class NumberFixUtil {
    public static final String fixWan(String num) {
        if (TextUtils.isEmpty(num)) {
            return "0";
        }
        // Chooses by string length, not value: 9 or more characters are divided by 100000000, and
        // 5 to 8 by 10000. For example, 123456 gives 12.3456 before formatting. Text that Long
        // cannot parse, such as decimals or more than 19 digits, falls through unchanged.
        if (num.length() > 8) {
            try {
                long value = Long.parseLong(num);
                double d = value;
                double temp = d / 100000000;
                return StringUtil.formatDecimal(temp, "0.00") + "亿";
            } catch (Exception e) {

            }
        } else if (num.length() > 4) {
            try {
                long value = Long.parseLong(num);
                double d = value;
                double temp = d / 10000;
                return StringUtil.formatDecimal(temp, "0.00") + "万";
            } catch (Exception e) {

            }
        }
        return num;
    }


    public static final String fixBaiwan(String num) {
        if (TextUtils.isEmpty(num)) {
            return "0";
        }
        // Same scheme with the 百万 suffix for 7 or 8 characters: 2500000 gives 2.5 before
        // formatting, and up to 6 characters are returned as is.
        if (num.length() > 8) {
            try {
                long value = Long.parseLong(num);
                double d = value;
                double temp = d / 100000000;
                return StringUtil.formatDecimal(temp, "0.00") + "亿";
            } catch (Exception e) {

            }
        } else if (num.length() > 6) {
            try {
                long value = Long.parseLong(num);
                double d = value;
                double temp = d / 1000000;
                return StringUtil.formatDecimal(temp, "0.00") + "百万";
            } catch (Exception e) {

            }
        }
        return num;
    }
}
