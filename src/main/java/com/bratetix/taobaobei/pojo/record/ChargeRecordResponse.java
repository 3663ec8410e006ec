/*
 * Recharge record answer; data holds one ChargeRecordItem per recharge.
 */
package com.bratetix.taobaobei.pojo.record;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class ChargeRecordResponse extends ResponseResult {
    public ArrayList<ChargeRecordItem> data;
}
