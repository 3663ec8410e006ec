/*
 * Serializable wrapper holding a single public Bitmap field.
 */
package com.bratetix.taobaobei.module.dynamic.publish;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;

}
