package com.bratetix.taobaobei.pojo.home;

/**
 * A claw machine of the home list; url is its game page.
 */
public class WaWaLiveItem {
    public String id;
    public String name;
    public String sub_name;
    public String img;
    public String device_id;
    public String url;
}
