/*
 * EventBus message for one PicItem's load; status is one of three constants, progress a LOADING
 * percent.
 */
package com.bratetix.taobaobei.widget.activity.largepic;

import java.io.Serializable;

public class PicLoadEvent implements Serializable {
    public static final int EXCEPTION = 2;
    public static final int READY = 1;
    public static final int LOADING = 3;
    public int progress;
    public int status;
    public PicItem picItem;
}
