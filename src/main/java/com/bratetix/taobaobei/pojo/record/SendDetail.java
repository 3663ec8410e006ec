package com.bratetix.taobaobei.pojo.record;

/**
 * The gift of a sent-gift record.
 */
public class SendDetail {
    public String name;
    public String icon;
}
