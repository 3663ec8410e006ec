/*
 * Payload carried in XMPP broadcasts and re-posted on EventBus; type holds one of the four
 * constants, and the remaining fields carry its details.
 */
package com.bratetix.taobaobei.module.main;

import java.io.Serializable;

public class XmppEvent implements Serializable {
    public int type;
    public static final int WATCHLIVE = 0;//观看直播
    public static final int NOTICELIST = 1;//通知列表页
    public static final int CHAT = 2;
    public static final int WEB = 3;//网页
    public String url;
    public String roomnumber;
    public String userid;
    public String username;
}
