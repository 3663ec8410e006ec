/*
 * Holds the decoded guard-list background Bitmap for posting through EventBus.
 */
package com.bratetix.taobaobei.module.room.shouhu;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapData implements Serializable{
    public Bitmap bitmap;
}
