/*
 * Wraps one Bitmap in a public field of a Serializable class.
 */
package com.bratetix.taobaobei.module.personal.balance;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public Bitmap bitmap;
}
