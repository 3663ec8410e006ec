/*
 * Serializable settings bundle carried by ConfigResponse. It holds mostly String values, two
 * PayCard entries and one numeric rate field. Because nearly every setting is a String, callers
 * must parse any numeric-looking values themselves.
 */
package com.bratetix.taobaobei.pojo.launcher;

import java.io.Serializable;

public class Config implements Serializable {
    public String company_name;
    public String zww_express_money;
    public String zww_express_explain;
    public String zww_express_contact;
    public String zww_express_wwcount;
    public String phone_number;
    public String kaibo_title;
    public String room_share_address;
    public String money_name2;
    public String person_verify;
    public String music_url;
    public String money_name;
    public String new_user_reward;
    public String flymsg_price;
    public String announce_price;
    public String quanfu_hongbao_price;
    public String upload_file_type;
    public String upload_file_api_address;
    public String upload_file_aliyun_oss_domain;
    public String upload_file_aliyun_oss_name;
    public String upload_file_aliyun_access_key;
    public String upload_file_aliyun_access_id;
    /**
     * pay_week and pay_month share the same PayCard shape, so the same code can read either plan.
     */
    public PayCard pay_week;
    public PayCard pay_month;
    /**
     * This is the only primitive field, so it defaults to 0.0 instead of null when never set.
     */
    public double RMB_XNB;
}
