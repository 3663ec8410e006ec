/*
 * Serializable haoma offer with an id, an int price and an int aging amount that is read together
 * with aging_unit.
 */
package com.bratetix.taobaobei.pojo.mulianghao;

import java.io.Serializable;

public class LiangHao implements Serializable {
    public String id;
    public String haoma;
    public int price;
    public int aging;//有效期数字
    public String aging_unit;//有效期单位,月或年
}
