/*
 * Server answer whose data lists the LianghaoItem offers.
 */
package com.bratetix.taobaobei.pojo.shop;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class LianghaoListResponse extends ResponseResult {
    public ArrayList<LianghaoItem> data;
}
