/*
 * One entry with an id, a title and its http_address.
 */
package com.bratetix.taobaobei.pojo.setting;

public class AboutItem {
    public String id;
    public String title;
    public String http_address;
}
