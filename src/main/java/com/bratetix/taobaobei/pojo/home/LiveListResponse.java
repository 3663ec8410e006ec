/*
 * Live list answer; data holds one LiveItem for each show listed.
 */
package com.bratetix.taobaobei.pojo.home;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class LiveListResponse extends ResponseResult {
    public ArrayList<LiveItem> data;
}
