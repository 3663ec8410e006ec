/*
 * Claw machine list answer; data holds one WaWaLiveItem per machine.
 */
package com.bratetix.taobaobei.pojo.home;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class ZhuaWaWaListResponse extends ResponseResult {
    public ArrayList<WaWaLiveItem> data;
}
