/*
 * Server answer with the VIP plans in data and the VipType kinds in type.
 */
package com.bratetix.taobaobei.pojo.shop;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class VipListResponse extends ResponseResult {
    public ArrayList<Vip> data;
    public ArrayList<VipType> type;
}
