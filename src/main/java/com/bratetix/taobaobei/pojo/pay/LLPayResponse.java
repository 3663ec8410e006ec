/*
 * Holds the order in read-only form: the fields have getters but no setters, so nothing in this
 * class changes a value once it is filled. Each getter returns its field as stored, with no
 * default or check, so an unset field reads as null. Every value is text, money_order included.
 */
package com.bratetix.taobaobei.pojo.pay;

import com.bratetix.taobaobei.pojo.ResponseResult;

/**
 * A LianLian pay order as the server built and signed it; copied field by field into a PayOrder.
 */
public class LLPayResponse extends ResponseResult {
    private String oid_partner;
    private String busi_partner;
    private String no_order;
    private String dt_order;
    private String name_goods;
    private String info_order;
    private String money_order;
    private String notify_url;
    private String sign_type;
    private String valid_order;
    private String user_id;
    private String risk_item;
    private String app_request;
    /**
     * Arrives from the server together with sign_type. This class computes no signature of its own
     * and checks none.
     */
    private String sign;

    public String getOid_partner() {
        return oid_partner;
    }

    public String getBusi_partner() {
        return busi_partner;
    }

    public String getNo_order() {
        return no_order;
    }

    public String getDt_order() {
        return dt_order;
    }

    public String getName_goods() {
        return name_goods;
    }

    public String getInfo_order() {
        return info_order;
    }

    public String getMoney_order() {
        return money_order;
    }

    public String getNotify_url() {
        return notify_url;
    }

    public String getSign_type() {
        return sign_type;
    }

    public String getValid_order() {
        return valid_order;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getRisk_item() {
        return risk_item;
    }

    public String getApp_request() {
        return app_request;
    }

    public String getSign() {
        return sign;
    }
}
