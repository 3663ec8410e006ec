/*
 * Response wrapping exactly one LiveTimeItem, unlike LiveTimeResponse, which carries a list.
 */
package com.bratetix.taobaobei.pojo.livetime;

import com.bratetix.taobaobei.pojo.ResponseResult;

public class LiveTimeHistoryResponse extends ResponseResult {
    public LiveTimeItem data;//本月时长
}
