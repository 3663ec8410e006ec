/*
 * Pairs two decoded bitmaps, which the earnings screens share and post on EventBus.
 */
package com.bratetix.taobaobei.module.personal.shouyi;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap1;
    public Bitmap bitmap2;

}
