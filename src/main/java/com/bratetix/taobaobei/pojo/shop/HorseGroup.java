package com.bratetix.taobaobei.pojo.shop;

import java.util.ArrayList;

/**
 * A group of mounts.
 */
public class HorseGroup {
    public String type;
    public String name;
    public ArrayList<HorseItem> horses;
}
