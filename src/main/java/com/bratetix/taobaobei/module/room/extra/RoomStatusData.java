/*
 * Serializable holder with a single flag, end, false by default.
 */
package com.bratetix.taobaobei.module.room.extra;

import java.io.Serializable;

public class RoomStatusData implements Serializable {
    public boolean end;//是否终止直播过程
}
