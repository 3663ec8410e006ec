/*
 * Serializable gift record with exactly the same fields as RankItem. Every count, total and amount
 * is a String. Sender and receiver each appear twice: once as an id string and once as a nested
 * User.
 */
package com.bratetix.taobaobei.pojo.rank;

import com.bratetix.taobaobei.pojo.login.User;

import java.io.Serializable;

public class ContributionItem implements Serializable {

    public String id;
    public String receiver_got_ticket;// 收益票票量
    public String item_id;
    public String item_num;
    public String created_at;
    public String updated_at;
    public String total;
    public String item_all_balance;//礼物数值
    public String giftname;//礼物名
    public String giftimage;
    //发送人
    public String consumer_id;
    public User consumer;
    //接收人
    public String receiver_id;
    public User receiver;
}
