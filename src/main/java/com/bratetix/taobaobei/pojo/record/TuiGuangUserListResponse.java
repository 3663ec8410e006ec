/*
 * Server answer whose data is the list of TuiGuangUser rows.
 */
package com.bratetix.taobaobei.pojo.record;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class TuiGuangUserListResponse extends ResponseResult {
    public ArrayList<TuiGuangUser> data;
}
