/*
 * Wraps a decoded Bitmap so it can travel as an EventBus event.
 */
package com.bratetix.taobaobei.module.room.pwdshare;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable{
    public Bitmap bitmap;
}
