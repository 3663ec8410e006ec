/*
 * Server answer whose data lists the gift categories as GiftCateItem.
 */
package com.bratetix.taobaobei.pojo.shop;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class GiftCateResponse extends ResponseResult {
    public ArrayList<GiftCateItem> data;
}
