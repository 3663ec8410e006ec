package com.bratetix.taobaobei.llpay;

import java.io.Serializable;

/**
 * LianLian Pay order as the server signed it (w1/charge/ll/android). The app copies the reply into
 * this bean and hands it to MobileSecurePayer as JSON, so the field names are the JSON keys.
 */
public class PayOrder implements Serializable {

    private String oid_partner;//商户编号
    private String busi_partner;//商户业务类型
    private String no_order;//商户订单号
    private String dt_order;//下单时间 yyyyMMddHHmmss
    private String name_goods;//商品名称
    private String info_order;//订单描述
    private String money_order;//金额（元）
    private String notify_url;//服务器异步通知地址
    private String sign_type;//签名方式
    private String valid_order;//订单有效时间（分钟）
    private String user_id;//商户用户号
    private String risk_item;//风控参数
    private String app_request;//请求应用标识
    private String sign;//签名

    public void setOid_partner(String oid_partner) {
        this.oid_partner = oid_partner;
    }

    public void setBusi_partner(String busi_partner) {
        this.busi_partner = busi_partner;
    }

    public void setNo_order(String no_order) {
        this.no_order = no_order;
    }

    public void setDt_order(String dt_order) {
        this.dt_order = dt_order;
    }

    public void setName_goods(String name_goods) {
        this.name_goods = name_goods;
    }

    public void setInfo_order(String info_order) {
        this.info_order = info_order;
    }

    public void setMoney_order(String money_order) {
        this.money_order = money_order;
    }

    public void setNotify_url(String notify_url) {
        this.notify_url = notify_url;
    }

    public void setSign_type(String sign_type) {
        this.sign_type = sign_type;
    }

    public void setValid_order(String valid_order) {
        this.valid_order = valid_order;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setRisk_item(String risk_item) {
        this.risk_item = risk_item;
    }

    public void setApp_request(String app_request) {
        this.app_request = app_request;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
