/*
 * A mutable countdown event holding the seconds left and whether the countdown is running or
 * stopped.
 */
package com.bratetix.taobaobei.widget.view.wawacontrol;

import java.io.Serializable;

public class ZhuaTimeData implements Serializable {
    public static final int STATUS_ING = 0;
    public static final int STATUS_STOP = 1;
    public int status;//0正在倒计时  1停止倒计时
    public int time;
}
