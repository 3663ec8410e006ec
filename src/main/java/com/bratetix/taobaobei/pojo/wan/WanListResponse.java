/*
 * Response result whose data field carries a list of WanItem records.
 */
package com.bratetix.taobaobei.pojo.wan;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class WanListResponse extends ResponseResult {

    public ArrayList<WanItem> data;
}
