/*
 * One received gift: its time, the consumer user, and the gift's name and icon.
 */
package com.bratetix.taobaobei.pojo.record;

import com.bratetix.taobaobei.pojo.login.User;

public class ReceiveRecordItem {
    public String created_at;
    public User consumer;
    public ReceiveDetail item;
}
