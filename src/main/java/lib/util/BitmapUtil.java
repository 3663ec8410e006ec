package lib.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes bitmaps at their stored pixel size (no density scaling). The plain forms ask for the
 * lighter RGB_565 format (pictures with transparency still keep it); the HD forms decode full
 * ARGB_8888.
 */
public class BitmapUtil {

    public static Bitmap resToBitmap(Resources res, int resid) {
        return decode(res, resid, Bitmap.Config.RGB_565);
    }

    public static Bitmap resToBitmapHD(Resources res, int resid) {
        return decode(res, resid, Bitmap.Config.ARGB_8888);
    }

    /**
     * A picture file in full colour, or null when it cannot be read.
     */
    public static Bitmap getBitmapHD(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, opts);
    }

    private static Bitmap decode(Resources res, int resid, Bitmap.Config config) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = config;
        InputStream in = res.openRawResource(resid);
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
