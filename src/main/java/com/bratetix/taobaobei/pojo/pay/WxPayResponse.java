package com.bratetix.taobaobei.pojo.pay;

import com.bratetix.taobaobei.pojo.ResponseResult;

/**
 * A WeChat pay order as the server signed it.
 */
public class WxPayResponse extends ResponseResult {
    public String appid;
    public String partnerid;
    public String prepayid;
    public String noncestr;
    public String timestamp;
    public String packageValue;
    public String sign;
}
