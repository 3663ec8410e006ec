/*
 * Server answer whose data lists the room's Admin entries.
 */
package com.bratetix.taobaobei.pojo.room;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class AdminListResponse extends ResponseResult {
    public ArrayList<Admin> data;
}
