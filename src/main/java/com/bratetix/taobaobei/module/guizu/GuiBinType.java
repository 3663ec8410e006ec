/*
 * Plain data record with a level, an image resource id, several string fields and an id.
 */
package com.bratetix.taobaobei.module.guizu;

import java.io.Serializable;

public class GuiBinType implements Serializable {
    public int level;// 贵宾等级
    public int imgResId;//图片
    public String intr;
    public String xufei;
    public String shouyue;
    public String isusing;

    public String id;
}
