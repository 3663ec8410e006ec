/*
 * Payment response that adds merchant identifiers, a private key, notify_url, info_order and
 * orderid to ResponseResult, all as strings.
 */
package com.bratetix.taobaobei.pojo.pay;

import com.bratetix.taobaobei.pojo.ResponseResult;

public class AliPayResponse extends ResponseResult{
    // 商户PID
    public String partner;
    // 商户收款账号
    public String seller_email;
    // 商户私钥，pkcs8格式
    public String private_key;
    public String notify_url;
    public String info_order;
    public String orderid;
}
