package com.bratetix.taobaobei.pojo.room;

/**
 * A noble rank on sale: first-month (shouyue) and renewal (xufei) price.
 */
public class GuiZuBuyItem {
    public String id;
    public int level;
    public String intr;
    public String shouyue;
    public String xufei;
    public String isusing;
}
