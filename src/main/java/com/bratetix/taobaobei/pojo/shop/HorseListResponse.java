/*
 * Server answer whose data lists mount groups, each with its HorseItem list.
 */
package com.bratetix.taobaobei.pojo.shop;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class HorseListResponse extends ResponseResult {
    public ArrayList<HorseGroup> data;
}
