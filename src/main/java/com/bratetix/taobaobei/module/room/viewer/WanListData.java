package com.bratetix.taobaobei.module.room.viewer;

import java.io.Serializable;

/**
 * 为了刷新列表通知使用
 */
public class WanListData implements Serializable {

}
