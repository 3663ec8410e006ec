package com.bratetix.taobaobei.pojo.common;

/**
 * A post or verification tag.
 */
public class TagItem {
    public String id;
    public String name;
}
