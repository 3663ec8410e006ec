package com.bratetix.taobaobei.module.room.extra;

import java.io.Serializable;

/**
 * 接受连麦申请
 */
public class AgreeLianMaiData implements Serializable {
}
