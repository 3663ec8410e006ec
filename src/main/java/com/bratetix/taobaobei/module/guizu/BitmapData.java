/*
 * Holds a decoded background bitmap that goes from a worker thread to the UI through EventBus.
 */
package com.bratetix.taobaobei.module.guizu;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {

    public Bitmap bitmap;

}
