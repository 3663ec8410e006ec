package com.bratetix.taobaobei.module.home.near;

import java.io.Serializable;

/**
 * 归顶事件
 */
public class NewScrollEvent implements Serializable {

}
