package com.bratetix.taobaobei.module.rank.rank2.day;

import java.io.Serializable;

/**
 * @Description:拉取数据事件
 */
public class DayRankListData implements Serializable{
}
