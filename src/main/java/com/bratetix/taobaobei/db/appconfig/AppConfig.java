package com.bratetix.taobaobei.db.appconfig;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;

@Entity
public class AppConfig implements Serializable {
    @PrimaryKey(autoGenerate = true)
    public int id;

    @ColumnInfo
    public String upload_file_type;
    @ColumnInfo
    public String upload_file_aliyun_access_id; //阿里云oss 权限id
    @ColumnInfo
    public String upload_file_aliyun_access_key;
    @ColumnInfo
    public String upload_file_api_address;
    @ColumnInfo
    public String upload_file_aliyun_oss_name;
    @ColumnInfo
    public String upload_file_aliyun_oss_domain;


    /**
     * These defaults apply to instances made with the no-arg constructor. The prices below are
     * stored as strings, while chongzhi_bili is a double.
     */
    @ColumnInfo
    public double chongzhi_bili = 10;

    @ColumnInfo
    public String balance_name = "金币"; //钱的名称
    @ColumnInfo
    public String point_name = "积分"; //积分

    @ColumnInfo
    public String kefu_phone_number = "10000";

    @ColumnInfo
    public String quanfu_hongbao_price = "100";

    @ColumnInfo
    public String flymsg_price = "10";

    @ColumnInfo
    public String announce_price = "100";

    @ColumnInfo
    public String need_person_verify;



    @ColumnInfo
    public String default_kaibo_title;

}
