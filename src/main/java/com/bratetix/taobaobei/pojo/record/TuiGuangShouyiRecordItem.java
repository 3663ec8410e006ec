/*
 * One row of the TuiGuangShouyi record list; every field is a string.
 */
package com.bratetix.taobaobei.pojo.record;

public class TuiGuangShouyiRecordItem {
    public String nickname;
    public String usernumber;
    public String money;
    public String shouyi;
    public String date;
}
