/*
 * Response carrying a list of MyHorseItem entries on top of ResponseResult.
 */
package com.bratetix.taobaobei.pojo.myzuojia;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class MyHorseResponse extends ResponseResult {

    public ArrayList<MyHorseItem> data;
}
