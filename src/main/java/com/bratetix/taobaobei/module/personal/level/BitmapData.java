/*
 * Mutable, Serializable holder for a single Bitmap reference.
 */
package com.bratetix.taobaobei.module.personal.level;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;
}
