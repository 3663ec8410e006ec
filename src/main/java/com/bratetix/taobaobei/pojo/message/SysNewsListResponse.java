/*
 * Response carrying a list of SysNewItem entries on top of ResponseResult.
 */
package com.bratetix.taobaobei.pojo.message;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class SysNewsListResponse extends ResponseResult {

    public ArrayList<SysNewItem> data;
}
