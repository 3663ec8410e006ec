/*
 * Server answer with plans in data plus two ShouHuType kinds, jianxi and tianshi, each holding
 * plans.
 */
package com.bratetix.taobaobei.pojo.shop;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class ShouHuListResponse extends ResponseResult {
    public ArrayList<ShouHuItem> data;
    public ShouHuType jianxi;
    public ShouHuType tianshi;
}
