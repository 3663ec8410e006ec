package com.bratetix.taobaobei.module.personal.shouyi.record.xingtan;

import java.io.Serializable;

/**
 * 动态的网络数据
 */

public class XingTanUserListData implements Serializable {
}
