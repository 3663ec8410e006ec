package com.bratetix.taobaobei.pojo.setting;

/**
 * A week or month card.
 */
public class WMCardItem {
    public String name;
    public String balance;
    public String rmb;
    public String extra_total;
    public String extra_ed;
    public String day;
}
