package com.bratetix.taobaobei.pojo.shop;

import java.util.ArrayList;

/**
 * A VIP kind; data is filled locally from the plans.
 */
public class VipType {
    public String id;
    public String intr;
    public ArrayList<Vip> data;
}
