package com.bratetix.taobaobei.pojo.room;

/**
 * An impression tag that can be given to an anchor.
 */
public class YXItem {
    public String id;
    public String name;
    public String ischoose; // "1" when chosen
}
