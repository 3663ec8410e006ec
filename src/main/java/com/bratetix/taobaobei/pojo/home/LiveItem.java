/*
 * A show in a live list, with its anchor, four picture fields, location, people count and
 * impression tags.
 */
package com.bratetix.taobaobei.pojo.home;

import com.bratetix.taobaobei.pojo.login.User;

import java.util.ArrayList;

/**
 * A show in a live list.
 */
public class LiveItem {
    public User anchor;
    public String img1;
    public String img2;
    public String img3;
    public String img4;
    public String location;
    public String people_num;
    public String endtime;
    public ArrayList<YingXiang> yinxiang;
    public String pay_mode; // "1": entry is charged

    /**
     * Only the exact text "1" counts as charged; null or any other value does not.
     */
    public boolean isPayMode() {
        return "1".equals(pay_mode);
    }
}
