package lib.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.TextView;

/**
 * Screen sizes and unit conversion.
 */
public class DisplayUtil {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    public static int dip2px(float dip, Context context) {
        return (int) (dip * getDisplayMetrics(context).density + 0.5f);
    }

    /**
     * The horizontal distance from the centre of b to the centre of a, in pixels: how far an
     * underline under tab b moves to stand under tab a.
     */
    public static float getViewDistX(TextView a, TextView b) {
        int[] la = new int[2];
        int[] lb = new int[2];
        a.getLocationOnScreen(la);
        b.getLocationOnScreen(lb);
        return (la[0] + a.getWidth() / 2f) - (lb[0] + b.getWidth() / 2f);
    }
}
