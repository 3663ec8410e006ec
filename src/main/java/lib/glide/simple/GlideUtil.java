package lib.glide.simple;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Glide requests tied to the life of their host, and the cache controls.
 */
public class GlideUtil {

    /**
     * A request manager for an Activity, a Fragment (support or framework) or any Context;
     * loads stop with the host.
     */
    public static RequestManager getGlide(Object obj) {
        if (obj instanceof FragmentActivity) {
            return Glide.with((FragmentActivity) obj);
        } else if (obj instanceof Activity) {
            return Glide.with((Activity) obj);
        } else if (obj instanceof Fragment) {
            return Glide.with((Fragment) obj);
        } else if (obj instanceof android.app.Fragment) {
            return Glide.with((android.app.Fragment) obj);
        }
        return Glide.with((Context) obj);
    }

    /**
     * Empties the disk cache; blocks, so call it off the main thread.
     */
    public static void clearDiskCache(Context context) {
        Glide.get(context).clearDiskCache();
    }

    /**
     * Empties the memory cache; call it on the main thread.
     */
    public static void clearMemoryCache(Context context) {
        Glide.get(context).clearMemory();
    }
}
