/*
 * Holder posted on EventBus to hand a background-loaded bitmap to subscribers.
 */
package com.bratetix.taobaobei.module.personal.zuojia;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;
}
