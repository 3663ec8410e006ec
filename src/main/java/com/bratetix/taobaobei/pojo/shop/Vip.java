/*
 * Serializable; price and aging come as strings, and selected is the one boolean flag.
 */
package com.bratetix.taobaobei.pojo.shop;

import java.io.Serializable;

/**
 * A VIP plan.
 */
public class Vip implements Serializable {
    public String id;
    public String typeid;
    public String name;
    public String price;
    public String aging;
    public String aging_unit;
    public boolean selected; // set locally
}
