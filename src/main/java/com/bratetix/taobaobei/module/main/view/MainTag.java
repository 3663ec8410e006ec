/*
 * Integer tab constants that MainBottomView.select switches on, plus a Serializable wrapper
 * carrying one tag.
 */
package com.bratetix.taobaobei.module.main.view;

import java.io.Serializable;

public class MainTag implements Serializable {
    public static final int HOME = 0;
    public static final int FOUND = 1;
    public static final int SHOP = 2;
    public static final int PERSONAL = 3;
    public static final int GAME = 4;
    public static final int RANK = 5;
    public int tag;

    public MainTag(int tag) {
        this.tag = tag;
    }
}
