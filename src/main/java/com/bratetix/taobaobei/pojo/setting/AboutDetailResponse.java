/*
 * Server answer whose data lists AboutItem entries, each a titled address.
 */
package com.bratetix.taobaobei.pojo.setting;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class AboutDetailResponse extends ResponseResult {
    public ArrayList<AboutItem> data;
}
