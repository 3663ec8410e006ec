package com.bratetix.taobaobei.pojo.shop.wawa;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

/**
 * A prize doll: name, price, texts and pictures.
 */
public class WaWaDetailResponse extends ResponseResult {
    public String id;
    public String name;
    public String price;
    public String des;
    public String about;
    public ArrayList<String> imgs;
}
