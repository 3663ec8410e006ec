package com.bratetix.taobaobei.module.rank.week;

import java.io.Serializable;

/**
 * 查找到的数据
 */
public class WeekListData implements Serializable {
}
