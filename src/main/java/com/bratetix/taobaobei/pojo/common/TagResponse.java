/*
 * Tag list answer; each TagItem in data has an id and a name.
 */
package com.bratetix.taobaobei.pojo.common;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class TagResponse extends ResponseResult {
    public ArrayList<TagItem> data;
}
