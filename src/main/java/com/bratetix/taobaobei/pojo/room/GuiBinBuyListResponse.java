/*
 * Server answer whose data lists GuiZuBuyItem ranks with their prices.
 */
package com.bratetix.taobaobei.pojo.room;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class GuiBinBuyListResponse extends ResponseResult {
    public ArrayList<GuiZuBuyItem> data;
}
