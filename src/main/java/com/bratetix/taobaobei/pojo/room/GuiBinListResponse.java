/*
 * Server answer carrying a list of RoomUser entries in its user field rather than data.
 */
package com.bratetix.taobaobei.pojo.room;

import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.widget.view.roomuser.RoomUser;

import java.util.ArrayList;

public class GuiBinListResponse extends ResponseResult {
    public ArrayList<RoomUser> user;
}
