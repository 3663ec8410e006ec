package com.bratetix.taobaobei.pojo.record;

/**
 * The gift of a received-gift record.
 */
public class ReceiveDetail {
    public String name;
    public String icon;
}
