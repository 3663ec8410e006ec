package com.bratetix.taobaobei.pojo.shop;

/**
 * A gift of the gift panel.
 */
public class Gift {
    public String id;
    public String giftcateid;
    public String name;
    public String icon;
    public String intr;
    public long price;
    public String uptime;
    public String is_rmb; // "1": bought with money, not sent from the balance
    public boolean selected; // set locally

    public boolean isRmbGift() {
        return "1".equals(is_rmb);
    }
}
