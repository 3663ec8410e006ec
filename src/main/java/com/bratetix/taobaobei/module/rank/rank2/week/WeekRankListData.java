package com.bratetix.taobaobei.module.rank.rank2.week;

import java.io.Serializable;

/**
 * @Description:周榜数据事件
 */
public class WeekRankListData implements Serializable {
}
