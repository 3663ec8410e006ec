/*
 * Holds the tip background bitmap passed through EventBus from the worker to the activity.
 */
package com.bratetix.taobaobei.module.home;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BalanceTipBitmap implements Serializable {
    public Bitmap bitmap;
}
