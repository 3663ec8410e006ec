/*
 * Holds a claw room's RoomRecord rows under user; it is not a ResponseResult.
 */
package com.bratetix.taobaobei.pojo.room;

import java.util.ArrayList;

public class RoomRecordList {
    public ArrayList<RoomRecord> user;
}
