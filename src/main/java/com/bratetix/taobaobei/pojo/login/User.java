/*
 * Profile for one user, made mostly of raw string fields and nested in NoticeItem,
 * ContributionItem and RankItem. It extends ResponseResult, so every User also carries the fields
 * that ResponseResult defines. Its lists hold Oauths, YingXiang and Device entries. getFanNumInt
 * is its only method, and it turns fans_num into an int.
 */
package com.bratetix.taobaobei.pojo.login;

import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.home.YingXiang;

import java.util.ArrayList;

public class User extends ResponseResult {

    public String userid;
    /**
     * Returns fans_num as an int, with 0 for anything Integer.valueOf rejects. For example, "250"
     * gives 250, while null, "", " 12", "1.5" or "3000000000" (past the int range) all throw and
     * yield 0.
     */
    public int getFanNumInt() {

        int fan = 0;
        try {
           // The boxed Integer is unboxed into fan, and catching Exception keeps malformed text
           // from reaching the caller.
           fan = Integer.valueOf(fans_num);
        } catch (Exception e) {
            // not a number: keep 0
        }
        return fan;
    }

    public String nickname;
    public String avatar;
    public String hometown_province;
    public String hometown_city;
    public String gender;
    public String exp;
    public String rank_id;
    public String anchor_rank_id;
    public String summary;
    public String emotion;
    public String job;
    public String live_banner;
    public String is_follow;
    public String fans_num;
    public String follow_num;
    public String guizhu;
    public String birthday;
    public String age;
    public String constellation;
    public String reg_time;
    public String update_avatar_time;
    public String person_verify;
    public String beibei_verify;
    public String room_share_des;
    public String room_share_name;
    public String tuijianren;
    public String tuijianrentip;
    /**
     * 个人流水总收入（包括刷礼物，打赏，结婚等，不包括购买靓号，直播等）
     */
    public String total_send_gift;

    //vip到期日,"0"表示不是vip
    public String vip_util;
    public String total_ticket;
    public String isblock;

    public String balance;
    public String ticket;
    //飞聊号码(靓号也显示在这里)
    public String haoma;
    public String unique_id;
    public String isrootuser;
    public String push_video_add;
    public String push_video_add2;

    public String is_no_play; //  是否允许用‘我的’按钮进入我的直播间,0:允许;1:不允许


    public String ww_count;

    /**
     * Unlike the surrounding String fields, this float defaults to 0.0 when unset.
     */
    public float JF_XNB;
    public ArrayList<Oauths> oauths;
    public Switchs switchs;
    public String im_uid;
    public String im_sig;
    public String pwd;
    public String black_level;
    public String qr_code;
    public String qr_link;
    public ArrayList<YingXiang> yinxiang;
    public ArrayList<Device> devices;
}
