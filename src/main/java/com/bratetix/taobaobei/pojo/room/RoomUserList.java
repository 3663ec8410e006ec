package com.bratetix.taobaobei.pojo.room;

import com.bratetix.taobaobei.widget.view.roomuser.RoomUser;

import java.util.ArrayList;

/**
 * The room server's user list.
 */
public class RoomUserList {
    public ArrayList<RoomUser> user;
}
