/*
 * Carries a decoded background bitmap from a worker thread to the page through EventBus.
 */
package com.bratetix.taobaobei.module.room.viewer.finished;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;
}
