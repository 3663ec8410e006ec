/*
 * Marker event posted when the ad banner request finishes, either way.
 */
package com.bratetix.taobaobei.module.home.hot;

import java.io.Serializable;

public class AdvDataChange implements Serializable {//广告数据加载完成
}
