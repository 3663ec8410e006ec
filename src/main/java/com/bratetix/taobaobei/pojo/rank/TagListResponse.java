/*
 * Response carrying a list of Tag entries on top of ResponseResult.
 */
package com.bratetix.taobaobei.pojo.rank;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class TagListResponse extends ResponseResult {

    public ArrayList<Tag> data;
}
