package lib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates in the device's time zone. Times are epoch milliseconds. Mind the two directions of
 * formatDate: (ms, pattern) gives text, (text, pattern) parses text to ms.
 */
public class DateUtil {

    public static long getCurrentMS() {
        return System.currentTimeMillis();
    }

    public static String getCurrentDate(String pattern) {
        return formatDate(getCurrentMS(), pattern);
    }

    public static String formatDate(long ms, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(ms);
    }

    public static String formatDate(Long ms, String pattern) {
        return formatDate(ms == null ? 0L : ms.longValue(), pattern);
    }

    /**
     * The time of a date text in pattern, or 0 when it does not match.
     */
    public static long formatDate(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        } catch (NullPointerException e) {
            return 0;
        }
    }

    /**
     * ms moved by amount units of a Calendar field (e.g. Calendar.MONTH, 1).
     */
    public static long getDateOff(long ms, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        calendar.add(field, amount);
        return calendar.getTimeInMillis();
    }

    public static long getDateOff(String date, int field, int amount, String pattern) {
        return getDateOff(formatDate(date, pattern), field, amount);
    }

    public static long getDateOffCurrent(int field, int amount) {
        return getDateOff(getCurrentMS(), field, amount);
    }

    /**
     * Calendar.DAY_OF_WEEK: 1 Sunday ... 7 Saturday.
     */
    public static int getDayInWeek(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static int getDayInWeek(String date, String pattern) {
        return getDayInWeek(formatDate(date, pattern));
    }

    /**
     * A time for lists: "今天 HH:mm", "昨天 HH:mm", otherwise the time in pattern.
     */
    public static String getFixedTime(long ms, String pattern) {
        long now = getCurrentMS();
        String day = formatDate(ms, "yyyyMMdd");
        if (day.equals(formatDate(now, "yyyyMMdd"))) {
            return "今天 " + formatDate(ms, "HH:mm");
        }
        if (day.equals(formatDate(getDateOff(now, Calendar.DATE, -1), "yyyyMMdd"))) {
            return "昨天 " + formatDate(ms, "HH:mm");
        }
        return formatDate(ms, pattern);
    }
}
