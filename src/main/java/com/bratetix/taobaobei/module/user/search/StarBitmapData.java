/*
 * Serializable holder wrapping a single Bitmap in a public field.
 */
package com.bratetix.taobaobei.module.user.search;

import android.graphics.Bitmap;

import java.io.Serializable;

public class StarBitmapData implements Serializable {

    public Bitmap bitmap;

}
