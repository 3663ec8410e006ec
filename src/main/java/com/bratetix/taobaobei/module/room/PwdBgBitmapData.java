/*
 * Holds the password page's decoded background Bitmap as its own EventBus event type.
 */
package com.bratetix.taobaobei.module.room;

import android.graphics.Bitmap;

import java.io.Serializable;

public class PwdBgBitmapData implements Serializable {

    public Bitmap bitmap;

}
