/*
 * Banner list answer; data holds the AdvItem banners, each with its rank.
 */
package com.bratetix.taobaobei.pojo.home;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class AdvResponse extends ResponseResult {
    public ArrayList<AdvItem> data;
}
