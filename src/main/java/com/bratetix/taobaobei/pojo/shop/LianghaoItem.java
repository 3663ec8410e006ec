/*
 * A special number with its price and aging; Serializable, and every field is a string.
 */
package com.bratetix.taobaobei.pojo.shop;

import java.io.Serializable;

/**
 * A special number on sale.
 */
public class LianghaoItem implements Serializable {
    public String id;
    public String haoma;
    public String price;
    public String aging;
    public String aging_unit;
}
