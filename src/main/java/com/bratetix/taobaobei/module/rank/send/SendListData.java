package com.bratetix.taobaobei.module.rank.send;

import java.io.Serializable;

/**
 * 排行详情页面所使用的EventBus对象，
 */
public class SendListData implements Serializable {
}
