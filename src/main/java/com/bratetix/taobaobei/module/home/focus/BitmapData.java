/*
 * Holds a decoded bitmap so it can be passed between threads as an EventBus event.
 */
package com.bratetix.taobaobei.module.home.focus;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;
}
