/*
 * Response carrying a list of MyLiangHaoItem entries on top of ResponseResult.
 */
package com.bratetix.taobaobei.pojo.mulianghao;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class MyLiangHaoResponse extends ResponseResult {

    public ArrayList<MyLiangHaoItem> data;
}
