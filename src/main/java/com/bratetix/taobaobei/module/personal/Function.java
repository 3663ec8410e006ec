/*
 * Holds one entry of a function list: an integer tag, a display name and an integer icon, with tag
 * constants numbered 0 to 14. The constructor takes tag, name and icon in that order and stores
 * them in public mutable fields.
 */
package com.bratetix.taobaobei.module.personal;

import java.io.Serializable;

public class Function implements Serializable {
    public static final int TAG_WDFB = 0;
    public static final int TAG_WDTG = 1;
    public static final int TAG_WDSY = 2;
    public static final int TAG_WDJB = 3;
    public static final int TAG_WDDJ = 4;
    public static final int TAG_WDLH = 5;
    public static final int TAG_WDZJ = 6;
    public static final int TAG_WDRW = 7;
    public static final int TAG_WDQD = 8;
    public static final int TAG_ZBSC = 9;
    public static final int TAG_SFRZ = 10;
    public static final int TAG_DRRZ = 11;
    public static final int TAG_WTFK = 12;
    public static final int TAG_XSBZ = 13;
    public static final int TAG_SHDZ = 14;//收货地址


    public int tag;
    public int icon;
    public String name;

    public Function(int tag, String name, int icon) {
        this.tag = tag;
        this.name = name;
        this.icon = icon;
    }
}
