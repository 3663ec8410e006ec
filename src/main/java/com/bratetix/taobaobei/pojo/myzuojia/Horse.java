/*
 * Serializable Horse definition with int price and need_exp, an int aging count read with
 * aging_unit, and an images string.
 */
package com.bratetix.taobaobei.pojo.myzuojia;

import java.io.Serializable;

public class Horse implements Serializable {
    public String id;
    public String name;
    public int price;
    public int need_exp;
    public int aging;//有效期数字
    public String aging_unit;//有效期单位,月或年
    public String images;//坐骑图片
}
