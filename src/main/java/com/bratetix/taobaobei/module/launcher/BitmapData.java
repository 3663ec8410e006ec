/*
 * Holds one Bitmap in a public field, with no other state.
 */
package com.bratetix.taobaobei.module.launcher;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;

    public BitmapData() {
    }
}
