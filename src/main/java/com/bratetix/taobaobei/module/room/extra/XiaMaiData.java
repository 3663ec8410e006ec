package com.bratetix.taobaobei.module.room.extra;

import java.io.Serializable;

/**
 * 下麦: has no fields; only its type tells the receiver that a co-host left the mic.
 */
public class XiaMaiData implements Serializable {
}
