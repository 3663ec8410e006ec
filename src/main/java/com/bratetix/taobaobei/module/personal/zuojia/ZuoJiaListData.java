package com.bratetix.taobaobei.module.personal.zuojia;

import java.io.Serializable;

/**
 * 座驾列表数据变更
 */
public class ZuoJiaListData implements Serializable {
}
