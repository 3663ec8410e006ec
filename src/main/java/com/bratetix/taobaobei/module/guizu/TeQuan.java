/*
 * Plain data record with a name, a level, text, two image resource ids and an id.
 */
package com.bratetix.taobaobei.module.guizu;

import java.io.Serializable;

public class TeQuan implements Serializable {
    public String name;
    public int level;
    public String txt;
    public int imgResId1;//图片
    public int imgResId2;//图片

    public int id;
}
