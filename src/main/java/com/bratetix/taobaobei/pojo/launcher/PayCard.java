/*
 * Serializable plan description used by Config's pay_week and pay_month. Every amount-like field,
 * including money, give and sum, is a String.
 */
package com.bratetix.taobaobei.pojo.launcher;

import java.io.Serializable;

public class PayCard implements Serializable {
    public String name;
    public String intr;
    public String type;
    public String money;
    public String day_add;
    public String day_sum;
    public String give;
    public String sum;
}
