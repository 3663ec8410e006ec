/*
 * Response carrying a plain list of strings on top of ResponseResult.
 */
package com.bratetix.taobaobei.pojo.launcher;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class LauncerImgResponse extends ResponseResult {

    public ArrayList<String> data;
}
