/*
 * Server answer whose data lists the YXItem impression tags.
 */
package com.bratetix.taobaobei.pojo.room;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class ZhuboYXResponse extends ResponseResult {
    public ArrayList<YXItem> data;
}
