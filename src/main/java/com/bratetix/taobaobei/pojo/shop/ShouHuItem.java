/*
 * All four fields, price and validity included, are held as strings.
 */
package com.bratetix.taobaobei.pojo.shop;

/**
 * A guard plan.
 */
public class ShouHuItem {
    public String id;
    public String name;
    public String price;
    public String validity;
}
