/*
 * One sent-gift row: when it was created, the receiving User, and its detail.
 */
package com.bratetix.taobaobei.pojo.record;

import com.bratetix.taobaobei.pojo.login.User;

public class SendRecordItem {
    public String created_at;
    public User receiver;
    public SendDetail item;
}
