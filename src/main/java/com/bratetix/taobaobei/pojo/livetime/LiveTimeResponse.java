/*
 * Response carrying a list of LiveTimeItem entries, the same item type that
 * LiveTimeHistoryResponse holds singly.
 */
package com.bratetix.taobaobei.pojo.livetime;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class LiveTimeResponse   extends ResponseResult{


    public ArrayList<LiveTimeItem> data;//历史月时长

}
