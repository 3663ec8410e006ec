/*
 * Holds one Bitmap reference, shared by PlayLiveActivity's decode task and its UI.
 */
package com.bratetix.taobaobei.module.room;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable {

    public Bitmap bitmap;

}
