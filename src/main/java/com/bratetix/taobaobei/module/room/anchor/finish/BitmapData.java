/*
 * Holder for a decoded Bitmap, posted as an EventBus event and shared between threads.
 */
package com.bratetix.taobaobei.module.room.anchor.finish;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable
{
    public Bitmap bitmap;
}
