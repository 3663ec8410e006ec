/*
 * Exchange record answer; data holds one ExchangeRecordItem for each exchange.
 */
package com.bratetix.taobaobei.pojo.record;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class ExchangeRecordResponse extends ResponseResult {
    public ArrayList<ExchangeRecordItem> data;
}
