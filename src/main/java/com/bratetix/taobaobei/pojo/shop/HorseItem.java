package com.bratetix.taobaobei.pojo.shop;

import java.io.Serializable;

/**
 * A mount on sale.
 */
public class HorseItem implements Serializable {
    public String id;
    public String name;
    public String price;
    public String need_exp;
    public String aging;
    public String aging_unit;
    public String images;
    public String uptime;
    public String type;
    public String typeid;
    public String typename;
    public boolean isInVisible; // the rest: set locally by the list
    public boolean isfirstcolumn;
    public int p_position;
}
