/*
 * Wraps one Bitmap in a public field of a class marked Serializable.
 */
package com.bratetix.taobaobei.module.game;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;
}
