/*
 * Server answer whose data lists FanFavItem rows, each wrapping a User.
 */
package com.bratetix.taobaobei.pojo.user;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class FanFavListResponse extends ResponseResult {
    public ArrayList<FanFavItem> data;
}
