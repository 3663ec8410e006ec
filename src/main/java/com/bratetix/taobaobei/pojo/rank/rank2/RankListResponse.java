/*
 * Ranking answer with no data field; the day and week rows arrive as two separate lists.
 */
package com.bratetix.taobaobei.pojo.rank.rank2;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class RankListResponse extends ResponseResult {
    public ArrayList<RankItem> day;
    public ArrayList<RankItem> week;
}
