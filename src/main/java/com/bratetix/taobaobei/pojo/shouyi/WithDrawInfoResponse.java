package com.bratetix.taobaobei.pojo.shouyi;

import com.bratetix.taobaobei.pojo.ResponseResult;

/**
 * Withdrawal rules: points per unit (JF_TIXIAN) and the allowed range.
 */
public class WithDrawInfoResponse extends ResponseResult {
    public int JF_TIXIAN;
    public int XNB_TI_MIN;
    public int XNB_TI_MAX;
}
