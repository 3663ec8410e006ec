package com.bratetix.taobaobei.module.room.extra;

import java.io.Serializable;

/**
 * PK 结束: carries the winner's user id as the room server sent it.
 */
public class PKEndData implements Serializable {
    public String winner;
}
