/*
 * Serializable holder pairing a gift id and user id with a Bitmap.
 */
package com.bratetix.taobaobei.widget.view.showinggift;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {
    public String giftid;
    public Bitmap bitmap;
    public String userid;
}
