/*
 * Reads this app's version code and version name from PackageManager, compares dotted version
 * names, and checks whether the app's main process is in the foreground.
 */
package lib.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * The app's own package.
 */
public class PackageUtil {

    public static int getVersionCode(Context context) {
        PackageInfo info = info(context);
        // Returns 0 when the package info cannot be read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = info(context);
        // Falls back to an empty string when the info or its versionName is null.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * Compares dotted versions number by number: 1 when a is newer, -1 when b is newer, 0 when
     * equal ("1.0.10" is newer than "1.0.9"; missing parts count as 0).
     */
    public static int compareVersionName(String a, String b) {
        // The regex escapes the dot. "1.0.10" against "1.0.9": the parts 1 and 0 match, then 10 >
        // 9 gives 1. "1.2" against "1.2.0" reads the missing third part as 0 and gives 0.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long na = i < pa.length ? number(pa[i]) : 0;
            long nb = i < pb.length ? number(pb[i]) : 0;
            if (na != nb) {
                return na > nb ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Whether one of the app's screens is in front.
     */
    public static boolean isForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the process named exactly as the package counts, and the first match
                // decides.
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    private static PackageInfo info(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static long number(String s) {
        try {
            // Non-digits are stripped first, so "2-beta" reads as 2. A part with no digits leaves
            // an empty string, which fails to parse and counts as 0.
            return Long.parseLong(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
