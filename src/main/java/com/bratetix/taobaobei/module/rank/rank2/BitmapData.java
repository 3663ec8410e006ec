/*
 * Serializable holder that wraps a single Bitmap in a public field.
 */
package com.bratetix.taobaobei.module.rank.rank2;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable{
    public Bitmap bitmap;
}
