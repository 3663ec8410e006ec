package com.bratetix.taobaobei.module.personal.lianghao;

import java.io.Serializable;

/**
 * 靓号列表有变化
 */

public class LiangHaolistData implements Serializable {

}
