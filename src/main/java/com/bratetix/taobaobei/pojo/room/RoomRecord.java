package com.bratetix.taobaobei.pojo.room;

import com.bratetix.taobaobei.widget.view.roomuser.RoomUser;

/**
 * A row of a claw room's record list; it is a room user and sorts as one (getSortvalue).
 */
public class RoomRecord extends RoomUser {
}
