/*
 * Marker event whose arrival scrolls the hot list back to its top.
 */
package com.bratetix.taobaobei.module.home.hot;

import java.io.Serializable;

public class HotScrollEvent implements Serializable {//hotFra回到顶部
}
