/*
 * Marker event posted when a hot-list page request finishes, either way.
 */
package com.bratetix.taobaobei.module.home.hot;

import java.io.Serializable;

public class ListDataChange implements Serializable {//热门界面数据加载完成
}
