/*
 * Serializable holder for a single bitmap in a public field.
 */
package com.bratetix.taobaobei.module.personal.sign;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;

}
