/*
 * Server answer whose data lists the Gift entries of the panel.
 */
package com.bratetix.taobaobei.pojo.shop;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class GiftListResponse extends ResponseResult {
    public ArrayList<Gift> data;
}
