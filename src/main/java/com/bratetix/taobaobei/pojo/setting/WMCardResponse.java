/*
 * Server answer carrying the week card and the month card, each a WMCardItem.
 */
package com.bratetix.taobaobei.pojo.setting;

import com.bratetix.taobaobei.pojo.ResponseResult;

public class WMCardResponse extends ResponseResult {
    public WMCardItem week;
    public WMCardItem month;
}
