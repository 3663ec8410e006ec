/*
 * Post list answer; WaWaShopFragment reads data only when api_code is "200".
 */
package com.bratetix.taobaobei.pojo.dynamic;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class DynamicListResponse extends ResponseResult {
    public ArrayList<DynamicItem> data;
}
