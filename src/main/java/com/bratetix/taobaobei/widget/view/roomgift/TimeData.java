/*
 * Serializable time value whose tag is START, END or NOTIFY.
 */
package com.bratetix.taobaobei.widget.view.roomgift;

import java.io.Serializable;

public class TimeData implements Serializable {
    public static final int START = 0;
    public static final int END = 1;
    public static final int NOTIFY = 2;
    public String time;
    public int tag;
}
