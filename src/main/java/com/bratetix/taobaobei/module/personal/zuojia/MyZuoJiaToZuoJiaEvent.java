/*
 * EventBus message whose tag picks a screen move. MyZuoJiaActivity posts it with
 * MYZUOJIA_TO_PERSONAL when it closes.
 */
package com.bratetix.taobaobei.module.personal.zuojia;

import java.io.Serializable;

public class MyZuoJiaToZuoJiaEvent implements Serializable {
    //从我的座驾界面跳转到个人界面
    public static final int MYZUOJIA_TO_PERSONAL = 0;
    //从个人界面跳转到商城界面
    public static final int PERSONAL_TO_SHOP = 1;

    public int tag;

    public MyZuoJiaToZuoJiaEvent(int tag) {
        this.tag = tag;
    }
}
