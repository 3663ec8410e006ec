package com.bratetix.taobaobei.pojo.record;

/**
 * A user brought in by the own promotion.
 */
public class TuiGuangUser {
    public String userid;
    public String usernumber;
    public String nickname;
    public String kaibo_time;
    public String qixia_shows;
    public String regtime;
}
