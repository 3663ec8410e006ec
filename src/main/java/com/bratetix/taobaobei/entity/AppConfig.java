package com.bratetix.taobaobei.entity;

import com.bratetix.taobaobei.pojo.launcher.PayCard;

import java.io.Serializable;

/**
 * The app's settings as the screens read them, kept by App (saveAppConfig/getAppConfig). The
 * launcher fills it from the server's pojo.launcher.Config, renaming on the way (money_name to
 * balance_name, person_verify "1" to need_person_verify, ...) and stores the channel U from the
 * manifest; App adds duihuan_bili and the share texts from the user record. It cannot extend the
 * Room row db.appconfig.AppConfig, whose need_person_verify is text where the screens need a flag
 * (Gson refuses a field name twice in one hierarchy), nor Config, whose names and
 * zww_express_wwcount type differ; the defaults below are the row's.
 */
public class AppConfig implements Serializable {
    public String U; // channel, from the APP_U meta-data

    public double chongzhi_bili = 10; // balance units per yuan
    public float duihuan_bili; // balance units per point when exchanging
    public String balance_name = "金币";
    public String point_name = "积分";
    public String kefu_phone_number = "10000";
    public boolean need_person_verify; // an anchor must pass identity verification first

    public String quanfu_hongbao_price = "100";
    public String flymsg_price = "10";
    public String announce_price = "100";
    public PayCard pay_week;
    public PayCard pay_month;
    public String new_user_reward;

    public String upload_file_type; // "aliyun" or "api"
    public String upload_file_api_address;
    public String upload_file_aliyun_oss_domain;
    public String upload_file_aliyun_oss_name;
    public String upload_file_aliyun_access_id;
    public String upload_file_aliyun_access_key;

    public String default_kaibo_title;
    public String room_share_address;
    public String room_share_name; // may hold [nickname] and [title]
    public String room_share_des;
    public String company_name;
    public String music_url;

    public String zww_express_money;
    public String zww_express_explain;
    public String zww_express_contact;
    public int zww_express_wwcount; // dolls needed for free shipping
}
