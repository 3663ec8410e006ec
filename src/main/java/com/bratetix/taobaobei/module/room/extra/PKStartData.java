package com.bratetix.taobaobei.module.room.extra;

import java.io.Serializable;

/**
 * PK 开始: channel is the co-host channel both anchors join, built as from + "pk" + to.
 */
public class PKStartData implements Serializable {
    public String channel;
}
